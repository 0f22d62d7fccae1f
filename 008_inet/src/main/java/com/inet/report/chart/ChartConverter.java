/*
 * Builds a Chart2 that reproduces an existing Chart's look and data bindings, and can swap one for
 * the other inside a section. replaceChart adds a bar-style Chart2 with the same bounds and passes
 * both charts to convertChartToChart2. That method copies borders, colors, tooltips, hyperlink,
 * legend and titles, then picks a convert method from the old style code. Each convert method
 * applies the settings all plots share, configures the axes, fills a dataset from the old X and Y
 * sources (copying group sort and naming through copyGroupSettings), and installs the plot on the
 * Chart2. Label and tick formats come from createNumberFormat, which uses buildNumberPattern to
 * turn value properties into a DecimalFormat-style pattern; all methods are static and keep no
 * state between calls.
 */
package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.Chart;
import com.inet.report.Chart2;
import com.inet.report.ChartFormatProperties;
import com.inet.report.ChartHelper;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.RDC;
import com.inet.report.ReportException;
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
import com.inet.report.chart.jfree.ScaledDrawingSupplier;
import com.inet.report.chart.jfree.ScatterChart2;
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
 * Converts old Chart instances to new Chart2.
 */
public class ChartConverter
{

    /**
     * Replaces an old Chart with a new Chart2.
     *
     * @param chart Chart to replace
     */
    public static void replaceChart( Chart chart )
    {
        // The parent is cast to Section. A chart with no parent is left as it is and no Chart2 is
        // added. The old chart is removed only after conversion, so its settings can still be read
        // while the new chart is filled.
        Section section = (Section) chart.getParent();
        if( section == null )
        {
            return;
        }

        // Create a new Chart2 with default style
        Chart2 newChart = section.addChart2( BarStyle.BAR2D, chart.getX(), chart.getY(), chart.getWidth(),
                                             chart.getHeight() );

        // Convert properties
        convertChartToChart2( chart, newChart );

        // Remove old chart
        section.remove( chart );
    }

    /**
     * Copies the old chart's settings onto chart2 and finally replaces chart2's plot with one
     * built for the old style code. The Chart2 made by replaceChart starts as a 2D bar chart, but
     * the plot installed here decides the final type. Unrecognised style codes fall back to a 2D
     * bar plot.
     */
    public static void convertChartToChart2( Chart chart, Chart2 chart2 )
    {
        // Copy common properties
        chart2.setSuppress( chart.isSuppress() );
        // Each property is copied together with its formula counterpart, so both the fixed value
        // and the formula that can override it carry over. The same pairing is used for every
        // border side, both colors, drop shadow and hyperlink.
        chart2.setSuppressFormula( chart.getSuppressFormula() );
        chart2.setSuppressIfDuplicated( chart.isSuppressIfDuplicated() );
        chart2.setSuppressIfDuplicatedFormula( chart.getSuppressIfDuplicatedFormula() );
        chart2.setToolTipsText( chart.getToolTipsText() );
        chart2.setToolTipsTextFormula( chart.getToolTipsTextFormula() );
        chart2.setLeftLineStyle( chart.getLeftLineStyle() );
        chart2.setLeftLineStyleFormula( chart.getLeftLineStyleFormula() );
        chart2.setTopLineStyle( chart.getTopLineStyle() );
        chart2.setTopLineStyleFormula( chart.getTopLineStyleFormula() );
        chart2.setRightLineStyle( chart.getRightLineStyle() );
        chart2.setRightLineStyleFormula( chart.getRightLineStyleFormula() );
        chart2.setBottomLineStyle( chart.getBottomLineStyle() );
        chart2.setBottomLineStyleFormula( chart.getBottomLineStyleFormula() );
        chart2.setForeColor( chart.getForeColor() );
        chart2.setForeColorFormula( chart.getForeColorFormula() );
        chart2.setBackColor( chart.getBackColor() );
        chart2.setBackColorFormula( chart.getBackColorFormula() );
        chart2.setDropShadow( chart.isDropShadow() );
        chart2.setDropShadowFormula( chart.getDropShadowFormula() );
        chart2.setHyperlinkUrl( chart.getHyperlinkUrl() );
        chart2.setHyperlinkUrlFormula( chart.getHyperlinkUrlFormula() );

        // Orientation is passed as a string naming the PlotOrientation constant rather than as an
        // object.
        if( chart.getHorizontal() )
        {
            chart2.setPlotOrientation( "PlotOrientation.HORIZONTAL" ); //$NON-NLS-1$
        }
        else
        {
            chart2.setPlotOrientation( "PlotOrientation.VERTICAL" ); //$NON-NLS-1$
        }

        // #### LEGEND ####

        Legend legend = new Legend();
        // Placement starts as NONE and changes only when the old chart shows a legend. A hidden
        // legend therefore still produces a Legend on chart2, just with placement NONE.
        LegendPlacement legendAlign = LegendPlacement.NONE;

        if( chart.getShowLegend() )
        {
            int oldStyle = chart.getLegendPosition();
            // Old position codes fold onto three placements: 4 goes left, 0 and 3 go right, 1 and
            // 2 go bottom, and any other code also goes right. For example, code 2 gives BOTTOM
            // and code 7 gives RIGHT.
            switch( oldStyle )
            {
                case ( 4 ):
                legendAlign = LegendPlacement.LEFT;
                break;
                case ( 0 ):
                case ( 3 ):
                legendAlign = LegendPlacement.RIGHT;
                break;
                case ( 1 ):
                case ( 2 ):
                legendAlign = LegendPlacement.BOTTOM;
                break;
                default:
                legendAlign = LegendPlacement.RIGHT;
                break;
            }
            // Font and color are copied only when present. A null font or a color of -1 keeps
            // whatever the new Legend already has.
            Font legendFont = chart.getFontLegend();
            if( legendFont != null )
            {
                legend.setLegendFont( legendFont );
            }
            // getTextFontColor returns -1 when no color is stored. Every title and axis color
            // below uses the same check, each read with its own text-font code.
            int legendColor = chart.getTextFontColor( 10447 );
            if( legendColor != -1 )
            {
                legend.setLegendColor( legendColor );
            }
        }

        legend.setLegendPlacement( legendAlign );
        // The legend is set on chart2 in every case, including placement NONE.
        chart2.setLegend( legend );

        // #### HEADER TITLE ###

        ChartTitle chartTitle = chart2.getHeaderTitle();
        // The title text is always copied. When auto text is on, the same text is also stored as
        // the auto title, so the old text is present whichever of the two chart2 displays.
        chartTitle.setTitle( chart.getTitle() );
        chartTitle.setShowAutoTitle( chart.getChartTitleAutoText() );
        if( chart.getChartTitleAutoText() )
        {
            chartTitle.setAutoTitle( chart.getTitle() );
        }
        Font titleFont = chart.getFontTitle();
        if( titleFont != null )
        {
            chartTitle.setFont( titleFont );
        }
        int titleColor = chart.getTextFontColor( 10440 );
        if( titleColor != -1 )
        {
            chartTitle.setColor( titleColor );
        }
        // The edited title is set back explicitly rather than relying on the getter's object being
        // the one chart2 keeps. The subtitle and footnote follow the same get, edit, set pattern.
        chart2.setHeaderTitle( chartTitle );

        // #### SUBTITLE ####

        ChartTitle subTitle = chart2.getSubtitle();
        // Unlike the header title and the footnote, the subtitle text is copied only when auto
        // text is off, and no auto title is stored.
        subTitle.setShowAutoTitle( chart.getSubTitleAutoText() );
        if( !chart.getSubTitleAutoText() )
        {
            subTitle.setTitle( chart.getSubTitle() );
        }
        Font subTitleFont = chart.getFontSubTitle();
        if( subTitleFont != null )
        {
            subTitle.setFont( subTitleFont );
        }
        int subTitleColor = chart.getTextFontColor( 10441 );
        if( subTitleColor != -1 )
        {
            subTitle.setColor( subTitleColor );
        }
        chart2.setSubtitle( subTitle );

        // #### FOOTNOTE ####

        ChartTitle footnote = chart2.getFootnote();
        // Same rule as the header title: the text is always copied and also becomes the auto title
        // when footer auto text is on.
        footnote.setTitle( chart.getFootnoteTitle() );
        footnote.setShowAutoTitle( chart.getFooterAutoText() );
        if( chart.getFooterAutoText() )
        {
            footnote.setAutoTitle( chart.getFootnoteTitle() );
        }
        Font footnoteFont = chart.getFontFootnoteTitle();
        if( footnoteFont != null )
        {
            footnote.setFont( footnoteFont );
        }
        int footnoteColor = chart.getTextFontColor( 10442 );
        if( footnoteColor != -1 )
        {
            footnote.setColor( footnoteColor );
        }
        chart2.setFootnote( footnote );

        // Maps the old style code to the default plot of a matching new style. Several codes share
        // one target; for example, 40 and 799 both become PIE3D, and 160 and 1330 both become the
        // 3D BAR plot.
        switch( chart.getStyle() )
        {
            case ( 0 ):
            // Codes 0 to 5 are the six bar variants: 2D and 3D, each plain, stacked and percent.
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR2D.getDefaultPlot() );
            break;

            case ( 1 ):
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR2D_STACKED.getDefaultPlot() );
            break;

