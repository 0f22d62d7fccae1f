/*
 * Parses CSV time text into java.sql.Time, choosing the layout from the largest separator count of
 * any cell in the column.
 */
package com.inet.adhoc.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

/**
 * Parse Time column.
 */
public class TimeValueConverter implements ValueConverter<Time>
{

    private final int format;

    public TimeValueConverter( @Nonnull DataTypes detector )
    {
        format = detector.getMaxSeparatorCount();
    }

    @Override
    public Time convert( String value ) throws Exception
    {
        if( value.isEmpty() )
        {
            return null;
        }
        // One separator means hours:minutes, so "9:30" gives 09:30:00. Otherwise Time.valueOf
        // needs "hh:mm:ss".
        if( format == 1 )
        {
            int posColon = value.indexOf( ':' );
            int hours = Integer.parseInt( value.substring( 0, posColon ) );
            int min = Integer.parseInt( value.substring( posColon + 1 ) );
            return new Time( hours, min, 0 );
        }
        return Time.valueOf( value );
    }
}
