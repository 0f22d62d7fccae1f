/*
 * Builds number, date, time and date-time format settings for one field element being rendered,
 * taking each setting from the element's plain value or, when the element carries a formula for
 * it, from that formula. Each getter decides once whether any of its formulas are set and records
 * that in a state field. With none, it builds the settings a single time and returns that cached
 * object on every later call; otherwise it evaluates the formulas anew on each call and caches
 * nothing. The number format also tracks the highest page seen, so a currency symbol can be
 * limited to once per page. A chunker controller is held alongside and is cleared on reset.
 */
package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ReportContext;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeFormat2;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.doc.controller.HtmlChunker;

import javax.annotation.Nullable;

/**
 * Rendering context for field elements that caches computed formatting settings.
 */
public class RenderContext extends RenderItem<FieldElement> {

  // ============================================================
  // Cached formatting settings
  // ============================================================
  private NumberFormatter cachedNumberFormat;
  private int numberFormatState; // 0 = not computed, 1 = constant formatting, 2 = formula present

  /**
   * This and the cache/state pairs below follow the numberFormatState scheme: the cache is filled
   * only in state 1, so in state 2 it stays null and its getter recomputes on every call.
   */
  private DateFormatSettings cachedDateFormat;
  private int dateFormatState;

  private TimeFormatSettings cachedTimeFormat;
  private int timeFormatState;

  private DateTimeFormat2 cachedDateTimeFormat;
  private int dateTimeFormatState;

  // ============================================================
  // Additional properties
  // ============================================================
  private HtmlChunker controller;
  /**
   * Highest reportContext.currentPage value seen by trackMaxValue; starts at 0, only grows, and
   * reset does not clear it.
   */
  private int maxValue;

  /**
   * Creates a new RenderContext.
   *
   * @param parent the parent render cell
   * @param element the field element being rendered
   */
  public RenderContext( RenderCell parent, FieldElement element ) {
    // Every getter reaches the element through getElement(), so this element fixes what all cached
    // settings are built from.
    super( parent, element );
  }

