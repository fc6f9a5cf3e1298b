/*
 * Checks the browser's first screen: the start page with the shared address item first and a
 * search field of type 3, a visible frame around that field, and Menu and Exit on the two soft
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BrowserStartTest {
    @Test
    public void startsOnTheStartPageWithItsFieldsAndSoftKeys() throws Exception {
        Browser browser = Emulator.start();
        assertSame(browser, Emulator.current());
        Page page = Browser.mainView.page;
        assertEquals(Config.START_PAGE, page.address);
        assertSame(Cleanup.addressItem, page.items[0]);
        assertEquals(3, page.items[1].type);
        InputItem search = page.items[1];
        int[] frame = new int[1];
        // One pixel at x 4, where Page.paint draws the left edge of a field frame, halfway down
        // the search box, must differ from background colour 0.
        Emulator.paint().getRGB(frame, 0, 1, 4, Browser.mainView.y + search.y + search.height / 2, 1, 1);
        assertNotEquals("the search field's frame shows on the page", Config.colors[0], frame[0] & 0xffffff);
        assertEquals("Menu", Cleanup.commands[Cleanup.leftCommandIndex].getLabel());
        assertEquals("Exit", Cleanup.commands[Cleanup.rightCommandIndex].getLabel());
    }
}
