package obvatia.comm;

/**
 * No bar-code reader is configured for the workstation.
 */
public class BarCodeReaderNotFoundException extends ABSCommException {

    public BarCodeReaderNotFoundException(String message) {
        super(message);
    }
}
