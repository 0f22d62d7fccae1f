/*
 * Describes the report cache entry for the maintenance center. Title and description come from the
 * resource bundle. The details text is built on each call from the live cache memory usage and
 * report count. The link to the statistics page is offered only when that plugin is loaded and the
 * caller has the statistics permission. The action passed to the constructor is returned
 * unchanged, polling is off and progress is fixed at -1.
 */
package com.inet.report.plugins.maintenance.server.cache;

import com.inet.classloader.I18nMessages;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.plugins.maintenance.CRMaintenanceServerPlugin;

/**
 * Extension for registration of report cache service which are then displayed in maintenance center.
 */
public class ReportCacheExtension implements MaintenanceCacheExtension {

    /**
     * Default messages by this package
     */
    public static I18nMessages MSG = new I18nMessages("com.inet.report.plugins.maintenance.i18n.LanguageResources", ReportCacheExtension.class);

    private MaintenanceCacheAction cacheAction;


    /**
     * @param action
     *            The cache action, to display
     */
    public ReportCacheExtension(MaintenanceCacheAction action) {
        cacheAction = action;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return MSG.getMsg("reportCache.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return MSG.getMsg("reportCache.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDetailsMessage() {
        // Scaled at most twice with strict greater-than checks: 3,500,000 bytes becomes 3417.97 KB
        // and then 3.34 MB, shown rounded as 3 MB; exactly 1024 stays 1024 Byte, and anything
        // beyond that range stays in MB.
        float size = Cache.getCache().getMemoryUsage();
        String unit = "Byte";
        if (size > 1024) {
            unit = "KB";
            size /= 1024;
        }
        if (size > 1024) {
            unit = "MB";
            size /= 1024;
        }
        int reportCount = 0;
        // If listing the reports fails, the error is logged and the count stays 0, so a details
        // message is still returned.
        try {
            reportCount = Cache.getCache().getReports().length;
        } 
        catch (ReportException re) {
        	CRMaintenanceServerPlugin.LOGGER.error(re);
        }

        return MSG.getMsg("reportCache.detailsmessage", reportCount, Math.round(size), unit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDetailsLink() {
        // Both the loaded plugin and the statistics permission are required; otherwise null is
        // returned and no link is offered.
        if (ServerPluginManager.getInstance().isPluginLoaded("statistics.reporting")
                && SystemPermissionChecker.checkAccess(Permission.valueOf("statistics"))) {
            return "../statistics/reportcache";
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getNeedsPolling() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getProgress() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MaintenanceCacheAction getCacheAction() {
        return cacheAction;
    }

}
