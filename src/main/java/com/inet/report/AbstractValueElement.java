/*
 * Holds the number, currency, date, time, date-time and boolean format settings of a value
 * element, each as a plain value plus an optional property formula, and turns field values into
 * display text. Static maps keyed by property id supply the defaults, and initProperties copies
 * the sets that fit the bound field's value type into the fields once. formatElement dispatches on
 * the value's runtime type to a number, date or time format. Each format is cached while no
 * formula of its group is attached and rebuilt per call otherwise. The read methods load values by
 * property id or by XML attribute name, and printFieldPropertiesXML2 writes back set values and
 * attached formulas.
 */
package com.inet.report;

import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ValuePropertiesUtils;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.rowsource.GroupNameBuilder;
import com.inet.report.util.FormatFactory;

import java.io.PrintWriter;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for report elements that display formatted number, date, time and boolean values.
 */
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {

    // Number properties
    private FormulaField numberFormatTypeFormula;
    /**
     * Number format type code. initNumberAttributes sets 4 from the defaults, or 6 for a field of
     * value type 7. setUseSystemDefaultFormat(false) sets 2. The readers raise it to 6 when a
     * nonzero currency symbol type is already known and the type is not 2.
     */
    private int numberFormatType;
    /**
     * Formula fields like this one stay null until a public setter, setPropertyFormulaNew or a
     * read*Formulas call assigns one; the paired plain value is passed alongside the formula
     * whenever it is evaluated.
     */
    private FormulaField suppressIfZeroFormula;
    /**
     * Passed to FormatFactory.createNumberFormat with the other number settings, while
     * formatElement separately asks ValuePropertiesUtils.evalSuppressIfZero before formatting a
     * zero.
     */
    private boolean suppressIfZero;
    private FormulaField negativeTypeFormula;
    /**
     * Negative number style code; initNumberAttributes sets 1 from map id 1020, and the XML
     * attribute is NegativeType.
     */
    private int negativeType;
    private FormulaField useThousandsSeparatorFormula;
    /**
     * Defaults to true through map id 1021; the name-based XML reader sets it through
     * setUseThousandsSeparator, which also clears decFormat, while the id-based reader assigns the
     * field directly.
     */
    private boolean useThousandsSeparator;
    private FormulaField useLeadingZeroFormula;
    /**
     * Defaults to true through map id 1022 and is saved as the UseLeadingZero attribute when it
     * differs from that default.
     */
    private boolean useLeadingZero;
    private FormulaField nDecimalPlacesFormula;
    /**
     * Defaults to 2 through map id 1023; setField forces 0 when a field of type 10 is bound.
     */
    private int nDecimalPlaces;
    private FormulaField roundingFormula;
    /**
     * Rounding is kept as the file value minus 11; initNumberAttributes sets -2, which the XML
     * writer saves as 9 and the deprecated getRoundingType reports as 9.
     */
    private int rounding;
    private FormulaField roundingModeFormula;
    /**
     * Starts at 6, the same value as map entry 2024, so an unchanged rounding mode is not written
     * to XML even though initNumberAttributes never assigns it.
     */
    private int roundingMode = 6;
    private FormulaField currencySymbolTypeFormula;
    /**
     * Setting the number format type to something other than 2 or 6 stores 0 here and type 6
     * stores 2; the readers switch the number type to 6 whenever they read a nonzero value while
     * the type is not 2.
     */
    private int currencySymbolType;
    private FormulaField useOneCurrencySymbolPerPageFormula;
    /**
     * When true, getNumberFormat takes the per-call path even with no number formula attached, and
     * a symbol already shown on the current page is replaced by an empty string.
     */
    private boolean useOneCurrencySymbolPerPage;
    private FormulaField currencyPositionFormula;
    /**
     * Has no entry in the default number map and starts at the int default 0; saved as the
     * CurrencyPosition attribute.
     */
    private int currencyPosition;
    private FormulaField thousandsSeparatorSymbolFormula;
    /**
     * Default is the grouping separator of the JVM default locale at class load; the number block
     * writes this attribute every time, whatever its value.
     */
    private String thousandsSeparatorSymbol;
    private FormulaField decimalSeparatorSymbolFormula;
    /**
     * Default is the decimal separator of the JVM default locale at class load; like the thousands
     * separator it is always written in the number block.
     */
    private String decimalSeparatorSymbol;
    private FormulaField currencySymbolFormula;
    /**
     * Default is the currency symbol of the JVM default locale at class load, also written
     * unconditionally in the number block.
     */
    private String currencySymbol;
    /**
     * Defaults to true through map id 1031; its formula counts toward the per-call decision in
     * getNumberFormat.
     */
    private boolean allowFieldClipping;
    private FormulaField allowFieldClippingFormula;
    /**
     * Reverse sign display flag; like the other number settings it is passed to FormatFactory and
     * its plain setter clears decFormat.
     */
    private boolean reverseSignForDisplay;
    private FormulaField reverseSignForDisplayFormula;
    /**
     * Null stands for no zero value string: both readers store null for the marker text "<Default
     * Format>", and the writer omits the attribute while it is null.
     */
    private String zeroValueString;
    private int numeralLanguage = -1; // -1 uses the numeral language of the renderer
    private String currencySeparator = " "; // default is space
    /**
     * getCurrencySeparatorFormula returns this raw field and getNumberFormat tests the field
     * itself, so it affects the per-call decision only when actually set.
     */
    private FormulaField currencySeparatorFormula;

    // Date properties
    private int dateOrder;
    /**
     * The plain dateOrder above accepts only 0 to 2 through its setter, while both readers store
     * any parsed integer; id 1034.
     */
    private FormulaField dateOrderFormula;
    /**
     * Year type has no default map entry and stays 0 unless set or read; id 1035, XML attribute
     * YearType.
     */
    private int yearType;
    private FormulaField yearTypeFormula;
    private int monthType;
    private FormulaField monthTypeFormula;
    private int dayType;
    private FormulaField dayTypeFormula;
    private int dayOfWeekType;
    private FormulaField dayOfWeekTypeFormula;
    /**
     * Date format type, default 1 through map id 1039; read and written as DateWindowsDefaultType,
     * and getFormatValue builds a custom date style when it evaluates to 2.
     */
    private int dateFormatType;
    private FormulaField dateFormatTypeFormula;
    /**
     * Time format type, default 3 through map id 1001039, XML attribute SystemDefaultTimeType;
     * getFormatValue builds a custom time style when it evaluates to 2.
     */
    private int timeFormatType;
    private FormulaField timeFormatTypeFormula;
    private int dateEraType;
    private FormulaField dateEraTypeFormula;
    private int dateCalendarType;
    private FormulaField dateCalendarTypeFormula;
    /**
     * Text before the date, id 1042, default empty; the XML attribute and formula label call it
     * the zero separator.
     */
    private String datePrefixSeparator;
    private FormulaField datePrefixSeparatorFormula;
    private String dateFirstSeparator;
    private FormulaField dateFirstSeparatorFormula;
    private String dateSecondSeparator;
    private FormulaField dateSecondSeparatorFormula;
    /**
     * Text after the date, id 1045, default empty; written as DateThirdSeparator and labelled
     * "date third separator".
     */
    private String dateSuffixSeparator;
    private FormulaField dateSuffixSeparatorFormula;
    private String dayOfWeekSeparator;
    private FormulaField dayOfWeekSeparatorFormula;
    /**
     * Day of week position has no default map entry and starts at 0; id 1047.
     */
    private int dayOfWeekPosition;
    private FormulaField dayOfWeekPositionFormula;
    /**
     * Day of week enclosure has no default map entry and starts at 0; id 1048.
     */
    private int dayOfWeekEnclosure;
    private FormulaField dayOfWeekEnclosureFormula;

    // Time properties
    private int timeBase;
    /**
     * The plain timeBase above has no default map entry and starts at 0; id 1049.
     */
    private FormulaField timeBaseFormula;
    private int amPmOrder;
    private FormulaField amPmOrderFormula;
    private int hourType;
    private FormulaField hourTypeFormula;
    private int minuteType;
    private FormulaField minuteTypeFormula;
    private int secondType;
    private FormulaField secondTypeFormula;
    private String hourMinuteSeparator;
    private FormulaField hourMinuteSeparatorFormula;
    private String minuteSecondSeparator;
    private FormulaField minuteSecondSeparatorFormula;
    /**
     * The AM and PM defaults are the default locale's markers with a leading space, and both texts
     * are written to XML on every save of the time block.
     */
    private String amString;
    private FormulaField amStringFormula;
    private String pmString;
    private FormulaField pmStringFormula;

    // DateTime properties
    private FormulaField dateTimeOrderFormula;
    /**
     * formatElement obtains the order through ValuePropertiesUtils.evalDateTimeOrder and handles
     * the codes 0 to 3; id 1058.
     */
    private int dateTimeOrder;
    private FormulaField dateTimeSeparatorFormula;
    /**
     * Two spaces, matching map entry 1059, so an unchanged separator is left out of the
     * DateTimeProperties block.
     */
    private String dateTimeSeparator = "  ";

    // Boolean properties
    private int booleanFormatOutputType;
    /**
     * The plain booleanFormatOutputType above is compared with the inherited defaultAttributes
     * when saved, and formatElement turns it into text through
     * ValuePropertiesUtils.getBooleanOutputText.
     */
    private FormulaField booleanFormatOutputTypeFormula;

    // flags to optimize performance
    private int dependsOnFormula = DEPENDS_UNKNOWN; // whether some of the number properties has a formula attached
    private static final int DEPENDS_UNKNOWN = 0; // not checked yet
    private static final int DEPENDS_NO = 1; // no formula attached
    private static final int DEPENDS_YES = 2; // formulas attached

    private Format decFormat; // cached number format object

    private int dateFlag = DEPENDS_UNKNOWN; // 1 = no date formulas attached; 2 = date formulas found
    private DateFormat dateFormat; // cached date format only in the case "dateFlag=1"
    private int timeFlag = DEPENDS_UNKNOWN; // 1 = no time formulas attached; 2 = time formulas found
    private DateFormat timeFormat; // cached time format only in the case "timeFlag=1"

    /**
     * Created on the first group name request from that call's renderer time zone, resource locale
     * and numeral language, then reused for later calls.
     */
    private GroupNameBuilder dateGroupNameBuilder;
    /**
     * Created the first time a group name value needs a time part, with the same properties object
     * as the date builder of that call.
     */
    private GroupNameBuilder timeGroupNameBuilder;

    /**
     * Default number values keyed by property id, filled once in the static block;
     * initNumberAttributes copies them into fields and printNumberPropertiesXML2 compares against
     * them to skip unchanged values.
     */
    private static final IntPropertyMap DEFAULT_NUMBER_ATTRIBUTES =
        new IntPropertyMap();

    /**
     * Default date values by property id, used by initDateAttributes, setUseSystemDefaultFormat
     * and printDatePropertiesXML2.
     */
    private static final IntPropertyMap DEFAULT_DATE_ATTRIBUTES = new IntPropertyMap();
    /**
     * Default time values by property id, used by initTimeAttributes, setUseSystemDefaultFormat
     * and printTimePropertiesXML2.
     */
    private static final IntPropertyMap DEFAULT_TIME_ATTRIBUTES = new IntPropertyMap();
    /**
     * Holds only the date time separator default, used when deciding whether DateTimeProperties
     * writes that separator.
     */
    private static final IntPropertyMap DEFAULT_DATETIME_ATTRIBUTES = new IntPropertyMap();

    // *************************************************************
    // create the default properties

    static {
        // create the settings properties for the number fields
        DecimalFormatSymbols symbols = new DecimalFormat().getDecimalFormatSymbols();
        // Separator and currency defaults come from the JVM's default locale when the class loads.
        DEFAULT_NUMBER_ATTRIBUTES.put(1029, new Character(symbols.getDecimalSeparator()).toString());
        // Two decimal places by default, consistent with the rounding default stored under 1024.
        DEFAULT_NUMBER_ATTRIBUTES.put(1023, Integer.valueOf(2));
        // Grouping separator of the JVM default locale, turned into a one-character string.
        DEFAULT_NUMBER_ATTRIBUTES.put(1028, new Character(symbols.getGroupingSeparator()).toString());
        // Default rounding of -2 matches the default of two decimal places; the XML stores it plus
        // 11.
        DEFAULT_NUMBER_ATTRIBUTES.put(1024, Integer.valueOf(-2));
        // Rounding mode default 6; the roundingMode field is initialized to the same value, so
        // both agree before any read.
        DEFAULT_NUMBER_ATTRIBUTES.put(2024, Integer.valueOf(6));
        // The thousands separator flag here and the leading zero flag on the next line both
        // default to true.
        DEFAULT_NUMBER_ATTRIBUTES.put(1021, Boolean.TRUE);
        DEFAULT_NUMBER_ATTRIBUTES.put(1022, Boolean.TRUE);
        // Negative type default 1.
        DEFAULT_NUMBER_ATTRIBUTES.put(1020, Integer.valueOf(1));
        // Field clipping is allowed by default.
        DEFAULT_NUMBER_ATTRIBUTES.put(1031, Boolean.TRUE);
        // Currency symbol of the JVM default locale at class load.
        DEFAULT_NUMBER_ATTRIBUTES.put(1030, symbols.getCurrencySymbol());
        // Currency separator default of one space, the same as the currencySeparator field
        // initializer, so an unchanged separator is not saved.
        DEFAULT_NUMBER_ATTRIBUTES.put(1303, " ");
        // Number format type default 4, restored by setUseSystemDefaultFormat(true) and used by
        // initNumberAttributes for non-currency fields.
        DEFAULT_NUMBER_ATTRIBUTES.put(1001040, Integer.valueOf(4));

        // create the settings properties for the Date fields
        DEFAULT_DATE_ATTRIBUTES.put(1041, Integer.valueOf(1));
        // Era type and, on the next line, day of week type both default to 2.
        DEFAULT_DATE_ATTRIBUTES.put(1040, Integer.valueOf(2));
        DEFAULT_DATE_ATTRIBUTES.put(1038, Integer.valueOf(2));
        // Day type and, on the next line, month type both default to 1.
        DEFAULT_DATE_ATTRIBUTES.put(1037, Integer.valueOf(1));
        DEFAULT_DATE_ATTRIBUTES.put(1036, Integer.valueOf(1));
        // Prefix, suffix and day of week separators default to empty strings.
        DEFAULT_DATE_ATTRIBUTES.put(1042, "");
        // The first and second date separators, here and on the next line, default to a hyphen.
        DEFAULT_DATE_ATTRIBUTES.put(1043, "-");
        DEFAULT_DATE_ATTRIBUTES.put(1044, "-");
        DEFAULT_DATE_ATTRIBUTES.put(1045, "");
        DEFAULT_DATE_ATTRIBUTES.put(1046, "");
        // Date format type default 1, restored by setUseSystemDefaultFormat(true).
        DEFAULT_DATE_ATTRIBUTES.put(1039, Integer.valueOf(1));

        // create the settings properties for the Time fields
        DateFormatSymbols symbol = new SimpleDateFormat().getDateFormatSymbols();
        // Hour-minute and minute-second separators both default to a colon.
        DEFAULT_TIME_ATTRIBUTES.put(1054, ":");
        DEFAULT_TIME_ATTRIBUTES.put(1055, ":");
        // AM/PM order default 1.
        DEFAULT_TIME_ATTRIBUTES.put(1050, Integer.valueOf(1));
        // AM/PM defaults are prefixed with a space so that they stand apart from the time digits.
        DEFAULT_TIME_ATTRIBUTES.put(1056, " " + symbol.getAmPmStrings()[0]);
        DEFAULT_TIME_ATTRIBUTES.put(1057, " " + symbol.getAmPmStrings()[1]);
        // Time format type default 3, restored by setUseSystemDefaultFormat(true).
        DEFAULT_TIME_ATTRIBUTES.put(1001039, Integer.valueOf(3));

        // create the properties for the DateTime fields
        DEFAULT_DATETIME_ATTRIBUTES.put(1059, "  ");
    }

    /**
     * Only passes type, renderer and parent to the superclass; the format fields keep their
     * declared initial values until initProperties copies the defaults in.
     */
    AbstractValueElement( int type, RendererBase renderer, Section parent ) {
        super( type, renderer, parent );
    }

    /**
     * Initializes the format properties once.
     */
    final void initProperties() {
        // Runs only once per element, so defaults applied here never overwrite values set or read
        // afterwards.
        if (isInit) {
            return;
        }
        // The value type of the field bound at this moment selects which defaults are applied, and
        // binding another field later does not run this again.
        initFieldProperties();
        isInit = true;
    }

    /**
     * Init attributes for date and number field by using the fields saved default attributes.
     */
    private final void initFieldProperties() {
        // A missing field is handled as type 255, which reaches the default branch and initializes
        // number, date and time attributes together.
        final int type = field != null ? field.valueType : 255;

        switch( type ) {
            // Type 15 takes both date and time defaults, 9 only date, 10 only time, and 6 and 7
            // only number defaults.
            case 15:
                initDateAttributes();
                initTimeAttributes();
                break;
            case 9:
                initDateAttributes();
                break;
            case 10:
                initTimeAttributes();
                break;
            case 6:
            case 7:
                initNumberAttributes();
                break;
            // Value types not listed above, such as 8 or 11, also land here and receive all three
            // default sets.
            default:
                initNumberAttributes();
                initDateAttributes();
                initTimeAttributes();
                break;
        }
    }

    /**
     * Init number attributes
     */
    private final void initNumberAttributes() {
        // use the number fields default properties to init the element
        decimalSeparatorSymbol = DEFAULT_NUMBER_ATTRIBUTES.getStringProperty(1029);
        // The separator and currency defaults were captured from the JVM default locale when the
        // class loaded, not from a renderer; roundingMode, currencySeparator, suppressIfZero,
        // currencyPosition and reverseSignForDisplay are not set here and keep their current
        // values.
        thousandsSeparatorSymbol = DEFAULT_NUMBER_ATTRIBUTES.getStringProperty(1028);
        nDecimalPlaces = DEFAULT_NUMBER_ATTRIBUTES.getIntProperty(1023);
        rounding = DEFAULT_NUMBER_ATTRIBUTES.getIntProperty(1024);
        useThousandsSeparator = DEFAULT_NUMBER_ATTRIBUTES.getBooleanProperty(1021);
        useLeadingZero = DEFAULT_NUMBER_ATTRIBUTES.getBooleanProperty(1022);
        negativeType = DEFAULT_NUMBER_ATTRIBUTES.getIntProperty(1020);
        allowFieldClipping = DEFAULT_NUMBER_ATTRIBUTES.getBooleanProperty(1031);
        currencySymbol = DEFAULT_NUMBER_ATTRIBUTES.getStringProperty(1030);

        // if it is a currency field set the actual number format type to currency
        if( field != null && field.valueType == 7) {
            // A currency field of value type 7 starts with currency symbol type 1 and number
            // format type 6, bypassing setNumberFormatType so the symbol type set here is kept.
            currencySymbolType = 1;
            numberFormatType = 6;
        } else { // initialize the standard number type
            // Other fields leave currencySymbolType unchanged, which is 0 unless something set it
            // before.
            numberFormatType = DEFAULT_NUMBER_ATTRIBUTES.getIntProperty(1001040);
        }
    }

    /**
     * Init the date attributes for the date or datetime element
     */
    private final void initDateAttributes() {
        // dateOrder, yearType, dayOfWeekPosition and dayOfWeekEnclosure are not taken from the map
        // and keep their values, 0 unless set or read.
        dateCalendarType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1041);
        dateEraType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1040);
        dayOfWeekType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1038);
        dayType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1037);
        monthType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1036);
        // The four date separators and the day of week separator are copied as strings, so an
        // empty default stays an empty string rather than null.
        datePrefixSeparator = DEFAULT_DATE_ATTRIBUTES.getStringProperty(1042);
        dateFirstSeparator = DEFAULT_DATE_ATTRIBUTES.getStringProperty(1043);
        dateSecondSeparator = DEFAULT_DATE_ATTRIBUTES.getStringProperty(1044);
        dateSuffixSeparator = DEFAULT_DATE_ATTRIBUTES.getStringProperty(1045);
        dayOfWeekSeparator = DEFAULT_DATE_ATTRIBUTES.getStringProperty(1046);
        dateFormatType = DEFAULT_DATE_ATTRIBUTES.getIntProperty(1039);
    }

    /**
     * Init the time attributes for the time or datetime element
     */
    private final void initTimeAttributes() {
        // timeBase, hourType, minuteType and secondType are not set here and stay 0 unless set or
        // read.
        hourMinuteSeparator = DEFAULT_TIME_ATTRIBUTES.getStringProperty(1054);
        minuteSecondSeparator = DEFAULT_TIME_ATTRIBUTES.getStringProperty(1055);

        amPmOrder = DEFAULT_TIME_ATTRIBUTES.getIntProperty(1050);
        // The AM and PM texts taken here already contain their leading space from the static
        // block.
        amString = DEFAULT_TIME_ATTRIBUTES.getStringProperty(1056);
        pmString = DEFAULT_TIME_ATTRIBUTES.getStringProperty(1057);
        timeFormatType = DEFAULT_TIME_ATTRIBUTES.getIntProperty(1001039);
    }

    // --------------------------------------------------
    // Methods for the AM/PM format options

    /**
     * {@inheritDoc}
     */
    public final String getAmString() {
        return amString;
    }

    /**
     * {@inheritDoc}
     */
    public final void setAmString( String amString ) {
        // Plain AM text; getTimeFormat and getFormatValue pass it with the AM formula to
        // PropertiesUtils.evalStringProperty.
        this.amString = amString;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getAmStringFormula() {
        // Returns not the raw field but the result of PropertyConstants.setPropertyDefault on the
        // stored formula and the current plain value; getTimeFormat tests this result, not the
        // field, against null.
        return PropertyConstants.setPropertyDefault( amStringFormula, getAmString() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setAmStringFormula( FormulaField amStringFormula ) {
        // The formula being replaced is handed to FormulaField.resetOldFormulaReferences before
        // the new one is stored; every public formula setter in this class keeps this order.
        FormulaField.resetOldFormulaReferences( this.amStringFormula );
        // Id 1056 and the label tag the formula; readTimeFormulas and setPropertyFormulaNew route
        // the same id back to this property.
        this.amStringFormula = setPropertyFormulaType( amStringFormula, 1056, "am string" );
    }

    /**
     * {@inheritDoc}
     */
    public final String getPmString() {
        return pmString;
    }

    /**
     * {@inheritDoc}
     */
    public final void setPmString( String pmString ) {
        // Plain PM text with id 1057, default the locale PM marker with a leading space.
        this.pmString = pmString;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getPmStringFormula() {
        // Same wrapping as the AM formula getter, with the PM text as the plain value.
        return PropertyConstants.setPropertyDefault( pmStringFormula, getPmString() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setPmStringFormula( FormulaField pmStringFormula ) {
        FormulaField.resetOldFormulaReferences( this.pmStringFormula );
        // Id 1057 with the label "pm string", which the time block also uses when saving the
        // formula.
        this.pmStringFormula = setPropertyFormulaType( pmStringFormula, 1057, "pm string" );
    }

    /**
     * {@inheritDoc}
     */
    public final void setTimeBase( int timeBase ) {
        // No range check; the value goes unchanged into FormatFactory.createTimeFormat or a
        // TimeValueFormat.
        this.timeBase = timeBase;
    }

    /**
     * {@inheritDoc}
     */
    public final int getTimeBase() {
        return timeBase;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setTimeBaseFormula( FormulaField timeBaseFormula ) {
        FormulaField.resetOldFormulaReferences( this.timeBaseFormula );
        // Id 1049 with the label "time base"; readTimeFormulas case 1049 calls this setter.
        this.timeBaseFormula = setPropertyFormulaType( timeBaseFormula, 1049, "time base" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getTimeBaseFormula() {
        // This wrapped result is what getTimeFormat checks when deciding between a cached and a
        // per-call time format.
        return PropertyConstants.setPropertyDefault( timeBaseFormula, getTimeBase() );
    }

    /**
     * {@inheritDoc}
     */
    public final int getAmPmOrder() {
        return amPmOrder;
    }

    /**
     * {@inheritDoc}
     */
    public final void setAmPmOrder( int amPmOrder ) {
        // AM/PM order code, default 1 through map id 1050; written as AmPmOrder when it differs.
        this.amPmOrder = amPmOrder;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getAmPmOrderFormula() {
        // Wraps the formula with the plain order through PropertyConstants.setPropertyDefault,
        // like the other formula getters.
        return PropertyConstants.setPropertyDefault( amPmOrderFormula, getAmPmOrder() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setAmPmOrderFormula( FormulaField amPmOrderFormula ) {
        FormulaField.resetOldFormulaReferences( this.amPmOrderFormula );
        // Id 1050 with the label "am pm order".
        this.amPmOrderFormula = setPropertyFormulaType( amPmOrderFormula, 1050, "am pm order" );
    }

    /**
     * {@inheritDoc}
     */
    public final void setHourType( int hourType ) {
        // Hour type code with no default map entry; it starts at 0 and is passed unchanged to the
        // time format builders.
        this.hourType = hourType;
    }

    /**
     * {@inheritDoc}
     */
    public final int getHourType() {
        return hourType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setHourTypeFormula( FormulaField hourTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.hourTypeFormula );
        // Id 1051 with the label "hour type".
        this.hourTypeFormula = setPropertyFormulaType( hourTypeFormula, 1051, "hour type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getHourTypeFormula() {
        // Wrapped like the other time formula getters; evaluated in getTimeFormat and
        // getFormatValue against the bound field.
        return PropertyConstants.setPropertyDefault( hourTypeFormula, getHourType() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setMinuteType( int minuteType ) {
        // Minute type code with no default map entry; it starts at 0.
        this.minuteType = minuteType;
    }

    /**
     * {@inheritDoc}
     */
    public final int getMinuteType() {
        return minuteType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setMinuteTypeFormula( FormulaField minuteTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.minuteTypeFormula );
        // Id 1052 with the label "minute type".
        this.minuteTypeFormula = setPropertyFormulaType( minuteTypeFormula, 1052, "minute type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getMinuteTypeFormula() {
        return PropertyConstants.setPropertyDefault( minuteTypeFormula, getMinuteType() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setSecondType( int secondType ) {
        // Second type code with no default map entry; it starts at 0.
        this.secondType = secondType;
    }

    /**
     * {@inheritDoc}
     */
    public final int getSecondType() {
        return secondType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setSecondTypeFormula( FormulaField secondTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.secondTypeFormula );
        // Id 1053 with the label "second type".
        this.secondTypeFormula = setPropertyFormulaType( secondTypeFormula, 1053, "second type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getSecondTypeFormula() {
        return PropertyConstants.setPropertyDefault( secondTypeFormula, getSecondType() );
    }

    /**
     * {@inheritDoc}
     */
    public final String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final void setHourMinuteSeparator( String hourMinuteSeparator ) {
        // Text between hours and minutes, default a colon through id 1054.
        this.hourMinuteSeparator = hourMinuteSeparator;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setHourMinuteSeparatorFormula( FormulaField hourMinuteSeparatorFormula ) {
        FormulaField.resetOldFormulaReferences( this.hourMinuteSeparatorFormula );
        // Id 1054 with the label "hour minute separator".
        this.hourMinuteSeparatorFormula = setPropertyFormulaType( hourMinuteSeparatorFormula, 1054, "hour minute separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getHourMinuteSeparatorFormula() {
        // Wrapped like the other formula getters; a non-null result makes getTimeFormat choose
        // per-call evaluation.
        return PropertyConstants.setPropertyDefault( hourMinuteSeparatorFormula, getHourMinuteSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setMinuteSecondSeparator( String minuteSecondSeparator ) {
        // Text between minutes and seconds, default a colon through id 1055.
        this.minuteSecondSeparator = minuteSecondSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setMinuteSecondSeparatorFormula( FormulaField minuteSecondSeparatorFormula ) {
        FormulaField.resetOldFormulaReferences( this.minuteSecondSeparatorFormula );
        // Id 1055 with the label "minute second separator".
        this.minuteSecondSeparatorFormula = setPropertyFormulaType( minuteSecondSeparatorFormula, 1055, "minute second separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getMinuteSecondSeparatorFormula() {
        // Wrapped like the other formula getters with the plain separator text.
        return PropertyConstants.setPropertyDefault( minuteSecondSeparatorFormula, getMinuteSecondSeparator() );
    }

    // --------------------------------------------------
    // Methods for the date format options

    /**
     * {@inheritDoc}
     */
    public final int getDateFormatType() {
        return dateFormatType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateFormatType( int dateType ) {
        // Any int is accepted; getFormatValue builds a custom date style only for 2 and otherwise
        // passes the type to the group name builder's system format.
        this.dateFormatType = dateType;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateFormatTypeFormula() {
        // getDateFormat tests this wrapped result when deciding dateFlag, while its rebuild path
        // evaluates the raw dateFormatTypeFormula field.
        return PropertyConstants.setPropertyDefault( dateFormatTypeFormula, getDateFormatType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateFormatTypeFormula( FormulaField dateWindowsDefaultTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.dateFormatTypeFormula );
        // Stored under id 1039 with the label "date windows default type", the same slot the
        // deprecated setter below writes.
        this.dateFormatTypeFormula = setPropertyFormulaType( dateWindowsDefaultTypeFormula, 1039, "date windows default type" );
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public final FormulaField getDateWindowsDefaultTypeFormula() {
        // Returns the raw field, without the PropertyConstants.setPropertyDefault wrapping that
        // getDateFormatTypeFormula applies.
        return dateFormatTypeFormula;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    @Deprecated
    public final void setDateWindowsDefaultTypeFormula( FormulaField dateWindowType ) {
        FormulaField.resetOldFormulaReferences( this.dateFormatTypeFormula );
        // Shares field, id and label with setDateFormatTypeFormula, so either setter replaces the
        // same formula.
        this.dateFormatTypeFormula = setPropertyFormulaType( dateWindowType, 1039, "date windows default type" );
    }

    /**
     * {@inheritDoc}
     */
    public int getTimeFormatType() {
        // Unlike most accessors here, the time and number format type accessors are not final and
        // may be overridden by subclasses.
        return timeFormatType;
    }

    /**
     * {@inheritDoc}
     */
    public void setTimeFormatType( int timeType ) {
        // Accepts any int; getFormatValue treats 2 as the custom time style and sends other values
        // to the system format.
        this.timeFormatType = timeType;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getTimeFormatTypeFormula() {
        // Wrapped like the other formula getters with the plain time format type.
        return PropertyConstants.setPropertyDefault( timeFormatTypeFormula, getTimeFormatType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public void setTimeFormatTypeFormula( FormulaField timeFormatTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.timeFormatTypeFormula );
        // Id 1001039 with the label "system default time type".
        this.timeFormatTypeFormula = setPropertyFormulaType( timeFormatTypeFormula, 1001039, "system default time type" );
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberFormatType() {
        // Returns the stored type; the per-call path of getNumberFormat evaluates
        // numberFormatTypeFormula with this value instead.
        return numberFormatType;
    }

    /**
     * {@inheritDoc}
     */
    public void setNumberFormatType(int numberType) {
        // reset the currency symbol type for types other than currency or number; the currency type
        // always gets its own currency symbol type
        if(numberType != 6 && numberType != 2) {
            // Example: setting 6 gives currency symbol type 2, setting 4 gives 0, and setting 2
            // leaves the symbol type unchanged.
            currencySymbolType = 0;
        } else if( numberType == 6 ) {
            currencySymbolType = 2;
        }
        // The type is stored after the symbol type, so callers that want a different symbol type
        // must set it afterwards, as the readers do.
        this.numberFormatType = numberType;
        // Every setter that changes a number property clears the cached format, so the next call
        // rebuilds it.
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getNumberFormatTypeFormula() {
        // Wraps the raw formula with the plain type; getNumberFormat itself tests the raw
        // numberFormatTypeFormula field instead of this getter.
        return PropertyConstants.setPropertyDefault( numberFormatTypeFormula, getNumberFormatType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public void setNumberFormatTypeFormula( FormulaField numberFormatTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.numberFormatTypeFormula );
        // Id 1001040 with the label "system default number type".
        this.numberFormatTypeFormula = setPropertyFormulaType( numberFormatTypeFormula, 1001040, "system default number type" );
        decFormat = null;
        // Attaching or removing a formula also resets the dependency check, so the next format
        // call decides again between a cached and a per-call format.
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public final int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateCalendarType( int calendarType ) {
        // Calendar type code, default 1 through map id 1041.
        this.dateCalendarType = calendarType;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateCalendarTypeFormula() {
        // Wrapped like the other date formula getters; getDateFormat and getFormatValue evaluate
        // it against the bound field.
        return PropertyConstants.setPropertyDefault( dateCalendarTypeFormula, getDateCalendarType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateCalendarTypeFormula( FormulaField calendarTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.dateCalendarTypeFormula );
        // Id 1041 with the label "date calendar type".
        this.dateCalendarTypeFormula = setPropertyFormulaType( calendarTypeFormula, 1041, "date calendar type" );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDateEraType() {
        return dateEraType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateEraType( int eraType ) {
        // Era type code, default 2 through map id 1040.
        this.dateEraType = eraType;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateEraTypeFormula() {
        // Wrapped like the other formula getters with the plain era type.
        return PropertyConstants.setPropertyDefault( dateEraTypeFormula, getDateEraType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateEraTypeFormula( FormulaField eraTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.dateEraTypeFormula );
        // Id 1040 with the label "date era type".
        this.dateEraTypeFormula = setPropertyFormulaType( eraTypeFormula, 1040, "date era type" );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDayType() {
        return dayType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDayType( int dayType ) {
        // Day type code, default 1 through map id 1037.
        this.dayType = dayType;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDayTypeFormula() {
        // Wrapped like the other formula getters with the plain day type.
        return PropertyConstants.setPropertyDefault( dayTypeFormula, getDayType() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDayTypeFormula( FormulaField dayTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.dayTypeFormula );
        // Id 1037 with the label "day type".
        this.dayTypeFormula = setPropertyFormulaType( dayTypeFormula, 1037, "day type" );
    }

    /**
     * {@inheritDoc}
     */
    public final void setMonthType( int monthType ) {
        // Month type code, default 1 through map id 1036.
        this.monthType = monthType;
    }

    /**
     * {@inheritDoc}
     */
    public final int getMonthType() {
        return monthType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setMonthTypeFormula( FormulaField monthTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.monthTypeFormula );
        // Id 1036 with the label "month type".
        this.monthTypeFormula = setPropertyFormulaType( monthTypeFormula, 1036, "month type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getMonthTypeFormula() {
        return PropertyConstants.setPropertyDefault( monthTypeFormula, getMonthType() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setYearType( int yearType ) {
        // Year type code with no default map entry; it starts at 0.
        this.yearType = yearType;
    }

    /**
     * {@inheritDoc}
     */
    public final int getYearType() {
        return yearType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setYearTypeFormula( FormulaField yearTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.yearTypeFormula );
        // Id 1035 with the label "year type".
        this.yearTypeFormula = setPropertyFormulaType( yearTypeFormula, 1035, "year type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getYearTypeFormula() {
        return PropertyConstants.setPropertyDefault( yearTypeFormula, getYearType() );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDayOfWeekPosition( int pos ) {
        // Accepts any int; passed to the date format builders as the day of week position.
        this.dayOfWeekPosition = pos;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDayOfWeekPositionFormula() {
        return PropertyConstants.setPropertyDefault( dayOfWeekPositionFormula, getDayOfWeekPosition() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDayOfWeekPositionFormula( FormulaField newDayOfWeekPosition ) {
        FormulaField.resetOldFormulaReferences( this.dayOfWeekPositionFormula );
        // Id 1047 with the label "day of week position".
        this.dayOfWeekPositionFormula = setPropertyFormulaType( newDayOfWeekPosition, 1047, "day of week position" );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDayOfWeekEnclosure( int enclosure ) {
        // Accepts any int; passed to the date format builders as the day of week enclosure.
        this.dayOfWeekEnclosure = enclosure;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDayOfWeekEnclosureFormula() {
        return PropertyConstants.setPropertyDefault( dayOfWeekEnclosureFormula, getDayOfWeekEnclosure() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDayOfWeekEnclosureFormula( FormulaField newDayOfWeekEnclosure ) {
        FormulaField.resetOldFormulaReferences( this.dayOfWeekEnclosureFormula );
        // Id 1048 with the label "day of week enclosure".
        this.dayOfWeekEnclosureFormula = setPropertyFormulaType( newDayOfWeekEnclosure, 1048, "day of week enclosure" );
    }

    /**
     * {@inheritDoc}
     */
    public final void setDayOfWeekSeparator( String dayOfWeekSeparator ) {
        // Text after the day of week name, default empty through id 1046.
        this.dayOfWeekSeparator = dayOfWeekSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDayOfWeekSeparatorFormula( FormulaField dayOfWeekSeparatorFormula ) {
        FormulaField.resetOldFormulaReferences( this.dayOfWeekSeparatorFormula );
        // Id 1046 with the label "day of week separator".
        this.dayOfWeekSeparatorFormula = setPropertyFormulaType( dayOfWeekSeparatorFormula, 1046, "day of week separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDayOfWeekSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( dayOfWeekSeparatorFormula, getDayOfWeekSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDayOfWeekType(int dayOfWeekType) {
        // Day of week type code, default 2 through map id 1038.
        this.dayOfWeekType = dayOfWeekType;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDayOfWeekTypeFormula() {
        return PropertyConstants.setPropertyDefault(dayOfWeekTypeFormula, getDayOfWeekType());
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDayOfWeekTypeFormula(FormulaField dayOfWeekTypeFormula) {
        FormulaField.resetOldFormulaReferences( this.dayOfWeekTypeFormula );
        // Id 1038 with the label "day of week type".
        this.dayOfWeekTypeFormula = setPropertyFormulaType( dayOfWeekTypeFormula, 1038, "day of week type" );
    }

    /**
     * {@inheritDoc}
     */
    public final int getDateOrder() {
        return dateOrder;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateOrder( int dateOrder ) {
        // Values outside 0 to 2 are ignored silently and the old order is kept.
        if( dateOrder >= 0 && dateOrder <= 2 ) {
            // Example: setDateOrder(3) keeps the previous order, while the XML readers assign
            // parsed values directly without this range check.
            this.dateOrder = dateOrder;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateOrderFormula() {
        return PropertyConstants.setPropertyDefault( dateOrderFormula, getDateOrder() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateOrderFormula( FormulaField dateOrderFormula ) {
        FormulaField.resetOldFormulaReferences( this.dateOrderFormula );
        // Id 1034 with the label "date order".
        this.dateOrderFormula = setPropertyFormulaType( dateOrderFormula, 1034, "date order" );
    }

    /**
     * {@inheritDoc}
     */
    public final String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }


    /**
     * {@inheritDoc}
     */
    public final void setDatePrefixSeparator( String datePrefixSeparator ) {
        // Text placed before the date, default empty through id 1042.
        this.datePrefixSeparator = datePrefixSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDatePrefixSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( datePrefixSeparatorFormula, getDatePrefixSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDatePrefixSeparatorFormula( FormulaField newZeroSeparator ) {
        FormulaField.resetOldFormulaReferences( this.datePrefixSeparatorFormula );
        // Id 1042, but labelled "date zero separator", the same label the date block uses when
        // saving this formula.
        this.datePrefixSeparatorFormula = setPropertyFormulaType( newZeroSeparator, 1042, "date zero separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateFirstSeparator( String dateFirstSeparator ) {
        // Text between the first and second date parts, default a hyphen through id 1043.
        this.dateFirstSeparator = dateFirstSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateFirstSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( dateFirstSeparatorFormula, getDateFirstSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateFirstSeparatorFormula( FormulaField firstSeparator ) {
        FormulaField.resetOldFormulaReferences( this.dateFirstSeparatorFormula );
        // Id 1043 with the label "date first separator".
        this.dateFirstSeparatorFormula = setPropertyFormulaType( firstSeparator, 1043, "date first separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateSecondSeparator( String dateSecondSeparator ) {
        // Text between the second and third date parts, default a hyphen through id 1044.
        this.dateSecondSeparator = dateSecondSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateSecondSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( dateSecondSeparatorFormula, getDateSecondSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateSecondSeparatorFormula( FormulaField newSecondSeparator ) {
        FormulaField.resetOldFormulaReferences( this.dateSecondSeparatorFormula );
        // Id 1044 with the label "date second separator".
        this.dateSecondSeparatorFormula = setPropertyFormulaType( newSecondSeparator, 1044, "date second separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateSuffixSeparator( String dateThirdSeparator ) {
        // Text after the date, default empty through id 1045.
        this.dateSuffixSeparator = dateThirdSeparator;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateSuffixSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( dateSuffixSeparatorFormula, getDateSuffixSeparator() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateSuffixSeparatorFormula( FormulaField newSuffixSeparator ) {
        FormulaField.resetOldFormulaReferences( this.dateSuffixSeparatorFormula );
        // Id 1045, labelled "date third separator" to match the XML attribute DateThirdSeparator.
        this.dateSuffixSeparatorFormula = setPropertyFormulaType( newSuffixSeparator, 1045, "date third separator" );
    }


    /**
     * {@inheritDoc}
     */
    public final void setDateTimeOrder( int order ) {
        // No range check here, unlike setDateOrder; formatElement handles only the codes 0 to 3
        // from ValuePropertiesUtils.evalDateTimeOrder.
        this.dateTimeOrder = order;
    }

    /**
     * {@inheritDoc}
     */
    public final int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateTimeOrderFormula( FormulaField order ) {
        FormulaField.resetOldFormulaReferences( this.dateTimeOrderFormula );
        // Id 1058 with the label "date time order"; readDateTimeFormulas calls this for id 1058.
        this.dateTimeOrderFormula = setPropertyFormulaType( order, 1058, "date time order" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateTimeOrderFormula() {
        return PropertyConstants.setPropertyDefault( dateTimeOrderFormula, getDateTimeOrder() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setDateTimeSeparator( String separator ) {
        // Text placed between date and time when both are shown, default two spaces.
        this.dateTimeSeparator = separator;
    }

    /**
     * {@inheritDoc}
     */
    public final String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDateTimeSeparatorFormula( FormulaField separator ) {
        FormulaField.resetOldFormulaReferences( this.dateTimeSeparatorFormula );
        // Id 1059 with the label "date time separator".
        this.dateTimeSeparatorFormula = setPropertyFormulaType( separator, 1059, "date time separator" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDateTimeSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( dateTimeSeparatorFormula, getDateTimeSeparator() );
    }

    // --------------------------------------------------
    // Methods for the boolean format options

    /**
     * {@inheritDoc}
     */
    public final int getBooleanFormatOutputType() {
        return booleanFormatOutputType;
    }

    /**
     * {@inheritDoc}
     */
    public final void setBooleanFormatOutputType( int type ) {
        // Boolean output type code, default taken from the inherited defaultAttributes under id
        // 1060.
        this.booleanFormatOutputType = type;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setBooleanFormatOutputTypeFormula( FormulaField booleanFormatOutputFormula ) {
        FormulaField.resetOldFormulaReferences( this.booleanFormatOutputTypeFormula );
        // Id 1060 with the label "boolean output type".
        this.booleanFormatOutputTypeFormula = setPropertyFormulaType( booleanFormatOutputFormula, 1060, "boolean output type" );
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getBooleanFormatOutputTypeFormula() {
        // Wrapped with the plain output type, like the other formula getters.
        return PropertyConstants.setPropertyDefault( booleanFormatOutputTypeFormula, getBooleanFormatOutputType() );
    }

    // --------------------------------------------------------

    public int getCurrencyPosition() {
        // Plain currency position; the per-call number path evaluates its formula with this value.
        return currencyPosition;
    }

    /**
     * {@inheritDoc}
     */
    public final void setCurrencyPosition( int currencyTypePosition ) {
        // Plain number setters clear decFormat but leave dependsOnFormula, because the set of
        // attached formulas has not changed.
        this.currencyPosition = currencyTypePosition;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getCurrencyPositionFormula() {
        return PropertyConstants.setPropertyDefault( currencyPositionFormula, getCurrencyPosition() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setCurrencyPositionFormula( FormulaField currencyTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.currencyPositionFormula );
        // Id 1027 with the label "currency position".
        this.currencyPositionFormula = setPropertyFormulaType( currencyTypeFormula, 1027, "currency position" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public void setCurrencySymbol( String currencySymbol ) {
        // Not final; clears decFormat so the next cached number format uses the new symbol.
        this.currencySymbol = currencySymbol;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setCurrencySymbolFormula( FormulaField currencySymbolFormula ) {
        FormulaField.resetOldFormulaReferences( this.currencySymbolFormula );
        // Id 1030 with the label "currency symbol".
        this.currencySymbolFormula = setPropertyFormulaType( currencySymbolFormula, 1030, "currency symbol" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getCurrencySymbolFormula() {
        return PropertyConstants.setPropertyDefault( currencySymbolFormula, getCurrencySymbol() );
    }

    /**
     * {@inheritDoc}
     */
    public void setCurrencySymbolType( int type ) {

        // Unlike setNumberFormatType, this leaves the number format type as it is; the name-based
        // reader switches the type first and then calls this.
        this.currencySymbolType = type;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrencySymbolType() {
        return currencySymbolType;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setCurrencySymbolTypeFormula( FormulaField symbolTypeFormula ) {
        FormulaField.resetOldFormulaReferences( this.currencySymbolTypeFormula );
        // Id 1025 with the label "currency symbol type".
        this.currencySymbolTypeFormula = setPropertyFormulaType( symbolTypeFormula, 1025, "currency symbol type" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getCurrencySymbolTypeFormula() {
        return PropertyConstants.setPropertyDefault( currencySymbolTypeFormula, getCurrencySymbolType() );
    }

    /**
     * {@inheritDoc}
     */
    public final void setUseOneCurrencySymbolPerPage( boolean use ) {
        // Also resets dependsOnFormula, because the plain flag itself, not only its formula,
        // decides whether getNumberFormat caches.
        this.useOneCurrencySymbolPerPage = use;
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean getUseOneCurrencySymbolPerPage() {
        return useOneCurrencySymbolPerPage;
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setUseOneCurrencySymbolPerPageFormula( FormulaField useOneCurrencySymbolPerPageFormula ) {
        FormulaField.resetOldFormulaReferences( this.useOneCurrencySymbolPerPageFormula );
        // Id 1026 with the label "use one currency symbol per page".
        this.useOneCurrencySymbolPerPageFormula = setPropertyFormulaType( useOneCurrencySymbolPerPageFormula, 1026, "use one currency symbol per page" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
        // Wraps the formula with the plain flag; the package-level
        // getUseOneCurrencySymbolPerPage(RendererBase) evaluates the raw field instead.
        return PropertyConstants.setPropertyDefault( useOneCurrencySymbolPerPageFormula, getUseOneCurrencySymbolPerPage() );
    }

    //--------------------------------------------------------

    public final int getNDecimalPlaces() {
        return nDecimalPlaces;
    }

    /**
     * {@inheritDoc}
     */
    public final void setNDecimalPlaces( int digits ) {
        // Any int is stored; setField later forces 0 if a field of type 10 is bound.
        this.nDecimalPlaces = digits;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getNDecimalPlacesFormula() {
        return PropertyConstants.setPropertyDefault( nDecimalPlacesFormula, getNDecimalPlaces() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setNDecimalPlacesFormula( FormulaField numberOfDigitsFormula ) {
        FormulaField.resetOldFormulaReferences( this.nDecimalPlacesFormula );
        // Id 1023 with the label "n decimal places".
        this.nDecimalPlacesFormula = setPropertyFormulaType( numberOfDigitsFormula, 1023, "n decimal places" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    public final String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    /**
     * {@inheritDoc}
     */
    public final void setDecimalSeparatorSymbol( String symbol ) {
        // The decimal separator is a String, so more than one character may be stored.
        this.decimalSeparatorSymbol = symbol;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getDecimalSeparatorSymbolFormula() {
        return PropertyConstants.setPropertyDefault( decimalSeparatorSymbolFormula, getDecimalSeparatorSymbol() );
    }

    /**
     * {@inheritDoc}
     */
    // set the formula and the tag id for the formula
    public final void setDecimalSeparatorSymbolFormula( FormulaField decimalSeparatorFormula ) {
        FormulaField.resetOldFormulaReferences( this.decimalSeparatorSymbolFormula );
        // Id 1029 with the label "decimal separators symbol".
        this.decimalSeparatorSymbolFormula = setPropertyFormulaType( decimalSeparatorFormula, 1029, "decimal separators symbol" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
     }

    /**
     * {@inheritDoc}
     */
    public final void setReverseSignForDisplay( boolean reverse ) {
        // Stored and passed to FormatFactory; clearing decFormat makes the next cached format pick
        // it up.
        this.reverseSignForDisplay = reverse;
        decFormat = null;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    /**
     * {@inheritDoc}
     */
    public final FormulaField getReverseSignForDisplayFormula() {
        return PropertyConstants.setPropertyDefault( reverseSignForDisplayFormula, isReverseSignForDisplay() );
     }

    /**
     * {@inheritDoc}
     */
    public final void setReverseSignForDisplayFormula( FormulaField reverseSignFormula ) {
        FormulaField.resetOldFormulaReferences( this.reverseSignForDisplayFormula );
        // Id 1032 with the label "use reverse sign for display".
        this.reverseSignForDisplayFormula = setPropertyFormulaType( reverseSignFormula, 1032, "use reverse sign for display" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    /**
     * Sets the time, number and date format types either to the system default types or to the
     * custom format type.
     *
     * @param useDefault
     *            true to use the system default types, false for the custom format type
     */
    final void setUseSystemDefaultFormat( boolean useDefault ) {
        // True restores the default type for time, date and number; false sets all three to 2, the
        // custom type.
        if( useDefault ) {
            // Example: true restores time type 3, date type 1 and number type 4 from the default
            // maps.
            timeFormatType  = DEFAULT_TIME_ATTRIBUTES.getIntProperty( 1001039 );
            dateFormatType  = DEFAULT_DATE_ATTRIBUTES.getIntProperty( 1039 );
            numberFormatType = DEFAULT_NUMBER_ATTRIBUTES.getIntProperty( 1001040 );
        } else {
            timeFormatType  = 2;
            dateFormatType  = 2;
            numberFormatType = 2;
        }
    }

    /**
     * Suppressing zero also clears decFormat, since the flag is one of the arguments the cached
     * format was built from.
     */
    @Override
    public final void setSuppressIfZero( boolean b ) {
        this.suppressIfZero = b;
        decFormat = null;
    }

    @Override
    public final boolean getSuppressIfZero() {
        return suppressIfZero;
    }

    @Override
    public final void setSuppressIfZeroFormula( FormulaField suppressIfZeroFormula ) {
        FormulaField.resetOldFormulaReferences( this.suppressIfZeroFormula );
        // Id 1019 with the label "suppress if zero".
        this.suppressIfZeroFormula = setPropertyFormulaType( suppressIfZeroFormula, 1019, "suppress if zero" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    @Override
    public final FormulaField getSuppressIfZeroFormula() {
        return PropertyConstants.setPropertyDefault( suppressIfZeroFormula, getSuppressIfZero() );
    }

    /**
     * Both readers and the public setter reach this flag; only this setter and the name-based
     * reader clear decFormat.
     */
    @Override
    public final void setUseThousandsSeparator( boolean b ) {
        this.useThousandsSeparator = b;
        decFormat = null;
    }

    @Override
    public final boolean getUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    @Override
    public final void setUseThousandsSeparatorFormula( FormulaField useThousandsSeparatorFormula ) {
        FormulaField.resetOldFormulaReferences( this.useThousandsSeparatorFormula );
        // Id 1021 with the label "use thousand separators".
        this.useThousandsSeparatorFormula = setPropertyFormulaType( useThousandsSeparatorFormula, 1021, "use thousand separators" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    @Override
    public final FormulaField getUseThousandsSeparatorFormula() {
        return PropertyConstants.setPropertyDefault( useThousandsSeparatorFormula, getUseThousandsSeparator() );
    }

    /**
     * Any String is accepted, including an empty one.
     */
    @Override
    public final void setThousandsSeparatorSymbol( String separator ) {
        this.thousandsSeparatorSymbol = separator;
        decFormat = null;
    }

    @Override
    public final String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    @Override
    public final void setThousandsSeparatorSymbolFormula( FormulaField thousandsSeparatorSymbolFormula ) {
        FormulaField.resetOldFormulaReferences( this.thousandsSeparatorSymbolFormula );
        // Id 1028 with the label "thousand separators symbol".
        this.thousandsSeparatorSymbolFormula = setPropertyFormulaType( thousandsSeparatorSymbolFormula, 1028, "thousand separators symbol" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    @Override
    public final FormulaField getThousandsSeparatorSymbolFormula() {
        return PropertyConstants.setPropertyDefault( thousandsSeparatorSymbolFormula, getThousandsSeparatorSymbol() );
    }

    /**
     * Deprecated alias that stores the value as is, the same representation setRounding uses.
     */
    @Override
    @Deprecated
    public final void setRoundingDigits( int digits ) {
        rounding = digits;
    }

    @Override
    @Deprecated
    public final int getRoundingDigits() {
        return rounding;
    }

    @Override
    @Deprecated
    public final void setRoundingType( int round ) {
        // The deprecated rounding type is offset by 11 from the stored rounding, e.g. rounding
        // type 9 stores rounding -2, and getRoundingType adds the 11 back.
        this.rounding = round - 11;
    }

    @Override
    @Deprecated
    public final int getRoundingType() {
        // Example: a stored rounding of 0 is reported as 11.
        return rounding + 11;
    }

    @Override
    public void setRounding( int round ) {
        // Stored without offset; getRoundingDigits negates it before and after formula evaluation.
        this.rounding = round;
        decFormat = null;
    }

    @Override
    public int getRounding() {
        return rounding;
    }

    @Override
    public void setRoundingFormula( FormulaField r ) {
        FormulaField.resetOldFormulaReferences( roundingFormula );
        // Id 1024 with the label "rounding type", the label the number block also uses when
        // saving.
        roundingFormula = setPropertyFormulaType( r, 1024, "rounding type" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    @Override
    public FormulaField getRoundingFormula() {
        return PropertyConstants.setPropertyDefault( roundingFormula, getRounding() );
    }

    /**
     * Deprecated alias that delegates, so the replaced formula, the cache and the dependency flag
     * are handled as in setRoundingFormula.
     */
    @Override
    @Deprecated
    public final void setRoundingTypeFormula( FormulaField r ) {
        setRoundingFormula( r );
    }

    @Override
    @Deprecated
    public final FormulaField getRoundingTypeFormula() {
        return getRoundingFormula();
    }

    /**
     * Rounding mode code, default 6; the id-based and name-based readers assign it directly.
     */
    @Override
    public final void setRoundingMode(int r) {
        this.roundingMode = r;
        decFormat = null;
    }

    @Override
    public final int getRoundingMode() {
        return roundingMode;
    }

    @Override
    public final void setRoundingModeFormula( FormulaField formula ) {
        FormulaField.resetOldFormulaReferences( roundingModeFormula );
        // Id 2024 with the label "rounding mode".
        this.roundingModeFormula = setPropertyFormulaType( formula, 2024, "rounding mode" );

        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    @Override
    public final FormulaField getRoundingModeFormula() {
        return PropertyConstants.setPropertyDefault( roundingModeFormula, getRoundingMode() );
    }

    //--------------------------------------------------------

    public void setNegativeType( int newNegativeType ) {
        // Not final, like the other negative type accessors; clears decFormat.
        this.negativeType = newNegativeType;
        decFormat = null;
    }

    public int getNegativeType() {
        return negativeType;
    }

    public void setNegativeTypeFormula( FormulaField newNegativeTypeFormula ) {
        FormulaField.resetOldFormulaReferences( negativeTypeFormula );
        // Id 1020 with the label "negative type".
        negativeTypeFormula = setPropertyFormulaType( newNegativeTypeFormula, 1020, "negative type" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    public FormulaField getNegativeTypeFormula() {
        return PropertyConstants.setPropertyDefault( negativeTypeFormula, getNegativeType() );
    }

    //--------------------------------------------------------

    public final void setUseLeadingZero( boolean newLZFlag ) {
        // Clears decFormat so the next cached number format reflects the flag.
        this.useLeadingZero = newLZFlag;
        decFormat = null;
    }

    public final boolean getUseLeadingZero() {
        return useLeadingZero;
    }

    public final void setUseLeadingZeroFormula( FormulaField newLZFormula ) {
        FormulaField.resetOldFormulaReferences( this.useLeadingZeroFormula );
        // Id 1022 with the label "use leading zero".
        this.useLeadingZeroFormula = setPropertyFormulaType( newLZFormula, 1022, "use leading zero" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    public final FormulaField getUseLeadingZeroFormula() {
        return PropertyConstants.setPropertyDefault( useLeadingZeroFormula, getUseLeadingZero() );
    }

    //--------------------------------------------------------

    @Override
    public final void setZeroValueString( String s ) {
        // Passed to FormatFactory.createNumberFormat on both number paths; null means no zero
        // value string and nothing is saved.
        zeroValueString = s;
    }

    @Override
    public final String getZeroValueString() {
        return zeroValueString;
    }

    @Override
    public final void setNumeralLanguage( int numeralLanguage ) {
        // Any value other than -1 replaces the renderer's numeral language in the number, date and
        // time formats and in the group name path, and is saved as NumeralLanguage.
        this.numeralLanguage = numeralLanguage;
    }

    @Override
    public final int getNumeralLanguage() {
        return numeralLanguage;
    }

    //--------------------------------------------------------
    // field clipping

    public final void setAllowFieldClipping( boolean newFlag ) {
        // Stored as given; saved as AllowFieldClipping when it differs from the default true.
        this.allowFieldClipping = newFlag;
    }

    public final boolean isAllowFieldClipping() {
        return allowFieldClipping;
    }

    public final void setAllowFieldClippingFormula( FormulaField newFormula ) {
        FormulaField.resetOldFormulaReferences( this.allowFieldClippingFormula );
        // Id 1031 with the label "allow field clipping".
        this.allowFieldClippingFormula = setPropertyFormulaType( newFormula, 1031, "allow field clipping" );
    }

    public final FormulaField getAllowFieldClippingFormula() {
        return PropertyConstants.setPropertyDefault( allowFieldClippingFormula, isAllowFieldClipping() );
    }

    @Override
    public final String getCurrencySeparator() {
        return currencySeparator;
    }

    @Override
    public final void setCurrencySeparator( String currencySeparator ) {
        // Clears decFormat because the separator is one of the cached format's inputs.
        this.currencySeparator = currencySeparator;
        decFormat = null;
    }

    @Override
    public final FormulaField getCurrencySeparatorFormula() {
        // Unlike the other formula getters, this one returns the raw formula with no default
        // attached.
        return currencySeparatorFormula;
    }

    @Override
    public final void setCurrencySeparatorFormula( FormulaField formula ) {
        FormulaField.resetOldFormulaReferences( currencySeparatorFormula );
        // Id 1303 with the label "currency separator".
        this.currencySeparatorFormula = setPropertyFormulaType( formula, 1303, "currency separator" );
        decFormat = null;
        dependsOnFormula = DEPENDS_UNKNOWN;
    }

    //--------------------------------------------------------

    /**
     * Formats the value with the format properties of this element.
     *
     * @param renderer the renderer
     * @param value the value to format
     * @return the formatted text
     */
    String formatElement( RendererBase renderer, Object value ) {
        // Convert one element array to the value
        if( value instanceof Object[] ) {
            Object[] arr = (Object[])value;
            // A one-element array is unwrapped to its first element; an empty array yields an
            // empty string, and any further elements are ignored.
            if( arr.length > 0 ) {
                value = arr[0];
            } else {
                return ""; // empty array
            }
        }

        // check for null value
        if( value == null ) {
            // Null, and the empty array above, give an empty string; after that the runtime type
            // picks the branch: Number, Date, byte[], Boolean, FormulaRange, and String.valueOf
            // for anything else.
            return "";
        }

        // --------------------------------------------------
        // object to text conversions

        // check for number formatting
        if( value instanceof Number ) {
            // Only the zero and NaN checks use this double; the format receives the original
            // Number object or the +0.0 replacement.
            double number = ((Number)value).doubleValue();

            // We replace -0.0 by +0.0, otherwise the zero would be formatted with the negative format.
            if( (number == 0) && (Double.doubleToLongBits(number) != 0L) ) {
                // Normalizes -0.0 to +0.0: a negative zero has a nonzero bit pattern, and without
                // this swap it would be formatted with the negative format, e.g. "(0.00)" or
                // "-0.00".
                value = new Double(0.0D);
                number = 0.0d;
            }

            // If the number is zero and Suppress if 0 is set
            if( (ValuePropertiesUtils.evalSuppressIfZero(this) && number == 0.0d) ||
                // Special handling for not a number.
                Double.isNaN(number)) {
                // NaN always gives an empty string, whatever the suppress setting.
                return "";
            }

            // getNumberFormat returns the cached format or a freshly built one, depending on
            // dependsOnFormula.
            return getNumberFormat().format(value);
        }

        // check for date formatting
        if( value instanceof Date ) {
            // The order is evaluated before the group name check, so both the group name path and
            // the switch below use the same value.
            final int order = ValuePropertiesUtils.evalDateTimeOrder( this );
            // replace the content with the group name if the field is a group name field
            if( getType() == 36 && getField().getType() == 12) {
                // An element of type 36 whose field has type 12 takes the group name path,
                // formatted for the group's section instead of by the date and time formats below.
                return getGroupNameValue( renderer, order, value );
            }

            // Time and java.sql.Date values are formatted as time or date only
            if( value instanceof Time ) {
                // java.sql.Time and java.sql.Date extend java.util.Date and are checked before the
                // order switch, so their kind wins over the order.
                return getTimeFormat(renderer).format(value);
            } else if( value instanceof java.sql.Date ) {
                return getDateFormat(renderer).format(value);
            }
            // Order 0 gives date, separator, time; 1 gives time, separator, date; 2 date only; 3
            // time only. Any other order falls through and the value is formatted further below.
            switch( order ) {
                // Example with order 0 and the default separator: date text, two spaces, then time
                // text.
                case 0:
                    return getDateFormat(renderer).format(value)
                        + ValuePropertiesUtils.evalDateTimeSeparator( this )
                        + getTimeFormat(renderer).format(value);
                case 1:
                    return getTimeFormat(renderer).format(value)
                        + ValuePropertiesUtils.evalDateTimeSeparator( this )
                        + getDateFormat(renderer).format(value);
                case 2:
                    return getDateFormat(renderer).format(value);
                case 3:
                    return getTimeFormat(renderer).format(value);
                default:
                    break;
            }
        }

        if( value instanceof byte[] ) {
            // Byte arrays are decoded with the platform default charset.
            return new String((byte[])value);
        }

        if( value instanceof Boolean ) {
            int type = ValuePropertiesUtils.evalBooleanFormatType( this );
            // The text comes from the renderer's resource locale and the evaluated output type.
            return ValuePropertiesUtils.getBooleanOutputText( renderer.ressourceLocale, type, (Boolean)value );
        }

        if( value instanceof FormulaRange ) {
            FormulaRange formulaRange = (FormulaRange)value;
            // Date ranges first try the formula utilities' special range text; only a null result
            // falls back to the generic "from to to" form.
            if (formulaRange.from instanceof Date && formulaRange.to instanceof Date) {
                String asSpecialDateRangeString = renderer.getFormula().getFormulaUtils().asSpecialDateRangeString(formulaRange);
                if( asSpecialDateRangeString != null) {
                    return asSpecialDateRangeString;
                }
            }
            // The bounds are formatted recursively with this element's own properties, so numeric
            // or date bounds get the same format as single values.
            final String from = formatElement(renderer, formulaRange.getFrom());
            // Each bound goes through the full formatElement, so a null bound becomes an empty
            // string.
            final String to = formatElement(renderer, formulaRange.getTo());

            // An underscore marks an excluded bound: a range that excludes both ends renders as "a
            // _to_ b", while one that includes both renders as "a to b".
            final String rangeString = (formulaRange.isLowLimitIncluded() ? " " : " _")
                + "to"
                + (formulaRange.isHighLimitIncluded() ? " " : "_ ");

            // Example: an inclusive 1 to 5 range gives "1 to 5", and one excluding only the low
            // end gives "1 _to 5".
            return from + rangeString + to;
        }

        // Any other type, including a plain Date with an order outside 0 to 3, ends here as
        // String.valueOf.
        return String.valueOf( value );
    }

    /**
     * Get the group name text for the value of a group field
     *
     * @param renderer
     *            the renderer
     * @param order
     *            the order of the date/time columns
     * @param value
     *            the value for the group field
     * @return the string value for the value
     */
    private String getGroupNameValue( final RendererBase renderer, int order, final Object value ) {

        // The group's getSectionWillBePrinted value is the section type that both builders format
        // against.
        final int sectionType = getField().getGroup().getSectionWillBePrinted();
        // -1 selects the renderer's numeral language.
        final int numeralLanguage = getNumeralLanguage() == -1 ? renderer.getNumeralLanguage() : getNumeralLanguage();
        // The properties object is built on every call but only used when a builder is created.
        final FormatingProperties properties = new FormatingProperties(renderer.getTimeZone(), renderer.ressourceLocale, numeralLanguage);

        if (dateGroupNameBuilder == null) {
            dateGroupNameBuilder = new GroupNameBuilder(properties);
        }

        // be sure that the date and time are converted when the date is a time field object
        if (value instanceof Time) {
	        // A Time value is always treated as time only and a java.sql.Date as date only,
	        // overriding the order passed in.
	        order = 3;
        }
        if (value instanceof java.sql.Date) {
	        order = 2;
        }

        // a date only field or date only section
        if( order == 2|| GroupNameBuilder.isDateOnly(sectionType) ) {
            // The date-only path returns before the time builder is ever created.
            return getFormatValue(sectionType, true, value);
        }

        // a date time section and a date time or a time value
        if( timeGroupNameBuilder == null) {
            // Reached for order 0, 1 or 3, and for any other order code too.
            timeGroupNameBuilder = new GroupNameBuilder(properties);
        }

        // a time value
        if( order == 3) {
            // A time value uses only the time builder and the time settings.
            return getFormatValue(sectionType, false, value);
        }

        // a date time value
        final String datestring = getFormatValue(sectionType, true, value);
        // For a full date time both parts are formatted separately and joined with the evaluated
        // separator; order 1 gives time, separator, date.
        final String timestring = getFormatValue(sectionType, false, value);
        final String separator = ValuePropertiesUtils.evalDateTimeSeparator( this );
        if( order == 0) {
            return datestring + separator + timestring;
        } else if( order == 1) {
            return timestring + separator + datestring;
        }
        // Reached only when the order is not 0 to 3.
        return "null";
    }

    /**
     * Get the formatted group name value for a date or time value of a group field.
     *
     * @param sectionType
     *            the group section type
     * @param isDateType
     *            true if the value the date;time value otherwise
     * @param value
     *            the date/time value
     * @return the string representation of the value for the date/time value
     */
    private String getFormatValue( int sectionType, final boolean isDateType, final Object value ) {
        if( isDateType ) {
            // Starts from the plain type and replaces it with the evaluated formula result when
            // the wrapped formula getter returns non-null.
            int dType = getDateFormatType();
            // The type getters return a default-valued formula, so this branch runs only when a
            // formula is present in a form that evaluation can use.
            if( getDateFormatTypeFormula() != null) {
                dType = PropertiesUtils.evalIntegerProperty( getDateFormatTypeFormula(), getDateFormatType(), field );
            }
            // build custom style
            if( dType == 2) {
                // Custom style: every date setting is evaluated against the bound field and packed
                // into a DateValueFormat for the builder.
                int dateOrder = PropertiesUtils.evalIntegerProperty( getDateOrderFormula(), getDateOrder(), field );
                int yearType = PropertiesUtils.evalIntegerProperty( getYearTypeFormula(), getYearType(), field );
                int monthType = PropertiesUtils.evalIntegerProperty( getMonthTypeFormula(), getMonthType(), field );
                int dayType = PropertiesUtils.evalIntegerProperty( getDayTypeFormula(), getDayType(), field );
                int dayOfWeekType = PropertiesUtils.evalIntegerProperty( getDayOfWeekTypeFormula(), getDayOfWeekType(), field );
                int eraType = PropertiesUtils.evalIntegerProperty( getDateEraTypeFormula(), getDateEraType(), field );
                int calendarType = PropertiesUtils.evalIntegerProperty( getDateCalendarTypeFormula(), getDateCalendarType(), field );
                String zeroSeparator = PropertiesUtils.evalStringProperty( getDatePrefixSeparatorFormula(), getDatePrefixSeparator(), field );
                String firstSeparator = PropertiesUtils.evalStringProperty( getDateFirstSeparatorFormula(), getDateFirstSeparator(), field );
                String secondSeparator = PropertiesUtils.evalStringProperty( getDateSecondSeparatorFormula(), getDateSecondSeparator(), field );
                String thirdSeparator = PropertiesUtils.evalStringProperty( getDateSuffixSeparatorFormula(), getDateSuffixSeparator(), field );
                String dayOfWeekSeparator = PropertiesUtils.evalStringProperty( getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), field );
                int dayOfWeekPosition = PropertiesUtils.evalIntegerProperty( getDayOfWeekPositionFormula(), getDayOfWeekPosition(), field );
                int dayOfWeekEnclosure = PropertiesUtils.evalIntegerProperty( getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), field );
                DateValueFormat formatDef = new DateValueFormat( dType, dateOrder, yearType, monthType, dayType, dayOfWeekType, eraType,
                    calendarType, zeroSeparator, firstSeparator, secondSeparator, thirdSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure );
                // The date builder applies the custom definition for the given section type.
                return dateGroupNameBuilder.getCustomFormatValue( sectionType, formatDef, value );
            }
            // Any other type goes to the builder's system format together with the isDateType
            // flag.
            return dateGroupNameBuilder.getSystemFormatValue( sectionType, dType, isDateType, value );
        }

        // time section
        int tType = getTimeFormatType();
        // Same pattern as the date branch: the plain time type is replaced by the formula result
        // when the wrapped getter is non-null.
        if( getTimeFormatTypeFormula() != null) {
            tType = PropertiesUtils.evalIntegerProperty( getTimeFormatTypeFormula(), getTimeFormatType(), field );
        }
        // build custom style
        if( tType == 2 ) {
            // Custom time style: each time setting is evaluated against the bound field and packed
            // into a TimeValueFormat.
            int timeBase = PropertiesUtils.evalIntegerProperty( getTimeBaseFormula(), getTimeBase(), field );
            int aMOrder = PropertiesUtils.evalIntegerProperty( getAmPmOrderFormula(), getAmPmOrder(), field );
            int hourType = PropertiesUtils.evalIntegerProperty( getHourTypeFormula(), getHourType(), field );
            int minuteType = PropertiesUtils.evalIntegerProperty( getMinuteTypeFormula(), getMinuteType(), field );
            int secondType = PropertiesUtils.evalIntegerProperty( getSecondTypeFormula(), getSecondType(), field );
            String hourSeparator = PropertiesUtils.evalStringProperty( getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), field );
            String minuteSeparator = PropertiesUtils.evalStringProperty( getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), field );
            String amString = PropertiesUtils.evalStringProperty( getAmStringFormula(), getAmString(), field );
            String pmString = PropertiesUtils.evalStringProperty( getPmStringFormula(), getPmString(), field );

            TimeValueFormat formatDef = new TimeValueFormat( tType, timeBase, aMOrder, hourType, minuteType, secondType,
                hourSeparator, minuteSeparator, amString, pmString );
            return timeGroupNameBuilder.getCustomFormatValue( sectionType, formatDef, value );
        }
        // Non-custom time types use the builder's system format.
        return timeGroupNameBuilder.getSystemFormatValue( sectionType, tType, isDateType, value );
    }

    /**
     * Builds the Format for Number values. After a formula change the first call scans all number
     * formulas into dependsOnFormula. DEPENDS_NO builds one Format kept in decFormat, while
     * DEPENDS_YES evaluates each property against the current field and returns a new Format each
     * call.
     */
    private final Format getNumberFormat() {
        // The cached number format is reused only when no number property formula is attached;
        // with formulas every call builds a fresh format, because each formula can yield a
        // different value per record.
        if( dependsOnFormula == DEPENDS_NO && decFormat != null) {
            return decFormat;
        }

        // The renderer comes from the thread's current render session through SessionLocator, not
        // from a parameter.
        Field f = getField();
        RenderSession rs = SessionLocator.getCurrent();
        RendererBase r = SessionLocator.getCurrent().getRendererBase();

        // The value type copy below happens only during this scan, so at most once after each
        // reset of dependsOnFormula.
        if( dependsOnFormula == DEPENDS_UNKNOWN ) {
            // A field with no value type of its own takes it from the field it wraps, so that the
            // format factory below gets a usable value type.
            if( f != null && f.valueType <= 0 && f.getField() != null) {
                f.valueType = f.getField().valueType;
            }
            // Any attached number formula, or the one-symbol-per-page flag, forces per-call
            // evaluation; the per-page flag is listed here because the symbol shown depends on the
            // current page, which a cached format cannot track.
            if( (numberFormatTypeFormula != null)
                  ||
                  (getSuppressIfZeroFormula()                != null) ||
                  (getNegativeTypeFormula()                  != null) ||
                  (getUseThousandsSeparatorFormula()         != null) ||
                  (getUseLeadingZeroFormula()                != null) ||
                  (getNDecimalPlacesFormula()                != null) ||
                  (getRoundingFormula()                      != null) || // included the deprecated getRoundingDigits(), getRoundingType()
                  (getRoundingModeFormula()                  != null) ||
                  (getCurrencySymbolTypeFormula()            != null) ||
                  (getUseOneCurrencySymbolPerPageFormula()   != null) ||
                  (getCurrencyPositionFormula()              != null) ||
                  (getThousandsSeparatorSymbolFormula()      != null) ||
                  (getDecimalSeparatorSymbolFormula()        != null) ||
                  (getCurrencySymbolFormula()                != null) ||
                  (getUseOneCurrencySymbolPerPage()               ) ||
                  (getAllowFieldClippingFormula()            != null) ||
                  (getReverseSignForDisplayFormula()         != null) ||
                  (currencySeparatorFormula                  != null)
                ) {
                dependsOnFormula = DEPENDS_YES;
            } else {
                dependsOnFormula = DEPENDS_NO;
            }
        }

        // get the numeral language
        final int numeralLanguage = getNumeralLanguage() == -1 ? r.getNumeralLanguage() : getNumeralLanguage();
        // Example: with no number formulas and the per-page flag false, the first call builds the
        // format here and later calls return decFormat until a setter clears it.
        if( dependsOnFormula == DEPENDS_NO) {
            // The cached format uses the client locale of the session's renderer and the plain
            // values.
            decFormat = FormatFactory.createNumberFormat( r.clientLocale,
                                                                        getNumberFormatType(),
                                                                        getSuppressIfZero(),
                                                                        getNegativeType(),
                                                                        getUseThousandsSeparator(),
                                                                        getUseLeadingZero(),
                                                                        getNDecimalPlaces(),
                                                                        getRounding(),
                                                                        getRoundingMode(),
                                                                        getCurrencySymbolType(),
                                                                        getUseOneCurrencySymbolPerPage(),
                                                                        getCurrencyPosition(),
                                                                        getThousandsSeparatorSymbol(),
                                                                        getDecimalSeparatorSymbol(),
                                                                        getCurrencySymbol(),
                                                                        getCurrencySeparator(),
                                                                        f.valueType,
                                                                        getZeroValueString(),
                                                                        isReverseSignForDisplay(),
                                                                        numeralLanguage);
            return decFormat;
        } else {
            // Uses the raw numberFormatTypeFormula field, while the other lines use the wrapping
            // getters.
            int newNumberFormatType               = PropertiesUtils.evalIntegerProperty( numberFormatTypeFormula,               numberFormatType,                                                 f );
            boolean newSuppressIfZero             = PropertiesUtils.evalBooleanProperty( getSuppressIfZeroFormula(),            getSuppressIfZero(),            f );
            int newNegativeType                   = PropertiesUtils.evalIntegerProperty( getNegativeTypeFormula(),              getNegativeType(),              f );
            boolean newUseThousandsSeparator      = PropertiesUtils.evalBooleanProperty( getUseThousandsSeparatorFormula(),     getUseThousandsSeparator(),     f );
            boolean newUseLeadingZero             = PropertiesUtils.evalBooleanProperty( getUseLeadingZeroFormula(),            getUseLeadingZero(),            f );
            int newNDecimalPlaces                 = PropertiesUtils.evalIntegerProperty( getNDecimalPlacesFormula(),            getNDecimalPlaces(),            f );
            // Rounding goes through getRoundingDigits, which negates around the formula
            // evaluation.
            int newRounding                       = getRoundingDigits(r,getRoundingFormula(),getRounding(),f);
            int newRoundingMode                   = PropertiesUtils.evalIntegerProperty( getRoundingModeFormula(),              getRoundingMode(),              f );
            int newCurrencySymbolType             = PropertiesUtils.evalIntegerProperty( getCurrencySymbolTypeFormula(),        getCurrencySymbolType(),        f );
            int newCurrencyPosition               = PropertiesUtils.evalIntegerProperty( getCurrencyPositionFormula(),          getCurrencyPosition(),          f );
            String newThousandsSeparatorSymbol    = PropertiesUtils.evalStringProperty(  getThousandsSeparatorSymbolFormula(),  getThousandsSeparatorSymbol(),  f );
            String newDecimalSeparatorSymbol      = PropertiesUtils.evalStringProperty(  getDecimalSeparatorSymbolFormula(),    getDecimalSeparatorSymbol(),    f );
            String newCurrencySeparator           = PropertiesUtils.evalStringProperty(  currencySeparatorFormula,               getCurrencySeparator(),         f );
            boolean newReverseSignForDisplay      = PropertiesUtils.evalBooleanProperty( getReverseSignForDisplayFormula(),     isReverseSignForDisplay(),      f );

            // Both currency values are evaluated for the current record before the per-page check.
            boolean newUseOneCurrencySymbolPerPage = PropertiesUtils.evalBooleanProperty( getUseOneCurrencySymbolPerPageFormula(), getUseOneCurrencySymbolPerPage(), f );
            String newCurrencySymbol              = PropertiesUtils.evalStringProperty(  getCurrencySymbolFormula(),             getCurrencySymbol(),            f );
            if( newUseOneCurrencySymbolPerPage ) {
                // currentPage of the session's renderer identifies the page whose shown-symbol
                // state is asked.
                int page = r.currentPage;
                // When one currency symbol per page is used and the element state records that the
                // symbol was already shown on this page, the symbol is blanked for this value.
                if( rs.getElementState( this ).showedSymbolFor( page ) ) { // currencySymbol already showed
                    newCurrencySymbol = "";
                }
            }
            // This per-call format is returned without being stored in decFormat.
            return FormatFactory.createNumberFormat( r.clientLocale,
                                                                             newNumberFormatType,
                                                                             newSuppressIfZero,
                                                                             newNegativeType,
                                                                             newUseThousandsSeparator,
                                                                             newUseLeadingZero,
                                                                             newNDecimalPlaces,
                                                                             newRounding,
                                                                             newRoundingMode,
                                                                             newCurrencySymbolType,
                                                                             newUseOneCurrencySymbolPerPage,
                                                                             newCurrencyPosition,
                                                                             newThousandsSeparatorSymbol,
                                                                             newDecimalSeparatorSymbol,
                                                                             newCurrencySymbol,
                                                                             newCurrencySeparator,
                                                                             f.valueType,
                                                                             getZeroValueString(),
                                                                             newReverseSignForDisplay,
                                                                             numeralLanguage);
        }
    }

    /**
     * Returns the DateFormat for time text, built by FormatFactory.createTimeFormat from the
     * renderer's resource locale, numeral language and time zone.
     */
    private final DateFormat getTimeFormat(final RendererBase rb) {
        // The flag is computed once and stays set; time formula setters do not reset it, so a
        // formula attached after the first format call is not noticed by this check.
        if( timeFlag == DEPENDS_UNKNOWN ) {
            // The check uses the wrapped getters for every setting except the format type, which
            // is tested on the raw field.
            if( getTimeBaseFormula()            == null &&
                getAmPmOrderFormula()           == null &&
                getHourTypeFormula()            == null &&
                getMinuteTypeFormula()          == null &&
                getSecondTypeFormula()          == null &&
                getHourMinuteSeparatorFormula() == null &&
                getMinuteSecondSeparatorFormula() == null &&
                getAmStringFormula()            == null &&
                getPmStringFormula()            == null &&
                timeFormatTypeFormula           == null ) {
                timeFlag = DEPENDS_NO;
            } else {
                timeFlag = DEPENDS_YES;
            }
        }

        // get the numeral language
        final int numeralLanguage = getNumeralLanguage() == -1 ? rb.getNumeralLanguage() : getNumeralLanguage();
        // With no time formulas the format object is built once and reused; otherwise it is
        // rebuilt on every call and also stored in timeFormat.
        if( timeFlag == DEPENDS_NO ) {
            if( timeFormat != null) {
                // Once cached, this format is returned whatever renderer is passed, so its locale
                // and time zone are those of the first call.
                return timeFormat;
            }

            timeFormat = FormatFactory.createTimeFormat( rb.ressourceLocale,
                                                         timeFormatType,
                                                         getTimeBase(),
                                                         getAmPmOrder(),
                                                         getHourType(),
                                                         getMinuteType(),
                                                         getSecondType(),
                                                         getHourMinuteSeparator(),
                                                         getMinuteSecondSeparator(),
                                                         getAmString(),
                                                         getPmString(),
                                                         numeralLanguage,
                                                         rb.getTimeZone());
            return timeFormat;
        } else {

            // Each setting is evaluated against this element's field for the current record.
            int newTimeFormatType       = PropertiesUtils.evalIntegerProperty(  timeFormatTypeFormula,              timeFormatType,                 field );
            int newTimeBase             = PropertiesUtils.evalIntegerProperty(  getTimeBaseFormula(),               getTimeBase(),                  field );
            int newAmPmOrder            = PropertiesUtils.evalIntegerProperty(  getAmPmOrderFormula(),              getAmPmOrder(),                 field );
            final int newHourType       = PropertiesUtils.evalIntegerProperty(  getHourTypeFormula(),               getHourType(),                  field );
            final int newMinuteType     = PropertiesUtils.evalIntegerProperty(  getMinuteTypeFormula(),             getMinuteType(),                field );
            final int newSecondType     = PropertiesUtils.evalIntegerProperty(  getSecondTypeFormula(),             getSecondType(),                field );
            final String newHourMinuteSeparator   = PropertiesUtils.evalStringProperty(   getHourMinuteSeparatorFormula(),   getHourMinuteSeparator(),  field );
            final String newMinuteSecondSeparator = PropertiesUtils.evalStringProperty(   getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(),field );
            final String newAmString              = PropertiesUtils.evalStringProperty(   getAmStringFormula(),               getAmString(),                  field );
            final String newPmString              = PropertiesUtils.evalStringProperty(   getPmStringFormula(),               getPmString(),                  field );

            // Each call on this path builds a new format from the evaluated values.
            timeFormat = FormatFactory.createTimeFormat( rb.ressourceLocale,
                                                            newTimeFormatType,
                                                            newTimeBase,
                                                            newAmPmOrder,
                                                            newHourType,
                                                            newMinuteType,
                                                            newSecondType,
                                                            newHourMinuteSeparator,
                                                            newMinuteSecondSeparator,
                                                            newAmString,
                                                            newPmString,
                                                            numeralLanguage,
                                                            rb.getTimeZone());
            return timeFormat;
        }
    }

    /**
     * Returns the DateFormat for date text, built by FormatFactory.createDateFormat from the
     * renderer's resource locale, numeral language and time zone.
     */
    private final DateFormat getDateFormat(final RendererBase rb) {
        // The flag is computed once, like the time flag, and the date formula setters do not reset
        // it.
        if( dateFlag == DEPENDS_UNKNOWN ) {
            // The format type formula is tested here through its wrapping getter, while the
            // rebuild below reads the raw dateFormatTypeFormula field.
            if( getDateOrderFormula()              == null &&
                getYearTypeFormula()               == null &&
                getMonthTypeFormula()              == null &&
                getDayTypeFormula()                == null &&
                getDayOfWeekTypeFormula()           == null &&
                getDateFormatTypeFormula()          == null &&
                getDateEraTypeFormula()            == null &&
                getDateCalendarTypeFormula()       == null &&
                getDatePrefixSeparatorFormula()    == null &&
                getDateFirstSeparatorFormula()     == null &&
                getDateSecondSeparatorFormula()    == null &&
                getDateSuffixSeparatorFormula()    == null &&
                getDayOfWeekSeparatorFormula()      == null &&
                getDayOfWeekPositionFormula()       == null &&
                getDayOfWeekEnclosureFormula()      == null ) {
                dateFlag = DEPENDS_NO;
            } else {
                dateFlag = DEPENDS_YES;
            }
        }

        // get the numeral language
        final int numeralLanguage = getNumeralLanguage() == -1 ? rb.getNumeralLanguage() : getNumeralLanguage();
        // With no date formulas the format is built once and cached; with formulas it is rebuilt
        // on every call.
        if( dateFlag == DEPENDS_NO ) {
            if( dateFormat != null ) {
                // Once cached, this format is returned whatever renderer is passed.
                return dateFormat;
            }
            // Dates and times use the resource locale, while number formats use the client locale.
            dateFormat = FormatFactory.createDateFormat( rb.ressourceLocale,
                                                                     getDateOrder(),
                                                                     getYearType(),
                                                                     getMonthType(),
                                                                     getDayType(),
                                                                     getDayOfWeekType(),
                                                                     dateFormatType,
                                                                     getDateEraType(),
                                                                     getDateCalendarType(),
                                                                     getDatePrefixSeparator(),
                                                                     getDateFirstSeparator(),
                                                                     getDateSecondSeparator(),
                                                                     getDateSuffixSeparator(),
                                                                     getDayOfWeekSeparator(),
                                                                     getDayOfWeekPosition(),
                                                                     getDayOfWeekEnclosure(),
                                                                     numeralLanguage,
                                                                     rb.getTimeZone());
            return dateFormat;
        } else {

            // Each date setting is evaluated against this element's field for the current record.
            final int newDateOrder          = PropertiesUtils.evalIntegerProperty(  getDateOrderFormula(),              getDateOrder(), field );
            final int newYearType           = PropertiesUtils.evalIntegerProperty(  getYearTypeFormula(),               getYearType(), field );
            final int newMonthType          = PropertiesUtils.evalIntegerProperty(  getMonthTypeFormula(),              getMonthType(), field );
            final int newDayType            = PropertiesUtils.evalIntegerProperty(  getDayTypeFormula(),                getDayType(), field );
            final int newDayOfWeekType      = PropertiesUtils.evalIntegerProperty(  getDayOfWeekTypeFormula(),          getDayOfWeekType(), field );
            final int newDateFormatType     = PropertiesUtils.evalIntegerProperty(  dateFormatTypeFormula,              dateFormatType, field );
            final int newDateEraType        = PropertiesUtils.evalIntegerProperty(  getDateEraTypeFormula(),            getDateEraType(), field );
            final int newDateCalendarType   = PropertiesUtils.evalIntegerProperty(  getDateCalendarTypeFormula(),       getDateCalendarType(), field );
            final String newDateZeroSeparator     = PropertiesUtils.evalStringProperty(   getDatePrefixSeparatorFormula(),    getDatePrefixSeparator(), field );
            final String newDateFirstSeparator    = PropertiesUtils.evalStringProperty(   getDateFirstSeparatorFormula(),     getDateFirstSeparator(), field );
            final String newDateSecondSeparator   = PropertiesUtils.evalStringProperty(   getDateSecondSeparatorFormula(),    getDateSecondSeparator(), field );
            final String newDateSuffixSeparator   = PropertiesUtils.evalStringProperty(   getDateSuffixSeparatorFormula(),    getDateSuffixSeparator(), field );
            final String newDayOfWeekSeparator     = PropertiesUtils.evalStringProperty(   getDayOfWeekSeparatorFormula(),      getDayOfWeekSeparator(), field );
            final int    newDayOfWeekPosition      = PropertiesUtils.evalIntegerProperty(  getDayOfWeekPositionFormula(),       getDayOfWeekPosition(), field );
            final int    newDayOfWeekEnclosure     = PropertiesUtils.evalIntegerProperty(  getDayOfWeekEnclosureFormula(),      getDayOfWeekEnclosure(), field );

            // A new date format is built on every call on this path.
            dateFormat = FormatFactory.createDateFormat( rb.ressourceLocale,
                                                            newDateOrder,
                                                            newYearType,
                                                            newMonthType,
                                                            newDayType,
                                                            newDayOfWeekType,
                                                            newDateFormatType,
                                                            newDateEraType,
                                                            newDateCalendarType,
                                                            newDateZeroSeparator,
                                                            newDateFirstSeparator,
                                                            newDateSecondSeparator,
                                                            newDateSuffixSeparator,
                                                            newDayOfWeekSeparator,
                                                            newDayOfWeekPosition,
                                                            newDayOfWeekEnclosure,
                                                            numeralLanguage,
                                                            rb.getTimeZone());
            return dateFormat;
        }
    }

    /**
     * Example: a stored rounding of -2 is passed in as 2, and if the evaluation yields that value
     * it comes back as -2.
     */
    private final int getRoundingDigits(final RendererBase r,final FormulaField roundingFormula,final int rounding,final Field f) {
        // the formula is evaluated on the negated rounding value and the result is negated back
        return -PropertiesUtils.evalIntegerProperty(  roundingFormula, -rounding, f );
    }

    final int getRoundingDigits(RendererBase renderer) {
        // Package-level entry that evaluates the rounding against the bound field, using the
        // wrapped formula getter.
        return getRoundingDigits(renderer, getRoundingFormula(), getRounding(), field);
    }

    final boolean getUseOneCurrencySymbolPerPage(RendererBase renderer) {
        // Uses the raw formula field and plain flag, not the wrapping getter.
        return PropertiesUtils.evalBooleanProperty(useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage, field);
    }

    //--------------------------------------------------------

    final void readDateTimeFormulas( int propertyID, Field formula ) {
        // Maps a property id to its formula setter; the caller must pass a FormulaField, or the
        // cast throws ClassCastException, and unknown ids are ignored.
        switch( propertyID ) {
            case 1058:
                setDateTimeOrderFormula( (FormulaField)formula );
                break;
            case 1059:
                setDateTimeSeparatorFormula( (FormulaField)formula );
                break;
            default:
                break;
        }
    }

    final void readTimeFormulas( int propertyID, Field formula ) {
        // Time ids 1049 to 1057 and 1001039 reach the public setters, which reset the replaced
        // formula first.
        switch( propertyID ) {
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
            default:
                break;
        }
    }

    final void readBooleanFormulas( int propertyID, Field formula ) {
        // Only id 1060 is handled; other ids are ignored.
        switch( propertyID ) {
            case 1060:
                setBooleanFormatOutputTypeFormula((FormulaField)formula);
                break;
            default:
                break;
        }
    }

    final void readNumberFormulas( int propertyID, Field formula ) {
        // Number ids 1019 to 1032, 1303 and 1001040 are handled; any other id, such as 2024, falls
        // to the default branch and is ignored.
        switch( propertyID ) {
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
                setRoundingFormula( (FormulaField)formula );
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
            case 1031:
                setAllowFieldClippingFormula( (FormulaField)formula );
                break;
            case 1032:
                setReverseSignForDisplayFormula( (FormulaField)formula );
                break;
            case 1303:
                setCurrencySeparatorFormula( (FormulaField)formula );
                break;
            case 1001040:
                setNumberFormatTypeFormula( (FormulaField)formula );
                break;
            default:
                break;
        }
    }

    final void readDateFormulas( int propertyID, Field formula ) {
        // Date ids 1034 to 1048 reach the public date formula setters.
        switch( propertyID ) {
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
                setDayOfWeekTypeFormula((FormulaField)formula);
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
                setDayOfWeekSeparatorFormula((FormulaField)formula);
                break;
            case 1047:
                setDayOfWeekPositionFormula( (FormulaField)formula );
                break;
            case 1048:
                setDayOfWeekEnclosureFormula( (FormulaField)formula );
                break;
            default:
                break;
        }
    }

    final void readGeneralProps( int propertyID, String propertyValue ) {
        // Shared fallback of the id-based number, date and time readers for ids they do not handle
        // themselves.
        switch( propertyID ) {
            case 1018:
                // Property id 1018 switches all format types between the system default and
                // custom.
                setUseSystemDefaultFormat( Boolean.valueOf( propertyValue ) );
                break;
            case 1095:
                // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing
                // in these readers catches it.
                numeralLanguage = Integer.parseInt( propertyValue );
                break;
            default:
                break;
        }
    }

    final void readBooleanProps( int propertyID, String propertyValue ) {
        switch( propertyID ) {
            case 1060:
                // The only boolean property read by id; other ids are ignored.
                booleanFormatOutputType = Integer.parseInt(propertyValue);
                break;
            default:
                break;
        }
    }

    final void readNumberProps( int propertyID, String propertyValue ) {
        // Values arrive as strings; flags parse with Boolean.valueOf, so any text other than
        // "true", ignoring case, gives false.
        switch( propertyID ) {
            case 1018:
                setUseSystemDefaultFormat( Boolean.parseBoolean( propertyValue ) );
                break;
            case 1019:
                suppressIfZero = Boolean.valueOf( propertyValue );
                break;
            case 1020:
                negativeType = Integer.parseInt( propertyValue );
                break;
            case 1021:
                useThousandsSeparator = Boolean.valueOf( propertyValue );
                break;
            case 1022:
                useLeadingZero = Boolean.valueOf( propertyValue );
                break;
            case 1023:
                nDecimalPlaces = Integer.parseInt( propertyValue );
                break;
            case 1024:
                // The stored value is the file value minus 11; the XML writer adds 11 again, so
                // both must keep the same offset.
                rounding = Integer.parseInt( propertyValue ) - 11;
                break;
            case 2024:
                // The rounding mode is stored as read, without the offset used for rounding.
                roundingMode = Integer.parseInt( propertyValue);
                break;
            case 1025:
                // change the number format type to a currency format if a currency symbol type is set
                if( Integer.parseInt( propertyValue ) != 0 && getNumberFormatType() != 2 ) {
                    // Example: symbol type 1 while the type is 4 switches the number type to 6
                    // first; setNumberFormatType(6) sets the symbol type to 2, and the next line
                    // overwrites it with the parsed 1.
                    setNumberFormatType( 6 );
                }
                currencySymbolType = Integer.parseInt( propertyValue );
                break;
            case 1026:
                useOneCurrencySymbolPerPage = Boolean.valueOf( propertyValue );
                break;
            case 1027:
                currencyPosition = Integer.parseInt( propertyValue );
                break;
            case 1028:
                thousandsSeparatorSymbol = propertyValue;
                break;
            case 1029:
                decimalSeparatorSymbol = propertyValue;
                break;
            case 1030:
                currencySymbol = propertyValue;
                break;
            case 1033:
                // The marker "<Default Format>" stands for no zero value string, stored as null.
                if (propertyValue.equals("<Default Format>")) {
                    // The empty string is a valid zero value string here; only the marker text
                    // means null.
                    zeroValueString = null;
                } else {
                    zeroValueString = propertyValue;
                }
                break;
            case 1031:
                allowFieldClipping = Boolean.valueOf( propertyValue );
                break;
            case 1032:
                reverseSignForDisplay = Boolean.valueOf( propertyValue );
                break;
            case 1303:
                currencySeparator = propertyValue;
                break;
            case 1001040:
                numberFormatType = Integer.parseInt( propertyValue );
                // The currency check uses the symbol type read so far, so it only applies when the
                // symbol type attribute came before this one.
                if( currencySymbolType != 0 && getNumberFormatType() != 2 ) {
                    numberFormatType = 6;
                }
                break;
            default: // must be general props
                // Ids not matched here are tried as general properties.
                readGeneralProps( propertyID, propertyValue );
                break;
        }
    }

    final void readDateProps( int propertyID, String propertyValue ) {
        // Date values are assigned directly, without the range check of setDateOrder.
        switch( propertyID ) {
            case 1018:
                setUseSystemDefaultFormat( Boolean.parseBoolean( propertyValue ) );
                break;
            case 1034:
                dateOrder = Integer.parseInt( propertyValue );
                break;
            case 1035:
                yearType = Integer.parseInt( propertyValue );
                break;
            case 1036:
                monthType = Integer.parseInt( propertyValue );
                break;
            case 1037:
                dayType = Integer.parseInt( propertyValue );
                break;
            case 1038:
                dayOfWeekType = Integer.parseInt( propertyValue );
                break;
            case 1040:
                dateEraType = Integer.parseInt( propertyValue );
                break;
            case 1041:
                dateCalendarType = Integer.parseInt( propertyValue );
                break;
            case 1042:
                datePrefixSeparator = propertyValue;
                break;
            case 1043:
                dateFirstSeparator = propertyValue;
                break;
            case 1044:
                dateSecondSeparator = propertyValue;
                break;
            case 1045:
                dateSuffixSeparator = propertyValue;
                break;
            case 1046:
                dayOfWeekSeparator = propertyValue;
                break;
            case 1047:
                dayOfWeekPosition = Integer.parseInt( propertyValue );
                break;
            case 1048:
                dayOfWeekEnclosure = Integer.parseInt( propertyValue );
                break;
            case 1039:
                // The format type id 1039 is stored directly; 2 makes getFormatValue use the
                // custom date style.
                dateFormatType = Integer.parseInt( propertyValue );
                break;
            default: // must be general props
                readGeneralProps( propertyID, propertyValue );
                break;
        }
    }

    final void readTimeProps(int propertyID, String propertyValue ) {
        // Time values are assigned directly; hour, minute and second type codes are not range
        // checked.
        switch( propertyID ) {
            case 1018:
                setUseSystemDefaultFormat( Boolean.parseBoolean( propertyValue ) );
                break;
            case 1049:
                timeBase = Integer.parseInt( propertyValue );
                break;
            case 1050:
                amPmOrder = Integer.parseInt( propertyValue );
                break;
            case 1051:
                hourType = Integer.parseInt( propertyValue );
                break;
            case 1052:
                minuteType = Integer.parseInt( propertyValue );
                break;
            case 1053:
                secondType = Integer.parseInt( propertyValue );
                break;
            case 1054:
                hourMinuteSeparator = propertyValue;
                break;
            case 1055:
                minuteSecondSeparator = propertyValue;
                break;
            case 1056:
                amString = propertyValue;
                break;
            case 1057:
                pmString = propertyValue;
                break;
            case 1001039:
                timeFormatType = Integer.parseInt(propertyValue);
                break;
            default: // must be general props
                readGeneralProps(propertyID, propertyValue);
                break;
        }
    }

    final void readDatetimeProps( int propertyID, String propertyValue ) {
        // Unknown ids are ignored here rather than passed to readGeneralProps, unlike the date,
        // time and number readers.
        switch( propertyID ) {
            case 1018:
                setUseSystemDefaultFormat( Boolean.parseBoolean( propertyValue ) );
                break;
            case 1058:
                dateTimeOrder = Integer.parseInt( propertyValue );
                break;
            case 1059:
                dateTimeSeparator = propertyValue;
                break;
            default:
                break;
        }
    }

    /**
     * This method will set a new property link formula based on the property formula
     * tag. Only the used property formulas will use the new formula parameter.
     *
     * @param propertyFormula the new formula parameter
     */
    @Override
    void setPropertyFormulaNew( FormulaField propertyFormula ) {
        // Property formulas from a file are assigned directly, by their property id, with none of
        // the reset or cache clearing the public setters do.
        switch( propertyFormula.propertyType ) {
            // The id stored on the formula itself picks the field, and unlike readNumberFormulas
            // this switch also covers 2024, the rounding mode.
            case 1019:
                suppressIfZeroFormula =  propertyFormula;
                break;
            case 1020:
                negativeTypeFormula =  propertyFormula;
                break;
            case 1021:
                useThousandsSeparatorFormula =  propertyFormula;
                break;
            case 1022:
                useLeadingZeroFormula =  propertyFormula;
                break;
            case 1023:
                nDecimalPlacesFormula =  propertyFormula;
                break;
            case 1024:
                roundingFormula =  propertyFormula;
                break;
            case 1025:
                currencySymbolTypeFormula =  propertyFormula;
                break;
            case 1026:
                useOneCurrencySymbolPerPageFormula =  propertyFormula;
                break;
            case 1027:
                currencyPositionFormula =  propertyFormula;
                break;
            case 1028:
                thousandsSeparatorSymbolFormula =  propertyFormula;
                break;
            case 1029:
                decimalSeparatorSymbolFormula =  propertyFormula;
                break;
            case 1030:
                currencySymbolFormula =  propertyFormula;
                break;
            case 1031:
                allowFieldClippingFormula =  propertyFormula;
                break;
            case 1032:
                reverseSignForDisplayFormula =  propertyFormula;
                break;
            case 1303:
                currencySeparatorFormula =  propertyFormula;
                break;
            case 1001040:
                numberFormatTypeFormula =  propertyFormula;
                break;
            case 2024:
                roundingModeFormula =  propertyFormula;
                break;
            case 1034:
                // Ids 1034 to 1048 fill the date formula fields.
                dateOrderFormula =  propertyFormula;
                break;
            case 1035:
                yearTypeFormula =  propertyFormula;
                break;
            case 1036:
                monthTypeFormula =  propertyFormula;
                break;
            case 1037:
                dayTypeFormula =  propertyFormula;
                break;
            case 1038:
                dayOfWeekTypeFormula =  propertyFormula;
                break;
            case 1039:
                dateFormatTypeFormula =  propertyFormula;
                break;
            case 1040:
                dateEraTypeFormula =  propertyFormula;
                break;
            case 1041:
                dateCalendarTypeFormula =  propertyFormula;
                break;
            case 1042:
                datePrefixSeparatorFormula =  propertyFormula;
                break;
            case 1043:
                dateFirstSeparatorFormula =  propertyFormula;
                break;
            case 1044:
                dateSecondSeparatorFormula =  propertyFormula;
                break;
            case 1045:
                dateSuffixSeparatorFormula =  propertyFormula;
                break;
            case 1046:
                dayOfWeekSeparatorFormula =  propertyFormula;
                break;
            case 1047:
                dayOfWeekPositionFormula =  propertyFormula;
                break;
            case 1048:
                dayOfWeekEnclosureFormula =  propertyFormula;
                break;
            case 1001039:
                // Ids 1001039 and 1049 to 1057 fill the time formula fields.
                timeFormatTypeFormula =  propertyFormula;
                break;
            case 1049:
                timeBaseFormula =  propertyFormula;
                break;
            case 1050:
                amPmOrderFormula =  propertyFormula;
                break;
            case 1051:
                hourTypeFormula =  propertyFormula;
                break;
            case 1052:
                minuteTypeFormula =  propertyFormula;
                break;
            case 1053:
                secondTypeFormula =  propertyFormula;
                break;
            case 1054:
                hourMinuteSeparatorFormula =  propertyFormula;
                break;
            case 1055:
                minuteSecondSeparatorFormula =  propertyFormula;
                break;
            case 1056:
                amStringFormula =  propertyFormula;
                break;
            case 1057:
                pmStringFormula =  propertyFormula;
                break;
            case 1060:
                // Id 1060 fills the boolean formula; 1058 and 1059 fill the date time formulas.
                booleanFormatOutputTypeFormula =  propertyFormula;
                break;
            case 1058:
                dateTimeOrderFormula =  propertyFormula;
                break;
            case 1059:
                dateTimeSeparatorFormula =  propertyFormula;
                break;
            default:
                // Ids this class does not know are passed to the superclass.
                super.setPropertyFormulaNew( propertyFormula );
        }
    }

    @Override
    public final void setField( Field field ) {
        // A null field skips these checks and goes straight to the superclass.
        if( field != null) {
            switch( field.type ) {
                case 13:
                    // Only user formulas, type 0, may be bound as this element's field; any other
                    // formula type is rejected with an exception.
                    if( ((FormulaField)field).getFormulaType() != 0 ) {
                        // The check runs before super.setField, so a rejected formula leaves the
                        // previous field bound.
                        throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                    }
                    break;
                case 10:
                    // A field of type 10 forces zero decimal places.
                    nDecimalPlaces = 0;
                    break;
                default:
                    break;
            }
        }
        // The superclass binds the field after the type-specific checks above.
        super.setField( field );
    }

    //--------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Adds every value property formula to the superclass list, including the manual format
        // formula; formulas that are not set are added too.
        List<FormulaField> formulas = super.getPropertyFormulas();

        // Each entry comes from the wrapping getter, except the currency separator and manual
        // format, whose getters return raw fields.
        formulas.add( getAllowFieldClippingFormula() );
        formulas.add( getAmPmOrderFormula() );
        formulas.add( getAmStringFormula() );
        formulas.add( getBooleanFormatOutputTypeFormula() );
        formulas.add( getCurrencyPositionFormula() );
        formulas.add( getCurrencySymbolFormula() );
        formulas.add( getCurrencySymbolTypeFormula() );
        formulas.add( getCurrencySeparatorFormula() );
        formulas.add( getDateCalendarTypeFormula() );
        formulas.add( getDateEraTypeFormula() );
        formulas.add( getDatePrefixSeparatorFormula() );
        formulas.add( getDateOrderFormula() );
        formulas.add( getDateFirstSeparatorFormula() );
        formulas.add( getDateSecondSeparatorFormula() );
        formulas.add( getDateSuffixSeparatorFormula() );
        formulas.add( getDateTimeOrderFormula() );
        formulas.add( getDateTimeSeparatorFormula() );
        formulas.add( getDateFormatTypeFormula() );
        formulas.add( getTimeFormatTypeFormula() );
        formulas.add( getNumberFormatTypeFormula() );
        formulas.add( getDayOfWeekEnclosureFormula() );
        formulas.add( getDayOfWeekPositionFormula());
        formulas.add( getDayOfWeekSeparatorFormula());
        formulas.add( getDayOfWeekTypeFormula());
        formulas.add( getDayTypeFormula() );
        formulas.add( getDecimalSeparatorSymbolFormula() );
        formulas.add( getHourMinuteSeparatorFormula() );
        formulas.add( getHourTypeFormula() );
        formulas.add( getMinuteSecondSeparatorFormula() );
        formulas.add( getMinuteTypeFormula() );
        formulas.add( getMonthTypeFormula() );
        formulas.add( getNDecimalPlacesFormula() );
        formulas.add( getNegativeTypeFormula() );
        formulas.add( getPmStringFormula() );
        formulas.add( getReverseSignForDisplayFormula() );
        formulas.add( getRoundingModeFormula());
        formulas.add( getRoundingFormula());
        formulas.add( getSecondTypeFormula() );
        formulas.add( getSuppressIfZeroFormula() );
        formulas.add( getThousandsSeparatorSymbolFormula() );
        formulas.add( getTimeBaseFormula() );
        formulas.add( getUseLeadingZeroFormula() );
        formulas.add( getUseOneCurrencySymbolPerPageFormula() );
        formulas.add( getUseThousandsSeparatorFormula() );
        formulas.add( getYearTypeFormula() );
        formulas.add( getManualFormatFormula() );

        // The list returned is the one obtained from the superclass, extended in place.
        return formulas;
    }


    /**
     * Property to insert the formula field for the manual format
     *
     * @return the manual format formula object
     */
    @Override
    public FormulaField getManualFormatFormula() {
        // manualFormatFormula is an inherited field, returned as is.
        return manualFormatFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setManualFormatFormula( FormulaField manualFormatFormula ) {
        FormulaField.resetOldFormulaReferences( this.manualFormatFormula );
        // Id 1010 with the label "manual format"; the replaced formula is reset first.
        this.manualFormatFormula = setPropertyFormulaType( manualFormatFormula, 1010, "manual format" );
    }

    // *****************************************************
    // XML parsing

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( 	XMLTag parentTag,
                                        String qName,
                                        Attributes attr,
                                        Map<String, Object> map) throws FatalParserException {
        // create the property link formula object for the XMLTag.PropertyFormula tag
        if( XMLTag.getValueOf(qName) == XMLTag.PropertyFormula ) {
            // PropertyFormula tags go to the superclass whatever their parent.
            return super.parseElement( parentTag, qName, attr, map);
        }

        if( parentTag == null) {
            // Without a parent tag the element cannot be a value property.
            return null;
        }

        // Only elements carrying a value attribute set a property; qName is the property's
        // attribute name.
        final String value = attr.getValue("value");
        if( value == null) {
            return null;
        }
        // The parent tag decides which group of properties the attribute belongs to.
        switch (parentTag) {
            case NumberProperties:
                readNumberProps(qName, value);
                break;
            case DateProperties:
                readDateProps(qName, value );
                break;
            case TimeProperties:
                readTimeProps( qName, value );
                break;
            case DateTimeProperties:
                // DateTimeProperties go to the name-based readDateTimeProps, a different method
                // from the id-based readDatetimeProps.
                readDateTimeProps( qName, value );
                break;
            case BooleanProperties:
                readBooleanProps( qName, value );
                break;
            default:
                // Other parent tags go to the superclass, and its result is not returned.
                super.parseElement(parentTag, qName, attr, map);
        }

        // Returns null in every branch except the PropertyFormula case.
        return null;
    }

    final void readGeneralProps( String id, String value ) {
        // DefaultAttribute stands for a name that NumberProps does not define.
        NumberProps attr = NumberProps.DefaultAttribute;
        try {
            // Unknown attribute names keep DefaultAttribute, so they fall to the default branch
            // instead of throwing.
            attr = NumberProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        // Only the system default switch and the numeral language are general properties.
        switch (attr) {
            case UseSystemDefaultFormat:
                setUseSystemDefaultFormat(Boolean.valueOf(value));
                break;
            case NumeralLanguage:
                // Parsed without a range check; -1 again means the renderer's numeral language.
                numeralLanguage = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * XML attribute names of the number, currency and boolean properties.
     */
    public enum NumberProps {
        /**
         * Placeholder the readers use when valueOf finds no constant of that name.
         */
        DefaultAttribute,
        UseSystemDefaultFormat,
        /**
         * Attribute name of numberFormatType.
         */
        SystemDefaultNumberType,
        NumeralLanguage,
        // currency
        CurrencyPosition,
        CurrencySymbol,
        CurrencySeparator,
        CurrencySymbolType,
        UseOneCurrencySymbolPerPage,
        // number
        DecimalSeparatorsSymbol,
        NDecimalPlaces,
        UseLeadingZero,
        SuppressIfZero,
        /**
         * The marker text "<Default Format>" in this attribute is read as null.
         */
        ZeroValueString,
        ZeroValueStringSymbol,
        NegativeType,
        UseReverseSignForDisplay,
        AllowFieldClipping,
        UseThousandSeparators,
        ThousandSeparatorsSymbol,
        /**
         * Carries the rounding value plus 11 in the file.
         */
        RoundingType,
        RoundingMode,
        /**
         * Lower-case spelling accepted by readBooleanProps as an alias; the writer uses
         * BooleanOutputType.
         */
        booleanFormatOutputType,
        BooleanOutputType
    }

    final void readNumberProps( String id, String value ) {
        // Constant names must match exactly, because valueOf is case sensitive.
        NumberProps attr = NumberProps.DefaultAttribute;
        try {
            attr = NumberProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        switch (attr) {
            case UseSystemDefaultFormat:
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
            case CurrencySymbolType: {
                // The symbol type is parsed once and used both for the type switch and for
                // storing.
                int symbolType = Integer.parseInt( value );
                // The number format type is switched before the symbol type is stored, so
                // setNumberFormatType cannot overwrite the symbol type read here.
                if( symbolType != 0 && getNumberFormatType() != 2 ) {
                    setNumberFormatType( 6 );
                }
                setCurrencySymbolType( symbolType );
                break;
            }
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
                // Example: an attribute value of 9 gives a stored rounding of -2.
                rounding = Integer.parseInt( value ) - 11;
                break;
            case RoundingMode:
                roundingMode = Integer.parseInt( value );
                break;
            case UseThousandSeparators:
                // Goes through the setter, which also clears decFormat.
                setUseThousandsSeparator( Boolean.valueOf( value ) );
                break;
            case ThousandSeparatorsSymbol:
                thousandsSeparatorSymbol = value;
                break;
            case DecimalSeparatorsSymbol:
                decimalSeparatorSymbol = value;
                break;
            case ZeroValueString:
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
                // The currency check uses the symbol type read so far, so its result depends on
                // attribute order.
                numberFormatType = Integer.parseInt( value );
                if( currencySymbolType != 0 && getNumberFormatType() != 2 ) {
                    numberFormatType = 6;
                }
                break;
            default:
                // Names not matched here are tried as general properties.
                readGeneralProps( id, value );
                break;
        }
    }

    final void readBooleanProps( String id, String value ) {
        NumberProps attr = NumberProps.DefaultAttribute;
        try {
            attr = NumberProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        // Only the two boolean output type spellings are handled; other names are ignored.
        switch (attr) {
            case BooleanOutputType:
            // Both spellings of the attribute name are accepted when reading.
            case booleanFormatOutputType:
                booleanFormatOutputType = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * XML attribute names of the date, time and date time properties.
     */
    public enum DateTimeProps {
        /**
         * Placeholder used when valueOf finds no constant of that name.
         */
        DefaultAttribute,
        UseSystemDefaultFormat,
        /**
         * Attribute name of dateFormatType.
         */
        DateWindowsDefaultType,
        DateOrder,
        YearType,
        MonthType,
        DayType,
        DayOfWeekType,
        DateEraType,
        DateCalendarType,
        /**
         * Attribute name of the prefix separator field.
         */
        DateZeroSeparator,
        DateFirstSeparator,
        DateSecondSeparator,
        /**
         * Attribute name of the suffix separator field.
         */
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
        DateTimeSeparator
    }

    final void readDateProps( String id, String value  ) {
        // Names must match a DateTimeProps constant exactly.
        DateTimeProps attr = DateTimeProps.DefaultAttribute;
        try {
            attr = DateTimeProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        switch (attr) {
            case UseSystemDefaultFormat:
                setUseSystemDefaultFormat(Boolean.parseBoolean(value));
                break;
            case DateOrder:
                // Stored without the 0 to 2 check that setDateOrder applies.
                dateOrder = Integer.parseInt(value);
                break;
            case YearType:
                yearType = Integer.parseInt(value);
                break;
            case MonthType:
                monthType = Integer.parseInt(value);
                break;
            case DayType:
                dayType = Integer.parseInt(value);
                break;
            case DayOfWeekType:
                dayOfWeekType = Integer.parseInt(value);
                break;
            case DateEraType:
                dateEraType = Integer.parseInt(value);
                break;
            case DateCalendarType:
                dateCalendarType = Integer.parseInt(value);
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
                dayOfWeekPosition = Integer.parseInt(value);
                break;
            case DayOfWeekEnclosure:
                dayOfWeekEnclosure = Integer.parseInt(value);
                break;
            case DateWindowsDefaultType:
                // The date format type is read from its DateWindowsDefaultType name.
                dateFormatType = Integer.parseInt(value);
                break;
            default:
                // unknown
                readGeneralProps(id, value);
                break;
        }
    }

    final void readTimeProps(String id, String value ) {
        // Names must match a DateTimeProps constant exactly.
        DateTimeProps attr = DateTimeProps.DefaultAttribute;
        try {
            attr = DateTimeProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        switch (attr) {
            case UseSystemDefaultFormat:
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
            case SystemDefaultTimeType:
                // The time format type is read from the SystemDefaultTimeType name.
                timeFormatType = Integer.parseInt( value );
                break;
            default:
                // unknown
                readGeneralProps( id, value );
                break;
        }
    }

    final void readDateTimeProps(String id, String value ) {
        // Names must match a DateTimeProps constant exactly.
        DateTimeProps attr = DateTimeProps.DefaultAttribute;
        try {
            attr = DateTimeProps.valueOf( id );
        } catch (IllegalArgumentException e) {
            // unknown
        }
        switch (attr) {
            case UseSystemDefaultFormat:
                setUseSystemDefaultFormat( Boolean.parseBoolean( value ) );
                break;
            case DateTimeOrder:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case DateTimeSeparator:
                dateTimeSeparator = value;
                break;
            // Unknown names are ignored here, not passed to readGeneralProps.
            default:
                break;
        }
    }

// ************************************************
// XML generation

    final void printFieldPropertiesXML2( PrintWriter writer, int ind ) {
        // An element with no field writes no value properties at all.
        if( field == null) {
            return;
        }
        // String properties of the superclass come first, then the blocks chosen by value type.
        printStringPropertiesXML2( writer, ind );
        int valueType = field.valueType;

        // in a cross table the value type of the group field is used
        Group group = field.getGroup();
        // In a cross table the group field's value type chooses which property blocks are written.
        if (inCrossTable && group != null && group.getField() != null) {
            // The group field's value type replaces the field's own only when a group with a field
            // exists.
            valueType = group.getField().valueType;
        }

        // Example: value type 15 writes the date, time and date time blocks; type 9 only the date
        // block.
        switch( valueType ) {
            case 8:
                printBooleanPropertiesXML2( writer, ind );
                break;
            case 9:
                printDatePropertiesXML2( writer, ind );
                break;
            case 10:
                printTimePropertiesXML2( writer, ind );
                break;
            case 15:
                printDatePropertiesXML2( writer, ind );
                printTimePropertiesXML2( writer, ind );
                printDatetimePropertiesXML2( writer, ind );
                break;
            // Type 11 writes no value properties.
            case 11:
                // no properties to save
                break;
            case 6:
            case 7:
                printNumberPropertiesXML2( writer, ind );
                break;
            // Any other value type writes every block, including the boolean block.
            default:
                printNumberPropertiesXML2( writer, ind );
                printBooleanPropertiesXML2( writer, ind );
                printDatePropertiesXML2( writer, ind );
                printTimePropertiesXML2( writer, ind );
                printDatetimePropertiesXML2( writer, ind );
        }
    }

    private final void printGeneralPropertiesXML2( StringBuilder builder, int level ) {
        // Called inside the number, date and time blocks, so a set numeral language appears in
        // each, twice for value type 15.
        if( numeralLanguage != -1 ) {
            CoderXML.printAttributeXML2( builder, level, NumberProps.NumeralLanguage.name(), CoderXML.printInteger( numeralLanguage) );
        }
    }

    /**
     * Save the number and currency attributes to XML
     *
     * @param writer
     *            the writer instance
     * @param ind
     *            the current ident level
     */
    private final void printNumberPropertiesXML2( PrintWriter writer, int ind ) {
        // base is the indent of the block tags; the attributes are indented one level deeper.
        final String base = BaseUtils.getIndent( ind );
        ind++;
        // Attributes collect in a buffer first so the enclosing tags can be skipped when nothing
        // is written.
        StringBuilder sb = new StringBuilder();

        // general properties
        printGeneralPropertiesXML2( sb, ind );

        // Number options
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1001040, numberFormatType ) ) {
            // The number format type is written only when it differs from the map default.
            CoderXML.printAttributeXML2( sb, ind, NumberProps.SystemDefaultNumberType.name(), CoderXML.printInteger( numberFormatType ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1019, suppressIfZero ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.SuppressIfZero.name(), CoderXML.printBoolean( suppressIfZero ) );
        }

        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1020, negativeType ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.NegativeType.name(), CoderXML.printInteger( negativeType ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1021, useThousandsSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.UseThousandSeparators.name(), CoderXML.printBoolean( useThousandsSeparator ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1022, useLeadingZero ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.UseLeadingZero.name(), CoderXML.printBoolean( useLeadingZero ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1023, nDecimalPlaces ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.NDecimalPlaces.name(), CoderXML.printInteger( nDecimalPlaces ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1024, rounding ) ) {
            // Written back with the +11 offset that the readers subtract, so a stored -2 is saved
            // as 9.
            CoderXML.printAttributeXML2( sb, ind, NumberProps.RoundingType.name(), CoderXML.printInteger( rounding + 11 ) );
        }
        if (!DEFAULT_NUMBER_ATTRIBUTES.checkInteger(2024, roundingMode)) {
            CoderXML.printAttributeXML2(sb, ind, NumberProps.RoundingMode.name(),
                CoderXML.printInteger(roundingMode));
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1025, currencySymbolType ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.CurrencySymbolType.name(), CoderXML.printInteger( currencySymbolType ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1026, useOneCurrencySymbolPerPage ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.UseOneCurrencySymbolPerPage.name(), CoderXML.printBoolean( useOneCurrencySymbolPerPage ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkInteger( 1027, currencyPosition ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.CurrencyPosition.name(), CoderXML.printInteger( currencyPosition ) );
        }
        // The separator is compared with the one-space default before writing.
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkString( 1303, currencySeparator )  ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.CurrencySeparator.name(), currencySeparator );
        }

        // The three symbol attributes are written every time this block is printed.
        CoderXML.printAttributeXML2( sb, ind, NumberProps.ThousandSeparatorsSymbol.name(), thousandsSeparatorSymbol );
        CoderXML.printAttributeXML2( sb, ind, NumberProps.DecimalSeparatorsSymbol.name(), decimalSeparatorSymbol );
        CoderXML.printAttributeXML2( sb, ind, NumberProps.CurrencySymbol.name(), currencySymbol );

        // Null is left out, and the reader turns a missing attribute into null as well.
        if( zeroValueString != null) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.ZeroValueString.name(), zeroValueString);
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1031, allowFieldClipping ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.AllowFieldClipping.name(), CoderXML.printBoolean( allowFieldClipping ) );
        }
        if( !DEFAULT_NUMBER_ATTRIBUTES.checkBoolean( 1032, reverseSignForDisplay ) ) {
            CoderXML.printAttributeXML2( sb, ind, NumberProps.UseReverseSignForDisplay.name(), CoderXML.printBoolean( reverseSignForDisplay ) );
        }

        // Attached formulas are written with the same labels their setters used.
        if( numberFormatTypeFormula != null) {
            numberFormatTypeFormula.savePropertyFormulaXML2( sb, ind, "system default number type");
        }
        if( suppressIfZeroFormula != null) {
            suppressIfZeroFormula.savePropertyFormulaXML2( sb, ind, "suppress if zero");
        }
        if( negativeTypeFormula != null) {
            negativeTypeFormula.savePropertyFormulaXML2( sb, ind, "negative type");
        }
        if( useThousandsSeparatorFormula != null) {
            useThousandsSeparatorFormula.savePropertyFormulaXML2( sb, ind, "use thousand separators");
        }
        if( useLeadingZeroFormula != null) {
            useLeadingZeroFormula.savePropertyFormulaXML2( sb, ind, "use leading zero");
        }
        if( nDecimalPlacesFormula != null) {
            nDecimalPlacesFormula.savePropertyFormulaXML2( sb, ind, "n decimal places");
        }
        if( roundingFormula != null) {
            roundingFormula.savePropertyFormulaXML2( sb, ind, "rounding type");
        }
        if( roundingModeFormula != null) {
            roundingModeFormula.savePropertyFormulaXML2( sb, ind, "rounding mode");
        }
        if( currencySymbolTypeFormula != null) {
            currencySymbolTypeFormula.savePropertyFormulaXML2( sb, ind, "currency symbol type");
        }
        if( useOneCurrencySymbolPerPageFormula != null) {
            useOneCurrencySymbolPerPageFormula.savePropertyFormulaXML2( sb, ind, "use one currency symbol per page");
        }
        if( currencyPositionFormula != null) {
            currencyPositionFormula.savePropertyFormulaXML2( sb, ind, "currency position");
        }
        if( thousandsSeparatorSymbolFormula != null) {
            thousandsSeparatorSymbolFormula.savePropertyFormulaXML2( sb, ind, "thousand separators symbol");
        }
        if( decimalSeparatorSymbolFormula != null) {
            decimalSeparatorSymbolFormula.savePropertyFormulaXML2( sb, ind, "decimal separators symbol");
        }
        if( currencySymbolFormula != null) {
            currencySymbolFormula.savePropertyFormulaXML2( sb, ind, "currency symbol");
        }
        if( allowFieldClippingFormula != null) {
            allowFieldClippingFormula.savePropertyFormulaXML2( sb, ind, "allow field clipping");
        }
        if( reverseSignForDisplayFormula != null) {
            reverseSignForDisplayFormula.savePropertyFormulaXML2( sb, ind, "use reverse sign for display");
        }
        if( currencySeparatorFormula != null) {
            currencySeparatorFormula.savePropertyFormulaXML2( sb, ind, "currency separator");
        }

        // The block is written only when at least one attribute or formula is present.
        if( sb.length() > 0 ) {
            // The block tags surround the buffered attributes and formulas.
            writer.print( base + "<" + "NumberProperties" + ">\n" );
            writer.print( sb.toString() );
            writer.print( base + "<" + "/" + "NumberProperties" + ">\n" );
        }
    }

    private final void printBooleanPropertiesXML2( PrintWriter writer, int ind ) {
        // Same buffering as the number block.
        final String base = BaseUtils.getIndent( ind );
        ind++;
        StringBuilder sb = new StringBuilder();

        // Boolean defaults come from the inherited defaultAttributes, not one of this class's
        // default maps.
        if( !defaultAttributes.checkInteger( 1060, booleanFormatOutputType ) ) {
            // Written under the BooleanOutputType name, the spelling readBooleanProps accepts
            // first.
            CoderXML.printAttributeXML2( sb, ind, NumberProps.BooleanOutputType.name(), CoderXML.printInteger( booleanFormatOutputType ) );
        }
        if( booleanFormatOutputTypeFormula != null) {
            booleanFormatOutputTypeFormula.savePropertyFormulaXML2( sb, ind, "boolean output type");
        }

        // The block is left out when nothing was buffered.
        if( sb.length() > 0 ) {
            writer.print( base + "<" + "BooleanProperties" + ">\n" );
            writer.print( sb.toString() );
            writer.print( base + "<" + "/" + "BooleanProperties" + ">\n" );
        }
    }

    private final void printDatePropertiesXML2( PrintWriter writer, int ind ) {
        // Same buffering as the number block.
        final String base = BaseUtils.getIndent( ind );
        ind++;
        StringBuilder sb = new StringBuilder();

        // general properties
        printGeneralPropertiesXML2( sb, ind );

        // system default date type
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1039, dateFormatType ) ) {
            // The date format type is written under DateWindowsDefaultType.
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateWindowsDefaultType.name(), CoderXML.printInteger( dateFormatType ) );
        }

        // Manual format
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1034,dateOrder ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateOrder.name(), CoderXML.printInteger( dateOrder ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1035,yearType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.YearType.name(), CoderXML.printInteger( yearType ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1036,monthType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.MonthType.name(), CoderXML.printInteger( monthType ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1037,dayType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DayType.name(), CoderXML.printInteger( dayType ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1038,dayOfWeekType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DayOfWeekType.name(), CoderXML.printInteger( dayOfWeekType ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1040, dateEraType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateEraType.name(), CoderXML.printInteger( dateEraType ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1041,dateCalendarType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateCalendarType.name(), CoderXML.printInteger( dateCalendarType ) );
        }

        // Separators are compared as strings with their map defaults before writing.
        if( !DEFAULT_DATE_ATTRIBUTES.checkString( 1042,datePrefixSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateZeroSeparator.name(), datePrefixSeparator );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkString( 1043,dateFirstSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateFirstSeparator.name(), dateFirstSeparator );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkString( 1044,dateSecondSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateSecondSeparator.name(), dateSecondSeparator );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkString( 1045,dateSuffixSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateThirdSeparator.name(), dateSuffixSeparator );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkString( 1046, dayOfWeekSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DayOfWeekSeparator.name(), dayOfWeekSeparator );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1047, dayOfWeekPosition ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DayOfWeekPosition.name(), CoderXML.printInteger( dayOfWeekPosition ) );
        }
        if( !DEFAULT_DATE_ATTRIBUTES.checkInteger( 1048, dayOfWeekEnclosure ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DayOfWeekEnclosure.name(), CoderXML.printInteger( dayOfWeekEnclosure ) );
        }

        // Date formulas follow the plain attributes with their setter labels.
        if( dateFormatTypeFormula != null) {
            dateFormatTypeFormula.savePropertyFormulaXML2( sb, ind, "date windows default type");
        }
        if( dateOrderFormula != null) {
            dateOrderFormula.savePropertyFormulaXML2( sb, ind, "date order");
        }
        if( yearTypeFormula != null) {
            yearTypeFormula.savePropertyFormulaXML2( sb, ind, "year type");
        }
        if( monthTypeFormula != null) {
            monthTypeFormula.savePropertyFormulaXML2( sb, ind, "month type");
        }
        if( dayTypeFormula != null) {
            dayTypeFormula.savePropertyFormulaXML2( sb, ind, "day type");
        }
        if( dayOfWeekTypeFormula != null) {
            dayOfWeekTypeFormula.savePropertyFormulaXML2( sb, ind, "day of week type");
        }
        if( dateEraTypeFormula != null) {
            dateEraTypeFormula.savePropertyFormulaXML2( sb, ind, "date era type");
        }
        if( dateCalendarTypeFormula != null) {
            dateCalendarTypeFormula.savePropertyFormulaXML2( sb, ind, "date calendar type");
        }
        if( datePrefixSeparatorFormula != null) {
            datePrefixSeparatorFormula.savePropertyFormulaXML2( sb, ind, "date zero separator");
        }
        if( dateFirstSeparatorFormula != null) {
            dateFirstSeparatorFormula.savePropertyFormulaXML2( sb, ind, "date first separator");
        }
        if( dateSecondSeparatorFormula != null) {
            dateSecondSeparatorFormula.savePropertyFormulaXML2( sb, ind, "date second separator");
        }
        if( dateSuffixSeparatorFormula != null) {
            dateSuffixSeparatorFormula.savePropertyFormulaXML2( sb, ind, "date third separator");
        }
        if( dayOfWeekSeparatorFormula != null) {
            dayOfWeekSeparatorFormula.savePropertyFormulaXML2( sb, ind, "day of week separator");
        }
        if( dayOfWeekPositionFormula != null) {
            dayOfWeekPositionFormula.savePropertyFormulaXML2( sb, ind, "day of week position");
        }
        if( dayOfWeekEnclosureFormula != null) {
            dayOfWeekEnclosureFormula.savePropertyFormulaXML2( sb, ind, "day of week enclosure");
        }

        // The block is left out when nothing was buffered.
        if( sb.length() > 0 ) {
            writer.print( base + "<" + "DateProperties" + ">\n" );
            writer.print( sb.toString() );
            writer.print( base + "<" + "/" + "DateProperties" + ">\n" );
        }
    }

    private final void printTimePropertiesXML2( PrintWriter writer,int ind ) {
        // Same buffering as the number block.
        final String base = BaseUtils.getIndent( ind );
        ind++;
        StringBuilder sb = new StringBuilder();

        // general properties
        printGeneralPropertiesXML2( sb, ind );

        // system default time type
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1001039, timeFormatType ) ) {
            // The time format type is written under SystemDefaultTimeType.
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.SystemDefaultTimeType.name(), CoderXML.printInteger( timeFormatType ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1049,timeBase ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.TimeBase.name(), CoderXML.printInteger( timeBase ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1050,amPmOrder ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.AmPmOrder.name(), CoderXML.printInteger( amPmOrder ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1051,hourType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.HourType.name(), CoderXML.printInteger( hourType ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1052,minuteType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.MinuteType.name(), CoderXML.printInteger( minuteType ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkInteger( 1053,secondType ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.SecondType.name(), CoderXML.printInteger( secondType ) );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkString( 1054,hourMinuteSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.HourMinuteSeparator.name(), hourMinuteSeparator );
        }
        if( !DEFAULT_TIME_ATTRIBUTES.checkString( 1055,minuteSecondSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.MinuteSecondSeparator.name(), minuteSecondSeparator );
        }

        // AM and PM strings are always written because their defaults depend on the locale.
        CoderXML.printAttributeXML2( sb, ind, DateTimeProps.AmString.name(), amString );
        CoderXML.printAttributeXML2( sb, ind, DateTimeProps.PmString.name(), pmString );

        // Time formulas follow the plain attributes with their setter labels.
        if( timeFormatTypeFormula != null) {
            timeFormatTypeFormula.savePropertyFormulaXML2( sb, ind, "system default time type");
        }
        if( timeBaseFormula != null) {
            timeBaseFormula.savePropertyFormulaXML2( sb, ind, "time base");
        }
        if( amPmOrderFormula != null) {
            amPmOrderFormula.savePropertyFormulaXML2( sb, ind, "am pm order");
        }
        if( hourTypeFormula != null) {
            hourTypeFormula.savePropertyFormulaXML2( sb, ind, "hour type");
        }
        if( minuteTypeFormula != null) {
            minuteTypeFormula.savePropertyFormulaXML2( sb, ind, "minute type");
        }
        if( secondTypeFormula != null) {
            secondTypeFormula.savePropertyFormulaXML2( sb, ind, "second type");
        }
        if( hourMinuteSeparatorFormula != null) {
            hourMinuteSeparatorFormula.savePropertyFormulaXML2( sb, ind, "hour minute separator");
        }
        if( minuteSecondSeparatorFormula != null) {
            minuteSecondSeparatorFormula.savePropertyFormulaXML2( sb, ind, "minute second separator");
        }
        if( amStringFormula != null) {
            amStringFormula.savePropertyFormulaXML2( sb, ind, "am string");
        }
        if( pmStringFormula != null) {
            pmStringFormula.savePropertyFormulaXML2( sb, ind, "pm string");
        }


        // Because the AM and PM texts are always added, the time block is never empty once it
        // runs.
        if( sb.length() > 0 ) {
            writer.print( base + "<" + "TimeProperties" + ">\n" );
            writer.print( sb.toString() );
            writer.print( base + "<" + "/" + "TimeProperties" + ">\n" );
        }
    }

    private final void printDatetimePropertiesXML2( PrintWriter writer, int ind ) {
        // Same buffering as the other blocks, but without general properties, so the numeral
        // language never appears here.
        final String base = BaseUtils.getIndent( ind );
        ind++;
        StringBuilder sb = new StringBuilder();

        // Compares against the date time defaults, which hold only the separator.
        if( !DEFAULT_DATETIME_ATTRIBUTES.checkInteger( 1058,dateTimeOrder ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateTimeOrder.name(), CoderXML.printInteger( dateTimeOrder ) );
        }
        if( !DEFAULT_DATETIME_ATTRIBUTES.checkString( 1059,dateTimeSeparator ) ) {
            CoderXML.printAttributeXML2( sb, ind, DateTimeProps.DateTimeSeparator.name(), dateTimeSeparator );
        }

        if( dateTimeOrderFormula != null) {
            dateTimeOrderFormula.savePropertyFormulaXML2( sb, ind, "date time order");
        }
        if( dateTimeSeparatorFormula != null) {
            dateTimeSeparatorFormula.savePropertyFormulaXML2( sb, ind, "date time separator");
        }

        // The block is left out when nothing was buffered.
        if( sb.length() > 0 ) {
            writer.print( base + "<" + "DateTimeProperties" + ">\n" );
            writer.print( sb.toString() );
            writer.print( base + "<" + "/" + "DateTimeProperties" + ">\n" );
        }
    }
}
