/*
 * Describes a descendant CID font whose glyph data comes from a TrueTypeFontBuilder, written as a
 * PDF font dictionary. The constructor links a FontDescriptor that owns the supplied font file
 * stream, and for PDF/A output also a CIDSet stream. writeBody adds an Adobe/Identity/0
 * CIDSystemInfo, a default width of 1000, and a /W array for used glyphs whose value differs from
 * 1000. The font takes no text itself: it reserves nothing, offers no layout and writes no text
 * bytes.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

/**
 * The subtype of a Type 0 font. for a composite font
 */
public class EmbeddedCidFont extends PdfFont
{

    /**
     * The CIDSystemInfo dictionary opened by this prefix is closed in writeBody with
     * PdfSyntax.DICT_END after the Supplement value.
     */
    private static final byte[] registryPrefix = FontUtils.getBytes( " /CIDSystemInfo << /Registry  " );

    private static final byte[] orderingPrefix = FontUtils.getBytes( " /Ordering " );

    private static final byte[] supplementPrefix = FontUtils.getBytes( " /Supplement " );

    /**
     * writeWidths leaves out every glyph whose value equals this default of 1000.
     */
    private static final byte[] defaultWidthBytes = FontUtils.getBytes( " /DW 1000 " );

    private String fontName;

    private FontDescriptor fontDescriptor;

    private String registry;

    private String encoding;

    private int supplement;

    /**
     * Supplies the glyph map, the per-glyph values for /W and the font format that picks the
     * subtype; writeWidths tolerates null, but writeSubtype and the constructor do not.
     */
    private TrueTypeFontBuilder trueTypeFont;

    /**
     * Create a new font.
     *
     * @param document the document for which to create the font.
     * @param id The id of the font to be created.
     * @param styleIndex The style index of the font.
     * @param fontName The name of the font
     */
    public EmbeddedCidFont( PdfDocument document, long id, int styleIndex, String fontName, TrueTypeFontBuilder trueTypeFont,
                            final PdfStreamObject fontFile )
    {
        super( document, id, styleIndex, fontName );
        this.fontName = fontName;
        this.trueTypeFont = trueTypeFont;
        putEntry( "BaseFont", new PdfName( fontName ) );
        MemoryStream fontNameEncoded = new MemoryStream( fontName.length() + 10 );
        // The name is encoded with writeName for the descriptor's byte form, while BaseFont
        // receives a PdfName object instead.
        PdfStringWriter.writeName( this.fontName, fontNameEncoded );
        byte[] familyName = fontNameEncoded.toByteArray();
        fontDescriptor = new FontDescriptor( document, familyName, trueTypeFont );
        fontDescriptor.setFontFile( fontFile );
        // The PDF/A branch pairs with the /CIDToGIDMap /Identity entry in writeBody; both test
        // isPdfA, so they must change together.
        if( document.getExporter().isPdfA() )
        {
            FontFileStream charset = new FontFileStream( document, trueTypeFont );
            fontDescriptor.setCidSet( charset );
        }
        putEntry( "FontDescriptor", fontDescriptor );
        // These fixed values make up the CIDSystemInfo written in writeBody.
        this.encoding = "Identity";
        this.registry = "Adobe";
        this.supplement = 0;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getType()
     */
    @Override
    public int getType()
    {
        return 0;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeSubtype(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeSubtype( MemoryStream data )
    {
        // Type1-format sources become CIDFontType0; every other format becomes CIDFontType2.
        if( trueTypeFont.getFontSource().getFontFormat().isType1() )
        {
            data.write( FontUtils.getBytes( "CIDFontType0" ) );
        }
        else
        {
            data.write( FontUtils.getBytes( "CIDFontType2" ) );
        }
    }

    @Override
    protected void writeBody( MemoryStream data )
    {
        super.writeBody( data );
        data.write( registryPrefix );
        // Registry and Ordering go through writeEncryptedString with this object's number and
        // document, so they are written as string objects belonging to this font.
        PdfStringWriter.writeEncryptedString( FontUtils.getBytes( registry ), data, getObjectNumber(), getDocument() );
        data.write( orderingPrefix );
        PdfStringWriter.writeEncryptedString( FontUtils.getBytes( encoding ), data, getObjectNumber(), getDocument() );
        data.write( supplementPrefix );
        data.writeIntAsString( supplement );
        data.write( PdfSyntax.DICT_END );
        data.write( defaultWidthBytes );
        writeWidths( data );
        if( getDocument().getExporter().isPdfA() )
        {
            data.writeASCII( "/CIDToGIDMap /Identity\n" );
        }
    }

    /**
     * Writes the /W array with all widths that differ from the default width 1000.
     *
     * @param data {@link MemoryStream}
     */
    private void writeWidths( MemoryStream data )
    {
        // With no builder no /W entry is written and every glyph falls back to /DW 1000.
        if( trueTypeFont != null )
        {
            StringBuffer buffer = new StringBuffer( "[" );
            // Starting at -10 means index 0 can never count as continuing a run, because -10 + 1
            // is not 0.
            int lastcid = -10;
            boolean isFirst = true;
            for( int i = 0; i < trueTypeFont.getGlyphMap().length; i++ )
            {
                // 0xffff marks an unused slot in the glyph map.
                if( trueTypeFont.getGlyphMap()[i] == 0xffff )
                {
                    continue;
                }
                char ch = (char)i;
                int width = trueTypeFont.getGlyphIndex( ch );

                if( width == 1000 )
                {
                    continue;
                }
                // Example: indices 3 and 4 with values 500 and 600, then 7 with 250, give "[3 [500
                // 600 ]7 [250 ]]".
                if( i == lastcid + 1 )
                {
                    buffer.append( " " ).append( width );
                }
                else
                {
                    if( !isFirst )
                    {
                        buffer.append( " ]" );
                    }
                    isFirst = false;
                    buffer.append( i ).append( " [" ).append( width );
                }
                // Only written entries advance lastcid, so a skipped code with value 1000 ends the
                // current run.
                lastcid = i;
            }
            // A length above 1 means at least one entry follows the opening bracket.
            if( buffer.length() > 1 )
            {
                buffer.append( " ]]" );
                data.write( FontUtils.getBytes( "\n/W " ) );
                data.write( FontUtils.getBytes( buffer.toString() ) );
            }
        }
    }

    @Override
    public boolean reserveChars( String chars )
    {
        // Returning false and null here, and writing nothing in writeText, keeps text layout and
        // output out of this descendant font.
        return false;
    }

    @Override
    public AbstractFontLayout getLayout( String text, int size )
    {
        return null;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeText(java.lang.String, com.inet.shared.utils.MemoryStream)
     */
    @Override
    public void writeText( String text, MemoryStream data )
    {
        // nothing is written by this font
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectReferences( Set<PdfAnnotationKind> references )
    {
        super.collectReferences( references );
        // The descriptor is added so that it, and the streams it holds, are collected with this
        // font.
        collectReference( references, fontDescriptor );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmbedded()
    {
        return true;
    }
}
