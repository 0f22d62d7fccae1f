/*
 * Builds a Type1 PDF font dictionary for a compact font chosen by family and style, with a
 * FontDescriptor, a custom encoding, a widths array and a ToUnicode map attached. All of these,
 * plus text encoding, layout and the character range, go through one Type1CEFont. BaseFont,
 * FirstChar and LastChar are written directly in writeExtraEntries instead of being stored with
 * put.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.Type1CEFont;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

public class Type1CFont extends FontObject
{

    private Type1CEFont type1cFont;

    private FontDescriptor fontDescriptor;

    private FontEncodingObject encoding;

    private IndirectStreamObject widths;

    private ToUnicodeStream toUnicode;

    private byte fontBytes[];

    private int familyIndex;

    /**
     * Rows are indexed by family index and columns by style: 0 regular, 1 bold, 2 italic, 3 bold
     * italic. A family index outside 0..2 makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String[][] FAMILY_NAMES = new String[][] { new String[] { "MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", "MinionPro-BoldIt" },
                                                             new String[] { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" },
                                                             new String[] { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique" } };

    /**
     * Creates a new instance of Type1CFont.
     *
     * @param parent    the parent object
     * @param charSet   the charset of the font
     * @param fontStyle the text style values for the font
     * @param fontName  the base name of the font
     * @param fontSize  the font size used for the font layout
     */
    public Type1CFont( PdfDocument parent, long charSet, int fontStyle, String fontName, int fontSize )
    {
        super( parent, charSet, fontStyle, fontName );

        int style = fontStyle & 3;
        familyIndex = PdfFontUtils.getFamilyIndex( fontName, charSet );

        // For example, family index 1 with style 3 selects MyriadPro-BoldIt.
        String fontFileName = FAMILY_NAMES[familyIndex][style];

        type1cFont = new Type1CEFont( fontName, style, familyIndex );

        MemoryStream stream = new MemoryStream( fontFileName.length() + 10 );
        PdfWriterUtils.writeName( fontFileName, stream );
        // These name bytes are reused by the FontDescriptor and as the /BaseFont value.
        fontBytes = stream.toByteArray();

        // The descriptor's metrics come from the layout at the font size given to the constructor.
        fontDescriptor = new FontDescriptor( parent, fontBytes, type1cFont.getLayout( fontSize ) );
        put( "FontDescriptor", fontDescriptor );

        encoding = new FontEncodingObject( parent, type1cFont );
        put( "Encoding", encoding );

        // The array body is produced only when this object writes its content, from the
        // Type1CEFont's widths stream at that moment.
        widths = new IndirectStreamObject( parent, IndirectKind.INDIRECT_FOOT )
        {

            @Override
            protected void writeContent( MemoryStream stream )
            {
                stream.write( '[' );
                type1cFont.getWidthsStream().writeTo( stream );
                stream.write( ']' );
            }
        };

        put( "Widths", widths );

        toUnicode = new ToUnicodeStream( parent, type1cFont );
        put( "ToUnicode", toUnicode );
    }

    @Override
    public boolean canEncode( String text )
    {
        return type1cFont.textCanBeWritten( text );
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    protected void writeSubtype( MemoryStream stream )
    {
        stream.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public FontLayout getLayout( String context, int fontSize )
    {
        return type1cFont.getLayout( fontSize );
    }

    @Override
    public void writeText( String text, MemoryStream stream )
    {
        PdfWriterUtils.writeString( type1cFont.encodeText( text ), stream );
    }

    @Override
    protected void writeExtraEntries( MemoryStream stream )
    {
        super.writeExtraEntries( stream );

        stream.write( PdfConstants.BASE_FONT_KEY );
        stream.write( fontBytes );

        // FirstChar and LastChar come from the same Type1CEFont that supplies the widths array.
        stream.write( FontUtils.getBytes( " \n/FirstChar " ) );
        stream.writeIntAsString( type1cFont.getMinChar() );

        stream.write( FontUtils.getBytes( " /LastChar " ) );
        stream.writeIntAsString( type1cFont.getMaxChar() );
    }

    public int getFamilyIndex()
    {
        return familyIndex;
    }
}
