/*
 * Holds an immutable set of time-format codes, separators and am/pm strings that
 * ValueSink.writeTime and writeDateTime receive with each value. The constructor stores its ten
 * arguments unchanged and the getters return them. Both equals and hashCode cover all ten fields,
 * so instances built from the same arguments are interchangeable, including as map keys. No code
 * here interprets the int codes.
 */
package com.inet.report.renderer.doc;

public class TimeFormatSettings implements FormatSettings
{
    /**
     * All fields are final and assigned only in the constructor, so an instance cannot change
     * after construction.
     */
    private final int timeFormatType;

    private final int timeBase;

    private final int amPmOrder;

    private final int hourType;

    private final int minuteType;

    private final int secondType;

    /**
     * The four String fields may be null; equals and hashCode handle null explicitly.
     */
    private final String hourMinuteSeparator;

    private final String minuteSecondSeparator;

    private final String amString;

    private final String pmString;

    /**
     * Keeps every argument as passed, with no range or null checks.
     */
    public TimeFormatSettings( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
            String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString )
    {
        super();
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
    }

    public int getTimeBase()
    {
        return this.timeBase;
    }

    public int getAmPmOrder()
    {
        return this.amPmOrder;
    }

    public int getHourType()
    {
        return this.hourType;
    }

    public int getMinuteType()
    {
        return this.minuteType;
    }

    public int getSecondType()
    {
        return this.secondType;
    }

    public String getHourMinuteSeparator()
    {
        return this.hourMinuteSeparator;
    }

    public String getMinuteSecondSeparator()
    {
        return this.minuteSecondSeparator;
    }

    /**
     * Returns the stored string, which may be null.
     */
    public String getAmString()
    {
        return this.amString;
    }

    public String getPmString()
    {
        return this.pmString;
    }

    public int getTimeFormatType()
    {
        return this.timeFormatType;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Combines the ten fields in a fixed order with multiplier 31 and int wrap-around. For
        // example, from 1, an amPmOrder of 2 gives 33, and a null amString then gives 31*33+0 =
        // 1023.
        final int prime = 31;
        int result = 1;
        result = prime * result + amPmOrder;
        result = prime * result + ( ( amString == null ) ? 0 : amString.hashCode() );
        result = prime * result + ( ( hourMinuteSeparator == null ) ? 0 : hourMinuteSeparator.hashCode() );
        result = prime * result + hourType;
        result = prime * result + ( ( minuteSecondSeparator == null ) ? 0 : minuteSecondSeparator.hashCode() );
        result = prime * result + minuteType;
        result = prime * result + ( ( pmString == null ) ? 0 : pmString.hashCode() );
        result = prime * result + secondType;
        result = prime * result + timeBase;
        result = prime * result + timeFormatType;
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // The same reference is trivially equal, which skips the field walk.
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // The exact-class test keeps equals symmetric: a subclass instance never equals a
        // TimeFormatSettings.
        if( getClass() != obj.getClass() )
            return false;
        TimeFormatSettings other = (TimeFormatSettings)obj;
        if( amPmOrder != other.amPmOrder )
            return false;
        // Two null amStrings match; null against a non-null string is a mismatch.
        if( amString == null )
        {
            if( other.amString != null )
                return false;
        }
        else if( !amString.equals( other.amString ) )
            return false;
        if( hourMinuteSeparator == null )
        {
            if( other.hourMinuteSeparator != null )
                return false;
        }
        else if( !hourMinuteSeparator.equals( other.hourMinuteSeparator ) )
            return false;
        if( hourType != other.hourType )
            return false;
        if( minuteSecondSeparator == null )
        {
            if( other.minuteSecondSeparator != null )
                return false;
        }
        else if( !minuteSecondSeparator.equals( other.minuteSecondSeparator ) )
            return false;
        if( minuteType != other.minuteType )
            return false;
        if( pmString == null )
        {
            if( other.pmString != null )
                return false;
        }
        else if( !pmString.equals( other.pmString ) )
            return false;
        if( secondType != other.secondType )
            return false;
        if( timeBase != other.timeBase )
            return false;
        if( timeFormatType != other.timeFormatType )
            return false;
        // Only reached when every field matches, the same ten fields that hashCode mixes, so the
        // equals/hashCode contract holds.
        return true;
    }
}
