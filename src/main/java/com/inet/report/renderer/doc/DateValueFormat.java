package com.inet.report.renderer.doc;

/**
 * Formatting of a date value
 * 
 * @see ValueFormat
 * @see DateTimeValueFormat
 */
public class DateValueFormat implements FormatSettings
{

    /**
     * Every field is final, so an instance cannot change after construction. That makes it
     * reliable as a hash key or cache key.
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
     * The String separators may be null. In equals and hashCode, null matches only another null,
     * and a null separator adds 0 to the hash.
     */
    private final String datePrefixSeparator;

    private final String dateFirstSeparator;

    private final String dateSecondSeparator;

    private final String dateSuffixSeparator;

    private final String dayOfWeekSeparator;

    /**
     * This position and the enclosure below are plain ints that are also included in equals and
     * hashCode. A new field must be added to both methods, or equal instances could get different
     * hashes.
     */
    private final int dayOfWeekPosition;

    private final int dayOfWeekEnclosure;

    /**
     * Create a new instance
     * 
     * @param dateFormatType The date format type. See the DATE_ constants of {@link LocaleFormatting.LocaleSettings}
     * @param dateOrder The order of year, month and day, values of the constants DATELOCALE_YEAR_MONTH_DAY,
     *            DATELOCALE_YEAR_DAY_MONTH, DATELOCALE_MONTH_YEAR_DAY, DATELOCALE_MONTH_DAY_YEAR,
     *            DATELOCALE_DAY_YEAR_MONTH, DATELOCALE_DAY_MONTH_YEAR.
     * @param yearType The year type: YEAR_TYPE_AUTOMATIC, YEAR_TYPE_2DIGIT, YEAR_TYPE_4DIGITS
     * @param monthType The month type: MONTH_TYPE_AUTOMATIC, MONTH_TYPE_1DIGIT, MONTH_TYPE_2DIGITS MONTH_TYPE_SHORT,
     *            MONTH_TYPE_LONG
     * @param dayType The day type: DAY_TYPE_AUTOMATIC, DAY_TYPE_1DIGIT, DAY_TYPE_2DIGITS
     * @param dayOfWeekType The day of week type: DAY_OF_WEEK_TYPE_NONE, DAY_OF_WEEK_TYPE_SHORT, DAY_OF_WEEK_TYPE_LONG
     * @param dateEraType The era type: DATE_ERA_TYPE_NONE, DATE_ERA_TYPE_SHORT, DATE_ERA_TYPE_LONG
     * @param dateCalendarType The calendar type: CALENDAR_TYPE_GREGORIAN, CALENDAR_TYPE_HIJRI, CALENDAR_TYPE_SAKAEBI,
     *            CALENDAR_TYPE_HEBREW, CALENDAR_TYPE_TAIWAN, CALENDAR_TYPE_THAI_BUDDHA, CALENDAR_TYPE_YEN, CALENDAR_TYPE_PERSIAN
     * @param datePrefixSeparator prefix separator like era, week of year, month abbreviation or "in | to".
     * @param dateFirstSeparator first separator of a date. A date with 3 values like 31.12.2016 has 2 separators 1 after first value (31) and one after the second value (12).
     * @param dateSecondSeparator second separator of a date. A date with 3 values like 31.12.2016 has 2 separators 1 after first value (31) and one after the second value (12).
     * @param dateSuffixSeparator suffix separator like era, week of year, month abbreviation or "in | to".
     * @param dayOfWeekSeparator the separator to the day of a week
     * @param dayOfWeekPosition the position of the day of a week. See the DAYOFWEEK_POSITION_ constants of {@link LocaleFormatting.LocaleSettings}.
     * @param dayOfWeekEnclosure the type of the enclosure of the day of a week. See the DAYOFWEEK_ENCLOSURE_ constants of {@link LocaleFormatting.LocaleSettings}.
     */
    public DateValueFormat( final int dateFormatType, final int dateOrder, final int yearType, final int monthType, final int dayType, 
                            final int dayOfWeekType, final int dateEraType, final int dateCalendarType, String datePrefixSeparator, 
                            String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator, String dayOfWeekSeparator, 
                            int dayOfWeekPosition, int dayOfWeekEnclosure )
    {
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

    /**
     * @return The order of year, month and day, values of the constants DATELOCALE_YEAR_MONTH_DAY,
     *         DATELOCALE_YEAR_DAY_MONTH, DATELOCALE_MONTH_YEAR_DAY, DATELOCALE_MONTH_DAY_YEAR,
     *         DATELOCALE_DAY_YEAR_MONTH, DATELOCALE_DAY_MONTH_YEAR.
     */
    public int getDateOrder()
    {
        return dateOrder;
    }

    /**
     * @return The year type: YEAR_TYPE_AUTOMATIC, YEAR_TYPE_2DIGIT, YEAR_TYPE_4DIGITS
     */
    public int getYearType()
    {
        return yearType;
    }

    /**
     * @return The month type: MONTH_TYPE_AUTOMATIC, MONTH_TYPE_1DIGIT, MONTH_TYPE_2DIGITS MONTH_TYPE_SHORT,
     *         MONTH_TYPE_LONG
     */
    public int getMonthType()
    {
        return monthType;
    }

    /**
     * @return The day type: DAY_TYPE_AUTOMATIC, DAY_TYPE_1DIGIT, DAY_TYPE_2DIGITS
     */
    public int getDayType()
    {
        return dayType;
    }

    /**
     * @return The day of week type: DAY_OF_WEEK_TYPE_NONE, DAY_OF_WEEK_TYPE_SHORT, DAY_OF_WEEK_TYPE_LONG
     */
    public int getDayOfWeekType()
    {
        return dayOfWeekType;
    }

    /**
     * @return The date format type. See the DATE_ constants of {@link LocaleFormatting.LocaleSettings}
     */
    public int getDateFormatType()
    {
        return dateFormatType;
    }

    /**
     * @return The era type: DATE_ERA_TYPE_NONE, DATE_ERA_TYPE_SHORT, DATE_ERA_TYPE_LONG
     */
    public int getDateEraType()
    {
        return dateEraType;
    }

    /**
     * @return The calendar type: CALENDAR_TYPE_GREGORIAN, CALENDAR_TYPE_HIJRI, CALENDAR_TYPE_SAKAEBI,
     *         CALENDAR_TYPE_HEBREW, CALENDAR_TYPE_TAIWAN, CALENDAR_TYPE_THAI_BUDDHA, CALENDAR_TYPE_YEN,
     *         CALENDAR_TYPE_PERSIAN
     */
    public int getDateCalendarType()
    {
        return dateCalendarType;
    }

    /**
     * @return The prefix separator like era, week of year, month abbreviation or "in | to".
     */
    public String getDatePrefixSeparator()
    {
        return datePrefixSeparator;
    }

    /**
     * @return The first separator of a date. A date with 3 values like 31.12.2016 has 2 separators 1 after first value (31) and one after the second value (12).
     */
    public String getDateFirstSeparator()
    {
        return dateFirstSeparator;
    }

    /**
     * @return The second separator of a date. A date with 3 values like 31.12.2016 has 2 separators 1 after first value (31) and one after the second value (12).
     */
    public String getDateSecondSeparator()
    {
        return dateSecondSeparator;
    }

    /**
     * @return The suffix separator like era, week of year, month abbreviation or "in | to".
     */
    public String getDateSuffixSeparator()
    {
        return dateSuffixSeparator;
    }

    /**
     * @return The separator to the day of a week.
     */
    public String getDayOfWeekSeparator()
    {
        return dayOfWeekSeparator;
    }

    /**
     * @return The position of the day of a week. See the DAYOFWEEK_POSITION_ constants of {@link LocaleFormatting.LocaleSettings}. 
     */
    public int getDayOfWeekPosition()
    {
        return dayOfWeekPosition;
    }

    /**
     * @return The type of the enclosure of the day of a week. See the DAYOFWEEK_ENCLOSURE_ constants of {@link LocaleFormatting.LocaleSettings}.
     */
    public int getDayOfWeekEnclosure()
    {
        return dayOfWeekEnclosure;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with prime 31, starting at 1. The result may overflow int and
        // wrap. The order is alphabetical by field name, matching the order of the checks in
        // equals, so a missing field is easy to spot.
        result = prime * result + dateCalendarType;
        result = prime * result + dateEraType;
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

    @Override
    public boolean equals( final Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // This is an exact class check, so a subclass never equals a DateValueFormat. A subclass
        // that adds fields needs its own equals and hashCode.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final DateValueFormat other = (DateValueFormat)obj;
        // The comparisons run field by field and return false on the first mismatch. Together they
        // cover exactly the fields that hashCode folds in.
        if( dateCalendarType != other.dateCalendarType )
        {
            return false;
        }
        if( dateEraType != other.dateEraType )
        {
            return false;
        }
        // A null separator equals only a null separator. An empty string is a distinct, non-null
        // value here.
        if( dateFirstSeparator == null )
        {
            if( other.dateFirstSeparator != null )
            {
                return false;
            }
        }
        else if( !dateFirstSeparator.equals( other.dateFirstSeparator ) )
        {
            return false;
        }
        if( dateFormatType != other.dateFormatType )
        {
            return false;
        }
        if( dateOrder != other.dateOrder )
        {
            return false;
        }
        if( datePrefixSeparator == null )
        {
            if( other.datePrefixSeparator != null )
            {
                return false;
            }
        }
        else if( !datePrefixSeparator.equals( other.datePrefixSeparator ) )
        {
            return false;
        }
        if( dateSecondSeparator == null )
        {
            if( other.dateSecondSeparator != null )
            {
                return false;
            }
        }
        else if( !dateSecondSeparator.equals( other.dateSecondSeparator ) )
        {
            return false;
        }
        if( dateSuffixSeparator == null )
        {
            if( other.dateSuffixSeparator != null )
            {
                return false;
            }
        }
        else if( !dateSuffixSeparator.equals( other.dateSuffixSeparator ) )
        {
            return false;
        }
        if( dayOfWeekEnclosure != other.dayOfWeekEnclosure )
        {
            return false;
        }
        if( dayOfWeekPosition != other.dayOfWeekPosition )
        {
            return false;
        }
        if( dayOfWeekSeparator == null )
        {
            if( other.dayOfWeekSeparator != null )
            {
                return false;
            }
        }
        else if( !dayOfWeekSeparator.equals( other.dayOfWeekSeparator ) )
        {
            return false;
        }
        if( dayOfWeekType != other.dayOfWeekType )
        {
            return false;
        }
        if( dayType != other.dayType )
        {
            return false;
        }
        if( monthType != other.monthType )
        {
            return false;
        }
        if( yearType != other.yearType )
        {
            return false;
        }
        return true;
    }

}
