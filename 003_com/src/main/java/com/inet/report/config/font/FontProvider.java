package com.inet.report.config.font;

import com.inet.lib.util.JavaUtils;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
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
 * Provides all available fonts. This implementation provides the system fonts if "UseNativeFonts" is enabled.
 * In this case the font list is extended by a custom document embedded font list, too.
 */
public class FontProvider implements IFontProvider {

    /**
     * Used whenever the configuration has no "defaultFont.name" entry.
     */
    private static final String DEFAULT_FONT = "SansSerif";

    /**
     * Created when the class loads. The constructor registers it with the configuration manager,
     * so that manager must be usable at that point.
     */
    private static FontProvider instance = new FontProvider( ConfigurationManager.getInstance(), GraphicsEnvironment.getLocalGraphicsEnvironment() );

    private final ConfigurationManager configurationManager;

    private String defaultFontName = DEFAULT_FONT;

    private GraphicsEnvironment graphicsEnvironment;

    private List<FontFamily> embeddedFonts = new ArrayList<FontFamily>();

    private List<FontFamily> availableFonts;

    private boolean useNativeFonts;

    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    private static final String[] javaFontNames = new String[]{ "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };

    /**
     * The five logical Java font names. Each is built with the same name twice, so none has a
     * localized name. loadFonts returns this shared list itself when native fonts are off.
     */
    private static final List<FontFamily> javaFonts = new ArrayList<FontFamily>() {

        {
            for( final String fontName : javaFontNames ) {
                add( new FontFamily( fontName, fontName ) );
            }
        }
    };

    /**
     * Registers this provider as a configuration listener before the graphics environment is
     * assigned. It is package-private so that another instance can be built and installed with
     * setInstance.
     */
    FontProvider( ConfigurationManager configurationManager, GraphicsEnvironment graphicsEnvironment ) {
        this.configurationManager = configurationManager;
        this.configurationManager.addConfigurationChangeListener( this );
        this.graphicsEnvironment = graphicsEnvironment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent event ) {
        // Only changes to the current configuration matter. Fonts are reloaded and listeners
        // notified only when the UseNativeFonts flag actually flips. The default font name is
        // refreshed on every change. A missing flag reads as false, because Boolean.valueOf(null)
        // is false.
        if( !event.isCurrentConfiguration() ) {
            return;
        }
        String general = "UseNativeFonts";
        String useNatives = "False";
        ConfigurationManager cm = ConfigurationManager.getInstance();
        String name = event.getChangedConfigurationName();
        Configuration config = cm.get( event.getChangedConfigurationScope(), name );
        if( config != null ) {
            // Use NativeFonts
            useNatives = config.get( general );
            if( useNativeFonts != Boolean.valueOf( useNatives ).booleanValue() ) {
                useNativeFonts = Boolean.valueOf( useNatives ).booleanValue();
                availableFonts = loadFonts();
                // Listeners are notified in the order they were added. Each one gets its own
                // event.
                for( int i = 0; i < changeListeners.size(); i++ ) {
                    changeListeners.get( i ).stateChanged( new ChangeEvent( ConfigurationManager.getInstance() ) );
                }
            }
            // Default font name
            final String value = config.get( "defaultFont.name" );
            defaultFontName = value == null ? DEFAULT_FONT : value;
        }
    }

    /**
     * Gets the instance of this manager.
     * 
     * @return the instance of this manager
     */
    public static FontProvider getInstance() {
        return instance;
    }

    /**
     * Set the instance of the provider.
     * 
     * @param newInstance the new instance
     */
    static void setInstance( FontProvider newInstance ) {
        instance = newInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FontFamily> getAvailableFonts() {
        // Loaded on the first call. Later calls return the same list until a UseNativeFonts flip
        // reloads it.
        if( availableFonts == null ) {
            availableFonts = loadFonts();
        }
        return availableFonts;
    }

    /**
     * Loads all available fonts. The result is cached by getAvailableFonts.
     * 
     * @return all fonts.
     */
    protected List<FontFamily> loadFonts() {
        // Also resets the default font name, so the first load picks it up even if no
        // configuration event has arrived.
        Configuration configuration = configurationManager.getCurrent();
        String defaultFont = configuration.get( "defaultFont.name" );
        defaultFontName = defaultFont == null ? DEFAULT_FONT : defaultFont;
        useNativeFonts = Boolean.valueOf( configuration.get( "UseNativeFonts" ) ).booleanValue();
        if( useNativeFonts ) {
            // Get the List of the embedded fonts.
            List<FontFamily> fontFamilies = FontUtil.getFontFamilies( true );
            // A copy is taken before system fonts are appended, so isEmbeddedFont matches only
            // fonts from FontUtil. The FontFamily objects are shared, so flags set below are
            // visible through this copy too.
            embeddedFonts = new ArrayList<FontFamily>( fontFamilies );

            // get all installed Fonts and check if the embedded font is installed
            Font[] installedFonts = graphicsEnvironment.getAllFonts();
            for( Font installedFont : installedFonts ) {
                // getAllFonts returns one Font per face, for example a regular and a bold face of
                // one family. The second face finds the entry added for the first and only sets
                // its installed flag, so each family appears once.
                int index = indexOfFamily( fontFamilies, installedFont.getFamily( Locale.ENGLISH ) );
                // If the Font is not in the list of embedded fonts --> add the font to the list.
                if( index == -1 ) {
                    // Stored with the default-locale family name as localized name and the English
                    // one as name, so later faces match by name first.
                    FontFamily fontFamily = new FontFamily( installedFont.getFamily(), installedFont.getFamily( Locale.ENGLISH ) );
                    fontFamily.setInstalledInSystem();
                    fontFamilies.add( fontFamily );
                } else {
                    // set the installed flags to true if its installed in the system
                    fontFamilies.get( index ).setInstalledInSystem();
                }
            }

            // Families appended from the system are only flagged installed if a later face of the
            // same family matched them. Their font path is unset, so registerFont does nothing for
            // them.
            for( int fontIndex = 0; fontIndex < fontFamilies.size(); fontIndex++ ) {
                FontFamily fontFamily = fontFamilies.get( fontIndex );
                // register the "not installed" font if available
                if( !fontFamily.isInstalledInSystem() )
                    registerFont( fontFamily );
            }

            // sort the font list
            Collections.sort( fontFamilies, new LocalizedNameComparator() );
            return fontFamilies;
        } else {
            // use java fonts instead
            return javaFonts;
        }
    }

    /**
     * Registers the font file of the given font family in the local graphics environment. Errors are printed and
     * otherwise ignored.
     * 
     * @param fontFile the font family whose font file is registered
     */
    private void registerFont( final FontFamily fontFile ) {
        // GraphicsEnvironment.registerFont exists only from Java 1.6. It is looked up by
        // reflection and skipped on older runtimes.
        if(JavaUtils.getJavaVersion() >= 1.6) {
            String fontPath = fontFile.getFontPath();
            try {
                if( fontPath != null ) {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    // The file is read as TrueType. Any failure is printed and the family stays
                    // unregistered, without stopping the load.
                    Font actualFont = Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) );

                    // registerFont is called via reflection
                    Method registerFont = GraphicsEnvironment.class.getMethod( "registerFont", Font.class );
                    registerFont.invoke( ge, actualFont );
                }
            } catch( FileNotFoundException fontNotFound ) {
                fontNotFound.printStackTrace();
            } catch( IOException e ) {
                e.printStackTrace();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Case-insensitive search. A match on name anywhere in the list wins over a match on localized
     * name. Returns -1 when neither matches.
     */
    private static int indexOfFamily( List<FontFamily> fontFamilies, String name ) {
        for( int i = 0; i < fontFamilies.size(); i++ ) {
            if( fontFamilies.get( i ).getName().equalsIgnoreCase( name ) ) {
                return i;
            }
        }
        for( int i = 0; i < fontFamilies.size(); i++ ) {
            if( fontFamilies.get( i ).getLocalizedName().equalsIgnoreCase( name ) ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getDefaultFont() {
        return defaultFontName;
    }

    private static class LocalizedNameComparator implements Comparator<FontFamily> {

        @Override
        public int compare( FontFamily o1, FontFamily o2 ) {
            // Sorts by displayed name, ignoring case.
            return o1.getLocalizedName().compareToIgnoreCase( o2.getLocalizedName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmbeddedFont( FontFamily fontFamily ) {
        // Compared with equals, so case-insensitive on both names. The list is empty until fonts
        // are loaded with native fonts enabled.
        return embeddedFonts.contains( fontFamily );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChangeListener( final ChangeListener listener ) {
        changeListeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChangeListener( final ChangeListener listener ) {
        changeListeners.remove( listener );
    }

    @Override
    public boolean isJavaFont( final FontFamily fontfamily ) {
        // Matches only the five logical names, and only when the localized name equals the name,
        // ignoring case.
        return javaFonts.contains( fontfamily );
    }

    /**
     * Will write a XML document to outputStream in following structure: <p>
     * Root Tag: 'Fonts' will contain every available font <p>
     * each font is stored in a 'Font' Tag with the following Attributes: <p>
     * 1. 'localized-name'        the fonts localizedName <p>
     * 2. 'name'                  the fonts name <p>
     * 3. 'embedded'              flag if font is a Embedded Font <p>
     * 4. 'installed'             flag if font is installed on this system <p>
     * 5. 'symbolic'              flag if font has symbolic character mapping <p>
     */
    public void writeFontListToOutputStream( final ByteArrayOutputStream byteArrayOutputStream ) {
        // Loads the font list if it is not cached yet.
        final List<FontFamily> fonts = getAvailableFonts();
        DocumentBuilder dParser = null;
        try {
            dParser = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder();
        } catch( ParserConfigurationException e ) {
            // A missing XML parser is treated as fatal. Errors while writing the XML below are
            // printed only.
            throw new IllegalStateException( e );
        }
        Document outputDoc = dParser.newDocument();
        Element root = outputDoc.createElement( "Fonts" );
        outputDoc.appendChild( root );

        for( FontFamily fontFamily : fonts ) {
            Element font = outputDoc.createElement( "Font" );
            font.setAttribute( "localized-name", fontFamily.getLocalizedName() );
            font.setAttribute( "name", fontFamily.getName() );
            // Flags are written as "true" or "false".
            font.setAttribute( "embedded", fontFamily.isEmbedded() + "" );
            font.setAttribute( "installed", fontFamily.isInstalledInSystem() + "" );
            font.setAttribute( "symbolic", fontFamily.isSymbolicFont() + "" );
            root.appendChild( font );
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            final OutputStreamWriter writer = new OutputStreamWriter( byteArrayOutputStream, "UTF8" );
            DOMSource source = new DOMSource( outputDoc );
            StreamResult result = new StreamResult( writer );
            transformer.transform( source, result );
        } catch( TransformerConfigurationException e1 ) {
            BaseUtils.printStackTrace( e1 );
        } catch( UnsupportedEncodingException e1 ) {
            BaseUtils.printStackTrace( e1 );
        } catch( TransformerException e1 ) {
            BaseUtils.printStackTrace( e1 );
        }
    }
}
