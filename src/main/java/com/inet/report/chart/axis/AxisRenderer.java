/*
 * Copies axis settings from the report's chart model onto JFreeChart plots. The model axes come
 * from an AbstractPlot, and the targets are category, polar or XY plots. Each public
 * setAxisProperties overload reads model axis 0 and model axis 2. It then calls the private
 * helpers: initAxis sets fonts and colors; initValueAxis, initNumberAxis and initDateAxis set
 * inversion, range and labels; initGroupAxis sets category label layout; getMarkers builds line
 * and interval markers; setAxisScale sets formatters and tick units. Within each branch,
 * setAxisScale runs after the init helpers, so its tick-unit and bound changes act on the range
 * those helpers set. Formula-backed properties go through PropertiesUtils with the stored value
 * passed alongside, and the result is used only when it is usable.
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
import com.inet.jfree.chart.axis.CategoryTickLabels;
import com.inet.jfree.chart.plot.InetPolarPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import com.inet.jfree.data.category.InetCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.PropertiesUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.LineStyle;

import java.awt.Color;
import java.awt.Stroke;
import java.sql.Timestamp;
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
 * Has only static methods and no fields, so no state carries between calls; each call works solely
 * on the plot and model axes passed in.
 */
public class AxisRenderer
{

    /**
     * Copies the properties from a {@link AbstractPlot} to the plot.
     *
     * @param plot the jFreeChart plot
     * @param axses the Inet-Chart plot
     * @param formatingProps Object with Informations about the Chart Renderer
     * @param dataHandler the DataHandler which provides the chartData
     * @param isScale during scale
     */
    public static void setAxisProperties( CategoryPlot plot, AbstractPlot axses, FormatingProperties formatingProps,
                                          ChartRenderer dataHandler, boolean isScale )
    {
        // index 0 is the domain axis, index 2 the value axis
        BaseAxis domainAxis = ChartUtils.getAxis( axses, 0 );
        BaseAxis valueAxis = ChartUtils.getAxis( axses, 2 );
        // A null model domain axis leaves the JFreeChart domain axis exactly as the plot created
        // it.
        if( domainAxis != null )
        {
            plot.setDomainGridlinesVisible( domainAxis.isGridlinesVisible() );
            plot.setDomainGridlinePaint( ColorUtils.toJavaColor( domainAxis.getGridlineColor() ) );
            // DomainAxis (capital D) is the JFreeChart axis and domainAxis is the model axis; the
            // two names differ only in case, so take care which one an edit touches.
            CategoryAxis DomainAxis = plot.getDomainAxis();
            // In this category overload tick marks are hidden whatever the model says.
            DomainAxis.setTickMarksVisible( false );
            // For the 3D renderers the axis line is hidden, and its color is moved onto the first
            // background range marker and onto a wall of the 3D plot.
            if( plot.getRenderer() instanceof BarRenderer3D || plot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                DomainAxis.setAxisLineVisible( false );
                Color lineColor = ColorUtils.toJavaColor( domainAxis.getAxisLineColor() );
                Collection<?> backgroundMarkers = plot.getRangeMarkers( Layer.BACKGROUND );
                if( backgroundMarkers != null )
                {
                    Iterator<?> iter = backgroundMarkers.iterator();
                    // Only the first background range marker is looked at, and it is recolored
                    // only if it is a ValueMarker; any further markers keep their paint.
                    if( iter.hasNext() )
                    {
                        Marker marker = (Marker) iter.next();
                        if( marker instanceof ValueMarker )
                        {
                            ( (ValueMarker) marker ).setPaint( lineColor );
                        }
                    }
                }
                if( plot.getRenderer() instanceof com.inet.jfree.chart.renderer.category.BarRenderer3D )
                {
                    // In vertical orientation the domain axis runs along the bottom, so the bottom
                    // wall takes its color; in horizontal orientation the domain axis is on the
                    // left, so the left wall does.
                    if( plot.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (com.inet.jfree.chart.renderer.category.BarRenderer3D) plot.getRenderer() ).setBottomWallPaint( lineColor );
                    }
                    else
                    {
                        ( (com.inet.jfree.chart.renderer.category.BarRenderer3D) plot.getRenderer() ).setLeftWallPaint( lineColor );
                    }
                }
                if( plot.getRenderer() instanceof StackedAreaRenderer3D )
                {
                    if( plot.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (StackedAreaRenderer3D) plot.getRenderer() ).setBottomWallPaint( lineColor );
                    }
                    else
                    {
                        ( (StackedAreaRenderer3D) plot.getRenderer() ).setLeftWallPaint( lineColor );
                    }
                }
            }
            else
            {
                // Without a 3D renderer the model's axis line color goes directly onto the visible
                // axis line.
                DomainAxis.setAxisLinePaint( ColorUtils.toJavaColor( domainAxis.getAxisLineColor() ) );
            }

            AxisPosition domainAxisPosition = domainAxis.getAxisPosition();
            // ON_MAX maps to TOP_OR_RIGHT and ON_MIN to BOTTOM_OR_LEFT. Any other position hides
            // the axis, but fonts, dataset inversion and group label settings below are still
            // applied.
            if( domainAxisPosition.equals( AxisPosition.ON_MAX ) )
            {
                plot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( domainAxisPosition.equals( AxisPosition.ON_MIN ) )
            {
                plot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                DomainAxis.setVisible( false );
            }

            // Runs even when the axis was hidden above, so a later change of position shows
            // correctly styled labels.
            initAxis( DomainAxis, domainAxis );

            // For category data, inverse order is done by flipping both the columns and the rows
            // of the dataset rather than by an axis flag. Other dataset types ignore the model's
            // inverse order in this overload.
            if( plot.getDataset() instanceof InetCategoryDataset )
            {
                InetCategoryDataset newDataset = (InetCategoryDataset) plot.getDataset();
                newDataset.setInvertedColumns( domainAxis.isInverseOrder() );
                newDataset.setInvertedRows( domainAxis.isInverseOrder() );
            }
            // Label frequency, rotation, width and line settings exist only for GroupAxis; other
            // domain axis types keep JFreeChart's label defaults.
            if( domainAxis instanceof GroupAxis )
            {
                initGroupAxis( DomainAxis, (GroupAxis) domainAxis );
            }
        }

