package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Delegates to a {@link Type0Font} and lays out text with a fixed font name.
 */
public class DelegatingFont extends PdfFont {

    private Type0Font delegate;

    private String fontName;

    /**
     * Creates a new instance.
     * 
     * @param document the document.
     * @param delegate the layout font delegate.
     * @param fontName the font name used for the layout.
     */
    public DelegatingFont( PdfDocument document, Type0Font delegate, String fontName ) {
        // The id and style are taken from the delegate, while the name is the fixed layout font
        // name.
        super( document, delegate.getId(), delegate.getStyle(), fontName );
        this.delegate = delegate;
        this.fontName = fontName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode( String text ) {
        return delegate.canEncode( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return delegate.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( @Nonnull MemoryStream stream ) {
        delegate.writeSubtype( stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont layoutText( @Nonnull String text, int fontSize ) {
        // The given text is ignored. Layout always uses the fixed font name at the requested size.
        return delegate.layoutText( fontName, fontSize );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeData( String text, MemoryStream stream ) {
        delegate.writeData( text, stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmbedded() {
        // Always reported as embedded, whatever the delegate reports.
        return true;
    }
}
