package com.inet.font;

import com.inet.font.cache.EmbeddedFontLoader;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontFamilyRegistry;
import com.inet.font.cache.FontMetricsCache;
import com.inet.font.truetype.FontPool;
import com.inet.font.truetype.FontRegistry;
import com.inet.font.truetype.TrueTypeFont2;
import com.inet.font.truetype.TrueTypeFontFactory;
import com.inet.font.truetype.TrueTypeSubsetFont;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The FontManager handles the caching of used fonts and meta information about the fonts.
 */
public class FontManager
{
    private static final Object             lock          = new Object();
    /**
     * This list is not guarded by the lock, so adding or removing a listener while an event is
     * being fired is not coordinated.
     */
    private static List<ChangeListener>     listeners    = new ArrayList<ChangeListener>();

    /**
     * Fire refresh event on change of font import structure.
     * 
     * @param source source for registered change listeners.
     */
    static void fireRefresh( Object source )
    {
        // Only the cache reload happens under the lock. Listeners are called outside it, so a
        // listener that calls getFontFamilies cannot hold the lock while this thread waits on it.
        synchronized( lock )
        {
            reloadFontCaches();
        }

        // inform listeners
        for( int j = 0; j < listeners.size(); j++ )
        {
            listeners.get( j ).stateChanged( new ChangeEvent( source ) );
        }
    }

    /**
     * REgister a change listener to the font manager that should be informed if font structure was changed.
     * 
     * @param listener listener to register.
     */
    public static void addChangeListener( ChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove a change listener from the font manager that should be informed if font structure was changed.
     * 
     * @param listener listener to remove.
     */
    public static void removeChangeListener( ChangeListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * Get a java.awt font.
     *
     * @param faceName name of the font
     * @param style font style
     * @param sizeInQuarterPoint font size
     * @return a java.awt font.
     */
    public static final Font getFont( String faceName, int style, int sizeInQuarterPoint )
    {
        return FontCache.getFont( faceName, style, sizeInQuarterPoint );
    }

    /**
     * Get a java.awt FontMetrics to calculate font specific dimensions.
     *
     * @param font font to get the metrics for
     * @return a java.awt FontMetrics
     */
    public static final FontMetrics getFontMetrics( Font font )
    {
        return FontMetricsCache.getFontMetrics( font );
    }

    /**
     * Reload all used font caches.
     */
    public static final void reloadFontCaches()
    {
        // The order matters. The registry is refreshed before embedded fonts load, the EUDC lookup
        // uses the refreshed registry, and the families are persisted last.
        FontFamilyRegistry.refresh();
        EmbeddedFontLoader.loadEmbeddedFonts();
        EudcFontSupport.initEudcChars();
        FontFamilyRegistry.persistFamilies();
    }

    /**
     * Get a subset font from a java true type font.
     * 
     * @param faceName name of the font
     * @param style font style
     * @param resis font file specific resource content
     * @return a subset font.
     */
    public static final TrueTypeSubsetFont loadFont( String faceName, int style, Map resis )
    {
        return (TrueTypeSubsetFont)TrueTypeFontFactory.createFont( faceName, style, null, true, resis );
    }

    /**
     * Load a font info bay font name and style
     * 
     * @param faceName name of the font
     * @param style font style
     * @return a font info object.
     */
    public static final TrueTypeFont2 loadFontInfo( String faceName, int style )
    {
        return TrueTypeFontFactory.createFont( faceName, style, null, false, null );
    }

    /**
     * Get a subset font from a java true type font.
     * 
     * @param ft name of the font
     * @param style font style
     * @param resolver font related resolver
     * @param resis font file specific resource content
     * @return a subset font.
     */
    public static final TrueTypeSubsetFont loadFontWithResolver( String ft, int style, FontResolver resolver, Map resis )
    {
        return (TrueTypeSubsetFont)TrueTypeFontFactory.createFont( ft, style, resolver, true, resis );
    }

    /**
     * Get a list of all font families registered in the system.
     * 
     * @return a list of all font families.
     */
    public static List<FontFamily> getFontFamilies()
    {
        // This is a double-checked initialization. The first call reloads every cache, and later
        // calls skip the reload.
        if( !FontRegistry.isInitialized() )
        {
            synchronized( lock )
            {
                if( !FontRegistry.isInitialized() )
                {
                    reloadFontCaches();
                }
            }
        }

        synchronized( lock )
        {
            // The families are persisted on every call, under the same lock as a reload, so a
            // caller never reads them while a reload is half done.
            FontFamilyRegistry.persistFamilies();
            return FontFamilyRegistry.getFamilies();
        }
    }

    /**
     * Add a temporary font to the font list managed by font manager.
     *
     * @param fontData true type font data bytes.
     */
    public static void addTempFont( byte[] fontData )
    {
        FontPool.addTempFont( fontData );
    }

}