        // A null model value axis leaves the range axis, range gridlines and walls untouched.
        if( valueAxis != null )
        {
            plot.setRangeGridlinesVisible( valueAxis.isGridlinesVisible() );
            plot.setRangeGridlinePaint( ColorUtils.toJavaColor( valueAxis.getGridlineColor() ) );
            ValueAxis rangeAxis = plot.getRangeAxis();

            // For 3D renderers the range axis line is hidden. The wall-paint step below applies
            // only to the two wall-capable renderer types.
            if( plot.getRenderer() instanceof BarRenderer3D || plot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                rangeAxis.setAxisLineVisible( false );
            }

            initAxis( rangeAxis, valueAxis );

            // The value axis colors the wall opposite to the one the domain axis colored: the left
            // wall when vertical, the bottom wall when horizontal. Together the two axes set both
            // walls.
            if( plot.getRenderer() instanceof com.inet.jfree.chart.renderer.category.BarRenderer3D )
            {
                Color lineColor = ColorUtils.toJavaColor( valueAxis.getAxisLineColor() );
                if( plot.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (com.inet.jfree.chart.renderer.category.BarRenderer3D) plot.getRenderer() ).setLeftWallPaint( lineColor );
                }
                else
                {
                    ( (com.inet.jfree.chart.renderer.category.BarRenderer3D) plot.getRenderer() ).setBottomWallPaint( lineColor );
                }
            }
            else if( plot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                Color lineColor = ColorUtils.toJavaColor( valueAxis.getAxisLineColor() );
                if( plot.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (StackedAreaRenderer3D) plot.getRenderer() ).setLeftWallPaint( lineColor );
                }
                else
                {
                    ( (StackedAreaRenderer3D) plot.getRenderer() ).setBottomWallPaint( lineColor );
                }
            }

            // The range axis pairs positions the other way round from the domain axis: ON_MIN maps
            // to TOP_OR_LEFT and ON_MAX to BOTTOM_OR_RIGHT. In vertical orientation ON_MIN
            // therefore puts the value axis on the left.
            AxisPosition valueAxisPosition = valueAxis.getAxisPosition();
            if( valueAxisPosition.equals( AxisPosition.ON_MIN ) )
            {
                plot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( valueAxisPosition.equals( AxisPosition.ON_MAX ) )
            {
                plot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                rangeAxis.setVisible( false );
            }

            // Percent mode follows the chart style, not the axis, and is passed to the helpers and
            // to the formatter choice in setAxisScale.
            boolean isPercent = ChartUtils.isPercentStyle( axses.getStyle() );

            // The discrete and continuous checks are independent ifs. An axis matching both runs
            // initValueAxis first and then initNumberAxis, and the inversion set by initNumberAxis
            // is the one that stays.
            if( valueAxis instanceof DiscreteNumberAxis )
            {
                initValueAxis( rangeAxis, (DiscreteNumberAxis) valueAxis, isPercent, isScale );
            }
            if( valueAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cAxis = (ContinuousNumberAxis) valueAxis;
                initNumberAxis( rangeAxis, cAxis, isPercent );
                // Markers are built after the axis is configured and added with addRangeMarker,
                // which puts them in JFreeChart's foreground layer.
                List<Marker> markers = getMarkers( cAxis, dataHandler );
                for( Marker marker : markers )
                {
                    plot.addRangeMarker( marker );
                }
            }

            // setAxisScale runs last so its tick unit and bound adjustments see the range that
            // initValueAxis set. The false argument makes a divisions-based range length on XY
            // data use the y bounds.
            if( rangeAxis instanceof NumberAxis && valueAxis instanceof DiscreteNumberAxis )
            {
                setAxisScale( (NumberAxis) rangeAxis, (DiscreteNumberAxis) valueAxis, plot.getDataset(), axses.getStyle(),
                              formatingProps.getLocale(), false );
            }
            // Date value axes get range, label format and tick unit from initDateAxis, plus the
            // axis markers.
            if( rangeAxis instanceof DateAxis && valueAxis instanceof ContinuousDateAxis )
            {
                ContinuousDateAxis cAxis = (ContinuousDateAxis) valueAxis;
                initDateAxis( (DateAxis) rangeAxis, cAxis, isScale, formatingProps );
                List<Marker> markers = getMarkers( (MarkerAxis) valueAxis, dataHandler );
                for( Marker marker : markers )
                {
                    plot.addRangeMarker( marker );
                }
            }
        }

    }

    /**
     * Copies the properties from a {@link AbstractPlot} to the plot.
     *
     * @param plot the jFreeChart plot
     * @param axses the Inet-Chart plot
     * @param locale the locale to use
     * @param isScale during scale
     */
    public static void setAxisProperties( InetPolarPlot plot, AbstractPlot axses, Locale locale, boolean isScale )
    {
        // index 0 is the angle axis, index 2 the radius axis
        BaseAxis angle = ChartUtils.getAxis( axses, 0 );
        // The polar plot has one value axis, the radius; the angle side only controls gridlines
        // and the labels around the circle.
        BaseAxis radius = ChartUtils.getAxis( axses, 2 );
        if( angle != null )
        {
            plot.setAngleGridlinesVisible( angle.isGridlinesVisible() );
            plot.setAngleGridlinePaint( ColorUtils.toJavaColor( angle.getGridlineColor() ) );

            // Any position other than NONE shows the angle labels, since a polar plot has no side
            // to choose; ON_MIN and ON_MAX behave the same here.
            if( angle.getAxisPosition().equals( AxisPosition.NONE ) )
            {
                plot.setAngleLabelsVisible( false );
            }
            else
            {
                plot.setAngleLabelsVisible( true );
            }

            plot.setAngleLabelFont( angle.getTickLabelFont() );
            plot.setAngleLabelPaint( ColorUtils.toJavaColor( angle.getTickLabelColor() ) );
        }

        if( radius != null )
        {
            plot.setRadiusGridlinesVisible( radius.isGridlinesVisible() );

            plot.setRadiusGridlinePaint( ColorUtils.toJavaColor( radius.getGridlineColor() ) );

            AxisPosition valueAxisPosition = radius.getAxisPosition();
            ValueAxis rangeAxis = plot.getAxis();
            // Fonts and colors are applied before visibility, so a hidden radius axis is still
            // styled.
            initAxis( rangeAxis, radius );
            // Unlike the category and XY overloads, this one sets visibility in both directions,
            // so a previously hidden axis becomes visible again.
            if( valueAxisPosition.equals( AxisPosition.NONE ) )
            {
                rangeAxis.setVisible( false );
            }
            else
            {
                rangeAxis.setVisible( true );
            }

            if( radius instanceof DiscreteNumberAxis )
            {
                // Polar charts pass false for percent and get no markers; only discrete number
                // radius axes receive range and scale settings.
                initValueAxis( rangeAxis, (DiscreteNumberAxis) radius, false, isScale );
                if( rangeAxis instanceof NumberAxis )
                {
                    setAxisScale( (NumberAxis) rangeAxis, (DiscreteNumberAxis) radius, plot.getDataset(), axses.getStyle(), locale,
                                  false );
                }
            }

        }
    }

    /**
     * Copies the properties from a {@link AbstractPlot} to the plot.
     * 
     * @param plot the jFreeChart plot
     * @param axses the Inet-Chart plot
     * @param formatingProps Object with Informations about the Chart Renderer 
     * @param dataHandler the DataHandler which provides the chartData
     * @param isScale during scale
     * @param axisInverted during axis inverted
     */
    public static void setAxisProperties( XYPlot plot, AbstractPlot axses, FormatingProperties formatingProps,
                                          ChartRenderer dataHandler, boolean isScale, boolean axisInverted )
    {
        // index 0 is the domain axis, index 2 the value axis
        BaseAxis horizontalAxis = ChartUtils.getAxis( axses, 0 );
        // The horizontal model axis maps to the XY domain axis and the vertical one to the range
        // axis.
        BaseAxis verticalAxis = ChartUtils.getAxis( axses, 2 );
        if( horizontalAxis != null )
        {
            // With continuous styles and axisInverted set, the model axis is flagged so that
            // initNumberAxis and initDateAxis flip its inverse order. The flag is only ever set to
            // true here, so it stays on the model axis for later calls.
            if( axisInverted && ( axses.getStyle() instanceof ContinuousStyle ) )
            {
                if( horizontalAxis instanceof ContinuousNumberAxis )
                {
                    ( (ContinuousNumberAxis) horizontalAxis ).setInvertedByHorizontalContinuous( true );
                }
                if( horizontalAxis instanceof ContinuousDateAxis )
                {
                    ( (ContinuousDateAxis) horizontalAxis ).setInvertedByHorizontalContinuous( true );
                }
            }
            plot.setDomainGridlinesVisible( horizontalAxis.isGridlinesVisible() );
            plot.setDomainGridlinePaint( ColorUtils.toJavaColor( horizontalAxis.getGridlineColor() ) );
            ValueAxis domainAxis = plot.getDomainAxis();
            initAxis( domainAxis, horizontalAxis );

            AxisPosition horizontalAxisPosition = horizontalAxis.getAxisPosition();
            // Same position mapping as the category domain axis: ON_MAX to TOP_OR_RIGHT, ON_MIN to
            // BOTTOM_OR_LEFT, anything else hides the axis.
            if( horizontalAxisPosition.equals( AxisPosition.ON_MAX ) )
            {
                plot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( horizontalAxisPosition.equals( AxisPosition.ON_MIN ) )
            {
                plot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                domainAxis.setVisible( false );
            }

            // XY axes are never treated as percent, so initNumberAxis always decides whether the
            // auto range includes zero.
            if( horizontalAxis instanceof DiscreteNumberAxis )
            {
                initValueAxis( domainAxis, (DiscreteNumberAxis) horizontalAxis, false, isScale );
            }
            if( horizontalAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cAxis = (ContinuousNumberAxis) horizontalAxis;
                initNumberAxis( domainAxis, cAxis, false );
                List<Marker> markers = getMarkers( cAxis, dataHandler );
                for( Marker marker : markers )
                {
                    plot.addDomainMarker( marker );
                }
            }
            // Passing true makes setAxisScale measure the dataset's x (domain) bounds when it
            // derives a step from a number of divisions.
            if( domainAxis instanceof NumberAxis && horizontalAxis instanceof DiscreteNumberAxis )
            {
                setAxisScale( (NumberAxis) domainAxis, (DiscreteNumberAxis) horizontalAxis, plot.getDataset(), axses.getStyle(),
                              formatingProps.getLocale(), true );
            }

            // Horizontal date axes are handled like category value date axes: initDateAxis first,
            // then markers added to the domain.
            if( domainAxis instanceof DateAxis && horizontalAxis instanceof ContinuousDateAxis )
            {
                ContinuousDateAxis cAxis = (ContinuousDateAxis) horizontalAxis;
                initDateAxis( (DateAxis) domainAxis, cAxis, isScale, formatingProps );
                List<Marker> markers = getMarkers( (MarkerAxis) horizontalAxis, dataHandler );
                for( Marker marker : markers )
                {
                    plot.addDomainMarker( marker );
                }
            }
        }

        if( verticalAxis != null )
        {
            plot.setRangeGridlinesVisible( verticalAxis.isGridlinesVisible() );

            plot.setRangeGridlinesVisible( verticalAxis.isGridlinesVisible() );
            // Gridline visibility and paint follow the vertical model axis.
            plot.setRangeGridlinePaint( ColorUtils.toJavaColor( verticalAxis.getGridlineColor() ) );
            ValueAxis rangeAxis = plot.getRangeAxis();
            initAxis( rangeAxis, verticalAxis );
            AxisPosition valueAxisPosition = verticalAxis.getAxisPosition();
            // Same pairing as the category value axis: ON_MIN to TOP_OR_LEFT, ON_MAX to
            // BOTTOM_OR_RIGHT, otherwise hidden.
            if( valueAxisPosition.equals( AxisPosition.ON_MIN ) )
            {
                plot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( valueAxisPosition.equals( AxisPosition.ON_MAX ) )
            {
                plot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                rangeAxis.setVisible( false );
            }

            if( verticalAxis instanceof DiscreteNumberAxis )
            {
                initValueAxis( rangeAxis, (DiscreteNumberAxis) verticalAxis, false, isScale );
            }
            // A ContinuousDateAxis on the vertical side gets only initAxis, positioning and
            // gridlines in this overload; date range, format and markers apply only to the
            // horizontal axis.
            if( verticalAxis instanceof ContinuousNumberAxis )
            {
                ContinuousNumberAxis cAxis = (ContinuousNumberAxis) verticalAxis;
                initNumberAxis( rangeAxis, cAxis, false );
                List<Marker> markers = getMarkers( cAxis, dataHandler );
                for( Marker marker : markers )
                {
                    plot.addRangeMarker( marker );
                }
            }

            // Passing false makes a divisions-based step use the dataset's y (range) bounds.
            if( rangeAxis instanceof NumberAxis && verticalAxis instanceof DiscreteNumberAxis )
            {
                setAxisScale( (NumberAxis) rangeAxis, (DiscreteNumberAxis) verticalAxis, plot.getDataset(),
                              axses.getStyle(), formatingProps.getLocale(), false );
            }
        }
    }

    /**
     * initialize Group-Axis Settings
     * @param axis the Axis
     * @param groupAxis the GroupAxis in Formula Language
     */
    private static void initGroupAxis( CategoryAxis axis, GroupAxis groupAxis )
    {
        // The stored frequency is the fallback. A formula result replaces it only when it is a
        // non-null number whose int value is positive; for example, a result of 0 keeps the stored
        // value.
        int showEachNthTickLabel = groupAxis.getShowEachNthTickLabel();
        if( groupAxis.getShowEachNthTickLabelFormula() != null )
        {
            Number tickLabelFrequency = (Number) PropertiesUtils.evalObjectProperty(
                groupAxis.getShowEachNthTickLabelFormula(), showEachNthTickLabel, null );
            if( tickLabelFrequency != null && tickLabelFrequency.intValue() > 0 )
            {
                showEachNthTickLabel = tickLabelFrequency.intValue();
            }
        }
        CategoryTickLabels.setShowEachNthTickLabel( axis, showEachNthTickLabel );
        // Standard settings mean none of maximum lines, rotation angle or width ratio is set.
        // Either that or auto-fit switches on automatic label adjustment with the default line
        // count and ignores the three explicit settings.
        boolean useStandardLabelSettings = groupAxis.getTickLabelMaximumLines() == null
            && groupAxis.getTickLabelRotationAngle() == null && groupAxis.getTickLabelWidthRatio() == null;
        if( groupAxis.isAutoFitTickLabel() || useStandardLabelSettings )
        {
            CategoryTickLabels.setAutoAdjustTickLabels( axis, true );
            axis.setMaximumCategoryLabelLines( GroupAxis.DEFAULT_MAXIMUM_LINES );
        }
        else
        {
            CategoryTickLabels.setAutoAdjustTickLabels( axis, false );

            // The angle is in radians, as the comparison with PI/2 shows, and is clamped to
            // 0..PI/2; for example, 2.0 becomes about 1.5708 and -0.3 becomes 0.
            double angle = GroupAxis.DEFAULT_ROTATION_ANGLE;
            if( groupAxis.getTickLabelRotationAngle() != null )
            {
                angle = groupAxis.getTickLabelRotationAngle().doubleValue();
            }
            if( angle < 0 )
            {
                angle = 0;
            }
            if( angle > Math.PI / 2 )
            {
                angle = Math.PI / 2;
            }
            // An angle of 0 leaves the axis's existing label positions in place instead of
            // installing rotated ones.
            if( angle != 0.0F )
            {
                CategoryLabelPositions newPositions;
                // Angles within 1e-7 of PI/2 get hand-built positions rotated by -PI/2. Any other
                // angle uses JFreeChart's up-rotation factory.
                if( Math.abs( angle - Math.PI / 2 ) < 0.0000001d )
                {
                    // labels rotated by exactly 90 degrees get explicit positions for all four axis edges
                    CategoryLabelPosition left = new CategoryLabelPosition( RectangleAnchor.BOTTOM,
                                                                            TextBlockAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, -angle,
                                                                            CategoryLabelWidthType.RANGE, 0.5f );
                    CategoryLabelPosition right = new CategoryLabelPosition( RectangleAnchor.TOP,
                                                                             TextBlockAnchor.CENTER_RIGHT, TextAnchor.TOP_RIGHT, -angle,
                                                                             CategoryLabelWidthType.RANGE, 0.5f );
                    CategoryLabelPosition bottomRotate = new CategoryLabelPosition( RectangleAnchor.RIGHT,
                                                                                    TextBlockAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_RIGHT,
                                                                                    -angle, CategoryLabelWidthType.RANGE, 0.5f );
                    CategoryLabelPosition topRotate = new CategoryLabelPosition( RectangleAnchor.LEFT,
                                                                                 TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -angle,
                                                                                 CategoryLabelWidthType.RANGE, 0.5f );

                    // JFreeChart takes the positions in the order top, bottom, left, right. So the
                    // variable named left serves an axis on the top edge, right an axis on the
                    // bottom edge, bottomRotate a left-edge axis and topRotate a right-edge axis.
                    newPositions = new CategoryLabelPositions( left, right, bottomRotate, topRotate );
                }
                else
                {
                    newPositions = CategoryLabelPositions.createUpRotationLabelPositions( angle );
                }
                axis.setCategoryLabelPositions( newPositions );
            }
            // The width ratio is clamped to 0..1; for example, 1.5 becomes 1.0 and -0.2 becomes
            // 0.0.
            float ratio = GroupAxis.DEFAULT_WIDTH_RATIO;
            if( groupAxis.getTickLabelWidthRatio() != null )
            {
                ratio = groupAxis.getTickLabelWidthRatio().floatValue();
            }
            if( ratio < 0.0f )
            {
                ratio = 0.0f;
            }
            if( ratio > 1.0f )
            {
                ratio = 1.0f;
            }
            axis.setMaximumCategoryLabelWidthRatio( ratio );
            // At least one label line is kept; a stored maximum of 0 or a negative value becomes
            // 1.
            int lineCount = GroupAxis.DEFAULT_MAXIMUM_LINES;
            if( groupAxis.getTickLabelMaximumLines() != null )
            {
                lineCount = groupAxis.getTickLabelMaximumLines().intValue();
            }
            if( lineCount < 1 )
            {
                lineCount = 1;
            }
            axis.setMaximumCategoryLabelLines( lineCount );
        }
    }

    /**
     * get Markers from marker axis
     * @param axis the MarkerAxis
     * @param renderer the ChartRenderer
     * @return a List of Markers
     */
    private static List<Marker> getMarkers( MarkerAxis axis, ChartRenderer renderer )
    {
        // The result list is filled in the model's marker index order, one entry per index, so its
        // size equals getMarkersCount(). A marker of neither line nor interval type contributes a
        // null entry.
        List<Marker> result = new ArrayList<Marker>();
        for( int i = 0; i < axis.getMarkersCount(); i++ )
        {
            Marker newMarker = null;
            AbstractMarker marker = axis.getMarker( i );

            Color markerColor = ColorUtils.toJavaColor( marker.getColor() );
            Stroke markerStroke = ChartUtils.getStroke( marker.getLineStyle(), marker.getLineWidth() );

            if( axis.getMarker( i ) instanceof LineMarker )
            {
                LineMarker lineMarker = (LineMarker) marker;
                double value;
                // A value formula is evaluated only when the renderer has a base data handler;
                // otherwise the stored numeric value is used unchanged.
                if( lineMarker.getValueFormula() != null && renderer.getBaseDataHandler() != null )
                {
                    // For date formulas the stored double is read as epoch milliseconds and
                    // wrapped in a Timestamp for the evaluation. The Timestamp result is turned
                    // back into milliseconds, the unit a JFreeChart DateAxis uses for positions.
                    if( lineMarker.isValueFormulaDate() )
                    {
                        long valueDate = (long) lineMarker.getValue();
                        Timestamp valueTimeStamp = new Timestamp( valueDate );
                        Timestamp timeStamp_value = (Timestamp) PropertiesUtils.evalObjectProperty( lineMarker.getValueFormula(),
                                                                                                    valueTimeStamp, null );
                        value = timeStamp_value.getTime();
                    }
                    else
                    {
                        value = PropertiesUtils.evalDoubleProperty( lineMarker.getValueFormula(), lineMarker.getValue(), null );
                    }
                }
                else
                {
                    value = lineMarker.getValue();
                }

                // The marker takes the model color and a stroke built from the model's line style
                // and width.
                newMarker = new ValueMarker( value, markerColor, markerStroke );

            }
            else if( axis.getMarker( i ) instanceof IntervalMarker )
            {
                IntervalMarker intervalMarker = (IntervalMarker) marker;
                double startValue;
                // The start value follows the same rule as a line marker: a formula only with a
                // base data handler, and the date variant round-trips through a Timestamp in
                // milliseconds.
                if( intervalMarker.getFirstValueFormula() != null && renderer.getBaseDataHandler() != null )
                {
                    if( intervalMarker.isFirstValueFormulaDate() )
                    {
                        long startValueDate = (long) intervalMarker.getFirstValue();
                        Timestamp startValueTimeStamp = new Timestamp( startValueDate );
                        Timestamp timeStamp_startValue = (Timestamp) PropertiesUtils.evalObjectProperty(
                                                                                                         intervalMarker.getFirstValueFormula(),
                                                                                                         startValueTimeStamp, null );
                        startValue = timeStamp_startValue.getTime();
                    }
                    else
                    {
                        startValue = PropertiesUtils.evalDoubleProperty( intervalMarker.getFirstValueFormula(),
                                                                         intervalMarker.getFirstValue(), null );
                    }
                }
                else
                {
                    startValue = intervalMarker.getFirstValue();
                }

                double endValue;
                if( intervalMarker.getSecondValueFormula() != null && renderer.getBaseDataHandler() != null )
                {
                    if( intervalMarker.isFirstValueFormulaDate() )
                    {
                        // The end value is converted the same way as the start: stored
                        // milliseconds in, the Timestamp result's milliseconds out.
                        long secondValueDate = (long) intervalMarker.getSecondValue();
                        Timestamp secondValueTimeStamp = new Timestamp( secondValueDate );
                        Timestamp timeStamp_SecondValue = (Timestamp) PropertiesUtils.evalObjectProperty(
                                                                                                          intervalMarker.getSecondValueFormula(),
                                                                                                          secondValueTimeStamp, null );
                        endValue = timeStamp_SecondValue.getTime();
                    }
                    else
                    {
                        endValue = PropertiesUtils.evalDoubleProperty( intervalMarker.getSecondValueFormula(),
                                                                       intervalMarker.getSecondValue(), null );
                    }
                }
                else
                {
                    endValue = intervalMarker.getSecondValue();
                }

                // min and max order the two ends, so a start of 10 and an end of 4 still give an
                // interval from 4 to 10. The outline paint and stroke are null and alpha is 1.0,
                // so the band is fully opaque.
                newMarker = new org.jfree.chart.plot.IntervalMarker( Math.min( startValue, endValue ), Math.max( startValue, endValue ), markerColor,
                                                markerStroke, null, null, 1.0f );
            }
            result.add( newMarker );
        }
        return result;
    }

    /**
     * initialize Axis Settings
     * @param axis Axis
     * @param axis2 Axis in Formula Language
     */
    private static void initAxis( Axis axis, BaseAxis axis2 )
    {
        // The axis label font and color come from the model's title object, while the tick labels
        // use the axis's own font and color.
        ChartTitle axisTitle = axis2.getTitle();
        axis.setLabelFont( axisTitle.getFont() );
        axis.setLabelPaint( ColorUtils.toJavaColor( axisTitle.getColor() ) );

        axis.setTickLabelFont( axis2.getTickLabelFont() );
        axis.setTickLabelPaint( ColorUtils.toJavaColor( axis2.getTickLabelColor() ) );
    }

    /**
     * initialize Value Axis Settings
     * @param axis ValueAxis
     * @param axis2 Axis in Formula Language
     * @param isPercent axis in percent
     * @param isScale during scale
     */
    private static void initValueAxis( ValueAxis axis, DiscreteNumberAxis axis2, boolean isPercent, boolean isScale )
    {
        // This applies to discrete number axes: it sets the axis line color and inversion directly
        // from the model.
        axis.setAxisLinePaint( ColorUtils.toJavaColor( axis2.getAxisLineColor() ) );
        axis.setInverted( axis2.isInverseOrder() );
        // While scaling, the model's range is skipped and the axis keeps whatever range it already
        // has.
        if( !isScale )
        {
            NumberRange range = axis2.getRange();
            axis.setAutoRange( range.isAutoRange() );
            // With auto range off but bounds failing isCorrectBounds, auto range is switched off
            // and the axis's earlier range stays as it was.
            if( !range.isAutoRange() && range.isCorrectBounds() )
            {
                axis.setRange( range.getLowerBound(), range.getUpperBound() );
            }
        }
    }

    /**
     * initialize Axis Settings
     * @param axis ValueAxis
     * @param axis2 Axis in Formula Language
     * @param isPercent axis in percent
     */
    private static void initNumberAxis( ValueAxis axis, ContinuousNumberAxis axis2, boolean isPercent )
    {
        // Rotated labels are drawn vertically.
        axis.setVerticalTickLabels( axis2.isRotateLabels() );
        // The horizontal-continuous flag flips the model's inverse order. For example,
        // inverseOrder true with the flag set leaves the axis not inverted.
        if( axis2.isInvertedByHorizontalContinuous() )
        {
            axis.setInverted( !axis2.isInverseOrder() );
        }
        else
        {
            axis.setInverted( axis2.isInverseOrder() );
        }
        if( axis instanceof NumberAxis )
        {
            NumberAxis numberAxis = (NumberAxis) axis;
            if( !isPercent )
            {
                // Zero is forced into the auto range only when automatic scaling is off. Percent
                // axes skip this step and keep the axis's existing setting.
                numberAxis.setAutoRangeIncludesZero( !axis2.isAutomaticScale() );
            }
        }
    }

    /**
     * Setzt die Werteachsenskalierung
     */
    private static void setAxisScale( NumberAxis numberAxis, DiscreteNumberAxis discreteNumberAxis, Dataset dataset,
                                      ChartStyle chartStyle, Locale locale, boolean axesInverted )
    {
        // Formatter für die Beschriftung der Achse
        NumberFormat formatter = null;

        // create new formatter if Statistic-Axis is shown in percent style
        boolean isPercentStyle = ChartUtils.isPercentStyle( chartStyle );

        // Percent styles use a percent formatter with two decimals, so 0.125 is shown as 12.50%.
        // Other styles use the plain locale number format.
        if( isPercentStyle )
        {
            formatter = (DecimalFormat) NumberFormat.getPercentInstance( locale );
            ( (DecimalFormat) formatter ).applyPattern( "0.00%" );
        }
        else
        {
            formatter = NumberFormat.getNumberInstance( locale );
        }

        // check whether user has set a formatting
        if( discreteNumberAxis.getTickLabelFormat() instanceof NumberFormat )
        {
            ChartFormat tickLabelFormat = discreteNumberAxis.getTickLabelFormat();
            tickLabelFormat.setLocale( locale );
            formatter = (NumberFormat) tickLabelFormat;
        }

        // These standard units are the default candidate tick sizes for auto tick selection and
        // for the divisions lookup below.
        TickUnitSource units = ChartUtils.createStandardNumberTickUnits( locale );

        Double stepWidth = discreteNumberAxis.getStepWidth(); // manually
                                                              // specified
                                                              // step width
                                                              // by user
        Number divisionsCount = discreteNumberAxis.getNumberOfDivisions(); // manually
                                                                           // specified
                                                                           // number
                                                                           // of
                                                                           // ticks
                                                                           // by
                                                                           // user

        if( discreteNumberAxis.getStepWidthFormula() != null )
        {
            // A step-width formula result is used only if it is a non-null number greater than 0;
            // otherwise the stored step width, which may be null, stays.
            Number newStep = (Number) PropertiesUtils.evalObjectProperty( discreteNumberAxis.getStepWidthFormula(), stepWidth,
                                                                          null );
            if( newStep != null && newStep.doubleValue() > 0.0 )
            {
                stepWidth = newStep.doubleValue();
            }
        }

        if( discreteNumberAxis.getNumberOfDivisionsFormula() != null )
        {
            // Acceptance checks the int value but the double value is stored. For example, 2.5
            // passes as 2 and is kept as 2.5, while 0.5 is rejected because its int value is 0.
            Number newStep = (Number) PropertiesUtils.evalObjectProperty( discreteNumberAxis.getNumberOfDivisionsFormula(), divisionsCount,
                                                                          null );
            if( newStep != null && newStep.intValue() > 0 )
            {
                divisionsCount = newStep.doubleValue();
            }
        }

        // The formatter is installed only for a user format or percent style; plain styles keep
        // JFreeChart's default tick formatting.
        if( discreteNumberAxis.getTickLabelFormat() instanceof NumberFormat || isPercentStyle )
        {
            numberAxis.setNumberFormatOverride( formatter );
            // we only extend the standard number tick units with bigger numbers if
            // we didn't override the step width or count and if it is no percent style
            if( stepWidth == null && divisionsCount == null && !isPercentStyle )
            {
                // Larger units bounded by the user format's lower bound are used only when neither
                // a step width nor a division count is given and the style is not percent.
                units = ChartUtils.createNumberTickUnitsBiggerThanParameter( locale,
                                                                             ChartUtils.getLowerBoundOfFormat( discreteNumberAxis.getTickLabelFormat() ) );
            }
        }
        // if there is no wished value the default value will be used
        numberAxis.setStandardTickUnits( units );

        // An explicit step width wins over a division count. The tick unit is set with
        // notification, and auto tick selection is turned off, so the step stays fixed.
        if( stepWidth != null )
        {
            // explicit step width is set
            numberAxis.setTickUnit( new NumberTickUnit( stepWidth, formatter ), false, true );
        }
        else
        { // explicit ticks count is set
            if( divisionsCount != null )
            {
                NumberRange rangeDef = discreteNumberAxis.getRange();
                double range = 0;
                double divCount = divisionsCount.doubleValue();
                // With auto range the length comes from the dataset, so the number of divisions is
                // spread over the data extent rather than over fixed bounds.
                if( rangeDef.isAutoRange() )
                { // with auto range the length is taken from the dataset
                    boolean scaleX = false;
                    if( discreteNumberAxis instanceof ContinuousNumberAxis )
                    {
                        ContinuousNumberAxis cAxis = (ContinuousNumberAxis) discreteNumberAxis;
                        scaleX = cAxis.isAutomaticScale();
                    }
                    if( dataset instanceof CategoryDataset )
                    {
                        range = getDatasetSpecificRangeLength( scaleX, (CategoryDataset) dataset, chartStyle );
                    }
                    else if( dataset instanceof XYDataset )
                    {
                        range = getDatasetSpecificRangeLength( scaleX, axesInverted, (XYDataset) dataset );
                    }
                }
                else
                { // the range is explicitly set by user
                    if( rangeDef.isCorrectBounds() )
                    {
                        // When the bounds fail isCorrectBounds the length stays 0, the step below
                        // is 0, and no tick unit is set.
                        range = rangeDef.getUpperBound() - rangeDef.getLowerBound();
                    }
                }
                // For example, a length of 100 split into 4 divisions gives 25, and the smallest
                // standard unit not below 25 is looked up.
                double stepWidth2 = range / divCount;
                if( stepWidth2 > 0 )
                {
                    // we determine something that suits from the standard tick units
                    TickUnitSource stdTUS = numberAxis.getStandardTickUnits();
                    if( stdTUS != null )
                    {
                        NumberTickUnit ntu = (NumberTickUnit) stdTUS.getCeilingTickUnit( stepWidth2 );
                        // The new tick unit keeps the standard unit's size and builds its label
                        // format from that unit.
                        NumberTickUnit tickUnit = new NumberTickUnit( ntu.getSize(), new com.inet.jfree.chart.axis.NumberTickUnitFormat( ntu ) ); 
                        numberAxis.setTickUnit( tickUnit, false, true );
                        // Only auto-ranged axes are stretched so that the chosen unit times the
                        // division count covers the axis. Fixed user ranges keep their bounds.
                        if( rangeDef.isAutoRange() )
                        {
                            double lowerBound = numberAxis.getRange().getLowerBound();
                            double upperBound = numberAxis.getRange().getUpperBound();
                            // These bounds are read from the axis's current range. With unit 25
                            // and 4 divisions: an all-positive axis from 0 gets an upper bound of
                            // 100, and an all-negative axis up to 0 gets a lower bound of -100.
                            if( lowerBound >= 0 && upperBound >= 0 )
                            {
                                numberAxis.setUpperBound( ntu.getSize() * divCount + numberAxis.getLowerBound() );
                            }
                            else if( lowerBound <= 0 && upperBound <= 0 )
                            {
                                numberAxis.setLowerBound( -1 * ntu.getSize() * divCount + numberAxis.getUpperBound() );
                            }
                            else
                            {
                                // When the axis crosses zero the extent is half the span, 50 in
                                // that example. A range of -30..80 becomes -50..80, since only
                                // bounds inside the extent are widened.
                                double extent = ntu.getSize() * divCount / 2;
                                numberAxis.setUpperBound( Math.max( upperBound, extent ) );
                                numberAxis.setLowerBound( Math.min( lowerBound, -1 * extent ) );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Measures the value extent of category data for the division-count calculation; the chart
     * style decides which bounds apply.
     */
    private static double getDatasetSpecificRangeLength( boolean scaleX, CategoryDataset dataset, ChartStyle chartStyle )
    {
        Range rangeDef = null;
        // depending on the chart style we use another method to get the range length
        if( chartStyle instanceof BarStyle )
        {
            BarStyle barStyle = (BarStyle) chartStyle;
            if( barStyle.isSimpleBar() )
            {
                // Simple bars and non-percent lines use the plain bounds, widened to include zero
                // unless automatic scaling is on; for example, data 20..80 becomes 0..80 with
                // length 80.
                rangeDef = DatasetUtilities.findRangeBounds( dataset );
                if( rangeDef != null && !scaleX )
                {
                    rangeDef = Range.expandToInclude( rangeDef, 0.0 );
                }
            }
            else if( barStyle.isStackedBar() )
            {
                // Stacked bars and non-percent areas measure the stacked totals, since that is the
                // extent the bars or areas actually reach.
                rangeDef = DatasetUtilities.findStackedRangeBounds( dataset );
            }
            else if( barStyle.isPercentBar() )
            {
                // Percent styles always have length 1 because their values run from 0 to 1.
                rangeDef = new Range( 0, 1 );
            }
        }
        else if( chartStyle instanceof LineStyle )
        {
            LineStyle lineStyle = (LineStyle) chartStyle;
            if( lineStyle.isPercentLine() )
            {
                rangeDef = new Range( 0, 1 );
            }
            else
            {
                rangeDef = DatasetUtilities.findRangeBounds( dataset );
                if( rangeDef != null && !scaleX )
                {
                    rangeDef = Range.expandToInclude( rangeDef, 0.0 );
                }
            }
        }
        else if( chartStyle instanceof AreaStyle )
        {
            AreaStyle areaStyle = (AreaStyle) chartStyle;
            if( areaStyle.isPercentArea() )
            {
                rangeDef = new Range( 0, 1 );
            }
            else
            {
                rangeDef = DatasetUtilities.findStackedRangeBounds( dataset );
            }
        }
        else
        {
            // Styles other than bar, line and area use the plain bounds without adding zero.
            rangeDef = DatasetUtilities.findRangeBounds( dataset );
        }
        // An empty dataset, or a bar style that is none of simple, stacked or percent, leaves no
        // bounds and gives length 0. That makes the caller's step 0, so no tick unit is set.
        if( rangeDef == null )
        {
            return 0;
        }
        return rangeDef.getUpperBound() - rangeDef.getLowerBound();
    }

    /**
     * axesInverted selects the x (domain) bounds instead of the y bounds. Zero is included unless
     * automatic scaling is on; for example, x values 5..15 give 0..15 and a length of 15.
     */
    private static double getDatasetSpecificRangeLength( boolean scaleX, boolean axesInverted, XYDataset dataset )
    {
        Range rangeDef = null;
        Range result = null;
        if( axesInverted )
        {
            rangeDef = DatasetUtilities.findDomainBounds( dataset );
        }
        else
        {
            rangeDef = DatasetUtilities.findRangeBounds( dataset );
        }
        if( rangeDef != null && !scaleX )
        {
            rangeDef = Range.expandToInclude( rangeDef, 0.0 );
        }
        result = rangeDef;
        if( result == null )
        {
            return 0;
        }
        return result.getUpperBound() - result.getLowerBound();
    }

    /**
     * initialize Date Axis Settings
     * @param axis DateAxis 
     * @param axis2 Axis in Formula Language
     * @param ignoreDefinedRange ignore the currently defined range
     * @param formatingProps Object with Informations about the Chart Renderer 
     */
    private static void initDateAxis( DateAxis axis, ContinuousDateAxis axis2, boolean ignoreDefinedRange, FormatingProperties formatingProps )
    {
        // Sets the axis line color and inversion for date axes the same way initNumberAxis does,
        // including the flip from the horizontal-continuous flag.
        axis.setAxisLinePaint( ColorUtils.toJavaColor( axis2.getAxisLineColor() ) );

        if( axis2.isInvertedByHorizontalContinuous() )
        {
            axis.setInverted( !axis2.isInverseOrder() );
        }
        else
        {
            axis.setInverted( axis2.isInverseOrder() );
        }

        // While scaling, the model's date range and explicit step are both skipped and the axis
        // keeps its current range and tick unit.
        if( !ignoreDefinedRange )
        {
            DateRange dateRange = axis2.getDateRange();
            axis.setAutoRange( dateRange.isAutoRange() );

            // Explicit dates apply only with auto range off and bounds that pass isCorrectBounds;
            // otherwise auto range is merely switched off.
            if( !dateRange.isAutoRange() && dateRange.isCorrectBounds() )
            {
                axis.setMaximumDate( dateRange.getUpperBound() );
                axis.setMinimumDate( dateRange.getLowerBound() );
            }
        }

        axis.setVerticalTickLabels( axis2.isRotateLabels() );

        ChartFormat stringFormat = axis2.getTickLabelFormat();
        // A user DateFormat, adapted through the formatting properties, becomes a fixed label
        // format. Without one, standard date tick units built from the formatting properties are
        // installed instead.
        if( stringFormat instanceof DateFormat )
        {
            axis.setDateFormatOverride( ChartUtils.getAdaptedDateFormat( (DateFormat) stringFormat, formatingProps ) );
        }
        else
        {
            axis.setStandardTickUnits( ChartUtils.createStandardDateTickUnits( formatingProps ) );
        }

        // An explicit step needs a step type. The number of steps defaults to 1 when unset, and
        // the label format is the adapted user format or one chosen for the step type.
        if( !ignoreDefinedRange && axis2.getDateStepWidthType() != null )
        {
            int stepWidthType = ChartUtils.getDateTickUnitStep( axis2.getDateStepWidthType() );
            int stepFactor = 1;
            if( axis2.getNumberOfDateSteps() != null )
            {
                stepFactor = axis2.getNumberOfDateSteps().intValue();
            }
            DateFormat formatter = null;
            if( stringFormat instanceof DateFormat )
            {
                formatter = ChartUtils.getAdaptedDateFormat( (DateFormat) stringFormat, formatingProps );
            }
            else
            {
                formatter = ChartUtils.getDateFormatByStep( stepWidthType, formatingProps );
            }

            // The step count is the unit multiple, so a count of 3 places a tick every third unit
            // of the chosen type. Setting this tick unit replaces automatic tick selection.
            axis.setTickUnit( new DateTickUnit( stepWidthType, stepFactor, formatter ) );
        }
    }
}
