package com.inet.shared.bidi;

import com.inet.annotations.InternalApi;

import java.text.Bidi;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Helper Class for Strings built of BiDi-Runs (bidirectional)
 * Mainly used for Arabic and Hebrew languages
 */
@InternalApi
public class BidiString {

    /**
     * Whether digits are treated as strong type instead of neutral type
     */
    private static final boolean useDigitsAsStarkType = false;

    /**
     * Check if Character is an optional Character
     *
     * @param ch the character to check
     *
     * @return boolean true if char is Arabic-optional-Character:
     *                 064B - 0652,
     *                 Ligatures: FC5E-FC62,
     *                 Java virtual ligature: E818,
     *                 ZWNJ: 200C, ZWJ: 200D
     */
    public static boolean isArabicOptionalCharacter( char ch ) {
        // Marks to drop when comparing Arabic text; the ranges are the ones listed in the method
        // doc.
        return (ch >= '\u064b' && ch <= '\u0652') ||
               (ch >= '\ufc5e' && ch <= '\ufc62') ||
               ch == '\ue818' ||
               ch == '\u200c' ||
               ch == '\u200d';
    }

    /**
     * Remove all Optional Characters from one String. (E.g. Fatha from Arabic words)
     *
     * @param text String which contains Arabic optional characters
     *
     * @return String with removed Optional Character
     */
    public static String removeOptionalCharacters( String text ) {

        // Text without Arabic letters returns as the same instance, even if it holds ZWJ or ZWNJ.
        if( !hasArabicCharacters( text ) ) {
            return text;
        }
        // Hash Set for not duplicate modifier decoration (E.g. "ِــــــــَّ" => only one Fatha and Kasra)
        HashSet<Character> aOptionalsToRemove = new HashSet<>();

        for( int i = 0; i < text.length(); i++ ) {
            if( isArabicOptionalCharacter( text.charAt( i ) ) ) {
                aOptionalsToRemove.add( text.charAt( i ) );
            }
        }

        String aTextWithRemovedOptionals = text;
        for( Character arabicOptional : aOptionalsToRemove ) {
            // The square brackets make the char a literal class member, so regex metacharacters
            // need no escaping.
            aTextWithRemovedOptionals = aTextWithRemovedOptionals.replaceAll( "[" + arabicOptional + "]", "" );
        }

        return aTextWithRemovedOptionals;
    }

    /**
     * Return count of Right-To-Left-Textcharacters.
     *
     * @param text text to count the RTL Characters
     *
     * @return long count of Right to Left characters
     */
    public static long getNumberOfRightChar( String text ) {
        long aCountRightCharacters = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( isRightToLeftChar( text.charAt( i ) ) ) {
                aCountRightCharacters += 1;
            }
        }

