package com.inet.report;

/**
 * ValuePropertiesConstants defines constants for handling values in inetReport.
 */
public interface ValuePropertiesConstants
{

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

    /**
     * The system "long" time format.
     */
    int USE_SYSTEM_LONG_TIME = ValueProperties.USE_SYSTEM_LONG_TIME;
    /**
     * The system "medium" time format.
     */
    int USE_SYSTEM_MEDIUM_TIME = ValueProperties.USE_SYSTEM_MEDIUM_TIME;
    /**
     * The system "short" time format.
     */
    int USE_SYSTEM_SHORT_TIME = ValueProperties.USE_SYSTEM_SHORT_TIME;
    /**
     * The system "long" date format.
     */
    int USE_SYSTEM_LONG_DATE = ValueProperties.USE_SYSTEM_LONG_DATE;
    /**
     * The system "medium" date format.
     */
    int USE_SYSTEM_MEDIUM_DATE = ValueProperties.USE_SYSTEM_MEDIUM_DATE;
    /**
     * The system "short" date format.
     */
    int USE_SYSTEM_SHORT_DATE = ValueProperties.USE_SYSTEM_SHORT_DATE;
    /**
     * The system date and time formats. It is also used if the format is "Use System Defaults".
     */
    int NOT_USING_SYSTEM_DEFAULTS = ValueProperties.NOT_USING_SYSTEM_DEFAULTS;
    /**
     * The integer number format.
     */
    int NUMBER_FORMAT_INTEGER = ValueProperties.NUMBER_FORMAT_INTEGER;
    /**
     * The fractional number format.
     */
    int NUMBER_FORMAT_FRACTIONAL = ValueProperties.NUMBER_FORMAT_FRACTIONAL;
    /**
     * The percent number format.
     */
    int NUMBER_FORMAT_PERCENT = ValueProperties.NUMBER_FORMAT_PERCENT;
    /**
     * The currency number format.
     */
    int NUMBER_FORMAT_CURRENCY = ValueProperties.NUMBER_FORMAT_CURRENCY;
    /**
     * The custom number format.
     */
    int USE_CUSTOM_FORMAT = ValueProperties.USE_CUSTOM_FORMAT;
    /**
     * The gregorian calendar type.
     */
    int GREGORIAN_CALENDAR = ValueProperties.GREGORIAN_CALENDAR;
    /**
     * The gregorian US calendar type.
     */
    int GREGORIAN_US_CALENDAR = ValueProperties.GREGORIAN_US_CALENDAR;
    /**
     * The Japanese calendar type.
     */
    int JAPANESE_CALENDAR = ValueProperties.JAPANESE_CALENDAR;
    /**
     * The Tawainese calendar type.
     */

    int TAIWANESE_CALENDAR = ValueProperties.TAIWANESE_CALENDAR;
    /**
     * The Korean calendar type.
     */
    int KOREAN_CALENDAR = ValueProperties.KOREAN_CALENDAR;
    /**
     * The Hijri calendar type.
     */
    int HIJRI_CALENDAR = ValueProperties.HIJRI_CALENDAR;
    /**
     * The Thai calendar type.
     */
    int THAI_CALENDAR = ValueProperties.THAI_CALENDAR;
    // Era types.
    /**
     * A short era (for example, "AD").
     */
    int SHORT_ERA = ValueProperties.SHORT_ERA;
    /**
     * A long era (for example, "Anno Domini").
     */
    int LONG_ERA = ValueProperties.LONG_ERA;
    /**
     * No era.
     */
    int NO_ERA = ValueProperties.NO_ERA;
    // Day types.
    /**
     * Numeric day(1, 2, ..., 31)
     */
    int NUMERIC_DAY = ValueProperties.NUMERIC_DAY;
    /**
     * Numeric day, with leading zero(01, 02, ..., 31)
     */
    int LEADING_ZERO_NUMERIC_DAY = ValueProperties.LEADING_ZERO_NUMERIC_DAY;
    /**
     * No day type.
     */
    int NO_DAY = ValueProperties.NO_DAY;
    // Month types.
    /**
     * Numeric month, with leading zero (01, 02, ..., 12)
     */
    int LEADING_ZERO_NUMERIC_MONTH = ValueProperties.LEADING_ZERO_NUMERIC_MONTH;
    /**
     * Long month (January, February, ..., December)
     */
    int LONG_MONTH = ValueProperties.LONG_MONTH;
    /**
     * No month type
     */
    int NO_MONTH = ValueProperties.NO_MONTH;
    /**
     * Numeric month (1, 2, ..., 12)
     */
    int NUMERIC_MONTH = ValueProperties.NUMERIC_MONTH;
    /**
     * Short month (Jan, Feb, ..., Dec)
     */
    int SHORT_MONTH = ValueProperties.SHORT_MONTH;

