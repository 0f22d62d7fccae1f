/*
 * Converts a legacy SummaryGrid chart into a Chart2. It first copies the frame formatting, legend
 * and titles, then picks a Chart2 plot from the legacy style code and fills it. The public entry
 * convertChartToChart2 sends each style to one configure*Plot method. Those run the shared steps:
 * configurePlot for colors, labels and markers, and configureStandardPlot for axes and label
 * positions. Each then builds a dataset that fits its plot family, applies family-specific
 * settings and installs the plot with chart.setPlot as its last step. Dataset builders add data
 * fields before groups, because copyGroupSettings ends in applyBySummaryOrder, which searches the
 * dataset's data fields.
 */
package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportStartup;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.SummaryGrid;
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
 * Converts old Charts to Chart2
 *
 */
@PublicApi
public class ChartConverter {

    /**
     * Replaces the old chart with a new Chart2. This method uses BarStyle.BAR2D as the initial chart style.
     * 
     * @param oldChart old chart to be replaced
     */
    public static void replaceChart( SummaryGrid oldChart ) {
        // The parent is read before anything is created, so a chart without a parent section is
        // left untouched and no Chart2 is added anywhere.
        Section parent = (Section)oldChart.getParent();
        if( parent == null ) {
            return;
        }
        // The new chart goes into the same section with the old chart's position and size. BAR2D
        // here is only a starting style, since convertChartToChart2 installs the plot that matches
        // the old chart's style code.
        Chart2 chart2 = parent.addChart2( BarStyle.BAR2D, oldChart.getX(), oldChart.getY(), oldChart.getWidth(), oldChart.getHeight() );
        // Conversion runs while the old chart is still in the section because it reads the old
        // chart throughout. The old chart is removed only after that, so both sit in the parent
        // for the length of this call.
        convertChartToChart2( oldChart, chart2 );
        parent.remove( oldChart );
    }

