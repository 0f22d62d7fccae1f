package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontEncoder;
import com.inet.report.renderer.pdf.PDFString;
import com.inet.report.renderer.pdf.font.PDFFontUtils;
import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFObjectFactory;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Basisklasse für TrueType Fonts im PDF
 *
 */
public abstract class FontTrueType extends PDFFont
{
    private int type;
    private PDFObject widthsObj;
    private FontDescriptor fontDescriptionObj;
    private PDFAbstractDictionary encodingObj;
    private String baseFontname;
    private boolean logicalName;
    private FontEncoder fontEncoder;
    private final String fontName;

    /** Namen im String für den Style-Code holen */
    protected static final String[] TTFONT_STYLE_NAME = new String[] { "", "Bold", "Italic", "BoldItalic" };

    /**
     * @param context {@link PDFContext}
     * @param codepage der Zeichenbereich
     * @param fontStyle der Style des Fonts
     * @param type Typ des Fonts, wird von {@link #getType()} geliefert
     * @param name der Fontname
     */
    public FontTrueType( final PDFContext context, long codepage, int fontStyle, int type, @Nonnull String name )
    {
        super( context, codepage, fontStyle, name );
        this.type = type;
        this.fontName = name;
    }

    /**
     * Initialisiert die Einträge des Font Dictionaries.
     *
     * @param objFact die Objekt-Factory
     */
    protected void init( @Nonnull PDFObjectFactory objFact )
    {
        String effectiveFontname = fontName;
        // The "_NOT_EMB_" suffix is stripped before the BaseFont name is built.
        if( effectiveFontname.endsWith( "_NOT_EMB_" ) )
        {
            effectiveFontname = effectiveFontname.substring( 0, effectiveFontname.length()
                - "_NOT_EMB_".length() );
        }
        // baseFontname must be set before createFontDescriptor, because FontTrueTypeNI builds the
        // descriptor from getPDFFontnameBytes.
        baseFontname = constructFontNamePDF( effectiveFontname );
        put( "BaseFont", new PDFString( baseFontname ) );
        // Widths
        widthsObj = new PDFObject( getContext(), PDFObject.Type.INDIRECT_FOOT ) {
            @Override
            protected void writeInternal( MemoryStream out )
            {
                out.write( '[' );
                if( hasLogicalName() )
                {
                    out.write( getWidthBytesLogical() );
                }
                else
                {
                    fontEncoder.getWidthsStream().writeTo( out );
                }
                out.write( ']' );
            }
        };
        put( "Widths", widthsObj );
        // Runs before logicalName and fontEncoder are set, so createFontDescriptor must not rely
        // on them.
        fontDescriptionObj = createFontDescriptor();
        // FontDescriptor begin-------------------------------------------
        put( "FontDescriptor", fontDescriptionObj );
        logicalName = PDFFontUtils.isLogicalName( fontName );
        if( !logicalName )
        {
            // An encoder exists only for non-logical names. For logical names fontEncoder stays
            // null, so each use of it is guarded by hasLogicalName.
            fontEncoder = createEncoder();
            // No Encoding entry when the name starts with "Symbol", the char range is 1, and the
            // name is exactly "Symbol" or the style is not 0.
            if( baseFontname.startsWith( "Symbol" ) && getCharRange() == 1
                && (baseFontname.length() == "Symbol".length() || getStyle() != 0) )
            {
                // no Encoding for the Symbol font
            }
            else
            {
                encodingObj = new FontEncoding( getContext(), fontEncoder );
                put( "Encoding", encodingObj );
            }
        }
        else
        {
            // Logical names use WinAnsiEncoding, which matches the Cp1252 bytes from
            // writeTextEncoded and the range 0x20..0xFF.
            put( "Encoding", new PDFString( "WinAnsiEncoding" ) );
        }
    }

    /**
     * Appends the name of the style to the font name if the font is bold or italic.
     *
     * @param fontname the font name
     * @return The string with the font name.
     */
    protected String constructFontNamePDF( String fontname )
    {
        // The low two style bits index TTFONT_STYLE_NAME: style 1 turns "Name" into "Name,Bold",
        // and style 3 into "Name,BoldItalic".
        if( (getStyle() & 3) != 0 )
        {
            fontname = fontname + ',' + TTFONT_STYLE_NAME[getStyle() & 3];
        }
        return fontname;
    }

    /**
     * @return the type given at construction
     */
    @Override
    public int getType()
    {
        return type;
    }

    protected abstract byte[] getWidthBytesLogical();

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        // FirstChar and LastChar must fit the Widths array. For logical names they are 32..255,
        // which is 224 widths.
        out.write( FontUtils.getBytes( " /FirstChar " ) );
        if( logicalName )
            out.writeIntAsString( 0x0020 );
        else
            out.writeIntAsString( fontEncoder.getMinChar() );
        out.write( FontUtils.getBytes( " /LastChar " ) );
        if( logicalName )
            out.writeIntAsString( 0x00FF );
        else
            out.writeIntAsString( fontEncoder.getMaxChar() );
        super.writeInternal0( out );
    }

    @Override
    protected void writeType( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "TrueType" ) );
    }

    /**
     * @return a new {@link FontDescriptor} instance
     */
    protected abstract FontDescriptor createFontDescriptor();

    protected abstract FontEncoder createEncoder();

    @Override
    public boolean canWriteMoreCharacters( String text )
    {
        if( hasLogicalName() )
        {
            return true;
        }
        return fontEncoder.textCanBeWritten( text );
    }

    /**
     * Returns the font name given at construction.
     *
     * @return The string with the font name.
     */
    public String getFontName()
    {
        return fontName;
    }

    /**
     * Liefert den FontNamensstring
     *
     * @return fontNameBytes;
     */
    public byte[] getPDFFontnameBytes()
    {
        String effektivFontname = baseFontname;
        if( effektivFontname.endsWith( "_NOT_EMB_" ) )
        {
            effektivFontname = effektivFontname.substring( 0, effektivFontname.length()
                - "_NOT_EMB_".length() );
        }
        MemoryStream out = new MemoryStream( effektivFontname.length() + 10 );
        WriteUtil.writeNameAsBytes( baseFontname, out );
        return out.toByteArray();
    }

    /**
     * Gibt an ob ein logischer Fontname verwendet wird
     *
     * @return true wenn ein logischer Name verwendet wird
     */
    public final boolean hasLogicalName()
    {
        return logicalName;
    }

    /**
     * liefert {@link FontEncoder}
     *
     * @return {@link FontEncoder}
     */
    protected final FontEncoder getFontEncoder()
    {
        return fontEncoder;
    }

    @Override
    public void writeTextEncoded( String text, MemoryStream out )
    {
        byte[] encText;
        if( hasLogicalName() )
        {
            try
            {
                // Cp1252 matches the WinAnsiEncoding given for logical names. If it is missing,
                // the platform default charset is used.
                encText = text.getBytes( "Cp1252" );
            }
            catch( UnsupportedEncodingException e )
            {
                encText = text.getBytes();
            }
        }
        else
        {
            encText = getFontEncoder().encodeText( text );
        }
        WriteUtil.writeBytesEscapedInBraces( encText, out );
    }
}
