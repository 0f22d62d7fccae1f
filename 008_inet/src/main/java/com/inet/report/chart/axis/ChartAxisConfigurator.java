/*
 * Applies report-level axis settings, fetched through ChartHelper.getAxis at indexes 0 and 2, to
 * JFreeChart category, radar and XY plots. Each public entry point reads one config for the domain
 * or angle side and one for the value or radius side, skipping any that is null. It then calls
 * private helpers for title styling, range, inversion, number formats, tick units, date ticks and
 * markers. The helpers only change the JFreeChart objects passed in. Markers are built as lists
 * and then added to the plot by the caller. When customAxisRangeX is true, configured ranges and
 * date tick steps are not applied.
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
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;
import com.inet.report.chart.jfree.plot.ChartPlot2;
import com.inet.report.chart.jfree.renderer.StackedArea3DRenderer;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.ChartHelper;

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
 * Stateless utility; every method is static and works only on the arguments it is given.
 */
public class ChartAxisConfigurator {

    /**
     * Configures a category plot: the index-0 config drives the domain (category) axis and the
     * index-2 config drives the range (value) axis. Each half is skipped when its config is null.
     */
    public static void configureCategoryPlot( CategoryPlot plot, AbstractPlot chart, Locale locale, boolean customAxisRangeX ) {
        // 0 = category axis, 2 = number axis
        BaseAxis categoryConfig = ChartHelper.getAxis( chart, 0 );
        BaseAxis numberConfig = ChartHelper.getAxis( chart, 2 );

        if( categoryConfig != null ) {
            plot.setDomainGridlinesVisible( categoryConfig.isGridlinesVisible() );
            plot.setDomainGridlinePaint( RDC.toJavaColor( categoryConfig.getGridlineColor() ) );

            CategoryAxis axis = plot.getDomainAxis();

            // For 3D bar and 3D stacked-area renderers, the category axis line color is not set on
            // the axis line. It goes to the renderer's wall or face paints and to a background
            // range marker instead.
            if( plot.getRenderer() instanceof BarRenderer3D || plot.getRenderer() instanceof StackedArea3DRenderer ) {
                Color color = RDC.toJavaColor( categoryConfig.getAxisLineColor() );

                //Axis color for AreaChart / BarChart
                {
                    // Only the first marker in the background layer is recolored, and only when it
                    // is a ValueMarker; any further markers keep their paint.
                    Collection rangeMarkers = plot.getRangeMarkers( Layer.BACKGROUND );
                    if( rangeMarkers != null ) {
                        Iterator iterator = rangeMarkers.iterator();
                        if( iterator.hasNext() ) {
                            Marker marker = ( Marker ) iterator.next();
                            if( marker instanceof ValueMarker ) {
                                ( ( ValueMarker ) marker ).setPaint( color );
                            }
                        }
                    }
                }

                // In a vertical plot the category axis runs along the bottom, so the bottom wall
                // takes its color; in a horizontal plot the left wall does. The value axis below
                // does the reverse.
                if( plot.getRenderer() instanceof BarRenderer3D ) {
                    if( plot.getOrientation() == PlotOrientation.VERTICAL ) {
                        ( ( BarRenderer3D ) plot.getRenderer() ).setBottomWallPaint( color );
                    } else {
                        ( ( BarRenderer3D ) plot.getRenderer() ).setLeftWallPaint( color );
                    }
                }
                // The stacked-area renderer uses the same split: top paint for vertical
                // orientation, side paint for horizontal.
                if( plot.getRenderer() instanceof StackedArea3DRenderer ) {
                    if( plot.getOrientation() == PlotOrientation.VERTICAL ) {
                        ( ( StackedArea3DRenderer ) plot.getRenderer() ).setTopPaint( color );
                    } else {
                        ( ( StackedArea3DRenderer ) plot.getRenderer() ).setSidePaint( color );
                    }
                }
            } else {
                //not a 3d category chart
                axis.setAxisLinePaint( RDC.toJavaColor( categoryConfig.getAxisLineColor() ) );
            }

            // ON_MAX maps to TOP_OR_RIGHT and ON_MIN to BOTTOM_OR_LEFT. Any other position hides
            // the axis and leaves its location unchanged.
            AxisPosition pos = categoryConfig.getAxisPosition();
            if( pos.equals( AxisPosition.ON_MAX ) ) {
                plot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            } else if( pos.equals( AxisPosition.ON_MIN ) ) {
                plot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            } else {
                axis.setVisible( false );
            }

            applyAxisTitleStyle( axis, categoryConfig );

            // Inverse order on the category config flips both rows and columns, and only when the
            // plot's dataset is a FlagCategoryDataset.
            if( plot.getDataset() instanceof FlagCategoryDataset ) {
                FlagCategoryDataset flagDataset = ( FlagCategoryDataset ) plot.getDataset();
                flagDataset.setRowsInverted( categoryConfig.isInverseOrder() );
                flagDataset.setColumnsInverted( categoryConfig.isInverseOrder() );
            }

            // Label rotation, width and line limits come only from GroupAxis configs; other
            // category configs keep the axis's current label layout.
            if( categoryConfig instanceof GroupAxis ) {
                applyGroupAxisLabels( axis, ( GroupAxis ) categoryConfig );
            }
        }

        if( numberConfig != null ) {
            plot.setRangeGridlinesVisible( numberConfig.isGridlinesVisible() );
            plot.setRangeGridlinePaint( RDC.toJavaColor( numberConfig.getGridlineColor() ) );

            ValueAxis axis = plot.getRangeAxis();

            applyAxisTitleStyle( axis, numberConfig );

            // The value axis color is applied to the wall opposite the one the category axis used:
            // left wall when vertical, bottom wall when horizontal.
            if( plot.getRenderer() instanceof BarRenderer3D ) {
                Color color = RDC.toJavaColor( numberConfig.getAxisLineColor() );
                if( plot.getOrientation() == PlotOrientation.VERTICAL ) {
                    ( ( BarRenderer3D ) plot.getRenderer() ).setLeftWallPaint( color );
                } else {
                    ( ( BarRenderer3D ) plot.getRenderer() ).setBottomWallPaint( color );
                }
            } else if( plot.getRenderer() instanceof StackedArea3DRenderer ) {
                Color color = RDC.toJavaColor( numberConfig.getAxisLineColor() );
                if( plot.getOrientation() == PlotOrientation.VERTICAL ) {
                    ( ( StackedArea3DRenderer ) plot.getRenderer() ).setSidePaint( color );
                } else {
                    ( ( StackedArea3DRenderer ) plot.getRenderer() ).setTopPaint( color );
                }
            }

            // For the range axis, ON_MIN maps to TOP_OR_LEFT and ON_MAX to BOTTOM_OR_RIGHT; any
            // other position hides the axis.
            AxisPosition pos = numberConfig.getAxisPosition();
            if( pos.equals( AxisPosition.ON_MIN ) ) {
                plot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            } else if( pos.equals( AxisPosition.ON_MAX ) ) {
                plot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            } else {
                axis.setVisible( false );
            }

            // The percent flag comes from the chart style and is passed to the range and
            // continuous helpers.
            boolean isPercent = ChartHelper.isPercentStyle( chart.getStyle() );

            // The discrete and continuous checks run independently, so a config that passes both
            // gets both the range settings and the continuous settings.
            if( numberConfig instanceof DiscreteNumberAxis ) {
                applyDiscreteAxisRange( axis, ( DiscreteNumberAxis ) numberConfig, isPercent, customAxisRangeX );
            }
            if( numberConfig instanceof ContinuousNumberAxis ) {
                ContinuousNumberAxis continuousNumberAxis = ( ContinuousNumberAxis ) numberConfig;
                applyContinuousAxis( axis, continuousNumberAxis, isPercent );

                for( Marker marker : createMarkers( continuousNumberAxis ) ) {
                    plot.addRangeMarker( marker );
                }
            }
            // Number format and tick units are applied only when the JFreeChart axis is a
            // NumberAxis and the config is discrete. useDomain is false because this is the range
            // axis.
            if( axis instanceof NumberAxis ) {
                // Apply format and ticks
                if( numberConfig instanceof DiscreteNumberAxis ) {
                    applyNumberFormatAndTicks( ( NumberAxis ) axis, ( DiscreteNumberAxis ) numberConfig, plot.getDataset(), chart.getStyle(), locale, false );
                }
            }
            // A date-valued range axis gets date range, format and tick settings, and its markers
            // are added as range markers.
            if( axis instanceof DateAxis ) {
                if( numberConfig instanceof ContinuousDateAxis ) {
                    applyDateAxis( ( DateAxis ) axis, ( ContinuousDateAxis ) numberConfig, customAxisRangeX, locale );

                    for( Marker marker : createMarkers( ( MarkedAxis ) numberConfig ) ) {
                        plot.addRangeMarker( marker );
                    }
                }
            }
        }
    }

