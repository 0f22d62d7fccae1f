/*
 * Defines the "table" renderer kind: it checks a definition's JSON-encoded column, sorting and
 * group properties, builds TableRenderer instances, describes the editor controls for data,
 * default and theme settings, moves those settings between UI form maps and server property maps,
 * and writes themed CSS plus a static HTML preview. The UI keys "columns", "group" and "sort"
 * correspond to TABLE_COLUMNS, TABLE_GROUPS and TABLE_SORTING, whose server values are JSON
 * arrays. The six theme keys feed appendCSS and getThemeFont. The preview markup uses the
 * adhocthemed, first-child and sum classes that the generated CSS selectors target, so the two
 * must change together.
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
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.Complexity;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedkey;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedkey.ConditionOperator;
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
 * TableRendererFactory implementation
 *
 */
public class TableRendererFactory extends AdHocRendererFactory<TableRenderer> {

    /**
     * 
     * The show borders theme property of the table.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> BORDER_SHOW = new ThemePropertyKey<>("table.border.show", Boolean.class, false);

    /**
     * If the borders of the table should be shown, what color to use for them.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> BORDER_COLOR = new ThemePropertyKey<>("table.border.color", Integer.class, 0x000000);

    /**
     * The font color of table headers.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> HEADER_FONT_COLOR = new ThemePropertyKey<>("table.header.font.color", Integer.class, 0x000000);

    /**
     * If table header cells should have a bold-ish font face.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_BOLD = new ThemePropertyKey<>("table.header.font.style.bold", Boolean.class, true);

    /**
     * If table header cells should have an italic font face.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_ITALIC = new ThemePropertyKey<>("table.header.font.style.italic", Boolean.class, false);

    /**
     * If table header cells should have an underline font face.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> HEADER_FONT_UNDERLINE = new ThemePropertyKey<>("table.header.font.style.underline", Boolean.class, false);

    /**
     * List of columns the data creates the table from.
     */
    @Nonnull
    public static final RendererPropertyKey<TableColumnData[]> TABLE_COLUMNS = new RendererPropertyKey<>("table.columns", TableColumnData[].class);

    /**
     * List of groups defining the groups data is collected and presented in the table.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData[]> TABLE_GROUPS = new RendererPropertyKey<>("table.groups", GroupData[].class);

    /**
     * How the table is sorted and what data is looked after to be sorted.
     */
    @Nonnull
    public static final RendererPropertyKey<TableSortingData[]> TABLE_SORTING =
            new RendererPropertyKey<>("table.sorting", TableSortingData[].class);

    /**
     * The default constructor.
     */
    public TableRendererFactory() {
        // Passes the renderer kind name to the base factory; the same literal is used as the name
        // of every ComponentSettings built below.
        super("table");
    }