  /**
   * Gets the number formatter for the current field element, evaluating formulas if present.
   * Caches the formatter for subsequent calls when no formulas are used.
   *
   * @param reportContext the report context
   * @return the configured NumberFormatter instance
   */
  public NumberFormatter getNumberFormat( ReportContext<?> reportContext ) {
    // Return cached if available
    if( cachedNumberFormat != null ) {
      // Non-null only after the constant path below has run, so from then on the reportContext
      // passed in, including its numeral language, no longer affects the result.
      return cachedNumberFormat;
    }

    // The field is handed to every formula evaluation below as its context.
    FieldElement element = getElement();
    Field field = element.getField();

    // Determine if formulas are present
    if( numberFormatState == 0 ) {
      // Runs only on the first call, since the state is then 1 or 2 for good. The plain
      // getUseOneCurrencySymbolPerPage flag counts like a formula: when true, the formatter must
      // be rebuilt on each call so the per-page symbol suppression below can run.
      boolean hasFormula = !isEmptyFormula( element.getNumberFormatTypeFormula() )
          || !isEmptyFormula( element.getSuppressIfZeroFormula() )
          || !isEmptyFormula( element.getNegativeTypeFormula() )
          || !isEmptyFormula( element.getUseThousandsSeparatorFormula() )
          || !isEmptyFormula( element.getUseLeadingZeroFormula() )
          || !isEmptyFormula( element.getNDecimalPlacesFormula() )
          || !isEmptyFormula( element.getRoundingFormula() )
          || !isEmptyFormula( element.getRoundingModeFormula() )
          || !isEmptyFormula( element.getCurrencySymbolTypeFormula() )
          || !isEmptyFormula( element.getUseOneCurrencySymbolPerPageFormula() )
          || !isEmptyFormula( element.getCurrencyPositionFormula() )
          || !isEmptyFormula( element.getThousandsSeparatorSymbolFormula() )
          || !isEmptyFormula( element.getDecimalSeparatorSymbolFormula() )
          || !isEmptyFormula( element.getCurrencySymbolFormula() )
          || element.getUseOneCurrencySymbolPerPage()
          || !isEmptyFormula( element.getAllowFieldClippingFormula() )
          || !isEmptyFormula( element.getReverseSignForDisplayFormula() )
          || !isEmptyFormula( element.getCurrencySeparatorFormula() );
      // Nothing in this class sets the state back to 0, not even reset, so this decision holds for
      // the lifetime of the instance.
      numberFormatState = hasFormula ? 2 : 1;
    }

    // A value of -1 on the element means the numeral language is taken from the report context
    // instead.
    int numeralLanguage = element.getNumeralLanguage() == -1
      ? reportContext.getNumeralLanguage()
      : element.getNumeralLanguage();

    // No formulas, return cached formatter
    if( numberFormatState == 1 ) {
      // Built from the element's plain values only: no formula is evaluated and the per-page
      // currency logic is skipped, which fits because a true one-symbol-per-page flag always
      // forces state 2.
      cachedNumberFormat = new NumberFormatter(
        element.getNumberFormatType(),
        element.getSuppressIfZero(),
        element.getNegativeType(),
        element.getUseThousandsSeparator(),
        element.getUseLeadingZero(),
        element.getNDecimalPlaces(),
        element.getRounding(),
        element.getRoundingMode(),
        element.getCurrencySymbolType(),
        element.getUseOneCurrencySymbolPerPage(),
        element.getCurrencyPosition(),
        element.getThousandsSeparatorSymbol(),
        element.getDecimalSeparatorSymbol(),
        element.getCurrencySymbol(),
        element.isAllowFieldClipping(),
        element.isReverseSignForDisplay(),
          element.getZeroValueString(),
          numeralLanguage,
          element.getCurrencySeparator());
      return cachedNumberFormat;
    }

    // Evaluate formulas
    int numberFormatType = FormulaEvaluator.evaluateInt( element.getNumberFormatTypeFormula(), element.getNumberFormatType(), field );
    // Each setting is evaluated from its formula, with the element's plain value passed as the
    // fallback and the field as the formula's context.
    boolean suppressIfZero = FormulaEvaluator.evaluateBoolean( element.getSuppressIfZeroFormula(), element.getSuppressIfZero(), field );
    int negativeType = FormulaEvaluator.evaluateInt( element.getNegativeTypeFormula(), element.getNegativeType(), field );
    boolean useThousandsSeparator = FormulaEvaluator.evaluateBoolean( element.getUseThousandsSeparatorFormula(), element.getUseThousandsSeparator(), field );
    boolean useLeadingZero = FormulaEvaluator.evaluateBoolean( element.getUseLeadingZeroFormula(), element.getUseLeadingZero(), field );
    int nDecimalPlaces = FormulaEvaluator.evaluateInt( element.getNDecimalPlacesFormula(), element.getNDecimalPlaces(), field );
    // The fallback is passed negated and the result is negated back, so the formula works with the
    // opposite sign: a plain rounding of 2 goes in as -2 and, if returned unchanged, comes out as
    // 2, while a formula result of -3 becomes 3.
    int rounding = -FormulaEvaluator.evaluateInt( element.getRoundingFormula(), -element.getRounding(), field ); // sign reversed
    int roundingMode = FormulaEvaluator.evaluateInt( element.getRoundingModeFormula(), element.getRoundingMode(), field );
    int currencySymbolType = FormulaEvaluator.evaluateInt( element.getCurrencySymbolTypeFormula(), element.getCurrencySymbolType(), field );
    int currencyPosition = FormulaEvaluator.evaluateInt( element.getCurrencyPositionFormula(), element.getCurrencyPosition(), field );
    String thousandsSeparatorSymbol = FormulaEvaluator.evaluateString( element.getThousandsSeparatorSymbolFormula(), element.getThousandsSeparatorSymbol(), field );
    String decimalSeparatorSymbol = FormulaEvaluator.evaluateString( element.getDecimalSeparatorSymbolFormula(), element.getDecimalSeparatorSymbol(), field );
    String currencySeparator = FormulaEvaluator.evaluateString(element.getCurrencySeparatorFormula(), element.getCurrencySeparator(), field);
    boolean reverseSignForDisplay = FormulaEvaluator.evaluateBoolean( element.getReverseSignForDisplayFormula(), element.isReverseSignForDisplay(), field );
    boolean useOneCurrencySymbolPerPage = FormulaEvaluator.evaluateBoolean( element.getUseOneCurrencySymbolPerPageFormula(), element.getUseOneCurrencySymbolPerPage(), field );

    // Kept apart from the other settings because the per-page check below may replace it with an
    // empty string.
    String currencySymbol = FormulaEvaluator.evaluateString( element.getCurrencySymbolFormula(), element.getCurrencySymbol(), field );

    // Track maximum value for one-symbol-per-page logic
    int currentValue = reportContext.currentPage;
    // Only when one-symbol-per-page is on; trackMaxValue returns true when the current page is not
    // above the highest page already seen, meaning the symbol was already shown there, so it is
    // blanked for this call.
    if( useOneCurrencySymbolPerPage && trackMaxValue( currentValue ) ) {
      currencySymbol = "";
      currencySymbolType = 0; // the currency symbol is shown only once per page
    }
    // Catches a formula or element that yields an empty symbol with a nonzero type, for example
    // type 1 with an empty symbol becomes type 0, so the formatter never gets a symbol type
    // without a symbol.
    if (currencySymbolType != 0 && currencySymbol.isEmpty()) {
      // no currency symbol available, so reset the symbol type
      currencySymbolType = 0;
    }
    // Not cached: in the formula path every call builds a fresh formatter. Field clipping is
    // evaluated inline here, and the zero value string has no formula, so its plain value is
    // always used.
    return new NumberFormatter(
        numberFormatType,
        suppressIfZero,
        negativeType,
        useThousandsSeparator,
        useLeadingZero,
        nDecimalPlaces,
        rounding,
        roundingMode,
        currencySymbolType,
        useOneCurrencySymbolPerPage,
        currencyPosition,
        thousandsSeparatorSymbol,
        decimalSeparatorSymbol,
        currencySymbol,
        FormulaEvaluator.evaluateBoolean( element.getAllowFieldClippingFormula(), element.isAllowFieldClipping(), field ),
        reverseSignForDisplay,
        element.getZeroValueString(),
        numeralLanguage,
      currencySeparator );
  }

