import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** A deflating stream at a given level; raw != 0 leaves out the zlib header and checksum. */
public final class DeflateOutputStream extends DeflaterOutputStream {
    public DeflateOutputStream(OutputStream out, int level, byte raw) {
        super(out, new Deflater(level, raw != 0));
    }

    public void close() throws IOException {
        super.close();
        def.end();
    }
}
