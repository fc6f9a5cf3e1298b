/*
 * Checks the key test screen, which records the last key event, and the colour picker, which edits
 * colour 0 by hex digit or by a slider tap. @Before sets colour 0 to white, so each edit starts
 * from 0xffffff.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class KeyTestAndColoursTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
        Config.colors[0] = 0xffffff;
    }

    @Test
    public void theKeyTestScreenRecordsAKeyAndZeroLeaves() throws Exception {
        Emulator.menu("Key test");
        Emulator.waitFor(200);
        MediaPlayerCanvas screen = (MediaPlayerCanvas) Emulator.current();
        screen.keyPressed(Emulator.UP);
        // Up arrives as key code -1 and maps to game action 1, which is Canvas.UP in MIDP.
        assertEquals(-1, Emulator.field(screen, "lastKeyCode"));
        assertEquals(1, Emulator.field(screen, "lastGameAction"));
        assertEquals("pressed", Emulator.field(screen, "lastEvent"));
        screen.keyReleased('5');
        assertEquals("released", Emulator.field(screen, "lastEvent"));
        // A release is recorded together with the label that the browser gives that key.
        assertEquals(Browser.instance.keyLabel('5'), Emulator.field(screen, "lastLabel"));
        // Key 0 closes the key test, and the browser becomes the current screen again.
        screen.keyPressed('0');
        Emulator.waitFor(200);
        assertSame(Browser.instance, Emulator.current());
    }

    @Test
    public void keysChangeAColourDigitAndOkAppliesIt() {
        Emulator.menu("Colours");
        Emulator.paint();
        // Down lowers the selected hex digit and up raises it with wrap-around, so F, then E in
        // the first place and 0 in the third, gives 0xef0fff.
        Emulator.press(Emulator.DOWN);            // the first digit: F becomes E
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.UP);   // the third: F wraps to 0
        Emulator.press(Emulator.FIRE);
        assertNull(Browser.instance.panel);
        assertEquals(0xef0fff, Config.colors[0]);
    }

    @Test
    public void backLeavesTheColourAndASliderTapSetsAChannel() {
        Emulator.menu("Colours");
        Emulator.paint();
        // Back leaves colour 0 unchanged.
        Emulator.press(Emulator.DOWN, Emulator.BACK);
        assertEquals(0xffffff, Config.colors[0]);
        Emulator.menu("Colours");
        Emulator.paint();
        PanelLayout panel = Browser.instance.panel;
        // The panel's middle column is tapped one row at a time until its c parameter leaves
        // 16777215, which is 0xffffff.
        for (int y = panel.y; y < panel.y + panel.height && Config.getParam(panel.data, "c").equals("16777215"); y++) {
            Browser.instance.pointerPressed(panel.x + panel.width / 2, y);
            Browser.instance.pointerReleased(panel.x + panel.width / 2, y);
        }
        // -6 is the MENU code, which here applies the colour.
        Emulator.press(-6);
        int c = Config.colors[0];
        // Exactly two channels must still be 255, so the tap changed only one.
        assertEquals("one channel is set near its middle", 2, ((c >> 16 & 255) == 255 ? 1 : 0) + ((c >> 8 & 255) == 255 ? 1 : 0) + ((c & 255) == 255 ? 1 : 0));
    }
}
