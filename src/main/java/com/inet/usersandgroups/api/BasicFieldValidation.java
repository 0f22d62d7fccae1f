package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;

/**
 * Helper class that provides some basic validations for field values.
 */
@InternalApi
public class BasicFieldValidation
{

    /**
     * Throw an {@link FieldValidationException} if the given value is <code>null</code>.
     * @param value the value to check
     * @throws FieldValidationException if the value is <code>null</code>
     */
    public static void throwIfNull( Object value )
    {
        if( value == null )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.null" ) );
        }
    }

    /**
     * Throw an {@link FieldValidationException} if the length of the given string exceeds the given length limit.
     * @param value the string to check
     * @param maxLength the limit for the string
     * @throws FieldValidationException if the length of the string is bigger then the limit
     */
    public static void throwIfLengthExceedsLimit( @Nonnull String value, int maxLength )
    {
        // A negative limit is a programming error and raises IllegalArgumentException rather than
        // a validation failure shown to the user.
        if( maxLength < 0 )
        {
            throw new IllegalArgumentException( "max length must not be negative" );
        }
        int stringLength = value.length();
        // Length counts UTF-16 chars, so a character outside the BMP counts as two. A string
        // exactly at the limit passes.
        if( stringLength > maxLength )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.toolong", maxLength, stringLength ) );
        }
    }

    /**
     * Throw an {@link FieldValidationException} if the given number is negative (doesn't apply to NaN).
     * @param value the number to check
     * @throws FieldValidationException if number is negative
     */
    public static void throwIfNegative( double value )
    {
        // NaN compares false here, so NaN passes this check.
        if( value < 0 )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }
    /**
     * Throw an {@link FieldValidationException} if the given number is negative.
     * @param value the number to check
     * @throws FieldValidationException if number is negative
     */
    public static void throwIfNegative( long value )
    {
        if( value < 0 )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }
    /**
     * Throw an {@link FieldValidationException} if the given number is negative.
     * @param value the number to check
     * @throws FieldValidationException if number is negative
     */
    public static void throwIfNegative( int value )
    {
        if( value < 0 )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }
    /**
     * Throw an {@link FieldValidationException} if the given number exceeds the given limit.
     * @param value the number to check
     * @param limit the limit to check
     * @throws FieldValidationException if number exceeds the given limit
     */
    public static void throwIfExceedsLimit( double value, double limit )
    {
        // A negative limit is rejected as a caller error; a value equal to the limit passes, and a
        // NaN value passes too.
        if( limit < 0 )
        {
            throw new IllegalArgumentException( "limit must not be negative" );
        }
        // With value 10.5 and limit 10 this throws; with 10.0 it does not.
        if( value > limit )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.toolarge", limit, value ) );
        }
    }

    /**
     * Throw an {@link FieldValidationException} if the given number is 0.
     * @param value the number to check
     * @throws FieldValidationException if number is 0
     */
    public static void throwIfZero( int value )
    {
        if( value == 0 )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.zero" ) );
        }
    }
}
