/*
 * Collects process-wide counters for requests, renderings, pages and records in static fields, and
 * keeps a serialized table of them in the user's home directory. Class initialization loads the
 * table, restores the counters from its ".saved" keys and registers a shutdown hook that flushes
 * them. Each countRequest call checks the clock: once an hour the live counters are written raw
 * under ".saved" keys, and after local midnight they are folded into smoothed daily averages under
 * the plain keys, saved and zeroed. print logs the smoothed values, not the live counters.
 */
package com.inet.report.statistic;

import com.inet.report.BaseUtils;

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
 * Represents statistic about the requests and the rendered content.<br>
 *
 */
@SuppressWarnings({"unchecked", "javadoc"})
public class FetchStatistics {

    // These are the keys of the statistics table: with the suffix ".saved" they hold the hourly
    // raw snapshot of the live counters, and without it they hold the smoothed daily averages.
    private final static String TOTAL_REQUESTS            = "Total Requests";
    private final static String REPORT_REQUESTS           = "Report Requests";
    private final static String RENDERED_REPORTS          = "Rendered Reports";
    private final static String REPORT_TEMPLATES          = "Report Templates";
    private final static String CLIENT_LANGUGES           = "Client Languages";
    private final static String CLIENT_LANGUGES_LAST      = "Last used Client Languages";
    private final static String REPORT_FORMATS            = "Report Formats";
    private final static String REPORT_FORMATS_LAST       = "Last used Report Formats";
    private final static String TOTAL_PAGE_COUNT          = "Total Page Count";
    private final static String AVERAGE_PAGE_COUNT        = "Average Page Count";
    private final static String MAX_PAGE_COUNT            = "Maximal Page Count";
    private final static String TOTAL_FETCHED_RECORDS     = "Total fetched Records";
    private final static String TOTAL_DICARDED_RECORDS    = "Total discarded Records";
    private final static String MAX_FETCHED_RECORDS       = "Maximal fetched Records";
    private final static String MAX_DICARDED_RECORDS      = "Maximal discarded Records";

    // Stays null when locating the file fails during class initialization, and then save and
    // flushStatistics do nothing.
    private static File statisticsFile;

    // Runs loadStatistics during class initialization; the static fields below have no
    // initializers, so the values loadStatistics gives them are kept.
    private static Hashtable<String, Object> statistics = loadStatistics();

    private final static String NEXT_DAY = "Next Day";

    // Epoch milliseconds of the next daily fold (local midnight) and of the next hourly flush;
    // both are moved forward by updateTimestamps.
    private static long nextResetTime;
    private static long nextSaveTime;

    private static int totalRequests;
    private static int reportRequests;
    private static int renderedReports;

    // The daily reset does not touch these, so maxConcurrency is the peak since the class was
    // loaded.
    private static volatile int currentConcurrency;
    private static volatile int maxConcurrency;
    // These distinct-value sets feed their sizes into the daily averages; each is either created
    // as a synchronized set or restored from the table.
    private static Set<Integer> reportTemplates;
    private static Set<String> clientLanguages;
    private static Set<String> reportFormats;
    private static double totalPageCount;
    private static int pageCountSamples;
    private static int maxPageCount;
    private static double totalFetchedRecords;
    private static double totalDiscardedRecords;
    private static int maxFetchedRecords;
    private static int maxDiscardedRecords;

    /**
     * No instances.
     */
    private FetchStatistics() {
    }

    /**
     * Count a request.
     */
    public static void countRequest() {
        // The clock check runs only here, so daily folds and hourly flushes happen only while
        // requests arrive.
        checkDailyReset();
        totalRequests++;
    }

    /**
     * Count a report request.
     */
    public static void countReportRequest() {
        reportRequests++;
    }
    /**
     * Register a rendering start.
     */
    public static void startRendering() {
        renderedReports++;
        // Raises the running count and keeps it as the peak if it is higher: a third parallel
        // rendering with a peak of 2 lifts the peak to 3.
        maxConcurrency = Math.max( maxConcurrency, ++currentConcurrency );
    }

    /**
     * Register a rendering end.
     */
    public static void endRendering() {
        currentConcurrency--;
    }

    public static int getCurrentConcurrency() {
        return currentConcurrency;
    }

    public static int getMaxConcurrency() {
        return maxConcurrency;
    }

    public static void addTemplate(URL templateURL ) {
        // Templates are kept as URL hash codes, so the count is of distinct hash values.
        reportTemplates.add( new Integer( templateURL.hashCode() ) );
    }

