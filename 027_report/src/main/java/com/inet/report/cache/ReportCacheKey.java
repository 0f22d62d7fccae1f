package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReferenceCount;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportLogger;

import java.util.Hashtable;

/**
 * As the name says, constructor for a Key to fetch a document from a cache.
 * you can provide a immutable non-null key for a given report id as String,
 * a given format an a given parameter set
 */
public final class ReportCacheKey {

    /** our semaphore table, one reference count per key */
    private static final Hashtable semaphores = new Hashtable();

    /** the report-id */
    String report = "";
    /** the parameter set */
    String parameter = "";
    /** the ExportFormat */
    String format = "";
    /** the vgen value */
    long vGen = 0;

    /** indicates whether this is the result of a request with param getscheduleinprocessreport */
    boolean requestScheduleInProcess = false;

    /**
     * create a new immutable key for the given report, format and parameter, plus vgen
     *
     * @param report the report Name, non-null and non-empty
     * @param parameter can be <code>null</code>
     * @param format can be <code>null</code>
     * @param vGen the vgen value
     * @throws ReportException on empty or null report
     */
    public ReportCacheKey( String report, String parameter, String format, long vGen ) throws ReportException {
        if (report == null || report.length() == 0 ) {
            throw ReportExceptionFactory.createReportException("EmptyReport", null, Engine.getMsgStatic());
        }

        this.report = report;
        if (parameter != null )
            this.parameter = parameter;

        if (format != null )
            this.format = format;

        this.vGen = vGen;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        if (parameter == null )
            parameter = "";

        return report.hashCode()+parameter.hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals( Object pkey ) {
        if (pkey == null ) {
            return false;
        }

        if (this.hashCode() == pkey.hashCode() && pkey instanceof ReportCacheKey ) {
            ReportCacheKey object = (ReportCacheKey)pkey;
            if ( report.equals(object.report) && parameter.equals(object.parameter) && format.equals(object.format) && requestScheduleInProcess == object.requestScheduleInProcess ) {
                return true;
            }
        }

        return false;
    }

    /**
     * compare this key with the given one
     *
     * @param pkey the Object to compare
     * @return <code>true</code> if report, format and parameter match , <code>false</code>otherwise
     */
    final boolean matchesKey( Object pkey ) {
        if (pkey == null ) {
            return false;
        }

        if (this.hashCode() == pkey.hashCode() && pkey instanceof ReportCacheKey ) {
            ReportCacheKey object = (ReportCacheKey)pkey;
            if ( report.equals(object.report) && parameter.equals(object.parameter) && format.equals(object.format) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * return the key's report
     *
     * @return the report; never <code>null</code>
     */
    public final String getReport() {
        return (report == null ? "" : report);
    }

    /**
     * return the key's parameter
     *
     * @return the parameter; never <code>null</code>; may be empty
     */
    public final String getParameter() {
        return (parameter == null ? "" : parameter);
    }

    /**
     * return the key's vgen
     *
     * @return the vgen
     */
    public final long getVGen() {
        return vGen;
    }

    /**
     * return the key's format
     *
     * @return the format; never <code>null</code>; may be empty
     */
    public final String getFormat() {
        return (format == null ? "" : format);
    }

    /**
     * return the requestScheduleInProcess
     *
     * @return the requestScheduleInProcess.
     */
    public final boolean isRequestScheduleInProcessReport() {
        return requestScheduleInProcess;
    }

    /**
     * A comparator, like matchesKey, but for external use; also compares scheduled-in-process-flag
     *
     * @param repId the report id
     * @param fmt an export format or <code>null</code>
     * @param param a parameter string or <code>null</code>
     * @param matchingSip 2 matches only keys with the scheduled-in-process-flag set, any other value only keys without it
     * @return <code>true</code> if this key matches the given request; <code>false</code> otherwise
     */
    final boolean matches( String repId, String fmt, String param, int matchingSip ) {
        if (report.equalsIgnoreCase(repId) && format.equalsIgnoreCase(fmt) && parameter.equalsIgnoreCase(param) ) {
            if (this.requestScheduleInProcess ) {
                if (matchingSip == 2 )
                    return true;
                else
                    return false;
            } else {
                if (matchingSip == 2 )
                    return false;
                else
                    return true;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("ReportCacheKey:\n report: "+report);
        sb.append("\n format: "+format);
        sb.append("\n parameter: "+parameter);
        sb.append("\n vgen: "+vGen);
        sb.append("\n getscheduleinprocessreport: "+requestScheduleInProcess);
        return sb.toString();
    }

    // ======================
    /**
     * return a counting Semaphore for that key
     *
     * @param key the Key to get the Semaphore for
     */
    static Object acquireSemaphore( ReportCacheKey key ) {
        ReferenceCount l;
        synchronized( semaphores ) { // protect semaphores table
            l = (ReferenceCount)semaphores.get(key);
            if (l == null) { // create if needed
                l = new ReferenceCount(0);
                semaphores.put(key, l);
            }
            l.increment();
        }
        return l;
    }

    /**
     * lower the value for the given Semaphore / decrement by 1
     */
    static void releaseSemaphore( ReportCacheKey key ) {
        synchronized( semaphores ) { // protect semaphores table
            ReferenceCount count = (ReferenceCount)semaphores.get(key);
            if (count != null ) {
                count.decrement();
                if (count.getValue() == 0 ) { // remove if no longer needed
                    semaphores.remove(key);
                }
            } else if (ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug("Couldn't find Semaphore in clearSemaphore for key:"+key);
            }
        }
    }

    /**
     * create a new Key as wrapper, but with given requestScheduleInProcessReport
     *
     * @param inProcess the given value for requestScheduleInProcessReport
     * @return a wrapper or <code>null</code> if this key is invalid
     */
    public final ReportCacheKey create( boolean inProcess ) {
        try {
            ReportCacheKey key = new ReportCacheKey(report, parameter, format, vGen);
            key.requestScheduleInProcess = inProcess;
            return key;
        } catch( ReportException ex ) {
            return null;
        }
    }
}