        return aCountRightCharacters;
    }

    /**
     * Return count of Left-To-Right-Textcharacters.
     *
     * @param text text to count the LTR Characters
     *
     * @return long count of Left To Right characters
     */
    public static long getNumberOfLeftChar( String text ) {
        long aCountLeftCharacters = 0;
        for( int i = 0; i < text.length(); i++ ) {
            // Everything neither RTL nor neutral counts as left to right, including unassigned and
            // other-script chars.
            if( !isRightToLeftChar( text.charAt( i ) ) && !isNeutralType( text.charAt( i ) ) ) {
                aCountLeftCharacters += 1;
            }
        }
        return aCountLeftCharacters;
    }

    /**
     * Return count of Neutral-Textcharacters.
     *
     * @param text text to count the Neutral Characters
     *
     * @return long count of Neutral characters
     */
    public static long getNumberOfNeutralChar( String text ) {
        long aCountNeutralCharacters = 0;
        for( int i = 0; i < text.length(); i++ ) {
            if( isNeutralType( text.charAt( i ) ) ) {
                aCountNeutralCharacters += 1;
            }
        }

        return aCountNeutralCharacters;
    }

    /**
     * Check if a String has Arabic Characters.
     *
     * @param text text to check for Arabic Characters
     *
     * @return boolean if text is arabic
     */
    public static boolean hasArabicCharacters( String text ) {

        for( int i = 0; i < text.length(); i++ ) {
            if( isArabicCharacter( text.charAt( i ) ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a Character is an Arabic character
     *
     * @param c a character that maybe is an Arabic character
     * @return boolean if c is arabic
     */
    private static boolean isArabicCharacter( char c ) {
        return ( c >= '\u0600' && c <= '\u06ff' ) ||
               ( c >= '\ufb50' && c <= '\ufdff' ) ||
               ( c >= '\ufe70' && c <= '\ufeff' ) ||
               c == '\ue818';
    }

    /**
     * Check if a String has Hindi Characters.
     *
     * @param row_text text to check for Hindi Characters
     *
     * @return boolean if text is Hindi text
     */
    public static boolean hasHindiCharacters( String row_text ) {

        for( int i = 0; i < row_text.length(); i++ ) {
            if( isDevanagariCharacter( row_text.charAt( i ) ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a Character is a Devanagari character
     *
     * @param c a character that maybe is a Devanagari character
     *
     * @return boolean if c is Devanagari
     */
    private static boolean isDevanagariCharacter( char c ) {
        return c >= '\u0900' && c <= '\u097f';
    }

    /**
     * Check if a String has Right-To-Left Characters.
     *
     * @param row_text text to check if there are any RTL characters
     *
     * @return boolean if text has RTL character, mainly arabic or hebrew characters
     */
    public static boolean hasRightToLeftChars( String row_text ) {

        for( int i = 0; i < row_text.length(); i++ ) {
            if( isRightToLeftChar( row_text.charAt( i ) ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a Character is an Right-To-Left character. mainly arabic or hebrew characters
     *
     * @param ch a character that maybe is an Right-To-Left character
     *
     * @return boolean if ch is RTL
     */
    public static boolean isRightToLeftChar( char ch ) {

        // Hebrew and Arabic blocks plus both presentation form ranges; FEFD to FEFF is excluded
        // here, unlike in isArabicCharacter.
        if( ( ch >= '\u0590' && ch <= '\u06ff' ) || // "Hebrew" | "Arabic"
                                                     ( ch >= '\ufb50' && ch <= '\ufdff' ) || // "Arabic Presentation Forms-A"
                                                     ( ch >= '\ufe70' && ch <= '\ufefc' ) // "Arabic Presentation Forms-B"
        ) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Character is an neutral character - neither arabic nor english (e.g. spaces or special characters)
     *
     * @param ch a character that maybe is an neutral-character
     *
     * @return boolean if ch is neutral
     */
    public static boolean isNeutralType( char ch ) {

        return Character.isWhitespace( ch ) ||
               isNeutralPunctuation( ch ) ||
               (!useDigitsAsStarkType && Character.isDigit( ch )) ||
               Character.isISOControl( ch );
    }

    /**
     * Check if a Character is a special character that is really neutral
     *
     * @param c a character that maybe is an neutral-character
     *
     * @return boolean if c is a neutral punctuation character
     */
    private static boolean isNeutralPunctuation( char c ) {
        switch( c ) {
            case '?':
            case '.':
            case '!':
            case ',':
            case '/':
            case '\\':
            case ';':
            case ':':
            case '\'':
            case '"':
                return true;
        }
        return false;
    }

    /**
     * Rearrange String for correct Right-To-Left process by calling {@link #reorder(String, int, boolean)} method
     * with the character direction of the text and not considering its reverse.
     *
     * @param content aContent the String that should be rearranged
     * @return rearranged String
     * @see #reorderReverse(String)
     */
    public static String reorder( String content ) {
        return reorder( content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT, false );
    }

    /**
     * Rearrange String for correct Right-To-Left process by calling {@link #reorder(String, int, boolean)} method
     * with the character direction of the text and its reverse.
     *
     * @param content aContent the String that should be rearranged
     * @return rearranged String
     * @see #reorder(String)
     */
    public static String reorderReverse( String content ) {
        return reorder( content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT, true );
    }

    /**
     * Rearrange String for correct Right-To-Left process.
     *
     * @param content aContent the String that should be rearranged
     * @param direction the direction of the character {@link java.text.Bidi#DIRECTION_LEFT_TO_RIGHT} or
     *        {@link java.text.Bidi#DIRECTION_RIGHT_TO_LEFT} or {@link java.text.Bidi#DIRECTION_DEFAULT_LEFT_TO_RIGHT}
     *        or {@link java.text.Bidi#DIRECTION_DEFAULT_RIGHT_TO_LEFT}; with -2 the text is only reordered if it has RTL characters
     * @param reverse should the chars be reversed during the reorder
     * @return rearranged String
     */
    public static String reorder( String content, int direction, boolean reverse ) {
        // Null, empty and single-char text cannot change order and are returned as is.
        if( content == null || content.length() <= 1 ) {
            return content;
        }

        // -2 is Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT; with it, text without RTL chars is returned
        // unchanged.
        if( direction == -2 && !hasRightToLeftChars( content ) ) {
            return content;
        }

        Bidi hebrewReorderInstance = new Bidi( content, direction );
        // set Runs
        int aRunCount = hebrewReorderInstance.getRunCount();

        final StringBuilder aTransformedText = new StringBuilder( content.length() );

        // Several runs have to be reordered into visual order by level before appending.
        if( aRunCount > 1 ) {
            BidiRun[] aRuns = new BidiRun[aRunCount];
            // calculated levels
            byte[] aLevels = new byte[aRunCount];

            for( int i = 0; i < aRunCount; ++i ) {
                int level = hebrewReorderInstance.getRunLevel( i );
                // Odd embedding levels are right to left.
                aRuns[i] = new BidiRun( content, hebrewReorderInstance.getRunStart( i ), hebrewReorderInstance.getRunLimit( i ), level % 2 == 1 );
                aLevels[i] = (byte)level;
            }
            Bidi.reorderVisually( aLevels, 0, aRuns, 0, aRunCount );

            for( int i = 0; i < aRunCount; ++i ) {
                aRuns[i].appendTo( aTransformedText, reverse );
            }
        }

        else {
            // A single run only needs its direction checked; no reordering between runs.
            new BidiRun( content, 0, content.length(), hebrewReorderInstance.getRunLevel( 0 ) % 2 == 1 ).appendTo( aTransformedText, reverse );
        }

        return aTransformedText.toString();
    }

    /**
     * a BidiRun of a text (used for hebrew and arabic)
     */
    private static class BidiRun {

        private String text;

        private int start;

        private int end;

        private boolean rightToLeft;

        /**
         * bidirectional text range
         *
         * @param text the full text
         * @param start index of start
         * @param end end index of range
         * @param rightToLeft true if the run is right to left
         */
        public BidiRun( @Nonnull String text, int start, int end, boolean rightToLeft ) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.rightToLeft = rightToLeft;
        }

        /**
         * Add a run of the text to a StringBuilder
         *
         * @param buf the builder to append to
         * @param reverse should individual characters be reversed
         */
        public void appendTo( @Nonnull StringBuilder buf, boolean reverse ) {
            if( !rightToLeft ) {
                buf.append( text, start, end );
                return;
            }

            if( !reverse ) {
                final int mark = buf.length();
                // The run is first shaped by BidiRunWriter, then reversed and mirrored in place,
                // so brackets face the right way after reversal.
                BidiRunWriter.appendRun( text, start, end, buf );
                // reverse the appended part in place and mirror the characters
                for( int i = mark, j = buf.length() - 1; i < j; i++, j-- ) {
                    char c1 = UnicodeMirroredCharsTable.getMirroredChar( buf.charAt( i ) );
                    buf.setCharAt( i, UnicodeMirroredCharsTable.getMirroredChar( buf.charAt( j ) ) );
                    buf.setCharAt( j, c1 );
                }
            } else {
                // In reverse mode chars are copied backward and mirrored without going through
                // BidiRunWriter.
                for( int i = end - 1; i >= start; i-- ) {
                    buf.append( UnicodeMirroredCharsTable.getMirroredChar( text.charAt( i ) ) );
                }
            }
        }
    }
}
