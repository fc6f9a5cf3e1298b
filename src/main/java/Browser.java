import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** The browser's screen: the page, the open panel (a text field with its keyboard, or the colour picker), the options
 *  menu or file list, the media player overlay, the status and the soft keys. */
public final class Browser extends Canvas {
    static Browser instance;
    static final PanelLayout mainView = new PanelLayout(1), statusView = new PanelLayout(2);
    private static final String[] OPTIONS = {"Go to", "Search", "Find in page", "Files", "Key test", "Colours", "Exit"};
    private static final String[] FIELD_OPTIONS = {"Select", "Copy", "Cut", "Copy all", "Paste", "Clear",
        "abc", "\u00e0\u00e9\u00ee", "\u0430\u0431\u0432", "\u0491\u0454\u0457", "123"};
    private static final int PRESS_FIELD = 1, PRESS_KEYBOARD = 2, PRESS_PICKER = 3, PRESS_PAGE = 4, PRESS_PLAYER = 5;

    final Timer timer = new Timer();
    DelayedAction delayedAction;
    long lastKeyTime = -1;
    boolean layoutChanged;            // the screen's size changed since the last layout
    boolean dragScrolling;            // the page follows the pointer
    boolean directKeys;               // keys give letters themselves, as on a QWERTY phone
    long scrollbarShownSince = -1;    // the touch scrollbar shows since then, -1 if it does not
    int extraListHeight;              // height of the screen above the page view, which a field's list may reach
    Image pageSnapshot;               // the page under a sliding field
    String[] currentMenu;
    PanelLayout panel;                // the open panel
    private MediaPlayerCanvas picker;
    private String[] fieldMenu;
    private int menuIndex, menuTop, inputModeMark, pressed, pointerX, pointerY;
    private int[] menuBox;
    private final int[][] softKeys = new int[3][], viewerKeys = new int[3][];
    private DelayedAction repeat;

    Browser() {
        setFullScreenMode(true);
        Config.touchScreen = hasPointerEvents();
        Cleanup.addressItem = new InputItem("Address", "", TextField.URL, 0, false, null);
        Page start = new Page(Config.START_PAGE, "Start page", new String[] {"Type an address, or search the web."},
            new InputItem[] {Cleanup.addressItem, new InputItem("Search", "", TextField.ANY, 3, false, null)});
        start.grid = new PanelLayout(3);
        start.speedDial = new Vector();
        start.speedDial.addElement(new Object[] {"http://news.example.com/", "News", null});
        Config.startPage = start;
        Config.buildMultiTapKeys();
        layout(0, 0, false);
        show(start);
    }

    // ---- layout and painting ----

    // lays the screen out again for the given size (0: the canvas's own) and repaints when asked
    void layout(int width, int height, boolean paint) {
        int w = width > 0 ? width : getWidth(), h = height > 0 ? height : getHeight(), fh = Config.fontHeight(0, true);
        VirtualKeyPanel keys = panel != null && panel.editor != null ? panel.editor.keyPanel : null;
        Cleanup.softKeyHeight = fh + 4;
        Cleanup.statusLineHeight = mainView.headerHeight = mainView.y = extraListHeight = fh + 4;
        int bottom = h - (softKeysShown() ? Cleanup.softKeyHeight : 0) - (keys != null ? keys.panelHeight : 0);
        layoutChanged = w != Cleanup.screenWidth || h != Cleanup.screenHeight || bottom != mainView.y + mainView.height;
        Cleanup.screenWidth = w;
        Cleanup.screenHeight = h;
        mainView.width = mainView.usableWidth = mainView.innerWidth = w;
        mainView.height = bottom - mainView.y;
        if (mainView.page != null && layoutChanged) mainView.page.layout();
        if (panel != null && panel.editor != null) {
            panel.height = mainView.height;
            panel.editor.reposition();
        } else {
            scroll(0);
        }
        layoutChanged = false;
        if (paint) repaint();
    }

