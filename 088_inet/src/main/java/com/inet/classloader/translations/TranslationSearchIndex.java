package com.inet.classloader.translations;

import com.inet.cache.MemoryStoreMap;
import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Wrapper for a {@link IndexSearchEngine} to search for translations defined in resource bundles.
 *
 */
public class TranslationSearchIndex
{

    /**
     * Tag name of the label text; also the key of that value in every map built by createEntry, so
     * the tag and the entry must use the same string.
     */
    private static final String LABEL = "label";

    private static final String PLUGIN = "plugin";

    private static final String BUNDLE = "bundle";

    private static final String LANGUAGE = "language";

    private static final String KEY = "key";

    /**
     * A memory sensitive cache for the index instance, the loaded label properties and the language lists.
     */
    private static final MemoryStoreMap<Object, Object> cache = new MemoryStoreMap<>( 60 * 15, true );

    /**
     * Index over all translation keys; it pulls its rows from dataCache, set up in the
     * constructor.
     */
    private final IndexSearchEngine<TranslationKey> searchEngine;

    @Nonnull
    private final TranslationDataCache dataCache;

    /**
     * Get the shared instance.
     *
     * @return the only instance of the engine
     */
    public static TranslationSearchIndex getInstance()
    {
        // Double-checked lookup. The instance sits in the memory-sensitive cache, so it can be
        // evicted and built again later; the second lookup under the class lock keeps two threads
        // from both building an index.
        TranslationSearchIndex searchIndex = (TranslationSearchIndex)cache.get( TranslationSearchIndex.class );
        if( searchIndex == null )
        {
            synchronized( TranslationSearchIndex.class )
            {
                searchIndex = (TranslationSearchIndex)cache.get( TranslationSearchIndex.class );
                if( searchIndex == null )
                {
                    searchIndex = new TranslationSearchIndex();
                    // Stored under the Class object, so it cannot clash with the string keys the
                    // cache also holds for properties, language lists and tag maps.
                    cache.put( TranslationSearchIndex.class, searchIndex );
                }
            }
        }
        return searchIndex;
    }

