package com.inet.font.cache;

import com.inet.annotations.InternalApi;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.layout.AdobeCourierFontLayout;
import com.inet.font.layout.AdobeFontLayout;
import com.inet.font.layout.AdobeHelveticaBoldFontLayout;
import com.inet.font.layout.AdobeHelveticaBoldObliqueFontLayout;
import com.inet.font.layout.AdobeHelveticaNormalFontLayout;
import com.inet.font.layout.AdobeHelveticaObliqueFontLayout;
import com.inet.font.layout.AdobeSymbolFontLayout;
import com.inet.font.layout.AdobeTimesBoldFontLayout;
import com.inet.font.layout.AdobeTimesBoldItalicFontLayout;
import com.inet.font.layout.AdobeTimesItalicFontLayout;
import com.inet.font.layout.AdobeTimesNormalFontLayout;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Font cache for all kind of fonts.
 */
@InternalApi
public class FontCache {

    private final SoftFontLayoutMap softLayoutMap = new SoftFontLayoutMap();
    private SoftFontLayoutMap adobeLayoutMap = new SoftFontLayoutMap();
    private boolean eudcAvailable = false;

    public FontCache() {
        // Checked once per cache; an EUDC font installed later is not seen by this instance.
        final InstalledFontTT eudcFont = FontPool.getInstalledFont( "EUDC", 0, null, null );
        if (eudcFont != null) {
            eudcAvailable = true;
        }
    }

    /**
     * Get the EUDC font for a char
     * 
     * @param fontSize the font size in twp
     * @param ccFontStyle font style
     * @return the font layout, or null if no EUDC font is available.
     */
    public TTFontLayout getEUDCfont( int fontSize, int ccFontStyle, ReplacingFontFinder replace ) {
        if (!eudcAvailable) {
            return null;
        }
        return getTTFontLayout( "EUDC", ccFontStyle, fontSize, replace );
    }

