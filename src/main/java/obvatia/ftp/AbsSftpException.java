package obvatia.ftp;

/**
 * Failure of an SFTP connection or transfer; the cause is the JSch exception that was raised.
 */
public class AbsSftpException extends Exception {

    public AbsSftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
