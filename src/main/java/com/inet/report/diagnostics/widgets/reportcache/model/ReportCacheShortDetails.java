/*
 * JSON model for the compact report-cache view, holding the total memory usage, the disk (swap)
 * size and the number of cached keys. It shares the "reportcache" id with the full details model.
 */
package com.inet.report.diagnostics.widgets.reportcache.model;

import com.inet.annotations.JsonData;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

@JsonData
public class ReportCacheShortDetails extends DiagnosticWidgetDetails
{

    private long memoryUsage;

    private long diskUsage;

    /**
     * Stays 0 when listing the cache keys fails, even though the two sizes are filled in.
     */
    private int entryCount;

    public ReportCacheShortDetails()
    {
        super("reportcache");
    }

    public long getMemoryUsage()
    {
        return memoryUsage;
    }

    public void setMemoryUsage(final long memoryUsage)
    {
        this.memoryUsage = memoryUsage;
    }

    public int getEntryCount()
    {
        return entryCount;
    }

    public void setEntryCount(final int entryCount)
    {
        this.entryCount = entryCount;
    }

    public long getDiskUsage()
    {
        return diskUsage;
    }

    public void setDiskUsage(final long diskUsage)
    {
        this.diskUsage = diskUsage;
    }

}
