package com.inet.report.renderer.java;

import com.inet.config.ConfigValue;
import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.StyledFontKey;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.GlyphRef;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.BaseUtils;
import com.inet.report.ReportStartup;
import com.inet.config.ConfigKey;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.RendererContext;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * creates an a) entry for a font index, b) embedded font entries, and c) entries for custom styles
 * 
 */
public class FontStreamWriter
{
    /**
     * Maps each subset font to its glyph reference, so a font reached under a second lookup name
     * reuses the same id instead of being embedded twice.
     */
    private Map<TrueTypeSubsetFont, GlyphRef> embeddedFontsByFile = new HashMap<TrueTypeSubsetFont, GlyphRef>();

    private ArrayList<DocStyle> docStyles = new ArrayList<DocStyle>();

    /**
     * The position of a request in this list is the font index handed out to callers and the order
     * in which font info records are written.
     */
    private List<StyledFontKey> fontRequests = new ArrayList<StyledFontKey>();

    /**
     * Key is name + style + " " + size; both index lookups build it the same way so they share
     * indices.
     */
    private HashMap<String, Integer> fontIndexByKey = new HashMap<String, Integer>();

    private HashMap<String, GlyphRef> embeddedFontsByName = new HashMap<String, GlyphRef>();

    private static final ConfigValue<Boolean> compressFontViewer = new ConfigValue<>(ConfigKey.COMPRESS_FONT_VIEWER);

    private RendererContext renderer;

    private FallbackFontManager fontLoader;

    private int idCounter;

    /**
     * @param bandOperation renderer information
     */
    public FontStreamWriter( BandOperation bandOperation )
    {
        this.renderer = bandOperation.renderer;
        this.fontLoader = bandOperation.fontLoader;
    }

    /**
     * Get the index of the style
     * 
     * @param style the line and fill style
     * @return the index of the style
     */
    int indexOfStyle( DocStyle style )
    {
        // Searches from the end, so the most recently added style is matched first; an unmatched
        // style is appended and its new position returned.
        for( int i = docStyles.size() - 1; i >= 0; i-- )
        {
            if( docStyles.get( i ).equals( style ) )
            {
                return i;
            }
        }
        docStyles.add( style );
        return docStyles.size() - 1;
    }

    /**
     * @param fontName font name
     * @param fontStyle style
     * @param fontSize size
     * @return the font handle
     */
    final int getFontIndexByName( String fontName, int fontStyle, int fontSize )
    {
        // The key puts name and style together with no separator, so a name that ends in digits
        // can produce the same key as a different name and style.
        String key = fontName + fontStyle + " " + fontSize; //$NON-NLS-1$ //$NON-NLS-2$
        Integer fontIndex = fontIndexByKey.get( key );
        if( fontIndex != null )
        {
            return fontIndex;
        }

        LayoutFont font = findFont( fontName, fontStyle, fontSize, null );
        // The request is stored with 0 as its second argument and the caller's style.
        fontRequests.add( new StyledFontKey( font, 0, fontStyle ) );
        int newfontIndex = fontRequests.size() - 1;
        fontIndexByKey.put( key, newfontIndex );
        return newfontIndex;
    }

    /**
     * @param request the request for getting the font index
     * @return the new index
     */
    int getFontIndexForRequest( StyledFontKey request )
    {
        LayoutFont font = request.getFont();
        String key = font.getName() + request.getStyle() + " " + font.getSize(); //$NON-NLS-1$ //$NON-NLS-2$
        Integer index = fontIndexByKey.get( key );
        if( index != null )
        {
            return index;
        }
        else
        {
            fontRequests.add( request );
            int newIndex = fontRequests.size() - 1;
            // A request whose key is already known is not stored; the index of the first request
            // with that key is returned.
            fontIndexByKey.put( key, new Integer( newIndex ) );
            return newIndex;
        }
    }

