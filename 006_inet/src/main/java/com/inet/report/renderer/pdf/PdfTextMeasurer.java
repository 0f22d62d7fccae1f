/*
 * Measures text for the PDF renderer by building fonts through the shared FontRegistry, using the
 * font settings from FontOptions, and wrapping each one as a TextFont. getFontMetrics turns an AWT
 * font's pixel size into twips, builds LayoutFontMetrics from the resulting TextFont, and falls
 * back to the superclass metrics if creation fails. getDocument asks the same registry for the
 * report document, passing the embedFonts flag.
 */
package com.inet.report.renderer.pdf;

import com.inet.font.layout.LayoutFontMetrics;
import com.inet.font.layout.TextStyle;
import com.inet.logging.LogManager;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.Document2;
import com.inet.report.renderer.doc.TextFont;
import com.inet.report.renderer.pdf.interactive.InteractiveMeasures;
import com.inet.report.util.UnitConverter;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Text measuring for the PDF renderer.
 */
public class PdfTextMeasurer extends DefaultRendererCapabilities {

    private FontRegistry factory;

    private FontOptions fontOptions;

    private final boolean embedFonts;

    /**
     * Text measurer for PDF
     * @param factory the font factory
     * @param fontOptions the options
     * @param embedFonts true if fonts are embedded
     */
    public PdfTextMeasurer( @Nonnull final FontRegistry factory, final FontOptions fontOptions, final boolean embedFonts ) {
        this.fontOptions = fontOptions;
        this.factory = factory;
        this.embedFonts = embedFonts;
    }

    @Override
    public boolean isDefaultFont() {
        // A null fontOptions throws here, because the constructor does not check it.
        return fontOptions.getFontName() == null;
    }

    @Override
    public boolean isLayoutSupported() {
        return true;
    }

    @Override
    public int adjustWidth( int width, int type, String[] rows, TextStyle layout ) {
        switch( type ) {
        case 3:
            // For type 3 only, widens the width to the minimum InteractiveMeasures gives for this
            // row count and never narrows it. For example, width 50 against a minimum of 80
            // returns 80.
            return Math.max( width, InteractiveMeasures.getMinimumWidth( rows.length, layout ) );
        }
        return width;
    }

    @Override
    public TextFont createFont( String fontName, int fontStyle, int fontSize, String encoding ) throws ReportException {
        return TextFont.create( factory.getFont( fontName, fontStyle, fontSize, encoding, fontOptions.getFontSettings() ) );
    }

    /**
     * Get the report document
     *
     * @return the report document
     */
    @Override
    @Nonnull
    public Document2 getDocument() {
        return factory.getDocument( embedFonts );
    }

    @Override
    public FontMetrics getFontMetrics( Font font ) {
        try {
            // createFont expects the size in twips, so the AWT pixel size is converted first; the
            // encoding is passed as an empty string.
            TextFont textFont = createFont( font.getName(), font.getStyle(), UnitConverter.pixelsToTwips( font.getSize() ), "" );
            return new LayoutFontMetrics( textFont, font );
        } catch( ReportException e ) {
            LogManager.getApplicationLogger().error( "Cannot create FontMetrics for font " + font + ". Using default." );
            LogManager.getApplicationLogger().error( e );
        }
        // Reached only after a ReportException has been logged.
        return super.getFontMetrics( font );
    }
}
