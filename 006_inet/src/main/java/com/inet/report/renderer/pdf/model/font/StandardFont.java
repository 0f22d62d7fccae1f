package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.CMapBuilder;
import com.inet.report.renderer.pdf.font.FontNames;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A standard Type1 font that is not embedded in the PDF. It uses a Differences encoding, a widths array and a
 * ToUnicode CMap for the characters in use.
 */
public class StandardFont extends PdfFont
{
    private CMapBuilder layoutFont;

    private FontDescriptor fontDescriptor;

    private DifferencesEncoding encoding;

    private PdfAnnotationKind widths;

    private ToUnicodeStream toUnicode;

    private byte[] fontNameBytes;

    private int familyIndex;

    /**
     * Array of font names. First index is the font family, second is the style.
     */
    private static String[][] familyNames = { //
    { "MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", "MinionPro-BoldIt" },
        { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" }, //
        { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique" } };

    /**
     * Creates a new standard font
     *
     * @param document document that the font should be added to
     * @param id The id of the font
     * @param styleIndex The style of the font
     * @param fontName The name of the font
     * @param size The font size
     */
    public StandardFont( PdfDocument document, long id, int styleIndex, String fontName, int size )
    {
        super( document, id, styleIndex, fontName );
        // Only the low two style bits select the column, so styleIndex is 0 to 3 from here on. For
        // example, style 5 becomes 1, the bold column.
        styleIndex = styleIndex & 3;
        // familyIndex must be 0, 1 or 2 to index familyNames. Any other value throws
        // ArrayIndexOutOfBoundsException on the next line.
        this.familyIndex = FontNames.getFontFamily( fontName, id );
        //Fetch the font name depending on the family id and the style
        String standardName = familyNames[familyIndex][styleIndex];
        // One CMap builder is shared by the encoding, widths, ToUnicode and text output, so they
        // all describe the same set of codes.
        layoutFont = new CMapBuilder( fontName, styleIndex, familyIndex );
        MemoryStream fontDescriptor = new MemoryStream( standardName.length() + 10 );
        PdfStringWriter.writeName( standardName, fontDescriptor );
        this.fontNameBytes = fontDescriptor.toByteArray();
        // The descriptor uses the metrics of the layout at the size given to the constructor.
        this.fontDescriptor = new FontDescriptor( document, fontNameBytes, layoutFont.getOrCreateFont( size ) );
        putEntry( "FontDescriptor", this.fontDescriptor );
        this.encoding = new DifferencesEncoding( document, layoutFont );
        putEntry( "Encoding", this.encoding );
        // Widths are produced from the shared builder when the object is written, so characters
        // reserved later are included.
        this.widths = new PdfAnnotationKind( document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT )
        {
            @Override
            protected void writeContent( MemoryStream data )
            {
                data.write( '[' );
                layoutFont.getWidthsStream().writeTo( data );
                data.write( ']' );
            }
        };
        putEntry( "Widths", widths );
        toUnicode = new ToUnicodeStream( document, layoutFont );
        putEntry( "ToUnicode", toUnicode );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#reserveChars(java.lang.String)
     */
    @Override
    public boolean reserveChars( String chars )
    {
        return layoutFont.addChars( chars );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getType()
     */
    @Override
    public int getType()
    {
        return 3;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeSubtype(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeSubtype( MemoryStream data )
    {
        data.write( FontUtils.getBytes( "Type1" ) );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getLayout(java.lang.String, int)
     */
    @Override
    public AbstractFontLayout getLayout( String fontName, int fontSize )
    {
        return layoutFont.getOrCreateFont( fontSize );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeText(java.lang.String, com.inet.shared.utils.MemoryStream)
     */
    @Override
    public void writeText( String text, MemoryStream data )
    {
        // Text is encoded by the same builder that produces the Differences encoding, so the
        // written codes resolve to the intended glyphs.
        PdfStringWriter.writeLiteralString( layoutFont.encode( text ), data );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream data )
    {
        super.writeBody( data );
        data.write( PdfSyntax.BASE_FONT_KEY );
        data.write( fontNameBytes );
        // FirstChar and LastChar come from the same builder as the widths array, so they describe
        // the same code range.
        data.write( FontUtils.getBytes( " \n/FirstChar " ) );
        data.writeIntAsString( layoutFont.getFirstCode() );
        data.write( FontUtils.getBytes( " /LastChar " ) );
        data.writeIntAsString( layoutFont.getLastCode() );
    }

    /**
     * Get the font family index determined by the name provided.
     *
     * @return The index of the font family
     */
    public int getFamilyIndex()
    {
        return familyIndex;
    }
}
