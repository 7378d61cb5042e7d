import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {

	public static int randomBelow(int upperBound) {
		// Returns 0 for a zero bound; otherwise the result is in 0..|upperBound|-1.
		return upperBound == 0 ? 0 : Math.abs((GameCanvas.random.nextInt()+GameCanvas.random.nextInt()) % upperBound);
	}

	
	public static byte collides(int[] boxA, int[] boxB) {
		if (boxA != null && boxB != null) {
			// Compares doubled centre distance with summed sizes, so no division is needed. Boxes
			// at x 0 and 5, both 10 wide, give |-10| = 10 < 20, so they overlap. Boxes that only
			// touch edges do not count.
			return Math.abs((boxA[0]-boxB[0]<<1) +boxA[2]-boxB[2])<(boxA[2]+boxB[2]) && Math.abs((boxA[1]-boxB[1]<<1)+boxA[3]-boxB[3])<(boxA[3]+boxB[3])? (byte)1: (byte)0;
		} else {
			return (byte)0;
		}
	}

	
	public static void drawSoftKeyIcon(Graphics g, Image img, int keyType) {
		g.setFont(Font.getFont(64, 0, 0));
		// Picks the 24-pixel slice of the icon strip for the key type; other types use the first
		// slice.
		int offset = 0;
		switch(keyType) {
		case 1:
			offset = 0;
			break;
		case 2:
			offset = 24;
			break;
		case 3:
			offset = 48;
			break;
		default:
		}
		if (KeyMapper.mapKey(keyType) == 1) {
			// frameCounter%4/2 moves the icon one pixel every two frames.
			g.setClip(214, 278+GameCanvas.frameCounter%4/2+2, 24, 24);
			g.drawImage(img, 214-offset, 278+GameCanvas.frameCounter%4/2+2, 0);
		} else {
			g.setClip(2, 278+GameCanvas.frameCounter%4/2+2, 24, 24);
			g.drawImage(img, 2-offset, 278+GameCanvas.frameCounter%4/2+2, 0);
		}
	}

	
	public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int current, int total, int growDir) {
		// Shrinks the panel about its centre on the chosen axes, and an unknown growDir draws
		// nothing until current reaches total. Width 100 with current 1 of 4 gives 25 wide at
		// x+37.
		if (current < total) {
			if (growDir == 1) {
				drawPanel(g, x, y+(height-height*current/total)/2, width, height*current/total);
			} else if (growDir == 2) {
				drawPanel(g, x+(width-width*current/total)/2, y, width*current/total, height);
			} else if (growDir == 3) {
				drawPanel(g, x+(width-width*current/total)/2, y+(height-height*current/total)/2, width*current/total, height*current/total);
			}
		} else {
			drawPanel(g, x, y, width, height);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		try {
			GfxUtil.drawRect(g, x-1, y-1, width+2, height+2);
			g.setColor(16777215);
			g.fillRoundRect(x, y, width, height, 10, 10);
			g.setColor(8050686);
			g.fillRoundRect(x+2, y+2, width-4, height-4, 10, 10);
		} catch (Exception e) {
		}
		// Under 6 pixels the inner outline collapses to zero size.
		if(width>=6 && height>=6)
			GfxUtil.drawRect(g, x+3, y+3, width-6, height-6);
		else
			GfxUtil.drawRect(g, x+3, y+3, 0, 0);
	}

}
