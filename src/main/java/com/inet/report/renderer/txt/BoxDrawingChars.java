package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;

/**
 * Defines the box drawing characters and the functionality to get them
 *
 */
public class BoxDrawingChars  {

	// characters for single lines, indexed by the character code
	private static final char[] UNICODE_SINGLE_CHARS = new char[]{
			' ',
			'\u2500',
			'\u2502',
			'\u2518',
			'\u2500',
			'\u2500',
			'\u2514',
			'\u2534',
			' ',
			'\u2510',
			'\u2502',
			'\u2524',
			'\u250c',
			'\u252c',
			'\u251c',
			'\u253c'
	};

	// ASCII fallback, indexed by the character code
	private static final char[] ASCII_CHARS = new char[]{
			' ',
			'-',
			'|',
			'+',
			'-',
			'-',
			'+',
			'+',
			' ',
			'+',
			'|',
			'+',
			'+',
			'+',
			'+',
			'+'
	};

	// characters for double lines, indexed by the character code
	private static final char[] UNICODE_DOUBLE_CHARS = new char[]{
			' ',
			'\u2550',
			'\u2551',
			'\u255D',
			'\u2550',
			'\u2550',
			'\u255A',
			'\u2569',
			' ',
			'\u2557',
			'\u2551',
			'\u2563',
			'\u2554',
			'\u2566',
			'\u2560',
			'\u256C'
	};
	/**
	 * Every table has 16 entries. getChar does no range check, so a code outside 0 to 15 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final char[] singleLineChars;
	private final char[] doubleLineChars;
	/**
	 * Creates a new instance.
	 *
	 * @param encoding used encoding. If the encoding supports the Unicode box drawing characters
	 * then these are used.
	 */
	/*package*/ BoxDrawingChars(CharEncoding encoding) {
		// The Unicode table is used only if none of its characters encodes to a '?' first byte.
		// Otherwise the ASCII table is used.
		singleLineChars = supportsEncoding(UNICODE_SINGLE_CHARS, encoding) ? UNICODE_SINGLE_CHARS : ASCII_CHARS;
		// Double lines fall back to the single-line table, which may itself be ASCII.
		doubleLineChars = supportsEncoding(UNICODE_DOUBLE_CHARS, encoding) ? UNICODE_DOUBLE_CHARS : singleLineChars;
	}

	private boolean supportsEncoding(char[] chars, CharEncoding encoding) {
		for(char c : chars) {
			// Only the first encoded byte is checked, and '?' is taken to mean the character could
			// not be mapped.
			if(encoding.get(c)[0] == '?') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the specified character.
	 *
	 * @param code character code
	 * @param doubleLine <code>true</code> creates a double line
	 * @return the character
	 */
	char getChar( int code, boolean doubleLine)
	{
		return doubleLine ? doubleLineChars[code] : singleLineChars[code];
	}

}
