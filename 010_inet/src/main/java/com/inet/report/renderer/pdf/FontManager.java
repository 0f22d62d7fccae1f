package com.inet.report.renderer.pdf;

import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.font.truetype.TrueTypeFont2;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FontFallbackRenderer;
import com.inet.report.renderer.pdf.font.PdfFontUtil;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.font.CompositeFont;
import com.inet.report.renderer.pdf.model.font.DelegatingFont;
import com.inet.report.renderer.pdf.model.font.StandardFont;
import com.inet.report.renderer.pdf.model.font.TrueTypeFont;
import com.inet.report.renderer.pdf.model.font.Type0Font;
import com.inet.report.renderer.pdf.model.font.Type1Font;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manage all fonts in a document.
 */
public class FontManager
{
    private final PdfDocument document;

    /**
     * List of all fonts in the document.
     */
    private final List<PdfFont> fonts;

    /**
     * Last key handed out by nextFontKey; null until the first call.
     */
    private String fontKeySeed;

    /**
     * Character set hash of the text being resolved; -1 means not yet computed. getFont resets it,
     * so it is computed at most once per request.
     */
    private transient long fontHash = -1;

    /**
     * One list per standard family index, so only the indices 0 to 2 exist.
     */
    private List[] fontsByBlock = new List[]{new ArrayList(), new ArrayList(), new ArrayList()};

    private FallbackFontManager fontLoader;

    /**
     * Create a new manager for lists with fonts.
     *
     * @param document the PdfDocument instance
     */
    public FontManager( PdfDocument document )
    {
        this.document = document;

        fonts = new ArrayList<PdfFont>( 10 );

        fontLoader = new FallbackFontManager( new LayoutCache(), new Hashtable<>(), null );
    }

    /**
     * Find out a font by a logical font name.
     *
     * @param family   the logical font family
     * @param style    the font style (PLAIN, BOLD, ITALIC...)
     * @param size     the font size
     * @param text     the text which needs to be rendered
     * @param resource the parent object the font is related to, e.g. page dictionary
     * @return the font resource
     */
    public PdfFont getFont( String family, int style, int size, String text, PdfPage resource )
    {
        // Forces the hash to be recomputed for this text; findExistingFont and createFont both use
        // the value cached here.
        fontHash = -1L;
        // Keeps only the bold and italic bits; style 3 means bold italic.
        int fontStyle = style & 3;
        PdfFont newFont = findExistingFont( text, family, fontStyle, true, resource );
        if( newFont == null )
        {
            if( !this.document.getDocument().isMapToAdobeFonts() )
            {
                // no font exists, but check, if we can map the font to an Adobe font
                int standardFontType = PdfFontUtil.indexOfStandardFamily( family );
                if( standardFontType != -1 )
                {
                    createFontStub( text, standardFontType, style, size );
                }
            }

            if( newFont == null )
            {
                // createFont reads the cached hash field, so it must be resolved first.
                resolveFontHash( text, family ); // get fonthash
                newFont = createFont( family, fontStyle, size, resource );
                // Gives the new font the characters of this text before it is registered.
                newFont.canEncode( text );
                registerFont( newFont );
            }
        }
        attachFontToResources( newFont, resource );

        return newFont;
    }

    private PdfFont createFontStub( String text, int standardFontType, int style, int size )
    {
        return null;
    }

    /**
     * If a new font is created than the key for that font will be sequently generated.
     *
     * @param font PDF font
     */
    private void registerFont( PdfFont font )
    {
        fonts.add( font );
        // Keys follow the list size, so the first font is "F1" and the second "F2".
        font.setKey( "F" + fonts.size() );
    }

    /**
     * This method references a font to the resource dictionary. The font need to be referenced using the key value.
     *
     * @param font     current font
     * @param resource the PDF resource representing the related parent PDF object. This object can be page, form, or tiling pattern.
     */
    private void attachFontToResources( PdfFont font, PdfPage resource )
    {
        // With no resource, e.g. when only measuring text, the font is not referenced from any
        // page.
        if( resource != null )
        {
            // Expects the resources to already hold a "Font" dictionary. An entry with the same
            // key is overwritten.
            PdfDictionary fontsDict = (PdfDictionary)resource.getResources().getEntry( "Font" );
            fontsDict.putEntry( font.getKey(), font );
        }
    }