    /**
     * Takes an old Chart and converts it to a Chart2.
     * 
     * @param oldChart the old chart
     * @param newChart the new chart (Chart2)
     */
    public static void convertChartToChart2( SummaryGrid oldChart, Chart2 newChart ) {
        // copy format presets
        newChart.setSuppress( oldChart.isSuppress() );
        // Each property is copied together with its formula counterpart, so a property driven by a
        // formula in the old chart stays formula-driven in the new one.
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

        // Set orientation 
        if( oldChart.isHorizontal() ) {
            // The orientation is passed as a string that names the constant, not as the constant
            // itself.
            newChart.setPlotOrientation( "PlotOrientation.HORIZONTAL" );
        } else {
            newChart.setPlotOrientation( "PlotOrientation.VERTICAL" );
        }

        // Set legend 
        Legend legend = new Legend();
        // NONE stays in effect when the old chart hides its legend, and in that case the legend
        // font and color are not copied either.
        LegendPlacement placement = LegendPlacement.NONE;
        if( oldChart.isShowLegend() ) {
            // Legacy positions 0 and 3 map to the right, 1 and 2 to the bottom and 4 to the left.
            // Any other value also falls back to the right, so a position of 7 gives RIGHT.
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
            // format
            Font font = oldChart.getLegendFont();
            if( font != null ) {
                legend.setLegendFont( font );
            }
            // getChartColor returns -1 when the old chart has no value for the given key. In this
            // method and the axis methods below, -1 means the target keeps the color it already
            // has.
            int color = oldChart.getChartColor( 10447 );
            if( color != -1 ) {
                legend.setLegendColor( color );
            }
        }
        legend.setLegendPlacement( placement );
        newChart.setLegend( legend );

        // Set ChartTitles
        ChartTitle chartTitle;
        // Header
        chartTitle = newChart.getHeaderTitle();
        // The header text is always copied. When auto title is on, the same text is also stored as
        // the auto title.
        chartTitle.setTitle( oldChart.getTitle() );
        chartTitle.setShowAutoTitle( oldChart.isHeaderAutoTitle() );
        if( oldChart.isHeaderAutoTitle() ) {
            chartTitle.setAutoTitle( oldChart.getTitle() );
        }
        // format
        Font font = oldChart.getTitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        int color = oldChart.getChartColor( 10440 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }
        // The title object is fetched from the new chart, changed and written back with its
        // setter. Subtitle and footnote follow the same fetch, change and set order.
        newChart.setHeaderTitle( chartTitle );

        // Subtitle
        chartTitle = newChart.getSubtitle();
        chartTitle.setShowAutoTitle( oldChart.isSubtitleAutoTitle() );
        // Unlike header and footnote, the subtitle text is copied only when auto title is off. An
        // auto subtitle keeps whatever text the new chart already held.
        if( !oldChart.isSubtitleAutoTitle() ) {
            chartTitle.setTitle( oldChart.getSubtitleText() );
        }
        // format
        font = oldChart.getSubtitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        color = oldChart.getChartColor( 10441 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }
        newChart.setSubtitle( chartTitle );

        // Footnote
        chartTitle = newChart.getFootnote();
        chartTitle.setTitle( oldChart.getFootnoteText() );
        chartTitle.setShowAutoTitle( oldChart.isFootnoteAutoTitle() );
        if( oldChart.isFootnoteAutoTitle() ) {
            chartTitle.setAutoTitle( oldChart.getFootnoteText() );
        }
        // format
        font = oldChart.getFootnoteFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        color = oldChart.getChartColor( 10442 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }
        newChart.setFootnote( chartTitle );

        // set Plot
        int style = oldChart.getStyle();
        switch( style ) {
            case 0:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
                break;
            case 1:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D_STACKED.getDefaultPlot() );
                break;
            case 2:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D_PERCENT.getDefaultPlot() );
                break;
            case 3:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D.getDefaultPlot() );
                break;
            case 4:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D_STACKED.getDefaultPlot() );
                break;
            case 5:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR3D_PERCENT.getDefaultPlot() );
                break;
            case 40:
            case 799:
                configurePiePlot( oldChart, newChart, (PiePlot)PieStyle.PIE3D.getDefaultPlot() );
                break;
            case 160:
            case 1330:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.BAR.getDefaultPlot() );
                break;
            case 266:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE.getDefaultPlot() );
                break;
            case 267:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_STACKED.getDefaultPlot() );
                break;
            case 268:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_PERCENT.getDefaultPlot() );
                break;
            case 269:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER.getDefaultPlot() );
                break;
            case 270:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER_STACKED.getDefaultPlot() );
                break;
            case 271:
                configureLinePlot( oldChart, newChart, (LinePlot)LineStyle.LINE_MARKER_PERCENT.getDefaultPlot() );
                break;
            case 532:
                configureAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA2D_STACKED.getDefaultPlot() );
                break;
            case 533:
                configureAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA2D_PERCENT.getDefaultPlot() );
                break;
            case 534:
                configureAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA3D_STACKED.getDefaultPlot() );
                break;
            case 535:
                configureAreaPlot( oldChart, newChart, (AreaPlot)AreaStyle.AREA3D_PERCENT.getDefaultPlot() );
                break;
            case 798:
                configurePiePlot( oldChart, newChart, (PiePlot)PieStyle.PIE2D.getDefaultPlot() );
                break;
            case 800:
            case 801:
                // A MultiplePiePlot is accepted by configurePiePlot, so it is a PiePlot subtype.
                // buildDataset depends on this both when choosing the dataset kind and when
                // handing the dataset to the plot.
                configurePiePlot( oldChart, newChart, (MultiplePiePlot)MultiplePieStyle.PIE3D_MULTIPLE.getDefaultPlot() );
                break;
            case 1063:
            case 1065:
            case 1066:
                configurePiePlot( oldChart, newChart, (PiePlot)PieStyle.RING2D.getDefaultPlot() );
                break;
            case 1064:
                configurePiePlot( oldChart, newChart, (PiePlot)PieStyle.RING3D.getDefaultPlot() );
                break;
            case 1331:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.PYRAMID.getDefaultPlot() );
                break;
            case 1332:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.OCTAGON.getDefaultPlot() );
                break;
            case 1333:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.CUTCORNER.getDefaultPlot() );
                break;
            case 1596:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE.getDefaultPlot() );
                break;
            case 1597:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE_SOLID.getDefaultPlot() );
                break;
            case 1598:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.SURFACE_HONEYCOMB.getDefaultPlot() );
                break;
            case 1862:
                configureXYPlot( oldChart, newChart, (XYPlot)XYStyle.SCATTER.getDefaultPlot() );
                break;
            case 2128:
                configurePolarPlot( oldChart, newChart, (PolarPlot)PolarStyle.POLAR.getDefaultPlot() );
                break;
            case 2129:
                configurePolarPlot( oldChart, newChart, (PolarPlot)PolarStyle.POLAR_STACKED.getDefaultPlot() );
                break;
            case 2394:
                configureXYPlot( oldChart, newChart, (XYPlot)XYStyle.BUBBLE.getDefaultPlot() );
                break;
            case 2660:
                configureStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                break;
            case 2661:
                // Style 2661 depends on the number of data fields. Three fields give
                // STOCK_HIGH_LOW and four or more give STOCK_HIGH_LOW_OPEN_CLOSE, because
                // buildStockDataset fills low, high, open and close in that order.
                if( oldChart.getDataFieldCount() < 4 ) {
                    configureStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
                } else {
                    configureStockPlot( oldChart, newChart, (StockPlot)StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.getDefaultPlot() );
                }
                break;
            case 3458:
                configureGanttPlot( oldChart, newChart, (GanttPlot)GanttStyle.GANTT.getDefaultPlot() );
                break;
            case 5000:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_SERIES.getDefaultPlot() );
                break;
            case 5001:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_GROUPS.getDefaultPlot() );
                break;
            case 5002:
                configureChart3DPlot( oldChart, newChart, (Chart3DPlot)Chart3DStyle.FLOATING_CUBES.getDefaultPlot() );
                break;
            default:
                configureBarPlot( oldChart, newChart, (BarPlot)BarStyle.BAR2D.getDefaultPlot() );
        }
    }

    /**
     * Configure the plot
     * 
     * @param grid the old chart to be converted
     * @param plot the new plot (Chart2)
     */
    private static void configurePlot( SummaryGrid grid, AbstractPlot plot ) {
        // ColorSequence
        if( grid.isCustomColorSequence() ) {
            // A custom sequence is copied only when it holds at least one color; a null or empty
            // array leaves the plot's own sequence. Each legacy int color is turned into an AWT
            // Color by ColorUtils.
            int[] colorSequence = grid.getColorSequence();
            if( colorSequence != null && colorSequence.length != 0 ) {
                Color[] colors = new Color[colorSequence.length];
                for( int i = 0; i < colorSequence.length; i++ ) {
                    colors[i] = ColorUtils.toJavaColor( colorSequence[i] );
                }
                plot.setColorSequence( colors );
            }
        }
        // This check runs after the custom sequence, so the black-and-white setting replaces any
        // custom colors the old chart also defined.
        if( grid.isBlackAndWhite() ) {
            plot.setColorSequence( (Color[])DChartUtilities.getDefaultBlackAndWhiteColorSequence() );
        }
        // ColorFormula
        plot.setColorFormula( grid.getColorFormula() );
        // SameColorsForSameGroups
        plot.setSameColorsForSameGroups( grid.isSameColorsForSameGroups() );

        // show Gradient
        if( grid.isShowGradient() ) {
            // Gradient is rendered as foreground transparency: 0.75 for bar styles, 0.65 for XY
            // styles and 0.5 for every other style. Without gradient the alpha is left untouched.
            float opacity = 0.5f;
            ChartStyle style = plot.getStyle();
            if( style instanceof BarStyle ) {
                opacity = 0.75f;
            } else if( style instanceof XYStyle ) {
                opacity = 0.65f;
            }
            plot.setForegroundAlpha( opacity );
        }
        // Data label type 1 shows labels, and types 2 and 3 show values; any other type shows
        // neither. configureStandardPlot also marks type 2 as cumulative, and configurePiePlot
        // turns on both labels and values for type 3.
        plot.setShowLabel( grid.getDataLabelType() == 1 );
        plot.setShowValue( grid.getDataLabelType() == 2 || grid.getDataLabelType() == 3 );
        // ItemShape
        ItemShape itemShape = new ItemShape();
        // Legacy marker codes 1, 4, 5 and 8 map to shape types 1, 2, 3 and 4. Any other code keeps
        // the shape type that a new ItemShape starts with.
        switch( grid.getMarkerShape() ) {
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
            default:
                break;
        }
        // The legacy marker size is not copied as is; ChartHelper converts it into a scale factor
        // for the shape.
        itemShape.setShapeSize( ChartHelper.getScaleFactor( grid.getMarkerSize() ) );
        plot.setItemShape( itemShape );
        // ItemLabelFormat
        plot.setItemLabelFormat( createItemLabelFormat( grid.getItemLabelNumberFormat(), grid.getItemLabelValueProperties(), grid ) );
    }

    /**
     * Configures the StandardPlot.
     * 
     * @param grid the old chart to be converted
     * @param plot the new plot (Chart2)
     */
    private static void configureStandardPlot( SummaryGrid grid, StandardPlot plot ) {
        // ShowCumulativeValues
        plot.setShowCumulativeValues( grid.getDataLabelType() == 2 );

        // Categoryaxes
        BaseAxis axis = plot.getCategoryAxis();
        // The category axis is fetched, filled by configureAxis and written back, so the plot
        // holds the updated axis object.
        configureAxis( grid, axis );
        plot.setCategoryAxis( axis );

        // Dataaxes
        DiscreteNumberAxis dataaxis = plot.getDataAxis();
        configureDiscreteNumberAxis( grid, dataaxis );
        // The fixed 0..1 range is applied after configureDiscreteNumberAxis. For percent, relative
        // or normalized styles it therefore replaces any manual range; a manual 0 to 500 becomes 0
        // to 1.
        int style = grid.getStyle();
        if( ChartHelper.isPercentStyle( style ) || ChartHelper.isRelativeStyle( style ) || ChartHelper.isNormalizedStyle( style ) ) {
            dataaxis.setRange( new NumberRange( 0.0, 1.0 ) );
        }
        plot.setDataAxis( dataaxis );

        // ItemLabelPosition
        switch( grid.getItemLabelPosition() ) {
            // Legacy item label positions 0 to 3 map to Chart2 codes 10 to 13 by adding 10, and
            // any other value falls back to 10.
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
     * Creates a needed NumberFormat with option prefix and precision.
     * 
     * @param numberFormat Chart number format
     * @param vp values properties
     * @param grid the old chart to be converted
     * @return needed NumberFormat
     */
    private static ChartFormat createItemLabelFormat( int numberFormat, SummaryGrid.SummaryGridSlot vp, SummaryGrid grid ) {
        // The result is built in two passes: the first switch picks the format object, and the
        // second sets decimal places and abbreviation on it. The FixedNumberFormat(0) created here
        // stays in place for codes the first switch does not list, such as 0, 1, 2, 9 and 10.
        ChartFormat nf = new FixedNumberFormat( 0 );

        // Codes 3, 4, 11 and 12 are built with 2 and codes 5 to 7 with 1. Code 8 uses a pattern
        // built from value properties, and code 13 yields null, so callers then set a null format.
        switch( numberFormat ) {
            case 3:
            case 4:
            case 11:
            case 12:
                nf = new FixedNumberFormat( 2 );
                break;
            case 5:
            case 6:
            case 7:
                nf = new FixedNumberFormat( 1 );
                break;
            case 8:
                // Without value properties, code 8 keeps the FixedNumberFormat(0) created above.
                if( vp != null ) {
                    nf = new PatternNumberFormat();
                    try {
                        // Any exception while the pattern is built or applied is swallowed, and
                        // the PatternNumberFormat keeps its own default pattern. This includes a
                        // ClassCastException from buildNumberPattern's cast to DecimalFormat.
                        String pattern = buildNumberPattern( vp, grid.getEngine().getLocale() );
                        ((PatternNumberFormat)nf).setPattern( pattern );
                    } catch( Exception e ) {
                        //use default pattern
                    }
                }
                break;
            case 13:
                nf = null;
                break;
            default:
                break;

        }

        // The second pass lists only codes that hold a FixedNumberFormat at this point; 8 and 13
        // are absent, so the pattern format and null pass through unchanged. Code 3 is built with
        // 2 and then set to 0 decimal places. Code 1 keeps the default object and gets 1 place.
        // Code 11 gets the thousands abbreviation and 0 places.
        switch( numberFormat ) {
            case 0:
            case 3:
            case 5:
                ((FixedNumberFormat)nf).setNumberOfDecimalPlaces( 0 );
                break;
            case 1:
            case 6:
                ((FixedNumberFormat)nf).setNumberOfDecimalPlaces( 1 );
                break;
            case 2:
            case 4:
            case 7:
                ((FixedNumberFormat)nf).setNumberOfDecimalPlaces( 2 );
                break;
            case 9:
            case 11:
                ((FixedNumberFormat)nf).setAbbreviation( Abbreviation.ABBREVIATION_THOUSANDS );
                ((FixedNumberFormat)nf).setNumberOfDecimalPlaces( 0 );
                break;
            case 10:
            case 12:
                ((FixedNumberFormat)nf).setAbbreviation( Abbreviation.ABBREVIATION_MILLIONS );
                ((FixedNumberFormat)nf).setNumberOfDecimalPlaces( 0 );
                break;
            default:
                break;
        }

        // The caller receives one of three results: a FixedNumberFormat, a PatternNumberFormat, or
        // null for code 13.
        return nf;
    }

    /**
     * Configure the ChartAxis.
     * 
     * @param grid the old chart to be converted
     * @param axis the new ChartAxis
     */
    private static void configureAxis( SummaryGrid grid, BaseAxis axis ) {
        ChartTitle chartTitle;

        // Title
        chartTitle = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // Every axis title starts with a bold 14-point SansSerif font and color 0. The old chart's
        // title font and color replace these only when present.
        chartTitle.setTitle( grid.getCategoryAxisTitle() );
        chartTitle.setShowAutoTitle( grid.isCategoryAxisAutoTitle() );
        if( grid.isCategoryAxisAutoTitle() ) {
            chartTitle.setAutoTitle( grid.getCategoryAxisTitle() );
        }
        // format
        Font font = grid.getCategoryAxisTitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        // Key 10443 supplies the category title color here and again in configureXYPlot. A result
        // of -1 keeps the color 0 given to the constructor.
        int color = grid.getChartColor( 10443 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }
        axis.setTitle( chartTitle );

        // TickLabelFont
        Font tickLabelfont = new Font( "SansSerif", Font.PLAIN, 12 );
        // A null category label font leaves the plain 12-point SansSerif default in place.
        if( grid.getCategoryAxisLabelFont() != null ) {
            tickLabelfont = grid.getCategoryAxisLabelFont();
        }
        axis.setTickLabelFont( tickLabelfont );

        // TickLabelColor
        if( grid.getChartColor( 10445 ) != -1 ) {
            axis.setTickLabelColor( grid.getChartColor( 10445 ) );
        }

        // InverseOrder
        axis.setInverseOrder( grid.isCategoryAxisInverseOrder() );

        // ON_MAX is checked second, so an old chart with both flags set gets its axis on the
        // maximum. With neither flag set the position is NONE.
        AxisPosition axisPosition = AxisPosition.NONE;
        if( grid.isCategoryAxisOnMin() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( grid.isCategoryAxisOnMax() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axis.setAxisPosition( axisPosition );

        //gridlinesVisible
        axis.setGridlinesVisible( grid.isCategoryGridlinesVisible() );
        // Label fitting, rotation and width ratio exist only on GroupAxis. Any other axis type
        // gets only the common settings above.
        if( axis instanceof GroupAxis ) {
            // Auto-fit is kept only for angle 0 with a width ratio of 100 or 0. Otherwise the
            // angle is converted from degrees to radians and the percentage to a fraction, with
            // labels limited to one line. Angle 45 and ratio 50 give about 0.785 radians and 0.5.
            if( grid.getCategoryLabelAngle() == 0 && ( grid.getCategoryLabelWidthRatio() == 100 || grid.getCategoryLabelWidthRatio() == 0 ) ) {
                ((GroupAxis)axis).setAutoFitTickLabel( true );
            } else {
                ((GroupAxis)axis).setAutoFitTickLabel( false );
                ((GroupAxis)axis).setTickLabelRotationAngle( new Double( Math.PI * grid.getCategoryLabelAngle() / 180.0 ) );
                ((GroupAxis)axis).setTickLabelWidthRatio( new Float( grid.getCategoryLabelWidthRatio() / 100f ) );
                ((GroupAxis)axis).setTickLabelMaximumLines( 1 );
            }
        }
    }

    /**
     * Configure the DiscreteNumberAxis.
     * 
     * @param grid the old chart to be converted
     * @param axis the new ChartAxis
     */
    private static void configureDiscreteNumberAxis( SummaryGrid grid, DiscreteNumberAxis axis ) {
        ChartTitle chartTitle;

        // Title
        chartTitle = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        // The title setup follows configureAxis but reads the data-axis title, title font and
        // color key 10444.
        chartTitle.setTitle( grid.getDataAxisTitle() );
        chartTitle.setShowAutoTitle( grid.isDataAxisAutoTitle() );
        if( grid.isDataAxisAutoTitle() ) {
            chartTitle.setAutoTitle( grid.getDataAxisTitle() );
        }
        // format
        Font font = grid.getDataAxisTitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        int color = grid.getChartColor( 10444 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }

        axis.setTitle( chartTitle );

        //TickLabelFont
        Font tickLabelfont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( grid.getDataAxisLabelFont() != null ) {
            tickLabelfont = grid.getDataAxisLabelFont();
        }
        axis.setTickLabelFont( tickLabelfont );

        //TickLabelColor
        if( grid.getChartColor( 10446 ) != -1 ) {
            axis.setTickLabelColor( grid.getChartColor( 10446 ) );
        }

        //TickLabelFormat
        axis.setTickLabelFormat( createItemLabelFormat( grid.getDataAxisNumberFormat(), grid.getDataAxisValueProperties(), grid ) );

        // InverseOrder
        axis.setInverseOrder( grid.isDataAxisInverseOrder() );

        // axis position is mirrored for horizontal charts
        AxisPosition axisPosition = AxisPosition.NONE;
        // For horizontal charts the two flags are swapped: onMin places the axis ON_MAX and onMax
        // places it ON_MIN. As in configureAxis, the later check wins when both flags are set, so
        // a horizontal chart with both flags ends ON_MIN.
        if( grid.isHorizontal() ) {
            if( grid.isDataAxisOnMin() ) {
                axisPosition = AxisPosition.ON_MAX;
            }
            if( grid.isDataAxisOnMax() ) {
                axisPosition = AxisPosition.ON_MIN;
            }
        } else {
            if( grid.isDataAxisOnMin() ) {
                axisPosition = AxisPosition.ON_MIN;
            }
            if( grid.isDataAxisOnMax() ) {
                axisPosition = AxisPosition.ON_MAX;
            }
        }
        axis.setAxisPosition( axisPosition );

        //gridlinesVisible
        axis.setGridlinesVisible( grid.isDataGridlinesVisible() );

        // StepWidth
        if( grid.hasDataAxisStepWidth() ) {
            // The step width is set only when the old chart stores one; otherwise the axis keeps
            // the step width it already has.
            axis.setStepWidth( new Double( grid.getDataAxisStepWidth() ) );
        }

        // Range
        if( grid.hasDataAxisDivisions() ) {
            // A stored division count of zero or less is passed as null instead of the number. A
            // count of 5 becomes Integer 5, and 0 or -1 becomes null.
            Integer iDivision = null;
            if( grid.getDataAxisDivisions() > 0 ) {
                iDivision = Integer.valueOf( grid.getDataAxisDivisions() );
            }
            axis.setNumberOfDivisions( iDivision );
        }
        // With auto range off, both bounds come from the old chart's max and min. With auto range
        // on, the bounds are left as they were.
        if( grid.isDataAxisAutoRange() ) {
            axis.getRange().setAutoRange( true );
        } else {
            axis.getRange().setAutoRange( false );
            axis.getRange().setUpperBound( new Double( grid.getDataAxisMax() ) );
            axis.getRange().setLowerBound( new Double( grid.getDataAxisMin() ) );
        }

        // Automatic scale and the line marker apply only to a ContinuousNumberAxis; other
        // DiscreteNumberAxis instances skip them. configureXYPlot later sets automatic scale to
        // true, overriding the copied flag for XY charts.
        if( axis instanceof ContinuousNumberAxis ) {
            // AutomaticScale
            ((ContinuousNumberAxis)axis).setAutomaticScale( grid.isAutomaticScale() );
            // AxisMarker
            if( grid.isShowDataAxisMarker() ) {
                // One marker line at the old chart's marker value is added alongside any markers
                // the axis already holds.
                LineMarker lm = new LineMarker();
                lm.setValue( grid.getDataAxisMarkerValue() );
                ((ContinuousNumberAxis)axis).addMarker( lm );
            }
        }
    }

    /**
     * Configure the ContinuousDateAxis.
     * 
     * @param grid the old chart to be converted
     * @param axis the new ChartAxis
     */
    private static void configureDateAxis( SummaryGrid grid, ContinuousDateAxis axis ) {
        // Used for Gantt data axes. Title, fonts, colors, order and position follow the same rules
        // as the number axis. There is no horizontal mirroring, no step width, division count,
        // range or marker, and the tick label format is always null.
        ChartTitle chartTitle;

        // Title
        chartTitle = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        chartTitle.setTitle( grid.getDataAxisTitle() );
        chartTitle.setShowAutoTitle( grid.isDataAxisAutoTitle() );
        if( grid.isDataAxisAutoTitle() ) {
            chartTitle.setAutoTitle( grid.getDataAxisTitle() );
        }
        // format
        Font font = grid.getDataAxisTitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        int color = grid.getChartColor( 10444 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }

        axis.setTitle( chartTitle );

        //TickLabelFont
        Font tickLabelfont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( grid.getDataAxisLabelFont() != null ) {
            tickLabelfont = grid.getDataAxisLabelFont();
        }
        axis.setTickLabelFont( tickLabelfont );

        //TickLabelColor
        if( grid.getChartColor( 10446 ) != -1 ) {
            axis.setTickLabelColor( grid.getChartColor( 10446 ) );
        }

        //TickLabelFormat
        axis.setTickLabelFormat( null );

        // InverseOrder
        axis.setInverseOrder( grid.isDataAxisInverseOrder() );

        // Unlike configureDiscreteNumberAxis, the position is not mirrored for horizontal charts.
        // ON_MAX still wins when both flags are set.
        AxisPosition axisPosition = AxisPosition.NONE;
        if( grid.isDataAxisOnMin() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( grid.isDataAxisOnMax() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axis.setAxisPosition( axisPosition );
    }

    /**
     * Create and fill the dataset of the plot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void buildDataset( SummaryGrid grid, Chart2 chart, AbstractPlot plot ) {
        // dataset stays null when no case below creates one, and that null is passed on to the
        // plot's setDataset.
        BaseDataset dataset = null;
        SummaryField summaryField = null;
        try {
            // The chart's group count is the starting value; the legacy branch below replaces it.
            int groups = grid.getGroupCount();
            int fields = -1;
            // Data type 43 takes the legacy branch, where the single data field comes from the
            // group field list. Type 44 uses the data field count. Any other type leaves fields at
            // -1, so nothing is built and the dataset stays null.
            boolean legacySummaryFields = grid.getDataType() == 43;
            if( grid.getDataType() == 44 ) {
                fields = grid.getDataFieldCount();
            } else if( legacySummaryFields ) {
                // legacy summary fields provide a single data field
                fields = 1;
                // In the legacy branch the group count comes from hasSecondGroup instead of
                // getGroupCount, so it is always 1 or 2.
                groups = grid.hasSecondGroup() ? 2 : 1;
            }

            if( fields > 0 ) {
                // dataType picks the dataset kind: 0 for all records, 1 for each record, 2
                // grouped. Only data type 44 reads a data area, and any group count above zero
                // forces 2. So data area 1 with one group still builds a OneGroupDataset.
                int dataType = 2;
                if( grid.getDataType() == 44 ) {
                    dataType = grid.getDataArea();
                }
                if( groups > 0 ) {
                    dataType = 2; //works with groups
                }
                switch( dataType ) {
                    case 0:
                        dataset = new ForAllRecordsDataset( chart );
                        for( int i = 0; i < fields; i++ ) {
                            // Each old field's operation, fields and nth value are re-created on
                            // the new dataset. Its percent flag is then copied onto the field just
                            // added, which is found by the same index i.
                            summaryField = grid.getDataField( i );
                            ((ForAllRecordsDataset)dataset).addDataField( summaryField.getSummaryOperation(), summaryField.getField(), summaryField.getField2nd(), summaryField.getSummaryNth() );
                            ((ForAllRecordsDataset)dataset).getDataField( i ).setShowPercentVal( summaryField.getShowPercentVal() );
                        }
                        break;
                    case 1:
                        dataset = new ForEachRecordDataset( chart );
                        for( int i = 0; i < fields; i++ ) {
                            summaryField = grid.getDataField( i );
                            ((ForEachRecordDataset)dataset).addDataField( summaryField.getSummaryOperation(), summaryField.getField(), summaryField.getField2nd(), summaryField.getSummaryNth() );
                            ((ForEachRecordDataset)dataset).getDataField( i ).setShowPercentVal( summaryField.getShowPercentVal() );
                        }
                        // For a bar style with exactly one data field, coloring by series is
                        // switched off. With more fields the plot keeps its current setting.
                        if( plot.getStyle() instanceof BarStyle && fields == 1 ) {
                            plot.setColorBySeries( false );
                        }
                        break;
                    case 2:
                        // Only one or two groups build a dataset in this branch. With no groups
                        // under data area 2, or with three or more groups, the dataset stays null.
                        switch( groups ) {
                            case 1:
                                dataset = new OneGroupDataset( chart );
                                //add DataFields
                                SummaryField actSummaryField;
                                for( int i = 0; i < fields; i++ ) {
                                    // In the legacy branch the summary field is read from the
                                    // group field list and cast to SummaryField. Since fields is 1
                                    // there, only index 0 is read.
                                    if( legacySummaryFields ) {
                                        actSummaryField = (SummaryField)grid.getGroupField( i );
                                    } else {
                                        actSummaryField = grid.getDataField( i );
                                    }
                                    ((OneGroupDataset)dataset).addDataField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                                    ((OneGroupDataset)dataset).getDataField( i ).setShowPercentVal( actSummaryField.getShowPercentVal() );
                                }
                                // In the legacy branch the category group is the group of the
                                // summary field itself. Otherwise it is the chart's first group
                                // field, with its settings taken from getGroup(0). The data fields
                                // are already added here, which applyBySummaryOrder needs inside
                                // copyGroupSettings.
                                if( legacySummaryFields ) {
                                    Group group = ((SummaryField)grid.getGroupField( 0 )).getGroup();
                                    //add the Group
                                    ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                    copyGroupSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getEngine(), dataset );
                                } else {
                                    //Add Group
                                    ((OneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 0 ) );
                                    Group newGroup = ((OneGroupDataset)dataset).getCategoryGroup();
                                    copyGroupSettings( grid.getGroup( 0 ), newGroup, chart.getEngine(), dataset );
                                }
                                if( plot.getStyle() instanceof BarStyle && fields == 1 ) {
                                    plot.setColorBySeries( false );
                                }
                                break;
                            case 2:
                                // A non-multiple PiePlot gets a OneGroupDataset even with two
                                // groups. MultiplePiePlot must be excluded explicitly because it
                                // is a PiePlot subtype too.
                                if( plot instanceof PiePlot && !(plot instanceof MultiplePiePlot) ) {
                                    dataset = new OneGroupDataset( chart );
                                } else {
                                    dataset = new TwoGroupsDataset( chart );
                                }
                                //add the DataField
                                if( legacySummaryFields ) {
                                    summaryField = (SummaryField)grid.getGroupField( 0 );
                                } else {
                                    summaryField = grid.getDataField( 0 );
                                }
                                // With two groups only the first data field is used, both for a
                                // single pie and for a TwoGroupsDataset.
                                if( dataset instanceof OneGroupDataset ) {//only the first DataField
                                    ((OneGroupDataset)dataset).addDataField( summaryField.getSummaryOperation(), summaryField.getField(), summaryField.getField2nd(), summaryField.getSummaryNth() );
                                    ((OneGroupDataset)dataset).getDataField( 0 ).setShowPercentVal( summaryField.getShowPercentVal() );
                                    // For a single pie with two groups, the non-legacy path groups
                                    // by the second group, index 1. The legacy path uses the
                                    // summary field's own group.
                                    if( legacySummaryFields ) {
                                        //add the Group
                                        Group group = ((SummaryField)grid.getGroupField( 0 )).getGroup();
                                        ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                        copyGroupSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getEngine(), dataset );
                                    } else {
                                        //Add Group
                                        ((OneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 1 ) );
                                        Group newGroup = ((OneGroupDataset)dataset).getCategoryGroup();
                                        copyGroupSettings( grid.getGroup( 1 ), newGroup, chart.getEngine(), dataset );
                                    }
                                } else {
                                    ((TwoGroupsDataset)dataset).setDataField( summaryField.getSummaryOperation(), summaryField.getField(), summaryField.getField2nd(), summaryField.getSummaryNth() );
                                    ((TwoGroupsDataset)dataset).getDataField().setShowPercentVal( summaryField.getShowPercentVal() );
                                    if( legacySummaryFields ) {
                                        // In the legacy two-group case the summary field's group
                                        // becomes the series group. The group before it in the
                                        // engine becomes the category group.
                                        Group group = ((SummaryField)grid.getGroupField( 0 )).getGroup();
                                        try {
                                            // Any exception from this lookup or the setup after it
                                            // replaces the partly built TwoGroupsDataset with a
                                            // OneGroupDataset on the summary field's group alone.
                                            // One such case is the summary field's group having no
                                            // previous group.
                                            Group previousGroup = ChartHelper.getPreviousGroup( group, grid.getEngine() );
                                            ((TwoGroupsDataset)dataset).setCategoryGroup( previousGroup.getField() );
                                            copyGroupSettings( previousGroup, ((TwoGroupsDataset)dataset).getCategoryGroup(), chart.getEngine(), dataset );
                                            ((TwoGroupsDataset)dataset).setSeriesGroup( group.getField() );
                                            copyGroupSettings( group, ((TwoGroupsDataset)dataset).getSeriesGroup(), chart.getEngine(), dataset );
                                        } catch( Exception e ) {
                                            // no usable previous group: fall back to a single group
                                            dataset = new OneGroupDataset( chart );
                                            ((OneGroupDataset)dataset).addDataField( summaryField.getSummaryOperation(), summaryField.getField(), summaryField.getField2nd(), summaryField.getSummaryNth() );
                                            ((OneGroupDataset)dataset).getDataField( 0 ).setShowPercentVal( summaryField.getShowPercentVal() );
                                            //Add onlyOne Group
                                            ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                            copyGroupSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getEngine(), dataset );
                                        }
                                    } else {
                                        ((TwoGroupsDataset)dataset).setCategoryGroup( grid.getGroupField( 0 ) );
                                        // In the non-legacy path group 0 is the category and group
                                        // 1 is the series. Each settings copy runs after
                                        // setDataField, so a by-summary order can find that field.
                                        Group newGroup = ((TwoGroupsDataset)dataset).getCategoryGroup();
                                        copyGroupSettings( grid.getGroup( 0 ), newGroup, chart.getEngine(), dataset );
                                        ((TwoGroupsDataset)dataset).setSeriesGroup( grid.getGroupField( 1 ) );
                                        newGroup = ((TwoGroupsDataset)dataset).getSeriesGroup();
                                        copyGroupSettings( grid.getGroup( 1 ), newGroup, chart.getEngine(), dataset );
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
            // MultiplePiePlot is tested before PiePlot because it is a PiePlot subtype and takes a
            // StandardDataset rather than a PieDataset. Plots of any other kind get no dataset
            // from this method.
            if( plot instanceof StandardPlot ) {
                ((StandardPlot)plot).setDataset( (StandardDataset)dataset );
            } else if( plot instanceof MultiplePiePlot ) {
                ((MultiplePiePlot)plot).setDataset( (StandardDataset)dataset );
            } else if( plot instanceof PiePlot ) {
                ((PiePlot)plot).setDataset( (PieDataset)dataset );
            }

        } catch( IllegalArgumentException iae ) {
            // An IllegalArgumentException from any step is logged twice, once as a localized
            // message and once as the exception. The plot keeps whatever state it reached, and the
            // calling configure method still installs it.
            BaseUtils.error( ChartHelper.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( iae );
        }

    }

    /**
     * Create and fill the dataset of the xy plot
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void buildXYDataset( SummaryGrid grid, Chart2 chart, XYPlot plot ) {
        XYDataset dataset = null;
        SummaryField actSummaryField = null;
        try {
            int groups = grid.getGroupCount();
            int fields = grid.getDataFieldCount();

            if( fields > 0 ) {
                // Data area 0, 1 and 2 select the all-records, each-record and one-group XY
                // datasets. Any other area leaves the dataset null.
                switch( grid.getDataArea() ) {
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
                //add DataFields
                for( int i = 0; i < fields; i++ ) {
                    // Data fields fill the X, Y and size slots in that order, each going to the
                    // first empty slot, and a fourth field or later is ignored. Two fields give X
                    // and Y and leave size empty.
                    actSummaryField = grid.getDataField( i );
                    //Set X,Y and Size Field
                    if( ((XYForAllRecordsDataset)dataset).getXField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setXField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getXField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((XYForAllRecordsDataset)dataset).getYField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setYField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getYField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((XYForAllRecordsDataset)dataset).getSizeField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setSizeField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getSizeField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    }
                }

                // Only the one-group variant takes a group. With one group it is group 0; with two
                // groups the second group, index 1, is used and the first is not passed on.
                if( dataset instanceof XYOneGroupDataset ) {
                    //Set OneGroup
                    switch( groups ) {
                        case 1:
                            ((XYOneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 0 ) );
                            Group newGroup = ((XYOneGroupDataset)dataset).getCategoryGroup();
                            copyGroupSettings( grid.getGroup( 0 ), newGroup, chart.getEngine(), dataset );
                            break;
                        case 2:
                            ((XYOneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 1 ) );
                            Group newGroup1 = ((XYOneGroupDataset)dataset).getCategoryGroup();
                            copyGroupSettings( grid.getGroup( 1 ), newGroup1, chart.getEngine(), dataset );
                            break;
                    }
                }
            }
            // After the fields are assigned, Y must exist, and for bubble charts the size too. A
            // scatter chart with one data field holds only X at this point, so Y is filled from a
            // fallback field.
            if( dataset != null && ( dataset.getYField() == null || plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null ) ) {
                //Y or Size Value should be set in a Scatter- or Bubble-Chart, even if there are no field
                Field field = null;
                int datatype = 0;
                // The fallback is the first group field when the chart has groups; otherwise it is
                // the field behind the first data field.
                if( groups > 0 && grid.getGroupField( 0 ) != null ) {
                    field = grid.getGroupField( 0 );
                } else if( fields > 0 && grid.getDataField( 0 ) != null ) {
                    field = grid.getDataField( 0 ).getField();
                }
                // datatype stays 0 for fields of value type 6 or 7 and becomes 6 for any other
                // value type. It is passed as the summary operation of each slot filled here.
                if( field.getValueType() != 6 && field.getValueType() != 7 ) {
                    datatype = 6;
                }
                if( field != null ) {
                    if( dataset.getYField() == null ) {
                        dataset.setYField( datatype, field, null, 0 );
                    }
                    if( plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null ) {
                        dataset.setSizeField( datatype, field, null, 0 );
                    }
                }
            }
            // The dataset is installed even when it is null, which happens with no data fields or
            // an unlisted data area.
            plot.setDataset( dataset );

        } catch( IllegalArgumentException iae ) {
            BaseUtils.error( ChartHelper.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( iae );
        }
    }

    /**
     * Create and fill the dataset of the stock plot
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void buildStockDataset( SummaryGrid grid, Chart2 chart, StockPlot plot ) {
        StockDataset dataset = null;
        SummaryField actSummaryField = null;
        try {
            int groups = grid.getGroupCount();
            int fields = grid.getDataFieldCount();
            if( fields > 0 ) {
                // Data area 0, 1 and 2 select the all-records, each-record and one-group stock
                // datasets. Any other area leaves the dataset null.
                switch( grid.getDataArea() ) {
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
                //add DataFields
                for( int i = 0; i < fields; i++ ) {
                    // Fields fill the low, high, open and close slots in that order, each going to
                    // the first empty slot. Three fields give low, high and open and leave close
                    // empty; a fifth field or later is ignored.
                    actSummaryField = grid.getDataField( i );
                    //Set Low, High, Open and Close Field
                    if( ((StockForAllRecordsDataset)dataset).getLowField() == null ) {
                        ((StockForAllRecordsDataset)dataset).setLowField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getLowField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)dataset).getHighField() == null ) {
                        ((StockForAllRecordsDataset)dataset).setHighField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getHighField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)dataset).getOpenField() == null ) {
                        ((StockForAllRecordsDataset)dataset).setOpenField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getOpenField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((StockForAllRecordsDataset)dataset).getCloseField() == null ) {
                        ((StockForAllRecordsDataset)dataset).setCloseField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getCloseField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    }
                }

                // The group rule matches buildXYDataset: one group uses group 0, and two groups
                // use only group 1.
                if( dataset instanceof StockOneGroupDataset ) {
                    //Set OneGroup
                    switch( groups ) {
                        case 1:
                            ((StockOneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 0 ) );
                            Group newGroup = ((StockOneGroupDataset)dataset).getCategoryGroup();
                            copyGroupSettings( grid.getGroup( 0 ), newGroup, chart.getEngine(), dataset );
                            break;
                        case 2:
                            ((StockOneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 1 ) );
                            Group newGroup1 = ((StockOneGroupDataset)dataset).getCategoryGroup();
                            copyGroupSettings( grid.getGroup( 1 ), newGroup1, chart.getEngine(), dataset );
                            break;
                    }
                }
            }
            // The fallback runs when high is missing, or, for the open-close style, when open or
            // close is missing. A chart of that style with three fields reaches this block because
            // close is empty.
            if( dataset != null && ( dataset.getHighField() == null || plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) && (dataset.getOpenField() == null || dataset.getCloseField() == null) ) ) {
                //High or Low, Open or close Value should be set in a StockChart (even if there is no field)
                Field field = null;
                int datatype = 0;
                // The fallback field is chosen as in buildXYDataset: the first group field when
                // there are groups, else the first data field's field.
                if( groups > 0 && grid.getGroupField( 0 ) != null ) {
                    field = grid.getGroupField( 0 );
                } else if( fields > 0 && grid.getDataField( 0 ) != null ) {
                    field = grid.getDataField( 0 ).getField();
                }
                // datatype stays 0 for value types 6 and 7 and becomes 6 for any other type. It is
                // used as the summary operation of the filled slots.
                if( field.getValueType() != 6 && field.getValueType() != 7 ) {
                    datatype = 6;
                }
                if( field != null ) {
                    // The high field is set without a null check, so it is replaced with the
                    // fallback field whenever this block runs. Open and close are set only when
                    // empty.
                    dataset.setHighField( datatype, field, null, 0 );
                    if( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) {
                        if( dataset.getOpenField() == null ) {
                            dataset.setOpenField( datatype, field, null, 0 );
                        }
                        if( dataset.getCloseField() == null ) {
                            dataset.setCloseField( datatype, field, null, 0 );
                        }
                    }
                }
            }
            // As with the XY builder, a null dataset is installed when none was built.
            plot.setDataset( dataset );

        } catch( IllegalArgumentException iae ) {
            BaseUtils.error( ChartHelper.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( iae );
        }
    }

    /**
    * Create and fill the dataset of the gantt plot
    * 
    * @param grid the old chart to be converted
    * @param chart the new Chart2
    * @param plot the new plot
    */
    private static void buildGanttDataset( SummaryGrid grid, Chart2 chart, GanttPlot plot ) {
        GanttForEachRecordDataset dataset = null;
        SummaryField actSummaryField = null;
        try {
            int groups = grid.getGroupCount();
            int fields = grid.getDataFieldCount();
            if( fields > 0 ) {
                // Data areas 0 and 1 both produce an each-record Gantt dataset. Area 2 chooses the
                // one-group or two-group dataset by group count, and any other combination leaves
                // the dataset null.
                switch( grid.getDataArea() ) {
                    case 0:
                    case 1:
                        dataset = new GanttForEachRecordDataset( chart );
                        break;
                    case 2:
                        switch( groups ) {
                            case 1:
                                dataset = new GanttOneGroupDataset( chart );
                                break;
                            case 2:
                                dataset = new GanttTwoGroupsDataset( chart );
                                break;
                        }
                        break;
                }
                //add DataFields
                for( int i = 0; i < fields; i++ ) {
                    // Fields fill the start, end and progress slots in order. Start and end are
                    // always created with summary operation 20, whatever the old field used, while
                    // progress keeps the old field's operation.
                    actSummaryField = grid.getDataField( i );
                    //Set Start,End and ProgressField
                    if( ((GanttForEachRecordDataset)dataset).getStartField() == null ) {
                        ((GanttForEachRecordDataset)dataset).setStartField( 20, actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((GanttForEachRecordDataset)dataset).getStartField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((GanttForEachRecordDataset)dataset).getEndField() == null ) {
                        ((GanttForEachRecordDataset)dataset).setEndField( 20, actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((GanttForEachRecordDataset)dataset).getEndField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    } else if( ((GanttForEachRecordDataset)dataset).getProgressField() == null ) {
                        ((GanttForEachRecordDataset)dataset).setProgressField( actSummaryField.getSummaryOperation(), actSummaryField.getField(), actSummaryField.getField2nd(), actSummaryField.getSummaryNth() );
                        ((GanttForEachRecordDataset)dataset).getProgressField().setShowPercentVal( actSummaryField.getShowPercentVal() );
                    }
                }

                // Group 0 becomes the category group. With exactly two groups, group 1 is also set
                // as the series group, again with its settings copied.
                if( dataset instanceof GanttOneGroupDataset && groups > 0 ) {
                    ((GanttOneGroupDataset)dataset).setCategoryGroup( grid.getGroupField( 0 ) );
                    Group newGroup = ((GanttOneGroupDataset)dataset).getCategoryGroup();
                    copyGroupSettings( grid.getGroup( 0 ), newGroup, chart.getEngine(), dataset );
                    if( groups == 2 ) {
                        ((GanttTwoGroupsDataset)dataset).setSeriesGroup( grid.getGroupField( 1 ) );
                        Group newGroup1 = ((GanttTwoGroupsDataset)dataset).getSeriesGroup();
                        copyGroupSettings( grid.getGroup( 1 ), newGroup1, chart.getEngine(), dataset );
                    }
                }
            }
            // A null dataset is installed when no case above built one.
            plot.setDataset( dataset );

        } catch( IllegalArgumentException iae ) {
            BaseUtils.error( ChartHelper.getMsg( "DatasetCorrupt", chart.getLocalizationResources() ) );
            BaseUtils.error( iae );
        }
    }

    /**
     * Configures the BarPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureBarPlot( SummaryGrid grid, Chart2 chart, BarPlot plot ) {
        // This order is shared by the standard families: shared plot settings, then axes and label
        // position, then the dataset, then family settings, and chart.setPlot last, so the chart
        // receives a fully configured plot.
        configurePlot( grid, plot );
        configureStandardPlot( grid, plot );
        buildDataset( grid, chart, plot );
        // Every converted bar chart gets a fixed bar margin of 0.1, whatever the old chart used.
        plot.setBarMarginPercent( 0.1 );
        chart.setPlot( plot );
    }

    /**
     * Configures the AreaPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureAreaPlot( SummaryGrid grid, Chart2 chart, AreaPlot plot ) {
        configurePlot( grid, plot );
        configureStandardPlot( grid, plot );
        buildDataset( grid, chart, plot );
        // Every converted area chart gets outlines drawn.
        plot.setDrawOutline( true );
        chart.setPlot( plot );
    }

    /**
     * Configures the LinePlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureLinePlot( SummaryGrid grid, Chart2 chart, LinePlot plot ) {
        configurePlot( grid, plot );
        configureStandardPlot( grid, plot );
        buildDataset( grid, chart, plot );
        // Out-of-scale values are not drawn unless the old chart allowed them; in that case they
        // are drawn at the maximum.
        DrawOutOfScale drawOutOfScale = DrawOutOfScale.DO_NOT_DRAW;
        if( grid.isDrawOutOfScale() ) {
            drawOutOfScale = DrawOutOfScale.DRAW_ON_MAX;
        }
        plot.setDrawOutOfScale( drawOutOfScale );
        // ConnectNullValues
        plot.setDrawConnectedLines( grid.isDrawConnectedLines() );
        chart.setPlot( plot );
    }

    /**
     * Configures the PiePlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configurePiePlot( SummaryGrid grid, Chart2 chart, PiePlot plot ) {
        // Pie plots skip configureStandardPlot and so get no axis settings. Legend layout, label
        // format and label styling are applied after the dataset is built.
        configurePlot( grid, plot );
        buildDataset( grid, chart, plot );

        // PieLegendLayout depending on the LegendType
        PieLegendLayout legend = PieLegendLayout.SHOW_LABEL;
        // Legend types 0, 1 and 2 add percentage, amount, or both to the label. Any other value,
        // including 3, keeps the label-only default.
        switch( grid.getPieLegendType() ) {
            case 0:
                legend = PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE;
                break;
            case 1:
                legend = PieLegendLayout.SHOW_LABEL_AND_AMOUNT;
                break;
            case 2:
                legend = PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
                break;
        }
        plot.setLegendLayout( legend );

        // Type 3 shows both labels and values, overriding configurePlot, which showed only values
        // for that type.
        if( grid.getDataLabelType() == 3 ) {
            plot.setShowLabel( true );
            plot.setShowValue( true );
        }
        // When the slices show neither labels nor values and the legend type is not 3, the item
        // label format from configurePlot is replaced. Legend type 0 starts from
        // FixedNumberFormat(1), other types from FixedNumberFormat(0), and both are then set to 2
        // decimal places.
        if( !plot.isShowLabel() && !plot.isShowValue() ) {
            if( grid.getPieLegendType() != 3 ) {
                FixedNumberFormat nf = null;
                switch( grid.getPieLegendType() ) {
                    case 0:
                        nf = new FixedNumberFormat( 1 );
                        break;

                    default:
                        nf = new FixedNumberFormat( 0 );
                        break;
                }
                nf.setNumberOfDecimalPlaces( 2 );
                plot.setItemLabelFormat( nf );
            }
        }

        // Slice labels reuse the old category axis label font, passed on even when null. Their
        // color comes from key 10445, the key used for category tick labels.
        plot.setItemLabelFont( grid.getCategoryAxisLabelFont() );
        if( grid.getChartColor( 10445 ) != -1 ) {
            plot.setItemLabelColor( grid.getChartColor( 10445 ) );
        }
        // The label gap is fixed at 0.02 for every converted pie.
        plot.setItemLabelGap( 0.02 );
        chart.setPlot( plot );
    }

    /**
     * Configures the Chart3DPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureChart3DPlot( SummaryGrid grid, Chart2 chart, Chart3DPlot plot ) {
        configurePlot( grid, plot );
        configureStandardPlot( grid, plot );
        buildDataset( grid, chart, plot );

        BaseAxis axis;
        // series axes
        axis = plot.getSeriesAxis();
        // The series axis position follows the old chart's category-axis flags, with ON_MAX
        // winning when both are set.
        AxisPosition axisPosition = AxisPosition.NONE;
        if( grid.isCategoryAxisOnMin() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( grid.isCategoryAxisOnMax() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axis.setAxisPosition( axisPosition );
        ChartTitle chartTitle = axis.getTitle();
        // The series axis title is cleared and auto title turned off, whatever the old chart held.
        // Its tick labels get a fixed plain 12-point font and color 0.
        chartTitle.setTitle( "" );
        chartTitle.setShowAutoTitle( false );
        axis.setTitle( chartTitle );
        axis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        axis.setTickLabelColor( 0 );
        plot.setSeriesAxis( axis );

        // data axes
        DiscreteNumberAxis dataAxis = plot.getDataAxis();
        // These fixed values override the data-axis title color and tick label font and color that
        // configureStandardPlot copied from the old chart.
        chartTitle = dataAxis.getTitle();
        chartTitle.setColor( 0 );
        dataAxis.setTitle( chartTitle );
        dataAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        dataAxis.setTickLabelColor( 0 );
        plot.setDataAxis( dataAxis );

        // category axis
        axis = plot.getCategoryAxis();
        chartTitle = axis.getTitle();
        chartTitle.setColor( 0 );
        // The category title font size comes from the chart height by two integer divisions, with
        // a floor of 10; the name and style of the current title font are kept. Height 6000 gives
        // 6000/15 = 400 and 400/25 = 16, while height 3000 gives 8, which is raised to 10.
        int fontSize = grid.getHeight() / 15 / 25;
        if( fontSize < 10 ) {
            fontSize = 10;
        }
        Font fontBackup = chartTitle.getFont();
        chartTitle.setFont( new Font( fontBackup.getName(), fontBackup.getStyle(), fontSize ) );
        axis.setTitle( chartTitle );
        fontBackup = axis.getTickLabelFont();
        // The tick label font keeps its name but becomes plain 12-point, dropping the style and
        // size that configureAxis copied.
        axis.setTickLabelFont( new Font( fontBackup.getName(), Font.PLAIN, 12 ) );
        // Category tick labels get this fixed color value, replacing any color copied by
        // configureAxis.
        axis.setTickLabelColor( 0xFF0000 );
        plot.setCategoryAxis( axis );
        chart.setPlot( plot );
    }

    /**
     * Configures the PolarPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configurePolarPlot( SummaryGrid grid, Chart2 chart, PolarPlot plot ) {
        configurePlot( grid, plot );
        configureStandardPlot( grid, plot );
        buildDataset( grid, chart, plot );

        // Both polar axes get gray axis lines and grid lines. ColorUtils.toCcColor converts the
        // AWT gray into the int form these setters take.
        int gridColor = ColorUtils.toCcColor( Color.gray );
        BaseAxis catAxis = plot.getCategoryAxis();
        catAxis.setAxisLineColor( gridColor );
        catAxis.setGridlineColor( gridColor );
        BaseAxis dataAxis = plot.getDataAxis();
        dataAxis.setAxisLineColor( gridColor );
        dataAxis.setGridlineColor( gridColor );
        chart.setPlot( plot );
    }

    /**
     * Configures the XYPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureXYPlot( SummaryGrid grid, Chart2 chart, XYPlot plot ) {
        // XY charts skip configurePlot, so color sequence, gradient alpha, data labels, marker
        // shape and item label format are not copied. configureStandardPlot still runs, and the
        // axis setup below replaces part of what it did.
        configureStandardPlot( grid, plot );
        buildXYDataset( grid, chart, plot );

        // category axes
        ContinuousNumberAxis axisX = plot.getCategoryAxis();

        // Title
        ChartTitle chartTitle;
        // The X axis title is rebuilt with the same rules as configureAxis and replaces the title
        // set through configureStandardPlot.
        chartTitle = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        chartTitle.setTitle( grid.getCategoryAxisTitle() );
        chartTitle.setShowAutoTitle( grid.isCategoryAxisAutoTitle() );
        // Autotitle
        if( grid.isCategoryAxisAutoTitle() ) {
            chartTitle.setAutoTitle( grid.getCategoryAxisTitle() );
        }
        // format
        Font font = grid.getCategoryAxisTitleFont();
        if( font != null ) {
            chartTitle.setFont( font );
        }
        int color = grid.getChartColor( 10443 );
        if( color != -1 ) {
            chartTitle.setColor( color );
        }
        axisX.setTitle( chartTitle );

        // TickLabelFont
        Font tickLabelfont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( grid.getCategoryAxisLabelFont() != null ) {
            tickLabelfont = grid.getCategoryAxisLabelFont();
        }
        axisX.setTickLabelFont( tickLabelfont );

        //TickLabelColor
        if( grid.getChartColor( 10445 ) != -1 ) {
            axisX.setTickLabelColor( grid.getChartColor( 10445 ) );
        }

        // gridlinesVisible
        axisX.setGridlinesVisible( grid.isCategoryGridlinesVisible() );
        // Set AutomaticScale
        axisX.setAutomaticScale( true );

        // ON_MAX is checked second and wins when both category flags are set.
        AxisPosition axisPosition = AxisPosition.NONE;
        if( grid.isCategoryAxisOnMin() ) {
            axisPosition = AxisPosition.ON_MIN;
        }
        if( grid.isCategoryAxisOnMax() ) {
            axisPosition = AxisPosition.ON_MAX;
        }
        axisX.setAxisPosition( axisPosition );

        plot.setCategoryAxis( axisX );

        // data axes
        ContinuousNumberAxis axisY = plot.getDataAxis();
        // configureDiscreteNumberAxis copies the old automatic-scale flag onto this
        // ContinuousNumberAxis, and the next step forces it to true regardless.
        configureDiscreteNumberAxis( grid, axisY );

        // Set AutomaticScale
        axisY.setAutomaticScale( true );

        plot.setDataAxis( axisY );

        // The bubble size coefficient is derived from the old marker size through
        // ChartHelper.getGapRatio.
        plot.setSizeCoefficient( ChartHelper.getGapRatio( grid.getMarkerSize() ) );

        chart.setPlot( plot );
    }

    /**
     * Configures the StockPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureStockPlot( SummaryGrid grid, Chart2 chart, StockPlot plot ) {
        // Stock charts skip configurePlot. configureStandardPlot runs first, and the category and
        // data axes are then configured again from the old chart.
        configureStandardPlot( grid, plot );
        buildStockDataset( grid, chart, plot );

        // category axes
        GroupAxis axisCategory = plot.getCategoryAxis();
        // configureAxis runs a second time on the same category axis; because it sets every value
        // from the old chart, the result matches a single pass.
        configureAxis( grid, axisCategory );
        plot.setCategoryAxis( axisCategory );

        // data axes
        ContinuousNumberAxis axisData = plot.getDataAxis();

        // The data axis is configured a second time here after configureStandardPlot already did
        // it; any marker is added again on this pass.
        configureDiscreteNumberAxis( grid, axisData );

        plot.setDataAxis( axisData );

        chart.setPlot( plot );
    }

    /**
     * Configures the GanttPlot.
     * 
     * @param grid the old chart to be converted
     * @param chart the new Chart2
     * @param plot the new plot
     */
    private static void configureGanttPlot( SummaryGrid grid, Chart2 chart, GanttPlot plot ) {
        // Gantt charts skip configurePlot. The data axis goes through configureDateAxis instead of
        // the number axis setup.
        configureStandardPlot( grid, plot );
        buildGanttDataset( grid, chart, plot );

        // category axes
        GroupAxis axisCategory = plot.getCategoryAxis();
        configureAxis( grid, axisCategory );
        plot.setCategoryAxis( axisCategory );

        // data axes
        ContinuousDateAxis axisData = plot.getDataAxis();

        // The date axis gets title, fonts, colors, order and position from the old chart, with a
        // null tick label format.
        configureDateAxis( grid, axisData );

        plot.setDataAxis( axisData );
        // Gantt bars are drawn fully opaque, replacing any alpha from earlier steps.
        plot.setForegroundAlpha( 1.0f );
        chart.setPlot( plot );
    }

    /**
     * Copies group settings from one group to another group.
     * 
     * @param sourceGroup the source group
     * @param targetGroup the target group
     * @param engine Engine
     * @param dataset dataset which is used
     */
    private static void copyGroupSettings( Group sourceGroup, Group targetGroup, Engine engine, BaseDataset dataset ) {
        // The sort mode is copied first; it may be reset to 0 below and again in
        // applyBySummaryOrder.
        targetGroup.setSort( sourceGroup.getSort() );

        // Name customization 1 copies the database field. Mode 2 re-creates the formula as a new
        // formula field named "group name" with type 3 in the engine's fields, so each converted
        // group with such a formula adds one. A null source formula is set as null, and any other
        // mode becomes 0.
        if( sourceGroup.getCustomizeGroupNameField() == 1 ) {
            targetGroup.setCustomizeGroupNameField( 1 );
            targetGroup.setGroupNameDbField( sourceGroup.getGroupNameDbField() );
        } else if( sourceGroup.getCustomizeGroupNameField() == 2 ) {
            targetGroup.setCustomizeGroupNameField( 2 );
            FormulaField formulaField = sourceGroup.getGroupNameFormula();
            FormulaField targetFormulaField;
            if( formulaField == null ) {
                targetFormulaField = null;
            } else {
                // The formula text, not the source FormulaField object, is passed to the engine's
                // field list, so the target group holds a field of its own.
                targetFormulaField = ReportStartup.getEngineData( engine ).getFields().addFormulaField( "group name", formulaField.getFormula(), 3 );
            }
            targetGroup.setGroupNameFormula( targetFormulaField );
        } else {
            targetGroup.setCustomizeGroupNameField( 0 );
        }

        targetGroup.setSectionWillBePrinted( sourceGroup.getSectionWillBePrinted() );
        // The specified order and the by-summary order are copied only when present. The target
        // receives the result of copy() for the by-summary order, and applyBySummaryOrder edits
        // that order.
        if( sourceGroup.getSpecifiedOrder() != null ) {
            targetGroup.setSpecifiedOrder( sourceGroup.getSpecifiedOrder() );
        }
        if( sourceGroup.getBySummaryOrder() != null ) {
            targetGroup.setBySummaryOrder( sourceGroup.getBySummaryOrder().copy() );
        }

        // Sort modes 3 and 4 need a specified or by-summary order. When the source has neither,
        // the target falls back to sort 0; a source with sort 4 and both orders null ends with
        // sort 0.
        if( (sourceGroup.getSort() == 3 || sourceGroup.getSort() == 4)
            && sourceGroup.getSpecifiedOrder() == null && sourceGroup.getBySummaryOrder() == null ) {
            //specified or by summaryOrder without an order => no sort
            targetGroup.setSort( 0 );
        }
        //copy the SummaryOrder correctly
        applyBySummaryOrder( targetGroup, dataset );

    }

    /**
     * Apply the SummaryOrder correctly
     * 
     * @param group the target group
     * @param dataset the dataset which is used
     */
    private static void applyBySummaryOrder( Group group, BaseDataset dataset ) {
        // Only sort mode 4 with an order is handled. The order's first summary field comes from
        // the source group and is replaced by an equivalent data field of the new dataset, so
        // sorting refers to a field the dataset computes.
        if( group.getSort() == 4 && group.getBySummaryOrder() != null ) {
            BySummaryOrder order = group.getBySummaryOrder();
            SummaryField sumField = order.getSummaryField( 0 );
            SummaryField foundSumField = null;
            if( sumField != null ) {
                // tries all possible SummaryFields
                for( Object dataField : dataset.getDataFields() ) {
                    // The first equivalent data field wins. Data fields must already be on the
                    // dataset, which is why every builder adds them before copying group settings.
                    if( compareSummaryFields( sumField, (SummaryField)dataField ) ) {
                        foundSumField = (SummaryField)dataField;
                        break;
                    }
                }
                if( foundSumField != null ) {
                    // The old first entry is removed before the match is added; for a one-entry
                    // order the match becomes entry 0 again.
                    order.removeSummaryField( 0 );
                    order.addSummaryField( foundSumField );
                }
            }
            // When the order has no first summary field or no data field matches, the order is
            // dropped and sorting switches to 0.
            if( foundSumField == null ) {
                // no matching data field: drop the summary order
                group.setBySummaryOrder( null );
                group.setSort( 0 );
            }
        }
    }

    /**
     * Compares two SummaryFields.
     * 
     * @param first the base SummaryField
     * @param second the SummaryField that will be compared
     * 
     * @return true if both SummaryFields are equivalent, otherwise false
     */
    public static boolean compareSummaryFields( SummaryField first, SummaryField second ) {
        // Two summary fields are equivalent when they share the operation, the main and second
        // field by name, the nth value when there is a second field, and the percent flag. Two
        // sums over distinct field objects with the same name compare as equal.
        if( first.getSummaryOperation() != second.getSummaryOperation() ) {
            return false;
        }
        if( !fieldsEqual( first.getField(), second.getField() ) ) {
            return false;
        }
        if( !fieldsEqual( first.getField2nd(), second.getField2nd() ) ) {
            return false;
        }
        // The nth value matters only when a second field exists. fieldsEqual has already passed,
        // so both fields then have one.
        if( first.getField2nd() != null && first.getSummaryNth() != second.getSummaryNth() ) {
            return false;
        }
        if( first.getShowPercentVal() != second.getShowPercentVal() ) {
            return false;
        }
        return true;
    }

    /**
     * Return if two fields are the same.
     * 
     * @param a First field
     * @param b Second field
     * @return If first field and second field are the same
     */
    private static boolean fieldsEqual( Field a, Field b ) {
        // Fields compare by name only. Two nulls count as equal, and null against a non-null field
        // does not.
        if( a != null ) {
            if( b == null || !a.getName().equals( b.getName() ) ) {
                return false;
            }
        } else {
            if( b != null ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build number pattern for PatternNumberFormat with locale.
     *
     * @param vp values properties
     * @param locale locale for number format
     * @return number pattern
     * @see PatternNumberFormat#setPattern(String)
     */
    private static String buildNumberPattern( ValueProperties vp, Locale locale ) {
        StringBuilder result = new StringBuilder();

        // check format type
        if( vp.getNumberFormatType() == 2 ) {
            // Format type 2 uses the locale's own patterns. Without a currency symbol it takes the
            // locale's integer pattern and adds '.' plus one '0' per decimal place, so two places
            // append ".00". With any other symbol type the locale's currency pattern is used
            // unchanged, and decimal places are ignored.
            if( vp.getCurrencySymbolType() == 0 ) {
                // The cast assumes the NumberFormat factory returns a DecimalFormat. A
                // ClassCastException ends in the catch of createItemLabelFormat.
                result.append( ((DecimalFormat)NumberFormat.getIntegerInstance( locale )).toPattern() );
                if( vp.getNDecimalPlaces() > 0 ) {
                    // '.' and '0' are DecimalFormat pattern symbols, so the printed separator
                    // still follows the locale.
                    result.append( '.' );
                    for( int i = 0; i < vp.getNDecimalPlaces(); i++ ) {
                        result.append( '0' );
                    }
                }
            } else {
                result.append( ((DecimalFormat)NumberFormat.getCurrencyInstance( locale )).toPattern() );
            }

        } else {
            // generate positive part
            String positiveMask;
            // use comma?
            if( vp.getUseThousandsSeparator() ) {
                // Two flags choose the integer mask: thousands separator and leading zero. Both on
                // give "#,##0", separator only gives "#,###", and neither gives "####", where '#'
                // prints no zero for a zero digit.
                if( vp.getUseLeadingZero() ) {
                    positiveMask = "#,##0";
                } else {
                    positiveMask = "#,###";
                }
            } else {
                if( vp.getUseLeadingZero() ) {
                    positiveMask = "###0";
                } else {
                    positiveMask = "####";
                }
            }
            // Decimal places are appended as fixed zeros, so "#,##0" with 2 places becomes
            // "#,##0.00".
            if( vp.getNDecimalPlaces() > 0 ) {
                positiveMask += '.';
                for( int i = 0; i < vp.getNDecimalPlaces(); i++ ) {
                    positiveMask += '0';
                }
            }
            if( vp.getCurrencySymbolType() == 0 ) {
                // no currency symbol: only the negative part varies
                switch( vp.getNegativeType() ) {
                    // Negative type 0 repeats the positive mask as the negative subpattern, 1 puts
                    // '-' in front, 2 puts '-' behind and 3 wraps it in parentheses. Any other
                    // type emits only the positive mask. "#,##0.00" with type 3 gives
                    // "#,##0.00;(#,##0.00)".
                    case 0:
                        result.append( positiveMask ).append( ';' ).append( positiveMask );
                        break;

                    case 1:
                        result.append( positiveMask ).append( ';' ).append( '-' ).append( positiveMask );
                        break;

                    case 2:
                        result.append( positiveMask ).append( ';' ).append( positiveMask ).append( '-' );
                        break;

                    case 3:
                        result.append( positiveMask ).append( ';' ).append( '(' ).append( positiveMask ).append( ')' );
                        break;

                    default:
                        result.append( positiveMask );
                        break;
                }
            } else {
                // currency symbol with separator in front of or behind the number
                String prefix = new StringBuilder().append( vp.getCurrencySymbol() ).append( vp.getCurrencySeparator() ).toString();
                // The prefix above is symbol then separator, and the suffix is separator then
                // symbol. Symbol "$" with separator " " gives "$ " and " $".
                String suffix = new StringBuilder().append( vp.getCurrencySeparator() ).append( vp.getCurrencySymbol() ).toString();
                // Positions 0 and 1 put the symbol in front and 2 and 3 behind. Together with the
                // negative type, the position decides where the minus or parentheses go relative
                // to the symbol.
                int position = vp.getCurrencyPosition();
                String mask = positiveMask;

                switch( vp.getNegativeType() ) {
                    case 0: {
                        String positive;
                        // For negative type 0 both subpatterns are identical, and any position
                        // other than 0 and 1 uses the suffix. With "$ " the result is "$ #,##0;$
                        // #,##0".
                        if( position != 0 && position != 1 ) {
                            positive = mask + suffix;
                        } else {
                            positive = prefix + mask;
                        }
                        mask = positive + ';' + positive;
                        break;
                    }

                    case 1:
                        // Position 0 puts the minus between symbol and number, "$ #,##0;$ -#,##0",
                        // and position 1 puts it before the symbol, "-$ #,##0". Positions 2 and 3
                        // put it before the number with the suffix, "-#,##0 $".
                        if( position == 0 ) {
                            mask = prefix + mask + ';' + prefix + '-' + mask;
                        }
                        if( position == 1 ) {
                            String positive = prefix + mask;
                            mask = positive + ';' + '-' + positive;
                        }
                        if( position == 2 || position == 3 ) {
                            String positive = mask + suffix;
                            mask = positive + ';' + '-' + positive;
                        }
                        break;

                    case 2:
                        // Positions 0, 1 and 3 put the minus after the whole positive form, "$
                        // #,##0-". Position 2 puts it between number and suffix, "#,##0- $".
                        if( position == 0 || position == 1 ) {
                            String positive = prefix + mask;
                            mask = positive + ';' + positive + '-';
                        }
                        if( position == 3 ) {
                            String positive = mask + suffix;
                            mask = positive + ';' + positive + '-';
                        }
                        if( position == 2 ) {
                            mask = mask + suffix + ';' + mask + '-' + suffix;
                        }
                        break;

                    case 3:
                        // Positions 1 and 3 put the parentheses around the symbol too, "($
                        // #,##0)". Positions 0 and 2 keep the symbol outside, "$ (#,##0)" and
                        // "(#,##0) $".
                        if( position == 1 ) {
                            String positive = prefix + mask;
                            mask = positive + ';' + '(' + positive + ')';
                        }
                        if( position == 3 ) {
                            String positive = mask + suffix;
                            mask = positive + ';' + '(' + positive + ')';
                        }
                        if( position == 0 ) {
                            mask = prefix + mask + ';' + prefix + '(' + mask + ')';
                        }
                        if( position == 2 ) {
                            mask = mask + suffix + ';' + '(' + mask + ')' + suffix;
                        }
                        break;

                    // Negative types outside 0 to 3, and positions that no case above handles,
                    // leave the plain mask without any currency symbol.
                    default:
                        break;
                }
                result.append( mask );
            }
        }
        // The result is a pattern string for PatternNumberFormat.setPattern.
        return result.toString();
    }
}
