package com.inet.error;

/**
 * A object that can have an errorcode.
 */
public class ErrorCodeObject implements HasErrorCode {

	private final int errorCode;

	private final Object object;

	/**
	 * Create a new object with a specific errorCode
	 *
	 * @param errorCode the error code
	 * @param object the object that is wrapped
	 */
	public ErrorCodeObject( int errorCode, Object object )
	{
		// Rejected up front because toString delegates to the wrapped object.
		if( object == null )
		{
			throw new IllegalArgumentException( "Object cannot be null" );
		}
		this.errorCode = errorCode;
		this.object = object;
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String toString()
	{
		return object.toString();
	}

	/**
	 * Create a new ErrorCodeObject if the mayHaveErrorCode has an errorcode otherwise the message is returned directly.
	 * 
	 * @param message the message that is used to create a new ErrorCodeObject
	 * @param mayHaveErrorCode must implement HasErrorCode if an error code should be added
	 * @return the message object or a new ErrorCodeObject with the message and the errorcode
	 */
	public static Object create( Object message, Object mayHaveErrorCode )
	{
		// A null mayHaveErrorCode fails the instanceof test, so the message comes back unwrapped.
		if( mayHaveErrorCode instanceof HasErrorCode )
		{
			// The wrapper only copies the number; message may be any object and is rendered
			// through its toString.
			return new ErrorCodeObject( ((HasErrorCode)mayHaveErrorCode).getErrorCode(), message );
		}
		return message;
	}
}
