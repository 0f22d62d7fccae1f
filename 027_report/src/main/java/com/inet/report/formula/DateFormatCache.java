/*
 * Hands out per-thread, lazily built date, time, number and currency formats plus a Calendar, so
 * formula code can reuse them instead of creating one per call. Each cache is a ThreadLocal whose
 * initial value is an empty HashMap. On a miss, a getter builds the format from the Locale (or
 * from the pattern string) and stores it under that key. Later calls on the same thread return
 * that same object. Two threads never receive the same cached instance.
 */
package com.inet.report.formula;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

final class DateFormatCache {
	/**
	 * Each thread gets its own Calendar from Calendar.getInstance() on first access, and reuses it
	 * after that.
	 */
	static ThreadLocal calendars = new ThreadLocal() {
		protected final Object initialValue() {
			return Calendar.getInstance();
		}
	};

	static ThreadLocal dateTimeFormats = new ThreadLocalHashMap();

	static ThreadLocal dateFormats = new ThreadLocalHashMap();

	static ThreadLocal timeFormats = new ThreadLocalHashMap();

	static ThreadLocal longDateTimeFormats = new ThreadLocalHashMap();

	static ThreadLocal simpleDateFormats = new ThreadLocalHashMap();

	static ThreadLocal currencyFormats = new ThreadLocalHashMap();

	static ThreadLocal numberFormats = new ThreadLocalHashMap();

	/**
	 * Holds from/to pairs at even/odd indexes. The longer pattern comes first, so "dddd" becomes
	 * "EEEE" before the "ddd" rule could match part of it; likewise "tt" becomes "a" before the
	 * single "t" rule runs.
	 */
	private static final String[] patternReplacements = { "dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a" };

	static Calendar getCalendar() {
		return (Calendar)calendars.get();
	}

	static DateFormat getDateTimeFormat( Locale locale ) {
		// The same locale returns the same object on one thread. A caller that changes the format
		// (for example its time zone) changes it for every later use on that thread.
		HashMap instances = (java.util.HashMap)dateTimeFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			result = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
			instances.put( locale, result );
		}
		return (DateFormat)result;
	}

	static DateFormat getDateFormat( Locale locale ) {
		HashMap instances = (java.util.HashMap)dateFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			result = DateFormat.getDateInstance( DateFormat.SHORT, locale );
			instances.put( locale, result );
		}
		return (DateFormat)result;
	}

	static DateFormat getTimeFormat( Locale locale ) {
		HashMap instances = (java.util.HashMap)timeFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			result = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
			instances.put( locale, result );
		}
		return (DateFormat)result;
	}

	static DateFormat getLongDateTimeFormat( Locale locale ) {
		HashMap instances = (java.util.HashMap)longDateTimeFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			// Unlike getDateTimeFormat, this uses a SHORT date with a MEDIUM time.
			result = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
			instances.put( locale, result );
		}
		return (DateFormat)result;
	}

	static SimpleDateFormat getSimpleDateFormat( String format ) {
		HashMap map = (java.util.HashMap)simpleDateFormats.get();
		SimpleDateFormat result = (SimpleDateFormat)map.get( format );
		if( result == null ) {
			String simpleFormat = format;
			int pos;
			// For example, "dddd hh:mm tt" becomes "EEEE hh:mm a". Later pairs then find nothing
			// left to replace.
			for( int x = 0; x < patternReplacements.length; x += 2 ) {
				pos = simpleFormat.indexOf( patternReplacements[x] );
				if( pos != -1 ) {
					simpleFormat = (String)FormulaErrors.replace( simpleFormat, patternReplacements[x], patternReplacements[x + 1],
									new Integer( 0 ), new Integer( 1 ) );
				}
			}
			result = new SimpleDateFormat( simpleFormat );
			// The map is keyed by the unconverted pattern, so the conversion runs once per pattern
			// per thread.
			map.put( format, result );
		}
		return result;
	}

	static NumberFormat getCurrencyFormat( Locale locale ) {
		HashMap instances = (java.util.HashMap)currencyFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			result = NumberFormat.getCurrencyInstance( locale );
			instances.put( locale, result );
		}
		return (NumberFormat)result;
	}

	static NumberFormat getNumberFormat( Locale locale ) {
		HashMap instances = (java.util.HashMap)numberFormats.get();
		Object result = instances.get( locale );
		if( result == null ) {
			result = NumberFormat.getInstance( locale );
			instances.put( locale, result );
		}
		return (NumberFormat)result;
	}

	private static final class ThreadLocalHashMap extends ThreadLocal {
		private ThreadLocalHashMap() {
			super();
		}

		protected final Object initialValue() {
			return new HashMap();
		}
	}
}
