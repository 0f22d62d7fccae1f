/*
 * Identifies a cached report by name, parameter string, format, a vgen number and a
 * schedule-in-process flag, and keeps a reference-counted lock object for each key. Equality uses
 * name, parameter, format and the flag but not vgen; the hash uses only name and parameter.
 * acquireSemaphore and releaseSemaphore must be called in pairs, or the lock object stays in the
 * map.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceCount;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Hashtable;

public final class ReportCacheKey {
	private final String report;

	private final String parameter;

	private final String format;

	private final long vGen;

	private final boolean scheduleInProcessReport;

	/**
	 * Holds one counter per key in use; an entry exists only while its count is above zero.
	 */
	private static final Hashtable<ReportCacheKey, ReferenceCount> semaphores= new Hashtable<ReportCacheKey, ReferenceCount>();

	public ReportCacheKey( String report, String parameter, String format, long vGen ) throws ReportException {
		this( report, parameter, format, vGen, false );
	}

	public ReportCacheKey( String report, String parameter, String format, long vGen, boolean scheduleInProcessReport )
			throws ReportException {
		// A null or empty report name is rejected. Null parameter and format become empty strings,
		// so equals and hashCode never see null.
		if( report == null || report.length() == 0 ) {
			throw ReportExceptionFactory.createReportException( ErrorCode.EmptyReport );
		}
		this.report= report;
		this.parameter= parameter != null ? parameter : "";
		this.format= format != null ? format : "";
		this.vGen= vGen;
		this.scheduleInProcessReport= scheduleInProcessReport;
	}

	@Override
	public int hashCode() {
		return report.hashCode() + parameter.hashCode();
	}

	@Override
	public boolean equals( Object o ) {
		if( o == null ) {
			return false;
		}
		// The hash comparison is a shortcut before the field checks. Keys that differ only in
		// vGen, for example 1 and 2, are equal.
		if( hashCode() == o.hashCode() && o instanceof ReportCacheKey ) {
			ReportCacheKey other= (ReportCacheKey)o;
			return (report.equals( other.report ) && parameter.equals( other.parameter )
					&& format.equals( other.format ) && scheduleInProcessReport == other.scheduleInProcessReport);
		}
		return false;
	}

	/**
	 * Like equals but ignores the schedule-in-process flag, so a flagged key and an unflagged key
	 * with the same report, parameter and format match.
	 */
	boolean matchesReportAndFormat( Object o ) {
		if( o == null ) {
			return false;
		}
		if( hashCode() == o.hashCode() && o instanceof ReportCacheKey ) {
			ReportCacheKey other= (ReportCacheKey)o;
			return (report.equals( other.report ) && parameter.equals( other.parameter ) && format.equals( other.format ));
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

	/**
	 * Compares name, format and parameter ignoring case. A matching key with the flag set accepts
	 * only status 2, and one without it accepts every other status.
	 */
	boolean matchesStatus( String report, String format, String parameter, int status ) {
		if( this.report.equalsIgnoreCase( report ) && this.format.equalsIgnoreCase( format )
				&& this.parameter.equalsIgnoreCase( parameter ) ) {
			if( scheduleInProcessReport ) {
				return status == 2;
			}
			return status != 2;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buf= new StringBuffer( 100 );
		buf.append( "ReportCacheKey:\n report: " + report );
		buf.append( "\n format: " + format );
		buf.append( "\n parameter: " + parameter );
		buf.append( "\n vgen: " + vGen );
		buf.append( "\n getscheduleinprocessreport: " + scheduleInProcessReport );
		return buf.toString();
	}

	/**
	 * Equal keys share one ReferenceCount, created at 0 and then incremented, so the first caller
	 * leaves it at 1.
	 */
	static Object acquireSemaphore( ReportCacheKey key ) {
		synchronized( semaphores ) {
			ReferenceCount rc= semaphores.get( key );
			if( rc == null ) {
				rc= new ReferenceCount( 0 );
				semaphores.put( key, rc );
			}
			rc.increment();
			return rc;
		}
	}

	/**
	 * Decrements the count and drops the entry at zero; a release with no entry only logs in debug
	 * mode.
	 */
	static void releaseSemaphore( ReportCacheKey key ) {
		synchronized( semaphores ) {
			ReferenceCount rc= semaphores.get( key );
			if( rc != null ) {
				rc.decrement();
				if( rc.getValue() == 0 ) {
					semaphores.remove( key );
				}
			} else if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "Couldn't find Semaphore in clearSemaphore for key:" + key );
			}
		}
	}

	/**
	 * Builds a copy with the flag replaced. The report name was already checked, so the
	 * constructor does not throw here and null is not returned.
	 */
	public ReportCacheKey create( boolean requestScheduleInProcessReport ) {
		try {
			return new ReportCacheKey( report, parameter, format, vGen, requestScheduleInProcessReport );
		} catch( ReportException e ) {
			return null;
		}
	}
}
