/*
 * Describes the child page with key "configuration.adhoc.themes" beneath the general ad-hoc page,
 * titled and described by the "adhoc.configpage.themes" texts and shown with its own themes icon.
 * Its HTML template resolves to "weblib/configuration.adhoc.themes.html" and access needs the
 * "configuration" permission.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * ConfigPage to edit Themes
 */
public class AdHocConfigPageReports implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.adhoc.themes";
    }

    @Override
    public String getParentKey()
    {
        // Equals the key returned by AdHocConfigPageGeneral.getPageKey(), which places this page
        // beneath that one.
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
        return 3998;
    }

    @Override
    public String getShortDisplayName()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.themes.name");
    }

    @Override
    public String getFullDisplayName()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.themes.name");
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.themes.description");
    }

    @Override
    public URL getIconURL()
    {
        return this.getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_themes_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/" + getPageKey() + ".html";
    }

    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

}
