/*
 * Round-trips pixels through ImageEncoder and checks that nothing changes: its PNG output is read
 * by both ImageIO and the platform Image, and its BMP output by Config.decodeRawImage. The cases
 * cover an odd width with alpha, rows that end exactly at the end of the encoder's buffer, and BMP
 * rows with and without padding.
 */
import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ImageEncoderTest {
    /**
     * The alphas range from opaque to fully transparent (0x000000ff) to catch lost or
     * premultiplied alpha.
     */
    private static final int[] PIXELS = {0xffff0000, 0x8000ff00, 0x000000ff, 0xff123456, 0x40abcdef,
        0xffffffff, 0xff000000, 0xc0808080, 0xff010203, 0x7f7f7f7f};

    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    private static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void aPngOfOddWidthDecodesToTheSamePixelsAlphaIncluded() throws Exception {
        byte[] png = ImageEncoder.encodePng(Image.createRGBImage(PIXELS, 5, 2, true), true);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        // ImageIO must return the same ARGB values, transparent pixel included.
        assertArrayEquals(PIXELS, decoded.getRGB(0, 0, 5, 2, null, 0, 5));
        assertArrayEquals(PIXELS, rgb(Image.createImage(png, 0, png.length)));
    }

    @Test
    public void aPngWhoseRowsEndRightAtTheBufferEndEncodesWhole() throws Exception {
        int[] pixels = new int[910 * 18];    // rows of 1 + 910 * 4 bytes fill the 32768-byte buffer to its end
        // Each pixel gets a different opaque value so that any shifted or lost byte changes the
        // result.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i * 0x01030507 | 0xff000000;
        byte[] png = ImageEncoder.encodePng(Image.createRGBImage(pixels, 910, 18, true), false);
        assertArrayEquals(pixels, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0, 910, 18, null, 0, 910));
    }

    @Test
    public void aBmpDecodesToTheSameRgbWithAndWithoutRowPadding() {
        for (int width = 5; width >= 4; width--) {    // a row of 15 bytes is padded to 16, one of 12 is not
            int[] opaque = new int[width * 2];
            // Alpha is forced to 0xff because the BMP is decoded back as opaque RGB.
            for (int i = 0; i < opaque.length; i++) opaque[i] = PIXELS[i] | 0xff000000;
            byte[] bmp = ImageEncoder.encodeBmp(Image.createRGBImage(opaque, width, 2, false), true);
            assertArrayEquals(opaque, rgb(Config.decodeRawImage(bmp, bmp.length)));
        }
    }
}
