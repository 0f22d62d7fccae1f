package com.inet.usersandgroups.api;

/**
 * Thrown if a value is not valid for a field.
 */
public class FieldValidationException extends IllegalArgumentException
{
    /**
     * @param message the reason
     */
    public FieldValidationException( String message )
    {
        super( message );
    }

    /**
     * @param message the reason
     * @param cause the original exception
     */
    public FieldValidationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
