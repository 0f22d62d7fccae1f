package com.inet.report.renderer;

import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.cache.FontNameProcessor;
import com.inet.report.config.font.truetype.InstalledFontTT;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.layout.AdobeCourierFontLayout;
import com.inet.report.layout.AdobeFontLayout;
import com.inet.report.layout.AdobeHelveticaBoldFontLayout;
import com.inet.report.layout.AdobeHelveticaBoldObliqueFontLayout;
import com.inet.report.layout.AdobeHelveticaNormalFontLayout;
import com.inet.report.layout.AdobeHelveticaObliqueFontLayout;
import com.inet.report.layout.AdobeSymbolFontLayout;
import com.inet.report.layout.AdobeTimesBoldFontLayout;
import com.inet.report.layout.AdobeTimesBoldItalicFontLayout;
import com.inet.report.layout.AdobeTimesItalicFontLayout;
import com.inet.report.layout.AdobeTimesNormalFontLayout;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.layout.TTFontLayout;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * FontCache class is used for Codeword layout. Acts as a repository for created Font/FontLayout.
 *
 */
public class FontCache
{
    /**
     * EUDC character ranges.
     */
    private enum EUDC_RANGES
    {
         /**
          * Each constant holds an inclusive start and end code point range.
          */
         PUA_P1(0xe000, 0xf8ff)     // First Zone of the Unicode EUDC Range
        ,CP_950(0x8140, 0x8dff)     // First Zone of the MS Code page 950 EUDC range
        ,
        ;

        private final int start;
        private final int end;

        private EUDC_RANGES( int rangeStart, int rangeEnd )
        {
            start = rangeStart;
            end = rangeEnd;
        }
    }

    /**
     * Cache for Java Font Layout objects.
     */
    private final SoftFontLayoutMap fontLayouts = new SoftFontLayoutMap();

    /**
     * Cache for Adobe Font Layout objects.
     */
    private SoftFontLayoutMap adobeFontLayouts = new SoftFontLayoutMap();

    /**
     * Is EUDC support enabled for this installation.
     */
    private boolean hasEUDCfont = false;

    /**
     * Creates a new {@code FontCache} object.
     */
    public FontCache()
    {
        // EUDC availability is checked once, when the cache is built; fonts installed later are
        // not seen by this instance.
        if( FontPool.getInstalledFont( "EUDC", 0, null, null ) != null )
        {
            hasEUDCfont = true;
        }
    }

    /**
     * Loads the EUDC TTF to its caches.
     *
     * @param fontSize  required font size
     * @param style     required font style (bold, italic, underline, strikeout)
     * @param fontLayouts  cache for TTF FontLayouts
     * @param embeddedFonts cache for embedded font subsets (SubFontTT)
     * @return TTFontLayout
     */
    public TTFontLayout getEUDCfont( int fontSize, int style, SoftFontLayoutMap fontLayouts, Map embeddedFonts )
    {
        if ( !hasEUDCfont )
        {
            // Callers must handle null when no EUDC font is installed.
            return null;
        }
        return getTTFontLayout( "EUDC", style, fontSize, fontLayouts, embeddedFonts );
    }

    /**
     * Finds or creates a java or truetype FontLayout object for the given font (name,style,size) information<br>.
     * Priority from highest to lowest: embedded or installed truetype font or java font.
     *
     * @param fontName font name for current font layout
     * @param style font style, combination of Font.ITALIC|Font.BOLD|Font.UNDERLINE|Font.STRIKEOUT
     * @param size font size
     * @param suppressNowarning suppress the nowarning in case of no fallback font.
     * @return found or created FontLayout object for the given font name/style/size
     */
    @Nonnull
    public final FontLayout getFontLayout( String fontName, int style, int size, boolean suppressNowarning )
    {
        return getFontLayout(fontName, style, size, suppressNowarning, true);
    }

