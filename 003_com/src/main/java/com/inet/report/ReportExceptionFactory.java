package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionException;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportExceptionFactory {

	/**
	 * Matches a message that begins with a bracketed number of one to seven digits, e.g. "[1234]
	 * text"; (?s) lets the trailing text span line breaks.
	 */
	private static Pattern errorCodePattern = Pattern.compile("(?s)\\[(\\d{1,7})\\].*");

	/**
	 * @deprecated
	 * Use {@link #createReportException(ErrorCode, Object...)} instead.
	 * Creates a new Exception, containing the passed message.
	 * The Message text is got from the resources file, the passed parameter serves
	 * also as key to the report.properties file.
	 * 
	 * @param message message correctly formated with all place holder resolved, e.g. created by {@link #formatMsg(String, Object[])}
	 * @param parameter the original properties key
	 * @return ReportException the created exception
	 */
	@Deprecated
	public static ReportException createReportException(String message, Object... parameter) {
		String localizedMsg = formatMsg(message, parameter);
		// The error code number is looked up from the raw key, not from the formatted text.
		int errorCodeNumber = LocalizedMessages.getErrorCodeNumber2(message);
		return new ReportException(localizedMsg, errorCodeNumber);
	}

	/**
	 * @deprecated
	 * Use {@link #formatMsg(ErrorCode, Object[])} instead.
	 * Creates a message and pastes the arguments into it.
	 * 
	 * @param message teh format of the message, using {0} and {1} as placeholders for message arguments
	 * @param parameter the arguments to place into the message
	 * @return the formatted message
	 */
	@Deprecated
	public static String formatMsg(String message, Object[] parameter) {
		return LocalizedMessages.getMsg(message, parameter);
	}

	/**
	 * @deprecated
	 * Creates a new Exception, containing the passed message and cause.
	 * The Message text is got from the resources file, the passed parameter serves
	 * also as key to the report.properties file.
	 * 
	 * @param message message correctly formated with all place holder resolved, e.g. created by {@link #formatMsg(String, Object[])}
	 * @param cause the Throwable that caused this Exception.
	 * @return ReportException the created exception
	 */
	@Deprecated
	public static ReportException createReportExceptionCause(String message, Throwable cause) {
		// No message arguments are passed, so placeholders in the key's text stay unresolved.
		return createReportException(message).setCause(cause);
	}

	/**
	 * Creates a new Exception, containing the passed message.
	 * The Message text is got from the resources file, the name of the error code serves
	 * as key to the report.properties file.
	 * 
	 * @param message the error code of the message
	 * @param parameter the arguments to place into the message
	 * @return ReportException the created exception
	 */
	public static ReportException createReportException(ErrorCode message, Object... parameter) {
		String localizedMsg = formatMsg(message, parameter);
		int errorCodeNumber = message.getErrorCodeNumber();
		return new ReportException(localizedMsg, errorCodeNumber);
	}
	
	/**
	 * Creates a message and pastes the arguments into it.
	 * 
	 * @param message the error code whose name is the key of the message
	 * @param parameter the arguments to place into the message
	 * @return the formatted message
	 */
	public static String formatMsg(ErrorCode message, Object... parameter) {
		return LocalizedMessages.getMsg(message.name(), parameter);
	}
	
	/**
	 * Creates a ReportException out of an OutOfMemoryError, containing additional memory information.
	 * 
	 * @param work A parameter text.
	 * @param error The OutOfMemoryError to attach as cause.
	 * @return A ReportException with a memory-specific error code and message.
	 */
	public static ReportException createReportExceptionWithCause(String work, OutOfMemoryError error) {
		Runtime rt = Runtime.getRuntime();
		// Collecting garbage first frees room for the string and exception allocations below,
		// which could otherwise fail again inside the out-of-memory handler.
		rt.gc(); // we need some memory to format the message...
		String total = String.valueOf(rt.totalMemory());
		String free = String.valueOf(rt.freeMemory());
		return createReportException(ErrorCode.outOfMemory, total, free, work).setCause(error);
	}

	/**
	 * Creates a ReportException containing the given Throwable as its cause.
	 * 
	 * 
	 * @param throwable the Throwable that caused this Exception.
	 * @param message the error code used if the throwable is not handled specially
	 * @param object the arguments of the message
	 * @return ReportException the created exception
	 */
	public static ReportException createReportExceptionWithCause(Throwable throwable, ErrorCode message, Object... object) {
		if (throwable instanceof AccessDeniedException) {
			return new PermissionException(ErrorCode.UserNotLoggedIn, ((AccessDeniedException)throwable).getUrl());
		} else if (throwable instanceof PermissionException) {
			return (ReportException)throwable;
		} else if (throwable instanceof ReportException) {
			int errorCode = ((ReportException) throwable).getErrorCode();
			// An exception carrying -601 is passed through as is, keeping its original stack trace
			// and identity.
			if (errorCode == -601) {//If the error code is -601 then return the exception unchanged
				return (ReportException)throwable;
			} else {
			    ReportException rex = new ReportException(throwable.getMessage(), errorCode);
				StackTraceElement[] stackTrace1 = throwable.getStackTrace();
				if(stackTrace1!=null && stackTrace1.length>0){
					StackTraceElement[] stackTrace2 = rex.getStackTrace();
					if(stackTrace2!=null && stackTrace2.length>0){
						// Walks both stack traces from the outermost frame inward; after the loop
						// e2Pos is the deepest frame of the new exception not shared with the
						// original.
						int e1Pos = stackTrace1.length-1;
						int e2Pos = stackTrace2.length-1;
						for(;e1Pos>=0 && e2Pos>=0; e1Pos--, e2Pos--){
							if(!stackTrace1[e1Pos].equals(stackTrace2[e2Pos])){
								break;
							}
						}
						// If fewer than three unshared frames remain, or more than ten frames
						// matched from the bottom, the original exception is returned instead of a
						// wrapper.
						if(e2Pos<=2 || stackTrace2.length-e2Pos>10){
							//if the new ReportException.getStackTrace differs to much from throwable.getStackTrace just return the ReportException
							return (ReportException)throwable;
						}
					}
				}
			    rex.initCause(throwable);
			    return rex;
		    }
		} else if ( throwable instanceof OutOfMemoryError ) {
			// Memory details are gathered as for a direct out-of-memory call, with "unknown" as
			// the work text.
			return createReportExceptionWithCause( "unknown", (OutOfMemoryError)throwable );
		} else if ( throwable instanceof InterruptedException ) {
			return createReportException(ErrorCode.Interrupted).setCause(throwable);
		} else if (throwable instanceof SQLException) {
			SQLException sql=(SQLException)throwable;
			// The SQL state and vendor error code become message arguments alongside the localized
			// text.
			return createReportException(ErrorCode.SqlError, throwable.getLocalizedMessage(), sql.getSQLState(), String.valueOf(sql.getErrorCode())).setCause(throwable);
		} else if (throwable instanceof ReportRuntimeException) {
			// This result carries no cause, so the runtime exception's stack trace is not kept.
			return createReportException(ErrorCode.noActiveRepository);
		} 
		// Any other throwable falls back to the caller's error code and arguments, wrapped as
		// cause.
		return createReportException(message, object).setCause(throwable);

	}

	/**
	 * Creates a ReportException containing the given Throwable as its cause.
	 * As detail message the throwables message will be used.
	 * If an error code is detected within this message this code will be
	 * used instead of the wrap exception code.
	 * 
	 * @param throwable the throwable for which a exception should be created
	 * @return the ReportException
	 */
	public static ReportException createReportExceptionWithCause(Throwable throwable) {
		ErrorCode errorCode = ErrorCode.wrapException;
		String detailMessage = throwable.getMessage();
		if(detailMessage != null) {
			// A leading "[n]" in the message selects the real error code instead of wrapException.
			ErrorCode realErrorCode = getErrorCodeFromMessage(detailMessage);
			if(realErrorCode != null) {
				errorCode = realErrorCode;
				//remove the separation char and the error code from the detail message
				detailMessage = detailMessage.substring(detailMessage.indexOf(']')+1).trim();
			}
		}
		// The message arguments are the throwable's class name and the cleaned detail message,
		// which may be null.
		return createReportExceptionWithCause(throwable, errorCode, throwable.getClass().getName(), detailMessage);
	}
	
	private static ErrorCode getErrorCodeFromMessage(String message) {
		Matcher m = errorCodePattern.matcher(message);
		if(m.find()) {
			// The pattern allows at most seven digits, so parseInt cannot overflow here.
			return ErrorCode.valueOf(Integer.parseInt(m.group(1)));
		}
		return null;
	}
}
