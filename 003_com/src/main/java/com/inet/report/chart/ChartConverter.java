/*
 * Converts a legacy ChartElement into a Chart2 element, either in place inside its section or onto
 * a Chart2 the caller supplies. convertChartToChart2 copies the shared element properties, legend
 * and titles, then maps the numeric chart style to a plot style and hands that plot to one
 * configure method per plot family. Each configure method runs in the same order: common plot
 * settings, then axes where the family has them, then the dataset, then family-specific settings,
 * and last chart.setPlot. The dataset builders turn the element's summary fields and X sources
 * into dataset fields and category or series groups. copyGroupSettings and adjustBySummaryOrder
 * carry group sorting over, and buildNumberPattern turns value properties into a DecimalFormat
 * pattern for custom number formats.
 */
package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.Chart2;
import com.inet.report.ChartElement;
import com.inet.report.ChartUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.SummaryField;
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
import java.util.List;
import java.util.Locale;

/**
 * Stateless helper with only static members; the one static constant is shared by all conversions,
 * so concurrent calls share no mutable state of their own.
 */
public class ChartConverter {

    /**
     * Bar margin percent applied to every bar plot in configureBarPlot, whatever the element's own
     * bar settings are; 0.1 is handed to setBarMarginPercent unchanged.
     */
    private static final double DEFAULT_BAR_MARGIN = 0.1;

    /**
     * Replaces chartElement in its section with a new Chart2 at the same position and size. The
     * new chart is created with BAR2D only as a starting style, because convertChartToChart2 later
     * installs the plot that matches the element's real style.
     */
    public static void replaceChart( ChartElement chartElement ) {
        // The parent must be a Section, or the cast throws ClassCastException; with no parent at
        // all the method returns before anything is added or removed.
        Section section = (Section)chartElement.getParent();
        if( section == null ) {
            return;
        }
        // The Chart2 is added before the old element is removed, so the conversion below can still
        // read every property from the element that is still attached.
        Chart2 chart2 =
            section.addChart2( BarStyle.BAR2D, chartElement.getX(), chartElement.getY(), chartElement.getWidth(),
                chartElement.getHeight() );
        convertChartToChart2( chartElement, chart2 );
        // Removal happens only after the conversion completes; if the conversion throws, the old
        // element stays in the section next to the new chart.
        section.remove( chartElement );
    }