    @Override
    public void validate(@Nonnull AdHocDefinition definition) throws ValidationException {
        // Base checks run first, so their failures win over the table-specific ones that follow.
        super.validate(definition);
        Map<RendererPropertyKey<?>, String> properties = definition.getProperties();
        // propName is reassigned before each property block so every thrown ValidationException
        // names the property that failed.
        String propName = TABLE_COLUMNS.getName();
        String columns = properties.get(TABLE_COLUMNS);
        // The columns property is mandatory; sorting and groups below are optional and skipped
        // when absent.
        if (columns == null) {
            throw new ValidationException(propName, MessageResources.messages.getMsg("err.noTableColumn")); //$NON-NLS-1$
        }
        try {
            // Parses the stored JSON text; malformed text raises JsonException, which the catch
            // below turns into err.invalidData while keeping the cause.
            TableColumnData[] tableColumnDataArr = new Json().fromJson(columns, TableColumnData[].class);
            // An empty array such as "[]" is reported with the same message as a missing property,
            // so at least one column is required.
            if (tableColumnDataArr.length == 0) {
                throw new ValidationException(propName, MessageResources.messages.getMsg("err.noTableColumn")); //$NON-NLS-1$
            }
            // A JSON null element, as in "[null]", parses to a null entry and is rejected here.
            for (TableColumnData data : tableColumnDataArr) {
                if (data == null) {
                    throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData")); //$NON-NLS-1$
                }
            }
        } catch (JsonException ex) {
            throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData"), ex); //$NON-NLS-1$
        }
        propName = TABLE_SORTING.getName();
        String sorting = properties.get(TABLE_SORTING);
        // When sorting is present, an empty array passes; only a null element or unparsable text
        // fails.
        if (sorting != null) {
            try {
                TableSortingData[] dataArr = new Json().fromJson(sorting, TableSortingData[].class);
                if (dataArr.length > 0) {
                    for (TableSortingData data : dataArr) {
                        if (data == null) {
                            throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData")); //$NON-NLS-1$
                        }
                    }
                }
            } catch (JsonException ex) {
                throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData"), ex); //$NON-NLS-1$
            }
        }
        propName = TABLE_GROUPS.getName();
        // The variable now holds the TABLE_GROUPS JSON text; the checks mirror the sorting block:
        // absent or empty passes, a null element or bad JSON fails.
        sorting = properties.get(TABLE_GROUPS);
        if (sorting != null) {
            try {
                GroupData[] dataArr = new Json().fromJson(sorting, GroupData[].class);
                if (dataArr.length > 0) {
                    for (GroupData data : dataArr) {
                        if (data == null) {
                            throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData")); //$NON-NLS-1$
                        }
                    }
                }
            } catch (JsonException ex) {
                throw new ValidationException(propName, MessageResources.messages.getMsg("err.invalidData"), ex); //$NON-NLS-1$
            }
        }
    }

    @Nonnull
    public TableRenderer createRenderer(@Nonnull AdHocDefinition definition) {
        // Hands the whole property map to the renderer without parsing it; rejecting malformed
        // JSON is left to validate.
        return new TableRenderer(definition.getProperties());
    }

    /**
     * Builds the editor panel in a fixed order: source, columns, groups (complex only), filter,
     * then sorting (complex and moderate). Any other complexity value gets only source, columns
     * and filter.
     */
    @Nonnull
    @Override
    public ComponentSettings getComponentSettings(@Nonnull Complexity complexity) {
        ComponentSettings entries = new ComponentSettings("table");
        entries.setExpandContent(true);
        GroupControl group = entries.addGroup("group.source");
        DataSelectControl sourceControl = new DataSelectControl();
        // sourceControl is kept because each later group's visibility depends on it.
        group.add(sourceControl);

        group = entries.addGroup("group.column");
        // The columns section is keyed by the TABLE_COLUMNS name and allows an optional summary
        // and a value format per column, which convertUiModeltoServerModel later reads back.
        ColumnsControl control = new ColumnsControl("preview-table",
                new ColumnsSection(TABLE_COLUMNS.getName(), "", 0, ColumnsSection.Feature.Optional_Summary, ColumnsSection.Feature.Value_Formats));
        group.add(control);
        // Hides the column group while no data source is selected, i.e. while the source control's
        // value equals the empty string.
        group.visibleWhen(sourceControl, ConditionOperator.NE, ""); //$NON-NLS-1$

        // groups
        switch (complexity) {
        // Only complex adds the group section; it falls through to default, which adds nothing
        // more.
        case complex:
            group = entries.addGroup("group.group");
            control = new ColumnsControl("group", (String) null, new ColumnsSection(TABLE_GROUPS.getName(), "", 6, ColumnsSection.Feature.Sorting,
                    ColumnsSection.Feature.Value_Formats, ColumnsSection.Feature.Time_Periods));
            group.add(control);
            group.visibleWhen(sourceControl, ConditionOperator.NE, ""); //$NON-NLS-1$
            //$FALL-THROUGH$
        default:
            //do nothing;
            break;
        }

        // filter
        group = entries.addGroup("group.filter");
        // The filter group is added for every complexity, still hidden until a source is chosen.
        group.add(new DataFilterControl());
        group.visibleWhen(sourceControl, ConditionOperator.NE, ""); //$NON-NLS-1$

        // sorting
        switch (complexity) {
        // complex and moderate share this branch, so both get the sorting section; the
        // fall-through into default adds nothing.
        case complex:
        case moderate:
            group = entries.addGroup("group.sort");
            control = new ColumnsControl("sort", (String) null, new ColumnsSection(TABLE_SORTING.getName(), "", 0, ColumnsSection.Feature.Sorting));
            group.add(control);
            group.visibleWhen(sourceControl, ConditionOperator.NE, ""); //$NON-NLS-1$
            //$FALL-THROUGH$
        default:
            //do nothing;
            break;
        }
        return entries;
    }

