/*
 * Builds a bar chart of how many rendered reports fall into each hour. getData reads the filter
 * values defined by ReportTimeRanges and counts the matching entries from the memory per hour
 * bucket. It turns the buckets into a series sorted by time. It then sets the axes so the initial
 * view shows the last seven days, inside pan limits that cover every stored entry.
 */
package com.inet.report.statistics.reports;

import com.inet.report.statistics.CRStatisticsPlugin;
import com.inet.report.statistics.reports.ReportTimeRanges.TimeRange;
import com.inet.shared.statistics.api.chart.ChartData;
import com.inet.shared.statistics.api.chart.StatisticChart;
import com.inet.shared.statistics.api.chart.options.Axis;
import com.inet.shared.statistics.api.chart.options.ChartOptions;
import com.inet.shared.statistics.api.chart.plots.Bars;
import com.inet.shared.statistics.api.chart.plots.Markers;
import com.inet.shared.statistics.api.chart.plots.Plot;
import com.inet.shared.statistics.api.chart.plots.Serie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A report chart.
 */
public class ReportsChart extends StatisticChart
{

    /**
     * One hour in milliseconds, used as both the bucket size and the bar width.
     */
    private long hourMillis = 3600_000;

    private RenderedReportsMemory memory;

    public ReportsChart( RenderedReportsMemory memory )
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
        return "reportschart";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.chart.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartData getData( Map<String, String> filter )
    {
        // Current time as a whole number of hours since the epoch, the same unit as the bucket
        // keys.
        long nowDate = System.currentTimeMillis() / hourMillis;
        String nameFilter = filter == null ? "" : filter.get( "reports.report" );
        // Lower-cased so that the URL test below is case-insensitive.
        nameFilter = nameFilter == null ? "" : nameFilter.toLowerCase();
        String formatFilter = filter == null ? "" : filter.get( "reports.format" );
        formatFilter = formatFilter == null ? "" : formatFilter;
        ReportTimeRanges.TimeRange timeFilter = TimeRange.any;

        if( filter != null )
        {
            String timefilter = filter.get( "reports.reporttime" );
            if( timefilter != null )
            {
                try
                {
                    // An unrecognized value leaves the filter at any.
                    timeFilter = TimeRange.valueOf( timefilter );
                }
                catch( IllegalArgumentException e )
                {
                    // unknown time range, keep "any"
                }
            }
        }
        Serie serie = new Serie();

        ArrayList<Entry> value = memory.getUpdatedValue();
        Map<Long, Long> valuesPerHour = new HashMap<>();
        long minHour = Long.MAX_VALUE;
        long maxHour = 0;

        // The min and max are taken before any filter is applied, so the pan range spans all
        // stored entries, whatever the filters.
        for( Entry entry : value )
        {
            // Despite its name, this is the render date in milliseconds; it is converted to an
            // hour index below.
            long hour = entry.getRenderDate();
            minHour = Math.min( minHour, hour );
            maxHour = Math.max( maxHour, hour );
            if( !nameFilter.isEmpty() && !entry.getUrl().toLowerCase().contains( nameFilter ) )
            {
                continue;
            }
            if( !formatFilter.isEmpty() && !entry.getExportFormat().equalsIgnoreCase( formatFilter ) )
            {
                continue;
            }

            if( timeFilter != TimeRange.any )
            {
                long nowFilterTime = 0;
                // Example: nowDate 480000 with sevenDays gives 479832, and an entry in hour 479832
                // or earlier is skipped, so only the later hours count. ninetyDays uses 3*30*24 =
                // 2160 hours.
                switch( timeFilter )
                {
                    case sevenDays:
                        nowFilterTime = nowDate - ( 7 * 24 );
                        break;
                    case thirtyDays:
                        nowFilterTime = nowDate - ( 30 * 24 );
                        break;
                    case oneDay:
                        nowFilterTime = nowDate - 24;
                        break;
                    case threeDays:
                        nowFilterTime = nowDate - ( 3 * 24 );
                        break;
                    case forteenDays:
                        nowFilterTime = nowDate - ( 14 * 24 );
                        break;
                    case ninetyDays:
                        nowFilterTime = nowDate - ( 3 * 30 * 24 );
                        break;
                    case any:
                    default:
                }

                if( ( hour / hourMillis ) <= nowFilterTime )
                {
                    continue;
                }
            }

            // Bucket key: render date 9,000,000 ms gives hour index 2.
            Long date = hour / hourMillis;
            Long count = valuesPerHour.get( date );

            if( count == null )
            {
                valuesPerHour.put( date, 1L );
            }
            else
            {
                valuesPerHour.put( date, count + 1 );
            }
        }

        for( Map.Entry<Long, Long> entry : valuesPerHour.entrySet() )
        {
            // Each bar is centered in its hour: key 2 becomes 7,200,000 + 1,800,000 = 9,000,000
            // ms.
            serie.addSerie( entry.getKey() * hourMillis + ( hourMillis / 2 ), entry.getValue(), null );
        }

        // HashMap iteration order is unspecified, so rows are sorted by their x value; rows whose
        // first element is not a Long compare as equal.
        Collections.sort( serie, new Comparator<Object[]>()
        {

            @Override
            public int compare( Object[] row1, Object[] row2 )
            {
                if( row1[0] instanceof Long && row2[0] instanceof Long )
                {
                    return ( (Long)row1[0] ).compareTo( (Long)row2[0] );
                }
                return 0;
            }
        } );


        Axis xaxis = new Axis( true );
        xaxis.setTickFormat( Axis.TickFormat.time );
        // Panning runs from two hours before the earliest render date to one hour after the
        // latest.
        long minPan = minHour - ( 2L * hourMillis );
        long maxPan = maxHour + hourMillis;
        xaxis.setMinPan( minPan );
        xaxis.setMaxPan( maxPan );
        xaxis.setMax( maxPan );
        // The initial window is seven days (604,800,000 ms) ending at maxPan, and it never starts
        // before minPan.
        xaxis.setMin( Math.max( maxPan - ( hourMillis * 24 * 7 ), minPan ) );

        Axis yaxis = new Axis( false );
        yaxis.setMin( 0 );
        // Counts are whole numbers, so ticks show no decimals.
        yaxis.setTickDecimals( 0 );

        ChartOptions opt = new ChartOptions();
        opt.setxAxis( xaxis );
        opt.setyAxis( yaxis );

        ChartData chart = new ChartData( opt );
        Plot plot = new Plot( serie );
        Bars bars = new Bars();
        // Width of one hour, matching the bucket size, so adjacent bars touch without overlapping.
        bars.setBarWidth( hourMillis );
        plot.setBars( bars );
        plot.setMarkers( new Markers() );
        chart.addPlot( plot );

        return chart;
    }
}
