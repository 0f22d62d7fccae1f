package com.inet.report.rowsource;

/**
 * This exception can be thrown by a row source to stop the report run.
 *
 */
public class StopException extends RuntimeException
{
    /**
     * Creates new instance.
     */
    public StopException()
    {
        // Unchecked, so it can pass through row source methods such as next() that declare no
        // exceptions.
        super();
    }

    /**
     * Creates new instance.
     * @param message the detail message
     */
    public StopException( String message )
    {
        super( message );
    }

}
