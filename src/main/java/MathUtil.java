/*
 * Static helpers for a bounded random number, a box overlap test, and drawing of the soft-key
 * icon, plain rounded panels and image-framed panels. Both panel kinds have a growing form that
 * scales the panel about its centre by current/total or frame/stepCount. Each panel routine ends
 * by passing the panel's inner area, 3 pixels in from each edge, to ClipUtil.applyClip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {

	public static int random(int upperBound) {
		// The sum of two nextInt values is reduced and made non-negative: upperBound 5 gives 0 to
		// 4, and 0 gives 0 rather than dividing by zero.
		return upperBound == 0 ? 0 : Math.abs((GameCanvas.random.nextInt()+GameCanvas.random.nextInt()) % upperBound);
	}

	
	/**
	 * Boxes are {x, y, width, height}. Doubled centre distance is compared with summed sizes per
	 * axis, strictly: {0,0,10,10} and {10,0,10,10} give 20 < 20, false, so 0; at x 9, 18 < 20
	 * gives 1.
	 */
	public static byte collides(int[] boxA, int[] boxB) {
		if (boxA != null && boxB != null) {
			return Math.abs((boxA[0]-boxB[0]<<1) +boxA[2]-boxB[2])<(boxA[2]+boxB[2]) && Math.abs((boxA[1]-boxB[1]<<1)+boxA[3]-boxB[3])<(boxA[3]+boxB[3])? (byte)1: (byte)0;
		} else {
			return (byte)0;
		}
	}

	
	public static void drawSoftKey(Graphics g, Image img, int keyType) {
		g.setFont(Font.getFont(64, 0, 0));
		// Horizontal offset into the icon strip: key types 1, 2 and 3 pick the 24-pixel frames at
		// 0, 24 and 48; any other type keeps frame 0.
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
		// Slot 1 draws at the right (x 214), any other at the left (x 2). frameCounter % 4 / 2
		// gives 0, 0, 1, 1 for a non-negative counter, so the icon bobs one pixel.
		if (KeyMapper.toSlot(keyType) == 1) {
			g.setClip(214, 278+GameCanvas.frameCounter%4/2+2, 24, 24);
			g.drawImage(img, 214-offset, 278+GameCanvas.frameCounter%4/2+2, 0);
		} else {
			g.setClip(2, 278+GameCanvas.frameCounter%4/2+2, 24, 24);
			g.drawImage(img, 2-offset, 278+GameCanvas.frameCounter%4/2+2, 0);
		}
	}

	
	public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int current, int total, int growDir) {
		// While current < total the panel is scaled about its centre: growDir 1 on height, 2 on
		// width, 3 on both; other values draw nothing. Height 40 at 1 of 4 gives 10 pixels, 15
		// down.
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
			// A 2-pixel rim of the first colour around a fill of the second, within an area 1
			// pixel wider than the panel on each side.
			ClipUtil.applyClip(g, x-1, y-1, width+2, height+2);
			g.setColor(16777215);
			g.fillRoundRect(x, y, width, height, 10, 10);
			g.setColor(8050686);
			g.fillRoundRect(x+2, y+2, width-4, height-4, 10, 10);
		} catch (Exception e) {
		}
		// Runs even when drawing threw; sizes below 6 would give a negative inner size, so a zero
		// area is passed instead.
		if(width>=6 && height>=6)
			ClipUtil.applyClip(g, x+3, y+3, width-6, height-6);
		else
			ClipUtil.applyClip(g, x+3, y+3, 0, 0);
	}

	public static void drawPanelAnim(Graphics g, Image img, int srcX, int srcY, int width, int height, int frame, int stepCount, int direction) {
		if (frame < stepCount) {

			if (direction == 1) {
				drawPanel(g, img,
							   srcX,
							   srcY + (height - height * frame / stepCount) / 2,
							   width,
							   height * frame / stepCount);

			} else if (direction == 2) {
				drawPanel(g, img,
							   srcX + (width - width * frame / stepCount) / 2,
							   srcY,
							   width * frame / stepCount,
							   height);

			} else if (direction == 3) {
				drawPanel(g, img,
							   srcX + (width - width * frame / stepCount) / 2,
							   srcY + (height - height * frame / stepCount) / 2,
							   width * frame / stepCount,
							   height * frame / stepCount);
			}

		} else {
			drawPanel(g, img, srcX, srcY, width, height);
		}
	}

	/**
	 * Cuts the image into a 3 x 3 grid of cornerW x cornerH cells: corners stay, while edges and
	 * middle repeat in cell-sized steps. Each step limits drawing to one target cell and places
	 * the whole image so the wanted source cell lands there.
	 */
	public static void drawPanel(Graphics g, Image img, int x0, int y0, int drawW, int drawH) {
		final int srcW = img.getWidth();
		final int srcH = img.getHeight();

		final int cornerW = srcW / 3;
		final int cornerH = srcH / 3;

		// Smaller than two cells both ways: four quadrants, each from its own image corner; x0 -
		// (cornerW * 3 - drawW) aligns the image's right edge with the panel's.
		if (drawW < cornerW * 2 && drawH < cornerH * 2) {
			ClipUtil.applyClip(g, x0, y0, drawW / 2 + 1, drawH / 2 + 1);
			g.drawImage(img, x0, y0, 0);

			ClipUtil.applyClip(g, x0 + drawW / 2 + 1, y0, drawW / 2, drawH / 2);
			g.drawImage(img, x0 - (cornerW * 3 - drawW), y0, 0);

			ClipUtil.applyClip(g, x0 + drawW / 2 + 1, y0 + drawH / 2 + 1, drawW / 2, drawH / 2);
			g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 - (cornerH * 3 - drawH), 0);

			ClipUtil.applyClip(g, x0, y0 + drawH / 2 + 1, drawW / 2, drawH / 2);
			g.drawImage(img, x0, y0 - (cornerH * 3 - drawH), 0);

		} else if (drawW < cornerW * 2) {
			for (int dy = 0; dy < drawH; dy += cornerH) {

				if (dy == 0) {
					ClipUtil.applyClip(g, x0, y0, drawW / 2 + 1, cornerH);
					g.drawImage(img, x0, y0, 0);

					ClipUtil.applyClip(g, x0 + drawW / 2 + 1, y0, drawW / 2, cornerH);
					g.drawImage(img, x0 - (cornerW * 3 - drawW), y0, 0);

				} else if (drawH - dy <= cornerH) {
					ClipUtil.applyClip(g, x0, y0 + dy, drawW / 2 + 1, drawH - dy);
					g.drawImage(img, x0, y0 + (drawH - cornerH) - cornerH * 2, 0);

					ClipUtil.applyClip(g, x0 + drawW / 2 + 1, y0 + dy, drawW / 2, drawH - dy);
					g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 + (drawH - cornerH) - cornerH * 2, 0);

				} else {
					ClipUtil.applyClip(g, x0, y0 + dy, drawW / 2 + 1, cornerH);
					g.drawImage(img, x0, y0 + dy - cornerH, 0);

					ClipUtil.applyClip(g, x0 + drawW / 2 + 1, y0 + dy, drawW / 2, cornerH);
					g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 + dy - cornerH, 0);
				}
			}

		} else if (drawH < cornerH * 2) {
			for (int dx = 0; dx < drawW; dx += cornerW) {

				if (dx == 0) {
					ClipUtil.applyClip(g, x0, y0, cornerW, drawH / 2 + 1);
					g.drawImage(img, x0, y0, 0);

					ClipUtil.applyClip(g, x0, y0 + drawH / 2 + 1, cornerW, drawH / 2);
					g.drawImage(img, x0, y0 - (cornerH * 3 - drawH), 0);

				} else if (drawW - dx <= cornerW) {
					ClipUtil.applyClip(g, x0 + dx, y0, drawW - dx, drawH / 2 + 1);
					g.drawImage(img, x0 + drawW - cornerW - cornerW * 2, y0, 0);

					ClipUtil.applyClip(g, x0 + dx, y0 + drawH / 2 + 1, drawW - dx, drawH / 2);
					g.drawImage(img, x0 + drawW - cornerW - cornerW * 2, y0 - (cornerH * 3 - drawH), 0);

				} else {
					ClipUtil.applyClip(g, x0 + dx, y0, cornerW, drawH / 2 + 1);
					g.drawImage(img, x0 + dx - cornerW, y0, 0);

					ClipUtil.applyClip(g, x0 + dx, y0 + drawH / 2 + 1, cornerW, drawH / 2);
					g.drawImage(img, x0 + dx - cornerW, y0 - (cornerH * 3 - drawH), 0);
				}
			}

		} else {
			// Example: a 30 x 30 image gives 10-pixel cells, so drawW 35 has columns at dx 0, 10,
			// 20, 30. Column 30 has 5 pixels left, so it is the right edge: the image at x0 + 5
			// shows the last 5 pixels of its right cells. Column 20 is a middle one: the image at
			// x0 + 10 puts its middle cell at x0 + 20.
			for (int dx = 0; dx < drawW; dx += cornerW) {

				for (int dy = 0; dy < drawH; dy += cornerH) {

					if (dx == 0) {
						if (dy == 0) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, cornerH);
							g.drawImage(img, x0 + dx, y0 + dy, 20);

						} else if (drawH - dy <= cornerH) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, drawH - dy);
							g.drawImage(img, x0 + dx, y0 + drawH - cornerH - (cornerH << 1), 20);

						} else {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, cornerH);
							g.drawImage(img, x0 + dx, y0 + dy - cornerH, 20);
						}

					} else if (drawW - dx <= cornerW) {
						if (dy == 0) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, drawW - dx, cornerH);
							g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + dy, 20);

						} else if (drawH - dy <= cornerH) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, drawW - dx, drawH - dy);
							g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + drawH - cornerH - (cornerH << 1), 20);

						} else {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, drawW - dx, cornerH);
							g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + dy - cornerH, 20);
						}

					} else {
						if (dy == 0) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, cornerH);
							g.drawImage(img, x0 + dx - cornerW, y0 + dy, 20);

						} else if (drawH - dy <= cornerH) {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, drawH - dy);
							g.drawImage(img, x0 + dx - cornerW, y0 + drawH - cornerH - (cornerH << 1), 20);

						} else {
							ClipUtil.applyClip(g, x0 + dx, y0 + dy, cornerW, cornerH);
							g.drawImage(img, x0 + dx - cornerW, y0 + dy - cornerH, 20);
						}
					}
				}
			}
		}

		ClipUtil.applyClip(g, x0 + 3, y0 + 3, drawW - 6, drawH - 6);
	}
}
