/*
 * Builds an embedded Type1C font dictionary for one of three font families listed in a fixed name
 * table. The constructor wires the FontDescriptor, the /Encoding differences, the /Widths array
 * and a /ToUnicode stream, all backed by one Type1CEFont. The same object also encodes text and
 * decides whether text can still be written. writeInternal0 then adds BaseFont and the
 * FirstChar/LastChar range, also taken from that object.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.Type1CEFont;
import com.inet.report.renderer.pdf.font.PDFFontUtils;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 * Repräsentiert einen Type1C Font ingebettetes Objekt
 *
 */
public class FontType1CE extends PDFFont
{

    private FontDescriptor fontDescriptor;
    private PDFObject widthsObj;
    private Type1CEFont ceFont;
    private FontType1CEToUnicode toUnicode;
    private FontEncoding encoding;
    private byte[] fontNameBytes;
    private int family;
    /**
     * Rows are indexed by family id and columns by fontStyle 0 to 3; any other index throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static String[][] PDF_EUROPEAN_FONT_NAMES = new String[][] { { "MinionPro-Regular", "MinionPro-Bold",
            "MinionPro-It", "MinionPro-BoldIt" },
            { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" },
            { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique",
                    "CourierStd-BoldOblique" } };

    /**
     * @param context {@link PDFContext}
     * @param codepage der Zeichenbereich
     * @param fontStyle der Style des Fonts
     * @param fontname der Fontname
     * @param size die Größe für das Layout des FontDescriptors
     */
    public FontType1CE( final PDFContext context, long codepage, int fontStyle, String fontname, int size )
    {
        super( context, codepage, fontStyle, fontname );
        family = PDFFontUtils.getFontFamilyId( fontname, codepage );
        // family must be 0 to 2 and fontStyle 0 to 3; for example, family 1 with style 2 yields
        // "MyriadPro-It".
        String postscriptname = PDF_EUROPEAN_FONT_NAMES[family][fontStyle];
        ceFont = new Type1CEFont( fontname, fontStyle, family );
        MemoryStream out = new MemoryStream( postscriptname.length() + 10 );
        WriteUtil.writeNameAsBytes( postscriptname, out );
        // The encoded name bytes are used both by the descriptor and by the BaseFont entry, so
        // both carry the same name.
        fontNameBytes = out.toByteArray();
        // size selects the layout whose metrics fill the descriptor.
        fontDescriptor = new FontDescriptor( context, fontNameBytes, ceFont.getLayout( size ) );

        put( "FontDescriptor", fontDescriptor );
        encoding = new FontEncoding( context, ceFont );
        put( "Encoding", encoding );
        // Widths
        widthsObj = new PDFObject( context, PDFObject.Type.INDIRECT_FOOT ) {
            @Override
            protected void writeInternal( MemoryStream out )
            {
                out.write( '[' );
                ceFont.getWidthsStream().writeTo( out );
                out.write( ']' );
            }
        };
        put( "Widths", widthsObj );

        toUnicode = new FontType1CEToUnicode( context, ceFont );
        put( "ToUnicode", toUnicode );
    }

    @Override
    public boolean canWriteMoreCharacters( String text )
    {
        // Delegates to the same ceFont that encodes the text, so the check and the encoding use
        // one source.
        return ceFont.textCanBeWritten( text );
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    protected void writeType( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public FontLayout getFontLayout( String fontName, int fontStyle )
    {
        // The fontName argument is ignored, and fontStyle is passed where the constructor passes
        // the size.
        return ceFont.getLayout( fontStyle );
    }

    @Override
    public void writeTextEncoded( String text, MemoryStream out )
    {
        byte[] encText = ceFont.encodeText( text );
        WriteUtil.writeBytesEscapedInBraces( encText, out );
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        super.writeInternal0( out );
        out.write( Constants.FONT_BASEFONT );
        out.write( fontNameBytes );
        // FirstChar and LastChar come from ceFont at write time, the same object that supplies the
        // widths array.
        out.write( FontUtils.getBytes( " \n/FirstChar " ) );
        out.writeIntAsString( ceFont.getMinChar() );
        out.write( FontUtils.getBytes( " /LastChar " ) );
        out.writeIntAsString( ceFont.getMaxChar() );
    }

    /**
     * Returns the family id computed by PDFFontUtils, which is also the row used in
     * PDF_EUROPEAN_FONT_NAMES.
     */
    public int getFamily()
    {
        return family;
    }
}