    protected void sizeChanged(int w, int h) {
        layout(w, h, true);
    }

    private void scroll(int dy) {
        Page page = mainView.page;
        if (page != null) mainView.scrollY = Config.clamp(mainView.scrollY + dy, 0, Config.max(0, page.contentHeight - mainView.height));
    }

    protected synchronized void paint(Graphics g) {
        if (getWidth() != Cleanup.screenWidth || getHeight() != Cleanup.screenHeight) layout(0, 0, false);
        int w = Cleanup.screenWidth, h = Cleanup.screenHeight;
        MediaPlayerCanvas player = Config.fileBrowser().player;
        g.setClip(0, 0, w, h);
        if (Cleanup.playerVisible && player != null) {
            player.paintPlayerOverlay(g);
            return;
        }
        Page page = mainView.page;
        g.setClip(0, mainView.y, w, mainView.height);
        page.paint(g, mainView);
        if (scrollbarShownSince != -1 && System.currentTimeMillis() - scrollbarShownSince > 1000) scrollbarShownSince = -1;
        if (scrollbarShownSince != -1 && page.contentHeight > mainView.height) {
            int thumb = mainView.height * mainView.height / page.contentHeight;
            Config.drawScrollbarThumb(g, w - 4, mainView.y + mainView.scrollY * (mainView.height - thumb) / (page.contentHeight - mainView.height), 3, thumb, true);
        }
        g.setClip(0, 0, w, h);
        Config.fillGradient(g, 0, 0, w, Cleanup.statusLineHeight, Config.colors[1], Config.colors[9]);
        g.setColor(Config.colors[2]);
        Config.drawString(g, 1, Config.truncate(1, page.title, w - 4 - Config.statusWidth(), true), 2, 2, Graphics.TOP | Graphics.LEFT, true);
        if (statusView.text != null) Config.drawString(g, 0, statusView.text, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (panel != null && panel.editor != null) {
            panel.editor.paint(g);
            panel.editor.paintHints(g);
        } else if (panel != null) {
            Config.drawPanel(g, panel.x, panel.y, panel.width, panel.height, true);
            picker.paintColorPicker(g);
        }
        if (currentMenu != null) paintMenu(g);
        if (softKeysShown()) drawSoftKeys(g, 5, 6, 3);
    }

    private void paintMenu(Graphics g) {
        String[] menu = currentMenu;
        int rowHeight = Config.fontHeight(0, true) + 2, w = Cleanup.screenWidth;
        int rows = Config.min(menu.length, mainView.height / rowHeight - 1);
        menuTop = Config.clamp(menuTop, menuIndex - rows + 1, menuIndex);
        int top = mainView.y + mainView.height - rows * rowHeight - 2;
        menuBox = new int[] {0, top, w, rows * rowHeight};
        Config.drawPanel(g, 0, top - rowHeight - 2, w - 3, (rows + 1) * rowHeight + 3, true);
        g.setColor(Config.colors[47]);
        String title = menu == Config.fileBrowser().names ? Config.concat("/", Config.fileBrowser().folder) : "Options";
        Config.drawString(g, 1, title, 4, top - rowHeight, Graphics.TOP | Graphics.LEFT, true);
        for (int r = 0; r < rows; r++) {
            int i = menuTop + r;
            if (i == menuIndex) Config.fillBox(g, 2, top + r * rowHeight, w - 6, rowHeight, Config.colors[9], false);
            g.setColor(Config.colors[i == menuIndex ? 10 : 47]);
            Config.drawString(g, 0, menu[i], 6, top + r * rowHeight + 1, Graphics.TOP | Graphics.LEFT, true);
        }
    }

    boolean softKeysShown() {
        return !Config.fullScreen;
    }

    void selectionMoved() {
        repaint();
    }

    // lays out and, when g is given, draws the soft keys in the bar and label colours; without g they are the image
    // viewer's, along the top where it draws its labels
    void drawSoftKeys(Graphics g, int barColor, int textColor, int padding) {
        boolean field = panel != null && panel.editor != null;
        Cleanup.leftCommandIndex = Cleanup.playerVisible ? 5 : currentMenu != null ? 1 : panel != null && !field ? 4 : 0;
        Cleanup.rightCommandIndex = Cleanup.playerVisible ? 6
            : currentMenu != null || panel != null || mainView.page != Config.startPage ? 3 : 2;
        int h = Cleanup.softKeyHeight, y = g == null ? 0 : Cleanup.screenHeight - h, w = Cleanup.screenWidth;
        int[][] keys = g == null ? viewerKeys : softKeys;
        int[] shown = {Cleanup.leftCommandIndex, Cleanup.selectCommandIndex, Cleanup.rightCommandIndex};
        if (g != null) Config.fillGradient(g, 0, y, w, h, Config.colors[barColor], Config.colors[1]);
        for (int k = 0; k < 3; k++) {
            String label = Cleanup.commands[shown[k]].getLabel();
            int width = Config.stringWidth(1, label, false) + 2 * padding;
            keys[k] = new int[] {k == 0 ? 0 : k == 1 ? (w - width) / 2 : w - width, y, width, h};
            if (g != null) {
                g.setColor(Config.colors[textColor]);
                Config.drawString(g, 1, label, keys[k][0] + padding, y + 2, Graphics.TOP | Graphics.LEFT, false);
            }
        }
    }

    // the soft key's Command under the point, or the index of the entry of the open menu, or null
    Object commandAt(int x, int y, Object menu) {
        if (menu != null && menu == currentMenu && Config.contains(x, y, menuBox)) {
            return new Integer(menuTop + (y - menuBox[1]) / (Config.fontHeight(0, true) + 2));
        }
        int[] shown = {Cleanup.leftCommandIndex, Cleanup.selectCommandIndex, Cleanup.rightCommandIndex};
        int[][] keys = Cleanup.needsRestore() ? viewerKeys : softKeys;   // the viewer is a screen of its own
        for (int k = 0; k < 3; k++) {
            if (Config.contains(x, y, keys[k])) return Cleanup.commands[shown[k]];
        }
        return null;
    }

    void showMenu(boolean show, Object menu) {
        if (show) {
            currentMenu = (String[]) menu;
            menuIndex = menuTop = 0;
        } else if (menu == currentMenu) {
            currentMenu = null;
        }
        repaint();
    }

    // ---- keys ----

    int mapKey(int code) {
        if (code >= 0 || code == -6 || code == -7 || code == -8) return code;
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            // no game action
        }
        return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? action : code;
    }

