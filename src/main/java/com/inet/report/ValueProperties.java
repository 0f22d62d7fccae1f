package com.inet.report;

/**
 * ValueProperties defines constants for handling values in inetReport.
 */
public interface ValueProperties
{
    // System time formats.
    /**
     * The system "long" time format.
     */
    public static final int USE_SYSTEM_LONG_TIME = 0;
    /**
     * The system "medium" time format.
     */
    public static final int USE_SYSTEM_MEDIUM_TIME = 3;
    /**
     * The system "short" time format.
     */
    public static final int USE_SYSTEM_SHORT_TIME = 1;
    /**
     * The system "long" date format.
     */
    public static final int USE_SYSTEM_LONG_DATE = 0;
    /**
     * The system "medium" date format.
     */
    public static final int USE_SYSTEM_MEDIUM_DATE = 3;
    /**
     * The system "short" date format.
     */
    public static final int USE_SYSTEM_SHORT_DATE = 1;
    /**
     * The system date and time formats. It is also used if the format is "Use System Defaults".
     */
    public static final int NOT_USING_SYSTEM_DEFAULTS = 2;
    // Number formats.
    /**
     * The integer number format.
     */
    public static final int NUMBER_FORMAT_INTEGER = 3;
    /**
     * The fractional number format.
     */
    public static final int NUMBER_FORMAT_FRACTIONAL = 4;
    /**
     * The percent number format.
     */
    public static final int NUMBER_FORMAT_PERCENT = 5;
    /**
     * The currency number format.
     */
    public static final int NUMBER_FORMAT_CURRENCY = 6;
    /**
     * The custom number format.
     */
    public static final int USE_CUSTOM_FORMAT = 2;
    // Calendar types.
    /**
     * The gregorian calendar type.
     */
    public static final int GREGORIAN_CALENDAR = 1;
    /**
     * The gregorian US calendar type.
     */
    public static final int GREGORIAN_US_CALENDAR = 2;
    /**
     * The Japanese calendar type.
     */
    public static final int JAPANESE_CALENDAR = 3;
    /**
     * The Tawainese calendar type.
     */
    public static final int TAIWANESE_CALENDAR = 4;
    /**
     * The Korean calendar type.
     */
    public static final int KOREAN_CALENDAR = 5;
    /**
     * The Hijri calendar type.
     */
    public static final int HIJRI_CALENDAR = 6;
    /**
     * The Thai calendar type.
     */
    public static final int THAI_CALENDAR = 7;
    // Era types.
    /**
     * A short era (for example, "AD").
     */
    public static final int SHORT_ERA = 0;
    /**
     * A long era (for example, "Anno Domini").
     */
    public static final int LONG_ERA = 1;
    /**
     * No era.
     */
    public static final int NO_ERA = 2;
    // Day types.
    /**
     * Numeric day(1, 2, ..., 31)
     */
    public static final int NUMERIC_DAY = 0;
    /**
     * Numeric day, with leading zero(01, 02, ..., 31)
     */
    public static final int LEADING_ZERO_NUMERIC_DAY = 1;
    /**
     * No day type.
     */
    public static final int NO_DAY = 2;
    // Month types.
    /**
     * Numeric month, with leading zero (01, 02, ..., 12)
     */
    public static final int LEADING_ZERO_NUMERIC_MONTH = 1;
    /**
     * Long month (January, February, ..., December)
     */
    public static final int LONG_MONTH = 3;
    /**
     * No month type
     */
    public static final int NO_MONTH = 4;
    /**
     * Numeric month (1, 2, ..., 12)
     */
    public static final int NUMERIC_MONTH = 0;
    /**
     * Short month (Jan, Feb, ..., Dec)
     */
    public static final int SHORT_MONTH = 2;
    // Year types.
    /**
     * Short year (87)
     */
    public static final int SHORT_YEAR = 0;
    /**
     * Long year (1987)
     */
    public static final int LONG_YEAR = 1;
    /**
     * No year type
     */
    public static final int NO_YEAR = 2;
    // Day of week positions.
    /**
     * Before the date
     */
    public static final int LEADING_DAY_OF_WEEK = 0;
    /**
     * After the day.
     */
    public static final int TRAILING_DAY_OF_WEEK = 1;
    // Day of week enclosures.
    /**
     * Do not enclose the day of the week.
     */
    public static final int DAY_OF_WEEK_ENCLOSURE_NONE = 0;
    /**
     * Enclose the day of the week with parentheses.
     */
    public static final int DAY_OF_WEEK_ENCLOSURE_PARENTHESIS = 1;
    /**
     * Enclose the day of the week with angle brackets.
     */
    public static final int DAY_OF_WEEK_ENCLOSURE_ANGLE = 2;
    /**
     * Enclose the day of the week with squared brackets.
     */
    public static final int DAY_OF_WEEK_ENCLOSURE_SQUARED = 3;
    // Day of week types.
    /**
     * Short day of week (for example, "Mon")
     */
    public static final int SHORT_DAY_OF_WEEK = 0;
    /**
     * Long day of week (for example, "Monday")
     */
    public static final int LONG_DAY_OF_WEEK = 1;
    /**
     * No day of the week.
     */
    public static final int NO_DAY_OF_WEEK = 2;
    // Date orders.
    /**
     * Year/Month/Day
     */
    public static final int YEAR_MONTH_DAY = 0;
    /**
     * Day/Month/Year
     */
    public static final int DAY_MONTH_YEAR = 1;
    /**
     * Month/Day/Year
     */
    public static final int MONTH_DAY_YEAR = 2;
    // Time bases.
    /**
     * Twelve hour base (1, 2, ..., 12, 1, 2, ..., 12)
     */
    public static final int TWELVE_HOURS = 0;
    /**
     * Twenty-Four hour base (1, 2, ..., 23, 24)
     */
    public static final int TWENTY_FOUR_HOURS = 1;
    // AM/PM orders.
    /**
     * AM/PM before time.
     */
    public static final int AM_PM_BEFORE = 0;
    /**
     * AM/PM after time.
     */
    public static final int AM_PM_AFTER = 1;
    // Hour types.
    /**
     * No hour type.
     */
    public static final int NO_HOUR = 2;
    /**
     * Numeric hour, with leading zero (01, 02, ..., 12)
     */
    public static final int NUMERIC_HOUR = 0;
    /**
     * Numeric hour, no leading zero (1, 2, ..., 12)
     */
    public static final int NUMERIC_HOUR_NO_LEADING_ZERO = 1;
    // Minute types.
    /**
     * No minute type.
     */
    public static final int NO_MINUTE = 2;
    /**
     * Numeric minute, with leading zero (01, 02, ..., 59)
     */
    public static final int NUMERIC_MINUTE = 0;
    /**
     * Numeric minute, no leading zero (1, 2, ..., 59)
     */
    public static final int NUMERIC_MINUTE_NO_LEADING_ZERO = 1;
    // Second types.
    /**
     * No second type.
     */
    public static final int NUMERIC_NO_SECOND = 2;
    /**
     * Numeric second, with leading zero (01, 02, ..., 59)
     */
    public static final int NUMERIC_SECOND = 0;
    /**
     * Numeric second, no leading zero (1, 2, ..., 59)
     */
    public static final int NUMERIC_NO_LEADING_ZERO = 1;
    // Date-time orders.
    /**
     * Date - Time order
     */
    public static final int DATE_TIME_ORDER = 0;
    /**
     * Time - Date order
     */
    public static final int TIME_DATE_ORDER = 1;
    /**
     * Date only
     */
    public static final int DATE_ONLY_ORDER = 2;
    /**
     * Time only
     */
    public static final int TIME_ONLY_ORDER = 3;
    // Boolean string formatting types.
    /**
     * true and false
     */
    public static final int TRUE_OR_FALSE = 0;
    /**
     * T and F
     */
    public static final int T_OR_F = 1;
    /**
     * yes and no
     */
    public static final int YES_OR_NO = 2;
    /**
     * Y and N
     */
    public static final int Y_OR_N = 3;
    /**
     * 1 and 0
     */
    public static final int ONE_OR_ZERO = 4;
    // Currency position values.
    /**
     * Inside of the negative sign
     */
    public static final int LEADING_CURRENCY_INSIDE_NEGATIVE = 0;
    /**
     * Outside of the negative sign
     */
    public static final int LEADING_CURRENCY_OUTSIDE_NEGATIVE = 1;
    /**
     * Inside of the negative sign
     */
    public static final int TRAILING_CURRENCY_INSIDE_NEGATIVE = 2;
    /**
     * Outside of the negative sign
     */
    public static final int TRAILING_CURRENCY_OUTSIDE_NEGATIVE = 3;
    // Currency symbol types.
    /**
     * No symbol type
     */
    public static final int NO_SYMBOL = 0;
    /**
     * Fixed symbol type
     */
    public static final int FIXED_SYMBOL = 1;
    /**
     * Floating symbol type
     */
    public static final int FLOATING_SYMBOL = 2;
    // Rounding options.
    /**
     * Round the number to ten billionths.
     */
    @Deprecated
    public static final int ROUND_TO_TEN_BILLIONTH = 1;
    /**
     * Round the number to billionths.
     */
    @Deprecated
    public static final int ROUND_TO_BILLIONTH = 2;
    /**
     * Round the number to hundred millionths.
     */
    @Deprecated
    public static final int ROUND_TO_HUNDRED_MILLIONTH = 3;
    /**
     * Round the number to ten millionths.
     */
    @Deprecated
    public static final int ROUND_TO_TEN_MILLIONTH = 4;
    /**
     * Round the number to millionths.
     */
    @Deprecated
    public static final int ROUND_TO_MILLIONTH = 5;
    /**
     * Round the number to hundred thousandths.
     */
    @Deprecated
    public static final int ROUND_TO_HUNDRED_THOUSANDTH = 6;
    /**
     * Round the number to ten thousandths.
     */
    @Deprecated
    public static final int ROUND_TO_TEN_THOUSANDTH = 7;
    /**
     * Round the number to thousandths.
     */
    @Deprecated
    public static final int ROUND_TO_THOUSANDTH = 8;
    /**
     * Round the number to hundredths.
     */
    @Deprecated
    public static final int ROUND_TO_HUNDRETH = 9;
    /**
     * Round the number to tenths.
     */
    @Deprecated
    public static final int ROUND_TO_TENTH = 10;
    /**
     * Round the number to units.
     */
    @Deprecated
    public static final int ROUND_TO_UNIT = 11;
    /**
     * Round the number to tens.
     */
    @Deprecated
    public static final int ROUND_TO_TEN = 12;
    /**
     * Round the number to hundreds.
     */
    @Deprecated
    public static final int ROUND_TO_HUNDRED = 13;
    /**
     * Round the number to thousands.
     */
    @Deprecated
    public static final int ROUND_TO_THOUSAND = 14;
    /**
     * Round the number to ten thousands.
     */
    @Deprecated
    public static final int ROUND_TO_TEN_THOUSAND = 15;
    /**
     * Round the number to hundred thousands.
     */
    @Deprecated
    public static final int ROUND_TO_HUNDRED_THOUSAND = 16;
    /**
     * Round the number to millions.
     */
    @Deprecated
    public static final int ROUND_TO_MILLION = 17;
    // Rounding modes.
    /**
     * Rounding off the number
     */
    public static final int ROUND_UP = 0;
    /**
     * Rounding down the number
     */
    public static final int ROUND_DOWN = 1;
    /**
     * Round up or down to smallest allowable number compared to original
     */
    public static final int ROUND_CEILING = 2;
    /**
     * Round up or down to largest allowable number compared to original
     */
    public static final int ROUND_FLOOR = 3;
    /**
     * If the truncated number is .5 or > .5 then round away from zero, else towards zero.
     */
    public static final int ROUND_HALF_UP = 4;
    /**
     * If the truncated number is .5 or > .5 then round towards zero, else away from zero.
     */
    public static final int ROUND_HALF_DOWN = 5;
    /**
     * If the truncated number is .5 or > .5 then round away from zero, if odd, towards zero, if even.
     */
    public static final int ROUND_HALF_EVEN = 6;
    // Negative types.
    /**
     * Do not allow the number to be negative.
     */
    public static final int NOT_NEGATIVE = 0;
    /**
     * Place a minus symbol at the leading (left) side of the number.
     */
    public static final int LEADING_MINUS = 1;
    /**
     * Place a minus symbol at the trailing (right) side of the number.
     */
    public static final int TRAILING_MINUS = 2;
    /**
     * Enclose the number within parentheses.
     */
    public static final int BRACKETED = 3;

