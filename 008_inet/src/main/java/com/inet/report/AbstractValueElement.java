package com.inet.report;

import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.FormatFactory;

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
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Inherited state read here includes field, initialized, elementType, useGroupField and
 * manualFormatFormula. Property keys such as 1019 to 1060, 1303, 2024, 1001039 and 1001040 link
 * the default maps, the formula setters, the assign*Formula switches, assignFormula and the
 * apply*StringProperty readers. A key changed in one of these places has to be changed in all of
 * them, or a value will be read under one key and written under another.
 */
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {

    /**
     * Each display setting is a pair of a plain value and a FormulaField. When none of a group's
     * formulas is set, the cached format paths use the plain values directly; otherwise the format
     * getters pass each formula with its plain value to resolveValue at render time.
     */
    private FormulaField numberFormatTypeFormula;
    /**
     * Changed through setNumberFormatType, which may clear currencySymbolType, and also assigned
     * directly by loadNumberDefaults, setUseSystemDefaultFormat and the readers, which skip that
     * clearing.
     */
    private int numberFormatType;
    FormulaField suppressIfZeroFormula;
    boolean suppressIfZero;
    FormulaField negativeTypeFormula;
    int negativeType;
    FormulaField useThousandSeparatorsFormula;
    boolean useThousandSeparators;
    FormulaField useLeadingZeroFormula;
    boolean useLeadingZero;
    FormulaField nDecimalPlacesFormula;
    int nDecimalPlaces;
    FormulaField roundingTypeFormula;
    int roundingType;
    FormulaField roundingModeFormula;
    /**
     * Starts at 6, the value numberDefaults holds under key 2024, so a fresh element writes no
     * rounding mode until the mode is changed.
     */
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
    /**
     * Null is what both readers store for the literal text <Default Format>. The writers emit this
     * element only when it is not null, and the value goes unchanged to
     * FormatFactory.createNumberFormat on both number paths.
     */
    String zeroValueString;
    /**
     * Value for numeral language. -1 uses the default numeral language of the context.
     */
    int numeralLanguage = -1;
    /**
     * Starts as one space, equal to the numberDefaults entry for key 1303, so neither writer emits
     * it unless it has been changed.
     */
    private String currencySeparator = " ";
    private FormulaField currencySeparatorFormula;

    /**
     * setDateOrder accepts only 0 to 2, but applyDateStringProperty and parseDateProperty store
     * the parsed integer without that range check, so a read file can leave any integer here.
     */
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
    /**
     * Reached through two name pairs, getDateFormatType/setDateFormatType and
     * getDateWindowsDefaultType/setDateWindowsDefaultType; both pairs read and write this one
     * field.
     */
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
    /**
     * timeBase, hourType, minuteType and secondType have no entry in timeDefaults, so
     * loadDateTimeDefaults leaves them at 0 until a setter or reader changes them.
     */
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

    /**
     * formatValue handles the resolved order values 0 to 3 for java.util.Date values; any other
     * value falls through to the later checks and ends in String.valueOf.
     */
    FormulaField dateTimeOrderFormula;
    int dateTimeOrder;
    FormulaField dateTimeSeparatorFormula;
    /**
     * Starts as two spaces, equal to the dateTimeDefaults entry for key 1059, so neither writer
     * emits the separator until it is changed.
     */
    String dateTimeSeparator = "  ";

    /**
     * formatValue maps the resolved values 0 to 4 to a pair of texts for Boolean values; any other
     * value falls through to String.valueOf, which gives true or false.
     */
    int booleanFormatOutputType;
    FormulaField booleanFormatOutputTypeFormula;
    /**
     * Each state moves from 0 to 1 or 2 on the first call of its format getter and keeps that
     * value afterwards. With 1 the format is built once from the plain values and reused; with 2
     * it is rebuilt from resolved values on every call.
     */
    private int numberFormatState = 0;//0-unknown, 1-use default format, 2-use own format
    /**
     * Holds the last number format built; state 1 reuses it, state 2 overwrites it on each call of
     * getNumberFormat.
     */
    private Format numberFormat;
    private int dateFormatState = 0;//0-unknown, 1-use default format, 2-use own format
    private DateFormat dateFormat;
    /**
     * This state and dateTimeFormat belong to getTimeFormat, which builds the format for time
     * values and time parts; the date part uses dateFormatState and dateFormat.
     */
    private int dateTimeFormatState = 0;//0-unknown, 1-use default format, 2-use own format
    private DateFormat dateTimeFormat;

    /**
     * Static maps keyed by property number. loadNumberDefaults, loadDateDefaults and
     * loadDateTimeDefaults copy their entries into fields, and the writers compare fields against
     * them to decide which values to leave out.
     */
    private static final TypedValueMap numberDefaults = new TypedValueMap();
    private static final TypedValueMap dateDefaults;
    private static final TypedValueMap timeDefaults;
    private static final TypedValueMap dateTimeDefaults;

    static {
        // The symbols come from a DecimalFormat of the JVM default locale at class load, so the
        // decimal, grouping and currency defaults are fixed for the life of the class, whatever
        // locale a report context uses later.
        DecimalFormatSymbols symbols = new DecimalFormat().getDecimalFormatSymbols();
        // Separator characters are stored as one-character strings because the matching fields and
        // the getString reads are String.
        numberDefaults.put(1029, new Character(symbols.getDecimalSeparator()).toString());
        numberDefaults.put(1023, Integer.valueOf(2));
        numberDefaults.put(1028, new Character(symbols.getGroupingSeparator()).toString());
        numberDefaults.put(1024, Integer.valueOf(9));
        numberDefaults.put(2024, Integer.valueOf(6));
        numberDefaults.put(1021, Boolean.TRUE);
        numberDefaults.put(1022, Boolean.TRUE);
        numberDefaults.put(1020, Integer.valueOf(1));
        numberDefaults.put(1031, Boolean.TRUE);
        numberDefaults.put(1030, symbols.getCurrencySymbol());
        numberDefaults.put(1303, " ");
        // Key 1001040 holds the starting number format type 4, read by loadNumberDefaults for
        // every value type except 7 and by setUseSystemDefaultFormat(true).
        numberDefaults.put(1001040, Integer.valueOf(4));

        // No entries are put for keys 1034, 1035, 1047 and 1048, and loadDateDefaults does not
        // assign dateOrder, yearType, dayOfWeekPosition or dayOfWeekEnclosure, so those keep
        // whatever their fields hold.
        dateDefaults = new TypedValueMap();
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

        timeDefaults = new TypedValueMap();
        // The am and pm defaults come from the date symbols of the JVM default locale at class
        // load.
        DateFormatSymbols dateSymbol = new SimpleDateFormat().getDateFormatSymbols();
        timeDefaults.put(1054, ":");
        timeDefaults.put(1055, ":");
        timeDefaults.put(1050, Integer.valueOf(1));
        // Index 0 of getAmPmStrings is the AM text and index 1 the PM text; each default is
        // prefixed with one space, so a time reads like 10:30 AM without a separator setting.
        timeDefaults.put(1056, " " + dateSymbol.getAmPmStrings()[0]);
        timeDefaults.put(1057, " " + dateSymbol.getAmPmStrings()[1]);
        // Key 1001039 holds the starting time format type 3, used by loadDateTimeDefaults and by
        // setUseSystemDefaultFormat(true).
        timeDefaults.put(1001039, Integer.valueOf(3));

        // Only the separator, key 1059, has an entry here; dateTimeOrder is not loaded from this
        // map and stays 0 until it is set.
        dateTimeDefaults = new TypedValueMap();
        dateTimeDefaults.put(1059, "  ");
    }

    /**
     * Initialize a new, empty <code>AbstractValueElement</code>.
     *
     * @param initialType The element type.
     * @param jfcContext The report context.
     * @param section The section of the element.
     */
    AbstractValueElement( int initialType, ReportContext jfcContext, Section section) {
        // Only passes the arguments up; the formatting fields keep their declared starting values
        // until initialize loads the defaults.
        super( initialType, jfcContext, section );
    }

    /**
     * Initialize the element with defaults if not initialized yet.
     */
    final void initialize() {
        // A second load would overwrite values set after the first call with the defaults again,
        // so later calls return at once.
        if( initialized ) {
            return;
        }
        // The defaults depend on field, so a field bound before the first call decides which
        // groups are loaded; with no field all three groups are loaded.
        applyDefaultsForType();
        initialized = true;
    }

    /**
     * Load defaults for the current set data type. If the datatype is unknown / not set the number, date and time values
     * will be loaded.
     */
    private final void applyDefaultsForType() {
        // 255 stands for no field and matches no case, so it reaches the default branch; a new
        // element without a field therefore gets number, date and time defaults.
        final int valueType = field != null ? field.valueType : 255;

        // Value types 6 and 7 load number defaults, 9 date defaults, 10 only the time defaults, 15
        // date and time defaults, and every other value all three groups. booleanFormatOutputType
        // has no map entry and is compared through BooleanPropertyDefaults by the writers.
        switch( valueType ) {
        case 6:
        case 7:
            loadNumberDefaults();
            break;
        case 9:
            loadDateDefaults();
            break;
        case 10:
            loadDateTimeDefaults();
            break;
        case 15:
            loadDateDefaults();
            loadDateTimeDefaults();
            break;
        default:
            loadNumberDefaults();
            loadDateDefaults();
            loadDateTimeDefaults();
            break;
        }
    }

    /**
     * Copies the number starting values. suppressIfZero, currencyPosition,
     * useOneCurrencySymbolPerPage and reverseSignForDisplay are not assigned here and keep their
     * current values; roundingMode and currencySeparator already start with their map values in
     * their declarations.
     */
    private final void loadNumberDefaults() {
        // load defaults for number properties
        decimalSeparatorSymbol = numberDefaults.getString(1029);
        thousandsSeparatorSymbol = numberDefaults.getString(1028);
        nDecimalPlaces = numberDefaults.getInt(1023);
        roundingType = numberDefaults.getInt(1024);
        useThousandSeparators = numberDefaults.getBoolean(1021);
        useLeadingZero = numberDefaults.getBoolean(1022);
        negativeType = numberDefaults.getInt(1020);
        allowFieldClipping = numberDefaults.getBoolean(1031);

        // The currency symbol default is the locale symbol captured when the class was loaded.
        currencySymbol = numberDefaults.getString(1030);

        // value type 7 always uses a currency symbol
        if( field != null && field.valueType == 7 ) {
            currencySymbolType = 1;
            numberFormatType = 6;
        } else {
            // For every value type other than 7, including no field, the format type becomes 4 and
            // currencySymbolType is left as it was.
            numberFormatType = numberDefaults.getInt(1001040);
        }
    }

    /**
     * Sets month, day, week-day, era and calendar types, the prefix, first, second and suffix
     * separators, the day-of-week separator and dateFormatType 1 from dateDefaults.
     */
    private final void loadDateDefaults() {
        // load date default properties
        monthType = dateDefaults.getInt(1036);
        dayType = dateDefaults.getInt(1037);
        dayOfWeekType = dateDefaults.getInt(1038);
        dateEraType = dateDefaults.getInt(1040);
        dateCalendarType = dateDefaults.getInt(1041);
        datePrefixSeparator = dateDefaults.getString(1042);
        dateFirstSeparator = dateDefaults.getString(1043);
        dateSecondSeparator = dateDefaults.getString(1044);
        dateSuffixSeparator = dateDefaults.getString(1045);
        dayOfWeekSeparator = dateDefaults.getString(1046);
        dateFormatType = dateDefaults.getInt(1039);

    }

    /**
     * Loads the time properties from timeDefaults: both separators, amPmOrder, the am and pm
     * strings and timeFormatType 3. The date-time order and separator are not touched and keep
     * their declared values.
     */
    private final void loadDateTimeDefaults() {
        // load time default properties
        hourMinuteSeparator = timeDefaults.getString(1054);
        minuteSecondSeparator = timeDefaults.getString(1055);
        amPmOrder = timeDefaults.getInt(1050);
        amString = timeDefaults.getString(1056);
        pmString = timeDefaults.getString(1057);
        timeFormatType = timeDefaults.getInt(1001039);
    }

    /**
     * @return the amString
     */
    public final String getAmString() {
        return amString;
    }

    /**
     * @param amString the amString to set
     */
    public final void setAmString( String amString ) {
        this.amString = amString;
    }

    /**
     * @return the amStringFormula
     */
    public final FormulaField getAmStringFormula() {
        return amStringFormula;
    }

    /**
     * @param formula the amStringFormula to set
     */
    public final void setAmStringFormula( FormulaField formula ) {
        // Every formula setter follows one pattern: the previous formula goes to
        // FormulaField.release, then the field stores what createFormula returns for the new
        // formula, the property key and a label. Key 1056 is the key assignTimeFormula,
        // assignFormula, applyTimeStringProperty and timeDefaults use for the am string.
        FormulaField.release( amStringFormula );
        amStringFormula = createFormula( formula, 1056, "am string" );
    }

    /**
     * @return the pmString
     */
    public final String getPmString() {
        return pmString;
    }

    /**
     * @param pmString the pmString to set
     */
    public final void setPmString( String pmString ) {
        this.pmString = pmString;
    }

    /**
     * @return the pmStringFormula
     */
    public final FormulaField getPmStringFormula() {
        return pmStringFormula;
    }

    /**
     * @param formula the pmStringFormula to set
     */
    public final void setPmStringFormula( FormulaField formula ) {
        FormulaField.release( pmStringFormula );
        // Key 1057 pairs this formula with pmString in assignTimeFormula, assignFormula and
        // timeDefaults.
        pmStringFormula = createFormula( formula, 1057, "pm string" );
    }

    /**
     * @param timeBase the timeBase to set
     */
    public final void setTimeBase( int timeBase ) {
        this.timeBase = timeBase;
    }

    /**
     * @return the timeBase
     */
    public final int getTimeBase() {
        return timeBase;
    }

    /**
     * @param formula the timeBaseFormula to set
     */
    public final void setTimeBaseFormula( FormulaField formula ) {
        FormulaField.release( timeBaseFormula );
        // Key 1049 links this formula to timeBase; if it is set before the first getTimeFormat
        // call, time formats are rebuilt on every call.
        timeBaseFormula = createFormula( formula, 1049, "time base" );
    }

    /**
     * @return the timeBaseFormula
     */
    public final FormulaField getTimeBaseFormula() {
        return timeBaseFormula;
    }

    /**
     * @return the amPmOrder
     */
    public final int getAmPmOrder() {
        return amPmOrder;
    }

    /**
     * @param amPmOrder the amPmOrder to set
     */
    public final void setAmPmOrder( int amPmOrder ) {
        this.amPmOrder = amPmOrder;
    }

    /**
     * @return the amPmOrderFormula
     */
    public final FormulaField getAmPmOrderFormula() {
        return amPmOrderFormula;
    }

    /**
     * @param formula the amPmOrderFormula to set
     */
    public final void setAmPmOrderFormula( FormulaField formula ) {
        FormulaField.release( amPmOrderFormula );
        // Key 1050; timeDefaults gives amPmOrder the starting value 1 under the same key.
        amPmOrderFormula = createFormula( formula, 1050, "am pm order" );
    }

    /**
     * @param hourType the hourType to set
     */
    public final void setHourType( int hourType ) {
        this.hourType = hourType;
    }

    /**
     * @return the hourType
     */
    public final int getHourType() {
        return hourType;
    }

    /**
     * @param formula the hourTypeFormula to set
     */
    public final void setHourTypeFormula( FormulaField formula ) {
        FormulaField.release( hourTypeFormula );
        // Key 1051 links this formula to hourType in assignTimeFormula and assignFormula.
        hourTypeFormula = createFormula( formula, 1051, "hour type" );
    }

    /**
     * @return the hourTypeFormula
     */
    public final FormulaField getHourTypeFormula() {
        return hourTypeFormula;
    }

    /**
     * @param minuteType the minuteType to set
     */
    public final void setMinuteType( int minuteType ) {
        this.minuteType = minuteType;
    }

    /**
     * @return the minuteType
     */
    public final int getMinuteType() {
        return minuteType;
    }

    /**
     * @param formula the minuteTypeFormula to set
     */
    public final void setMinuteTypeFormula( FormulaField formula ) {
        FormulaField.release( minuteTypeFormula );
        // Key 1052, matched by the minute type cases of assignTimeFormula and
        // applyTimeStringProperty.
        minuteTypeFormula = createFormula( formula, 1052, "minute type" );
    }

    /**
     * @return the minuteTypeFormula
     */
    public final FormulaField getMinuteTypeFormula() {
        return minuteTypeFormula;
    }

    /**
     * @param secondType the secondType to set
     */
    public final void setSecondType( int secondType ) {
        this.secondType = secondType;
    }

    /**
     * @return the secondType
     */
    public final int getSecondType() {
        return secondType;
    }

    /**
     * @param formula the secondTypeFormula to set
     */
    public final void setSecondTypeFormula( FormulaField formula ) {
        FormulaField.release( secondTypeFormula );
        // Key 1053, matched by the second type cases of assignTimeFormula and
        // applyTimeStringProperty.
        secondTypeFormula = createFormula( formula, 1053, "second type" );
    }

    /**
     * @return the secondTypeFormula
     */
    public final FormulaField getSecondTypeFormula() {
        return secondTypeFormula;
    }

    /**
     * @return the hourMinuteSeparator
     */
    public final String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    /**
     * @param hourMinuteSeparator The hourMinuteSeparator to set.
     */
    public final void setHourMinuteSeparator( String hourMinuteSeparator ) {
        this.hourMinuteSeparator = hourMinuteSeparator;
    }

    /**
     * @param formula the hourMinuteSeparatorFormula to set
     */
    public final void setHourMinuteSeparatorFormula( FormulaField formula ) {
        FormulaField.release( hourMinuteSeparatorFormula );
        // Key 1054; timeDefaults holds a colon for the plain separator under the same key.
        hourMinuteSeparatorFormula = createFormula( formula, 1054,
                "hour minute separator" );
    }

    /**
     * @return the hourMinuteSeparatorFormula
     */
    public final FormulaField getHourMinuteSeparatorFormula() {
        return hourMinuteSeparatorFormula;
    }

    /**
     * @param minuteSecondSeparator the minuteSecondSeparator to set
     */
    public final void setMinuteSecondSeparator( String minuteSecondSeparator ) {
        this.minuteSecondSeparator = minuteSecondSeparator;
    }

    /**
     * @return the minuteSecondSeparator
     */
    public final String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    /**
     * @param formula the minuteSecondSeparatorFormula to set
     */
    public final void setMinuteSecondSeparatorFormula( FormulaField formula ) {
        FormulaField.release( minuteSecondSeparatorFormula );
        // Key 1055, the minute-second counterpart of key 1054, whose plain default is also a
        // colon.
        minuteSecondSeparatorFormula = createFormula( formula, 1055,
                "minute second separator" );
    }

    /**
     * @return the minuteSecondSeparatorFormula
     */
    public final FormulaField getMinuteSecondSeparatorFormula() {
        return minuteSecondSeparatorFormula;
    }

    /**
     * @return the dateFormatType
     */
    public final int getDateFormatType() {
        return dateFormatType;
    }

    /**
     * @return the dateFormatType
     */
    public final int getDateWindowsDefaultType() {
        // Alias of getDateFormatType; both return dateFormatType.
        return dateFormatType;
    }

    /**
     * @param type the dateFormatType to set
     */
    public final void setDateFormatType( int type ) {
        dateFormatType = type;
    }

    /**
     * @param type the dateFormatType to set
     */
    public final void setDateWindowsDefaultType( int type ) {
        // Alias of setDateFormatType with the same effect on dateFormatType.
        dateFormatType = type;
    }

    /**
     * @return the dateFormatTypeFormula
     */
    public final FormulaField getDateFormatTypeFormula() {
        return dateFormatTypeFormula;
    }

    /**
     * @param type the dateFormatTypeFormula to set
     */
    public final void setDateFormatTypeFormula( FormulaField type ) {
        FormulaField.release( dateFormatTypeFormula );
        // Key 1039 is shared with the dateFormatType default in dateDefaults; the label is the one
        // both writers print for this formula.
        dateFormatTypeFormula = createFormula( type, 1039, "date windows default type" );
    }

    /**
     * @return the dateFormatTypeFormula
     */
    public final FormulaField getDateWindowsDefaultTypeFormula() {
        return dateFormatTypeFormula;
    }

    /**
     * @param type the dateFormatTypeFormula to set
     */
    public final void setDateWindowsDefaultTypeFormula( FormulaField type ) {
        FormulaField.release( dateFormatTypeFormula );
        // Same body as setDateFormatTypeFormula, so either name replaces the one shared formula.
        dateFormatTypeFormula = createFormula( type, 1039, "date windows default type" );
    }

    /**
     * Getter for attribute {@link #timeFormatType}.
     *
     * @return Returns the timeFormatType.
     */
    public int getTimeFormatType() {
        return timeFormatType;
    }

    /**
     * Setter for attribute {@link #timeFormatType}.
     *
     * @param timeFormatType The timeFormatType to set.
     */
    public void setTimeFormatType(int timeFormatType) {
        // Stored without a check; getUseSystemDefaultFormat reports false while this is 2.
        this.timeFormatType = timeFormatType;
    }

    /**
     * Getter for attribute {@link #timeFormatTypeFormula}.
     *
     * @return Returns the timeFormatTypeFormula.
     */
    public FormulaField getTimeFormatTypeFormula() {
        return timeFormatTypeFormula;
    }

    /**
     * Setter for attribute {@link #timeFormatTypeFormula}.
     *
     * @param timeFormatTypeFormula The timeFormatTypeFormula to set.
     */
    public void setTimeFormatTypeFormula(FormulaField timeFormatTypeFormula) {
        FormulaField.release( this.timeFormatTypeFormula );
        // Key 1001039, the same key that holds the starting time format type 3 in timeDefaults.
        this.timeFormatTypeFormula = createFormula( timeFormatTypeFormula, 1001039, "system default time type" );
    }

    /**
     * Getter for attribute {@link #numberFormatType}.
     *
     * @return Returns the numberFormatType.
     */
    public int getNumberFormatType() {
        return numberFormatType;
    }

    /**
     * Setter for attribute {@link #numberFormatType}.
     *
     * @param numberFormatType The numberFormatType to set.
     */
    public void setNumberFormatType(int numberFormatType) {
        // only the types 2 and 6 keep the currency symbol type
        if( numberFormatType != 2 && numberFormatType != 6 ) {
            // Any type other than 2 and 6 clears the symbol type before the new type is stored.
            // Example: with currencySymbolType 1, setNumberFormatType(4) stores 4 and sets
            // currencySymbolType to 0, while setNumberFormatType(6) or setNumberFormatType(2)
            // keeps it at 1.
            this.currencySymbolType = 0;
        }
        this.numberFormatType = numberFormatType;
    }

    /**
     * Getter for attribute {@link #numberFormatTypeFormula}.
     *
     * @return Returns the numberFormatTypeFormula.
     */
    public FormulaField getNumberFormatTypeFormula() {
        return numberFormatTypeFormula;
    }

    /**
     * Setter for attribute {@link #numberFormatTypeFormula}.
     *
     * @param numberFormatTypeFormula The numberFormatTypeFormula to set.
     */
    public void setNumberFormatTypeFormula(FormulaField numberFormatTypeFormula) {
        FormulaField.release( this.numberFormatTypeFormula );
        // Key 1001040 matches the number format type entry in numberDefaults and the case in
        // assignNumberFormula.
        this.numberFormatTypeFormula = createFormula( numberFormatTypeFormula, 1001040, "system default number type" );
    }

    /**
     * @return the dateCalendarType
     */
    public final int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * @param dateCalendarType the dateCalendarType to set
     */
    public final void setDateCalendarType( int dateCalendarType ) {
        this.dateCalendarType = dateCalendarType;
    }

    /**
     * @return the dateCalendarTypeFormula
     */
    public final FormulaField getDateCalendarTypeFormula() {
        return dateCalendarTypeFormula;
    }

    /**
     * @param formula the dateCalendarTypeFormula to set
     */
    public final void setDateCalendarTypeFormula( FormulaField formula ) {
        FormulaField.release( dateCalendarTypeFormula );
        // Key 1041, shared with the dateCalendarType default 1 in dateDefaults.
        dateCalendarTypeFormula = createFormula( formula, 1041, "date calendar type" );
    }

    /**
     * @return the dateEraType
     */
    public final int getDateEraType() {
        return dateEraType;
    }

    /**
     * @param dateEraType the dateEraType to set
     */
    public final void setDateEraType( int dateEraType ) {
        this.dateEraType = dateEraType;
    }

    /**
     * @return the dateEraTypeFormula
     */
    public final FormulaField getDateEraTypeFormula() {
        return dateEraTypeFormula;
    }

    /**
     * @param formula the dateEraTypeFormula to set
     */
    public final void setDateEraTypeFormula( FormulaField formula ) {
        FormulaField.release( dateEraTypeFormula );
        // Key 1040, shared with the dateEraType default 2 in dateDefaults.
        dateEraTypeFormula = createFormula( formula, 1040, "date era type" );
    }

    /**
     * Return the type of the day.
     *
     * @return The type of the day.
     */
    public final int getDayType() {
        return dayType;
    }

    /**
     * Sets the type of the day.
     *
     * @param dayType The type of the day.
     */
    public final void setDayType( int dayType ) {
        this.dayType = dayType;
    }

    /**
     * @return the dayTypeFormula
     */
    public final FormulaField getDayTypeFormula() {
        return dayTypeFormula;
    }

    /**
     * @param formula the dayTypeFormula to set
     */
    public final void setDayTypeFormula( FormulaField formula ) {
        FormulaField.release( dayTypeFormula );
        // Key 1037; dateDefaults starts dayType at 1.
        dayTypeFormula = createFormula( formula, 1037, "day type" );
    }

    /**
     * Set the type of the month.
     *
     * @param monthType The type of the month.
     */
    public final void setMonthType( int monthType ) {
        this.monthType = monthType;
    }

    /**
     * Return the type of the month.
     *
     * @return The type of the month.
     */
    public final int getMonthType() {
        return monthType;
    }

    /**
     * @param formula the monthTypeFormula to set
     */
    public final void setMonthTypeFormula( FormulaField formula ) {
        FormulaField.release( monthTypeFormula );
        // Key 1036; dateDefaults starts monthType at 1.
        monthTypeFormula = createFormula( formula, 1036, "month type" );
    }

    /**
     * @return the monthTypeFormula
     */
    public final FormulaField getMonthTypeFormula() {
        return monthTypeFormula;
    }

    /**
     * Set the type of the year.
     *
     * @param yearType The type of the year.
     */
    public final void setYearType( int yearType ) {
        this.yearType = yearType;
    }

    /**
     * Return the type of the year.
     *
     * @return The type of the year.
     */
    public final int getYearType() {
        return yearType;
    }

    /**
     * @param formula the yearTypeFormula to set
     */
    public final void setYearTypeFormula( FormulaField formula ) {
        FormulaField.release( yearTypeFormula );
        // Key 1035; yearType has no entry in dateDefaults.
        yearTypeFormula = createFormula( formula, 1035, "year type" );
    }

    /**
     * @return the yearTypeFormula
     */
    public final FormulaField getYearTypeFormula() {
        return yearTypeFormula;
    }

    /**
     * @return the dayOfWeekPosition
     */
    public final int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * @param dayOfWeekPosition the dayOfWeekPosition to set
     */
    public final void setDayOfWeekPosition( int dayOfWeekPosition ) {
        this.dayOfWeekPosition = dayOfWeekPosition;
    }

    /**
     * @return the dayOfWeekPositionFormula
     */
    public final FormulaField getDayOfWeekPositionFormula() {
        return dayOfWeekPositionFormula;
    }

    /**
     * @param formula the dayOfWeekPositionFormula to set
     */
    public final void setDayOfWeekPositionFormula( FormulaField formula ) {
        FormulaField.release( dayOfWeekPositionFormula );
        // Key 1047 ties this formula to dayOfWeekPosition in assignDateFormula and assignFormula.
        dayOfWeekPositionFormula = createFormula( formula, 1047, "day of week position" );
    }

    /**
     * @return the dayOfWeekEnclosure
     */
    public final int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * @param dayOfWeekEnclosure the dayOfWeekEnclosure to set
     */
    public final void setDayOfWeekEnclosure( int dayOfWeekEnclosure ) {
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
    }

    /**
     * @return the dayOfWeekEnclosureFormula
     */
    public final FormulaField getDayOfWeekEnclosureFormula() {
        return dayOfWeekEnclosureFormula;
    }

    /**
     * @param formula the dayOfWeekEnclosureFormula to set
     */
    public final void setDayOfWeekEnclosureFormula( FormulaField formula ) {
        FormulaField.release( dayOfWeekEnclosureFormula );
        // Key 1048 ties this formula to dayOfWeekEnclosure in assignDateFormula and assignFormula.
        dayOfWeekEnclosureFormula = createFormula( formula, 1048, "day of week enclosure" );
    }

    /**
     * @param dayOfWeekSeparator the dayOfWeekSeparator to set
     */
    public final void setDayOfWeekSeparator( String dayOfWeekSeparator ) {
        this.dayOfWeekSeparator = dayOfWeekSeparator;
    }

    /**
     * @return the dayOfWeekSeparator
     */
    public final String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    /**
     * @param formula the dayOfWeekSeparatorFormula to set
     */
    public final void setDayOfWeekSeparatorFormula( FormulaField formula ) {
        FormulaField.release( dayOfWeekSeparatorFormula );
        // Key 1046; dateDefaults starts dayOfWeekSeparator as an empty string.
        dayOfWeekSeparatorFormula = createFormula( formula, 1046,
                                                             "day of week separator" );
    }

    /**
     * @return the dayOfWeekSeparatorFormula
     */
    public final FormulaField getDayOfWeekSeparatorFormula() {
        return dayOfWeekSeparatorFormula;
    }

    /**
     * Return the type of the day of the week.
     *
     * @return The type of the day of the week.
     */
    public final int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * Set the type of the day of the week.
     *
     * @param dayOfWeekType The type of the day of the week.
     */
    public final void setDayOfWeekType( int dayOfWeekType ) {
        this.dayOfWeekType = dayOfWeekType;
    }

    /**
     * @return the dayOfWeekTypeFormula
     */
    public final FormulaField getDayOfWeekTypeFormula() {
        return dayOfWeekTypeFormula;
    }

    /**
     * @param formula the dayOfWeekTypeFormula to set
     */
    public final void setDayOfWeekTypeFormula( FormulaField formula ) {
        FormulaField.release( dayOfWeekTypeFormula );
        // Key 1038; dateDefaults starts dayOfWeekType at 2.
        dayOfWeekTypeFormula = createFormula( formula, 1038,
                                                        "day of week type" );
    }

    /**
     * Return the order of the date.
     *
     * @return The order of the date.
     */
    public final int getDateOrder() {
        return dateOrder;
    }

    /**
     * Sets the order of the date. Values outside 0 to 2 are ignored.
     *
     * @param order The order of the date.
     */
    public final void setDateOrder( int order ) {
        // Example: setDateOrder(3) or setDateOrder(-1) returns early and keeps the previous order;
        // only 0, 1 and 2 are stored.
        if( order < 0 || order > 2 ) {
            return;
        }
        dateOrder = order;
    }

    /**
     * @return the dateOrderFormula
     */
    public final FormulaField getDateOrderFormula() {
        return dateOrderFormula;
    }

    /**
     * @param formula the dateOrderFormula to set
     */
    public final void setDateOrderFormula( FormulaField formula ) {
        FormulaField.release( dateOrderFormula );
        // Key 1034 ties this formula to dateOrder in assignDateFormula and assignFormula.
        dateOrderFormula = createFormula( formula, 1034, "date order" );
    }

    /**
     * @return the datePrefixSeparator
     */
    public final String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }

    /**
     * @param datePrefixSeparator the datePrefixSeparator to set
     */
    public final void setDatePrefixSeparator( String datePrefixSeparator ) {
        this.datePrefixSeparator = datePrefixSeparator;
    }

    /**
     * @return the datePrefixSeparatorFormula
     */
    public final FormulaField getDatePrefixSeparatorFormula() {
        return datePrefixSeparatorFormula;
    }

    /**
     * @param formula the datePrefixSeparatorFormula to set
     */
    public final void setDatePrefixSeparatorFormula( FormulaField formula ) {
        FormulaField.release( datePrefixSeparatorFormula );
        // The label says zero separator, the wording the writers and the DateZeroSeparator
        // constant also use for datePrefixSeparator.
        datePrefixSeparatorFormula = createFormula( formula, 1042,
                                                          "date zero separator" );
    }

    /**
     * @return the dateFirstSeparator
     */
    public final String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * @param dateFirstSeparator the dateFirstSeparator to set
     */
    public final void setDateFirstSeparator( String dateFirstSeparator ) {
        this.dateFirstSeparator = dateFirstSeparator;
    }

    /**
     * @return the dateFirstSeparatorFormula
     */
    public final FormulaField getDateFirstSeparatorFormula() {
        return dateFirstSeparatorFormula;
    }

    /**
     * @param formula the dateFirstSeparatorFormula to set
     */
    public final void setDateFirstSeparatorFormula( FormulaField formula ) {
        FormulaField.release( dateFirstSeparatorFormula );
        // Key 1043; dateDefaults starts the first separator as a hyphen.
        dateFirstSeparatorFormula = createFormula( formula, 1043,
                                                         "date first separator" );
    }

    /**
     * @return the dateSecondSeparator
     */
    public final String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * @param dateSecondSeparator the dateSecondSeparator to set
     */
    public final void setDateSecondSeparator( String dateSecondSeparator ) {
        this.dateSecondSeparator = dateSecondSeparator;
    }

    /**
     * @return the dateSecondSeparatorFormula
     */
    public final FormulaField getDateSecondSeparatorFormula() {
        return dateSecondSeparatorFormula;
    }

    /**
     * @param formula the dateSecondSeparatorFormula to set
     */
    public final void setDateSecondSeparatorFormula( FormulaField formula ) {
        FormulaField.release( dateSecondSeparatorFormula );
        // Key 1044; dateDefaults starts the second separator as a hyphen as well.
        dateSecondSeparatorFormula = createFormula( formula, 1044,
                                                          "date second separator" );
    }

    /**
     * @return the dateSuffixSeparator
     */
    public final String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * @param dateSuffixSeparator the dateSuffixSeparator to set
     */
    public final void setDateSuffixSeparator( String dateSuffixSeparator ) {
        this.dateSuffixSeparator = dateSuffixSeparator;
    }

    /**
     * @return the dateSuffixSeparatorFormula
     */
    public final FormulaField getDateSuffixSeparatorFormula() {
        return dateSuffixSeparatorFormula;
    }

    /**
     * @param formula the dateSuffixSeparatorFormula to set
     */
    public final void setDateSuffixSeparatorFormula( FormulaField formula ) {
        FormulaField.release( dateSuffixSeparatorFormula );
        // The label says third separator, matching DateThirdSeparator, which parseDateProperty
        // stores into dateSuffixSeparator.
        dateSuffixSeparatorFormula = createFormula( formula, 1045,
                                                          "date third separator" );
    }

    /**
     * Setter for attribute {@link #dateTimeOrder}.
     *
     * @param dateTimeOrder The dateTimeOrder to set.
     */
    public final void setDateTimeOrder(int dateTimeOrder) {
        // No range check; formatValue handles 0 to 3 and sends any other value to the later type
        // checks.
        this.dateTimeOrder = dateTimeOrder;
    }

    /**
     * Getter for attribute {@link #dateTimeOrder}.
     *
     * @return Returns the dateTimeOrder.
     */
    public final int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**
     * @param formula the dateTimeOrderFormula to set
     */
    public final void setDateTimeOrderFormula( FormulaField formula ) {
        FormulaField.release( dateTimeOrderFormula );
        // Key 1058 is handled by assignDateTimeFormula and assignFormula only.
        dateTimeOrderFormula = createFormula( formula, 1058, "date time order" );
    }

    /**
     * @return the dateTimeOrderFormula
     */
    public final FormulaField getDateTimeOrderFormula() {
        return dateTimeOrderFormula;
    }

    /**
     * Setter for attribute {@link #dateTimeSeparator}.
     *
     * @param dateTimeSeparator The dateTimeSeparator to set.
     */
    public final void setDateTimeSeparator(String dateTimeSeparator) {
        this.dateTimeSeparator = dateTimeSeparator;
    }

    /**
     * Getter for attribute {@link #dateTimeSeparator}.
     *
     * @return Returns the dateTimeSeparator.
     */
    public final String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**
     * @param formula the dateTimeSeparatorFormula to set
     */
    public final void setDateTimeSeparatorFormula( FormulaField formula ) {
        FormulaField.release( dateTimeSeparatorFormula );
        // Key 1059, the key under which dateTimeDefaults holds two spaces.
        dateTimeSeparatorFormula = createFormula( formula, 1059,
                                                            "date time separator" );
    }

    /**
     * @return the dateTimeSeparatorFormula
     */
    public final FormulaField getDateTimeSeparatorFormula() {
        return dateTimeSeparatorFormula;
    }

    /**
     * Getter for attribute {@link #booleanFormatOutputType}.
     *
     * @return Returns the booleanFormatOutputType.
     */
    public final int getBooleanFormatOutputType() {
        return booleanFormatOutputType;
    }

    /**
     * Setter for attribute {@link #booleanFormatOutputType}.
     *
     * @param booleanFormatOutputType The booleanFormatOutputType to set.
     */
    public final void setBooleanFormatOutputType( int booleanFormatOutputType ) {
        this.booleanFormatOutputType = booleanFormatOutputType;
    }

    /**
     * @param formula the booleanFormatOutputTypeFormula to set
     */
    public final void setBooleanFormatOutputTypeFormula( FormulaField formula ) {
        FormulaField.release( booleanFormatOutputTypeFormula );
        // Key 1060 is also the only key assignBooleanFormula and applyBooleanStringProperty
        // handle.
        booleanFormatOutputTypeFormula = createFormula( formula, 1060, "boolean output type" );
    }

    /**
     * @return the booleanFormatOutputTypeFormula
     */
    public final FormulaField getBooleanFormatTypeFormula() {
        // Returns the formula stored by setBooleanFormatOutputTypeFormula, although the getter
        // name differs from the setter name.
        return booleanFormatOutputTypeFormula;
    }

    /**
     * Get the position of the currency symbol.
     *
     * @return The position of the currency symbol.
     */
    public final int getCurrencyPosition() {
        return currencyPosition;
    }

    /**
     * Set the position of the currency symbol.
     *
     * @param value The position of the currency symbol.
     */
    public final void setCurrencyPosition( int value ) {
        currencyPosition = value;
    }

    /**
     * @return the currencyPositionFormula
     */
    public final FormulaField getCurrencyPositionFormula() {
        return currencyPositionFormula;
    }

    /**
     * @param formula the currencyPositionFormula to set
     */
    public final void setCurrencyPositionFormula( FormulaField formula ) {
        FormulaField.release( currencyPositionFormula );
        // Key 1027 links the currency position formula in assignNumberFormula and assignFormula.
        currencyPositionFormula = createFormula( formula, 1027, "currency position" );
    }

    /**
     * Set the currency symbol.
     *
     * @param value The currency symbol.
     */
    public final void setCurrencySymbol( String value ) {
        currencySymbol = value;
    }

    /**
     * Return the currency symbol.
     *
     * @return The currency symbol.
     */
    public final String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * @param formula the currencySymbolFormula to set
     */
    public final void setCurrencySymbolFormula( FormulaField formula ) {
        FormulaField.release( currencySymbolFormula );
        // Key 1030; numberDefaults holds the locale currency symbol under it.
        currencySymbolFormula = createFormula( formula, 1030, "currency symbol" );
    }

    /**
     * @return the currencySymbolFormula
     */
    public final FormulaField getCurrencySymbolFormula() {
        return currencySymbolFormula;
    }

    /**
     * Setter for attribute {@link #currencySymbolType}.
     *
     * @param value The currencySymbolType to set.
     */
    public final void setCurrencySymbolType( int value ) {
        // Unlike setNumberFormatType, this setter does not touch numberFormatType; only the
        // readers force type 6 for a non-zero symbol type.
        currencySymbolType = value;
    }

    /**
     * Getter for attribute {@link #currencySymbolType}.
     *
     * @return Returns the currencySymbolType.
     */
    public final int getCurrencySymbolType() {
        return currencySymbolType;
    }

    /**
     * @param formula the currencySymbolTypeFormula to set
     */
    public final void setCurrencySymbolTypeFormula( FormulaField formula ) {
        FormulaField.release( currencySymbolTypeFormula );
        // Key 1025; resolveCurrencySymbolType and getNumberFormat resolve this formula together
        // with currencySymbolType.
        currencySymbolTypeFormula = createFormula( formula, 1025, "currency symbol type" );
    }

    /**
     * @return the currencySymbolTypeFormula
     */
    public final FormulaField getCurrencySymbolTypeFormula() {
        return currencySymbolTypeFormula;
    }

    /**
     * Set whether only one currency symbol per page should be used.
     *
     * @param value <code>True</code> if only one currency symbol per page should be used otherwise <code>false</code>.
     */
    public final void setUseOneCurrencySymbolPerPage( boolean value ) {
        useOneCurrencySymbolPerPage = value;
    }

    /**
     * Returns whether only one currency symbol per page should be used.
     *
     * @return <code>True</code> if only one currency symbol per page should be used otherwise <code>false</code>.
     */
    public final boolean getUseOneCurrencySymbolPerPage() {
        return useOneCurrencySymbolPerPage;
    }

    /**
     * @param formula the useOneCurrencySymbolPerPageFormula to set
     */
    public final void setUseOneCurrencySymbolPerPageFormula( FormulaField formula ) {
        FormulaField.release( useOneCurrencySymbolPerPageFormula );
        // Key 1026 ties this formula to useOneCurrencySymbolPerPage.
        useOneCurrencySymbolPerPageFormula = createFormula( formula, 1026, "use one currency symbol per page" );
    }

    /**
     * @return the useOneCurrencySymbolPerPageFormula
     */
    public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
        return useOneCurrencySymbolPerPageFormula;
    }

    /**
     * Return the number of decimal places for the field.
     *
     * @return The number of decimal places.
     */
    public final int getNDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**
     * Set the number of decimal places for the field.
     *
     * @param nDecimalPlaces The number of decimal places.
     */
    public final void setNDecimalPlaces( int nDecimalPlaces ) {
        // Stored without a check; setField also sets this to 0 when a field of type 10 is bound.
        this.nDecimalPlaces = nDecimalPlaces;
    }

    /**
     * @return the nDecimalPlacesFormula
     */
    public final FormulaField getNDecimalPlacesFormula() {
        return nDecimalPlacesFormula;
    }

    /**
     * @param formula the nDecimalPlacesFormula to set
     */
    public final void setNDecimalPlacesFormula( FormulaField formula ) {
        FormulaField.release( nDecimalPlacesFormula );
        // Key 1023; numberDefaults starts nDecimalPlaces at 2.
        nDecimalPlacesFormula = createFormula( formula, 1023, "n decimal places" );
    }

    /**
     * Return the symbol used for decimal point separator.
     *
     * @return The symbol used for decimal point separator.
     * @see Format
     * @see DecimalFormatSymbols
     */
    public final String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    /**
     * Set the symbol used for decimal point separator.
     *
     * @param value The symbol used for decimal point separator.
     * @see Format
     * @see DecimalFormatSymbols
     */
    public final void setDecimalSeparatorSymbol( String value ) {
        decimalSeparatorSymbol = value;
    }

    /**
     * @return the decimalSeparatorSymbolFormula
     */
    public final FormulaField getDecimalSeparatorSymbolFormula() {
        return decimalSeparatorSymbolFormula;
    }

    /**
     * @param formula the decimalSeparatorSymbolFormula to set
     */
    public final void setDecimalSeparatorSymbolFormula( FormulaField formula ) {
        FormulaField.release( decimalSeparatorSymbolFormula );
        // Key 1029; numberDefaults holds the locale decimal separator under it.
        decimalSeparatorSymbolFormula = createFormula( formula, 1029, "decimal separators symbol" );
    }

    /**
     * Set whether negative sign should be reversed for display.
     *
     * @param value <code>True</code> if negative sign should be reversed for display otherwise <code>false</code>.
     */
    public final void setReverseSignForDisplay( boolean value ) {
        reverseSignForDisplay = value;
    }

    /**
     * Return whether negative sign should be reversed for display.
     *
     * @return <code>True</code> if negative sign should be reversed for display otherwise <code>false</code>.
     */
    public final boolean getReverseSignForDisplay() {
        // Both getReverseSignForDisplay and isReverseSignForDisplay return reverseSignForDisplay.
        return isReverseSignForDisplay();
    }

    public final boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * @return the reverseSignForDisplayFormula
     */
    public final FormulaField getReverseSignForDisplayFormula() {
        return reverseSignForDisplayFormula;
    }

    /**
     * @param formula the reverseSignForDisplayFormula to set
     */
    public final void setReverseSignForDisplayFormula( FormulaField formula ) {
        FormulaField.release( reverseSignForDisplayFormula );
        // Key 1032; the label reads use reverse sign for display, the same text both writers print
        // for this formula.
        reverseSignForDisplayFormula = createFormula( formula, 1032, "use reverse sign for display" );
    }

    /**
     * Use system default format for date, time and number values or not. If true the date, time and number format types
     * are set to their defaults, otherwise all of them are set to 2.
     *
     * @param value Use system default format if true.
     */
    public final void setUseSystemDefaultFormat( boolean value ) {
        if( value ) {
            // Example: true sets time type 3, date type 1 and number type 4 from the default maps;
            // false sets all three to 2. numberFormatType is assigned directly, so
            // currencySymbolType is not cleared here as setNumberFormatType would do.
            timeFormatType = timeDefaults.getInt(1001039);
            dateFormatType = dateDefaults.getInt(1039);
            numberFormatType = numberDefaults.getInt(1001040);
        } else {
            timeFormatType = 2;
            dateFormatType = 2;
            numberFormatType = 2;
        }
    }

    /**
     * @return true if none of the date, time and number format types is 2.
     */
    public final boolean getUseSystemDefaultFormat() {
        int dateType = getDateFormatType();
        int timeType = getTimeFormatType();
        int numberType = getNumberFormatType();
        // Example: after setUseSystemDefaultFormat(true) the types are 1, 3 and 4 and this returns
        // true; a single type equal to 2, such as after setTimeFormatType(2), makes it false.
        return dateType != 2
                && numberType != 2
                && timeType != 2;
    }

    /**
     * @param formula ignored
     */
    public final void setUseSystemDefaultFormatFormula( final FormulaField formula ) {
        // intentionally ignored
    }

    /**
     * @return always null
     */
    public final FormulaField getUseSystemDefaultFormatFormula() {
        // No formula is kept for this setting, so getPropertyFormulas never lists one for it.
        return null;
    }

    /**
     * Set whether the field value should be suppressed if it is zero.
     *
     * @param value <code>True</code> if field value should be suppressed if it is zero otherwise <code>false</code>.
     */
    public final void setSuppressIfZero( boolean value ) {
        suppressIfZero = value;
    }

    /**
     * Returns whether the field value should be suppressed if it is zero.
     *
     * @return <code>True</code> if field value should be suppressed if it is zero otherwise <code>false</code>.
     */
    public final boolean getSuppressIfZero() {
        return suppressIfZero;
    }

    /**
     * @param formula the suppressIfZeroFormula to set
     */
    public final void setSuppressIfZeroFormula( FormulaField formula ) {
        FormulaField.release( suppressIfZeroFormula );
        // Key 1019; resolveSuppressIfZero resolves this formula, and formatValue calls that helper
        // for every numeric value.
        suppressIfZeroFormula = createFormula( formula, 1019, "suppress if zero" );
    }

    /**
     * @return the suppressIfZeroFormula
     */
    public final FormulaField getSuppressIfZeroFormula() {
        return suppressIfZeroFormula;
    }

    /**
     * Set whether thousands separator should be used.
     *
     * @param value <code>True</code> if thousands separator should be used otherwise <code>false</code>.
     */
    public final void setUseThousandsSeparator( boolean value ) {
        useThousandSeparators = value;
    }

    /**
     * Returns whether thousands separator should be used.
     *
     * @return <code>True</code> if thousands separator should be used otherwise <code>false</code>.
     */
    public final boolean getUseThousandsSeparator() {
        return useThousandSeparators;
    }

    /**
     * @param formula the useThousandsSeparatorFormula to set
     */
    public final void setUseThousandsSeparatorFormula( FormulaField formula ) {
        FormulaField.release( useThousandSeparatorsFormula );
        // Key 1021; numberDefaults starts useThousandSeparators as true.
        useThousandSeparatorsFormula = createFormula( formula, 1021, "use thousand separators" );
    }

    /**
     * @return the useThousandSeparatorsFormula
     */
    public final FormulaField getUseThousandsSeparatorFormula() {
        return useThousandSeparatorsFormula;
    }

    /**
     * Set the thousands separator symbol.
     *
     * @param value The thousands separator symbol.
     */
    public final void setThousandsSeparatorSymbol( String value ) {
        thousandsSeparatorSymbol = value;
    }

    /**
     * Return the thousands separator symbol.
     *
     * @return The thousands separator symbol.
     */
    public final String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    /**
     * @param formula the thousandsSeparatorSymbolFormula to set
     */
    public final void setThousandsSeparatorSymbolFormula( FormulaField formula ) {
        FormulaField.release( thousandsSeparatorSymbolFormula );
        // Key 1028; numberDefaults holds the locale grouping separator under it.
        thousandsSeparatorSymbolFormula = createFormula( formula, 1028, "thousand separators symbol" );
    }

    /**
     * @return the thousandsSeparatorSymbolFormula
     */
    public final FormulaField getThousandsSeparatorSymbolFormula() {
        return thousandsSeparatorSymbolFormula;
    }

    /**
     * Set the rounding digits. Stored as rounding type with an offset of 11.
     *
     * @param value The rounding digits.
     */
    public final void setRoundingDigits( int value ) {
        // Digits are stored in roundingType with an offset of 11. Example: setRoundingDigits(2)
        // stores 13; setRoundingDigits(-2) stores 9, the roundingType default.
        roundingType = value + 11;
    }

    /**
     * Return the rounding digits.
     *
     * @return The rounding digits.
     */
    public final int getRoundingDigits() {
        // Inverse of setRoundingDigits: roundingType 13 gives 2, the default 9 gives -2.
        return roundingType - 11;
    }

    /**
     * @param roundingType the roundingType to set
     */
    public final void setRoundingType( int roundingType ) {
        this.roundingType = roundingType;
    }

    /**
     * Return the rounding type.
     *
     * @return The rounding type.
     */
    public final int getRoundingType() {
        return roundingType;
    }

    /**
     * @param formula the roundingTypeFormula to set
     */
    public final void setRoundingTypeFormula( FormulaField formula ) {
        FormulaField.release( roundingTypeFormula );
        // Key 1024; getNumberFormat resolves this formula through resolveRoundingDigitsValue
        // rather than plain resolveValue.
        roundingTypeFormula = createFormula( formula, 1024, "rounding type" );
    }

    /**
     * @return the roundingTypeFormula
     */
    public final FormulaField getRoundingTypeFormula() {
        return roundingTypeFormula;
    }

    /**
     * Set the rounding mode.
     *
     * @param roundingMode The rounding mode.
     */
    public final void setRoundingMode( int roundingMode ) {
        this.roundingMode = roundingMode;
    }

    /**
     * Return the rounding mode.
     *
     * @return The rounding mode.
     */
    public final int getRoundingMode() {
        return roundingMode;
    }

    /**
     * @param formula the roundingModeFormula to set
     */
    public final void setRoundingModeFormula( FormulaField formula ) {
        FormulaField.release( roundingModeFormula );
        // Key 2024, outside the 1019 to 1060 run of number keys; numberDefaults holds 6 under it.
        roundingModeFormula = createFormula( formula, 2024, "rounding mode" );
    }

    /**
     * @return the roundingModeFormula
     */
    public final FormulaField getRoundingModeFormula() {
        return roundingModeFormula;
    }

    /**
     * @param negativeType the negativeType to set
     */
    public final void setNegativeType( int negativeType ) {
        this.negativeType = negativeType;
    }

    /**
     * Return the <code>negativeType</code> property.
     *
     * @return The <code>negativeType</code> property.
     */
    public final int getNegativeType() {
        return negativeType;
    }

    /**
     * @param formula the negativeTypeFormula to set
     */
    public final void setNegativeTypeFormula( FormulaField formula ) {
        FormulaField.release( negativeTypeFormula );
        // Key 1020; numberDefaults starts negativeType at 1.
        negativeTypeFormula = createFormula( formula, 1020, "negative type" );
    }

    /**
     * @return the negativeTypeFormula
     */
    public final FormulaField getNegativeTypeFormula() {
        return negativeTypeFormula;
    }

    /**
     * Set whether leading zeros should be used.
     *
     * @param useLeadingZero Sets whether to use leading zeros.
     */
    public final void setUseLeadingZero( boolean useLeadingZero ) {
        this.useLeadingZero = useLeadingZero;
    }

    /**
     * Return whether to use leading zeros.
     *
     * @return Whether to use leading zeros.
     */
    public final boolean getUseLeadingZero() {
        return useLeadingZero;
    }

    /**
     * @param formula the useLeadingZeroFormula to set
     */
    public final void setUseLeadingZeroFormula( FormulaField formula ) {
        FormulaField.release( useLeadingZeroFormula );
        // Key 1022; numberDefaults starts useLeadingZero as true.
        useLeadingZeroFormula = createFormula( formula, 1022, "use leading zero" );
    }

    /**
     * @return the useLeadingZeroFormula
     */
    public final FormulaField getUseLeadingZeroFormula() {
        return useLeadingZeroFormula;
    }

    /**
     * Setter for attribute {@link #zeroValueString}.
     *
     * @param zeroValueString The zeroValueString to set.
     */
    public final void setZeroValueString(String zeroValueString) {
        // Null is what the readers store for <Default Format>; this property has no formula
        // counterpart.
        this.zeroValueString = zeroValueString;
    }

    /**
     * Getter for attribute {@link #zeroValueString}.
     *
     * @return Returns the zeroValueString.
     */
    public final String getZeroValueString() {
        return zeroValueString;
    }

    /**
     * Setter for attribute {@link #numeralLanguage}.
     *
     * @param numeralLanguage The numeralLanguage to set.
     */
    public final void setNumeralLanguage(int numeralLanguage) {
        // -1 makes the format getters use the context's defaultNumeralLanguage; the writers emit
        // the value only when it is not -1.
        this.numeralLanguage = numeralLanguage;
    }

    /**
     * Getter for attribute {@link #numeralLanguage}.
     *
     * @return Returns the numeralLanguage.
     */
    public final int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * Set whether this field is allowed to clip.
     *
     * @param value <code>True</code> if this field is allowed to clip otherwise <code>false</code>.
     */
    public final void setAllowFieldClipping( boolean value ) {
        allowFieldClipping = value;
    }

    /**
     * Returns whether this field is allowed to clip.
     *
     * @return <code>True</code> if this field is allowed to clip otherwise <code>false</code>.
     */
    public final boolean getAllowFieldClipping() {
        // Both names return allowFieldClipping.
        return isAllowFieldClipping();
    }

    public final boolean isAllowFieldClipping() {
        return allowFieldClipping;
    }

    /**
     * @param formula the allowFieldClippingFormula to set
     */
    public final void setAllowFieldClippingFormula( FormulaField formula ) {
        FormulaField.release( allowFieldClippingFormula );
        // Key 1031; resolveAllowFieldClipping resolves this formula with the plain value.
        allowFieldClippingFormula = createFormula( formula, 1031, "allow field clipping" );
    }

    /**
     * @return the allowFieldClippingFormula
     */
    public final FormulaField getAllowFieldClippingFormula() {
        return allowFieldClippingFormula;
    }

    /**
     * Returns the plain separator only; a separator formula is applied inside getNumberFormat.
     */
    public final String getCurrencySeparator() {
        return currencySeparator;
    }

    /**
     * @param currencySeparator the currencySeparator to set
     */
    public final void setCurrencySeparator( String currencySeparator ) {
        this.currencySeparator = currencySeparator;
    }

    /**
     * @return the currencySeparatorFormula
     */
    public final FormulaField getCurrencySeparatorFormula() {
        return currencySeparatorFormula;
    }

    /**
     * @param formula the currencySeparatorFormula to set
     */
    public final void setCurrencySeparatorFormula( FormulaField formula ) {
        FormulaField.release( currencySeparatorFormula );
        // Key 1303 lies apart from the 1019 to 1033 number keys but is handled in the same number
        // switches and writers.
        currencySeparatorFormula = createFormula( formula, 1303, "currency separator" );
    }

    /**
     * Format the specified value according to the appropriate formatter.
     *
     * @param jfcContext The report context.
     * @param value The value to be formatted.
     * @return The formatted value.
     */
    String formatValue( final ReportContext jfcContext, Object value ) {

        // An array value stands for its first element and an empty array formats as an empty
        // string. Example: an array holding 5 and 6 is formatted as 5.
        if( value instanceof Object [] ) {
            if( (( Object [] )value).length <= 0 ) {
                return "";
            }
            value = (( Object [] )value)[0];
        }

        // Null, including a null first array element, yields an empty string before any format is
        // built.
        if( value == null ) {
            return "";
        }
        if( value instanceof Number ) {
            // Every Number subclass is tested through its double value, so a BigDecimal or Long
            // zero also counts as zero for suppression.
            double doubleValue = (( Number )value).doubleValue();
            // 0.0 equals -0.0 under ==, but only positive zero has all bits zero; a negative zero
            // is replaced by positive zero so the number format does not see the sign bit.
            if( doubleValue == 0.0 && Double.doubleToLongBits( doubleValue ) != 0L ) {
                value = new Double( 0.0 );
                doubleValue = 0.0;
            }
            // Suppression is resolved per value, so a formula can suppress some values only; NaN
            // gives an empty string whatever the suppress setting.
            if( (resolveSuppressIfZero( jfcContext ) && doubleValue == 0.0) || Double.isNaN(doubleValue) ) {
                return "";
            }
            // The value object itself, not its double, is handed to the format, except for the
            // negative zero replaced above.
            return getNumberFormat( jfcContext ).format( value );
        }
        // java.sql.Time and java.sql.Date both extend java.util.Date, so they are tested first;
        // putting the java.util.Date branch above them would send them to the combined date-time
        // output.
        if( value instanceof Time ) {
            return getTimeFormat( jfcContext ).format( value );
        }
        if( value instanceof Date ) {
            // A java.sql.Date gets the date format only, with no time part.
            return getDateFormat( jfcContext ).format( value );
        }
        if( value instanceof java.util.Date ) {
            // The order is resolved per value. Example with order 0 and the default two-space
            // separator: date text, two spaces, time text; order 1 puts time first, 2 gives the
            // date alone and 3 the time alone.
            switch( resolveDateTimeOrder( jfcContext ) ) {
            case 0:
                // For element type 36 whose field has type 12, the section number the field's
                // group reports as about to be printed decides: sections 0 to 7 show the date
                // only, any other section the full date and time.
                if( elementType == 36 && field.type == 12 ) {
                    // in the sections 0 to 7 only the date part is shown
                    switch( field.getGroup().getSectionWillBePrinted() ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat( jfcContext ).format( value );
                    default:
                        return getDateFormat( jfcContext ).format( value ) + resolveDateTimeSeparator( jfcContext ) + getTimeFormat( jfcContext ).format( value );
                    }
                }
                // All other elements get date, separator and time in this order.
                return getDateFormat( jfcContext ).format( value ) + resolveDateTimeSeparator( jfcContext ) + getTimeFormat( jfcContext ).format( value );
            case 1:
                // Same section rule as in case 0, with time before date in the full output.
                if( elementType == 36 && field.type == 12 ) {
                    // in the sections 0 to 7 only the date part is shown
                    switch( field.getGroup().getSectionWillBePrinted() ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return getDateFormat( jfcContext ).format( value );
                    default:
                        return getTimeFormat( jfcContext ).format( value ) + resolveDateTimeSeparator( jfcContext ) + getDateFormat( jfcContext ).format( value );
                    }
                }
                // All other elements get time, separator and date in this order.
                return getTimeFormat( jfcContext ).format( value ) + resolveDateTimeSeparator( jfcContext ) + getDateFormat( jfcContext ).format( value );

            case 2:
                return getDateFormat( jfcContext ).format( value );
            case 3:
                return getTimeFormat( jfcContext ).format( value );
            }
        }
        // Byte arrays become a String decoded with the platform default charset.
        if( value instanceof byte [] ) {
            return new String( (byte [])value );
        }
        if( value instanceof Boolean ) {
            // Types 0 to 3 look up text in the context's messages under the keys True/False, T/F,
            // Yes/No and Y/N; type 4 gives the fixed digits 1 and 0. Any other type falls through
            // to String.valueOf.
            switch( resolveBooleanFormatOutputType( jfcContext ) ) {
            case 0:
                return (( Boolean )value).booleanValue() ? jfcContext.getMessages().getMsg( "True" ) : jfcContext.getMessages().getMsg( "False" );
            case 1:
                return (( Boolean )value).booleanValue() ? jfcContext.getMessages().getMsg( "T" ) : jfcContext.getMessages().getMsg( "F" );
            case 2:
                return (( Boolean )value).booleanValue() ? jfcContext.getMessages().getMsg( "Yes" ) : jfcContext.getMessages().getMsg( "No" );
            case 3:
                return (( Boolean )value).booleanValue() ? jfcContext.getMessages().getMsg( "Y" ) : jfcContext.getMessages().getMsg( "N" );
            case 4:
                return (( Boolean )value).booleanValue() ? "1" : "0";
            }
        }
        // check range objects
        if( value instanceof FormulaRange ) {
            // Only a range whose both ends are java.util.Date values goes to the context's range
            // formatter; other ranges fall to String.valueOf.
            if( ((FormulaRange)value).from instanceof java.util.Date && ((FormulaRange)value).to instanceof java.util.Date ) {
                // use date range formatting here
                return jfcContext.formulaValues.getRangeFormatter().formatRange( (FormulaRange)value );
            }
        }
        // Everything else, and each fall-through case above, becomes text through String.valueOf.
        return String.valueOf( value );
    }

    /**
     * Create or return the cached number format.
     */
    private final Format getNumberFormat(ReportContext jfcContext) {
        // A field whose valueType is 0 or below takes the value type of the field it refers to,
        // when there is one; the copied type stays on the field and is passed to FormatFactory.
        if( field != null && field.valueType <= 0 && field.getField() != null ) {
            field.valueType = field.getField().valueType;
        }
        // Decided on the first call: any non-null number formula selects state 2, otherwise state
        // 1. Example: an element with only suppressIfZeroFormula set gets state 2 and a fresh
        // format on every call.
        if( numberFormatState == 0 ) {
            if( numberFormatTypeFormula == null && suppressIfZeroFormula == null && negativeTypeFormula == null
                    && useThousandSeparatorsFormula == null && useLeadingZeroFormula == null && nDecimalPlacesFormula == null
                    && roundingTypeFormula == null && roundingModeFormula == null && currencySymbolTypeFormula == null
                    && useOneCurrencySymbolPerPageFormula == null && currencyPositionFormula == null
                    && thousandsSeparatorSymbolFormula == null && decimalSeparatorSymbolFormula == null
                    && currencySymbolFormula == null && allowFieldClippingFormula == null
                    && reverseSignForDisplayFormula == null && currencySeparatorFormula == null ) {
                numberFormatState = 1;
            } else {
                numberFormatState = 2;
            }
        }
        // -1 means the context's default numeral language; any other value is used as given.
        int numeral = numeralLanguage == -1 ? jfcContext.defaultNumeralLanguage : numeralLanguage;
        if( numberFormatState == 1 ) {
            // use cached version if possible
            if( numberFormat != null ) {
                // State 1 reuses the format built on the first call, so changes to the plain
                // number values made after that call are not seen by this element's number format.
                return numberFormat;
            }
            // Built from the plain fields; roundingType is passed as stored here, without the 1 to
            // 17 clipping that state 2 applies.
            numberFormat = FormatFactory.createNumberFormat( jfcContext.numberLocale, getNumberFormatType(), suppressIfZero,
                                                             negativeType, useThousandSeparators, useLeadingZero, nDecimalPlaces,
                                                             roundingType, roundingMode, currencySymbolType, useOneCurrencySymbolPerPage,
                                                             currencyPosition, thousandsSeparatorSymbol, decimalSeparatorSymbol,
                                                             currencySymbol, currencySeparator, field.valueType, zeroValueString,
                                                             reverseSignForDisplay, numeral );
            return numberFormat;
        }
        // State 2 resolves every number property from its formula and plain value, builds a new
        // format on each call and stores it in numberFormat as well.
        int numberPropertyNumberFormatType = resolveValue( jfcContext, numberFormatTypeFormula, numberFormatType, field );
        boolean numberPropertySuppressIfZero = resolveValue( jfcContext, suppressIfZeroFormula, suppressIfZero, field );
        int numberPropertyNegativeType = resolveValue( jfcContext, negativeTypeFormula, negativeType, field );
        boolean numberPropertyUseThousandSeparators = resolveValue( jfcContext, useThousandSeparatorsFormula, useThousandSeparators, field );
        boolean numberPropertyUseLeadingZero = resolveValue( jfcContext, useLeadingZeroFormula, useLeadingZero, field );
        int numberPropertyNDecimalPlaces = resolveValue( jfcContext, nDecimalPlacesFormula, nDecimalPlaces, field );
        // Rounding goes through resolveRoundingDigitsValue and is clipped to 1 to 17; that method
        // has worked numbers.
        int numberPropertyRoundingType = resolveRoundingDigitsValue( jfcContext, roundingTypeFormula, roundingType, field );
        int numberPropertyRoundingMode = resolveValue( jfcContext, roundingModeFormula, roundingMode, field );
        int numberPropertyCurrencySymbolType = resolveValue( jfcContext, currencySymbolTypeFormula, currencySymbolType, field );
        boolean numberPropertyUseOneCurrencySymbolPerPage = resolveValue( jfcContext, useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage, field );
        int numberPropertyCurrencyPosition = resolveValue( jfcContext, currencyPositionFormula, currencyPosition, field );
        String numberPropertyThousandsSeparatorSymbol = resolveValue( jfcContext, thousandsSeparatorSymbolFormula, thousandsSeparatorSymbol, field );
        String numberPropertyDecimalSeparatorSymbol = resolveValue( jfcContext, decimalSeparatorSymbolFormula, decimalSeparatorSymbol, field );
        String numberPropertyCurrencySymbol = resolveValue( jfcContext, currencySymbolFormula, currencySymbol, field );
        String numberPropertyCurrencySeparator = resolveValue( jfcContext, currencySeparatorFormula, currencySeparator, field );
        boolean reverseSign = resolveValue( jfcContext, reverseSignForDisplayFormula, reverseSignForDisplay, field );
        numberFormat = FormatFactory.createNumberFormat( jfcContext.numberLocale, numberPropertyNumberFormatType,
                                                         numberPropertySuppressIfZero, numberPropertyNegativeType, numberPropertyUseThousandSeparators,
                                                         numberPropertyUseLeadingZero, numberPropertyNDecimalPlaces, numberPropertyRoundingType,
                                                         numberPropertyRoundingMode, numberPropertyCurrencySymbolType, numberPropertyUseOneCurrencySymbolPerPage,
                                                         numberPropertyCurrencyPosition, numberPropertyThousandsSeparatorSymbol,
                                                         numberPropertyDecimalSeparatorSymbol, numberPropertyCurrencySymbol,
                                                         numberPropertyCurrencySeparator, field.valueType, zeroValueString, reverseSign, numeral );
        return numberFormat;
    }

    /**
     * Create or return the cached format for time values.
     *
     * @param jfcContext The report context.
     * @return The time format.
     */
    final DateFormat getTimeFormat( final ReportContext jfcContext ) {
        // Same two-state scheme as getNumberFormat, driven by the ten time formulas; the state and
        // cache fields used are dateTimeFormatState and dateTimeFormat.
        if( dateTimeFormatState == 0 ) {
            if( timeBaseFormula == null && amPmOrderFormula == null && hourTypeFormula == null && minuteTypeFormula == null
                    && secondTypeFormula == null && hourMinuteSeparatorFormula == null && minuteSecondSeparatorFormula == null
                    && amStringFormula == null && pmStringFormula == null && timeFormatTypeFormula == null ) {
                dateTimeFormatState = 1;
            } else {
                dateTimeFormatState = 2;
            }
        }
        int numeral = numeralLanguage == -1 ? jfcContext.defaultNumeralLanguage : numeralLanguage;
        if( dateTimeFormatState == 1 ) {
            if( dateTimeFormat != null ) {
                return dateTimeFormat;
            }
            // Uses jfcContext.dateLocale, the same locale as the date format, with the plain time
            // fields, and caches the result.
            dateTimeFormat = FormatFactory.createTimeFormat( jfcContext.dateLocale, timeFormatType,
                                                             timeBase, amPmOrder, hourType, minuteType,
                                                             secondType, hourMinuteSeparator, minuteSecondSeparator,
                                                             amString, pmString, numeral );
            return dateTimeFormat;
        }
        // With any time formula present, every call resolves all ten time properties and replaces
        // the cached format with a new one.
        return dateTimeFormat = FormatFactory.createTimeFormat( jfcContext.dateLocale,
                                                                resolveValue( jfcContext, timeFormatTypeFormula, timeFormatType, field ),
                                                                resolveValue( jfcContext, timeBaseFormula, timeBase, field ),
                                                                resolveValue( jfcContext, amPmOrderFormula, amPmOrder, field ),
                                                                resolveValue( jfcContext, hourTypeFormula, hourType, field ),
                                                                resolveValue( jfcContext, minuteTypeFormula, minuteType, field ),
                                                                resolveValue( jfcContext, secondTypeFormula, secondType, field ),
                                                                resolveValue( jfcContext, hourMinuteSeparatorFormula, hourMinuteSeparator, field ),
                                                                resolveValue( jfcContext, minuteSecondSeparatorFormula, minuteSecondSeparator, field ),
                                                                resolveValue( jfcContext, amStringFormula, amString, field ),
                                                                resolveValue( jfcContext, pmStringFormula, pmString, field ),
                                                                numeral );
    }

    /**
     * Create or return the cached format for date values.
     *
     * @param jfcContext The report context.
     * @return The date format.
     */
    final DateFormat getDateFormat( final ReportContext jfcContext ) {
        // Decided on the first call from the fifteen date formulas; any one of them selects
        // formats rebuilt per call.
        if( dateFormatState == 0 ) {
            if( dateOrderFormula == null && yearTypeFormula == null && monthTypeFormula == null && dayTypeFormula == null
                    && dayOfWeekTypeFormula == null && dateFormatTypeFormula == null && dateEraTypeFormula == null
                    && dateCalendarTypeFormula == null && datePrefixSeparatorFormula == null && dateFirstSeparatorFormula == null
                    && dateSecondSeparatorFormula == null && dateSuffixSeparatorFormula == null && dayOfWeekSeparatorFormula == null
                    && dayOfWeekPositionFormula == null && dayOfWeekEnclosureFormula == null ) {
                dateFormatState = 1;
            } else {
                dateFormatState = 2;
            }
        }
        int numeral = numeralLanguage == -1 ? jfcContext.defaultNumeralLanguage : numeralLanguage;
        if( dateFormatState == 1 ) {
            if( dateFormat != null ) {
                return dateFormat;
            }
            // Built from the plain date fields and cached, so later changes to those fields are
            // not seen by this element.
            dateFormat = FormatFactory.createDateFormat( jfcContext.dateLocale, dateOrder, yearType, monthType,
                                                         dayType, dayOfWeekType, dateFormatType, dateEraType,
                                                         dateCalendarType, datePrefixSeparator, dateFirstSeparator,
                                                         dateSecondSeparator, dateSuffixSeparator, dayOfWeekSeparator,
                                                         dayOfWeekPosition, dayOfWeekEnclosure, numeral );
            return dateFormat;
        }
        // Each date property is resolved from its formula and plain value, then a new format is
        // stored and returned.
        return dateFormat = FormatFactory.createDateFormat( jfcContext.dateLocale,
                                                            resolveValue( jfcContext, dateOrderFormula, dateOrder, field ),
                                                            resolveValue( jfcContext, yearTypeFormula, yearType, field ),
                                                            resolveValue( jfcContext, monthTypeFormula, monthType, field ),
                                                            resolveValue( jfcContext, dayTypeFormula, dayType, field ),
                                                            resolveValue( jfcContext, dayOfWeekTypeFormula, dayOfWeekType, field ),
                                                            resolveValue( jfcContext, dateFormatTypeFormula, dateFormatType, field ),
                                                            resolveValue( jfcContext, dateEraTypeFormula, dateEraType, field ),
                                                            resolveValue( jfcContext, dateCalendarTypeFormula, dateCalendarType, field ),
                                                            resolveValue( jfcContext, datePrefixSeparatorFormula, datePrefixSeparator, field ),
                                                            resolveValue( jfcContext, dateFirstSeparatorFormula, dateFirstSeparator, field ),
                                                            resolveValue( jfcContext, dateSecondSeparatorFormula, dateSecondSeparator, field ),
                                                            resolveValue( jfcContext, dateSuffixSeparatorFormula, dateSuffixSeparator, field ),
                                                            resolveValue( jfcContext, dayOfWeekSeparatorFormula, dayOfWeekSeparator, field ),
                                                            resolveValue( jfcContext, dayOfWeekPositionFormula, dayOfWeekPosition, field ),
                                                            resolveValue( jfcContext, dayOfWeekEnclosureFormula, dayOfWeekEnclosure, field ),
                                                            numeral );
    }

    /**
     * The stored type is passed to resolveValue as 11 - value and the result r comes back as 11 -
     * r, clipped to 1 to 17. Example: roundingType 9 is passed as 2; r = 2 gives 9, r = -10 gives
     * 21, lowered to 17, and r = 12 gives -1, raised to 1.
     */
    private final int resolveRoundingDigitsValue( ReportContext jfcContext, FormulaField formula, int value, Field field ) {
        // the result is clipped to the range 1 to 17
        return Math.max( Math.min( 11 - resolveValue( jfcContext, formula, 11 - value, field ), 17 ), 1 );
    }

    /**
     * Gives other package code the resolved rounding type with the same 1 to 17 clipping as
     * getNumberFormat in state 2.
     */
    final int resolveRoundingDigits( ReportContext jfcContext ) {
        return resolveRoundingDigitsValue( jfcContext, roundingTypeFormula, roundingType, field );
    }

    /**
     * The resolve helpers below each pass one property's formula and plain value to resolveValue
     * and return its result for the given context.
     */
    final boolean resolveAllowFieldClipping( ReportContext jfcContext ) {
        return resolveValue( jfcContext, allowFieldClippingFormula, allowFieldClipping, field );
    }

    /**
     * Called by formatValue once per numeric value.
     */
    final boolean resolveSuppressIfZero( ReportContext jfcContext ) {
        return resolveValue( jfcContext, suppressIfZeroFormula, suppressIfZero, field );
    }

    /**
     * Called by formatValue once per java.util.Date value to pick the order branch.
     */
    final int resolveDateTimeOrder( ReportContext jfcContext ) {
        return resolveValue( jfcContext, dateTimeOrderFormula, dateTimeOrder, field );
    }

    /**
     * Resolved again for each combined date-time output.
     */
    final String resolveDateTimeSeparator( ReportContext jfcContext ) {
        return resolveValue( jfcContext, dateTimeSeparatorFormula, dateTimeSeparator, field );
    }

    /**
     * Picks the Boolean text pair in formatValue.
     */
    final int resolveBooleanFormatOutputType( ReportContext jfcContext ) {
        return resolveValue( jfcContext, booleanFormatOutputTypeFormula, booleanFormatOutputType, field );
    }

    final int resolveCurrencySymbolType( ReportContext jfcContext ) {
        return resolveValue( jfcContext, currencySymbolTypeFormula, currencySymbolType, field );
    }

    /**
     * Assign an formula to an property of a date time value.
     *
     * @param key The key of the property.
     * @param formula The formula to assign.
     */
    final void assignDateTimeFormula( final int key, Field formula ) {
        // Each assign*Formula method casts the Field to FormulaField, which throws
        // ClassCastException for any other Field type, and calls the matching setter so the
        // previous formula is released; keys outside its switch are ignored.
        switch( key ) {
        case 1058:
            setDateTimeOrderFormula( (FormulaField)formula );
            break;
        case 1059:
            setDateTimeSeparatorFormula( (FormulaField)formula );
            break;
        }
    }

    /**
     * Assign an formula to an property of a time value.
     *
     * @param key The key of the property.
     * @param formula The formula to assign.
     */
    final void assignTimeFormula( final int key, Field formula ) {
        // Handles the time keys 1049 to 1057 and 1001039.
        switch( key ) {
        case 1049:
            setTimeBaseFormula( (FormulaField)formula );
            break;
        case 1050:
            setAmPmOrderFormula( (FormulaField)formula );
            break;
        case 1051:
            setHourTypeFormula( (FormulaField)formula );
            break;
        case 1052:
            setMinuteTypeFormula( (FormulaField)formula );
            break;
        case 1053:
            setSecondTypeFormula( (FormulaField)formula );
            break;
        case 1054:
            setHourMinuteSeparatorFormula( (FormulaField)formula );
            break;
        case 1055:
            setMinuteSecondSeparatorFormula( (FormulaField)formula );
            break;
        case 1056:
            setAmStringFormula( (FormulaField)formula );
            break;
        case 1057:
            setPmStringFormula( (FormulaField)formula );
            break;
        case 1001039:
            setTimeFormatTypeFormula( (FormulaField)formula );
            break;
        }
    }

    final void assignBooleanFormula( final int key, Field formula ) {
        // Only key 1060 is handled; any other key does nothing.
        switch( key ) {
        case 1060:
            setBooleanFormatOutputTypeFormula( (FormulaField)formula );
            break;
        }
    }

    /**
     * Assign an formula to an property of a number value.
     *
     * @param key The key of the property.
     * @param formula The formula to assign.
     */
    final void assignNumberFormula( final int key, Field formula ) {
        // Covers 1019 to 1032, 1303 and 1001040; a rounding mode formula, key 2024, is taken by
        // setRoundingModeFormula and assignFormula instead.
        switch( key ) {
        case 1019:
            setSuppressIfZeroFormula( (FormulaField)formula );
            break;
        case 1020:
            setNegativeTypeFormula( (FormulaField)formula );
            break;
        case 1021:
            setUseThousandsSeparatorFormula( (FormulaField)formula );
            break;
        case 1022:
            setUseLeadingZeroFormula( (FormulaField)formula );
            break;
        case 1023:
            setNDecimalPlacesFormula( (FormulaField)formula );
            break;
        case 1024:
            setRoundingTypeFormula( (FormulaField)formula );
            break;
        case 1025:
            setCurrencySymbolTypeFormula( (FormulaField)formula );
            break;
        case 1026:
            setUseOneCurrencySymbolPerPageFormula( (FormulaField)formula );
            break;
        case 1027:
            setCurrencyPositionFormula( (FormulaField)formula );
            break;
        case 1028:
            setThousandsSeparatorSymbolFormula( (FormulaField)formula );
            break;
        case 1029:
            setDecimalSeparatorSymbolFormula( (FormulaField)formula );
            break;
        case 1030:
            setCurrencySymbolFormula( (FormulaField)formula );
            break;
        case 1303:
            setCurrencySeparatorFormula( (FormulaField)formula );
            break;
        case 1031:
            setAllowFieldClippingFormula( (FormulaField)formula );
            break;
        case 1032:
            setReverseSignForDisplayFormula( (FormulaField)formula );
            break;
        case 1001040:
            setNumberFormatTypeFormula( (FormulaField)formula );
            break;
        }
    }

    final void assignDateFormula( final int key, Field formula ) {
        // Covers the date keys 1034 to 1048, each through its setter.
        switch( key ) {
        case 1034:
            setDateOrderFormula( (FormulaField)formula );
            break;
        case 1035:
            setYearTypeFormula( (FormulaField)formula );
            break;
        case 1036:
            setMonthTypeFormula( (FormulaField)formula );
            break;
        case 1037:
            setDayTypeFormula( (FormulaField)formula );
            break;
        case 1038:
            setDayOfWeekTypeFormula( (FormulaField)formula );
            break;
        case 1039:
            setDateFormatTypeFormula( (FormulaField)formula );
            break;
        case 1040:
            setDateEraTypeFormula( (FormulaField)formula );
            break;
        case 1041:
            setDateCalendarTypeFormula( (FormulaField)formula );
            break;
        case 1042:
            setDatePrefixSeparatorFormula( (FormulaField)formula );
            break;
        case 1043:
            setDateFirstSeparatorFormula( (FormulaField)formula );
            break;
        case 1044:
            setDateSecondSeparatorFormula( (FormulaField)formula );
            break;
        case 1045:
            setDateSuffixSeparatorFormula( (FormulaField)formula );
            break;
        case 1046:
            setDayOfWeekSeparatorFormula( (FormulaField)formula );
            break;
        case 1047:
            setDayOfWeekPositionFormula( (FormulaField)formula );
            break;
        case 1048:
            setDayOfWeekEnclosureFormula( (FormulaField)formula );
            break;
        }
    }

    /**
     * Key 1018 switches all format types through setUseSystemDefaultFormat and key 1095 stores the
     * numeral language; a non-numeric 1095 value throws NumberFormatException from
     * Integer.parseInt.
     */
    final void applyCommonStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1018:
            // Boolean.valueOf is true only for the text true in any case; every other text,
            // including null, gives false.
            setUseSystemDefaultFormat( Boolean.valueOf( value ).booleanValue() );
            break;
        case 1095:
            numeralLanguage = Integer.parseInt( value );
            break;
        }
    }

    final void applyBooleanStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1060:
            // Stored without a range check; formatValue handles 0 to 4.
            booleanFormatOutputType = Integer.parseInt( value );
            break;
        }
    }

    /**
     * Writes fields directly, so apart from keys 1018, 1025 and 1001040 no setter side effect
     * runs. Integer keys throw NumberFormatException on non-numeric text, and unknown keys go to
     * applyCommonStringProperty.
     */
    final void applyNumberStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1018:
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
            break;
        case 1019:
            suppressIfZero = Boolean.valueOf( value ).booleanValue();
            break;
        case 1020:
            negativeType = Integer.parseInt( value );
            break;
        case 1021:
            useThousandSeparators = Boolean.valueOf( value ).booleanValue();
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
            // A non-zero symbol type turns any format type other than 2 into 6 through
            // setNumberFormatType. Example: format type 4 then symbol type 1 yields type 6 with
            // symbol type 1 kept.
            if( currencySymbolType != 0 && getNumberFormatType() != 2) {
                setNumberFormatType( 6 );
            }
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
        case 1303:
            currencySeparator = value;
            break;
        case 1031:
            allowFieldClipping = Boolean.valueOf( value ).booleanValue();
            break;
        case 1032:
            reverseSignForDisplay = Boolean.valueOf( value ).booleanValue();
            break;
        case 1033: {
                // The literal <Default Format> maps to null; any other text, including an empty
                // string, is stored as given.
                if( value.equals( "<Default Format>" ) ) {
                    zeroValueString = null;
                } else {
                    zeroValueString = value;
                }
                break;
            }
        // A non-zero currency symbol type already read overrides a parsed number format type other
        // than 2 with 6. The result therefore depends on the order in which the properties are read.
        case 1001040:
            numberFormatType = Integer.parseInt( value );
            if( currencySymbolType != 0 && numberFormatType != 2 ) {
                numberFormatType = 6;
            }
            break;
        default:
            applyCommonStringProperty( key, value );
            break;
        }
    }

    /**
     * dateOrder is stored without the 0 to 2 check of setDateOrder, and unknown keys go to
     * applyCommonStringProperty.
     */
    final void applyDateStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1018:
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
            break;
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
            dateFormatType = Integer.parseInt( value );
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
            applyCommonStringProperty( key, value );
            break;
        }
    }

    /**
     * Unknown keys, including 1095, go to applyCommonStringProperty.
     */
    final void applyTimeStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1018:
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
            break;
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
        case 1001039:
            timeFormatType = Integer.parseInt( value );
            break;
        default:
            applyCommonStringProperty( key, value );
            break;
        }
    }

    /**
     * Unlike the other readers this switch has no default branch, so 1095 and unknown keys are
     * ignored here.
     */
    final void applyDateTimeStringProperty( final int key, final String value ) {
        switch( key ) {
        case 1018:
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
            break;
        case 1058:
            dateTimeOrder = Integer.parseInt( value );
            break;
        case 1059:
            dateTimeSeparator = value;
            break;
        }
    }

    @Override
    void assignFormula( FormulaField formula ) {
        // Stores a formula by its own propertyKey straight into the matching field, without
        // releasing the previous one or calling createFormula as the setters do; keys not listed
        // go to the superclass.
        switch( formula.propertyKey ) {
        case 1019:
            suppressIfZeroFormula = formula;
            return;
        case 1020:
            negativeTypeFormula = formula;
            return;
        case 1021:
            useThousandSeparatorsFormula = formula;
            return;
        case 1022:
            useLeadingZeroFormula = formula;
            return;
        case 1023:
            nDecimalPlacesFormula = formula;
            return;
        case 1024:
            roundingTypeFormula = formula;
            return;
        case 1025:
            currencySymbolTypeFormula = formula;
            return;
        case 1026:
            useOneCurrencySymbolPerPageFormula = formula;
            return;
        case 1027:
            currencyPositionFormula = formula;
            return;
        case 1028:
            thousandsSeparatorSymbolFormula = formula;
            return;
        case 1029:
            decimalSeparatorSymbolFormula = formula;
            return;
        case 1030:
            currencySymbolFormula = formula;
            return;
        case 1031:
            allowFieldClippingFormula = formula;
            return;
        case 1032:
            reverseSignForDisplayFormula = formula;
            return;
        case 1303:
            currencySeparatorFormula = formula;
            return;
        case 2024:
            roundingModeFormula = formula;
            return;
        case 1001040:
            numberFormatTypeFormula = formula;
            return;

        case 1034:
            dateOrderFormula = formula;
            return;
        case 1035:
            yearTypeFormula = formula;
            return;
        case 1036:
            monthTypeFormula = formula;
            return;
        case 1037:
            dayTypeFormula = formula;
            return;
        case 1038:
            dayOfWeekTypeFormula = formula;
            return;
        case 1039:
            dateFormatTypeFormula = formula;
            return;
        case 1040:
            dateEraTypeFormula = formula;
            return;
        case 1041:
            dateCalendarTypeFormula = formula;
            return;
        case 1042:
            datePrefixSeparatorFormula = formula;
            return;
        case 1043:
            dateFirstSeparatorFormula = formula;
            return;
        case 1044:
            dateSecondSeparatorFormula = formula;
            return;
        case 1045:
            dateSuffixSeparatorFormula = formula;
            return;
        case 1046:
            dayOfWeekSeparatorFormula = formula;
            return;
        case 1047:
            dayOfWeekPositionFormula = formula;
            return;
        case 1048:
            dayOfWeekEnclosureFormula = formula;
            return;

        case 1049:
            timeBaseFormula = formula;
            return;
        case 1050:
            amPmOrderFormula = formula;
            return;
        case 1051:
            hourTypeFormula = formula;
            return;
        case 1052:
            minuteTypeFormula = formula;
            return;
        case 1053:
            secondTypeFormula = formula;
            return;
        case 1054:
            hourMinuteSeparatorFormula = formula;
            return;
        case 1055:
            minuteSecondSeparatorFormula = formula;
            return;
        case 1056:
            amStringFormula = formula;
            return;
        case 1057:
            pmStringFormula = formula;
            return;
        case 1001039:
            timeFormatTypeFormula = formula;
            return;

        case 1058:
            dateTimeOrderFormula = formula;
            return;
        case 1059:
            dateTimeSeparatorFormula = formula;
            return;

        case 1060:
            booleanFormatOutputTypeFormula = formula;
            return;

        }
        // Reached only for keys none of the cases above claims.
        super.assignFormula( formula );
    }

    final void writeLegacyProperties( final PrintWriter w, final int indent ) {
        // With no field the value type is unknown, so nothing is written, not even the common
        // properties.
        if( field == null ) {
            return;
        }
        writeLegacyCommonProperties( w, indent );
        // write the properties for the used data type.
        switch( field.valueType ) {
        // Value types 6 and 7 write numbers; 8 boolean; 9 date plus date-time; 10 time plus
        // date-time; 11 nothing beyond the common properties; 15 date, time and date-time; any
        // other type every block.
        case 6:
        case 7:
            writeLegacyNumberProperties( w, indent );
            break;
        case 8:
            writeLegacyBooleanProperties( w, indent );
            break;
        case 9:
            writeLegacyDateProperties( w, indent );
            writeLegacyDateTimeProperties( w, indent );
            break;
        case 10:
            writeLegacyTimeProperties( w, indent );
            writeLegacyDateTimeProperties( w, indent );
            break;
        case 11:
            break;
        case 15:
            writeLegacyDateProperties( w, indent );
            writeLegacyTimeProperties( w, indent );
            writeLegacyDateTimeProperties( w, indent );
            break;
        default:
            writeLegacyNumberProperties( w, indent );
            writeLegacyBooleanProperties( w, indent );
            writeLegacyDateProperties( w, indent );
            writeLegacyTimeProperties( w, indent );
            writeLegacyDateTimeProperties( w, indent );
            break;
        }
    }

    /**
     * For XML, the numeral language is written element wise.
     */
    private final void writeNumeralLanguage( final StringBuffer s, final int indent ) {
        // Written only when a numeral language is set; -1 leaves the element out.
        if( numeralLanguage != -1 ) {
            XmlWriter.writeElement( s, indent, "numeral language", XmlWriter.formatValue( numeralLanguage ) );
        }
    }

    private final void writeLegacyNumberProperties( final PrintWriter w, final int indent ) {
        // Children go into a buffer first so the NumberProperties wrapper is printed only when at
        // least one child exists.
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int numberIndent = indent + 1;
        writeNumeralLanguage( s, numberIndent );
        // Each value is compared with its numberDefaults entry and written only when it differs.
        // Example: nDecimalPlaces 2 is skipped, 3 is written.
        if( !numberDefaults.equalsInt( 1001040, numberFormatType ) ) {
            XmlWriter.writeElement( s, numberIndent, "system default number type", XmlWriter.formatValue( numberFormatType ) );
        }
        if( !numberDefaults.equalsBoolean( 1019, suppressIfZero ) ) {
            XmlWriter.writeElement( s, numberIndent, "suppress if zero", XmlWriter.formatValue( suppressIfZero ) );
        }
        if( !numberDefaults.equalsInt( 1020, negativeType ) ) {
            XmlWriter.writeElement( s, numberIndent, "negative type", XmlWriter.formatValue( negativeType ) );
        }
        if( !numberDefaults.equalsBoolean( 1021, useThousandSeparators ) ) {
            XmlWriter.writeElement( s, numberIndent, "use thousand separators", XmlWriter.formatValue( useThousandSeparators ) );
        }
        if( !numberDefaults.equalsBoolean( 1022, useLeadingZero ) ) {
            XmlWriter.writeElement( s, numberIndent, "use leading zero", XmlWriter.formatValue( useLeadingZero ) );
        }
        if( !numberDefaults.equalsInt( 1023, nDecimalPlaces ) ) {
            XmlWriter.writeElement( s, numberIndent, "n decimal places", XmlWriter.formatValue( nDecimalPlaces ) );
        }
        if( !numberDefaults.equalsInt( 1024, roundingType ) ) {
            XmlWriter.writeElement( s, numberIndent, "rounding type", XmlWriter.formatValue( roundingType ) );
        }
        if ( !numberDefaults.equalsInt( 2024, roundingMode ) ) {
            XmlWriter.writeElement( s, numberIndent, "rounding mode", XmlWriter.formatValue( roundingMode ) );
        }
        if( !numberDefaults.equalsInt( 1025, currencySymbolType ) ) {
            XmlWriter.writeElement( s, numberIndent, "currency symbol type", XmlWriter.formatValue( currencySymbolType ) );
        }
        if( !numberDefaults.equalsBoolean( 1026, useOneCurrencySymbolPerPage ) ) {
            XmlWriter.writeElement( s, numberIndent, "use one currency symbol per page", XmlWriter.formatValue( useOneCurrencySymbolPerPage ) );
        }
        if( !numberDefaults.equalsInt( 1027, currencyPosition ) ) {
            XmlWriter.writeElement( s, numberIndent, "currency position", XmlWriter.formatValue( currencyPosition ) );
        }
        if( !numberDefaults.equalsString( 1303, currencySeparator ) ) {
            XmlWriter.writeElement( s, numberIndent, "currency separator", currencySeparator );
        }
        // The three symbol strings are written on every call, without a default comparison.
        XmlWriter.writeElement( s, numberIndent, "thousand separators symbol", thousandsSeparatorSymbol );
        XmlWriter.writeElement( s, numberIndent, "decimal separators symbol", decimalSeparatorSymbol );
        XmlWriter.writeElement( s, numberIndent, "currency symbol", currencySymbol );
        if( zeroValueString != null ) {
            XmlWriter.writeElement( s, numberIndent, "zero value string", zeroValueString );
        }
        if( !numberDefaults.equalsBoolean( 1031, allowFieldClipping ) ) {
            XmlWriter.writeElement( s, numberIndent, "allow field clipping", XmlWriter.formatValue( allowFieldClipping ) );
        }
        if( !numberDefaults.equalsBoolean( 1032, reverseSignForDisplay ) ) {
            XmlWriter.writeElement( s, numberIndent, "use reverse sign for display", XmlWriter.formatValue( reverseSignForDisplay ) );
        }
        // write formulas if any
        if( numberFormatTypeFormula != null ) {
            // Formulas follow the plain values, each under the same label its plain value uses.
            numberFormatTypeFormula.writeFormula( s, numberIndent, "system default number type" );
        }
        if( suppressIfZeroFormula != null ) {
            suppressIfZeroFormula.writeFormula( s, numberIndent, "suppress if zero" );
        }
        if( negativeTypeFormula != null ) {
            negativeTypeFormula.writeFormula( s, numberIndent, "negative type" );
        }
        if( useThousandSeparatorsFormula != null ) {
            useThousandSeparatorsFormula.writeFormula( s, numberIndent, "use thousand separators" );
        }
        if( useLeadingZeroFormula != null ) {
            useLeadingZeroFormula.writeFormula( s, numberIndent, "use leading zero" );
        }
        if( nDecimalPlacesFormula != null ) {
            nDecimalPlacesFormula.writeFormula( s, numberIndent, "n decimal places" );
        }
        if( roundingTypeFormula != null ) {
            roundingTypeFormula.writeFormula( s, numberIndent, "rounding type" );
        }
        if( roundingModeFormula != null ) {
            roundingModeFormula.writeFormula( s, numberIndent, "rounding mode" );
        }
        if( currencySymbolTypeFormula != null ) {
            currencySymbolTypeFormula.writeFormula( s, numberIndent, "currency symbol type" );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            useOneCurrencySymbolPerPageFormula.writeFormula( s, numberIndent, "use one currency symbol per page" );
        }
        if( currencyPositionFormula != null ) {
            currencyPositionFormula.writeFormula( s, numberIndent, "currency position" );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            thousandsSeparatorSymbolFormula.writeFormula( s, numberIndent, "thousand separators symbol" );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            decimalSeparatorSymbolFormula.writeFormula( s, numberIndent, "decimal separators symbol" );
        }
        if( currencySymbolFormula != null ) {
            currencySymbolFormula.writeFormula( s, numberIndent, "currency symbol" );
        }
        if( allowFieldClippingFormula != null ) {
            allowFieldClippingFormula.writeFormula( s, numberIndent, "allow field clipping" );
        }
        if( reverseSignForDisplayFormula != null ) {
            reverseSignForDisplayFormula.writeFormula( s, numberIndent, "use reverse sign for display" );
        }
        if( currencySeparatorFormula != null ) {
            currencySeparatorFormula.writeFormula( s, numberIndent, "currency separator" );
        }
        // An empty buffer means no value differs from its default and no formula is set, so no
        // wrapper is printed.
        if( s.length() > 0 ) {
            w.print( ind + "<" + "NumberProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "NumberProperties" + ">\n" );
        }
    }

    private final void writeLegacyBooleanProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int booleanIndent = indent + 1;
        // The boolean type is compared through BooleanPropertyDefaults, not through a map of this
        // class.
        if( !BooleanPropertyDefaults.isDefault( 1060, booleanFormatOutputType ) ) {
            XmlWriter.writeElement( s, booleanIndent, "boolean output type", XmlWriter.formatValue( booleanFormatOutputType ) );
        }
        if( booleanFormatOutputTypeFormula != null ) {
            booleanFormatOutputTypeFormula.writeFormula( s, booleanIndent, "boolean output type" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "BooleanProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "BooleanProperties" + ">\n" );
        }
    }

    /**
     * Date block; besides the date formulas it writes timeFormatTypeFormula, which
     * writeLegacyTimeProperties does not write.
     */
    private final void writeLegacyDateProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int dateIndent = indent + 1;
        // The numeral language is repeated in each number, date and time block written, so type 15
        // carries it in both the date and the time block.
        writeNumeralLanguage( s, dateIndent );
        if( !dateDefaults.equalsInt( 1039, dateFormatType ) ) {
            XmlWriter.writeElement( s, dateIndent, "date windows default type", XmlWriter.formatValue( dateFormatType ) );
        }
        if( !dateDefaults.equalsInt( 1034, dateOrder ) ) {
            XmlWriter.writeElement( s, dateIndent, "date order", XmlWriter.formatValue( dateOrder ) );
        }
        if( !dateDefaults.equalsInt( 1035, yearType ) ) {
            XmlWriter.writeElement( s, dateIndent, "year type", XmlWriter.formatValue( yearType ) );
        }
        if( !dateDefaults.equalsInt( 1036, monthType ) ) {
            XmlWriter.writeElement( s, dateIndent, "month type", XmlWriter.formatValue( monthType ) );
        }
        if( !dateDefaults.equalsInt( 1037, dayType ) ) {
            XmlWriter.writeElement( s, dateIndent, "day type", XmlWriter.formatValue( dayType ) );
        }
        if( !dateDefaults.equalsInt( 1038, dayOfWeekType ) ) {
            XmlWriter.writeElement( s, dateIndent, "day of week type", XmlWriter.formatValue( dayOfWeekType ) );
        }
        if( !dateDefaults.equalsInt( 1040, dateEraType ) ) {
            XmlWriter.writeElement( s, dateIndent, "date era type", XmlWriter.formatValue( dateEraType ) );
        }
        if( !dateDefaults.equalsInt( 1041, dateCalendarType ) ) {
            XmlWriter.writeElement( s, dateIndent, "date calendar type", XmlWriter.formatValue( dateCalendarType ) );
        }
        if( !dateDefaults.equalsString( 1042, datePrefixSeparator ) ) {
            XmlWriter.writeElement( s, dateIndent, "date zero separator", datePrefixSeparator );
        }
        if( !dateDefaults.equalsString( 1043, dateFirstSeparator ) ) {
            XmlWriter.writeElement( s, dateIndent, "date first separator", dateFirstSeparator );
        }
        if( !dateDefaults.equalsString( 1044, dateSecondSeparator ) ) {
            XmlWriter.writeElement( s, dateIndent, "date second separator", dateSecondSeparator );
        }
        if( !dateDefaults.equalsString( 1045, dateSuffixSeparator ) ) {
            XmlWriter.writeElement( s, dateIndent, "date third separator", dateSuffixSeparator );
        }
        if( !dateDefaults.equalsString( 1046, dayOfWeekSeparator ) ) {
            XmlWriter.writeElement( s, dateIndent, "day of week separator", dayOfWeekSeparator );
        }
        if( !dateDefaults.equalsInt( 1047, dayOfWeekPosition ) ) {
            XmlWriter.writeElement( s, dateIndent, "day of week position", XmlWriter.formatValue( dayOfWeekPosition ) );
        }
        if( !dateDefaults.equalsInt( 1048, dayOfWeekEnclosure ) ) {
            XmlWriter.writeElement( s, dateIndent, "day of week enclosure", XmlWriter.formatValue( dayOfWeekEnclosure ) );
        }
        // write formulas if any
        if( dateFormatTypeFormula != null ) {
            dateFormatTypeFormula.writeFormula( s, dateIndent, "date windows default type" );
        }
        if( timeFormatTypeFormula != null ) {
            timeFormatTypeFormula.writeFormula( s, dateIndent, "system default time type" );
        }
        if( dateOrderFormula != null ) {
            dateOrderFormula.writeFormula( s, dateIndent, "date order" );
        }
        if( yearTypeFormula != null ) {
            yearTypeFormula.writeFormula( s, dateIndent, "year type" );
        }
        if( monthTypeFormula != null ) {
            monthTypeFormula.writeFormula( s, dateIndent, "month type" );
        }
        if( dayTypeFormula != null ) {
            dayTypeFormula.writeFormula( s, dateIndent, "day type" );
        }
        if( dayOfWeekTypeFormula != null ) {
            dayOfWeekTypeFormula.writeFormula( s, dateIndent, "day of week type" );
        }
        if( dateEraTypeFormula != null ) {
            dateEraTypeFormula.writeFormula( s, dateIndent, "date era type" );
        }
        if( dateCalendarTypeFormula != null ) {
            dateCalendarTypeFormula.writeFormula( s, dateIndent, "date calendar type" );
        }
        if( datePrefixSeparatorFormula != null ) {
            datePrefixSeparatorFormula.writeFormula( s, dateIndent, "date zero separator" );
        }
        if( dateFirstSeparatorFormula != null ) {
            dateFirstSeparatorFormula.writeFormula( s, dateIndent, "date first separator" );
        }
        if( dateSecondSeparatorFormula != null ) {
            dateSecondSeparatorFormula.writeFormula( s, dateIndent, "date second separator" );
        }
        if( dateSuffixSeparatorFormula != null ) {
            dateSuffixSeparatorFormula.writeFormula( s, dateIndent, "date third separator" );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            dayOfWeekSeparatorFormula.writeFormula( s, dateIndent, "day of week separator" );
        }
        if( dayOfWeekPositionFormula != null ) {
            dayOfWeekPositionFormula.writeFormula( s, dateIndent, "day of week position" );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            dayOfWeekEnclosureFormula.writeFormula( s, dateIndent, "day of week enclosure" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "DateProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "DateProperties" + ">\n" );
        }
    }

    /**
     * Time block; the am and pm strings are written on every call, without a default comparison.
     */
    private final void writeLegacyTimeProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int timeIndent = indent + 1;
        writeNumeralLanguage( s, timeIndent );
        if( !timeDefaults.equalsInt( 1001039, timeFormatType ) ) {
            XmlWriter.writeElement( s, timeIndent, "system default time type", XmlWriter.formatValue( timeFormatType ) );
        }
        if( !timeDefaults.equalsInt( 1049, timeBase ) ) {
            XmlWriter.writeElement( s, timeIndent, "time base", XmlWriter.formatValue( timeBase ) );
        }
        if( !timeDefaults.equalsInt( 1050, amPmOrder ) ) {
            XmlWriter.writeElement( s, timeIndent, "am pm order", XmlWriter.formatValue( amPmOrder ) );
        }
        if( !timeDefaults.equalsInt( 1051, hourType ) ) {
            XmlWriter.writeElement( s, timeIndent, "hour type", XmlWriter.formatValue( hourType ) );
        }
        if( !timeDefaults.equalsInt( 1052, minuteType ) ) {
            XmlWriter.writeElement( s, timeIndent, "minute type", XmlWriter.formatValue( minuteType ) );
        }
        if( !timeDefaults.equalsInt( 1053, secondType ) ) {
            XmlWriter.writeElement( s, timeIndent, "second type", XmlWriter.formatValue( secondType ) );
        }
        if( !timeDefaults.equalsString( 1054, hourMinuteSeparator ) ) {
            XmlWriter.writeElement( s, timeIndent, "hour minute separator", hourMinuteSeparator );
        }
        if( !timeDefaults.equalsString( 1055, minuteSecondSeparator ) ) {
            XmlWriter.writeElement( s, timeIndent, "minute second separator", minuteSecondSeparator );
        }
        // am and pm strings are always written
        XmlWriter.writeElement( s, timeIndent, "am string", amString );
        XmlWriter.writeElement( s, timeIndent, "pm string", pmString );
        // write formulas if any
        if( timeBaseFormula != null ) {
            timeBaseFormula.writeFormula( s, timeIndent, "time base" );
        }
        if( amPmOrderFormula != null ) {
            amPmOrderFormula.writeFormula( s, timeIndent, "am pm order" );
        }
        if( hourTypeFormula != null ) {
            hourTypeFormula.writeFormula( s, timeIndent, "hour type" );
        }
        if( minuteTypeFormula != null ) {
            minuteTypeFormula.writeFormula( s, timeIndent, "minute type" );
        }
        if( secondTypeFormula != null ) {
            secondTypeFormula.writeFormula( s, timeIndent, "second type" );
        }
        if( hourMinuteSeparatorFormula != null ) {
            hourMinuteSeparatorFormula.writeFormula( s, timeIndent, "hour minute separator" );
        }
        if( minuteSecondSeparatorFormula != null ) {
            minuteSecondSeparatorFormula.writeFormula( s, timeIndent, "minute second separator" );
        }
        if( amStringFormula != null ) {
            amStringFormula.writeFormula( s, timeIndent, "am string" );
        }
        if( pmStringFormula != null ) {
            pmStringFormula.writeFormula( s, timeIndent, "pm string" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "TimeProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "TimeProperties" + ">\n" );
        }
    }

    /**
     * Date-time block, printed after the date or time block; only order, separator and their two
     * formulas belong to it.
     */
    private final void writeLegacyDateTimeProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int dateTimeIndent = indent + 1;
        if( !dateTimeDefaults.equalsInt( 1058, dateTimeOrder ) ) {
            XmlWriter.writeElement( s, dateTimeIndent, "date time order", XmlWriter.formatValue( dateTimeOrder ) );
        }
        if( !dateTimeDefaults.equalsString( 1059, dateTimeSeparator ) ) {
            XmlWriter.writeElement( s, dateTimeIndent, "date time separator", dateTimeSeparator );
        }
        // write formulas if any
        if( dateTimeOrderFormula != null ) {
            dateTimeOrderFormula.writeFormula( s, dateTimeIndent, "date time order" );
        }
        if( dateTimeSeparatorFormula != null ) {
            dateTimeSeparatorFormula.writeFormula( s, dateTimeIndent, "date time separator" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "DateTimeProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "DateTimeProperties" + ">\n" );
        }
    }

    @Override
    public final void setField( Field field ) {
        // Adjusts properties before the superclass stores the field: field type 10 sets
        // nDecimalPlaces to 0, and a field of type 13 must be a FormulaField whose getFormulaType
        // is 0, otherwise IllegalArgumentException is thrown before super.setField runs. A null
        // field skips both checks.
        if( field != null ) {
            switch( field.type ) {
            case 10:
                nDecimalPlaces = 0;
                break;
            case 13:
                if( ((FormulaField)field).getFormulaType() != 0 ) {
                    throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                }
                break;
            }
        }
        super.setField( field );
    }

    @Override
    public List getPropertyFormulas() {
        // The list from the superclass is appended to in place and returned, so it must allow add;
        // each non-null property formula of this class is added once.
        List formulas = super.getPropertyFormulas();
        if( allowFieldClippingFormula != null ) {
            formulas.add( allowFieldClippingFormula );
        }
        if( amPmOrderFormula != null ) {
            formulas.add( amPmOrderFormula );
        }
        if( amStringFormula != null ) {
            formulas.add( amStringFormula );
        }
        if( booleanFormatOutputTypeFormula != null ) {
            formulas.add( booleanFormatOutputTypeFormula );
        }
        if( currencyPositionFormula != null ) {
            formulas.add( currencyPositionFormula );
        }
        if( currencySymbolFormula != null ) {
            formulas.add( currencySymbolFormula );
        }
        if( currencySymbolTypeFormula != null ) {
            formulas.add( currencySymbolTypeFormula );
        }
        if( dateCalendarTypeFormula != null ) {
            formulas.add( dateCalendarTypeFormula );
        }
        if( dateEraTypeFormula != null ) {
            formulas.add( dateEraTypeFormula );
        }
        if( dateFirstSeparatorFormula != null ) {
            formulas.add( dateFirstSeparatorFormula );
        }
        if( dateOrderFormula != null ) {
            formulas.add( dateOrderFormula );
        }
        if( datePrefixSeparatorFormula != null ) {
            formulas.add( datePrefixSeparatorFormula );
        }
        if( dateSecondSeparatorFormula != null ) {
            formulas.add( dateSecondSeparatorFormula );
        }
        if( dateSuffixSeparatorFormula != null ) {
            formulas.add( dateSuffixSeparatorFormula );
        }
        if( dateTimeOrderFormula != null ) {
            formulas.add( dateTimeOrderFormula );
        }
        if( dateTimeSeparatorFormula != null ) {
            formulas.add( dateTimeSeparatorFormula );
        }
        if( dateFormatTypeFormula != null ) {
            formulas.add( dateFormatTypeFormula );
        }
        if( timeFormatTypeFormula != null ) {
            formulas.add( timeFormatTypeFormula );
        }
        if( numberFormatTypeFormula != null ) {
            formulas.add( numberFormatTypeFormula );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            formulas.add( dayOfWeekEnclosureFormula );
        }
        if( dayOfWeekPositionFormula != null ) {
            formulas.add( dayOfWeekPositionFormula );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            formulas.add( dayOfWeekSeparatorFormula );
        }
        if( dayOfWeekTypeFormula != null ) {
            formulas.add( dayOfWeekTypeFormula );
        }
        if( dayTypeFormula != null ) {
            formulas.add( dayTypeFormula );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            formulas.add( decimalSeparatorSymbolFormula );
        }
        if( hourMinuteSeparatorFormula != null ) {
            formulas.add( hourMinuteSeparatorFormula );
        }
        if( hourTypeFormula != null ) {
            formulas.add( hourTypeFormula );
        }
        if( minuteSecondSeparatorFormula != null ) {
            formulas.add( minuteSecondSeparatorFormula );
        }
        if( minuteTypeFormula != null ) {
            formulas.add( minuteTypeFormula );
        }
        if( monthTypeFormula != null ) {
            formulas.add( monthTypeFormula );
        }
        if( nDecimalPlacesFormula != null ) {
            formulas.add( nDecimalPlacesFormula );
        }
        if( negativeTypeFormula != null ) {
            formulas.add( negativeTypeFormula );
        }
        if( pmStringFormula != null ) {
            formulas.add( pmStringFormula );
        }
        if( reverseSignForDisplayFormula != null ) {
            formulas.add( reverseSignForDisplayFormula );
        }
        if( roundingModeFormula != null ) {
            formulas.add( roundingModeFormula );
        }
        if( roundingTypeFormula != null ) {
            formulas.add( roundingTypeFormula );
        }
        if( secondTypeFormula != null ) {
            formulas.add( secondTypeFormula );
        }
        if( suppressIfZeroFormula != null ) {
            formulas.add( suppressIfZeroFormula );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            formulas.add( thousandsSeparatorSymbolFormula );
        }
        if( timeBaseFormula != null ) {
            formulas.add( timeBaseFormula );
        }
        if( useLeadingZeroFormula != null ) {
            formulas.add( useLeadingZeroFormula );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            formulas.add( useOneCurrencySymbolPerPageFormula );
        }
        if( useThousandSeparatorsFormula != null ) {
            formulas.add( useThousandSeparatorsFormula );
        }
        if( yearTypeFormula != null ) {
            formulas.add( yearTypeFormula );
        }
        return formulas;
    }

    /**
     * Returns the inherited manualFormatFormula, the only formula here not held in a field of this
     * class.
     */
    public FormulaField getManualFormatFormula() {
        return manualFormatFormula;
    }

    /**
     * @param manualFormatFormula the manualFormatFormula to set
     */
    public void setManualFormatFormula( FormulaField manualFormatFormula ) {
        FormulaField.release( this.manualFormatFormula );
        // Key 1010 with the label manual format, using the same release-then-create pattern as the
        // other formula setters.
        this.manualFormatFormula = createFormula( manualFormatFormula, 1010, "manual format" );
    }

    @Override
    public NodeParser parseElement( ReportElement element, String name, Attributes attributes, Map map )
            throws ElementParseException {
        // PropertyFormula tags go to the superclass, whose result is returned; every other tag is
        // handled here and null is returned.
        if( ReportElement.fromTag( name ) == ReportElement.PropertyFormula ) {
            return super.parseElement( element, name, attributes, map );
        }
        if( element != null ) {
            // A child without a value attribute is ignored entirely and null is returned.
            String value = attributes.getValue( "value" );
            if( value == null ) {
                return null;
            }
            // The enclosing block decides which reader interprets the tag name; names are matched
            // against NumberProps or DateTimeProps constants.
            switch( element ) {
            case NumberProperties:
                parseNumberPropertyValue( name, value );
                break;
            case DateProperties:
                parseDateProperty( name, value );
                break;
            case TimeProperties:
                parseTimeProperty( name, value );
                break;
            case DateTimeProperties:
                parseDateTimeProperty( name, value );
                break;
            case BooleanProperties:
                parseBooleanProperty( name, value );
                break;
            default:
                // Children of any other block go to the superclass, but its result is dropped and
                // null returned.
                super.parseElement( element, name, attributes, map );
                break;
            }
        }
        return null;
    }

//--------------------------------------------
//---------------XML reading

    // For XML the named write and parse methods are used. They only write and parse the properties of the enums.

    final void parseNumberProperty( String name, String value ) {
        // Common reader for names no group claims: only UseSystemDefaultFormat and NumeralLanguage
        // are applied; any other name, including unknown names mapped to DefaultAttribute, is
        // ignored.
        NumberProps prop = NumberProps.DefaultAttribute;
        try {
            prop = NumberProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
        case UseSystemDefaultFormat: //common
            setUseSystemDefaultFormat( Boolean.valueOf( value ).booleanValue() );
            break;
        case NumeralLanguage:
            numeralLanguage = Integer.parseInt( value );
            break;
        }
    }

    /**
     * Constant names are the XML element names: the named writers emit name() and the readers look
     * names up with valueOf, so renaming a constant changes the file format and an old name then
     * reads as DefaultAttribute.
     */
    public static enum NumberProps {
        //common properties
        DefaultAttribute, UseSystemDefaultFormat,

        //number format properties
        SystemDefaultNumberType, NumeralLanguage, CurrencyPosition, CurrencySymbol, CurrencySeparator,
        CurrencySymbolType, UseOneCurrencySymbolPerPage, DecimalSeparatorsSymbol,
        NDecimalPlaces, UseLeadingZero, SuppressIfZero, ZeroValueString, ZeroValueStringSymbol, NegativeType, UseReverseSignForDisplay, AllowFieldClipping,
        UseThousandSeparators, ThousandSeparatorsSymbol,
        RoundingType, RoundingMode,

        //Boolean specific properties
        BooleanOutputType,

    }

    /**
     * Reads the NumberProperties block by enum name; names not handled here reach
     * parseNumberProperty, which applies NumeralLanguage.
     */
    final void parseNumberPropertyValue( String name, String value ) {
        NumberProps prop = NumberProps.DefaultAttribute;
        try {
            prop = NumberProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
        case UseSystemDefaultFormat: //common
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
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
            currencySymbolType = Integer.parseInt( value );
            // As in the legacy key path, a non-zero currency symbol type forces type 6 unless
            // the type is 2.
            if( currencySymbolType != 0 && getNumberFormatType() != 2 ) {
                setNumberFormatType( 6 );
            }
            break;
        case UseOneCurrencySymbolPerPage:
            useOneCurrencySymbolPerPage = Boolean.valueOf( value ).booleanValue();
            break;
        case SuppressIfZero:
            suppressIfZero = Boolean.valueOf( value ).booleanValue();
            break;
        case NegativeType:
            negativeType = Integer.parseInt( value );
            break;
        case UseLeadingZero:
            useLeadingZero = Boolean.valueOf( value ).booleanValue();
            break;
        case NDecimalPlaces:
            nDecimalPlaces = Integer.parseInt( value );
            break;
        case RoundingType:
            roundingType = Integer.parseInt( value );
            break;
        case RoundingMode:
            roundingMode = Integer.parseInt( value );
            break;
        case UseThousandSeparators:
            setUseThousandsSeparator( Boolean.valueOf( value ).booleanValue() );
            break;
        case ThousandSeparatorsSymbol:
            thousandsSeparatorSymbol = value;
            break;
        case DecimalSeparatorsSymbol:
            decimalSeparatorSymbol = value;
            break;
        case ZeroValueString: {
            if( value.equals( "<Default Format>" ) ) {
                zeroValueString = null;
            } else {
                zeroValueString = value;
            }
            break;
            }
        case AllowFieldClipping:
            allowFieldClipping = Boolean.valueOf( value ).booleanValue();
            break;
        case UseReverseSignForDisplay:
            reverseSignForDisplay = Boolean.valueOf( value ).booleanValue();
            break;
        case SystemDefaultNumberType:
            numberFormatType = Integer.parseInt( value );
            // Mirror of the CurrencySymbolType rule: a non-zero symbol type already read turns any
            // format type but 2 into 6, so the element order in the file affects the result.
            if( currencySymbolType != 0 && numberFormatType != 2 ) {
                numberFormatType = 6;
            }
            break;
        default: //common
            parseNumberProperty( name, value );
            break;
        }
    }

    /**
     * Only BooleanOutputType, a NumberProps constant, is applied; every other name is ignored.
     */
    final void parseBooleanProperty( String name, String value ) {
        NumberProps prop = NumberProps.DefaultAttribute;
        try {
            prop = NumberProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
        case BooleanOutputType:
            booleanFormatOutputType = Integer.parseInt( value );
            break;
        }
    }

    /**
     * Shared by the date, time and date-time readers and writers; DateZeroSeparator and
     * DateThirdSeparator map to datePrefixSeparator and dateSuffixSeparator.
     */
    public static enum DateTimeProps {
        //common properties
        DefaultAttribute, UseSystemDefaultFormat,
        //date properties
        DateWindowsDefaultType, DateOrder, YearType, MonthType, DayType, DayOfWeekType, DateEraType, DateCalendarType,
        DateZeroSeparator, DateFirstSeparator, DateSecondSeparator, DateThirdSeparator,
        DayOfWeekSeparator, DayOfWeekPosition, DayOfWeekEnclosure,
        //time properties
        SystemDefaultTimeType, TimeBase, AmPmOrder, HourType, MinuteType, SecondType,
        HourMinuteSeparator, MinuteSecondSeparator,
        AmString, PmString,
        //DateTime line specific
        DateTimeOrder, DateTimeSeparator
    }

    /**
     * Names not in the date set fall to parseNumberProperty, which looks them up in NumberProps,
     * so NumeralLanguage written into a date block is read back.
     */
    final void parseDateProperty( String name, String value ) {
        DateTimeProps prop = DateTimeProps.DefaultAttribute;
        try {
            prop = DateTimeProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
        case UseSystemDefaultFormat: //common
            setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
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
        // DateWindowsDefaultType is stored into dateFormatType.
        case DateWindowsDefaultType:
            dateFormatType = Integer.parseInt( value );
            break;

        default: //common
            parseNumberProperty( name, value );
            break;
        }
    }

    /**
     * Names not in the time set fall to parseNumberProperty, which handles NumeralLanguage.
     */
    final void parseTimeProperty( String name, String value ) {
        DateTimeProps prop = DateTimeProps.DefaultAttribute;
        try {
            prop = DateTimeProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
            case UseSystemDefaultFormat: //common
                setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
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
            // SystemDefaultTimeType is stored into timeFormatType.
            case SystemDefaultTimeType:
                timeFormatType = Integer.parseInt( value );
                break;
            default: //common
                parseNumberProperty( name, value );
                break;
        }
    }

    /**
     * Only UseSystemDefaultFormat, DateTimeOrder and DateTimeSeparator are applied; every other
     * name is ignored.
     */
    final void parseDateTimeProperty( String name, String value ) {
        DateTimeProps prop = DateTimeProps.DefaultAttribute;
        try {
            prop = DateTimeProps.valueOf( name );
        } catch( IllegalArgumentException iae ) {
            // unknown names keep DefaultAttribute
        }

        switch( prop ){
            case UseSystemDefaultFormat: //common
                setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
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
     * Common properties come first, then the blocks for the value type. With useGroupField and a
     * group field present, the group field's value type decides instead of this element's field.
     */
    final void writeProperties( final PrintWriter w, final int indent ) {
        if( field == null ) {
            return;
        }
        writeCommonProperties( w, indent );
        int type = field.valueType;
        if( useGroupField && field.getGroup().getField() != null ) {
            type = field.getGroup().getField().valueType;
        }
        // write the properties for the used data type.
        switch( type ) {
        case 6:
        case 7:
            writeNumberProperties( w, indent );
            break;
        case 8:
            writeBooleanProperties( w, indent );
            break;
        case 9:
            writeDateProperties( w, indent );
            break;
        case 10:
            writeTimeProperties( w, indent );
            break;
        case 11:
            break;
        case 15:
            writeDateProperties( w, indent );
            writeTimeProperties( w, indent );
            writeDateTimeProperties( w, indent );
            break;
        default:
            writeNumberProperties( w, indent );
            writeBooleanProperties( w, indent );
            writeDateProperties( w, indent );
            writeTimeProperties( w, indent );
            writeDateTimeProperties( w, indent );
            break;
        }
    }

    /**
     * For XML, the numeral language is written as named element.
     */
    private final void writeNumeralLanguageNamed( final StringBuffer s, final int indent ) {
        // Same rule as writeNumeralLanguage, but the element name is the NumeralLanguage constant
        // name.
        if( numeralLanguage != -1 ) {
            XmlWriter.writeNamedElement( s, indent, NumberProps.NumeralLanguage.name(), XmlWriter.formatValue( numeralLanguage ) );
        }
    }

    /**
     * Same default checks as writeLegacyNumberProperties, with NumberProps names for the values;
     * formulas keep their spaced labels and go through writeFormulaNamed.
     */
    private final void writeNumberProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int numberIndent = indent + 1;
        writeNumeralLanguageNamed( s, numberIndent );
        if( !numberDefaults.equalsInt( 1001040, numberFormatType ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.SystemDefaultNumberType.name(), XmlWriter.formatValue( numberFormatType ) );
        }
        if( !numberDefaults.equalsBoolean( 1019, suppressIfZero ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.SuppressIfZero.name(), XmlWriter.formatValue( suppressIfZero ) );
        }
        if( !numberDefaults.equalsInt( 1020, negativeType ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.NegativeType.name(), XmlWriter.formatValue( negativeType ) );
        }
        if( !numberDefaults.equalsBoolean( 1021, useThousandSeparators ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.UseThousandSeparators.name(), XmlWriter.formatValue( useThousandSeparators ) );
        }
        if( !numberDefaults.equalsBoolean( 1022, useLeadingZero ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.UseLeadingZero.name(), XmlWriter.formatValue( useLeadingZero ) );
        }
        if( !numberDefaults.equalsInt( 1023, nDecimalPlaces ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.NDecimalPlaces.name(), XmlWriter.formatValue( nDecimalPlaces ) );
        }
        if( !numberDefaults.equalsInt( 1024, roundingType ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.RoundingType.name(), XmlWriter.formatValue( roundingType ) );
        }
        if ( !numberDefaults.equalsInt( 2024, roundingMode ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.RoundingMode.name(), XmlWriter.formatValue( roundingMode ) );
        }
        if( !numberDefaults.equalsInt( 1025, currencySymbolType ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.CurrencySymbolType.name(), XmlWriter.formatValue( currencySymbolType ) );
        }
        if( !numberDefaults.equalsBoolean( 1026, useOneCurrencySymbolPerPage ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.UseOneCurrencySymbolPerPage.name(), XmlWriter.formatValue( useOneCurrencySymbolPerPage ) );
        }
        if( !numberDefaults.equalsInt( 1027, currencyPosition ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.CurrencyPosition.name(), XmlWriter.formatValue( currencyPosition ) );
        }
        if( !numberDefaults.equalsString( 1303, currencySeparator ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.CurrencySeparator.name(), currencySeparator );
        }
        // The three symbol strings are written on every call, as in the other number writer.
        XmlWriter.writeNamedElement( s, numberIndent, NumberProps.ThousandSeparatorsSymbol.name(), thousandsSeparatorSymbol );
        XmlWriter.writeNamedElement( s, numberIndent, NumberProps.DecimalSeparatorsSymbol.name(), decimalSeparatorSymbol );
        XmlWriter.writeNamedElement( s, numberIndent, NumberProps.CurrencySymbol.name(), currencySymbol );
        if( zeroValueString != null ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.ZeroValueString.name(), zeroValueString );
        }
        if( !numberDefaults.equalsBoolean( 1031, allowFieldClipping ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.AllowFieldClipping.name(), XmlWriter.formatValue( allowFieldClipping ) );
        }
        if( !numberDefaults.equalsBoolean( 1032, reverseSignForDisplay ) ) {
            XmlWriter.writeNamedElement( s, numberIndent, NumberProps.UseReverseSignForDisplay.name(), XmlWriter.formatValue( reverseSignForDisplay ) );
        }
        // write formulas if any
        if( numberFormatTypeFormula != null ) {
            numberFormatTypeFormula.writeFormulaNamed( s, numberIndent, "system default number type" );
        }
        if( suppressIfZeroFormula != null ) {
            suppressIfZeroFormula.writeFormulaNamed( s, numberIndent, "suppress if zero" );
        }
        if( negativeTypeFormula != null ) {
            negativeTypeFormula.writeFormulaNamed( s, numberIndent, "negative type" );
        }
        if( useThousandSeparatorsFormula != null ) {
            useThousandSeparatorsFormula.writeFormulaNamed( s, numberIndent, "use thousand separators" );
        }
        if( useLeadingZeroFormula != null ) {
            useLeadingZeroFormula.writeFormulaNamed( s, numberIndent, "use leading zero" );
        }
        if( nDecimalPlacesFormula != null ) {
            nDecimalPlacesFormula.writeFormulaNamed( s, numberIndent, "n decimal places" );
        }
        if( roundingTypeFormula != null ) {
            roundingTypeFormula.writeFormulaNamed( s, numberIndent, "rounding type" );
        }
        if( roundingModeFormula != null ) {
            roundingModeFormula.writeFormulaNamed( s, numberIndent, "rounding mode" );
        }
        if( currencySymbolTypeFormula != null ) {
            currencySymbolTypeFormula.writeFormulaNamed( s, numberIndent, "currency symbol type" );
        }
        if( useOneCurrencySymbolPerPageFormula != null ) {
            useOneCurrencySymbolPerPageFormula.writeFormulaNamed( s, numberIndent, "use one currency symbol per page" );
        }
        if( currencyPositionFormula != null ) {
            currencyPositionFormula.writeFormulaNamed( s, numberIndent, "currency position" );
        }
        if( thousandsSeparatorSymbolFormula != null ) {
            thousandsSeparatorSymbolFormula.writeFormulaNamed( s, numberIndent, "thousand separators symbol" );
        }
        if( decimalSeparatorSymbolFormula != null ) {
            decimalSeparatorSymbolFormula.writeFormulaNamed( s, numberIndent, "decimal separators symbol" );
        }
        if( currencySymbolFormula != null ) {
            currencySymbolFormula.writeFormulaNamed( s, numberIndent, "currency symbol" );
        }
        if( allowFieldClippingFormula != null ) {
            allowFieldClippingFormula.writeFormulaNamed( s, numberIndent, "allow field clipping" );
        }
        if( reverseSignForDisplayFormula != null ) {
            reverseSignForDisplayFormula.writeFormulaNamed( s, numberIndent, "use reverse sign for display" );
        }
        if( currencySeparatorFormula != null ) {
            currencySeparatorFormula.writeFormulaNamed( s, numberIndent, "currency separator" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "NumberProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "NumberProperties" + ">\n" );
        }
    }

    /**
     * Named counterpart of writeLegacyBooleanProperties, using the BooleanOutputType constant
     * name.
     */
    private final void writeBooleanProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int booleanIndent = indent + 1;
        if( !BooleanPropertyDefaults.isDefault( 1060, booleanFormatOutputType ) ) {
            XmlWriter.writeNamedElement( s, booleanIndent, NumberProps.BooleanOutputType.name(), XmlWriter.formatValue( booleanFormatOutputType ) );
        }
        if( booleanFormatOutputTypeFormula != null ) {
            booleanFormatOutputTypeFormula.writeFormulaNamed( s, booleanIndent, "boolean output type" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "BooleanProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "BooleanProperties" + ">\n" );
        }
    }

    /**
     * Named date block; unlike the other date writer it leaves timeFormatTypeFormula to
     * writeTimeProperties.
     */
    private final void writeDateProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int dateIndent = indent + 1;
        writeNumeralLanguageNamed( s, dateIndent );
        if( !dateDefaults.equalsInt( 1039, dateFormatType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateWindowsDefaultType.name(), XmlWriter.formatValue( dateFormatType ) );
        }
        if( !dateDefaults.equalsInt( 1034, dateOrder ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateOrder.name(), XmlWriter.formatValue( dateOrder ) );
        }
        if( !dateDefaults.equalsInt( 1035, yearType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.YearType.name(), XmlWriter.formatValue( yearType ) );
        }
        if( !dateDefaults.equalsInt( 1036, monthType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.MonthType.name(), XmlWriter.formatValue( monthType ) );
        }
        if( !dateDefaults.equalsInt( 1037, dayType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DayType.name(), XmlWriter.formatValue( dayType ) );
        }
        if( !dateDefaults.equalsInt( 1038, dayOfWeekType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DayOfWeekType.name(), XmlWriter.formatValue( dayOfWeekType ) );
        }
        if( !dateDefaults.equalsInt( 1040, dateEraType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateEraType.name(), XmlWriter.formatValue( dateEraType ) );
        }
        if( !dateDefaults.equalsInt( 1041, dateCalendarType ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateCalendarType.name(), XmlWriter.formatValue( dateCalendarType ) );
        }
        if( !dateDefaults.equalsString( 1042, datePrefixSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateZeroSeparator.name(), datePrefixSeparator );
        }
        if( !dateDefaults.equalsString( 1043, dateFirstSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateFirstSeparator.name(), dateFirstSeparator );
        }
        if( !dateDefaults.equalsString( 1044, dateSecondSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateSecondSeparator.name(), dateSecondSeparator );
        }
        if( !dateDefaults.equalsString( 1045, dateSuffixSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DateThirdSeparator.name(), dateSuffixSeparator );
        }
        if( !dateDefaults.equalsString( 1046, dayOfWeekSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DayOfWeekSeparator.name(), dayOfWeekSeparator );
        }
        if( !dateDefaults.equalsInt( 1047, dayOfWeekPosition ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DayOfWeekPosition.name(), XmlWriter.formatValue( dayOfWeekPosition ) );
        }
        if( !dateDefaults.equalsInt( 1048, dayOfWeekEnclosure ) ) {
            XmlWriter.writeNamedElement( s, dateIndent, DateTimeProps.DayOfWeekEnclosure.name(), XmlWriter.formatValue( dayOfWeekEnclosure ) );
        }
        // write formulas if any
        if( dateFormatTypeFormula != null ) {
            dateFormatTypeFormula.writeFormulaNamed( s, dateIndent, "date windows default type" );
        }
        if( dateOrderFormula != null ) {
            dateOrderFormula.writeFormulaNamed( s, dateIndent, "date order" );
        }
        if( yearTypeFormula != null ) {
            yearTypeFormula.writeFormulaNamed( s, dateIndent, "year type" );
        }
        if( monthTypeFormula != null ) {
            monthTypeFormula.writeFormulaNamed( s, dateIndent, "month type" );
        }
        if( dayTypeFormula != null ) {
            dayTypeFormula.writeFormulaNamed( s, dateIndent, "day type" );
        }
        if( dayOfWeekTypeFormula != null ) {
            dayOfWeekTypeFormula.writeFormulaNamed( s, dateIndent, "day of week type" );
        }
        if( dateEraTypeFormula != null ) {
            dateEraTypeFormula.writeFormulaNamed( s, dateIndent, "date era type" );
        }
        if( dateCalendarTypeFormula != null ) {
            dateCalendarTypeFormula.writeFormulaNamed( s, dateIndent, "date calendar type" );
        }
        if( datePrefixSeparatorFormula != null ) {
            datePrefixSeparatorFormula.writeFormulaNamed( s, dateIndent, "date zero separator" );
        }
        if( dateFirstSeparatorFormula != null ) {
            dateFirstSeparatorFormula.writeFormulaNamed( s, dateIndent, "date first separator" );
        }
        if( dateSecondSeparatorFormula != null ) {
            dateSecondSeparatorFormula.writeFormulaNamed( s, dateIndent, "date second separator" );
        }
        if( dateSuffixSeparatorFormula != null ) {
            dateSuffixSeparatorFormula.writeFormulaNamed( s, dateIndent, "date third separator" );
        }
        if( dayOfWeekSeparatorFormula != null ) {
            dayOfWeekSeparatorFormula.writeFormulaNamed( s, dateIndent, "day of week separator" );
        }
        if( dayOfWeekPositionFormula != null ) {
            dayOfWeekPositionFormula.writeFormulaNamed( s, dateIndent, "day of week position" );
        }
        if( dayOfWeekEnclosureFormula != null ) {
            dayOfWeekEnclosureFormula.writeFormulaNamed( s, dateIndent, "day of week enclosure" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "DateProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "DateProperties" + ">\n" );
        }
    }

    /**
     * Named time block; timeFormatTypeFormula is written here, first among the time formulas.
     */
    private final void writeTimeProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int timeIndent = indent + 1;
        // This uses the named numeral language writer, like the other XML methods.
        writeNumeralLanguageNamed( s, timeIndent );
        if( !timeDefaults.equalsInt( 1001039, timeFormatType ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.SystemDefaultTimeType.name(), XmlWriter.formatValue( timeFormatType ) );
        }
        if( !timeDefaults.equalsInt( 1049, timeBase ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.TimeBase.name(), XmlWriter.formatValue( timeBase ) );
        }
        if( !timeDefaults.equalsInt( 1050, amPmOrder ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.AmPmOrder.name(), XmlWriter.formatValue( amPmOrder ) );
        }
        if( !timeDefaults.equalsInt( 1051, hourType ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.HourType.name(), XmlWriter.formatValue( hourType ) );
        }
        if( !timeDefaults.equalsInt( 1052, minuteType ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.MinuteType.name(), XmlWriter.formatValue( minuteType ) );
        }
        if( !timeDefaults.equalsInt( 1053, secondType ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.SecondType.name(), XmlWriter.formatValue( secondType ) );
        }
        if( !timeDefaults.equalsString( 1054, hourMinuteSeparator ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.HourMinuteSeparator.name(), hourMinuteSeparator );
        }
        if( !timeDefaults.equalsString( 1055, minuteSecondSeparator ) ) {
            XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.MinuteSecondSeparator.name(), minuteSecondSeparator );
        }
        // am and pm strings are always written
        XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.AmString.name(), amString );
        XmlWriter.writeNamedElement( s, timeIndent, DateTimeProps.PmString.name(), pmString );
        // write formulas if any
        if( timeFormatTypeFormula != null ) {
            timeFormatTypeFormula.writeFormulaNamed( s, timeIndent, "system default time type" );
        }
        if( timeBaseFormula != null ) {
            timeBaseFormula.writeFormulaNamed( s, timeIndent, "time base" );
        }
        if( amPmOrderFormula != null ) {
            amPmOrderFormula.writeFormulaNamed( s, timeIndent, "am pm order" );
        }
        if( hourTypeFormula != null ) {
            hourTypeFormula.writeFormulaNamed( s, timeIndent, "hour type" );
        }
        if( minuteTypeFormula != null ) {
            minuteTypeFormula.writeFormulaNamed( s, timeIndent, "minute type" );
        }
        if( secondTypeFormula != null ) {
            secondTypeFormula.writeFormulaNamed( s, timeIndent, "second type" );
        }
        if( hourMinuteSeparatorFormula != null ) {
            hourMinuteSeparatorFormula.writeFormulaNamed( s, timeIndent, "hour minute separator" );
        }
        if( minuteSecondSeparatorFormula != null ) {
            minuteSecondSeparatorFormula.writeFormulaNamed( s, timeIndent, "minute second separator" );
        }
        if( amStringFormula != null ) {
            amStringFormula.writeFormulaNamed( s, timeIndent, "am string" );
        }
        if( pmStringFormula != null ) {
            pmStringFormula.writeFormulaNamed( s, timeIndent, "pm string" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "TimeProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "TimeProperties" + ">\n" );
        }
    }

    /**
     * Named date-time block; the same two values and two formulas as
     * writeLegacyDateTimeProperties.
     */
    private final void writeDateTimeProperties( final PrintWriter w, final int indent ) {
        String ind = BaseUtils.indent( indent );
        StringBuffer s = new StringBuffer();
        int dateTimeIndent = indent + 1;
        if( !dateTimeDefaults.equalsInt( 1058, dateTimeOrder ) ) {
            XmlWriter.writeNamedElement( s, dateTimeIndent, DateTimeProps.DateTimeOrder.name(), XmlWriter.formatValue( dateTimeOrder ) );
        }
        if( !dateTimeDefaults.equalsString( 1059, dateTimeSeparator ) ) {
            XmlWriter.writeNamedElement( s, dateTimeIndent, DateTimeProps.DateTimeSeparator.name(), dateTimeSeparator );
        }
        // write formulas if any
        if( dateTimeOrderFormula != null ) {
            dateTimeOrderFormula.writeFormulaNamed( s, dateTimeIndent, "date time order" );
        }
        if( dateTimeSeparatorFormula != null ) {
            dateTimeSeparatorFormula.writeFormulaNamed( s, dateTimeIndent, "date time separator" );
        }
        if( s.length() > 0 ) {
            w.print( ind + "<" + "DateTimeProperties" + ">\n" );
            w.print( s.toString() );
            w.print( ind + "<" + "/" + "DateTimeProperties" + ">\n" );
        }
    }
}
