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
 * Provides access to the fonts database. The database contains all fonts installed on the system and fonts that were
 * added by the user.
 */
public class FontProvider extends AbstractFontProvider implements ChangeListener
{
    /**
     * The instance of the font provider that is used in the whole system.
     */
    private static FontProvider instance;

    /**
     * List of available fonts in sorted order based on the localized names.
     */
    private volatile List<FontFamily> availableFonts;

    private GraphicsEnvironment graphicsEnvironment;

    private List<FontFamily> embeddedFamilies = new ArrayList<FontFamily>();

    private String defaultFontName = DEFAULT_FONT;

    static
    {
        // This runs at class load, so the shared instance exists and listens to FontHelper before
        // getInstance can be called.
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    /**
     * Comparator to compare two font families by their localized names
     */
    private static class LocalizedNameComparator implements Comparator
    {
        /**
         * Compares the localized names of two font families, ignoring case.
         * 
         * @param font1 First FontFamily
         * @param font2 Another FontFamily
         * @return a negative integer, zero, or a positive integer as the first name is less than, equal to, or
         *         greater than the second
         */
        public int compareLocalizedNames( FontFamily font1, FontFamily font2 )
        {
            return font1.getLocalizedName().compareToIgnoreCase( font2.getLocalizedName() );
        }

        /**
         * Compares the two font families, using the font localized name. {@link FontFamily#getLocalizedName()}
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareLocalizedNames( (FontFamily)o1, (FontFamily)o2 );
        }
    }

    /**
     * Create a new FontProvider
     * 
     * @param graphicsEnvironment the graphics environment to use for system fonts
     */
    FontProvider( GraphicsEnvironment graphicsEnvironment )
    {
        // The constructor does not register the provider as a listener; only setInstance does.
        this.graphicsEnvironment = graphicsEnvironment;
    }

    /**
     * Called if the font database is changed. {@inheritDoc}
     */
    @Override
    public void stateChanged( ChangeEvent e )
    {
        // Only a loaded list is dropped and announced. Before the first load there is nothing to
        // invalidate, so no event is fired.
        if( availableFonts != null )
        {
            availableFonts = null; // set to null so the fonts are loaded lazily again.
            fireChangeEvent();
        }
    }

    /**
     * Get the instance of the system font provider.
     * 
     * @return the font provider
     */
    public static FontProvider getInstance()
    {
        return instance;
    }

    /**
     * Set the currently used font provider. The new instance is registered as change listener instead of the previous
     * one.
     * 
     * @param fontProvider the instance, or null to free this instance
     */
    static void setInstance( FontProvider fontProvider )
    {
        if( instance != null )
        {
            // The old instance is detached first so that only the current one reacts to FontHelper
            // changes.
            FontHelper.removeChangeListener( instance );
        }
        instance = fontProvider;
        if( instance != null )
        {
            FontHelper.addChangeListener( instance );
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the fonts installed in this computer and fonts that were added or embedded.
     */
    @Override
    public List<FontFamily> getAvailableFonts()
    {
        List<FontFamily> fonts = availableFonts;
        if( fonts == null )
        {
            synchronized( this )
            {
                // The field is checked again under the lock so that threads waiting here do not
                // load the list a second time.
                fonts = availableFonts;
                if( fonts == null )
                {
                    fonts = loadAvailableFonts();
                    availableFonts = fonts;
                }
            }
        }
        return fonts;
    }

    /**
     * Get a list with all available font families in this system. The list is sorted after localized name
     * of the fonts.
     * 
     * @return A list with all font families.
     */
    protected List<FontFamily> loadAvailableFonts()
    {
        List<FontFamily> availableFonts = FontHelper.getFontFamilies();
        // The list is copied before system fonts are added, so isEmbeddedFont is true only for
        // families that came from FontHelper.
        embeddedFamilies = new ArrayList<FontFamily>( availableFonts );
        if( useSystemFonts() )
        {
            Font[] allFonts = graphicsEnvironment.getAllFonts();
            for( Font font : allFonts )
            {
                // Each font is matched by its English family name against the name or localized
                // name of the families found so far, so further faces of the same family reuse one
                // entry.
                int indexOfFamily =
                    indexOfFamily( availableFonts, font.getFamily( Locale.ENGLISH ) );
                if( indexOfFamily == -1 )
                {
                    // A family created here is marked as installed at once.
                    FontFamily newFamily = new FontFamily( font.getFamily(), font.getFamily( Locale.ENGLISH ) );
                    newFamily.setInstalledInSystem();
                    availableFonts.add( newFamily );
                } else
                {
                    availableFonts.get( indexOfFamily ).setInstalledInSystem();
                }
            }
            for( int i = 0; i < availableFonts.size(); i++ )
            {
                // fonts that are not installed in the system are registered from their font file
                FontFamily family = availableFonts.get( i );
                // Families created from system fonts above are marked as installed, so
                // registration skips them.
                if( !family.isInstalledInSystem() )
                {
                    registerFontFile( family );
                }
            }
        } else
        {
            // The Java fonts are appended without a duplicate check, so a FontHelper family with
            // the same name as a Java font appears twice.
            availableFonts.addAll( JAVA_FONTS );
        }
        // Collections.sort is stable, so families with equal localized names keep their insertion
        // order.
        Collections.sort( availableFonts, new LocalizedNameComparator() );
        return availableFonts;
    }

    /**
     * Returns true if fonts installed on the system should by used. If false is returned only the java fonts are
     * returned.
     * 
     * @return true if the system fonts installed on the system should by used.
     */
    protected boolean useSystemFonts()
    {
        return ReferenceHelper.getSettings().isUseSystemFonts();
    }

    /**
     * Registers the font file of the family in the local graphics environment, if the Java version is 1.6 or later and
     * the path of the font file is known.
     * 
     * @param family the font family to register
     */
    private void registerFontFile( FontFamily family )
    {
        // GraphicsEnvironment.registerFont exists only since Java 6.
        if( JavaUtils.getJavaVersion() >= 1.6 )
        {
            String path = family.getFontPath();
            try
            {
                if( path != null )
                {
                    // The font is registered in the local graphics environment, not in the one
                    // passed to the constructor.
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont( Font.createFont( Font.TRUETYPE_FONT, new File( path ) ) );
                }
            } catch( Throwable t )
            {
                // Any failure is only logged, so one broken file does not stop the list from
                // loading.
                BaseUtils.printStackTrace( t );
            }
        }
    }

    /**
     * Get the index of the family name. Checks for name or localized-name.
     * 
     * @param availableFonts where the index is searched.
     * @param family the name of the font family to search. The search is case-insensitive
     * @return the index of the list where the font family can be found. If the font coudn't be found -1 is returned.
     */
    private static int indexOfFamily( List<FontFamily> availableFonts, String family )
    {
        for( int i = 0; i < availableFonts.size(); i++ )
        {
            if( availableFonts.get( i ).getName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        // This second pass makes a match on name win over an earlier match on localized name.
        for( int i = 0; i < availableFonts.size(); i++ )
        {
            if( availableFonts.get( i ).getLocalizedName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the name of the default font, which is used when no font is set.
     * 
     * @return the name of the default font
     */
    @Override
    public String getDefaultFont()
    {
        return defaultFontName;
    }

    /**
     * True if the font was embedded, false if the font is installed in the system.
     * 
     * @param font the font family
     * @return true, if the font was embedded, else false if the font is installed
     */
    @Override
    public boolean isEmbeddedFont( FontFamily font )
    {
        // The list is empty until the first load, so this returns false before getAvailableFonts
        // has run.
        return embeddedFamilies.contains( font );
    }

    /**
     * Writes all font families in a XML format that contain the names and if one of this font should use Symbolic
     * characters codes.
     * 
     * @param outputStream where the list is written.
     */
    public void writeFontListToOutputStream( ByteArrayOutputStream outputStream )
    {
        // This call loads the list if it is not loaded yet.
        List availableFonts = getAvailableFonts();
        DocumentBuilder builder;
        try
        {
            builder = ReferenceHelper.newDocumentBuilderFactory().newDocumentBuilder();
        } catch( ParserConfigurationException e1 )
        {
            throw new IllegalStateException( e1 );
        }
        Document doc = builder.newDocument();
        Element fontsElement = doc.createElement( "Fonts" );
        doc.appendChild( fontsElement );
        for( FontFamily font : (List<FontFamily>)availableFonts )
        {
            Element fontElement = doc.createElement( "Font" );
            // getLocalizedName falls back to name, so the attribute is set even when there is no
            // localized name.
            fontElement.setAttribute( "localized-name", font.getLocalizedName() );
            fontElement.setAttribute( "name", font.getName() );
            fontElement.setAttribute( "embedded", font.isEmbedded() + "" );
            fontElement.setAttribute( "installed", font.isInstalledInSystem() + "" );
            fontElement.setAttribute( "symbolic", font.isSymbolicFont() + "" );
            fontsElement.appendChild( fontElement );
        }
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try
        {
            Transformer transformer = transformerFactory.newTransformer();
            OutputStreamWriter writer = new OutputStreamWriter( outputStream, "UTF8" );
            transformer.transform( new DOMSource( doc ), new StreamResult( writer ) );
        } catch( TransformerConfigurationException e )
        {
            // Failures are logged, not thrown, so the stream may be left empty or partly written.
            BaseUtils.error( e );
        } catch( UnsupportedEncodingException e )
        {
            BaseUtils.error( e );
        } catch( TransformerException e )
        {
            BaseUtils.error( e );
        }
    }

}
