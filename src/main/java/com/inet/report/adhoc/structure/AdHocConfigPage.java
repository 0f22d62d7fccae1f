/*
 * Describes the root ad hoc entry in the configuration page tree: its key, labels, icon, help key,
 * HTML template and access check. It also owns the static message bundle that the settings,
 * templates and themes pages in this package read their labels from. Those three pages name this
 * page's key as their parent.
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
 * The general config page
 */
public class AdHocConfigPage implements ConfigPage
{
    /**
     * The {@link I18nMessages} instance
     */
    @Nonnull
    public static final I18nMessages messages = new I18nMessages( "com.inet.report.adhoc.structure.i18n.ConfigStructure",
                                                                  AdHocServerPlugin.class );

    @Override
    public String getPageKey()
    {
        // The settings, templates and themes pages return this exact string as their parent key,
        // so changing it here detaches them unless they change too.
        return "configuration.adhoc";
    }

    /**
     * No parent if we start the plugin or level end here
     */
    @Override
    public String getParentKey()
    {
        return null;
    }

    @Override
    public String getHelpKey()
    {
        // Help lookup reuses the page key, so renaming the key also renames the help entry.
        return getPageKey();
    }

    @Override
    public Integer getOptionalPriority()
    {
        // The child pages use 3997 to 3999, so 4000 is the highest value among the ad hoc pages.
        return 4000;
    }

    @Override
    public String getShortDisplayName()
    {
        // Short and full names both read the plugin.id message, so they always match.
        return messages.getMsg( "plugin.id" );
    }

    @Override
    public String getFullDisplayName()
    {
        return messages.getMsg( "plugin.id" );
    }

    @Override
    public String getDescription()
    {
        return messages.getMsg( "plugin.description" );
    }

    @Override
    public URL getIconURL()
    {
        // Resolved through the class's loader; getResource returns null if the image is not on the
        // classpath.
        return getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.adhoc.html";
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
    public boolean displaysHeader()
    {
        return false;
    }
}
