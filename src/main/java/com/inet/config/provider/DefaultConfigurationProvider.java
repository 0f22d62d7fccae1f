/*
 * Provides the global, application-independent configuration view, with no context path or
 * application key, and passes recovery and scope questions straight to static ConfigurationManager
 * methods. Structure providers come in two layers. A process-wide list holds the core providers
 * plus every plugin provider without an application key. Each instance keeps its own copy of that
 * list, filtered by the permissions each provider requires.
 */
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreComponentsStructureProvider;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Default implementation of the {@link ConfigurationProvider}.
 *
 */
public class DefaultConfigurationProvider implements ConfigurationProvider
{

    /**
     * Process-wide cache built once by getAllStructureProviders and shared by every instance.
     */
    private static List<ConfigStructureProvider> allStructureProviders;

    /**
     * Per-instance cache of the permission-filtered list; null until the first
     * getStructureProviders call.
     */
    private List<ConfigStructureProvider> structureProviders;

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationManager getConfigurationManager()
    {
        return ConfigurationManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigStructureProvider> getStructureProviders()
    {
        List<ConfigStructureProvider> l = structureProviders;
        if( l == null )
        {
            // A provider is kept only if SystemPermissionChecker grants its required permissions;
            // the outcome at the first call is kept for the life of this instance, so later
            // permission changes do not alter it.
            structureProviders = l = getAllStructureProviders().stream() //
                    .filter(p -> SystemPermissionChecker.checkAccess(p.getRequiredPermissions())) //
                    .collect(Collectors.toList());
        }
        return l;
    }

    /**
     * Get all structure providers without an application key, together with the core providers.
     * 
     * @return all structure providers
     */
    @Nonnull
    public static List<ConfigStructureProvider> getAllStructureProviders()
    {
        List<ConfigStructureProvider> asp = allStructureProviders;
        if( asp == null )
        {
            // Double-checked under the ConfigStructure class lock so that concurrent first callers
            // build the list once.
            synchronized( ConfigStructure.class )
            {
                asp = allStructureProviders;
                if( asp == null )
                {
                    asp = new ArrayList<>();
                    for( ConfigStructureProvider structureProvider : ServerPluginManager.getInstance().get(ConfigStructureProvider.class) )
                    {
                        // The global server providers has no application key
                        if( structureProvider.getApplicationKey() == null )
                        {
                            asp.add(structureProvider);
                        }
                    }

                    // add core components to the list
                    asp.add(0, CoreSystemStructureProvider.INSTANCE);
                    asp.add(1, CoreSecurityStructureProvider.INSTANCE);
                    asp.add(2, new CoreComponentsStructureProvider());
                    // Stored only after the core providers are inserted at indices 0 to 2, ahead
                    // of the plugin providers in registry order.
                    allStructureProviders = asp;
                }
            }
        }
        return asp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        // Null matches getAllStructureProviders, which collects only plugin providers whose
        // application key is null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRecoveryConfiguration()
    {
        return ConfigurationManager.getRecoveryConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRecoveryMode()
    {
        return ConfigurationManager.isRecoveryMode();
    }

    /**
     * The scope methods pass the int scope through unchanged, so their accepted values and results
     * are those of ConfigurationManager.
     */
    @Override
    public String getScopeName( int scope )
    {
        return ConfigurationManager.getScopeName(scope);
    }

    @Override
    public boolean isReadable( int scope )
    {
        return ConfigurationManager.isReadable(scope);
    }

    @Override
    public boolean isWriteable( int scope )
    {
        return ConfigurationManager.isWriteable(scope);
    }
}
