/*
 * Builds three static lookup tables that turn constants of AbstractValueElement.DateTimeAttribute,
 * AbstractValueElement.NumberAttribute and ReportElementType into small consecutive integers,
 * indexed by each constant's ordinal(). All three are filled once, in the static initializer that
 * runs when the class is first loaded, and are only read afterwards. Each table is sized to its
 * enum's values().length, so every ordinal has a slot. Slots for constants that are not listed
 * stay 0, and listed ones get numbers from 1 upward in the order they are written here. Each store
 * sits in its own try block that catches NoSuchFieldError, so a listed constant missing from the
 * enum at run time skips only that entry and the rest of the table still fills.
 */
package com.inet.report;

class AbstractValueElement$1
{
    /**
     * Indexed by ReportElementType ordinal: the number, date, time, date-time and boolean property
     * categories map to 1 through 5, and every other element type reads 0.
     */
    static final int[] propertyCategoryOrdinalMap;
    /**
     * Indexed by NumberAttribute ordinal; holds 1 to 21 for the listed attributes and 0 for any
     * constant not listed below.
     */
    static final int[] numberFormatOrdinalMap;
    /**
     * Indexed by DateTimeAttribute ordinal; holds 1 to 28, with date settings first (1 to 16),
     * then time settings (17 to 26), then the combined date-time order and separator (27 and 28).
     */
    static final int[] dateFormatOrdinalMap;
    
    static {
        // Sized by values().length rather than by the 28 entries below, so any ordinal of the
        // enum, listed or not, indexes a valid slot instead of throwing
        // ArrayIndexOutOfBoundsException.
        dateFormatOrdinalMap = new int[AbstractValueElement.DateTimeAttribute.values().length];
        // NoSuchFieldError is raised if the enum class loaded at run time has no constant of this
        // name; swallowing it leaves just this one slot at 0 and lets the following entries
        // proceed.
        try {
            // The stored number comes from this list position, not from the ordinal: if
            // UseSystemDefaultFormat had ordinal 5, index 5 would receive 1, so reordering the
            // enum's constants does not change the numbers readers get.
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.UseSystemDefaultFormat.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            // Each following entry takes the next number; keeping the numbers distinct within one
            // table is what lets a single int identify exactly one attribute.
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateOrder.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.YearType.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.MonthType.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DayType.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DayOfWeekType.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateEraType.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateCalendarType.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateZeroSeparator.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateFirstSeparator.ordinal()] = 10;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateSecondSeparator.ordinal()] = 11;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateThirdSeparator.ordinal()] = 12;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DayOfWeekSeparator.ordinal()] = 13;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DayOfWeekPosition.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DayOfWeekEnclosure.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateWindowsDefaultType.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {}
        try {
            // Time-related attributes start at 17, directly after the last date attribute at 16,
            // so the date and time ranges do not overlap.
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.TimeBase.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.AmPmOrder.ordinal()] = 18;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.HourType.ordinal()] = 19;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.MinuteType.ordinal()] = 20;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.SecondType.ordinal()] = 21;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.HourMinuteSeparator.ordinal()] = 22;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.MinuteSecondSeparator.ordinal()] = 23;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.AmString.ordinal()] = 24;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.PmString.ordinal()] = 25;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.SystemDefaultTimeType.ordinal()] = 26;
        }
        catch (NoSuchFieldError e) {}
        try {
            // The two combined date-time settings close this table at 27 and 28.
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateTimeOrder.ordinal()] = 27;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.dateFormatOrdinalMap[AbstractValueElement.DateTimeAttribute.DateTimeSeparator.ordinal()] = 28;
        }
        catch (NoSuchFieldError e) {}
        // The three tables are separate arrays with no shared state, so the order in which these
        // blocks run affects no stored value.
        numberFormatOrdinalMap = new int[AbstractValueElement.NumberAttribute.values().length];
        try {
            // UseSystemDefaultFormat appears in both attribute enums and gets 1 in both tables;
            // because the tables are separate arrays, equal numbers across tables do not collide.
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.UseSystemDefaultFormat.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.NumeralLanguage.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.CurrencyPosition.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.CurrencySymbol.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.CurrencySeparator.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.CurrencySymbolType.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.UseOneCurrencySymbolPerPage.ordinal()] = 7;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.SuppressIfZero.ordinal()] = 8;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.NegativeType.ordinal()] = 9;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.UseLeadingZero.ordinal()] = 10;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.NDecimalPlaces.ordinal()] = 11;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.RoundingType.ordinal()] = 12;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.RoundingMode.ordinal()] = 13;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.UseThousandSeparators.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.ThousandSeparatorsSymbol.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.DecimalSeparatorsSymbol.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.ZeroValueString.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.AllowFieldClipping.ordinal()] = 18;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.UseReverseSignForDisplay.ordinal()] = 19;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.SystemDefaultNumberType.ordinal()] = 20;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.numberFormatOrdinalMap[AbstractValueElement.NumberAttribute.BooleanOutputType.ordinal()] = 21;
        }
        catch (NoSuchFieldError e) {}
        // Only the five property categories below receive a nonzero value, so a lookup that
        // returns 0 means an element type outside these categories.
        propertyCategoryOrdinalMap = new int[com.inet.report.parser.ReportElementType.values().length];
        try {
            AbstractValueElement$1.propertyCategoryOrdinalMap[com.inet.report.parser.ReportElementType.NumberProperties.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.propertyCategoryOrdinalMap[com.inet.report.parser.ReportElementType.DateProperties.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.propertyCategoryOrdinalMap[com.inet.report.parser.ReportElementType.TimeProperties.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            AbstractValueElement$1.propertyCategoryOrdinalMap[com.inet.report.parser.ReportElementType.DateTimeProperties.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            // BooleanProperties is the last entry, with value 5; a further category would need its
            // own guarded store here to get a nonzero value.
            AbstractValueElement$1.propertyCategoryOrdinalMap[com.inet.report.parser.ReportElementType.BooleanProperties.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
    }
}
