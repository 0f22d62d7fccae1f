package com.inet.report;

import com.inet.report.list.AttributeList;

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

/**
 * Base class for report elements that format values (numbers, dates, times and booleans).
 */
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {
    /**
     * Flag for use system default format.
     */
    boolean useSystemDefaultFormat = true;
    /**
     * FormulaField useSystemDefaultFormatFormula
     */
    FormulaField useSystemDefaultFormatFormula;
    /**
     * Flag for suppresIfZero
     */
    boolean suppressIfZero;
    /**
     * Formula field suppressIfZeroFormula
     */
    FormulaField suppressIfZeroFormula;
    /**
     * Int flag for use negative type of number
     */
    int negativeType;
    /**
     * Formula field negativeTypeFormula
     */
    FormulaField negativeTypeFormula;
    /**
     * Flag for use of separators.
     */
    boolean useThousandsSeparator;
    /**
     * FormulaField useThousandsSeparatorFormula
     */
    FormulaField useThousandsSeparatorFormula;
    /**
     * Flag for use leading zero
     */
    boolean useLeadingZero;
    /**
     * FormulaField useLeadingZeroFormula
     */
    FormulaField useLeadingZeroFormula;
    /**
     * Int for n decimal places.
     */
    int nDecimalPlaces;
    /**
     * FormulaField nDecimalPlacesFormula.
     */
    FormulaField nDecimalPlacesFormula;
    /**
     * Int for rounding type
     */
    int roundingType;
    /**
     * FormulaField roundingTypeFormula
     */
    FormulaField roundingTypeFormula;
    /**
     * Int for rounding mode
     */
    int roundingMode = 6;
    /**
     * FormulaField roundingModeFormula
     */
    FormulaField roundingModeFormula;
    /**
     * Int for currency symbol type.
     */
    int currencySymbolType;
    /**
     * FormulaField currencySymbolTypeFormula.
     */
    FormulaField currencySymbolTypeFormula;
    /**
     * Flag for one currency symbol per page.
     */
    boolean useOneCurrencySymbolPerPage;
    /**
     * FormulaField useOneCurrencySymbolPerPageFormula.
     */
    FormulaField useOneCurrencySymbolPerPageFormula;
    /**
     * Int for currency symbol position
     */
    int currencyPosition;
    /**
     * FormulaField currencyPositionFormula.
     */
    FormulaField currencyPositionFormula;
    /**
     * String for thousand separators symbol.
     */
    String thousandsSeparatorSymbol;
    /**
     * FormulaField thousandsSeparatorSymbolFormula.
     */
    FormulaField thousandsSeparatorSymbolFormula;
    /**
     * String for decimal separators symbol
     */
    String decimalSeparatorSymbol;
    /**
     * FormulaField decimalSeperatorSymbolFormula
     */
    FormulaField decimalSeparatorSymbolFormula;
    /**
     * String currency symbol
     */
    String currencySymbol;
    /**
     * FormulaField currencySymbolFormula
     */
    FormulaField currencySymbolFormula;
    /**
     * Flag for allow field clipping.
     */
    boolean allowFieldClipping;
    /**
     * FormulaField allowFieldClippingFormula.
     */
    FormulaField allowFieldClippingFormula;
    /**
     * Flag for do / don't use reverse sign for display.
     */
    boolean reverseSignForDisplay;
    /**
     * FormulaField reverseSignForDisplayFormula
     */
    FormulaField reverseSignForDisplayFormula;

    /**
     * String for zero value string.
     */
    String zeroValueString;

    /**
     * Language for numeral formatting.
     */
    int numeralLanguage = -1;

    /**
     * Separator for currency formatting.
     */
    private String currencySeparator = " ";
    /**
     * FormulaField for currency separator.
     */
    private FormulaField currencySeparatorFormula;

    /**
     * Date order.
     */
    int dateOrder;
    /**
     * FormulaField for the date order.
     */
    FormulaField dateOrderFormula;
    /**
     * Year type.
     */
    int yearType;
    /**
     * FormulaField for the year type.
     */
    FormulaField yearTypeFormula;
    /**
     * Month type.
     */
    int monthType;
    /**
     * FormulaField for the monthType.
     */
    FormulaField monthTypeFormula;
    /**
     * Day type.
     */
    int dayType;
    /**
     * FormulaField for the dayType.
     */
    FormulaField dayTypeFormula;
    /**
     * Day of week type.
     */
    int dayOfWeekType;
    /**
     * FormulaField for the day of week type.
     */
    FormulaField dayOfWeekTypeFormula;
    /**
     * Date windows default type.
     */
    int dateWindowsDefaultType;
    /**
     * FormulaField for the windows default type.
     */
    FormulaField dateWindowsDefaultTypeFormula;
    /**
     * Type of date era.
     */
    int dateEraType;
    /**
     * FormulaField for the era type.
     */
    FormulaField dateEraTypeFormula;
    /**
     * Date calendar type.
     */
    int dateCalendarType;
    /**
     * FormulaField the date calendar type.
     */
    FormulaField dateCalendarTypeFormula;
    /**
     * String zero separator.
     */
    String datePrefixSeparator;
    /**
     * FormulaField zero separator formula
     */
    FormulaField datePrefixSeparatorFormula;
    /**
     * String first separator.
     */
    String dateFirstSeparator;
    /**
     * FormulaField first separator formula.
     */
    FormulaField dateFirstSeparatorFormula;
    /**
     * String second separator.
     */
    String dateSecondSeparator;
    /**
     * FormulaField second separator formula
     */
    FormulaField dateSecondSeparatorFormula;
    /**
     * String third separator.
     */
    String dateSuffixSeparator;
    /**
     * FormulaField third separator formula.
     */
    FormulaField dateSuffixSeparatorFormula;
    /**
     * String day of week separator
     */
    String dayOfWeekSeparator;
    /**
     * FormulaField for dayOfWeekSeperator
     */
    FormulaField dayOfWeekSeparatorFormula;
    /**
     * Int for day of week position
     */
    int dayOfWeekPosition;
    /**
     * FormulaField for dayOfWeekPosition.
     */
    FormulaField dayOfWeekPositionFormula;
    /**
     * Int for enclosure of day of week.
     */
    int dayOfWeekEnclosure;
    /**
     * FormulaField for enclosure of day of week.
     */
    FormulaField dayOfWeekEnclosureFormula;
    /**
     * Int time base ( 12 / 24 hour time base )
     */
    int timeBase;
    /**
     * FormulaField time base ( 12 / 24 hour time base )
     */
    FormulaField timeBaseFormula;
    /**
     * Int am / pm order
     */
    int amPmOrder;
    /**
     * FormulaField am pm order
     */
    FormulaField amPmOrderFormula;
    /**
     * Int hour type output flag
     */
    int hourType;
    /**
     * FormulaField hour type.
     */
    FormulaField hourTypeFormula;
    /**
     * Int minute type output flag
     */
    int minuteType;
    /**
     * FormulaField minute type.
     */
    FormulaField minuteTypeFormula;
    /**
     * Int second type output flag
     */
    int secondType;
    /**
     * FormulaField second type.
     */
    FormulaField secondTypeFormula;
    /**
     * String hour minute separator
     */
    String hourMinuteSeparator;
    /**
     * FormulaField hour minute separator formula.
     */
    FormulaField hourMinuteSeparatorFormula;
    /**
     * String minute second separator
     */
    String minuteSecondSeparator;
    /**
     * FormulaField minute second separator formula.
     */
    FormulaField minuteSecondSeparatorFormula;
    /**
     * Text printed for AM times. Its default from the static block carries a leading space.
     */
    String amString;
    FormulaField amStringFormula;
    /**
     * Text printed for PM times. Its default from the static block carries a leading space.
     */
    String pmString;
    FormulaField pmStringFormula;
    FormulaField dateTimeOrderFormula;
    /**
     * 0 means date then time, 1 time then date, 2 date only, 3 time only. Any other value prints
     * the date-time with String.valueOf.
     */
    int dateTimeOrder;
    FormulaField dateTimeSeparatorFormula;
    /**
     * Two spaces, equal to the dateTimeDefaults entry, so an unchanged separator is not written.
     */
    String dateTimeSeparator = "  ";
    /**
     * The output type of boolean values: 0 'True' or 'False', 1 'T' or 'F',
     * 2 'Yes' or 'No', 3 'Y' or 'N', 4 '1' or '0'.
     */
    int booleanFormatOutputType;
    /**
     * FormulaField to dynamically evaluate the booleanFormatOutputType
     */
    FormulaField booleanFormatOutputTypeFormula;

    /**
     * Default formats, keyed by property code.
     */
    private static final AttributeList numberDefaults = new AttributeList();
    private static final AttributeList dateDefaults;
    private static final AttributeList timeDefaults;
    private static final AttributeList dateTimeDefaults;
    static {
        // Number symbols come from a DecimalFormat for the JVM default locale and are read once at
        // class load. Every element shares them, and they do not follow the report's locale.
        DecimalFormatSymbols dfs = new DecimalFormat().getDecimalFormatSymbols();
        // Each list maps property codes to default values. The write methods compare against these
        // lists and leave out any property still equal to its default. Changing a default here
        // therefore changes how a report saved without that property reads back.
        numberDefaults.put( 1018, Boolean.TRUE );
        numberDefaults.put( 1029, (new Character( dfs.getDecimalSeparator() )).toString() );
        numberDefaults.put( 1023, new Integer( 2 ) );
        numberDefaults.put( 1028, (new Character( dfs.getGroupingSeparator() )).toString() );
        numberDefaults.put( 1024, new Integer( 9 ) );
        // Must match the roundingMode field initializer, 6, which is BigDecimal.ROUND_HALF_EVEN.
        // Otherwise every element would write a rounding mode.
        numberDefaults.put( 2024, new Integer( 6 ) );
        numberDefaults.put( 1021, Boolean.TRUE );
        numberDefaults.put( 1022, Boolean.TRUE );
        numberDefaults.put( 1020, new Integer( 1 ) );
        numberDefaults.put( 1031, Boolean.TRUE );
        numberDefaults.put( 1030, dfs.getCurrencySymbol() );
        // Must match the currencySeparator initializer, a single space, so an unchanged separator
        // is not written.
        numberDefaults.put( 1303, " " );

        dateDefaults = new AttributeList();
        dateDefaults.put( 1018, Boolean.TRUE );
        dateDefaults.put( 1041, new Integer( 1 ) );
        dateDefaults.put( 1040, new Integer( 2 ) );
        dateDefaults.put( 1038, new Integer( 2 ) );
        dateDefaults.put( 1037, new Integer( 1 ) );
        dateDefaults.put( 1036, new Integer( 1 ) );
        dateDefaults.put( 1042, "" );
        dateDefaults.put( 1043, "-" );
        dateDefaults.put( 1044, "-" );
        dateDefaults.put( 1045, "" );
        dateDefaults.put( 1046, "" );
        dateDefaults.put( 1039, new Integer( 1 ) );

        timeDefaults = new AttributeList();
        // The AM and PM strings come from the default locale at class load.
        DateFormatSymbols dfsym = (new SimpleDateFormat()).getDateFormatSymbols();
        timeDefaults.put( 1018, Boolean.TRUE );
        timeDefaults.put( 1054, ":" );
        timeDefaults.put( 1055, ":" );
        timeDefaults.put( 1050, new Integer( 1 ) );
        // A leading space is prepended to the AM and PM defaults so the marker is separated from
        // the time digits. The same spaced strings are what setAmString and setPmString replace.
        timeDefaults.put( 1056, " " + dfsym.getAmPmStrings()[0] );
        timeDefaults.put( 1057, " " + dfsym.getAmPmStrings()[1] );

        dateTimeDefaults = new AttributeList();
        dateTimeDefaults.put( 1018, Boolean.TRUE );
        // Must stay equal to the dateTimeSeparator initializer, two spaces. Otherwise every
        // element writes the separator.
        dateTimeDefaults.put( 1059, "  " );
    }

    AbstractValueElement( final int type, final ReportContext loc, final Section section ) {
        super( type, loc, section );
    }

    final void initDefaults() {
        // Runs once per element. The inherited rendered flag is set afterwards, so later calls
        // leave values the user has changed untouched.
        if( rendered ) {
            return;
        }
        applyTypeDefaults();
        rendered = true;
    }

    private final void applyTypeDefaults() {
        // With no data field, 255 reaches the default branch, which applies the number, date and
        // time defaults together.
        int type = 255;
        if( dataField != null ) {
            type = dataField.valueType;
        }
        // useSystemDefaultFormat is written by every group that is applied, and each group sets it
        // to true.
        switch( type ) {
        case 6:
        case 7:
            applyNumberDefaults();
            return;
        case 9:
            applyDateDefaults();
            return;
        case 10:
            applyTimeDefaults();
            return;
        case 15:
            applyDateDefaults();
            applyTimeDefaults();
            return;
        default:
            applyNumberDefaults();
            applyDateDefaults();
            applyTimeDefaults();
        }
    }

    private final void applyNumberDefaults() {
        useSystemDefaultFormat = numberDefaults.getBoolean( 1018 );
        decimalSeparatorSymbol = numberDefaults.getString( 1029 );
        thousandsSeparatorSymbol = numberDefaults.getString( 1028 );
        nDecimalPlaces = numberDefaults.getInt( 1023 );
        roundingType = numberDefaults.getInt( 1024 );
        useThousandsSeparator = numberDefaults.getBoolean( 1021 );
        useLeadingZero = numberDefaults.getBoolean( 1022 );
        negativeType = numberDefaults.getInt( 1020 );
        allowFieldClipping = numberDefaults.getBoolean( 1031 );
        currencySymbol = numberDefaults.getString( 1030 );
        // Only value type 7 switches the currency symbol type to 1. Type 6 keeps the current
        // currencySymbolType.
        if( dataField != null ) {
            if( dataField.valueType == 7 ) {
                currencySymbolType = 1;
            }
        }
    }

    private final void applyDateDefaults() {
        useSystemDefaultFormat = dateDefaults.getBoolean( 1018 );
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
        dateWindowsDefaultType = dateDefaults.getInt( 1039 );
    }

    private final void applyTimeDefaults() {
        useSystemDefaultFormat = timeDefaults.getBoolean( 1018 );
        hourMinuteSeparator = timeDefaults.getString( 1054 );
        minuteSecondSeparator = timeDefaults.getString( 1055 );
        amPmOrder = timeDefaults.getInt( 1050 );
        amString = timeDefaults.getString( 1056 );
        pmString = timeDefaults.getString( 1057 );
    }

    /**
     * Method for setting the output am string.
     *
     * @param s the output string for any am value.
     */
    public final void setAmString( final String s ) {
        amString = s;
    }

    /**
     * Method for getting the output am string.
     *
     * @return String output string for any am value.
     */
    public final String getAmString() {
        return amString;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>AmString</code> property.
     *
     * @return <code>amStringFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getAmStringFormula() {
        return amStringFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>AmString</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setAmStringFormula( final FormulaField f ) {
        // The previous formula's references are cleared before the new one is attached, also when
        // f is null. The code 1056 must match the cases in applyTimeFormula and assignFormula, and
        // the name matches the element written in writeTimeProperties. All other formula setters
        // follow this pattern with their own code and name.
        FormulaField.clearReferences( amStringFormula );
        amStringFormula = attachFormula( f, 1056, "am string" );
    }

    /**
     * Method for setting the output pm string.
     *
     * @param s the output string for any pm value.
     */
    public final void setPmString( final String s ) {
        pmString = s;
    }

    /**
     * Method for getting the output pm string.
     *
     * @return String output string for any pm value.
     */
    public final String getPmString() {
        return pmString;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>PmString</code> property.
     *
     * @return <code>pmStringFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getPmStringFormula() {
        return pmStringFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * PmString property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setPmStringFormula( final FormulaField f ) {
        FormulaField.clearReferences( pmStringFormula );
        pmStringFormula = attachFormula( f, 1057, "pm string" );
    }

    /**
     * Method for setting the output time base.
     *
     * @param i the output base the time will be calculated with.
     */
    public final void setTimeBase( final int i ) {
        timeBase = i;
    }

    /**
     * Method for getting the time base the time will be reported with.
     *
     * @return int output <code>time Base</code>
     */
    public final int getTimeBase() {
        return timeBase;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>TimeBase</code> property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setTimeBaseFormula( final FormulaField f ) {
        FormulaField.clearReferences( timeBaseFormula );
        timeBaseFormula = attachFormula( f, 1049, "time base" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>TimeBase</code> property.
     *
     * @return <code>timeBaseFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getTimeBaseFormula() {
        return timeBaseFormula;
    }

    /**
     * Method for getting am_pm order.
     *
     * @return int output am_pm order.
     */
    public final int getAmPmOrder() {
        return amPmOrder;
    }

    /**
     * Method for setting the am_pm order.
     *
     * @param i the new am_pm order.
     */
    public final void setAmPmOrder( final int i ) {
        amPmOrder = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>AmPmOrder</code> property.
     *
     * @return <code>amPmOrderFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getAmPmOrderFormula() {
        return amPmOrderFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>AmPmOrder</code> property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setAmPmOrderFormula( final FormulaField f ) {
        FormulaField.clearReferences( amPmOrderFormula );
        amPmOrderFormula = attachFormula( f, 1050, "am pm order" );
    }

    /**
     * Method for setting hour type.
     *
     * @param i the new hour type.
     */
    public final void setHourType( final int i ) {
        hourType = i;
    }

    /**
     * Method for getting hour type.
     *
     * @return int output hour type.
     */
    public final int getHourType() {
        return hourType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>HourType</code> property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setHourTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( hourTypeFormula );
        hourTypeFormula = attachFormula( f, 1051, "hour type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>HourType</code> property.
     *
     * @return <code>hourTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getHourTypeFormula() {
        return hourTypeFormula;
    }

    /**
     * Method for setting the minute type.
     *
     * @param i the new minute type.
     */
    public final void setMinuteType( final int i ) {
        minuteType = i;
    }

    /**
     * Method for getting the minute type.
     *
     * @return int output minute type.
     */
    public final int getMinuteType() {
        return minuteType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>MinuteType</code> property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setMinuteTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( minuteTypeFormula );
        minuteTypeFormula = attachFormula( f, 1052, "minute type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>MinuteType</code> property.
     *
     * @return <code>minuteTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getMinuteTypeFormula() {
        return minuteTypeFormula;
    }

    /**
     * Method for setting the second type.
     *
     * @param i the new second the type.
     */
    public final void setSecondType( final int i ) {
        secondType = i;
    }

    /**
     * Method for getting the second type.
     *
     * @return int output second type.
     */
    public final int getSecondType() {
        return secondType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>SecondType</code> property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setSecondTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( secondTypeFormula );
        secondTypeFormula = attachFormula( f, 1053, "second type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>SecondType</code> property.
     *
     * @return <code>secondTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getSecondTypeFormula() {
        return secondTypeFormula;
    }

    /**
     * Method for getting the hour minute separator.
     *
     * @return String output hour minute seperator.
     */
    public final String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    /**
     * Method for getting the hour minute separator.
     *
     * @return String output hour minute seperator.
     * @deprecated use {@link ValueProperties#getHourMinuteSeparator()}
     */
    public final String getHourMinuteSeperator() {
        return getHourMinuteSeparator();
    }

    /**
     * Method for setting the hour minute separator.
     *
     * @param s the hour minute seperator.
     */
    public final void setHourMinuteSeparator( final String s ) {
        hourMinuteSeparator = s;
    }

    /**
     * Method for setting the hour minute separator.
     *
     * @param s the hour minute seperator.
     * @deprecated use {@link ValueProperties#setHourMinuteSeparator(String)}
     */
    public final void setHourMinuteSeperator( final String s ) {
        setHourMinuteSeparator( s );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * HourMinuteSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setHourMinuteSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( hourMinuteSeparatorFormula );
        hourMinuteSeparatorFormula = attachFormula( f, 1054, "hour minute seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * HourMinuteSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setHourMinuteSeparatorFormula(FormulaField)}
     */
    public final void setHourMinuteSeperatorFormula( final FormulaField f ) {
        setHourMinuteSeparatorFormula( f );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * HourMinuteSeperator property.
     *
     * @return <code>hourMinuteSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getHourMinuteSeparatorFormula() {
        return hourMinuteSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * HourMinuteSeperator property.
     *
     * @return <code>hourMinuteSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getHourMinuteSeparatorFormula()}
     */
    public final FormulaField getHourMinuteSeperatorFormula() {
        return getHourMinuteSeparatorFormula();
    }

    /**
     * Method for setting the minute second separator.
     *
     * @param s the minute second seperator.
     */
    public final void setMinuteSecondSeparator( final String s ) {
        minuteSecondSeparator = s;
    }

    /**
     * Method for setting the minute second separator.
     *
     * @param s the minute second seperator.
     * @deprecated use {@link #setMinuteSecondSeparator(String)}
     */
    public final void setMinuteSecondSeperator( final String s ) {
        setMinuteSecondSeparator( s );
    }

    /**
     * Method for getting the minute second separator.
     *
     * @return String output minute second seperator.
     */
    public final String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    /**
     * Method for getting the minute second separator.
     *
     * @return String output minute second seperator.
     * @deprecated use {@link ValueProperties#getMinuteSecondSeparator()}
     */
    public final String getMinuteSecondSeperator() {
        return getMinuteSecondSeparator();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * MinuteSecondSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setMinuteSecondSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( minuteSecondSeparatorFormula );
        minuteSecondSeparatorFormula = attachFormula( f, 1055,
                "minute second seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * MinuteSecondSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setMinuteSecondSeparatorFormula(FormulaField)}
     */
    public final void setMinuteSecondSeperatorFormula( final FormulaField f ) {
        setMinuteSecondSeparatorFormula( f );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * MinuteSecondSeperator property.
     *
     * @return <code>minuteSecondSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getMinuteSecondSeparatorFormula() {
        return minuteSecondSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * MinuteSecondSeperator property.
     *
     * @return <code>minuteSecondSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getMinuteSecondSeparatorFormula()}
     */
    public final FormulaField getMinuteSecondSeperatorFormula() {
        return getMinuteSecondSeparatorFormula();
    }

    /**
     * Method for getting the date windows default type.
     *
     * @return int output date windows default type.
     */
    public final int getDateWindowsDefaultType() {
        return dateWindowsDefaultType;
    }

    /**
     * Method for setting the date windows default type. The type 2 switches off
     * the system default format, any other type switches it on.
     *
     * @param i the new date format type.
     */
    public final void setDateWindowsDefaultType( final int i ) {

        // This overwrites any earlier setUseSystemDefaultFormat call, so the call that comes last
        // wins.
        dateWindowsDefaultType = i;
        if( i == 2 ) {
            useSystemDefaultFormat = false;
        } else {
            useSystemDefaultFormat = true;
        }
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DateWindowsDefaultType</code> property.
     *
     * @return <code>dateWindowsDefaultTypeFormula</code>. May be <code>null</code>
     * @see FormulaField
     */
    public final FormulaField getDateWindowsDefaultTypeFormula() {
        return dateWindowsDefaultTypeFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateWindowsDefaultType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateWindowsDefaultTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateWindowsDefaultTypeFormula );
        dateWindowsDefaultTypeFormula = attachFormula( f, 1039, "date windows default type" );
    }

    /**
     * Method for getting the date calendar type.
     *
     * @return int the date calendar type.
     */
    public final int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * Method for setting the date calendar type.
     *
     * @param i the new date calendar type.
     */
    public final void setDateCalendarType( final int i ) {
        dateCalendarType = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DateCalendarType</code> property.
     *
     * @return <code>dateCalendarTypeFormula</code>, may be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getDateCalendarTypeFormula() {
        return dateCalendarTypeFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateCalendarType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateCalendarTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateCalendarTypeFormula );
        dateCalendarTypeFormula = attachFormula( f, 1041, "date calendar type" );
    }

    /**
     * Method for getting the date type (BC or AC).
     *
     * @return int output the date era type.
     */
    public final int getDateEraType() {
        return dateEraType;
    }

    /**
     * Method for setting the date era type.
     *
     * @param i the date era type.
     */
    public final void setDateEraType( final int i ) {
        dateEraType = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DateEraType</code> property.
     *
     * @return <code>dateEraTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getDateEraTypeFormula() {
        return dateEraTypeFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateEraType property.
     *
     * @param f The new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateEraTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateEraTypeFormula );
        dateEraTypeFormula = attachFormula( f, 1040, "date era type" );
    }

    /**
     * Method for getting the type of day format.
     *
     * @return int output day format type.
     */
    public final int getDayType() {
        return dayType;
    }

    /**
     * Method for setting the type of day format.
     *
     * @param i the new day format type.
     */
    public final void setDayType( final int i ) {
        dayType = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DayType</code> property.
     *
     * @return <code>dayTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getDayTypeFormula() {
        return dayTypeFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DayType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDayTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( dayTypeFormula );
        dayTypeFormula = attachFormula( f, 1037, "day type" );
    }

    /**
     * Method for setting the type of month format.
     *
     * @param i the new month format type.
     */
    public final void setMonthType( final int i ) {
        monthType = i;
    }

    /**
     * Method for getting the type of month format.
     *
     * @return int output month format type.
     */
    public final int getMonthType() {
        return monthType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * MonthType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setMonthTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( monthTypeFormula );
        monthTypeFormula = attachFormula( f, 1036, "month type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * MonthType property.
     *
     * @return <code>monthTypeFormula</code>. May be null, if no formula is
     *         present.
     * @see FormulaField
     */
    public final FormulaField getMonthTypeFormula() {
        return monthTypeFormula;
    }

    /**
     * Method for setting the type of year format
     *
     * @param i the year type
     */
    public final void setYearType( final int i ) {
        yearType = i;
    }

    /**
     * Method for getting the type of year format
     *
     * @return int the year type
     */
    public final int getYearType() {
        return yearType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * YearType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setYearTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( yearTypeFormula );
        yearTypeFormula = attachFormula( f, 1035, "year type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * YearType property.
     *
     * @return <code>yearTypeFormula</code>. May be null, if no formula is present.
     * @see FormulaField
     */
    public final FormulaField getYearTypeFormula() {
        return yearTypeFormula;
    }

    /**
     * Method for getting the position of the day of week
     *
     * @return int The position of the day of week
     */
    public final int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * Method for setting the position of the day of week
     *
     * @param i the day of week position.
     */
    public final void setDayOfWeekPosition( final int i ) {
        dayOfWeekPosition = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DayOfWeekPosition</code> property.
     *
     * @return <code>dayOfWeekPositionFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getDayOfWeekPositionFormula() {
        return dayOfWeekPositionFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekPosition property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDayOfWeekPositionFormula( final FormulaField f ) {
        FormulaField.clearReferences( dayOfWeekPositionFormula );
        dayOfWeekPositionFormula = attachFormula( f, 1047, "day of week position" );
    }

    /**
     * Method for getting the type of day of week enclosure.
     * 
     * @return int It returns the type of day of week enclosure.
     */
    public final int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * Method for setting the type of day of week enclosure.
     * 
     * @param i the type of day of week enclosure.
     */
    public final void setDayOfWeekEnclosure( final int i ) {
        dayOfWeekEnclosure = i;
    }

    public final FormulaField getDayOfWeekEnclosureFormula() {
        return dayOfWeekEnclosureFormula;
    }

    public final void setDayOfWeekEnclosureFormula( final FormulaField f ) {
        FormulaField.clearReferences( dayOfWeekEnclosureFormula );
        dayOfWeekEnclosureFormula = attachFormula( f, 1048, "day of week enclosure" );
    }

    /**
     * Setter for day of week separator.
     * 
     * @param s the day of week separator
     */
    public final void setDayOfWeekSeparator( final String s ) {
        dayOfWeekSeparator = s;
    }

    /**
     * Setter for day of week separator.
     * 
     * @param s the day of week separator
     * @deprecated use {@link ValueProperties#setDayOfWeekSeparator(String)}
     */
    public final void setDayOfWeekSeperator( final String s ) {
        setDayOfWeekSeparator( s );
    }

    /**
     * Getter for day of week separator.
     * 
     * @return the separator string
     */
    public final String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    /**
     * Method for getting the day of week separator.
     * 
     * @return String output day of week separator.
     * @deprecated use {@link ValueProperties#getDayOfWeekSeparator()}
     */
    public final String getDayOfWeekSeperator() {
        return getDayOfWeekSeparator();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekSeperator property.
     * 
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDayOfWeekSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( dayOfWeekSeparatorFormula );
        dayOfWeekSeparatorFormula = attachFormula( f, 1046, "day of week seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekSeperator property.
     * 
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDayOfWeekSeparatorFormula(FormulaField)}
     */
    public final void setDayOfWeekSeperatorFormula( final FormulaField f ) {
        setDayOfWeekSeparatorFormula( f );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekSeperator property.
     * 
     * @return <code>dayOfWeekSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     */
    public final FormulaField getDayOfWeekSeparatorFormula() {
        return dayOfWeekSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekSeperator property.
     * 
     * @return <code>dayOfWeekSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDayOfWeekSeparatorFormula()}
     */
    public final FormulaField getDayOfWeekSeperatorFormula() {
        return getDayOfWeekSeparatorFormula();
    }

    /**
     * Method for getting the type of day of week.
     *
     * @return int output day of week type.
     */
    public final int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * Method for setting the type of day of week
     *
     * @param i the new input day of week type.
     */
    public final void setDayOfWeekType( final int i ) {
        dayOfWeekType = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekType property.
     *
     * @return <code>dayOfWeekTypeFormula</code>. May be null, if no formula is
     *         present.
     * @see FormulaField
     */
    public final FormulaField getDayOfWeekTypeFormula() {
        return dayOfWeekTypeFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DayOfWeekType property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDayOfWeekTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( dayOfWeekTypeFormula );
        dayOfWeekTypeFormula = attachFormula( f, 1038, "day of week type" );
    }

    /**
     * Method for getting order of dates.
     *
     * @return int output order used to format each date
     */
    public final int getDateOrder() {
        return dateOrder;
    }

    /**
     * Method for setting order of dates.
     *
     * @param i the order used to sort each date.
     */
    public final void setDateOrder( final int i ) {
        dateOrder = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateOrder property.
     *
     * @return <code>dateOrderFormula</code>. May be null, if no formula is
     *         present.
     * @see FormulaField
     */
    public final FormulaField getDateOrderFormula() {
        return dateOrderFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateOrder property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateOrderFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateOrderFormula );
        dateOrderFormula = attachFormula( f, 1034, "date order" );
    }

    /**
     * Method for getting the date zero separator.
     *
     * @return String output date zero seperator.
     */
    public final String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }

    /**
     * Method for getting the date zero separator.
     *
     * @return String output date zero seperator.
     * @deprecated use {@link ValueProperties#getDatePrefixSeparator()}
     */
    public final String getDatePrefixSeperator() {
        return getDatePrefixSeparator();
    }

    /**
     * Method for setting the output date zero separator.
     *
     * @param s new output date zero seperator.
     */
    public final void setDatePrefixSeparator( final String s ) {
        datePrefixSeparator = s;
    }

    /**
     * Method for setting the output date zero separator.
     *
     * @param s new output date zero seperator.
     * @deprecated use {@link ValueProperties#setDatePrefixSeparator(String)}
     */
    public final void setDatePrefixSeperator( final String s ) {
        datePrefixSeparator = s;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DatePrefixSeperator property.
     *
     * @return <code>datePrefixSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getDatePrefixSeparatorFormula() {
        return datePrefixSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DatePrefixSeperator property.
     *
     * @return <code>datePrefixSeperatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDatePrefixSeparatorFormula()}
     */
    public final FormulaField getDatePrefixSeperatorFormula() {
        return getDatePrefixSeparatorFormula();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DatePrefixSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDatePrefixSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( datePrefixSeparatorFormula );
        datePrefixSeparatorFormula = attachFormula( f, 1042, "date zero seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DatePrefixSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDatePrefixSeparatorFormula(FormulaField)}
     */
    public final void setDatePrefixSeperatorFormula( final FormulaField f ) {
        setDatePrefixSeparatorFormula( f );
    }

    /**
     * Method for getting the first date separator.
     *
     * @return String output first date seperator.
     */
    public final String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * Method for getting the first date separator.
     *
     * @return String output first date seperator.
     * @deprecated use {@link ValueProperties#getDateFirstSeparator()}
     */
    public final String getDateFirstSeperator() {
        return getDateFirstSeparator();
    }

    /**
     * Method for setting the first date separator.
     *
     * @param s the first date seperator.
     */
    public final void setDateFirstSeparator( final String s ) {
        dateFirstSeparator = s;
    }

    /**
     * Method for setting the first date separator.
     *
     * @param s the first date seperator.
     * @deprecated use {@link ValueProperties#setDateFirstSeparator(String)}
     */
    public final void setDateFirstSeperator( final String s ) {
        setDateFirstSeparator( s );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateFirstSeperator property.
     *
     * @return <code>dateFirstSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     */
    public final FormulaField getDateFirstSeparatorFormula() {
        return dateFirstSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateFirstSeperator property.
     *
     * @return <code>dateFirstSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDateFirstSeparatorFormula()}
     */
    public final FormulaField getDateFirstSeperatorFormula() {
        return getDateFirstSeparatorFormula();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateFirstSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateFirstSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateFirstSeparatorFormula );
        dateFirstSeparatorFormula = attachFormula( f, 1043, "date first seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateFirstSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDateFirstSeparatorFormula(FormulaField)}
     */
    public final void setDateFirstSeperatorFormula( final FormulaField f ) {
        setDateFirstSeparatorFormula( f );
    }

    /**
     * Method for getting the second date separator.
     *
     * @return String output second date seperator.
     */
    public final String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * Method for getting the second date separator.
     *
     * @return String output second date seperator.
     * @deprecated use {@link ValueProperties#getDateSecondSeparator()}
     */
    public final String getDateSecondSeperator() {
        return getDateSecondSeparator();
    }

    /**
     * Method for setting the second date separator.
     *
     * @param s the second date seperator.
     */
    public final void setDateSecondSeparator( final String s ) {
        dateSecondSeparator = s;
    }

    /**
     * Method for setting the second date separator.
     *
     * @param s the second date seperator.
     * @deprecated use {@link ValueProperties#setDateSecondSeparator(String)}
     */
    public final void setDateSecondSeperator( final String s ) {
        setDateSecondSeparator( s );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateSecondSeperator property.
     *
     * @return <code>dateSecondSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     */
    public final FormulaField getDateSecondSeparatorFormula() {
        return dateSecondSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateSecondSeperator property.
     *
     * @return <code>dateSecondSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDateSecondSeparatorFormula()}
     */
    public final FormulaField getDateSecondSeperatorFormula() {
        return getDateSecondSeparatorFormula();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateSecondSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateSecondSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateSecondSeparatorFormula );
        dateSecondSeparatorFormula = attachFormula( f, 1044, "date second seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateSecondSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDateSecondSeparatorFormula(FormulaField)}
     */
    public final void setDateSecondSeperatorFormula( final FormulaField f ) {
        setDateSecondSeparatorFormula( f );
    }

    /**
     * Method for getting the third date separator.
     *
     * @return String output third date separator.
     */
    public final String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * Method for getting the third date separator.
     *
     * @return String output third date separator.
     * @deprecated use {@link ValueProperties#getDateSuffixSeparator()}
     */
    public final String getDateSuffixSeperator() {
        return getDateSuffixSeparator();
    }

    /**
     * Method for setting the third date separator.
     *
     * @param s the third date separator.
     */
    public final void setDateSuffixSeparator( final String s ) {
        dateSuffixSeparator = s;
    }

    /**
     * Method for setting the third date separator.
     *
     * @param s the third date separator.
     * @deprecated use {@link ValueProperties#setDateSuffixSeparator(String)}
     */
    public final void setDateSuffixSeperator( final String s ) {
        setDateSuffixSeparator( s );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DateSuffixSeperator</code> property.
     *
     * @return <code>dateSuffixSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     */
    public final FormulaField getDateSuffixSeparatorFormula() {
        return dateSuffixSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DateSuffixSeperator property.
     *
     * @return <code>dateSuffixSeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDateSuffixSeparatorFormula()}
     */
    public final FormulaField getDateSuffixSeperatorFormula() {
        return getDateSuffixSeparatorFormula();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateSuffixSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDateSuffixSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateSuffixSeparatorFormula );
        dateSuffixSeparatorFormula = attachFormula( f, 1045, "date third seperator" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * DateSuffixSeperator property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass in null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDateSuffixSeparatorFormula(FormulaField)}
     */
    public final void setDateSuffixSeperatorFormula( final FormulaField f ) {
        setDateSuffixSeparatorFormula( f );
    }

    /**
     * Sets the dateTimeOrder flag that defines the order of date and time for a
     * datetime value: 0 date then time, 1 time then date, 2 date only, 3 time
     * only.
     *
     * @param dateTimeOrder the new dateTimeOrder flag
     */
    public final void setDateTimeOrder( final int dateTimeOrder ) {
        this.dateTimeOrder = dateTimeOrder;
    }

    /**
     * Returns the dateTimeOrder flag that defines the order of date and time for
     * a datetime value: 0 date then time, 1 time then date, 2 date only, 3 time
     * only.
     *
     * @return Returns the dateTimeOrder.
     */
    public final int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**
     * Sets a FormulaField that defines the dynamic evaluated
     * <code>DateTimeOrder</code> property.
     *
     * @param f the formulaField to evaluate this property.
     * @see FormulaField
     */
    public final void setDateTimeOrderFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateTimeOrderFormula );
        dateTimeOrderFormula = attachFormula( f, 1058, "date time order" );
    }

    /**
     * Returns the <code>FormulaField</code> that dynamically evaluates the <code>
     * DateTimeOrder</code> property
     *
     * @return Returns the dateTimeOrderFormula, may be <code>null</code> if there
     *         is no formula associated
     * @see FormulaField
     */
    public final FormulaField getDateTimeOrderFormula() {
        return dateTimeOrderFormula;
    }

    /**
     * Method to set the dateTimeSeparator property.
     *
     * @param s Sets the string to place between the date and the time, when
     *        formatting a DateTime field.
     */
    public final void setDateTimeSeparator( final String s ) {
        dateTimeSeparator = s;
    }

    /**
     * Method to set the dateTimeSeparator property.
     *
     * @param s Sets the string to place between the date and the time, when
     *        formatting a DateTime field.
     * @deprecated use {@link #setDateTimeSeparator(String)}
     */
    public final void setDateTimeSeperator( final String s ) {
        setDateTimeSeparator( s );
    }

    /**
     * Method to get the dateTimeSeparator property.
     *
     * @return Returns the String that is placed between the date and the time,
     *         when formatting a DateTime field.
     */
    public final String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**
     * Method to get the dateTimeSeparator property.
     *
     * @return Returns the String that is placed between the date and the time,
     *         when formatting a DateTime field.
     * @deprecated use {@link #getDateTimeSeparator()}
     */
    public final String getDateTimeSeperator() {
        return getDateTimeSeparator();
    }

    /**
     * Method to set the dateTimeSeparator property
     *
     * @param f a FormulaField for dynamically evaluating the dateTimeSeparator
     *        string.
     */
    public final void setDateTimeSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( dateTimeSeparatorFormula );
        dateTimeSeparatorFormula = attachFormula( f, 1059, "date time seperator" );
    }

    /**
     * Method to set the dateTimeSeparator property
     *
     * @param f a FormulaField for dynamically evaluating the dateTimeSeparator
     *        string.
     * @deprecated use {@link #setDateTimeSeparatorFormula(FormulaField)}
     */
    public final void setDateTimeSeperatorFormula( final FormulaField f ) {
        setDateTimeSeparatorFormula( f );
    }

    /**
     * Method to get the FormulaField dynamically evaluating the DateTimeSeparator
     * property.
     *
     * @return Returns the dateTimeSeparatorFormula, may be <code>null</code>.
     */
    public final FormulaField getDateTimeSeparatorFormula() {
        return dateTimeSeparatorFormula;
    }

    /**
     * Method to get the FormulaField dynamically evaluating the DateTimeSeparator
     * property.
     *
     * @return Returns the dateTimeSeparatorFormula, may be <code>null</code>.
     * @deprecated use {@link #getDateTimeSeparatorFormula()}
     */
    public final FormulaField getDateTimeSeperatorFormula() {
        return getDateTimeSeparatorFormula();
    }

    /**
     * Method for setting the type of value for boolean field output.
     *
     * @param b the type of value for boolean fields output.
     */
    public final void setBooleanFormatOutputType( final int b ) {
        booleanFormatOutputType = b;
    }

    /**
     * Method for getting the type of value for boolean fields output.
     *
     * @return int the output type for boolean values.
     */
    public final int getBooleanFormatOutputType() {
        return booleanFormatOutputType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>booleanFormatOutputType</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setBooleanFormatOutputTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( booleanFormatOutputTypeFormula );
        booleanFormatOutputTypeFormula = attachFormula( f, 1060, "boolean output type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>booleanFormatOutputType</code> property.
     *
     * @return <code>booleanFormatOutputTypeFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getBooleanFormatTypeFormula() {
        return booleanFormatOutputTypeFormula;
    }

    /**
     * Method for getting the position of the currency symbol.
     *
     * @return int output currency position.
     */
    public final int getCurrencyPosition() {
        return this.currencyPosition;
    }

    /**
     * Method for setting the currency position.
     *
     * @param i the currency position
     */
    public final void setCurrencyPosition( final int i ) {
        this.currencyPosition = i;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencyPosition</code> property.
     *
     * @return <code>currencyPositionFormula</code>, may be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getCurrencyPositionFormula() {
        return currencyPositionFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencyPosition</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setCurrencyPositionFormula( final FormulaField f ) {
        FormulaField.clearReferences( currencyPositionFormula );
        currencyPositionFormula = attachFormula( f, 1027, "currency position" );
    }

    /**
     * Method for setting the currency symbol.
     *
     * @param s the currency symbol.
     */
    public final void setCurrencySymbol( final String s ) {
        this.currencySymbol = s;
    }

    /**
     * Method for getting the currency symbol.
     *
     * @return String output currency symbol.
     */
    public final String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * currencySymbol property.
     *
     * @param f the new FormulaField for dynamically evaluating. Pass null to
     *        evaluate the property statically.
     * @see FormulaField
     */
    public final void setCurrencySymbolFormula( final FormulaField f ) {
        FormulaField.clearReferences( currencySymbolFormula );
        currencySymbolFormula = attachFormula( f, 1030, "currency symbol" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencySymbol</code> property.
     *
     * @return <code>currencySymbolFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getCurrencySymbolFormula() {
        return currencySymbolFormula;
    }

    /**
     * Method for setting the currency type.
     *
     * @param i the currency type.
     */
    public final void setCurrencySymbolType( final int i ) {
        this.currencySymbolType = i;
    }

    /**
     * Method for getting the currency used in the report.
     *
     * @return int output currency type.
     */
    public final int getCurrencySymbolType() {
        return this.currencySymbolType;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencySymbolType</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setCurrencySymbolTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( currencySymbolTypeFormula );
        currencySymbolTypeFormula = attachFormula( f, 1025, "currency symbol type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencySymbolType</code> property.
     *
     * @return <code>currencySymbolTypeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getCurrencySymbolTypeFormula() {
        return currencySymbolTypeFormula;
    }

    /**
     * Method for setting if the currency symbol has to be used only once on each
     * page.
     *
     * @param b true if the currency symbol is to be used only once on each page.
     *        false otherwise (default).
     */
    public final void setUseOneCurrencySymbolPerPage( final boolean b ) {
        this.useOneCurrencySymbolPerPage = b;
    }

    /**
     * Method for getting if the currency symbol has to be used only for each
     * page.
     *
     * @return boolean output true if the currency symbol is to be used only once
     *         on each page. false otherwise.
     */
    public final boolean getUseOneCurrencySymbolPerPage() {
        return this.useOneCurrencySymbolPerPage;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * UseOneCurrencySymbolPerPage property.
     *
     * @param f the new FormulaField.
     * @see FormulaField
     */
    public final void setUseOneCurrencySymbolPerPageFormula( final FormulaField f ) {
        FormulaField.clearReferences( useOneCurrencySymbolPerPageFormula );
        useOneCurrencySymbolPerPageFormula = attachFormula( f, 1026,
                "use one currency symbol per page" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * UseOneCurrencySymbolPerPage property.
     *
     * @return <code>useOneCurrencySymbolPerPageFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
        return useOneCurrencySymbolPerPageFormula;
    }

    /**
     * Method for getting the n° of decimal places to be reported.
     *
     * @return int number of decimal places.
     */
    public final int getNDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**
     * Method for setting the n° of decimal places.
     *
     * @param i the number of decimal places.
     */
    public final void setNDecimalPlaces( final int i ) {
        nDecimalPlaces = i;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>NDecimalPlaces</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setNDecimalPlacesFormula( final FormulaField f ) {
        FormulaField.clearReferences( nDecimalPlacesFormula );
        nDecimalPlacesFormula = attachFormula( f, 1023, "n decimal places" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>NDecimalPlaces</code> property.
     *
     * @return <code>nDecimalPlacesFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getNDecimalPlacesFormula() {
        return nDecimalPlacesFormula;
    }

    /**
     * Method for getting the decimal separator symbol.
     *
     * @return the decimal separator symbol.
     */
    public final String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    /**
     * Method for getting the decimal separator symbol.
     *
     * @return the decimal separator symbol.
     * @deprecated use {@link ValueProperties#getDecimalSeparatorSymbol()}
     */
    public final String getDecimalSeperatorsSymbol() {
        return getDecimalSeparatorSymbol();
    }

    /**
     * Method for setting the decimal separator string.
     *
     * @param s the decimal separator string.
     */
    public final void setDecimalSeparatorSymbol( final String s ) {
        decimalSeparatorSymbol = s;
    }

    /**
     * Method for setting the decimal separator string.
     *
     * @param s the decimal separator string.
     * @deprecated use {@link ValueProperties#setDecimalSeparatorSymbol(String)}
     */
    public final void setDecimalSeperatorsSymbol( final String s ) {
        setDecimalSeparatorSymbol( s );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DecimalSeparatorSymbol</code> property.
     *
     * @return <code>decimalSeperatorsSymbol</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getDecimalSeparatorSymbolFormula() {
        return decimalSeparatorSymbolFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * DecimalSeperatorsSymbol property.
     *
     * @return <code>decimalSeperatorsSymbol</code>. May be <code>null</code>.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getDecimalSeparatorSymbolFormula()}
     */
    public final FormulaField getDecimalSeperatorsSymbolFormula() {
        return getDecimalSeparatorSymbolFormula();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DecimalSeparatorSymbol</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setDecimalSeparatorSymbolFormula( final FormulaField f ) {
        FormulaField.clearReferences( decimalSeparatorSymbolFormula );
        decimalSeparatorSymbolFormula = attachFormula( f, 1029, "decimal seperators symbol" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>DecimalSeparatorSymbol</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating. Pass
     *        null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setDecimalSeparatorSymbolFormula(FormulaField)}
     */
    public final void setDecimalSeperatorsSymbolFormula( final FormulaField f ) {
        setDecimalSeparatorSymbolFormula( f );
    }

    /**
     * Method for setting if a negative value has to become positive or it has to
     * stay negative.
     *
     * @param b true perform the change positive/negative, false avoid the change.
     */
    public final void setReverseSignForDisplay( final boolean b ) {
        this.reverseSignForDisplay = b;
    }

    /**
     * Method for getting if the user has specified a negative to positive change.
     *
     * @return boolean true if the user has specified a negative to positive
     *         change.
     * @deprecated use {@link ValueProperties#isReverseSignForDisplay()}
     */
    public final boolean getReverseSignForDisplay() {
        return isReverseSignForDisplay();
    }

    /**
     * Method for getting if the user has specified a negative to positive change.
     * 
     * @return boolean true if the user has specified a negative to positive
     *         change.
     */
    public final boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ReverseSignForDisplay</code> property.
     *
     * @return <code>reverseSignForDisplayFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getReverseSignForDisplayFormula() {
        return reverseSignForDisplayFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ReverseSignForDisplay</code> property.
     *
     * @param f the new FormulaField.
     * @see FormulaField
     */
    public final void setReverseSignForDisplayFormula( final FormulaField f ) {
        FormulaField.clearReferences( reverseSignForDisplayFormula );
        reverseSignForDisplayFormula = attachFormula( f, 1032, "use reverse sign for display" );
    }

    /**
     * Method for setting if the default format for the value type has to be used
     * or use the properties contained here.
     *
     * @param b true to use the native default format for the window, false to use
     *        the properties contained with this object.
     */
    public final void setUseSystemDefaultFormat( final boolean b ) {
        this.useSystemDefaultFormat = b;
    }

    /**
     * Method for getting if the default format for the value type must be used or
     * use the properties contained here.
     *
     * @return boolean true to use the native default setting for the specified
     *         platform, false to use the properties contained with this object.
     */
    public final boolean getUseSystemDefaultFormat() {
        return useSystemDefaultFormat;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseSystemDefaultFormat</code> property.
     *
     * @param f the new <code>FormulaField</code>.
     * @see FormulaField
     */
    public final void setUseSystemDefaultFormatFormula( final FormulaField f ) {
        FormulaField.clearReferences( useSystemDefaultFormatFormula );
        useSystemDefaultFormatFormula = attachFormula( f, 1018, "use system default format" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseSystemDefaultFormat</code> property.
     *
     * @return <code>useSystemDefaultFormatFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getUseSystemDefaultFormatFormula() {
        return useSystemDefaultFormatFormula;
    }

    /**
     * Method for setting if the number must be suppressed if zero.
     *
     * @param b true to suppress, false otherwise.
     */
    public final void setSuppressIfZero( final boolean b ) {
        this.suppressIfZero = b;
    }

    /**
     * Method for getting if the number must be suppressed if zero.
     *
     * @return boolean true to suppress, false otherwise.
     */
    public final boolean getSuppressIfZero() {
        return suppressIfZero;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>SuppressIfZero</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setSuppressIfZeroFormula( final FormulaField f ) {
        FormulaField.clearReferences( suppressIfZeroFormula );
        suppressIfZeroFormula = attachFormula( f, 1019, "suppress if zero" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>SuppressIfZero</code> property.
     *
     * @return <code>suppressIfZeroFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getSuppressIfZeroFormula() {
        return suppressIfZeroFormula;
    }

    /**
     * Method for setting if thousand separators must be used when formatting
     * numbers.
     *
     * @param b true to use separators, false otherwise.
     */
    public final void setUseThousandsSeparator( final boolean b ) {
        this.useThousandsSeparator = b;
    }

    /**
     * Method for setting if thousand separators must be used when formatting
     * numbers.
     *
     * @param b true to use separators, false otherwise.
     * @deprecated use {@link #setUseThousandsSeparator(boolean)}
     */
    public final void setUseThousandSeperators( final boolean b ) {
        setUseThousandsSeparator( b );
    }

    /**
     * Method for getting if thousand separators must be used when formatting
     * numbers.
     *
     * @return boolean true to use separators, false otherwise.
     */
    public final boolean getUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    /**
     * Method for getting if thousand separators must be used when formatting
     * numbers.
     *
     * @return boolean true to use separators, false otherwise.
     * @deprecated use {@link ValueProperties#getUseThousandsSeparator()}
     */
    public final boolean getUseThousandSeperators() {
        return getUseThousandsSeparator();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseThousandsSeparator</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setUseThousandsSeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( useThousandsSeparatorFormula );
        useThousandsSeparatorFormula = attachFormula( f, 1021, "use thousand seperators" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseThousandsSeparator</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setUseThousandsSeparatorFormula(FormulaField)}
     */
    public final void setUseThousandSeperatorsFormula( final FormulaField f ) {
        setUseThousandsSeparatorFormula( f );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate
     * <code>UseThousandsSeparator</code> property.
     *
     * @return <code> useThousandsSeparatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     */
    public final FormulaField getUseThousandsSeparatorFormula() {
        return useThousandsSeparatorFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseThousandsSeparator</code> property.
     *
     * @return <code> useThousandsSeparatorFormula</code>. May be null, if no
     *         formula is present.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getUseThousandsSeparatorFormula()}
     */
    public final FormulaField getUseThousandSeperatorsFormula() {
        return getUseThousandsSeparatorFormula();
    }

    /**
     * Method for setting a separators string when formatting numbers.
     *
     * @param s the separator string to use.
     */
    public final void setThousandsSeparatorSymbol( final String s ) {
        this.thousandsSeparatorSymbol = s;
    }

    /**
     * Method for setting a separators string when formatting numbers.
     *
     * @param s the separator string to use.
     * @deprecated use {@link #setThousandsSeparatorSymbol(String)}
     */
    public final void setThousandSeperatorsSymbol( final String s ) {
        setThousandsSeparatorSymbol( s );
    }

    /**
     * Method for getting a separators string when formatting numbers.
     *
     * @return String output separator string.
     */
    public final String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    /**
     * Method for getting a separators string when formatting numbers.
     *
     * @return String output separator string.
     * @deprecated use {@link ValueProperties#getThousandsSeparatorSymbol()}
     */
    public final String getThousandSeperatorsSymbol() {
        return getThousandsSeparatorSymbol();
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ThousandsSeparatorSymbol</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setThousandsSeparatorSymbolFormula( final FormulaField f ) {
        FormulaField.clearReferences( thousandsSeparatorSymbolFormula );
        thousandsSeparatorSymbolFormula = attachFormula( f, 1028, "thousand seperators symbol" );
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ThousandsSeparatorSymbol</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#setThousandsSeparatorSymbolFormula(FormulaField)}
     */
    public final void setThousandSeperatorsSymbolFormula( final FormulaField f ) {
        setThousandsSeparatorSymbolFormula( f );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ThousandsSeparatorSymbol</code> property.
     *
     * @return <code>thousandSeperatorsSymbolFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getThousandsSeparatorSymbolFormula() {
        return thousandsSeparatorSymbolFormula;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>ThousandsSeparatorSymbol</code> property.
     *
     * @return <code>thousandSeperatorsSymbolFormula</code>. May be <code>
        * null</code>.
     * @see FormulaField
     * @deprecated use {@link ValueProperties#getThousandsSeparatorSymbolFormula()}
     */
    public final FormulaField getThousandSeperatorsSymbolFormula() {
        return getThousandsSeparatorSymbolFormula();
    }

    /**
     * Method for setting the rounding amount
     *
     * @param roundValue the amount of decimals to round to.
     */
    public final void setRoundingDigits( final int roundValue ) {
        // The rounding type stores the digit count offset by 11. For example, 2 digits are stored
        // as 13.
        this.roundingType = roundValue + 11;
    }

    /**
     * Method for getting the rounding amount
     *
     * @return int the number of decimals that rounding is set to.
     */
    public final int getRoundingDigits() {
        // This is the inverse of setRoundingDigits: 13 gives 2. With the default rounding type of
        // 9, the result is -2.
        return roundingType - 11;
    }

    /**
     * Method for setting the rounding type.
     *
     * @param i the rounding type.
     */
    public final void setRoundingType( final int i ) {
        this.roundingType = i;
    }

    /**
     * Method for getting the rounding type.
     *
     * @return int the rounding type.
     */
    public final int getRoundingType() {
        return roundingType;
    }

    /**
     * @param f FormulaField a formula to determine the rounding type
     */
    public final void setRoundingTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( roundingTypeFormula );
        roundingTypeFormula = attachFormula( f, 1024, "rounding type" );
    }

    /**
     * @return the rounding type as FormulaField
     */
    public final FormulaField getRoundingTypeFormula() {
        return roundingTypeFormula;
    }

    /**
     * Method for setting the rounding mode.
     *
     * @param i the rounding mode.
     */
    public final void setRoundingMode( final int i ) {
        roundingMode = i;
    }

    /**
     * Returns the rounding mode property
     * 
     * @return rounding mode. The default value is BigDecimal.ROUND_HALF_EVEN
     * @see java.math.BigDecimal
     */
    public final int getRoundingMode() {
        return roundingMode;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>RoundingMode</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setRoundingModeFormula( final FormulaField f ) {
        FormulaField.clearReferences( roundingModeFormula );
        // Rounding mode uses code 2024, outside the 10xx range of the other number properties. The
        // same code keys its default, its read case and its formula case.
        roundingModeFormula = attachFormula( f, 2024, "rounding mode" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * <code>RoundingMode</code> property.
     *
     * @return <code>roundingModeFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getRoundingModeFormula() {
        return roundingModeFormula;
    }

    /**
     * Method for setting the negative amount type to use.
     *
     * @param i the negative amount type.
     */
    public final void setNegativeType( final int i ) {
        negativeType = i;
    }

    /**
     * Method for getting the negative amount type used.
     *
     * @return int output the negative amount type.
     */
    public final int getNegativeType() {
        return negativeType;
    }

    /**
     * Method for setting a formula to dynamically evaluate the NegativeType
     * property.
     *
     * @param f the <code>FormulaField</code> that will dynamically evaluate the
     *        NegativeType property.
     */
    public final void setNegativeTypeFormula( final FormulaField f ) {
        FormulaField.clearReferences( negativeTypeFormula );
        negativeTypeFormula = attachFormula( f, 1020, "negative type" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * NegativeType property.
     *
     * @return <code>negativeTypeFormula</code>. May be null, if no formula is
     *         present.
     * @see FormulaField
     */
    public final FormulaField getNegativeTypeFormula() {
        return negativeTypeFormula;
    }

    /**
     * Method for setting if the leading zero has to be used when formatting
     * numbers.
     *
     * @param b true to use leading zero, false otherwise.
     */
    public final void setUseLeadingZero( final boolean b ) {
        this.useLeadingZero = b;
    }

    /**
     * Method for getting if the leading zero has to be used when formatting
     * numbers.
     *
     * @return boolean true to use leading zero, false otherwise.
     */
    public final boolean getUseLeadingZero() {
        return useLeadingZero;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>UseLeadingZero</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setUseLeadingZeroFormula( final FormulaField f ) {
        FormulaField.clearReferences( useLeadingZeroFormula );
        useLeadingZeroFormula = attachFormula( f, 1022, "use leading zero" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * UseLeadingZero property.
     *
     * @return <code>useLeadingZeroFormula</code>. May be null, if no formula is
     *         present.
     * @see FormulaField
     */
    public final FormulaField getUseLeadingZeroFormula() {
        return useLeadingZeroFormula;
    }

    /**
     * Method for setting the zero value string. <code>null</code> or
     * &lt;Default Format&gt; resets it to the default format.
     *
     * @param s the zero value string, <code>null</code> or &lt;Default
     *        Format&gt; for the default format.
     */
    public final void setZeroValueString( final String s ) {
        // The text "<Default Format>" and null both clear the stored string. An empty string is
        // kept as is and is not treated as the default.
        if( s != null && s.equals( "<Default Format>" ) ) {
            zeroValueString = null;
        } else {
            zeroValueString = s;
        }
    }

    /**
     * Method for getting the zero value string.
     *
     * @return the zero value string, or &lt;Default Format&gt; if none is set.
     */
    public final String getZeroValueString() {
        // Maps null back to the same text, so that the getter and setter round-trip.
        if( zeroValueString == null ) {
            return "<Default Format>";
        }
        return zeroValueString;
    }

    /**
     * Method for setting the language to use when formatting numbers; -1 uses
     * the language of the report.
     *
     * @param i language used for numbers.
     */

    public final void setNumeralLanguage( final int i ) {
        this.numeralLanguage = i;
    }

    /**
     * Method for getting the language used when formatting numbers.
     *
     * @return int language used for the number formatting.
     */
    public final int getNumeralLanguage() {
        return this.numeralLanguage;
    }

    /**
     * Method for setting the AllowFieldClipping.
     *
     * @param b true permit field clipping.
     */
    public final void setAllowFieldClipping( final boolean b ) {
        this.allowFieldClipping = b;
    }

    /**
     * Method for getting the AllowFieldClipping.
     *
     * @return boolean true to permit field clipping.
     */
    public final boolean getAllowFieldClipping() {
        return isAllowFieldClipping();
    }

    /**
     * Method for getting the AllowFieldClipping.
     *
     * @return boolean true to permit field clipping.
     */
    public final boolean isAllowFieldClipping() {
        return allowFieldClipping;
    }

    /**
     * Method for setting a formula to dynamically evaluate the AllowFieldClipping
     * property.
     *
     * @param f the FormulaField that will dynamically evaluate the
     *        AllowFieldClipping property.
     */
    public final void setAllowFieldClippingFormula( final FormulaField f ) {
        FormulaField.clearReferences( allowFieldClippingFormula );
        allowFieldClippingFormula = attachFormula( f, 1031, "allow field clipping" );
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * AllowFieldClipping property.
     *
     * @return <code>allowFieldClippingFormula</code>. May be <code>null</code>.
     * @see FormulaField
     */
    public final FormulaField getAllowFieldClippingFormula() {
        return allowFieldClippingFormula;
    }

    /**
     * Method for getting the currency separator used in the report.
     *
     * @return String the currency separator.
     */
    public final String getCurrencySeparator() {
        return this.currencySeparator;
    }

    /**
     * Method for setting the currency separator used in the report
     *
     * @param s the currency separator.
     */
    public final void setCurrencySeparator( final String s ) {
        this.currencySeparator = s;
    }

    /**
     * Method for getting a <code>FormulaField</code> to dynamically evaluate the
     * CurrencySeparator property.
     *
     * @return <code>currencySeperatorFormula</code>. May be null, if no formula
     *         is present.
     * @see FormulaField
     */
    public final FormulaField getCurrencySeparatorFormula() {
        return this.currencySeparatorFormula;
    }

    /**
     * Method for setting a <code>FormulaField</code> to dynamically evaluate the
     * <code>CurrencySeparator</code> property.
     *
     * @param f the new <code>FormulaField</code> for dynamically evaluating.
     *        Pass null to evaluate the property statically.
     * @see FormulaField
     */
    public final void setCurrencySeparatorFormula( final FormulaField f ) {
        FormulaField.clearReferences( currencySeparatorFormula );
        // Code 1303 also lies outside the 10xx range. It is the key shared with the currency
        // separator default and its read and assign cases.
        currencySeparatorFormula = attachFormula( f, 1303, "currency separator" );
    }

    /**
     * Returns a formatted String using appropriate parameters and content based
     * on the type of input.
     *
     * @param loc The ReportContext holding formatting information.
     * @param value The object to be formatted.
     * @return String representation of the object formatted for output.
     */
    final String formatValue( final ReportContext loc, Object value ) {
        // An array stands for its first element, and only one level is unwrapped. An empty array
        // formats as an empty string, the same as null.
        if( value instanceof Object[] ) {
            if( ((Object[])value).length <= 0 ) {
                return "";
            }
            value = ((Object[])value)[0];
        }
        if( value == null ) {
            return "";
        }
        if( value instanceof Number ) {
            double d = ((Number)value).doubleValue();
            // Negative zero compares equal to 0.0 but has its sign bit set, and a decimal format
            // prints it as "-0". Replacing it with a plain 0.0 keeps the minus sign out of the
            // output and lets the zero check below treat it like any other zero.
            if( d == 0.0 && Double.doubleToLongBits( d ) != 0 ) { // normalize negative zero
                value = new Double( 0.0 );
                d = 0.0;
            }
            // NaN always formats as an empty string. A zero is blanked only when suppress-if-zero
            // resolves to true, and that may evaluate a formula on every call.
            if( (resolveSuppressIfZero( loc ) && d == 0.0) || Double.isNaN( d ) ) {
                return "";
            }
            return getNumberFormat( loc ).format( value );
        } else if( value instanceof Time ) {
            // java.sql.Time and java.sql.Date both extend java.util.Date, so they must be tested
            // before the general date-time branch. If that branch moved up, plain times and plain
            // dates would be printed with both parts.
            return getTimeFormat( loc ).format( value );
        } else if( value instanceof Date ) {
            return getDateFormat( loc ).format( value );
        } else if( value instanceof java.util.Date ) {
            // Orders 0 to 3 are handled below. Any other resolved value leaves the switch and
            // reaches String.valueOf at the end of the method.
            switch( resolveDateTimeOrder( loc ) ) {
            case 0:
                // For element type 36 bound to a field of type 12, group types 0 to 7 print only
                // the date part. Other group types print both parts. dataField, and its group,
                // must be non-null when this condition holds.
                if( type == 36 && dataField.type == 12 ) {
                    switch( dataField.getGroup().groupType ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat( loc ).format( value );
                    default:
                        return getDateFormat( loc ).format( value ) + resolveDateTimeSeparator( loc )
                                + getTimeFormat( loc ).format( value );
                    }
                } else {
                    return getDateFormat( loc ).format( value ) + resolveDateTimeSeparator( loc )
                            + getTimeFormat( loc ).format( value );
                }
            case 1:
                // Same grouping rule as order 0: group types 0 to 7 print only the date, even
                // though this order puts the time first.
                if( type == 36 && dataField.type == 12 ) {
                    switch( dataField.getGroup().groupType ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat( loc ).format( value );
                    default:
                        return getTimeFormat( loc ).format( value ) + resolveDateTimeSeparator( loc ) + getDateFormat( loc ).format( value );
                    }
                } else {
                    return getTimeFormat( loc ).format( value ) + resolveDateTimeSeparator( loc ) + getDateFormat( loc ).format( value );
                }
            case 2:
                return getDateFormat( loc ).format( value );
            case 3:
                return getTimeFormat( loc ).format( value );
            default:
            }
        } else if( value instanceof byte[] ) {
            // The bytes are decoded with the platform default charset, so the text can differ
            // between machines.
            return new String( (byte[])value );
        } else if( value instanceof Boolean ) {
            // Types 0 to 3 are looked up in the report context's messages, so the words follow the
            // report language. Type 4 uses fixed digits. Any other type falls through to
            // String.valueOf and prints "true" or "false".
            switch( resolveBooleanOutputType( loc ) ) {
            case 2:
                if( ((Boolean)value).booleanValue() ) {
                    return loc.getMessages().getMsg( "Yes" );
                } else {
                    return loc.getMessages().getMsg( "No" );
                }
            case 0:
                if( ((Boolean)value).booleanValue() ) {
                    return loc.getMessages().getMsg( "True" );
                } else {
                    return loc.getMessages().getMsg( "False" );
                }
            case 1:
                if( ((Boolean)value).booleanValue() ) {
                    return loc.getMessages().getMsg( "T" );
                } else {
                    return loc.getMessages().getMsg( "F" );
                }
            case 3:
                if( ((Boolean)value).booleanValue() ) {
                    return loc.getMessages().getMsg( "Y" );
                } else {
                    return loc.getMessages().getMsg( "N" );
                }
            case 4:
                if( ((Boolean)value).booleanValue() ) {
                    return "1";
                } else {
                    return "0";
                }
            default:
            }
        }
        // Values of any other class, and date-time or boolean values with an unhandled order or
        // type, are printed with String.valueOf.
        return String.valueOf( value );
    }

    /*
     * The format objects are created once and reused as long as none of their
     * properties is evaluated by a formula.
     */

    private int numberFormatState = 0;
    private Format numberFormat;

    private final Format getNumberFormat( final ReportContext loc ) {
        // A value type of zero or below is copied from the underlying field before the format is
        // built, because the format depends on that type.
        if( dataField != null && dataField.valueType <= 0 && dataField.getField() != null ) {
            dataField.valueType = dataField.getField().valueType;
        }
        // The state is decided on the first call only. It becomes 1 when no number formula is
        // attached and 2 otherwise. A formula attached after that first call does not move the
        // state from 1 to 2.
        if( numberFormatState == 0 ) {
            if( useSystemDefaultFormatFormula == null && suppressIfZeroFormula == null && negativeTypeFormula == null
                    && useThousandsSeparatorFormula == null && useLeadingZeroFormula == null && nDecimalPlacesFormula == null
                    && roundingTypeFormula == null && roundingModeFormula == null && currencySymbolTypeFormula == null
                    && useOneCurrencySymbolPerPageFormula == null && currencyPositionFormula == null
                    && thousandsSeparatorSymbolFormula == null && decimalSeparatorSymbolFormula == null && currencySymbolFormula == null
                    && allowFieldClippingFormula == null && reverseSignForDisplayFormula == null && currencySeparatorFormula == null ) {
                numberFormatState = 1;
            } else {
                numberFormatState = 2;
            }
        }
        // -1 means the numeral language of the report context is used.
        final int nl = numeralLanguage == -1 ? loc.numeralLanguage : numeralLanguage;
        if( numberFormatState == 1 ) {
            // In state 1 the format is built once and reused for every value. Changes to the
            // static properties after it is built are not seen by this element.
            if( numberFormat != null ) {
                return numberFormat;
            }
            // dataField.valueType is read here without a null check, so a data field is required
            // before a number can be formatted.
            numberFormat = ReportLogger.createNumberFormat( loc.numberLocale, useSystemDefaultFormat, suppressIfZero, negativeType,
                    useThousandsSeparator, useLeadingZero, nDecimalPlaces, roundingType, roundingMode, currencySymbolType,
                    useOneCurrencySymbolPerPage, currencyPosition, thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol,
                    currencySeparator, dataField.valueType, zeroValueString, reverseSignForDisplay, nl );
            return numberFormat;
        }
        // State 2: every property is evaluated again and a new format is built on each call, so
        // the format can change from record to record. The locals shadow the fields, and this.
        // reads the stored value that is handed to the formula evaluation.
        final boolean useSystemDefaultFormat = evalBoolean( loc, useSystemDefaultFormatFormula, this.useSystemDefaultFormat, dataField );
        final boolean suppressIfZero = evalBoolean( loc, suppressIfZeroFormula, this.suppressIfZero, dataField );
        final int negativeType = evalInt( loc, negativeTypeFormula, this.negativeType, dataField );
        final boolean useThousandsSeparator = evalBoolean( loc, useThousandsSeparatorFormula, this.useThousandsSeparator, dataField );
        final boolean useLeadingZero = evalBoolean( loc, useLeadingZeroFormula, this.useLeadingZero, dataField );
        final int nDecimalPlaces = evalInt( loc, nDecimalPlacesFormula, this.nDecimalPlaces, dataField );
        // The rounding type goes through clampRoundingDigits, unlike the other int properties, so
        // a formula result is bounded to 1..17 before it reaches the format.
        final int roundingType = clampRoundingDigits( loc, roundingTypeFormula, this.roundingType, dataField );
        final int roundingMode = evalInt( loc, roundingModeFormula, this.roundingMode, dataField );
        final int currencySymbolType = evalInt( loc, currencySymbolTypeFormula, this.currencySymbolType, dataField );
        final boolean useOneCurrencySymbolPerPage = evalBoolean( loc, useOneCurrencySymbolPerPageFormula, this.useOneCurrencySymbolPerPage,
                dataField );
        final int currencyPosition = evalInt( loc, currencyPositionFormula, this.currencyPosition, dataField );
        final String thousandsSeparatorSymbol = evalString( loc, thousandsSeparatorSymbolFormula, this.thousandsSeparatorSymbol,
                dataField );
        final String decimalSeparatorSymbol = evalString( loc, decimalSeparatorSymbolFormula, this.decimalSeparatorSymbol, dataField );
        final String currencySymbol = evalString( loc, currencySymbolFormula, this.currencySymbol, dataField );
        final String currencySeperator = evalString( loc, currencySeparatorFormula, this.currencySeparator, dataField );
        final boolean reverseSignForDisplay = evalBoolean( loc, reverseSignForDisplayFormula, this.reverseSignForDisplay, dataField );
        numberFormat = ReportLogger.createNumberFormat( loc.numberLocale, useSystemDefaultFormat, suppressIfZero, negativeType, useThousandsSeparator,
                useLeadingZero, nDecimalPlaces, roundingType, roundingMode, currencySymbolType, useOneCurrencySymbolPerPage, currencyPosition,
                thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol, currencySeperator, dataField.valueType, zeroValueString,
                reverseSignForDisplay, nl );
        return numberFormat;
    }

    private int timeFormatState = 0;

    private DateFormat timeFormat;

    final DateFormat getTimeFormat( final ReportContext loc ) {
        // Same caching rule as the number format: state 1 when none of the time formulas is
        // attached, state 2 otherwise. The state is decided on the first call.
        if( timeFormatState == 0 ) {
            if( timeBaseFormula == null && amPmOrderFormula == null && hourTypeFormula == null && minuteTypeFormula == null
                    && secondTypeFormula == null && hourMinuteSeparatorFormula == null && minuteSecondSeparatorFormula == null
                    && amStringFormula == null && pmStringFormula == null ) {
                timeFormatState = 1;
            } else {
                timeFormatState = 2;
            }
        }
        final int nl = numeralLanguage == -1 ? loc.numeralLanguage : numeralLanguage;
        if( timeFormatState == 1 ) {
            if( timeFormat != null ) {
                return timeFormat;
            }
            timeFormat = ReportLogger.createTimeFormat( loc.dateLocale, useSystemDefaultFormat, timeBase, amPmOrder, hourType, minuteType,
                    secondType, hourMinuteSeparator, minuteSecondSeparator, amString, pmString, nl );
            return timeFormat;
        }
        // State 2: every time property is evaluated on each call, and a new time format is built.
        timeFormat = ReportLogger.createTimeFormat( loc.dateLocale, useSystemDefaultFormat, evalInt( loc, timeBaseFormula, timeBase, dataField ),
                evalInt( loc, amPmOrderFormula, amPmOrder, dataField ), evalInt( loc, hourTypeFormula, hourType, dataField ),
                evalInt( loc, minuteTypeFormula, minuteType, dataField ), evalInt( loc, secondTypeFormula, secondType, dataField ),
                evalString( loc, hourMinuteSeparatorFormula, hourMinuteSeparator, dataField ),
                evalString( loc, minuteSecondSeparatorFormula, minuteSecondSeparator, dataField ),
                evalString( loc, amStringFormula, amString, dataField ), evalString( loc, pmStringFormula, pmString, dataField ), nl );
        return timeFormat;
    }

    private int dateFormatState = 0;

    private DateFormat dateFormat;

    final DateFormat getDateFormat( final ReportContext loc ) {

        // Same caching rule for dates: state 1 when none of the date formulas is attached, state 2
        // otherwise. The state is decided on the first call.
        if( dateFormatState == 0 ) {
            if( dateOrderFormula == null && yearTypeFormula == null && monthTypeFormula == null && dayTypeFormula == null
                    && dayOfWeekTypeFormula == null && dateWindowsDefaultTypeFormula == null && dateEraTypeFormula == null
                    && dateCalendarTypeFormula == null && datePrefixSeparatorFormula == null && dateFirstSeparatorFormula == null
                    && dateSecondSeparatorFormula == null && dateSuffixSeparatorFormula == null && dayOfWeekSeparatorFormula == null
                    && dayOfWeekPositionFormula == null && dayOfWeekEnclosureFormula == null ) {
                dateFormatState = 1;
            } else {
                dateFormatState = 2;
            }
        }
        final int nl = numeralLanguage == -1 ? loc.numeralLanguage : numeralLanguage;
        if( dateFormatState == 1 ) {
            if( dateFormat != null ) {
                return dateFormat;
            }
            dateFormat = ReportLogger.createDateFormat( loc.dateLocale, dateOrder, yearType, monthType, dayType, dayOfWeekType,
                    dateWindowsDefaultType, dateEraType, dateCalendarType, datePrefixSeparator, dateFirstSeparator, dateSecondSeparator,
                    dateSuffixSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure, nl );
            return dateFormat;
        }
        // State 2: every date property is evaluated on each call, and a new date format is built.
        dateFormat = ReportLogger.createDateFormat( loc.dateLocale, evalInt( loc, dateOrderFormula, dateOrder, dataField ),
                evalInt( loc, yearTypeFormula, yearType, dataField ), evalInt( loc, monthTypeFormula, monthType, dataField ),
                evalInt( loc, dayTypeFormula, dayType, dataField ), evalInt( loc, dayOfWeekTypeFormula, dayOfWeekType, dataField ),
                evalInt( loc, dateWindowsDefaultTypeFormula, dateWindowsDefaultType, dataField ),
                evalInt( loc, dateEraTypeFormula, dateEraType, dataField ),
                evalInt( loc, dateCalendarTypeFormula, dateCalendarType, dataField ),
                evalString( loc, datePrefixSeparatorFormula, datePrefixSeparator, dataField ),
                evalString( loc, dateFirstSeparatorFormula, dateFirstSeparator, dataField ),
                evalString( loc, dateSecondSeparatorFormula, dateSecondSeparator, dataField ),
                evalString( loc, dateSuffixSeparatorFormula, dateSuffixSeparator, dataField ),
                evalString( loc, dayOfWeekSeparatorFormula, dayOfWeekSeparator, dataField ),
                evalInt( loc, dayOfWeekPositionFormula, dayOfWeekPosition, dataField ),
                evalInt( loc, dayOfWeekEnclosureFormula, dayOfWeekEnclosure, dataField ), nl );
        return dateFormat;
    }

    /**
     * Evaluates the rounding type and limits it to the range 1 to 17.
     */
    private final static int clampRoundingDigits( final ReportContext loc, final FormulaField formula, final int value, final Field field ) {
        // The value passed to the formula evaluation is 11 - value, and the result r is mapped
        // back as 11 - r. If the evaluation returns that passed value unchanged, the original
        // comes back: 11 - (11 - v) = v, so 9 stays 9. A result of 4 gives 7, a result of -10
        // gives 21, which is clamped to 17, and a result of 12 gives -1, which is clamped to 1.
        final int i = 11 - evalInt( loc, formula, 11 - value, field );
        return Math.max( Math.min( i, 17 ), 1 );
    }

    /**
     * Returns the same clamped value that the number format receives.
     */
    final int resolveRoundingDigits( final ReportContext loc ) {
        return clampRoundingDigits( loc, roundingTypeFormula, roundingType, dataField );
    }

    final boolean resolveAllowFieldClipping( final ReportContext loc ) {
        return evalBoolean( loc, allowFieldClippingFormula, allowFieldClipping, dataField );
    }

    /**
     * Each resolve method passes the formula together with the stored value and the data field.
     * The result may therefore differ per record when a formula is attached.
     */
    final boolean resolveSuppressIfZero( final ReportContext loc ) {
        return evalBoolean( loc, suppressIfZeroFormula, suppressIfZero, dataField );
    }

    final int resolveDateTimeOrder( final ReportContext loc ) {
        return evalInt( loc, dateTimeOrderFormula, dateTimeOrder, dataField );
    }

    final String resolveDateTimeSeparator( final ReportContext loc ) {
        return evalString( loc, dateTimeSeparatorFormula, dateTimeSeparator, dataField );
    }

    final int resolveBooleanOutputType( final ReportContext loc ) {
        return evalInt( loc, booleanFormatOutputTypeFormula, booleanFormatOutputType, dataField );
    }

    /**
     * Assigns a formula to a general formatting property.
     *
     * @param propertyType The property type code of the property to assign to.
     * @param f The formula to assign.
     */
    final void applyGeneralFormula( final int propertyType, final Field f ) {
        // Codes not listed are ignored. f must be a FormulaField, or the cast throws a
        // ClassCastException.
        switch( propertyType ) {
        case 1018:
            setUseSystemDefaultFormatFormula( (FormulaField)f );
            break;
        case 1058:
            setDateTimeOrderFormula( (FormulaField)f );
            break;
        case 1059:
            setDateTimeSeparatorFormula( (FormulaField)f );
            break;
        }
    }

    final void applyTimeFormula( final int propertyType, final Field f ) {
        switch( propertyType ) {
        case 1018:
            setUseSystemDefaultFormatFormula( (FormulaField)f );
            break;
        case 1049:
            setTimeBaseFormula( (FormulaField)f );
            break;
        case 1050:
            setAmPmOrderFormula( (FormulaField)f );
            break;
        case 1051:
            setHourTypeFormula( (FormulaField)f );
            break;
        case 1052:
            setMinuteTypeFormula( (FormulaField)f );
            break;
        case 1053:
            setSecondTypeFormula( (FormulaField)f );
            break;
        case 1054:
            setHourMinuteSeparatorFormula( (FormulaField)f );
            break;
        case 1055:
            setMinuteSecondSeparatorFormula( (FormulaField)f );
            break;
        case 1056:
            setAmStringFormula( (FormulaField)f );
            break;
        case 1057:
            setPmStringFormula( (FormulaField)f );
            break;
        }
    }

    final void applyBooleanFormula( final int propertyType, final Field f ) {
        switch( propertyType ) {
        case 1060:
            setBooleanFormatOutputTypeFormula( (FormulaField)f );
            break;
        }
    }

    final void applyNumberFormula( final int propertyType, final Field f ) {
        switch( propertyType ) {
        case 1018:
            setUseSystemDefaultFormatFormula( (FormulaField)f );
            break;
        case 1019:
            setSuppressIfZeroFormula( (FormulaField)f );
            break;
        case 1020:
            setNegativeTypeFormula( (FormulaField)f );
            break;
        case 1021:
            setUseThousandsSeparatorFormula( (FormulaField)f );
            break;
        case 1022:
            setUseLeadingZeroFormula( (FormulaField)f );
            break;
        case 1023:
            setNDecimalPlacesFormula( (FormulaField)f );
            break;
        case 1024:
            setRoundingTypeFormula( (FormulaField)f );
            break;
        case 1025:
            setCurrencySymbolTypeFormula( (FormulaField)f );
            break;
        case 1026:
            setUseOneCurrencySymbolPerPageFormula( (FormulaField)f );
            break;
        case 1027:
            setCurrencyPositionFormula( (FormulaField)f );
            break;
        case 1028:
            setThousandsSeparatorSymbolFormula( (FormulaField)f );
            break;
        case 1029:
            setDecimalSeparatorSymbolFormula( (FormulaField)f );
            break;
        case 1030:
            setCurrencySymbolFormula( (FormulaField)f );
            break;
        case 1031:
            setAllowFieldClippingFormula( (FormulaField)f );
            break;
        case 1032:
            setReverseSignForDisplayFormula( (FormulaField)f );
            break;
        case 1303:
            setCurrencySeparatorFormula( (FormulaField)f );
            break;
        }
    }

    final void applyDateFormula( final int propertyType, final Field f ) {
        switch( propertyType ) {
        case 1034:
            setDateOrderFormula( (FormulaField)f );
            break;
        case 1035:
            setYearTypeFormula( (FormulaField)f );
            break;
        case 1036:
            setMonthTypeFormula( (FormulaField)f );
            break;
        case 1037:
            setDayTypeFormula( (FormulaField)f );
            break;
        case 1038:
            setDayOfWeekTypeFormula( (FormulaField)f );
            break;
        case 1039:
            setDateWindowsDefaultTypeFormula( (FormulaField)f );
            break;
        case 1040:
            setDateEraTypeFormula( (FormulaField)f );
            break;
        case 1041:
            setDateCalendarTypeFormula( (FormulaField)f );
            break;
        case 1042:
            setDatePrefixSeparatorFormula( (FormulaField)f );
            break;
        case 1043:
            setDateFirstSeparatorFormula( (FormulaField)f );
            break;
        case 1044:
            setDateSecondSeparatorFormula( (FormulaField)f );
            break;
        case 1045:
            setDateSuffixSeparatorFormula( (FormulaField)f );
            break;
        case 1046:
            setDayOfWeekSeparatorFormula( (FormulaField)f );
            break;
        case 1047:
            setDayOfWeekPositionFormula( (FormulaField)f );
            break;
        case 1048:
            setDayOfWeekEnclosureFormula( (FormulaField)f );
        }
    }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case, and false for anything else.
     * Integer.parseInt throws a NumberFormatException for null or non-numeric text.
     */
    final void applyGeneralValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1018:
            useSystemDefaultFormat = Boolean.valueOf( value ).booleanValue();
            break;
        case 1095:
            numeralLanguage = Integer.parseInt( value );
            break;
        }
    }

    /**
     * Unlike the number, date and time variants, unknown codes are dropped here and not passed on
     * to applyGeneralValue.
     */
    final void applyBooleanValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1060:
            booleanFormatOutputType = Integer.parseInt( value );
            break;

        }
    }

    /**
     * Codes not handled here fall through to applyGeneralValue, so general properties can also
     * arrive in a number block. Number fields parse with the same rules as applyGeneralValue.
     */
    final void applyNumberValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1019:
            suppressIfZero = Boolean.valueOf( value ).booleanValue();
            break;
        case 1020:
            negativeType = Integer.parseInt( value );
            break;
        case 1021:
            useThousandsSeparator = Boolean.valueOf( value ).booleanValue();
            break;
        case 1022:
            useLeadingZero = Boolean.valueOf( value ).booleanValue();
            break;
        case 1023:
            nDecimalPlaces = Integer.parseInt( value );
            break;
        case 1024:
            roundingType = Integer.parseInt( value );
            break;
        case 2024:
            roundingMode = Integer.parseInt( value );
            break;
        case 1025:
            currencySymbolType = Integer.parseInt( value );
            break;
        case 1026:
            useOneCurrencySymbolPerPage = Boolean.valueOf( value ).booleanValue();
            break;
        case 1027:
            currencyPosition = Integer.parseInt( value );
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
        // The "<Default Format>" marker written by writeNumberProperties is mapped back to null
        // here. A null value throws a NullPointerException at equals.
        case 1033:
            if( value.equals( "<Default Format>" ) ) {
                zeroValueString = null;
            } else {
                zeroValueString = value;
            }
            break;
        case 1031:
            allowFieldClipping = Boolean.valueOf( value ).booleanValue();
            break;
        case 1032:
            reverseSignForDisplay = Boolean.valueOf( value ).booleanValue();
            break;
        case 1303:
            currencySeparator = value;
            break;

        default:
            applyGeneralValue( propertyType, value );
        }
    }

    final void applyDateValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1034:
            dateOrder = Integer.parseInt( value );
            break;
        case 1035:
            yearType = Integer.parseInt( value );
            break;
        case 1036:
            monthType = Integer.parseInt( value );
            break;
        case 1037:
            dayType = Integer.parseInt( value );
            break;
        case 1038:
            dayOfWeekType = Integer.parseInt( value );
            break;
        case 1039:
            dateWindowsDefaultType = Integer.parseInt( value );
            break;
        case 1040:
            dateEraType = Integer.parseInt( value );
            break;
        case 1041:
            dateCalendarType = Integer.parseInt( value );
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
            dayOfWeekPosition = Integer.parseInt( value );
            break;
        case 1048:
            dayOfWeekEnclosure = Integer.parseInt( value );
            break;
        default:
            applyGeneralValue( propertyType, value );
            break;
        }
    }

    final void applyTimeValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1049:
            timeBase = Integer.parseInt( value );
            break;
        case 1050:
            amPmOrder = Integer.parseInt( value );
            break;
        case 1051:
            hourType = Integer.parseInt( value );
            break;
        case 1052:
            minuteType = Integer.parseInt( value );
            break;
        case 1053:
            secondType = Integer.parseInt( value );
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

        default:
            applyGeneralValue( propertyType, value );
            break;
        }
    }

    /**
     * Unknown codes are dropped here as well.
     */
    final void applyDateTimeValue( final int propertyType, final String value ) {
        switch( propertyType ) {
        case 1058:
            dateTimeOrder = Integer.parseInt( value );
            break;
        case 1059:
            dateTimeSeparator = value;
            break;

        }
    }

    /**
     * Assigns a new formula for this object.
     *
     * @param f <code>FormulaField</code> to be assigned to his object.
     */
    final void assignFormula( final FormulaField f ) {
        // The field is assigned directly, without clearing the previous formula's references and
        // without attachFormula, unlike the public setters. f must be non-null, and codes not
        // handled here go to the super class.
        switch( f.propertyTypeCode ) {
        case 1018:
            useSystemDefaultFormatFormula = f;
            break;
        case 1019:
            suppressIfZeroFormula = f;
            break;
        case 1020:
            negativeTypeFormula = f;
            break;
        case 1021:
            useThousandsSeparatorFormula = f;
            break;
        case 1022:
            useLeadingZeroFormula = f;
            break;
        case 1024:
            roundingTypeFormula = f;
            break;
        case 2024:
            roundingModeFormula = f;
            break;
        case 1023:
            nDecimalPlacesFormula = f;
            break;
        case 1025:
            currencySymbolTypeFormula = f;
            break;
        case 1026:
            useOneCurrencySymbolPerPageFormula = f;
            break;
        case 1027:
            currencyPositionFormula = f;
            break;
        case 1028:
            thousandsSeparatorSymbolFormula = f;
            break;
        case 1029:
            decimalSeparatorSymbolFormula = f;
            break;
        case 1030:
            currencySymbolFormula = f;
            break;
        case 1031:
            allowFieldClippingFormula = f;
            break;
        case 1032:
            reverseSignForDisplayFormula = f;
            break;

        case 1041:
            dateCalendarTypeFormula = f;
            break;
        case 1034:
            dateOrderFormula = f;
            break;
        case 1035:
            yearTypeFormula = f;
            break;
        case 1036:
            monthTypeFormula = f;
            break;
        case 1037:
            dayTypeFormula = f;
            break;
        case 1038:
            dayOfWeekTypeFormula = f;
            break;
        case 1039:
            dateWindowsDefaultTypeFormula = f;
            break;
        case 1040:
            dateEraTypeFormula = f;
            break;
        case 1042:
            datePrefixSeparatorFormula = f;
            break;
        case 1043:
            dateFirstSeparatorFormula = f;
            break;
        case 1044:
            dateSecondSeparatorFormula = f;
            break;
        case 1045:
            dateSuffixSeparatorFormula = f;
            break;
        case 1046:
            dayOfWeekSeparatorFormula = f;
            break;
        case 1047:
            dayOfWeekPositionFormula = f;
            break;
        case 1048:
            dayOfWeekEnclosureFormula = f;
            break;

        case 1049:
            this.timeBaseFormula = f;
            break;
        case 1050:
            amPmOrderFormula = f;
            break;
        case 1051:
            hourTypeFormula = f;
            break;
        case 1052:
            minuteTypeFormula = f;
            break;
        case 1053:
            secondTypeFormula = f;
            break;
        case 1054:
            hourMinuteSeparatorFormula = f;
            break;
        case 1055:
            minuteSecondSeparatorFormula = f;
            break;
        case 1056:
            amStringFormula = f;
            break;
        case 1057:
            pmStringFormula = f;
            break;
        case 1058:
            dateTimeOrderFormula = f;
            break;
        case 1059:
            dateTimeSeparatorFormula = f;
            break;
        case 1060:
            booleanFormatOutputTypeFormula = f;
            break;
        case 1303:
            currencySeparatorFormula = f;
            break;
        default:
            super.assignFormula( f );
            break;
        }
    }

    final void writeProperties( final PrintWriter output, final int indent ) {
        // Without a data field nothing is written, not even the general properties.
        if( dataField == null ) {
            return;
        }
        // Value type 8 writes only the boolean block, which carries no general properties. Date
        // and time types also write the date-time block.
        switch( dataField.valueType ) {
        case 6:
        case 7:
            writeNumberProperties( output, indent );
            break;
        case 8:
            writeBooleanProperties( output, indent );
            break;
        case 9:
            writeDateProperties( output, indent );
            writeDateTimeProperties( output, indent );
            break;
        case 10:
            writeTimeProperties( output, indent );
            writeDateTimeProperties( output, indent );
            break;
        case 11:
            writeStringProperties( output, indent );
            break;
        case 15:
            writeDateProperties( output, indent );
            writeTimeProperties( output, indent );
            writeDateTimeProperties( output, indent );
            break;
        default:
            writeStringProperties( output, indent );
            writeNumberProperties( output, indent );
            writeBooleanProperties( output, indent );
            writeDateProperties( output, indent );
            writeTimeProperties( output, indent );
            writeDateTimeProperties( output, indent );
            break;
        }
    }

    private final void writeGeneralProperties( final StringBuffer buffer, int indent ) {
        // The general properties are compared against numberDefaults even inside the date and time
        // blocks. In the default branch each block that calls this method writes its own copy of
        // these entries.
        if( !numberDefaults.equalsBoolean( 1018, useSystemDefaultFormat ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "use system default format",
                    XmlUtil.booleanToString( useSystemDefaultFormat ) );
        }
        // -1 is the in-memory default and is never written.
        if( numeralLanguage != -1 ) {
            XmlUtil.appendAttributeElement( buffer, indent, "numeral language", XmlUtil.intToString( numeralLanguage ) );
        }
        if( useSystemDefaultFormatFormula != null ) {
            useSystemDefaultFormatFormula.appendXml( buffer, indent, "use system default format" );
        }
    }

    private final void writeNumberProperties( final PrintWriter output, final int outerIndent ) {
        final String outIndent = XmlUtil.indent( outerIndent );
        int indent = outerIndent + 1;
        final StringBuffer buffer = new StringBuffer();
        final String root = "NumberProperties";
        writeGeneralProperties( buffer, indent );
        if( !numberDefaults.equalsBoolean( 1019, suppressIfZero ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "suppress if zero", XmlUtil.booleanToString( suppressIfZero ) );
        }
        if( !numberDefaults.equalsInt( 1020, negativeType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "negative type", XmlUtil.intToString( negativeType ) );
        }
        if( !numberDefaults.equalsBoolean( 1021, useThousandsSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "use thousand seperators",
                    XmlUtil.booleanToString( useThousandsSeparator ) );
        }
        if( !numberDefaults.equalsBoolean( 1022, useLeadingZero ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "use leading zero", XmlUtil.booleanToString( useLeadingZero ) );
        }
        if( !numberDefaults.equalsInt( 1023, nDecimalPlaces ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "n decimal places", XmlUtil.intToString( nDecimalPlaces ) );
        }
        if( !numberDefaults.equalsInt( 1024, roundingType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "rounding type", XmlUtil.intToString( roundingType ) );
        }
        if( !numberDefaults.equalsInt( 2024, roundingMode ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "rounding mode", XmlUtil.intToString( roundingMode ) );
        }
        if( !numberDefaults.equalsInt( 1025, currencySymbolType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "currency symbol type", XmlUtil.intToString( currencySymbolType ) );
        }
        if( !numberDefaults.equalsBoolean( 1026, useOneCurrencySymbolPerPage ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "use one currency symbol per page",
                    XmlUtil.booleanToString( useOneCurrencySymbolPerPage ) );
        }
        if( !numberDefaults.equalsInt( 1027, currencyPosition ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "currency position", XmlUtil.intToString( currencyPosition ) );
        }
        if( !numberDefaults.equalsString( 1303, currencySeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "currency separator", currencySeparator );
        }
        // These three symbols are written even when they equal the defaults, so the saved report
        // keeps them whatever the locale of the JVM that reads it back.
        XmlUtil.appendAttributeElement( buffer, indent, "thousand seperators symbol", thousandsSeparatorSymbol );
        XmlUtil.appendAttributeElement( buffer, indent, "decimal seperators symbol", decimalSeparatorSymbol );
        XmlUtil.appendAttributeElement( buffer, indent, "currency symbol", currencySymbol );
        // A null zero value string is saved as "<Default Format>", which applyNumberValue maps
        // back to null.
        if( !numberDefaults.equalsString( 1033, zeroValueString ) ) {
            if( zeroValueString != null ) {
                XmlUtil.appendAttributeElement( buffer, indent, "zero value string", zeroValueString );
            } else {
                XmlUtil.appendAttributeElement( buffer, indent, "zero value string", "<Default Format>" );
            }
        }
        if( !numberDefaults.equalsBoolean( 1031, allowFieldClipping ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "allow field clipping", XmlUtil.booleanToString( allowFieldClipping ) );
        }
        if( !numberDefaults.equalsBoolean( 1032, reverseSignForDisplay ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "use reverse sign for display",
                    XmlUtil.booleanToString( reverseSignForDisplay ) );
        }

        if( suppressIfZeroFormula != null ) {
            suppressIfZeroFormula.appendXml( buffer, indent, "suppress if zero" );
        }
        if( negativeTypeFormula != null ) {
            negativeTypeFormula.appendXml( buffer, indent, "negative type" );
        }
        if( useThousandsSeparatorFormula != null ) {
            useThousandsSeparatorFormula.appendXml( buffer, indent, "use thousand seperators" );
        }
        if( useLeadingZeroFormula != null ) {
            useLeadingZeroFormula.appendXml( buffer, indent, "use leading zero" );
        }
        if( nDecimalPlacesFormula != null ) {
            nDecimalPlacesFormula.appendXml( buffer, indent, "n decimal places" );
        }
        if( roundingTypeFormula != null ) {
            roundingTypeFormula.appendXml( buffer, indent, "rounding type" );
        }
        if( roundingModeFormula != null ) {
            roundingModeFormula.appendXml( buffer, indent, "rounding mode" );
        }
        if( currencySymbolTypeFormula != null ) {
            currencySymbolTypeFormula.appendXml( buffer, indent, "currency symbol type" );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            useOneCurrencySymbolPerPageFormula.appendXml( buffer, indent, "use one currency symbol per page" );
        }
        if( currencyPositionFormula != null ) {
            currencyPositionFormula.appendXml( buffer, indent, "currency position" );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            thousandsSeparatorSymbolFormula.appendXml( buffer, indent, "thousand seperators symbol" );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            decimalSeparatorSymbolFormula.appendXml( buffer, indent, "decimal seperators symbol" );
        }
        if( currencySymbolFormula != null ) {
            currencySymbolFormula.appendXml( buffer, indent, "currency symbol" );
        }
        if( allowFieldClippingFormula != null ) {
            allowFieldClippingFormula.appendXml( buffer, indent, "allow field clipping" );
        }
        if( reverseSignForDisplayFormula != null ) {
            reverseSignForDisplayFormula.appendXml( buffer, indent, "use reverse sign for display" );
        }
        if( currencySeparatorFormula != null ) {
            currencySeparatorFormula.appendXml( buffer, indent, "currency separator" );
        }
        // The enclosing element is written only when at least one property differs from its
        // default or has a formula, so unchanged elements produce no empty tags.
        if( buffer.length() > 0 ) {
            output.println( outIndent + "<" + root + ">" );
            output.print( buffer.toString() );
            output.println( outIndent + "<" + "/" + root + ">" );
        }
    }

    private final void writeBooleanProperties( final PrintWriter output, final int outerIndent ) {
        AttributeList defaults;
        String root;
        final String outIndent = XmlUtil.indent( outerIndent );
        final int indent = outerIndent + 1;
        final StringBuffer buffer = new StringBuffer();
        // Boolean properties are compared against the inherited defaultProperties, not against one
        // of the static lists above.
        defaults = defaultProperties;
        root = "BooleanProperties";

        if( !defaults.equalsInt( 1060, booleanFormatOutputType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "boolean output type",
                    XmlUtil.intToString( booleanFormatOutputType ) );
        }
        if( booleanFormatOutputTypeFormula != null ) {
            booleanFormatOutputTypeFormula.appendXml( buffer, indent, "boolean output type" );
        }

        if( buffer.length() > 0 ) {
            output.println( outIndent + "<" + root + ">" );
            output.print( buffer.toString() );
            output.println( outIndent + "<" + "/" + root + ">" );
        }
    }

    private final void writeDateProperties( final PrintWriter output, final int outerIndent ) {
        AttributeList defaults;
        String root;
        final String outIndent = XmlUtil.indent( outerIndent );
        final int indent = outerIndent + 1;
        final StringBuffer buffer = new StringBuffer();
        defaults = dateDefaults;
        root = "DateProperties";
        writeGeneralProperties( buffer, indent );

        if( !defaults.equalsInt( 1039, dateWindowsDefaultType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date windows default type",
                    XmlUtil.intToString( dateWindowsDefaultType ) );
        }
        if( !defaults.equalsInt( 1034, dateOrder ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date order", XmlUtil.intToString( dateOrder ) );
        }
        if( !defaults.equalsInt( 1035, yearType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "year type", XmlUtil.intToString( yearType ) );
        }
        if( !defaults.equalsInt( 1036, monthType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "month type", XmlUtil.intToString( monthType ) );
        }
        if( !defaults.equalsInt( 1037, dayType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "day type", XmlUtil.intToString( dayType ) );
        }
        if( !defaults.equalsInt( 1038, dayOfWeekType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "day of week type", XmlUtil.intToString( dayOfWeekType ) );
        }
        if( !defaults.equalsInt( 1040, dateEraType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date era type", XmlUtil.intToString( dateEraType ) );
        }
        if( !defaults.equalsInt( 1041, dateCalendarType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date calendar type", XmlUtil.intToString( dateCalendarType ) );
        }
        if( !defaults.equalsString( 1042, datePrefixSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date zero seperator", datePrefixSeparator );
        }
        if( !defaults.equalsString( 1043, dateFirstSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date first seperator", dateFirstSeparator );
        }
        if( !defaults.equalsString( 1044, dateSecondSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date second seperator", dateSecondSeparator );
        }
        if( !defaults.equalsString( 1045, dateSuffixSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date third seperator", dateSuffixSeparator );
        }
        if( !defaults.equalsString( 1046, dayOfWeekSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "day of week seperator", dayOfWeekSeparator );
        }
        if( !defaults.equalsInt( 1047, dayOfWeekPosition ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "day of week position", XmlUtil.intToString( dayOfWeekPosition ) );
        }
        if( !defaults.equalsInt( 1048, dayOfWeekEnclosure ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "day of week enclosure", XmlUtil.intToString( dayOfWeekEnclosure ) );
        }

        if( dateWindowsDefaultTypeFormula != null ) {
            dateWindowsDefaultTypeFormula.appendXml( buffer, indent, "date windows default type" );
        }
        if( dateOrderFormula != null ) {
            dateOrderFormula.appendXml( buffer, indent, "date order" );
        }
        if( yearTypeFormula != null ) {
            yearTypeFormula.appendXml( buffer, indent, "year type" );
        }
        if( monthTypeFormula != null ) {
            monthTypeFormula.appendXml( buffer, indent, "month type" );
        }
        if( dayTypeFormula != null ) {
            dayTypeFormula.appendXml( buffer, indent, "day type" );
        }
        if( dayOfWeekTypeFormula != null ) {
            dayOfWeekTypeFormula.appendXml( buffer, indent, "day of week type" );
        }
        if( dateEraTypeFormula != null ) {
            dateEraTypeFormula.appendXml( buffer, indent, "date era type" );
        }
        if( dateCalendarTypeFormula != null ) {
            dateCalendarTypeFormula.appendXml( buffer, indent, "date calendar type" );
        }
        if( datePrefixSeparatorFormula != null ) {
            datePrefixSeparatorFormula.appendXml( buffer, indent, "date zero seperator" );
        }
        if( dateFirstSeparatorFormula != null ) {
            dateFirstSeparatorFormula.appendXml( buffer, indent, "date first seperator" );
        }
        if( dateSecondSeparatorFormula != null ) {
            dateSecondSeparatorFormula.appendXml( buffer, indent, "date second seperator" );
        }
        if( dateSuffixSeparatorFormula != null ) {
            dateSuffixSeparatorFormula.appendXml( buffer, indent, "date third seperator" );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            dayOfWeekSeparatorFormula.appendXml( buffer, indent, "day of week seperator" );
        }
        if( dayOfWeekPositionFormula != null ) {
            dayOfWeekPositionFormula.appendXml( buffer, indent, "day of week position" );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            dayOfWeekEnclosureFormula.appendXml( buffer, indent, "day of week enclosure" );
        }
        if( buffer.length() > 0 ) {
            output.println( outIndent + "<" + root + ">" );
            output.print( buffer.toString() );
            output.println( outIndent + "<" + "/" + root + ">" );
        }

    }

    private final void writeTimeProperties( final PrintWriter output, final int outerIndent ) {
        AttributeList defaults;
        String root;
        final String outIndent = XmlUtil.indent( outerIndent );
        final int indent = outerIndent + 1;
        final StringBuffer buffer = new StringBuffer();
        defaults = timeDefaults;
        root = "TimeProperties";
        writeGeneralProperties( buffer, indent );

        if( !defaults.equalsInt( 1049, timeBase ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "time base", XmlUtil.intToString( timeBase ) );
        }
        if( !defaults.equalsInt( 1050, amPmOrder ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "am pm order", XmlUtil.intToString( amPmOrder ) );
        }
        if( !defaults.equalsInt( 1051, hourType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "hour type", XmlUtil.intToString( hourType ) );
        }
        if( !defaults.equalsInt( 1052, minuteType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "minute type", XmlUtil.intToString( minuteType ) );
        }
        if( !defaults.equalsInt( 1053, secondType ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "second type", XmlUtil.intToString( secondType ) );
        }
        if( !defaults.equalsString( 1054, hourMinuteSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "hour minute seperator", hourMinuteSeparator );
        }
        if( !defaults.equalsString( 1055, minuteSecondSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "minute second seperator", minuteSecondSeparator );
        }
        // The AM and PM strings are always written, like the number symbols, so they do not depend
        // on the reading JVM's locale.
        XmlUtil.appendAttributeElement( buffer, indent, "am string", amString );
        XmlUtil.appendAttributeElement( buffer, indent, "pm string", pmString );

        if( timeBaseFormula != null ) {
            timeBaseFormula.appendXml( buffer, indent, "time base" );
        }
        if( amPmOrderFormula != null ) {
            amPmOrderFormula.appendXml( buffer, indent, "am pm order" );
        }
        if( hourTypeFormula != null ) {
            hourTypeFormula.appendXml( buffer, indent, "hour type" );
        }
        if( minuteTypeFormula != null ) {
            minuteTypeFormula.appendXml( buffer, indent, "minute type" );
        }
        if( secondTypeFormula != null ) {
            secondTypeFormula.appendXml( buffer, indent, "second type" );
        }
        if( hourMinuteSeparatorFormula != null ) {
            hourMinuteSeparatorFormula.appendXml( buffer, indent, "hour minute seperator" );
        }
        if( minuteSecondSeparatorFormula != null ) {
            minuteSecondSeparatorFormula.appendXml( buffer, indent, "minute second seperator" );
        }
        if( amStringFormula != null ) {
            amStringFormula.appendXml( buffer, indent, "am string" );
        }
        if( pmStringFormula != null ) {
            pmStringFormula.appendXml( buffer, indent, "pm string" );
        }

        if( buffer.length() > 0 ) {
            output.println( outIndent + "<" + root + ">" );
            output.print( buffer.toString() );
            output.println( outIndent + "<" + "/" + root + ">" );
        }
    }

    private final void writeDateTimeProperties( final PrintWriter output, final int outerIndent ) {
        AttributeList defaults;
        String root;
        final String outIndent = XmlUtil.indent( outerIndent );
        final int indent = outerIndent + 1;

        final StringBuffer buffer = new StringBuffer();
        defaults = dateTimeDefaults;
        root = "DateTimeProperties";
        if( !defaults.equalsInt( 1058, dateTimeOrder ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date time order", XmlUtil.intToString( dateTimeOrder ) );
        }
        if( !defaults.equalsString( 1059, dateTimeSeparator ) ) {
            XmlUtil.appendAttributeElement( buffer, indent, "date time seperator", dateTimeSeparator );
        }
        if( dateTimeOrderFormula != null ) {
            dateTimeOrderFormula.appendXml( buffer, indent, "date time order" );
        }
        if( dateTimeSeparatorFormula != null ) {
            dateTimeSeparatorFormula.appendXml( buffer, indent, "date time seperator" );
        }

        if( buffer.length() > 0 ) {
            output.println( outIndent + "<" + root + ">" );
            output.print( buffer.toString() );
            output.println( outIndent + "<" + "/" + root + ">" );
        }
    }

    /**
     * Sets the field of this element. For a field of type 10 the number of
     * decimal places is reset to 0.
     *
     * @param f the field to be inserted into the field elements.
     */
    @Override
    public final void setField( final Field f ) {
        // A field of type 10 resets the decimal places to 0 before the field is handed to the
        // super class. Other field types keep the current value.
        if( f != null && f.type == 10 ) {
            nDecimalPlaces = 0;
        }
        super.setField( f );
    }

    @Override
    public List getPropertyFormulas() {
        // Only attached formulas are added to the list returned by the super class, in
        // alphabetical order of the property name.
        final List l = super.getPropertyFormulas();
        if( allowFieldClippingFormula != null ) {
            l.add( allowFieldClippingFormula );
        }
        if( amPmOrderFormula != null ) {
            l.add( amPmOrderFormula );
        }
        if( amStringFormula != null ) {
            l.add( amStringFormula );
        }
        if( booleanFormatOutputTypeFormula != null ) {
            l.add( booleanFormatOutputTypeFormula );
        }
        if( currencyPositionFormula != null ) {
            l.add( currencyPositionFormula );
        }
        if( currencySymbolFormula != null ) {
            l.add( currencySymbolFormula );
        }
        if( currencySymbolTypeFormula != null ) {
            l.add( currencySymbolTypeFormula );
        }
        if( dateCalendarTypeFormula != null ) {
            l.add( dateCalendarTypeFormula );
        }
        if( dateEraTypeFormula != null ) {
            l.add( dateEraTypeFormula );
        }
        if( dateFirstSeparatorFormula != null ) {
            l.add( dateFirstSeparatorFormula );
        }
        if( dateOrderFormula != null ) {
            l.add( dateOrderFormula );
        }
        if( datePrefixSeparatorFormula != null ) {
            l.add( datePrefixSeparatorFormula );
        }
        if( dateSecondSeparatorFormula != null ) {
            l.add( dateSecondSeparatorFormula );
        }
        if( dateSuffixSeparatorFormula != null ) {
            l.add( dateSuffixSeparatorFormula );
        }
        if( dateTimeOrderFormula != null ) {
            l.add( dateTimeOrderFormula );
        }
        if( dateTimeSeparatorFormula != null ) {
            l.add( dateTimeSeparatorFormula );
        }
        if( dateWindowsDefaultTypeFormula != null ) {
            l.add( dateWindowsDefaultTypeFormula );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            l.add( dayOfWeekEnclosureFormula );
        }
        if( dayOfWeekPositionFormula != null ) {
            l.add( dayOfWeekPositionFormula );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            l.add( dayOfWeekSeparatorFormula );
        }
        if( dayOfWeekTypeFormula != null ) {
            l.add( dayOfWeekTypeFormula );
        }
        if( dayTypeFormula != null ) {
            l.add( dayTypeFormula );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            l.add( decimalSeparatorSymbolFormula );
        }
        if( hourMinuteSeparatorFormula != null ) {
            l.add( hourMinuteSeparatorFormula );
        }
        if( hourTypeFormula != null ) {
            l.add( hourTypeFormula );
        }
        if( minuteSecondSeparatorFormula != null ) {
            l.add( minuteSecondSeparatorFormula );
        }
        if( minuteTypeFormula != null ) {
            l.add( minuteTypeFormula );
        }
        if( monthTypeFormula != null ) {
            l.add( monthTypeFormula );
        }
        if( nDecimalPlacesFormula != null ) {
            l.add( nDecimalPlacesFormula );
        }
        if( negativeTypeFormula != null ) {
            l.add( negativeTypeFormula );
        }
        if( pmStringFormula != null ) {
            l.add( pmStringFormula );
        }
        if( reverseSignForDisplayFormula != null ) {
            l.add( reverseSignForDisplayFormula );
        }
        if( roundingModeFormula != null ) {
            l.add( roundingModeFormula );
        }
        if( roundingTypeFormula != null ) {
            l.add( roundingTypeFormula );
        }
        if( secondTypeFormula != null ) {
            l.add( secondTypeFormula );
        }
        if( suppressIfZeroFormula != null ) {
            l.add( suppressIfZeroFormula );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            l.add( thousandsSeparatorSymbolFormula );
        }
        if( timeBaseFormula != null ) {
            l.add( timeBaseFormula );
        }
        if( useLeadingZeroFormula != null ) {
            l.add( useLeadingZeroFormula );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            l.add( useOneCurrencySymbolPerPageFormula );
        }
        if( useSystemDefaultFormatFormula != null ) {
            l.add( useSystemDefaultFormatFormula );
        }
        if( useThousandsSeparatorFormula != null ) {
            l.add( useThousandsSeparatorFormula );
        }
        if( yearTypeFormula != null ) {
            l.add( yearTypeFormula );
        }
        return l;
    }
}
