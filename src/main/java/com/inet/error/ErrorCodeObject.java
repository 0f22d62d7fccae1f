package com.inet.error;

/**
 * This simple message will repeat the toString of the enclosed object, but carry the error code of the provided object.
 */
public class ErrorCodeObject
    implements HasErrorCode
{

    private final int errorCode;

    private final Object object;

    /**
     * Create a new instance of this nice object.
     * 
     * @param errorCode the error code
     * @param object the object to map toString()
     */
    public ErrorCodeObject( int errorCode, Object object )
    {
        // Null is rejected here because toString delegates to the object and would otherwise fail
        // later.
        if( object == null )
        {
            throw new IllegalArgumentException( "Object cannot be null" );
        }
        this.errorCode = errorCode;
        this.object = object;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return object.toString();
    }

    /**
     * Add the error code information if the provided hasErrorCode object has one.
     * 
     * @param msg the message to be mapped
     * @param hasErrorCode the object used to determine the error code
     * @return the message and the error code, or the message
     */
    public static Object create( Object msg, Object hasErrorCode )
    {
        // Objects without a code are returned unchanged, so the result is only sometimes an
        // ErrorCodeObject.
        if( hasErrorCode instanceof HasErrorCode )
        {
            // The code is taken from hasErrorCode while the text comes from msg.
            return new ErrorCodeObject( ( (HasErrorCode)hasErrorCode ).getErrorCode(), msg );
        }
        return msg;
    }

}
