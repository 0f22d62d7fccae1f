/*
 * Supplies fonts and capability flags for the Java renderer. createFont first asks the shared
 * layout cache for a font through fallbackManager and returns an embedded match at once; otherwise
 * it loads the font by name, either mapped to a generic family or, with native fonts enabled,
 * recorded in renderContext. The same fallbackManager is also handed to every FontFallbackRenderer
 * this class creates.
 */
package com.inet.report.renderer.java;

import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.report.ReportStartup;
import com.inet.report.renderer.RendererContext;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.FontFallbackRenderer;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renderer capabilities of the Java renderer.
 */
public class JavaRendererState extends DefaultRendererCapabilities {

    /**
     * Shared by createFont lookups and each FontFallbackRenderer from getFallbackRenderer.
     */
    FallbackFontManager fallbackManager = new FallbackFontManager( new LayoutCache(), new Hashtable<>(), null );

    /**
     * Collects font names via addUnique when native fonts are in use.
     */
    RendererContext renderContext = new RendererContext();

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont createFont( String name, int size, int style, String target ) {
        boolean nonEmbedded = false;
        TrueTypeFontLayout layout = LayoutCacheProvider.getInstance().getLayoutCache().findFont( name, size, style, fallbackManager );
        if( layout != null ) {
            if( layout.isEmbedded() ) {
                return layout;
            } else {
                // A match that is not embedded is not returned; it only switches the flag passed
                // to getFont.
                nonEmbedded = true;
            }
        }
        if( !ReportStartup.isUseNativeFonts() ) {
            name = FontUtils.toGenericFamily( name );
        } else {
            renderContext.addUnique( name );
        }
        return LayoutCacheProvider.getInstance().getLayoutCache().getFont( name, size, style, nonEmbedded );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsBookmarks() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public FontFallbackRenderer getFallbackRenderer() {
        // A new renderer per call, all sharing one fallbackManager.
        return new FontFallbackRenderer( true, fallbackManager );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Set<Class<? extends Paint>> getPaintClasses() {
        // Builds a fresh set on each call, holding only GradientPaint.
        Set<Class<? extends Paint>> classes = new HashSet<Class<? extends Paint>>();
        classes.add( GradientPaint.class );
        return classes;
    }

}
