package com.inet.report.rowsource;

/**
 *
 * Thrown if the row limit of a row source is reached.
 */
public class RowLimitException extends java.lang.RuntimeException
{
    /**
     * Create a RowLimitException with the default message.
     */
    public RowLimitException()
    {
        // Unchecked, so it can leave the row loop without being declared on every method.
        super();
    }

    /**
     * Create a RowLimitException with the specified message.
     *
     * @param message the message to show. 
     */
    public RowLimitException(String message)
    {
        super(message);
    }

}
