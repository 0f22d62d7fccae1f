/*
 * Answers the shared document renderer's questions about what the PDF writer supports, and
 * supplies font data from the FontHandler for the painted layout's current page. Font layouts,
 * text chunk splitters and AWT font metrics all come from the same FontHandler, so measuring text
 * and writing it use the same fonts. The signature answer reads layout state at call time, so it
 * can change while rendering.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.FontMetricsFromLayout;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.pdf.interactive.PDFRadioButtonsField;
import com.inet.report.util.UnitUtils;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

public class PDFWriterCapabilities extends AbstractWriterCapabilities {

    private PDFPaintedLayout layout;
    private FontHandler fontHandler;
    /**
     * Passed unchanged to every TextChunkSplitter this object creates.
     */
    private final boolean replaceMissingChars;

    public PDFWriterCapabilities( @Nonnull FontHandler fontHandler, PDFPaintedLayout layout, boolean replaceMissingChars ) {
        this.layout = layout;
        this.fontHandler = fontHandler;
        this.replaceMissingChars = replaceMissingChars;
    }

    @Override
    public boolean isSupportsSignature() {
        // Returns false once the layout holds a signature, so the result depends on when it is
        // asked.
        return layout.getSignature() == null;
    }

    @Override
    public boolean isSupportsFormField() {
        return true;
    }

    @Override
    public int getHeight( int oldHeight, int type, String[] entries, FontContext fc ) {
        switch( type ) {
        case 3: // radio buttons
            // Grows the height to fit all entries but never shrinks it; every other type keeps
            // oldHeight unchanged.
            return Math.max( oldHeight, PDFRadioButtonsField.getEntriesHeightTwips( entries.length, fc ) );
        }
        return oldHeight;
    }

    @Override
    public FontLayout getFontLayout( String name, int style, int size, String charset ) throws ReportException {
        // Fonts are resolved for the layout's current page, so the result depends on which page is
        // being painted.
        return fontHandler.getFontlayout( name, style, size, charset, layout.getCurrentPage() );
    }

    @Nonnull
    @Override
    public TextChunkSplitter createTextChunkSplitter() {
        return fontHandler.createTextChunkSplitter( replaceMissingChars );
    }

    @Override
    public boolean useGlyphIdAsCharCode() {
        return true;
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        try {
            // The AWT size is converted from pixels to twips before the lookup, and the charset is
            // left empty.
            FontLayout fontLayout = getFontLayout( f.getName(), f.getStyle(), UnitUtils.pixelToTwips( f.getSize() ), "" );
            return new FontMetricsFromLayout( fontLayout );
        } catch( ReportException e ) {
            BaseUtils.error( "Cannot create FontMetrics for font " + f + ". Using default." );
            BaseUtils.error( e );
        }
        // Reached only after a ReportException has been logged; falls back to the superclass
        // metrics.
        return super.getFontMetrics( f );
    }
}