    // An undocumented String to foce the use of a default format.
    /**
     * Format string
     */
    public static final String DEFAULT_FORMAT = "<Default Format>";

    /**
     * Use European numeral language - "0..9".
     */
    public static final int NUMERAL_LANGUAGE_EUROPEAN = 0;
    /**
     * Use Arabic numeral language - "0..9".
     */
    public static final int NUMERAL_LANGUAGE_ARABIC = 1;
    /**
     * Use Arabic numeral language, eastern - "0..9".
     */
    public static final int NUMERAL_LANGUAGE_EASTERN_ARABIC = 2;
    /**
     * Use Devanagari numeral language - U+0966..U+096F.
     */
    public static final int NUMERAL_LANGUAGE_DEVANAGARI = 3;
    /**
     * Use Bengali numeral language - U+09E6..U+09EF.
     */
    public static final int NUMERAL_LANGUAGE_BENGALI = 4;
    /**
     * Use Gurmukhi numeral language - U+0A66..U+0A6F.
     */
    public static final int NUMERAL_LANGUAGE_GURMUKHI = 5;
    /**
     * Use Gujarati numeral language - U+0AE6..U+0AEF.
     */
    public static final int NUMERAL_LANGUAGE_GUJARATI = 6;
    /**
     * Use Oriya numeral language - U+0B66..U+0B6F.
     */
    public static final int NUMERAL_LANGUAGE_ORIYA = 7;
    /**
     * Use Tamil numeral language - U+0BE6..U+0BEF.
     */
    public static final int NUMERAL_LANGUAGE_TAMIL = 8;
    /**
     * Use Telugu numeral language - U+0C66..U+0C6F.
     */
    public static final int NUMERAL_LANGUAGE_TELUGU = 9;
    /**
     * Use Kannada numeral language - U+0CE6..U+0CEF.
     */
    public static final int NUMERAL_LANGUAGE_KANNADA = 10;
    /**
     * Use Malayalam numeral language - U+0D66..U+0D6F.
     */
    public static final int NUMERAL_LANGUAGE_MALAYALAM = 11;
    /**
     * Use Thai numeral language - U+0E50..U+0E59.
     */
    public static final int NUMERAL_LANGUAGE_THAI = 12;
    /**
     * Use Lao numeral language - U+0ED0..U+0ED9.
     */
    public static final int NUMERAL_LANGUAGE_LAO = 13;
    /**
     * Use Tibetan numeral language - U+0F20..U+0F29.
     */
    public static final int NUMERAL_LANGUAGE_TIBETAN = 14;
    /**
     * Use Myanmar numeral language - U+1040..U+1049.
     */
    public static final int NUMERAL_LANGUAGE_MYANMAR = 15;
    /**
     * Use Ethiopic numeral language - U+1369..U+1371.
     */
    public static final int NUMERAL_LANGUAGE_ETHIOPIC = 16;
    /**
     * Use Central Khmer numeral language - U+17E0..U+17E9.
     */
    public static final int NUMERAL_LANGUAGE_KHMER = 17;
    /**
     * Use Mongolian numeral language - U+1810..U+1819.
     */
    public static final int NUMERAL_LANGUAGE_MONGOLIAN = 18;

