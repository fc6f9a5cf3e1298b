/*
 * Opens forms.example.com before each test and edits its fields with keys and taps, relying on the
 * page's item order: 0 name, 1 password, 2 number, 3 text area and 4 a list field whose values
 * include blue and white. Setting page.focus directly picks a field without stepping through the
 * ones before it. Values are read back through getValue and shown, and the find tests use
 * page.matchLine and page.lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FormFieldsTest {
    private Page page;

    @Before
    public void openPage() throws Exception {
        Emulator.start().go("forms.example.com");
        page = Browser.mainView.page;
    }

    @Test
    public void fireOnAFieldEditsItAndFirePutsTheTextIn() {
        // Focus starts on item 0 because the page has items.
        Emulator.press(Emulator.FIRE);            // Name has the focus
        Emulator.type("Ann");
        Emulator.press(Emulator.FIRE);
        assertEquals("Ann", page.items[0].getValue());
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.type("secret");
        // Back closes the editor without storing what was typed, so the password field keeps its
        // empty value.
        Emulator.press(Emulator.BACK);
        assertEquals("back leaves the value as it was", "", page.items[1].getValue());
    }

    @Test
    public void passwordsShowAsAsterisks() {
        page.focus = 1;
        Emulator.press(Emulator.FIRE);
        Emulator.type("pw");
        Emulator.press(Emulator.FIRE);
        assertEquals("pw", page.items[1].getValue());
        // getValue keeps the real text while shown gives one asterisk for each character.
        assertEquals("**", page.items[1].shown());
    }

    @Test
    public void theNumberFieldStartsInDigits() {
        page.focus = 2;
        Emulator.press(Emulator.FIRE);
        // The number field switches the input mode to 4, and closing it restores mode 0.
        assertEquals(4, Config.inputMode);
        Emulator.press('4', '2', Emulator.FIRE);
        assertEquals("42", page.items[2].getValue());
        assertEquals(0, Config.inputMode);
    }

    @Test
    public void theListFieldSuggestsItsValues() {
        page.focus = 4;
        Emulator.press(Emulator.FIRE);
        Emulator.type("bl");
        // The downs move through the values that match "bl" until fire takes blue.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("blue", page.items[4].getValue());
    }

    @Test
    public void tapsInAnInlineFieldMoveTheCaretAndChooseASuggestion() {
        InputItem name = page.items[0];
        // The tap adds the view's top to the field's content y, as the page is not yet scrolled.
        Emulator.tap(20, Browser.mainView.y + name.y + 5);
        Emulator.type("Ann Lee");
        Emulator.press(Emulator.FIRE);
        // Editing scrolled the page up for the keyboard, so scrollY is subtracted to hit the same
        // field again.
        Emulator.tap(20, Browser.mainView.y + name.y - Browser.mainView.scrollY + 5);   // the page scrolled up for the keyboard
        // x 6 plus the width of "Ann " plus 1 lands just after the space, so the caret moves in
        // front of "Lee".
        Emulator.tap(6 + Config.stringWidth(0, "Ann ", true) + 1, Browser.instance.panel.y + 10);
        Emulator.type("Z");
        Emulator.press(Emulator.FIRE);
        assertEquals("Ann ZLee", name.getValue());
        page.focus = 4;
        Emulator.press(Emulator.FIRE);
        Emulator.type("w");
        Emulator.chooseFirstSuggestion();
        assertEquals("white", page.items[4].getValue());
    }

    @Test
    public void theTextAreaWrapsTakesNewLinesAndMovesBetweenLines() {
        page.focus = 3;
        Emulator.press(Emulator.FIRE);
        TextInputField field = Browser.instance.panel.editor;
        // layoutMode 1 marks the multi-line layout that the text area opens with.
        assertEquals(1, field.layoutMode);
        Emulator.type("one two three four five six seven eight nine ten");
        // Key code 10 is a newline, which a text area keeps.
        Emulator.press(10);
        Emulator.type("end");
        // lastLine is the index of the first character after the newline.
        int lastLine = Emulator.fieldText().indexOf('\n') + 1;
        Emulator.press(Emulator.UP);
        assertTrue("up goes to the line above", field.caret < lastLine - 1);
        Emulator.press(Emulator.DOWN);
        assertTrue("down comes back to the last line", field.caret >= lastLine);
        Emulator.press(Emulator.FIRE);
        String text = page.items[3].getValue();
        assertTrue("a capital starts the new line", text.endsWith("ten\nEnd"));
        // Wrapped at width 100 the text gives more than the two typed lines, so the long first
        // line must have wrapped.
        assertTrue("the long line wraps", Config.wrapLines(text.toCharArray(), 0, text.length(), 100, 100, 0).length > 2);
    }

    @Test
    public void findDimsOnAMissingWordAndJumpsToAFoundOne() {
        // The direct calls fix find's results on this page: true for the missing "zebra" and false
        // for "FORM".
        assertTrue(ImageRes.find(null, "zebra", true));
        assertFalse(ImageRes.find(null, "FORM", true));
        Emulator.menu("Find in page");
        Emulator.type("form");
        Emulator.press(Emulator.FIRE);
        int first = page.matchLine;
        // The match is checked in lower case, so the search ignores case.
        assertTrue(page.lines[first].toLowerCase().indexOf("form") >= 0);
        Emulator.menu("Find in page");
        Emulator.type("zebra");
        Emulator.press(Emulator.FIRE);
        assertEquals("no match leaves the last one", first, page.matchLine);
        Emulator.menu("Find in page");
        Emulator.type("is");
        Emulator.press(Emulator.FIRE);
        // A search for a different word moves the highlight to another line.
        assertNotEquals("fire moves to the next match", first, page.matchLine);
        int last = page.matchLine;
        Emulator.menu("Find in page");
        Emulator.press(Emulator.FIRE);
        // An empty search keeps the last match.
        assertEquals("an empty text is found nowhere", last, page.matchLine);
    }
}
