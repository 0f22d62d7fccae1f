// Stand-in for the Java Communications API (javax.comm), which no Maven artifact serves: only the
// members that the serial-port code of the build uses.
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException(String message) {
        super(message);
    }
}
