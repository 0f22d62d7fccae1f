package com.inet.classloader.translations;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides methods to interact with labels or translations.
 */
@InternalApi
public class ResourceManager
{
    /**
     * Evaluated once at class load time; if the translations plugin loads later, the config logger
     * is still used.
     */
    final static Logger logger = ServerPluginManager.getInstance().isPluginLoaded( "translations" )
        ? LogManager.getLogger( "Translations" )
        : LogManager.getConfigLogger();

    private final static ResourceManager instance = new ResourceManager();

    /**
     * Returns the only available instance.
     * 
     * @return the instance.
     */
    public static ResourceManager getInstance()
    {
        return instance;
    }

    /**
     * Copy-on-write, so listeners may be added while notifications are iterating; the same list is
     * shared with LabelCache.
     */
    private final CopyOnWriteArrayList<ResourceEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Provides access to the translation keys registered as extensions.
     */
    private final DynamicExtension<TranslationKey> translationKeys = new DynamicExtension<>( //
        TranslationKey.class );

    /**
     * The cache internally stores translation keys and user entered labels that are not yet saved.
     */
    private LabelCache labelCache = new LabelCache( listeners );

    /**
     * Get the labels that are in the properties files, supplemented with all keys from the extension points.
     * 
     * @param bundleKey the key to get the labels for.
     * @return the labels for the given key. This must never be null. It can be empty, when there are no resource
     *             bundles for the key nor a matching extension point.
     */
    @Nonnull
    public Properties getOriginalLabels( @Nonnull BundleKey bundleKey )
    {
        // Throws if no plugin is registered under the id, because the description is dereferenced
        // without a check.
        ClassLoader loader = ServerPluginManager.getInstance().getPluginDescription( bundleKey.pluginId ).getClassLoader();
        Properties labels = new Properties();
        try
        {
            Enumeration<URL> resources = loader.getResources( bundleKey.getResourceFilename() );
            // Only the first matching resource is read, so a file of the same name further down
            // the classpath is ignored.
            if( resources.hasMoreElements() )
            {
                URL url = resources.nextElement();
                try( InputStream is = url.openStream() )
                {
                    labels.load( is );
                }
            }

            // add the keys known from the extensions that are missing in the properties file:
            for( TranslationKey translationKey : translationKeys.get() )
            {
                if( bundleKey.bundleName.equals( translationKey.bundleName )
                    && bundleKey.pluginId.equals( translationKey.pluginId ) )
                {
                    // Keys known only from extensions get an empty value, so they appear
                    // untranslated without overriding file values.
                    labels.putIfAbsent( translationKey.key, "" );
                }
            }
        }
        catch( IOException e )
        {
            // On a read error, whatever was loaded so far is still returned.
            logger.error( e );
        }
        return labels;
    }

    /**
     * Get the labels of the properties file, overlaid with the cache. The cache contains values from modifications made
     * in the browser that have not yet been saved.
     * 
     * @param bundleKey the key to get the labels for.
     * @return the labels for the key. This must never be null, but it can be empty, when there are no resource bundles
     *             for the key.
     */
    @Nonnull
    public Properties getCurrentLabels( @Nonnull BundleKey bundleKey )
    {
        ClassLoader loader = ServerPluginManager.getInstance().getPluginDescription( bundleKey.pluginId ).getClassLoader();
        Properties labels = new Properties();
        // Reads the plugin's resource file without the extension keys, unlike getOriginalLabels.
        URL url = loader.getResource( bundleKey.getResourceFilename() );
        if( url != null )
        {
            try( InputStream is = url.openStream() )
            {
                labels.load( is );
            }
            catch( IOException e )
            {
                logger.error( e );
            }
        }
        overlayCachedLabels( bundleKey, labels );
        return labels;
    }

    /**
     * Get user defined labels that are available in the zip file, overlaid with the cached labels.
     * 
     * @param bundleKey the key to get the labels for.
     * @return the labels for the key. This must never be null, but it can be empty, when there are no resources in the
     *             zip file.
     */
    @Nonnull
    public Properties getUserLabels( @Nonnull BundleKey bundleKey )
    {
        Properties labels = new Properties();
        File zipFile = ResourceTools.getResourceZip( bundleKey.pluginId );
        if( zipFile.isFile() )
        {
            try( ZipFile zip = new ZipFile( zipFile ) )
            {
                ZipEntry ze = zip.getEntry( bundleKey.getResourceFilename() );
                if( ze != null )
                {
                    // The stream is not closed separately; closing the ZipFile releases it.
                    labels.load( zip.getInputStream( ze ) );
                }
            }
            catch( IOException e )
            {
                logger.error( e );
            }
        }
        overlayCachedLabels( bundleKey, labels );
        return labels;
    }