    /**
     * Computes the width of the given logical text using the specified font.
     * Depending on the font size and the distances between the characters it
     * might return a bigger value.
     *
     * @param family   font family
     * @param style    the font style
     * @param fontSize font size
     * @param text     the sequence of chars to layout
     * @param resource containing the fonts dictionary
     * @return the layouted logical text with backing glyph vector
     */
    public LayoutFont layoutText( @Nonnull String family, int style, int fontSize, @Nonnull String text, @Nullable PdfPage resource ) throws ReportException
    {
        // For PDF/A every font must be embedded, so fonts that are not embedded are swapped for a
        // replacement.
        PdfFont f = document.getDocument().isPdfA() ? createReplacementFont( family, style, fontSize, text, resource ) : getFont( family, style, fontSize, text, resource );
        return f.layoutText( family, fontSize );
    }

    /**
     * Replace missing Fonts by replacement fonts according to PDF/A standard.
     *
     * @param family   the font family
     * @param style    the font style
     * @param fontSize the font size
     * @param text     the text which needs to be rendered
     * @param resource the parent object the font is related to
     * @return PDF Font
     * @throws ReportException if the font is not embedded and no replacing font can be found
     */
    public PdfFont createReplacementFont( String family, int style, int fontSize, String text, PdfPage resource ) throws ReportException
    {
        TrueTypeFontLayout info = lookupFontInfo( family, style, fontSize );
        if( info == null || !info.isEmbedded() )
        {
            String fontFamily = findReplacingFontName( family, style, fontSize, text );
            // The replacement is expected to resolve to a Type0 font. It is wrapped so that it is
            // used under the replacement family name.
            Type0Font newFont = (Type0Font)getFont( fontFamily, style, fontSize, text, resource );
            PdfFont referredFont = new DelegatingFont( document, newFont, fontFamily );
            return referredFont;
        }
        else
        {
            return getFont( family, style, fontSize, text, resource );
        }
    }

    /**
     * Find the name of an embedded font of the same generic family that can replace the given font.
     *
     * @param family   the font family
     * @param style    the font style
     * @param fontSize the font size
     * @param text     the text which needs to be rendered
     * @return the name of the replacing font
     * @throws ReportException if no replacing font can be found
     */
    private String findReplacingFontName( String family, int style, int fontSize, String text ) throws ReportException
    {
        String genericFont = FontUtils.toGenericFamily( family );
        // The loader picks a font that covers the text. It is only accepted if it is of the same
        // generic family as the requested font.
        TrueTypeFont2 fontEntry = this.fontLoader.findFont( family, text, style );
        if( fontEntry != null )
        {
            String fontFamily = fontEntry.getFontName();
            TrueTypeFontLayout info = lookupFontInfo( fontFamily, style, fontSize );
            if( info == null )
            {
                throw new ReportException( "PDFA: List of replacing fonts is corrupt (3204)", 3204 );
            }
            if( FontUtils.toGenericFamily( fontFamily ).equalsIgnoreCase( genericFont ) )
            {
                return fontFamily;
            }
        }
        throw new ReportException( "All fonts used to render the text according to PDF/A Standard must be embedded" + " (must lay in FontPath directory). The font " + family + " is not embedded and no replacing fonts can be found (3200)", 30200 );
    }

    private PdfFont findExistingFont( String text, String family, int style, boolean derive, PdfPage resource )
    {
        if( !document.getDocument().isMapToAdobeFonts() )
        {
            int standardFontType = PdfFontUtil.indexOfStandardFamily( family );
            if( standardFontType != -1 )
            {
                UnicodeCharBlockGroupList textblocks = UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( text );
                // Reuses a font whose character blocks contain all blocks used by the text.
                for( Iterator it = fontsByBlock[standardFontType].iterator(); it.hasNext(); )
                {
                    Type0Font font = (Type0Font)it.next();
                    if( font.getCharBlocks().contains( textblocks ) )
                    {
                        return font;
                    }
                }
            }
        }

        int fontStyle = style & 3;
        PdfFont derivated = null;
        for( int i = 0, n = fonts.size(); i < n; i++ )
        {
            PdfFont font = fonts.get( i );
            if( font.containsAlias( family, false ) )
            {
                // Type 4 fonts are the embedded Type0 fonts.
                if( font.getType() == 4 )
                {
                    if( (font.getStyle() & 3) == fontStyle )
                    {
                        if( font.isEmbeddedFlag() )
                        {
                            font.canEncode( text ); // adds unknown chars to subset
                        }
                        return font;
                    }
                    else if( derive && (font.isBold() || font.isItalic()) )
                    {
                        derivated = font;
                    }
                }
                else if( (font.getStyle() & 3) == fontStyle )
                {
                    // ZapfDingbats is returned without checking the character set or encoding.
                    if( "ZapfDingbats".equals( family ) )
                    {
                        return font;
                    }

                    if( resolveFontHash( text, family ) == font.getId() )
                    {
                        if( font.canEncode( text ) )
                        {
                            return font;
                        }
                    }
                }
            }
        }

        if( derivated != null )
        {
            // derive font from existsing names and fonts
            PdfFont fnt = derivated.deriveFont( nextFontKey(), fontStyle );
            fnt.canEncode( text );
            registerFont( fnt );
            attachFontToResources( fnt, resource );
            return fnt;
        }

        // no font
        return null;
    }

