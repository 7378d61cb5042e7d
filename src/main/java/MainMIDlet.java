/*
 * Entry point that creates the game canvas and starts its thread during construction, before
 * startApp first shows the canvas. openUrl hands a link to the platform and then exits even when
 * that request fails.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    private Display display;
    private GameCanvas gameCanvas;
    private Thread gameThread;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this, display);
        gameThread = new Thread(gameCanvas);
        gameThread.start();
    }

    public void startApp() {
        display.setCurrent(gameCanvas);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public String getProperty(String key) {
        return getAppProperty(key);
    }

    /**
     * destroyApp calls notifyDestroyed, so this ends the MIDlet.
     */
    public void exitApp() {
        try {
            destroyApp(true);
        } catch (Exception e) {}
    }

    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitApp();
    }
}
