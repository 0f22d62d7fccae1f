/*
 * Provides the chart component of the ad hoc reporting server: it checks chart definitions, builds
 * the matching renderer, describes the editor and theme controls, converts settings between the
 * web editor's flat string map and the server's typed property map, and renders a fixed preview.
 * Settings travel as JSON strings stored under the static property keys declared at the top. On
 * the way in, the editor's single "columns" entry is split into categories, series and X/Y/R
 * fields, and it is rebuilt on the way back. validate is meant to run before createInstanceFrom,
 * which trusts the stored chart type. Theme colors come from CHART_COLORS, with its built-in list
 * used when a theme yields none.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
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
import com.inet.report.adhoc.server.renderer.chart.model.BarAndLineChartDataset;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ColorSchemeControl;
import com.inet.report.adhoc.webgui.controls.ColumnsControl;
import com.inet.report.adhoc.webgui.controls.ColumnsSection;
import com.inet.report.adhoc.webgui.controls.ComplexityLevel;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedkey.ConditionOperator;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.ImageSelectControl;
import com.inet.report.adhoc.webgui.controls.SelectControl;
import com.inet.report.adhoc.webgui.controls.SliderControl;
import com.inet.report.adhoc.webgui.controls.TextControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds no instance fields, so every method works only on its arguments, the static keys and the
 * theme registry; one instance can serve any number of definitions.
 */
public class ChartRendererFactory extends AdHocRendererFactory<DataViewRenderer>
{
    /**
     * The theme key for the defined chart colors.
     */
    @Nonnull
    public static final ThemePropertyKey<String[]> CHART_COLORS = new ThemePropertyKey<String[]>( "chart.colors", //$NON-NLS-1$
                                                                                                  String[].class,
                                                                                                  new String[]{ "#ff595e",
                                                                                                                "#1982C4",
                                                                                                                "#8AC926",
                                                                                                                "#6A4C93",
                                                                                                                "#FF924C",
                                                                                                                "#36949D",
                                                                                                                "#FFCA3A",
                                                                                                                "#4267AC",
                                                                                                                "#C5CA30",
                                                                                                                "#686ac4" } );

    /**
     * The default scheme of CHART_COLORS, decoded once when the class loads. It is wrapped as
     * unmodifiable because getThemeColors hands out this same list to every caller that falls back
     * to it, so a caller that tries to change it gets an exception rather than altering the
     * defaults for everyone.
     */
    @Nonnull
    private static final List<@Nonnull Color> DEFAULT_COLORS = Collections.unmodifiableList( Arrays.stream( CHART_COLORS.getDefaultValue() ).map( s -> Color.decode( s ) ).collect( Collectors.toList() ) );

    /**
     * The renderer key for the chart type.
     */
    @Nonnull
    public static final RendererPropertyKey<ChartType> CHART_TYPE = new RendererPropertyKey<ChartType>( "chart.type", ChartType.class ); //$NON-NLS-1$

    /**
     * The renderer key for the chart category grouping.
     */
    @Nonnull
    public static final RendererPropertyKey<ChartGrouping> CHART_GROUPING = new RendererPropertyKey<ChartGrouping>( "chart.grouping", ChartGrouping.class ); //$NON-NLS-1$

    /**
     * The renderer key for the chart category.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData> CHART_CATEGORY = new RendererPropertyKey<GroupData>( "chart.category", GroupData.class ); //$NON-NLS-1$
    /**
     * Holds the JSON of a second GroupData. It is written only when the editor sends at least two
     * categories, and it is read back into the UI only when a first category is also stored.
     */
    @Nonnull
    public static final RendererPropertyKey<GroupData> CHART_SECOND_CATEGORY = new RendererPropertyKey<GroupData>( "chart.secondcategory", GroupData.class ); //$NON-NLS-1$

    /**
     * The renderer key for the chart numeric data.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField[]> CHART_DATA_FIELDS = new RendererPropertyKey<DataField[]>( "chart.datafields", DataField[].class ); //$NON-NLS-1$
    /**
     * Single X-axis field for the bubble and scatter sections. Unlike CHART_DATA_FIELDS it holds
     * one DataField and not an array, which is why its conversion uses the non-list variant.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField> CHART_DATA_X = new RendererPropertyKey<DataField>( "chart.data.x", DataField.class ); //$NON-NLS-1$
    /**
     * Single Y-axis field for the bubble and scatter sections, stored and converted the same way
     * as CHART_DATA_X.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField> CHART_DATA_Y = new RendererPropertyKey<DataField>( "chart.data.y", DataField.class ); //$NON-NLS-1$
    /**
     * Single field fed by the third bubble section. Only the bubble controls offer it, though the
     * conversions handle it for every chart type.
     */
    @Nonnull
    public static final RendererPropertyKey<DataField> CHART_DATA_R = new RendererPropertyKey<DataField>( "chart.data.r", DataField.class ); //$NON-NLS-1$

    /**
     * The renderer key for the chart title.
     */
    @Nonnull
    public static final RendererPropertyKey<String> CHART_TITLE = new RendererPropertyKey<String>( "chart.title", String.class ); //$NON-NLS-1$

    /**
     * The renderer key for the radar chart fill option
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> CHART_RADAR_FILL = new RendererPropertyKey<Boolean>( "chart.radar.fill", Boolean.class ); //$NON-NLS-1$

    /**
     * The renderer key for the bubble size modifier
     */
    @Nonnull
    public static final RendererPropertyKey<Double> CHART_BUBBLE_SIZE_MODIFIER = new RendererPropertyKey<Double>( "chart.bubble.sizemodifier", Double.class ); //$NON-NLS-1$

