package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.GlyphEncoder;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.FontNames;
import com.inet.report.renderer.pdf.model.DocumentSettings;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * The base class for the simple fonts Type1 and TrueType.
 * These both require a font descriptor and use a 1 byte code for each glyph.
 */
public abstract class SimpleFont extends PdfFont
{
    /**
     * The array is indexed by the low two style bits: 1 is bold, 2 is italic and 3 is bold italic.
     * Index 0 adds no suffix.
     */
    protected static final String[] styleSuffixes = { "", "Bold", "Italic", "BoldItalic" };

    private int type;

    private PdfAnnotationKind widthsArray;

    private FontDescriptor fontDescriptor;

    private PdfContentObject encodingDictionary;

    private String baseFontName;

    private boolean winAnsiEncoded;

    private GlyphEncoder layoutFont;

    private final String fontName;

    /**
     * Creates a new font
     *
     * @param document Document that the font should be added to
     * @param id The id of the font
     * @param styleIndex The style of the font
     * @param type The type of the font
     * @param fontName The name of the font
     */
    public SimpleFont( PdfDocument document, long id, int styleIndex, int type, @Nonnull String fontName )
    {
        super( document, id, styleIndex, fontName );
        this.type = type;
        this.fontName = fontName;
    }

    /**
     * This has to be called in the subclass at the end of the constructor
     * It cannot be called inside the super class constructor because createFontDescriptor is implemented by the sub
     * class.
     */
    protected void init( @Nonnull DocumentSettings docSettings )
    {
        // The _NOT_EMB_ marker is stripped before the name becomes /BaseFont. For example,
        // "Name_NOT_EMB_" with style 1 gives "Name,Bold".
        String baseName = fontName;
        if( fontName.endsWith( "_NOT_EMB_" ) )
        {
            baseName = fontName.substring( 0, fontName.length() - "_NOT_EMB_".length() );
        }
        baseFontName = styledName( baseName );
        putEntry( "BaseFont", new PdfName( baseFontName ) );

        // The widths array is a separate object whose content is produced when it is written, so
        // characters reserved after init are still included.
        widthsArray = new PdfAnnotationKind( getDocument(), PdfAnnotationKind.ObjectType.INDIRECT_FOOT )
        {
            @Override
            protected void writeContent( MemoryStream stream )
            {
                stream.write( '[' );

                // WinAnsi fonts write the fixed width table. Other fonts write only the widths for
                // the codes the glyph encoder assigned.
                if( isWinAnsi() )
                {
                    stream.write( getFontProgram() );
                }
                else
                {
                    layoutFont.getWidthsStream().writeTo( stream );
                }
                stream.write( ']' );
            }
        };

        putEntry( "Widths", widthsArray );
        // createFontDescriptor is a subclass hook, which is why this step runs in init and not in
        // the constructor.
        fontDescriptor = createFontDescriptor();
        putEntry( "FontDescriptor", fontDescriptor );

        // Standard families use WinAnsiEncoding and create no glyph encoder. layoutFont stays null
        // for them, so every use of it is guarded by isWinAnsi.
        winAnsiEncoded = FontNames.isStandardFamily( fontName );
        if( !winAnsiEncoded )
        {
            layoutFont = createLayoutFont();
            // the Symbol font with id 1 gets no Differences encoding
            if( !baseFontName.startsWith( "Symbol" ) || getId() != 1
                || baseFontName.length() != "Symbol".length() && getStyle() == 0 )
            {
                // The encoding is omitted only for id 1 with a name starting with "Symbol" that is
                // either exactly "Symbol" or styled. An unstyled longer name still gets one.
                encodingDictionary = new DifferencesEncoding( getDocument(), layoutFont );
                putEntry( "Encoding", encodingDictionary );
            }
        }
        else
        {
            putEntry( "Encoding", new PdfName( "WinAnsiEncoding" ) );
        }

    }

