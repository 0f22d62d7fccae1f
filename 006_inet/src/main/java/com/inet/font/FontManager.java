package com.inet.font;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontDataCache;
import com.inet.font.cache.FontFamilyCache;
import com.inet.font.cache.FontMetricsCache;
import com.inet.font.truetype.FontFactoryRegistry;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFont;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.font.truetype.TrueTypeFontFactory;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manager of the available fonts
 */
public class FontManager
{

    private static final Object lock = new Object();

    private static List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * Refreshes the font caches and informs all listeners of this manager.
     */
    static void notifyListeners( Object source )
    {
        // The cache refresh is serialized with getFontFamilies through the shared lock; listeners
        // are then called outside the lock.
        synchronized( lock )
        {
            refreshCaches();
        }

        for( int i = 0; i < changeListeners.size(); i++ )
            changeListeners.get( i ).stateChanged( new ChangeEvent( source ) );
    }

    /**
     * Register a listener to instances of ChangeEvent
     * 
     * @param l a ChangeListener instance
     */
    public static void addChangeListener( ChangeListener l )
    {
        changeListeners.add( l );
    }

    /**
     * Remove a listener for ChangeEvents
     * 
     * @param l a ChangeListener instance
     */
    public static void removeChangeListener( ChangeListener l )
    {
        changeListeners.remove( l );
    }

    /**
     * Returns a java.awt.Font.<br>
     * 
     * Cached method to get a java.awt.Font instance.
     * 
     * @param name Font name
     * @param style String representation of style to bold and/or italic the font: 0x00 = Plain, 0x01 = Bold, 0x02 =
     *            Italic, 0x03 = Bold and Italic
     * @param size Pixel size
     * @return The resulting font
     */
    public static final Font getFont( String name, int style, int size )
    {
        return FontCache.getFont( name, style, size );
    }

    /**
     * Returns the java.awt.FontMetrics for a font.<br>
     * 
     * Cached method to receive font metrics.
     * 
     * @param font for which the metrics are wanted
     */
    public static final FontMetrics getFontMetrics( Font font )
    {
        return FontMetricsCache.getFontMetrics( font );
    }

    /**
     * Refreshes all font caches.
     */
    public static final void refreshCaches()
    {
        // Order matters: the family cache is reset and data cleared before EUDC and the families
        // are reloaded from fresh font data.
        FontFamilyCache.refresh();
        FontDataCache.clear();
        EudcSupport.load();
        FontFamilyCache.load();
    }

    /**
     * Get a font of the preferred style.
     * 
     * @param preferredFont is a not embeded name of a true Type font, e.g. "Arial".
     * @param style plain or bold/italic
     * @param fallback the font fallback
     * @return TrueTypeFont for the requested style
     */
    public static final TrueTypeFontBuilder loadFont( String preferredFont, int style, FontFallback fallback )
    {
        return (TrueTypeFontBuilder) TrueTypeFontFactory.create( preferredFont, style, null, true, fallback );
    }

    /**
     * Get a font of the preferred style.
     * 
     * @param preferedFont is a not embeded name of a true Type font, e.g. "Arial".
     * @param style plain or bold/italic
     * @param fallback the font fallback
     * @return TrueTypeFont for the requested style
     */
    public static final TrueTypeFont loadBaseFont( String preferedFont, int style, FontFallback fallback )
    {
        return TrueTypeFontFactory.create( preferedFont, style, null, false, fallback );
    }

    /**
     * Get a font of the preferred style.
     * 
     * @param preferedFont is a not embedded name of a true Type font, e.g. "Arial".
     * @param style plain or bold/italic
     * @param source of fontData
     * @param fallback the font fallback
     * @return TrueTypeFont for the requested style
     */
    public static final TrueTypeFontBuilder loadFontWithFallback( String preferedFont, int style, FontDataSource source,
                                                           FontFallback fallback )
    {
        return (TrueTypeFontBuilder) TrueTypeFontFactory.create( preferedFont, style, source, true, fallback );
    }

    /**
     * a collection of FontFamilies supported by the system
     * 
     * @return a unique FontFamily list from all available ones
     */
    public static List<FontFamily> getFontFamilies()
    {
        // Double-checked lazy initialization: the first caller runs a full refresh under the lock,
        // and later callers skip it once the registry reports itself initialized.
        if( !FontFactoryRegistry.isInitialized() )
        {
            synchronized( lock )
            {
                if( !FontFactoryRegistry.isInitialized() )
                {
                    refreshCaches();
                }
            }
        }

        synchronized( lock )
        {
            // load is called on every request under the lock, presumably cheap once loaded; the
            // returned list is whatever the cache holds.
            FontFamilyCache.load();
            return FontFamilyCache.getFontFamilies();
        }
    }

}
