package org.slf4j.impl;

import java.text.MessageFormat;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger wrapper as slf4j logger
 */
public class CRLogger implements Logger {

	private final com.inet.logging.Logger logger;

	CRLogger(@Nonnull com.inet.logging.Logger logger) {
		this.logger = logger;
	}

	/**
	 * A throwable is written as a second, separate entry after the message, at the same level.
	 */
	private void toDebug(Throwable t, String format, Object... arg) {
		logger.debug(getMessage(format, arg));
		if (t != null) {
			logger.debug(t);
		}
	}

	private void toError(Throwable t, String format, Object... arg) {
		logger.error(getMessage(format, arg));
		if (t != null) {
			logger.error(t);
		}
	}

	private void toInfo(Throwable t, String format, Object... arg) {
		logger.info(getMessage(format, arg));
		if (t != null) {
			logger.info(t);
		}
	}

	/**
	 * The wrapped logger has no trace level, so trace output goes out as debug.
	 */
	private void toTrace(Throwable t, String format, Object... arg) {
		logger.debug(getMessage(format, arg));
		if (t != null) {
			logger.debug(t);
		}
	}

	private void toWarn(Throwable t, String format, Object... arg) {
		logger.warn(getMessage(format, arg));
		if (t != null) {
			logger.warn(t);
		}
	}

