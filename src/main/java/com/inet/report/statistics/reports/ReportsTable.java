/*
 * Builds the statistics table of rendered reports from the entries held in a
 * RenderedReportsMemory. getData reads three optional filters from the request map: a report name
 * substring, an export format and a time range. It then creates seven columns, sorts them by start
 * time and turns each entry that passes the filters into one row. Dates go through formatDate,
 * which keeps one cached DateFormat per client locale. Durations go through formatDuration.
 */
package com.inet.report.statistics.reports;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.report.statistics.CRStatisticsPlugin;
import com.inet.report.statistics.reports.ReportTimeRanges.TimeRange;
import com.inet.shared.statistics.api.table.StatisticsTable;
import com.inet.shared.statistics.api.table.TableData;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Table with informations about rendered reports.
 */
public class ReportsTable extends StatisticsTable
{

    /**
     * Source of the rows. getData calls getUpdatedValue on it for every request, so the table
     * always reflects the current contents.
     */
    private RenderedReportsMemory renderedReports;


    /**
     * One DateFormat per locale. It is only read or written inside the synchronized formatDate,
     * because DateFormat instances are shared across calls.
     */
    private HashMap<Locale, DateFormat> dateFormats = new HashMap<Locale, DateFormat>();

    /**
     * Milliseconds in one hour (3,600,000). Timestamps are divided by it so that time range checks
     * compare whole hours since the epoch.
     */
    private long hourMillis = 1000 * 60 * 60;


    /**
     * Create new {@link ReportsTable}.
     *
     * @param renderedReports The {@link RenderedReportsMemory} that holds the rendered reports.
     */
    public ReportsTable( RenderedReportsMemory renderedReports )
    {
        this.renderedReports = renderedReports;
    }


    @Override
    public String getTitle()
    {
        return CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.title" );
    }


    @Override
    public String getExtensionName()
    {
        return "reportstable";
    }


