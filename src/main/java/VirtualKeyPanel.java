import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

public final class VirtualKeyPanel {
    public void updateLayout() {
        this.panelTop = Browser.mainView.headerHeight;
        this.panelWidth = Cleanup.screenWidth;
        this.panelHeight = Cleanup.screenHeight - (Config.fullScreen ? 0 : Cleanup.softKeyHeight) - this.panelTop;
        this.panelHeight = Config.min(this.panelHeight >> 1, (Cleanup.screenHeight << 3) / 10);
        this.panelTop = Cleanup.screenHeight - (Config.fullScreen ? 0 : Cleanup.softKeyHeight) - this.panelHeight;

        // if layout changed, drop the cached cells
        if (this.lastLayout[1] != this.panelTop
                || this.lastLayout[2] != this.panelWidth
                || this.lastLayout[3] != this.panelHeight) {
            this.cells = null;
            this.lastLayout[0] = 0;
            this.lastLayout[1] = this.panelTop;
            this.lastLayout[2] = this.panelWidth;
            this.lastLayout[3] = this.panelHeight;
        }
    }

    final void loadGroup(int group) {
        if (VirtualKeyPanel.currentGroup != group || this.cells == null || this.cells.isEmpty()) {
            Object[] table;
            switch (group) {
                case 0: // Latin (lowercase)
                    table = VirtualKeyPanel.latinTable;
                    VirtualKeyPanel.layoutIndex = 0;
                    break;
                case 1: // Cyrillic
                    table = VirtualKeyPanel.cyrillicTable;
                    VirtualKeyPanel.layoutIndex = 1;
                    break;
                case 2: // Umlauts
                    table = VirtualKeyPanel.umlautTable;
                    break;
                case 3: // Digits
                    table = VirtualKeyPanel.digitTable;
                    break;
                case 4: // Symbols
                    table = VirtualKeyPanel.symbolTable;
                    break;
                default:
                    return;
            }
            if (table == null) {
                return;
            }
            // build cells from table
            this.cells = new Vector<>();
            int centerX = this.panelWidth >> 1;
            int startY = this.panelTop;
            int bottom = this.panelTop + this.panelHeight;
            int availableW = this.panelWidth - 4;
            int keyUnit = availableW;
            // calculate key width: narrowest unit over all rows, wide keys count double
            for (int i = 0; i < table.length; i++) {
                String[][] row;
                int spCount = (row = (String[][]) table[i]).length;
                for (int j = 0; j < row.length; j++) {
                    char c;
                    if ((c = VirtualKeyPanel.firstChar(row[j][0])) == ' '
                            || c == '\b' || c == '\n') {
                        ++spCount;
                    }
                }
                keyUnit = Config.min(keyUnit, availableW / spCount);
            }
            keyUnit -= 3;
            int rowH = ((bottom - startY) - 6) / table.length - 3;
            int rowY = startY + 3;
            for (int i = 0; i < table.length; i++) {
                int totalW = 0;
                String[][] row = (String[][]) table[i];
                for (int j = 0; j < row.length; j++) {
                    totalW += keyWidth(VirtualKeyPanel.firstChar(row[j][0]), keyUnit) + 3;
                }
                int keyX = centerX - (totalW >> 1);
                for (int j = 0; j < row.length; j++) {
                    int keyW = keyWidth(VirtualKeyPanel.firstChar(row[j][0]), keyUnit);
                    String shift = row[j].length > 1 ? row[j][1] : "";
                    String[] labels = {row[j][0], shift};
                    this.cells.addElement(new Object[]{new int[]{keyX, rowY, keyW, rowH}, labels});
                    keyX += keyW + 3;
                }
                rowY += rowH + 3;
            }
            VirtualKeyPanel.currentGroup = group;
            return;
        }
    }

    // space, backspace and enter are twice as wide; other control keys are scaled
    private static int keyWidth(char c, int unit) {
        if (c != ' ' && c != '\b' && c != '\n') {
            if (c <= '\u001f') {
                return Config.scale(unit, 24);
            }
            return unit;
        }
        return unit << 1;
    }

    final void stopRepeat() {
        this.active = false;
        Config.cancelAction(this.repeatTask);
        this.repeatTask = null;
        Config.cancelTimer(this.repeatTimer);
        this.repeatTimer = null;
    }

    final void switchGroup(int group) {
        if (group != VirtualKeyPanel.currentGroup) {
            loadGroup(group);
        }
    }

    static char firstChar(String s) {
        return s.length() > 1 ? '\uffff' : s.charAt(0);
    }

    private static String[][] parseKeys(String str) {
        String[] lines = Config.split(str, 0, 'M');
        String[][] result = new String[lines.length][2];
        for (int i = 0; i < lines.length; i++) {
            result[i] = Config.split(lines[i], 0, 'E');
            if (result[i][0].length() == 0) {
                if (result[i].length > 1 && result[i][1].length() != 0) {
                    result[i][0] = result[i][1];
                    result[i][1] = "";
                } else {
                    result[i][0] = ".";
                }
            }
        }
        return result;
    }

