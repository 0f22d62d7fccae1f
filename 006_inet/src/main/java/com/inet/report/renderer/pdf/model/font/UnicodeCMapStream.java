/*
 * Builds, on demand, a compressed ToUnicode CMap stream from the glyph map of a
 * TrueTypeFontBuilder. Each map index is a character code and its value the Unicode code point,
 * with 0xffff marking unused codes. takeData writes the fixed CMap header, a single codespace
 * range from the lowest to the highest used code, and then one bfrange entry per used code in
 * blocks of at most 100. toHexCode formats codes and code points as angle-bracketed hex.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.shared.utils.MemoryStream;

/**
 * Holds the stream of a ToUnicode CMap required for embedded composite fonts.
 */
public class UnicodeCMapStream extends PdfStreamObject
{

    private TrueTypeFontBuilder font;

    /**
     * @param document {@link PdfDocument}
     * @param font information to generate a subset of the font
     */
    public UnicodeCMapStream( PdfDocument document, TrueTypeFontBuilder font )
    {
        super( document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT );
        this.font = font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] takeData()
    {
        // Build a ToUnicode CMap that maps the used character codes to unicode
        int[] charsUsed = font.getGlyphMap();
        // A null map is reported as a warning and the stream gets null data.
        if( charsUsed == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "charsUsed=null" );
            }
            return null;
        }

        MemoryStream ms = new MemoryStream();
        ms.write( FontUtils.getBytes( "/CIDInit /ProcSet findresource begin\n" + //
            "12 dict begin\n" + //
            "begincmap\n" + //
            "/CIDSystemInfo\n" + //
            "<< /Registry (Adobe)\n" + //
            "/Ordering (UCS)\n" + //
            "/Supplement 0\n" + //
            ">> def\n" + //
            "/CMapName /Adobe-Identity-UCS def\n" + //
            "/CMapType 2 def\n" + //
            "1 begincodespacerange\n" ) );
        // The start code is the first used index, and stays 0 if none is used.
        int startCharCode = 0;
        for( int i = 0; i < charsUsed.length; i++ )
        {
            if( charsUsed[i] != 0xffff )
            {
                startCharCode = i;
                break;
            }
        }
        if( startCharCode == charsUsed.length )
        {
            startCharCode = 0;
        }
        String startCodeHex = toHexCode( startCharCode );
        int lastCharCode = 0;
        // The last code is found by scanning from the end of the map.
        for( int i = charsUsed.length - 1; i >= 0; i-- )
        {
            if( charsUsed[i] != 0xffff )
            {
                lastCharCode = i;
                break;
            }
        }
        if( lastCharCode == -1 )
        {
            lastCharCode = 0;
        }
        String lastCodeHex = toHexCode( lastCharCode );
        // Example: used codes 0x20 to 0x5a give the range "<0020><005a>".
        ms.write( FontUtils.getBytes( startCodeHex + lastCodeHex + "\nendcodespacerange\n" ) );
        MemoryStream bfentries = new MemoryStream();
        int bfnumber = 0; // the bfrange entries are written in blocks of at most 100
        for( int i = 0; i < charsUsed.length; i++ )
        {
            if( charsUsed[i] == 0xffff )
            {
                continue;
            }
            // The block is flushed before the 101st entry is added; for 250 used codes this yields
            // blocks of 100, 100 and 50.
            if( bfnumber == 100 )
            {
                bfentries.write( FontUtils.getBytes( "endbfrange\n" ) );
                ms.writeIntAsString( bfnumber );
                ms.write( FontUtils.getBytes( " beginbfrange\n" ) );
                bfentries.writeTo( ms );
                bfentries.setLength( 0 );
                bfnumber = 0;
            }
            // Each used code forms a one-code range; code 0x41 mapped to 0x41 gives
            // "<0041><0041><0041>".
            String charcode = toHexCode( i );
            String unicode = toHexCode( charsUsed[i] );
            bfentries.write( FontUtils.getBytes( charcode ) );
            bfentries.write( FontUtils.getBytes( charcode ) );
            bfentries.write( FontUtils.getBytes( unicode ) );
            bfnumber += 1;
        }
        // The last, partial block is written here, with its own count and closing keyword.
        if( bfnumber > 0 )
        {
            ms.writeIntAsString( bfnumber );
            ms.write( FontUtils.getBytes( " beginbfrange\n" ) );
            bfentries.writeTo( ms );
            ms.write( FontUtils.getBytes( "\nendbfrange\n" ) );
        }
        try
        {
            bfentries.close();
        }
        catch( Throwable t )
        {
            // ignored
        }
        ms.write( FontUtils.getBytes( "endcmap\n" + //
            "CMapName currentdict /CMap defineresource pop\n" + //
            "end end\n" ) );

        return ms.toByteArray();
    }

    private static String toHexCode( int v )
    {
        if( v < 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "pdf hex number is negative" );
            }
            // Negative values collapse to "<0000>", with only a debug message.
            return "<0000>";
        }
        String code;
        if( v > 0xffff )
        {
            // Values beyond 0xffff are written as their UTF-16 surrogate pair, so 0x1F600 becomes
            // "<d83dde00>".
            char[] csp = Character.toChars( v );
            code = "<" + Integer.toHexString( csp[0] ) + Integer.toHexString( csp[1] ) + ">";
        }
        else
        {
            String hex = Integer.toHexString( v );
            // Shorter hex is left-padded to four digits: 0x5a gives "<00" plus "5a" plus ">", i.e.
            // "<005a>"; hex digits come out lowercase.
            code = "<0000".substring( 0, ( 1 + 4 ) - hex.length() ) + hex + ">";
        }
        return code;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#isCompressed()
     */
    @Override
    protected boolean isCompressed()
    {
        return true;
    }
}
