package com.inet.viewer.exportdlg.check;

import com.inet.viewer.i18n.a;

import java.util.Hashtable;

/**
 * Password checker class. Checks if the password is valid or not.
 */
public class PasswordChecker {

	public final static String AES128 = "aes-128";

	public final static String AES256 = "aes-256";

	private final static char[] whitespaceChars = //
	{
		'\u00A0', // Non-breaking space
		'\u1680', // Ogham space mark
		'\u2000', // EN QUAD
		'\u2001', // EM QUAD
		'\u2002', // EN SPACE
		'\u2003', // EM SPACE
		'\u2004', // THREE-PER-EM SPACE
		'\u2005', // FOUR-PER-EM SPACE
		'\u2006', // SIX-PER-EM SPACE
		'\u2007', // FIGURE SPACE
		'\u2008', // PUNCTUATION SPACE
		'\u2009', // THIN SPACE
		'\u200A', // HAIR SPACE
		'\u200B', // Zero-width space
		'\u202F', // Narrow no-break space
		'\u205F', // MEDIUM MATHEMATICAL SPACE
		'\u3000'  // Ideographic space
	};

	private final static char[] ignorableChars = //
	{
		'\u00AD', // Soft hyphen
		'\u034F', // Combining grapheme joiner
		'\u1806', // Mongolian todo soft hyphen
		'\u180B', // Mongolian free variation selector one
		'\u180C', // Mongolian free variation selector two
		'\u180D', // Mongolian free variation selector three
		'\u200B', // Zero-width space
		'\u200C', // Zero-width non-joiner
		'\u200D', // Zero-width joiner
		'\u2060', // Word joiner
		'\uFE00', // Variation selector 1
		'\uFE01', // Variation selector 2
		'\uFE02', // Variation selector 3
		'\uFE03', // Variation selector 4
		'\uFE04', // Variation selector 5
		'\uFE05', // Variation selector 6
		'\uFE06', // Variation selector 7
		'\uFE07', // Variation selector 8
		'\uFE08', // Variation selector 9
		'\uFE09', // Variation selector 10
		'\uFE0A', // Variation selector 11
		'\uFE0B', // Variation selector 12
		'\uFE0C', // Variation selector 13
		'\uFE0D', // Variation selector 14
		'\uFE0E', // Variation selector 15
		'\uFE0F', // Variation selector 16
		'\uFEFF'  // Zero width non-breaking space
	};

	private static char[] controlRangeChars = { '\u02D8', '\u02C7', '\u02C6',
	                                            '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC', };

	private static char[] upperRangeChars = {
	                                          '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
	                                          '\u2039', '\u203a', '\u2212', '\u2030', '\u201e', '\u201c', '\u201d', '\u2018',
	                                          '\u2019', '\u201a', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160',
	                                          '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017e', '\0',
	                                          '\u20AC' };

	private static Hashtable<Character, Character> charMap;

	/**
	 * Check and prepare the password for the given encryption level.
	 *
	 * @param password
	 *          The password to check.
	 * @param encryptionLevel
	 *          {@link #AES128} for the 128-Bit check, otherwise the 256-Bit check is used
	 *
	 * @return The prepared password.
	 */
	public static String prepareString( String password, String encryptionLevel ) {
		if( AES128.equals( encryptionLevel ) ) {
			return checkString128( password );
		}
		return checkString256( password );
	}

