/*
 * Parses time text into java.sql.Time, splitting "H:mm" by hand when the values have one ':' and
 * using Time.valueOf for "hh:mm:ss".
 */
package com.inet.report.database.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

public class TimeValueConverter implements ValueConverter<Time> {

    private final int maxSeparatorCount;

    public TimeValueConverter(@Nonnull DataTypes types) {
        maxSeparatorCount = types.getMaxSeparatorCount();
    }

    @Override
    public Time convert(String value) throws Exception {
        if (value.isEmpty()) {
            return null;
        }
        // Example: "9:05" gives 09:05:00; non-numeric parts throw NumberFormatException, which
        // rejects the type.
        if (maxSeparatorCount == 1) {
            int sep = value.indexOf(':');
            int h = Integer.parseInt(value.substring(0, sep));
            int m = Integer.parseInt(value.substring(sep + 1));
            return new Time(h, m, 0);
        }
        return Time.valueOf(value);
    }
}
