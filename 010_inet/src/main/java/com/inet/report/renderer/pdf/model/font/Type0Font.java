/*
 * Builds a composite Type0 font dictionary with Identity-H encoding for an embedded subset font.
 * It refers to one DescendantFont, a ToUnicode CMap and a font file object. The public constructor
 * creates all three through initDefault, which also renames the subset font to its prefixed name.
 * deriveSize goes through the private constructor and initCompound instead, so a derived font
 * shares those objects and the same subset font. The shared subset grows as writeText registers
 * each character it writes, and the text is emitted as two-byte glyph indexes in hex.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.font.thai.ThaiShaper;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.Writable;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class represents a type 0 font, a composite font that refers to a descendant CID font of an embedded subset font.
 */
public class Type0Font extends PdfFont
{

    private String baseName;

    private TrueTypeSubsetFont font;

    private String subsetPrefix;

    private DescendantFont descendantFont;

    private ToUnicodeCMap toUnicode;

    private FontObject fontFileObject;

    private static final byte[] TYPE0_NAME = FontUtils.getBytes( "Type0" );

    /**
     * Fallback manager that is passed to the layout cache when text is laid out.
     */
    private FallbackFontManager fontStyle;

    /**
     * The Font defines the type.
     * 
     * @param document the document the font is in
     * @param ir The reference number under which the font appears.
     * @param style the font style
     * @param subsetPrefix The prefix of the subset font name.
     * @param baseName The base name of the font.
     * @param font The TrueTypeFont declared. Holds further information.
     * @param fontStyle The fallback font manager used for the layout.
     */
    public Type0Font( PdfDocument document, long ir, int style, String subsetPrefix, String baseName,
                      TrueTypeSubsetFont font, FallbackFontManager fontStyle )
    {
        super( document, ir, style, baseName );
        this.baseName = baseName;
        this.font = font;
        this.subsetPrefix = subsetPrefix;
        this.fontStyle = fontStyle;
        initDefault( document );
    }

    /**
     * Used by deriveSize: it takes the descendant font, ToUnicode CMap and font file object of an
     * existing instance, so the derived font shares them.
     */
    private Type0Font( @Nonnull PdfDocument document, long ir, int style, @Nonnull String subsetPrefix,
                       @Nonnull String baseName, @Nonnull TrueTypeSubsetFont font, @Nonnull FallbackFontManager fontStyle,
                       @Nonnull DescendantFont existingODescendantFont, @Nonnull ToUnicodeCMap existingToUnicode,
                       @Nonnull FontObject existingFontFileObject )
    {
        super( document, ir, style, baseName );
        this.baseName = baseName;
        this.font = font;
        this.subsetPrefix = subsetPrefix;
        this.descendantFont = existingODescendantFont;
        this.fontFileObject = existingFontFileObject;
        this.toUnicode = existingToUnicode;
        this.fontStyle = fontStyle;
        initCompound( document, fontFileObject, descendantFont, toUnicode );
    }

    /**
     * Reuse objects during clone.
     */
    private void initCompound( PdfDocument document, @Nullable FontObject existingFontFile,
                               @Nullable DescendantFont existingDescendant, @Nullable ToUnicodeCMap existingToUnicode )
    {
        // The subset name is the prefix, a plus sign and the base name, e.g. prefix ABCDEF with
        // base name Foo gives ABCDEF+Foo; for CFF data that has a PostScript name, that name
        // replaces the base name.
        String altName = subsetPrefix + '+' + baseName;
        if( font.getFontData().getFontFormat().isType1() )
        {
            String ci = font.getFontData().getPSName();
            if( ci != null )
            {
                altName = subsetPrefix + '+' + ci;
            }
        }
        put( "BaseFont", new PdfName( altName ) );
        // A null argument gets a new object, while a non-null one is reused, so derived fonts
        // refer to the same PDF objects.
        if( existingFontFile == null )
        {
            fontFileObject = new FontObject( getDocument(), font );
        }
        if( existingDescendant == null )
        {
            descendantFont = new DescendantFont( document, getFontId(), getStyle(), altName, font, fontFileObject );
        }
        // The descendant is written as a one-element array, and the anonymous writer reads the
        // descendantFont field at write time.
        put( "DescendantFonts", new Writable()
        {

            @Override
            public void writeTo( MemoryStream out )
            {
                out.write( '[' );
                descendantFont.writeTo( out );
                out.write( ' ' );
                out.write( ']' );
            }
        } );
        if( existingToUnicode == null )
        {
            toUnicode = new ToUnicodeCMap( getDocument(), font );
        }
        put( "ToUnicode", toUnicode );
        // With Identity-H, each two-byte code in the shown text is used as the CID directly, which
        // is the form writeText produces.
        put( "Encoding", new PdfName( "Identity-H" ) );
    }