    /**
     * Compute the accent width and other informations of a character. This only
     * does sense for true type.
     * 
     * @param fontName the font name
     * @param ccFontStyle the style
     * @param sizeTwips In twips
     * @param onlyLogicalFonts if true, only logical fonts can be used (plus fonts embedded in the document)
     * @return FontLayout
     */
    @Nonnull
    public final FontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, boolean onlyLogicalFonts ) {
        return getFontLayout( fontName, ccFontStyle, sizeTwips, onlyLogicalFonts, true );
    }

    /**
     * Compute the accent width and other informations of a character. This only
     * does sense for true type.
     * 
     * @param fontName the font name
     * @param ccFontStyle the style
     * @param sizeTwips In twips
     * @param onlyLogicalFonts if true, only logical fonts can be used (plus fonts embedded in the document)
     * @param isFractional if true then the font size may be a fractional value (as best as java2d can make use of that)
     * @return FontLayout
     */
    @Nonnull
    public final FontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, boolean onlyLogicalFonts, boolean isFractional ) {
        // Masking keeps cache keys to the three basic styles.
        ccFontStyle &= Font.PLAIN | Font.BOLD | Font.ITALIC;
        FontLayout fontLay = softLayoutMap.get( fontName, ccFontStyle, sizeTwips );
        if (fontLay == null) {
            if (FontUtils.getSettings().isUseNativeFonts()) {
                InstalledFontTT font = FontPool.getNonEmbeddedFont( fontName, ccFontStyle, null );
                // Falls back to the plain face while keeping the requested style in the layout.
                if (font == null && ccFontStyle != 0) {
                    font = FontPool.getNonEmbeddedFont( fontName, Font.PLAIN, null );
                }
                if (font != null) {
                    fontLay = new TTFontLayout( font, fontName, ccFontStyle, sizeTwips );
                }
            }
            if (fontLay == null) {
                // Used when native fonts are off or none is found, so a non-null layout is always
                // returned.
                fontLay = new JavaFontLayout( getFloatingFont( fontName, ccFontStyle, sizeTwips ), fontName, sizeTwips, isFractional );
            }
            // Cached under the key derived from the layout itself.
            softLayoutMap.put( fontLay );
        }
        return fontLay;
    }

    /**
     * Compute the accent width and other informations of a character. This only
     * does sense for true type.
     * 
     * @param fontName the font name
     * @param ccFontStyle the style
     * @param sizeTwips In twips
     * @param replace possible inline replace font finder
     * @return the SubFontTT, or null if failed
     */
    public final TTFontLayout getTTFontLayout( String fontName, int ccFontStyle, int sizeTwips,
            ReplacingFontFinder replace ) {
        ccFontStyle &= Font.PLAIN | Font.BOLD | Font.ITALIC;
        SoftFontLayoutMap usedMap = null;

        if (replace != null) {
            // A replacing finder may bring its own layout map; otherwise the shared map is used.
            usedMap = replace.getFontLayoutMap();
        }
        if (usedMap == null) {
            usedMap = softLayoutMap;
        }

        FontLayout fontLay = usedMap.get( fontName, ccFontStyle, sizeTwips );
        // A cached non-TrueType layout under the same key is ignored, and the font is looked up
        // again.
        if (fontLay instanceof TTFontLayout) {
            return (TTFontLayout)fontLay;
        }

        String key = FontNameProcessor.getCompositeName( fontName, ccFontStyle );

        SubFontTT font = null;
        Map instFonts = null;
        if (replace != null) {
            instFonts = replace.getInstalledFontMap();
            // Raw Map: a value that is not a SubFontTT throws ClassCastException.
            font = (SubFontTT)instFonts.get( key );
        }
        if (font == null) {
            font = FontPool.getEmbeddedFont( fontName, ccFontStyle, replace );
        }

        if (font != null && instFonts != null) {
            instFonts.put( key, font );
        }

        if (font != null) {
            // In Java export, fonts from problematic collections give null and are not cached.
            if (replace != null && replace.isJAVA_EXPORT() && font.getTTFont().getFontCollection().isProblematic()) {
                return null;
            }
            TTFontLayout l = new TTFontLayout( font, fontName, ccFontStyle, sizeTwips );
            usedMap.put( l );
            return l;
        }
        return null;
    }

    /**
     * Get a font that do not has to have the size of font layout units.
     * 
     * @param fontFaceName the font name
     * @param fontStyle the style
     * @param sizeTwips In twips
     * @return the new font instance
     */
    public final Font getFloatingFont( String fontFaceName, int fontStyle, int sizeTwips ) {
        return FontUtils.getFloatingFont( fontFaceName, fontStyle, sizeTwips );
    }

    /**
     * Get a adobe true type font. All characters of the font are mapped into the range 0x20 - 0xFF
     * 
     * @param fontFamilyID the proper FontFamily constant
     * @param fontFaceName the font name
     * @param ccFontStyle the style
     * @param sizeTwips the size of the font
     * @param charSet the char-set that is supported. 
     * @return the AdobeFont
     */
    public final FontLayout getAdobeFontLayout( int fontFamilyID, String fontFaceName, int ccFontStyle, int sizeTwips, long charSet ) {
        // The charset is part of the key, so the same font with different charsets gets separate
        // layouts.
        FontLayout layout = adobeLayoutMap.get( fontFaceName, ccFontStyle, sizeTwips, charSet );
        if (layout == null) {

            if (fontFamilyID == -1) {
                fontFamilyID = AdobeFontLayout.getFontFamilyId( fontFaceName, charSet );
            }

            // Uses the full style; bits other than bold and italic are masked off after this call.
            FontLayout underlyingLayout = getFontLayout( fontFaceName, ccFontStyle, sizeTwips, false, true );

            ccFontStyle &= Font.BOLD | Font.ITALIC;

            // The AdobeFonts supports only times, helvetica, courier and symbol
            switch( fontFamilyID ) {
                case 3: // symbol
                    layout = new AdobeSymbolFontLayout( underlyingLayout, charSet );
                    break;
                case 2: // courier
                    layout = new AdobeCourierFontLayout( underlyingLayout );
                    break;
                case 1: // helvetica
                    switch( ccFontStyle ) {
                        case Font.BOLD:
                            layout = new AdobeHelveticaBoldFontLayout( underlyingLayout );
                            break;
                        case Font.BOLD | Font.ITALIC:
                            layout = new AdobeHelveticaBoldObliqueFontLayout( underlyingLayout );
                            break;
                        case Font.ITALIC:
                            layout = new AdobeHelveticaObliqueFontLayout( underlyingLayout );
                            break;
                        default: // plain and other  
                            layout = new AdobeHelveticaNormalFontLayout( underlyingLayout );
                            break;
                    }
                    break;
                default: // including the times font
                    switch( ccFontStyle ) {
                        case Font.BOLD:
                            layout = new AdobeTimesBoldFontLayout( underlyingLayout );
                            break;
                        case Font.BOLD | Font.ITALIC:
                            layout = new AdobeTimesBoldItalicFontLayout( underlyingLayout );
                            break;
                        case Font.ITALIC:
                            layout = new AdobeTimesItalicFontLayout( underlyingLayout );
                            break;
                        default: // plain and other  
                            layout = new AdobeTimesNormalFontLayout( underlyingLayout );
                            break;
                    }
            }
        }
        // Also runs on a cache hit, which re-inserts the same layout.
        adobeLayoutMap.put( layout );

        return layout;
    }
}
