/*
 * Keeps per-day usage counters of the report server in static fields and persists them as a
 * serialized Hashtable in the user's home directory. The record methods bump counters and sets.
 * recordRequest is the only one that calls refresh, which once a day blends the day's values into
 * long-running moving averages and zeroes them. Otherwise refresh calls flush at most hourly to
 * save the partial day under ".saved" keys. Class initialization runs loadData, which restores
 * those partial values and registers a shutdown hook that flushes; printStatistics writes the
 * averages to the trace.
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
 * A collection of some static methods recording usage of the report server for later analysis.
 */
public class UsageStatistics {

    private static File statsFile;
    /**
     * loadData also sets statsFile, the counters, the sets and the deadlines. The fields below
     * have no initializers, so those values survive class initialization; giving any of them an
     * initializer would overwrite the restored state.
     */
    private static Hashtable<String, Object> data = loadData();
    /**
     * nextDay is the local midnight that ends the current day; refreshDeadline is the time after
     * which the next hourly flush is due.
     */
    private static long nextDay;
    private static long refreshDeadline;

    private static int requestCount;
    private static int reportRequestCount;
    private static int renderCount;

    /**
     * Distinct values seen today. templates holds URL hash codes, so only its size is used; flush
     * persists the sets under ".saved" keys.
     */
    private static Set templates;
    private static Set languages;
    private static Set formats;
    /**
     * pageTotal divided by pageSamples gives today's average page count; pageSamples is saved
     * under "Average Page Count.saved" so the divisor can be restored.
     */
    private static double pageTotal;
    private static int pageSamples;
    private static int pageMax;
    private static double recordTotal;
    private static double discardedTotal;
    private static int recordMax;
    private static int discardMax;

    private UsageStatistics() {
    }

    /**
     * Records a simple request
     */
    public static void recordRequest() {
        // Only this method drives the daily rollover and the hourly flush, so the other record
        // methods never cause a save by themselves.
        refresh();
        requestCount++;
    }

    /**
     * Records a report request
     */
    public static void recordReport() {
        reportRequestCount++;
    }

    /**
     * Records a render
     */
    public static void recordRender() {
        renderCount++;
    }

    /**
     * Records the URL used to load the report template of this request.
     *
     * @param url the URL used to load the report.
     */
    public static void recordTemplate(URL url) {
        // Only the hash is kept, so two URLs with equal hash codes count as one template.
        templates.add(new Integer(url.hashCode()));
    }

    /**
     * Records a language of the client.
     *
     * @param locale the locale for the language
     */
    public static void recordLanguage(Locale locale) {
        languages.add(locale.getLanguage());
    }

    /**
     * Records an output format for reports. All formats starting with "htm" are counted as "htm".
     *
     * @param format the format name
     */
    public static void recordFormat(String format) {
        // For example "html" is stored as "htm", so HTML variants count as one format.
        formats.add(format.startsWith("htm") ? "htm" : format);
    }

    /**
     * Records a page count.
     *
     * @param pageCount the new page count
     */
    public static void recordPageCount(int pageCount) {
        pageTotal += pageCount;
        pageSamples++;
        // Maximum within the current day; refresh zeroes it at rollover.
        pageMax = Math.max(pageMax, pageCount);
    }

    /**
     * Records the count of records fetched from the database.
     *
     * @param recordCount      the new record count
     * @param discardedRecords the number of discarded records
     */
    public static void recordRecords(int recordCount, int discardedRecords) {
        recordTotal += recordCount;
        discardedTotal += discardedRecords;
        recordMax = Math.max(recordMax, recordCount);
        discardMax = Math.max(discardMax, discardedRecords);
    }

    /**
     * Writes the current statistics to the trace.
     */
    public static void printStatistics() {
        DecimalFormat format = new DecimalFormat("#.##");
        BaseUtils.a((Object)"== Start Statistic Data ==========");
        BaseUtils.a((Object)"=== Average per Day ==============");
        printLine("Total Requests", format);
        printLine("Report Requests", format);
        printLine("Rendered Reports", format);
        printLine("Report Templates", format);
        printLine("Client Languages", format);
        printLine("Last used Client Languages", format);
        printLine("Report Formats", format);
        printLine("Last used Report Formats", format);
        printLine("Total Page Count", format);
        printLine("Maximal Page Count", format);
        printLine("Average Page Count", format);
        printLine("Total fetched Records", format);
        printLine("Maximal fetched Records", format);
        printLine("Total discarded Records", format);
        printLine("Maximal discarded Records", format);
        BaseUtils.a((Object)"== End Statistic Data ============");
    }

