/*
 * Defines a top-level statistics entry with the extension name "reports", offering three filters:
 * report text, time range and export format. The format options are rebuilt from the
 * rendered-reports memory on every getFilters call, so they reflect the entries present at that
 * moment. Container ids are appended through addDataContainerId, and both getters return that same
 * live list rather than a copy.
 */
package com.inet.report.statistics.reports;

import com.inet.report.statistics.CRStatisticsPlugin;
import com.inet.shared.statistics.api.StatisticsEntry;
import com.inet.shared.statistics.api.filter.Filter;
import com.inet.shared.statistics.api.filter.SelectFilter;
import com.inet.shared.statistics.api.filter.TextFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Entry for reports.
 */
public class ReportsEntry implements StatisticsEntry {

    /**
     * Keeps insertion order and does not reject duplicates or nulls.
     */
    private ArrayList<String> dataContainerIds = new ArrayList<>();

    /**
     * Read only by getFilters, which collects the export formats from it.
     */
    private RenderedReportsMemory memory;

    /**
     * Create new entry
     * 
     * @param memory data for entry
     */
    public ReportsEntry( RenderedReportsMemory memory )
    {
        this.memory = memory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "reports";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.name" );
    }

    /**
     * @return the ids of the data containers shown for this entry
     */
    public ArrayList<String> getDataContainerIdList()
    {
        return dataContainerIds;
    }

    @Override
    public List<Filter> getFilters()
    {
        // Filters are added in a fixed order: report text, then time, then format.
        List<Filter> filters = new ArrayList<Filter>();
        filters.add( new TextFilter( "reports.report", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.report" ), "" ) );
        List options = new ArrayList<>();
        for( ReportTime rt : ReportTime.values() )
        {
            // The option value is the enum constant name, and the label key appends that name,
            // e.g. "statistics.entry.reports.filter.reporttime.oneDay".
            options.add( new SelectFilter.LocalizedOption( rt.name(), CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.reporttime." + rt.name() ) ) );
        }
        filters.add( new SelectFilter( "reports.reporttime", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.reporttime" ),
                ReportTime.any.name(), options ) );

        // A fresh list is needed here because the time-filter SelectFilter already holds the
        // previous list, and adding formats to it would change that filter's options.
        options = new ArrayList<>();
        // Case-insensitive ordering merges formats that differ only in case and keeps the first
        // spelling seen. For example, "pdf", "PDF" and "Html" yield "Html" and "pdf".
        TreeSet<String> formats = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        for( Entry entry : memory.getUpdatedValue() )
        {
            formats.add( entry.getExportFormat() );
        }
        // The empty value comes first and matches the format filter's default of "", meaning any
        // format.
        options.add( new SelectFilter.LocalizedOption( "", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.format.any" ) ) );
        for( String format : formats )
        {
            // Format names serve as their own labels and are not localized.
            options.add( new SelectFilter.LocalizedOption( format, format ) );
        }
        filters.add( new SelectFilter( "reports.format", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.format" ),
                "", options ) );

        return filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParentId()
    {
        return null;
    }

    /**
     * Adds the id of a data container shown for this entry.
     * 
     * @param containerId the extension name of the data container
     */
    public void addDataContainerId( String containerId )
    {
        dataContainerIds.add( containerId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDataContainerIds()
    {
        // Returns the same mutable list that addDataContainerId appends to.
        return getDataContainerIdList();
    }

    /**
     * options for time filter
     *
     */
    enum ReportTime {
        /**
         * no time filter
         */
        any,
        /**
         * last 24 hours
         */
        oneDay,
        /**
         * last 3 days
         */
        threeDays,
        /**
         * last 7 days
         */
        sevenDays,
        /**
         * last 14 days
         */
        forteenDays,
        /**
         * last 30 days
         */
        thirtyDays,
        /**
         * last 90 days
         */
        ninetyDays
    }
}