    /**
     * Returns the number format type.
     * 
     * @return Returns the number format type.
     */
    int getNumberFormatType();

    /**
     * Sets the number format type.
     * 
     * @param numberFormatType
     *            the number format type.
     */
    void setNumberFormatType( int numberFormatType );

    /**
     * Returns the access to the number format type formula.
     * 
     * @return FormulaField
     */
    FormulaField getNumberFormatTypeFormula();

    /**
     * sets the number format type formula.
     * 
     * @param formula the number format type formula.
     */
    void setNumberFormatTypeFormula( FormulaField formula );

    /**
     * Returns the long, medium, short, or formula-specified date format type.
     * 
     * @return Returns the long, medium, short, or formula-specified date format type.
     */
    int getDateFormatType();

    /**
     * Sets the long, medium, short, or formula-specified date format type.
     * 
     * @param dateFormatType
     *            the long, medium, short, or formula-specified date format type.
     */
    void setDateFormatType( int dateFormatType );

    /**
     * Returns the formula to be used for date format type formulas.
     * 
     * @return the formula to be used for date format type formulas.
     **/
    FormulaField getDateFormatTypeFormula();

    /**
     * Sets the formula to be used for date format type formulas.
     * 
     * @param formula the formula to be used for date format type formulas
     */
    void setDateFormatTypeFormula( FormulaField formula );

    /**
     * Returns the long, medium, short, or formula-specified time format type.
     * 
     * @return Returns the long, medium, short, or formula-specified time format type.
     */
    int getTimeFormatType();

    /**
     * Sets the long, medium, short, or formula-specified time format type.
     * 
     * @param timeFormatType
     *            the long, medium, short, or formula-specified time format type.
     */
    void setTimeFormatType( int timeFormatType );

    /**
     * Returns the formula to be used for time format type formulas.
     * 
     * @return the formula to be used for time format type formulas
     */
    FormulaField getTimeFormatTypeFormula();

    /**
     * Sets the formula to be used for time format type formulas.
     * 
     * @param formula the formula to be used for time format type formulas
     */
    void setTimeFormatTypeFormula( FormulaField formula );

    /**
     * Returns the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or US-English calendar type.
     * 
     * @return Returns the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or US-English calendar type.
     */
    int getDateCalendarType();

    /**
     * Sets the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or US-English calendar type.
     * 
     * @param dateCalendarType
     *            the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or US-English calendar type.
     */
    void setDateCalendarType( int dateCalendarType );

    /**
     * Returns the formula field that is used to calculate the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or
     * US-English calendar type.
     * 
     * @return Returns the formula field that is used to calculate the Gregorian, Japanese, Taiwanese, Korean, Hijri,
     *         Thai, or US-English calendar type.
     */
    FormulaField getDateCalendarTypeFormula();

    /**
     * Sets the formula field that is used to calculate the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai, or
     * US-English calendar type.
     * 
     * @param formula
     *            The formula field that is used to calculate the Gregorian, Japanese, Taiwanese, Korean, Hijri, Thai,
     *            or US-English calendar type.
     */
    void setDateCalendarTypeFormula( FormulaField formula );

