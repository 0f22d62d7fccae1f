package com.inet.lib.json;

/**
 * RuntimeException in case of json problems.
 *
 */
public class JsonException extends RuntimeException
{
    /**
     * @param message for the exception
     */
    JsonException( String message )
    {
        super( message );
    }

    /**
     * Wrap an other exception.
     *
     * @param cause Exception to wrap.
     */
    private  JsonException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Wrap an other exception or return it, if it is a JsonException itself.
     *
     * @param error to wrap
     * @return The wrapping exception
     */
    static JsonException wrap( Throwable error )
    {
        // Returns an existing JsonException itself so its message and stack are kept unchanged.
        if( error instanceof JsonException )
        {
            return (JsonException)error;
        }
        return new JsonException( error );
    }

    /**
     * Same as {@link #wrap(Throwable)}, the name the callers in the core library use.
     *
     * @param error to wrap
     * @return The wrapping exception
     */
    static JsonException create( Throwable error )
    {
        return wrap( error );
    }
}
