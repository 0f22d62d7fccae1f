/*
 * Builds the number, date, time and date-time value formats that a field element is rendered with,
 * plus a slot for HTML page-break data. Each format getter checks, on its first call, whether any
 * of its properties is driven by a formula and stores that answer in an int flag. If none is, it
 * builds the format once from the element's fixed settings, caches it in a field and returns that
 * same object on every later call. If any formula exists, every call evaluates each property
 * through PropertiesUtils against the element's field and returns a new, uncached format.
 */
package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.PropertiesUtils;
import com.inet.report.RendererBase;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.doc.controller.HtmlPageBreak;

import javax.annotation.Nullable;

/**
 * A state helper class for the {@link FieldElement} object.
 */
public class FieldElementState extends ElementState<FieldElement>
{

    /**
     * Cached number format; it is set only on the no-formula path, so it stays null while any
     * number property depends on a formula and getNumberValueFormat then rebuilds on every call.
     */
    private NumberValueFormat numberValueFormat;

    /**
     * Holds one of the DEPENDS_* constants; starts as DEPENDS_UNKNOWN, the int default, and is
     * fixed on the first getNumberValueFormat call.
     */
    private int numberDependsOnFormula;

    /**
     * Cached date format, filled only when dateDependsOnFormula is DEPENDS_NO.
     */
    private DateValueFormat dateValueFormat;

    /**
     * DEPENDS_* flag for the date properties, decided once by getDateValueFormat.
     */
    private int dateDependsOnFormula;

    /**
     * Cached time format, filled only when timeDependsOnFormula is DEPENDS_NO.
     */
    private TimeValueFormat timeValueFormat;

    /**
     * DEPENDS_* flag for the time properties, decided once by getTimeFormat.
     */
    private int timeDependsOnFormula;

    /**
     * Cached date-time format, filled only when no date-time formula is set.
     */
    private DateTimeValueFormat dateTimeValueFormat;

    /**
     * DEPENDS_* flag for the date-time order and separator, decided once by
     * getDateTimeValueFormat.
     */
    private int dateTimeDependsOnFormula;

    /**
     * Page-break data for HTML output; reset clears it and the setter accepts null.
     */
    private HtmlPageBreak pageBreak;

    /**
     * Zero so that the uninitialized flag fields mean the formulas have not been inspected yet.
     */
    private static final int DEPENDS_UNKNOWN = 0;

    private static final int DEPENDS_NO = 1;

    private static final int DEPENDS_YES = 2;

    /**
     * @param sectionState the current state of the whole section
     * @param elementModel the related model
     */
    public FieldElementState( SectionState sectionState, FieldElement elementModel )
    {
        super( sectionState, elementModel );
    }

