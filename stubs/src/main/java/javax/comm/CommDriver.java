// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

/**
 * A driver that registers its ports with {@link CommPortIdentifier} and opens them.
 */
public interface CommDriver {

    /** Registers the ports of this driver through {@link CommPortIdentifier#addPortName}. */
    void initialize();

    /**
     * Opens the named port.
     * @return the port, or null if it cannot be opened (the reason is in {@link #getLastErrMsg()})
     */
    CommPort getCommPort(String portName, int portType);

    /** The reason why the last port could not be opened. */
    String getLastErrMsg();
}