    /**
     * Returns the long, short, or no date era type.
     * 
     * @return Returns the long, short, or no date era type.
     */
    int getDateEraType();

    /**
     * Sets the long, short, or no date era type.
     * 
     * @param dateEraType
     *            the long, short, or no date era type.
     */
    void setDateEraType( int dateEraType );

    /**
     * Returns the formula field that is used to calculate the Era type.
     * 
     * @return Returns the formula field that is used to calculate the Era type.
     */
    FormulaField getDateEraTypeFormula();

    /**
     * Sets the formula field that is used to calculate the Era type.
     * 
     * @param formula
     *            the Era type.
     */
    void setDateEraTypeFormula( FormulaField formula );

    /**
     * Returns the Numeric day, Numeric day - leading 0, or no day of the week.
     * 
     * @return Returns the Numeric day, Numeric day - leading 0, or no day of the week.
     */
    int getDayType();

    /**
     * Sets the Numeric day, Numeric day - leading 0, or no day of the week.
     * 
     * @param dayType
     *            the Numeric day, Numeric day - leading 0, or no day of the week.
     */
    void setDayType( int dayType );

    /**
     * Returns the formula field that is used to calculate the day type.
     * 
     * @return Returns the formula field that is used to calculate the day type.
     */
    FormulaField getDayTypeFormula();

    /**
     * Sets the formula field that is used to calculate the day type.
     * 
     * @param formula
     *            the day type.
     */
    void setDayTypeFormula( FormulaField formula );

    /**
     * Sets the long month name, short month name, numeric month, numeric month - leading 0, or no month formats.
     * 
     * @param monthType
     *            the long month name, short month name, numeric month, numeric month - leading 0, or no month formats.
     */
    void setMonthType( int monthType );

    /**
     * Returns the long month name, short month name, numeric month, numeric month - leading 0, or no month formats.
     * 
     * @return Returns the long month name, short month name, numeric month, numeric month - leading 0, or no month
     *         format.
     */
    int getMonthType();

    /**
     * Sets the formula field that is used to calculate the long month name, short month name, numeric month, numeric
     * month - leading 0, or no month formats.
     * 
     * @param formula
     *            the long month name, short month name, numeric month, numeric month - leading 0, or no month formats.
     */
    void setMonthTypeFormula( FormulaField formula );

    /**
     * The formula field that is used to calculate the long month name, short month name, numeric month, numeric
     * month - leading 0, or no month formats.
     * 
     * @return Returns the formula field that is used to calculate the month formats.
     */
    FormulaField getMonthTypeFormula();

    /**
     * Sets the short, long, or no year formats.
     * 
     * @param yearType
     *            the short, long, or no year formats.
     */
    void setYearType( int yearType );

    /**
     * Returns the short, long, or no year formats.
     * 
     * @return Returns the short, long, or no year formats.
     */
    int getYearType();

    /**
     * Sets the formula field that is used to calculate the short, long, or no year formats.
     * 
     * @param formula
     *            the short, long, or no year formats.
     */
    void setYearTypeFormula( FormulaField formula );

    /**
     * Gets the formula field that is used to calculate the short, long, or no year type.
     * 
     * @return Gets the formula field that is used to calculate the short, long, or no year type.
     */
    FormulaField getYearTypeFormula();

    /**
     * Returns the leading or trailing position of the day of the week.
     * 
     * @return Returns the leading or trailing position of the day of the week.
     */
    int getDayOfWeekPosition();

    /**
     * Sets the position of the day of the week (leading or trailing).
     * 
     * @param dayOfWeekPosition
     *            the position of the day of the week (leading or trailing).
     */
    void setDayOfWeekPosition( int dayOfWeekPosition );

    /**
     * Gets the formula field that is used to calculate the leading or trailing position of the day of the week.
     * 
     * @return Gets the formula field that is used to calculate the leading or trailing position of the day of the week.
     */
    FormulaField getDayOfWeekPositionFormula();

    /**
     * Sets the formula field that is used to specify the position of the day of the week (leading or trailing).
     * 
     * @param formula
     *            the position of the day of the week (leading or trailing).
     */
    void setDayOfWeekPositionFormula( FormulaField formula );

    /**
     * Gets the enclosure used when displaying the day of the week.
     * 
     * @return Gets the enclosure used when displaying the day of the week.
     */
    int getDayOfWeekEnclosure();

    /**
     * Sets he enclosure used when displaying the day of the week.
     * 
     * @param dayEnclosure
     *            the enclosure used when displaying the day of the week.
     */
    void setDayOfWeekEnclosure( int dayEnclosure );

    /**
     * Gets the formula to used to determine the enclosure used when displaying the day of the week.
     * 
     * @return Gets the formula to used to determine the enclosure used when displaying the day of the week.
     */
    FormulaField getDayOfWeekEnclosureFormula();

    /**
     * Sets the formula to used to determine the enclosure used when displaying the day of the week.
     * 
     * @param formula
     *            the enclosure used when displaying the day of the week.
     */
    void setDayOfWeekEnclosureFormula( FormulaField formula );

    /**
     * Sets the separator used to separate the day of the week from the rest of the date.
     * 
     * @param separator
     *            The separator used to separate the day of the week from the rest of the date.
     */
    void setDayOfWeekSeparator( String separator );

    /**
     * Returns the separator used to separate the day of the week from the rest of the date.
     * 
     * @return the separator
     */
    String getDayOfWeekSeparator();

    /**
     * The formula that returns the separator used to separate the day of the week from the rest of the date is
     * calculated.
     * 
     * @param formula
     *            The separator used to separate the day of the week from the rest of the date is.
     */
    void setDayOfWeekSeparatorFormula( FormulaField formula );

    /**
     * The separator used to separate the day of the week from the rest of the date is calculated.
     * 
     * @return The separator used to separate the day of the week from the rest of the date is.
     */
    FormulaField getDayOfWeekSeparatorFormula();

    /**
     * Get the day of week type.
     * 
     * @return Returns the day of week type.
     */
    int getDayOfWeekType();

    /**
     * Sets the day of week type.
     * 
     * @param dayOfWeekType
     *            The day of week type.
     */
    void setDayOfWeekType( int dayOfWeekType );

    /**
     * The formula field that is used to localize the day of the week type.
     * 
     * @param formula
     *            The formula field that is used to localize the day of the week type.
     */
    void setDayOfWeekTypeFormula( FormulaField formula );

