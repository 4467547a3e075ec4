/*
 * Starts the game. startApp makes the canvas only once and shows it, so coming back from a pause
 * shows the same running game; tearing down closes its music first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and shows it.
 */
public class iApp extends MIDlet {
    // the package of shared images that GameCanvas.getCachedImage falls back to
    public static ListBox resources = new ListBox("/res.pak");
    public static iApp instance;
    public static GameCanvas canvas;

    public iApp() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.closeMusic();
        }
    }

    // Closes the music, ends the game loop and the MIDlet
    public static void exitApp() {
        // running is cleared first so the game loop stops before the music is closed and the
        // MIDlet is destroyed.
        canvas.running = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