    /**
     * A missing key prints as empty text. Numbers other than NaN get at most two decimals, e.g.
     * 12.3456 prints as "12.35". Sets print through their toString.
     */
    private static void printLine(String key, DecimalFormat format) {
        Object o = data.get(key);
        if (o == null) {
            o = "";
        }
        if (o instanceof Number && !Double.isNaN(((Number)o).doubleValue())) {
            o = format.format(o);
        }
        BaseUtils.a((Object)(key + ":\t" + o));
    }

    private static void refresh() {
        long time = System.currentTimeMillis();
        // The unlocked check keeps the common path free of locking; the check is repeated inside
        // the lock so only one thread performs the rollover.
        if (time > nextDay) {
            synchronized (UsageStatistics.class) { // lock the global variables
                if (time > nextDay) {
                    // An empty suffix blends today's values into the long-term averages in data.
                    // writeFile also moves nextDay to the following midnight, and this happens
                    // before the counters are zeroed.
                    collectValues(data, "");
                    writeFile();
                    requestCount = 0;
                    reportRequestCount = 0;
                    renderCount = 0;
                    pageTotal = 0;
                    pageMax = 0;
                    pageSamples = 0;
                    recordTotal = 0;
                    recordMax = 0;
                    discardedTotal = 0;
                    discardMax = 0;
                    templates.clear();
                    languages.clear();
                    formats.clear();
                }
            }
        } else if (time > refreshDeadline) {
            synchronized (UsageStatistics.class) { // lock the global variables
                if (time > refreshDeadline) {
                    flush();
                }
            }
        }
    }

    /**
     * Writes the current day statistics to the disk.
     */
    public static synchronized void flush() {
        // statsFile stays null only if loadData failed before creating it, and then nothing is
        // persisted.
        if (statsFile == null) {
            return;
        }
        Hashtable<String, Object> today = new Hashtable<String, Object>();
        // Collected into a fresh table, so accumulate finds no old value and stores the raw
        // figures instead of blending them; e.g. 40 requests become "Total Requests.saved" = 40.0.
        collectValues(today, ".saved");
        data.putAll(today);
        writeFile();
    }

