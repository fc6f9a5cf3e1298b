import java.io.ByteArrayOutputStream;

/** A byte stream whose written bytes are handed out without a copy when its buffer is exactly full. */
public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream(int size) {
        super(size);
    }

    public byte[] getBuffer() {
        return count == buf.length ? buf : toByteArray();
    }
}
