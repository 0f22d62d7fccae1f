/*
 * Supplies the PostScript renderer's font and drawing capabilities. Font creation first asks the
 * shared layout cache to resolve the font through a fallback font manager, and only then does a
 * plain cache lookup. The same manager backs the fallback renderer, and patterns are reported as
 * unsupported.
 */
package com.inet.report.renderer.postscript;

import com.inet.font.FontResolver;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.LayoutFont;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.FontFallbackRenderer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This renderer has a font fallback
 */
public class PostScriptFontSupport extends DefaultRendererCapabilities {

    private Map fontMap = new HashMap();

    private LayoutCache layoutContext = new LayoutCache();

    /**
     * The fallback manager shares layoutContext and fontMap; its resolver supplies no font tables
     * and ignores names, so resolution rests on the manager itself.
     */
    private FallbackFontManager fontParser = new FallbackFontManager( layoutContext, fontMap, new FontResolver() {
        @Override
        public Object[] getFontTables() {
            return null;
        }

        @Override
        public void setFontName( String name ) {
        }
    } );

    @Override
    public LayoutFont createFont( String name, int size, int style, String fallback ) {
        LayoutFont font = LayoutCacheProvider.getInstance().getLayoutCache().findFont( name, size, style, fontParser );
        if( font == null ) {
            // Only when the fallback lookup yields null is the font fetched directly from the
            // shared cache by name, size and style.
            font = LayoutCacheProvider.getInstance().getLayoutCache().getFont( name, size, style, false, true );
        }
        return font;
    }

    @Override
    public boolean supportsPatterns() {
        return false;
    }

    @Override
    @Nonnull
    public FontFallbackRenderer getFallbackRenderer() {
        // Each call builds a new renderer around the same fontParser, so all of them share its
        // state.
        return new FontFallbackRenderer( true, fontParser );
    }
}
