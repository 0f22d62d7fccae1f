package com.inet.viewer.exportdlg.check;

import com.inet.viewer.i18n.MessageLookup;

import java.util.Hashtable;

/**
 * Checks password strings for allowed characters. If the password contains
 * characters that the selected algorithm cannot handle, an
 * {@link IllegalArgumentException} is thrown.
 **/
public class PasswordChecker {
    /** The key for AES with 128 bit */
    public static final String       AES128                    = "aes-128";
    /** The key for AES with 256 bit */
    public static final String       AES256                    = "aes-256";
    /* Space characters which are replaced by a normal space */
    private static final char[] spaceChars = { '\u00A0', '\u1680', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004',
            '\u2005', '\u2006', '\u2007', '\u2008', '\u2009', '\u200A', '\u200B', '\u202F', '\u205F', '\u3000' };

    /* Characters which are removed */
    private static final char[] ignorableChars = { '\u00AD', '\u034F', '\u1806', '\u180B', '\u180C', '\u180D',
            '\u200B', '\u200C', '\u200D', '\u2060', '\uFE00', '\uFE01', '\uFE02', '\uFE03', '\uFE04', '\uFE05',
            '\uFE06', '\uFE07', '\uFE08', '\uFE09', '\uFE0A', '\uFE0B', '\uFE0C', '\uFE0D', '\uFE0E', '\uFE0F',
            '\uFEFF' };

    /* PDFDocEncoding code points 24 to 31. See mapChar() */
    private static char[]       modifierChars             = {'\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC' };
    
    /* PDFDocEncoding code points 128 to 160. See mapChar() */
    private static char[]       cp1252Chars               = {'\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044', '\u2039', '\u203A', 
        '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018', '\u2019', '\u201A', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160', 
        '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017E',      0, '\u20AC'};
    
    /**
     * Reverse lookup built on first use of checkString128: Unicode character to PDFDocEncoding
     * code point 0..255. Filled without synchronization.
     */
    private static Hashtable<Character, Character> charMap;

    /**
     * Checks and converts the given string in such a way that it is valid for the given algorithm. 
     * @param value the string to convert
     * @param algorithm one of {@link #AES128} or {@link #AES256}
     * @return value the converted string
     */
    public static String prepareString(String value, String algorithm) {
        // Compares contents, so any string equal to AES128 picks the 128-bit path; any other
        // string goes to checkString256.
        if (AES128.equals(algorithm)) {
            return checkString128(value);
        } else {
            return checkString256(value);
        }
    }
    
    /**
     * Turn the given string into PDFDocEncoding in such a way that it is valid for AES128.
     * Throws an {@link IllegalArgumentException} if not possible.
     * @param value the string to convert
     * @return value in PDFDocEncoding
     */
    public static String checkString128(String value) throws IllegalArgumentException {
        if (charMap == null) {
            charMap = new Hashtable<Character,Character>();
            // Code points 127 and 159 both map to 0 in cp1252Chars, so the key 0 is put twice and
            // the later put (159) wins. A 0 character in the input therefore becomes 159, not 0.
            for (int i = 0; i <= 255; i++) {
                Character mapChar = new Character(mapChar((char) i));
                Character originalChar = new Character((char)i);
                charMap.put(mapChar, originalChar);
            }
        }
        
        StringBuffer enc = new StringBuffer();
        StringBuffer invalidChars = null;
        boolean multiple = false;
        // All positions are checked before failing, so the error lists every bad character, not
        // only the first.
        for(int i = 0; i < value.length(); i++) {
            Character c = new Character(value.charAt(i));
            Character b = charMap.get(c);
            if (b == null) {
                if (invalidChars == null) {
                    invalidChars = new StringBuffer();
                } else {
                    invalidChars.append(',');
                    multiple = true;
                }
                // Positions are reported 1-based, for example "3,7" for bad characters at indexes
                // 2 and 6.
                invalidChars.append(i+1);
            } else {
                enc.append(b.charValue());
            }
            
        }
        if (invalidChars != null) {
            throwInvalidChars(invalidChars, multiple);
        }
        return enc.toString();
    }
    
