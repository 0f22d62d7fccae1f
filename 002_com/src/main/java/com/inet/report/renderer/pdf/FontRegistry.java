package com.inet.report.renderer.pdf;

import com.inet.report.ReportException;
import com.inet.report.config.font.CharRanges;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontFace;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontHelper;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.layout.DisplayFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.RendererFactory;
import com.inet.report.renderer.pdf.font.StandardFonts;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.font.DelegatingFont;
import com.inet.report.renderer.pdf.model.font.EmbeddedTrueTypeFont;
import com.inet.report.renderer.pdf.model.font.StandardType1Font;
import com.inet.report.renderer.pdf.model.font.SystemTrueTypeFont;
import com.inet.report.renderer.pdf.model.font.Type0Font;
import com.inet.report.renderer.pdf.model.font.Type0Font2;
import com.inet.report.renderer.pdf.model.font.Type1Font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides fonts for pdf export, all fonts are instances of {@link FontResource}.
 */
public class FontRegistry
{

    /**
     * Compares two font families using their font rank values.
     *
     * @see com.inet.report.config.font.FontFamily
     */
    private final static Comparator<FontFamily> fontRankComparator = new Comparator<FontFamily>()
    {
        public int compareFamilies(FontFamily o1, FontFamily o2)
        {
            // Subtraction cannot overflow here because findFontsByRange admits only ranks below
            // 10. Lower ranks sort first.
            return o1.getFontRank() - o2.getFontRank();
        }

        @Override
        public int compare(FontFamily o1, FontFamily o2)
        {
            return compareFamilies( o1, o2 );
        }
    };

    /**
     * The model of the pdf document.
     */
    private final PdfDocument document;

    /**
     * All registered fonts.
     */
    private final List<FontResource> fonts;

    /**
     * Passed to the font lookup and the created fonts.
     */
    private FontCache fontContext = new FontCache();

    /**
     * Passed to the font lookup and the created fonts.
     */
    private Hashtable<String, GlyphMetrics> fontCache = new Hashtable<String, GlyphMetrics>();

    private String lastFontKey;

    /**
     * font code, that holds informations about this font. It is calculated from the font name and the given encoding.
     * <p>
     * The code is possibly encoding specific, so this field is reset when a new font is requested.
     */
    private transient long fontCode = -1;

    /**
     * Creates a new font registry.
     *
     * @param document the pdf document
     */
    public FontRegistry(PdfDocument document)
    {
        this.document = document;
        fonts = new ArrayList<FontResource>( 10 );

    }

    /**
     * Registers the font in the document. Creates a new font if needed, otherwise it will reuse a matching font.
     *
     * @param fontName the font name, used to embed or locate the font
     * @param uiCode   the full ui code of the requested font
     * @param size     the text size
     * @param encoding the current encoding
     * @param page     the page where the font is used
     * @return resource representing this font
     */
    public FontResource getOrAddFont( String fontName, int uiCode, int size, String encoding, PdfPage page )
    {
        // The font code is cached per request. Resetting it makes findExistingFont and getFontCode
        // compute it for this encoding and name.
        fontCode = -1;
        // Example: a ui code of 7 keeps the two low bits, giving style 3.
        int style = uiCode & 3; // the style bits of the ui code
        FontResource instance = findExistingFont( encoding, fontName, style );
        if( instance == null )
        {
            // get font code before creating the font object,
            // the font object may use the cached value
            getFontCode( encoding, fontName );
            instance = newFontByType( fontName, style, size );
            instance.addEncoding( encoding );
            fonts.add( instance );
            // Keys follow registration order: the first font is F1, the second F2.
            instance.setKey( "F" + fonts.size() );
        }

        // register at the font resources of the page
        if( page != null )
        {
            //add to resource dictionary
            PdfDictionary resources = (PdfDictionary)page.getResources().getEntry( "Font" );
            resources.put( instance.getKey(), instance );
        }
        return instance;
    }

    /**
     * Returns the report font for the requested font. If the document settings require it, a not embedded font is replaced
     * by an embedded font.
     */
    public ReportFont getFontObject(@Nonnull String fontName, int uiCode, int size, @Nonnull String encoding, @Nullable PdfPage page) throws ReportException
    {
        FontResource font;
        // When the settings report encryption, non-embedded fonts are replaced by embedded ones
        // from the same family.
        if(document.getSettings().isEncrypted()){
            font = createSubstituteFont(fontName, uiCode, size, encoding, page);
        } else {
            font = getOrAddFont( fontName, uiCode, size, encoding, page );
        }

        return font.createReportFont(fontName, size);
    }

    public FontResource createSubstituteFont(String fontName, int uiCode, int size, String encoding, PdfPage page) throws ReportException {
        DisplayFont descriptor = lookupFontInfo( fontName, uiCode, size );
        if( descriptor != null && descriptor.isEmbedded() ) {
            // there is an embedded font, we always use them
            return getOrAddFont( fontName, uiCode, size, encoding, page );
        }

        // replace font
        String replacement = findReplacementFont( fontName, uiCode, size, encoding );
        // The cast holds only if the replacement resolves to an embedded font, which newFontByType
        // turns into type 4.
        Type0Font embedded = (Type0Font)getOrAddFont( replacement, uiCode, size, encoding, page );
        return new DelegatingFont( document, embedded, replacement );
    }