    /**
     * Finds or creates a java or truetype FontLayout object for the given font (name,style,size) information<br>.
     * Priority from highest to lowest: embedded or installed truetype font or java font.
     *
     * @param fontName font name for current font layout
     * @param style font style, combination of Font.ITALIC|Font.BOLD|Font.UNDERLINE|Font.STRIKEOUT
     * @param size font size
     * @param suppressNowarning suppress the nowarning in case of no fallback font.
     * @param antialiased, if antialiased should be true
     * @return found or created FontLayout object for the given font name/style/size
     */
    @Nonnull
    public final FontLayout getFontLayout( String fontName, int style, int size, boolean suppressNowarning, boolean antialiased )
    {
        // Cache hits skip both native and Java lookup; the key is name, style and size.
        FontLayout fontLayout = fontLayouts.get( fontName, style, size );
        if( fontLayout == null )
        {
            if ( FontUtils.getSettings().isUseNativeFonts() )
            {
                InstalledFontTT tt = FontPool.getNonEmbeddedFont( fontName, style );
                // Falls back to the plain native font only when bold or italic was asked for, but
                // the layout still carries the requested style.
                if (tt == null && (style & (Font.BOLD | Font.ITALIC)) != 0) 
                {
                    // try to use the plain variant
                    tt = FontPool.getNonEmbeddedFont( fontName, 0 );
                }
                if (tt != null)
                {
                    fontLayout = new TTFontLayout( tt, fontName, style, size );
                }
            }
    
            // A Java font layout is the last resort, so this method never returns null.
            if( fontLayout == null )
            {
                // fall back to a Java font
                Font awtFont = getFloatingFont( fontName, style, size );
                // The antialiased flag matters only when the layout is created; a cached layout
                // keeps the setting it was first made with.
                fontLayout = new JavaFontLayout( awtFont, fontName, size, antialiased );
            }
            fontLayouts.put( fontLayout );
        }
        return fontLayout;
    }

    /**
     * Returns (and also lazily creating) a embedded TTFontLayout object reference for the given name/style/size
     * combination.<br>
     * <p>
     * An embedded font will be retrieved from the report's TTF (embedded fonts) cache if present, otherwise created
     * with {@link FontPool#getEmbeddedFont}. The minimal lazy initialization is done to avoid
     * unnecessary font creation.
     *
     * @param fontName for related TTFontLayout
     * @param style font style, combination of Font.ITALIC|Font.BOLD|Font.UNDERLINE|Font.STRIKEOUT
     * @param size font size
     * @param layouts cache for fontlayouts (still contains all fontlayouts-> per set name/style/size)
     * @param embeddedFonts cache for embedded font subsets (SubFontTT)
     * @return SoftFontLayoutMap TTF layout (subfont) reference
     */
    public final TTFontLayout getTTFontLayout( String fontName, int style, int size, SoftFontLayoutMap layouts,
                                               Map embeddedFonts )
    {
        //lookup fontLayout cache for name/style/size - index
        style = ( style & ( Font.BOLD | Font.ITALIC ) );
        // Style is reduced to bold and italic, so underline or strikeout bits never split the
        // cache.
        TTFontLayout ttFontLayout = (TTFontLayout) layouts.get( fontName, style, size );

        if( ttFontLayout != null )
        {
            return ttFontLayout;
        }

        // get/check embedded TTChunks
        String name = FontNameProcessor.getCompositeName( fontName, style );
        SubFontTT ttChunks = (SubFontTT) embeddedFonts.get( name );
        if( ttChunks == null )
        {
            ttChunks = FontPool.getEmbeddedFont( fontName, style, embeddedFonts );
            if ( ttChunks != null )
            {
                // Only found fonts are stored, so a missing font is looked up again on every call.
                embeddedFonts.put( name, ttChunks );
            }
        }

        if( ttChunks != null )
        {
            // make TTF fontLayout within report sized size
            ttFontLayout = new TTFontLayout( ttChunks, fontName, style, size );
            layouts.put( ttFontLayout );
            return ttFontLayout;
        }

        // Null means no embedded font exists for this name and style.
        return null;
    }