    // the browser draws in the phone's own orientation, so actions keep their direction
    int translateAction(int action) {
        return action;
    }

    String keyLabel(int code) {
        try {
            return getKeyName(code);
        } catch (IllegalArgumentException e) {
            return String.valueOf(code);
        }
    }

    protected void keyPressed(int code) {
        key(code, 0);
    }

    protected void keyRepeated(int code) {
        key(code, 1);
    }

    private synchronized void key(int code, int repeated) {
        lastKeyTime = System.currentTimeMillis();
        int action = translateAction(mapKey(code));
        MediaPlayerCanvas player = Config.fileBrowser().player;
        if (Cleanup.playerVisible && player != null) {
            if (repeated == 0) player.keyPressed(code);
            return;
        }
        if (code >= 'A' && code <= 'Z' || code >= 'a' && code <= 'z') directKeys = true;
        if (repeated == 0 && (action == -6 || action == -7)) MediaPlayerCanvas.startPlayback(action == -6);
        if (currentMenu != null) {
            menuKey(action);
        } else if (panel != null && panel.editor != null) {
            if (action == -6) showMenu(true, fieldMenu = fieldOptions());
            else if (action == -7) closePanel(panel);
            else panel.editor.onKey(action == FIRE ? -5 : action, repeated, null, false);
        } else if (panel != null) {
            pickerKey(action);
        } else {
            pageKey(action);
        }
        repaint();
    }

