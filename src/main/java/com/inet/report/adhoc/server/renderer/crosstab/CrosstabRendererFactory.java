/*
 * Describes the crosstab component to the ad hoc server and turns its settings into what the
 * renderer and editor need. validate checks the JSON arrays stored under the value, column, row
 * and group keys before createModel hands the whole property map to CrossTabRenderer. The editor
 * dialogs come from getComponentSettings and getDefaultSettings. The convert methods move settings
 * between the flat string map of the web UI and the key-based server map, in both directions. The
 * theme keys are edited through getThemeSettings, converted by the theme methods, and turned into
 * CSS by appendCSS. getPreviewData emits a fixed sample table that uses the same CSS classes, so
 * the theme rules style the preview too.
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
import com.inet.report.adhoc.server.api.renderer.AdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey;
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
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for crosstabs.
 */
public class CrosstabRendererFactory extends AdHocRendererFactory<CrossTabRenderer>
{
    /**
     * Theme flag, true by default, that decides whether appendCSS writes any border rules at all;
     * in the theme dialog it also controls whether the border color control is shown.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> borderShow = new ThemePropertyKey<>("crosstab.border.show", Boolean.class, true);

    /**
     * Border color held as an integer, default 0. The theme conversion methods translate it
     * between an HTML color string in the UI and an ABGR integer on the server; appendCSS writes
     * it back out as an HTML color.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> borderColor = new ThemePropertyKey<>("crosstab.border.color", Integer.class, 0);

    /**
     * Header text color, converted between HTML and ABGR form like the border color; getThemeFont
     * combines it with the three style flags below to build the header font.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> headerFontColor = new ThemePropertyKey<>("crosstab.header.font.color", Integer.class, 0);

    /**
     * Bold on by default for header cells; read only through getThemeFont, so it only affects th
     * cells in the generated CSS.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontBold = new ThemePropertyKey<>("crosstab.header.font.style.bold", Boolean.class,
                                                                                   true);

    /**
     * Italic off by default for header cells; passed to getThemeFont together with the other
     * header font keys.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontItalic = new ThemePropertyKey<>("crosstab.header.font.style.italic", Boolean.class,
                                                                                     false);

    /**
     * Underline off by default for header cells; the theme dialog exposes it as a boolean control
     * next to bold and italic.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> headerFontUnderline = new ThemePropertyKey<>("crosstab.header.font.style.underline", Boolean.class,
                                                                                       false);

    /**
     * The selected columns.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField[]> dataFields = new RendererPropertyKey<>("crosstab.data", DataField[].class);

    /**
     * The columns to group by.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> columnGroups = new RendererPropertyKey<>("crosstab.columns", GroupData[].class);

    /**
     * The rows to group by.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> rowGroups = new RendererPropertyKey<>("crosstab.rows", GroupData[].class);
    
    /**
     * The columns to group by.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> groups = new RendererPropertyKey<>("crosstab.groups", GroupData[].class);
    /**
     * aligns cells horizontal
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> cellsHorizontalAlignment = new RendererPropertyKey<>("crosstab.cells.horizontalalignment", Boolean.class);
    
    /**
     * Defines whether the headers are hidden if they are empty. 
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> columnsSuppressIfEmpty = new RendererPropertyKey<>("crosstab.columns.suppressifempty", Boolean.class);
    
    /**
     * Defines whether the grand totals are hidden.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> columnsSuppressGrandTotal = new RendererPropertyKey<>("crosstab.columns.suppressgrandtotal", Boolean.class);
    
    /**
     * Defines whether the totals are above the header.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> columnsShowTotalsOnTop = new RendererPropertyKey<>("crosstab.columns.showtotalsontop", Boolean.class);

    /**
     * Defines whether the headers are hidden if they are empty. 
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> rowsSuppressIfEmpty = new RendererPropertyKey<>("crosstab.rows.suppressifempty", Boolean.class);
    
    /**
     * Defines whether the grand totals are hidden.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> rowsSuppressGrandTotal = new RendererPropertyKey<>("crosstab.rows.suppressgrandtotal", Boolean.class);
    
    /**
     * Defines whether the totals are on the left of the header.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> rowsShowTotalsOnTop = new RendererPropertyKey<>("crosstab.rows.showtotalsontop", Boolean.class);

    
    
    /**
     * Creates a new instance.
     */
    public CrosstabRendererFactory()
    {
        // The id "crosstab" is handed to the base factory, and each ComponentSettings dialog built
        // below uses the same string.
        super("crosstab");
    }