    /**
     * Unlike getComponentSettings, this has no source or filter groups and always includes
     * columns, groups and sorting regardless of complexity.
     */
    @Nonnull
    @Override
    public ComponentSettings getDefaultSettings() {
        ComponentSettings entries = new ComponentSettings("table");
        GroupControl group = entries.addGroup("group.column");
        ColumnsControl control = new ColumnsControl("preview-table", new ColumnsSection(TABLE_COLUMNS.getName(), "", 0,
                ColumnsSection.Feature.Optional_Summary, ColumnsSection.Feature.Value_Formats));
        group.add(control);
        // Visibility is tied to the template source columns property by name, since this panel has
        // no source control of its own.
        group.visibleWhen(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionOperator.NE, ""); //$NON-NLS-1$

        // groups
        group = entries.addGroup("group.group");
        // Same group section definition as in the complex branch of getComponentSettings, so both
        // panels produce the same TABLE_GROUPS data.
        control = new ColumnsControl("group", (String) null, new ColumnsSection(TABLE_GROUPS.getName(), "", 6, ColumnsSection.Feature.Sorting,
                ColumnsSection.Feature.Value_Formats, ColumnsSection.Feature.Time_Periods));
        group.add(control);
        group.visibleWhen(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionOperator.NE, ""); //$NON-NLS-1$

        // sorting
        group = entries.addGroup("group.sort");
        control = new ColumnsControl("sort", (String) null, new ColumnsSection(TABLE_SORTING.getName(), "", 0, ColumnsSection.Feature.Sorting));
        group.add(control);
        group.visibleWhen(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionOperator.NE, ""); //$NON-NLS-1$

        return entries;
    }

    /**
     * Offers the six theme keys in two groups, border and header row; these are the same keys the
     * two theme conversion methods transfer and appendCSS reads.
     */
    @Override
    @Nullable
    public ComponentSettings getThemeSettings() {
        ComponentSettings entries = new ComponentSettings("table");

        GroupControl cg = entries.addGroup("settingsgroup.table.border", MessageResources.messages.getMsg("border"));
        cg.add(new BooleanControl(BORDER_SHOW, MessageResources.messages.getMsg("border.show")));
        ColorControl colorControl = new ColorControl(BORDER_COLOR, MessageResources.messages.getMsg("border.color"));
        // The border color picker appears only while the show-borders toggle's value is the string
        // "true".
        colorControl.visibleWhen(BORDER_SHOW.getName(), ConditionalLocalizedkey.ConditionOperator.EQ, "true");
        cg.add(colorControl);

        cg = entries.addGroup("settingsgroup.table.header", MessageResources.messages.getMsg("headerrow")); //$NON-NLS-1$
        cg.add(new ColorControl(HEADER_FONT_COLOR, MessageResources.messages.getMsg("font.color"))); //$NON-NLS-1$
        cg.add(new BooleanControl(HEADER_FONT_BOLD, MessageResources.messages.getMsg("font.style.bold"))); //$NON-NLS-1$
        cg.add(new BooleanControl(HEADER_FONT_ITALIC, MessageResources.messages.getMsg("font.style.italic"))); //$NON-NLS-1$
        cg.add(new BooleanControl(HEADER_FONT_UNDERLINE, MessageResources.messages.getMsg("font.style.underline"))); //$NON-NLS-1$
        return entries;
    }

