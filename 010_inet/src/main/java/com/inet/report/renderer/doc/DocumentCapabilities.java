package com.inet.report.renderer.doc;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.buffered.FontMetricsProvider;
import com.inet.report.ReportException;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provide font support like which fonts are available, or calculation of the spacing between glyphs.
 *
 */
public interface DocumentCapabilities extends FontMetricsProvider
{
    /**
     * The feature class to indicate specific support of features.
     *
     */
    public enum RendererFeature
    {
        /**
         * Indicate that no new feature is supported.
         */
        None,
        /**
         * Indicate that this renderer is pixel oriented.
         */
        Pixel,

        /**
         * Indicate that the group indentation can be reset.
         */
        ResetGroupIndentation,
        /**
         * Indicate support for text.
         */
        Text,
        /**
         * Indicate support for enabling printing.
         */
        EnablePrinting
    }

    /**
     * Check if transparency is supported by the underlying format.
     *
     * @return true if transparency is supported
     */
    public boolean supportsTransparency();

    /**
     * Check if clipping is supported
     *
     * @return true if clipping is supported
     */
    public boolean supportsClipping();

    /**
     * Get the advance for one glyph.
     *
     * @param glyphID the glyph ID.
     * @param underlined if the text is underlined
     * @return the advance.
     */
    public int getGlyphAdvance( int glyphID, boolean underlined );

    /**
     * Check if images are supported by the underlying format.
     *
     * @return true if images are supported
     */
    public boolean supportsImages();

    /**
     *Create a new font
     *
     * @param fontPath the path of the font
     * @param faceIndex the face index
     * @param flags the flags
     * @param FontName the name of the font
     * @return Font
     * @throws ReportException
     */
    public LayoutFont createFont( String fontPath, int faceIndex, int flags, String FontName )
                                                                                               throws ReportException;

    /**
     * Check if fonts are supported by the underlying format.
     *
     * @return true if fonts are supported
     */
    public boolean supportsFonts();

    /**
     * Check special support of patterns.
     *
     * @return true if patterns are supported
     */
    public boolean supportsPatterns();

    /**
     * Check special support of link.
     *
     * @return true if links are supported
     */
    public boolean supportsLinks();

    /**
     * Check special support of anchor.
     *
     * @return true if anchors are supported
     */
    public boolean supportsBookmarks();

    /**
     * Get the features of this implementation.
     * @return the features or {@link RendererFeature#None}
     */
    @Nonnull
    public RendererFeature getFeatures();

    /**
     * Check if this implementation support the handling of HTML borders.
     *
     * @return true if HTML borders are supported.
     */
    public boolean supportsBorders();

    /**
     * Check if the representation supports reset of the group indendation
     *
     * @return <code>true</code> if the indentation can be reset
     */
    public boolean supportsGroups();

    /**
     * Check if this implementation support the plain readable text.
     *
     * @return true if plain text is supported
     */
    public boolean supportsNativeText();

    /**
     * Check if embedded fonts are supported.
     *
     * @return <code>true</code> if embedded fonts are supported
     */
    public boolean supportsEmbeddedFonts();

    /**
     * measure the text
     *
     * @param x    the first value
     * @param y    the second value
     * @param text the text lines to be measured
     * @param font the font of the text
     * @return the measured value
     */
    public int measureText( int x, int y, String[] text, StyledFontKey font );

    /**
     * @return the helper class for text 
     */
    @Nonnull
    public FontFallbackRenderer getFallbackRenderer();

    /**
     * Check if this implementation supports printing.
     *
     * @return true if printing is supported
     */
    public boolean supportsPrinting();

    /**
     * @return a set of paint classes supported or null
     */
    @Nullable
    public Set<Class<? extends Paint>> getPaintClasses();

}
