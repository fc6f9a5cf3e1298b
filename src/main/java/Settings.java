/** Settings of the image encoder. */
public final class Settings {
    // zlib level of the PNG images that ImageEncoder writes
    static int compressionLevel = 6;
}
