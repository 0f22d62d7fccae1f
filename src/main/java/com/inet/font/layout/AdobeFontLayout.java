package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;

/**
 * FontLayout for the Afonts derived from the AdobeStandardFont
 *
 * should be derived from AdobeStandardFont with accurate widths.
 *
 *
 */
public abstract class AdobeFontLayout extends FontLayout {

    private static final int CHAR_INTERVAL_UNDEFINED = 0;

    private static final int CHAR_INTERVAL_LATIN = 0x0001;

    /**
     * code page is symbol
     */
    public static final int CHAR_INTERVAL_SYMBOL = 0x0002;

    private static final int CHAR_INTERVAL_EUROPEAN = 0x0004;

    private static final int CHAR_INTERVAL_ASIAN = 0x0008;

    //Mapping the AFOFONTS versus the new base 14 fonts.
    /**
     * Undefined font family
     */
    public static final int FONT_FAMILY_UNDEFINED = -1;

    /**
     * Serif font family
     */
    public static final int FONT_FAMILY_SERIF_ID = 0;

    /**
     * Sans-serif font family
     */
    public static final int FONT_FAMILY_SANSSERIF_ID = 1;

    /**
     * Monospaced font family
     */
    public static final int FONT_FAMILY_MONOSPACED_ID = 2;

    /**
     * Symbol font family
     */
    public static final int FONT_FAMILY_SYMBOL_ID = 3;

    private int ascent;

    private int descent;

    private int leading;

    private long range;

    /**
     * @param lineLayout the metrics for the font
     */
    AdobeFontLayout( FontLayout lineLayout ) {
        // Only the name, style, size and the three vertical metrics are copied, so later changes
        // to lineLayout do not reach this layout.
        super( lineLayout.getName(), lineLayout.getStyle(), lineLayout.getSizeTwips() );
        ascent = lineLayout.getAscent();
        descent = lineLayout.getDescent();
        leading = lineLayout.getLeading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object layout ) {
        boolean equals = super.equals( layout );
        // The range is compared only when both sides are AdobeFontLayout. A plain FontLayout with
        // the same name, style and size can still count as equal, and then equals is not symmetric
        // with the subclass.
        if( equals && layout instanceof AdobeFontLayout ) {
            equals = getRange() == ( (AdobeFontLayout)layout ).getRange();
        }
        return equals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String s ) {
        // not yet implemented
        return 0;
    }

    /**
     * Set the string range.
     *
     * @param range for encoding the font
     */
    public void setRange( long range ) {
        this.range = range;
    }

    /**
     * Returns the range.
     *
     * @return the range
     */
    public long getRange() {
        // An unset range (0) reads as CHAR_INTERVAL_LATIN, so equals treats 0 and LATIN as the
        // same.
        return range != 0 ? range : CHAR_INTERVAL_LATIN;
    }

    /**
     * Substitute a unicode character.
     *
     * @param c JVM character
     * @return ISOLatin character
     */
    public static int substitute( int c ) {
        int c2;
        // This maps Unicode code points to single-byte codes. The result 0 means no entry, and
        // callers must handle it.
        switch( c ) {
            case 8364:
                c2 = 0x80;
                break; // euro sign
            case 8218:
                c2 = 0x82;
                break; // single low - 9 quotation mark
            case 402:
                c2 = 0x66;
                break; // latin small letter f with hook
            case 8222:
                c2 = 0x84;
                break; // double low -9 quotation mark
            case 8230:
                c2 = 0x85;
                break; // horizontal ellipsis
            case 8225:
                c2 = 0x87;
                break;
            case 710:
                c2 = 0x5E;
                break; // modifier letter circumflex accent
            case 8240:
                c2 = 0x89;
                break; // per mille sign
            case 352:
                c2 = 0x8A;
                break; // latin capital letter s with caron
            case 8249:
                c2 = 0x8B;
                break; // single left - pointing angle quotation mark
            case 338:
                c2 = 0x8C;
                break; // latin capital ligature oe
            case 8216:
                c2 = 0x91;
                break; // left single quotation mark
            case 8217:
                c2 = 0x92;
                break; // right single quotation mark
            case 8220:
                c2 = 0x93;
                break; // left double quotation mark
            case 8221:
                c2 = 0x94;
                break; // right double quotation mark
            case 8226:
                c2 = 0x95;
                break; // bullet
            case 8211:
                c2 = 0x96;
                break; // en dash
            case 8212:
                c2 = 0x97;
                break; // em dash
            case 732:
                c2 = 0x98;
                break; // small tilde
            case 8482:
                c2 = 0x99;
                break; // trade mark sign
            case 353:
                c2 = 0x9A;
                break; // latin small letter s with caron
            case 8250:
                c2 = 0x9B;
                break; // single right - pointing angle quotation mark
            case 339:
                c2 = 0x9C;
                break; // latin small ligature oe
            // TODO: add more characters
            case 8194: //not visible
            case 8195: //not visible
                // Both of these characters map to a plain space.
                c2 = 0x20; // space
                break;
            default:
                if( LogManager.getApplicationLogger().isDebug() ) {
                    LogManager.getApplicationLogger().debug( "char " + c + " not found in table" );
                }
                c2 = 0;
                break;
        }
        return c2;
    }

    /**
     * Stetting the ID for the font family.
     *
     * @param fontName the name of the font
     * @param range of the string
     * @return int
     * @see #FONT_FAMILY_UNDEFINED
     * @see #FONT_FAMILY_SERIF_ID
     * @see #FONT_FAMILY_SANSSERIF_ID
     * @see #FONT_FAMILY_MONOSPACED_ID
     * @see #FONT_FAMILY_SYMBOL_ID
     */
    public static int getFontFamilyId( String fontName, long range ) {

        final int intFontFamilyId;

        // The name "Symbol" or a range of exactly CHAR_INTERVAL_SYMBOL both win before any family
        // lookup. A range with SYMBOL combined with other bits does not match here.
        if( fontName.equalsIgnoreCase( "Symbol" ) || range == CHAR_INTERVAL_SYMBOL ) {
            // special font for symbols
            intFontFamilyId = FONT_FAMILY_SYMBOL_ID;
        } else {
            // get font family
            final String strFontFamiltName = FontUtils.getFontMapping( fontName );
            // This throws if FontUtils.getFontMapping returns null. Any mapping it does not
            // recognise falls back to serif.
            if( strFontFamiltName.equalsIgnoreCase( "SERIF" ) ) {
                intFontFamilyId = FONT_FAMILY_SERIF_ID;
            } else if( strFontFamiltName.equalsIgnoreCase( "SANSSERIF" ) ) {
                intFontFamilyId = FONT_FAMILY_SANSSERIF_ID;
            } else if( strFontFamiltName.equalsIgnoreCase( "MONOSPACED" ) ) {
                intFontFamilyId = FONT_FAMILY_MONOSPACED_ID;
            } else {
                intFontFamilyId = FONT_FAMILY_SERIF_ID;
            }
        }

        return intFontFamilyId;
    }
}
