/*
 * Describes the report cache to the maintenance UI. It supplies a localized title and description,
 * a details line with the cached report count and memory use, an optional link to the diagnostics
 * page, and the action the plugin created. It asks for no polling. Texts come from the same
 * resource bundle that the plugin uses.
 */
package com.inet.report.plugins.maintenance.server.cache;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.SessionStore;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.plugins.maintenance.CRMaintenanceServerPlugin;

/**
 * Extension to clear the pre-view caches
 */
public class ReportCacheExtension implements MaintenanceCacheExtension
{

    /**
     * Resource language
     */
    public static I18nMessages MSG = new I18nMessages( CRMaintenanceServerPlugin.MAINTENANCEPACKAGE + ".i18n.LanguageResources", ReportCacheExtension.class );

    /**
     * Set once in the constructor and never reassigned. The plugin passes in the same instance it
     * registers as a MaintenanceCacheAction.
     */
    private MaintenanceCacheAction cacheAction;

    /**
     * @param cacheAction the default cache action used by this extension
     */
    public ReportCacheExtension( MaintenanceCacheAction cacheAction )
    {
        this.cacheAction = cacheAction;
    }

    @Override
    public MaintenanceCacheAction getCacheAction()
    {
        return cacheAction;
    }

    @Override
    public String getTitle()
    {
        return MSG.getMsg( "reportCache.title" );
    }

    @Override
    public String getDescription()
    {
        return MSG.getMsg( "reportCache.description" );
    }

    @Override
    public String getDetailsMessage()
    {
        float memoryUsage = Cache.getCache().getMemoryUsage();
        String metricPrefix = "Byte";
        // Divides by 1024 at most twice, so the unit stops at MB. For example, 3,145,728 bytes
        // becomes 3072 KB and then 3 MB. Exactly 1024 stays "1024 Byte" because the test is
        // strictly greater.
        if( memoryUsage > 1024 )
        {
            metricPrefix = "KB";
            memoryUsage = memoryUsage / 1024;
        }
        if( memoryUsage > 1024 )
        {
            metricPrefix = "MB";
            memoryUsage = memoryUsage / 1024;
        }
        int elementCount = 0;
        try
        {
            // On a ReportException the count stays 0, and the message still shows the memory
            // figure.
            elementCount = Cache.getCache().getReports().length;
        }
        catch( ReportException e )
        {
            CRMaintenanceServerPlugin.LOGGER.error( e );
        }
        // Memory is rounded to a whole number before formatting, so 1.6 MB is shown as 2.
        return MSG.getMsg( "reportCache.detailsmessage", elementCount, Math.round( memoryUsage ), metricPrefix );
    }

    @Override
    public String getDetailsLink() {
        // A link is given only when the reporting diagnostics plugin is loaded and the
        // "configuration" permission check passes. Otherwise null is returned and no link is
        // offered.
        if( ServerPluginManager.getInstance().isPluginLoaded("diagnostics.reporting")
            && SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("configuration"))){
            return SessionStore.getRootURL() + "diagnostics/reportcache";
        }
        return null;
    }

    @Override
    public boolean getNeedsPolling()
    {
        return false;
    }

    @Override
    public int getProgress()
    {
        // Always -1. With getNeedsPolling returning false, the extension reports no progress
        // values.
        return -1;
    }
}
