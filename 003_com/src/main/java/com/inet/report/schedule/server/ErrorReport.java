package com.inet.report.schedule.server;

import com.inet.report.schedule.Messages;

import java.util.ArrayList;

/**
 * Collects error messages and renders them as HTML panels.
 */
public class ErrorReport {
	private String errorType;
	private ArrayList<String> errorMessages = new ArrayList<String>();

	/**
	 * Initialize errors to use unknown errors.
	 */
	{
		errorType = Messages.getMsg("ERR_Type_Unknown");
	}

	/**
	 * Add single error messages based on error type and message. This method ignores
	 * messages which are empty or <code>null</code>. The last inserted errorType
	 * will be taken to describe task errors in total.
	 *
	 * @param type    Description error type.
	 * @param message Message.
	 */
	void addMessage(String type, String message) {

		if (message != null && message.length() > 0) {
			errorType = type;
			errorMessages.add(message);
		}
	}

	/**
	 * Add multiple errors to collect. The last errorType will be taken if the
	 * messages array is not null and the length is greater than zero.
	 *
	 * @param type Description error type.
	 * @param messages Message array.
	 */
	void addMessages(String type, String[] messages) {

		if (messages != null) {
			for (int i = 0; i < messages.length; i++) {
				addMessage(type, messages[i]);
			}
		}
	}

	/**
	 * Get the error message count. This message count is calculated of the
	 * inserted and collected {@link #addMessage(String, String)} or
	 * {@link #addMessages(String, String[])} message count. So the error count
	 * will be "1" if only one message is added.
	 *
	 * @return the count of collected error messages.
	 */
	int getErrorCount() {

		return errorMessages.size();
	}

	/**
	 * Get a large error panel with an error type and description. This type
	 * will be the same until a new error type will be added or the errorType
	 * will be reset.
	 * <p>
	 * Example:<br>
	 * <p>
	 * <PRE>
	 * +-------------+
	 * | Error Type  |
	 * | Error Text  |
	 * +-------------+
	 * </PRE>
	 *
	 * @return HTML representation of error panel.
	 */
	String toHtmlPanel() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<table bgcolor=\"#FFDDDD\" border=\"1\" width=\"100%\" height=\"70%\" "
		        + "cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td >"
		        + "<font size=\"+1\">");
		buffer.append("<p><b>");
		buffer.append(errorType);
		buffer.append("</b><p></font>");
		for (int i = 0; i < errorMessages.size(); i++) {
			buffer.append(errorMessages.get(i) + "<br>");
		}
		buffer.append("");
		buffer.append("</td></tr></table>");
		return buffer.toString();
	}

	/**
	 * Get a small error panel with an error type and description. This
	 * type will be the same until a new error type will be added or the
	 * errorType will be reset.
	 * <p>
	 * Example:<br>
	 * <p>
	 * <PRE>
	 * +---------------+
	 * | Multiple [2]: |
	 * | Error Text    |
	 * | Error Text    |
	 * +---------------+
	 * </PRE>
	 *
	 * @return HTML representation of error panel.
	 */
	String toHtmlCompactPanel() {

		if (errorMessages.size() > 1) {
			errorType = Messages.getMsg("ERR_Type_Multiple", new Integer[] {
				new Integer(errorMessages.size())
			});
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table bgcolor=\"#FFDDDD\" border=\"1\" cellspacing=\"0\" bordercolor=\"#FF0000\" "
		        + "cellpadding=\"10\"><tr><td ><font color=\"#FF0000\"><b>");
		buffer.append(errorType);
		buffer.append("</b><br>");
		for (int i = 0; i < errorMessages.size(); i++) {
			buffer.append(errorMessages.get(i) + "<br>");
		}
		buffer.append("</font>");
		buffer.append("</td></tr></table>");
		return buffer.toString();
	}
}
