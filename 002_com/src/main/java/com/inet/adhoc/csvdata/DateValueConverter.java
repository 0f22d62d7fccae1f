/*
 * Converts CSV date text to java.sql.Date or Timestamp, using the first format candidate that
 * DateTimeScanner kept for the column.
 */
package com.inet.adhoc.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parse Date- and DateTime columns.
 */
public class DateValueConverter implements ValueConverter<Date>
{

    private final boolean dateTime;

    private final SimpleDateFormat dateFormat;

    public DateValueConverter( @Nonnull DataTypes detector )
    {
        DateTimeScanner scanner = detector.getDateTimeScanner();
        // The detector must have scanned at least one date, so that the scanner exists and has a
        // candidate; otherwise this throws.
        DateTimeScanner.DateFormatCandidate candidate = (DateTimeScanner.DateFormatCandidate)scanner.getCandidates().get( 0 );
        String pattern = candidate.getPattern();
        Locale locale = candidate.getLocale();
        // A colon after the first character marks a time part: "yyyy-MM-dd HH:mm:ss.S" gives true
        // and "yyyy-MM-dd" gives false.
        dateTime = pattern.indexOf( ':' ) > 0;
        dateFormat = new SimpleDateFormat( pattern, locale );
    }

    /**
     * Check if the date format contains also a time.
     * 
     * @return if the date format contains also a time.
     */
    public boolean isDateTime()
    {
        return dateTime;
    }

    @Nullable
    @Override
    public Date convert( String value ) throws Exception
    {
        // Empty or null cells become null instead of a parse error.
        if( value == null || value.isEmpty() )
        {
            return null;
        }
        Date date = dateFormat.parse( value );
        date = dateTime ? new Timestamp( date.getTime() ) : new java.sql.Date( date.getTime() );
        return date;
    }
}
