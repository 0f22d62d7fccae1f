/*
 * Declares the formatting settings for values shown in a report: dates, times, numbers, currency,
 * booleans, rounding, negative numbers and numeral scripts. The constants come in groups of small
 * int codes, and each group goes with the int accessors of the matching setting. Most settings
 * pair a plain value accessor with a FormulaField accessor of the same stem, so each such setting
 * has both a fixed-value and a formula form. Codes from different groups reuse the same numbers,
 * so an int code only has meaning together with the accessor it is used with.
 */
package com.inet.report;

/**
 * The constants carry no behaviour of their own; they only name the int codes for the int-valued
 * accessors below.
 */
public interface ValueProperties {
    /**
     * The system-default time codes are 0 for long, 1 for short and 3 for medium, which leaves 2
     * to NOT_USING_SYSTEM_DEFAULTS, so the numbers do not follow a long, medium, short order.
     */
    public static final int USE_SYSTEM_LONG_TIME = 0;
    public static final int USE_SYSTEM_MEDIUM_TIME = 3;
    public static final int USE_SYSTEM_SHORT_TIME = 1;
    /**
     * The date codes reuse the exact values of the time codes, 0, 3 and 1, so USE_SYSTEM_LONG_DATE
     * equals USE_SYSTEM_LONG_TIME and a bare int cannot tell a date code from a time code.
     */
    public static final int USE_SYSTEM_LONG_DATE = 0;
    public static final int USE_SYSTEM_MEDIUM_DATE = 3;
    public static final int USE_SYSTEM_SHORT_DATE = 1;
    /**
     * 2 marks that no system default applies; USE_CUSTOM_FORMAT and NOT_USING_WINDOWS_DEFAULTS
     * share this value.
     */
    public static final int NOT_USING_SYSTEM_DEFAULTS = 2;
    /**
     * Number format codes run from 3 to 6 rather than from 0, so NUMBER_FORMAT_INTEGER has the
     * same value as USE_SYSTEM_MEDIUM_TIME.
     */
    public static final int NUMBER_FORMAT_INTEGER = 3;
    public static final int NUMBER_FORMAT_FRACTIONAL = 4;
    public static final int NUMBER_FORMAT_PERCENT = 5;
    public static final int NUMBER_FORMAT_CURRENCY = 6;

    /**
     * Windows date codes match the system date codes for long and short, 0 and 1, and use 2 for no
     * default.
     */
    public static final int USE_WINDOWS_LONG_DATE = 0;
    public static final int USE_WINDOWS_SHORT_DATE = 1;
    public static final int NOT_USING_WINDOWS_DEFAULTS = 2;
    /**
     * Equal to NOT_USING_WINDOWS_DEFAULTS and NOT_USING_SYSTEM_DEFAULTS; all three are 2.
     */
    public static final int USE_CUSTOM_FORMAT = 2;

    /**
     * Windows default date type, expressed with the USE_WINDOWS codes above; the formula pair that
     * follows carries the same setting as a FormulaField.
     */
    int getDateWindowsDefaultType();

    void setDateWindowsDefaultType(int value);

    FormulaField getDateWindowsDefaultTypeFormula();

    void setDateWindowsDefaultTypeFormula(FormulaField value);

    /**
     * Number format type, expressed with the NUMBER_FORMAT codes 3 to 6.
     */
    int getNumberFormatType();

    void setNumberFormatType(int value);

    FormulaField getNumberFormatTypeFormula();

    void setNumberFormatTypeFormula(FormulaField value);

    /**
     * Calendar codes start at 1, so 0 is not one of them; they go with the date calendar type
     * accessors.
     */
    public static final int GREGORIAN_CALENDAR = 1;
    public static final int GREGORIAN_US_CALENDAR = 2;
    public static final int JAPANESE_CALENDAR = 3;
    public static final int TAIWANESE_CALENDAR = 4;
    public static final int KOREAN_CALENDAR = 5;
    public static final int HIJRI_CALENDAR = 6;
    public static final int THAI_CALENDAR = 7;

