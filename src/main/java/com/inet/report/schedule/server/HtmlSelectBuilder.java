package com.inet.report.schedule.server;

import java.util.Properties;

/**
 * A HtmlSelectBuilder is used to create small HTML select code segments in a String less effort prone manner.
 * </p>Example Usage:
 * <p>
 * <PRE>
 *  HtmlSelectBuilder.renderSelect(buffer, new String[] { &quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot; }, new String[] { &quot;AB&quot;,
 *          &quot;CD&quot;, &quot;EF&quot; }, 0, props);
 * </PRE>
 *
 */
public class HtmlSelectBuilder {

	/*
	 * HTML protocol fun block
	 */
	private final static char TAGSTART = '<', TAGEND = '>', TAGCLOSE = '/';

	private final static char WHITESPACE = ' ';

	private final static char EQUALS = '=', QUOTE = '"';

	private final static String NL = "\r\n";

	private final static String TAG_SELECT = "select ", TAG_DISABLED = " disabled ", TAG_OPTION = "option ", HTML_VALUE = "value",
	        HTML_SELECTED = "selected";

	private final static String HTML_WHITESPACE = "&nbsp;";

	/**
	 * Create a html select code segment an im memory Appendable.
	 * 
	 * @param buffer
	 *            the StringBuffer to append to
	 * @param values
	 *            the selectable values, must have same length as labels
	 * @param labels
	 *            their labels to display, must have same length as values
	 * @param selectedID
	 *            the index of the element to select on creation
	 * @param props
	 *            the props to apply the given Select
	 */
	public final static void renderSelect(StringBuffer buffer, String[] values, String[] labels, int selectedID, Properties props) {
		renderSelect(buffer, values, labels, selectedID, props, false, new boolean[labels.length]);
	}

	/**
	 * Create a html select code segment an im memory Appendable.
	 * 
	 * @param buffer
	 *            the StringBuffer to append to
	 * @param values
	 *            the selectable values, must have same length as labels
	 * @param labels
	 *            their labels to display, must have same length as values
	 * @param selectedID
	 *            the index of the element to select on creation
	 * @param props
	 *            the props to apply the given Select
	 * @param grayOut
	 *            the rendered Select is disabled
	 * @param grayedBits
	 *            all bits toggle some subset of values to disabled =greyedOut
	 */
	public final static void renderSelect(StringBuffer buffer, String[] values, String[] labels, int selectedID, Properties props,
	        boolean grayOut, boolean[] grayedBits) {
		/*
		 * open select tag
		 */
		openTag(buffer, TAG_SELECT, props, grayOut);
		/*
		 * making individual selection options
		 */
		for (int p = 0; p < values.length; p++) {
			buffer.append(TAGSTART).append(TAG_OPTION).append(WHITESPACE);
			if (selectedID == p) {
				buffer.append(HTML_SELECTED).append(WHITESPACE);
			}
			buffer.append(HTML_VALUE).append(EQUALS).append(QUOTE).append(values[p]).append(QUOTE);
			if (grayedBits[p]) {
				buffer.append(TAG_DISABLED);
			}
			buffer.append(TAGEND);
			buffer.append(labels[p]);
			closeTag(buffer, TAG_OPTION);
			buffer.append(NL);
		}
		/*
		 * closing select tag
		 */
		closeTag(buffer, TAG_SELECT);
		buffer.append(NL);
	}

	/**
	 * Build a number selection
	 * 
	 * @param min
	 *            lowest
	 * @param max
	 *            highest
	 * @param name
	 *            and id
	 * @param selectedValue
	 *            the index of the selected entry
	 * @param indent
	 *            number of non-breaking spaces before each label
	 * @return the number select on demand
	 */
	public final static String buildNumberSelect(int min, int max, String name, int selectedValue, int indent) {
		StringBuffer buffer = new StringBuffer(40 * (max - min));
		String[] values = new String[max - min + 1];
		String[] labels = new String[max - min + 1];
		String ws = "";
		int digits = Integer.toString(max).length();
		for (int n = 0; n < indent; n++) {
			ws += HTML_WHITESPACE;
		}
		for (int p = 0; p < values.length; p++) {
			values[p] = Integer.toString(p + min);
			String tmp = values[p];
			while (tmp.length() < digits) {
				tmp = "0" + tmp;
			}
			labels[p] = ws + tmp;
		}
		Properties props = new Properties();
		props.put("id", name);
		props.put("name", name);
		renderSelect(buffer, values, labels, selectedValue, props);
		return buffer.toString();
	}

	/**
	 * Opens an XML/HTML tag <code><tag></code> with the given attributes
	 * 
	 * @param targetBuffer
	 *            buffer for tag creation
	 * @param tag
	 *            the tag to create
	 * @param props
	 *            the attributes of the tag
	 * @param disabled
	 *            whether the tag gets the disabled attribute
	 */
	private static void openTag(StringBuffer targetBuffer, String tag, Properties props, boolean disabled) {
		targetBuffer.append(TAGSTART).append(tag);
		/*
		 * filling the attribute region
		 */
		Object[] propsKeyArr = props.keySet().toArray();
		for (int a = 0; propsKeyArr != null && a < propsKeyArr.length; a++) {
			targetBuffer.append(WHITESPACE).append(propsKeyArr[a]).append(EQUALS).append(QUOTE)
			        .append(props.getProperty((String) propsKeyArr[a])).append(QUOTE).append(WHITESPACE);
		}
		/*
		 * fills attribute disabled
		 */
		if (disabled) {
			targetBuffer.append(TAG_DISABLED);
		}
		targetBuffer.append(TAGEND);
	}

	/**
	 * Closes an XML/HTML tag <code></tag></code>
	 * 
	 * @param targetBuffer
	 *            buffer for tag creation
	 * @param tag
	 *            the tag to close
	 */
	private static void closeTag(StringBuffer targetBuffer, String tag) {
		targetBuffer.append(TAGSTART).append(TAGCLOSE).append(tag).append(TAGEND);
	}
}
