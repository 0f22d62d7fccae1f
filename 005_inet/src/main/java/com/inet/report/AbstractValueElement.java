package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.format.ReportFormatContext;
import com.inet.report.formula.CalendarFactory;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.renderer.ValueRenderer;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.rowsource.DateTimeFormatter;
import com.inet.report.util.FormatFactory;

import java.io.PrintWriter;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class of the elements that display a value. It holds the number, currency, date, time, date time and
 * boolean formatting properties of the element and formats values with them.
 */
@PublicApi
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {

    /**
     * Field numberFormatTypeFormula.
     */
    private FormulaField numberFormatTypeFormula;

    /**
     * Field numberFormatType.
     */
    private int numberFormatType;

    /**
     * Field suppressIfZeroFormula.
     */
    private FormulaField suppressIfZeroFormula;

    /**
     * Field suppressIfZero.
     */
    private boolean suppressIfZero;

    /**
     * Field negativeTypeFormula.
     */
    private FormulaField negativeTypeFormula;

    /**
     * Field negativeType.
     */
    private int negativeType;

    /**
     * Field useThousandsSeparatorFormula.
     */
    private FormulaField useThousandsSeparatorFormula;

    /**
     * Field useThousandsSeparator.
     */
    private boolean useThousandsSeparator;

    /**
     * Field useLeadingZeroFormula.
     */
    private FormulaField useLeadingZeroFormula;

    /**
     * Field useLeadingZero.
     */
    private boolean useLeadingZero;

    /**
     * Field nDecimalPlacesFormula.
     */
    private FormulaField nDecimalPlacesFormula;

    /**
     * Field nDecimalPlaces.
     */
    private int nDecimalPlaces;

    /**
     * Field roundingFormula.
     */
    private FormulaField roundingFormula;

    /**
     * Field rounding.
     */
    private int rounding;

    /**
     * Field roundingModeFormula.
     */
    private FormulaField roundingModeFormula;

    /**
     * Field roundingMode.
     */
    private int roundingMode = 6;

    /**
     * Field currencySymbolTypeFormula.
     */
    private FormulaField currencySymbolTypeFormula;

    /**
     * Field currencySymbolType.
     */
    private int currencySymbolType;

    /**
     * Field useOneCurrencySymbolPerPageFormula.
     */
    private FormulaField useOneCurrencySymbolPerPageFormula;

    /**
     * Field useOneCurrencySymbolPerPage.
     */
    private boolean useOneCurrencySymbolPerPage;

    /**
     * this contain the last page where the currencySymbol where printed
     */
    private transient int lastCurrencyPage;

    /**
     * Field currencyPositionFormula.
     */
    private FormulaField currencyPositionFormula;

    /**
     * Field currencyPosition.
     */
    private int currencyPosition;

    /**
     * Field thousandsSeparatorSymbolFormula.
     */
    private FormulaField thousandsSeparatorSymbolFormula;

    /**
     * Field thousandsSeparatorSymbol.
     */
    private String thousandsSeparatorSymbol;

    /**
     * Field decimalSeparatorSymbolFormula.
     */
    private FormulaField decimalSeparatorSymbolFormula;

    /**
     * Field decimalSeparatorSymbol.
     */
    private String decimalSeparatorSymbol;

    /**
     * Field currencySymbolFormula.
     */
    private FormulaField currencySymbolFormula;

    /**
     * Field currencySymbol.
     */
    private String currencySymbol;

    /**
     * Field allowFieldClipping.
     */
    private boolean allowFieldClipping;

    /**
     * Field allowFieldClippingFormula.
     */
    private FormulaField allowFieldClippingFormula;

    /**
     * Field reverseSignForDisplay.
     */
    private boolean reverseSignForDisplay;

    /**
     * Field reverseSignForDisplayFormula.
     */
    private FormulaField reverseSignForDisplayFormula;

    /**
     * The string that should be printed instead of zero values. If null the normal output of zeros will be printed.
     */
    private String zeroValueString;

    /**
     * Field numeralLanguage.
     */
    private int numeralLanguage = -1;

    /**
     * Field currencySeparator.
     */
    private String currencySeparator = " ";

    /**
     * Field currencySeparatorFormula.
     */
    private FormulaField currencySeparatorFormula;

    /**
     * Field dateOrder.
     */
    private int dateOrder;

    /**
     * Field dateOrderFormula.
     */
    private FormulaField dateOrderFormula;

    /**
     * Field yearType.
     */
    private int yearType;

    /**
     * Field yearTypeFormula.
     */
    private FormulaField yearTypeFormula;

    /**
     * Field monthType.
     */
    private int monthType;

    /**
     * Field monthTypeFormula.
     */
    private FormulaField monthTypeFormula;

    /**
     * Field dayType.
     */
    private int dayType;

    /**
     * Field dayTypeFormula.
     */
    private FormulaField dayTypeFormula;

    /**
     * Field dayOfWeekType.
     */
    private int dayOfWeekType;

    /**
     * Field dayOfWeekTypeFormula.
     */
    private FormulaField dayOfWeekTypeFormula;

    /**
     * Field dateFormatType.
     */
    private int dateFormatType;

    /**
     * Field dateFormatTypeFormula.
     */
    private FormulaField dateFormatTypeFormula;

    /**
     * Field timeFormatType.
     */
    private int timeFormatType;

    /**
     * Field timeFormatTypeFormula.
     */
    private FormulaField timeFormatTypeFormula;

    /**
     * Field dateEraType.
     */
    private int dateEraType;

    /**
     * Field dateEraTypeFormula.
     */
    private FormulaField dateEraTypeFormula;

    /**
     * Field dateCalendarType.
     */
    private int dateCalendarType;

    /**
     * Field dateCalendarTypeFormula.
     */
    private FormulaField dateCalendarTypeFormula;

    /**
     * Field datePrefixSeparator.
     */
    private String datePrefixSeparator;

    /**
     * Field datePrefixSeparatorFormula.
     */
    private FormulaField datePrefixSeparatorFormula;

    /**
     * Field dateFirstSeparator.
     */
    private String dateFirstSeparator;

    /**
     * Field dateFirstSeparatorFormula.
     */
    private FormulaField dateFirstSeparatorFormula;

    /**
     * Field dateSecondSeparator.
     */
    private String dateSecondSeparator;

    /**
     * Field dateSecondSeparatorFormula.
     */
    private FormulaField dateSecondSeparatorFormula;

    /**
     * Field dateSuffixSeparator.
     */
    private String dateSuffixSeparator;

    /**
     * Field dateSuffixSeparatorFormula.
     */
    private FormulaField dateSuffixSeparatorFormula;

    /**
     * Field dayOfWeekSeparator.
     */
    private String dayOfWeekSeparator;

    /**
     * Field dayOfWeekSeparatorFormula.
     */
    private FormulaField dayOfWeekSeparatorFormula;

    /**
     * Field dayOfWeekPosition.
     */
    private int dayOfWeekPosition;

    /**
     * Field dayOfWeekPositionFormula.
     */
    private FormulaField dayOfWeekPositionFormula;

    /**
     * Field dayOfWeekEnclosure.
     */
    private int dayOfWeekEnclosure;

    /**
     * Field dayOfWeekEnclosureFormula.
     */
    private FormulaField dayOfWeekEnclosureFormula;

    /**
     * Field timeBase.
     */
    private int timeBase;

    /**
     * Field timeBaseFormula.
     */
    private FormulaField timeBaseFormula;

    /**
     * Field amPmOrder.
     */
    private int amPmOrder;

    /**
     * Field amPmOrderFormula.
     */
    private FormulaField amPmOrderFormula;

    /**
     * Field hourType.
     */
    private int hourType;

    /**
     * Field hourTypeFormula.
     */
    private FormulaField hourTypeFormula;

    /**
     * Field minuteType.
     */
    private int minuteType;

    /**
     * Field minuteTypeFormula.
     */
    private FormulaField minuteTypeFormula;

    /**
     * Field secondType.
     */
    private int secondType;

    /**
     * Field secondTypeFormula.
     */
    private FormulaField secondTypeFormula;

    /**
     * Field hourMinuteSeparator.
     */
    private String hourMinuteSeparator;

    /**
     * Field hourMinuteSeparatorFormula.
     */
    private FormulaField hourMinuteSeparatorFormula;

    /**
     * Field minuteSecondSeparator.
     */
    private String minuteSecondSeparator;

    /**
     * Field minuteSecondSeparatorFormula.
     */
    private FormulaField minuteSecondSeparatorFormula;

    // =====================================
    // Properties for AM/PM
    // =====================================

    /**
     * Field amString.
     */
    private String amString;

    /**
     * Field amStringFormula.
     */
    private FormulaField amStringFormula;

    /**
     * Field pmString.
     */
    private String pmString;

    /**
     * Field pmStringFormula.
     */
    private FormulaField pmStringFormula;

    /**
     * Field dateTimeOrderFormula.
     */
    private FormulaField dateTimeOrderFormula;

    /**
     * Field dateTimeOrder.
     */
    private int dateTimeOrder;

    /**
     * Field dateTimeSeparatorFormula.
     */
    private FormulaField dateTimeSeparatorFormula;

    /**
     * Field dateTimeSeparator.
     */
    private String dateTimeSeparator = "  ";

    /**
     * Field booleanFormatOutputType.
     */
    private int booleanFormatOutputType;

    /**
     * Field booleanFormatOutputTypeFormula.
     */
    private FormulaField booleanFormatOutputTypeFormula;
    //#################################################################################
    // Caching Number/Currency formatting's properties
    //#################################################################################

    /**
     * Field formatState.
     */
    private int formatState = 0;

    /**
     * Field cachedFormat.
     */
    private Format cachedFormat;

    //#################################################################################
    // Caching Date formatting's properties
    //#################################################################################

    /**
     * Field dateFormatState.
     */
    private int dateFormatState = 0;

    /**
     * Field cachedDateFormat.
     */
    private DateFormat cachedDateFormat;

    /**
     * Field timeFormatState.
     */
    private int timeFormatState = 0;

    /**
     * Field cachedTimeFormat.
     */
    private DateFormat cachedTimeFormat;

    private DateTimeFormatter dateFormatter;
    private DateTimeFormatter timeFormatter;

    /**
     * Field numberDefaults.
     */
    @SuppressWarnings("boxing")
    private static final PropertyMap numberDefaults = new PropertyMap();

    /**
     * Field dateDefaults.
     */
    private static final PropertyMap dateDefaults;

    /**
     * Field timeDefaults.
     */
    private static final PropertyMap timeDefaults;

    /**
     * Field dateTimeDefaults.
     */
    @SuppressWarnings("boxing")
    private static final PropertyMap dateTimeDefaults;
    static {
        numberDefaults.put( 1023, 2 );
        numberDefaults.put( 1024, -2 );
        // Matches the initial value 6 of the roundingMode field, so an untouched rounding mode is
        // never written.
        numberDefaults.put( 2024, 6 );
        numberDefaults.put( 1021, true );
        numberDefaults.put( 1022, true );
        numberDefaults.put( 1020, 1 );
        numberDefaults.put( 1031, true );
        numberDefaults.put( 1303, " " );
        // Number format type default; applySystemDefaults( true ) restores this value.
        numberDefaults.put( 1001040, 4 );

        // Defaults for date properties. Ids not put here, such as the date order 1034, are
        // compared by isDefaultInt against whatever PropertyMap returns for a missing key.
        dateDefaults = new PropertyMap();
        dateDefaults.put( 1041, 1 );

        dateDefaults.put( 1040, 2 );
        dateDefaults.put( 1038, 2 );
        dateDefaults.put( 1037, 1 );
        dateDefaults.put( 1036, 1 );
        dateDefaults.put( 1042, "" );
        dateDefaults.put( 1043, "-" );
        dateDefaults.put( 1044, "-" );
        dateDefaults.put( 1045, "" );
        dateDefaults.put( 1046, "" );

        dateDefaults.put( 1039, 1 );

        // The AM/PM defaults come from the default locale's DateFormatSymbols, read once at class
        // load, with a leading space so the marker stands apart from the time digits.
        timeDefaults = new PropertyMap();
        DateFormatSymbols dateFormatSymbols = new SimpleDateFormat().getDateFormatSymbols();
        timeDefaults.put( 1054, ":" );
        timeDefaults.put( 1055, ":" );
        timeDefaults.put( 1050, 1 );
        // Index 0 of getAmPmStrings is the AM marker and index 1 the PM marker.
        timeDefaults.put( 1056, " " + dateFormatSymbols.getAmPmStrings()[0] );
        timeDefaults.put( 1057, " " + dateFormatSymbols.getAmPmStrings()[1] );
        timeDefaults.put( 1001039, 3 );

        // Matches the initial value "  " of dateTimeSeparator, so an unchanged separator is not
        // written.
        dateTimeDefaults = new PropertyMap();
        dateTimeDefaults.put( 1059, "  " );
    }

    /**
     * Creates a new instance of AbstractValueElement.
     *
     * @param type the type of the element
     * @param renderer the report context for this element
     * @param parentSection the section in which the new element is located
     */
    AbstractValueElement( int type, ReportContext2 renderer, Section parentSection ) {
        super( type, renderer, parentSection );
    }

    /**
     * Loads the default values once.
     */
    final void ensureDefaultsLoaded() {
        // defaultsLoaded keeps this idempotent, so properties set after the first call are never
        // overwritten by defaults.
        if( defaultsLoaded ) {
            return;
        }
        loadDefaultsForType();
        // Set only after the loading succeeded, so an exception while loading leaves the flag
        // false and the next call tries again.
        defaultsLoaded = true;
    }

    /**
     * Loads the default value for the current field type.
     */
    private final void loadDefaultsForType() {
        // set defaults for the different types of data
        int valueType = 255;
        if( valueField != null ) {
            valueType = valueField.valueType;
        }
        switch( valueType ) {
            // Value types 6 and 7 both take number defaults; 7 additionally switches to currency
            // inside loadNumberDefaults.
            case 6:
            case 7:
                loadNumberDefaults();
            break;
            case 9:
                loadDateDefaults();
            break;
            case 10:
                loadTimeDefaults();
            break;
            // Value type 15 carries a date and a time part, so both default sets are needed.
            case 15:
                loadDateDefaults();
                loadTimeDefaults();
            break;
            default:
                loadNumberDefaults();
                loadDateDefaults();
                loadTimeDefaults();
            break;
        }
    }

    /**
     * Load the default value for number.
     */
    private final void loadNumberDefaults() {
        // Separators and currency symbol follow the report's number locale, not the JVM default;
        // the cast assumes CalendarFactory returns a DecimalFormat.
        DecimalFormatSymbols decimalFormatSymbols = ( (DecimalFormat)CalendarFactory.getNumberFormat( reportContext.numberLocale ) ).getDecimalFormatSymbols();
        decimalSeparatorSymbol = String.valueOf( decimalFormatSymbols.getDecimalSeparator() );
        thousandsSeparatorSymbol = String.valueOf( decimalFormatSymbols.getGroupingSeparator() );
        nDecimalPlaces = numberDefaults.getInt( 1023 );
        rounding = numberDefaults.getInt( 1024 );
        useThousandsSeparator = numberDefaults.getBoolean( 1021 );
        useLeadingZero = numberDefaults.getBoolean( 1022 );
        negativeType = numberDefaults.getInt( 1020 );
        allowFieldClipping = numberDefaults.getBoolean( 1031 );
        currencySymbol = decimalFormatSymbols.getCurrencySymbol();
        // For value type 7 the element starts as a currency display: symbol type 1 with number
        // format type 6, instead of the map default.
        if( valueField != null && valueField.valueType == 7 ) {
            currencySymbolType = 1;
            numberFormatType = 6;
        } else {
            numberFormatType = numberDefaults.getInt( 1001040 );
        }
    }

    /**
     * Load the default value for date.
     */
    private final void loadDateDefaults() {
        dateCalendarType = dateDefaults.getInt( 1041 );
        dateEraType = dateDefaults.getInt( 1040 );
        dayOfWeekType = dateDefaults.getInt( 1038 );
        dayType = dateDefaults.getInt( 1037 );
        monthType = dateDefaults.getInt( 1036 );
        datePrefixSeparator = dateDefaults.getString( 1042 );
        dateFirstSeparator = dateDefaults.getString( 1043 );
        dateSecondSeparator = dateDefaults.getString( 1044 );
        dateSuffixSeparator = dateDefaults.getString( 1045 );
        dayOfWeekSeparator = dateDefaults.getString( 1046 );

        dateFormatType = dateDefaults.getInt( 1039 );
    }

    /**
     * Load the default value for time.
     */
    private final void loadTimeDefaults() {
        hourMinuteSeparator = timeDefaults.getString( 1054 );
        minuteSecondSeparator = timeDefaults.getString( 1055 );
        amPmOrder = timeDefaults.getInt( 1050 );
        amString = timeDefaults.getString( 1056 );
        pmString = timeDefaults.getString( 1057 );
        timeFormatType = timeDefaults.getInt( 1001039 );
    }

    /**
     * Get the string for AM.
     *
     * @return the String for AM.
     */
    @Override
    public final String getAmString() {
        return amString;
    }

    /**
     * Set the string for AM.
     *
     * @param newValue the String for AM.
     */
    @Override
    public final void setAmString( String newValue ) {
        amString = newValue;
    }

    /**
     * Getter for property amStringFormula.
     *
     * @return Value of property amStringFormula.
     */
    @Override
    public final FormulaField getAmStringFormula() {
        // The formula getters hand the current plain value to ReportSymbols together with the
        // formula, so callers get the formula paired with the value it overrides.
        return ReportSymbols.setStringValue( amStringFormula, getAmString() );
    }

    /**
     * Setter for property amStringFormula.
     *
     * @param newFormula New value of property amStringFormula.
     */
    @Override
    public final void setAmStringFormula( FormulaField newFormula ) {
        // The previous formula is released before the new one replaces it; preparePropertyFormula
        // ties the new formula to the property id given here.
        FormulaField.release( amStringFormula );
        amStringFormula = preparePropertyFormula( newFormula, 1056, "am string" );
    }

    /**
     * Get the string for PM.
     *
     * @return the String for PM.
     */
    @Override
    public final String getPmString() {
        return pmString;
    }

    /**
     * Set the string for PM.
     *
     * @param newValue the String for PM.
     */
    @Override
    public final void setPmString( String newValue ) {
        pmString = newValue;
    }

    /**
     * Getter for property pmStringFormula.
     *
     * @return Value of property pmStringFormula.
     */
    @Override
    public final FormulaField getPmStringFormula() {
        return ReportSymbols.setStringValue( pmStringFormula, getPmString() );
    }

    /**
     * Setter for property pmStringFormula.
     *
     * @param newFormula New value of property pmStringFormula.
     */
    @Override
    public final void setPmStringFormula( FormulaField newFormula ) {
        FormulaField.release( pmStringFormula );
        pmStringFormula = preparePropertyFormula( newFormula, 1057, "pm string" );
    }

    /**
     * Set the time base.
     *
     * @param newValue base.
     */
    @Override
    public final void setTimeBase( int newValue ) {
        timeBase = newValue;
    }

    /**
     * Get the time base.
     *
     * @return the time base.
     */
    @Override
    public final int getTimeBase() {
        return timeBase;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setTimeBaseFormula( FormulaField newFormula ) {
        FormulaField.release( timeBaseFormula );
        timeBaseFormula = preparePropertyFormula( newFormula, 1049, "time base" );
    }

    /**{@inheritDoc}*/
    @Override
    public final FormulaField getTimeBaseFormula() {
        return ReportSymbols.setLongValue( timeBaseFormula, getTimeBase() );
    }

    /**
     * Get the AM/PM order.
     *
     * @return the order.
     */
    @Override
    public final int getAmPmOrder() {
        return amPmOrder;
    }

    /**
     * Set the AM/PM order.
     *
     * @param newValue the order.
     */
    @Override
    public final void setAmPmOrder( int newValue ) {
        amPmOrder = newValue;
    }

    /**
     * Getter for property amPmOrderFormula.
     *
     * @return Value of property amPmOrderFormula.
     */
    @Override
    public final FormulaField getAmPmOrderFormula() {
        return ReportSymbols.setLongValue( amPmOrderFormula, getAmPmOrder() );
    }

    /**
     * Setter for property amPmOrderFormula.
     *
     * @param newFormula New value of property amPmOrderFormula.
     */
    @Override
    public final void setAmPmOrderFormula( FormulaField newFormula ) {
        FormulaField.release( amPmOrderFormula );
        amPmOrderFormula = preparePropertyFormula( newFormula, 1050, "am pm order" );
    }

    /**
     * Set the hour type.
     *
     * @param newValue the hour type
     */
    @Override
    public final void setHourType( int newValue ) {
        hourType = newValue;
    }

    /**
     * Get the hour type.
     *
     * @return the hour type.
     */
    @Override
    public final int getHourType() {
        return hourType;
    }

    /**
     * Getter for property hourTypeFormula.
     *
     * @return Value of property hourTypeFormula.
     */
    @Override
    public final FormulaField getHourTypeFormula() {
        return ReportSymbols.setLongValue( hourTypeFormula, getHourType() );
    }

    /**
     * Setter for property hourTypeFormula.
     *
     * @param newFormula New value of property hourTypeFormula.
     */
    @Override
    public final void setHourTypeFormula( FormulaField newFormula ) {
        FormulaField.release( hourTypeFormula );
        hourTypeFormula = preparePropertyFormula( newFormula, 1051, "hour type" );
    }

    /**
     * Set the minute type.
     *
     * @param newValue the minute type
     */
    @Override
    public final void setMinuteType( int newValue ) {
        minuteType = newValue;
    }

    /**
     * Get the minute type.
     *
     * @return the minute type.
     */
    @Override
    public final int getMinuteType() {
        return minuteType;
    }

    /**
     * Getter for property minuteTypeFormula.
     *
     * @return Value of property minuteTypeFormula.
     */
    @Override
    public final FormulaField getMinuteTypeFormula() {
        return ReportSymbols.setLongValue( minuteTypeFormula, getMinuteType() );
    }

    /**
     * Setter for property minuteTypeFormula.
     *
     * @param newFormula New value of property minuteTypeFormula.
     */
    @Override
    public final void setMinuteTypeFormula( FormulaField newFormula ) {
        FormulaField.release( minuteTypeFormula );
        minuteTypeFormula = preparePropertyFormula( newFormula, 1052, "minute type" );
    }

    /**
     * Set the second type.
     *
     * @param newValue the second type
     */
    @Override
    public final void setSecondType( int newValue ) {
        secondType = newValue;
    }

    /**
     * Get the second type.
     *
     * @return the second type.
     */
    @Override
    public final int getSecondType() {
        return secondType;
    }

    /**
     * Getter for property secondTypeFormula.
     *
     * @return Value of property secondTypeFormula.
     */
    @Override
    public final FormulaField getSecondTypeFormula() {
        return ReportSymbols.setLongValue( secondTypeFormula, getSecondType() );
    }

    /**
     * Setter for property secondTypeFormula.
     *
     * @param newFormula New value of property secondTypeFormula.
     */
    @Override
    public final void setSecondTypeFormula( FormulaField newFormula ) {
        FormulaField.release( secondTypeFormula );
        secondTypeFormula = preparePropertyFormula( newFormula, 1053, "second type" );
    }

    /**
     * Get the hour/minute separator. <br>
     * By default ":".
     *
     * @return the separator.
     */
    @Override
    public final String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    /**
     * Set the hour/minute separator. <br>
     * By default ":".
     *
     * @param newValue the separator.
     */
    @Override
    public final void setHourMinuteSeparator( String newValue ) {
        hourMinuteSeparator = newValue;
    }

    /**
     * Setter for property hourMinuteSeparatorFormula.
     *
     * @param newFormula New value of property hourMinuteSeparatorFormula.
     */
    @Override
    public final void setHourMinuteSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( hourMinuteSeparatorFormula );
        hourMinuteSeparatorFormula = preparePropertyFormula( newFormula, 1054, "hour minute separator" );
    }

    /**
     * Getter for property hourMinuteSeparatorFormula.
     *
     * @return Value of property hourMinuteSeparatorFormula.
     */
    @Override
    public final FormulaField getHourMinuteSeparatorFormula() {
        return ReportSymbols.setStringValue( hourMinuteSeparatorFormula, getHourMinuteSeparator() );
    }

    /**
     * Set the minute/second separator. <br>
     * By default ":".
     *
     * @param newValue the separator.
     */
    @Override
    public final void setMinuteSecondSeparator( String newValue ) {
        minuteSecondSeparator = newValue;
    }

    /**
     * Get the minute/second separator. <br>
     * By default ":".
     *
     * @return the separator.
     */
    @Override
    public final String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    /**
     * Setter for property minuteSecondSeparatorFormula.
     *
     * @param newFormula New value of property minuteSecondSeparatorFormula.
     */
    @Override
    public final void setMinuteSecondSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( minuteSecondSeparatorFormula );
        minuteSecondSeparatorFormula = preparePropertyFormula( newFormula, 1055, "minute second separator" );
    }

    /**
     * Getter for property minuteSecondSeparatorFormula.
     *
     * @return Value of property minuteSecondSeparatorFormula.
     */
    @Override
    public final FormulaField getMinuteSecondSeparatorFormula() {
        return ReportSymbols.setStringValue( minuteSecondSeparatorFormula, getMinuteSecondSeparator() );
    }

    /**
     * Returns the date format type.
     *
     * @return the date format type.
     * @see DateTimeFormatter
     */
    @Override
    public final int getDateFormatType() {
        return dateFormatType;
    }

    /**
     * Sets the date format type.
     *
     * @param newValue new current value
     */
    @Override
    public final void setDateFormatType( int newValue ) {
        dateFormatType = newValue;
    }

    /**
     * Getter for property dateFormatTypeFormula.
     *
     * @return Value of property dateFormatTypeFormula.
     * @see DateTimeFormatter
     */
    @Override
    public final FormulaField getDateFormatTypeFormula() {
        return ReportSymbols.setLongValue( dateFormatTypeFormula, getDateFormatType() );
    }

    /**
     * Setter for property dateFormatTypeFormula.
     *
     * @param newFormula New value of property dateFormatTypeFormula.
     * @see DateTimeFormatter
     */
    @Override
    public final void setDateFormatTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dateFormatTypeFormula );
        // The label "date windows default type" is the name under which this formula is written by
        // writeDateProperties; the read and write names must stay the same.
        dateFormatTypeFormula = preparePropertyFormula( newFormula, 1039, "date windows default type" );
    }

    /**
     * Getter for property dateWindowsDefaultTypeFormula.
     *
     * @return Value of property dateWindowsDefaultTypeFormula.
     * @deprecated use getDateFormatTypeFormula instead.
     * @see #getDateFormatTypeFormula
     */
    @Deprecated
    public final FormulaField getDateWindowsDefaultTypeFormula() {
        // Returns the raw field, unlike getDateFormatTypeFormula, which goes through
        // ReportSymbols.
        return dateFormatTypeFormula;
    }

    /**
     * Setter for property dateWindowsDefaultTypeFormula.
     *
     * @param newFormula New value of property dateWindowsDefaultTypeFormula.
     * @deprecated use setDateFormatTypeFormula instead.
     * @see #setDateFormatTypeFormula
     */
    @Deprecated
    public final void setDateWindowsDefaultTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dateFormatTypeFormula );
        dateFormatTypeFormula = preparePropertyFormula( newFormula, 1039, "date windows default type" );
    }

    /**
     * Returns the time format type.
     *
     * @return the time format type.
     */
    @Override
    public int getTimeFormatType() {
        return timeFormatType;
    }

    /**
     * Sets the time format type.
     *
     * @param systemDefaultTimeType new current value
     */
    @Override
    public void setTimeFormatType( int systemDefaultTimeType ) {
        timeFormatType = systemDefaultTimeType;
    }

    /**
     * Getter for property timeFormatTypeFormula.
     *
     * @return Value of property timeFormatTypeFormula.
     */
    @Override
    public FormulaField getTimeFormatTypeFormula() {
        return ReportSymbols.setLongValue( timeFormatTypeFormula, getTimeFormatType() );
    }

    /**
     * Setter for property timeFormatTypeFormula.
     *
     * @param newFormula New value of property timeFormatTypeFormula.
     */
    @Override
    public void setTimeFormatTypeFormula( FormulaField newFormula ) {
        FormulaField.release( timeFormatTypeFormula );
        timeFormatTypeFormula = preparePropertyFormula( newFormula, 1001039, "system default time type" );
    }

    /**{@inheritDoc}*/
    @Override
    public int getNumberFormatType() {
        return numberFormatType;
    }

    /**{@inheritDoc}*/
    @Override
    public void setNumberFormatType( int newValue ) {
        // Type 6 forces currency symbol type 2; type 2 keeps whatever symbol type is set; every
        // other type clears it to 0. Callers that want a specific symbol type must set it after
        // calling this.
        if( newValue == 6 || newValue == 2 ) {
            if( newValue == 6 ) {
                currencySymbolType = 2;
            }
        } else {
            currencySymbolType = 0;
        }
        numberFormatType = newValue;
        // Only the cached format is dropped; formatState stays, so a format classed as static
        // remains static.
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public FormulaField getNumberFormatTypeFormula() {
        return ReportSymbols.setLongValue( numberFormatTypeFormula, getNumberFormatType() );
    }

    /**{@inheritDoc}*/
    @Override
    public void setNumberFormatTypeFormula( FormulaField newFormula ) {
        FormulaField.release( numberFormatTypeFormula );
        // A new formula can turn a static format into a dynamic one, so the state is reset and
        // recomputed on the next getNumberFormat call.
        numberFormatTypeFormula = preparePropertyFormula( newFormula, 1001040, "system default number type" );
        cachedFormat = null;
        formatState = 0;
    }

    //#################################################################################
    // Date formatting's properties
    //#################################################################################

    /**
     * Getter for property dateCalendarType.
     *
     * @return Value of property dateCalendarType.
     */
    @Override
    public final int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * Setter for property dateCalendarType.
     *
     * @param newValue New value of property dateCalendarType.
     */
    @Override
    public final void setDateCalendarType( int newValue ) {
        dateCalendarType = newValue;
    }

    /**
     * Getter for property dateCalendarTypeFormula.
     *
     * @return Value of property dateCalendarTypeFormula.
     */
    @Override
    public final FormulaField getDateCalendarTypeFormula() {
        return ReportSymbols.setLongValue( dateCalendarTypeFormula, getDateCalendarType() );
    }

    /**
     * Setter for property dateCalendarTypeFormula.
     *
     * @param newFormula New value of property dateCalendarTypeFormula.
     */
    @Override
    public final void setDateCalendarTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dateCalendarTypeFormula );
        dateCalendarTypeFormula = preparePropertyFormula( newFormula, 1041, "date calendar type" );
    }

    /**
     * Getter for property dateEraType.
     *
     * @return Value of property dateEraType.
     */
    @Override
    public final int getDateEraType() {
        return dateEraType;
    }

    /**
     * Setter for property dateEraType.
     *
     * @param newValue New value of property dateEraType.
     */
    @Override
    public final void setDateEraType( int newValue ) {
        dateEraType = newValue;
    }

    /**
     * Getter for property dateEraTypeFormula.
     *
     * @return Value of property dateEraTypeFormula.
     */
    @Override
    public final FormulaField getDateEraTypeFormula() {
        return ReportSymbols.setLongValue( dateEraTypeFormula, getDateEraType() );
    }

    /**
     * Setter for property dateEraTypeFormula.
     *
     * @param newFormula New value of property dateEraTypeFormula.
     */
    @Override
    public final void setDateEraTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dateEraTypeFormula );
        dateEraTypeFormula = preparePropertyFormula( newFormula, 1040, "date era type" );
    }

    /**
     * Getter for property dayType.
     *
     * @return Value of property dayType.
     */
    @Override
    public final int getDayType() {
        return dayType;
    }

    /**
     * Setter for property dayType.
     *
     * @param newValue New value of property dayType.
     */
    @Override
    public final void setDayType( int newValue ) {
        dayType = newValue;
    }

    /**
     * Getter for property dayTypeFormula.
     *
     * @return Value of property dayTypeFormula.
     */
    @Override
    public final FormulaField getDayTypeFormula() {
        return ReportSymbols.setLongValue( dayTypeFormula, getDayType() );
    }

    /**
     * Setter for property dayTypeFormula.
     *
     * @param newFormula New value of property dayTypeFormula.
     */
    @Override
    public final void setDayTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dayTypeFormula );
        dayTypeFormula = preparePropertyFormula( newFormula, 1037, "day type" );
    }

    /**
     * Set the month type.
     *
     * @param newValue the month type
     */
    @Override
    public final void setMonthType( int newValue ) {
        monthType = newValue;
    }

    /**
     * Get the month type.
     *
     * @return the month type.
     */
    @Override
    public final int getMonthType() {
        return monthType;
    }

    /**
     * Setter for property monthTypeFormula.
     *
     * @param newFormula New value of property monthTypeFormula.
     */
    @Override
    public final void setMonthTypeFormula( FormulaField newFormula ) {
        FormulaField.release( monthTypeFormula );
        monthTypeFormula = preparePropertyFormula( newFormula, 1036, "month type" );
    }

    /**
     * Getter for property monthTypeFormula.
     *
     * @return Value of property monthTypeFormula.
     */
    @Override
    public final FormulaField getMonthTypeFormula() {
        return ReportSymbols.setLongValue( monthTypeFormula, getMonthType() );
    }

    /**
     * Set the year type.
     *
     * @param newValue the year type
     */
    @Override
    public final void setYearType( int newValue ) {
        yearType = newValue;
    }

    /**
     * Get the year type.
     *
     * @return the year type.
     */
    @Override
    public final int getYearType() {
        return yearType;
    }

    /**
     * Setter for property yearTypeFormula.
     *
     * @param newFormula New value of property yearTypeFormula.
     */
    @Override
    public final void setYearTypeFormula( FormulaField newFormula ) {
        FormulaField.release( yearTypeFormula );
        yearTypeFormula = preparePropertyFormula( newFormula, 1035, "year type" );
    }

    /**
     * Getter for property yearTypeFormula.
     *
     * @return Value of property yearTypeFormula.
     */
    @Override
    public final FormulaField getYearTypeFormula() {
        return ReportSymbols.setLongValue( yearTypeFormula, getYearType() );
    }

    /**
     * Get the position of the day of week (before / after).
     *
     * @return the position.
     */
    @Override
    public final int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * Set the position of the day of week (before / after).
     *
     * @param newValue the position.
     */
    @Override
    public final void setDayOfWeekPosition( int newValue ) {
        dayOfWeekPosition = newValue;
    }

    /**
     * Getter for property dayOfWeekPositionFormula.
     *
     * @return Value of property dayOfWeekPositionFormula.
     */
    @Override
    public final FormulaField getDayOfWeekPositionFormula() {
        return ReportSymbols.setLongValue( dayOfWeekPositionFormula, getDayOfWeekPosition() );
    }

    /**
     * Setter for property dayOfWeekPositionFormula.
     *
     * @param newFormula New value of property dayOfWeekPositionFormula.
     */
    @Override
    public final void setDayOfWeekPositionFormula( FormulaField newFormula ) {
        FormulaField.release( dayOfWeekPositionFormula );
        dayOfWeekPositionFormula = preparePropertyFormula( newFormula, 1047, "day of week position" );
    }

    /**
     * Get the enclosure of the day of week.
     *
     * @return the enclosure.
     */
    @Override
    public final int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * Set the enclosure of the day of week.
     *
     * @param newValue the enclosure.
     */
    @Override
    public final void setDayOfWeekEnclosure( int newValue ) {
        dayOfWeekEnclosure = newValue;
    }

    /**
     * Getter for property dayOfWeekEnclosureFormula.
     *
     * @return Value of property dayOfWeekEnclosureFormula.
     */
    @Override
    public final FormulaField getDayOfWeekEnclosureFormula() {
        return ReportSymbols.setLongValue( dayOfWeekEnclosureFormula, getDayOfWeekEnclosure() );
    }

    /**
     * Setter for property dayOfWeekEnclosureFormula.
     *
     * @param newFormula New value of property dayOfWeekEnclosureFormula.
     */
    @Override
    public final void setDayOfWeekEnclosureFormula( FormulaField newFormula ) {
        FormulaField.release( dayOfWeekEnclosureFormula );
        dayOfWeekEnclosureFormula = preparePropertyFormula( newFormula, 1048, "day of week enclosure" );
    }

    /**
     * Set the day of week separator. <br>
     * By default "".
     *
     * @param newValue the separator.
     */
    @Override
    public final void setDayOfWeekSeparator( String newValue ) {
        dayOfWeekSeparator = newValue;
    }

    /**
     * Get the day of week separator. <br>
     * By default "".
     *
     * @return the separator.
     */
    @Override
    public final String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    /**
     * Setter for property dayOfWeekSeparatorFormula.
     *
     * @param newFormula New value of property dayOfWeekSeparatorFormula.
     */
    @Override
    public final void setDayOfWeekSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( dayOfWeekSeparatorFormula );
        dayOfWeekSeparatorFormula = preparePropertyFormula( newFormula, 1046, "day of week separator" );
    }

    /**
     * Getter for property dayOfWeekSeparatorFormula.
     *
     * @return Value of property dayOfWeekSeparatorFormula.
     */
    @Override
    public final FormulaField getDayOfWeekSeparatorFormula() {
        return ReportSymbols.setStringValue( dayOfWeekSeparatorFormula, getDayOfWeekSeparator() );
    }

    /**
     * Get the day of week type (full, abbreviation).
     *
     * @return the day of week type.
     */
    @Override
    public final int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * Set the day of week type (full, abbreviation).
     *
     * @param newValue the day of week type.
     */
    @Override
    public final void setDayOfWeekType( int newValue ) {
        dayOfWeekType = newValue;
    }

    /**
     * Getter for property dayOfWeekTypeFormula.
     *
     * @return Value of property dayOfWeekTypeFormula.
     */
    @Override
    public final FormulaField getDayOfWeekTypeFormula() {
        return ReportSymbols.setLongValue( dayOfWeekTypeFormula, getDayOfWeekType() );
    }

    /**
     * Setter for property dayOfWeekTypeFormula.
     *
     * @param newFormula New value of property dayOfWeekTypeFormula.
     */
    @Override
    public final void setDayOfWeekTypeFormula( FormulaField newFormula ) {
        FormulaField.release( dayOfWeekTypeFormula );
        dayOfWeekTypeFormula = preparePropertyFormula( newFormula, 1038, "day of week type" );
    }

    /**
     * Get the order between years, month and days.
     *
     * @return the order.
     */
    @Override
    public final int getDateOrder() {
        return dateOrder;
    }

    /**
     * Set the order between years, month and days. Values outside of 0 to 2 are ignored.
     *
     * @param newValue the order.
     */
    @Override
    public final void setDateOrder( int newValue ) {
        // Out-of-range values are silently ignored; the previous order stays in effect. Note the
        // parser paths assign dateOrder directly and bypass this range check.
        if( newValue < 0 || newValue > 2 ) {
            return;
        }
        dateOrder = newValue;
    }

    /**
     * Getter for property dateOrderFormula.
     *
     * @return Value of property dateOrderFormula.
     */
    @Override
    public final FormulaField getDateOrderFormula() {
        return ReportSymbols.setLongValue( dateOrderFormula, getDateOrder() );
    }

    /**
     * Setter for property dateOrderFormula.
     *
     * @param newFormula New value of property dateOrderFormula.
     */
    @Override
    public final void setDateOrderFormula( FormulaField newFormula ) {
        FormulaField.release( dateOrderFormula );
        dateOrderFormula = preparePropertyFormula( newFormula, 1034, "date order" );
    }

    /**
     * Get the date prefix separator. <br>
     * By default "".
     *
     * @return the prefix separator.
     */
    @Override
    public final String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }

    /**
     * Set the date prefix separator. <br>
     * By default "".
     *
     * @param newValue the prefix separator.
     */
    @Override
    public final void setDatePrefixSeparator( String newValue ) {
        datePrefixSeparator = newValue;
    }

    /**
     * Getter for property datePrefixSeparatorFormula.
     *
     * @return Value of property datePrefixSeparatorFormula.
     */
    @Override
    public final FormulaField getDatePrefixSeparatorFormula() {
        return ReportSymbols.setStringValue( datePrefixSeparatorFormula, getDatePrefixSeparator() );
    }

    /**
     * Setter for property datePrefixSeparatorFormula.
     *
     * @param newFormula New value of property datePrefixSeparatorFormula.
     */
    @Override
    public final void setDatePrefixSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( datePrefixSeparatorFormula );
        datePrefixSeparatorFormula = preparePropertyFormula( newFormula, 1042, "date zero separator" );
    }

    /**
     * Get the first date separator. <br>
     * By default "-".
     *
     * @return the first separator.
     */
    @Override
    public final String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * Set the first date separator. <br>
     * By default "-".
     *
     * @param newValue the first separator.
     */
    @Override
    public final void setDateFirstSeparator( String newValue ) {
        dateFirstSeparator = newValue;
    }

    /**
     * Getter for property dateFirstSeparatorFormula.
     *
     * @return Value of property dateFirstSeparatorFormula.
     */
    @Override
    public final FormulaField getDateFirstSeparatorFormula() {
        return ReportSymbols.setStringValue( dateFirstSeparatorFormula, getDateFirstSeparator() );
    }

    /**
     * Setter for property dateFirstSeparatorFormula.
     *
     * @param newFormula New value of property dateFirstSeparatorFormula.
     */
    @Override
    public final void setDateFirstSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( dateFirstSeparatorFormula );
        dateFirstSeparatorFormula = preparePropertyFormula( newFormula, 1043, "date first separator" );
    }

    /**
     * Get the second date separator. <br>
     * By default "-".
     *
     * @return the second separator.
     */
    @Override
    public final String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * Set the second date separator. <br>
     * By default "-".
     *
     * @param newValue the second separator.
     */
    @Override
    public final void setDateSecondSeparator( String newValue ) {
        dateSecondSeparator = newValue;
    }

    /**
     * Getter for property dateSecondSeparatorFormula.
     *
     * @return Value of property dateSecondSeparatorFormula.
     */
    @Override
    public final FormulaField getDateSecondSeparatorFormula() {
        return ReportSymbols.setStringValue( dateSecondSeparatorFormula, getDateSecondSeparator() );
    }

    /**
     * Setter for property dateSecondSeparatorFormula.
     *
     * @param newFormula New value of property dateSecondSeparatorFormula.
     */
    @Override
    public final void setDateSecondSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( dateSecondSeparatorFormula );
        dateSecondSeparatorFormula = preparePropertyFormula( newFormula, 1044, "date second separator" );
    }

    /**
     * Get the date suffix separator. <br>
     * By default "".
     *
     * @return the suffix separator.
     */
    @Override
    public final String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * Set the date suffix separator. <br>
     * By default "".
     *
     * @param newValue the suffix separator.
     */
    @Override
    public final void setDateSuffixSeparator( String newValue ) {
        dateSuffixSeparator = newValue;
    }

    /**
     * Getter for property dateSuffixSeparatorFormula.
     *
     * @return Value of property dateSuffixSeparatorFormula.
     */
    @Override
    public final FormulaField getDateSuffixSeparatorFormula() {
        return ReportSymbols.setStringValue( dateSuffixSeparatorFormula, getDateSuffixSeparator() );
    }

    /**
     * Setter for property dateSuffixSeparatorFormula.
     *
     * @param newFormula New value of property dateSuffixSeparatorFormula.
     */
    @Override
    public final void setDateSuffixSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( dateSuffixSeparatorFormula );
        dateSuffixSeparatorFormula = preparePropertyFormula( newFormula, 1045, "date third separator" );
    }

    /**
     * Set whether the date should be displayed before the time, the time before the date, or date/time only.
     *
     * @param newValue the order.
     */
    @Override
    public final void setDateTimeOrder( int newValue ) {
        dateTimeOrder = newValue;
    }

    /**
     * Get an indication of whether the date should be displayed before the time, the time before the date, or
     * date/time only.
     *
     * @return int return value for DateTimeOrder.
     */
    @Override
    public final int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setDateTimeOrderFormula( FormulaField newFormula ) {
        FormulaField.release( dateTimeOrderFormula );
        dateTimeOrderFormula = preparePropertyFormula( newFormula, 1058, "date time order" );
    }

    /**{@inheritDoc}*/
    @Override
    public final FormulaField getDateTimeOrderFormula() {
        return ReportSymbols.setLongValue( dateTimeOrderFormula, getDateTimeOrder() );
    }

    /**
     * Set the date/time separator.
     *
     * @param newValue String value for DateTimeSeparator.
     */
    @Override
    public final void setDateTimeSeparator( String newValue ) {
        dateTimeSeparator = newValue;
    }

    /**
     * Get the date/time separator.
     *
     * @return String value for DateTimeSeparator.
     */
    @Override
    public final String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setDateTimeSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( dateTimeSeparatorFormula );
        dateTimeSeparatorFormula = preparePropertyFormula( newFormula, 1059, "date time separator" );
    }

    /**{@inheritDoc}*/
    @Override
    public final FormulaField getDateTimeSeparatorFormula() {
        return ReportSymbols.setStringValue( dateTimeSeparatorFormula, getDateTimeSeparator() );
    }

    /**{@inheritDoc}*/
    @Override
    public final int getBooleanFormatOutputType() {
        return booleanFormatOutputType;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setBooleanFormatOutputType( int newValue ) {
        booleanFormatOutputType = newValue;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setBooleanFormatOutputTypeFormula( FormulaField newFormula ) {
        FormulaField.release( booleanFormatOutputTypeFormula );
        booleanFormatOutputTypeFormula = preparePropertyFormula( newFormula, 1060, "boolean output type" );
    }

    /**{@inheritDoc}*/
    @Override
    public final FormulaField getBooleanFormatOutputTypeFormula() {
        return ReportSymbols.setLongValue( booleanFormatOutputTypeFormula, getBooleanFormatOutputType() );
    }

    //#################################################################################
    // Number/Currency formatting's properties
    //#################################################################################

    /**
     * Sets the currency position.
     *
     * @param newValue new current value
     */
    @Override
    public final void setCurrencyPosition( int newValue ) {
        currencyPosition = newValue;
        cachedFormat = null;
    }

    /**
     * Getter for property currencyPosition.
     *
     * @return Value of property currencyPosition.
     */
    @Override
    public int getCurrencyPosition() {
        return currencyPosition;
    }

    /**
     * Getter for property currencyPositionFormula.
     *
     * @return Value of property currencyPositionFormula.
     */
    @Override
    public final FormulaField getCurrencyPositionFormula() {
        return ReportSymbols.setLongValue( currencyPositionFormula, getCurrencyPosition() );
    }

    /**
     * Setter for property currencyPositionFormula.
     *
     * @param newFormula New value of property currencyPositionFormula.
     */
    @Override
    public final void setCurrencyPositionFormula( FormulaField newFormula ) {
        FormulaField.release( currencyPositionFormula );
        currencyPositionFormula = preparePropertyFormula( newFormula, 1027, "currency position" );
        cachedFormat = null;
        formatState = 0;
    }

    /**{@inheritDoc}*/
    @Override
    public void setCurrencySymbol( String newValue ) {
        currencySymbol = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Setter for property currencySymbolFormula.
     * @param newFormula New value of property currencySymbolFormula.
     */
    @Override
    public final void setCurrencySymbolFormula( FormulaField newFormula ) {
        FormulaField.release( currencySymbolFormula );
        currencySymbolFormula = preparePropertyFormula( newFormula, 1030, "currency symbol" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property currencySymbolFormula.
     * @return Value of property currencySymbolFormula.
     */
    @Override
    public final FormulaField getCurrencySymbolFormula() {
        return ReportSymbols.setStringValue( currencySymbolFormula, getCurrencySymbol() );
    }

    /**{@inheritDoc}*/
    @Override
    public void setCurrencySymbolType( int newValue ) {
        currencySymbolType = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public int getCurrencySymbolType() {
        return currencySymbolType;
    }

    /**
     * Setter for property currencySymbolTypeFormula.
     * @param newFormula New value of property currencySymbolTypeFormula.
     */
    @Override
    public final void setCurrencySymbolTypeFormula( FormulaField newFormula ) {
        FormulaField.release( currencySymbolTypeFormula );
        currencySymbolTypeFormula = preparePropertyFormula( newFormula, 1025, "currency symbol type" );
        cachedFormat = null;
        formatState = 0;
    }

    /**{@inheritDoc}*/
    @Override
    public FormulaField getCurrencySymbolTypeFormula() {
        return ReportSymbols.setLongValue( currencySymbolTypeFormula, getCurrencySymbolType() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setUseOneCurrencySymbolPerPage( boolean newValue ) {
        useOneCurrencySymbolPerPage = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean getUseOneCurrencySymbolPerPage() {
        return useOneCurrencySymbolPerPage;
    }

    /**
     * Setter for property useOneCurrencySymbolPerPageFormula.
     * @param newFormula New value of property useOneCurrencySymbolPerPageFormula.
     */
    @Override
    public final void setUseOneCurrencySymbolPerPageFormula( FormulaField newFormula ) {
        FormulaField.release( useOneCurrencySymbolPerPageFormula );
        useOneCurrencySymbolPerPageFormula = preparePropertyFormula( newFormula, 1026,
            "use one currency symbol per page" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property useOneCurrencySymbolPerPageFormula.
     * @return Value of property useOneCurrencySymbolPerPageFormula.
     */
    @Override
    public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
        return ReportSymbols.setBooleanValue( useOneCurrencySymbolPerPageFormula, getUseOneCurrencySymbolPerPage() );
    }

    /**
     * This method returns the numbers of decimal places to be used.
     */
    @Override
    public final int getNDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setNDecimalPlaces( int newValue ) {
        nDecimalPlaces = newValue;
        cachedFormat = null;
    }

    /**
     * Getter for property nDecimalPlacesFormula.
     * @return Value of property nDecimalPlacesFormula.
     */
    @Override
    public final FormulaField getNDecimalPlacesFormula() {
        return ReportSymbols.setLongValue( nDecimalPlacesFormula, getNDecimalPlaces() );
    }

    /**
     * Setter for property nDecimalPlacesFormula.
     * @param newFormula New value of property nDecimalPlacesFormula.
     */
    @Override
    public final void setNDecimalPlacesFormula( FormulaField newFormula ) {
        FormulaField.release( nDecimalPlacesFormula );
        nDecimalPlacesFormula = preparePropertyFormula( newFormula, 1023, "n decimal places" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * This method returns the decimal separator's symbol.
     * @return returns the decimal separator's symbol.
     */
    @Override
    public final String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    /**
     * This method sets the decimal separator's symbol.
     * @param newValue new current value
     */
    @Override
    public final void setDecimalSeparatorSymbol( String newValue ) {
        decimalSeparatorSymbol = newValue;
        cachedFormat = null;
    }

    /**
     * Getter for property decimalSeparatorSymbolFormula.
     * @return Value of property decimalSeparatorSymbolFormula.
     */
    @Override
    public final FormulaField getDecimalSeparatorSymbolFormula() {
        return ReportSymbols.setStringValue( decimalSeparatorSymbolFormula, getDecimalSeparatorSymbol() );
    }

    /**
     * Setter for property decimalSeparatorSymbolFormula.
     * @param newFormula New value of property decimalSeparatorSymbolFormula.
     */
    @Override
    public final void setDecimalSeparatorSymbolFormula( FormulaField newFormula ) {
        FormulaField.release( decimalSeparatorSymbolFormula );
        decimalSeparatorSymbolFormula = preparePropertyFormula( newFormula, 1029,
            "decimal separators symbol" );
        cachedFormat = null;
        formatState = 0;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setReverseSignForDisplay( boolean newValue ) {
        reverseSignForDisplay = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * Getter for property reverseSignForDisplayFormula.
     * @return Value of property reverseSignForDisplayFormula.
     */
    @Override
    public final FormulaField getReverseSignForDisplayFormula() {
        return ReportSymbols.setBooleanValue( reverseSignForDisplayFormula, isReverseSignForDisplay() );
    }

    /**
     * Setter for property reverseSignForDisplayFormula.
     * @param newFormula New value of property reverseSignForDisplayFormula.
     */
    @Override
    public final void setReverseSignForDisplayFormula( FormulaField newFormula ) {
        FormulaField.release( reverseSignForDisplayFormula );
        reverseSignForDisplayFormula = preparePropertyFormula( newFormula, 1032,
            "use reverse sign for display" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Sets the number, date and time format types either to their defaults or to 2.
     *
     * @param useSystemDefaults true to use the default format types
     */
    final void applySystemDefaults( boolean useSystemDefaults ) {
        // true restores the map defaults for time, date and number format type; false sets all
        // three to 2, which is the type under which the individual properties of this element
        // apply (see formatDateOrTime).
        if( useSystemDefaults ) {
            timeFormatType = timeDefaults.getInt( 1001039 );
            dateFormatType = dateDefaults.getInt( 1039 );
            numberFormatType = numberDefaults.getInt( 1001040 );
        } else {
            timeFormatType = 2;
            dateFormatType = 2;
            numberFormatType = 2;
        }
    }

    /**{@inheritDoc}*/
    @Override
    public final void setSuppressIfZero( boolean newValue ) {
        suppressIfZero = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean getSuppressIfZero() {
        return suppressIfZero;
    }

    /**
     * Setter for property suppressIfZeroFormula.
     * @param newFormula New value of property suppressIfZeroFormula.
     */
    @Override
    public final void setSuppressIfZeroFormula( FormulaField newFormula ) {
        FormulaField.release( suppressIfZeroFormula );
        suppressIfZeroFormula = preparePropertyFormula( newFormula, 1019, "suppress if zero" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property suppressIfZeroFormula.
     * @return Value of property suppressIfZeroFormula.
     */
    @Override
    public final FormulaField getSuppressIfZeroFormula() {
        return ReportSymbols.setBooleanValue( suppressIfZeroFormula, getSuppressIfZero() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setUseThousandsSeparator( boolean newValue ) {
        useThousandsSeparator = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean getUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    /**
     * Setter for property useThousandsSeparatorFormula.
     * @param newFormula New value of property useThousandsSeparatorFormula.
     */
    @Override
    public final void setUseThousandsSeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( useThousandsSeparatorFormula );
        useThousandsSeparatorFormula = preparePropertyFormula( newFormula, 1021, "use thousand separators" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property useThousandsSeparatorFormula.
     * @return Value of property useThousandsSeparatorFormula.
     */
    @Override
    public final FormulaField getUseThousandsSeparatorFormula() {
        return ReportSymbols.setBooleanValue( useThousandsSeparatorFormula, getUseThousandsSeparator() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setThousandsSeparatorSymbol( String newValue ) {
        thousandsSeparatorSymbol = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    /**
     * Setter for property thousandsSeparatorSymbolFormula.
     * @param newFormula New value of property thousandsSeparatorSymbolFormula.
     */
    @Override
    public final void setThousandsSeparatorSymbolFormula( FormulaField newFormula ) {
        FormulaField.release( thousandsSeparatorSymbolFormula );
        thousandsSeparatorSymbolFormula = preparePropertyFormula( newFormula, 1028,
            "thousand separators symbol" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property thousandsSeparatorSymbolFormula.
     * @return Value of property thousandsSeparatorSymbolFormula.
     */
    @Override
    public final FormulaField getThousandsSeparatorSymbolFormula() {
        return ReportSymbols.setStringValue( thousandsSeparatorSymbolFormula, getThousandsSeparatorSymbol() );
    }

    /**{@inheritDoc}*/
    @Override
    public void setRounding( int newValue ) {
        rounding = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public int getRounding() {
        return rounding;
    }

    /**
     * Setter for property roundingFormula.
     * @param newFormula New value of property roundingFormula.
     */
    @Override
    public void setRoundingFormula( FormulaField newFormula ) {
        FormulaField.release( roundingFormula );
        roundingFormula = preparePropertyFormula( newFormula, 1024, "rounding type" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property roundingFormula.
     * @return Value of property roundingFormula.
     */
    @Override
    public FormulaField getRoundingFormula() {
        return ReportSymbols.setLongValue( roundingFormula, getRounding() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setRoundingMode( int newValue ) {
        roundingMode = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final int getRoundingMode() {
        return roundingMode;
    }

    /**
     * Setter for property roundingModeFormula.
     * @param newFormula New value of property roundingModeFormula.
     */
    @Override
    public final void setRoundingModeFormula( FormulaField newFormula ) {
        FormulaField.release( roundingModeFormula );
        roundingModeFormula = preparePropertyFormula( newFormula, 2024, "rounding mode" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property roundingModeFormula.
     * @return Value of property roundingModeFormula.
     */
    @Override
    public final FormulaField getRoundingModeFormula() {
        return ReportSymbols.setLongValue( roundingModeFormula, getRoundingMode() );
    }

    /**{@inheritDoc}*/
    @Override
    public void setNegativeType( int newValue ) {
        negativeType = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public int getNegativeType() {
        return negativeType;
    }

    /**
     * Setter for property negativeTypeFormula.
     * @param newFormula New value of property negativeTypeFormula.
     */
    @Override
    public void setNegativeTypeFormula( FormulaField newFormula ) {
        FormulaField.release( negativeTypeFormula );
        negativeTypeFormula = preparePropertyFormula( newFormula, 1020, "negative type" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property negativeTypeFormula.
     * @return Value of property negativeTypeFormula.
     */
    @Override
    public FormulaField getNegativeTypeFormula() {
        return ReportSymbols.setLongValue( negativeTypeFormula, getNegativeType() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setUseLeadingZero( boolean newValue ) {
        useLeadingZero = newValue;
        cachedFormat = null;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean getUseLeadingZero() {
        return useLeadingZero;
    }

    /**
     * Setter for property useLeadingZeroFormula.
     * @param newFormula New value of property useLeadingZeroFormula.
     */
    @Override
    public final void setUseLeadingZeroFormula( FormulaField newFormula ) {
        FormulaField.release( useLeadingZeroFormula );
        useLeadingZeroFormula = preparePropertyFormula( newFormula, 1022, "use leading zero" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * Getter for property useLeadingZeroFormula.
     * @return Value of property useLeadingZeroFormula.
     */
    @Override
    public final FormulaField getUseLeadingZeroFormula() {
        return ReportSymbols.setBooleanValue( useLeadingZeroFormula, getUseLeadingZero() );
    }

    /**{@inheritDoc}*/
    @Override
    public final void setZeroValueString( String newValue ) {
        zeroValueString = newValue;
    }

    /**{@inheritDoc}*/
    @Override
    public final String getZeroValueString() {
        return zeroValueString;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setNumeralLanguage( int language ) {
        this.numeralLanguage = language;
    }

    /**{@inheritDoc}*/
    @Override
    public final int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setAllowFieldClipping( boolean newValue ) {
        // Clipping does not take part in the cached number format, so the cache is left alone
        // here.
        allowFieldClipping = newValue;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean isAllowFieldClipping() {
        return allowFieldClipping;
    }

    /**
     * Setter for property allowFieldClippingFormula.
     * @param newField New value of property allowFieldClippingFormula.
     */
    @Override
    public final void setAllowFieldClippingFormula( FormulaField newField ) {
        FormulaField.release( allowFieldClippingFormula );
        allowFieldClippingFormula = preparePropertyFormula( newField, 1031, "allow field clipping" );
    }

    /**
     * Getter for property allowFieldClippingFormula.
     * @return Value of property allowFieldClippingFormula.
     */
    @Override
    public final FormulaField getAllowFieldClippingFormula() {
        return ReportSymbols.setBooleanValue( allowFieldClippingFormula, isAllowFieldClipping() );
    }

    /**{@inheritDoc}*/
    @Override
    public final String getCurrencySeparator() {
        return currencySeparator;
    }

    /**{@inheritDoc}*/
    @Override
    public final void setCurrencySeparator( String newCurrencySeparator ) {
        currencySeparator = newCurrencySeparator;
        cachedFormat = null;
    }

    /**
     * Getter for property currencySeparatorFormula.
     * @return Value of property currencySeparatorFormula.
     */
    @Override
    public final FormulaField getCurrencySeparatorFormula() {
        return currencySeparatorFormula;
    }

    /**
     * Setter for property currencySeparatorFormula.
     * @param newFormula New value of property currencySeparatorFormula.
     */
    @Override
    public final void setCurrencySeparatorFormula( FormulaField newFormula ) {
        FormulaField.release( currencySeparatorFormula );
        currencySeparatorFormula = preparePropertyFormula( newFormula, 1303, "currency separator" );
        cachedFormat = null;
        formatState = 0;
    }

    /**
     * This method returns the text for a value by getting the formatting and formatting the object provided.
     *
     * @param currentReport The report context
     * @param obj The data to be formatted
     * @return The formatted text
     */
    String formatValue( ReportContext2 currentReport, Object obj ) {
        // Only the first element of an array is formatted; an empty array gives "".
        if( obj instanceof Object[] ) {
            if( ( (Object[])obj ).length <= 0 ) {
                return "";
            }
            obj = ( (Object[])obj )[0];
        }
        // null always yields "", regardless of type or zero string settings.
        if( obj == null ) { //null is always empty, all others have a default format
            return "";
        }

        if( obj instanceof Number ) {
            boolean nullvalue;
            // NumberArithmetic values answer zero themselves; other numbers are checked through
            // their double value.
            if( obj instanceof NumberArithmetic ) {
                nullvalue = ( (NumberArithmetic)obj ).isZero();
            } else {
                double doubleValue = ( (Number)obj ).doubleValue();
                // NaN prints as empty text rather than as "NaN".
                if( Double.isNaN( doubleValue ) ) {
                    return "";
                }
                nullvalue = doubleValue == 0;
                // Bit pattern differs from 0 only for -0.0 here, since the value already equals 0.
                if( nullvalue && Double.doubleToLongBits( doubleValue ) != 0 ) {
                    // -0.0 is converted to +0.0, otherwise there are
                    // two Object which are both zero, and still not equal
                    obj = new Double( 0 );
                }
            }
            // Suppression of zeros is decided here only for number format type 2; for other types
            // the created format handles zeros itself.
            if( nullvalue && numberFormatType == 2 && ValueRenderer.isSuppressIfZero( this ) ) {
                return "";
            }
            // getNumberFormat may change per-page state for one currency symbol per page, so it
            // must be called once per printed value.
            return getNumberFormat().format( obj );
        }
        if( obj instanceof Date ) {
            final int order = ValueRenderer.getDateTimeOrder( this );
            // Element type 36 with a field of type 12 goes through the DateTimeFormatter path,
            // which also respects the section format mask.
            if( getType() == 36 && getField().getType() == 12 ) {
                return formatDateValue( currentReport, order, obj );
            } else if( obj instanceof Time ) {
                return getTimeFormat( currentReport ).format( obj );
            } else if( obj instanceof java.sql.Date ) {
                return getDateFormat( currentReport ).format( obj );
            } else {
                // Order 0 is date then time, 1 is time then date, 2 date only, 3 time only; any
                // other value falls out of the switch and reaches String.valueOf at the end.
                switch( order ) {
                    case 0:
                        return getDateFormat( currentReport ).format( obj )
                            + ValueRenderer.getDateTimeSeparator( this )
                            + getTimeFormat( currentReport ).format( obj );
                    case 1:
                        return getTimeFormat( currentReport ).format( obj )
                            + ValueRenderer.getDateTimeSeparator( this )
                            + getDateFormat( currentReport ).format( obj );
                    case 2:
                        return getDateFormat( currentReport ).format( obj );
                    case 3:
                        return getTimeFormat( currentReport ).format( obj );
                    default:
                        break;
                }
            }
        }
        if( obj instanceof byte[] ) {
            // Bytes are decoded with the platform default charset.
            return new String( (byte[])obj );
        }
        if( obj instanceof Boolean ) {
            return ValueRenderer.formatBoolean( currentReport.locale,
                ValueRenderer.getBooleanFormatOutputType( this ), ( (Boolean)obj ).booleanValue() );
        }
        if( obj instanceof FormulaRange ) {
            final FormulaRange range = (FormulaRange)obj;
            // Date ranges are first offered to the engine's range formatter; only a null answer
            // falls back to "<from> to <to>" with the localized word.
            if( range.from instanceof Date && range.to instanceof Date ) {
                String toString = currentReport.getEngine().getRangeFormatter().format( range );
                if( toString != null ) {
                    return toString;
                }
                toString = formatValue( currentReport, range.getFrom() ) + ' ' + MessageBundle.getMessage( currentReport.locale,
                    "to" ).toLowerCase() + ' ' + formatValue( currentReport, range.getTo() );
                return toString;
            }
            // Non-date ranges mark an excluded limit with an underscore next to "to": a range from
            // 1 excluded to 5 included gives "1 _to 5".
            String low = formatValue( currentReport, range.getFrom() );
            String high = formatValue( currentReport, range.getTo() );
            String options = (range.isLowLimitIncluded() ? " " : " _") + "to"
                + ((range.isHighLimitIncluded() ? " " : "_ "));
            return low + options + high;
        }
        return String.valueOf( obj );
    }

    /**
     * Return the formatted value for Date field value.
     *
     * @param currentReport the RepotContext
     * @param order the order of time and date
     * @param obj the value of the date field
     * @return the formatted string of the date value
     */
    private String formatDateValue( ReportContext2 currentReport, int order, Object obj ) {
        // The section mask decides whether only the date part is wanted, independent of the
        // element's date-time order.
        final int sectionWillBePrinted = getField().getGroup().getSectionWillBePrinted();
        // -1 means "use the report's numeral language".
        int nLang = getNumeralLanguage() == -1 ? currentReport.getNumeralLanguage() : getNumeralLanguage();
        ReportFormatContext formatContext = new ReportFormatContext( currentReport.getTimeZone(), currentReport.locale, nLang );

        // The formatter is built once, from the context of the first call, and reused for later
        // values of this element.
        if( dateFormatter == null ) {
            dateFormatter = new DateTimeFormatter( formatContext );
        }
        // The SQL type of the value wins over the configured order: Time prints only the time,
        // java.sql.Date only the date.
        if( obj instanceof Time ) {
            order = 3;
        }
        if( obj instanceof java.sql.Date ) {
            order = 2;
        }

        // Date-only values or a date-only section mask skip the time formatter entirely, so it is
        // created lazily here.
        if( order != 2 && !DateTimeFormatter.isDateOnly( sectionWillBePrinted ) ) {
            if( timeFormatter == null ) {
                timeFormatter = new DateTimeFormatter( formatContext );
            }
            if( order == 3 ) {
                return formatDateOrTime( sectionWillBePrinted, false, obj );
            } else {
                String datePart = formatDateOrTime( sectionWillBePrinted, true, obj );
                String timePart = formatDateOrTime( sectionWillBePrinted, false, obj );
                String separator = ValueRenderer.getDateTimeSeparator( this );
                if( order == 0 ) {
                    return datePart + separator + timePart;
                } else if( order == 1 ) {
                    return timePart + separator + datePart;
                }
                // Orders other than 0, 1 and 3 reach here and produce the literal text "null".
                return "null";
            }
        } else {
            return formatDateOrTime( sectionWillBePrinted, true, obj );
        }
    }

    /**
     * Return the formatted value for date field and time field.
     *
     * @param sectionFormatMask the current sectionformat mask
     * @param isDate a indication which date or time should be formatted
     * @param ovalue the object value which shall be formatted.
     * @return the formatted string
     */
    private String formatDateOrTime( int sectionFormatMask, boolean isDate, Object ovalue ) {
        if( isDate ) {
            int dateFType = getDateFormatType();
            // The formula, when present, overrides the plain format type for this value.
            if( getDateFormatTypeFormula() != null ) {
                dateFType = FormulaEvaluator.evaluateInt( getDateFormatTypeFormula(), getDateFormatType(), valueField );
            }
            // Type 2 means the element's own date properties apply; each is evaluated per value,
            // since any of them may be a formula.
            if( dateFType == 2 ) {
                // add all special formatting to the special formatter
                int order = FormulaEvaluator.evaluateInt( getDateOrderFormula(), getDateOrder(), valueField );
                int yearType = FormulaEvaluator.evaluateInt( getYearTypeFormula(), getYearType(), valueField );
                int monthType = FormulaEvaluator.evaluateInt( getMonthTypeFormula(), getMonthType(), valueField );
                int dayType = FormulaEvaluator.evaluateInt( getDayTypeFormula(), getDayType(), valueField );
                int dayOfWeekType = FormulaEvaluator.evaluateInt( getDayOfWeekTypeFormula(), getDayOfWeekType(), valueField );
                int eraType = FormulaEvaluator.evaluateInt( getDateEraTypeFormula(), getDateEraType(), valueField );
                int calendarType = FormulaEvaluator.evaluateInt( getDateCalendarTypeFormula(), getDateCalendarType(), valueField );
                String prefixSeparator = FormulaEvaluator.evaluateString( getDatePrefixSeparatorFormula(), getDatePrefixSeparator(), valueField );
                String firstSeparator = FormulaEvaluator.evaluateString( getDateFirstSeparatorFormula(), getDateFirstSeparator(), valueField );
                String secondSeparator = FormulaEvaluator.evaluateString( getDateSecondSeparatorFormula(), getDateSecondSeparator(), valueField );
                String suffixSeparator = FormulaEvaluator.evaluateString( getDateSuffixSeparatorFormula(), getDateSuffixSeparator(), valueField );
                String dowSeparator = FormulaEvaluator.evaluateString( getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), valueField );
                int dowPosition = FormulaEvaluator.evaluateInt( getDayOfWeekPositionFormula(), getDayOfWeekPosition(), valueField );
                int dowEnclosure = FormulaEvaluator.evaluateInt( getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), valueField );
                DateFormatSettings dateSettings = new DateFormatSettings( dateFType, order, yearType,
                    monthType, dayType, dayOfWeekType, eraType, calendarType, prefixSeparator, firstSeparator,
                    secondSeparator, suffixSeparator, dowSeparator, dowPosition, dowEnclosure, reportContext.getTimeZone() );
                return dateFormatter.formatDate( sectionFormatMask, dateSettings, ovalue );
            } else {
                // Any other type is a predefined format handled entirely by the DateTimeFormatter.
                return dateFormatter.format( sectionFormatMask, dateFType, isDate, ovalue );
            }
        } else {
            int timeFType = getTimeFormatType();
            if( getTimeFormatTypeFormula() != null ) {
                timeFType = FormulaEvaluator.evaluateInt( getTimeFormatTypeFormula(), getTimeFormatType(), valueField );
            }
            // Same rule as for dates: type 2 uses the element's own time properties.
            if( timeFType == 2 ) {
                // add all special formatting to the special formatter
                int timeBase = FormulaEvaluator.evaluateInt( getTimeBaseFormula(), getTimeBase(), valueField );
                int ampmOrder = FormulaEvaluator.evaluateInt( getAmPmOrderFormula(), getAmPmOrder(), valueField );

                int hourType = FormulaEvaluator.evaluateInt( getHourTypeFormula(), getHourType(), valueField );
                int minuteType = FormulaEvaluator.evaluateInt( getMinuteTypeFormula(), getMinuteType(), valueField );
                int secondType = FormulaEvaluator.evaluateInt( getSecondTypeFormula(), getSecondType(), valueField );
                String hourMinuteSeparator = FormulaEvaluator.evaluateString( getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), valueField );
                String minuteSecondSeparator = FormulaEvaluator.evaluateString( getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), valueField );
                String amString = FormulaEvaluator.evaluateString( getAmStringFormula(), getAmString(), valueField );
                String pmString = FormulaEvaluator.evaluateString( getPmStringFormula(), getPmString(), valueField );
                TimeFormatSettings timeSettings = new TimeFormatSettings( timeFType, timeBase, ampmOrder, hourType,
                    minuteType, secondType, hourMinuteSeparator, minuteSecondSeparator, amString, pmString,
                    reportContext.getTimeZone() );
                return timeFormatter.formatTime( sectionFormatMask, timeSettings, ovalue );
            } else {
                return timeFormatter.format( sectionFormatMask, timeFType, isDate, ovalue );
            }
        }
    }

    /**
     * Returns the format for numbers. If no number property is set by a formula, the format is cached.
     *
     * @return the right instance of NumberFormat for NumberField or SummaryField
     */
    private final Format getNumberFormat() {
        // Static formats are built once and reused; dynamic ones are rebuilt on every call because
        // a formula may yield a different result per record.
        if( formatState == 1 && cachedFormat != null ) { // All properties are static and Format is cached
            return cachedFormat;
        }

        final Field field = getField();
        final ReportContext2 currentReport = reportContext;

        // The static/dynamic decision is made once; formula setters reset formatState to 0 to
        // force a new decision.
        if( formatState == 0 ) { // Check property at first time
            // A field without its own value type takes it from the field it wraps, as
            // createNumberFormat needs field.valueType.
            if( field != null && field.valueType <= 0 && field.getField() != null ) {
                field.valueType = field.getField().valueType;
            }
            if( numberFormatTypeFormula == null
                && getSuppressIfZeroFormula() == null
                && getNegativeTypeFormula() == null
                && getUseThousandsSeparatorFormula() == null
                && getUseLeadingZeroFormula() == null
                && getNDecimalPlacesFormula() == null
                && getRoundingFormula() == null
                && getRoundingModeFormula() == null
                && getCurrencySymbolTypeFormula() == null
                && getUseOneCurrencySymbolPerPageFormula() == null
                && getCurrencyPositionFormula() == null
                && getThousandsSeparatorSymbolFormula() == null
                && getDecimalSeparatorSymbolFormula() == null
                && getCurrencySymbolFormula() == null
                && !getUseOneCurrencySymbolPerPage()
                && getAllowFieldClippingFormula() == null
                && getReverseSignForDisplayFormula() == null
                && currencySeparatorFormula == null ) {
                formatState = 1; // static
            } else {
                formatState = 2; // dynamic
            }
        }

        //if numeralLanguage is set to "system default" take the value from report properties
        final int nLang = getNumeralLanguage() == -1 ? currentReport.getNumeralLanguage() : getNumeralLanguage();
        final Currency currency = currentReport.getCurrency();

        // cachedFormat was null or the state just became static, so the format is built here and
        // cached.
        if( formatState == 1 ) { // All properties are static just return any format
            cachedFormat = FormatFactory.createNumberFormat( currentReport.locale, currency, getNumberFormatType(),
                getSuppressIfZero(), getNegativeType(), getUseThousandsSeparator(),
                getUseLeadingZero(), getNDecimalPlaces(), getRounding(), getRoundingMode(),
                getCurrencySymbolType(), getUseOneCurrencySymbolPerPage(),
                getCurrencyPosition(), getThousandsSeparatorSymbol(),
                getDecimalSeparatorSymbol(), getCurrencySymbol(),
                getCurrencySeparator(), field.valueType,
                getZeroValueString(), isReverseSignForDisplay(), nLang );
            return cachedFormat;
        }

        // The number format type formula is read from the field directly; its getter would pair it
        // with the plain value first.
        final int numberFormatType = FormulaEvaluator.evaluateInt( numberFormatTypeFormula, this.numberFormatType, field );
        final boolean suppressIfZero = FormulaEvaluator.evaluateBoolean( getSuppressIfZeroFormula(), getSuppressIfZero(), field );
        final int negativeType = FormulaEvaluator.evaluateInt( getNegativeTypeFormula(), getNegativeType(), field );
        final boolean useThousandsSeparator = FormulaEvaluator.evaluateBoolean( getUseThousandsSeparatorFormula(), getUseThousandsSeparator(), field );
        final boolean useLeadingZero = FormulaEvaluator.evaluateBoolean( getUseLeadingZeroFormula(), getUseLeadingZero(), field );
        final int nDecimalPlaces = FormulaEvaluator.evaluateInt( getNDecimalPlacesFormula(), getNDecimalPlaces(), field );
        // Rounding formulas use the opposite sign of the stored rounding; see resolveRounding.
        final int rounding = resolveRounding( currentReport, getRoundingFormula(), getRounding(), field );
        final int roundingMode = FormulaEvaluator.evaluateInt( getRoundingModeFormula(), getRoundingMode(), field );
        final int currencySymbolType = FormulaEvaluator.evaluateInt( getCurrencySymbolTypeFormula(), getCurrencySymbolType(), field );
        final int currencyPosition = FormulaEvaluator.evaluateInt( getCurrencyPositionFormula(), getCurrencyPosition(), field );
        final String thousandsSeparatorSymbol = FormulaEvaluator.evaluateString( getThousandsSeparatorSymbolFormula(), getThousandsSeparatorSymbol(), field );
        final String decimalSeparatorSymbol = FormulaEvaluator.evaluateString( getDecimalSeparatorSymbolFormula(), getDecimalSeparatorSymbol(), field );
        final String currencySeparator = FormulaEvaluator.evaluateString( currencySeparatorFormula, getCurrencySeparator(), field );
        final boolean reverseSignForDisplay = FormulaEvaluator.evaluateBoolean( getReverseSignForDisplayFormula(), isReverseSignForDisplay(), field );

        final boolean useOneCurrencySymbolPerPage = FormulaEvaluator.evaluateBoolean( getUseOneCurrencySymbolPerPageFormula(), getUseOneCurrencySymbolPerPage(), field );
        String currencySymbol = FormulaEvaluator.evaluateString( getCurrencySymbolFormula(), getCurrencySymbol(), field );
        // Only the first value formatted on a new page keeps the symbol; later values on that page
        // print without it. lastCurrencyPage is transient and starts at 0, so page numbers must be
        // above 0 for the first page to show it.
        if( useOneCurrencySymbolPerPage ) {
            final int currentPage = currentReport.currentPage;
            if( currentPage > lastCurrencyPage ) {
                // first value on a new page keeps the currency symbol
                lastCurrencyPage = currentPage;
            } else {
                // the symbol was already printed on this page, so clear the currency symbol
                currencySymbol = "";
            }
        }

        return FormatFactory.createNumberFormat( currentReport.locale, currency, numberFormatType, suppressIfZero,
            negativeType, useThousandsSeparator, useLeadingZero, nDecimalPlaces,
            rounding, roundingMode, currencySymbolType,
            useOneCurrencySymbolPerPage, currencyPosition,
            thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol,
            currencySeparator, field.valueType,
            getZeroValueString(), reverseSignForDisplay, nLang );
    }

    /**
     * Returns the format for times. If no time property is set by a formula, the format is cached.
     *
     * @param currentReport the context of the current report
     * @return the instance of the TimeFormat for TimeField
     */
    private final DateFormat getTimeFormat( ReportContext2 currentReport ) {
        // Decided once; no setter resets timeFormatState, so later formula changes do not switch a
        // static time format to dynamic.
        if( timeFormatState == 0 ) { // Check property at first time
            if( getTimeBaseFormula() == null
                && getAmPmOrderFormula() == null
                && getHourTypeFormula() == null
                && getMinuteTypeFormula() == null
                && getSecondTypeFormula() == null
                && getHourMinuteSeparatorFormula() == null
                && getMinuteSecondSeparatorFormula() == null
                && getAmStringFormula() == null
                && getPmStringFormula() == null && timeFormatTypeFormula == null ) {
                timeFormatState = 1; // static
            } else {
                timeFormatState = 2; // dynamic
            }
        }

        //if numeralLanguage is set to "system default" take the value from report properties
        final int input = getNumeralLanguage() == -1 ? currentReport.getNumeralLanguage() : getNumeralLanguage();

        if( timeFormatState == 1 ) { // All properties are static
            if( cachedTimeFormat != null ) { // return the cached format
                return cachedTimeFormat;
            }
            cachedTimeFormat = FormatFactory.createTimeFormat( currentReport.locale, timeFormatType, getTimeBase(),
                getAmPmOrder(), getHourType(), getMinuteType(), getSecondType(),
                getHourMinuteSeparator(), getMinuteSecondSeparator(),
                getAmString(), getPmString(), input, currentReport.getTimeZone() );
            return cachedTimeFormat;
        }

        final int formatType = FormulaEvaluator.evaluateInt( timeFormatTypeFormula, timeFormatType, valueField );
        final int timeBase = FormulaEvaluator.evaluateInt( getTimeBaseFormula(), getTimeBase(), valueField );
        final int amPmOrder = FormulaEvaluator.evaluateInt( getAmPmOrderFormula(), getAmPmOrder(), valueField );
        final int hourType = FormulaEvaluator.evaluateInt( getHourTypeFormula(), getHourType(), valueField );
        final int minuteType = FormulaEvaluator.evaluateInt( getMinuteTypeFormula(), getMinuteType(), valueField );
        final int secondType = FormulaEvaluator.evaluateInt( getSecondTypeFormula(), getSecondType(), valueField );
        final String hourMinuteSeparator = FormulaEvaluator.evaluateString( getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), valueField );
        final String minuteSecondSeparator = FormulaEvaluator.evaluateString( getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), valueField );
        final String amString = FormulaEvaluator.evaluateString( getAmStringFormula(), getAmString(), valueField );
        final String pmString = FormulaEvaluator.evaluateString( getPmStringFormula(), getPmString(), valueField );

        // On the dynamic path the result is stored but never read back, because timeFormatState 2
        // always rebuilds.
        cachedTimeFormat = FormatFactory.createTimeFormat( currentReport.locale, formatType, timeBase, amPmOrder,
            hourType, minuteType, secondType, hourMinuteSeparator, minuteSecondSeparator, amString, pmString, input,
            currentReport.getTimeZone() );
        return cachedTimeFormat;
    }

    /**
     * Returns the format for dates. If no date property is set by a formula, the format is cached.
     *
     * @param currentReport the context of the current report
     * @return the instance of the DateFormat for DateField
     */
    private final DateFormat getDateFormat( ReportContext2 currentReport ) {
        // Same one-time static/dynamic decision as for times; no setter resets dateFormatState.
        if( dateFormatState == 0 ) { // Check property at first time
            if( getDateOrderFormula() == null
                && getYearTypeFormula() == null
                && getMonthTypeFormula() == null
                && getDayTypeFormula() == null
                && getDayOfWeekTypeFormula() == null
                && getDateFormatTypeFormula() == null
                && getDateEraTypeFormula() == null
                && getDateCalendarTypeFormula() == null
                && getDatePrefixSeparatorFormula() == null
                && getDateFirstSeparatorFormula() == null
                && getDateSecondSeparatorFormula() == null
                && getDateSuffixSeparatorFormula() == null
                && getDayOfWeekSeparatorFormula() == null
                && getDayOfWeekPositionFormula() == null && getDayOfWeekEnclosureFormula() == null ) {
                dateFormatState = 1; // static
            } else {
                dateFormatState = 2; // dynamic
            }
        }

        //if numeralLanguage is set to "system default" take the value from report properties
        final int input = getNumeralLanguage() == -1 ? currentReport.getNumeralLanguage() : getNumeralLanguage();

        if( dateFormatState == 1 ) { // All properties are static
            if( cachedDateFormat != null ) { // return cached format
                return cachedDateFormat;
            }

            cachedDateFormat = FormatFactory.createDateFormat( currentReport.locale, getDateOrder(), getYearType(),
                getMonthType(), getDayType(), getDayOfWeekType(), dateFormatType,
                getDateEraType(), getDateCalendarType(), getDatePrefixSeparator(),
                getDateFirstSeparator(), getDateSecondSeparator(), getDateSuffixSeparator(),
                getDayOfWeekSeparator(), getDayOfWeekPosition(), getDayOfWeekEnclosure(),
                input, currentReport.getTimeZone() );
            return cachedDateFormat;
        }

        final int order = FormulaEvaluator.evaluateInt( getDateOrderFormula(), getDateOrder(), valueField );
        final int yearType = FormulaEvaluator.evaluateInt( getYearTypeFormula(), getYearType(), valueField );
        final int monthType = FormulaEvaluator.evaluateInt( getMonthTypeFormula(), getMonthType(), valueField );
        final int dayType = FormulaEvaluator.evaluateInt( getDayTypeFormula(), getDayType(), valueField );
        final int dayOfWeekType = FormulaEvaluator.evaluateInt( getDayOfWeekTypeFormula(), getDayOfWeekType(), valueField );
        // The date format type formula is read from the field directly, as in the number path.
        final int dateType = FormulaEvaluator.evaluateInt( dateFormatTypeFormula, dateFormatType, valueField );
        final int eraType = FormulaEvaluator.evaluateInt( getDateEraTypeFormula(), getDateEraType(), valueField );
        final int calendarType = FormulaEvaluator.evaluateInt( getDateCalendarTypeFormula(), getDateCalendarType(), valueField );
        final String prefixSeparator = FormulaEvaluator.evaluateString( getDatePrefixSeparatorFormula(), getDatePrefixSeparator(), valueField );
        final String firstSeparator = FormulaEvaluator.evaluateString( getDateFirstSeparatorFormula(), getDateFirstSeparator(), valueField );
        final String secondSeparator = FormulaEvaluator.evaluateString( getDateSecondSeparatorFormula(), getDateSecondSeparator(), valueField );
        final String suffixSeparator = FormulaEvaluator.evaluateString( getDateSuffixSeparatorFormula(), getDateSuffixSeparator(), valueField );
        final String dayOfWeekSeparator = FormulaEvaluator.evaluateString( getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), valueField );
        final int dayOfWeekPostion = FormulaEvaluator.evaluateInt( getDayOfWeekPositionFormula(), getDayOfWeekPosition(), valueField );
        final int dayOfWeekEncl = FormulaEvaluator.evaluateInt( getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), valueField );

        cachedDateFormat = FormatFactory.createDateFormat( currentReport.locale, order, yearType, monthType, dayType,
            dayOfWeekType, dateType, eraType, calendarType, prefixSeparator, firstSeparator,
            secondSeparator, suffixSeparator, dayOfWeekSeparator, dayOfWeekPostion, dayOfWeekEncl, input,
            currentReport.getTimeZone() );
        return cachedDateFormat;
    }

    /**
     * Resolves the effective rounding value by evaluating a conditional rounding formula.
     *
     * @param currentReport the context of the current report.
     * @param formula the formula which is evaluated as integer.
     * @param roundingValue the value which is used if no formula is defined.
     * @param field the field to evaluate the formula for.
     * @return the evaluated value.
     */
    private final int resolveRounding( ReportContext2 currentReport, FormulaField formula, int roundingValue, Field field ) {
        // account for inverse sign in conditional rounding value
        return -FormulaEvaluator.evaluateInt( formula, -roundingValue, field );
    }

    /**
     * Resolves the effective rounding value by evaluating a conditional rounding formula.
     *
     * @param currentReport the report context of the current report.
     * @return the evaluated value.
     * @see #resolveRounding(ReportContext2, FormulaField, int, Field)
     */
    final int getResolvedRounding( ReportContext2 currentReport ) {
        // Uses the element's value field as formula context, like the formatting paths.
        return resolveRounding( currentReport, getRoundingFormula(), getRounding(), valueField );
    }

    /**
     * Applies the formula for date and time properties.
     *
     * @param property the property field to evaluate.
     * @param use the formula which should be used.
     */
    final void applyDateTimeFormula( int property, Field use ) {
        switch( property ) {
            case 1058:
                // The cast assumes the caller passes a FormulaField for these property ids.
                setDateTimeOrderFormula( (FormulaField)use );
            break;
            case 1059:
                setDateTimeSeparatorFormula( (FormulaField)use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the formula for time properties.
     *
     * @param property the property field to evaluate.
     * @param use the formula which should be used.
     */
    final void applyTimeFormula( int property, Field use ) {
        switch( property ) {
            case 1049:
                setTimeBaseFormula( (FormulaField)use );
            break;
            case 1050:
                setAmPmOrderFormula( (FormulaField)use );
            break;
            case 1051:
                setHourTypeFormula( (FormulaField)use );
            break;
            case 1052:
                setMinuteTypeFormula( (FormulaField)use );
            break;
            case 1053:
                setSecondTypeFormula( (FormulaField)use );
            break;
            case 1054:
                setHourMinuteSeparatorFormula( (FormulaField)use );
            break;
            case 1055:
                setMinuteSecondSeparatorFormula( (FormulaField)use );
            break;
            case 1056:
                setAmStringFormula( (FormulaField)use );
            break;
            case 1057:
                setPmStringFormula( (FormulaField)use );
            break;
            case 1001039:
                setTimeFormatTypeFormula( (FormulaField)use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the formula for boolean properties.
     *
     * @param property the property field to evaluate.
     * @param use the formula which should be used.
     */
    final void applyBooleanFormula( int property, Field use ) {
        switch( property ) {
            case 1060:
                setBooleanFormatOutputTypeFormula( (FormulaField)use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the formula for number properties.
     *
     * @param property the property field to evaluate.
     * @param use the formula which should be used.
     */
    final void applyNumberFormula( int property, Field use ) {
        switch( property ) {
            case 1019:
                setSuppressIfZeroFormula( (FormulaField)use );
            break;
            case 1020:
                setNegativeTypeFormula( (FormulaField)use );
            break;
            case 1021:
                setUseThousandsSeparatorFormula( (FormulaField)use );
            break;
            case 1022:
                setUseLeadingZeroFormula( (FormulaField)use );
            break;
            case 1023:
                setNDecimalPlacesFormula( (FormulaField)use );
            break;
            case 1024:
                setRoundingFormula( (FormulaField)use );
            break;
            case 1025:
                setCurrencySymbolTypeFormula( (FormulaField)use );
            break;
            case 1026:
                setUseOneCurrencySymbolPerPageFormula( (FormulaField)use );
            break;
            case 1027:
                setCurrencyPositionFormula( (FormulaField)use );
            break;
            case 1028:
                setThousandsSeparatorSymbolFormula( (FormulaField)use );
            break;
            case 1029:
                setDecimalSeparatorSymbolFormula( (FormulaField)use );
            break;
            case 1030:
                setCurrencySymbolFormula( (FormulaField)use );
            break;
            case 1031:
                setAllowFieldClippingFormula( (FormulaField)use );
            break;
            case 1032:
                setReverseSignForDisplayFormula( (FormulaField)use );
            break;
            case 1303:
                setCurrencySeparatorFormula( (FormulaField)use );
            break;
            case 1001040:
                setNumberFormatTypeFormula( (FormulaField)use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the formula for date properties.
     *
     * @param property the property field to evaluate.
     * @param use the formula which should be used.
     */
    final void applyDateFormula( int property, Field use ) {
        switch( property ) {
            case 1034:
                setDateOrderFormula( (FormulaField)use );
            break;
            case 1035:
                setYearTypeFormula( (FormulaField)use );
            break;
            case 1036:
                setMonthTypeFormula( (FormulaField)use );
            break;
            case 1037:
                setDayTypeFormula( (FormulaField)use );
            break;
            case 1038:
                setDayOfWeekTypeFormula( (FormulaField)use );
            break;
            case 1039:
                setDateFormatTypeFormula( (FormulaField)use );
            break;
            case 1040:
                setDateEraTypeFormula( (FormulaField)use );
            break;
            case 1041:
                setDateCalendarTypeFormula( (FormulaField)use );
            break;
            case 1042:
                setDatePrefixSeparatorFormula( (FormulaField)use );
            break;
            case 1043:
                setDateFirstSeparatorFormula( (FormulaField)use );
            break;
            case 1044:
                setDateSecondSeparatorFormula( (FormulaField)use );
            break;
            case 1045:
                setDateSuffixSeparatorFormula( (FormulaField)use );
            break;
            case 1046:
                setDayOfWeekSeparatorFormula( (FormulaField)use );
            break;
            case 1047:
                setDayOfWeekPositionFormula( (FormulaField)use );
            break;
            case 1048:
                setDayOfWeekEnclosureFormula( (FormulaField)use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the system default flag or the numeral language.
     *
     * @param property the property field to evaluate.
     * @param text the value which is parsed.
     */
    final void applySystemNumberDefault( int property, String text ) {
        switch( property ) {
            case 1018:
                // Both system default flag and numeral language arrive here as fall-back from the
                // typed text handlers.
                applySystemDefaults( Boolean.valueOf( text ) );
            break;
            case 1095:
                // A value that is not an integer throws NumberFormatException to the caller; the
                // same holds for every parseInt below.
                numeralLanguage = Integer.parseInt( text );
            break;
            default:
            break;
        }
    }

    /**
     * Apply the value which is the data of the report.
     *
     * @param property the property field to evaluate.
     * @param use value as string.
     */
    final void applyBooleanText( int property, String use ) {
        switch( property ) {
            case 1060:
                booleanFormatOutputType = Integer.parseInt( use );
            break;
            default:
            break;
        }
    }

    /**
     * Applies the value which is the data of the report.
     *
     * @param property the property field to evaluate.
     * @param use value as string.
     */
    final void applyNumberText( int property, String use ) {
        switch( property ) {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( use ) );
            break;
            case 1019:
                suppressIfZero = Boolean.valueOf( use );
            break;
            case 1020:
                negativeType = Integer.parseInt( use );
            break;
            case 1021:
                useThousandsSeparator = Boolean.valueOf( use );
            break;
            case 1022:
                useLeadingZero = Boolean.valueOf( use );
            break;
            case 1023:
                nDecimalPlaces = Integer.parseInt( use );
            break;
            case 1024:
                // Saved rounding values are offset by 11: a stored "9" becomes -2, the default.
                // writeNumberProperties adds the 11 back.
                rounding = Integer.parseInt( use ) - 11;
            break;
            case 1025:
                // A non-zero currency symbol type switches the display to currency unless the
                // format type is 2. The symbol type is stored afterwards, so
                // setNumberFormatType( 6 ) cannot overwrite it.
                if(Integer.parseInt( use ) != 0 && getNumberFormatType() != 2) {
                    setNumberFormatType( 6 );
                }
                currencySymbolType = Integer.parseInt( use );
            break;
            case 1026:
                useOneCurrencySymbolPerPage = Boolean.valueOf( use );
            break;
            case 1027:
                currencyPosition = Integer.parseInt( use );
            break;
            case 1028:
                thousandsSeparatorSymbol = use;
            break;
            case 1029:
                decimalSeparatorSymbol = use;
            break;
            case 1030:
                currencySymbol = use;
            break;
            case 1031:
                allowFieldClipping = Boolean.valueOf( use );
            break;
            case 1032:
                reverseSignForDisplay = Boolean.valueOf( use );
            break;
            case 1033:
                // "<Default Format>" stands for no zero value string
                if( use.equals( "<Default Format>" ) ) {
                    zeroValueString = null;
                } else {
                    zeroValueString = use;
                }
            break;
            case 1303:
                currencySeparator = use;
            break;
            case 2024:
                roundingMode = Integer.parseInt( use );
            break;
            case 1001040:
                // The currency check depends on which property was read first: it only applies if
                // the symbol type was already set.
                numberFormatType = Integer.parseInt( use );
                if( currencySymbolType != 0 && getNumberFormatType() != 2 ) {
                    numberFormatType = 6;
                }
            break;
            default:
                // Unhandled ids, such as the numeral language 1095, go to the shared handler.
                applySystemNumberDefault( property, use );
            break;
        }
    }

    /**
     * Apply the value which is the data of the report.
     *
     * @param property the property field to evaluate.
     * @param use value as string.
     */
    final void applyDateText( int property, String use ) {
        switch( property ) {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( use ) );
            break;
            case 1034:
                dateOrder = Integer.parseInt( use );
            break;
            case 1035:
                yearType = Integer.parseInt( use );
            break;
            case 1036:
                monthType = Integer.parseInt( use );
            break;
            case 1037:
                dayType = Integer.parseInt( use );
            break;
            case 1038:
                dayOfWeekType = Integer.parseInt( use );
            break;
            case 1039:
                dateFormatType = Integer.parseInt( use );
            break;
            case 1040:
                dateEraType = Integer.parseInt( use );
            break;
            case 1041:
                dateCalendarType = Integer.parseInt( use );
            break;
            case 1042:
                datePrefixSeparator = use;
            break;
            case 1043:
                dateFirstSeparator = use;
            break;
            case 1044:
                dateSecondSeparator = use;
            break;
            case 1045:
                dateSuffixSeparator = use;
            break;
            case 1046:
                dayOfWeekSeparator = use;
            break;
            case 1047:
                dayOfWeekPosition = Integer.parseInt( use );
            break;
            case 1048:
                dayOfWeekEnclosure = Integer.parseInt( use );
            break;
            default:
                applySystemNumberDefault( property, use );
            break;
        }
    }

    /**
     * Apply the value which is the data of the report.
     *
     * @param property the property field to evaluate.
     * @param use value as string.
     */
    final void applyTimeText( int property, String use ) {
        switch( property ) {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( use ) );
            break;
            case 1049:
                timeBase = Integer.parseInt( use );
            break;
            case 1050:
                amPmOrder = Integer.parseInt( use );
            break;
            case 1051:
                hourType = Integer.parseInt( use );
            break;
            case 1052:
                minuteType = Integer.parseInt( use );
            break;
            case 1053:
                secondType = Integer.parseInt( use );
            break;
            case 1054:
                hourMinuteSeparator = use;
            break;
            case 1055:
                minuteSecondSeparator = use;
            break;
            case 1056:
                amString = use;
            break;
            case 1057:
                pmString = use;
            break;
            case 1001039:
                timeFormatType = Integer.parseInt( use );
            break;
            default:
                applySystemNumberDefault( property, use );
            break;
        }
    }

    /**
     * Apply the value which is the data of the report.
     *
     * @param property the property field to evaluate.
     * @param use value as string.
     */
    final void applyDateTimeText( int property, String use ) {
        switch( property ) {
            case 1018:
                applySystemDefaults( Boolean.parseBoolean( use ) );
            break;
            case 1058:
                dateTimeOrder = Integer.parseInt( use );
            break;
            case 1059:
                dateTimeSeparator = use;
            break;
            default:
            break;
        }
    }

    /**
     * Stores the formula in the field of its property.
     *
     * @param field the formula
     */
    @Override
    void applyFormula( FormulaField field ) {
        // Attaches a formula by its property id directly, without releasing the old one or
        // resetting cache states; meant for loading. Unknown ids go to the superclass.
        switch( field.propertyId ) {
            case 1019:
                suppressIfZeroFormula = field;
            break;
            case 1020:
                negativeTypeFormula = field;
            break;
            case 1021:
                useThousandsSeparatorFormula = field;
            break;
            case 1022:
                useLeadingZeroFormula = field;
            break;
            case 1023:
                nDecimalPlacesFormula = field;
            break;
            case 1024:
                roundingFormula = field;
            break;
            case 1025:
                currencySymbolTypeFormula = field;
            break;
            case 1026:
                useOneCurrencySymbolPerPageFormula = field;
            break;
            case 1027:
                currencyPositionFormula = field;
            break;
            case 1028:
                thousandsSeparatorSymbolFormula = field;
            break;
            case 1029:
                decimalSeparatorSymbolFormula = field;
            break;
            case 1030:
                currencySymbolFormula = field;
            break;
            case 1031:
                allowFieldClippingFormula = field;
            break;
            case 1032:
                reverseSignForDisplayFormula = field;
            break;
            case 1034:
                dateOrderFormula = field;
            break;
            case 1035:
                yearTypeFormula = field;
            break;
            case 1036:
                monthTypeFormula = field;
            break;
            case 1037:
                dayTypeFormula = field;
            break;
            case 1038:
                dayOfWeekTypeFormula = field;
            break;
            case 1039:
                dateFormatTypeFormula = field;
            break;
            case 1040:
                dateEraTypeFormula = field;
            break;
            case 1041:
                dateCalendarTypeFormula = field;
            break;
            case 1042:
                datePrefixSeparatorFormula = field;
            break;
            case 1043:
                dateFirstSeparatorFormula = field;
            break;
            case 1044:
                dateSecondSeparatorFormula = field;
            break;
            case 1045:
                dateSuffixSeparatorFormula = field;
            break;
            case 1046:
                dayOfWeekSeparatorFormula = field;
            break;
            case 1047:
                dayOfWeekPositionFormula = field;
            break;
            case 1048:
                dayOfWeekEnclosureFormula = field;
            break;
            case 1049:
                timeBaseFormula = field;
            break;
            case 1050:
                amPmOrderFormula = field;
            break;
            case 1051:
                hourTypeFormula = field;
            break;
            case 1052:
                minuteTypeFormula = field;
            break;
            case 1053:
                secondTypeFormula = field;
            break;
            case 1054:
                hourMinuteSeparatorFormula = field;
            break;
            case 1055:
                minuteSecondSeparatorFormula = field;
            break;
            case 1056:
                amStringFormula = field;
            break;
            case 1057:
                pmStringFormula = field;
            break;
            case 1058:
                dateTimeOrderFormula = field;
            break;
            case 1059:
                dateTimeSeparatorFormula = field;
            break;
            case 1060:
                booleanFormatOutputTypeFormula = field;
            break;
            case 1303:
                currencySeparatorFormula = field;
            break;
            case 2024:
                roundingModeFormula = field;
            break;
            case 1001039:
                timeFormatTypeFormula = field;
            break;
            case 1001040:
                numberFormatTypeFormula = field;
            break;
            default:
                super.applyFormula( field );
            break;
        }
    }

    /**{@inheritDoc}*/
    @Override
    public final void setField( Field newField ) {
        if( newField != null ) {
            switch( newField.type ) {
                // Field type 10 starts with no decimal places.
                case 10:
                    nDecimalPlaces = 0;
                break;
                case 13:
                    // Only user formulas (formula type 0) may be displayed by a value element;
                    // other formula types are rejected before the field is replaced.
                    if( ((FormulaField)newField).getFormulaType() != 0 ) {
                        throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                    }
                break;
                default:
                break;
            }
        }

        super.setField( newField );
    }

    /**{@inheritDoc}*/
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getAllowFieldClippingFormula() );
        list.add( getAmPmOrderFormula() );
        list.add( getAmStringFormula() );
        list.add( getBooleanFormatOutputTypeFormula() );
        list.add( getCurrencyPositionFormula() );
        list.add( getCurrencySymbolFormula() );
        list.add( getCurrencySymbolTypeFormula() );
        list.add( getCurrencySeparatorFormula() );
        list.add( getDateCalendarTypeFormula() );
        list.add( getDateEraTypeFormula() );
        list.add( getDatePrefixSeparatorFormula() );

        list.add( getDateOrderFormula() );
        list.add( getDateFirstSeparatorFormula() );
        list.add( getDateSecondSeparatorFormula() );
        list.add( getDateSuffixSeparatorFormula() );
        list.add( getDateTimeOrderFormula() );
        list.add( getDateTimeSeparatorFormula() );
        list.add( getDateFormatTypeFormula() );
        list.add( getTimeFormatTypeFormula() );
        list.add( getNumberFormatTypeFormula() );
        list.add( getDayOfWeekEnclosureFormula() );
        list.add( getDayOfWeekPositionFormula() );
        list.add( getDayOfWeekSeparatorFormula() );
        list.add( getDayOfWeekTypeFormula() );
        list.add( getDayTypeFormula() );
        list.add( getDecimalSeparatorSymbolFormula() );
        list.add( getHourMinuteSeparatorFormula() );
        list.add( getHourTypeFormula() );
        list.add( getMinuteSecondSeparatorFormula() );
        list.add( getMinuteTypeFormula() );
        list.add( getMonthTypeFormula() );
        list.add( getNDecimalPlacesFormula() );
        list.add( getNegativeTypeFormula() );
        list.add( getPmStringFormula() );
        list.add( getReverseSignForDisplayFormula() );
        list.add( getRoundingModeFormula() );
        list.add( getRoundingFormula() );
        list.add( getSecondTypeFormula() );
        list.add( getSuppressIfZeroFormula() );
        list.add( getThousandsSeparatorSymbolFormula() );
        list.add( getTimeBaseFormula() );
        list.add( getUseLeadingZeroFormula() );
        list.add( getUseOneCurrencySymbolPerPageFormula() );
        list.add( getUseThousandsSeparatorFormula() );
        list.add( getYearTypeFormula() );
        list.add( getManualFormatFormula() );

        return list;
    }

    /**
     * Set the manual format formula
     *
     * @param newFormula The new manual format formula
     */
    @Override
    public void setManualFormatFormula( FormulaField newFormula ) {
        FormulaField.release( manualFormatFormula );
        manualFormatFormula = preparePropertyFormula( newFormula, 1010, "manual format" );
    }

    /**{@inheritDoc}*/
    @Override
    public FormulaField getManualFormatFormula() {
        return manualFormatFormula;
    }

    /**{@inheritDoc}*/
    @Override
    public NodeParser parseElement( final ReportElementType group, final String tag, final Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        // Property formula tags go to the superclass; all other tags must carry a "value"
        // attribute to be applied.
        if( ReportElementType.fromName( tag ) == ReportElementType.PropertyFormula ) {
            return super.parseElement( group, tag, atts, parserMap );
        } else if( group != null ) {
            final String value = atts.getValue( "value" );
            // A tag without a value attribute is skipped without error.
            if( value == null ) {
                return null;
            }
            switch( group ) {
                case NumberProperties:
                    parseNumberAttribute( tag, value );
                break;
                case DateProperties:
                    parseDateAttribute( tag, value );
                break;
                case TimeProperties:
                    parseTimeAttribute( tag, value );
                break;
                case DateTimeProperties:
                    parseDateTimeAttribute( tag, value );
                break;
                case BooleanProperties:
                    parseBooleanAttribute( tag, value );
                break;
                default:
                    super.parseElement( group, tag, atts, parserMap );
                break;
            }
        }
        return null;
    }

    /**
     * the attributes of the number and boolean properties
     */
    public enum NumberAttribute {
        /**
         * Constant names are matched against XML tag names by valueOf, so renaming a constant
         * changes the file format.
         */
        DefaultAttribute, UseSystemDefaultFormat, SystemDefaultNumberType, NumeralLanguage, CurrencyPosition,
        CurrencySymbol, CurrencySeparator, CurrencySymbolType, UseOneCurrencySymbolPerPage, DecimalSeparatorsSymbol,
        NDecimalPlaces, UseLeadingZero, SuppressIfZero, ZeroValueString, ZeroValueStringSymbol, NegativeType,
        UseReverseSignForDisplay, AllowFieldClipping, UseThousandSeparators, ThousandSeparatorsSymbol, RoundingType,
        /**
         * Both spellings of the boolean output type are accepted when parsing; only
         * BooleanOutputType is written.
         */
        RoundingMode, booleanFormatOutputType, BooleanOutputType
    }

    /**
     * Apply the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void applyNumberAttribute( final String eName, final String value ) {
        NumberAttribute currAttribute = NumberAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            // Unknown tag names keep DefaultAttribute and are ignored rather than failing the
            // parse.
            currAttribute = NumberAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        // Fall-back for tags read from date and time groups, which share these two number
        // settings.
        switch( currAttribute ) {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.valueOf( value ) );
            break;
            case NumeralLanguage:
                numeralLanguage = Integer.parseInt( value );
            break;
            default:
            break;
        }
    }

    /**
     * Parsing the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void parseNumberAttribute( final String eName, final String value ) {
        NumberAttribute currAttribute = NumberAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            currAttribute = NumberAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        switch( currAttribute ) {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
            break;
            case CurrencyPosition:
                currencyPosition = Integer.parseInt( value );
            break;
            case CurrencySymbol:
                currencySymbol = value;
            break;
            case CurrencySeparator:
                currencySeparator = value;
            break;
            case CurrencySymbolType:
                // The format type is switched first, because setNumberFormatType( 6 ) sets the
                // symbol type to 2; setting the parsed symbol type afterwards keeps the saved
                // value.
                final int parseInt = Integer.parseInt( value );
                if( parseInt != 0 && getNumberFormatType() != 2 ) {
                    setNumberFormatType( 6 );
                }
                setCurrencySymbolType( parseInt );
            break;
            case UseOneCurrencySymbolPerPage:
                useOneCurrencySymbolPerPage = Boolean.valueOf( value );
            break;
            case SuppressIfZero:
                suppressIfZero = Boolean.valueOf( value );
            break;
            case NegativeType:
                negativeType = Integer.parseInt( value );
            break;
            case UseLeadingZero:
                useLeadingZero = Boolean.valueOf( value );
            break;
            case NDecimalPlaces:
                nDecimalPlaces = Integer.parseInt( value );
            break;
            case RoundingType:
                // Same offset of 11 as in applyNumberText.
                rounding = Integer.parseInt( value ) - 11;
            break;
            case RoundingMode:
                roundingMode = Integer.parseInt( value );
            break;
            case UseThousandSeparators:
                // Goes through the setter, which also drops the cached format.
                setUseThousandsSeparator( Boolean.valueOf( value ) );
            break;
            case ThousandSeparatorsSymbol:
                thousandsSeparatorSymbol = value;
            break;
            case DecimalSeparatorsSymbol:
                decimalSeparatorSymbol = value;
            break;
            case ZeroValueString:
                // "<Default Format>" stands for no zero value string
                if( value.equals( "<Default Format>" ) ) {
                    zeroValueString = null;
                } else {
                    zeroValueString = value;
                }
            break;
            case AllowFieldClipping:
                allowFieldClipping = Boolean.valueOf( value );
            break;
            case UseReverseSignForDisplay:
                reverseSignForDisplay = Boolean.valueOf( value );
            break;
            case SystemDefaultNumberType:
                numberFormatType = Integer.parseInt( value );
                // The currency check depends on tag order in the file: it applies only when
                // CurrencySymbolType was read first.
                if( currencySymbolType != 0 && getNumberFormatType() != 2 ) {
                    numberFormatType = 6;
                }
            break;
            default:
                applyNumberAttribute( eName, value );
            break;
        }
    }

    /**
     * Parsing the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void parseBooleanAttribute( final String eName, final String value ) {
        NumberAttribute currAttribute = NumberAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            currAttribute = NumberAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        switch( currAttribute ) {
            case BooleanOutputType:
            case booleanFormatOutputType:
                booleanFormatOutputType = Integer.parseInt( value );
            break;
            default:
            break;
        }
    }

    /**
     * the attributes of the date and time
     */
    public enum DateTimeAttribute {
        /**
         * As for NumberAttribute, the constant names are the XML tag names.
         */
        DefaultAttribute, UseSystemDefaultFormat, DateWindowsDefaultType, DateOrder, YearType, MonthType, DayType, DayOfWeekType,
        DateEraType, DateCalendarType, DateZeroSeparator, DateFirstSeparator, DateSecondSeparator,
        DateThirdSeparator, DayOfWeekSeparator, DayOfWeekPosition, DayOfWeekEnclosure, SystemDefaultTimeType, TimeBase, AmPmOrder, HourType,
        MinuteType, SecondType, HourMinuteSeparator, MinuteSecondSeparator, AmString, PmString, DateTimeOrder, DateTimeSeparator
    }

    /**
     * Parsing the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void parseDateAttribute( final String eName, final String value ) {
        DateTimeAttribute currAttribute = DateTimeAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            currAttribute = DateTimeAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        switch( currAttribute ) {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
            break;
            case DateOrder:
                dateOrder = Integer.parseInt( value );
            break;
            case YearType:
                yearType = Integer.parseInt( value );
            break;
            case MonthType:
                monthType = Integer.parseInt( value );
            break;
            case DayType:
                dayType = Integer.parseInt( value );
            break;
            case DayOfWeekType:
                dayOfWeekType = Integer.parseInt( value );
            break;
            case DateEraType:
                dateEraType = Integer.parseInt( value );
            break;
            case DateCalendarType:
                dateCalendarType = Integer.parseInt( value );
            break;
            case DateZeroSeparator:
                // The prefix separator is saved under the tag name DateZeroSeparator, and the
                // suffix separator under DateThirdSeparator.
                datePrefixSeparator = value;
            break;
            case DateFirstSeparator:
                dateFirstSeparator = value;
            break;
            case DateSecondSeparator:
                dateSecondSeparator = value;
            break;
            case DateThirdSeparator:
                dateSuffixSeparator = value;
            break;
            case DayOfWeekSeparator:
                dayOfWeekSeparator = value;
            break;
            case DayOfWeekPosition:
                dayOfWeekPosition = Integer.parseInt( value );
            break;
            case DayOfWeekEnclosure:
                dayOfWeekEnclosure = Integer.parseInt( value );
            break;
            case DateWindowsDefaultType:
                dateFormatType = Integer.parseInt( value );
            break;
            default:
                applyNumberAttribute( eName, value );
            break;
        }
    }

    /**
     * Parsing the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void parseTimeAttribute( final String eName, final String value ) {
        DateTimeAttribute currAttribute = DateTimeAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            currAttribute = DateTimeAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        switch( currAttribute ) {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
            break;
            case TimeBase:
                timeBase = Integer.parseInt( value );
            break;
            case AmPmOrder:
                amPmOrder = Integer.parseInt( value );
            break;
            case HourType:
                hourType = Integer.parseInt( value );
            break;
            case MinuteType:
                minuteType = Integer.parseInt( value );
            break;
            case SecondType:
                secondType = Integer.parseInt( value );
            break;
            case HourMinuteSeparator:
                hourMinuteSeparator = value;
            break;
            case MinuteSecondSeparator:
                minuteSecondSeparator = value;
            break;
            case AmString:
                amString = value;
            break;
            case PmString:
                pmString = value;
            break;
            case SystemDefaultTimeType:
                timeFormatType = Integer.parseInt( value );
            break;
            default:
                applyNumberAttribute( eName, value );
            break;
        }
    }

    /**
     * Parsing the attributes
     *
     * @param eName The tag
     * @param value The value
     */
    final void parseDateTimeAttribute( final String eName, final String value ) {
        DateTimeAttribute currAttribute = DateTimeAttribute.DefaultAttribute;
        // converting string value of the xml node element
        try {
            currAttribute = DateTimeAttribute.valueOf( eName );
        } catch( IllegalArgumentException ignoreIt ) {
            // unknown names keep the DefaultAttribute
        }
        switch( currAttribute ) {
            case UseSystemDefaultFormat:
                applySystemDefaults( Boolean.parseBoolean( value ) );
            break;
            case DateTimeOrder:
                dateTimeOrder = Integer.parseInt( value );
            break;
            case DateTimeSeparator:
                dateTimeSeparator = value;
            break;
            default:
            break;
        }
    }

    /**
     * Write the properties of this element as xml into the given writer
     *
     * @param writer The writer
     * @param indentLevel The indent
     */
    final void writeProperties( PrintWriter writer, int indentLevel ) {
        // Elements without a value field write no format properties.
        if( valueField == null ) {
            return;
        }
        //Write own property
        writeBaseProperties( writer, indentLevel );
        int type = valueField.valueType;
        //if a group exists then use the type of the group field
        Group group = valueField.getGroup();
        // With useGroupValueType the group field's value type decides which property groups are
        // written.
        if( useGroupValueType ) {
            if( group != null && group.getField() != null ) {
                type = group.getField().valueType;
            }
        }
        switch( type ) {
            case 6:
            case 7:
                writeNumberProperties( writer, indentLevel );
            break;
            case 8:
                writeBooleanProperties( writer, indentLevel );
            break;
            case 9:
                writeDateProperties( writer, indentLevel );
            break;
            case 10:
                writeTimeProperties( writer, indentLevel );
            break;
            case 15:
                writeDateProperties( writer, indentLevel );
                writeTimeProperties( writer, indentLevel );
                writeDateTimeProperties( writer, indentLevel );
            break;
            // Value type 11 writes no format properties.
            case 11:
                break;
            // Unknown value types write every group, matching loadDefaultsForType loading every
            // default set.
            default:
                writeNumberProperties( writer, indentLevel );
                writeBooleanProperties( writer, indentLevel );
                writeDateProperties( writer, indentLevel );
                writeTimeProperties( writer, indentLevel );
                writeDateTimeProperties( writer, indentLevel );
            break;
        }
    }

    private final void writeNumeralLanguage( StringBuilder buffer, int indentLevel ) {
        // -1 is the default and is not written.
        if( numeralLanguage != -1 ) {
            // -1 means the numeral language of the report is used
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.NumeralLanguage.name(), AttributeWriter.intToString( numeralLanguage ) );
        }
    }

    /**
     * Write the Number properties
     */
    private final void writeNumberProperties( PrintWriter writer, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder buffer = new StringBuilder();
        writeNumeralLanguage( buffer, indentLevel );
        //Write all properties
        if( !numberDefaults.isDefaultInt( 1001040, numberFormatType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.SystemDefaultNumberType.name(), AttributeWriter.intToString( numberFormatType ) );
        }
        if( !numberDefaults.isDefaultBoolean( 1019, suppressIfZero ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.SuppressIfZero.name(), AttributeWriter.booleanToString( suppressIfZero ) );
        }
        if( !numberDefaults.isDefaultInt( 1020, negativeType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.NegativeType.name(), AttributeWriter.intToString( negativeType ) );
        }
        if( !numberDefaults.isDefaultBoolean( 1021, useThousandsSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.UseThousandSeparators.name(), AttributeWriter.booleanToString( useThousandsSeparator ) );
        }
        if( !numberDefaults.isDefaultBoolean( 1022, useLeadingZero ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.UseLeadingZero.name(), AttributeWriter.booleanToString( useLeadingZero ) );
        }
        if( !numberDefaults.isDefaultInt( 1023, nDecimalPlaces ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.NDecimalPlaces.name(), AttributeWriter.intToString( nDecimalPlaces ) );
        }
        if( !numberDefaults.isDefaultInt( 1024, rounding ) ) {
            // Written with the offset of 11 that the parser removes again: -2 is saved as 9.
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.RoundingType.name(), AttributeWriter.intToString( rounding + 11 ) );
        }
        if( !numberDefaults.isDefaultInt( 2024, roundingMode ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.RoundingMode.name(), AttributeWriter.intToString( roundingMode ) );
        }
        if( !numberDefaults.isDefaultInt( 1025, currencySymbolType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.CurrencySymbolType.name(), AttributeWriter.intToString( currencySymbolType ) );
        }
        if( !numberDefaults.isDefaultBoolean( 1026, useOneCurrencySymbolPerPage ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.UseOneCurrencySymbolPerPage.name(), AttributeWriter.booleanToString( useOneCurrencySymbolPerPage ) );
        }
        if( !numberDefaults.isDefaultInt( 1027, currencyPosition ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.CurrencyPosition.name(), AttributeWriter.intToString( currencyPosition ) );
        }
        if( !numberDefaults.isDefaultString( 1303, currencySeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.CurrencySeparator.name(), currencySeparator );
        }
        // Separators and currency symbol are always written, because their defaults depend on the
        // locale and are not in numberDefaults.
        AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.ThousandSeparatorsSymbol.name(), thousandsSeparatorSymbol );
        AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.DecimalSeparatorsSymbol.name(), decimalSeparatorSymbol );
        AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.CurrencySymbol.name(), currencySymbol );
        if( zeroValueString != null ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.ZeroValueString.name(), zeroValueString );
        }
        if( !numberDefaults.isDefaultBoolean( 1031, allowFieldClipping ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.AllowFieldClipping.name(), AttributeWriter.booleanToString( allowFieldClipping ) );
        }
        if( !numberDefaults.isDefaultBoolean( 1032, reverseSignForDisplay ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.UseReverseSignForDisplay.name(), AttributeWriter.booleanToString( reverseSignForDisplay ) );
        }
        //Write all formulas
        if( numberFormatTypeFormula != null ) {
            numberFormatTypeFormula.appendPropertyXml( buffer, indentLevel, "system default number type" );
        }
        if( suppressIfZeroFormula != null ) {
            suppressIfZeroFormula.appendPropertyXml( buffer, indentLevel, "suppress if zero" );
        }
        if( negativeTypeFormula != null ) {
            negativeTypeFormula.appendPropertyXml( buffer, indentLevel, "negative type" );
        }
        if( useThousandsSeparatorFormula != null ) {
            useThousandsSeparatorFormula.appendPropertyXml( buffer, indentLevel, "use thousand separators" );
        }
        if( useLeadingZeroFormula != null ) {
            useLeadingZeroFormula.appendPropertyXml( buffer, indentLevel, "use leading zero" );
        }
        if( nDecimalPlacesFormula != null ) {
            nDecimalPlacesFormula.appendPropertyXml( buffer, indentLevel, "n decimal places" );
        }
        if( roundingFormula != null ) {
            roundingFormula.appendPropertyXml( buffer, indentLevel, "rounding type" );
        }
        if( roundingModeFormula != null ) {
            roundingModeFormula.appendPropertyXml( buffer, indentLevel, "rounding mode" );
        }
        if( currencySymbolTypeFormula != null ) {
            currencySymbolTypeFormula.appendPropertyXml( buffer, indentLevel, "currency symbol type" );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            useOneCurrencySymbolPerPageFormula.appendPropertyXml( buffer, indentLevel, "use one currency symbol per page" );
        }
        if( currencyPositionFormula != null ) {
            currencyPositionFormula.appendPropertyXml( buffer, indentLevel, "currency position" );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            thousandsSeparatorSymbolFormula.appendPropertyXml( buffer, indentLevel, "thousand separators symbol" );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            decimalSeparatorSymbolFormula.appendPropertyXml( buffer, indentLevel, "decimal separators symbol" );
        }
        if( currencySymbolFormula != null ) {
            currencySymbolFormula.appendPropertyXml( buffer, indentLevel, "currency symbol" );
        }
        if( allowFieldClippingFormula != null ) {
            allowFieldClippingFormula.appendPropertyXml( buffer, indentLevel, "allow field clipping" );
        }
        if( reverseSignForDisplayFormula != null ) {
            reverseSignForDisplayFormula.appendPropertyXml( buffer, indentLevel, "use reverse sign for display" );
        }
        if( currencySeparatorFormula != null ) {
            currencySeparatorFormula.appendPropertyXml( buffer, indentLevel, "currency separator" );
        }

        // The group element is written only if at least one attribute or formula was produced.
        if( buffer.length() > 0 ) {
            writer.print( indent
                + "<" + "NumberProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent
                + "<" + "/" + "NumberProperties" + ">\n" );
        }
    }

    /**
     * Write the Boolean properties
     *
     * @param writer the writer
     * @param indentLevel the indent
     */
    private final void writeBooleanProperties( PrintWriter writer, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder buffer = new StringBuilder();
        //Write all properties
        if( !baseDefaults.isDefaultInt( 1060, booleanFormatOutputType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, NumberAttribute.BooleanOutputType.name(), AttributeWriter.intToString( booleanFormatOutputType ) );
        }
        //Write all formulas
        if( booleanFormatOutputTypeFormula != null ) {
            booleanFormatOutputTypeFormula.appendPropertyXml( buffer, indentLevel, "boolean output type" );
        }
        if( buffer.length() > 0 ) {
            writer.print( indent
                + "<" + "BooleanProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent
                + "<" + "/" + "BooleanProperties" + ">\n" );
        }
    }

    /**
     * Write the Date properties
     */
    private final void writeDateProperties( PrintWriter writer, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder buffer = new StringBuilder();
        writeNumeralLanguage( buffer, indentLevel );
        //Write all properties
        if( !dateDefaults.isDefaultInt( 1039, dateFormatType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateWindowsDefaultType.name(), AttributeWriter.intToString( dateFormatType ) );
        }

        if( !dateDefaults.isDefaultInt( 1034, dateOrder ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateOrder.name(), AttributeWriter.intToString( dateOrder ) );
        }
        if( !dateDefaults.isDefaultInt( 1035, yearType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.YearType.name(), AttributeWriter.intToString( yearType ) );
        }
        if( !dateDefaults.isDefaultInt( 1036, monthType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.MonthType.name(), AttributeWriter.intToString( monthType ) );
        }
        if( !dateDefaults.isDefaultInt( 1037, dayType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DayType.name(), AttributeWriter.intToString( dayType ) );
        }
        if( !dateDefaults.isDefaultInt( 1038, dayOfWeekType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DayOfWeekType.name(), AttributeWriter.intToString( dayOfWeekType ) );
        }
        if( !dateDefaults.isDefaultInt( 1040, dateEraType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateEraType.name(), AttributeWriter.intToString( dateEraType ) );
        }
        if( !dateDefaults.isDefaultInt( 1041, dateCalendarType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateCalendarType.name(), AttributeWriter.intToString( dateCalendarType ) );
        }
        if( !dateDefaults.isDefaultString( 1042, datePrefixSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateZeroSeparator.name(), datePrefixSeparator );
        }
        if( !dateDefaults.isDefaultString( 1043, dateFirstSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateFirstSeparator.name(), dateFirstSeparator );
        }
        if( !dateDefaults.isDefaultString( 1044, dateSecondSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateSecondSeparator.name(), dateSecondSeparator );
        }
        if( !dateDefaults.isDefaultString( 1045, dateSuffixSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateThirdSeparator.name(), dateSuffixSeparator );
        }
        if( !dateDefaults.isDefaultString( 1046, dayOfWeekSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DayOfWeekSeparator.name(), dayOfWeekSeparator );
        }
        if( !dateDefaults.isDefaultInt( 1047, dayOfWeekPosition ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DayOfWeekPosition.name(), AttributeWriter.intToString( dayOfWeekPosition ) );
        }
        if( !dateDefaults.isDefaultInt( 1048, dayOfWeekEnclosure ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DayOfWeekEnclosure.name(), AttributeWriter.intToString( dayOfWeekEnclosure ) );
        }
        //Write all formulas
        if( dateFormatTypeFormula != null ) {
            dateFormatTypeFormula.appendPropertyXml( buffer, indentLevel, "date windows default type" );
        }

        if( dateOrderFormula != null ) {
            dateOrderFormula.appendPropertyXml( buffer, indentLevel, "date order" );
        }
        if( yearTypeFormula != null ) {
            yearTypeFormula.appendPropertyXml( buffer, indentLevel, "year type" );
        }
        if( monthTypeFormula != null ) {
            monthTypeFormula.appendPropertyXml( buffer, indentLevel, "month type" );
        }

        if( dayTypeFormula != null ) {
            dayTypeFormula.appendPropertyXml( buffer, indentLevel, "day type" );
        }
        if( dayOfWeekTypeFormula != null ) {
            dayOfWeekTypeFormula.appendPropertyXml( buffer, indentLevel, "day of week type" );
        }
        if( dateEraTypeFormula != null ) {
            dateEraTypeFormula.appendPropertyXml( buffer, indentLevel, "date era type" );
        }
        if( dateCalendarTypeFormula != null ) {
            dateCalendarTypeFormula.appendPropertyXml( buffer, indentLevel, "date calendar type" );
        }
        if( datePrefixSeparatorFormula != null ) {
            datePrefixSeparatorFormula.appendPropertyXml( buffer, indentLevel, "date zero separator" );
        }
        if( dateFirstSeparatorFormula != null ) {
            dateFirstSeparatorFormula.appendPropertyXml( buffer, indentLevel, "date first separator" );
        }
        if( dateSecondSeparatorFormula != null ) {
            dateSecondSeparatorFormula.appendPropertyXml( buffer, indentLevel, "date second separator" );
        }
        if( dateSuffixSeparatorFormula != null ) {
            dateSuffixSeparatorFormula.appendPropertyXml( buffer, indentLevel, "date third separator" );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            dayOfWeekSeparatorFormula.appendPropertyXml( buffer, indentLevel, "day of week separator" );
        }
        if( dayOfWeekPositionFormula != null ) {
            dayOfWeekPositionFormula.appendPropertyXml( buffer, indentLevel, "day of week position" );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            dayOfWeekEnclosureFormula.appendPropertyXml( buffer, indentLevel, "day of week enclosure" );
        }

        if( buffer.length() > 0 ) {
            writer.print( indent
                + "<" + "DateProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent
                + "<" + "/" + "DateProperties" + ">\n" );
        }
    }

    /**
     * Write the Time properties
     */
    private final void writeTimeProperties( PrintWriter writer, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder buffer = new StringBuilder();
        writeNumeralLanguage( buffer, indentLevel );
        // Write all properties
        if( !timeDefaults.isDefaultInt( 1001039, timeFormatType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.SystemDefaultTimeType.name(), AttributeWriter.intToString( timeFormatType ) );
        }
        if( !timeDefaults.isDefaultInt( 1049, timeBase ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.TimeBase.name(), AttributeWriter.intToString( timeBase ) );
        }
        if( !timeDefaults.isDefaultInt( 1050, amPmOrder ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.AmPmOrder.name(), AttributeWriter.intToString( amPmOrder ) );
        }
        if( !timeDefaults.isDefaultInt( 1051, hourType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.HourType.name(), AttributeWriter.intToString( hourType ) );
        }
        if( !timeDefaults.isDefaultInt( 1052, minuteType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.MinuteType.name(), AttributeWriter.intToString( minuteType ) );
        }
        if( !timeDefaults.isDefaultInt( 1053, secondType ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.SecondType.name(), AttributeWriter.intToString( secondType ) );
        }
        if( !timeDefaults.isDefaultString( 1054, hourMinuteSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.HourMinuteSeparator.name(), hourMinuteSeparator );
        }
        if( !timeDefaults.isDefaultString( 1055, minuteSecondSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.MinuteSecondSeparator.name(), minuteSecondSeparator );
        }
        // AM and PM strings are always written, since their defaults depend on the locale at class
        // load.
        AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.AmString.name(), amString );
        AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.PmString.name(), pmString );
        //Write all formulas
        if( timeFormatTypeFormula != null ) {
            timeFormatTypeFormula.appendPropertyXml( buffer, indentLevel, "system default time type" );
        }
        if( timeBaseFormula != null ) {
            timeBaseFormula.appendPropertyXml( buffer, indentLevel, "time base" );
        }
        if( amPmOrderFormula != null ) {
            amPmOrderFormula.appendPropertyXml( buffer, indentLevel, "am pm order" );
        }
        if( hourTypeFormula != null ) {
            hourTypeFormula.appendPropertyXml( buffer, indentLevel, "hour type" );
        }
        if( minuteTypeFormula != null ) {
            minuteTypeFormula.appendPropertyXml( buffer, indentLevel, "minute type" );
        }
        if( secondTypeFormula != null ) {
            secondTypeFormula.appendPropertyXml( buffer, indentLevel, "second type" );
        }
        if( hourMinuteSeparatorFormula != null ) {
            hourMinuteSeparatorFormula.appendPropertyXml( buffer, indentLevel, "hour minute separator" );
        }
        if( minuteSecondSeparatorFormula != null ) {
            minuteSecondSeparatorFormula.appendPropertyXml( buffer, indentLevel, "minute second separator" );
        }
        if( amStringFormula != null ) {
            amStringFormula.appendPropertyXml( buffer, indentLevel, "am string" );
        }
        if( pmStringFormula != null ) {
            pmStringFormula.appendPropertyXml( buffer, indentLevel, "pm string" );
        }

        if( buffer.length() > 0 ) {
            writer.print( indent
                + "<" + "TimeProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent
                + "<" + "/" + "TimeProperties" + ">\n" );
        }
    }

    /**
     * Write the DateTime properties
     */
    private final void writeDateTimeProperties( PrintWriter writer, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder buffer = new StringBuilder();
        //Write all properties
        if( !dateTimeDefaults.isDefaultInt( 1058, dateTimeOrder ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateTimeOrder.name(), AttributeWriter.intToString( dateTimeOrder ) );
        }
        if( !dateTimeDefaults.isDefaultString( 1059, dateTimeSeparator ) ) {
            AttributeWriter.appendAttribute( buffer, indentLevel, DateTimeAttribute.DateTimeSeparator.name(), dateTimeSeparator );
        }

        //Write all formulas
        if( dateTimeOrderFormula != null ) {
            dateTimeOrderFormula.appendPropertyXml( buffer, indentLevel, "date time order" );
        }
        if( dateTimeSeparatorFormula != null ) {
            dateTimeSeparatorFormula.appendPropertyXml( buffer, indentLevel, "date time separator" );
        }
        if( buffer.length() > 0 ) {
            writer.print( indent
                + "<" + "DateTimeProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent
                + "<" + "/" + "DateTimeProperties" + ">\n" );
        }
    }
}
