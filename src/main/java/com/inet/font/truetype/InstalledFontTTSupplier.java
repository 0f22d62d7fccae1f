/*
 * Resolves a family name and style to an InstalledFontTT. It searches the font factory caches with
 * progressively looser styles and returns null when nothing matches. When embedding is requested
 * and the font is embedded, it returns one sub font per TTFont, cached in the finder's map when a
 * finder is given. Otherwise it builds a new plain InstalledFontTT on every call.
 */
package com.inet.font.truetype;

import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.type1.SubFontType1;

/**
 * Factory to receive an installed font.
 */
public class InstalledFontTTSupplier {

    /**
     * Get the font.
     *
     * @param family_name
     *            required family name
     * @param style
     *            required style flags, only bold and italic are used
     * @param postscript
     *            used postscript rendering
     * @param embedding
     *            return an embedded font, reused from the fontFinder if available
     * @param fontFinder
     *            optional, caches the embedded sub fonts
     * @return the real installed font or null
     */
    public static final InstalledFontTT getInstalledFont( final String family_name, int style,
                                                          final IRendererPostscript postscript, boolean embedding,
                                                          ReplacingFontFinder fontFinder ) {
        // Only the bold and italic bits survive the mask. For bold italic the order is the exact
        // style, then plain, bold and italic; bold or italic alone try the exact style and then
        // plain. After that, the session factories are tried by plain name, by composite name with
        // style, and by composite name without style.
        TTFont ttFont;
        {
            style &= (java.awt.Font.BOLD | java.awt.Font.ITALIC);
            FontFactory factory = FontFactoriesCache.lookupFactory( family_name, style);
            if( factory == null && style != 0 ) {
                factory = FontFactoriesCache.lookupFactory( family_name, 0 );
                if( factory == null && style == (java.awt.Font.BOLD | java.awt.Font.ITALIC) ) {
                    factory = FontFactoriesCache.lookupFactory( family_name, java.awt.Font.BOLD );
                    if( factory == null ) {
                        factory = FontFactoriesCache.lookupFactory( family_name, java.awt.Font.ITALIC );
                    }
                }
            }
            if (factory == null) {
                factory = SessionFontFactoryCache.getFontFactory( family_name );
                if( factory == null ) {
                    factory = SessionFontFactoryCache.getFontFactory( FontNameProcessor.getCompositeName( family_name, style) );
                }
                if( factory == null ) {
                    factory = SessionFontFactoryCache.getFontFactory( FontNameProcessor.getCompositeName( family_name, 0 ) );
                }
            }
            if( factory == null ) {
                return null;
            }
            ttFont = factory.getFontTT( postscript );
        }
        // Type1 collections get a Type1 sub font and all others a TrueType one. Without a finder,
        // a fresh sub font is created on each call.
        if( embedding && ttFont.isEmbedded() ) {
            SubFontTT subFontTT = null;
            if (fontFinder != null) {
                subFontTT = (SubFontTT) fontFinder.getInstalledFontMap().get(ttFont);
            }
            if (subFontTT == null) {
                if( ttFont.getFontCollection().isType1() ) {
                    subFontTT = new SubFontType1( ttFont, fontFinder );
                } else {
                    subFontTT = new SubFontTrueType( ttFont, fontFinder );
                }
                if (fontFinder != null) {
                    fontFinder.getInstalledFontMap().put(ttFont, subFontTT);
                }
            } 
            return subFontTT;
        } else {
            return new InstalledFontTT( ttFont, fontFinder );
        }
    }
}
