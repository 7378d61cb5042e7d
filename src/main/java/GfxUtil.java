/*
 * Static helpers for the game screens: a bounded random number, a rectangle overlap test, a
 * bobbing side icon, and framed panels that can grow toward full size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {

    public static int randomBelow(int max) {
        if (max == 0) return 0;
        // The sum of two random ints may wrap, but the remainder stays strictly between -max and
        // max, so for a positive max abs gives 0 to max - 1; a max of 0 returns 0 before the
        // division.
        return Math.abs((GameCanvas.random.nextInt() + GameCanvas.random.nextInt()) % max);
    }

    // Overlap test of two {x, y, width, height} rectangles.
    public static byte collides(int[] rect1, int[] rect2) {
        if (rect1 != null && rect2 != null) {
            // Compares doubled center distances with summed sizes on each axis; the strict test
            // means {0,0,10,10} and {10,0,10,10}, which only touch, return 0.
            return (byte) (Math.abs((rect1[0] - rect2[0] << 1) + rect1[2] - rect2[2]) < rect1[2] + rect2[2]
                    && Math.abs((rect1[1] - rect2[1] << 1) + rect1[3] - rect2[3]) < rect1[3] + rect2[3] ? 1 : 0);
        }
        return 0;
    }

    public static void drawSideIcon(Graphics g, Image icons, int side) {
        g.setFont(Font.getFont(64, 0, 0));
        int iconOffset = 0;
        // Side selects one 24-pixel cell of the icon strip; any value other than 1, 2 or 3 shows
        // the first cell.
        switch (side) {
            case 1:
                iconOffset = 0;
                break;
            case 2:
                iconOffset = 24;
                break;
            case 3:
                iconOffset = 48;
        }
        if (KeyMapper.getSide(side) == 1) {
            // frameCounter % 4 / 2 yields 0, 0, 1, 1, so the icon moves down one pixel every two
            // frames.
            g.setClip(182, 182 + GameCanvas.frameCounter % 4 / 2, 24, 24);
            g.drawImage(icons, 182 - iconOffset, 182 + GameCanvas.frameCounter % 4 / 2, 0);
        } else {
            g.setClip(2, 182 + GameCanvas.frameCounter % 4 / 2, 24, 24);
            g.drawImage(icons, 2 - iconOffset, 182 + GameCanvas.frameCounter % 4 / 2, 0);
        }
    }

    public static void drawProgressBox(Graphics g, int x, int y, int width, int height, int current, int max, int mode) {
        // Below max the panel is scaled about its center on the axes mode selects; height 40 at 1
        // of 4 in mode 1 gives height 10 placed 15 pixels down. Other modes draw nothing until
        // current reaches max.
        if (current < max) {
            if (mode == 1) {
                drawPanel(g, x, y + (height - height * current / max) / 2, width, height * current / max);
            } else if (mode == 2) {
                drawPanel(g, x + (width - width * current / max) / 2, y, width * current / max, height);
            } else if (mode == 3) {
                drawPanel(g, x + (width - width * current / max) / 2, y + (height - height * current / max) / 2, width * current / max, height * current / max);
            }
        } else {
            drawPanel(g, x, y, width, height);
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        try {
            ClipHelper.clipRect(g, x - 1, y - 1, width + 2, height + 2);
            g.setColor(16777215);
            g.fillRoundRect(x, y, width, height, 10, 10);
            g.setColor(8050686);
            g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        } catch (Exception e) {
        }
        // The area handed to ClipHelper is the interior inset by 3 pixels; panels narrower or
        // shorter than 6 pixels pass an empty area.
        if (width >= 6 && height >= 6) {
            ClipHelper.clipRect(g, x + 3, y + 3, width - 6, height - 6);
        } else {
            ClipHelper.clipRect(g, x + 3, y + 3, 0, 0);
        }
    }
}
