package com.inet.report.translation;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.LocaleUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportStartup;
import com.inet.report.parser.RFReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.inet.report.parser.RfFileStore;

/**
 * Helper class for Translation support in OEM's.
 */
@PublicApi
public class Translations implements Serializable
{
    /**
     * Keys are the part of a stored name between "Resources/translation" and ".properties", for
     * example "_de_DE" or "_de", and "" for the default translation. Values are the raw properties
     * file bytes.
     */
    private final Hashtable<String, byte[]> translations = new Hashtable<String, byte[]>();
    private boolean useParagraph;
    private String resourceBundleName;

    /**
     * Create the translation from a reader.
     *
     * @param rfr reader that we have read
     */
    Translations( RFReader rfr )
    {
        if( rfr == null )
        {
            return;
        }
        for( Map.Entry<String, byte[]> entry : rfr.getNameToData().entrySet() )
        {
            String key = entry.getKey();
            // For example "Resources/translation_de.properties" becomes "_de", and
            // "Resources/translation.properties" becomes "". Entries that are not translation
            // files give null and are left out.
            key = toTranslationKey( key );
            if( key != null )
            {
                translations.put( key, entry.getValue() );
            }
        }

        // Options are read from their own data block of the reader, separately from the
        // translation entries above.
        loadOptions( rfr );
    }

