/*
 * Holds the browser's shared static state and the helpers that every screen calls: settings, a
 * colour table filled from skin pairs, lists of addresses, bookmarks, visits, engines and
 * searches, and routines for strings, multi-tap letters, arithmetic, fonts and drawing, image
 * decoding and runtime chores. Much of the state is cached lazily: fonts, decoded icons by key,
 * the resource opener and the file browser. buildMultiTapKeys must run before nextLetter reads the
 * table, and must run again whenever the input mode or key layout changes. clipTo and restoreClip
 * share one saved rectangle, so each clipTo must be undone before the next one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

/** The browser's settings, texts, lists and the text, drawing and image helpers that every screen shares. */
public final class Config {
    /**
     * pageCode matches this exact string and no other, and the browser's go() then shows the
     * built-in start page instead of loading an address.
     */
    static final String START_PAGE = "about:start";

    // settings, with plain defaults
    static boolean fullScreen, deferFullScreen, videoInForm, closedMeansPlaying, customColors, labelsRight;
    static boolean autoAdvance = true, keyResourceAvailable = true;
    static int platform, playerBackend;
    static int inputMode;             // 0 abc, 1 accented latin, 2 and 3 cyrillic, 4 digits
    static int textAreaLines = 5;     // lines of a text area
    static int scrollbarSize = 5;     // scrollbar width
    static boolean plainGraphics;     // no gradients
    static boolean touchScreen;
    static boolean onScreenKeyboard = true;
    static boolean autoCapital = true; // capital after ". "
    static boolean showCharCount;
    static boolean showKeyLetters = true; // show the multi-tap letters
    static boolean keepClipboard = true;  // keep the clipboard when the browser ends
    static boolean settingsChanged;
    static int wrapFont;              // font of wrapped text
    static int keyLayout, textKeyLayout; // key layout: 3 digits, 15 fixed digits, textKeyLayout the user's text layout
    static char[][] multiTapKeys;     // multi-tap table: each row is a key and its letters

    /**
     * Indexed by fixed slot numbers that the drawing code uses, such as 7 for panel fill, 22 for
     * scrollbars and 47 for outlines.
     */
    static final int[] colors = new int[78];
    static {
        // Flat pairs of slot index and RGB value; only the listed slots get a skin colour.
        int[] skin = {0, 0xffffff, 1, 0x30507a, 2, 0xffffff, 3, 0, 4, 0x2060d0, 5, 0x30507a, 6, 0xffffff,
            7, 0x303840, 9, 0x2060d0, 10, 0xffffff, 15, 0xc0c0c0, 16, 0x80e080, 17, 0x207020, 20, 0xdddddd,
            21, 0xbbbbbb, 22, 0x808080, 27, 0x30507a, 36, 0xffffff, 40, 0x30507a, 43, 0xffffff, 47, 0xffffff,
            48, 0xb0b0b0, 49, 0x806020, 50, 0x404850, 52, 0xe0e8f0, 53, 0xb0c0d0, 61, 0x30507a, 62, 0xffffff,
            64, 0x405060, 68, 0xffffff, 69, 0x2060d0, 70, 0, 71, 0xffffff, 74, 0xffd080, 75, 0xa0c8ff, 76, 0xeeeeee, 77, 0};
        // Every slot starts grey, so a slot the skin leaves out still draws as something visible.
        for (int i = 0; i < colors.length; i++) colors[i] = 0x808080;
        // Even positions are indices and odd ones are values, e.g. the pair 9, 0x2060d0 sets
        // colors[9].
        for (int i = 0; i < skin.length; i += 2) colors[skin[i]] = skin[i + 1];
    }

    // lists: typed addresses, bookmarks, visited pages, search engines, past searches
    static final Vector typedAddresses = new Vector(), bookmarks = new Vector(), visitedPages = new Vector(),
        searchEngines = new Vector(), pastSearches = new Vector();
    static {
        // Bookmark entries share the shape of visited pages: url, title, then a null third
        // element.
        bookmarks.addElement(new Object[] {"http://example.com/", "Example", null});
        bookmarks.addElement(new Object[] {"http://www.wikipedia.org/", "Wikipedia", null});
        // The engine URL must contain %s, because the browser's search cuts the URL at that point
        // and puts the encoded query there.
        searchEngines.addElement(new Object[] {"http://search.example.com/search?q=%s", "Search", null});
    }
    /**
     * The list ends with a comma; split drops the empty tail, so it yields exactly three endings.
     */
    static String domainEndings = ".com,.org,.net,";
    static Page startPage;            // which holds the speed dial
    static InputItem editedItem;      // the item being edited
    static String[] listValues;       // values of the focused list field
    static Vector listValueList;
    // input type 8 edits this item: the page item that was focused when the field opened
    static InputItem focusedItem;

