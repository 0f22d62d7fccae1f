/*
 * Copies report axis settings onto JFreeChart plots and axes for category, polar and XY plots.
 * Each public method reads the report plot's axis at index 0 (category or domain side) and index 2
 * (value or range side) through ChartHelper.getAxis, and leaves a side of the JFree plot unchanged
 * when that axis is null. For each present axis it sets gridlines, position and label style, then
 * calls private helpers chosen by the report axis's concrete type: range, continuous options, tick
 * units, date options. Range helpers run before applyNumberTickUnits, because its division-count
 * path reads the JFree axis range left by them. Markers from a marked axis are built by
 * createAxisMarkers and added to the plot last.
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
import com.inet.report.ChartHelper;
import com.inet.report.FormulaEvaluator;
import com.inet.report.chart.JFreeChartBuilder;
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
 * Sets all axis options of a plot.
 */
public class AxisFormatter {

  /**
   * @param iPlot The JFree {@link CategoryPlot}.
   * @param plot A {@link AbstractPlot}.
   * @param formatingProp Formatting parameters for the chart.
   * @param builder The {@link JFreeChartBuilder}.
   * @param rangeFixed If the range is fixed.
   */
  public static void applyCategoryPlotAxes( CategoryPlot iPlot, AbstractPlot plot,
                                            FormatingProperties formatingProp, JFreeChartBuilder builder,
                                            boolean rangeFixed ) {

    // Index 0 holds the category (x) axis and index 2 the value (y) axis of the report plot;
    // either may be null and then the matching block below is skipped.
    BaseAxis xAxis = ChartHelper.getAxis( plot, 0 );
    BaseAxis yAxis = ChartHelper.getAxis( plot, 2 );

    ValueAxis axis;

    // you can change options for the domain
    if( xAxis != null ) {
      // set the gridlines
      iPlot.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
      iPlot.setDomainGridlinePaint( ColorUtils.toJavaColor( xAxis.getGridlineColor() ) );

      CategoryAxis catAxis = iPlot.getDomainAxis();
      // Tick marks on the category axis are hidden regardless of the report settings.
      catAxis.setTickMarksVisible( false );

      // set axis line options for 3D plots
      if( (iPlot.getRenderer() instanceof BarRenderer3D) || (iPlot.getRenderer() instanceof StackedAreaRenderer3D) ) {
        // For 3D bar and stacked-area renderers the axis line is hidden and its colour is used
        // instead on the first background range marker and on a renderer wall.
        catAxis.setAxisLineVisible( false );
        Color axisColor = ColorUtils.toJavaColor( xAxis.getAxisLineColor() );
        // Only the first background range marker is recoloured, and only when it is a ValueMarker;
        // other markers keep their paint.
        Collection<?> rangeMarkerList = iPlot.getRangeMarkers( Layer.BACKGROUND );
        if( rangeMarkerList != null ) {
          Iterator<?> iterator = rangeMarkerList.iterator();
          if( iterator.hasNext() ) {
            Marker marker = (Marker)iterator.next();
            if( marker instanceof ValueMarker ) {
              ((ValueMarker)marker).setPaint( axisColor );
            }
          }
        }
        // Only the com.inet BarRenderer3D has wall paints set here; the broader check above also
        // admits other 3D bar renderers, which get only the hidden axis line.
        if( (iPlot.getRenderer() instanceof com.inet.jfree.chart.renderer.category.BarRenderer3D) ) {
          // A vertical plot lays the category axis along the bottom, so its colour paints the
          // bottom wall; a horizontal plot puts it on the left wall.
          if( iPlot.getOrientation() == PlotOrientation.VERTICAL ) {
            ((com.inet.jfree.chart.renderer.category.BarRenderer3D)iPlot.getRenderer()).setBottomWallPaint( axisColor );
          } else {
            ((com.inet.jfree.chart.renderer.category.BarRenderer3D)iPlot.getRenderer()).setLeftWallPaint( axisColor );
          }
        }
        if( (iPlot.getRenderer() instanceof StackedAreaRenderer3D) ) {
          if( iPlot.getOrientation() == PlotOrientation.VERTICAL ) {
            ((StackedAreaRenderer3D)iPlot.getRenderer()).setBottomWallPaint( axisColor );
          } else {
            ((StackedAreaRenderer3D)iPlot.getRenderer()).setLeftWallPaint( axisColor );
          }
        }
      } else {
        // Non-3D renderers show the category axis line in the report's axis line colour.
        catAxis.setAxisLinePaint( ColorUtils.toJavaColor( xAxis.getAxisLineColor() ) );
      }

      // set the position of axis
      AxisPosition pos = xAxis.getAxisPosition();

      // ON_MAX maps to top or right and ON_MIN to bottom or left; any other position hides the
      // whole category axis, labels included.
      if( pos.equals( AxisPosition.ON_MAX ) ) {
        iPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
      } else if( pos.equals( AxisPosition.ON_MIN ) ) {
        iPlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
      } else {
        // pos == none
        catAxis.setVisible( false );
      }

      // set labels and ticks label style
      applyAxisLabelStyle( catAxis, xAxis );

      // apply the inverse order to the dataset
      if( iPlot.getDataset() instanceof InetCategoryDataset ) {
        // A category axis is inverted by reordering the dataset: the same inverse-order flag flips
        // both its columns and its rows.
        InetCategoryDataset inetDataset = (InetCategoryDataset)iPlot.getDataset();
        inetDataset.setInvertedColumns( xAxis.isInverseOrder() );
        inetDataset.setInvertedRows( xAxis.isInverseOrder() );
      }

      // Only GroupAxis carries the settings for label thinning, rotation, width ratio and line
      // count.
      if( xAxis instanceof GroupAxis ) {
        applyGroupAxisLabels( catAxis, (GroupAxis)xAxis );
      }
    }

    // you can change options for the range
    if( yAxis != null ) {
      iPlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
      iPlot.setRangeGridlinePaint( ColorUtils.toJavaColor( yAxis.getGridlineColor() ) );

      axis = iPlot.getRangeAxis();

      // 3D renderers draw the value axis line as a wall, so the plain axis line is hidden.
      if( (iPlot.getRenderer() instanceof BarRenderer3D) || (iPlot.getRenderer() instanceof StackedAreaRenderer3D) ) {
        axis.setAxisLineVisible( false );
      }

      applyAxisLabelStyle( axis, yAxis );

      // The value axis colour paints the wall opposite to the one used by the category axis: left
      // when vertical, bottom when horizontal.
      if( iPlot.getRenderer() instanceof com.inet.jfree.chart.renderer.category.BarRenderer3D ) {
        Color axisColor = ColorUtils.toJavaColor( yAxis.getAxisLineColor() );
        if( iPlot.getOrientation() == PlotOrientation.VERTICAL ) {
          ((com.inet.jfree.chart.renderer.category.BarRenderer3D)iPlot.getRenderer()).setLeftWallPaint( axisColor );
        } else {
          ((com.inet.jfree.chart.renderer.category.BarRenderer3D)iPlot.getRenderer()).setBottomWallPaint( axisColor );
        }
      } else if( iPlot.getRenderer() instanceof StackedAreaRenderer3D ) {
        Color axisColor = ColorUtils.toJavaColor( yAxis.getAxisLineColor() );
        if( iPlot.getOrientation() == PlotOrientation.VERTICAL ) {
          ((StackedAreaRenderer3D)iPlot.getRenderer()).setLeftWallPaint( axisColor );
        } else {
          ((StackedAreaRenderer3D)iPlot.getRenderer()).setBottomWallPaint( axisColor );
        }
      }

      AxisPosition pos = yAxis.getAxisPosition();
      // For a range axis, TOP_OR_LEFT means the left side in a vertical plot and the top in a
      // horizontal one, so ON_MIN puts the value axis at the side where its minimum is drawn.
      if( pos.equals( AxisPosition.ON_MIN ) ) {
        iPlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
      } else if( pos.equals( AxisPosition.ON_MAX ) ) {
        iPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
      } else {
        // pos == none
        axis.setVisible( false );
      }

      // Percent styles are passed on so continuous options do not force zero into a range.
      boolean isPercent = ChartHelper.isPercentStyle( plot.getStyle() );

      // These two type checks are independent: an axis that matches both gets its range set first
      // and its continuous options second.
      if( yAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisRange( axis, (DiscreteNumberAxis)yAxis, isPercent, rangeFixed );
      }

      if( yAxis instanceof ContinuousNumberAxis ) {
        ContinuousNumberAxis numAxis = (ContinuousNumberAxis)yAxis;
        applyContinuousAxisOptions( axis, numAxis, isPercent );
        // add markers to the range
        for( Marker marker : createAxisMarkers( numAxis, builder ) ) {
          iPlot.addRangeMarker( marker );
        }
      }

      // Tick units are set after the range because with a division count they read the axis range
      // that the steps above have fixed or left to auto range.
      if( axis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis ) {
        applyNumberTickUnits( (NumberAxis)axis, (DiscreteNumberAxis)yAxis, iPlot.getDataset(), plot.getStyle(),
            formatingProp.getLocale(), false );
      }

      // Date axes get their range, format and step unit from applyDateAxisOptions, then their
      // markers.
      if( axis instanceof DateAxis && yAxis instanceof ContinuousDateAxis ) {
        applyDateAxisOptions( (DateAxis)axis, (ContinuousDateAxis)yAxis, rangeFixed, formatingProp );
        // add markers to the range
        for( Marker marker : createAxisMarkers( (MarkedAxis)yAxis, builder ) ) {
          iPlot.addRangeMarker( marker );
        }
      }
    }
  }

