/*
 * Supplies fonts for PostScript output through one font finder that is built on this provider's
 * own layout map and font map. Every FontInfo it creates gets that finder. A font lookup first
 * asks the shared font cache for a TrueType layout through the finder, and only falls back to the
 * cache's general layout lookup when none is found. The renderer callback given to the finder
 * reports no used characters and ignores table tags.
 */
package com.inet.report.renderer.postscript;

import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.report.renderer.doc.FontInfo;
import com.inet.report.renderer.doc.FontProvider;
import com.inet.report.renderer.doc.FontSettings;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * fontProvider for PostScript
 */
public class PSFontProvider extends FontProvider {

    private Map fontMap = new HashMap();
    private SoftFontLayoutMap layoutMap = new SoftFontLayoutMap();
    /**
     * The finder is tagged as a PostScript embedded-font consumer, and the same maps are reused
     * for the provider's whole lifetime.
     */
    private ReplacingFontFinder fontFinder = new ReplacingFontFinder( layoutMap, fontMap, new IRendererPostscript() {

        @Override
        public Object[] getUsedChars() {
            return null;
        }

        @Override
        public void setTTTables( String tagStr ) {
            // not used
        }
    }, ReplacingFontFinder.EMB_FONT_CONSUMER.PS );

    @Override
    public boolean usesSoftFonts() {
        return false;
    }

    @Override
    @Nonnull
    public FontInfo createFontInfo() {
        return new FontInfo( true, fontFinder );
    }

    /**
     * Returns the font
     */
    @Override
    public FontSettings getFont( String name, int rptStyle, int rptHeight, String rptCharSet ) {
        FontLayout fontLayout = FontCacheLocator.get().getFontCache().getTTFontLayout( name, rptStyle, rptHeight, fontFinder );
        if( fontLayout == null ) {
            // This fallback runs only when the TrueType lookup returns null; FontSettings is
            // always built from whichever layout was found.
            fontLayout = FontCacheLocator.get().getFontCache().getFontLayout( name, rptStyle, rptHeight, false, true );
        }
        return FontSettings.create( fontLayout );
    }

}
