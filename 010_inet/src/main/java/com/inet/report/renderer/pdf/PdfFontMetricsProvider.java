/*
 * Answers the renderer's font and text questions for PDF output by delegating font creation and
 * text encoding to a FontManager. Fonts are created with the locale that the page state holds at
 * the time of each call. Text measurement widens only one format style and otherwise keeps the
 * caller's default width. AWT font metrics are built from layout fonts, and if that fails the
 * superclass metrics are used instead.
 */
package com.inet.report.renderer.pdf;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.ScaledFontMetrics;
import com.inet.font.layout.StyledFontKey;
import com.inet.logging.LogManager;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.FontFallbackRenderer;
import com.inet.report.renderer.pdf.interactive.RadioButtonGroup;
import com.inet.report.util.UnitUtils;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Renderer capabilities for PDF text rendering, provides fonts and font metrics.
 */
public class PdfFontMetricsProvider extends DefaultRendererCapabilities
{

    /**
     * Source of every layout font and text encoder that this provider hands out.
     */
    private FontManager pdfDocument;
    private PdfPageState pageState;
    private final boolean embedFonts;

    /**
     * @param pdfDocument document to store the AWT <=> PDF font map
     * @param pageState the page state that provides the settings for font creation
     * @param embedFonts passed to the text encoder
     */
    public PdfFontMetricsProvider( @Nonnull FontManager pdfDocument, PdfPageState pageState, boolean embedFonts )
    {
        this.pageState = pageState;
        this.pdfDocument = pdfDocument;
        this.embedFonts = embedFonts;
    }

    @Override
    public boolean supportsNativeText()
    {
        // Native text is reported only while the page state has no custom text renderer; once one
        // is set, this returns false.
        return pageState.getCustomTextRenderer() == null;
    }

    @Override
    public boolean supportsEmbeddedFonts()
    {
        return true;
    }

    @Override
    public int measureText( int defaultWidth, int formatStyle, String[] text, StyledFontKey fontKey )
    {
        // Only format style 3 can change the width; every other style returns defaultWidth
        // unchanged.
        switch( formatStyle )
        {
            case 3:
                // radio buttons: at least the width needed by the button group
                return Math.max( defaultWidth, RadioButtonGroup.scaleByLineHeight( text.length, fontKey ) );
            default:
                return defaultWidth;
        }
    }

    @Override
    public LayoutFont createFont( String name, int style, int size, String extraFontFormat ) throws ReportException
    {
        // The locale is read from the page state on each call, not fixed at construction.
        return pdfDocument.getLayoutFont( name, style, size, extraFontFormat, pageState.getLocale() );
    }

    @Override
    @Nonnull
    public FontFallbackRenderer getFallbackRenderer()
    {
        // A new encoder is requested on every call, using the embedFonts flag given at
        // construction.
        return pdfDocument.createTextEncoder( embedFonts );
    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        try
        {
            // The AWT size is converted by UnitUtils.convertFontSize before the font is created,
            // and an empty extra format string is passed.
            LayoutFont layoutFont = createFont( font.getName(), font.getStyle(), UnitUtils.convertFontSize( font.getSize() ), "" );
            return new ScaledFontMetrics( layoutFont );
        }
        catch( ReportException e )
        {
            // A ReportException is logged twice, first the message and then the exception, and the
            // superclass metrics are returned instead of rethrowing.
            LogManager.getApplicationLogger().error( "Cannot create FontMetrics for font " + font + ". Using default." );
            LogManager.getApplicationLogger().error( e );
            return super.getFontMetrics( font );
        }
    }
}
