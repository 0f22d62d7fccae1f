package com.inet.authentication;

import com.inet.error.BaseErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.permissions.Permission;

/**
 * Thrown if the current user is not allowed to do an action. It is answered as HTTP status 403 "Forbidden".
 */
public class AccessForbiddenException extends RuntimeException implements HasErrorCode
{

    /**
     * Create a new instance without a message.
     */
    public AccessForbiddenException()
    {
        super();
    }

    /**
     * Create a new instance for a missing permission.
     *
     * @param permission the permission the user lacks
     */
    public AccessForbiddenException( Permission permission )
    {
        super( "Access forbidden, required permission: " + permission.getKey() );
    }

    /**
     * Create a new instance with a message.
     *
     * @param msg the message
     */
    public AccessForbiddenException( String msg )
    {
        super( msg );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        return BaseErrorCode.forbidden.getErrorCodeNumber();
    }
}