    /**
     * Search the font information in the cache.
     * 
     * @param name the font name
     * @param style the font style
     * @param size the font size
     * @param fallbackName name of a fallback font
     * @return the font
     */
    public LayoutFont findFont( String name, int style, int size, String fallbackName )
    {
        boolean evaluateFallback = false;
        TrueTypeFontLayout font_layout =
            LayoutCacheProvider.getInstance().getLayoutCache().getTrueTypeLayout( name, style, size, fontLoader );
        // An embedded layout is returned directly. A non-embedded layout only makes the generic
        // lookup below evaluate fallbacks.
        if( font_layout != null )
        {
            if( font_layout.isEmbedded() )
            {
                return font_layout;
            }
            evaluateFallback = true;
        }
        // get the font that does the job
        if( ReportStartup.isUseNativeFonts() )
        {
            renderer.useNativeFont( name );
        }
        else
        {
            // Without native fonts the name is mapped to a generic family before the layout cache
            // lookup.
            name = FontUtils.toGenericFamily( name );
        }
        return LayoutCacheProvider.getInstance().getLayoutCache().getLayoutFont( name, style, size, evaluateFallback );
    }

    /**
     * Returns the next unique id to be used in the stream
     * 
     * @return an integer value
     */
    public int nextId()
    {
        // Pre-increment, so the first id is 1 and 0 never comes back from here.
        return ++idCounter;
    }

    /**
     * @param stream to write all font information to
     * @param pages list of pages
     */
    public void writeTo( MemoryStream stream, PagesList pages )
    {
        writeFontRequests( fontRequests, pages, stream );
        // Every record is a tag followed by a length that is inserted at the record start once the
        // body has been written, so readers can skip records whole.
        stream.writeUTF8Int( 12 ); // custom style records
        int chunkStart = stream.size();
        for( int i = 0; i < docStyles.size(); i++ )
        {
            DocStyle docStyle = docStyles.get( i );

            int borderWidth = docStyle.getLineWidth();
            // A style whose fields are all zero gets a border width of 20 instead of 0.
            if( docStyle.getBorderStyle() == 0 && docStyle.getVerticalAlignment() == 0 && docStyle.getHorizontalAlignment() == 0 && docStyle.getBorderSide() == 0 && borderWidth == 0 )
            {
                borderWidth = 20;
            }

            stream.writeUTF8Int( 15 ); // single style record
            int chunkSize = stream.size();
            stream.writeUTF8Int( docStyle.getBorderStyle() );
            stream.writeUTF8Int( docStyle.getVerticalAlignment() );
            stream.writeUTF8Int( docStyle.getHorizontalAlignment() );
            stream.writeUTF8Int( docStyle.getBorderSide() );
            stream.writeUTF8Int( borderWidth );

            stream.writeUTF8Int( docStyle.getLineColor() );
            stream.writeUTF8Int( docStyle.getBackColor() );

            // The decimal separator flag is written as the value 4, or 0 when not set.
            stream.writeUTF8Int( docStyle.isDecimalSeparator() ? 4 : 0 );

            stream.insertUTF8Int( chunkSize, stream.size() - chunkSize );
        }
        stream.insertUTF8Int( chunkStart, stream.size() - chunkStart );
        // Styles are cleared after writing, so indexOfStyle indices from before this call do not
        // refer to the next stream's records.
        docStyles.clear();
    }

    /**
     * Returns the glyph reference for the given font and adds or updates its serialized data in the pages list.
     *
     * @param font the font to embed
     * @param name the lookup name of the font
     * @param fontStyle the value stored in the glyph reference
     * @param pages the pages list that receives the font data
     * @return the glyph reference of the font
     * @throws IOException error
     */
    GlyphRef embedFont( TrueTypeSubsetFont font, String name, int fontStyle, PagesList pages )
        throws IOException
    {
        // The lookup name is tried first and then the font object, so the same subset font under
        // another name reuses its reference.
        GlyphRef glyphRef = embeddedFontsByName.get( name );
        if( glyphRef == null )
        {
            glyphRef = embeddedFontsByFile.get( font );
        }
        if( glyphRef == null )
        {
            //not embedded yet
            int index = embeddedFontsByName.size();
            // Ids start at 1, so 0 in a font info record means not embedded. Pages font data slot
            // is id - 1.
            index++;
            glyphRef = new GlyphRef( font, index, fontStyle );
            embeddedFontsByName.put( name, glyphRef );
            byte[] fontprotocolStream = serializeFont( glyphRef );
            pages.addFontData( fontprotocolStream );
            // Only the first name is recorded for a font, and a later name found through
            // embeddedFontsByFile is never added to embeddedFontsByName.
            embeddedFontsByFile.put( font, glyphRef );
        }
        else if( glyphRef.fontStyle < fontStyle )
        {
            //same font but needs more glyph
            glyphRef.fontStyle = fontStyle;
            byte[] fontprotocolStream = serializeFont( glyphRef );
            pages.setFontData( fontprotocolStream, glyphRef.id - 1 );
        }
        return glyphRef;
    }

