package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maintains a list of fonts available for a system.
 */
@InternalApi
public class FontProvider extends AbstractFontProvider implements ChangeListener
{

    /**
     * Assigned from the static initializer below and replaceable through setInstance; callers of
     * getInstance can get null only after setInstance(null).
     */
    private static FontProvider instance;

    private String defaultFont = DEFAULT_FONT;

    private GraphicsEnvironment environment;
    /**
     * Replaced on every load with a snapshot of the embedded families, before system fonts are
     * added to the list.
     */
    private List<FontFamily> embeddedFonts = new ArrayList<>();

    /**
     * Null means not loaded; stateChanged resets it to null to force a reload on the next
     * getAvailableFonts call.
     */
    private volatile List<FontFamily> cachedFonts;

    /**
     * Constructor.
     * 
     * @param environment the graphics environment
     */
    FontProvider( GraphicsEnvironment environment )
    {
        this.environment = environment;
    }

    @Override
    public void stateChanged( ChangeEvent e )
    {
        // Listeners are notified only when a cached list was actually dropped, so repeated change
        // events without any reads in between fire only once.
        if( cachedFonts != null )
        {
            cachedFonts = null;
            fireChangeEvent();
        }
    }

    /**
     * Get the current instance.
     * 
     * @return the instance
     */
    public static FontProvider getInstance()
    {
        return instance;
    }

