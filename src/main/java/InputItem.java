import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** A form field of a page. */
public final class InputItem {
    static String clipboard = "";

    static {
        try {
            RecordStore store = RecordStore.openRecordStore("clipboard", false);
            // The first record added to a new store gets ID 1, which is the one setClipboard
            // writes. Without a store, the clipboard stays empty.
            clipboard = new String(store.getRecord(1), "UTF-8");
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing kept yet
        }
    }

    final String label;
    private final int constraints;
    final int type;                   // input type: 2 list of values, 3 search, 6 find in page
    final boolean multiLine;
    final String[] values;
    private String value;
    int y, height;                    // place on the page

    InputItem(String label, String value, int constraints, int type, boolean multiLine, String[] values) {
        this.label = label;
        this.value = value;
        this.constraints = constraints;
        this.type = type;
        this.multiLine = multiLine;
        this.values = values;
    }

    public int getConstraints() {
        return constraints;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    // the value as the page shows it
    String shown() {
        // A password shows one star per character, so only its length is visible.
        if ((constraints & TextField.PASSWORD) == 0) return value;
        char[] stars = new char[value.length()];
        for (int i = 0; i < stars.length; i++) stars[i] = '*';
        return new String(stars);
    }

    // the clipboard; kept in the record store when 'keep'
    static void setClipboard(String text, boolean keep) {
        clipboard = text;
        if (!keep) return;
        try {
            RecordStore store = RecordStore.openRecordStore("clipboard", true);
            byte[] bytes = Config.toBytes(text);
            // The first save adds the record; later saves overwrite record 1.
            if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
            else store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // the clipboard still holds the text for this session
        }
    }
}