    public static void addClientLanguage( Locale langugeID ) {
        clientLanguages.add( langugeID.getLanguage() );
    }

    public static void addReportFormat( String ID ) {
        // Every format ID that starts with "htm", such as "html", is counted as "htm".
        reportFormats.add( ID.startsWith( "htm" ) ? "htm" : ID );
    }

    /**
     * Add a counted page count.
     * @param count the number of pages
     */
    public static void addPageCount(int count) {
        totalPageCount += count;
        pageCountSamples++;
        maxPageCount = Math.max( maxPageCount, count );
    }

    /**
     * Add the number of record to the statistic.
     * @param fetched the number of fetched records
     * @param discardFetch the number of discarded records
     */
    public static void addRecords(int fetched, int discardFetch) {
        totalFetchedRecords += fetched;
        totalDiscardedRecords += discardFetch;
        maxFetchedRecords = Math.max( maxFetchedRecords, fetched );
        maxDiscardedRecords = Math.max( maxDiscardedRecords, discardFetch );
    }

    /**
     * Prints the statistic data to the log stream.
     */
    public static void print() {
        // Logs the table contents, which are the smoothed averages and the last-used sets as of
        // the last daily fold.
        DecimalFormat df = new DecimalFormat( "#.##" );
        BaseUtils.info( "== Start Statistic Data ==========" );
        BaseUtils.info( "=== Average per Day ==============" );
        printValue( TOTAL_REQUESTS, df );
        printValue( REPORT_REQUESTS, df );
        printValue( RENDERED_REPORTS, df );
        printValue( REPORT_TEMPLATES, df );
        printValue( CLIENT_LANGUGES, df );
        printValue( CLIENT_LANGUGES_LAST, df );
        printValue( REPORT_FORMATS, df );
        printValue( REPORT_FORMATS_LAST, df );
        printValue( TOTAL_PAGE_COUNT, df );
        printValue( MAX_PAGE_COUNT, df );
        printValue( AVERAGE_PAGE_COUNT, df );
        printValue( TOTAL_FETCHED_RECORDS, df );
        printValue( MAX_FETCHED_RECORDS, df );
        printValue( TOTAL_DICARDED_RECORDS, df );
        printValue( MAX_DICARDED_RECORDS, df );
        BaseUtils.info( "== End Statistic Data ============" );
    }

    /**
     * Prints the value wit the name to the log
     * @param name the name of the value stored within the statistic hashtable
     * @param df the format to print the value
     */
    private static void printValue(String name, DecimalFormat df) {
        Object o = statistics.get( name );
        if( o == null ){
            o = "";
        }else if( o instanceof Number && !Double.isNaN( ( (Number)o ).doubleValue() ) ) {
            o = df.format( o );
        }
        BaseUtils.info( name + ":\t" + o );
    }

    /**
     * Do a daily statistic store.
     */
    private static void checkDailyReset() {
        long currentTime = System.currentTimeMillis();
        // The deadline is checked again under the class lock, so a thread that waited does not
        // fold a second time after another thread has already moved the deadline.
        if( currentTime > nextResetTime ) {
            synchronized( FetchStatistics.class ) {
                if( currentTime > nextResetTime ) {
                    // Folds the day's counters into the smoothed plain keys; save then moves both
                    // deadlines forward before the counters are zeroed.
                    storeValues( statistics, "" );
                    save();
                    //reset all statistic values
                    totalRequests = 0;
                    reportRequests = 0;
                    renderedReports = 0;
                    totalPageCount = 0;
                    maxPageCount = 0;
                    pageCountSamples = 0;
                    totalFetchedRecords = 0;
                    maxFetchedRecords = 0;
                    totalDiscardedRecords = 0;
                    maxDiscardedRecords = 0;
                    reportTemplates.clear();
                    clientLanguages.clear();
                    reportFormats.clear();
                }
            }
        } else if( currentTime > nextSaveTime ) {
            synchronized( FetchStatistics.class ) {
                if( currentTime > nextSaveTime ) {
                    // On the hourly path the flush calls save, and save pushes the next save time
                    // an hour ahead.
                    flushStatistics();
                }
            }
        }
    }

    /**
     * Saves the current statistic to file.<br>
     */
    public static synchronized void flushStatistics() {
        if(statisticsFile == null) {
            return;
        }
        // The new table holds no earlier values, so storeSmoothed writes each counter unsmoothed
        // under its ".saved" key before the table is merged into the main one.
        Hashtable smoothed = new Hashtable<String, Object>();
        storeValues( smoothed, ".saved" );
        statistics.putAll( smoothed );
        FetchStatistics.save();
    }

