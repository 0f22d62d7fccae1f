/*
 * Copies the axis settings of the report's chart model onto JFreeChart plots just before
 * rendering. The three public entry points handle category, spider web and XY plots. Each reads
 * the two axis definitions from ChartUtils.getAxis, sets gridlines, colours, fonts, location and
 * visibility, and then hands off to private helpers chosen by the axis subtype. applyDiscreteRange
 * and applyDateAxis set the range, applyContinuousOrientation sets inversion and include-zero,
 * collectMarkers turns marker definitions into JFree markers, and applyNumberTicks picks tick
 * units. When a number of divisions is requested, applyNumberTicks uses categoryRangeSize or
 * xyRangeSize to measure the data span. The suppressModifications flag leaves calculated ranges
 * and date step units as they are.
 */
package com.inet.report.chart.axis;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import com.inet.report.RDC;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.data.ReversibleCategoryDataset;
import com.inet.report.chart.jfree.plot.SpiderWebPlot;
import com.inet.report.chart.jfree.renderer.WallBarRenderer;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.LineStyle;

import java.awt.Color;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Edits various axis parameters when rendering a chart.
 */
public class ChartAxisStyler
{

    /**
     * Styles the jFree plot to adjust to the definitions from the ChartPlot.
     * 
     * @param cp {@link CategoryPlot}
     * @param plot The style settings as provided by the user.
     * @param formatingP from locale.
     * @param suppressModifications if true only minimum changes are done.
     */
    public static void styleCategoryPlot( CategoryPlot cp, AbstractPlot plot, FormatingProperties formatingP,
            boolean suppressModifications )
    {

        // The definition fetched with index 0 styles the domain (category) axis and the one with
        // index 2 styles the value axis; either may be null, and then its whole block is skipped.
        BaseAxis xAxis = ChartUtils.getAxis( plot, 0 );
        BaseAxis yAxis = ChartUtils.getAxis( plot, 2 );

        if( xAxis != null )
        {
            cp.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
            cp.setDomainGridlinePaint( RDC.toJavaColor( xAxis.getGridlineColor() ) );
            CategoryAxis axis = cp.getDomainAxis();
            axis.setTickMarksVisible( false ); // For category axis the tick marks are not used.
            // With the 3D bar renderers the domain axis line itself is hidden, and its colour is
            // shown instead on a renderer wall and on the first background range marker.
            if( cp.getRenderer() instanceof BarRenderer3D || cp.getRenderer() instanceof WallBarRenderer )
            {
                axis.setAxisLineVisible( false );
                Color axCol = RDC.toJavaColor( xAxis.getAxisLineColor() );
                // Only the first marker of the background layer is recoloured, and only when it is
                // a ValueMarker; every other marker keeps its own paint.
                Collection<?> minMarkers = cp.getRangeMarkers( Layer.BACKGROUND );
                if( minMarkers != null )
                {
                    Iterator<?> iter = minMarkers.iterator();
                    if( iter.hasNext() )
                    {
                        Marker m = (Marker)iter.next();
                        if( m instanceof ValueMarker )
                        {
                            ( (ValueMarker)m ).setPaint( axCol );
                        }
                    }
                }
                // In a vertical plot the categories run along the bottom, so the bottom wall takes
                // the domain colour; in a horizontal plot they run along the left, so the left
                // wall takes it.
                if( cp.getRenderer() instanceof BarRenderer3D )
                {
                    if( cp.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (BarRenderer3D)cp.getRenderer() ).setBottomWallPaint( axCol );
                    }
                    else
                    {
                        ( (BarRenderer3D)cp.getRenderer() ).setLeftWallPaint( axCol );
                    }
                }
                // Same wall choice as for BarRenderer3D, for the other renderer type that draws
                // walls.
                if( cp.getRenderer() instanceof WallBarRenderer )
                {
                    if( cp.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (WallBarRenderer)cp.getRenderer() ).setBottomWallPaint( axCol );
                    }
                    else
                    {
                        ( (WallBarRenderer)cp.getRenderer() ).setLeftWallPaint( axCol );
                    }
                }
            }
            else
            {
                axis.setAxisLinePaint( RDC.toJavaColor( xAxis.getAxisLineColor() ) );
            }
            // ON_MAX maps to TOP_OR_RIGHT and ON_MIN to BOTTOM_OR_LEFT; any other position hides
            // the axis and leaves its location untouched. getAxisPosition must not return null,
            // because equals is called on it.
            AxisPosition ap = xAxis.getAxisPosition();
            if( ap.equals( AxisPosition.ON_MAX ) )
            {
                cp.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( ap.equals( AxisPosition.ON_MIN ) )
            {
                cp.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                axis.setVisible( false );
            }
            applyAxisFonts( axis, xAxis );

            // Category order is reversed in the dataset rather than on the axis, and rows follow
            // the same flag as columns, so series order flips together with category order.
            if( cp.getDataset() instanceof ReversibleCategoryDataset )
            {
                ReversibleCategoryDataset dataset = (ReversibleCategoryDataset)cp.getDataset();
                dataset.setColumnsReversed( xAxis.isInverseOrder() );
                dataset.setRowsReversed( xAxis.isInverseOrder() );
            }

            // Rotation, width ratio and line limits for tick labels are read only from a GroupAxis
            // definition.
            if( xAxis instanceof GroupAxis )
            {
                applyGroupLabels( axis, (GroupAxis)xAxis );
            }
        }