    static
    {
        // This runs at class load; setInstance subscribes the instance to FontManager change
        // events.
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    /**
     * @param val the instance to set
     */
    static void setInstance( FontProvider val )
    {
        // The previous instance is unsubscribed first so a replaced provider no longer resets its
        // cache on font changes.
        if( FontProvider.instance != null )
        {
            FontManager.removeChangeListener( FontProvider.instance );
        }
        FontProvider.instance = val;
        if( FontProvider.instance != null )
        {
            FontManager.addChangeListener( FontProvider.instance );
        }
    }

    /**
     * Returns a list of all available fonts.
     * 
     * @return a list with {@link FontFamily}
     */
    @Override
    public List<FontFamily> getAvailableFonts()
    {
        // Double-checked lazy load on a volatile field, read once into a local so that a
        // concurrent reset cannot hand back null.
        List<FontFamily> fonts = cachedFonts;
        if( fonts == null )
        {
            synchronized( this )
            {
                fonts = cachedFonts;
                if( fonts == null )
                {
                    fonts = loadAvailableFonts();
                    cachedFonts = fonts;
                }
            }
        }
        return fonts;
    }

    /**
     * Load the available fonts.
     * 
     * @return a list of available fonts.
     */
    protected List<FontFamily> loadAvailableFonts()
    {
        // add all embedded fonts
        List<FontFamily> reply = FontManager.getFontFamilies().stream().filter( family -> !family.getIsProblematic() ).collect( Collectors.toList() );
        // This copy keeps only the embedded families so isEmbeddedFont does not match system fonts
        // appended to reply below.
        embeddedFonts = new ArrayList<>( reply );

        if( shouldLoadSystemFonts() )
        {
            // add all system fonts
            Font[] allFonts = environment.getAllFonts();
            for( int i = 0; i < allFonts.length; i++ )
            {
                Font font = allFonts[i];
                // The English family name is matched first against default names, then against
                // localized names, so an embedded family is found even under either of its names.
                int index = indexOfFamily( reply, font.getFamily( Locale.ENGLISH ) );
                if( index == -1 )
                {
                    // A system font with a new family is added with its locale-dependent name as
                    // the localized name. Several Font objects of one family add it once, because
                    // later ones find the entry just added.
                    FontFamily family = new FontFamily( font.getFamily(), font.getFamily( Locale.ENGLISH ) );
                    family.setInstalledInSystem();
                    reply.add( family );
                }
                else
                {
                    // mark the font as installed in the system
                    reply.get( index ).setInstalledInSystem();
                }
            }

            // Families not found among the system fonts, for example embedded-only ones, are
            // registered with AWT from their font file so they can be rendered by Java.
            for( FontFamily family : reply )
            {
                if( !family.isInstalledInSystem() )
                {
                    registerFontFile( family );
                }
            }
        }
        else
        {
            // Without system fonts, the Java logical fonts are offered next to the embedded ones.
            reply.addAll( JAVA_FONTS );
        }
        // The list is sorted by display name ignoring case, not by rank.
        Collections.sort( reply, new FamilyComparator() );
        return reply;
    }
    
    /**
     * Check if the system fonts should be loaded.
     * 
     * @return true if the system fonts should be loaded
     */
    protected boolean shouldLoadSystemFonts()
    {
        return FontUtils.getPlatformHooks().usesSystemFonts();
    }

    /**
     * Register font from file
     * 
     * @param family FontFamily to load
     */
    private void registerFontFile( FontFamily family )
    {
        String fontPath = family.getFontPath();
        try
        {
            if( fontPath != null )
            {
                // The file is read as TrueType; any failure, including a non-TrueType file, is
                // caught below so that one bad file does not stop loading the list.
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont( Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) ) );
            }
        }
        catch( Throwable e )
        {
            if( LogManager.getApplicationLogger().isDebug() )
            {
                // The path is logged before the error so the failing file can be identified in
                // debug output.
                LogManager.getApplicationLogger().debug( fontPath );
            }
            LogManager.getApplicationLogger().error( e );
        }
    }

    /**
     * Get the index of a FontFamily in the list.
     * 
     * @param list the list with the FontFamilies
     * @param toFind name of Familie to find
     * @return the index in the list pr -1
     */
    private static int indexOfFamily( List<FontFamily> list, String toFind )
    {
        for( int i = 0; i < list.size(); i++ )
        {
            // first the default name matching
            if( list.get( i ).getName().equalsIgnoreCase( toFind ) )
            {
                return i;
            }
        }
        // second the localized name
        for( int i = 0; i < list.size(); i++ )
        {
            // The localized-name pass runs only after no default name matched, so a default-name
            // match always wins even when it comes later in the list.
            if( list.get( i ).getLocalizedName().equalsIgnoreCase( toFind ) )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Return the font that should be initially set in the dialog.
     * 
     * @return the default font name
     */
    @Override
    public String getDefaultFont()
    {
        return defaultFont;
    }

    /**
     * Check if a font is embedded.
     *
     * @param fontFamily Font family to check
     * @return true if the font is embedded.
     */
    @Override
    public boolean isEmbeddedFont(FontFamily fontFamily)
    {
        return embeddedFonts.contains( fontFamily );
    }

    /**
     * Write the available fonts as XML to a ByteArrayOutputStream
     * 
     * @param bos ByteArrayOutputStream instance to write to
     */
    public void writeFontListToOutputStream( ByteArrayOutputStream bos )
    {
        List<FontFamily> fontList = getAvailableFonts();

        // The document builder comes from LoaderUtils rather than
        // DocumentBuilderFactory.newInstance.
        DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();
        }
        catch( ParserConfigurationException pce )
        {
            throw new IllegalStateException( pce );
        }

        Document doc = db.newDocument();

        Element root = doc.createElement( "Fonts" );
        doc.appendChild( root );
        for( FontFamily fontFamily : fontList )
        {
            Element fontElem = doc.createElement( "Font" );
            // getLocalizedName falls back to the default name, so the localized-name attribute is
            // never empty when a name is set.
            fontElem.setAttribute( "localized-name", fontFamily.getLocalizedName() );
            fontElem.setAttribute( "name", fontFamily.getName() );
            fontElem.setAttribute( "embedded", "" + fontFamily.isEmbedded() );
            fontElem.setAttribute( "installed", "" + fontFamily.isInstalledInSystem() );
            fontElem.setAttribute( "symbolic", "" + fontFamily.isSymbolicFont() );
            root.appendChild( fontElem );
        }

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try
        {
            transformer = tf.newTransformer();
            // Output goes through the UTF-8 writer into the caller's stream. A transform failure
            // is only logged, so the stream can be left partly written.
            UTF8StreamWriter out = new UTF8StreamWriter( bos );
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
        }
        catch( TransformerConfigurationException e )
        {
            LogManager.getApplicationLogger().error( e );
        }
        catch( TransformerException e )
        {
            LogManager.getApplicationLogger().error( e );
        }
    }

    /**
     * Comperator to compare FontFamily object helping for a sort.
     */
    private static class FamilyComparator implements Comparator
    {

        /**
         * Compare local names of font families. The comparison is case insensitive.
         * 
         * @param arg0 the first {@link FontFamily}
         * @param arg1 the second {@link FontFamily}
         * @return
         *         The value 0 if the first localized name and the second localized name are equal;<br>
         *         a value less than 0 if the first localized string is lexicographically less than the second localized
         *         string; and<br>
         *         a value greater than 0 if the first localized string is lexicographically greater than the second localized
         *         string.
         */
        public int compareLocalizedNames( FontFamily arg0, FontFamily arg1 )
        {
            return arg0.getLocalizedName().compareToIgnoreCase( arg1.getLocalizedName() );
        }

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object arg0, Object arg1 )
        {
            return compareLocalizedNames( (FontFamily) arg0, (FontFamily) arg1 );
        }

    }

}
