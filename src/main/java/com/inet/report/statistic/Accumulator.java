package com.inet.report.statistic;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * This class accumulate certain values over a longer time. It used to find the average usage of the system. After
 * aggregation of the data they are saved to a file in the uses home directory.
 */
public class Accumulator
{

    /**
     * total requests
     */
    private static final String TOTAL_REQUESTS = "Total Requests";

    /**
     * Counts the requests related to a real run report.
     */
    private static final String REPORT_REQUESTS = "Report Requests";

    /**
     * rendered reports. Counts the runs of reports
     */
    private static final String RENDERED_REPORTS = "Rendered Reports";

    /**
     * different render templates. Counts different report designs.
     */
    private static final String REPORT_TEMPLATES = "Report Templates";

    /**
     * different client languages over a day. Counts the different languages
     */
    private static final String CLIENT_LANGUGES = "Client Languages";

    /**
     * different client languages on this day. Counts the different languages since the last save
     */
    private static final String CLIENT_LANGUGES_LAST = "Last used Client Languages";

    /**
     * report formats over a day. Counts the different formats
     */
    private static final String REPORT_FORMATS = "Report Formats";

    /**
     * report formats on this day. Counts the different formats since the last save
     */
    private static final String REPORT_FORMATS_LAST = "Last used Report Formats";

    /**
     * total page count
     */
    private static final String TOTAL_PAGE_COUNT = "Total Page Count";

    /**
     * average page count of a report
     */
    private static final String AVERAGE_PAGE_COUNT = "Average Page Count";

    /**
     * maximal page count of a report
     */
    private static final String MAX_PAGE_COUNT = "Maximal Page Count";

    /**
     * fetched records
     */
    private static final String TOTAL_FETCHED_RECORDS = "Total fetched Records";

    /**
     * filtered records
     */
    private static final String TOTAL_DICARDED_RECORDS = "Total discarded Records";

    /**
     * maximal fetched records
     */
    private static final String MAX_FETCHED_RECORDS = "Maximal fetched Records";

    /**
     * maximal filtered records
     */
    private static final String MAX_DICARDED_RECORDS = "Maximal discarded Records";

    /**
     * holds the file for saving the hashtable
     */
    private static File file;

    /**
     * the saved values from the last day
     */
    private static Hashtable<String, Object> savedValues = load();

    /**
     * name of the 'next day' parameter
     */
    private static final String NEXT_DAY = "Next Day";

    /**
     * time to reset the values and save them to file
     */
    private static long nextDay;

    /**
     * time to backup the values to the file
     */
    private static long nextBackup;

    /*
     * values for counting the usage for a day
     */
    private static int totalRequests;

    /**
     * These counters are reset at each day change in calcAndSave and are updated without locking.
     */
    private static int reportRequests;

    private static int renderedReports;

    /**
     * Being volatile does not make the increment atomic; under contention the count and the
     * maximum are only approximate.
     */
    private static volatile int currentRenderingReports;

    private static volatile int maxRenderingReports;

    private static Set<Integer> reportTemplates;

    private static Set<String> clientLanguages;

    private static Set<String> reportFormats;

    private static double totalPageCount;

    /**
     * This is the number of reports counted toward the daily average page count. It is persisted
     * under the AVERAGE_PAGE_COUNT ".saved" key.
     */
    private static int countPageCount;

    private static int maxPageCount;

    private static double totalFetchedRecords;

    private static double totalDiscardedRecords;

    private static int maxFetchedRecords;

    private static int maxDiscardedRecords;

    /**
     * Accumulator has only static methods. Private constructor.
     */
    private Accumulator()
    {
        // do nothing
    }

    /**
     * called when a request was received.
     */
    public static void incTotalRequest()
    {
        // The day change is checked before counting, so this first request of a new day is counted
        // in the new day.
        calcAndSave();
        totalRequests++;
    }

