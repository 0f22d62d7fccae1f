/*
 * Converts an old ChartElement into a Chart2 element, or replaces it in place, and holds no state
 * of its own. replaceChart adds a Chart2 with the same bounds to the old chart's section, fills it
 * through convertChartToChart2 and only then removes the old element. convertChartToChart2 copies
 * the shared element properties, legend and titles, then switches on the old style code to one
 * convert method per plot family. Each convert method starts from the chosen style's default plot,
 * applies common plot settings, axis settings and a dataset built from the old chart's groups and
 * summary fields, and installs the plot with setPlot as its last step. Dataset builders carry
 * group sorting and naming over through copyGroupSettings, and number formats are translated by
 * createChartFormat and buildNumberPattern.
 */
package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.Chart2;
import com.inet.report.ChartElement;
import com.inet.report.ChartUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportServerSetup;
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
import java.util.Iterator;
import java.util.Locale;

/**
 * This class is used to convert Chart to Chart2.
 */
@PublicApi
public class ChartConverter {

    /**
     * Converts this Chart element to Chart2 element and replaces it in its
     * section.
     *
     * @param oldChart
     *            the Chart to replace
     */
    public static void replaceChart( final ChartElement oldChart ) {
        // The new element is created inside the parent section, so a chart with no parent has
        // nowhere to go, and the method returns without changing anything.
        Section section = (Section)oldChart.getParent();
        if( section == null ) {
            return;
        }
        // The Chart2 gets the old chart's exact position and size before conversion. BAR2D is only
        // a starting style, because convertChartToChart2 ends by installing the plot that matches
        // the old style code.
        Chart2 newChart = section.addChart2( BarStyle.BAR2D, oldChart.getX(), oldChart.getY(), oldChart.getWidth(),
                oldChart.getHeight() );

        convertChartToChart2( oldChart, newChart );

        // Removal comes only after conversion, which still reads the old chart's properties and
        // its engine (for the number-pattern locale and the parent-group lookup).
        section.remove( oldChart );
    }

