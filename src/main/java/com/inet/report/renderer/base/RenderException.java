package com.inet.report.renderer.base;

/**
 * Exception for render.
 *
 */
public class RenderException extends Exception
{

    public int errorCode;

    /**
     * Create exception for render.
     *
     * @param errorCode the error code
     */
    public RenderException( int errorCode )
    {
        // No message is passed to Exception, so getMessage returns null and the code is the only
        // detail.
        this.errorCode = errorCode;
    }
}
