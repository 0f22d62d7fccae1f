package com.inet.report;

import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.FormatFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.thread.RenderSessionHolder;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Abstract base class for elements that display a formatted value.
 * Properties are identified by numeric codes, which are shared by the property defaults,
 * the formula tokens and the code based setters.
 */
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {

    private FormulaField numberFormatTypeFormula;
    private int numberFormatType;
    FormulaField suppressIfZeroFormula;
    boolean suppressIfZero;
    FormulaField negativeTypeFormula;
    int negativeType;
    FormulaField useThousandsSeparatorFormula;
    boolean useThousandsSeparator;
    FormulaField useLeadingZeroFormula;
    boolean useLeadingZero;
    FormulaField nDecimalPlacesFormula;
    int nDecimalPlaces;
    FormulaField roundingFormula;
    int rounding;
    FormulaField roundingModeFormula;
    int roundingMode = 6;
    FormulaField currencySymbolTypeFormula;
    int currencySymbolType;
    FormulaField useOneCurrencySymbolPerPageFormula;
    boolean useOneCurrencySymbolPerPage;
    FormulaField currencyPositionFormula;
    int currencyPosition;
    FormulaField thousandsSeparatorSymbolFormula;
    String thousandsSeparatorSymbol;
    FormulaField decimalSeparatorSymbolFormula;
    String decimalSeparatorSymbol;
    FormulaField currencySymbolFormula;
    String currencySymbol;
    boolean allowFieldClipping;
    FormulaField allowFieldClippingFormula;
    boolean reverseSignForDisplay;
    FormulaField reverseSignForDisplayFormula;
    String zeroValueString;
    private String currencySeparator = " ";
    private FormulaField currencySeparatorFormula;
    int dateOrder;
    FormulaField dateOrderFormula;
    int yearType;
    FormulaField yearTypeFormula;
    int monthType;
    FormulaField monthTypeFormula;
    int dayType;
    FormulaField dayTypeFormula;
    int dayOfWeekType;
    FormulaField dayOfWeekTypeFormula;
    private int dateFormatType;
    private FormulaField dateFormatTypeFormula;
    private int timeFormatType;
    private FormulaField timeFormatTypeFormula;
    int dateEraType;
    FormulaField dateEraTypeFormula;
    int dateCalendarType;
    FormulaField dateCalendarTypeFormula;
    String datePrefixSeparator;
    FormulaField datePrefixSeparatorFormula;
    String dateFirstSeparator;
    FormulaField dateFirstSeparatorFormula;
    String dateSecondSeparator;
    FormulaField dateSecondSeparatorFormula;
    String dateSuffixSeparator;
    FormulaField dateSuffixSeparatorFormula;
    String dayOfWeekSeparator;
    FormulaField dayOfWeekSeparatorFormula;
    int dayOfWeekPosition;
    FormulaField dayOfWeekPositionFormula;
    int dayOfWeekEnclosure;
    FormulaField dayOfWeekEnclosureFormula;
    int timeBase;
    FormulaField timeBaseFormula;
    int amPmOrder;
    FormulaField amPmOrderFormula;
    int hourType;
    FormulaField hourTypeFormula;
    int minuteType;
    FormulaField minuteTypeFormula;
    int secondType;
    FormulaField secondTypeFormula;
    String hourMinuteSeparator;
    FormulaField hourMinuteSeparatorFormula;
    String minuteSecondSeparator;
    FormulaField minuteSecondSeparatorFormula;
    String amString;
    FormulaField amStringFormula;
    String pmString;
    FormulaField pmStringFormula;
    FormulaField dateTimeOrderFormula;
    int dateTimeOrder;
    FormulaField dateTimeSeparatorFormula;
    String dateTimeSeparator = "  ";
    int booleanFormatOutputType;
    FormulaField booleanFormatOutputTypeFormula;

    /**
     * Creates an instance of the element.
     * @param type type of element.
     * @param context parent engine context.
     * @param section parent Section.
     */
    AbstractValueElement(int type, EngineContext context, Section section) {
        super(type, context, section);
    }

    /**
     * This method initializes the field values with the defaults for the value type of the field.
     */
    final void ensureValuesLoaded() {
        // The defaults are loaded only once. Any later change to parentField.valueType does not
        // trigger another load.
        if (valuesLoaded) {
            return;
        }
        
        loadValuesByType();
        valuesLoaded = true;
    }

    /**
     * When there is no parent field, the type falls back to 255, which hits the default branch and
     * loads number, date and time defaults together.
     */
    private final void loadValuesByType() {
        int type = 255;
        if (parentField != null) {
            type = parentField.valueType;
        }
        switch (type) {
        case 6:
        case 7:
            loadNumberValues();
            break;
        case 9:
            loadDateValues();
            break;
        case 10:
            loadTimeValues();
            break;
        case 15:
            loadDateValues();
            loadTimeValues();
            break;
        default:
            loadNumberValues();
            loadDateValues();
            loadTimeValues();
            break;
        }
    }
    
    private final void loadNumberValues() {
        decimalSeparatorSymbol = numberDefaults.getString(1029);
        thousandsSeparatorSymbol = numberDefaults.getString(1028);
        nDecimalPlaces = numberDefaults.getInt(1023);
        rounding = numberDefaults.getInt(1024);
        useThousandsSeparator = numberDefaults.getBoolean(1021);
        useLeadingZero = numberDefaults.getBoolean(1022);
        negativeType = numberDefaults.getInt(1020);
        
        allowFieldClipping = numberDefaults.getBoolean(1031);
        currencySymbol     = numberDefaults.getString(1030);
        // Currency fields (value type 7) always start with currency symbol type 1 and number
        // format type 6, no matter what the numberDefaults say.
        if (parentField != null && parentField.valueType == 7) {
            this.currencySymbolType = 1;
            numberFormatType        = 6;
        } else {
            numberFormatType = numberDefaults.getInt(1001040);
        }
    }
    
    private final void loadDateValues() {
        dateCalendarType = dateDefaults.getInt(1041);
        dateEraType = dateDefaults.getInt(1040);
        dayOfWeekType = dateDefaults.getInt(1038);
        dayType = dateDefaults.getInt(1037);
        monthType = dateDefaults.getInt(1036);
        datePrefixSeparator = dateDefaults.getString(1042);
        dateFirstSeparator = dateDefaults.getString(1043);
        dateSecondSeparator = dateDefaults.getString(1044);
        dateSuffixSeparator = dateDefaults.getString(1045);
        dayOfWeekSeparator = dateDefaults.getString(1046);
        
        dateFormatType = dateDefaults.getInt(1039);
    }
    
    private final void loadTimeValues() {
        hourMinuteSeparator = timeDefaults.getString(1054);
        minuteSecondSeparator = timeDefaults.getString(1055);
        amPmOrder = timeDefaults.getInt(1050);
        amString = timeDefaults.getString(1056);
        pmString = timeDefaults.getString(1057);
        
        timeFormatType = timeDefaults.getInt(1001039);
    }

    //------------------
    // JavaBeans methods
    /**
     * The property gets the string representing am value for 12-hour clock times.
     *
     * @return   the string representing am value for 12 hour clock times
     */
    public final String getAmString() {
        return amString;
    }

    /**
     * The property sets the string representing am value for 12-hour clock times.
     *
     * @param newAmString the new string representing am value for 12 hour clock times
     */
    public final void setAmString(String newAmString) {
        amString = newAmString;
    }

    /**
     * The property gets the formula that represents the string that will denote the "am" hours when the time is set to 12-hour clock format.
     *
     * @return   the formula returning the "am" string
     */
    public final FormulaField getAmStringFormula() {
        return amStringFormula;
    }

    /**
     * The property sets the formula that represents the string that will denote the "am" hours when the time is set to 12-hour clock format.
     *
     * @param formula the formula returning the "am" string
     */
    public final void setAmStringFormula(FormulaField formula) {
        FormulaField.clearFormula(amStringFormula);
        amStringFormula = bindPropertyFormula(formula, 1056, "am string");
    }

    /**
     * The property gets the string representing pm value for 12-hour clock times.
     *
     * @return   the string representing pm value for 12 hour clock times
     */
    public final String getPmString() {
        return pmString;
    }

    /**
     * The property sets the string representing pm value for 12-hour clock times.
     *
     * @param newPmString the new string representing pm value for 12 hour clock times
     */
    public final void setPmString(String newPmString) {
        pmString = newPmString;
    }

    /**
     * The property gets the formula that represents the string that will denote the "pm" hours when the time is set to 12-hour clock format.
     *
     * @return   the formula returning the "pm" string
     */
    public final FormulaField getPmStringFormula() {
        return pmStringFormula;
    }

    /**
     * The property sets the formula that represents the string that will denote the "pm" hours when the time is set to 12-hour clock format.
     *
     * @param formula the formula returning the "pm" string
     */
    public final void setPmStringFormula(FormulaField formula) {
        FormulaField.clearFormula(pmStringFormula);
        pmStringFormula = bindPropertyFormula(formula, 1057, "pm string");
    }


    /**
     * The property sets the time base.
     *
     * @param newTimeBase the new time base
     */
    public final void setTimeBase(int newTimeBase) {
        timeBase = newTimeBase;
    }

    /**
     * The property gets the time base.
     *
     * @return the time base
     */
    public final int getTimeBase() {
        return timeBase;
    }
    
    /**
     * The property sets the formula that represents the time base.
     *
     * @param field the formula returning the time base
     */
    public final void setTimeBaseFormula(FormulaField field)
    {
       FormulaField.clearFormula(timeBaseFormula);
       timeBaseFormula = bindPropertyFormula(field, 1049, "time base");
    }
    
    /**
     * The property gets the formula that represents the time base.
     *
     * @return   the formula returning the time base
     */
    public final FormulaField getTimeBaseFormula()
    {
       return timeBaseFormula;
    }

    /**
     * The property gets the order of the am/pm string for 12-hour clock times.
     *
     * @return   the order for 12 hour clock times
     */
    public final int getAmPmOrder() {
        return amPmOrder;
    }

    /**
     * The property sets the order of the am/pm string for 12-hour clock times.
     *
     * @param newAMPMOrder the new order for 12 hour clock times
     */
    public final void setAmPmOrder(int newAMPMOrder) {
        amPmOrder = newAMPMOrder;
    }
    
    /**
     * The property gets the formula that represents the am/pm order.
     *
     * @return   the formula returning the am/pm order
     */
    public final FormulaField getAmPmOrderFormula()
    {
       return amPmOrderFormula;
    }

    /**
     * The property sets the formula that represents the am/pm order.
     *
     * @param field the formula returning the am/pm order
     */
    public final void setAmPmOrderFormula(FormulaField field)
    {
       FormulaField.clearFormula(amPmOrderFormula);
       amPmOrderFormula = bindPropertyFormula(field, 1050, "am pm order");
    }

    /**
     * The property sets the format type of the hours units.
     *
     * @param newHourType the new hour type
     */
    public final void setHourType(int newHourType) {
        hourType = newHourType;
    }

    /**
     * The property gets the format type of the hours units.
     *
     * @return   the hour type
     */
    public final int getHourType() {
        return hourType;
    }
    
    /**
     * The property sets the formula that represents the hour type.
     *
     * @param formula the formula returning the hour type
     */
    public final void setHourTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(hourTypeFormula);
        hourTypeFormula = bindPropertyFormula(formula, 1051, "hour type");
    }

    
    /**
     * The property gets the formula that represents the hour type.
     *
     * @return   the formula returning the hour type
     */
    public final FormulaField getHourTypeFormula() {
        return hourTypeFormula;
    }

    /**
     * The property sets the format type of the minutes units.
     *
     * @param newMinuteType the new minute type
     */
    public final void setMinuteType(int newMinuteType) {
        minuteType = newMinuteType;
    }

    /**
     * The property gets the format type of the minutes units.
     *
     * @return   the minute type
     */
    public final int getMinuteType() {
        return minuteType;
    }

    /**
     * The property sets the formula that represents the minute type.
     *
     * @param formula the formula returning the minute type
     */
    public final void setMinuteTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(minuteTypeFormula);
        minuteTypeFormula = bindPropertyFormula(formula, 1052, "minute type");
    }
    /**
     * The property gets the formula that represents the minute type.
     *
     * @return   the formula returning the minute type
     */
    public final FormulaField getMinuteTypeFormula() {
        return minuteTypeFormula;
    }
    /**
     * The property sets the format type of the seconds units.
     *
     * @param newSecondType the new second type
     */
    public final void setSecondType(int newSecondType) {
        secondType = newSecondType;
    }

    /**
     * The property gets the format type of the seconds units.
     *
     * @return   the second type
     */
    public final int getSecondType() {
        return secondType;
    }

    /**
     * The property sets the formula that represents the second type.
     *
     * @param formula the formula returning the second type
     */
    public final void setSecondTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(secondTypeFormula);
        secondTypeFormula = bindPropertyFormula(formula, 1053, "second type");
    }
    /**
     * The property gets the formula that represents the second type.
     *
     * @return   the formula returning the second type
     */
    public final FormulaField getSecondTypeFormula() {
        return secondTypeFormula;
    }
    /**
     * The property gets the separator string that will be displayed between hour and minute.
     *
     * @return   the string representing the separator string that will be displayed between hour and minute
     */
    public final String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    /**
     * The property sets the separator string that will be displayed between hour and minute.
     *
     * @param newHourMinuteSeparator the string representing the separator string that will be displayed between hour and minute
     */
    public final void setHourMinuteSeparator(String newHourMinuteSeparator) {
        hourMinuteSeparator = newHourMinuteSeparator;
    }

    /**
     * The property sets the formula that represents the separator between hour and minute.
     *
     * @param formula the formula returning the separator between hour and minute
     */
    public final void setHourMinuteSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(hourMinuteSeparatorFormula);
        hourMinuteSeparatorFormula = bindPropertyFormula(formula, 1054, "hour minute separator");
    }
    /**
     * The property gets the formula that represents the separator between hour and minute.
     *
     * @return the formula returning the separator between hour and minute
     */
    public final FormulaField getHourMinuteSeparatorFormula() {
        return hourMinuteSeparatorFormula;
    }

    /**
     * The property sets the separator string that will be displayed between minute and second.
     *
     * @param newMinuteSecondSeparator the string representing the separator string that will be displayed between minute and second
     */
    public final void setMinuteSecondSeparator(String newMinuteSecondSeparator) {
        minuteSecondSeparator = newMinuteSecondSeparator;
    }

    /**
     * The property gets the separator string that will be displayed between minute and second.
     *
     * @return   the string representing the separator string that will be displayed between minute and second
     */
    public final String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    /**
     * The property sets the formula that represents the separator between minute and second.
     *
     * @param formula the formula returning the separator between minute and second
     */
    public final void setMinuteSecondSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(minuteSecondSeparatorFormula);
        minuteSecondSeparatorFormula = bindPropertyFormula(formula, 1055, "minute second separator");
    }
    /**
     * The property gets the formula that represents the separator between minute and second.
     *
     * @return the formula returning the separator between minute and second
     */
    public final FormulaField getMinuteSecondSeparatorFormula() {
        return minuteSecondSeparatorFormula;
    }

    /**
     * Returns the usage type of the date format to be used.
     *
     * @return   the constant for the date format type
     */
    public final int getDateFormatType() {
        return dateFormatType;
    }

    /**
     * Returns the usage type of the date format to be used.
     *
     * @return   the constant for the date format type
     * @deprecated use getDateFormatType()
     */
    @Deprecated
    public final int getDateWindowsDefaultType()
    {
      return getDateFormatType();
    }

    /**
     * Sets the usage type of the date format to be used.
     *
     * @param newDateFormatType the new constant for the date format type
     */
    public final void setDateFormatType(int newDateFormatType) {
        dateFormatType = newDateFormatType;
    }

    /**
     * Sets the usage type of the date format to be used.
     *
     * @param newDateFormatType the new constant for the date format type
     * @deprecated use setDateFormatType(int)
     */
    @Deprecated
    public final void setDateWindowsDefaultType(int newDateFormatType)
    {
      setDateFormatType(newDateFormatType);
    }

    /**
     * The property gets the formula that represents the usage type of the date format.
     *
     * @return   the formula returning the date format type
     */
    public final FormulaField getDateFormatTypeFormula() {
        return dateFormatTypeFormula;
    }

    /**
     * The property sets the formula that represents the usage type of the date format.
     *
     * @param formula the formula returning the date format type
     */
    public final void setDateFormatTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dateFormatTypeFormula);
        dateFormatTypeFormula = bindPropertyFormula(formula, 1039, "date windows default type");
    }
    /**
     * The property gets the formula that represents the usage type of the date format.
     *
     * @return   the formula returning the date format type
     * @deprecated use getDateFormatTypeFormula()
     */
    @Deprecated
    public final FormulaField getDateWindowsDefaultTypeFormula() {
        return dateFormatTypeFormula;
    }
    /**
     * The property sets the formula that represents the usage type of the date format.
     *
     * @param formula the formula returning the date format type
     * @deprecated use setDateFormatTypeFormula(FormulaField)
     */
    @Deprecated
    public final void setDateWindowsDefaultTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dateFormatTypeFormula);
        dateFormatTypeFormula = bindPropertyFormula(formula, 1039, "date windows default type");
    }

    /**
     * Returns the usage type of the time format to be used.
     *
     * @return   the constant for the time format type
     */
    public int getTimeFormatType() {
        return timeFormatType;
    }

    /**
     * Sets the usage type of the time format to be used.
     *
     * @param newTimeType  the new constant for the time format type
     */
    public void setTimeFormatType(int newTimeType) {
        timeFormatType = newTimeType;
    }

    /**
     * The property gets the formula that represents the usage type of the time format.
     *
     * @return   the formula returning the time format type
     */
    public FormulaField getTimeFormatTypeFormula() {
        return timeFormatTypeFormula;
    }

    /**
     * The property sets the formula that represents the usage type of the time format.
     *
     * @param formula the formula returning the time format type
     */
    public void setTimeFormatTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(timeFormatTypeFormula);
        timeFormatTypeFormula = bindPropertyFormula(formula, 1001039, "system default time type");
    }

    /**
     * Returns the usage type of the number format to be used.
     *
     * @return   the constant for the number format type
     */
    public int getNumberFormatType() {
        return numberFormatType;
    }

    /**
     * Sets the usage type of the number format to be used. This also adjusts the currency symbol type.
     *
     * @param newNumberType  the new constant for number fields
     */
    public void setNumberFormatType(int newNumberType) {
        // Number format types other than 6 and 2 reset the currency symbol type to 0. Type 6
        // forces it to 2, and type 2 leaves it unchanged.
        if (newNumberType != 6 && newNumberType != 2) {
            currencySymbolType = 0;
        } else if (newNumberType == 6) {
            currencySymbolType = 2;
        }
        numberFormatType = newNumberType;
        // Plain setters clear only the cached format and leave the dependency state as it is,
        // because a literal value never adds or removes a formula dependency.
        cachedFormat = null;
    }

    /**
     * This property gets the formula that represents the usage type of the number format.
     *
     * @return the formula returning the number format type
     */
    public FormulaField getNumberFormatTypeFormula() {
        return numberFormatTypeFormula;
    }

    /**
     * This property sets the formula that represents the usage type of the number format.
     *
     * @param formula the formula returning the number format type
     */
    public void setNumberFormatTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(numberFormatTypeFormula);
        numberFormatTypeFormula = bindPropertyFormula(formula, 1001040, "system default number type");
        // A new or removed formula can change whether the number format can be cached at all, so
        // the dependency state is reset together with the cache.
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property is a numeric expression indicating which calendar is used.
     *
     * @return   the calendar type to use
     */
    public final int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * The property is a numeric expression indicating which calendar is used.
     *
     * @param newCalendarType the new calendar type to use
     */
    public final void setDateCalendarType(int newCalendarType) {
        dateCalendarType = newCalendarType;
    }

    /**
     * The property gets the formula that represents the calendar type.
     *
     * @return   the formula returning the calendar type
     */
    public final FormulaField getDateCalendarTypeFormula() {
        return dateCalendarTypeFormula;
    }

    /**
     * The property sets the formula that represents the calendar type.
     *
     * @param formula the formula returning the calendar type
     */
    public final void setDateCalendarTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dateCalendarTypeFormula);
        dateCalendarTypeFormula = bindPropertyFormula(formula, 1041, "date calendar type");
    }

    /**
     * The property gets the era format type.
     *
     * @return   the era format type
     */
    public final int getDateEraType() {
        return dateEraType;
    }

    /**
     * The property sets the era format type.
     *
     * @param newEraType the new era format type
     */
    public final void setDateEraType(int newEraType) {
        dateEraType = newEraType;
    }

    /**
     * The property gets the formula that represents the era format type.
     *
     * @return   the formula returning the era format type
     */
    public final FormulaField getDateEraTypeFormula() {
        return dateEraTypeFormula;
    }

    /**
     * The property sets the formula that represents the era format type.
     *
     * @param formula the formula returning the era format type
     */
    public final void setDateEraTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dateEraTypeFormula);
        dateEraTypeFormula = bindPropertyFormula(formula, 1040, "date era type");
    }

    /**
     * The property gets the format type of the day units.
     *
     * @return   the day format type
     */
    public final int getDayType() {
        return dayType;
    }

    /**
     * The property sets the format type of the day units.
     *
     * @param newDayType the new day format type
     */
    public final void setDayType(int newDayType) {
        dayType = newDayType;
    }

    /**
     * The property gets the formula that represents the day format type.
     *
     * @return   the formula returning the day format type
     */
    public final FormulaField getDayTypeFormula() {
        return dayTypeFormula;
    }

    /**
     * The property sets the formula that represents the day format type.
     *
     * @param formula the formula returning the day format type
     */
    public final void setDayTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dayTypeFormula);
        dayTypeFormula = bindPropertyFormula(formula, 1037, "day type");
    }

    /**
     * The property sets the format type of the month units.
     *
     * @param newMonthType the new month format type
     */
    public final void setMonthType(int newMonthType) {
        monthType = newMonthType;
    }

    /**
     * The property gets the format type of the month units.
     *
     * @return   the month format type
     */
    public final int getMonthType() {
        return monthType;
    }

    /**
     * The property sets the formula that represents the month format type.
     *
     * @param formula the formula returning the month format type
     */
    public final void setMonthTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(monthTypeFormula);
        monthTypeFormula = bindPropertyFormula(formula, 1036, "month type");
    }
    /**
     * The property gets the formula that represents the month format type.
     *
     * @return   the formula returning the month format type
     */
    public final FormulaField getMonthTypeFormula() {
        return monthTypeFormula;
    }
    /**
     * The property sets the format type of the year units.
     *
     * @param newYearType the new year format type
     */
    public final void setYearType(int newYearType) {
        yearType = newYearType;
    }

    /**
     * The property gets the format type of the year units.
     *
     * @return   the year format type
     */
    public final int getYearType() {
        return yearType;
    }

    /**
     * The property gets the formula that represents the year format type.
     *
     * @return   the formula returning the year format type
     */
    public final FormulaField getYearTypeFormula() {
        return yearTypeFormula;
    }

     /**
     * The property sets the formula that represents the year format type.
     *
     * @param formula the formula returning the year format type
     */
    public final void setYearTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(yearTypeFormula);
        yearTypeFormula = bindPropertyFormula(formula, 1035, "year type");
    }

    /**
     * The property gets the position of the day of week with respect to the date.
     *
     * @return   the position of the day of week with respect to the date
     */
    public final int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * The property sets the position of the day of week with respect to the date.
     *
     * @param newDayOfWeekPosition the new position of the day of week
     */
    public final void setDayOfWeekPosition(int newDayOfWeekPosition) {
        dayOfWeekPosition = newDayOfWeekPosition;
    }

    /**
     * The property gets the formula that represents the position of the day of week.
     *
     * @return   the formula returning the position of the day of week
     */
    public final FormulaField getDayOfWeekPositionFormula() {
        return dayOfWeekPositionFormula;
    }

     /**
     * The property sets the formula that represents the position of the day of week.
     *
     * @param formula the formula returning the position of the day of week
     */
    public final void setDayOfWeekPositionFormula(FormulaField formula) {
        FormulaField.clearFormula(dayOfWeekPositionFormula);
        dayOfWeekPositionFormula = bindPropertyFormula(formula, 1047, "day of week position");
    }

    /**
     * The property gets how the day of week is enclosed.
     *
     * @return   the enclosure type of the day of week
     */
    public final int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * The property sets how the day of week is enclosed.
     *
     * @param newDayOfWeekEnclosure the new enclosure type of the day of week
     */
    public final void setDayOfWeekEnclosure(int newDayOfWeekEnclosure) {
        dayOfWeekEnclosure = newDayOfWeekEnclosure;
    }
    /**
     * This property gets the formula that represents the enclosure type of the day of week.
     *
     * @return the formula returning the enclosure type of the day of week
     */
    public final FormulaField getDayOfWeekEnclosureFormula() {
        return dayOfWeekEnclosureFormula;
    }
    /**
     * The property sets the formula that represents the enclosure type of the day of week.
     *
     * @param formula the formula returning the enclosure type of the day of week
     */
    public final void setDayOfWeekEnclosureFormula(FormulaField formula) {
        FormulaField.clearFormula(dayOfWeekEnclosureFormula);
        dayOfWeekEnclosureFormula = bindPropertyFormula(formula, 1048, "day of week enclosure");
    }

    /**
     * The property sets the string separating the day of week from the date.
     *
     * @param newDayOfWeekSeparator the new string separating the day of week from the date
     */
    public final void setDayOfWeekSeparator(String newDayOfWeekSeparator) {
        dayOfWeekSeparator = newDayOfWeekSeparator;
    }

    /**
     * The property gets the string separating the day of week from the date.
     *
     * @return   the string separating the day of week from the date
     */
    public final String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }
    /**
     * This property sets the formula that represents the string separating the day of week from the date.
     *
     * @param formula the formula returning the string separating the day of week from the date
     */
    public final void setDayOfWeekSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(dayOfWeekSeparatorFormula);
        dayOfWeekSeparatorFormula = bindPropertyFormula(formula, 1046, "day of week separator");
    }
    /**
     * This property gets the formula that represents the string separating the day of week from the date.
     *
     * @return the formula returning the string separating the day of week from the date
     */
    public final FormulaField getDayOfWeekSeparatorFormula() {
        return dayOfWeekSeparatorFormula;
    }

    /**
     * The property gets the format type of the days of the week units.
     *
     * @return   the day of week format type
     */
    public final int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * The property sets the format type of the days of the week units.
     *
     * @param newDayOfWeekType the new day of week format type
     */
    public final void setDayOfWeekType(int newDayOfWeekType) {
        dayOfWeekType          = newDayOfWeekType;
    }

    /**
     * The property gets the formula that represents the day of week format type.
     *
     * @return   the formula returning the day of week format type
     */
    public final FormulaField getDayOfWeekTypeFormula() {
        return dayOfWeekTypeFormula;
    }

    /**
     * The property sets the formula that represents the day of week format type.
     *
     * @param formula the formula returning the day of week format type
     */
    public final void setDayOfWeekTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(dayOfWeekTypeFormula);
        dayOfWeekTypeFormula = bindPropertyFormula(formula, 1038, "day of week type");
    }

    /**
     * The property gets the order in which day, month, and year are formatted.
     *
     * @return   the order in which day, month, and year are formatted, a value from 0 to 2
     */
    public final int getDateOrder() {
        return dateOrder;
    }

    /**
     * The property sets the order in which day, month, and year are formatted.
     * Values outside the range 0 to 2 are ignored.
     *
     * @param newDateOrder  the order in which day, month, and year are formatted
     */
    public final void setDateOrder(int newDateOrder) {
        // Values outside 0 to 2 are dropped without any error, and the previous order is kept.
        if (newDateOrder < 0 || newDateOrder > 2)
            return;
        dateOrder = newDateOrder;
    }

    /**
     * The property gets the formula that represents the date order.
     *
     * @return   the formula returning the date order
     */
    public final FormulaField getDateOrderFormula() {
        return dateOrderFormula;
    }

     /**
     * The property sets the formula that represents the date order.
     *
     * @param formula the formula returning the date order
     */
    public final void setDateOrderFormula(FormulaField formula) {
        FormulaField.clearFormula(dateOrderFormula);
        dateOrderFormula = bindPropertyFormula(formula, 1034, "date order");
    }

    /**
     * The property gets date prefix separator.
     *
     * @return   the string for the separator that appears before the date
     */
    public final String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }

    /**
     * The property sets date prefix separator.
     *
     *@param s the string for the separator that appears before the date
     */
    public final void setDatePrefixSeparator(String s) {
        datePrefixSeparator = s;
    }

    /**
     * The property gets date prefix separator formula.
     *
     * @return   the formula for the separator that appears before the date
     */
    public final FormulaField getDatePrefixSeparatorFormula() {
        return datePrefixSeparatorFormula;
    }

    /**
     * The property sets date prefix separator formula.
     *
     *@param formula the formula for the separator that appears before the date
     */
    public final void setDatePrefixSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(datePrefixSeparatorFormula);
        datePrefixSeparatorFormula = bindPropertyFormula(formula, 1042, "date zero separator");
    }

    /**
     * The property gets first date separator.
     *
     * @return   the string for the separator that appears after the first unit of date
     */
    public final String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * The property sets first date separator.
     *
     *@param s the string for the separator that appears after the first unit of date
     */
    public final void setDateFirstSeparator(String s) {
        dateFirstSeparator = s;
    }

    /**
     * The property gets first date separator formula.
     *
     * @return   the formula for the separator that appears after the first unit of date
     */
    public final FormulaField getDateFirstSeparatorFormula() {
        return dateFirstSeparatorFormula;
    }

    /**
     * The property sets first date separator formula.
     *
     *@param formula the formula for the separator that appears after the first unit of date
     */
    public final void setDateFirstSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(dateFirstSeparatorFormula);
        dateFirstSeparatorFormula = bindPropertyFormula(formula, 1043, "date first separator");
    }

    /**
     * The property gets second date separator.
     *
     * @return   the string for the separator that appears after the second unit of date
     */
    public final String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * The property sets second date separator.
     *
     *@param s the string for the separator that appears after the second unit of date
     */
    public final void setDateSecondSeparator(String s) {
        dateSecondSeparator = s;
    }

    /**
     * The property gets second date separator formula.
     *
     * @return   the formula for the separator that appears after the second unit of date
     */
    public final FormulaField getDateSecondSeparatorFormula() {
        return dateSecondSeparatorFormula;
    }

    /**
     * The property sets second date separator formula.
     *
     *@param formula the formula for the separator that appears after the second unit of date
     */
    public final void setDateSecondSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(dateSecondSeparatorFormula);
        dateSecondSeparatorFormula = bindPropertyFormula(formula, 1044, "date second separator");
    }
    /**
     * The property gets final date separator.
     *
     * @return   the string for last separator that appears at the end of the date string
     */
    public final String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * The property sets final date separator.
     *
     *@param s the string for last separator that appears at the end of the date string.
     */
    public final void setDateSuffixSeparator(String s) {
        dateSuffixSeparator = s;
    }

    /**
     * The property gets final date separator formula.
     *
     * @return   the formula for last separator that appears at the end of the date string.
     */
    public final FormulaField getDateSuffixSeparatorFormula() {
        return dateSuffixSeparatorFormula;
    }

    /**
     * The property sets final date separator formula.
     *
     *@param formula the formula for last separator that appears at the end of the date string.
     */
    public final void setDateSuffixSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(dateSuffixSeparatorFormula);
        dateSuffixSeparatorFormula = bindPropertyFormula(formula, 1045, "date third separator");
    }

    /**
     * The property sets the order in which date and time are formatted.
     *
     * @param order   date time order
     */
    public final void setDateTimeOrder(int order) {
        dateTimeOrder = order;
    }

    /**
     * The property gets the order in which date and time are formatted.
     *
     * @return   date time order
     */
    public final int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**
     * The property sets the formula that represents the order in which date and time are formatted.
     *
     * @param formula the formula returning the date time order
     */
    public final void setDateTimeOrderFormula(FormulaField formula) {
        FormulaField.clearFormula(dateTimeOrderFormula);
        dateTimeOrderFormula = bindPropertyFormula(formula, 1058, "date time order");
    }

    /**
     * The property gets the formula that represents the order in which date and time are formatted.
     *
     * @return   the formula returning the date time order
     */
    public final FormulaField getDateTimeOrderFormula() {
        return dateTimeOrderFormula;
    }

    /**
     * The property sets the string that separates the date and time.
     *
     * @param separator   the string that separates date and time
     */
    public final void setDateTimeSeparator(String separator) {
        dateTimeSeparator = separator;
    }

    /**
     * The property gets the string that separates the date and time.
     * @return   the string that separates date and time
     */
    public final String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**
     * The property sets the formula that represents the string that separates the date and time.
     *
     * @param formula the formula returning the string separating date and time
     */
    public final void setDateTimeSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(dateTimeSeparatorFormula);
        // The date-time separator formula is bound under code 1059, the same code that
        // setDateTimePropertyFormula dispatches it under.
        dateTimeSeparatorFormula = bindPropertyFormula(formula, 1059, "date time separator");
    }

    /**
     * The property gets the formula that represents the string that separates the date and time.
     *
     * @return   the formula returning the string separating date and time
     */
    public final FormulaField getDateTimeSeparatorFormula() {
        return dateTimeSeparatorFormula;
    }

    /**
     * Gets the representation of a boolean display.
     *
     * @return   the display constant indicating yes/no, true/false ...
     */
    public final int getBooleanFormatOutputType() {
        return booleanFormatOutputType;
    }

    /**
     * Sets the representation of a boolean display.
     *
     * @param outputType  output type
     */
    public final void setBooleanFormatOutputType(int outputType) {
        booleanFormatOutputType = outputType;
    }

    /**
     * Sets the formula that represents the value that will determine how a boolean will be displayed.
     *
     * @param formula  the formula returning the boolean output type
     */
    public final void setBooleanFormatOutputTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(booleanFormatOutputTypeFormula);
        booleanFormatOutputTypeFormula = bindPropertyFormula(formula, 1060, "boolean output type");
    }

    /**
     * Gets the formula that represents the value that will determine how a boolean will be displayed.
     *
     * @return the formula returning the boolean output type
     */
    public final FormulaField getBooleanFormatTypeFormula() {
        return booleanFormatOutputTypeFormula;
    }

    /**
     * The property gets the position of the currency symbol.
     *
     * @return   the currency position
     */
    public int getCurrencyPosition() {
        return currencyPosition;
    }

    /**
     * The property sets the position of the currency symbol.
     *
     * @param newCurrencyPosition the new currency position
     */
    public final void setCurrencyPosition(int newCurrencyPosition) {
        currencyPosition = newCurrencyPosition;
        cachedFormat = null;
    }

    /**
     * This property gets the formula that represents the position of the currency symbol.
     *
     * @return   the formula returning the currency position
     */
    public final FormulaField getCurrencyPositionFormula() {
        return currencyPositionFormula;
    }

    /**
     * The property sets the formula that represents the position of the currency symbol.
     *
     * @param formula the formula returning the currency position
     */
    public final void setCurrencyPositionFormula(FormulaField formula) {
        FormulaField.clearFormula(currencyPositionFormula);
        currencyPositionFormula = bindPropertyFormula(formula, 1027, "currency position");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This property sets the currency symbol to be used in currency formatting.
     *
     * @param newCurrencySymbol the string containing the new currency symbol
     */
    public void setCurrencySymbol(String newCurrencySymbol) {
        currencySymbol = newCurrencySymbol;
        cachedFormat = null;
    }

    /**
     * This method gets the currency symbol to be used in currency formatting.
     *
     * @return   the symbol displayed in currency format for this field
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * The property sets the formula that represents the currency symbol.
     *
     * @param formula     the formula returning the currency symbol
     */
    public final void setCurrencySymbolFormula(FormulaField formula) {
        FormulaField.clearFormula(currencySymbolFormula);
        currencySymbolFormula = bindPropertyFormula(formula, 1030, "currency symbol");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property gets the formula that represents the currency symbol.
     *
     * @return   the formula returning the currency symbol
     */
    public final FormulaField getCurrencySymbolFormula() {
        return currencySymbolFormula;
    }

    /**
     * This property sets how the currency symbol is printed when formatting a number.
     *
     * @param newCurrencySymbolType the type for printing the currency symbol
     */
    public void setCurrencySymbolType(int newCurrencySymbolType) {
        currencySymbolType = newCurrencySymbolType;
        cachedFormat = null;
    }

    /**
     * The property gets how the currency symbol is printed when formatting a number.
     *
     * @return   the type for printing the currency symbol
     */
    public int getCurrencySymbolType() {
        return currencySymbolType;
    }

    /**
     * The property sets the formula that represents how the currency symbol is printed.
     *
     * @param formula the formula returning the currency symbol type
     */
    public final void setCurrencySymbolTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(currencySymbolTypeFormula);
        currencySymbolTypeFormula = bindPropertyFormula(formula, 1025, "currency symbol type");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property gets the formula that represents how the currency symbol is printed.
     *
     * @return   the formula returning the currency symbol type
     */
    public final FormulaField getCurrencySymbolTypeFormula() {
        return currencySymbolTypeFormula;
    }

    /**
     * This property sets whether the currency symbol will only be printed once on each page.
     *
     * @param newUseOneCurrencySymbolPerPage whether the currency symbol will only be printed once on each page
     */
    public final void setUseOneCurrencySymbolPerPage(boolean newUseOneCurrencySymbolPerPage) {
        useOneCurrencySymbolPerPage = newUseOneCurrencySymbolPerPage;
        cachedFormat = null;
    }

    /**
     * The property gets whether the currency symbol will only be printed once on each page.
     *
     * @return   whether the currency symbol will only be printed once on each page
     * @see #setUseOneCurrencySymbolPerPage
     */
    public final boolean getUseOneCurrencySymbolPerPage() {
        return useOneCurrencySymbolPerPage;
    }

    /**
     * The property sets the formula that represents whether the currency symbol will only be printed once on each page.
     *
     * @param formula  the formula returning whether the currency symbol will only be printed once on each page
     * @see #setUseOneCurrencySymbolPerPage
     */
    public final void setUseOneCurrencySymbolPerPageFormula(FormulaField formula) {
        FormulaField.clearFormula(useOneCurrencySymbolPerPageFormula);
        useOneCurrencySymbolPerPageFormula = bindPropertyFormula(formula, 1026, "use one currency symbol per page");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property gets the formula that represents whether the currency symbol will only be printed once on each page.
     *
     * @return   the formula returning whether the currency symbol will only be printed once on each page
     * @see #setUseOneCurrencySymbolPerPage
     */
    public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
        return useOneCurrencySymbolPerPageFormula;
    }

    /**
     * The property sets the number of decimal places to display in a field.
     *
     * @param newNDecimalPlaces  the number of decimal places to display in a field
     */
    public final void setNDecimalPlaces(int newNDecimalPlaces) {
        nDecimalPlaces = newNDecimalPlaces;
        cachedFormat = null;
    }

    /**
     * The property gets the number of decimal places to display in a field.
     *
     * @return   the number of decimal places to display in a field
     */
    public final int getNDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**
     * The property sets the formula that represents the number of decimal places to display in a field.
     *
     * @param formula the formula returning the number of decimal places
     */
    public final void setNDecimalPlacesFormula(FormulaField formula) {
        FormulaField.clearFormula(nDecimalPlacesFormula);
        nDecimalPlacesFormula = bindPropertyFormula(formula, 1023, "n decimal places");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents the number of decimal places to display in a field.
     *
     * @return   the formula returning the number of decimal places
     */
    public final FormulaField getNDecimalPlacesFormula() {
        return nDecimalPlacesFormula;
    }

    /**
     * The property gets the decimal separator symbol.
     *
     * @return   the decimal separator symbol
     */
    public final String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    /**
     * The property sets the decimal separator symbol.
     *
     * @param newDecimalSeparatorSymbol the new decimal separator symbol
     * @see #getDecimalSeparatorSymbolFormula
     */
    public final void setDecimalSeparatorSymbol(String newDecimalSeparatorSymbol) {
        decimalSeparatorSymbol = newDecimalSeparatorSymbol;
        cachedFormat = null;
    }

    /**
     * This property sets the formula that represents the decimal separator symbol.
     *
     * @param formula the formula returning the decimal separator symbol
     * @see #getDecimalSeparatorSymbolFormula
     */
    public final void setDecimalSeparatorSymbolFormula(FormulaField formula) {
        FormulaField.clearFormula(decimalSeparatorSymbolFormula);
        decimalSeparatorSymbolFormula = bindPropertyFormula(formula, 1029, "decimal separators symbol");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents the decimal separator symbol.
     *
     * @return   the formula returning the decimal separator symbol
     */
    public final FormulaField getDecimalSeparatorSymbolFormula() {
        return decimalSeparatorSymbolFormula;
    }

    /**
     * Sets the property indicating whether the sign of a number is reversed.
     *
     * @param reverseSign the property indicating whether the sign of a number is reversed
     */
    public final void setReverseSignForDisplay(boolean reverseSign) {
        reverseSignForDisplay = reverseSign;
        cachedFormat = null;
    }

    /**
     * Gets the property indicating whether the sign of a number is reversed for display.
     *
     * @return   true if the sign of the number is reversed when displaying the number.
     */
    public final boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * Gets the formula defining the property indicating whether the sign of a number is reversed.
     *
     * @return   the formula defining the property indicating whether the sign of a number is reversed
     */
    public final FormulaField getReverseSignForDisplayFormula() {
        return reverseSignForDisplayFormula;
    }
    /**
     * Sets the formula defining the property indicating whether the sign of a number is reversed.
     *
     * @param formula the formula defining the property indicating whether the sign of a number is reversed
     */
    public final void setReverseSignForDisplayFormula(FormulaField formula) {
        FormulaField.clearFormula(reverseSignForDisplayFormula);
        reverseSignForDisplayFormula = bindPropertyFormula(formula, 1032, "use reverse sign for display");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    //------------------
    /**
     * Sets the time, date and number format types either to their defaults or to the custom type.
     *
     * @param useSystemDefaults true to use the default format types
     * @deprecated set the format types directly
     */
    @Deprecated
    public final void setUseSystemDefaultFormat(boolean useSystemDefaults) {
        if (useSystemDefaults) {
            timeFormatType = timeDefaults.getInt(1001039);
            dateFormatType = dateDefaults.getInt(1039);
            numberFormatType = numberDefaults.getInt(1001040);
        } else {
            // The value 2 is the custom type for all three formats. getUseSystemDefaultFormat
            // reports false as soon as any one of the three format types is 2.
            timeFormatType = 2;
            dateFormatType = 2;
            numberFormatType = 2;
        }
    }

    /**
     * Returns true if none of the date, time and number format types is the custom type.
     *
     * @return   whether the default formats are used
     * @deprecated query the format types directly
     */
    @Deprecated
    public final boolean getUseSystemDefaultFormat() {
        int dateType = getDateFormatType();
        int timeType = getTimeFormatType();
        int numberType = getNumberFormatType();
        return dateType != 2
            && numberType != 2
            && timeType != 2;
    }

    /**
     * This property is ignored.
     *
     * @param formula ignored
     * @deprecated this property will be ignored
     */
    @Deprecated
    public final void setUseSystemDefaultFormatFormula(FormulaField formula) {
    }

    /**
     * This property is ignored.
     *
     * @return always null
     * @deprecated this property will be ignored
     */
    @Deprecated
    public final FormulaField getUseSystemDefaultFormatFormula() {
        return null;
    }


    /**
     * The property sets whether the field will be suppressed when the value of the field is zero.
     *
     * @param newSuppressIfZero whether the field will be suppressed when the value of the field is zero
     * @see #getSuppressIfZeroFormula
     */
    public final void setSuppressIfZero(boolean newSuppressIfZero) {
        suppressIfZero = newSuppressIfZero;
        cachedFormat = null;
    }

    /**
     * The property gets whether the field will be suppressed when the value of the field is zero.
     *
     * @return   whether the field will be suppressed when the value of the field is zero
     * @see AbstractValueElement#getSuppressIfZeroFormula
     */
    public final boolean getSuppressIfZero() {
        return suppressIfZero;
    }

    /**
     * The property sets the formula that represents whether the field will be suppressed when the value of the field is zero.
     *
     * @param formula the formula returning whether the field will be suppressed when zero
     * @see AbstractValueElement#getSuppressIfZeroFormula
     */
    public final void setSuppressIfZeroFormula(FormulaField formula) {
        FormulaField.clearFormula(suppressIfZeroFormula);
        suppressIfZeroFormula = bindPropertyFormula(formula, 1019, "suppress if zero");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property gets the formula that represents whether the field will be suppressed when the value of the field is zero.
     *
     * @return   the formula returning whether the field will be suppressed when zero
     */
    public final FormulaField getSuppressIfZeroFormula() {
        return suppressIfZeroFormula;
    }

    /**
     * The property sets whether a separator is used between groups of thousands, millions, etc.
     *
     * @param newUseThousandsSeparator   whether the thousands separator is used
     */
    public final void setUseThousandsSeparator(boolean newUseThousandsSeparator) {
        useThousandsSeparator = newUseThousandsSeparator;
        cachedFormat = null;
    }

    /**
     * The property gets whether a separator is used between groups of thousands, millions, etc.
     *
     * @return   whether the thousands separator is used
     */
    public final boolean getUseThousandsSeparator() {
        return useThousandsSeparator;
    }
    /**
     * The property sets the formula that represents whether the thousands separator is used.
     *
     * @param formula the formula returning whether the thousands separator is used
     * @see AbstractValueElement#getUseThousandsSeparatorFormula
     */
    public final void setUseThousandsSeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(useThousandsSeparatorFormula);
        useThousandsSeparatorFormula = bindPropertyFormula(formula, 1021, "use thousand separators");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * The property gets the formula that represents whether the thousands separator is used.
     *
     * @return   the formula returning whether the thousands separator is used
     */
    public final FormulaField getUseThousandsSeparatorFormula() {
        return useThousandsSeparatorFormula;
    }

    /**
     * The property sets the thousands separator symbol.
     *
     * @param newThousandsSeparatorSymbol the new thousands separator symbol
     * @see AbstractValueElement#getThousandsSeparatorSymbol
     */
    public final void setThousandsSeparatorSymbol(String newThousandsSeparatorSymbol) {
        thousandsSeparatorSymbol = newThousandsSeparatorSymbol;
        cachedFormat = null;
    }

    /**
     * The property gets the thousands separator symbol.
     *
     * @return   the thousands separator symbol
     * @see AbstractValueElement#setThousandsSeparatorSymbolFormula
     */
    public final String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    /**
     * The property sets the formula that represents the symbol used to separate a thousands group from the next group.
     *
     * @param formula the formula returning the thousands separator symbol
     * @see AbstractValueElement#getThousandsSeparatorSymbol
     * @see AbstractValueElement#getThousandsSeparatorSymbolFormula
     */
    public final void setThousandsSeparatorSymbolFormula(FormulaField formula) {
        FormulaField.clearFormula(thousandsSeparatorSymbolFormula);
        thousandsSeparatorSymbolFormula = bindPropertyFormula(formula, 1028, "thousand separators symbol");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents the symbol used to separate a thousands group from the next group.
     *
     * @return   the formula returning the thousands separator symbol
     * @see #getThousandsSeparatorSymbol
     * @see #setThousandsSeparatorSymbolFormula
     */
    public final FormulaField getThousandsSeparatorSymbolFormula() {
        return thousandsSeparatorSymbolFormula;
    }

    /**
     * The property sets the rounding digits.
     *
     * @param newRoundingDigits  the new rounding digits
     * @deprecated use setRounding(int)
     */
    @Deprecated
    public final void setRoundingDigits(int newRoundingDigits) {
        rounding = newRoundingDigits;
    }

    /**
     * This method gets the rounding digits.
     *
     * @return the rounding digits
     * @deprecated use getRounding()
     */
    @Deprecated
    public final int getRoundingDigits() {
        return rounding;
    }

    /**
     * This property sets the rounding type, which is the rounding value shifted by 11.
     *
     * @param newRoundingType the rounding type
     * @deprecated use setRounding(int)
     */
    @Deprecated
    public final void setRoundingType(int newRoundingType) {
        // The legacy rounding type is offset by 11 from the stored rounding. For example, a type
        // of 9 is stored as -2, and -2 is read back as 9.
        rounding = newRoundingType - 11;
    }

    /**
     * This method gets the rounding type, which is the rounding value shifted by 11.
     *
     * @return      the rounding type
     * @deprecated use getRounding()
     */
    @Deprecated
    public final int getRoundingType() {
        return rounding + 11;
    }

    /**
     * This property sets the rounding that will be applied to numbers.
     *
     * @param newRoundingType the rounding that will be applied to numbers
     */
    public void setRounding(int newRoundingType) {
        rounding = newRoundingType;
        cachedFormat = null;
    }

    /**
     * This method gets the rounding that will be applied to numbers.
     *
     * @return      the rounding that will be applied to numbers
     * @see #setRounding
     */
    public int getRounding() {
        return rounding;
    }

    /**
     * This property sets the formula that represents the rounding that will be applied to numbers.
     *
     * @param formula the formula returning the rounding
     */
    public void setRoundingFormula(FormulaField formula) {
        FormulaField.clearFormula(roundingFormula);
        roundingFormula = bindPropertyFormula(formula, 1024, "rounding type");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents the rounding that will be applied to numbers.
     *
     * @return the formula returning the rounding
     * @see #getRounding
     * @see #setRoundingFormula
     */
    public FormulaField getRoundingFormula() {
        return roundingFormula;
    }

    /**
     * This property sets the formula that represents the rounding that will be applied to numbers.
     *
     * @param formula the formula returning the rounding
     * @deprecated use setRoundingFormula(FormulaField)
     */
    @Deprecated
    public final void setRoundingTypeFormula(FormulaField formula) {
        setRoundingFormula(formula);
    }

    /**
     * This method gets the formula that represents the rounding that will be applied to numbers.
     *
     * @return   the formula returning the rounding
     * @deprecated use getRoundingFormula()
     */
    @Deprecated
    public final FormulaField getRoundingTypeFormula() {
        return getRoundingFormula();
    }

  /**
   * This property defines the rounding mode.
   * @param newRoundingMode the new rounding Mode.
   * @see java.math.RoundingMode
   */
  public final void setRoundingMode( int newRoundingMode )
  {
    roundingMode = newRoundingMode;
    cachedFormat = null;
  }

  /**
   * This property defines the rounding mode.
   *
   * @return the rounding mode.
   * @see java.math.RoundingMode
   */
  public final int getRoundingMode()
  {
    return roundingMode;
  }

  /**
   * This property sets the Formula that should be used to evaluate the rounding mode.
   *
   * @param formula a Formula by which the rounding mode should be determined.
   */
  public final void setRoundingModeFormula(FormulaField formula)
  {
    FormulaField.clearFormula(roundingModeFormula);
    roundingModeFormula = bindPropertyFormula(formula, 2024, "rounding mode");
    cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
  }

  /**
   * This property gets the Formula that should be used to evaluate the rounding mode.
   *
   * @return the Formula for the current roundingMode
   */
  public final FormulaField getRoundingModeFormula()
  {
    return roundingModeFormula;
  }

    /**
     * This property sets how negative numbers should be printed.
     *
     * @param newNegativeType the type detailing how negative numbers should be printed
     */
    public void setNegativeType(int newNegativeType) {
        negativeType = newNegativeType;
        cachedFormat = null;
    }

    /**
     * This property gets how negative numbers should be printed.
     *
     * @return the type detailing how negative numbers should be printed
     */
    public int getNegativeType() {
        return negativeType;
    }

    /**
     * This method sets the formula that represents how negative numbers should be printed.
     *
     * @param formula the formula returning the negative type
     * @see #getNegativeTypeFormula
     */
    public void setNegativeTypeFormula(FormulaField formula) {
        FormulaField.clearFormula(negativeTypeFormula);
        negativeTypeFormula = bindPropertyFormula(formula, 1020, "negative type");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents how negative numbers should be printed.
     *
     * @return   the formula returning the negative type
     * @see #setNegativeTypeFormula
     */
    public FormulaField getNegativeTypeFormula() {
        return negativeTypeFormula;
    }

    /**
     * This property sets whether numbers less than one (such as 0.12) will have leading zeros printed.
     *
     * @param newUseLeadingZero whether numbers less than one will have leading zeros printed
     * @see #getUseLeadingZeroFormula
     */
    public final void setUseLeadingZero(boolean newUseLeadingZero) {
        useLeadingZero = newUseLeadingZero;
        cachedFormat = null;
    }

    /**
     * This property gets whether numbers less than one (such as 0.12) will have leading zeros printed.
     *
     * @return   whether numbers less than one will have leading zeros printed
     * @see #setUseLeadingZeroFormula
     */
    public final boolean getUseLeadingZero() {
        return useLeadingZero;
    }

    /**
     * This property sets the formula that represents whether numbers less than one will have leading zeros printed.
     *
     * @param formula the formula returning whether leading zeros are printed
     * @see #getUseLeadingZero
     */
    public final void setUseLeadingZeroFormula(FormulaField formula) {
        FormulaField.clearFormula(useLeadingZeroFormula);
        useLeadingZeroFormula = bindPropertyFormula(formula, 1022, "use leading zero");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }

    /**
     * This method gets the formula that represents whether numbers less than one will have leading zeros printed.
     *
     * @return   the formula returning whether leading zeros are printed
     * @see #setUseLeadingZero
     */
    public final FormulaField getUseLeadingZeroFormula() {
        return useLeadingZeroFormula;
    }

    /**
     * The property sets a string value that will be substituted if there is a numeric field with a value of zero.
     * @param newZeroValueString the new zero value string
     */
    public final void setZeroValueString(String newZeroValueString) {
        zeroValueString = newZeroValueString;
    }

    /**
     * This method gets a string value that will be substituted if there is a numeric field with a value of zero.
     *
     * @return   a string value that will be substituted if there is a numeric field with a value of zero
     */
    public final String getZeroValueString() {
        return zeroValueString;
    }

    /**
     * The property sets the language for the numerals.
     * The value -1 uses the setting of the engine.
     *
     * @param language the language for the numerals
     */
    public final void setNumeralLanguage(int language) {
        this.numeralLanguage = language;
    }

    /**
     * This property gets the language for the numerals.
     *
     * @return   the language for the numerals, or -1 for the setting of the engine
     */
    public final int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * This method sets whether the contents of this field may be clipped if it falls outside of the available printing area.
     *
     * @param allowFieldClipping the allow field clipping property
     */
    public final void setAllowFieldClipping(boolean allowFieldClipping) {
        this.allowFieldClipping = allowFieldClipping;
    }

    /**
     * This method gets whether the contents of this field may be clipped if it falls outside of the available printing area.
     *
     * @return   the allow field clipping property
     */
    public final boolean isAllowFieldClipping() {
        return allowFieldClipping;
    }

    /**
     * This property sets the allow field clipping formula.
     *
     * @param formula the formula returning whether the field may be clipped
     */
    public final void setAllowFieldClippingFormula(FormulaField formula) {
        FormulaField.clearFormula(allowFieldClippingFormula);
        allowFieldClippingFormula = bindPropertyFormula(formula, 1031, "allow field clipping");
    }

    /**
     * This property gets the allow field clipping formula.
     *
     * @return   the formula returning whether the field may be clipped
     */
    public final FormulaField getAllowFieldClippingFormula() {
        return allowFieldClippingFormula;
    }

    /**
     * This Method gets the string that separates the currency symbol from the number.
     *
     * @return the currency separator
     */
    public final String getCurrencySeparator() {
        return currencySeparator;
    }

    /**
     * This Method sets the string that separates the currency symbol from the number.
     * The default is " ".
     *
     * @param notation the currency separator
     */
    public final void setCurrencySeparator(String notation) {
        currencySeparator = notation;
        cachedFormat = null;
    }

    /**
     * This property gets the formula that represents the currency separator.
     * @return   the formula returning the currency separator
     */
    public final FormulaField getCurrencySeparatorFormula() {
        return currencySeparatorFormula;
    }

    /**
     * This method sets the formula that represents the currency separator.
     *
     * @param formula the formula returning the currency separator
     */
    public final void setCurrencySeparatorFormula(FormulaField formula) {
        FormulaField.clearFormula(currencySeparatorFormula);
        currencySeparatorFormula = bindPropertyFormula(formula, 1303, "currency separator");
        cachedFormat = null; numberFormatState = DEPENDS_UNKNOWN;
    }
    //--------- End JavaBeans methods -----------

    /**
     * Formats a value with the format properties of this element.
     * <P>Note: This method formats null values as a zero length string.</P>
     * @param context the engine context
     * @param value the object to be formatted
     * @return String containing the formatted value
     */
    String formatValue(EngineContext context, Object value) {
        // An array value is formatted through its first element only. An empty array gives an
        // empty string, the same result as a null value.
        if (value instanceof Object[]) {
            if (((Object[])value).length > 0)
                value = ((Object[])value)[0];
            else
                return "";
        }
        if (value == null) return "";

        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            // replace negative zero
            if (d == 0 && Double.doubleToLongBits(d) != 0) {
                d = 0;
                value = new Double(0);
            }
            // The && binds tighter than the ||, so NaN is always formatted as an empty string,
            // whether or not suppress-if-zero is set. A zero value is blanked only when
            // suppress-if-zero resolves to true.
            if (resolveSuppressIfZero(context) && (d == 0) ||
                Double.isNaN(d))
                return "";
            return createNumberFormat().format(value);
        } else if (value instanceof Time)
            return getTimeFormat(context).format(value);
        else if (value instanceof Date)
            return getDateFormat(context).format(value);
        else if (value instanceof java.util.Date) {
            switch (resolveDateTimeOrder(context)) {
            case 0: // date before time
                // A date-time value that belongs to a group area field is printed as a date only
                // when the group reports a section-printed code from 0 to 7. Any other code falls
                // through to the full date and time output.
                if ((type == 36
                     && parentField.type == 12)) { // the value of a group area field
                    // do not use time format, if the section only prints the date
                    switch (parentField.getGroup().getSectionWillBePrinted()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat(context).format(value);
                    default:
                        break;
                    } // switch
                }
                return getDateFormat(context).format(value) +
                    resolveDateTimeSeparator(context) +
                    getTimeFormat(context).format(value);
            case 1: // time before date
                // This is the same date-only rule as in the date-before-time case, but here the
                // time would otherwise come first.
                if ((type == 36
                     && parentField.type == 12)) { // the value of a group area field
                    // do not use time format, if the section only prints the date
                    switch (parentField.getGroup().getSectionWillBePrinted()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat(context).format(value);
                    default:
                        break;
                    } // switch
                }
                return getTimeFormat(context).format(value) +
                    resolveDateTimeSeparator(context) +
                    getDateFormat(context).format(value);
            case 2: // date only
                return getDateFormat(context).format(value);
            case 3: // time only
                return getTimeFormat(context).format(value);
            // A dateTimeOrder outside 0 to 3 falls out of the switch, and the value is then
            // printed with String.valueOf.
            default:
                break;
            }
        } else if (value instanceof byte[]) {
            // The byte array is decoded with the platform default charset.
            return new String((byte[])value);
        } else if (value instanceof Boolean) {
            Locale loc = context.locale;
            boolean b = ((Boolean)value).booleanValue();
            switch (resolveBooleanOutputType(context)) {
            case 0 :
                return b ? (LocalizedMessages.getMsg(loc, "True")) : (LocalizedMessages.getMsg(loc, "False"));
            case 1 :
                return b ? (LocalizedMessages.getMsg(loc, "T")) : (LocalizedMessages.getMsg(loc, "F"));
            case 2 :
                return b ? (LocalizedMessages.getMsg(loc, "Yes")) : (LocalizedMessages.getMsg(loc, "No"));
            case 3 :
                return b ? (LocalizedMessages.getMsg(loc, "Y")) : (LocalizedMessages.getMsg(loc, "N"));
            case 4 :
                return b ? "1" : "0";
            // A boolean output type outside 0 to 4 falls through to String.valueOf, which gives
            // "true" or "false".
            default:
                break;
            }
        } else if (value instanceof FormulaRange) {
            FormulaRange range = (FormulaRange)value;
            // A range whose two ends are both dates is first offered to the report's range
            // formatter. If that formatter returns null, the generic from-to text below is used.
            if (range.from instanceof java.util.Date && range.to instanceof java.util.Date) {
                String date = context.getReportSettings().getRangeFormatter().formatDateRange(range);
                if (date != null) {
                    return date;
                }
            }
            // Each end of the range is formatted recursively. This means nested arrays and null
            // ends follow the same rules as a top-level value.
            String from = formatValue(context, range.getFrom());
            String to = formatValue(context, range.getTo());
            // An excluded limit is marked with an underscore next to "to". For example, a range
            // that includes its low limit but excludes its high limit gives "1 to_ 5".
            String sign = (range.isLowLimitIncluded() ? " " : " _") + "to" + (range.isHighLimitIncluded() ? " " : "_ ");
            return from + sign + to;
        }

        return String.valueOf(value);
    }

    private Format cachedFormat;
    private int numberFormatState = 0;
    private final static int DEPENDS_UNKNOWN = 0;
    private final static int DEPENDS_NO = 1;
    private final static int DEPENDS_YES = 2;

    /**
     * Creates a number format from the characteristics set in this field. Caches the result if no
     * property depends on a formula.
     *
     * @return    a number format from the characteristics set in this field
     */
    private final Format createNumberFormat() {

        RenderState state = RenderSessionHolder.getSession();
        EngineContext context = RenderSessionHolder.getSession().getEngineContext();
        int currentPage = context.currentPage;

        boolean useOneCurrencySymbolPerPage = PropertyFormulaResolver.resolveBoolean(
            useOneCurrencySymbolPerPageFormula,
            this.useOneCurrencySymbolPerPage,
            parentField);

        String help = PropertyFormulaResolver.resolveString(
            currencySymbolFormula,
            currencySymbol,
            parentField);

        // When the symbol is limited to one per page, the cached format is dropped on every call.
        // Whether the symbol is shown depends on the current page, so a cached format could carry
        // a symbol that should now be blank.
        if (useOneCurrencySymbolPerPage) {
            cachedFormat = null;
            // Once the print tracker reports this element as already printed on the current page,
            // the currency symbol passed to the factory is replaced by an empty string.
            if (state.getPrintTracker(this).isAlreadyPrintedOnPage(currentPage))
                help = ""; // the currency symbol was already printed on this page
        }

        // A value type that is zero or negative is replaced by the value type of the underlying
        // field. This happens before the factory calls below, which pass parentField.valueType.
        if ((parentField != null) && (parentField.valueType <= 0) && (parentField.getField() != null))
            parentField.valueType = parentField.getField().valueType;

        // This scan runs once and its result is kept. Every property-formula setter resets the
        // state to DEPENDS_UNKNOWN, so adding or removing a formula makes the next call scan
        // again.
        if (numberFormatState == DEPENDS_UNKNOWN) {
            if (numberFormatTypeFormula == null && suppressIfZeroFormula == null
                && negativeTypeFormula == null && useThousandsSeparatorFormula == null
                && useLeadingZeroFormula == null && nDecimalPlacesFormula == null
                && roundingFormula == null && roundingModeFormula == null
                && currencySymbolTypeFormula == null && useOneCurrencySymbolPerPageFormula == null
                && currencyPositionFormula == null && thousandsSeparatorSymbolFormula == null
                && decimalSeparatorSymbolFormula == null && currencySymbolFormula == null
                && allowFieldClippingFormula == null && reverseSignForDisplayFormula == null
                && currencySeparatorFormula == null)
                numberFormatState = DEPENDS_NO;
            else
                numberFormatState = DEPENDS_YES;
        }

        int nl = numeralLanguage == -1 ? context.numeralLanguage : numeralLanguage;
        // With no property formulas, the built format is reused on later calls. Every plain setter
        // clears cachedFormat so that a changed property is picked up.
        if (numberFormatState == DEPENDS_NO) {
            if (cachedFormat != null)
                return cachedFormat;
            // The cached path passes the raw rounding field, while the formula path goes through
            // resolveRounding, which negates the value around the formula evaluation.
            cachedFormat = FormatFactory.createNumberFormat(
                context.numberLocale,
                getNumberFormatType(),
                this.suppressIfZero,
                this.negativeType,
                this.useThousandsSeparator,
                this.useLeadingZero,
                this.nDecimalPlaces,
                this.rounding,
                this.roundingMode,
                this.currencySymbolType,
                this.useOneCurrencySymbolPerPage,
                this.currencyPosition,
                this.thousandsSeparatorSymbol,
                this.decimalSeparatorSymbol,
                help, // currency symbol
                this.currencySeparator,
                this.parentField.valueType,
                this.zeroValueString,
                this.reverseSignForDisplay,
                nl);
        } else {

            int nfType = PropertyFormulaResolver.resolveInt(
                numberFormatTypeFormula,
                this.numberFormatType,
                parentField);
            boolean zeroSupp = PropertyFormulaResolver.resolveBoolean(
                suppressIfZeroFormula,
                this.suppressIfZero,
                parentField);
            int negType = PropertyFormulaResolver.resolveInt(
                negativeTypeFormula,
                this.negativeType,
                parentField);
            boolean thouSep = PropertyFormulaResolver.resolveBoolean(
                useThousandsSeparatorFormula,
                this.useThousandsSeparator,
                parentField);
            boolean leadZeros = PropertyFormulaResolver.resolveBoolean(
                useLeadingZeroFormula,
                this.useLeadingZero,
                parentField);
            int decPlaces = PropertyFormulaResolver.resolveInt(
                nDecimalPlacesFormula,
                this.nDecimalPlaces,
                parentField);

            // Rounding is resolved through the negating helper and not through a plain resolveInt
            // like its neighbours.
            int round = resolveRounding(context);

            int roundMode = PropertyFormulaResolver.resolveInt(
                roundingModeFormula,
                this.roundingMode,
                parentField);

            int curType = PropertyFormulaResolver.resolveInt(
                currencySymbolTypeFormula,
                this.currencySymbolType,
                parentField);

            int curPos = PropertyFormulaResolver.resolveInt(
                currencyPositionFormula,
                this.currencyPosition,
                parentField);

            String thouSymbol = PropertyFormulaResolver.resolveString(
                thousandsSeparatorSymbolFormula,
                this.thousandsSeparatorSymbol,
                parentField);

            String decSymbol = PropertyFormulaResolver.resolveString(
                decimalSeparatorSymbolFormula,
                this.decimalSeparatorSymbol,
                parentField);

            String curSeparator = PropertyFormulaResolver.resolveString(
                currencySeparatorFormula,
                this.currencySeparator,
                parentField);

            boolean revSignDisp = PropertyFormulaResolver.resolveBoolean(
                reverseSignForDisplayFormula,
                this.reverseSignForDisplay,
                parentField);

            cachedFormat = FormatFactory.createNumberFormat(
                context.numberLocale,
                nfType,
                zeroSupp,
                negType,
                thouSep,
                leadZeros,
                decPlaces,
                round,
                roundMode,
                curType,
                useOneCurrencySymbolPerPage,
                curPos,
                thouSymbol,
                decSymbol,
                help, // the user defined currency symbol
                curSeparator,
                parentField.valueType,
                this.zeroValueString,
                revSignDisp,
                nl);
        }

        return cachedFormat;
    }

    /**
     * The cached time format, used if no time property depends on a formula.
     */
    private DateFormat cachedTimeFormat;

    private int timeFormatState = DEPENDS_UNKNOWN;

    /**
     * This method retrieves the time format used in this Field.
     *
     * @param context the engine context
     * @return the time format
     */
    final DateFormat getTimeFormat(EngineContext context) {
        // The state is computed once from the ten time property formulas. It decides whether the
        // time format can be cached.
        if (timeFormatState == DEPENDS_UNKNOWN) {
            if (timeBaseFormula == null && amPmOrderFormula == null && hourTypeFormula == null && minuteTypeFormula == null && secondTypeFormula == null
                && hourMinuteSeparatorFormula == null && minuteSecondSeparatorFormula == null && amStringFormula == null && pmStringFormula == null
                && timeFormatTypeFormula == null)
                timeFormatState = DEPENDS_NO;
            else
                timeFormatState = DEPENDS_YES;
        }

        // A numeral language of -1 means this element has no language of its own, so the engine
        // context's language is used.
        int nl = numeralLanguage == -1 ? context.numeralLanguage : numeralLanguage;
        if (timeFormatState == DEPENDS_NO) {
            if (cachedTimeFormat != null)
                return cachedTimeFormat;
            cachedTimeFormat = FormatFactory.createTimeFormat(context.locale, timeFormatType, timeBase, amPmOrder, hourType, minuteType, secondType,
                hourMinuteSeparator, minuteSecondSeparator, amString, pmString, nl, context.getTimeZone());
        } else {
            // A new time format is built on every call here, because each formula may give a
            // different result for each record.
            cachedTimeFormat = FormatFactory.createTimeFormat(context.locale, PropertyFormulaResolver.resolveInt(timeFormatTypeFormula, this.timeFormatType, parentField),
                PropertyFormulaResolver.resolveInt(timeBaseFormula, timeBase, parentField), PropertyFormulaResolver.resolveInt(amPmOrderFormula, amPmOrder, parentField), PropertyFormulaResolver.resolveInt(hourTypeFormula, hourType, parentField),
                PropertyFormulaResolver.resolveInt(minuteTypeFormula, minuteType, parentField), PropertyFormulaResolver.resolveInt(secondTypeFormula, secondType, parentField),
                PropertyFormulaResolver.resolveString(hourMinuteSeparatorFormula, hourMinuteSeparator, parentField), PropertyFormulaResolver.resolveString(minuteSecondSeparatorFormula, minuteSecondSeparator, parentField),
                PropertyFormulaResolver.resolveString(amStringFormula, amString, parentField), PropertyFormulaResolver.resolveString(pmStringFormula, pmString, parentField), nl, context.getTimeZone());
        }
        return cachedTimeFormat;
    }

    /**
     * The cached date format, used if no date property depends on a formula.
     */
    private DateFormat cachedDateFormat;

    private int dateFormatState = DEPENDS_UNKNOWN;

    /**
     * This method retrieves the date format used in this Field.
     *
     * @param context the engine context
     * @return the date format
     */
    final DateFormat getDateFormat(EngineContext context) {
        // The state is computed once from the fifteen date property formulas. Unlike the number
        // setters, the date and time formula setters shown here do not reset this state.
        if (dateFormatState == DEPENDS_UNKNOWN) {
            if (dateOrderFormula == null && yearTypeFormula == null && monthTypeFormula == null && dayTypeFormula == null && dayOfWeekTypeFormula == null
                && dateFormatTypeFormula == null && dateEraTypeFormula == null && dateCalendarTypeFormula == null && datePrefixSeparatorFormula == null
                && dateFirstSeparatorFormula == null && dateSecondSeparatorFormula == null && dateSuffixSeparatorFormula == null
                && dayOfWeekSeparatorFormula == null && dayOfWeekPositionFormula == null && dayOfWeekEnclosureFormula == null)
                dateFormatState = DEPENDS_NO;
            else
                dateFormatState = DEPENDS_YES;
        }
        int nl = numeralLanguage == -1 ? context.numeralLanguage : numeralLanguage;
        if (dateFormatState == DEPENDS_NO) {
            if (cachedDateFormat != null)
                return cachedDateFormat;
            cachedDateFormat = FormatFactory.createDateFormat(context.locale, dateOrder, yearType, monthType, dayType, dayOfWeekType,
                dateFormatType, dateEraType, dateCalendarType, datePrefixSeparator, dateFirstSeparator, dateSecondSeparator, dateSuffixSeparator,
                dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure, nl, context.getTimeZone());
        } else {
            cachedDateFormat = FormatFactory.createDateFormat(context.locale, PropertyFormulaResolver.resolveInt(dateOrderFormula, dateOrder, parentField),
                PropertyFormulaResolver.resolveInt(yearTypeFormula, yearType, parentField), PropertyFormulaResolver.resolveInt(monthTypeFormula, monthType, parentField), PropertyFormulaResolver.resolveInt(dayTypeFormula, dayType, parentField),
                PropertyFormulaResolver.resolveInt(dayOfWeekTypeFormula, dayOfWeekType, parentField), PropertyFormulaResolver.resolveInt(dateFormatTypeFormula, this.dateFormatType, parentField),
                PropertyFormulaResolver.resolveInt(dateEraTypeFormula, dateEraType, parentField), PropertyFormulaResolver.resolveInt(dateCalendarTypeFormula, dateCalendarType, parentField),
                PropertyFormulaResolver.resolveString(datePrefixSeparatorFormula, datePrefixSeparator, parentField), PropertyFormulaResolver.resolveString(dateFirstSeparatorFormula, dateFirstSeparator, parentField),
                PropertyFormulaResolver.resolveString(dateSecondSeparatorFormula, dateSecondSeparator, parentField), PropertyFormulaResolver.resolveString(dateSuffixSeparatorFormula, dateSuffixSeparator, parentField),
                PropertyFormulaResolver.resolveString(dayOfWeekSeparatorFormula, dayOfWeekSeparator, parentField), PropertyFormulaResolver.resolveInt(dayOfWeekPositionFormula, dayOfWeekPosition, parentField),
                PropertyFormulaResolver.resolveInt(dayOfWeekEnclosureFormula, dayOfWeekEnclosure, parentField), nl, context.getTimeZone());
        }
        return cachedDateFormat;
    }

    // the value is negated before and after the evaluation
    private final int resolveNegatedInt(EngineContext context, FormulaField field, int intValue, Field parentField) {
        return -PropertyFormulaResolver.resolveInt(field, -intValue, parentField);
    }

    final int resolveRounding(EngineContext context) {
        return resolveNegatedInt(context, roundingFormula, rounding, parentField);
    }

    final boolean resolveAllowFieldClipping(EngineContext context) {
        return PropertyFormulaResolver.resolveBoolean(allowFieldClippingFormula, allowFieldClipping, parentField);
    }

    final boolean resolveSuppressIfZero(EngineContext context) {
        return PropertyFormulaResolver.resolveBoolean(suppressIfZeroFormula, suppressIfZero, parentField);
    }

    final int resolveDateTimeOrder(EngineContext context) {
        return PropertyFormulaResolver.resolveInt(dateTimeOrderFormula, dateTimeOrder, parentField);
    }

    final String resolveDateTimeSeparator(EngineContext context) {
        return PropertyFormulaResolver.resolveString(dateTimeSeparatorFormula, dateTimeSeparator, parentField);
    }

    final int resolveBooleanOutputType(EngineContext context) {
        return PropertyFormulaResolver.resolveInt(booleanFormatOutputTypeFormula, booleanFormatOutputType, parentField);
    }

    final int resolveCurrencySymbolType(EngineContext context) {
        return PropertyFormulaResolver.resolveInt(currencySymbolTypeFormula, currencySymbolType, parentField);
    }

    final boolean resolveUseOneCurrencySymbolPerPage(EngineContext context) {
        return PropertyFormulaResolver.resolveBoolean(useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage, parentField);
    }

   /**
    * Sets a date time property formula by its property code.
    * @param code the property code
    * @param field the formula
    */
   final void setDateTimePropertyFormula(int code, Field field) {
      switch (code) {
         case 1058:
            setDateTimeOrderFormula((FormulaField) field);
            break;
         case 1059:
            setDateTimeSeparatorFormula((FormulaField) field);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a time property formula by its property code.
    * @param code the property code
    * @param field the formula
    */
   final void setTimePropertyFormula(int code, Field field) {
      switch (code) {
         case 1049:
            setTimeBaseFormula((FormulaField) field);
            break;
         case 1050:
            setAmPmOrderFormula((FormulaField) field);
            break;
         case 1051:
            setHourTypeFormula((FormulaField) field);
            break;
         case 1052:
            setMinuteTypeFormula((FormulaField) field);
            break;
         case 1053:
            setSecondTypeFormula((FormulaField) field);
            break;
         case 1054:
            setHourMinuteSeparatorFormula((FormulaField) field);
            break;
         case 1055:
            setMinuteSecondSeparatorFormula((FormulaField) field);
            break;
         case 1056:
            setAmStringFormula((FormulaField) field);
            break;
         case 1057:
            setPmStringFormula((FormulaField) field);
            break;
         case 1001039:
            setTimeFormatTypeFormula((FormulaField) field);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a boolean property formula by its property code.
    * @param code the property code
    * @param field the formula
    */
   final void setBooleanPropertyFormula(int code, Field field) {
      switch (code) {
         case 1060:
            setBooleanFormatOutputTypeFormula((FormulaField) field);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a number property formula by its property code.
    * @param code the property code
    * @param field the formula
    */
   final void setNumberPropertyFormula(int code, Field field) {
      switch (code) {
         case 1019:
            setSuppressIfZeroFormula((FormulaField) field);
            break;
         case 1020:
            setNegativeTypeFormula((FormulaField) field);
            break;
         case 1021:
            setUseThousandsSeparatorFormula((FormulaField) field);
            break;
         case 1022:
            setUseLeadingZeroFormula((FormulaField) field);
            break;
         case 1023:
            setNDecimalPlacesFormula((FormulaField) field);
            break;
         case 1024:
            setRoundingFormula((FormulaField) field);
            break;
         case 1025:
            setCurrencySymbolTypeFormula((FormulaField) field);
            break;
         case 1026:
            setUseOneCurrencySymbolPerPageFormula((FormulaField) field);
            break;
         case 1027:
            setCurrencyPositionFormula((FormulaField) field);
            break;
         case 1028:
            setThousandsSeparatorSymbolFormula((FormulaField) field);
            break;
         case 1029:
            setDecimalSeparatorSymbolFormula((FormulaField) field);
            break;
         case 1030:
            setCurrencySymbolFormula((FormulaField) field);
            break;
         case 1031:
            setAllowFieldClippingFormula((FormulaField) field);
            break;
         case 1032:
            setReverseSignForDisplayFormula((FormulaField) field);
            break;
         case 1303:
            setCurrencySeparatorFormula((FormulaField) field);
            break;
         case 1001040:
            setNumberFormatTypeFormula((FormulaField) field);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a date property formula by its property code.
    * @param code the property code
    * @param field the formula
    */
   final void setDatePropertyFormula(int code, Field field) {
      switch (code) {
         case 1034:
            setDateOrderFormula((FormulaField) field);
            break;
         case 1035:
            setYearTypeFormula((FormulaField) field);
            break;
         case 1036:
            setMonthTypeFormula((FormulaField) field);
            break;
         case 1037:
            setDayTypeFormula((FormulaField) field);
            break;
         case 1038:
            setDayOfWeekTypeFormula((FormulaField) field);
            break;
         case 1039:
            setDateFormatTypeFormula((FormulaField) field);
            break;
         case 1040:
            setDateEraTypeFormula((FormulaField) field);
            break;
         case 1041:
            setDateCalendarTypeFormula((FormulaField) field);
            break;
         case 1042:
            setDatePrefixSeparatorFormula((FormulaField) field);
            break;
         case 1043:
            setDateFirstSeparatorFormula((FormulaField) field);
            break;
         case 1044:
            setDateSecondSeparatorFormula((FormulaField) field);
            break;
         case 1045:
            setDateSuffixSeparatorFormula((FormulaField) field);
            break;
         case 1046:
            setDayOfWeekSeparatorFormula((FormulaField) field);
            break;
         case 1047:
            setDayOfWeekPositionFormula((FormulaField) field);
            break;
         case 1048:
            setDayOfWeekEnclosureFormula((FormulaField) field);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a property common to all value types by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setCommonPropertyValue(int code, String value) {
      switch (code) {
         case 1018:
            // Code 1018 is parsed with Boolean.valueOf here, and with Boolean.parseBoolean in the
            // type-specific setters. Both give true only for a case-insensitive "true".
            setUseSystemDefaultFormat(Boolean.valueOf(value));
            break;
         case 1095:
            numeralLanguage = Integer.parseInt(value);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a boolean property by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setBooleanPropertyValue(int code, String value) {
      switch (code) {
         case 1060:
            booleanFormatOutputType = Integer.parseInt(value);
            break;
         default:
            break;
      }
   }

   /**
    * Sets a number property by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setNumberPropertyValue(int code, String value) {
      switch (code) {
         case 1018:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case 1019:
            suppressIfZero = Boolean.valueOf(value);
            break;
         case 1020:
            negativeType = Integer.parseInt(value);
            break;
         case 1021:
            useThousandsSeparator = Boolean.valueOf(value);
            break;
         case 1022:
            useLeadingZero = Boolean.valueOf(value);
            break;
         case 1023:
            nDecimalPlaces = Integer.parseInt(value);
            break;
         case 1024:
            // Rounding codes in the property stream use the legacy offset. For example, "9"
            // becomes -2, which matches the numberDefaults entry for 1024.
            rounding = Integer.parseInt(value) - 11;
            break;
         case 1025:
            // A non-zero currency symbol type forces number format 6 unless the type is custom
            // (2). The symbol type is stored afterwards, so setNumberFormatType(6) cannot overwrite it.
            if (Integer.parseInt(value) != 0 && getNumberFormatType() != 2) {
               setNumberFormatType(6);
            }
            currencySymbolType = Integer.parseInt(value);
            break;
         case 1026:
            useOneCurrencySymbolPerPage = Boolean.valueOf(value);
            break;
         case 1027:
            currencyPosition = Integer.parseInt(value);
            break;
         case 1028:
            thousandsSeparatorSymbol = value;
            break;
         case 1029:
            decimalSeparatorSymbol = value;
            break;
         case 1030:
            currencySymbol = value;
            break;
         case 1031:
            allowFieldClipping = Boolean.valueOf(value);
            break;
         case 1032:
            reverseSignForDisplay = Boolean.valueOf(value);
            break;
         case 1033:
            // The literal "<Default Format>" stands for no zero-value string at all and clears the
            // field.
            if (value.equals("<Default Format>")) {
               zeroValueString = null;
               break;
            }
            zeroValueString = value;
            break;
         case 1303:
            currencySeparator = value;
            break;
         case 2024:
            roundingMode = Integer.parseInt(value);
            break;
         case 1001040:
            numberFormatType = Integer.parseInt(value);
            // The format type is adjusted after it is assigned, so it depends on the currency
            // symbol type that has already been read. The outcome therefore depends on the order
            // in which attributes arrive.
            if (currencySymbolType != 0 && getNumberFormatType() != 2) {
               numberFormatType = 6;
            }
            break;
         default:
            setCommonPropertyValue(code, value);
            break;
      }
   }

   /**
    * Sets a date property by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setDatePropertyValue(int code, String value) {
      switch (code) {
         case 1018:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case 1034:
            dateOrder = Integer.parseInt(value);
            break;
         case 1035:
            yearType = Integer.parseInt(value);
            break;
         case 1036:
            monthType = Integer.parseInt(value);
            break;
         case 1037:
            dayType = Integer.parseInt(value);
            break;
         case 1038:
            dayOfWeekType = Integer.parseInt(value);
            break;
         case 1039:
            dateFormatType = Integer.parseInt(value);
            break;
         case 1040:
            dateEraType = Integer.parseInt(value);
            break;
         case 1041:
            dateCalendarType = Integer.parseInt(value);
            break;
         case 1042:
            datePrefixSeparator = value;
            break;
         case 1043:
            dateFirstSeparator = value;
            break;
         case 1044:
            dateSecondSeparator = value;
            break;
         case 1045:
            dateSuffixSeparator = value;
            break;
         case 1046:
            dayOfWeekSeparator = value;
            break;
         case 1047:
            dayOfWeekPosition = Integer.parseInt(value);
            break;
         case 1048:
            dayOfWeekEnclosure = Integer.parseInt(value);
            break;
         default:
            setCommonPropertyValue(code, value);
            break;
      }
   }

   /**
    * Sets a time property by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setTimePropertyValue(int code, String value) {
      switch (code) {
         case 1018:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case 1049:
            timeBase = Integer.parseInt(value);
            break;
         case 1050:
            amPmOrder = Integer.parseInt(value);
            break;
         case 1051:
            hourType = Integer.parseInt(value);
            break;
         case 1052:
            minuteType = Integer.parseInt(value);
            break;
         case 1053:
            secondType = Integer.parseInt(value);
            break;
         case 1054:
            hourMinuteSeparator = value;
            break;
         case 1055:
            minuteSecondSeparator = value;
            break;
         case 1056:
            amString = value;
            break;
         case 1057:
            pmString = value;
            break;
         case 1001039:
            timeFormatType = Integer.parseInt(value);
            break;
         default:
            setCommonPropertyValue(code, value);
            break;
      }
   }

   /**
    * Sets a date time property by its property code.
    * @param code the property code
    * @param value the value to be parsed
    */
   final void setDateTimePropertyValue(int code, String value) {
      switch (code) {
         case 1018:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case 1058:
            dateTimeOrder = Integer.parseInt(value);
            break;
         case 1059:
            dateTimeSeparator = value;
            break;
         default:
            break;
      }
   }

   /**
    * Assigns a formula to the property given by its token.
    * @param formula attribute of type Formula.
    */
   @Override
   void assignFormula( FormulaField formula )
   {
      switch ( formula.propertyToken )
      {
         case 1019:
            // This writes the field directly without going through bindPropertyFormula and does
            // not reset any cached format or dependency state. Unknown tokens are passed on to the
            // super class.
            suppressIfZeroFormula = formula;
            break;
         case 1020:
            negativeTypeFormula = formula;
            break;
         case 1021:
            useThousandsSeparatorFormula = formula;
            break;
         case 1022:
            useLeadingZeroFormula = formula;
            break;
         case 1023:
            nDecimalPlacesFormula = formula;
            break;
         case 1024:
            roundingFormula = formula;
            break;
         case 1025:
            currencySymbolTypeFormula = formula;
            break;
         case 1026:
            useOneCurrencySymbolPerPageFormula = formula;
            break;
         case 1027:
            currencyPositionFormula = formula;
            break;
         case 1028:
            thousandsSeparatorSymbolFormula = formula;
            break;
         case 1029:
            decimalSeparatorSymbolFormula = formula;
            break;
         case 1030:
            currencySymbolFormula = formula;
            break;
         case 1031:
            allowFieldClippingFormula = formula;
            break;
         case 1032:
            reverseSignForDisplayFormula = formula;
            break;
         case 1034:
            dateOrderFormula = formula;
            break;
         case 1035:
            yearTypeFormula = formula;
            break;
         case 1036:
            monthTypeFormula = formula;
            break;
         case 1037:
            dayTypeFormula = formula;
            break;
         case 1038:
            dayOfWeekTypeFormula = formula;
            break;
         case 1039:
            dateFormatTypeFormula = formula;
            break;
         case 1040:
            dateEraTypeFormula = formula;
            break;
         case 1041:
            dateCalendarTypeFormula = formula;
            break;
         case 1042:
            datePrefixSeparatorFormula = formula;
            break;
         case 1043:
            dateFirstSeparatorFormula = formula;
            break;
         case 1044:
            dateSecondSeparatorFormula = formula;
            break;
         case 1045:
            dateSuffixSeparatorFormula = formula;
            break;
         case 1046:
            dayOfWeekSeparatorFormula = formula;
            break;
         case 1047:
            dayOfWeekPositionFormula = formula;
            break;
         case 1048:
            dayOfWeekEnclosureFormula = formula;
            break;
         case 1049:
            timeBaseFormula = formula;
            break;
         case 1050:
            amPmOrderFormula = formula;
            break;
         case 1051:
            hourTypeFormula = formula;
            break;
         case 1052:
            minuteTypeFormula = formula;
            break;
         case 1053:
            secondTypeFormula = formula;
            break;
         case 1054:
            hourMinuteSeparatorFormula = formula;
            break;
         case 1055:
            minuteSecondSeparatorFormula = formula;
            break;
         case 1056:
            amStringFormula = formula;
            break;
         case 1057:
            pmStringFormula = formula;
            break;
         case 1058:
            dateTimeOrderFormula = formula;
            break;
         case 1059:
            dateTimeSeparatorFormula = formula;
            break;
         case 1060:
            booleanFormatOutputTypeFormula = formula;
            break;
         case 1303:
            currencySeparatorFormula = formula;
            break;
         case 2024:
            roundingModeFormula = formula;
            break;
         case 1001039:
            timeFormatTypeFormula = formula;
            break;
         case 1001040:
            numberFormatTypeFormula = formula;
            break;
         default:
             super.assignFormula( formula );
             break;
      }
   }
   
   /**
    * Sets the data Field of this element. Only user formulas are accepted as formula fields.
    * @param field data field to apply changes.
    */
   @Override
   public final void setField(Field field) {
      // Field type 10 always starts with zero decimal places. A type 13 field is accepted only
      // when its formula type is 0, and any other formula type throws.
      if (field != null) {
         switch (field.type) {
            case 10:
               nDecimalPlaces = 0;
               break;
            case 13:
               if (((FormulaField)field).getFormulaType() != 0)
                  throw new IllegalArgumentException("Invalid formula type. Only user formulas are valid here.");
               break;
            default:
               break;
         }
      }
      super.setField(field);
   }

   
  /**
   * This method returns the list of property formulas.
   * @return the property formulas
   */
  @Override
  public List getPropertyFormulas()
  {
     List formulas = super.getPropertyFormulas();
     if ( allowFieldClippingFormula != null )
        formulas.add( allowFieldClippingFormula );
     if ( amPmOrderFormula != null )
        formulas.add( amPmOrderFormula );
     if ( amStringFormula != null )
        formulas.add( amStringFormula );
     if ( booleanFormatOutputTypeFormula != null )
        formulas.add( booleanFormatOutputTypeFormula );
     if ( currencyPositionFormula != null )
        formulas.add( currencyPositionFormula );
     if ( currencySymbolFormula != null )
        formulas.add( currencySymbolFormula );
     if ( currencySymbolTypeFormula != null )
        formulas.add( currencySymbolTypeFormula );
     if ( currencySeparatorFormula != null )
        formulas.add( currencySeparatorFormula );
     if ( dateCalendarTypeFormula != null )
        formulas.add( dateCalendarTypeFormula );
     if ( dateEraTypeFormula != null )
        formulas.add( dateEraTypeFormula );
     if ( dateFirstSeparatorFormula != null )
        formulas.add( dateFirstSeparatorFormula );
     if ( dateOrderFormula != null )
        formulas.add( dateOrderFormula );
     if ( datePrefixSeparatorFormula != null )
        formulas.add( datePrefixSeparatorFormula );
     if ( dateSecondSeparatorFormula != null )
        formulas.add( dateSecondSeparatorFormula );
     if ( dateSuffixSeparatorFormula != null )
        formulas.add( dateSuffixSeparatorFormula );
     if ( dateTimeOrderFormula != null )
        formulas.add( dateTimeOrderFormula );
     if ( dateTimeSeparatorFormula != null )
        formulas.add( dateTimeSeparatorFormula );
     if ( dateFormatTypeFormula != null )
        formulas.add( dateFormatTypeFormula );
     if ( timeFormatTypeFormula != null )
        formulas.add( timeFormatTypeFormula );
     if ( numberFormatTypeFormula != null )
        formulas.add( numberFormatTypeFormula );
     if ( dayOfWeekEnclosureFormula != null )
        formulas.add( dayOfWeekEnclosureFormula );
     if ( dayOfWeekPositionFormula != null )
        formulas.add( dayOfWeekPositionFormula );
     if ( dayOfWeekSeparatorFormula != null )
        formulas.add( dayOfWeekSeparatorFormula );
     if ( dayOfWeekTypeFormula != null )
        formulas.add( dayOfWeekTypeFormula );
     if ( dayTypeFormula != null )
        formulas.add( dayTypeFormula );
     if ( decimalSeparatorSymbolFormula != null )
        formulas.add( decimalSeparatorSymbolFormula );
     if ( hourMinuteSeparatorFormula != null )
        formulas.add( hourMinuteSeparatorFormula );
     if ( hourTypeFormula != null )
        formulas.add( hourTypeFormula );
     if ( minuteSecondSeparatorFormula != null )
        formulas.add( minuteSecondSeparatorFormula );
     if ( minuteTypeFormula != null )
        formulas.add( minuteTypeFormula );
     if ( monthTypeFormula != null )
        formulas.add( monthTypeFormula );
     if ( nDecimalPlacesFormula != null )
        formulas.add( nDecimalPlacesFormula );
     if ( negativeTypeFormula != null )
        formulas.add( negativeTypeFormula );
     if ( pmStringFormula != null )
        formulas.add( pmStringFormula );
     if ( reverseSignForDisplayFormula != null )
        formulas.add( reverseSignForDisplayFormula );
     if ( roundingModeFormula != null )
        formulas.add( roundingModeFormula );
     if ( roundingFormula != null )
        formulas.add( roundingFormula );
     if ( secondTypeFormula != null )
        formulas.add( secondTypeFormula );
     if ( suppressIfZeroFormula != null )
        formulas.add( suppressIfZeroFormula );
     if ( thousandsSeparatorSymbolFormula != null )
        formulas.add( thousandsSeparatorSymbolFormula );
     if ( timeBaseFormula != null )
        formulas.add( timeBaseFormula );
     if ( useLeadingZeroFormula != null )
        formulas.add( useLeadingZeroFormula );
     if ( useOneCurrencySymbolPerPageFormula != null )
        formulas.add( useOneCurrencySymbolPerPageFormula );
     if ( useThousandsSeparatorFormula != null )
        formulas.add( useThousandsSeparatorFormula );
     if ( yearTypeFormula != null )
        formulas.add( yearTypeFormula );
     return formulas;
  }

   /**
    * Gets the manual format formula property.
    * @return the manual format formula
    */
   public FormulaField getManualFormatFormula(){
      return manualFormatFormula;
   }
   /**
    * Sets the manual format formula property.
    * @param formula formula expression assigned to custom format property.
    */             
   public void setManualFormatFormula( FormulaField formula ){
      FormulaField.clearFormula(manualFormatFormula);
      manualFormatFormula = bindPropertyFormula(formula, 1010, "manual format");      
   }
  /**
   * Property formulas are handled by the super class; value attributes of the format property groups
   * are parsed here.
   * @param identifier the type of the enclosing property group
   * @param propertyId name of the parsed element
   * @param attr Attributes to parse.
   * @param mapIDToObject mapping used to identify Strings with corresponding object.
   * @return the parser of a property formula, otherwise null
   * @exception FatalParserException is thrown when stream corrupted or lost.
   */
  @Override
  public NodeParser parseElement( ReportElementType identifier, String propertyId, Attributes attr, Map<String, Object> mapIDToObject )
     throws FatalParserException  {                        
        // Property formula elements go to the super class whatever the group identifier is. Value
        // elements without a "value" attribute are skipped and produce no parser.
        if(ReportElementType.fromName(propertyId) == ReportElementType.PropertyFormula)
           return super.parseElement( identifier, propertyId, attr, mapIDToObject );
        if( identifier != null )
        {
         String sAttr = attr.getValue( "value" );
         if( sAttr == null )
           return null;
      
            switch( identifier ){
              case NumberProperties:
                parseNumberAttribute(propertyId,sAttr);
                break;
              case DateProperties:
                parseDateAttribute(propertyId,sAttr);
                break;
              case TimeProperties:
                parseTimeAttribute(propertyId,sAttr);
                break;
              case DateTimeProperties:
                parseDateTimeAttribute(propertyId,sAttr);
                break;
              case  BooleanProperties:
                parseBooleanAttribute(propertyId,sAttr);
                break;
              default:
                super.parseElement( identifier, propertyId, attr, mapIDToObject );
                break;
      }
       
        }
      return null;
   }
  
   
  /**
   * Handles parsing of common format settings from attribute  
   * @param id name of the parsed attribute
   * @param value value to be parsed
   */
  final void parseCommonAttribute(String id, String value){
      NumberAttribute attr;
      try{
        attr = NumberAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
        attr = NumberAttribute.DefaultAttribute;
      }
     switch(attr){
      case UseSystemDefaultFormat:
        setUseSystemDefaultFormat( Boolean.valueOf(value ).booleanValue() );
        return;
      case NumeralLanguage:
          numeralLanguage = Integer.parseInt(value);
          return;   
    default:
          break;
     }
  }
                                         

  /**
   * definition of all parseable attributes for number formatting
   */
  public static enum NumberAttribute{
     DefaultAttribute,
     UseSystemDefaultFormat,
     SystemDefaultNumberType,
     NumeralLanguage,
     CurrencyPosition, 
     CurrencySymbol,
     CurrencySeparator,
     CurrencySymbolType,
     UseOneCurrencySymbolPerPage,
     DecimalSeparatorsSymbol,
     NDecimalPlaces,
     UseLeadingZero,
     SuppressIfZero,
     ZeroValueString,
     ZeroValueStringSymbol,
     NegativeType,
     UseReverseSignForDisplay,
     AllowFieldClipping,
     UseThousandSeparators,
     ThousandSeparatorsSymbol,
     RoundingType, 
     RoundingMode,
     BooleanOutputType;
  }                                               
  
   /**
    * Handles the parsing of set of number format related settings.
    * @param id name of the parsed attribute
    * @param value value to be parsed
    */
   final void parseNumberAttribute( String id, String value ){
     NumberAttribute nType;
      try{
         nType=NumberAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
         nType = NumberAttribute.DefaultAttribute;
      }
      switch(nType){
         case UseSystemDefaultFormat:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case  AllowFieldClipping:
            this.allowFieldClipping = Boolean.valueOf(value).booleanValue();
            break;
         case  CurrencyPosition:
            this.currencyPosition = Integer.parseInt( value );
            break;
         case  CurrencySymbol:
            this.currencySymbol = value;
            break;
         case  CurrencySymbolType:
         {
            int type = Integer.parseInt(value);
            // The format type is switched to 6 before the parsed type is stored. This way the
            // symbol type read from the file wins over the 2 that setNumberFormatType(6) would
            // set.
            if (type != 0 && getNumberFormatType()!= 2) {
                  setNumberFormatType(6);
            }
            this.setCurrencySymbolType(type);
            break;
         }
         case  CurrencySeparator:
            this.currencySeparator = value;
            break;
         case  NDecimalPlaces:
            nDecimalPlaces = Integer.parseInt( value );
            break;
         case  DecimalSeparatorsSymbol:
            this.decimalSeparatorSymbol = value;
            break;
         case  NegativeType:
            this.negativeType = Integer.parseInt( value );
            break;
         case  RoundingType:
            this.rounding = Integer.parseInt( value ) - 11;
            break;
        case  RoundingMode:
            this.roundingMode = Integer.parseInt( value );
            break;
         case  UseOneCurrencySymbolPerPage:
            this.useOneCurrencySymbolPerPage = Boolean.valueOf(value).booleanValue();
            break;
         case  SuppressIfZero:
            this.suppressIfZero = Boolean.valueOf(value).booleanValue();
            break;
         case  UseLeadingZero:
            this.useLeadingZero = Boolean.valueOf(value).booleanValue();
            break;
         case  UseThousandSeparators:
            this.setUseThousandsSeparator(Boolean.valueOf(value).booleanValue());
            break;
         case  ThousandSeparatorsSymbol:
            this.thousandsSeparatorSymbol = value;
            break;                                                        
         case ZeroValueString:
            if(value.equals("<Default Format>"))
               this.zeroValueString = null;
            else
               this.zeroValueString = value;
            break;
         case UseReverseSignForDisplay:
            this.reverseSignForDisplay = Boolean.valueOf(value).booleanValue();
            break;   
         case  SystemDefaultNumberType:
            // A non-zero currency symbol type that was parsed earlier forces format type 6 unless
            // the stored value is the custom type 2.
            numberFormatType = Integer.parseInt( value );
            if (currencySymbolType != 0 && getNumberFormatType()!= 2) 
            {

                  numberFormatType = 6;
               
            }
            break;
         default:
            parseCommonAttribute(id,value);
      }
   } //:~                                       
    
   /**
    * Handles the parsing of boolean format related settings.
    * @param id name of the parsed attribute
    * @param value value to be parsed
    */
   final void parseBooleanAttribute(String id,String value)
   {      
      NumberAttribute bType;
      try{
         bType=NumberAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
         bType = NumberAttribute.DefaultAttribute;
      }
      switch(bType){
      
      case BooleanOutputType:
            this.booleanFormatOutputType = Integer.parseInt( value );
            break;
      default:
            break;
      }                        
      
   } //:~
   
   /**
    * definition of all parseable attributes for date and time formatting
    */
   public static enum DateTimeAttribute{
      DefaultAttribute,  //just a default value
      UseSystemDefaultFormat,
      DateWindowsDefaultType,
      DateOrder,
      YearType,
      MonthType,
      DayType,
      DayOfWeekType,
      DateEraType,
      DateCalendarType,
      DateZeroSeparator,
      DateFirstSeparator,
      DateSecondSeparator,
      DateThirdSeparator,
      DayOfWeekSeparator,
      DayOfWeekPosition,
      DayOfWeekEnclosure,
      SystemDefaultTimeType,
      TimeBase,
      AmPmOrder,
      HourType,
      MinuteType,
      SecondType,
      HourMinuteSeparator,
      MinuteSecondSeparator,
      AmString,
      PmString,
      DateTimeOrder,
      DateTimeSeparator;
   }
   /**
    * Handles parsing of attributes associated with date formatting of a field.
    * 
    * @param id name (token) of the parsed attribute
    * @param value String to be parsed
    */                          
   final void parseDateAttribute(String id,String value)
   {
      DateTimeAttribute dType;
      try{
         dType=DateTimeAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
         dType = DateTimeAttribute.DefaultAttribute;
      }
     switch(dType){
      case UseSystemDefaultFormat:
         setUseSystemDefaultFormat(Boolean.parseBoolean(value));
         break;
      case DateCalendarType:
         this.dateCalendarType = Integer.parseInt( value );
            break;
      case DateEraType:
         this.dateEraType = Integer.parseInt( value );
            break;
      case DateFirstSeparator:
         this.dateFirstSeparator= value;
            break;
      case DateOrder:
         this.dateOrder = Integer.parseInt( value );
            break;
      case DateZeroSeparator:
         this.datePrefixSeparator = value;
            break;
      case DateSecondSeparator:
         this.dateSecondSeparator = value;
            break;
      case DateThirdSeparator:
         this.dateSuffixSeparator = value;
            break;
      case DayOfWeekType:
         this.dayOfWeekType = Integer.parseInt( value );
            break;
      case YearType:
         this.yearType = Integer.parseInt( value );
            break;
      case MonthType:
         this.monthType= Integer.parseInt( value );
            break;
      case DayType:
         this.dayType = Integer.parseInt( value );
            break;
      case DayOfWeekPosition:
         this.dayOfWeekPosition = Integer.parseInt( value );
            break;
      case DayOfWeekSeparator:
         this.dayOfWeekSeparator= value;
            break;
      case DayOfWeekEnclosure:
         this.dayOfWeekEnclosure = Integer.parseInt( value );
            break;                                                     
      case DateWindowsDefaultType:
         this.dateFormatType = Integer.parseInt( value );
            break;
      default: //no date attr
         parseCommonAttribute(id,value);
    }
   } //:~                                      
       
    
   /**
    * parses all time format attributes of a field
    * 
    * @param id name of the parsed attribute
    * @param value String to be parsed
    */
   final void parseTimeAttribute(String id,String value)
   {
         DateTimeAttribute tType;
      try{
         tType=DateTimeAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
         tType = DateTimeAttribute.DefaultAttribute;
      }
      switch(tType){
         case UseSystemDefaultFormat:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case AmPmOrder:
            this.amPmOrder = Integer.parseInt( value );
            break;
         case AmString:
            this.amString= value;
            break;
         case HourMinuteSeparator:
            this.hourMinuteSeparator= value;
            break;
         case HourType:
            this.hourType = Integer.parseInt( value );
            break;
         case MinuteSecondSeparator:
            this.minuteSecondSeparator= value;
            break;
         case MinuteType:
            this.minuteType = Integer.parseInt( value );
            break;
         case PmString:
            this.pmString= value;
            break;
         case SecondType:
            this.secondType = Integer.parseInt( value );
            break;
         case TimeBase:
            this.timeBase = Integer.parseInt( value );
            break;
         case SystemDefaultTimeType:
            this.timeFormatType = Integer.parseInt( value );
            break;
         default:
            parseCommonAttribute(id,value);
      }
   } //:~

     
   /**
    * parses all date time attributes of a field
    * 
    * @param id name of the parsed attribute
    * @param value String to be parsed
    */
   final void parseDateTimeAttribute(String id,String value)
   {
      DateTimeAttribute dType;
      try{
         dType=DateTimeAttribute.valueOf(id);
      }catch(IllegalArgumentException iae){  //not a known value
         dType = DateTimeAttribute.DefaultAttribute;
      }
      switch(dType){
         case UseSystemDefaultFormat:
            setUseSystemDefaultFormat(Boolean.parseBoolean(value));
            break;
         case DateTimeOrder: setDateTimeOrder(Integer.parseInt(value));
            break;
         case DateTimeSeparator: this.dateTimeSeparator= value;
            break;
         // Unknown date-time attributes are ignored here and do not fall back to the common
         // attributes.
         default:;
      }
   } //:~
 
    /**
     * The method writes the format properties which apply to the value type of the field.
     * @param writer <tt>PrintWriter</tt> to write the properties
     * @param tabs starting number of tabs
     */
     void writeProperties(PrintWriter writer, int tabs) {
        if (parentField == null) return;

        writeElementProperties(writer, tabs);

        int type = this.parentField.valueType;
        // A hidden element writes the properties that match the value type of its group's field,
        // not the value type of its own field.
        if ( hidden && parentField.getGroup().getField() != null)
           type = parentField.getGroup().getField().valueType;
        
        switch (type) {
           case 6:
           case 7:
              writeNumberProperties(writer, tabs);
              break;

           case 8:
              writeBooleanProperties(writer, tabs);
              break;

           case 9:
              writeDateProperties(writer, tabs);
              break;

           case 10:
              writeTimeProperties(writer, tabs);
              break;

           case 11: // no properties available
              break;

           case 15:
              writeDateProperties(writer, tabs);
              writeTimeProperties(writer, tabs);
              writeDateTimeProperties(writer, tabs);
              break;

           // When the value type is not resolved, all property groups are written, so that none of
           // the settings are lost.
           default: // value type not resolved
              writeNumberProperties(writer, tabs);
              writeBooleanProperties(writer, tabs);
              writeDateProperties(writer, tabs);
              writeTimeProperties(writer, tabs);
              writeDateTimeProperties(writer, tabs);
              break;
        }
     
    }
  
  
  /**
   * The numeral language is written only when it differs from -1, the value that defers to the
   * engine context.
   */
  private final void writeNumeralLanguage(StringBuffer buffer, int tabs) {
    if (numeralLanguage != -1)
      ReportXmlWriter.appendValueElement(buffer, tabs, NumberAttribute.NumeralLanguage.name(), ReportXmlWriter.intToString(numeralLanguage));
  }

    private final void writeNumberProperties(PrintWriter writer, int tabs)
    {
      String spaces = BaseUtils.getSpaces( tabs );
      tabs++;
      
      StringBuffer buffer = new StringBuffer();
      writeNumeralLanguage( buffer, tabs );
      
      if( !numberDefaults.matchesInt( 1001040, numberFormatType ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.SystemDefaultNumberType.name(), ReportXmlWriter.intToString( numberFormatType ) );
      if( !numberDefaults.matchesBoolean( 1019, suppressIfZero ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.SuppressIfZero.name(), ReportXmlWriter.booleanToString( suppressIfZero ) );
      if( !numberDefaults.matchesInt( 1020, negativeType ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.NegativeType.name(), ReportXmlWriter.intToString( negativeType ) );
      if( !numberDefaults.matchesBoolean( 1021, useThousandsSeparator ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.UseThousandSeparators.name(), ReportXmlWriter.booleanToString( useThousandsSeparator ) );
      if( !numberDefaults.matchesBoolean( 1022, useLeadingZero ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.UseLeadingZero.name(), ReportXmlWriter.booleanToString( useLeadingZero ) );
      if( !numberDefaults.matchesInt( 1023, nDecimalPlaces ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.NDecimalPlaces.name(), ReportXmlWriter.intToString( nDecimalPlaces ) );
      if( !numberDefaults.matchesInt( 1024, rounding ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.RoundingType.name(), ReportXmlWriter.intToString( rounding + 11 ) );
      if( !numberDefaults.matchesInt( 2024, roundingMode ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.RoundingMode.name(), ReportXmlWriter.intToString( roundingMode ) );
      if( !numberDefaults.matchesInt( 1025, currencySymbolType ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.CurrencySymbolType.name(), ReportXmlWriter.intToString( currencySymbolType ) );
      if( !numberDefaults.matchesBoolean( 1026, useOneCurrencySymbolPerPage ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.UseOneCurrencySymbolPerPage.name(), ReportXmlWriter.booleanToString( useOneCurrencySymbolPerPage ) );
      if( !numberDefaults.matchesInt( 1027, currencyPosition ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.CurrencyPosition.name(), ReportXmlWriter.intToString( currencyPosition ) );
      if( !numberDefaults.matchesString( 1303, currencySeparator ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.CurrencySeparator.name(), currencySeparator );
      
      // The separator symbols and the currency symbol are always written, because their defaults
      // come from the locale of the JVM that writes the file.
      ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.ThousandSeparatorsSymbol.name(), thousandsSeparatorSymbol );
      ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.DecimalSeparatorsSymbol.name(), decimalSeparatorSymbol );
      ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.CurrencySymbol.name(), currencySymbol );
      if( zeroValueString != null )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.ZeroValueString.name(), zeroValueString );
      
      if( !numberDefaults.matchesBoolean( 1031, allowFieldClipping ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.AllowFieldClipping.name(), ReportXmlWriter.booleanToString( allowFieldClipping ) );
      if( !numberDefaults.matchesBoolean( 1032, reverseSignForDisplay ) )
        ReportXmlWriter.appendValueElement( buffer, tabs, NumberAttribute.UseReverseSignForDisplay.name(), ReportXmlWriter.booleanToString( reverseSignForDisplay ) );
      
      if( numberFormatTypeFormula != null )
        numberFormatTypeFormula.saveProperty( buffer, tabs, "system default number type" );
      if( suppressIfZeroFormula != null )
        suppressIfZeroFormula.saveProperty( buffer, tabs, "suppress if zero" );
      if( negativeTypeFormula != null )
        negativeTypeFormula.saveProperty( buffer, tabs, "negative type" );
      if( useThousandsSeparatorFormula != null )
        useThousandsSeparatorFormula.saveProperty( buffer, tabs, "use thousand separators" );
      if( useLeadingZeroFormula != null )
        useLeadingZeroFormula.saveProperty( buffer, tabs, "use leading zero" );
      if( nDecimalPlacesFormula != null )
        nDecimalPlacesFormula.saveProperty( buffer, tabs, "n decimal places" );
      if( roundingFormula != null )
        roundingFormula.saveProperty( buffer, tabs, "rounding type" );
      if( roundingModeFormula != null )
        roundingModeFormula.saveProperty( buffer, tabs, "rounding mode" );
      if( currencySymbolTypeFormula != null )
        currencySymbolTypeFormula.saveProperty( buffer, tabs, "currency symbol type" );
      if( useOneCurrencySymbolPerPageFormula != null )
        useOneCurrencySymbolPerPageFormula.saveProperty( buffer, tabs, "use one currency symbol per page" );
      if( currencyPositionFormula != null )
        currencyPositionFormula.saveProperty( buffer, tabs, "currency position" );
      if( thousandsSeparatorSymbolFormula != null )
        thousandsSeparatorSymbolFormula.saveProperty( buffer, tabs, "thousand separators symbol" );
      if( decimalSeparatorSymbolFormula != null )
        decimalSeparatorSymbolFormula.saveProperty( buffer, tabs, "decimal separators symbol" );
      if( currencySymbolFormula != null )
        currencySymbolFormula.saveProperty( buffer, tabs, "currency symbol" );
      if( allowFieldClippingFormula != null )
        allowFieldClippingFormula.saveProperty( buffer, tabs, "allow field clipping" );
      if( reverseSignForDisplayFormula != null )
        reverseSignForDisplayFormula.saveProperty( buffer, tabs, "use reverse sign for display" );
      if( currencySeparatorFormula != null )
        currencySeparatorFormula.saveProperty( buffer, tabs, "currency separator" );
      
      // The group element is written only when at least one property differs from its default or
      // has a formula. An all-default group produces no output.
      if( buffer.length() > 0 )
      {
        writer.print( spaces + "<" + "NumberProperties" + ">\n" );
        writer.print( buffer.toString() );
        writer.print( spaces + "<" + "/" + "NumberProperties" + ">\n" );
      }
    }


  private final void writeBooleanProperties(PrintWriter writer, int tabs)
  {
    String spaces = BaseUtils.getSpaces( tabs );
    tabs++;
    
    StringBuffer buffer = new StringBuffer();
    // The boolean output type is compared against defaultProperties rather than a map declared in
    // this class.
    if( !defaultProperties.matchesInt( 1060, booleanFormatOutputType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, AbstractValueElement.NumberAttribute.BooleanOutputType.name(), ReportXmlWriter.intToString( booleanFormatOutputType ) );
    if( booleanFormatOutputTypeFormula != null )
      booleanFormatOutputTypeFormula.saveProperty( buffer, tabs, "boolean output type" );
    
    if( buffer.length() > 0 )
    {
      writer.print( spaces + "<" + "BooleanProperties" + ">\n" );
      writer.print( buffer.toString() );
      writer.print( spaces + "<" + "/" + "BooleanProperties" + ">\n" );
    }
  }

  private final void writeDateProperties(PrintWriter writer, int tabs)
  {
    String spaces = BaseUtils.getSpaces( tabs );
    tabs++;
    
    StringBuffer buffer = new StringBuffer();
    writeNumeralLanguage( buffer, tabs );
    
    if( !dateDefaults.matchesInt( 1039, dateFormatType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateWindowsDefaultType.name(), ReportXmlWriter.intToString( dateFormatType ) );
    if( !dateDefaults.matchesInt( 1034, dateOrder ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateOrder.name(), ReportXmlWriter.intToString( dateOrder ) );
    if( !dateDefaults.matchesInt( 1035, yearType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.YearType.name(), ReportXmlWriter.intToString( yearType ) );
    if( !dateDefaults.matchesInt( 1036, monthType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.MonthType.name(), ReportXmlWriter.intToString( monthType ) );
    if( !dateDefaults.matchesInt( 1037, dayType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DayType.name(), ReportXmlWriter.intToString( dayType ) );
    if( !dateDefaults.matchesInt( 1038, dayOfWeekType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DayOfWeekType.name(), ReportXmlWriter.intToString( dayOfWeekType ) );
    if( !dateDefaults.matchesInt( 1040, dateEraType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateEraType.name(), ReportXmlWriter.intToString( dateEraType ) );
    if( !dateDefaults.matchesInt( 1041, dateCalendarType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateCalendarType.name(), ReportXmlWriter.intToString( dateCalendarType ) );
    
    if( !dateDefaults.matchesString( 1042, datePrefixSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateZeroSeparator.name(), datePrefixSeparator );
    if( !dateDefaults.matchesString( 1043, dateFirstSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateFirstSeparator.name(), dateFirstSeparator );
    if( !dateDefaults.matchesString( 1044, dateSecondSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateSecondSeparator.name(), dateSecondSeparator );
    if( !dateDefaults.matchesString( 1045, dateSuffixSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateThirdSeparator.name(), dateSuffixSeparator );
    if( !dateDefaults.matchesString( 1046, dayOfWeekSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DayOfWeekSeparator.name(), dayOfWeekSeparator );
    
    if( !dateDefaults.matchesInt( 1047, dayOfWeekPosition ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DayOfWeekPosition.name(), ReportXmlWriter.intToString( dayOfWeekPosition ) );
    if( !dateDefaults.matchesInt( 1048, dayOfWeekEnclosure ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DayOfWeekEnclosure.name(), ReportXmlWriter.intToString( dayOfWeekEnclosure ) );
    
    if( dateFormatTypeFormula != null )
      dateFormatTypeFormula.saveProperty( buffer, tabs, "date windows default type" );
    if( dateOrderFormula != null )
      dateOrderFormula.saveProperty( buffer, tabs, "date order" );
    if( yearTypeFormula != null )
      yearTypeFormula.saveProperty( buffer, tabs, "year type" );
    if( monthTypeFormula != null )
      monthTypeFormula.saveProperty( buffer, tabs, "month type" );
    if( dayTypeFormula != null )
      dayTypeFormula.saveProperty( buffer, tabs, "day type" );
    if( dayOfWeekTypeFormula != null )
      dayOfWeekTypeFormula.saveProperty( buffer, tabs, "day of week type" );
    
    if( dateEraTypeFormula != null )
      dateEraTypeFormula.saveProperty( buffer, tabs, "date era type" );
    if( dateCalendarTypeFormula != null )
      dateCalendarTypeFormula.saveProperty( buffer, tabs, "date calendar type" );

    if( datePrefixSeparatorFormula != null )
      datePrefixSeparatorFormula.saveProperty( buffer, tabs, "date zero separator" );
    if( dateFirstSeparatorFormula != null )
      dateFirstSeparatorFormula.saveProperty( buffer, tabs, "date first separator" );
    if( dateSecondSeparatorFormula != null )
      dateSecondSeparatorFormula.saveProperty( buffer, tabs, "date second separator" );
    if( dateSuffixSeparatorFormula != null )
      dateSuffixSeparatorFormula.saveProperty( buffer, tabs, "date third separator" );
    if( dayOfWeekSeparatorFormula != null )
      dayOfWeekSeparatorFormula.saveProperty( buffer, tabs, "day of week separator" );
    
    if( dayOfWeekPositionFormula != null )
      dayOfWeekPositionFormula.saveProperty( buffer, tabs, "day of week position" );
    if( dayOfWeekEnclosureFormula != null )
      dayOfWeekEnclosureFormula.saveProperty( buffer, tabs, "day of week enclosure" );

    if( buffer.length() > 0 )
    {
      writer.print( spaces + "<" + "DateProperties" + ">\n" );
      writer.print( buffer.toString() );
      writer.print( spaces + "<" + "/" + "DateProperties" + ">\n" );
    }
  }

  private final void writeTimeProperties(PrintWriter writer, int tabs)
  {
    String spaces = BaseUtils.getSpaces( tabs );
    tabs++;
    
    StringBuffer buffer = new StringBuffer();
    writeNumeralLanguage( buffer, tabs );
    
    if( !timeDefaults.matchesInt( 1001039, timeFormatType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.SystemDefaultTimeType.name(), ReportXmlWriter.intToString( timeFormatType ) );
    if( !timeDefaults.matchesInt( 1049, timeBase ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.TimeBase.name(), ReportXmlWriter.intToString( timeBase ) );
    if( !timeDefaults.matchesInt( 1050, amPmOrder ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.AmPmOrder.name(), ReportXmlWriter.intToString( amPmOrder ) );
    if( !timeDefaults.matchesInt( 1051, hourType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.HourType.name(), ReportXmlWriter.intToString( hourType ) );
    if( !timeDefaults.matchesInt( 1052, minuteType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.MinuteType.name(), ReportXmlWriter.intToString( minuteType ) );
    if( !timeDefaults.matchesInt( 1053, secondType ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.SecondType.name(), ReportXmlWriter.intToString( secondType ) );
    
    if( !timeDefaults.matchesString( 1054, hourMinuteSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.HourMinuteSeparator.name(), hourMinuteSeparator );
    if( !timeDefaults.matchesString( 1055, minuteSecondSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.MinuteSecondSeparator.name(), minuteSecondSeparator );
    
    // The am and pm strings are always written, because their defaults come from the locale of the
    // running JVM.
    ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.AmString.name(), amString );
    ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.PmString.name(), pmString );
    
    if( timeFormatTypeFormula != null )
      timeFormatTypeFormula.saveProperty( buffer, tabs, "system default time type" );
    if( timeBaseFormula != null )
      timeBaseFormula.saveProperty( buffer, tabs, "time base" );
    if( amPmOrderFormula != null )
      amPmOrderFormula.saveProperty( buffer, tabs, "am pm order" );
    if( hourTypeFormula != null )
      hourTypeFormula.saveProperty( buffer, tabs, "hour type" );
    if( minuteTypeFormula != null )
      minuteTypeFormula.saveProperty( buffer, tabs, "minute type" );
    if( secondTypeFormula != null )
      secondTypeFormula.saveProperty( buffer, tabs, "second type" );
    
    if( hourMinuteSeparatorFormula != null )
      hourMinuteSeparatorFormula.saveProperty( buffer, tabs, "hour minute separator" );
    if( minuteSecondSeparatorFormula != null )
      minuteSecondSeparatorFormula.saveProperty( buffer, tabs, "minute second separator" );
    
    if( amStringFormula != null )
      amStringFormula.saveProperty( buffer, tabs, "am string" );
    if( pmStringFormula != null )
      pmStringFormula.saveProperty( buffer, tabs, "pm string" );

    if( buffer.length() > 0 )
    {
      writer.print( spaces + "<" + "TimeProperties" + ">\n" );
      writer.print( buffer.toString() );
      writer.print( spaces + "<" + "/" + "TimeProperties" + ">\n" );
    }
  }

  private final void writeDateTimeProperties(PrintWriter writer, int tabs)
  {
    String spaces = BaseUtils.getSpaces( tabs );
    tabs++;
    
    StringBuffer buffer = new StringBuffer();
    
    if ( !dateTimeDefaults.matchesInt( 1058, dateTimeOrder ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateTimeOrder.name(), ReportXmlWriter.intToString( dateTimeOrder ) );
    if ( !dateTimeDefaults.matchesString( 1059, dateTimeSeparator ) )
      ReportXmlWriter.appendValueElement( buffer, tabs, DateTimeAttribute.DateTimeSeparator.name(), dateTimeSeparator );
    
    if( dateTimeOrderFormula != null )
      dateTimeOrderFormula.saveProperty( buffer, tabs, "date time order" );
    if( dateTimeSeparatorFormula != null )
      dateTimeSeparatorFormula.saveProperty( buffer, tabs, "date time separator" );
      
    if( buffer.length() > 0 )
    {
      writer.print( spaces + "<" + "DateTimeProperties" + ">\n" );
      writer.print( buffer.toString() );
      writer.print( spaces + "<" + "/" + "DateTimeProperties" + ">\n" );
    }
  }

    int numeralLanguage = -1;

    private static final PropertyMap numberDefaults = new PropertyMap();
    private static final PropertyMap dateDefaults;
    private static final PropertyMap timeDefaults;
    private static final PropertyMap dateTimeDefaults;

    /**
     * The defaults of the format properties. The separators, the currency symbol and
     * the am/pm strings are taken from the default locale.
     */
    static {
        // number format defaults
        DecimalFormatSymbols dfs = new DecimalFormat().getDecimalFormatSymbols();
        numberDefaults.put(1029, new Character(dfs.getDecimalSeparator()).toString());
        numberDefaults.put(1023, Integer.valueOf(2));
        numberDefaults.put(1028, new Character(dfs.getGroupingSeparator()).toString());
        // The default rounding is -2, which corresponds to the legacy rounding type 9 once the
        // offset of 11 is added.
        numberDefaults.put(1024, Integer.valueOf(-2));
        // The default rounding mode 6 matches the initial value of the roundingMode field.
        numberDefaults.put(2024, Integer.valueOf(6));
        numberDefaults.put(1021, Boolean.TRUE);
        numberDefaults.put(1022, Boolean.TRUE);
        numberDefaults.put(1020, Integer.valueOf(1));
        numberDefaults.put(1031, Boolean.TRUE);
        numberDefaults.put(1030, dfs.getCurrencySymbol());
        numberDefaults.put(1303, " ");
        numberDefaults.put(1001040, Integer.valueOf(4));

        // date format defaults
        dateDefaults = new PropertyMap();
        dateDefaults.put(1041, Integer.valueOf(1));
        dateDefaults.put(1040, Integer.valueOf(2));
        dateDefaults.put(1038, Integer.valueOf(2));
        dateDefaults.put(1037, Integer.valueOf(1));
        dateDefaults.put(1036, Integer.valueOf(1));
        dateDefaults.put(1042, "");
        dateDefaults.put(1043, "-");
        dateDefaults.put(1044, "-");
        dateDefaults.put(1045, "");
        dateDefaults.put(1046, "");
        dateDefaults.put(1039, Integer.valueOf(1));

        // time format defaults
        timeDefaults = new PropertyMap();
        DateFormatSymbols dfs2 = new SimpleDateFormat().getDateFormatSymbols();
        timeDefaults.put(1054, ":");
        timeDefaults.put(1055, ":");
        timeDefaults.put(1050, Integer.valueOf(1));
        // The am and pm defaults have a leading space, so they can be appended directly after the
        // time digits.
        timeDefaults.put(1056, " " + dfs2.getAmPmStrings()[0]);
        timeDefaults.put(1057, " " + dfs2.getAmPmStrings()[1]);
        timeDefaults.put(1001039, Integer.valueOf(3));

        // datetime format defaults
       dateTimeDefaults = new PropertyMap();
       // The two-space default matches the initial value of the dateTimeSeparator field, so an
       // untouched separator is not written.
       dateTimeDefaults.put(1059, "  ");
      }

}