    /**
     * Create the number value format
     * 
     * @param base the report base
     * @return the created number format
     */
    public NumberValueFormat getNumberValueFormat( RendererBase base )
    {
        // After the first no-formula build this returns the cached object, so changes to the
        // element's settings made later are not picked up by this state.
        if( numberValueFormat != null )
        {
            return numberValueFormat;
        }
        FieldElement model = getModel();
        Field field = model.getField();
        // The formula scan runs once per state; the flag then decides the path for every later
        // call.
        if( numberDependsOnFormula == DEPENDS_UNKNOWN )
        {
            // The element counts as fixed only if every number formula is empty and the
            // one-currency-symbol-per-page option is off; with that option on, the flag becomes
            // DEPENDS_YES so the page-dependent symbol check below runs on every call.
            if( isEmpty( model.getNumberFormatTypeFormula() ) && isEmpty( model.getSuppressIfZeroFormula() )
                && isEmpty( model.getNegativeTypeFormula() ) && isEmpty( model.getUseThousandsSeparatorFormula() )
                && isEmpty( model.getUseLeadingZeroFormula() ) && isEmpty( model.getNDecimalPlacesFormula() )
                && isEmpty( model.getRoundingFormula() ) && isEmpty( model.getRoundingModeFormula() )
                && isEmpty( model.getCurrencySymbolTypeFormula() )
                && isEmpty( model.getUseOneCurrencySymbolPerPageFormula() )
                && isEmpty( model.getCurrencyPositionFormula() )
                && isEmpty( model.getThousandsSeparatorSymbolFormula() )
                && isEmpty( model.getDecimalSeparatorSymbolFormula() ) && isEmpty( model.getCurrencySymbolFormula() )
                && !model.getUseOneCurrencySymbolPerPage() && isEmpty( model.getAllowFieldClippingFormula() )
                && isEmpty( model.getReverseSignForDisplayFormula() ) && isEmpty( model.getCurrencySeparatorFormula() ) )
            {
                numberDependsOnFormula = DEPENDS_NO;
            }
            else
            {
                numberDependsOnFormula = DEPENDS_YES;
            }
        }

        // -1 on the element means the numeral language of the renderer base is used
        int numeralLanguage = model.getNumeralLanguage() == -1 ? base.getNumeralLanguage()
            : model.getNumeralLanguage();
        // Fixed path: the zero-value string and numeral language are taken directly and the result
        // is cached for later calls.
        if( numberDependsOnFormula == DEPENDS_NO )
        {
            numberValueFormat = new NumberValueFormat( model.getNumberFormatType(), model.getSuppressIfZero(),
                model.getNegativeType(), model.getUseThousandsSeparator(), model.getUseLeadingZero(),
                model.getNDecimalPlaces(), model.getRounding(), model.getRoundingMode(), model.getCurrencySymbolType(),
                model.getUseOneCurrencySymbolPerPage(), model.getCurrencyPosition(),
                model.getThousandsSeparatorSymbol(), model.getDecimalSeparatorSymbol(), model.getCurrencySymbol(),
                model.isAllowFieldClipping(), model.isReverseSignForDisplay(), model.getZeroValueString(),
                numeralLanguage, model.getCurrencySeparator() );
            return numberValueFormat;
        }
        // Each evalXxxProperty call gets the formula, the element's fixed value and the field, in
        // the same order for every property below.
        int numberFormatType = PropertiesUtils.evalIntegerProperty(
            model.getNumberFormatTypeFormula(), model.getNumberFormatType(), field );
        boolean suppressIfZero = PropertiesUtils.evalBooleanProperty(
            model.getSuppressIfZeroFormula(), model.getSuppressIfZero(), field );
        int negativeType = PropertiesUtils.evalIntegerProperty(
            model.getNegativeTypeFormula(), model.getNegativeType(), field );
        boolean useThousandsSeparator = PropertiesUtils.evalBooleanProperty(
            model.getUseThousandsSeparatorFormula(), model.getUseThousandsSeparator(), field );
        boolean useLeadingZero = PropertiesUtils.evalBooleanProperty(
            model.getUseLeadingZeroFormula(), model.getUseLeadingZero(), field );
        int nDecimalPlaces = PropertiesUtils.evalIntegerProperty(
            model.getNDecimalPlacesFormula(), model.getNDecimalPlaces(), field );
        // Rounding is negated both on the way in and on the way out: a fixed rounding of 2 is
        // passed as -2, and if that default comes back unchanged it is negated back to 2.
        int rounding = (-1) * PropertiesUtils.evalIntegerProperty(
            model.getRoundingFormula(), -1 * model.getRounding(), field );
        int roundingMode = PropertiesUtils.evalIntegerProperty(
            model.getRoundingModeFormula(), model.getRoundingMode(), field );
        int currencySymbolType = PropertiesUtils.evalIntegerProperty(
            model.getCurrencySymbolTypeFormula(), model.getCurrencySymbolType(), field );
        int currencyPosition = PropertiesUtils.evalIntegerProperty(
            model.getCurrencyPositionFormula(), model.getCurrencyPosition(), field );
        String thousandsSeparatorSymbol = PropertiesUtils.evalStringProperty(
            model.getThousandsSeparatorSymbolFormula(), model.getThousandsSeparatorSymbol(), field );
        String decimalSeparatorSymbol = PropertiesUtils.evalStringProperty(
            model.getDecimalSeparatorSymbolFormula(), model.getDecimalSeparatorSymbol(), field );
        String currencySeparator = PropertiesUtils.evalStringProperty(
            model.getCurrencySeparatorFormula(), model.getCurrencySeparator(), field );
        boolean reverseSignForDisplay = PropertiesUtils.evalBooleanProperty(
            model.getReverseSignForDisplayFormula(), model.isReverseSignForDisplay(), field );
        boolean useOneCurrencySymbolPerPage = PropertiesUtils.evalBooleanProperty(
            model.getUseOneCurrencySymbolPerPageFormula(), model.getUseOneCurrencySymbolPerPage(), field );
        String currencySymbol = PropertiesUtils.evalStringProperty(
            model.getCurrencySymbolFormula(), model.getCurrencySymbol(), field );
        // With one symbol per page enabled, the symbol is blanked whenever showedSymbolFor returns
        // true for base.currentPage, so the same element can show the symbol on one call and an
        // empty string on the next.
        if( useOneCurrencySymbolPerPage && showedSymbolFor( base.currentPage ) )
        {
            currencySymbol = "";
        }
        // Built fresh on each formula-driven call and never stored, since the evaluated values can
        // differ between calls; field clipping is evaluated inline, and the zero-value string has
        // no formula.
        return new NumberValueFormat( numberFormatType, suppressIfZero, negativeType, useThousandsSeparator,
            useLeadingZero, nDecimalPlaces, rounding, roundingMode, currencySymbolType, useOneCurrencySymbolPerPage,
            currencyPosition, thousandsSeparatorSymbol, decimalSeparatorSymbol, currencySymbol,
            PropertiesUtils.evalBooleanProperty( model.getAllowFieldClippingFormula(), model.isAllowFieldClipping(), field ),
            reverseSignForDisplay, model.getZeroValueString(), numeralLanguage,
            currencySeparator );
    }