    /**
     * Returns the floating font for the given name, style and size.
     *
     * @param fontName floating font
     * @param style font style, combination of Font.ITALIC|Font.BOLD|Font.UNDERLINE|Font.STRIKEOUT
     * @param size font size
     * @return floating font
     */
    final public Font getFloatingFont( String fontName, int style, int size )
    {
        return FontUtils.getFloatingFont( fontName, style, size );
    }

    /**
     * Returns the adobe font layout.
     * @param fontFamily font family (one of the values in {@link FontLayout} which define font family)
     * @param fontName font name, only required if fontFamily is -1
     * @param style font style,  combination of Font.ITALIC|Font.BOLD|Font.UNDERLINE|Font.STRIKEOUT
     * @param size font size
     * @param encoding font encoding, needed for symbol font
     * @return the adobe font layout, return an AdobeSymbolFontLayout for SYMBOL_FAMILY, return an AdobeCourierFontLayout for COURIER_FAMILY, otherwise return the best fit adobe font layout regarding the style
     */
    final public FontLayout getAdobeFontLayout( int fontFamily, String fontName, int style, int size, long encoding )
    {
        FontLayout aFontLayout = adobeFontLayouts.get( fontName, style, size, encoding );
        if( aFontLayout == null )
        {
            // A family of -1 means derive the family from the font name and encoding.
            if ( fontFamily == -1 )
            {
                fontFamily = AdobeFontLayout.getFontFamilyId( fontName, encoding );
            }
            // The Java layout is resolved first because every Adobe layout wraps it for metrics.
            FontLayout javaFontLayout = getFontLayout( fontName, style, size, false, true );
            switch ( fontFamily )
            {
                // TODO add support for all font families as soon as there's a AdobeFontLayout
                case 3 : // symbol
                    aFontLayout = new AdobeSymbolFontLayout( javaFontLayout, encoding );
                    break;
                case 2 : // courier
                    aFontLayout = new AdobeCourierFontLayout(javaFontLayout);
                    break;
                case 1 : // helvetica
                    // Only the bold and italic bits select the layout; underline or strikeout
                    // bits are ignored here.
                    switch ( style & ( Font.BOLD | Font.ITALIC ) )
                    {
                        case Font.PLAIN :
                            aFontLayout = new AdobeHelveticaNormalFontLayout( javaFontLayout );
                            break;
                        case Font.BOLD :
                            aFontLayout = new AdobeHelveticaBoldFontLayout( javaFontLayout );
                            break;
                        case Font.ITALIC :
                            aFontLayout = new AdobeHelveticaObliqueFontLayout( javaFontLayout );
                            break;
                        case ( Font.ITALIC | Font.BOLD ) :
                            aFontLayout = new AdobeHelveticaBoldObliqueFontLayout( javaFontLayout );
                            break;
                    }
                    break;
                default :
                    // adobe times
                    switch ( style & ( Font.BOLD | Font.ITALIC ) )
                    {
                        case Font.PLAIN :
                            aFontLayout = new AdobeTimesNormalFontLayout( javaFontLayout );
                            break;
                        case Font.BOLD :
                            aFontLayout = new AdobeTimesBoldFontLayout( javaFontLayout );
                            break;
                        case Font.ITALIC :
                            aFontLayout = new AdobeTimesItalicFontLayout( javaFontLayout );
                            break;
                        case ( Font.ITALIC | Font.BOLD ) :
                            aFontLayout = new AdobeTimesBoldItalicFontLayout( javaFontLayout );
                            break;
                    }
            }
        }
        // Runs on cache hits too, putting the same layout again.
        adobeFontLayouts.put( aFontLayout );
        return aFontLayout;
    }

}
