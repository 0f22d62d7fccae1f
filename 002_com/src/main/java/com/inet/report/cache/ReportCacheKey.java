package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceCount;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Hashtable;

/**
 * This class represents the unique key of the report file.
 *
 */
public final class ReportCacheKey {

    private final String report;

    private final String parameter;

    private final String format;

    private final long vgen;

    private final boolean scheduleInProcessReport;

    /**
     * One shared table maps each key to its reference-counted semaphore. Lookups use equals, which
     * ignores vgen, so keys differing only in vgen share one semaphore.
     */
    private static final Hashtable<ReportCacheKey, ReferenceCount> semaphores =
        new Hashtable<ReportCacheKey, ReferenceCount>();

    /**
     * Creates a new ReportCacheKey with report, parameter, format and vgen set.
     *
     * @param report name of the report file
     * @param parameter parameter for the report
     * @param format format of this report
     * @param vgen the version generation
     * @throws ReportException if report is empty or null
     */
    public ReportCacheKey( final String report, final String parameter, final String format, final long vgen )
            throws ReportException {
        this( report, parameter, format, vgen, false );
    }

    /**
     * Creates a new ReportCacheKey with report, parameter, format, vgen and scheduleInProcessReport set.
     *
     * @param report name of the report file
     * @param parameter parameter for the report
     * @param format format of this report
     * @param vgen the version generation
     * @param scheduleInProcessReport the schedule-in-process flag of this key
     * @throws ReportException if report is empty or null
     */
    public ReportCacheKey( final String report, final String parameter, final String format, final long vgen,
                           final boolean scheduleInProcessReport ) throws ReportException {
        if( report == null || report.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.EmptyReport );
        }
        this.report = report;
        // Null parameter and format become "", so equals and hashCode need no null checks, and a
        // null value matches an empty one.
        this.parameter = parameter != null ? parameter : "";
        this.format = format != null ? format : "";
        this.vgen = vgen;
        this.scheduleInProcessReport = scheduleInProcessReport;
    }

    /**
     * Overridden hashCode
     *
     * @return the generated hashCode
     */
    @Override
    public int hashCode() {
        // Only report and parameter feed the hash. Keys differing only in format, flag or vgen
        // share a hash and are told apart by equals. Equal keys always have equal report and
        // parameter, so the contract holds.
        return report.hashCode() + parameter.hashCode();
    }

    /**
     * Compares the two objects for equality by first checking the hash codes and then comparing report, parameter,
     * format and the schedule-in-process flag.
     *
     * @param obj the object to compare with the current
     * @return <code>true</code> if objects are the same, <code>false</code> otherwise
     */
    @Override
    public boolean equals( final Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( hashCode() == obj.hashCode() && obj instanceof ReportCacheKey ) {
            ReportCacheKey key = (ReportCacheKey)obj;
            // vgen is not compared, so two keys that differ only in version generation are equal.
            if( report.equals( key.report ) && parameter.equals( key.parameter )
                && format.equals( (key.format) ) && (scheduleInProcessReport == key.scheduleInProcessReport) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares class attributes but ignores the schedule-in-process flag.
     *
     * @param obj the object to compare with the current
     * @return <code>true</code> or <code>false</code>
     */
    boolean equalsIgnoringSchedule( final Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( hashCode() == obj.hashCode() && obj instanceof ReportCacheKey ) {
            ReportCacheKey key = (ReportCacheKey)obj;
            if( report.equals( key.report ) && parameter.equals( key.parameter ) && format.equals( key.format ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the name of the report.
     *
     * @return the report name
     */
    public String getReport() {
        return report;
    }

    /**
     * Returns the parameter for the report.
     *
     * @return the parameter
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * Get the version generation of the cache entry.
     *
     * @return the generation
     */
    public long getVGen() {
        return vgen;
    }

    /**
     * Getting the format attribute of the cache entry.
     *
     * @return format attribute
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the schedule-in-process flag of this key.
     *
     * @return the schedule-in-process flag
     */
    public boolean isRequestScheduleInProcessReport() {
        return scheduleInProcessReport;
    }

    /**
     * Compares the attributes of cache entry key ignoring the case.
     *
     * @param report name of the report
     * @param format format of the report
     * @param parameter with parameters
     * @param scheduleInProcess 2 if the schedule-in-process flag must be set
     * @return true if all parameters match otherwise false
     */
    boolean matchesIgnoreCase( final String report, final String format, final String parameter,
                               final int scheduleInProcess ) {
        // A null argument never matches, because equalsIgnoreCase returns false for null.
        if( (this.report.equalsIgnoreCase( report ) && this.format.equalsIgnoreCase( format ) && this.parameter
            .equalsIgnoreCase( parameter )) ) {
            // Only the value 2 asks for the flag. Flag set with 2 gives true; flag unset with any
            // other value (e.g. 0 or 1) gives true; every other combination gives false.
            if( scheduleInProcessReport ) {
                if( scheduleInProcess == 2 ) {
                    return true;
                }
                return false;
            }
            if( scheduleInProcess == 2 ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the CacheKey-Content as text.
     *
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer( 100 );
        buf.append( "ReportCacheKey:\n" + " report: " + report );
        buf.append( "\n format: " + format );
        buf.append( "\n parameter: " + parameter );
        buf.append( "\n vgen: " + vgen );
        buf.append( "\n getscheduleinprocessreport: " + scheduleInProcessReport );
        return buf.toString();
    }

    /**
     * Acquires a semaphore for internal use
     *
     * @param key the key to acquire the semaphore for
     * @return the semaphore
     */
    static Object acquireSemaphore( final ReportCacheKey key ) {
        // Each acquire raises the count by one and must be paired with one releaseSemaphore for
        // the same key, or the entry stays in the table.
        synchronized( semaphores ) {
            ReferenceCount semaphore = semaphores.get( key );
            if( semaphore == null ) {
                // Starts at 0 and is raised to 1 just below, so a new semaphore always leaves this
                // method with count 1.
                semaphore = new ReferenceCount( 0 );
                semaphores.put( key, semaphore );
            }

            semaphore.increment();

            return semaphore;
        }
    }

    /**
     * Clears and removes a semaphore.
     *
     * @param key the key to clear the semaphore for
     */
    static void releaseSemaphore( final ReportCacheKey key ) {
        synchronized( semaphores ) {
            ReferenceCount semaphore = semaphores.get( key );
            if( semaphore != null ) {
                semaphore.decrement();
                if( semaphore.getValue() == 0 ) {
                    // Removed at zero so the table holds only keys that are currently acquired. A
                    // later acquire creates a fresh object.
                    semaphores.remove( key );
                }
            } else if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Couldn't find Semaphore in clearSemaphore for key:" + key );
            }
        }
    }

    /**
     * create a new key for the same data
     *
     * @param scheduleInProcess the schedule-in-process flag of the new key
     * @return the new key or null if it could not be created
     */
    public ReportCacheKey create( final boolean scheduleInProcess ) {
        try {
            return new ReportCacheKey( report, parameter, format, vgen, scheduleInProcess );
        } catch( ReportException e ) {
            // The only check in the constructor is on report, which this key already passed, so
            // null is not expected here.
            return null;
        }
    }
}