    // Year types.
    /**
     * Short year (87)
     */
    int SHORT_YEAR = ValueProperties.SHORT_YEAR;
    /**
     * Long year (1987)
     */
    int LONG_YEAR = ValueProperties.LONG_YEAR;
    /**
     * No year type
     */
    int NO_YEAR = ValueProperties.NO_YEAR;
    // Day of week positions.
    /**
     * Before the date
     */
    int LEADING_DAY_OF_WEEK = ValueProperties.LEADING_DAY_OF_WEEK;
    /**
     * After the day.
     */
    int TRAILING_DAY_OF_WEEK = ValueProperties.TRAILING_DAY_OF_WEEK;
    // Day of week enclosures.
    /**
     * Do not enclose the day of the week.
     */
    int DAY_OF_WEEK_ENCLOSURE_NONE = ValueProperties.DAY_OF_WEEK_ENCLOSURE_NONE;
    /**
     * Enclose the day of the week with parentheses.
     */
    int DAY_OF_WEEK_ENCLOSURE_PARENTHESIS = ValueProperties.DAY_OF_WEEK_ENCLOSURE_PARENTHESIS;
    /**
     * Enclose the day of the week with angle brackets.
     */
    int DAY_OF_WEEK_ENCLOSURE_ANGLE = ValueProperties.DAY_OF_WEEK_ENCLOSURE_ANGLE;
    /**
     * Enclose the day of the week with squared brackets.
     */
    int DAY_OF_WEEK_ENCLOSURE_SQUARED = ValueProperties.DAY_OF_WEEK_ENCLOSURE_SQUARED;
    // Day of week types.
    /**
     * Short day of week (for example, "Mon")
     */
    int SHORT_DAY_OF_WEEK = ValueProperties.SHORT_DAY_OF_WEEK;
    /**
     * Long day of week (for example, "Monday")
     */
    int LONG_DAY_OF_WEEK = ValueProperties.LONG_DAY_OF_WEEK;
    /**
     * No day of the week.
     */
    int NO_DAY_OF_WEEK = ValueProperties.NO_DAY_OF_WEEK;
    // Date orders.
    /**
     * Year/Month/Day
     */
    int YEAR_MONTH_DAY = ValueProperties.YEAR_MONTH_DAY;
    /**
     * Day/Month/Year
     */
    int DAY_MONTH_YEAR = ValueProperties.DAY_MONTH_YEAR;
    /**
     * Month/Day/Year
     */
    int MONTH_DAY_YEAR = ValueProperties.MONTH_DAY_YEAR;

