/*
 * Defines the top configuration page of the ad-hoc plugin and owns the I18nMessages bundle from
 * which the other ad-hoc pages and the module class read their texts. The three other ad-hoc
 * config pages return its key "configuration.adhoc" as their parent key, and opening it needs the
 * "configuration" permission.
 */
package com.inet.report.adhoc.structure;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.adhoc.AdHocServerPlugin;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Entrypoint Page for entire AdHoc Config
 */
public class AdHocConfigPageGeneral implements ConfigPage
{
    /**
     * Bundle bound to AdHocServerPlugin; the other config pages and AdHocWebGuiPermissions call
     * getMsg on it, so renaming a key here affects all of them.
     */
    @Nonnull
    public static final I18nMessages messages = new I18nMessages( "com.inet.report.adhoc.structure.i18n.ConfigStructure",
                                                                  AdHocServerPlugin.class );


    @Override
    public String getPageKey()
    {
        return "configuration.adhoc";
    }

    @Override
    public String getParentKey()
    {
        return null;
    }

    @Override
    public String getHelpKey()
    {
        return getPageKey();
    }

    @Override
    public Integer getOptionalPriority()
    {
        return 4000;
    }

    @Override
    public String getShortDisplayName()
    {
        return messages.getMsg("plugin.id");
    }

    @Override
    public String getFullDisplayName()
    {
        return messages.getMsg("plugin.id");
    }

    @Override
    public String getDescription()
    {
        return messages.getMsg("plugin.description");
    }

    @Override
    public URL getIconURL()
    {
        return this.getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        // With the page key above this yields "weblib/configuration.adhoc.html".
        return "weblib/" + getPageKey() + ".html";
    }

    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

    @Override
    public boolean displaysHeader()
    {
        return false;
    }
}