	/**
	 * The {@code checkString128} method handles the password for 128-Bit Encryption. Checks if only WinAnsi-Chars are used.
	 *
	 * @param string
	 *          -> User entered password.
	 * @return the New password with only the visible characters
	 * @throws IllegalArgumentException
	 *           -> error Message
	 */
	public static String checkString128( String string ) throws IllegalArgumentException {

		// create the map first time we call the method
		int c;
		// The map is built lazily on the first call and then reused by every later call.
		if( charMap == null ) {
			charMap = new Hashtable<>();
			for( c = 0; c <= 255; c++ ) {
				Character winChar = new Character( toWinAnsi( (char)c ) );
				Character intChar = new Character( (char)c );
				charMap.put( winChar, intChar );
			}
		}

		StringBuffer sb = new StringBuffer();

		int i;
		StringBuffer invalidCharPositions = null;
		boolean invalidCharErrorMessage = false;

		for( i = 0; i < string.length(); i++ ) {
			char char_ = string.charAt( i );

			Character replacement = charMap.get( new Character( char_ ) );
			if( replacement == null ) {
				if( invalidCharPositions == null ) {
					invalidCharPositions = new StringBuffer();
				} else {
					invalidCharPositions.append( ',' );
					// Becomes true from the second invalid character on, which selects the plural
					// message. Positions are 1-based, for example "2,5".
					invalidCharErrorMessage = true;
				}
				invalidCharPositions.append( i + 1 );
				continue;
			}
			// The output holds byte values 0..255 as chars, not the characters that were typed.
			sb.append( replacement.charValue() );
		}
		if( invalidCharPositions != null ) {
			throwInvalidChars( invalidCharPositions, invalidCharErrorMessage );
		}
		return sb.toString();
	}

	/**
	 * The {@code toWinAnsi} method helps the {@code checkString128} method to build valid WinAnsi-Chars.
	 *
	 * @param ch
	 *          -> char which have to be replaced
	 * @return the New Char (should be a WinAnsi-Char)
	 */
	private static char toWinAnsi( char ch ) {
		// 0..23 and 32..127 map to themselves. 24..31 index the 8 controlRangeChars, and 128..160
		// index the 33 upperRangeChars.
		if( ch < 24 ) {
			return ch;
		}

		if( ch < 32 ) {
			return controlRangeChars[ch - 24];
		}

		if( ch < 128 ) {
			return ch;
		}

		if( ch <= 160 ) {
			return upperRangeChars[ch - 128];
		}

		if( ch > 160 && ch <= 255 ) {
			return ch;
		}
		// Never reached for c in 0..255, the only values the map loop passes.
		return 0;
	}

	/**
	* The {@code checkString256} method handles the password for 256-Bit Encryption. Rejects control, format, private use,
	* noncharacter, surrogate, special, ideographic description, bidi control and tag characters.
	*
	* @param string
	*        -> User entered password.
	* @return the New password with only the visible characters
	* @throws IllegalArgumentException
	*         -> error Message
	*/
	public static String checkString256( String string ) throws IllegalArgumentException {
		int i;
		StringBuffer result = new StringBuffer();
		boolean invalidCharErrorMessage = false;
		StringBuffer notAllowedChars = null;
		char currentChar; // -> char at position i

		for( i = 0; i < string.length(); i++ ) {
			// Positions of every rejected character are collected before anything is thrown, so
			// the message lists all of them.
			currentChar = string.charAt( i );

			// check forbidden chars
			if( isControl( currentChar ) || isInvisibleOrFormat( currentChar )
					|| Character.getType( currentChar ) == Character.PRIVATE_USE
					|| isNoncharacter( currentChar ) || Character.getType( currentChar ) == Character.SURROGATE
					|| isSpecials( currentChar ) || isIdeographicDescription( currentChar ) || isBidiControl( currentChar )
					|| isTag( currentChar ) ) {

				if( notAllowedChars == null ) {
					notAllowedChars = new StringBuffer();
				} else {
					invalidCharErrorMessage = true;
					notAllowedChars.append( ',' );
				}
				notAllowedChars.append( i + 1 );
				continue;
			}

			// check char replacements
			if( contains( currentChar, whitespaceChars ) ) {
				result.append( ' ' );
			} else if( contains( currentChar, ignorableChars ) ) {
				continue;
			} else {
				result.append( currentChar );
			}
		}
		// check if any invalid chars are used and print the char positions
		if( notAllowedChars != null ) {
			throwInvalidChars( notAllowedChars, invalidCharErrorMessage );
		}

		// check necessary conditions
		if( directionCheck( result ) != 0 ) {
			throwInvalidCombination();
		}

		return result.toString();
	}

