/*
 * Clears every report held in the reporting Cache on request. updateAction counts the cached
 * reports and enables the action only when that count is above zero, choosing the matching button
 * title. executeAction deletes each cached key and returns a localized confirmation.
 * ReportException failures are logged through the plugin logger and not rethrown.
 */
package com.inet.report.plugins.maintenance.server.cache;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.plugins.maintenance.CRMaintenanceServerPlugin;

/**
 * The cache action clear the preview cache
 */
@JsonData
public class ReportCacheAction extends MaintenanceCacheAction
{

    /**
     * Creates the action to clear the report cache.
     */
    public ReportCacheAction()
    {
        super( "clearReportCache" );
    }

    @Override
    public void updateAction()
    {
        int elementCount = 0;

        try {
          // If getReports fails, the count stays 0, so the action is disabled and shows the
          // disabled title.
          elementCount  = Cache.getCache().getReports().length;

        } catch ( ReportException e ) {
            CRMaintenanceServerPlugin.LOGGER.error( e );
        }
        setEnabled( elementCount > 0 );
        setTitle( ReportCacheExtension.MSG.getMsg( elementCount > 0 ? "reportCache.button" : "reportCache.button.disabled" ) );
    }

    @Override
    public String executeAction() throws ClientMessageException
    {
        try
        {
            Cache cache = Cache.getCache();
            for( ReportCacheKey key : cache.getReports() )
                cache.delete( key );
        }
        catch( ReportException e )
        {
            CRMaintenanceServerPlugin.LOGGER.error( e );
        }
        // The confirmation is returned even when reading or deleting failed part-way, because the
        // exception is only logged.
        return ReportCacheExtension.MSG.getMsg( "reportCache.cachecleared" );
    }
}
