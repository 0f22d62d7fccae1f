package com.inet.report.renderer.od.ods;

import com.inet.font.cache.TextLayoutCache;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;

/**
 * Implementation of renderer capabilities for the generator of .ods files. This renderer does not support clipping.
 * <br>
 * All layout description must be (already) converted to the correct units, thus the (logical) glyph advances are not
 * enabled.
 */
class OdsCapabilities extends DefaultRendererCapabilities
{
    private final OdsXmlWriter      odsDocument;
    private final TextLayoutCache   fontCache;

    /**
     * Constructor sets the parameter as a member and fetches the font layout cache.
     * 
     * @param odsDocument
     *            The {@link OdsXmlWriter}.
     */
    OdsCapabilities( OdsXmlWriter odsDocument )
    {
        this.odsDocument = odsDocument;
        fontCache = LayoutCacheProvider.getInstance().getLayoutCache();
    }

    /**
     * No clipping support
     * 
     * @return true, if this renderer supports clippings
     */
    @Override
    public boolean supportsClipping()
    {
        return false;
    }

    /**
     * Returns always 0.
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public int getGlyphAdvance( int page, boolean bold )
    {
        // Layout values already come in final units, so no glyph advance is applied, whatever the
        // page or weight.
        return 0;
    }

    /**
     * Tells if the specific renderer supports images.
     * 
     * @return true, there are image supported
     */
    @Override
    public boolean supportsImages()
    {
        return true;
    }

    /**
     * Returns a instance of {@link LayoutFont} for the passed parameter.
     */
    @Override
    public LayoutFont createFont( String fontName, int style, int size, String dummy )
    {
        // Uses the same mapping as registerFontName, so measured fonts match the font faces
        // written to the file.
        fontName = this.odsDocument.mapFontName( fontName );
        return fontCache.getLayout( fontName, style, size, false );
    }

    /**
     * Tell if this text writer support fonts
     * 
     * @return true if there are fonts supported
     */
    @Override
    public boolean supportsFonts()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsTransparency()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsLinks()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsBorders()
    {
        // Reports no border support; the same holds for groups below.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsGroups()
    {
        return false;
    }

    /**
     * Returns the feature to reset the group indentation.
     * 
     * @return {@link RendererFeature#ResetGroupIndentation}
     */
    @Override
    public RendererFeature getFeatures()
    {
        // Asks the layout to reset group indentation.
        return RendererFeature.ResetGroupIndentation;
    }

}
