/*
 * Adapts the Jetty logger interface onto BaseUtils, checking the BaseUtils level before each
 * message and returning itself for every logger name.
 */
package com.inet.report;

import org.mortbay.log.Logger;

public class BaseUtilsLogger implements Logger {

	@Override
	public void debug(String msg, Throwable th) {
		if ((msg != null) && BaseUtils.isDebug()) {
			BaseUtils.debug((Object)msg);
		}
		if ((th != null) && BaseUtils.isDebug()) {
			BaseUtils.debug((Object)th);
		}
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		if (BaseUtils.isDebug()) {
			BaseUtils.debug((Object)formatMessage(format, arg1, arg2));
		}
	}

	@Override
	public Logger getLogger(String name) {
		return this;
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		if (BaseUtils.isInfo()) {
			BaseUtils.info((Object)formatMessage(format, arg1, arg2));
		}
	}

	@Override
	public boolean isDebugEnabled() {
		return BaseUtils.isDebug();
	}

	@Override
	public void setDebugEnabled(boolean enabled) {
		// Enabling sets log level 4 and disabling sets 1, and the "debug" system property is kept
		// in step.
		BaseUtils.setLogLevel(enabled ? 4 : 1);
		System.setProperty("debug", enabled ? "true" : "false");
	}

	@Override
	public void warn(String msg, Throwable th) {
		if ((msg != null) && BaseUtils.isWarning()) {
			BaseUtils.warning(msg);
		}
		// The throwable is printed only when error logging is on, apart from the warning check for
		// the message.
		if ((th != null) && BaseUtils.isError()) {
			BaseUtils.printStackTrace(th);
		}
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		if (BaseUtils.isWarning()) {
			BaseUtils.warning(formatMessage(format, arg1, arg2));
		}
	}

	/**
	 * Fills the first two "{}" placeholders; the second is replaced first so the index of the
	 * first stays valid. "a {} b {}" with x and y gives "a x b y"; a null argument leaves its
	 * placeholder in place.
	 */
	private String formatMessage(String format, Object arg0, Object arg1) {
		if (format == null) {
			return "null";
		}
		int i0 = format.indexOf("{}"); // $NON-NLS-1$
		int i1 = i0 < 0 ? -1 : format.indexOf("{}", i0 + 2); // $NON-NLS-1$

		if (arg1 != null && i1 >= 0) {
			format = format.substring(0, i1) + arg1 + format.substring(i1 + 2);
		}
		if (arg0 != null && i0 >= 0) {
			format = format.substring(0, i0) + arg0 + format.substring(i0 + 2);
		}
		return format;
	}
}
