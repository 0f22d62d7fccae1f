package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.NameObject;
import com.inet.report.renderer.pdf.font.thai.ThaiShaper;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Create Type0 fonts with the Identity-H encoding. The glyphs used in the document are remapped to start with index 0
 * and must be accessed using CIDs containing 2 bytes in big-endian order.
 */
public class CidFont2 extends FontObject {

    private final static byte[] TYPE0_BYTES = FontUtils.getBytes( "Type0" );

    private CidFontDescendant descendantFont;
    private ToUnicodeCMap toUnicode;
    private String baseName;
    private String fontName;
    private SubFontTT subFont;
    private CidFontDescriptorObject fontDescriptor;

    private ReplacingFontFinder fontFinder;

    /**
     * Create a new Type0 font with Identity-H encoding.
     * 
     * @param doc {@link PdfDocument}
     * @param number internal PDF font number
     * @param baseName the prefix of the base font name
     * @param fontName the name of the font
     * @param subFont the {@link SubFontTT}
     * @param fontFinder {@link ReplacingFontFinder}
     */
    public CidFont2( PdfDocument doc, int number, String baseName, String fontName, SubFontTT subFont,
                     ReplacingFontFinder fontFinder ) {
        // Passes -1 as id, whereas the derived-font constructor passes the id of the font it
        // derives from.
        super( doc, -1, number, fontName );
        this.fontName = fontName;
        this.subFont = subFont;
        this.baseName = baseName;
        this.fontFinder = fontFinder;
        // Creates the descriptor, descendant and ToUnicode objects, and records the CID font name
        // on the subfont.
        initBasicFont( doc );
    }

    /**
     * Create a new Type0 font with Identity-H encoding that reuses the objects of an existing font.
     * 
     * @param doc {@link PdfDocument}
     * @param id the id of the element of the FontCache
     * @param number internal PDF font number
     * @param baseName the prefix of the base font name
     * @param fontName the name of the font
     * @param subFont the {@link SubFontTT}
     * @param fontFinder {@link ReplacingFontFinder}
     * @param descendantFont a {@link CidFontDescendant} with whitch we can write char codes. If <code>null</code> a new
     *            one will be created.
     * @param toUnicode a {@link ToUnicodeCMap} with whitch we can write text connections to char codes. If
     *            <code>null</code> a new one will be created.
     * @param fontDescriptor a {@link CidFontDescriptorObject} holding the font file. If <code>null</code> a new one
     *            will be created.
     */
    private CidFont2( @Nonnull PdfDocument doc, long id, int number, @Nonnull String baseName,
                      @Nonnull String fontName, @Nonnull SubFontTT subFont, @Nonnull ReplacingFontFinder fontFinder,
                      @Nonnull CidFontDescendant descendantFont,
                      @Nonnull ToUnicodeCMap toUnicode, @Nonnull CidFontDescriptorObject fontDescriptor ) {

        // All shared objects are non-null here, so initFonts creates none of them. Only BaseFont
        // is rebuilt, and the subfont's CID font name is left unchanged.
        super( doc, id, number, fontName );
        this.fontName = fontName;
        this.subFont = subFont;
        this.baseName = baseName;
        this.descendantFont = descendantFont;
        this.fontDescriptor = fontDescriptor;
        this.toUnicode = toUnicode;
        this.fontFinder = fontFinder;
        initFonts( doc, fontDescriptor, descendantFont, toUnicode );
    }

    private void initFonts( PdfDocument doc, @Nullable CidFontDescriptorObject reuseFontDescriptor,
                            @Nullable CidFontDescendant reusableDescendantFont, @Nullable ToUnicodeCMap reusableToUnicode ) {
        // For example, baseName "AAAAAA" and fontName "Arial" give "AAAAAA+Arial". For Type1
        // collections the PostScript name replaces fontName when it is available.
        String fontNameWithBase = baseName + '+' + fontName;
        // font name for true type font collection
        if( subFont.getTTFont().getFontCollection().isType1() ) {
            String postscriptName = subFont.getTTFont().getPSName();
            if( postscriptName != null ) {
                fontNameWithBase = baseName + '+' + postscriptName;
            }
        }

        put( "BaseFont", new NameObject( fontNameWithBase ) );
        if( reuseFontDescriptor == null ) {
            fontDescriptor = new CidFontDescriptorObject( getDocument(), subFont );
        }

        if( reusableDescendantFont == null ) {
            // The descendant receives the font file stream as its fontFile. The descriptor
            // dictionary itself is created inside the descendant.
            descendantFont =
                            new CidFontDescendant( doc, getFontId(), getFontFlags(), fontNameWithBase, subFont,
                                            fontDescriptor );
        }

        // This is a one-element array. The writer reads the descendantFont field when the array is
        // written, not when it is put.
        put( "DescendantFonts", new PdfWritable() {

            @Override
            public void writeTo( MemoryStream oos ) {
                oos.write( '[' );
                descendantFont.writeTo( oos );
	            oos.write( ' ' );
                oos.write( ']' );
            }

        } );

        if( reusableToUnicode == null ) {
            toUnicode = new ToUnicodeCMap( getDocument(), subFont );
        }
        put( "ToUnicode", toUnicode );
        // Identity-H means two-byte big-endian CIDs, which is exactly the format writeText emits.
        put( "Encoding", new NameObject( "Identity-H" ) );
    }

