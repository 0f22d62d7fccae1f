/*
 * JSON model behind the full report-cache widget view. It carries cache-wide memory usage, disk
 * usage and cache type, plus one Entry for each cached report key, filled in by the widget
 * provider. The ENTRY_* constants are the only values the provider stores in Entry.downloadIsSame.
 */
package com.inet.report.diagnostics.widgets.reportcache.model;

import com.inet.annotations.JsonData;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.util.ArrayList;

@JsonData
public class ReportCacheDetails extends DiagnosticWidgetDetails
{

    /**
     * ENTRY_EXIST (0) is returned when reloading is off and a cached key has matching relevant
     * parameters.
     */
    public static final int ENTRY_EXIST = 0;

    /**
     * ENTRY_NOT_EXIST (1) is returned for ".rpt" or "reports" requests, either when reloading is
     * on or when no cached key matches.
     */
    public static final int ENTRY_NOT_EXIST = 1;

    /**
     * ENTRY_NOT_EXECUTABLE (2) is returned for the remaining requests in the same two situations.
     */
    public static final int ENTRY_NOT_EXECUTABLE = 2;

    /**
     * There is no setter; callers add to the list that getEntries returns, so one list instance
     * lives as long as the object.
     */
    private ArrayList<Entry> entries = new ArrayList<>();

    private long memoryUsage;

    private long diskUsage;

    private int cacheType;

    public ReportCacheDetails()
    {
        // The id "reportcache" matches the one given to the widget bean by the provider.
        super("reportcache");
    }

    public ArrayList<Entry> getEntries()
    {
        return entries;
    }

    public long getMemoryUsage()
    {
        return memoryUsage;
    }

    public void setMemoryUsage(final long memoryUsage)
    {
        this.memoryUsage = memoryUsage;
    }

    public int getCacheType()
    {
        return cacheType;
    }

    public void setCacheType(final int cacheType)
    {
        this.cacheType = cacheType;
    }

    public long getDiskUsage()
    {
        return diskUsage;
    }

    public void setDiskUsage(final long diskUsage)
    {
        this.diskUsage = diskUsage;
    }

    /**
     * One cached key as seen by the widget. The delete service methods also receive an Entry and
     * read only its report, parameter and format.
     */
    @JsonData
    public static class Entry
    {
        private String report;

        private String format;

        private boolean finished;

        private boolean failed;

        private boolean finishedWrittenToStore;

        private long sizeInMemory;

        private long sizeOnDisk;

        private String parameter;

        /**
         * Holds one of the ENTRY_* codes. The getter is named isDownloadIsSame even though it
         * returns an int.
         */
        private int downloadIsSame;

        /**
         * Holds the failure message followed by up to eight stack-frame strings, and stays empty
         * when the key has no failure cause. getFailureCause exposes the live list, while
         * setFailureCause replaces it.
         */
        private ArrayList<String> failureCause = new ArrayList<>();

        public String getReport()
        {
            return report;
        }

        public void setReport(final String report)
        {
            this.report = report;
        }

        public String getFormat()
        {
            return format;
        }

        public void setFormat(final String format)
        {
            this.format = format;
        }

        public boolean isFinished()
        {
            return finished;
        }

        public void setFinished(final boolean finished)
        {
            this.finished = finished;
        }

        public boolean isFailed()
        {
            return failed;
        }

        public void setFailed(final boolean failed)
        {
            this.failed = failed;
        }

        public String getParameter()
        {
            return parameter;
        }

        public void setParameter(final String parameter)
        {
            this.parameter = parameter;
        }

        public long getSizeInMemory()
        {
            return sizeInMemory;
        }

        public void setSizeInMemory(final long sizeInMemory)
        {
            this.sizeInMemory = sizeInMemory;
        }

        public boolean isFinishedWrittenToStore()
        {
            return finishedWrittenToStore;
        }

        public void setFinishedWrittenToStore(final boolean finishedWrittenToStore)
        {
            this.finishedWrittenToStore = finishedWrittenToStore;
        }

        public ArrayList<String> getFailureCause()
        {
            return failureCause;
        }

        public void setFailureCause(final ArrayList<String> failureCause)
        {
            this.failureCause = failureCause;
        }

        public int isDownloadIsSame()
        {
            return downloadIsSame;
        }

        public void setDownloadIsSame(final int downloadIsSame)
        {
            this.downloadIsSame = downloadIsSame;
        }

        public long getSizeOnDisk()
        {
            return sizeOnDisk;
        }

        public void setSizeOnDisk(final long sizeOnDisk)
        {
            this.sizeOnDisk = sizeOnDisk;
        }
    }
}
