/*
 * Builds a PDF Type0 font dictionary with one descendant CIDFont that shares this font's id, style
 * and a FontProgram chosen from the document's CID font type. Text layout goes through a
 * ScaledPdfFont over that same program. Text is written as a hex string with two bytes per
 * character. writeContent adds the descendant reference, encoding and base font name after the
 * entries the superclass writes.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.pdf.font.FontProgram;
import com.inet.report.renderer.pdf.font.ScaledPdfFont;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A PDF type 0 font with a CID font as descendant.
 */
public class CompositeFont extends PdfFont {
    private CIDFont descendantFont;

    private FontProgram fontEncoding;

    /**
     * Creates a new instance.
     * 
     * @param doc The pdf document.
     * @param family The font family.
     * @param style The font style.
     * @param fontName The font name of the legacy font.
     */
    public CompositeFont( PdfDocument doc, long family, int style, String fontName ) {
        super( doc, family, style, fontName );

        // The program chosen here feeds the descendant, the /Encoding and /BaseFont values and the
        // layout, so all of them describe the same font.
        fontEncoding = FontProgram.forType( getDocument().getDocument().getCidFontType() );

        descendantFont = new CIDFont( getDocument(), getId(), getStyle(), fontName, fontEncoding );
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
    protected void writeContent( MemoryStream stream ) {
        super.writeContent( stream );

        stream.writeASCII( "/DescendantFonts [" ); //$NON-NLS-1$
        // Written as a reference, so the descendant CIDFont is a separate indirect object.
        descendantFont.writeReference( stream );

        stream.writeASCII( " ]\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Encoding /" );
        stream.writeASCII( fontEncoding.getEncoding() );
        stream.writeByte( '\n' );

        stream.writeASCII( "/BaseFont /" );
        stream.writeASCII( fontEncoding.getName() );
        stream.writeByte( '\n' );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( @Nonnull MemoryStream stream ) {
        stream.writeASCII( "Type0" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return 5;
    }

    @Override
    public LayoutFont layoutText( String text, int fontSize ) {
        // Only the two low style bits (bold and italic) are passed to the layout.
        return new ScaledPdfFont( fontEncoding, text, getStyle() & 0x3, fontSize );
    }

    @Override
    public void writeData( String text, MemoryStream stream ) {
        stream.write( '<' );
        for( int i = 0; i < text.length(); i++ ) {
            char character = text.charAt( i );
            // Tabs are written as spaces, and CR and LF are dropped, so they produce no codes.
            if (character == '\t') {
                character = ' ';
            } else if (character == '\n' || character == '\r') {
                continue;
            }
            // Writes the high byte first, then the low byte; for example 'A' (0x0041) becomes
            // 0041.
            stream.writeByteAsHexString( (byte)(character >> 8) );
            stream.writeByteAsHexString( (byte)(character & 0xff) );
        }
        stream.write( '>' );
    }

    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public boolean isItalic() {
        return (getStyle() & 0x2) != 0;
    }
}
