/*
 * Immutable key for a cached report result, made of report name, parameter string, export format,
 * a vGen number and a schedule-in-process flag. equals compares report, parameter, format and
 * flag, and leaves vGen out of both equality and hash. A static table of reference-counted
 * semaphores per key lets callers such as MemoryCache.getKey serialize work on equal keys. Each
 * acquireSemaphore must be paired with a releaseSemaphore so the table drops a key once nobody
 * holds it.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.ReferenceCount;
import com.inet.report.ReportException;

import java.util.Hashtable;

public final class ReportCacheKey {

    private final String report;
    private final String parameter;
    private final String format;
    private final long vGen;
    private final boolean scheduleInProcessReport;

    public ReportCacheKey( String report, String parameter, String format, long vGen )
            throws ReportException {
        this( report, parameter, format, vGen, false );
    }

    public ReportCacheKey( String report, String parameter, String format, long vGen, 
            boolean getScheduleInProcessReport )
            throws ReportException {

        // An empty or null report is rejected; null parameter and format become "" so equals and
        // hashCode need no null checks.
        if( report == null || report.length() == 0 ) {
            throw EngineReportExceptionFactory.createReportException( "EmptyReport", null, Engine
                    .getMsgStatic() );
        }
        this.report = report;
        this.parameter = parameter != null ? parameter : "";
        this.format = format != null ? format : "";
        this.vGen = vGen;
        this.scheduleInProcessReport = getScheduleInProcessReport;
    }

    @Override
    public int hashCode() {
        // Uses only report and parameter, so keys differing in format or flag share a hash and
        // equals tells them apart; equal keys always hash alike.
        return report.hashCode() + parameter.hashCode();
    }

    @Override
    public boolean equals( Object o ) {
        if( o == null ) {
            return false;
        }
        // The hash comparison rejects most mismatches before the field comparisons.
        if( hashCode() == o.hashCode() && o instanceof ReportCacheKey ) {
            ReportCacheKey rck = (ReportCacheKey) o;
            if( report.equals( rck.report ) && parameter.equals( rck.parameter )
                    && format.equals( rck.format ) 
                    && scheduleInProcessReport == rck.scheduleInProcessReport ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as equals except the schedule flag, so a flagged and an unflagged key for the same
     * report, parameter and format match.
     */
    boolean equalsIgnoringSchedule( Object o ) {
        if( o == null ) {
            return false;
        }
        if( hashCode() == o.hashCode() && o instanceof ReportCacheKey ) {
            ReportCacheKey rck = (ReportCacheKey) o;
            if( report.equals( rck.report ) && parameter.equals( rck.parameter )
                    && format.equals( rck.format ) ) {
                return true;
            }
        }
        return false;
    }

    public String getReport() {
        return report;
    }

    public String getParameter() {
        return parameter;
    }

    public long getVGen() {
        return vGen;
    }

    public String getFormat() {
        return format;
    }

    public boolean isRequestScheduleInProcessReport() {
        return scheduleInProcessReport;
    }
    
    boolean matchesRequest( String pReportName, String pExportFormat, String pParameters, int pSegmentType) {
        // Name, format and parameters compare case-insensitively.
        if( report.equalsIgnoreCase( pReportName ) && format.equalsIgnoreCase( pExportFormat )
                && parameter.equalsIgnoreCase( pParameters ) ) {
            // A flagged key matches only segment type 2 and an unflagged key every other type; for
            // example, a flagged key with type 1 gives false.
            if ( scheduleInProcessReport ) {
                if ( pSegmentType == 2) {
                    return true;
                }
            } else {
                if ( pSegmentType != 2) {
                    return true;
                }
            }                    
        }
        return false;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( 100 );
        sb.append( "ReportCacheKey:\n report: " + report );
        sb.append( "\n format: " + format );
        sb.append( "\n parameter: " + parameter );
        sb.append( "\n vgen: " + vGen );
        sb.append( "\n getscheduleinprocessreport: " + scheduleInProcessReport );
        return sb.toString();
    }
    
    /**
     * Maps each key, by equals, to a ReferenceCount that counts its current holders.
     */
    private static final Hashtable semaphores = new Hashtable();

    /**
     * Returns the same object to every caller holding an equal key until the count falls back to
     * zero.
     */
    static Object acquireSemaphore( ReportCacheKey key ) {
        synchronized (semaphores) {
            ReferenceCount semaphore = (ReferenceCount)semaphores.get( key );
            if (semaphore == null) {
                semaphore = new ReferenceCount( 0 );
                semaphores.put( key, semaphore );
            }
            semaphore.increment();
            return semaphore;
        }
    }

    static void releaseSemaphore( ReportCacheKey key ) {
        synchronized (semaphores) {
            ReferenceCount semaphore = (ReferenceCount)semaphores.get( key );
            if( semaphore != null ) {
                semaphore.decrement();
                // At zero the key is dropped so the table does not keep old keys, and the next
                // acquire creates a fresh object.
                if( semaphore.getValue() == 0 ) {
                    semaphores.remove( key );
                }
            } else {
                // A release without a matching acquire only logs.
                if ( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( "Couldn't find Semaphore in clearSemaphore for key:" + key );
                }
            }
        }
    }

    /**
     * Copy of this key with the flag replaced; the catch cannot fire because this key's report has
     * already passed the same non-empty check.
     */
    public ReportCacheKey create( boolean pIsScheduleInProcessReport ) {
        try {
            return new ReportCacheKey( report, parameter, format, vGen, pIsScheduleInProcessReport );
        } catch( ReportException e ) {
            return null;
        }
    }

}
