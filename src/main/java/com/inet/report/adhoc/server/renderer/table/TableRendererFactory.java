/*
 * Serves as the factory for the "table" ad hoc renderer. It checks a definition's JSON properties
 * for columns, sorting and groups, then builds a TableRenderer from the same property map. It also
 * describes the designer controls and theme controls, and converts values between the UI string
 * map and the server map keyed by RendererPropertyKey. The theme keys declared here feed three
 * places: the theme settings panel, the theme conversion methods, and appendCSS and getHeaderFont.
 * The preview HTML marks cells with the classes first-child and sum, which the CSS written by
 * appendCSS targets, so the two must be changed together.
 */
package com.inet.report.adhoc.server.renderer.table;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is responsible for creating a table model
 *
 */
public class TableRendererFactory extends AdHocRendererFactory<TableRenderer>
{
    /**
     * Should borders get rendered around the table and around the cells
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> borderShow = new ThemePropertyKey<>("table.border.show", Boolean.class, false);

    /**
     * Which color should the borders have
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> borderColor = new ThemePropertyKey<>("table.border.color", Integer.class, 0);

    /**
     * Color of the header row text, stored as an int with default 0; the theme conversions turn it
     * into an HTML color for the UI and back into ABGR for the server.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> headerFontColor = new ThemePropertyKey<>("table.header.font.color", Integer.class, 0);

    /**
     * Header text is bold by default (true), unlike the italic and underline keys, which default
     * to false.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontBold = new ThemePropertyKey<>("table.header.font.style.bold", Boolean.class, true);

    /**
     * Italic style flag for the header row font; getHeaderFont passes it to the theme to build the
     * header ThemeFont.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontItalic = new ThemePropertyKey<>("table.header.font.style.italic", Boolean.class, false);

    /**
     * Underline style flag for the header row font; it is shown in the header group of the theme
     * settings panel next to bold and italic.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontUnderline = new ThemePropertyKey<>("table.header.font.style.underline", Boolean.class, false);

    /**
     * The model for serialization 
     */
    @Nonnull
    public static final RendererPropertyKey<TableColumnData[]> columns = new RendererPropertyKey<>("table.columns", TableColumnData[].class);

    /**
     * The model for serialization 
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> groups = new RendererPropertyKey<>("table.groups", GroupData[].class);

    /**
     * The model for serialization 
     */
    @Nonnull
    public static final RendererPropertyKey<TableSortingData[]> sorting = new RendererPropertyKey<>("table.sorting", TableSortingData[].class);

    /**
     * Default constructor.
     */
    public TableRendererFactory()
    {
        // Passes the name "table" to the base factory; the ComponentSettings models built below
        // use the same "table" identifier.
        super("table");
    }

    /**
     * Returns the icon for the renderer
     *
     * @return URL to a SVG icon
     */
    @Override
    @Nonnull
    public URL getIconURL()
    {
        // The leading slash makes the path resolve from the classpath root rather than relative to
        // this class's package.
        return getClass().getResource("/com/inet/report/adhoc/server/images/table.svg");
    }