    /**
     * The parameter shadows the data field. Suffix "" means rollover, which blends into averages;
     * any other suffix means a snapshot of the partial day.
     */
    private static synchronized void collectValues(Hashtable<String, Object> data, String suffix) {
        accumulate(requestCount, data, "Total Requests" + suffix);
        accumulate(reportRequestCount, data, "Report Requests" + suffix);
        accumulate(renderCount, data, "Rendered Reports" + suffix);
        accumulate(pageTotal, data, "Total Page Count" + suffix);
        accumulate(pageMax, data, "Maximal Page Count" + suffix);
        accumulate(recordTotal, data, "Total fetched Records" + suffix);
        accumulate(recordMax, data, "Maximal fetched Records" + suffix);
        accumulate(discardedTotal, data, "Total discarded Records" + suffix);
        accumulate(discardMax, data, "Maximal discarded Records" + suffix);
        if (suffix.length() == 0) {
            accumulate(templates.size(), data, "Report Templates");
            accumulate(languages.size(), data, "Client Languages");
            data.put("Last used Client Languages", new HashSet(languages));
            accumulate(formats.size(), data, "Report Formats");
            data.put("Last used Report Formats", new HashSet(formats));
            // With no page samples this is 0/0, which is NaN, and accumulate turns that into 0.
            accumulate(pageTotal / pageSamples, data, "Average Page Count");
        } else {
            // The live sets are stored rather than copies, so their contents at write time are
            // what gets serialized.
            data.put("Report Templates" + suffix, templates);
            data.put("Client Languages" + suffix, languages);
            data.put("Report Formats" + suffix, formats);
            data.put("Average Page Count" + suffix, new Double(pageSamples));
        }
        data.put("Next Day", new Long(nextDay));
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> loadData() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        try {
            // A missing or unreadable file lands in the inner catch, which starts with an empty
            // table and empty sets.
            statsFile = new File(System.getProperty("user.home"), ".cc.statistic");
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(statsFile));
                data = (Hashtable<String, Object>)in.readObject();
                in.close();
                // Assigned before loadDouble and loadSet run, because they read the field, which
                // is otherwise still null during class initialization.
                UsageStatistics.data = data;

                requestCount = (int)loadDouble("Total Requests");
                reportRequestCount = (int)loadDouble("Report Requests");
                renderCount = (int)loadDouble("Rendered Reports");
                pageTotal = loadDouble("Total Page Count");
                pageMax = (int)loadDouble("Maximal Page Count");
                pageSamples = (int)loadDouble("Average Page Count");
                recordTotal = loadDouble("Total fetched Records");
                recordMax = (int)loadDouble("Maximal fetched Records");
                discardedTotal = loadDouble("Total discarded Records");
                discardMax = (int)loadDouble("Maximal discarded Records");
                templates = loadSet("Report Templates");
                languages = loadSet("Client Languages");
                formats = loadSet("Report Formats");
                // When present, the previous run's day end is restored and refresh runs, so
                // figures saved on an earlier day are rolled into the averages at startup.
                Long nextDay = (Long)data.get("Next Day");
                if (nextDay != null) {
                    // updateDeadlines sets refreshDeadline to an hour from now; nextDay is then
                    // replaced by the stored value.
                    updateDeadlines();
                    UsageStatistics.nextDay = nextDay.longValue();
                    refresh();
                }
            } catch (Throwable t) {
                UsageStatistics.data = data;
                templates = Collections.synchronizedSet(new HashSet());
                languages = Collections.synchronizedSet(new HashSet());
                formats = Collections.synchronizedSet(new HashSet());
            }
            // After either branch the deadlines are set to one hour from now and the next local
            // midnight.
            updateDeadlines();
        } catch (Throwable e) {
            BaseUtils.c(e);
            templates = Collections.synchronizedSet(new HashSet());
            languages = Collections.synchronizedSet(new HashSet());
            formats = Collections.synchronizedSet(new HashSet());
        }
        try {
            // Flushes the partial day when the JVM exits; a failure to register the hook is
            // ignored.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    UsageStatistics.flush();
                }
            });
        } catch (Throwable t) {
        }
        return data;
    }

    private static void updateDeadlines() {
        Date d = new Date();
        refreshDeadline = d.getTime() + 60 * 60 * 1000;
        // Date normalizes an overflowing day, so the 31st plus one rolls into the next month; the
        // result is local midnight.
        nextDay = new Date(d.getYear(), d.getMonth(), d.getDate() + 1).getTime();
    }

    private static synchronized void writeFile() {
        if (statsFile == null) {
            return;
        }
        // Every write pushes both deadlines forward; errors during writing are swallowed.
        updateDeadlines();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(statsFile));
            out.writeObject(data);
            out.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the snapshot written by flush; an absent key gives 0.
     */
    private static double loadDouble(String key) {
        Number n = (Number)data.get(key + ".saved");
        if (n != null) {
            return n.doubleValue();
        }
        return 0;
    }

    private static Set loadSet(String key) {
        Set n = (Set)data.get(key + ".saved");
        if (n != null) {
            return n;
        }
        // An absent key gives a new empty synchronized set.
        return Collections.synchronizedSet(new HashSet());
    }

    /**
     * Blends the value into the stored one as a moving average where the old value weighs 7/8.
     *
     * @param value the currently measured value
     * @param data  the old data
     * @param key   the old data key
     */
    private static synchronized void accumulate(double value, Hashtable<String, Object> data, String key) {
        // The stored value must be a Double. The first value is stored as is; later ones weigh
        // 1/8, e.g. old 100 and new 180 give (180 + 700) / 8 = 110.
        Double old = (Double)data.get(key);
        // NaN and infinite inputs count as 0, so they still pull the average toward zero.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        if (old == null) {
            data.put(key, new Double(value));
        } else {
            value = (value + 7 * old.doubleValue()) / 8.0;
            data.put(key, new Double(value));
        }
    }
}