    /**
     * Finds a replacement font for the requested font name within the same family.
     * <p>
     * It uses the family bytes string to find a replacement font with the same family. The fonts are ordered by their rank
     * value. The first matching element in the ordered list will be used as replacement font.
     *
     * @param fontName the name of the font to replace
     * @param uiCode the uicode of the font to replace
     * @param size     the size of the font
     * @param encoding the encoding whose char ranges the replacement must support
     * @return the name of the font to take as replacement
     * @throws ReportException if no replacement can be found
     */
    private String findReplacementFont( String fontName, int uiCode, int size, String encoding ) throws ReportException {
        // filter by char range
        List<FontFamily> filterByCharRange =
            findFontsByRange( CharRanges.forEncoding( encoding ) );
        if( filterByCharRange.isEmpty() )
        {
            throw new ReportException("PDFA: Cannot replace font (3200)", 30200);
        }
        // select the first font that has the same family bytes as the requested font
        String familyBytes = FontBytes.getFamilyBytes( fontName );
        // Candidates are in ascending rank order, so the best ranked family with equal family
        // bytes wins. A candidate without display font info aborts the whole search.
        for( int i = 0; i < filterByCharRange.size(); i++ ) {
            FontFamily family = filterByCharRange.get( i );
            String name = family.getName();
            if( lookupFontInfo( name, uiCode, size ) == null ) {
                throw new ReportException("PDFA: Font List corrupt (3204)", 3204);
            }
            String familyBytes2 = FontBytes.getFamilyBytes( name );
            if( familyBytes2.equalsIgnoreCase( familyBytes ) ) {
                return name;
            }
        }
        throw new ReportException("PDFA: Cannot replace font (3200)", 3200);
    }

    /**
     * Searches for non symbolic fonts whose char ranges match the given <code>rangeMatch</code> range and whose rank is
     * below 10.
     *
     * @param rangeMatch the ranges to match
     * @return the matching fonts, sorted by their rank
     * @see #fontRankComparator
     */
    private List<FontFamily> findFontsByRange( CharRanges rangeMatch )
    {
        List<FontFamily> filterByCharRange = FontHelper.getFontFamilies();
        List<FontFamily> matches = new ArrayList<FontFamily>();
        for( int i = 0; i < filterByCharRange.size(); i++ )
        {
            FontFamily font = (FontFamily) filterByCharRange.get( i );
            if( !font.isSymbolicFont() )
            {
                CharRanges charRanges = font.getRanges();
                if( charRanges != null && charRanges.intersects( rangeMatch ) )
                {
                    // This writes the rank into the shared FontFamily objects that the comparator
                    // reads.
                    int fontRank = FontBytes.getFontRank( font.getName() );
                    if( fontRank < 10 )
                    {
                        font.setFontRank( fontRank );
                        matches.add( font );
                    }
                }
            }
        }
        Collections.sort( matches, fontRankComparator );
        return matches;
    }

    /**
     * Search for an already created font with equal attributes as the desired ones (style, font name, encodings).
     *
     * @param encoding the current encoding, the {@link #fontCode} defines the character translation map of the font in
     *                 conjunction with the encoding
     * @param family   the font family of the requested font
     * @param style    the font type style flags
     * @return a similar font as described above, null otherwise
     */
    private FontResource findExistingFont( String encoding, String family, int style )
    {
        int count = fonts.size();
        for( int i = 0; i < count; i++ )
        {
            FontResource font = (FontResource) fonts.get( i );
            if( font.matches( family, style, false ) )
            {
                // Type 4 fonts are reused for any encoding without checking the font code.
                if( font.getType() == 4 )
                {
                    return font; //fontType0
                }
                // ZapfDingbats is reused regardless of the encoding
                if( "ZapfDingbats".equals( family ) )
                {
                    return font;
                }
                // Other fonts are reused only if the font code for this encoding matches and the
                // font accepts the encoding.
                if( getFontCode( encoding, family ) == font.getFontCode() && font.addEncoding( encoding ) )
                {
                    return font;
                }
            }
        }
        return null;
    }

