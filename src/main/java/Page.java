/*
 * Holds one browser page's wrapped text and input items, stacks them vertically for the page
 * view's width, paints them and maps a vertical position back to an item. layout() must run before
 * paint() or itemAt(), because it fills lines and sets each item's y and height, which both of
 * them read. focus indexes items and matchLine indexes lines, and -1 in either means none. Every
 * vertical step is a multiple of the height of font 0 at its large size, plus fixed pixel
 * paddings.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A page shown by the browser: address, title, text and form items. */
public final class Page {
    final String address;
    final String title;
    final Hashtable state = new Hashtable();
    final String[] text;
    final InputItem[] items;
    Vector speedDial;                 // on the start page
    PanelLayout grid;                 // the start page's grid
    int contentHeight, contentWidth;
    /**
     * -1 means no field has focus and no line is highlighted as a find match.
     */
    int focus = -1, matchLine = -1;
    String[] lines = new String[0];

    Page(String address, String title, String[] text, InputItem[] items) {
        this.address = address;
        this.title = title;
        this.text = text;
        this.items = items;
        // The first item gets focus at once, so fire edits it straight away; a page with no items
        // keeps focus at -1.
        if (items.length > 0) focus = 0;
    }

    // lays the page out for the width of the page view
    void layout() {
        int fh = Config.fontHeight(0, true), w = Browser.mainView.width;
        contentWidth = w;
        Vector wrapped = new Vector();
        for (int i = 0; i < text.length; i++) {
            // Each paragraph wraps to the view width less 4 pixels on each side, the same margins
            // that paint() draws at.
            String[] part = Config.wrapText(text[i], w - 8);
            for (int k = 0; k < part.length; k++) wrapped.addElement(part[k]);
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        // Items start below the text and its 8-pixel pad, and each item's y leaves one font line
        // above its box for the label; with fh 12 and 3 lines, the first box starts at 8 + 36 + 12
        // = 56.
        int y = 8 + lines.length * fh;
        for (int i = 0; i < items.length; i++) {
            InputItem item = items[i];
            item.y = y + fh;
            // A one-line item is fh + 5 tall and a text area is Config.textAreaLines lines + 5;
            // with fh 12 a one-line box at 56 is 17 tall, so the next label row starts at 56 + 17
            // + 6 = 79 and its box at 91.
            item.height = (item.multiLine ? fh * Config.textAreaLines : fh) + 5;
            y = item.y + item.height + 6;
        }
        // The content height ends 6 pixels past the last box, or just below the text when there
        // are no items.
        contentHeight = y;
        if (grid != null) grid.width = w;
    }

    // the start page's address field active
    void setAddressActive(boolean active) {
        // Item 0 is taken as the address field, as on the start page; deactivating clears focus
        // instead of moving it.
        focus = active ? 0 : -1;
    }

    // the text goes into the focused field
    void setFocusedValue(String value) {
        // With no focused item the value is dropped.
        if (focus >= 0) items[focus].setValue(value);
    }

    void paint(Graphics g, PanelLayout view) {
        // top turns content coordinates into screen coordinates by subtracting the scroll offset
        // from the view's top.
        int fh = Config.fontHeight(0, true), top = view.y - view.scrollY, w = view.width;
        g.setColor(Config.colors[0]);
        g.fillRect(0, view.y, w, view.height);
        for (int i = 0; i < lines.length; i++) {
            int y = top + 4 + i * fh;
            // The highlight box is filled before the text so that the matched line stays readable
            // on top of it.
            if (i == matchLine) Config.fillBox(g, 2, y, w - 4, fh, Config.colors[75], false);
            g.setColor(Config.colors[3]);
            Config.drawString(g, 0, lines[i], 4, y, Graphics.TOP | Graphics.LEFT, true);
        }
        for (int i = 0; i < items.length; i++) {
            InputItem item = items[i];
            int y = top + item.y;
            g.setColor(Config.colors[3]);
            // The label sits one font line above the box, in font 1.
            Config.drawString(g, 1, item.label, 4, y - fh, Graphics.TOP | Graphics.LEFT, true);
            Config.fillBox(g, 4, y, w - 8, item.height, Config.colors[71], false);
            // The focused frame takes colour 4 and the others colour 48; a second rectangle one
            // pixel outside thickens the focused frame.
            g.setColor(Config.colors[i == focus ? 4 : 48]);
            g.drawRect(4, y, w - 9, item.height);
            if (i == focus) g.drawRect(3, y - 1, w - 7, item.height + 2);
            String[] shown = Config.wrapText(item.shown(), w - 16);
            g.setColor(Config.colors[70]);
            // Only lines that fit inside the box are drawn: for a one-line box of fh + 5, line k =
            // 1 needs 2 * fh < fh + 5, which fails for any font taller than 5.
            for (int k = 0; k < shown.length && (k + 1) * fh < item.height; k++) {
                Config.drawString(g, 0, shown[k], 8, y + 3 + k * fh, Graphics.TOP | Graphics.LEFT, true);
            }
        }
    }

    // the item under a point of the view, or -1
    int itemAt(int contentY) {
        for (int i = 0; i < items.length; i++) {
            // The hit range starts one font line above the box, so a tap on a label also selects
            // its field; contentY must be in the same content coordinates as item.y, and the first
            // match wins.
            if (contentY >= items[i].y - Config.fontHeight(0, true) && contentY <= items[i].y + items[i].height) return i;
        }
        return -1;
    }
}
