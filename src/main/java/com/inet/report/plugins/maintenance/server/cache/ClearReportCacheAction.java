/*
 * Provides the maintenance button that empties the report cache. updateAction enables the button
 * and picks its title according to whether any reports are cached, and executeAction deletes the
 * cached report keys one by one and returns a confirmation text.
 */
package com.inet.report.plugins.maintenance.server.cache;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.plugins.maintenance.CRMaintenanceServerPlugin;

/**
 * The action for removing all reports from the report cache.
 */
public class ClearReportCacheAction extends MaintenanceCacheAction {

	public ClearReportCacheAction() {
		super("clearReportCache");
	}

	@Override 
    public void updateAction() {
		// A failed listing is logged and leaves count at 0, which disables the button and selects
		// the disabled title.
		int count = 0;
		try {
			count = Cache.getCache().getReports().length;
		} catch (ReportException re) {
			CRMaintenanceServerPlugin.LOGGER.error(re);
		}
        setEnabled( count > 0 );
        setTitle( ReportCacheExtension.MSG.getMsg(count > 0 ? "reportCache.button" : "reportCache.button.disabled" ) );
    }

    @Override 
    public String executeAction() throws ClientMessageException {
		// Keys are read once and then deleted one by one; a ReportException stops the loop and is
		// only logged, and the confirmation text is returned either way.
		try {
			Cache cache = Cache.getCache();
			ReportCacheKey[] reports = cache.getReports();
			for (ReportCacheKey report : reports) {
				cache.delete(report);
			}
		} catch (ReportException re) {
			CRMaintenanceServerPlugin.LOGGER.error(re);
		}
        return ReportCacheExtension.MSG.getMsg("reportCache.cachecleared");
    }
}