    /**
     * called when a Report was requested.
     */
    public static void incReportRequest()
    {
        reportRequests++;
    }

    /**
     * increment the count of the rendered reports, called when a render process starts.
     */
    public static void incRenderedReports()
    {
        renderedReports++;
        int max = maxRenderingReports;
        int count = ++currentRenderingReports;
        if( max < count )
        {
            maxRenderingReports = count;
        }
    }

    /**
     * decrement the count of the rendered reports, called when a render process is finished.
     */
    public static void decRenderedReports()
    {
        currentRenderingReports--;
    }

    /**
     * @return the current count of rendering reports
     */
    public static int getCurrentRenderingReports()
    {
        return currentRenderingReports;
    }

    /**
     * @return the maximum count of parallel rendering reports
     */
    public static int getMaxRenderingReports()
    {
        return maxRenderingReports;
    }

    /**
     * add a report template.
     * 
     * @param reportURL the report.
     */
    public static void countReportTemplates( URL reportURL )
    {
        // Only the hash code is stored, so two different URLs with equal hash codes count as one
        // template.
        reportTemplates.add( new Integer( reportURL.hashCode() ) );
    }

    /**
     * count the languages of the visitors.
     * 
     * @param locale the locale of the visitor.
     */
    public static void countClientLanguages( Locale locale )
    {
        clientLanguages.add( locale.getLanguage() );
    }

    /**
     * count the format of a report.
     * 
     * @param format the format.
     */
    public static void countReportFormats( String format )
    {
        // All formats beginning with "htm" (e.g. "html") are counted as a single format.
        reportFormats.add( format.startsWith( "htm" ) ? "htm" : format );
    }

    /**
     * add together how much pages were read over all times.
     * 
     * @param pages the pages of a report.
     */
    public static void incPageCount( int pages )
    {
        totalPageCount += pages;
        countPageCount++;
        int bigger = Math.max( maxPageCount, pages );
        if( bigger != maxPageCount )
        {
            maxPageCount = bigger;
        }
    }

    /**
     * count the records read and discarded.
     * 
     * @param fetched the fetched records.
     * @param discarded the discarded records.
     */
    public static void countRecords( int fetched, int discarded )
    {
        totalFetchedRecords += fetched;
        totalDiscardedRecords += discarded;
        maxFetchedRecords = Math.max( maxFetchedRecords, fetched );
        maxDiscardedRecords = Math.max( maxDiscardedRecords, discarded );
    }

    /**
     * Print the averages using a provided printer
     * 
     * @param printer the printer for the data.
     */
    public static void print( Printer printer )
    {
        DecimalFormat format = new DecimalFormat( "#.##" );
        printSingleInfo( TOTAL_REQUESTS, format, printer );
        printSingleInfo( REPORT_REQUESTS, format, printer );
        printSingleInfo( RENDERED_REPORTS, format, printer );
        printSingleInfo( REPORT_TEMPLATES, format, printer );
        printSingleInfo( CLIENT_LANGUGES, format, printer );
        printSingleInfo( CLIENT_LANGUGES_LAST, format, printer );
        printSingleInfo( REPORT_FORMATS, format, printer );
        printSingleInfo( REPORT_FORMATS_LAST, format, printer );
        printSingleInfo( TOTAL_PAGE_COUNT, format, printer );
        printSingleInfo( MAX_PAGE_COUNT, format, printer );
        printSingleInfo( AVERAGE_PAGE_COUNT, format, printer );
        printSingleInfo( TOTAL_FETCHED_RECORDS, format, printer );
        printSingleInfo( MAX_FETCHED_RECORDS, format, printer );
        printSingleInfo( TOTAL_DICARDED_RECORDS, format, printer );
        printSingleInfo( MAX_DICARDED_RECORDS, format, printer );
    }