    /**
     * Turns the UI form lists into the JSON-backed server properties: each entry under "columns",
     * "group" and "sort" is mapped by the lambdas below into the matching data object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void convertUiModeltoServerModel(@Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel) {
        super.convertUiModeltoServerModel(uiModel, serverModel);
        // Each column keeps its value and format plus a summary list holding the single selected
        // summary, or an empty list when none was chosen.
        convertUiProperty("columns", TABLE_COLUMNS, o -> {
            SummaryOperation summary = o.getSummaryOperation();
            return new TableColumnData(o.getValue(), o.getValueFormat(), //
                    summary == null ? Collections.emptyList() : Arrays.asList(summary));
        }, uiModel, serverModel);
        convertUiProperty("group", TABLE_GROUPS, //
                o -> new GroupData(o.getValue(), o.getSorting(), o.getTimePeriod(), o.getValueFormat()), uiModel,
                serverModel);
        // Ascending is true for anything other than DESCENDING, so an entry with no sorting chosen
        // (null) is stored as ascending.
        convertUiProperty("sort", TABLE_SORTING, //
                o -> new TableSortingData(o.getValue(), o.getSorting() != SortOrder.DESCENDING), uiModel, serverModel);
    }

    /**
     * Reverses convertUiModeltoServerModel: each JSON array is parsed and every element becomes a
     * ColumnSelectOption in the UI list under "columns", "group" or "sort". One Json instance is
     * shared by all three lambdas.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void convertServerModeltoUiModel(@Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel) {
        super.convertServerModeltoUiModel(serverModel, uiModel);
        Json json = new Json();
        convertServerProperty(TABLE_COLUMNS, "columns", (js, list) -> { //$NON-NLS-1$
            for (TableColumnData d : json.fromJson(js, TableColumnData[].class, Json.NULL_MAP, null)) {
                // The column key fills both of the first two arguments.
                ColumnSelectOption option = new ColumnSelectOption(d.getColumnKey(), d.getColumnKey(), -1, d.getValueFormat());
                List<SummaryOperation> sums = d.getSumOperations();
                // Only the first summary operation is carried back to the UI; a stored list of two
                // comes back as just its first, and later ones are dropped on the next save.
                if (sums != null && !sums.isEmpty()) {
                    option.setSummaryOperation(sums.get(0));
                }
                list.add(option);
            }
        }, serverModel, uiModel);

        convertServerProperty(TABLE_GROUPS, "group", (js, list) -> { //$NON-NLS-1$
            for (GroupData d : json.fromJson(js, GroupData[].class, Json.NULL_MAP, null)) {
                // Group options restore the value format, time period and, on the next line, the
                // sort order, the same fields the UI-to-server lambda stored.
                ColumnSelectOption option = new ColumnSelectOption(d.getColumnKey(), d.getColumnKey(), null, -1, d.getValueFormat(),
                        d.getTimePeriod());
                option.setSorting(d.getSortOrder());
                list.add(option);
            }
        }, serverModel, uiModel);
        convertServerProperty(TABLE_SORTING, "sort", (js, list) -> { //$NON-NLS-1$
            for (TableSortingData d : json.fromJson(js, TableSortingData[].class, Json.NULL_MAP, null)) {
                // Sort entries carry no format on the server, so the UI option always gets
                // UNFORMATTED.
                ColumnSelectOption option = new ColumnSelectOption(d.getColumnKey(), d.getColumnKey(), -1,
                        AbstractFormatableColumn.ValueFormat.UNFORMATTED);
                // Maps the stored boolean back to the enum: true gives ASCENDING, false gives
                // DESCENDING.
                option.setSorting(d.isAscending() ? SortOrder.ASCENDING : SortOrder.DESCENDING);
                list.add(option);
            }
        }, serverModel, uiModel);
    }

    @Override
    @Nonnull
    public URL getIconURL() {
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // class's package.
        return getClass().getResource("/com/inet/report/adhoc/server/images/table.svg"); //$NON-NLS-1$
    }

    @Override
    protected void convertThemeSettingsFromUiModelToServerModel(@Nonnull Map<String, String> uiModel,
            @Nonnull Map<ThemePropertyKey<?>, String> serverModel) {
        // Boolean keys are copied as text unchanged, while the two color keys go through the
        // HTML-color-to-ABGR helper.
        transferUnconvertedValueOrDefaultToServerModel(BORDER_SHOW, uiModel, serverModel);
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel(BORDER_COLOR, uiModel, serverModel);
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel(HEADER_FONT_COLOR, uiModel, serverModel);
        transferUnconvertedValueOrDefaultToServerModel(HEADER_FONT_BOLD, uiModel, serverModel);
        transferUnconvertedValueOrDefaultToServerModel(HEADER_FONT_ITALIC, uiModel, serverModel);
        transferUnconvertedValueOrDefaultToServerModel(HEADER_FONT_UNDERLINE, uiModel, serverModel);
    }

    @Override
    protected void convertThemeSettingsFromServerModelToUiModel(@Nonnull Map<ThemePropertyKey<?>, String> serverModel,
            @Nonnull Map<String, String> uiModel) {
        // Mirror of the UI-to-server transfer over the same six keys; a key added to one direction
        // needs adding to the other and to getThemeSettings.
        transferUnconvertedValueOrDefaultToUiModel(BORDER_SHOW, serverModel, uiModel);
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel(BORDER_COLOR, serverModel, uiModel);
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel(HEADER_FONT_COLOR, serverModel, uiModel);
        transferUnconvertedValueOrDefaultToUiModel(HEADER_FONT_BOLD, serverModel, uiModel);
        transferUnconvertedValueOrDefaultToUiModel(HEADER_FONT_ITALIC, serverModel, uiModel);
        transferUnconvertedValueOrDefaultToUiModel(HEADER_FONT_UNDERLINE, serverModel, uiModel);
    }

    /**
     * Writes CSS scoped to table.adhocthemed: full width always, borders only when enabled, then
     * header, body and summary cell fonts from the theme.
     */
    @Override
    public void appendCSS(@Nonnull AdHocTheme theme, @Nonnull MemoryStream stream) {
        stream.writeASCII("table.adhocthemed {width: 100%;}"); //$NON-NLS-1$
        if (theme.getBooleanOrDefault(TableRendererFactory.BORDER_SHOW)) {
            // With separate borders and zero spacing, each cell draws only its right and bottom
            // edge, and first-child cells and the first-child row add the left and top edges. In a
            // 3x3 grid every inner line is therefore drawn once, by the cell before it.
            stream.writeASCII("table.adhocthemed {border-collapse: separate; border-spacing: 0px;}"); //$NON-NLS-1$
            stream.writeASCII("table.adhocthemed th, table.adhocthemed td {border: 0px solid "); //$NON-NLS-1$
            ColorUtils.appendHtmlColor(stream, theme.getIntOrDefault(TableRendererFactory.BORDER_COLOR));
            stream.writeASCII("; border-right-width: 1px; border-bottom-width: 1px;}"); //$NON-NLS-1$
            // These selectors match the first-child class, not a pseudo-class, so the markup must
            // set that class on the first cell of each row and on the first row.
            stream.writeASCII("table.adhocthemed th.first-child, table.adhocthemed td.first-child {border-left-width: 1px;}"); //$NON-NLS-1$
            stream.writeASCII("table.adhocthemed tr.first-child th, table.adhocthemed tr.first-child td {border-top-width: 1px;}"); //$NON-NLS-1$
        }
        // Header cells use the header font from getThemeFont; each following property starts with
        // its own semicolon to separate it from the font text written just before.
        stream.writeASCII("table.adhocthemed tr th{"); //$NON-NLS-1$
        AdHocTheme.appendFontFromTheme(stream, getThemeFont(theme));
        stream.writeASCII(";text-align:left"); //$NON-NLS-1$
        stream.writeASCII(";padding:2px 5px"); //$NON-NLS-1$
        stream.write('}');

        stream.writeASCII("table.adhocthemed tr td{"); //$NON-NLS-1$
        // Body cells use the theme's body font with the same padding as headers but keep default
        // alignment.
        AdHocTheme.appendFontFromTheme(stream, theme.getBody());
        stream.writeASCII(";padding:2px 5px"); //$NON-NLS-1$
        stream.write('}');

        stream.writeASCII("table.adhocthemed tr td.sum{"); //$NON-NLS-1$
        // Cells marked sum get the theme's summary font on top of the td rule above, which also
        // matches them.
        AdHocTheme.appendFontFromTheme(stream, theme.getSummary());
        stream.write('}');
    }