    int getDateFormatType();

    void setDateFormatType(int value);

    FormulaField getDateFormatTypeFormula();

    void setDateFormatTypeFormula(FormulaField value);

    int getTimeFormatType();

    void setTimeFormatType(int value);

    FormulaField getTimeFormatTypeFormula();

    void setTimeFormatTypeFormula(FormulaField value);

    /**
     * Era codes are 0 for short, 1 for long and 2 for none, used with the date era type accessors.
     */
    public static final int SHORT_ERA = 0;
    public static final int LONG_ERA = 1;
    public static final int NO_ERA = 2;

    int getDateCalendarType();

    void setDateCalendarType(int value);

    FormulaField getDateCalendarTypeFormula();

    void setDateCalendarTypeFormula(FormulaField value);

    int getDateEraType();

    void setDateEraType(int value);

    FormulaField getDateEraTypeFormula();

    void setDateEraTypeFormula(FormulaField value);

    /**
     * Day, month and year codes each put their NO_ option last: NO_DAY is 2, NO_MONTH is 4 and
     * NO_YEAR is 2, so the value meaning none differs between these groups.
     */
    public static final int NUMERIC_DAY = 0;
    public static final int LEADING_ZERO_NUMERIC_DAY = 1;
    public static final int NO_DAY = 2;

    int getDayType();

    void setDayType(int value);

    FormulaField getDayTypeFormula();

    void setDayTypeFormula(FormulaField value);

    /**
     * Month codes run 0 to 4: two numeric forms, with and without a leading zero, then SHORT_MONTH
     * and LONG_MONTH, then none.
     */
    public static final int NUMERIC_MONTH = 0;
    public static final int LEADING_ZERO_NUMERIC_MONTH = 1;
    public static final int SHORT_MONTH = 2;
    public static final int LONG_MONTH = 3;
    public static final int NO_MONTH = 4;

    /**
     * Month and year declare the setter before the getter, but each still has its formula pair.
     */
    void setMonthType(int value);

    int getMonthType();

    void setMonthTypeFormula(FormulaField value);

    FormulaField getMonthTypeFormula();

    public static final int SHORT_YEAR = 0;
    public static final int LONG_YEAR = 1;
    public static final int NO_YEAR = 2;

    void setYearType(int value);

    int getYearType();

    void setYearTypeFormula(FormulaField value);

    FormulaField getYearTypeFormula();

    /**
     * Day-of-week position 0 is leading and 1 is trailing, used with the day-of-week position
     * accessors.
     */
    public static final int LEADING_DAY_OF_WEEK = 0;
    public static final int TRAILING_DAY_OF_WEEK = 1;

    int getDayOfWeekPosition();

    void setDayOfWeekPosition(int value);

    FormulaField getDayOfWeekPositionFormula();

    void setDayOfWeekPositionFormula(FormulaField value);

    /**
     * Enclosure codes 0 to 3 choose none, parentheses, angle brackets or square brackets for the
     * day of week.
     */
    public static final int DAY_OF_WEEK_ENCLOSURE_NONE = 0;
    public static final int DAY_OF_WEEK_ENCLOSURE_PARENTHESIS = 1;
    public static final int DAY_OF_WEEK_ENCLOSURE_ANGLE = 2;
    public static final int DAY_OF_WEEK_ENCLOSURE_SQUARED = 3;

    int getDayOfWeekEnclosure();

    void setDayOfWeekEnclosure(int value);

    FormulaField getDayOfWeekEnclosureFormula();

    void setDayOfWeekEnclosureFormula(FormulaField value);

    /**
     * The day-of-week separator is a String rather than an int code, and it still has a formula
     * pair.
     */
    void setDayOfWeekSeparator(String value);

    String getDayOfWeekSeparator();

    void setDayOfWeekSeparatorFormula(FormulaField value);

    FormulaField getDayOfWeekSeparatorFormula();

