/*
 * Creates the single Browser and sets Config.midlet on the first start only, shows the browser on
 * every start, and cancels its timer on destroy.
 */
import javax.microedition.midlet.MIDlet;

/** Starts the browser: creates its screen and shows it. */
public final class BrowserMIDlet extends MIDlet {
    protected void startApp() {
        if (Browser.instance == null) {
            Config.midlet = this;
            Browser.instance = new Browser();
        }
        Config.setDisplay(Browser.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Browser.instance.timer.cancel();
    }
}
