/*
 * Converts an old chart element into a Chart2 element with similar properties. replaceChart adds a
 * 2D bar chart at the old chart's bounds in the same section, calls convertChartToChart2 and then
 * removes the old chart. convertChartToChart2 copies element, legend and title settings, then uses
 * the old style code to pick a default plot from a style enum and one convert...Properties method.
 * Each such method first runs convertAbstractProperties, then builds a dataset through a
 * set...Dataset method, sets axes for every plot type except pies, and ends with chart.setPlot.
 * Dataset groups get their sorting and naming through copyGroupProperties, and number formats come
 * from getFormatProperties.
 */
package com.inet.report.chart;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.OldChart;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.Utils;
import com.inet.report.ValueProperties;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.axis.LineMarker;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.PatternNumberFormat;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.DrawOutOfScale;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.ItemShape;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePiePlot;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieLegendLayout;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.chart.plot.XYStyle;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Class for chart converting
 */
public class ChartConverter {

    /**
     * Passed to setBarMarginPercent for every converted bar plot; convertBarProperties is the only
     * reader, so changing it affects all bar styles and nothing else.
     */
    private static final double DEFAULT_BAR_MARGIN = 0.1;

    /**
     * Replace given chart by new chart with similar properties.
     *
     * @param oldChart
     *            chart that should be replaced
     */
    public static void replaceChart( OldChart oldChart )
    {
        // The parent is cast to Section before the null check, so a parent of any other type
        // throws a ClassCastException here instead of returning quietly.
        Section section = (Section)oldChart.getParent();
        // A chart without a parent section is left unchanged.
        if( section == null )
        {
            return;
        }
        // The new chart is added before the old one is removed, so the old chart can still be read
        // while its properties are copied.
        Chart2 newChart = section.addChart2( BarStyle.BAR2D, oldChart.getX(), oldChart.getY(), oldChart.getWidth(),
                oldChart.getHeight() );
        // The bar style given to addChart2 only sets the starting plot; the style switch in
        // convertChartToChart2 ends with chart.setPlot, which puts the plot matching the old style
        // code on the chart.
        convertChartToChart2( oldChart, newChart );
        section.remove( oldChart );
    }

