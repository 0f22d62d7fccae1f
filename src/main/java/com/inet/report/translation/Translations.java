/*
 * Holds the report's translation files as raw properties bytes, keyed by the locale suffix of each
 * file name, together with two options: paragraph mode and the name of an extra resource bundle.
 * Loading takes every reader entry named Resources/translation<suffix>.properties and parses the
 * options from XML; saving writes each entry and then the options back through RFWriter.
 * getResourceBundle chains the stored file of the closest matching locale, the named bundle and
 * the engine's language bundle, in that order of priority. getTranslation and setTranslation
 * convert between the stored bytes and Properties objects.
 */
package com.inet.report.translation;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Utils;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RFWriter;
import com.inet.report.util.LocaleUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Container for all translations. This class storing the translations as property files data.
 * 
 */
public class Translations implements Serializable {

    /**
     * Maps the file-name suffix to the file's bytes; for example
     * "Resources/translation_de_CH.properties" is stored under "_de_CH", and the default file
     * under "".
     */
    private final Hashtable<String, byte[]> store;

    private static final String FILE_PREFIX = "Resources/translation";

    private static final String FILE_SUFFIX = ".properties";

    private static final String USE_PARAGRAPH = "UseParagraph";

    private static final String RESOURCE_BUNDLE = "ResourceBundle";

    /**
     * Defaults to false, and becomes true only through loaded options or setUseParagraph.
     */
    private boolean useParagraph;

    private String resourceBundleName;

    /**
     * A null reader yields an empty store with default options.
     */
    Translations( RFReader reader ) {
        store = new Hashtable<String, byte[]>();
        if( reader == null ) {
            return;
        }
        // Entries whose names do not match the translation prefix and suffix are skipped, so other
        // report data never enters the store.
        for( Map.Entry<?, ?> entry : reader.getNameToData().entrySet() ) {
            String fileNameLocale = getFileNameLocale( (String)entry.getKey() );
            if( fileNameLocale != null ) {
                store.put( fileNameLocale, (byte[])entry.getValue() );
            }
        }
        loadOptions( reader );
    }

