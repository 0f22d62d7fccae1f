package com.inet.report.renderer.pdf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontMetricsFromLayout;
import com.inet.logging.LogManager;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CachedFontLayout;
import com.inet.report.renderer.doc.FontProviderBase;
import com.inet.report.renderer.doc.TextRunLayout;
import com.inet.report.renderer.pdf.interactive.RadioButtons;
import com.inet.report.util.UnitConverter;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Font provider for the PDF renderer.
 *
 */
public class PdfTextRenderer extends FontProviderBase {

    /**
     * The factory that creates font layout and text run layout objects.
     */
    private PdfFontManager documentFactory;

    /**
     * Page context that supplies the font context and the font options for every layout request.
     */
    private PdfPageBuilder settings;

    /**
     * Creates a new instance.
     *
     * @param documentFactory The PdfFontManager that creates the objects.
     * @param settings the page context used to get the FontContext.
     * @param compact passed to the font manager when creating the text run layout.
     */
    public PdfTextRenderer( @Nonnull PdfFontManager documentFactory, PdfPageBuilder settings, boolean compact ) {
        this.settings = settings;
        this.documentFactory = documentFactory;
        this.compact = compact;
    }

    @Override
    public boolean isFontContextNull() {
        // True only when the page context has no font context.
        return settings.getFontContext() == null;
    }

    @Override
    public boolean isTextMeasurable() {
        return true;
    }

    /**
     * For type 3 the width grows with the number of labels through RadioButtons but never drops
     * below the object height, and labels must not be null. Any other type returns the height
     * unchanged.
     */
    @Override
    public int getAdjustedWidth( int objectHeight, int type, String[] labels, FontContext fc ) {
        switch( type ) {
            case 3:
                return Math.max( objectHeight, RadioButtons.scaleToUnits( labels.length, fc ) );
            default:
                return objectHeight;
        }
    }

    /**
     * The page context's font options are passed with every layout request.
     */
    @Override
    public CachedFontLayout createLayout( String fontFamily, int style, int client, String language )
            throws ReportException {
        return CachedFontLayout.wrap( documentFactory.getFontLayout( fontFamily, style, client, language,
            settings.getFontOptions() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull TextRunLayout getRenderContext() {
        return documentFactory.createFontDocument( compact );
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetrics getFontMetrics( Font f ) {
        // The AWT font size is converted from pixels to twips for the layout. A ReportException is
        // logged and the base class metrics are returned instead, so callers never receive it.
        try {
            CachedFontLayout fl = createLayout( f.getName(), f.getStyle(), UnitConverter.pixelsToTwips( f.getSize() ), "" );
            return new FontMetricsFromLayout( fl, f );
        } catch( ReportException e ) {
            LogManager.getApplicationLogger().error( "Cannot create FontMetrics for font " + f + ". Using default." );
            LogManager.getApplicationLogger().error( e );
            return super.getFontMetrics( f );
        }
    }

    /**
     * Passed to the font manager when creating the text run layout.
     */
    private final boolean compact;

}
