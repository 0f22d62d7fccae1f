/*
 * Supplies a configuration manager, context path and structure providers for one non-null
 * application key, leaving the recovery and scope methods of ConfigurationProvider to subclasses.
 * The structure provider list is built on first request from the plugin registry and kept in a
 * static map shared by every instance. All providers with the same key therefore receive the same
 * list object, with the three core providers at its front.
 */
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreComponentsStructureProvider;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of a {@link ConfigurationProvider} for a specific application key.
 */
public abstract class CustomConfigurationProvider implements ConfigurationProvider
{

    /**
     * Static and keyed by application key, so a list is built once per key for the whole process;
     * ConcurrentHashMap lets getStructureProviders do its first lookup without locking.
     */
    private static Map<String, List<ConfigStructureProvider>> structureProviderCache = new ConcurrentHashMap<>();

    private String applicationKey;

    private ConfigurationManager configurationManager;

    private String contextPath;

    /**
     * Create a new instance
     * 
     * @param applicationKey the application key. Need to be none <code>null</code>.
     * @param context the context path
     * @param manager the {@link ConfigurationManager}
     */
    public CustomConfigurationProvider(String applicationKey, String context, ConfigurationManager manager)
    {
        // Rejected early because the key is later used as a ConcurrentHashMap key and has equals
        // called on it, and both would fail with a null.
        if( applicationKey == null )
        {
            throw new IllegalArgumentException("The application key must not be null");
        }
        this.applicationKey = applicationKey;
        this.contextPath = context;
        this.configurationManager = manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationManager getConfigurationManager()
    {
        return configurationManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigStructureProvider> getStructureProviders()
    {
        List<ConfigStructureProvider> list = structureProviderCache.get(applicationKey);
        if( list == null )
        {
            // Double-checked: the second lookup under the class lock stops two threads that both
            // missed the cache from building and storing separate lists.
            synchronized( CustomConfigurationProvider.class )
            {
                list = structureProviderCache.get(applicationKey);
                if( list == null )
                {
                    list = new ArrayList<>();
                    // Only providers whose application key equals this one are taken, so plugin
                    // providers with a null key never appear here.
                    for( ConfigStructureProvider structureProvider : ServerPluginManager.getInstance().get(ConfigStructureProvider.class) )
                    {
                        // only add the providers of this application
                        if( applicationKey.equals(structureProvider.getApplicationKey()) )
                        {
                            list.add(structureProvider);
                        }
                    }

                    // add core components to the list
                    list.add(0, CoreSystemStructureProvider.INSTANCE);
                    list.add(1, CoreSecurityStructureProvider.INSTANCE);
                    list.add(2, new CoreComponentsStructureProvider());
                    // The finished list reads system, security, components, then this key's plugin
                    // providers in registry order; for example, two matching plugins give a list
                    // of five.
                    structureProviderCache.put(applicationKey, list);
                }
            }
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath()
    {
        return contextPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        return applicationKey;
    }

}