    /**
     * Validate the model, and throw if the model is incomplete.
     *
     * @param adHocDefinition the model definition the server wants to create a renderer from.
     * @throws ValidationException if the definition is not complete and cannot be converted to a model.
     */
    @Override
    public void validate( @Nonnull AdHocDefinition adHocDefinition ) throws ValidationException
    {
        // Base checks run first, so their failures are reported before any table-specific property
        // is looked at.
        super.validate( adHocDefinition );

        // Values in this map are raw JSON strings; each section below parses its own property and
        // reports errors under that property's name.
        final Map<RendererPropertyKey<?>, String> properties = adHocDefinition.getProperties();

        // 1. Validate the table columns
        String key = columns.getName();
        final String columnString = properties.get( columns );
        // Columns are the only required property; a definition without them is rejected with
        // err.noTableColumn.
        if( columnString == null )
        {
            throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noTableColumn" ) );
        }
        try
        {
            // Parsing failures are caught below and rethrown as err.invalidData. For example "[]"
            // parses to length 0 and fails with err.noTableColumn, while "[null]" parses but fails
            // the null check with err.invalidData.
            final TableColumnData[] tableColumnData = new Json().fromJson( columnString, TableColumnData[].class );
            // If we dont have a table, we should fail with a invalid definition!
            if( tableColumnData.length == 0 )
            {
                throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noTableColumn" ) );
            }
            // A null entry means the JSON array held a null element; the renderer would have no
            // column data for that slot.
            for( TableColumnData data : tableColumnData )
            {
                if( data == null )
                {
                    throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ) );
                }
            }
        }
        catch( JsonException e )
        {
            throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
        }

        // 2. Validate the sorting (if sorting is configured)
        key = sorting.getName();
        final String sortingString = properties.get( sorting );
        // Sorting is optional: a missing property skips this check, and an empty array passes it.
        if( sortingString != null )
        {
            try
            {
                final TableSortingData[] tableSortingData = new Json().fromJson( sortingString, TableSortingData[].class );
                if( tableSortingData.length > 0 )
                {
                    for( TableSortingData data : tableSortingData )
                    {
                        if( data == null )
                        {
                            throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
            }
        }

        // 3. Validate the groups
        key = groups.getName();
        // Groups are checked the same way as sorting: optional, an empty array accepted, and null
        // entries or bad JSON rejected with err.invalidData under the groups key.
        final String groupString = properties.get( groups );
        if( groupString != null )
        {
            try
            {
                final GroupData[] groupData = new Json().fromJson( groupString, GroupData[].class );
                if( groupData.length > 0 )
                {
                    for( GroupData data : groupData )
                    {
                        if( data == null )
                        {
                            throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
            }
        }
    }

    /**
     * Creates the table renderer for the given definition.
     *
     * @param adHocDefinition the model definition
     * @return the table renderer
     */
    @Nonnull
    public TableRenderer createModel( @Nonnull AdHocDefinition adHocDefinition )
    {
        // No validation happens here; validate is the method that rejects incomplete definitions,
        // and the renderer receives the property map as given.
        return new TableRenderer( adHocDefinition.getProperties() );
    }

    /**
     * Defines the settings for the WebGUI Designer
     *
     * @param complexity of the view.
     * @return the settings for the component
     */
    @Override
    @Nonnull
    public ComponentSettings getComponentSettings( @Nonnull ComponentComplexity complexity )
    {
        ComponentSettings model = new ComponentSettings( "table" );
        // Lets the table's content area expand in the designer.
        model.setExpandContent( true );

        // Source
        GroupControl source = model.addGroup( "group.source" );
        // This control is the condition source for every later group; each visibleWhen below hides
        // its group while the selected data source is the empty string.
        final DataSelectControl dataSelectControl = new DataSelectControl();
        source.add( dataSelectControl );

        // Columns
        GroupControl columnGroup = model.addGroup( "group.column" );
        // The column section offers an optional summary operation and a value format per column;
        // convertUiModeltoServerModel reads these back under the "columns" key.
        columnGroup.add( new ColumnsControl( "preview-table", new ColumnsSection( columns.getName(), "", 0, ColumnsSection.ColumnOption.Optional_Summary, ColumnsSection.ColumnOption.Value_Formats ) ) );
        columnGroup.visibleWhen( dataSelectControl, ConditionalLocalizedKey.ConditionOperator.NE, ""  );

        // Grouping is offered only at the complex level; all other complexity levels skip it.
        switch( complexity )
        {
            case complex :
                // Grouping
                GroupControl group = model.addGroup( "group.group" );
                // The grouping section adds sort order and time period choices on top of value
                // formats, matching the fields GroupData stores.
                group.add( new ColumnsControl( "group", (String)null, new ColumnsSection( groups.getName(), "", 6, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ) ) );
                group.visibleWhen( dataSelectControl, ConditionalLocalizedKey.ConditionOperator.NE, ""  );
                break;
            default:
                break;
        }

        // Filter
        GroupControl filter = model.addGroup( "group.filter" );
        filter.add( new DataFilterControl() );
        filter.visibleWhen( dataSelectControl, ConditionalLocalizedKey.ConditionOperator.NE, ""  );

        // Sorting appears for both complex and moderate. Any other level gets only the source,
        // column and filter groups.
        switch( complexity )
        {
            case complex :
            case moderate :
                // Sorting
                GroupControl sortGroup = model.addGroup( "group.sort" );
                sortGroup.add( new ColumnsControl( "sort", (String)null, new ColumnsSection( sorting.getName(), "", 0, ColumnsSection.ColumnOption.Sorting ) ) );
                sortGroup.visibleWhen( dataSelectControl, ConditionalLocalizedKey.ConditionOperator.NE, ""  );
                break;
            default:
                break;
        }

        return model;
    }

    /**
     * Defines the default settings for the WebGUI Designer
     *
     * @return the default settings for the component
     */
    @Override
    @Nonnull
    public ComponentSettings getDefaultSettings()
    {
        // The default settings include column, grouping and sorting groups whatever the
        // complexity, with no source group.
        ComponentSettings model = new ComponentSettings( "table" );

        // Columns
        GroupControl columnGroup = model.addGroup( "group.column" );
        columnGroup.add( new ColumnsControl( "preview-table", new ColumnsSection( columns.getName(), "", 0, ColumnsSection.ColumnOption.Optional_Summary, ColumnsSection.ColumnOption.Value_Formats ) ) );
        // Visibility here depends on the template source columns key not being empty, instead of
        // on a data select control as in getComponentSettings.
        columnGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedKey.ConditionOperator.NE, ""  );

        // Grouping
        GroupControl group = model.addGroup( "group.group" );
        group.add( new ColumnsControl( "group", (String)null, new ColumnsSection( groups.getName(), "", 6, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ) ) );
        group.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedKey.ConditionOperator.NE, ""  );

        // Sorting
        GroupControl sortGroup = model.addGroup( "group.sort" );
        sortGroup.add( new ColumnsControl( "sort", (String)null, new ColumnsSection( sorting.getName(), "", 0, ColumnsSection.ColumnOption.Sorting ) ) );
        sortGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedKey.ConditionOperator.NE, ""  );

        return model;
    }

    /**
     * Provides a settings model for the theme settings panel in the GUI.
     *
     * @return the settings model for the theme. Can be null, if theme settings not applicable.
     */
    @Nullable
    @Override
    public ComponentSettings getThemeSettings()
    {
        // The theme panel has two groups, border and header row, whose controls are bound directly
        // to the ThemePropertyKey fields above.
        ComponentSettings model = new ComponentSettings( "table" );

        // Border
        GroupControl borderGroup = model.addGroup( "settingsgroup.table.border", RendererHelper.messages.getMsg( "border" ) );
        borderGroup.add(new BooleanControl( borderShow, RendererHelper.messages.getMsg( "border.show" ) ) );

        ColorControl borderColorControl = new ColorControl( borderColor, RendererHelper.messages.getMsg( "border.color" ) );
        // The color picker is shown only when the UI value of borderShow equals the string "true",
        // so a hidden border hides its color too.
        borderColorControl.visibleWhen( borderShow.getName(), ConditionalLocalizedKey.ConditionOperator.EQ, "true" );
        borderGroup.add( borderColorControl );

        // The header controls edit the four keys that getHeaderFont combines into the header font.
        GroupControl headerGroup = model.addGroup( "settingsgroup.table.header", RendererHelper.messages.getMsg( "headerrow" ) );
        headerGroup.add( new ColorControl( headerFontColor, RendererHelper.messages.getMsg( "font.color" ) ) );
        headerGroup.add( new BooleanControl( headerFontBold, RendererHelper.messages.getMsg( "font.style.bold" ) ) );
        headerGroup.add( new BooleanControl( headerFontItalic, RendererHelper.messages.getMsg( "font.style.italic" ) ) );
        headerGroup.add( new BooleanControl( headerFontUnderline, RendererHelper.messages.getMsg( "font.style.underline" ) ) );

        return model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
    {
        // The base conversion runs first; the three table properties are then written on top of
        // whatever it produced.
        super.convertUiModeltoServerModel( uiModel, serverModel );

        // columns (converted to TableColumnData)
        convertUiProperty( "columns", columns, (ColumnSelectOption col) -> {
            SummaryOperation op = col.getSummaryOperation();
            return new TableColumnData( col.getValue(), col.getValueFormat(), op == null ? Collections.emptyList() : Arrays.asList( op ) );
        }, uiModel, serverModel );
        // groups (converted to GroupData)
        convertUiProperty( "group", groups, (ColumnSelectOption col) -> new GroupData( col.getValue(), col.getSorting(), col.getTimePeriod(), col.getValueFormat() ), uiModel, serverModel );
        // sorting (converted to TableSortingData)
        convertUiProperty( "sort", sorting, (ColumnSelectOption col) -> new TableSortingData( col.getValue(), col.getSorting() != SortOrder.DESCENDING ), uiModel, serverModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        // Reverses convertUiModeltoServerModel so the designer can reopen a stored definition.
        super.convertServerModeltoUiModel( serverModel, uiModel );

        // Column
        final Json json = new Json();

        convertServerProperty( columns, "columns", ( value, result ) -> {
            // columns (from TableColumnData)
            for( TableColumnData col : json.<TableColumnData[]>fromJson( value, TableColumnData[].class, Json.NULL_MAP, null ) )
            {
                // Value and label are both the column key.
                ColumnSelectOption ui = new ColumnSelectOption( col.getColumnKey(), col.getColumnKey(), -1, col.getValueFormat() );
                List<SummaryOperation> ops = col.getSumOperations();
                // Only the first summary operation is restored, because the UI holds a single one;
                // an empty or null list leaves it unset.
                if( ops != null && !ops.isEmpty() )
                {
                    ui.setSummaryOperation( ops.get( 0 ) );
                }
                result.add( ui );
            }
        }, serverModel, uiModel );

        // Group
        convertServerProperty( groups, "group", ( value, result ) -> {
            // groups (from GroupData)
            for( GroupData col : json.<GroupData[]>fromJson( value, GroupData[].class, Json.NULL_MAP, null ) )
            {
                // The time period and value format go into the constructor, and the sort order is
                // set afterwards.
                ColumnSelectOption columnSelectOption = new ColumnSelectOption( col.getColumnKey(), col.getColumnKey(), null, -1, col.getValueFormat(), col.getTimePeriod() );
                columnSelectOption.setSorting( col.getSortOrder() );
                result.add( columnSelectOption );
            }
        }, serverModel, uiModel );

        // Sort
        convertServerProperty( sorting, "sort", ( value, result ) -> {
            // sorting (from TableSortingData)
            for( TableSortingData sort : json.<TableSortingData[]>fromJson( value, TableSortingData[].class, Json.NULL_MAP, null ) )
            {
                // TableSortingData carries no format, so the UI option is given UNFORMATTED. A
                // round trip keeps DESCENDING, and a null UI order comes back as ASCENDING.
                ColumnSelectOption columnSelectOption = new ColumnSelectOption( sort.getColumnKey(), sort.getColumnKey(), -1, AbstractFormatableColumn.ValueFormat.UNFORMATTED );
                columnSelectOption.setSorting( sort.isAscending() ? SortOrder.ASCENDING : SortOrder.DESCENDING );
                result.add( columnSelectOption );
            }
        }, serverModel, uiModel );
    }

    /**
     * Transfers the theme settings from the UI model to the server model.
     *
     * @param uiModel
     * @param serverModel
     */
    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
    {
        // Boolean keys are copied without conversion, while the two color keys go through the
        // HTML-to-ABGR helper, because the server stores colors as ints.
        transferUnconvertedValueOrDefaultToServerModel( borderShow, uiModel, serverModel );

        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( borderColor, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( headerFontColor, uiModel, serverModel );

        transferUnconvertedValueOrDefaultToServerModel( headerFontBold, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( headerFontItalic, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( headerFontUnderline, uiModel, serverModel );
    }

    /**
     * Transfers the theme settings from the server model to the UI model.
     *
     * @param serverModel
     * @param uiModel
     */
    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        // Mirrors the UI-to-server transfer: colors are turned from ABGR back into HTML colors,
        // and booleans are copied as is.
        transferUnconvertedValueOrDefaultToUiModel( borderShow, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( borderColor, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( headerFontColor, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontBold, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontItalic, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontUnderline, serverModel, uiModel );
    }

    /**
     * Appends the CSS used to style the renderer.
     *
     * @param theme the theme to use to get the CSS data.
     * @param out where to write to.
     */
    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream out )
    {
        // The themed table always fills its container's width, whether or not borders are on.
        out.writeASCII( "table.adhocthemed {width: 100%;}" );

        // All border rules are written only when the theme enables borderShow; otherwise no border
        // CSS is emitted.
        if( theme.getBooleanOrDefault( borderShow ) )
        {
            // special CSS for boxes
            out.writeASCII( "table.adhocthemed {border-collapse: separate; border-spacing: 0px;}" );
            out.writeASCII( "table.adhocthemed th, table.adhocthemed td {border: 0px solid " );
            // The theme's int border color is written as an HTML color inside the border
            // shorthand.
            ColorUtils.appendHtmlColor( out, theme.getIntOrDefault( borderColor ) );
            out.writeASCII( "; border-right-width: 1px; border-bottom-width: 1px;}" );
            // add left and top borders
            out.writeASCII( "table.adhocthemed th.first-child, table.adhocthemed td.first-child {border-left-width: 1px;}" );
            out.writeASCII( "table.adhocthemed tr.first-child th, table.adhocthemed tr.first-child td {border-top-width: 1px;}" );
        }

        // Header cells take the font from getHeaderFont, are left aligned, and use the same 2px
        // 5px padding as body cells.
        out.writeASCII( "table.adhocthemed tr th{" );
        AdHocTheme.appendFontFromTheme( out, getHeaderFont( theme ) );
        out.writeASCII( ";text-align:left" );
        out.writeASCII( ";padding:2px 5px" );
        out.write( '}' );

        out.writeASCII( "table.adhocthemed tr td{" );
        // Body cells use the theme's general body font rather than the table-specific header keys.
        AdHocTheme.appendFontFromTheme( out, theme.getBody() );
        out.writeASCII( ";padding:2px 5px" );
        out.write( '}' );

        // special CSS for total row
        out.writeASCII( "table.adhocthemed tr td.sum{" );
        AdHocTheme.appendFontFromTheme( out, theme.getSummary() );
        out.write( '}' );
    }

    /**
     * @param theme the theme to use 
     * @return the font of the header row
     */
    @Nonnull
    static ThemeFont getHeaderFont( @Nonnull AdHocTheme theme )
    {
        // Only color and the three style flags come from the table's keys; family and size use
        // AdHocTheme's defaults.
        return theme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY, headerFontColor,
                AdHocTheme.DEFAULT_FONT_SIZE, headerFontBold, headerFontItalic, headerFontUnderline );
    }

    /**
     * This data is sent to the WebGUI Designer to get displayed in the component sample.
     * For the table this is the table HTML. The CSS is sent separately.
     *
     * @param themeGuid the guid of the theme to use to render this sample data
     * @return the data to send to the UI for display in the component sample
     */
    @Override
    @Nullable
    public PreviewData getPreviewData( @Nullable GUID themeGuid )
    {
        // The CSS specifies the colors
        return new PreviewData(
                "<table class='adhocthemed'><thead class='stickyheader'><tr class='first-child'><th class='first-child stickyheader'>" + RendererHelper.messages.getMsg( "preview.column" ) + " 1</th>" + 
                                             "<th>"+ RendererHelper.messages.getMsg( "preview.column" ) + " 2</th>" +
                                             "<th>"+ RendererHelper.messages.getMsg( "preview.column" ) + " 3</th></tr></thead><tbody>" +
                "<tr><td class='first-child'>" + RendererHelper.messages.getMsg( "preview.value" ) + " 1</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 2</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 3</td></tr>" +
                "<tr><td class='first-child'>" + RendererHelper.messages.getMsg( "preview.value" ) + " 4</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 5</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 6</td></tr>" +
                "<tr><td class='first-child'>" + RendererHelper.messages.getMsg( "preview.value" ) + " 7</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 8</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 9</td></tr>" +
                "<tr><td class='first-child'>" + RendererHelper.messages.getMsg( "preview.value" ) + " 10</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 11</td><td>" + RendererHelper.messages.getMsg( "preview.value" ) + " 12</td></tr>" +
                "<tr><td class='first-child sum'>" + RendererHelper.messages.getMsg( "preview.sum" ) + " 1</td><td class='sum'>" + RendererHelper.messages.getMsg( "preview.sum" ) + " 2</td><td class='sum'>" + RendererHelper.messages.getMsg( "preview.sum" ) + " 3</td></tr>" +
                "</tbody></table>" 
        ); 
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public AdHocRenderer createInstanceFrom( @Nonnull AdHocDefinition adHocDefinition )
    {
        // Instance creation delegates to createModel, so both paths produce the same TableRenderer
        // from the definition's properties.
        return createModel( adHocDefinition );
    }

}
