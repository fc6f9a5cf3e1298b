/*
 * Decodes any format ImageIO reads, keeping every 2^scaleShift-th pixel in each direction, or only
 * measuring when sizeOnly is set.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Decodes an image file at 1/2^scaleShift of its size into ARGB pixels. */
public final class FrameDecoder {
    public int[] pixels;
    public int width, height;

    // returns the full size as width << 16 | height
    public int decode(byte[] data, int off, int len, int scaleShift, boolean sizeOnly) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, off, len));
        if (image == null) throw new IOException("unknown image format");
        if (!sizeOnly) {
            width = Math.max(1, image.getWidth() >> scaleShift);
            height = Math.max(1, image.getHeight() >> scaleShift);
            pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // With scaleShift 1, a 101-pixel-wide image gives width 50 and samples columns 0,
                // 2, …, 98.
                for (int x = 0; x < width; x++) pixels[y * width + x] = image.getRGB(x << scaleShift, y << scaleShift);
            }
        }
        // A 640×480 image gives 640 << 16 | 480, that is 0x028001E0.
        return image.getWidth() << 16 | image.getHeight();
    }
}
