package com.inet.viewer.exportdlg.check;

import java.util.Hashtable;

import com.inet.viewer.i18n.MessageBundle;

/**
 * Static class that handles PDF Passwords
 * 
 */
public class PdfPasswordChecker {

    /**
     * sanitize writes each of these as a plain space. U+200B is also in ignorableChars, but this
     * list is checked first, so it becomes a space and is not dropped.
     */
    private static final char[] spaceChars = new char[]
    {
        '\u00A0',
        '\u1680',
        '\u2000',
        '\u2001',
        '\u2002',
        '\u2003',
        '\u2004',
        '\u2005',
        '\u2006',
        '\u2007',
        '\u2008',
        '\u2009',
        '\u200A',
        '\u200B',
        '\u202F',
        '\u205F',
        '\u3000'
    };

    /**
     * sanitize drops these characters. U+200C, U+200D, U+2060 and U+FEFF also match isIgnorable,
     * which is tested earlier, so they are reported instead of dropped.
     */
    private static final char[] ignorableChars = new char[]
    {
        '\u00AD',
        '\u034F',
        '\u1806',
        '\u180B',
        '\u180C',
        '\u180D',
        '\u200B',
        '\u200C',
        '\u200D',
        '\u2060',
        '\uFE00',
        '\uFE01',
        '\uFE02',
        '\uFE03',
        '\uFE04',
        '\uFE05',
        '\uFE06',
        '\uFE07',
        '\uFE08',
        '\uFE09',
        '\uFE0A',
        '\uFE0B',
        '\uFE0C',
        '\uFE0D',
        '\uFE0E',
        '\uFE0F',
        '\uFEFF'
    };

    /**
     * Unicode values for codes 0x18 to 0x1F, in that order. The array must keep exactly eight
     * entries because mapToLatin1 indexes it with unicode - 0x18.
     */
    private static char[] modifierLetters = new char[]
    {   0x02D8,
        0x02C7,
        0x02C6,
        0x02D9,
        0x02DD,
        0x02DB,
        0x02DA,
        0x02DC};

    /**
     * Unicode values for codes 0x80 to 0xA0: 33 entries indexed with unicode - 0x80. For example,
     * code 0x80 gives U+2022 and code 0xA0 gives U+20AC. The zero entry sits at code 0x9F.
     */
    private static char[] cp1252Chars = new char[]
    {   0x2022,
        0x2020,
        0x2021,
        0x2026,
        0x2014, 0x2013, 0x0192, 0x2044,
        0x2039,
        0x203A,
        0x2212, 0x2030,
        0x201E,
        0x201C, 0x201D, 0x2018, 0x2019, 0x201A,
        0x2122, 0xFB01,
        0xFB02,
        0x0141, 0x0152, 0x0160, 0x0178, 0x017D,
        0x0131, 0x0142, 0x0153, 0x0161, 0x017E,
        (char)0x0000,
        0x20AC};

    /**
     * Reverse of mapToLatin1: maps a Unicode char to its code in 0x00..0xFF. Built on the first
     * call of encodeLatin1.
     */
    private static Hashtable charMapCache = null;

    /** Convert to PDF Encoding (code page 1252) if possible, or throw an IllegalArgumentException
     * 
     * @param pswd the password string
     * @return string in cp1252 encoding
     * @throws IllegalArgumentException when a character cannot be mapped back to 1252
    */
    public static String encodeLatin1( String pswd ) throws IllegalArgumentException
    {
        if ( charMapCache == null )
        {
            charMapCache = new Hashtable();
            // Codes are put in ascending order, so when two codes map to the same char the higher
            // code wins. The zero char of code 0x9F overwrites the entry of code 0x00. Chars
            // 0x18..0x1F and 0x80..0xA0 never become keys because their codes map to other chars,
            // so passwords holding them are rejected. For example, U+20AC encodes to 0xA0.
            for ( int i = 0; i <= 0xFF; i++ )
            {
                Character chr1 = new Character( mapToLatin1( (char)i ) );
                Character chr2 = new Character( (char)i );
                charMapCache.put( chr1, chr2 );
            }
        }

        StringBuffer newPswd = new StringBuffer();
        StringBuffer illegalChars = null;
        boolean showMultiWarning = false;

        // Every unmappable char is collected before throwing, so the message lists all positions,
        // e.g. "2,5".
        for ( int i = 0; i < pswd.length(); i++ )
        {
            char  chr = pswd.charAt( i );
            Character latinChar = (Character) charMapCache.get( new Character( chr ) );
            if ( latinChar == null )
            {
                if ( illegalChars == null )
                {
                    illegalChars = new StringBuffer();
                }
                else
                {
                    illegalChars.append( ',' );
                    // A second bad char switches to the plural message.
                    showMultiWarning = true;
                }
                // Positions are 1-based for the user message.
                illegalChars.append( i + 1 );
            }
            else
            {
                newPswd.append( latinChar.charValue() );
            }
        }
        if ( illegalChars != null )
        {
            throwInvalidChars( illegalChars, showMultiWarning );
        }

        return newPswd.toString();
    }