    /**
     * Tracks the highest value seen so far.
     *
     * @param currentValue the current value to evaluate
     * @return true if the current value does not exceed the maximum (no new max),
     *         false if the current value is greater than the previous maximum
     */
    private boolean trackMaxValue( int currentValue ) {
      // Trace with maxValue 0: the first call on page 1 stores 1 and returns false, a second call
      // on page 1 returns true, and page 2 stores 2 and returns false again. A page not above 0,
      // or a lower page after a higher one, returns true.
      if( (currentValue > this.maxValue) ) {
        this.maxValue = currentValue;
        return false;
      }
      return true;
    }

  /**
   * Gets the date format settings for the current field element, evaluating formulas if present.
   *
   * @return the configured DateFormatSettings instance, or cached instance if no formulas
   */
  public DateFormatSettings getDateFormat() {
    // Works like getNumberFormat, but needs no report context: the formulas are evaluated against
    // the element's field only, and no per-page state is involved.
    if( cachedDateFormat != null ) {
      return cachedDateFormat;
    }

    FieldElement element = getElement();
    Field field = element.getField();

    if( dateFormatState == 0 ) {
      // Any one of the fifteen date formulas being set switches the whole settings object to
      // per-call evaluation, including the settings that have no formula.
      boolean hasFormula = !isEmptyFormula( element.getDateOrderFormula() )
          || !isEmptyFormula( element.getYearTypeFormula() )
          || !isEmptyFormula( element.getMonthTypeFormula() )
          || !isEmptyFormula( element.getDayTypeFormula() )
          || !isEmptyFormula( element.getDayOfWeekTypeFormula() )
          || !isEmptyFormula( element.getDateFormatTypeFormula() )
          || !isEmptyFormula( element.getDateEraTypeFormula() )
          || !isEmptyFormula( element.getDateCalendarTypeFormula() )
          || !isEmptyFormula( element.getDatePrefixSeparatorFormula() )
          || !isEmptyFormula( element.getDateFirstSeparatorFormula() )
          || !isEmptyFormula( element.getDateSecondSeparatorFormula() )
          || !isEmptyFormula( element.getDateSuffixSeparatorFormula() )
          || !isEmptyFormula( element.getDayOfWeekSeparatorFormula() )
          || !isEmptyFormula( element.getDayOfWeekPositionFormula() )
          || !isEmptyFormula( element.getDayOfWeekEnclosureFormula() );
      dateFormatState = hasFormula ? 2 : 1;
    }

    if( dateFormatState == 1 ) {
      // The argument order must match the DateFormatSettings constructor, which takes the format
      // type first, unlike the order in which the formula check above lists them.
      cachedDateFormat = new DateFormatSettings(
          element.getDateFormatType(),
          element.getDateOrder(),
          element.getYearType(),
          element.getMonthType(),
          element.getDayType(),
          element.getDayOfWeekType(),
          element.getDateEraType(),
          element.getDateCalendarType(),
          element.getDatePrefixSeparator(),
          element.getDateFirstSeparator(),
          element.getDateSecondSeparator(),
          element.getDateSuffixSeparator(),
          element.getDayOfWeekSeparator(),
          element.getDayOfWeekPosition(),
          element.getDayOfWeekEnclosure() );
      return cachedDateFormat;
    }

    // Evaluate formulas
    int dateFormatType = FormulaEvaluator.evaluateInt( element.getDateFormatTypeFormula(), element.getDateFormatType(), field );
    int dateOrder = FormulaEvaluator.evaluateInt( element.getDateOrderFormula(), element.getDateOrder(), field );
    int yearType = FormulaEvaluator.evaluateInt( element.getYearTypeFormula(), element.getYearType(), field );
    int monthType = FormulaEvaluator.evaluateInt( element.getMonthTypeFormula(), element.getMonthType(), field );
    int dayType = FormulaEvaluator.evaluateInt( element.getDayTypeFormula(), element.getDayType(), field );
    int dayOfWeekType = FormulaEvaluator.evaluateInt( element.getDayOfWeekTypeFormula(), element.getDayOfWeekType(), field );
    int dateEraType = FormulaEvaluator.evaluateInt( element.getDateEraTypeFormula(), element.getDateEraType(), field );
    int dateCalendarType = FormulaEvaluator.evaluateInt( element.getDateCalendarTypeFormula(), element.getDateCalendarType(), field );
    String datePrefixSeparator = FormulaEvaluator.evaluateString( element.getDatePrefixSeparatorFormula(), element.getDatePrefixSeparator(), field );
    String dateFirstSeparator = FormulaEvaluator.evaluateString( element.getDateFirstSeparatorFormula(), element.getDateFirstSeparator(), field );
    String dateSecondSeparator = FormulaEvaluator.evaluateString( element.getDateSecondSeparatorFormula(), element.getDateSecondSeparator(), field );
    String dateSuffixSeparator = FormulaEvaluator.evaluateString( element.getDateSuffixSeparatorFormula(), element.getDateSuffixSeparator(), field );
    String dayOfWeekSeparator = FormulaEvaluator.evaluateString( element.getDayOfWeekSeparatorFormula(), element.getDayOfWeekSeparator(), field );
    int dayOfWeekPosition = FormulaEvaluator.evaluateInt( element.getDayOfWeekPositionFormula(), element.getDayOfWeekPosition(), field );
    int dayOfWeekEnclosure = FormulaEvaluator.evaluateInt( element.getDayOfWeekEnclosureFormula(), element.getDayOfWeekEnclosure(), field );

    // Returned uncached, so each call reflects the current results of the formulas.
    return new DateFormatSettings(
        dateFormatType,
        dateOrder,
        yearType,
        monthType,
        dayType,
        dayOfWeekType,
        dateEraType,
        dateCalendarType,
        datePrefixSeparator,
        dateFirstSeparator,
        dateSecondSeparator,
        dateSuffixSeparator,
        dayOfWeekSeparator,
        dayOfWeekPosition,
        dayOfWeekEnclosure );
  }

