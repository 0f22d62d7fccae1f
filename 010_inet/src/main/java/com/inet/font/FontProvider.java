package com.inet.font;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;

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
 * This is the default implementation of the font provider. A module can install a custom provider to report different
 * fonts.
 */
@InternalApi
public class FontProvider extends AbstractFontProvider implements ChangeListener
{
        private static FontProvider instance;

        /**
         * The global instance is created during class loading and registered with FontManager at
         * once. Loading this class therefore needs a local graphics environment.
         */
        static
        {
            setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
        }

        private String defaultFont            = DEFAULT_FONT;

        /**
         * The font environment.
         */
        private GraphicsEnvironment graphicsEnvironment;

        /**
         * Contains all embedded font families.
         */
        private List<FontFamily>    embeddedFonts     = new ArrayList<FontFamily>();
        /**
         * Contains all available font families, sorted by the localized name.
         */
        private volatile List<FontFamily>    availableFonts;

        FontProvider( GraphicsEnvironment grafiEnvi )
        {
            this.graphicsEnvironment = grafiEnvi;
        }

        /**
         * a font refresh was demanded we reload the font structure and report a refresh
         */
        @Override
        public void stateChanged( ChangeEvent e )
        {
            // Only a provider that has already loaded its list drops it and tells its own
            // listeners. Before the first load there is nothing to invalidate, so no event is
            // fired.
            if(availableFonts != null)
            {
                availableFonts = null;
                fireChangeEvent();
            }
        }

        /**
         * Get the global fontprovider instance.
         * 
         * @return the global fontprovider instance.
         */
        public static FontProvider getInstance()
        {
            return instance;
        }

        /**
         * Set a custom fontprovider instance.
         * 
         * @param fontProvider the custom instance.
         */
        static void setInstance( FontProvider fontProvider )
        {
            // The old instance is unregistered first, so that only the current provider receives
            // FontManager refresh events. Passing null leaves no provider registered.
            if( instance != null )
            {
                FontManager.removeChangeListener( instance );
            }
            instance = fontProvider;
            if( instance != null )
            {
                FontManager.addChangeListener( instance );
            }
        }

