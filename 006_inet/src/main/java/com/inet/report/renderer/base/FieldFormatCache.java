/*
 * Builds the number, date, time and date/time format settings for one field element, and caches
 * them when the element's format cannot change from record to record. Each getter works the same
 * way. On its first call it classifies the element once into a state field: 1 if none of the
 * relevant properties has a formula, 2 otherwise. In state 1 it builds the settings from the plain
 * properties a single time and keeps that object. In state 2 it evaluates every formula against
 * the element's field on each call and returns a fresh, uncached object. The number format also
 * tracks the highest page seen so it can show a currency symbol only once per page.
 */
package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.AbstractReportEngine;
import com.inet.report.FormulaFormatter;
import com.inet.report.ReportServerSetup;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeOrderSeparator;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.TimeFormat;
import com.inet.report.renderer.doc.controller.ElementController;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Stores cached format information of a field element
 */
public class FieldFormatCache extends ElementState<FieldElement>
{

    /**
     * Set only on the state-1 path of getNumberFormat. Once it is non-null, that method returns it
     * at once without looking at the element again.
     */
    private NumberFormatter cachedNumberFormat;

    /**
     * Set only on the state-1 path of getDateFormat. It also captures the time zone that was
     * current at that first call.
     */
    private DateFormatSettings cachedDateFormat;

    /**
     * Set only on the state-1 path of getTimeFormat, together with the time zone resolved at that
     * first call.
     */
    private TimeFormat cachedTimeFormat;

    /**
     * Set only on the state-1 path of getDateTimeFormat.
     */
    private DateTimeOrderSeparator cachedDateTimeFormat;

    /**
     * Holds at most one controller per element state. reset() clears it, but the cached formats
     * are left alone.
     */
    private ElementController docController;

    /**
     * 0 means not yet classified. 1 means no number property has a formula and the
     * one-currency-symbol-per-page flag is off, so the formatter is cached. 2 means at least one
     * of those holds, so values are recomputed on every call.
     */
    private int numberFormatState;

    /**
     * Highest page value for which advanceMax returned false. It starts at 0, so the first page
     * above 0 is always recorded.
     */
    private int maxSeenValue;

    /**
     * Same 0/1/2 classification as numberFormatState, applied to the date properties used by
     * getDateFormat.
     */
    private int dateFormatState;

    /**
     * Same 0/1/2 classification, applied to the time properties used by getTimeFormat.
     */
    private int timeFormatState;

    /**
     * Same 0/1/2 classification, applied to the date/time order and separator properties.
     */
    private int dateTimeFormatState;

    /**
     * Every format starts uncached and unclassified (state 0). The first call of each getter
     * decides whether its result can be reused.
     */
    public FieldFormatCache( Renderer parent, FieldElement parentElement )
    {
        super( parent, parentElement );
    }