    /**
     * The formula field that is used to localize the day of the week type.
     * 
     * @return The formula field that is used to localize the day of the week type.
     */
    FormulaField getDayOfWeekTypeFormula();

    /**
     * Returns the date order type.
     * 
     * @return Returns the date order type.
     */
    int getDateOrder();

    /**
     * Sets the date order.
     * 
     * @param dateOrder
     *            The date order.
     */
    void setDateOrder( int dateOrder );

    /**
     * Sets the formula that is used to determine the date order.
     * 
     * @param formula
     *            The formula that is used to determine the date order.
     */
    void setDateOrderFormula( FormulaField formula );

    /**
     * Gets the current date order formula. See DateOrder.
     * 
     * @return The current date order formula. See DateOrder.
     */
    FormulaField getDateOrderFormula();

    /**
     * Gets the date prefix separator.
     * 
     * @return The date prefix separator.
     */
    String getDatePrefixSeparator();

    /**
     * Sets the date prefix separator.
     * 
     * @param datePrefixSeparator
     *            The date prefix separator.
     */
    void setDatePrefixSeparator( String datePrefixSeparator );

    /**
     * Sets the formula which is used to determine the date prefix separator.
     * 
     * @param formula
     *            The date prefix separator.
     */
    void setDatePrefixSeparatorFormula( FormulaField formula );

    /**
     * Returns the formula that determines the date prefix separator.
     * 
     * @return The formula that determines the date prefix separator.
     */
    FormulaField getDatePrefixSeparatorFormula();

    /**
     * Gets the first separator used in the date formatting.
     * 
     * @return The first separator used in the date formatting.
     */
    String getDateFirstSeparator();

    /**
     * Sets the first separator used in the date formatting.
     * 
     * @param dateFirstSeparator
     *            The first separator used in the date formatting.
     */
    void setDateFirstSeparator( String dateFirstSeparator );

    /**
     * Sets the formula that determines the first separator used in the date formatting.
     * 
     * @param formula
     *            The first separator used in the date formatting.
     */
    void setDateFirstSeparatorFormula( FormulaField formula );

    /**
     * Returns the formula that is used to determine the first separator used in the date formatting.
     *  
     * @return the formula that is used to determine the first separator used in the date formatting.
     */
    FormulaField getDateFirstSeparatorFormula();

    /**
     * Gets the second separator used in the date formatting. 
     *  
     * @return The second separator used in the date formatting. 
     */  
    String getDateSecondSeparator();

    /**
     * The second separator used in the date formatting. 
     *  
     * @param dateSecondSeparator  The second separator used in the date formatting. 
     */
    void setDateSecondSeparator( String dateSecondSeparator );

    /**
     * Sets the formula that determines the second separator used in the date formatting.
     *  
     * @param formula  The formula
     */
    void setDateSecondSeparatorFormula( FormulaField formula );

    /**
     * Gets the formula that determines the second separator used in the date formatting.
     *  
     * @return The formula that determines the second separator used in the date formatting.
     */
    FormulaField getDateSecondSeparatorFormula();

    /**
     * Gets the suffix separator in the date time.
     *  
     * @return The suffix separator in the date time.
     */
    String getDateSuffixSeparator();

    /**
     * Sets the suffix separator in the date time.
     *  
     * @param dateSuffixSeparator The suffix separator in the date time.
     */
    void setDateSuffixSeparator( String dateSuffixSeparator );

    /**
     * Sets the formula  that determines the suffix separator in the date time.
     *  
     * @param formula  The formula  that determines the suffix separator in the date time.
     */
    void setDateSuffixSeparatorFormula( FormulaField formula );

    /**
     * Gets the formula  that determines the suffix separator in the date time.
     *  
     * @return The formula  that determines the suffix separator in the date time.
     */
    FormulaField getDateSuffixSeparatorFormula();

    /**
     * Sets the time base to 12 hour, 24 hour, or the system default.
     *  
     * @param timeBase 12 hour, 24 hour, or the system default.
     */
    void setTimeBase( int timeBase );

    /**
     * Gets the time base to 12 hour, 24 hour, or the system default.
     *  
     * @return The time base to 12 hour, 24 hour, or the system default.
     */
    int getTimeBase();

    /**
     * Sets the formula  that determines the time base.
     *  
     * @param formula The formula 
     */
    void setTimeBaseFormula( FormulaField formula );

    /**
     * Returns the formula that determines the time base.
     *  
     * @return The formula that determines the time base.
     */
    FormulaField getTimeBaseFormula();

    /**
     * Gets the time AM string.
     *  
     * @return The time AM string.
     */
    String getAmString();

    /**
     * Sets the Am string.
     *  
     * @param str The Am string.
     */
    void setAmString( String str );

    /**
     * The formula that determines the time AM string.
     *  
     * @return The formula  that determines the time AM string.
     */
    FormulaField getAmStringFormula();

    /**
     * Sets the formula that determines the time AM string.
     *   
     * @param formula The formula and the time AM string.
     */
    void setAmStringFormula( FormulaField formula );

    /**
     * Gets the  time PM string.
     *  
     * @return The  time PM string.
     */
    String getPmString();

    /**
     * Sets the time PM string.
     *  
     * @param str The time PM string.
     */
    void setPmString( String str );

    /**
     * Gets the time PM formula.
     *  
     * @return The time PM formula.
     */
    FormulaField getPmStringFormula();

    /**
     * Sets the formula that determines the time PM string.
     *  
     * @param formula The formula.
     */
    void setPmStringFormula( FormulaField formula );

    /**
     * Gets the time AM/PM order.
     *  
     * @return The time AM/PM order.
     */
    int getAmPmOrder();

    /**
     * Sets the time AM/PM order.
     *  
     * @param amPmOrder The time AM/PM order.
     */
    void setAmPmOrder( int amPmOrder );

    /**
     * The formula that determines the time AM/PM order.
     *  
     * @return The formula that determines the time AM/PM order.
     */
    FormulaField getAmPmOrderFormula();

    /**
     * Sets the formula that determines the time AM/PM order.
     *  
     * @param formula The AM/PM order.
     */
    void setAmPmOrderFormula( FormulaField formula );

    /**
     * The hour format type. 
     *  
     * @param hourType The hour format type.
     */
    void setHourType( int hourType );