    static MIDlet midlet;
    private static ResourceOpener opener;
    private static FileBrowser files;
    private static final Font[] fonts = new Font[4];
    private static final Hashtable icons = new Hashtable();
    private static final int[] clip = new int[4];

    // input type 7 edits the form item whose id the panel carries: its index on the current page
    static InputItem formItem(int id) {
        // The id must be a valid index into the current page's items; out-of-range ids throw.
        return Browser.mainView.page.items[id];
    }

    static Object[] entry(Vector list, int index) {
        // Returns null instead of throwing for any index outside the list, including every index
        // of an empty list.
        return index >= 0 && index < list.size() ? (Object[]) list.elementAt(index) : null;
    }

    static String completeDomain(String text, String ending) {
        // Replaces the last character of text with the ending, e.g. "example." with ".com" gives
        // "example.com"; text must not be empty.
        return concat(text.substring(0, text.length() - 1), ending);
    }

    static int pageCode(String url) {
        return START_PAGE.equals(url) ? 45056 : -1;
    }

    static String addressText() {
        // Reads the start page's address field, which the Browser constructor creates, so calling
        // this before that throws.
        return Cleanup.addressItem.getValue();
    }

    // an icon that cannot be read shows as the address icon
    static Image icon(byte[] icon, Object key) {
        // Decodes at most one font height in size and caches the result under key, so later calls
        // with the same key skip decoding.
        Image image = decodeScaledImage(icon, 0, icon.length, fontHeight(0, true), key);
        return image != null ? image : ImageRes.images[67];
    }

    // ---- texts ----

    static String getText(int id) {
        // Ids that are not listed give an empty string.
        switch (id) {
            case 0: return "Go";
            case 4: return "Back";
            case 158: return "Search \"%s\"";
            case 174: return "Fit";
            case 549: return "Image cannot be shown";
            case 716: return "123";
            case 743: return "Unsupported format.";
            case 745: return "This phone cannot play this file.";
            default: return "";
        }
    }

    static String getText(int id, String arg) {
        // Only ids whose text holds %s may be used here; e.g. 158 with "cats" gives Search "cats".
        String text = getText(id);
        int at = text.indexOf("%s");
        return concat(text.substring(0, at), arg, text.substring(at + 2));
    }

    // ---- strings ----

    static String concat(String... parts) {
        // Builds in a single StringBuffer, so joining n parts costs one pass.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) sb.append(parts[i]);
        return sb.toString();
    }

    static String toLowerCase(String s) {
        return s.toLowerCase();
    }

    static boolean hasText(String s) {
        // Both null and "" count as having no text.
        return s != null && s.length() > 0;
    }

    // s holds prefix at offset, case ignored
    static boolean matchesAt(String s, String prefix, int offset) {
        // Returns false when the prefix would run past the end of s.
        return s.regionMatches(true, offset, prefix, 0, prefix.length());
    }

