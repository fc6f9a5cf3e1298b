/*
 * Collects bytes up to each '\n', drops '\r' so CRLF ends lines as well, and decodes them as
 * UTF-8.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads UTF-8 text a line at a time. */
public final class LineReader {
    private final InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        // Null comes only at the end of the stream with nothing read; a last line without '\n' is
        // still returned.
        if (b == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), "UTF-8");
    }

    public void close() throws IOException {
        in.close();
    }
}
