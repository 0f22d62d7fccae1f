package com.inet.drive.api;

/**
 * An operation of the {@link Drive} conflicts with the current state of the drive: the name is already used in the
 * folder, the parent is missing or not a folder, or the entry was changed since the caller read it.
 */
public class DriveOperationConflictException extends DriveIOException
{
    /**
     * Describe the conflict.
     * @param message the description
     */
    public DriveOperationConflictException( String message )
    {
        super( message );
    }
}