    /**
     * Empty parts between separators are kept and a trailing empty part is dropped: "a,,b," gives
     * "a", "", "b", and "" gives no parts.
     */
    static String[] split(String s, int from, char separator) {
        Vector parts = new Vector();
        int at;
        while ((at = s.indexOf(separator, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        if (from < s.length()) parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Takes the first pair that starts with name followed by '='; e.g. "n=3&c=255" with "c" gives
     * "255", while "nn=5" never matches "n". Returns null when no pair matches.
     */
    static String getParam(String query, String name) {
        String[] pairs = split(query, 0, '&');
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(concat(name, "="))) return pairs[i].substring(name.length() + 1);
        }
        return null;
    }

    /**
     * Null throws inside the try, so null, blank and non-numeric input all give the fallback.
     */
    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static String toHex(int color) {
        // Setting bit 24 forces seven digits, so leading zeros survive; the leading 1 is then cut
        // off. 0x2f gives "00002F", and the URL encoder keeps its last two characters, "2F".
        String hex = Integer.toHexString(color & 0xffffff | 0x1000000).toUpperCase();
        return hex.substring(1);
    }

    static String formatTime(long ms) {
        // Hours are not wrapped: 3725000 ms gives "01.02.05", and 100 hours or more gives three
        // hour digits.
        long s = ms / 1000;
        return concat(twoDigits(s / 3600), ".", twoDigits(s / 60 % 60), ".", twoDigits(s % 60));
    }

    private static String twoDigits(long n) {
        return n < 10 ? concat("0", String.valueOf(n)) : String.valueOf(n);
    }

    static byte[] toBytes(String s) {
        try {
            // UTF-8 is a required encoding, but if it is refused the platform default is used.
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    static String[] wrapText(String text, int width) {
        // Every line, including the first, gets the same width, and the font is wrapFont.
        char[] chars = text.toCharArray();
        Object[] lines = wrapLines(chars, 0, chars.length, width, width, wrapFont);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int[] line = (int[]) lines[i];
            result[i] = new String(chars, line[0], line[1] - line[0]);
        }
        return result;
    }

    // wraps at spaces and breaks at '\n'; each line is int[]{start, end}
    static Object[] wrapLines(char[] chars, int off, int len, int firstWidth, int width, int face) {
        // Uses the large size of the face.
        Font font = font(face, true);
        Vector lines = new Vector();
        int start = off, end = off + len, lineWidth = firstWidth;
        while (start < end) {
            int i = start, lastSpace = -1, used = 0;
            // Stops at a newline or at the first character that overflows; the i > start test
            // keeps at least one character per line, so a character wider than the line still
            // moves forward.
            while (i < end && chars[i] != '\n') {
                used += font.charWidth(chars[i]);
                if (used > lineWidth && i > start) break;
                if (chars[i] == ' ') lastSpace = i;
                i++;
            }
            // With 6-pixel characters and width 20, "aa bb" overflows at the first b (24 px); the
            // last space at index 2 ends the line at 3, giving "aa " then "bb". Without a space
            // the word is cut at the overflow.
            int stop = i < end && chars[i] != '\n' && lastSpace >= 0 ? lastSpace + 1 : i;
            lines.addElement(new int[] {start, stop});
            // The newline ending a line is skipped, so it belongs to neither line.
            start = stop < end && chars[stop] == '\n' ? stop + 1 : stop;
            lineWidth = width;
        }
        // Text ending in a newline gets an empty last line at end, e.g. "ab\n" gives {0,2} and
        // {3,3}, so there is a line after the break.
        if (len > 0 && chars[end - 1] == '\n') lines.addElement(new int[] {end, end});
        Object[] result = new Object[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // "note,duration,note,duration,..." as a tone sequence at 120 beats a minute
    static byte[] parseToneSequence(String spec) {
        String[] parts = split(spec, 0, ',');
        // Pairs are counted by halving, so a trailing note without a duration is dropped.
        int notes = parts.length >> 1;
        byte[] seq = new byte[4 + 2 * notes];
        seq[0] = ToneControl.VERSION;
        seq[1] = 1;
        seq[2] = ToneControl.TEMPO;
        // Tone sequence tempo is stored as a quarter of the beats per minute, so 30 plays at 120.
        seq[3] = 30;
        for (int i = 0; i < notes; i++) {
            // A note that does not parse becomes silence; a duration that does not parse becomes
            // 8.
            seq[4 + 2 * i] = (byte) parseInt(parts[2 * i], ToneControl.SILENCE);
            seq[5 + 2 * i] = (byte) parseInt(parts[2 * i + 1], 8);
        }
        return seq;
    }

    // ---- multi-tap ----

    private static final String[][] LAYOUTS = {
        {".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " 0\n"},
        {".,?!'\"-()@/:_1", "abc2\u00e4\u00e0\u00e1\u00e2\u00e5\u00e7", "def3\u00e8\u00e9\u00ea\u00eb", "ghi4\u00ec\u00ed\u00ee",
            "jkl5", "mno6\u00f1\u00f2\u00f3\u00f4\u00f6", "pqrs7\u00df", "tuv8\u00f9\u00fa\u00fb\u00fc", "wxyz9\u00fd", " 0\n"},
        {".,?!'\"-()@/:_1", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373", "\u0438\u0439\u043a\u043b4",
            "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477",
            "\u0448\u0449\u044a\u044b8", "\u044c\u044d\u044e\u044f9", " 0\n"},
        {".,?!'\"-()@/:_1", "\u0430\u0431\u0432\u0433\u04912", "\u0434\u0435\u0454\u0436\u04373", "\u0438\u0456\u0457\u0439\u043a\u043b4",
            "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477",
            "\u0448\u0449\u044c8", "\u044e\u044f9", " 0\n"}};

    // rebuilds the multi-tap table for the input mode
    static void buildMultiTapKeys() {
        // Digit-only rows are used in mode 4 or with key layout 15; otherwise the mode picks a
        // layout, capped at the last one.
        boolean digits = inputMode == 4 || keyLayout == 15;
        String[] keys = LAYOUTS[digits ? 0 : Math.min(inputMode, 3)];
        // Row 0 holds only the space; rows 1 to 10 belong to the keys 1 to 9 and then 0.
        multiTapKeys = new char[11][];
        multiTapKeys[0] = new char[] {' '};
        for (int k = 0; k < 10; k++) {
            // For k = 9 the subtraction of 10 turns '1' + 9 into '0'.
            char key = (char) ('1' + k - (k == 9 ? 10 : 0));
            // Each row starts with its key's digit, then its letters: key 2 gives "2abc2" in the
            // first layout, and just "22" in digit mode.
            multiTapKeys[k + 1] = concat(String.valueOf(key), digits ? String.valueOf(key) : keys[k]).toCharArray();
        }
    }

    // the letter that a press of the key gives after the pending one, or -1
    static int nextLetter(int keyCode, int pending, boolean repeat) {
        // Finds the row whose first char is the key code; key codes with no row, such as '*', give
        // -1.
        for (int k = 1; k < multiTapKeys.length; k++) {
            char[] row = multiTapKeys[k];
            if (row[0] != keyCode) continue;
            // A repeated press gives the digit itself.
            if (repeat) return row[0];
            // The last entry is never matched, so the cycle wraps: with "2abc2", pending 'b' gives
            // 'c', 'c' gives '2', and '2' or anything else gives 'a'. An upper-case pending 'B'
            // also gives 'c'.
            for (int i = 1; i < row.length - 1; i++) {
                if (row[i] == pending || toUpperCase(row[i]) == pending) return row[i + 1];
            }
            return row[1];
        }
        return -1;
    }

    static char toUpperCase(char c) {
        return Character.toUpperCase(c);
    }

    static void toUpperCase(char[] chars) {
        for (int i = 0; i < chars.length; i++) chars[i] = toUpperCase(chars[i]);
    }

    // ---- numbers ----

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int clamp(int value, int low, int high) {
        // When low is above high, low wins: clamp(5, 10, 0) is 10.
        return max(low, min(value, high));
    }

    static int scale(int unit, int n) {
        // Integer division: scale(10, 5) is 2.
        return unit * n / 24;
    }

    // slide from 'from' to 'to' in 'duration' ms from startTime
    static int slide(int current, int from, int to, int startTime, long duration, boolean easeOut) {
        // Time is measured against startTime on the int-truncated millisecond clock.
        long t = (int) System.currentTimeMillis() - startTime;
        if (current == to || t >= duration) return to;
        // Ease-out bends the time curve: with duration 200 and t 100, t becomes 200 - 100*100/200
        // = 150, so the value is three quarters of the way.
        if (easeOut) t = duration - (duration - t) * (duration - t) / duration;
        return from + (int) ((to - from) * t / duration);
    }

    static boolean contains(int x, int y, int[] rect) {
        // Half-open: the right and bottom edges are outside, and a null rectangle contains
        // nothing.
        return rect != null && x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }

    // ---- fonts and drawing ----

    static Font font(int face, boolean large) {
        // Slot is face * 2 + size, so with four slots only faces 0 (plain) and 1 (bold) fit.
        int i = face * 2 + (large ? 1 : 0);
        if (fonts[i] == null) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, face == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                large ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        }
        return fonts[i];
    }

    static int fontHeight(int face, boolean large) {
        return font(face, large).getHeight();
    }

    static int stringWidth(int face, String s, boolean large) {
        return font(face, large).stringWidth(s);
    }

    static int charsWidth(int face, char[] chars, boolean large) {
        return charsWidth(face, chars, 0, chars.length, large);
    }

    static int charsWidth(int face, char[] chars, int off, int len, boolean large) {
        return font(face, large).charsWidth(chars, off, len);
    }

    static void drawString(Graphics g, int face, String s, int x, int y, int anchor) {
        drawString(g, face, s, x, y, anchor, false);
    }

    static void drawString(Graphics g, int face, String s, int x, int y, int anchor, boolean large) {
        // The font is set on every call, because other code changes g's font between draws.
        g.setFont(font(face, large));
        g.drawString(s, x, y, anchor);
    }

    static void drawChars(Graphics g, int face, char[] chars, int off, int len, int x, int y, boolean large) {
        g.setFont(font(face, large));
        g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static String truncate(int face, String s, int width, boolean large) {
        // Drops one character at a time until the text plus "..." fits; if nothing fits the result
        // is just "...".
        if (stringWidth(face, s, large) <= width) return s;
        int n = s.length();
        while (n > 0 && stringWidth(face, concat(s.substring(0, n), "..."), large) > width) n--;
        return concat(s.substring(0, n), "...");
    }

    static void drawMessage(Graphics g, String text) {
        // Centres on half the clip's width and height, using the small font's height.
        drawString(g, 0, text, g.getClipWidth() >> 1, (g.getClipHeight() - fontHeight(0, false)) >> 1,
            Graphics.TOP | Graphics.HCENTER);
    }

    // the panels' background from y down to the bottom of the screen
    static void paintBackground(Graphics g, int y) {
        g.setColor(colors[7]);
        g.fillRect(0, y, Cleanup.screenWidth, Cleanup.screenHeight - y);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
        // Fill, then outline, then the shadow beyond the right and bottom edges.
        if (fill) fillBox(g, x, y, w, h, colors[7], true);
        g.setColor(colors[47]);
        g.drawRoundRect(x, y, w, h, 6, 6);
        drawShadow(g, x, y, w, h);
    }

    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            // With plainGraphics each row takes the top colour, so the band is solid.
            int c = plainGraphics ? top : mix(top, bottom, i, h);
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int mix(int c1, int c2, int i, int n) {
        // Mixes each 8-bit channel linearly; since i stays below n the bottom colour is never
        // fully reached, e.g. 0 to 0xff over 2 rows gives 0 and 127 in the blue channel.
        int c = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = c1 >> shift & 255, b = c2 >> shift & 255;
            c |= (a + (b - a) * i / n) << shift;
        }
        return c;
    }

    static int contrastColor(int c) {
        // Weights 3, 6 and 1 sum to 10, so luma runs from 0 to 2550 and 1280 is about half;
        // 0x2060d0 gives 96 + 576 + 208 = 880, so white text.
        int luma = (c >> 16 & 255) * 3 + (c >> 8 & 255) * 6 + (c & 255);
        return luma > 1280 ? 0 : 0xffffff;
    }

    static int scrollbarWidth() {
        return scrollbarSize;
    }

    static void fillBox(Graphics g, int x, int y, int w, int h, int color, boolean rounded) {
        g.setColor(color);
        if (rounded) g.fillRoundRect(x, y, w, h, 6, 6);
        else g.fillRect(x, y, w, h);
    }

    static void drawScrollbarTrack(Graphics g, int x, int y, int w, int h, boolean vertical, boolean pressed) {
        // A pressed track is filled with slot 21 instead of 20, and a centre line is drawn in slot
        // 22.
        g.setColor(colors[pressed ? 21 : 20]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[22]);
        if (vertical) g.drawLine(x + w / 2, y, x + w / 2, y + h - 1);
        else g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
    }

    static void drawScrollbarThumb(Graphics g, int x, int y, int w, int h, boolean rounded) {
        fillBox(g, x, y, w, h, colors[22], rounded);
    }

    static void drawShadow(Graphics g, int x, int y, int w, int h) {
        // A one-pixel shadow line sits one pixel below and one pixel right of the box, starting
        // two pixels in.
        g.setColor(colors[22]);
        g.drawLine(x + 2, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x + w + 1, y + 2, x + w + 1, y + h + 1);
    }

    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        // Nothing is drawn for zero or negative sizes; one ARGB row is built and drawn h times,
        // with its alpha blended.
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = argb;
        for (int i = 0; i < h; i++) g.drawRGB(row, 0, w, x, y + i, w, 1, true);
    }

    static void clipTo(Graphics g, int x, int y, int w, int h) {
        // Saves into the single shared array, so a nested clipTo overwrites it and restoreClip
        // brings back only the rectangle from the latest call.
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        // clipRect intersects with the current clip, so the result never grows past it.
        g.clipRect(x, y, w, h);
    }

    static void restoreClip(Graphics g) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    static void drawHintCard(Graphics g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, colors[50], true);
        g.setColor(colors[47]);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }

    // a key of the on-screen keyboard; the label is "main\0second"
    static void drawKey(Graphics g, int x, int y, int w, int h, int fill, int frame, int frameStyle, String label,
            int textColor, int secondColor, Image icon, int highlight, boolean drawFrame) {
        // Style 2 fills with the highlight, dropping its alpha byte, and picks a contrasting label
        // colour.
        fillBox(g, x, y, w, h, frameStyle == 2 ? highlight & 0xffffff : fill, true);
        int cut = label == null ? -1 : label.indexOf('\0');
        if (cut >= 0 && cut + 1 < label.length()) {
            g.setColor(secondColor);
            drawString(g, 0, label.substring(cut + 1), x + w - 2, y, Graphics.TOP | Graphics.RIGHT, false);
        }
        drawKeyFace(g, x, y, w, h, cut >= 0 ? label.substring(0, cut) : label, frameStyle == 2 ? contrastColor(highlight) : textColor,
            frame, icon, drawFrame);
    }

    // a key's label or icon, centred, and its frame: also the enlarged key above a pressed key
    static void drawKeyFace(Graphics g, int x, int y, int w, int h, String label, int textColor, int frame, Image icon, boolean drawFrame) {
        if (drawFrame) {
            g.setColor(frame);
            g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        }
        if (label != null) {
            g.setColor(textColor);
            drawString(g, 0, label, x + w / 2, y + (h - fontHeight(0, true)) / 2, Graphics.TOP | Graphics.HCENTER, true);
        }
        // The icon is fitted to the key width minus two and centred.
        if (icon != null) g.drawImage(ImageRes.fit(icon, w - 2), x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // widths that the header takes at the top left (title) and right (status)
    static int titleWidth() {
        Page page = Browser.mainView.page;
        // The title is measured in the large bold font plus 4 pixels of padding; with no page the
        // width is 0.
        return page == null ? 0 : stringWidth(1, page.title, true) + 4;
    }

    static int statusWidth() {
        String status = Browser.statusView.text;
        // A null status takes no width.
        return status == null ? 0 : stringWidth(0, status, false) + 4;
    }

    // ---- images ----

    static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    static Image createRgbImage(int[] rgb, int w, int h, boolean alpha) {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    // scaled to 'size' high (or wide), keeping the proportions
    static Image scaleImage(Image src, int size, boolean byHeight, boolean alpha) {
        int sw = src.getWidth(), sh = src.getHeight();
        // Nearest-neighbour scaling; e.g. 100x50 scaled by height to 20 gives 40x20. max(1, ...)
        // keeps at least one pixel on a very thin side.
        int w = byHeight ? max(1, sw * size / sh) : size, h = byHeight ? size : max(1, sh * size / sw);
        int[] in = new int[sw * sh], out = new int[w * h];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) out[y * w + x] = in[y * sh / h * sw + x * sw / w];
        }
        return createRgbImage(out, w, h, alpha);
    }

    // an uncompressed 24 or 32 bit BMP
    static Image decodeRawImage(byte[] d, int len) {
        // The 54-byte file and info headers and the "BM" signature must be present.
        if (len < 54 || d[0] != 'B' || d[1] != 'M') throw new IllegalArgumentException("not a BMP");
        // All header fields are little-endian: pixel data offset at 10, width at 18, height at 22,
        // bit depth at 28 and compression at 30.
        int offset = littleEndian(d, 10, 4), w = littleEndian(d, 18, 4), h = littleEndian(d, 22, 4), bits = littleEndian(d, 28, 2), compression = littleEndian(d, 30, 4);
        if (bits != 24 && bits != 32 || compression != 0 && compression != 3) throw new IllegalArgumentException("unsupported BMP");
        // Rows are padded to a multiple of 4 bytes: width 3 at 24 bits takes 9 bytes, stored as
        // 12.
        int height = abs(h), bytes = bits >> 3, stride = (w * bytes + 3) & ~3;
        int[] rgb = new int[w * height];
        for (int y = 0; y < height; y++) {
            // A positive height stores rows bottom-up, so they are flipped; a negative height
            // stores them top-down.
            int p = offset + (h < 0 ? y : height - 1 - y) * stride;
            for (int x = 0; x < w; x++, p += bytes) {
                // Each pixel is read as blue, green, red, and alpha is forced opaque.
                rgb[y * w + x] = 0xff000000 | (d[p + 2] & 255) << 16 | (d[p + 1] & 255) << 8 | d[p] & 255;
            }
        }
        return createRgbImage(rgb, w, height, false);
    }

    private static int littleEndian(byte[] d, int at, int n) {
        int v = 0;
        // Reads from the highest byte down: 0x36, 0, 0, 0 gives 54; four bytes fill the int, so
        // negative heights come through.
        for (int i = n - 1; i >= 0; i--) v = v << 8 | d[at + i] & 255;
        return v;
    }

    // decoded at the largest halving that fits maxSize; kept by key when one is given
    static Image decodeScaledImage(byte[] data, int off, int len, int maxSize, Object key) {
        // A cached image for the key is returned without decoding.
        Image image = key != null ? (Image) icons.get(key) : null;
        if (image != null) return image;
        try {
            FrameDecoder decoder = new FrameDecoder();
            // The first pass only sizes: the packed result's two 16-bit halves are compared as the
            // dimensions, and shift grows until the larger fits, e.g. 200 with maxSize 20 gives
            // shift 4 (12).
            int size = decoder.decode(data, off, len, 0, true), shift = 0;
            while (max(size >>> 16, size & 0xffff) >> shift > maxSize) shift++;
            decoder.decode(data, off, len, shift, false);
            image = createRgbImage(decoder.pixels, decoder.width, decoder.height, true);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
        if (key != null) icons.put(key, image);
        return image;
    }

    // ---- runtime ----

    static void setDisplay(Displayable screen) {
        Display display = Display.getDisplay(midlet);
        // An alert is set with the browser as the screen to come back to after it is dismissed.
        if (screen instanceof Alert) display.setCurrent((Alert) screen, Browser.instance);
        else display.setCurrent(screen);
    }

    static Thread startThread(Runnable job) {
        Thread thread = new Thread(job);
        thread.start();
        return thread;
    }

    static void freeMemory() {
        System.gc();
    }

    // a key press keeps the screen lit
    static void onKeyActivity() {
        // Asks for 10 seconds of backlight.
        Display.getDisplay(midlet).flashBacklight(10000);
    }

    static void close(Object o) {
        // Closes only the four listed kinds, ignores null and other types, and swallows an
        // IOException from close.
        try {
            if (o instanceof InputStream) ((InputStream) o).close();
            else if (o instanceof OutputStream) ((OutputStream) o).close();
            else if (o instanceof Connection) ((Connection) o).close();
            else if (o instanceof LineReader) ((LineReader) o).close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void cancelAction(TimerTask task) {
        if (task != null) task.cancel();
    }

    static void cancelTimer(Timer timer) {
        if (timer != null) timer.cancel();
    }

    static LineReader openResource(String name) {
        // A missing resource comes back from getResourceAsStream as null, which openReader passes
        // on as null.
        return openReader(Config.class.getResourceAsStream(name));
    }

    static LineReader openReader(InputStream in) {
        return in == null ? null : new LineReader(in);
    }

    static ResourceOpener resourceOpener() {
        // Created on first use and shared after that.
        if (opener == null) opener = new ResourceOpener();
        return opener;
    }

    static FileBrowser fileBrowser() {
        // The same file browser is returned to every caller, so its state such as the player
        // persists between uses.
        if (files == null) files = new FileBrowser();
        return files;
    }
}
