/*
 * Reports to the layout engine what the XLSX output can draw. Clipping, borders and groups are
 * declared unsupported, while images, fonts, transparency and links are supported, and glyph
 * advances are reported as 0. Fonts for text measurement are looked up under the name that
 * XlsxFont.resolveFontName maps to, in a layout cache fetched once per instance.
 */
package com.inet.report.renderer.xlsx;

import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.cache.TextLayoutCache;
import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.FontMetricsProvider;

/**
 * Capabilities of the XLSX renderer.
 */
class XlsxCapabilities extends DefaultRendererCapabilities
{

    private final TextLayoutCache fontCache = LayoutCacheProvider.getInstance().getLayoutCache();

    @Override
    public boolean supportsClipping()
    {
        return false;
    }

    @Override
    public int getGlyphAdvance( int glyph, boolean proportional )
    {
        return 0;
    }

    @Override
    public boolean supportsImages()
    {
        return true;
    }

    @Override
    public boolean supportsFonts()
    {
        return true;
    }

    @Override
    public boolean supportsTransparency()
    {
        return true;
    }

    @Override
    public boolean supportsLinks()
    {
        return true;
    }

    @Override
    public boolean supportsBorders()
    {
        return false;
    }

    @Override
    public boolean supportsGroups()
    {
        return false;
    }

    @Override
    public FontMetricsProvider.RendererFeature getFeatures()
    {
        return FontMetricsProvider.RendererFeature.ResetGroupIndentation;
    }

    /**
     * Resolving the name first keeps text measurement on the same font name that XlsxFont later
     * writes into the font part. The encoding argument is not used.
     */
    @Override
    public LayoutFont createFont( String name, int size, int style, String encoding )
    {
        name = XlsxFont.resolveFontName( name );
        return fontCache.getLayout( name, size, style, false );
    }
}
