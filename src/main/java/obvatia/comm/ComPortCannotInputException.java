package obvatia.comm;

/**
 * The port was opened but gives no input stream.
 */
public class ComPortCannotInputException extends ABSCommException {

    public ComPortCannotInputException(String message) {
        super(message);
    }
}
