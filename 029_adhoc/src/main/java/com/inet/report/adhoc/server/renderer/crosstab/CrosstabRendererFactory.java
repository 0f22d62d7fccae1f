/*
 * Sets up the crosstab view type: it defines the theme keys (border, header font) and the renderer
 * keys (value fields, column, row and group lists, cell alignment, suppression and totals flags)
 * that the rest of the class reads and writes. A definition's property map holds each list as a
 * JSON array string: validate checks those arrays, and createRenderer hands the map unchanged to a
 * new CrossTabRenderer. The editor side builds control groups that depend on the complexity level,
 * and converts between the flat UI string map and the server property map in both directions.
 * Theme values go through their own pair of converters, are turned into CSS rules by appendCSS,
 * and the static preview HTML uses the same CSS classes those rules target.
 */
package com.inet.report.adhoc.server.renderer.crosstab;

import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ColumnsSection.Feature;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.Complexity;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedkey;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.SelectControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the {@link CrossTabRenderer}.
 *
 */

public class CrosstabRendererFactory extends AdHocRendererFactory<CrossTabRenderer>
{
    /**
     * Theme setting: Should a border be shown
     * <p>
     * Specifies if the crosstab should have a border.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> BORDER_SHOW = new ThemePropertyKey<>( "crosstab.border.show", Boolean.class, true );

    /**
     * Theme setting: Color of the border of the crosstab
     * <p>
     * Specifies the color of the border of the crosstab.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> BORDER_COLOR = new ThemePropertyKey<>( "crosstab.border.color", Integer.class, 0x000000 );

    /**
     * Theme setting: The header font color.
     * <p>
     * Specifies the color of the header font.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> HEADER_FONT_COLOR = new ThemePropertyKey<>( "crosstab.header.font.color", Integer.class, 0x000000 );

    /**
     * Theme setting: The header is bold
     * <p>
     * Set if the header should be shown bold.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_BOLD = new ThemePropertyKey<>( "crosstab.header.font.style.bold", Boolean.class, true );

    /**
     * Theme setting: The header is italic
     * <p>
     * Set if the header should be shown italic.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_ITALIC = new ThemePropertyKey<>( "crosstab.header.font.style.italic", Boolean.class, false );

    /**
     * Theme setting: The header is underlined
     * <p>
     * Set if the header should be shown underlined.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_UNDERLINE = new ThemePropertyKey<>( "crosstab.header.font.style.underline", Boolean.class, false );

    /**
     * Renderer setting: Added data fields.
     * <p>
     * List of data fields that should be added to the crossTab.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField[]> CROSSTAB_DATA = new RendererPropertyKey<>( "crosstab.data", DataField[].class );

    /**
     * Renderer setting: Added data column fields.
     * <p>
     * List of data fields that should be added as columns to the crossTab.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> CROSSTAB_COLUMNS = new RendererPropertyKey<>( "crosstab.columns", GroupData[].class );

    /**
     * Renderer setting: Added data row fields.
     * <p>
     * List of data fields that should be added as rows to the crossTab.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> CROSSTAB_ROWS = new RendererPropertyKey<>( "crosstab.rows", GroupData[].class );

    /**
     * Renderer setting: Added data group fields.
     * <p>
     * List of data fields that should be added grouped by to the crossTab.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> CROSSTAB_GROUPS = new RendererPropertyKey<>( "crosstab.groups", GroupData[].class );

    /**
     * Renderer setting: Horizontal alignment of the cells.
     * <p>
     * Set if the cells should be aligned by column or by row.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> CELLS_HORIZONTAL_ALIGNMENT =
        new RendererPropertyKey<>( "crosstab.cells.horizontalalignment", Boolean.class );

    /**
     * Renderer setting: Column headers should be suppressed if all values are empty.
     * <p>
     * Set if the column header should be suppressed if all values are empty.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> COLUMNS_SUPPRESS_IF_EMPTY =
        new RendererPropertyKey<>( "crosstab.columns.suppressifempty", Boolean.class );

    /**
     * Renderer setting: The totals should not be shown for columns.
     * <p>
     * Set if the total summary's of the columns should not be shown.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> COLUMNS_SUPPRESS_GRAND_TOTAL =
        new RendererPropertyKey<>( "crosstab.columns.suppressgrandtotal", Boolean.class );

    /**
     * Renderer setting: The totals should be shown on top for columns.
     * <p>
     * Set if the total summary's of the columns should be shown on top.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> COLUMNS_SHOW_TOTALS_ON_TOP =
        new RendererPropertyKey<>( "crosstab.columns.showtotalsontop", Boolean.class );

    /**
     * Renderer setting: Row headers should be suppressed if all values are empty.
     * <p>
     * Set if the row header should be suppressed if all values are empty.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> ROWS_SUPPRESS_IF_EMPTY =
        new RendererPropertyKey<>( "crosstab.rows.suppressifempty", Boolean.class );

    /**
     * Renderer setting: The totals should not be shown for rows.
     * <p>
     * Set if the total summary's of the rows should not be shown.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> ROWS_SUPPRESS_GRAND_TOTAL =
        new RendererPropertyKey<>( "crosstab.rows.suppressgrandtotal", Boolean.class );

    /**
     * Renderer setting: The totals should be shown on top for rows.
     * <p>
     * Set if the total summary's of the rows should be shown on top.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> ROWS_SHOW_TOTALS_ON_TOP =
        new RendererPropertyKey<>( "crosstab.rows.showtotalsontop", Boolean.class );

    /**
     * Creates a new instance.
     */
    public CrosstabRendererFactory()
    {
        // The same key string is passed to every ComponentSettings this factory builds below.
        super( "crosstab" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull AdHocDefinition definitionToValidate ) throws ValidationException
    {
        // The base checks run first, so any failure they report wins over the crosstab-specific
        // checks that follow.
        super.validate( definitionToValidate );
        // Values in this map are raw strings, JSON arrays for the list keys, looked up by the key
        // object itself rather than by its name.
        Map<RendererPropertyKey<?>, String> properties = definitionToValidate.getProperties();

        // propertyName is reused for each of the four list properties as the field name carried by
        // any ValidationException thrown for that property.
        String propertyName = CROSSTAB_DATA.getName();
        String propertyValue = properties.get( CROSSTAB_DATA );
        // Value fields are mandatory: a definition with no crosstab.data entry at all fails here
        // with the same message that an empty array gets below.
        if( propertyValue == null )
        {
            throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.noValueField" ) );
        }
        try
        {
            // Parsing can yield an array that contains null entries, for example when the JSON
            // array holds a null element; those are rejected in the loop below.
            DataField[] dataFields = new Json().fromJson( propertyValue, DataField[].class );
            // An empty array such as "[]" counts as no value field, so a crosstab always needs at
            // least one value field to pass validation.
            if( dataFields.length == 0 )
            {
                throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.noValueField" ) );
            }
            // Each element must be non-null; the first null element ends validation with
            // err.invalidData for crosstab.data.
            for( DataField dataField : dataFields )
            {
                if( dataField == null )
                {
                    throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ) );
                }
            }
        }
        catch( JsonException e )
        {
            // Malformed JSON is reported as invalid data for this property, and the parse error is
            // kept as the cause.
            throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ), e );
        }

        // Columns are optional, unlike the value fields: a missing entry or an empty array passes,
        // and only malformed JSON or a null element fails.
        propertyName = CROSSTAB_COLUMNS.getName();
        propertyValue = properties.get( CROSSTAB_COLUMNS );
        if( propertyValue != null )
        {
            try
            {
                GroupData[] dataFields = new Json().fromJson( propertyValue, GroupData[].class );
                if( dataFields.length > 0 )
                {
                    for( GroupData dataField : dataFields )
                    {
                        if( dataField == null )
                        {
                            throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ), e );
            }
        }

        // Rows follow the same rule as columns: absent or empty is accepted, and null elements or
        // unparsable JSON are rejected under the crosstab.rows name.
        propertyName = CROSSTAB_ROWS.getName();
        propertyValue = properties.get( CROSSTAB_ROWS );
        if( propertyValue != null )
        {
            try
            {
                GroupData[] dataFields = new Json().fromJson( propertyValue, GroupData[].class );
                if( dataFields.length > 0 )
                {
                    for( GroupData dataField : dataFields )
                    {
                        if( dataField == null )
                        {
                            throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ), e );
            }
        }

        // Groups get the same optional-list check, and a failure is reported under the
        // crosstab.groups name.
        propertyName = CROSSTAB_GROUPS.getName();
        propertyValue = properties.get( CROSSTAB_GROUPS );
        if( propertyValue != null )
        {
            try
            {
                GroupData[] dataFields = new Json().fromJson( propertyValue, GroupData[].class );
                if( dataFields.length > 0 )
                {
                    for( GroupData dataField : dataFields )
                    {
                        if( dataField == null )
                        {
                            throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( propertyName, MessageResources.messages.getMsg( "err.invalidData" ), e );
            }
        }
    }

    /**
     * Creates the renderer for the given definition.
     *
     * @param definition the definition with the renderer properties
     * @return the renderer
     */
    @Nonnull
    public CrossTabRenderer createRenderer( @Nonnull AdHocDefinition definition )
    {
        // No validation happens here; the renderer receives the definition's property map as it
        // is, so validate has to be called separately when checking is needed.
        return new CrossTabRenderer( definition.getProperties() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ComponentSettings getComponentSettings( @Nonnull Complexity complexity )
    {
        // Builds the editor controls; the groups that are added depend on the complexity level
        // passed in.
        ComponentSettings result = new ComponentSettings( "crosstab" );
        // The content of these settings is set to expand.
        result.setExpandContent( true );

        // The data source selector is kept in a variable because every later group uses its value
        // as a visibility condition.
        GroupControl sourceGroup = result.addGroup( "group.source" );
        DataSelectControl dataSelectControl = new DataSelectControl();
        sourceGroup.add( dataSelectControl );

        GroupControl columnGroup = result.addGroup( "group.column" );
        // The three sections carry the names of the column, row and value keys. Columns and rows
        // offer sorting, value formats and time periods, matching the fields GroupData carries,
        // while values offer a summary and value formats, matching DataField.
        columnGroup.add(
            new ColumnsControl( "preview-crosstab",
                new ColumnsSection( CROSSTAB_COLUMNS.getName(), MessageResources.messages.getMsg( "columns" ), 3, Feature.Sorting, Feature.Value_Formats,
                    Feature.Time_Periods ),
                new ColumnsSection( CROSSTAB_ROWS.getName(), MessageResources.messages.getMsg( "rows" ), 3, Feature.Sorting, Feature.Value_Formats,
                    Feature.Time_Periods ),
                new ColumnsSection( CROSSTAB_DATA.getName(), MessageResources.messages.getMsg( "values" ), 3, Feature.Summary,
                    Feature.Value_Formats ) ) );
        // The columns group stays hidden while the data selector's value is the empty string, that
        // is until a data source has been chosen.
        columnGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );

        // Only the complex level gets the extra group section; moderate and any other level add
        // nothing in this switch.
        switch( complexity )
        {
            case moderate:
                break;
            case complex:
                GroupControl groupGroup = result.addGroup( "group.group" );
                // The group section is built with a null title and an empty label, and it stores
                // its list under the crosstab.groups name that convertUiModeltoServerModel reads
                // back under the "group" prefix.
                groupGroup.add( new ColumnsControl( "group", (String)null,
                    new ColumnsSection( CROSSTAB_GROUPS.getName(), "", 6, Feature.Sorting, Feature.Value_Formats, Feature.Time_Periods ) ) );
                groupGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );
                break;
            default:
                break;

        }

        // The filter group is added for every complexity level, with the same visibility rule as
        // the other groups.
        GroupControl filteringGroup = result.addGroup( "group.filter" );
        filteringGroup.add( new DataFilterControl() );
        filteringGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );

        // The complex case has no break, so it falls into the moderate case; complex therefore
        // gets the column settings, row settings and cell settings, moderate gets only the cell
        // settings, and any other level gets none.
        switch( complexity )
        {
            case complex:
                GroupControl columnSettingGroup = result.addGroup( "group.column.setting" );
                // The column and row groups use the same three message keys, so they differ only
                // in the renderer keys they write to.
                columnSettingGroup.add( new BooleanControl( COLUMNS_SUPPRESS_IF_EMPTY, MessageResources.messages.getMsg( "suppressifempty" ) ) );
                columnSettingGroup.add( new BooleanControl( COLUMNS_SUPPRESS_GRAND_TOTAL, MessageResources.messages.getMsg( "suppressgrandtotal" ) ) );
                columnSettingGroup.add( new BooleanControl( COLUMNS_SHOW_TOTALS_ON_TOP, MessageResources.messages.getMsg( "showtotalsontop" ) ) );
                columnSettingGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );

                GroupControl rowSettingGroup = result.addGroup( "group.row.setting" );
                rowSettingGroup.add( new BooleanControl( ROWS_SUPPRESS_IF_EMPTY, MessageResources.messages.getMsg( "suppressifempty" ) ) );
                rowSettingGroup.add( new BooleanControl( ROWS_SUPPRESS_GRAND_TOTAL, MessageResources.messages.getMsg( "suppressgrandtotal" ) ) );
                rowSettingGroup.add( new BooleanControl( ROWS_SHOW_TOTALS_ON_TOP, MessageResources.messages.getMsg( "showtotalsontop" ) ) );
                rowSettingGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );
                // the complex mode also shows the cell settings
            case moderate:
                GroupControl cellGroup = result.addGroup( "group.cell.setting" );
                // The option values are the strings "false" and "true": false stands for alignment
                // by column and true for alignment by row, which matches the Boolean type of
                // CELLS_HORIZONTAL_ALIGNMENT.
                List<SelectOption> options = List.of(
                    new SelectOption( Boolean.FALSE.toString(),
                        MessageResources.messages.getMsg( "crosstab.cells.horizontalalignment.column" ) ),
                    new SelectOption( Boolean.TRUE.toString(), MessageResources.messages.getMsg( "crosstab.cells.horizontalalignment.row" ) ) );
                SelectControl alignmentControl = new SelectControl( CELLS_HORIZONTAL_ALIGNMENT.getName(), options );
                cellGroup.add( alignmentControl );
                cellGroup.visibleWhen( dataSelectControl, ConditionalLocalizedkey.ConditionOperator.NE, "" );
                // The alignment choice can be edited only while the length of the values section
                // (the "columns$" prefix plus the crosstab.data name) is greater than 1, so it is
                // not editable while at most one value field is chosen.
                alignmentControl.enabledWhen( new ConditionalLocalizedkey( "columns$" + CROSSTAB_DATA.getName(), "" ),
                    ConditionalLocalizedkey.ConditionOperator.LEN_GT, "1" );
                // This break ends the shared moderate branch, and with it the complex branch that
                // fell through into it.
                break;
            default:
                break;

        }

        // The default of "false" (align by column) is registered for every complexity level,
        // including levels that never show the alignment control.
        result.addDefaultValue( CELLS_HORIZONTAL_ALIGNMENT.getName(), Boolean.FALSE.toString() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ComponentSettings getDefaultSettings()
    {
        // Unlike getComponentSettings, this has no complexity switch and no data selector: it
        // always holds the columns and group sections, and adds no filter or setting groups.
        ComponentSettings result = new ComponentSettings( "crosstab" );

        GroupControl columnGroup = result.addGroup( "group.column" );
        // Visibility here depends on the template source columns key not being empty, instead of
        // on a data selector control.
        columnGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedkey.ConditionOperator.NE,
            "" );
        columnGroup.add(
            new ColumnsControl( "preview-crosstab",
                new ColumnsSection( CROSSTAB_COLUMNS.getName(), MessageResources.messages.getMsg( "columns" ), 3, Feature.Sorting, Feature.Value_Formats,
                    Feature.Time_Periods ),
                new ColumnsSection( CROSSTAB_ROWS.getName(), MessageResources.messages.getMsg( "rows" ), 3, Feature.Sorting, Feature.Value_Formats,
                    Feature.Time_Periods ),
                new ColumnsSection( CROSSTAB_DATA.getName(), MessageResources.messages.getMsg( "values" ), 3, Feature.Summary,
                    Feature.Value_Formats ) ) );

        GroupControl groupGroup = result.addGroup( "group.group" );
        groupGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedkey.ConditionOperator.NE,
            "" );
        // This is the same group section that the complex editor level uses, so values written
        // here are converted under the same "group" prefix.
        groupGroup.add( new ColumnsControl( "group", (String)null,
            new ColumnsSection( CROSSTAB_GROUPS.getName(), "", 6, Feature.Sorting, Feature.Value_Formats, Feature.Time_Periods ) ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public ComponentSettings getThemeSettings()
    {
        // The theme settings hold two groups, one for the border and one for the header row, whose
        // keys are converted by the two theme-conversion methods further down.
        ComponentSettings result = new ComponentSettings( "crosstab" );
        GroupControl border = result.addGroup( "settingsgroup.crosstab.border",
            MessageResources.messages.getMsg( "border" ) );
        border.add( new BooleanControl( BORDER_SHOW, MessageResources.messages.getMsg( "border.show" ) ) );
        ColorControl colorControl = new ColorControl( BORDER_COLOR, MessageResources.messages.getMsg( "border.color" ) );
        // The color picker is shown only while the border switch is on, compared as the string
        // "true".
        colorControl.visibleWhen( BORDER_SHOW.getName(), ConditionalLocalizedkey.ConditionOperator.EQ, "true" );
        border.add( colorControl );
        GroupControl headerGroup = result.addGroup( "settingsgroup.crosstab.header",
            MessageResources.messages.getMsg( "headerrow" ) );
        // The header color and style flags are the same keys that getHeaderFont combines into the
        // header font used by appendCSS.
        headerGroup.add( new ColorControl( HEADER_FONT_COLOR, MessageResources.messages.getMsg( "font.color" ) ) );
        headerGroup.add( new BooleanControl( HEADER_FONT_BOLD, MessageResources.messages.getMsg( "font.style.bold" ) ) );
        headerGroup.add( new BooleanControl( HEADER_FONT_ITALIC, MessageResources.messages.getMsg( "font.style.italic" ) ) );
        headerGroup.add( new BooleanControl( HEADER_FONT_UNDERLINE, MessageResources.messages.getMsg( "font.style.underline" ) ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
    {
        // The base conversion runs first. The list properties are then rebuilt from the UI model,
        // each entry mapped from a ColumnSelectOption into the server type of that key.
        super.convertUiModeltoServerModel( uiModel, serverModel );
        // A single mapping serves columns, rows and groups: the option value becomes the column
        // key, and the option's sorting, time period and value format are carried over.
        Function<ColumnSelectOption, GroupData> groupDataFunction =
            ( columnSelectOption ) -> new GroupData( columnSelectOption.getValue(), columnSelectOption.getSorting(),
                columnSelectOption.getTimePeriod(), columnSelectOption.getValueFormat() );
        // Columns and rows both read from the "columns" UI prefix; the target key tells them
        // apart.
        convertUiProperty( "columns", CROSSTAB_COLUMNS, groupDataFunction, uiModel, serverModel );

        convertUiProperty( "columns", CROSSTAB_ROWS, groupDataFunction, uiModel, serverModel );

        // Value fields keep the summary operation and the value format instead of sorting and time
        // period, which mirrors the Summary and Value_Formats features their section offers.
        convertUiProperty( "columns", CROSSTAB_DATA, ( columnSelectOption ) -> new DataField( columnSelectOption.getValue(),
            columnSelectOption.getSummaryOperation(), columnSelectOption.getValueFormat() ), uiModel, serverModel );

        // Groups read from the "group" prefix, matching the first argument of the group
        // ColumnsControl.
        convertUiProperty( "group", CROSSTAB_GROUPS, groupDataFunction, uiModel, serverModel );
        // The seven plain settings are copied one to one. convertServerModeltoUiModel transfers
        // the same seven keys back, so a new setting has to be added to both methods to survive a
        // round trip.
        transferUiProperty( CELLS_HORIZONTAL_ALIGNMENT, uiModel, serverModel );
        transferUiProperty( COLUMNS_SUPPRESS_IF_EMPTY, uiModel, serverModel );
        transferUiProperty( COLUMNS_SUPPRESS_GRAND_TOTAL, uiModel, serverModel );
        transferUiProperty( COLUMNS_SHOW_TOTALS_ON_TOP, uiModel, serverModel );
        transferUiProperty( ROWS_SUPPRESS_IF_EMPTY, uiModel, serverModel );
        transferUiProperty( ROWS_SUPPRESS_GRAND_TOTAL, uiModel, serverModel );
        transferUiProperty( ROWS_SHOW_TOTALS_ON_TOP, uiModel, serverModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        // This reverses convertUiModeltoServerModel: each JSON array is parsed back and turned
        // into one ColumnSelectOption per entry under the same UI prefix.
        super.convertServerModeltoUiModel( serverModel, uiModel );
        // A single Json instance is shared by the four conversion lambdas below.
        Json json = new Json();

        Map<String, List<ColumnSelectOption>> valueList = new HashMap<>();

        convertServerProperty( CROSSTAB_COLUMNS, "columns", ( source, target ) -> {
            // Each stored GroupData becomes an option whose first two arguments are both the
            // column key. The value format and time period go into the constructor, and the sort
            // order is set right after it.
            GroupData[] dataArray = json.fromJson( source, GroupData[].class, Json.NULL_MAP );
            for( GroupData data : dataArray )
            {
                ColumnSelectOption option =
                    new ColumnSelectOption( data.getColumnKey(), data.getColumnKey(), null, -1, data.getValueFormat(), data.getTimePeriod() );
                option.setSorting( data.getSortOrder() );
                target.add( option );
            }
            // The rebuilt column options are also recorded in valueList under the key name.
            valueList.put( CROSSTAB_COLUMNS.getName(), target );
        }, serverModel, uiModel );

        convertServerProperty( CROSSTAB_ROWS, "columns", ( source, target ) -> {
            GroupData[] dataArray = json.fromJson( source, GroupData[].class, Json.NULL_MAP );
            for( GroupData data : dataArray )
            {
                ColumnSelectOption option =
                    new ColumnSelectOption( data.getColumnKey(), data.getColumnKey(), null, -1, data.getValueFormat(), data.getTimePeriod() );
                option.setSorting( data.getSortOrder() );
                target.add( option );
            }
            valueList.put( CROSSTAB_ROWS.getName(), target );
        }, serverModel, uiModel );

        // Value fields use the shorter ColumnSelectOption constructor without a time period, and
        // their summary operation is set after construction, mirroring the DataField mapping in
        // the other direction.
        convertServerProperty( CROSSTAB_DATA, "columns", ( source, target ) -> {
            DataField[] dataArray = json.fromJson( source, DataField[].class, Json.NULL_MAP );
            for( DataField data : dataArray )
            {
                ColumnSelectOption option = new ColumnSelectOption( data.getColumnKey(), data.getColumnKey(), -1, data.getValueFormat() );
                option.setSummaryOperation( data.getSummaryOperation() );
                target.add( option );
            }
            valueList.put( CROSSTAB_DATA.getName(), target );
        }, serverModel, uiModel );

        // Groups are converted like columns and rows, but they are written under the "group"
        // prefix and are not recorded in valueList.
        convertServerProperty( CROSSTAB_GROUPS, "group", ( source, target ) -> {
            GroupData[] dataArray = json.fromJson( source, GroupData[].class, Json.NULL_MAP );
            for( GroupData data : dataArray )
            {
                ColumnSelectOption option =
                    new ColumnSelectOption( data.getColumnKey(), data.getColumnKey(), null, -1, data.getValueFormat(), data.getTimePeriod() );
                option.setSorting( data.getSortOrder() );
                target.add( option );
            }
        }, serverModel, uiModel );

        // These are the same seven keys that convertUiModeltoServerModel transfers.
        transferServerProperty( CELLS_HORIZONTAL_ALIGNMENT, serverModel, uiModel );
        transferServerProperty( COLUMNS_SUPPRESS_IF_EMPTY, serverModel, uiModel );
        transferServerProperty( COLUMNS_SUPPRESS_GRAND_TOTAL, serverModel, uiModel );
        transferServerProperty( COLUMNS_SHOW_TOTALS_ON_TOP, serverModel, uiModel );
        transferServerProperty( ROWS_SUPPRESS_IF_EMPTY, serverModel, uiModel );
        transferServerProperty( ROWS_SUPPRESS_GRAND_TOTAL, serverModel, uiModel );
        transferServerProperty( ROWS_SHOW_TOTALS_ON_TOP, serverModel, uiModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public URL getIconURL()
    {
        // The icon is loaded from the classpath; Class.getResource returns null when the resource
        // cannot be found.
        return getClass().getResource( "/com/inet/report/adhoc/server/images/crosstab.svg" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel,
                                                                 @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
    {
        // Boolean theme values are moved without conversion, while the two color keys are
        // converted from the HTML color form of the UI into the ABGR integer stored on the server
        // side.
        transferUnconvertedValueOrDefaultToServerModel( BORDER_SHOW, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( BORDER_COLOR, uiModel, serverModel );
        // Each theme key here has a matching call in convertThemeSettingsFromServerModelToUiModel,
        // so a new theme key needs an entry in both methods.
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( HEADER_FONT_COLOR, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( HEADER_FONT_BOLD, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( HEADER_FONT_ITALIC, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( HEADER_FONT_UNDERLINE, uiModel, serverModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                 @Nonnull Map<String, String> uiModel )
    {
        transferUnconvertedValueOrDefaultToUiModel( BORDER_SHOW, serverModel, uiModel );
        // Colors go back from the stored ABGR integer to an HTML color string for the color
        // controls.
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( BORDER_COLOR, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( HEADER_FONT_COLOR, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( HEADER_FONT_BOLD, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( HEADER_FONT_ITALIC, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( HEADER_FONT_UNDERLINE, serverModel, uiModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream out )
    {
        // Border rules are written only when the border switch is on; without them the crosstab
        // gets no border rules from this method.
        if( theme.getBooleanOrDefault( BORDER_SHOW ) )
        {
            // With separated borders and zero spacing, every cell draws only its right and bottom
            // edge at 1px. Cells marked first-child add the left edge, and cells in the
            // first-child row add the top edge, so neighbouring cells never draw two lines next to
            // each other.
            out.writeASCII(
                "table.adhocthemed.crosstab {border-collapse: separate; border-spacing: 0px;}" );
            out.writeASCII( "table.adhocthemed.crosstab th, table.adhocthemed.crosstab td {" );
            out.writeASCII( "border: 0px solid " );
            // The border color is read as an integer from the theme and written into the CSS as an
            // HTML color.
            ColorUtils.appendHtmlColor( out, theme.getIntOrDefault( BORDER_COLOR ) );
            out.writeASCII( "; border-right-width: 1px; border-bottom-width: 1px;}" );
            out.writeASCII(
                "table.adhocthemed.crosstab th.first-child, table.adhocthemed.crosstab td.first-child {border-left-width: 1px;}" );
            out.writeASCII(
                "table.adhocthemed.crosstab tr.first-child th, table.adhocthemed.crosstab tr.first-child td {border-top-width: 1px;}" );
            // The empty top-left corner cell (crosstab00) loses its left and top edge; !important
            // is there so that this rule overrides the first-row top-border rule above.
            out.writeASCII(
                "table.adhocthemed.crosstab th.crosstab00 {border-left-width: 0px; border-top-width: 0px !important;}" );
        }
        // Header cells get the combined header font and left alignment whatever the border setting
        // is, so these rules are always written.
        out.writeASCII( "table.adhocthemed.crosstab tr th{" );
        AdHocTheme.appendFontFromTheme( out, getHeaderFont( theme ) );
        out.writeASCII( ";text-align:left" );
        out.write( '}' );

        // Ordinary data cells use the theme's body font.
        out.writeASCII( "table.adhocthemed.crosstab tr td{" );
        AdHocTheme.appendFontFromTheme( out, theme.getBody() );
        out.write( '}' );

        // Cells with the sum class, used for the totals row in the preview, use the theme's
        // summary font.
        out.writeASCII( "table.adhocthemed.crosstab tr td.sum{" );
        AdHocTheme.appendFontFromTheme( out, theme.getSummary() );
        out.write( '}' );
    }

    /**
     * Returns the {@link ThemeFont} for the header font.
     *
     * @param theme the current {@link AdHocTheme}
     * @return the font
     */
    @Nonnull
    static ThemeFont getHeaderFont( @Nonnull AdHocTheme theme )
    {
        // The header font keeps the theme's default family and size and takes its color and bold,
        // italic and underline flags from the crosstab header keys.
        return theme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY, HEADER_FONT_COLOR, AdHocTheme.DEFAULT_FONT_SIZE, HEADER_FONT_BOLD,
            HEADER_FONT_ITALIC, HEADER_FONT_UNDERLINE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public PreviewData getPreviewData( @Nullable GUID template )
    {
        // The template argument is not used. The HTML is assembled from localized labels with
        // numbers appended, and it uses the classes that appendCSS targets (adhocthemed, crosstab,
        // first-child, crosstab00, sum), so the theme rules show in the preview.
        return new PreviewData(
            "<table class='adhocthemed crosstab'>" +
                "<thead class='stickyheader'>" +
                "<tr class='first-child'>" +
                "<th class='first-child stickyheader crosstab00'></th>" +
                "<th>" + MessageResources.messages.getMsg( "preview.column" ) + " 1</th>" +
                "<th>" + MessageResources.messages.getMsg( "preview.column" ) + " 1</th>" +
                "</tr>" +
                "</thead>" +
                "<tbody>" +
                "<tr><th class='first-child stickyheader'>" + MessageResources.messages.getMsg( "preview.row" ) + " 1</th><td>" +
                MessageResources.messages.getMsg( "preview.value" ) + " 1</td><td>" + MessageResources.messages.getMsg( "preview.value" ) +
                " 2</td></tr>" +
                "<tr><th class='first-child stickyheader'>" + MessageResources.messages.getMsg( "preview.row" ) + " 2</th><td>" +
                MessageResources.messages.getMsg( "preview.value" ) + " 3</td><td>" + MessageResources.messages.getMsg( "preview.value" ) +
                " 4</td></tr>" +
                "<tr><th class='first-child stickyheader'>" + MessageResources.messages.getMsg( "preview.row" ) + " 3</th><td>" +
                MessageResources.messages.getMsg( "preview.value" ) + " 5</td><td>" + MessageResources.messages.getMsg( "preview.value" ) +
                " 6</td></tr>" +
                "<tr><th class='first-child stickyheader'>" + MessageResources.messages.getMsg( "preview.result" ) + " 10</th><td class='sum'>" +
                MessageResources.messages.getMsg( "preview.sum" ) + " 1</td><td class='sum'>" + MessageResources.messages.getMsg( "preview.sum" ) +
                " 2</td></tr>" +
                "</tbody>" +
                "</table>" );
    }

    /**
     * Creates the generic renderer instance by delegating to createRenderer, so both entry points
     * build the same CrossTabRenderer from the definition's properties.
     */
    @Nonnull
    @Override
    public DataViewRenderer createInstanceFrom( @Nonnull AdHocDefinition definition )
    {
        return createRenderer( definition );
    }

}