    /**
     * Create the date format
     * 
     * @return the created date format
     */
    public DateValueFormat getDateValueFormat()
    {
        // Cached fixed date format from an earlier call; the formula path never reaches this
        // return because it does not store its result.
        if( dateValueFormat != null )
        {
            return dateValueFormat;
        }
        FieldElement model = getModel();
        Field field = model.getField();
        // The date formula scan is done once and the answer kept in dateDependsOnFormula.
        if( dateDependsOnFormula == DEPENDS_UNKNOWN )
        {
            // Any single non-empty formula among these fifteen date properties makes the whole
            // date format formula-driven.
            if( isEmpty( model.getDateOrderFormula() ) && isEmpty( model.getYearTypeFormula() )
                && isEmpty( model.getMonthTypeFormula() ) && isEmpty( model.getDayTypeFormula() )
                && isEmpty( model.getDayOfWeekTypeFormula() ) && isEmpty( model.getDateFormatTypeFormula() )
                && isEmpty( model.getDateEraTypeFormula() ) && isEmpty( model.getDateCalendarTypeFormula() )
                && isEmpty( model.getDatePrefixSeparatorFormula() ) && isEmpty( model.getDateFirstSeparatorFormula() )
                && isEmpty( model.getDateSecondSeparatorFormula() ) && isEmpty( model.getDateSuffixSeparatorFormula() )
                && isEmpty( model.getDayOfWeekSeparatorFormula() ) && isEmpty( model.getDayOfWeekPositionFormula() )
                && isEmpty( model.getDayOfWeekEnclosureFormula() ) )
            {
                dateDependsOnFormula = DEPENDS_NO;
            }
            else
            {
                dateDependsOnFormula = DEPENDS_YES;
            }
        }
        // Fixed path: the format is built from the element's settings and cached. The argument
        // order here differs from the order of the getters in the scan above, with the format type
        // first.
        if( dateDependsOnFormula == DEPENDS_NO )
        {
            dateValueFormat = new DateValueFormat( model.getDateFormatType(), model.getDateOrder(),
                model.getYearType(), model.getMonthType(), model.getDayType(), model.getDayOfWeekType(),
                model.getDateEraType(), model.getDateCalendarType(), model.getDatePrefixSeparator(),
                model.getDateFirstSeparator(), model.getDateSecondSeparator(), model.getDateSuffixSeparator(),
                model.getDayOfWeekSeparator(), model.getDayOfWeekPosition(), model.getDayOfWeekEnclosure() );
            return dateValueFormat;
        }
        // Every date property is evaluated, even those without a formula, with the element's own
        // value passed as the default.
        int dateFormatType = PropertiesUtils.evalIntegerProperty(
            model.getDateFormatTypeFormula(), model.getDateFormatType(), field );
        int dateOrder = PropertiesUtils.evalIntegerProperty(
            model.getDateOrderFormula(), model.getDateOrder(), field );
        int yearType = PropertiesUtils.evalIntegerProperty(
            model.getYearTypeFormula(), model.getYearType(), field );
        int monthType = PropertiesUtils.evalIntegerProperty(
            model.getMonthTypeFormula(), model.getMonthType(), field );
        int dayType = PropertiesUtils.evalIntegerProperty(
            model.getDayTypeFormula(), model.getDayType(), field );
        int dayOfWeekType = PropertiesUtils.evalIntegerProperty(
            model.getDayOfWeekTypeFormula(), model.getDayOfWeekType(), field );
        int dateEraType = PropertiesUtils.evalIntegerProperty(
            model.getDateEraTypeFormula(), model.getDateEraType(), field );
        int dateCalendarType = PropertiesUtils.evalIntegerProperty(
            model.getDateCalendarTypeFormula(), model.getDateCalendarType(), field );
        String datePrefixSeparator = PropertiesUtils.evalStringProperty(
            model.getDatePrefixSeparatorFormula(), model.getDatePrefixSeparator(), field );
        String dateFirstSeparator = PropertiesUtils.evalStringProperty(
            model.getDateFirstSeparatorFormula(), model.getDateFirstSeparator(), field );
        String dateSecondSeparator = PropertiesUtils.evalStringProperty(
            model.getDateSecondSeparatorFormula(), model.getDateSecondSeparator(), field );
        String dateSuffixSeparator = PropertiesUtils.evalStringProperty(
            model.getDateSuffixSeparatorFormula(), model.getDateSuffixSeparator(), field );
        String dayOfWeekSeparator = PropertiesUtils.evalStringProperty(
            model.getDayOfWeekSeparatorFormula(), model.getDayOfWeekSeparator(), field );
        int dayOfWeekPosition = PropertiesUtils.evalIntegerProperty(
            model.getDayOfWeekPositionFormula(), model.getDayOfWeekPosition(), field );
        int dayOfWeekEnclosure = PropertiesUtils.evalIntegerProperty(
            model.getDayOfWeekEnclosureFormula(), model.getDayOfWeekEnclosure(), field );
        // Returned uncached, so each call evaluates all fifteen properties again.
        return new DateValueFormat( dateFormatType, dateOrder, yearType, monthType, dayType, dayOfWeekType,
            dateEraType, dateCalendarType, datePrefixSeparator, dateFirstSeparator, dateSecondSeparator,
            dateSuffixSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure );
    }