  /**
   * @param iPlot The JFree {@link InetPolarPlot}.
   * @param plot A {@link AbstractPlot}.
   * @param loc {@link Locale}.
   * @param rangeFixed If the range is fixed.
   */
  public static void applyPolarPlotAxes( InetPolarPlot iPlot, AbstractPlot plot, Locale loc, boolean rangeFixed ) {

    // In a polar plot the category axis drives the labels around the circumference and the number
    // axis drives the radius.
    BaseAxis catAxis = ChartHelper.getAxis( plot, 0 );
    BaseAxis numAxis = ChartHelper.getAxis( plot, 2 );

    ValueAxis axis;

    // you can change options for the category labels (circumference of the
    // circle)
    if( catAxis != null ) {

      iPlot.setAngleGridlinesVisible( catAxis.isGridlinesVisible() );
      iPlot.setAngleGridlinePaint( ColorUtils.toJavaColor( catAxis.getGridlineColor() ) );

      // Angle labels are shown for every position except NONE; ON_MIN and ON_MAX give no location
      // here.
      if( catAxis.getAxisPosition().equals( AxisPosition.NONE ) ) {
        iPlot.setAngleLabelsVisible( false );
      } else {
        iPlot.setAngleLabelsVisible( true );
      }

      // set the labels font
      iPlot.setAngleLabelFont( catAxis.getTickLabelFont() );
      // The category axis's tick label font and colour style the angle labels.
      iPlot.setAngleLabelPaint( ColorUtils.toJavaColor( catAxis.getTickLabelColor() ) );;
    }

    // you can change options for the series (Radius of the circle)
    if( numAxis != null ) {
      iPlot.setRadiusGridlinesVisible( numAxis.isGridlinesVisible() );
      iPlot.setRadiusGridlinePaint( ColorUtils.toJavaColor( numAxis.getGridlineColor() ) );

      // set the position of axis
      AxisPosition pos = numAxis.getAxisPosition();

      // The polar plot has a single value axis, which is styled, shown or hidden by the numeric
      // axis's position.
      axis = iPlot.getAxis();

      applyAxisLabelStyle( axis, numAxis );

      if( pos.equals( AxisPosition.NONE ) ) {
        // hide axises
        axis.setVisible( false );
      } else {
        axis.setVisible( true );
      }

      // range of axis
      if( numAxis instanceof DiscreteNumberAxis ) {
        // Polar plots never use percent handling, and range settings apply only to a
        // DiscreteNumberAxis.
        applyDiscreteAxisRange( axis, (DiscreteNumberAxis)numAxis, false, rangeFixed );

        if( axis instanceof NumberAxis ) {
          // isXAxis is false, so an XY dataset is measured on its value bounds when a division
          // count needs the data span.
          applyNumberTickUnits( (NumberAxis)axis, (DiscreteNumberAxis)numAxis, iPlot.getDataset(), plot.getStyle(),
              loc, false );
        }
      }
    }
  }

