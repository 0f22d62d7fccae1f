package com.inet.report.config.font;

import com.inet.lib.util.JavaUtils;
import com.inet.report.BaseUtils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
 * This class is used to list the names of fonts which are available.
 * 
 * @see AbstractFontProvider
 */
public class FontProvider extends AbstractFontProvider implements ChangeListener
{

    private static FontProvider instance;

    private String defaultFontName = AbstractFontProvider.DEFAULT_FONT;

    private GraphicsEnvironment graphicsEnv;

    private List<FontFamily> embeddedFonts = new ArrayList<FontFamily>();

    private volatile List<FontFamily> availableFonts;

    static
    {
        // The shared instance is created once at class load from the local graphics environment
        // and subscribed to FontRegistry changes.
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    /**
     * @param graphicsEnv The GraphicsEnvironment from which to get the fonts
     */
    FontProvider( GraphicsEnvironment graphicsEnv )
    {
        this.graphicsEnv = graphicsEnv;
    }

    /**
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged( ChangeEvent e )
    {
        // Clears the cache only if it was loaded, so listeners are notified just once per loaded
        // list, and the next getAvailableFonts reloads it.
        if( availableFonts != null )
        {
            availableFonts = null;
            fireChangeEvent();
        }
    }

    /**
     * Returns an instance of the FontProvider using the default GraphicsEnvironment.
     * 
     * @return an instance of {@link FontProvider}
     */
    public static FontProvider getInstance()
    {
        return instance;
    }

    /**
     * @param instance the FontProvider instance
     */
    static void setInstance( FontProvider instance )
    {
        // The previous instance is unsubscribed first so that replaced providers no longer receive
        // registry events.
        if( FontProvider.instance != null )
        {
            FontRegistry.removeChangeListener( FontProvider.instance );
        }
        FontProvider.instance = instance;
        if( instance != null )
        {
            FontRegistry.addChangeListener( instance );
        }
    }

    /*
     * @see com.inet.report.config.font.AbstractFontProvider#getAvailableFonts()
     */
    @Override
    public List<FontFamily> getAvailableFonts()
    {
        // Double-checked lazy loading: only the first caller loads, others reuse the list until
        // stateChanged clears it.
        List<FontFamily> fonts = availableFonts;
        if( fonts == null )
        {
            synchronized( this )
            {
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
     * Loads the list of available fonts. If the option for using the system fonts is false, only JAVA fonts are
     * returned.
     * 
     * @return a list of fonts. The elements in the list are {@link FontFamily} elements.
     */
    protected List<FontFamily> loadAvailableFonts()
    {
        boolean useSystemFonts = isUseSystemFonts();
        // Registry families are loaded first so that system fonts with the same family name are
        // merged into them rather than added twice.
        List<FontFamily> list = FontRegistry.getFontFamilies( true );
        // A copy taken before system fonts are added, so isEmbeddedFont is true only for registry
        // fonts.
        embeddedFonts = new ArrayList<FontFamily>( list );
        if( useSystemFonts )
        {
            for( Font font : graphicsEnv.getAllFonts() )
            {
                // Matching is by the English family name, so a system font whose localized name
                // differs still merges with a registry entry.
                int pos = findFontIndex( list, font.getFamily( Locale.ENGLISH ) );
                if( pos == -1 )
                {
                    // The localized family name goes first; for example, a font whose localized
                    // and English family names match keeps no localized name.
                    FontFamily family = new FontFamily( font.getFamily(), font.getFamily( Locale.ENGLISH ) );
                    family.setInstalledInSystem();
                    list.add( family );
                }
                else
                {
                    FontFamily embedded = list.get( pos );
                    embedded.setInstalledInSystem();
                }
            }
            // Only registry families not found among system fonts have their files registered with
            // the graphics environment; system-only entries have no font path and are skipped.
            for( int i = 0; i < list.size(); i++ )
            {
                FontFamily embedded = list.get( i );
                if( !embedded.isInstalledInSystem() )
                {
                    registerFontFile( embedded );
                }
            }
        }
        else
        {
            // Without system fonts, the five Java logical families are added beside registry
            // fonts; no duplicate check is made here.
            list.addAll( JAVA_FONTS );
        }
        // Sorting uses the display name ignoring case, so the order matches what a user sees.
        Collections.sort( list, new LocalizedNameComparator() );
        return list;
    }

    /**
     * Is used by {@link #loadAvailableFonts()} to determine if the system fonts or only JAVA fonts should be returned.
     * This is a hook for override in case a subclass uses a different mechanism.
     * 
     * @return true if the configuration allows the use of system fonts.
     */
    protected boolean isUseSystemFonts()
    {
        return ConfigUtils2.getConfig().useSystemFonts();
    }

    /**
     * Call {@link GraphicsEnvironment#registerFont(Font)} in case the font is embedded. This only works with Java 6 and
     * up.
     * 
     * @param fontFamily font that should be registered
     */
    private void registerFontFile( FontFamily fontFamily )
    {
        // registerFont does not exist before Java 6; on older versions the font stays
        // unregistered.
        if( JavaUtils.getJavaVersion() >= 1.6 )
        {
            String fontPath = fontFamily.getFontPath();
            try
            {
                if( fontPath != null )
                {
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(
                                                                                   Font.createFont( Font.TRUETYPE_FONT,
                                                                                                    new File( fontPath ) ) );
                }
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Scans the given list of font families for the given font name
     * 
     * @param fontFamilies the list of font families to scan
     * @param fontName the name of the font to look for
     * @return the index of the font in the given list or -1 if the font name is not found
     */
    private static int findFontIndex( List<FontFamily> fontFamilies, String fontName )
    {
        // Names are searched before localized names, so an exact family name match wins over a
        // localized one.
        for( int i = 0; i < fontFamilies.size(); i++ )
        {
            FontFamily fontFamily = fontFamilies.get( i );
            if( fontFamily.getName().equalsIgnoreCase( fontName ) )
            {
                return i;
            }
        }
        for( int i = 0; i < fontFamilies.size(); i++ )
        {
            FontFamily fontFamily = fontFamilies.get( i );
            if( fontFamily.getLocalizedName().equalsIgnoreCase( fontName ) )
            {
                return i;
            }
        }
        return -1;
    }

    /*
     * @see com.inet.report.config.font.AbstractFontProvider#getDefaultFont()
     */
    @Override
    public String getDefaultFont()
    {
        return defaultFontName;
    }

    @Override
    public boolean isEmbeddedFont( FontFamily fontFamily )
    {
        return embeddedFonts.contains( fontFamily );
    }

    /**
     * Writes the list of available fonts as XML in UTF-8 to the given stream.
     * 
     * @param baos the target stream
     */
    public void writeFontListToOutputStream( ByteArrayOutputStream baos )
    {
        List<FontFamily> list = getAvailableFonts();

        Document doc = null;
        try
        {
            DocumentBuilderFactory docBuilderFactory = ConfigUtils2.newDocumentBuilderFactory();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
        }
        catch( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }

        Element element = doc.createElement( "Fonts" );
        doc.appendChild( element );

        for( FontFamily fontFamily : list )
        {
            Element fontNode = doc.createElement( "Font" );
            fontNode.setAttribute( "localized-name", fontFamily.getLocalizedName() );
            fontNode.setAttribute( "name", fontFamily.getName() );
            fontNode.setAttribute( "embedded", fontFamily.isEmbedded() + "" );
            fontNode.setAttribute( "installed", fontFamily.isInstalledInSystem() + "" );
            fontNode.setAttribute( "symbolic", fontFamily.isSymbolicFont() + "" );
            element.appendChild( fontNode );
        }

        TransformerFactory transfac = TransformerFactory.newInstance();
        try
        {
            Transformer trans;
            trans = transfac.newTransformer();
            // The writer is flushed after the transform so that output buffered in it reaches
            // the stream.
            OutputStreamWriter writer = new OutputStreamWriter( baos, "UTF8" );
            StreamResult result = new StreamResult( writer );
            DOMSource source = new DOMSource( doc );
            trans.transform( source, result );
            writer.flush();
        }
        catch( TransformerConfigurationException e )
        {
            BaseUtils.error( e );
        }
        catch( UnsupportedEncodingException e )
        {
            BaseUtils.error( e );
        }
        catch( TransformerException e )
        {
            BaseUtils.error( e );
        }
        catch( IOException e )
        {
            BaseUtils.error( e );
        }
    }

    /**
     * Compares the display name of {@link FontFamily} elements ignoring the case.
     */
    private static class LocalizedNameComparator implements Comparator<FontFamily>
    {

        /**
         * Compares two {@link FontFamily} by the {@link FontFamily#getLocalizedName()}.
         * 
         * @param f0 a {@link FontFamily}.
         * @param f1 another {@link FontFamily}.
         * @return the result of {@link String#compareToIgnoreCase(String)} on the localized names.
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare( FontFamily f0, FontFamily f1 )
        {
            return f0.getLocalizedName().compareToIgnoreCase( f1.getLocalizedName() );
        }
    }

}