    /**
     * Copies everything from chartElement onto chart, which must already exist, for example one
     * created by replaceChart. The element is only read, never changed. The style switch at the
     * end decides which configure method runs, and that method calls chart.setPlot, so the chart
     * gets exactly one plot per call.
     */
    public static void convertChartToChart2( ChartElement chartElement, Chart2 chart ) {
        // common element properties
        chart.setSuppress( chartElement.isSuppress() );
        chart.setSuppressFormula( chartElement.getSuppressFormula() );
        chart.setSuppressIfDuplicated( chartElement.isSuppressIfDuplicated() );
        chart.setSuppressIfDuplicatedFormula( chartElement.getSuppressIfDuplicatedFormula() );
        chart.setToolTipsText( chartElement.getToolTipsText() );
        chart.setToolTipsTextFormula( chartElement.getToolTipsTextFormula() );
        chart.setLeftLineStyle( chartElement.getLeftLineStyle() );
        chart.setLeftLineStyleFormula( chartElement.getLeftLineStyleFormula() );
        chart.setTopLineStyle( chartElement.getTopLineStyle() );
        chart.setTopLineStyleFormula( chartElement.getTopLineStyleFormula() );
        chart.setRightLineStyle( chartElement.getRightLineStyle() );
        chart.setRightLineStyleFormula( chartElement.getRightLineStyleFormula() );
        chart.setBottomLineStyle( chartElement.getBottomLineStyle() );
        chart.setBottomLineStyleFormula( chartElement.getBottomLineStyleFormula() );
        chart.setForeColor( chartElement.getForeColor() );
        chart.setForeColorFormula( chartElement.getForeColorFormula() );
        chart.setBackColor( chartElement.getBackColor() );
        chart.setBackColorFormula( chartElement.getBackColorFormula() );
        chart.setDropShadow( chartElement.isDropShadow() );
        chart.setDropShadowFormula( chartElement.getDropShadowFormula() );
        chart.setHyperlinkUrl( chartElement.getHyperlinkUrl() );
        chart.setHyperlinkUrlFormula( chartElement.getHyperlinkUrlFormula() );

        // Data direction.
        if( chartElement.isHorizontal() ) {
            // Orientation is passed as a string that names the constant, not as an enum value;
            // every non-horizontal element gets the vertical string.
            chart.setPlotOrientation( "PlotOrientation.HORIZONTAL" );
        } else {
            chart.setPlotOrientation( "PlotOrientation.VERTICAL" );
        }

        // Legend Properties

        Legend legend = new Legend();

        // The placement stays NONE unless the legend is shown, so a hidden legend still gets a
        // Legend object, just one placed nowhere.
        LegendPlacement placement = null;

        placement = LegendPlacement.NONE;

        if( chartElement.isShowLegend() ) {
            // Legacy placement codes collapse onto three sides: 0 and 3 go right, 1 and 2 go
            // bottom, 4 goes left, and any other code also goes right. For example, code 2 ends up
            // as BOTTOM.
            switch( chartElement.getLegendPlacement() ) {
                case 0:
                case 3:
                    placement = LegendPlacement.RIGHT;
                    break;
                case 1:
                case 2:
                    placement = LegendPlacement.BOTTOM;
                    break;
                case 4:
                    placement = LegendPlacement.LEFT;
                    break;
                default:
                    placement = LegendPlacement.RIGHT;
            }

            // legend font.
            Font iconFont = chartElement.getLegendFont();
            if( iconFont != null ) {
                legend.setLegendFont( iconFont );
            }

            // legend font color.
            int legendColor = chartElement.getFontColor( 10447 );
            // A font color of -1 is treated as unset and leaves the legend's default color. Font
            // and color are copied only when the legend is shown.
            if( legendColor != -1 ) {
                legend.setLegendColor( legendColor );
            }
        }

        // The placement and the legend are set even when no legend is shown, so that NONE reaches
        // the chart.
        legend.setLegendPlacement( placement );
        chart.setLegend( legend );

        // Main Title Properties.
        ChartTitle title = chart.getHeaderTitle();
        // The main title text is always copied. When auto text is on, the same text is also stored
        // as the auto title text, so the chart has it whichever mode it shows.
        title.setTitle( chartElement.getTitle() );
        title.setShowAutoTitle( chartElement.isChartTitleAutoText() );
        if( chartElement.isChartTitleAutoText() ) {
            title.setAutoTitleText( chartElement.getTitle() );
        }

        // main title font.
        Font font = chartElement.getTitleFont();
        if( font != null ) {
            title.setFont( font );
        }

        // main title font color.
        int titleColor = chartElement.getFontColor( 10440 );
        if( titleColor != -1 ) {
            title.setColor( titleColor );
        }
        // The title object is read from the chart, changed and written back. The explicit set
        // keeps the change even if the getter hands out a detached object.
        chart.setHeaderTitle( title );

        // Subtitle Properties.
        ChartTitle subtitle = chart.getSubtitle();
        // The subtitle differs from the main title and the footnote: its text is copied only when
        // auto text is off, and no auto title text is set.
        subtitle.setShowAutoTitle( chartElement.isSubtitleAutoText() );
        if( !chartElement.isSubtitleAutoText() ) {
            subtitle.setTitle( chartElement.getSubtitle() );
        }

        // subtitle font.
        font = chartElement.getSubtitleFont();
        if( font != null ) {
            subtitle.setFont( font );
        }

        // subtitle font color.
        int subtitleColor = chartElement.getFontColor( 10441 );
        if( subtitleColor != -1 ) {
            subtitle.setColor( subtitleColor );
        }
        chart.setSubtitle( subtitle );

        // Footnote Properties.
        ChartTitle footnote = chart.getFootnote();
        // The footnote follows the same pattern as the main title: the text is always copied, and
        // it is stored as auto text as well when auto text is on.
        footnote.setTitle( chartElement.getFootnote() );
        footnote.setShowAutoTitle( chartElement.isFooterAutoText() );
        if( chartElement.isFooterAutoText() ) {
            footnote.setAutoTitleText( chartElement.getFootnote() );
        }

        // footnote font.
        font = chartElement.getFootnoteFont();
        if( font != null ) {
            footnote.setFont( font );
        }

        // footnote font color.
        int footnoteColor = chartElement.getFontColor( 10442 );
        if( footnoteColor != -1 ) {
            footnote.setColor( footnoteColor );
        }
        chart.setFootnote( footnote );

        // Create an instance of the Plot class and associate it to the Chart2 instance.

        switch( chartElement.getStyle() ) {
            // Unknown style codes fall back to a plain 2D bar plot, the same result as code 0, so
            // every element ends up with some plot.
            default: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR2D.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            // Codes 0 to 5 map one to one onto the six bar styles: 2D plain, stacked and percent,
            // then 3D plain, stacked and percent.
            case 0: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR2D.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            case 1: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR2D_STACKED.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            case 2: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR2D_PERCENT.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            case 3: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR3D.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            case 4: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR3D_STACKED.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            case 5: {
                BarPlot barPlot = (BarPlot)BarStyle.BAR3D_PERCENT.getDefaultPlot();
                configureBarPlot( chartElement, chart, barPlot );
                break;
            }
            // Two codes share the 3D pie. For any pie, configurePiePlot skips
            // configureStandardAxes because pie plots have no axes.
            case 40:
            case 799: {
                PieStyle pieStyle = PieStyle.PIE3D;
                PiePlot piePlot = (PiePlot)pieStyle.getDefaultPlot();
                configurePiePlot( chartElement, chart, piePlot );
                break;
            }
            case 1064: {
                PieStyle pieStyle = PieStyle.RING3D;
                PiePlot piePlot = (PiePlot)pieStyle.getDefaultPlot();
                configurePiePlot( chartElement, chart, piePlot );
                break;
            }
            case 798: {
                PieStyle pieStyle = PieStyle.PIE2D;
                PiePlot piePlot = (PiePlot)pieStyle.getDefaultPlot();
                configurePiePlot( chartElement, chart, piePlot );
                break;
            }
            case 1063:
            case 1065:
            case 1066: {
                PieStyle pieStyle = PieStyle.RING2D;
                PiePlot piePlot = (PiePlot)pieStyle.getDefaultPlot();
                configurePiePlot( chartElement, chart, piePlot );
                break;
            }
            // Multiple pies still go through configurePiePlot, since MultiplePiePlot is passed
            // where a PiePlot is expected; populateDataset then gives them a StandardDataset
            // instead of a PieDataset.
            case 800:
            case 801: {
                MultiplePieStyle pieStyle = MultiplePieStyle.PIE3D_MULTIPLE;
                MultiplePiePlot piePlot = (MultiplePiePlot)pieStyle.getDefaultPlot();
                configurePiePlot( chartElement, chart, piePlot );
                break;
            }
            case 266: {
                LineStyle lineStyle = LineStyle.LINE;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            case 267: {
                LineStyle lineStyle = LineStyle.LINE_STACKED;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            case 268: {
                LineStyle lineStyle = LineStyle.LINE_PERCENT;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            case 269: {
                LineStyle lineStyle = LineStyle.LINE_MARKER;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            case 270: {
                LineStyle lineStyle = LineStyle.LINE_MARKER_STACKED;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            case 271: {
                LineStyle lineStyle = LineStyle.LINE_MARKER_PERCENT;
                LinePlot linePlot = (LinePlot)lineStyle.getDefaultPlot();
                configureLinePlot( chartElement, chart, linePlot );
                break;
            }
            // Area styles cover stacked and percent variants in 2D and 3D only; no code here
            // produces a plain area plot.
            case 532: {
                AreaStyle areaStyle = AreaStyle.AREA2D_STACKED;
                AreaPlot areaPlot = (AreaPlot)areaStyle.getDefaultPlot();
                configureAreaPlot( chartElement, chart, areaPlot );
                break;
            }
            case 533: {
                AreaStyle areaStyle = AreaStyle.AREA2D_PERCENT;
                AreaPlot areaPlot = (AreaPlot)areaStyle.getDefaultPlot();
                configureAreaPlot( chartElement, chart, areaPlot );
                break;
            }
            case 534: {
                AreaStyle areaStyle = AreaStyle.AREA3D_STACKED;
                AreaPlot areaPlot = (AreaPlot)areaStyle.getDefaultPlot();
                configureAreaPlot( chartElement, chart, areaPlot );
                break;
            }
            case 535: {
                AreaStyle areaStyle = AreaStyle.AREA3D_PERCENT;
                AreaPlot areaPlot = (AreaPlot)areaStyle.getDefaultPlot();
                configureAreaPlot( chartElement, chart, areaPlot );
                break;
            }
            // Scatter and bubble both use configureXYPlot; the bubble style additionally needs a
            // size field, which populateXYDataset fills in when it is missing.
            case 1862: {
                XYStyle xyStyle = XYStyle.SCATTER;
                XYPlot xyPlot = (XYPlot)xyStyle.getDefaultPlot();
                configureXYPlot( chartElement, chart, xyPlot );
                break;
            }
            case 2394: {
                XYStyle xyStyle = XYStyle.BUBBLE;
                XYPlot xyPlot = (XYPlot)xyStyle.getDefaultPlot();
                configureXYPlot( chartElement, chart, xyPlot );
                break;
            }
            case 2128: {
                PolarStyle polarStyle = PolarStyle.POLAR;
                PolarPlot polarPlot = (PolarPlot)polarStyle.getDefaultPlot();
                configurePolarPlot( chartElement, chart, polarPlot );
                break;
            }
            case 2129: {
                PolarStyle polarStyle = PolarStyle.POLAR_STACKED;
                PolarPlot polarPlot = (PolarPlot)polarStyle.getDefaultPlot();
                configurePolarPlot( chartElement, chart, polarPlot );
                break;
            }
            // Gantt plots get a date data axis and a dataset whose start and end fields use a
            // fixed summary operation; see populateGanttDataset.
            case 3458: {
                GanttStyle ganttStyle = GanttStyle.GANTT;
                GanttPlot ganttPlot = (GanttPlot)ganttStyle.getDefaultPlot();
                configureGanttPlot( chartElement, chart, ganttPlot );
                break;
            }
            // Style 2660 always yields the high-low stock style, whatever the number of summary
            // fields.
            case 2660: {
                StockStyle stockStyle = StockStyle.STOCK_HIGH_LOW;
                StockPlot stockPlot = (StockPlot)stockStyle.getDefaultPlot();
                configureStockPlot( chartElement, chart, stockPlot );
                break;
            }
            case 2661: {
                StockStyle stockStyle;
                // with fewer than four summary fields only a high low chart can be filled
                if( chartElement.getSummaryFieldCount() < 4 ) {
                    stockStyle = StockStyle.STOCK_HIGH_LOW;
                } else {
                    stockStyle = StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE;
                }
                StockPlot stockPlot = (StockPlot)stockStyle.getDefaultPlot();
                configureStockPlot( chartElement, chart, stockPlot );
                break;
            }
            // Codes 1331 onward and 5000 to 5002 map to Chart3D styles, and each of them runs
            // configureChart3DPlot with its standard axes and extra series axis.
            case 1331: {
                Chart3DStyle chart3DStyle = Chart3DStyle.PYRAMID;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 1332: {
                Chart3DStyle chart3DStyle = Chart3DStyle.OCTAGON;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 1333: {
                Chart3DStyle chart3DStyle = Chart3DStyle.CUTCORNER;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            // Codes 160 and 1330 both map to the Chart3D bar style, not to BarStyle.BAR3D, which
            // code 3 selects.
            case 160:
            case 1330: {
                Chart3DStyle chart3DStyle = Chart3DStyle.BAR;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 1596: {
                Chart3DStyle chart3DStyle = Chart3DStyle.SURFACE;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 1597: {
                Chart3DStyle chart3DStyle = Chart3DStyle.SURFACE_SOLID;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 1598: {
                Chart3DStyle chart3DStyle = Chart3DStyle.SURFACE_HONEYCOMB;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 5000: {
                Chart3DStyle chart3DStyle = Chart3DStyle.AREA_CONNECTED_SERIES;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 5001: {
                Chart3DStyle chart3DStyle = Chart3DStyle.AREA_CONNECTED_GROUPS;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
            case 5002: {
                Chart3DStyle chart3DStyle = Chart3DStyle.FLOATING_CUBES;
                Chart3DPlot chart3DPlot = (Chart3DPlot)chart3DStyle.getDefaultPlot();
                configureChart3DPlot( chartElement, chart, chart3DPlot );
                break;
            }
        }
    }

    /**
     * Applies the settings every plot family shares: color sequence, color formula, transparency,
     * label and value visibility, marker shape and size, and the item label number format. Each
     * configure method calls it first, so later family-specific calls may override what it sets,
     * as configureGanttPlot does with the foreground alpha.
     */
    private static void applyCommonPlotSettings( ChartElement chartElement, AbstractPlot plot ) {
        // --common stuff--
        // colors
        if( chartElement.isCustomizeColors() ) {
            // Custom colors are stored as ints and converted one by one with RDC.toJavaColor into
            // the Color array the plot expects.
            int[] dynamicColors = chartElement.getCustomColors();

            // A null or empty custom color array leaves the plot's default sequence in place
            // instead of installing an empty one.
            if( dynamicColors != null && dynamicColors.length != 0 ) {
                Color[] colors = new Color[dynamicColors.length];
                for( int i = 0; i < dynamicColors.length; i++ )
                    colors[i] = RDC.toJavaColor( dynamicColors[i] );
                plot.setColorSequence( colors );
            }
        }
        // Runs after the custom colors, so black-and-white mode wins when both flags are set.
        if( chartElement.isUseBlackWhite() ) {
            plot.setColorSequence( (Color[])DChartUtilities.getDefaultBlackAndWhiteColorSequence() );
        }
        // The color formula and the same-colors-for-same-groups flag are copied in any case,
        // independent of the two color sequence branches above.
        plot.setColorFormula( chartElement.getColorFormula() );
        plot.setSameColorsForSameGroups( chartElement.isUseSameXColors() );
        // The alpha depends on the plot style: bar styles get 0.75, XY styles 0.65 and all others
        // 0.5. For example, a transparent pie plot is drawn at alpha 0.5. Without the flag the
        // plot keeps its default alpha.
        if( chartElement.isUseTransparency() ) {
            float alpha = 0.5f;
            ChartStyle style = plot.getStyle();
            if( style instanceof BarStyle ) {
                alpha = 0.75f;
            } else if( style instanceof XYStyle ) {
                alpha = 0.65f;
            }
            plot.setForegroundAlpha( alpha );
        }

        // labels and marks
        plot.setShowLabel( chartElement.getDataPoints() == 1 );
        // Data points mode 1 shows labels only; modes 2 and 3 show values. Mode 2 also turns on
        // cumulative values in configureStandardAxes, and configurePiePlot turns both on for mode
        // 3.
        plot.setShowValue( chartElement.getDataPoints() == 2
            || chartElement.getDataPoints() == 3 );

        // lines (markers)
        ItemShape itemShape = new ItemShape();
        // Only legacy marker shapes 1, 4, 5 and 8 are translated, to shape types 1 to 4; any other
        // code leaves the new ItemShape's default shape type.
        switch( chartElement.getMarkerShape() ) {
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
        // The marker size is converted by ChartUtils.toShapeSize, and the same marker size feeds
        // the XY size coefficient in configureXYPlot.
        itemShape.setShapeSize( ChartUtils.toShapeSize( chartElement.getMarkerSize() ) );
        plot.setItemShape( itemShape );

        // custom number format
        ChartFormat format =
            createNumberFormat( chartElement.getDataPointsFormat(), chartElement.getDataPointsFormatElement(),
                chartElement );
        // The item label format comes from the data points format and may be null, because
        // createNumberFormat returns null for format 13.
        plot.setItemLabelFormat( format );
    }

    /**
     * Sets up the category and data axes shared by bar, line, area, polar and Chart3D plots, plus
     * cumulative values and the item label position. Each axis is read from the plot, adjusted and
     * written back.
     */
    private static void configureStandardAxes( ChartElement chartElement, StandardPlot plot ) {
        // --common stuff--
        plot.setShowCumulativeValues( chartElement.getDataPoints() == 2 );

        // category axis
        BaseAxis categoryAxis = plot.getCategoryAxis();
        // The category axis gets the group title, the X tick font and color, order, position, grid
        // lines and, for a GroupAxis, label rotation.
        applyBaseAxisSettings( chartElement, categoryAxis );
        plot.setCategoryAxis( categoryAxis );

        // data axis
        DiscreteNumberAxis dataAxis = plot.getDataAxis();
        applyDiscreteNumberAxisSettings( chartElement, dataAxis );
        // The percent check runs after applyDiscreteNumberAxisSettings, so for percent styles the
        // fixed 0 to 1 range replaces any manual minimum and maximum set there.
        int style = chartElement.getStyle();
        if( ChartUtils.isBarPercentStyle( style ) || ChartUtils.isLinePercentStyle( style )
            || ChartUtils.isAreaPercentStyle( style ) ) {
            // percent styles use a fixed range from 0 to 1
            NumberRange range = new NumberRange( 0.0, 1.0 );
            dataAxis.setRange( range );
        }
        // The data axis is written back only after a possible range override, so the plot holds
        // the final range.
        plot.setDataAxis( dataAxis );

        // item label position
        switch( chartElement.getDataPointsPosition() ) {
            // Legacy label positions 0 to 3 become 10 to 13; any other value falls back to 10, the
            // same as position 0.
            case 0:
                plot.setItemLabelPosition( 10 );
                break;
            case 1:
                plot.setItemLabelPosition( 11 );
                break;
            case 2:
                plot.setItemLabelPosition( 12 );
                break;
            case 3:
                plot.setItemLabelPosition( 13 );
                break;
            default:
                plot.setItemLabelPosition( 10 );
        }
    }

    /**
     * Builds the chart number format for a legacy format code in two passes. The first switch
     * picks the format object, and the second sets decimal places and abbreviation on it. Codes 0,
     * 1, 2, 9 and 10 keep the initial FixedNumberFormat(0), codes 3 to 7 and 11 to 12 get another
     * constructor argument, 8 may become a pattern format, 13 yields null, and any other code
     * keeps FixedNumberFormat(0) unchanged.
     */
    private static ChartFormat createNumberFormat( int format, ChartElement.ChartValueElement customNumberFormatElement,
            ChartElement chartElement ) {
        // Default result for every code that the first switch does not list, including unknown
        // codes.
        ChartFormat numberFormat = new FixedNumberFormat( 0 );
        switch( format ) {
            case 3:
            case 4:
            case 11:
            case 12:
                numberFormat = new FixedNumberFormat( 2 );
                break;
            case 5:
            case 6:
            case 7:
                numberFormat = new FixedNumberFormat( 1 );
                break;
            // A custom pattern is built only when a value element exists. Without one, code 8
            // keeps FixedNumberFormat(0), and the second switch never touches code 8.
            case 8:
                if( customNumberFormatElement != null ) {
                    numberFormat = new PatternNumberFormat();
                    try {
                        String pattern =
                            buildNumberPattern( customNumberFormatElement, chartElement.getEngine().getLocale() );
                        ( (PatternNumberFormat)numberFormat ).setPattern( pattern );
                    } catch( Exception ex ) {
                        // empty value was passed or pattern is wrong
                    }
                }
                break;
            // Null is returned for code 13. The second switch has no case for 13, so the casts
            // there never see this null.
            case 13:
                numberFormat = null;
                break;
        }
        // Every code reaching a case here still holds a FixedNumberFormat, so the casts hold.
        // Example: code 4 becomes FixedNumberFormat(2) with 2 decimal places, and code 11 becomes
        // FixedNumberFormat(2) with thousands abbreviation and 0 decimals.
        switch( format ) {
            case 0:
            case 3:
            case 5:
                ( (FixedNumberFormat)numberFormat ).setNumberOfDecimalPlaces( 0 );
                break;
            case 1:
            case 6:
                ( (FixedNumberFormat)numberFormat ).setNumberOfDecimalPlaces( 1 );
                break;
            case 2:
            case 4:
            case 7:
                ( (FixedNumberFormat)numberFormat ).setNumberOfDecimalPlaces( 2 );
                break;
            // Codes 9 and 10 start from FixedNumberFormat(0), and codes 11 and 12 from
            // FixedNumberFormat(2); all four end with 0 decimals and a thousands or millions
            // abbreviation.
            case 9:
            case 11:
                ( (FixedNumberFormat)numberFormat ).setAbbreviation( Abbreviation.ABBREVIATION_THOUSANDS );
                ( (FixedNumberFormat)numberFormat ).setNumberOfDecimalPlaces( 0 );
                break;
            case 10:
            case 12:
                ( (FixedNumberFormat)numberFormat ).setAbbreviation( Abbreviation.ABBREVIATION_MILLIONS );
                ( (FixedNumberFormat)numberFormat ).setNumberOfDecimalPlaces( 0 );
                break;
        }
        // The result is either a FixedNumberFormat, a PatternNumberFormat whose pattern may be
        // unset if building or applying it threw, or null for code 13.
        return numberFormat;
    }

    /**
     * Configures a category-type axis from the element's group title and X axis settings.
     * Standard, stock and Gantt plots use it for their category axis. The title starts as a bold
     * 14 point SansSerif title and is replaced only by settings the element actually carries.
     */
    private static void applyBaseAxisSettings( ChartElement chartElement, BaseAxis axis ) {
        // axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // The group title is always copied, and it is also stored as auto text when auto text is
        // on, the same pattern as the main chart title.
        title.setTitle( chartElement.getGroupTitle() );
        title.setShowAutoTitle( chartElement.isGroupTitleAutoText() );
        if( chartElement.isGroupTitleAutoText() ) {
            title.setAutoTitleText( chartElement.getGroupTitle() );
        }
        Font font = chartElement.getGroupTitleFont();
        if( font != null ) {
            title.setFont( font );
        }
        // A font color of -1 leaves the default; the constructor above already gave the title the
        // color value 0.
        int fontColor = chartElement.getFontColor( 10443 );
        if( fontColor != -1 ) {
            title.setColor( fontColor );
        }
        axis.setTitle( title );

        // labels
        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 );
        // Without an X axis font the tick labels use plain 12 point SansSerif.
        if( chartElement.getXAxisFont() != null ) {
            tickFont = chartElement.getXAxisFont();
        }
        axis.setTickLabelFont( tickFont );

        // Title and tick labels read separate color slots, so they can differ.
        fontColor = chartElement.getFontColor( 10445 );
        if( fontColor != -1 ) {
            axis.setTickLabelColor( fontColor );
        }
        // direction
        axis.setInverseOrder( chartElement.isGroupInReverseOrder() );

        // position
        AxisPosition axisPosition = AxisPosition.NONE;
        // Bottom maps to ON_MIN and top to ON_MAX; top is checked last and wins when both flags
        // are set, and neither flag leaves the axis at NONE.
        if( chartElement.isGroupAxisBottom() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( chartElement.isGroupAxisTop() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axis.setAxisPosition( axisPosition );

        // grid lines
        axis.setGridlinesVisible( chartElement.isShowGroupGridlines() );

        // label rotation
        if( axis instanceof GroupAxis ) {
            // Label fitting stays automatic only when there is no rotation and the width percent
            // is 0 or 100. Otherwise the angle goes from degrees to radians and the percent to a
            // ratio, and labels are held to one line. For example, 45 degrees and 50 percent give
            // about 0.785 radians and a ratio of 0.5.
            if( chartElement.getTextRotationXAxis() == 0
                && ( chartElement.getPercentOfChartWidthForXLabel() == 100 || chartElement
                    .getPercentOfChartWidthForXLabel() == 0 ) ) {
                ( (GroupAxis)axis ).setAutoFitTickLabel( true );
            } else {
                ( (GroupAxis)axis ).setAutoFitTickLabel( false );
                ( (GroupAxis)axis )
                    .setTickLabelRotationAngle( new Double( ( Math.PI * chartElement.getTextRotationXAxis() ) / 180d ) );

                // set the width ratio to be between 0 and 1.
                ( (GroupAxis)axis ).setTickLabelWidthRatio( new Float( chartElement.getPercentOfChartWidthForXLabel() / 100f ) );
                ( (GroupAxis)axis ).setTickLabelMaximumLines( 1 );
            }
        }
    }

    /**
     * Configures a numeric value axis from the element's data axis settings: title, tick font and
     * color, number format, order, position, grid lines, step width, divisions and range. XY and
     * stock plots pass a ContinuousNumberAxis here, so the final branch adds auto scale and an
     * optional line marker for them.
     */
    private static void applyDiscreteNumberAxisSettings( ChartElement chartElement, DiscreteNumberAxis axis ) {
        // axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( chartElement.getYAxisTitle() );
        title.setShowAutoTitle( chartElement.isDataTitleAutoText() );
        if( chartElement.isDataTitleAutoText() ) {
            title.setAutoTitleText( chartElement.getYAxisTitle() );
        }
        Font font = chartElement.getDataTitleFont();
        if( font != null ) {
            title.setFont( font );
        }
        // The data title and the data tick labels use their own color slots; -1 keeps the default
        // for each of them.
        int fontColor = chartElement.getFontColor( 10444 );
        if( fontColor != -1 ) {
            title.setColor( fontColor );
        }
        axis.setTitle( title );

        // labels
        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( chartElement.getYAxisFont() != null ) {
            tickFont = chartElement.getYAxisFont();
        }
        axis.setTickLabelFont( tickFont );

        fontColor = chartElement.getFontColor( 10446 );
        if( fontColor != -1 ) {
            axis.setTickLabelColor( fontColor );
        }

        // number format
        ChartFormat format =
            createNumberFormat( chartElement.getNumberFormat(), chartElement.getCustomNumberFormatElement(),
                chartElement );
        // The tick format may be null when the number format code is 13, the same as item labels
        // in applyCommonPlotSettings.
        axis.setTickLabelFormat( format );

        // direction
        axis.setInverseOrder( chartElement.isDescendingDataAxis() );

        // position
        AxisPosition axisPosition = AxisPosition.NONE;
        // On horizontal charts left and right are swapped: left means ON_MAX and right ON_MIN. The
        // right flag is checked last in both branches, so it wins when both are set.
        if( chartElement.isHorizontal() ) {
            if( chartElement.isDataAxisLeft() ) {
                axisPosition = AxisPosition.ON_MAX;
            }
            if( chartElement.isDataAxisRight() ) {
                axisPosition = AxisPosition.ON_MIN;
            }
        } else {
            if( chartElement.isDataAxisLeft() ) {
                axisPosition = AxisPosition.ON_MIN;
            }
            if( chartElement.isDataAxisRight() ) {
                axisPosition = AxisPosition.ON_MAX;
            }
        }
        axis.setAxisPosition( axisPosition );

        // grid lines
        axis.setGridlinesVisible( chartElement.isShowDataGridlines() );

        // step width
        if( chartElement.isUseDataAxisStepWidth() ) {
            // The step width is applied only when the element asks for it, otherwise the axis
            // keeps its own stepping.
            axis.setStepWidth( new Double( chartElement.getYStepWidth() ) );
        }

        // number of divisions
        if( chartElement.isNodManual() ) {
            // In manual mode a non-positive division count is passed as null rather than as 0 or a
            // negative number; for example, 0 divisions means null is set.
            Integer nParts = null;
            if( chartElement.getNumberOfDivisions() > 0 ) {
                nParts = chartElement.getNumberOfDivisions();
            }
            axis.setNumberOfDivisions( nParts );
        }

        // auto range
        if( chartElement.isAutoRange() ) {
            // In auto range mode the stored minimum and maximum are ignored. Percent styles later
            // replace the range with 0 to 1 in configureStandardAxes in either case.
            axis.getRange().setAutoRange( true );
        } else {
            // Auto range is switched off before the bounds are set, so the bounds are used as
            // given, upper first and then lower.
            axis.getRange().setAutoRange( false );
            axis.getRange().setUpperBound( new Double( chartElement.getDataValuesMax() ) );
            axis.getRange().setLowerBound( new Double( chartElement.getDataValuesMin() ) );
        }

        // Auto scale and the adapted line apply only to continuous number axes; discrete axes of
        // standard plots skip both.
        if( axis instanceof ContinuousNumberAxis ) {
            // auto scale
            ( (ContinuousNumberAxis)axis ).setAutomaticScale( chartElement.isAutoScale() );

            // adapted line
            if( chartElement.isDrawAdaptedLine() ) {
                // The adapted line becomes one LineMarker at the element's configured value and is
                // added on top of any markers the axis already has.
                LineMarker marker = new LineMarker();
                marker.setValue( chartElement.getAdaptedLineAt() );
                ( (ContinuousNumberAxis)axis ).addMarker( marker );
            }
        }
    }

    /**
     * Date-axis version of the data axis setup used for Gantt plots. It copies the same title and
     * tick settings as applyDiscreteNumberAxisSettings, but has no horizontal swap of left and
     * right, no grid lines, range, step or divisions, and always sets a null tick format.
     */
    private static void applyContinuousDateAxisSettings( ChartElement chartElement, ContinuousDateAxis axis ) {
        // axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( chartElement.getYAxisTitle() );
        title.setShowAutoTitle( chartElement.isDataTitleAutoText() );
        if( chartElement.isDataTitleAutoText() ) {
            title.setAutoTitleText( chartElement.getYAxisTitle() );
        }
        Font font = chartElement.getDataTitleFont();
        if( font != null ) {
            title.setFont( font );
        }
        int fontColor = chartElement.getFontColor( 10444 );
        if( fontColor != -1 ) {
            title.setColor( fontColor );
        }
        axis.setTitle( title );

        // labels
        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( chartElement.getYAxisFont() != null ) {
            tickFont = chartElement.getYAxisFont();
        }
        axis.setTickLabelFont( tickFont );

        fontColor = chartElement.getFontColor( 10446 );
        if( fontColor != -1 ) {
            axis.setTickLabelColor( fontColor );
        }
        // number format
        axis.setTickLabelFormat( null );

        // direction
        axis.setInverseOrder( chartElement.isDescendingDataAxis() );

        // position
        AxisPosition axisPosition = AxisPosition.NONE;
        // Left maps to ON_MIN and right to ON_MAX, with right winning when both are set, whatever
        // the chart orientation.
        if( chartElement.isDataAxisLeft() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( chartElement.isDataAxisRight() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axis.setAxisPosition( axisPosition );
    }

    /**
     * Builds the dataset for bar, line, area, polar, Chart3D and pie plots and attaches it to the
     * plot. The dataset class depends on the data type, the first summary field's chart field
     * select and the number of category sources. When no case matches, a null dataset is set on
     * the plot; an IllegalArgumentException is logged and leaves the plot without the new dataset.
     */
    private static void populateDataset( ChartElement chartElement, Chart2 chart, AbstractPlot plot ) {
        // --common stuff--
        // create the dataset
        BaseDataset baseDataset = null;
        // Only IllegalArgumentException is caught here; other runtime exceptions go up to
        // convertChartToChart2 and its caller.
        try {
            // For data type 44 the category count is the number of X sources; data type 43
            // overrides it below from the double group flag.
            int nCategorySources = chartElement.getXSourceCount();
            // Starts at -1 so that data types other than 44 and 43 skip building and end with a
            // null dataset.
            int nDataSources = -1;
            // Type 44 has one data field per summary field; with zero summary fields the count is
            // 0 and no dataset is built either.
            if( chartElement.getDataType() == 44 ) {
                nDataSources = chartElement.getSummaryFieldCount();
            } else if( chartElement.getDataType() == 43 ) {
                // Type 43 always yields exactly one data field, read from the summary field stored
                // as X source 0, and one or two category groups.
                nDataSources = 1;
                if( chartElement.isDoubleGroup() ) {
                    nCategorySources = 2;
                } else {
                    nCategorySources = 1;
                }
            }
            // Any positive count enters dataset building, so nDataSources is at least 1 in the
            // loops below.
            if( nDataSources > 0 ) {
                // Type 43 has no summary field to ask, so it always takes the group path (select
                // 2); type 44 reads the select from summary field 0 only, and the other fields
                // must agree with it.
                int select = 2;
                if( chartElement.getDataType() == 44 ) {
                    select = chartElement.getSummaryField( 0 ).getChartFieldSelect();
                }
                // Select 0 and 1 need no groups, while select 2 builds group datasets; any other
                // select value leaves baseDataset null.
                switch( select ) {
                    // One data field is added per summary field, in order, and the percent flag is
                    // copied onto the data field with the same index right after it is added.
                    case 0:
                        baseDataset = new ForAllRecordsDataset( chart );
                        for( int i = 0; i < nDataSources; i++ ) {
                            SummaryField field = chartElement.getSummaryField( i );
                            ( (ForAllRecordsDataset)baseDataset ).addDataField( field.getSummaryOperation(),
                                field.getField(), field.getField2nd(), field.getSummaryNth() );
                            ( (ForAllRecordsDataset)baseDataset ).getDataField( i )
                                .setShowPercentVal( field.getShowPercentVal() );
                        }
                        break;
                    // Same as select 0, but with a dataset per record.
                    case 1:
                        baseDataset = new ForEachRecordDataset( chart );
                        for( int i = 0; i < nDataSources; i++ ) {
                            SummaryField field = chartElement.getSummaryField( i );
                            ( (ForEachRecordDataset)baseDataset ).addDataField( field.getSummaryOperation(),
                                field.getField(), field.getField2nd(), field.getSummaryNth() );
                            ( (ForEachRecordDataset)baseDataset ).getDataField( i )
                                .setShowPercentVal( field.getShowPercentVal() );
                        }
                        // A bar plot with a single data field colors its items by category instead
                        // of by series, since one series would otherwise draw every bar in one
                        // color. The same rule follows in the one-group case.
                        if( plot.getStyle() instanceof BarStyle && nDataSources == 1 ) {
                            plot.setColorBySeries( false );
                        }
                        break;
                    // The category source count chooses one group or two groups; a count other
                    // than 1 or 2 leaves baseDataset null.
                    case 2:
                        switch( nCategorySources ) {
                            case 1:
                                baseDataset = new OneGroupDataset( chart );
                                for( int i = 0; i < nDataSources; i++ ) {
                                    SummaryField field;
                                    // Type 43 reads its summary field from the X source list, type
                                    // 44 from the summary field list. For type 43, nDataSources is
                                    // 1, so only index 0 is read.
                                    if( chartElement.getDataType() == 43 ) {
                                        field = (SummaryField)chartElement.getXSource( i );
                                    } else {
                                        field = chartElement.getSummaryField( i );
                                    }

                                    ( (OneGroupDataset)baseDataset ).addDataField( field.getSummaryOperation(),
                                        field.getField(), field.getField2nd(), field.getSummaryNth() );
                                    ( (OneGroupDataset)baseDataset ).getDataField( i )
                                        .setShowPercentVal( field.getShowPercentVal() );
                                }
                                // Type 43 takes the category group from the summary field's own
                                // group and copies that group's settings. Type 44 uses X source 0
                                // and the element's group 0.
                                if( chartElement.getDataType() == 43 ) {
                                    Group grp = ( (SummaryField)chartElement.getXSource( 0 ) ).getGroup();
                                    ( (OneGroupDataset)baseDataset ).setCategoryGroup( grp.getField() );
                                    copyGroupSettings( grp, ( (OneGroupDataset)baseDataset ).getCategoryGroup(), chart
                                        .getEngine(), baseDataset );
                                } else {
                                    ( (OneGroupDataset)baseDataset )
                                        .setCategoryGroup( chartElement.getXSource( 0 ) );
                                    // The group is read back from the dataset after it is set, so
                                    // copyGroupSettings writes onto the dataset's own group
                                    // object.
                                    Group grp = ( (OneGroupDataset)baseDataset ).getCategoryGroup();
                                    copyGroupSettings( chartElement.getGroup( 0 ), grp, chart.getEngine(),
                                        baseDataset );
                                }
                                if( plot.getStyle() instanceof BarStyle && nDataSources == 1 ) {
                                    plot.setColorBySeries( false );
                                }
                                break;
                            // With two groups a single pie still gets a one-group dataset, while
                            // every other plot gets a two-group dataset. Only the first summary
                            // field is used in both.
                            case 2:
                                // single pies use a dataset with one group
                                if( plot instanceof PiePlot && !( plot instanceof MultiplePiePlot ) ) {
                                    baseDataset = new OneGroupDataset( chart );
                                } else {
                                    baseDataset = new TwoGroupsDataset( chart );
                                }
                                // With two groups just one data field is taken; for type 44,
                                // summary fields after index 0 are ignored here.
                                SummaryField field;
                                if( chartElement.getDataType() == 43 ) {
                                    field = (SummaryField)chartElement.getXSource( 0 );
                                } else {
                                    field = chartElement.getSummaryField( 0 );
                                }
                                // Single-pie path: for type 44 the second X source and group 1
                                // form the category, so the pie shows the inner group. Type 43
                                // uses the summary field's own group.
                                if( baseDataset instanceof OneGroupDataset ) {
                                    ( (OneGroupDataset)baseDataset ).addDataField( field.getSummaryOperation(),
                                        field.getField(), field.getField2nd(), field.getSummaryNth() );
                                    ( (OneGroupDataset)baseDataset ).getDataField( 0 ).setShowPercentVal(
                                        field.getShowPercentVal() );

                                    // Type 43 sets the category from the summary field's group,
                                    // the same as in the one-group case above.
                                    if( chartElement.getDataType() == 43 ) {
                                        Group grp =
                                            ( (SummaryField)chartElement.getXSource( 0 ) ).getGroup();
                                        ( (OneGroupDataset)baseDataset ).setCategoryGroup( grp.getField() );
                                        copyGroupSettings( grp, ( (OneGroupDataset)baseDataset ).getCategoryGroup(),
                                            chart.getEngine(), baseDataset );
                                    } else {
                                        ( (OneGroupDataset)baseDataset ).setCategoryGroup( chartElement.getXSource( 1 ) );
                                        Group grp = ( (OneGroupDataset)baseDataset ).getCategoryGroup();
                                        copyGroupSettings( chartElement.getGroup( 1 ), grp, chart.getEngine(), baseDataset );
                                    }
                                } else {
                                    ( (TwoGroupsDataset)baseDataset ).setDataField( field.getSummaryOperation(),
                                        field.getField(), field.getField2nd(), field.getSummaryNth() );
                                    ( (TwoGroupsDataset)baseDataset ).getDataField().setShowPercentVal(
                                        field.getShowPercentVal() );

                                    // Type 43 knows only the series group from its summary field;
                                    // the category group is looked up from it in the engine.
                                    if( chartElement.getDataType() == 43 ) {
                                        Group seriesGrp =
                                            ( (SummaryField)chartElement.getXSource( 0 ) ).getGroup();
                                        Group categoryGrp;
                                        try {
                                            // If no category group is found, or setting it throws,
                                            // the catch below rebuilds a one-group dataset with
                                            // the series group as category and drops the
                                            // TwoGroupsDataset.
                                            categoryGrp = ChartUtils.findCategoryGroup( seriesGrp, chartElement.getEngine() );

                                            ( (TwoGroupsDataset)baseDataset ).setCategoryGroup( categoryGrp.getField() );
                                            copyGroupSettings( categoryGrp, ( (TwoGroupsDataset)baseDataset )
                                                .getCategoryGroup(), chart.getEngine(), baseDataset );
                                            ( (TwoGroupsDataset)baseDataset ).setSeriesGroup( seriesGrp.getField() );
                                            copyGroupSettings( seriesGrp, ( (TwoGroupsDataset)baseDataset )
                                                .getSeriesGroup(), chart.getEngine(), baseDataset );
                                        } catch( Exception ex ) {
                                            // fall back to a dataset with one group
                                            baseDataset = new OneGroupDataset( chart );
                                            ( (OneGroupDataset)baseDataset ).addDataField( field.getSummaryOperation(),
                                                field.getField(), field.getField2nd(), field.getSummaryNth() );
                                            ( (OneGroupDataset)baseDataset ).getDataField( 0 ).setShowPercentVal(
                                                field.getShowPercentVal() );

                                            ( (OneGroupDataset)baseDataset ).setCategoryGroup( seriesGrp.getField() );
                                            copyGroupSettings( seriesGrp, ( (OneGroupDataset)baseDataset )
                                                .getCategoryGroup(), chart.getEngine(), baseDataset );
                                        }
                                    } else {
                                        ( (TwoGroupsDataset)baseDataset )
                                            .setCategoryGroup( chartElement.getXSource( 0 ) );
                                        // Type 44 takes the category from X source 0 and group 0,
                                        // and the series from X source 1 and group 1.
                                        Group grp = ( (TwoGroupsDataset)baseDataset ).getCategoryGroup();
                                        copyGroupSettings( chartElement.getGroup( 0 ), grp, chart
                                            .getEngine(), baseDataset );

                                        ( (TwoGroupsDataset)baseDataset ).setSeriesGroup( chartElement.getXSource( 1 ) );
                                        grp = ( (TwoGroupsDataset)baseDataset ).getSeriesGroup();
                                        copyGroupSettings( chartElement.getGroup( 1 ), grp, chart.getEngine(),
                                            baseDataset );
                                    }
                                }
                                break;
                        }
                        break;
                }
            }

            // StandardPlot is tested first, and MultiplePiePlot before PiePlot, so a multiple pie
            // gets a StandardDataset and only a single pie gets a PieDataset. A null dataset is
            // passed through unchanged.
            if( plot instanceof StandardPlot ) {
                ( (StandardPlot)plot ).setDataset( (StandardDataset)baseDataset );
            } else if( plot instanceof MultiplePiePlot ) {
                ( (MultiplePiePlot)plot ).setDataset( (StandardDataset)baseDataset );
            } else if( plot instanceof PiePlot ) {
                ( (PiePlot)plot ).setDataset( (PieDataset)baseDataset );
            }
        } catch( IllegalArgumentException ex ) {
            // The localized message is logged first and then the exception itself; the conversion
            // then goes on with the plot's remaining settings.
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the dataset for scatter and bubble plots. Summary fields fill the X, Y and size slots
     * in that order, and fields after the third are ignored. When Y, or the size of a bubble, is
     * still missing, a default field fills it. The dataset is set on the plot even when it stays
     * null.
     */
    private static void populateXYDataset( ChartElement chartElement, Chart2 chart, XYPlot plot ) {
        XYDataset dataset = null;
        try {
            int nCategorySources = chartElement.getXSourceCount();
            int nDataSources = chartElement.getSummaryFieldCount();
            if( nDataSources > 0 ) {
                // Select 0 means all records, 1 means each record and 2 means one group. The
                // select is taken from summary field 0 only.
                switch( chartElement.getSummaryField( 0 ).getChartFieldSelect() ) {
                    case 0:
                        dataset = new XYForAllRecordsDataset( chart );
                        break;
                    case 1:
                        dataset = new XYForEachRecordDataset( chart );
                        break;
                    case 2:
                        dataset = new XYOneGroupDataset( chart );
                        break;
                }
                // Each summary field fills the first free slot. For example, two summary fields
                // give X and Y, and a bubble plot then gets its size from the fallback below.
                for( int i = 0; i < nDataSources; i++ ) {
                    SummaryField field = chartElement.getSummaryField( i );
                    if( ( (XYForAllRecordsDataset)dataset ).getXField() == null ) {
                        ( (XYForAllRecordsDataset)dataset ).setXField( field.getSummaryOperation(), field.getField(),
                            field.getField2nd(), field.getSummaryNth() );
                        ( (XYForAllRecordsDataset)dataset ).getXField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( ( (XYForAllRecordsDataset)dataset ).getYField() == null ) {
                        ( (XYForAllRecordsDataset)dataset ).setYField( field.getSummaryOperation(), field.getField(),
                            field.getField2nd(), field.getSummaryNth() );
                        ( (XYForAllRecordsDataset)dataset ).getYField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( ( (XYForAllRecordsDataset)dataset ).getSizeField() == null ) {
                        ( (XYForAllRecordsDataset)dataset ).setSizeField( field.getSummaryOperation(), field.getField(),
                            field.getField2nd(), field.getSummaryNth() );
                        ( (XYForAllRecordsDataset)dataset ).getSizeField().setShowPercentVal( field.getShowPercentVal() );
                    }
                }
                // Only the one-group variant needs a category group. With two X sources the second
                // source and group 1 are used, with one source the first source and group 0; with
                // any other count no group is set.
                if( dataset instanceof XYOneGroupDataset ) {
                    XYOneGroupDataset newGroupDataset = (XYOneGroupDataset)dataset;
                    switch( nCategorySources ) {
                        case 2:
                            newGroupDataset.setCategoryGroup( chartElement.getXSource( 1 ) );
                            Group grp = newGroupDataset.getCategoryGroup();
                            copyGroupSettings( chartElement.getGroup( 1 ), grp, chart.getEngine(), dataset );
                            break;
                        case 1:
                            newGroupDataset.setCategoryGroup( chartElement.getXSource( 0 ) );
                            grp = newGroupDataset.getCategoryGroup();
                            copyGroupSettings( chartElement.getGroup( 0 ), grp, chart.getEngine(), dataset );
                            break;
                    }
                }
            }
            // Without summary fields the dataset is null and nothing is filled.
            if( dataset != null && ( dataset.getYField() == null
                || ( ( plot.getStyle().equals( XYStyle.BUBBLE ) ) && ( dataset.getSizeField() == null ) ) ) ) {
                // fill the missing values with a default field
                int operation = 0;
                // The default field is X source 0 if present, else the field behind summary field
                // 0; without either, the missing slots stay empty.
                Field field = null;
                if( nCategorySources > 0 && chartElement.getXSource( 0 ) != null ) {
                    field = chartElement.getXSource( 0 );
                } else if( nDataSources > 0 && chartElement.getSummaryField( 0 ) != null ) {
                    field = chartElement.getSummaryField( 0 ).getField();
                }
                if( field != null ) {
                    // Value types 6 and 7 keep operation 0, and every other value type gets
                    // operation 6; the same field is then used for each missing slot.
                    if( field.getValueType() != 6 && field.getValueType() != 7 ) {
                        operation = 6;
                    }
                    if( dataset.getYField() == null ) {
                        dataset.setYField( operation, field, null, 0 );
                    }
                    // The size slot is filled only for bubble plots; scatter plots never get a
                    // size field from the fallback.
                    if( ( plot.getStyle().equals( XYStyle.BUBBLE ) ) && ( dataset.getSizeField() == null ) ) {
                        dataset.setSizeField( operation, field, null, 0 );
                    }
                }
            }
            // A null dataset is set as well when no summary field exists, so the plot ends up
            // without data rather than keeping its default dataset.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the dataset for stock plots. Summary fields fill the low, high, open and close slots
     * in that order, and fields after the fourth are ignored. Missing slots required by the style
     * are then filled from a default field, and the result is set on the plot.
     */
    private static void populateStockDataset( ChartElement chartElement, Chart2 chart, StockPlot plot ) {
        StockDataset dataset = null;
        try {
            int nCategorySources = chartElement.getXSourceCount();
            int nDataSources = chartElement.getSummaryFieldCount();
            if( nDataSources > 0 ) {
                // Same mapping as for XY plots: select 0 means all records, 1 each record and 2
                // one group; the select is read from summary field 0.
                switch( chartElement.getSummaryField( 0 ).getChartFieldSelect() ) {
                    case 0:
                        dataset = new StockForAllRecordsDataset( chart );
                        break;
                    case 1:
                        dataset = new StockForEachRecordDataset( chart );
                        break;
                    case 2:
                        dataset = new StockOneGroupDataset( chart );
                        break;
                }
                // Each summary field takes the first empty slot. For example, two summary fields
                // under the high-low style give low and high, and no fallback is needed.
                for( int i = 0; i < nDataSources; i++ ) {
                    SummaryField field = chartElement.getSummaryField( i );
                    if( ( (StockForAllRecordsDataset)dataset ).getLowField() == null ) {
                        ( (StockForAllRecordsDataset)dataset ).setLowField( field.getSummaryOperation(),
                            field.getField(), field.getField2nd(), field.getSummaryNth() );
                        ( (StockForAllRecordsDataset)dataset ).getLowField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( ( (StockForAllRecordsDataset)dataset ).getHighField() == null ) {
                        ( (StockForAllRecordsDataset)dataset ).setHighField( field.getSummaryOperation(),
                            field.getField(), field.getField2nd(), field.getSummaryNth() );
                        ( (StockForAllRecordsDataset)dataset ).getHighField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( ( (StockForAllRecordsDataset)dataset ).getOpenField() == null ) {
                        ( (StockForAllRecordsDataset)dataset ).setOpenField( field.getSummaryOperation(),
                            field.getField(), field.getField2nd(), field.getSummaryNth() );
                        ( (StockForAllRecordsDataset)dataset ).getOpenField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( ( (StockForAllRecordsDataset)dataset ).getCloseField() == null ) {
                        ( (StockForAllRecordsDataset)dataset ).setCloseField( field.getSummaryOperation(),
                            field.getField(), field.getField2nd(), field.getSummaryNth() );
                        ( (StockForAllRecordsDataset)dataset ).getCloseField().setShowPercentVal( field.getShowPercentVal() );
                    }
                }
                // The category group is set only for the one-group dataset. Two X sources use the
                // second source and group 1, and one source uses the first source and group 0.
                if( dataset instanceof StockOneGroupDataset ) {
                    StockOneGroupDataset newGroupDataset = (StockOneGroupDataset)dataset;
                    switch( nCategorySources ) {
                        case 2:
                            newGroupDataset.setCategoryGroup( chartElement.getXSource( 1 ) );
                            Group grp = newGroupDataset.getCategoryGroup();
                            copyGroupSettings( chartElement.getGroup( 1 ), grp, chart.getEngine(), dataset );
                            break;
                        case 1:
                            newGroupDataset.setCategoryGroup( chartElement.getXSource( 0 ) );
                            grp = newGroupDataset.getCategoryGroup();
                            copyGroupSettings( chartElement.getGroup( 0 ), grp, chart.getEngine(), dataset );
                            break;
                    }
                }
            }

            // A missing high value triggers the fallback, but the low slot is never filled here.
            // Without summary fields the dataset is null and nothing is filled.
            if( dataset != null && ( dataset.getHighField() == null
                || ( ( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) && ( ( dataset.getOpenField() == null ) || ( dataset
                    .getCloseField() == null ) ) ) ) ) {
                // fill the missing values with a default field
                int operation = 0;
                Field field = null;
                // The default field is chosen as for XY plots: X source 0 first, then the field of
                // summary field 0.
                if( nCategorySources > 0 && chartElement.getXSource( 0 ) != null ) {
                    field = chartElement.getXSource( 0 );
                } else if( nDataSources > 0 && chartElement.getSummaryField( 0 ) != null ) {
                    field = chartElement.getSummaryField( 0 ).getField();
                }
                if( field != null ) {
                    // As for XY plots, value types 6 and 7 keep operation 0 and other types get
                    // operation 6.
                    if( field.getValueType() != 6 && field.getValueType() != 7 ) {
                        operation = 6;
                    }
                    // The high field is reset even when it was already filled, because the
                    // fallback also runs when only open or close is missing in the open-close
                    // style.
                    dataset.setHighField( operation, field, null, 0 );
                    if( ( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) ) {
                        if( dataset.getOpenField() == null ) {
                            dataset.setOpenField( operation, field, null, 0 );
                        }
                        if( dataset.getCloseField() == null ) {
                            dataset.setCloseField( operation, field, null, 0 );
                        }
                    }
                }
            }
            // Set on the plot even when null, for example when the element has no summary fields.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Builds the dataset for Gantt plots. Summary fields fill start, end and progress in that
     * order. Start and end always use summary operation 20, while progress keeps the field's own
     * operation. With one group the category comes from X source 0, and with two groups the series
     * comes from X source 1.
     */
    private static void populateGanttDataset( ChartElement chartElement, Chart2 chart, GanttPlot plot ) {
        GanttForEachRecordDataset dataset = null;
        try {
            int nCategorySources = chartElement.getXSourceCount();
            int nDataSources = chartElement.getSummaryFieldCount();
            if( nDataSources > 0 ) {
                // Select 0 and 1 both give the per-record dataset. Select 2 gives a two-group or
                // one-group dataset by category count, and any other count leaves it null.
                switch( chartElement.getSummaryField( 0 ).getChartFieldSelect() ) {
                    case 0:
                    case 1:
                        dataset = new GanttForEachRecordDataset( chart );
                        break;
                    case 2:
                        switch( nCategorySources ) {
                            case 2:
                                dataset = new GanttTwoGroupsDataset( chart );
                                break;
                            case 1:
                                dataset = new GanttOneGroupDataset( chart );
                                break;
                        }
                        break;
                }
                // Field slots are filled in order, so the first summary field becomes start and
                // the second becomes end; fields after the third are ignored.
                for( int i = 0; i < nDataSources; i++ ) {
                    SummaryField field = chartElement.getSummaryField( i );
                    if( dataset.getStartField() == null ) {
                        // Start and end take operation 20 regardless of the summary field's own
                        // operation; only the field, second field, nth value and percent flag are
                        // copied from it.
                        dataset.setStartField( 20, field.getField(), field.getField2nd(),
                            field.getSummaryNth() );
                        dataset.getStartField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( dataset.getEndField() == null ) {
                        dataset.setEndField( 20, field.getField(), field.getField2nd(),
                            field.getSummaryNth() );
                        dataset.getEndField().setShowPercentVal( field.getShowPercentVal() );
                    } else if( dataset.getProgressField() == null ) {
                        // The progress slot is the only one that keeps the summary field's own
                        // operation.
                        dataset.setProgressField( field.getSummaryOperation(), field.getField(), field.getField2nd(),
                            field.getSummaryNth() );
                        dataset.getProgressField().setShowPercentVal( field.getShowPercentVal() );
                    }
                }
                // The category group is set only for a group dataset with at least one X source.
                // The cast to GanttTwoGroupsDataset below depends on the two-source case having
                // created that class in the switch above.
                if( dataset instanceof GanttOneGroupDataset && nCategorySources > 0 ) {
                    GanttOneGroupDataset newGroupDataset = (GanttOneGroupDataset)dataset;
                    newGroupDataset.setCategoryGroup( chartElement.getXSource( 0 ) );
                    Group grp = newGroupDataset.getCategoryGroup();
                    copyGroupSettings( chartElement.getGroup( 0 ), grp, chart.getEngine(), dataset );
                    // The series group is added only when two X sources exist. It uses X source 1
                    // and group 1, matching the dataset class chosen for that count.
                    if( nCategorySources == 2 ) {
                        GanttTwoGroupsDataset newGroupDataset1 = (GanttTwoGroupsDataset)dataset;
                        newGroupDataset1.setSeriesGroup( chartElement.getXSource( 1 ) );
                        grp = newGroupDataset1.getSeriesGroup();
                        copyGroupSettings( chartElement.getGroup( 1 ), grp, chart.getEngine(), dataset );
                    }
                }
            }
            // Set even when null, for example when a group select came with no X sources.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( ex );
        }
    }

    /**
     * Bar plots run the full standard sequence: common settings, both standard axes, the dataset,
     * and then the fixed bar margin. The dataset comes after the axes, so axis ranges are already
     * set when data is attached.
     */
    private static void configureBarPlot( ChartElement chartElement, Chart2 chart, BarPlot barPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, barPlot );

        // axes
        configureStandardAxes( chartElement, barPlot );

        // dataset
        populateDataset( chartElement, chart, barPlot );

        // --specific settings--
        // size
        barPlot.setBarMarginPercent( DEFAULT_BAR_MARGIN );
        // The plot is set on the chart only after it is fully configured; every configure method
        // ends this way.
        chart.setPlot( barPlot );
    }

    /**
     * Area plots follow the bar sequence and always draw an outline.
     */
    private static void configureAreaPlot( ChartElement chartElement, Chart2 chart, AreaPlot areaPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, areaPlot );

        // axes
        configureStandardAxes( chartElement, areaPlot );

        // dataset
        populateDataset( chartElement, chart, areaPlot );

        // --specific settings--
        // drawing curve
        areaPlot.setDrawOutline( true );
        chart.setPlot( areaPlot );
    }

    /**
     * Line plots follow the bar sequence. Out-of-scale values are either not drawn or drawn at the
     * maximum, and connected lines follow the element's flag.
     */
    private static void configureLinePlot( ChartElement chartElement, Chart2 chart, LinePlot linePlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, linePlot );

        // axes
        configureStandardAxes( chartElement, linePlot );

        // dataset
        populateDataset( chartElement, chart, linePlot );

        // --specific settings--
        // drawOutOfScale property
        DrawOutOfScale drawOutOfScale = DrawOutOfScale.DO_NOT_DRAW;
        // The element's flag gives only two results: DRAW_ON_MAX when set, DO_NOT_DRAW otherwise.
        if( chartElement.isDrawOutOfScale() ) {
            drawOutOfScale = DrawOutOfScale.DRAW_ON_MAX;
        }
        linePlot.setDrawOutOfScale( drawOutOfScale );

        // connect values
        linePlot.setDrawConnectedLines( chartElement.isDrawConnectedLine() );
        chart.setPlot( linePlot );
    }

    /**
     * Configures single and multiple pie plots. There are no axes: common settings and the dataset
     * come first, then the legend layout, label visibility, the label format, and the font, color
     * and gap of the item labels.
     */
    private static void configurePiePlot( ChartElement chartElement, Chart2 chart, PiePlot piePlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, piePlot );

        // dataset
        populateDataset( chartElement, chart, piePlot );

        // --specific settings--
        // legend layout
        PieLegendLayout layout = PieLegendLayout.SHOW_LABEL;
        // Pie legend codes 0, 1 and 2 add percentage, amount, or both to the label; any other
        // code, including 3, shows the label only.
        switch( chartElement.getPieLegend() ) {
            case 0:
                layout = PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE;
                break;
            case 1:
                layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT;
                break;
            case 2:
                layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
                break;
        }
        piePlot.setLegendLayout( layout );
        // Data points mode 3 shows both labels and values on pies. applyCommonPlotSettings had
        // turned on only values for it.
        if( chartElement.getDataPoints() == 3 ) {
            piePlot.setShowLabel( true );
            piePlot.setShowValue( true );
        }
        // labels
        if( !piePlot.isShowLabel() && !piePlot.isShowValue() && chartElement.getPieLegend() != 3 ) {
            // a report has got no labels for a pie visualisation
            ChartFormat format = null;
            // Only when labels and values are both hidden and the legend code is not 3 does the
            // plot get a fixed format. Code 0 builds FixedNumberFormat(1) and others
            // FixedNumberFormat(0), and both end with 2 decimal places.
            switch( chartElement.getPieLegend() ) {
                case 0:
                    format = new FixedNumberFormat( 1 );
                    break;
                default:
                    format = new FixedNumberFormat( 0 );
                    break;
            }
            ( (FixedNumberFormat)format ).setNumberOfDecimalPlaces( 2 );
            // This replaces the item label format set from the data points format in
            // applyCommonPlotSettings.
            piePlot.setItemLabelFormat( format );
        }
        // Pie item labels reuse the X axis font; it is passed as returned, even when null.
        piePlot.setItemLabelFont( chartElement.getXAxisFont() );

        int fontColor = chartElement.getFontColor( 10445 );
        // As elsewhere, a color of -1 keeps the default item label color.
        if( fontColor != -1 ) {
            piePlot.setItemLabelColor( chartElement.getFontColor( 10445 ) );
        }
        // Fixed gap between a slice and its item label, independent of the element's settings.
        piePlot.setItemLabelGap( 0.02d );

        chart.setPlot( piePlot );
    }

    /**
     * Configures Chart3D plots with the standard axes, then sets the extra series axis and fixed
     * colors and fonts. The category title size is derived from the element height, and the tick
     * colors and fonts set here replace those from configureStandardAxes.
     */
    private static void configureChart3DPlot( ChartElement chartElement, Chart2 chart, Chart3DPlot chart3DPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, chart3DPlot );

        // axes
        configureStandardAxes( chartElement, chart3DPlot );

        // dataset
        populateDataset( chartElement, chart, chart3DPlot );

        // --specific settings--
        // series axis
        BaseAxis seriesAxis = chart3DPlot.getSeriesAxis();
        // The series axis takes its position from the group axis flags, with top winning over
        // bottom, just like the category axis.
        AxisPosition axisPosition = AxisPosition.NONE;
        if( chartElement.isGroupAxisBottom() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( chartElement.isGroupAxisTop() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        seriesAxis.setAxisPosition( axisPosition );
        ChartTitle seriesTitle = seriesAxis.getTitle();
        // The series axis title is cleared and auto text switched off, so no series title is
        // shown.
        seriesTitle.setTitle( "" );
        seriesTitle.setShowAutoTitle( false );
        seriesAxis.setTitle( seriesTitle );
        seriesAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        seriesAxis.setTickLabelColor( 0 );
        chart3DPlot.setSeriesAxis( seriesAxis );

        // data axis
        DiscreteNumberAxis dataAxis = chart3DPlot.getDataAxis();
        // The data axis title color and tick color are set to 0, and its tick font to plain 12
        // point, which replaces the element's data axis font and colors set earlier.
        ChartTitle dataTitle = dataAxis.getTitle();
        dataTitle.setColor( 0 );
        dataAxis.setTitle( dataTitle );
        dataAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        dataAxis.setTickLabelColor( 0 );
        chart3DPlot.setDataAxis( dataAxis );

        // category axis
        BaseAxis groupAxis = chart3DPlot.getCategoryAxis();
        ChartTitle groupTitle = groupAxis.getTitle();
        groupTitle.setColor( 0 );
        // Integer division by 15 and then by 25. For example, a height of 6000 gives 400 and then
        // 16, while 3000 gives 200 and then 8, which is raised to 10 below.
        int fontSize = chartElement.getHeight() / 15 / 25;
        // Lower bound of 10 points for the category title font.
        if( fontSize < 10 ) {
            fontSize = 10;
        }
        Font fontTitle = groupTitle.getFont();
        groupTitle.setFont( new Font( fontTitle.getName(), fontTitle.getStyle(), fontSize ) );
        groupAxis.setTitle( groupTitle );
        Font fontTick = groupAxis.getTickLabelFont();
        groupAxis.setTickLabelFont( new Font( fontTick.getName(), Font.PLAIN, 12 ) );
        // A fixed tick label color replaces the X axis color read in applyBaseAxisSettings.
        groupAxis.setTickLabelColor( 16711680 );
        chart3DPlot.setCategoryAxis( groupAxis );
        chart.setPlot( chart3DPlot );
    }

    /**
     * Polar plots run the standard sequence and then draw the category and data axis lines and
     * grid lines in gray, converted to the report color int with RDC.toCcColor.
     */
    private static void configurePolarPlot( ChartElement chartElement, Chart2 chart, PolarPlot polarPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, polarPlot );

        // axes
        configureStandardAxes( chartElement, polarPlot );

        // dataset
        populateDataset( chartElement, chart, polarPlot );

        // --specific settings--
        int color = RDC.toCcColor( Color.gray );
        // category axis
        BaseAxis categoryAxis = polarPlot.getCategoryAxis();
        // The same converted gray is used for the axis line and the grid lines of both axes.
        categoryAxis.setAxisLineColor( color );
        categoryAxis.setGridlineColor( color );

        // data axis
        BaseAxis dataAxis = polarPlot.getDataAxis();
        dataAxis.setAxisLineColor( color );
        dataAxis.setGridlineColor( color );

        chart.setPlot( polarPlot );
    }

    /**
     * Configures scatter and bubble plots. The group axis is a continuous number axis set up
     * inline from the group title and X axis settings, while the data axis reuses
     * applyDiscreteNumberAxisSettings. Both axes are forced to automatic scale, and the marker
     * size becomes the size coefficient.
     */
    private static void configureXYPlot( ChartElement chartElement, Chart2 chart, XYPlot xyPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, xyPlot );

        // dataset
        populateXYDataset( chartElement, chart, xyPlot );

        // --specific settings--
        // group axis
        ContinuousNumberAxis groupAxis = xyPlot.getCategoryAxis();

        // axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // The group title is copied the same way as in applyBaseAxisSettings, but there is no
        // label rotation, order reversal or width ratio here.
        title.setTitle( chartElement.getGroupTitle() );
        title.setShowAutoTitle( chartElement.isGroupTitleAutoText() );
        if( chartElement.isGroupTitleAutoText() ) {
            title.setAutoTitleText( chartElement.getGroupTitle() );
        }
        Font font = chartElement.getGroupTitleFont();
        if( font != null ) {
            title.setFont( font );
        }
        int fontColor = chartElement.getFontColor( 10443 );
        if( fontColor != -1 ) {
            title.setColor( fontColor );
        }
        groupAxis.setTitle( title );

        // labels
        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( chartElement.getXAxisFont() != null ) {
            tickFont = chartElement.getXAxisFont();
        }
        groupAxis.setTickLabelFont( tickFont );
        fontColor = chartElement.getFontColor( 10445 );
        if( fontColor != -1 ) {
            groupAxis.setTickLabelColor( fontColor );
        }
        // grid lines
        groupAxis.setGridlinesVisible( chartElement.isShowGroupGridlines() );

        // auto scale
        groupAxis.setAutomaticScale( true );

        // position
        AxisPosition axisPosition = AxisPosition.NONE;
        // Top wins over bottom, and no flag leaves the position at NONE.
        if( chartElement.isGroupAxisBottom() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( chartElement.isGroupAxisTop() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        groupAxis.setAxisPosition( axisPosition );
        xyPlot.setCategoryAxis( groupAxis );

        // data axis
        ContinuousNumberAxis dataAxis = xyPlot.getDataAxis();
        // This applies the data axis title, format, position, range and an optional adapted line.
        // The auto scale from the element set there is then replaced on the next call.
        applyDiscreteNumberAxisSettings( chartElement, dataAxis );
        // auto scale
        dataAxis.setAutomaticScale( true );
        // Both XY axes end with automatic scale on, whatever the element's auto scale flag says.
        xyPlot.setDataAxis( dataAxis );

        // scale
        xyPlot.setSizeCoefficient( ChartUtils.toSizeCoefficient( chartElement.getMarkerSize() ) );

        chart.setPlot( xyPlot );
    }

    /**
     * Configures stock plots: common settings, then the stock dataset, then a group category axis
     * and a continuous data axis set through the shared axis helpers.
     */
    private static void configureStockPlot( ChartElement chartElement, Chart2 chart, StockPlot stockPlot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, stockPlot );

        // dataset
        populateStockDataset( chartElement, chart, stockPlot );

        // --specific settings--
        // group axis
        GroupAxis groupAxis = stockPlot.getCategoryAxis();
        applyBaseAxisSettings( chartElement, groupAxis );
        stockPlot.setCategoryAxis( groupAxis );

        // data axis
        ContinuousNumberAxis dataAxis = stockPlot.getDataAxis();
        // The continuous data axis takes the instanceof branch in applyDiscreteNumberAxisSettings,
        // so the element's auto scale and adapted line apply to stock plots.
        applyDiscreteNumberAxisSettings( chartElement, dataAxis );
        stockPlot.setDataAxis( dataAxis );

        chart.setPlot( stockPlot );
    }

    /**
     * Configures Gantt plots: common settings, the Gantt dataset, a group category axis and a date
     * data axis.
     */
    private static void configureGanttPlot( ChartElement chartElement, Chart2 chart, GanttPlot plot ) {
        // --common stuff--
        applyCommonPlotSettings( chartElement, plot );

        // dataset
        populateGanttDataset( chartElement, chart, plot );

        // --specific settings--
        // group axis
        GroupAxis groupAxis = plot.getCategoryAxis();
        applyBaseAxisSettings( chartElement, groupAxis );
        plot.setCategoryAxis( groupAxis );

        // data axis
        ContinuousDateAxis dataAxis = plot.getDataAxis();
        applyContinuousDateAxisSettings( chartElement, dataAxis );
        plot.setDataAxis( dataAxis );
        // The alpha is forced to 1 after applyCommonPlotSettings, so the element's transparency
        // flag has no effect on Gantt plots.
        plot.setForegroundAlpha( 1f );

        chart.setPlot( plot );
    }

    /**
     * Copies sorting and group naming from a report group onto a dataset group, but not the group
     * field, which the caller has already set. Name customizing 1 copies a database field, 2
     * registers the name formula as a new formula field in the main engine, and anything else
     * turns naming off. Sort orders that lack their data fall back to ascending, and
     * adjustBySummaryOrder then rebinds a summary order to the dataset's fields.
     */
    private static void copyGroupSettings( Group sourceGroup, Group targetGroup, Engine engine, BaseDataset dataset ) {
        // copy the group settings except the group field
        targetGroup.setSort( sourceGroup.getSort() );
        // Modes 1 and 2 are copied together with their matching source, field or formula; any
        // other mode is written as 0.
        if( sourceGroup.getCustomizeGroupNameField() == 1 ) {
            targetGroup.setCustomizeGroupNameField( 1 );
            targetGroup.setGroupNameDbField( sourceGroup.getGroupNameDbField() );
        } else if( sourceGroup.getCustomizeGroupNameField() == 2 ) {
            // A null source formula stays null on the target; otherwise a new formula field is
            // created from the formula text.
            targetGroup.setCustomizeGroupNameField( 2 );
            FormulaField formula = sourceGroup.getGroupNameFormula();
            if( formula == null ) {
                targetGroup.setGroupNameFormula( null );
            } else {
                // the group name formula is added as a new formula field to the engine
                String formulaValue = formula.getFormula();
                // Every copied group name formula is added under this same name, so several
                // converted groups each add a formula field with that name.
                String newFormulaName = "group name";
                // The formula field goes into the main engine, not into the engine passed in, so
                // it is registered at top level even when the chart comes from a subreport. The
                // last argument is passed to addFormulaField unchanged.
                formula = EngineUtils.getMainEngine( engine ).getFields().addFormulaField( newFormulaName, formulaValue, 3 );
                targetGroup.setGroupNameFormula( formula );
            }
        } else {
            targetGroup.setCustomizeGroupNameField( 0 );
        }
        // The printing flag and the order data are copied after the sort, and the order data only
        // when non-null, so existing order data on the target is kept otherwise.
        targetGroup.setSectionWillBePrinted( sourceGroup.getSectionWillBePrinted() );
        // The specified order and the summary order are copied independently; both can be set on
        // the target.
        if( sourceGroup.getSpecifiedOrder() != null ) {
            targetGroup.setSpecifiedOrder( sourceGroup.getSpecifiedOrder() );
        }
        if( sourceGroup.getBySummaryOrder() != null ) {
            targetGroup.setBySummaryOrder( sourceGroup.getBySummaryOrder() );
        }
        // a specified or summary sort order without order data falls back to ascending
        if( ( sourceGroup.getSort() == 3 || sourceGroup.getSort() == 4 )
            && sourceGroup.getSpecifiedOrder() == null && sourceGroup.getBySummaryOrder() == null ) {
            // For example, sort 4 with neither specified nor summary order data is reset to 0,
            // which keeps adjustBySummaryOrder from seeing sort 4 without order data.
            targetGroup.setSort( 0 );
        }
        // Runs last, so it sees the final sort value and the summary order copied above.
        adjustBySummaryOrder( targetGroup, dataset );
    }

    /**
     * For a group sorted by summary, replaces the first summary field of its order with the
     * dataset data field at that field's chart source index. When the index is outside the data
     * field list, the summary order is removed and the sort falls back: 2 for a negative index, 0
     * otherwise.
     */
    private static void adjustBySummaryOrder( Group group, BaseDataset dataset ) {
        // bySummary is specified
        if( group.getSort() == 4 && group.getBySummaryOrder() != null ) {
            // adjust order-by-summary for Chart2
            BySummaryOrder bsOrder = group.getBySummaryOrder();
            // Only the first summary field of the order is looked at and replaced.
            SummaryField field = bsOrder.getSummaryField( 0 );
            List list = dataset.getDataFields();
            int count = field.getChartSourceIndex();
            // Example: chart source index 1 with two data fields is in range, so data field 1
            // takes its place; index 5 with two data fields is out of range and leads to sort 0.
            if( field != null && count >= 0 && count < list.size() ) {
                // The dataset's data field replaces the report's field, so the order refers to a
                // value the chart dataset actually computes.
                SummaryField newField = (SummaryField)list.get( field.getChartSourceIndex() );
                bsOrder.removeSummaryField( 0 );
                bsOrder.addSummaryField( newField );
            } else { // something is wrong with <SummaryField>, let's turn off its order

                // Both fallbacks remove the summary order, so sort 4 is never left without one.
                group.setBySummaryOrder( null );

                // A negative index gives sort 2 and an index at or past the end gives sort 0.
                if( count < 0 ) {
                    group.setSort( 2 );
                } else {
                    group.setSort( 0 );
                }

            }
        }
    }

    /**
     * Builds a DecimalFormat pattern string from value properties. One branch copies the locale's
     * integer or currency pattern, and the other builds digits, decimals and a negative subpattern
     * from the flags. Currency symbol and separator are inserted as literal text according to the
     * negative type and currency position. A negative type outside 0 to 3 leaves only the positive
     * part.
     */
    private static String buildNumberPattern( ValueProperties data, Locale locale ) {
        StringBuffer result = new StringBuffer();
        // When this flag is false the locale's own patterns are used. When it is true the pattern
        // is assembled from the thousands, leading zero, decimal, negative and currency settings
        // below.
        if( !data.getUseSystemDefaultFormat() ) {
            if( data.getCurrencySymbolType() == 0 ) {
                // The integer pattern from the locale has no decimals, so the configured decimal
                // places are appended to it afterward.
                DecimalFormat nf = (DecimalFormat)NumberFormat.getIntegerInstance( locale );
                result.append( nf.toPattern() );
                // Each decimal place adds one '0'; for example, 2 places turn a pattern P into
                // P.00.
                if( data.getNDecimalPlaces() > 0 ) {
                    result.append( '.' );
                    for( int j = 0; j < data.getNDecimalPlaces(); ++j ) {
                        result.append( '0' );
                    }
                }
            } else {
                // With a currency type the locale's currency pattern is used as is, and the
                // decimal place setting is not applied.
                DecimalFormat nf = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
                result.append( nf.toPattern() );
            }
        } else {
            // The four digit prefixes are: with a thousands separator, "#,##0" or "#,###"; without
            // one, "###0" or "####". In each pair the first keeps a leading zero.
            if( data.getUseThousandsSeparator() ) {
                if( data.getUseLeadingZero() ) {
                    result.append( "#,##0" );
                } else {
                    result.append( "#,###" );
                }
            } else {
                if( data.getUseLeadingZero() ) {
                    result.append( "###0" );
                } else {
                    result.append( "####" );
                }
            }

            // Example: thousands separator, leading zero and 2 decimals give "#,##0.00" before the
            // negative part is added.
            if( data.getNDecimalPlaces() > 0 ) {
                result.append( '.' );
                for( int j = 0; j < data.getNDecimalPlaces(); ++j ) {
                    result.append( '0' );
                }
            }

            // Without a currency symbol only the negative subpattern is appended; a negative type
            // outside 0 to 3 leaves no subpattern.
            if( data.getCurrencySymbolType() == 0 ) {
                StringBuffer buf2 = null;

                // The negative subpattern reuses the positive digits. With "#,##0.00", type 0
                // repeats them, 1 prefixes '-', 2 suffixes '-' and 3 wraps them in parentheses, as
                // in "#,##0.00;(#,##0.00)".
                switch( data.getNegativeType() ) {
                    // The negative part equals the positive part, giving for example
                    // "#,##0;#,##0".
                    case 0:
                        buf2 = new StringBuffer();
                        buf2.append( result );
                        buf2.append( ';' );
                        buf2.append( result );
                        result = buf2;
                        break;
                    // For example, "#,##0;-#,##0".
                    case 1:
                        buf2 = new StringBuffer();
                        buf2.append( result );
                        buf2.append( ';' );
                        buf2.append( '-' );
                        buf2.append( result );
                        result = buf2;
                        break;
                    case 2:
                        buf2 = new StringBuffer();
                        buf2.append( result );
                        buf2.append( ';' );
                        buf2.append( result );
                        buf2.append( '-' );
                        result = buf2;
                        break;
                    // For example, "#,##0;(#,##0)".
                    case 3:
                        buf2 = new StringBuffer();
                        buf2.append( result );
                        buf2.append( ';' );
                        buf2.append( '(' );
                        buf2.append( result );
                        buf2.append( ')' );
                        result = buf2;
                        break;
                }
            } else {
                StringBuffer buf2 = null;

                // Currency patterns join the symbol and separator to the digits in both
                // subpatterns. The examples below use symbol "$", separator " " and digits
                // "#,##0".
                switch( data.getNegativeType() ) {
                    case 0:
                        // Positions 0 and 1 put the symbol in front and positions 2 and 3 behind;
                        // both halves are the same, as in "$ #,##0;$ #,##0".
                        if( data.getCurrencyPosition() == 0
                            || data.getCurrencyPosition() == 1 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );
                        } else {
                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );
                        }
                        result = new StringBuffer();
                        result.append( buf2 );
                        result.append( ';' );
                        result.append( buf2 );
                        break;
                    // Position 0 gives "$ #,##0;$ -#,##0", with the minus sign after the symbol.
                    // The position checks below exclude each other, so only one of them rewrites
                    // result.
                    case 1:
                        if( data.getCurrencyPosition() == 0 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf3.append( '-' );
                            buf3.append( result );

                            result = buf2;
                            result.append( ';' );
                            result.append( buf3 );
                        }
                        // Position 1 gives "$ #,##0;-$ #,##0", with the minus sign in front of the
                        // symbol.
                        if( data.getCurrencyPosition() == 1 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( buf2 );
                            buf3.append( ';' );
                            buf3.append( '-' );
                            buf3.append( buf2 );

                            result = buf3;
                        }
                        // Positions 2 and 3 append the symbol to result first and then reuse it
                        // for both halves, as in "#,##0 $;-#,##0 $".
                        if( data.getCurrencyPosition() == 2 || data.getCurrencyPosition() == 3 ) {
                            result.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );

                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( ';' );
                            buf2.append( '-' );
                            buf2.append( result );
                            result = buf2;
                        }
                        break;
                    // With a trailing minus, positions 0 and 1 both give "$ #,##0;$ #,##0-".
                    case 2:
                        if( data.getCurrencyPosition() == 0
                            || data.getCurrencyPosition() == 1 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( buf2 );
                            buf3.append( ';' );
                            buf3.append( buf2 );
                            buf3.append( '-' );
                            result = buf3;
                        }

                        // Position 3 puts the minus after the symbol, as in "#,##0 $;#,##0 $-".
                        if( data.getCurrencyPosition() == 3 ) {
                            result.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );

                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( ';' );
                            buf2.append( result );
                            buf2.append( '-' );
                            result = buf2;
                        }
                        // Position 2 puts the minus between the digits and the symbol, as in
                        // "#,##0 $;#,##0- $".
                        if( data.getCurrencyPosition() == 2 ) {
                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( result );
                            buf3.append( '-' );
                            buf3.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );
                            result = buf2;
                            result.append( ';' );
                            result.append( buf3 );
                        }
                        break;
                    // With parentheses, position 0 keeps the symbol outside them, as in "$ #,##0;$
                    // (#,##0)".
                    case 3:
                        if( data.getCurrencyPosition() == 0 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf3.append( '(' ).append( result ).append( ')' );
                            result = buf2;
                            result.append( ';' );
                            result.append( buf3 );
                        }
                        // Position 1 puts the symbol inside the parentheses, as in "$ #,##0;($
                        // #,##0)".
                        if( data.getCurrencyPosition() == 1 ) {
                            buf2 = new StringBuffer();
                            buf2.append( data.getCurrencySymbol() ).append( data.getCurrencySeparator() );
                            buf2.append( result );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( buf2 );
                            buf3.append( ';' );
                            buf3.append( '(' );
                            buf3.append( buf2 );
                            buf3.append( ')' );
                            result = buf3;
                        }
                        // Position 3 also wraps the trailing symbol, as in "#,##0 $;(#,##0 $)".
                        if( data.getCurrencyPosition() == 3 ) {
                            result.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );

                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( ';' );
                            buf2.append( '(' );
                            buf2.append( result );
                            buf2.append( ')' );
                            result = buf2;
                        }
                        // Position 2 leaves the symbol outside, as in "#,##0 $;(#,##0) $".
                        if( data.getCurrencyPosition() == 2 ) {
                            buf2 = new StringBuffer();
                            buf2.append( result );
                            buf2.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );

                            StringBuffer buf3 = new StringBuffer();
                            buf3.append( '(' ).append( result ).append( ')' );
                            buf3.append( data.getCurrencySeparator() ).append( data.getCurrencySymbol() );
                            result = buf2;
                            result.append( ';' );
                            result.append( buf3 );
                        }
                        break;
                }
            }
        }
        // The caller sets the string with PatternNumberFormat.setPattern; in createNumberFormat
        // any exception from building or setting it is caught.
        return result.toString();
    }
}
