package com.inet.font;

import com.inet.font.cache.AWTFontCache;
import com.inet.font.cache.AWTFontMetricsCache;
import com.inet.font.cache.FontFamilyListHandler;
import com.inet.font.cache.FontPoolData;
import com.inet.font.truetype.FontFactoriesCache;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.InstalledFontTTSupplier;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Font registration singleton. Supply all registered fonts.
 *
 *
 */
public class FontPool
{

    /**
     * lock for font registration process
     */
    private static final Object lock = new Object();

    /**
     * Static and unsynchronized; a listener registered here is kept for the life of the class.
     */
    private static List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * Reloads under the lock before notifying, so listeners see the new font list; the listeners
     * themselves run outside the lock.
     */
    static void fireChangeEvent( Object source )
    {
        synchronized( lock )
        {
            loadInstalledFonts();
        }

        // notify all list listeners
        for( int i = 0; i < changeListeners.size(); i++ )
        {
            changeListeners.get( i ).stateChanged( new ChangeEvent( source ) );
        }
    }

    /**
     * Add change listener for this pool.
     * <p>
     * The listener is called if the font list is changed.
     *
     * @param listener to call
     */
    public static void addChangeListener( ChangeListener listener )
    {
        changeListeners.add( listener );
    }

    /**
     * Remove a listener for font list changes.
     *
     * @param listener to remove
     */
    public static void removeChangeListener( ChangeListener listener )
    {
        changeListeners.remove( listener );
    }


    /**
     * Get a cached {@link Font} for the given family, style and size.
     *
     * @param family name of the font family
     * @param style of the font
     * @param pointSize size of the font
     * @return the font
     */
    public static final Font getFont( final String family, final int style, final int pointSize )
    {
        return AWTFontCache.getFont( family, style, pointSize );
    }

    /**
     * Find <b>existing</b> {@link FontMetrics} for <code>font</code> or add it to internal map.
     *
     * @param font {@link Font} that {@link FontMetrics} is wanted for.
     * @return existing or new {@link FontMetrics} object
     */
    public static final FontMetrics getFontMetrics( final Font font )
    {
        return AWTFontMetricsCache.getFontMetrics( font );
    }

    /**
     * Call this method to load all embedded fonts from the installation.
     */
    public static final void loadInstalledFonts()
    {
        // The order matters: the family list is refreshed, then font files are located and
        // factories created, then EUDC lookup needs those factories, and family references are
        // resolved last.
        FontFamilyListHandler.refresh();


        FontPoolData.locateFontFilesAndCreateFontFactories();

        EudcFontHandler.loadEudcFont();
        FontFamilyListHandler.resolveFontFamilyReferences();

    }

    /**
     * get Font styled with name given.
     *
     * @param family_name of the font
     * @param style of the font
     * @param fontFinder
     * @return Font
     */
    public static final SubFontTT getEmbeddedFont( String family_name, int style, ReplacingFontFinder fontFinder )
    {
        // The cast assumes that embedded lookups, requested with true, return a SubFontTT.
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont( family_name, style, null, true, fontFinder );
    }

    /**
     * get nonEmbedded Font styled with name given.
     *
     * @param family_name of the font
     * @param style of the font
     * @param fontFinder
     * @return Font
     */
    public static final InstalledFontTT getNonEmbeddedFont( String family_name, int style, ReplacingFontFinder fontFinder )
    {
        return InstalledFontTTSupplier.getInstalledFont( family_name, style, null, false, fontFinder );
    }

    /**
     * get postscriptfont for an installed TTF Font
     *
     * @param family_name of the font
     * @param style of the font
     * @param fontEncoder
     * @param fontFinder
     * @return Font
     */
    public static final SubFontTT getInstalledFont( String family_name, int style, IRendererPostscript fontEncoder, ReplacingFontFinder fontFinder )
    {
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont( family_name, style, fontEncoder, true, fontFinder );
    }

    /**
     * Returns the list of map entries of the installed Fonts.
     *
     * @return map-entries of the installed Fonts
     */
    public static List<FontFamily> getFontInstalled()
    {
        // A cheap unlocked check first; the lock is taken only while the cache is not initiated.
        if( !FontFactoriesCache.isInitiated() )
        {
            synchronized( lock )
            {
                // double check to avoid multiple evaluation when if wait a long time
                if( !FontFactoriesCache.isInitiated() )
                {
                    loadInstalledFonts();
                }
            }
        }

        List<FontFamily> fontFamilyList;
        synchronized( lock )
        {
            // References are resolved again on every call under the lock, so a registration made
            // through addFontExt since the last call is included.
            FontFamilyListHandler.resolveFontFamilyReferences();
            fontFamilyList = FontFamilyListHandler.getFontFamilyList();
        }
        return fontFamilyList;

    }


    /**
     * Adds a new font file to the FontPool.
     *
     * @param fontPath the font file path
     */
    public static void addFontExt( String fontPath )
    {
        // Only registers the path; the font appears in lists only after a later resolve or reload,
        // and no change event is fired.
        FontFactoriesCache.registerFontPath( fontPath, 0, false );
    }


}
