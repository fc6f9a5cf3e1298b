/*
 * Drives the address bar, the search fields and the editing menu only through key presses, menu
 * choices and taps, then checks the field text, the page that loaded and the lists of typed
 * addresses and past searches. Emulator.start runs before every test, so each test begins on the
 * start page with no menu or panel open. Assertions go through shared static state such as
 * Browser.instance.panel, Config.inputMode and InputItem.clipboard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AddressBarTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void wOffersWwwAndADotOffersTheEndingsThenFireGoes() {
        Emulator.menu("Go to");
        Emulator.type("w");
        // Typing w offers suggestions before anything else is typed, and right copies the first
        // one into the field.
        Emulator.press(Emulator.RIGHT);        // the first suggestion is taken
        assertEquals("www.", Emulator.fieldText());
        Emulator.press(-8, -8, -8, -8);
        Emulator.type("example.");
        // The expected result example.com shows that two downs and a fire choose the .com ending
        // from the suggestions offered for "example.".
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("example.com", Browser.mainView.page.title);
        // A null panel means the bar closed when the page loaded.
        assertNull(Browser.instance.panel);
        // The new address goes to the front of the typed-address list.
        assertEquals("example.com", Config.typedAddresses.elementAt(0));
    }

    @Test
    public void historySuggestsAVisitedAddress() {
        Browser.instance.go("history.example.org");
        Emulator.menu("Go to");
        assertEquals("the bar opens on the page's address, all selected", "history.example.org", Emulator.fieldText());
        // Because the whole address starts selected, typing replaces it, so only "hi" is matched
        // against the history.
        Emulator.type("hi");
        Emulator.press(Emulator.DOWN, Emulator.RIGHT);
        assertEquals("history.example.org", Emulator.fieldText());
    }

    @Test
    public void aSelectedSuggestionCompletesWhatIsTypedAfterItsWww() throws Exception {
        Browser.instance.go("www.inline.example");
        Emulator.menu("Go to");
        Emulator.type("inl");
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor(500);                  // the bar has slid in
        // One strip of screen, a single font line high and 8 pixels below the panel's top, is read
        // and searched for any pixel in completion colour 75.
        int[] line = new int[Cleanup.screenWidth * Config.fontHeight(0, true)];
        Emulator.paint().getRGB(line, 0, Cleanup.screenWidth, 0, Browser.instance.panel.y + 8, Cleanup.screenWidth, Config.fontHeight(0, true));
        boolean marked = false;                 // "ine.example" stands on the completion's colour
        // getRGB returns ARGB values, so the alpha byte is masked off before comparing with the
        // RGB colour entry.
        for (int i = 0; i < line.length; i++) marked |= (line[i] & 0xffffff) == Config.colors[75];
        assertTrue(marked);
    }

    @Test
    public void theLastSuggestionSearchesWithTheEngine() {
        Emulator.menu("Go to");
        Emulator.type("two words");
        Emulator.press(Emulator.FIRE);            // with a space the search entry is the chosen one
        // The space in the query becomes + in the search address.
        assertEquals("http://search.example.com/search?q=two+words", Browser.mainView.page.address);
        assertEquals("two words", Config.pastSearches.elementAt(0));
    }

    @Test
    public void theSearchFieldSuggestsPastSearches() {
        // The query is form-encoded as UTF-8, so the umlaut becomes %C3%A4, the ampersand %26 and
        // each space +.
        Browser.instance.search((PanelLayout) null, "k\u00e4se & brot");
        assertEquals("http://search.example.com/search?q=k%C3%A4se+%26+brot", Browser.mainView.page.address);
        Emulator.menu("Search");
        Emulator.type("k");
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("http://search.example.com/search?q=k%C3%A4se+%26+brot", Browser.mainView.page.address);
        Browser.instance.show(Config.startPage);
        // Down then fire moves focus from the address item to the search field and opens it for
        // editing.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);   // the start page's own search field lists them too
        Emulator.type("k");
        Emulator.chooseFirstSuggestion();
        assertEquals("http://search.example.com/search?q=k%C3%A4se+%26+brot", Browser.mainView.page.address);
    }

    @Test
    public void anEmptyAddressGoesNowhereAndBackLeavesThePage() {
        Emulator.menu("Go to");
        // Fire on an empty bar loads nothing, and the start page stays.
        Emulator.press(Emulator.FIRE);
        assertEquals(Config.START_PAGE, Browser.mainView.page.address);
        Emulator.menu("Go to");
        Emulator.type("nowhere.example");
        // Back closes the bar without going to the typed address.
        Emulator.press(Emulator.BACK);
        assertNull(Browser.instance.panel);
        assertEquals(Config.START_PAGE, Browser.mainView.page.address);
    }

    @Test
    public void copyAllInOneFieldPastesInAnother() {
        Emulator.menu("Go to");
        Emulator.type("abc");
        Emulator.menu("Copy all");
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);   // the start page's search field
        // The panel's editor uses input type 3, the same type that BrowserStartTest checks on the
        // start page's search item.
        assertEquals(3, Browser.instance.panel.editor.getInputType());
        Emulator.menu("Paste");
        assertEquals("abc", Emulator.fieldText());
    }

    @Test
    public void selectAndCutMoveTheSelectedText() {
        Emulator.menu("Go to");
        Emulator.type("hello");
        // Two lefts put the caret before "lo", and the two rights after Select mark exactly those
        // two letters.
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        Emulator.menu("Select");
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        Emulator.menu("Cut");
        assertEquals("hel", Emulator.fieldText());
        assertEquals("lo", InputItem.clipboard);
    }

    @Test
    public void cyrillicModeMultiTapsTheKeysLetters() throws Exception {
        Emulator.menu("Go to");
        // The entry ending in these Cyrillic letters switches the input mode to 2 and the
        // on-screen keyboard to group 1.
        Emulator.menu("\u0430\u0431\u0432");
        assertEquals(2, Config.inputMode);
        assertEquals("the keyboard follows the mode", 1, VirtualKeyPanel.currentGroup);
        // Two presses of 2 pick that key's second letter, pressing 3 takes it and starts the next
        // letter, and right takes the pending one.
        Emulator.press('2', '2', '3');
        Emulator.press(Emulator.RIGHT);
        assertEquals("\u0431\u0434", Emulator.fieldText());
        Emulator.press('5');
        // The wait is longer than the one-second multi-tap timeout, so the letter from 5 is taken
        // without any other key.
        Emulator.waitFor(1300);              // the letter is taken after a second
        assertEquals("\u0431\u0434\u043c", Emulator.fieldText());
        Emulator.press(Emulator.MENU);
        // The open menu marks the active input mode, entry 8, with a leading "* ".
        assertTrue(Browser.instance.currentMenu[8].startsWith("* "));
        Emulator.press(Emulator.BACK, Emulator.BACK);
        assertEquals("the mode before the field comes back", 0, Config.inputMode);
    }
}