    /**
     * Maps a PDFDocEncoding code point to the corresponding Unicode character.
     * @param inChar the PDFDocEncoding code point
     * @return the Unicode character, or 0 if there is none
     */
    private static char mapChar(char inChar) {
        // The ranges are 0..23 identity, 24..31 from modifierChars, 32..127 identity, 128..160
        // from cp1252Chars, and 161..255 identity. For example, 130 maps to cp1252Chars[2].
        if (inChar < 24) {
            return inChar;
        }
        if (inChar < 32) { /* modifierChars */
            return modifierChars[inChar - 24];
        }
        if (inChar < 128) {
            return inChar;
        }
        if (inChar <= 160) { /* cp1252Chars */
            return cp1252Chars[inChar - 128];
        }
        if (inChar > 160 && inChar <= 255) {
            return inChar;
        }
        // Only reached for inputs above 255; checkString128 never passes such values.
        return 0;
    }

    /**
     * Removes or replaces all characters that are invalid in AES256.
     * Throws an {@link IllegalArgumentException} if a character cannot just be removed or replaced by a space. 
     * @param value the string to convert
     * @return value the converted string
     */
    public static String checkString256(String value) throws IllegalArgumentException {
        StringBuffer enc = new StringBuffer();
        StringBuffer invalidChars = null;
        boolean multiple = false;
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Rejected characters are recorded by position and skipped, so they never reach enc or
            // the direction check.
            if (isControlChar(c) || isInvisibleChar(c) || Character.getType(c) == Character.PRIVATE_USE || isNoncharacter(c) || Character.getType(c) == Character.SURROGATE) {
                if (invalidChars == null) {
                    invalidChars = new StringBuffer();
                } else {
                    multiple = true;
                    invalidChars.append(',');
                }
                invalidChars.append(i+1);
                continue;
            }
            if (isInterlinearAnnotation(c) || isIdeographicDescription(c) || isBidiFormatChar(c) || isTagChar(c)) {
                if (invalidChars == null) {
                    invalidChars = new StringBuffer();
                } else {
                    multiple = true;
                    invalidChars.append(',');
                }
                invalidChars.append(i+1);
                continue;
            }
            
            // The order matters: U+200B is in both spaceChars and ignorableChars, and this test
            // makes it a space.
            if (containsChar(c, spaceChars)) {
                enc.append(' ');
            } else if (!containsChar(c, ignorableChars)) {
                enc.append(c);
            }
           
        }
        
        if (invalidChars != null) {
            throwInvalidChars(invalidChars, multiple);
        }
        
        // Runs on the cleaned text, after removed and replaced characters are gone, so they do not
        // affect the direction rules.
        if (checkDirection(enc) != 0) {
            throwCombinationError();
        }
        
