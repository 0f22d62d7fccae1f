package com.inet.report.permissions;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportMessageBundle;

import java.net.URL;

/**
 * Exception thrown when permission check for a path fails.
 */
public class PathPermissionException extends ReportException {

    private final String messageKey;

    /**
     * Creates a new Exception with detail message.
     * 
     * @param key The key for the message of this exception.
     * @param path The path which produces the message.
     */
    public PathPermissionException( String key, URL path ) {
        // The path is inserted into the message template for the key, and the key also selects the
        // message number.
        super( ReportExceptions.formatMessage( key, new Object[] { path }, null ), ReportMessageBundle.getMsgNumber( key ) );
        messageKey = key;
    }

    /**
     * @see com.inet.report.ReportException#isRecoverable()
     */
    @Override
    public boolean isRecoverable() {
        // This compares references, not contents, so it is true only when the key object is the
        // interned literal.
        return messageKey != "IllegalPath";
    }

}
