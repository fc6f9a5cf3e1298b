import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/** Screen sizes, the soft-key commands, and the small steps that end or tidy up a job of the browser. */
public final class Cleanup {
    static int screenWidth, screenHeight, softKeyHeight;
    static int statusLineHeight;      // height of the top status line
    static boolean touchMode;         // a touch-only phone: no soft keys to read
    static boolean playerVisible;
    /**
     * Browser picks soft-key labels by index into this array, so the order (Menu, Select, Exit,
     * Back, OK, Hide, Stop) must stay.
     */
    static final Command[] commands = {new Command("Menu", Command.SCREEN, 1), new Command("Select", Command.OK, 1),
        new Command("Exit", Command.EXIT, 1), new Command("Back", Command.BACK, 1), new Command("OK", Command.OK, 1),
        new Command("Hide", Command.SCREEN, 1), new Command("Stop", Command.STOP, 1)};
    static int leftCommandIndex, selectCommandIndex = 1, rightCommandIndex = 2;
    static InputItem addressItem;     // the start page's address field

    static void refresh() {
        Browser.instance.repaint();
    }

    static boolean needsRestore() {
        // True while any other screen, an alert included, is current.
        return Display.getDisplay(Config.midlet).getCurrent() != Browser.instance;
    }

    // the browser draws in the phone's own orientation, so pointer points keep their place
    static int mapPointerX(int x, int y) {
        return x;
    }

    static int mapPointerY(int x, int y) {
        return y;
    }

    static void showError(String text) {
        Alert alert = new Alert("Error", text, null, AlertType.ERROR);
        // The alert stays until dismissed, and Config.setDisplay then returns to the browser.
        alert.setTimeout(Alert.FOREVER);
        Config.setDisplay(alert);
    }

    // the end of a long job
    static void finishJob() {
        Browser.statusView.update(false, null);
        Config.freeMemory();
    }

    static PanelLayout findItem(int type) {
        PanelLayout panel = Browser.instance.panel;
        // Null when no panel is open or the open one is of another type.
        return panel != null && panel.type == type ? panel : null;
    }

    // nothing moves the page while a field opens
    static void stopPageMotion() {
        Browser.instance.stopScrolling();
    }
}