    // read options from byte array
    private void loadOptions( RFReader reader ) {
        // Options are element children of the XML root; only UseParagraph and ResourceBundle are
        // read and others are ignored. A parse failure is logged, and any options not yet read
        // keep their defaults.
        byte[] translationOptions = reader.getTranslationOptions();
        if( translationOptions != null ) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream( translationOptions );
                DocumentBuilderFactory factory = BaseUtils.newDocumentBuilderFactory();
                DocumentBuilder parser = factory.newDocumentBuilder();
                final Document document = parser.parse( in );
                final Element top = document.getDocumentElement();
                NodeList childs = top.getChildNodes();
                for( int i = 0; i < childs.getLength(); i++ ) {
                    Node child = childs.item( i );
                    if( child.getNodeType() == Node.ELEMENT_NODE ) {
                        String name = child.getNodeName();
                        String value = child.getTextContent();
                        if( name.equals( USE_PARAGRAPH ) ) {
                            // Boolean.parseBoolean gives true only for "true", ignoring case; any
                            // other text gives false.
                            useParagraph = Boolean.parseBoolean( value );
                        } else if( name.equals( RESOURCE_BUNDLE ) ) {
                            resourceBundleName = value;
                        }
                    }
                }
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * @param locale the locale
     * @return the combined resource bundle or null
     */
    public ResourceBundle getResourceBundle( Locale locale ) {
        // The order of the add calls sets lookup priority, because CascadingResourceBundle returns
        // the first bundle that has a key.
        CascadingResourceBundle cascadingResourceBundle = new CascadingResourceBundle();
        String availableFileNameLocale = getAvailableFileNameLocale( locale );
        if( availableFileNameLocale != null ) {
            try {
                // The bundle is given the locale of the file actually found, which may be less
                // specific than the requested one, for example fr when fr_CA was asked for.
                cascadingResourceBundle.add( new LocalePropertyResourceBundle(
                        new ByteArrayInputStream( store.get( availableFileNameLocale ) ), getLocale( availableFileNameLocale ) ) );
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
                // If the stored file cannot be read, the whole method returns null instead of
                // falling back to the other sources.
                return null;
            }
        }
        try {
            if( resourceBundleName != null && resourceBundleName.length() > 0 ) {
                // A failure to load the named bundle is logged and skipped, so the result is still
                // built from the other sources.
                cascadingResourceBundle.add( ResourceBundle.getBundle( resourceBundleName, locale, LoaderUtils.getUpdateableClassLoader() ) );
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        // Added last, so it is consulted only for keys the other bundles lack; a null here is
        // ignored by add.
        cascadingResourceBundle.add( Utils.getLanguageResourceBundle( locale ) );
        // The size is zero only when none of the three sources produced a bundle.
        if( cascadingResourceBundle.size() == 0 ) {
            return null;
        }
        return cascadingResourceBundle;
    }

    /**
     * @param locale the locale
     * @return the Properties that should be saved later or null
     */
    public Properties getTranslation( Locale locale ) {
        // Uses the same fallback as getResourceBundle, so asking for fr_CA when only "_fr" is
        // stored returns the fr properties. Each call parses a fresh Properties, so edits to it
        // reach the store only through setTranslation.
        String fileNameLocale = getAvailableFileNameLocale( locale );
        if( fileNameLocale == null ) {
            return null;
        }
        byte[] data = store.get( fileNameLocale );
        if( data != null ) {
            try {
                Properties pop = new Properties();
                pop.load( new ByteArrayInputStream( data ) );
                return pop;
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        return null;
    }

    /**
     * Adds the given Properties to this translations
     * 
     * @param locale the locale
     * @param translation the translation
     */
    public void setTranslation( Locale locale, Properties translation ) {
        try {
            // The key comes from the exact locale, without fallback: setting fr_CA writes "_fr_CA"
            // even if only "_fr" exists, and a null translation removes only that exact entry.
            String id = getFileNameLocale( locale );
            if( translation == null ) {
                store.remove( id );
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The properties are serialized into bytes, which is the only form the store
                // keeps.
                translation.store( out, null );
                store.put( id, out.toByteArray() );
            }
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Get a List with all available Locales
     * 
     * @return a List with all available locales
     */
    public List<Locale> getAvailableLocales() {
        final ArrayList<Locale> list = new ArrayList<Locale>();

        // Each stored suffix is turned back into a Locale; the order follows Hashtable iteration
        // and is not specified.
        for( String key : store.keySet() ) {
            if( key != null ) {
                list.add( getLocale( key ) );
            }
        }
        return list;
    }

    /**
     * Sets the Options in this Translations.
     * 
     * @param useParagraph Whether the whole paragraph is translated or single parts.
     */
    public void setUseParagraph( boolean useParagraph ) {
        this.useParagraph = useParagraph;
    }

    /**
     * Returns whether the whole paragraphs are translated or single parts.
     * 
     * @return boolean
     */
    public boolean isUseParagraph() {
        return useParagraph;
    }

    /**
     * Sets the Options in this Translations.
     * 
     * @param resourceBundleName The name of an additional resource bundle used for the translation.
     */
    public void setResourceBundleName( String resourceBundleName ) {
        this.resourceBundleName = resourceBundleName;
    }

    /**
     * Returns the resource bundle name.
     * 
     * @return 'null' or the name.
     */
    public String getResourceBundleName() {
        return resourceBundleName;
    }

    // extract the Locale from the file name
    private Locale getLocale( String fileNameLocale ) {
        // Leading underscores are stripped before parsing, for example "_fr_CA" becomes "fr_CA".
        while( fileNameLocale.startsWith( "_" ) ) {
            fileNameLocale = fileNameLocale.substring( 1 );
        }
        return LocaleUtils.toLocale( fileNameLocale );
    }

    private String getFileNameLocale( String fileName ) {
        // For example "Resources/translation_fr.properties" gives "_fr"; any other name gives
        // null.
        if( fileName.startsWith( FILE_PREFIX ) && fileName.endsWith( FILE_SUFFIX ) ) {
            return fileName.substring( FILE_PREFIX.length(), fileName.length() - FILE_SUFFIX.length() );
        }
        return null;
    }

    private String getFileNameLocale( Locale locale ) {
        String loc = locale.toString();
        // An empty locale string maps to "", the key of the default file; fr_CA maps to "_fr_CA".
        return loc.length() > 0 ? "_" + loc : "";
    }

    // Searching for a possible resource: fr_CA, fr, ,
    private String getAvailableFileNameLocale( Locale locale ) {
        // Trace for fr_CA: "_fr_CA" is missing, so it is cut at the last '_' to "_fr"; if that is
        // missing it is cut to ""; if "" is missing too, lastIndexOf gives -1 and null is
        // returned.
        String loc = getFileNameLocale( locale );
        while( store.get( loc ) == null ) {
            int nextIndex = loc.lastIndexOf( '_' );
            if( nextIndex < 0 ) {
                return null;
            }
            loc = loc.substring( 0, nextIndex );
        }
        return loc;
    }

    /**
     * Every stored file is written first and then the options; a failed write is logged and the
     * remaining files are still saved.
     */
    void save( Engine engine ) {
        String fileNameLocale;
        for( Map.Entry<String, byte[]> entry : store.entrySet() ) {
            fileNameLocale = entry.getKey();
            if( fileNameLocale != null ) {
                try {
                    RFWriter.saveTranslation( engine, fileNameLocale, entry.getValue() );
                } catch( IOException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        saveOptions( engine );
    }

    // Save the options into the report file.
    private void saveOptions( Engine engine ) {
        Element child;
        DocumentBuilderFactory factory = BaseUtils.newDocumentBuilderFactory();
        DocumentBuilder parser;
        try {
            parser = factory.newDocumentBuilder();
        } catch( ParserConfigurationException e ) {
            BaseUtils.printStackTrace( e );
            return;
        }
        Document document = parser.newDocument();
        final Element top = document.createElement( "Options" );
        document.appendChild( top );
        top.setAttribute( "xmlns", "http://www.vendor.example:options:1.0" );
        boolean hasOptions = false;
        // Only options that differ from the defaults are written, and when neither is set no
        // options block is saved; on loading, a missing block leaves the defaults in place.
        if( useParagraph ) {
            child = document.createElement( USE_PARAGRAPH );
            child.setTextContent( Boolean.toString( useParagraph ) );
            top.appendChild( child );
            hasOptions = true;
        }
        if( resourceBundleName != null && resourceBundleName.length() > 0 ) {
            child = document.createElement( RESOURCE_BUNDLE );
            child.setTextContent( resourceBundleName );
            top.appendChild( child );
            hasOptions = true;
        }
        if( !hasOptions ) {
            return;
        }
        try {
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The options XML is written in UTF-8.
            Writer writer = new OutputStreamWriter( out, "UTF8" );

            tf.transform( new DOMSource( document ), new StreamResult( writer ) );
            RFWriter.saveTranslationOptions( engine, out.toByteArray() );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * A bundle built from a stream has no locale of its own, so this subclass carries the locale
     * of the file it was read from; CascadingResourceBundle.getLocale relies on it.
     */
    private static class LocalePropertyResourceBundle extends PropertyResourceBundle {

        private final Locale locale;

        /**
         * @param stream the stream that contains the resource bundle data
         * @param locale the locale
         * @throws IOException if reading the stream fails
         */
        public LocalePropertyResourceBundle( InputStream stream, Locale locale ) throws IOException {
            super( stream );
            this.locale = locale;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }
    }

    /**
     * Chains several bundles into one; lookups try them in the order they were added.
     */
    private static class CascadingResourceBundle extends ResourceBundle {

        private ArrayList<ResourceBundle> list = new ArrayList<ResourceBundle>();

        /**
         * @param rb the bundle to add, null is ignored
         */
        void add( ResourceBundle rb ) {
            if( rb == null ) {
                return;
            }
            list.add( rb );
        }

        /**
         * @return the count of cascaded bundles
         */
        int size() {
            return list.size();
        }

        /* (non-Javadoc)
         * @see java.util.ResourceBundle#getLocale()
         */
        @Override
        public Locale getLocale() {
            // Returns the first non-null locale in priority order, so the stored file's locale,
            // when present, takes precedence.
            final Iterator<ResourceBundle> iterator = list.iterator();
            while( iterator.hasNext() ) {
                final ResourceBundle rb = iterator.next();
                final Locale locale = rb.getLocale();
                if( locale != null ) {
                    return locale;
                }
            }
            return null;
        }

        /* (non-Javadoc)
         * @see java.util.ResourceBundle#getKeys()
         */
        @Override
        public Enumeration<String> getKeys() {
            // Merges the keys of all bundles lazily, in bundle order; the set of keys already
            // returned makes each key appear once even if several bundles define it.
            return new Enumeration<String>() {

                private String next;

                private HashSet<String> set = new HashSet<String>();

                private Enumeration<String> current;

                private int idx;

                @Override
                public boolean hasMoreElements() {
                    // Walks through the bundles until a key not seen before is found; next stays
                    // filled until nextElement consumes it, so repeated hasMoreElements calls do
                    // not skip keys.
                    while( next == null ) {
                        if( current == null ) {
                            if( list.size() <= idx ) {
                                return false;
                            }
                            current = list.get( idx++ ).getKeys();
                        }
                        while( next == null && current.hasMoreElements() ) {
                            next = current.nextElement();
                            if( set.add( next ) ) {
                                return true;
                            }
                            next = null;
                        }
                        current = null;
                    }
                    return next != null;
                }

                @Override
                public String nextElement() {
                    // Calls hasMoreElements itself, so nextElement also works when the caller has
                    // not called it first.
                    if( hasMoreElements() ) {
                        String n = next;
                        next = null;
                        return n;
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        /* (non-Javadoc)
         * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
         */
        @Override
        protected Object handleGetObject( String key ) {
            if( key == null ) {
                return null;
            }
            Iterator<ResourceBundle> iterator = list.iterator();
            while( iterator.hasNext() ) {
                ResourceBundle rb = iterator.next();
                try {
                    // getString throws MissingResourceException when a bundle lacks the key;
                    // catching it moves on to the next bundle.
                    return rb.getString( key );
                } catch( MissingResourceException e ) {
                    // go on
                }
            }
            // Falling back to the key means getString on this bundle does not throw for a missing
            // non-null key, so untranslated text is kept as it is.
            return key;
        }
    }
}
