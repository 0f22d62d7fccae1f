/*
 * Describes the child page with key "configuration.adhoc.templates" beneath the general ad-hoc
 * page, titled and described by the "adhoc.configpage.templates" texts and shown with its
 * templates icon. Its HTML template resolves to "weblib/configuration.adhoc.templates.html" and
 * access needs the "configuration" permission.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * ConfigPage to edit Templates
 */
public class AdHocConfigPageThemes implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        // Used as the help key and inside the template URL below, so changing it moves both.
        return "configuration.adhoc.templates";
    }

    @Override
    public String getParentKey()
    {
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
        return 3999;
    }

    @Override
    public String getShortDisplayName()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.templates.name");
    }

    @Override
    public String getFullDisplayName()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.templates.name");
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPageGeneral.messages.getMsg("adhoc.configpage.templates.description");
    }

    @Override
    public URL getIconURL()
    {
        return this.getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_templates_48.png" );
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
