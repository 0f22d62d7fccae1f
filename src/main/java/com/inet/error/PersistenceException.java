package com.inet.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Exceptions thrown by persistent units are mapped to this runtime exception with a user readable error
 * message and a stack trace.
 */
@InternalApi
public class PersistenceException extends RuntimeException
{
    /**
     * Create an instance with the given cause, the message is generated from the cause.
     * 
     * @param cause the exception that causes that exception
     */
    public PersistenceException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Create an instance with the given message.
     * 
     * @param message the message
     */
    public PersistenceException( String message )
    {
        super( message );
    }

    /**
     * Create an instance with the given message.
     * 
     * @param message the message
     * @param cause the exception that causes that exception
     */
    public PersistenceException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Create an instance that has a code to map to a HTTP status code.
     * 
     * @param cause the exception that causes that exception
     * @param code the code for this exceptions
     * @return the exception
     */
    public static PersistenceException createWithCode( Throwable cause, @Nonnull ErrorCode code )
    {
        // The returned exception implements HasErrorCode, which lets the status lookups map it;
        // plain instances have no code and become 500.
        return new CodedPersistenceException( cause, code );
    }

    /**
     * Create an instance that has a code to map to a HTTP status code.
     * 
     * @param message the message
     * @param code the code for this exceptions
     * @return the exception
     */
    public static PersistenceException createWithCode( String message, ErrorCode code )
    {
        return new CodedPersistenceException( message, code );
    }

    /**
     * Exception implemented with attached code.
     */
    private static class CodedPersistenceException extends PersistenceException implements HasErrorCode
    {

        /** The coded to be add */
        private int errorCode;

        /**
         * Create a new exception with the message and code.
         * 
         * @param message The tha message
         * @param code the code needed for this
         */
        public CodedPersistenceException( String message, ErrorCode code )
        {
            // The message is used as given; unlike BaseException, no code text is looked up.
            super( message );
            // code must not be null, else this throws NullPointerException.
            this.errorCode = code.getErrorCodeNumber();
        }

        /**
         * Create a new exception with the cause and a code.
         * 
         * @param cause the cause
         * @param code the code needed for this
         */
        public CodedPersistenceException( Throwable cause, ErrorCode code )
        {
            // With only a cause, the message becomes the cause's toString, per RuntimeException.
            super( cause );
            this.errorCode = code.getErrorCodeNumber();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getErrorCode()
        {
            return errorCode;
        }

    }

}