    /**
     * Create the time format
     * 
     * @return the created time format
     */
    public TimeValueFormat getTimeFormat()
    {
        // Cached fixed time format; non-null only after a no-formula build.
        if( timeValueFormat != null )
        {
            return timeValueFormat;
        }
        FieldElement model = getModel();
        Field field = model.getField();
        // Decided once per state; later calls skip the ten isEmpty checks.
        if( timeDependsOnFormula == DEPENDS_UNKNOWN )
        {
            // If all ten time formulas are empty the format cannot vary, so it is safe to build it
            // once and cache it.
            if( isEmpty( model.getTimeBaseFormula() ) && isEmpty( model.getAmPmOrderFormula() )
                && isEmpty( model.getHourTypeFormula() ) && isEmpty( model.getMinuteTypeFormula() )
                && isEmpty( model.getSecondTypeFormula() ) && isEmpty( model.getHourMinuteSeparatorFormula() )
                && isEmpty( model.getMinuteSecondSeparatorFormula() ) && isEmpty( model.getAmStringFormula() )
                && isEmpty( model.getPmStringFormula() ) && isEmpty( model.getTimeFormatTypeFormula() ) )
            {
                timeDependsOnFormula = DEPENDS_NO;
            }
            else
            {
                timeDependsOnFormula = DEPENDS_YES;
            }
        }
        // Fixed path: the time format type is passed first, followed by the base, AM/PM order and
        // the parts.
        if( timeDependsOnFormula == DEPENDS_NO )
        {
            timeValueFormat = new TimeValueFormat( model.getTimeFormatType(), model.getTimeBase(),
                model.getAmPmOrder(), model.getHourType(), model.getMinuteType(), model.getSecondType(),
                model.getHourMinuteSeparator(), model.getMinuteSecondSeparator(), model.getAmString(),
                model.getPmString() );
            return timeValueFormat;
        }
        // Formula path: each of the ten time properties is evaluated on every call.
        int timeFormatType = PropertiesUtils.evalIntegerProperty(
            model.getTimeFormatTypeFormula(), model.getTimeFormatType(), field );
        int timeBase = PropertiesUtils.evalIntegerProperty(
            model.getTimeBaseFormula(), model.getTimeBase(), field );
        int amPmOrder = PropertiesUtils.evalIntegerProperty(
            model.getAmPmOrderFormula(), model.getAmPmOrder(), field );
        int hourType = PropertiesUtils.evalIntegerProperty(
            model.getHourTypeFormula(), model.getHourType(), field );
        int minuteType = PropertiesUtils.evalIntegerProperty(
            model.getMinuteTypeFormula(), model.getMinuteType(), field );
        int secondType = PropertiesUtils.evalIntegerProperty(
            model.getSecondTypeFormula(), model.getSecondType(), field );
        String hourMinuteSeparator = PropertiesUtils.evalStringProperty(
            model.getHourMinuteSeparatorFormula(), model.getHourMinuteSeparator(), field );
        String minuteSecondSeparator = PropertiesUtils.evalStringProperty(
            model.getMinuteSecondSeparatorFormula(), model.getMinuteSecondSeparator(), field );
        String amString = PropertiesUtils.evalStringProperty(
            model.getAmStringFormula(), model.getAmString(), field );
        String pmString = PropertiesUtils.evalStringProperty(
            model.getPmStringFormula(), model.getPmString(), field );
        // New object per call on this path; timeValueFormat stays null.
        return new TimeValueFormat( timeFormatType, timeBase, amPmOrder, hourType, minuteType, secondType,
            hourMinuteSeparator, minuteSecondSeparator, amString, pmString );
    }

