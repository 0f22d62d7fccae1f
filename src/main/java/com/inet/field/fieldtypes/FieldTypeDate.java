package com.inet.field.fieldtypes;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;

import com.inet.http.servlet.ClientLocale;

/**
 * A field with a date, stored as milliseconds since 1970 (UTC), with or without a time of day.
 */
public class FieldTypeDate extends FieldType<Long> {

    private final boolean withTime;

    /**
     * @param withTime true if the date has a time of day too
     */
    public FieldTypeDate( boolean withTime ) {
        this.withTime = withTime;
    }

    /**
     * @return true if the date has a time of day too
     */
    public boolean isDateWithTime() {
        return withTime;
    }

    @Override
    public Long valueOf( String value ) {
        return Long.valueOf( value.trim() );
    }

    @Override
    public String getDisplayValue( @Nullable Object value ) {
        if( !(value instanceof Number) ) {
            return super.getDisplayValue( value );
        }
        DateFormat format = withTime ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale() )
                        : DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        return format.format( new Date( ((Number)value).longValue() ) );
    }
}