    /**
     * The theme key for the chart title font size.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> CHART_TITLE_FONT_SIZE = new ThemePropertyKey<Integer>( "chart.title.font.size", //$NON-NLS-1$
                                                                                                         Integer.class, 360 );

    /**
     * The theme key for the chart title font color.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> CHART_TITLE_FONT_COLOR = new ThemePropertyKey<Integer>( "chart.title.font.color", //$NON-NLS-1$
                                                                                                          Integer.class,
                                                                                                          AdHocTheme.DEFAULT_FONT_COLOR.getDefaultValue() );

    /**
     * The theme key for the chart title font style.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> CHART_TITLE_FONT_BOLD = new ThemePropertyKey<Boolean>( "chart.title.font.style.bold", //$NON-NLS-1$
                                                                                                         Boolean.class, true );
    /**
     * Italic flag for the chart title. The theme editor offers a checkbox for it, and both theme
     * conversions carry it.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> CHART_TITLE_FONT_ITALIC = new ThemePropertyKey<Boolean>( "chart.title.font.style.italic", //$NON-NLS-1$
                                                                                                           Boolean.class, false );
    /**
     * Underline flag for the chart title. The theme conversions read and write it with a default
     * of false, but getThemeSettings adds no control for it.
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> CHART_TITLE_FONT_UNDERLINE = new ThemePropertyKey<Boolean>( "chart.title.font.style.underline", //$NON-NLS-1$
                                                                                                              Boolean.class, false );

    /**
     * Decodes the theme's color strings into Color objects in scheme order. The result is either a
     * fresh list or the shared unmodifiable DEFAULT_COLORS, so callers should treat it as
     * read-only.
     */
    @Nonnull
    public static List<@Nonnull Color> getThemeColors( @Nonnull AdHocTheme theme )
    {
        try
        {
            // Color.decode throws on an entry it cannot parse, so a single bad entry sends the
            // whole scheme to the catch below rather than skipping just that color.
            List<@Nonnull Color> colors = Arrays.stream( theme.getStringArrayOrDefault( CHART_COLORS ) ).map( s -> Color.decode( s ) ).collect( Collectors.toList() );
            // An empty scheme falls back to the default colors, so callers can take colors by index.
            return colors.isEmpty() ? DEFAULT_COLORS : colors;
        }
        catch( Throwable e )
        {
            // Any failure while reading or decoding the theme colors yields the defaults, so chart
            // rendering never stops over a broken color scheme.
            return DEFAULT_COLORS;
        }
    }

