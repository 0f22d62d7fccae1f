package com.inet.plugin.help;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provider for online help configuration pages.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl
{

    /**
     * Help keys of categories shown only in the advanced configuration, filled once by
     * loadHelpKeys and shared by all instances; null means not yet loaded.
     */
    private static volatile Set<String> advancedKeys = null;

    /**
     * Help keys of categories shown in the normal configuration. It is assigned before
     * advancedKeys, so a thread that sees advancedKeys non-null also finds this set filled.
     */
    private static Set<String> normalKeys = null;

    /**
     * Create a new Help-Provider
     * 
     * @param helpSetName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. "helpSetName_de"
     * @param priority The order of this help-provider.
     * @param requiredPermission The permissions that are required to access pages of this HelpProvider. Only a single
     *            {@link Permission} has to match.
     */
    public ConfigHelpProvider( @Nonnull String helpSetName, int priority, Permission... requiredPermission )
    {
        super( helpSetName, priority, requiredPermission );
    }

    /**
     * Create a new Help-Provider
     *
     * @param helpPackage The package name of the helpSet
     * @param helpSetFileName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_de"</code>
     * @param priority The order of this help-provider.
     * @param requiredPermission The permissions that are required to access pages of this HelpProvider. Only a single
     *            {@link Permission} has to match.
     */
    @Deprecated
    public ConfigHelpProvider( @Nonnull String helpPackage, String helpSetFileName, int priority,
                               Permission requiredPermission )
    {
        super( helpPackage, helpSetFileName, priority, requiredPermission );
    }

    @Override
    public boolean isVisible( HelpPage helpPage )
    {
        if( !super.isVisible( helpPage ) )
        {
            return false;
        }
        else
        {
            // Lazy one-time load of the key sets. The lock is on HelpProviderImpl.class, so all
            // subclasses share it.
            if( advancedKeys == null )
            {
                synchronized( HelpProviderImpl.class )
                {
                    if( advancedKeys == null )
                    { // double check in synchronized block
                        loadHelpKeys();
                    }
                }
            }
            // In help center mode every page that passed the permission check is shown. Otherwise
            // a page is shown if it, an ancestor or a descendant maps to a category allowed in the
            // user's mode.
            HelpProvider.ConfigMode configMode = HelpProvider.ConfigMode.getCurrent();
            if( ConfigurationManager.isHelpCenterMode() || isPageOrAncestorVisible( helpPage, configMode ) )
            {
                return true;
            }
            else
            {
                return isChildVisible( helpPage, configMode );
            }
        }
    }

    /**
     * Walks up the parent chain. A visible ancestor makes the whole subtree visible; it ends at
     * the root, whose parent is null.
     */
    private boolean isPageOrAncestorVisible( HelpPage helpPage, HelpProvider.ConfigMode configMode )
    {
        if( helpPage != null )
        {
            if( isKeyVisible( helpPage.getKey(), configMode ) )
            {
                return true;
            }
            else
            {
                return isPageOrAncestorVisible( helpPage.getParentPage(), configMode );
            }

        }
        else
        {
            return false;
        }
    }

    /**
     * Depth-first search of the subtree, so a section page stays visible when only a nested page
     * belongs to a visible category.
     */
    private boolean isChildVisible( HelpPage helpPage, HelpProvider.ConfigMode configMode )
    {
        List<HelpPage> childPages = helpPage.getChildPages();
        for( HelpPage childPage : childPages )
        {
            if( isKeyVisible( childPage.getKey(), configMode ) )
            {
                return true;
            }
            else if( isChildVisible( childPage, configMode ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a help key belongs to a configuration category that is visible in the given config mode.
     *
     * @param key the help key
     * @param configMode the current config mode
     * @return true if the key is visible in the given mode
     */
    private boolean isKeyVisible( String key, HelpProvider.ConfigMode configMode )
    {
        // Relies on the ConfigMode declaration order NoConfig < Normal < Advanced. Advanced users
        // see both sets, Normal users only normalKeys, and NoConfig sees neither.
        if( advancedKeys.contains( key ) && configMode.ordinal() >= HelpProvider.ConfigMode.Advanced.ordinal() )
        {
            return true;
        }
        else if( normalKeys.contains( key ) && configMode.ordinal() >= HelpProvider.ConfigMode.Normal.ordinal() )
        {
            return true;
        }
        return false;
    }


    /**
     * Builds the category structure twice, once with advanced categories (true) and once without
     * (false), both for the default locale and the current configuration. One
     * CachingConfigurationProvider is shared so the structure providers are looked up once.
     */
    private void loadHelpKeys()
    {
        CachingConfigurationProvider configurationProvider = new CachingConfigurationProvider();
        ConfigStructure configAdvanced = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(),
                                                              Locale.getDefault(),
                                                              true,
                                                              null,
                                                              configurationProvider );
        ConfigStructure configNormal = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(),
                                                            Locale.getDefault(),
                                                            false,
                                                            null,
                                                            configurationProvider );
        Set<String> advancedSet = collectHelpKeys( configAdvanced );
        Set<String> normalSet = collectHelpKeys( configNormal );
        // After this, advancedKeys holds only the keys that exist solely in the advanced
        // structure. A key in both structures counts as normal.
        advancedSet.removeAll( normalSet );
        // Order matters: normalKeys must be set before advancedKeys, which is the flag checked
        // without a lock in isVisible.
        normalKeys = normalSet;
        advancedKeys = advancedSet;
    }

    private Set<String> collectHelpKeys( ConfigStructure config )
    {
        Set<String> keysSet = new HashSet<>();
        List<ConfigGroup> groups = config.getGroups();
        for( ConfigGroup group : groups )
        {
            List<ConfigCategory> categories = config.getCategories( group.getKey() );
            for( ConfigCategory category : categories )
            {
                // A category whose help key is null adds null to the set.
                keysSet.add( category.getHelpKey() );
            }
        }
        return keysSet;
    }


    /**
     * A {@link DefaultConfigurationProvider} which caches all {@link ConfigStructureProvider}.
     */
    static class CachingConfigurationProvider extends DefaultConfigurationProvider
    {

        /**
         * Shared by all instances and filled on the first call. Later changes to the registered
         * providers are not picked up.
         */
        private static volatile List<ConfigStructureProvider> structureProviders;

        /**
         * {@inheritDoc}
         */
        @Override
        public List<ConfigStructureProvider> getStructureProviders()
        {
            // Reads the static field into a local once, so the unlocked path never returns a value
            // read twice.
            List<ConfigStructureProvider> providers = structureProviders;
            if( providers == null )
            {
                synchronized( ConfigStructure.class )
                {
                    if( structureProviders == null )
                    {
                        // Copies the provider list so later changes to the source list do not
                        // affect the cached one.
                        providers = new ArrayList<>( DefaultConfigurationProvider.getAllStructureProviders() );
                        structureProviders = providers;
                    }
                    else
                    {
                        providers = structureProviders;
                    }
                }
            }
            return providers;
        }
    }
}
