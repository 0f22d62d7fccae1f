// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

/**
 * The port is owned by another application.
 */
public class PortInUseException extends Exception {

    /** The application that owns the port, or null if not known. */
    public String currentOwner;

    public PortInUseException(String message) {
        super(message);
    }

    public PortInUseException(String message, String currentOwner) {
        super(message);
        this.currentOwner = currentOwner;
    }
}