    private void menuKey(int action) {
        int n = currentMenu.length;
        if (action == UP && n > 0) {
            menuIndex = (menuIndex + n - 1) % n;
        } else if (action == DOWN && n > 0) {
            menuIndex = (menuIndex + 1) % n;
        } else if ((action == FIRE || action == -6) && n > 0) {
            choose(menuIndex);
        } else if (action == -7) {
            if (currentMenu == Config.fileBrowser().names) Config.fileBrowser().back();
            else showMenu(false, currentMenu);
        }
    }

    private void choose(int index) {
        String[] menu = currentMenu;
        if (menu == Config.fileBrowser().names) {
            Config.fileBrowser().open(index);
            return;
        }
        showMenu(false, menu);
        if (menu == fieldMenu) fieldOption(index);
        else option(index);
    }

    private void option(int index) {
        switch (index) {
            case 0:
                openField(null, 0);
                break;
            case 1:
                openField(new InputItem("Search", "", TextField.ANY, 3, false, null), 0x40);
                break;
            case 2:
                openField(new InputItem("Find", "", TextField.ANY, 6, false, null), 0x40);
                break;
            case 3:
                Config.fileBrowser().show("");
                break;
            case 4:
                Config.setDisplay(new MediaPlayerCanvas((byte) 0));
                break;
            case 5:
                openColorPicker(0);
                break;
            default:
                exit();
        }
    }

    private String[] fieldOptions() {
        String[] menu = new String[FIELD_OPTIONS.length];
        for (int i = 0; i < menu.length; i++) {
            menu[i] = i - 6 == inputModeMark ? Config.concat("* ", FIELD_OPTIONS[i]) : FIELD_OPTIONS[i];
        }
        return menu;
    }

    private void fieldOption(int index) {
        TextInputField field = panel.editor;
        switch (index) {
            case 0: field.startSelection(); break;
            case 1: field.copyOrCut(false); break;
            case 2: field.copyOrCut(true); break;
            case 3: field.copyAll(); break;
            case 4: field.insertText(InputItem.clipboard); break;
            case 5: field.clear(); break;
            case 6: TextInputField.setDefaultInputMode(); break;
            case 7: TextInputField.setInputModeOne(); break;
            case 8: TextInputField.setInputModeTwo(); break;
            case 9: TextInputField.setInputModeThree(); break;
            default: TextInputField.setNumericMode();
        }
        if (index >= 6) markInputMode(12362 + Config.inputMode);
        else if (index > 0) field.updateSuggestions(true);
        field.relayout();
    }

    // the input mode code - 12362 is the current one
    void markInputMode(int code) {
        inputModeMark = code - 12362;
        Config.buildMultiTapKeys();
        VirtualKeyPanel.refreshGroup(null);
    }

    private void pageKey(int action) {
        Page page = mainView.page;
        int fh = Config.fontHeight(0, true);
        if (action == -6) {
            showMenu(true, OPTIONS);
        } else if (action == -7) {
            if (page == Config.startPage) exit();
            else show(Config.startPage);
        } else if (action == UP || action == DOWN) {
            int focus = Config.clamp(page.focus + (action == UP ? -1 : 1), 0, page.items.length - 1);
            if (focus != page.focus && focus >= 0) {
                page.focus = focus;
                InputItem item = page.items[focus];
                mainView.scrollY = Config.clamp(mainView.scrollY, item.y + item.height + 4 - mainView.height, item.y - fh - 4);
            } else {
                mainView.scrollY += action == UP ? -fh : fh;
            }
            scroll(0);
        } else if (action == FIRE && page.focus >= 0) {
            openField(page.items[page.focus], 0x40);
        }
    }

