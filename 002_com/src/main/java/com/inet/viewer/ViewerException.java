package com.inet.viewer;

import com.inet.error.HasErrorCode;

import java.io.Serializable;

public class ViewerException extends RuntimeException implements HasErrorCode,
		Serializable {

	private int errorCode;

	String source;

	String version;

	String location;

	String context;

	int line;

	String detail;

	private PromptData[] prompts = null;

	private boolean needPrompts = false;

	private ViewerException(int errorCode, String message, String source,
			String version, String location, String context, int line) {
		super(message);
		this.errorCode = errorCode;
		this.source = source;
		this.version = version;
		this.location = location;
		this.context = context;
		this.line = line;
	}

	public ViewerException(int errorCode, String message, String source,
			String version, String location, String context, int line,
			String detail) {
		this(errorCode, message, source, version, location, context, line);
		this.detail = detail;
	}

	public ViewerException(int errorCode, String message, String source,
			String version, String location, String context, int line,
			Throwable e) {
		this(errorCode, message, source, version, location, context, line);
		initCause(e);
	}

	public ViewerException(int errorCode, String message, String source,
			String version, String location, String context, int line,
			String crystalVersion, Throwable e) {
		this(errorCode, message, source, version, location, context, line, e);

		ViewerUtils.setVersionInfo(crystalVersion, version);
	}

	public ViewerException(String message) {
		super(message);
	}

	public ViewerException(String message, Throwable e) {
		super(message, e);
	}

	public static ViewerException createViewerException(Throwable e) {
		if (e instanceof ViewerException) {
			return (ViewerException) e;
		}
		return new ViewerException(getErrorMessage(e), e);
	}

	public static ViewerException createViewerExceptionWithMessage(
			String message, Throwable e) {
		if (e instanceof ViewerException) {
			ViewerException ve = (ViewerException) e;
			return new ViewerException(ve.errorCode, message + "\n"
					+ ve.getMessage(), ve.source, ve.version, ve.location,
					ve.context, ve.line, ve.detail);
		}
		return new ViewerException(message, e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.inet.viewer.HasErrorCode#getErrorCode()
	 */
	public int getErrorCode() {
		return errorCode;
	}

    /**
     * The error contains a extended multi line message if the message contains a space and is longer than a predefiend size.
     * Like:<br>
     * <code>Could not find columns;Error Parsing: &quot;[Headline] _ABTEILUNGEN;&quot;;found:15<br>
&nbsp;&nbsp;FROM _ABTEILUNGEN;<br>
---------------^^<br>
&nbsp;E1:2 [Headline] _ABTEILUNGEN;</code> 
     * Otherwise the message is created from exception class name and message
     * 
     * @param t the throwable
     * @return the message
     */
	public static String getErrorMessage(Throwable t) {
		String msg = t.getLocalizedMessage();
		if (msg != null && msg.length() >= 20 && msg.indexOf(' ') >= 0) {
			return msg;
		}
		final String name = t.getClass().getName();
		String simpleName = name.substring(name.lastIndexOf('.') +1);
		if (t instanceof ViewerException || simpleName.equals("ReportException")) {
			if (msg == null) {
				msg = "";
			}
			return msg;
		}
		StringBuilder result = new StringBuilder();
		String[] names = simpleName.split("(?<=[a-z])(?=[A-Z])");
		for (String word : names) {
			if (!word.equals("Exception") || result.length() <= 0) {
				if (result.length() > 0) {
					result.append(" ");
				}
				result.append(word);
			}
		}
		if (msg != null) {
			result.append(": ").append(msg);
		}
		return result.toString();
	}

	/**
	 * The Constructor.
	 * 
	 * @param prompts
	 *            the prompts that are needed
	 */

	public ViewerException(PromptData[] prompts) {
		super("NeedsPrompts");
		setPrompts(prompts);
		setNeedPrompts(true);
		ViewerUtils.debug("Creating Viewer Exception - PROMPTS!");
	}

	/**
	 * Sets the prompts attribute of the ViewerException object
	 * 
	 * @param prompts
	 *            The new prompts value
	 */
	public void setPrompts(PromptData[] prompts) {
		this.prompts = prompts;
	}

	/**
	 * Gets the prompts attribute of the ViewerException object
	 * 
	 * @return The prompts value
	 */
	public PromptData[] getPrompts() {
		return this.prompts;
	}

	/**
	 * Sets the needPrompts attribute of the ViewerException object
	 * 
	 * @param val
	 *            The new needPrompts value
	 */
	public void setNeedPrompts(boolean val) {
		this.needPrompts = val;
	}

	/**
	 * Gets the needPrompts attribute of the ViewerException object
	 * 
	 * @return The needPrompts value
	 */
	public boolean isNeedPrompts() {
		return this.needPrompts;
	}
}
