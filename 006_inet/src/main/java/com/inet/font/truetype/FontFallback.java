package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontDataSource;
import com.inet.font.FontManager;
import com.inet.font.cache.FontCacheUtil;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.TrueTypeLayoutFont;
import com.inet.font.unicode.UnicodeBlock;
import com.inet.font.unicode.UnicodeRange;
import com.inet.logging.LogManager;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Model for resolving fallback fonts during layout creation
 */
public class FontFallback implements Serializable
{

    /**
     * Target renderer of the fonts
     */
    public enum RenderTarget
    {

        /**
         * Target is java2d
         */
        JAVA,
        /**
         * Target is PDF
         */
        PDF,
        /**
         * Target is PS
         */
        PS
    }

    /**
     * Transient: after deserialization this is null and must be set again before getGlyphLayout or
     * getLayoutCache is used.
     */
    private transient LayoutCache layout;

    private Map fontCache;

    private FontDataSource fontLoader;

    private RenderTarget renderTarget;

    /**
     * Create a font fallback at the first time
     *
     * @param layout
     *            used to cache layout for font glyphs.
     * @param fontCache
     *            to load fonts
     * @param fontLoader
     *            load font data
     * @param renderTarget
     *            target renderer
     */
    public FontFallback(
                         LayoutCache layout,
                         Map fontCache,
                         FontDataSource fontLoader,
                         RenderTarget renderTarget )
    {
        this.layout = layout;
        this.fontCache = fontCache;
        this.fontLoader = fontLoader;
        this.renderTarget = renderTarget;
    }

    /**
     * Get the glyph layout to be used with font for char originalCharIndex at given size
     *
     * @param originalCharIndex
     *            character index
     * @param font
     *            font
     * @param size
     *            size
     * @param style
     *            style
     * @return TrueTypeLayoutFont
     */
    @Nullable
    TrueTypeLayoutFont getGlyphLayout( int originalCharIndex, TrueTypeFont font, int size, int style )
    {
        TrueTypeLayoutFont glyphLayout = null;
        TrueTypeFont fontFace = resolveFontForChar( originalCharIndex, font, size );
        if( fontFace != null )
        {
            // Layouts are shared by font name, size and style, so each combination is built once
            // and then reused from the layout cache.
            glyphLayout = (TrueTypeLayoutFont)layout.find( fontFace.getFontName(), size, style );
            if( glyphLayout == null )
            {
                glyphLayout = new TrueTypeLayoutFont( fontFace, fontFace.getFontName(), size, style );
                layout.put( glyphLayout );
            }
        }
        return glyphLayout;
    }

    /**
     * Get cache
     * 
     * @return the fonts
     */
    public Map getFontCache()
    {
        return fontCache;
    }

    /**
     * get Layout Cache
     * 
     * @return Layout cache
     */
    public LayoutCache getLayoutCache()
    {
        return layout;
    }

    /**
     * utility method to be used when we have a set of fonts to be used and we want to look for char availability to be provided by one font
     *
     * @param fontFamilyClass
     *            type of font
     * @param fontStyleValue
     *            style
     * @param fontCache
     *            cache to provide font faces.
     * @param sortOptions
     *            options
     * @return Comparator of FontFamily
     */
    private static Comparator<FontFamily> createSorter( String fontFamilyClass, int fontStyleValue, Map fontCache, FontSortOrder... sortOptions )
    {
        return new FontFamilySorter( fontFamilyClass, fontStyleValue, fontCache, sortOptions );
    }

    /**
     * Sort orders
     */
    private enum FontSortOrder
    {
                              SORT_BY_LAYOUT_TYPE, SORT_BY_FONTFAMILY_TYPE, SORT_BY_RANK, SORT_BY_STYLE, SORT_BY_USED_OR_NOT_YET_USED
    }

    /**
     * Comparator ordering font families by the given sort orders
     */
    private static class FontFamilySorter implements Comparator
    {

        private FontSortOrder[] sortOrder;

        private String fontFamilyClass;

        private int fontStyle;

        private Map fontCache;

        private FontFamilySorter( String fontFamilyClass, int fontStyle, Map fontCache, FontSortOrder[] sortOrder )
        {
            this.fontFamilyClass = fontFamilyClass;
            this.fontStyle = fontStyle;
            this.sortOrder = sortOrder;
            this.fontCache = fontCache;

        }

