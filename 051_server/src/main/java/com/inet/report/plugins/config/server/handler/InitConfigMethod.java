/*
 * Builds the data the configuration UI loads first: the current user's saved view model, whether
 * the application supports several configurations, every readable scope with its configurations,
 * and recovery-mode details. buildInitResponse collects these parts. For the scope list it calls
 * buildScopes, and buildScopes calls buildConfigList for each readable scope among 1, 2 and 4. In
 * recovery mode the provider's recovery configuration, written as "scope/name", is parsed so the
 * UI can preselect it.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitConfigMethod extends ServiceMethod<Void, InitResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_init";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public InitResponseData buildInitResponse(HttpServletRequest request, HttpServletResponse response, Void r) throws IOException
    {
        ConfigurationProvider provider = AbstractConfigHandler.getConfigProvider( request );
        UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
        // This is the same user field that SaveViewConfigMethod writes, so the UI gets back the
        // view settings it last stored for this account.
        String viewModel = (String)ua.getValue( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );

        InitResponseData response1 = new InitResponseData();
        response1.setViewModel( viewModel );
        response1.setMultiConfigSupport( ((ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )).supportsMultipleConfigurations() );
        response1.setScopes( buildScopes( provider ) );

        // add information whether we are in recovery mode or not. If so add preferred configuration name and scope.
        response1.setRecovery( provider.isRecoveryMode() );
        if( provider.isRecoveryMode() )
        {
            // in recovery mode we preselect the recovery configuration given as "scope/name"
            String recoveryConfiguration = provider.getRecoveryConfiguration();
            if( recoveryConfiguration != null )
            {
                // For example, "User/Default" splits into "User" and "Default". Text without a
                // slash, or with more than one, gives a length other than 2, and then no
                // configuration is preselected.
                String[] sn = recoveryConfiguration.split( "/" );
                if( sn.length == 2 )
                {
                    String recoveryScopeName = sn[0];
                    String recoveryConfigurationName = sn[1];
                    if( recoveryConfigurationName.length() > 0 )
                    {
                        int scope = -1;
                        // The scope name is matched without regard to case against scopes 1, 2 and
                        // 4, in that order. If nothing matches, scope stays -1 and no preferred
                        // configuration is set.
                        if( provider.getScopeName( 1 ).equalsIgnoreCase( recoveryScopeName ))
                        {
                            scope = 1;
                        }
                        else if( provider.getScopeName( 2 ).equalsIgnoreCase( recoveryScopeName ) )
                        {
                            scope = 2;
                        }
                        else if( provider.getScopeName( 4 ).equalsIgnoreCase( recoveryScopeName ) )
                        {
                            scope = 4;
                        }

                        if( scope != -1 )
                        {
                            response1.setPreferredConfigName( recoveryConfigurationName );
                            response1.setPreferredConfigScope( scope );
                        }
                    }
                }
            }
        }
        return response1;
    }

    /**
     * Only readable scopes are included, always in the order 1, 2, 4. Each scope carries a
     * localized label, its writeable flag and its sorted configuration list.
     */
    private List<ScopeDescription> buildScopes(ConfigurationProvider provider)
    {
        List<ScopeDescription> list = new ArrayList<>();

        if( provider.isReadable( 1 ) )
        {
            List<ConfigDescription> configs = buildConfigList( 1, provider );
            String name = ConfigServerPlugin.MSG.getMsg( "scopeSystem" );
            list.add( new ScopeDescription( 1, name, provider.isWriteable( 1 ), configs ) );
        }

        if( provider.isReadable( 2 ) )
        {
            List<ConfigDescription> configs = buildConfigList( 2, provider );
            // The user scope label adds the name of the account the JVM runs under, taken from the
            // user.name system property.
            String name = ConfigServerPlugin.MSG.getMsg( "scopeUser" ) + " (" + System.getProperty( "user.name" ) + ")";
            list.add( new ScopeDescription( 2, name, provider.isWriteable( 2 ), configs ));
        }

        if( provider.isReadable( 4 ) )
        {
            List<ConfigDescription> configs = buildConfigList( 4, provider );
            String name = ConfigServerPlugin.MSG.getMsg( "scopeTemp" );
            list.add( new ScopeDescription( 4, name, provider.isWriteable( 4 ), configs ) );
        }

        return list;
    }

    /**
     * Lists every configuration of one scope. A configuration is flagged as current when both its
     * scope and its name equal those of the manager's current configuration. In recovery mode the
     * current configuration is left out.
     */
    private static List<ConfigDescription> buildConfigList(int scope, ConfigurationProvider provider)
    {
        ArrayList<ConfigDescription> res = new ArrayList<>();

        // loop all configurations
        ConfigurationManager cm = provider.getConfigurationManager();
        Configuration currentConfiguration = cm.getCurrent();

        Configuration[] configurationsFromScope = cm.getAll( scope );
        for( Configuration c : configurationsFromScope )
        {
            boolean current = c.getScope() == currentConfiguration.getScope() && c.getName().equals(
                    currentConfiguration.getName() );

            if( provider.isRecoveryMode() && current )
            {
                // ignore current configuration in recovery mode.
            }
            else
            {
                res.add( new ConfigDescription( c.getScope(), c.getName(), current ) );
            }
        }
        // Sorting by name without regard to case gives the UI a stable alphabetical order, for
        // example "alpha" before "Beta".
        Collections.sort( res, new Comparator<ConfigDescription>()
        {
            @Override
            public int compare(ConfigDescription o1, ConfigDescription o2)
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        } );
        return res;
    }

    @Override
    public InitResponseData invoke(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException
    {
        return buildInitResponse( request, response, (Void)data );
    }

}