  /**
   * @param iPlot The JFree {@link XYPlot}.
   * @param plot A {@link AbstractPlot}.
   * @param formatingProp Formatting parameters for the chart.
   * @param builder The {@link JFreeChartBuilder}.
   * @param rangeFixed if the range is fixed.
   * @param group If this chart is part of a group.
   */
  public static void applyXYPlotAxes( XYPlot iPlot, AbstractPlot plot, FormatingProperties formatingProp,
                                      JFreeChartBuilder builder, boolean rangeFixed,
                                      boolean group ) {

    BaseAxis xAxis = ChartHelper.getAxis( plot, 0 );
    BaseAxis yAxis = ChartHelper.getAxis( plot, 2 );

    ValueAxis axis;

    // you can change options for the domain
    if( xAxis != null ) {
      // In a grouped chart with a continuous style the report x axis is marked range-locked; this
      // changes the report model itself, and a locked axis has its inversion flag flipped in the
      // option helpers below.
      if( group && plot.getStyle() instanceof ContinuousStyle ) {
        if( xAxis instanceof ContinuousNumberAxis ) {
          ((ContinuousNumberAxis)xAxis).setRangeLocked( true );
        }
        if( xAxis instanceof ContinuousDateAxis ) {
          ((ContinuousDateAxis)xAxis).setRangeLocked( true );
        }
      }

      iPlot.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
      iPlot.setDomainGridlinePaint( ColorUtils.toJavaColor( xAxis.getGridlineColor() ) );

      axis = iPlot.getDomainAxis();
      // Title and tick label styling comes before the position check, so a hidden axis still
      // carries the report fonts.
      applyAxisLabelStyle( axis, xAxis );

      AxisPosition pos = xAxis.getAxisPosition();
      // Same mapping as the category plot: ON_MAX is top or right, ON_MIN bottom or left, anything
      // else hides the axis.
      if( pos.equals( AxisPosition.ON_MAX ) ) {
        iPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
      } else if( pos.equals( AxisPosition.ON_MIN ) ) {
        iPlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
      } else {
        // pos == none
        axis.setVisible( false );
      }

      // The discrete range is applied before continuous options so that inversion set here can be
      // replaced by the locked-range rule.
      if( xAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisRange( axis, (DiscreteNumberAxis)xAxis, false, rangeFixed );
      }

      if( xAxis instanceof ContinuousNumberAxis ) {
        applyContinuousAxisOptions( axis, (ContinuousNumberAxis)xAxis, false );
        // add markers to the domain
        for( Marker marker : createAxisMarkers( (ContinuousNumberAxis)xAxis, builder ) ) {
          iPlot.addDomainMarker( marker );
        }
      }

      // isXAxis is true, so the division-count path measures the dataset's domain bounds instead
      // of its values.
      if( axis instanceof NumberAxis && xAxis instanceof DiscreteNumberAxis ) {
        applyNumberTickUnits( (NumberAxis)axis, (DiscreteNumberAxis)xAxis, iPlot.getDataset(), plot.getStyle(),
            formatingProp.getLocale(), true );
      }

      if( axis instanceof DateAxis && xAxis instanceof ContinuousDateAxis ) {
        // Date domain axes get range, format and step width, then their markers, as in the
        // category plot's value axis.
        applyDateAxisOptions( (DateAxis)axis, (ContinuousDateAxis)xAxis, rangeFixed, formatingProp );
        // add markers to the domain
        for( Marker marker : createAxisMarkers( (MarkedAxis)xAxis, builder ) ) {
          iPlot.addDomainMarker( marker );
        }
      }
    }

    // you can change options for the range
    if( yAxis != null ) {
      iPlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
      iPlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
      iPlot.setRangeGridlinePaint( ColorUtils.toJavaColor( yAxis.getGridlineColor() ) );

      // The range axis follows the same order as the domain: style, position, range, continuous
      // options and markers, then tick units.
      axis = iPlot.getRangeAxis();
      applyAxisLabelStyle( axis, yAxis );

      // set position of axis
      AxisPosition pos = yAxis.getAxisPosition();

      // ON_MIN places the range axis at TOP_OR_LEFT and ON_MAX at BOTTOM_OR_RIGHT; any other
      // position hides it.
      if( pos.equals( AxisPosition.ON_MIN ) ) {
        iPlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
      } else if( pos.equals( AxisPosition.ON_MAX ) ) {
        iPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
      } else {
        // pos == none
        axis.setVisible( false );
      }

      if( yAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisRange( axis, (DiscreteNumberAxis)yAxis, false, rangeFixed );
      }

      if( yAxis instanceof ContinuousNumberAxis ) {
        applyContinuousAxisOptions( axis, (ContinuousNumberAxis)yAxis, false );
        // add markers to the range
        for( Marker marker : createAxisMarkers( (ContinuousNumberAxis)yAxis, builder ) ) {
          iPlot.addRangeMarker( marker );
        }
      }

      if( axis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis ) {
        applyNumberTickUnits( (NumberAxis)axis, (DiscreteNumberAxis)yAxis, iPlot.getDataset(), plot.getStyle(),
            formatingProp.getLocale(), false );
      }

    }
  }