    private static void loadTables(LineReader lr) {
        if (latinTable == null || cyrillicTable == null || umlautTable == null
         || digitTable == null || symbolTable == null) {
            try {
                String line;
                while ((line = lr.readLine()) != null && !line.equals("[VKEY2]"));
            
                int currentGroup = -1;
                Vector rows = new Vector();
            
                while ((line = lr.readLine()) != null) {
                    if (line.equals("[L]")) {
                        storeTable(currentGroup, rows);
                        currentGroup = 0;
                        rows.removeAllElements();
                    } else if (line.equals("[C]")) {
                        storeTable(currentGroup, rows);
                        currentGroup = 1;
                        rows.removeAllElements();
                    } else if (line.equals("[U]")) {
                        storeTable(currentGroup, rows);
                        currentGroup = 2;
                        rows.removeAllElements();
                    } else if (line.equals("[N]")) {
                        storeTable(currentGroup, rows);
                        currentGroup = 3;
                        rows.removeAllElements();
                    } else if (line.equals("[Y]")) {
                        storeTable(currentGroup, rows);
                        currentGroup = 4;
                        rows.removeAllElements();
                    } else if (line.equals("[/VKEY2]")) {
                        storeTable(currentGroup, rows);
                        return;
                    } else {
            
                        line = line.replace('B', '\b').replace('R', '\n').replace('C', '\u000e')
                                .replace('L', '\u000f').replace('U', '\u0010').replace('S', '\u001b')
                                .replace('N', '\u001e').replace('Y', '\u001f');
                        rows.addElement(parseKeys(line));
                    }
                }
            } catch (Exception e) {
                Config.keyResourceAvailable = false;
                latinTable = null;
                cyrillicTable = null;
                umlautTable = null;
                digitTable = null;
                symbolTable = null;
            } finally {
                Config.close(lr);
            }
            return;
        } else {
            return;
        }
    }
    private static void storeTable(int group, Vector rows) {
        if (group != -1 && !rows.isEmpty()) {
            switch (group) {
                case 0:
                    VirtualKeyPanel.latinTable = new Object[rows.size()];
                    rows.copyInto(VirtualKeyPanel.latinTable);
                    break;
                case 1:
                    VirtualKeyPanel.cyrillicTable = new Object[rows.size()];
                    rows.copyInto(VirtualKeyPanel.cyrillicTable);
                    break;
                case 2:
                    VirtualKeyPanel.umlautTable = new Object[rows.size()];
                    rows.copyInto(VirtualKeyPanel.umlautTable);
                    break;
                case 3:
                    VirtualKeyPanel.digitTable = new Object[rows.size()];
                    rows.copyInto(VirtualKeyPanel.digitTable);
                    break;
                case 4:
                    VirtualKeyPanel.symbolTable = new Object[rows.size()];
                    rows.copyInto(VirtualKeyPanel.symbolTable);
                    break;
            }
        }
    }

    public static void refreshGroup(VirtualKeyPanel keyPanel) {
        PanelLayout field;
        if (keyPanel == null && (field = Cleanup.findItem(16)) != null && field.editor != null) {
            keyPanel = field.editor.keyPanel;
        }
        if (keyPanel != null) {
            int group;
            switch (Config.inputMode) {
                case 2:
                case 3:
                    group = 1;
                    break;
                case 4:
                    group = 3;
                    break;
                default:
                    group = 0;
                    break;
            }
            keyPanel.loadGroup(group);
        }
    }

    // ---- Fields ----
    DelayedAction hostView;
    Vector cells;
    final TextInputField owner;
    int panelWidth;
    int panelHeight;
    DelayedAction repeatTask;
    Object[] keyPopup = null;
    int selectedKey = -1;
    int panelTop;
    private final int[] lastLayout;
    int offset;
    Timer repeatTimer;
    boolean visible;
    boolean active;
    private static Object[] latinTable;
    private static Object[] cyrillicTable;
    private static Object[] umlautTable;
    private static Object[] digitTable;
    private static Object[] symbolTable;
    static int currentGroup;
    static int layoutIndex;

    public VirtualKeyPanel(TextInputField owner) {
        this.owner = owner;
        this.lastLayout = new int[4];
        updateLayout();
        if (Config.keyResourceAvailable) {
            loadTables(Config.openResource("/k"));
        }
        if (!Config.keyResourceAvailable) {
            String layout = "[VKEY2]\n[L]\nqE1MwE2MeE3MrE4MtE5MyE6MuE7MiE8MoE9MpE0M\naE!MsE@MdE#MfE$MgE%MhE&MjE*MkE?MlE/M\nSMzE_MxE\"McE'MvE(MbE)MnE-MmE+MBM\nCMNMUM M.E;M/E:MRM\n[C]\n\u0439M\u0446M\u0443M\u043aM\u0435M\u043dM\u0433M\u0448M\u0449M\u0437M\u0445M\n\u0444M\u044bM\u0432M\u0430M\u043fM\u0440M\u043eM\u043bM\u0434M\u0436M\u044dM\nSM\u044fM\u0447M\u0441M\u043cM\u0438M\u0442M\u044cM\u0431M\u044eMBM\nLMNM M,M.M\u0451M\u044aMRM\n[U]\n\u00e5M\u00e4M\u00e1M\u00e0M\u00e3M\u00e2M\u00e9M\u00e8M\u00eaM\u00ebM\n\u00f6M\u00f3M\u00f2M\u00f4M\u00f8M\u00edM\u00ecM\u00eeM\u00efM\nSM\u00faM\u00f9M\u00fbM\u00fcM\u00f1M\u00fdM\u00e7MBM\nLMNMUM M\u00dfM\u00e6MRM\n[N]\n1M2M3M4M5M6M7M8M9M0M\n(M)M+M*M=M&M_M-M'M/M\nYM\"M@M?M!M;M:M,MBM\nLMNM M%M#MRM\n[Y]\n\u00a7M$M\u00a3M\u00e2M\u00a5M\u00a4M<M>M[M]M\n{M}M^M\\M~M\u00aeM\u00a9M\u00a6M|M\nYM:)M;)M:(M:'(M:oM:PM:$MBM\nLMNM M%)M:!MRM\n[/VKEY2]";
            loadTables(Config.openReader(new ByteArrayInputStream(Config.toBytes(layout))));
        }
        refreshGroup(this);
        this.offset = -this.panelHeight;
    }
}
