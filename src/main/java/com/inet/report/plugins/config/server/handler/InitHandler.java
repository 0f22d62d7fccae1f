/*
 * Gathers the data the config client needs on start: the current user's saved view model, whether
 * the application supports several configurations, every readable scope with its configurations,
 * and the recovery state. In recovery mode it also parses the provider's recovery configuration
 * into a preferred configuration for the client to select. That value holds a scope name and a
 * configuration name separated by a slash. Scopes are handled as the values 1, 2 and 4, and the
 * provider is asked about the readability and writeability of each.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.ConfigDescription;
import com.inet.report.plugins.config.server.data.InitResponseData;
import com.inet.report.plugins.config.server.data.ScopeDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The ActionHandler for the config_init action
 */
public class InitHandler extends ServiceMethod<Void, InitResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "config_init";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InitResponseData invoke( HttpServletRequest req, HttpServletResponse response, Void inputObject )
        throws IOException
    {
        // Every scope and configuration listed below is read from the provider resolved for this
        // request.
        ConfigurationProvider configProvider = ConfigServiceMethod.getConfigurationProvider( req );
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // without a logged-in user there is no stored view, as for a user who never saved one
        String viewModelName = account == null ? null : account.getValue( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );
        InitResponseData responseData = new InitResponseData();
        responseData.setViewModel( viewModelName );
        ApplicationDescription applicationDescription =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // Read from the single registered ApplicationDescription, whose result is used without a
        // null check.
        responseData.setMultiConfigSupport( applicationDescription.supportsMultipleConfigurations() );

        responseData.setScopes( getScopeDescriptions( configProvider ) );
        // The recovery flag is always sent; the preferred configuration is added only in recovery
        // mode.
        responseData.setRecovery( configProvider.isRecoveryMode() );
        if( configProvider.isRecoveryMode() )
        {
            String recoveryConfiguration = configProvider.getRecoveryConfiguration();
            if( recoveryConfiguration != null )
            {
                // A value such as "user/myconf" splits into a scope name and a config name. A
                // value with no slash or with more than one gives a part count other than two and
                // sets no preference.
                String[] split = recoveryConfiguration.split( "/" );
                if( split.length == 2 )
                {
                    String scopeName = split[0];
                    String configName = split[1];
                    if( configName.length() > 0 )
                    {
                        // -1 marks a scope name that matched none of the three scopes.
                        int scope = -1;
                        // Scope names are compared ignoring case, in the order 1, 2, 4, so the
                        // first matching scope is taken.
                        if( configProvider.getScopeName( 1 ).equalsIgnoreCase( scopeName ) )
                        {
                            scope = 1;
                        }
                        else if( configProvider.getScopeName( 2 ).equalsIgnoreCase( scopeName ) )
                        {
                            scope = 2;
                        }
                        else if( configProvider.getScopeName( 4 ).equalsIgnoreCase( scopeName ) )
                        {
                            scope = 4;
                        }
                        // An unknown scope name leaves the preferred name and scope unset, so the
                        // client gets no preferred configuration.
                        if( scope != -1 )
                        {
                            responseData.setPreferredConfigName( configName );
                            responseData.setPreferredConfigScope( scope );
                        }
                    }
                }
            }
        }
        return responseData;
    }

    /**
     * Create all scope descriptions
     * 
     * @param configProvider the config provider to get scope and config names for
     * @return The list of all scopes to be send to the client
     */
    private List<ScopeDescription> getScopeDescriptions( ConfigurationProvider configProvider )
    {
        // Scopes are added in the fixed order 1, 2, 4 and only when readable, so the list may be
        // empty.
        List<ScopeDescription> scopes = new ArrayList<>();

        if( configProvider.isReadable( 1 ) )
        {
            List<ConfigDescription> configs = getConfigDescriptions( 1, configProvider );
            String scopeName = ConfigServerPlugin.MSG.getMsg( "scopeSystem" );
            scopes.add( new ScopeDescription( 1, scopeName,
                                              configProvider.isWriteable( 1 ), configs ) );
        }
        if( configProvider.isReadable( 2 ) )
        {
            List<ConfigDescription> configs = getConfigDescriptions( 2, configProvider );
            // The user scope label is the "scopeUser" message followed by the JVM's user.name
            // system property in parentheses, e.g. the message plus " (service)".
            String user = System.getProperty( "user.name" );
            String scopeName = ConfigServerPlugin.MSG.getMsg( "scopeUser" ) + " (" + user + ")";
            scopes.add( new ScopeDescription( 2, scopeName,
                                              configProvider.isWriteable( 2 ), configs ) );
        }
        if( configProvider.isReadable( 4 ) )
        {
            List<ConfigDescription> configs = getConfigDescriptions( 4, configProvider );
            String scopeName = ConfigServerPlugin.MSG.getMsg( "scopeTemp" );
            scopes.add( new ScopeDescription( 4, scopeName,
                                              configProvider.isWriteable( 4 ), configs ) );
        }

        return scopes;
    }

    /**
     * Get all stored configurations for a scope
     * 
     * @param scope a scope value
     * @param configProvider the config provider to get scope and config names for
     * @return a list of all {@link ConfigDescription} belonging to a scope
     */
    private static List<ConfigDescription> getConfigDescriptions( int scope, ConfigurationProvider configProvider )
    {
        List<ConfigDescription> list = new ArrayList<>();
        ConfigurationManager configManager = configProvider.getConfigurationManager();
        // The current configuration is compared with every entry, so a scope that has
        // configurations needs a current configuration to compare with.
        Configuration currentConfig = configManager.getCurrent();

        Configuration[] allConfigurations = configManager.getAll( scope );
        for( Configuration config : allConfigurations )
        {
            // An entry is current only when both its scope and its name equal those of the current
            // configuration.
            boolean isCurrent =
                config.getScope() == currentConfig.getScope() && config.getName().equals( currentConfig.getName() );
            // In recovery mode the current configuration is left out of the list; otherwise every
            // configuration is listed with its current flag.
            if( !configProvider.isRecoveryMode() || !isCurrent )
            {
                list.add( new ConfigDescription( config.getScope(), config.getName(), isCurrent ) );
            }
        }

        // Sorted by name ignoring case, so "beta", "Alpha" becomes "Alpha", "beta"; compare simply
        // delegates to compareByName.
        Collections.sort( list, new Comparator<ConfigDescription>()
        {

            public int compareByName( ConfigDescription d1, ConfigDescription d2 )
            {
                return d1.getName().compareToIgnoreCase( d2.getName() );
            }

            @Override
            public int compare( ConfigDescription d1, ConfigDescription d2 )
            {
                return compareByName( d1, d2 );
            }
        } );
        return list;
    }
}
