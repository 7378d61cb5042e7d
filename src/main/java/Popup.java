/*
 * Shows one short-lived effect at a time: rising text, a drifting number or marker, a one-shot
 * animation, or a brief icon. Each show or start method overwrites the shared position and timing
 * fields and sets state. update then advances one tick and drops state to 0 when the timer or
 * frame sequence runs out. render draws whatever state is current, shifted by the scroll offset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Popup
{

    public Popup(AnimationLoader anims, GameResources res)
    {
        variant = 2;
        resources = res;
        state = 0;
        engine = anims;
    }

    public void showNumber(int num, int x, int y, int variant, int duration)
    {
        state = 5;
        text = "" + num;
        posX = x;
        posY = y;
        style = variant;
        // Durations above 127 wrap to negative in the byte cast; update then keeps decrementing
        // through -128 and 127 before reaching 0.
        this.duration = (byte)duration;
        timer = this.duration;
    }

    public void showText(String txt, int x, int y, int variant, int duration)
    {
        state = 3;
        text = txt;
        posX = x;
        posY = y;
        style = variant;
        this.duration = (byte)duration;
        timer = this.duration;
    }

    public void startAnimation(short type, int group, int x, int y)
    {
        state = 4;
        animId = engine.findAnimation(type);
        animFrames = engine.getSequenceIndex(animId, group);
        frameCount = engine.getFrameCount(animId, animFrames);
        currFrame = 0;
        currStep = 0;
        posX = x;
        posY = y;
    }

    public void showIcon(short type, int x, int y)
    {
        if(type == 1)
            state = 1;
        else
        if(type == 2)
            state = 2;
        currFrame = 0;
        currStep = 0;
        posX = x;
        posY = y;
        // A type other than 1 or 2 leaves state as it was but still resets the frame, position and
        // timer fields.
        duration = 5;
        timer = duration;
    }

    // States: 0 idle, 1/2 icon, 3 floating text, 4 animation, 5 floating number
    public void update()
    {
        if(state == 3)
        {
            // timer starts at duration, so a duration of 10 gives 10 moving ticks and goes idle on
            // the 11th call; a duration of 0 goes idle at once.
            if(timer == 0)
                state = 0;
            else
            {
                posY -= 2;
                timer--;
            }
        } else
        if(state == 5)
        {
            if(timer == 0)
                state = 0;
            else
            {
                posX++;
                posY -= 2;
                timer--;
            }
        } else
        if(state == 4)
        {
            currFrame++;
            // Maps the running frame counter to a sequence step; the animation ends once that step
            // reaches the last index, frameCount - 1.
            currStep = engine.getFrame(animId, animFrames, currFrame);
            if(currStep >= frameCount - 1)
                state = 0;
        } else
        {
            // Decrements before testing, so showIcon's duration of 5 ends on the fifth call.
            timer--;
            if(timer == 0)
                state = 0;
            else
            if(state == 2 || state == 1);
        }
    }

    public void render(Graphics g, int scrX, int scrY)
    {
        if(state == 3)
        {
            g.setFont(Font.getFont(64, 0, 8));
            // Resets the clip to the full 176x208 area so a clip left by an earlier draw cannot
            // cut off the text.
            g.setClip(0, 0, 176, 208);
            DrawUtil.drawShadowText(g, text, posX - scrX, posY - scrY, 33, 0xffffff, style);
        } else
        if(state == 5)
        {
            switch(style)
            {
            case 1:
                // Blinks by alternating between the two halves of the image each tick
                g.setClip((posX - scrX) - resources.markerImage.getWidth() / 2, posY - scrY, resources.markerImage.getWidth(), resources.markerImage.getHeight() / 2);
                // With tickCounter odd, the image shifts up by half its height, so the bottom half
                // falls inside the half-height clip.
                g.drawImage(resources.markerImage, (posX - scrX) - resources.markerImage.getWidth() / 2, posY - scrY - resources.markerImage.getHeight() / 2 * (GameCanvas.tickCounter % 2), 0);
                break;

            case 2:
                // Clips one 8x11 cell just left of the digits and shifts the strip 80 px left to
                // show that cell; for "25" at screen x 100 the cell starts at 76.
                g.setClip((posX - scrX - 8 * text.length()) - 8, posY - scrY, 8, 11);
                g.drawImage(resources.digitsImage, ((posX - scrX - 8 * text.length()) - 8) - 80, posY - scrY, 0);
                resources.drawNumber(g, resources.digitsImage, posX - scrX, posY - scrY, Integer.parseInt(text), 8, 11, false);
                break;

            default:
                break;
            }
        } else
        if(state == 4)
        {
            // A position of exactly (0,0) is drawn without the scroll offset, so it stays fixed on
            // screen.
            if(posX == 0 && posY == 0)
                engine.drawFrame(g, posX, posY, animId, animFrames, currStep);
            else
                engine.drawFrame(g, posX - scrX, posY - scrY, animId, animFrames, currStep);
        } else
        if(state == 1)
            g.setClip(posX, posY, 16, 16);
        else
        if(state == 2);
    }

    public byte state;
    GameResources resources;
    private String text;
    private int posX;
    private int posY;
    private int style;
    private byte timer;
    private AnimationLoader engine;
    private int animId;
    private int animFrames;
    private short currFrame;
    private int frameCount;
    private short currStep;
    private byte duration;
    private final byte variant;
}