    protected String styledName( String fontName )
    {
        // Only the low two style bits select the suffix. Higher bits are ignored here.
        if( ( getStyle() & 0x03 ) != 0 )
        {// style is italic or bold or bolditalic
            fontName += "," + styleSuffixes[getStyle() & 0x03];
        }
        return fontName;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#getType()
     */
    @Override
    public int getType()
    {
        return type;
    }

    /**
     * Subclasses have to provide the widths that are written for a WinAnsi encoded font
     */
    protected abstract byte[] getFontProgram();

    @Override
    protected void writeBody( MemoryStream data )
    {
        data.write( FontUtils.getBytes( " /FirstChar " ) );
        // WinAnsi fonts always declare codes 32 to 255, matching their widths table. Other fonts
        // declare the range the encoder assigned. Both entries are written before the inherited
        // body.
        if( winAnsiEncoded )
        {
            data.writeIntAsString( 32 );
        }
        else
        {
            data.writeIntAsString( layoutFont.getFirstCode() );
        }
        data.write( FontUtils.getBytes( " /LastChar " ) );
        if( winAnsiEncoded )
        {
            data.writeIntAsString( 255 );
        }
        else
        {
            data.writeIntAsString( layoutFont.getLastCode() );
        }
        super.writeBody( data );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeSubtype(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeSubtype( MemoryStream data )
    {
        data.write( FontUtils.getBytes( "TrueType" ) );
    }

    /**
     * Build a FontDescriptor object for this font
     *
     * @return FontDescriptor
     */
    protected abstract FontDescriptor createFontDescriptor();

    /**
     * Creates the glyph encoder of this font.
     *
     * @return the glyph encoder
     */
    protected abstract GlyphEncoder createLayoutFont();

    /**
     * Make sure that all the characters of the text are available in the font.
     *
     * @see com.inet.report.renderer.pdf.model.PdfFont#reserveChars(java.lang.String)
     */
    @Override
    public boolean reserveChars( String chars )
    {
        // WinAnsi fonts accept any text without reserving. Otherwise the glyph encoder's result is
        // passed on.
        if( isWinAnsi() )
        {
            return true;
        }
        else
        {
            return layoutFont.addChars( chars );
        }
    }

    /**
     * Get the font name
     *
     * @return the name of the font
     */
    public String getFontName()
    {
        return fontName;
    }

    /**
     * Returns the base font name written as a PDF name.
     *
     * @return the encoded base font name
     */
    public byte[] getBaseFontNameBytes()
    {
        String baseFontName = this.baseFontName;
        if( baseFontName.endsWith( "_NOT_EMB_" ) )
        {
            baseFontName = baseFontName.substring( 0, baseFontName.length() - "_NOT_EMB_".length() );
        }
        MemoryStream baseFontDescriptor = new MemoryStream( baseFontName.length() + 10 );
        PdfStringWriter.writeName( this.baseFontName, baseFontDescriptor );
        return baseFontDescriptor.toByteArray();
    }

    /**
     * Check if the font is WinAnsi encoded.
     *
     * @return winAnsiEncoded true=winAnsiEncoded
     */
    public final boolean isWinAnsi()
    {
        return winAnsiEncoded;
    }

    /**
     * Get the glyph encoder
     *
     * @return layoutFont the glyph encoder
     */
    protected final GlyphEncoder getLayoutFont()
    {
        return layoutFont;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfFont#writeText(java.lang.String, com.inet.shared.utils.MemoryStream)
     */
    @Override
    public void writeText( String text, MemoryStream data )
    {
        byte[] bytes;
        if( isWinAnsi() )
        {
            try
            {
                // Cp1252 is the Java name of the WinAnsi code page. The platform default charset
                // is used only if Cp1252 is unavailable.
                bytes = text.getBytes( "Cp1252" );
            }
            catch( UnsupportedEncodingException e )
            {
                bytes = text.getBytes();
            }
        }
        else
        {
            // Non-WinAnsi fonts write the one-byte codes assigned by the glyph encoder, which the
            // Differences encoding maps back to glyphs.
            bytes = getLayoutFont().encode( text );

        }
        PdfStringWriter.writeLiteralString( bytes, data );
    }

}