    private void initDefault( PdfDocument document )
    {
        String altName = subsetPrefix + '+' + baseName;
        if( font.getFontData().getFontFormat().isType1() )
        {
            String ci = font.getFontData().getPSName();
            if( ci != null )
            {
                altName = subsetPrefix + '+' + ci;
            }
        }
        put( "BaseFont", new PdfName( altName ) );
        fontFileObject = new FontObject( getDocument(), font );
        // Only this path renames the subset font. A derived font shares the same subset font and
        // so keeps the name set here.
        font.setFontName( altName );
        descendantFont = new DescendantFont( document, getFontId(), getStyle(), altName, font, fontFileObject );
        put( "DescendantFonts", new Writable()
        {

            @Override
            public void writeTo( MemoryStream out )
            {
                out.write( '[' );
                descendantFont.writeTo( out );
                out.write( ' ' );
                out.write( ']' );
            }
        } );
        toUnicode = new ToUnicodeCMap( getDocument(), font );
        put( "ToUnicode", toUnicode );
        put( "Encoding", new PdfName( "Identity-H" ) );
    }

    @Override
    public boolean isTwoByte( String text )
    {
        // writeText always writes two bytes per character.
        return true;
    }

    @Override
    public int getType()
    {
        return 4;
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        out.write( TYPE0_NAME );
    }

    @Override
    public LayoutFont layoutText( String text, int size )
    {
        // Layout goes through the shared layout cache with this font's style and fallback manager.
        return LayoutCacheProvider.getInstance().getLayoutCache().getLayoutFont( text, getStyle(), size, fontStyle );
    }

    @Override
    public void writeText( String text, MemoryStream out )
    {
        // Thai text is reshaped first when the font reports a shaping type; -1 means no shaping.
        byte shapingType = ThaiShaper.getShapingType( font );
        if( shapingType != -1 )
        {
            text = ThaiShaper.shape( text, shapingType );
        }

        out.write( '<' );
        for( int c = 0; c < text.length(); c++ )
        {
            char chr = text.charAt( c );
            // Tabs are send as spaces.
            if( chr == '\t' )
            {
                chr = ' ';
            }
            // CR and LF produce no glyph and are dropped.
            if( chr == '\n' || chr == '\r' )
            {
                continue;
            }
            // addChar registers the character in the subset so that its glyph is embedded, and the
            // code written is the glyph index, not the character. Example: glyph index 0x0123 is
            // written as 0123, high byte first.
            font.addChar( chr, 0, 0 );
            chr = font.getGlyphIndex( chr );
            byte leading = (byte)(chr >> 8);
            byte trailing = (byte)(chr & 0xff);
            out.writeByteAsHexString( leading );
            out.writeByteAsHexString( trailing );
        }
        out.write( '>' );
    }

    @Override
    public boolean isEmbedded()
    {
        return true;
    }

    @Override
    public PdfFont deriveSize( String subsetPrefix, int style )
    {
        // The copy reuses the font id, base name, subset font and the existing descendant,
        // ToUnicode and font file objects; only the style and subset prefix may differ.
        Type0Font res =
            new Type0Font( getDocument(), getFontId(), style, subsetPrefix, baseName, font, fontStyle, descendantFont,
                           toUnicode, fontFileObject );
        res.setStyle( style );
        return res;
    }

    /**
     * @return the unicode blocks supported by the font
     */
    public UnicodeCharBlockGroupList getCharBlocks()
    {
        return font.getFontData().getUnicodeBlocks();
    }
}