    private void pickerKey(int action) {
        if (action == FIRE || action == -6) {
            int n = Config.parseInt(Config.getParam(panel.data, "n"), 0);
            Config.colors[n] = Config.parseInt(Config.getParam(panel.data, "c"), Config.colors[n]) & 0xffffff;
            closePanel(panel);
        } else if (action == -7) {
            closePanel(panel);
        } else {
            picker.adjustChannel(action);
        }
    }

    private void exit() {
        timer.cancel();
        Config.midlet.notifyDestroyed();
    }

    // ---- panels ----

    // a text field: the address bar when item is null, else inline on the item
    private void openField(InputItem item, int cap) {
        Page page = mainView.page;
        PanelLayout p = new PanelLayout(16), state = new PanelLayout(4);
        p.pageView = mainView;
        p.width = mainView.usableWidth;
        p.height = mainView.height;
        if (item != null && page.focus >= 0 && page.items[page.focus] == item) {
            p.y = mainView.y + item.y - mainView.scrollY - 5;
            p.itemId = page.focus;
        }
        if (item != null && item.type == 2) Config.listValues = item.values;
        if (item == null && Config.pageCode(page.address) == -1) {
            pageSnapshot = Image.createImage(mainView.width, mainView.height);
            Graphics g = pageSnapshot.getGraphics();
            g.translate(0, -mainView.y);
            page.paint(g, mainView);
        }
        Config.editedItem = item;
        Config.focusedItem = page.focus >= 0 ? page.items[page.focus] : null;
        panel = p;
        state.page = page;
        p.editor = new TextInputField(p, state, cap);
        VirtualKeyPanel keys = p.editor.keyPanel;
        if (keys != null && p.y > 0) {
            // the page scrolls the field, and a list or search field's first suggestions, above the keyboard
            int scrolled = mainView.scrollY, list = item.type == 2 || item.type == 3 ? 3 * (Config.fontHeight(0, true) + 1) : 0;
            mainView.scrollY = Config.clamp(mainView.scrollY + p.y + item.height + 10 + list - keys.panelTop, mainView.scrollY, page.contentHeight);
            p.y -= mainView.scrollY - scrolled;
        }
        state.scrollY = p.y + 2;
        layout(0, 0, true);
    }

    private void openColorPicker(int n) {
        PanelLayout p = new PanelLayout(17);
        p.link = p;
        p.data = Config.concat("n=", String.valueOf(n), "&c=", String.valueOf(Config.colors[n]));
        p.x = 4;
        p.y = mainView.y + 4;
        p.width = Cleanup.screenWidth - 8;
        picker = new MediaPlayerCanvas(Config.colors[n], Config.concat("Page background #", Config.toHex(Config.colors[n])), p, p.width);
        p.height = picker.rowHeight * (picker.textLines.length + 11);
        panel = p;
    }

    void closePanel(PanelLayout p) {
        if (p == null || p != panel) return;
        Config.cancelAction(p.ticker);
        p.ticker = null;
        if (p.editor != null && p.editor.keyPanel != null) p.editor.keyPanel.stopRepeat();
        panel = null;
        picker = null;
        pageSnapshot = null;
        Config.editedItem = null;
        if (TextInputField.savedMode != -1) {
            Config.inputMode = TextInputField.savedMode;
            TextInputField.savedMode = -1;
        }
        stopScrolling();
        layout(0, 0, true);
    }

    // ---- pointer ----

