package com.inet.report.renderer;

import com.inet.lib.list.IntList;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontData;
import com.inet.report.config.font.FontFace;
import com.inet.report.config.font.FontHelper;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.CharCodeFont;
import com.inet.report.layout.DisplayFont;
import com.inet.report.layout.EncodedFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.SansBoldFont;
import com.inet.report.layout.SansBoldItalicFont;
import com.inet.report.layout.SansItalicFont;
import com.inet.report.layout.SansPlainFont;
import com.inet.report.layout.SerifBoldFont;
import com.inet.report.layout.SerifBoldItalicFont;
import com.inet.report.layout.SerifItalicFont;
import com.inet.report.layout.SerifPlainFont;
import com.inet.report.layout.StandardFont;

import java.awt.Font;
import java.util.Arrays;
import java.util.Hashtable;

public class FontEngine
{
    private final FontCache fontCache = new FontCache();

    private final FontCache embeddedFontCache = new FontCache();

    //used for layout (dynamic text layout-engine calculations)
    private FontCache layoutCache = new FontCache();

    private GlyphMetrics[] eudcFonts = new GlyphMetrics[ 4 ];

    private char[] eudcChars = null;

    private boolean eudcAvailable = false;

    private final boolean embedded;

    private final boolean layoutCacheEnabled;

    /**
     * A helper class for code-point ranges supported by EUDC filter.
     */
    private enum CodeRange
    {
        PUA_P1( 0xE000, 0xF8FF ),
        CP_950( 0x8140, 0x8DFF );

        private final int start;

        private final int end;

        CodeRange( int start, int end )
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Create a new FontEngine. The engine is not thread aware. Each instance has own cache.
     *
     * @param embeddedFonts flag for embedded fonts
     * @param layoutCacheEnabled enable the cache for the layout of fonts
     */
    public FontEngine( boolean embeddedFonts, boolean layoutCacheEnabled )
    {
        embedded = embeddedFonts;
        this.layoutCacheEnabled = layoutCacheEnabled;
        FontData euFont = FontHelper.getFontData( "EUDC", 0 );
        if( euFont != null )
        {
            eudcFonts[0] = FontHelper.getMetrics( "EUDC", 0, null, embedded );
            eudcAvailable = true;

            IntList codePoints = new IntList();
            for( CodeRange range : CodeRange.values() )
            {
                for( int codePoint = range.start; codePoint <= range.end; codePoint++ )
                {
                    if( euFont.canDisplay( (char)codePoint ) )
                    {
                        codePoints.addElement( codePoint );
                    }
                }
            }

            int[] eudcCharsNI = codePoints.toArray();
            if( eudcCharsNI != null && eudcCharsNI.length > 0 )
            {
                eudcChars = new char[eudcCharsNI.length];
                for( int i = 0; i < eudcCharsNI.length; i++ )
                {
                    eudcChars[i] = (char)eudcCharsNI[i];
                }
                // the ranges are not in ascending order, but the binary search needs a sorted array
                Arrays.sort( eudcChars );
            }
        }
    }

    /**
     * @param renderedChar The char to look up
     * @return true if the specified char is in the supported ranges
     */
    public boolean isEudcChar( char renderedChar )
    {
        if( !eudcAvailable || eudcChars == null )
        {
            return false;
        }

        return Arrays.binarySearch( eudcChars, renderedChar ) >= 0;
    }

    /**
     * @param codePoint   the codePoint to look up.
     * @param fontFlags   the font's style and flags
     * @return a DisplayFont instance initialized with the "EUDC" font if the unicode codePoint is in the supported range.
     */
    public DisplayFont getEudcFont( int codePoint, int fontFlags )
    {
        if( !eudcAvailable )
        {
            return null;
        }

        // the EUDC font is always used with the plain style
        int style = fontFlags & Font.PLAIN;

        DisplayFont font = (DisplayFont)embeddedFontCache.lookup( "EUDC", style, codePoint );
        if( font != null )
        {
            return font;
        }

        if( eudcFonts[style] == null )
        {
            if( FontHelper.getFontData( "EUDC", 0 ) == null )
            {
                return null;
            }
            eudcFonts[style] = FontHelper.getMetrics( "EUDC", style, null, embedded );

            if( eudcFonts[style] == null )
            {
                return null;
            }
        }

        if( eudcFonts[style].isEmbedded() )
        {
            font = new EncodedFont( (FontFace)eudcFonts[style], "EUDC", codePoint, this );
        }
        else
        {
            font = new DisplayFont( eudcFonts[style], "EUDC", codePoint, this );
        }

        embeddedFontCache.put( font );

        return font;
    }

    /**
     * This method is designed to be called again and again for the same arguments.
     * Therefore it caches the result and only re-calculates it if not existing.
     *
     * @param fontName  the required font name
     * @param fontFlags contains the font's style and 2 more flags.
     * @param charCode  the displayed char code
     * @param updateFonts a flag whether embedded fonts are used
     * @return a cache-able ReportFont instance
     */
    public final ReportFont getLayoutFont( String fontName, int fontFlags, int charCode, boolean updateFonts )
    {
        return getLayoutFont( fontName, fontFlags, charCode, updateFonts, true );
    }

