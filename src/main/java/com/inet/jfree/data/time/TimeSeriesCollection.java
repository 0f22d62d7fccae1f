package com.inet.jfree.data.time;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.data.Range;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;

/**
 * A collection of time series whose x values are computed with a calendar of a given locale and first day of
 * week, so that weeks begin on the report's first day of week.
 */
public class TimeSeriesCollection extends org.jfree.data.time.TimeSeriesCollection {

    private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

    private final Calendar calendar;

    /**
     * Creates a collection.
     * @param series the first series, or null for an empty collection
     * @param zone the time zone
     * @param locale the locale
     * @param firstDayOfWeek the first day of a week, a day constant of {@link Calendar}
     */
    public TimeSeriesCollection( TimeSeries series, TimeZone zone, Locale locale, int firstDayOfWeek ) {
        super( series, zone );
        calendar = Calendar.getInstance( zone, withFirstDayOfWeek( locale, firstDayOfWeek ) );
    }

    /**
     * Returns the locale with the given first day of week, which the calendars of the locale then use.
     * @param locale the locale
     * @param firstDayOfWeek the first day of a week, a day constant of {@link Calendar}
     * @return the locale with the first day of week
     */
    static Locale withFirstDayOfWeek( Locale locale, int firstDayOfWeek ) {
        if( firstDayOfWeek < Calendar.SUNDAY || firstDayOfWeek > Calendar.SATURDAY ) {
            return locale;
        }
        return new Locale.Builder().setLocale( locale ).setUnicodeLocaleKeyword( "fw", DAYS[firstDayOfWeek - Calendar.SUNDAY] ).build();
    }

    @Override
    protected synchronized long getX( RegularTimePeriod period ) {
        TimePeriodAnchor anchor = getXPosition();
        if( anchor == TimePeriodAnchor.START ) {
            return period.getFirstMillisecond( calendar );
        }
        if( anchor == TimePeriodAnchor.END ) {
            return period.getLastMillisecond( calendar );
        }
        return period.getMiddleMillisecond( calendar );
    }

    @Override
    public synchronized Number getStartX( int series, int item ) {
        return Long.valueOf( getSeries( series ).getTimePeriod( item ).getFirstMillisecond( calendar ) );
    }

    @Override
    public synchronized Number getEndX( int series, int item ) {
        return Long.valueOf( getSeries( series ).getTimePeriod( item ).getLastMillisecond( calendar ) );
    }

    @Override
    public Range getDomainBounds( boolean includeInterval ) {
        Range result = null;
        for( Object series : getSeries() ) {
            result = Range.combine( result, getDomainBounds( (TimeSeries)series, includeInterval ) );
        }
        return result;
    }

    @Override
    public Range getDomainBounds( List visibleSeriesKeys, boolean includeInterval ) {
        Range result = null;
        for( Object key : visibleSeriesKeys ) {
            TimeSeries series = getSeries( (Comparable)key );
            if( series != null ) {
                result = Range.combine( result, getDomainBounds( series, includeInterval ) );
            }
        }
        return result;
    }

    /**
     * Returns the range of the x values of one series.
     * @param series the series
     * @param includeInterval true for the whole periods, false for the x values
     * @return the range, or null for an empty series
     */
    private synchronized Range getDomainBounds( TimeSeries series, boolean includeInterval ) {
        int count = series.getItemCount();
        if( count == 0 ) {
            return null;
        }
        RegularTimePeriod start = series.getTimePeriod( 0 );
        RegularTimePeriod end = series.getTimePeriod( count - 1 );
        if( !includeInterval ) {
            return new Range( getX( start ), getX( end ) );
        }
        return new Range( start.getFirstMillisecond( calendar ), end.getLastMillisecond( calendar ) );
    }
}