    /**
     * Print the averages to the standard logger of the application.
     */
    public static void print()
    {
        BaseUtils.info( "== Start Statistic Data ==========" );
        BaseUtils.info( "=== Average per Day ==============" );
        print( new Printer()
        {
            @Override
            public void print( String name, String value, String description )
            {
                BaseUtils.info( name + ":\t" + value );
            }
        } );
        BaseUtils.info( "== End Statistic Data ============" );
    }

    /**
     * Print a single accumulated statistic value.
     * 
     * @param name the name of the value.
     * @param format the format for numbers
     * @param printer the printer for the data.
     */
    private static void printSingleInfo( String name, DecimalFormat format, Printer printer )
    {
        Object value = savedValues.get( name );
        if( value == null )
        {
            value = "";
        }
        else if( value instanceof Number )
        {
            if( !Double.isNaN( ( (Number)value ).doubleValue() ) )
            {
                value = format.format( value );
            }
        }
        // The message key is built from the name, e.g. "Total Requests" becomes
        // "Accumulator_Total_Requests".
        String id = "Accumulator_" + name.replaceAll( " ", "_" );

        printer.print( Msg.getMsg( id ), value.toString(), Msg.getMsg( id + "_description" ) );
    }

    /**
     * Called every time before data is counted. Check for saving or resetting the data for a new day.
     */
    private static void calcAndSave()
    {
        long time = System.currentTimeMillis();
        if( time > nextDay )
        {
            synchronized( Accumulator.class )
            {
                // check if day was not restarted from parallel Thread
                if( time > nextDay )
                {
                    // The day's totals are folded into the running averages before the counters
                    // are cleared; reversing this order would lose the day.
                    calcValues( savedValues, "" );
                    save();

                    totalRequests = 0;
                    reportRequests = 0;
                    renderedReports = 0;
                    totalPageCount = 0;
                    maxPageCount = 0;
                    countPageCount = 0;
                    totalFetchedRecords = 0;
                    maxFetchedRecords = 0;
                    totalDiscardedRecords = 0;
                    maxDiscardedRecords = 0;
                    reportTemplates.clear();
                    clientLanguages.clear();
                    reportFormats.clear();
                }
            }
        }
        else if( time > nextBackup )
        {
            synchronized( Accumulator.class )
            {
                // check if backup was not restarted from parallel Thread
                if( time > nextBackup )
                {
                    backup();
                }
            }
        }
    }

    /**
     * save the calculated values. The counted values are first added to the day before values and then backed up to the
     * file.
     */
    public static synchronized void backup()
    {
        // Without a file, for example before load has set it, there is nothing to back up.
        if( file == null )
        {
            return;
        }
        Hashtable<String, Object> values = new Hashtable<String, Object>();

        // The raw counters are stored under ".saved" keys so that a restart on the same day can
        // resume them; the averages keep their plain keys.
        calcValues( values, ".saved" );
        savedValues.putAll( values );

        save();
    }

