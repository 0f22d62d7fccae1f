/*
 * Builds the CIDFontType0 dictionary that a CidFont points to through /DescendantFonts. The
 * constructor attaches a FontDescriptor and a /BaseFont name, and writeExtraEntries appends widths
 * and the CID system info, all from the CjkFontInfo shared with the parent font.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.pdf.NameObject;
import com.inet.report.renderer.pdf.font.CjkFontInfo;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The CIDFontType0 descendant font of a {@link CidFont}.
 *
 * @see FontObject
 */
public class CidFontDescriptor extends FontObject
{

    private FontDescriptor fontDescriptor;

    private CjkFontInfo cidFontInfo;

    CidFontDescriptor( PdfDocument parent, long charSet, int fontStyle, String fontName, CjkFontInfo cidFontInfo )
    {
        super( parent, charSet, fontStyle, fontName );

        this.cidFontInfo = cidFontInfo;

        // The descriptor is keyed by the plain info name; only /BaseFont gets the ",Bold" suffix,
        // added when style bit 1 is set, so name N with style 1 gives N,Bold.
        fontDescriptor = new FontDescriptor( getDocument(), FontUtils.getBytes( cidFontInfo.getName() ), cidFontInfo );
        // write font descriptor
        put( "FontDescriptor", fontDescriptor );
        // write simple base font
        put( "BaseFont", new NameObject( cidFontInfo.getName() + ( ( getStyle() & 1 ) != 0 ? ",Bold" : "" ) ) );
    }

    @Override
    public boolean canEncode( String text )
    {
        return true;
    }

    @Override
    public FontLayout getLayout( @Nonnull String context, int size )
    {
        return null;
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public void writeText( String text, MemoryStream stream )
    {
    }

    @Override
    protected void writeSubtype( @Nonnull MemoryStream out )
    {
        out.writeASCII( "CIDFontType0" );
    }

    @Override
    protected void writeExtraEntries( MemoryStream out )
    {
        super.writeExtraEntries( out );
        out.writeASCII( " /W " );
        out.writeASCII( cidFontInfo.getWidths() );

        // /DW 1000 is the default width for any CID not listed in /W; the registry is fixed to
        // Adobe while ordering and supplement come from the info, so ordering X and supplement 2
        // give << /Registry (Adobe) /Ordering (X) /Supplement 2 >>.
        out.writeASCII( " /DW 1000 "
                        + "/CIDSystemInfo << /Registry  (Adobe)"
                        + " /Ordering  (" );
        out.writeASCII( cidFontInfo.getOrdering() );
        out.writeASCII( ")"
                        + " /Supplement " );
        out.writeIntAsString( cidFontInfo.getSupplement() );
        out.writeASCII( " >> " );
    }
}
