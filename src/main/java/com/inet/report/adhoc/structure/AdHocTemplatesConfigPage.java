/*
 * Defines the templates child page under the ad hoc root. It supplies labels from the shared
 * bundle, its own icon and HTML template, and the same configuration access check the other ad hoc
 * pages use.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * The templates config page.
 */
public class AdHocTemplatesConfigPage implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.adhoc.templates";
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
        // 3999 is the highest of the child priorities; themes use 3998 and settings use 3997.
        return 3999;
    }

    @Override
    public String getShortDisplayName()
    {
        // Short and full names read the same message key, so they always match.
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.templates.name" );
    }

    @Override
    public String getFullDisplayName()
    {
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.templates.name" );
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPage.messages.getMsg( "adhoc.configpage.templates.description" );
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_templates_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        // Relative template path that follows the page-key naming pattern.
        return "weblib/configuration.adhoc.templates.html";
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
