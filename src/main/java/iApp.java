/*
 * Stores the Display and one GameCanvas in static fields in the constructor; startApp puts that
 * canvas on screen, pauseApp does nothing, and destroyApp calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
    public static Display display;
    public static GameCanvas gameCanvas;

    public iApp() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
