package com.inet.report.adhoc.server.renderer;

import com.inet.classloader.I18nMessages;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.layout.FontLayout;
import com.inet.lib.json.Json;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractValueElement;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractColumn;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;

import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RendererHelper
{

    @Nonnull
    public static final I18nMessages messages = new I18nMessages( "com.inet.report.adhoc.server.renderer.i18n.Renderer", RendererHelper.class );

    /**
     * Returns true if the export format is not excel.
     *
     * @param engine {@link Engine}
     * @return true if the export format is not excel
     */
    public static boolean isExportFormatNotExcel( @Nonnull Engine engine )
    {
        return isNotExcelFormat( engine.getExportFormat() );
    }

    /**
     * Returns true if the export format is not excel.
     *
     * @param format the format
     * @return true if the export format is not excel
     */
    public static boolean isNotExcelFormat( @Nonnull String format )
    {
        // The comparison is case-sensitive, so for example "XLSX" counts as not excel. A null
        // format throws a NullPointerException.
        switch( format )
        {
            case "xlsx":
            case "xls":
                return false;
        }
        return true;
    }

    /**
     * Fill the font values for an element.
     *
     * @param element the element to fill
     * @param font the font used for the element
     */
    public static void applyFontStyle( @Nonnull AbstractFontElement element, @Nonnull ThemeFont font )
    {
        element.setFontName( font.getName() );
        element.setFontSizeTwips( font.getSize() );
        element.setFontStyle( font.getStyle() );
        element.setFontColor( font.getColor() );
    }

    /**
     * Calculate the line height.
     *
     * @param font the font used for the calculation
     * @return the calculated line height.
     */
    public static int calculateLineHeight( @Nonnull ThemeFont font )
    {
        FontLayout fontLayout = FontCacheLocator.get().getFontCache().getFontLayout( font.getName(), font.getStyle(), font.getSize(), false );
        // The line height is ascent + descent + leading of the font at its theme size. Example: 12
        // + 4 + 2 gives 18.
        return fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
    }

    /**
     * Calculate the line height and set the height.
     *
     * @param element the element to fill with the line height
     * @param font the font used for the calculation
     */
    public static void applyLineHeight( Element element, @Nonnull ThemeFont font )
    {
        element.setHeight( calculateLineHeight( font ) );
    }

    /**
     * Set the page background color as background color for the section.
     *
     * @param section {@link Section} where the background color should be set
     * @param theme {@link AdHocTheme}
     */
    public static void applySectionBackground( @Nullable Section section, @Nonnull AdHocTheme theme )
    {
        // A missing section is ignored, so callers can pass optional sections directly.
        if( section != null )
        {
            section.setBackColor( theme.getPageBackgroundColor() );
        }
    }

    /**
     * Create and add a group, the group is configured the same as
     * {@link #configureGroup(Engine, Group, GroupData, TemplateDataViewDefaults)}
     *
     * @param engine {@link Engine} report engine
     * @param field {@link Field} used to create the group
     * @param groupData {@link GroupData}
     * @param defaults {@link TemplateDataViewDefaults}
     * @return the new {@link Group}
     * @throws ReportException if engine can not add a group
     */
    public static Group createGroup( @Nonnull Engine engine, @Nonnull Field field, @Nonnull GroupData groupData, @Nullable TemplateDataViewDefaults defaults ) throws ReportException
    {
        Group group = engine.addGroup( field );
        configureGroup( engine, group, groupData, defaults );
        // Keep-together is set after configureGroup, so any setting made there is overridden.
        group.setKeepTogether( 2 );
        return group;
    }

    /**
     * Configure a group.
     *
     * <ul>
     * <li>The sort order of the group is taken from the group data.</li>
     * <li>For number values the group name can be formatted with the value format of the group data.</li>
     * <li>For string values a configured sort field of the defaults is used instead of the group field.</li>
     * <li>For other values the time period of the group data defines when the section is printed, the group
     * value and the format of the group name.</li>
     * </ul>
     *
     * @param engine {@link Engine}
     * @param group {@link Group} group instance
     * @param groupData {@link GroupData}
     * @param defaults {@link TemplateDataViewDefaults}
     * @throws ReportException throws when a formula field can't be added
     */
    public static void configureGroup( @Nonnull Engine engine, @Nonnull Group group, @Nonnull GroupData groupData, @Nullable TemplateDataViewDefaults defaults ) throws ReportException
    {
        // This is read before any branch may replace the group field, so formulas refer to the
        // field the group was created with.
        Field field = group.getField();
        group.setSort( groupData.getSortOrderCC() );

        Fields fields = engine.getFields();
        switch( field.getValueType() )
        {
            case 6:
            case 7:
                String numberFormula = null;
                switch( groupData.getValueFormat() )
                {
                    case NUMBER_FORMAT_INTEGER:
                        numberFormula = "ToText( {0}, 0 )";
                        break;
                    case NUMBER_FORMAT_INTEGER_PLAIN:
                        numberFormula = "ToText( {0}, 0, '' )";
                        break;
                    case NUMBER_FORMAT_FRACTIONAL:
                        numberFormula = "ToText( {0} )";
                        break;
                    case NUMBER_FORMAT_CURRENCY:
                        numberFormula = "ToText( $({0}) )";
                        break;
                    case NUMBER_FORMAT_PERCENT_INTEGER:
                        numberFormula = "ToText( {0} * 100, 0 ) & '%'";
                        break;
                    case NUMBER_FORMAT_PERCENT_FRACTIONAL:
                        numberFormula = "ToText( {0} * 100 ) & '%'";
                        break;
                    default:
                        break;
                }
                if( numberFormula != null )
                {
                    group.setCustomizeGroupNameField( 2 );
                    // {0} is replaced by the field reference. Example: ref name "Amount" with
                    // NUMBER_FORMAT_INTEGER gives "ToText( {Amount}, 0 )".
                    group.setGroupNameFormula( fields.addFormulaField( "", numberFormula.replace( "{0}", "{" + field.getRefName() + "}" ), 3 ) );
                }
                // Value types 6 and 7 skip all time-period handling. A value format outside the
                // listed cases leaves the default group name.
                return;
            case 11:
                if( defaults != null )
                {
                    // The group value switches to the configured sort field. The group name
                    // formula below still shows the original field, because the local field still
                    // refers to it.
                    String sortField = defaults.getSortField( field.getRefName() );
                    if( sortField != null )
                    {
                        // Throws a ValidationException without a property name if the sort field
                        // does not exist in the report.
                        group.setField( RendererHelper.findFieldByName( fields, sortField, null ) );
                        group.setCustomizeGroupNameField( 2 );
                        group.setGroupNameFormula( fields.addFormulaField( "", "{" + field.getRefName() + "}", 3 ) );
                    }
                }
                // Value type 11 also skips time-period handling. Without defaults or a configured
                // sort field, the group is left as it was.
                return;
        }

        GroupData.TimePeriod timePeriod = groupData.getTimePeriod();

        // Periods not listed in this switch, such as WEEKDAY, keep 0, the same value as DAY.
        int sectionWillBePrinted = 0;
        switch( timePeriod )
        {
            case DAY:
                sectionWillBePrinted = 0;
                break;
            case WEEK:
                sectionWillBePrinted = 1;
                break;
            case TWO_WEEKS:
                sectionWillBePrinted = 2;
                break;
            case HALF_MONTH:
                sectionWillBePrinted = 3;
                break;
            case MONTH:
                sectionWillBePrinted = 4;
                break;
            case QUARTER:
                sectionWillBePrinted = 5;
                break;
            case HALF_YEAR:
                sectionWillBePrinted = 6;
                break;
            case YEAR:
                sectionWillBePrinted = 7;
                break;
            case SECOND:
                sectionWillBePrinted = 8;
                break;
            case MINUTE:
                sectionWillBePrinted = 9;
                break;
            case HOUR:
                sectionWillBePrinted = 10;
                break;
            case AM_PM:
                sectionWillBePrinted = 11;
                break;
        }

        group.setSectionWillBePrinted( sectionWillBePrinted );

        // -----------------------------------------
        // formula for the group value of the time period
        // -----------------------------------------
        String rawFormula = null;
        switch( timePeriod )
        {
            case WEEKDAY:
                rawFormula = "Weekday({0})";
                break;
            case CALENDAR_WEEK:
                rawFormula = "Datepart('ww', {0})";
                break;
            case MONTHLY_HALVES:
                rawFormula = "IIF( Day({0}) < 16, 1, 2)";
                break;
            case MONTH_NAMES:
                rawFormula = "Month({0})";
                break;
            case QUARTER_NUMBERS:
                rawFormula = "If ( Month({0}) in 1 to 3 ) Then 1\nElse If ( Month({0}) in 4 to 6 ) Then 2\nElse If ( Month({0}) in 7 to 9 ) Then 3\nElse 4";
                break;
            case HALF_YEAR_NUMBERS:
                rawFormula = "IIF( Month({0}) < 7, 1, 2)";
                break;
            case SECOND_NUMBERS:
                rawFormula = "Second({0})";
                break;
            case MINUTE_NUMBERS:
                rawFormula = "Minute({0})";
                break;
            case HOUR_NUMBERS:
                rawFormula = "Hour({0})";
                break;
            case TIME_OF_DAY:
                rawFormula = "IIF( Hour({0}) < 12, 'AM', 'PM')";
                break;
        }
        if( rawFormula != null )
        {
            // The group now uses a new formula field that is named after the time period and made
            // unique. The original field is only referenced inside the formula. Later name
            // formulas use CurrentFieldValue, so they follow this replacement.
            field = fields.addFormulaField( uniqueFormulaName( engine, timePeriod.name() ), rawFormula.replace( "{0}", "{" + field.getRefName() + "}" ), 0 );
            group.setField( field );
        }

        // -----------------------------------------
        // formula for the group name format
        // -----------------------------------------
        String formula = null;
        // Periods without a case here, and value formats that do not match the period, keep the
        // default group name.
        switch( timePeriod )
        {
            case DAY:
            case WEEK:
            case TWO_WEEKS:
            case HALF_MONTH:
                switch( groupData.getValueFormat() )
                {
                    case DATE_FORMAT_SHORT:
                        formula = "ToText( Date(CurrentFieldValue), 'short' )";
                        break;
                    case DATE_FORMAT_MEDIUM:
                        formula = "ToText( Date(CurrentFieldValue), 'medium' )";
                        break;
                    case DATE_FORMAT_LONG:
                        formula = "ToText( Date(CurrentFieldValue), 'long' )";
                        break;
                }
                break;
            case SECOND:
            case MINUTE:
            case HOUR:
            case AM_PM:
                switch( groupData.getValueFormat() )
                {
                    case DATETIME_FORMAT_SHORT:
                        formula = "ToText( DateTime(CurrentFieldValue), 'short' )";
                        break;
                    case DATETIME_FORMAT_MEDIUM:
                        formula = "ToText( DateTime(CurrentFieldValue), 'medium' )";
                        break;
                    case DATETIME_FORMAT_LONG:
                        formula = "ToText( DateTime(CurrentFieldValue), 'long' )";
                        break;
                    case TIME_FORMAT_SHORT:
                        formula = "ToText( Time(CurrentFieldValue), 'short' )";
                        break;
                    case TIME_FORMAT_MEDIUM:
                        formula = "ToText( Time(CurrentFieldValue), 'medium' )";
                        break;
                    case TIME_FORMAT_LONG:
                        formula = "ToText( Time(CurrentFieldValue), 'long' )";
                        break;
                }
                break;
            case WEEKDAY:
                formula = "WeekdayName( CurrentFieldValue )";
                break;
            case MONTH_NAMES:
                formula = "MonthName( CurrentFieldValue )";
                break;
        }

        if( formula != null )
        {
            group.setCustomizeGroupNameField( 2 );
            group.setGroupNameFormula( fields.addFormulaField( "", formula, 3 ) );
        }
    }

    /**
     * Add the group name field to the group its header
     *
     * @param group {@link Group} group instance
     * @param groupHeader {@link Section} header section
     * @param groupData {@link GroupData} used for group name field
     * @param font {@link ThemeFont}
     * @param size font size
     * @return the {@link FieldElement} runtime element added to section
     * @throws ReportException if the element can't be added
     */
    public static @Nonnull FieldElement addGroupNameElement( Group group, Section groupHeader, GroupData groupData, ThemeFont font, int size ) throws ReportException
    {
        // create group name element
        FieldElement fieldElement = groupHeader.addFieldElement( group.getGroupNameField(), 0, 0, groupHeader.getWidth(), size );
        applyFontStyle( fieldElement, font );
        // The height comes from the size parameter, not from the theme font's size.
        FontLayout fontLayout = FontCacheLocator.get().getFontCache().getFontLayout( font.getName(), font.getStyle(), size, false );
        fieldElement.setHeight( fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading() );
        // Passing null as the summary field means only the column's value format is applied.
        applyValueFormat( fieldElement, null, groupData );
        // applyFontStyle above set the theme font's size. This line must come after it so that
        // size wins.
        fieldElement.setFontSizeTwips( size );
        // allow multi line
        fieldElement.setCanGrow( true );
        return fieldElement;
    }

    /**
     * Set all format values from the {@link AbstractFormatableColumn} to the {@link AbstractValueElement}.
     *
     * @param element the element to change
     * @param summaryField the used summary field can be null
     * @param formatable the values used for the value type
     */
    public static void applyValueFormat( @Nonnull AbstractValueElement element, @Nullable SummaryField summaryField, @Nonnull AbstractFormatableColumn formatable )
    {
        switch( formatable.getValueFormat() )
        {
            case DATE_FORMAT_SHORT:
                element.setDateFormatType( 1 );
                element.setDateTimeOrder( 2 );
                break;
            case DATE_FORMAT_MEDIUM:
                element.setDateFormatType( 3 );
                element.setDateTimeOrder( 2 );
                break;
            case DATE_FORMAT_LONG:
                element.setDateFormatType( 0 );
                element.setDateTimeOrder( 2 );
                break;
            case DATETIME_FORMAT_SHORT:
                element.setDateFormatType( 1 );
                element.setTimeFormatType( 1 );
                element.setDateTimeOrder( 4 );
                break;
            case DATETIME_FORMAT_MEDIUM:
                element.setDateFormatType( 3 );
                element.setTimeFormatType( 3 );
                element.setDateTimeOrder( 4 );
                break;
            case DATETIME_FORMAT_LONG:
                element.setDateFormatType( 0 );
                element.setTimeFormatType( 0 );
                element.setDateTimeOrder( 4 );
                break;
            case TIME_FORMAT_SHORT:
                element.setTimeFormatType( 1 );
                element.setDateTimeOrder( 3 );
                break;
            case TIME_FORMAT_MEDIUM:
                element.setTimeFormatType( 3 );
                element.setDateTimeOrder( 3 );
                break;
            case TIME_FORMAT_LONG:
                element.setTimeFormatType( 0 );
                element.setDateTimeOrder( 3 );
                break;
            case NUMBER_FORMAT_INTEGER:
                element.setNumberFormatType( 3 );
                break;
            case NUMBER_FORMAT_INTEGER_PLAIN:
                element.setNumberFormatType( 2 );
                element.setNDecimalPlaces( 0 );
                element.setRounding( 0 );
                element.setUseThousandsSeparator( false );
                break;
            case NUMBER_FORMAT_FRACTIONAL:
                element.setNumberFormatType( 4 );
                break;
            case NUMBER_FORMAT_CURRENCY:
                element.setNumberFormatType( 6 );
                break;
            case NUMBER_FORMAT_PERCENT_INTEGER:
                element.setNumberFormatType( 5 );
                element.setNDecimalPlaces( 0 );
                element.setRounding( 0 );
                break;
            case NUMBER_FORMAT_PERCENT_FRACTIONAL:
                element.setNumberFormatType( 5 );
                break;
        }
        if( summaryField != null )
        {
            // Operations not listed here leave the format set by the column unchanged.
            switch( summaryField.getSummaryOperation() )
            {
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 14:
                    // A summary whose number format is already one of these types keeps its own
                    // format and returns here. Every other format is replaced by the fixed
                    // two-decimal format below.
                    switch( element.getNumberFormatType() )
                    {
                        case 4:
                        case 5:
                        case 6:
                            return;
                    }
                    element.setNumberFormatType( 4 );
                    element.setNDecimalPlaces( 2 );
                    element.setRounding( -2 );
                    element.setUseThousandsSeparator( true );
                    break;
                // These operations always get number format type 3, whatever the column format
                // was.
                case 6:
                case 9:
                    element.setNumberFormatType( 3 );
            }
        }
    }

    /**
     * Read a JSON value if the value exists for the key. If the value does not exist or is defined as null the default value will be returned.
     *
     * @param <T> value class
     * @param <KEY> the key class
     * @param valueMap the map with the value as JSON
     * @param key the key for the value
     * @param valueClass the class of the value
     * @param defaultValue the default value if no value is defined
     * @return the value or if the value not exist the default value
     */
    public static <T,KEY> @Nullable T readJsonValue( @Nonnull Map<KEY,String> valueMap, @Nonnull KEY key, @Nonnull Class<T> valueClass, @Nullable T defaultValue )
    {
        // A missing key returns the default without parsing anything.
        String jsonString = valueMap.get( key );
        if( jsonString == null )
            return defaultValue;
        Object value = new Json().fromJson( jsonString, valueClass );
        // A JSON literal null parses to null and also yields the default. The cast is unchecked
        // and relies on fromJson producing an instance of valueClass.
        return value != null ? (T)value : defaultValue;
    }

    /**
     * Find the field by {@link AbstractColumn#getColumnKey()}.
     *
     * @param fields {@link Fields} list fields of the report {@link Engine}
     * @param column the column to search
     * @param key The property key for the exception on error.
     * @return a column with the name of {@link AbstractColumn#getColumnKey()}
     * @throws ValidationException if the column not exist
     */
    public static @Nonnull Field findFieldByColumn( Fields fields, AbstractColumn column, @Nullable RendererPropertyKey<?> key )
    {
        return findFieldByName( fields, column.getColumnKey(), key );
    }

    /**
     * Find the field by name.
     *
     * @param fields {@link Fields} list fields of the report {@link Engine}
     * @param name the name of the field
     * @param key The property key for the exception on error.
     * @return when field is found, otherwise an exception will throw
     * @throws ValidationException if the field not exist
     */
    public static @Nonnull Field findFieldByName( Fields fields, String name, @Nullable RendererPropertyKey<?> key )
    {
        Field field = fields.getField( name );
        if( field == null )
            throw new ValidationException( key != null ? key.getName() : null, messages.getMsg( "err.cannotFindColumn", name ) );
        return field;
    }

    /**
     * Add a new summary field.
     *
     * @param fields {@link Fields} list fields of the report {@link Engine}
     * @param field the field for the summary field
     * @param operation the {@link SummaryOperation} for the field
     * @param group the group to gather the data
     * @param usedNames tracking of possible double names
     * @param key The property key for the exception on error.
     * @return the new add {@link SummaryField}
     * @throws ReportException if the field cant add
     */
    public static @Nonnull SummaryField addSummaryField( @Nonnull Fields fields, Field field, @Nonnull SummaryOperation operation, @Nullable Group group, @Nonnull HashSet<String> usedNames, @Nullable RendererPropertyKey<?> key ) throws ReportException
    {
        SummaryField summary = fields.addSummaryField( field, operation.getSumOp(), uniqueName( field.getName(), usedNames ) );
        // The nth value comes from the operation for every summary, even when that operation does
        // not use it.
        summary.setSummaryNth( operation.getSumNth() );

        String field2nd = operation.getField2nd();
        // A second field is only resolved when the operation names one. An unknown name throws a
        // ValidationException.
        if( field2nd != null )
            summary.setField2nd( findFieldByName( fields, field2nd, key ) );

        // A null group is passed on as is.
        summary.setGroup( group );
        return summary;
    }

    /**
     * Find a unique name in the set of used names
     *
     * @param name the name to try
     * @param usedNames the used names
     * @return a unique name
     */
    public static String uniqueName( String name, HashSet<String> usedNames )
    {
        int i = 0;
        String newName = name;
        // add returns false while the name is already taken, so the loop keeps counting up until a
        // free name is found. The returned name is left in usedNames, which reserves it for later
        // calls. Example: with {"Sales", "Sales_1"} used, "Sales" becomes "Sales_2".
        while( !usedNames.add( newName ) )
            newName = name + '_' + ++i;
        return newName;
    }

    /**
     * Find a unique name for formula fields.
     *
     * @param engine {@link Engine}
     * @param name the name to try
     * @return a unique name
     * @throws ReportException if the field cant be read
     */
    public static String uniqueFormulaName( Engine engine, String name ) throws ReportException
    {
        int i = 0;
        String newName = name;
        Fields fields = engine.getFields();
        // The name is only checked, not reserved. Two calls made before the field is added return
        // the same name, so the formula field must be added before the next call. Example: with
        // "MONTH_NAMES" present, the result is "MONTH_NAMES_1".
        while( fields.getFormulaField( newName ) != null )
            newName = name + '_' + ++i;
        return newName;
    }

    /**
     * Returns the name without its last element (separator '.').
     *
     * @param name the name to remove last element
     * @return the name of the parent element
     */
    public static @Nonnull String getParentName( @Nonnull String name )
    {
        int index = name.lastIndexOf( '.' );
        // Requiring index > 0 keeps a name that starts with '.' unchanged. Example: "a.b.c" gives
        // "a.b", while "abc" and ".abc" are returned as they are.
        if( index > 0 )
            return name.substring( 0, index );
        return name;
    }
}