    /**
     * Cached edits override file values; a null cached value becomes an empty string, which
     * Properties needs because it rejects null.
     */
    private void overlayCachedLabels( @Nonnull BundleKey bundleKey, Properties result )
    {
        for( Entry<TranslationKey, String> entry : labelCache.getEntries() )
        {
            TranslationKey translationKey = entry.getKey();
            // A TranslationKey matches by plugin, bundle and language, whatever its subclass.
            if( bundleKey.equalsOrSub( translationKey ) )
            {
                String value = entry.getValue();
                if( value == null )
                {
                    value = "";
                }
                result.put( translationKey.key, value );
            }
        }
    }

    /**
     * Get the number of original labels.
     * 
     * @param pluginId the plugin add which the labels must reference. This may be null, counting all labels of all
     *            plugins.
     * @param language the language of the labels to count. Only labels of this language are allowed.
     * @return the number of labels, that are in any properties file, combined with labels,
     *         that are only defined in extension points.
     */
    public int getOriginalLabelCount( @Nullable String pluginId, @Nonnull String language )
    {
        // Both null and an empty plugin id mean all plugins.
        if( StringFunctions.isEmpty( pluginId ) )
        {
            return countAllOriginalLabels( language );
        }

        int count = 0;
        // Plugins that have not loaded any bundle count as 0.
        Set<String> loadedBundles = LoaderUtils.getLoadedBundles().get( pluginId );
        if( loadedBundles == null )
        {
            return 0;
        }
        for( String bundleName : loadedBundles )
        {
            Properties originalLabels = getOriginalLabels( new BundleKey( pluginId, bundleName, language ) );
            count += originalLabels.size();
        }
        return count;
    }

