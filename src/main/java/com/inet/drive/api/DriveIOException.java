package com.inet.drive.api;

import java.io.IOException;

/**
 * Reading or writing an entry of the {@link Drive} failed.
 */
public class DriveIOException extends IOException
{
    /**
     * Describe the failure.
     * @param message the description
     */
    public DriveIOException( String message )
    {
        super( message );
    }

    /**
     * Describe the failure and its cause.
     * @param message the description
     * @param cause the cause
     */
    public DriveIOException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
