package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeToHelpKey;
import com.inet.logging.LogManager;
import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Container to collect all {@link HelpProvider} from activated modules.
 *
 */
@InternalApi
public class HelpProviderContainer
{

    private final List<HelpProvider> helpProviders;

    private final Set<String> pluginIds;

    /**
     * Initiate container with current {@link HelpProvider}.
     * 
     * @param plugins activated modules
     * @param helpContainer current {@link HelpProvider}
     */
    @SuppressWarnings("javadoc")
    HelpProviderContainer( Set<String> plugins, List<HelpProvider> helpContainer )
    {
        pluginIds = plugins;
        // A null list becomes a new empty list. Otherwise the caller's list is kept and add()
        // writes into it.
        helpProviders = helpContainer == null ? new ArrayList<>() : helpContainer;
    }

    /**
     * Add new {@link HelpProvider} only if all <tt>requiredPlugins</tt> are activated.
     * 
     * @param help new {@link HelpProvider} to add
     * @param requiredPlugins list of modules which are required to add the {@link HelpProvider}
     * 
     */
    public void add( HelpProvider help, String... requiredPlugins )
    {
        // If any required plugin is not activated, the provider is dropped silently. With no
        // required plugins it is always added.
        for( String s : requiredPlugins )
        {
            if( !pluginIds.contains( s ) )
            {
                return;
            }
        }
        // An equal priority is only logged. The new provider is still added below.
        for( HelpProvider helpProvider : helpProviders )
        {
            if( helpProvider.getPriority() == help.getPriority() )
            {
                LogManager.getLogger( "Help" ).error( "WARNING HelpProviderContainer Identische HILFE PRIO "
                    + helpProvider.getHelpPackage() + " vs " + help.getHelpPackage() + " for PRIO " + help.getPriority() );
            }
        }
        helpProviders.add( help );
    }

    /**
     * Add a new mapping rule from an error code to a help key.
     * 
     * @param errorCode the error code
     * @param helpKey the help key
     */
    public void addErrorCodeMapping( int errorCode, @Nonnull String helpKey )
    {
        // Mappings go to the DynamicExtensionManager, not into this container, and no plugin
        // activation is checked.
        DynamicExtensionManager.getInstance().register( ErrorCodeToHelpKey.class, new ErrorCodeToHelpKey( errorCode, helpKey ) );
    }

    /**
     * Add a new mapping rule from an error code to a help key.
     * 
     * @param errorCode the error code
     * @param helpKey the help key
     */
    public void addErrorCodeMapping( @Nonnull ErrorCode errorCode, @Nonnull String helpKey )
    {
        DynamicExtensionManager.getInstance().register( ErrorCodeToHelpKey.class, new ErrorCodeToHelpKey( errorCode, helpKey ) );
    }

    /**
     * @return all added help providers
     */
    List<HelpProvider> getHelpProviders()
    {
        return helpProviders;
    }

}