    // Time bases.
    /**
     * Twelve hour base (1, 2, ..., 12, 1, 2, ..., 12)
     */
    int TWELVE_HOURS = ValueProperties.TWELVE_HOURS;
    /**
     * Twenty-Four hour base (1, 2, ..., 23, 24)
     */
    int TWENTY_FOUR_HOURS = ValueProperties.TWENTY_FOUR_HOURS;
    // AM/PM orders.
    /**
     * AM/PM before time.
     */
    int AM_PM_BEFORE = ValueProperties.AM_PM_BEFORE;
    /**
     * AM/PM after time.
     */
    int AM_PM_AFTER = ValueProperties.AM_PM_AFTER;
    // Hour types.
    /**
     * No hour type.
     */
    int NO_HOUR = ValueProperties.NO_HOUR;
    /**
     * Numeric hour, with leading zero (01, 02, ..., 12)
     */
    int NUMERIC_HOUR = ValueProperties.NUMERIC_HOUR;
    /**
     * Numeric hour, no leading zero (1, 2, ..., 12)
     */
    int NUMERIC_HOUR_NO_LEADING_ZERO = ValueProperties.NUMERIC_HOUR_NO_LEADING_ZERO;
    // Minute types.
    /**
     * No minute type.
     */
    int NO_MINUTE = ValueProperties.NO_MINUTE;
    /**
     * Numeric minute, with leading zero (01, 02, ..., 59)
     */
    int NUMERIC_MINUTE = ValueProperties.NUMERIC_MINUTE;
    /**
     * Numeric minute, no leading zero (1, 2, ..., 59)
     */
    int NUMERIC_MINUTE_NO_LEADING_ZERO = ValueProperties.NUMERIC_MINUTE_NO_LEADING_ZERO;
    // Second types.
    /**
     * No second type.
     */
    int NUMERIC_NO_SECOND = ValueProperties.NUMERIC_NO_SECOND;
    /**
     * Numeric second, with leading zero (01, 02, ..., 59)
     */
    int NUMERIC_SECOND = ValueProperties.NUMERIC_SECOND;
    /**
     * Numeric second, no leading zero (1, 2, ..., 59)
     */
    int NUMERIC_NO_LEADING_ZERO = ValueProperties.NUMERIC_NO_LEADING_ZERO;