    /**
     * Count all labels of the given language available in any plugin, regardless being used by the user.
     * 
     * @param language the language to filter for. Only labels of this language are counted.
     * @return the number of properties for the given language in all loaded resource bundles, including the labels known
     *             via extension points.
     */
    private int countAllOriginalLabels( @Nonnull String language )
    {
        int count = 0;
        for( Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundleName : entry.getValue() )
            {
                Properties originalLabels = getOriginalLabels( new BundleKey( entry.getKey(), bundleName, language ) );
                count += originalLabels.size();
            }
        }
        return count;
    }

    /**
     * Get the number of current labels that have a non-empty value.
     * 
     * @param pluginId the optional plugin id to use for filtering affected bundles. When missing, all bundles are
     *            checked.
     * @param language the language of the labels to count. Only labels of this language are allowed.
     * @return the number of occurring properties with the given language codes in the given plugin or bundle, that have
     *         a non-empty value. This must be a positive number, 0 is allowed.
     */
    public int getCurrentLabelCount( @Nullable String pluginId, @Nonnull String language )
    {
        if( StringFunctions.isEmpty( pluginId ) )
        {
            return countAllCurrentLabels( language );
        }

        int count = 0;
        Set<String> loadedBundles = LoaderUtils.getLoadedBundles().get( pluginId );
        if( loadedBundles != null )
        {
            for( String bundleName : loadedBundles )
            {
                Properties currentLabels = getCurrentLabels( new BundleKey( pluginId, bundleName, language ) );
                count += countNonEmptyLabels( currentLabels );
            }
        }
        return count;
    }

    /**
     * Count all current labels of the given language with a non-empty value in all loaded resource bundles.
     * 
     * @param language the language to filter for. Only labels of this language are counted.
     * @return the number of non-empty current labels for the given language in all loaded resource bundles.
     */
    private int countAllCurrentLabels( @Nonnull String language )
    {
        int count = 0;
        for( Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundleName : entry.getValue() )
            {
                Properties currentLabels = getCurrentLabels( new BundleKey( entry.getKey(), bundleName, language ) );
                count += countNonEmptyLabels( currentLabels );
            }
        }
        return count;
    }

    private int countNonEmptyLabels( Properties currentLabels )
    {
        // This changes the caller's Properties in place; callers here pass a fresh copy.
        currentLabels.entrySet().removeIf( e -> StringFunctions.isEmpty( e.getValue() ) );
        return currentLabels.size();
    }

    /**
     * Get a list of all languages that are used in all plugins.
     *
     * @param pluginId the plugin to get the supported languages of. If this is missing, the complete system is scanned.
     * @return a list of language ids for which specific znd existing resource bundles are loaded, or a previous used
     *             key is available. Can be empty if no such bundles exist.
     */
    @Nonnull
    public Set<String> getSupportedLanguages( String pluginId )
    {
        // Only null means all plugins; an empty id is looked up literally, unlike the count
        // methods.
        if( pluginId == null )
        {
            return getSupportedLanguages();
        }
        Set<String> allLang = new HashSet<>();
        Set<String> loadedBundles = LoaderUtils.getLoadedBundles().get( pluginId );
        if( loadedBundles == null )
        {
            return allLang;
        }
        for( String bundle : loadedBundles )
        {
            allLang.addAll( TranslationSearchIndex.getAvailableLanguages( pluginId, bundle ) );
        }
        return allLang;
    }

    /**
     * Get a list of all languages that are used in the given bundle.
     *
     * @param pluginId the plugin to get the supported languages of.
     * @param bundle the bundle to get the supported languages of.
     * @return a list of language ids for which specific bundles exist. This shall not be null, though it may be empty.
     */
    @Nonnull
    public Set<String> getSupportedLanguages( String pluginId, String bundle )
    {
        return new HashSet<>( TranslationSearchIndex.getAvailableLanguages( pluginId, bundle ) );
    }

    /**
     * Get a list of all languages that have been loaded in all plugins previously.
     *
     * @return a list of language ids for which specific znd existing resource bundles are loaded, or a previous used
     *             key is available. Can be empty if no such bundles exist.
     */
    @Nonnull
    public Set<String> getSupportedLanguages()
    {
        Set<String> languages = new HashSet<>();
        for( Entry<String, Set<String>> plugin : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundle : plugin.getValue() )
            {
                languages.addAll( TranslationSearchIndex.getAvailableLanguages( plugin.getKey(), bundle ) );
            }
        }

        // Also includes languages that have unsaved cache entries but no bundle yet.
        languages.addAll( labelCache.getEntries().stream().map( item -> item.getKey().language ).collect( Collectors.toSet() ) );

        return languages;
    }

    /**
     * Convenience, combined variant of {@link #saveLabels(Map)} and {@link TranslationSearchIndex#clearInstance()}.
     *
     * @param keys map all keys that are modified mapped to their new label.
     */
    public void writeLabels( @Nonnull Map<TranslationKey, String> keys )
    {
        saveLabels( keys );
        TranslationSearchIndex.clearInstance();
    }

    /**
     * Remove all given keys from the search index and write them to the zip file where the key's plugin stores them.
     *
     * @param keys map all keys that are modified mapped to their new label. It must not be null.
     */
    void saveLabels( @Nonnull Map<TranslationKey, String> keys )
    {
        // The loop ends once saveLabelsForPlugin has drained the map: each pass removes one
        // plugin's keys.
        TranslationSearchIndex.removeKeys( keys );
        while( saveLabelsForPlugin( keys ) );
    }

    /**
     * Extract all keys for a single plugin and write them to the plugin's zip file.
     * 
     * @param keys all the remaining keys.
     * @return true if the keys of a plugin were processed, false if there were no keys left.
     */
    private boolean saveLabelsForPlugin( Map<TranslationKey, String> keys )
    {
        LabelWriter labelWriter = null;
        String pluginId = null;
        // The first remaining key picks the plugin; entries from other plugins are skipped and
        // left for a later pass.
        for( Iterator<Entry<TranslationKey, String>> iterator = keys.entrySet().iterator(); iterator.hasNext(); )
        {
            Entry<TranslationKey, String> entry = iterator.next();
            TranslationKey key = entry.getKey();
            if( pluginId == null )
            {
                pluginId = key.pluginId;
                labelWriter = new LabelWriter( pluginId );
                labelWriter.init();
            }
            else if( !pluginId.equals( key.pluginId ) )
            {
                continue;
            }
            labelWriter.addLabel( key, entry.getValue() );
            // Removing the entry is what makes the outer while loop finish; the caller's map comes
            // back empty.
            iterator.remove();
        }

        if( labelWriter != null )
        {
            try
            {
                labelWriter.save();
                for( String bundleName : labelWriter.getBundleNames() )
                {
                    // Clears cached language lists so newly written bundles are picked up.
                    TranslationSearchIndex.removeLanguages( pluginId, bundleName );
                }

                for( ResourceEventListener listener : listeners )
                {
                    listener.sendTranslationsProgress( pluginId );
                }
            }
            catch( IOException e )
            {
                logger.error( e );
                for( ResourceEventListener listener : listeners )
                {
                    listener.sendError( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            }
            // Returns true even after an IO error, because the keys were removed and the loop must
            // go on.
            return true;
        }
        return false;
    }

    public void update( TranslationKey key, String oldValue, String newValue )
    {
        // The cache and search index are updated before listeners are notified, so a listener
        // reading back sees the new value.
        updateWithoutNotification( key, oldValue, newValue );
        for( ResourceEventListener listener : listeners )
        {
            listener.updateTranslations( key, newValue );
        }
    }

    public void updateWithoutNotification( TranslationKey key, String oldValue, String newValue )
    {
        labelCache.put( key, newValue );
        TranslationSearchIndex.getInstance().getDataCache().updateLabel( key, oldValue, newValue );
    }

    public void addListner( ResourceEventListener listner )
    {
        listeners.add( listner );
    }
}
