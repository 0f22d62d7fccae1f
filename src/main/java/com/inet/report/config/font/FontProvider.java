package com.inet.report.config.font;

import com.inet.lib.util.JavaUtils;
import com.inet.report.BaseUtils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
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
 * This class provides a list with available fonts. The fonts can be installed in the system or be additional fonts
 * from the font pool.
 * <p>
 * The list is generated once and recreated after the font pool has changed.
 */
public class FontProvider extends AbstractFontProvider implements ChangeListener
{
    /**
    * Default FontProvider implementation
    */
    private static FontProvider instance;

    /**
     * Builds the shared instance when the class loads, so the font pool notifies it from the
     * start.
     */
    static
    {// load default fonts
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    private String defaultFont = "SansSerif";

    private GraphicsEnvironment environment;

    /**
     * Pool fonts as of the last list build. It stays empty until getAvailableFonts has run once.
     */
    private List<FontFamily> embedded = new ArrayList<FontFamily>();

    private volatile List<FontFamily> availableFonts;

    /**
     * Create FontProvider from specified GraphicsEnvironment
     *
     * @param environment GraphicsEnvironment
     */
    FontProvider( GraphicsEnvironment environment )
    {
        this.environment = environment;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void stateChanged( ChangeEvent event )
    {
        // Only a built list is dropped and announced. Further pool changes before the next rebuild
        // fire no extra event.
        if( availableFonts != null )
        {
            availableFonts = null;
            fireChangeEvent();
        }
    }

    /**
     * Shared instance of the {@code FontProvider}.
     *
     * @return the FontProvider
     */
    public static FontProvider getInstance()
    {
        return instance;
    }

    /**
     * Set the current {@code FontProvider} implementation that implements the scanning for the installed fonts.
     *
     * @param newFontProvider the new FontProvider, registered as listener of the font pool
     */
    static void setInstance( FontProvider newFontProvider )
    {
        // Unregisters the replaced instance so it gets no more pool events. Passing null leaves no
        // instance registered.
        if( instance != null )
        {
            FontPool.removeChangeListener( instance );
        }
        instance = newFontProvider;
        if( instance != null )
        {
            FontPool.addChangeListener( instance );
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public List<FontFamily> getAvailableFonts()
    {
        // Builds the list lazily under the instance lock. The second null check stops two threads
        // that both saw null from building it twice. After stateChanged the next call rebuilds it.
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
    * Create the font list of available fonts
    *
    * @return found fonts
    */
    protected List<FontFamily> createFontList()
    {
        // Get additionally installed fonts.
        List<FontFamily> list = FontPool.getFontInstalled();

        // Copied before system fonts are added, so isEmbeddedFont is true only for pool fonts.
        embedded = new ArrayList<FontFamily>( list );
        // If the native fonts are disabled then we will only add the default fonts from
        // java ( LOGICAL fonts ) to the list.
        if( isNativeFontsEnabled() )
        {
            // Get the fonts from the system
            Font[] systemFonts = environment.getAllFonts();
            for( Font font : systemFonts )
            {
                // The font families are not unique ( e.g. bold, Italic... are in a seperate font )
                // So, we will look if the java font family is already stored and if so, mark the existing object
                // as installed in the system. If the font family is not found, we create a new one
                int index = indexOf( list, font.getFamily( Locale.ENGLISH ) );
                // Several Font faces (bold, italic) share one family, so only the first face of a
                // family creates an entry.
                if( index == -1 )
                {
                    // Stores the family name in the default locale and in English.
                    FontFamily fontFamily = new FontFamily( font.getFamily(), font.getFamily( Locale.ENGLISH ) );
                    fontFamily.setInstalledInSystem();
                    list.add( fontFamily );
                }
                else
                {
                    // A pool font that the system also has is marked installed, so it is not
                    // registered with Java below.
                    list.get( index ).setInstalledInSystem();
                }
            }
            // register all fonts that are not installed in the system in java, so we find them while rendering
            for( int i = 0; i < list.size(); i++ )
            {
                FontFamily fontFamily = list.get( i );
                // Only pool fonts the system lacks are registered, so rendering can find them by
                // name.
                if( !fontFamily.isInstalledInSystem() )
                {
                    registerFontInJava( fontFamily );
                }
            }
        }
        else
        {
            // With native fonts off, the list is the pool fonts plus JAVA_FONTS.
            list.addAll( JAVA_FONTS ); // Add the default fonts.
        } // if
        // sort
        Collections.sort( list, new FontFamilyComparator() );
        // Sorted case-insensitively by localized name; sort is stable, so names equal apart from
        // case keep their insertion order.
        return list;
    }

    /**
    * @return true, if the native fonts are enabled. The native fonts are loaded from the system.
    */
    protected boolean isNativeFontsEnabled()
    {
        return FontUtils.getSettings().isUseNativeFonts();
    }

    private void registerFontInJava( FontFamily fontFamily )
    {
        // GraphicsEnvironment.registerFont needs Java 1.6 or later; older runtimes skip
        // registration.
        if( JavaUtils.getJavaVersion() >= 1.6 )
        {
            String fontPath = fontFamily.getFontPath();
            try
            {
                // Families without a font path are skipped without a message.
                if( fontPath != null )
                {
                    GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    genv.registerFont( Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) ) );
                }
            }
            catch( Throwable t )
            {
                // Any failure, even an Error, is logged and swallowed, so one unreadable file
                // doesn't stop the list build.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( fontPath );
                }
                BaseUtils.printStackTrace( t );
            }
        }
    }

    /**
    * Find font by name
    *
    * @param fontList font list
    * @param fontFamilyName the font family name
    * @return the index of the font or -1 if not found
    */
    private static int indexOf( List<FontFamily> fontList, String fontFamilyName )
    {
        // A match on the name wins over a match on the localized name, even one at a lower index.
        for( int i = 0; i < fontList.size(); i++ )
        {
            // if the java font family is the same as the font family, we can stop here
            if( fontList.get( i ).getName().equalsIgnoreCase( fontFamilyName ) )
            {
                return i;
            }
        } // for
        // If the font is not found by the key name, we look for the localized name
        for( int i = 0; i < fontList.size(); i++ )
        {
            if( fontList.get( i ).getLocalizedName().equalsIgnoreCase( fontFamilyName ) )
            {
                return i;
            }
        } // for
        return -1;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getDefaultFont()
    {
        return defaultFont;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean isEmbeddedFont( FontFamily fontFamily )
    {
        // Uses contains, so the result rests on FontFamily equality.
        return embedded.contains( fontFamily );
    }

    /**
    * Write the list of available fonts as UTF-8 encoded XML to the given stream.
    *
    * @param outStream the target stream
    */
    public void writeFontListToOutputStream( ByteArrayOutputStream outStream )
    {
        // Builds the font list if it is not built yet.
        List<FontFamily> installedList = getAvailableFonts();

        DocumentBuilder builder;
        try
        {
            builder = FontUtils.newDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            // Parser setup failure is rethrown unchecked.
            throw new IllegalStateException( e );
        }

        Document document = builder.newDocument();
        Element root = document.createElement( "Fonts" );
        document.appendChild( root );

        for( FontFamily font : installedList )
        {
            Element fontElement = document.createElement( "Font" );
            fontElement.setAttribute( "localized-name", font.getLocalizedName() );
            fontElement.setAttribute( "name", font.getName() );
            // Boolean attributes are written as "true" or "false".
            fontElement.setAttribute( "embedded", "" + font.isEmbedded() );
            fontElement.setAttribute( "installed", "" + font.isInstalledInSystem() );
            fontElement.setAttribute( "symbolic", "" + font.isSymbolicFont() );
            root.appendChild( fontElement );
        }

        TransformerFactory factory = TransformerFactory.newInstance();
        try
        {
            Transformer transformer = factory.newTransformer();
            // "UTF8" is a Java alias for UTF-8.
            OutputStreamWriter writer = new OutputStreamWriter( outStream, "UTF8" );
            transformer.transform( new DOMSource( document ), new StreamResult( writer ) );
        }
        catch( TransformerConfigurationException ex )
        {
            // Transform errors are only logged; the stream may then hold partial or no XML.
            BaseUtils.error( ex );
        }
        catch( UnsupportedEncodingException ex )
        {
            BaseUtils.error( ex );
        }
        catch( TransformerException ex )
        {
            BaseUtils.error( ex );
        }
    }

    /**
     * Compare two font families by localized names, ignoring the case.
     */
    private static class FontFamilyComparator implements Comparator<FontFamily>
    {

        @Override
        public int compare( FontFamily o1, FontFamily o2 )
        {
            return o1.getLocalizedName().compareToIgnoreCase( o2.getLocalizedName() );
        }
    }

}
