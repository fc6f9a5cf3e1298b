import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class KeyboardTest {
    private VirtualKeyPanel keys;

    @Before
    public void openTheAddressBar() throws Exception {
        Emulator.start();
        Emulator.menu("Go to");
        keys = Browser.instance.panel.editor.keyPanel;
        for (int i = 0; i < 20 && !keys.visible; i++) {
            Emulator.waitFor(100);
            Emulator.paint();
        }
        assertTrue("the keyboard slides in", keys.visible);
    }

    private void tap(String label) throws InterruptedException {
        hold(label, 0);
    }

    // the pointer rests on the key for 'ms' milliseconds
    private void hold(String label, long ms) throws InterruptedException {
        for (int i = 0; i < keys.cells.size(); i++) {
            Object[] cell = (Object[]) keys.cells.elementAt(i);
            int[] r = (int[]) cell[0];
            if (((String[]) cell[1])[0].equals(label)) {
                Browser.instance.pointerPressed(r[0] + r[2] / 2, r[1] - keys.offset + r[3] / 2);
                Emulator.waitFor(ms);
                Browser.instance.pointerReleased(r[0] + r[2] / 2, r[1] - keys.offset + r[3] / 2);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void tappingLettersShiftBackspaceAndDigitsTypes() throws Exception {
        tap("q");
        tap("\u001b");
        tap("a");
        assertEquals("qA", Emulator.fieldText());
        tap("\b");
        tap("\u001e");
        tap("1");
        assertEquals("q1", Emulator.fieldText());
        tap("\u001f");
        tap(":)");
        assertEquals("q1:)", Emulator.fieldText());
        tap("\u000f");
        tap("\u000e");
        tap("\u0436");
        assertEquals("q1:)\u0436", Emulator.fieldText());
        tap("\n");
        assertFalse("enter ends a one-line field", Browser.instance.panel != null);
    }

    @Test
    public void theGroupIconsStayInsideTheirKeys() throws Exception {
        tap("\u000e");                                // the Cyrillic group has rows of 11 keys
        Image screen = Emulator.paint();
        for (int i = 0; i < keys.cells.size(); i++) {
            int[] r = (int[]) ((Object[]) keys.cells.elementAt(i))[0], gap = new int[r[3]];
            screen.getRGB(gap, 0, 1, r[0] + r[2] + 1, r[1] - keys.offset, 1, r[3]);
            for (int k = 0; k < gap.length; k++) assertTrue("nothing white between keys", (gap[k] & 0xff) < 0xc0);
        }
    }

    @Test
    public void aLongPressTypesTheSecondLabelAndBackspaceRepeats() throws Exception {
        tap("w");
        hold("q", 700);                              // q has 1 as its second label
        assertEquals("w1", Emulator.fieldText());
        Emulator.type("abcdef");
        hold("\b", 900);
        assertTrue("held backspace deletes more than one letter", Emulator.fieldText().length() < 7);
    }

    @Test
    public void theLayoutComesFromKAndFallsBackToTheBuiltInOne() throws Exception {
        assertEquals("the /k of the test class path adds a key", "@", ((String[]) ((Object[]) keys.cells.lastElement())[1])[0]);
        for (String table : new String[] {"latinTable", "cyrillicTable", "umlautTable", "digitTable", "symbolTable"}) {
            Field f = VirtualKeyPanel.class.getDeclaredField(table);
            f.setAccessible(true);
            f.set(null, null);
        }
        Config.keyResourceAvailable = false;
        VirtualKeyPanel.currentGroup = -1;
        VirtualKeyPanel builtIn = new VirtualKeyPanel(Browser.instance.panel.editor);
        assertEquals("\n", ((String[]) ((Object[]) builtIn.cells.lastElement())[1])[0]);
    }
}