    /**
     * Gets the hour format type.
     *  
     * @return The hour format type.
     */
    int getHourType();

    /**
     * Sets the formula that determines the hour format type.
     *  
     * @param formula  The hour format type.
     */
    void setHourTypeFormula( FormulaField formula );

    /**
     * Gets the formula that determines the hour format type.
     *  
     * @return The formula that determines the hour format type.
     */
    FormulaField getHourTypeFormula();

    /**
     * Sets the Minute format type.
     *  
     * @param minuteType The Minute format type.
     */
    void setMinuteType( int minuteType );

    /**
     * Gets the Minute format type.
     *  
     * @return The Minute format type.
     */
    int getMinuteType();

    /**
     * Sets the formula that determines the minute format type.
     *  
     * @param formula The formula that determines the minute format type.
     */
    void setMinuteTypeFormula( FormulaField formula );

    /**
     * Gets the formula covering the minute format type.
     *  
     * @return The formula covering the minute format type.
     */
    FormulaField getMinuteTypeFormula();

    /**
     * Sets the second format type.
     *  
     * @param secondType The second format type.
     */
    void setSecondType( int secondType );

    /**
     * Gets the second format type.
     *  
     * @return The second format type.
     */
    int getSecondType();

    /**
     * Sets the formula for second type formula.
     *  
     * @param formula The formula for second type.
     */
    void setSecondTypeFormula( FormulaField formula );

    /**
     * Gets the formula is used to calculate the second type.
     *  
     * @return The formula is used to calculate the second type.
     */
    FormulaField getSecondTypeFormula();

    /**
     * Gets the hour the minute separator. 
     *  
     * @return The hour the minute separator.
     */
    String getHourMinuteSeparator();

    /**
     * Sets the hour minute separator.
     *  
     * @param hourMinuteSeparator The hour minute separator.
     */
    void setHourMinuteSeparator( String hourMinuteSeparator );

    /**
     * Sets the hour minute separator according certain formula.
     *  
     * @param formula  The formula.
     */
    void setHourMinuteSeparatorFormula( FormulaField formula );

    /**
     * Gets the hour minute separator with the connected formula
     *  
     * @return The hour minute separator with the connected formula
     */
    FormulaField getHourMinuteSeparatorFormula();

    /**
     * Sets the minute second separator.
     *  
     * @param minuteSecondSeparator The minute second separator.
     */
    void setMinuteSecondSeparator( String minuteSecondSeparator );

    /**
     * Gets the minute second separator as a string caharacter.
     *  
     * @return The minute second separator as a string caharacter.
     */
    String getMinuteSecondSeparator();

    /**
     * Sets the minute second separator's formula.
     *  
     * @param formula The minute second separator's formula.
     */
    void setMinuteSecondSeparatorFormula( FormulaField formula );

    /**
     * Gets the minute second separator's formula.
     *  
     * @return The minute second separator's formula.
     */
    FormulaField getMinuteSecondSeparatorFormula();

    /**
     * Sets the Date Time order.
     *  
     * @param dateTimeOrder The Date Time order.
     */
    void setDateTimeOrder( int dateTimeOrder );

    /**
     * Gets the Date Time order.
     *  
     * @return The Date Time order.
     */
    int getDateTimeOrder();

    /**
     * Sets the formula of Date Time order.
     *  
     * @param formula The formula of Date Time order.
     */
    void setDateTimeOrderFormula( FormulaField formula );

    /**
     * Gets the formula of Date Time order.
     *  
     * @return The formula of Date Time order.
     */
    FormulaField getDateTimeOrderFormula();

    /**
     * Sets the Date Time separator.
     *  
     * @param dateTimeSeparator The Date Time separator.
     */
    void setDateTimeSeparator( String dateTimeSeparator );

    /**
     * Gets the Date Time separator.
     *  
     * @return The Date Time separator.
     */
    String getDateTimeSeparator();

    /**
     * Sets the Date Time separator's formula.
     *  
     * @param formula The Date Time separator's formula.
     */
    void setDateTimeSeparatorFormula( FormulaField formula );

    /**
     * Gets the Date Time separator's formula.
     *  
     * @return The Date Time separator's formula.
     */
    FormulaField getDateTimeSeparatorFormula();

    /**
     * Gets the true and false, T and F, Yes and No, Y and N, 1 and 0 format type.
     *  
     * @return The true and false, T and F, Yes and No, Y and N, 1 and 0 format type.
     */
    int getBooleanFormatOutputType();

    /**
     * Sets the true and false, T and F, Yes and No, Y and N, 1 and 0 format type.
     *  
     * @param booleanFormatOutputType The true and false, T and F, Yes and No, Y and N, 1 and 0 format type.
     */
    void setBooleanFormatOutputType( int booleanFormatOutputType );

    /**
     * Sets the formula of boolean format type.
     *  
     * @param formula The formula of boolean format type.
     */
    void setBooleanFormatOutputTypeFormula( FormulaField formula );

    /**
     * Gets the formula of boolean format type.
     *  
     * @return The formula of boolean format type.
     */
    FormulaField getBooleanFormatOutputTypeFormula();

    /**
     * Gets the location of the currency symbol.
     *  
     * @return The location of the currency symbol.
     */
    int getCurrencyPosition();

    /**
     * Sets the location of the currency symbol.
     *  
     * @param currencyPosition The location of the currency symbol.
     */
    void setCurrencyPosition( int currencyPosition );

    /**
     * Returns the formula that wil determine the location of the currency symbol.
     *  
     * @return The formula that wil determine the location of the currency symbol.
     */
    FormulaField getCurrencyPositionFormula();

    /**
     * Sets the formula that wil determine the location of the currency symbol.
     *  
     * @param formula The formula that wil determine the location of the currency symbol.
     */
    void setCurrencyPositionFormula( FormulaField formula );

    /**
     * Sets the currency symbol string.
     *  
     * @param currencySymbol The currency symbol string.
     */
    void setCurrencySymbol( String currencySymbol );

    /**
     * Gets the currency symbol string.
     *  
     * @return The currency symbol string.
     */
    String getCurrencySymbol();

    /**
     * Sets the currency symbol formula.
     *  
     * @param formula The currency symbol formula.
     */
    void setCurrencySymbolFormula( FormulaField formula );