    /**
     * Gets the evaluated number format of this field
     *
     * @param engine The engine instance to use.
     * @return the number format
     */
    public NumberFormatter getNumberFormat( AbstractReportEngine<?> engine )
    {
        // A cached formatter exists only after a state-1 build. In state 2 this check always fails
        // and the code below runs again.
        if( cachedNumberFormat != null )
        {
            return cachedNumberFormat;
        }
        FieldElement originalElement = getElement();
        Field field = originalElement.getField();
        // The classification runs only while the state is 0. After that the branch is skipped, and
        // later formula changes on the element are not picked up.
        if( numberFormatState == 0 )
        {
            // Besides the empty-formula checks, the plain one-symbol-per-page flag forces state 2.
            // Whether the symbol is shown depends on the current page, so a single cached
            // formatter could not serve every page.
            if( isEmptyFormula( originalElement.getNumberFormatTypeFormula() )
                && isEmptyFormula( originalElement.getSuppressIfZeroFormula() )
                && isEmptyFormula( originalElement.getNegativeTypeFormula() )
                && isEmptyFormula( originalElement.getUseThousandsSeparatorFormula() )
                && isEmptyFormula( originalElement.getUseLeadingZeroFormula() )
                && isEmptyFormula( originalElement.getNDecimalPlacesFormula() )
                && isEmptyFormula( originalElement.getRoundingFormula() )
                && isEmptyFormula( originalElement.getRoundingModeFormula() )
                && isEmptyFormula( originalElement.getCurrencySymbolTypeFormula() )
                && isEmptyFormula( originalElement.getUseOneCurrencySymbolPerPageFormula() )
                && isEmptyFormula( originalElement.getCurrencyPositionFormula() )
                && isEmptyFormula( originalElement.getThousandsSeparatorSymbolFormula() )
                && isEmptyFormula( originalElement.getDecimalSeparatorSymbolFormula() )
                && isEmptyFormula( originalElement.getCurrencySymbolFormula() )
                && !originalElement.getUseOneCurrencySymbolPerPage()
                && isEmptyFormula( originalElement.getAllowFieldClippingFormula() )
                && isEmptyFormula( originalElement.getReverseSignForDisplayFormula() )
                && isEmptyFormula( originalElement.getCurrencySeparatorFormula() ) )
            {
                numberFormatState = 1;
            }
            else
            {
                numberFormatState = 2;
            }
        }
        // A numeral language of -1 on the element means "use the engine's language". In state 1
        // this resolved value is frozen into the cached formatter at the first call.
        int numberLanguage = (originalElement.getNumeralLanguage() == -1) ? engine.getNumeralLanguage()
                : originalElement.getNumeralLanguage();
        if( numberFormatState == 1 )
        {
            // The assignment stores the formatter and returns it in one step. Every later call
            // then leaves at the cache check above.
            return cachedNumberFormat = new NumberFormatter( originalElement.getNumberFormatType(), originalElement.getSuppressIfZero(),
                                                             originalElement.getNegativeType(), originalElement.getUseThousandsSeparator(),
                                                             originalElement.getUseLeadingZero(), originalElement.getNDecimalPlaces(),
                                                             originalElement.getRounding(), originalElement.getRoundingMode(),
                                                             originalElement.getCurrencySymbolType(), originalElement.getUseOneCurrencySymbolPerPage(),
                                                             originalElement.getCurrencyPosition(),
                                                             originalElement.getThousandsSeparatorSymbol(),
                                                             originalElement.getDecimalSeparatorSymbol(), originalElement.getCurrencySymbol(),
                                                             originalElement.isAllowFieldClipping(), originalElement.isReverseSignForDisplay(),
                                                             originalElement.getZeroValueString(), numberLanguage,
                                                             originalElement.getCurrencySeparator() );
        }
        // values are evaluated at run time
        int numberFormatType = FormulaFormatter.evaluate( originalElement.getNumberFormatTypeFormula(), originalElement.getNumberFormatType(),
                                                          field );
        // Each evaluate call receives the property's formula, its plain value and the field. The
        // results replace the element's static values for this call only.
        boolean suppressIfZero = FormulaFormatter.evaluate( originalElement.getSuppressIfZeroFormula(), originalElement.getSuppressIfZero(), field );
        int negativeType = FormulaFormatter.evaluate( originalElement.getNegativeTypeFormula(), originalElement.getNegativeType(), field );
        boolean useThousandsSeparator = FormulaFormatter.evaluate( originalElement.getUseThousandsSeparatorFormula(),
                                                                   originalElement.getUseThousandsSeparator(), field );
        boolean useLeadingZero = FormulaFormatter.evaluate( originalElement.getUseLeadingZeroFormula(), originalElement.getUseLeadingZero(), field );
        int nDecimalPlaces = FormulaFormatter.evaluate( originalElement.getNDecimalPlacesFormula(), originalElement.getNDecimalPlaces(), field );
        // The sign is flipped going in and flipped back coming out, so the formula works on the
        // negated value while the formatter gets the element's own sign. For example, a property
        // of 2 is passed as -2, and a formula result of -3 comes back as 3.
        int rounding = FormulaFormatter.evaluate( originalElement.getRoundingFormula(), originalElement.getRounding() * -1, field ) * -1;
        int roundingMode = FormulaFormatter.evaluate( originalElement.getRoundingModeFormula(), originalElement.getRoundingMode(), field );
        int currencySymbolType = FormulaFormatter.evaluate( originalElement.getCurrencySymbolTypeFormula(), originalElement.getCurrencySymbolType(),
                                                            field );
        int currencyPosition = FormulaFormatter.evaluate( originalElement.getCurrencyPositionFormula(), originalElement.getCurrencyPosition(), field );
        String thousandsSeparatorSymbol = FormulaFormatter.evaluate( originalElement.getThousandsSeparatorSymbolFormula(),
                                                                     originalElement.getThousandsSeparatorSymbol(), field );
        String decimalSeparatorSymbol = FormulaFormatter.evaluate( originalElement.getDecimalSeparatorSymbolFormula(),
                                                                   originalElement.getDecimalSeparatorSymbol(), field );
        String currencySeparator = FormulaFormatter.evaluate( originalElement.getCurrencySeparatorFormula(), originalElement.getCurrencySeparator(),
                                                              field );
        boolean reverseSignForDisplay = FormulaFormatter.evaluate( originalElement.getReverseSignForDisplayFormula(),
                                                                   originalElement.isReverseSignForDisplay(), field );
        boolean useOneCurrencySymbolPerPage = FormulaFormatter.evaluate( originalElement.getUseOneCurrencySymbolPerPageFormula(),
                                                                         originalElement.getUseOneCurrencySymbolPerPage(), field );
        String currencySymbol = FormulaFormatter.evaluate( originalElement.getCurrencySymbolFormula(), originalElement.getCurrencySymbol(), field );
        // The engine's current page number is the counter for the once-per-page rule.
        int pageState = engine.currentPage;
        if( useOneCurrencySymbolPerPage )
        {
            // advanceMax returns true when this page is not newer than the last recorded one, and
            // then the symbol is dropped. For example: the first call on page 1 records 1 and
            // keeps the symbol; a second call on page 1 clears the symbol and sets the type to 0;
            // the first call on page 2 keeps it again.
            if( advanceMax( pageState ) )
            {
                currencySymbol = "";
                currencySymbolType = 0;
            }
        }
        // A non-zero currency type with an empty symbol, including one just cleared above, is
        // lowered to 0. The formatter is then never asked to place an empty currency symbol.
        if( currencySymbolType != 0 && currencySymbol.isEmpty() )
        {
            currencySymbolType = 0;
        }
        // In state 2 the result is built fresh on every call and not cached. Field clipping is
        // evaluated inline, and the zero value string always comes from the plain property with no
        // formula.
        return new NumberFormatter( numberFormatType, suppressIfZero, negativeType, useThousandsSeparator, useLeadingZero, nDecimalPlaces,
                                    rounding, roundingMode, currencySymbolType, useOneCurrencySymbolPerPage, currencyPosition,
                                    thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol,
                                    FormulaFormatter.evaluate( originalElement.getAllowFieldClippingFormula(), originalElement.isAllowFieldClipping(), field ),
                                    reverseSignForDisplay, originalElement.getZeroValueString(), numberLanguage, currencySeparator );
    }

