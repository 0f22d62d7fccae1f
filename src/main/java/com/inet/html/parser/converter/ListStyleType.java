/*
 * Turns list-style-type keywords from CSS, and list type codes from HTML attributes, into numeric
 * type constants. A static map is filled at class load with one shared instance per CSS keyword.
 * The CSS parser returns these shared instances, or a fresh copy when the declaration is
 * important. The HTML parser builds a new instance on each call. Equality looks only at the type
 * and the importance, so an alias keyword and its main keyword compare equal.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.Hashtable;

public class ListStyleType extends HtmlAttribute {

	/**
	 * The constants run from 0 for DISC up to 18 for NONE, each one more than the one before, so
	 * inserting a constant shifts the numbers of every constant after it.
	 */
	public static final int DISC = 0;
	public static final int CIRCLE = DISC + 1;
	public static final int SQUARE = CIRCLE + 1;
	public static final int DECIMAL = SQUARE + 1;
	public static final int DECIMAL_LEADING_ZERO = DECIMAL + 1;
	public static final int LOWER_ROMAN = DECIMAL_LEADING_ZERO + 1;
	public static final int UPPER_ROMAN = LOWER_ROMAN + 1;
	public static final int HEBREW = UPPER_ROMAN + 1;
	public static final int GEORGIAN = HEBREW + 1;
	public static final int ARMENIAN = GEORGIAN + 1;
	public static final int CJK_IDEOGRAPHIC = ARMENIAN + 1;
	public static final int HIRAGANA = CJK_IDEOGRAPHIC + 1;
	public static final int KATAKANA = HIRAGANA + 1;
	public static final int HIRAGANA_IROHA = KATAKANA + 1;
	public static final int KATAKANA_IROHA = HIRAGANA_IROHA + 1;
	public static final int LOWER_LATIN = KATAKANA_IROHA + 1;
	public static final int UPPER_LATIN = LOWER_LATIN + 1;
	public static final int LOWER_GREEK = UPPER_LATIN + 1;
	public static final int NONE = LOWER_GREEK + 1;

	/**
	 * Holds one of the type constants above, and is set by the factory and by both parse methods.
	 */
	private int type;

	private static final Hashtable<String, ListStyleType> MAP = new Hashtable<String, ListStyleType>();

	static {
		factory( "disc", DISC );
		factory( "circle", CIRCLE );
		factory( "square", SQUARE );
		factory( "decimal", DECIMAL );
		factory( "decimal-leading-zero", DECIMAL_LEADING_ZERO );
		factory( "lower-roman", LOWER_ROMAN );
		factory( "upper-roman", UPPER_ROMAN );
		factory( "hebrew", HEBREW );
		factory( "georgian", GEORGIAN );
		factory( "armenian", ARMENIAN );
		factory( "cjk-ideographic", CJK_IDEOGRAPHIC );
		factory( "hiragana", HIRAGANA );
		factory( "katakana", KATAKANA );
		factory( "hiragana-iroha", HIRAGANA_IROHA );
		factory( "katakana-iroha", KATAKANA_IROHA );
		factory( "lower-latin", LOWER_LATIN );
		// Each alias gets its own map entry and instance with the same type as the main keyword,
		// but it keeps the alias as its string.
		factory( "lower-alpha", LOWER_LATIN );
		factory( "upper-latin", UPPER_LATIN );
		factory( "upper-alpha", UPPER_LATIN );
		factory( "lower-greek", LOWER_GREEK );
		factory( "none", NONE );
	}

	/**
	 * Builds one shared instance and stores it under its keyword. A second call with the same key
	 * would replace the earlier entry.
	 */
	private static void factory( String key, int value ) {
		ListStyleType start = new ListStyleType();
		start.type = value;
		start.setString( key );
		MAP.put( key, start );
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		final AttributeValue ret;
		// Matches "inherit" in any letter case and returns the shared INHERIT marker, not a
		// ListStyleType.
		if( "inherit".equalsIgnoreCase( value ) ) {
			ret = AttributeValue.INHERIT;
		} else {
			// This lookup is case-sensitive, unlike the "inherit" test, so unknown or upper-case
			// keywords give null. An important value gets its own copy, so the shared map
			// instance is not changed.
			ListStyleType shared = MAP.get( value );
			if( shared == null || !isImportant ) {
				ret = shared;
			} else {
				ListStyleType copy = new ListStyleType();
				copy.type = shared.type;
				copy.setString( value );
				ret = copy;
			}
		}
		return ret;
	}

	public int getType() {
		return type;
	}

	/**
	 * This must stay below the static block. Static initializers run in textual order, so placed
	 * above it this line would read an empty map and get null.
	 */
	static final ListStyleType PARSER = MAP.get( "decimal" );

	/**
	 * The keyword string is ignored here, so "lower-alpha" and "lower-latin" are equal when their
	 * importance matches.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof ListStyleType ) ) {
			return false;
		}
		ListStyleType other = (ListStyleType)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		return type == other.type;
	}

	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		int type;
		// The bullet names match in any letter case, and "disk" is also accepted as DISC. The
		// numbering codes are compared exactly, because case picks the type: "a" gives LOWER_LATIN
		// and "A" gives UPPER_LATIN. Any other text, and null, gives null.
		if( "disc".equalsIgnoreCase( value ) || "disk".equalsIgnoreCase( value ) ) {
			type = DISC;
		} else if( "circle".equalsIgnoreCase( value ) ) {
			type = CIRCLE;
		} else if( "square".equalsIgnoreCase( value ) ) {
			type = SQUARE;
		} else if( "1".equals( value ) ) {
			type = DECIMAL;
		} else if( "a".equals( value ) ) {
			type = LOWER_LATIN;
		} else if( "A".equals( value ) ) {
			type = UPPER_LATIN;
		} else if( "i".equals( value ) ) {
			type = LOWER_ROMAN;
		} else if( "I".equals( value ) ) {
			type = UPPER_ROMAN;
		} else {
			return null;
		}
		// The string keeps the attribute text as given, so "disk" keeps "disk" as its string while
		// its type is DISC.
		ListStyleType listType = new ListStyleType();
		listType.type = type;
		listType.setString( value );
		return listType;
	}
}
