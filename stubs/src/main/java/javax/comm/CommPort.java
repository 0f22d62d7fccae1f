// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A communications port opened through {@link CommPortIdentifier#open(String, int)}.
 */
public abstract class CommPort {

    /** The name of the port while it is open; null once it is closed. */
    protected String name;

    /** The identifier that opened this port and keeps its ownership. */
    CommPortIdentifier id;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Releases the port: its identifier is told, so the port is no longer owned and can be opened
     * again.
     */
    public void close() {
        name = null;
        if (id != null) {
            id.closeNotifcation();
        }
    }
}
