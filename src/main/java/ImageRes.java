import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The browser's icons, and find in page. */
public final class ImageRes {
    // 58 placeholder, 67 address, 68 search, 72 language, 73 space, 74 shift, 75 caps, 76 backspace, 77 enter, 78 digits;
    // the others are blank icons
    static final Image[] images = new Image[79];
    private static final Hashtable fitted = new Hashtable();   // icon -> its last squeezed copy, as keys repaint often
    /**
     * Each entry is '|', a two-digit icon number, then the label up to the next '|'.
     */
    private static final String LABELS = "|58...|67@|68?|72A\u042f|73___|74^|75^^|76<x|77<-'|78123|";

    static {
        int size = Config.fontHeight(0, true);
        for (int i = 0; i < images.length; i++) {
            // Icons below 10 are not looked up, since "|5" would also match inside "|58".
            int at = i < 10 ? -1 : LABELS.indexOf(Config.concat("|", String.valueOf(i)));
            // at + 3 skips the bar and both digits, so "|73___|" gives "___".
            String label = at < 0 ? null : LABELS.substring(at + 3, LABELS.indexOf('|', at + 1));
            // Icons below 72 take colours 70 on 71, the others colours 47 on a fixed grey.
            images[i] = i < 72 ? icon(label, size, Config.colors[70], Config.colors[71]) : icon(label, size, Config.colors[47], 0x5a5a5a);
        }
    }

    // the label drawn on a clear ground; the ground colour is the one it is shown on, so its edges blend
    private static Image icon(String label, int size, int color, int ground) {
        // A blank icon is a square of the font height; a label gets one pixel of margin on each
        // side.
        int w = label == null ? size : Config.stringWidth(1, label, false) + 2;
        Image drawn = Image.createImage(w, size);
        Graphics g = drawn.getGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, w, size);
        if (label != null) {
            g.setColor(color);
            Config.drawString(g, 1, label, w / 2, (size - Config.fontHeight(1, false)) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        int[] rgb = new int[w * size];
        drawn.getRGB(rgb, 0, w, 0, 0, w, size);
        // The ground is read back from the corner, which the label never reaches, because the
        // stored colour can differ from the one set. Every pixel equal to it becomes fully
        // transparent.
        ground = rgb[0];
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == ground) rgb[i] = 0;
        }
        return Image.createRGBImage(rgb, w, size, true);
    }

    // the icon squeezed, when it is wider, to the width of the key it is drawn on; columns are averaged by their alpha,
    // so that the label stays legible
    static Image fit(Image icon, int width) {
        int w = icon.getWidth(), h = icon.getHeight();
        // Icons that already fit, and widths of zero or less, come back unchanged.
        if (w <= width || width <= 0) return icon;
        Image done = (Image) fitted.get(icon);
        // Only one width is cached per icon; another width rebuilds the copy and replaces it.
        if (done != null && done.getWidth() == width) return done;
        int[] in = new int[w * h], out = new int[width * h];
        icon.getRGB(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < width; x++) {
                // Each output column covers source columns from..to, at least one since w > width.
                // For example, 30 to 20 gives x = 0 → 0..1 and x = 1 → 1..3.
                int from = x * w / width, to = (x + 1) * w / width, a = 0, r = 0, g = 0, b = 0;
                for (int k = y * w + from; k < y * w + to; k++) {
                    int p = in[k], alpha = p >>> 24;
                    a += alpha;
                    r += (p >> 16 & 255) * alpha;
                    g += (p >> 8 & 255) * alpha;
                    b += (p & 255) * alpha;
                }
                // Alpha is the mean over the span. Colour is weighted by alpha, so clear pixels do
                // not darken the label. An all-clear span stays clear.
                out[y * width + x] = a == 0 ? 0 : a / (to - from) << 24 | r / a << 16 | g / a << 8 | b / a;
            }
        }
        done = Image.createRGBImage(out, width, h, true);
        fitted.put(icon, done);
        return done;
    }

    // find in page: 'probe' only checks, otherwise the next match is shown; true when the text is not on the page
    static boolean find(PanelLayout view, String text, boolean probe) {
        if (view == null) view = Browser.mainView;
        Page page = view.page;
        String needle = Config.toLowerCase(text);
        // The search starts after the last match, wrapping round, so the current match is tried
        // last. Empty text never matches and gives true.
        for (int k = 1; needle.length() > 0 && k <= page.lines.length; k++) {
            int line = (page.matchLine + k) % page.lines.length;
            if (Config.toLowerCase(page.lines[line]).indexOf(needle) < 0) continue;
            if (!probe) {
                page.matchLine = line;
                // This matches the line position in Page.paint. The match is put a third of the
                // way down, within the content.
                int y = 4 + line * Config.fontHeight(0, true);
                view.scrollY = Config.clamp(y - view.height / 3, 0, Config.max(0, page.contentHeight - view.height));
                view.repaint();
            }
            return false;
        }
        return true;
    }
}