    /**
     * Use {@link #getInstance()}.
     */
    private TranslationSearchIndex()
    {
        ResourceManager.logger.debug( "Create Label Index" );
        // The data cache is made after the engine but before any tag is added, because setData
        // below reads from it.
        searchEngine = new IndexSearchEngine<>( null, null, false, TranslationKey.class, false );
        dataCache = new TranslationDataCache();
        try
        {
            // Weights: label 100, key 50, plugin/bundle/language 0, so a match on the label text
            // outranks a match on the key.
            searchEngine.addTag( new SearchTag( LABEL, new LabelSearchTag(), 100 ) );
            searchEngine.addTag( new PluginSearchTag() );
            searchEngine.addTag( new SearchTag( BUNDLE, 0 ) );
            searchEngine.addTag( new LanguageSearchTag() );
            searchEngine.addTag( new SearchTag( KEY, 50 ) );

            // All tags are registered before this call, since setData loads the data through them;
            // with fewer tags those fields would not be indexed.
            searchEngine.setData( dataCache, 4 );
            ResourceManager.logger.debug( "Label Index finish" );
        }
        catch( IOException e )
        {
            // The IOException is thrown on unchecked, so getInstance can fail with it without
            // declaring it.
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Get all matches for the given name without the typed word in a list formatter as name:value suggestion.
     *
     * @param name
     *            The tag name like in name:value
     * @return The list with matches
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedTags( String name )
    {
        return searchEngine.getSuggestedValues( name, null );
    }

    /**
     * Search for a label, bundle or keys for the given search phrase.
     *
     * @param query
     *            The query to search for e.g. 'label:test'
     * @return the found {@link TranslationKey} instances
     */
    @Nonnull
    public Set<TranslationKey> search( String query )
    {
        // The query is parsed against this engine's tags, so "label:test" only works because LABEL
        // is registered in the constructor.
        SearchCommand simpleSearchCommand = new TextSearchCommandBuilder( searchEngine, query ).build();
        return searchEngine.simpleSearch( simpleSearchCommand );
    }

    /**
     *
     * Get the data cache to handle changes in labels.
     *
     * @return the data cache for further use e.g. to update the internal search index.
     */
    @Nonnull
    TranslationDataCache getDataCache()
    {
        return dataCache;
    }

    /**
     * Only drops the cached instance; the next getInstance builds a new index from the loaded
     * bundles.
     */
    static void clearInstance()
    {
        cache.remove( TranslationSearchIndex.class );
    }

    /**
     * Remove a labels from cache.
     *
     * @param changedLabels
     *            the cache keys of changed labels
     */
    static void removeKeys( @Nonnull Map<TranslationKey, String> changedLabels )
    {
        for( TranslationKey translationKey : changedLabels.keySet() )
        {
            // The key string is the cache key of the whole properties file for that plugin, bundle
            // and language, so one changed label drops the whole file, and the next loadEntry
            // reads it again.
            cache.remove( toKeyString( translationKey ) );
        }
    }

    /**
     * Remove the language list for the bundle from cache.
     *
     * @param plugin
     *            the plugin
     * @param bundleName
     *            the bundle
     */
    static void removeLanguages( String plugin, String bundleName )
    {
        // Must build the same string as getAvailableLanguages, or the stale set stays in the
        // cache.
        String cacheKey = languageCacheKey( plugin, bundleName );
        cache.remove( cacheKey );
    }

    /**
     * Get a key for the language cache.
     *
     * @param plugin
     *            the plugin ID
     * @param bundleName
     *            the resource bundle name
     * @return cache key without a language
     */
    @Nonnull
    private static String languageCacheKey( String plugin, String bundleName )
    {
        // No language is in the key; the whole language set of a bundle is cached as one value.
        return "Languages|" + plugin + "|" + bundleName;
    }

    /**
     * Get all available language of the given plugin and bundle that contains a least one label.
     *
     * @param plugin
     *            the plugin ID
     * @param bundleName
     *            the bundle to check
     * @return the list of found language e.g. <tt>["en","de"]</tt>.
     */
    @Nonnull
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Required language resources are read from the given plugin only. It is checked, that the plugin is actually available" )
    static Set<String> getAvailableLanguages( String plugin, String bundleName )
    {
        // Language sets are cached per plugin and bundle, so the plugin jar and the resource zip
        // are scanned only once until removeLanguages or eviction.
        String cacheKey = languageCacheKey( plugin, bundleName );
        Set<String> languages = (Set<String>)cache.get( cacheKey );
        if( languages == null )
        {
            //Check all available translations
            languages = new HashSet<>();
            // Bundle names use dots and zip entries use slashes, e.g. "com.x.Labels" matches
            // entries starting with "com/x/Labels".
            String path = bundleName.replace( ".", "/" );
            ServerPluginDescription description = ServerPluginManager.getInstance().getPluginDescription( plugin );
            // A plugin without a description or server plugin gives an empty set; that set is
            // still cached below.
            ServerPlugin serverPlugin = description != null ? description.getServerPlugin() : null;
            if( serverPlugin != null )
            {
                // Scans the archive the plugin class was loaded from; this assumes the code source
                // is a zip or jar.
                try( InputStream is = serverPlugin.getClass().getProtectionDomain().getCodeSource().getLocation().openStream() )
                {
                    collectLocales( languages, is, path );
                }
                catch( Exception e )
                {
                    ResourceManager.logger.debug( "AvaialableLanguage for: " + plugin );
                    ResourceManager.logger.error( e );
                }
                // Custom resources in a separate zip can add languages the plugin archive lacks;
                // both scans add to the same set, so duplicates merge.
                File customResourcesFile = ResourceTools.getResourceZip( plugin );
                if( customResourcesFile.isFile() )
                {
                    try( InputStream is = new FileInputStream( customResourcesFile ) )
                    {
                        collectLocales( languages, is, path );
                    }
                    catch( Exception e )
                    {
                        ResourceManager.logger.error( e );
                    }
                }
            }
            else
            {
                ResourceManager.logger.warn( "Ignore not loaded plugin: " + plugin + " with bundle " + bundleName );
            }
            // Stored even when empty or after a failed scan, so the failure is not retried until
            // the entry is removed or evicted.
            cache.put( cacheKey, languages );
        }
        return languages;
    }

    /**
     * Add all languages to list that has a labels defined in the given zip stream entries that starts with path.
     *
     * @param languages
     *            languages to write to
     * @param zipInputStream
     *            the stream with the zip containing the resource
     * @param path
     *            the path to check within the zip
     * @throws IOException
     *             if unzipping fails
     */
    private static void collectLocales( Set<String> languages, InputStream zipInputStream, String path )
        throws IOException
    {
        // The zip stream is not closed here; the caller's try-with-resources closes the stream
        // underneath.
        ZipInputStream zin = new ZipInputStream( zipInputStream );
        ZipEntry entry;
        while( ( entry = zin.getNextEntry() ) != null )
        {
            String name = entry.getName();
            // Prefix match, so other bundles whose names start with the same path are counted too,
            // e.g. "Labels" also matches "LabelsExtra_de.properties".
            if( name.startsWith( path ) && name.endsWith( ".properties" ) )
            {
                languages.add( ResourceTools.extractLocale( name ) );
            }
        }
    }

    /**
     * Create the cache key for the properties of a bundle in one language.
     *
     * @param key
     *            the key with plugin, bundle and language
     * @return the cache key
     */
    static String toKeyString( BundleKey key )
    {
        // Takes plugin, bundle and language but no label key, so every label of one file shares
        // one cache entry.
        return key.pluginId + "|" + key.bundleName + "|" + key.language;
    }

    /**
     * Search data of the labels of all loaded resource bundles.
     *
     */
    static class TranslationDataCache extends AbstractSearchDataCache
    {

        /**
         * Load the properties file of the label's bundle and language if not cached and create the search entry.
         *
         * @param translationKey
         *            the key of the label to load
         * @return the search data of the label
         */
        public Map<String, Object> loadEntry( TranslationKey translationKey )
        {
            // All labels of one bundle language share a properties object, so one file is read
            // once, not once per label.
            String keyString = toKeyString( translationKey );
            Properties properties = (Properties)cache.get( keyString );
            if( properties == null )
            {
                properties = new Properties();
                // Throws a NullPointerException when the plugin or resource is missing; that is
                // caught below, and empty properties are cached in their place.
                try( InputStream is = ServerPluginManager.getInstance()
                    .getPluginDescription( translationKey.pluginId )
                    .getClassLoader()
                    .getResource( translationKey.getResourceFilename() )
                    .openStream() )
                {
                    properties.load( is );
                }
                catch( Exception e )
                {
                    ResourceManager.logger.error( e );
                }
                cache.put( keyString, properties );
            }
            // A label missing from the file gives a null LABEL value in the entry.
            return createEntry( translationKey, properties.get( translationKey.key ) );
        }

        /**
         * Create a new search entry for the given data.
         *
         * @param key
         *            the keys of the label
         * @param label
         *            the text of the label
         * @return the search data
         */
        private Map<String, Object> createEntry( TranslationKey key, Object label )
        {
            HashMap<String, Object> tagMap = new HashMap<>();
            tagMap.put( LABEL, label );
            tagMap.put( PLUGIN, key.pluginId );
            tagMap.put( BUNDLE, key.bundleName );
            tagMap.put( LANGUAGE, key.language );
            tagMap.put( KEY, key.key );
            return tagMap;
        }

        /**
         * Iterate over all keys. Note on ever call the list of keys is update with all added languages and loaded
         * bundle.
         *
         * @return the iterator over key for each labels in each loaded resource bundle.
         */
        @Override
        public Iterator<TranslationKey> iterator()
        {
            // Built fresh on each call, so bundles loaded since the last call appear in the list.
            ArrayList<TranslationKey> keys = new ArrayList<>();
            // The root bundle only supplies the key names; each key is then paired with every
            // available language.
            Locale language = Locale.ROOT;
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            for( Map.Entry<String, Set<String>> loadedBundle : LoaderUtils.getLoadedBundles().entrySet() )
            {
                String plugin = loadedBundle.getKey();
                ServerPluginDescription description = pluginManager.getPluginDescription( plugin );
                if( description == null )
                {
                    ResourceManager.logger
                        .warn( "Ignore not loaded plugin: " + plugin + " with bundles " + loadedBundle );
                    continue;
                }
                ClassLoader pluginClassLoader = description.getClassLoader();
                Set<String> bundles = loadedBundle.getValue();
                for( String bundleName : bundles )
                {
                    try
                    {
                        ResourceBundle bundle = LoaderUtils.getBundle( bundleName, language, pluginClassLoader );
                        // Keys come from the root bundle, so a key present only in a translated
                        // file is not indexed, and a root key gets an entry in every language even
                        // if that file lacks it.
                        Set<String> languages = getAvailableLanguages( plugin, bundleName );
                        Enumeration<String> resourceKeys = bundle.getKeys();
                        while( resourceKeys.hasMoreElements() )
                        {
                            String labelKey = resourceKeys.nextElement();
                            for( String lang : languages )
                            {
                                keys.add( new TranslationKey( plugin, bundleName, lang, labelKey ) );
                            }
                        }
                    }
                    catch( MissingResourceException e )
                    {
                        // A missing bundle skips only that bundle, not the plugin.
                        ResourceManager.logger.error( e );
                    }
                }
            }
            return keys.iterator();
        }

        /**
         * Inform all {@link SearchDataCacheChangeListener} for changed labels.
         *
         * @param translationKey
         *            the affected key
         * @param oldValue
         *            the old label
         * @param newValue
         *            the new label
         */
        void notifyChanged( TranslationKey translationKey, String oldValue, String newValue )
        {
            // Both entries are built before the loop, so every listener gets the same map objects.
            Map<String, Object> oldEntry = createEntry( translationKey, oldValue );
            Map<String, Object> newEntry = createEntry( translationKey, newValue );
            for( SearchDataCacheChangeListener listener : getListeners() )
            {
                // An empty old value counts as an add and an empty new value as a remove; if both
                // are empty, the add branch is taken.
                if( StringFunctions.isEmpty( oldValue ) )
                {
                    listener.entryAdded( translationKey, newEntry );
                }
                else if( StringFunctions.isEmpty( newValue ) )
                {
                    listener.entryRemoved( translationKey, oldEntry );
                }
                else
                {
                    listener.entryChanged( translationKey, oldEntry, newEntry );
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map getCacheEntry( Object key )
        {
            // The cast holds because the engine is typed to TranslationKey.
            return loadEntry( (TranslationKey)key );
        }
    }

    /**
     * Generates the Search Tag for the Plugin Name and Plugin ID.
     *
     */
    private static class PluginSearchTag extends SearchTag
    {

        /**
         * Generates the Search Tag for the Plugin Name and Plugin ID.
         * <p>
         * Use the plugin description to search for the plugin ID
         * </p>
         * <p>
         * Read the plugin name via the current client locale
         * </p>
         */
        public PluginSearchTag()
        {
            // A StringMap tag: getMapData maps plugin IDs to display names, so users can search by
            // either.
            super( PLUGIN, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 0, PLUGIN, true );
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "unchecked" )
        @Override
        public Map<? extends Comparable<?>, String> getMapData()
        {
            Locale locale = ClientLocale.getThreadLocale();
            // Cached per client locale, since the display names depend on it.
            String cacheKey = "PluginMap|" + locale;
            Map<String, String> pluginMap = (Map<String, String>)cache.get( cacheKey );
            if( pluginMap == null )
            {
                pluginMap = new HashMap<>();

                // Only plugins loaded when the map is built are listed until the cache entry
                // drops.
                for( String plugin : ServerPluginManager.getInstance().getLoadedPlugins() )
                {
                    ServerPluginDescription pluginDescription = ServerPluginManager.getInstance()
                        .getPluginDescription( plugin );
                    if( pluginDescription != null )
                    {
                        pluginMap.put( plugin, pluginDescription.getDisplayName( "id", locale ) );
                    }
                }
                cache.put( cacheKey, pluginMap );
            }
            return pluginMap;
        }

    }

    /**
     * Map of the available languages of all loaded bundles with the unique locale string as key and the display name
     * as value.
     *
     */
    private static class LanguageSearchTag extends SearchTag
    {

        /**
         * Creates the search tag for the languages.
         */
        public LanguageSearchTag()
        {
            super( LANGUAGE, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 0, LANGUAGE, true );
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "unchecked" )
        @Override
        public Map<? extends Comparable<?>, String> getMapData()
        {
            Locale locale = ClientLocale.getThreadLocale();
            // Cached per client locale, since the display names are localized.
            String cacheKey = "LanguageMap|" + locale;
            Map<String, String> pluginMap = (Map<String, String>)cache.get( cacheKey );
            if( pluginMap == null )
            {
                pluginMap = new HashMap<>();
                for( Map.Entry<String, Set<String>> loadedBundle : LoaderUtils.getLoadedBundles().entrySet() )
                {
                    String plugin = loadedBundle.getKey();
                    Set<String> bundles = loadedBundle.getValue();
                    for( String bundleName : bundles )
                    {
                        Set<String> languages = getAvailableLanguages( plugin, bundleName );
                        for( String langKey : languages )
                        {
                            // The same language appears in many bundles; only the first is
                            // converted to a display name.
                            if( !pluginMap.containsKey( langKey ) )
                            {
                                // The key is the locale string taken from file names, e.g. "de"
                                // becomes "German" in an English locale.
                                pluginMap.put( langKey, LocaleUtils.valueOf( langKey ).getDisplayName( locale ) );
                            }
                        }
                    }
                }
                cache.put( cacheKey, pluginMap );
            }
            return pluginMap;
        }

    }
}
