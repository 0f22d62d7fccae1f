/*
 * Holds an element's number, date, time, date-time and boolean display properties and turns values
 * into display strings. Each property is a plain value plus an optional property formula. Defaults
 * come from static tables built from the JVM default locale when the class loads, and ensureLoaded
 * copies the tables matching the data field's value type. formatValue picks a path by the value's
 * runtime class: getNumberFormat, getDateFormat, getTimeFormat, or the period formatters for group
 * fields. Each of these caches a built Format while no property formula is attached and rebuilds
 * it otherwise, so setters drop the cache and formula setters also reset numberFormatState.
 * Reading goes through parseElement and the apply*NamedAttribute methods, or the id-keyed
 * apply*Attribute and apply*Formula methods; writeProperties writes the sections that match the
 * value type, mostly skipping values equal to the defaults.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ValueRenderUtils;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.rowsource.DatePeriodFormatter;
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
 * Base class of report elements that display a formatted value.
 * <p>
 * This class handles the number, date, time and boolean format properties of the element.
 */
@PublicApi
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties {

    /**
     * Formula that overrides numberFormatType. While it is set, getNumberFormat evaluates it on
     * each call and does not cache the built format. It is registered under property id 1001040,
     * the same id that setFormulaField and applyNumberFormula route to this field and under which
     * numberDefaults keeps the default type.
     */
    private FormulaField numberFormatTypeFormula;

    /**
     * Value 2 has its own meaning in three places: formatValue suppresses zeros only for it,
     * setNumberFormatType keeps the currency symbol type for it, and applyUseSystemDefault(false)
     * sets it. Type 6 is forced by the parsers when a nonzero currency symbol type is present.
     */
    private int numberFormatType;

    private FormulaField suppressIfZeroFormula;

    /**
     * formatValue reads this through ValueRenderUtils.isSuppressIfZero, and only when
     * numberFormatType is 2. It is also passed to FormatFactory when the number format is built.
     */
    private boolean suppressIfZero;

    private FormulaField negativeTypeFormula;

    private int negativeType;

    private FormulaField useThousandsSeparatorFormula;

    private boolean useThousandsSeparator;

    private FormulaField useLeadingZeroFormula;

    private boolean useLeadingZero;

    private FormulaField nDecimalPlacesFormula;

    private int nDecimalPlaces;

    private FormulaField roundingFormula;

    /**
     * Stored 11 lower than the parsed RoundingType attribute, and written back with 11 added.
     * Example: an attribute value of 9 is stored as -2, which equals the numberDefaults entry for
     * 1024, so the writer leaves it out again.
     */
    private int rounding;

    private FormulaField roundingModeFormula;

    /**
     * The initial 6 equals the numberDefaults entry for id 2024. loadNumberDefaults does not copy
     * this property, so an element that never changes it writes no RoundingMode element.
     */
    private int roundingMode = 6;

    private FormulaField currencySymbolTypeFormula;

    private int currencySymbolType;

    private FormulaField useOneCurrencySymbolPerPageFormula;

    private boolean useOneCurrencySymbolPerPage;

    /**
     * Last page number on which getNumberFormat kept the currency symbol while one symbol per page
     * is active. It starts at 0, and as a transient field it is 0 again after deserialization, so
     * the first call on page 1 or higher shows the symbol.
     */
    private transient int lastCurrencyPage;

    private FormulaField currencyPositionFormula;

    private int currencyPosition;

    private FormulaField thousandsSeparatorSymbolFormula;

    private String thousandsSeparatorSymbol;

    private FormulaField decimalSeparatorSymbolFormula;

    private String decimalSeparatorSymbol;

    private FormulaField currencySymbolFormula;

    private String currencySymbol;

    private boolean allowFieldClipping;

    private FormulaField allowFieldClippingFormula;

    private boolean reverseSignForDisplay;

    private FormulaField reverseSignForDisplayFormula;

    /**
     * A null value means no replacement text for zero. Both parse paths map the literal text
     * <Default Format> to null, and writeNumberProperties writes a ZeroValueString element only
     * when this is not null.
     */
    private String zeroValueString;

    /**
     * -1 means unset. The format builders then take the numeral language from the ReportContext at
     * call time, and appendNumeralLanguage writes nothing.
     */
    private int numeralLanguage = -1;

    /**
     * The initial single space equals the numberDefaults entry for id 1303, so
     * writeNumberProperties leaves the CurrencySeparator element out until the value changes.
     */
    private String currencySeparator = " ";

    private FormulaField currencySeparatorFormula;

    /**
     * setDateOrder accepts only 0 to 2, but applyDateAttribute and applyDateNamedAttribute assign
     * any parsed integer directly.
     */
    private int dateOrder;

    private FormulaField dateOrderFormula;

    private int yearType;

    private FormulaField yearTypeFormula;

    private int monthType;

    private FormulaField monthTypeFormula;

    private int dayType;

    private FormulaField dayTypeFormula;

    private int dayOfWeekType;

    private FormulaField dayOfWeekTypeFormula;

    /**
     * Default system format type
     */
    private int dateFormatType;

    /**
     * When set, getDateFormat rebuilds the date format on every call. formatDateOrTime evaluates
     * it to choose between the individual date settings (type 2) and the formatter's built-in
     * type.
     */
    private FormulaField dateFormatTypeFormula;

    /**
     * Default system time type
     */
    private int timeFormatType;

    private FormulaField timeFormatTypeFormula;

    private int dateEraType;

    private FormulaField dateEraTypeFormula;

    private int dateCalendarType;

    private FormulaField dateCalendarTypeFormula;

    /**
     * Read and written under the attribute name DateZeroSeparator and property id 1042. The suffix
     * separator below uses DateThirdSeparator and id 1045, so the XML names differ from the field
     * names.
     */
    private String datePrefixSeparator;

    private FormulaField datePrefixSeparatorFormula;

    private String dateFirstSeparator;

    private FormulaField dateFirstSeparatorFormula;

    private String dateSecondSeparator;

    private FormulaField dateSecondSeparatorFormula;

    private String dateSuffixSeparator;

    private FormulaField dateSuffixSeparatorFormula;

    /**
     * Symbol to be printed between the weekday and the date parts
     *
     * @property 1046 DayOfWeekSeparator
     */
    private String dayOfWeekSeparator;

    private FormulaField dayOfWeekSeparatorFormula;

    private int dayOfWeekPosition;

    private FormulaField dayOfWeekPositionFormula;

    /**
     * Enclosing of the weekday part
     */
    private int dayOfWeekEnclosure;

    private FormulaField dayOfWeekEnclosureFormula;

    private int timeBase;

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

    private String amString;

    private FormulaField amStringFormula;

    private String pmString;

    private FormulaField pmStringFormula;

    private FormulaField dateTimeOrderFormula;

    private int dateTimeOrder;

    private FormulaField dateTimeSeparatorFormula;

    /**
     * The initial two spaces equal the dateTimeDefaults entry for id 1059, so
     * writeDateTimeProperties writes no separator until it changes.
     */
    private String dateTimeSeparator = "  ";

    /**
     * The writer compares this with the defaultBooleanProperties entry for id 1060. The parser
     * accepts both the BooleanOutputType and the booleanFormatOutputType tag names for it.
     */
    private int booleanFormatOutputType;

    private FormulaField booleanFormatOutputTypeFormula;

    /**
     * initialize the format
     *
     * @param type , element type
     */
    AbstractValueElement(int type, ReportContext renderer, Section parentSection) {
      // Only passes the arguments to the superclass. The format defaults are not loaded here but
      // by ensureLoaded, so until then the fields hold Java defaults (0, false, null) or their
      // initializers.
      super(type, renderer, parentSection);
    }

    /**
     * 0 means not yet decided. 1 means no number property formula is attached and
     * one-symbol-per-page is off, so cachedNumberFormat may be reused. 2 means the properties are
     * evaluated on each getNumberFormat call. Number formula setters and
     * setUseOneCurrencySymbolPerPage set it back to 0.
     */
    private int numberFormatState = 0;

    /**
     * Reused only while numberFormatState is 1. Most number setters null it so that the next
     * getNumberFormat call rebuilds it from the current values.
     */
    private Format cachedNumberFormat;

    /**
     * Same scheme as numberFormatState for the date properties. getDateFormat decides it on its
     * first call, by checking whether any date formula is attached.
     */
    private int dateFormatState = 0;

    /**
     * Last built date format. It is returned directly while dateFormatState is 1 and overwritten
     * on each call while it is 2.
     */
    private DateFormat dateFormat;

    /**
     * Same scheme for the time properties, decided on the first getTimeFormat call.
     */
    private int timeFormatState = 0;

    private DateFormat cachedTimeFormat;

    /**
     * Created lazily by formatDateValue from the time zone, locale and numeral language of the
     * first call's context, then reused for all later calls on this element.
     */
    private DatePeriodFormatter dateValueFormatter;

    /**
     * Created lazily like dateValueFormatter, but only when a time part is needed. Date-only calls
     * never build it.
     */
    private DatePeriodFormatter timeValueFormatter;

    /**
     * Keyed by property id. loadNumberDefaults copies from it, and writeNumberProperties compares
     * against it to skip unchanged values. The table is shared by all elements and filled once in
     * the static block.
     */
    private static final ListHelper numberDefaults = new ListHelper();

    /**
     * The date, time and date-time tables work like numberDefaults for their groups. Ids missing
     * from a table are never copied by the load methods.
     */
    private static final ListHelper dateDefaults;

    private static final ListHelper timeDefaults;

    private static final ListHelper dateTimeDefaults;

    static {
        // The decimal separator, grouping separator and currency symbol defaults come from these
        // symbols. They are captured once at class load, so changing the default locale later does
        // not change the tables.
        DecimalFormatSymbols symbols = new DecimalFormat().getDecimalFormatSymbols(); //thus locale dependent
        // init defaults
        numberDefaults.put(1029, new Character(symbols.getDecimalSeparator()).toString());
        // Key 1023 is the decimal places default of 2. setField sets nDecimalPlaces to 0 instead
        // when the new field's type is 10.
        numberDefaults.put(1023, Integer.valueOf(2));
        numberDefaults.put(1028, new Character(symbols.getGroupingSeparator()).toString());
        // Key 1024 holds -2, the stored form of rounding. writeNumberProperties compares against
        // this value before adding 11, so a stored -2 is never written.
        numberDefaults.put(1024, Integer.valueOf(-2));
        numberDefaults.put(2024, Integer.valueOf(6));
        numberDefaults.put(1021, Boolean.TRUE);
        numberDefaults.put(1022, Boolean.TRUE);
        numberDefaults.put(1020, Integer.valueOf(1));
        numberDefaults.put(1031, Boolean.TRUE);
        numberDefaults.put(1030, symbols.getCurrencySymbol());
        numberDefaults.put(1303, " ");
        // Key 1001040 is the default number format type 4, also restored by
        // applyUseSystemDefault(true). loadNumberDefaults uses it for every value type except 7,
        // which gets type 6 instead.
        numberDefaults.put(1001040, Integer.valueOf(4));

        // dates
        dateDefaults = new ListHelper();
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
        // Key 1039 is the date format type default of 1, which applyUseSystemDefault(true) also
        // restores.
        dateDefaults.put(1039, Integer.valueOf(1));

        timeDefaults = new ListHelper();
        DateFormatSymbols dateSymbol = new SimpleDateFormat().getDateFormatSymbols(); //thus locale depended
        timeDefaults.put(1054, ":");
        timeDefaults.put(1055, ":");
        timeDefaults.put(1050, Integer.valueOf(1));
        // The am and pm defaults are the locale's strings with a leading space. For example, a
        // locale whose first string is AM gets the default " AM".
        timeDefaults.put(1056, " " + (dateSymbol.getAmPmStrings())[0]);
        timeDefaults.put(1057, " " + (dateSymbol.getAmPmStrings())[1]);
        // Key 1001039 is the default time format type 3, also restored by
        // applyUseSystemDefault(true).
        timeDefaults.put(1001039, Integer.valueOf(3));

        // date time
        dateTimeDefaults = new ListHelper();
        // Only the separator has a date-time default. The date-time order has no entry in this
        // table.
        dateTimeDefaults.put(1059, "  ");
    }

	/**
	 * Copies the default tables into the fields at most once per element, because pendingUpdate
	 * stays true after the first load. If the first call comes after attributes were applied, the
	 * defaults overwrite those attributes, since the load methods assign the fields
	 * unconditionally.
	 */
	final void ensureLoaded() {
		if (pendingUpdate) {
			return;
		}
		loadDefaultsByType();
		pendingUpdate = true;
	}

	/**
     * load the default formatting values and set them to the contained data
     * field
     */
    private final void loadDefaultsByType ()
    {
        // -1 stands for no data field and is handled by the same default branch as unknown value
        // types.
        int type = -1;
        if (dataField != null)
        {
            type = dataField.valueType;
        }
        // Value types 6 and 7 load only number defaults, 9 only date, 10 only time, and 15 date
        // and time. Any other type, including no field, loads all three groups. Groups that are
        // not loaded keep their current values.
        switch (type)
        {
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
            case 15:
                loadDateDefaults();
                loadTimeDefaults();
                break;
            case -1 :
            default :
                loadNumberDefaults();
                loadDateDefaults();
                loadTimeDefaults();
                break;
        }
    }

    /**
     * set the current used format settings for numbers
     */
    private final void loadNumberDefaults()
    {
        // Example: in a locale with a comma decimal separator this becomes ",", the symbol
        // captured in numberDefaults at class load.
        decimalSeparatorSymbol = numberDefaults.getString(1029);
        thousandsSeparatorSymbol = numberDefaults.getString(1028);
        nDecimalPlaces = numberDefaults.getInt(1023);
        rounding = numberDefaults.getInt(1024);
        useThousandsSeparator = numberDefaults.getBoolean(1021);
        useLeadingZero = numberDefaults.getBoolean(1022);
        negativeType = numberDefaults.getInt(1020);
        allowFieldClipping = numberDefaults.getBoolean(1031);
        currencySymbol = numberDefaults.getString(1030);
        // Value type 7 starts with currency symbol type 1 and number format type 6 instead of the
        // table's 4. For other types currencySymbolType keeps whatever value it had.
        if (dataField != null && dataField.valueType == 7)
        {
            currencySymbolType = 1;
            numberFormatType = 6;
        }
        else
        {
            numberFormatType = numberDefaults.getInt(1001040);
        }
    }

    /**
     * set the current used format settings for dates
     */
    private final void loadDateDefaults()
    {
        // Only properties present in dateDefaults are copied. dateOrder, yearType,
        // dayOfWeekPosition and dayOfWeekEnclosure keep their current values.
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

    /**
     * set the current used format settings for time
     */
    private final void loadTimeDefaults()
    {
        // timeBase, hourType, minuteType and secondType have no entry in timeDefaults and are not
        // copied, so they keep their current values.
        hourMinuteSeparator = timeDefaults.getString(1054);
        minuteSecondSeparator = timeDefaults.getString(1055);
        amPmOrder = timeDefaults.getInt(1050);
        amString = timeDefaults.getString(1056);
        pmString = timeDefaults.getString(1057);
        timeFormatType = timeDefaults.getInt(1001039);
    }

    // ************************************************************************
    // time formatting

    @Override
    public final String getAmString()
    {
        return amString;
    }

    @Override
    public final void setAmString ( String newValue )
    {
        amString = newValue;
    }

    @Override
    public final FormulaField getAmStringFormula()
    {
        // Hands the formula and the current plain value to PropertyConstants.setPropertyDefault.
        // getTimeFormat compares the result with null to decide whether the time format may be
        // cached.
        return PropertyConstants.setPropertyDefault( amStringFormula, getAmString() );
    }

    @Override
    public final void setAmStringFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( amStringFormula );
        // clearFormulaField releases the previous formula before attachFormula registers the new
        // one under id 1056. setFormulaField and applyTimeFormula route the same id to this field,
        // and writeTimeProperties saves it with the same label.
        amStringFormula = attachFormula( newFormula, 1056, "am string" );
    }

    @Override
    public final String getPmString()
    {
        return pmString;
    }

    @Override
    public final void setPmString ( String newValue )
    {
        pmString = newValue;
    }

    @Override
    public final FormulaField getPmStringFormula()
    {
        return PropertyConstants.setPropertyDefault( pmStringFormula, getPmString() );
    }

    @Override
    public final void setPmStringFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( pmStringFormula );
        pmStringFormula = attachFormula( newFormula, 1057, "pm string" );
    }

    @Override
    public final void setTimeBase ( int newValue )
    {
        timeBase = newValue;
    }

    @Override
    public final int getTimeBase()
    {
        return timeBase;
    }

    @Override
    public final void setTimeBaseFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( timeBaseFormula );
        // The id 1049 and the label "time base" must stay in step with applyTimeFormula,
        // setFormulaField and the label that writeTimeProperties passes to savePropertyFormula.
        timeBaseFormula = attachFormula( newFormula, 1049, "time base" );
    }

    @Override
    public final FormulaField getTimeBaseFormula()
    {
        // The other time getters work the same way: the result of setPropertyDefault is what
        // getTimeFormat and formatDateOrTime check and evaluate.
        return PropertyConstants.setPropertyDefault( timeBaseFormula, getTimeBase() );
    }

    @Override
    public final int getAmPmOrder()
    {
        return amPmOrder;
    }

    @Override
    public final void setAmPmOrder ( int newValue )
    {
        amPmOrder = newValue;
    }

    @Override
    public final FormulaField getAmPmOrderFormula()
    {
        return PropertyConstants.setPropertyDefault( amPmOrderFormula, getAmPmOrder() );
    }

    @Override
    public final void setAmPmOrderFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( amPmOrderFormula );
        amPmOrderFormula = attachFormula( newFormula, 1050, "am pm order" );
    }

    @Override
    public final void setHourType ( int newValue )
    {
        hourType = newValue;
    }

    @Override
    public final int getHourType()
    {
        return hourType;
    }

    @Override
    public final void setHourTypeFormula ( FormulaField newFormula )
    {
        // Registered under id 1051. The minute and second type setters that follow use 1052 and
        // 1053, in the same order as the cases of applyTimeFormula.
        FormulaField.clearFormulaField( hourTypeFormula );
        hourTypeFormula = attachFormula( newFormula, 1051, "hour type" );
    }

    @Override
    public final FormulaField getHourTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( hourTypeFormula, getHourType() );
    }

    @Override
    public final void setMinuteType ( int newValue )
    {
        minuteType = newValue;
    }

    @Override
    public final int getMinuteType()
    {
        return minuteType;
    }

    @Override
    public final void setMinuteTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( minuteTypeFormula );
        minuteTypeFormula = attachFormula( newFormula, 1052, "minute type" );
    }

    @Override
    public final FormulaField getMinuteTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( minuteTypeFormula, getMinuteType() );
    }

    @Override
    public final void setSecondType ( int newValue )
    {
        secondType = newValue;
    }

    @Override
    public final int getSecondType()
    {
        return secondType;
    }

    @Override
    public final void setSecondTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( secondTypeFormula );
        secondTypeFormula = attachFormula( newFormula, 1053, "second type" );
    }

    @Override
    public final FormulaField getSecondTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( secondTypeFormula, getSecondType() );
    }

    @Override
    public final String getHourMinuteSeparator()
    {
        return hourMinuteSeparator;
    }

    @Override
    public final void setHourMinuteSeparator ( String newValue )
    {
        hourMinuteSeparator = newValue;
    }

    @Override
    public final void setHourMinuteSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( hourMinuteSeparatorFormula );
        // The separator formulas use ids 1054 and 1055, the same keys whose defaults ":" live in
        // timeDefaults.
        hourMinuteSeparatorFormula = attachFormula( newFormula, 1054, "hour minute separator" );
    }

    @Override
    public final FormulaField getHourMinuteSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( hourMinuteSeparatorFormula, getHourMinuteSeparator() );
    }

    @Override
    public final void setMinuteSecondSeparator ( String newValue )
    {
        minuteSecondSeparator = newValue;
    }

    @Override
    public final String getMinuteSecondSeparator()
    {
        return minuteSecondSeparator;
    }

    @Override
    public final void setMinuteSecondSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( minuteSecondSeparatorFormula );
        minuteSecondSeparatorFormula = attachFormula( newFormula, 1055, "minute second separator" );
    }

    @Override
    public final FormulaField getMinuteSecondSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( minuteSecondSeparatorFormula, getMinuteSecondSeparator() );
    }

    // ************************************************************************
    // system default format types

    @Override
    public final int getDateFormatType()
    {
        return dateFormatType;
    }

    @Override
    public final void setDateFormatType ( int newValue )
    {
        dateFormatType = newValue;
	}

	@Override
	public final FormulaField getDateFormatTypeFormula()
	{
		// formatDateOrTime compares this result with null before evaluating it. When it is not
		// null, the formula result decides whether the individual date settings (type 2) apply.
		return PropertyConstants.setPropertyDefault(dateFormatTypeFormula, getDateFormatType());
	}

	@Override
	public final void setDateFormatTypeFormula(FormulaField newFormula)
	{
		FormulaField.clearFormulaField(dateFormatTypeFormula);
		// The label "date windows default type" matches the one writeDateProperties saves, and the
		// DateWindowsDefaultType attribute name used for the plain value.
		dateFormatTypeFormula = attachFormula(newFormula, 1039, "date windows default type");
	}

	/**
	 * @deprecated Use getDateFormatTypeFormula() instead
	 */
	@Deprecated
	public final FormulaField getDateWindowsDefaultTypeFormula()
	{
		// Returns the raw field without passing it through setPropertyDefault, unlike
		// getDateFormatTypeFormula.
		return dateFormatTypeFormula;
	}

	/**
	 * @deprecated Use setDateFormatTypeFormula(FormulaField) instead
	 */
	@Deprecated
	public final void setDateWindowsDefaultTypeFormula ( FormulaField newFormula )
	{
		FormulaField.clearFormulaField( dateFormatTypeFormula );
		// Registers exactly like setDateFormatTypeFormula: same id 1039, same label, and the
		// previous formula is released first.
		dateFormatTypeFormula = attachFormula( newFormula, 1039, "date windows default type" );
	}

	@Override
	public int getTimeFormatType() {
		return timeFormatType;
    }

    @Override
    public void setTimeFormatType ( int systemDefaultTimeType )
    {
        timeFormatType = systemDefaultTimeType;
    }

    @Override
    public FormulaField getTimeFormatTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( timeFormatTypeFormula, getTimeFormatType() );
    }

    @Override
    public void setTimeFormatTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( timeFormatTypeFormula );
        // Id 1001039 with the label "system default time type", matching writeTimeProperties and
        // the timeDefaults key.
        timeFormatTypeFormula = attachFormula( newFormula, 1001039, "system default time type" );
    }

    @Override
    public int getNumberFormatType()
    {
        return numberFormatType;
    }

    /**
     * Example: 6 sets currencySymbolType to 2, 2 keeps the current symbol type, and any other
     * value such as 4 clears it to 0. Only the cache is dropped, because a plain value cannot
     * attach or remove a formula and numberFormatState stays valid.
     */
    @Override
    public void setNumberFormatType ( int newValue )
    {
        // the currency symbol type is reset for number types without a currency symbol
        if ( newValue == 6 || newValue == 2 )
        {
            if ( newValue == 6 )
            {
                currencySymbolType = 2;
            }
        }
        else
        {
            currencySymbolType = 0;
        }
        this.numberFormatType = newValue;
        this.cachedNumberFormat = null;
    }

    /**
     * @return see getNumberFormatType
     *
     * @category Evaluation
     */
    @Override
    public FormulaField getNumberFormatTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( numberFormatTypeFormula, getNumberFormatType() );
    }

    /**
     * @see setNumberFormatType
     *
     * @category Evaluation
     */
    @Override
    public void setNumberFormatTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( numberFormatTypeFormula );
        numberFormatTypeFormula = attachFormula( newFormula, 1001040, "system default number type" );
        cachedNumberFormat = null;
        // Attaching or removing a formula changes whether getNumberFormat may cache at all, so the
        // state returns to undecided in addition to dropping the cache.
        numberFormatState = 0;
    }

    // ************************************************************************
    // internal to date format calculation

    @Override
    public final int getDateCalendarType()
    {
        return dateCalendarType;
    }

    @Override
    public final void setDateCalendarType ( int newValue )
    {
        dateCalendarType = newValue;
    }

    @Override
    public final FormulaField getDateCalendarTypeFormula()
    {
        // The date getters follow the time pattern. getDateFormat checks each of these results for
        // null to choose between caching and rebuilding.
        return PropertyConstants.setPropertyDefault( dateCalendarTypeFormula, getDateCalendarType() );
    }

    @Override
    public final void setDateCalendarTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateCalendarTypeFormula );
        dateCalendarTypeFormula = attachFormula( newFormula, 1041, "date calendar type" );
    }

    @Override
    public final int getDateEraType ()
    {
        return dateEraType;
    }

    @Override
    public final void setDateEraType ( int newValue )
    {
        dateEraType = newValue;
    }

    @Override
    public final FormulaField getDateEraTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dateEraTypeFormula, getDateEraType() );
    }

    @Override
    public final void setDateEraTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateEraTypeFormula );
        dateEraTypeFormula = attachFormula( newFormula, 1040, "date era type" );
    }

    @Override
    public final int getDayType()
    {
        return dayType;
    }

    @Override
    public final void setDayType ( int newValue )
    {
        dayType = newValue;
    }

    @Override
    public final FormulaField getDayTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dayTypeFormula, getDayType() );
    }

    @Override
    public final void setDayTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dayTypeFormula );
        dayTypeFormula = attachFormula( newFormula, 1037, "day type" );
    }

    @Override
    public final void setMonthType ( int newValue )
    {
        monthType = newValue;
    }

    @Override
    public final int getMonthType()
    {
        return monthType;
    }

    @Override
    public final void setMonthTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( monthTypeFormula );
        monthTypeFormula = attachFormula( newFormula, 1036, "month type" );
    }

    @Override
    public final FormulaField getMonthTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( monthTypeFormula, getMonthType() );
    }

    @Override
    public final void setYearType ( int newValue )
    {
        yearType = newValue;
    }

    @Override
    public final int getYearType()
    {
        return yearType;
    }

    @Override
    public final void setYearTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( yearTypeFormula );
        yearTypeFormula = attachFormula( newFormula, 1035, "year type" );
    }

    @Override
    public final FormulaField getYearTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( yearTypeFormula, getYearType() );
    }

    @Override
    public final int getDayOfWeekPosition()
    {
        return dayOfWeekPosition;
    }

    @Override
    public final void setDayOfWeekPosition ( int newValue )
    {
        dayOfWeekPosition = newValue;
    }

    @Override
    public final FormulaField getDayOfWeekPositionFormula()
    {
        return PropertyConstants.setPropertyDefault( dayOfWeekPositionFormula, getDayOfWeekPosition() );
    }

    @Override
    public final void setDayOfWeekPositionFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dayOfWeekPositionFormula );
        dayOfWeekPositionFormula = attachFormula( newFormula, 1047, "day of week position" );
    }

    @Override
    public final int getDayOfWeekEnclosure()
    {
        return dayOfWeekEnclosure;
    }

    @Override
    public final void setDayOfWeekEnclosure ( int newValue )
    {
        dayOfWeekEnclosure = newValue;
    }

    @Override
    public final FormulaField getDayOfWeekEnclosureFormula()
    {
        return PropertyConstants.setPropertyDefault( dayOfWeekEnclosureFormula, getDayOfWeekEnclosure() );
    }

    @Override
    public final void setDayOfWeekEnclosureFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dayOfWeekEnclosureFormula );
        dayOfWeekEnclosureFormula = attachFormula( newFormula, 1048, "day of week enclosure" );
    }

    @Override
    public final void setDayOfWeekSeparator ( String newValue )
    {
        dayOfWeekSeparator = newValue;
    }

    @Override
    public final String getDayOfWeekSeparator()
    {
        return dayOfWeekSeparator;
    }

    @Override
    public final void setDayOfWeekSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dayOfWeekSeparatorFormula );
        dayOfWeekSeparatorFormula = attachFormula( newFormula, 1046, "day of week separator" );
    }

    @Override
    public final FormulaField getDayOfWeekSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dayOfWeekSeparatorFormula, getDayOfWeekSeparator() );
    }

    @Override
    public final int getDayOfWeekType()
    {
        return dayOfWeekType;
    }

    @Override
    public final void setDayOfWeekType ( int newValue )
    {
        dayOfWeekType = newValue;
    }

    @Override
    public final FormulaField getDayOfWeekTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dayOfWeekTypeFormula, getDayOfWeekType() );
    }

    @Override
    public final void setDayOfWeekTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dayOfWeekTypeFormula );
        dayOfWeekTypeFormula = attachFormula( newFormula, 1038, "day of week type" );
    }

    @Override
    public final int getDateOrder()
    {
        return dateOrder;
    }

    /**
     * Values outside 0 to 2 are dropped silently: setDateOrder(3) leaves the previous order in
     * place. The parse paths do not apply this check.
     */
    @Override
    public final void setDateOrder ( int newValue )
    {
        if ( newValue < 0 || newValue > 2 )
        {
            return;
        }
        dateOrder = newValue;
    }

    @Override
    public final FormulaField getDateOrderFormula()
    {
        return PropertyConstants.setPropertyDefault( dateOrderFormula, getDateOrder() );
    }

    @Override
    public final void setDateOrderFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateOrderFormula );
        dateOrderFormula = attachFormula( newFormula, 1034, "date order" );
    }

    @Override
    public final String getDatePrefixSeparator()
    {
        return datePrefixSeparator;
    }

    @Override
    public final void setDatePrefixSeparator ( String newValue )
    {
        datePrefixSeparator = newValue;
    }

    @Override
    public final FormulaField getDatePrefixSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( datePrefixSeparatorFormula, getDatePrefixSeparator() );
    }

    @Override
    public final void setDatePrefixSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( datePrefixSeparatorFormula );
        // The label "date zero separator" matches the DateZeroSeparator attribute name that the
        // prefix separator is read and written under.
        datePrefixSeparatorFormula = attachFormula( newFormula, 1042, "date zero separator" );
    }

    @Override
    public final String getDateFirstSeparator()
    {
        return dateFirstSeparator;
    }

    @Override
    public final void setDateFirstSeparator ( String newValue )
    {
        dateFirstSeparator = newValue;
    }

    @Override
    public final FormulaField getDateFirstSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dateFirstSeparatorFormula, getDateFirstSeparator() );
    }

    @Override
    public final void setDateFirstSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateFirstSeparatorFormula );
        dateFirstSeparatorFormula = attachFormula( newFormula, 1043, "date first separator" );
    }

    @Override
    public final String getDateSecondSeparator()
    {
        return dateSecondSeparator;
    }

    @Override
    public final void setDateSecondSeparator ( String newValue )
    {
        dateSecondSeparator = newValue;
    }

    @Override
    public final FormulaField getDateSecondSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dateSecondSeparatorFormula, getDateSecondSeparator() );
    }

    @Override
    public final void setDateSecondSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateSecondSeparatorFormula );
        dateSecondSeparatorFormula = attachFormula( newFormula, 1044, "date second separator" );
    }

    @Override
    public final String getDateSuffixSeparator()
    {
        return dateSuffixSeparator;
    }

    @Override
    public final void setDateSuffixSeparator ( String newValue )
    {
        dateSuffixSeparator = newValue;
    }

    @Override
    public final FormulaField getDateSuffixSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dateSuffixSeparatorFormula, getDateSuffixSeparator() );
    }

    @Override
    public final void setDateSuffixSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateSuffixSeparatorFormula );
        // The label "date third separator" matches the DateThirdSeparator attribute name used for
        // the suffix separator.
        dateSuffixSeparatorFormula = attachFormula( newFormula, 1045, "date third separator" );
    }

    /**
     * formatValue reads the order through ValueRenderUtils.getDateTimeOrder: 0 prints date then
     * time, 1 time then date, 2 only the date, and 3 only the time.
     */
    @Override
    public final void setDateTimeOrder ( int newValue )
    {
        dateTimeOrder = newValue;
    }

    @Override
    public final int getDateTimeOrder()
    {
        return dateTimeOrder;
    }

    @Override
    public final void setDateTimeOrderFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateTimeOrderFormula );
        // Id 1058 is routed by applyDateTimeFormula and setFormulaField. It has no entry in
        // dateTimeDefaults.
        dateTimeOrderFormula = attachFormula( newFormula, 1058, "date time order" );
    }

    @Override
    public final FormulaField getDateTimeOrderFormula()
    {
        return PropertyConstants.setPropertyDefault( dateTimeOrderFormula, getDateTimeOrder() );
    }

    @Override
    public final void setDateTimeSeparator ( String newValue )
    {
        dateTimeSeparator = newValue;
    }

    @Override
    public final String getDateTimeSeparator()
    {
        return dateTimeSeparator;
    }

    @Override
    public final void setDateTimeSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( dateTimeSeparatorFormula );
        dateTimeSeparatorFormula = attachFormula( newFormula, 1059, "date time separator" );
    }

    @Override
    public final FormulaField getDateTimeSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dateTimeSeparatorFormula, getDateTimeSeparator() );
    }

    // ************************************************************************
    // boolean format

    @Override
    public final int getBooleanFormatOutputType()
    {
        return this.booleanFormatOutputType;
    }

    @Override
    public final void setBooleanFormatOutputType ( int newValue )
    {
        this.booleanFormatOutputType = newValue;
    }

    @Override
    public final void setBooleanFormatOutputTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( booleanFormatOutputTypeFormula );
        // Id 1060 is routed by applyBooleanFormula and setFormulaField, and saved by
        // writeBooleanProperties under the same label.
        booleanFormatOutputTypeFormula = attachFormula( newFormula, 1060, "boolean output type" );
    }

    @Override
    public final FormulaField getBooleanFormatOutputTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( booleanFormatOutputTypeFormula, getBooleanFormatOutputType() );
    }

    // ************************************************************************
    // number format

    @Override
    public int getCurrencyPosition()
    {
        return currencyPosition;
    }

    /**
     * Plain number setters like this one drop cachedNumberFormat but keep numberFormatState. A
     * cached format is therefore rebuilt from the new value on the next getNumberFormat call
     * without deciding the state again.
     */
    @Override
    public final void setCurrencyPosition ( int newValue )
    {
        currencyPosition = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final FormulaField getCurrencyPositionFormula()
    {
        return PropertyConstants.setPropertyDefault( currencyPositionFormula, getCurrencyPosition() );
    }

    @Override
    public final void setCurrencyPositionFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( currencyPositionFormula );
        // Like most number formula setters, this one resets numberFormatState as well as the
        // cache.
        currencyPositionFormula = attachFormula( newFormula, 1027, "currency position" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public void setCurrencySymbol ( String newValue )
    {
        currencySymbol = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    @Override
    public final void setCurrencySymbolFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( currencySymbolFormula );
        currencySymbolFormula = attachFormula( newFormula, 1030, "currency symbol" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getCurrencySymbolFormula()
    {
        return PropertyConstants.setPropertyDefault( currencySymbolFormula, getCurrencySymbol() );
    }

    /**
     * Does not adjust numberFormatType. applyNumberNamedAttribute calls setNumberFormatType(6)
     * before this method, so that the type follows a nonzero symbol type.
     */
    @Override
    public void setCurrencySymbolType ( int newValue )
    {
        currencySymbolType = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public int getCurrencySymbolType()
    {
        return currencySymbolType;
    }

    @Override
    public final void setCurrencySymbolTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( currencySymbolTypeFormula );
        currencySymbolTypeFormula = attachFormula( newFormula, 1025, "currency symbol type" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public FormulaField getCurrencySymbolTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( currencySymbolTypeFormula, getCurrencySymbolType() );
    }

    /**
     * Unlike the other plain setters this one resets numberFormatState, because a true value alone
     * makes getNumberFormat evaluate on every call in order to track lastCurrencyPage.
     */
    @Override
    public final void setUseOneCurrencySymbolPerPage ( boolean newValue )
    {
        useOneCurrencySymbolPerPage = newValue;
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final boolean getUseOneCurrencySymbolPerPage()
    {
        return useOneCurrencySymbolPerPage;
    }

    @Override
    public final void setUseOneCurrencySymbolPerPageFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( useOneCurrencySymbolPerPageFormula );
        useOneCurrencySymbolPerPageFormula = attachFormula( newFormula, 1026, "use one currency symbol per page" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getUseOneCurrencySymbolPerPageFormula()
    {
        // Checked in getNumberFormat together with the plain flag: either being set keeps the
        // number format out of the cache.
        return PropertyConstants.setPropertyDefault( useOneCurrencySymbolPerPageFormula, getUseOneCurrencySymbolPerPage() );
    }

    @Override
    public final int getNDecimalPlaces()
    {
        return nDecimalPlaces;
    }

    @Override
    public final void setNDecimalPlaces ( int newValue )
    {
        nDecimalPlaces = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final FormulaField getNDecimalPlacesFormula()
    {
        return PropertyConstants.setPropertyDefault( nDecimalPlacesFormula, getNDecimalPlaces() );
    }

    @Override
    public final void setNDecimalPlacesFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( nDecimalPlacesFormula );
        nDecimalPlacesFormula = attachFormula( newFormula, 1023, "n decimal places" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final String getDecimalSeparatorSymbol()
    {
        return this.decimalSeparatorSymbol;
    }

    @Override
    public final void setDecimalSeparatorSymbol ( String newValue )
    {
        this.decimalSeparatorSymbol = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final FormulaField getDecimalSeparatorSymbolFormula()
    {
        return PropertyConstants.setPropertyDefault( decimalSeparatorSymbolFormula, getDecimalSeparatorSymbol() );
    }

    @Override
    public final void setDecimalSeparatorSymbolFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( decimalSeparatorSymbolFormula );
        decimalSeparatorSymbolFormula = attachFormula( newFormula, 1029, "decimal separators symbol" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final void setReverseSignForDisplay ( boolean newValue )
    {
        this.reverseSignForDisplay = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final boolean isReverseSignForDisplay()
    {
        return this.reverseSignForDisplay;
    }

    @Override
    public final FormulaField getReverseSignForDisplayFormula()
    {
        return PropertyConstants.setPropertyDefault( reverseSignForDisplayFormula, isReverseSignForDisplay() );
    }

    @Override
    public final void setReverseSignForDisplayFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( reverseSignForDisplayFormula );
        reverseSignForDisplayFormula = attachFormula( newFormula, 1032, "use reverse sign for display" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    /**
     * reset to the default system date and time formatting
     */
    final void applyUseSystemDefault (boolean useSystemDefault )
    {
        // true restores the table defaults: time type 3, date type 1, number type 4. false sets
        // all three to 2, the type for which formatDateOrTime builds the format from the
        // individual properties. No other field changes.
        if (useSystemDefault)
        {
            timeFormatType = timeDefaults.getInt(1001039);
            dateFormatType = dateDefaults.getInt(1039);
            numberFormatType = numberDefaults.getInt(1001040);
        }
        else
        {
            timeFormatType = 2;
            dateFormatType = 2;
            numberFormatType = 2;
        }
    }

    @Override
    public final void setSuppressIfZero ( boolean newValue )
    {
        suppressIfZero = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final boolean getSuppressIfZero()
    {
        return suppressIfZero;
    }

    @Override
    public final void setSuppressIfZeroFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( suppressIfZeroFormula );
        // Id 1019 has no entry in numberDefaults, unlike most number ids.
        suppressIfZeroFormula = attachFormula( newFormula, 1019, "suppress if zero" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getSuppressIfZeroFormula()
    {
        return PropertyConstants.setPropertyDefault( suppressIfZeroFormula, getSuppressIfZero() );
    }

    @Override
    public final void setUseThousandsSeparator ( boolean newValue )
    {
        useThousandsSeparator = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final boolean getUseThousandsSeparator()
    {
        return useThousandsSeparator;
    }

    @Override
    public final void setUseThousandsSeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( useThousandsSeparatorFormula );
        useThousandsSeparatorFormula = attachFormula( newFormula, 1021, "use thousand separators" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getUseThousandsSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( useThousandsSeparatorFormula, getUseThousandsSeparator() );
    }

    @Override
    public final void setThousandsSeparatorSymbol ( String newValue )
    {
        this.thousandsSeparatorSymbol = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final String getThousandsSeparatorSymbol()
    {
        return this.thousandsSeparatorSymbol;
    }

    @Override
    public final void setThousandsSeparatorSymbolFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( thousandsSeparatorSymbolFormula );
        thousandsSeparatorSymbolFormula = attachFormula( newFormula, 1028, "thousand separators symbol" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getThousandsSeparatorSymbolFormula()
    {
        return PropertyConstants.setPropertyDefault( thousandsSeparatorSymbolFormula, getThousandsSeparatorSymbol() );
    }

    /**
     * @param newValue
     *
     * @category Formatting
     */
    @Override
    public void setRounding ( int newValue )
    {
        rounding = newValue;
        cachedNumberFormat = null;
    }

    /**
     * @return see setRounding
     *
     * @category Formatting
     */
    @Override
    public int getRounding()
    {
        return rounding;
    }

    /**
     * @see setRounding
     *
     * @category Evaluation
     */
    @Override
    public void setRoundingFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( roundingFormula );
        // The formula result is read through resolveNegatedValue, so the formula sees the opposite
        // sign of the stored rounding value.
        roundingFormula = attachFormula( newFormula, 1024, "rounding type" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    /**
     * @return see setRounding
     *
     * @category Evaluation
     */
    @Override
    public FormulaField getRoundingFormula()
    {
        return PropertyConstants.setPropertyDefault( roundingFormula, getRounding() );
    }

    /**
     * @param newValue
     *
     * @category Formatting
     */
    @Override
    public final void setRoundingMode ( int newValue )
    {
        this.roundingMode = newValue;
        cachedNumberFormat = null;
    }

    /**
     * @return see setRoundingMode
     *
     * @category Formatting
     */
    @Override
    public final int getRoundingMode()
    {
        return this.roundingMode;
    }

    /**
     * @see setRoundingMode
     *
     * @category Evaluation
     */
    @Override
    public final void setRoundingModeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( roundingModeFormula );
        // Id 2024 is also the numberDefaults key for the default mode 6 and the token handled by
        // setFormulaField.
        roundingModeFormula = attachFormula( newFormula, 2024, "rounding mode" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    /**
     * @return see setRoundingMode
     *
     * @category Evaluation
     */
    @Override
    public final FormulaField getRoundingModeFormula()
    {
        return PropertyConstants.setPropertyDefault( roundingModeFormula, getRoundingMode() );
    }

    @Override
    public void setNegativeType ( int newValue )
    {
        negativeType = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public int getNegativeType()
    {
        return negativeType;
    }

    @Override
    public void setNegativeTypeFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( negativeTypeFormula );
        negativeTypeFormula = attachFormula( newFormula, 1020, "negative type" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public FormulaField getNegativeTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( negativeTypeFormula, getNegativeType() );
    }

    @Override
    public final void setUseLeadingZero ( boolean newValue )
    {
        useLeadingZero = newValue;
        cachedNumberFormat = null;
    }

    @Override
    public final boolean getUseLeadingZero()
    {
        return useLeadingZero;
    }

    @Override
    public final void setUseLeadingZeroFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( useLeadingZeroFormula );
        useLeadingZeroFormula = attachFormula( newFormula, 1022, "use leading zero" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    @Override
    public final FormulaField getUseLeadingZeroFormula()
    {
        return PropertyConstants.setPropertyDefault( useLeadingZeroFormula, getUseLeadingZero() );
    }

    @Override
    public final void setZeroValueString ( String newValue )
    {
        this.zeroValueString = newValue;
    }

    @Override
    public final String getZeroValueString()
    {
        return this.zeroValueString;
    }

    @Override
    public final void setNumeralLanguage ( int language )
    {
        this.numeralLanguage = language;
    }

    @Override
    public final int getNumeralLanguage()
    {
        return numeralLanguage;
    }

    @Override
    public final void setAllowFieldClipping ( boolean newValue )
    {
        allowFieldClipping = newValue;
    }

    @Override
    public final boolean isAllowFieldClipping()
    {
        return allowFieldClipping;
    }

    @Override
    public final void setAllowFieldClippingFormula ( FormulaField newField )
    {
        FormulaField.clearFormulaField( allowFieldClippingFormula );
        // Unlike the other number formula setters, this one leaves cachedNumberFormat and
        // numberFormatState as they are.
        allowFieldClippingFormula = attachFormula( newField, 1031, "allow field clipping" );
    }

    @Override
    public final FormulaField getAllowFieldClippingFormula()
    {
        return PropertyConstants.setPropertyDefault( allowFieldClippingFormula, isAllowFieldClipping() );
    }

    @Override
    public final String getCurrencySeparator()
    {
        return currencySeparator;
    }

    @Override
    public final void setCurrencySeparator ( String newCurrencySeparator )
    {
        this.currencySeparator = newCurrencySeparator;
        this.cachedNumberFormat = null;
    }

    @Override
    public final FormulaField getCurrencySeparatorFormula()
    {
        // Returns the raw field without passing it through setPropertyDefault. getNumberFormat
        // reads currencySeparatorFormula directly as well.
        return this.currencySeparatorFormula;
    }

    @Override
    public final void setCurrencySeparatorFormula ( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( currencySeparatorFormula );
        currencySeparatorFormula = attachFormula( newFormula, 1303, "currency separator" );
        cachedNumberFormat = null;
        numberFormatState = 0;
    }

    // ************************************************************************
    // formatting routines

    /**
     * Formats a value according to the properties of the element.
     *
     * @param context
     * @param value to print
     * @return the formatted String
     */
    String formatValue(ReportContext context, Object value) {
        // Only the first element of an array is formatted, and an empty array gives an empty
        // string. Example: an array holding 5 and 7 prints like 5 alone.
        if (value instanceof Object[]) {
            if (((Object[]) value).length <= 0) {
                return "";
            }
            value = ((Object[]) value)[0];
        }

        if (value == null) {
            return "";
        }

        if (value instanceof Number) {
            boolean zero;
            // A FormulaNumber decides zero itself and is not converted to double. Other numbers go
            // through doubleValue, and NaN prints as an empty string.
            if (value instanceof FormulaNumber) {
                zero = ((FormulaNumber) value).isZero();
            } else {
                double d = ((Number) value).doubleValue();
                if (Double.isNaN(d)) {
                    return "";
                }
                zero = d == 0;
                // -0.0 equals 0 in the comparison, but its bit pattern is not 0L, so only negative
                // zero is replaced and positive zero passes through unchanged.
                if (zero && Double.doubleToLongBits(d) != 0) {
                    // replace -0.0 with 0.0
                    value = new Double(0.0);
                }
            }
            // An empty string for zero needs all three conditions: a zero value, numberFormatType
            // 2 on this element, and the suppress flag as resolved by ValueRenderUtils. With any
            // other format type, zero goes to the number format.
            if (zero && numberFormatType == 2 && ValueRenderUtils.isSuppressIfZero(this)) {
                return "";
            }
            return getNumberFormat().format(value);
        }

        if (value instanceof Date) {
            // Resolved once and used both by the period path and by the plain order switch below.
            int order = ValueRenderUtils.getDateTimeOrder(this);
            // Element type 36 with a field of type 12 goes to the group-period formatter instead
            // of the plain date and time formats. The order is passed along and may be overridden
            // there.
            if (getType() == 36 && getField().getType() == 12) {
                return formatDateValue(context, order, value);
            }

            // java.sql.Time and java.sql.Date are Date subclasses. They are checked before the
            // order switch, so their output ignores the date-time order.
            if (value instanceof Time) {
                return getTimeFormat(context).format(value);
            }

            if (value instanceof java.sql.Date) {
                return getDateFormat(context).format(value);
            }

            // The date and time parts are joined with the separator from ValueRenderUtils. An
            // order outside 0 to 3 leaves this block, and the Date falls through to String.valueOf
            // at the end.
            switch (order) {
                case 0:
                    return getDateFormat(context).format(value) + ValueRenderUtils.getDateTimeSeparator(this) + getTimeFormat(context).format(value);
                case 1:
                    return getTimeFormat(context).format(value) + ValueRenderUtils.getDateTimeSeparator(this) + getDateFormat(context).format(value);
                case 2:
                    return getDateFormat(context).format(value);
                case 3:
                    return getTimeFormat(context).format(value);
            }
        }

        if (value instanceof byte[]) {
            // The String(byte[]) constructor decodes with the platform default charset.
            return new String((byte[]) value);
        }

        if (value instanceof Boolean) {
            return ValueRenderUtils.getBooleanString(context.locale, ValueRenderUtils.getBooleanFormatOutputType(this), ((Boolean) value)
                    .booleanValue());
        }

        if (value instanceof FormulaRange) {
            FormulaRange range = (FormulaRange) value;

            if (range.from instanceof Date && range.to instanceof Date) {
                // A date range first tries the context's range formatter. Only when that returns
                // null are both ends formatted recursively and joined with the localized word
                // "to", lowercased.
                String defaultDatePeriod = context.getFormatContext().getRangeFormatter().formatDatePeriod(range);
                if (defaultDatePeriod != null) {
                    return defaultDatePeriod;
                }

                return formatValue(context, range.getFrom()) + " " + Msg.getMsg(context.locale, "to").toLowerCase() + " "
                        + formatValue(context, range.getTo());
            } else {
                String fromS = formatValue(context, range.getFrom());
                String toS = formatValue(context, range.getTo());
                // Both limits included give " to ", both excluded " _to_ ", only the low limit "
                // to_ ", and only the high limit " _to ". Example: ends printed as 1 and 5 with
                // neither limit included give "1 _to_ 5".
                String middle = (range.isLowLimitIncluded() ? " " : " _") + "to" + (range.isHighLimitIncluded() ? " " : "_ ");
                return fromS + middle + toS;
            }
        }
        // Any other type, and a Date whose order matched no case, falls back to String.valueOf.
        return String.valueOf(value);
    }

    /**
     * Formats a date time value of a formula field with the date period of its group.
     *
     * @param context
     * @param order
     * @param value
     * @return the formatted date time value.
     */
    private String formatDateValue(ReportContext context, int order, Object value) {
        // The period type comes from the field's group and is passed unchanged to every formatter
        // call below. The call requires the field to have a group.
        int type = getField().getGroup().getSectionWillBePrinted();
        int lang = getNumeralLanguage() == -1 ? context.getNumeralLanguage() : getNumeralLanguage();
        FormatingProperties props = new FormatingProperties(context.getTimeZone(), context.locale, lang);
        // Built with the first call's context only. Later calls with another locale or time zone
        // reuse the same formatter.
        if (dateValueFormatter == null) {
            dateValueFormatter = new DatePeriodFormatter(props);
        }
        // The runtime class overrides the configured order: Time forces time only (3) and
        // java.sql.Date forces date only (2).
        if (value instanceof Time) {
            order = 3;
        }
        if (value instanceof java.sql.Date) {
            order = 2;
        }

        // Date-only output is used for order 2, and for any period type that DatePeriodFormatter
        // reports as a date period, whatever the order.
        if (order == 2 || DatePeriodFormatter.isDatePeriod(type)) {
            // format date period
            return formatDateOrTime(type, true, value);
        }

        if (timeValueFormatter == null) {
            timeValueFormatter = new DatePeriodFormatter(props);
        }

        if (order == 3) {
            // format time period
            return formatDateOrTime(type, false, value);
        } else {
            // Both parts are built before the order is checked, so orders 0 and 1 each format the
            // value twice.
            String datePart = formatDateOrTime(type, true, value);
            String timePart = formatDateOrTime(type, false, value);
            String separator = ValueRenderUtils.getDateTimeSeparator(this);
            if (order == 0) {
                return datePart + separator + timePart;
            }
            if (order == 1) {
                return timePart + separator + datePart;
            }
            // Orders other than 0 to 3 produce the literal text "null". Example: order 5 returns
            // "null".
            return "null";
        }
    }

    /**
     * Format a date period or time period.
     *
     * @param dateType the period type of the group section
     * @param formatDate true to format date period
     * @param value the date object to format
     * @return the formatted date period
     */
    private String formatDateOrTime(int dateType, boolean formatDate, Object value) {
        if (formatDate) {
            int dateFormatType = getDateFormatType();
            // A date format type formula overrides the plain value. Its evaluated result decides
            // whether the individual date properties apply.
            if (getDateFormatTypeFormula() != null) {
                dateFormatType = PropertyEvaluator.evaluateInt(getDateFormatTypeFormula(), getDateFormatType(), dataField);
            }
            if (dateFormatType == 2) {
                // custom format built from the individual date properties
                int dateOrder = PropertyEvaluator.evaluateInt(getDateOrderFormula(), getDateOrder(), dataField);
                // Each date property comes from its formula, or from the plain value when no
                // formula overrides it. These are the same pairs getDateFormat evaluates, bundled
                // into DateFormatSettings for formatWithDocFormat.
                int dateYear = PropertyEvaluator.evaluateInt(getYearTypeFormula(), getYearType(), dataField);
                int dateMonth = PropertyEvaluator.evaluateInt(getMonthTypeFormula(), getMonthType(), dataField);
                int dateDay = PropertyEvaluator.evaluateInt(getDayTypeFormula(), getDayType(), dataField);
                int dateWeek = PropertyEvaluator.evaluateInt(getDayOfWeekTypeFormula(), getDayOfWeekType(), dataField);
                int dateEra = PropertyEvaluator.evaluateInt(getDateEraTypeFormula(), getDateEraType(), dataField);
                int dateCalendar = PropertyEvaluator.evaluateInt(getDateCalendarTypeFormula(), getDateCalendarType(), dataField);
                String datePrefixSeparator = PropertyEvaluator.evaluateString(getDatePrefixSeparatorFormula(), getDatePrefixSeparator(), dataField);
                String dateFirstSeparator = PropertyEvaluator.evaluateString(getDateFirstSeparatorFormula(), getDateFirstSeparator(), dataField);
                String dateSecondSeparator = PropertyEvaluator.evaluateString(getDateSecondSeparatorFormula(), getDateSecondSeparator(), dataField);
                String dateSuffixSeparator = PropertyEvaluator.evaluateString(getDateSuffixSeparatorFormula(), getDateSuffixSeparator(), dataField);
                String dayOfWeekSeparator = PropertyEvaluator.evaluateString(getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), dataField);
                int dayOfWeekPosition = PropertyEvaluator.evaluateInt(getDayOfWeekPositionFormula(), getDayOfWeekPosition(), dataField);
                int dayOfWeekEnclosure = PropertyEvaluator.evaluateInt(getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), dataField);
                DateFormatSettings format = new DateFormatSettings(dateFormatType, dateOrder, dateYear, dateMonth, dateDay, dateWeek,
                    dateEra, dateCalendar, datePrefixSeparator, dateFirstSeparator, dateSecondSeparator, dateSuffixSeparator,
                    dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure);
                return dateValueFormatter.formatWithDocFormat(dateType, format, value);
            }
            // For built-in types, the type number is passed to formatValue together with
            // formatDate true.
            return dateValueFormatter.formatValue(dateType, dateFormatType, formatDate, value);
        }

        int timeFormatType = getTimeFormatType();
        if (getTimeFormatTypeFormula() != null) {
            // Same override rule for time: the evaluated type decides between the individual time
            // properties (type 2) and the built-in type.
            timeFormatType = PropertyEvaluator.evaluateInt(getTimeFormatTypeFormula(), getTimeFormatType(), dataField);
        }
        if (timeFormatType == 2) {
            // custom format built from the individual time properties
            int timeBase = PropertyEvaluator.evaluateInt(getTimeBaseFormula(), getTimeBase(), dataField);
            int amPmOrder = PropertyEvaluator.evaluateInt(getAmPmOrderFormula(), getAmPmOrder(), dataField);
            int hourType = PropertyEvaluator.evaluateInt(getHourTypeFormula(), getHourType(), dataField);
            int minuteType = PropertyEvaluator.evaluateInt(getMinuteTypeFormula(), getMinuteType(), dataField);
            int secondType = PropertyEvaluator.evaluateInt(getSecondTypeFormula(), getSecondType(), dataField);
            String hourMinuteSeparator = PropertyEvaluator.evaluateString(getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), dataField);
            String minuteSecondSeparator = PropertyEvaluator.evaluateString(getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), dataField);
            String amString = PropertyEvaluator.evaluateString(getAmStringFormula(), getAmString(), dataField);
            String pmString = PropertyEvaluator.evaluateString(getPmStringFormula(), getPmString(), dataField);
            TimeFormatSettings format = new TimeFormatSettings(timeFormatType, timeBase, amPmOrder, hourType, minuteType,
                secondType, hourMinuteSeparator, minuteSecondSeparator, amString, pmString);
            return timeValueFormatter.formatWithDocFormat(dateType, format, value);
        }
        // Here formatDate is false, so the time side of the period formatter is used.
        return timeValueFormatter.formatValue(dateType, timeFormatType, formatDate, value);
    }

    /**
     * @return format for the value to print
     */
    private final Format getNumberFormat() {
        // Fast path, taken only when the state allows caching and a format is present. A setter
        // that nulled the cache leads to a rebuild below.
        if (numberFormatState == 1 && cachedNumberFormat != null) {
            return cachedNumberFormat;
        }
        // Both build calls below read dataField.valueType, so a field must be present here. The
        // local name hides the inherited dataField for the rest of the method.
        Field dataField = getField();
        ReportContext context = renderer;
        // The decision is taken once and kept until a formula setter or
        // setUseOneCurrencySymbolPerPage resets the state to 0. Other plain value setters only drop
        // cachedNumberFormat, because they cannot change whether a formula is involved.
        if (numberFormatState == 0) {
            // take the value type of the referenced field if it is not set
            if (dataField != null && dataField.valueType <= 0 && dataField.getField() != null) {
                // When this field's value type is 0 or negative, the referenced field's type is
                // written into this Field object, so that later calls and the format see the
                // underlying type.
                dataField.valueType = dataField.getField().valueType;
            }
            // We can cache current format
            if (numberFormatTypeFormula == null && getSuppressIfZeroFormula() == null && getNegativeTypeFormula() == null
              && getUseThousandsSeparatorFormula() == null && getUseLeadingZeroFormula() == null && getNDecimalPlacesFormula() == null
              && getRoundingFormula() == null && getRoundingModeFormula() == null && getCurrencySymbolTypeFormula() == null
              && getUseOneCurrencySymbolPerPageFormula() == null && getCurrencyPositionFormula() == null
              && getThousandsSeparatorSymbolFormula() == null && getDecimalSeparatorSymbolFormula() == null
              && getCurrencySymbolFormula() == null && !getUseOneCurrencySymbolPerPage() && getAllowFieldClippingFormula() == null
              && getReverseSignForDisplayFormula() == null && currencySeparatorFormula == null) {
                // State 1 requires every number formula to be null and one-symbol-per-page to be
                // off. The per-page symbol depends on the current page and cannot be cached.
                numberFormatState = 1;
            } else {
                numberFormatState = 2;
            }
        }
        // Resolved on each call, so an element value of -1 follows the context's numeral language.
        int numeralLanguage = getNumeralLanguage() == -1 ? context.getNumeralLanguage() : getNumeralLanguage();
        if (numberFormatState == 1) {
            // Built only from the plain values. It is reused until a setter nulls it or the state
            // is reset.
            cachedNumberFormat = FormatFactory
              .createNumberFormat(context.numberLocale, getNumberFormatType(), getSuppressIfZero(), getNegativeType(), getUseThousandsSeparator(),
                getUseLeadingZero(), getNDecimalPlaces(), getRounding(), getRoundingMode(), getCurrencySymbolType(),
                getUseOneCurrencySymbolPerPage(), getCurrencyPosition(), getThousandsSeparatorSymbol(), getDecimalSeparatorSymbol(),
                getCurrencySymbol(), getCurrencySeparator(), dataField.valueType, getZeroValueString(), isReverseSignForDisplay(),
                numeralLanguage);
            return cachedNumberFormat;
        }

        // From here on, each property is evaluated from its formula or falls back to its plain
        // value, on every call.
        int numberFormatType = PropertyEvaluator.evaluateInt(numberFormatTypeFormula, this.numberFormatType, dataField);
        boolean suppressZero = PropertyEvaluator.evaluateBoolean(getSuppressIfZeroFormula(), getSuppressIfZero(), dataField);
        int negativeType = PropertyEvaluator.evaluateInt(getNegativeTypeFormula(), getNegativeType(), dataField);
        boolean useThousandsSeparator = PropertyEvaluator.evaluateBoolean(getUseThousandsSeparatorFormula(), getUseThousandsSeparator(), dataField);

        boolean useLeadingZero = PropertyEvaluator.evaluateBoolean(getUseLeadingZeroFormula(), getUseLeadingZero(), dataField);
        int numberOfDecimalPlaces = PropertyEvaluator.evaluateInt(getNDecimalPlacesFormula(), getNDecimalPlaces(), dataField);
        // Rounding uses resolveNegatedValue instead of evaluateInt; see there for the sign
        // handling.
        int rounding = resolveNegatedValue(context, getRoundingFormula(), getRounding(), dataField);
        int roundingMode = PropertyEvaluator.evaluateInt(getRoundingModeFormula(), getRoundingMode(), dataField);

        int currencySymbolType = PropertyEvaluator.evaluateInt(getCurrencySymbolTypeFormula(), getCurrencySymbolType(), dataField);
        int currencyPosition = PropertyEvaluator.evaluateInt(getCurrencyPositionFormula(), getCurrencyPosition(), dataField);

        String thousandsSeparatorSymbol = PropertyEvaluator.evaluateString(getThousandsSeparatorSymbolFormula(), getThousandsSeparatorSymbol(), dataField);
        String decimalSeparatorSymbol = PropertyEvaluator.evaluateString(getDecimalSeparatorSymbolFormula(), getDecimalSeparatorSymbol(), dataField);
        String currencySeparator = PropertyEvaluator.evaluateString(currencySeparatorFormula, getCurrencySeparator(), dataField);
        boolean useReverseSignForDisplay = PropertyEvaluator.evaluateBoolean(getReverseSignForDisplayFormula(), isReverseSignForDisplay(), dataField);

        boolean useOneSymbolPerPage = PropertyEvaluator.evaluateBoolean(getUseOneCurrencySymbolPerPageFormula(), getUseOneCurrencySymbolPerPage(), dataField);
        String currencySymbol = PropertyEvaluator.evaluateString(getCurrencySymbolFormula(), getCurrencySymbol(), dataField);
        if (useOneSymbolPerPage) {
            // check if formatter need to write the currency symbol (only one per page)
            int lastPage = context.currentPage;
            // Example: with lastCurrencyPage at 0, the first call on page 1 keeps the symbol and
            // records 1; further calls on page 1 get an empty symbol; the first call on page 2
            // shows it again.
            if (lastPage > lastCurrencyPage) {
                // remember the last page that uses the currency symbol
                lastCurrencyPage = lastPage;
            } else {
                currencySymbol = "";
            }
        }

        // Not stored in cachedNumberFormat, so each call in state 2 builds a new format.
        return FormatFactory.createNumberFormat(context.numberLocale, numberFormatType, suppressZero, negativeType, useThousandsSeparator,
          useLeadingZero, numberOfDecimalPlaces, rounding, roundingMode, currencySymbolType, useOneSymbolPerPage,
          currencyPosition, thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol, currencySeparator, dataField.valueType,
          getZeroValueString(), useReverseSignForDisplay, numeralLanguage);
    }

    /**
     * @return Create and configure the time format for the report.
     */
    private final DateFormat getTimeFormat(ReportContext context) {
        // Decided once, on the first call: state 1 when no time formula is attached, otherwise 2.
        if (timeFormatState == 0) {
            // Check if formula is used.
            if (getTimeBaseFormula() == null && getAmPmOrderFormula() == null && getHourTypeFormula() == null && getMinuteTypeFormula() == null
              && getSecondTypeFormula() == null && getHourMinuteSeparatorFormula() == null && getMinuteSecondSeparatorFormula() == null
              && getAmStringFormula() == null && getPmStringFormula() == null && timeFormatTypeFormula == null) {
                timeFormatState = 1;
            } else {
                timeFormatState = 2;
            }
        }
        int numeralLanguage = getNumeralLanguage() == -1 ? context.getNumeralLanguage() : getNumeralLanguage();
        if (timeFormatState == 1) {
            // cache format (all static values):
            if (cachedTimeFormat != null) {
                // The cached format keeps the locale, time zone and numeral language of the
                // context that built it.
                return cachedTimeFormat;
            }
            cachedTimeFormat = FormatFactory.createTimeFormat(context.locale, timeFormatType, getTimeBase(), getAmPmOrder(), getHourType(),
                getMinuteType(), getSecondType(), getHourMinuteSeparator(), getMinuteSecondSeparator(), getAmString(), getPmString(),
                numeralLanguage, context.getTimeZone());
            return cachedTimeFormat;
        }

        // There is a formula not cached:
        cachedTimeFormat = FormatFactory.createTimeFormat(context.locale, PropertyEvaluator.evaluateInt(timeFormatTypeFormula, timeFormatType, dataField),
            PropertyEvaluator.evaluateInt(getTimeBaseFormula(), getTimeBase(), dataField), PropertyEvaluator.evaluateInt(getAmPmOrderFormula(), getAmPmOrder(),
                dataField),
            PropertyEvaluator.evaluateInt(getHourTypeFormula(), getHourType(), dataField),
            PropertyEvaluator.evaluateInt(getMinuteTypeFormula(), getMinuteType(), dataField),
            PropertyEvaluator.evaluateInt(getSecondTypeFormula(), getSecondType(), dataField),
            PropertyEvaluator.evaluateString(getHourMinuteSeparatorFormula(), getHourMinuteSeparator(), dataField), PropertyEvaluator.evaluateString(
                getMinuteSecondSeparatorFormula(), getMinuteSecondSeparator(), dataField), PropertyEvaluator.evaluateString(getAmStringFormula(),
                    getAmString(), dataField),
            PropertyEvaluator.evaluateString(getPmStringFormula(), getPmString(), dataField), numeralLanguage, context.getTimeZone());

        // In state 2 the format is rebuilt on each call. It is stored in cachedTimeFormat but not
        // read back while the state stays 2.
        return cachedTimeFormat;
    }

    /**
     * @return Create and configure the DateFormat for the report.
     */
    private final DateFormat getDateFormat(ReportContext context) {
        // Same decision as getTimeFormat, over the fifteen date property formulas.
        if (dateFormatState == 0) {
            // Check if formula is used.
            if (getDateOrderFormula() == null && getYearTypeFormula() == null && getMonthTypeFormula() == null && getDayTypeFormula() == null
              && getDayOfWeekTypeFormula() == null && getDateFormatTypeFormula() == null && getDateEraTypeFormula() == null
              && getDateCalendarTypeFormula() == null && getDatePrefixSeparatorFormula() == null && getDateFirstSeparatorFormula() == null
              && getDateSecondSeparatorFormula() == null && getDateSuffixSeparatorFormula() == null
              && getDayOfWeekSeparatorFormula() == null && getDayOfWeekPositionFormula() == null && getDayOfWeekEnclosureFormula() == null) {
                dateFormatState = 1;
            } else {
                dateFormatState = 2;
            }
        }
        int numeralLanguage = getNumeralLanguage() == -1 ? context.getNumeralLanguage() : getNumeralLanguage();
        if (dateFormatState == 1) {
            // cache format (all static values):
            if (dateFormat != null) {
                // As with time, the cached date format keeps the locale, time zone and numeral
                // language of its first context.
                return dateFormat;
            }
            dateFormat = FormatFactory.createDateFormat(context.locale, getDateOrder(), getYearType(), getMonthType(), getDayType(),
              getDayOfWeekType(), dateFormatType, getDateEraType(), getDateCalendarType(), getDatePrefixSeparator(),
              getDateFirstSeparator(), getDateSecondSeparator(), getDateSuffixSeparator(), getDayOfWeekSeparator(), getDayOfWeekPosition(),
              getDayOfWeekEnclosure(), numeralLanguage, context.getTimeZone());
            return dateFormat;
        }

        // There is a formula not cached:
        dateFormat = FormatFactory.createDateFormat(context.locale, PropertyEvaluator.evaluateInt(getDateOrderFormula(), getDateOrder(), dataField),
          PropertyEvaluator.evaluateInt(getYearTypeFormula(), getYearType(), dataField),
          PropertyEvaluator.evaluateInt(getMonthTypeFormula(), getMonthType(), dataField),
          PropertyEvaluator.evaluateInt(getDayTypeFormula(), getDayType(), dataField),
          PropertyEvaluator.evaluateInt(getDayOfWeekTypeFormula(), getDayOfWeekType(), dataField),
          PropertyEvaluator.evaluateInt(dateFormatTypeFormula, dateFormatType, dataField),
          PropertyEvaluator.evaluateInt(getDateEraTypeFormula(), getDateEraType(), dataField),
          PropertyEvaluator.evaluateInt(getDateCalendarTypeFormula(), getDateCalendarType(), dataField),
          PropertyEvaluator.evaluateString(getDatePrefixSeparatorFormula(), getDatePrefixSeparator(), dataField),
          PropertyEvaluator.evaluateString(getDateFirstSeparatorFormula(), getDateFirstSeparator(), dataField),
          PropertyEvaluator.evaluateString(getDateSecondSeparatorFormula(), getDateSecondSeparator(), dataField),
          PropertyEvaluator.evaluateString(getDateSuffixSeparatorFormula(), getDateSuffixSeparator(), dataField),
          PropertyEvaluator.evaluateString(getDayOfWeekSeparatorFormula(), getDayOfWeekSeparator(), dataField),
          PropertyEvaluator.evaluateInt(getDayOfWeekPositionFormula(), getDayOfWeekPosition(), dataField),
          PropertyEvaluator.evaluateInt(getDayOfWeekEnclosureFormula(), getDayOfWeekEnclosure(), dataField), numeralLanguage, context.getTimeZone());

        // Rebuilt on every call in state 2 from the evaluated formulas and plain values.
        return dateFormat;
    }

    /**
     * negates a field and evaluate
     *
     * @return Value
     */
    private final int resolveNegatedValue(ReportContext context, FormulaField formulaField, int value, Field dataField) {
        // The plain value is negated before evaluation and the result is negated back, so a
        // formula works with the opposite sign of the stored value. Example: stored rounding -2 is
        // handed over as 2; if 2 comes back, the result is -2 again; a formula yielding 3 gives
        // -3.
        int result = PropertyEvaluator.evaluateInt(formulaField, -value, dataField);
        return -result;
    }

    final int resolveRounding(ReportContext context) {
        // Gives the same rounding value that getNumberFormat passes to FormatFactory, without
        // building a format.
        return resolveNegatedValue(context, getRoundingFormula(), getRounding(), dataField);
    }

    // ************************************************************************
    // generically property set

    final void applyDateTimeFormula ( int propertyId, Field field )
    {
        // Routes a parsed property formula by id to its setter; other ids are ignored. A non-null
        // field that is not a FormulaField throws ClassCastException at the cast.
        switch ( propertyId )
        {
            case 1058:
                setDateTimeOrderFormula( (FormulaField) field );
                break;
            case 1059:
                setDateTimeSeparatorFormula( (FormulaField) field );
                break;
            default:
                break;
        }
    }

    final void applyTimeFormula ( int propertyId, Field field )
    {
        // Routes the time ids 1049 to 1057 and 1001039. Each setter releases the previous formula
        // before attaching the new one.
        switch ( propertyId )
        {
            case 1049:
                setTimeBaseFormula( (FormulaField) field );
                break;
            case 1050:
                setAmPmOrderFormula( (FormulaField) field );
                break;
            case 1051:
                setHourTypeFormula( (FormulaField) field );
                break;
            case 1052:
                setMinuteTypeFormula( (FormulaField) field );
                break;
            case 1053:
                setSecondTypeFormula( (FormulaField) field );
                break;
            case 1054:
                setHourMinuteSeparatorFormula( (FormulaField) field );
                break;
            case 1055:
                setMinuteSecondSeparatorFormula( (FormulaField) field );
                break;
            case 1056:
                setAmStringFormula( (FormulaField) field );
                break;
            case 1057:
                setPmStringFormula( (FormulaField) field );
                break;
            case 1001039:
                setTimeFormatTypeFormula( (FormulaField) field );
                break;
            default:
                break;
        }
    }

    final void applyBooleanFormula ( int propertyId, Field field )
    {
        // Only id 1060 is accepted; any other id is ignored.
        switch ( propertyId )
        {
            case 1060:
                setBooleanFormatOutputTypeFormula( (FormulaField) field );
                break;
            default:
                break;
        }
    }

    final void applyNumberFormula ( int propertyId, Field field )
    {
        // Apart from 1031, each setter reached here also resets numberFormatState, so the next
        // getNumberFormat call decides again whether it may cache.
        switch ( propertyId )
        {
            case 1001040:
                setNumberFormatTypeFormula( (FormulaField) field );
                break;
            case 1019:
                setSuppressIfZeroFormula( (FormulaField) field );
                break;
            case 1020:
                setNegativeTypeFormula( (FormulaField) field );
                break;
            case 1021:
                setUseThousandsSeparatorFormula( (FormulaField) field );
                break;
            case 1022:
                setUseLeadingZeroFormula( (FormulaField) field );
                break;
            case 1023:
                setNDecimalPlacesFormula( (FormulaField) field );
                break;
            case 1024:
                setRoundingFormula( (FormulaField) field );
                break;
            case 1025:
                setCurrencySymbolTypeFormula( (FormulaField) field );
                break;
            case 1026:
                setUseOneCurrencySymbolPerPageFormula( (FormulaField) field );
                break;
            case 1027:
                setCurrencyPositionFormula( (FormulaField) field );
                break;
            case 1028:
                setThousandsSeparatorSymbolFormula( (FormulaField) field );
                break;
            case 1029:
                setDecimalSeparatorSymbolFormula( (FormulaField) field );
                break;
            case 1030:
                setCurrencySymbolFormula( (FormulaField) field );
                break;
            case 1031:
                setAllowFieldClippingFormula( (FormulaField) field );
                break;
            case 1032:
                setReverseSignForDisplayFormula( (FormulaField) field );
                break;
            case 1303:
                setCurrencySeparatorFormula( (FormulaField) field );
                break;
            default:
                break;
        }
    }

    final void applyDateFormula ( int propertyId, Field field )
    {
        // Routes the date ids 1034 to 1048. 1039 goes to setDateFormatTypeFormula, the
        // non-deprecated setter.
        switch ( propertyId )
        {
            case 1034:
                setDateOrderFormula( (FormulaField) field );
                break;
            case 1035:
                setYearTypeFormula( (FormulaField) field );
                break;
            case 1036:
                setMonthTypeFormula( (FormulaField) field );
                break;
            case 1037:
                setDayTypeFormula( (FormulaField) field );
                break;
            case 1038:
                setDayOfWeekTypeFormula( (FormulaField) field );
                break;
            case 1039:
                setDateFormatTypeFormula( (FormulaField) field );
                break;
            case 1040:
                setDateEraTypeFormula( (FormulaField) field );
                break;
            case 1041:
                setDateCalendarTypeFormula( (FormulaField) field );
                break;
            case 1042:
                setDatePrefixSeparatorFormula( (FormulaField) field );
                break;
            case 1043:
                setDateFirstSeparatorFormula( (FormulaField) field );
                break;
            case 1044:
                setDateSecondSeparatorFormula( (FormulaField) field );
                break;
            case 1045:
                setDateSuffixSeparatorFormula( (FormulaField) field );
                break;
            case 1046:
                setDayOfWeekSeparatorFormula( (FormulaField) field );
                break;
            case 1047:
                setDayOfWeekPositionFormula( (FormulaField) field );
                break;
            case 1048:
                setDayOfWeekEnclosureFormula( (FormulaField) field );
                break;
            default:
                break;
        }
    }

    final void applyCommonAttribute ( int propertyId, String value )
    {
        // Handles the two ids shared by all groups. Boolean.valueOf yields true only for "true",
        // ignoring case, and parseInt throws NumberFormatException on non-numeric text.
        switch ( propertyId )
        {
            case 1018:
                applyUseSystemDefault( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1095:
                numeralLanguage = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * apply a boolean property value by its property id
     */
    final void applyBooleanAttribute ( int propertyId, String value )
    {
        // The value must be an integer string, or parseInt throws NumberFormatException.
        switch ( propertyId )
        {
            case 1060:
                booleanFormatOutputType = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * apply a number property value by its property id
     */
    final void applyNumberAttribute ( int propertyId, String value )
    {
        // Assigns fields directly, bypassing the setters' cache handling. Ids not listed go to
        // applyCommonAttribute.
        switch ( propertyId )
        {
            case 1018:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
                break;
            case 1019:
                // Boolean.valueOf returns a Boolean that is auto-unboxed. Any text other than
                // "true", in any case, gives false.
                suppressIfZero = Boolean.valueOf( value );
                break;
            case 1020:
                negativeType = Integer.parseInt( value );
                break;
            case 1021:
                useThousandsSeparator = Boolean.valueOf( value );
                break;
            case 1022:
                useLeadingZero = Boolean.valueOf( value );
                break;
            case 1023:
                nDecimalPlaces = Integer.parseInt( value );
                break;
            case 1024:
                // Example: 9 is stored as -2, the default that writeNumberProperties skips; 11 is
                // stored as 0.
                rounding = Integer.parseInt( value ) - 11;
                break;
            case 1025:
                // The number format type is switched to 6 first, so setNumberFormatType cannot
                // replace the currency symbol type stored below.
                if ( Integer.parseInt( value ) != 0 && getNumberFormatType() != 2 )
                {
                    setNumberFormatType( 6 );
                }
                // Example: with numberFormatType 4, "1" first switches the type to 6 (which sets
                // the symbol type to 2), then stores 1. With numberFormatType 2 only the symbol
                // type changes.
                currencySymbolType = Integer.parseInt( value );
                break;
            case 1026:
                useOneCurrencySymbolPerPage = Boolean.valueOf( value );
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
            case 1031:
                allowFieldClipping = Boolean.valueOf( value );
                break;
            case 1032:
                reverseSignForDisplay = Boolean.valueOf( value );
                break;
            case 1033:
                // The literal text <Default Format> means no zero value string and is stored as
                // null.
                if ( value.equals("<Default Format>") )
                {
                    zeroValueString = null;
                }
                else
                {
                    zeroValueString = value;
                }
                break;
            case 1303:
                currencySeparator = value;
                break;
            case 2024:
                this.roundingMode = Integer.parseInt( value );
                break;
            case 1001040:
                numberFormatType = Integer.parseInt( value );
                // getNumberFormatType returns the value just parsed, so the check applies to the
                // new type. With a nonzero currency symbol type, 4 becomes 6 while 2 is kept.
                if ( currencySymbolType != 0 && getNumberFormatType() != 2 )
                {
                    numberFormatType = 6;
                }
                break;
            default:
                // Ids not listed here, such as 1095 for the numeral language, go on to the shared
                // handler.
                applyCommonAttribute( propertyId, value );
                break;
        }
    }

    /**
     * apply a date property value by its property id
     */
    final void applyDateAttribute ( int propertyId, String value )
    {
        // Assigns directly, so the 0-to-2 range check of setDateOrder does not apply to id 1034.
        switch ( propertyId )
        {
            case 1018:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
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
                applyCommonAttribute( propertyId, value );
                break;
        }
    }

    /**
     * apply a time property value by its property id
     */
    final void applyTimeAttribute ( int propertyId, String value )
    {
        // Same direct assignment for the time ids. Unknown ids go on to applyCommonAttribute.
        switch ( propertyId )
        {
            case 1018:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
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
                applyCommonAttribute( propertyId, value );
                break;
        }
    }

    /**
     * apply a date-time property value by its property id
     */
    final void applyDateTimeAttribute ( int propertyId, String value )
    {
        // Unknown ids are dropped here rather than passed to applyCommonAttribute, so 1095 has no
        // effect in the date-time group.
        switch ( propertyId )
        {
            case 1018:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
                break;
            case 1058:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case 1059:
                dateTimeSeparator = value;
                break;
            default:
                break;
        }
    }

    /**
     * number properties for parsing
     *
     * @category Enumerations
     */
    public enum NumberAttribute
    {
        /**
         * default
         */
        DefaultAttribute,

        /**
         * UseSystemDefaultFormat
         */
        UseSystemDefaultFormat,

        /**
         * SystemDefaultNumberType
         */
        SystemDefaultNumberType,

        /**
         * NumeralLanguage
         */
        NumeralLanguage,

        /**
         * CurrencyPosition
         */
        CurrencyPosition,

        /**
         * CurrencySymbol
         */
        CurrencySymbol,

        /**
         * CurrencySeparator
         */
        CurrencySeparator,

        /**
         * CurrencySymbolType
         */
        CurrencySymbolType,

        /**
         * UseOneCurrencySymbolPerPage
         */
        UseOneCurrencySymbolPerPage,

        /**
         * DecimalSeparatorsSymbol
         */
        DecimalSeparatorsSymbol,

        /**
         * NDecimalPlaces
         */
        NDecimalPlaces,

        /**
         * UseLeadingZero
         */
        UseLeadingZero,

        /**
         * SuppressIfZero
         */
        SuppressIfZero,

        /**
         * ZeroValueString
         */
        ZeroValueString,

        /**
         * ZeroValueStringSymbol
         */
        ZeroValueStringSymbol,

        /**
         * NegativeType
         */
        NegativeType,

        /**
         * UseReverseSignForDisplay
         */
        UseReverseSignForDisplay,

        /**
         * AllowFieldClipping
         */
        AllowFieldClipping,

        /**
         * UseThousandSeparators
         */
        UseThousandSeparators,

        /**
         * ThousandSeparatorsSymbol
         */
        ThousandSeparatorsSymbol,

        /**
         * RoundingType
         */
        RoundingType,

        /**
         * RoundingMode
         */
        RoundingMode,

        /**
         * booleanFormatOutputType
         */
        booleanFormatOutputType,

        /**
         * BooleanOutputType
         */
        BooleanOutputType,;

    }

    /**
     * apply a common attribute
     */
    final void applyCommonNamedAttribute ( String attributeName, String value )
    {
        // An unknown name makes valueOf throw IllegalArgumentException. It is caught and the name
        // is treated as DefaultAttribute, which the switch ignores. A null name throws
        // NullPointerException, which is not caught.
        NumberAttribute type = NumberAttribute.DefaultAttribute;
        try
        {
            type = NumberAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        switch ( type )
        {
            case UseSystemDefaultFormat:
                applyUseSystemDefault( Boolean.valueOf( value ).booleanValue() );
                break;
            case NumeralLanguage:
                numeralLanguage = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * apply a named attribute value
     *
     * @param attributeName
     * @param value
     */
    final void applyNumberNamedAttribute ( String attributeName, String value )
    {
        // Names are matched case-sensitively against the NumberAttribute constants, so a tag such
        // as currencyPosition falls through to the default branch.
        NumberAttribute type = NumberAttribute.DefaultAttribute;
        try
        {
            type = NumberAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        int parseInt;
        switch ( type )
        {
            case UseSystemDefaultFormat:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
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
                // Uses the setters, so unlike the id path the cache is dropped.
                // setNumberFormatType(6) runs first and sets the symbol type to 2, which
                // setCurrencySymbolType then replaces with the parsed value.
                parseInt = Integer.parseInt( value );
                if ( parseInt != 0 && getNumberFormatType() != 2 )
                {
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
                // Same -11 offset as the id path: RoundingType 9 is stored as -2.
                rounding = Integer.parseInt( value ) - 11;
                break;
            case RoundingMode:
                this.roundingMode = Integer.parseInt( value );
                break;
            case UseThousandSeparators:
                // Goes through the setter, which also drops cachedNumberFormat.
                setUseThousandsSeparator(Boolean.valueOf(value));
                break;
            case ThousandSeparatorsSymbol:
                thousandsSeparatorSymbol = value;
                break;
            case DecimalSeparatorsSymbol:
                decimalSeparatorSymbol = value;
                break;
            case ZeroValueString:
                if ( value.equals("<Default Format>") )
                {
                    zeroValueString = null;
                }
                else
                {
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
                // Same rule as the id path: a nonzero currency symbol type turns any parsed type
                // other than 2 into 6.
                numberFormatType = Integer.parseInt( value );
                if ( currencySymbolType != 0 && getNumberFormatType() != 2 )
                {
                    numberFormatType = 6;
                }
                break;
            default:
                // Unmatched names, including NumeralLanguage, go to applyCommonNamedAttribute,
                // which looks the name up again.
                applyCommonNamedAttribute( attributeName, value );
                break;
        }
    }

    /**
     * apply a named attribute value
     *
     * @param attributeName
     * @param value
     */
    final void applyBooleanNamedAttribute ( String attributeName, String value )
    {
        // Both spellings of the name set the same field. All other names are ignored.
        NumberAttribute type = NumberAttribute.DefaultAttribute;
        try
        {
            type = NumberAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        switch ( type )
        {
            case booleanFormatOutputType:
            case BooleanOutputType:
                booleanFormatOutputType = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * properties for date/time for parsing
     *
     * @category Enumerations
     */
    public enum DateAttribute
    {
        /**
         * default
         */
        DefaultAttribute,

        /**
         * UseSystemDefaultFormat
         */
        UseSystemDefaultFormat,

        /**
         * DateWindowsDefaultType
         */
        DateWindowsDefaultType,

        /**
         * DateOrder
         */
        DateOrder,

        /**
         * YearType
         */
        YearType,

        /**
         * MonthType
         */
        MonthType,

        /**
         * DayType
         */
        DayType,

        /**
         * DayOfWeekType
         */
        DayOfWeekType,

        /**
         * DateEraType
         */
        DateEraType,

        /**
         * DateCalendarType
         */
        DateCalendarType,

        /**
         * DateZeroSeparator
         */
        DateZeroSeparator,

        /**
         * DateFirstSeparator
         */
        DateFirstSeparator,

        /**
         * DateSecondSeparator
         */
        DateSecondSeparator,

        /**
         * DateThirdSeparator
         */
        DateThirdSeparator,

        /**
         * DayOfWeekSeparator
         */
        DayOfWeekSeparator,

        /**
         * DayOfWeekPosition
         */
        DayOfWeekPosition,

        /**
         * DayOfWeekEnclosure
         */
        DayOfWeekEnclosure,

        /**
         * SystemDefaultTimeType
         */
        SystemDefaultTimeType,

        /**
         * TimeBase
         */
        TimeBase,

        /**
         * AmPmOrder
         */
        AmPmOrder,

        /**
         * HourType
         */
        HourType,

        /**
         * MinuteType
         */
        MinuteType,

        /**
         * SecondType
         */
        SecondType,

        /**
         * HourMinuteSeparator
         */
        HourMinuteSeparator,

        /**
         * MinuteSecondSeparator
         */
        MinuteSecondSeparator,

        /**
         * AmString
         */
        AmString,

        /**
         * PmString
         */
        PmString,

        /**
         * DateTimeOrder
         */
        DateTimeOrder,

        /**
         * DateTimeSeparator
         */
        DateTimeSeparator,;

    }

    /**
     * apply a named attribute value
     *
     * @param attributeName
     * @param value
     */
    final void applyDateNamedAttribute ( String attributeName, String value )
    {
        // Separator names differ from the field names: DateZeroSeparator sets the prefix separator
        // and DateThirdSeparator the suffix separator, matching what writeDateProperties writes.
        DateAttribute type = DateAttribute.DefaultAttribute;
        try
        {
            type = DateAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        switch ( type )
        {
            case UseSystemDefaultFormat:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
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
            // DateWindowsDefaultType carries dateFormatType, the same name writeDateProperties
            // uses.
            case DateWindowsDefaultType:
                dateFormatType = Integer.parseInt( value );
                break;
            default:
                applyCommonNamedAttribute( attributeName, value );
                break;
        }
    }

    /**
     * apply a named attribute value
     *
     * @param attributeName
     * @param value
     */
    final void applyTimeNamedAttribute ( String attributeName, String value )
    {
        // Uses the same DateAttribute lookup as the date variant but handles only the time names.
        // Unmatched names go to the common handler.
        DateAttribute type = DateAttribute.DefaultAttribute;
        try
        {
            type = DateAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        switch ( type )
        {
            case UseSystemDefaultFormat:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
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
            // SystemDefaultTimeType carries timeFormatType, as written by writeTimeProperties.
            case SystemDefaultTimeType:
                timeFormatType = Integer.parseInt( value );
                break;
            default:
                applyCommonNamedAttribute( attributeName, value );
                break;
        }
    }

    /**
     * apply a named attribute value
     *
     * @param attributeName
     * @param value
     */
    final void applyDateTimeNamedAttribute ( String attributeName, String value )
    {
        // Unlike the date and time variants, unknown names, including NumeralLanguage, are dropped
        // here.
        DateAttribute type = DateAttribute.DefaultAttribute;
        try
        {
            type = DateAttribute.valueOf( attributeName );
        }
        catch ( IllegalArgumentException e )
        {
            ; //ignore
        }
        switch ( type )
        {
            case UseSystemDefaultFormat:
                applyUseSystemDefault( Boolean.parseBoolean( value ) );
                break;
            case DateTimeOrder:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case DateTimeSeparator:
                dateTimeSeparator = value;
                break;
            default:
                // ignore
                break;
        }
    }

    // ************************************************************************
    // properties

    /**
     * remember the internal used formula field into the formula field list and
     * set the formula field
     *
     * @param formula the property formula
     */
    @Override
    void setFormulaField ( FormulaField formula )
    {
        // Stores the formula by its propertyToken without clearing a previous one, unlike the
        // public formula setters. Tokens not listed go to the superclass.
        switch ( formula.propertyToken )
        {
            // Number formats
            case 1001040:
                numberFormatTypeFormula = formula;
                break;
            case 1019:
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
            case 2024:
                roundingModeFormula = formula;
                break;
            case 1303:
                currencySeparatorFormula = formula;
                break;
            // Date and time formats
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
            case 1001039:
                timeFormatTypeFormula = formula;
                break;
            case 1060:
                booleanFormatOutputTypeFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
                break;
        }
    }

    @Override
    public final void setField ( Field newField )
    {
        // null is passed to the superclass unchanged. Type 10 resets the decimal places to 0. Type
        // 13 must be a formula field of formula type 0, otherwise IllegalArgumentException is
        // thrown before anything changes.
        if ( newField != null )
        {
            switch ( newField.type )
            {
                case 10:
                    this.nDecimalPlaces = 0; // reset the default number
                                             // formats
                    break;
                case 13:
                    if ( ( (FormulaField) newField ).getFormulaType() != 0 )
                    {
                        throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                    }
                    break;
            }
        }
        super.setField( newField );
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // gather all property formulas
        List<FormulaField> formulas = super.getPropertyFormulas();

        // Adds one entry per format property in a fixed order on top of the superclass list. Each
        // entry comes from its getter, so an unset formula contributes whatever setPropertyDefault
        // returns.
        formulas.add( (FormulaField) getAllowFieldClippingFormula() );

        // get the date/number/time formulas
        formulas.add( (FormulaField) getAmPmOrderFormula() );
        formulas.add( (FormulaField) getAmStringFormula() );
        formulas.add( (FormulaField) getBooleanFormatOutputTypeFormula() );
        formulas.add( (FormulaField) getCurrencyPositionFormula() );
        formulas.add( (FormulaField) getCurrencySymbolFormula() );
        formulas.add( (FormulaField) getCurrencySymbolTypeFormula() );
        formulas.add( (FormulaField) getDateCalendarTypeFormula() );
        formulas.add( (FormulaField) getDateEraTypeFormula() );
        formulas.add( (FormulaField) getDatePrefixSeparatorFormula() );
        formulas.add( (FormulaField) getDateOrderFormula() );
        formulas.add( (FormulaField) getDateFirstSeparatorFormula() );
        formulas.add( (FormulaField) getDateSecondSeparatorFormula() );
        formulas.add( (FormulaField) getDateSuffixSeparatorFormula() );
        formulas.add( (FormulaField) getDateTimeOrderFormula() );
        formulas.add( (FormulaField) getDateTimeSeparatorFormula() );
        formulas.add( (FormulaField) getDateFormatTypeFormula() );
        formulas.add(getTimeFormatTypeFormula());
        formulas.add( (FormulaField) getNumberFormatTypeFormula() );
        formulas.add( (FormulaField) getDayOfWeekEnclosureFormula() );
        formulas.add( (FormulaField) getDayOfWeekPositionFormula() );
        formulas.add( (FormulaField) getDayOfWeekSeparatorFormula() );
        formulas.add( (FormulaField) getDayOfWeekTypeFormula() );
        formulas.add( (FormulaField) getDayTypeFormula() );
        formulas.add( (FormulaField) getDecimalSeparatorSymbolFormula() );
        formulas.add( (FormulaField) getHourMinuteSeparatorFormula() );
        formulas.add( (FormulaField) getHourTypeFormula() );
        formulas.add( (FormulaField) getMinuteSecondSeparatorFormula() );
        formulas.add( (FormulaField) getMinuteTypeFormula() );
        formulas.add( (FormulaField) getMonthTypeFormula() );
        formulas.add( (FormulaField) getNDecimalPlacesFormula() );
        formulas.add( (FormulaField) getNegativeTypeFormula() );
        formulas.add( (FormulaField) getPmStringFormula() );
        formulas.add( (FormulaField) getReverseSignForDisplayFormula() );
        formulas.add( (FormulaField) getRoundingModeFormula() );
        formulas.add( (FormulaField) getRoundingFormula() );
        formulas.add( (FormulaField) getSecondTypeFormula() );
        formulas.add( (FormulaField) getSuppressIfZeroFormula() );
        formulas.add( (FormulaField) getThousandsSeparatorSymbolFormula() );
        formulas.add( (FormulaField) getTimeBaseFormula() );
        formulas.add( (FormulaField) getUseLeadingZeroFormula() );
        formulas.add( (FormulaField) getUseOneCurrencySymbolPerPageFormula() );
        formulas.add( (FormulaField) getUseThousandsSeparatorFormula() );
        formulas.add( (FormulaField) getYearTypeFormula() );

        // The manual format formula is added last, after the date, number and time formulas.
        formulas.add( (FormulaField) getManualFormatFormula() );

        return formulas;
    }

    @Override
    public FormulaField getManualFormatFormula()
    {
        return manualFormatFormula;
    }

    @Override
    public void setManualFormatFormula( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( manualFormatFormula );
        manualFormatFormula = attachFormula( newFormula, 1010, "manual format" );
    }

    // ************************************************************************
    // overwritten to parse the own external format string

    @Override
    public NodeParser parseElement(XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap)
            throws FatalParserException {
        String attributeValue = ""; //$NON-NLS-1$
        // PropertyFormula tags go straight to the superclass, so formula children bypass the value
        // attribute path below.
        if (XMLTag.getValueOf(tag) == XMLTag.PropertyFormula) {
            return super.parseElement(group, tag, atts, parserMap);
        }
        // Without a group, the tag is ignored and null is returned.
        if (group != null) {
            attributeValue = atts.getValue("value");
            // A tag without a value attribute is ignored and gets the same null result as a
            // handled tag.
            if (attributeValue == null) {
                // on missing the value attribute ...
                return null;
            }
            // The group tag decides which named-attribute method interprets the tag name.
            // UseSystemDefaultFormat, for example, is accepted in several groups.
            switch (group) {
                case NumberProperties:
                    applyNumberNamedAttribute(tag, attributeValue);
                    break;
                case DateProperties:
                    applyDateNamedAttribute(tag, attributeValue);
                    break;
                case TimeProperties:
                    applyTimeNamedAttribute(tag, attributeValue);
                    break;
                case DateTimeProperties:
                    applyDateTimeNamedAttribute(tag, attributeValue);
                    break;
                case BooleanProperties:
                    applyBooleanNamedAttribute(tag, attributeValue);
                    break;
                default:
                    // The superclass result is discarded; this method still returns null.
                    super.parseElement(group, tag, atts, parserMap);
                    break;
            }
        }
        return null;
    }

    // ************************************************************************
    // write the format properties

    final void writeProperties(PrintWriter out, int indent) {
        // Without a data field nothing is written, not even the string properties.
        if (dataField == null) {
            return;
        }
        writeStringProperties(out, indent);
        int fieldType = dataField.valueType;
        Group parentGroup = dataField.getGroup();

        // Inside a cross-tab, when the data field belongs to a group that has a field, the group
        // field's value type decides which sections are written.
        if (inCrossTab && parentGroup != null && parentGroup.getField() != null) {
            // in a cross-tab the value type of the group field is used
            fieldType = parentGroup.getField().valueType;
        }

        // Example: type 15 writes the date, time and date-time sections, type 11 writes none, and
        // unknown types write all five. Each writer prints its wrapper only when it has content.
        switch (fieldType) {
            case 6:
            case 7:
                writeNumberProperties(out, indent);
                break;
            case 8:
                writeBooleanProperties(out, indent);
                break;
            case 9:
                writeDateProperties(out, indent);
                break;
            case 10:
                writeTimeProperties(out, indent);
                break;
            case 11:
                break;
            case 15:
                writeDateProperties(out, indent);
                writeTimeProperties(out, indent);
                writeDateTimeProperties(out, indent);
                break;
            default:
                writeNumberProperties(out, indent);
                writeBooleanProperties(out, indent);
                writeDateProperties(out, indent);
                writeTimeProperties(out, indent);
                writeDateTimeProperties(out, indent);
                break;
        }
    }

    private final void appendNumeralLanguage(StringBuilder sb, int indent) {
        // -1 is the unset marker, so nothing is appended. The same value is written into the
        // number, date and time sections alike.
        if (numeralLanguage != -1) {
            XmlUtils.appendValueElement(sb, indent, NumberAttribute.NumeralLanguage.name(), XmlUtils.toIntString(numeralLanguage));
        }
    }

    /**
     * write number formats properties
     *
     * @param out
     * @param indent
     */
    private final void writeNumberProperties (PrintWriter out, int indent )
    {
        // The wrapper tags use the caller's indent. Because indent is incremented after the header
        // indent is taken, the children are written one level deeper.
        String ii = BaseUtils.getIndent(indent++ );
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage( sb, indent );
        // Each value is written only when it differs from the numberDefaults entry under the same
        // id, so ensureLoaded supplies the skipped ones again when the element is loaded.
        if ( !numberDefaults.equalsInt( 1001040, numberFormatType ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.SystemDefaultNumberType.name(), XmlUtils.toIntString( numberFormatType ) );
        }
        if ( !numberDefaults.equalsBoolean( 1019, suppressIfZero ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.SuppressIfZero.name(), XmlUtils.printBoolean( suppressIfZero ) );
        }
        if ( !numberDefaults.equalsInt( 1020, negativeType ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.NegativeType.name(), XmlUtils.toIntString( ( negativeType ) ) );
        }
        if ( !numberDefaults.equalsBoolean( 1021, useThousandsSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.UseThousandSeparators.name(), XmlUtils.printBoolean( useThousandsSeparator ) );
        }
        if ( !numberDefaults.equalsBoolean( 1022, useLeadingZero ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.UseLeadingZero.name(), XmlUtils.printBoolean( useLeadingZero ) );
        }
        if ( !numberDefaults.equalsInt( 1023, nDecimalPlaces ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.NDecimalPlaces.name(), XmlUtils.toIntString( nDecimalPlaces ) );
        }
        if ( !numberDefaults.equalsInt( 1024, rounding ) )
        {
            // Written with 11 added, reversing the -11 applied when parsing: a stored rounding of
            // -3 is written as 8.
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.RoundingType.name(), XmlUtils.toIntString( rounding + 11 ) );
        }
        if ( !numberDefaults.equalsInt( 2024, roundingMode ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.RoundingMode.name(), XmlUtils.toIntString( roundingMode ) );
        }
        if ( !numberDefaults.equalsInt( 1025, currencySymbolType ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.CurrencySymbolType.name(), XmlUtils.toIntString( currencySymbolType ) );
        }
        if ( !numberDefaults.equalsBoolean( 1026, useOneCurrencySymbolPerPage ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.UseOneCurrencySymbolPerPage.name(), XmlUtils
                .printBoolean( useOneCurrencySymbolPerPage ) );
        }
        if ( !numberDefaults.equalsInt( 1027, currencyPosition ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.CurrencyPosition.name(), XmlUtils.toIntString( currencyPosition ) );
        }
        if ( !numberDefaults.equalsString( 1303, currencySeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.CurrencySeparator.name(), currencySeparator );
        }
        // The separator and currency symbols are written unconditionally, even when they match the
        // locale defaults.
        XmlUtils.appendValueElement( sb, indent, NumberAttribute.ThousandSeparatorsSymbol.name(), ( thousandsSeparatorSymbol ) );
        XmlUtils.appendValueElement( sb, indent, NumberAttribute.DecimalSeparatorsSymbol.name(), ( decimalSeparatorSymbol ) );
        XmlUtils.appendValueElement( sb, indent, NumberAttribute.CurrencySymbol.name(), ( currencySymbol ) );
        if ( zeroValueString != null )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.ZeroValueString.name(), ( zeroValueString ) );
        }
        if ( !numberDefaults.equalsBoolean( 1031, allowFieldClipping ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.AllowFieldClipping.name(), XmlUtils.printBoolean( allowFieldClipping ) );
        }
        if ( !numberDefaults.equalsBoolean( 1032, reverseSignForDisplay ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.UseReverseSignForDisplay.name(), XmlUtils
                .printBoolean( reverseSignForDisplay ) );
        }
        // Formulas follow the plain values. Each is saved with the same label its setter passes to
        // attachFormula.
        if ( numberFormatTypeFormula != null )
        {
            numberFormatTypeFormula.savePropertyFormula( sb, indent, "system default number type" );
        }
        if ( suppressIfZeroFormula != null )
        {
            suppressIfZeroFormula.savePropertyFormula( sb, indent, "suppress if zero" );
        }
        if ( negativeTypeFormula != null )
        {
            negativeTypeFormula.savePropertyFormula( sb, indent, "negative type" );
        }
        if ( useThousandsSeparatorFormula != null )
        {
            useThousandsSeparatorFormula.savePropertyFormula( sb, indent, "use thousand separators" );
        }
        if ( useLeadingZeroFormula != null )
        {
            useLeadingZeroFormula.savePropertyFormula( sb, indent, "use leading zero" );
        }
        if ( nDecimalPlacesFormula != null )
        {
            nDecimalPlacesFormula.savePropertyFormula( sb, indent, "n decimal places" );
        }
        if ( roundingFormula != null )
        {
            roundingFormula.savePropertyFormula( sb, indent, "rounding type" );
        }
        if ( roundingModeFormula != null )
        {
            roundingModeFormula.savePropertyFormula( sb, indent, "rounding mode" );
        }
        if ( currencySymbolTypeFormula != null )
        {
            currencySymbolTypeFormula.savePropertyFormula( sb, indent, "currency symbol type" );
        }
        if ( useOneCurrencySymbolPerPageFormula != null )
        {
            useOneCurrencySymbolPerPageFormula.savePropertyFormula( sb, indent, "use one currency symbol per page" );
        }
        if ( currencyPositionFormula != null )
        {
            currencyPositionFormula.savePropertyFormula( sb, indent, "currency position" );
        }
        if ( thousandsSeparatorSymbolFormula != null )
        {
            thousandsSeparatorSymbolFormula.savePropertyFormula( sb, indent, "thousand separators symbol" );
        }
        if ( decimalSeparatorSymbolFormula != null )
        {
            decimalSeparatorSymbolFormula.savePropertyFormula( sb, indent, "decimal separators symbol" );
        }
        if ( currencySymbolFormula != null )
        {
            currencySymbolFormula.savePropertyFormula( sb, indent, "currency symbol" );
        }
        if ( allowFieldClippingFormula != null )
        {
            allowFieldClippingFormula.savePropertyFormula( sb, indent, "allow field clipping" );
        }
        if ( reverseSignForDisplayFormula != null )
        {
            reverseSignForDisplayFormula.savePropertyFormula( sb, indent, "use reverse sign for display" );
        }
        if ( currencySeparatorFormula != null )
        {
            currencySeparatorFormula.savePropertyFormula( sb, indent, "currency separator" );
        }
        // The wrapper tags are printed only when something was appended.
        if ( sb.length() > 0 )
        {
            out.print( ii + '<' + "NumberProperties" + '>' + '\n' );
            out.print( sb.toString() );
            out.print( ii + '<' + '/' + "NumberProperties" + '>' + '\n' );
        }
    }

    /**
     * write boolean formats properties
     *
     * @param out
     * @param indent
     */
    private final void writeBooleanProperties (PrintWriter out, int indent )
    {
        String ii = BaseUtils.getIndent(indent++ );
        StringBuilder sb = new StringBuilder();
        // The only boolean property. It is written when it differs from the default, followed by
        // its formula if one is set.
        if ( !defaultBooleanProperties.equalsInt( 1060, booleanFormatOutputType ) )
        {
            XmlUtils.appendValueElement( sb, indent, NumberAttribute.BooleanOutputType.name(), XmlUtils.toIntString( booleanFormatOutputType ) );
        }
        if ( booleanFormatOutputTypeFormula != null )
        {
            booleanFormatOutputTypeFormula.savePropertyFormula( sb, indent, "boolean output type" );
        }
        if ( sb.length() > 0 )
        {
            out.print( ii + '<' + "BooleanProperties" + '>' + '\n' );
            out.print( sb.toString() );
            out.print( ii + '<' + '/' + "BooleanProperties" + '>' + '\n' );
        }
    }

    /**
     * write date formats properties
     *
     * @param out
     * @param indent
     */
    private final void writeDateProperties (PrintWriter out, int indent )
    {
        String ii = BaseUtils.getIndent(indent++ );
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage( sb, indent );
        // dateFormatType is written under the name DateWindowsDefaultType, which
        // applyDateNamedAttribute reads back.
        if ( !dateDefaults.equalsInt( 1039, dateFormatType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateWindowsDefaultType.name(), XmlUtils.toIntString( dateFormatType ) );
        }
        if ( !dateDefaults.equalsInt( 1034, dateOrder ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateOrder.name(), XmlUtils.toIntString( dateOrder ) );
        }
        if ( !dateDefaults.equalsInt( 1035, yearType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.YearType.name(), XmlUtils.toIntString( yearType ) );
        }
        if ( !dateDefaults.equalsInt( 1036, monthType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.MonthType.name(), XmlUtils.toIntString( monthType ) );
        }
        if ( !dateDefaults.equalsInt( 1037, dayType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DayType.name(), XmlUtils.toIntString( dayType ) );
        }
        if ( !dateDefaults.equalsInt( 1038, dayOfWeekType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DayOfWeekType.name(), XmlUtils.toIntString( dayOfWeekType ) );
        }
        if ( !dateDefaults.equalsInt( 1040, dateEraType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateEraType.name(), XmlUtils.toIntString( dateEraType ) );
        }
        if ( !dateDefaults.equalsInt( 1041, dateCalendarType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateCalendarType.name(), XmlUtils.toIntString( dateCalendarType ) );
        }
        // Separators are compared as strings with the dateDefaults entries, so the default "-"
        // first and second separators are not written.
        if ( !dateDefaults.equalsString( 1042, datePrefixSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateZeroSeparator.name(), datePrefixSeparator );
        }
        if ( !dateDefaults.equalsString( 1043, dateFirstSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateFirstSeparator.name(), dateFirstSeparator );
        }
        if ( !dateDefaults.equalsString( 1044, dateSecondSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateSecondSeparator.name(), dateSecondSeparator );
        }
        if ( !dateDefaults.equalsString( 1045, dateSuffixSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateThirdSeparator.name(), dateSuffixSeparator );
        }
        if ( !dateDefaults.equalsString( 1046, dayOfWeekSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DayOfWeekSeparator.name(), dayOfWeekSeparator );
        }
        if ( !dateDefaults.equalsInt( 1047, dayOfWeekPosition ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DayOfWeekPosition.name(), XmlUtils.toIntString( dayOfWeekPosition ) );
        }
        if ( !dateDefaults.equalsInt( 1048, dayOfWeekEnclosure ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DayOfWeekEnclosure.name(), XmlUtils.toIntString( dayOfWeekEnclosure ) );
        }
        // Formula labels here match the ones used by the date formula setters.
        if ( dateFormatTypeFormula != null )
        {
            dateFormatTypeFormula.savePropertyFormula( sb, indent, "date windows default type" );
        }
        if ( dateOrderFormula != null )
        {
            dateOrderFormula.savePropertyFormula( sb, indent, "date order" );
        }
        if ( yearTypeFormula != null )
        {
            yearTypeFormula.savePropertyFormula( sb, indent, "year type" );
        }
        if ( monthTypeFormula != null )
        {
            monthTypeFormula.savePropertyFormula( sb, indent, "month type" );
        }
        if ( dayTypeFormula != null )
        {
            dayTypeFormula.savePropertyFormula( sb, indent, "day type" );
        }
        if ( dayOfWeekTypeFormula != null )
        {
            dayOfWeekTypeFormula.savePropertyFormula( sb, indent, "day of week type" );
        }
        if ( dateEraTypeFormula != null )
        {
            dateEraTypeFormula.savePropertyFormula( sb, indent, "date era type" );
        }
        if ( dateCalendarTypeFormula != null )
        {
            dateCalendarTypeFormula.savePropertyFormula( sb, indent, "date calendar type" );
        }
        if ( datePrefixSeparatorFormula != null )
        {
            datePrefixSeparatorFormula.savePropertyFormula( sb, indent, "date zero separator" );
        }
        if ( dateFirstSeparatorFormula != null )
        {
            dateFirstSeparatorFormula.savePropertyFormula( sb, indent, "date first separator" );
        }
        if ( dateSecondSeparatorFormula != null )
        {
            dateSecondSeparatorFormula.savePropertyFormula( sb, indent, "date second separator" );
        }
        if ( dateSuffixSeparatorFormula != null )
        {
            dateSuffixSeparatorFormula.savePropertyFormula( sb, indent, "date third separator" );
        }
        if ( dayOfWeekSeparatorFormula != null )
        {
            dayOfWeekSeparatorFormula.savePropertyFormula( sb, indent, "day of week separator" );
        }
        if ( dayOfWeekPositionFormula != null )
        {
            dayOfWeekPositionFormula.savePropertyFormula( sb, indent, "day of week position" );
        }
        if ( dayOfWeekEnclosureFormula != null )
        {
            dayOfWeekEnclosureFormula.savePropertyFormula( sb, indent, "day of week enclosure" );
        }
        if ( sb.length() > 0 )
        {
            out.print( ii + '<' + "DateProperties" + '>' + '\n' );
            out.print( sb.toString() );
            out.print( ii + '<' + '/' + "DateProperties" + '>' + '\n' );
        }
    }

    /**
     * write time formats properties
     *
     * @param out
     * @param indent
     */
    private final void writeTimeProperties ( PrintWriter out, int indent )
    {
        String ii = BaseUtils.getIndent(indent++ );
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage( sb, indent );
        // Written under SystemDefaultTimeType, the name applyTimeNamedAttribute reads back.
        if ( !timeDefaults.equalsInt( 1001039, timeFormatType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.SystemDefaultTimeType.name(), XmlUtils.toIntString( timeFormatType ) );
        }
        if ( !timeDefaults.equalsInt( 1049, timeBase ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.TimeBase.name(), XmlUtils.toIntString( timeBase ) );
        }
        if ( !timeDefaults.equalsInt( 1050, amPmOrder ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.AmPmOrder.name(), XmlUtils.toIntString( amPmOrder ) );
        }
        if ( !timeDefaults.equalsInt( 1051, hourType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.HourType.name(), XmlUtils.toIntString( hourType ) );
        }
        if ( !timeDefaults.equalsInt( 1052, minuteType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.MinuteType.name(), XmlUtils.toIntString( minuteType ) );
        }
        if ( !timeDefaults.equalsInt( 1053, secondType ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.SecondType.name(), XmlUtils.toIntString( secondType ) );
        }
        if ( !timeDefaults.equalsString( 1054, hourMinuteSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.HourMinuteSeparator.name(), hourMinuteSeparator );
        }
        if ( !timeDefaults.equalsString( 1055, minuteSecondSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.MinuteSecondSeparator.name(), minuteSecondSeparator );
        }
        // The am and pm strings are written unconditionally, even when they equal the locale
        // defaults.
        XmlUtils.appendValueElement( sb, indent, DateAttribute.AmString.name(), ( amString ) );
        XmlUtils.appendValueElement( sb, indent, DateAttribute.PmString.name(), ( pmString ) );
        if ( timeFormatTypeFormula != null )
        {
            timeFormatTypeFormula.savePropertyFormula( sb, indent, "system default time type" );
        }
        if ( timeBaseFormula != null )
        {
            timeBaseFormula.savePropertyFormula( sb, indent, "time base" );
        }
        if ( amPmOrderFormula != null )
        {
            amPmOrderFormula.savePropertyFormula( sb, indent, "am pm order" );
        }
        if ( hourTypeFormula != null )
        {
            hourTypeFormula.savePropertyFormula( sb, indent, "hour type" );
        }
        if ( minuteTypeFormula != null )
        {
            minuteTypeFormula.savePropertyFormula( sb, indent, "minute type" );
        }
        if ( secondTypeFormula != null )
        {
            secondTypeFormula.savePropertyFormula( sb, indent, "second type" );
        }
        if ( hourMinuteSeparatorFormula != null )
        {
            hourMinuteSeparatorFormula.savePropertyFormula( sb, indent, "hour minute separator" );
        }
        if ( minuteSecondSeparatorFormula != null )
        {
            minuteSecondSeparatorFormula.savePropertyFormula( sb, indent, "minute second separator" );
        }
        if ( amStringFormula != null )
        {
            amStringFormula.savePropertyFormula( sb, indent, "am string" );
        }
        if ( pmStringFormula != null )
        {
            pmStringFormula.savePropertyFormula( sb, indent, "pm string" );
        }
        if ( sb.length() > 0 )
        {
            out.print( ii + '<' + "TimeProperties" + '>' + '\n' );
            out.print( sb.toString() );
            out.print( ii + '<' + '/' + "TimeProperties" + '>' + '\n' );
        }
    }

    /**
     * write date-time formats properties
     *
     * @param out
     * @param indent
     */
    private final void writeDateTimeProperties ( PrintWriter out, int indent )
    {
        String ii = BaseUtils.getIndent(indent++ );
        StringBuilder sb = new StringBuilder();
        // The order has no entry in dateTimeDefaults. The separator is written only when it
        // differs from the two-space default.
        if ( !dateTimeDefaults.equalsInt( 1058, dateTimeOrder ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateTimeOrder.name(), XmlUtils.toIntString( dateTimeOrder ) );
        }
        if ( !dateTimeDefaults.equalsString( 1059, dateTimeSeparator ) )
        {
            XmlUtils.appendValueElement( sb, indent, DateAttribute.DateTimeSeparator.name(), dateTimeSeparator );
        }
        if ( dateTimeOrderFormula != null )
        {
            dateTimeOrderFormula.savePropertyFormula( sb, indent, "date time order" );
        }
        if ( dateTimeSeparatorFormula != null )
        {
            dateTimeSeparatorFormula.savePropertyFormula( sb, indent, "date time separator" );
        }
        if ( sb.length() > 0 )
        {
            out.print( ii + '<' + "DateTimeProperties" + '>' + '\n' );
            out.print( sb.toString() );
            out.print( ii + '<' + '/' + "DateTimeProperties" + '>' + '\n' );
        }
    }
}
