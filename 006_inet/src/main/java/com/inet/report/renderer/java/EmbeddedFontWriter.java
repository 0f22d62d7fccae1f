package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.GlyphKey;
import com.inet.font.layout.TextStyle;
import com.inet.font.layout.TrueTypeLayoutFont;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.BaseUtils;
import com.inet.report.ReportServerSetup;
import com.inet.report.layout.FontMetricsWrapper;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.RendererContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes custom/embedded fonts to a {@link MemoryStream} and provides access
 * to the fonts. May also be used to write borders on that stream.
 */
public class EmbeddedFontWriter
{
    private static final ConfigValue<Boolean> compressFontViewer = new ConfigValue<Boolean>(ConfigKey.COMPRESS_FONT_VIEWER);

    private Map<TrueTypeFontBuilder, GlyphKey> fontsByFile;

    private RendererContext owner;

    private ArrayList<Adornment> borders = new ArrayList<Adornment>();

    private List<TextStyle> fontEntries = new ArrayList<TextStyle>();

    private HashMap<String, Integer> fontIndexByKey = new HashMap<String, Integer>();

    private HashMap<String, GlyphKey> fontsByName = new HashMap<String, GlyphKey>();

    private int idCounter;

    private FontFallback fontSet;

    public EmbeddedFontWriter( JavaDocumentWriter fnt )
    {
        fontsByFile = new HashMap<TrueTypeFontBuilder, GlyphKey>();
        this.owner = fnt.owner;
        this.fontSet = fnt.fontSet;
    }

    /**
     * Gets or adds a {@code Border} and returns its index in the list of
     * borders.
     * 
     * @param border {@code Border} instance.
     * @return {@code int} index into the list of borders.
     */
    int borderIndex( Adornment border )
    {
        // Searching from the end finds recently added borders first. Equal borders share one
        // index, so the list holds no duplicates.
        for( int i = borders.size() - 1; i >= 0; i-- )
        {
            if( borders.get( i ).equals( border ) )
            {
                return i;
            }
        }

        borders.add( border );

        return borders.size() - 1;
    }

    /**
     * Returns a stable index for a font by name, height and style, loading and appending the font
     * only on first use.
     */
    final int fontIndex( String name, int height, int style )
    {
        // The space separates height from style. Without it, height 1 with style 23 and height 12
        // with style 3 would give the same key.
        String key = name + height + " " + style;
        Integer index = fontIndexByKey.get( key );
        if( index != null )
        {
            return index.intValue();
        }

        AbstractFontLayout f = loadFont( name, height, style, null );
        fontEntries.add( new TextStyle( f, 0, height ) );
        index = new Integer( fontEntries.size() - 1 );
        fontIndexByKey.put( key, index );
        return index.intValue();
    }

    int addFontEntry( TextStyle style )
    {
        AbstractFontLayout f = style.getLayout();
        // This key puts style before size, the reverse of fontIndex. The two methods therefore
        // only share an entry when both the name and the digits happen to match.
        String name = f.getName() + style.getStyle() + " " + f.getSize();
        Integer index = fontIndexByKey.get( name );
        if( index != null )
        {
            return index.intValue();
        }

        fontEntries.add( style );
        index = new Integer( fontEntries.size() - 1 );
        fontIndexByKey.put( name, index );

        return index.intValue();
    }

    /**
     * Return a font instance for the font definition.
     * An embedded font from the cache is reused. Else the font is loaded
     * from the font cache.
     * 
     * @param fontName the font name
     * @param fontSize the size
     * @param fontstyle the style
     * @param fontPath path of the font, not evaluated
     * @return FontLayout object matching the description
     */
    public AbstractFontLayout loadFont( String fontName, int fontSize, int fontstyle, String fontPath )
    {
        boolean useCached = false;
        // An embedded font found here is returned as is. A non-embedded match only tells
        // createFont that the cache may be used.
        TrueTypeLayoutFont font = FontCache.getInstance().getLoader().findFont( fontName, fontSize, fontstyle, fontSet );
        if( font != null )
        {
            if( font.isEmbedded() )
            {
                // reuse the embedded font instance
                return font;
            }
            // load the font again but use cache
            useCached = true;
        }
        // check if we can read that native font locally
        if( ReportServerSetup.isNativeFontsEnabled() )
        {
            owner.checkNativeFont( fontName );
        }
        else
        {
            // Without native fonts the name is mapped to a family class, so that createFont can
            // still find a usable font.
            fontName = FontUtils.normalizeFamilyClass( fontName );
        }
        return FontCache.getInstance().getLoader().createFont( fontName, fontSize, fontstyle, useCached );
    }