  /**
   * Gets the time format settings for the current field element, evaluating formulas if present.
   *
   * @return the configured TimeFormatSettings instance, or cached instance if no formulas
   */
  public TimeFormatSettings getTimeFormat() {
    // Same caching scheme as getDateFormat, using the time cache and state fields.
    if( cachedTimeFormat != null ) {
      return cachedTimeFormat;
    }

    FieldElement element = getElement();
    Field field = element.getField();

    // Ten formulas, one per TimeFormatSettings argument; any one set selects state 2 for all of
    // them.
    if( timeFormatState == 0 ) {
      boolean hasFormula = !isEmptyFormula( element.getTimeBaseFormula() )
          || !isEmptyFormula( element.getAmPmOrderFormula() )
          || !isEmptyFormula( element.getHourTypeFormula() )
          || !isEmptyFormula( element.getMinuteTypeFormula() )
          || !isEmptyFormula( element.getSecondTypeFormula() )
          || !isEmptyFormula( element.getHourMinuteSeparatorFormula() )
          || !isEmptyFormula( element.getMinuteSecondSeparatorFormula() )
          || !isEmptyFormula( element.getAmStringFormula() )
          || !isEmptyFormula( element.getPmStringFormula() )
          || !isEmptyFormula( element.getTimeFormatTypeFormula() );
      timeFormatState = hasFormula ? 2 : 1;
    }

    if( timeFormatState == 1 ) {
      cachedTimeFormat = new TimeFormatSettings(
          element.getTimeFormatType(),
          element.getTimeBase(),
          element.getAmPmOrder(),
          element.getHourType(),
          element.getMinuteType(),
          element.getSecondType(),
          element.getHourMinuteSeparator(),
          element.getMinuteSecondSeparator(),
          element.getAmString(),
          element.getPmString() );
      return cachedTimeFormat;
    }

    // Evaluate formulas
    int timeFormatType = FormulaEvaluator.evaluateInt( element.getTimeFormatTypeFormula(), element.getTimeFormatType(), field );
    int timeBase = FormulaEvaluator.evaluateInt( element.getTimeBaseFormula(), element.getTimeBase(), field );
    int amPmOrder = FormulaEvaluator.evaluateInt( element.getAmPmOrderFormula(), element.getAmPmOrder(), field );
    int hourType = FormulaEvaluator.evaluateInt( element.getHourTypeFormula(), element.getHourType(), field );
    int minuteType = FormulaEvaluator.evaluateInt( element.getMinuteTypeFormula(), element.getMinuteType(), field );
    int secondType = FormulaEvaluator.evaluateInt( element.getSecondTypeFormula(), element.getSecondType(), field );
    String hourMinuteSeparator = FormulaEvaluator.evaluateString( element.getHourMinuteSeparatorFormula(), element.getHourMinuteSeparator(), field );
    String minuteSecondSeparator = FormulaEvaluator.evaluateString( element.getMinuteSecondSeparatorFormula(), element.getMinuteSecondSeparator(), field );
    String amString = FormulaEvaluator.evaluateString( element.getAmStringFormula(), element.getAmString(), field );
    String pmString = FormulaEvaluator.evaluateString( element.getPmStringFormula(), element.getPmString(), field );

    // A new object per call in the formula path, never stored in cachedTimeFormat.
    return new TimeFormatSettings(
        timeFormatType,
        timeBase,
        amPmOrder,
        hourType,
        minuteType,
        secondType,
        hourMinuteSeparator,
        minuteSecondSeparator,
        amString,
        pmString );
  }

