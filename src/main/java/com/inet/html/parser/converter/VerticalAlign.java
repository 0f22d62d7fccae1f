package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.Hashtable;

/**
 * Modes of the CSS attribute vertical align.
 */
public class VerticalAlign extends HtmlAttribute {

	/**
	 * (default) Aligns the element on the parent's baseline
	 */
	public static final byte BASELINE = 1;

	/**
	 * Lowers the element to the position for subscripts of the parent element
	 */
	public static final byte SUB = 3;

	/**
	 * Raises the element to the position for superscripts of the parent element.
	 */
	public static final byte SUPER = 4;

	/**
	 * Aligns the top of the element with the top of the tallest element on the line.
	 */
	public static final byte TOP = 7;

	/**
	 * Aligns the top of the element with the top of the parent element's font.
	 */
	public static final byte TEXT_TOP = 5;

	/**
	 * Aligns the middle of the element with the baseline plus half the x-height of the parent.
	 */
	public static final byte MIDDLE = 2;

	/**
	 * Aligns the bottom of the element with the bottom of the lowest element on the line.
	 */
	public static final byte BOTTOM = 8;

	/**
	 * Aligns the bottom of the element with the bottom of the parent element's font.
	 */
	public static final byte TEXT_BOTTOM = 6;

	/**
	 * Holds one shared instance per keyword, and both parse methods return these instances
	 * directly unless the CSS declaration is important.
	 */
	private static final Hashtable<String, VerticalAlign> MAP = new Hashtable<String, VerticalAlign>();

	private static void factory( String key, byte value ) {
		VerticalAlign start = new VerticalAlign();
		start.setString( key );
		start.value = value;
		MAP.put( key, start );
	}

	static {
		factory( "baseline", BASELINE );
		factory( "sub", SUB );
		factory( "super", SUPER );
		factory( "top", TOP );
		factory( "text-top", TEXT_TOP );
		factory( "middle", MIDDLE );
		factory( "bottom", BOTTOM );
		factory( "text-bottom", TEXT_BOTTOM );
	}

	private byte value;

	/**
	 * @return the align for the element.
	 */
	public byte getAlign() {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
	 */
	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		// This HTML form guards against null, while the CSS form below throws on null.
		if( value == null ) {
			return null;
		}
		// The value is lower-cased, so "Middle" matches MIDDLE (2). Unknown keywords give null.
		return MAP.get( value.toLowerCase() );
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		VerticalAlign shared = MAP.get( value.toLowerCase() );
		if( shared == null || !isImportant ) {
			return shared;
		}
		VerticalAlign copy = new VerticalAlign();
		copy.setString( value.toLowerCase() );
		copy.value = shared.value;
		return copy;
	}

	/**
	 * This must follow the static block, because static initializers run in textual order and MAP
	 * is filled there.
	 */
	static final VerticalAlign PARSER = MAP.get( "baseline" );

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof VerticalAlign ) ) {
			return false;
		}
		VerticalAlign other = (VerticalAlign)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		// Equality uses the mode and importance, not the keyword string.
		return value == other.value;
	}
}
