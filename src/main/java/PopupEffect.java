/*
 * Runs one short-lived popup at a time: a rising number or level-up image (state 5) or a sprite
 * animation clip (state 4), each falling back to state 0 when finished. showText or showEffect
 * sets the state and position. update is then called each tick to advance it, and draw renders it
 * offset by the camera.
 */
import javax.microedition.lcdui.Graphics;

public class PopupEffect {
    /**
     * 0 is idle; showText sets 5 and showEffect sets 4.
     */
    public byte state;

    private String text;
    private int posX;
    private int posY;
    private int mode;

    private byte duration;
    private byte timer;
    private short frame;

    private final byte baseType;
    GameHud sprites;
    private ClipUtil effects;
    private int effectId;
    private int variant;
    private short tick;
    private int totalFrames;

    public PopupEffect(ClipUtil effects, GameHud sprites) {
        this.baseType = 2;
        this.sprites = sprites;
        this.state = 0;
        this.effects = effects;
    }

    public void showText(int value, int x, int y, int mode, int duration) {
        this.state = 5;
        this.text = "" + value;
        this.posX = x;
        this.posY = y;
        this.mode = mode;
        this.duration = (byte) duration;
        this.timer = this.duration;
    }

    public void showEffect(short effectId, int variantIndex, int x, int y) {
        this.state = 4;
        this.effectId = this.effects.indexOfSprite(effectId);
        this.variant = this.effects.indexOfAction(this.effectId, variantIndex);
        this.totalFrames = this.effects.getFrameCount(this.effectId, this.variant);
        this.tick = 0;
        this.frame = 0;
        this.posX = x;
        this.posY = y;
    }

    public void update() {
        if (this.state == 5) {
            if (this.timer == 0) {
                this.state = 0;
            } else {
                // Each tick moves the text 1 pixel right and 2 up, so a duration of 10 ends 10
                // right and 20 up of the start.
                this.posX++;
                this.posY -= 2;
                this.timer--;
            }
        } else if (this.state == 4) {
            this.tick++;
            this.frame = this.effects.getFrameAt(this.effectId, this.variant, this.tick);
            // Ends on the clip's last frame index, e.g. frame 5 when totalFrames is 6.
            if (this.frame >= this.totalFrames - 1) {
                this.state = 0;
            }
        } else {

            this.timer--;
            if (this.timer == 0) {
                this.state = 0;
            }
        }
    }

    public void draw(Graphics g, int camX, int camY) {
        if (this.state == 5) {
            switch (this.mode) {
                case 1:
                    // The clip shows only the top half of the image, centred on posX; on odd
                    // frameCounter values the image is raised by half its height, so the two
                    // halves alternate each frame.
                    g.setClip(this.posX - camX - this.sprites.levelUpImage.getWidth() / 2, this.posY - camY,
                            this.sprites.levelUpImage.getWidth(), this.sprites.levelUpImage.getHeight() / 2);
                    g.drawImage(this.sprites.levelUpImage,
                            this.posX - camX - this.sprites.levelUpImage.getWidth() / 2,
                            this.posY - camY
                                    - this.sprites.levelUpImage.getHeight() / 2 * (GameCanvas.frameCounter % 2),
                            0);
                    break;
                case 2:
                    // Shows one 8x11 cell just left of the number; shifting the strip 80 left puts
                    // pixels 80 to 87 (cell 10) in the clip. For "25" the cell starts 24 left of
                    // posX.
                    g.setClip(this.posX - camX - 8 * this.text.length() - 8, this.posY - camY, 8, 11);
                    g.drawImage(this.sprites.digitImage,
                            this.posX - camX - 8 * this.text.length() - 8 - 80,
                            this.posY - camY, 0);
                    this.sprites.drawNumberImage(g, this.sprites.digitImage, this.posX - camX, this.posY - camY, Integer.parseInt(this.text), 8, 11, false);
                    break;
            }
        } else if (this.state == 4) {
            // A position of exactly (0,0) is drawn without the camera offset, as screen
            // coordinates.
            if (this.posX == 0 && this.posY == 0) {
                this.effects.drawFrame(g, this.posX, this.posY, this.effectId, this.variant, this.frame);
            } else {
                this.effects.drawFrame(g, this.posX - camX, this.posY - camY, this.effectId, this.variant, this.frame);
            }
        }
    }
}
