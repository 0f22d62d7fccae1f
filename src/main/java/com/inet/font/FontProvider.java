package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.SuppressFBWarnings;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This provider has access to all {@link Font}s on the system.
 *
 *
 */
@InternalApi
public class FontProvider extends AbstractFontProvider implements ChangeListener
{

    private static FontProvider instance;

    /**
     * Never changed here, so getDefaultFont always returns DEFAULT_FONT.
     */
    private String defaultFontName = DEFAULT_FONT;

    private GraphicsEnvironment environment;

    private List<FontFamily> embeddedFonts = new ArrayList<>();

    /**
     * Null means the list must be rebuilt; stateChanged resets it and getAvailableFonts fills it
     * lazily.
     */
    private volatile List<FontFamily> availableFonts;


    /**
     * The shared instance is created and registered with FontPool when the class loads.
     */
    static
    {
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    /**
     * @param environment the graphics environment
     */
    FontProvider( GraphicsEnvironment environment )
    {
        this.environment = environment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged( ChangeEvent e )
    {
        // Only a provider that has built a list invalidates it and notifies; without a cached list
        // there is nothing stale to report.
        if( availableFonts != null )
        {
            availableFonts = null;
            fireChangeEvent();
        }
    }


    /**
     * Static accessible instance to access the installed fonts from outside.
     *
     *
     * @return instance
     */
    public static FontProvider getInstance()
    {
        return instance;
    }

    /**
     * Set the shared instance and register it as listener of the font pool.
     *
     * @param provider the new instance, may be null
     */
    static void setInstance( FontProvider provider )
    {
        // The previous instance is unregistered so that it stops receiving pool events.
        if( instance != null )
        {
            FontPool.removeChangeListener( instance );
        }

        instance = provider;
        if( provider != null )
        {
            FontPool.addChangeListener( provider );
        }
    }

    /**
     * Get a list of all fonts that are currently is use or can be used.
     *
     * @return list of fonts
     */
    public List<FontFamily> getAvailableFonts()
    {
        // Double-checked locking on a volatile field, read once into a local so that a concurrent
        // reset cannot hand back null.
        List<FontFamily> fonts = availableFonts;
        if( fonts == null )
        {
            synchronized( this )
            {
                fonts = availableFonts;
                if( fonts == null )
                {
                    fonts = createFontList();
                    availableFonts = fonts;
                }
            }
        }
        return fonts;
    }

    /**
     * Creates a list of all available FontFamily
     *
     * @return List with all availble FontFamily, javafonts etc.
     */
    protected List<FontFamily> createFontList()
    {
        // Problematic fonts are dropped before anything else, so they never count as embedded or
        // available.
        List<FontFamily> fontFamilies = FontPool.getFontInstalled().stream().filter( family -> !family.getIsProblematic() ).collect( Collectors.toList() );
        // collect all Fonts from the fontmap of our pool
        embeddedFonts = new ArrayList<>( fontFamilies );

        if( isNativeFontsEnabled() ) // if native fonts are enabled add also native fonts
        {
            // add also all system fonts if they are not the same as our font families
            for( Font f : environment.getAllFonts() )
            {
                // Matched by the English family name, against the default names first and then the
                // localized names.
                int nfindex = indexOfFamily( fontFamilies, f.getFamily( Locale.ENGLISH ) );
                if( nfindex == -1 )
                {
                    // The localized system name becomes the localized name; the constructor
                    // discards it when it equals the English name.
                    FontFamily fontFamily = new FontFamily( f.getFamily(), f.getFamily( Locale.ENGLISH ) );
                    fontFamily.setInstalledInSystem();
                    fontFamilies.add( fontFamily );
                }
                else
                {
                    fontFamilies.get( nfindex ).setInstalledInSystem();
                }
            }
            // ensure, that all font familes are available in the java runtime
            for( FontFamily fFamily : fontFamilies )
            {
                // Pool fonts not found among the system fonts are registered, so the runtime can
                // render them by name.
                if( !fFamily.isInstalledInSystem() )
                {
                    registerRuntimeFont( fFamily );
                }
            }
        }
        else
        {
            // ensure at least standard fonts being added
            fontFamilies.addAll( JAVA_FONTS );
        }

        // Sorted by display name without regard to case.
        Collections.sort( fontFamilies, new LocalizedNameComparator() );
        return fontFamilies;
    }

    /**
     * Get true if native fonts installed in the system can be used
     *
     * @return true if native fonts shall be used, by default it use the value received from the settings
     */
    protected boolean isNativeFontsEnabled()
    {
        return FontUtils.getSettings().isUseNativeFonts();
    }

    /**
     * register a font in runtime.
     *
     * @param fontfamily font family
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    private void registerRuntimeFont( FontFamily fontfamily )
    {
        Logger log = LogManager.getApplicationLogger();
        String fontPath = fontfamily.getFontPath();
        try
        {
            if( fontPath != null )
            {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                // Always loaded as TrueType; a failure is logged and the font is skipped.
                Font f = Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) );
                if( log.isDebug() )
                {
                    log.debug( "Register font " + f.getFamily( Locale.ENGLISH ) + " in runtime from " + fontPath );
                }
                ge.registerFont( f );
            }
        }
        catch( Throwable e )
        {
            // log the error but do not stop
            log.debug( fontPath );
            log.error( e );
        }
    }

    /**
     * Return the index of a family in the list of families (checks the localized and none localized font names).
     *
     * @param list all available font families
     * @param family to find
     * @return the index if found or -1 of not fonund
     */

    private static int indexOfFamily( List<FontFamily> list, String family )
    {
        // All default names are checked before any localized name, so an exact default name match
        // takes priority over an earlier localized match.
        for( int i = 0; i < list.size(); i++ )
        {
            FontFamily fFamily = list.get( i );
            if( fFamily.getName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        for( int i = 0; i < list.size(); i++ )
        {
            FontFamily fFamily = list.get( i );
            if( fFamily.getLocalizedName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the font name that is used to render by default.
     *
     * @return default font name
     */
    public String getDefaultFont()
    {
        return defaultFontName;
    }

    /**
     * Check if the font is a font pool managed font.
     *
     * @param fontFamily the family
     * @return true if it is managed by the font pool
     */
    public boolean isEmbeddedFont( FontFamily fontFamily )
    {
        return embeddedFonts.contains( fontFamily );
    }

    /**
     * A raw Comparator; compare throws ClassCastException for anything that is not a FontFamily.
     */
    private static class LocalizedNameComparator implements Comparator
    {

        public int compareLocalizedName( FontFamily family1, FontFamily family2 )
        {
            return family1.getLocalizedName().compareToIgnoreCase( family2.getLocalizedName() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareLocalizedName( (FontFamily)o1, (FontFamily)o2 );
        }
    }
}
