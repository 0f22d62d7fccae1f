package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * Report exception thrown by the report engine.
 */
public class ReportErrorException extends ReportException implements Serializable
{

	/**
	 * Takes an already formatted message with a raw code number.
	 */
	ReportErrorException(String s, int errorCode)
	{
		super( s, errorCode);
	}

	/**
	 * creates the exception with the formatted message of the given error code
	 * @param errorCode the error code
	 * @param messageArgs the arguments of the message
	 */
	ReportErrorException( ErrorCode errorCode, Object... messageArgs)
	{
		// The message is formatted from the error code and its arguments; the code number is kept
		// alongside it.
		super( ReportExceptionFactory.formatMsg(errorCode, messageArgs)
			, errorCode.getErrorCodeNumber());
	}

	
}
