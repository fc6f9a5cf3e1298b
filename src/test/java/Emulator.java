/*
 * Starts the browser once per test JVM inside headless MicroEmulator and offers helpers that act
 * as a user would: key presses, typed text, menu choices, taps, a painted copy of the screen and
 * reflective reads of private fields. start() launches the emulator only on its first call; every
 * call then closes the player, menus and panels and shows the start page, so tests can call it
 * before each case. All helpers act on the shared Browser.instance.
 */
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the browser once a test JVM in MicroEmulator (headless) and uses it as a person would. */
final class Emulator {
    static final int MENU = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static File root;                 // the file root's drive c/

    static synchronized Browser start() throws Exception {
        if (Browser.instance == null) {
            // The temporary file is created and then deleted only to get a fresh, unused path,
            // which becomes user.home so the emulator's file system starts empty under root.
            File home = File.createTempFile("browser-home", "");
            home.delete();
            System.setProperty("user.home", home.getPath());
            root = new File(home, ".microemulator/filesystem/c");
            root.mkdirs();
            // The FileSystem implementation lets file access in the browser reach the c folder
            // under root.
            Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "BrowserMIDlet"});
            // Polls for up to 200 * 50 ms = 10 seconds until the browser is the displayed screen;
            // when time runs out, start carries on without failing.
            for (int i = 0; i < 200 && current() != Browser.instance; i++) Thread.sleep(50);
        }
        Browser b = Browser.instance;
        // Back is sent first to close a visible player.
        if (Cleanup.playerVisible) b.keyPressed(BACK);
        Config.setDisplay(b);
        while (b.currentMenu != null || b.panel != null) b.keyPressed(BACK);
        // directKeys is cleared and the start page shown so that each test starts in the same
        // state.
        b.directKeys = false;
        b.show(Config.startPage);
        return b;
    }

    static Displayable current() {
        return Config.midlet == null ? null : Display.getDisplay(Config.midlet).getCurrent();
    }

    static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) Browser.instance.keyPressed(codes[i]);
    }

    // letters and signs come from a QWERTY keyboard
    static void type(String text) {
        // Each char widens to its code, so characters arrive as the key codes of a keyboard.
        for (int i = 0; i < text.length(); i++) press(text.charAt(i));
    }

    static void menu(String entry) {
        press(MENU);
        String[] menu = Browser.instance.currentMenu;
        for (int i = 0; i < menu.length; i++) {
            // endsWith also matches entries with a prefix such as "* "; the walk assumes the menu
            // opens on its first entry, and the first matching entry is chosen.
            if (menu[i].endsWith(entry)) {
                for (int k = 0; k < i; k++) press(DOWN);
                press(FIRE);
                return;
            }
        }
        // A missing entry fails the test instead of pressing blindly.
        throw new AssertionError("no menu entry " + entry);
    }

    static String fieldText() {
        return Browser.instance.panel.text;
    }

    static Image paint() {
        Image screen = Image.createImage(Cleanup.screenWidth, Cleanup.screenHeight);
        Browser.instance.paint(screen.getGraphics());
        return screen;
    }

    static void tap(int x, int y) {
        Browser.instance.pointerPressed(x, y);
        Browser.instance.pointerReleased(x, y);
    }

    // the open field's first suggestion: a tap selects it, a second one chooses it
    static void chooseFirstSuggestion() {
        // The first suggestion row is taken to lie one and a half font lines plus 10 pixels below
        // the panel's top, at x 20.
        int y = Browser.instance.panel.y + Config.fontHeight(0, true) * 3 / 2 + 10;
        tap(20, y);
        tap(20, y);
    }

    // a field of the screen that the player, viewer, key test and colour picker share
    static Object field(MediaPlayerCanvas screen, String name) throws Exception {
        // Reflection reads the private fields of the shared screen class, such as imageFitted or
        // lastKeyCode.
        Field f = MediaPlayerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void waitFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
