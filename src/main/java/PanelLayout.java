/** A panel on the browser screen: the page view, the text-input panel (type 16), the colour picker or the status line. */
public final class PanelLayout {
    final int type;
    int x, y, width, g_3;             // g_3: height, or for the text-input panel the bottom of its area
    int i, m;                         // inner widths
    int C_2, D_2, E_2, F_2;           // slide offsets
    int p;                            // start time of the slide
    String b_10;                      // the field's text, or the status text
    int s_2, t;                       // pointer drag mode -1..3 and drag start y
    boolean n_2;                      // caret hidden in this blink phase
    int a_8;                          // id of the item being edited
    PanelLayout a_10;                 // the page view the panel sits on
    Page b_9;                         // the page
    int a_9;                          // page scroll y
    DelayedAction a_21;
    PanelLayout link;                 // the panel whose data holds the link parameters
    String data;
    TextInputField editor;
    int headerHeight;
    final String workingStatus = "Working...";

    PanelLayout(int type) {
        this.type = type;
    }

    void g() {
        Browser.instance.repaint();
    }

    // width of the start page's grid
    int o_2() {
        return width;
    }

    // status line
    void update(boolean show, String text) {
        b_10 = show ? text : null;
        g();
    }

    static int charWidth(int face, char c, boolean large) {
        return Config.font(face, large).charWidth(c);
    }
}