    /**
     * This method is designed to be called again and again for the same arguments.
     * Therefore it caches the result and only re-calculates it if not existing.
     *
     * @param fontName       the required font name
     * @param fontFlags      contains the font's style and 2 more flags.
     * @param charCode       the displayed char code
     * @param updateFonts    a flag whether embedded fonts are used
     * @param ignoreDPI any DPI transformation is ignored for the font
     * @return a cache-able ReportFont instance
     */
    public final ReportFont getLayoutFont( String fontName, int fontFlags, int charCode, boolean updateFonts, boolean ignoreDPI )
    {
        if( !updateFonts && FontBytes.getInstance().isEnabled() )
        {
            ReportFont cachedFont = embeddedFontCache.lookup( fontName, fontFlags, charCode );
            if( cachedFont != null )
            {
                return cachedFont;
            }
            FontData data = FontHelper.getFontData( fontName, fontFlags & ( Font.BOLD | Font.ITALIC ) );
            if( data != null )
            {
                GlyphMetrics metrics = new GlyphMetrics( data );
                DisplayFont reportFont = new DisplayFont( metrics, fontName, charCode, this );
                embeddedFontCache.put( reportFont );
                return reportFont;
            }

            AwtReportFont reportFont = new AwtReportFont( createAwtFont( fontName, fontFlags, charCode ), fontName, charCode, ignoreDPI,
                                                          getEudcFont( charCode, fontFlags ) );
            embeddedFontCache.put( reportFont );
            return reportFont;
        }
        else
        {
            ReportFont cachedFont = fontCache.lookup( fontName, fontFlags, charCode );
            if( cachedFont != null )
            {
                return cachedFont;
            }
            AwtReportFont reportFont = new AwtReportFont( createAwtFont( fontName, fontFlags, charCode ), fontName, charCode, ignoreDPI,
                                                          getEudcFont( charCode, fontFlags ) );
            fontCache.put( reportFont );
            return reportFont;
        }
    }

    /**
     * This method is designed to be called again and again for the same arguments.
     * Therefore it caches the result and only re-calculates it if not existing.
     *
     * @param fontName  the required font name
     * @param fontFlags contains the font's style and 2 more flags.
     * @param charCode  the displayed char code
     * @param updateFonts a flag whether embedded fonts are used
     * @param cache     the cache instance to use.
     * @param glyphCache the cache for the loaded font metrics
     * @return a cache-able ReportFont instance or null if the font can not be loaded
     */
    public final DisplayFont loadFont( String fontName, int fontFlags, int charCode, boolean updateFonts, FontCache cache,
                                       Hashtable<String, GlyphMetrics> glyphCache )
    {
        int style = fontFlags & ( Font.BOLD | Font.ITALIC );

        DisplayFont font = (DisplayFont)cache.lookup( fontName, style, charCode );
        if( font != null )
        {
            return font;
        }

        GlyphMetrics metrics;
        String key = FontHelper.getKey( fontName, style );
        metrics = glyphCache.get( key );
        if( metrics == null )
        {
            metrics = FontHelper.loadMetrics( fontName, style, updateFonts );
            if( metrics != null )
            {
                glyphCache.put( key, metrics );
            }
        }

        if( metrics != null )
        {
            if( metrics.isEmbedded() )
            {
                font = new EncodedFont( (FontFace)metrics, fontName, charCode, this );
            }
            else
            {
                font = new DisplayFont( metrics, fontName, charCode, this );
            }
            cache.put( font );
            return font;
        }
        return null;
    }

    /**
     * Creates an {@link java.awt.Font} for given parameters.
     *
     * @param fontName  the required font name
     * @param fontFlags flags for the font
     * @param charCode  the char in this fonts that should be checked
     * @return the displayed font.
     */
    public final Font createAwtFont( String fontName, int fontFlags, int charCode )
    {
        return FontBytes.createFont( fontName, fontFlags, charCode );
    }

    /**
     * Create a new Metric from the font specified.
     * This is used for text layout-engine calculations.
     *
     * @param family   the font family to use or -1 if unknown.
     * @param fontName the font name
     * @param style    the font style {@link java.awt.Font#PLAIN}, {@link java.awt.Font#BOLD}, {@link java.awt.Font#ITALIC}, ...
     * @param fontSize the desired font size in twips
     * @param charCode unicode value of the character to measure.
     * @return the extracted font metric
     */
    public final ReportFont createLayout( int family, String fontName, int style, int fontSize, long charCode )
    {
        ReportFont lookup = layoutCache.lookupSized( fontName, style, fontSize, charCode );
        if( lookup != null )
        {
            return lookup;
        }
        if( family == -1 )
        {
            family = FontMetricsBase.getFontFamily( fontName, charCode );
        }
        switch( family )
        {
            case 1:
            {
                switch( style )
                {
                    case Font.PLAIN:
                        lookup = new SerifPlainFont( fontName, style, fontSize );
                        break;
                    case Font.BOLD:
                        lookup = new SerifBoldFont( fontName, style, fontSize );
                        break;
                    case Font.ITALIC:
                        lookup = new SerifItalicFont( fontName, style, fontSize );
                        break;
                    case Font.BOLD | Font.ITALIC:
                        lookup = new SerifBoldItalicFont( fontName, style, fontSize );
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
                lookup = new StandardFont( fontName, style, fontSize );
                break;
            case 3:
                lookup = new CharCodeFont( fontName, style, fontSize, charCode );
                break;
            default:
            {
                switch( style )
                {
                    case Font.PLAIN:
                        lookup = new SansPlainFont( fontName, style, fontSize );
                        break;
                    case Font.BOLD:
                        lookup = new SansBoldFont( fontName, style, fontSize );
                        break;
                    case Font.ITALIC:
                        lookup = new SansItalicFont( fontName, style, fontSize );
                        break;
                    case Font.BOLD | Font.ITALIC:
                        lookup = new SansBoldItalicFont( fontName, style, fontSize );
                        break;
                    default:
                        break;
                }
                break;
            }
        }
        return lookup;
    }

    /**
     * @return true if the layout cache is enabled
     */
    public boolean isLayoutCacheEnabled()
    {
        return layoutCacheEnabled;
    }
}