    /**
     * Stores all case current values.
     * @param statistics the statistic hashtable
     * @param suffix the suffix of the keys, empty for the daily values
     */
    private synchronized static void storeValues( Hashtable<String, Object> statistics, String suffix ) {
        storeSmoothed( totalRequests, statistics, TOTAL_REQUESTS + suffix );
        storeSmoothed( reportRequests, statistics, REPORT_REQUESTS + suffix );
        storeSmoothed( renderedReports, statistics, RENDERED_REPORTS + suffix );
        storeSmoothed( totalPageCount, statistics, TOTAL_PAGE_COUNT + suffix );
        storeSmoothed( maxPageCount, statistics, MAX_PAGE_COUNT + suffix );
        storeSmoothed( totalFetchedRecords, statistics, TOTAL_FETCHED_RECORDS + suffix );
        storeSmoothed( maxFetchedRecords, statistics, MAX_FETCHED_RECORDS + suffix );
        storeSmoothed( totalDiscardedRecords, statistics, TOTAL_DICARDED_RECORDS + suffix );
        storeSmoothed( maxDiscardedRecords, statistics, MAX_DICARDED_RECORDS + suffix );
        // Only the daily fold stores the set sizes, copies of the sets as last-used values, and
        // the average page count.
        if( suffix.length() == 0 ) {
            storeSmoothed( reportTemplates.size(), statistics, REPORT_TEMPLATES );
            storeSmoothed( clientLanguages.size(), statistics, CLIENT_LANGUGES );
            statistics.put( CLIENT_LANGUGES_LAST, new HashSet<String>( clientLanguages ) );
            storeSmoothed( reportFormats.size(), statistics, REPORT_FORMATS );
            statistics.put( REPORT_FORMATS_LAST, new HashSet<String>( reportFormats ) );
            // For example, 300 pages over 4 renderings feed in 75; with no samples, 0 is used in
            // place of a division by zero.
            storeSmoothed( ( pageCountSamples == 0 ? 0 : totalPageCount / pageCountSamples ), statistics, AVERAGE_PAGE_COUNT );
        } else {
            // The snapshot stores the live set objects, so entries added later show up in the
            // table without another flush.
            statistics.put( REPORT_TEMPLATES + suffix, reportTemplates );
            statistics.put( CLIENT_LANGUGES + suffix, clientLanguages );
            statistics.put( REPORT_FORMATS + suffix, reportFormats );
            // Under the suffixed key the sample count is stored, not an average; loadStatistics
            // reads it back into pageCountSamples.
            statistics.put( AVERAGE_PAGE_COUNT + suffix, new Double( pageCountSamples ) );
        }
        // Records the pending reset time so that a later start can tell whether midnight passed
        // while the process was down.
        statistics.put( NEXT_DAY, new Long( nextResetTime ) );
    }

    /**
     * Load the statistic.
     * @return the loaded statistic settings
     */
    @SuppressWarnings("resource")
    private static Hashtable<String, Object> loadStatistics() {
        Hashtable statistics = new Hashtable();
        try {
            statisticsFile = new File( System.getProperty( "user.home" ), ".cc.statistic" );
            try{
                ObjectInputStream out = new ObjectInputStream( new FileInputStream( statisticsFile ) );
                statistics = (Hashtable)out.readObject();
                out.close();
                // The loaded table is published before the checkDailyReset call below, because
                // that call writes into the static table.
                FetchStatistics.statistics = statistics;
                //load the current values, this values will add to the current day statistics
                totalRequests = (int)loadDouble( TOTAL_REQUESTS );
                reportRequests = (int)loadDouble( REPORT_REQUESTS );
                renderedReports = (int)loadDouble( RENDERED_REPORTS );
                totalPageCount = loadDouble( TOTAL_PAGE_COUNT );
                maxPageCount = (int)loadDouble( MAX_PAGE_COUNT );
                pageCountSamples = (int)loadDouble( AVERAGE_PAGE_COUNT );
                totalFetchedRecords = loadDouble( TOTAL_FETCHED_RECORDS );
                maxFetchedRecords = (int)loadDouble( MAX_FETCHED_RECORDS );
                totalDiscardedRecords = loadDouble( TOTAL_DICARDED_RECORDS );
                maxDiscardedRecords = (int)loadDouble( MAX_DICARDED_RECORDS );

                reportTemplates = loadSet( REPORT_TEMPLATES );
                clientLanguages = loadSet( CLIENT_LANGUGES );
                reportFormats = loadSet( REPORT_FORMATS );

                // When the file holds a reset time, updateTimestamps first moves the save deadline
                // an hour ahead. The saved reset time is then restored, and checkDailyReset folds
                // the restored counters at once if that time has already passed.
                Long nextDayTime = (Long)statistics.get( NEXT_DAY );
                if(nextDayTime != null) {
                    updateTimestamps();
                    nextResetTime = nextDayTime.longValue();
                    checkDailyReset();
                }
            }catch( Throwable th ) {
                // Any read failure, including a missing file on first start, falls back to the
                // empty table and new synchronized sets. Counters restored before the failure keep
                // their values.
                FetchStatistics.statistics = statistics;
                reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
                clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
                reportFormats = Collections.synchronizedSet( new HashSet<String>() );
            }
            // Sets the next save an hour ahead and the next reset to the coming local midnight,
            // which replaces any restored reset time.
            updateTimestamps();
        }catch( Throwable th ) {
            // Reached when locating the file fails, so statisticsFile stays null and nothing is
            // ever written.
            BaseUtils.printStackTrace( th );
            reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
            clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
            reportFormats = Collections.synchronizedSet( new HashSet<String>() );
        }
        try{
            //register a shutdown hook to save the current statistic state
            Runtime.getRuntime().addShutdownHook( new Thread() {

                @Override
                public void run() {
                    flushStatistics();
                }
            } );
        }catch( Throwable th ){
            //ignore
        }
        // Returns the loaded table, or an empty one after a failure, and the statistics field
        // initializer assigns it.
        return statistics;
    }

