package com.inet.report;

import java.io.IOException;

/**
 * Thrown to indicate that an IO operation has failed.
 */

public class ReportIOException extends ReportException 
{

  private static final long serialVersionUID = 8596466660722582679L;

	
	/**
	 * 
	 * Creates an IO Exception using the supplied IOException as the base.
	 * The errorCode is set to 0.
	 * 
	 * @param e the IOException that caused this exception
	 */
	public ReportIOException( IOException e ) 
	{
		// The message is taken from the IOException and the error code is always 0. The original
		// exception is kept as the cause.
		super( e.getMessage(), 0);
		this.setCause( e );
	}

	
	
	
	/**
	 * @param message the error message
	 * @param code the error code
	 * @param cause the cause of this exception
	 */
	public ReportIOException( String message, int code, Throwable cause) 
	{
		super( message, code);
		this.setCause( cause );
	}

}
