/*
 * Root configuration page "configuration.server" that collects every configuration group no other
 * registered page claims. collectOtherPageGroups walks all registered ConfigPage extensions except
 * this one and gathers the group keys included by each page and by its direct children.
 * getChildren turns each remaining group into a child page. getIncludedConfigGroups returns the
 * keys of those same remaining groups. Both methods recompute the set from the plugin manager on
 * every call.
 */
package com.inet.report.plugins.config.server;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default Configuration Page in the tree view that holds all groups not assigned to other pages.
 */
public class ServerConfigPage implements ConfigPage
{

    @Override
    public String getPageKey()
    {
        return "configuration.server"; //$NON-NLS-1$
    }

    @Override
    public String getParentKey()
    {
        return null; // root page
    }

    @Override
    public Integer getOptionalPriority()
    {
        // Priority of this page among root pages.
        return 5000;
    }

    @Override
    public String getShortDisplayName()
    {
        return ConfigServerPlugin.MSG.getMsg( "configpage.configuration.server" ); //$NON-NLS-1$
    }

    @Override
    public String getFullDisplayName()
    {
        return ConfigServerPlugin.MSG.getMsg( "configpage.configuration.server.fulldisplayname" ); //$NON-NLS-1$
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public URL getIconURL()
    {
        // The leading slash makes Class.getResource look the path up from the classpath root
        // rather than relative to this package.
        return getClass().getResource( "/com/inet/report/plugins/config/client/images/server_48.png" );
    }

    @Override
    public boolean isAccessAllowed()
    {
        // The root page and each child page are shown only to users with the CONFIGURATION
        // permission.
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

    @Override
    public List<ConfigPage> getChildren( final ConfigStructure configStructure )
    {
        // collect all groups that are assigned to other pages
        Set<String> excludeGroups = collectOtherPageGroups( configStructure );

        List<ConfigPage> pages = new ArrayList<>();
        // For example, with groups A, B and C, where another page includes A and one of its
        // children includes B, only C yields a child page, keyed "configuration.server.C".
        for ( ConfigGroup group : configStructure.getGroups() )
        {
            if ( !excludeGroups.contains( group.getKey() ) )
            {
                pages.add( new ConfigPage()
                {
                    @Override
                    public String getPageKey()
                    {
                        // Prefixing the group key with this page's key keeps child keys distinct
                        // per group and ties them to the parent returned by getParentKey.
                        return "configuration.server." + group.getKey(); //$NON-NLS-1$
                    }

                    @Override
                    public String getParentKey()
                    {
                        return "configuration.server"; //$NON-NLS-1$
                    }

                    @Override
                    public String getShortDisplayName()
                    {
                        return group.getDisplayName();
                    }

                    @Override
                    public String getFullDisplayName()
                    {
                        return group.getDisplayName() + " - " + ConfigServerPlugin.MSG.getMsg( "configpage.configuration.server.fulldisplayname" );  //$NON-NLS-1$
                    }

                    @Override
                    public String getDescription()
                    {
                        return null;
                    }

                    @Override
                    public String getHelpKey()
                    {
                        // The group key doubles as the help key, so the help page is found by
                        // group.
                        return group.getKey();
                    }

                    @Override
                    public URL getIconURL()
                    {
                        // Uses the icon of the group's first category, or null when the group has
                        // no categories.
                        return configStructure.getCategories( group.getKey() ).stream().findFirst().map( category -> ConfigStructure.getCategoryIcon( category.getKey() ) ).orElse( null );
                    }

                    @Override
                    public boolean isAccessAllowed()
                    {
                        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                    }

                    @Override
                    public Set<String> getIncludedConfigGroups( ConfigStructure configStructure )
                    {
                        // Each child page covers exactly its own group.
                        return new HashSet<>( Arrays.asList( group.getKey() ) );
                    }
                } );
            }
        }
        return pages;
    }

    private Set<String> collectOtherPageGroups( final ConfigStructure configStructure )
    {
        // collect all groups that are assigned to other pages
        Set<String> excludeGroups = new HashSet<>();
        // Covers every registered ConfigPage, including this one, so the equality check below
        // skips it; otherwise its own groups would exclude themselves.
        for ( ConfigPage page : ServerPluginManager.getInstance().get( ConfigPage.class ) )
        {
            if ( page.equals( this ) )
            {
                continue;
            }

            // A null result means the page claims no groups and is skipped.
            Set<String> includeGroups = page.getIncludedConfigGroups( configStructure );
            if ( includeGroups != null )
            {
                excludeGroups.addAll( includeGroups.stream().map( key -> {
                    return key;
                } ).collect( java.util.stream.Collectors.toSet() ) );
            }

            // also collect groups from child pages
            List<ConfigPage> childPages = page.getChildren( configStructure );
            if ( childPages != null )
            {
                for ( ConfigPage childPage : childPages )
                {
                    Set<String> childIncludeGroups = childPage.getIncludedConfigGroups( configStructure );
                    if ( childIncludeGroups != null )
                    {
                        excludeGroups.addAll( childIncludeGroups.stream().map( key -> {
                            return key;
                        } ).collect( java.util.stream.Collectors.toSet() ) );
                    }
                }
            }
        }
        return excludeGroups;
    }

    /**
     * Returns the group keys of the same remaining groups for which getChildren creates child
     * pages.
     */
    @Override
    public Set<String> getIncludedConfigGroups( final ConfigStructure configStructure )
    {
        // collect all groups that are assigned to other pages
        Set<String> excludeGroups = collectOtherPageGroups( configStructure );

        // include all groups that are not assigned to other pages
        return configStructure.getGroups().stream() //
                .filter( group -> !excludeGroups.contains( group.getKey() ) ) //
                .map( LocalizedKey::getKey ) //
                .collect( java.util.stream.Collectors.toSet() );
    }

}
