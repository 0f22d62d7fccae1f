package com.inet.html.parser.converter;

import java.util.Hashtable;

/**
 * Modes of the CSS attribute overflow.
 */
public class Overflow extends SingleAttributeValue {

	/**
	 * Default.
	 */
	public static final byte AUTO = 0;

	/**
	 * The overflow is not clipped. It renders outside the element's box.
	 */
	public static final byte VISIBLE = 1;

	/**
	 * The overflow is clipped, and the rest of the content will be invisible.
	 */
	public static final byte HIDDEN = 2;

	/**
	 * The overflow is clipped, but a scroll-bar is added to see the rest of the content.
	 */
	public static final byte SCROLL = 3;

	/**
	 * Holds one shared instance per keyword. Lookups return these instances, not copies.
	 */
	private static final Hashtable<String, Overflow> MAP = new Hashtable<String, Overflow>();

	private static void factory( String key, byte value ) {
		Overflow start = new Overflow();
		start.setString( key );
		start.value = value;
		MAP.put( key, start );
	}

	static {
		factory( "auto", AUTO );
		factory( "visible", VISIBLE );
		factory( "hidden", HIDDEN );
		factory( "scroll", SCROLL );
	}

	private byte value;

	/**
	 * @return get the overflow mode
	 */
	public byte getOverflow() {
		return value;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		// The value is lower-cased first, so "HIDDEN" matches. Unknown keywords give null, and a
		// null value throws.
		Overflow shared = MAP.get( value.toLowerCase() );
		if( shared == null || !isImportant ) {
			return shared;
		}
		Overflow copy = new Overflow();
		copy.setString( value.toLowerCase() );
		copy.value = shared.value;
		return copy;
	}

	/**
	 * This must stay below the static block that fills MAP; placed above it, PARSER would be null.
	 */
	static final Overflow PARSER = MAP.get( "auto" );

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof Overflow ) ) {
			return false;
		}
		Overflow other = (Overflow)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		// Only the mode and importance are compared, not the stored string.
		return value == other.value;
	}
}