        /**
         * Get all available fonts.
         * 
         * @return all available fonts.
         */
        @Override
        public List<FontFamily> getAvailableFonts()
        {
            // This is a double-checked lazy load on a volatile field, read once into a local,
            // because stateChanged can reset it to null at any time.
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
         * Load the available fonts.
         * 
         * @return all available fonts.
         */
        protected List<FontFamily> loadAvailableFonts()
        {
            List<FontFamily> families;

            families = FontManager.getFontFamilies();

            // The registry's families are copied before system fonts are added. That copy is the
            // set isEmbeddedFont() checks against.
            embeddedFonts = new ArrayList<FontFamily>( families );
            if( shouldScanSystemFonts() )
            {
                Font[] allFonts = graphicsEnvironment.getAllFonts();

                for( Font ft : allFonts )
                {
                    // A system font is matched by its English family name, first against family
                    // names and then against localized names, ignoring case.
                    int index = indexOfFamily( families, ft.getFamily( Locale.ENGLISH ) );
                    if( index == -1 )
                    {
                        // A new entry takes the default-locale family name as its localized name.
                        // The constructor drops it again when it equals the English name.
                        FontFamily family = new FontFamily( ft.getFamily(), ft.getFamily( Locale.ENGLISH ) );
                        family.setInstalledInSystem();
                        families.add( family );
                    }
                    else
                    {
                        families.get( index ).setInstalledInSystem();
                    }
                }
                // This loop runs after all system fonts have been matched. Only registry families
                // without a system match have their font file registered, so that Java can render
                // them.
                for( int i = 0; i < families.size(); i++ )
                {
                    FontFamily fontFamily = families.get( i );
                    if( !fontFamily.isInstalledInSystem() )
                    {
                        registerFontFile( fontFamily );
                    }
                }
            }
            else
            {
                // Without a system scan, only the logical Java families are added.
                // isInstalledInSystem() stays false for every entry in that case.
                families.addAll( JAVA_FONTS );
            }
            // The list is sorted by the case-insensitive localized name, which is the order the
            // XML list uses.
            Collections.sort( families, new LocalizedNameComparator() );
            return families;
        }

        /**
         * Get a flag if the local system font environment should be scanned for fonts.
         * 
         * @return true if the local font environment should be scanned for fonts. <br>
         *         This implementation returns the value of
         *         {@link com.inet.font.FontUtils.FontEnvironment#isSystemFontAvailable()} of the current environment.
         */
        protected boolean shouldScanSystemFonts()
        {
            return FontUtils.getEnvironment().isSystemFontAvailable();
        }

        /**
         * Register the font file of a font family at the local graphics environment.
         * 
         * @param fontFam font family with family name and localized name, enriched by font path.
         */
        private void registerFontFile( FontFamily fontFam )
        {
            String fontPath = fontFam.getFontPath();
            try
            {
                if( fontPath != null )
                {
                    // A family without a font path is skipped without any message. Any failure,
                    // including an Error, is logged, and registration goes on with the next
                    // family.
                    Font memFont = Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) );
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont( memFont );
                }
            }
            catch( Throwable e )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( fontPath );
                }
                LogManager.getApplicationLogger().error( e );
            }
        }

        /**
         * Find the index of a font family in the given list of fonts.
         * 
         * @param families list of fonts
         * @param familyName the name of the found font family.
         * @return the index of the font family in the list, or -1 if the given family name couldn't be found in this
         *         list.
         */
        private static int indexOfFamily( List<FontFamily> families, String familyName )
        {
            for( int i = 0; i < families.size(); i++ )
            {
                // Family names are searched before localized names. A family-name match wins over
                // an earlier entry whose localized name is equal.
                if( ((FontFamily)families.get( i )).getName().equalsIgnoreCase( familyName ) )
                {
                    return i;
                }
            }
            // check the local family names
            for( int i = 0; i < families.size(); i++ )
            {
                if( ((FontFamily)families.get( i )).getLocalizedName().equalsIgnoreCase( familyName ) )
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public String getDefaultFont()
        {
            return this.defaultFont;
        }

        @Override
        public boolean isEmbeddedFont( FontFamily fontFamily )
        {
            // This checks against the snapshot taken in loadAvailableFonts. It stays empty until
            // the first load, and equality is by name ignoring case.
            return embeddedFonts.contains( fontFamily );
        }

        /**
         * fill and write the available fonts to the output stream
         * 
         * @param bos stream where the font list xml is written to.
         */
        public void writeFontListToOutputStream( ByteArrayOutputStream bos )
        {
            // Calling this can trigger the full font load.
            List<FontFamily> fonts = getAvailableFonts();

            DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
            DocumentBuilder db = null;
            try
            {
                db = dbf.newDocumentBuilder();
            }
            catch( ParserConfigurationException ex2 )
            {
                // A parser configuration failure is turned into an unchecked exception.
                // Transformer failures further down are only logged, which leaves the stream empty
                // or partly written.
                throw new IllegalStateException( ex2 );
            }

            Document doc = db.newDocument();
            Element rootElement = doc.createElement( "Fonts" );
            doc.appendChild( rootElement );

            for( FontFamily font : fonts )
            {
                Element fontNode = doc.createElement( "Font" );

                fontNode.setAttribute( "localized-name", font.getLocalizedName() );
                fontNode.setAttribute( "name", font.getName() );
                // Booleans are written as the strings "true" or "false".
                fontNode.setAttribute( "embedded", font.isEmbedded() + "" );
                fontNode.setAttribute( "installed", font.isInstalledInSystem() + "" );
                fontNode.setAttribute( "symbolic", font.isSymbolicFont() + "" );

                rootElement.appendChild( fontNode );
            }

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer;
            try
            {
                transformer = transFactory.newTransformer();

                OutputStreamWriter bos8 = null;
                // The writer is not flushed here. Its buffered bytes may not reach bos.
                bos8 = new OutputStreamWriter( bos, "UTF8" );
                transformer.transform( new DOMSource( doc ), new StreamResult( bos8 ) );
            }
            catch( TransformerConfigurationException ex )
            {
                LogManager.getApplicationLogger().error( ex );
            }
            catch( UnsupportedEncodingException ex )
            {
                LogManager.getApplicationLogger().error( ex );
            }
            catch( TransformerException ex )
            {
                LogManager.getApplicationLogger().error( ex );
            }
        }

        private static class LocalizedNameComparator implements Comparator<FontFamily>
        {

            public LocalizedNameComparator()
            {
                super();
            }

            public int compareNames( FontFamily o1, FontFamily o2 )
            {
                return o1.getLocalizedName().compareToIgnoreCase( o2.getLocalizedName() );
            }

            @Override
            public int compare( FontFamily o1, FontFamily o2 )
            {
                return compareNames( o1, o2 );
            }
        }
    }
