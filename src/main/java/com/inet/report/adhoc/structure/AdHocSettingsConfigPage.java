/*
 * Defines the settings child page under the ad hoc root. Unlike the templates and themes pages, it
 * supplies no HTML template. Instead it names one configuration group to include.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.Set;

/**
 * The settings config page
 */
public class AdHocSettingsConfigPage implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.adhoc.settings";
    }

    @Override
    public String getParentKey()
    {
        // Must equal AdHocConfigPage's page key for this page to sit under it.
        return "configuration.adhoc";
    }

    @Override
    public String getHelpKey()
    {
        return getPageKey();
    }

    @Override
    public Integer getOptionalPriority()
    {
        // 3997 is the lowest of the three child priorities; templates use 3999 and themes use
        // 3998.
        return 3997;
    }

    @Override
    public String getShortDisplayName()
    {
        return AdHocConfigPage.messages.getMsg( "configuration.adhoc.settings" );
    }

    @Override
    public String getFullDisplayName()
    {
        // Joins the settings label and the plugin name with a dash, giving "<settings label> -
        // <plugin name>", unlike the templates and themes pages, whose full and short names match.
        return AdHocConfigPage.messages.getMsg( "configuration.adhoc.settings" ) + " - "
                + AdHocConfigPage.messages.getMsg( "plugin.id" );
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPage.messages.getMsg( "configuration.adhoc.settings.description" );
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_settings_48.png" );
    }

    /**
     * Use admin interface permissions
     */
    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

    @Override
    public Set<String> getIncludedConfigGroups( ConfigStructure structure )
    {
        // Set.of builds an immutable one-element set; the structure argument is not consulted.
        return Set.of( "configuration.adhoc.settings.group" );
    }
}