    // Date-time orders.
    /**
     * Date - Time order
     */
    int DATE_TIME_ORDER = ValueProperties.DATE_TIME_ORDER;
    /**
     * Time - Date order
     */
    int TIME_DATE_ORDER = ValueProperties.TIME_DATE_ORDER;
    /**
     * Date only
     */
    int DATE_ONLY_ORDER = ValueProperties.DATE_ONLY_ORDER;
    /**
     * Time only
     */
    int TIME_ONLY_ORDER = ValueProperties.TIME_ONLY_ORDER;
    // Boolean string formatting types.
    /**
     * true and false
     */
    int TRUE_OR_FALSE = ValueProperties.TRUE_OR_FALSE;
    /**
     * T and F
     */
    int T_OR_F = ValueProperties.T_OR_F;
    /**
     * yes and no
     */
    int YES_OR_NO = ValueProperties.YES_OR_NO;
    /**
     * Y and N
     */
    int Y_OR_N = ValueProperties.Y_OR_N;
    /**
     * 1 and 0
     */
    int ONE_OR_ZERO = ValueProperties.ONE_OR_ZERO;
    // Currency position values.
    /**
     * Inside of the negative sign
     */
    int LEADING_CURRENCY_INSIDE_NEGATIVE = ValueProperties.LEADING_CURRENCY_INSIDE_NEGATIVE;
    /**
     * Outside of the negative sign
     */
    int LEADING_CURRENCY_OUTSIDE_NEGATIVE = ValueProperties.LEADING_CURRENCY_OUTSIDE_NEGATIVE;
    /**
     * Inside of the negative sign
     */
    int TRAILING_CURRENCY_INSIDE_NEGATIVE = ValueProperties.TRAILING_CURRENCY_INSIDE_NEGATIVE;
    /**
     * Outside of the negative sign
     */
    int TRAILING_CURRENCY_OUTSIDE_NEGATIVE = ValueProperties.TRAILING_CURRENCY_OUTSIDE_NEGATIVE;
    // Currency symbol types.
    /**
     * No symbol type
     */
    int NO_SYMBOL = ValueProperties.NO_SYMBOL;
    /**
     * Fixed symbol type
     */
    int FIXED_SYMBOL = ValueProperties.FIXED_SYMBOL;
    /**
     * Floating symbol type
     */
    int FLOATING_SYMBOL = ValueProperties.FLOATING_SYMBOL;
    // Rounding options.
    /**
     * Round the number to ten billionths.
     */
    @Deprecated
    int ROUND_TO_TEN_BILLIONTH = ValueProperties.ROUND_TO_TEN_BILLIONTH;
    /**
     * Round the number to billionths.
     */
    @Deprecated
    int ROUND_TO_BILLIONTH = ValueProperties.ROUND_TO_BILLIONTH;
    /**
     * Round the number to hundred millionths.
     */
    @Deprecated
    int ROUND_TO_HUNDRED_MILLIONTH = ValueProperties.ROUND_TO_HUNDRED_MILLIONTH;
    /**
     * Round the number to ten millionths.
     */
    @Deprecated
    int ROUND_TO_TEN_MILLIONTH = ValueProperties.ROUND_TO_TEN_MILLIONTH;
    /**
     * Round the number to millionths.
     */
    @Deprecated
    int ROUND_TO_MILLIONTH = ValueProperties.ROUND_TO_MILLIONTH;
    /**
     * Round the number to hundred thousandths.
     */
    @Deprecated
    int ROUND_TO_HUNDRED_THOUSANDTH = ValueProperties.ROUND_TO_HUNDRED_THOUSANDTH;
    /**
     * Round the number to ten thousandths.
     */
    @Deprecated
    int ROUND_TO_TEN_THOUSANDTH = ValueProperties.ROUND_TO_TEN_THOUSANDTH;
    /**
     * Round the number to thousandths.
     */
    @Deprecated
    int ROUND_TO_THOUSANDTH = ValueProperties.ROUND_TO_THOUSANDTH;
    /**
     * Round the number to hundredths.
     */
    @Deprecated
    int ROUND_TO_HUNDRETH = ValueProperties.ROUND_TO_HUNDRETH;
    /**
     * Round the number to tenths.
     */
    @Deprecated
    int ROUND_TO_TENTH = ValueProperties.ROUND_TO_TENTH;
    /**
     * Round the number to units.
     */
    @Deprecated
    int ROUND_TO_UNIT = ValueProperties.ROUND_TO_UNIT;
    /**
     * Round the number to tens.
     */
    @Deprecated
    int ROUND_TO_TEN = ValueProperties.ROUND_TO_TEN;
    /**
     * Round the number to hundreds.
     */
    @Deprecated
    int ROUND_TO_HUNDRED = ValueProperties.ROUND_TO_HUNDRED;
    /**
     * Round the number to thousands.
     */
    @Deprecated
    int ROUND_TO_THOUSAND = ValueProperties.ROUND_TO_THOUSAND;
    /**
     * Round the number to ten thousands.
     */
    @Deprecated
    int ROUND_TO_TEN_THOUSAND = ValueProperties.ROUND_TO_TEN_THOUSAND;
    /**
     * Round the number to hundred thousands.
     */
    @Deprecated
    int ROUND_TO_HUNDRED_THOUSAND = ValueProperties.ROUND_TO_HUNDRED_THOUSAND;
    /**
     * Round the number to millions.
     */
    @Deprecated
    int ROUND_TO_MILLION = ValueProperties.ROUND_TO_MILLION;

    // Negative types.
    /**
     * Do not allow the number to be negative.
     */
    int NOT_NEGATIVE = ValueProperties.NOT_NEGATIVE;
    /**
     * Place a minus symbol at the leading (left) side of the number.
     */
    int LEADING_MINUS = ValueProperties.LEADING_MINUS;
    /**
     * Place a minus symbol at the trailing (right) side of the number.
     */
    int TRAILING_MINUS = ValueProperties.TRAILING_MINUS;
    /**
     * Enclose the number within parentheses.
     */
    int BRACKETED = ValueProperties.BRACKETED;

    // An undocumented String to foce the use of a default format.
    String DEFAULT_FORMAT = ValueProperties.DEFAULT_FORMAT;

