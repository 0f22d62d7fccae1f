/*
 * Provides default answers to a renderer's capability and font questions as fixed values, so a
 * renderer that extends it overrides only the answers that differ. Clipping, groups, printing,
 * patterns, bookmarks and borders are reported as supported. Transparency, images, fonts, links,
 * native text and embedded fonts are reported as unsupported. Text measurement, font metrics and
 * paint classes return empty results (0 or null), while glyph advance and font creation go to
 * shared helpers.
 */
package com.inet.report.renderer.doc;

import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.Spacing;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the capabilities of the renderer.
 */
public abstract class DefaultRendererCapabilities
        implements FontMetricsProvider
{

    @Override
    public boolean supportsTransparency()
    {
        return false;
    }

    @Override
    public boolean supportsClipping()
    {
        return true;
    }

    @Override
    public boolean supportsImages()
    {
        return false;
    }

    @Override
    public boolean supportsFonts()
    {
        return false;
    }

    @Override
    public boolean supportsLinks()
    {
        return false;
    }

    @Override
    public boolean supportsGroups()
    {
        return true;
    }

    @Override
    public boolean supportsNativeText()
    {
        return false;
    }

    @Override
    public boolean supportsEmbeddedFonts()
    {
        return false;
    }

    @Override
    public int measureText( int size, int style, String[] fonts, StyledFontKey styles )
    {
        // Always returns 0, whatever the size, style or fonts, so callers get no text width from
        // this default.
        return 0;
    }

    @Override
    @Nonnull
    public FontFallbackRenderer getFallbackRenderer()
    {
        // Builds a new instance on every call instead of sharing one.
        return new FontFallbackRenderer( false, null );
    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Callers must cope with null here, since no metrics are available by default.
        return null;
    }

    @Override
    public boolean supportsPrinting()
    {
        return true;
    }

    @Override
    public boolean supportsPatterns()
    {
        return true;
    }

    @Override
    public boolean supportsBookmarks()
    {
        return true;
    }

    @Override
    public boolean supportsBorders()
    {
        return true;
    }

    @Override
    public RendererFeature getFeatures()
    {
        return RendererFeature.None;
    }

    @Override
    public int getGlyphAdvance( int sizePt, boolean bold )
    {
        // Takes the advance from Spacing.computeSpacing, using only the point size and the bold
        // flag.
        return Spacing.computeSpacing( sizePt, bold );
    }

    @Override
    @Nullable
    public Set<Class<? extends Paint>> getPaintClasses()
    {
        return null;
    }

    @Override
    public LayoutFont createFont( String family, int style, int size, String text ) throws ReportException
    {
        // Looks the font up in the layout cache from LayoutCacheProvider by family, style and
        // size.
        return LayoutCacheProvider.getInstance().getLayoutCache().getFont( family, style, size, false, true );
    }
}