        if( yAxis != null )
        {
            cp.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
            cp.setRangeGridlinePaint( RDC.toJavaColor( yAxis.getGridlineColor() ) );
            ValueAxis axis = cp.getRangeAxis();

            // As on the domain side, the range axis line is hidden for wall-drawing renderers; the
            // wall paint set below carries its colour instead.
            if( cp.getRenderer() instanceof BarRenderer3D || cp.getRenderer() instanceof WallBarRenderer )
            {
                axis.setAxisLineVisible( false );

            }
            applyAxisFonts( axis, yAxis );

            // This is the opposite of the domain choice: in a vertical plot the value axis sits on
            // the left, so the left wall gets its colour, and in a horizontal plot the bottom wall
            // does.
            if( cp.getRenderer() instanceof BarRenderer3D )
            {
                Color axCol = RDC.toJavaColor( yAxis.getAxisLineColor() );
                if( cp.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (BarRenderer3D)cp.getRenderer() ).setLeftWallPaint( axCol );
                }
                else
                {
                    ( (BarRenderer3D)cp.getRenderer() ).setBottomWallPaint( axCol );
                }
            }
            else if( cp.getRenderer() instanceof WallBarRenderer )
            {
                Color axCol = RDC.toJavaColor( yAxis.getAxisLineColor() );
                if( cp.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (WallBarRenderer)cp.getRenderer() ).setLeftWallPaint( axCol );
                }
                else
                {
                    ( (WallBarRenderer)cp.getRenderer() ).setBottomWallPaint( axCol );
                }
            }
            // ON_MIN maps to TOP_OR_LEFT and ON_MAX to BOTTOM_OR_RIGHT; any other position hides
            // the axis.
            AxisPosition ap = yAxis.getAxisPosition();
            if( ap.equals( AxisPosition.ON_MIN ) )
            {
                cp.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( ap.equals( AxisPosition.ON_MAX ) )
            {
                cp.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                axis.setVisible( false );
            }

            // The percent flag is passed to applyContinuousOrientation, where it keeps the
            // include-zero setting unchanged for percent styles.
            final boolean ispercentStyle = ChartUtils.isPercentStyle( plot.getStyle() );
            // The subtype checks are independent rather than else-if, so an axis matching several
            // types gets each treatment in this order: range, orientation and markers, then tick
            // units.
            if( yAxis instanceof DiscreteNumberAxis )
            {
                DiscreteNumberAxis dnAxis = (DiscreteNumberAxis)yAxis;
                applyDiscreteRange( axis, dnAxis, ispercentStyle, suppressModifications );
            }
            if( yAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cnAxis = (ContinuousNumberAxis)yAxis;
                applyContinuousOrientation( axis, cnAxis, ispercentStyle );
                for( Marker marker : collectMarkers( cnAxis ) )
                {
                    cp.addRangeMarker( marker );
                }
            }
            // Tick units are set after the range, because the division path of applyNumberTicks
            // reads the axis' current bounds and may stretch them.
            if( axis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis )
            {
                // false makes xyRangeSize measure the y values of an XY dataset; for a category
                // dataset the flag is not consulted.
                applyNumberTicks( (NumberAxis)axis, (DiscreteNumberAxis)yAxis, cp.getDataset(), plot.getStyle(), formatingP.getLocale(), false/*apply xyRangeSize to the domain axis, otherwise to the range*/ );
            }
            // A date value axis gets its range, format and step unit, and its markers are added as
            // range markers.
            if( axis instanceof DateAxis && yAxis instanceof ContinuousDateAxis )
            {
                applyDateAxis( (DateAxis)axis, (ContinuousDateAxis)yAxis, suppressModifications, formatingP );
                for( Marker marker : collectMarkers( (MarkedAxis)yAxis ) )
                {
                    cp.addRangeMarker( marker );
                }
            }
        }
    }

    /**
     * Styles the jFree plot to adjust to the definitions from the ChartPlot.
     * 
     * @param spiderPlot the SpiderWebPlot to style
     * @param plot the chart plot with the axis definitions
     * @param locale the locale
     * @param suppressModifications if true calculated values of the axis are not changed.
     */
    public static void styleSpiderPlot( SpiderWebPlot spiderPlot, AbstractPlot plot, Locale locale, boolean suppressModifications )
    {
        // The definition with index 0 drives the angular labels and gridlines, and the one with
        // index 2 drives the radial value axis.
        BaseAxis xAxis = ChartUtils.getAxis( plot, 0 );
        BaseAxis zAxis = ChartUtils.getAxis( plot, 2 );

        //Set axis for the Spider Web.
        if( xAxis != null )
        {
            spiderPlot.setAngleGridlinesVisible( xAxis.isGridlinesVisible() );
            spiderPlot.setAngleGridlinePaint( RDC.toJavaColor( xAxis.getGridlineColor() ) );
            // Only the NONE position hides the angle labels; every other position shows them.
            if( xAxis.getAxisPosition().equals( AxisPosition.NONE ) )
            {
                spiderPlot.setAngleLabelsVisible( false );
            }
            else
            {
                spiderPlot.setAngleLabelsVisible( true );
            }
            spiderPlot.setAngleLabelFont( xAxis.getTickLabelFont() );
            spiderPlot.setAngleLabelPaint( RDC.toJavaColor( xAxis.getTickLabelColor() ) );
        }

        //Set axis for Radius lines.
        if( zAxis != null )
        {
            spiderPlot.setRadiusGridlinesVisible( zAxis.isGridlinesVisible() );
            spiderPlot.setRadiusGridlinePaint( RDC.toJavaColor( zAxis.getGridlineColor() ) );
            AxisPosition ap = zAxis.getAxisPosition();

            // The spider plot's single value axis is the radial scale, so it receives the fonts,
            // visibility, range and ticks of the second definition.
            ValueAxis axis = spiderPlot.getAxis();
            applyAxisFonts( axis, zAxis );

            if( ap.equals( AxisPosition.NONE ) )
            {
                axis.setVisible( false );
            }
            else
            {
                axis.setVisible( true );
            }

            // Only discrete number settings are applied here; percent handling is always off for
            // the spider plot.
            if( zAxis instanceof DiscreteNumberAxis )
            {
                DiscreteNumberAxis dnAxis = (DiscreteNumberAxis)zAxis;
                applyDiscreteRange( axis, dnAxis, false, suppressModifications );
                if( axis instanceof NumberAxis )
                {
                    applyNumberTicks( (NumberAxis)axis, dnAxis, spiderPlot.getDataset(), plot.getStyle(), locale, false/*apply xyRangeSize to the domain axis, otherwise to the range*/ );
                }

            }
        }

    }

    /**
     * Styles the jFree plot to adjust to the definitions from the ChartPlot.
     * 
     * @param plot the jFree plot to style
     * @param chartPlot the chart plot with the axis definitions
     * @param formatingP from locale
     * @param suppressModifications if true calculated values of the axis are not changed.
     * @param isMarkerDirty if true the markers of a continuous domain axis are flagged as dirty
     */
    public static void styleXYPlot( XYPlot plot, AbstractPlot chartPlot, FormatingProperties formatingP, boolean suppressModifications, boolean isMarkerDirty )
    {

        BaseAxis xAxis = ChartUtils.getAxis( chartPlot, 0 );
        BaseAxis yAxis = ChartUtils.getAxis( chartPlot, 2 );

        if( xAxis != null )
        {
            // The dirty flag is only ever set to true in this class. Once set,
            // applyContinuousOrientation and applyDateAxis invert the axis opposite to its
            // inverse-order setting.
            if ( isMarkerDirty && chartPlot.getStyle() instanceof ContinuousStyle )
            {
                if (xAxis instanceof ContinuousNumberAxis)
                {
                    ( (ContinuousNumberAxis)xAxis ).setMarkersDirty( true );
                }
                if (xAxis instanceof ContinuousDateAxis)
                {
                    ( (ContinuousDateAxis)xAxis ).setMarkersDirty( true );
                }
            }

            plot.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
            plot.setDomainGridlinePaint( RDC.toJavaColor( xAxis.getGridlineColor() ) );
            ValueAxis axis = plot.getDomainAxis();
            applyAxisFonts( axis, xAxis );

            AxisPosition ap = xAxis.getAxisPosition();
            if( ap.equals( AxisPosition.ON_MAX ) )
            {
                plot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( ap.equals( AxisPosition.ON_MIN ) )
            {
                plot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                axis.setVisible( false );
            }

            // The domain of an XY plot may be a number or a date axis, and each kind has its own
            // branch below.
            if( xAxis instanceof DiscreteNumberAxis )
            {
                DiscreteNumberAxis dnAxis = (DiscreteNumberAxis)xAxis;
                applyDiscreteRange( axis, dnAxis, false, suppressModifications );
            }
            if( xAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cnAxis = (ContinuousNumberAxis)xAxis;
                applyContinuousOrientation( axis, cnAxis, false );
                for( Marker marker : collectMarkers( cnAxis ) )
                {
                    plot.addDomainMarker( marker );
                }
            }
            if( axis instanceof NumberAxis && xAxis instanceof DiscreteNumberAxis )
            {
                // true makes xyRangeSize measure the x values of the dataset, because this is the
                // domain axis.
                applyNumberTicks( (NumberAxis)axis, (DiscreteNumberAxis)xAxis, plot.getDataset(), chartPlot.getStyle(), formatingP.getLocale(), true/*apply xyRangeSize to the domain axis, otherwise to the range*/ );
            }
            if( axis instanceof DateAxis && xAxis instanceof ContinuousDateAxis )
            {
                applyDateAxis( (DateAxis)axis, (ContinuousDateAxis)xAxis, suppressModifications, formatingP );
                for( Marker marker : collectMarkers( (MarkedAxis)xAxis ) )
                {
                    plot.addDomainMarker( marker );
                }
            }
        }

        if( yAxis != null )
        {
            plot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );

            plot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
            plot.setRangeGridlinePaint( RDC.toJavaColor( yAxis.getGridlineColor() ) );
            ValueAxis axis = plot.getRangeAxis();
            applyAxisFonts( axis, yAxis );

            // Uses the same position mapping as the range axis of the category plot.
            AxisPosition ap = yAxis.getAxisPosition();
            if( ap.equals( AxisPosition.ON_MIN ) )
            {
                plot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( ap.equals( AxisPosition.ON_MAX ) )
            {
                plot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                axis.setVisible( false );
            }

            // The range of an XY plot is handled only for number definitions, with percent
            // handling off.
            if( yAxis instanceof DiscreteNumberAxis )
            {
                DiscreteNumberAxis dnAxis = (DiscreteNumberAxis)yAxis;
                applyDiscreteRange( axis, dnAxis, false, suppressModifications );
            }
            if( yAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cnAxis = (ContinuousNumberAxis)yAxis;
                applyContinuousOrientation( axis, cnAxis, false );
                for( Marker marker : collectMarkers( cnAxis ) )
                {
                    plot.addRangeMarker( marker );
                }
            }
            if( axis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis )
            {
                applyNumberTicks( (NumberAxis)axis, (DiscreteNumberAxis)yAxis, plot.getDataset(), chartPlot.getStyle(), formatingP.getLocale(), false/*apply xyRangeSize to the domain axis, otherwise to the range*/ );
            }
        }
    }

    /**
     * Sets the category label layout from a group axis. It uses manual rotation, width and line
     * limits, or JFree's automatic label adjustment when auto fit is on or none of the three
     * settings is given.
     */
    private static void applyGroupLabels( CategoryAxis axis, GroupAxis xAxis )
    {

        // Skips labels so that only every n-th category is labelled, following the definition.
        axis.setShowEachNthTickLabel( xAxis.getShowEachNthTickLabel() );

        // True when the user gave none of the three label settings; in that case the automatic
        // branch is taken even if auto fit is off.
        boolean groupNameRotationLabels = xAxis.getTickLabelMaximumLines() == null && xAxis.getTickLabelRotationAngle() == null && xAxis.getTickLabelWidthRatio() == null;

        if( !xAxis.isAutoFitTickLabel() && !groupNameRotationLabels )
        {
            axis.setAutoAdjustTickLabels( false );

            // The angle is in radians and clamped to the range 0 to π/2. For example, 2.0 becomes
            // about 1.5708, and -0.3 becomes 0.
            double labelRotationAngle = GroupAxis.DEFAULT_ROTATION_ANGLE;
            if( xAxis.getTickLabelRotationAngle() != null )
            {
                labelRotationAngle = xAxis.getTickLabelRotationAngle();
            }
            if( labelRotationAngle < 0 )
            {
                labelRotationAngle = 0;
            }
            if( labelRotationAngle > Math.PI / 2 )
            {
                labelRotationAngle = Math.PI / 2;
            }

            // An angle of 0 leaves the axis' existing label positions untouched.
            if( labelRotationAngle != 0 )
            {
                CategoryLabelPositions positions;
                // An angle within 1e-7 of π/2 gets explicitly built positions for all four edges,
                // each rotated by the negated angle with RANGE width type and a 0.5 width ratio;
                // any other angle uses JFree's up-rotation factory.
                if( Math.abs( labelRotationAngle - Math.PI / 2 ) < 0.0000001 )
                {
                    positions = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM, TextBlockAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, -labelRotationAngle, CategoryLabelWidthType.RANGE, (float)0.5 ), new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT, TextAnchor.TOP_RIGHT, -labelRotationAngle, CategoryLabelWidthType.RANGE, (float)0.5 ), new CategoryLabelPosition( RectangleAnchor.RIGHT, TextBlockAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_RIGHT, -labelRotationAngle, CategoryLabelWidthType.RANGE, (float)0.5 ), new CategoryLabelPosition( RectangleAnchor.LEFT, TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -labelRotationAngle, CategoryLabelWidthType.RANGE, (float)0.5 ) );
                }
                else
                {
                    positions = CategoryLabelPositions.createUpRotationLabelPositions( labelRotationAngle );
                }
                axis.setCategoryLabelPositions( positions );
            }

            // The width ratio is clamped to the range 0 to 1. For example, 1.4 becomes 1, and -0.2
            // becomes 0.
            float label_width_ratio = GroupAxis.DEFAULT_WIDTH_RATIO;
            if( xAxis.getTickLabelWidthRatio() != null )
            {
                label_width_ratio = xAxis.getTickLabelWidthRatio().floatValue();
            }
            if( label_width_ratio < 0 )
            {
                label_width_ratio = 0;
            }
            if( label_width_ratio > 1 )
            {
                label_width_ratio = 1;
            }
            axis.setMaximumCategoryLabelWidthRatio( label_width_ratio );

            // At least one line is kept; 0 or a negative count becomes 1.
            int maxLines = GroupAxis.DEFAULT_MAXIMUM_LINES;
            if( xAxis.getTickLabelMaximumLines() != null )
            {
                maxLines = xAxis.getTickLabelMaximumLines();
            }
            if( maxLines < 1 )
            {
                maxLines = 1;
            }
            axis.setMaximumCategoryLabelLines( maxLines );

        }
        else
        {
            // The automatic path resets only auto-adjust and the line count; label positions and
            // the width ratio set by an earlier manual call stay as they were.
            axis.setAutoAdjustTickLabels( true );
            axis.setMaximumCategoryLabelLines( GroupAxis.DEFAULT_MAXIMUM_LINES );
        }
    }

    /**
     * Builds a new JFree marker for each marker definition of the axis, in index order, with
     * colour and stroke taken from the definition.
     */
    private static List<Marker> collectMarkers( MarkedAxis axis )
    {
        List<Marker> markers = new ArrayList<Marker>();
        for( int n = 0; n < axis.getMarkersCount(); n++ )
        {
            Marker marker = null;
            AbstractMarker chartMarker = axis.getMarker( n );
            Color color = RDC.toJavaColor( chartMarker.getColor() );
            Stroke stroke = ChartUtils.createStroke( chartMarker.getLineStyle(), chartMarker.getLineWidth() );
            // A line marker becomes a single ValueMarker at its value.
            if( axis.getMarker( n ) instanceof LineMarker )
            {
                marker = new ValueMarker( ( (LineMarker)chartMarker ).getValue(), color, stroke );
            }
            else if( axis.getMarker( n ) instanceof IntervalMarker )
            {
                IntervalMarker aMarker = (IntervalMarker)chartMarker;
                double value1 = aMarker.getFirstValue();
                double value2 = aMarker.getSecondValue();

                // The two values are sorted first, so a definition given as 8 and 3 still yields
                // an interval from 3 to 8. Outline paint and stroke are null, and alpha 1 draws
                // the band opaque.
                marker = new org.jfree.chart.plot.IntervalMarker( Math.min( value1, value2 ), Math.max( value1, value2 ), color, stroke, null, null, 1 );
            }
            markers.add( marker );
        }
        return markers;

    }

    /**
     * The axis title supplies the label font and colour, so getTitle must not return null; the
     * tick labels take the axis' own font and colour.
     */
    private static void applyAxisFonts( Axis axis, BaseAxis xAxis )
    {
        ChartTitle axTitle = xAxis.getTitle();
        axis.setLabelFont( axTitle.getFont() );
        axis.setLabelPaint( RDC.toJavaColor( axTitle.getColor() ) );
        axis.setTickLabelFont( xAxis.getTickLabelFont() );
        axis.setTickLabelPaint( RDC.toJavaColor( xAxis.getTickLabelColor() ) );
    }

    /**
     * Always sets the line colour and inversion. Only when modifications are allowed does it copy
     * the auto-range flag, and a fixed range is set only if auto range is off and both bounds
     * exist.
     */
    private static void applyDiscreteRange( ValueAxis axis, final DiscreteNumberAxis discAxis, boolean isPercent, boolean suppressModifications )
    {
        axis.setAxisLinePaint( RDC.toJavaColor( discAxis.getAxisLineColor() ) );
        axis.setInverted( discAxis.isInverseOrder() );
        if( !suppressModifications )
        {
            NumberRange range = discAxis.getRange();
            axis.setAutoRange( range.isAutoRange() );
            if( !range.isAutoRange() && range.hasBounds() )
            {
                // JFree's Range rejects a lower bound greater than the upper bound, so the two
                // bounds must be ordered.
                axis.setRange( range.getLowerBound().doubleValue(), range.getUpperBound().doubleValue() );
            }
        }
    }

    /**
     * Applies vertical tick labels and inversion to a continuous number axis. When the
     * definition's markers are dirty, inversion is the opposite of its inverse-order flag.
     */
    private static void applyContinuousOrientation( ValueAxis axis, final ContinuousNumberAxis cnAxis, boolean isPercent )
    {
        axis.setVerticalTickLabels( cnAxis.isRotateLabels() );
        if( cnAxis.isMarkersDirty() )
        {
            axis.setInverted( !cnAxis.isInverseOrder() );
        }
        else
        {
            axis.setInverted( cnAxis.isInverseOrder() );
        }
        if( axis instanceof NumberAxis )
        {
            NumberAxis nAxis = (NumberAxis)axis;
            if( !isPercent )
            {
                // Zero is included exactly when automatic scale is off. For example, data from 50
                // to 80 would then be scaled from 0 rather than around 50 to 80.
                nAxis.setAutoRangeIncludesZero( !cnAxis.isAutomaticScale() );
            }
        }
    }

    /**
     * Sets the number format, the standard tick units and the tick unit of a number axis.
     * 
     * @param axis
     * @param dnAxis
     * @param dataset
     * @param style
     * @param loc
     * @param isXYPlot true if the axis is the domain axis of the XY plot.
     */
    @SuppressWarnings("resource")
    private static void applyNumberTicks( NumberAxis axis, DiscreteNumberAxis dnAxis, Dataset dataset, ChartStyle style, Locale loc, boolean isXYPlot )
    {
        Object numberFormat = null;
        boolean percentFormat = ChartUtils.isPercentStyle( style );
        NumberFormat defaultTlFormat;

        // Percent styles default to a two-decimal percent pattern, so 0.1234 is shown as 12.34
        // percent, using the locale's symbols.
        if( percentFormat )
        {
            DecimalFormat percentInstance = (DecimalFormat)NumberFormat.getPercentInstance( loc );
            percentInstance.applyPattern( "0.00%" );
            defaultTlFormat = percentInstance;
        }
        else
        {
            defaultTlFormat = NumberFormat.getNumberInstance( loc );
        }

        ChartFormat tickLabelFormat;

        // A user-supplied number format replaces the default. The locale is set on the format
        // object held by the definition itself.
        if( dnAxis.getTickLabelFormat() instanceof NumberFormat )
        {
            tickLabelFormat = dnAxis.getTickLabelFormat();
            tickLabelFormat.setLocale( loc );
            defaultTlFormat = (NumberFormat)tickLabelFormat;
        }

      // Locale-based standard units apply whenever no user format and no percent style are
      // involved.
      TickUnitSource tickUnits =  ChartUtils.createStandardTickUnits(loc );

      // A format override is installed only for a user format or a percent style; otherwise the
      // labels come from the tick units' own formatters.
      if( dnAxis.getTickLabelFormat() instanceof NumberFormat || percentFormat )
        {
            axis.setNumberFormatOverride( defaultTlFormat );
            if( dnAxis.getStepWidth() == null && dnAxis.getNumberOfDivisions() == null && !percentFormat )
            {
                //if the user specified the step width or the divisions the standard tick unit will be rewritten. 
                // create the tickUnits for the number format
                tickUnits = ChartUtils.createNumberTickUnits( loc, ChartUtils.toTickUnitFormat( dnAxis.getTickLabelFormat() ) );
            }
        }
        // The standard units are stored before any explicit unit is set, because the division path
        // reads them back through getStandardTickUnits.
        axis.setStandardTickUnits( tickUnits );
        if( dnAxis.getStepWidth() != null )
        {
            // An explicit step width takes precedence over a number of divisions. The arguments
            // false and true mean no change event and automatic tick selection turned off.
            axis.setTickUnit( new NumberTickUnit( dnAxis.getStepWidth().doubleValue(), defaultTlFormat ), false, true );
        }
        else if( dnAxis.getNumberOfDivisions() != null )
        {
            // The span comes from the data when auto range is on, or from the fixed bounds
            // otherwise. span divided by divisions gives a raw unit that is rounded up to the next
            // standard unit; for 0 to 95 in 4 divisions the raw unit is 23.75.
            NumberRange range = dnAxis.getRange();

            double valAxisRange = 0.0d;

            double ndiv = dnAxis.getNumberOfDivisions().doubleValue();

            if( range.isAutoRange() )
            {
                boolean automatic = false;
                if( dnAxis instanceof ContinuousNumberAxis )
                {
                    ContinuousNumberAxis contAxis = (ContinuousNumberAxis)dnAxis;
                    automatic = contAxis.isAutomaticScale();
                }
                if( dataset instanceof CategoryDataset )
                {
                    valAxisRange = categoryRangeSize( automatic, (CategoryDataset)dataset, style );
                }
                else if( dataset instanceof XYDataset )
                {
                    valAxisRange = xyRangeSize( automatic, isXYPlot, (XYDataset)dataset );
                }
            }
            else if( range.hasBounds() )
            {
                valAxisRange = range.getUpperBound() - range.getLowerBound();
            }

            // A span of 0, from empty data or from missing bounds with auto range off, leaves the
            // tick unit as chosen by the axis.
            double unitDiv = valAxisRange / ndiv;
            if( unitDiv > 0 )
            {
                TickUnitSource standardUnits = axis.getStandardTickUnits();
                if( standardUnits != null )
                {
                    // getCeilingTickUnit returns the smallest standard unit not below the raw
                    // size. For the raw size 23.75 this would be 25 if the standard units contain
                    // 25.
                    NumberTickUnit tick = (NumberTickUnit)standardUnits.getCeilingTickUnit( unitDiv );

                    axis.setTickUnit( new NumberTickUnit( tick.getSize(), tick.getNumberFormatter() ), false, true );

                    // Only auto-ranged axes are stretched so that the ticks cover the requested
                    // divisions. With tick 25 and 4 divisions: 0 to 95 gets upper bound lower+100,
                    // -95 to 0 gets lower bound upper-100, and -30 to 70 keeps 70 as upper bound
                    // and lowers the bottom to -50.
                    if( range.isAutoRange() )
                    {
                        double currentMinVal = axis.getRange().getLowerBound();
                        double currentMaxVal = axis.getRange().getUpperBound();
                        if( currentMinVal >= 0 && currentMaxVal >= 0 )
                        {
                            //both values are zero or positive
                            axis.setUpperBound( axis.getLowerBound() + tick.getSize() * ndiv );
                        }
                        else if( currentMinVal <= 0 && currentMaxVal <= 0 )
                        {
                            // both values are zero or negative
                            axis.setLowerBound( axis.getUpperBound() + ( -1 ) * tick.getSize() * ndiv );
                        }
                        else
                        {
                            //currentMaxVal and the currentMinVal values have opposite sign.
                            double halfTickRange = tick.getSize() * ndiv / 2;
                            axis.setUpperBound( Math.max( currentMaxVal, halfTickRange ) );
                            axis.setLowerBound( Math.min( currentMinVal, ( -1 ) * halfTickRange ) );
                        }
                    }

                }

            }
        }
    }

    /**
     * Measures the value span a category chart will need for the given style; the result is only
     * used to derive tick units.
     */
    private static double categoryRangeSize( boolean automatic, CategoryDataset dataset, ChartStyle style )
    {
        Range dataRange = null;
        if( style instanceof BarStyle )
        {
            BarStyle bstyle = (BarStyle)style;
            if( bstyle.isSimpleBar() )
            {
                // For simple bars and plain lines, the span includes zero unless automatic scale
                // is on. For example, values 20 to 80 give 80 without automatic scale, and 60 with
                // it.
                dataRange = DatasetUtilities.findRangeBounds( dataset );
                if( dataRange != null && !automatic )
                {
                    dataRange = Range.expandToInclude( dataRange, 0 );
                }
            }
            else if( bstyle.isStackedBar() )
            {

                // Stacked bars are measured on the stacked totals per category, because that is
                // what the axis must show.
                dataRange = DatasetUtilities.findStackedRangeBounds( (CategoryDataset)dataset );

            }
            else if( bstyle.isPercentBar() )
            {
                // Percent bar, line and area styles plot fractions, so the span is fixed at 1.
                dataRange = new Range( 0, 1 );
            }
        }
        else if( style instanceof LineStyle )
        {

            if( ( (LineStyle)style ).isPercentLine() )
            {
                dataRange = new Range( 0, 1 );
            }
            else
            {

                dataRange = DatasetUtilities.findRangeBounds( dataset );
                if( dataRange != null && !automatic )
                {
                    dataRange = Range.expandToInclude( dataRange, 0 );
                }

            }

        }
        else if( style instanceof AreaStyle )
        {
            if( ( (AreaStyle)style ).isPercentArea() )
            {
                dataRange = new Range( 0, 1 );
            }
            else
            {
                dataRange = DatasetUtilities.findStackedRangeBounds( (CategoryDataset)dataset );
            }

        }
        else
        {
            dataRange = DatasetUtilities.findRangeBounds( dataset );

        }
        // A null range, as for an empty dataset, gives 0, and the caller then skips the division
        // handling.
        if( dataRange == null )
        {
            return 0.0d;
        }
        else
        {
            return dataRange.getUpperBound() - dataRange.getLowerBound();
        }
    }

    /**
     * Measures the x values of an XY dataset when isXYPlot is true, and the y values otherwise;
     * zero is added unless automatic scale is on.
     */
    private static double xyRangeSize( boolean automatic, boolean isXYPlot, XYDataset dataset )
    {
        Range dataRange = null;

        if( isXYPlot )
        {
            dataRange = DatasetUtilities.findDomainBounds( (XYDataset)dataset );
        }
        else
        {
            dataRange = DatasetUtilities.findRangeBounds( (XYDataset)dataset );
        }
        if( dataRange != null && !automatic )
        {
            dataRange = Range.expandToInclude( dataRange, 0 );
        }
        if( dataRange == null )
        {
            return 0.0d;
        }
        else
        {
            return dataRange.getUpperBound() - dataRange.getLowerBound();
        }
    }

    /**
     * Styles a date axis in this order: line colour, inversion, range, tick label orientation,
     * label format or standard units, and finally an optional fixed step unit.
     */
    private static void applyDateAxis( DateAxis axis, ContinuousDateAxis dcAxis, boolean suppressModifications, FormatingProperties formatingP )
    {
        axis.setAxisLinePaint( RDC.toJavaColor( dcAxis.getAxisLineColor() ) );
        // As with number axes, a dirty marker flag reverses the inverse-order setting.
        if( dcAxis.isMarkersDirty() )
        {
            axis.setInverted( !dcAxis.isInverseOrder() );
        }
        else
        {
            axis.setInverted( dcAxis.isInverseOrder() );
        }
        if( !suppressModifications )
        {

            DateRange dateRange = dcAxis.getDateRange();
            axis.setAutoRange( dateRange.isAutoRange() );
            // Fixed dates are applied only when auto range is off and both bounds exist; otherwise
            // only the auto-range flag is copied.
            if( !dateRange.isAutoRange() && dateRange.hasBounds() )
            {
                axis.setMaximumDate( dateRange.getUpperBound() );
                axis.setMinimumDate( dateRange.getLowerBound() );
            }
        }

        axis.setVerticalTickLabels( dcAxis.isRotateLabels() );

        ChartFormat tickLabelFormat = dcAxis.getTickLabelFormat();

        // A user date format becomes the format override; without one, locale-based standard date
        // units are installed, so the labels follow the unit JFree picks.
        if( tickLabelFormat instanceof DateFormat )
        {
            DateFormat standardTickFormat = ChartUtils.createTickDateFormat( (DateFormat)tickLabelFormat, formatingP );
            axis.setDateFormatOverride( standardTickFormat );
        }
        else
        {
            axis.setStandardTickUnits( ChartUtils.createDateTickUnits( formatingP ) );
        }

        if( !suppressModifications )
        {
            // With a step type set, the tick unit is fixed. The step count defaults to 1, so a
            // type with 3 steps places a tick every 3 of those units.
            if( dcAxis.getDateStepWidthType() != null )
            {
                // if the step width is correctly set, this takes precedence over the tick label format and the standard tick units.
                // the DateFormat of the DateTickUnit is here the tick labels
                int dateTickUnitType = ChartUtils.toDateTickUnitType( dcAxis.getDateStepWidthType() );

                //default step width 
                int step = 1;
                if( dcAxis.getNumberOfDateSteps() != null )
                {
                    step = dcAxis.getNumberOfDateSteps();
                }
                DateFormat standardTlFormat = null;

                // The user's date format labels the fixed unit when one exists; otherwise
                // ChartUtils derives a format from the unit type.
                if( tickLabelFormat instanceof DateFormat )
                {
                    standardTlFormat = ChartUtils.createTickDateFormat( (DateFormat)tickLabelFormat, formatingP );
                }
                else
                {
                    standardTlFormat = ChartUtils.createDateFormat( dateTickUnitType, formatingP );
                }

                // This fixed unit replaces whatever unit JFree would choose from the standard
                // units installed above.
                axis.setTickUnit( new DateTickUnit( dateTickUnitType, step, standardTlFormat ) );

            }

        }
    }
}
