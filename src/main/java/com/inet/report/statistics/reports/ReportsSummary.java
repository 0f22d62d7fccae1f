/*
 * Summary container that turns each key/value pair Accumulator prints into a LocalizedEntry,
 * keeping print order. It ignores the filter and does not read the rendered-reports memory.
 */
package com.inet.report.statistics.reports;

import com.inet.report.statistic.Accumulator;
import com.inet.report.statistics.CRStatisticsPlugin;
import com.inet.shared.statistics.api.summary.StatisticsSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportsSummary extends StatisticsSummary
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.summary.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "reportssummary";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LocalizedEntry> getData( Map<String, String> filter )
    {
        ArrayList<LocalizedEntry> entries = new ArrayList<>();
        Accumulator.print( new Accumulator.Printer()
        {
            @Override
            public void print( String key, String value, String description )
            {
                // At most one leading "[" and one trailing "]" are stripped, so "[42]" becomes
                // "42". "[]" ends up empty and is shown as "n/a".
                if( value.startsWith( "[" ) )
                    value = value.substring( 1 );
                if( value.endsWith( "]" ) )
                    value = value.substring( 0, value.length() - 1 );
                if( value.isEmpty() )
                    value = "n/a";
                entries.add( new LocalizedEntry( key, value ) );
            }

        } );
        return entries;
    }
}
