/*
 * Describes the child page with key "configuration.adhoc.settings" beneath the general ad-hoc
 * page. Unlike the other ad-hoc pages it names no HTML template; it instead lists the config group
 * "configuration.adhoc.settings.group", whose category and upload properties AdHocConfigStructure
 * supplies, and access needs the "configuration" permission.
 */
package com.inet.report.adhoc.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.Set;

/**
 * ConfigPage to edit the AdHoc settings
 */
public class AdHocConfigPageTemplates implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.adhoc.settings";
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
        return 3997;
    }

    @Override
    public String getShortDisplayName()
    {
        return AdHocConfigPageGeneral.messages.getMsg("configuration.adhoc.settings");
    }

    @Override
    public String getFullDisplayName()
    {
        // Joins two bundle texts with " - ", giving "<settings text> - <plugin name>" as the full
        // title, while the short title is the first text alone.
        return AdHocConfigPageGeneral.messages.getMsg("configuration.adhoc.settings") + " - " + AdHocConfigPageGeneral.messages.getMsg("plugin.id");
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPageGeneral.messages.getMsg("configuration.adhoc.settings.description");
    }

    @Override
    public URL getIconURL()
    {
        return this.getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_settings_48.png" );
    }

    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

    @Override
    public Set<String> getIncludedConfigGroups( ConfigStructure structure )
    {
        // The structure argument is not read; an immutable one-element set is returned, holding
        // the same group key that AdHocConfigStructure.addGroupsTo adds.
        return Set.of( "configuration.adhoc.settings.group" );
    }
}