    /**
     * Converts a Chart element to a Chart2 element.
     *
     * @param oldChart
     *            the source Chart which is copied
     * @param newChart
     *            the new Chart2 containing the new values
     */
    public static void convertChartToChart2( ChartElement oldChart, Chart2 newChart ) {
        // set the common element properties
        newChart.setSuppress( oldChart.isSuppress() );
        // Each visual property is copied together with its formula counterpart, so formula-driven
        // overrides on the old chart keep applying to the new one. This method only reads oldChart
        // and writes newChart.
        newChart.setSuppressFormula( oldChart.getSuppressFormula() );
        newChart.setSuppressIfDuplicated( oldChart.isSuppressIfDuplicated() );
        newChart.setSuppressIfDuplicatedFormula( oldChart.getSuppressIfDuplicatedFormula() );
        newChart.setToolTipsText( oldChart.getToolTipsText() );
        newChart.setToolTipsTextFormula( oldChart.getToolTipsTextFormula() );
        newChart.setLeftLineStyle( oldChart.getLeftLineStyle() );
        newChart.setLeftLineStyleFormula( oldChart.getLeftLineStyleFormula() );
        newChart.setTopLineStyle( oldChart.getTopLineStyle() );
        newChart.setTopLineStyleFormula( oldChart.getTopLineStyleFormula() );
        newChart.setRightLineStyle( oldChart.getRightLineStyle() );
        newChart.setRightLineStyleFormula( oldChart.getRightLineStyleFormula() );
        newChart.setBottomLineStyle( oldChart.getBottomLineStyle() );
        newChart.setBottomLineStyleFormula( oldChart.getBottomLineStyleFormula() );
        newChart.setForeColor( oldChart.getForeColor() );
        newChart.setForeColorFormula( oldChart.getForeColorFormula() );
        newChart.setBackColor( oldChart.getBackColor() );
        newChart.setBackColorFormula( oldChart.getBackColorFormula() );
        newChart.setDropShadow( oldChart.isDropShadow() );
        newChart.setDropShadowFormula( oldChart.getDropShadowFormula() );
        newChart.setHyperlinkUrl( oldChart.getHyperlinkUrl() );
        newChart.setHyperlinkUrlFormula( oldChart.getHyperlinkUrlFormula() );

        // set the plot orientation
        if( oldChart.isHorizontal() ) {
            // Orientation is passed as a string naming the orientation constant. The same
            // horizontal flag later makes applyDiscreteNumberAxisSettings swap the min and max
            // positions of the value axis.
            newChart.setPlotOrientation( "PlotOrientation.HORIZONTAL" );
        } else {
            newChart.setPlotOrientation( "PlotOrientation.VERTICAL" );
        }

        // set legend properties
        Legend legend = new Legend();
        // Placement starts as NONE, so an old chart with its legend switched off still gets a
        // Legend object, only hidden. Font and color are copied only when the legend is shown.
        LegendPlacement placement = LegendPlacement.NONE;
        if( oldChart.isShowLegend() ) {
            // Old legend positions 0 and 3 map to the right, 1 and 2 to the bottom and 4 to the
            // left. Any other value also falls back to the right, so position 2 gives BOTTOM and
            // position 7 gives RIGHT.
            switch( oldChart.getLegendPosition() ) {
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
                    break;
            }
            Font f = oldChart.getLegendFont();
            if( f != null ) {
                legend.setLegendFont( f );
            }
            // A color of -1 is treated as not set and leaves the Legend's own default color. The
            // same -1 check guards every getChartColor result this class copies.
            int col = oldChart.getChartColor( 10447 );
            if( col != -1 ) {
                legend.setLegendColor( col );
            }
        }
        legend.setLegendPlacement( placement );
        newChart.setLegend( legend );

        // set header properties
        ChartTitle subTitle = newChart.getHeaderTitle();
        subTitle.setTitle( oldChart.getTitle() );
        subTitle.setShowAutoTitle( oldChart.isAutoTitle() );
        // In auto mode the old title text is stored both as title and as auto text, so the two
        // carry the same string.
        if( oldChart.isAutoTitle() ) {
            subTitle.setAutoTitleText( oldChart.getTitle() );
        }
        Font f = oldChart.getTitleFont();
        if( f != null ) {
            subTitle.setFont( f );
        }
        int col = oldChart.getChartColor( 10440 );
        if( col != -1 ) {
            subTitle.setColor( col );
        }
        newChart.setHeaderTitle( subTitle );

        // set subtitle properties
        subTitle = newChart.getSubtitle();
        // Unlike header and footnote, the subtitle text is copied only when the old subtitle is
        // not automatic. An automatic subtitle keeps whatever title the new chart's subtitle
        // already had.
        subTitle.setShowAutoTitle( oldChart.isAutoSubtitle() );
        if( !oldChart.isAutoSubtitle() ) {
            subTitle.setTitle( oldChart.getSubtitle() );
        }
        f = oldChart.getSubtitleFont();
        if( f != null ) {
            subTitle.setFont( f );
        }
        col = oldChart.getChartColor( 10441 );
        if( col != -1 ) {
            subTitle.setColor( col );
        }
        newChart.setSubtitle( subTitle );

        // set footnote properties
        subTitle = newChart.getFootnote();
        // The footnote follows the header pattern: its text is always copied and repeated as auto
        // text when automatic.
        subTitle.setTitle( oldChart.getFootnote() );
        subTitle.setShowAutoTitle( oldChart.isAutoFootnote() );
        if( oldChart.isAutoFootnote() ) {
            subTitle.setAutoTitleText( oldChart.getFootnote() );
        }
        f = oldChart.getFootnoteFont();
        if( f != null ) {
            subTitle.setFont( f );
        }
        col = oldChart.getChartColor( 10442 );
        if( col != -1 ) {
            subTitle.setColor( col );
        }
        newChart.setFootnote( subTitle );

        // convert the legacy chart plot style to a Chart2 plot
        switch( oldChart.getStyle() ) {
            // Each old style code selects a Chart2 style whose default plot goes to the matching
            // convert method. Several codes share a target: 40 and 799 both give a 3D pie, 160 and
            // 1330 a 3D bar, and 1063, 1065 and 1066 a 2D ring. An unknown code becomes a 2D bar
            // plot through the default branch.
            case 0:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
                break;
            case 1:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D_STACKED.getDefaultPlot() );
                break;
            case 2:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D_PERCENT.getDefaultPlot() );
                break;
            case 3:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D.getDefaultPlot() );
                break;
            case 4:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D_STACKED.getDefaultPlot() );
                break;
            case 5:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D_PERCENT.getDefaultPlot() );
                break;
            case 40:
            case 799:
                convertPiePlot( oldChart, newChart, (PiePlot)PieStyle.PIE3D.getDefaultPlot() );
                break;
            case 160:
            case 1330:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.BAR.getDefaultPlot() );
                break;
            case 266:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE.getDefaultPlot() );
                break;
            case 267:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_STACKED.getDefaultPlot() );
                break;
            case 268:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_PERCENT.getDefaultPlot() );
                break;
            case 269:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER.getDefaultPlot() );
                break;
            case 270:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER_STACKED.getDefaultPlot() );
                break;
            case 271:
                convertLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER_PERCENT.getDefaultPlot() );
                break;
            case 532:
                convertAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA2D_STACKED.getDefaultPlot() );
                break;
            case 533:
                convertAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA2D_PERCENT.getDefaultPlot() );
                break;
            case 534:
                convertAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA3D_STACKED.getDefaultPlot() );
                break;
            case 535:
                convertAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA3D_PERCENT.getDefaultPlot() );
                break;
            case 798:
                convertPiePlot( oldChart, newChart, (PiePlot)PieStyle.PIE2D.getDefaultPlot() );
                break;
            case 800:
            case 801:
                convertPiePlot( oldChart, newChart, (MultiplePiePlot)MultiplePieStyle.PIE3D_MULTIPLE.getDefaultPlot() );
                break;
            case 1063:
            case 1065:
            case 1066:
                convertPiePlot( oldChart, newChart, (PiePlot)PieStyle.RING2D.getDefaultPlot() );
                break;
            case 1064:
                convertPiePlot( oldChart, newChart, (PiePlot)PieStyle.RING3D.getDefaultPlot() );
                break;
            case 1331:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.PYRAMID.getDefaultPlot() );
                break;
            case 1332:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.OCTAGON.getDefaultPlot() );
                break;
            case 1333:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.CUTCORNER.getDefaultPlot() );
                break;
            case 1596:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE.getDefaultPlot() );
                break;
            case 1597:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE_SOLID.getDefaultPlot() );
                break;
            case 1598:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE_HONEYCOMB.getDefaultPlot() );
                break;
            case 1862:
                convertXYPlot( oldChart, newChart, (XYPlot)XYStyle.SCATTER.getDefaultPlot() );
                break;
            case 2128:
                convertPolarPlot( oldChart, newChart, (PolarPlot)PolarStyle.POLAR.getDefaultPlot() );
                break;
            case 2129:
                convertPolarPlot( oldChart, newChart, (PolarPlot)PolarStyle.POLAR_STACKED.getDefaultPlot() );
                break;
            case 2394:
                convertXYPlot( oldChart, newChart, (XYPlot)XYStyle.BUBBLE.getDefaultPlot() );
                break;
            case 2660:
                convertStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                break;
            case 2661:
                // The stock dataset fills low, high, open and close from the summaries in that
                // order. So three summaries give STOCK_HIGH_LOW, and four or more give
                // STOCK_HIGH_LOW_OPEN_CLOSE.
                if( oldChart.getSummaryFieldCount() < 4 ) {
                    convertStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                } else {
                    convertStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.getDefaultPlot() );
                }
                break;
            case 3458:
                convertGanttPlot( oldChart, newChart, (GanttPlot)GanttStyle.GANTT.getDefaultPlot() );
                break;
            case 5000:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_SERIES.getDefaultPlot() );
                break;
            case 5001:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_GROUPS.getDefaultPlot() );
                break;
            case 5002:
                convertChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.FLOATING_CUBES.getDefaultPlot() );
                break;
            default:
                convertBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
                break;
        }
    }

    /**
     * apply these common settings for all plots
     *
     * @param oldChart
     * @param newPlot
     */
    private static void applyCommonPlotSettings( ChartElement oldChart, AbstractPlot newPlot ) {
        // set color sequence
        if( oldChart.isUseColorSequence() ) {
            // The custom sequence is used only when it is enabled and non-empty. Each packed int
            // color becomes a java.awt.Color through ColorUtils, keeping the order.
            int[] colors = oldChart.getColorSequence();
            if( colors != null && colors.length != 0 ) {
                java.awt.Color[] colorSeq = new java.awt.Color[colors.length];
                for( int i = 0; i < colors.length; i++ ) {
                    colorSeq[i] = ColorUtils.toJavaColor( colors[i] );
                }
                newPlot.setColorSequence( colorSeq );
            }
        }
        // Black-and-white runs after the custom sequence, so when both flags are set the
        // black-and-white sequence replaces the custom one.
        if( oldChart.isBlackAndWhite() ) {
            newPlot.setColorSequence( (Color[])DChartUtilities.getDefaultBlackAndWhiteColorSequence() );
        }
        newPlot.setColorFormula( oldChart.getColorFormula() );
        newPlot.setSameColorsForSameGroups( oldChart.isSameColorsForSameGroups() );
        // Alpha is chosen by plot family: 0.75 for bar styles, 0.65 for XY styles and 0.5 for all
        // others. convertGanttPlot later sets alpha 1, which overrides this value for Gantt plots.
        if( oldChart.isTransparent() ) {
            float transparency = 0.5f;
            ChartStyle style = newPlot.getStyle();
            if( style instanceof BarStyle ) {
                transparency = 0.75f;
            } else if( style instanceof XYStyle ) {
                transparency = 0.65f;
            }
            newPlot.setForegroundAlpha( transparency );
        }

        // set plot label
        newPlot.setShowLabel( oldChart.getPlotLabelType() == 1 );

        // set plot value
        newPlot.setShowValue( oldChart.getPlotLabelType() == 2 || oldChart.getPlotLabelType() == 3 );

        // set shape of data points
        ItemShape shape = new ItemShape();
        // Plot label type 1 shows labels and types 2 and 3 show values. applyStandardPlotAxes
        // additionally turns on cumulative values for type 2, and convertPiePlot turns on both
        // label and value for type 3. For markers, only shapes 1, 4, 5 and 8 map to shape types 1
        // to 4. Any other value leaves the new ItemShape's default type, while the size is
        // converted in every case.
        switch( oldChart.getMarkerShape() ) {
            case 1:
                shape.setShapeType( 1 );
                break;
            case 4:
                shape.setShapeType( 2 );
                break;
            case 5:
                shape.setShapeType( 3 );
                break;
            case 8:
                shape.setShapeType( 4 );
                break;
        }
        // ChartUtils turns the old marker size into a shape size. convertXYPlot derives the bubble
        // size coefficient from the same marker size.
        shape.setShapeSize( ChartUtils.getShapeSize( oldChart.getMarkerSize() ) );
        newPlot.setItemShape( shape );

        // set label format
        newPlot.setItemLabelFormat( createChartFormat( oldChart.getDataLabelFormatType(),
                oldChart.getDataLabelValueProperties(), oldChart ) );
    }

    /**
     * apply these common axis settings for all plots which are StandardPlots
     *
     * @param oldChart
     * @param newPlot
     */
    private static void applyStandardPlotAxes( ChartElement oldChart, StandardPlot newPlot ) {
        // set plot value in cumulative mode
        newPlot.setShowCumulativeValues( oldChart.getPlotLabelType() == 2 );

        // set axis of categories
        BaseAxis category = newPlot.getCategoryAxis();
        // Each axis is taken from the plot, changed and set back, so the default plot's settings
        // remain for anything not copied from the old chart.
        applyBaseAxisSettings( oldChart, category );
        newPlot.setCategoryAxis( category );

        // set axis of values
        DiscreteNumberAxis value = newPlot.getDataAxis();
        applyDiscreteNumberAxisSettings( oldChart, value );
        int style = oldChart.getStyle();
        // Percent styles get a fixed 0 to 1 range after the generic axis settings. This replaces
        // any auto range or manual bounds that applyDiscreteNumberAxisSettings copied.
        if( ChartUtils.isAreaPercentStyle( style ) || ChartUtils.isLinePercentStyle( style )
                || ChartUtils.isBarPercentStyle( style ) ) {
            // explicitly set range from 0 to 1 for percentual plot styles
            value.setRange( new NumberRange( 0.0, 1.0 ) );
        }
        newPlot.setDataAxis( value );

        // set orientation of labels
        switch( oldChart.getLabelOrientation() ) {
            // Old label orientations 0 to 3 map to item label positions 10 to 13 in order. Any
            // other orientation gets 10, the same as orientation 0.
            case 0:
                newPlot.setItemLabelPosition( 10 );
                break;
            case 1:
                newPlot.setItemLabelPosition( 11 );
                break;
            case 2:
                newPlot.setItemLabelPosition( 12 );
                break;
            case 3:
                newPlot.setItemLabelPosition( 13 );
                break;
            default:
                newPlot.setItemLabelPosition( 10 );
                break;
        }
    }

    /**
     * create a suitable ChartFormat for the specified format type and value
     * properties
     *
     * @param formatType
     * @param vp
     *            the value properties which are used for format type 8
     * @return the ChartFormat object (or null for format type 13)
     */
    private static ChartFormat createChartFormat( int formatType, ChartElement.ChartValueProperties vp,
            ChartElement oldChart ) {
        // The format is built in two passes. The first switch chooses the format object and the
        // second adjusts its decimals and abbreviation. Types not named in the first switch keep
        // this FixedNumberFormat constructed with 0.
        ChartFormat format = new FixedNumberFormat( 0 );
        switch( formatType ) {
            // Example: type 11 becomes FixedNumberFormat(2) here, and the second switch then sets
            // the thousands abbreviation and 0 decimal places. Type 4 becomes FixedNumberFormat(2)
            // and is then set to 2 decimal places.
            case 3:
            case 4:
            case 11:
            case 12:
                format = new FixedNumberFormat( 2 );
                break;
            case 5:
            case 6:
            case 7:
                format = new FixedNumberFormat( 1 );
                break;
            case 8:
                // Type 8 needs value properties; without them the default FixedNumberFormat(0) is
                // returned. With them, a PatternNumberFormat gets a pattern built for the old
                // chart's engine locale. If building or setting the pattern throws, the format is
                // returned without a pattern.
                if( vp != null ) {
                    format = new PatternNumberFormat();
                    try {
                        String pattern = buildNumberPattern( vp, oldChart.getEngine().getLocale() );
                        ((PatternNumberFormat)format).setPattern( pattern );
                    } catch( Exception ex ) {
                        // don't set any pattern then
                    }
                }
                break;
            // Type 13 returns null, so the axis or item labels receive no ChartFormat. The second
            // switch has no case for 8 or 13, so it never casts those results to
            // FixedNumberFormat.
            case 13:
                format = null;
                break;
        }

        // Types 0, 3 and 5 get 0 decimals, types 1 and 6 get 1, and types 2, 4 and 7 get 2. Types
        // 9 and 11 abbreviate to thousands and 10 and 12 to millions, all with 0 decimals.
        switch( formatType ) {
            case 0:
            case 3:
            case 5:
                ((FixedNumberFormat)format).setNumberOfDecimalPlaces( 0 );
                break;
            case 1:
            case 6:
                ((FixedNumberFormat)format).setNumberOfDecimalPlaces( 1 );
                break;
            case 2:
            case 4:
            case 7:
                ((FixedNumberFormat)format).setNumberOfDecimalPlaces( 2 );
                break;
            case 9:
            case 11:
                ((FixedNumberFormat)format).setAbbreviation( Abbreviation.ABBREVIATION_THOUSANDS );
                ((FixedNumberFormat)format).setNumberOfDecimalPlaces( 0 );
                break;
            case 10:
            case 12:
                ((FixedNumberFormat)format).setAbbreviation( Abbreviation.ABBREVIATION_MILLIONS );
                ((FixedNumberFormat)format).setNumberOfDecimalPlaces( 0 );
                break;
        }

        return format;
    }

    /**
     * apply these common settings for all axes
     *
     * @param oldChart
     * @param newAxis
     */
    private static void applyBaseAxisSettings( ChartElement oldChart, BaseAxis newAxis ) {
        // The axis title starts from bold 14 pt SansSerif with color 0. The old chart's title font
        // and color replace these only when present, and the auto-title handling matches the
        // header title.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( oldChart.getCategoryAxisTitle() );
        title.setShowAutoTitle( oldChart.isAutoCategoryAxisTitle() );
        if( oldChart.isAutoCategoryAxisTitle() ) {
            title.setAutoTitleText( oldChart.getCategoryAxisTitle() );
        }
        Font f = oldChart.getCategoryAxisTitleFont();
        if( f != null ) {
            title.setFont( f );
        }
        int col = oldChart.getChartColor( 10443 );
        if( col != -1 ) {
            title.setColor( col );
        }
        newAxis.setTitle( title );

        // set the label font
        f = new Font( "SansSerif", Font.PLAIN, 12 );
        // The tick label font falls back to plain 12 pt SansSerif when the old chart has no
        // category label font. The label color uses color key 10445.
        if( oldChart.getCategoryAxisLabelFont() != null ) {
            f = oldChart.getCategoryAxisLabelFont();
        }
        newAxis.setTickLabelFont( f );
        col = oldChart.getChartColor( 10445 );
        if( col != -1 ) {
            newAxis.setTickLabelColor( col );
        }
        // set the axis scale direction
        newAxis.setInverseOrder( oldChart.isCategoryAxisInverse() );

        // Position starts as NONE and the max flag is checked last, so an axis flagged both on-min
        // and on-max ends up ON_MAX.
        AxisPosition pos = AxisPosition.NONE;
        if( oldChart.isCategoryAxisOnMin() ) {
            pos = AxisPosition.ON_MIN;
        }
        if( oldChart.isCategoryAxisOnMax() ) {
            pos = AxisPosition.ON_MAX;
        }
        newAxis.setAxisPosition( pos );

        // set the category gridlines
        newAxis.setGridlinesVisible( oldChart.isCategoryGridlines() );

        // Label rotation and width apply only to group axes. Rotation 0 with width 100 (or 0)
        // switches on autofit. Anything else is converted: rotation 45 and width 50 give π·45/180
        // ≈ 0.785 radians and a width ratio of 0.5, limited to one line.
        if( newAxis instanceof GroupAxis ) {
            // set rotation of category labels
            if( oldChart.getCategoryLabelRotation() == 0.
                    && (oldChart.getCategoryLabelWidth() == 100 || oldChart.getCategoryLabelWidth() == 0) ) {
                // rotation of 0 and text width of 100% are default settings, so activate the autofit
                ((GroupAxis)newAxis).setAutoFitTickLabel( true );
            } else {
                ((GroupAxis)newAxis).setAutoFitTickLabel( false );
                ((GroupAxis)newAxis).setTickLabelRotationAngle(
                        new Double( Math.PI * oldChart.getCategoryLabelRotation() / 180. ) );
                ((GroupAxis)newAxis).setTickLabelWidthRatio( new Float( (float)oldChart.getCategoryLabelWidth() / 100F ) );
                ((GroupAxis)newAxis).setTickLabelMaximumLines( 1 );
            }
        }
    }

    /**
     * apply these common settings for all axes which are DiscreteNumberAxis
     *
     * @param oldChart
     * @param newAxis
     */
    private static void applyDiscreteNumberAxisSettings( ChartElement oldChart, DiscreteNumberAxis newAxis ) {
        // This follows the category title handling in applyBaseAxisSettings but reads the
        // value-axis title, title font and color key 10444. The tick label color below uses key
        // 10446.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( oldChart.getValueAxisTitle() );
        title.setShowAutoTitle( oldChart.isAutoValueAxisTitle() );
        if( oldChart.isAutoValueAxisTitle() ) {
            title.setAutoTitleText( oldChart.getValueAxisTitle() );
        }
        Font f = oldChart.getValueAxisTitleFont();
        if( f != null ) {
            title.setFont( f );
        }
        int col = oldChart.getChartColor( 10444 );
        if( col != -1 ) {
            title.setColor( col );
        }
        newAxis.setTitle( title );

        // set the label font
        f = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getValueAxisLabelFont() != null ) {
            f = oldChart.getValueAxisLabelFont();
        }
        newAxis.setTickLabelFont( f );
        col = oldChart.getChartColor( 10446 );
        if( col != -1 ) {
            newAxis.setTickLabelColor( col );
        }

        // set the label format
        newAxis.setTickLabelFormat( createChartFormat( oldChart.getValueAxisFormatType(),
                oldChart.getValueAxisValueProperties(), oldChart ) );

        // set the axis scale direction
        newAxis.setInverseOrder( oldChart.isValueAxisInverse() );

        // For horizontal charts the old flags are applied in reverse: value-axis-on-min becomes
        // ON_MAX and on-max becomes ON_MIN. In both branches the second check wins when both flags
        // are set, so horizontal ends at ON_MIN and vertical at ON_MAX.
        AxisPosition pos = AxisPosition.NONE;
        if( oldChart.isHorizontal() ) {
            // The axes have been interchanged for horizontal bar charts, so swap them back.
            if( oldChart.isValueAxisOnMin() ) {
                pos = AxisPosition.ON_MAX;
            }
            if( oldChart.isValueAxisOnMax() ) {
                pos = AxisPosition.ON_MIN;
            }
        } else {
            if( oldChart.isValueAxisOnMin() ) {
                pos = AxisPosition.ON_MIN;
            }
            if( oldChart.isValueAxisOnMax() ) {
                pos = AxisPosition.ON_MAX;
            }
        }
        newAxis.setAxisPosition( pos );

        // set the value gridlines
        newAxis.setGridlinesVisible( oldChart.isValueGridlines() );

        // set the steps on the value axis
        if( oldChart.isUseStepWidth() ) {
            newAxis.setStepWidth( new Double( oldChart.getStepWidth() ) );
        }
        // A division count of 0 or less is passed on as null rather than as a number. The step
        // width is copied only when its own flag is set.
        if( oldChart.isUseDivisions() ) {
            Integer n = null;
            if( oldChart.getNumberOfDivisions() > 0 ) {
                n = oldChart.getNumberOfDivisions();
            }
            newAxis.setNumberOfDivisions( n );
        }

        // set the value axis range
        if( oldChart.isAutoRange() ) {
            // An auto range ignores the stored bounds. Otherwise both bounds are copied as given,
            // so lower 0 and upper 500 give a fixed 0 to 500 range.
            newAxis.getRange().setAutoRange( true );
        } else {
            newAxis.getRange().setAutoRange( false );
            newAxis.getRange().setUpperBound( new Double( oldChart.getUpperBound() ) );
            newAxis.getRange().setLowerBound( new Double( oldChart.getLowerBound() ) );
        }

        // Automatic scaling and the marker line exist only on continuous number axes, so for a
        // discrete axis these old settings are not carried over. The marker line becomes a single
        // LineMarker at the old marker value.
        if( newAxis instanceof ContinuousNumberAxis ) {
            // set the automatic scaling on the axis
            ((ContinuousNumberAxis)newAxis).setAutomaticScale( oldChart.isAutomaticScale() );

            // set marker line
            if( oldChart.isShowMarkerLine() ) {
                LineMarker marker = new LineMarker();
                marker.setValue( oldChart.getMarkerLineValue() );
                ((ContinuousNumberAxis)newAxis).addMarker( marker );
            }
        }
    }

    /**
     * apply these common settings for all axes which are ContinuousDateAxis
     *
     * @param oldChart
     * @param newAxis
     */
    private static void applyContinuousDateAxisSettings( ChartElement oldChart, ContinuousDateAxis newAxis ) {
        // set title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // Date axes take the old chart's value-axis title, fonts and color keys 10444 and 10446.
        // They get no number format (null), and no gridline, step or range settings.
        title.setTitle( oldChart.getValueAxisTitle() );
        title.setShowAutoTitle( oldChart.isAutoValueAxisTitle() );
        if( oldChart.isAutoValueAxisTitle() ) {
            title.setAutoTitleText( oldChart.getValueAxisTitle() );
        }
        Font f = oldChart.getValueAxisTitleFont();
        if( f != null ) {
            title.setFont( f );
        }
        int col = oldChart.getChartColor( 10444 );
        if( col != -1 ) {
            title.setColor( col );
        }
        newAxis.setTitle( title );

        // set the label font
        f = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getValueAxisLabelFont() != null ) {
            f = oldChart.getValueAxisLabelFont();
        }
        newAxis.setTickLabelFont( f );
        col = oldChart.getChartColor( 10446 );
        if( col != -1 ) {
            newAxis.setTickLabelColor( col );
        }

        // set the label format
        newAxis.setTickLabelFormat( null );

        // set the axis scale direction
        newAxis.setInverseOrder( oldChart.isValueAxisInverse() );

        // Only the non-horizontal rule applies here: on-max is checked second and wins, with no
        // swap for horizontal charts.
        AxisPosition pos = AxisPosition.NONE;
        if( oldChart.isValueAxisOnMin() ) {
            pos = AxisPosition.ON_MIN;
        }
        if( oldChart.isValueAxisOnMax() ) {
            pos = AxisPosition.ON_MAX;
        }
        newAxis.setAxisPosition( pos );
    }

    /**
     * create the dataset for the specified plot
     *
     * @param oldChart
     * @param newChart
     * @param plot
     */
    private static void applyGenericDataset( final ChartElement oldChart, final Chart2 newChart,
            final AbstractPlot plot ) {
        // ds stays null when no branch creates a dataset: no summaries, an unrecognised data or
        // dataset type, or a group count other than 1 or 2 in the group-based case. That null is
        // still handed to the plot below. sf holds the summary currently being copied.
        BaseDataset ds = null;
        SummaryField sf = null;
        try {
            // get the group count
            int groupCount = oldChart.getGroupCount();

            // create the dataset
            int summaryCount = -1;
            // Two data types are handled. For type 44, summaries and groups come from the old
            // chart's summary and group lists. For type 43 there is exactly one value, read from
            // group field 0 as a SummaryField, and the group count becomes 1 or 2 depending on
            // hasSecondGroup. For any other type summaryCount stays -1 and no dataset is built.
            boolean axisDataAvail = (oldChart.getDataType() == 43);
            if( oldChart.getDataType() == 44 ) {
                summaryCount = oldChart.getSummaryFieldCount();
            } else if( axisDataAvail ) {
                summaryCount = 1;
                if( oldChart.hasSecondGroup() ) {
                    groupCount = 2;
                } else {
                    groupCount = 1;
                }
            }

            if( summaryCount > 0 ) {
                // Type 43 always uses dataset type 2. Type 44 takes the old dataset type, but any
                // group forces type 2, so the all-records and each-record cases are reached only
                // with zero groups. For example, dataset type 1 with one group still builds a
                // OneGroupDataset.
                int datasettype = 2;
                if( oldChart.getDataType() == 44 ) {
                    datasettype = oldChart.getDatasetType();
                }

                // with groups, always use a group based dataset
                if( groupCount > 0 ) {
                    datasettype = 2;
                }
                switch( datasettype ) {
                    case 0:
                        ds = new ForAllRecordsDataset( newChart );
                        // Summaries are added in order, so data field i corresponds to summary i
                        // when its percent flag is copied right after. The each-record case below
                        // uses the same pairing.
                        for( int i = 0; i < summaryCount; i++ ) {
                            sf = oldChart.getSummaryField( i );
                            ((ForAllRecordsDataset)ds).addDataField( sf.getSummaryOperation(), sf.getField(),
                                    sf.getField2nd(), sf.getSummaryNth() );
                            ((ForAllRecordsDataset)ds).getDataField( i ).setShowPercentVal( sf.getShowPercentVal() );
                        }
                        break;
                    case 1:
                        ds = new ForEachRecordDataset( newChart );
                        for( int i = 0; i < summaryCount; i++ ) {
                            sf = oldChart.getSummaryField( i );
                            ((ForEachRecordDataset)ds).addDataField( sf.getSummaryOperation(), sf.getField(),
                                    sf.getField2nd(), sf.getSummaryNth() );
                            ((ForEachRecordDataset)ds).getDataField( i ).setShowPercentVal( sf.getShowPercentVal() );
                        }
                        // For a bar plot that has only one data field, coloring by series is
                        // switched off. The one-group case below does the same.
                        if( plot.getStyle() instanceof BarStyle && summaryCount == 1 ) {
                            plot.setColorBySeries( false );
                        }
                        break;
                    case 2:
                        switch( groupCount ) {
                            case 1:
                                ds = new OneGroupDataset( newChart );
                                for( int i = 0; i < summaryCount; i++ ) {
                                    // For type 43 the loop runs once, since summaryCount is 1, and
                                    // reads group field 0. The category group is then the group
                                    // this summary belongs to rather than one of the chart's own
                                    // group entries.
                                    if( axisDataAvail ) {
                                        sf = (SummaryField)oldChart.getGroupField( i );
                                    } else {
                                        sf = oldChart.getSummaryField( i );
                                    }
                                    ((OneGroupDataset)ds).addDataField( sf.getSummaryOperation(), sf.getField(),
                                            sf.getField2nd(), sf.getSummaryNth() );
                                    ((OneGroupDataset)ds).getDataField( i ).setShowPercentVal(
                                            sf.getShowPercentVal() );
                                }
                                if( axisDataAvail ) {
                                    Group group_born = ((SummaryField)oldChart.getGroupField( 0 )).getGroup();
                                    ((OneGroupDataset)ds).setCategoryGroup( group_born.getField() );
                                    copyGroupSettings( group_born, ((OneGroupDataset)ds).getCategoryGroup(),
                                            newChart.getEngine(), ds );
                                } else {
                                    ((OneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 0 ) );
                                    // The dataset holds its own Group for the category field.
                                    // copyGroupSettings carries sort and naming from the old
                                    // chart's group 0 onto it and relinks any by-summary sort to
                                    // this dataset's fields.
                                    Group newGroup = ((OneGroupDataset)ds).getCategoryGroup();
                                    copyGroupSettings( oldChart.getGroup( 0 ), newGroup, newChart.getEngine(), ds );
                                }
                                if( plot.getStyle() instanceof BarStyle && summaryCount == 1 ) {
                                    plot.setColorBySeries( false );
                                }
                                break;
                            case 2:
                                // A single pie plot takes a OneGroupDataset even with two groups.
                                // It is built on the second group (index 1), or on the summary's
                                // group for type 43, while multiple pies and all other plots use
                                // both groups. Only summary 0 is used in the two-group case.
                                if( plot instanceof PiePlot && !(plot instanceof MultiplePiePlot) ) {
                                    ds = new OneGroupDataset( newChart );
                                } else {
                                    ds = new TwoGroupsDataset( newChart );
                                }
                                if( axisDataAvail ) {
                                    sf = (SummaryField)oldChart.getGroupField( 0 );
                                } else {
                                    sf = oldChart.getSummaryField( 0 );
                                }
                                if( ds instanceof OneGroupDataset ) {
                                    ((OneGroupDataset)ds).addDataField( sf.getSummaryOperation(), sf.getField(),
                                            sf.getField2nd(), sf.getSummaryNth() );
                                    ((OneGroupDataset)ds).getDataField( 0 ).setShowPercentVal( sf.getShowPercentVal() );
                                    if( axisDataAvail ) {
                                        Group group_born = ((SummaryField)oldChart.getGroupField( 0 )).getGroup();
                                        ((OneGroupDataset)ds).setCategoryGroup( group_born.getField() );
                                        copyGroupSettings( group_born, ((OneGroupDataset)ds).getCategoryGroup(),
                                                newChart.getEngine(), ds );
                                    } else {
                                        ((OneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 1 ) );
                                        Group newGroup = ((OneGroupDataset)ds).getCategoryGroup();
                                        copyGroupSettings( oldChart.getGroup( 1 ), newGroup, newChart.getEngine(), ds );
                                    }
                                } else {
                                    ((TwoGroupsDataset)ds).setDataField( sf.getSummaryOperation(), sf.getField(),
                                            sf.getField2nd(), sf.getSummaryNth() );
                                    ((TwoGroupsDataset)ds).getDataField().setShowPercentVal( sf.getShowPercentVal() );
                                    if( axisDataAvail ) {
                                        // For type 43 with a two-group dataset, the summary's own
                                        // group becomes the series and its parent group the
                                        // category. If looking up or using the parent throws, the
                                        // partly filled dataset is discarded and rebuilt as a
                                        // OneGroupDataset on the summary's group.
                                        Group group_born = ((SummaryField)oldChart.getGroupField( 0 )).getGroup();
                                        try {
                                            Group parentGroup = ChartUtils.getParentGroup( group_born, oldChart.getEngine() );

                                            ((TwoGroupsDataset)ds).setCategoryGroup( parentGroup.getField() );
                                            Group newGroup = ((TwoGroupsDataset)ds).getCategoryGroup();
                                            copyGroupSettings( parentGroup, newGroup, newChart.getEngine(), ds );

                                            ((TwoGroupsDataset)ds).setSeriesGroup( group_born.getField() );
                                            newGroup = ((TwoGroupsDataset)ds).getSeriesGroup();
                                            copyGroupSettings( group_born, newGroup, newChart.getEngine(), ds );
                                        } catch( Exception exc ) {
                                            // we need to create a OneGroupDataset
                                            // then
                                            ds = new OneGroupDataset( newChart );

                                            // get the summary
                                            ((OneGroupDataset)ds).addDataField( sf.getSummaryOperation(),
                                                    sf.getField(), sf.getField2nd(), sf.getSummaryNth() );
                                            ((OneGroupDataset)ds).getDataField( 0 ).setShowPercentVal(
                                                    sf.getShowPercentVal() );

                                            // get the category group
                                            ((OneGroupDataset)ds).setCategoryGroup( group_born.getField() );
                                            Group newGroup = ((OneGroupDataset)ds).getCategoryGroup();
                                            copyGroupSettings( group_born, newGroup, newChart.getEngine(), ds );
                                        }
                                    } else {
                                        // get the category group
                                        ((TwoGroupsDataset)ds).setCategoryGroup( oldChart.getGroupField( 0 ) );
                                        // The old chart's group 0 becomes the category group and
                                        // group 1 the series group, each with its settings copied
                                        // through copyGroupSettings.
                                        Group newGroup = ((TwoGroupsDataset)ds).getCategoryGroup();
                                        copyGroupSettings( oldChart.getGroup( 0 ), newGroup, newChart.getEngine(), ds );

                                        // get the series group
                                        ((TwoGroupsDataset)ds).setSeriesGroup( oldChart.getGroupField( 1 ) );
                                        newGroup = ((TwoGroupsDataset)ds).getSeriesGroup();
                                        copyGroupSettings( oldChart.getGroup( 1 ), newGroup, newChart.getEngine(), ds );
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

            // add the dataset to the plot
            if( plot instanceof StandardPlot ) {
                ((StandardPlot)plot).setDataset( (StandardDataset)ds );
            } else if( plot instanceof MultiplePiePlot ) {
                ((MultiplePiePlot)plot).setDataset( (StandardDataset)ds );
            } else if( plot instanceof PiePlot ) {
                ((PiePlot)plot).setDataset( (PieDataset)ds );
            }
        } catch( IllegalArgumentException ie ) {
            // An IllegalArgumentException from any dataset call is logged with the localized
            // "DatasetCorrupt" message and then the exception itself. setDataset is skipped in
            // that case, and conversion of the rest of the chart carries on.
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", newChart.getLocalizationResources() ) );
            BaseUtils.error( ie );
        }
    }

    /**
     * create the dataset for the specified plot
     *
     * @param oldChart
     * @param newChart
     * @param plot
     */
    private static void applyXYDataset( ChartElement oldChart, Chart2 newChart, XYPlot plot ) {
        XYDataset ds = null;
        SummaryField sf = null;
        try {
            // get the group count
            int groupCount = oldChart.getGroupCount();

            // create the dataset
            int summaryCount = oldChart.getSummaryFieldCount();
            if( summaryCount > 0 ) {
                // Dataset types 0, 1 and 2 give all-records, each-record and one-group XY
                // datasets. Any other type leaves ds null.
                switch( oldChart.getDatasetType() ) {
                    case 0:
                        ds = new XYForAllRecordsDataset( newChart );
                        break;
                    case 1:
                        ds = new XYForEachRecordDataset( newChart );
                        break;
                    case 2:
                        ds = new XYOneGroupDataset( newChart );
                        break;
                    default:
                        break;
                }
                // Each summary takes the first free slot of X, Y and size, in that order, and
                // summaries beyond the third are ignored. For example, two summaries give X and Y
                // and leave size for the fallback below.
                for( int i = 0; i < summaryCount; i++ ) {
                    sf = oldChart.getSummaryField( i );
                    if( ((XYForAllRecordsDataset)ds).getXField() == null ) {
                        ((XYForAllRecordsDataset)ds).setXField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((XYForAllRecordsDataset)ds).getXField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ((XYForAllRecordsDataset)ds).getYField() == null ) {
                        ((XYForAllRecordsDataset)ds).setYField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((XYForAllRecordsDataset)ds).getYField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ((XYForAllRecordsDataset)ds).getSizeField() == null ) {
                        ((XYForAllRecordsDataset)ds).setSizeField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((XYForAllRecordsDataset)ds).getSizeField().setShowPercentVal( sf.getShowPercentVal() );
                    }
                }

                // Only the one-group dataset takes a category group. With one group it is group 0,
                // with two groups it is the second group (index 1), and with any other count none
                // is set.
                if( ds instanceof XYOneGroupDataset ) {
                    switch( groupCount ) {
                        case 1:
                            ((XYOneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 0 ) );
                            Group newGroup = ((XYOneGroupDataset)ds).getCategoryGroup();
                            copyGroupSettings( oldChart.getGroup( 0 ), newGroup, newChart.getEngine(), ds );
                            break;
                        case 2:
                            ((XYOneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 1 ) );
                            newGroup = ((XYOneGroupDataset)ds).getCategoryGroup();
                            copyGroupSettings( oldChart.getGroup( 1 ), newGroup, newChart.getEngine(), ds );
                            break;
                        default:
                            break;
                    }
                }
            }

            // A missing Y field, or a missing size field on a bubble plot, is filled from the
            // first group field, or else from the first summary's field. The operation passed is 0
            // when that field's value type is 6 or 7 and 6 otherwise, and the same field fills
            // both missing slots.
            if( ds != null && ( ds.getYField() == null || plot.getStyle().equals( XYStyle.BUBBLE ) && ds.getSizeField() == null ) ) {
                // no y field found, create it with the value of the first
                // groupfield/summaryfield
                Field newField = null;
                int valueType = 0;
                if( groupCount > 0 && oldChart.getGroupField( 0 ) != null ) {
                    newField = oldChart.getGroupField( 0 );
                } else if( summaryCount > 0 && oldChart.getSummaryField( 0 ) != null ) {
                    newField = oldChart.getSummaryField( 0 ).getField();
                }
                if( newField.getValueType() != 6 && newField.getValueType() != 7 ) {
                    valueType = 6;
                }
                if( newField != null ) {
                    if( ds.getYField() == null ) {
                        ds.setYField( valueType, newField, null, 0 );
                    }
                    if( plot.getStyle().equals( XYStyle.BUBBLE ) && ds.getSizeField() == null ) {
                        // set a size field if the first is missing for a bubble
                        // plot
                        ds.setSizeField( valueType, newField, null, 0 );
                    }
                }
            }
            // The dataset is set even when it is null, which happens with no summaries or an
            // unrecognised dataset type.
            plot.setDataset( ds );

        } catch( IllegalArgumentException ie ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", newChart.getLocalizationResources() ) );
            BaseUtils.error( ie );
        }
    }

    /**
     * create the dataset for the specified plot
     *
     * @param oldChart
     * @param newChart
     * @param plot
     */
    private static void applyStockDataset( ChartElement oldChart, Chart2 newChart, StockPlot plot ) {
        StockDataset ds = null;
        SummaryField sf = null;
        try {
            // get the group count
            int groupCount = oldChart.getGroupCount();

            // create the dataset
            int summaryCount = oldChart.getSummaryFieldCount();
            if( summaryCount > 0 ) {
                // As in applyXYDataset, dataset types 0, 1 and 2 select the all-records,
                // each-record and one-group variants, and any other type leaves ds null.
                switch( oldChart.getDatasetType() ) {
                    case 0:
                        ds = new StockForAllRecordsDataset( newChart );
                        break;
                    case 1:
                        ds = new StockForEachRecordDataset( newChart );
                        break;
                    case 2:
                        ds = new StockOneGroupDataset( newChart );
                        break;
                    default:
                        break;
                }
                // Each summary takes the first free slot of low, high, open and close, in that
                // order. Two summaries give low and high, four fill every slot, and a fifth is
                // ignored. Groups below follow the XY rule: group 0 with one group, group 1 with
                // two.
                for( int i = 0; i < summaryCount; i++ ) {
                    sf = oldChart.getSummaryField( i );
                    if( ((StockForAllRecordsDataset)ds).getLowField() == null ) {
                        ((StockForAllRecordsDataset)ds).setLowField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((StockForAllRecordsDataset)ds).getLowField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)ds).getHighField() == null ) {
                        ((StockForAllRecordsDataset)ds).setHighField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((StockForAllRecordsDataset)ds).getHighField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)ds).getOpenField() == null ) {
                        ((StockForAllRecordsDataset)ds).setOpenField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((StockForAllRecordsDataset)ds).getOpenField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)ds).getCloseField() == null ) {
                        ((StockForAllRecordsDataset)ds).setCloseField( sf.getSummaryOperation(), sf.getField(),
                                sf.getField2nd(), sf.getSummaryNth() );
                        ((StockForAllRecordsDataset)ds).getCloseField().setShowPercentVal( sf.getShowPercentVal() );
                    }
                }

                if( ds instanceof StockOneGroupDataset ) {
                    switch( groupCount ) {
                        case 1:
                            ((StockOneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 0 ) );
                            Group newGroup = ((StockOneGroupDataset)ds).getCategoryGroup();
                            copyGroupSettings( oldChart.getGroup( 0 ), newGroup, newChart.getEngine(), ds );
                            break;
                        case 2:
                            ((StockOneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 1 ) );
                            newGroup = ((StockOneGroupDataset)ds).getCategoryGroup();
                            copyGroupSettings( oldChart.getGroup( 1 ), newGroup, newChart.getEngine(), ds );
                            break;
                        default:
                            break;
                    }
                }
            }

            // The fallback runs when high is missing, or when the open-high-low-close style lacks
            // open or close. It assigns the high field from the fallback field whenever it runs,
            // and fills open and close only where they are still empty. The field and operation
            // are chosen as in applyXYDataset.
            if( ds != null && ( ds.getHighField() == null
                    || (plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE )
                            && (ds.getOpenField() == null || ds.getCloseField() == null)) ) ) {
                // no high field found, create it with the value of the first
                // groupfield/summaryfield
                Field newField = null;
                int valueType = 0;
                if( groupCount > 0 && oldChart.getGroupField( 0 ) != null ) {
                    newField = oldChart.getGroupField( 0 );
                } else if( summaryCount > 0 && oldChart.getSummaryField( 0 ) != null ) {
                    newField = oldChart.getSummaryField( 0 ).getField();
                }
                if( newField.getValueType() != 6 && newField.getValueType() != 7 ) {
                    valueType = 6;
                }
                if( newField != null ) {
                    ds.setHighField( valueType, newField, null, 0 );
                    if( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) {
                        if( ds.getOpenField() == null ) {
                            ds.setOpenField( valueType, newField, null, 0 );
                        }
                        if( ds.getCloseField() == null ) {
                            ds.setCloseField( valueType, newField, null, 0 );
                        }
                    }
                }
            }

            // As with the XY dataset, the plot receives ds even when no dataset was created.
            plot.setDataset( ds );

        } catch( IllegalArgumentException ie ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", newChart.getLocalizationResources() ) );
            BaseUtils.error( ie );
        }
    }

    /**
     * create the dataset for the specified plot
     *
     * @param oldChart
     * @param newChart
     * @param plot
     */
    private static void applyGanttDataset( ChartElement oldChart, Chart2 newChart, GanttPlot plot ) {
        GanttForEachRecordDataset ds = null;
        SummaryField sf = null;
        try {
            // get the group count
            int groupCount = oldChart.getGroupCount();

            // create the dataset
            int summaryCount = oldChart.getSummaryFieldCount();
            if( summaryCount > 0 ) {
                // Dataset types 0 and 1 both give a for-each-record Gantt dataset. Type 2 gives a
                // one-group or two-group dataset for one or two groups, and leaves ds null for any
                // other count.
                switch( oldChart.getDatasetType() ) {
                    case 0:
                    case 1:
                        ds = new GanttForEachRecordDataset( newChart );
                        break;
                    case 2:
                        switch( groupCount ) {
                            case 1:
                                ds = new GanttOneGroupDataset( newChart );
                                break;
                            case 2:
                                ds = new GanttTwoGroupsDataset( newChart );
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Start and end always use operation 20 whatever the old summary's operation was,
                // while the progress field keeps the old operation. Summaries fill start, end and
                // progress in order, and a fourth or later one is ignored.
                for( int i = 0; i < summaryCount; i++ ) {
                    sf = oldChart.getSummaryField( i );
                    if( ds.getStartField() == null ) {
                        ds.setStartField( 20, sf.getField(), sf.getField2nd(), sf.getSummaryNth() );
                        ds.getStartField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ds.getEndField() == null ) {
                        ds.setEndField( 20, sf.getField(), sf.getField2nd(), sf.getSummaryNth() );
                        ds.getEndField().setShowPercentVal( sf.getShowPercentVal() );
                    } else if( ds.getProgressField() == null ) {
                        ds.setProgressField( sf.getSummaryOperation(), sf.getField(), sf.getField2nd(),
                                sf.getSummaryNth() );
                        ds.getProgressField().setShowPercentVal( sf.getShowPercentVal() );
                    }
                }

                // The old chart's group 0 becomes the category group. With exactly two groups,
                // group 1 becomes the series group of the two-group dataset, each copied through
                // copyGroupSettings.
                if( ds instanceof GanttOneGroupDataset && groupCount > 0 ) {
                    ((GanttOneGroupDataset)ds).setCategoryGroup( oldChart.getGroupField( 0 ) );
                    Group newGroup = ((GanttOneGroupDataset)ds).getCategoryGroup();
                    copyGroupSettings( oldChart.getGroup( 0 ), newGroup, newChart.getEngine(), ds );

                    if( groupCount == 2 ) {
                        ((GanttTwoGroupsDataset)ds).setSeriesGroup( oldChart.getGroupField( 1 ) );
                        newGroup = ((GanttTwoGroupsDataset)ds).getSeriesGroup();
                        copyGroupSettings( oldChart.getGroup( 1 ), newGroup, newChart.getEngine(), ds );
                    }
                }
            }
            // The plot receives ds even when no dataset was built.
            plot.setDataset( ds );
        } catch( IllegalArgumentException ie ) {
            BaseUtils.error( ChartUtils.getMsg( "DatasetCorrupt", newChart.getLocalizationResources() ) );
            BaseUtils.error( ie );
        }
    }

    /**
     * Applies common settings, standard axes and the generic dataset in that order, then enforces
     * a bar margin of 0.1. The dataset step reads the plot's style to decide on color-by-series,
     * and setPlot comes last so the chart receives the finished plot.
     */
    private static void convertBarPlot( ChartElement oldChart, Chart2 newChart, BarPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStandardPlotAxes( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        // explicitly enforce a margin between the bars
        plot.setBarMarginPercent( 0.1 );

        newChart.setPlot( plot );
    }

    /**
     * Applies the same three steps as bar plots, then always turns the area outline on before
     * installing the plot.
     */
    private static void convertAreaPlot( ChartElement oldChart, Chart2 newChart, AreaPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStandardPlotAxes( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        // draw the outline explicitly
        plot.setDrawOutline( true );

        newChart.setPlot( plot );
    }

    /**
     * Applies the same three steps as bar plots. Out-of-scale values are drawn at the maximum only
     * when the old chart asked for it, otherwise they are not drawn. The connected-lines flag is
     * copied as is.
     */
    private static void convertLinePlot( ChartElement oldChart, Chart2 newChart, LinePlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStandardPlotAxes( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        DrawOutOfScale draw = DrawOutOfScale.DO_NOT_DRAW;
        if( oldChart.isDrawOutOfScale() ) {
            draw = DrawOutOfScale.DRAW_ON_MAX;
        }
        plot.setDrawOutOfScale( draw );

        // set drawing a line through the elements
        plot.setDrawConnectedLines( oldChart.isDrawConnectedLines() );

        newChart.setPlot( plot );
    }

    /**
     * Pie plots skip the axis step. Old pie label types 0, 1 and 2 show percentage, amount, or
     * both next to the label, and any other type shows the label alone.
     */
    private static void convertPiePlot( ChartElement oldChart, Chart2 newChart, PiePlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        PieLegendLayout layout = PieLegendLayout.SHOW_LABEL;
        switch( oldChart.getPieLabelType() ) {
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
        plot.setLegendLayout( layout );

        // Plot label type 3 turns on both label and value, where applyCommonPlotSettings had set
        // only the value for type 3.
        if( oldChart.getPlotLabelType() == 3 ) {
            plot.setShowLabel( true );
            plot.setShowValue( true );
        }
        // When the items show neither label nor value and the pie label type is not 3, the item
        // format from createChartFormat is replaced. Both branches end with 2 decimal places, so
        // pie label type 0 gives FixedNumberFormat(1) set to 2 decimals.
        if( !plot.isShowLabel() && !plot.isShowValue() && oldChart.getPieLabelType() != 3 ) {
            // set a default label format
            FixedNumberFormat format = null;
            switch( oldChart.getPieLabelType() ) {
                case 0:
                    format = new FixedNumberFormat( 1 );
                    break;
                default:
                    format = new FixedNumberFormat( 0 );
                    break;
            }
            format.setNumberOfDecimalPlaces( 2 );
            plot.setItemLabelFormat( format );
        }
        // Item labels take the category axis label font, which may be null, and the color stored
        // under key 10445 when it is set. The label gap is fixed at 0.02.
        plot.setItemLabelFont( oldChart.getCategoryAxisLabelFont() );
        if( oldChart.getChartColor( 10445 ) != -1 ) {
            plot.setItemLabelColor( oldChart.getChartColor( 10445 ) );
        }
        plot.setItemLabelGap( .02 );

        newChart.setPlot( plot );
    }

    /**
     * After the standard steps, 3D plots get fixed axis styling. The series axis follows the
     * category axis min/max flags and loses its title. Series and data tick labels are plain 12 pt
     * in 0x000000, and category ticks are plain 12 pt in 0xFF0000, overriding what
     * applyStandardPlotAxes copied.
     */
    private static void convertChart3DPlot( ChartElement oldChart, Chart2 newChart, Chart3DPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStandardPlotAxes( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        // set series axis
        BaseAxis series = plot.getSeriesAxis();
        AxisPosition pos = AxisPosition.NONE;
        if( oldChart.isCategoryAxisOnMin() ) {
            pos = AxisPosition.ON_MIN;
        }
        if( oldChart.isCategoryAxisOnMax() ) {
            pos = AxisPosition.ON_MAX;
        }
        series.setAxisPosition( pos );

        // remove default series axis title
        ChartTitle title = series.getTitle();
        // Clearing the text and disabling the auto title leaves the series axis with no title at
        // all.
        title.setTitle( "" );
        title.setShowAutoTitle( false );
        series.setTitle( title );

        // set other series axis settings
        series.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        series.setTickLabelColor( 0x000000 );
        plot.setSeriesAxis( series );

        // set data axis
        DiscreteNumberAxis data = plot.getDataAxis();

        // set the data axis title color
        title = data.getTitle();
        title.setColor( 0 );
        data.setTitle( title );

        // set other data axis settings
        data.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        data.setTickLabelColor( 0x000000 );
        plot.setDataAxis( data );

        // set category axis
        BaseAxis category = plot.getCategoryAxis();

        // set the category axis title color
        title = category.getTitle();
        title.setColor( 0 );

        // set the font size of the category axis title based on the chart height
        int h = oldChart.getHeight() / 15 / 25;
        // The title size is the height divided by 15 and then by 25 in integer arithmetic, with a
        // floor of 10. Height 7500 gives 7500/15 = 500 and 500/25 = 20 pt, while height 3000 gives
        // 200/25 = 8, which is raised to 10.
        if( h < 10 ) {
            h = 10;
        }

        // Only the size changes; the name and style of the current title font are kept.
        Font oldFont = title.getFont();
        title.setFont( new Font( oldFont.getName(), oldFont.getStyle(), h ) );
        category.setTitle( title );

        // set other category axis settings
        Font f = category.getTickLabelFont();
        // The category tick font keeps its current family but is forced to plain 12 pt.
        category.setTickLabelFont( new Font( f.getName(), Font.PLAIN, 12 ) );
        category.setTickLabelColor( 0xFF0000 );
        plot.setCategoryAxis( category );

        newChart.setPlot( plot );
    }

    /**
     * After the standard steps, polar plots get gray axis lines and gridlines on both axes. The
     * color is converted once through ColorUtils.toCcColor into the int form the axis setters
     * take.
     */
    private static void convertPolarPlot( ChartElement oldChart, Chart2 newChart, PolarPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStandardPlotAxes( oldChart, plot );
        applyGenericDataset( oldChart, newChart, plot );

        // set gray color for axes and gridlines
        int color = ColorUtils.toCcColor( Color.gray );
        BaseAxis category = plot.getCategoryAxis();
        category.setAxisLineColor( color );
        category.setGridlineColor( color );
        BaseAxis value = plot.getDataAxis();
        value.setAxisLineColor( color );
        value.setGridlineColor( color );

        newChart.setPlot( plot );
    }

    /**
     * XY plots use the XY dataset and a continuous number category axis. That axis's title, tick
     * font and color, gridlines and min/max position are copied inline here. Automatic scaling is
     * forced on both axes, and the bubble size coefficient comes from the old marker size.
     */
    private static void convertXYPlot( ChartElement oldChart, Chart2 newChart, XYPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyXYDataset( oldChart, newChart, plot );

        // set category axis
        ContinuousNumberAxis category = plot.getCategoryAxis();
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( oldChart.getCategoryAxisTitle() );
        title.setShowAutoTitle( oldChart.isAutoCategoryAxisTitle() );
        if( oldChart.isAutoCategoryAxisTitle() ) {
            title.setAutoTitleText( oldChart.getCategoryAxisTitle() );
        }
        Font f = oldChart.getCategoryAxisTitleFont();
        if( f != null ) {
            title.setFont( f );
        }
        int col = oldChart.getChartColor( 10443 );
        if( col != -1 ) {
            title.setColor( col );
        }
        category.setTitle( title );

        // set the label font
        f = new Font( "SansSerif", Font.PLAIN, 12 );
        if( oldChart.getCategoryAxisLabelFont() != null ) {
            f = oldChart.getCategoryAxisLabelFont();
        }
        category.setTickLabelFont( f );
        col = oldChart.getChartColor( 10445 );
        if( col != -1 ) {
            category.setTickLabelColor( col );
        }

        // set the category gridlines
        category.setGridlinesVisible( oldChart.isCategoryGridlines() );

        // always use automatic scaling for the axis
        category.setAutomaticScale( true );

        // As on the other axes, on-max is checked second and wins when both flags are set.
        AxisPosition pos = AxisPosition.NONE;
        if( oldChart.isCategoryAxisOnMin() ) {
            pos = AxisPosition.ON_MIN;
        }
        if( oldChart.isCategoryAxisOnMax() ) {
            pos = AxisPosition.ON_MAX;
        }
        category.setAxisPosition( pos );

        plot.setCategoryAxis( category );

        // set data axis
        ContinuousNumberAxis data = plot.getDataAxis();
        // The data axis reuses the value-axis settings, including the horizontal min/max swap. The
        // automatic scale flag copied there is then overwritten with true.
        applyDiscreteNumberAxisSettings( oldChart, data );

        // always use automatic scaling for the axis
        data.setAutomaticScale( true );

        plot.setDataAxis( data );

        // set the size coefficient
        plot.setSizeCoefficient( ChartUtils.getSizeCoefficient( oldChart.getMarkerSize() ) );

        newChart.setPlot( plot );
    }

    /**
     * Stock plots use the stock dataset, a group category axis with the shared category settings
     * and a continuous number value axis with the shared value settings. No standard-plot step
     * such as label orientation is applied.
     */
    private static void convertStockPlot( ChartElement oldChart, Chart2 newChart, StockPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyStockDataset( oldChart, newChart, plot );

        // set axis of categories
        GroupAxis category = plot.getCategoryAxis();
        applyBaseAxisSettings( oldChart, category );
        plot.setCategoryAxis( category );

        // set axis of values
        ContinuousNumberAxis value = plot.getDataAxis();
        applyDiscreteNumberAxisSettings( oldChart, value );
        plot.setDataAxis( value );

        newChart.setPlot( plot );
    }

    /**
     * Gantt plots use the Gantt dataset, a group category axis and a date value axis. Alpha is
     * forced to 1 after applyCommonPlotSettings, so any transparency set there is undone.
     */
    private static void convertGanttPlot( ChartElement oldChart, Chart2 newChart, GanttPlot plot ) {
        applyCommonPlotSettings( oldChart, plot );
        applyGanttDataset( oldChart, newChart, plot );

        // set axis of categories
        GroupAxis category = plot.getCategoryAxis();
        applyBaseAxisSettings( oldChart, category );
        plot.setCategoryAxis( category );

        // set axis of values
        ContinuousDateAxis date = plot.getDataAxis();
        applyContinuousDateAxisSettings( oldChart, date );
        plot.setDataAxis( date );

        // use always plain color without alpha transparency
        plot.setForegroundAlpha( 1f );

        newChart.setPlot( plot );
    }

    /**
     * Copies sort, group-name customisation, section printing and custom orders onto a dataset's
     * group, then relinks a by-summary sort to the dataset's own fields. Naming mode 1 copies the
     * database field, mode 2 copies the formula, and any other mode resets to 0.
     */
    private static void copyGroupSettings( Group oldGroup, Group newGroup, Engine engine, BaseDataset dataset ) {
        // copy the base settings like group and sort direction
        newGroup.setSort( oldGroup.getSort() );
        if( oldGroup.getCustomizeGroupNameField() == 1 ) {
            newGroup.setCustomizeGroupNameField( 1 );
            newGroup.setGroupNameDbField( oldGroup.getGroupNameDbField() );
        } else if( oldGroup.getCustomizeGroupNameField() == 2 ) {
            newGroup.setCustomizeGroupNameField( 2 );
            FormulaField formula = oldGroup.getGroupNameFormula();
            if( formula == null ) {
                newGroup.setGroupNameFormula( null );
            } else {
                // The formula text is registered as a new formula field named "group name" in the
                // engine's fields, so each converted group that has a naming formula adds one more
                // formula field.
                FormulaField newFormula = ReportServerSetup.getEngineContext( engine ).getFields()
                        .addFormulaField( "group name", formula.getFormula(), 3 );
                newGroup.setGroupNameFormula( newFormula );
            }
        } else {
            newGroup.setCustomizeGroupNameField( 0 );
        }
        newGroup.setSectionWillBePrinted( oldGroup.getSectionWillBePrinted() );
        if( oldGroup.getSpecifiedOrder() != null ) {
            newGroup.setSpecifiedOrder( oldGroup.getSpecifiedOrder() );
        }
        if( oldGroup.getBySummaryOrder() != null ) {
            // The by-summary order is copied rather than shared, because updateBySummaryOrder
            // below rewrites the copy's summary field for the new dataset.
            newGroup.setBySummaryOrder( oldGroup.getBySummaryOrder().copy() );
        }

        // disable the BySummaryOrder sort and SpecifiedOrder if that is not set
        if( (oldGroup.getSort() == 3 || oldGroup.getSort() == 4)
                && oldGroup.getSpecifiedOrder() == null && oldGroup.getBySummaryOrder() == null ) {
            // Sort modes 3 and 4 are reset to 0 when the old group has neither a specified order
            // nor a by-summary order, since the copied sort would have no order to use.
            newGroup.setSort( 0 );
        }

        // reference to the corresponding summary field of the new dataset
        updateBySummaryOrder( newGroup, dataset );
    }

    /**
     * update the bySummaryOrder property of the group, to use a summary field
     * of the dataset
     *
     * @param group
     *            the group to update
     * @param dataset
     *            the dataset to use the field from
     */
    private static void updateBySummaryOrder( Group group, BaseDataset dataset ) {
        // Only sort mode 4 with an order is handled. The order's first summary is matched against
        // the dataset's data fields with compareSummaryFields, and the first match replaces it, so
        // the sort refers to a field the dataset computes. With no summary or no match, the order
        // is dropped and the sort reset to 0.
        if( group.getSort() == 4 && group.getBySummaryOrder() != null ) {
            BySummaryOrder order = group.getBySummaryOrder();
            SummaryField summary = order.getSummaryField( 0 );
            SummaryField newSummary = null;
            if( summary != null ) {
                Iterator iter = dataset.getDataFields().iterator();
                while( iter.hasNext() ) {
                    SummaryField data = (SummaryField)iter.next();
                    if( compareSummaryFields( summary, data ) ) {
                        // found the field -> replace it with the new one
                        newSummary = data;
                        break;
                    }
                }
                if( newSummary != null ) {
                    order.removeSummaryField( 0 );
                    order.addSummaryField( newSummary );
                }
            }
            if( newSummary == null ) {
                // no field found for the summary to replace, reset the sort
                // of this group
                group.setBySummaryOrder( null );
                group.setSort( 0 );
            }
        }
    }

    /**
     * Two summary fields match when the operation, both fields and the percent flag agree. The nth
     * value is compared only when sf has a second field. For example, two sums over the same field
     * differing only in nth match when neither has a second field.
     */
    public static boolean compareSummaryFields( final SummaryField sf, final SummaryField dataField ) {
        if( sf.getSummaryOperation() != dataField.getSummaryOperation() ) {
            return false;
        }
        if( !fieldsEqual( sf.getField(), dataField.getField() ) ) {
            return false;
        }
        if( !fieldsEqual( sf.getField2nd(), dataField.getField2nd() ) ) {
            return false;
        }
        if( sf.getField2nd() != null && sf.getSummaryNth() != dataField.getSummaryNth() ) {
            return false;
        }
        if( sf.getShowPercentVal() != dataField.getShowPercentVal() ) {
            return false;
        }
        return true;
    }

    /**
     * Fields are compared by name only. Two nulls count as equal, and exactly one null does not.
     */
    private static boolean fieldsEqual( Field f1, Field f2 ) {
        if( f1 != null ) {
            if( f2 == null ) {
                return false;
            }
            if( !f1.getName().equals( f2.getName() ) ) {
                return false;
            }
        } else {
            if( f2 != null ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a DecimalFormat pattern string. Number format type 2 uses the locale's integer
     * pattern plus decimals, or the locale's currency pattern when the currency symbol type is not
     * 0. Other types build a pattern from the separator, leading-zero and decimal settings and
     * then add negative and currency parts.
     */
    private static String buildNumberPattern( final ValueProperties vp, final Locale locale ) {
        DecimalFormat tmp = null;
        StringBuilder sb = new StringBuilder();

        if( vp.getNumberFormatType() == 2 ) {
            if( vp.getCurrencySymbolType() == 0 ) {
                tmp = (DecimalFormat)NumberFormat.getIntegerInstance( locale );
                sb.append( tmp.toPattern() );
                // Decimals are appended as '.' plus one '0' per place, so 3 places add ".000".
                if( vp.getNDecimalPlaces() > 0 ) {
                    sb.append( '.' );
                    for( int i = 0; i < vp.getNDecimalPlaces(); i++ ) {
                        sb.append( '0' );
                    }
                }
            } else {
                // The currency branch uses the locale pattern as it is and ignores the decimal
                // count.
                tmp = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
                sb.append( tmp.toPattern() );
            }
        } else {
            // build positivePattern
            if( vp.getUseThousandsSeparator() ) {
                // The integer part is '#,##0' with separator and leading zero, '#,###' with
                // separator only, '###0' with leading zero only, and '####' with neither. With 2
                // decimals, '#,##0' becomes '#,##0.00'.
                if( vp.getUseLeadingZero() ) {
                    sb.append( "#,##0" );
                } else {
                    sb.append( "#,###" );
                }
            } else {
                if( vp.getUseLeadingZero() ) {
                    sb.append( "###0" );
                } else {
                    sb.append( "####" );
                }
            }
            if( vp.getNDecimalPlaces() > 0 ) {
                sb.append( '.' );
                for( int i = 0; i < vp.getNDecimalPlaces(); i++ ) {
                    sb.append( '0' );
                }
            }

            StringBuilder positivePattern = null;
            StringBuilder negativePattern = null;

            // Without a currency symbol, the negative type decides the negative subpattern. Type 0
            // repeats the positive one, 1 puts '-' in front, 2 puts it behind and 3 wraps it in
            // parentheses, so '#,##0.00' with type 3 gives '#,##0.00;(#,##0.00)'. Any other type
            // returns the positive part alone.
            if( vp.getCurrencySymbolType() == 0 ) {
                switch( vp.getNegativeType() ) {
                    case 0:
                        positivePattern = new StringBuilder();
                        positivePattern.append( sb );
                        positivePattern.append( ';' );
                        positivePattern.append( sb );
                        sb = positivePattern;
                        break;
                    case 1:
                        positivePattern = new StringBuilder();
                        positivePattern.append( sb );
                        positivePattern.append( ';' );
                        positivePattern.append( '-' );
                        positivePattern.append( sb );
                        sb = positivePattern;
                        break;
                    case 2:
                        positivePattern = new StringBuilder();
                        positivePattern.append( sb );
                        positivePattern.append( ';' );
                        positivePattern.append( sb );
                        positivePattern.append( '-' );
                        sb = positivePattern;
                        break;
                    case 3:
                        // add parenthesis
                        positivePattern = new StringBuilder();
                        positivePattern.append( sb );
                        positivePattern.append( ';' );
                        positivePattern.append( '(' );
                        positivePattern.append( sb );
                        positivePattern.append( ')' );
                        sb = positivePattern;
                        break;
                }
            } else {
                // With a currency symbol, the currency position decides where symbol and separator
                // go. For negative types 1 to 3, a position other than 0 to 3 matches no branch
                // and returns the plain number pattern, as does a negative type outside 0 to 3.
                switch( vp.getNegativeType() ) {
                    case 0:
                        // Positions 0 and 1 put symbol then separator before the number, and any
                        // other position puts separator then symbol after it. The same text serves
                        // as both subpatterns, so symbol '$', separator ' ' and position 2 give
                        // '#,##0 $;#,##0 $'.
                        if( vp.getCurrencyPosition() != 0 && vp.getCurrencyPosition() != 1 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );
                        } else {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );
                        }

                        sb = new StringBuilder();
                        sb.append( positivePattern );
                        sb.append( ';' );
                        sb.append( positivePattern );
                        break;
                    case 1:
                        // With separator ' ' and symbol '$': position 0 puts the minus after the
                        // symbol, '$ #,##0;$ -#,##0', and position 1 puts it before, '$ #,##0;-$
                        // #,##0'. Positions 2 and 3 put the symbol after the number with the minus
                        // in front, '#,##0 $;-#,##0 $'.
                        if( vp.getCurrencyPosition() == 0 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );

                            negativePattern = new StringBuilder();
                            negativePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            negativePattern.append( '-' );
                            negativePattern.append( sb );
                            sb = positivePattern;
                            sb.append( ';' ).append( negativePattern );
                        }

                        if( vp.getCurrencyPosition() == 1 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );

                            sb = new StringBuilder();
                            sb.append( positivePattern );
                            sb.append( ';' );
                            sb.append( '-' );
                            sb.append( positivePattern );
                        }

                        if( vp.getCurrencyPosition() == 2 || vp.getCurrencyPosition() == 3 ) {
                            sb.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );

                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( ';' );
                            positivePattern.append( '-' );
                            positivePattern.append( sb );
                            sb = positivePattern;
                        }

                        break;
                    case 2:
                        // The minus goes behind: positions 0 and 1 give '$ #,##0;$ #,##0-' and
                        // position 3 gives '#,##0 $;#,##0 $-'. Position 2 puts the minus between
                        // number and symbol, '#,##0 $;#,##0- $'.
                        if( vp.getCurrencyPosition() == 0 || vp.getCurrencyPosition() == 1 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );

                            sb = new StringBuilder();
                            sb.append( positivePattern );
                            sb.append( ';' );
                            sb.append( positivePattern );
                            sb.append( '-' );
                        }

                        if( vp.getCurrencyPosition() == 3 ) {
                            sb.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );

                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( ';' );
                            positivePattern.append( sb );
                            positivePattern.append( '-' );
                            sb = positivePattern;
                        }

                        if( vp.getCurrencyPosition() == 2 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );

                            negativePattern = new StringBuilder();
                            negativePattern.append( sb );
                            negativePattern.append( '-' );
                            negativePattern.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );
                            sb = positivePattern;

                            sb.append( ';' ).append( negativePattern );
                        }

                        break;

                    case 3:
                        // Parentheses mark negatives. Position 1 wraps symbol and number, '($
                        // #,##0)', and position 0 keeps the symbol outside, '$ (#,##0)'. Position
                        // 3 wraps number and symbol, '(#,##0 $)', and position 2 leaves the symbol
                        // outside, '(#,##0) $'. Each follows the positive subpattern and a ';'.
                        if( vp.getCurrencyPosition() == 1 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );

                            sb = new StringBuilder();
                            sb.append( positivePattern );
                            sb.append( ';' );
                            sb.append( '(' );
                            sb.append( positivePattern );
                            sb.append( ')' );
                        }

                        if( vp.getCurrencyPosition() == 3 ) {
                            sb.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );

                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( ';' );
                            positivePattern.append( '(' );
                            positivePattern.append( sb );
                            positivePattern.append( ')' );
                            sb = positivePattern;
                        }

                        if( vp.getCurrencyPosition() == 0 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            positivePattern.append( sb );

                            negativePattern = new StringBuilder();
                            negativePattern.append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() );
                            negativePattern.append( '(' ).append( sb ).append( ')' );
                            sb = positivePattern;

                            sb.append( ';' ).append( negativePattern );
                        }

                        if( vp.getCurrencyPosition() == 2 ) {
                            positivePattern = new StringBuilder();
                            positivePattern.append( sb );
                            positivePattern.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );

                            negativePattern = new StringBuilder();
                            negativePattern.append( '(' ).append( sb ).append( ')' );
                            negativePattern.append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() );
                            sb = positivePattern;

                            sb.append( ';' ).append( negativePattern );
                        }

                        break;
                }

            }
        }
        // createChartFormat receives this string; if building the pattern throws there, the
        // PatternNumberFormat is kept without a pattern.
        return sb.toString();
    }
}