    /**
     * calculate the values.
     * 
     * @param values the values table to calculate in.
     * @param addToName the end of the value name.
     */
    private static synchronized void calcValues( Hashtable<String, Object> values, String addToName )
    {
        calcAverageValue( totalRequests, values, TOTAL_REQUESTS + addToName );
        calcAverageValue( reportRequests, values, REPORT_REQUESTS + addToName );
        calcAverageValue( renderedReports, values, RENDERED_REPORTS + addToName );
        calcAverageValue( totalPageCount, values, TOTAL_PAGE_COUNT + addToName );
        calcAverageValue( maxPageCount, values, MAX_PAGE_COUNT + addToName );
        calcAverageValue( totalFetchedRecords, values, TOTAL_FETCHED_RECORDS + addToName );
        calcAverageValue( maxFetchedRecords, values, MAX_FETCHED_RECORDS + addToName );
        calcAverageValue( totalDiscardedRecords, values, TOTAL_DICARDED_RECORDS + addToName );
        calcAverageValue( maxDiscardedRecords, values, MAX_DICARDED_RECORDS + addToName );
        // An empty suffix marks the daily fold: set sizes and the page average become averages.
        // Otherwise the raw sets and the page count are stored.
        if( addToName.length() == 0 )
        {
            calcAverageValue( reportTemplates.size(), values, REPORT_TEMPLATES );
            calcAverageValue( clientLanguages.size(), values, CLIENT_LANGUGES );
            values.put( CLIENT_LANGUGES_LAST, new HashSet<String>( clientLanguages ) );
            calcAverageValue( reportFormats.size(), values, REPORT_FORMATS );
            values.put( REPORT_FORMATS_LAST, new HashSet<String>( reportFormats ) );
            // With countPageCount at 0 this gives NaN, which calcAverageValue turns into 0.
            calcAverageValue( totalPageCount / countPageCount, values, AVERAGE_PAGE_COUNT );
        }
        else
        {
            values.put( REPORT_TEMPLATES + addToName, reportTemplates );
            values.put( CLIENT_LANGUGES + addToName, clientLanguages );
            values.put( REPORT_FORMATS + addToName, reportFormats );
            values.put( AVERAGE_PAGE_COUNT + addToName, new Double( countPageCount ) );
        }
        values.put( NEXT_DAY, new Long( nextDay ) );
    }

    /**
     * Load the saved data. Called by the static initializer. Daily values and backup values are kept in the same file.
     * 
     * @return a Hashtable with loades accumulated values.
     */
    private static Hashtable<String, Object> load()
    {
        // savedValues is assigned here so that it is not null while the loaded values are being
        // read.
        Hashtable<String, Object> values = savedValues = new Hashtable<String, Object>();
        try
        {
            // The file is in the user's home directory; a missing file throws, and the fallback
            // sets up empty sets.
            file = new File( System.getProperty( "user.home" ), ".cc.statistic" );
            try
            {
                ObjectInputStream is = new ObjectInputStream( new FileInputStream( file ) );
                values = (Hashtable<String, Object>)is.readObject();
                is.close();

                if( values != null )
                {
                    savedValues = values;
                }
                else
                {
                    values = savedValues;
                }

                totalRequests = (int)loadValue( TOTAL_REQUESTS );
                reportRequests = (int)loadValue( REPORT_REQUESTS );
                renderedReports = (int)loadValue( RENDERED_REPORTS );

                totalPageCount = loadValue( TOTAL_PAGE_COUNT );
                maxPageCount = (int)loadValue( MAX_PAGE_COUNT );
                // The page count is stored under the AVERAGE_PAGE_COUNT ".saved" key, as written
                // by calcValues.
                countPageCount = (int)loadValue( AVERAGE_PAGE_COUNT );
                totalFetchedRecords = loadValue( TOTAL_FETCHED_RECORDS );
                maxFetchedRecords = (int)loadValue( MAX_FETCHED_RECORDS );
                totalDiscardedRecords = loadValue( TOTAL_DICARDED_RECORDS );
                maxDiscardedRecords = (int)loadValue( MAX_DICARDED_RECORDS );

                reportTemplates = loadSet( REPORT_TEMPLATES );
                clientLanguages = loadSet( CLIENT_LANGUGES );
                reportFormats = loadSet( REPORT_FORMATS );

                Long l = (Long)values.get( NEXT_DAY );
                if( l != null )
                {
                    // The stored day boundary replaces the fresh one; if it has already passed,
                    // calcAndSave immediately folds the stale day.
                    initTimer();
                    nextDay = l.longValue();
                    calcAndSave();
                }
            }
            catch( Throwable e )
            {
                // ignore not readable setting
                // if not readable set the standard values to default
                savedValues = values;

                // Any failure while reading leaves whatever values were loaded so far and starts
                // with empty sets.
                reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
                clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
                reportFormats = Collections.synchronizedSet( new HashSet<String>() );
            }
            initTimer();
        }
        catch( Throwable e )
        {
            // ignore not readable setting
            BaseUtils.printStackTrace( e );

            // if not readable set the standard values to default
            reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
            clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
            reportFormats = Collections.synchronizedSet( new HashSet<String>() );
        }

        // add shutdown hook
        try
        {
            // The hook saves the current day on a normal JVM shutdown; it is not run if the
            // process is killed.
            Runtime.getRuntime().addShutdownHook( new Thread()
            {
                @Override
                public void run()
                {
                    backup();
                }
            } );
        }
        catch( Throwable e )
        {
            // ignore if the shutdown hook can not be added
        }

        return values;
    }

