/*
 * Animated game object whose frames and hit boxes come from clip data held in a ClipUtil. attach
 * caches the sprite's column and its current action's row. setKind, advanceFrame, draw and hitbox
 * all read those cached indices, so attach must run before any of them. advanceFrame steps the
 * frame each tick and, at the end of an action, switches to a follow-up action or writes values
 * into the GameHud counters.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    ClipUtil level;
    GameHud game;
    private int column;
    private int row;
    /**
     * Reused by every hitbox call, so the returned array is overwritten by the next call on this
     * sprite.
     */
    private int[] bounds;
    public int x = -1;
    public int y = -1;
    public int posX = -1000;
    public int posY = -1000;
    public byte active;
    public short frameTick;
    public int frameCount;
    public short frameNumber;
    public int kind;
    public short type;
    public int value = -1;
    public boolean flipped;
    public byte mode = 0;
    public byte speed = 0;

    public Sprite(short spriteIndex, GameHud gameHud) {
        game = gameHud;
        type = spriteIndex;
        frameTick = 0;
        frameNumber = 0;
        active = 0;
        bounds = new int[4];
    }

    public void release() {
        level = null;
        bounds = null;
    }

    public void attach(ClipUtil clipUtil) {
        level = clipUtil;
        // Column and row cache lookups into the clip data; they must be refreshed whenever type
        // or kind changes, or drawing and hit boxes use a stale action.
        column = level.indexOfSprite(type);
        row = level.indexOfAction(column, kind);
        frameCount = level.getFrameCount(column, row);
    }

    public void setIndex(short spriteIndex) {
        type = spriteIndex;
        // Before attach the index is only stored, and attach computes the lookups later.
        if (level != null) {
            column = level.indexOfSprite(type);
            row = level.indexOfAction(column, kind);
            frameCount = level.getFrameCount(column, row);
        }
    }

    public void restart() {
        setKind(kind);
    }

    /**
     * Resets the animation to its first frame; it dereferences level, so it needs a prior attach.
     */
    public void setKind(int spriteKind) {
        kind = spriteKind;
        frameTick = 0;
        frameNumber = 0;
        row = level.indexOfAction(column, kind);
        frameCount = level.getFrameCount(column, row);
    }

    public int[] hitbox(int offset) {
        try {
            int partIndex = level.getBoxIndex(column, row, frameNumber, offset);
            bounds[0] = x + level.getBoxX(column, row, frameNumber, partIndex);
            bounds[1] = y + level.getBoxY(column, row, frameNumber, partIndex);
            bounds[2] = level.getBoxWidth(column, row, frameNumber, partIndex);
            bounds[3] = level.getBoxHeight(column, row, frameNumber, partIndex);
            // When either size is zero, both coordinates are shifted back by half their own sizes;
            // width 0 and height 8 move y up by 4 and leave x alone.
            if (bounds[2] == 0 || bounds[3] == 0) {
                bounds[0] -= bounds[2] >> 1;
                bounds[1] -= bounds[3] >> 1;
            }
        } catch (Exception e) {
            // On failure the bounds from the previous call are returned unchanged.
            e.printStackTrace();
            System.out.println(type);
        }
        return bounds;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        // Only a negative active hides and freezes the sprite; the 0 set at the end of an action
        // still draws and animates.
        if (active < 0) return;
        level.drawFrame(g, x - offsetX, y - offsetY, column, row, frameNumber);
    }

    public void advanceFrame() {
        if (active < 0) return;
        frameTick++;
        frameNumber = level.getFrameAt(column, row, frameTick);

        // End of the action: kinds 1 and 17 clear active, several kinds fall back to kind 2, kind
        // 14 becomes 15, and kinds 12 and 20 become 6.
        if (frameNumber >= frameCount - 1) {
            if (kind == 1 || kind == 17) {
                active = 0;
            }

            if (kind == 3 || kind == 8 || kind == 9 || kind == 18 || kind == 19 || kind == 21) {
                setKind(2);
            }

            if (kind == 14) {
                // Folds counters[4] around 36, so 40 gives 32; then 32 / 12 = 2 sets
                // counters[0] to -17 and counters[1] to 8.
                int animPhase = game.counters[4] < 36 ? game.counters[4] : 36 - (game.counters[4] - 36);
                game.counters[0] = -27 + animPhase / 12 * 5;
                game.counters[1] = animPhase / 12 * 3 + 2;
                game.sprites[0].mode = 0;
                setKind(15);
            }

            if (kind == 12 || kind == 20) {
                setKind(6);
            }

            // This reset makes actions that keep their kind loop from frame 0; setKind has already
            // reset the ones that switched.
            frameTick = 0;
            frameNumber = 0;
        }
    }
}
