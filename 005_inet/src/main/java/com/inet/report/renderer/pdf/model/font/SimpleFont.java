package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontEncoder;
import com.inet.report.renderer.pdf.NameObject;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.EncodingObject;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.FontSettings;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Parent class for single byte fonts (TrueType and standard fonts) in PDF objects.
 * 
 */
public abstract class SimpleFont extends FontObject
{
    /**
     * Indexed by the two low style bits, so the order must stay: 0 plain, 1 bold, 2 italic, 3 bold
     * and italic.
     */
    protected static final String[] STYLE_SUFFIXES = new String[]
    {
        "",
        "Bold",
        "Italic",
        "BoldItalic",
    };

    private int type;

    private IndirectStreamObject widthsObject;

    private FontDescriptor fontDescriptor;

    private EncodingObject encodingObject;

    private String baseFontName;

    private boolean useWinAnsi;

    private FontEncoder fontEncoder;

    private final String fontName;

    // --------------------------------------- constructor for subclasses ----------------------------------------------

    /**
     * Creates a new instance of <code>SimpleFont</code>.
     *
     * @param parent       the parent PdfDocument
     * @param charSet      the charset for the font.
     * @param style        style values see {@link #getStyle()}
     * @param fontType     the font type returned by {@link #getType()}
     * @param name         the font name.
     */
    public SimpleFont( PdfDocument parent, long charSet, int style, int fontType, @Nonnull String name )
    {
        super( parent, charSet, style, name );
        this.type = fontType;
        this.fontName = name;
    }

    // --------------------------------------- protected methods -------------------------------------------------------

    protected void initObjects( @Nonnull FontSettings fontSettings )
    {
        // The marker is only stripped from the written name; fontName keeps it, so the
        // standard-font check below still sees the full name.
        String normalizedFontName = fontName;

        // strip the "_NOT_EMB_" marker from the name
        if( fontName.endsWith( "_NOT_EMB_" ) )
        {
            normalizedFontName = fontName.substring( 0, fontName.length() - "_NOT_EMB_".length() );
        }
        baseFontName = withStyleSuffix( normalizedFontName );
        put( "BaseFont", new NameObject( baseFontName ) );

        // Written lazily when the document is output, so the encoder created later in this method
        // is in place by then.
        widthsObject = new IndirectStreamObject( getDocument(), IndirectKind.INDIRECT_FOOT )
        {
            @Override
            protected void writeContent( MemoryStream stream )
            {
                stream.write( '[' );

                // Standard fonts take widths from the subclass, others from the encoder;
                // fontEncoder is null for standard fonts and must not be used here.
                if( isStandard() )
                {
                    stream.write( SimpleFont.this.getWidthsBytes() );

                }
                else
                {
                    // write width according to font layout
                    fontEncoder.getWidthsStream().writeTo( stream );
                }

                stream.write( ']' );
            }
        };

        put( "Widths", widthsObject );

        // create the font descriptor
        fontDescriptor = createFontDescriptor();
        put( "FontDescriptor", fontDescriptor );

        // write font encoding
        useWinAnsi = PdfFontUtils.isStandardFont( fontName );

        // A standard font gets the fixed WinAnsiEncoding name and no encoder, so every encoder use
        // in this class is guarded by isStandard().
        if( !useWinAnsi )
        {
            this.fontEncoder = createFontEncoder();

            // Let's not add the Encoding-Object, if we export symbol-fonts that will be used as they are.
            if( !( baseFontName.startsWith( "Symbol" ) && getCharSet() == 1 && ( baseFontName.length() == 6 || getStyle() != 0 ) ) )
            {
                // write the additional font encoding array
                encodingObject = new FontEncodingObject( getDocument(), fontEncoder );
                put( "Encoding", encodingObject );
            }
        }
        else
        {
            put( "Encoding", new NameObject( "WinAnsiEncoding" ) );
        }
    }

