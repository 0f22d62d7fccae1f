package obvatia.comm;

/**
 * The workstation has no serial port with the configured number.
 */
public class ComPortNotFoundException extends ABSCommException {

    public ComPortNotFoundException(String message) {
        super(message);
    }
}