    /**
     * Short is 0, long is 1 and none is 2, the same layout as the era and year groups.
     */
    public static final int SHORT_DAY_OF_WEEK = 0;
    public static final int LONG_DAY_OF_WEEK = 1;
    public static final int NO_DAY_OF_WEEK = 2;

    int getDayOfWeekType();

    void setDayOfWeekType(int value);

    FormulaField getDayOfWeekTypeFormula();

    void setDayOfWeekTypeFormula(FormulaField value);

    /**
     * Date order codes name the part sequence, for example DAY_MONTH_YEAR is 1.
     */
    public static final int YEAR_MONTH_DAY = 0;
    public static final int DAY_MONTH_YEAR = 1;
    public static final int MONTH_DAY_YEAR = 2;

    int getDateOrder();

    void setDateOrder(int value);

    FormulaField getDateOrderFormula();

    void setDateOrderFormula(FormulaField value);

    /**
     * The four date separators, prefix, first, second and suffix, are Strings, each with its own
     * formula pair.
     */
    String getDatePrefixSeparator();

    void setDatePrefixSeparator(String value);

    FormulaField getDatePrefixSeparatorFormula();

    void setDatePrefixSeparatorFormula(FormulaField value);

    String getDateFirstSeparator();

    void setDateFirstSeparator(String value);

    FormulaField getDateFirstSeparatorFormula();

    void setDateFirstSeparatorFormula(FormulaField value);

    String getDateSecondSeparator();

    void setDateSecondSeparator(String value);

    FormulaField getDateSecondSeparatorFormula();

    void setDateSecondSeparatorFormula(FormulaField value);

    String getDateSuffixSeparator();

    void setDateSuffixSeparator(String value);

    FormulaField getDateSuffixSeparatorFormula();

    void setDateSuffixSeparatorFormula(FormulaField value);

    /**
     * TWELVE_HOURS and TWELF_HOURS are both 0, so either name gives the same code;
     * TWENTY_FOUR_HOURS is 1.
     */
    public static final int TWELVE_HOURS = 0;
    public static final int TWELF_HOURS = 0;
    public static final int TWENTY_FOUR_HOURS = 1;
    /**
     * AM/PM order is 0 for before and 1 for after; the hour, minute and second groups that follow
     * each use 0 for numeric, 1 for numeric without a leading zero and 2 for none.
     */
    public static final int AM_PM_BEFORE = 0;
    public static final int AM_PM_AFTER = 1;
    public static final int NO_HOUR = 2;
    public static final int NUMERIC_HOUR = 0;
    public static final int NUMERIC_HOUR_NO_LEADING_ZERO = 1;
    public static final int NO_MINUTE = 2;
    public static final int NUMERIC_MINUTE = 0;
    public static final int NUMERIC_MINUTE_NO_LEADING_ZERO = 1;
    public static final int NUMERIC_NO_SECOND = 2;
    public static final int NUMERIC_SECOND = 0;
    /**
     * In the second group, code 1 has no SECOND in its name, unlike the hour and minute codes.
     */
    public static final int NUMERIC_NO_LEADING_ZERO = 1;

    void setTimeBase(int value);

    int getTimeBase();

    void setTimeBaseFormula(FormulaField value);

    FormulaField getTimeBaseFormula();

    /**
     * The AM and PM markers are free Strings, each with its formula pair.
     */
    String getAmString();

    void setAmString(String value);

    FormulaField getAmStringFormula();

    void setAmStringFormula(FormulaField value);

    String getPmString();

    void setPmString(String value);

    FormulaField getPmStringFormula();

    void setPmStringFormula(FormulaField value);

    /**
     * Position of the AM/PM marker, given as AM_PM_BEFORE or AM_PM_AFTER.
     */
    int getAmPmOrder();

    void setAmPmOrder(int value);

    FormulaField getAmPmOrderFormula();

    void setAmPmOrderFormula(FormulaField value);

    void setHourType(int value);

    int getHourType();

    void setHourTypeFormula(FormulaField value);

    FormulaField getHourTypeFormula();

    void setMinuteType(int value);