    @Override
    public TableData getData( Map<String, String> filter )
    {

        // Whole hours since the epoch. The time range cutoff is computed from this value, so it
        // moves in one-hour steps.
        long currentHour = System.currentTimeMillis() / hourMillis;

        // Lowercased so the later contains check on the lowercased URL ignores case. A null map or
        // a missing key gives an empty string, which disables this filter.
        String reportNameFilter = filter == null ? "" : filter.getOrDefault( "reports.report", "" ).toLowerCase();
        // Compared later with equalsIgnoreCase, so the format must match completely, but case does
        // not matter.
        String exportFormatFilter = filter == null ? "" : filter.getOrDefault( "reports.format", "" );
        // Stays any, which keeps every entry, when the key is missing or names no TimeRange
        // constant.
        TimeRange timeRange = TimeRange.any;
        if( filter != null )
        {
            String timeRangeFilter = filter.get( "reports.reporttime" );
            if( timeRangeFilter != null )
            {
                try
                {
                    // valueOf needs the exact constant name, such as "sevenDays". Any other text
                    // throws, and the range stays any.
                    timeRange = TimeRange.valueOf( timeRangeFilter );
                }
                catch( IllegalArgumentException e )
                {
                    // do nothing
                }
            }
        }

        // The column keys match the filter keys read above. The details column is built without a
        // key.
        TableData.TableHeader[] headers = new TableData.TableHeader[7];
        headers[0] = new TableData.TableHeader( TableData.ColumnType.string, "reports.report",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.report" ) );
        headers[1] = new TableData.TableHeader( TableData.ColumnType.string, "reports.url",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.url" ) );
        headers[2] = new TableData.TableHeader( TableData.ColumnType.string, "reports.user",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.user" ) );
        headers[3] = new TableData.TableHeader( TableData.ColumnType.string, "reports.format",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.format" ) );
        headers[4] = new TableData.TableHeader( TableData.ColumnType.number, "reports.duration",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.duration" ) );
        headers[5] = new TableData.TableHeader( TableData.ColumnType.number, "reports.starttime",
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.starttime" ) );
        headers[6] = new TableData.TableHeader( TableData.ColumnType.details,
                                                CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.details" ) );
        TableData table = new TableData( headers );
        table.setSort( new TableData.TableSort( "reports.starttime", true ) );

        // add result data to table
        ArrayList<Entry> renderedList = renderedReports.getUpdatedValue();
        for( Entry entry : renderedList )
        {
            String url = entry.getUrl();
            String exportFormat = entry.getExportFormat();
            int pages = entry.getPages();
            HashMap<String, String> prompts = entry.getPrompts();
            long renderDate = entry.getRenderDate();
            long renderTime = entry.getRenderTime();
            String user = entry.getUser();

            // The name filter is tested against the URL, not against the report name shown in the
            // first column.
            if( !reportNameFilter.isEmpty() && !url.toLowerCase().contains( reportNameFilter ) )
            {
                continue;
            }

            if( !exportFormatFilter.isEmpty() && !exportFormat.equalsIgnoreCase( exportFormatFilter ) )
            {
                continue;
            }

            if( timeRange != TimeRange.any )
            {
                // Cutoff hour. An entry is kept only if its render hour is strictly greater than
                // this. Example: currentHour 1000 with oneDay gives a cutoff of 976. A render in
                // hour 976 is dropped and one in hour 977 is kept, so the window is whole hours
                // rather than an exact 24 hours.
                long hoursToCheck = 0;
                switch( timeRange )
                {
                    case oneDay:
                        hoursToCheck = currentHour - 24;
                        break;
                    case threeDays:
                        hoursToCheck = currentHour - 24 * 3;
                        break;
                    case sevenDays:
                        hoursToCheck = currentHour - 24 * 7;
                        break;
                    case forteenDays:
                        hoursToCheck = currentHour - 24 * 14;
                        break;
                    case thirtyDays:
                        hoursToCheck = currentHour - 24 * 30;
                        break;
                    case ninetyDays:
                        hoursToCheck = currentHour - 24 * 90;
                        break;
                    // Any constant not listed here leaves the cutoff at 0. In that case only
                    // renders in the epoch's first hour or earlier are dropped.
                    default:
                        break;
                }
                if( ( renderDate / hourMillis ) <= hoursToCheck )
                {
                    continue;
                }
            }

            TableData.TableCell[] cells = new TableData.TableCell[7];

            // Shown when the entry has no report name and no name can be taken from the URL.
            String name = CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.report.unknown" );
            if( StringFunctions.isEmpty( entry.getReportName() ) )
            {
                try
                {
                    URL surl = new URL( url );
                    String path = surl.getPath();
                    String[] split = path.split( "/" );
                    // A path ending in "/" or an empty path gives an empty segment here, since
                    // split drops trailing empty strings only when others remain. A path of only
                    // "/" gives no segment at all, so the "unknown" text stays.
                    name = split.length > 0 ? split[split.length - 1] : name;
                }
                catch( MalformedURLException e )
                {
                    // do nothing
                }
            }
            else
            {
                name = entry.getReportName();
            }

            StringBuilder details = new StringBuilder();
            // The details text starts with a pages line and a prompts label. Then comes either the
            // "none" text or one "- key=value" line per prompt, in the HashMap's iteration order.
            details.append( CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.details.pages", String.valueOf( pages ) ) );
            details.append( '\n' );
            details.append( CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.details.prompts" ) );
            if( prompts.size() == 0 )
            {
                details.append( CRStatisticsPlugin.MSG.getMsg( "statistics.entry.reports.table.header.details.prompts.none" ) );
            }
            else
            {
                for( Map.Entry<String, String> prompt : prompts.entrySet() )
                {
                    details.append( '\n' );
                    details.append( "- " );
                    details.append( prompt.getKey() );
                    details.append( "=" );
                    details.append( prompt.getValue() );
                }
            }

            cells[0] = new TableData.TableCell( name );
            // Relative ad hoc URLs get the server root as a prefix. The text shown is cut to 50
            // characters plus "..." when longer, while the full URL is passed as the first and
            // third arguments.
            if( url.startsWith( "adhoc/" ) )
            {
                // ad hoc report, link to it on the server
                String rootUrl = SessionStore.getRootURL();
                String prewviewUrl = rootUrl + url;
                String info = prewviewUrl;
                if( info.length() > 50 )
                {
                    info = info.substring( 0, 50 ) + "...";
                }
                cells[1] = new TableData.TableCell( prewviewUrl, info, prewviewUrl );
            }
            else
            {
                cells[1] = new TableData.TableCell( url );
            }
            cells[2] = new TableData.TableCell( user );
            cells[3] = new TableData.TableCell( exportFormat );
            // Duration and start time cells keep the raw milliseconds beside the formatted text.
            cells[4] = new TableData.TableCell( renderTime, formatDuration( renderTime ) );
            cells[5] = new TableData.TableCell( renderDate, formatDate( renderDate ) );
            cells[6] = new TableData.TableCell( details.toString() );

            table.addRow( cells );
        }

        return table;

    }


    /**
     * Formats epoch milliseconds as a medium date and time for the current client locale and time
     * zone.
     */
    private synchronized String formatDate( long renderDate )
    {
        // The cache is keyed by the thread's client locale, and the time zone is set again on
        // every call. This lets one cached format serve clients in different zones. Access to the
        // map and the DateFormat instances is synchronized on this table.
        DateFormat df = dateFormats.get( ClientLocale.getThreadLocale() );
        if( df == null )
        {
            df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
            dateFormats.put( ClientLocale.getThreadLocale(), df );
        }
        df.setTimeZone( ClientTimezone.getTimeZone() );
        // The long is boxed to a Long, which DateFormat formats as milliseconds since the epoch.
        return df.format( renderDate );
    }


    /**
     * Formats the duration.
     *
     * @param ms The time in milliseconds.
     * @return Formatted time as String.
     */
    public String formatDuration( long ms )
    {
        // These are totals, not parts: h, min and s each count the whole duration. The appends
        // below subtract the larger unit to get remainders. Example: 3,725,042 ms gives h=1,
        // min=62, s=3725, and the output is "1h 2min 5.042s ".
        long h = TimeUnit.MILLISECONDS.toHours( ms );
        long min = TimeUnit.MILLISECONDS.toMinutes( ms );
        long s = TimeUnit.MILLISECONDS.toSeconds( ms );

        StringBuilder sb = new StringBuilder();
        if( h > 0 )
        {
            sb.append( h ).append( "h " );
        }
        // A part is skipped only when its total is zero, so a zero remainder still appears.
        // Example: 3,605,000 ms gives "1h 0min 5.000s ".
        if( min > 0 )
        {
            sb.append( min - TimeUnit.HOURS.toMinutes( h ) ).append( "min " );
        }
        if( s > 0 )
        {
            // milliseconds as three digit fraction of the seconds
            sb.append( s - TimeUnit.MINUTES.toSeconds( min ) ).append( '.' ).append( String.format( Locale.ROOT, "%03d", ms - TimeUnit.SECONDS.toMillis( s ) ) ).append( "s " );
        }
        else if( ms > 0 )
        {
            // Reached only under one second, where s is 0, so the whole value prints. Example: 250
            // gives "250ms ". Zero or a negative value gives an empty string, and any non-empty
            // result ends with a space.
            sb.append( ms - TimeUnit.SECONDS.toMillis( s ) ).append( "ms " );
        }
        return sb.toString();
    }
}