    /**
     * Configures a radar plot. The index-0 config drives the angle gridlines and labels; the
     * index-2 config drives the single radial value axis.
     */
    public static void configureRadarPlot( ChartPlot2 plot, AbstractPlot chart, Locale locale, boolean customAxisRangeX ) {

        BaseAxis xAxisConfig = ChartHelper.getAxis( chart, 0 );
        BaseAxis yAxisConfig = ChartHelper.getAxis( chart, 2 );

        if( xAxisConfig != null ) {
            plot.setAngleGridlinesVisible( xAxisConfig.isGridlinesVisible() );
            plot.setAngleGridlinePaint( RDC.toJavaColor( xAxisConfig.getGridlineColor() ) );

            // A radar plot has no axis location to set, so position NONE hides the angle labels
            // and every other position shows them.
            AxisPosition pos = xAxisConfig.getAxisPosition();
            if( pos.equals( AxisPosition.NONE ) ) {
                plot.setAngleLabelsVisible( false );
            } else {
                plot.setAngleLabelsVisible( true );
            }

            plot.setAngleLabelFont( xAxisConfig.getTickLabelFont() );
            plot.setAngleLabelPaint( RDC.toJavaColor( xAxisConfig.getTickLabelColor() ) );
        }
        if( yAxisConfig != null ) {
            plot.setRadiusGridlinesVisible( yAxisConfig.isGridlinesVisible() );
            plot.setRadiusGridlinePaint( RDC.toJavaColor( yAxisConfig.getGridlineColor() ) );

            AxisPosition pos = yAxisConfig.getAxisPosition();

            ValueAxis axis = plot.getAxis();

            applyAxisTitleStyle( axis, yAxisConfig );

            // The radial axis is explicitly shown or hidden here, so a previous hidden state does
            // not carry over.
            if( pos.equals( AxisPosition.NONE ) ) {
                axis.setVisible( false );
            } else {
                axis.setVisible( true );
            }

            // Radar charts are never treated as percent charts in the range helper.
            boolean isPercent = false;

            // Format and ticks are applied only for discrete configs on a NumberAxis. The span for
            // number-of-divisions comes from the plot's dataset using its range values.
            if( yAxisConfig instanceof DiscreteNumberAxis ) {
                applyDiscreteAxisRange( axis, ( DiscreteNumberAxis ) yAxisConfig, isPercent, customAxisRangeX );
                if( axis instanceof NumberAxis ) {
                    // Apply format and ticks
                    applyNumberFormatAndTicks( ( NumberAxis ) axis, ( DiscreteNumberAxis ) yAxisConfig, plot.getDataset(), chart.getStyle(), locale, false );
                }
            }
        }
    }