        return enc.toString();
    }

    /**
     * Checks if the string is valid regarding the direction of the chars. If the string contains
     * right-to-left chars, it must start and end with one and must not contain left-to-right chars.  
     * @param buffer the string check
     * @return 0 nothing wrong found. 1, 2 or 3 errors were found
     */
    private static int checkDirection(StringBuffer buffer) {
        // checkA means the first character is right-to-left; checkB means the last one is.
        // Characters with neutral or other directionality never set weakL and are allowed
        // anywhere.
        boolean checkA = false;
        boolean checkB = false;
        boolean weakL = false; // any left-to-right char
        boolean strongR = false;
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            // has strong Rs?
            if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                if (i == 0) {
                    checkA = true;
                } else if (!checkA) {
                    // Code 1 means a right-to-left character appeared but the string did not start
                    // with one.
                    return 1;
                }
                if (i == buffer.length() - 1) {
                    checkB = true;
                }
                strongR = true;
            } else if (Character.getDirectionality(c) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                weakL = true;
            }

            if (strongR && weakL) {
                // Code 2 means right-to-left and left-to-right characters are mixed. This is
                // detected as soon as both have been seen.
                return 2;
            }
        }
        if (strongR && !checkB) {
            // Code 3 means the string contains right-to-left characters but does not end with one.
            // An empty string returns 0.
            return 3;
        }

        return 0;
    }

    /**
     * @param c the char to test
     * @return true iff the given char is a control char (ASCII).
     */
    private static boolean isControlChar(char c) {
        return (c >= 0 && c <= 31) || c == 0x7F;
    }

    /**
     * @param c the char to test
     * @return true iff the given char is a control char category Cf.
     */
    private static boolean isInvisibleChar(char c) {
        // 0xFFF9..0xFFFC also appear in isInterlinearAnnotation. Both tests reject the character,
        // so the overlap does not change the result.
        return (c >= 0x0080 && c <= 0x009F) || c == 0x06DD || c == 0x070F || c == 0x180E || c == 0x200C || c == 0x200D
                || c == 0x2028 || c == 0x2029 || c == 0x2060 || c == 0x2061 || c == 0x2062 || c == 0x2063 || (c >= 0x206A && c <= 0x206F) || c == 0xFEFF
                || (c >= 0xFFF9 && c <= 0xFFFC);
    }

    private static boolean isNoncharacter(char c) {
        // A char holds at most 0xFFFF, so only the first two ranges can ever match.
        return (c >= 0xFDD0 && c <= 0xFDEF) 
                || (c >= 0xFFFE && c <= 0xFFFF) // BMP
                || (c >= 0x01FFFE && c <= 0x01FFFF) // plane 1
                || (c >= 0x02FFFE && c <= 0x02FFFF) // plane 2
                || (c >= 0x03FFFE && c <= 0x03FFFF) // plane 3
                || (c >= 0x04FFFE && c <= 0x04FFFF) // plane 4
                || (c >= 0x05FFFE && c <= 0x05FFFF) // plane 5
                || (c >= 0x06FFFE && c <= 0x06FFFF) // plane 6
                || (c >= 0x07FFFE && c <= 0x07FFFF) // plane 7
                || (c >= 0x08FFFE && c <= 0x08FFFF) // plane 8
                || (c >= 0x09FFFE && c <= 0x09FFFF) // plane 9
                || (c >= 0x0AFFFE && c <= 0x0AFFFF) // plane 10
                || (c >= 0x0BFFFE && c <= 0x0BFFFF) // plane 11
                || (c >= 0x0CFFFE && c <= 0x0CFFFF) // plane 12
                || (c >= 0x0DFFFE && c <= 0x0DFFFF) // plane 13
                || (c >= 0x0EFFFE && c <= 0x0EFFFF) // plane 14
                || (c >= 0x0FFFFE && c <= 0x0FFFFF) // plane 15
                || (c >= 0x10FFFE && c <= 0x10FFFF); // plane 16
    }

    private static boolean isInterlinearAnnotation(char c) {
        return c == 0xFFF9 || c == 0xFFFA || c == 0xFFFB || c == 0xFFFC || c == 0xFFFD;
    }

    private static boolean isIdeographicDescription(char c) {
        return c >= 0x2FF0 && c <= 0x2FFB;
    }

    private static boolean isBidiFormatChar(char c) {
        return c == 0x0340 || c == 0x0341 || (c >= 0x200E && c <= 0x200F) || (c >= 0x202A && c <= 0x202E) || (c >= 0x206A && c <= 0x206F);
    }

    private static boolean containsChar(char c, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            if (c == chars[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTagChar(char c) {
        // Both constants exceed the char range, so this test never returns true.
        return c == 0xE0001 || (c >= 0xE0020 && c <= 0xE007F);
    }

    private static void throwInvalidChars(StringBuffer invalidChars, boolean multiple) {
        // Message parameter {0} is the position list and {1} is the help link text; the singular
        // or plural key is chosen by multiple.
        String linkToHelp = MessageLookup.getMessage("export.pdfEncryption.linkToHelp");
        Object[] params = { invalidChars.toString(), linkToHelp };
        String message;
        if (multiple) {
            message = MessageLookup.formatMessage("export.pdfEncryption.errorChars", params);
        } else {
            message = MessageLookup.formatMessage("export.pdfEncryption.errorChar", params);
        }
        throw new IllegalArgumentException(message);
    }

    private static void throwCombinationError() {
        String linkToHelp = MessageLookup.getMessage("export.pdfEncryption.linkToHelp");
        Object[] params = { linkToHelp };
        String message = MessageLookup.formatMessage("export.pdfEncryption.errorCharCombination", params);
        throw new IllegalArgumentException(message);
    }

}
