package obvatia.dal.exceptions;

/**
 * An error reported by the application server, with its details.
 */
public class ServerArchipelException extends Exception {

    private final String details;

    /**
     * @param message the message shown to the user
     * @param details further details, may be empty
     */
    public ServerArchipelException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
