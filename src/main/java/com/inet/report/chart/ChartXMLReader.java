/*
 * Copies characters from a reader up to and including a closing tag, prefixed by the matching
 * opening tag, so that one element can be parsed on its own.
 */
package com.inet.report.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ChartXMLReader {
	
	private final String startToken;
	private final String endToken;
	
	
	public ChartXMLReader(String tagName) {
		startToken = '<' + tagName +'>';
		endToken = "</" + tagName +'>';
	}
	
	
	public StringReader getStringReader(BufferedReader reader) throws IOException{

		StringBuilder sb = new StringBuilder();
		sb.append(startToken);

		char c;

		do {

			c = (char) reader.read();
			sb.append(c);

		} while (c != '\uffff' && checkOfChart(sb));

		return new StringReader(sb.toString());
	}

	private boolean checkOfChart(StringBuilder sb) {

		if (sb.length() >= endToken.length() && sb.charAt(sb.length() - 1) == '>') {

			String token = sb.substring(sb.length() - endToken.length(), sb.length());
			if (token.equals(endToken))
				return false;
		}

		return true;
	}
	
}
