/*
 * Descendant CIDFontType0 dictionary used by FontTypeCJK. It takes its name, widths array,
 * ordering and supplement from the shared CJKFontInfo. It adds a FontDescriptor built from that
 * info, and appends ",Bold" to BaseFont when style bit 1 is set. Text and layout are left to the
 * parent: writeTextEncoded writes nothing and getFontLayout returns null.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.pdf.PDFString;
import com.inet.report.renderer.pdf.font.CJKFontInfo;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

public class FontTypeCJKCID extends PDFFont
{
    private FontDescriptor fontDesc;
    private CJKFontInfo fontInfo;

    /**
     * Package-private; FontTypeCJK creates it in its constructor.
     */
    FontTypeCJKCID( PDFContext context, long codepage, int fontStyle, String fontName, CJKFontInfo fontInfo )
    {
        super( context, codepage, fontStyle, fontName );
        this.fontInfo = fontInfo;
        fontDesc = new FontDescriptor( getContext(), FontUtils.getBytes( fontInfo.getName() ), fontInfo );

        put( "FontDescriptor", fontDesc );
        // Only style bit 1 affects the name; italic is not added.
        put( "BaseFont", new PDFString( fontInfo.getName() + (((getStyle() & 1) != 0) ? ",Bold" : "") ) );
    }

    @Override
    public boolean canWriteMoreCharacters( String text )
    {
        return true;
    }

    @Override
    public FontLayout getFontLayout( @Nonnull String fontName, int fontStyle )
    {
        return null;
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public void writeTextEncoded( String text, MemoryStream out )
    {
    }

    @Override
    protected void writeType( @Nonnull MemoryStream out )
    {
        out.writeASCII( "CIDFontType0" );
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        super.writeInternal0( out );

        // /W is written as a preformatted string from fontInfo, and glyphs not listed there use
        // /DW 1000.
        out.writeASCII( " /W " );
        out.writeASCII( fontInfo.getWidths() );
        out.writeASCII( " /DW 1000 /CIDSystemInfo " );
        // The registry is fixed to Adobe, while the ordering and the supplement come from
        // fontInfo.
        out.writeASCII( "<< /Registry  (Adobe) /Ordering  (" );
        out.writeASCII( fontInfo.getOrdering() );
        out.writeASCII( ") /Supplement " );
        out.writeIntAsString( fontInfo.getSupplement() );
        out.writeASCII( " >> " );
    }
}