        /**
         * Compare two FontFamily objects
         *
         * @param f1
         *            first font
         * @param f2
         *            second font
         * @return result index of compare
         */
        public int compareFamilies( FontFamily f1, FontFamily f2 )
        {
            // find a compare order sequence to create a compare result
            for( FontSortOrder c : sortOrder )
            {
                switch( c )
                {
                    case SORT_BY_RANK:
                        // Lower rank sorts first; the subtraction assumes the ranks are small
                        // enough not to overflow.
                        int byRank = f1.getFontRank() - f2.getFontRank();
                        if( byRank != 0 )
                        {
                            return byRank;
                        }
                        break;

                    case SORT_BY_FONTFAMILY_TYPE:
                        // prefer same class names over different class names
                        if( f1.getFontType() == fontFamilyClass )
                        {
                            if( f2.getFontType() != fontFamilyClass )
                            {
                                return -1;
                            }
                        }
                        else
                        {
                            if( f2.getFontType() == fontFamilyClass )
                            {
                                return 1;
                            }
                        }
                        break;

                    case SORT_BY_STYLE:
                        // prefer the requested font style
                        if( f1.getStyle() == fontStyle )
                        {
                            if( f2.getStyle() != fontStyle )
                            {
                                return -1;
                            }

                        }
                        else if( f2.getStyle() == fontStyle )
                        {
                            return 1;
                        }
                        break;

                    case SORT_BY_USED_OR_NOT_YET_USED:
                        // prefer already used fonts so varieties are reduced
                        String f1Key = FontCacheUtil.createCacheKey( f1.getName(), fontStyle );
                        Object f1Ft2d = fontCache.get( f1Key );

                        String f2Key = FontCacheUtil.createCacheKey( f2.getName(), fontStyle );
                        Object f2Ft2d = fontCache.get( f2Key );

                        if( f1Ft2d != null )
                        {
                            // f1 had been added
                            if( f2Ft2d == null )
                            {
                                return -1;
                            }
                        }
                        else if( f2Ft2d != null )
                        {
                            // f2 had been added but f1 not
                            return 1;
                        }
                        break;

                    case SORT_BY_LAYOUT_TYPE:
                        if( f1.isType1() != f2.isType1() )
                        {
                            // prefer non Type1 fonts
                            if( !f1.isType1() )
                            {
                                return -1;
                            }
                            return 1;
                        }
                        break;
                    default:
                        break;

                }
            }

            // lexically compare result
            return f1.getName().compareTo( f2.getName() );
        }

