/*
 * Keeps an attribute value as plain text, unchanged. Both parse paths create a new instance on
 * each call, and the HTML path is never marked important.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

class StringValue extends HtmlAttribute {
	private String value;

	public StringValue( String value ) {
		this.value = value;
		setString( value );
	}

	/**
	 * This constructor is used only for PARSER, whose value stays null.
	 */
	private StringValue() {
		// for the factory
	}

	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		return parseCssValue( value, false );
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#parseCssValue(java.lang.String, boolean)
	 */
	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		StringValue val = new StringValue( value );
		val.setImportant( isImportant );
		return val;
	}

	static final StringValue PARSER = new StringValue();

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof StringValue ) ) {
			return false;
		}
		StringValue other = (StringValue)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		// Two null values are equal. Otherwise both values must be non-null and equal with case
		// counted, and the importance must match.
		if( value == null && other.value == null ) {
			return true;
		}
		if( value == null && other.value != null || value != null && other.value == null ) {
			return false;
		}
		return value.equals( other.value );
	}
}