	/**
	 * Check that different directions are not set and correct bidirectional appearance
	 *
	 * @param password
	 * @return 0 if valid, otherwise a code for the failed condition
	 */
	private static int directionCheck( StringBuffer password ) {
		// Result codes: 1 means an RTL character appears after a non-RTL first character, 2 means
		// RTL and LTR characters are mixed, and 3 means RTL text does not end with an RTL
		// character. Neutral characters such as digits count as neither, so an RTL word followed
		// by "1" gives 3.
		boolean rightToLeftLanguage = false;
		boolean leftToRightLanguage = false;

		boolean firstCharRTL = false;
		boolean lastCharRTL = false;

		for( int i = 0; i < password.length(); i++ ) {
			char char_ = password.charAt( i );

			if( Character.getDirectionality( char_ ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
					|| Character.getDirectionality( char_ ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ) {
				rightToLeftLanguage = true;

				// RTL text must start with the first character
				if( i == 0 ) {
					firstCharRTL = true;
				}
				else if( !firstCharRTL ) {
					return 1;
				}
				// Only the final index sets this, so an RTL password whose last character is
				// neutral fails with 3.
				if( i == password.length() - 1 ) {
					lastCharRTL = true;
				}
			} else if( Character.getDirectionality( char_ ) == Character.DIRECTIONALITY_LEFT_TO_RIGHT ) {
				leftToRightLanguage = true;
			}
			// Checked on every character, so the first LTR character seen together with RTL text
			// returns 2 at once.
			if( rightToLeftLanguage && leftToRightLanguage ) {
				// invalid combination
				return 2;
			}
		}
		if( rightToLeftLanguage && !lastCharRTL ) {
			return 3; // check end sentence
		}
		return 0;
	}

	/**
	 * checks if the char is a control character
	 *
	 * @param c
	 *          the char to check
	 * @return true if and only if the char is a control character
	 */
	private static boolean isControl( char c ) {
		// Covers C0 controls and DEL. The C1 range is handled in isInvisibleOrFormat.
		return ( ( c >= 0x0000 ) && ( c <= 0x001F ) ) || ( c == 0x007F );
	}

	/**
	 * checks if the char is a not visible or a formatting character.
	 *
	 * @param c
	 *          the char to check
	 * @return true if and only if the char is a not visible or a formatting character
	 */
	private static boolean isInvisibleOrFormat( char c ) {
		return ( ( c >= 0x0080 ) && ( c <= 0x009F ) ) || ( c == 0x06DD ) || ( c == 0x070F ) || ( c == 0x180E )
				|| ( c == 0x200C ) || ( c == 0x200D ) || ( c == 0x2028 ) || ( c == 0x2029 ) || ( c == 0x2060 )
				|| ( c == 0x2061 ) || ( c == 0x2062 ) || ( c == 0x2063 ) || ( c >= 0x206A ) && ( c <= 0x206F )
				|| ( c == 0xFEFF ) || ( c >= 0xFFF9 ) && ( c <= 0xFFFC );
	}

	/**
	 * checks if the char is a noncharacter (a Unicode value reserved for internal use).
	 *
	 * @param c
	 *          the char to check
	 * @return true if and only if the char is no character.
	 */
	private static boolean isNoncharacter( char c ) {
		return ( ( c >= 0xFDD0 ) && ( c <= 0xFDEF ) ) || ( ( c >= 0xFFFE ) && ( c <= 0xFFFF ) )
				|| ( ( c >= 0x1FFFE ) && ( c <= 0x1FFFF ) ) || ( ( c >= 0x2FFFE ) && ( c <= 0x2FFFF ) )
				|| ( ( c >= 0x3FFFE ) && ( c <= 0x3FFFF ) ) || ( ( c >= 0x4FFFE ) && ( c <= 0x4FFFF ) )
				|| ( ( c >= 0x5FFFE ) && ( c <= 0x5FFFF ) ) || ( ( c >= 0x6FFFE ) && ( c <= 0x6FFFF ) )
				|| ( ( c >= 0x7FFFE ) && ( c <= 0x7FFFF ) ) || ( ( c >= 0x8FFFE ) && ( c <= 0x8FFFF ) )
				|| ( ( c >= 0x9FFFE ) && ( c <= 0x9FFFF ) ) || ( ( c >= 0xAFFFE ) && ( c <= 0xAFFFF ) )
				|| ( ( c >= 0xBFFFE ) && ( c <= 0xBFFFF ) ) || ( ( c >= 0xCFFFE ) && ( c <= 0xCFFFF ) )
				|| ( ( c >= 0xDFFFE ) && ( c <= 0xDFFFF ) ) || ( ( c >= 0xEFFFE ) && ( c <= 0xEFFFF ) )
				|| ( ( c >= 0xFFFFE ) && ( c <= 0xFFFFF ) ) || ( ( c >= 0x10FFFE ) && ( c <= 0x10FFFF ) );
	}

	/**
	 * checks if the char is a special code (The Unicode value reserved in a special way).
	 *
	 * @param c
	 *          the char to check
	 * @return true if and only if the char is a special code.
	 */
	private static boolean isSpecials( char c ) {
		return ( c == 0xFFF9 || c == 0xFFFA || c == 0xFFFB || c == 0xFFFC || c == 0xFFFD );
	}

	/**
	 * checks if the char is an ideographic description character
	 *
	 * @param c
	 *          the char to check
	 * @return true if the char is an ideographic description character
	 */
	private static boolean isIdeographicDescription( char c ) {
		return ( ( c >= 0x2FF0 ) && ( c <= 0x2FFB ) );
	}

	/**
	 * checks if the char is a bidirectional control character
	 *
	 * @param c
	 *          the char to check
	 * @return true if the char is a bidirectional control character
	 */
	private static boolean isBidiControl( char c ) {
		return ( c == 0x0340 ) || ( c == 0x0341 ) || ( c == 0x200E ) || ( c == 0x200F ) || ( c == 0x202A ) || ( c == 0x202B )
				|| ( c == 0x202C ) || ( c == 0x202D ) || ( c == 0x202E ) || ( c == 0x206A ) || ( c == 0x206B ) || ( c == 0x206C )
				|| ( c == 0x206D ) || ( c == 0x206E ) || ( c == 0x206F );
	}

	/**
	 * Checks if the char is in the char array.
	 *
	 * @param c
	 *          the char to check
	 * @param array
	 *          the char array
	 * @return true if the char is in the char array
	 */
	private static boolean contains( char c, char[] array ) {
		for( int i = 0; i < array.length; i++ ) {
			if( c == array[i] ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks if the char is a Unicode tag character
	 *
	 * @param c
	 *          the char to check
	 * @return true if the char is a tag
	 */
	private static boolean isTag( char c ) {
		return ( c == 0xE0001 ) || ( c >= 0xE0020 && c <= 0xE007F );
	}

	/**
	 * Throws an exception if the password contains any invalid char
	 *
	 * @param notAllowedChars
	 * @param invalidCharErrorMessage
	 */
	private static void throwInvalidChars( StringBuffer notAllowedChars, boolean invalidCharErrorMessage ) {
		// The help link goes into the message together with the comma-separated positions.
		String link = a.getMsg( "export.pdfEncryption.linkToHelp" );
		Object[] params = new Object[] { notAllowedChars.toString(), link };
		String errorMessage;
		if( invalidCharErrorMessage ) {
			// The plural message key is used when more than one position is listed.
			errorMessage = a.a( "export.pdfEncryption.errorChars", params );
		} else {
			errorMessage = a.a( "export.pdfEncryption.errorChar", params );
		}
		throw new IllegalArgumentException( errorMessage );
	}

	/**
	 * Throws an exception if the direction check of the password failed
	 */
	private static void throwInvalidCombination() {
		String link = a.getMsg( "export.pdfEncryption.linkToHelp" );
		String errorMessage = a.a( "export.pdfEncryption.errorCharCombination", link );
		throw new IllegalArgumentException( errorMessage );
	}

}
