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
 * Format properties of a chart value: number, currency, boolean, date, time, date-time and string settings.
 */
public class ChartFormatProperties
      extends ReportComponent
      implements ValueProperties {

  /**
   * May be null. Then applyFieldDefaults loads the defaults for every type and
   * writeFormatProperties writes nothing.
   */
  private Field formatField;

  // BooleanProperties, NumberProperties, DateProperties, DateTimeProperties
  FormulaField useSystemDefaultFormatFormula;

  /**
   * Matches the 1018 entry of all three default tables, so an unchanged flag is never written.
   */
  boolean useSystemDefaultFormat = true;

  // NumberProperties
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

  FormulaField roundingTypeFormula;

  int roundingType;

  FormulaField roundingModeFormula;

  /**
   * Equals the 2024 entry of numberDefaults, so an unchanged rounding mode is not written.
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

  String zeroValueString;

  /**
   * -1 means unset. The report context's numeral language is used instead and nothing is written.
   */
  int numeralLanguage = -1;

  /**
   * Equals the 1303 default and is inserted between the currency symbol and the number, as in "EUR
   * 12345,00".
   */
  private String currencySeparator = " ";

  private FormulaField currencySeparatorFormula;

  ///////////////////////////////////////////////////////////////////////
  ///
  ///  Date format properties
  ///
  ///////////////////////////////////////////////////////////////////////

  // General date properties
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

  int dateWindowsDefaultType;

  FormulaField dateWindowsDefaultTypeFormula;

  int dateEraType;

  FormulaField dateEraTypeFormula;

  int dateCalendarType;

  FormulaField dateCalendarTypeFormula;

  // Separators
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

  ///////////////////////////////////////////////////////////////////////
  ///
  ///  Date&Time format properties
  ///
  ///////////////////////////////////////////////////////////////////////

  // DateTime Type properties.
  FormulaField dateTimeOrderFormula;

  int dateTimeOrder;

  FormulaField dateTimeSeparatorFormula;

  /**
   * Equals the 1059 entry of dateTimeDefaults.
   */
  String dateTimeSeparator = "  ";

  int booleanFormatOutputType; // Boolean output type

  FormulaField booleanFormatOutputTypeFormula; // Boolean output type

  int indentFirstLine; // text indent first line

  int leftIndent; // text left indent

  int rightIndent; // text right indent

  int lineDistance = 1; // text line distance

  int lineDistanceOf; // text line distance of

  int lineDistanceNormal = 65536; // normal text line distance

  int lineDistancePts; // text line distance pts

  FormulaField textInterpretationFormula = null;

  int textInterpretation;

  // Manual format formula for Charting.
  FormulaField manualFormatFormula = null;

  /**
   * Shared by all instances. It is also the reference for what writeNumberProperties leaves out.
   */
  private static final AttributeList numberDefaults = new AttributeList();

  private static final AttributeList dateDefaults;

  private static final AttributeList timeDefaults;

  private static final AttributeList dateTimeDefaults;

  /**
   * Set once by ensureResolved and never cleared here.
   */
  boolean resolved;

  /**
   * 0 means not yet decided, 1 means no number formula so the format is built once, 2 means
   * formulas present so it is rebuilt on every call.
   */
  private int formatCacheState = 0;

  /**
   * In state 2 this is overwritten on every call.
   */
  private Format cachedFormat;

  /**
   * Same states as formatCacheState, decided only by the date formulas.
   */
  private int dateCacheState = 0;

  private DateFormat cachedDateFormat;

  /**
   * Same states as formatCacheState, decided only by the time formulas.
   */
  private int timeCacheState = 0;

  private DateFormat cachedTimeFormat;

  static {
    // The default tables are filled once, when the class loads, from the JVM default locale at
    // that moment. A later change of the default locale does not affect them. They are shared by
    // every instance and by the write methods' default comparisons.
    DecimalFormatSymbols formatSymbols = ( new DecimalFormat() ).getDecimalFormatSymbols();
    numberDefaults.put( 1018, Boolean.TRUE );
    // The separators and the currency symbol come from a DecimalFormat in the default locale. For
    // example, a German default locale gives "," as the decimal separator.
    numberDefaults.put( 1029, new Character( formatSymbols.getDecimalSeparator() ).toString() );
    // These defaults (2 decimal places, rounding type 9, negative type 1) are also the values
    // writeNumberProperties treats as default and leaves out.
    numberDefaults.put( 1023, new Integer( 2 ) );
    numberDefaults.put( 1028, new Character( formatSymbols.getGroupingSeparator() ).toString() );
    numberDefaults.put( 1024, new Integer( 9 ) );
    // Matches the roundingMode initializer, so an untouched rounding mode is never written.
    numberDefaults.put( 2024, new Integer( 6 ) );
    numberDefaults.put( 1021, Boolean.TRUE );
    numberDefaults.put( 1022, Boolean.TRUE );
    numberDefaults.put( 1020, new Integer( 1 ) );
    numberDefaults.put( 1031, Boolean.TRUE );
    numberDefaults.put( 1030, formatSymbols.getCurrencySymbol() );
    // currency separator is a space by default e.g. "EUR 12345,00"
    numberDefaults.put( 1303, " " );

    dateDefaults = new AttributeList();
    dateDefaults.put( 1018, Boolean.TRUE );
    dateDefaults.put( 1041, new Integer( 1 ) );
    dateDefaults.put( 1040, new Integer( 2 ) );
    dateDefaults.put( 1038, new Integer( 2 ) );
    dateDefaults.put( 1037, new Integer( 1 ) );
    dateDefaults.put( 1036, new Integer( 1 ) );
    dateDefaults.put( 1042, "" );
    // Date separators default to "-" between the parts and to empty text before, after and beside
    // the day of week.
    dateDefaults.put( 1043, "-" );
    dateDefaults.put( 1044, "-" );
    dateDefaults.put( 1045, "" );
    dateDefaults.put( 1046, "" );
    dateDefaults.put( 1039, new Integer( 1 ) );

    timeDefaults = new AttributeList();
    // AM and PM come from a SimpleDateFormat in the default locale: index 0 is AM and index 1 is
    // PM. Both get a leading space, e.g. " AM" under an English default locale.
    DateFormatSymbols formatSymbols2 = ( new SimpleDateFormat() ).getDateFormatSymbols();
    timeDefaults.put( 1018, Boolean.TRUE );
    timeDefaults.put( 1054, ":" );
    timeDefaults.put( 1055, ":" );
    timeDefaults.put( 1050, new Integer( 1 ) );
    timeDefaults.put( 1056, " " + formatSymbols2.getAmPmStrings()[0] );
    timeDefaults.put( 1057, " " + formatSymbols2.getAmPmStrings()[1] );

    dateTimeDefaults = new AttributeList();
    dateTimeDefaults.put( 1018, Boolean.TRUE );
    // Two spaces, the same as the dateTimeSeparator initializer, so an unchanged separator is not
    // written.
    dateTimeDefaults.put( 1059, "  " );
  }

  /**
   * Creates the format properties for a field.
   * 
   * @param group int
   * @param reportContext ReportContext
   * @param field Field
   */
  ChartFormatProperties( int group, ReportContext reportContext, Field field ) {
    // No defaults are applied here. They are loaded lazily by ensureResolved.
    super( group, reportContext );
    // Goes through setField so that a data type 10 field starts with no decimal places.
    setField( field );
  }

  /**
   * Defaults are applied at most once. After resolved is set, later calls do nothing, even if
   * setField has since replaced the field. Resolution overwrites values set earlier, such as the
   * decimal places from setField or any setter, so it has to run before properties are customised.
   */
  final void ensureResolved() {
    if ( resolved ) {
      return;
    }

    applyFieldDefaults();
    resolved = true;
  }

  private final void applyFieldDefaults() {
    // Initialize properties with appropriate default values.
    int formatType = ( formatField != null ) ? formatField.formatType : (int) 0xff;

    // Without a field the type is 0xff, which no case matches, so all number, date and time
    // defaults are loaded. Format types 8 and 11 also reach the default branch. Each loader sets
    // useSystemDefaultFormat, but all three tables hold TRUE for 1018, so the loading order does
    // not change the result.
    switch ( formatType ) {
      case 6:
      case 7:
        loadNumberProperties();
        return;

      case 9:
        loadDateProperties();
        return;

      case 10:
        loadTimeProperties();
        return;

      case 15:
        loadDateProperties();
        loadTimeProperties();
        return;

      default:
        loadNumberProperties();
        loadDateProperties();
        loadTimeProperties();
    }
  }

  /**
   * Only the keys read here are applied. Suppress if zero, currency position, reverse sign and the
   * other number properties without a read here keep their current values. roundingMode is not
   * loaded; its initializer 6 equals the 2024 entry.
   */
  private final void loadNumberProperties() {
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
    // For currency fields change the default currency symbol type.
    if ( formatField != null && formatField.formatType == 7 ) {
      currencySymbolType = 1;
    }
  }

  /**
   * dateOrder and yearType have no entry in dateDefaults and keep their current values.
   */
  private final void loadDateProperties() {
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

  /**
   * timeBase, hourType, minuteType and secondType have no entry in timeDefaults and are left
   * unchanged.
   */
  private final void loadTimeProperties() {
    this.useSystemDefaultFormat = timeDefaults.getBoolean( 1018 );
    hourMinuteSeparator = timeDefaults.getString( 1054 );
    minuteSecondSeparator = timeDefaults.getString( 1055 );
    amPmOrder = timeDefaults.getInt( 1050 );
    amString = timeDefaults.getString( 1056 );
    pmString = timeDefaults.getString( 1057 );
  }

  /**
   * Gets the string that indicates morning time
   * 
   * @return String
   */
  public final String getAmString() {
    return amString;
  }

  /**
   * Sets the string that indicates morning time
   * 
   * @param amString The string that indicates morning time
   * @see #getAmString()
   */
  public final void setAmString( String amString ) {
    this.amString = amString;
  }

  /**
   * Gets the formula field used to determine the AM string
   * 
   * @return FormulaField
   */
  public final FormulaField getAmStringFormula() {
    return amStringFormula;
  }

  /**
   * Sets the formula field used to determine the AM string
   * 
   * @param formula FormulaField
   */
  public final void setAmStringFormula( FormulaField formula ) {
    // The previous formula's references are cleared before the new one is attached. attachFormula
    // takes the property id and the element name that the formula later uses in the XML output.
    // All formula setters follow this pattern.
    FormulaField.clearReferences( amStringFormula );
    amStringFormula = attachFormula( formula, 1056, "am string" );
  }

  /**
   * Gets the string that indicates afternoon time
   * 
   * @return String
   */
  public final String getPmString() {
    return pmString;
  }

  /**
   * Sets the string that indicates afternoon time
   * 
   * @param pmString String
   * @see #getPmString()
   */
  public final void setPmString( String pmString ) {
    this.pmString = pmString;
  }

  /**
   * Gets the formula used to determine the PM string
   * 
   * @return FormulaField
   */
  public final FormulaField getPmStringFormula() {
    return pmStringFormula;
  }

  /**
   * Sets the formula used to determine the PM string
   * 
   * @param formula FormulaField
   */
  public final void setPmStringFormula( FormulaField formula ) {
    FormulaField.clearReferences( pmStringFormula );
    pmStringFormula = attachFormula( formula, 1057, "pm string" );
  }

  /**
   * Sets the time basis (24 hour display / 12 hour display)
   * 
   * @param timeBase the time basis
   */
  public final void setTimeBase( int timeBase ) {
    this.timeBase = timeBase;
  }

  /**
   * Gets the time basis (24 hour display / 12 hour display)
   * 
   * @return int the time basis
   */
  public final int getTimeBase() {
    return timeBase;
  }

  /**
   * Sets the time basis formula
   * 
   * @param timeBaseFormula FormulaField
   * @see #getTimeBaseFormula()
   */
  public final void setTimeBaseFormula( FormulaField timeBaseFormula ) {
    FormulaField.clearReferences( this.timeBaseFormula );
    this.timeBaseFormula = attachFormula( timeBaseFormula, 1049, "time base" );
  }

  /**
   * Gets the time basis formula
   * 
   * @return FormulaField
   * @see #setTimeBaseFormula( FormulaField )
   */
  public final FormulaField getTimeBaseFormula() {
    return this.timeBaseFormula;
  }

  /**
   * @see #setAmPmOrder(int)
   * @see #setAmPmOrderFormula( FormulaField )
   */
  public final int getAmPmOrder() {
    return amPmOrder;
  }

  /**
   * @see #getAmPmOrder()
   * @see #setAmPmOrderFormula( FormulaField )
   */
  public final void setAmPmOrder( int amPmPos ) {
    amPmOrder = amPmPos;
  }

  /**
   * @see #getAmPmOrder()
   */
  public final FormulaField getAmPmOrderFormula() {
    return amPmOrderFormula;
  }

  /**
   * @see #getAmPmOrder()
   * @see #getAmPmOrderFormula()
   */
  public final void setAmPmOrderFormula( FormulaField orderFormula ) {
    // Detach the previous formula if any
    FormulaField.clearReferences( amPmOrderFormula );

    amPmOrderFormula = attachFormula( orderFormula, 1050, "am pm order" );
  }

  /**
   * Sets the hour output type
   * 
   * @param hourType int
   * @see #getHourType()
   */
  public final void setHourType( int hourType ) {
    this.hourType = hourType;
  }

  /**
   * Gets the hour output type
   * 
   * @return int
   * @see #setHourType(int)
   */
  public final int getHourType() {
    return this.hourType;
  }

  /**
   * Sets the hour type formula
   * 
   * @param hourTypeFormula FormulaField
   * @see #getHourTypeFormula()
   */
  public final void setHourTypeFormula( FormulaField hourTypeFormula ) {
    FormulaField.clearReferences( this.hourTypeFormula );
    this.hourTypeFormula = attachFormula( hourTypeFormula, 1051, "hour type" );
  }

  /**
   * Gets the hour type formula
   * 
   * @return FormulaField
   * @see #setHourTypeFormula( FormulaField )
   */
  public final FormulaField getHourTypeFormula() {
    return this.hourTypeFormula;
  }

  /**
   * Sets the minute type
   * 
   * @param minuteType
   * @see #getMinuteType()
   */
  public final void setMinuteType( int minuteType ) {
    this.minuteType = minuteType;
  }

  /**
   * Returns the minute type
   * 
   * @see #setMinuteType(int)
   */
  public final int getMinuteType() {
    return minuteType;
  }

  /**
   * Sets the minute type formula.
   * 
   * @param minuteTypeFormula FormulaField
   * @see #getMinuteTypeFormula()
   */
  public final void setMinuteTypeFormula( FormulaField minuteTypeFormula ) {
    FormulaField.clearReferences( this.minuteTypeFormula );
    this.minuteTypeFormula = attachFormula( minuteTypeFormula, 1052, "minute type" );
  }

  /**
   * Gets the minute type formula
   * 
   * @return FormulaField
   * @see #setMinuteTypeFormula( FormulaField )
   */
  public final FormulaField getMinuteTypeFormula() {
    return minuteTypeFormula;
  }

  /**
   * Sets the second type
   * 
   * @param secondType int
   * @see #getSecondType()
   */
  public final void setSecondType( int secondType ) {
    this.secondType = secondType;
  }

  /**
   * Gets the second type
   * 
   * @return int
   * @see #setSecondType( int )
   */
  public final int getSecondType() {
    return secondType;
  }

  /**
   * Sets the second type formula
   * 
   * @param secondTypeFormula FormulaField
   * @see #getSecondTypeFormula()
   */
  public final void setSecondTypeFormula( FormulaField secondTypeFormula ) {
    FormulaField.clearReferences( this.secondTypeFormula );
    this.secondTypeFormula = attachFormula( secondTypeFormula, 1053, "second type" );
  }

  /**
   * Gets the second type formula
   * 
   * @return FormulaField
   * @see #setSecondTypeFormula( FormulaField )
   */
  public final FormulaField getSecondTypeFormula() {
    return secondTypeFormula;
  }

  /**
   * Gets the hour-minute separator
   * 
   * @return String
   */
  public final String getHourMinuteSeparator() {
    return hourMinuteSeparator;
  }

  /**
   * Same as {@link #getHourMinuteSeparator()}.
   */
  public final String getHourMinuteSeperator() {
    return getHourMinuteSeparator();
  }

  /**
   * Sets the hour-minute separator
   * 
   * @param hourMinuteSeparator The hour-minute separator value
   */
  public final void setHourMinuteSeparator( String hourMinuteSeparator ) {
    this.hourMinuteSeparator = hourMinuteSeparator;
  }

  /**
   * Same as {@link #setHourMinuteSeparator(String)}.
   */
  public final void setHourMinuteSeperator( String hourMinuteSeparator ) {
    setHourMinuteSeparator( hourMinuteSeparator );
  }

  /**
   * Sets the hour-minute separator formula
   * 
   * @param hourMinuteSeparatorFormula The hour-minute separator formula
   */
  public final void setHourMinuteSeparatorFormula( FormulaField hourMinuteSeparatorFormula ) {
    FormulaField.clearReferences( this.hourMinuteSeparatorFormula );
    this.hourMinuteSeparatorFormula = attachFormula( hourMinuteSeparatorFormula, 1054, "hour minute seperator" );
  }

  /**
   * Same as {@link #setHourMinuteSeparatorFormula(FormulaField)}.
   */
  public final void setHourMinuteSeperatorFormula( FormulaField hourMinuteSeperatorFormula ) {
    setHourMinuteSeparatorFormula( hourMinuteSeperatorFormula );
  }

  /**
   * Gets the hour-minute separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getHourMinuteSeparatorFormula() {
    return hourMinuteSeparatorFormula;
  }

  /**
   * Same as {@link #getHourMinuteSeparatorFormula()}.
   */
  public final FormulaField getHourMinuteSeperatorFormula() {
    return getHourMinuteSeparatorFormula();
  }

  /**
   * Sets the minute-second separator
   * 
   * @param minuteSecondSeparator The minute-second separator
   */
  public final void setMinuteSecondSeparator( String minuteSecondSeparator ) {
    this.minuteSecondSeparator = minuteSecondSeparator;
  }

  /**
   * Same as {@link #setMinuteSecondSeparator(String)}.
   */
  public final void setMinuteSecondSeperator( String minuteSecondSeparator ) {
    setMinuteSecondSeparator( minuteSecondSeparator );
  }

  /**
   * Gets the minute-second separator
   * 
   * @return String
   */
  public final String getMinuteSecondSeparator() {
    return minuteSecondSeparator;
  }

  /**
   * Same as {@link #getMinuteSecondSeparator()}.
   */
  public final String getMinuteSecondSeperator() {
    return getMinuteSecondSeparator();
  }

  /**
   * Sets the minute-second separator formula
   * 
   * @param minuteSecondSeparatorFormula FormulaField
   */
  public final void setMinuteSecondSeparatorFormula( FormulaField minuteSecondSeparatorFormula ) {
    FormulaField.clearReferences( this.minuteSecondSeparatorFormula );
    this.minuteSecondSeparatorFormula = attachFormula( minuteSecondSeparatorFormula, 1055, "minute second seperator" );
  }

  /**
   * Same as {@link #setMinuteSecondSeparatorFormula(FormulaField)}.
   */
  public final void setMinuteSecondSeperatorFormula( FormulaField minuteSecondSeperatorFormula ) {
    setMinuteSecondSeparatorFormula( minuteSecondSeperatorFormula );
  }

  /**
   * Returns the minute second separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getMinuteSecondSeparatorFormula() {
    return minuteSecondSeparatorFormula;
  }

  /**
   * Same as {@link #getMinuteSecondSeparatorFormula()}.
   */
  public final FormulaField getMinuteSecondSeperatorFormula() {
    return getMinuteSecondSeparatorFormula();
  }

  /**
   * Returns the date windows default type
   * 
   * @see #setDateWindowsDefaultType(int)
   */
  public final int getDateWindowsDefaultType() {
    return dateWindowsDefaultType;
  }

  /**
   * Sets the date windows default type. Type 2 turns the use of the system default format off, every other type turns it on.
   * 
   * @param dateWindowsDefaultType the date windows default type
   * @see #getDateWindowsDefaultType()
   */
  public final void setDateWindowsDefaultType( int dateWindowsDefaultType ) {
    this.dateWindowsDefaultType = dateWindowsDefaultType;
    // Only the value 2 turns the system default format off. Any other value, including 0, turns it
    // on and overwrites an earlier setUseSystemDefaultFormat call. Call setUseSystemDefaultFormat
    // afterwards to override.
    this.useSystemDefaultFormat = ( dateWindowsDefaultType == 2 ) ? false : true;
  }

  /**
   * Returns the date windows default type formula
   * 
   * @return FormulaField
   * @see #setDateWindowsDefaultTypeFormula( FormulaField )
   */
  public final FormulaField getDateWindowsDefaultTypeFormula() {
    return this.dateWindowsDefaultTypeFormula;
  }

  /**
   * Sets the date windows default type formula.
   * 
   * @param dateWindowsDefaultTypeFormula FormulaField
   * @see #getDateWindowsDefaultTypeFormula()
   */
  public final void setDateWindowsDefaultTypeFormula( FormulaField dateWindowsDefaultTypeFormula ) {
    FormulaField.clearReferences( this.dateWindowsDefaultTypeFormula );
    this.dateWindowsDefaultTypeFormula = attachFormula( dateWindowsDefaultTypeFormula, 1039, "date windows default type" );
  }

  /**
   * Returns the calendar type
   * 
   * @return int
   * @see #setDateCalendarType(int)
   */
  public final int getDateCalendarType() {
    return this.dateCalendarType;
  }

  /**
   * Sets the calendar type
   * 
   * @param dateCalendarType int
   * @see #getDateCalendarType()
   */
  public final void setDateCalendarType( int dateCalendarType ) {
    this.dateCalendarType = dateCalendarType;
  }

  /**
   * Returns the calendar type formula
   * 
   * @return FormulaField
   * @see #setDateCalendarTypeFormula( FormulaField )
   */
  public final FormulaField getDateCalendarTypeFormula() {
    return this.dateCalendarTypeFormula;
  }

  /**
   * Sets the calendar type formula
   * 
   * @param dateCalendarTypeFormula FormulaField
   * @see #getDateCalendarTypeFormula()
   */
  public final void setDateCalendarTypeFormula( FormulaField dateCalendarTypeFormula ) {
    FormulaField.clearReferences( this.dateCalendarTypeFormula );
    this.dateCalendarTypeFormula = attachFormula( dateCalendarTypeFormula, 1041, "date calendar type" );
  }

  /**
   * Gets the date era type
   * 
   * @return int
   * @see #setDateEraType(int)
   */
  public final int getDateEraType() {
    return this.dateEraType;
  }

  /**
   * Sets the era type
   * 
   * @param dateEraType
   * @see #getDateEraType()
   */
  public final void setDateEraType( int dateEraType ) {
    this.dateEraType = dateEraType;
  }

  /**
   * Gets the date era type formula
   * 
   * @return FormulaField
   * @see #setDateEraTypeFormula( FormulaField )
   */
  public final FormulaField getDateEraTypeFormula() {
    return this.dateEraTypeFormula;
  }

  /**
   * Sets the date era type formula
   * 
   * @param dateEraTypeFormula FormulaField
   * @see #getDateEraTypeFormula()
   */
  public final void setDateEraTypeFormula( FormulaField dateEraTypeFormula ) {
    FormulaField.clearReferences( this.dateEraTypeFormula );
    this.dateEraTypeFormula = attachFormula( dateEraTypeFormula, 1040, "date era type" );
  }

  /**
   * Returns the day type
   * 
   * @return int
   * @see #setDayType(int)
   */
  public final int getDayType() {
    return this.dayType;
  }

  /**
   * Sets the day type
   * 
   * @param dayType
   * @see #getDayType()
   */
  public final void setDayType( int dayType ) {
    this.dayType = dayType;
  }

  /**
   * Returns the dayType formula
   * 
   * @return FormulaField
   * @see #setDayTypeFormula( FormulaField )
   */
  public final FormulaField getDayTypeFormula() {
    return this.dayTypeFormula;
  }

  /**
   * Sets the dayType formula
   * 
   * @param dayTypeFormula FormulaField
   * @see #getDayTypeFormula()
   */
  public final void setDayTypeFormula( FormulaField dayTypeFormula ) {
    FormulaField.clearReferences( this.dayTypeFormula );
    this.dayTypeFormula = attachFormula( dayTypeFormula, 1037, "day type" );
  }

  /**
   * Sets the month type
   * 
   * @param monthType int
   * @see #getMonthType()
   */
  public final void setMonthType( int monthType ) {
    this.monthType = monthType;
  }

  /**
   * Gets the month type
   * 
   * @return int
   * @see #setMonthType( int )
   */
  public final int getMonthType() {
    return this.monthType;
  }

  /**
   * Sets the month type formula
   * 
   * @param monthTypeFormula FormulaField
   * @see #getMonthTypeFormula()
   */
  public final void setMonthTypeFormula( FormulaField monthTypeFormula ) {
    FormulaField.clearReferences( this.monthTypeFormula );
    this.monthTypeFormula = attachFormula( monthTypeFormula, 1036, "month type" );
  }

  /**
   * Gets the month type formula
   * 
   * @return FormulaField
   * @see #setMonthTypeFormula( FormulaField )
   */
  public final FormulaField getMonthTypeFormula() {
    return this.monthTypeFormula;
  }

  /**
   * Sets the year type
   * 
   * @param yearType int
   * @see #getYearType()
   */
  public final void setYearType( int yearType ) {
    this.yearType = yearType;
  }

  /**
   * Gets the year type
   * 
   * @return int
   * @see #setYearType( int )
   */
  public final int getYearType() {
    return this.yearType;
  }

  /**
   * Sets the year type formula
   * 
   * @param yearTypeFormula FormulaField
   * @see #getYearTypeFormula()
   */
  public final void setYearTypeFormula( FormulaField yearTypeFormula ) {
    FormulaField.clearReferences( this.yearTypeFormula );
    this.yearTypeFormula = attachFormula( yearTypeFormula, 1035, "year type" );
  }

  /**
   * Gets the year type formula
   * 
   * @return FormulaField
   * @see #setYearTypeFormula( FormulaField )
   */
  public final FormulaField getYearTypeFormula() {
    return this.yearTypeFormula;
  }

  /**
   * Returns the day of week position
   * 
   * @return int
   * @see #setDayOfWeekPosition(int)
   */
  public final int getDayOfWeekPosition() {
    return this.dayOfWeekPosition;
  }

  /**
   * Sets the day of week position
   * 
   * @param dayOfWeekPosition int
   * @see #getDayOfWeekPosition()
   */
  public final void setDayOfWeekPosition( int dayOfWeekPosition ) {
    this.dayOfWeekPosition = dayOfWeekPosition;
  }

  /**
   * Returns the day of week position formula
   * 
   * @return FormulaField
   * @see #setDayOfWeekPositionFormula(FormulaField)
   */
  public final FormulaField getDayOfWeekPositionFormula() {
    return this.dayOfWeekPositionFormula;
  }

  /**
   * Sets the day of week position formula
   * 
   * @param dayOfWeekPositionFormula FormulaField
   * @see #getDayOfWeekPositionFormula()
   */
  public final void setDayOfWeekPositionFormula( FormulaField dayOfWeekPositionFormula ) {
    FormulaField.clearReferences( this.dayOfWeekPositionFormula );
    this.dayOfWeekPositionFormula = attachFormula( dayOfWeekPositionFormula, 1047, "day of week position" );
  }

  /**
   * Returns the day of week enclosure
   * 
   * @return int
   * @see #setDayOfWeekEnclosure( int )
   */
  public final int getDayOfWeekEnclosure() {
    return this.dayOfWeekEnclosure;
  }

  /**
   * Sets the day of week enclosure
   * 
   * @param dayOfWeekEnclosure int
   * @see #getDayOfWeekEnclosure()
   */
  public final void setDayOfWeekEnclosure( int dayOfWeekEnclosure ) {
    this.dayOfWeekEnclosure = dayOfWeekEnclosure;
  }

  /**
   * Returns the day of week enclosure formula
   * 
   * @return FormulaField
   * @see #setDayOfWeekEnclosureFormula( FormulaField )
   */
  public final FormulaField getDayOfWeekEnclosureFormula() {
    return this.dayOfWeekEnclosureFormula;
  }

  /**
   * Sets the day of week enclosure formula
   * 
   * @param dayOfWeekEnclosureFormula FormulaField
   * @see #getDayOfWeekEnclosureFormula()
   */
  public final void setDayOfWeekEnclosureFormula( FormulaField dayOfWeekEnclosureFormula ) {
    FormulaField.clearReferences( this.dayOfWeekEnclosureFormula );
    this.dayOfWeekEnclosureFormula = attachFormula( dayOfWeekEnclosureFormula, 1048, "day of week enclosure" );
  }

  /**
   * Sets the day of week separator
   * 
   * @param dayOfWeekSeparator The day of week separator
   */
  public final void setDayOfWeekSeparator( String dayOfWeekSeparator ) {
    this.dayOfWeekSeparator = dayOfWeekSeparator;
  }

  /**
   * Same as {@link #setDayOfWeekSeparator(String)}.
   */
  public final void setDayOfWeekSeperator( String dayOfWeekSeparator ) {
    setDayOfWeekSeparator( dayOfWeekSeparator );
  }

  /**
   * Returns the day of week separator
   * 
   * @return The day of week separator
   */
  public final String getDayOfWeekSeparator() {
    return this.dayOfWeekSeparator;
  }

  /**
   * Same as {@link #getDayOfWeekSeparator()}.
   */
  public final String getDayOfWeekSeperator() {
    return getDayOfWeekSeparator();
  }

  /**
   * Sets the day of week separator formula
   * 
   * @param dayOfWeekSeparatorFormula FormulaField
   */
  public final void setDayOfWeekSeparatorFormula( FormulaField dayOfWeekSeparatorFormula ) {
    FormulaField.clearReferences( this.dayOfWeekSeparatorFormula );
    this.dayOfWeekSeparatorFormula = attachFormula( dayOfWeekSeparatorFormula, 1046, "day of week seperator" );
  }

  /**
   * Same as {@link #setDayOfWeekSeparatorFormula(FormulaField)}.
   */
  public final void setDayOfWeekSeperatorFormula( FormulaField dayOfWeekSeperatorFormula ) {
    setDayOfWeekSeparatorFormula( dayOfWeekSeperatorFormula );
  }

  /**
   * Returns the day of week separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getDayOfWeekSeparatorFormula() {
    return this.dayOfWeekSeparatorFormula;
  }

  /**
   * Same as {@link #getDayOfWeekSeparatorFormula()}.
   */
  public final FormulaField getDayOfWeekSeperatorFormula() {
    return getDayOfWeekSeparatorFormula();
  }

  /**
   * Returns the day of week type
   * 
   * @return int
   * @see #setDayOfWeekType(int)
   */
  public final int getDayOfWeekType() {
    return this.dayOfWeekType;
  }

  /**
   * Sets the day of week type
   * 
   * @param dayofWeekType int
   * @see #getDayOfWeekType()
   */
  public final void setDayOfWeekType( int dayofWeekType ) {
    this.dayOfWeekType = dayofWeekType;
  }

  /**
   * Returns the day of week type formula
   * 
   * @return FormulaField
   * @see #setDayOfWeekTypeFormula( FormulaField )
   */
  public final FormulaField getDayOfWeekTypeFormula() {
    return this.dayOfWeekTypeFormula;
  }

  /**
   * Sets the day of week type formula
   * 
   * @param dayOfWeekTypeFormula FormulaField
   */
  public final void setDayOfWeekTypeFormula( FormulaField dayOfWeekTypeFormula ) {
    FormulaField.clearReferences( this.dayOfWeekTypeFormula );
    this.dayOfWeekTypeFormula = attachFormula( dayOfWeekTypeFormula, 1038, "day of week type" );
  }

  /**
   * Returns the date order
   * 
   * @return int
   * @see #setDateOrder(int)
   */
  public final int getDateOrder() {
    return this.dateOrder;
  }

  /**
   * Sets the date order
   * 
   * @param dateOrder int
   * @see #getDateOrder()
   */
  public final void setDateOrder( int dateOrder ) {
    this.dateOrder = dateOrder;
  }

  /**
   * Returns the date order formula
   * 
   * @return FormulaField
   * @see #setDateOrderFormula(FormulaField)
   */
  public final FormulaField getDateOrderFormula() {
    return this.dateOrderFormula;
  }

  /**
   * Sets the date order formula
   * 
   * @param dateOrderFormula FormulaField
   * @see #getDateOrderFormula()
   */
  public final void setDateOrderFormula( FormulaField dateOrderFormula ) {
    FormulaField.clearReferences( this.dateOrderFormula );
    this.dateOrderFormula = attachFormula( dateOrderFormula, 1034, "date order" );
  }

  /**
   * Gets the date prefix separator
   * 
   * @return String The date prefix separator
   */
  public final String getDatePrefixSeparator() {
    return this.datePrefixSeparator;
  }

  /**
   * Same as {@link #getDatePrefixSeparator()}.
   */
  public final String getDatePrefixSeperator() {
    return getDatePrefixSeparator();
  }

  /**
   * Sets the date prefix separator
   * 
   * @param datePrefixSeparator The date prefix separator
   */
  public final void setDatePrefixSeparator( String datePrefixSeparator ) {
    this.datePrefixSeparator = datePrefixSeparator;
  }

  /**
   * Same as {@link #setDatePrefixSeparator(String)}.
   */
  public final void setDatePrefixSeperator( String datePrefixSeparator ) {
    // Stores directly, with the same effect as setDatePrefixSeparator.
    this.datePrefixSeparator = datePrefixSeparator;
  }

  /**
   * Gets the date prefix separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getDatePrefixSeparatorFormula() {
    return this.datePrefixSeparatorFormula;
  }

  /**
   * Same as {@link #getDatePrefixSeparatorFormula()}.
   */
  public final FormulaField getDatePrefixSeperatorFormula() {
    return getDatePrefixSeparatorFormula();
  }

  /**
   * Sets the date prefix separator formula
   * 
   * @param datePrefixSeparatorFormula FormulaField
   */
  public final void setDatePrefixSeparatorFormula( FormulaField datePrefixSeparatorFormula ) {
    FormulaField.clearReferences( this.datePrefixSeparatorFormula );
    // The name "date zero seperator" is the one writeDateProperties uses for the prefix separator,
    // in both the value and the formula element.
    this.datePrefixSeparatorFormula = attachFormula( datePrefixSeparatorFormula, 1042, "date zero seperator" );
  }

  /**
   * Same as {@link #setDatePrefixSeparatorFormula(FormulaField)}.
   */
  public final void setDatePrefixSeperatorFormula( FormulaField datePrefixSeperator ) {
    setDatePrefixSeparatorFormula( datePrefixSeperator );
  }

  /**
   * Gets the first date separator
   * 
   * @return String The first date separator
   */
  public final String getDateFirstSeparator() {
    return this.dateFirstSeparator;
  }

  /**
   * Same as {@link #getDateFirstSeparator()}.
   */
  public final String getDateFirstSeperator() {
    return getDateFirstSeparator();
  }

  /**
   * Sets the first date separator
   * 
   * @param dateFirstSeparator The first date separator
   */
  public final void setDateFirstSeparator( String dateFirstSeparator ) {
    this.dateFirstSeparator = dateFirstSeparator;
  }

  /**
   * Same as {@link #setDateFirstSeparator(String)}.
   */
  public final void setDateFirstSeperator( String dateFirstSeperator ) {
    setDateFirstSeparator( dateFirstSeperator );
  }

  /**
   * Gets the first date separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getDateFirstSeparatorFormula() {
    return this.dateFirstSeparatorFormula;
  }

  /**
   * Same as {@link #getDateFirstSeparatorFormula()}.
   */
  public final FormulaField getDateFirstSeperatorFormula() {
    return getDateFirstSeparatorFormula();
  }

  /**
   * Sets the first date separator formula
   * 
   * @param dateFirstSeparatorFormula
   */
  public final void setDateFirstSeparatorFormula( FormulaField dateFirstSeparatorFormula ) {
    FormulaField.clearReferences( this.dateFirstSeparatorFormula );
    this.dateFirstSeparatorFormula = attachFormula( dateFirstSeparatorFormula, 1043, "date first seperator" );
  }

  /**
   * Same as {@link #setDateFirstSeparatorFormula(FormulaField)}.
   */
  public final void setDateFirstSeperatorFormula( FormulaField dateFirstSeperatorFormula ) {
    setDateFirstSeparatorFormula( dateFirstSeperatorFormula );
  }

  /**
   * Gets the second date separator
   * 
   * @return String The second date separator
   */
  public final String getDateSecondSeparator() {
    return dateSecondSeparator;
  }

  /**
   * Same as {@link #getDateSecondSeparator()}.
   */
  public final String getDateSecondSeperator() {
    return getDateSecondSeparator();
  }

  /**
   * Sets the second date separator
   * 
   * @param dateSecondSeparator The second date separator
   */
  public final void setDateSecondSeparator( String dateSecondSeparator ) {
    this.dateSecondSeparator = dateSecondSeparator;
  }

  /**
   * Same as {@link #setDateSecondSeparator(String)}.
   */
  public final void setDateSecondSeperator( String dateSecondSeperator ) {
    setDateSecondSeparator( dateSecondSeperator );
  }

  /**
   * Gets the second date separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getDateSecondSeparatorFormula() {
    return this.dateSecondSeparatorFormula;
  }

  /**
   * Same as {@link #getDateSecondSeparatorFormula()}.
   */
  public final FormulaField getDateSecondSeperatorFormula() {
    return getDateSecondSeparatorFormula();
  }

  /**
   * Sets the second date separator formula
   * 
   * @param dateSecondSeparatorFormula FormulaField
   */
  public final void setDateSecondSeparatorFormula( FormulaField dateSecondSeparatorFormula ) {
    FormulaField.clearReferences( this.dateSecondSeparatorFormula );
    this.dateSecondSeparatorFormula = attachFormula( dateSecondSeparatorFormula, 1044, "date second seperator" );
  }

  /**
   * Same as {@link #setDateSecondSeparatorFormula(FormulaField)}.
   */
  public final void setDateSecondSeperatorFormula( FormulaField dateSecondSeperatorFormula ) {
    setDateSecondSeparatorFormula( dateSecondSeperatorFormula );
  }

  /**
   * Gets the date suffix separator
   * 
   * @return String The date suffix separator
   */
  public final String getDateSuffixSeparator() {
    return dateSuffixSeparator;
  }

  /**
   * Same as {@link #getDateSuffixSeparator()}.
   */
  public final String getDateSuffixSeperator() {
    return getDateSuffixSeparator();
  }

  /**
   * Sets the date suffix separator
   * 
   * @param dateSuffixSeparator The date suffix separator
   */
  public final void setDateSuffixSeparator( String dateSuffixSeparator ) {
    this.dateSuffixSeparator = dateSuffixSeparator;
  }

  /**
   * Same as {@link #setDateSuffixSeparator(String)}.
   */
  public final void setDateSuffixSeperator( String dateSuffixSeperator ) {
    setDateSuffixSeparator( dateSuffixSeperator );
  }

  /**
   * Gets the date suffix separator formula
   * 
   * @return FormulaField
   */
  public final FormulaField getDateSuffixSeparatorFormula() {
    return this.dateSuffixSeparatorFormula;
  }

  /**
   * Same as {@link #getDateSuffixSeparatorFormula()}.
   */
  public final FormulaField getDateSuffixSeperatorFormula() {
    return getDateSuffixSeparatorFormula();
  }

  /**
   * Sets the date suffix separator formula
   * 
   * @param dateSuffixSeparatorFormula FormulaField
   */
  public final void setDateSuffixSeparatorFormula( FormulaField dateSuffixSeparatorFormula ) {
    FormulaField.clearReferences( this.dateSuffixSeparatorFormula );
    // The suffix separator is written under the name "date third seperator", matching
    // writeDateProperties.
    this.dateSuffixSeparatorFormula = attachFormula( dateSuffixSeparatorFormula, 1045, "date third seperator" );
  }

  /**
   * Same as {@link #setDateSuffixSeparatorFormula(FormulaField)}.
   */
  public final void setDateSuffixSeperatorFormula( FormulaField dateSuffixSeperatorFormula ) {
    setDateSuffixSeparatorFormula( dateSuffixSeperatorFormula );
  }

  // Date Time Format Properties

  /**
   * Returns the order of the datetime
   * 
   * @return int
   * @see #setDateTimeOrder( int )
   */
  public final int getDateTimeOrder() {
    return this.dateTimeOrder;
  }

  /**
   * Sets the order of the datetime
   * 
   * @param dateTimeOrder int
   * @see #getDateTimeOrder()
   */
  public final void setDateTimeOrder( int dateTimeOrder ) {
    this.dateTimeOrder = dateTimeOrder;
  }

  /**
   * Returns the order of the date time formula
   * 
   * @return FormulaField
   * @see #setDateTimeOrderFormula( FormulaField )
   */
  public final FormulaField getDateTimeOrderFormula() {
    return this.dateTimeOrderFormula;
  }

  /**
   * Sets the order of the date time formula
   * 
   * @param dateTimeOrderFormula FormulaField
   * @see #getDateTimeOrderFormula()
   */
  public final void setDateTimeOrderFormula( FormulaField dateTimeOrderFormula ) {
    FormulaField.clearReferences( this.dateTimeOrderFormula );
    this.dateTimeOrderFormula = attachFormula( dateTimeOrderFormula, 1058, "date time order" );
  }

  /**
   * Sets the separator between date and time in a date-time value
   * 
   * @param dateTimeSeparator String
   * @see #getDateTimeSeparator()
   */
  public final void setDateTimeSeparator( String dateTimeSeparator ) {
    this.dateTimeSeparator = dateTimeSeparator;
  }

  /**
   * Same as {@link #setDateTimeSeparator(String)}.
   */
  public final void setDateTimeSeperator( String dateTimeSeperator ) {
    setDateTimeSeparator( dateTimeSeperator );
  }

  /**
   * Gets the separator placed between the date and time in a date-time value
   * 
   * @return String
   * @see #setDateTimeSeparator(String)
   */
  public final String getDateTimeSeparator() {
    return dateTimeSeparator;
  }

  /**
   * Same as {@link #getDateTimeSeparator()}.
   */
  public final String getDateTimeSeperator() {
    return getDateTimeSeparator();
  }

  /**
   * Sets the separator formula between date and time in a date-time value
   * 
   * @param dateTimeSeparatorFormula FormulaField
   * @see #getDateTimeSeparatorFormula()
   */
  public final void setDateTimeSeparatorFormula( FormulaField dateTimeSeparatorFormula ) {
    FormulaField.clearReferences( this.dateTimeSeparatorFormula );
    this.dateTimeSeparatorFormula = attachFormula( dateTimeSeparatorFormula, 1059, "date time seperator" );
  }

  /**
   * Same as {@link #setDateTimeSeparatorFormula(FormulaField)}.
   */
  public final void setDateTimeSeperatorFormula( FormulaField dateTimeSeperatorFormula ) {
    setDateTimeSeparatorFormula( dateTimeSeperatorFormula );
  }

  /**
   * Gets the separator formula placed between the date and time in a date-time value
   * 
   * @return FormulaField
   * @see #setDateTimeSeparatorFormula( FormulaField )
   */
  public final FormulaField getDateTimeSeparatorFormula() {
    return this.dateTimeSeparatorFormula;
  }

  /**
   * Same as {@link #getDateTimeSeparatorFormula()}.
   */
  public final FormulaField getDateTimeSeperatorFormula() {
    return getDateTimeSeparatorFormula();
  }

  // Boolean Properties

  /**
   * Gets the boolean format output type for this field.
   * 
   * @return int The type of the documents property for booleans
   * @see #setBooleanFormatOutputType(int)
   */
  public final int getBooleanFormatOutputType() {
    return this.booleanFormatOutputType;
  }

  /**
   * Sets the type of the boolean format.
   * 
   * @param booleanFormatOutputType The type of the document's property for boolean value
   * @see #getBooleanFormatOutputType()
   * @see #setBooleanFormatOutputTypeFormula( FormulaField )
   */
  public final void setBooleanFormatOutputType( int booleanFormatOutputType ) {
    this.booleanFormatOutputType = booleanFormatOutputType;
  }

  /**
   * Sets the formula for the type of boolean format for this field.
   * 
   * @param booleanTypeFormula The formula for the boolean output type
   * @see #setBooleanFormatOutputType( int )
   */
  public final void setBooleanFormatOutputTypeFormula( FormulaField booleanTypeFormula ) {
    FormulaField.clearReferences( this.booleanFormatOutputTypeFormula );
    this.booleanFormatOutputTypeFormula = attachFormula( booleanTypeFormula, 1060, "boolean output type" );
  }

  /**
   * Gets the boolean formula for this field.
   * 
   * @return FormulaField The formula object for this field
   * @see #getBooleanFormatOutputType()
   * @see #setBooleanFormatOutputTypeFormula( FormulaField )
   */
  public final FormulaField getBooleanFormatTypeFormula() {
    return booleanFormatOutputTypeFormula;
  }

  /**
   * Sets the currency symbol
   * 
   * @param currencySymbol The currency symbol
   * @see #getCurrencySymbol()
   */
  public final void setCurrencySymbol( String currencySymbol ) {
    this.currencySymbol = currencySymbol;
  }

  /**
   * Gets the currency symbol
   * 
   * @return The currency symbol
   * @see #setCurrencySymbol( String )
   */
  public final String getCurrencySymbol() {
    return this.currencySymbol;
  }

  /**
   * Sets the currency symbol formula
   * 
   * @param currencySymbolFormula The currency symbol formula
   * @see #getCurrencySymbolFormula()
   */
  public final void setCurrencySymbolFormula( FormulaField currencySymbolFormula ) {
    FormulaField.clearReferences( this.currencySymbolFormula );
    this.currencySymbolFormula = attachFormula( currencySymbolFormula, 1030, "currency symbol" );
  }

  /**
   * Gets the currency symbol formula
   * 
   * @return FormulaField The currency symbol formula object for this field
   * @see #setCurrencySymbolFormula( FormulaField )
   */
  public final FormulaField getCurrencySymbolFormula() {
    return this.currencySymbolFormula;
  }

  /**
   * Sets the currency symbol type
   * 
   * @param currencySymbolType the currency symbol type
   * @see #getCurrencySymbolType()
   */
  public final void setCurrencySymbolType( int currencySymbolType ) {
    this.currencySymbolType = currencySymbolType;
  }

  /**
   * Gets the currency symbol type
   * 
   * @return The currency symbol type
   * @see #setCurrencySymbolType( int )
   */
  public final int getCurrencySymbolType() {
    return this.currencySymbolType;
  }

  /**
   * Sets the currency symbol type formula
   * 
   * @param currencySymbolTypeFormula FormulaField
   */
  public final void setCurrencySymbolTypeFormula( FormulaField currencySymbolTypeFormula ) {
    FormulaField.clearReferences( this.currencySymbolTypeFormula );
    this.currencySymbolTypeFormula = attachFormula( currencySymbolTypeFormula, 1025, "currency symbol type" );
  }

  /**
   * Gets the currency symbol type formula
   * 
   * @return FormulaField The currency symbol type formula object for this field
   */
  public final FormulaField getCurrencySymbolTypeFormula() {
    return this.currencySymbolTypeFormula;
  }

  /**
   * @param useOneCurrencySymbolPerPage True to use only one currency symbol
   * @see #getUseOneCurrencySymbolPerPage()
   */
  public final void setUseOneCurrencySymbolPerPage( boolean useOneCurrencySymbolPerPage ) {
    this.useOneCurrencySymbolPerPage = useOneCurrencySymbolPerPage;
  }

  /**
   * @return True if only one currency symbol should be used. Default is false.
   * @see #setUseOneCurrencySymbolPerPage( boolean )
   */
  public final boolean getUseOneCurrencySymbolPerPage() {
    return useOneCurrencySymbolPerPage;
  }

  /**
   * Sets the one currency symbol formula
   * 
   * @param useOneCurrencySymbolPerPageFormula FormulaField
   * @see #getUseOneCurrencySymbolPerPage()
   */
  public final void setUseOneCurrencySymbolPerPageFormula( FormulaField useOneCurrencySymbolPerPageFormula ) {
    FormulaField.clearReferences( this.useOneCurrencySymbolPerPageFormula );
    this.useOneCurrencySymbolPerPageFormula = attachFormula( useOneCurrencySymbolPerPageFormula, 1026, "use one currency symbol per page" );
  }

  /**
   * Gets the one currency symbol formula
   * 
   * @return the true/false formula property
   */
  public final FormulaField getUseOneCurrencySymbolPerPageFormula() {
    return this.useOneCurrencySymbolPerPageFormula;
  }

  /**
   * Sets the position of the currency symbol
   * 
   * @param currencyPosition the position of the currency symbol
   * @see #getCurrencyPosition()
   */
  public final void setCurrencyPosition( int currencyPosition ) {
    this.currencyPosition = currencyPosition;
  }

  /**
   * Gets the position of the currency symbol
   * 
   * @return The position of the currency symbol
   * @see #setCurrencyPosition( int )
   */
  public final int getCurrencyPosition() {
    return this.currencyPosition;
  }

  /**
   * Sets the currency position formula
   * 
   * @param currencyPositionFormula FormulaField
   * @see #getCurrencyPositionFormula()
   * @see #setCurrencyPosition( int )
   */
  public final void setCurrencyPositionFormula( FormulaField currencyPositionFormula ) {
    FormulaField.clearReferences( this.currencyPositionFormula );
    this.currencyPositionFormula = attachFormula( currencyPositionFormula, 1027, "currency position" );
  }

  /**
   * @return FormulaField the currency position formula
   * @see #setCurrencyPositionFormula( FormulaField )
   */
  public final FormulaField getCurrencyPositionFormula() {
    return this.currencyPositionFormula;
  }

  /**
   * Sets the number of decimal places
   * 
   * @param nDecimalPlaces the number of decimal places
   * @see #getNDecimalPlaces()
   */
  public final void setNDecimalPlaces( int nDecimalPlaces ) {
    this.nDecimalPlaces = nDecimalPlaces;
  }

  /**
   * Gets the number of decimal places
   * 
   * @return the number of decimal places
   * @see #setNDecimalPlaces( int )
   */
  public final int getNDecimalPlaces() {
    return nDecimalPlaces;
  }

  /**
   * Gets the number of decimal places formula
   * 
   * @return FormulaField The number of decimal places
   */
  public final FormulaField getNDecimalPlacesFormula() {
    return this.nDecimalPlacesFormula;
  }

  /**
   * Sets the number of decimal places formula
   * 
   * @param nDecimalPlacesFormula The number of decimal places formula
   * @see #getNDecimalPlacesFormula()
   */
  public final void setNDecimalPlacesFormula( FormulaField nDecimalPlacesFormula ) {
    FormulaField.clearReferences( this.nDecimalPlacesFormula );
    this.nDecimalPlacesFormula = attachFormula( nDecimalPlacesFormula, 1023, "n decimal places" );
  }

  /**
   * Gets the symbol used to delimit the decimal part of the number
   * 
   * @return String the symbol used as a decimal delimiter
   * @see #setDecimalSeparatorSymbol( String )
   */
  public final String getDecimalSeparatorSymbol() {
    return decimalSeparatorSymbol;
  }

  /**
   * Same as {@link #getDecimalSeparatorSymbol()}.
   */
  public final String getDecimalSeperatorsSymbol() {
    return getDecimalSeparatorSymbol();
  }

  /**
   * Sets the symbol used to delimit the decimal part of a number
   * 
   * @param decimalSeperatorsSymbol The symbol for decimal part
   * @see #setThousandsSeparatorSymbol( String )
   */
  public final void setDecimalSeparatorSymbol( String decimalSeperatorsSymbol ) {
    this.decimalSeparatorSymbol = decimalSeperatorsSymbol;
  }

  /**
   * Same as {@link #setDecimalSeparatorSymbol(String)}.
   */
  public final void setDecimalSeperatorsSymbol( String decimalSeperatorsSymbol ) {
    setDecimalSeparatorSymbol( decimalSeperatorsSymbol );
  }

  /**
   * Same as {@link #setDecimalSeparatorSymbolFormula(FormulaField)}.
   * 
   * @param decimalSeperatorsSymbolFormula The symbol for the decimal part
   * @see #getDecimalSeperatorsSymbolFormula()
   */
  public final void setDecimalSeperatorsSymbolFormula( FormulaField decimalSeperatorsSymbolFormula ) {
    setDecimalSeparatorSymbolFormula( decimalSeperatorsSymbolFormula );
  }

  /**
   * Gets the decimal separator symbol formula.
   * 
   * @see #setDecimalSeparatorSymbolFormula(FormulaField)
   */
  public final FormulaField getDecimalSeparatorSymbolFormula() {
    return this.decimalSeparatorSymbolFormula;
  }

  /**
   * Same as {@link #getDecimalSeparatorSymbolFormula()}.
   */
  public final FormulaField getDecimalSeperatorsSymbolFormula() {
    return getDecimalSeparatorSymbolFormula();
  }

  /**
   * Sets the decimal separator symbol formula.
   * 
   * @param decimalSeparatorSymbolFormula formula
   * @see #getDecimalSeparatorSymbolFormula()
   */
  public final void setDecimalSeparatorSymbolFormula( FormulaField decimalSeparatorSymbolFormula ) {
    FormulaField.clearReferences( this.decimalSeparatorSymbolFormula );
    this.decimalSeparatorSymbolFormula = attachFormula( decimalSeparatorSymbolFormula, 1029, "decimal seperators symbol" );
  }

  /**
   * Same as {@link #isReverseSignForDisplay()}.
   * 
   * @see #setReverseSignForDisplay(boolean)
   */
  public final boolean getReverseSignForDisplay() {
    return isReverseSignForDisplay();
  }

  /**
   * returns true if the positive values are shown as negative and vice versa.
   * 
   * @return true if this value should be reversed
   * @see #setReverseSignForDisplay(boolean)
   */
  public final boolean isReverseSignForDisplay() {
    return this.reverseSignForDisplay;
  }

  /**
   * @see #getReverseSignForDisplay()
   */
  public final void setReverseSignForDisplay( boolean reverseSignForDisplay ) {
    this.reverseSignForDisplay = reverseSignForDisplay;
  }

  /**
   * @see #setReverseSignForDisplayFormula( FormulaField )
   */
  public final FormulaField getReverseSignForDisplayFormula() {
    return this.reverseSignForDisplayFormula;
  }

  /**
   * @see #getReverseSignForDisplayFormula()
   */
  public final void setReverseSignForDisplayFormula( FormulaField reverseSignForDisplayFormula ) {
    FormulaField.clearReferences( this.reverseSignForDisplayFormula );
    this.reverseSignForDisplayFormula = attachFormula( reverseSignForDisplayFormula, 1032, "use reverse sign for display" );
  }

  /**
   * Specifies if the default system format must be applied to this field
   * 
   * @param useSystemDefaultFormat The boolean expression
   * @see #setUseSystemDefaultFormatFormula( FormulaField )
   */
  public final void setUseSystemDefaultFormat( boolean useSystemDefaultFormat ) {
    this.useSystemDefaultFormat = useSystemDefaultFormat;
  }

  /**
   * Returns true if the default system format must be applied to this field
   * 
   * @return true The current system format will be applied, otherwise the format will be not applied
   */
  public final boolean getUseSystemDefaultFormat() {
    return this.useSystemDefaultFormat;
  }

  /**
   * Sets a formula to specify if the default system format must be applied to this field
   * 
   * @param useSystemDefaultFormatFormula A boolean formula
   * @see #getUseSystemDefaultFormatFormula()
   */
  public final void setUseSystemDefaultFormatFormula( FormulaField useSystemDefaultFormatFormula ) {
    FormulaField.clearReferences( this.useSystemDefaultFormatFormula );
    // Id 1018 is the one shared by the number, date and time blocks through
    // appendCommonProperties.
    this.useSystemDefaultFormatFormula = attachFormula( useSystemDefaultFormatFormula, 1018, "use system default format" );
  }

  /**
   * Gets a formula that returns true if the default system format must be applied to this field, false otherwise
   * 
   * @return The formula object that specifies if the default format must be used
   * @see #setUseSystemDefaultFormatFormula( FormulaField )
   */
  public final FormulaField getUseSystemDefaultFormatFormula() {
    return this.useSystemDefaultFormatFormula;
  }

  /**
   * Sets whether zero values should be suppressed
   * 
   * @param suppressIfZero Suppress zero values?
   * @see #getSuppressIfZero()
   * @see #setSuppressIfZeroFormula( FormulaField )
   */
  public final void setSuppressIfZero( boolean suppressIfZero ) {
    this.suppressIfZero = suppressIfZero;
  }

  /**
   * Gets whether zero values should be suppressed
   * 
   * @return true if zero values should be suppressed
   * @see #setSuppressIfZero( boolean )
   */
  public final boolean getSuppressIfZero() {
    return this.suppressIfZero;
  }

  /**
   * Sets the suppress if zero formula
   * 
   * @param suppressIfZeroFormula The zero suppression formula
   * @see #getSuppressIfZeroFormula()
   */
  public final void setSuppressIfZeroFormula( FormulaField suppressIfZeroFormula ) {
    FormulaField.clearReferences( this.suppressIfZeroFormula );
    this.suppressIfZeroFormula = attachFormula( suppressIfZeroFormula, 1019, "suppress if zero" );
  }

  /**
   * Gets the suppress if zero formula
   * 
   * @return The formula object for supressing zero values on this field
   * @see #setSuppressIfZeroFormula( FormulaField )
   */
  public final FormulaField getSuppressIfZeroFormula() {
    return this.suppressIfZeroFormula;
  }

  /**
   * Sets whether to use a thousands separator
   * 
   * @param useThousandsSeparator Use the thousands separator
   */
  public final void setUseThousandsSeparator( boolean useThousandsSeparator ) {
    this.useThousandsSeparator = useThousandsSeparator;
  }

  /**
   * Same as {@link #setUseThousandsSeparator(boolean)}.
   */
  public final void setUseThousandSeperators( boolean useThousandSeparators ) {
    setUseThousandsSeparator( useThousandSeparators );
  }

  /**
   * Gets whether to use a thousands separator
   * 
   * @return true if the thousands separator is used
   */
  public final boolean getUseThousandsSeparator() {
    return this.useThousandsSeparator;
  }

  /**
   * Same as {@link #getUseThousandsSeparator()}.
   */
  public final boolean getUseThousandSeperators() {
    return getUseThousandsSeparator();
  }

  /**
   * Sets the use thousands separator formula
   * 
   * @param useThousandsSeparatorFormula The thousands separator formula
   */
  public final void setUseThousandsSeparatorFormula( FormulaField useThousandsSeparatorFormula ) {
    FormulaField.clearReferences( this.useThousandsSeparatorFormula );
    this.useThousandsSeparatorFormula = attachFormula( useThousandsSeparatorFormula, 1021, "use thousand seperators" );
  }

  /**
   * Same as {@link #setUseThousandsSeparatorFormula(FormulaField)}.
   */
  public final void setUseThousandSeperatorsFormula( FormulaField useThousandSeperatorsFormula ) {
    setUseThousandsSeparatorFormula( useThousandSeperatorsFormula );
  }

  /**
   * Gets the formula of thousand separator
   * 
   * @return FormulaField The formula of thousand separator
   */
  public final FormulaField getUseThousandsSeparatorFormula() {
    return this.useThousandsSeparatorFormula;
  }

  /**
   * Same as {@link #getUseThousandsSeparatorFormula()}.
   */
  public final FormulaField getUseThousandSeperatorsFormula() {
    return this.getUseThousandsSeparatorFormula();
  }

  /**
   * Sets the thousands separator symbol
   * 
   * @param thousandSeperatorsSymbol The symbol for thousands separator
   * @see #setDecimalSeparatorSymbol( String )
   */
  public final void setThousandsSeparatorSymbol( String thousandSeperatorsSymbol ) {
    this.thousandsSeparatorSymbol = thousandSeperatorsSymbol;
  }

  /**
   * Same as {@link #setThousandsSeparatorSymbol(String)}.
   */
  public final void setThousandSeperatorsSymbol( String thousandSeperatorsSymbol ) {
    setThousandsSeparatorSymbol( thousandSeperatorsSymbol );
  }

  /**
   * Gets the thousands separator symbol
   * 
   * @return The thousands separator symbol
   * @see #getDecimalSeparatorSymbol()
   */
  public final String getThousandsSeparatorSymbol() {
    return this.thousandsSeparatorSymbol;
  }

  /**
   * Same as {@link #getThousandsSeparatorSymbol()}.
   */
  public final String getThousandSeperatorsSymbol() {
    return this.getThousandsSeparatorSymbol();
  }

  /**
   * Sets the thousands separator symbol formula
   * 
   * @param thousandSeperatorsSymbolFormula The thousands separator symbol formula
   * @see #getThousandSeperatorsSymbolFormula()
   */
  public final void setThousandsSeparatorSymbolFormula( FormulaField thousandSeperatorsSymbolFormula ) {
    FormulaField.clearReferences( this.thousandsSeparatorSymbolFormula );
    this.thousandsSeparatorSymbolFormula = this.attachFormula( thousandSeperatorsSymbolFormula, 1028, "thousand seperators symbol" );
  }

  /**
   * Same as {@link #setThousandsSeparatorSymbolFormula(FormulaField)}.
   */
  public final void setThousandSeperatorsSymbolFormula( FormulaField thousandSeperatorsSymbolFormula ) {
    setThousandsSeparatorSymbolFormula( thousandSeperatorsSymbolFormula );
  }

  /**
   * Gets the thousands separator symbol formula
   * 
   * @return The thousands separator symbol formula
   * @see #setThousandSeperatorsSymbolFormula( FormulaField )
   */
  public final FormulaField getThousandsSeparatorSymbolFormula() {
    return this.thousandsSeparatorSymbolFormula;
  }

  /**
   * Same as {@link #getThousandsSeparatorSymbolFormula()}.
   */
  public final FormulaField getThousandSeperatorsSymbolFormula() {
    return this.getThousandsSeparatorSymbolFormula();
  }

  /**
   * Sets the rounding type from a number of rounding digits; the rounding type is the digits plus 11.
   * 
   * @param roundingDigits number of rounding digits
   */
  public final void setRoundingDigits( int roundingDigits ) {
    // For example, 2 digits give rounding type 13 and 0 digits give 11. getRoundingDigits is the
    // exact inverse.
    this.roundingType = roundingDigits + 11;
  }

  /**
   * Gets the number of rounding digits, the rounding type minus 11.
   */
  public final int getRoundingDigits() {
    // With the default rounding type 9 this returns -2, so a negative digit count is a normal
    // result.
    return roundingType - 11;
  }

  /**
   * Sets the rounding type
   * 
   * @param roundingType Type of rounding
   * @see #getRoundingType()
   */
  public final void setRoundingType( int roundingType ) {
    this.roundingType = roundingType;
  }

  /**
   * Gets the rounding type
   * 
   * @see #setRoundingType( int )
   */
  public final int getRoundingType() {
    return roundingType;
  }

  /**
   * @see #getRoundingTypeFormula()
   */
  public final void setRoundingTypeFormula( FormulaField roundingTypeFormula ) {
    FormulaField.clearReferences( this.roundingTypeFormula );
    this.roundingTypeFormula = attachFormula( roundingTypeFormula, 1024, "rounding type" );
  }

  /**
   * @see #setRoundingTypeFormula( FormulaField )
   */
  public final FormulaField getRoundingTypeFormula() {
    return this.roundingTypeFormula;
  }

  /**
   * Sets the rounding mode.
   * 
   * @param roundingMode default mode is 6
   * @see #getRoundingMode()
   */
  public final void setRoundingMode( int roundingMode ) {
    this.roundingMode = roundingMode;
  }

  /**
   * Gets the rounding mode.
   *
   * @return int
   */
  public final int getRoundingMode() {
    return roundingMode;
  }

  /**
   * Sets the rounding mode formula.
   * 
   * @param roundingModeFormula FormulaField
   * @see #getRoundingModeFormula()
   */
  public final void setRoundingModeFormula( FormulaField roundingModeFormula ) {
    FormulaField.clearReferences( this.roundingModeFormula );
    this.roundingModeFormula = attachFormula( roundingModeFormula, 2024, "rounding mode" );
  }

  /**
   * Gets the rounding mode formula.
   * 
   * @return FormulaField
   * @see #setRoundingModeFormula( FormulaField )
   */
  public final FormulaField getRoundingModeFormula() {
    return this.roundingModeFormula;
  }

  /**
   * Sets the negative number type
   * 
   * @param negativeType
   * @see #getNegativeType()
   */
  public final void setNegativeType( int negativeType ) {
    this.negativeType = negativeType;
  }

  /**
   * @see #setNegativeType(int)
   */
  public final int getNegativeType() {
    return this.negativeType;
  }

  /**
   * @see #getNegativeTypeFormula()
   */
  public final void setNegativeTypeFormula( FormulaField negativeTypeFormula ) {
    FormulaField.clearReferences( this.negativeTypeFormula );
    this.negativeTypeFormula = attachFormula( negativeTypeFormula, 1020, "negative type" );
  }

  /**
   * @see #setNegativeTypeFormula( FormulaField )
   */
  public final FormulaField getNegativeTypeFormula() {
    return this.negativeTypeFormula;
  }

  /**
   * Sets whether to print leading zeros
   * 
   * @param printLeadingZeros TRUE for leading zeros
   */
  public final void setUseLeadingZero( boolean printLeadingZeros ) {
    this.useLeadingZero = printLeadingZeros;
  }

  /**
   * Gets whether to print leading zeros
   * 
   * @return TRUE for leading zeros
   */
  public final boolean getUseLeadingZero() {
    return this.useLeadingZero;
  }

  /**
   * Sets whether to print leading zeros formula
   * 
   * @param printLeadingZerosFormula Formula to specify whether leading zeros should be printed
   */
  public final void setUseLeadingZeroFormula( FormulaField printLeadingZerosFormula ) {
    FormulaField.clearReferences( this.useLeadingZeroFormula );
    this.useLeadingZeroFormula = attachFormula( printLeadingZerosFormula, 1022, "use leading zero" );
  }

  /**
   * @see #setUseLeadingZeroFormula( FormulaField )
   * @return FormulaField
   */
  public final FormulaField getUseLeadingZeroFormula() {
    return this.useLeadingZeroFormula;
  }

  /**
   * Sets the value that is printed when zero value of this field. "&lt;Default Format&gt;" resets it.
   * 
   * @param zeroValueString The zero value string
   */
  public final void setZeroValueString( String zeroValueString ) {
    // "<Default Format>" and null both mean no zero value string and are stored as null. Any other
    // text, including "", is stored as given.
    if ( zeroValueString != null && zeroValueString.equals( "<Default Format>" ) ) {
      this.zeroValueString = null;
    } else {
      this.zeroValueString = zeroValueString;
    }
  }

  /**
   * Gets the value that is printed when zero value of this field
   * 
   * @return The zero value string, "<Default Format>" if no zero value string was set by the user
   */
  public final String getZeroValueString() {
    // Never returns null. An unset value reads back as the sentinel, so passing the result to
    // setZeroValueString restores the same state.
    if ( zeroValueString == null ) {
      return "<Default Format>";
    }
    return zeroValueString;
  }

  /**
   * Sets the numeral language
   * 
   * @param numeralLanguage The new numeral language
   */
  public final void setNumeralLanguage( int numeralLanguage ) {
    this.numeralLanguage = numeralLanguage;
  }

  /**
   * Gets the numeral language
   * 
   * @return The numeral language
   */
  public final int getNumeralLanguage() {
    return this.numeralLanguage;
  }

  /**
   * Sets whether to allow field clipping
   * 
   * @param allowFieldClipping Allow field clipping
   * @see #getAllowFieldClipping()
   */
  public final void setAllowFieldClipping( boolean allowFieldClipping ) {
    this.allowFieldClipping = allowFieldClipping;
  }

  /**
   * Gets whether to allow field clipping.
   * 
   * @return TRUE if field clipping is allowed
   * @see #setAllowFieldClipping( boolean )
   */
  public final boolean getAllowFieldClipping() {
    return isAllowFieldClipping();
  }

  /**
   * Same as {@link #getAllowFieldClipping()}.
   * 
   * @return TRUE if field clipping is allowed
   */
  public final boolean isAllowFieldClipping() {
    return this.allowFieldClipping;
  }

  /**
   * Sets the allow field clipping formula
   * 
   * @param allowFieldClippingFormulaType The allow flag formula
   */
  public final void setAllowFieldClippingFormula( FormulaField allowFieldClippingFormulaType ) {
    FormulaField.clearReferences( this.allowFieldClippingFormula );
    this.allowFieldClippingFormula = attachFormula( allowFieldClippingFormulaType, 1031, "allow field clipping" );
  }

  /**
   * Gets the allow field clipping formula
   */
  public final FormulaField getAllowFieldClippingFormula() {
    return this.allowFieldClippingFormula;
  }

  /**
   * @return the currencySeparator
   */
  public final String getCurrencySeparator() {
    return this.currencySeparator;
  }

  /**
   * Sets the currency separator. The currency separator is inserted between the currency symbol and the numeric value of a field.
   * <p>
   * Example: "EUR 12345,00"; the currency separator is the space character between EUR and 12345,00
   * <p>
   * The default currency separator is a space character
   * 
   * @param currencySeparator the currencySeparator to set
   */
  public final void setCurrencySeparator( String currencySeparator ) {
    this.currencySeparator = currencySeparator;
  }

  /**
   * Gets the currency separator formula.
   * 
   * @return the formula for the currency separator
   */
  public final FormulaField getCurrencySeparatorFormula() {
    return this.currencySeparatorFormula;
  }

  /**
   * Sets the currency separator formula. The currency separator is inserted between the currency symbol and the numeric value of a field.
   * 
   * @param currencySeparatorFormula The currency separator formula to set
   */
  public final void setCurrencySeparatorFormula( FormulaField currencySeparatorFormula ) {
    FormulaField.clearReferences( this.currencySeparatorFormula );
    this.currencySeparatorFormula = attachFormula( currencySeparatorFormula, 1303, "currency separator" );
  }

  /**
   * Formats an object in the format used for this field
   * 
   * @param valueObject The object to be formated
   * @return String
   */
  public final String formatElement( Object valueObject ) {
    // An array counts as multiple values. An empty array formats to "", otherwise only element 0
    // is formatted and the rest are ignored. An array inside element 0 is not unwrapped again and
    // ends in String.valueOf.
    if ( valueObject instanceof Object[] ) { // Multiple values
      if ( ( (Object[]) valueObject ).length <= 0 ) {
        return ""; // No data
      }

      // only the first value will be formated
      valueObject = ( (Object[]) valueObject )[0]; // Get the first value
    }

    // java.sql.Time and java.sql.Date both extend java.util.Date, so their branches must stay
    // ahead of the java.util.Date branch. Placed after it, they would be formatted as date-times.
    // java.sql.Timestamp is not caught by either and takes the date-time path.
    if ( valueObject == null ) {
      return ""; // null data
    } else if ( valueObject instanceof Number ) {
      // -0.0 compares equal to 0 but its bit pattern is not 0. It is replaced by +0.0 both for the
      // checks below and for the value passed to the formatter, so a negative zero cannot print
      // with a minus sign. Integer types never take this path and keep their type.
      double dv = ( (Number) valueObject ).doubleValue();
      // replace negative zero by zero
      if ( dv == 0 && Double.doubleToLongBits( dv ) != 0 ) {
        dv = 0.0;
        valueObject = Double.valueOf( dv );
      }

      // Precedence makes this (suppress && zero) || NaN, so NaN always formats to "" whether or
      // not zero suppression is on. The suppress formula is evaluated on every call, outside the
      // format cache.
      if ( resolveSuppressIfZero( report ) && dv == 0 || Double.isNaN( dv ) ) {
        return ""; // Suppress if zero
      }

      return getNumberFormat( report ).format( valueObject );
    } else if ( valueObject instanceof Time ) {
      return getTimeFormat( report ).format( valueObject );
    } else if ( valueObject instanceof Date ) {
      return getDateFormat( report ).format( valueObject );
    } else if ( valueObject instanceof java.util.Date ) {
      // The order decides the layout: 0 is date, separator, time; 1 is time, separator, date; 2 is
      // date only; 3 is time only. With the default separator of two spaces, order 0 gives the
      // date text, two spaces, then the time text. Any other order leaves the switch and ends in
      // String.valueOf, which is Date.toString.
      switch ( resolveDateTimeOrder( report ) ) {
        // For a component of type 36 whose field has data type 12 and a group interval from 0 to
        // 7, only the date part is shown even though this order asks for both. On this path
        // formatField and its group must not be null.
        case 0:
          // for these group settings only the date part is shown
          if ( type == 36 && formatField.dataType == 12 ) {
            switch ( formatField.getGroup().groupInterval ) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
                return getDateFormat( report ).format( valueObject );
            }
          }
          return getDateFormat( report ).format( valueObject ) + resolveDateTimeSeparator( report ) + getTimeFormat( report ).format( valueObject );
        // The same date-only rule as for order 0. The check is repeated because orders 0 and 1
        // differ only in which part comes first.
        case 1:
          // for these group settings only the date part is shown
          if ( type == 36 && formatField.dataType == 12 ) {
            switch ( formatField.getGroup().groupInterval ) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
                return getDateFormat( report ).format( valueObject );
            }
          }
          return getTimeFormat( report ).format( valueObject ) + resolveDateTimeSeparator( report ) + getDateFormat( report ).format( valueObject );
        case 2:
          // Orders 2 and 3 ignore the date-time separator.
          return getDateFormat( report ).format( valueObject );
        case 3:
          return getTimeFormat( report ).format( valueObject );
        default:
          break;
      }
    } else if ( valueObject instanceof byte[] ) {
      // The bytes are decoded with the platform default charset.
      return new String( (byte[]) valueObject );
    } else if ( valueObject instanceof Boolean ) {
      // Output types 0 to 3 are looked up in the report messages, so their text follows the report
      // language. Type 4 writes "1" or "0" literally. Any other type leaves the switch and
      // String.valueOf gives "true" or "false".
      switch ( resolveBooleanOutputType( report ) ) {
        case 0:
          if ( ( (Boolean) valueObject ).booleanValue() ) {
            return report.getMessages().getMsg( "True" );
          } else {
            return report.getMessages().getMsg( "False" );
          }
        case 1:
          if ( ( (Boolean) valueObject ).booleanValue() ) {
            return report.getMessages().getMsg( "T" );
          } else {
            return report.getMessages().getMsg( "F" );
          }
        case 2:
          if ( ( (Boolean) valueObject ).booleanValue() ) {
            return report.getMessages().getMsg( "Yes" );
          } else {
            return report.getMessages().getMsg( "No" );
          }
        case 3:
          if ( ( (Boolean) valueObject ).booleanValue() ) {
            return report.getMessages().getMsg( "Y" );
          } else {
            return report.getMessages().getMsg( "N" );
          }
        case 4:
          if ( ( (Boolean) valueObject ).booleanValue() ) {
            return "1";
          } else {
            return "0";
          }
        default:
          break;
      }
    }
    // Fallback for strings and all other types, including an unknown date-time order or boolean
    // output type.
    return String.valueOf( valueObject );
  }

  /**
   * @return the number format
   * @param reportContext ReportContext
   */
  final Format getNumberFormat( ReportContext reportContext ) {
    // A format type of 0 or below is taken from the referenced field and written into formatField
    // itself. This happens before the cache is checked because both factory calls read
    // formatField.formatType. For the same reason a number format can only be built once a field
    // is set.
    if ( formatField != null && formatField.formatType <= 0 && formatField.getField() != null ) {
      formatField.formatType = formatField.getField().formatType;
    }
    // The state is 0 until the first call and is then fixed. It becomes 1 when none of the number
    // formulas below is attached and 2 otherwise. Nothing here resets it, so a formula attached
    // after the first call does not move state 1 to 2.
    if ( formatCacheState == 0 ) {
      if (
      // Boolean Formulas
           useSystemDefaultFormatFormula == null
           // number formulas
           && suppressIfZeroFormula == null
           && negativeTypeFormula == null && useThousandsSeparatorFormula == null
           && useLeadingZeroFormula == null && nDecimalPlacesFormula == null
           && roundingTypeFormula == null && roundingModeFormula == null
           // currency formulas
           && currencySymbolTypeFormula == null
           && useOneCurrencySymbolPerPageFormula == null
           && currencyPositionFormula == null && thousandsSeparatorSymbolFormula == null
           && decimalSeparatorSymbolFormula == null && currencySymbolFormula == null
           // formula
           && allowFieldClippingFormula == null
           && reverseSignForDisplayFormula == null
           && currencySeparatorFormula == null ) {
        formatCacheState = 1;
      } else {
        formatCacheState = 2;
      }
    }
    // -1 means no numeral language was set on this object, so the one from the report context is
    // used.
    int curNumeralLanguage = ( numeralLanguage == -1 ) ? reportContext.numeralLanguage : numeralLanguage;
    // In state 1 the first format built is returned on every later call, whatever report context
    // is passed. Later changes to stored properties, to the context locale or to the numeral
    // language are not reflected.
    if ( formatCacheState == 1 ) {
      if ( cachedFormat != null ) {
        return cachedFormat;
      } else {
        // Built once from the stored values and the numeral language of the first call's context.
        return cachedFormat = FormatFactory.createNumberFormat( reportContext.numberFormatLocale, useSystemDefaultFormat, suppressIfZero,
            negativeType, useThousandsSeparator, useLeadingZero, nDecimalPlaces, roundingType,
            roundingMode, currencySymbolType, useOneCurrencySymbolPerPage, currencyPosition,
            thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol, currencySeparator,
            formatField.formatType, zeroValueString, reverseSignForDisplay, curNumeralLanguage );
      }
    } else {
      // In state 2 every formula is evaluated for the current record and a new format is built on
      // each call. cachedFormat then only holds the most recently built one.
      boolean useSystemDefaultFormatValue = Element.evalBoolean( reportContext,
          useSystemDefaultFormatFormula, useSystemDefaultFormat, formatField );
      boolean suppressIfZeroValue = Element.evalBoolean( reportContext, suppressIfZeroFormula,
          suppressIfZero, formatField );
      int negativeTypeValue = Element.evalInt( reportContext, negativeTypeFormula, negativeType, formatField );
      boolean useThousandsSeparatorValue = Element.evalBoolean( reportContext,
          useThousandsSeparatorFormula, useThousandsSeparator, formatField );
      boolean useLeadingZeroValue = Element.evalBoolean( reportContext, useLeadingZeroFormula,
          useLeadingZero, formatField );
      int nDecimalPlacesValue = Element.evalInt( reportContext, nDecimalPlacesFormula, nDecimalPlaces,
          formatField );
      // Only the rounding type goes through resolveIntProperty. A rounding type formula yields a
      // signed number that is mapped into the rounding type range, not a rounding type as such.
      int roundingTypeValue = resolveIntProperty( reportContext, roundingTypeFormula, roundingType,
          formatField );
      int roundingModeValue = Element.evalInt( reportContext, roundingModeFormula, roundingMode, formatField );
      int currencySymbolTypeValue = Element.evalInt( reportContext, currencySymbolTypeFormula,
          currencySymbolType, formatField );
      boolean useOneCurrencyPerPageValue = Element.evalBoolean( reportContext,
          useOneCurrencySymbolPerPageFormula, useOneCurrencySymbolPerPage, formatField );
      int currencyPositionValue = Element.evalInt( reportContext, currencyPositionFormula,
          currencyPosition, formatField );
      String thousandsSeparatorValue = Element.evalString( reportContext,
          thousandsSeparatorSymbolFormula, thousandsSeparatorSymbol, formatField );
      String decimalSeparatorValue = Element.evalString( reportContext,
          decimalSeparatorSymbolFormula, decimalSeparatorSymbol, formatField );
      String currencySymbolValue = Element.evalString( reportContext, currencySymbolFormula,
          currencySymbol, formatField );
      String currencySeparatorValue = Element.evalString( reportContext,
          currencySeparatorFormula, currencySeparator, formatField );
      boolean reverseSignValue = Element.evalBoolean( reportContext,
          reverseSignForDisplayFormula, reverseSignForDisplay, formatField );
      return cachedFormat = FormatFactory.createNumberFormat( reportContext.numberFormatLocale,
          useSystemDefaultFormatValue, suppressIfZeroValue, negativeTypeValue,
          useThousandsSeparatorValue, useLeadingZeroValue, nDecimalPlacesValue,
          roundingTypeValue, roundingModeValue, currencySymbolTypeValue,
          useOneCurrencyPerPageValue, currencyPositionValue, thousandsSeparatorValue,
          decimalSeparatorValue, currencySymbolValue, currencySeparatorValue,
          formatField.formatType, zeroValueString, reverseSignValue, curNumeralLanguage );
    }
  }

  /**
   * @return the time format
   * @param reportContext ReportContext
   */
  final DateFormat getTimeFormat( ReportContext reportContext ) {
    // Same caching scheme as getNumberFormat, decided only by the nine time formulas listed here.
    // State 1 builds once and reuses, state 2 rebuilds per call. Number and date formulas do not
    // affect this state.
    if ( timeCacheState == 0 ) {
      if ( timeBaseFormula == null && amPmOrderFormula == null && hourTypeFormula == null
           && minuteTypeFormula == null && secondTypeFormula == null && hourMinuteSeparatorFormula == null && minuteSecondSeparatorFormula == null
           && amStringFormula == null && pmStringFormula == null ) {
        timeCacheState = 1;
      } else {
        timeCacheState = 2;
      }
    }
    // -1 means unset, so the report context's numeral language is used.
    int curNumeralLanguage = ( numeralLanguage == -1 ) ? reportContext.numeralLanguage : numeralLanguage;
    if ( timeCacheState == 1 ) {
      if ( cachedTimeFormat != null ) {
        return cachedTimeFormat;
      } else {
        // Built once from the stored values of the first call.
        return cachedTimeFormat = FormatFactory.createTimeFormat( reportContext.dateFormatLocale,
            useSystemDefaultFormat, timeBase, amPmOrder, hourType, minuteType, secondType,
            hourMinuteSeparator, minuteSecondSeparator, amString, pmString, curNumeralLanguage );
      }
    } else {
      // The system default flag is passed as stored. Its formula is not evaluated for time
      // formats.
      return cachedTimeFormat = FormatFactory.createTimeFormat( reportContext.dateFormatLocale,
          useSystemDefaultFormat, Element.evalInt( reportContext, timeBaseFormula, timeBase, formatField ),
          Element.evalInt( reportContext, amPmOrderFormula, amPmOrder, formatField ),
          Element.evalInt( reportContext, hourTypeFormula, hourType, formatField ),
          Element.evalInt( reportContext, minuteTypeFormula, minuteType, formatField ),
          Element.evalInt( reportContext, secondTypeFormula, secondType, formatField ),
          Element.evalString( reportContext, hourMinuteSeparatorFormula, hourMinuteSeparator, formatField ),
          Element.evalString( reportContext, minuteSecondSeparatorFormula, minuteSecondSeparator, formatField ),
          Element.evalString( reportContext, amStringFormula, amString, formatField ),
          Element.evalString( reportContext, pmStringFormula, pmString, formatField ),
          curNumeralLanguage );
    }
  }

  /**
   * @return the date format
   * @param reportContext ReportContext
   */
  final DateFormat getDateFormat( ReportContext reportContext ) {
    // Same caching scheme, decided only by the fifteen date formulas listed here. The date factory
    // receives no system default flag at all.
    if ( dateCacheState == 0 ) {
      if ( dateOrderFormula == null && yearTypeFormula == null && monthTypeFormula == null
           && dayTypeFormula == null && dayOfWeekTypeFormula == null && dateWindowsDefaultTypeFormula == null
           && dateEraTypeFormula == null && dateCalendarTypeFormula == null && datePrefixSeparatorFormula == null
           && dateFirstSeparatorFormula == null && dateSecondSeparatorFormula == null && dateSuffixSeparatorFormula == null
           && dayOfWeekSeparatorFormula == null && dayOfWeekPositionFormula == null && dayOfWeekEnclosureFormula == null ) {
        dateCacheState = 1;
      } else {
        dateCacheState = 2;
      }
    }
    // -1 means unset, so the report context's numeral language is used.
    int curNumeralLanguage = ( numeralLanguage == -1 ) ? reportContext.numeralLanguage : numeralLanguage;
    if ( dateCacheState == 1 ) {
      if ( cachedDateFormat != null ) {
        return cachedDateFormat;
      } else {
        // Built once from the stored values of the first call.
        return cachedDateFormat = FormatFactory.createDateFormat( reportContext.dateFormatLocale,
            dateOrder, yearType, monthType, dayType, dayOfWeekType, dateWindowsDefaultType, dateEraType,
            dateCalendarType, datePrefixSeparator, dateFirstSeparator, dateSecondSeparator,
            dateSuffixSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure, curNumeralLanguage );
      }
    } else {
      return cachedDateFormat = FormatFactory.createDateFormat( reportContext.dateFormatLocale,
          Element.evalInt( reportContext, dateOrderFormula, dateOrder, formatField ),
          Element.evalInt( reportContext, yearTypeFormula, yearType, formatField ),
          Element.evalInt( reportContext, monthTypeFormula, monthType, formatField ),
          Element.evalInt( reportContext, dayTypeFormula, dayType, formatField ),
          Element.evalInt( reportContext, dayOfWeekTypeFormula, dayOfWeekType, formatField ),
          Element.evalInt( reportContext, dateWindowsDefaultTypeFormula, dateWindowsDefaultType, formatField ),
          Element.evalInt( reportContext, dateEraTypeFormula, dateEraType, formatField ),
          Element.evalInt( reportContext, dateCalendarTypeFormula, dateCalendarType, formatField ),
          Element.evalString( reportContext, datePrefixSeparatorFormula, datePrefixSeparator, formatField ),
          Element.evalString( reportContext, dateFirstSeparatorFormula, dateFirstSeparator, formatField ),
          Element.evalString( reportContext, dateSecondSeparatorFormula, dateSecondSeparator, formatField ),
          Element.evalString( reportContext, dateSuffixSeparatorFormula, dateSuffixSeparator, formatField ),
          Element.evalString( reportContext, dayOfWeekSeparatorFormula, dayOfWeekSeparator, formatField ),
          Element.evalInt( reportContext, dayOfWeekPositionFormula, dayOfWeekPosition, formatField ),
          Element.evalInt( reportContext, dayOfWeekEnclosureFormula, dayOfWeekEnclosure, formatField ), curNumeralLanguage );
    }
  }

  /**
   * Evaluates the rounding type formula; 1000000 marks a formula without result, then the given value is used.
   */
  private static int resolveIntProperty( ReportContext reportContext, FormulaField formula,
                                         int valueFormulaType, Field expressionDataType ) {
    // The sentinel 1000000 is passed as the fallback, so a result equal to it means the formula
    // gave no value. The stored rounding type is then returned without the mapping below. A
    // formula that really yields 1000000 cannot be told apart from one without a result.
    int result = Element.evalInt( reportContext, formula, 1000000, expressionDataType );
    if ( result == 1000000 ) {
      return valueFormulaType;
    }
    // Positive formula results r are mapped to |min(r, 11) - 11|. So 2 becomes 9, 11 becomes 0,
    // and every result above 11 is first clamped to 11 and also becomes 0. Results 1 to 11
    // therefore land in 0 to 10.
    if ( result > 0 ) {
      return Math.abs( Math.min( result, 11 ) - 11 );
    }
    // Zero and negative results map to |r| + 11. So 0 becomes 11 and -3 becomes 14, which is what
    // setRoundingDigits(3) stores. This range (11 and up) never overlaps the 0 to 10 range of the
    // positive branch.
    return Math.abs( result ) + 11;
  }

  /**
   * Evaluated on every call. Zero suppression is not part of any cached format decision here.
   */
  final boolean resolveSuppressIfZero( ReportContext reportContext ) {
    return Element.evalBoolean( reportContext, suppressIfZeroFormula, suppressIfZero, formatField );
  }

  final int resolveDateTimeOrder( ReportContext reportContext ) {
    // Evaluated on every call, outside the date and time caches, so the order can change per
    // record.
    return Element.evalInt( reportContext, dateTimeOrderFormula, dateTimeOrder, formatField );
  }

  /**
   * Evaluated on every call. It defaults to the two-space separator.
   */
  final String resolveDateTimeSeparator( ReportContext reportContext ) {
    return Element.evalString( reportContext, dateTimeSeparatorFormula, dateTimeSeparator, formatField );
  }

  final int resolveBooleanOutputType( ReportContext reportContext ) {
    // Evaluated on every call. Values outside 0 to 4 make formatElement fall back to
    // String.valueOf.
    return Element.evalInt( reportContext, booleanFormatOutputTypeFormula, booleanFormatOutputType, formatField );
  }

  /**
   * Assigns a property from its value in string format
   * 
   * @param attributeId The format's property
   * @param value The new value in string format
   */
  final void setPropertyValue( int attributeId, String value ) {
    // The ids are the attribute ids used by the default tables and attachFormula. Integer
    // properties go through Integer.parseInt and throw NumberFormatException on non-numeric text.
    // Boolean properties go through Boolean.valueOf, so anything but "true" in any letter case
    // becomes false. Unknown ids, which include every date and time id, are ignored without error.
    switch ( attributeId ) {
      case 1020:
        this.negativeType = Integer.parseInt( value );
        break;
      case 1023:
        this.nDecimalPlaces = Integer.parseInt( value );
        break;
      case 1028:
        this.thousandsSeparatorSymbol = value;
        break;
      case 1029:
        this.decimalSeparatorSymbol = value;
        break;
      case 1024:
        this.roundingType = Integer.parseInt( value );
        break;
      case 2024:
        this.roundingMode = Integer.parseInt( value );
        break;
      case 1021:
        this.useThousandsSeparator = Boolean.valueOf( value ).booleanValue();
        break;
      case 1022:
        this.useLeadingZero = Boolean.valueOf( value ).booleanValue();
        break;
      case 1019:
        this.suppressIfZero = Boolean.valueOf( value ).booleanValue();
        break;
      case 1030:
        this.currencySymbol = value;
        break;
      case 1025:
        this.currencySymbolType = Integer.parseInt( value );
        break;
      case 1303:
        this.currencySeparator = value;
        break;
      case 1031:
        this.allowFieldClipping = Boolean.valueOf( value ).booleanValue();
        break;
      case 1018:
        this.useSystemDefaultFormat = Boolean.valueOf( value ).booleanValue();
        break;
      case 1032:
        this.reverseSignForDisplay = Boolean.valueOf( value ).booleanValue();
        break;
      case 1027:
        this.currencyPosition = Integer.parseInt( value );
        break;
      case 1026:
        this.useOneCurrencySymbolPerPage = Boolean.valueOf( value ).booleanValue();
        break;
      case 1033:
        // The same sentinel handling as setZeroValueString. value must not be null here, or equals
        // throws.
        if ( value.equals( "<Default Format>" ) ) {
          zeroValueString = null;
        } else {
          zeroValueString = value;
        }
        break;
    }
  }

  final void assignFormula( FormulaField formulaField ) {
    // Routes a formula to its slot by property type code. Unlike the public setters, the previous
    // formula is replaced without clearReferences or attachFormula, and the format cache state is
    // left as it is. Code 0 selects the date-time order formula, and unlisted codes go to the
    // superclass.
    switch ( formulaField.propertyTypeCode ) {
      case 1010:
        this.manualFormatFormula = formulaField;
        break;
      case 1018:
        this.useSystemDefaultFormatFormula = formulaField;
        break;
      case 1019:
        this.suppressIfZeroFormula = formulaField;
        break;
      case 1032:
        this.reverseSignForDisplayFormula = formulaField;
        break;
      case 1020:
        this.negativeTypeFormula = formulaField;
        break;
      case 1021:
        this.useThousandsSeparatorFormula = formulaField;
        break;
      case 1022:
        this.useLeadingZeroFormula = formulaField;
        break;
      case 1023:
        this.nDecimalPlacesFormula = formulaField;
        break;
      case 1024:
        this.roundingTypeFormula = formulaField;
        break;
      case 2024:
        this.roundingModeFormula = formulaField;
        break;
      case 1031:
        this.allowFieldClippingFormula = formulaField;
        break;
      case 1030:
        this.currencySymbolFormula = formulaField;
        break;
      case 1025:
        this.currencySymbolTypeFormula = formulaField;
        break;
      case 1303:
        this.currencySeparatorFormula = formulaField;
        break;
      case 1027:
        this.currencyPositionFormula = formulaField;
        break;
      case 1026:
        this.useOneCurrencySymbolPerPageFormula = formulaField;
        break;
      case 1028:
        this.thousandsSeparatorSymbolFormula = formulaField;
        break;
      case 1029:
        this.decimalSeparatorSymbolFormula = formulaField;
        break;
      case 1034:
        this.dateOrderFormula = formulaField;
        break;
      case 1043:
        this.dateFirstSeparatorFormula = formulaField;
        break;
      case 1044:
        this.dateSecondSeparatorFormula = formulaField;
        break;
      case 1045:
        this.dateSuffixSeparatorFormula = formulaField;
        break;
      case 1042:
        this.datePrefixSeparatorFormula = formulaField;
        break;
      case 1039:
        this.dateWindowsDefaultTypeFormula = formulaField;
        break;
      case 1037:
        this.dayTypeFormula = formulaField;
        break;
      case 1048:
        this.dayOfWeekEnclosureFormula = formulaField;
        break;
      case 1047:
        this.dayOfWeekPositionFormula = formulaField;
        break;
      case 1038:
        this.dayOfWeekTypeFormula = formulaField;
        break;
      case 1046:
        this.dayOfWeekSeparatorFormula = formulaField;
        break;
      case 1040:
        this.dateEraTypeFormula = formulaField;
        break;
      case 1041:
        this.dateCalendarTypeFormula = formulaField;
        break;
      case 1035:
        this.yearTypeFormula = formulaField;
        break;
      case 1036:
        this.monthTypeFormula = formulaField;
        break;
      case 1049:
        this.timeBaseFormula = formulaField;
        break;
      case 1050:
        this.amPmOrderFormula = formulaField;
        break;
      case 1056:
        this.amStringFormula = formulaField;
        break;
      case 1057:
        this.pmStringFormula = formulaField;
        break;
      case 1054:
        this.hourMinuteSeparatorFormula = formulaField;
        break;
      case 1055:
        this.minuteSecondSeparatorFormula = formulaField;
        break;
      case 1051:
        this.hourTypeFormula = formulaField;
        break;
      case 1052:
        this.minuteTypeFormula = formulaField;
        break;
      case 1053:
        this.secondTypeFormula = formulaField;
        break;
      case 1059:
        this.dateTimeSeparatorFormula = formulaField;
        break;
      case 0:
        this.dateTimeOrderFormula = formulaField;
        break;
      case 1060:
        this.booleanFormatOutputTypeFormula = formulaField;
        break;
      default:
        super.assignFormula( formulaField );
    }

  }

  /**
   * Writes the properties of this field, based on the Field object type
   * 
   * @param writer The output writer object
   * @param level Initial indent level
   */
  final void writeFormatProperties( PrintWriter writer, int level ) {
    // Without a field nothing is written at all, not even properties that differ from their
    // defaults.
    if ( formatField == null ) {
      return; // No need to write if there is no valid object
    }

    // The written blocks depend on the format type: 6 and 7 number, 8 boolean, 9 date, 10 time, 15
    // date, time and date-time, 11 string. Every other type writes all blocks. In that case the
    // common properties are appended in the number, date and time blocks alike, so they can appear
    // up to three times.
    switch ( formatField.formatType ) {
      case 6:
      case 7:
        writeNumberProperties( writer, level );
        return;
      case 8:
        writeBooleanProperties( writer, level );
        return;
      case 9:
        writeDateProperties( writer, level );
        return;
      case 10:
        writeTimeProperties( writer, level );
        return;
      case 15:
        writeDateProperties( writer, level );
        writeTimeProperties( writer, level );
        writeDateTimeProperties( writer, level );
        return;
      case 11:
        writeStringProperties( writer, level );
        return;
      default:
        // Write all properties.
        writeStringProperties( writer, level );
        writeNumberProperties( writer, level );
        writeBooleanProperties( writer, level );
        writeDateProperties( writer, level );
        writeTimeProperties( writer, level );
        writeDateTimeProperties( writer, level );
    }
  }

  /**
   * The comparison uses numberDefaults even when called for the date or time block. All three
   * tables hold TRUE for 1018, so the result is the same. The numeral language is written only
   * when set, since -1 means unset.
   */
  private final void appendCommonProperties( StringBuffer buffer, int level ) {
    // Write only if different from default value.
    if ( !numberDefaults.equalsBoolean( 1018, this.useSystemDefaultFormat ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "use system default format", XmlUtils.booleanToString( this.useSystemDefaultFormat ) );
    }
    if ( this.numeralLanguage != -1 ) {
      XmlUtils.appendAttributeElement( buffer, level, "numeral language", XmlUtils.intToString( this.numeralLanguage ) );
    }
    if ( this.useSystemDefaultFormatFormula != null ) {
      this.useSystemDefaultFormatFormula.appendXml( buffer, level, "use system default format" );
    }
  }

  private final void writeNumberProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    // Child elements are indented one level deeper than the enclosing element tags.
    level++;
    // Write only if different from default value.
    final StringBuffer buffer = new StringBuffer();
    appendCommonProperties( buffer, level );
    if ( !numberDefaults.equalsBoolean( 1019, this.suppressIfZero ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "suppress if zero", XmlUtils.booleanToString( this.suppressIfZero ) );
    }
    if ( !numberDefaults.equalsInt( 1020, this.negativeType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "negative type", XmlUtils.intToString( this.negativeType ) );
    }
    if ( !numberDefaults.equalsBoolean( 1021, this.useThousandsSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "use thousand seperators", XmlUtils.booleanToString( this.useThousandsSeparator ) );
    }
    if ( !numberDefaults.equalsBoolean( 1022, this.useLeadingZero ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "use leading zero", XmlUtils.booleanToString( this.useLeadingZero ) );
    }
    if ( !numberDefaults.equalsInt( 1023, this.nDecimalPlaces ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "n decimal places", XmlUtils.intToString( this.nDecimalPlaces ) );
    }
    if ( !numberDefaults.equalsInt( 1024, this.roundingType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "rounding type", XmlUtils.intToString( this.roundingType ) );
    }
    if ( !numberDefaults.equalsInt( 2024, this.roundingMode ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "rounding mode", XmlUtils.intToString( this.roundingMode ) );
    }
    if ( !numberDefaults.equalsInt( 1025, this.currencySymbolType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "currency symbol type", XmlUtils.intToString( this.currencySymbolType ) );
    }
    if ( !numberDefaults.equalsBoolean( 1026, this.useOneCurrencySymbolPerPage ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "use one currency symbol per page", XmlUtils.booleanToString( this.useOneCurrencySymbolPerPage ) );
    }
    if ( !numberDefaults.equalsInt( 1027, this.currencyPosition ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "currency position", XmlUtils.intToString( this.currencyPosition ) );
    }
    if ( !numberDefaults.equalsString( 1303, currencySeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "currency separator", currencySeparator );
    }

    // always write the symbols
    XmlUtils.appendAttributeElement( buffer, level, "thousand seperators symbol", this.thousandsSeparatorSymbol );
    // The three symbols are written even when they match the defaults. Those defaults come from
    // the locale of the JVM that writes, so they are not fixed constants.
    XmlUtils.appendAttributeElement( buffer, level, "decimal seperators symbol", this.decimalSeparatorSymbol );
    XmlUtils.appendAttributeElement( buffer, level, "currency symbol", this.currencySymbol );

    // A null zero value string is written as the sentinel "<Default Format>", which
    // setPropertyValue with id 1033 turns back into null.
    if ( !numberDefaults.equalsString( 1033, this.zeroValueString ) ) {
      if ( this.zeroValueString != null ) {
        XmlUtils.appendAttributeElement( buffer, level, "zero value string", this.zeroValueString );
      } else {
        XmlUtils.appendAttributeElement( buffer, level, "zero value string", "<Default Format>" );
      }
    }
    if ( !numberDefaults.equalsBoolean( 1031, this.allowFieldClipping ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "allow field clipping", XmlUtils.booleanToString( this.allowFieldClipping ) );
    }
    if ( !numberDefaults.equalsBoolean( 1032, this.reverseSignForDisplay ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "use reverse sign for display", XmlUtils.booleanToString( this.reverseSignForDisplay ) );
    }
    // number formulas
    if ( this.suppressIfZeroFormula != null ) {
      this.suppressIfZeroFormula.appendXml( buffer, level, "suppress if zero" );
    }
    if ( this.negativeTypeFormula != null ) {
      this.negativeTypeFormula.appendXml( buffer, level, "negative type" );
    }
    if ( this.useThousandsSeparatorFormula != null ) {
      this.useThousandsSeparatorFormula.appendXml( buffer, level, "use thousand seperators" );
    }
    if ( this.useLeadingZeroFormula != null ) {
      this.useLeadingZeroFormula.appendXml( buffer, level, "use leading zero" );
    }
    if ( this.nDecimalPlacesFormula != null ) {
      this.nDecimalPlacesFormula.appendXml( buffer, level, "n decimal places" );
    }
    if ( this.roundingTypeFormula != null ) {
      this.roundingTypeFormula.appendXml( buffer, level, "rounding type" );
    }
    if ( this.roundingModeFormula != null ) {
      this.roundingModeFormula.appendXml( buffer, level, "rounding mode" );
    }
    // currency expressions
    if ( this.currencySymbolTypeFormula != null ) {
      this.currencySymbolTypeFormula.appendXml( buffer, level, "currency symbol type" );
    }
    if ( this.useOneCurrencySymbolPerPageFormula != null ) {
      this.useOneCurrencySymbolPerPageFormula.appendXml( buffer, level, "use one currency symbol per page" );
    }
    if ( this.currencyPositionFormula != null ) {
      this.currencyPositionFormula.appendXml( buffer, level, "currency position" );
    }
    if ( this.thousandsSeparatorSymbolFormula != null ) {
      this.thousandsSeparatorSymbolFormula.appendXml( buffer, level,
          "thousand seperators symbol" );
    }
    if ( this.decimalSeparatorSymbolFormula != null ) {
      this.decimalSeparatorSymbolFormula.appendXml( buffer, level, "decimal seperators symbol" );
    }
    if ( this.currencySymbolFormula != null ) {
      this.currencySymbolFormula.appendXml( buffer, level, "currency symbol" );
    }
    if ( this.allowFieldClippingFormula != null ) {
      this.allowFieldClippingFormula.appendXml( buffer, level, "allow field clipping" );
    }
    if ( this.reverseSignForDisplayFormula != null ) {
      this.reverseSignForDisplayFormula.appendXml( buffer, level, "use reverse sign for display" );
    }
    if ( this.currencySeparatorFormula != null ) {
      this.currencySeparatorFormula.appendXml( buffer, level, "currency separator" );
    }
    // The enclosing element is written only if at least one property or formula was appended, so a
    // fully default block leaves no trace.
    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "NumberProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "NumberProperties" + ">" );
    }
  }

  private final void writeBooleanProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    level++;
    // Write only if different from default value.
    final StringBuffer buffer = new StringBuffer();
    // The boolean block compares against Element.defaultProperties, not against a table of this
    // class.
    if ( !Element.defaultProperties.equalsInt( 1060, booleanFormatOutputType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "boolean output type", XmlUtils.intToString( this.booleanFormatOutputType ) );
    }
    if ( this.booleanFormatOutputTypeFormula != null ) {
      this.booleanFormatOutputTypeFormula.appendXml( buffer, level, "boolean output type" );
    }
    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "BooleanProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "BooleanProperties" + ">" );
    }
  }

  private final void writeDateProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    level++;
    final StringBuffer buffer = new StringBuffer();
    appendCommonProperties( buffer, level );

    // Write only if different from default value.
    if ( !dateDefaults.equalsInt( 1039, this.dateWindowsDefaultType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date windows default type", XmlUtils.intToString( this.dateWindowsDefaultType ) );
    }
    if ( !dateDefaults.equalsInt( 1034, this.dateOrder ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date order", XmlUtils.intToString( this.dateOrder ) );
    }
    if ( !dateDefaults.equalsInt( 1035, this.yearType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "year type", XmlUtils.intToString( this.yearType ) );
    }
    if ( !dateDefaults.equalsInt( 1036, this.monthType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "month type", XmlUtils.intToString( this.monthType ) );
    }
    if ( !dateDefaults.equalsInt( 1037, this.dayType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "day type", XmlUtils.intToString( this.dayType ) );
    }
    if ( !dateDefaults.equalsInt( 1038, this.dayOfWeekType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "day of week type", XmlUtils.intToString( this.dayOfWeekType ) );
    }
    if ( !dateDefaults.equalsInt( 1040, this.dateEraType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date era type", XmlUtils.intToString( this.dateEraType ) );
    }
    if ( !dateDefaults.equalsInt( 1041, this.dateCalendarType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date calendar type", XmlUtils.intToString( this.dateCalendarType ) );
    }
    if ( !dateDefaults.equalsString( 1042, this.datePrefixSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date zero seperator", this.datePrefixSeparator );
    }
    if ( !dateDefaults.equalsString( 1043, this.dateFirstSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date first seperator", this.dateFirstSeparator );
    }
    if ( !dateDefaults.equalsString( 1044, this.dateSecondSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date second seperator", this.dateSecondSeparator );
    }
    if ( !dateDefaults.equalsString( 1045, this.dateSuffixSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date third seperator", this.dateSuffixSeparator );
    }
    if ( !dateDefaults.equalsString( 1046, this.dayOfWeekSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "day of week seperator", this.dayOfWeekSeparator );
    }
    if ( !dateDefaults.equalsInt( 1047, this.dayOfWeekPosition ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "day of week position", XmlUtils.intToString( this.dayOfWeekPosition ) );
    }
    if ( !dateDefaults.equalsInt( 1048, this.dayOfWeekEnclosure ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "day of week enclosure", XmlUtils.intToString( this.dayOfWeekEnclosure ) );
    }

    if ( this.dateWindowsDefaultTypeFormula != null ) {
      this.dateWindowsDefaultTypeFormula.appendXml( buffer, level, "date windows default type" );
    }
    if ( this.dateOrderFormula != null ) {
      this.dateOrderFormula.appendXml( buffer, level, "date order" );
    }
    if ( this.yearTypeFormula != null ) {
      this.yearTypeFormula.appendXml( buffer, level, "year type" );
    }
    if ( this.monthTypeFormula != null ) {
      this.monthTypeFormula.appendXml( buffer, level, "month type" );
    }
    if ( this.dayTypeFormula != null ) {
      this.dayTypeFormula.appendXml( buffer, level, "day type" );
    }
    if ( this.dayOfWeekTypeFormula != null ) {
      this.dayOfWeekTypeFormula.appendXml( buffer, level, "day of week type" );
    }
    if ( this.dateEraTypeFormula != null ) {
      this.dateEraTypeFormula.appendXml( buffer, level, "date era type" );
    }
    if ( this.dateCalendarTypeFormula != null ) {
      this.dateCalendarTypeFormula.appendXml( buffer, level, "date calendar type" );
    }
    if ( this.datePrefixSeparatorFormula != null ) {
      this.datePrefixSeparatorFormula.appendXml( buffer, level, "date zero seperator" );
    }
    if ( this.dateFirstSeparatorFormula != null ) {
      this.dateFirstSeparatorFormula.appendXml( buffer, level, "date first seperator" );
    }
    if ( this.dateSecondSeparatorFormula != null ) {
      this.dateSecondSeparatorFormula.appendXml( buffer, level, "date second seperator" );
    }
    if ( this.dateSuffixSeparatorFormula != null ) {
      this.dateSuffixSeparatorFormula.appendXml( buffer, level, "date third seperator" );
    }
    if ( this.dayOfWeekSeparatorFormula != null ) {
      this.dayOfWeekSeparatorFormula.appendXml( buffer, level, "day of week seperator" );
    }
    if ( this.dayOfWeekPositionFormula != null ) {
      this.dayOfWeekPositionFormula.appendXml( buffer, level, "day of week position" );
    }
    if ( this.dayOfWeekEnclosureFormula != null ) {
      this.dayOfWeekEnclosureFormula.appendXml( buffer, level, "day of week enclosure" );
    }

    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "DateProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "DateProperties" + ">" );
    }
  }

  private final void writeTimeProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    level++;
    // Write only if different from default value.
    final StringBuffer buffer = new StringBuffer();
    appendCommonProperties( buffer, level );
    // Static Time properties
    if ( !timeDefaults.equalsInt( 1049, this.timeBase ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "time base", XmlUtils.intToString( this.timeBase ) );
    }
    if ( !timeDefaults.equalsInt( 1050, this.amPmOrder ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "am pm order", XmlUtils.intToString( this.amPmOrder ) );
    }
    if ( !timeDefaults.equalsInt( 1051, this.hourType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "hour type", XmlUtils.intToString( this.hourType ) );
    }
    if ( !timeDefaults.equalsInt( 1052, this.minuteType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "minute type", XmlUtils.intToString( this.minuteType ) );
    }
    if ( !timeDefaults.equalsInt( 1053, this.secondType ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "second type", XmlUtils.intToString( this.secondType ) );
    }
    if ( !timeDefaults.equalsString( 1054, this.hourMinuteSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "hour minute seperator", this.hourMinuteSeparator );
    }
    if ( !timeDefaults.equalsString( 1055, this.minuteSecondSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "minute second seperator", this.minuteSecondSeparator );
    }
    // always write the strings
    XmlUtils.appendAttributeElement( buffer, level, "am string", this.amString );
    // The AM and PM strings are always written, like the number symbols, because their defaults
    // come from the writing JVM's locale.
    XmlUtils.appendAttributeElement( buffer, level, "pm string", this.pmString );

    if ( timeBaseFormula != null ) {
      this.timeBaseFormula.appendXml( buffer, level, "time base" );
    }
    if ( amPmOrderFormula != null ) {
      this.amPmOrderFormula.appendXml( buffer, level, "am pm order" );
    }
    if ( hourTypeFormula != null ) {
      this.hourTypeFormula.appendXml( buffer, level, "hour type" );
    }
    if ( minuteTypeFormula != null ) {
      this.minuteTypeFormula.appendXml( buffer, level, "minute type" );
    }
    if ( secondTypeFormula != null ) {
      this.secondTypeFormula.appendXml( buffer, level, "second type" );
    }
    if ( hourMinuteSeparatorFormula != null ) {
      this.hourMinuteSeparatorFormula.appendXml( buffer, level, "hour minute seperator" );
    }
    if ( minuteSecondSeparatorFormula != null ) {
      this.minuteSecondSeparatorFormula.appendXml( buffer, level, "minute second seperator" );
    }
    if ( this.amStringFormula != null ) {
      this.amStringFormula.appendXml( buffer, level, "am string" );
    }
    if ( this.pmStringFormula != null ) {
      this.pmStringFormula.appendXml( buffer, level, "pm string" );
    }
    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "TimeProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "TimeProperties" + ">" );
    }
  }

  private final void writeDateTimeProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    level++;
    // Write only if different from default value.
    final StringBuffer buffer = new StringBuffer();
    if ( !dateTimeDefaults.equalsInt( 1058, this.dateTimeOrder ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date time order", XmlUtils.intToString( this.dateTimeOrder ) );
    }
    // The date-time separator is written only when it differs from the two-space default.
    if ( !dateTimeDefaults.equalsString( 1059, this.dateTimeSeparator ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "date time seperator", this.dateTimeSeparator );
    }
    if ( this.dateTimeOrderFormula != null ) {
      this.dateTimeOrderFormula.appendXml( buffer, level, "date time order" );
    }
    if ( this.dateTimeSeparatorFormula != null ) {
      this.dateTimeSeparatorFormula.appendXml( buffer, level, "date time seperator" );
    }
    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "DateTimeProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "DateTimeProperties" + ">" );
    }
  }

  final void writeStringProperties( PrintWriter writer, int level ) {
    String lineSep = XmlUtils.indent( level );
    level++;
    // Write only if different from default value.
    final StringBuffer buffer = new StringBuffer();
    // String properties compare against Element.stringDefaults. The text interpretation is the
    // only one with a formula here.
    if ( !Element.stringDefaults.equalsInt( 1062, this.indentFirstLine ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "indent first line", XmlUtils.intToString( this.indentFirstLine ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1063, this.leftIndent ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "left indent", XmlUtils.intToString( this.leftIndent ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1064, this.rightIndent ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "right indent", XmlUtils.intToString( this.rightIndent ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1065, this.lineDistance ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "line distance", XmlUtils.intToString( this.lineDistance ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1066, this.lineDistanceOf ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "line distance of", XmlUtils.intToString( this.lineDistanceOf ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1067, this.lineDistanceNormal ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "line distance normal", XmlUtils.intToString( this.lineDistanceNormal ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1068, this.lineDistancePts ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "line distance pts", XmlUtils.intToString( this.lineDistancePts ) );
    }
    if ( !Element.stringDefaults.equalsInt( 1061, this.textInterpretation ) ) {
      XmlUtils.appendAttributeElement( buffer, level, "text interpretation", XmlUtils.intToString( this.textInterpretation ) );
    }

    if ( this.textInterpretationFormula != null ) {
      this.textInterpretationFormula.appendXml( buffer, level, "text interpretation" );
    }
    if ( buffer.length() > 0 ) {
      writer.println( lineSep + "<" + "StringProperties" + ">" );
      writer.print( buffer.toString() );
      writer.println( lineSep + "<" + "/" + "StringProperties" + ">" );
    }
  }

  /**
   * Sets the field of the document for which this object controls the properties.
   * 
   * @param field To get the field properties from
   */
  public final void setField( Field field ) {
    // Fields of data type 10 have no decimal digits by default.
    if ( field != null && field.dataType == 10 ) {
      // A later applyFieldDefaults for a number or untyped field sets nDecimalPlaces back to the
      // default 2.
      nDecimalPlaces = 0;
    }
    // Replacing the field resets neither resolved nor the three format caches, so formats already
    // built for the previous field stay in use.
    this.formatField = field;
  }

  /**
   * Returns the field of which this object controls the properties
   * 
   * @return Field
   */
  public Field getField() {
    return this.formatField;
  }

  /**
   * Extends the list returned by the superclass in place with every non-null format formula of
   * this class, in alphabetical order of field name.
   */
  public List getPropertyFormulas() {
    List formulas = super.getPropertyFormulas();
    if ( allowFieldClippingFormula != null ) {
      formulas.add( allowFieldClippingFormula );
    }
    if ( amPmOrderFormula != null ) {
      formulas.add( amPmOrderFormula );
    }
    if ( amStringFormula != null ) {
      formulas.add( amStringFormula );
    }
    if ( booleanFormatOutputTypeFormula != null ) {
      formulas.add( booleanFormatOutputTypeFormula );
    }
    if ( currencyPositionFormula != null ) {
      formulas.add( currencyPositionFormula );
    }
    if ( currencySymbolFormula != null ) {
      formulas.add( currencySymbolFormula );
    }
    if ( currencySymbolTypeFormula != null ) {
      formulas.add( currencySymbolTypeFormula );
    }
    if ( dateCalendarTypeFormula != null ) {
      formulas.add( dateCalendarTypeFormula );
    }
    if ( dateEraTypeFormula != null ) {
      formulas.add( dateEraTypeFormula );
    }
    if ( dateFirstSeparatorFormula != null ) {
      formulas.add( dateFirstSeparatorFormula );
    }
    if ( dateOrderFormula != null ) {
      formulas.add( dateOrderFormula );
    }
    if ( datePrefixSeparatorFormula != null ) {
      formulas.add( datePrefixSeparatorFormula );
    }
    if ( dateSecondSeparatorFormula != null ) {
      formulas.add( dateSecondSeparatorFormula );
    }
    if ( dateSuffixSeparatorFormula != null ) {
      formulas.add( dateSuffixSeparatorFormula );
    }
    if ( dateTimeOrderFormula != null ) {
      formulas.add( dateTimeOrderFormula );
    }
    if ( dateTimeSeparatorFormula != null ) {
      formulas.add( dateTimeSeparatorFormula );
    }
    if ( dateWindowsDefaultTypeFormula != null ) {
      formulas.add( dateWindowsDefaultTypeFormula );
    }
    if ( dayOfWeekEnclosureFormula != null ) {
      formulas.add( dayOfWeekEnclosureFormula );
    }
    if ( dayOfWeekPositionFormula != null ) {
      formulas.add( dayOfWeekPositionFormula );
    }
    if ( dayOfWeekSeparatorFormula != null ) {
      formulas.add( dayOfWeekSeparatorFormula );
    }
    if ( dayOfWeekTypeFormula != null ) {
      formulas.add( dayOfWeekTypeFormula );
    }
    if ( dayTypeFormula != null ) {
      formulas.add( dayTypeFormula );
    }
    if ( decimalSeparatorSymbolFormula != null ) {
      formulas.add( decimalSeparatorSymbolFormula );
    }
    if ( hourMinuteSeparatorFormula != null ) {
      formulas.add( hourMinuteSeparatorFormula );
    }
    if ( hourTypeFormula != null ) {
      formulas.add( hourTypeFormula );
    }
    if ( minuteSecondSeparatorFormula != null ) {
      formulas.add( minuteSecondSeparatorFormula );
    }
    if ( minuteTypeFormula != null ) {
      formulas.add( minuteTypeFormula );
    }
    if ( monthTypeFormula != null ) {
      formulas.add( monthTypeFormula );
    }
    if ( nDecimalPlacesFormula != null ) {
      formulas.add( nDecimalPlacesFormula );
    }
    if ( negativeTypeFormula != null ) {
      formulas.add( negativeTypeFormula );
    }
    if ( pmStringFormula != null ) {
      formulas.add( pmStringFormula );
    }
    if ( reverseSignForDisplayFormula != null ) {
      formulas.add( reverseSignForDisplayFormula );
    }
    if ( roundingModeFormula != null ) {
      formulas.add( roundingModeFormula );
    }
    if ( roundingTypeFormula != null ) {
      formulas.add( roundingTypeFormula );
    }
    if ( secondTypeFormula != null ) {
      formulas.add( secondTypeFormula );
    }
    if ( suppressIfZeroFormula != null ) {
      formulas.add( suppressIfZeroFormula );
    }
    if ( thousandsSeparatorSymbolFormula != null ) {
      formulas.add( thousandsSeparatorSymbolFormula );
    }
    if ( timeBaseFormula != null ) {
      formulas.add( timeBaseFormula );
    }
    if ( useLeadingZeroFormula != null ) {
      formulas.add( useLeadingZeroFormula );
    }
    if ( useOneCurrencySymbolPerPageFormula != null ) {
      formulas.add( useOneCurrencySymbolPerPageFormula );
    }
    if ( useSystemDefaultFormatFormula != null ) {
      formulas.add( useSystemDefaultFormatFormula );
    }
    if ( useThousandsSeparatorFormula != null ) {
      formulas.add( useThousandsSeparatorFormula );
    }
    if ( yearTypeFormula != null ) {
      formulas.add( yearTypeFormula );
    }
    return formulas;
  }

  public int indexOf() throws ReportException {
    // Always 0.
    return 0;
  }

  /**
   * Gets the formula for a custom string source which will be formatted manually.
   * 
   * @return a formula for the manual format.
   */
  public FormulaField getManualFormatFormula() {
    return this.manualFormatFormula;
  }

  /**
   * Replaces the manual format formula under property id 1010, the same code assignFormula routes
   * to this slot.
   */
  public void setManualFormatFormula( FormulaField manualFormatFormula ) {
    FormulaField.clearReferences( this.manualFormatFormula );
    this.manualFormatFormula = attachFormula( manualFormatFormula, 1010, "manual format" );
  }
}