    /**
     * The parameter hides the field of the same name. The value is recorded and false is returned
     * only when it is strictly greater than the stored maximum. Equal or lower values return true
     * and leave the field as it is.
     */
    private boolean advanceMax( int maxSeenValue )
    {
        if( maxSeenValue > this.maxSeenValue )
        {
            this.maxSeenValue = maxSeenValue;
            return false;
        }
        return true;
    }

    /**
     * Gets the evaluated date format order of this field
     *
     * @return the date format order
     */
    public DateFormatSettings getDateFormat()
    {
        // Returns the shared settings once a state-1 build has happened. Before that, and always
        // in state 2, the code below runs.
        if( cachedDateFormat != null )
        {
            return cachedDateFormat;
        }
        FieldElement originalElement = getElement();
        Field field = originalElement.getField();
        // The time zone comes from the element's context on every uncached call. It is passed to
        // both the cached and the evaluated settings.
        TimeZone defaultTimeZone = ReportServerSetup.getElementContext( originalElement ).getTimeZone();
        // Classified only once. Any date formula present makes every later call take the per-call
        // evaluation path.
        if( dateFormatState == 0 )
        {
            if( isEmptyFormula( originalElement.getDateOrderFormula() )
                && isEmptyFormula( originalElement.getYearTypeFormula() )
                && isEmptyFormula( originalElement.getMonthTypeFormula() )
                && isEmptyFormula( originalElement.getDayTypeFormula() )
                && isEmptyFormula( originalElement.getDayOfWeekTypeFormula() )
                && isEmptyFormula( originalElement.getDateFormatTypeFormula() )
                && isEmptyFormula( originalElement.getDateEraTypeFormula() )
                && isEmptyFormula( originalElement.getDateCalendarTypeFormula() )
                && isEmptyFormula( originalElement.getDatePrefixSeparatorFormula() )
                && isEmptyFormula( originalElement.getDateFirstSeparatorFormula() )
                && isEmptyFormula( originalElement.getDateSecondSeparatorFormula() )
                && isEmptyFormula( originalElement.getDateSuffixSeparatorFormula() )
                && isEmptyFormula( originalElement.getDayOfWeekSeparatorFormula() )
                && isEmptyFormula( originalElement.getDayOfWeekPositionFormula() )
                && isEmptyFormula( originalElement.getDayOfWeekEnclosureFormula() ) )
            {
                dateFormatState = 1;
            }
            else
            {
                dateFormatState = 2;
            }
        }
        if( dateFormatState == 1 )
        {
            // The format type comes before the date order here. This matches the constructor's
            // parameter order, not the order of the checks above.
            return cachedDateFormat = new DateFormatSettings( originalElement.getDateFormatType(), originalElement.getDateOrder(),
                                                              originalElement.getYearType(), originalElement.getMonthType(),
                                                              originalElement.getDayType(), originalElement.getDayOfWeekType(),
                                                              originalElement.getDateEraType(), originalElement.getDateCalendarType(),
                                                              originalElement.getDatePrefixSeparator(), originalElement.getDateFirstSeparator(),
                                                              originalElement.getDateSecondSeparator(), originalElement.getDateSuffixSeparator(),
                                                              originalElement.getDayOfWeekSeparator(), originalElement.getDayOfWeekPosition(),
                                                              originalElement.getDayOfWeekEnclosure(), defaultTimeZone );
        }
        // values are evaluated at run time
        int dateFormatType = FormulaFormatter.evaluate( originalElement.getDateFormatTypeFormula(), originalElement.getDateFormatType(), field );
        // Each date property is evaluated from its formula, with its plain value and the field
        // passed along.
        int dateOrder = FormulaFormatter.evaluate( originalElement.getDateOrderFormula(), originalElement.getDateOrder(), field );
        int yearType = FormulaFormatter.evaluate( originalElement.getYearTypeFormula(), originalElement.getYearType(), field );
        int monthType = FormulaFormatter.evaluate( originalElement.getMonthTypeFormula(), originalElement.getMonthType(), field );
        int dayType = FormulaFormatter.evaluate( originalElement.getDayTypeFormula(), originalElement.getDayType(), field );
        int dayOfWeekType = FormulaFormatter.evaluate( originalElement.getDayOfWeekTypeFormula(), originalElement.getDayOfWeekType(), field );
        int dateEraType = FormulaFormatter.evaluate( originalElement.getDateEraTypeFormula(), originalElement.getDateEraType(), field );
        int dateCalendarType = FormulaFormatter.evaluate( originalElement.getDateCalendarTypeFormula(), originalElement.getDateCalendarType(), field );
        String datePrefixSeparator = FormulaFormatter.evaluate( originalElement.getDatePrefixSeparatorFormula(),
                                                                originalElement.getDatePrefixSeparator(), field );
        String dateFirstSeparator = FormulaFormatter.evaluate( originalElement.getDateFirstSeparatorFormula(),
                                                               originalElement.getDateFirstSeparator(), field );
        String dateSecondSeparator = FormulaFormatter.evaluate( originalElement.getDateSecondSeparatorFormula(),
                                                                originalElement.getDateSecondSeparator(), field );
        String dateSuffixSeparator = FormulaFormatter.evaluate( originalElement.getDateSuffixSeparatorFormula(),
                                                                originalElement.getDateSuffixSeparator(), field );
        String dayOfWeekSeparator = FormulaFormatter.evaluate( originalElement.getDayOfWeekSeparatorFormula(),
                                                               originalElement.getDayOfWeekSeparator(), field );
        int dayOfWeekPosition = FormulaFormatter.evaluate( originalElement.getDayOfWeekPositionFormula(), originalElement.getDayOfWeekPosition(),
                                                           field );
        int dayOfWeekEnclosure = FormulaFormatter.evaluate( originalElement.getDayOfWeekEnclosureFormula(), originalElement.getDayOfWeekEnclosure(),
                                                            field );
        // Built anew on each state-2 call, so callers cannot rely on getting the same instance
        // twice.
        return new DateFormatSettings( dateFormatType, dateOrder, yearType, monthType, dayType, dayOfWeekType, dateEraType, dateCalendarType,
                                       datePrefixSeparator, dateFirstSeparator, dateSecondSeparator, dateSuffixSeparator, dayOfWeekSeparator,
                                       dayOfWeekPosition, dayOfWeekEnclosure, defaultTimeZone );
    }

