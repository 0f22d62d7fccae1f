package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;

/**
 * This class is an abstract class which implements the common Font parsing
 * algorithm.
 *
 */
public abstract class AdobeFontLayout extends FontLayout {

    private final static int CHAR_INTERVAL_UNDEFINED = 0;
    private final static int CHAR_INTERVAL_LATIN     = 0x01;
    public final static int  CHAR_INTERVAL_SYMBOL    = 0x02;
    private final static int CHAR_INTERVAL_EUROPEAN  = 0x04;
    private final static int CHAR_INTERVAL_ASIAN     = 0x08;
    /**
     * An undefined font family id
     */
    public static final int  FONT_FAMILY_UNDEFINED   = -1;
    /**
     * A serif font family id
     */
    public static final int  FONT_FAMILY_SERIF_ID    = 0;
    /**
     * A sans serif font family id
     */
    public static final int  FONT_FAMILY_SANSSERIF_ID = 1;
    /**
     * A monospaced font family id
     */
    public static final int  FONT_FAMILY_MONOSPACED_ID = 2;
    /**
     * A symbol font family id
     */
    public static final int  FONT_FAMILY_SYMBOL_ID   = 3;

    /**
     * The current ascend in pixels
     */
    private int              calculatedAscendPixels;
    /**
     * The current calculated decend in pixels
     */
    private int              calculatedDescendPixels;
    /**
     * The current calculated leading in pixels
     */
    private int              calculatedLeadingPixels;

    /**
     * The character interval of this font
     */
    private long             range;

    /**
     * Create an AdobeFontLayout by copy
     *
     * @param source the original FontLayout to get metric processing data.
     */
    AdobeFontLayout( FontLayout source ) {
        // Copies metrics once from the source; later changes to the source are not seen.
        super( source.getName(), source.getStyle(), source.getSizeTwips() );

        this.calculatedAscendPixels = source.getAscent();
        this.calculatedDescendPixels = source.getDescent();
        this.calculatedLeadingPixels = source.getLeading();
    }

    /**
     * Get the ascend of this font.
     *
     * @return font ascend in twips
     */
    @Override
    public int getAscent() {
        return calculatedAscendPixels;
    }

    /**
     * Get the descend of this font.
     *
     * @return font descend in twips
     */
    @Override
    public int getDescent() {
        return calculatedDescendPixels;
    }

    /**
     * Get the leading of this font.
     *
     * @return font leading in twips
     */
    @Override
    public int getLeading() {
        return calculatedLeadingPixels;
    }

    /**
     * Returns true if this layout is equal to given layout
     *
     * @param layout to check
     * @return true if given layout is equal, else false
     */
    @Override
    public boolean equals( Object layout ) {
        // Layouts that are otherwise equal differ if their character ranges differ.
        boolean equals = super.equals( layout );
        if( equals && layout instanceof AdobeFontLayout ) {
            equals = getRange() == ( (AdobeFontLayout)layout ).getRange();
        }
        return equals;
    }

    /**
     * Calculate the width of a char special for this font
     *
     * @param s the string to calculate
     * @return the width in units
     */
    @Override
    public int stringWidthSpecial( String s ) {
        return 0;
    }

    /**
     * Set the character range this font receives
     *
     * @param range to set
     */
    public void setRange( long range ) {
        this.range = range;
    }

    /**
     * Get the character range
     *
     * @return range the range of this font
     */
    public long getRange() {
        // An unset range of 0 reads as 1, so a layout with range 0 and one with range 1 compare
        // equal.
        return range != 0 ? range : 1;
    }

    /**
     * Substitute very special characters in specific codepages.
     *
     * @param chr character to substitute
     * @return new chracter
     */
    public static char substitute( char chr ) {
        // Unmapped characters return char 0, which callers must treat as "no substitute".
        int newChar = 0;
        switch( chr ) {
            case 0x02c6:
                newChar = 0x5e;
                break; // MODIFIER LETTER CIRCUMFLEX ACCENT
            case 0x02dc:
                newChar = 0x98;
                break; // SMALL TILDE
            case 0x2013:
                newChar = 0x96;
                break; // EN DASH
            case 0x2014:
                newChar = 0x97;
                break; // EM DASH
            case 0x201a:
                newChar = 0x82;
                break; // SINGLE LOW-9 QUOTATION MARK
            case 0x0192:
                newChar = 0x66;
                break; // LATIN SMALL LETTER F WITH HOOK
            case 0x201e:
                newChar = 0x84;
                break; // DOUBLE LOW-9 QUOTATION MARK
            case 0x2026:
                newChar = 0x85;
                break; // HORIZONTAL ELLIPSIS
            case 0x2021:
                newChar = 0x87;
                break; // DOUBLE DAGGER
            case 0x2030:
                newChar = 0x89;
                break; // PER MILLE SIGN
            case 0x0160:
                newChar = 0x8a;
                break; // LATIN CAPITAL LETTER S WITH CARON
            case 0x2039:
                newChar = 0x8b;
                break; // SINGLE LEFT-POINTING ANGLE QUOTATION MARK
            case 0x0152:
                newChar = 0x8c;
                break; // LATIN CAPITAL LIGATURE OE
            case 0x2018:
                newChar = 0x91;
                break; // LEFT SINGLE QUOTATION MARK
            case 0x2019:
                newChar = 0x92;
                break; // RIGHT SINGLE QUOTATION MARK
            case 0x201c:
                newChar = 0x93;
                break; // LEFT DOUBLE QUOTATION MARK
            case 0x201d:
                newChar = 0x94;
                break; // RIGHT DOUBLE QUOTATION MARK
            case 0x2022:
                newChar = 0x95;
                break; // BULLET
            // Both em space and en space become an ordinary space.
            case 0x2003:
            case 0x2002:
                newChar = 0x20;
                break; // normal space
            case '\u20ac':
                newChar = 0x80;
                break; // EUROSIGN
            case '\u2122':
                newChar = 0x99;
                break; // Trade mark symbol
            case '\u0161':
                newChar = 0x9a;
                break; // LATIN SMALL LETTER S WITH CARON 
            case '\u203A':
                newChar = 0x9b;
                break; // SINGLE RIGHT POINTING ANGLE QUOTATION MARK
            case '\u0153':
                newChar = 0x9c;
                break; // LATIN SMALL LIGATURE OE
            default:
                // The check avoids building the message string when debugging is off.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "char " + chr + " not found in table" );
                }
                break;
        }
        return (char)newChar;
    }

    /**
     * Looking if the font has a font family id and return it
     *
     * @param name the name of this font
     * @param flags the flags
     * @return The font family id
     */
    public static int getFontFamilyId( String name, long flags ) {
        int id;

        // flags equal to 2 marks a symbol font even if the name says otherwise; name must be
        // non-null.
        if( name.equalsIgnoreCase( "Symbol" ) || flags == 2 ) {
            id = FONT_FAMILY_SYMBOL_ID;
        } else {
            name = FontUtils.getFontMapping( name );
            if( name.equalsIgnoreCase( "SERIF" ) ) {
                id = FONT_FAMILY_SERIF_ID;
            } else if( name.equalsIgnoreCase( "SANSSERIF" ) ) {
                id = FONT_FAMILY_SANSSERIF_ID;
            } else if( name.equalsIgnoreCase( "MONOSPACED" ) ) {
                id = FONT_FAMILY_MONOSPACED_ID;
            } else {
                // Any mapping that is not a known family falls back to serif.
                id = FONT_FAMILY_SERIF_ID;
            }
        }
        return id;
    }
}