    /**
     * Creates a new font.
     *
     * @param family   the logical font family
     * @param style    the font style (PLAIN, BOLD, ITALIC...)
     * @param fontSize the font size
     * @param resource the parent object the font is related to
     * @return the new font
     */
    private PdfFont createFont( String family, int style, int fontSize, PdfPage resource )
    {
        int type = -1;
        // check if this is a embedded font
        TrueTypeFontLayout info = lookupFontInfo( family, style, fontSize );
        if( info != null )
        {
            if( info.isEmbedded() )
            {
                // Type 4 is used only for fonts the layout cache reports as embedded; others fall
                // through to the branch below.
                type = 4;// its a custom truetype, so use 'composite font' / 'font type0'
            }
            else
            {
                // Not embedded font
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "FontHandler: Not embedded true type font has been used: " + info.getName() );
                }
                info = null;
            }

        }

        if( info == null )
        {
            if( document.getDocument().isMapToAdobeFonts() || PdfFontUtil.isExtendedFamilyName( family ) )
            {
                if( "Symbol".equals( family ) )
                {
                    // --trying to find the font in our font repository didn't return
                    // the special Symbol font, so we need to use the embedded one
                    type = 1;
                }
                else
                {
                    type = PdfFontUtil.getFontFamilyClass( fontHash );
                }
            }
            else
            {
                // Not embedded FONT, so load the font as ttf from the font server
                type = 7;
            }
        }
        PdfFont font = null;
        switch( type )
        {
            case 1:
                String font256Name = PdfFontUtil.getStandardFontName( family, style, fontHash );
                String encoding = "WinAnsiEncoding";
                if( "ZapfDingbats".equals( family ) )
                {
                    encoding = null;
                    // ZapfDingbats gets no encoding and a hash of -1, so all its uses share one
                    // font.
                    fontHash = -1L; // reset fonthash
                }
                font = findFontByType( type, style, fontHash, font256Name );
                if( font == null )
                {
                    font = createStandardFont( font256Name, encoding, fontHash, style, family );
                }
                else
                {
                    font.addAlias( family );
                }
                break;
            case 3:
                font = findFontByType( type, style, fontHash, family );
                if( font == null )
                {
                    font = new StandardFont( document, fontHash, style, family, fontSize );
                }
                else
                {
                    font.addAlias( family );
                }
                break;

            case 4:
                boolean updateStyleFlags = false;
                int fontDataStyle = ((TrueTypeSubsetFont)info.getTrueTypeFont()).getFontData().getStyle();
                // The font data does not carry the requested style, so the style is either derived
                // from an existing font or simulated by flags.
                if( fontDataStyle != style )
                {
                    if( fontDataStyle == 0 )
                    {
                        // we use a ttf font that has no style information (no nibold and no italic glyphs)
                        // there should be a multi ttf font for bold and italic.
                        // But if this is not found we need to glue this style (using the style as flag like pdfA do)
                        font = findEmbeddedFont( family );
                        if( font != null )
                        {
                            // Returned without registering here; getFont registers whatever
                            // createFont returns.
                            return font.deriveFont( nextFontKey(), style );
                        }
                        if( style != 0 )
                        {
                            updateStyleFlags = true;
                        }
                    }
                    else if( style == 3 )
                    {
                        // its a boldit oblique font,but no italic means, we neeed to add this feature
                        // so derive this font from the existing one
                        font = findEmbeddedFont( family );
                        if( font != null )
                        {
                            return font.deriveFont( nextFontKey(), style );
                        }

                        // Only the missing style bits are simulated: style 3 with bold font data
                        // (1) gives 3 & ~1 = 2, so only italic is added.
                        style = style & ~fontDataStyle; // so set the required feature in the flags
                        updateStyleFlags = true;
                    }
                }

                font = new Type0Font( document, fontHash, style, nextFontKey(), family, (TrueTypeSubsetFont)info.getTrueTypeFont(), fontLoader );
                if( updateStyleFlags )
                {
                    // use the additional flag for the font to ceaate bold and italically font representation
                    font.applyFlag( style );
                }

                break;
            case 5:
                font = findFontByType( type, style, fontHash, null );
                if( font == null )
                {
                    font = new CompositeFont( document, fontHash, style, family );
                }
                else
                {
                    font.addAlias( family );
                }
                break;
            case 7:
                // the Font must be a TrueType font, cause it's not yet embedded
                return new TrueTypeFont( document, fontHash, style, family, fontSize, document.getIdRegistry() );
            default:
                // Reached for any type not handled above, e.g. the -1 left when the family class
                // lookup gives no usable type.
                throw new UnsupportedOperationException( "Unknown font of type '" + type + "' cannot be rendered. Fontname:" + family );
        }
        return font;
    }

    private TrueTypeFontLayout lookupFontInfo( String family, int style, int fontSize )
    {
        // Lookup text layout of true type font
        return LayoutCacheProvider.getInstance().getLayoutCache().getFontLayout( family, style, fontSize, fontLoader );
    }

    /**
     * Generate next key. The Text is build from A to Z e.g. if a strings is AAAAAA then
     * next key will be AAAAAB.
     */
    private String nextFontKey()
    {
        if( fontKeySeed != null )
        {
            char[] buffer = fontKeySeed.toCharArray();
            // Increments like a base-26 counter, carrying from the right: "AAAAAZ" becomes
            // "AAAABA".
            for( int i = fontKeySeed.length() - 1; i >= 0; i-- )
            {
                char c = buffer[i];
                if( c < 'Z' )
                {
                    buffer[i] = (char)(c + 1);
                    break;
                }
                else
                {
                    buffer[i] = 'A';
                }
            }
            fontKeySeed = new String( buffer );
        }
        else
        {
            // The first key handed out is "AAAAAA".
            fontKeySeed = "AAAAAA";
        }
        return fontKeySeed;
    }

    /**
     * Resolve the used character sets by a given family and text.
     *
     * @param text   the text which needs to be rendered
     * @param family the logical font family
     * @return an integer number that represent all used character sets for
     * the family and text combination.
     */
    private long resolveFontHash( String text, String family )
    {
        if( fontHash == -1L )
        {
            // Only computed once per getFont call; later calls return the cached value even for
            // another text or family.
            fontHash = PdfFontUtil.getCharSetType( text, family );
        }
        return fontHash;
    }

    private PdfFont createStandardFont( String baseFontName, String encoding, long fontHash, int style, String family )
    {
        Type1Font f = new Type1Font( document, fontHash, style, baseFontName, encoding, family );
        return f;
    }

    /**
     * Find out a font dependent from type, style and id.
     *
     * @param type    The font type
     * @param style   the style of the font
     * @param hashKey the unique has key for the font
     * @param name    the name of the font
     * @return an existsing font, otherwise null
     */
    private PdfFont findFontByType( int type, int style, long hashKey, String name )
    {
        for( PdfFont font : fonts )
        {
            // Basic properties
            if( font.getType() != type || font.getStyle() != style || font.getId() != hashKey )
            {
                continue;
            }
            // Specific properties
            switch( type )
            {
                case 3:
                    int fontId = PdfFontUtil.getStandardFamilyIndex( name, hashKey );
                    if( ((StandardFont)font).getFontIndex() == fontId )
                    {
                        return font;
                    }
                    break;
                case 1:
                    if( name.equals( ((Type1Font)font).getBaseFontName() ) )
                    {
                        return font;
                    }
                    break;
                case 5:
                    // Type 5 fonts match on type, style and hash alone.
                    return font;
                default:
                    // Only types 1, 3 and 5 may be looked up here.
                    throw new IllegalArgumentException( "This method cannot be used for fonttype " + type );
            }
        }
        return null;
    }


    /**
     * Look up existing composite font
     *
     * @param family the base font family
     * @return a Type0 with the family name or null
     */
    private PdfFont findEmbeddedFont( String family )
    {
        for( int i = 0, n = fonts.size(); i < n; i++ )
        {
            PdfFont font = fonts.get( i );
            // Returns the first Type0 font carrying the family as an alias, whatever its style.
            if( font.getType() == 4 && font.containsAlias( family, false ) )
            {
                return font;
            }
        }
        return null;
    }


    /**
     * Create a new fallback font render by the given text and embedding option. The renderer is doing all mapping between fonts.
     * and will find some suitable font for the text.
     *
     * @param embedFont if true the specified font will embedded.
     * @return font render for the text
     */
    @Nonnull
    FontFallbackRenderer createTextEncoder( boolean embedFont )
    {
        return new FontFallbackRenderer( embedFont, this.fontLoader );
    }


}