    /**
     * Runs the base checks first, then the crosstab rules. The value fields are mandatory and must
     * hold at least one non-null entry; the column, row and extra group keys are optional but must
     * parse and contain no null entries when present. A JsonException is wrapped with the key name
     * and kept as the cause, so the message can be tied to the offending setting.
     */
    @Override
    public void validate( @Nonnull AdHocDefinition definition ) throws ValidationException
    {
        super.validate( definition );

        // Values in this map are raw JSON strings keyed by the property key objects, so each array
        // has to be parsed here before it can be checked.
        Map<RendererPropertyKey<?>, String> properties = definition.getProperties();

        // value columns (required)
        String name = dataFields.getName();
        String json = properties.get( dataFields );
        // With no value-field entry there is nothing to aggregate, so the check fails with the "no
        // value field" message rather than the generic invalid-data one.
        if( json == null )
        {
            throw new ValidationException( name, RendererHelper.messages.getMsg( "err.noValueField" ) );
        }
        try
        {
            // Example: "[]" parses to a zero-length array and is rejected as having no value
            // field, while "[null]" passes the length check and is then rejected by the null check
            // below as invalid data.
            DataField[] fields = new Json().fromJson( json, DataField[].class );
            if( fields.length == 0 )
            {
                throw new ValidationException( name, RendererHelper.messages.getMsg( "err.noValueField" ) );
            }
            for( DataField data : fields )
            {
                if( data == null )
                {
                    throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ) );
                }
            }
        }
        catch( JsonException e )
        {
            // Malformed JSON such as an unclosed bracket lands here; the cause is kept so the
            // parse error stays visible.
            throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ), e );
        }

        // column group columns
        name = columnGroups.getName();
        json = properties.get( columnGroups );
        // Column grouping is optional, so an absent key skips the check entirely instead of
        // failing.
        if( json != null )
        {
            try
            {
                GroupData[] datas = new Json().fromJson( json, GroupData[].class );
                // An empty array is accepted for groups, unlike the value fields; only null
                // entries inside a non-empty array are rejected.
                if( datas.length > 0 )
                {
                    for( GroupData ct : datas )
                    {
                        if( ct == null )
                        {
                            throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ), e );
            }
        }

        // row group columns
        name = rowGroups.getName();
        // Rows follow exactly the rule used for columns: optional key, any length, no null
        // elements.
        json = properties.get( rowGroups );
        if( json != null )
        {
            try
            {
                GroupData[] datas = new Json().fromJson( json, GroupData[].class );
                if( datas.length > 0 )
                {
                    for( GroupData ct : datas )
                    {
                        if( ct == null )
                        {
                            throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ), e );
            }
        }

      //group columns
        name = groups.getName();
        // The extra grouping set by the complex dialog follows the same rule as columns and rows.
        json = properties.get( groups );
        if( json != null )
        {
            try
            {
                GroupData[] datas = new Json().fromJson( json, GroupData[].class );
                if( datas.length > 0 )
                {
                    for( GroupData ct : datas )
                    {
                        if( ct == null )
                        {
                            throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ) );
                        }
                    }
                }
            }
            catch( JsonException e )
            {
                throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ), e );
            }
        }
    }

    /**
     * Builds the renderer straight from the property map and does not call validate itself, so a
     * definition should be validated before it gets here.
     */
    public @Nonnull CrossTabRenderer createModel( @Nonnull AdHocDefinition definition )
    {
        return new CrossTabRenderer( definition.getProperties() );
    }

    /**
     * Builds the editor dialog in display order: data source, then the columns control, then
     * (complex only) the extra grouping, then the filter. After that come the complex-only column
     * and row setting groups, which fall through into the cell alignment group that moderate also
     * gets. Any other complexity receives neither. Every group except the source is hidden until a
     * data source is selected.
     */
    @Override
    public @Nonnull ComponentSettings getComponentSettings( @Nonnull ComponentComplexity complexity )
    {
        ComponentSettings dialog = new ComponentSettings("crosstab");
        dialog.setExpandContent( true );

        GroupControl sourceGroup = dialog.addGroup( "group.source" );
        DataSelectControl dataSelect = new DataSelectControl();
        sourceGroup.add( dataSelect );

        GroupControl columnsGroup = dialog.addGroup( "group.column" );
        // Used as the limit for each of the three sections (columns, rows, values), while the
        // extra grouping section below gets 6.
        int max = 3;
        // One columns control holds three sections whose names are the property key names;
        // convertUiModeltoServerModel later splits the shared "columns" UI entry back into these
        // three keys.
        columnsGroup.add( new ColumnsControl( "preview-crosstab", //
                new ColumnsSection( columnGroups.getName(), RendererHelper.messages.getMsg( "columns" ), max, ColumnsSection.ColumnOption.Sorting,
                                    ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ), //
                new ColumnsSection( rowGroups.getName(), RendererHelper.messages.getMsg( "rows" ), max, ColumnsSection.ColumnOption.Sorting,
                                    ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ), //
                new ColumnsSection( dataFields.getName(), RendererHelper.messages.getMsg( "values" ), max, ColumnsSection.ColumnOption.Summary,
                                    ColumnsSection.ColumnOption.Value_Formats ) ) );
        // Comparing the data select control with the empty string hides the columns until a source
        // has been picked.
        columnsGroup.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, "" );
        
        switch( complexity )
        {
            case complex:
            {
                GroupControl group = dialog.addGroup( "group.group" );
                // The null title and empty section label leave this single section unlabeled; it
                // feeds the groups key through the separate "group" UI entry.
                group.add( new ColumnsControl( "group", (String)null, //
                        new ColumnsSection( groups.getName(), "", 6, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats,
                                            ColumnsSection.ColumnOption.Time_Periods ) ) );
                group.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, "" );
                break;
            }
            default:
                break;
        }
        GroupControl filterGroup = dialog.addGroup( "group.filter" );
        filterGroup.add( new DataFilterControl() );
        filterGroup.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, "" );
        // A second switch is needed because the filter group has to sit between the grouping
        // section and the settings groups in the dialog order.
        switch( complexity )
        {
            case complex:
            {
                // Each boolean control is bound directly to its renderer key, so the values arrive
                // under those key names and are copied by transferUiProperty.
                GroupControl columnseGroup = dialog.addGroup( "group.column.setting" );
                columnseGroup.add( new BooleanControl( columnsSuppressIfEmpty,RendererHelper.messages.getMsg("suppressifempty") ) );
                columnseGroup.add( new BooleanControl( columnsSuppressGrandTotal,RendererHelper.messages.getMsg("suppressgrandtotal")) );
                columnseGroup.add( new BooleanControl( columnsShowTotalsOnTop,RendererHelper.messages.getMsg("showtotalsontop")) );

                
                columnseGroup.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, "" );

                GroupControl rowSeetingsGroup = dialog.addGroup( "group.row.setting" );
                rowSeetingsGroup.add( new BooleanControl( rowsSuppressIfEmpty,RendererHelper.messages.getMsg("suppressifempty") ) );
                rowSeetingsGroup.add( new BooleanControl( rowsSuppressGrandTotal,RendererHelper.messages.getMsg("suppressgrandtotal")) );
                rowSeetingsGroup.add( new BooleanControl( rowsShowTotalsOnTop,RendererHelper.messages.getMsg("showtotalsontop")) );
                
                rowSeetingsGroup.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, "" );
                // complex also gets the cell settings of moderate
            }
            // Reached directly for moderate and by fall-through from complex, so both levels show
            // the cell alignment selector.
            case moderate:
            {
                GroupControl aligmentGroup = dialog.addGroup( "group.cell.setting" );
                // The option values are the strings "false" and "true", the same form
                // transferUiProperty copies for cellsHorizontalAlignment: false is labeled as
                // column alignment, true as row alignment.
                List<SelectOption> orientationOption = List.of( //
                        new SelectOption( Boolean.FALSE.toString(), RendererHelper.messages.getMsg( "crosstab.cells.horizontalalignment.column" ) ), //
                        new SelectOption( Boolean.TRUE.toString(), RendererHelper.messages.getMsg( "crosstab.cells.horizontalalignment.row" ) ) //
               );
                final SelectControl aligmentConrol = new SelectControl( cellsHorizontalAlignment.getName(), orientationOption );
                aligmentGroup.add( aligmentConrol );
                aligmentGroup.visibleWhen( dataSelect, ConditionalLocalizedKey.ConditionOperator.NE, ""  );
                // The selector is enabled only when the value section of the columns control has a
                // length greater than 1, for example once two value fields are chosen; a single
                // value field leaves it disabled.
                aligmentConrol.enabledWhen( new ConditionalLocalizedKey("columns$"+dataFields.getName(), "" ), ConditionalLocalizedKey.ConditionOperator.LEN_GT, "1" );
                break;
            }
            default:
                break;
        }
        // Added for every complexity, so the UI model holds "false" for the alignment even when no
        // selector is shown.
        dialog.addDefaultValue(cellsHorizontalAlignment.getName(), Boolean.FALSE.toString());

        return dialog;
    }

    /**
     * Dialog for template data view defaults. Its visibility depends on the template source
     * columns key instead of a data select control, and it always includes the grouping section,
     * whatever the complexity. It has no filter, setting or alignment groups.
     */
    @Override
    public @Nonnull ComponentSettings getDefaultSettings()
    {
        ComponentSettings dialog = new ComponentSettings("crosstab");

        GroupControl columnsGroup = dialog.addGroup( "group.column" );
        columnsGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(),
                                 ConditionalLocalizedKey.ConditionOperator.NE, "" );
        // Same per-section limit of 3 and the same three sections as the regular dialog, so
        // defaults and editor accept the same column counts.
        int max = 3;
        columnsGroup.add( new ColumnsControl( "preview-crosstab", //
                new ColumnsSection( columnGroups.getName(), RendererHelper.messages.getMsg( "columns" ), max, ColumnsSection.ColumnOption.Sorting,
                                    ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ), //
                new ColumnsSection( rowGroups.getName(), RendererHelper.messages.getMsg( "rows" ), max, ColumnsSection.ColumnOption.Sorting,
                                    ColumnsSection.ColumnOption.Value_Formats, ColumnsSection.ColumnOption.Time_Periods ), //
                new ColumnsSection( dataFields.getName(), RendererHelper.messages.getMsg( "values" ), max, ColumnsSection.ColumnOption.Summary,
                                    ColumnsSection.ColumnOption.Value_Formats ) ) );

        GroupControl group = dialog.addGroup( "group.group" );
        group.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(),
                                 ConditionalLocalizedKey.ConditionOperator.NE, "" );
        group.add( new ColumnsControl( "group", (String)null, //
                new ColumnsSection( groups.getName(), "", 6, ColumnsSection.ColumnOption.Sorting, ColumnsSection.ColumnOption.Value_Formats,
                                    ColumnsSection.ColumnOption.Time_Periods ) ) );

        return dialog;
    }

    /**
     * Theme dialog with two groups: the border flag and color, and the header font color and style
     * flags. Each control is bound to its theme key.
     */
    @Override
    public @Nullable ComponentSettings getThemeSettings()
    {
        ComponentSettings dialog = new ComponentSettings("crosstab" );

        GroupControl borderGroup = dialog.addGroup( "settingsgroup.crosstab.border", RendererHelper.messages.getMsg( "border" ) );
        borderGroup.add(new BooleanControl( borderShow,RendererHelper.messages.getMsg("border.show")));
        ColorControl borderColorCtrl = new ColorControl( borderColor,RendererHelper.messages.getMsg("border.color"));
        // The color control shows only when the border flag's UI value equals the string "true",
        // so a hidden border does not offer a color.
        borderColorCtrl.visibleWhen( borderShow.getName(), ConditionalLocalizedKey.ConditionOperator.EQ, "true" );
        borderGroup.add( borderColorCtrl );

        GroupControl headerFontGroup = dialog.addGroup( "settingsgroup.crosstab.header", RendererHelper.messages.getMsg( "headerrow" ) );
        headerFontGroup.add( new ColorControl( headerFontColor,RendererHelper.messages.getMsg("font.color"))  );
        headerFontGroup.add( new BooleanControl( headerFontBold,RendererHelper.messages.getMsg("font.style.bold")));
        headerFontGroup.add( new BooleanControl( headerFontItalic,RendererHelper.messages.getMsg("font.style.italic"))  );
        headerFontGroup.add( new BooleanControl( headerFontUnderline,RendererHelper.messages.getMsg("font.style.underline"))  );

        return dialog;
    }

    /**
     * After the base conversion, the single UI "columns" entry is converted three times, once for
     * each server key: columns, rows and values. Columns, rows and the "group" entry share
     * conversionGroupFunc, which keeps value, sorting, time period and value format. Value fields
     * keep the summary operation instead of sorting and time period. The boolean settings are then
     * copied one to one.
     */
    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
    {
        super.convertUiModeltoServerModel( uiModel, serverModel );
        // One function object is reused for the three group keys, so any change to how a group is
        // stored applies to columns, rows and extra groups alike.
        Function<ColumnSelectOption, Object> conversionGroupFunc = columnSel -> new GroupData( columnSel.getValue(), columnSel.getSorting(), columnSel.getTimePeriod(), columnSel.getValueFormat() );
        convertUiProperty( "columns", columnGroups, conversionGroupFunc, uiModel, serverModel );
        convertUiProperty( "columns", rowGroups, conversionGroupFunc, uiModel, serverModel );
        // Value fields keep the summary operation and value format but no sorting or time period,
        // matching the Summary and Value_Formats options offered in their section.
        convertUiProperty( "columns", dataFields, columnSel -> new DataField( columnSel.getValue(), columnSel.getSummaryOperation(), columnSel.getValueFormat() ), uiModel, serverModel );
        convertUiProperty( "group", groups, conversionGroupFunc, uiModel, serverModel );
        transferUiProperty( cellsHorizontalAlignment, uiModel, serverModel );
        transferUiProperty( columnsSuppressIfEmpty, uiModel, serverModel );
        transferUiProperty( columnsSuppressGrandTotal, uiModel, serverModel );
        transferUiProperty( columnsShowTotalsOnTop, uiModel, serverModel );
        transferUiProperty( rowsSuppressIfEmpty, uiModel, serverModel );
        transferUiProperty( rowsSuppressGrandTotal, uiModel, serverModel );
        transferUiProperty( rowsShowTotalsOnTop, uiModel, serverModel );
    }

    /**
     * Reverses the UI conversion. Each converter parses the stored JSON array and rebuilds
     * ColumnSelectOption entries, using the column key as both value and label. Columns, rows and
     * values all go back into the shared "columns" UI entry, while groups go into "group". The
     * boolean settings are then copied back.
     */
    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        super.convertServerModeltoUiModel( serverModel, uiModel );

        // One Json instance serves all four lambdas. The converter variable is reassigned before
        // each convertServerProperty call, so each call receives the lambda defined just before
        // it.
        Json json = new Json();
        BiConsumer<String, List<ColumnSelectOption>> converter;
        Map<String, List<ColumnSelectOption>> configurations = new HashMap<>();
        
        // columns
        converter = ( value, target ) -> {
            for( GroupData columns : json.<GroupData[]>fromJson( value, GroupData[].class, Json.NULL_MAP ) )
            {
                ColumnSelectOption option = new ColumnSelectOption( columns.getColumnKey(), columns.getColumnKey(), null, -1, columns.getValueFormat(),
                                                                    columns.getTimePeriod() );
                // Sorting is not part of the constructor arguments used here, so it is set
                // afterwards to keep the stored sort order in the UI.
                option.setSorting( columns.getSortOrder() );
                target.add( option );
            }
            configurations.put( columnGroups.getName(), target );
        };
        convertServerProperty( columnGroups, "columns", converter, serverModel, uiModel );

        // rows
        converter = ( value, target ) -> {
            for( GroupData columns : json.<GroupData[]>fromJson( value, GroupData[].class, Json.NULL_MAP ) )
            {
                ColumnSelectOption option = new ColumnSelectOption( columns.getColumnKey(), columns.getColumnKey(), null, -1, columns.getValueFormat(),
                                                                    columns.getTimePeriod() );
                option.setSorting( columns.getSortOrder() );
                target.add( option );
            }
            configurations.put( rowGroups.getName(), target );
        };
        convertServerProperty( rowGroups, "columns", converter, serverModel, uiModel );

        // fields
        converter = ( value, target ) -> {
            for( DataField field : json.<DataField[]>fromJson( value, DataField[].class, Json.NULL_MAP ) )
            {
                // Value fields use the shorter constructor without a time period and get their
                // summary operation set instead of a sort order.
                ColumnSelectOption option = new ColumnSelectOption( field.getColumnKey(), field.getColumnKey(), -1, field.getValueFormat() );
                option.setSummaryOperation( field.getSummaryOperation() );
                target.add( option );
            }
            configurations.put( dataFields.getName(), target );
        };
        convertServerProperty( dataFields, "columns", converter, serverModel, uiModel );

        
        // groups
        converter = ( value, target ) -> {
            // Same rebuild as for columns and rows, but the result is written to the "group" UI
            // entry that the complex dialog's group section uses.
            for( GroupData columns : json.<GroupData[]>fromJson( value, GroupData[].class, Json.NULL_MAP ) )
            {
                ColumnSelectOption option = new ColumnSelectOption( columns.getColumnKey(), columns.getColumnKey(), null, -1, columns.getValueFormat(),
                                                                    columns.getTimePeriod() );
                option.setSorting( columns.getSortOrder() );
                target.add( option );
            }
        };
        convertServerProperty( groups, "group", converter, serverModel, uiModel );

        // These copies mirror the transfers in convertUiModeltoServerModel key for key, so the
        // settings survive a full round trip.
        transferServerProperty( cellsHorizontalAlignment, serverModel, uiModel );
        transferServerProperty( columnsSuppressIfEmpty, serverModel, uiModel );
        transferServerProperty( columnsSuppressGrandTotal, serverModel, uiModel );
        transferServerProperty( columnsShowTotalsOnTop, serverModel, uiModel );
        transferServerProperty( rowsSuppressIfEmpty, serverModel, uiModel );
        transferServerProperty( rowsSuppressGrandTotal, serverModel, uiModel );
        transferServerProperty( rowsShowTotalsOnTop, serverModel, uiModel );
    }

    @Override
    public @Nonnull URL getIconURL()
    {
        // The icon is looked up from the class path root.
        return getClass().getResource( "/com/inet/report/adhoc/server/images/crosstab.svg" );
    }

    /**
     * Flags are copied as their string values, while the two colors go through the HTML-to-ABGR
     * helper. The key set matches the controls in getThemeSettings one for one.
     */
    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel,
            @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
    {
        transferUnconvertedValueOrDefaultToServerModel( borderShow, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( borderColor, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( headerFontColor, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( headerFontBold, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( headerFontItalic, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( headerFontUnderline, uiModel, serverModel );
    }

    /**
     * Mirror of the method above: colors turn from ABGR integers back into HTML color strings for
     * the color controls, and flags are copied unchanged.
     */
    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                 @Nonnull Map<String, String> uiModel )
    {
        transferUnconvertedValueOrDefaultToUiModel( borderShow, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( borderColor, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( headerFontColor, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontBold, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontItalic, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( headerFontUnderline, serverModel, uiModel );
    }

    /**
     * Writes theme CSS scoped to tables with the classes adhocthemed and crosstab, which is the
     * class pair used by getPreviewData. Border rules are written only when the border flag is on;
     * the header, body and summary font rules are always written.
     */
    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream stream )
    {
        if(theme.getBooleanOrDefault( borderShow )) 
        {
            // Separate borders with zero spacing let each cell own its border widths, which the
            // following rules set edge by edge.
            stream.writeASCII("table.adhocthemed.crosstab {border-collapse: separate; border-spacing: 0px;}");
            stream.writeASCII("table.adhocthemed.crosstab th, table.adhocthemed.crosstab td {border: 0px solid ");
            ColorUtils.appendHtmlColor(stream, theme.getIntOrDefault( borderColor ));
            // Every cell draws only its right and bottom edges, so two neighbouring cells never
            // both draw the line between them. The first column and first row then add the missing
            // outer left and top edges.
            stream.writeASCII("; border-right-width: 1px; border-bottom-width: 1px;}");
            stream.writeASCII("table.adhocthemed.crosstab th.first-child, table.adhocthemed.crosstab td.first-child {border-left-width: 1px;}");
            stream.writeASCII("table.adhocthemed.crosstab tr.first-child th, table.adhocthemed.crosstab tr.first-child td {border-top-width: 1px;}");
            // The empty top-left corner cell drops its left and top edges. The !important is
            // needed because the first-row rule above also matches this cell and would otherwise
            // give it a top border.
            stream.writeASCII("table.adhocthemed.crosstab th.crosstab00 {border-left-width: 0px; border-top-width: 0px !important;}");
        }
       
        stream.writeASCII("table.adhocthemed.crosstab tr th{");
        // Header cells use the theme font built from the header keys, while body and summary cells
        // use the theme's body and summary fonts.
        AdHocTheme.appendFontFromTheme( stream, getThemeFont( theme ) );
        // The leading semicolon ends the font declarations written just before, so text-align
        // becomes a separate property.
        stream.writeASCII(";text-align:left");
        stream.write( '}' );
        
        stream.writeASCII("table.adhocthemed.crosstab tr td{");
        AdHocTheme.appendFontFromTheme( stream, theme.getBody() );
        stream.write( '}' );
        
        stream.writeASCII("table.adhocthemed.crosstab tr td.sum{");
        AdHocTheme.appendFontFromTheme( stream, theme.getSummary() );
        stream.write( '}' );
    }

    /**
     * Takes the theme's default font family and size and applies the crosstab header color and
     * style keys to them. It is static and package visible, so other classes in this package can
     * style headers the same way.
     */
    @Nonnull
    static ThemeFont getThemeFont( @Nonnull AdHocTheme theme )
    {
        return theme.getThemeFontFrom( AdHocTheme.DEFAULT_FONT_FAMILY, headerFontColor, AdHocTheme.DEFAULT_FONT_SIZE, headerFontBold,
                                       headerFontItalic, headerFontUnderline );
    }

    /**
     * Returns a fixed HTML sample and ignores the theme id. The sample has a header row with an
     * empty corner cell, three data rows and a totals row whose cells carry the sum class. Its
     * class names (first-child, crosstab00, sum) are the ones targeted by appendCSS, so the theme
     * rules apply to the preview.
     */
    @Override
    public @Nullable PreviewData getPreviewData( @Nullable GUID adHocThemeId )
    {
        StringBuilder sb = new StringBuilder("<table class='adhocthemed crosstab'>");
        
        //header
        sb.append("<thead class='stickyheader'><tr class='first-child'>");
            // The corner cell gets first-child and crosstab00, so appendCSS removes its left and
            // top borders while the rest of the header row keeps the top edge from tr.first-child.
            sb.append("<th class='first-child stickyheader crosstab00'>").append("</th>");
            sb.append("<th>").append(RendererHelper.messages.getMsg("preview.column")).append(" 1</th>");
            sb.append("<th>").append(RendererHelper.messages.getMsg("preview.column")).append(" 1</th>");
        sb.append("</tr></thead>");
        
        //body
        sb.append("<tbody>");
        
        sb.append("<tr>");
            sb.append("<th class='first-child stickyheader'>").append(RendererHelper.messages.getMsg("preview.row")).append(" 1</th>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 1</td>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 2</td>");
        sb.append("</tr>");
        
        sb.append("<tr>");
            sb.append("<th class='first-child stickyheader'>").append(RendererHelper.messages.getMsg("preview.row")).append(" 2</th>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 3</td>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 4</td>");
        sb.append("</tr>");
        
        sb.append("<tr>");
            sb.append("<th class='first-child stickyheader'>").append(RendererHelper.messages.getMsg("preview.row")).append(" 3</th>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 5</td>");
            sb.append("<td>").append(RendererHelper.messages.getMsg("preview.value")).append(" 6</td>");
        sb.append("</tr>");
        
        sb.append("<tr>");
            sb.append("<th class='first-child stickyheader'>").append(RendererHelper.messages.getMsg("preview.result")).append(" 10</th>");
            // The sum class makes these cells pick up the summary font rule written by appendCSS
            // instead of the body font.
            sb.append("<td class='sum'>").append(RendererHelper.messages.getMsg("preview.sum")).append(" 1</td>");
            sb.append("<td class='sum'>").append(RendererHelper.messages.getMsg("preview.sum")).append(" 2</td>");
        sb.append("</tr>");
        
        sb.append("</tbody></table>");
        
        return new PreviewData( sb.toString() );
    }

    @Override
    public @Nonnull AdHocRenderer createInstanceFrom( @Nonnull AdHocDefinition definition )
    {
        // Delegates to createModel, so both entry points build the renderer the same way from the
        // definition's properties.
        return createModel( definition );
    }
}