  /**
   * Shows every nth category label and sets rotation, width and line limits unless labels are
   * auto-fitted.
   */
  private static void applyGroupAxisLabels( final CategoryAxis axis, final GroupAxis xAxis ) {
    int step = xAxis.getShowEachNthTickLabel();
    if( xAxis.getShowEachNthTickLabelFormula() != null ) {
      // The configured step is passed to the formula as its default; the result is used only when
      // it is a positive number, e.g. a formula giving 3 shows every third label, while 0 or null
      // keeps the configured step.
      Number value = (Number)FormulaEvaluator.evaluate( xAxis.getShowEachNthTickLabelFormula(), Integer.valueOf( step ), null );
      if( value != null && value.intValue() > 0 ) {
        step = value.intValue();
      }
    }
    axis.setShowEachNthTickLabel( step );

    // Auto-fit applies when it is switched on or when none of line count, rotation and width ratio
    // is set; in that case the explicit values are ignored and only the default line limit is
    // applied.
    boolean autoFit = xAxis.getTickLabelMaximumLines() == null && xAxis.getTickLabelRotationAngle() == null
        && xAxis.getTickLabelWidthRatio() == null;
    if( xAxis.isAutoFitTickLabel() || autoFit ) {
      axis.setAutoAdjustTickLabels( true );
      axis.setMaximumCategoryLabelLines( GroupAxis.DEFAULT_MAXIMUM_LINES );
    } else {
      axis.setAutoAdjustTickLabels( false );

      // The angle is in radians and is clamped to 0 through pi/2, e.g. 2.0 becomes about 1.5708
      // and -0.3 becomes 0.
      double angle = GroupAxis.DEFAULT_ROTATION_ANGLE;
      if( xAxis.getTickLabelRotationAngle() != null ) {
        angle = xAxis.getTickLabelRotationAngle();
      }
      if( angle < 0 ) {
        angle = 0;
      }
      if( angle > Math.PI / 2 ) {
        angle = Math.PI / 2; // 90 degrees
      }
      // An angle of 0 leaves the axis's existing label positions unchanged.
      if( angle != 0 ) {
        CategoryLabelPositions pos;
        // Within 1e-7 of pi/2 the positions are built explicitly with the negated angle, RANGE
        // width type and a 0.5 width ratio; smaller angles use JFree's upward rotation factory.
        if( Math.abs( angle - Math.PI / 2 ) < 0.0000001 ) {
          // build the label positions for 90 degrees explicitly
          pos = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM,
              TextBlockAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
              new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT, TextAnchor.TOP_RIGHT,
                  -angle, CategoryLabelWidthType.RANGE, 0.5f ),
              new CategoryLabelPosition( RectangleAnchor.RIGHT, TextBlockAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_RIGHT,
                  -angle, CategoryLabelWidthType.RANGE, 0.5f ),
              new CategoryLabelPosition( RectangleAnchor.LEFT, TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -angle,
                  CategoryLabelWidthType.RANGE, 0.5f ) );
        } else {
          pos = CategoryLabelPositions.createUpRotationLabelPositions( angle );
        }
        axis.setCategoryLabelPositions( pos );
      }