    /**
     * Creates a new font instance of the appropriate type.
     *
     * @param family  font family name
     * @param style   font style information
     * @param height  suitable height for the font
     * @return a new font corresponding to the given UI definitions.
     */
    private FontResource newFontByType(String family, int style, int height )
    {
        int type = -1;
        DisplayFont descriptor = lookupFontInfo( family, style, height );
        // The display font decides first: embedded fonts become type 4, other found fonts type 6.
        // Standard PDF fonts are used only when no display font exists.
        if( descriptor != null ) {
            if( descriptor.isEmbedded() ) {
                type = 4;
            } else {
                type = 6;
            }
        } else if( document.getSettings().isMapToAdobeFonts() || StandardFonts.isStandardFont( family ) ) {
            // no font found, lets stay with PDF Type 1
            if ( "Symbol".equals( family ) ) {
                type = 1;
            } else {
                type = StandardFonts.getFontType( fontCode );
            }
        } else {
            type = 7;
        }
        switch( type )
        {
            case 1:
                String fontName = StandardFonts.getBaseFontName( family, style, fontCode );
                String encoding = "WinAnsiEncoding";
                if( "ZapfDingbats".equals( family ) ) {
                    // ZapfDingbats gets no encoding and font code -1, so it is shared across
                    // encodings as in findExistingFont.
                    encoding = null;
                    fontCode = -1;
                }
                // Existing standard fonts with the same type, style, code and base font are
                // shared, and the family name is added to them.
                FontResource type1Font = findFontOfType( type, style, fontCode, fontName );
                if( type1Font == null ) {
                    type1Font = newStandardFont( fontName, encoding, fontCode, style, family );
                } else {
                    type1Font.addFontName( family );
                }
                return type1Font;
            case 7:
                FontResource trueTypeFont = new SystemTrueTypeFont( document, fontCode, style, family, height, document.getFontOptions() );
                return trueTypeFont;
            case 3:
                FontResource bitmapFont = findFontOfType( type, style, fontCode, family );
                if( bitmapFont == null )
                {
                    bitmapFont = new StandardType1Font( document, fontCode, style, family, height );
                }
                else
                {
                    bitmapFont.addFontName( family );
                }
                return bitmapFont;
            case 4:
                // Every type 4 font gets its own six-letter key from nextFontKey.
                return new Type0Font( document, fontCode, style, nextFontKey(), family, (FontFace)descriptor.getEmbeddedFont(), fontCache, fontContext );
            case 5:
                FontResource embeddedFont = findFontOfType( type, style, fontCode, null );
                if( embeddedFont == null ) {
                    embeddedFont = new Type0Font2( document, fontCode, style, family );
                } else {
                    embeddedFont.addFontName( family );
                }
                return embeddedFont;
            case 6:
                return new EmbeddedTrueTypeFont( document, fontCode, style, family, descriptor.getEmbeddedFont(), fontContext, fontCache, document.getFontOptions() );
            default:
                throw new UnsupportedOperationException("Unknown font of type '" + type + "' cannot be rendered. Fontname:" + family);
        }
    }


    private DisplayFont lookupFontInfo( String family, int style, int height )
    {
        DisplayFont descriptor = RendererFactory.getInstance().getEngine().findDisplayFont( family, style, height, true, fontContext, fontCache );
        return descriptor;
    }

    /**
     * Creates a new key for the next font, the returned key consists of 6 capital letters.
     * <p>
     * Keys are created in ascending order.
     *
     * @return the key for the next font.
     */
    private String nextFontKey()
    {
        if( lastFontKey != null )
        {
            char[] chars = lastFontKey.toCharArray();
            // This counts up like a base-26 number with a carry to the left. For example, AAAAAZ
            // becomes AAAABA and AAAAAA becomes AAAAAB. ZZZZZZ wraps around to AAAAAA.
            for( int i = lastFontKey.length() - 1; i >= 0; i-- )
            {
                char c = chars[i];
                if( c < 'Z' )
                {
                    chars[i] = (char) (c + 1);
                    break;
                }
                chars[i] = 'A';
            }
            lastFontKey = new String( chars );
        }
        else
        {
            lastFontKey = "AAAAAA";
        }
        return lastFontKey;
    }

    private long getFontCode( String encoding, String fontName )
    {
        // The cached code is reused until getOrAddFont resets it to -1, even if another encoding
        // or name is passed in the meantime.
        if( fontCode == -1 )
        {
            fontCode = StandardFonts.getFontCode( encoding, fontName );
        }
        return fontCode;
    }


    private FontResource newStandardFont( String baseFont, String encoding, long fontCode, int style, String family )
    {
        return new Type1Font( document, fontCode, style, baseFont, encoding, family );
    }

    private FontResource findFontOfType( int type, int style, long fontCode, String baseFont )
    {
        // Type, style and font code must all match before the type-specific check is made.
        for( FontResource f : fonts )
        {
            if( f.getType() != type )
            {
                continue;
            }
            if( f.getStyle() != style )
            {
                continue; // style mismatch
            }
            if( f.getFontCode() != fontCode )
            {
                continue; // fontcode mismatch
            }
            switch( type )
            {
                case 5:
                    return f;
                case 1:
                    String orgName = ((Type1Font) f).getBaseFont();
                    // Type 1 lookups need a non-null baseFont.
                    if( baseFont.equals( orgName ) )
                    {
                        return f;
                    }
                    break;
                case 3:
                    int index = StandardFonts.getFontIndex( baseFont, fontCode );
                    StandardType1Font fn = (StandardType1Font) f;
                    if( fn.getFontIndex() == index )
                    {
                        return f; // matching
                    }
                    break;
                default:
                    throw new IllegalArgumentException("This method cannot be used for fonttype " + type);
            }
        }
        return null;
    }
}
