/*
 * Holds the eleven settings of a time format as final fields, set once in the constructor and
 * exposed through getters. equals and hashCode compare ten of them and leave out the time zone. So
 * two settings that differ only in time zone are equal and hash alike.
 */
package com.inet.report.renderer.doc;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Settings of a time format.
 */
public class TimeFormatSettings implements FormatSettings {

    private final int timeBase;

    private final int amPmOrder;

    private final int hourType;

    private final int minuteType;

    private final int secondType;

    /**
     * May be null. equals and hashCode treat two null separators as equal and hash a null as 0.
     * The same holds for the other separator and the AM/PM strings.
     */
    private final String hourMinuteSeparator;

    private final String minuteSecondSeparator;

    private final String amString;

    private final String pmString;

    private final int timeFormatType;

    /**
     * The only field that equals and hashCode ignore. getTimeZone marks it nullable.
     */
    private final TimeZone timeZone;

    /**
     * @param timeZone the time zone of the time format, if available
     */
    public TimeFormatSettings( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType,
                               int secondType, String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString,
                               TimeZone timeZone ) {
        // Stores every argument as given, with no checks. Note that timeFormatType comes first in
        // the parameter list, while the fields declare timeBase first.
        this.timeFormatType = timeFormatType;
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        this.hourType = hourType;
        this.minuteType = minuteType;
        this.secondType = secondType;
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.timeZone = timeZone;
    }

    /**
     * @see #getTimeFormatType()
     */
    public int getTimeBase() {
        return timeBase;
    }

    public int getAmPmOrder() {
        return amPmOrder;
    }

    public int getHourType() {
        return hourType;
    }

    public int getMinuteType() {
        return minuteType;
    }

    public int getSecondType() {
        return secondType;
    }

    public String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    public String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    public String getAmString() {
        return amString;
    }

    public String getPmString() {
        return pmString;
    }

    public int getTimeFormatType() {
        return timeFormatType;
    }

    /**
     * @return the time zone of the time format, if available
     */
    @Nullable
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Folds the ten compared fields with the usual prime-31 scheme: result = 31 * result +
     * fieldHash, starting from 1, with 0 for a null string. It uses exactly the fields equals
     * checks, so equal objects always get the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + amPmOrder;
        result = prime * result + ( amString == null ? 0 : amString.hashCode() );
        result = prime * result + ( hourMinuteSeparator == null ? 0 : hourMinuteSeparator.hashCode() );
        result = prime * result + hourType;
        result = prime * result + ( minuteSecondSeparator == null ? 0 : minuteSecondSeparator.hashCode() );
        result = prime * result + minuteType;
        result = prime * result + ( pmString == null ? 0 : pmString.hashCode() );
        result = prime * result + secondType;
        result = prime * result + timeBase;
        result = prime * result + timeFormatType;
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // TimeFormatSettings, even with identical values.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        TimeFormatSettings other = (TimeFormatSettings)obj;
        if( amPmOrder != other.amPmOrder ) {
            return false;
        }
        // Null-safe string comparison: null matches only null, otherwise String.equals decides.
        // The same pattern repeats for each string field below.
        if( amString == null ) {
            if( other.amString != null ) {
                return false;
            }
        } else if( !amString.equals( other.amString ) ) {
            return false;
        }
        if( hourMinuteSeparator == null ) {
            if( other.hourMinuteSeparator != null ) {
                return false;
            }
        } else if( !hourMinuteSeparator.equals( other.hourMinuteSeparator ) ) {
            return false;
        }
        if( hourType != other.hourType ) {
            return false;
        }
        if( minuteSecondSeparator == null ) {
            if( other.minuteSecondSeparator != null ) {
                return false;
            }
        } else if( !minuteSecondSeparator.equals( other.minuteSecondSeparator ) ) {
            return false;
        }
        if( minuteType != other.minuteType ) {
            return false;
        }
        if( pmString == null ) {
            if( other.pmString != null ) {
                return false;
            }
        } else if( !pmString.equals( other.pmString ) ) {
            return false;
        }
        if( secondType != other.secondType ) {
            return false;
        }
        if( timeBase != other.timeBase ) {
            return false;
        }
        if( timeFormatType != other.timeFormatType ) {
            return false;
        }
        // Reached only when all ten compared fields match. A differing timeZone does not affect
        // the result.
        return true;
    }
}
