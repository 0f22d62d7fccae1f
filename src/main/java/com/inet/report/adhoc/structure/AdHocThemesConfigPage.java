/*
 * Defines the themes child page under the ad hoc root. It supplies labels from the shared bundle,
 * its own icon and HTML template, and the same configuration access check the other ad hoc pages
 * use.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * The themes config page.
 */
public class AdHocThemesConfigPage implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.adhoc.themes";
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
        // 3998 sits between templates (3999) and settings (3997).
        return 3998;
    }

    @Override
    public String getShortDisplayName()
    {
        // Short and full names read the same message key, so they always match.
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.themes.name" );
    }

    @Override
    public String getFullDisplayName()
    {
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.themes.name" );
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.themes.description" );
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_themes_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        // Relative template path that follows the page-key naming pattern.
        return "weblib/configuration.adhoc.themes.html";
    }

    /**
     * Use admin interface permissions
     */
    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }
}
