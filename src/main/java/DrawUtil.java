import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {


   /**
    * Returns a value from 0 up to seed - 1 by summing two draws from the shared GameCanvas.random,
    * so the sum may wrap. Taking the remainder before Math.abs keeps the magnitude below seed,
    * e.g. seed 10 and sum -37 gives -7, then 7. A seed of 0 returns 0 before the modulo, which
    * would otherwise divide by zero.
    */
   public static int randomInt(int seed) {
      if(seed == 0) {
         return 0;
      } else {
         return Math.abs((GameCanvas.random.nextInt() + GameCanvas.random.nextInt()) % seed);
      }
   }

   /**
    * Boxes are {x, y, width, height}. Doubling the corner gap and adding the width difference
    * gives twice the centre distance, so no division is needed. Strict less-than means boxes that
    * only touch don't collide, e.g. {0,0,10,10} and {10,0,10,10} give 20 < 20, which is false, so
    * 0. A null box also returns 0.
    */
   public static byte checkCollision(int[] box1, int[] box2) {
      if(box1 != null && box2 != null) {
         return (byte)(Math.abs((box1[0] - box2[0] << 1) + box1[2] - box2[2]) < box1[2] + box2[2] && Math.abs((box1[1] - box2[1] << 1) + box1[3] - box2[3]) < box1[3] + box2[3]?1:0);
      } else {
         return 0;
      }
   }

   public static void drawSlideIn(Graphics g, int x, int y, int direction) {
       // Resets the clip to the full 176x208 area, because earlier drawing may have left a smaller
       // clip.
       g.setClip(0, 0, 176, 208);
       // tickCounter & 7 cycles 0..7, so |4 - shade| runs 4..0..3 and the grey level pulses
       // between 191 and 255.
       int shade = GameCanvas.tickCounter & 7;
       int colorValue = 255 - (Math.abs(4 - shade) << 4);
       g.setColor(colorValue, colorValue, colorValue);
       int size;

       switch (direction) {
           case 0:
               // The span of end points shrinks as the shade distance grows. A distance of 0 draws
               // nine lines (offsets 0..8), and a distance of 4 draws one line at offset 4.
               // Direction 0 fans from a left point to a right span, and direction 1 mirrors it.
               // Other directions draw nothing.
               for (size = Math.abs(4 - (GameCanvas.tickCounter & 7));
                    size < 9 - Math.abs(4 - (GameCanvas.tickCounter & 7));
                    size++) {
                   g.drawLine(x, y + 4, x + 10, y + size);
               }
               break;

           case 1:
               for (size = Math.abs(4 - (GameCanvas.tickCounter & 7));
                    size < 9 - Math.abs(4 - (GameCanvas.tickCounter & 7));
                    size++) {
                   g.drawLine(x, y + size, x + 10, y + 4);
               }
               break;
       }
   }

   public static void drawIcon(Graphics g, Image icon, int position) {

      // Font.getFont(64, 0, 0) asks for the proportional face, plain style and medium size.
      g.setFont(Font.getFont(64, 0, 0));

      // The icon image is a strip of 24-pixel cells, and position picks the cell. Positions other
      // than 1..3 keep offset 0, the same as position 1.
      int offset = 0;
      switch(position) {
         case 1:
            offset = 0;
            break;

         case 2:
            offset = 24;
            break;

         case 3:
            offset = 48;
      }

      // A key group of 1 puts the icon in the right corner, and anything else puts it in the left
      // corner. tickCounter % 4 / 2 yields 0,0,1,1, so the icon bobs down one pixel every two
      // ticks. Clip and image share that y so the cell stays aligned.
      if(KeyMapper.getKeyGroup(position) == 1) {
         g.setClip(150, 182 + GameCanvas.tickCounter % 4 / 2, 24, 24);
         g.drawImage(icon, 150 - offset, 182 + GameCanvas.tickCounter % 4 / 2, 0);
      } else {
         g.setClip(2, 182 + GameCanvas.tickCounter % 4 / 2, 24, 24);
         g.drawImage(icon, 2 - offset, 182 + GameCanvas.tickCounter % 4 / 2, 0);
      }
   }

   /**
    * The four one-pixel offsets in shadowColor form a halo before the main pass. The graphics
    * colour is left at mainColor.
    */
   public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int mainColor, int shadowColor) {
      g.setColor(shadowColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(mainColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * While frame < stepCount the box grows from its centre: direction 1 vertically, 2
    * horizontally, 3 both. For example, height 100, frame 1, stepCount 4 gives height 25 placed
    * (100 - 25) / 2 = 37 down. Any other direction draws nothing until the final full-size frame.
    */
   public static void drawScaledImage(Graphics g, Image img, int srcX, int srcY, int width, int height, int frame, int stepCount, int direction) {
       if (frame < stepCount) {
           
           if (direction == 1) {
               drawTiledFrame(g, img,
                              srcX,
                              srcY + (height - height * frame / stepCount) / 2,
                              width,
                              height * frame / stepCount);

           } else if (direction == 2) {
               drawTiledFrame(g, img,
                              srcX + (width - width * frame / stepCount) / 2,
                              srcY,
                              width * frame / stepCount,
                              height);

           } else if (direction == 3) {
               drawTiledFrame(g, img,
                              srcX + (width - width * frame / stepCount) / 2,
                              srcY + (height - height * frame / stepCount) / 2,
                              width * frame / stepCount,
                              height * frame / stepCount);
           }

       } else {
           drawTiledFrame(g, img, srcX, srcY, width, height);
       }
   }

   /**
    * Draws img as a nine-slice frame. The image is treated as a 3x3 grid of cornerW x cornerH
    * cells, and each target tile is clipped so that the right cell shows through.
    */
   public static void drawTiledFrame(Graphics g, Image img, int x0, int y0, int drawW, int drawH) {
       final int srcW = img.getWidth();
       final int srcH = img.getHeight();

       final int cornerW = srcW / 3;
       final int cornerH = srcH / 3;

       // When the target is under two corners in each direction, it is split into four clipped
       // quadrants that show only the image corners. Width 11 gives a left part of 6 pixels and a
       // right part of 5 starting at 6.
       if (drawW < cornerW * 2 && drawH < cornerH * 2) {
           AnimationLoader.clipToViewport(g, x0, y0, drawW / 2 + 1, drawH / 2 + 1);
           g.drawImage(img, x0, y0, 0);

           AnimationLoader.clipToViewport(g, x0 + drawW / 2 + 1, y0, drawW / 2, drawH / 2);
           // Shifting by cornerW * 3 - drawW puts the right edge of the image's third column at x0
           // + drawW.
           g.drawImage(img, x0 - (cornerW * 3 - drawW), y0, 0);

           AnimationLoader.clipToViewport(g, x0 + drawW / 2 + 1, y0 + drawH / 2 + 1, drawW / 2, drawH / 2);
           g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 - (cornerH * 3 - drawH), 0);

           AnimationLoader.clipToViewport(g, x0, y0 + drawH / 2 + 1, drawW / 2, drawH / 2);
           g.drawImage(img, x0, y0 - (cornerH * 3 - drawH), 0);

       } else if (drawW < cornerW * 2) {
           // In a narrow frame, each band of cornerH rows is drawn as left and right halves.
           // Middle bands are shifted up by cornerH so the image's middle row falls in the clip.
           for (int dy = 0; dy < drawH; dy += cornerH) {

               if (dy == 0) {
                   AnimationLoader.clipToViewport(g, x0, y0, drawW / 2 + 1, cornerH);
                   g.drawImage(img, x0, y0, 0);

                   AnimationLoader.clipToViewport(g, x0 + drawW / 2 + 1, y0, drawW / 2, cornerH);
                   g.drawImage(img, x0 - (cornerW * 3 - drawW), y0, 0);

               } else if (drawH - dy <= cornerH) {
                   AnimationLoader.clipToViewport(g, x0, y0 + dy, drawW / 2 + 1, drawH - dy);
                   g.drawImage(img, x0, y0 + (drawH - cornerH) - cornerH * 2, 0);

                   AnimationLoader.clipToViewport(g, x0 + drawW / 2 + 1, y0 + dy, drawW / 2, drawH - dy);
                   g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 + (drawH - cornerH) - cornerH * 2, 0);

               } else {
                   AnimationLoader.clipToViewport(g, x0, y0 + dy, drawW / 2 + 1, cornerH);
                   g.drawImage(img, x0, y0 + dy - cornerH, 0);

                   AnimationLoader.clipToViewport(g, x0 + drawW / 2 + 1, y0 + dy, drawW / 2, cornerH);
                   g.drawImage(img, x0 - (cornerW * 3 - drawW), y0 + dy - cornerH, 0);
               }
           }

       } else if (drawH < cornerH * 2) {
           // This is the horizontal counterpart: a short frame is cut into columns cornerW wide,
           // each split into top and bottom halves.
           for (int dx = 0; dx < drawW; dx += cornerW) {

               if (dx == 0) {
                   AnimationLoader.clipToViewport(g, x0, y0, cornerW, drawH / 2 + 1);
                   g.drawImage(img, x0, y0, 0);

                   AnimationLoader.clipToViewport(g, x0, y0 + drawH / 2 + 1, cornerW, drawH / 2);
                   g.drawImage(img, x0, y0 - (cornerH * 3 - drawH), 0);

               } else if (drawW - dx <= cornerW) {
                   AnimationLoader.clipToViewport(g, x0 + dx, y0, drawW - dx, drawH / 2 + 1);
                   g.drawImage(img, x0 + drawW - cornerW - cornerW * 2, y0, 0);

                   AnimationLoader.clipToViewport(g, x0 + dx, y0 + drawH / 2 + 1, drawW - dx, drawH / 2);
                   g.drawImage(img, x0 + drawW - cornerW - cornerW * 2, y0 - (cornerH * 3 - drawH), 0);

               } else {
                   AnimationLoader.clipToViewport(g, x0 + dx, y0, cornerW, drawH / 2 + 1);
                   g.drawImage(img, x0 + dx - cornerW, y0, 0);

                   AnimationLoader.clipToViewport(g, x0 + dx, y0 + drawH / 2 + 1, cornerW, drawH / 2);
                   g.drawImage(img, x0 + dx - cornerW, y0 - (cornerH * 3 - drawH), 0);
               }
           }

       } else {
           // In the full grid, the first column and row use the corner cells and the last ones are
           // aligned to the far edge. Middle tiles repeat the centre cell. For a 30x30 image and
           // drawW 45, dx = 40 clips 5 pixels and draws the image at x0 + 15, so image columns
           // 25..30 appear. Non-positive sizes skip the loops.
           for (int dx = 0; dx < drawW; dx += cornerW) {

               for (int dy = 0; dy < drawH; dy += cornerH) {

                   if (dx == 0) {
                       if (dy == 0) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, cornerH);
                           g.drawImage(img, x0 + dx, y0 + dy, 20);

                       } else if (drawH - dy <= cornerH) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, drawH - dy);
                           g.drawImage(img, x0 + dx, y0 + drawH - cornerH - (cornerH << 1), 20);

                       } else {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, cornerH);
                           g.drawImage(img, x0 + dx, y0 + dy - cornerH, 20);
                       }

                   } else if (drawW - dx <= cornerW) {
                       if (dy == 0) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, drawW - dx, cornerH);
                           g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + dy, 20);

                       } else if (drawH - dy <= cornerH) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, drawW - dx, drawH - dy);
                           g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + drawH - cornerH - (cornerH << 1), 20);

                       } else {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, drawW - dx, cornerH);
                           g.drawImage(img, x0 + drawW - cornerW - (cornerW << 1), y0 + dy - cornerH, 20);
                       }

                   } else {
                       if (dy == 0) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, cornerH);
                           g.drawImage(img, x0 + dx - cornerW, y0 + dy, 20);

                       } else if (drawH - dy <= cornerH) {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, drawH - dy);
                           g.drawImage(img, x0 + dx - cornerW, y0 + drawH - cornerH - (cornerH << 1), 20);

                       } else {
                           AnimationLoader.clipToViewport(g, x0 + dx, y0 + dy, cornerW, cornerH);
                           g.drawImage(img, x0 + dx - cornerW, y0 + dy - cornerH, 20);
                       }
                   }
               }
           }
       }

       // Leaves the clip inset by 3 pixels so that later drawing by the caller stays inside the
       // frame border.
       AnimationLoader.clipToViewport(g, x0 + 3, y0 + 3, drawW - 6, drawH - 6);
   }

   /**
    * The outline is drawn in whatever colour is current. The text is then drawn in white,
    * 0xFFFFFF, and that colour stays set afterwards.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
   }
}