        /**{@inheritDoc}*/
        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareFamilies( (FontFamily)o1, (FontFamily)o2 );
        }
    }

    /**
     * Get a font face using font name and font size
     *
     * @param fontName
     *            font name
     * @param fontSize
     *            font size
     * @return font face
     */
    @Nullable
    public TrueTypeFont getFont( String fontName, int fontSize )
    {
        String cacheKey = FontCacheUtil.createCacheKey( fontName, fontSize );
        // Keyed by name and size; an entry is added only when creation succeeds, so a failing name
        // is retried on every call.
        TrueTypeFont ft2d = (TrueTypeFont)fontCache.get( cacheKey );
        if( ft2d == null )
        {
            ft2d = TrueTypeFontFactory.create( fontName, fontSize, fontLoader, true, this );
            if( ft2d != null )
            {
                fontCache.put( cacheKey, ft2d );
            }
        }
        return ft2d;
    }

    /**
     * Find a fontfamily
     *
     * @param charBlock
     *            the range
     * @param fontFamilyClass
     *            type of font family
     * @param ignoredFontFamily
     *            name of font family to be ignored
     * @param fontStyle
     *            Font style
     * @param charIndex
     *            char index
     * @return Font family
     */
    @Nullable
    private FontFamily findFontFamilyExcluding( UnicodeRange charBlock, String fontFamilyClass, String ignoredFontFamily, int fontStyle, int charIndex )
    {
        List list = FontManager.getFontFamilies();
        // Walks the list backwards so that removing entry i never shifts entries still to be
        // visited; this also removes entries from whatever list FontManager.getFontFamilies()
        // returned.
        for( int i = list.size() - 1; i >= 0; i-- )
        {
            FontFamily fontFamily = (FontFamily)list.get( i );
            if( fontFamily.isSymbolicFont() )
            {
                list.remove( i );
                continue;
            }

            if( ignoredFontFamily != null )
            {
                // exclude font family if required e.g if it has been found to not contain requested char index
                if( ignoredFontFamily.equals( fontFamily.getName() ) )
                {
                    list.remove( i );
                    continue;
                }
            }
            List unicodeRanges = fontFamily.getUnicodeCharBlocks();
            if( unicodeRanges != null )
            {
                // make sure available unicode range exists for the char
                if( unicodeRanges.contains( charBlock ) )
                {
                    continue;
                }
            }
            // Families with no unicode range list, or whose ranges do not contain the requested
            // block, are dropped along with symbolic and ignored ones.
            list.remove( i );
        }

        // All sort orders are applied in enum declaration order: layout type, family type, rank,
        // style, then already used; ties end in a name comparison.
        list.sort( createSorter( fontFamilyClass, fontStyle, fontCache, FontSortOrder.values() ) );
        for( int i = 0; i < list.size(); i++ )
        {
            FontFamily fontFamily = (FontFamily)list.get( i );

            // A negative char index skips the glyph check and returns the first family after
            // sorting.
            if( charIndex < 0 )
            {
                // no char to check: the best sorted family is taken
                return fontFamily;
            }

            // The cache key is built from the style here, while getFont and resolveFontForChar key
            // by size, so both kinds of entry share the same cache map.
            String fontCacheKey = FontCacheUtil.createCacheKey( fontFamily.getName(), fontStyle );
            TrueTypeFont ft2d = (TrueTypeFont)fontCache.get( fontCacheKey );
            if( ft2d == null )
            {
                ft2d = TrueTypeFontFactory.create( fontFamily.getName(), fontStyle, fontLoader, true, this );
            }

            // A family whose font cannot be created is skipped and the search goes on with the
            // next family.
            if( ft2d != null && ft2d.hasGlyph( charIndex ) )
            {
                // Only a font that really holds the glyph is cached, so fonts probed without
                // success are not kept.
                fontCache.put( fontCacheKey, ft2d );
                return fontFamily;
            }

        }
        return null;
    }

    /**
     * Try to resolve a good font for char found to be missing in given font
     *
     * @param char1
     *            the char
     * @param font
     *            TrueTypeFont
     * @param fontSize
     *            size of font
     * @return the substitute font
     */
    private TrueTypeFont resolveFontForChar( int char1, TrueTypeFont font, int fontSize )
    {
        // search a font lib for font substitute of the missing char
        TrueTypeFont retval = null;

        String originalFontType = font.getFontType();
        if( originalFontType == null )
        {
            if( LogManager.getApplicationLogger().isDebug() )
            {
                LogManager.getApplicationLogger().debug( "-------Font type for " + font.getFontName() + " is not found" );
            }
        }
        UnicodeRange charBlock = UnicodeBlock.forCodePoint( char1 );
        // The original font is excluded by name because the char is already known to be missing
        // from it; fontSize is passed in the style position of the search.
        FontFamily fontFamily = findFontFamilyExcluding( charBlock, originalFontType, font.getFontName(), fontSize, char1 );
        if( fontFamily == null )
        {
            // Only code points above 0xFFFF get a second search in the NON_PLAIN_0 block; chars in
            // the basic plane give null when the first search finds nothing.
            if( char1 > 0xFFFF )
            {
                // char outside of the basic multilingual plane
                fontFamily = findFontFamilyExcluding( UnicodeBlock.NON_PLAIN_0, originalFontType, font.getFontName(), fontSize, char1 );
            }
        }

        if( fontFamily != null )
        {
            String cacheKey = FontCacheUtil.createCacheKey( fontFamily.getName(), fontSize );
            retval = (TrueTypeFont)fontCache.get( cacheKey );
            if( retval == null )
            {
                retval = TrueTypeFontFactory.create( fontFamily.getName(), fontSize, fontLoader, true, this );
                // The factory result is stored even when null; a later lookup then sees null again
                // and retries creation.
                fontCache.put( cacheKey, retval );
            }

        }
        return retval;
    }

    /**
     * Get the source of the font data
     *
     * @return fontsource to resolve font data
     */
    public FontDataSource getFontLoader()
    {
        return fontLoader;
    }

    /**
     * Find a font family
     *
     * @param unicodeBlock
     *            the block of char
     * @param sourceFontFamily
     *            font family of source
     * @param fontStyleValue
     *            style
     * @param fontIndex
     *            index of char
     * @return the font family
     */
    @Nullable
    public FontFamily findFontFamily( UnicodeRange unicodeBlock, String sourceFontFamily, int fontStyleValue, int fontIndex )
    {
        return findFontFamilyExcluding( unicodeBlock, sourceFontFamily, null, fontStyleValue, fontIndex );
    }

    /**
     *
     * @return true to render a java target
     */
    public boolean isJavaTarget()
    {
        return renderTarget == RenderTarget.JAVA;
    }
}