	/**
	 * Arguments are applied with java.text.MessageFormat, so placeholders must be indexed like {0}
	 * and {1}. A pattern that MessageFormat rejects, such as slf4j's "{}", is formatted with
	 * slf4j's MessageFormatter instead; a message called without arguments is written unformatted.
	 * A null format is written as the text "null". For example, "Loaded {0} files" or "Loaded {}
	 * files" with 3 gives "Loaded 3 files".
	 */
	private static String getMessage(String format, Object... arg) {
		String s = "null";
		if (format != null) {
			s = format;
		}
		if (arg != null && arg.length > 0) {
			// Formatting must never let a log call throw, so any exception here is swallowed.
			try {
				s = MessageFormat.format(s, arg);
			} catch (Exception e) {
				// fall back to the slf4j {} placeholder style
				s = MessageFormatter.arrayFormat(s, arg).getMessage();
			}
		}
		return s;
	}
	/**
	 * @param format
	 * @see org.slf4j.Logger#debug(java.lang.String)
	 */
	@Override
	public void debug(String format) {
		toDebug(null, format);
	}
	/**
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#debug(java.lang.String, java.lang.Object)
	 */
	@Override
	public void debug(String format, Object arg) {
		toDebug(null, format, arg);
	}
	/**
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#debug(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void debug(String format, Object[] arguments) {
		// The array is passed straight through as the varargs array, so its elements become {0},
		// {1} and so on.
		toDebug(null, format, arguments);
	}
	/**
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#debug(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug(String msg, Throwable t) {
		toDebug(t, msg);
	}
	/**
	 * @param marker
	 * @param msg
	 * @see org.slf4j.Logger#debug(org.slf4j.Marker, java.lang.String)
	 */
	@Override
	public void debug(Marker marker, String msg) {
		toDebug(null, msg);
	}
	/**
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#debug(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void debug(String format, Object arg1, Object arg2) {
		toDebug(null, format, arg1, arg2);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#debug(org.slf4j.Marker, java.lang.String, java.lang.Object)
	 */
	@Override
	public void debug(Marker marker, String format, Object arg) {
		toDebug(null, format, arg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#debug(org.slf4j.Marker, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void debug(Marker marker, String format, Object[] arguments) {
		toDebug(null, format, arguments);
	}
	/**
	 * @param marker
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#debug(org.slf4j.Marker, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug(Marker marker, String msg, Throwable t) {
		toDebug(t, msg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#debug(org.slf4j.Marker, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void debug(Marker marker, String format, Object arg1, Object arg2) {
		toDebug(null, format, arg1, arg2);
	}
	/**
	 * @param msg
	 * @see org.slf4j.Logger#error(java.lang.String)
	 */
	@Override
	public void error(String msg) {
		toError(null, msg);
	}
	/**
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#error(java.lang.String, java.lang.Object)
	 */
	@Override
	public void error(String format, Object arg) {
		toError(null, format, arg);
	}
	/**
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#error(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void error(String format, Object[] arguments) {
		toError(null, format, arguments);
	}
	/**
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#error(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(String msg, Throwable t) {
		toError(t, msg);
	}
	/**
	 * @param marker
	 * @param msg
	 * @see org.slf4j.Logger#error(org.slf4j.Marker, java.lang.String)
	 */
	@Override
	public void error(Marker marker, String msg) {
		toError(null, msg);
	}
	/**
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#error(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void error(String format, Object arg1, Object arg2) {
		toError(null, format, arg1, arg2);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#error(org.slf4j.Marker, java.lang.String, java.lang.Object)
	 */
	@Override
	public void error(Marker marker, String format, Object arg) {
		toError(null, format, arg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#error(org.slf4j.Marker, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void error(Marker marker, String format, Object[] arguments) {
		toError(null, format, arguments);
	}
	/**
	 * @param marker
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#error(org.slf4j.Marker, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(Marker marker, String msg, Throwable t) {
		toError(t, msg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#error(org.slf4j.Marker, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void error(Marker marker, String format, Object arg1, Object arg2) {
		toError(null, format, arg1, arg2);
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#getName()
	 */
	@Override
	public String getName() {
		// This returns the adapter class name for every instance, not the name it was requested
		// with.
		return CRLogger.class.getName();
	}
	/**
	 * @param msg
	 * @see org.slf4j.Logger#info(java.lang.String)
	 */
	@Override
	public void info(String msg) {
		toInfo(null, msg);
	}
	/**
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#info(java.lang.String, java.lang.Object)
	 */
	@Override
	public void info(String format, Object arg) {
		toInfo(null, format, arg);
	}
	/**
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#info(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void info(String format, Object[] arguments) {
		toInfo(null, format, arguments);
	}
	/**
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#info(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(String msg, Throwable t) {
		toInfo(t, msg);
	}
	/**
	 * @param marker
	 * @param msg
	 * @see org.slf4j.Logger#info(org.slf4j.Marker, java.lang.String)
	 */
	@Override
	public void info(Marker marker, String msg) {
		toInfo(null, msg);
	}
	/**
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#info(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void info(String format, Object arg1, Object arg2) {
		toInfo(null, format, arg1, arg2);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#info(org.slf4j.Marker, java.lang.String, java.lang.Object)
	 */
	@Override
	public void info(Marker marker, String format, Object arg) {
		toInfo(null, format, arg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#info(org.slf4j.Marker, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void info(Marker marker, String format, Object[] arguments) {
		toInfo(null, format, arguments);
	}
	/**
	 * @param marker
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#info(org.slf4j.Marker, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(Marker marker, String msg, Throwable t) {
		toInfo(t, msg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#info(org.slf4j.Marker, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void info(Marker marker, String format, Object arg1, Object arg2) {
		toInfo(null, format, arg1, arg2);
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		// The Marker overloads of the level checks give the same answer as the plain ones, since
		// markers are ignored.
		return logger.isDebug();
	}
	/**
	 * @param marker
	 * @return
	 * @see org.slf4j.Logger#isDebugEnabled(org.slf4j.Marker)
	 */
	@Override
	public boolean isDebugEnabled(Marker marker) {
		return logger.isDebug();
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#isErrorEnabled()
	 */
	@Override
	public boolean isErrorEnabled() {
		return logger.isError();
	}
	/**
	 * @param marker
	 * @return
	 * @see org.slf4j.Logger#isErrorEnabled(org.slf4j.Marker)
	 */
	@Override
	public boolean isErrorEnabled(Marker marker) {
		return logger.isError();
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#isInfoEnabled()
	 */
	@Override
	public boolean isInfoEnabled() {
		return logger.isInfo();
	}
	/**
	 * @param marker
	 * @return
	 * @see org.slf4j.Logger#isInfoEnabled(org.slf4j.Marker)
	 */
	@Override
	public boolean isInfoEnabled(Marker marker) {
		return logger.isInfo();
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#isTraceEnabled()
	 */
	@Override
	public boolean isTraceEnabled() {
		// Trace is enabled exactly when debug is, to match the routing of trace output to debug.
		return logger.isDebug();
	}
	/**
	 * @param marker
	 * @return
	 * @see org.slf4j.Logger#isTraceEnabled(org.slf4j.Marker)
	 */
	@Override
	public boolean isTraceEnabled(Marker marker) {
		return logger.isDebug();
	}
	/**
	 * @return
	 * @see org.slf4j.Logger#isWarnEnabled()
	 */
	@Override
	public boolean isWarnEnabled() {
		return logger.isWarning();
	}
	/**
	 * @param marker
	 * @return
	 * @see org.slf4j.Logger#isWarnEnabled(org.slf4j.Marker)
	 */
	@Override
	public boolean isWarnEnabled(Marker marker) {
		return logger.isWarning();
	}
	/**
	 * @param msg
	 * @see org.slf4j.Logger#trace(java.lang.String)
	 */
	@Override
	public void trace(String msg) {
		toTrace(null, msg);
	}
	/**
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#trace(java.lang.String, java.lang.Object)
	 */
	@Override
	public void trace(String format, Object arg) {
		toTrace(null, format, arg);
	}
	/**
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#trace(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void trace(String format, Object[] arguments) {
		toTrace(null, format, arguments);
	}
	/**
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#trace(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void trace(String msg, Throwable t) {
		toTrace(t, msg);
	}
	/**
	 * @param marker
	 * @param msg
	 * @see org.slf4j.Logger#trace(org.slf4j.Marker, java.lang.String)
	 */
	@Override
	public void trace(Marker marker, String msg) {
		toTrace(null, msg);
	}
	/**
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#trace(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void trace(String format, Object arg1, Object arg2) {
		toTrace(null, format, arg1, arg2);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#trace(org.slf4j.Marker, java.lang.String, java.lang.Object)
	 */
	@Override
	public void trace(Marker marker, String format, Object arg) {
		toTrace(null, format, arg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param argArray
	 * @see org.slf4j.Logger#trace(org.slf4j.Marker, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void trace(Marker marker, String format, Object[] argArray) {
		toTrace(null, format, argArray);
	}
	/**
	 * @param marker
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#trace(org.slf4j.Marker, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void trace(Marker marker, String msg, Throwable t) {
		toTrace(t, msg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#trace(org.slf4j.Marker, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void trace(Marker marker, String format, Object arg1, Object arg2) {
		toTrace(null, format, arg1, arg2);
	}
	/**
	 * @param msg
	 * @see org.slf4j.Logger#warn(java.lang.String)
	 */
	@Override
	public void warn(String msg) {
		toWarn(null, msg);
	}
	/**
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#warn(java.lang.String, java.lang.Object)
	 */
	@Override
	public void warn(String format, Object arg) {
		toWarn(null, format, arg);
	}
	/**
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#warn(java.lang.String, java.lang.Object[])
	 */
	@Override
	public void warn(String format, Object[] arguments) {
		toWarn(null, format, arguments);
	}
	/**
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#warn(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void warn(String msg, Throwable t) {
		toWarn(t, msg);
	}
	/**
	 * @param marker
	 * @param msg
	 * @see org.slf4j.Logger#warn(org.slf4j.Marker, java.lang.String)
	 */
	@Override
	public void warn(Marker marker, String msg) {
		toWarn(null, msg);
	}
	/**
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#warn(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void warn(String format, Object arg1, Object arg2) {
		toWarn(null, format, arg1, arg2);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg
	 * @see org.slf4j.Logger#warn(org.slf4j.Marker, java.lang.String, java.lang.Object)
	 */
	@Override
	public void warn(Marker marker, String format, Object arg) {
		toWarn(null, format, arg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arguments
	 * @see org.slf4j.Logger#warn(org.slf4j.Marker, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void warn(Marker marker, String format, Object[] arguments) {
		toWarn(null, format, arguments);
	}
	/**
	 * @param marker
	 * @param msg
	 * @param t
	 * @see org.slf4j.Logger#warn(org.slf4j.Marker, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void warn(Marker marker, String msg, Throwable t) {
		toWarn(t, msg);
	}
	/**
	 * @param marker
	 * @param format
	 * @param arg1
	 * @param arg2
	 * @see org.slf4j.Logger#warn(org.slf4j.Marker, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void warn(Marker marker, String format, Object arg1, Object arg2) {
		toWarn(null, format, arg1, arg2);
	}

}