    /**
     * init the variable for saving and reset the data.
     */
    private static void initTimer()
    {
        // save backups for every 1 hour
        Date today = new Date();
        // Example: a save at 10:15 schedules the next backup for 11:15.
        nextBackup = today.getTime() + 60 * 60 * 1000;

        // init reset timer to the start of the next day
        Date next = new Date( today.getYear(), today.getMonth(), today.getDate() + 1 );
        nextDay = next.getTime();
    }

    /**
     * save the values to the hashtable.
     */
    private static synchronized void save()
    {
        if( file == null )
        {
            return;
        }

        // reset the timers after each save
        initTimer();

        try
        {
            ObjectOutputStream os = new ObjectOutputStream( new FileOutputStream( file ) );
            os.writeObject( savedValues );
            os.close();
        }
        catch( Throwable e )
        {
            // ignore not writable setting
        }
    }

    /**
     * load a single value from the saved hashtable.
     * 
     * @param name the name of the value.
     * @return the value from the loaded hashtable.
     */
    private static double loadValue( String name )
    {
        Number old = (Number)savedValues.get( name + ".saved" );
        if( old != null )
        {
            // Only ".saved" keys are used to restore counters; the plain keys hold averages.
            return old.doubleValue();
        }
        return 0;
    }

    /**
     * load a Set. This load a saved value and create a new Stet if not in the saved data.
     * 
     * @param name the name of the set.
     * @return the set.
     */
    private static Set loadSet( String name )
    {
        Set old = (Set)savedValues.get( name + ".saved" );
        if( old != null )
        {
            return old;
        }
        return Collections.synchronizedSet( new HashSet<String>() );
    }

    /**
     * used for counting single average values during the process run. This calculate a average of the saved values and
     * the new one.
     * 
     * @param toAdd the new value.
     * @param values the average values to add the data to.
     * @param name the name of the value.
     */
    private static synchronized void calcAverageValue( double toAdd, Hashtable<String, Object> values, String name )
    {
        Double old = (Double)values.get( name );
        // NaN and infinity are stored as 0 so that one bad day cannot poison the average for good.
        if( Double.isNaN( toAdd ) || Double.isInfinite( toAdd ) )
        {
            toAdd = 0;
        }
        if( old == null )
        {
            values.put( name, new Double( toAdd ) );
        }
        else
        {
            // This is an exponential moving average with weight 1/8 for the new value, e.g. old
            // 100 and new 20 give (20 + 700) / 8 = 90.
            double average = ( toAdd + 7 * old.doubleValue() ) / 8;
            values.put( name, new Double( average ) );
        }
    }

    /* package-private access to the internal state */

    static void setFile( File file )
    {
        Accumulator.file = file;
    }

    static void setNextDay( long nextDay )
    {
        Accumulator.nextDay = nextDay;
    }

    static Hashtable<String, Object> getValues()
    {
        return savedValues;
    }

    static void setValues( Hashtable<String, Object> savedValues )
    {
        Accumulator.savedValues = savedValues;
    }

    static int getTotalRequests()
    {
        return totalRequests;
    }

    /**
     * The information printer is used to print the calculated values.
     */
    public interface Printer
    {
        /**
         * print one value to a defined target.
         * 
         * @param message line name.
         * @param info the value.
         * @param description details about the values.
         */
        void print( String message, String info, String description );
    }

}