    /**
     * Configures an XY plot: the index-0 config drives the domain (x) axis and the index-2 config
     * drives the range (y) axis. Percent handling is always off.
     */
    public static void configureXYPlot( XYPlot plot, AbstractPlot chart, Locale locale, boolean customAxisRangeX, boolean forceMarkersDirty ) {
        BaseAxis xAxisConfig = ChartHelper.getAxis( chart, 0 );
        BaseAxis yAxisConfig = ChartHelper.getAxis( chart, 2 );
        boolean isPercent = false;

        if( xAxisConfig != null ) {
            // When forceMarkersDirty is set on a continuous-style chart, continuous configs are
            // flagged dirty. applyContinuousAxis and applyDateAxis then set the axis inversion to
            // the opposite of isInverseOrder.
            if( forceMarkersDirty && chart.getStyle() instanceof ContinuousStyle ) {
                if( xAxisConfig instanceof ContinuousNumberAxis ) {
                    ( ( ContinuousNumberAxis ) xAxisConfig ).setMarkersDirty( true );
                }
                if( xAxisConfig instanceof ContinuousDateAxis ) {
                    ( ( ContinuousDateAxis ) xAxisConfig ).setMarkersDirty( true );
                }
            }

            plot.setDomainGridlinesVisible( xAxisConfig.isGridlinesVisible() );
            plot.setDomainGridlinePaint( RDC.toJavaColor( xAxisConfig.getGridlineColor() ) );

            ValueAxis axis = plot.getDomainAxis();

            applyAxisTitleStyle( axis, xAxisConfig );

            AxisPosition pos = xAxisConfig.getAxisPosition();
            // Same position mapping as the category domain axis: ON_MAX is top/right, ON_MIN is
            // bottom/left, and anything else hides the axis.
            if( pos.equals( AxisPosition.ON_MAX ) ) {
                plot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            } else if( pos.equals( AxisPosition.ON_MIN ) ) {
                plot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            } else {
                axis.setVisible( false );
            }

            if( xAxisConfig instanceof DiscreteNumberAxis ) {
                applyDiscreteAxisRange( axis, ( DiscreteNumberAxis ) xAxisConfig, isPercent, customAxisRangeX );
            }
            // Continuous x configs get label rotation, inversion and zero-inclusion, and their
            // markers are added as domain markers.
            if( xAxisConfig instanceof ContinuousNumberAxis ) {
                applyContinuousAxis( axis, ( ContinuousNumberAxis ) xAxisConfig, isPercent );

                for( Marker marker : createMarkers( ( ContinuousNumberAxis ) xAxisConfig ) ) {
                    plot.addDomainMarker( marker );
                }
            }

            if( axis instanceof NumberAxis ) {
                // Apply format and ticks
                if( xAxisConfig instanceof DiscreteNumberAxis ) {
                    // useDomain is true, so an auto-ranged number-of-divisions span is measured
                    // over the dataset's x values instead of its y values.
                    applyNumberFormatAndTicks( ( NumberAxis ) axis, ( DiscreteNumberAxis ) xAxisConfig, plot.getDataset(), chart.getStyle(), locale, true );
                }
            }

            if( axis instanceof DateAxis ) {
                if( xAxisConfig instanceof ContinuousDateAxis ) {
                    // Date x axes follow the same path as date range axes, but their markers
                    // become domain markers.
                    applyDateAxis( ( DateAxis ) axis, ( ContinuousDateAxis ) xAxisConfig, customAxisRangeX, locale );

                    for( Marker marker : createMarkers( ( MarkedAxis ) xAxisConfig ) ) {
                        plot.addDomainMarker( marker );
                    }
                }
            }
        }
        // Range (y) axis of the XY plot; the steps mirror the range-axis handling of the category
        // plot, without percent handling.
        if( yAxisConfig != null ) {
            plot.setRangeGridlinesVisible( yAxisConfig.isGridlinesVisible() );
            plot.setRangeGridlinesVisible( yAxisConfig.isGridlinesVisible() );
            plot.setRangeGridlinePaint( RDC.toJavaColor( yAxisConfig.getGridlineColor() ) );

            ValueAxis axis = plot.getRangeAxis();

            applyAxisTitleStyle( axis, yAxisConfig );

            AxisPosition pos = yAxisConfig.getAxisPosition();
            if( pos.equals( AxisPosition.ON_MIN ) ) {
                plot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            } else if( pos.equals( AxisPosition.ON_MAX ) ) {
                plot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            } else {
                axis.setVisible( false );
            }

            if( yAxisConfig instanceof DiscreteNumberAxis ) {
                applyDiscreteAxisRange( axis, ( DiscreteNumberAxis ) yAxisConfig, isPercent, customAxisRangeX );
            }
            if( yAxisConfig instanceof ContinuousNumberAxis ) {
                applyContinuousAxis( axis, ( ContinuousNumberAxis ) yAxisConfig, isPercent );

                for( Marker marker : createMarkers( ( ContinuousNumberAxis ) yAxisConfig ) ) {
                    plot.addRangeMarker( marker );
                }
            }

            if( axis instanceof NumberAxis ) {
                // Apply format and ticks
                if( yAxisConfig instanceof DiscreteNumberAxis ) {
                    // useDomain is false, so the divisions span is measured over the dataset's y
                    // values.
                    applyNumberFormatAndTicks( ( NumberAxis ) axis, ( DiscreteNumberAxis ) yAxisConfig, plot.getDataset(), chart.getStyle(), locale, false );
                }
            }
        }
    }