    /**
     * Converts old chart's properties to standard chart properties.
     *
     * @param oldChart
     *            old version chart
     * @param chart
     *            new generated chart
     */
    public static void convertChartToChart2( OldChart oldChart, Chart2 chart )
    {
        //copy document properties
        chart.setSuppress( oldChart.isSuppress() );
        // Each element property is copied as a pair of fixed value and formula. Neither is
        // evaluated here, so a formula keeps working on the new chart exactly as it was written.
        chart.setSuppressFormula( oldChart.getSuppressFormula() );
        chart.setSuppressIfDuplicated( oldChart.isSuppressIfDuplicated() );
        chart.setSuppressIfDuplicatedFormula( oldChart.getSuppressIfDuplicatedFormula() );
        chart.setToolTipsText( oldChart.getToolTipsText() );
        chart.setToolTipsTextFormula( oldChart.getToolTipsTextFormula() );
        //set borders
        chart.setLeftLineStyle( oldChart.getLeftLineStyle() );
        chart.setLeftLineStyleFormula( oldChart.getLeftLineStyleFormula() );
        chart.setTopLineStyle( oldChart.getTopLineStyle() );
        chart.setTopLineStyleFormula( oldChart.getTopLineStyleFormula() );
        chart.setRightLineStyle( oldChart.getRightLineStyle() );
        chart.setRightLineStyleFormula( oldChart.getRightLineStyleFormula() );
        chart.setBottomLineStyle( oldChart.getBottomLineStyle() );
        chart.setBottomLineStyleFormula( oldChart.getBottomLineStyleFormula() );
        //set style
        chart.setForeColor( oldChart.getForeColor() );
        chart.setForeColorFormula( oldChart.getForeColorFormula() );
        chart.setBackColor( oldChart.getBackColor() );
        chart.setBackColorFormula( oldChart.getBackColorFormula() );
        chart.setDropShadow( oldChart.isDropShadow() );
        chart.setDropShadowFormula( oldChart.getDropShadowFormula() );
        chart.setHyperlinkUrl( oldChart.getHyperlinkUrl() );
        chart.setHyperlinkUrlFormula( oldChart.getHyperlinkUrlFormula() );

        //copy direction
        if( oldChart.getHorizontal() )
        {
            // The orientation is given as a string naming the constant, not as an enum value. Only
            // these two strings are produced, chosen by the old horizontal flag.
            chart.setPlotOrientation( "PlotOrientation.HORIZONTAL" );
        }
        else
        {
            chart.setPlotOrientation( "PlotOrientation.VERTICAL" );
        }

        //set legend
        Legend legend = new Legend();
        // Placement starts at NONE and stays there when the old legend is hidden. In that case the
        // font and color branches below are skipped too, so the Legend keeps its defaults for
        // both.
        LegendPlacement legendPlacement = LegendPlacement.NONE;
        if( oldChart.getShowLegend() )
        {
            // Positions 0 and 3 map to right, 1 and 2 map to bottom, and 4 maps to left. Any other
            // value also maps to right.
            switch( oldChart.getLegendPosition() )
            {
                case 0:
                case 3:
                    legendPlacement = LegendPlacement.RIGHT;
                    break;
                case 1:
                case 2:
                    legendPlacement = LegendPlacement.BOTTOM;
                    break;
                case 4:
                    legendPlacement = LegendPlacement.LEFT;
                    break;
                default:
                    legendPlacement = LegendPlacement.RIGHT;
                    break;
            }
            // A null old legend font keeps the Legend's own default font rather than clearing it.
            Font legendFont = oldChart.getFontLegend();
            if( legendFont != null )
            {
                legend.setLegendFont( legendFont );
            }
            // Each text element reads its own color key from the old chart. A result of -1 means
            // no color is stored, and the new default is then kept.
            int legendColor = oldChart.getTextFontColor( 10447 );
            if( legendColor != -1 )
            {
                legend.setLegendColor( legendColor );
            }
        }
        // The legend is set even when hidden, so an old chart without a legend ends up with
        // placement NONE instead of the legend the new chart started with.
        legend.setLegendPlacement( legendPlacement );
        chart.setLegend( legend );

        //set title
        ChartTitle title = chart.getHeaderTitle();
        // The title text is always copied. When auto text is on, the same text is also stored as
        // the auto title, so both slots hold identical text.
        title.setTitle( oldChart.getTitle() );
        title.setShowAutoTitle( oldChart.getChartTitleAutoText() );
        if( oldChart.getChartTitleAutoText() )
        {
            title.setAutoTitle( oldChart.getTitle() );
        }
        Font fontTitle = oldChart.getFontTitle();
        if( fontTitle != null )
        {
            title.setFont( fontTitle );
        }
        // Each text element passes its own key to getTextFontColor. The header title, subtitle,
        // footnote, both axis titles, both tick label sets and the legend each read a different
        // key here and in the axis helpers.
        int titleColor = oldChart.getTextFontColor( 10440 );
        if( titleColor != -1 )
        {
            title.setColor( titleColor );
        }
        // The title, subtitle and footnote each follow the same get, edit, set sequence. Writing
        // the edited object back with the setter is what puts the changes on the chart.
        chart.setHeaderTitle( title );

        //set subtitle
        ChartTitle subtitle = chart.getSubtitle();
        subtitle.setShowAutoTitle( oldChart.getSubTitleAutoText() );
        // With auto text on, no subtitle text is copied. This differs from the title and the
        // footnote.
        if( !oldChart.getSubTitleAutoText() )
        {
            subtitle.setTitle( oldChart.getSubTitle() );
        }
        Font fontSubTitle = oldChart.getFontSubTitle();
        if( fontSubTitle != null )
        {
            subtitle.setFont( fontSubTitle );
        }
        int subtitleColor = oldChart.getTextFontColor( 10441 );
        if( subtitleColor != -1 )
        {
            subtitle.setColor( subtitleColor );
        }
        chart.setSubtitle( subtitle );

        //set footnote
        ChartTitle footnote = chart.getFootnote();
        // Unlike the subtitle, the footnote copies its text in both modes. With auto text on it
        // also stores the text as the auto title, as the header title does.
        footnote.setTitle( oldChart.getFootnoteTitle() );
        footnote.setShowAutoTitle( oldChart.getFooterAutoText() );
        if( oldChart.getFooterAutoText() )
        {
            footnote.setAutoTitle( oldChart.getFootnoteTitle() );
        }
        Font fontFootnote = oldChart.getFontFootnoteTitle();
        if( fontFootnote != null )
        {
            footnote.setFont( fontFootnote );
        }
        int footnoteColor = oldChart.getTextFontColor( 10442 );
        if( footnoteColor != -1 )
        {
            footnote.setColor( footnoteColor );
        }
        chart.setFootnote( footnote );

        //set style
        switch( oldChart.getStyle() )
        {
            // Each old style code picks a default plot from one style enum and the conversion
            // method for that plot family. Several codes share a target: 0 to 5 give the six bar
            // variants, while 40 and 799 both give a 3D pie.
            case 0:
                // The style of the plot passed here is read again later. convertAbstractProperties
                // uses it to choose the transparency alpha, and setStandardDataset uses it to
                // decide whether a single-field bar chart is colored per record.
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
                break;
            case 1:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR2D_STACKED.getDefaultPlot() );
                break;
            case 2:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR2D_PERCENT.getDefaultPlot() );
                break;
            case 3:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR3D.getDefaultPlot() );
                break;
            case 4:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR3D_STACKED.getDefaultPlot() );
                break;
            case 5:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR3D_PERCENT.getDefaultPlot() );
                break;
            case 40:
            case 799:
                convertPieProperties( oldChart, chart, (PiePlot)PieStyle.PIE3D.getDefaultPlot() );
                break;
            case 160:
            case 1330:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.BAR.getDefaultPlot() );
                break;
            case 266:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE.getDefaultPlot() );
                break;
            case 267:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE_STACKED.getDefaultPlot() );
                break;
            case 268:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE_PERCENT.getDefaultPlot() );
                break;
            case 269:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE_MARKER.getDefaultPlot() );
                break;
            case 270:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE_MARKER_STACKED.getDefaultPlot() );
                break;
            case 271:
                convertLineProperties( oldChart, chart, (LinePlot)LineStyle.LINE_MARKER_PERCENT.getDefaultPlot() );
                break;
            case 532:
                convertAreaProperties( oldChart, chart, (AreaPlot)AreaStyle.AREA2D_STACKED.getDefaultPlot() );
                break;
            case 533:
                convertAreaProperties( oldChart, chart, (AreaPlot)AreaStyle.AREA2D_PERCENT.getDefaultPlot() );
                break;
            case 534:
                convertAreaProperties( oldChart, chart, (AreaPlot)AreaStyle.AREA3D_STACKED.getDefaultPlot() );
                break;
            case 535:
                convertAreaProperties( oldChart, chart, (AreaPlot)AreaStyle.AREA3D_PERCENT.getDefaultPlot() );
                break;
            case 798:
                convertPieProperties( oldChart, chart, (PiePlot)PieStyle.PIE2D.getDefaultPlot() );
                break;
            case 800:
            case 801:
                // Codes 800 and 801 pass a MultiplePiePlot through the PiePlot parameter of
                // convertPieProperties. setStandardDataset then keeps a two-groups dataset for it,
                // because its single-pie reduction excludes MultiplePiePlot.
                convertPieProperties( oldChart, chart, (MultiplePiePlot)MultiplePieStyle.PIE3D_MULTIPLE.getDefaultPlot() );
                break;
            case 1063:
            case 1065:
            case 1066:
                // Ring codes 1063, 1065 and 1066 all become a 2D ring; only 1064 gives the 3D
                // ring.
                convertPieProperties( oldChart, chart, (PiePlot)PieStyle.RING2D.getDefaultPlot() );
                break;
            case 1064:
                convertPieProperties( oldChart, chart, (PiePlot)PieStyle.RING3D.getDefaultPlot() );
                break;
            case 1331:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.PYRAMID.getDefaultPlot() );
                break;
            case 1332:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.OCTAGON.getDefaultPlot() );
                break;
            case 1333:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.CUTCORNER.getDefaultPlot() );
                break;
            case 1596:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.SURFACE.getDefaultPlot() );
                break;
            case 1597:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.SURFACE_SOLID.getDefaultPlot() );
                break;
            case 1598:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.SURFACE_HONEYCOMB.getDefaultPlot() );
                break;
            case 1862:
                // Scatter (1862) and bubble (2394) both go through convertXYProperties. Only the
                // bubble style makes setXYDataset require a size field and fill one from the
                // fallback field when it is missing.
                convertXYProperties( oldChart, chart, (XYPlot)XYStyle.SCATTER.getDefaultPlot() );
                break;
            case 2128:
                // Codes 2128 and 2129 differ only in the polar style; convertPolarProperties
                // treats them the same way.
                convertPolarProperties( oldChart, chart, (PolarPlot)PolarStyle.POLAR.getDefaultPlot() );
                break;
            case 2129:
                convertPolarProperties( oldChart, chart, (PolarPlot)PolarStyle.POLAR_STACKED.getDefaultPlot() );
                break;
            case 2394:
                convertXYProperties( oldChart, chart, (XYPlot)XYStyle.BUBBLE.getDefaultPlot() );
                break;
            case 2660:
                //High Low Stock Chart
                convertStockProperties( oldChart, chart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                break;
            case 2661:
                // A high/low/open/close chart needs four data sources. With fewer than four, the
                // high/low style is used instead.
                if( oldChart.getYAxisSourcesCount() < 4 )
                {
                    convertStockProperties( oldChart, chart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                }
                else
                {
                    //High Low Open Close Stock Chart
                    convertStockProperties( oldChart, chart, (StockPlot)StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.getDefaultPlot() );
                }
                break;
            case 3458:
                // Gantt conversion replaces the standard dataset and data axis with a Gantt
                // dataset and a date axis.
                convertGanttProperties( oldChart, chart, (GanttPlot)GanttStyle.GANTT.getDefaultPlot() );
                break;
            case 5000:
                // Codes 5000 to 5002, like 160 and 1330 to 1598, reuse convertChart3DProperties
                // with different Chart3DStyle plots.
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_SERIES.getDefaultPlot() );
                break;
            case 5001:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_GROUPS.getDefaultPlot() );
                break;
            case 5002:
                convertChart3DProperties( oldChart, chart, (Chart3DPlot)Chart3DStyle.FLOATING_CUBES.getDefaultPlot() );
                break;
            // Unknown styles become a plain 2D bar chart.
            default:
                convertBarProperties( oldChart, chart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
                break;
        }
    }

    /**
     * Copies settings shared by all plot families: color sequence, color formula, same-group
     * colors, transparency, label and value flags, marker shape and size, and item label format.
     * Every convert method calls it first, so later steps can override its results, as the pie
     * label format and the Gantt alpha do.
     */
    private static void convertAbstractProperties( OldChart oldChart, AbstractPlot chart )
    {
        //set colors
        if( oldChart.getUseCustomizeColors() )
        {
            // Custom colors are old int color values, each converted with ColorUtils.toJavaColor
            // in array order. A null or empty array leaves the plot's default color sequence in
            // place.
            int[] colors = oldChart.getCustomizeColors();
            if( colors != null && colors.length != 0 )
            {
                Color[] colorSequence = new Color[colors.length];
                for( int i = 0; i < colors.length; i++ )
                {
                    colorSequence[i] = ColorUtils.toJavaColor( colors[i] );
                }
                chart.setColorSequence( colorSequence );
            }
        }
        // A black and white sequence overrides any custom colors set just above.
        if( oldChart.getUseBlackWhite() )
        {
            chart.setColorSequence( (Color[])DChartUtilities.getDefaultBlackAndWhiteColorSequence() );
        }
        chart.setColorFormula( oldChart.getColorFormula() );
        // The color formula and the same-colors flag are copied whatever color sequence was chosen
        // above.
        chart.setSameColorsForSameGroups( oldChart.getUseSameXColors() );
        // Bar styles get alpha 0.75, XY styles 0.65, and all other styles 0.5.
        if( oldChart.getUseTransparency() )
        {
            float alpha = 0.5f;
            // The style is read from the plot itself, so it is the enum constant picked in
            // convertChartToChart2's switch. When transparency is off, setForegroundAlpha is never
            // called and the plot keeps its own default alpha.
            ChartStyle style = chart.getStyle();
            if( style instanceof BarStyle )
            {
                alpha = 0.75f;
            }
            else if( style instanceof XYStyle )
            {
                alpha = 0.65f;
            }
            chart.setForegroundAlpha( alpha );
        }

        //set item labels
        chart.setShowLabel( oldChart.getDataPoints() == 1 );
        // Data point mode 1 shows labels only, modes 2 and 3 show values, and any other mode shows
        // neither. convertStandardProperties also treats mode 2 as cumulative, and
        // convertPieProperties turns mode 3 into label plus value.
        chart.setShowValue( oldChart.getDataPoints() == 2 || oldChart.getDataPoints() == 3 );

        //set markers
        ItemShape itemShape = new ItemShape();
        // Only old marker shapes 1, 4, 5 and 8 map to a shape type. Any other shape keeps the
        // ItemShape default.
        switch( oldChart.getMarkerShape() )
        {
            case 1:
                itemShape.setShapeType( 1 );
                break;
            case 4:
                itemShape.setShapeType( 2 );
                break;
            case 5:
                itemShape.setShapeType( 3 );
                break;
            case 8:
                itemShape.setShapeType( 4 );
                break;
        }
        // The old marker size goes through ChartUtils.getShapeSize rather than being used
        // directly. The XY conversion converts the same value again with getShapeSizeCoefficient.
        itemShape.setShapeSize( ChartUtils.getShapeSize( oldChart.getMarkerSize() ) );
        chart.setItemShape( itemShape );
        // The item label format comes from the old data point format code. Code 13 yields null
        // here, and the pie conversion may replace this format later.
        chart.setItemLabelFormat( getFormatProperties( oldChart.getDataPointsFormat(),
            oldChart.getItemLabelFormatProperties(), oldChart ) );
    }

    /**
     * Sets properties shared by bar, area, line, 3D and polar plots: the cumulative flag, both
     * axes, the percent range and the item label position. It runs after convertAbstractProperties
     * and before the dataset is built, so the axes are already configured when groups are
     * attached.
     */
    private static void convertStandardProperties( OldChart oldChart, StandardPlot chart )
    {
        //set item labels
        chart.setShowCumulativeValues( oldChart.getDataPoints() == 2 );
        //set axis
        BaseAxis categoryAxis = chart.getCategoryAxis();
        // The category axis is fetched, edited by setGroupAxisProperties and set back. Label
        // fitting and rotation only apply if the plot's category axis is a GroupAxis.
        setGroupAxisProperties( oldChart, categoryAxis );
        chart.setCategoryAxis( categoryAxis );
        // The data axis gets its title, format, position, gridlines and range from
        // setDataAxisProperties before the percent check below.
        DiscreteNumberAxis dataAxis = chart.getDataAxis();
        setDataAxisProperties( oldChart, dataAxis );
        // The percent test uses the old style code through ChartUtils, not the style of the new
        // plot.
        int style = oldChart.getStyle();
        // Percent styles show shares, so their data axis is fixed to the range 0 to 1.
        if( ChartUtils.isPercentAreaChart( style ) || ChartUtils.isPercentBarChart( style )
            || ChartUtils.isPercentLineChart( style ) )
        {
            // The fixed range is set after setDataAxisProperties, so it replaces any manual bounds
            // or auto range chosen there.
            dataAxis.setRange( new NumberRange( 0.0, 1.0 ) );
        }
        chart.setDataAxis( dataAxis );

        //set item labels position
        switch( oldChart.getDataPointsPosition() )
        {
            // Old positions 0 to 3 map to item label positions 10 to 13 in order. Any other value
            // falls back to 10, the same as 0.
            case 0:
                chart.setItemLabelPosition( 10 );
                break;
            case 1:
                chart.setItemLabelPosition( 11 );
                break;
            case 2:
                chart.setItemLabelPosition( 12 );
                break;
            case 3:
                chart.setItemLabelPosition( 13 );
                break;
            default:
                chart.setItemLabelPosition( 10 );
                break;
        }
    }

    /**
     * Turns an old format code into a ChartFormat in two passes. The first switch picks the format
     * class and starting decimals. The second sets decimals and abbreviation for codes that keep a
     * FixedNumberFormat. For example code 11 gets FixedNumberFormat(2), then a thousands
     * abbreviation with 0 decimal places.
     */
    private static ChartFormat getFormatProperties( int formatType,
                                                    OldChart.ChartFormatProperties chartFormatProperties,
                                                    OldChart oldChart )
    {
        // Format types that no case below handles keep this zero-decimal default.
        ChartFormat format = new FixedNumberFormat( 0 );

        //choose the format
        switch( formatType )
        {
            // Codes 3, 4, 11 and 12 start at 2 decimals, but the second switch resets 3, 11 and 12
            // to 0, so only code 4 ends with 2.
            case 3:
            case 4:
            case 11:
            case 12:
                format = new FixedNumberFormat( 2 );
                break;
            // Codes 5, 6 and 7 start at 1 decimal and are then set to 0, 1 and 2 respectively by
            // the second switch.
            case 5:
            case 6:
            case 7:
                format = new FixedNumberFormat( 1 );
                break;
            case 8:
                // Type 8 without format properties keeps the fixed default format. If building the
                // pattern fails, the pattern format stays with its default pattern.
                if( chartFormatProperties != null )
                {
                    format = new PatternNumberFormat();
                    try
                    {
                        // The engine's locale matters only for value properties of format type 2,
                        // where the base pattern comes from the locale's integer or currency
                        // pattern.
                        String pattern = convertValuePropertiesToNumberPattern( chartFormatProperties, oldChart
                                .getEngine().getLocale() );
                        ( (PatternNumberFormat)format ).setPattern( pattern );
                    }
                    catch( Exception ex )
                    {
                        //ignore
                    }
                }
                break;
            case 13:
                // Type 13 yields no format at all; the caller passes this null on to the axis or
                // the item labels.
                format = null;
                break;
        }

        //set decimal places and abbreviation
        switch( formatType )
        {
            // The casts cannot fail: none of these codes is 8 or 13, so each still holds a
            // FixedNumberFormat. Codes 0 to 2 have no case in the first switch, keep the default
            // format, and get 0, 1 and 2 decimals here.
            case 0:
            case 3:
            case 5:
                ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 0 );
                break;
            case 1:
            case 6:
                ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 1 );
                break;
            case 2:
            case 4:
            case 7:
                ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 2 );
                break;
            // Codes 9 and 10 also come from the default format. Together with 11 and 12 they gain
            // a thousands or millions abbreviation and always end with 0 decimals.
            case 9:
            case 11:
                ( (FixedNumberFormat)format ).setAbbreviation( Abbreviation.ABBREVIATION_THOUSANDS );
                ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 0 );
                break;
            case 10:
            case 12:
                ( (FixedNumberFormat)format ).setAbbreviation( Abbreviation.ABBREVIATION_MILLIONS );
                ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 0 );
                break;
        }

        // A code with no case in either switch, such as 14, returns the FixedNumberFormat(0)
        // default unchanged. Code 8 without properties returns the same default.
        return format;
    }

    /**
     * Copies the old group axis settings onto a new axis: title, tick label font and color,
     * reverse order, position and gridlines, plus label fitting and rotation when it is a
     * GroupAxis. convertStandardProperties, convertStockProperties and convertGanttProperties call
     * it; convertXYProperties repeats the title and label part inline.
     */
    private static void setGroupAxisProperties( OldChart oldChart, BaseAxis chartAxis )
    {
        //set axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // A new title is built instead of editing the axis's own, so it starts from bold SansSerif
        // 14 with second argument 0, whatever the plot's default title was.
        title.setTitle( oldChart.getGroupTitle() );
        title.setShowAutoTitle( oldChart.getGroupTitleAutoText() );
        if( oldChart.getGroupTitleAutoText() )
        {
            title.setAutoTitle( oldChart.getGroupTitle() );
        }
        Font fontTitle = oldChart.getFontGroupsTitle();
        if( fontTitle != null )
        {
            title.setFont( fontTitle );
        }
        int titleColor = oldChart.getTextFontColor( 10443 );
        if( titleColor != -1 )
        {
            title.setColor( titleColor );
        }
        chartAxis.setTitle( title );
        // A null old x axis font gives plain SansSerif 12 rather than keeping the axis default
        // font.
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getFontXAxis() != null )
        {
            labelFont = oldChart.getFontXAxis();
        }
        chartAxis.setTickLabelFont( labelFont );
        // A color of -1 means none was stored, so the axis keeps its current tick label color.
        int labelColor = oldChart.getTextFontColor( 10445 );
        if( labelColor != -1 )
        {
            chartAxis.setTickLabelColor( labelColor );
        }
        // The old reverse-order flag is copied as is, even when the axis position ends up NONE.
        chartAxis.setInverseOrder( oldChart.getGroupInReverseOrder() );
        //set position
        AxisPosition axisPosition = AxisPosition.NONE;
        // When both flags are set, top wins, because it is checked last.
        if( oldChart.getGroupAxisBottom() )
        {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( oldChart.getGroupAxisTop() )
        {
            axisPosition = AxisPosition.ON_MAX;
        }
        // With neither flag set the position stays NONE; gridline visibility is then still copied
        // below.
        chartAxis.setAxisPosition( axisPosition );
        chartAxis.setGridlinesVisible( oldChart.getShowGroupGridlines() );
        // Only a GroupAxis has label fitting; other BaseAxis types skip this whole block. In the
        // manual branch labels are also limited to one line.
        if( chartAxis instanceof GroupAxis )
        {
            // Automatic label fitting is used only with no rotation and a width share of 0 or 100.
            // Otherwise the degrees are converted to radians, for example 45 to about 0.785, and
            // the percentage becomes a ratio, for example 50 to 0.5.
            if( oldChart.getTextRotationXAxis() == 0
                && ( oldChart.getPercentOfChartWidthForXLabel() == 100 || oldChart.getPercentOfChartWidthForXLabel() == 0 ) )
            {
                ( (GroupAxis)chartAxis ).setAutoFitTickLabel( true );
            }
            else
            {
                ( (GroupAxis)chartAxis ).setAutoFitTickLabel( false );
                ( (GroupAxis)chartAxis ).setTickLabelRotationAngle( new Double( Math.PI * oldChart
                        .getTextRotationXAxis() / 180.0 ) );
                ( (GroupAxis)chartAxis ).setTickLabelWidthRatio( new Float( oldChart
                        .getPercentOfChartWidthForXLabel() / 100.0F ) );
                ( (GroupAxis)chartAxis ).setTickLabelMaximumLines( 1 );
            }
        }
    }

    /**
     * Copies the old data axis settings onto a DiscreteNumberAxis: title, fonts, colors, tick
     * format, order, position, gridlines, step width, division count and range. A
     * ContinuousNumberAxis, as used by XY and stock plots, also gets automatic scaling and an
     * adapted line marker.
     */
    private static void setDataAxisProperties( OldChart oldChart, DiscreteNumberAxis chartAxis )
    {
        //set axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // The title text comes from getYAxisTitle. In auto mode it is also stored as the auto
        // title, as for the group axis.
        title.setTitle( oldChart.getYAxisTitle() );
        title.setShowAutoTitle( oldChart.getDataTitleAutoText() );
        if( oldChart.getDataTitleAutoText() )
        {
            title.setAutoTitle( oldChart.getYAxisTitle() );
        }
        Font fontTitle = oldChart.getFontDataTitle();
        if( fontTitle != null )
        {
            title.setFont( fontTitle );
        }
        int titleColor = oldChart.getTextFontColor( 10444 );
        if( titleColor != -1 )
        {
            title.setColor( titleColor );
        }
        chartAxis.setTitle( title );
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getFontYAxis() != null )
        {
            labelFont = oldChart.getFontYAxis();
        }
        chartAxis.setTickLabelFont( labelFont );
        int labelColor = oldChart.getTextFontColor( 10446 );
        if( labelColor != -1 )
        {
            chartAxis.setTickLabelColor( labelColor );
        }

        // The tick format comes from the old number format code and its own properties, not from
        // the data point format; code 13 sets a null format.
        ChartFormat format = getFormatProperties( oldChart.getNumberFormat(), oldChart.getDataAxisFormatProperties(),
            oldChart );
        chartAxis.setTickLabelFormat( format );
        // A descending old data axis becomes inverse order on the new axis.
        chartAxis.setInverseOrder( oldChart.getDescendingDataAxis() );
        //set position
        AxisPosition axisPosition = AxisPosition.NONE;
        // In horizontal charts the data axis runs the other way, so left maps to the maximum side
        // and right to the minimum side. In vertical charts left maps to minimum. Right wins if
        // both flags are set.
        if( oldChart.getHorizontal() )
        {
            if( oldChart.getDataAxisLeft() )
            {
                axisPosition = AxisPosition.ON_MAX;
            }
            if( oldChart.getDataAxisRight() )
            {
                axisPosition = AxisPosition.ON_MIN;
            }
        }
        else
        {
            if( oldChart.getDataAxisLeft() )
            {
                axisPosition = AxisPosition.ON_MIN;
            }
            if( oldChart.getDataAxisRight() )
            {
                axisPosition = AxisPosition.ON_MAX;
            }
        }
        // The resulting position is NONE when neither left nor right was set.
        chartAxis.setAxisPosition( axisPosition );

        // Data gridlines use their own old flag, separate from the group gridline flag used by
        // setGroupAxisProperties.
        chartAxis.setGridlinesVisible( oldChart.getShowDataGridlines() );
        //set range
        if( oldChart.getUseDataAxisStepWidth() )
        {
            // The step width is only set when the old flag is on; otherwise the axis keeps
            // whatever step width it already had.
            chartAxis.setStepWidth( new Double( oldChart.getDataAxisStepWidth() ) );
        }
        // Divisions are only touched in manual mode. For example an old count of 0 in manual mode
        // sets null, while automatic mode leaves the axis value alone.
        if( oldChart.getNodManual() )
        {
            Integer numbers = null;
            // A count of zero or less is passed on as null.
            if( oldChart.getNumberOfDivisions() > 0 )
            {
                numbers = oldChart.getNumberOfDivisions();
            }
            chartAxis.setNumberOfDivisions( numbers );
        }
        // Auto range keeps the bounds the range already has. Only the manual branch copies the old
        // maximum and minimum.
        if( oldChart.getAutoRange() )
        {
            chartAxis.getRange().setAutoRange( true );
        }
        else
        {
            // The manual range copies the old maximum as upper bound and the old minimum as lower
            // bound.
            chartAxis.getRange().setAutoRange( false );
            chartAxis.getRange().setUpperBound( new Double( oldChart.getDataValuesMax() ) );
            chartAxis.getRange().setLowerBound( new Double( oldChart.getDataValuesMin() ) );
        }
        // Automatic scaling is copied from the old flag here, but convertXYProperties forces it on
        // afterwards for its data axis.
        if( chartAxis instanceof ContinuousNumberAxis )
        {
            //adapted line
            ( (ContinuousNumberAxis)chartAxis ).setAutomaticScale( oldChart.getAutoScaleDataAxis() );
            if( oldChart.getDrawAdaptedLine() )
            {
                // The adapted line becomes a LineMarker at the old value. Each call adds at most
                // one marker.
                LineMarker marker = new LineMarker();
                marker.setValue( oldChart.getAdaptedLineAt() );
                ( (ContinuousNumberAxis)chartAxis ).addMarker( marker );
            }
        }
    }

    /**
     * Fills a Gantt date axis with the same title and tick label settings as
     * setDataAxisProperties, but with no number format, range, step, divisions or gridlines.
     */
    private static void setDateAxisProperties( OldChart oldChart, ContinuousDateAxis chartAxis )
    {
        //set axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( oldChart.getYAxisTitle() );
        title.setShowAutoTitle( oldChart.getDataTitleAutoText() );
        if( oldChart.getDataTitleAutoText() )
        {
            title.setAutoTitle( oldChart.getYAxisTitle() );
        }
        Font fontTitle = oldChart.getFontDataTitle();
        if( fontTitle != null )
        {
            title.setFont( fontTitle );
        }
        int titleColor = oldChart.getTextFontColor( 10444 );
        if( titleColor != -1 )
        {
            title.setColor( titleColor );
        }
        chartAxis.setTitle( title );
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getFontYAxis() != null )
        {
            labelFont = oldChart.getFontYAxis();
        }
        chartAxis.setTickLabelFont( labelFont );
        int labelColor = oldChart.getTextFontColor( 10446 );
        if( labelColor != -1 )
        {
            chartAxis.setTickLabelColor( labelColor );
        }
        // The tick label format is cleared to null instead of being built from the old number
        // format code.
        chartAxis.setTickLabelFormat( null );
        chartAxis.setInverseOrder( oldChart.getDescendingDataAxis() );
        //set position
        AxisPosition axisPosition = AxisPosition.NONE;
        // Unlike setDataAxisProperties, the horizontal flag is ignored: left maps to minimum and
        // right, checked last, to maximum.
        if( oldChart.getDataAxisLeft() )
        {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( oldChart.getDataAxisRight() )
        {
            axisPosition = AxisPosition.ON_MAX;
        }
        chartAxis.setAxisPosition( axisPosition );
    }

    /**
     * Builds the dataset for standard, multiple-pie and pie plots. The old data type, the y source
     * count and the x source count choose between for-all-records, for-each-record, one-group and
     * two-groups datasets. Each group gets copyGroupProperties right after it is set. An
     * IllegalArgumentException logs a corrupt dataset message and the exception, and the plot then
     * gets no dataset from this call.
     */
    private static void setStandardDataset( OldChart oldChart, Chart2 chart, AbstractPlot plot )
    {
        //create dataset
        BaseDataset newDataset = null;
        SummaryField sourceField = null;
        try
        {
            // summaryCount starts as the x source count and later selects one or two groups.
            int summaryCount = oldChart.getXAxisSourcesCount();
            // The value -1 means no data fields. With a data type other than 43 or 44 it stays -1,
            // no dataset is built, and null is passed to setDataset below.
            int dataFieldCount = -1;
            //with data type 43 the summary fields come from the x axis sources
            boolean summaryOnGroups = oldChart.getDataType() == 43;
            // Data type 44 takes one data field per y source. Data type 43 takes one data field
            // from the x sources, and its group count is 2 with the double group flag, else 1.
            if( oldChart.getDataType() == 44 )
            {
                dataFieldCount = oldChart.getYAxisSourcesCount();
            }
            else if( summaryOnGroups )
            {
                dataFieldCount = 1;
                summaryCount = oldChart.getIsDoubleGroup() ? 2 : 1;
            }
            if( dataFieldCount > 0 )
            {
                //detect old chart summary type
                int summaryType = 2;
                // The stored summary type is read only for data type 44; data type 43 keeps 2.
                if( oldChart.getDataType() == 44 )
                {
                    summaryType = oldChart.getSummaryType();
                }

                // When there are any x axis sources, the data is grouped by category. The summary
                // type is then forced to 2, whatever type the old chart stored.
                if( summaryCount > 0 )
                {
                    //set group on x
                    summaryType = 2;
                }
                // So cases 0 and 1 are reached only with data type 44 and no x sources. Whenever
                // there are x sources, the group case runs.
                switch( summaryType )
                {
                    case 0:
                    {
                        newDataset = new ForAllRecordsDataset( chart );
                        // Each y source becomes a data field with its operation, first and second
                        // field and Nth value. The percent flag is then set on the field just
                        // added at index i, so fields are added in source order.
                        for( int i = 0; i < dataFieldCount; i++ )
                        {
                            sourceField = oldChart.getYAxisSource( i );
                            ( (ForAllRecordsDataset)newDataset ).addDataField( sourceField.getSummaryOperation(),
                                sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                            ( (ForAllRecordsDataset)newDataset ).getDataField( i ).setShowPercentVal(
                                sourceField.getShowPercentVal() );
                        }
                        break;
                    }
                    case 1:
                    {
                        // The for-each-record path fills data fields exactly as the
                        // for-all-records path does; it differs only in the dataset class and the
                        // bar coloring rule below.
                        newDataset = new ForEachRecordDataset( chart );
                        for( int i = 0; i < dataFieldCount; i++ )
                        {
                            sourceField = oldChart.getYAxisSource( i );
                            ( (ForEachRecordDataset)newDataset ).addDataField( sourceField.getSummaryOperation(),
                                sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                            ( (ForEachRecordDataset)newDataset ).getDataField( i ).setShowPercentVal(
                                sourceField.getShowPercentVal() );
                        }
                        // Only bar styles switch off coloring by series, and only with exactly one
                        // data field; a single-field line or area plot keeps its series coloring.
                        if( plot.getStyle() instanceof BarStyle && dataFieldCount == 1 )
                        {
                            //set color per records for bar chart
                            plot.setColorBySeries( false );
                        }
                        break;
                    }
                    case 2:
                    {
                        // An x source count other than 1 or 2 matches no case. For example data
                        // type 44 with three x sources leaves newDataset null.
                        switch( summaryCount )
                        {
                            case 1:
                            {
                                newDataset = new OneGroupDataset( chart );
                                for( int i = 0; i < dataFieldCount; i++ )
                                {
                                    // With data type 43 dataFieldCount is 1, so only x source 0 is
                                    // read and cast to SummaryField.
                                    if( summaryOnGroups )
                                    {
                                        sourceField = (SummaryField)oldChart.getXAxisSource( i );
                                    }
                                    else
                                    {
                                        sourceField = oldChart.getYAxisSource( i );
                                    }
                                    ( (OneGroupDataset)newDataset ).addDataField( sourceField.getSummaryOperation(),
                                        sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                                    ( (OneGroupDataset)newDataset ).getDataField( i ).setShowPercentVal(
                                        sourceField.getShowPercentVal() );
                                }
                                // For data type 43 the category is the group the summary field is
                                // computed on, and that group's own settings are copied. Otherwise
                                // x source 0 is the category field and the old chart's group 0
                                // supplies sort and name settings.
                                if( summaryOnGroups )
                                {
                                    //set group field
                                    Group group = ( (SummaryField)oldChart.getXAxisSource( 0 ) ).getGroup();
                                    ( (OneGroupDataset)newDataset ).setCategoryGroup( group.getField() );
                                    copyGroupProperties( group, ( (OneGroupDataset)newDataset ).getCategoryGroup(),
                                        chart.getEngine(), newDataset );
                                }
                                else
                                {
                                    ( (OneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 0 ) );
                                    Group cGroup = ( (OneGroupDataset)newDataset ).getCategoryGroup();
                                    Group oGroup = oldChart.getGroup( 0 );
                                    copyGroupProperties( oGroup, cGroup, chart.getEngine(), newDataset );
                                }
                                if( plot.getStyle() instanceof BarStyle && dataFieldCount == 1 )
                                {
                                    //set color per records for bar chart
                                    plot.setColorBySeries( false );
                                }
                                break;
                            }
                            case 2:
                            {
                                // A single pie cannot show a series, so a two-group source is
                                // reduced to one group, with the second group as the category.
                                if( plot instanceof PiePlot && !( plot instanceof MultiplePiePlot ) )
                                {
                                    newDataset = new OneGroupDataset( chart );
                                }
                                else
                                {
                                    newDataset = new TwoGroupsDataset( chart );
                                }
                                // Only the first source becomes the data field; with two groups
                                // any further y sources are not used.
                                if( summaryOnGroups )
                                {
                                    sourceField = (SummaryField)oldChart.getXAxisSource( 0 );
                                }
                                else
                                {
                                    sourceField = oldChart.getYAxisSource( 0 );
                                }
                                // This branch is taken only for a single pie, as chosen just
                                // above.
                                if( newDataset instanceof OneGroupDataset )
                                {
                                    ( (OneGroupDataset)newDataset ).addDataField( sourceField.getSummaryOperation(),
                                        sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                                    ( (OneGroupDataset)newDataset ).getDataField( 0 ).setShowPercentVal(
                                        sourceField.getShowPercentVal() );

                                    if( summaryOnGroups )
                                    {
                                        //set group field
                                        Group group = ( (SummaryField)oldChart.getXAxisSource( 0 ) ).getGroup();
                                        ( (OneGroupDataset)newDataset ).setCategoryGroup( group.getField() );
                                        copyGroupProperties( group, ( (OneGroupDataset)newDataset )
                                                .getCategoryGroup(), chart.getEngine(), newDataset );
                                    }
                                    else
                                    {
                                        ( (OneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 1 ) );
                                        // In the single-pie reduction without data type 43, x
                                        // source 1 with old group 1 becomes the only category, and
                                        // x source 0 is dropped.
                                        Group cGroup = ( (OneGroupDataset)newDataset ).getCategoryGroup();
                                        copyGroupProperties( oldChart.getGroup( 1 ), cGroup, chart.getEngine(),
                                            newDataset );
                                    }
                                }
                                else
                                {
                                    ( (TwoGroupsDataset)newDataset ).setDataField( sourceField.getSummaryOperation(),
                                        sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                                    ( (TwoGroupsDataset)newDataset ).getDataField().setShowPercentVal(
                                        sourceField.getShowPercentVal() );
                                    if( summaryOnGroups )
                                    {
                                        //set group field
                                        Group category = ( (SummaryField)oldChart.getXAxisSource( 0 ) ).getGroup();
                                        // If no group wraps the summarized group, the dataset
                                        // falls back to a single category group made from that
                                        // summarized group.
                                        try
                                        {
                                            // getOverGroup looks up the group above the summarized
                                            // one. That outer group becomes the category and the
                                            // summarized group the series.
                                            Group overGroup = ChartUtils.getOverGroup( category, oldChart.getEngine() );
                                            ( (TwoGroupsDataset)newDataset ).setCategoryGroup( overGroup.getField() );
                                            copyGroupProperties( overGroup, ( (TwoGroupsDataset)newDataset )
                                                    .getCategoryGroup(), chart.getEngine(), newDataset );
                                            ( (TwoGroupsDataset)newDataset ).setSeriesGroup( category.getField() );
                                            copyGroupProperties( category, ( (TwoGroupsDataset)newDataset )
                                                    .getSeriesGroup(), chart.getEngine(), newDataset );
                                        }
                                        catch( Exception e )
                                        {
                                            //fall back to a single group
                                            newDataset = new OneGroupDataset( chart );
                                            ( (OneGroupDataset)newDataset ).addDataField(
                                                sourceField.getSummaryOperation(), sourceField.getField(),
                                                sourceField.getField2nd(), sourceField.getSummaryNth() );
                                            ( (OneGroupDataset)newDataset ).getDataField( 0 ).setShowPercentVal(
                                                sourceField.getShowPercentVal() );
                                            //set group field
                                            ( (OneGroupDataset)newDataset ).setCategoryGroup( category.getField() );
                                            copyGroupProperties( category, ( (OneGroupDataset)newDataset )
                                                    .getCategoryGroup(), chart.getEngine(), newDataset );
                                        }
                                    }
                                    else
                                    {
                                        ( (TwoGroupsDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 0 ) );
                                        // Without data type 43, x source 0 with old group 0 is the
                                        // category and x source 1 with old group 1 the series.
                                        Group cGroup = ( (TwoGroupsDataset)newDataset ).getCategoryGroup();
                                        copyGroupProperties( oldChart.getGroup( 0 ), cGroup, chart.getEngine(),
                                            newDataset );
                                        ( (TwoGroupsDataset)newDataset ).setSeriesGroup( oldChart.getXAxisSource( 1 ) );
                                        Group sGroup = ( (TwoGroupsDataset)newDataset ).getSeriesGroup();
                                        copyGroupProperties( oldChart.getGroup( 1 ), sGroup, chart.getEngine(),
                                            newDataset );
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // The plot class decides the cast. MultiplePiePlot is tested before PiePlot because it
            // is also a PiePlot, and a plain PiePlot takes a PieDataset. Any other plot class
            // receives no dataset here.
            if( plot instanceof StandardPlot )
            {
                ( (StandardPlot)plot ).setDataset( (StandardDataset)newDataset );
            }
            else if( plot instanceof MultiplePiePlot )
            {
                ( (MultiplePiePlot)plot ).setDataset( (StandardDataset)newDataset );
            }
            else if( plot instanceof PiePlot )
            {
                ( (PiePlot)plot ).setDataset( (PieDataset)newDataset );
            }

        }
        catch( IllegalArgumentException ex )
        {
            // Only IllegalArgumentException is caught. The message is looked up with the chart's
            // localization resources before it is logged, followed by the exception itself.
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the dataset for scatter and bubble plots. The old summary type picks the dataset
     * class, y sources fill the x, y and size slots in order, and a one-group dataset also gets a
     * category group. Missing y or size fields are then filled from a fallback field.
     */
    private static void setXYDataset( OldChart oldChart, Chart2 chart, XYPlot plot )
    {
        //create dataset
        XYDataset newDataset = null;
        SummaryField sourceField = null;
        try
        {
            int summaryCount = oldChart.getXAxisSourcesCount();
            // detect data field count
            int dataFieldCount = oldChart.getYAxisSourcesCount();
            if( dataFieldCount > 0 )
            {
                //detect old chart summary type
                int summaryType = oldChart.getSummaryType();
                // Summary types 0, 1 and 2 map to the for-all-records, for-each-record and
                // one-group XY datasets.
                switch( summaryType )
                {
                    case 0:
                    {
                        newDataset = new XYForAllRecordsDataset( chart );
                        break;
                    }
                    case 1:
                    {
                        newDataset = new XYForEachRecordDataset( chart );
                        break;
                    }
                    case 2:
                    {
                        newDataset = new XYOneGroupDataset( chart );
                        break;
                    }
                }
                // Each y source fills the first empty slot. With three sources the first becomes
                // x, the second y and the third size; a fourth or later source is not used.
                for( int i = 0; i < dataFieldCount; i++ )
                {
                    sourceField = oldChart.getYAxisSource( i );
                    //fill the fields in order
                    if( ( (XYForAllRecordsDataset)newDataset ).getXField() == null )
                    {
                        ( (XYForAllRecordsDataset)newDataset ).setXField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (XYForAllRecordsDataset)newDataset ).getXField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( ( (XYForAllRecordsDataset)newDataset ).getYField() == null )
                    {
                        ( (XYForAllRecordsDataset)newDataset ).setYField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (XYForAllRecordsDataset)newDataset ).getYField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( ( (XYForAllRecordsDataset)newDataset ).getSizeField() == null )
                    {
                        ( (XYForAllRecordsDataset)newDataset ).setSizeField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (XYForAllRecordsDataset)newDataset ).getSizeField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                }
                if( newDataset instanceof XYOneGroupDataset )
                {
                    // With two x sources the second one and old group 1 form the category, and the
                    // first x source is not used. Other counts set no category group.
                    switch( summaryCount )
                    {
                        case 1:
                        {
                            ( (XYOneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 0 ) );
                            Group cGroup = ( (XYOneGroupDataset)newDataset ).getCategoryGroup();
                            Group oGroup = oldChart.getGroup( 0 );
                            copyGroupProperties( oGroup, cGroup, chart.getEngine(), newDataset );
                            break;
                        }
                        case 2:
                        {
                            ( (XYOneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 1 ) );
                            Group cGroup = ( (XYOneGroupDataset)newDataset ).getCategoryGroup();
                            copyGroupProperties( oldChart.getGroup( 1 ), cGroup, chart.getEngine(), newDataset );
                            break;
                        }
                    }
                }
            }
            // The dataset needs a y field, and a bubble chart also needs a size field. When the
            // data sources filled too few slots, the first x source is used instead, or the field
            // of the first y source if there is no x source. Fields that are already set are kept.
            if( newDataset != null && ( newDataset.getYField() == null
                || ( plot.getStyle().equals( XYStyle.BUBBLE ) && newDataset.getSizeField() == null ) ) )
            {
                //fill the missing fields with a fallback field
                Field sourceField2 = null;
                int summaryOperation = 0;
                // The x source is a plain Field and is used as is. For a y source only its
                // underlying field is taken, without its summary operation, second field or Nth
                // value.
                if( summaryCount > 0 && oldChart.getXAxisSource( 0 ) != null )
                {
                    sourceField2 = oldChart.getXAxisSource( 0 );
                }
                else if( dataFieldCount > 0 && oldChart.getYAxisSource( 0 ) != null )
                {
                    sourceField2 = oldChart.getYAxisSource( 0 ).getField();
                }
                if( sourceField2 != null )
                {
                    // The fallback uses operation 0 only for value types 6 and 7; every other
                    // value type gets operation 6.
                    if( sourceField2.getValueType() != 6 && sourceField2.getValueType() != 7 )
                    {
                        summaryOperation = 6;
                    }
                    if( newDataset.getYField() == null )
                    {
                        ( newDataset ).setYField( summaryOperation, sourceField2, null, 0 );
                    }
                    if( plot.getStyle().equals( XYStyle.BUBBLE ) && newDataset.getSizeField() == null )
                    {
                        ( newDataset ).setSizeField( summaryOperation, sourceField2, null, 0 );
                    }
                }
            }
            // With no y sources newDataset stays null, the fallback block is skipped, and null is
            // passed to setDataset.
            plot.setDataset( newDataset );
        }
        catch( IllegalArgumentException ex )
        {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the stock dataset the same way as setXYDataset, but with four slots filled in order:
     * low, high, open and close, followed by a fallback for a missing high, open or close field.
     */
    private static void setStockDataset( OldChart oldChart, Chart2 chart, StockPlot plot )
    {
        //create dataset
        StockDataset newDataset = null;
        SummaryField sourceField = null;
        try
        {
            int summaryCount = oldChart.getXAxisSourcesCount();
            // detect data field count
            int dataFieldCount = oldChart.getYAxisSourcesCount();
            if( dataFieldCount > 0 )
            {
                //detect old chart summary type
                int summaryType = oldChart.getSummaryType();
                // Summary types 0, 1 and 2 map to the for-all-records, for-each-record and
                // one-group stock datasets.
                switch( summaryType )
                {
                    case 0:
                    {
                        newDataset = new StockForAllRecordsDataset( chart );
                        break;
                    }
                    case 1:
                    {
                        newDataset = new StockForEachRecordDataset( chart );
                        break;
                    }
                    case 2:
                    {
                        newDataset = new StockOneGroupDataset( chart );
                        break;
                    }
                }
                // Four y sources give low, high, open and close. Two give only low and high, and a
                // fifth or later source is not used.
                for( int i = 0; i < dataFieldCount; i++ )
                {
                    sourceField = oldChart.getYAxisSource( i );
                    //fill the fields in order
                    if( ( (StockForAllRecordsDataset)newDataset ).getLowField() == null )
                    {
                        ( (StockForAllRecordsDataset)newDataset ).setLowField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (StockForAllRecordsDataset)newDataset ).getLowField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( ( (StockForAllRecordsDataset)newDataset ).getHighField() == null )
                    {
                        ( (StockForAllRecordsDataset)newDataset ).setHighField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (StockForAllRecordsDataset)newDataset ).getHighField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( ( (StockForAllRecordsDataset)newDataset ).getOpenField() == null )
                    {
                        ( (StockForAllRecordsDataset)newDataset ).setOpenField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (StockForAllRecordsDataset)newDataset ).getOpenField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( ( (StockForAllRecordsDataset)newDataset ).getCloseField() == null )
                    {
                        ( (StockForAllRecordsDataset)newDataset ).setCloseField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        ( (StockForAllRecordsDataset)newDataset ).getCloseField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                }
                if( newDataset instanceof StockOneGroupDataset )
                {
                    // As in the XY case, two x sources use the second one with old group 1 as the
                    // category.
                    switch( summaryCount )
                    {
                        case 1:
                        {
                            ( (StockOneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 0 ) );
                            Group cGroup = ( (StockOneGroupDataset)newDataset ).getCategoryGroup();
                            Group oGroup = oldChart.getGroup( 0 );
                            copyGroupProperties( oGroup, cGroup, chart.getEngine(), newDataset );
                            break;
                        }
                        case 2:
                        {
                            ( (StockOneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 1 ) );
                            Group cGroup = ( (StockOneGroupDataset)newDataset ).getCategoryGroup();
                            copyGroupProperties( oldChart.getGroup( 1 ), cGroup, chart.getEngine(), newDataset );
                            break;
                        }
                    }
                }
            }
            // The dataset needs a high field, and the open/close style also needs open and close
            // fields. When the data sources filled too few slots, the first x source or the first
            // y source's field is used for them. The high field is always overwritten here, even
            // if it was set before.
            if( newDataset != null && ( ( newDataset.getHighField() == null )
                || ( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) && ( newDataset.getOpenField() == null || newDataset
                        .getCloseField() == null ) ) ) )
            {
                //fill the missing fields with a fallback field
                Field sourceField2 = null;
                int summaryOperation = 0;
                // The fallback field comes from x source 0 first, otherwise from the field of y
                // source 0, exactly as in setXYDataset.
                if( summaryCount > 0 && oldChart.getXAxisSource( 0 ) != null )
                {
                    sourceField2 = oldChart.getXAxisSource( 0 );
                }
                else if( dataFieldCount > 0 && oldChart.getYAxisSource( 0 ) != null )
                {
                    sourceField2 = oldChart.getYAxisSource( 0 ).getField();
                }
                if( sourceField2 != null )
                {
                    if( sourceField2.getValueType() != 6 && sourceField2.getValueType() != 7 )
                    {
                        summaryOperation = 6;
                    }
                    ( newDataset ).setHighField( summaryOperation, sourceField2, null, 0 );
                    // Open and close are filled only for the open/close style and only when still
                    // missing, unlike the high field set just above.
                    if( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) )
                    {
                        if( newDataset.getOpenField() == null )
                        {
                            ( newDataset ).setOpenField( summaryOperation, sourceField2, null, 0 );
                        }
                        if( newDataset.getCloseField() == null )
                        {
                            ( newDataset ).setCloseField( summaryOperation, sourceField2, null, 0 );
                        }
                    }
                }
            }
            // With no y sources null reaches setDataset here, as in the XY case.
            plot.setDataset( newDataset );
        }
        catch( IllegalArgumentException ex )
        {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the Gantt dataset. Summary types 0 and 1 both give a per-record dataset, and type 2
     * gives a one-group or two-groups dataset by x source count. Y sources fill start, end and
     * progress in order, then groups are attached when there are x sources.
     */
    private static void setGanttDataset( OldChart oldChart, Chart2 chart, GanttPlot plot )
    {
        GanttForEachRecordDataset newDataset = null;
        SummaryField sourceField = null;
        try
        {
            int summaryCount = oldChart.getXAxisSourcesCount();
            // detect data field count
            int dataFieldCount = oldChart.getYAxisSourcesCount();
            if( dataFieldCount > 0 )
            {
                //detect old chart summary type
                int summaryType = oldChart.getSummaryType();
                // Summary type 2 with an x source count other than 1 or 2, or a summary type
                // outside 0 to 2, creates no dataset.
                switch( summaryType )
                {
                    case 0:
                    case 1:
                    {
                        newDataset = new GanttForEachRecordDataset( chart );
                        break;
                    }
                    case 2:
                    {
                        switch( summaryCount )
                        {
                            case 1:
                            {
                                newDataset = new GanttOneGroupDataset( chart );
                                break;
                            }
                            case 2:
                            {
                                newDataset = new GanttTwoGroupsDataset( chart );
                                break;
                            }
                        }
                        break;
                    }
                }
                // Start and end are set with operation 20, whatever operation the old source had.
                // Only the progress field keeps the old summary operation, and a fourth or later
                // source is not used.
                for( int i = 0; i < dataFieldCount; i++ )
                {
                    sourceField = oldChart.getYAxisSource( i );
                    //fill the fields in order
                    if( newDataset.getStartField() == null )
                    {
                        newDataset
                                .setStartField( 20, sourceField.getField(), sourceField.getField2nd(),
                                    sourceField.getSummaryNth() );
                        newDataset.getStartField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( newDataset.getEndField() == null )
                    {
                        newDataset
                                .setEndField( 20, sourceField.getField(), sourceField.getField2nd(),
                                    sourceField.getSummaryNth() );
                        newDataset.getEndField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                    else if( newDataset.getProgressField() == null )
                    {
                        newDataset.setProgressField( sourceField.getSummaryOperation(),
                            sourceField.getField(), sourceField.getField2nd(), sourceField.getSummaryNth() );
                        newDataset.getProgressField().setShowPercentVal(
                            sourceField.getShowPercentVal() );
                    }
                }
                // The second-group branch casts to GanttTwoGroupsDataset, so this block only runs
                // for datasets that are both one-group and two-group instances.
                if( newDataset instanceof GanttOneGroupDataset && summaryCount > 0 )
                {
                    ( (GanttOneGroupDataset)newDataset ).setCategoryGroup( oldChart.getXAxisSource( 0 ) );
                    Group cGroup = ( (GanttOneGroupDataset)newDataset ).getCategoryGroup();
                    Group oGroup = oldChart.getGroup( 0 );
                    copyGroupProperties( oGroup, cGroup, chart.getEngine(), newDataset );
                    if( summaryCount == 2 )
                    {
                        ( (GanttTwoGroupsDataset)newDataset ).setSeriesGroup( oldChart.getXAxisSource( 1 ) );
                        Group sGroup = ( (GanttTwoGroupsDataset)newDataset ).getSeriesGroup();
                        Group oGroup2 = oldChart.getGroup( 1 );
                        copyGroupProperties( oGroup2, sGroup, chart.getEngine(), newDataset );
                    }
                }
            }
            // The dataset is set on the plot even when no y sources existed and it is still null.
            plot.setDataset( newDataset );
        }
        catch( IllegalArgumentException ex )
        {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Runs the shared conversion, the standard axes and labels, and the dataset in that order. The
     * plot is handed to the chart only at the end, once every setting is on it.
     */
    private static void convertBarProperties( OldChart oldChart, Chart2 chart, BarPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        convertStandardProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );
        // The margin is set after the shared conversion, so it always applies.
        plot.setBarMarginPercent( DEFAULT_BAR_MARGIN );
        chart.setPlot( plot );
    }

    /**
     * Area plots go through the same standard steps as bars, without a bar margin.
     */
    private static void convertAreaProperties( OldChart oldChart, Chart2 chart, AreaPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        convertStandardProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );
        // Area outlines are always turned on, independent of any old chart setting.
        plot.setDrawOutline( true );
        chart.setPlot( plot );
    }

    /**
     * Line plots add out-of-scale drawing and connected lines to the standard steps.
     */
    private static void convertLineProperties( OldChart oldChart, Chart2 chart, LinePlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        convertStandardProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );
        // Out-of-scale points are either not drawn or drawn at the maximum; the old flag picks
        // DRAW_ON_MAX when set.
        DrawOutOfScale drawOutOfScale = DrawOutOfScale.DO_NOT_DRAW;
        if( oldChart.getDrawOutOfScale() )
        {
            drawOutOfScale = DrawOutOfScale.DRAW_ON_MAX;
        }
        plot.setDrawOutOfScale( drawOutOfScale );
        // Connected lines follow the old flag directly.
        plot.setDrawConnectedLines( oldChart.getDrawConnectedLine() );
        chart.setPlot( plot );
    }

    /**
     * Pie conversion skips convertStandardProperties, so no axes are set for pies. After the
     * dataset it sets the legend layout, label flags, label format, label font and color, and a
     * fixed label gap.
     */
    private static void convertPieProperties( OldChart oldChart, Chart2 chart, PiePlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );
        // Pie legend modes 0, 1 and 2 add percentage, amount, or both to the label. Any other
        // mode, such as 3, keeps SHOW_LABEL.
        PieLegendLayout legendLayout = PieLegendLayout.SHOW_LABEL;
        switch( oldChart.getPieLegend() )
        {
            case 0:
                legendLayout = PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE;
                break;
            case 1:
                legendLayout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT;
                break;
            case 2:
                legendLayout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
                break;
        }
        plot.setLegendLayout( legendLayout );

        //set item labels
        if( oldChart.getDataPoints() == 3 )
        {
            // Mode 3 already turned values on in convertAbstractProperties; here the label is
            // turned on as well.
            plot.setShowLabel( true );
            plot.setShowValue( true );
        }

        // With neither labels nor values shown, and pie legend mode not 3, the item label format
        // is set to 2 decimal places. This applies whichever constructor is chosen below.
        if( !plot.isShowLabel() && !plot.isShowValue() && oldChart.getPieLegend() != 3 )
        {
            FixedNumberFormat format;
            switch( oldChart.getPieLegend() )
            {
                case 0:
                    format = new FixedNumberFormat( 1 );
                    break;
                default:
                    format = new FixedNumberFormat( 0 );
                    break;
            }
            format.setNumberOfDecimalPlaces( 2 );
            // This replaces the item label format that convertAbstractProperties built from the
            // data point format code.
            plot.setItemLabelFormat( format );
        }
        // Labels reuse the x axis font and color.
        plot.setItemLabelFont( oldChart.getFontXAxis() );
        // A color of -1 leaves the plot's item label color unchanged.
        if( oldChart.getTextFontColor( 10445 ) != -1 )
        {
            plot.setItemLabelColor( oldChart.getTextFontColor( 10445 ) );
        }
        // The label gap is fixed at 0.02 for every converted pie.
        plot.setItemLabelGap( 0.02 );
        chart.setPlot( plot );
    }

    /**
     * After the standard steps, resets the three 3D axes. The series axis takes the group axis
     * position, an empty title with auto title off, and a fixed font and color 0. The data and
     * category axes get fixed fonts and colors, and the category title size follows the chart
     * height.
     */
    private static void convertChart3DProperties( OldChart oldChart, Chart2 chart, Chart3DPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        convertStandardProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );

        // The series axis uses the same bottom and top rule as setGroupAxisProperties, with top
        // winning when both are set.
        BaseAxis xAxis = plot.getSeriesAxis();
        AxisPosition axisPosition = AxisPosition.NONE;
        if( oldChart.getGroupAxisBottom() )
        {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( oldChart.getGroupAxisTop() )
        {
            axisPosition = AxisPosition.ON_MAX;
        }
        xAxis.setAxisPosition( axisPosition );
        // The title object is edited in place, then written back with setTitle.
        ChartTitle title = xAxis.getTitle();
        title.setTitle( "" );
        title.setShowAutoTitle( false );
        xAxis.setTitle( title );
        xAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        xAxis.setTickLabelColor( 0 );
        plot.setSeriesAxis( xAxis );

        // Only the data axis title color, tick font and tick color are changed here. The title
        // text and font stay as the axis already has them.
        DiscreteNumberAxis rightAxis = plot.getDataAxis();
        title = rightAxis.getTitle();
        title.setColor( 0 );
        rightAxis.setTitle( title );
        rightAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        rightAxis.setTickLabelColor( 0 );
        plot.setDataAxis( rightAxis );

        // The category axis title keeps its color setting only as 0; its font size is recomputed
        // below.
        BaseAxis topAxis = plot.getCategoryAxis();
        title = topAxis.getTitle();
        title.setColor( 0 );
        // Height is divided by 15 and then by 25, and the result is floored at 10 points; for
        // example a height of 6000 gives 6000/15/25 = 16 points, while any height below 3750 falls
        // back to 10.
        int size = oldChart.getHeight() / 15 / 25;
        if( size < 10 )
        {
            size = 10;
        }
        // The title keeps its font name and style; only the size changes.
        Font font = title.getFont();
        title.setFont( new Font( font.getName(), font.getStyle(), size ) );
        topAxis.setTitle( title );
        // The tick label font keeps its current name but is forced to plain style and size 12.
        font = topAxis.getTickLabelFont();
        topAxis.setTickLabelFont( new Font( font.getName(), Font.PLAIN, 12 ) );
        // The category axis labels use 16711680 as their fixed color value.
        topAxis.setTickLabelColor( 16711680 );
        plot.setCategoryAxis( topAxis );
        chart.setPlot( plot );
    }

    /**
     * Polar conversion runs the standard steps, then colors the axis lines and gridlines of both
     * axes gray.
     */
    private static void convertPolarProperties( OldChart oldChart, Chart2 chart, PolarPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        convertStandardProperties( oldChart, plot );
        setStandardDataset( oldChart, chart, plot );
        // ColorUtils.toCcColor turns Color.gray into the int color value the axis setters take;
        // the same value is used for all four settings.
        int gray = ColorUtils.toCcColor( Color.gray );
        BaseAxis categoryAxis = plot.getCategoryAxis();
        categoryAxis.setAxisLineColor( gray );
        categoryAxis.setGridlineColor( gray );
        BaseAxis dataAxis = plot.getDataAxis();
        dataAxis.setAxisLineColor( gray );
        dataAxis.setGridlineColor( gray );
        chart.setPlot( plot );
    }

    /**
     * XY conversion sets shared properties and the XY dataset, then builds a continuous category
     * axis like setGroupAxisProperties, without reverse order or label fitting. Both axes are
     * forced to automatic scale, and the marker size becomes a size coefficient.
     */
    private static void convertXYProperties( OldChart oldChart, Chart2 chart, XYPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        setXYDataset( oldChart, chart, plot );

        // The title, fonts and colors here use the same old keys and defaults as
        // setGroupAxisProperties.
        ContinuousNumberAxis categoryAxis = plot.getCategoryAxis();
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( oldChart.getGroupTitle() );
        title.setShowAutoTitle( oldChart.getGroupTitleAutoText() );
        if( oldChart.getGroupTitleAutoText() )
        {
            title.setAutoTitle( oldChart.getGroupTitle() );
        }
        Font fontTitle = oldChart.getFontGroupsTitle();
        if( fontTitle != null )
        {
            title.setFont( fontTitle );
        }
        int titleColor = oldChart.getTextFontColor( 10443 );
        if( titleColor != -1 )
        {
            title.setColor( titleColor );
        }
        categoryAxis.setTitle( title );
        Font font = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getFontXAxis() != null )
        {
            font = oldChart.getFontXAxis();
        }
        categoryAxis.setTickLabelFont( font );

        int labelColor = oldChart.getTextFontColor( 10445 );
        if( labelColor != -1 )
        {
            categoryAxis.setTickLabelColor( labelColor );
        }
        // Group gridlines apply to the XY category axis; the data axis uses the data gridline flag
        // inside setDataAxisProperties.
        categoryAxis.setGridlinesVisible( oldChart.getShowGroupGridlines() );
        //set range
        categoryAxis.setAutomaticScale( true );
        //set position
        AxisPosition axisPosition = AxisPosition.NONE;
        if( oldChart.getGroupAxisBottom() )
        {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( oldChart.getGroupAxisTop() )
        {
            axisPosition = AxisPosition.ON_MAX;
        }
        categoryAxis.setAxisPosition( axisPosition );
        plot.setCategoryAxis( categoryAxis );

        ContinuousNumberAxis dataAxis = plot.getDataAxis();
        setDataAxisProperties( oldChart, dataAxis );
        // Automatic scale is forced on after setDataAxisProperties, so the old auto scale flag it
        // copied has no effect on XY plots.
        dataAxis.setAutomaticScale( true );
        plot.setDataAxis( dataAxis );

        //set marker size
        plot.setSizeCoefficient( ChartUtils.getShapeSizeCoefficient( oldChart.getMarkerSize() ) );
        // The size coefficient is set before the plot is handed to the chart.
        chart.setPlot( plot );
    }

    /**
     * Stock conversion uses the shared properties, the stock dataset, and both axis helpers. There
     * is no item label position or percent range, since convertStandardProperties is not called.
     */
    private static void convertStockProperties( OldChart oldChart, Chart2 chart, StockPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        setStockDataset( oldChart, chart, plot );
        GroupAxis categoryAxis = plot.getCategoryAxis();
        setGroupAxisProperties( oldChart, categoryAxis );
        plot.setCategoryAxis( categoryAxis );

        ContinuousNumberAxis dataAxis = plot.getDataAxis();
        setDataAxisProperties( oldChart, dataAxis );
        plot.setDataAxis( dataAxis );
        chart.setPlot( plot );
    }

    /**
     * Gantt conversion uses the shared properties, the Gantt dataset, setGroupAxisProperties for
     * the category axis and setDateAxisProperties for the date axis.
     */
    private static void convertGanttProperties( OldChart oldChart, Chart2 chart, GanttPlot plot )
    {
        convertAbstractProperties( oldChart, plot );
        setGanttDataset( oldChart, chart, plot );

        GroupAxis categoryAxis = plot.getCategoryAxis();
        setGroupAxisProperties( oldChart, categoryAxis );
        plot.setCategoryAxis( categoryAxis );

        ContinuousDateAxis dataAxis = plot.getDataAxis();
        setDateAxisProperties( oldChart, dataAxis );
        plot.setDataAxis( dataAxis );
        // Gantt bars are drawn fully opaque, which overrides any transparency set by the shared
        // conversion.
        plot.setForegroundAlpha( 1 );
        chart.setPlot( plot );
    }

    /**
     * Copies sort, group name customization, section printing, specified order and by-summary
     * order from the old group to the new one, then remaps a by-summary sort to the new dataset.
     * It is called right after each category or series group is set, so the dataset already holds
     * its data fields.
     */
    private static void copyGroupProperties( Group oldGroup, Group group, Engine engine, BaseDataset dataset )
    {
        // Sort is copied first and may be reset to 0 twice below: for sort 3 or 4 without order
        // data, and by findCorrectSummaryField when no dataset field matches.
        group.setSort( oldGroup.getSort() );
        // Name customization 1 copies a database field and 2 a formula; any other value resets the
        // new group to 0.
        if( oldGroup.getCustomizeGroupNameField() == 1 )
        {
            group.setCustomizeGroupNameField( 1 );
            group.setGroupNameDbField( oldGroup.getGroupNameDbField() );
        }
        else if( oldGroup.getCustomizeGroupNameField() == 2 )
        {
            group.setCustomizeGroupNameField( 2 );
            FormulaField formulaField = oldGroup.getGroupNameFormula();
            if( formulaField == null )
            {
                group.setGroupNameFormula( null );
            }
            else
            {
                // The name formula is registered again as a new formula field in this engine's
                // renderer, so the new group gets its own field.
                formulaField = Utils.getRenderer( engine ).getFields()
                        .addFormulaField( "group name", formulaField.getFormula(), 3 );
                group.setGroupNameFormula( formulaField );
            }
        }
        else
        {
            group.setCustomizeGroupNameField( 0 );
        }

        // The section printing setting is copied whatever the name customization was.
        group.setSectionWillBePrinted( oldGroup.getSectionWillBePrinted() );
        // The specified order is set directly, while the by-summary order goes through copy()
        // before being set. Either is skipped when the old group has none.
        if( oldGroup.getSpecifiedOrder() != null )
        {
            group.setSpecifiedOrder( oldGroup.getSpecifiedOrder() );
        }
        if( oldGroup.getBySummaryOrder() != null )
        {
            group.setBySummaryOrder( oldGroup.getBySummaryOrder().copy() );
        }
        // Sort 3 or 4 with no specified order and no by-summary order has nothing to sort on, so
        // the group reverts to sort 0.
        if( ( oldGroup.getSort() == 3 || oldGroup.getSort() == 4 )
            && oldGroup.getSpecifiedOrder() == null && oldGroup.getBySummaryOrder() == null )
        {
            //the sort order has no data, fall back to the default sort
            group.setSort( 0 );
        }

        //try to find correct summary fields in datasets
        findCorrectSummaryField( group, dataset );
    }

    /**
     * Helper function to scan data fields from dataset to find correct fields to summarize on in specified order.
     *
     * @param newGroup
     *            where data should be updated
     * @param dataset
     *            scanning dataset
     */
    private static void findCorrectSummaryField( Group newGroup, BaseDataset dataset )
    {
        // Only sort 4 is remapped. Sort 3 with a specified order, or any other sort, returns
        // unchanged.
        BySummaryOrder bySummaryOrder;
        // Only sort 4 with a by-summary order refers to a summary field. That field must be
        // remapped to the matching field in the new dataset.
        if( newGroup.getSort() != 4 || newGroup.getBySummaryOrder() == null )
        {
            //nothing to change
            return;
        }
        bySummaryOrder = newGroup.getBySummaryOrder();
        //only first 1 field matters
        SummaryField field = bySummaryOrder.getSummaryField( 0 );
        // The first data field that compareSummaryFields reports as equal is used; later matches
        // are ignored.
        SummaryField newField = null;
        if( field != null )
        {
            for( Object dataField : dataset.getDataFields() )
            {
                if( compareSummaryFields( field, (SummaryField)dataField ) )
                {
                    newField = (SummaryField)dataField;
                    break;
                }
            }
            // The old first field is removed before the matching dataset field is added.
            if( newField != null )
            {
                //replace field
                bySummaryOrder.removeSummaryField( 0 );
                bySummaryOrder.addSummaryField( newField );
            }
        }
        // If no data field matches, or the order holds no first field, the by-summary order is
        // dropped. The group then reverts to sort 0 so it never points at a field outside the
        // dataset.
        if( newField == null )
        {
            //no matching field, drop the summary order
            newGroup.setBySummaryOrder( null );
            newGroup.setSort( 0 );
        }
    }

    /**
     * Compares members of summary fields
     *
     * @param field1
     *            first field
     * @param field2
     *            second field
     * @return true if they equal
     */
    public static boolean compareSummaryFields( SummaryField field1, SummaryField field2 )
    {
        // Operation, both fields by name, the Nth value when a second field exists, and the
        // percent flag must all match. The first difference returns false.
        if( field1.getSummaryOperation() != field2.getSummaryOperation() )
        {
            return false;
        }
        if( !compareFields( field1.getField(), field2.getField() ) )
        {
            return false;
        }
        if( !compareFields( field1.getField2nd(), field2.getField2nd() ) )
        {
            return false;
        }
        // The Nth value is only compared when a second field exists.
        if( field1.getField2nd() != null && field1.getSummaryNth() != field2.getSummaryNth() )
        {
            return false;
        }
        if( field1.getShowPercentVal() != field2.getShowPercentVal() )
        {
            return false;
        }
        return true;
    }

    /**
     * Fields are matched by name only, so two distinct Field objects with the same name count as
     * equal.
     */
    private static boolean compareFields( Field field1, Field field2 )
    {
        // Two null fields count as equal. Otherwise both must be non-null and have equal names.
        if( field1 != null )
        {
            if( field2 == null )
            {
                return false;
            }
            else if( !field1.getName().equals( field2.getName() ) )
            {
                return false;
            }
        }
        else
        {
            if( field2 != null )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts text properties to number format pattern
     *
     * @param properties
     *            chart format properties
     * @param locale
     *            locale for number format
     * @return pattern
     */
    private static String convertValuePropertiesToNumberPattern( ValueProperties properties, Locale locale )
    {
        // Builds a DecimalFormat pattern, either from the locale for type 2 or from the separator,
        // leading zero, decimals, currency and negative settings. In the second case a positive
        // and a negative subpattern are joined by ';'.
        StringBuilder result = new StringBuilder();
        // Format type 2 derives its pattern from the locale. Without a currency symbol it uses the
        // integer pattern plus the given decimal places. With a currency symbol it uses the
        // locale's currency pattern and ignores the decimal places.
        if( properties.getNumberFormatType() == 2 )
        {
            if( properties.getCurrencySymbolType() == 0 )
            {
                // The cast to DecimalFormat is needed to call toPattern on the locale's integer
                // format.
                result
                        .append( ( (DecimalFormat)NumberFormat.getIntegerInstance( locale ) )
                                .toPattern() );
                // For example 3 decimal places append ".000" to the locale's integer pattern; 0 or
                // fewer add nothing.
                if( properties.getNDecimalPlaces() > 0 )
                {
                    result.append( '.' );
                    for( int i = 0; i < properties.getNDecimalPlaces(); i++ )
                    {
                        result.append( '0' );
                    }
                }
            }
            else
            {
                result.append( ( (DecimalFormat)NumberFormat.getCurrencyInstance( locale ) ).toPattern() );
            }
        }
        else
        {
            // For example, a thousands separator with a leading zero and 2 decimals gives
            // "#,##0.00". Negative type 1 then turns this into "#,##0.00;-#,##0.00".
            if( properties.getUseThousandsSeparator() )
            {
                // The leading zero flag turns the last integer digit from '#' into '0', for
                // example "#,##0" instead of "#,###".
                if( properties.getUseLeadingZero() )
                {
                    result.append( "#,##0" );
                }
                else
                {
                    result.append( "#,###" );
                }
            }
            else
            {
                if( properties.getUseLeadingZero() )
                {
                    result.append( "###0" );
                }
                else
                {
                    result.append( "####" );
                }
            }
            // Decimal places add one '0' each after a dot; for example 2 turns "###0" into
            // "###0.00".
            if( properties.getNDecimalPlaces() > 0 )
            {
                result.append( '.' );
                for( int i = 0; i < properties.getNDecimalPlaces(); i++ )
                {
                    result.append( '0' );
                }
            }
            // Without a currency symbol only the negative type shapes the result. Type 0 repeats
            // the positive form, for example "#,##0.00;#,##0.00". A type outside 0 to 3 returns
            // the positive pattern alone.
            if( properties.getCurrencySymbolType() == 0 )
            {
                StringBuilder positive = null;
                switch( properties.getNegativeType() )
                {
                    case 0:
                        positive = result;
                        result = new StringBuilder();
                        result.append( positive ).append( ';' ).append( positive );
                        break;
                    case 1:
                        // -1234.56
                        positive = result;
                        result = new StringBuilder();
                        result.append( positive ).append( ';' ).append( '-' ).append( positive );
                        break;
                    case 2:
                        // 1234.56-
                        positive = result;
                        result = new StringBuilder();
                        result.append( positive ).append( ';' ).append( positive ).append( '-' );
                        break;
                    case 3:
                        // (1234.56)
                        positive = result;
                        result = new StringBuilder();
                        // For example "#,##0.00" becomes "#,##0.00;(#,##0.00)".
                        result.append( positive ).append( ';' ).append( '(' ).append( positive ).append( ')' );
                        break;
                }
            }
            else
            {
                // With a currency symbol, the symbol and separator are placed by currency
                // position, and each negative type handles its own set of positions. A negative
                // type outside 0 to 3 returns the number pattern with no symbol at all.
                StringBuilder positive = null;
                StringBuilder negative = null;
                switch( properties.getNegativeType() )
                {
                    case 0:
                        // Currency positions 0 and 1 put the symbol in front of the number; any
                        // other position puts it after.
                        if( properties.getCurrencyPosition() != 0 && properties.getCurrencyPosition() != 1 )
                        {
                            positive = new StringBuilder();
                            positive.append( result ).append( properties.getCurrencySeparator() ).append(
                                    properties.getCurrencySymbol() );
                        }
                        else
                        {
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                        }
                        // For example symbol "$", separator " " and position 2 give "#,##0.00
                        // $;#,##0.00 $".
                        result = new StringBuilder();
                        result.append( positive ).append( ';' ).append( positive );
                        break;
                    case 1:
                        // Position 0 puts the minus after the symbol and position 1 before it.
                        // Positions 2 and 3 put it before the number, with the symbol at the end.
                        // Any other position leaves the pattern without symbol or negative part.
                        if( properties.getCurrencyPosition() == 0 )
                        {
                            // $-1234.56
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                            negative = new StringBuilder();
                            negative.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            negative.append( '-' ).append( result );
                            // Here the positive builder becomes the result, so the subpattern
                            // separator and the negative form are appended to it in place.
                            result = positive;
                            result.append( ';' ).append( negative );
                        }
                        if( properties.getCurrencyPosition() == 1 )
                        {
                            // -$1234.56
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( '-' ).append( positive );
                        }
                        // Here the symbol is appended to result itself before that builder becomes
                        // the positive half.
                        if( properties.getCurrencyPosition() == 2 || properties.getCurrencyPosition() == 3 )
                        {
                            // -1234.56$
                            result.append( properties.getCurrencySeparator() ).append( properties.getCurrencySymbol() );
                            positive = result;
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( '-' ).append( positive );
                        }
                        break;
                    case 2:
                        // Positions 0 and 1 give the same pattern for this negative type, for
                        // example "$ #,##0.00;$ #,##0.00-" with symbol "$" and separator " ".
                        if( properties.getCurrencyPosition() == 0 || properties.getCurrencyPosition() == 1 )
                        {
                            // $1234.56-
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( positive ).append( '-' );
                        }
                        // Positions 3 and 2 differ only in where the minus sign goes relative to
                        // the symbol: position 3 puts it after the symbol, position 2 puts it
                        // before.
                        if( properties.getCurrencyPosition() == 3 )
                        {
                            // 1234.56$-
                            result.append( properties.getCurrencySeparator() ).append( properties.getCurrencySymbol() );
                            positive = result;
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( positive ).append( '-' );
                        }
                        if( properties.getCurrencyPosition() == 2 )
                        {
                            // 1234.56-$
                            positive = new StringBuilder();
                            positive.append( result ).append( properties.getCurrencySeparator() ).append(
                                    properties.getCurrencySymbol() );
                            negative = new StringBuilder();
                            negative.append( result ).append( '-' ).append( properties.getCurrencySeparator() ).append(
                                    properties.getCurrencySymbol() );
                            result = positive;
                            result.append( ';' ).append( negative );
                        }
                        break;
                    case 3:
                        // Only positions 0 to 3 are handled. Position 0 puts the symbol outside
                        // the parentheses and position 1 inside, for example "$ (#,##0.00)"
                        // against "($ #,##0.00)" in the negative half.
                        if( properties.getCurrencyPosition() == 1 )
                        {
                            // ($1234.56)
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( '(' ).append( positive ).append( ')' );
                        }
                        if( properties.getCurrencyPosition() == 3 )
                        {
                            // (1234.56$)
                            result.append( properties.getCurrencySeparator() ).append( properties.getCurrencySymbol() );
                            positive = result;
                            result = new StringBuilder();
                            result.append( positive ).append( ';' ).append( '(' ).append( positive ).append( ')' );
                        }
                        if( properties.getCurrencyPosition() == 0 )
                        {
                            // $(1234.56)
                            positive = new StringBuilder();
                            positive.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            positive.append( result );
                            negative = new StringBuilder();
                            negative.append( properties.getCurrencySymbol() ).append( properties.getCurrencySeparator() );
                            negative.append( '(' ).append( result ).append( ')' );
                            result = positive;
                            result.append( ';' ).append( negative );
                        }
                        if( properties.getCurrencyPosition() == 2 )
                        {
                            // (1234.56)$
                            positive = new StringBuilder();
                            positive.append( result ).append( properties.getCurrencySeparator() ).append(
                                    properties.getCurrencySymbol() );
                            negative = new StringBuilder();
                            negative.append( '(' ).append( result ).append( ')' ).append(
                                    properties.getCurrencySeparator() ).append( properties.getCurrencySymbol() );
                            result = positive;
                            result.append( ';' ).append( negative );
                        }
                        break;
                }
            }
        }
        // Only getFormatProperties calls this, for format type 8, and it sets the returned pattern
        // on a PatternNumberFormat.
        return result.toString();
    }
}