    int getMinuteType();

    void setMinuteTypeFormula(FormulaField value);

    FormulaField getMinuteTypeFormula();

    void setSecondType(int value);

    int getSecondType();

    void setSecondTypeFormula(FormulaField value);

    FormulaField getSecondTypeFormula();

    /**
     * The hour-minute and minute-second separators are Strings with formula pairs.
     */
    String getHourMinuteSeparator();

    void setHourMinuteSeparator(String value);

    void setHourMinuteSeparatorFormula(FormulaField value);

    FormulaField getHourMinuteSeparatorFormula();

    void setMinuteSecondSeparator(String value);

    String getMinuteSecondSeparator();

    void setMinuteSecondSeparatorFormula(FormulaField value);

    FormulaField getMinuteSecondSeparatorFormula();

    /**
     * Date-time order codes 0 to 3 give both parts in either order, or only one of them.
     */
    public static final int DATE_TIME_ORDER = 0;
    public static final int TIME_DATE_ORDER = 1;
    public static final int DATE_ONLY_ORDER = 2;
    public static final int TIME_ONLY_ORDER = 3;

    void setDateTimeOrder(int value);

    int getDateTimeOrder();

    void setDateTimeOrderFormula(FormulaField value);

    FormulaField getDateTimeOrderFormula();

    /**
     * String separator for the date and time parts, with its formula pair.
     */
    void setDateTimeSeparator(String value);

    String getDateTimeSeparator();

    void setDateTimeSeparatorFormula(FormulaField value);

    FormulaField getDateTimeSeparatorFormula();

    /**
     * Boolean output codes 0 to 4 pick one of five word pairs, for example YES_OR_NO is 2 and
     * ONE_OR_ZERO is 4.
     */
    public static final int TRUE_OR_FALSE = 0;
    public static final int T_OR_F = 1;
    public static final int YES_OR_NO = 2;
    public static final int Y_OR_N = 3;
    public static final int ONE_OR_ZERO = 4;

    int getBooleanFormatOutputType();

    void setBooleanFormatOutputType(int value);

    /**
     * The formula of this setting is read back through getBooleanFormatTypeFormula, declared next.
     */
    void setBooleanFormatOutputTypeFormula(FormulaField value);

    FormulaField getBooleanFormatTypeFormula();

    /**
     * Currency position codes combine two choices: 2 when the symbol trails, else 0, plus 1 when
     * it sits outside the negative sign, so TRAILING_CURRENCY_OUTSIDE_NEGATIVE is 2 + 1 = 3.
     */
    public static final int LEADING_CURRENCY_INSIDE_NEGATIVE = 0;
    public static final int LEADING_CURRENCY_OUTSIDE_NEGATIVE = 1;
    public static final int TRAILING_CURRENCY_INSIDE_NEGATIVE = 2;
    public static final int TRAILING_CURRENCY_OUTSIDE_NEGATIVE = 3;

    int getCurrencyPosition();

    void setCurrencyPosition(int value);

    FormulaField getCurrencyPositionFormula();

    void setCurrencyPositionFormula(FormulaField value);

    void setCurrencySymbol(String value);

    String getCurrencySymbol();

    void setCurrencySymbolFormula(FormulaField value);

    FormulaField getCurrencySymbolFormula();

    /**
     * Symbol type 0 shows no symbol; FIXED_SYMBOL 1 and FLOATING_SYMBOL 2 name the two placements.
     */
    public static final int NO_SYMBOL = 0;
    public static final int FIXED_SYMBOL = 1;
    public static final int FLOATING_SYMBOL = 2;

    void setCurrencySymbolType(int value);

    int getCurrencySymbolType();

    void setCurrencySymbolTypeFormula(FormulaField value);

    FormulaField getCurrencySymbolTypeFormula();

    /**
     * A boolean setting with a formula pair; unlike the int settings it has no constant group.
     */
    void setUseOneCurrencySymbolPerPage(boolean value);

    boolean getUseOneCurrencySymbolPerPage();

