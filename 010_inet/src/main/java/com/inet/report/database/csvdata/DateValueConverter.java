/*
 * Converts strings with the first pattern the column's DateDetector still holds, giving
 * java.sql.Timestamp for patterns with a time part and java.sql.Date otherwise.
 */
package com.inet.report.database.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DateValueConverter implements ValueConverter<Date> {

    private final boolean dateTime;

    private final SimpleDateFormat format;

    public DateValueConverter(@Nonnull DataTypes types) {
        // Requires a detector that has scanned at least one value and kept a pattern.
        DateDetector.DatePattern alternative = (DateDetector.DatePattern) types.getDateTimeScanner().getPatterns().get(0);
        String pattern = alternative.getPattern();
        Locale dateLocale = alternative.getLocale();
        // A ':' marks a time part: "yyyy-MM-dd HH:mm:ss.S" gives a datetime column, "yyyy-MM-dd" a
        // date column.
        dateTime = pattern.indexOf(':') > 0;
        format = new SimpleDateFormat(pattern, dateLocale);
    }

    public boolean isDateTime() {
        return dateTime;
    }

    @Override
    @Nullable
    public Date convert(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // An unparsable value throws ParseException, which makes tryConverter reject this type.
        Date res = format.parse(value);
        return dateTime ? new Timestamp(res.getTime()) : new java.sql.Date(res.getTime());
    }
}