    /**
     * Use European numeral language - "0..9".
     */
    int NUMERAL_LANGUAGE_EUROPEAN = ValueProperties.NUMERAL_LANGUAGE_EUROPEAN;
    /**
     * Use Arabic numeral language - "0..9".
     */
    int NUMERAL_LANGUAGE_ARABIC = ValueProperties.NUMERAL_LANGUAGE_ARABIC;
    /**
     * Use Arabic numeral language, eastern - "0..9".
     */
    int NUMERAL_LANGUAGE_EASTERN_ARABIC = ValueProperties.NUMERAL_LANGUAGE_EASTERN_ARABIC;
    /**
     * Use Devanagari numeral language - U+0966..U+096F.
     */
    int NUMERAL_LANGUAGE_DEVANAGARI = ValueProperties.NUMERAL_LANGUAGE_DEVANAGARI;
    /**
     * Use Bengali numeral language - U+09E6..U+09EF.
     */
    int NUMERAL_LANGUAGE_BENGALI = ValueProperties.NUMERAL_LANGUAGE_BENGALI;
    /**
     * Use Gurmukhi numeral language - U+0A66..U+0A6F.
     */
    int NUMERAL_LANGUAGE_GURMUKHI = ValueProperties.NUMERAL_LANGUAGE_GURMUKHI;
    /**
     * Use Gujarati numeral language - U+0AE6..U+0AEF.
     */
    int NUMERAL_LANGUAGE_GUJARATI = ValueProperties.NUMERAL_LANGUAGE_GUJARATI;
    /**
     * Use Oriya numeral language - U+0B66..U+0B6F.
     */
    int NUMERAL_LANGUAGE_ORIYA = ValueProperties.NUMERAL_LANGUAGE_ORIYA;
    /**
     * Use Tamil numeral language - U+0BE6..U+0BEF.
     */
    int NUMERAL_LANGUAGE_TAMIL = ValueProperties.NUMERAL_LANGUAGE_TAMIL;
    /**
     * Use Telugu numeral language - U+0C66..U+0C6F.
     */
    int NUMERAL_LANGUAGE_TELUGU = ValueProperties.NUMERAL_LANGUAGE_TELUGU;
    /**
     * Use Kannada numeral language - U+0CE6..U+0CEF.
     */
    int NUMERAL_LANGUAGE_KANNADA = ValueProperties.NUMERAL_LANGUAGE_KANNADA;
    /**
     * Use Malayalam numeral language - U+0D66..U+0D6F.
     */
    int NUMERAL_LANGUAGE_MALAYALAM = ValueProperties.NUMERAL_LANGUAGE_MALAYALAM;
    /**
     * Use Thai numeral language - U+0E50..U+0E59.
     */
    int NUMERAL_LANGUAGE_THAI = ValueProperties.NUMERAL_LANGUAGE_THAI;
    /**
     * Use Lao numeral language - U+0ED0..U+0ED9.
     */
    int NUMERAL_LANGUAGE_LAO = ValueProperties.NUMERAL_LANGUAGE_LAO;
    /**
     * Use Tibetan numeral language - U+0F20..U+0F29.
     */
    int NUMERAL_LANGUAGE_TIBETAN = ValueProperties.NUMERAL_LANGUAGE_TIBETAN;
    /**
     * Use Myanmar numeral language - U+1040..U+1049.
     */
    int NUMERAL_LANGUAGE_MYANMAR = ValueProperties.NUMERAL_LANGUAGE_MYANMAR;
    /**
     * Use Ethiopic numeral language - U+1369..U+1371.
     */
    int NUMERAL_LANGUAGE_ETHIOPIC = ValueProperties.NUMERAL_LANGUAGE_ETHIOPIC;
    /**
     * Use Central Khmer numeral language - U+17E0..U+17E9.
     */
    int NUMERAL_LANGUAGE_KHMER = ValueProperties.NUMERAL_LANGUAGE_KHMER;
    /**
     * Use Mongolian numeral language - U+1810..U+1819.
     */
    int NUMERAL_LANGUAGE_MONGOLIAN = ValueProperties.NUMERAL_LANGUAGE_MONGOLIAN;

}
