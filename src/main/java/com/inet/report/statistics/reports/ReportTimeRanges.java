/*
 * Statistics entry named "reports" that groups the three report data containers and supplies their
 * shared filters. These are a report text filter, a time-range choice built from TimeRange and an
 * export format choice. The format options are rebuilt on each getFilters call from the entries
 * the memory currently returns, so they follow what has been rendered. The filter ids are the keys
 * ReportsChart reads from its filter map.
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

public class ReportTimeRanges implements StatisticsEntry
{

    /**
     * Constant names are used as option values, as message key suffixes and by TimeRange.valueOf
     * in ReportsChart, so renaming one changes all three.
     */
    enum TimeRange
    {
        any,
        oneDay,
        threeDays,
        sevenDays,
        forteenDays,
        thirtyDays,
        ninetyDays,
    }

    /**
     * Filled by the plugin in registration order and returned as is by getDataContainerIds.
     */
    private ArrayList<String> dataContainerIds           = new ArrayList<>();

    private RenderedReportsMemory memory;

    public ReportTimeRanges( RenderedReportsMemory memory )
    {
        super();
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
     * Returns the ids of the registered data containers.
     * @return the data container ids
     */
    public ArrayList<String> dataContainerIds()
    {
        return dataContainerIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Filter> getFilters()
    {
        List<Filter> result = new ArrayList<>();
        // The empty default means no name restriction; ReportsChart skips the name test for an
        // empty value.
        result.add( new TextFilter( "reports.report", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.report" ), "" ) );
        List<SelectFilter.LocalizedOption> reporttimes = new ArrayList<>();
        for( TimeRange range : TimeRange.values() )
        {
            reporttimes.add(
                    new SelectFilter.LocalizedOption( range.name(), CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.reporttime." + range.name() ) ) );
        }
        result.add( new SelectFilter( "reports.reporttime", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.reporttime" ),
                TimeRange.any.name(), reporttimes ) );

        List<SelectFilter.LocalizedOption> formats = new ArrayList<>();
        // Case-insensitive ordering merges formats such as "PDF" and "pdf" into one option,
        // keeping the first one added, and sorts the options alphabetically.
        TreeSet<String> exportFormats = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        for( Entry report : memory.getUpdatedValue() )
        {
            exportFormats.add( report.getExportFormat() );
        }
        // The empty value comes first and stands for any format; ReportsChart only compares
        // formats when the value is non-empty.
        formats.add( new SelectFilter.LocalizedOption( "", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.format.any" ) ) );
        for( String format : exportFormats )
        {
            formats.add( new SelectFilter.LocalizedOption( format, format ) );
        }
        result.add( new SelectFilter( "reports.format", CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.filter.format" ), "", formats ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParentId()
    {
        return null;
    }

    public void addDataContainerId( String dataContainerId )
    {
        dataContainerIds.add( dataContainerId );
    }

    @Override
    public List getDataContainerIds()
    {
        // Returns the same list that addDataContainerId appends to.
        return dataContainerIds();
    }
}