    /**
     * Gets the evaluated time format order of this field
     *
     * @return the time format order
     */
    public TimeFormat getTimeFormat()
    {
        // Returns the cached time format only after a state-1 build; otherwise it falls through.
        if( cachedTimeFormat != null )
        {
            return cachedTimeFormat;
        }
        FieldElement originalElement = getElement();
        Field field = originalElement.getField();
        // Resolved before classification, so the state-1 build captures the context's time zone as
        // of that first call.
        TimeZone defaultTimeZone = ReportServerSetup.getElementContext( originalElement ).getTimeZone();
        // One-time classification. It covers all the time properties that can carry a formula,
        // including the AM and PM strings.
        if( timeFormatState == 0 )
        {
            if( isEmptyFormula( originalElement.getTimeBaseFormula() )
                && isEmptyFormula( originalElement.getAmPmOrderFormula() )
                && isEmptyFormula( originalElement.getHourTypeFormula() )
                && isEmptyFormula( originalElement.getMinuteTypeFormula() )
                && isEmptyFormula( originalElement.getSecondTypeFormula() )
                && isEmptyFormula( originalElement.getHourMinuteSeparatorFormula() )
                && isEmptyFormula( originalElement.getMinuteSecondSeparatorFormula() )
                && isEmptyFormula( originalElement.getAmStringFormula() )
                && isEmptyFormula( originalElement.getPmStringFormula() )
                && isEmptyFormula( originalElement.getTimeFormatTypeFormula() ) )
            {
                timeFormatState = 1;
            }
            else
            {
                timeFormatState = 2;
            }
        }
        if( timeFormatState == 1 )
        {
            // Stored and returned together. The constructor takes the format type first, then the
            // time base and the AM/PM order.
            return cachedTimeFormat = new TimeFormat( originalElement.getTimeFormatType(), originalElement.getTimeBase(),
                                                      originalElement.getAmPmOrder(), originalElement.getHourType(), originalElement.getMinuteType(),
                                                      originalElement.getSecondType(), originalElement.getHourMinuteSeparator(),
                                                      originalElement.getMinuteSecondSeparator(), originalElement.getAmString(),
                                                      originalElement.getPmString(), defaultTimeZone );
        }
        // values are evaluated at run time
        int timeFormatType = FormulaFormatter.evaluate( originalElement.getTimeFormatTypeFormula(), originalElement.getTimeFormatType(), field );
        // Each time property takes its formula, plain value and field. Nothing is kept between
        // calls.
        int timeBase = FormulaFormatter.evaluate( originalElement.getTimeBaseFormula(), originalElement.getTimeBase(), field );
        int amPmOrder = FormulaFormatter.evaluate( originalElement.getAmPmOrderFormula(), originalElement.getAmPmOrder(), field );
        int hourType = FormulaFormatter.evaluate( originalElement.getHourTypeFormula(), originalElement.getHourType(), field );
        int minuteType = FormulaFormatter.evaluate( originalElement.getMinuteTypeFormula(), originalElement.getMinuteType(), field );
        int secondType = FormulaFormatter.evaluate( originalElement.getSecondTypeFormula(), originalElement.getSecondType(), field );
        String hourMinuteSeparator = FormulaFormatter.evaluate( originalElement.getHourMinuteSeparatorFormula(),
                                                                originalElement.getHourMinuteSeparator(), field );
        String minuteSecondSeparator = FormulaFormatter.evaluate( originalElement.getMinuteSecondSeparatorFormula(),
                                                                  originalElement.getMinuteSecondSeparator(), field );
        String amString = FormulaFormatter.evaluate( originalElement.getAmStringFormula(), originalElement.getAmString(), field );
        String pmString = FormulaFormatter.evaluate( originalElement.getPmStringFormula(), originalElement.getPmString(), field );
        // The evaluated time format is not cached, so it reflects the current record on each call.
        return new TimeFormat( timeFormatType, timeBase, amPmOrder, hourType, minuteType, secondType, hourMinuteSeparator,
                               minuteSecondSeparator, amString, pmString, defaultTimeZone );
    }