    /**
     * @return a new font ID for writing text-styles to be referenced in the
     *         writer.
     */
    public int nextId()
    {
        // Pre-increment makes the first ID 1 and leaves 0 unused.
        return ++idCounter;
    }

    /**
     * Write the stream
     * 
     * @param bs The stream to write to.
     * @param output The DocumentOutput to write the embedded fonts to.
     */
    public void writeTo( MemoryStream bs, DocumentOutput output )
    {
        writeFontEntries( fontEntries, output, bs );

        // write border definitions
        bs.writeUTF8Int( 12 ); // Tag
        // The length of this block is inserted here once all borders are written, so readers can
        // skip the block as a whole.
        int startIndex = bs.size(); // Offset
        for( int i = 0; i < borders.size(); i++ )
        {
            Adornment b = borders.get( i );
            // a border without any style and width gets a default line width
            int lineWidth = b.getLineWidth();
            // A border with no side styles and zero width would write nothing. Giving it width 20
            // keeps it visible.
            if( b.getLeftStyle() == 0 &&
                b.getRightStyle() == 0 &&
                b.getTopStyle() == 0 &&
                b.getBottomStyle() == 0 &&
                lineWidth == 0 )
            {
                lineWidth = 20;
            }
            bs.writeUTF8Int( 15 ); // Tag
            int offset = bs.size(); // Offset
            bs.writeUTF8Int( b.getLeftStyle() );
            bs.writeUTF8Int( b.getRightStyle() );
            bs.writeUTF8Int( b.getTopStyle() );
            bs.writeUTF8Int( b.getBottomStyle() );
            bs.writeUTF8Int( lineWidth );
            bs.writeUTF8Int( b.getRoundingWidth() );
            bs.writeUTF8Int( b.getRoundingHeight() );
            // The shadow flag is written as 4 or 0, not as a boolean.
            bs.writeUTF8Int( b.hasShadow() ? 4 : 0 );
            // Write the base border definition tag size
            bs.insertUTF8Int( offset, bs.size() - offset );
        }

        // write size of the border definitions
        bs.insertUTF8Int( startIndex, bs.size() - startIndex );

        // Clearing the borders invalidates every index returned so far by borderIndex. Font
        // entries are not cleared.
        borders.clear();
    }

    /**
     * Finds or creates the GlyphKey for a subset font. If more characters are used than before, it
     * rebuilds the font data and replaces the earlier copy in the output.
     */
    GlyphKey registerFont( TrueTypeFontBuilder tt, String name, int maxChars, DocumentOutput output ) throws IOException
    {
        // reuse an already registered font, first by name, then by font file
        GlyphKey glyphKey = fontsByName.get( name );
        if( glyphKey == null )
        {
            glyphKey = fontsByFile.get( tt );
        }
        if( glyphKey == null )
        {
            // IDs start at 1 and follow registration order. setFontData relies on this by using
            // glyphId - 1 as the slot in the output. Keys that are found through fontsByFile do
            // not add a name, so the next ID stays in sequence.
            int id = fontsByName.size() + 1;
            glyphKey = new GlyphKey( tt, id, maxChars );
            // register by name
            fontsByName.put( name, glyphKey );
            // write the font data to the output
            output.addFontData( buildFontData( glyphKey ) );
            // register by font file
            fontsByFile.put( tt, glyphKey );
        }
        else if( glyphKey.position < maxChars )
        {
            // Raising position before rebuilding makes the new data carry the larger character
            // count.
            glyphKey.position = maxChars;
            byte[] fontData = buildFontData( glyphKey );
            output.setFontData( fontData, glyphKey.glyphId - 1 );
        }
        return glyphKey;
    }

