package com.inet.report;

import com.inet.report.i18n.Msg;

/**
 * Constructs ReportExceptions from mesaage codes (for localization).
 */
public class ReportExceptionFactory {

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @return The new exception
	 */
	public static ReportException createReportException( Engine engine, String errorCode ) {
		return createReportException( engine, errorCode, null, null, null );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @return The new exception
	 */
	public static ReportException createReportException( Engine engine, String errorCode, Object para1 ) {
		return createReportException( engine, errorCode, para1, null, null );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @param para2
	 *            The second parameter used as substitutions in the message text.
	 * @return The new exception
	 */
	public static ReportException createReportException( Engine engine, String errorCode, Object para1, Object para2 ) {
		return createReportException( engine, errorCode, para1, para2, null );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @param para2
	 *            The second parameter used as substitutions in the message text.
	 * @param para3
	 *            The third parameter used as substitutions in the message text.
	 * @return The new exception
	 */
	public static ReportException createReportException( Engine engine, String errorCode, Object para1, Object para2, Object para3 ) {
		// A null engine is allowed. The pending message is recorded only when an engine exists.
		if( engine != null ) {
			// remember the current message key for this engine
			engine.pendingMessage = errorCode;
		}
		// Without an engine the shared default Msg is used for localization. Unused parameters are
		// passed as nulls, and the array always has three entries.
		return createReportException( errorCode, new Object[]{ para1, para2, para3 }, engine == null ? Engine.defaultMsg : engine.msg );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param errorCode
	 *            The error code.
	 * @param parameter
	 *            The arguments for the message.
	 * @param msg
	 *            The engine to access the localization engine and messages.
	 * @return The new exception
	 */
	public static ReportException createReportException( String errorCode, Object[] parameter, Msg msg ) {
		// prepare the error message
		String errorMsg = msg.getMsg( errorCode, parameter );
		// and extract the error number
		int number = Msg.getMsgNumber( errorCode );
		// create the exception
		return new ReportException( errorMsg, number );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param cause
	 *            The cause that sign for the exception
	 * @return The new exception
	 */
	public static ReportException createReportExceptionCause( Engine engine, String errorCode, Throwable cause ) {
		// setCause is called on the exception that was just built, and its result is returned
		// directly.
		return createReportException( engine, errorCode ).setCause( cause );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @param cause
	 *            The cause that sign for the exception
	 * @return The new exception
	 */
	public static ReportException createReportExceptionCause( Engine engine, String errorCode, Object para1, Throwable cause ) {
		return createReportException( engine, errorCode, para1 ).setCause( cause );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @param para2
	 *            The second parameter used as substitutions in the message text.
	 * @param cause
	 *            The cause that sign for the exception
	 * @return The new exception
	 */
	public static ReportException createReportExceptionCause( Engine engine, String errorCode, Object para1, Object para2, Throwable cause ) {
		return createReportException( engine, errorCode, para1, para2 ).setCause( cause );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param errorCode
	 *            The error code.
	 * @param para1
	 *            The first parameter used as substitutions in the message text.
	 * @param para2
	 *            The second parameter used as substitutions in the message text.
	 * @param para3
	 *            The third parameter used as substitutions in the message text.
	 * @param cause
	 *            The cause that sign for the exception
	 * @return The new exception
	 */
	public static ReportException createReportExceptionCause( Engine engine, String errorCode, Object para1, Object para2, Object para3, Throwable cause ) {
		return createReportException( engine, errorCode, para1, para2, para3 ).setCause( cause );
	}

	/**
	 * Creates a new ReportException for OutOfMemoryError construct.
	 *
	 * @param e
	 *            The OutOfMemoryError exception
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @param location
	 *            The location (name) of the report.
	 * @return The new exception
	 */
	public static ReportException createWrapException( Engine engine, String location, OutOfMemoryError e ) {
		Runtime runtime = Runtime.getRuntime();
		// Run a collection before reading the figures, so the totals in the message show memory
		// still held after freeing what can be freed.
		runtime.gc();
		// The parameter order must match the "outOfMemory" message: total memory, then free
		// memory, then location.
		return createReportExceptionCause( engine, "outOfMemory", String.valueOf( runtime.totalMemory() ), String.valueOf( runtime.freeMemory() ), location, e );
	}

	/**
	 * Creates a new ReportException.
	 *
	 * @param e
	 *            The exception that should be warped.
	 * @param engine
	 *            The engine to access the localization engine and messages.
	 * @return The new exception
	 */
	public static ReportException createWrapException( Engine engine, Throwable e ) {
		// A ReportException is rebuilt rather than wrapped generically, so its message and error
		// code stay unchanged and only the stack trace is compared.
		if( e instanceof ReportException ) {
			ReportException newException = new ReportException( e.getMessage(), ( (ReportException)e ).getErrorCode() );
			StackTraceElement[] stackTrace = e.getStackTrace();
			StackTraceElement[] newStackTrace = newException.getStackTrace();
			if( stackTrace != null && stackTrace.length > 0 && newStackTrace != null && newStackTrace.length > 0 ) {
				// Walk both stack traces from the outermost frame inward while the frames match.
				// What remains of the new trace is the part that differs from the original, so its
				// length shows how far the new exception was created from where the original was
				// thrown.
				int errorStack = stackTrace.length - 1;
				int newExceptionStack = newStackTrace.length - 1;
				while( errorStack >= 0 && newExceptionStack >= 0 && stackTrace[errorStack].equals( newStackTrace[newExceptionStack] ) ) {
					errorStack--;
					newExceptionStack--;
				}
				// If at most three frames of the new trace differ from the original, the new
				// exception adds almost no call context, so the original is returned unchanged and
				// no extra cause level is added. For example, with new trace length 10 and the
				// last 8 frames matching, newExceptionStack ends at 1 and the original is
				// returned.
				if( newExceptionStack <= 2 ) {
					return (ReportException)e;
				}
			}
			// Otherwise the original becomes the cause, so both throw points appear in the trace.
			newException.initCause( e );
			return newException;
		}
		// Any other Throwable becomes the parameters of "wrapException": its class name and its
		// message, which may be null. The Throwable is also kept as the cause.
		return createReportExceptionCause( engine, "wrapException", e.getClass().getName(), e.getMessage(), e );
	}
}
