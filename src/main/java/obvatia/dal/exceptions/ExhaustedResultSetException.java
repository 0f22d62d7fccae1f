package obvatia.dal.exceptions;

/**
 * A lookup found no row.
 */
public class ExhaustedResultSetException extends Exception {

    public ExhaustedResultSetException(String message) {
        super(message);
    }
}