    /**
     * Builds the header font from the default family and size plus the header color, bold, italic
     * and underline keys. Being static and package-visible, it can be called from this package
     * without a factory instance.
     */
    @Nonnull
    static ThemeFont getThemeFont(@Nonnull AdHocTheme theme) {
        return theme.getThemeFontFrom(AdHocTheme.DEFAULT_FONT_FAMILY, TableRendererFactory.HEADER_FONT_COLOR,
                AdHocTheme.DEFAULT_FONT_SIZE, TableRendererFactory.HEADER_FONT_BOLD, TableRendererFactory.HEADER_FONT_ITALIC,
                TableRendererFactory.HEADER_FONT_UNDERLINE);
    }

    /**
     * Ignores themeId and always returns the same table: one header row of three columns, four
     * rows numbered values 1 to 12 filled row by row, and one sum row. The class names match the
     * appendCSS selectors so a theme's CSS can style it.
     */
    @Nullable
    @Override
    public PreviewData getPreviewData(@Nullable GUID themeId) {
        StringBuilder sb = new StringBuilder();
        // The header row carries first-child so the top border rule applies to its cells.
        sb.append("<table class='adhocthemed'><thead class='stickyheader'><tr class='first-child'>"); //$NON-NLS-1$

        sb.append("<th class='first-child stickyheader'>").append(MessageResources.messages.getMsg("preview.column")).append(" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(1).append("</th>");
        sb.append("<th>").append(MessageResources.messages.getMsg("preview.column")).append(" ").append(2).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<th>").append(MessageResources.messages.getMsg("preview.column")).append(" ").append(3).append("</th>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr></thead>"); //$NON-NLS-1$
        sb.append("<tbody><tr>"); //$NON-NLS-1$
        sb.append("<td class='first-child'>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(1).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(2).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(3).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr><tr>"); //$NON-NLS-1$
        sb.append("<td class='first-child'>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(4).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(5).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(6).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr><tr>"); //$NON-NLS-1$
        sb.append("<td class='first-child'>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(7).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(8).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(9).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr><tr>"); //$NON-NLS-1$
        sb.append("<td class='first-child'>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(10).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(11).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td>").append(MessageResources.messages.getMsg("preview.value")).append(" ").append(12).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr><tr>"); //$NON-NLS-1$
        // The last row marks its cells sum, so the preview shows the summary font.
        sb.append("<td class='first-child sum'>").append(MessageResources.messages.getMsg("preview.sum")).append(" ").append(1).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td class='sum'>").append(MessageResources.messages.getMsg("preview.sum")).append(" ").append(2).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("<td class='sum'>").append(MessageResources.messages.getMsg("preview.sum")).append(" ").append(3).append("</td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sb.append("</tr></tbody></table>"); //$NON-NLS-1$

        return new PreviewData(sb.toString());
    }

    @Nonnull
    @Override
    public DataViewRenderer createInstanceFrom(@Nonnull AdHocDefinition definition) {
        // Delegates to createRenderer, so both creation paths return the same renderer for a
        // definition.
        return this.createRenderer(definition);
    }
}