    /**
     * Load the translation options from the reader. These options are saved with the rf file.
     *
     * @param rfr reader that we have read
     */
    private void loadOptions( RFReader rfr )
    {
        // Without stored options, useParagraph stays false and resourceBundleName stays null.
        final byte[] options = rfr.getTranslationOptions();
        if( options != null )
        {
            try
            {
                final ByteArrayInputStream in = new ByteArrayInputStream( options );
                final DocumentBuilder documentBuilder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
                final Document doc = documentBuilder.parse( in );
                final Element optionElement = doc.getDocumentElement();
                final NodeList childs = optionElement.getChildNodes();
                // Only element children are looked at, and unknown element names are ignored. The
                // namespace is not checked, because matching is by node name alone.
                for( int i = 0; i < childs.getLength(); i++ )
                {
                    final Node node = childs.item( i );
                    if( node.getNodeType() == Node.ELEMENT_NODE )
                    {
                        final String name = node.getNodeName();
                        final String text = node.getTextContent();
                        if( name.equals( "UseParagraph" ) )
                        {
                            this.useParagraph = Boolean.parseBoolean( text );
                        }
                        else if( name.equals( "ResourceBundle" ) )
                        {
                            this.resourceBundleName = text;
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // A parse error is only logged. Options read before the failure stay set, and the
                // object is still usable.
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Get the main bundle by locale. If there is no bundle for the current language, then the standard language will
     * be returned.
     *
     * @param language is a Locale object
     * @return ResourceBundle containing translations
     */
    public ResourceBundle getResourceBundle( Locale language )
    {
        // The order of addBundle calls sets precedence: the report's own translation first, then
        // the named Java bundle, then the default locale bundle.
        CompositeBundle compResource = new CompositeBundle();
        String key = findBundleKey( language );
        if( key != null )
        {
            try
            {
                // The locale is taken from the matched key rather than the requested one. For
                // example, a request for de_DE that falls back to "_de" gives locale de.
                Locale locale = toLocale( key );
                ResourceBundle reportResource = new LocalizedBundle( new ByteArrayInputStream( translations.get( key ) ),
                                                                     locale );
                compResource.addBundle( reportResource );
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e ); // log an unlikely error
                // A read failure returns null for the whole lookup rather than continuing with the
                // other bundles.
                return null;
            }
        }

        // the resource bundle name is set
        if( resourceBundleName != null && resourceBundleName.length() > 0 )
        {
            try
            {
                compResource.addBundle( LoaderUtils.getBundle( resourceBundleName, language, this ) );
            }
            catch( Exception e )
            {
                // A missing or unloadable named bundle is only logged, so the report translation
                // and default bundle still apply.
                BaseUtils.printStackTrace( e );
            }
        }

        // add the default translation
        compResource.addBundle( ReportStartup.getLocaleBundle( language ) );

        // This happens only when none of the three sources gave a bundle.
        if( compResource.size() == 0 )
        {
            return null;
        }
        return compResource;
    }

    /**
     * Get the translation object by Locale.
     *
     * @param language is the Locale object with the language to search for.
     * @return the properties with the translation or null if it is the main language and no translation will exist or it
     *         can't be loaded.
     */
    public Properties getTranslation( Locale language )
    {
        // This uses the same fallback as getResourceBundle, so de_DE can return the "_de" or the
        // "" (default) properties.
        String key = findBundleKey( language );
        if( key == null )
        {
            return null;
        }
        byte[] propertyData = translations.get( key );
        if( propertyData != null )
        {
            try
            {
                Properties mainTranslation = new Properties();
                mainTranslation.load( new ByteArrayInputStream( propertyData ) );
                return mainTranslation;
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e ); // log an unlikely error
                return null;
            }
        }
        return null;
    }

    /**
     * Set the translation with the particular Locale.
     *
     * @param language for this translation
     * @param translation Properties object with key/values for this translation
     */
    public void setTranslation( Locale language, Properties translation )
    {
        try
        {
            // An empty locale maps to the key "", which is the default translation.
            final String key = localeToKey( language );
            if( translation == null )
            {
                // A null translation removes the entry for exactly this locale. Less specific
                // fallbacks stay.
                translations.remove( key );
            }
            else
            {
                final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                translation.store( byteArray, null );
                translations.put( key, byteArray.toByteArray() );
            }
        }
        catch( IOException e )
        {
            // On a write failure the earlier entry for this key is left unchanged.
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Return a list with all languages that have an specific translation. If the main translation has translations for
     * English, Spanish and France they then the list will have the same languages.
     *
     * @return a list of locales for the translations.
     * @see #getTranslation(Locale)
     * @see #setTranslation(Locale, Properties)
     */
    public List<Locale> getAvailableLocales()
    {
        ArrayList<Locale> languages = new ArrayList<Locale>();
        for( String key : translations.keySet() )
        {
            if( key != null )
            {
                // Each stored key gives one locale, including the default key "".
                languages.add( toLocale( key ) );
            }
        }
        return languages;
    }

    /**
     * Initialize the option.
     *
     * @param useParagraph true if the translation should be used in the paragraph
     */
    public void setUseParagraph( boolean useParagraph )
    {
        this.useParagraph = useParagraph;
    }

    /**
     * Used to initialize that the translation use the paragraphs labels.
     *
     * @return true if the setting use the paragraph setting
     */
    public boolean isUseParagraph()
    {
        return useParagraph;
    }

    /**
     * Set the java resource bundle name to translate the report.
     *
     * @param resourceBundle name of the java resources names
     */
    public void setResourceBundleName( String resourceBundle )
    {
        this.resourceBundleName = resourceBundle;
    }

    /**
     * Return the resource bundle name for the translation.
     *
     * @return the resource bundle name
     */
    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

    /**
     * Convert a key to the valid locale.
     *
     * @param key to translate
     * @return Locale object created by the key
     */
    private Locale toLocale( String key )
    {
        // Stored keys start with '_'. Stripping it turns "_de_DE" into "de_DE".
        while( key.startsWith( "_" ) )
        {
            key = key.substring( 1 );
        }
        return LocaleUtils.valueOf( key );
    }

    /**
     * Return the translation key if it is a valid key.
     *
     * @param key zip entry key
     * @return the translation key, or null if this is not a translation key
     */
    private String toTranslationKey( String key )
    {
        // Both the prefix and the suffix must match. Other archive entries are not translations.
        if( !key.startsWith( "Resources/translation" ) || !key.endsWith( ".properties" ) )
        {
            return null;
        }
        return key.substring( "Resources/translation".length(), key.length() - ".properties".length() );
    }

    /**
     * Generate the name of the resource. A Java properties file will get a prefix and a suffix by the resource name.
     *
     * @param l locale to specialize the translation
     * @return the properties resource file name.
     */
    private String localeToKey( Locale l )
    {
        // For example Locale de_DE gives "de_DE", which becomes the key "_de_DE".
        String locale = l.toString();
        if( locale.length() > 0 )
        {
            return '_' + locale;
        }
        return "";
    }

    /**
     * Return the resource name for the properties file with this locale object.
     *
     * @param locale for searching for specific language
     * @return the key under which a translation was found, or null if none exists
     * @see #localeToKey(Locale)
     */
    private String findBundleKey( Locale locale )
    {
        // The key is shortened at the last '_' until a stored key is found. For example "_de_DE" →
        // "_de" → "". If "" is not stored either, no underscore is left and null is returned.
        String key = localeToKey( locale );
        // is a bundle in this locale?
        while( translations.get( key ) == null )
        {
            // shorten the key
            int lastunderscore = key.lastIndexOf( '_' );
            if( lastunderscore < 0 )
            {
                return null;
            }
            key = key.substring( 0, lastunderscore );
        }
        return key;
    }

    /**
     * Apply this translation to the engine.
     *
     * @param engine where the translation should be added.
     */
    void applyTo( Engine engine )
    {
        // Every translation entry is written first, and the options follow.
        for( Map.Entry<String, byte[]> entry : this.translations.entrySet() )
        {
            final String key = entry.getKey();
            if( key != null )
            {
                try
                {
                    RfFileStore.writeTranslation( engine, key, entry.getValue() );
                }
                catch( IOException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        saveOptions( engine );
    }

    /**
     * Save the translation options into the engine.
     *
     * @param engine to add the translation options
     */
    private void saveOptions( Engine engine )
    {
        final DocumentBuilder documentBuilder;
        try
        {
            documentBuilder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
            return;
        }
        Document doc = documentBuilder.newDocument();
        Element element = doc.createElement( "Options" );
        doc.appendChild( element );
        // The namespace is set as a plain attribute. loadOptions matches on node names only, so
        // the written options read back the same.
        element.setAttribute( "xmlns", "http://www.inetsoftware.de:options:1.0" );
        boolean save = false;

        // UseParagraph is written only when true. On load, a missing element means false, so the
        // value survives a save and reload.
        if( useParagraph )
        {
            final Element useParagraphElement = doc.createElement( "UseParagraph" );
            useParagraphElement.setTextContent( Boolean.toString( useParagraph ) );
            element.appendChild( useParagraphElement );
            save = true;
        }

        if( resourceBundleName != null && resourceBundleName.length() > 0 )
        {
            final Element resourceBundleElement = doc.createElement( "ResourceBundle" );
            resourceBundleElement.setTextContent( resourceBundleName );
            element.appendChild( resourceBundleElement );
            save = true;
        }

        // With default values nothing is written. loadOptions then sees no options and keeps the
        // defaults.
        if( !save )
        {
            return;
        }
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bytes are written as UTF-8 through this writer.
            Writer writer = new OutputStreamWriter( out, "UTF8" );
            transformer.transform( new DOMSource( doc ), new StreamResult( writer ) );
            RfFileStore.writeOptions( engine, out.toByteArray() );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Resource bundle to translate localized texts.
     */
    private static class LocalizedBundle extends PropertyResourceBundle
    {

        private final Locale locale;

        /**
         * A bundle built straight from a stream has no locale of its own, so the locale of the
         * matched key is kept here.
         */
        public LocalizedBundle( InputStream inputStream, Locale l ) throws IOException
        {
            super( inputStream );
            locale = l;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Locale getLocale()
        {
            return locale;
        }
    }

    /**
     * Handles a list of resource bundles. Use this to combine multiple bundles into one bundle. The result is one bundle
     * that holds the data of all bundles, and the bundles that were added first take precedence over the later added
     * ones.
     */
    private static class CompositeBundle extends ResourceBundle
    {

        /**
         * List order is lookup order. Earlier bundles win for both values and locale.
         */
        private ArrayList<ResourceBundle> bundles = new ArrayList<>();

        CompositeBundle()
        {
            // nothing
        }

        /**
         * Add a bundle to this composite bundle.
         *
         * @param bundle the bundle to add
         */
        void addBundle( ResourceBundle bundle )
        {
            if( bundle == null )
            {
                return;
            }
            bundles.add( bundle );
        }

        /**
         * Get the number of bundles.
         *
         * @return the number of bundles
         */
        int size()
        {
            return bundles.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Locale getLocale()
        {
            // The first bundle that reports a locale decides. That is normally the report
            // translation, when one was found.
            for( ResourceBundle bundle : bundles )
            {
                Locale loc = bundle.getLocale();
                if( loc != null )
                {
                    return loc;
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Enumeration<String> getKeys()
        {
            return new Enumeration<String>()
            {
                // Keys already returned from an earlier bundle are suppressed, so a key present in
                // several bundles is listed once.
                private HashSet<String> seenKeys = new HashSet<String>();

                private int idx;

                private Enumeration<String> currentEnumeration;

                private String nextKey;

                @Override
                public boolean hasMoreElements()
                {
                    // A pending nextKey means repeated calls do not advance the enumeration. The
                    // loop moves through the bundles until a new key or the end is found.
                    while( nextKey == null )
                    {
                        if( currentEnumeration == null )
                        {
                            if( bundles.size() <= idx )
                            {
                                return false;
                            }
                            currentEnumeration = bundles.get( idx++ ).getKeys();
                        }
                        while( nextKey == null && currentEnumeration.hasMoreElements() )
                        {
                            nextKey = currentEnumeration.nextElement();
                            if( seenKeys.add( nextKey ) )
                            {
                                return true;
                            }
                            nextKey = null;
                        }
                        // The current bundle is exhausted, so the next loop pass opens the
                        // following bundle.
                        currentEnumeration = null;
                    }
                    return nextKey != null;
                }

                @Override
                public String nextElement()
                {
                    // Filling nextKey through hasMoreElements keeps both methods consistent.
                    // nextElement clears it so the next call moves on.
                    if( hasMoreElements() )
                    {
                        final String key = nextKey;
                        nextKey = null;
                        return key;
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object handleGetObject( String key )
        {
            if( key == null )
            {
                return null;
            }
            for( ResourceBundle bundle : bundles )
            {
                try
                {
                    return bundle.getString( key );
                }
                catch( MissingResourceException e )
                {
                    // Ignore. Key was not found.
                }
            }
            // A key found in no bundle returns itself, so lookups never fail and untranslated
            // labels stay as they are.
            return key;
        }

    }
}
