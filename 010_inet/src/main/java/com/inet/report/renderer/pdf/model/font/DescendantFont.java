/*
 * Builds the descendant CID font dictionary for an embedded subset font. The constructor sets
 * BaseFont, creates a FontDescriptor from the encoded name and links the given font file stream to
 * it. In PDF/A mode it also gives the descriptor a CIDSet built from the subset's character
 * bitmap. writeContent then writes a fixed CIDSystemInfo, a default width of 1000, a W array of
 * the widths that differ from it and, for PDF/A, an identity CID-to-glyph map. collectResources
 * adds the descriptor so that it is collected together with this font.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.LayoutFont;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.StreamObject;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

/**
 * Represents a font resource in the PDF document which can be embedded.
 */
public class DescendantFont extends PdfFont
{
    private String baseFontName;

    private FontDescriptor fontDescriptor;

    private String registry;

    private String ordering;

    private int supplement;

    private TrueTypeSubsetFont font;

    /**
     * Byte fragments used by writeContent: the prefix opens the CIDSystemInfo dictionary that
     * PdfConstants.DICT_END later closes, and DEFAULT_WIDTH_ENTRY sets the width for every CID
     * that the W array does not list.
     */
    private static final byte[] CID_SYSTEM_INFO_PREFIX = FontUtils.getBytes( " /CIDSystemInfo << /Registry  " );

    private static final byte[] ORDERING_KEY = FontUtils.getBytes( " /Ordering " );

    private static final byte[] SUPPLEMENT_KEY = FontUtils.getBytes( " /Supplement " );

    private static final byte[] DEFAULT_WIDTH_ENTRY = FontUtils.getBytes( " /DW 1000 " );

    /**
     * Initializes the font with an associated font file.
     * 
     * @param document the document the font is in
     * @param ir the id of the font object in the pdf document. Used as the resource and font name in Pdf. 
     * @param style the font style
     * @param printName The name of the font.
     * @param font A simplified declaration of the font used.
     * @param fontflie The font resource
     */
    public DescendantFont( PdfDocument document, long ir, int style, String printName, TrueTypeSubsetFont font,
                           StreamObject fontflie )
    {
        super( document, ir, style, printName );
        this.baseFontName = printName;
        this.font = font;
        put( "BaseFont", new PdfName( baseFontName ) );
        // The name is encoded by PdfValueWriter.writeName into a buffer sized a little larger than
        // the name, and the resulting bytes become the descriptor's font name.
        MemoryStream builderOut = new MemoryStream( baseFontName.length() + 10 );
        PdfValueWriter.writeName( baseFontName, builderOut );
        byte[] content = builderOut.toByteArray();
        fontDescriptor = new FontDescriptor( document, content, font );
        fontDescriptor.setFontFile( fontflie );
        PdfDocument pdfdoc = document;
        // PDF/A output needs a CIDSet of the glyphs present in the subset, so one is built from
        // the subset font's character bitmap; outside PDF/A the descriptor gets none.
        if( pdfdoc.getSettings().isPdfA() )
        {
            FontFileObject cidset = new FontFileObject( pdfdoc, font );
            fontDescriptor.setCidSet( cidset );
        }
        put( "FontDescriptor", fontDescriptor );
        // Registry, ordering and supplement are fixed to Adobe, Identity and 0 for every instance.
        this.ordering = "Identity";
        this.registry = "Adobe";
        this.supplement = 0;
    }

    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        // CFF outlines (isType1 on the font format) need CIDFontType0; all other outlines get
        // CIDFontType2.
        if( font.getFontData().getFontFormat().isType1() )
        {
            out.write( FontUtils.getBytes( "CIDFontType0" ) );
        }
        else
        {
            out.write( FontUtils.getBytes( "CIDFontType2" ) );
        }
    }

    @Override
    protected void writeContent( MemoryStream out5 )
    {
        super.writeContent( out5 );
        out5.write( CID_SYSTEM_INFO_PREFIX );
        // Registry and ordering are written through writeEncryptedString with this object's
        // number, so the document can encrypt them with a key tied to this object.
        PdfValueWriter.writeEncryptedString( FontUtils.getBytes( registry ), out5, getObjectNumber(), getDocument() );
        out5.write( ORDERING_KEY );
        PdfValueWriter.writeEncryptedString( FontUtils.getBytes( ordering ), out5, getObjectNumber(), getDocument() );
        out5.write( SUPPLEMENT_KEY );
        out5.writeIntAsString( supplement );
        out5.write( PdfConstants.DICT_END );
        out5.write( DEFAULT_WIDTH_ENTRY );
        writeWidths( out5 );
        PdfDocument pdfdoc = (PdfDocument)getDocument();
        // PDF/A output states the identity CID-to-glyph map explicitly.
        if( pdfdoc.getSettings().isPdfA() )
        {
            out5.writeASCII( "/CIDToGIDMap /Identity\n" );
        }
    }

    /**
     * Writes the widths of all used characters whose width differs from the default width.
     */
    private void writeWidths( MemoryStream out5 )
    {
        if( font != null )
        {
            StringBuffer sb = new StringBuffer( "[" );
            // Starting at -10 keeps CID 0 from counting as the successor of an earlier entry.
            int last = -10;
            boolean bFirst = true;
            // Each index of the char map is taken as a CID. Entries of 0xFFFF are skipped, and
            // widths equal to 1000 are left out because DW covers them. Consecutive CIDs share one
            // bracket. Example: CID 3 width 500, CID 4 width 600 and CID 7 width 250 give [3 [500
            // 600 ]7 [250 ]].
            for( int i = 0; i < font.getCharMap().length; i++ )
            {
                if( font.getCharMap()[i] == 0xFFFF )
                {
                    continue;
                }
                int charCode = i;
                int width = font.getWidth( (char)charCode );
                if( width != 1000 )
                {
                    if( charCode == last + 1 )
                    {
                        sb.append( " " ).append( width );
                    }
                    else
                    {
                        if( !bFirst )
                        {
                            sb.append( " ]" );
                        }
                        bFirst = false;
                        sb.append( charCode ).append( " [" ).append( width );
                    }
                    // last only moves on listed CIDs, so a CID of width 1000 in between ends a
                    // run, and the next listed CID opens a new bracket.
                    last = charCode;
                }
            }
            // If only the opening bracket is present, no width differs from the default, and the W
            // entry is left out.
            if( sb.length() > 1 )
            {
                sb.append( " ]]" );
                out5.write( FontUtils.getBytes( "\n/W " ) );
                out5.write( FontUtils.getBytes( sb.toString() ) );
            }
        }
    }

    @Override
    public boolean isTwoByte( String text )
    {
        return false;
    }

    @Override
    public LayoutFont layoutText( String text, int size )
    {
        return null;
    }

    @Override
    public void writeText( String x, MemoryStream out )
    {
    }

    @Override
    public void collectResources( Set<PdfObject> list )
    {
        super.collectResources( list );
        // The descriptor is added so that it is collected along with this font.
        addResource( list, fontDescriptor );
    }

    @Override
    public boolean isEmbedded()
    {
        return true;
    }
}
