package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;

/**
 * The computed metrics of a font.
 */
public abstract class MetricsLayout extends AbstractFontLayout
{

    private int ascent;

    private int descent;

    private int leading;

    private long variantId;

    /**
     * Create a new instance of a font to compute the metrics.
     *
     * @param font the font to compute
     */
    MetricsLayout( final AbstractFontLayout font )
    {
        // Metrics are copied once from the base layout; later changes to the base are not
        // reflected here.
        super( font.getName(), font.getStyle(), font.getSize() );
        // we make a simple calculation
        ascent = font.getAscent();
        descent = font.getDescent();
        leading = font.getLeading();
    }

    /**
     * for details {@inheritDoc}
     */
    @Override
    public int getAscent()
    {
        return ascent;
    }

    /**
     * for details {@inheritDoc}
     */
    @Override
    public int getDescent()
    {
        return descent;
    }

    /**
     * for details {@inheritDoc}
     */
    @Override
    public int getLeading()
    {
        return leading;
    }

    @Override
    public boolean equals( Object arg0 )
    {
        // Name, style and size must match first; the variant id only separates layouts that
        // already agree on those.
        boolean eq = super.equals(arg0);
        if( eq && arg0 instanceof MetricsLayout )
            {
                // Only when both sides are MetricsLayout; against another AbstractFontLayout
                // subclass the variant id is ignored.
                eq = getVariantId() == ((MetricsLayout)arg0).getVariantId();
            }
        return eq;
    }

    @Override
    public int textWidth( String text )
    {
        // Always 0, so stringWidth yields 0 once a complex-layout character is met.
        return 0;
    }

    /**
     * Set the variant id, the id is used to separate different fonts with same name and size.
     * @param variantId the variant id, should be unique or 0.
     */
    public void setVariantId( long variantId )
    {
        this.variantId = variantId;
    }

    public long getVariantId()
    {
        // An unset id of 0 reads as 1, so 0 and 1 compare equal in equals().
        return variantId != 0 ? variantId : 1;
    }

    /**
     * map unicode characters to winansiencoding
     * @param unicodeChar
     * @return int indicating the ASCII-code of the character (equals the Unicode for non unicode) or 0 for not found
     */
    public static int unicodeToWinAnsi( int unicodeChar )
    {
        int i;
        switch ( unicodeChar )
        {
            case 8226 : // bullet
                i = 149;
                break;
            case 8364 : // Euro
                i = 128;
                break;
            case 338 : // OE lig
                i = 140;
                break;
            case 339 : // oe lig
                i = 156;
                break;
            case 352 : // S caron
                i = 138;
                break;
            case 353 : // s caron
                i = 154;
                break;
            case 710 : // circumflex
                i = 94;
                break;
            case 732 : // tilde
                i = 152;
                break;
            case 8230 : // elipsis
                i = 133;
                break;
            case 8211 : // en dash
                i = 150;
                break;
            case 8212 : // em dash
                i = 151;
                break;
            case 8218 : // single low quote
                i = 130;
                break;
            case 402 : // florin
                i = 102;
                break;
            case 8222 : // low quote
                i = 132;
                break;
            case 8220 : // double high quotes
                i = 147;
                break;
            case 8225 : // double dagger
                i = 135;
                break;
            case 8216 : // left single quote
                i = 145;
                break;
            case 8217 : // right single quote
                i = 146;
                break;
            case 8221 : // right double quote common
                i = 148;
                break;
            case 8249 : // single left angle quote
                i = 139;
                break;
            case 8250 : // single right angle quote
                i = 155;
                break;
            case 8240 : // per mille
                i = 137;
                break;
            case 8482 : // trade mark
                i = 153;
                break;
            // now some variants of space
            case 0x2002:
            // Both wide space variants map to the ordinary space code 32.
            case 0x2003:
                i = 32;
                break; // space variants
            default :
                // The debug check avoids building the message string when debug logging is off.
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( "char " + unicodeChar + " not found in table" );
                }
                i = 0;
                break;
        }
        return i;
    }

    /**
     * Classify the font family depending from the name.
     * @param fontFamily the name of the font
     * @param pitchAndFamily the pitch and family byte
     * @return the font family index
     */
    public static int classifyFamily( final String fontFamily, long pitchAndFamily )
    {
        // Symbol wins over any name-based class; fontFamily must not be null.
        if( fontFamily.equalsIgnoreCase( "Symbol" ) || pitchAndFamily == 2 )
        {
            return 3;
        }

        String family = FontUtils.normalizeFamilyClass( fontFamily );
        int fontFamilyType;
        if( family.equalsIgnoreCase( "SERIF" ) )
        {
            fontFamilyType = 0;
        }
        else if( family.equalsIgnoreCase( "SANSSERIF" ) )
        {
            fontFamilyType = 1;
        }
        else if( family.equalsIgnoreCase( "MONOSPACED" ) )
        {
            fontFamilyType = 2;
        }
        else
        {
            // ordinary font not found, take serif as default then
            fontFamilyType = 0;
        }
        return fontFamilyType;
    }
}