    /**
     * @param glyphRef information of the font
     * @return the created byte array.
     * @throws IOException error
     */
    private byte[] serializeFont( GlyphRef glyphRef ) throws IOException
    {
        // The initial capacity is about 500 bytes per character, for example 40 chars give 20000
        // bytes.
        MemoryStream font = new MemoryStream( glyphRef.fontStyle * 500 );
        ChunkMarkers.writeBegin( font );
        font.writeUTF8Int( 52 ); // font id
        int chunkSize1 = font.size();
        font.writeUTF8Int( glyphRef.id );
        font.insertUTF8Int( chunkSize1, font.size() - chunkSize1 );
        font.writeUTF8Int( 53 );
        chunkSize1 = font.size();
        font.writeUTF8Int( glyphRef.fontStyle );
        font.insertUTF8Int( chunkSize1, font.size() - chunkSize1 );
        font.writeUTF8Int( 54 ); // font data
        chunkSize1 = font.size();
        // The compression flag is written just before the bytes so a reader knows how to decode
        // them.
        boolean compress = compressFontViewer.get();
        font.writeUTF8Boolean( compress );
        byte[] ttf = glyphRef.font.toBytes( compress, false );
        font.writeUTF8Int( ttf.length );
        font.write( ttf );
        font.insertUTF8Int( chunkSize1, font.size() - chunkSize1 );
        ChunkMarkers.writeEnd( font );
        byte[] fontBytes = font.toByteArray();
        return fontBytes;
    }

    /**
     * @param fontRequests  the font requests from the text
     * @param pagesList the pages to get the fonts from
     * @param stream     the stream to write to
     */
    void writeFontRequests( List<StyledFontKey> fontRequests, PagesList pagesList, MemoryStream stream )
    {
        stream.writeUTF8Int( 10 ); // font infos
        int chunkSize1 = stream.size();
        for( StyledFontKey fontRequest : fontRequests )
        {
            int fontID = 0;
            int charCount = 0;
            int style = fontRequest.getStyle();
            LayoutFont referenceFont = resolveFont( fontRequest );

            if( referenceFont instanceof TrueTypeFontLayout && ((TrueTypeFontLayout)referenceFont).isEmbedded() )
            {
                try
                {
                    String fontName = referenceFont.getName() + style;
                    TrueTypeSubsetFont font = (TrueTypeSubsetFont)((TrueTypeFontLayout)referenceFont).getTrueTypeFont();
                    charCount = font.getCharCount();
                    // A subset with no characters is not embedded and stays with id 0.
                    if( charCount > 0 )
                    {
                        GlyphRef glyphRef = embedFont( font, fontName, charCount, pagesList );
                        fontID = glyphRef.id;
                        // Clears the bits given by getSize2 from the written style when the font
                        // is embedded.
                        style &= ~((TrueTypeFontLayout)referenceFont).getSize2();
                    }
                }
                catch( Throwable e )
                {
                    BaseUtils.error( "problem while creating embedded font '" + referenceFont.getName() + "':" ); //$NON-NLS-1$//$NON-NLS-2$
                    BaseUtils.error( e );
                    fontID = 0;
                    charCount = 0;
                }
            }
            stream.writeUTF8Int( 13 ); // font info
            int chunkSize2 = stream.size();
            stream.writeStringJava2( referenceFont.getName() ); // font name
            stream.writeUTF8Int( style ); // font style
            stream.writeUTF8Int( referenceFont.getSize() ); // font size
            stream.writeUTF8Int( fontID ); // id of the embedded font, 0 if not embedded
            stream.writeUTF8Int( charCount ); // char count of the embedded font
            stream.insertUTF8Int( chunkSize2, stream.size() - chunkSize2 );
        }
        stream.insertUTF8Int( chunkSize1, stream.size() - chunkSize1 );
    }

    /**
     * @param fontRequest the request
     * @return the base font of a rotated font, else the font of the request
     */
    private static LayoutFont resolveFont( StyledFontKey fontRequest )
    {
        LayoutFont referenceFont;
        LayoutFont font = fontRequest.getFont();
        // Rotated fonts are written under their base font, so one record covers every rotation.
        if( font instanceof RotatedFontMetrics )
        {
            referenceFont = ((RotatedFontMetrics)font).getBaseFont();
        }
        else
        {
            referenceFont = font;
        }
        return referenceFont;
    }
}
