package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies a report in the Cache.
 */
@PublicApi
public final class ReportCacheKey implements Serializable {

    /**
     * The report name
     */
    private final String report;

    /**
     * The parameter identifier of the report generation parameters
     */
    private final String parameter;

    private final String format;

    /**
     * version id of the report
     */
    private final long vgen;

    /**
     * Semaphores that prevent that the same report is created concurrently, with the count of their users.
     */
    private static final Hashtable<ReportCacheKey, AtomicInteger> SEMAPHORES = new Hashtable<ReportCacheKey, AtomicInteger>();

    /**
     * Constructor.
     *
     * @param report report name
     * @param parameter parameters
     * @param format export format
     * @param vgen version id
     * @throws ReportException if the key could not be created.
     */
    public ReportCacheKey(String report, String parameter, String format, long vgen) throws ReportException {
        // Null parts become empty strings so hashCode and equals never meet null.
        if (report == null) {
            report = "";
        }
        this.report = report;
        this.parameter = parameter != null ? parameter : "";
        this.format = format != null ? format : "";
        this.vgen = vgen;
    }

    /**
     * Hash code of report name and parameters.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Format and vgen are left out; keys differing only in format share a hash code but are
        // unequal.
        return report.hashCode() + parameter.hashCode();
    }

    /**
     * Compares an Object with this instance.
     *
     * @param o another Object
     * @return true, if equals
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Different hash codes imply a different report or parameter, so the field comparison is
        // skipped.
        boolean result = (hashCode() == o.hashCode()) && (o instanceof ReportCacheKey);
        if (result) {
            ReportCacheKey ck = (ReportCacheKey)o;
            result = report.equals(ck.report);
            result = result && parameter.equals(ck.parameter);
            // vgen is not compared: keys differing only in version id are equal.
            result = result && format.equals(ck.format);
        }
        return result;
    }

    /**
     * Gets the reportname.
     *
     * @return the filename used for retrieve.
     */
    public String getReport() {
        return report;
    }

    /**
     * Gets the report parameters exported as string.
     *
     * @return the parameterstring used as unique-identifier for retrieve.
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * Gets the report vGen ID
     * @return the vGen ID
     */
    public long getVGen() {
        return vgen;
    }

    /**
     * Gets the report export format.
     *
     * @return the export format.
     */
    public String getFormat() {
        return format;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder(100);
        text.append("ReportCacheKey:\n report: " + report);
        text.append("\n format: " + format);
        text.append("\n parameter: " + parameter);
        // Includes vgen, although equals ignores it.
        text.append("\n vgen: " + vgen);
        return text.toString();
    }

    /**
     * Returns whether this key fits the given values; the strings are compared ignoring case.
     *
     * @param report the report
     * @param format the export format
     * @param parameter the parameters
     * @param vgen the version id
     * @return true if all values match
     */
    boolean match( String report, String format, String parameter, long vgen ) {
        return this.report.equalsIgnoreCase( report ) && this.format.equalsIgnoreCase( format )
            && this.parameter.equalsIgnoreCase( parameter ) && this.vgen == vgen;
    }

    /**
     * Returns the semaphore object of the key to synchronize on. Equal keys get the same object. Each call must be
     * followed by one call of {@link #clearSemaphore(ReportCacheKey)}.
     *
     * @param key the key
     * @return the semaphore object for the key
     */
    static Object getSemaphore( ReportCacheKey key ) {
        synchronized( SEMAPHORES ) {
            AtomicInteger count = SEMAPHORES.get( key );
            if( count == null ) {
                count = new AtomicInteger();
                SEMAPHORES.put( key, count );
            }
            count.incrementAndGet();
            return count;
        }
    }

    /**
     * Releases the semaphore of the key got with {@link #getSemaphore(ReportCacheKey)}; the last user removes it.
     *
     * @param key the key
     */
    static void clearSemaphore( ReportCacheKey key ) {
        synchronized( SEMAPHORES ) {
            AtomicInteger count = SEMAPHORES.get( key );
            // a clear without a preceding get changes nothing
            if( count != null && count.decrementAndGet() == 0 ) {
                SEMAPHORES.remove( key );
            }
        }
    }
}