    private byte[] buildFontData( GlyphKey glyphKey ) throws IOException
    {
        // This is an initial capacity guess of about 500 bytes per character.
        MemoryStream fontData = new MemoryStream( glyphKey.position * 500 );
        JavaStreamFormat.writeHeader( fontData );
        // Each field is written as a tag followed by its length, which is inserted after the
        // value. Tag 52 holds the ID, 53 the character count and 54 the possibly compressed font
        // bytes.
        fontData.writeUTF8Int( 52 );
        int indexStart = fontData.size();
        fontData.writeUTF8Int( glyphKey.glyphId );
        fontData.insertUTF8Int( indexStart, fontData.size() - indexStart );
        // character count
        fontData.writeUTF8Int( 53 );
        indexStart = fontData.size();
        fontData.writeUTF8Int( glyphKey.position );
        fontData.insertUTF8Int( indexStart, fontData.size() - indexStart );
        // font data
        fontData.writeUTF8Int( 54 );
        indexStart = fontData.size();
        boolean compressFont = compressFontViewer.get().booleanValue();
        fontData.writeUTF8Boolean( compressFont );
        byte[] fontData2 = glyphKey.font.buildFontData( compressFont, false );
        fontData.writeUTF8Int( fontData2.length );
        fontData.write( fontData2 );
        fontData.insertUTF8Int( indexStart, fontData.size() - indexStart );
        JavaStreamFormat.writeFooter( fontData );
        return fontData.toByteArray();
    }

    /**
     * Write the font entries
     */
    void writeFontEntries( List<TextStyle> fontEntries, DocumentOutput output, MemoryStream bs )
    {
        // write font definitions
        bs.writeUTF8Int( 10 ); // Tag
        int startIndex = bs.size(); // Offset
        for( TextStyle entry : fontEntries )
        {
            // Zero means the font is not embedded, and also covers the failure case.
            int glyphKey = 0;
            int position = 0;
            int style = entry.getStyle();
            AbstractFontLayout font = resolveFont( entry ).resolve();
            // translate font instances that represent an embedded font to an
            // identifier, to be able to reference the embedded font objects
            // within the writer.
            if( font instanceof TrueTypeLayoutFont && ( (TrueTypeLayoutFont)font ).isEmbedded() )
            {
                try
                {
                    // create identifier
                    String name = font.getName() + style;
                    TrueTypeFontBuilder tt = (TrueTypeFontBuilder)( (TrueTypeLayoutFont)font ).getFont();
                    // number of used characters
                    position = tt.countUsedGlyphs();
                    // A font with no used glyphs is not registered and is written only by name.
                    if( position > 0 )
                    {
                        GlyphKey registerFont = registerFont( tt, name, position, output );
                        glyphKey = registerFont.glyphId;
                        // Removes the unitsPerEm bits from the style written for embedded fonts.
                        style &= ( ~( (TrueTypeLayoutFont)font ).getUnitsPerEm() );
                    }
                }
                catch( Throwable t )
                {
                    // reset identifier and width.
                    BaseUtils.error( "problem while creating embedded font '" + font.getName() + "':" );
                    BaseUtils.error( t );
                    glyphKey = 0;
                    position = 0;
                }
            }

            bs.writeUTF8Int( 13 ); // Tag
            int offset = bs.size(); // Offset
            bs.writeStringJava2( font.getName() );
            bs.writeUTF8Int( style );
            bs.writeUTF8Int( font.getSize() );
            bs.writeUTF8Int( glyphKey ); // font identifier
            bs.writeUTF8Int( position ); // character count of font data
            // Write the font definition tag size
            bs.insertUTF8Int( offset, bs.size() - offset );
        }
        // write size of the font definitions
        bs.insertUTF8Int( startIndex, bs.size() - startIndex );
    }

    private static AbstractFontLayout resolveFont( TextStyle tc )
    {
        // Fonts wrapped for metrics are unwrapped, so that the check for embedded fonts sees the
        // base font.
        AbstractFontLayout tc_font = tc.getLayout().resolve();
        AbstractFontLayout font;

        // first we check if it is a wrapped font
        if( tc_font instanceof FontMetricsWrapper )
        {
            // use the wrapped base font
            font = ( (FontMetricsWrapper)tc_font ).getBaseMetrics();
        }
        else
        {
            // not wrapped, use it as it is
            font = tc_font;
        }
        return font;

    }
}
