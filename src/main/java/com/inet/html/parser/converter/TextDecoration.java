/*
 * Holds a set of text decorations as a bit mask: UNDERLINE is 1, OVERLINE is 2, LINE_THROUGH is 4,
 * and NONE is 0. KEY_MAP links each single bit to its keyword. It is read both when parsing CSS
 * words into the mask and when building the display string from a mask. Equality compares the mask
 * and the importance.
 */
package com.inet.html.parser.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies an element's text formatting.
 */
public class TextDecoration extends SingleAttributeValue {

	private int decoration;

	public static final int NONE = 0;

	public static final int UNDERLINE = 1;

	public static final int OVERLINE = 2;

	public static final int LINE_THROUGH = 4; // strike through

	/**
	 * The keys are single bits only. A combined mask is never a key, and getCompleteString splits
	 * it back into its bits.
	 */
	private static final HashMap<Integer, String> KEY_MAP = new HashMap<Integer, String>();

	static {
		KEY_MAP.put( NONE, "none" );
		KEY_MAP.put( UNDERLINE, "underline" );
		KEY_MAP.put( OVERLINE, "overline" );
		KEY_MAP.put( LINE_THROUGH, "line-through" );
	}

	/**
	 * Built by the no-arg constructor, so its mask is 0 and its string is "none".
	 */
	static final TextDecoration PARSER = new TextDecoration();

	/**
	 * constructor for the factory.
	 */
	public TextDecoration() {
		setString( KEY_MAP.get( NONE ) );
	}

	/**
	 * constructor for an explicit decoration
	 */
	public TextDecoration( int decoration ) {
		this.decoration = decoration;
		setString( getCompleteString( decoration ) );
	}

	/**
	 * The words always come out in the order underline, overline, line-through, whatever the input
	 * order was. For example, 5 gives "underline line-through".
	 */
	private String getCompleteString( int decoration ) {
		if( decoration == NONE ) {
			return KEY_MAP.get( NONE );
		}

		StringBuilder returnStrBld = new StringBuilder();

		if( ( decoration & UNDERLINE ) != 0 ) {
			returnStrBld.append( KEY_MAP.get( UNDERLINE ) ).append( " " );
		}
		if( ( decoration & OVERLINE ) != 0 ) {
			returnStrBld.append( KEY_MAP.get( OVERLINE ) ).append( " " );
		}
		if( ( decoration & LINE_THROUGH ) != 0 ) {
			returnStrBld.append( KEY_MAP.get( LINE_THROUGH ) ).append( " " );
		}
		// A mask with none of the three bits set, such as 8, leaves the builder empty and falls
		// back to "none".
		if( returnStrBld.length() > 0 ) {
			return returnStrBld.toString()
					.trim();
		} else {
			return KEY_MAP.get( NONE );
		}
	}

	/**
	 * @return the decoration for this text.
	 */
	public int getDecoration() {
		return decoration;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		String lowerC = value.toLowerCase();
		if( "inherit".equals( lowerC ) ) {
			return AttributeValue.INHERIT;
		}
		TextDecoration tdValue = new TextDecoration();

		int temp = 0;
		// Leading whitespace yields an empty first token, and that token matches no keyword.
		String[] valueStrings = lowerC.split( "\\s+" );

		//Iterate through decoration-keywords, if key-word is present in css-String, set
		//corresponding bitmask. 

		for( Map.Entry<Integer, String> entry : KEY_MAP.entrySet() ) {
			for( String valString : valueStrings ) {
				if( valString.equals( entry.getValue() ) ) {
					temp |= entry.getKey();
					break;
				}
			}
		}

		tdValue.decoration = temp;
		// The string keeps the lowercased input as written, not a rebuilt one, so spacing and word
		// order are preserved.
		tdValue.setString( lowerC );
		return tdValue;
	}

	@Override
	public boolean equals( Object obj ) {
		if( obj instanceof TextDecoration ) {
			TextDecoration other = (TextDecoration)obj;
			// Because only the mask counts, "overline underline" equals "underline overline" when
			// the importance matches.
			if( other.getDecoration() != this.getDecoration() ) {
				return false;
			}
			if( other.isImportant() != isImportant() ) {
				return false;
			}
			return true;
		}
		return false;
	}
}