    /**
     * Gets the currency symbol formula.
     *  
     * @return The currency symbol formula.
     */
    FormulaField getCurrencySymbolFormula();

    /**
     * Sets the currency symbol type.
     *  
     * @param currencySymbolType The currency symbol type.
     */
    void setCurrencySymbolType( int currencySymbolType );

    /**
     * Gets the currency symbol type.
     *  
     * @return The currency symbol type.
     */
    int getCurrencySymbolType();

    /**
     * Sets the currency symbol type formula.
     *  
     * @param formula The currency symbol type formula.
     */
    void setCurrencySymbolTypeFormula( FormulaField formula );

    /**
     * Gets the currency symbol type formula.
     *  
     * @return The currency symbol type formula.
     */
    FormulaField getCurrencySymbolTypeFormula();

    /**
     * Sets whether or not to use more than one currency symbol per page and formatting properties.
     *  
     * @param useOneCurrencySymbolPerPage Whether or not to use more than one currency symbol per page and formatting properties.
     */
    void setUseOneCurrencySymbolPerPage( boolean useOneCurrencySymbolPerPage );

    /**
     * Returns whether or not to use more than one currencyu symbol per page and formatting properties.
     *  
     * @return Whether or not to use more than one currencyu symbol per page and formatting properties.
     */
    boolean getUseOneCurrencySymbolPerPage();

    /**
     * Returns a FormulaField that is used to determine whether or not to use more than one currency symbol per page and
     * formatting properties.
     *  
     * @return a FormulaField that is used to determine whether or not to use more than one currency symbol per page and
     *         formatting properties.
     */
    FormulaField getUseOneCurrencySymbolPerPageFormula();

    /**
     * Sets whether or not one currency symbol is used per page and formatting property. 
     *  
     * @param formula If set to True, it uses only one currency symbol per page and formatting.
     */
    void setUseOneCurrencySymbolPerPageFormula( FormulaField formula );

    /**
     * Returns the number of decimal places in a number.
     *  
     * @return The number of decimal places in a number.
     */
    int getNDecimalPlaces();

    /**
     * Sets the number of decimal places in a number.
     *  
     * @param nDecimalPlaces The number of decimal places in a number.
     */
    void setNDecimalPlaces( int nDecimalPlaces );

    /**
     *  Returns the formula that determines the number of decimal places displayed. 
     *  
     * @return The formula that determines the number of decimal places displayed. 
     */
    FormulaField getNDecimalPlacesFormula();

    /**
     * Sets the formula that determines the number of decimal places displayed.
     *  
     * @param formula The number of decimal places displayed.
     */
    void setNDecimalPlacesFormula( FormulaField formula );

    /**
     * Gets the decimal separator symbol used.
     *  
     * @return The decimal separator symbol used.
     */
    String getDecimalSeparatorSymbol();

    /**
     * Sets the decimal separator symbol used.
     *  
     * @param symbol The decimal separator symbol used.
     */
    void setDecimalSeparatorSymbol( String symbol );

    /**
     * Returns the formula that determines the type of decimal separator symbol used in the number.
     *  
     * @return The formula that determines the type of decimal separator symbol used in the number.
     */
    FormulaField getDecimalSeparatorSymbolFormula();

    /**
     * Sets the formula that determines the decimal separator symbol used.
     *  
     * @param formula The formula that determines the decimal separator symbol used.
     */
    void setDecimalSeparatorSymbolFormula( FormulaField formula );

    /**
     * Sets This option is used in Crystal Reports for displaying negative values as positive values within a specific
     * object.
     *  
     * @param reverseSignForDisplay This option is used in Crystal Reports for displaying negative values as positive values
     *        within a specific object.
     */
    void setReverseSignForDisplay( boolean reverseSignForDisplay );

    /**
     * Returns true if the sign of this number is reversed for display.
     *  
     * @return true if the sign of this number is reversed for display.
     */
    boolean isReverseSignForDisplay();

    /**
     * Returns the formula that determines whether or not to reverse the sign for value.
     *  
     * @return The formula that determines whether or not to reverse the sign for value.
     */
    FormulaField getReverseSignForDisplayFormula();

    /**
     * Sets the formula that determines whether or not to reverse the sign for value.
     *  
     * @param formula Decides whether or not to reverse the sign for value.
     */
    void setReverseSignForDisplayFormula( FormulaField formula );

    /**
     * Sets the flag to suppress if zero.
     *  
     * @param suppressIfZero The flag to suppress if zero.
     */
    void setSuppressIfZero( boolean suppressIfZero );

    /**
     * Returns true if the field is suppressed if the value is 0.
     *  
     * @return true if the field is suppressed if the value is 0.
     */
    boolean getSuppressIfZero();

    /**
     * Defines a formula that controls whether the field is suppressed if the value is 0.
     *  
     * @param formula Whether the field is suppressed if the value is 0. This is a flag.
     */
    void setSuppressIfZeroFormula( FormulaField formula );

    /**
     * Defines a formula that controls whether the field is suppressed if the value is 0.
     *  
     * @return A formula that controls whether the field is suppressed if the value is 0.
     */
    FormulaField getSuppressIfZeroFormula();

    /**
     * Defines this formatter whether or not to use thousands separator.
     *  
     * @param useThousandsSeparator Defines whether or not to use thousands separator.
     */
    void setUseThousandsSeparator( boolean useThousandsSeparator );

    /**
     * Returns whether or not to use thousands separator.
     *  
     * @return Whether or not to use thousands separator.
     */
    boolean getUseThousandsSeparator();

    /**
     * Returns a FormulaField that is used to determine whether or not to use thousands separator.
     *  
     * @return A FormulaField that is used to determine whether or not to use thousands separator.
     */
    FormulaField getUseThousandsSeparatorFormula();

    /**
     * Defines whether or not to use thousands separator.
     *  
     * @param formula Whether or not to use thousands separator.
     */
    void setUseThousandsSeparatorFormula( FormulaField formula );

    /**
     * Sets the thousands separator symbol.
     *  
     * @param thousandsSeparatorSymbol The thousands separator symbol.
     */
    void setThousandsSeparatorSymbol( String thousandsSeparatorSymbol );

    /**
     * Returns the thousands separator symbol.
     *  
     * @return The thousands separator symbol.
     */
    String getThousandsSeparatorSymbol();