    /**
     * Creates a new instance.
     */
    public ChartRendererFactory()
    {
        // The same "chart" name is used as the id of every ComponentSettings built below.
        super( "chart" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull AdHocDefinition definition ) throws ValidationException
    {
        // The values are still raw JSON strings here, so the chart type must be parsed before
        // anything type-specific can be checked.
        Map<RendererPropertyKey<?>, String> properties = definition.getProperties();

        // The chart type is checked before super.validate, so a definition with a missing or
        // unknown type is reported against the type key first.
        String chartTypeValue = properties.get( CHART_TYPE );
        if( chartTypeValue == null )
        {
            throw new ValidationException( CHART_TYPE.getName(), MessageResources.messages.getMsg( "err.noChartType" ) );
        }

        ChartType chartType;
        try
        {
            // Enum.valueOf is case-sensitive and needs an exact constant name such as "bar"; any
            // other text, including "Bar", ends up in the catch below.
            chartType = ChartType.valueOf( chartTypeValue );
        }
        catch( IllegalArgumentException e )
        {
            throw new ValidationException( CHART_TYPE.getName(), MessageResources.messages.getMsg( "err.invalidData" ) );
        }

        // The generic checks run only after the type is known to be valid, and the type-specific
        // checks run after them.
        super.validate( definition );

        // Chart types that share a renderer class also share its static validation, and the type
        // is passed along so the shared code can tell the two apart.
        switch( chartType )
        {
            case bar:
            case line:
                BarAndLineChartRenderer.validateProperties( chartType, properties );
                break;
            case pie:
            case doughnut:
                PieAndDoughnutRenderer.validateProperties( chartType, properties );
                break;
            case scatter:
            case bubble:
                BubbleAndScatterRenderer.validateProperties( chartType, properties );
                break;
            case radar:
                RadarRenderer.validateProperties( chartType, properties );
                break;
            // A constant without a case here passes validation with only the generic checks.
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DataViewRenderer createInstanceFrom( @Nonnull AdHocDefinition definition )
    {
        GUID componentId = definition.getComponentId();
        Map<RendererPropertyKey<?>, String> properties = definition.getProperties();

        // Nothing is re-checked here. A missing type makes valueOf throw a NullPointerException
        // and an unknown one an IllegalArgumentException, so callers must run validate first.
        ChartType chartType = ChartType.valueOf( properties.get( CHART_TYPE ) );
        switch( chartType )
        {
            // Each pair of related types shares one renderer class with a boolean flag. True goes
            // to bar, doughnut and bubble, and false to line, pie and scatter; radar has its own
            // class.
            case bar:
                return new BarAndLineChartRenderer( componentId, true, properties );
            case line:
                return new BarAndLineChartRenderer( componentId, false, properties );
            case doughnut:
                return new PieAndDoughnutRenderer( componentId, true, properties );
            case pie:
                return new PieAndDoughnutRenderer( componentId, false, properties );
            case bubble:
                return new BubbleAndScatterRenderer( componentId, true, properties );
            case scatter:
                return new BubbleAndScatterRenderer( componentId, false, properties );
            case radar:
                return new RadarRenderer( componentId, properties );
            // Reached only by a constant that has no case above, so adding a ChartType value
            // without extending this switch fails at render time.
            default:
                throw new IllegalArgumentException( chartType.name() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ComponentSettings getComponentSettings( @Nonnull ComplexityLevel complexity )
    {
        // Builds one editor form for all chart types. Each column layout is a separate control
        // shown only while both the chart type and that type's grouping select match, so the user
        // sees exactly one layout at a time.
        ComponentSettings settings = new ComponentSettings( "chart" );
        // Chart output depends on theme colors and fonts, so the editor is told to re-render when
        // the theme changes.
        settings.setThemeChangeRequiredRendering( true );

        GroupControl chartTypeGroup = settings.addGroup( "group.charttype" );
        ImageSelectControl typeControl = new ImageSelectControl( CHART_TYPE.getName() );
        // One image option per ChartType constant, in declaration order, labelled with the message
        // found under the constant's name.
        for( ChartType type : ChartType.values() )
        {
            String typeString = type.name();
            typeControl.addOption( new LocalizedKey( typeString, MessageResources.messages.getMsg( typeString ) ) );
        }
        chartTypeGroup.add( typeControl );

        GroupControl sourceGroup = settings.addGroup( "group.source" );
        DataSelectControl dataSelectControl = new DataSelectControl();
        sourceGroup.add( dataSelectControl );

        // The data source is hidden until a chart type is picked, so the type choice always comes
        // first.
        sourceGroup.visibleWhen( typeControl, ConditionOperator.NE, "" );

        // Every layout in this group writes its categories under CHART_CATEGORY and its series
        // under CHART_DATA_FIELDS. Because of that, a saved definition stays readable when the
        // user switches grouping or type.
        GroupControl columnsGroup = settings.addGroup( "group.column" );

        // Each chart type gets its own grouping select, all bound to the same CHART_GROUPING key.
        // Only the options that ChartGrouping.forChartType allows for that type are listed.
        SelectControl barGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.bar ) );
        barGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bar );
        columnsGroup.add( barGrouping );

        // With one group there is a single category and up to 100 numeric series, each with a
        // summary option. With two groups there are up to two categories and exactly one series.
        ColumnsSection barCategory1 = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl barOne = new ColumnsControl( "preview-chart-bar", barCategory1, createNumericSeriesSection( 100 ) );
        barOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bar )
                .and( barGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( barOne );

        ColumnsSection barCategory2 = createCategorySection( 2, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl barTwo = new ColumnsControl( "preview-chart-bar", barCategory2, createNumericSeriesSection( 1 ) );
        barTwo.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bar )
                .and( barGrouping, ConditionOperator.EQ, ChartGrouping.twoGroups );
        columnsGroup.add( barTwo );

        // Per-record layouts drop Time_Periods from the category and Number_Summary from the
        // series, because each record is plotted as it is, without aggregation.
        ColumnsSection barForEach = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        ColumnsControl barForEachRecordControl = new ColumnsControl( "preview-chart-bar", barForEach, createSeriesSection( 100 ) );
        barForEachRecordControl.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bar )
                .and( barGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( barForEachRecordControl );

        SelectControl lineGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.line ) );
        lineGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.line );
        columnsGroup.add( lineGrouping );

        ColumnsSection lineCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl lineOne = new ColumnsControl( "preview-chart-line", lineCategory, createNumericSeriesSection( 100 ) );
        lineOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.line )
                .and( lineGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( lineOne );

        ColumnsSection lineCategory2 = createCategorySection( 2, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl lineTwo = new ColumnsControl( "preview-chart-line", lineCategory2, createNumericSeriesSection( 1 ) );
        lineTwo.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.line )
                .and( lineGrouping, ConditionOperator.EQ, ChartGrouping.twoGroups );
        columnsGroup.add( lineTwo );

        ColumnsSection lineForEach = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        ColumnsControl lineForEachRecordControl = new ColumnsControl( "preview-chart-line", lineForEach, createSeriesSection( 100 ) );
        lineForEachRecordControl.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.line )
                .and( lineGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( lineForEachRecordControl );

        SelectControl radarGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.radar ) );
        radarGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.radar );
        columnsGroup.add( radarGrouping );

        // The radar layouts reuse the bar and line limits: 1 category with 100 series, 2
        // categories with 1 series, or per record.
        ColumnsSection pieCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl radarOne = new ColumnsControl( "preview-chart-radar", pieCategory, createNumericSeriesSection( 100 ) );
        radarOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.radar )
                .and( radarGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( radarOne );

        ColumnsSection radarCategory2 = createCategorySection( 2, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl radarTwo = new ColumnsControl( "preview-chart-radar", radarCategory2, createNumericSeriesSection( 1 ) );
        radarTwo.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.radar )
                .and( radarGrouping, ConditionOperator.EQ, ChartGrouping.twoGroups );
        columnsGroup.add( radarTwo );

        ColumnsSection radarForEach = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        ColumnsControl radarForEachRecordControl = new ColumnsControl( "preview-chart-radar", radarForEach, createSeriesSection( 100 ) );
        radarForEachRecordControl.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.radar )
                .and( radarGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( radarForEachRecordControl );

        SelectControl doughnutGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.doughnut ) );
        doughnutGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.doughnut );
        columnsGroup.add( doughnutGrouping );

        // Pie-like charts allow only one numeric series per category. The forAllRecords layout has
        // no category section at all and takes up to 100 summarised series instead.
        ColumnsSection doughnutCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl doughnutOne = new ColumnsControl( "preview-chart-doughnut", doughnutCategory, createNumericSeriesSection( 1 ) );
        doughnutOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.doughnut )
                .and( doughnutGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( doughnutOne );

        ColumnsSection doughnutCategory2 = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        ColumnsControl doughnutTwo = new ColumnsControl( "preview-chart-doughnut", doughnutCategory2, createSeriesSection( 1 ) );
        doughnutTwo.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.doughnut )
                .and( doughnutGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( doughnutTwo );

        ColumnsControl doughnutForAll = new ColumnsControl( "preview-chart-doughnut", createNumericSeriesSection( 100 ) );
        doughnutForAll.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.doughnut )
                .and( doughnutGrouping, ConditionOperator.EQ, ChartGrouping.forAllRecords );
        columnsGroup.add( doughnutForAll );

        SelectControl pieGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.pie ) );
        pieGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.pie );
        columnsGroup.add( pieGrouping );

        // The pie layouts mirror the doughnut ones, with the same three groupings and the same
        // column limits.
        ColumnsSection pooooieCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsControl pieOne = new ColumnsControl( "preview-chart-pie", pooooieCategory, createNumericSeriesSection( 1 ) );
        pieOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.pie )
                .and( pieGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( pieOne );

        ColumnsSection pieCategory2 = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        ColumnsControl pieTwo = new ColumnsControl( "preview-chart-pie", pieCategory2, createSeriesSection( 1 ) );
        pieTwo.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.pie )
                .and( pieGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( pieTwo );

        ColumnsControl pieForAll = new ColumnsControl( "preview-chart-pie", createNumericSeriesSection( 100 ) );
        pieForAll.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.pie )
                .and( pieGrouping, ConditionOperator.EQ, ChartGrouping.forAllRecords );
        columnsGroup.add( pieForAll );

        SelectControl bubbleGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.bubble ) );
        bubbleGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bubble );
        columnsGroup.add( bubbleGrouping );

        ColumnsSection bubbleCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        // Bubble charts take exactly one column each for X, Y and the bubble value. Under oneGroup
        // all three offer Number_Summary; the axes also offer value formats, while the bubble
        // value does not.
        ColumnsSection bubbleX = new ColumnsSection( CHART_DATA_X.getName(), "X", 1, ColumnsSection.Option.Number_Summary, ColumnsSection.Option.Value_Formats );
        ColumnsSection bubbleY = new ColumnsSection( CHART_DATA_Y.getName(), "Y", 1, ColumnsSection.Option.Number_Summary, ColumnsSection.Option.Value_Formats );
        ColumnsSection bubbleR = new ColumnsSection( CHART_DATA_R.getName(), MessageResources.messages.getMsg( CHART_DATA_R.getName() ), 1, ColumnsSection.Option.Number_Summary );
        ColumnsControl bubbleOne = new ColumnsControl( "preview-chart-bubble", bubbleCategory, bubbleX, bubbleY, bubbleR );
        bubbleOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bubble )
                .and( bubbleGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( bubbleOne );

        // The per-record bubble layout reuses the variables but builds new sections without
        // Number_Summary. These must be new objects, because the first control still holds the old
        // ones.
        bubbleCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        bubbleX = new ColumnsSection( CHART_DATA_X.getName(), "X", 1, ColumnsSection.Option.Value_Formats );
        bubbleY = new ColumnsSection( CHART_DATA_Y.getName(), "Y", 1, ColumnsSection.Option.Value_Formats );
        bubbleR = new ColumnsSection( CHART_DATA_R.getName(), MessageResources.messages.getMsg( CHART_DATA_R.getName() ), 1 );
        bubbleOne = new ColumnsControl( "preview-chart-bubble", bubbleCategory, bubbleX, bubbleY, bubbleR );
        bubbleOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bubble )
                .and( bubbleGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( bubbleOne );

        SelectControl scatterGrouping = createGroupingSelectControl( ChartGrouping.forChartType( ChartType.scatter ) );
        scatterGrouping.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.scatter );
        columnsGroup.add( scatterGrouping );

        // Scatter mirrors bubble without the third section, so only X and Y are ever set from
        // these controls.
        ColumnsSection scatterCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats, ColumnsSection.Option.Time_Periods );
        ColumnsSection scatterX = new ColumnsSection( CHART_DATA_X.getName(), "X", 1, ColumnsSection.Option.Number_Summary, ColumnsSection.Option.Value_Formats );
        ColumnsSection scatterY = new ColumnsSection( CHART_DATA_Y.getName(), "Y", 1, ColumnsSection.Option.Number_Summary, ColumnsSection.Option.Value_Formats );

        ColumnsControl scatterOne = new ColumnsControl( "preview-chart-scatter", scatterCategory, scatterX, scatterY );
        scatterOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.scatter )
                .and( scatterGrouping, ConditionOperator.EQ, ChartGrouping.oneGroup );
        columnsGroup.add( scatterOne );

        scatterCategory = createCategorySection( 1, ColumnsSection.Option.Sorting, ColumnsSection.Option.Value_Formats );
        scatterX = new ColumnsSection( CHART_DATA_X.getName(), "X", 1, ColumnsSection.Option.Value_Formats );
        scatterY = new ColumnsSection( CHART_DATA_Y.getName(), "Y", 1, ColumnsSection.Option.Value_Formats );

        scatterOne = new ColumnsControl( "preview-chart-scatter", scatterCategory, scatterX, scatterY );
        scatterOne.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.scatter )
                .and( scatterGrouping, ConditionOperator.EQ, ChartGrouping.forEachRecord );
        columnsGroup.add( scatterOne );

        // All column layouts stay hidden until both a chart type and a data source are chosen.
        columnsGroup.visibleWhen( typeControl, ConditionOperator.NE, "" )
                .and( dataSelectControl, ConditionOperator.NE, "" );

        GroupControl filterGroup = settings.addGroup( "group.filter" );
        DataFilterControl filter = new DataFilterControl();
        filterGroup.add( filter );
        filterGroup.visibleWhen( dataSelectControl, ConditionOperator.NE, "" );

        GroupControl settingsGroup = settings.addGroup( "group.settings" );
        TextControl tcTitle = new TextControl( CHART_TITLE );
        settingsGroup.add( tcTitle );
        // The generic title group serves every type except radar and bubble, which get their own
        // groups below with extra controls. Each group has its own TextControl, but all of them
        // use the CHART_TITLE key.
        settingsGroup.visibleWhen( typeControl, ConditionOperator.NE, ChartType.radar )
                .and( typeControl, ConditionOperator.NE, ChartType.bubble )
                .and( dataSelectControl, ConditionOperator.NE, "" );

        settingsGroup = settings.addGroup( "group.settings.radarchart" );
        tcTitle = new TextControl( CHART_TITLE );
        settingsGroup.add( tcTitle );
        BooleanControl bcFill = new BooleanControl( CHART_RADAR_FILL, MessageResources.messages.getMsg( CHART_RADAR_FILL.getName() ) );
        settingsGroup.add( bcFill );
        settingsGroup.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.radar )
                .and( dataSelectControl, ConditionOperator.NE, "" );

        settingsGroup = settings.addGroup( "group.settings.bubblechart" );
        tcTitle = new TextControl( CHART_TITLE );
        settingsGroup.add( tcTitle );
        // The same locale format produces the slider labels here and the default value below, so
        // the default always matches one of the slider entries in the client's notation.
        final NumberFormat format = createNumberFormat();
        if( ComplexityLevel.complex.equals( complexity ) )
        {
            List<String> possibleValues = new ArrayList<>();
            // Produces the twenty values i/20 for i from 1 to 20, that is 0.05, 0.10 up to 1.00.
            // An English client sees "0.30" for 6/20, and a German one sees "0,30".
            double max = 20D;
            for( int i = 1; i <= max; i++ )
            {
                possibleValues.add( format.format( i / max ) );
            }

            SliderControl bubbleSize = new SliderControl( CHART_BUBBLE_SIZE_MODIFIER, MessageResources.messages.getMsg( CHART_BUBBLE_SIZE_MODIFIER.getName() ), possibleValues );
            settingsGroup.add( bubbleSize );
        }
        settingsGroup.visibleWhen( typeControl, ConditionOperator.EQ, ChartType.bubble )
                .and( dataSelectControl, ConditionOperator.NE, "" );

        // The defaults are added whatever the complexity, so the bubble size default exists even
        // when the slider is hidden at lower complexity.
        settings.addDefaultValue( CHART_GROUPING.getName(), ChartGrouping.oneGroup.name() );
        settings.addDefaultValue( typeControl.getKey(), ChartType.bar.name() );
        settings.addDefaultValue( CHART_BUBBLE_SIZE_MODIFIER.getName(), format.format( 0.3 ) );

        return settings;
    }

    /**
     * @param groupings The available options.
     * @return the select control for all possible chart grouping options.
     */
    private SelectControl createGroupingSelectControl( @Nonnull List<@Nonnull ChartGrouping> groupings )
    {
        // Option values are the enum names that convertUiModeltoServerModel stores as they are;
        // the labels come from "groupingType." plus the name.
        List<SelectOption> options = new ArrayList<>();
        for( ChartGrouping grouping : groupings )
        {
            options.add( new SelectOption( grouping.name(), MessageResources.messages.getMsg( "groupingType." + grouping.name() ) ) );
        }
        return new SelectControl( CHART_GROUPING.getName(), options );
    }

    private ColumnsSection createCategorySection( int maxColumns, ColumnsSection.Option... options )
    {
        // Every category section shares the CHART_CATEGORY key and the "categories" label, and
        // differs only in column limit and options.
        return new ColumnsSection( CHART_CATEGORY.getName(), MessageResources.messages.getMsg( "categories" ), maxColumns, options );
    }

    private ColumnsSection createNumericSeriesSection( int maxColumns )
    {
        // Numeric series sections let the user pick a summary and a value format per column; they
        // are used for the aggregated groupings.
        return new ColumnsSection( CHART_DATA_FIELDS.getName(),
                                   MessageResources.messages.getMsg( "series" ),
                                   maxColumns,
                                   ColumnsSection.Option.Number_Summary,
                                   ColumnsSection.Option.Value_Formats );
    }

    private ColumnsSection createSeriesSection( int maxColumns )
    {
        // Series sections without Number_Summary, used for the per-record groupings where values
        // are not aggregated.
        return new ColumnsSection( CHART_DATA_FIELDS.getName(),
                                   MessageResources.messages.getMsg( "series" ),
                                   maxColumns,
                                   ColumnsSection.Option.Value_Formats );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ComponentSettings getDefaultSettings()
    {
        // Defaults used for template data views: a single bar-style layout with one category and
        // up to two summarised series, without any type or grouping selects.
        ComponentSettings settings = new ComponentSettings( "chart" );
        GroupControl columnsGroup = settings.addGroup( "group.column" );
        ColumnsSection column = new ColumnsSection( CHART_CATEGORY.getName(),
                                                    MessageResources.messages.getMsg( "categories" ),
                                                    1,
                                                    ColumnsSection.Option.Sorting,
                                                    ColumnsSection.Option.Value_Formats,
                                                    ColumnsSection.Option.Time_Periods );

        ColumnsSection serie = new ColumnsSection( CHART_DATA_FIELDS.getName(),
                                                   MessageResources.messages.getMsg( "series" ),
                                                   2,
                                                   ColumnsSection.Option.Number_Summary,
                                                   ColumnsSection.Option.Value_Formats );

        // Here visibility depends on the template's source-columns key, given by name, because
        // this form has no data select control of its own.
        columnsGroup.visibleWhen( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionOperator.NE, "" );
        columnsGroup.add( new ColumnsControl( "preview-chart-bar", column, serie ) );

        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable ComponentSettings getThemeSettings()
    {
        // Theme editor for charts: the color scheme, then the title's font size, color, bold and
        // italic settings.
        ComponentSettings settings = new ComponentSettings( "chart" );

        GroupControl schemaControl = settings.addGroup( "settingsgroup.chart.colorschema", "" );
        schemaControl.add( new ColorSchemeControl( CHART_COLORS, MessageResources.messages.getMsg( "colorscheme" ) ) );

        GroupControl titleGroup = settings.addGroup( "title", MessageResources.messages.getMsg( CHART_TITLE.getName() ) );
        titleGroup.add( new SelectControl( CHART_TITLE_FONT_SIZE, AdHocThemeRegistry.fontSizeOptions ) );
        titleGroup.add( new ColorControl( CHART_TITLE_FONT_COLOR ) );
        BooleanControl bc = new BooleanControl( CHART_TITLE_FONT_BOLD, MessageResources.messages.getMsg( "font.style.bold" ) );
        titleGroup.add( bc );
        bc = new BooleanControl( CHART_TITLE_FONT_ITALIC, MessageResources.messages.getMsg( "font.style.italic" ) );
        titleGroup.add( bc );
        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
    {
        // The base conversion runs first, and the chart keys below are then added to the same
        // server map.
        super.convertUiModeltoServerModel( uiModel, serverModel );

        transferUiProperty( CHART_TYPE, uiModel, serverModel );
        transferUiProperty( CHART_GROUPING, uiModel, serverModel );

        // Categories are pulled out of the shared "columns" JSON before the series and X/Y/R
        // fields, which all read from that same entry.
        convertUiColumnsToServerModel( uiModel, serverModel );

        // Only the column key, summary operation and value format of each selected option survive
        // into the server model; sorting and time period are kept only for categories.
        Function<ColumnSelectOption, Object> convertColumn = option -> new DataField( option.getValue(),
                                                                                      option.getSummaryOperation(),
                                                                                      option.getValueFormat() );

        // CHART_DATA_FIELDS collects a list, while X, Y and R each take a single option from
        // "columns".
        convertUiProperty( "columns", CHART_DATA_FIELDS, convertColumn, uiModel, serverModel );
        convertUiPropertyThatIsNotListBased( "columns", CHART_DATA_X, convertColumn, uiModel, serverModel );
        convertUiPropertyThatIsNotListBased( "columns", CHART_DATA_Y, convertColumn, uiModel, serverModel );
        convertUiPropertyThatIsNotListBased( "columns", CHART_DATA_R, convertColumn, uiModel, serverModel );
        transferUiProperty( CHART_TITLE, uiModel, serverModel );

        transferUiProperty( CHART_RADAR_FILL, uiModel, serverModel );

        // bubble size is stored as float, but number _must_ be parsed based on the locale
        String bubbleSizeValue = uiModel.get( CHART_BUBBLE_SIZE_MODIFIER.getName() );
        // A missing or empty value leaves the server key unset rather than writing a default.
        if( !StringFunctions.isEmpty( bubbleSizeValue ) )
        {
            try
            {
                Json json = new Json();
                // The text is parsed with the client's locale, because convertServerModeltoUiModel
                // formatted it that way. A German client's "0,30" thus becomes 0.3 and is stored
                // as a JSON number.
                Double asDouble = createNumberFormat().parse( bubbleSizeValue ).doubleValue();
                serverModel.put( CHART_BUBBLE_SIZE_MODIFIER, json.toJson( asDouble ) );
            }
            catch( ParseException pe )
            {
                // Text that NumberFormat cannot parse at all, such as a leading letter, falls back
                // to the default 0.3 used elsewhere in this class.
                serverModel.put( CHART_BUBBLE_SIZE_MODIFIER, new Json().toJson( 0.3 ) );
            }
        }
    }

    /**
     * Turns the editor's category list into GroupData JSON. The first entry becomes
     * CHART_CATEGORY, the second CHART_SECOND_CATEGORY, and any further entries are ignored.
     */
    private void convertUiColumnsToServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
    {
        String columnsValue = uiModel.get( "columns" );
        if( columnsValue != null )
        {
            Json json = new Json();
            // "columns" is a JSON object that maps a section key to the list of options chosen in
            // that section, matching the keys the ColumnsSections were created with.
            Type param = new JsonParameterizedType( Map.class, new Type[] { String.class, new JsonParameterizedType( List.class, new Type[] { ColumnSelectOption.class } ) } );
            Map<String, List<ColumnSelectOption>> columns = json.<Map<String, List<ColumnSelectOption>>>fromJson( columnsValue, param );

            // A "columns" value of JSON null makes this throw rather than silently skipping the
            // categories.
            List<ColumnSelectOption> selectedCategories = Objects.requireNonNull( columns )
                                                                 .get( CHART_CATEGORY.getName() );

            // Without a category the method writes nothing, so category keys already in the server
            // map are left as they are.
            if( selectedCategories == null || selectedCategories.isEmpty() )
            {
                return;
            }

            ColumnSelectOption option1 = selectedCategories.get( 0 );
            // An option without a column key is rejected at once, because GroupData cannot be
            // built from it.
            Objects.requireNonNull( option1.getValue() );
            GroupData category = new GroupData( option1.getValue(),
                                                option1.getSorting(),
                                                option1.getTimePeriod(),
                                                option1.getValueFormat() );
            serverModel.put( CHART_CATEGORY, json.toJson( category ) );

            // The size check keeps get(1) in range, and the null check guards against a null
            // element in the JSON list.
            if( selectedCategories.size() > 1 )
            {
                ColumnSelectOption option2 = selectedCategories.get( 1 );
                if( option2 != null )
                {
                    Objects.requireNonNull( option2.getValue() );
                    GroupData category2 = new GroupData( option2.getValue(),
                                                         option2.getSorting(),
                                                         option2.getTimePeriod(),
                                                         option2.getValueFormat() );
                    serverModel.put( CHART_SECOND_CATEGORY, json.toJson( category2 ) );
                }
            }
        }
    }

    /**
     * The reverse of convertUiColumnsToServerModel: it rebuilds the category options from the
     * stored GroupData and writes them into the "columns" JSON under the category key.
     */
    private void convertServerCategoriesToUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        String category1Value = serverModel.get( CHART_CATEGORY );
        // The second category is only examined after this check, so a stored second category
        // without a first is never shown.
        if( category1Value == null )
        {
            //nothing is selected in anyway
            return;
        }

        Json json = new Json();

        Map<String, List<ColumnSelectOption>> columnMap = null;
        String columnsValue = uiModel.get( "columns" );
        // Any existing "columns" JSON is parsed so that its other section lists survive; only the
        // category entry is replaced below.
        if( columnsValue == null )
        {
            //nothing selected EXCEPT the categories, so we have to create the map and add them
            columnMap = new HashMap<>();
        }
        else
        {
            Type param = new JsonParameterizedType( Map.class, new Type[] { String.class, new JsonParameterizedType( List.class, new Type[] { ColumnSelectOption.class } ) } );
            columnMap = json.<Map<String, List<ColumnSelectOption>>>fromJson( columnsValue, param );
        }
        List<ColumnSelectOption> options = new ArrayList<>();

        GroupData category1 = json.fromJson( category1Value, GroupData.class, Json.NULL_MAP );
        // The column key serves as both value and label, and sorting goes through the setter
        // because this constructor takes none.
        ColumnSelectOption option1 = new ColumnSelectOption( category1.getColumnKey(),
                                                             category1.getColumnKey(),
                                                             null,
                                                             -1,
                                                             category1.getValueFormat(),
                                                             category1.getTimePeriod() );
        option1.setSorting( category1.getSortOrder() );
        options.add( option1 );

        String category2Value = serverModel.get( CHART_SECOND_CATEGORY );
        if( category2Value != null )
        {
            GroupData category2 = json.fromJson( category2Value, GroupData.class, Json.NULL_MAP );
            ColumnSelectOption option2 = new ColumnSelectOption( category2.getColumnKey(),
                                                                 category2.getColumnKey(),
                                                                 null,
                                                                 -1,
                                                                 category2.getValueFormat(),
                                                                 category2.getTimePeriod() );
            option2.setSorting( category2.getSortOrder() );
            options.add( option2 );
        }

        // Replaces the whole category list, so categories no longer stored on the server disappear
        // from the UI.
        columnMap.put( CHART_CATEGORY.getName(), options );
        uiModel.put( "columns", json.toJson( columnMap ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        // The base conversion runs first; the chart-specific entries are then written into the
        // same UI map.
        super.convertServerModeltoUiModel( serverModel, uiModel );

        final Json json = new Json();

        transferServerProperty( CHART_TYPE, serverModel, uiModel );
        // Older definitions without a grouping open with oneGroup, which matches the default added
        // in getComponentSettings.
        transferServerPropertyOrDefault( CHART_GROUPING, serverModel, uiModel, ChartGrouping.oneGroup.name() );

        {
            // This must run before the data-field conversions below, which target the same
            // "columns" entry.
            convertServerCategoriesToUiModel( serverModel, uiModel );
        }
        convertServerProperty( CHART_DATA_FIELDS, "columns", ( value, list ) -> {
            // Each stored DataField becomes one selectable column option, with -1 and the value
            // format passed the same way for the X, Y and R fields below.
            for( DataField dataField : json.fromJson( value, DataField[].class, Json.NULL_MAP ) )
            {
                ColumnSelectOption option = new ColumnSelectOption( dataField.getColumnKey(), dataField.getColumnKey(), -1, dataField.getValueFormat() );
                option.setSummaryOperation( dataField.getSummaryOperation() );
                list.add( option );
            }
        }, serverModel, uiModel );

        convertServerProperty( CHART_DATA_X, "columns", ( value, list ) -> {
            DataField dataField = json.fromJson( value, DataField.class, Json.NULL_MAP );
            ColumnSelectOption option = new ColumnSelectOption( dataField.getColumnKey(), dataField.getColumnKey(), -1, dataField.getValueFormat() );
            option.setSummaryOperation( dataField.getSummaryOperation() );
            list.add( option );
        }, serverModel, uiModel );

        convertServerProperty( CHART_DATA_Y, "columns", ( value, list ) -> {
            DataField dataField = json.fromJson( value, DataField.class, Json.NULL_MAP );
            ColumnSelectOption option = new ColumnSelectOption( dataField.getColumnKey(), dataField.getColumnKey(), -1, dataField.getValueFormat() );
            option.setSummaryOperation( dataField.getSummaryOperation() );
            list.add( option );
        }, serverModel, uiModel );

        convertServerProperty( CHART_DATA_R, "columns", ( value, list ) -> {
            DataField dataField = json.fromJson( value, DataField.class, Json.NULL_MAP );
            ColumnSelectOption option = new ColumnSelectOption( dataField.getColumnKey(), dataField.getColumnKey(), -1, dataField.getValueFormat() );
            option.setSummaryOperation( dataField.getSummaryOperation() );
            list.add( option );
        }, serverModel, uiModel );

        transferServerProperty( CHART_TITLE, serverModel, uiModel );

        transferServerProperty( CHART_RADAR_FILL, serverModel, uiModel );

        // bubble size is stored as float, but we display number as human readable
        String bubbleSizeValue = serverModel.get( CHART_BUBBLE_SIZE_MODIFIER );
        // A missing size falls back to 0.3, the same default used on save and in the editor.
        if( StringFunctions.isEmpty( bubbleSizeValue ) )
        {
            bubbleSizeValue = "0.3";
        }
        // The stored JSON number is shown in the client's notation with at least two fraction
        // digits. For example, 0.3 is shown as "0.30" to an English client, which matches the
        // slider entry for 6/20.
        uiModel.put( CHART_BUBBLE_SIZE_MODIFIER.getName(), createNumberFormat().format( json.fromJson( bubbleSizeValue, Double.class ) ) );
    }

    /**
     * @return a number format for the client locale with at least two fraction digits
     */
    private NumberFormat createNumberFormat()
    {
        // The locale is taken from the current thread, so parsing and formatting only agree when
        // both happen under the same client locale. A fresh instance per call avoids sharing one
        // NumberFormat across threads.
        NumberFormat format = NumberFormat.getInstance( ClientLocale.getThreadLocale() );
        format.setMinimumFractionDigits( 2 );
        return format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull URL getIconURL()
    {
        // The absolute path is resolved through this class's class loader, so the icon must be on
        // the classpath.
        return getClass().getResource( "/com/inet/report/adhoc/server/images/chart.svg" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
    {
        // Mirrors convertThemeSettingsFromServerModelToUiModel key by key, so a theme can make the
        // round trip. Missing UI values become each key's default.
        transferArrayOrDefaultToServerModel( CHART_COLORS, uiModel, serverModel );

        // Font size is entered in points and stored in twips, and the title color is stored as an
        // ABGR integer.
        transferConvertedPointsToTwipsOrDefaultToServerModel( CHART_TITLE_FONT_SIZE, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( CHART_TITLE_FONT_COLOR, uiModel, serverModel );

        transferUnconvertedValueOrDefaultToServerModel( CHART_TITLE_FONT_BOLD, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( CHART_TITLE_FONT_ITALIC, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( CHART_TITLE_FONT_UNDERLINE, uiModel, serverModel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
    {
        // Reverse of the UI-to-server theme conversion, converting twips back to points and ABGR
        // back to HTML colors.
        transferArrayOrDefaultToUiModel( CHART_COLORS, serverModel, uiModel );

        transferConvertedTwipsToPointsOrDefaultToUiModel( CHART_TITLE_FONT_SIZE, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( CHART_TITLE_FONT_COLOR, serverModel, uiModel );

        transferUnconvertedValueOrDefaultToUiModel( CHART_TITLE_FONT_BOLD, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( CHART_TITLE_FONT_ITALIC, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( CHART_TITLE_FONT_UNDERLINE, serverModel, uiModel );
    }

    /**
     * Charts are drawn by script and styled through ChartStyles options, so no stylesheet rules
     * are added.
     */
    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream buffer )
    {
        //no specific css
    }

    @Override
    public @Nullable PreviewData getPreviewData( @Nullable GUID themeId )
    {

        // An unknown theme id or no id at all falls back to the registry's default theme.
        AdHocTheme theme = null;
        if( themeId != null )
        {
            theme = AdHocThemeRegistry.getInstance().getTheme( themeId );
        }
        if( theme == null )
        {
            theme = AdHocThemeRegistry.defaultTheme;
        }
        String[] colors = theme.getStringArrayOrDefault( CHART_COLORS );
        // A theme with an empty color array shows the built-in scheme, which also keeps the loop
        // below from running forever.
        if( colors.length == 0 )
        {
            colors = CHART_COLORS.getDefaultValue();
        }
        List<Color> usedColors = new ArrayList<>();
        // Loops until at least ten colors are collected, repeating the scheme as often as needed;
        // with a scheme of three colors the list ends up holding twelve. An empty color array is
        // replaced by the default scheme first, so the loop always ends.
        while( usedColors.size() < 10 )
        {
            for( int i = 0; i < colors.length; i++ )
            {
                usedColors.add( Color.decode( colors[i] ) );
            }
        }

        StringBuilder sb = new StringBuilder();
        String id = "barchartpreview";
        // The wrapper keeps a 2:1 aspect ratio inside its container; the script below finds it by
        // this id.
        sb.append( "<div class=\"chartwrapper\" style=\"max-width: 100%; max-height: 100%; margin: auto; position: relative; aspect-ratio: 2\" id='" ).append( id ).append( "'></div>" );

        String title = MessageResources.messages.getMsg( "preview.chart.title" );
        double min = 0;
        double max = 4;
        // Every sample series has the same five values between 0 and 4, so the axis range min 0
        // and max 4 fits them exactly.
        List<String> xAxis = List.of( "1", "2", "3", "4", "5" );

        List<BarAndLineChartDataset> datasets = new ArrayList<>();
        // Ten series are drawn so that up to ten scheme colors are visible. Series i takes color
        // i-1, so a three-color scheme repeats as A, B, C, A, and so on.
        for( int i = 1; i <= 10; i++ )
        {
            String label = MessageResources.messages.getMsg( "preview.chart.data" ) + " " + i;
            Double[] data = { 3.5, 2.0, 3.0, 1.5, 4.0 };
            // The labels are the data values written out by hand, so the two arrays must be
            // changed together.
            String[] dataLabels = { "3.5", "2", "3", "1.5", "4" };

            Color color = usedColors.get( i - 1 );
            BarAndLineChartDataset dataset = new BarAndLineChartDataset( true, label, data, dataLabels, color, theme );
            datasets.add( dataset );
        }

        // The theme, title, axis range, categories and datasets are combined into one echarts
        // option map that is serialised below.
        Map<String, Object> styleMap = ChartStyles.createOptions( theme, title, min, max, xAxis, datasets );

        sb.append( "<script>" );
        sb.append( "var chartDom = document.getElementById('" ).append( id ).append( "');" );
        // echarts is initialised with its SVG renderer on the wrapper div; the page must already
        // have loaded the echarts library.
        sb.append( "var myChart = echarts.init(chartDom, null, {renderer: 'svg'});" );
        // The options are stored on window under the element id, and setOption runs only if that
        // global is set.
        sb.append( "window." ).append( id ).append( " = " ).append( new Json().toJson( styleMap ) ).append( ";" );
        sb.append( "window." ).append( id ).append( " && myChart.setOption(window." ).append( id ).append( ");" );

        sb.append( "</script>" );

        // The result holds only the markup and inline script, with no external data requests.
        return new PreviewData( sb.toString() );
    }

}
