/*
 * Builds a SimpleDateFormat from the first pattern still left in the DateTimeScanner of the given
 * DataTypes. The scanner must already have kept at least one pattern. convert then parses each
 * value to a java.sql.Timestamp or a java.sql.Date, and a parse failure reaches the caller as an
 * exception.
 */
package com.inet.report.database.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DateValueConverter implements ValueConverter<Date> {
    
    private final boolean isDateTime;
    private final SimpleDateFormat format;

    public DateValueConverter(@Nonnull DataTypes dataType) {
        ArrayList<DateTimeScanner.PatternDescription> patterns = dataType.getDateTimeScanner().getPatterns();
        DateTimeScanner.PatternDescription patternDescription = patterns.get(0);
        String pattern = patternDescription.getPattern();
        Locale locale = patternDescription.getLocale();

        
        // A colon after the first character signals a time part; for example, "dd.MM.yyyy HH:mm"
        // yields Timestamp values.
        isDateTime = pattern.indexOf(':') > 0;

        format = new SimpleDateFormat(pattern, locale);
    }

    public boolean isDateTime() {
        return isDateTime;
    }

    @Nullable
    @Override
    public Date convert(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return null;
        }
        java.util.Date date = format.parse(value);
        return isDateTime ? new Timestamp(date.getTime()) : new java.sql.Date(date.getTime());
    }

}
