package obvatia.comm;

/**
 * Base of the errors raised while finding, opening or reading a serial device.
 */
public class ABSCommException extends Exception {

    public ABSCommException(String message) {
        super(message);
    }
}
