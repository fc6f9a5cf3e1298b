/** A panel on the browser screen: the page view, the text-input panel (type 16), the colour picker or the status line. */
public final class PanelLayout {
    final int type;
    int x, y, width, height;          // height: for the text-input panel the bottom of its area
    int innerWidth, usableWidth;      // the width left of the scrollbar, and the width a panel on this view may take
    int slideX, slideY, slideHeight, slideWidth;
    int slideStart;                   // start time of the slide
    String text;                      // the field's text, or the status text
    int dragMode, dragStartY;         // pointer drag mode -1..3
    boolean caretHidden;              // in this blink phase
    int itemId;                       // id of the item being edited
    PanelLayout pageView;             // the page view the panel sits on
    Page page;
    int scrollY;                      // page scroll y
    DelayedAction ticker;
    PanelLayout link;                 // the panel whose data holds the link parameters
    String data;
    TextInputField editor;
    int headerHeight;
    final String workingStatus = "Working...";

    PanelLayout(int type) {
        this.type = type;
    }

    /**
     * This repaints the whole browser canvas, not only this panel's area.
     */
    void repaint() {
        Browser.instance.repaint();
    }

    // width of the start page's grid
    int gridWidth() {
        return width;
    }

    // status line
    void update(boolean show, String text) {
        // When show is false the text becomes null whatever text was passed, so one call both sets
        // and clears the status line.
        this.text = show ? text : null;
        repaint();
    }

    /**
     * The width comes from the font for this face and size at each call, so a change of font in
     * Config shows at once.
     */
    static int charWidth(int face, char c, boolean large) {
        return Config.font(face, large).charWidth(c);
    }
}