  /**
   * Gets the date-time format settings for the current field element, evaluating formulas if present.
   *
   * @return the configured DateTimeFormat2 instance, or cached instance if no formulas
   */
  public DateTimeFormat2 getDateTimeFormat() {
    if( cachedDateTimeFormat != null ) {
      return cachedDateTimeFormat;
    }

    FieldElement element = getElement();
    Field field = element.getField();

    // Only the date-time order and separator can carry formulas, so these two decide the state.
    if( dateTimeFormatState == 0 ) {
      boolean hasFormula = !isEmptyFormula( element.getDateTimeOrderFormula() )
          || !isEmptyFormula( element.getDateTimeSeparatorFormula() );
      dateTimeFormatState = hasFormula ? 2 : 1;
    }

    if( dateTimeFormatState == 1 ) {
      cachedDateTimeFormat = new DateTimeFormat2(
          element.getDateTimeOrder(),
          element.getDateTimeSeparator() );
      return cachedDateTimeFormat;
    }

    // Evaluate formulas
    int dateTimeOrder = FormulaEvaluator.evaluateInt( element.getDateTimeOrderFormula(), element.getDateTimeOrder(), field );
    String dateTimeSeparator = FormulaEvaluator.evaluateString( element.getDateTimeSeparatorFormula(), element.getDateTimeSeparator(), field );

    // As in the other getters, the formula path builds a new object on each call and leaves the
    // cache empty.
    return new DateTimeFormat2( dateTimeOrder, dateTimeSeparator );
  }

  @Override
  public void reset() {
    // Only the controller is cleared here; the cached formats, their state fields and maxValue are
    // kept across a reset.
    controller = null;
    super.reset();
  }

  /**
   * Null until setController is called with a value, and null again after reset.
   */
  @Nullable
  public HtmlChunker getController() {
    return controller;
  }

  public void setController( @Nullable HtmlChunker controller ) {
    this.controller = controller;
  }
}
