package com.inet.report.database.fetch;

import com.inet.report.ReportException;

/**
 * A RunTime Exception Wrapper for a ReportException.
 */
public class ReportRuntimeException extends RuntimeException
{

    /**
     * Carries a ReportException through code paths that allow only unchecked exceptions.
     */
    ReportRuntimeException( ReportException e )
    {
        super( e );
    }

    /**
     * Throws a new ReportRuntimeException with the passed ReportException as cause<br>
     * <code> throw new ReportRuntimeException(re); </code>
     * 
     * @param re The Exception that causes the Exception
     * @throws ReportRuntimeException wrapper for the ReportException
     */
    public static void rethrow( ReportException re )
    {
        throw new ReportRuntimeException( re );
    }

    public ReportException getReportException()
    {
        // The cause is always the ReportException passed to the constructor, so this cast always
        // succeeds.
        return ( ReportException )super.getCause();
    }

    /**
     * Returns the wrapped ReportException.
     */
    @Override
    public Throwable getCause()
    {
        return getReportException();
    }

}
