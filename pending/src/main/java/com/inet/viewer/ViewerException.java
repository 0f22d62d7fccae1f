package com.inet.viewer;

import com.inet.error.HasErrorCode;

/**
 * An error while the viewer gets the data of a report, e.g. a page or an export, from its render data.
 */
public class ViewerException extends RuntimeException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    /**
     * Create an exception.
     *
     * @param message the message
     */
    public ViewerException( String message ) {
        super( message );
    }

    /**
     * Create an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public ViewerException( String message, Throwable cause ) {
        super( message, cause );
        if( cause instanceof HasErrorCode ) {
            errorCode = ( (HasErrorCode)cause ).getErrorCode();
        }
    }

    /**
     * Wrap a throwable in a ViewerException. A ViewerException is returned as it is.
     *
     * @param cause the throwable, not null
     * @return the exception
     */
    public static ViewerException createViewerException( Throwable cause ) {
        if( cause instanceof ViewerException ) {
            return (ViewerException)cause;
        }
        String msg = cause.getMessage();
        // short or single word messages get the simple name of the exception class as prefix
        if( msg == null || msg.length() < 20 || msg.indexOf( ' ' ) < 0 ) {
            String name = cause.getClass().getSimpleName();
            msg = msg == null ? name : name + ": " + msg;
        }
        return new ViewerException( msg, cause );
    }

    /**
     * @return the error code of the cause or 0
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