    /**
     * Returns the formula that determines the type of thousands separator symbol used in the number.
     *  
     * @return  The formula that determines the type of thousands separator symbol used in the number.
     */
    FormulaField getThousandsSeparatorSymbolFormula();

    /**
     * Sets the formula that determines the type of thousands separator symbol used in the number.
     *  
     * @param formula The formula that determines the type of thousands separator symbol used in the number.
     */
    void setThousandsSeparatorSymbolFormula( FormulaField formula );

    /**
     * Sets the rounding type.
     *  
     * @param roundingType The rounding type.
     */
    @Deprecated
    void setRoundingType( int roundingType );

    /**
     * Returns the rounding type.
     *  
     * @return The rounding type.
     */
    @Deprecated
    int getRoundingType();

    /**
     * Sets a formula to determine the rounding type of a field.
     *  
     * @param formula A formula to determine the rounding type of a field.
     */
    @Deprecated
    void setRoundingTypeFormula( FormulaField formula );

    /**
     * Returns a formula to determine the rounding type of a field.
     *  
     * @return A formula to determine the rounding type of a field.
     */
    @Deprecated
    FormulaField getRoundingTypeFormula();

    /**
     * Sets the number of rounding digits.
     *  
     * @param roundingDigits The number of rounding digits.
     */
    @Deprecated
    void setRoundingDigits( int roundingDigits );

    /**
     * Returns the number of rounding digits.
     *  
     * @return The number of rounding digits.
     */
    @Deprecated
    int getRoundingDigits();

    /**
     * Sets the rounding.
     * 
     * @param rounding
     *            the rounding.
     */
    void setRounding( int rounding );

    /**
     * Returns the rounding.
     * 
     * @return the rounding.
     */
    int getRounding();

    /**
     * Sets the rounding formula.
     * 
     * @param formula
     *            The rounding formula.
     */
    void setRoundingFormula( FormulaField formula );

    /**
     * Returns the rounding formula.
     * 
     * @return The rounding formula.
     */
    FormulaField getRoundingFormula();

    /**
     * Sets the rounding mode.
     * 
     * @param mode
     *            The rounding mode.
     */
    void setRoundingMode( int mode );

    /**
     * Returns the rounding mode.
     * 
     * @return The rounding mode.
     */
    int getRoundingMode();

    /**
     * Sets the formula that determines the rounding mode. 
     * 
     * @param formula
     *            The formula that determines the rounding mode.
     */
    void setRoundingModeFormula( FormulaField formula );

    /**
     * Returns the formula that determines the rounding mode.
     * 
     * @return The formula that determines the rounding mode.
     */
    FormulaField getRoundingModeFormula();

    /**
     * Sets the negative handling method for the field.
     * 
     * @param negativeType
     *            the negative handling method for the field.
     */
    void setNegativeType( int negativeType );

    /**
     * Returns the negative handling method for the field. 
     * 
     * @return the negative handling method for the field. 
     */
    int getNegativeType();

    /**
     * Sets the formula that determines the negative handling method for the field.
     * 
     * @param formula
     *            Negative handling method for the field
     */
    void setNegativeTypeFormula( FormulaField formula );

    /**
     * Returns the formula that determines the negative handling method for the field.
     * 
     * @return The formula that determines the negative handling method for the field.
     */
    FormulaField getNegativeTypeFormula();

    /**
     * Sets whether to use the leading zero.
     * 
     * @param useZero
     *            Whether to use the leading 0.
     */
    void setUseLeadingZero( boolean useZero );

    /**
     * Returns whether to use the leading zero.
     * 
     * @return Whether to use the leading 0.
     */
    boolean getUseLeadingZero();

    /**
     * Sets the formula that determines whether the leading 0 appears next to the decimal point.
     * 
     * @param formula
     *            the formula which determines whether leading 0 is used.
     */
    void setUseLeadingZeroFormula( FormulaField formula );

    /**
     * Returns the formula that determines whether the leading 0 appears next to the decimal point.
     * 
     * @return The formula that determines whether the leading 0 appears next to the decimal point.
     */
    FormulaField getUseLeadingZeroFormula();

    /**
     * Sets the zero value string.
     * 
     * @param zeroValueString
     *            The zero value string.
     */
    void setZeroValueString( String zeroValueString );

    /**
     * Returns the zero value string.
     * 
     * @return The zero value string.
     */
    String getZeroValueString();

    /**
     * Sets the flag which tells if the value should be clipped if the length lager than the field length.
     * 
     * @param allowFieldClipping
     *            If true, the value is clipped to fit into the space of the field
     */
    void setAllowFieldClipping( boolean allowFieldClipping );

    /**
     * Returns if the value should be clipped if the length lager than the field length.
     * 
     * @return If true, the value is clipped to fit into the space of the field
     */
    boolean isAllowFieldClipping();

    /**
     * Sets the formula that determines whether the value should be clipped if the length is larger than the field
     * length.
     * 
     * @param formula
     *            the formula
     */
    void setAllowFieldClippingFormula( FormulaField formula );

    /**
     * Returns the formula that determines whether the value should be clipped if the length is larger than the field
     * length.
     * 
     * @return The formula that determines whether the value should be clipped if the length is larger than the field
     *         length.
     */
    FormulaField getAllowFieldClippingFormula();

    /**
     * Sets the numeral language.
     * 
     * @param language
     *            the numeral language.
     */
    void setNumeralLanguage( int language );

    /**
     * Returns the numeral language.
     * 
     * @return The numeral language.
     */
    int getNumeralLanguage();

    /**
     * Returns the manual format formula.
     * 
     * @return the manual format formula.
     */
    FormulaField getManualFormatFormula();

    /**
     * Sets the manual format formula.
     * 
     * @param formula
     *            the manual format formula.
     */
    void setManualFormatFormula( FormulaField formula );

    /**
     * Returns the currency separator.
     * 
     * @return the currency separator.
     */
    String getCurrencySeparator();

    /**
     * Sets the currency separator.
     * 
     * @param separator
     *            the currency separator.
     */
    void setCurrencySeparator( String separator );

    /**
     * Returns the formula to calculate the currency separator.
     * 
     * @return the formula to calculate the currency separator.
     */
    FormulaField getCurrencySeparatorFormula();

    /**
     * Sets the currency separator formula.
     * 
     * @param formula
     *            the currency separator formula.
     */
    void setCurrencySeparatorFormula( FormulaField formula );

}
