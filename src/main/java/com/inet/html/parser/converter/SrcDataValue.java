/*
 * Holds an image source written as a CSS url(...) or as an HTML data: URI, and prints it back in
 * url(...) form. Any other input is handed to UriValue for CSS or to UrlValue for HTML.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

public class SrcDataValue extends HtmlAttribute {

	private boolean isCSSattribute;

	public void setRawData( String rawData ) {
		setString( rawData );
	}

	public void setCSSattribute( boolean isCSSattribute ) {
		this.isCSSattribute = isCSSattribute;
	}

	@Override
	public String toString() {
		// When the flag is set, the raw text is wrapped, so "data:x" from HTML prints as
		// "url(data:x)".
		return isCSSattribute ? "url(" + super.toString() + ")" : super.toString();
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		String trim = value.toLowerCase();
		// The prefix test ignores letter case, and the end is the last ')' in the original text.
		// For example, "url('a.png')" unwraps to a.png once its matching quotes are removed.
		int indexStop = trim.startsWith( "url(" ) ? value.lastIndexOf( ')' ) : -1;
		if( indexStop > 0 ) {
			String unwrapped = value.substring( 4, indexStop ).trim();
			if( unwrapped.length() >= 2 ) {
				char first = unwrapped.charAt( 0 );
				char last = unwrapped.charAt( unwrapped.length() - 1 );
				if( first == last && ( first == '\'' || first == '"' ) ) {
					unwrapped = unwrapped.substring( 1, unwrapped.length() - 1 );
				}
			}
			SrcDataValue value2 = new SrcDataValue();
			value2.setString( unwrapped );
			value2.isCSSattribute = true;
			return value2;
		}
		UriValue uri = new UriValue();
		uri.parseCssValue( value, isImportant );
		return uri;
	}

	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		// The "data:" prefix is compared exactly, so a null value or "DATA:" falls through to
		// UrlValue.
		if( value != null && value.startsWith( "data:" ) ) {
			SrcDataValue value2 = new SrcDataValue();
			value2.setString( value );
			value2.isCSSattribute = true;
			return value2;
		}
		return new UrlValue( value );
	}

}