    void setUseOneCurrencySymbolPerPageFormula(FormulaField value);

    FormulaField getUseOneCurrencySymbolPerPageFormula();

    /**
     * Number of decimal places is a plain int with no constants.
     */
    int getNDecimalPlaces();

    void setNDecimalPlaces(int value);

    FormulaField getNDecimalPlacesFormula();

    void setNDecimalPlacesFormula(FormulaField value);

    String getDecimalSeparatorSymbol();

    void setDecimalSeparatorSymbol(String value);

    FormulaField getDecimalSeparatorSymbolFormula();

    void setDecimalSeparatorSymbolFormula(FormulaField value);

    /**
     * Two read accessors are declared, getReverseSignForDisplay and isReverseSignForDisplay, so
     * implementers must provide both.
     */
    void setReverseSignForDisplay(boolean value);

    boolean getReverseSignForDisplay();

    boolean isReverseSignForDisplay();

    FormulaField getReverseSignForDisplayFormula();

    void setReverseSignForDisplayFormula(FormulaField value);

    void setUseSystemDefaultFormat(boolean value);

    boolean getUseSystemDefaultFormat();

    void setUseSystemDefaultFormatFormula(FormulaField value);

    FormulaField getUseSystemDefaultFormatFormula();

    void setSuppressIfZero(boolean value);

    boolean getSuppressIfZero();

    void setSuppressIfZeroFormula(FormulaField value);

    FormulaField getSuppressIfZeroFormula();

    void setUseThousandsSeparator(boolean value);

    boolean getUseThousandsSeparator();

    void setUseThousandsSeparatorFormula(FormulaField value);

    FormulaField getUseThousandsSeparatorFormula();

    /**
     * The thousands separator symbol is a String; whether it is used is the separate boolean
     * setting above.
     */
    void setThousandsSeparatorSymbol(String value);

    String getThousandsSeparatorSymbol();

    void setThousandsSeparatorSymbolFormula(FormulaField value);

    FormulaField getThousandsSeparatorSymbolFormula();

    /**
     * By their names the rounding targets run 1 to 17 in steps of one power of ten, so the value
     * minus 11 gives the exponent: ROUND_TO_HUNDRETH is 9, and 9 - 11 = -2, a hundredth; there is
     * no code 0.
     */
    public static final int ROUND_TO_TEN_BILLIONTH = 1;
    public static final int ROUND_TO_BILLIONTH = 2;
    public static final int ROUND_TO_HUNDRED_MILLIONTH = 3;
    public static final int ROUND_TO_TEN_MILLIONTH = 4;
    public static final int ROUND_TO_MILLIONTH = 5;
    public static final int ROUND_TO_HUNDRED_THOUSANDTH = 6;
    public static final int ROUND_TO_TEN_THOUSANDTH = 7;
    public static final int ROUND_TO_THOUSANDTH = 8;
    public static final int ROUND_TO_HUNDRETH = 9;
    public static final int ROUND_TO_TENTH = 10;
    public static final int ROUND_TO_UNIT = 11;
    public static final int ROUND_TO_TEN = 12;
    public static final int ROUND_TO_HUNDRED = 13;
    public static final int ROUND_TO_THOUSAND = 14;
    public static final int ROUND_TO_TEN_THOUSAND = 15;
    public static final int ROUND_TO_HUNDRED_THOUSAND = 16;
    public static final int ROUND_TO_MILLION = 17;

    /**
     * Rounding modes 0 to 6 have the same order and values as the legacy ROUND_ constants of
     * java.math.BigDecimal, from ROUND_UP 0 to ROUND_HALF_EVEN 6.
     */
    public static final int ROUND_UP = 0;
    public static final int ROUND_DOWN = 1;
    public static final int ROUND_CEILING = 2;
    public static final int ROUND_FLOOR = 3;
    public static final int ROUND_HALF_UP = 4;
    public static final int ROUND_HALF_DOWN = 5;
    public static final int ROUND_HALF_EVEN = 6;