    private static void updateTimestamps() {
        Date now = new Date();
        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
        nextSaveTime = now.getTime() + 60 * 60 * 1000;
        // Midnight at the start of the next local day; the lenient Date constructor rolls day 31 +
        // 1 over into the next month.
        nextResetTime = new Date( now.getYear(), now.getMonth(), now.getDate() + 1 ).getTime();
    }
    /**
     * Stores information.
     */
    @SuppressWarnings("resource")
    private synchronized static void save() {
        if( statisticsFile == null ){
            return;
        }
        // Moving the deadlines here is what keeps checkDailyReset from firing again on the next
        // request. Write errors are swallowed.
        updateTimestamps();
        try {
            ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( statisticsFile ) );
            out.writeObject( statistics );
            out.close();
        } catch ( Throwable ignore ) {
            //ignore the statistic
        }
    }

    /**
     * Load the saved value for the given key.
     *
     * @param key the name of the value
     * @return the loaded value
     */
    private static double loadDouble(String key) {
        // Reads the ".saved" snapshot of the key; an absent key yields 0.
        Number value = (Number)statistics.get( key + ".saved" );
        return value != null ? value.doubleValue() : 0;
    }

    /**
     * Load the saved set for the given key.
     *
     * @param key the name of the value
     * @return the loaded value
     */
    private static Set loadSet(String key) {
        // Returns the restored set itself, or a new synchronized set when none was saved.
        Set set = (Set)statistics.get( key + ".saved" );
        if( set != null ) {
            return set;
        }
        return Collections.synchronizedSet( new HashSet<String>() );
    }

    /**
     * Stores the smoothed value for the current period.
     *
     * @param value the value to store
     * @param statistics the statistic store
     * @param key the key to identify the stored value
     */
    synchronized private static void storeSmoothed( double value, Hashtable<String, Object> statistics, String key ) {
        // Keeps a moving average in which the new value has weight 1/8: an old value of 80 and a
        // new value of 160 give (160 + 7 * 80) / 8 = 90. The first value is stored as it is, and a
        // NaN or infinite input counts as 0.
        Double d = (Double)statistics.get( key );
        if( Double.isNaN( value ) || Double.isInfinite( value ) ) {
            value = 0;
        }
        if( d == null ) {
            statistics.put( key, new Double( value ) );
        } else {
            double result = ( value + 7 * d ) / 8;
            statistics.put( key, new Double( result ) );
        }
    }

    // These package-private accessors let code in this package replace the file, the table and the
    // reset time, and read the live request count.
    static void setFile( File f ) {
        statisticsFile = f;
    }

    static void setNextResetTime( long nextReset ) {
        nextResetTime = nextReset;
    }

    static Hashtable<String, Object> getStatistics() {
        return statistics;
    }

    static void setStatistics( Hashtable<String, Object> statistics ) {
        FetchStatistics.statistics = statistics;
    }

    static int getTotalRequests() {
        return totalRequests;
    }
}