    /**
     * Gets the evaluated date/time format order of this field
     *
     * @return the date/time format order
     */
    public DateTimeOrderSeparator getDateTimeFormat()
    {
        // Returns the cached order and separator when no formula was found at classification.
        if( cachedDateTimeFormat != null )
        {
            return cachedDateTimeFormat;
        }
        FieldElement originalElement = getElement();
        Field field = originalElement.getField();
        if( dateTimeFormatState == 0 )
        {
            // Only two properties take part here: the date/time order and the separator between
            // the date and time parts.
            if( isEmptyFormula( originalElement.getDateTimeOrderFormula() ) && isEmptyFormula( originalElement.getDateTimeSeparatorFormula() ) )
            {
                dateTimeFormatState = 1;
            }
            else
            {
                dateTimeFormatState = 2;
            }
        }
        if( dateTimeFormatState == 1 )
        {
            // Cached, so every later call returns this same object.
            return cachedDateTimeFormat = new DateTimeOrderSeparator( originalElement.getDateTimeOrder(),
                                                                      originalElement.getDateTimeSeparator() );
        }
        // values are evaluated at run time
        int dateTimeOrder = FormulaFormatter.evaluate( originalElement.getDateTimeOrderFormula(), originalElement.getDateTimeOrder(), field );
        // Both values are evaluated per call in state 2, and the result is not stored.
        String dateTimeSeparator = FormulaFormatter.evaluate( originalElement.getDateTimeSeparatorFormula(), originalElement.getDateTimeSeparator(),
                                                              field );
        return new DateTimeOrderSeparator( dateTimeOrder, dateTimeSeparator );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // Only the doc controller is cleared before the base reset. The format caches and state
        // fields set in this class are not touched here.
        docController = null;
        super.reset();
    }

    /**
     * @return A doc controller, if any by this element
     */
    @Nullable
    public ElementController getDocController()
    {
        // Null until setDocController is called with a value, and again after reset().
        return docController;
    }

    /**
     * Set the doc controller for this element, only one doc controller can be present per element state
     *
     * @param docController The new doc controller
     */
    public void setDocController( @Nullable ElementController docController )
    {
        // Replaces any earlier controller, since only one slot exists per element state.
        this.docController = docController;
    }
}
