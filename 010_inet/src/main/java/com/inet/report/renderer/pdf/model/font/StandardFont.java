package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StandardFontLayout;
import com.inet.report.renderer.pdf.font.PdfFontUtil;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A font that maps a font family to one of the serif, sans serif or monospaced standard fonts, with its own encoding,
 * widths and ToUnicode map.
 */
public class StandardFont extends PdfFont {

    private StandardFontLayout layoutFont;

    private FontDescriptor fontDescriptor;

    private EncodingDictionary encodingObject;

    private PdfObject widthsArray;

    private ToUnicodeMap toUnicodeMap;

    private byte[] fontProgram;

    private int fontIndex;

    /**
     * The font names by indices. Index 0 is serif font, index 1 is sans serif font, 2 = monospaced font.
     */
    private static String[][] FONT_NAMES = new String[][]{{"MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", "MinionPro-BoldIt"},
        {"MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt"},
        {"CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique"}};

    /**
     * Creates a new instance.
     * 
     * @param document The document.
     * @param family The font id.
     * @param style The font style.
     * @param baseFontName The font name of the corresponding stream.
     * @param fontIndex The font size used for the font descriptor.
     */
    public StandardFont( PdfDocument document, long family, int style, String baseFontName, int fontIndex ) {
        super( document, family, style, baseFontName );
        // The constructor parameter fontIndex is not stored. The field is recomputed from the name
        // and family, and must be 0 to 2 (and style 0 to 3) or the FONT_NAMES lookup throws.
        this.fontIndex = PdfFontUtil.getStandardFamilyIndex( baseFontName, family );
        String streamName = FONT_NAMES[this.fontIndex][style];
        // The layout must exist before the descriptor, encoding, widths and ToUnicode objects
        // below, because all of them read from it.
        this.layoutFont = new StandardFontLayout( baseFontName, style, this.fontIndex );
        MemoryStream data = new MemoryStream( streamName.length() + 10 );
        PdfValueWriter.writeName( streamName, data );
        // The PDF name of the stream is encoded once and reused as the BaseFont value and for the
        // descriptor.
        fontProgram = data.toByteArray();

        fontDescriptor = new FontDescriptor( document, fontProgram, layoutFont.getGroup( fontIndex ) );
        putEntry( "FontDescriptor", fontDescriptor ); //$NON-NLS-1$

        encodingObject = new EncodingDictionary( document, layoutFont );
        putEntry( "Encoding", encodingObject ); //$NON-NLS-1$

        // The widths are produced only when written, so they include every char added through
        // canEncode before then.
        widthsArray = new PdfObject( document, ObjectKind.INDIRECT_FOOT ) {
            @Override
            protected void writeBody( MemoryStream stream ) {
                stream.write( '[' );
                layoutFont.getWidthArray().writeTo( stream );
                stream.write( ']' );
            }
        };

        putEntry( "Widths", widthsArray ); //$NON-NLS-1$

        toUnicodeMap = new ToUnicodeMap( document, layoutFont );
        putEntry( "ToUnicode", toUnicodeMap ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode( String text ) {
        // Adds the chars to the layout, which extends the encoding, widths and ToUnicode map that
        // are written later.
        return layoutFont.addCharacters( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        // Fixed font type 3.
        return 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( MemoryStream stream ) {
        stream.write( FontUtils.getBytes( "Type1" ) ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont layoutText( String text, int fontSize ) {
        return layoutFont.getGroup( fontSize );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeData( String text, MemoryStream stream ) {
        PdfValueWriter.writeLiteralString( layoutFont.encodeText( text ), stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        super.writeContent( stream );
        stream.write( PdfConstants.BaseFontKey );
        stream.write( fontProgram );
        stream.write( FontUtils.getBytes( " \n/FirstChar " ) ); //$NON-NLS-1$
        stream.writeIntAsString( layoutFont.getFirstCode() );

        stream.write( FontUtils.getBytes( " /LastChar " ) ); //$NON-NLS-1$
        stream.writeIntAsString( layoutFont.getLastCode() );
    }

    /**
     * @return the font index
     */
    public int getFontIndex() {
        return fontIndex;
    }
}
