package obvatia.comm;

/**
 * The port is owned by another application.
 */
public class ComPortInUseException extends ABSCommException {

    public ComPortInUseException(String message) {
        super(message);
    }
}
