package com.inet.html.parser.converter;

import java.util.Hashtable;

/**
 * Modes of the CSS attribute position.
 */
public class Position extends SingleAttributeValue {

	/**
	 * Default.
	 */
	public static final byte STATIC = 0;

	/**
	 * The element is positioned relative to its normal position, so "left:20" adds 20 pixels to the element's LEFT position.
	 */
	public static final byte RELATIVE = 1;

	/**
	 * The element is positioned relative to its first positioned (not static) ancestor element.
	 */
	public static final byte ABSOLUTE = 2;

	/**
	 * The element is positioned relative to the browser window.
	 */
	public static final byte FIXED = 3;

	/**
	 * Holds one shared instance per keyword, and parseCssValue returns these instances directly unless the
	 * declaration is important.
	 */
	private static final Hashtable<String, Position> MAP = new Hashtable<String, Position>();

	private static void factory( String key, byte value ) {
		Position start = new Position();
		start.setString( key );
		start.value = value;
		MAP.put( key, start );
	}

	static {
		factory( "static", STATIC );
		factory( "relative", RELATIVE );
		factory( "absolute", ABSOLUTE );
		factory( "fixed", FIXED );
	}

	private byte value;

	/**
	 * @return the position of the element.
	 */
	public byte getPosition() {
		return value;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		// Matching ignores case, e.g. "Absolute" gives ABSOLUTE. Unknown keywords give null, and a
		// null value throws.
		Position shared = MAP.get( value.toLowerCase() );
		if( shared == null || !isImportant ) {
			return shared;
		}
		Position result = new Position();
		result.setString( value.toLowerCase() );
		result.value = shared.value;
		return result;
	}

	/**
	 * Static initializers run in textual order, so this must follow the block that fills MAP or it
	 * is null.
	 */
	static final Position PARSER = MAP.get( "static" );

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof Position ) ) {
			return false;
		}
		Position other = (Position)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		// The keyword string plays no part in equality.
		return value == other.value;
	}
}
