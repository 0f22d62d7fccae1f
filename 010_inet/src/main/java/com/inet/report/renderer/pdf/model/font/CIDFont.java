package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.FontProgram;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Describes a PDF CID font of type CIDFontType0.
 */
public class CIDFont extends PdfFont {

    private FontDescriptor fontDescriptor;

    private FontProgram fontEncoding;

    /**
     * Creates a new instance.
     * 
     * @param document The pdf document.
     * @param family The font family.
     * @param style The font style.
     * @param fontName The font name that should be rendered.
     * @param fontEncoding The encoding.
     */
    CIDFont( PdfDocument document, long family, int style, String fontName, FontProgram fontEncoding ) {
        super( document, family, style, fontName );

        this.fontEncoding = fontEncoding;
        // The descriptor uses the program name as its font name bytes.
        this.fontDescriptor = new FontDescriptor( getDocument(), FontUtils.getBytes( fontEncoding.getName() ),
            fontEncoding );
        putEntry( "FontDescriptor", fontDescriptor ); //$NON-NLS-1$

        // Style bit 1 appends ",Bold", for example a program name "X" becomes "X,Bold".
        putEntry( "BaseFont", new PdfName( fontEncoding.getName() + ((getStyle() & 1) != 0 ? ",Bold" : "") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode( String text ) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont layoutText( @Nonnull String text, int fontSize ) {
        // Returns null and writes no text: layout and text output go through the CompositeFont
        // that creates this descendant.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void writeData( String text, MemoryStream stream ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( @Nonnull MemoryStream stream ) {
        stream.writeASCII( "CIDFontType0" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        super.writeContent( stream );
        stream.writeASCII( " /W " ); //$NON-NLS-1$
        stream.writeASCII( fontEncoding.getWidthArray() );
        // CIDs not listed in /W get the default width 1000.
        stream.writeASCII( " /DW 1000" ); //$NON-NLS-1$
        stream.writeASCII( " /CIDSystemInfo << /Registry  (Adobe) /Ordering" ); //$NON-NLS-1$
        stream.writeASCII( "  (" );
        stream.writeASCII( fontEncoding.getOrdering() );
        stream.writeASCII( ") /Supplement " ); //$NON-NLS-1$
        stream.writeIntAsString( fontEncoding.getSupplement() );
        stream.writeASCII( " >> " ); //$NON-NLS-1$
    }
}