    protected synchronized void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressed = 0;
        MediaPlayerCanvas player = Config.fileBrowser().player;
        Object hit = commandAt(x, y, currentMenu);
        if (Cleanup.playerVisible && player != null) {
            pressed = PRESS_PLAYER;
            player.pointerPressed(x, y);
        } else if (hit instanceof Integer) {
            menuIndex = Config.min(((Integer) hit).intValue(), currentMenu.length - 1);
            choose(menuIndex);
        } else if (hit != null) {
            key(hit == Cleanup.commands[Cleanup.leftCommandIndex] ? -6 : hit == Cleanup.commands[Cleanup.rightCommandIndex] ? -7 : -5, 0);
        } else if (currentMenu == null && panel != null && panel.editor != null) {
            VirtualKeyPanel keys = panel.editor.keyPanel;
            if (keys != null && keys.visible && y >= keys.panelTop - keys.offset) {
                pressed = PRESS_KEYBOARD;
                keyboardPressed(keys, x, y);
            } else if (panel.editor.containsPoint(x, y)) {
                pressed = PRESS_FIELD;
                panel.editor.onPointerPressed(x, y - panel.y);
            } else {
                closePanel(panel);
            }
        } else if (currentMenu == null && panel != null) {
            pressed = PRESS_PICKER;
            picker.pointerPressed(x, y);
        } else if (currentMenu == null && y >= mainView.y) {
            Page page = mainView.page;
            int index = page.itemAt(y - mainView.y + mainView.scrollY);
            if (index >= 0) {
                page.focus = index;
                openField(page.items[index], 0x40);
            } else {
                pressed = PRESS_PAGE;
                dragScrolling = true;
            }
        }
        repaint();
    }

    protected synchronized void pointerDragged(int x, int y) {
        if (pressed == PRESS_PLAYER) {
            Config.fileBrowser().player.pointerDragged(x, y);
        } else if (pressed == PRESS_KEYBOARD) {
            panel.editor.keyPanel.selectedKey = cellAt(panel.editor.keyPanel, x, y);
        } else if (pressed == PRESS_FIELD) {
            panel.editor.onDrag(y - panel.y);
        } else if (pressed == PRESS_PICKER) {
            picker.pointerDragged(x, y);
        } else if (pressed == PRESS_PAGE && dragScrolling) {
            scroll(pointerY - y);
            scrollbarShownSince = System.currentTimeMillis();
        }
        pointerX = x;
        pointerY = y;
        repaint();
    }

    protected synchronized void pointerReleased(int x, int y) {
        stopScrolling();
        if (pressed == PRESS_PLAYER) Config.fileBrowser().player.pointerReleased(x, y);
        else if (pressed == PRESS_KEYBOARD && panel != null) keyboardReleased(panel.editor.keyPanel);
        else if (pressed == PRESS_FIELD && panel != null) panel.editor.onPointerReleased(x, y);
        else if (pressed == PRESS_PICKER && picker != null) picker.pointerReleased(x, y);
        pressed = 0;
        repaint();
    }

    // repeats a scroll action while the pointer is held
    void repeatScroll(int action, boolean start) {
        stopScrolling();
        if (start) {
            repeat = new DelayedAction(this, 50, action);
            timer.schedule(repeat, 400, 150);
        }
    }

    void repeatAction(int action) {
        if (action != Integer.MAX_VALUE) pageKey(action);
        else if (panel != null && panel.editor != null) panel.editor.onPointerPressed(pointerX, pointerY - panel.y);
    }

    // stops what moves the page: the pointer's drag and the repeat
    void stopScrolling() {
        dragScrolling = false;
        Config.cancelAction(repeat);
        repeat = null;
    }

    void cancelDelayedAction() {
        Config.cancelAction(delayedAction);
        delayedAction = null;
    }

    // ---- the on-screen keyboard ----

    private static int cellAt(VirtualKeyPanel keys, int x, int y) {
        for (int i = 0; keys.cells != null && i < keys.cells.size(); i++) {
            int[] r = (int[]) ((Object[]) keys.cells.elementAt(i))[0];
            if (Config.contains(x, y + keys.offset, r)) return i;
        }
        return -1;
    }

    private static String label(VirtualKeyPanel keys, int key, boolean second) {
        String[] labels = (String[]) ((Object[]) keys.cells.elementAt(key))[1];
        return second && labels[1].length() > 0 ? labels[1] : labels[0];
    }

    private void keyboardPressed(VirtualKeyPanel keys, int x, int y) {
        keys.stopRepeat();
        keys.selectedKey = cellAt(keys, x, y);
        if (keys.selectedKey < 0) return;
        keys.repeatTask = new DelayedAction(this, 47, 0);
        keys.repeatTask.target = keys;
        keys.repeatTimer = new Timer();
        keys.repeatTimer.schedule(keys.repeatTask, 500, 100);
    }

    // a key held: backspace deletes again, any other key offers its second label
    void keyHeld(VirtualKeyPanel keys) {
        if (keys.selectedKey < 0) return;
        if (label(keys, keys.selectedKey, false).equals("\b")) typeKey(keys, keys.selectedKey, false);
        else keys.repeatTask.cancel();
        keys.active = true;
    }

    private void keyboardReleased(VirtualKeyPanel keys) {
        int key = keys.selectedKey;
        boolean held = keys.active;
        keys.stopRepeat();
        keys.selectedKey = -1;
        keys.keyPopup = null;
        if (key >= 0 && !(held && label(keys, key, false).equals("\b"))) typeKey(keys, key, held);
    }

    private void typeKey(VirtualKeyPanel keys, int key, boolean second) {
        String label = label(keys, key, second);
        TextInputField field = keys.owner;
        int group = label.length() == 1 ? "\u000f\u000e\u0010\u001e\u001f".indexOf(label.charAt(0)) : -1;
        if (label.length() > 1) field.onKey(0, 0, label, true);
        else if (group >= 0) keys.switchGroup(group);
        else if (label.charAt(0) == '\n' && field.layoutMode == 0) field.onKey(-5, 0, null, false);
        else field.onKey(label.charAt(0), 0, null, true);
    }

    // ---- going places ----

    void show(Page page) {
        mainView.page = page;
        mainView.scrollY = 0;
        page.layout();
        repaint();
    }

    void go(String url) {
        if (!Config.hasText(url)) return;
        statusView.update(true, statusView.workingStatus);
        if (!Config.typedAddresses.contains(url)) Config.typedAddresses.insertElementAt(url, 0);
        Page page = Config.pageCode(url) == 45056 ? Config.startPage : PageServer.load(url);
        Config.visitedPages.addElement(new Object[] {url, page.title, null});
        show(page);
        Cleanup.finishJob();
    }

    // searches with the engine: the query goes into its URL in place of %s
    void search(String engineUrl, String query, PanelLayout from) {
        closePanel(from);
        if (!Config.hasText(query)) return;
        if (!Config.pastSearches.contains(query)) Config.pastSearches.insertElementAt(query, 0);
        int at = engineUrl.indexOf("%s");
        go(Config.concat(engineUrl.substring(0, at), encode(query), engineUrl.substring(at + 2)));
    }

    // searches with the first engine
    void search(PanelLayout from, String query) {
        search((String) Config.entry(Config.searchEngines, 0)[0], query, from);
    }

    // submits the item: the start page's address goes to its value
    void submit(InputItem item) {
        go(item.getValue());
    }

    private static String encode(String s) {
        byte[] bytes = Config.toBytes(s);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) out.append((char) b);
            else if (b == ' ') out.append('+');
            else out.append('%').append(Config.toHex(b).substring(4));
        }
        return out.toString();
    }

    // ---- the player ----

    // an alert that shows goes back to the browser itself
    void restoreScreen() {
        if (Cleanup.needsRestore() && !(Display.getDisplay(Config.midlet).getCurrent() instanceof Alert)) Config.setDisplay(this);
        repaint();
    }

    // the overlay is left: the browser is laid out and drawn again
    void returnFromPlayer() {
        layout(0, 0, true);
    }
}