    /** Map an unicode character to its cp1252 character.
     *
     * @param unicode the unicode character to be mapped
     * @return the cp1252 character or 0 if it cannot be mapped
     */
    private static char mapToLatin1( char unicode )
    {
        // encodeLatin1 only passes codes 0x00..0xFF, so the final 0 is reached only for other
        // input.
        if ( unicode < 0x18 )
        {
            return unicode; // no mapping for 0x00 - 0x17
        }
        if ( unicode < 0x20 )
        {
            return modifierLetters[unicode - 0x18];
        }
        if ( unicode < 0x80 )
        {
            return unicode; // no mapping for 0x20 - 0x7F
        }
        if ( unicode <= 0xA0 )
        {
            return cp1252Chars[unicode - 0x80];
        }
        if ( unicode > 0xA0 && unicode <= 0xFF )
        {
            return unicode; // no mapping for 0xA1 - 0xFF
        }
        return 0; //no mapping, otherwise
    }

    /**
     * Searches for characters that are not suitable for a PDF password. Space characters are replaced by a plain space
     * and ignorable characters are removed. Throws an IllegalArgumentException if unsuitable characters are found or
     * the combination of text directions is invalid.
     * @param pswd the password string to check
     * @return String with valid characters
     * @throws IllegalArgumentException If the string contains unsuitable characters
     */
    public static String sanitize( String pswd ) throws IllegalArgumentException
    {
        StringBuffer newPswd = new StringBuffer();
        StringBuffer illegalChars = null;
        boolean showMultiWarning = false;

        for ( int i = 0; i < pswd.length(); i++ )
        {
            char  chr = pswd.charAt( i );
            // The rejected categories are tested before the space and ignorable lists. A char that
            // matches here is reported even if it is also in spaceChars or ignorableChars.
            if ( isControl( chr ) || isIgnorable( chr ) || Character.getType( chr ) == Character.PRIVATE_USE || isNoncharacter( chr ) || Character.getType( chr ) == Character.SURROGATE
                || isInterlinearAnnotation( chr ) || isIdeographicDescription( chr ) || isBidiFormat( chr ) || isTagCharacter( chr ) )
            {
                if ( illegalChars == null )
                {
                    illegalChars = new StringBuffer();
                }
                else
                {
                    showMultiWarning = true;
                    illegalChars.append( ',' );
                }
                // These are 1-based positions in the input string, counted before any char is
                // removed.
                illegalChars.append( i + 1 );
                continue;
            }
            if ( contains( chr, spaceChars ) )
            {
                newPswd.append( ' ' );
            }
            else if ( contains( chr, ignorableChars ) )
            {
                // Dropping a char does not shift later error positions, since those use the input
                // index.
                continue;
            }
            else
            {
                newPswd.append( chr );
            }
        }
        if ( illegalChars != null )
        {
            throwInvalidChars( illegalChars, showMultiWarning );
        }

        // Runs on the result after spaces are mapped and ignorable chars removed, and only when no
        // illegal chars were found.
        if ( checkDirectionality( newPswd ) != 0 )
        {
            throwCombinationError();
        }
        return newPswd.toString();
    }

