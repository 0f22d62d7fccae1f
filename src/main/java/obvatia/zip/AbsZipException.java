package obvatia.zip;

/**
 * Failure while building or extracting a zip archive; the cause is the zip or I/O exception that
 * was raised.
 */
public class AbsZipException extends Exception {

    public AbsZipException(String message, Throwable cause) {
        super(message, cause);
    }
}
