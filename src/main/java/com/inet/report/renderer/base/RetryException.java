package com.inet.report.renderer.base;

/**
 * An exception that carries a retry code.
 */
public class RetryException extends Exception
{

    /**
     * Public and mutable, so handlers can read or change the code after construction.
     */
    public int code;

    /**
     * Creates a new retry exception.
     *
     * @param code a retry code
     */
    public RetryException( int code )
    {
        this.code = code;
    }
}