    private void initBasicFont( PdfDocument doc ) {
        String fontNameWithBase = baseName + '+' + fontName;
        // font name for true type font collection
        if( subFont.getTTFont().getFontCollection().isType1() ) {
            String postscriptName = subFont.getTTFont().getPSName();
            if( postscriptName != null ) {
                fontNameWithBase = baseName + '+' + postscriptName;
            }
        }
        put( "BaseFont", new NameObject( fontNameWithBase ) );
        fontDescriptor = new CidFontDescriptorObject( getDocument(), subFont );
        // Only this path registers the name on the subfont. Derived fonts share it.
        subFont.setCidFontName( fontNameWithBase );
        descendantFont =
                        new CidFontDescendant( doc, getFontId(), getFontFlags(), fontNameWithBase, subFont,
                                        fontDescriptor );
        put( "DescendantFonts", new PdfWritable() {

            @Override
            public void writeTo( MemoryStream oos ) {
                oos.write( '[' );
                descendantFont.writeTo( oos );
	            oos.write( ' ' );
                oos.write( ']' );
            }

        } );

        toUnicode = new ToUnicodeCMap( getDocument(), subFont );

        put( "ToUnicode", toUnicode );
        put( "Encoding", new NameObject( "Identity-H" ) );
    }

    @Override
    public boolean canEmbed( String realNameWithoutSpecial ) {
        return true;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected void writeSubtype( MemoryStream oos ) {
        oos.write( TYPE0_BYTES );
    }

    @Override
    public FontLayout getFontLayout( String fontToUse, int size ) {
	    return FontCacheLocator.get().getFontCache().getTTFontLayout( fontToUse, getFontFlags(), size, fontFinder );
    }

    @Override
    public void writeText( String string, MemoryStream oos ) {
        // Thai shaping runs before any CID lookup. A mode of -1 means no shaping.
        final byte mode = ThaiShaper.getThaiMode( subFont );
        if( mode != -1 ) {
            string = ThaiShaper.shape( string, mode );
        }
        oos.write( '<' );
        for( int i = 0; i < string.length(); i++ ) {
            char c = string.charAt( i );
            char charCID;
            // A high surrogate followed by another char is combined into one code point. A lone
            // high surrogate at the end falls through and is handled as a single char.
            if( i < ( string.length() - 1 ) && Character.isHighSurrogate( c ) ) {
                char low = string.charAt( ++i );
                int codePoint = Character.toCodePoint( c, low );
                subFont.getCharFullWidthTT( codePoint, 0, 0 );
                charCID = subFont.getCharCID( codePoint );
            } else {
                // A tab is written as the CID of a space. CR and LF produce no output at all.
                if( c == '\t' ) {
                    c = ' ';
                }
                if( ( c != '\n' ) && ( c != '\r' ) ) {
                    // Its result is discarded, so the call runs only for its effect on the
                    // subfont. It must stay before getCharCID.
                    subFont.getCharFullWidthTT( c, 0, 0 );
                    charCID = subFont.getCharCID( c );
                } else {
                    continue;
                }
            }
            // For example, CID 0x0123 is written as the hex digits 0123.
            byte firstCIDByte = (byte)( charCID >> 8 );
            byte secondCIDByte = (byte)( charCID & 0xff );
            oos.writeByteAsHexString( firstCIDByte );
            oos.writeByteAsHexString( secondCIDByte );
        }
        oos.write( '>' );
    }

    @Override
    public boolean isCidFont() {
        return true;
    }

    @Override
    public FontObject deriveFont( String newFontName, int newSize ) {
        // The id of this font is reused, newSize is passed as the font number, and newFontName
        // becomes the base name prefix. Descendant, ToUnicode and descriptor are shared, not
        // copied.
        CidFont2 newFont =
                        new CidFont2( getDocument(), getFontId(), newSize, newFontName, fontName, subFont,
                                        fontFinder, descendantFont, toUnicode, fontDescriptor );
        newFont.setFontIndex( newSize );
        return newFont;
    }

    /**
     * @return the used subfont
     */
    public SubFontTT getSubFont() {
	    return subFont;
    }
}