    /**
     * Searches for wrong combinations of LTR or RTL directions in the string, returns a non-zero value if an error was found.
     * @param pswd the string to be checked
     * @return error code, 0 if no error
     */
    private static int checkDirectionality( StringBuffer pswd )
    {
        boolean startRTL = false;
        boolean internalLTR = false;
        boolean foundRTL = false;
        boolean endRTL = false;
        for ( int i = 0; i < pswd.length(); i++ )
        {
            char chr = pswd.charAt( i );
            if ( Character.getDirectionality( chr ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT || Character.getDirectionality( chr ) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC )
            {
                if ( i == 0 )
                {
                    startRTL = true;
                }
                else if ( startRTL == false )
                {
                    return 1;
                }
                if ( i == pswd.length() - 1 )
                {
                    endRTL = true;
                }
                foundRTL = true;
            }
            else if ( Character.getDirectionality( chr ) == Character.DIRECTIONALITY_LEFT_TO_RIGHT )
            {
                internalLTR = true;
            }
            if ( foundRTL && internalLTR )
            {
                return 2;
            }
        }
        if ( foundRTL && !endRTL )
        {
            return 3;
        }
        return 0;
    }
    /**
     * Checks if the given char is a control char belonging to the PDF set (0 - 31) or the old Latin1 extension (127)
     * 
     * @param chr
     *            - char to check
     * @return - true if a control char was found
     */
    private static boolean isControl( char chr )
    {
        return chr >= 0x00 && chr <= 0x1F || chr == 0x7F;
    }

    /**
     * Checks if the given char is an ignorableChar defined in PDF or Unicode standards >127 and not control or soft hyphen The chars seem to collide with elements defined
     * in Unicode.
     * 
     * @param chr
     *            - char to check
     * @return - true if a non-standard char might be in the string
     */
    private static boolean isIgnorable( char chr )
    {
        return chr >= 0x80 && chr <= 0x9F || chr == 0x6DD || chr == 0x70F || chr == 0x180E || chr == 0x200C || chr == 0x200D || chr == 0x2028 || chr == 0x2029 || chr == 0x2060 || chr == 0x2061 || chr == 0x2062 || chr == 0x2063
            || chr >= 0x206A && chr <= 0x206F || chr == 0xFEFF || chr >= 0xFFF9 && chr <= 0xFFFC;
    }

    /**
     * Checks if the char is a non-character 0xFDD0..0xFDEF or 0xFFFE..0x10FFFF that actually can be contained in Strings. They are meant for internal use of programs working
     * on unicode.
     * 
     * @param chr
     *            - char to be tested
     * @return true if the char is a non-character
     */
    private static boolean isNoncharacter( char chr )
    {
        return chr >= 0xFDD0 && chr <= 0xFDEF || chr >= 0xFFFE && chr <= 0xFFFF || chr >= 0x1FFFE && chr <= 0x1FFFF || chr >= 0x2FFFE && chr <= 0x2FFFF || chr >= 0x3FFFE && chr <= 0x3FFFF
            || chr >= 0x4FFFE && chr <= 0x4FFFF || chr >= 0x5FFFE && chr <= 0x5FFFF || chr >= 0x6FFFE && chr <= 0x6FFFF || chr >= 0x7FFFE && chr <= 0x7FFFF
            || chr >= 0x8FFFE && chr <= 0x8FFFF || chr >= 0x9FFFE && chr <= 0x9FFFF || chr >= 0xAFFFE && chr <= 0xAFFFF || chr >= 0xBFFFE && chr <= 0xBFFFF
            || chr >= 0xCFFFE && chr <= 0xCFFFF || chr >= 0xDFFFE && chr <= 0xDFFFF || chr >= 0xEFFFE && chr <= 0xEFFFF || chr >= 0xFFFFE && chr <= 0xFFFFF
            || chr >= 0x10FFFE && chr <= 0x10FFFF;
    }

    /**
     * Checks if the char is an interlinear annotation 0xFFF9..0xFFFD.
     * 
     * @param chr
     *            - char to be tested
     * @return true if the char is an interlinear annotation
     */
    private static boolean isInterlinearAnnotation( char chr )
    {
        return chr == 0xFFF9 || chr == 0xFFFA || chr == 0xFFFB || chr == 0xFFFC || chr == 0xFFFD;
    }

    /**
     * Checks if the char is a IDEOGRAPHIC_DESCRIPTION 0x2FF0..0x2FFB
     * 
     * @param chr
     *            - char to be tested
     * @return true if the char is an ideographic description character
     */
    private static boolean isIdeographicDescription( char chr )
    {
        return chr >= 0x2FF0 && chr <= 0x2FFB;
    }

    /**
     * Checks if the char is a bidirectional format character
     * 
     * @param chr
     *            - char to be tested
     * @return true if the char is a bidirectional format character
     */
    private static boolean isBidiFormat( char chr )
    {
        return chr == 0x340 || chr == 0x341 || chr == 0x200E || chr == 0x200F || chr == 0x202A || chr == 0x202B || chr == 0x202C || chr == 0x202D || chr == 0x202E || chr == 0x206A || chr == 0x206B || chr == 0x206C
            || chr == 0x206D || chr == 0x206E || chr == 0x206F;
    }

    /**
     * Checks if the given char is contained in the list.
     * 
     * @param chr the char to look for
     * @param chars the list to search
     * @return true if the char is in the list
     */
    private static boolean contains( char chr, char[] chars )
    {
        for ( int j = 0; j < chars.length; j++ )
        {
            if ( chr == chars[j] )
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Checks if the char is a tag character 0xE0001 or 0xE0020..0xE007F
     * 
     * @param chr
     *            - char to be tested
     * @return true if the char is a tag character
     */
    private static boolean isTagCharacter( char chr )
    {
        return chr == 0xE0001 || chr >= 0xE0020 && chr <= 0xE007F;
    }

    /**
     * Passes the 1-based position list as {0} and the help text as {1}. showMultiWarning selects
     * the plural message key. This method always throws.
     */
    private static void throwInvalidChars( StringBuffer illegalChars, boolean showMultiWarning )
    {
        String help = MessageBundle.getMsg( "export.pdfEncryption.linkToHelp" );
        Object[] param = new Object[] { illegalChars.toString(), help };
        String msg;
        if ( showMultiWarning )
        {
            msg = MessageBundle.getMsg( "export.pdfEncryption.errorChars", param );
        }
        else
        {
            msg = MessageBundle.getMsg( "export.pdfEncryption.errorChar", param );
        }
        throw new IllegalArgumentException( msg );
    }

    /**
     * Always throws. The help text is the only parameter, {0}.
     */
    private static void throwCombinationError()
    {
        String help = MessageBundle.getMsg( "export.pdfEncryption.linkToHelp" );
        String msg = MessageBundle.getMsg( "export.pdfEncryption.errorCharCombination", help );
        throw new IllegalArgumentException( msg );
    }
}