      // The label width ratio is clamped to 0 through 1, e.g. 1.4 becomes 1.
      float ratio = GroupAxis.DEFAULT_WIDTH_RATIO;
      if( xAxis.getTickLabelWidthRatio() != null ) {
        ratio = xAxis.getTickLabelWidthRatio();
      }
      if( ratio < 0 ) {
        ratio = 0;
      }
      if( ratio > 1 ) {
        ratio = 1;
      }
      axis.setMaximumCategoryLabelWidthRatio( ratio );

      int lines = GroupAxis.DEFAULT_MAXIMUM_LINES;
      if( xAxis.getTickLabelMaximumLines() != null ) {
        lines = xAxis.getTickLabelMaximumLines();
      }
      // At least one label line is kept, so 0 or a negative count becomes 1.
      if( lines < 1 ) {
        lines = 1;
      }
      axis.setMaximumCategoryLabelLines( lines );
    }
  }

  /**
   * Creates the list of markers.
   *
   * @param axis Object with {@link Marker}s.
   * @param builder the {@link JFreeChartBuilder}
   * @return the list of {@link Marker}s.
   */
  private static List<Marker> createAxisMarkers( MarkedAxis axis, JFreeChartBuilder builder ) {
    // One entry is built per report marker, in the axis's own order.
    List<Marker> markerList = new ArrayList<Marker>();
    for( int i = 0; i < axis.getMarkersCount(); i++ ) {
      Marker marker = null;
      AbstractMarker reportMarker = axis.getMarker( i );
      // Colour and stroke are taken from the report marker before its type is checked, so line and
      // interval markers share them.
      Color lineColor = ColorUtils.toJavaColor( reportMarker.getColor() );
      Stroke markerStroke = ChartHelper.createStroke( reportMarker.getLineStyle(), reportMarker.getLineWidth() );
      if( axis.getMarker( i ) instanceof LineMarker ) {
        LineMarker line = (LineMarker)reportMarker;
        double value;
        // A formula is evaluated only when the builder has a plot data loader; otherwise the
        // stored static value is used.
        if( line.getValueFormula() != null && builder.getPlotDataLoader() != null ) {
          if( line.isValueFormulaDate() ) {
            // For date formulas the stored double is treated as epoch milliseconds, wrapped in a
            // Timestamp as the formula's default, and the result is turned back into milliseconds,
            // the unit a DateAxis plots in.
            Timestamp timestamp = (Timestamp)FormulaEvaluator.evaluate( line.getValueFormula(), new Timestamp( (long)line
                .getValue() ), null );
            value = timestamp.getTime();
          } else {
            value = FormulaEvaluator.evaluate( line.getValueFormula(), line.getValue(), null );
          }
        } else {
          value = line.getValue();
        }
        // A line marker becomes a JFree ValueMarker at the computed value.
        marker = new ValueMarker( value, lineColor, markerStroke );
      } else if( axis.getMarker( i ) instanceof IntervalMarker ) {
        IntervalMarker interval = (IntervalMarker)reportMarker;
        double start;
        // The interval start follows the same rule as a line marker: formula only with a data
        // loader, date formulas in milliseconds.
        if( interval.getFirstValueFormula() != null && builder.getPlotDataLoader() != null ) {
          if( interval.isFirstValueFormulaDate() ) {
            Timestamp timestamp = (Timestamp)FormulaEvaluator.evaluate( interval.getFirstValueFormula(), new Timestamp( (long)interval
                .getFirstValue() ), null );
            start = timestamp.getTime();
          } else {
            start = FormulaEvaluator.evaluate( interval.getFirstValueFormula(), interval.getFirstValue(), null );
          }
        } else {
          start = interval.getFirstValue();
        }
        double end;
        if( interval.getSecondValueFormula() != null && builder.getPlotDataLoader() != null ) {
          if( interval.isFirstValueFormulaDate() ) {
            Timestamp timestamp = (Timestamp)FormulaEvaluator.evaluate( interval.getSecondValueFormula(), new Timestamp( (long)interval
                .getSecondValue() ), null );
            end = timestamp.getTime();
          } else {
            end = FormulaEvaluator.evaluate( interval.getSecondValueFormula(), interval.getSecondValue(), null );
          }
        } else {
          end = interval.getSecondValue();
        }
        // Bounds are ordered with min and max, so a start of 80 and end of 20 yields an interval
        // from 20 to 80; the interval has no outline paint or stroke and alpha 1.
        marker = new org.jfree.chart.plot.IntervalMarker( Math.min( start, end ), Math.max( start, end ), lineColor,
            markerStroke, null, null, 1f );
      }
      markerList.add( marker );
    }
    return markerList;
  }

  /**
   * The axis title's font and colour style the axis label; the axis's own font and colour style
   * its tick labels.
   */
  private static void applyAxisLabelStyle( final Axis axis, final BaseAxis inetAxis ) {
    ChartTitle title = inetAxis.getTitle();
    axis.setLabelFont( title.getFont() );
    axis.setLabelPaint( ColorUtils.toJavaColor( title.getColor() ) );

    axis.setTickLabelFont( inetAxis.getTickLabelFont() );
    axis.setTickLabelPaint( ColorUtils.toJavaColor( inetAxis.getTickLabelColor() ) );
  }

  /**
   * Sets line colour, inversion and, unless the caller fixed the range, the auto-range flag and
   * any explicit bounds.
   */
  private static void applyDiscreteAxisRange( final ValueAxis axis, final DiscreteNumberAxis inetAxis,
                                              final boolean isPercent, final boolean rangeFixed ) {
    axis.setAxisLinePaint( ColorUtils.toJavaColor( inetAxis.getAxisLineColor() ) );
    axis.setInverted( inetAxis.isInverseOrder() );

    // With rangeFixed the range is left as is, so a range set by the caller survives.
    if( !rangeFixed ) {
      // range
      NumberRange range = inetAxis.getRange();
      axis.setAutoRange( range.isAutoRange() );
      // Explicit bounds are applied only when auto range is off and both bounds are present;
      // otherwise the axis keeps its current range.
      if( !range.isAutoRange() && range.hasBounds() ) {
        axis.setRange( range.getLowerBound(), range.getUpperBound() );
      }
    }
  }

  private static void applyContinuousAxisOptions( final ValueAxis axis, final ContinuousNumberAxis inetAxis,
                                                  boolean isPercent ) {
    axis.setVerticalTickLabels( inetAxis.isRotateLabels() );

    // A range-locked axis is drawn with the inverse of its inverse-order flag.
    if( inetAxis.isRangeLocked() ) {
      axis.setInverted( !inetAxis.isInverseOrder() );
    } else {
      axis.setInverted( inetAxis.isInverseOrder() );
    }

    // automatic scale
    if( axis instanceof NumberAxis ) {
      NumberAxis numAxis = (NumberAxis)axis;
      if( !isPercent ) {
        // Without automatic scale the number axis always includes zero; percent styles skip this
        // and keep the library's setting.
        numAxis.setAutoRangeIncludesZero( !inetAxis.isAutomaticScale() );
      }
    }
  }

  /**
   * Chooses the tick label format and standard units, then fixes a tick size from the step width
   * or from the division count.
   */
  private static void applyNumberTickUnits( final NumberAxis axis, final DiscreteNumberAxis inetAxis,
                                            final Dataset dataset, final ChartStyle style, final Locale loc,
                                            final boolean isXAxis ) {
    TickUnitSource units = null;
    boolean isPercent = ChartHelper.isPercentStyle( style );
    NumberFormat formater;
    if( isPercent ) {
      // Percent styles format with two decimals in the given locale, e.g. 0.1234 shows as 12.34%.
      DecimalFormat format = (DecimalFormat)NumberFormat.getPercentInstance( loc );
      format.applyPattern( "0.00%" );
      formater = format;
    } else {
      formater = NumberFormat.getNumberInstance( loc );
    }
    // A NumberFormat from the report axis replaces both defaults; its locale is set on the report
    // axis's own format object first.
    if( inetAxis.getTickLabelFormat() instanceof NumberFormat ) {
      ChartFormat cf = inetAxis.getTickLabelFormat();
      cf.setLocale( loc );
      formater = (NumberFormat)cf;
    }
    units = ChartHelper.createNumberTickUnits( loc );

    Double width = inetAxis.getStepWidth();
    Number numbers = inetAxis.getNumberOfDivisions();
    if( inetAxis.getStepWidthFormula() != null ) {
      // The stored step width is the formula's default; a result is accepted only when positive.
      Number value = (Number)FormulaEvaluator.evaluate( inetAxis.getStepWidthFormula(), width, null );
      if( value != null && value.doubleValue() > 0 ) {
        width = value.doubleValue();
      }
    }
    if( inetAxis.getNumberOfDivisionsFormula() != null ) {
      // A division count is accepted only if its integer part is positive, so 0.5 is rejected, and
      // it is kept as a double.
      Number value = (Number)FormulaEvaluator.evaluate( inetAxis.getNumberOfDivisionsFormula(), numbers, null );
      if( value != null && value.intValue() > 0 ) {
        numbers = value.doubleValue();
      }
    }

    // The format override applies only with a custom number format or a percent style; with no
    // step width, no divisions and no percent style the standard units are filtered by the
    // format's scale.
    if( inetAxis.getTickLabelFormat() instanceof NumberFormat || isPercent ) {
      axis.setNumberFormatOverride( formater );
      if( width == null && numbers == null && !isPercent ) {
        units = ChartHelper.filterNumberTickUnits( loc, ChartHelper.getFormatScale( inetAxis.getTickLabelFormat() ) );
      }
    }
    axis.setStandardTickUnits( units );

    // An explicit step width wins over a division count; the tick unit is set without an event and
    // turns off automatic tick selection.
    if( width != null ) {
      axis.setTickUnit( new NumberTickUnit( width, formater ), false, true );
    } else if( numbers != null ) {
      NumberRange range = inetAxis.getRange();
      double difference = 0;

      double divisions = numbers.doubleValue();
      if( range.isAutoRange() ) {
        boolean automaticScale = false;
        if( inetAxis instanceof ContinuousNumberAxis ) {
          automaticScale = ((ContinuousNumberAxis)inetAxis).isAutomaticScale();
        }
        if( dataset instanceof CategoryDataset ) {
          difference = computeCategoryRange( automaticScale, (CategoryDataset)dataset, style );
        } else if( dataset instanceof XYDataset ) {
          difference = computeXYRange( automaticScale, isXAxis, (XYDataset)dataset );
        }
      } else if( range.hasBounds() ) {
        difference = range.getUpperBound() - range.getLowerBound();
      }

      double diff = difference / divisions;
      if( diff > 0 ) {
        TickUnitSource tickUnits = axis.getStandardTickUnits();
        if( tickUnits != null ) {
          // The ceiling unit is the smallest standard unit not below the span per division, e.g.
          // data from 0 to 95 in 5 divisions gives 19, rounded up to 20 if the units include 20.
          NumberTickUnit unit = (NumberTickUnit)tickUnits.getCeilingTickUnit( diff );
          axis.setTickUnit( new NumberTickUnit( unit.getSize(), new com.inet.jfree.chart.axis.NumberTickUnitFormat( unit ) ), false, true );

          if( range.isAutoRange() ) {
            double min = axis.getRange().getLowerBound();
            double max = axis.getRange().getUpperBound();
            // The range is then stretched to fit whole units: all non-negative with unit 20 and 5
            // divisions gives an upper bound of lower plus 100; all non-positive moves the lower
            // bound down to upper minus 100.
            if( min >= 0 && max >= 0 ) {
              axis.setUpperBound( unit.getSize() * divisions + axis.getLowerBound() );
            } else if( min <= 0 && max <= 0 ) {
              axis.setLowerBound( -1 * unit.getSize() * divisions + axis.getUpperBound() );
            } else {
              // Mixed signs spread half the span each way without shrinking: min -30, max 50, unit
              // 20, 5 divisions gives 50, so the range becomes -50 to 50.
              double ticks = unit.getSize() * divisions / 2d;
              axis.setUpperBound( Math.max( max, ticks ) );
              axis.setLowerBound( Math.min( min, -1 * ticks ) );
            }
          }
        }
      }
    }
  }

  /**
   * Returns the data span as the chart style would draw it, or 0 when no bounds can be found.
   */
  private static double computeCategoryRange( boolean isAutoSca, CategoryDataset dataset,
                                              ChartStyle style ) {
    Range range = null;
    if( style instanceof BarStyle ) {
      BarStyle barStyle = (BarStyle)style;
      // Simple bars and non-percent lines use raw value bounds and include zero unless automatic
      // scaling is on.
      if( barStyle.isSimpleBar() ) {
        range = DatasetUtilities.findRangeBounds( dataset );
        if( range != null && !isAutoSca ) {
          range = Range.expandToInclude( range, 0 );
        }
      } else if( barStyle.isStackedBar() ) {
        // Stacked bars and non-percent areas measure the stacked totals; percent styles always
        // span 0 to 1.
        range = DatasetUtilities.findStackedRangeBounds( dataset );
      } else if( barStyle.isPercentBar() ) {
        range = new Range( 0, 1 );
      }
    } else if( style instanceof LineStyle ) {
      if( ((LineStyle)style).isPercentLine() ) {
        range = new Range( 0, 1 );
      } else {
        range = DatasetUtilities.findRangeBounds( dataset );
        if( range != null && !isAutoSca ) {
          range = Range.expandToInclude( range, 0 );
        }
      }
    } else if( style instanceof AreaStyle ) {
      if( ((AreaStyle)style).isPercentArea() ) {
        range = new Range( 0, 1 );
      } else {
        range = DatasetUtilities.findStackedRangeBounds( dataset );
      }
    } else {
      range = DatasetUtilities.findRangeBounds( dataset );
    }
    // A null range, e.g. from an empty dataset or a bar style that matches none of the cases
    // above, yields 0, which makes the caller skip the division-based tick unit.
    if( range == null ) {
      return 0;
    }
    return range.getUpperBound() - range.getLowerBound();
  }

  /**
   * Measures an XY dataset on its domain or value bounds, includes zero unless automatic scaling
   * is on, and returns 0 when no bounds exist.
   */
  private static double computeXYRange( boolean isAutoSca, boolean isDomain, XYDataset dataset ) {
    Range range = null;
    if( isDomain ) {
      range = DatasetUtilities.findDomainBounds( dataset );
    } else {
      range = DatasetUtilities.findRangeBounds( dataset );
    }
    if( range != null && !isAutoSca ) {
      range = Range.expandToInclude( range, 0 );
    }

    if( range == null ) {
      return 0;
    }
    return range.getUpperBound() - range.getLowerBound();
  }

  /**
   * Sets line colour, inversion, range, tick label orientation and format, and an optional fixed
   * date step on a JFree DateAxis.
   */
  private static void applyDateAxisOptions( final DateAxis axis, final ContinuousDateAxis inetAxis,
                                            final boolean rangeFixed, final FormatingProperties formatingProp ) {
    axis.setAxisLinePaint( ColorUtils.toJavaColor( inetAxis.getAxisLineColor() ) );

    if( inetAxis.isRangeLocked() ) {
      axis.setInverted( !inetAxis.isInverseOrder() );
    } else {
      axis.setInverted( inetAxis.isInverseOrder() );
    }

    // As in the number range, a fixed range from the caller is kept; explicit dates are applied
    // only when auto range is off and both bounds exist.
    if( !rangeFixed ) {
      DateRange range = inetAxis.getDateRange();
      axis.setAutoRange( range.isAutoRange() );
      if( !range.isAutoRange() && range.hasBounds() ) {
        axis.setMaximumDate( range.getUpperBound() );
        axis.setMinimumDate( range.getLowerBound() );
      }
    }

    axis.setVerticalTickLabels( inetAxis.isRotateLabels() );

    ChartFormat format = inetAxis.getTickLabelFormat();
    // A custom DateFormat, adjusted by the formatting properties, overrides all tick labels;
    // without one the standard date units from the properties are used.
    if( format instanceof DateFormat ) {
      axis.setDateFormatOverride( ChartHelper.applyProperties( (DateFormat)format, formatingProp ) );
    } else {
      axis.setStandardTickUnits( ChartHelper.createDateTickUnits( formatingProp ) );
    }

    // A fixed date step is set only when the range is not fixed; the step type maps to a
    // DateTickUnit unit and the step count, default 1, multiplies it, e.g. a count of 3 ticks
    // every third unit.
    if( !rangeFixed && inetAxis.getDateStepWidthType() != null ) {
      int unit = ChartHelper.mapDateLevel( inetAxis.getDateStepWidthType() );
      int multiplier = 1;
      if( inetAxis.getNumberOfDateSteps() != null ) {
        multiplier = inetAxis.getNumberOfDateSteps();
      }
      DateFormat df = null;
      if( format instanceof DateFormat ) {
        df = ChartHelper.applyProperties( (DateFormat)format, formatingProp );
      } else {
        // Without a custom format, the tick label format is derived from the step unit and the
        // formatting properties.
        df = ChartHelper.createDateFormat( unit, formatingProp );
      }
      axis.setTickUnit( new DateTickUnit( unit, multiplier, df ) );
    }
  }

}