    /**
     * Create the <code>DateTimeValueFormat</code>
     * 
     * @return the created date time format
     */
    public DateTimeValueFormat getDateTimeValueFormat()
    {
        // Cached fixed date-time format.
        if( dateTimeValueFormat != null )
        {
            return dateTimeValueFormat;
        }
        FieldElement model = getModel();
        Field field = model.getField();
        // Only two properties, the order and the separator, decide whether the date-time format
        // can be cached.
        if( dateTimeDependsOnFormula == DEPENDS_UNKNOWN )
        {
            // A formula on either the order or the separator is enough to switch to the per-call
            // evaluation path.
            if( isEmpty( model.getDateTimeOrderFormula() ) && isEmpty( model.getDateTimeSeparatorFormula() ) )
            {
                dateTimeDependsOnFormula = DEPENDS_NO;
            }
            else
            {
                dateTimeDependsOnFormula = DEPENDS_YES;
            }
        }
        // Fixed path: built from the element's order and separator and cached for all later calls.
        if( dateTimeDependsOnFormula == DEPENDS_NO )
        {
            dateTimeValueFormat = new DateTimeValueFormat( model.getDateTimeOrder(), model.getDateTimeSeparator() );
            return dateTimeValueFormat;
        }
        // Both values are evaluated against the field on every call; the result is not stored.
        int dateTimeOrder = PropertiesUtils.evalIntegerProperty(
            model.getDateTimeOrderFormula(), model.getDateTimeOrder(), field );
        String dateTimeSeparator = PropertiesUtils.evalStringProperty(
            model.getDateTimeSeparatorFormula(), model.getDateTimeSeparator(), field );
        return new DateTimeValueFormat( dateTimeOrder, dateTimeSeparator );
    }

    /**
     * Clears the page break before delegating to the superclass reset; the cached formats and
     * DEPENDS_* flags are not touched here, so they survive a reset.
     */
    @Override
    public void reset()
    {
        pageBreak = null;
        super.reset();
    }

    /**
     * Gets the paging state
     *
     * @return the page-break information if not null
     */
    @Nullable
    public HtmlPageBreak getHtmlPageBreak()
    {
        // May be null, either before any setter call or after reset.
        return pageBreak;
    }

    /**
     * Sets the page-break status
     *
     * @param pageBreak wrapper object that defines status
     */
    public void setHtmlPageBreak( @Nullable HtmlPageBreak pageBreak )
    {
        // Stored as given, null included; reset clears it again.
        this.pageBreak = pageBreak;
    }
}
