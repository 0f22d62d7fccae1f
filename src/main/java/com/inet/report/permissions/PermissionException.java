package com.inet.report.permissions;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;

/**
 * Report exception whose message is formatted from an error code and a URL.
 *
 * @see ErrorCode
 */
public class PermissionException extends ReportException {

    private final ErrorCode errorCode;

    /**
     * Creates the exception for the given error code and URL.
     *
     * @param errorCode the error code
     * @param url the target <code>URL</code>.
     */
    public PermissionException( ErrorCode errorCode, URL url ) {
        super( ReportExceptionFactory.formatMsg( errorCode, url ), errorCode.getErrorCodeNumber() );
        this.errorCode = errorCode;
    }

    /**
     * @return false if the error code is {@link ErrorCode#IllegalPath}, otherwise true
     */
    public boolean isRecoverable() {
        return errorCode != ErrorCode.IllegalPath;
    }
}
