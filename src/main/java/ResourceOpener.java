import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/** Opens files through the Generic Connection Framework; keeps the path of the file at hand. */
public final class ResourceOpener {
    private String path = "";

    public void setPath(String path) {
        this.path = path;
    }

    // the path without "file:///"
    public String getPath() {
        return path;
    }

    public Connection open(String url, int mode) throws IOException {
        return Connector.open(url, mode);
    }

    public InputStream openInputStream(Connection connection) throws IOException {
        // The connection must be an InputConnection, or the cast throws ClassCastException.
        return ((InputConnection) connection).openInputStream();
    }

    public byte[] readAll(Connection connection) throws IOException {
        InputStream in = openInputStream(connection);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // Only the stream is closed here; the connection stays open for the caller to close.
            in.close();
        }
    }
}