    /**
     * Only bits 0 and 1 of the style are used; with style 3, "Arial" becomes "Arial,BoldItalic",
     * and with style 0 the name is unchanged.
     */
    protected String withStyleSuffix( String name )
    {
        if( ( getStyle() & 3 ) != 0 )
        {
            name += "," + STYLE_SUFFIXES[getStyle() & 3];
        }
        return name;
    }

    @Override
    public int getType()
    {
        return type;
    }

    /**
     * Returns the bytes for the widths array of the concrete font subclass.
     *
     * @return the byte data as bytes.
     */
    protected abstract byte[] getWidthsBytes();

    /**
     * The character range must match the widths array: 32 to 255 for WinAnsi, which gives 224
     * entries, otherwise the range the encoder reports.
     */
    @Override
    protected void writeExtraEntries( MemoryStream stream )
    {
        // write the first character index
        stream.write( FontUtils.getBytes( " /FirstChar " ) );
        if( useWinAnsi )
        {
            stream.writeIntAsString( 32 );
        }
        else
        {
            stream.writeIntAsString( fontEncoder.getMinChar() );
        }
        // and the last character index
        stream.write( FontUtils.getBytes( " /LastChar " ) );
        if( useWinAnsi )
        {
            stream.writeIntAsString( 255 );
        }
        else
        {
            stream.writeIntAsString( fontEncoder.getMaxChar() );
        }

        // go on writing the rest of the entries in the base class
        super.writeExtraEntries( stream );
    }

    @Override
    protected void writeSubtype( MemoryStream stream )
    {
        stream.write( FontUtils.getBytes( "TrueType" ) );
    }

    /**
     * Creates a FontDescriptor for current font data.
     *
     * @return the FontDescriptor.
     */
    protected abstract FontDescriptor createFontDescriptor();

    /**
     * Creates a FontEncoder for custom fonts.
     *
     * @return the FontEncoder.
     */
    protected abstract FontEncoder createFontEncoder();

    // --------------------------------------- internal methods --------------------------------------------------------

    @Override
    public boolean canEncode( String text )
    {
        // Standard fonts accept any text; characters outside Cp1252 are not rejected here.
        if( isStandard() )
        {
            return true;
        }
        else
        {
            return fontEncoder.textCanBeWritten( text );
        }
    }

    /**
     * Returns the font name as given to the constructor.
     *
     * @return the font name.
     */
    public String getFontName()
    {
        return this.fontName;
    }

    /**
     * Returns the base font name written as a PDF name.
     *
     * @return the bytes of the written name.
     */
    public byte[] getBaseFontBytes()
    {
        // Strips the marker only to size the buffer; the name itself is written from baseFontName.
        String normalizedFontName = baseFontName;
        // strip the "_NOT_EMB_" marker from the name
        if( baseFontName.endsWith( "_NOT_EMB_" ) )
        {
            normalizedFontName = baseFontName.substring( 0, baseFontName.length() - "_NOT_EMB_".length() );
        }

        MemoryStream stream = new MemoryStream( normalizedFontName.length() + 10 );
        PdfWriterUtils.writeName( baseFontName, stream );
        return stream.toByteArray();
    }

    public final boolean isStandard()
    {
        return useWinAnsi;
    }

    protected final FontEncoder getFontEncoder()
    {
        return fontEncoder;
    }

    @Override
    public void writeText( String text, MemoryStream stream )
    {
        byte[] bytes;

        if( isStandard() )
        {
            try
            {
                // Cp1252 matches the WinAnsiEncoding declared for standard fonts; the platform
                // default is used only if that charset is not available.
                bytes = text.getBytes( "Cp1252" );
            }
            catch( UnsupportedEncodingException e )
            {
                bytes = text.getBytes();
            }
        }
        else
        {
            bytes = getFontEncoder().encodeText( text );
        }

        PdfWriterUtils.writeString( bytes, stream );
    }
}