    /**
     * Applies the tick label settings of the group axis to the category axis.
     *
     * @param axis
     * @param groupAxis
     */
    private static void applyGroupAxisLabels( CategoryAxis axis, GroupAxis groupAxis ) {
        // Every-nth-label thinning is applied before the auto/manual branch, so it holds in both
        // cases.
        axis.setShowEachNthTickLabel( groupAxis.getShowEachNthTickLabel() );

        // Automatic layout is used when auto-fit is requested or when none of the three overrides
        // (max lines, angle, width ratio) is set. Automatic layout sets the default line limit and
        // returns, leaving rotation and width untouched.
        boolean autoLabels = groupAxis.getTickLabelMaximumLines() == null && groupAxis.getTickLabelRotationAngle() == null && groupAxis.getTickLabelWidthRatio() == null;
        if( groupAxis.isAutoFitTickLabel() || autoLabels ) {
            axis.setAutoAdjustTickLabels( true );
            axis.setMaximumCategoryLabelLines( GroupAxis.DEFAULT_MAXIMUM_LINES );
            return;
        }
        axis.setAutoAdjustTickLabels( false );

        double angle = GroupAxis.DEFAULT_ROTATION_ANGLE;
        if( groupAxis.getTickLabelRotationAngle() != null ) {
            angle = groupAxis.getTickLabelRotationAngle().doubleValue();
        }

        // The angle is clamped to the range 0 to π/2. For example, 2.0 becomes about 1.5708 and
        // -0.3 becomes 0.
        if( angle < 0 ) {
            angle = 0;
        }
        if( angle > Math.PI / 2 ) {
            angle = Math.PI / 2;
        }

        // An angle of 0 keeps the axis's existing label positions.
        if( angle != 0 ) {
            CategoryLabelPositions labelPositions;
            // At exactly 90 degrees (within 1e-7), explicit positions are built for all four
            // edges, each rotated by -angle with RANGE width type and ratio 0.5. Other angles use
            // the library's up-rotation factory.
            if( Math.abs( angle - Math.PI / 2 ) < 0.0000001 ) {
                labelPositions = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM,
                        TextBlockAnchor.CENTER_LEFT,
                        TextAnchor.BOTTOM_LEFT,
                        -angle, CategoryLabelWidthType.RANGE, 0.5f ), new CategoryLabelPosition( RectangleAnchor.TOP,
                        TextBlockAnchor.CENTER_RIGHT,
                        TextAnchor.TOP_RIGHT,
                        -angle, CategoryLabelWidthType.RANGE, 0.5f ), new CategoryLabelPosition( RectangleAnchor.RIGHT,
                        TextBlockAnchor.BOTTOM_RIGHT,
                        TextAnchor.BOTTOM_RIGHT,
                        -angle, CategoryLabelWidthType.RANGE, 0.5f ), new CategoryLabelPosition( RectangleAnchor.LEFT,
                        TextBlockAnchor.TOP_LEFT,
                        TextAnchor.TOP_LEFT,
                        -angle, CategoryLabelWidthType.RANGE, 0.5f ) );
            } else {
                labelPositions = CategoryLabelPositions.createUpRotationLabelPositions( angle );
            }
            axis.setCategoryLabelPositions( labelPositions );
        }

        // The width ratio is clamped to 0..1; for example, 1.4 becomes 1 and -0.2 becomes 0.
        float widthRatio = GroupAxis.DEFAULT_WIDTH_RATIO;
        if( groupAxis.getTickLabelWidthRatio() != null ) {
            widthRatio = groupAxis.getTickLabelWidthRatio().floatValue();
        }
        if( widthRatio < 0 ) {
            widthRatio = 0;
        }
        if( widthRatio > 1 ) {
            widthRatio = 1;
        }
        axis.setMaximumCategoryLabelWidthRatio( widthRatio );

        int maxLines = GroupAxis.DEFAULT_MAXIMUM_LINES;
        if( groupAxis.getTickLabelMaximumLines() != null ) {
            maxLines = groupAxis.getTickLabelMaximumLines().intValue();
        }
        // At least one label line is kept; a configured 0 or a negative value becomes 1.
        if( maxLines < 1 ) {
            maxLines = 1;
        }
        axis.setMaximumCategoryLabelLines( maxLines );
    }

    /**
     * Builds one JFreeChart marker per marker index of the axis config, each with the config's
     * color and a stroke from its line style and width. The result is in config order.
     */
    private static List<Marker> createMarkers( MarkedAxis ma ) {
        ArrayList<Marker> markers = new ArrayList<>();
        for( int i = 0; i < ma.getMarkersCount(); i++ ) {
            org.jfree.chart.plot.Marker jfreeMarker = null;
            AbstractMarker abstractMarker = ma.getMarker( i );
            Color color = RDC.toJavaColor( abstractMarker.getColor() );
            java.awt.Stroke stroke = ChartHelper.createStroke( abstractMarker.getLineStyle(), abstractMarker.getLineWidth() );
            // A line marker becomes a ValueMarker at its single value.
            if( ma.getMarker( i ) instanceof LineMarker ) {
                LineMarker lineMarker = ( LineMarker ) abstractMarker;
                jfreeMarker = new ValueMarker( lineMarker.getValue(), color, stroke );
            } else if( ma.getMarker( i ) instanceof IntervalMarker ) {
                IntervalMarker markerInterval = ( IntervalMarker ) abstractMarker;
                double firstValue = markerInterval.getFirstValue();
                double secondValue = markerInterval.getSecondValue();
                // Interval bounds are put in order first. For example, first 8 and second 3 give
                // an interval from 3 to 8. Outline paint and stroke are null and alpha is 1.0.
                jfreeMarker = new org.jfree.chart.plot.IntervalMarker( Math.min( firstValue, secondValue ), Math.max( firstValue, secondValue ), color, stroke, null, null, 1.0F );
            }
            markers.add( jfreeMarker );
        }
        return markers;
    }

    /**
     * Copies the title font and color to the axis label, and the tick label font and color to the
     * ticks. Every configure method calls this for each value axis it styles.
     */
    private static void applyAxisTitleStyle( Axis axis, BaseAxis cfgAxis ) {
        ChartTitle cfgTitle = cfgAxis.getTitle();

        axis.setLabelFont( cfgTitle.getFont() );
        axis.setLabelPaint( RDC.toJavaColor( cfgTitle.getColor() ) );

        axis.setTickLabelFont( cfgAxis.getTickLabelFont() );
        axis.setTickLabelPaint( RDC.toJavaColor( cfgAxis.getTickLabelColor() ) );
    }

    /**
     * Axis line color and inversion are always applied; the configured range only when
     * customAxisRangeX is false. isPercentChart does not affect the result.
     */
    private static void applyDiscreteAxisRange( ValueAxis valueAxis, DiscreteNumberAxis numberAxis, boolean isPercentChart, boolean customAxisRangeX ) {
        valueAxis.setAxisLinePaint( RDC.toJavaColor( numberAxis.getAxisLineColor() ) );
        valueAxis.setInverted( numberAxis.isInverseOrder() );

        if( !customAxisRangeX ) {
            NumberRange range = numberAxis.getRange();
            valueAxis.setAutoRange( range.isAutoRange() );
            // With auto range off and valid bounds, the axis is fixed to those bounds. With auto
            // range off but invalid bounds, auto range is still switched off and the current range
            // is kept.
            if( !range.isAutoRange() && range.hasValidBounds() ) {
                valueAxis.setRange( range.getLowerBound(), range.getUpperBound() );
            }
        }
    }

    /**
     * Sets vertical tick labels and inversion. A dirty-markers flag makes the inversion the
     * opposite of isInverseOrder.
     */
    private static void applyContinuousAxis( ValueAxis valueAxis, ContinuousNumberAxis numberAxis, boolean isPercentChart ) {
        valueAxis.setVerticalTickLabels( numberAxis.isRotateLabels() );
        if( numberAxis.isMarkersDirty() ) {
            valueAxis.setInverted( !numberAxis.isInverseOrder() );
        } else {
            valueAxis.setInverted( numberAxis.isInverseOrder() );
        }

        if( valueAxis instanceof NumberAxis ) {
            NumberAxis numberAxis1 = ( NumberAxis ) valueAxis;
            // Percent charts leave zero-inclusion as it is. Otherwise zero is included exactly
            // when automatic scaling is off.
            if( !isPercentChart ) {
                // include zero unless automatic scaling is enabled
                numberAxis1.setAutoRangeIncludesZero( !numberAxis.isAutomaticScale() );
            }
        }
    }

    /**
     * Chooses a tick label format and a tick unit source. It then sets a fixed step width, or a
     * unit derived from the configured number of divisions and the data span. For auto-ranged axes
     * it stretches the bounds so the divisions fit.
     */
    private static void applyNumberFormatAndTicks( NumberAxis jfreeAxis, DiscreteNumberAxis axis, Dataset dataset, ChartStyle style, Locale locale, boolean useDomain ) {
        NumberFormat format = null;
        boolean isPercentChart = ChartHelper.isPercentStyle( style );
        // Percent styles start from the locale's percent format with pattern 0.00%; others use the
        // locale's plain number format.
        if( isPercentChart ) {
            DecimalFormat percentFormat = ( DecimalFormat ) NumberFormat.getPercentInstance( locale );
            percentFormat.applyPattern( "0.00%" ); //$NON-NLS-1$
            format = percentFormat;
        } else {
            format = NumberFormat.getNumberInstance( locale );
        }
        // A NumberFormat set on the config replaces the default, after its locale is set to the
        // chart locale.
        if( axis.getTickLabelFormat() instanceof NumberFormat ) {
            ChartFormat tickLabelFormat = axis.getTickLabelFormat();
            tickLabelFormat.setLocale( locale );
            format = ( NumberFormat ) tickLabelFormat;
        }
        TickUnitSource source = ChartHelper.createNumberTickUnits( locale );
        // The format override is set only for a config format or a percent chart. Filtered tick
        // units replace the standard ones only for a config format with neither step width nor
        // divisions on a non-percent chart.
        if( axis.getTickLabelFormat() instanceof NumberFormat || isPercentChart ) {
            jfreeAxis.setNumberFormatOverride( format );
            if( axis.getStepWidth() == null && axis.getNumberOfDivisions() == null && !isPercentChart ) {
                source = ChartHelper.createFilteredTickUnits( locale, ChartHelper.getFormatScale( axis.getTickLabelFormat() ) );
            }
        }
        // The standard units must be set before the divisions branch, which reads them back to
        // find a ceiling unit.
        jfreeAxis.setStandardTickUnits( source );
        // An explicit step width takes priority over divisions. The two-argument flags skip the
        // change event and turn off automatic tick selection.
        if( axis.getStepWidth() != null ) {
            jfreeAxis.setTickUnit( new NumberTickUnit( axis.getStepWidth().doubleValue(), format ), false, true );
        } else if( axis.getNumberOfDivisions() != null ) {
            NumberRange range = axis.getRange();

            // The span v stays 0 when the data or the configured bounds give nothing, so no tick
            // unit is set below.
            double v = 0;
            double divisions = axis.getNumberOfDivisions().doubleValue();
            if( range.isAutoRange() ) {
                boolean scale = false;
                if( axis instanceof ContinuousNumberAxis ) {
                    scale = ( ( ContinuousNumberAxis ) axis ).isAutomaticScale();
                }

                if( dataset instanceof CategoryDataset ) {
                    v = computeCategoryRangeSpan( scale, ( CategoryDataset ) dataset, style );
                } else if( dataset instanceof XYDataset ) {
                    v = computeXYRangeSpan( scale, useDomain, ( XYDataset ) dataset );
                }
            } else {
                // For a fixed range, the span is the configured width. For example, 0 to 100 with
                // 4 divisions gives a step of 25.
                if( range.hasValidBounds() ) {
                    v = range.getUpperBound() - range.getLowerBound();
                }
            }

            double stepWidth = v / divisions;
            // A zero or negative step skips tick setup; this also covers an empty dataset.
            if( stepWidth > 0 ) {
                TickUnitSource standardTickUnits = jfreeAxis.getStandardTickUnits();
                if( standardTickUnits != null ) {
                    // The step is rounded up to the next standard unit. For example, a span of 90
                    // over 4 divisions gives 22.5, which becomes 25 if the source holds 25 but not
                    // 22.5.
                    NumberTickUnit unit = ( NumberTickUnit ) standardTickUnits.getCeilingTickUnit( stepWidth );
                    jfreeAxis.setTickUnit( new NumberTickUnit( unit.getSize(), unit.getNumberFormatter() ), false, true );
                    //Adjust upper or lower bound
                    if( range.isAutoRange() ) {
                        double lowerBound = jfreeAxis.getRange().getLowerBound();
                        double upperBound = jfreeAxis.getRange().getUpperBound();
                        if( lowerBound >= 0 && upperBound >= 0 ) {
                            // With all-positive bounds 0..90, unit 25 and 4 divisions, the upper
                            // bound becomes 0 + 100 = 100.
                            jfreeAxis.setUpperBound( ( unit.getSize() * divisions ) + jfreeAxis.getLowerBound() );
                        } else if( lowerBound <= 0 && upperBound <= 0 ) {
                            // With all-negative bounds, the lower bound moves to the upper bound
                            // minus unit times divisions.
                            jfreeAxis.setLowerBound( ( -1 * unit.getSize() * divisions ) + jfreeAxis.getUpperBound() );
                        } else {
                            // With bounds crossing zero, half the total is allowed on each side.
                            // For example, -30..70 with a total of 100 becomes -50..70, because
                            // each bound only grows.
                            double newOffset = ( unit.getSize() * divisions ) / 2;
                            jfreeAxis.setUpperBound( Math.max( upperBound, newOffset ) );
                            jfreeAxis.setLowerBound( Math.min( lowerBound, ( -1 * newOffset ) ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the value span the chart will show for a category dataset, chosen by style. Simple
     * bar and plain line use raw bounds, widened to include zero unless scale is true. Stacked bar
     * and plain area use stacked bounds. Percent variants use 0..1, a span of 1.
     */
    private static double computeCategoryRangeSpan( boolean scale, CategoryDataset dataset, ChartStyle style ) {
        Range range = null;
        if( style instanceof BarStyle ) {
            BarStyle barStyle = ( BarStyle ) style;
            if( barStyle.isSimpleBar() ) {
                // For example, values 20..80 in a simple bar chart without scaling widen to 0..80,
                // a span of 80.
                range = DatasetUtilities.findRangeBounds( dataset );
                if( range != null && !scale ) {
                    range = Range.expandToInclude( range, 0 );
                }
            } else if( barStyle.isStackedBar() ) {
                range = DatasetUtilities.findStackedRangeBounds( dataset );
            } else if( barStyle.isPercentBar() ) {
                range = new Range( 0.0, 1.0 );
            }
        } else if( style instanceof LineStyle ) {
            if( ( ( LineStyle ) style ).isPercentLine() ) {
                range = new Range( 0.0, 1.0 );
            } else {
                range = DatasetUtilities.findRangeBounds( dataset );
                if( range != null && !scale ) {
                    range = Range.expandToInclude( range, 0 );
                }
            }
        } else if( style instanceof AreaStyle ) {
            if( ( ( AreaStyle ) style ).isPercentArea() ) {
                range = new Range( 0.0, 1.0 );
            } else {
                range = DatasetUtilities.findStackedRangeBounds( dataset );
            }
        } else {
            // Other styles use raw bounds with no zero widening.
            range = DatasetUtilities.findRangeBounds( dataset );
        }
        // A null range gives 0, which makes the caller skip tick setup. This happens for an empty
        // dataset or a bar style that matches none of the three checks.
        if( range == null ) {
            return 0;
        }
        return range.getUpperBound() - range.getLowerBound();
    }

    /**
     * Returns the span of an XY dataset's x values (useDomain) or y values, widened to include
     * zero unless scale is true. For example, y values 5..15 unscaled give 0..15, a span of 15. A
     * null range returns 0.
     */
    private static double computeXYRangeSpan( boolean scale, boolean useDomain, XYDataset dataset ) {
        Range range = null;
        if( useDomain ) {
            range = DatasetUtilities.findDomainBounds( dataset );
        } else {
            range = DatasetUtilities.findRangeBounds( dataset );
        }
        if( range != null && !scale ) {
            range = Range.expandToInclude( range, 0 );
        }

        if( range == null ) {
            return 0;
        }

        return range.getUpperBound() - range.getLowerBound();
    }

    /**
     * Applies line color, inversion, range, label rotation, format and tick interval to a date
     * axis. Categories and XY plots both call it for date-valued axes.
     */
    private static void applyDateAxis( DateAxis dateAxis, ContinuousDateAxis dateAxisConfig, boolean customAxisRangeX, java.util.Locale locale ) {
        dateAxis.setAxisLinePaint( RDC.toJavaColor( dateAxisConfig.getAxisLineColor() ) );

        // A dirty-markers flag makes the inversion the opposite of the configured order, as in
        // applyContinuousAxis.
        if( dateAxisConfig.isMarkersDirty() ) {
            dateAxis.setInverted( !dateAxisConfig.isInverseOrder() );
        } else {
            dateAxis.setInverted( dateAxisConfig.isInverseOrder() );
        }
        if( !customAxisRangeX ) {
            DateRange range = dateAxisConfig.getDateRange();

            dateAxis.setAutoRange( range.isAutoRange() );
            // The maximum date is set before the minimum. A fixed range is used only with auto
            // range off and valid bounds.
            if( !range.isAutoRange() && range.hasValidBounds() ) {
                dateAxis.setMaximumDate( range.getUpperBound() );
                dateAxis.setMinimumDate( range.getLowerBound() );
            }
        }

        dateAxis.setVerticalTickLabels( dateAxisConfig.isRotateLabels() );

        ChartFormat tickLabelFormat = dateAxisConfig.getTickLabelFormat();

        //Apply format for ticks
        if( tickLabelFormat instanceof java.text.DateFormat ) {
            dateAxis.setDateFormatOverride( ( DateFormat ) tickLabelFormat );
        } else {
            dateAxis.setStandardTickUnits( ChartHelper.createDateTickUnits( locale ) );
        }

        //Apply ticks if tick interval is defined and no custom range.
        if( !customAxisRangeX && dateAxisConfig.getDateStepWidthType() != null ) {

            // The step type is mapped to a DateTickUnit unit code. The count defaults to 1 when no
            // number of steps is given.
            int precision = ChartHelper.getPrecisionLevel( dateAxisConfig.getDateStepWidthType() );
            int dateSteps = 1;
            if( dateAxisConfig.getNumberOfDateSteps() != null ) {
                dateSteps = dateAxisConfig.getNumberOfDateSteps();
            }
            java.text.DateFormat format = null;

            // Tick labels reuse the config's DateFormat when present; otherwise ChartHelper
            // supplies a format for the chosen precision and locale.
            if( tickLabelFormat instanceof java.text.DateFormat ) {
                format = ( java.text.DateFormat ) tickLabelFormat;
            } else {
                format = ChartHelper.getDateFormat( precision, locale );
            }

            dateAxis.setTickUnit( new DateTickUnit( precision, dateSteps, format ) );
        }
    }
}