    /**
     * Rounding type and rounding mode each have a formula pair; rounding digits, declared between
     * them, is a plain int without one.
     */
    void setRoundingType(int value);

    int getRoundingType();

    void setRoundingTypeFormula(FormulaField value);

    FormulaField getRoundingTypeFormula();

    void setRoundingDigits(int value);

    int getRoundingDigits();

    void setRoundingMode(int value);

    int getRoundingMode();

    void setRoundingModeFormula(FormulaField value);

    FormulaField getRoundingModeFormula();

    /**
     * Negative codes 0 to 3: no negative marker, leading minus, trailing minus, or brackets.
     */
    public static final int NOT_NEGATIVE = 0;
    public static final int LEADING_MINUS = 1;
    public static final int TRAILING_MINUS = 2;
    public static final int BRACKETED = 3;

    void setNegativeType(int value);

    int getNegativeType();

    void setNegativeTypeFormula(FormulaField value);

    FormulaField getNegativeTypeFormula();

    void setUseLeadingZero(boolean value);

    boolean getUseLeadingZero();

    void setUseLeadingZeroFormula(FormulaField value);

    FormulaField getUseLeadingZeroFormula();

    /**
     * The zero value string has no formula pair.
     */
    void setZeroValueString(String value);

    String getZeroValueString();

    /**
     * Like reverse sign, field clipping declares both a get and an is reader.
     */
    void setAllowFieldClipping(boolean value);

    boolean getAllowFieldClipping();

    boolean isAllowFieldClipping();

    void setAllowFieldClippingFormula(FormulaField value);

    FormulaField getAllowFieldClippingFormula();

    /**
     * Fixed marker String for the default format, a compile-time constant.
     */
    public static final String DEFAULT_FORMAT = "<Default Format>";

    /**
     * Numeral language codes run 0 to 18 without gaps, 19 scripts in all, for example
     * NUMERAL_LANGUAGE_THAI is 12.
     */
    public static final int NUMERAL_LANGUAGE_EUROPEAN = 0;
    public static final int NUMERAL_LANGUAGE_ARABIC = 1;
    public static final int NUMERAL_LANGUAGE_EASTERN_ARABIC = 2;
    public static final int NUMERAL_LANGUAGE_DEVANAGARI = 3;
    public static final int NUMERAL_LANGUAGE_BENGALI = 4;
    public static final int NUMERAL_LANGUAGE_GURMUKHI = 5;
    public static final int NUMERAL_LANGUAGE_GUJARATI = 6;
    public static final int NUMERAL_LANGUAGE_ORIYA = 7;
    public static final int NUMERAL_LANGUAGE_TAMIL = 8;
    public static final int NUMERAL_LANGUAGE_TELUGU = 9;
    public static final int NUMERAL_LANGUAGE_KANNADA = 10;
    public static final int NUMERAL_LANGUAGE_MALAYALAM = 11;
    public static final int NUMERAL_LANGUAGE_THAI = 12;
    public static final int NUMERAL_LANGUAGE_LAO = 13;
    public static final int NUMERAL_LANGUAGE_TIBETAN = 14;
    public static final int NUMERAL_LANGUAGE_MYANMAR = 15;
    public static final int NUMERAL_LANGUAGE_ETHIOPIC = 16;
    public static final int NUMERAL_LANGUAGE_KHMER = 17;
    public static final int NUMERAL_LANGUAGE_MONGOLIAN = 18;

    /**
     * Numeral language is a plain int with no formula pair.
     */
    void setNumeralLanguage(int value);

    int getNumeralLanguage();

    /**
     * The manual format is held only as a FormulaField; it has no plain value accessor.
     */
    FormulaField getManualFormatFormula();

    void setManualFormatFormula(FormulaField value);

    /**
     * The currency separator is a String with its formula pair.
     */
    String getCurrencySeparator();

    void setCurrencySeparator(String value);

    FormulaField getCurrencySeparatorFormula();

    void setCurrencySeparatorFormula(FormulaField value);

}
