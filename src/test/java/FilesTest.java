/*
 * Before each test, writes one 3 x 2 picture as PNG, JPEG and BMP, plus a text file with a .png
 * name, into the emulator's c/pics folder. The tests then check how the viewer decodes these
 * files, the error image for the unreadable one, and moving between the file list and the viewer.
 * Config.resourceOpener holds the current path that both loading and image-to-image navigation
 * read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FilesTest {
    /**
     * Six opaque pixels fill the 3 x 2 image row by row, so writing them as RGB loses no alpha.
     */
    private static final int[] PIXELS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff808080};

    @Before
    public void writeFiles() throws Exception {
        Emulator.start();
        File pics = new File(Emulator.root, "pics");
        pics.mkdirs();
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
        ImageIO.write(image, "png", new File(pics, "a.png"));
        // The JPEG is never compared pixel by pixel, since JPEG is lossy; it is one more image
        // file in the folder.
        ImageIO.write(image, "jpg", new File(pics, "b.jpg"));
        ImageIO.write(image, "bmp", new File(pics, "c.bmp"));
        FileOutputStream text = new FileOutputStream(new File(pics, "bad.png"));
        text.write("not an image".getBytes());
        text.close();
    }

    private static int[] pixels(String path) {
        // The shared opener's path must be set before loadImage reads from it.
        Config.resourceOpener().setPath(path);
        Image image = new MediaPlayerCanvas().loadImage(Config.resourceOpener(), true);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void theViewerDecodesPngAndBmpFiles() {
        assertArrayEquals(PIXELS, pixels("c/pics/a.png"));
        assertArrayEquals(PIXELS, pixels("c/pics/c.bmp"));
    }

    @Test
    public void bmpDecodesWithoutTheHost() throws Exception {
        // The bytes come from the browser's own encoder and are decoded by Config.decodeRawImage,
        // so no host image reader takes part.
        byte[] bmp = ImageEncoder.encodeBmp(Image.createRGBImage(PIXELS, 3, 2, false), false);
        Image image = Config.decodeRawImage(bmp, bmp.length);
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(PIXELS, rgb);
    }

    @Test
    public void anUnreadableFileShowsTheErrorImage() {
        // The error image is the width of text 549 and one font line tall, so its pixel count
        // divided by the font height must equal that width.
        assertEquals(Config.stringWidth(0, Config.getText(549), false), pixels("c/pics/bad.png").length / Config.fontHeight(0, false));
    }

    @Test
    public void theListOpensFoldersAndImagesAndTheViewerMovesBetweenThem() throws Exception {
        FileBrowser files = Config.fileBrowser();
        Emulator.menu("Files");
        // The list is shown by making its names array the current menu, so the same array object
        // proves it is open.
        assertSame(files.names, Browser.instance.currentMenu);
        choose("c/");
        choose("pics/");
        assertEquals("c/pics/", files.folder);
        choose("a.png");
        Emulator.waitFor(300);
        // The waits give the viewer time to replace the browser on the display.
        MediaPlayerCanvas viewer = (MediaPlayerCanvas) Emulator.current();
        viewer.paint(Image.createImage(Cleanup.screenWidth, Cleanup.screenHeight).getGraphics());
        // A press at (2, 2), on the Fit label, must set imageFitted.
        viewer.pointerPressed(2, 2);                // on the label "Fit"
        assertEquals(Boolean.TRUE, Emulator.field(viewer, "imageFitted"));
        viewer.keyPressed(Emulator.RIGHT);
        String next = Config.resourceOpener().getPath();
        // Which image comes next depends on the folder order, so the test only checks that the
        // viewer left a.png and moved to a name with an image extension.
        assertNotEquals("c/pics/a.png", next);
        assertTrue(FileUtils.hasExtension(next, FileUtils.IMAGES));
        viewer = (MediaPlayerCanvas) Emulator.current();
        Emulator.waitFor(300);
        viewer.paint(Image.createImage(Cleanup.screenWidth, Cleanup.screenHeight).getGraphics());
        viewer.keyPressed(Emulator.LEFT);
        assertEquals("c/pics/a.png", Config.resourceOpener().getPath());
        Emulator.waitFor(300);
        ((MediaPlayerCanvas) Emulator.current()).pointerPressed(Cleanup.screenWidth - 2, 2);   // on the label "Back"
        Emulator.waitFor(200);
        assertSame("back closes the viewer to the list", Browser.instance, Emulator.current());
        assertSame(files.names, Browser.instance.currentMenu);
        Emulator.press(Emulator.BACK);
        // Back in the list goes up from c/pics/ to c/.
        assertEquals("back goes up a folder", "c/", files.folder);
    }

    private static void choose(String name) {
        String[] names = Config.fileBrowser().names;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                // Like Emulator.menu, this assumes the list opens on its first entry.
                for (int k = 0; k < i; k++) Emulator.press(Emulator.DOWN);
                Emulator.press(Emulator.FIRE);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
