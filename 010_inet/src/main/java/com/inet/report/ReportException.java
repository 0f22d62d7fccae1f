package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;

/**
 * Exception class of the Report Engine that carries an error code.
 *
 * @view ReportEngine
 *
 * @web.omit
 */
@PublicApi
public class ReportException extends Exception implements HasErrorCode
{
    /**
     * Zero or positive marks an error, and a negative value marks a warning.
     */
    private int errorCode = 0;

    /**
     * Constructs a ReportException with the specified detail message.
     *
     * @param msg
     *            the detail message
     * @param error the error code, a negative value marks a warning
     */
    public ReportException( String msg, int error )
    {
        super( msg );
        errorCode = error;
    }

    @Override
    public String toString()
    {
        // For example, code -5 with message "x" gives "Report Warning [-5] x", while code 0 gives
        // "Report Error [0] x".
        if( errorCode >= 0 )
        {
            return "Report Error [" + errorCode + "] " + getMessage();
        }
        return "Report Warning [" + errorCode + "] " + getMessage();
    }

    /**
     * Sets the cause for this exception.
     *
     * @param t the cause
     * @return ReportException
     * @deprecated use {@link #initCause(Throwable)} instead
     */
    @Deprecated
    public ReportException setCause( Throwable t )
    {
        // initCause returns this, so the cast holds. Like initCause, it throws
        // IllegalStateException if a cause is already set.
        return (ReportException)initCause( t );
    }

    /**
     * @return error code of this exception
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
}
