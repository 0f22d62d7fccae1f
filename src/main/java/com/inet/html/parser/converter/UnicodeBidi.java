/*
 * Turns unicode-bidi keywords into one of three byte modes. CSS and HTML text are parsed the same
 * way, and each call gives a new instance.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

public class UnicodeBidi extends HtmlAttribute {
	static final UnicodeBidi PARSER = new UnicodeBidi();

	// modes
	public static final byte NORMAL = 0;

	public static final byte EMBED = 1;

	public static final byte OVERRIDE = 2;

	/**
	 * Left at 0, which is NORMAL, on the shared PARSER.
	 */
	private byte value;

	/**
	 * @return the value of the attribute unicode-bidi
	 */
	public byte getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
	 */
	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		return parseCssValue( value, false );
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		UnicodeBidi spacingValue = new UnicodeBidi();
		// The text is lowercased without trimming. Unknown words, surrounding spaces and "inherit"
		// all give null.
		String trim = value.toLowerCase();
		if( trim.equals( "normal" ) ) {
			spacingValue.value = NORMAL;
		} else if( trim.equals( "embed" ) ) {
			spacingValue.value = EMBED;
		} else if( trim.equals( "bidi-override" ) ) {
			spacingValue.value = OVERRIDE;
		} else {
			return null;
		}
		spacingValue.setString( trim );
		return spacingValue;
	}
}
