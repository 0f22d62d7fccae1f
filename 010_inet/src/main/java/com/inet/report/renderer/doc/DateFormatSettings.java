/*
 * Holds an immutable set of date-format codes and separator strings that ValueSink.writeDate and
 * writeDateTime receive alongside each value. The constructor stores its fifteen arguments
 * unchanged and the getters hand them back. Both equals and hashCode cover all fifteen fields, so
 * two instances built from the same arguments compare equal, hash alike and can serve as map keys.
 * Nothing in this class interprets or range-checks the int codes.
 */
package com.inet.report.renderer.doc;

public class DateFormatSettings implements FormatSettings
{
    /**
     * Every field is final and set once in the constructor, so an instance never changes after it
     * is created.
     */
    private final int dateFormatType;

    private final int dateOrder;

    private final int yearType;

    private final int monthType;

    private final int dayType;

    private final int dayOfWeekType;

    private final int dateEraType;

    private final int dateCalendarType;

    /**
     * The five separator strings may be null; equals treats two nulls as a match and hashCode
     * counts a null as 0.
     */
    private final String datePrefixSeparator;

    private final String dateFirstSeparator;

    private final String dateSecondSeparator;

    private final String dateSuffixSeparator;

    private final String dayOfWeekSeparator;

    private final int dayOfWeekPosition;

    private final int dayOfWeekEnclosure;

    /**
     * Performs no validation: negative or unknown codes and null strings are kept exactly as
     * passed.
     */
    public DateFormatSettings( int dateFormatType, int dateOrder, int yearType, int monthType, int dayType,
                               int dayOfWeekType, int dateEraType, int dateCalendarType, String datePrefixSeparator,
                               String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator,
                               String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure )
    {
        super();
        this.dateFormatType = dateFormatType;
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.dateEraType = dateEraType;
        this.dateCalendarType = dateCalendarType;
        this.datePrefixSeparator = datePrefixSeparator;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSuffixSeparator = dateSuffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
    }

    public int getDateOrder()
    {
        return this.dateOrder;
    }

    public int getYearType()
    {
        return this.yearType;
    }

    public int getMonthType()
    {
        return this.monthType;
    }

    public int getDayType()
    {
        return this.dayType;
    }

    public int getDayOfWeekType()
    {
        return this.dayOfWeekType;
    }

    public int getDateFormatType()
    {
        return this.dateFormatType;
    }

    public int getDateEraType()
    {
        return this.dateEraType;
    }

    public int getDateCalendarType()
    {
        return this.dateCalendarType;
    }

    /**
     * May return null, since the constructor accepts a null separator.
     */
    public String getDatePrefixSeparator()
    {
        return this.datePrefixSeparator;
    }

    public String getDateFirstSeparator()
    {
        return this.dateFirstSeparator;
    }

    public String getDateSecondSeparator()
    {
        return this.dateSecondSeparator;
    }

    public String getDateSuffixSeparator()
    {
        return this.dateSuffixSeparator;
    }

    public String getDayOfWeekSeparator()
    {
        return this.dayOfWeekSeparator;
    }

    public int getDayOfWeekPosition()
    {
        return this.dayOfWeekPosition;
    }

    public int getDayOfWeekEnclosure()
    {
        return dayOfWeekEnclosure;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Folds the fields in a fixed order with the usual 31 multiplier, wrapping on int
        // overflow. For example, starting at 1, a dateCalendarType of 2 gives 31*1+2 = 33, and a
        // dateEraType of 0 then gives 31*33+0 = 1023. Reordering these lines changes every hash
        // value but keeps the contract with equals intact.
        final int prime = 31;
        int result = 1;
        result = prime * result + dateCalendarType;
        result = prime * result + dateEraType;
        // Null-guarded: a null separator contributes 0 instead of throwing.
        result = prime * result + ( ( dateFirstSeparator == null ) ? 0 : dateFirstSeparator.hashCode() );
        result = prime * result + dateFormatType;
        result = prime * result + dateOrder;
        result = prime * result + ( ( datePrefixSeparator == null ) ? 0 : datePrefixSeparator.hashCode() );
        result = prime * result + ( ( dateSecondSeparator == null ) ? 0 : dateSecondSeparator.hashCode() );
        result = prime * result + ( ( dateSuffixSeparator == null ) ? 0 : dateSuffixSeparator.hashCode() );
        result = prime * result + dayOfWeekEnclosure;
        result = prime * result + dayOfWeekPosition;
        result = prime * result + ( ( dayOfWeekSeparator == null ) ? 0 : dayOfWeekSeparator.hashCode() );
        result = prime * result + dayOfWeekType;
        result = prime * result + dayType;
        result = prime * result + monthType;
        result = prime * result + yearType;
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // The identity shortcut avoids comparing all fields when both references point to the same
        // object.
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // The exact class comparison means an instance of any subclass never equals a plain
        // DateFormatSettings, which keeps equals symmetric.
        if( getClass() != obj.getClass() )
            return false;
        DateFormatSettings other = (DateFormatSettings)obj;
        // Fields are compared in the same order as in hashCode, returning false at the first
        // difference.
        if( dateCalendarType != other.dateCalendarType )
            return false;
        if( dateEraType != other.dateEraType )
            return false;
        // Null-safe string comparison: two nulls match, a null against a non-null does not, and
        // otherwise String.equals decides.
        if( dateFirstSeparator == null )
        {
            if( other.dateFirstSeparator != null )
                return false;
        }
        else if( !dateFirstSeparator.equals( other.dateFirstSeparator ) )
            return false;
        if( dateFormatType != other.dateFormatType )
            return false;
        if( dateOrder != other.dateOrder )
            return false;
        if( datePrefixSeparator == null )
        {
            if( other.datePrefixSeparator != null )
                return false;
        }
        else if( !datePrefixSeparator.equals( other.datePrefixSeparator ) )
            return false;
        if( dateSecondSeparator == null )
        {
            if( other.dateSecondSeparator != null )
                return false;
        }
        else if( !dateSecondSeparator.equals( other.dateSecondSeparator ) )
            return false;
        if( dateSuffixSeparator == null )
        {
            if( other.dateSuffixSeparator != null )
                return false;
        }
        else if( !dateSuffixSeparator.equals( other.dateSuffixSeparator ) )
            return false;
        if( dayOfWeekEnclosure != other.dayOfWeekEnclosure )
            return false;
        if( dayOfWeekPosition != other.dayOfWeekPosition )
            return false;
        if( dayOfWeekSeparator == null )
        {
            if( other.dayOfWeekSeparator != null )
                return false;
        }
        else if( !dayOfWeekSeparator.equals( other.dayOfWeekSeparator ) )
            return false;
        if( dayOfWeekType != other.dayOfWeekType )
            return false;
        if( dayType != other.dayType )
            return false;
        if( monthType != other.monthType )
            return false;
        if( yearType != other.yearType )
            return false;
        // Reached only when all fifteen fields match, which are the same fields hashed above, so
        // equal instances always have equal hash codes.
        return true;
    }
}