            case ( 2 ):
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR2D_PERCENT.getDefaultPlot() );
            break;

            case ( 3 ):
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR3D.getDefaultPlot() );
            break;

            case ( 4 ):
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR3D_STACKED.getDefaultPlot() );
            break;

            case ( 5 ):
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR3D_PERCENT.getDefaultPlot() );
            break;

            case ( 532 ):
            // Codes 532 to 535 give stacked and percent areas in 2D and 3D. No code in this switch
            // yields a plain area plot.
            convertAreaPlot( chart, chart2, (AreaPlot) AreaStyle.AREA2D_STACKED.getDefaultPlot() );
            break;

            case ( 533 ):
            convertAreaPlot( chart, chart2, (AreaPlot) AreaStyle.AREA2D_PERCENT.getDefaultPlot() );
            break;

            case ( 534 ):
            convertAreaPlot( chart, chart2, (AreaPlot) AreaStyle.AREA3D_STACKED.getDefaultPlot() );
            break;

            case ( 535 ):
            convertAreaPlot( chart, chart2, (AreaPlot) AreaStyle.AREA3D_PERCENT.getDefaultPlot() );
            break;

            case ( 266 ):
            // Codes 266 to 271 cover the six line variants: plain, stacked and percent, each with
            // and without markers.
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE.getDefaultPlot() );
            break;

            case ( 267 ):
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE_STACKED.getDefaultPlot() );
            break;

            case ( 268 ):
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE_PERCENT.getDefaultPlot() );
            break;

            case ( 269 ):
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE_MARKER.getDefaultPlot() );
            break;

            case ( 270 ):
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE_MARKER_STACKED.getDefaultPlot() );
            break;

            case ( 271 ):
            convertLinePlot( chart, chart2, (LinePlot) LineStyle.LINE_MARKER_PERCENT.getDefaultPlot() );
            break;

            case ( 1862 ):
            // Code 1862 becomes a scatter plot and 2394 a bubble plot, both through convertXYPlot.
            // For bubbles, populateXYDataset also needs a size field and repairs it when missing.
            convertXYPlot( chart, chart2, (XYPlot) XYStyle.SCATTER.getDefaultPlot() );
            break;

            case ( 2394 ):
            convertXYPlot( chart, chart2, (XYPlot) XYStyle.BUBBLE.getDefaultPlot() );
            break;

            case ( 798 ):
            convertPiePlot( chart, chart2, (PiePlot) PieStyle.PIE2D.getDefaultPlot() );
            break;

            case ( 40 ):
            case ( 799 ):
            convertPiePlot( chart, chart2, (PiePlot) PieStyle.PIE3D.getDefaultPlot() );
            break;

            case ( 800 ):
            case ( 801 ):
            // Codes 800 and 801 take the multiple-pie plot through convertPiePlot, which accepts
            // it as a PiePlot. populateDataset then tells it apart from a single pie when building
            // the dataset.
            convertPiePlot( chart, chart2, (MultiplePiePlot) MultiplePieStyle.PIE3D_MULTIPLE.getDefaultPlot() );
            break;
            
            case ( 2660 ):
            convertStockPlot( chart, chart2, (StockPlot) StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
            break;
            
            case ( 2661 ):
            // Code 2661 picks the open/close variant only when the old chart has at least four Y
            // sources, enough to fill low, high, open and close in populateStockDataset. With
            // three or fewer it uses high/low, as code 2660 always does.
            if (chart.getYAxisSourcesCount() < 4)
            {
                convertStockPlot( chart, chart2, (StockPlot) StockStyle.STOCK_HIGH_LOW.getDefaultPlot() );
            }
            else
            {
                convertStockPlot( chart, chart2, (StockPlot) StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.getDefaultPlot() );
            }
            break;

            case ( 3458 ):
            convertGanttPlot( chart, chart2, (GanttPlot) GanttStyle.GANTT.getDefaultPlot() );
            break;

            case ( 1063 ):
            // Ring codes 1063, 1065 and 1066 all become the 2D ring; only 1064 gives the 3D ring.
            case ( 1065 ):
            case ( 1066 ):
            convertPiePlot( chart, chart2, (PiePlot) PieStyle.RING2D.getDefaultPlot() );
            break;

            case ( 1064 ):
            convertPiePlot( chart, chart2, (PiePlot) PieStyle.RING3D.getDefaultPlot() );
            break;

            case ( 2128 ):
            // Polar codes: 2128 for the plain and 2129 for the stacked polar plot.
            convertPolarPlot( chart, chart2, (PolarPlot) PolarStyle.POLAR.getDefaultPlot() );
            break;

            case ( 2129 ):
            convertPolarPlot( chart, chart2, (PolarPlot) PolarStyle.POLAR_STACKED.getDefaultPlot() );
            break;

            case ( 160 ):
            case ( 1330 ):
            // Codes from 160 up to 5002 map to the 3D plot variants, all handled by
            // convertChart3DPlot.
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.BAR.getDefaultPlot() );
            break;
            case ( 5002 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.FLOATING_CUBES.getDefaultPlot() );
            break;
            case ( 1331 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.PYRAMID.getDefaultPlot() );
            break;
            case ( 1332 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.OCTAGON.getDefaultPlot() );
            break;
            case ( 1333 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.CUTCORNER.getDefaultPlot() );
            break;
            case ( 5000 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.AREA_CONNECTED_SERIES.getDefaultPlot() );
            break;
            case ( 5001 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.AREA_CONNECTED_GROUPS.getDefaultPlot() );
            break;
            case ( 1596 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.SURFACE.getDefaultPlot() );
            break;
            case ( 1597 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.SURFACE_SOLID.getDefaultPlot() );
            break;
            case ( 1598 ):
            convertChart3DPlot( chart, chart2, (Chart3DPlot) Chart3DStyle.SURFACE_HONEYCOMB.getDefaultPlot() );
            break;
            // Any style code not listed falls back to a 2D bar plot, the same as code 0.
            default:
            // set default plot if style is unknown
            convertBarPlot( chart, chart2, (BarPlot) BarStyle.BAR2D.getDefaultPlot() );
            break;
        }
    }

    /**
     * Applies the settings every plot type shares: color sequence, color formula, same colors for
     * same groups, transparency, label and value visibility, item shape and item label format.
     * Every convert method calls it first. Later steps may overwrite what it sets, as
     * convertPiePlot does with the label format and convertGanttPlot with the alpha.
     */
    private static void applyCommonPlotSettings( Chart chart, AbstractPlot plot )
    {
        // #### color settings ####

        if( chart.getUseCustomizeColors() )
        {
            // Custom colors are stored as ints and converted one by one with RDC.toJavaColor. A
            // null or empty array leaves the plot's existing sequence.
            int[] customColors = chart.getCustomizeColors();
            if( customColors != null && customColors.length != 0 )
            {
                Color[] toApply = new Color[customColors.length];
                for( int i = 0; i < customColors.length; i++ )
                {
                    toApply[i] = RDC.toJavaColor( customColors[i] );
                }
                plot.setColorSequence( toApply );
            }
        }

        // Checked after the custom colors, so when both flags are set the black-and-white sequence
        // wins.
        if( chart.getUseBlackWhite() )
        {
            plot.setColorSequence( (Color[]) DChartUtilities.getDefaultBlackAndWhiteColorSequence() );
        }

        // #### formula ####
        plot.setColorFormula( chart.getColorFormula() );

        plot.setSameColorsForSameGroups( chart.getUseSameXColors() );

        // Transparency gives alpha 0.5 by default, 0.75 for bar styles and 0.65 for XY styles.
        // Without the flag the plot's alpha is not touched here.
        if( chart.getUseTransparency() )
        {
            float alpha = .5f;

            // test for bar plot
            ChartStyle theStyle = plot.getStyle();
            if( theStyle instanceof BarStyle )
            {
                alpha = .75f;
            }
            // test for xyPlot style
            else if( theStyle instanceof XYStyle )
            {
                alpha = .65f;
            }

            plot.setForegroundAlpha( alpha );
        }

        // #### Labels ####
        plot.setShowLabel( chart.getDataPoints() == 1 );
        // Data-point mode 1 shows labels, and modes 2 and 3 show values; any other mode shows
        // neither. configureStandardPlot reads mode 2 again for cumulative values, and
        // convertPiePlot turns labels on as well for mode 3.
        plot.setShowValue( chart.getDataPoints() == 2 || chart.getDataPoints() == 3 );

        // #### shapes ####

        ItemShape itemShape = new ItemShape();

        // Old marker codes 1, 4, 5 and 8 map to shape types 1, 2, 3 and 4. Any other code leaves
        // the ItemShape's type as constructed, while its size is still set below.
        switch( chart.getMarkerShape() )
        {
            case ( 1 ):
            itemShape.setShapeType( 1 );
            break;
            case ( 4 ):
            itemShape.setShapeType( 2 );
            break;
            case ( 5 ):
            itemShape.setShapeType( 3 );
            break;
            case ( 8 ):
            itemShape.setShapeType( 4 );
            break;
        }

        // The old marker size is passed through ScaledDrawingSupplier.scaleFactor rather than
        // copied as a raw number.
        itemShape.setShapeSize( ScaledDrawingSupplier.scaleFactor( chart.getMarkerSize() ) );
        plot.setItemShape( itemShape );

        // #### labels ####

        ChartFormat labelFormat = createNumberFormat( chart.getDataPointsFormat(), chart.getItemLabelFormatProperties(),
                                                      chart );
        // Item labels get a format built from the old data-points format mode and its format
        // properties. For mode 13 this format is null.
        plot.setItemLabelFormat( labelFormat );
    }

    /**
     * Configures what category-based plots share: cumulative values, category axis, data axis, a
     * fixed 0 to 1 range for some styles, and the item label position. The bar, area, line, 3D and
     * polar converters call it after applyCommonPlotSettings and before populateDataset.
     */
    private static void configureStandardPlot( Chart chart, StandardPlot plot )
    {
        // Cumulative values are shown only for data-point mode 2, the same mode that turns values
        // on in applyCommonPlotSettings.
        if( chart.getDataPoints() == 2 )
        {
            plot.setShowCumulativeValues( true );
        }
        else
        {
            plot.setShowCumulativeValues( false );
        }

        // Set category axis
        BaseAxis groupAxis = plot.getCategoryAxis();
        // The axis is fetched from the plot, configured in place and set back, so the plot holds
        // the configured instance. The data axis below follows the same pattern.
        configureGroupAxis( chart, groupAxis );
        plot.setCategoryAxis( groupAxis );

        // Set data axis
        DiscreteNumberAxis dataAxis = plot.getDataAxis();
        configureDataAxis( chart, dataAxis );

        // check if this is a special kind of chart and set from 0 to 1

        int chartStyle = chart.getStyle();

        // For styles that ChartHelper reports as isKind533, isKindFour or isKindTwo, the data
        // range is pinned to 0.0 to 1.0. This replaces any manual or automatic range
        // configureDataAxis has just set, so it must come after that call.
        if( ChartHelper.isKind533( chartStyle ) || ChartHelper.isKindFour( chartStyle ) || ChartHelper.isKindTwo( chartStyle ) )
        {
            NumberRange range = new NumberRange( 0.0, 1.0 );
            dataAxis.setRange( range );
        }

        plot.setDataAxis( dataAxis );

        // #### data labels position ####

        switch( chart.getDataPointsPosition() )
        {
            // Old positions 0 to 3 map to 10 to 13 in the same order. Any other value falls back
            // to 10, the same as 0.
            case ( 0 ):
            plot.setItemLabelPosition( 10 );
            break;

            case ( 1 ):
            plot.setItemLabelPosition( 11 );
            break;

            case ( 2 ):
            plot.setItemLabelPosition( 12 );
            break;

            case ( 3 ):
            plot.setItemLabelPosition( 13 );
            break;

            default:
            plot.setItemLabelPosition( 10 );
            break;

        }

    }

    /**
     * Builds a label or tick format from an old format mode in two passes. The first switch
     * chooses the format object, and the second adjusts decimal places and abbreviation on a
     * FixedNumberFormat; modes not named in the first switch keep FixedNumberFormat(0). For
     * example, mode 11 first gives FixedNumberFormat(2), then a thousands abbreviation with 0
     * decimals. Mode 4 gives FixedNumberFormat(2) with 2 decimals.
     */
    private static ChartFormat createNumberFormat( int mode, ChartFormatProperties props, Chart chart )
    {
        ChartFormat format = new FixedNumberFormat( 0 );

        switch( mode )
        {
            case ( 3 ):
            case ( 4 ):
            case ( 11 ):
            case ( 12 ):
            format = new FixedNumberFormat( 2 );
            break;
            case ( 5 ):
            case ( 6 ):
            case ( 7 ):
            format = new FixedNumberFormat( 1 );
            break;
            // Mode 8 uses a pattern built from props and the engine locale; with null props the
            // default FixedNumberFormat(0) remains. If building or setting the pattern throws, the
            // exception is swallowed and the PatternNumberFormat is returned without that pattern.
            case ( 8 ): // pattern built from the format properties
            if( props != null )
            {
                format = new PatternNumberFormat();
                try
                {
                    String pattern = buildNumberPattern( props, chart.getEngine().getLocale() );
                    ( (PatternNumberFormat) format ).setPattern( pattern );
                }
                catch( Exception ex )
                {
                    // nothing
                }
            }

            break;
            // Mode 13 returns null for no number format. The second switch has no case for 13, so
            // the null is never cast.
            case ( 13 ):
            // no number format
            format = null;
            break;

            default:
            break;
        }

        // Only modes for which the first switch produced a FixedNumberFormat appear here, so the
        // casts hold; modes 8 and 13 are absent. Mode 9, for example, keeps FixedNumberFormat(0)
        // from the first pass and then gets a thousands abbreviation with 0 decimals. Mode 10 gets
        // millions the same way.
        switch( mode )
        {
            case ( 0 ):
            case ( 3 ):
            case ( 5 ):
            ( (FixedNumberFormat) format ).setNumberOfDecimalPlaces( 0 );
            break;
            case ( 1 ):
            case ( 6 ):
            ( (FixedNumberFormat) format ).setNumberOfDecimalPlaces( 1 );
            break;
            case ( 2 ):
            case ( 4 ):
            case ( 7 ):
            ( (FixedNumberFormat) format ).setNumberOfDecimalPlaces( 2 );
            break;
            case ( 9 ):
            case ( 11 ):
            ( (FixedNumberFormat) format ).setAbbreviation( Abbreviation.ABBREVIATION_THOUSANDS );
            ( (FixedNumberFormat) format ).setNumberOfDecimalPlaces( 0 );
            break;

            case ( 10 ):
            case ( 12 ):
            ( (FixedNumberFormat) format ).setAbbreviation( Abbreviation.ABBREVIATION_MILLIONS );
            ( (FixedNumberFormat) format ).setNumberOfDecimalPlaces( 0 );
            break;

        }

        return format;
    }

    /**
     * Copies the group title, tick label font and color, reverse order, axis position and
     * gridlines onto a category axis. Label rotation and width are applied only when the axis is a
     * GroupAxis. Used by configureStandardPlot and by the stock and Gantt converters.
     */
    private static void configureGroupAxis( Chart chart, BaseAxis axis )
    {
        // Set axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 ); //$NON-NLS-1$

        // The title is seeded with a bold 14-point SansSerif font. The old group-title font and
        // color replace the seed only when set, and when auto text is on the text is also stored
        // as the auto title.
        title.setTitle( chart.getGroupTitle() );

        title.setShowAutoTitle( chart.getGroupTitleAutoText() );
        if( chart.getGroupTitleAutoText() )
        {
            title.setAutoTitle( chart.getGroupTitle() );
        }

        Font groupFont = chart.getFontGroupsTitle();
        if( groupFont != null )
        {
            title.setFont( groupFont );
        }

        int groupColor = chart.getTextFontColor( 10443 );
        if( groupColor != -1 )
        {
            title.setColor( groupColor );
        }

        axis.setTitle( title );

        // #### tick labels ####

        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 ); //$NON-NLS-1$

        // Tick labels fall back to plain 12-point SansSerif when the old chart has no X-axis font.
        if( chart.getFontXAxis() != null )
        {
            tickFont = chart.getFontXAxis();
        }

        axis.setTickLabelFont( tickFont );

        // tick label color
        int tickColor = chart.getTextFontColor( 10445 );
        if( tickColor != -1 )
        {
            axis.setTickLabelColor( tickColor );
        }

        axis.setInverseOrder( chart.getGroupInReverseOrder() );

        // Position defaults to NONE; the bottom flag gives ON_MIN and the top flag ON_MAX. Top is
        // tested last, so it wins when both flags are set.
        AxisPosition position = AxisPosition.NONE;

        if( chart.getGroupAxisBottom() )
        {
            position = AxisPosition.ON_MIN;
        }

        if( chart.getGroupAxisTop() )
        {
            position = AxisPosition.ON_MAX;
        }

        axis.setAxisPosition( position );

        axis.setGridlinesVisible( chart.getShowGroupGridlines() );

        if( axis instanceof GroupAxis )
        {
            // Auto-fit is kept only when there is no rotation and the label width percent is 0 or
            // 100. Otherwise the rotation is converted from degrees to radians, the percent
            // becomes a ratio, and labels are limited to one line. For example, 45 degrees and 60
            // percent give about 0.785 radians and a ratio of 0.6.
            if( chart.getTextRotationXAxis() == 0
                && ( chart.getPercentOfChartWidthForXLabel() == 100 || chart.getPercentOfChartWidthForXLabel() == 0 ) )
            {
                ( (GroupAxis) axis ).setAutoFitTickLabel( true );
            }
            else
            {
                ( (GroupAxis) axis ).setAutoFitTickLabel( false );

                // compute angle in radians
                double angle = Math.PI * chart.getTextRotationXAxis() / 180;
                ( (GroupAxis) axis ).setTickLabelRotationAngle( new Double( angle ) );

                // Converting to float before dividing keeps the fraction, so 60 becomes 0.6 rather
                // than the 0 that int division would give.
                float ratio = ( new Float( chart.getPercentOfChartWidthForXLabel() ) ).floatValue() / 100;
                ( (GroupAxis) axis ).setTickLabelWidthRatio( new Float( ratio ) );
                ( (GroupAxis) axis ).setTickLabelMaximumLines( 1 );
            }
        }
    }

    /**
     * Copies the data title, tick labels, number format, order, position, gridlines, step width,
     * division count and range onto a numeric data axis. When the axis is a ContinuousNumberAxis
     * it also sets automatic scale and a line marker. Called from configureStandardPlot and from
     * the XY and stock converters; convertXYPlot forces automatic scale on afterwards.
     */
    private static void configureDataAxis( Chart chart, DiscreteNumberAxis axis )
    {
        // #### title ####

        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 ); //$NON-NLS-1$

        title.setTitle( chart.getYAxisTitle() );

        title.setShowAutoTitle( chart.getDataTitleAutoText() );
        if( chart.getDataTitleAutoText() )
        {
            title.setAutoTitle( chart.getYAxisTitle() );
        }

        Font dataFont = chart.getFontDataTitle();
        if( dataFont != null )
        {
            title.setFont( dataFont );
        }

        int dataColor = chart.getTextFontColor( 10444 );
        if( dataColor != -1 )
        {
            title.setColor( dataColor );
        }
        axis.setTitle( title );

        // #### tick labels ####

        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 ); //$NON-NLS-1$

        if( chart.getFontYAxis() != null )
        {
            tickFont = chart.getFontYAxis();
        }

        axis.setTickLabelFont( tickFont );

        // tick label color
        int tickColor = chart.getTextFontColor( 10446 );
        if( tickColor != -1 )
        {
            axis.setTickLabelColor( tickColor );
        }

        // number format of data labels
        axis.setTickLabelFormat( createNumberFormat( chart.getNumberFormat(), chart.getDataAxisFormatProperties(), chart ) );

        // descending order = inverse order
        axis.setInverseOrder( chart.getDescendingDataAxis() );

        // Left and right swap meaning with orientation. For a vertical chart, left gives ON_MIN
        // and right ON_MAX; for a horizontal chart, left gives ON_MAX and right ON_MIN. Right is
        // tested last and wins when both are set, and with neither set the position stays NONE.
        AxisPosition position = AxisPosition.NONE;

        // the axis position depends on the orientation
        if( chart.getHorizontal() )
        {
            if( chart.getDataAxisLeft() )
            {
                position = AxisPosition.ON_MAX;
            }

            if( chart.getDataAxisRight() )
            {
                position = AxisPosition.ON_MIN;
            }
        }
        else
        {
            if( chart.getDataAxisLeft() )
            {
                position = AxisPosition.ON_MIN;
            }

            if( chart.getDataAxisRight() )
            {
                position = AxisPosition.ON_MAX;
            }
        }

        axis.setAxisPosition( position );

        // gridlines visible
        axis.setGridlinesVisible( chart.getShowDataGridlines() );

        // A step width is set only when the old chart asks for one; otherwise the axis keeps its
        // own.
        if( chart.getUseDataAxisStepWidth() )
        {
            axis.setStepWidth( new Double( chart.getDataAxisStepWidth() ) );
        }

        // With manual divisions, a count of 0 or less is passed as null, so the axis gets no fixed
        // count instead of a count of zero.
        if( chart.getNodManual() )
        {
            Integer nod = null;

            if( chart.getNumberOfDivisions() > 0 )
            {
                nod = chart.getNumberOfDivisions();
            }

            axis.setNumberOfDivisions( nod );
        }

        // A manual range copies the old maximum and minimum as upper and lower bound.
        // configureStandardPlot may later replace the whole range with 0 to 1.
        if( chart.getAutoRange() )
        {
            axis.getRange().setAutoRange( true );
        }
        else
        {
            axis.getRange().setAutoRange( false );
            axis.getRange().setUpperBound( new Double( chart.getDataValuesMax() ) );
            axis.getRange().setLowerBound( new Double( chart.getDataValuesMin() ) );
        }

        // model-specific settings
        if( axis instanceof ContinuousNumberAxis )
        {
            ( (ContinuousNumberAxis) axis ).setAutomaticScale( chart.getAutoScaleDataAxis() );

            // One line marker is added at the old adapted-line value, and only when the old chart
            // draws that line.
            if( chart.getDrawAdaptedLine() )
            {
                LineMarker marker = new LineMarker();
                marker.setValue( chart.getAdaptedLineAt() );
                ( (ContinuousNumberAxis) axis ).addMarker( marker );
            }
        }
    }

    /**
     * Date variant of configureDataAxis, used for the Gantt plot. It copies the title and the tick
     * label font and color, clears the tick label format, and sets order and position. Unlike
     * configureDataAxis, it does not swap left and right by orientation, and it copies no
     * gridlines, step width, divisions or range.
     */
    private static void configureDateDataAxis( Chart chart, ContinuousDateAxis axis )
    {
        // #### title ####

        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 ); //$NON-NLS-1$

        title.setTitle( chart.getYAxisTitle() );

        title.setShowAutoTitle( chart.getDataTitleAutoText() );
        if( chart.getDataTitleAutoText() )
        {
            title.setAutoTitle( chart.getYAxisTitle() );
        }

        Font dataFont = chart.getFontDataTitle();
        if( dataFont != null )
        {
            title.setFont( dataFont );
        }

        int dataColor = chart.getTextFontColor( 10444 );
        if( dataColor != -1 )
        {
            title.setColor( dataColor );
        }
        axis.setTitle( title );

        // #### tick labels ####

        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 ); //$NON-NLS-1$

        if( chart.getFontYAxis() != null )
        {
            tickFont = chart.getFontYAxis();
        }

        axis.setTickLabelFont( tickFont );

        // tick label color
        int tickColor = chart.getTextFontColor( 10446 );
        if( tickColor != -1 )
        {
            axis.setTickLabelColor( tickColor );
        }

        // number format of data labels
        axis.setTickLabelFormat( null );

        // descending order = inverse order
        axis.setInverseOrder( chart.getDescendingDataAxis() );

        // Left gives ON_MIN and right ON_MAX in either orientation. Right wins when both are set,
        // and NONE remains when neither is.
        AxisPosition position = AxisPosition.NONE;

        if( chart.getDataAxisLeft() )
        {
            position = AxisPosition.ON_MIN;
        }

        if( chart.getDataAxisRight() )
        {
            position = AxisPosition.ON_MAX;
        }

        axis.setAxisPosition( position );

    }

    /**
     * Builds the dataset for bar, area, line, pie, 3D and polar plots and hands it to the plot.
     * Data type 44 takes every Y source and reads the selection mode from the first. Data type 43
     * reads one summary from the X sources and always uses the grouped mode. MultiplePiePlot is
     * tested before PiePlot at the end, because a multiple pie is also a PiePlot but takes a
     * standard dataset. An IllegalArgumentException is logged and leaves the plot without a
     * dataset.
     */
    private static void populateDataset( final Chart chart, final Chart2 chart2, AbstractPlot plot )
    {
        BaseDataset dataset = null;
        Group group = null;

        try
        {

            int xAxisFields = chart.getXAxisSourcesCount();
            // yAxisFields stays -1 for data types other than 44 and 43. No dataset is then built,
            // and the plot receives null.
            int yAxisFields = -1;

            if( chart.getDataType() == 44 )
            {
                yAxisFields = chart.getYAxisSourcesCount();
            }
            else
                if( chart.getDataType() == 43 )
                {
                    // For data type 43 there is one data field. The X count is forced to 2 for a
                    // double group and to 1 otherwise, whatever getXAxisSourcesCount returned.
                    yAxisFields = 1;
                    if( chart.getIsDoubleGroup() )
                    {
                        xAxisFields = 2;
                    }
                    else
                    {
                        xAxisFields = 1;
                    }

                }

            if( yAxisFields > 0 )
            {
                // Data type 43 always takes the grouped path, 2. For type 44, the first Y source's
                // selection decides for all sources: 0 all records, 1 each record, 2 grouped.
                int source = 2;
                if( chart.getDataType() == 44 )
                {
                    source = chart.getYAxisSource( 0 ).getChartFieldSelect();
                }

                // create data fields for every data source
                switch( source )
                {
                    case ( 0 ):
                    // all records case
                    dataset = new ForAllRecordsDataset( chart2 );

                    // Each Y source becomes one data field in source order, so data field i
                    // matches Y source i. syncBySummaryOrder relies on this index match when it
                    // reconnects summary sort orders.
                    for( int i = 0; i < yAxisFields; i++ )
                    {
                        SummaryField summaryField = chart.getYAxisSource( i );

                        ( ( ForAllRecordsDataset ) dataset ).addDataField( summaryField.getSummaryOperation(),
                                                                summaryField.getField(), summaryField.getField2nd(),
                                                                summaryField.getSummaryNth() );

                        ( ( ForAllRecordsDataset ) dataset ).getDataField( i )
                                                            .setShowPercentVal( summaryField.getShowPercentVal() );

                    }
                    break;

                    case ( 1 ):
                    // for each record case
                    dataset = new ForEachRecordDataset( chart2 );

                    for( int i = 0; i < yAxisFields; i++ )
                    {
                        SummaryField summaryField = chart.getYAxisSource( i );

                        ( ( ForEachRecordDataset ) dataset ).addDataField( summaryField.getSummaryOperation(),
                                                                summaryField.getField(), summaryField.getField2nd(),
                                                                summaryField.getSummaryNth() );

                        ( ( ForEachRecordDataset ) dataset ).getDataField( i )
                                                            .setShowPercentVal( summaryField.getShowPercentVal() );

                    }

                    // a bar chart with a single series is not colored by series
                    if( plot.getStyle() instanceof BarStyle && yAxisFields == 1 )
                    {
                        plot.setColorBySeries( false );
                    }

                    break;
                    case ( 2 ):

                    switch( xAxisFields )
                    {
                        case ( 1 ):
                        dataset = new OneGroupDataset( chart2 );

                        for( int i = 0; i < yAxisFields; i++ )
                        {
                            SummaryField summaryField;

                            // For type 43 the summary is read from X source i. yAxisFields is 1
                            // there, so only X source 0 is read.
                            if( chart.getDataType() == 43 )
                            {
                                summaryField = (SummaryField) chart.getXAxisSource( i );
                            }
                            else
                            {
                                summaryField = chart.getYAxisSource( i );
                            }

                            ( ( OneGroupDataset ) dataset ).addDataField( summaryField.getSummaryOperation(),
                                                                summaryField.getField(), summaryField.getField2nd(),
                                                                summaryField.getSummaryNth() );

                            ( ( OneGroupDataset ) dataset ).getDataField( i )
                                                           .setShowPercentVal( summaryField.getShowPercentVal() );

                        }

                        // For type 43 the category is the summary's own group field, with settings
                        // copied from that group. For type 44 the first X source is the category,
                        // with settings from the chart's group 0.
                        if( chart.getDataType() == 43 )
                        {
                            group = ( (SummaryField) chart.getXAxisSource( 0 ) ).getGroup();
                            ( ( OneGroupDataset ) dataset ).setCategoryGroup( group.getField() );
                            copyGroupSettings( group, ( ( OneGroupDataset ) dataset ).getCategoryGroup(),
                                               chart2.getEngine(), dataset );
                        }
                        else
                        {
                            ( ( OneGroupDataset ) dataset ).setCategoryGroup( chart.getXAxisSource( 0 ) );

                            group = ( ( OneGroupDataset ) dataset ).getCategoryGroup();
                            copyGroupSettings( chart.getGroup( 0 ), group, chart2.getEngine(), dataset );
                        }

                        // a bar chart with a single series is not colored by series
                        if( plot.getStyle() instanceof BarStyle && yAxisFields == 1 )
                        {
                            plot.setColorBySeries( false );
                        }

                        break;
                        // With two X fields, a single pie (a PiePlot that is not a
                        // MultiplePiePlot) gets a one-group dataset, and every other plot gets a
                        // two-group dataset. Only the first summary source is used in both cases.
                        case ( 2 ):

                        // a single pie chart always gets a one group dataset

                        if( plot instanceof PiePlot && !( plot instanceof MultiplePiePlot ) )
                        {
                            dataset = new OneGroupDataset( chart2 );
                        }
                        else
                        {
                            dataset = new TwoGroupsDataset( chart2 );
                        }

                        SummaryField summaryField;

                        if( chart.getDataType() == 43 )
                        {
                            summaryField = (SummaryField) chart.getXAxisSource( 0 );
                        }
                        else
                        {
                            summaryField = chart.getYAxisSource( 0 );
                        }

                        if( dataset instanceof OneGroupDataset )
                        {
                            ( ( OneGroupDataset ) dataset ).addDataField( summaryField.getSummaryOperation(),
                                                                summaryField.getField(), summaryField.getField2nd(),
                                                                summaryField.getSummaryNth() );

                            ( ( OneGroupDataset ) dataset ).getDataField( 0 )
                                                           .setShowPercentVal( summaryField.getShowPercentVal() );

                            // For the one-group pie, type 44 uses X source 1 and chart group 1, so
                            // the second of the two groups supplies the categories. Type 43 uses
                            // the summary's own group.
                            if( chart.getDataType() == 43 )
                            {
                                // Category group
                                group = ( (SummaryField) chart.getXAxisSource( 0 ) ).getGroup();
                                ( ( OneGroupDataset ) dataset ).setCategoryGroup( group.getField() );
                                copyGroupSettings( group, ( ( OneGroupDataset ) dataset ).getCategoryGroup(),
                                                   chart2.getEngine(), dataset );

                            }
                            else
                            {
                                // not a cross tab
                                ( ( OneGroupDataset ) dataset ).setCategoryGroup( chart.getXAxisSource( 1 ) );

                                group = ( ( OneGroupDataset ) dataset ).getCategoryGroup();
                                copyGroupSettings( chart.getGroup( 1 ), group, chart2.getEngine(), dataset );
                            }

                        }
                        else
                        {
                            // dataset is an TwoGroupsDataset

                            TwoGroupsDataset newDataset = (TwoGroupsDataset) dataset;

                            newDataset.setDataField( summaryField.getSummaryOperation(), summaryField.getField(),
                                                     summaryField.getField2nd(), summaryField.getSummaryNth() );

                            newDataset.getDataField().setShowPercentVal( summaryField.getShowPercentVal() );

                            // For a cross tab, the summary's group becomes the series group. The
                            // group that ChartHelper.findPreviousGroup returns for it becomes the
                            // category.
                            if( chart.getDataType() == 43 )
                            {
                                // Category group has to be next higher group from series group
                                group = ( (SummaryField) chart.getXAxisSource( 0 ) ).getGroup();

                                // If finding or using the previous group throws any exception, the
                                // half-built two-group dataset is dropped. A one-group dataset
                                // replaces it, with the same summary as its data field and the
                                // summary's group as its category.
                                try
                                {
                                    Group catGroup = ChartHelper.findPreviousGroup( group, chart.getEngine() );

                                    newDataset.setCategoryGroup( catGroup.getField() );
                                    copyGroupSettings( catGroup, newDataset.getCategoryGroup(), chart2.getEngine(),
                                                       dataset );

                                    newDataset.setSeriesGroup( group.getField() );
                                    copyGroupSettings( group, newDataset.getSeriesGroup(), chart2.getEngine(), dataset );

                                }
                                catch( Exception ex )
                                {
                                    // cannot find category group
                                    dataset = new OneGroupDataset( chart2 );
                                    ( (OneGroupDataset) dataset ).addDataField( summaryField.getSummaryOperation(),
                                                                          summaryField.getField(),
                                                                          summaryField.getField2nd(),
                                                                          summaryField.getSummaryNth() );
                                    ( (OneGroupDataset) dataset ).getDataField( 0 )
                                                                 .setShowPercentVal( summaryField.getShowPercentVal() );

                                    ( (OneGroupDataset) dataset ).setCategoryGroup( group.getField() );
                                    copyGroupSettings( group, ( (OneGroupDataset) dataset ).getCategoryGroup(),
                                                       chart2.getEngine(), dataset );
                                }

                            }
                            else
                            {
                                // not a cross tab
                                newDataset.setCategoryGroup( chart.getXAxisSource( 0 ) );
                                // Outside a cross tab, X source 0 with chart group 0 gives the
                                // category, and X source 1 with chart group 1 gives the series.
                                group = newDataset.getCategoryGroup();
                                copyGroupSettings( chart.getGroup( 0 ), group, chart2.getEngine(), dataset );

                                newDataset.setSeriesGroup( chart.getXAxisSource( 1 ) );
                                group = newDataset.getSeriesGroup();
                                copyGroupSettings( chart.getGroup( 1 ), group, chart2.getEngine(), dataset );
                            }

                        }

                        break;
                        // Any other X count leaves dataset null, so the plot receives null.
                        default:
                        break;
                    }
                    break;
                }
            }

            // #### set final dataset ####

            if( plot instanceof StandardPlot )
            {
                ( (StandardPlot) plot ).setDataset( (StandardDataset) dataset );
            }
            else
                if( plot instanceof MultiplePiePlot )
                {
                    ( (MultiplePiePlot) plot ).setDataset( (StandardDataset) dataset );
                }
                else
                    if( plot instanceof PiePlot )
                    {
                        ( (PiePlot) plot ).setDataset( (PieDataset) dataset );
                    }

        }

        catch( IllegalArgumentException iae )
        {
            // Only IllegalArgumentException is caught. The dataset is not set on the plot, and the
            // localized message and stack trace are reported through BaseUtils.
            BaseUtils.error( ChartHelper.getMessage( "DatasetCorrupt", chart2.getLocalizationResources() ) ); //$NON-NLS-1$
            BaseUtils.printStackTrace( iae );
        }

    }

    /**
     * Builds the dataset for scatter and bubble plots. The first Y source's selection picks
     * all-records, grouped or each-record. Every Y source then fills the next empty slot in the
     * order X, Y, size, so a fourth source is ignored. A missing Y field, or a missing size field
     * on a bubble plot, is filled from a fallback field before the dataset is set.
     */
    private static void populateXYDataset( final Chart chart, final Chart2 chart2, XYPlot plot )
    {
        XYDataset dataset = null;
        Group group = null;

        try
        {
            int xAxisFields = chart.getXAxisSourcesCount();
            int yAxisFields = chart.getYAxisSourcesCount();

            // create data fields for every data source
            if( yAxisFields > 0 )
            {
                switch( chart.getYAxisSource( 0 ).getChartFieldSelect() )
                {

                    case ( 0 ):
                    // all records case
                    dataset = new XYForAllRecordsDataset( chart2 );
                    break;

                    case ( 2 ):

                    dataset = new XYOneGroupDataset( chart2 );
                    break;

                    case ( 1 ):
                    // for each record case
                    dataset = new XYForEachRecordDataset( chart2 );
                    break;

                    default:
                    break;

                }

                // assign the sources to the free fields in order
                for( int i = 0; i < yAxisFields; i++ )
                {
                    SummaryField summaryField = chart.getYAxisSource( i );

                    // The slot is chosen by checking which field is still null. A scatter plot
                    // with a single Y source therefore has only X set and depends on the repair
                    // step for Y.
                    if( ( (XYForAllRecordsDataset) dataset ).getXField() == null )
                    {
                        ( (XYForAllRecordsDataset) dataset ).setXField( summaryField.getSummaryOperation(),
                                                                        summaryField.getField(),
                                                                        summaryField.getField2nd(),
                                                                        summaryField.getSummaryNth() );
                        ( (XYForAllRecordsDataset) dataset ).getXField().setShowPercentVal( summaryField.getShowPercentVal() );
                    }
                    else
                        if( ( (XYForAllRecordsDataset) dataset ).getYField() == null )
                        {
                            ( (XYForAllRecordsDataset) dataset ).setYField( summaryField.getSummaryOperation(),
                                                                            summaryField.getField(),
                                                                            summaryField.getField2nd(),
                                                                            summaryField.getSummaryNth() );
                            ( (XYForAllRecordsDataset) dataset ).getYField().setShowPercentVal( summaryField.getShowPercentVal() );
                        }
                        else
                            if( ( (XYForAllRecordsDataset) dataset ).getSizeField() == null )
                            {
                                ( (XYForAllRecordsDataset) dataset ).setSizeField( summaryField.getSummaryOperation(),
                                                                                   summaryField.getField(),
                                                                                   summaryField.getField2nd(),
                                                                                   summaryField.getSummaryNth() );
                                ( (XYForAllRecordsDataset) dataset ).getSizeField().setShowPercentVal( summaryField.getShowPercentVal() );
                            }

                }

                // Only the grouped dataset gets a category group. All-records and each-record
                // datasets receive none here.
                if( dataset instanceof XYOneGroupDataset )
                {
                    switch( xAxisFields )
                    {
                        case ( 1 ):
                        ( (XYOneGroupDataset) dataset ).setCategoryGroup( chart.getXAxisSource( 0 ) );

                        group = ( (XYOneGroupDataset) dataset ).getCategoryGroup();
                        copyGroupSettings( chart.getGroup( 0 ), group, chart2.getEngine(), dataset );

                        break;

                        // With two X fields, X source 1 and chart group 1 become the category and
                        // X source 0 is not used.
                        case ( 2 ):

                        ( (XYOneGroupDataset) dataset ).setCategoryGroup( chart.getXAxisSource( 1 ) );

                        group = ( (XYOneGroupDataset) dataset ).getCategoryGroup();
                        copyGroupSettings( chart.getGroup( 1 ), group, chart2.getEngine(), dataset );

                        break;
                        default:
                        break;
                    }

                }
            }

            // #### create repair fields ####

            // fall back to the field of the first source if fields are missing

            if( dataset != null && ( dataset.getYField() == null || ( plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null ) ) )
            {
                // The fallback field is X source 0 when there is one, otherwise the field behind Y
                // source 0. Its summary operation is 6, unless the value type is 6 or 7, in which
                // case it stays 0. A ReportException while reading the value type cancels the
                // repair.
                Field theField = null;
                int summaryOperation = 0;
                if( xAxisFields > 0 && chart.getXAxisSource( 0 ) != null )
                {
                    theField = chart.getXAxisSource( 0 );
                }
                else
                    if( yAxisFields > 0 && chart.getYAxisSource( 0 ) != null )
                    {
                        theField = chart.getYAxisSource( 0 ).getField();
                    }

                try
                {
                    if( theField.getValueType() != 6 && theField.getValueType() != 7 )
                    {
                        summaryOperation = 6;
                    }
                }
                catch( ReportException re )
                {
                    theField = null;
                }
                if( theField != null )
                {
                    // Only empty slots are filled and an existing Y or size field is kept. For
                    // example, a bubble chart with two Y sources has X and Y set, so only size
                    // takes the fallback field.
                    if( dataset.getYField() == null )
                    {
                        dataset.setYField( summaryOperation, theField, null, 0 );
                    }
                    if( plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null )
                    {
                        dataset.setSizeField( summaryOperation, theField, null, 0 );
                    }

                }
            }

            // #### set final dataset ####

            plot.setDataset( dataset );

        }

        catch( IllegalArgumentException iae )
        {
            // Same handling as populateDataset: the plot gets no dataset and the error is
            // reported.
            BaseUtils.error( ChartHelper.getMessage( "DatasetCorrupt", chart2.getLocalizationResources() ) ); //$NON-NLS-1$
            BaseUtils.printStackTrace( iae );
        }

    }

    /**
     * Stock counterpart of populateXYDataset. Y sources fill low, high, open and close in that
     * order, so a fifth source is ignored. Grouped datasets take their category from X source 0,
     * or from X source 1 when there are two. A repair step runs when high is missing, or when the
     * open/close style lacks open or close.
     */
    private static void populateStockDataset( final Chart chart, final Chart2 chart2, StockPlot plot )
    {
        StockDataset dataset = null;
        Group group = null;

        try
        {
            int xAxisFields = chart.getXAxisSourcesCount();
            int yAxisFields = chart.getYAxisSourcesCount();

            // create data fields for every data source
            if( yAxisFields > 0 )
            {
                switch( chart.getYAxisSource( 0 ).getChartFieldSelect() )
                {

                    case ( 0 ):
                    dataset = new StockForAllRecordsDataset( chart2 );
                    break;

                    case ( 2 ):

                    dataset = new StockOneGroupDataset( chart2 );
                    break;

                    case ( 1 ):

                    dataset = new StockForEachRecordDataset( chart2 );
                    break;

                    default:
                    break;

                }

                // assign the sources to the free fields in order
                for( int i = 0; i < yAxisFields; i++ )
                {
                    SummaryField summaryField = chart.getYAxisSource( i );

                    // Slots are chosen by nullness, so with two Y sources the first becomes low
                    // and the second high.
                    if( ( (StockForAllRecordsDataset) dataset ).getLowField() == null )
                    {
                        ( (StockForAllRecordsDataset) dataset ).setLowField( summaryField.getSummaryOperation(),
                                                                             summaryField.getField(),
                                                                             summaryField.getField2nd(),
                                                                             summaryField.getSummaryNth() );
                        ( (StockForAllRecordsDataset) dataset ).getLowField().setShowPercentVal( summaryField.getShowPercentVal() );
                    }
                    else
                        if( ( (StockForAllRecordsDataset) dataset ).getHighField() == null )
                        {
                            ( (StockForAllRecordsDataset) dataset ).setHighField( summaryField.getSummaryOperation(),
                                                                                  summaryField.getField(),
                                                                                  summaryField.getField2nd(),
                                                                                  summaryField.getSummaryNth() );
                            ( (StockForAllRecordsDataset) dataset ).getHighField().setShowPercentVal( summaryField.getShowPercentVal() );
                        }
                        else
                            if( ( (StockForAllRecordsDataset) dataset ).getOpenField() == null )
                            {
                                ( (StockForAllRecordsDataset) dataset ).setOpenField( summaryField.getSummaryOperation(),
                                                                                      summaryField.getField(),
                                                                                      summaryField.getField2nd(),
                                                                                      summaryField.getSummaryNth() );
                                ( (StockForAllRecordsDataset) dataset ).getOpenField().setShowPercentVal( summaryField.getShowPercentVal() );
                            }
                            else
                                if( ( (StockForAllRecordsDataset) dataset ).getCloseField() == null )
                                {
                                    ( (StockForAllRecordsDataset) dataset ).setCloseField( summaryField.getSummaryOperation(),
                                                                                           summaryField.getField(),
                                                                                           summaryField.getField2nd(),
                                                                                           summaryField.getSummaryNth() );
                                    ( (StockForAllRecordsDataset) dataset ).getCloseField().setShowPercentVal( summaryField.getShowPercentVal() );
                                }

                }

                // Only the grouped stock dataset gets a category; the all-records and each-record
                // variants receive none.
                if( dataset instanceof StockOneGroupDataset )
                {
                    switch( xAxisFields )
                    {
                        case ( 1 ):
                        ( (StockOneGroupDataset) dataset ).setCategoryGroup( chart.getXAxisSource( 0 ) );

                        group = ( (StockOneGroupDataset) dataset ).getCategoryGroup();
                        copyGroupSettings( chart.getGroup( 0 ), group, chart2.getEngine(), dataset );

                        break;

                        case ( 2 ):

                        ( (StockOneGroupDataset) dataset ).setCategoryGroup( chart.getXAxisSource( 1 ) );

                        group = ( (StockOneGroupDataset) dataset ).getCategoryGroup();
                        copyGroupSettings( chart.getGroup( 1 ), group, chart2.getEngine(), dataset );

                        break;
                        default:
                        break;
                    }

                }

            }

            // #### create repair fields ####

            // fall back to the field of the first source if fields are missing

            if( dataset != null && ( dataset.getHighField() == null || ( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) && ( dataset.getOpenField() == null || dataset.getCloseField() == null ) ) ) )
            {
                Field theField = null;
                int summaryOperation = 0;
                // The fallback field and its summary operation are chosen exactly as in
                // populateXYDataset.
                if( xAxisFields > 0 && chart.getXAxisSource( 0 ) != null )
                {
                    theField = chart.getXAxisSource( 0 );
                }
                else
                    if( yAxisFields > 0 && chart.getYAxisSource( 0 ) != null )
                    {
                        theField = chart.getYAxisSource( 0 ).getField();
                    }

                try
                {
                    if( theField.getValueType() != 6 && theField.getValueType() != 7 )
                    {
                        summaryOperation = 6;
                    }
                }
                catch( ReportException re )
                {
                    theField = null;
                }
                if( theField != null )
                {
                    // The high field is set to the fallback field whenever the repair runs, even
                    // when only open or close was empty; open and close are set only if empty. For
                    // example, the open/close style with two Y sources gets both open and close
                    // from the fallback field.
                    dataset.setHighField( summaryOperation, theField, null, 0 );
                    if( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) )
                    {
                        if( dataset.getOpenField() == null )
                        {
                            dataset.setOpenField( summaryOperation, theField, null, 0 );
                        }
                        if( dataset.getCloseField() == null )
                        {
                            dataset.setCloseField( summaryOperation, theField, null, 0 );
                        }
                    }

                }
            }

            // #### set final dataset ####

            plot.setDataset( dataset );

        }

        catch( IllegalArgumentException iae )
        {
            BaseUtils.error( ChartHelper.getMessage( "DatasetCorrupt", chart2.getLocalizationResources() ) ); //$NON-NLS-1$
            BaseUtils.printStackTrace( iae );
        }

    }

    /**
     * Builds the Gantt dataset. Selections 0 and 1 both give the for-each-record dataset, and the
     * grouped selection gives a one-group or two-group dataset by X count. Y sources fill start,
     * end and progress in that order. A category group, plus a series group when there are two X
     * fields, is then copied from the chart's groups.
     */
    private static void populateGanttDataset( final Chart chart, final Chart2 chart2, GanttPlot plot )
    {
        GanttForEachRecordDataset dataset = null;
        Group group = null;

        try
        {
            int xAxisFields = chart.getXAxisSourcesCount();
            int yAxisFields = chart.getYAxisSourcesCount();

            // create data fields for every data source
            if( yAxisFields > 0 )
            {
                switch( chart.getYAxisSource( 0 ).getChartFieldSelect() )
                {

                    case ( 0 ):
                    // fall through
                    case ( 1 ):
                    dataset = new GanttForEachRecordDataset( chart2 );
                    break;

                    case ( 2 ):
                    switch( xAxisFields )
                    {
                        case ( 1 ):
                        dataset = new GanttOneGroupDataset( chart2 );
                        break;
                        case ( 2 ):
                        dataset = new GanttTwoGroupsDataset( chart2 );
                        break;
                        default:
                        break;
                    }
                    break;

                }

                // assign the sources to the free fields in order
                for( int i = 0; i < yAxisFields; i++ )
                {
                    SummaryField summaryField = chart.getYAxisSource( i );

                    // Start and end are given summary operation 20 whatever the source's own
                    // operation is; only progress uses getSummaryOperation.
                    if( ( (GanttForEachRecordDataset) dataset ).getStartField() == null )
                    {
                        ( (GanttForEachRecordDataset) dataset ).setStartField( 20,
                                                                               summaryField.getField(),
                                                                               summaryField.getField2nd(),
                                                                               summaryField.getSummaryNth() );
                        ( (GanttForEachRecordDataset) dataset ).getStartField().setShowPercentVal( summaryField.getShowPercentVal() );
                    }
                    else
                        if( ( (GanttForEachRecordDataset) dataset ).getEndField() == null )
                        {
                            ( (GanttForEachRecordDataset) dataset ).setEndField( 20,
                                                                                 summaryField.getField(),
                                                                                 summaryField.getField2nd(),
                                                                                 summaryField.getSummaryNth() );
                            ( (GanttForEachRecordDataset) dataset ).getEndField().setShowPercentVal( summaryField.getShowPercentVal() );
                        }
                        else
                            if( ( (GanttForEachRecordDataset) dataset ).getProgressField() == null )
                            {
                                ( (GanttForEachRecordDataset) dataset ).setProgressField( summaryField.getSummaryOperation(),
                                                                                          summaryField.getField(),
                                                                                          summaryField.getField2nd(),
                                                                                          summaryField.getSummaryNth() );
                                ( (GanttForEachRecordDataset) dataset ).getProgressField().setShowPercentVal( summaryField.getShowPercentVal() );
                            }

                }

                if( dataset instanceof GanttOneGroupDataset )
                {
                    // The category comes from X source 0 with chart group 0. A second X field also
                    // sets the series from X source 1 with chart group 1.
                    if( xAxisFields > 0 )
                    {
                        ( (GanttOneGroupDataset) dataset ).setCategoryGroup( chart.getXAxisSource( 0 ) );

                        group = ( (GanttOneGroupDataset) dataset ).getCategoryGroup();
                        copyGroupSettings( chart.getGroup( 0 ), group, chart2.getEngine(), dataset );

                        if( xAxisFields == 2 )
                        {
                            ( (GanttTwoGroupsDataset) dataset ).setSeriesGroup( chart.getXAxisSource( 1 ) );
                            group = ( (GanttTwoGroupsDataset) dataset ).getSeriesGroup();
                            copyGroupSettings( chart.getGroup( 1 ), group, chart2.getEngine(), dataset );
                        }
                    }
                }

            }

            // Set outside the yAxisFields check, so with no Y sources the plot receives null.
            plot.setDataset( dataset );

        }

        catch( IllegalArgumentException iae )
        {
            BaseUtils.error( ChartHelper.getMessage( "DatasetCorrupt", chart2.getLocalizationResources() ) ); //$NON-NLS-1$
            BaseUtils.printStackTrace( iae );
        }

    }

    /**
     * Runs the shared steps in the order common settings, standard plot, dataset. populateDataset
     * may then switch off colorBySeries for a single series, which applyCommonPlotSettings never
     * sets. A bar margin of 0.1 is set before the plot is installed.
     */
    private static void convertBarPlot( Chart chart, Chart2 chart2, BarPlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        configureStandardPlot( chart, plot );

        populateDataset( chart, chart2, plot );

        plot.setBarMarginPercent( .1 );

        chart2.setPlot( plot );
    }

    /**
     * Area plots take the three shared steps and no settings of their own.
     */
    private static void convertAreaPlot( Chart chart, Chart2 chart2, AreaPlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        configureStandardPlot( chart, plot );

        populateDataset( chart, chart2, plot );
        chart2.setPlot( plot );
    }

    /**
     * Line plots add out-of-scale drawing and connected lines after the shared steps.
     */
    private static void convertLinePlot( Chart chart, Chart2 chart2, LinePlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        configureStandardPlot( chart, plot );

        populateDataset( chart, chart2, plot );

        // Out-of-scale points are not drawn unless the old chart draws them, in which case
        // DRAW_ON_MAX is used.
        DrawOutOfScale outOfScale = DrawOutOfScale.DO_NOT_DRAW;

        if( chart.getDrawOutOfScale() )
        {
            outOfScale = DrawOutOfScale.DRAW_ON_MAX;
        }

        plot.setDrawOutOfScale( outOfScale );

        plot.setDrawConnectedLines( chart.getDrawConnectedLine() );

        chart2.setPlot( plot );
    }

    /**
     * Pie, ring and multiple-pie plots get the common settings and a dataset but no
     * configureStandardPlot step. After that come the legend layout, label visibility, label
     * format, font, color and gap.
     */
    private static void convertPiePlot( Chart chart, Chart2 chart2, PiePlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        populateDataset( chart, chart2, plot );

        PieLegendLayout layout = PieLegendLayout.SHOW_LABEL;

        // Old pie legend codes 0, 1 and 2 add percentage, amount, or both to the label. Any other
        // code, 3 included, keeps SHOW_LABEL.
        switch( chart.getPieLegend() )
        {
            case ( 0 ):
            layout = PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE;
            break;
            case ( 1 ):
            layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT;
            break;
            case ( 2 ):
            layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
            break;
        }

        plot.setLegendLayout( layout );

        // Mode 3 shows labels as well as values; applyCommonPlotSettings has already turned values
        // on for it.
        if( chart.getDataPoints() == 3 )
        {
            plot.setShowLabel( true );
            plot.setShowValue( true );
        }

        // for all cases, in which legends are not set, do it manually
        if( !plot.isShowLabel() && !plot.isShowValue() && chart.getPieLegend() != 3 )
        {
            // When neither labels nor values show and the pie legend is not 3, the label format
            // from applyCommonPlotSettings is replaced. Legend 0 uses FixedNumberFormat(1) and any
            // other legend FixedNumberFormat(0), each then set to 2 decimal places.
            FixedNumberFormat format;

            switch( chart.getPieLegend() )
            {
                case ( 0 ):
                format = new FixedNumberFormat( 1 );
                break;
                default:
                format = new FixedNumberFormat( 0 );
                break;

            }
            // always two decimal places
            format.setNumberOfDecimalPlaces( 2 );
            plot.setItemLabelFormat( format );
        }

        // The item label font is passed the X-axis font as is, null included. The color is copied
        // only when it is not -1.
        plot.setItemLabelFont( chart.getFontXAxis() );

        if( chart.getTextFontColor( 10445 ) != -1 )
        {
            plot.setItemLabelColor( chart.getTextFontColor( 10445 ) );
        }

        plot.setItemLabelGap( .02 );

        chart2.setPlot( plot );
    }

    /**
     * After the shared steps, resets the series, data and category axes of the 3D plot to fixed
     * fonts and colors. Only the series-axis position and the category title size are derived from
     * the old chart.
     */
    private static void convertChart3DPlot( Chart chart, Chart2 chart2, Chart3DPlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        configureStandardPlot( chart, plot );
        populateDataset( chart, chart2, plot );

        // #### series axis ####

        BaseAxis zAxis = plot.getSeriesAxis();
        // The series-axis position uses the same group-axis flags and rule as configureGroupAxis,
        // with top winning over bottom.
        AxisPosition position = AxisPosition.NONE;

        if( chart.getGroupAxisBottom() )
        {
            position = AxisPosition.ON_MIN;
        }

        if( chart.getGroupAxisTop() )
        {
            position = AxisPosition.ON_MAX;
        }

        zAxis.setAxisPosition( position );

        ChartTitle axisTitle = zAxis.getTitle();
        // The series-axis title is cleared and auto title is turned off, so the series axis shows
        // no title.
        axisTitle.setTitle( "" ); //$NON-NLS-1$
        axisTitle.setShowAutoTitle( false );
        zAxis.setTitle( axisTitle );

        zAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) ); //$NON-NLS-1$
        zAxis.setTickLabelColor( 0 );

        plot.setSeriesAxis( zAxis );

        // YAxis

        DiscreteNumberAxis yAxis = plot.getDataAxis();

        // The data-axis title color and tick style are reset to fixed values, overriding what
        // configureDataAxis copied from the old chart.
        axisTitle = yAxis.getTitle();
        axisTitle.setColor( 0 );

        yAxis.setTitle( axisTitle );

        yAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) ); //$NON-NLS-1$
        yAxis.setTickLabelColor( 0 );

        plot.setDataAxis( yAxis );

        // #### configure x-axis anyway ####

        BaseAxis xAxis = plot.getCategoryAxis();
        // The category axis configured by configureGroupAxis has its title color, title size and
        // tick labels overridden below.
        axisTitle = xAxis.getTitle();

        axisTitle.setColor( 0 );

        // title font size depends on the chart height, at least 10
        int pixelHeight = ( chart.getHeight() / 15 ) / 25;
        // The title size is the chart height divided by 15 and then by 25 in integer arithmetic,
        // with a floor of 10. For example, a height of 9000 gives 600 and then 24, while 3000
        // gives 200 and then 8, which is raised to 10.
        if( pixelHeight < 10 )
        {
            pixelHeight = 10;
        }

        Font curFont = axisTitle.getFont();

        // Only the size changes; name and style come from the title's current font.
        axisTitle.setFont( new Font( curFont.getName(), curFont.getStyle(), pixelHeight ) );

        xAxis.setTitle( axisTitle );

        curFont = xAxis.getTickLabelFont();

        // Tick labels keep the current font name but are reset to plain 12 point with a fixed
        // color.
        xAxis.setTickLabelFont( new Font( curFont.getName(), Font.PLAIN, 12 ) );
        xAxis.setTickLabelColor( 16711680 );

        plot.setCategoryAxis( xAxis );

        chart2.setPlot( plot );
    }

    private static void convertPolarPlot( Chart chart, Chart2 chart2, PolarPlot plot )
    {
        applyCommonPlotSettings( chart, plot );
        configureStandardPlot( chart, plot );
        populateDataset( chart, chart2, plot );

        // Gray is converted with RDC.toCcColor to the int color form the axes take. It is applied
        // to both axis lines and gridlines on both axes, after configureStandardPlot has set the
        // rest.
        int gridlineColor = RDC.toCcColor( Color.gray );

        BaseAxis categoryAxis = plot.getCategoryAxis();
        categoryAxis.setAxisLineColor( gridlineColor );
        categoryAxis.setGridlineColor( gridlineColor );

        BaseAxis dataAxis = plot.getDataAxis();
        dataAxis.setAxisLineColor( gridlineColor );
        dataAxis.setGridlineColor( gridlineColor );

        chart2.setPlot( plot );
    }

    /**
     * Converts to a scatter or bubble plot. The category axis is a ContinuousNumberAxis, so it
     * gets the group title, tick font, tick color, gridlines and position inline rather than
     * through configureGroupAxis, with no reverse order or label rotation. Both axes end with
     * automatic scale on.
     */
    private static void convertXYPlot( Chart chart, Chart2 chart2, XYPlot plot )
    {

        applyCommonPlotSettings( chart, plot );

        populateXYDataset( chart, chart2, plot );

        // Group axis, same for all category plots

        ContinuousNumberAxis groupAxis = plot.getCategoryAxis();
        // Set axis title
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 ); //$NON-NLS-1$

        title.setTitle( chart.getGroupTitle() );

        title.setShowAutoTitle( chart.getGroupTitleAutoText() );
        if( chart.getGroupTitleAutoText() )
        {
            title.setAutoTitle( chart.getGroupTitle() );
        }

        Font groupFont = chart.getFontGroupsTitle();
        if( groupFont != null )
        {
            title.setFont( groupFont );
        }

        int groupColor = chart.getTextFontColor( 10443 );
        if( groupColor != -1 )
        {
            title.setColor( groupColor );
        }
        groupAxis.setTitle( title );

        // #### tick labels ####

        Font tickFont = new Font( "SansSerif", Font.PLAIN, 12 ); //$NON-NLS-1$

        if( chart.getFontXAxis() != null )
        {
            tickFont = chart.getFontXAxis();
        }

        groupAxis.setTickLabelFont( tickFont );
        // tick label color
        int tickColor = chart.getTextFontColor( 10445 );
        if( tickColor != -1 )
        {
            groupAxis.setTickLabelColor( tickColor );
        }

        groupAxis.setGridlinesVisible( chart.getShowGroupGridlines() );

        // Automatic scale is forced on for the category axis; no old setting is read for it.
        groupAxis.setAutomaticScale( true );

        AxisPosition position = AxisPosition.NONE;

        if( chart.getGroupAxisBottom() )
        {
            position = AxisPosition.ON_MIN;
        }

        if( chart.getGroupAxisTop() )
        {
            position = AxisPosition.ON_MAX;
        }

        groupAxis.setAxisPosition( position );

        plot.setCategoryAxis( groupAxis );

        // #### data axis ####

        ContinuousNumberAxis dataAxis = plot.getDataAxis();

        configureDataAxis( chart, dataAxis );

        // Set after configureDataAxis, so it overrides the old auto-scale flag that
        // configureDataAxis copied onto this ContinuousNumberAxis.
        dataAxis.setAutomaticScale( true );

        plot.setDataAxis( dataAxis );

        // The bubble size coefficient comes from the old marker size through
        // ScatterChart2.markerSizeScale, separately from the item shape size set in
        // applyCommonPlotSettings.
        plot.setSizeCoefficient( ScatterChart2.markerSizeScale( chart.getMarkerSize() ) );

        chart2.setPlot( plot );
    }

    /**
     * Converts to a stock plot: common settings, stock dataset, then group and data axes through
     * the shared helpers. The data axis is a ContinuousNumberAxis, so configureDataAxis also
     * copies automatic scale and the adapted-line marker.
     */
    private static void convertStockPlot( Chart chart, Chart2 chart2, StockPlot plot )
    {

        applyCommonPlotSettings( chart, plot );

        populateStockDataset( chart, chart2, plot );

        // Group axis, same for all category plots

        GroupAxis groupAxis = plot.getCategoryAxis();
        configureGroupAxis( chart, groupAxis );
        plot.setCategoryAxis( groupAxis );

        // #### data axis ####

        ContinuousNumberAxis dataAxis = plot.getDataAxis();

        configureDataAxis( chart, dataAxis );

        plot.setDataAxis( dataAxis );

        chart2.setPlot( plot );
    }

    /**
     * Converts to a Gantt plot using the date data-axis helper. The foreground alpha is set to 1.0
     * last, which undoes any transparency from applyCommonPlotSettings.
     */
    private static void convertGanttPlot( Chart chart, Chart2 chart2, GanttPlot plot )
    {

        applyCommonPlotSettings( chart, plot );

        populateGanttDataset( chart, chart2, plot );

        // Group axis, same for all category plots

        GroupAxis groupAxis = plot.getCategoryAxis();
        configureGroupAxis( chart, groupAxis );
        plot.setCategoryAxis( groupAxis );

        // #### data axis ####

        ContinuousDateAxis dataAxis = plot.getDataAxis();

        configureDateDataAxis( chart, dataAxis );

        plot.setDataAxis( dataAxis );

        plot.setForegroundAlpha( 1.0f );

        chart2.setPlot( plot );
    }

    /**
     * Copies sort, group-name customization, section printing, specified order and summary order
     * from a group of the old chart to a group of the new dataset. It then reconnects the summary
     * order to the dataset's fields. A ReportException stops the copying where it occurs and is
     * printed, but syncBySummaryOrder still runs.
     */
    private static void copyGroupSettings( Group srcGroup, Group destGroup, Engine engine, BaseDataset dataset )
    {
        try
        {
            destGroup.setSort( srcGroup.getSort() );

            // Name customization 1 copies the database field, 2 copies the formula, and any other
            // value is reset to 0.
            if( srcGroup.getCustomizeGroupNameField() == 1 )
            {
                destGroup.setCustomizeGroupNameField( 1 );
                destGroup.setGroupNameDbField( srcGroup.getGroupNameDbField() );
            }
            else
                if( srcGroup.getCustomizeGroupNameField() == 2 )
                {
                    destGroup.setCustomizeGroupNameField( 2 );

                    FormulaField ff = srcGroup.getGroupNameFormula();
                    if( ff == null )
                    {
                        destGroup.setGroupNameFormula( null );
                    }
                    else
                    {
                        // A new formula field named group name, holding the source formula's text,
                        // is added to the engine passed in and assigned to the target group. That
                        // engine is chart2's, so the old group's formula object is not reused.
                        destGroup.setGroupNameFormula( engine.getFields().addFormulaField( "group name",
                                                                                ff.getFormula(),
                                                                                3 ) );
                    }
                }
                else
                {
                    destGroup.setCustomizeGroupNameField( 0 );
                }

            destGroup.setSectionWillBePrinted( srcGroup.getSectionWillBePrinted() );

            if( srcGroup.getSpecifiedOrder() != null )
            {
                destGroup.setSpecifiedOrder( srcGroup.getSpecifiedOrder() );
            }

            if( srcGroup.getBySummaryOrder() != null )
            {
                destGroup.setBySummaryOrder( srcGroup.getBySummaryOrder() );
            }

            // Sort 3 or 4 with neither a specified order nor a summary order falls back to sort 0.
            // For example, a source group with sort 4 and no summary order ends with sort 0.
            if( srcGroup.getSort() == 3
                || srcGroup.getSort() == 4 )
            {
                if( srcGroup.getSpecifiedOrder() == null && srcGroup.getBySummaryOrder() == null )
                {
                    destGroup.setSort( 0 );
                }
            }
        }
        catch( ReportException re )
        {
            re.printStackTrace();
        }

        syncBySummaryOrder( destGroup, dataset );
    }

    /**
     * For a group with sort 4 and a summary order, replaces the order's first summary field with
     * the dataset data field at the same chart source index, so the order refers to the new
     * chart's field. If the index is outside the data-field list, the order is removed and sort is
     * set to 2 for a negative index, 0 otherwise. For example, index 1 with two data fields picks
     * field 1, while index 2 clears the order and sets sort 0.
     */
    private static void syncBySummaryOrder( Group group, BaseDataset dataset )
    {

        // when group is sorted by summary field, reconnect summary order with summary field
        if( group.getSort() == 4 && group.getBySummaryOrder() != null )
        {
            BySummaryOrder order = group.getBySummaryOrder();
            SummaryField summaryField = order.getSummaryField( 0 );
            List dataFields = dataset.getDataFields();
            int index = summaryField.getChartSourceIndex();
            if( summaryField != null && index >= 0 && index < dataFields.size() )
            {
                SummaryField newSummaryField = (SummaryField) dataFields.get( summaryField.getChartSourceIndex() );
                order.removeSummaryField( 0 );
                order.addSummaryField( newSummaryField );
            }
            else
            {
                group.setBySummaryOrder( null );
                if( index < 0 )
                {
                    group.setSort( 2 );
                }
                else
                {
                    group.setSort( 0 );
                }
            }
        }
    }

    /**
     * Builds a DecimalFormat-style pattern from value properties. When getUseSystemDefaultFormat
     * is false, the pattern is the locale's integer pattern plus the requested decimals, or the
     * locale's currency pattern, with no negative part added. When it is true, the pattern is
     * assembled from the separator, leading-zero, decimal, currency and negative settings.
     */
    private static String buildNumberPattern( ValueProperties props, Locale locale )
    {
        StringBuffer result = new StringBuffer();

        if( !props.getUseSystemDefaultFormat() )
        {
            // Currency symbol type 0 takes the integer pattern and adds decimals. Any other type
            // takes the locale's currency pattern as is, without adding decimals.
            if( props.getCurrencySymbolType() == 0 )
            {
                // The locale's integer pattern gets a dot and one 0 per decimal place. For
                // example, if the locale gives #,##0, then 2 places make #,##0.00.
                result.append( ( (DecimalFormat) NumberFormat.getIntegerInstance( locale ) ).toPattern() );
                if( props.getNDecimalPlaces() > 0 )
                {
                    result.append( '.' );
                    for( int i = 0; i < props.getNDecimalPlaces(); i++ )
                    {
                        result.append( '0' );
                    }
                }
            }
            else
            {
                // get default pattern from currency format
                result.append( ( (DecimalFormat) NumberFormat.getCurrencyInstance( locale ) ).toPattern() );
            }

        }
        else
        {
            // The base is one of four fixed integer patterns: #,##0 with separator and leading
            // zero, #,### with separator only, ###0 with leading zero only, and #### with neither.
            if( props.getUseThousandsSeparator() )
            {
                if( props.getUseLeadingZero() )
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
                if( props.getUseLeadingZero() )
                {
                    result.append( "###0" );
                }
                else
                {
                    result.append( "####" );
                }
            }

            // One 0 per decimal place follows a dot, so 3 places turn ###0 into ###0.000; zero or
            // fewer places add nothing.
            if( props.getNDecimalPlaces() > 0 )
            {
                result.append( '.' );
                for( int i = 0; i < props.getNDecimalPlaces(); i++ )
                {
                    result.append( '0' );
                }
            }

            // Without currency, the negative type adds a second subpattern after a semicolon,
            // which DecimalFormat uses for negative numbers. Type 0 repeats the base, 1 prefixes a
            // minus, 2 appends a minus, and 3 wraps it in parentheses. For example, #,##0.00 with
            // type 3 becomes #,##0.00;(#,##0.00). Any other type leaves a single subpattern.
            if( props.getCurrencySymbolType() == 0 )
            {
                StringBuffer positiveEx = null;
                switch( props.getNegativeType() )
                {
                    case ( 0 ):
                    positiveEx = new StringBuffer();
                    positiveEx.append( result );
                    positiveEx.append( ';' );
                    positiveEx.append( result );
                    result = positiveEx;
                    break;

                    case ( 1 ):
                    positiveEx = new StringBuffer();
                    positiveEx.append( result );
                    positiveEx.append( ';' );
                    positiveEx.append( '-' );
                    positiveEx.append( result );
                    result = positiveEx;
                    break;

                    case ( 2 ):
                    positiveEx = new StringBuffer();
                    positiveEx.append( result );
                    positiveEx.append( ';' );
                    positiveEx.append( result );
                    positiveEx.append( '-' );
                    result = positiveEx;
                    break;

                    case ( 3 ):
                    positiveEx = new StringBuffer();
                    positiveEx.append( result );
                    positiveEx.append( ';' );
                    positiveEx.append( '(' );
                    positiveEx.append( result );
                    positiveEx.append( ')' );
                    result = positiveEx;
                    break;

                }

            }
            else
            {
                // positive expression comes from variable currency style
                StringBuffer positiveEx = null;

                // With currency, S and P below stand for the currency symbol and separator and #
                // for the base pattern. Type 0 gives SP#;SP# for positions 0 and 1 and #PS;#PS for
                // any other position, so both halves are identical.
                switch( props.getNegativeType() )
                {
                    case ( 0 ):
                    if( ( props.getCurrencyPosition() == 0 )
                        || ( props.getCurrencyPosition() == 1 ) )
                    {
                        positiveEx = new StringBuffer();
                        positiveEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        positiveEx.append( result );
                    }
                    else
                    // suffix
                    {
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );
                    }

                    result = new StringBuffer();
                    result.append( positiveEx );
                    result.append( ';' );
                    result.append( positiveEx );
                    break;

                    case ( 1 ):

                    // Type 1 adds a minus. Position 0 gives SP#;SP-#, position 1 gives SP#;-SP#,
                    // and positions 2 and 3 give #PS;-#PS. Any other position leaves the base
                    // pattern unchanged.
                    if( props.getCurrencyPosition() == 0 )
                    {
                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        negativeEx.append( result );

                        positiveEx = new StringBuffer();
                        positiveEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        positiveEx.append( '-' ).append( result );

                        result = negativeEx;
                        result.append( ';' );
                        result.append( positiveEx );

                    }

                    if( props.getCurrencyPosition() == 1 )
                    {
                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        negativeEx.append( result );

                        positiveEx = negativeEx;

                        result = new StringBuffer();
                        result.append( positiveEx );
                        result.append( ';' );
                        result.append( '-' ).append( positiveEx );
                    }

                    if( ( props.getCurrencyPosition() == 2 )
                        || ( props.getCurrencyPosition() == 3 ) )
                    {
                        result.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( ';' );
                        positiveEx.append( '-' ).append( result );
                        result = positiveEx;
                    }

                    break;

                    // Type 2 appends a minus. Positions 0 and 1 give SP#;SP#-, position 3 gives
                    // #PS;#PS-, and position 2 gives #PS;#-PS, placing the minus before the
                    // separator. Other positions leave the base pattern unchanged.
                    case ( 2 ):
                    if( ( props.getCurrencyPosition() == 0 )
                        || ( props.getCurrencyPosition() == 1 ) )
                    {
                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        negativeEx.append( result );

                        positiveEx = new StringBuffer();
                        positiveEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        positiveEx.append( result ).append( '-' );

                        result = negativeEx;
                        result.append( ';' );
                        result.append( positiveEx );
                    }
                    if( props.getCurrencyPosition() == 3 )
                    {
                        result.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( ';' );
                        positiveEx.append( result ).append( '-' );
                        result = positiveEx;
                    }
                    if( props.getCurrencyPosition() == 2 )
                    {
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );

                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( result );
                        negativeEx.append( '-' );
                        negativeEx.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );

                        result = positiveEx;
                        result.append( ';' );
                        result.append( negativeEx );
                    }

                    break;

                    case ( 3 ):
                    // Type 3 uses parentheses. Position 1 gives SP#;(SP#), position 3 gives
                    // #PS;(#PS), position 0 gives SP#;SP(#), and position 2 gives #PS;(#)PS. Other
                    // positions leave the base pattern unchanged.
                    if( props.getCurrencyPosition() == 1 )
                    {
                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        negativeEx.append( result );

                        StringBuffer option = new StringBuffer();
                        option.append( negativeEx );
                        option.append( ';' );
                        option.append( '(' ).append( negativeEx );
                        option.append( ')' );

                        result = option;
                    }

                    if( props.getCurrencyPosition() == 3 )
                    {
                        result.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( ';' );
                        positiveEx.append( '(' ).append( result ).append( ')' );

                        result = positiveEx;
                    }

                    if( props.getCurrencyPosition() == 0 )
                    {
                        positiveEx = new StringBuffer();
                        positiveEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        positiveEx.append( result );

                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( props.getCurrencySymbol() ).append( props.getCurrencySeparator() );
                        negativeEx.append( '(' ).append( result ).append( ')' );

                        result = positiveEx;
                        result.append( ';' );
                        result.append( negativeEx );
                    }

                    if( props.getCurrencyPosition() == 2 )
                    {
                        positiveEx = new StringBuffer();
                        positiveEx.append( result );
                        positiveEx.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );

                        StringBuffer negativeEx = new StringBuffer();
                        negativeEx.append( '(' ).append( result ).append( ')' );
                        negativeEx.append( props.getCurrencySeparator() ).append( props.getCurrencySymbol() );

                        result = positiveEx;
                        result.append( ';' );
                        result.append( negativeEx );
                    }

                    break;

                }
            }

        }
        // createNumberFormat passes the result to PatternNumberFormat.setPattern, and any
        // exception while building or applying it is swallowed there.
        return result.toString();
    }

}
