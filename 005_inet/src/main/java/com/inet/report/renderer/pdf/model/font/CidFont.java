/*
 * Writes a composite Type0 PDF font for CJK text whose glyph data sits in a CidFontDescriptor
 * descendant. Both objects use a CjkFontInfo taken from the document's configured CJK font, so
 * encoding, base name, widths and ordering come from that setting rather than from fontName. Text
 * is written as a hex string with two bytes per UTF-16 code unit, and layout goes to a
 * CidFontLayout built from the same info.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.pdf.font.CidFontLayout;
import com.inet.report.renderer.pdf.font.CjkFontInfo;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A Type0 font for CJK text with a CID font as descendant.
 *
 */
public class CidFont extends FontObject
{
    private CidFontDescriptor descendantFont;

    private CjkFontInfo cidFontInfo;

    public CidFont( PdfDocument parent, long charset, int style, String fontName )
    {
        super( parent, charset, style, fontName );
        // This must run before the descendant is created, because the descendant is handed this
        // same info object.
        this.cidFontInfo = CjkFontInfo.forFont( getDocument().getSettings().getCjkFont() );
        this.descendantFont = new CidFontDescriptor( getDocument(), getCharSet(), getStyle(), fontName, cidFontInfo );
    }

    @Override
    public boolean canEncode( String text )
    {
        return true;
    }

    @Override
    protected void writeExtraEntries( MemoryStream out )
    {
        super.writeExtraEntries( out );

        out.writeASCII( "/DescendantFonts [" );
        // Only a reference is written here; the descendant is written as its own object.
        descendantFont.writeReference( out );
        out.writeASCII( " ]\n" );
        out.writeASCII( "/Encoding /" );
        out.writeASCII( cidFontInfo.getEncoding() );
        out.writeByte( '\n' );
        out.writeASCII( "/BaseFont /" );
        out.writeASCII( cidFontInfo.getName() );
        out.writeByte( '\n' );
    }

    @Override
    protected void writeSubtype( @Nonnull MemoryStream out )
    {
        out.writeASCII( "Type0" );
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public FontLayout getLayout( String context, int size )
    {
        // Masking with 3 keeps only the bold (1) and italic (2) bits, so a style of 7 becomes 3.
        return new CidFontLayout( cidFontInfo, context, getStyle() & 3, size );
    }

    @Override
    public void writeText( String text, MemoryStream out )
    {
        out.write( '<' );
        // A tab becomes a space and CR or LF is dropped; each other char gives four hex digits,
        // high byte first, so 'A' (0x0041) gives 0041 and a tab gives 0020.
        for( int i = 0; i < text.length(); i++ )
        {
            char character = text.charAt( i );

            if( character == '\t' )
            {
                character = ' ';
            }
            else if( ( character == '\n' ) || ( character == '\r' ) )
            {
                // line breaks are skipped
                continue;
            }

            // write the bytes of the character
            out.writeByteAsHexString( (byte)( character >> 8 ) );
            out.writeByteAsHexString( (byte)( character & 0xFF ) );
        }
        out.write( '>' );
    }

    @Override
    public boolean isSingleByte()
    {
        return false;
    }

    @Override
    public boolean isItalic()
    {
        return ( getStyle() & 2 ) != 0;
    }
}
