package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * A report exception with a detail message and an error code.<br>
 *
 * @serial exclude
 */
public class RenderStoppedException extends ReportException implements Serializable
{
    
    /**
     * Constructs a RenderStoppedException with the specified detail message and error code.
     * 
     * @param s	a string containing a detail message
     * @param errorCode	the detailed error code specifying the reason
     */
    RenderStoppedException( String s, int errorCode )
    {
		super( s, errorCode );
	}
	
	RenderStoppedException( ErrorCode errorCode, Object... params )
	{
		// The message is formatted from the error code and its parameters. The code's number
		// becomes the numeric error code.
		super(ReportExceptionFactory.formatMsg( errorCode, params ), errorCode.getErrorCodeNumber());
	}

}
