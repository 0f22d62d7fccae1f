/*
 * Converts time text to java.sql.Time, using the count from DataTypes.getMaxDelimiterCount to
 * choose between hour:minute parsing and full hh:mm:ss parsing.
 */
package com.inet.report.database.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

public class TimeValueConverter implements ValueConverter<Time> {

    private final int colonCount;

    public TimeValueConverter(@Nonnull DataTypes dataType) {
        colonCount = dataType.getMaxDelimiterCount();
    }

    @Override
    public Time convert(String value) throws Exception {
        if(value.isEmpty()) {
            return null;
        }
        // Example: "9:05" splits at index 1 into hour 9 and minute 5, with seconds set to 0.
        if(colonCount == 1){
            // value has only hours and minutes
            int first = value.indexOf(':');
            int hour = Integer.parseInt(value.substring(0, first));
            int min = Integer.parseInt(value.substring(first+1));
            return new Time(hour, min, 0);
        }
        // Time.valueOf requires the hh:mm:ss form and throws IllegalArgumentException for any
        // other shape.
        return Time.valueOf(value);
    }

}
