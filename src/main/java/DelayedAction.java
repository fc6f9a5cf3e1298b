/*
 * Performs one timed step chosen by its id while holding the browser's lock, then repaints for the
 * steps that change what is drawn.
 */
import java.util.TimerTask;

/** A timed step of the browser: 33 drives the open text field, 46 ends a double-tap wait, 47 holds a keyboard key,
 *  50 repeats a scroll while the pointer is held. */
public final class DelayedAction extends TimerTask {
    private final Browser browser;
    private final int id, arg;
    private int ticks;
    Object target;

    public DelayedAction(Browser browser, int id, int arg) {
        this.browser = browser;
        this.id = id;
        this.arg = arg;
    }

    public DelayedAction(int id) {
        this(Browser.instance, id, 0);
    }

    public void run() {
        synchronized (browser) {
            switch (id) {
                case 33:
                    PanelLayout panel = (PanelLayout) target;
                    TextInputField field = panel.editor;
                    // The task cancels itself once the panel has a different ticker or has lost
                    // its field, so a replaced timer stops.
                    if (panel.ticker != this || field == null) {
                        cancel();
                        return;
                    }
                    field.animate();
                    if (field.commitPendingChar(false)) {
                        field.updateSuggestions(true);
                        field.relayout();
                    }
                    ticks++;
                    // The caret hides only after 500 ms without a key, and then on ticks 5 to 9 of
                    // each ten; ticks 13 gives 3, shown; 17 gives 7, hidden.
                    panel.caretHidden = System.currentTimeMillis() - browser.lastKeyTime > 500 && ticks % 10 >= 5;
                    break;
                case 46:
                    ((MediaPlayerCanvas) target).pressCount = 0;
                    // Returning here skips the repaint, since clearing the count changes nothing
                    // drawn.
                    return;
                case 47:
                    browser.keyHeld((VirtualKeyPanel) target);
                    break;
                case 50:
                    browser.repeatAction(arg);
                    break;
                default:
                    // An unknown id does nothing and skips the repaint.
                    return;
            }
            browser.repaint();
        }
    }
}
