package com.inet.report.renderer.doc;

import com.inet.font.layout.FontContext;
import com.inet.graphics.buffered.FontMetricsProvider;
import com.inet.report.ReportException;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The render and layout settings for a single layout instruction.
 *
 */
public interface RenderContext extends FontMetricsProvider {

    /**
     * The render mode of a layout call.
     */
    enum RenderMode {
        /**
         * Constants are listed in declaration order; reordering changes their ordinal values.
         */
        None,
        Pixel,
        ResetGroupIndentation,
        Text,
        Image
    }

    /**
     * If true, the elements content should be clipped.
     *
     * @return true if the elements content should be clipped
     */
    boolean isClipped();

    /**
     * If true, the element should change text alignment to the opposite.
     *
     * @return true if the element should change text alignment to the opposite
     */
    boolean isRightToLeft();

    /**
     * Get the indention of the element.
     *
     * @param level the indention level
     * @param isY   true for the y direction
     * @return the indention
     */
    int getIndent( int level, boolean isY );

    /**
     * True if the text should be underlined.
     *
     * @return true if the text should be underlined
     */
    boolean isUnderlined();

    /**
     * Create a font settings object with the specified parameters.
     *
     * @param font          the name of the font
     * @param style         the font style
     * @param sizeInTwips   the font size in twips
     * @param foregroundHex the foreground color as hex value
     * @return a font settings object with the specified parameters.
     * @throws ReportException if the font could not be created
     */
    FontSettings createFontSettings( String font, int style, int sizeInTwips, String foregroundHex )
                                                                                         throws ReportException;

    /**
     * True if the text should render bold.
     *
     * @return true if the text should render bold
     */
    boolean isBold();

    /**
     * True if the text should render italic.
     *
     * @return true if the text should render italic
     */
    boolean isItalic();

    /**
     * True if the text should render strike through.
     *
     * @return true if the text should render strike through
     */
    boolean isStrikethrough();

    /**
     * True if the element should have a transparent background.
     *
     * @return true if the element should have a transparent background
     */
    boolean isTransparent();

    /**
     * See {@link RenderMode} doc.
     *
     * @return the render mode of this request
     */
    @Nonnull
    RenderMode getRenderMode();

    /**
     * True if the element is suppressed.
     *
     * @return true if the element is suppressed
     */
    boolean isSuppressed();

    /**
     * True if the text should wrap.
     *
     * @return true if the text should wrap
     */
    boolean isWrapping();

    /**
     * True if this field value should grow to the needed size.
     *
     * @return true if this field value should grow to the needed size
     */
    boolean isAutoHeight();

    /**
     * True if this field value should be laid out precisely.
     *
     * @return true if this field value should be laid out precisely
     */
    boolean isPrecise();

    /**
     * Measures the given lines from the startIndex.
     *
     * @param startIndex the index to start measurement
     * @param width      the width to break the lines
     * @param text       the text lines
     * @param context    the font provider to get font metrics
     * @return the measurement result
     */
    int measureLines( int startIndex, int width, String[] text, FontContext context );

    /**
     * Gets the layout config for the rendering.
     *
     * @return the layout config
     */
    @Nonnull
    LayoutSettings getLayoutSettings();

    /**
     * True if the element should generate a paint appearance.
     *
     * @return true if the element should generate a paint appearance
     */
    boolean isPaintEnabled();

    /**
     * Get the classes of the supported paints, or null if paints are not supported.
     *
     * @return the classes of the supported paints
     */
    @Nullable
    Set<Class<? extends Paint>> getPaintClasses();

}
