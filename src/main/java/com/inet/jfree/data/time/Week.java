package com.inet.jfree.data.time;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A week of the chart library that starts on a given day, independent of the day the locale starts its weeks
 * with; the report's first day of week decides in which week a date falls.
 */
public class Week extends org.jfree.data.time.Week {

    /**
     * Creates the week that contains the date.
     * @param time the date
     * @param zone the time zone
     * @param locale the locale for the week numbering
     * @param firstDayOfWeek the first day of a week, a day constant of {@link java.util.Calendar}
     */
    public Week( Date time, TimeZone zone, Locale locale, int firstDayOfWeek ) {
        super( time, zone, TimeSeriesCollection.withFirstDayOfWeek( locale, firstDayOfWeek ) );
    }
}
