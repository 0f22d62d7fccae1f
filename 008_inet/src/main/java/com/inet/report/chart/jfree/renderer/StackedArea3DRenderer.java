/*
 * Draws stacked category areas with a pseudo-3D look: a skewed top face on the top series, end
 * faces, and matching skewed background, outline, gridlines and value markers. On pass 0 drawItem
 * adds each row's front area and base line to per-row fields and queues side and gap faces, then
 * paints them all at the final item; later passes draw labels. Values past the axis bounds are cut
 * by intersecting a skewed strip at the bound (clipArea) with the item shape and reading its
 * vertices back. initialize refills the shared fields whenever initialized is false, which
 * drawItem sets after each label item and the final pass-0 item.
 */
package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import com.inet.lib.list.ObjectList;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.text.TextUtilities;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

/**
 * A stacked area renderer with a pseudo-3D effect.
 */
public class StackedArea3DRenderer extends StackedAreaRenderer implements Effect3D, Serializable {

    /** The default paint. */
    public static final Paint defaultPaint = new Color( 221, 221, 221 );

    /** The x-offset (in Java2D units). */
    private double xOffset = 12.0;

    /** The y-offset (in Java2D units). */
    private double yOffset = 8.0;

    /** The paint used for the background of the 3D effect. */
    private transient Paint basePaint = StackedArea3DRenderer.defaultPaint;

    /** The side paint. */
    private transient Paint sidePaint;

    /** The top paint. */
    private transient Paint topPaint;

    /** A flag that controls whether the dataset values are converted into percentages. */
    private boolean percentStacked;

    /**
     * Holds the most recently built face or item polygon. drawItem overwrites it first with the
     * top face, then the end face and finally the front quadrilateral, so at the accumulation step
     * it is the front area added to rowAreas. Several clip steps intersect clipArea with whatever
     * it holds at that moment.
     */
    private GeneralPath lastPath = null;
    /**
     * Front quadrilateral of the current item (previous column top, current top, current base,
     * previous base), intersected with clip strips by the path builders. It is set to null for the
     * right end face, so checkClipCrossing then falls back to the quadrilateral it builds from its
     * own arguments.
     */
    private GeneralPath itemShapePath = null;
    /**
     * Copy of the range axis inversion flag, written by initialize and also by drawRangeMarker, so
     * a marker drawn in between changes what later drawItem calls read.
     */
    private boolean inverted = false;
    /**
     * Range axis bounds captured by initialize and also rewritten by drawRangeMarker. They stay
     * fixed for the rest of a drawing cycle, while upperY and lowerY are recomputed on every
     * drawItem call.
     */
    private double upperBound = 0.0;
    private double lowerBound = 0.0;
    /**
     * Device coordinates of upperBound and lowerBound inside the shrunken plot area. On a normal
     * vertical axis upperY is the smaller screen value, so a top "above the plot" has a y smaller
     * than upperY.
     */
    private double upperY = 0.0;
    private double lowerY = 0.0;
    /**
     * Collects every path that createSegmentPath returns; each of its return points appends the
     * returned path here first.
     */
    private GeneralPath areaPath = null;
    /**
     * Parallel lists: pathList holds queued side-face paths and indexList the row of each, as an
     * Integer at the same position. The final item paints them after the front areas, using a
     * darker shade of that row's paint.
     */
    private ObjectList pathList = null;
    private ObjectList indexList = null;
    /**
     * Per-row accumulators sized from getRowCount at initialize: rowAreas gathers the union of
     * each row's front quadrilaterals across the columns and rowOutlines its base lines. They are
     * painted at the final item and replaced at the next initialize, so the row count must not
     * change within one drawing cycle.
     */
    private Area[] rowAreas = null;
    private GeneralPath[] rowOutlines = null;
    /**
     * Gap faces that close the solid where the area is cut at a range bound. gapFillPath is filled
     * with the darker top-row paint at the final item on a normal axis; gapOutlinePath gathers the
     * matching small outline triangles.
     */
    private GeneralPath gapFillPath = null;
    private GeneralPath gapOutlinePath = null;
    /**
     * End points of the current item's base line, from the base at the previous column to the base
     * at this column, in device coordinates with value and category swapped for horizontal plots.
     */
    private float segX1 = 0.0F;
    private float segY1 = 0.0F;
    private float segX2 = 0.0F;
    private float segY2 = 0.0F;
    /**
     * Outline along the top of the highest series plus closing lines at the ends, built while
     * drawing the top row and drawn last with whatever paint and stroke are set at that moment.
     */
    private GeneralPath axisPath = null;
    /**
     * False until initialize runs; drawItem clears it again after a label item or after painting
     * the final item, which makes the next call rebuild every accumulator.
     */
    private boolean initialized = false;
    /**
     * Scratch area shared by all clip helpers: clipSegmentAt replaces it with a new strip, the
     * caller intersects it with a shape, and computeClipRange and the path builders read its first
     * vertices. Any helper that calls clipSegmentAt again discards what its caller set up, so the
     * order of calls matters.
     */
    private Area clipArea = null;
    /**
     * Strip built by setInverseClipAt. drawItem may alias clipArea to this object, so intersecting
     * clipArea then also changes inverseClipArea.
     */
    private Area inverseClipArea = null;
    /**
     * Results of computeClipRange: two coordinates along the clipped edge, x values in the
     * vertical layout and y values in the horizontal one. They are only meaningful after a call
     * that returned true, and each later call overwrites them.
     */
    private float startEdge = 0.0F;
    private float endEdge = 0.0F;
    /**
     * Reset to true at the start of every drawItem and set false only when the final vertical item
     * lies wholly outside the lower bound, so that item still reaches the painting step without
     * adding its shape to the row accumulators.
     */
    private boolean drawable = true;



    /**
     * Creates a new renderer.
     */
    public StackedArea3DRenderer() {

        // Plain stacking: item values are used as given and not divided by a column total.
        this( false );
        initialized = false;

    }


    /**
     * Creates a new percent stacked area renderer.
     *
     * @param percentStacked  a flag that controls whether the dataset values
     *                        are converted into percentages.
     */
    public StackedArea3DRenderer( boolean percentStacked ) {

        // The superclass receives the same flag; this class keeps its own copy because
        // getPreviousHeight and drawItem read it directly when scaling values.
        super( percentStacked );
        this.percentStacked = percentStacked;
        initialized = false;
    }


    /**
     * Initializes some internal variables used in the drawing method.
     *
     * @param valueAxis the range axis
     */
    private void initialize( final ValueAxis valueAxis ) {

        // Reads the axis once per drawing cycle; later drawItem calls use these values until
        // initialized is cleared again.
        inverted = valueAxis.isInverted();
        upperBound = valueAxis.getUpperBound();
        lowerBound = valueAxis.getLowerBound();
        // One accumulator per series; drawItem indexes them directly with its row argument.
        rowAreas = new Area[getRowCount()];
        rowOutlines = new GeneralPath[getRowCount()];

        // Every slot starts empty so Area.add and GeneralPath.append work on the first item of
        // each row.
        for( int row = 0; row < getRowCount(); row++ ) {
            rowAreas[row] = new Area();
            rowOutlines[row] = new GeneralPath();
        }

        // Fresh paths drop everything collected in the previous cycle; without this, faces and
        // outlines from an earlier drawing would be painted again.
        axisPath = new GeneralPath();
        areaPath = new GeneralPath();
        pathList = new ObjectList();
        indexList = new ObjectList();
        gapFillPath = new GeneralPath();
        gapOutlinePath = new GeneralPath();
        initialized = true;
    }


    /**
     * Calculates the sum of the values for a category, from the first series
     * (row=0) up to the series immediately below this one.
     *
     * @param dataset  the dataset.
     * @param row  the series (zero-based index).
     * @param column  the category (zero-based index).
     *
     * @return The sum of the values.
     */
    @Override
    protected double getPreviousHeight( final CategoryDataset dataset, final int row, final int column ) {

        // Sums the values of all rows strictly below row in this column; null values add nothing.
        double height = 0.0;
        double columnTotal = 0.0;

        // The percentage total is fetched once per column and reused for every row in the loop.
        if( percentStacked ) {
            columnTotal = DataUtilities.calculateColumnStackedPercentageTotal( dataset, column );
        }

        // Example: column values 4, null, 6 with row 3 give 4 + 0 + 6 = 10; with percent stacking
        // and a total of 20 from DataUtilities they give 0.2 + 0.3 = 0.5. Row 0 always gets 0.
        for( int r = 0; r < row; r++ ) {
            final Number value = dataset.getValue( r, column );

            if( value != null ) {
                double doubleValue = value.doubleValue();

                if( percentStacked ) {
                    // A zero total makes every contribution 0 instead of dividing by zero, which
                    // would yield infinity or NaN and break the device conversion.
                    if( columnTotal == 0.0 ) {
                        doubleValue = 0.0;
                    } else {
                        doubleValue = doubleValue / columnTotal;
                    }
                }
                height += doubleValue;
            }
        }
        return height;
    }


    /**
     * Draws the visual representation of a single data item.
     *
     * @param g2 the graphics device.
     * @param state the renderer state.
     * @param dataArea the data area.
     * @param plot the plot.
     * @param domainAxis the domain axis.
     * @param rangeAxis the range axis.
     * @param dataset the dataset.
     * @param row the row index (zero-based).
     * @param column the column index (zero-based).
     * @param pass the pass index.
     */
    @Override
    public void drawItem( final Graphics2D g2, final CategoryItemRendererState state, final Rectangle2D dataArea, final CategoryPlot plot,
            final CategoryAxis domainAxis, final ValueAxis rangeAxis, final CategoryDataset dataset, final int row, final int column,
            final int pass ) {

        // Only the fully-outside case at the final vertical item clears this again.
        drawable = true;

        // The first call of a drawing cycle captures the axis bounds and creates empty
        // accumulators.
        if( !initialized ) {
            initialize( rangeAxis );
        }

        PlotOrientation orientation = plot.getOrientation();
        Number n;

        // Shrinks the data area to the front face: moved down by yOffset and narrowed by xOffset,
        // leaving room for the skewed depth behind it. Example: a data area (0, 0, 400, 300) with
        // the default offsets 12 and 8 gives (0, 8, 388, 292).
        Rectangle2D.Double plotArea = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth()
                - getXOffset(), dataArea.getHeight() - getYOffset() );

        // A missing value is drawn as zero so the band still closes between its neighbours.
        n = dataset.getValue( row, column );

        if( n == null ) {
            n = new Double( 0.0 );
        }

        double v = n.doubleValue();

        double baseValue = 0.0;

        // With percent stacking the value becomes a fraction of the column total, matching
        // getPreviousHeight so the stacked heights add up on the same scale.
        if( percentStacked ) {
            final double total = DataUtilities.calculateColumnStackedPercentageTotal( dataset, column );

            if( total == 0.0 ) {
                v = 0.0;
            } else {
                v = v / total;
            }
        }

        // Centre of this category in device space: an x for vertical plots, a y for horizontal
        // ones.
        double categoryMiddle = domainAxis.getCategoryMiddle( column, getColumnCount(), plotArea, plot.getDomainAxisEdge() );
        // current is the top of this row's band at this column: its own value plus all rows below.
        // Example: rows below holding 3 and 5 and this row holding 2 give previous 8 and current
        // 10.
        double previous = getPreviousHeight( dataset, row, column );
        double current = v + previous;
        RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
        // transY1 is the device coordinate of that top; transY2 further down is the base of the
        // band at this column.
        double transY1 = rangeAxis.valueToJava2D( current, plotArea, yAxisLocation );
        double transY2;

        // Recomputed on every call from the bounds captured by initialize, since the plot area
        // passed in can differ between calls.
        lowerY = rangeAxis.valueToJava2D( lowerBound, plotArea, yAxisLocation );
        upperY = rangeAxis.valueToJava2D( upperBound, plotArea, yAxisLocation );

        // Defaults for anything drawn before a branch sets its own paint and stroke.
        Paint itemPaint = getItemPaint( row, column );
        g2.setPaint( itemPaint );
        g2.setStroke( getItemStroke( row, column ) );

        // An area segment joins the previous category to this one, so column 0 builds no geometry;
        // it only draws its label on pass 1.
        if( column == 0 ) {

            if( pass == 1 ) {

                if( orientation == PlotOrientation.VERTICAL ) {

                    if( isItemLabelVisible( row, column ) ) {
                        // Label anchors are swapped between orientations: (category, value) for
                        // vertical plots, (value, category) for horizontal ones; the last argument
                        // marks a negative item value for label placement.
                        drawItemLabel( g2, plot.getOrientation(), dataset, row, column, categoryMiddle, transY1, v < 0.0 );
                    }
                } else if( orientation == PlotOrientation.HORIZONTAL ) {

                    if( isItemLabelVisible( row, column ) ) {
                        drawItemLabel( g2, plot.getOrientation(), dataset, row, column, transY1, categoryMiddle, v < 0.0 );
                    }
                }
                // Reset so the next call rebuilds the accumulators.
                initialized = false;
            }
        } else {
            // The segment's left end uses the same row at the previous column; a missing value
            // again counts as zero, so the null check below always passes.
            n = dataset.getValue( row, column - 1 );

            if( n == null ) {
                n = new Double( 0.0 );
            }

            if( n != null ) {

                // x1 is the centre of the previous category; the segment spans from x1 to
                // categoryMiddle.
                final double x1 = domainAxis.getCategoryMiddle( column - 1, getColumnCount(), plotArea, plot.getDomainAxisEdge() );
                double temp = n.doubleValue();

                // The previous column is scaled by its own column total, not by this column's.
                if( percentStacked ) {
                    final double total = DataUtilities.calculateColumnStackedPercentageTotal( dataset, column - 1 );

                    if( total == 0.0 ) {
                        temp = 0.0;
                    } else {
                        temp = temp / total;
                    }
                }
                // previous2 is the base and current2 the top of this row's band at the previous
                // column.
                final double previous2 = getPreviousHeight( dataset, row, column - 1 );

                final double current2 = temp + previous2;

                // Device coordinates of the band corners: baseY1 is the base at the previous
                // column, transY2 the base here, transY3 the top at the previous column. With
                // transY1 they form the quadrilateral (x1, transY3), (categoryMiddle, transY1),
                // (categoryMiddle, transY2), (x1, baseY1).
                final double baseY1 = rangeAxis.valueToJava2D( previous2, plotArea, yAxisLocation );
                transY2 = rangeAxis.valueToJava2D( previous, plotArea, yAxisLocation );
                final double transY3 = rangeAxis.valueToJava2D( current2, plotArea, yAxisLocation );

                // Pass 0 builds geometry: the top face is painted right away, while front areas,
                // side faces and gap faces are collected and painted at the final item.
                if( pass == 0 ) {

                    // Corners of the vertical top face: the front top edge shifted right by
                    // xOffset and up by yOffset. Example: x1 = 100 and transY3 = 200 with the
                    // default offsets give the back corner (112, 192).
                    final double offsetX1 = x1 + getXOffset();
                    final double offsetY1 = transY3 - getYOffset();
                    final double offsetX2 = categoryMiddle + getXOffset();
                    final double offsetY2 = transY1 - getYOffset();
                    // Horizontal counterparts with swapped roles: the value coordinate moves right
                    // by xOffset and the category coordinate up by yOffset. Example: transY3 = 150
                    // and x1 = 60 give beforeY1 = 162 and afterY1 = 52.
                    final double afterY1 = x1 - getYOffset();
                    final double beforeY1 = transY3 + getXOffset();
                    final double afterY2 = categoryMiddle - getYOffset();
                    final double beforeY2 = transY1 + getXOffset();
                    // 1 means the top face of this item is drawn; the two checks below may switch
                    // it off for the top row.
                    int shouldDraw = 1;

                    // Only applies to the top row when there is more than one row; with a single
                    // row neither check runs and the face is always drawn.
                    if( row == getRowCount() - 1 && getRowCount() > 1 ) {

                        double oldValue = 0.0;
                        if( dataset.getValue( row - 1, column ) != null ) {
                            oldValue = dataset.getValue( row - 1, column ).doubleValue();
                        }
                        if( orientation == PlotOrientation.VERTICAL ) {
                            // Vertical rule: draw only when the top at the previous column is at
                            // least as far from zero as the base there. Example: previous2 = 5 and
                            // current2 = 3, from a value of -2, give 0.
                            shouldDraw = ( Math.abs( current2 ) >= Math.abs( previous2 ) ) ? 1 : 0;
                        } else if( ( ( oldValue < 0.0 && v >= 0.0 ) || ( oldValue >= 0.0 && v < 0.0 ) ) ) {
                            shouldDraw = 0;
                        }
                    }

                    // for vertical bars also reconsider the _upper_ bar
                    // side, if the lower value is above zero and the
                    // current value is below
                    if( row == getRowCount() - 1 && row > 0 && orientation == PlotOrientation.VERTICAL ) {

                        // For vertical plots the first result is revisited: a positive row below
                        // with a non-positive value switches the face off, but on a normal axis it
                        // comes back whenever current2 >= previous2.
                        double oldValue = 0.0;
                        if( dataset.getValue( row - 1, column ) != null ) {
                            oldValue = dataset.getValue( row - 1, column ).doubleValue();
                        }
                        if( shouldDraw != 0 && oldValue > 0.0 && v <= 0.0 ) {
                            shouldDraw = 0;
                        }
                        if( shouldDraw == 0 && !rangeAxis.isInverted() ) {
                            shouldDraw = current2 >= previous2 ? 1 : 0;
                        }
                        // On an inverted axis a FlagCategoryDataset whose flag is set compares the
                        // previous column top with the base at this column instead.
                        if( shouldDraw == 0 && rangeAxis.isInverted() && dataset instanceof FlagCategoryDataset
                                && ( (FlagCategoryDataset)dataset ).isFlagSet() ) {
                            shouldDraw = ( current2 >= previous ) ? 1 : 0;
                        }
                    }

                    GeneralPath path = new GeneralPath();

                    // Only the top row gets a top face, since the rows below are covered by the
                    // stack above them.
                    if( row == getRowCount() - 1 && shouldDraw != 0 ) {
                        if( orientation == PlotOrientation.HORIZONTAL ) {
                            // Horizontal top face: the front top edge from (transY3, x1) to
                            // (transY1, categoryMiddle) plus the same edge shifted right and up.
                            path.moveTo( (float)transY3, (float)x1 );
                            path.lineTo( (float)transY1, (float)categoryMiddle );
                            path.lineTo( (float)beforeY2, (float)afterY2 );
                            path.lineTo( (float)beforeY1, (float)afterY1 );
                            path.closePath();

                            // Kept as lastPath so later clip steps for this item can intersect
                            // with the top face.
                            lastPath = path;

                            // Front quadrilateral of the item with value and category coordinates
                            // swapped for the horizontal layout.
                            itemShapePath = new GeneralPath();
                            itemShapePath.moveTo( (float)transY3, (float)x1 );
                            itemShapePath.lineTo( (float)transY1, (float)categoryMiddle );
                            itemShapePath.lineTo( (float)transY2, (float)categoryMiddle );
                            itemShapePath.lineTo( (float)baseY1, (float)x1 );
                            itemShapePath.closePath();

                            // The checks below form a chain: the first case that applies sets
                            // drawn and the later cases are skipped.
                            boolean drawn = false;
                            // '3D' range axis
                            if( current > upperBound || current2 > upperBound ) {
                                // On an inverted axis a top that falls from positive at the
                                // previous column to below zero and the lower bound here is cut at
                                // zero rather than at the upper bound.
                                if( rangeAxis.isInverted() && current2 > 0.0 && current < 0.0 && current < lowerBound ) {
                                    clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                } else {
                                    clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                }
                                clipArea.intersect( new Area( path ) );
                                // With both ends past the upper bound on a normal axis the whole
                                // face lies outside, so the clip is emptied and the flat gap-face
                                // case below is taken instead.
                                if( current > upperBound && current2 > upperBound && !inverted ) {
                                    clipArea.reset();
                                }
                                // createSegmentPath rebuilds the face up to the strip: from the
                                // previous-column corner when this column's top is past the bound,
                                // otherwise from this column's corner; the first argument selects
                                // the top-face variant.
                                if( !clipArea.isEmpty() ) {
                                    if( current > upperBound ) {
                                        path = createSegmentPath( true, current2, current, (float)transY3, (float)x1, (float)beforeY1,
                                            (float)afterY1, (float)afterY2, rangeAxis.isInverted(), true, plot, rangeAxis, dataArea,
                                            plotArea );
                                    } else {
                                        path = createSegmentPath( true, current2, current, (float)transY1, (float)categoryMiddle,
                                            (float)beforeY2, (float)afterY2, (float)afterY1, rangeAxis.isInverted(), true, plot,
                                            rangeAxis, dataArea, plotArea );
                                    }
                                    drawn = true;
                                } else if( !inverted && upperBound > 0 ) {
                                    GeneralPath path2 = new GeneralPath();
                                    path2.moveTo( (float)upperY, (float)x1 );
                                    path2.lineTo( (float)upperY, (float)categoryMiddle );
                                    path2.lineTo( (float)( upperY + getXOffset() ), (float)afterY2 );
                                    path2.lineTo( (float)( upperY + getXOffset() ), (float)afterY1 );
                                    path2.closePath();
                                    gapFillPath.append( path2, false );

                                    // Matching small outline triangle at the cut, queued in
                                    // gapOutlinePath.
                                    GeneralPath path3 = new GeneralPath();
                                    path3.moveTo( (float)upperY, (float)categoryMiddle );
                                    path3.lineTo( (float)( upperY + getXOffset() ), (float)afterY2 );
                                    path3.lineTo( (float)( upperY + getXOffset() ), (float)categoryMiddle );
                                    path3.closePath();
                                    gapOutlinePath.append( path3, false );
                                    path = new GeneralPath();
                                    drawn = true;
                                }
                            }

                            // '3D' + entire area <= 0
                            if( !drawn && current2 < 0.0 ) {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( path ) );
                                path = createEdgePath( (float)transY1, (float)categoryMiddle, (float)beforeY2, (float)afterY2,
                                    rangeAxis.isInverted(), true );
                                drawn = true;
                            }

                            // current area is partially negative flat
                            if( !drawn && !inverted && current2 > 0.0 && current < 0.0 && current < lowerBound ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( path ) );
                                path = createEdgePath( (float)transY3, (float)x1, (float)beforeY1, (float)afterY1, rangeAxis.isInverted(),
                                    true );
                                drawn = true;
                            }

                            // '3D' + below 0
                            if( !drawn && rangeAxis.isInverted() && current2 > current && current < 0.0 ) {

                                float x = (float)transY1;
                                float y = (float)categoryMiddle;
                                float xx = (float)beforeY2;
                                float yy = (float)afterY2;

                                // When the top also passes the lower bound, the face corner moves
                                // to the crossing: lowerY in the value direction and startEdge,
                                // from computeClipRange, along the category axis.
                                if( current < lowerBound ) {
                                    // '3D' at lower range bound
                                    clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                    clipArea.intersect( new Area( itemShapePath ) );
                                    if( computeClipRange( true, false, true ) ) {
                                        x = (float)lowerY;
                                        y = startEdge;
                                        xx = (float)( lowerY + getXOffset() );
                                        yy = (float)( startEdge - getYOffset() );
                                    }
                                }

                                // The top face is then cut at zero and rebuilt from the possibly
                                // moved corner.
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( lastPath ) );
                                path = createEdgePath( x, y, xx, yy, false, true );

                                // A connecting quadrilateral from the moved corner back to the
                                // category centre is appended so the face still reaches this
                                // column.
                                if( current < lowerBound ) {
                                    GeneralPath path2 = new GeneralPath();
                                    path2.moveTo( x, y );
                                    path2.lineTo( xx, yy );
                                    path2.lineTo( xx, (float)afterY2 );
                                    path2.lineTo( x, (float)categoryMiddle );
                                    path2.closePath();
                                    path.append( path2, false );
                                }
                                drawn = true;
                            }

                            // '3D' + below lower bound
                            if( !drawn && rangeAxis.isInverted() && current > current2 && current2 < 0.0 && current2 < lowerBound ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( itemShapePath ) );
                                if( computeClipRange( true, false, true ) ) {
                                    GeneralPath path2 = new GeneralPath();
                                    path2.moveTo( (float)lowerY, endEdge );
                                    path2.lineTo( (float)( lowerY + getXOffset() ), (float)( endEdge - getYOffset() ) );
                                    path2.lineTo( (float)( lowerY + getXOffset() ), (float)afterY1 );
                                    path2.lineTo( (float)lowerY, (float)x1 );
                                    path2.closePath();
                                }
                            }
                        } else if( orientation == PlotOrientation.VERTICAL ) {

                            // Vertical top face: the front top edge and its copy shifted right and
                            // up.
                            path.moveTo( (float)x1, (float)transY3 );
                            path.lineTo( (float)categoryMiddle, (float)transY1 );
                            path.lineTo( (float)offsetX2, (float)offsetY2 );
                            path.lineTo( (float)offsetX1, (float)offsetY1 );
                            path.closePath();

                            lastPath = path;

                            // Front quadrilateral used for clipping in this item.
                            itemShapePath = new GeneralPath();
                            itemShapePath.moveTo( (float)x1, (float)transY3 );
                            itemShapePath.lineTo( (float)categoryMiddle, (float)transY1 );
                            itemShapePath.lineTo( (float)categoryMiddle, (float)transY2 );
                            itemShapePath.lineTo( (float)x1, (float)baseY1 );
                            itemShapePath.closePath();

                            boolean drawn = false;
                            // '3D' range axis
                            if( current > upperBound || current2 > upperBound ) {
                                clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                // On a normal axis the inverse strip is used; its left end rises
                                // straight up instead of diagonally. clipArea then refers to the
                                // same object as inverseClipArea.
                                if( !inverted ) {
                                    setInverseClipAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                    clipArea = inverseClipArea;
                                }
                                clipArea.intersect( new Area( itemShapePath ) );
                                // Both ends above the upper bound on a normal axis: the face is
                                // entirely outside, so the clip is emptied and the flat cap case
                                // runs.
                                if( current > upperBound && current2 > upperBound && !inverted ) {
                                    clipArea.reset();
                                }

                                if( !clipArea.isEmpty() ) {

                                    // On an inverted axis with a positive upper bound, a top
                                    // falling from past the upper bound to below zero and the
                                    // lower bound replaces the clip with the strip at the lower
                                    // bound, or at zero when the lower bound is not positive, cut
                                    // with the top face.
                                    if( current > upperBound && current2 < 0.0 && current2 < lowerBound && inverted && upperBound > 0.0 ) {
                                        if( lowerBound > 0.0 ) {
                                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                        } else {
                                            clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                        }
                                        clipArea.intersect( new Area( lastPath ) );
                                    }

                                    // The face starts from the end that lies past the bound; its
                                    // corner is clamped to upperY on a normal axis.
                                    if( current > upperBound ) {
                                        float x = (float)transY3;
                                        float y = (float)offsetY1;
                                        // Here x holds a vertical device coordinate. A top above
                                        // the plot, with a y smaller than upperY, moves down to
                                        // upperY and the back corner follows with the same skew.
                                        // Example: transY3 = 5, upperY = 20 and yOffset 8 give x =
                                        // 20 and y = 12.
                                        if( x < upperY && !inverted ) {
                                            x = (float)upperY;
                                            y = (float)( x - getYOffset() );
                                        }
                                        path = createSegmentPath( true, current2, current, (float)x1, x, (float)offsetX1, y,
                                            (float)offsetX2, rangeAxis.isInverted(), false, plot, rangeAxis, dataArea, plotArea );
                                    } else {
                                        float x = (float)transY1;
                                        float y = (float)offsetY2;
                                        if( x < upperY && !inverted ) {
                                            x = (float)upperY;
                                            y = (float)( x - getYOffset() );
                                        }
                                        path = createSegmentPath( true, current2, current, (float)categoryMiddle, x, (float)offsetX2, y,
                                            (float)offsetX1, rangeAxis.isInverted(), false, plot, rangeAxis, dataArea, plotArea );
                                    }
                                    drawn = true;
                                } else if( !inverted && upperBound > 0 ) {
                                    // Top past the bound at this column but not at the previous
                                    // one: the cap runs from this column's centre back to endEdge,
                                    // where the strip meets the face.
                                    if( current > upperBound && current2 < upperBound ) {
                                        clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                        clipArea.intersect( new Area( lastPath ) );
                                        if( !clipArea.isEmpty() ) {
                                            if( computeClipRange( false, true, rangeAxis.isInverted() ) ) {
                                                path = new GeneralPath();
                                                path.moveTo( (float)categoryMiddle, (float)upperY );
                                                path.lineTo( (float)offsetX2, (float)( upperY - getYOffset() ) );
                                                path.lineTo( endEdge, (float)( upperY - getYOffset() ) );
                                                path.lineTo( (float)( endEdge - getXOffset() ), (float)upperY );
                                                path.closePath();
                                            }
                                        }
                                    } else if( current < upperBound && current2 > upperBound ) {
                                        clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                        clipArea.intersect( new Area( lastPath ) );
                                        if( !clipArea.isEmpty() ) {
                                            if( computeClipRange( false, true, rangeAxis.isInverted() ) ) {
                                                path = new GeneralPath();
                                                path.moveTo( (float)x1, (float)upperY );
                                                path.lineTo( (float)offsetX1, (float)( upperY - getYOffset() ) );
                                                path.lineTo( endEdge, (float)( upperY - getYOffset() ) );
                                                path.lineTo( (float)( endEdge - getXOffset() ), (float)upperY );
                                                path.lineTo( (float)x1, (float)upperY );
                                                path.moveTo( endEdge, (float)( upperY - getYOffset() ) );
                                                path.lineTo( (float)( endEdge - getXOffset() ), (float)upperY );
                                                path.lineTo( (float)categoryMiddle, (float)transY1 );
                                                path.lineTo( (float)offsetX2, (float)offsetY2 );
                                                path.closePath();
                                            }
                                        }
                                    } else {
                                        path = new GeneralPath();
                                        path.moveTo( (float)x1, (float)upperY );
                                        path.lineTo( (float)categoryMiddle, (float)upperY );
                                        path.lineTo( (float)offsetX2, (float)( upperY - getYOffset() ) );
                                        path.lineTo( (float)offsetX1, (float)( upperY - getYOffset() ) );
                                        path.closePath();
                                    }
                                    // The cap is queued for the final item and path is emptied, so
                                    // nothing is painted for this face now.
                                    gapFillPath.append( path, false );
                                    GeneralPath path3 = new GeneralPath();
                                    path3.moveTo( (float)x1, (float)upperY );
                                    path3.lineTo( (float)offsetX1, (float)( upperY - getYOffset() ) );
                                    path3.lineTo( (float)offsetX1, (float)upperY );
                                    path3.closePath();
                                    gapOutlinePath.append( path3, false );
                                    path = new GeneralPath();
                                    drawn = true;
                                }
                            }

                            // '3D' + below lower bound
                            if( !drawn && ( current < lowerBound || current2 < lowerBound ) ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( itemShapePath ) );
                                // No overlap with the lower strip: the face is dropped.
                                if( clipArea.isEmpty() ) {
                                    path = new GeneralPath();
                                } else {
                                    // Rebuilt from the previous-column corner when this column's
                                    // top is below the bound, otherwise from this column's corner;
                                    // with both ends below, the result is discarded again.
                                    if( current < lowerBound ) {
                                        path = createSegmentPath( false, current2, current, (float)x1, (float)transY3,
                                            (float)offsetX1, (float)offsetY1, (float)offsetX2, rangeAxis.isInverted(), false, plot,
                                            rangeAxis, dataArea, plotArea );
                                    } else {
                                        path = createSegmentPath( false, current2, current, (float)categoryMiddle, (float)transY1,
                                            (float)offsetX2, (float)offsetY2, (float)offsetX1, rangeAxis.isInverted(), false, plot,
                                            rangeAxis, dataArea, plotArea );
                                    }
                                    if( current2 < lowerBound && current < lowerBound ) {
                                        path = new GeneralPath();
                                    }
                                }
                                drawn = true;
                            }

                            // normal painting
                            if( !drawn && v < 0.0 && !rangeAxis.isInverted() ) {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( lastPath ) );
                                if( clipArea.isEmpty() ) {
                                    path = new GeneralPath();
                                } else {
                                    path = createEdgePath( (float)x1, (float)transY3, (float)offsetX1, (float)offsetY1,
                                        rangeAxis.isInverted(), false );
                                }
                                drawn = true;
                            }

                            // '3D' + above y-axis
                            if( !drawn && current2 > 0.0 && current < 0.0 && !rangeAxis.isInverted() ) {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( path ) );
                                path = createEdgePath( (float)x1, (float)transY3, (float)offsetX1, (float)offsetY1,
                                    rangeAxis.isInverted(), false );
                                drawn = true;
                            }

                            // inverted '3D' + above y-axis
                            if( !drawn && current2 < 0.0 && rangeAxis.isInverted() ) {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( lastPath ) );
                                if( clipArea.isEmpty() ) {
                                    path = new GeneralPath();
                                } else {
                                    path = createEdgePath( (float)x1, (float)transY3, (float)offsetX1, (float)offsetY1,
                                        rangeAxis.isInverted(), false );
                                }
                                drawn = true;
                            }
                        }

                        // paint the top face
                        if( itemPaint instanceof Color ) {
                            g2.setPaint( ( (Color)itemPaint ).darker() );
                        }
                        g2.setStroke( getItemStroke( row, column ) );
                        // Fill first, then outline with the series outline stroke and paint, so
                        // the outline stays on top.
                        g2.fill( path );
                        g2.setStroke( getItemOutlineStroke( row, column ) );
                        g2.setPaint( getItemOutlinePaint( row, column ) );
                        g2.draw( path );
                    }
                    // At the last category of a vertical plot the band's right end gets a thin
                    // face.
                    if( column == getColumnCount() - 1 && orientation == PlotOrientation.VERTICAL ) {

                        // draw last thin face
                        double height = getPreviousHeight( dataset, row, column );
                        shouldDraw = 1;

                        // On a normal axis there is no end face when the base is above the upper
                        // bound and the top is above the plot.
                        if( !inverted && height > upperBound && transY1 < upperY ) {
                            shouldDraw = 0;
                        }

                        // The base is clamped into the axis range before conversion. Example:
                        // bounds 0 to 100 and a base of 120 give 100.
                        if( height < lowerBound ) {
                            height = lowerBound;
                        }
                        if( height > upperBound ) {
                            height = upperBound;
                        }
                        final double baseY = rangeAxis.valueToJava2D( height, plotArea, yAxisLocation );
                        final double offsetY = baseY - getYOffset();
                        float topY = (float)transY1;
                        float offsetTopY = (float)offsetY2;
                        // The top is clamped to upperY when it lies past the plot edge, for either
                        // axis direction, keeping the face inside the visible depth.
                        if( topY < upperY && !inverted ) {
                            topY = (float)upperY;
                            offsetTopY = (float)( topY - getYOffset() );
                        }
                        if( topY > upperY && inverted ) {
                            topY = (float)upperY;
                            offsetTopY = (float)( topY - getYOffset() );
                        }
                        // draw face if bounded by range axis
                        if( shouldDraw != 0 && ( ( transY1 < lowerY || baseY < lowerY ) && !rangeAxis.isInverted() || ( ( topY <= upperY || baseY < upperY ) && rangeAxis.isInverted() ) ) ) {

                            // End face: the segment at categoryMiddle between top and base, and
                            // its copy shifted right and up.
                            path = new GeneralPath();
                            path.moveTo( (float)categoryMiddle, topY );
                            path.lineTo( (float)categoryMiddle, (float)baseY );
                            path.lineTo( (float)offsetX2, (float)offsetY );
                            path.lineTo( (float)offsetX2, offsetTopY );
                            path.closePath();

                            lastPath = path;
                            // The end face is not an item polygon, so later clip checks must not
                            // use the previous item's shape.
                            itemShapePath = null;

                            // clip the face, if it exceeds the lower bound
                            if( ( transY1 > lowerY || baseY > lowerY ) && !rangeAxis.isInverted() || ( ( transY1 < lowerY || baseY < lowerY ) && rangeAxis.isInverted() ) ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( path ) );
                                path = createSideEdgePath( current2, current, (float)categoryMiddle, (float)transY1, (float)baseY,
                                    rangeAxis.isInverted(), false );
                            }
                            // Side faces are queued rather than painted, so they are drawn over
                            // the front areas at the final item.
                            if( path != null ) {
                                pathList.addElement( path );
                                indexList.addElement( new Integer( row ) );
                            }
                        }
                    }

                    // Horizontal plots get a start face at the first category (x1), built while
                    // drawing column 1.
                    if( column == 1 && orientation == PlotOrientation.HORIZONTAL ) {

                        // Base at column 0, clamped into the axis range as for the vertical end
                        // face.
                        double height = getPreviousHeight( dataset, row, column - 1 );
                        if( height < lowerBound ) {
                            height = lowerBound;
                        }
                        if( height > upperBound ) {
                            height = upperBound;
                        }
                        final double baseY = rangeAxis.valueToJava2D( height, plotArea, yAxisLocation );
                        final double offsetX = baseY + getXOffset();
                        GeneralPath path2 = new GeneralPath();

                        if( orientation == PlotOrientation.HORIZONTAL ) {
                            // Face between the top and the base at x1, plus their copies shifted
                            // right and up.
                            path2.moveTo( (float)transY3, (float)x1 );
                            path2.lineTo( (float)baseY, (float)x1 );
                            path2.lineTo( (float)offsetX, (float)afterY1 );
                            path2.lineTo( (float)beforeY1, (float)afterY1 );
                            path2.closePath();
                        }

                        if( ( transY3 < upperY || baseY < upperY ) && rangeAxis.isInverted() ) {
                            // Inverted axis with the top past upperY and the base inside: the face
                            // is cut at upperY.
                            if( transY3 < upperY && baseY >= upperY ) {
                                path2 = new GeneralPath();
                                path2.moveTo( (float)upperY, (float)x1 );
                                path2.lineTo( (float)baseY, (float)x1 );
                                path2.lineTo( (float)offsetX, (float)afterY1 );
                                path2.lineTo( (float)( upperY + getXOffset() ), (float)afterY1 );
                                path2.closePath();
                            }
                        }

                        // Normal axis with the top past upperY: the face is cut at upperY.
                        if( transY3 > upperY && !rangeAxis.isInverted() ) {
                            path2 = new GeneralPath();
                            path2.moveTo( (float)upperY, (float)x1 );
                            path2.lineTo( (float)baseY, (float)x1 );
                            path2.lineTo( (float)offsetX, (float)afterY1 );
                            path2.lineTo( (float)( upperY + getXOffset() ), (float)afterY1 );
                            path2.closePath();
                        }

                        // No face when both ends lie past the same bound, or when the whole axis
                        // lies below zero.
                        if( ( current2 < lowerBound && current < lowerBound ) || ( current2 > upperBound && current > upperBound ) ) {
                            path2 = null;
                        }
                        // also check, if we are inside the range
                        if( upperBound < 0.0 && lowerBound < 0.0 ) {
                            path2 = null;
                        }

                        // Queued with its row for painting at the final item.
                        if( path2 != null ) {
                            pathList.addElement( path2 );
                            indexList.addElement( new Integer( row ) );
                        }
                    }
                }

                // Front area of the item, built for every row.
                if( pass == 0 ) {
                    GeneralPath path = new GeneralPath();
                    GeneralPath bottomPath = new GeneralPath();
                    // Horizontal front quadrilateral; it becomes both lastPath and itemShapePath
                    // for the clip steps that follow.
                    if( orientation == PlotOrientation.HORIZONTAL ) {
                        path.moveTo( (float)transY3, (float)x1 );
                        path.lineTo( (float)transY1, (float)categoryMiddle );
                        path.lineTo( (float)transY2, (float)categoryMiddle );
                        path.lineTo( (float)baseY1, (float)x1 );
                        path.closePath();

                        lastPath = path;
                        itemShapePath = path;

                        if( current2 > upperBound && current > upperBound ) {
                        }
                        if( current2 < lowerBound && current < lowerBound ) {
                        }

                        // Base line of the band from the previous column to this one.
                        segX1 = (float)baseY1;
                        segY1 = (float)x1;
                        segX2 = (float)transY2;
                        segY2 = (float)categoryMiddle;

                        // The base line is left out when both its ends lie beyond the same bound
                        // line in device space; the comparisons are reversed on an inverted axis.
                        boolean shouldDraw = true;
                        if( inverted ) {
                            if( baseY1 <= upperY && transY2 <= upperY ) {
                                shouldDraw = false;
                            }
                            if( baseY1 >= lowerY && transY2 >= lowerY ) {
                                shouldDraw = false;
                            }
                        }
                        if( !inverted ) {
                            if( baseY1 >= upperY && transY2 >= upperY ) {
                                shouldDraw = false;
                            }
                            if( baseY1 <= lowerY && transY2 <= lowerY ) {
                                shouldDraw = false;
                            }
                        }

                        // Otherwise bottomPath stays empty and adds nothing to the row outline.
                        if( shouldDraw ) {
                            bottomPath = new GeneralPath( new Line2D.Double( segX1, segY1, segX2, segY2 ) );
                        }
                        // The top row builds axisPath, the outline along the top of the stack.
                        if( row == getRowCount() - 1 ) {
                            // At the last column a line across the band end runs from the top,
                            // limited to upperY on a normal axis, to the zero line; on an axis
                            // with only negative values upperY replaces the zero line.
                            if( column == getColumnCount() - 1 ) {
                                axisPath = new GeneralPath();
                                float upper = (float)transY1;
                                if( !inverted ) {
                                    upper = transY1 < upperY ? (float)transY1 : (float)upperY;
                                }
                                float lower = (float)rangeAxis.valueToJava2D( 0.0, plotArea, yAxisLocation );
                                if( !inverted && upperBound < 0.0 ) {
                                    lower = (float)upperY;
                                }
                                axisPath.append( new Line2D.Double( upper, (float)categoryMiddle, lower, categoryMiddle ), false );
                            }
                            if( path != null ) {
                                // Top inside both bounds: the outline is the top edge itself.
                                if( !( current > upperBound ) && !( current2 > upperBound ) ) {
                                    if( !( current < lowerBound ) && !( current2 < lowerBound ) ) {
                                        axisPath.append( new Line2D.Double( transY3, x1, transY1, categoryMiddle ), false );
                                    }
                                } else {
                                    // Top past the upper bound: clipSegmentPath traces from the
                                    // corner past the bound along the clip edge.
                                    GeneralPath gp = null;
                                    if( current > upperBound ) {
                                        gp = clipSegmentPath( path, current2, current, (float)transY3, (float)x1, (float)transY1,
                                            (float)categoryMiddle, (float)baseY1, (float)transY2, rangeAxis.isInverted(), true, plot,
                                            rangeAxis, dataArea, plotArea );
                                    } else {
                                        gp = clipSegmentPath( path, current2, current, (float)transY1, (float)categoryMiddle,
                                            (float)transY3, (float)x1, (float)baseY1, (float)transY2, rangeAxis.isInverted(), true, plot,
                                            rangeAxis, dataArea, plotArea );
                                    }
                                    // The condition reduces to current >= 0, current2 <= 0 and at
                                    // least one of them exactly 0; for example current 0 with
                                    // current2 -5 appends the clipped outline, current 3 with
                                    // current2 -5 does not.
                                    if( ( !( current > 0.0 ) || !( current2 < 0.0 ) ) && !( current < 0.0 ) && !( current2 > 0.0 ) ) {
                                        axisPath.append( gp, false );
                                    }
                                }
                            }
                        }
                    } else if( orientation == PlotOrientation.VERTICAL ) {
                        // A vertical item with both bases at or past lowerY and both tops at or
                        // below the lower bound lies wholly outside. Such items return early,
                        // except the final item, which must still reach the painting step and only
                        // skips accumulation.
                        if( baseY1 >= lowerY && transY2 >= lowerY && current2 <= lowerBound && current <= lowerBound ) {
                            if( row != getRowCount() - 1 || column != getColumnCount() - 1 ) {
                                return;
                            }
                            drawable = false;
                        } else {
                            // Vertical front quadrilateral; both lastPath and itemShapePath refer
                            // to it.
                            path.moveTo( (float)x1, (float)transY3 );
                            path.lineTo( (float)categoryMiddle, (float)transY1 );
                            path.lineTo( (float)categoryMiddle, (float)transY2 );
                            path.lineTo( (float)x1, (float)baseY1 );
                            path.closePath();

                            lastPath = path;
                            itemShapePath = path;

                            segX1 = (float)x1;
                            segY1 = (float)baseY1;
                            segX2 = (float)categoryMiddle;
                            segY2 = (float)transY2;

                            if( current2 > upperBound && current > upperBound ) {
                                // Inverted axis: items with both bases past upperY contribute
                                // nothing, except at the last column, which still has to reach the
                                // painting step.
                                if( inverted ) {
                                    if( baseY1 > upperY && transY2 > upperY && column < getColumnCount() - 1 ) {
                                        return;
                                    }
                                } else if( baseY1 < upperY && transY2 < upperY && !inverted ) {
                                    if( row == getRowCount() - 1 ) {
                                        if( axisPath == null ) {
                                            axisPath = new GeneralPath();
                                        }
                                        if( !( current2 > lowerBound ) || !( current > lowerBound ) ) {
                                            axisPath.append( new Line2D.Double( x1, upperY, categoryMiddle, upperY ), false );
                                        }
                                    }
                                    if( column < getColumnCount() - 1 ) {
                                        return;
                                    }
                                }
                            }
                            // Both tops below the lower bound: items whose bases lie past lowerY
                            // return early unless they are at the last column.
                            if( current2 < lowerBound && current < lowerBound ) {
                                if( inverted ) {
                                    if( baseY1 < lowerY && transY2 < lowerY && column < getColumnCount() - 1 ) {
                                        return;
                                    }
                                } else if( baseY1 > lowerY && transY2 > lowerY && column < getColumnCount() - 1 ) {
                                    return;
                                }
                            }
                            boolean shouldDraw = true;
                            // On a normal axis the base line is left out when both its ends are at
                            // or above upperY.
                            if( !inverted && baseY1 <= upperY && transY2 <= upperY ) {
                                shouldDraw = false;
                            }
                            if( shouldDraw ) {
                                bottomPath = new GeneralPath( new Line2D.Double( segX1, segY1, segX2, segY2 ) );
                            }
                            if( row == getRowCount() - 1 ) {
                                // The first segment of the top row restarts axisPath with a
                                // vertical line at x1 from the zero line to the top.
                                if( column == 1 ) {
                                    axisPath = new GeneralPath();
                                    // The top is kept from rising above upperY: the larger of
                                    // transY3 and upperY on a normal axis, the smaller on an
                                    // inverted one. Example: transY3 = 5 and upperY = 20 give 20.
                                    float upper = transY3 > upperY ? (float)transY3 : (float)upperY;

                                    // invert axis
                                    if( inverted ) {
                                        upper = transY3 < upperY ? (float)transY3 : (float)upperY;
                                    }

                                    float lower = (float)rangeAxis.valueToJava2D( 0.0, plotArea, yAxisLocation );
                                    // On an axis with only negative values the line ends at upperY
                                    // instead of the zero line.
                                    if( !inverted && upperBound < 0.0 ) {
                                        lower = (float)upperY;
                                    }
                                    axisPath.append( new Line2D.Double( x1, lower, x1, upper ), false );
                                }
                                if( path != null ) {
                                    // Copy of the front quadrilateral used as the clip target for
                                    // the outline.
                                    final GeneralPath clipPath = new GeneralPath();
                                    clipPath.moveTo( (float)x1, (float)transY3 );
                                    clipPath.lineTo( (float)categoryMiddle, (float)transY1 );
                                    clipPath.lineTo( (float)categoryMiddle, (float)transY2 );
                                    clipPath.lineTo( (float)x1, (float)baseY1 );
                                    clipPath.closePath();
                                    // Top inside both bounds: the outline follows the top edge.
                                    if( !( current > upperBound ) && !( current2 > upperBound ) ) {
                                        if( !( current < lowerBound ) && !( current2 < lowerBound ) ) {
                                            axisPath.append( new Line2D.Double( x1, transY3, categoryMiddle, transY1 ), false );
                                        } else {
                                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                                            clipArea.intersect( new Area( clipPath ) );
                                        }
                                    } else {
                                        // Top past the upper bound: the front area is cut with the
                                        // upper strip; with both ends past on a normal axis the
                                        // clip is emptied.
                                        clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                        clipArea.intersect( new Area( clipPath ) );
                                        if( current2 > upperBound && current > upperBound && !inverted ) {
                                            clipArea.reset();
                                        }

                                        GeneralPath gp = null;
                                        // clipSegmentPath traces from the end past the bound; its
                                        // last two coordinate arguments are limited against
                                        // upperY.
                                        if( !clipArea.isEmpty() ) {
                                            if( current > upperBound ) {
                                                gp = clipSegmentPath( clipPath, current2, current, (float)x1, (float)transY3,
                                                    (float)categoryMiddle, (float)transY1, ( baseY1 > upperY ? (float)baseY1 : (float)upperY ),
                                                    ( transY2 < upperY ? (float)transY2 : (float)upperY ), rangeAxis.isInverted(), false,
                                                    plot, rangeAxis, dataArea, plotArea );
                                            } else {
                                                gp = clipSegmentPath( clipPath, current2, current, (float)categoryMiddle, (float)transY1,
                                                    (float)x1, (float)transY3, ( baseY1 > upperY ? (float)baseY1 : (float)upperY ),
                                                    ( transY2 < upperY ? (float)transY2 : (float)upperY ), rangeAxis.isInverted(), false,
                                                    plot, rangeAxis, dataArea, plotArea );
                                            }
                                        } else {
                                            // No overlap: a flat line at upperY, emptied again on
                                            // a normal axis when both tops are above the lower
                                            // bound.
                                            gp = new GeneralPath();
                                            gp.append( new Line2D.Double( (float)x1, (float)upperY, (float)categoryMiddle, (float)upperY ),
                                                false );
                                            if( current2 > lowerBound && current > lowerBound && !inverted ) {
                                                gp.reset();
                                            }
                                        }

                                        if( !inverted && !gp.getPathIterator( null ).isDone() ) {
                                            final GeneralPath axisPointPath = new GeneralPath();
                                            axisPointPath.append( new Line2D.Double( x1, transY3, categoryMiddle, transY1 ), false );
                                        } else {
                                            axisPath.append( gp, false );
                                        }
                                    }
                                    // The last column closes the outline with a vertical line from
                                    // the clamped top down to the zero line.
                                    if( column == getColumnCount() - 1 ) {
                                        float upper = transY1 > upperY ? (float)transY1 : (float)upperY;
                                        if( inverted ) {
                                            upper = transY1 < upperY ? (float)transY1 : (float)upperY;
                                        }
                                        axisPath.append( new Line2D.Double( categoryMiddle, upper, categoryMiddle,
                                            rangeAxis.valueToJava2D( 0.0, dataArea, yAxisLocation ) ), false );
                                    }
                                }
                            }
                        }
                    }
                    // Adds the item's front quadrilateral to its row's union and its base line to
                    // the row outline; skipped for a wholly outside final item.
                    if( drawable ) {
                        if( path != null ) {
                            rowAreas[row].add( new Area( lastPath ) );
                        }
                        rowOutlines[row].append( bottomPath, false );
                    }
                    // Painting step: the last row at the last column for vertical plots, the last
                    // row at column 1 for horizontal plots.
                    if( ( row == getRowCount() - 1 && column == getColumnCount() - 1 && orientation == PlotOrientation.VERTICAL )
                            || ( row == getRowCount() - 1 && column == 1 && orientation == PlotOrientation.HORIZONTAL ) ) {
                        // Each row's area is filled with that row's paint at this column, then
                        // outlined with its collected base lines.
                        for( int rowCounter = 0; rowCounter < getRowCount(); rowCounter++ ) {
                            g2.setPaint( getItemPaint( rowCounter, column ) );
                            g2.setStroke( getItemStroke( rowCounter, column ) );
                            if( inverted ) {
                                g2.fill( rowAreas[rowCounter] );
                            } else {
                                // On a normal axis the part inside the strip at the upper bound is
                                // removed before filling; row 0 of a vertical plot uses the
                                // inverse strip with its straight left end.
                                if( rowCounter == 0 && orientation == PlotOrientation.VERTICAL ) {
                                    setInverseClipAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                    rowAreas[0].subtract( inverseClipArea );
                                } else {
                                    clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                    rowAreas[rowCounter].subtract( clipArea );
                                }
                                g2.fill( rowAreas[rowCounter] );

                            }
                            g2.setStroke( getItemOutlineStroke( rowCounter, column ) );
                            g2.setPaint( getItemOutlinePaint( rowCounter, column ) );
                            g2.draw( rowOutlines[rowCounter] );
                        }
                        // Inverted axis: the strip at the lower bound is covered with the base
                        // paint.
                        if( inverted ) {
                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            g2.setPaint( getBasePaint() );
                            g2.fill( clipArea );
                        }

                        // Gap faces are painted only on a normal axis and only when some were
                        // queued, which a path iterator that is not immediately done shows.
                        if( !inverted && !gapFillPath.getPathIterator( null ).isDone() ) {
                            if( plot.getBackgroundPaint() != null ) {
                                g2.setPaint( plot.getBackgroundPaint() );
                            } else {
                                g2.setPaint( Color.white );
                            }
                            // The first non-null top-row paint across the columns is used,
                            // darkened when it is a Color; otherwise the plot background, or
                            // white, stays set. cnt ends at the column where the search stopped,
                            // or at the column count when every paint was null.
                            Paint factextPaint = Color.lightGray;
                            int cnt = 0;
                            for( cnt = 0; cnt < this.getColumnCount(); cnt++ ) {
                                factextPaint = getItemPaint( this.getRowCount() - 1, cnt );
                                if( factextPaint != null ) {
                                    break;
                                }
                            }
                            if( factextPaint instanceof Color ) {
                                g2.setPaint( ( ( Color )factextPaint ).darker() );
                            }
                            g2.setStroke( getItemStroke( this.getRowCount() - 1, cnt ) );
                            g2.fill( gapFillPath );
                            g2.setStroke( getItemOutlineStroke( this.getRowCount() - 1, cnt ) );
                            g2.setPaint( getItemOutlinePaint( this.getRowCount() - 1, cnt ) );
                            g2.draw( gapFillPath );
                        }
                        // Column index for the side-face paint lookups: 1 for horizontal plots,
                        // getRowCount() - 1 for vertical ones.
                        int order = 1;
                        if( orientation == PlotOrientation.VERTICAL ) {
                            order = getRowCount() - 1;
                        }
                        // Side faces are drawn after the front areas so they stay visible. The
                        // local lastPath and sidePaint shadow the fields; a paint that is not a
                        // Color leaves the previous paint in place.
                        for( int side = 0; side < indexList.size(); side++ ) {
                            int index = ( ( Integer )indexList.getObjectAt( side ) ).intValue();
                            GeneralPath lastPath = ( GeneralPath )pathList.getObjectAt( side );
                            Paint sidePaint = getItemPaint( index, order );
                            if( sidePaint instanceof Color ) {
                                sidePaint = ( ( Color )sidePaint ).darker();
                                g2.setPaint( sidePaint );
                            }
                            g2.setStroke( getItemStroke( index, order ) );
                            g2.fill( lastPath );
                            g2.setStroke( getItemOutlineStroke( index, order ) );
                            g2.setPaint( getItemOutlinePaint( index, order ) );
                            g2.draw( lastPath );
                        }
                        // The top outline is drawn last, with the paint and stroke left by the
                        // previous step.
                        g2.draw( axisPath );
                        // Ends the drawing cycle; the next call reinitializes all accumulators.
                        initialized = false;
                    }
                } else {
                    // Label items for columns after 0; unlike column 0 the negative flag uses the
                    // stacked top, not the item value.
                    if( orientation == PlotOrientation.VERTICAL ) {

                        if( isItemLabelVisible( row, column ) ) {
                            drawItemLabel( g2, plot.getOrientation(), dataset, row, column, categoryMiddle, transY1, current < 0.0 );
                        }
                    } else if( orientation == PlotOrientation.HORIZONTAL ) {

                        if( isItemLabelVisible( row, column ) ) {
                            drawItemLabel( g2, plot.getOrientation(), dataset, row, column, transY1, categoryMiddle, current < 0.0 );
                        }
                    }
                    // Each label call also resets the accumulators for the next call.
                    initialized = false;
                }
            }
        }
    }


    /**
     * Draws the background for the plot; this is a pseudo-3D effect.
     *
     * @param g2 the graphics device.
     * @param plot the plot.
     * @param dataArea the data area.
     */
    @Override
    public void drawBackground( final Graphics2D g2, final CategoryPlot plot, final Rectangle2D dataArea ) {

        // Corner coordinates of the skewed box, with offsets taken as absolute values. Example: a
        // data area (0, 0, 400, 300) with offsets 12 and 8 gives xx1 = 12, xx3 = 388, yy1 = 292
        // and yy3 = 8.
        float xx0 = (float)dataArea.getX();
        float xx1 = xx0 + (float)Math.abs( this.xOffset );
        float xx2 = (float)dataArea.getMaxX();
        float xx3 = xx2 - (float)Math.abs( this.xOffset );
        float yy0 = (float)dataArea.getMaxY();
        float yy1 = yy0 - (float)Math.abs( this.yOffset );
        float yy2 = (float)dataArea.getMinY();
        float yy3 = yy2 + (float)Math.abs( this.yOffset );

        // fill the data area...
        final GeneralPath surface = new GeneralPath();
        // Hexagon covering the data area minus the top-left and bottom-right corner triangles,
        // which lie outside the skewed box.
        surface.moveTo( xx0, yy0 );
        surface.lineTo( xx0, yy3 );
        surface.lineTo( xx1, yy2 );
        surface.lineTo( xx2, yy2 );
        surface.lineTo( xx2, yy1 );
        surface.lineTo( xx3, yy0 );
        surface.closePath();

        // Filled only when the plot has a background paint.
        Paint fillPaint = plot.getBackgroundPaint();
        if( fillPaint != null ) {
            g2.setPaint( fillPaint );
            g2.fill( surface );
        }

        // left side
        final GeneralPath leftSide = new GeneralPath();
        // Left wall: parallelogram between the front left edge and the back left edge.
        leftSide.moveTo( xx0, yy0 );
        leftSide.lineTo( xx0, yy3 );
        leftSide.lineTo( xx1, yy2 );
        leftSide.lineTo( xx1, yy1 );
        leftSide.closePath();

        // A null side paint falls back to the base paint.
        fillPaint = this.getSidePaint();
        if( fillPaint == null ) {
            fillPaint = this.getBasePaint();
        }
        g2.setPaint( fillPaint );
        g2.fill( leftSide );

        // bottom side
        final GeneralPath topSide = new GeneralPath();
        // Floor parallelogram between the front and back bottom edges.
        topSide.moveTo( xx0, yy0 );
        topSide.lineTo( xx1, yy1 );
        topSide.lineTo( xx2, yy1 );
        topSide.lineTo( xx3, yy0 );
        topSide.closePath();

        // Filled with the top paint, or the base paint when that is null.
        fillPaint = this.getTopPaint();
        if( fillPaint == null ) {
            fillPaint = this.getBasePaint();
        }
        g2.setPaint( fillPaint );
        g2.fill( topSide );

        // The three edges meeting at the back bottom-left corner (xx1, yy1).
        g2.setPaint( Color.lightGray );

        java.awt.geom.Line2D.Double line = new java.awt.geom.Line2D.Double( xx0, yy0, xx1, yy1 );
        g2.draw( line );
        line.setLine( xx1, yy1, xx1, yy2 );
        g2.draw( line );
        line.setLine( xx1, yy1, xx2, yy1 );
        g2.draw( line );

        // The image covers the back wall from (xx1, yy2) with width xx2 - xx1 + 1 and height yy1 -
        // yy2 + 1, drawn with the plot's alpha; the original composite is restored afterwards.
        final Image backgroundImage = plot.getBackgroundImage();
        if( backgroundImage != null ) {
            final Composite originalComposite = g2.getComposite();
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC, plot.getBackgroundAlpha() ) );
            g2.drawImage( backgroundImage, (int)xx1, (int)yy2, (int)( xx2 - xx1 + 1 ), (int)( yy1 - yy2 + 1 ), null );
            g2.setComposite( originalComposite );
        }
    }


    /**
     * Draws a single domain (category) gridline.
     *
     * @param g2 the graphics device.
     * @param plot the plot.
     * @param dataArea the data area.
     * @param value the value.
     */
    @Override
    public void drawDomainGridline( final Graphics2D g2, final CategoryPlot plot, final Rectangle2D dataArea, final double value ) {

        // value is the device coordinate of the category; each gridline is a diagonal across the
        // depth plus a line along the back wall.
        java.awt.geom.Line2D.Double line1 = null;
        java.awt.geom.Line2D.Double line2 = null;

        PlotOrientation orientation = plot.getOrientation();
        if( orientation == PlotOrientation.HORIZONTAL ) {
            // Horizontal plot: diagonal from the left edge back by the offsets, then along the
            // back to the right edge.
            double y0 = value;
            double y1 = value - getYOffset();
            double x0 = dataArea.getMinX();
            double x1 = x0 + getXOffset();
            // Takes the maximum x of the data area as the x end of the back-wall line.
            double x2 = dataArea.getMaxX();

            line1 = new java.awt.geom.Line2D.Double( x0, y0, x1, y1 );
            line2 = new java.awt.geom.Line2D.Double( x1, y1, x2, y1 );

        } else if( orientation == PlotOrientation.VERTICAL ) {
            // Vertical plot: diagonal across the floor from the bottom edge, then up the back wall
            // to the top.
            double x0 = value;
            double x1 = value + getXOffset();
            double y0 = dataArea.getMaxY();
            double y1 = y0 - getYOffset();
            double y2 = dataArea.getMinY();

            line1 = new java.awt.geom.Line2D.Double( x0, y0, x1, y1 );
            line2 = new java.awt.geom.Line2D.Double( x1, y1, x1, y2 );
        }

        Paint paint = plot.getDomainGridlinePaint();
        Stroke stroke = plot.getDomainGridlineStroke();

        // A missing plot gridline paint or stroke falls back to the plot defaults.
        g2.setPaint( paint != null ? paint : Plot.DEFAULT_OUTLINE_PAINT );
        g2.setStroke( stroke != null ? stroke : Plot.DEFAULT_OUTLINE_STROKE );
        g2.draw( line1 );
        g2.draw( line2 );
    }


    /**
     * Draw the outline for the plot.
     *
     * @param g2 the graphics device.
     * @param plot the plot.
     * @param dataArea the data area.
     */
    @Override
    public void drawOutline( final Graphics2D g2, final CategoryPlot plot, final Rectangle2D dataArea ) {

        // Same hexagon as drawBackground; it is outlined only when the plot has both an outline
        // stroke and an outline paint.
        float x0 = (float)dataArea.getX();
        float x1 = x0 + (float)Math.abs( this.xOffset );
        float x2 = (float)dataArea.getMaxX();
        float x3 = x2 - (float)Math.abs( this.xOffset );
        float y0 = (float)dataArea.getMaxY();
        float y1 = y0 - (float)Math.abs( this.yOffset );
        float y2 = (float)dataArea.getMinY();
        float y3 = y2 + (float)Math.abs( this.yOffset );

        final GeneralPath surface = new GeneralPath();
        surface.moveTo( x0, y0 );
        surface.lineTo( x0, y3 );
        surface.lineTo( x1, y2 );
        surface.lineTo( x2, y2 );
        surface.lineTo( x2, y1 );
        surface.lineTo( x3, y0 );
        surface.closePath();

        Stroke stroke = plot.getOutlineStroke();
        Paint paint = plot.getOutlinePaint();
        if( stroke != null && paint != null ) {
            g2.setStroke( stroke );
            g2.setPaint( paint );
            g2.draw( surface );
        }
    }


    /**
     * Draws a single range gridline.
     *
     * @param g2 the graphics device.
     * @param plot the plot.
     * @param axis the value axis.
     * @param dataArea the data area.
     * @param value the value.
     */
    @Override
    public void drawRangeGridline( final Graphics2D g2, final CategoryPlot plot, final ValueAxis axis, final Rectangle2D dataArea,
            final double value ) {

        // Values outside the axis range draw nothing.
        if( !axis.getRange().contains( value ) ) {
            return;
        }

        // Same shrunken area as drawItem, so gridlines meet the band edges at the same value.
        Rectangle2D.Double plotArea = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth()
                - getXOffset(), dataArea.getHeight() - getYOffset() );

        java.awt.geom.Line2D.Double line1 = null;
        java.awt.geom.Line2D.Double line2 = null;

        PlotOrientation orientation = plot.getOrientation();
        if( orientation == PlotOrientation.HORIZONTAL ) {
            // Horizontal plot: diagonal across the floor at the value, then up the back wall to
            // the top.
            double x0 = axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            double x1 = x0 + getXOffset();
            double y0 = dataArea.getMaxY();
            double y1 = y0 - getYOffset();
            double y2 = dataArea.getMinY();

            line1 = new java.awt.geom.Line2D.Double( x0, y0, x1, y1 );
            line2 = new java.awt.geom.Line2D.Double( x1, y1, x1, y2 );
        } else if( orientation == PlotOrientation.VERTICAL ) {
            // Vertical plot: diagonal from the left edge at the value, then along the back wall to
            // the right edge.
            double y0 = axis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            double y1 = y0 - getYOffset();
            double x0 = dataArea.getMinX();
            double x1 = x0 + getXOffset();
            double x2 = dataArea.getMaxX();

            line1 = new java.awt.geom.Line2D.Double( x0, y0, x1, y1 );
            line2 = new java.awt.geom.Line2D.Double( x1, y1, x2, y1 );
        }

        Paint paint = plot.getRangeGridlinePaint();
        Stroke stroke = plot.getRangeGridlineStroke();

        g2.setPaint( paint != null ? paint : Plot.DEFAULT_OUTLINE_PAINT );
        g2.setStroke( stroke != null ? stroke : Plot.DEFAULT_OUTLINE_STROKE );
        g2.draw( line1 );
        g2.draw( line2 );
    }


    /**
     * Creates an edge path from the passed corner points and the vertices of
     * the current clip area.
     *
     * @param x1 first corner x
     * @param y1 first corner y
     * @param x2 second corner x
     * @param y2 second corner y
     * @param invert whether the edge is built for an inverted axis
     * @param upper whether the minimum x vertex is used instead of the maximum y vertex
     * @return the edge path
     */
    private GeneralPath createEdgePath( final float x1, final float y1, final float x2, final float y2, final boolean invert, final boolean upper ) {

        // collect the first four vertices of the clip area
        float[] xs, ys;
        // Reads up to the first four path segments of clipArea; each segment takes one slot, and
        // close or curve segments leave their slot at 0.
        xs = new float[4];
        ys = new float[4];
        int i = 0;
        float[] coords = new float[6];

        PathIterator iter = clipArea.getPathIterator( null );
        while( !iter.isDone() ) {
            switch( iter.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                default:
                    break;
            }
            iter.next();
            i++;
            if( i == 4 ) {
                break;
            }
        }

        // The face starts at the back corner (x2, y2), then the front corner (x1, y1), then two
        // corners taken from the clip.
        GeneralPath lastPath = new GeneralPath();
        lastPath.moveTo( x2, y2 );
        lastPath.lineTo( x1, y1 );

        int foundIndex = 0;
        int secondIndex = 0;
        // Vertical layout (upper false): find the vertex with the largest y and another vertex at
        // the same y, the bottom edge of the clipped shape.
        if( !upper ) {
            // get index of vertex with maximum y value
            for( int z = 1; z < 4; z++ ) {
                if( ys[z] > ys[foundIndex] ) {
                    foundIndex = z;
                }
            }
            for( int z = 0; z < 4; z++ ) {
                if( z != foundIndex ) {
                    if( ys[z] == ys[foundIndex] ) {
                        secondIndex = z;
                        break;
                    }
                }
            }

            // The one with the smaller x is used with its back copy, the second on a tie. Example:
            // vertices (10, 50), (30, 50), (30, 60), (10, 60) give foundIndex 2 and secondIndex 3;
            // 30 is not less than 10, so a normal axis adds (10, 60) and (22, 52).
            if( xs[foundIndex] < xs[secondIndex] ) {
                if( invert ) {
                    lastPath.lineTo( xs[foundIndex], ys[foundIndex] );
                    lastPath.lineTo( (float)( xs[foundIndex] + getXOffset() ), (float)( ys[foundIndex] - getYOffset() ) );
                } else {
                    lastPath.lineTo( xs[foundIndex], ys[foundIndex] );
                    lastPath.lineTo( (float)( xs[foundIndex] + getXOffset() ), (float)( ys[foundIndex] - getYOffset() ) );
                }
            } else {
                // On an inverted axis this case adds the back copy first, shifted down by yOffset
                // rather than up.
                if( invert ) {
                    lastPath.lineTo( (float)( xs[secondIndex] + getXOffset() ), (float)( ys[secondIndex] + getYOffset() ) );
                    lastPath.lineTo( xs[secondIndex], ys[secondIndex] );
                } else {
                    lastPath.lineTo( xs[secondIndex], ys[secondIndex] );
                    lastPath.lineTo( (float)( xs[secondIndex] + getXOffset() ), (float)( ys[secondIndex] - getYOffset() ) );
                }
            }
        } else {
            // get mins
            float xMin = xs[0];
            float yMax = ys[0];

            for( int z = 1; z < 4; z++ ) {
                if( xs[z] < xMin ) {
                    xMin = xs[z];
                }
            }
            for( int z = 0; z < 4; z++ ) {
                if( xs[z] == xMin ) {
                    if( ys[z] > yMax ) {
                        yMax = ys[z];
                    }
                }
            }

            if( invert ) {
                lastPath.lineTo( xMin, yMax );
                lastPath.lineTo( (float)( xMin + getXOffset() ), (float)( yMax - getYOffset() ) );
            } else {
                lastPath.lineTo( xMin, yMax );
                lastPath.lineTo( (float)( xMin + getXOffset() ), (float)( yMax - getYOffset() ) );
            }

        }

        // close to enable fill
        lastPath.closePath();
        return lastPath;
    }


    /**
     * Creates the part of the axis line that runs along a clipped segment.
     *
     * @param path the segment path
     * @param current the value at the segment start
     * @param previous the value at the segment end
     * @param x corner x
     * @param y corner y
     * @param topSideEnd_x end of the top side x
     * @param topSideEnd_y end of the top side y
     * @param baseSideEnd_x end of the base side x
     * @param baseSideEnd_y end of the base side y
     * @param invert whether the range axis is inverted
     * @param upper whether the minimum x vertices are used
     * @param plot the plot
     * @param rangeAxis the range axis
     * @param dataArea the data area
     * @param plotArea the plot area
     * @return the line path
     */
    private GeneralPath clipSegmentPath( GeneralPath path, final double current, final double previous, final float x, final float y,
            final float topSideEnd_x, final float topSideEnd_y, final float baseSideEnd_x, final float baseSideEnd_y, final boolean invert,
            final boolean upper, final CategoryPlot plot, final ValueAxis rangeAxis, final Rectangle2D dataArea,
            final Rectangle2D plotArea ) {

        // collect the first four vertices of the clip area
        float[] xs, ys;
        // Reads up to the first four path segments of clipArea, as in createEdgePath.
        xs = new float[4];
        ys = new float[4];
        int i = 0;
        float[] coords = new float[6];

        PathIterator iter = clipArea.getPathIterator( null );
        while( !iter.isDone() ) {
            switch( iter.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                default:
                    break;
            }
            iter.next();
            i++;
            if( i == 4 ) {
                break;
            }
        }

        GeneralPath gPath = new GeneralPath();

        int minIndex = 0;
        int maxIndex = 0;
        // Vertical layout: minIndex is the first vertex after vertex 0 with a larger y; maxIndex
        // is another vertex at that y when it lies at or right of minIndex, otherwise minIndex
        // itself. Example: (10, 50), (10, 70), (40, 70) give minIndex 1 and maxIndex 2.
        if( !upper ) {

            // get index of a vertex with a greater y value
            for( int z = 1; z < 4; z++ ) {
                if( ys[z] > ys[minIndex] ) {
                    minIndex = z;
                    break;
                }
            }
            for( int z = 0; z < 4; z++ ) {
                if( z != minIndex ) {
                    if( ys[z] == ys[minIndex] ) {
                        maxIndex = z;
                        if( xs[minIndex] > xs[maxIndex] ) {
                            maxIndex = minIndex;
                        }
                        break;
                    }
                }
            }

            // current < previous: the value rises from the segment start (previous column) to its
            // end (this column).
            if( current < previous ) {

                // Inverted axis: an outline only when the segment ends past the upper bound; if it
                // also starts below the lower bound it is traced along the lower strip, with
                // checkClipCrossing choosing which clip vertex starts the line.
                if( invert ) {
                    if( previous > upperBound ) {
                        if( current < lowerBound ) {
                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( path ) );
                            if( computeClipRange( upper, false, invert ) ) {

                                if( !checkClipCrossing( lowerBound, false, current, previous, x, y, topSideEnd_x, topSideEnd_y,
                                    ( baseSideEnd_x == -1.0F ? 0.0F : baseSideEnd_x ), baseSideEnd_y, invert, upper, plot, rangeAxis,
                                    dataArea, plotArea ) ) {
                                    gPath.append( new Line2D.Double( xs[maxIndex], ys[maxIndex], endEdge, lowerY ), false );
                                } else {
                                    gPath.append( new Line2D.Double( xs[minIndex], ys[minIndex], endEdge, lowerY ), false );
                                }
                                gPath.append( new Line2D.Double( endEdge, lowerY, x, lowerY ), false );
                            }
                            return gPath;
                        }
                        gPath.append( new Line2D.Double( xs[minIndex], ys[minIndex], x, y ), false );
                    }
                    return gPath;
                }
                if( previous > upperBound ) {
                }
                // Starting negative and ending positive: a single line from the corner to the
                // minIndex vertex.
                if( previous > 0.0 && current < 0.0 ) {
                    gPath.append( new Line2D.Double( x, y, xs[minIndex], ys[minIndex] ), false );
                    return gPath;
                }
                // Otherwise the line runs from the corner to the maxIndex vertex and along the
                // clip edge to minIndex.
                gPath.append( new Line2D.Double( x, y, xs[maxIndex], ys[maxIndex] ), false );
                gPath.append( new Line2D.Double( xs[maxIndex], ys[maxIndex], xs[minIndex], ys[minIndex] ), false );
                return gPath;
            }
            // Falling segment, mirrored: on an inverted axis an outline only when the start is
            // past the upper bound.
            if( invert ) {
                if( current > upperBound ) {
                    if( previous < lowerBound ) {
                        clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        clipArea.intersect( new Area( path ) );
                        if( computeClipRange( upper, false, invert ) ) {

                            if( !checkClipCrossing( lowerBound, false, current, previous, x, y, topSideEnd_x, topSideEnd_y,
                                ( baseSideEnd_x == -1.0F ? 0.0F : baseSideEnd_x ), baseSideEnd_y, invert, upper, plot, rangeAxis,
                                dataArea, plotArea ) ) {
                                gPath.append( new Line2D.Double( xs[minIndex], ys[maxIndex], startEdge, lowerY ), false );
                            } else {
                                gPath.append( new Line2D.Double( xs[maxIndex], ys[maxIndex], startEdge, lowerY ), false );
                            }
                            gPath.append( new Line2D.Double( startEdge, lowerY, x, lowerY ), false );
                        }
                        return gPath;
                    }
                    gPath.append( new Line2D.Double( xs[maxIndex], ys[maxIndex], x, y ), false );
                }
                return gPath;
            }
            if( current > upperBound ) {
            }
            gPath.append( new Line2D.Double( x, y, xs[maxIndex], ys[maxIndex] ), false );
            gPath.append( new Line2D.Double( xs[maxIndex], ys[maxIndex], xs[minIndex], ys[minIndex] ), false );
            return gPath;
        }

        // get mins
        float xMin = xs[0];
        float yMin = ys[0];
        float yMax = ys[0];

        for( int z = 1; z < 4; z++ ) {
            if( xs[z] < xMin ) {
                xMin = xs[z];
            }
        }
        for( int z = 0; z < 4; z++ ) {
            if( xs[z] == xMin ) {
                if( ys[z] < yMin ) {
                    yMin = ys[z];
                }
            }
            if( xs[z] == xMin ) {
                if( ys[z] > yMax ) {
                    yMax = ys[z];
                }
            }
        }

        // Rising segments go to yMin first and falling ones to yMax, so the line continues from
        // the corner along the clip edge.
        if( current < previous ) {
            gPath.append( new Line2D.Double( x, y, xMin, yMin ), false );
            gPath.append( new Line2D.Double( xMin, yMin, xMin, yMax ), false );
        } else {
            gPath.append( new Line2D.Double( x, y, xMin, yMax ), false );
            gPath.append( new Line2D.Double( xMin, yMax, xMin, yMin ), false );
        }
        return gPath;
    }


    /**
     * Checks on which side the clip boundary at the passed height crosses the
     * current item.
     *
     * @param clipHeight the value of the clip boundary
     * @param top whether the top side is checked
     * @param current the value at the segment start
     * @param previous the value at the segment end
     * @param x1 corner x
     * @param y1 corner y
     * @param x2 second corner x
     * @param y2 second corner y
     * @param x3 third coordinate
     * @param y3 fourth coordinate
     * @param invert whether the range axis is inverted
     * @param upper whether the minimum x vertices are used
     * @param plot the plot
     * @param rangeAxis the range axis
     * @param dataArea the data area
     * @param plotArea the plot area
     * @return the result of the check
     */
    private boolean checkClipCrossing( final double clipHeight, final boolean top, final double current, final double previous,
            final float x1, final float y1, final float x2, final float y2, final float x3, final float y3, final boolean invert,
            final boolean upper, final CategoryPlot plot, final ValueAxis rangeAxis, final Rectangle2D dataArea, final Rectangle2D plotArea ) {

        // No zero crossing: strictly positive at both ends or strictly negative at both.
        if( ( current > 0.0 && previous > 0.0 ) || ( current < 0.0 && previous < 0.0 ) ) {
            return false;
        }

        // Fallback shape from the arguments, replaced by itemShapePath whenever that is set.
        GeneralPath singlePath = new GeneralPath();
        singlePath.moveTo( x1, y1 );
        singlePath.lineTo( x2, y2 );
        singlePath.lineTo( x2, y3 );
        singlePath.lineTo( x1, x3 );
        singlePath.closePath();

        if( itemShapePath != null ) {
            singlePath = itemShapePath;
        }

        // Replaces clipArea and, through computeClipRange, startEdge and endEdge; a caller that
        // reads those after this call gets the values computed here.
        clipSegmentAt( clipHeight, plot, rangeAxis, dataArea, plotArea );
        clipArea.intersect( new Area( singlePath ) );

        if( computeClipRange( upper, top, invert ) ) {
            double thresholdHeight = rangeAxis.valueToJava2D( clipHeight, plotArea, plot.getRangeAxisEdge() );

            // With upper set the test points are (thresholdHeight, startEdge) and
            // (thresholdHeight, endEdge). Line2D.ptLineDist measures to the infinite line through
            // two points, so 0 means the point lies on that line; exact hits decide first,
            // otherwise the nearer of startDist and endDist.
            if( upper ) {
                if( top ) {
                    if( current > 0.0 && previous < 0.0 ) {
                        double startDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, startEdge );
                        if( startDist == 0.0 ) {
                            return false;
                        }
                        if( Line2D.ptLineDist( x1, y1, y3, y1, thresholdHeight, endEdge ) == 0.0 ) {
                            return false;
                        }
                        if( Line2D.ptLineDist( y3, y1, x3, y2, thresholdHeight, endEdge ) == 0.0 ) {
                            return false;
                        }
                        double endDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, startEdge );
                        if( endDist == 0.0 ) {
                            return true;
                        }
                        if( Line2D.ptLineDist( y3, y1, x3, y2, thresholdHeight, endEdge ) == 0.0 ) {
                            return true;
                        }
                        if( Line2D.ptLineDist( x2, y2, x3, y2, thresholdHeight, startEdge ) == 0.0 ) {
                            return true;
                        }
                        if( Math.min( startDist, endDist ) == startDist ) {
                            return false;
                        } else if( Math.min( startDist, endDist ) == endDist ) {
                            return true;
                        } else {
                            return true;
                        }
                    }
                    // Without a positive-to-negative crossing the same tests run with the start
                    // point taken at endEdge.
                    double startDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, endEdge );
                    if( startDist == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( x1, y1, x3, y1, thresholdHeight, startEdge ) == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( x3, y1, y3, y2, thresholdHeight, startEdge ) == 0.0 ) {
                        return false;
                    }
                    double endDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, startEdge );
                    if( endDist == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( y3, y2, x3, y1, thresholdHeight, endEdge ) == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( x2, y2, y3, y2, thresholdHeight, endEdge ) == 0.0 ) {
                        return true;
                    }
                    if( Math.min( startDist, endDist ) == startDist ) {
                        return false;
                    } else if( Math.min( startDist, endDist ) == endDist ) {
                        return true;
                    } else {
                        return true;
                    }
                }
                // base
                if( current > 0.0 && previous < 0.0 ) {
                    double startDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, startEdge );
                    if( startDist == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( x2, y2, y3, y2, thresholdHeight, endEdge ) == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( y3, y2, x3, y1, thresholdHeight, endEdge ) == 0.0 ) {
                        return true;
                    }
                    double endDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, endEdge );
                    if( endDist == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( y3, y2, x3, y1, thresholdHeight, startEdge ) == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( x1, y1, x3, y1, thresholdHeight, startEdge ) == 0.0 ) {
                        return false;
                    }
                    if( Math.min( startDist, endDist ) == startDist ) {
                        return true;
                    } else if( Math.min( startDist, endDist ) == endDist ) {
                        return false;
                    } else {
                        return true;
                    }
                }
                // Base side without that crossing: hits at the start give false, hits at the end
                // true, and otherwise the nearer point decides.
                double startDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, startEdge );
                if( startDist == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( x1, y1, y3, y1, thresholdHeight, endEdge ) == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( y3, y1, x3, y2, thresholdHeight, endEdge ) == 0.0 ) {
                    return false;
                }
                double endDist = Line2D.ptLineDist( x1, y1, x2, y2, thresholdHeight, endEdge );
                if( endDist == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( y3, y1, x3, y2, thresholdHeight, startEdge ) == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( x2, y2, x3, y2, thresholdHeight, startEdge ) == 0.0 ) {
                    return true;
                }
                if( Math.min( startDist, endDist ) == startDist ) {
                    return false;
                } else if( Math.min( startDist, endDist ) == endDist ) {
                    return true;
                } else {
                    return true;
                }
            }
            // lower
            if( top ) {
                if( current > 0.0 && previous < 0.0 ) {
                    // Without upper the test points are (startEdge, thresholdHeight) and (endEdge,
                    // thresholdHeight), with the same order of exact hits first and nearest point
                    // last.
                    double startDist = Line2D.ptLineDist( x1, y1, x2, y2, endEdge, thresholdHeight );
                    if( startDist == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( x2, y2, x2, x3, startEdge, thresholdHeight ) == 0.0 ) {
                        return true;
                    }
                    if( Line2D.ptLineDist( x1, y3, x2, x3, startEdge, thresholdHeight ) == 0.0 ) {
                        return true;
                    }
                    double endDist = Line2D.ptLineDist( x1, y1, x2, y2, startEdge, thresholdHeight );
                    if( endDist == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( x1, y3, x2, x3, endEdge, thresholdHeight ) == 0.0 ) {
                        return false;
                    }
                    if( Line2D.ptLineDist( x1, y1, x1, y3, endEdge, thresholdHeight ) == 0.0 ) {
                        return false;
                    }
                    if( Math.min( startDist, endDist ) == startDist ) {
                        return true;
                    } else if( Math.min( startDist, endDist ) == endDist ) {
                        return false;
                    } else {
                        return true;
                    }
                }
                // On an inverted axis the start and end test points swap.
                double startDist = Line2D.ptLineDist( x1, y1, x2, y2, endEdge, thresholdHeight );
                if( invert ) {
                    startDist = Line2D.ptLineDist( x1, y1, x2, y2, startEdge, thresholdHeight );
                }
                if( startDist == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( x1, y1, x1, x3, startEdge, thresholdHeight ) == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( x1, x3, x2, y3, startEdge, thresholdHeight ) == 0.0 ) {
                    return false;
                }
                double endDist = Line2D.ptLineDist( x1, y1, x2, y2, startEdge, thresholdHeight );
                if( invert ) {
                    endDist = Line2D.ptLineDist( x1, y1, x2, y2, endEdge, thresholdHeight );
                }
                if( endDist == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( x1, x3, x2, y3, endEdge, thresholdHeight ) == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( x2, y2, x2, y3, endEdge, thresholdHeight ) == 0.0 ) {
                    return true;
                }
                if( Math.min( startDist, endDist ) == startDist ) {
                    return false;
                } else if( Math.min( startDist, endDist ) == endDist ) {
                    return true;
                } else {
                    return true;
                }
            }
            // Base side in this layout: the crossing case returns true for hits near the start
            // point.
            if( current > 0.0 && previous < 0.0 ) {
                double startDist = Line2D.ptLineDist( x1, y1, x2, y2, startEdge, thresholdHeight );
                if( startDist == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( x2, y2, x2, x3, endEdge, thresholdHeight ) == 0.0 ) {
                    return true;
                }
                if( Line2D.ptLineDist( x1, y3, x2, x3, endEdge, thresholdHeight ) == 0.0 ) {
                    return true;
                }
                double endDist = Line2D.ptLineDist( x1, y1, x2, y2, endEdge, thresholdHeight );
                if( endDist == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( x1, y3, x2, x3, startEdge, thresholdHeight ) == 0.0 ) {
                    return false;
                }
                if( Line2D.ptLineDist( x1, y1, x1, y3, startEdge, thresholdHeight ) == 0.0 ) {
                    return false;
                }
                if( Math.min( startDist, endDist ) == startDist ) {
                    return true;
                } else if( Math.min( startDist, endDist ) == endDist ) {
                    return false;
                } else {
                    return true;
                }
            }
            double startDist = Line2D.ptLineDist( x1, y1, x2, y2, startEdge, thresholdHeight );
            if( startDist == 0.0 ) {
                return false;
            }
            if( Line2D.ptLineDist( x2, y2, x2, y3, endEdge, thresholdHeight ) == 0.0 ) {
                return false;
            }
            if( Line2D.ptLineDist( x1, x3, x2, y3, endEdge, thresholdHeight ) == 0.0 ) {
                return false;
            }
            double endDist = Line2D.ptLineDist( x1, y1, x2, y2, endEdge, thresholdHeight );
            if( endDist == 0.0 ) {
                return true;
            }
            if( Line2D.ptLineDist( x1, x3, x2, y3, startEdge, thresholdHeight ) == 0.0 ) {
                return true;
            }
            if( Line2D.ptLineDist( x1, y1, x1, x3, startEdge, thresholdHeight ) == 0.0 ) {
                return true;
            }
            if( Math.min( startDist, endDist ) == startDist ) {
                return false;
            } else if( Math.min( startDist, endDist ) == endDist ) {
                return true;
            } else {
                return true;
            }
        }
        // No overlap between the strip and the shape also gives true.
        return true;
    }


    /**
     * Creates the side face path of a clipped item edge.
     *
     * @param current the value at the segment start
     * @param previous the value at the segment end
     * @param x the x position of the face
     * @param y1 the first y position
     * @param y2 the second y position
     * @param invert whether the range axis is inverted
     * @param upper whether an empty path is returned
     * @return the face path
     */
    private GeneralPath createSideEdgePath( final double current, final double previous, final float x, final float y1, final float y2,
            final boolean invert, final boolean upper ) {

        // collect the first four vertices of the clip area
        float[] xs, ys;
        // Reads up to the first four path segments of clipArea, as in createEdgePath.
        xs = new float[4];
        ys = new float[4];
        int i = 0;
        float[] coords = new float[6];

        PathIterator iter = clipArea.getPathIterator( null );
        while( !iter.isDone() ) {
            switch( iter.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                default:
                    break;
            }
            iter.next();
            i++;
            if( i == 4 ) {
                break;
            }
        }

        GeneralPath gPath = new GeneralPath();
        int foundIndex = 0;
        // When current < previous the first vertex after vertex 0 with a larger y is chosen, when
        // current > previous the first with a smaller y; with equal values vertex 0 stays.
        if( !upper ) {
            for( int z = 1; z < 4; z++ ) {
                if( current < previous && ys[z] > ys[foundIndex] ) {
                    foundIndex = z;
                    break;
                }
                if( current > previous && ys[z] < ys[foundIndex] ) {
                    foundIndex = z;
                    break;
                }
            }
            // Path2D replaces a moveTo that directly follows another, so the result is the single
            // edge from (x + xOffset, ys[foundIndex] - yOffset) to (x, ys[foundIndex]), closed
            // back to its start.
            if( current < previous ) {
                gPath.moveTo( x, y1 );
                gPath.moveTo( (float)( x + getXOffset() ), (float)( y1 - getYOffset() ) );
                gPath.moveTo( (float)( x + getXOffset() ), (float)( ys[foundIndex] - getYOffset() ) );
                gPath.lineTo( x, ys[foundIndex] );
                gPath.closePath();
                return gPath;
            }
            gPath.moveTo( x, y2 );
            gPath.moveTo( (float)( x + getXOffset() ), (float)( y2 - getYOffset() ) );
            gPath.moveTo( (float)( x + getXOffset() ), (float)( ys[foundIndex] - getYOffset() ) );
            gPath.lineTo( x, ys[foundIndex] );
            gPath.closePath();
            return gPath;
        }
        // With upper true the path stays empty; drawItem passes false.
        return gPath;
    }


    /**
     * Creates the path for a single clipped item segment and collects the
     * gap faces.
     *
     * @param top whether the top side is created
     * @param current the value at the segment start
     * @param previous the value at the segment end
     * @param x1 corner x
     * @param y1 corner y
     * @param x2 second corner x
     * @param y2 second corner y
     * @param x3 third coordinate
     * @param invert whether the range axis is inverted
     * @param upper whether the minimum x vertices are used
     * @param plot the plot
     * @param rangeAxis the range axis
     * @param dataArea the data area
     * @param plotArea the plot area
     * @return the segment path
     */
    private GeneralPath createSegmentPath( final boolean top, final double current, final double previous, final float x1, final float y1,
            final float x2, final float y2, final float x3, final boolean invert, final boolean upper, final CategoryPlot plot,
            final ValueAxis rangeAxis, final Rectangle2D dataArea, final Rectangle2D plotArea ) {

        // collect the first four vertices of the clip area
        float[] xs, ys;
        // Reads up to the first four path segments of clipArea, as in createEdgePath.
        xs = new float[4];
        ys = new float[4];
        int i = 0;
        float[] coords = new float[6];

        PathIterator iter = clipArea.getPathIterator( null );
        while( !iter.isDone() ) {
            switch( iter.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                default:
                    break;
            }
            iter.next();
            i++;
            if( i == 4 ) {
                break;
            }
        }

        GeneralPath gPath = new GeneralPath();

        int minIndex = 0;
        int maxIndex = 0;
        if( !upper ) {

            // Vertical layout: minIndex is the first vertex after vertex 0 with a larger y for a
            // rising segment or a falling bottom side, a smaller y for a falling top side, or on
            // an inverted axis also a larger one; with equal values vertex 0 stays.
            for( int z = 1; z < 4; z++ ) {
                if( current < previous && ys[z] > ys[minIndex] ) {
                    minIndex = z;
                    break;
                }
                if( current > previous && !top ) {
                    if( ys[z] > ys[minIndex] ) {
                        minIndex = z;
                        break;
                    }
                } else if( current > previous && ys[z] < ys[minIndex] ) {
                    minIndex = z;
                    break;
                } else if( current > previous && invert && ys[z] > ys[minIndex] ) {
                    minIndex = z;
                    break;
                }
            }
            // The partner at the same y is found and the two swapped when needed, so minIndex is
            // the left and maxIndex the right vertex. Example: minIndex at (40, 20) and partner at
            // (10, 20) end as minIndex (10, 20) and maxIndex (40, 20).
            for( int z = 0; z < 4; z++ ) {
                if( z != minIndex ) {
                    if( ys[z] == ys[minIndex] ) {
                        maxIndex = z;
                        if( xs[minIndex] > xs[maxIndex] ) {
                            // swap vertices
                            maxIndex = minIndex;
                            minIndex = z;
                        }
                        break;
                    }
                }
            }

            if( top ) {
                // Rising top face: from the back and front corners to the left clip vertex and
                // across the clip edge at the same y.
                if( current < previous ) {
                    gPath.moveTo( x2, y2 );
                    gPath.lineTo( x1, y1 );
                    gPath.lineTo( xs[minIndex], ys[minIndex] );
                    gPath.lineTo( xs[maxIndex], ys[minIndex] );
                    gPath.closePath();
                    // Inverted axis: the closing corner is the skewed back copy of the left vertex
                    // instead.
                    if( invert ) {
                        gPath = new GeneralPath();
                        gPath.moveTo( x2, y2 );
                        gPath.lineTo( x1, y1 );
                        gPath.lineTo( xs[minIndex], ys[minIndex] );
                        gPath.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                        gPath.closePath();
                    }
                    // A negative start at or below the lower bound: the face is rebuilt from the
                    // strip at the lower bound, from endEdge to the clip vertices.
                    if( current < 0.0 && current <= lowerBound ) {
                        // add area of lower bound clipped new face
                        clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        clipArea.intersect( new Area( itemShapePath ) );
                        if( computeClipRange( upper, false, invert ) ) {
                            gPath = new GeneralPath();
                            gPath.moveTo( endEdge, (float)lowerY );
                            gPath.lineTo( (float)( endEdge + getXOffset() ), (float)( lowerY - getYOffset() ) );
                            if( invert ) {
                                gPath.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                                gPath.lineTo( xs[minIndex], ys[minIndex] );
                            } else {
                                gPath.lineTo( xs[maxIndex], ys[minIndex] );
                                gPath.lineTo( xs[minIndex], ys[minIndex] );
                            }
                            gPath.closePath();
                        }

                        // Inverted axis with both bounds positive: an empty face is returned.
                        if( lowerBound > 0.0 && upperBound > 0.0 && invert ) {
                            // no sides in this case
                            return new GeneralPath();
                        }

                        // Gap face that closes the cut; its shape depends on the axis direction
                        // and the signs of the bounds.
                        GeneralPath singleGap = new GeneralPath();
                        if( invert ) {
                            singleGap.moveTo( endEdge, (float)lowerY );
                            singleGap.lineTo( (float)( endEdge + getXOffset() ), (float)( lowerY - getYOffset() ) );
                            singleGap.lineTo( (float)( x1 + getXOffset() ), (float)( lowerY - getYOffset() ) );
                            singleGap.lineTo( x1, (float)lowerY );
                        } else {
                            if( upperBound > 0.0 && lowerBound <= 0.0 ) {
                                singleGap.moveTo( xs[minIndex], ys[minIndex] );
                                singleGap.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                                singleGap.lineTo( x3, (float)( ys[minIndex] - getYOffset() ) );
                                singleGap.lineTo( (float)( x3 - getXOffset() ), ys[minIndex] );
                            }

                            if( upperBound > 0.0 && lowerBound > 0.0 ) {
                                singleGap.moveTo( xs[minIndex], ys[minIndex] );
                                singleGap.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                                singleGap.lineTo( x3, (float)( ys[minIndex] - getYOffset() ) );
                                singleGap.lineTo( (float)( x3 - getXOffset() ), ys[minIndex] );
                            }

                            // Axis with no positive part: the face is re-cut at the upper bound.
                            // endEdge from the lower cut is kept in startEdgeRight because
                            // computeClipRange overwrites endEdge.
                            if( upperBound <= 0.0 && lowerBound < 0.0 ) {
                                float startEdgeRight = endEdge;

                                clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                                clipArea.intersect( new Area( itemShapePath ) );

                                if( computeClipRange( upper, true, invert ) ) {
                                    gPath = new GeneralPath();
                                    gPath.moveTo( startEdgeRight, (float)lowerY );
                                    gPath.lineTo( (float)( startEdgeRight + getXOffset() ), (float)( lowerY - getYOffset() ) );
                                    gPath.lineTo( (float)( endEdge + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                                    gPath.lineTo( endEdge, ys[minIndex] );
                                    gPath.closePath();
                                    singleGap.moveTo( x2, (float)( ys[minIndex] - getYOffset() ) );
                                    singleGap.lineTo( x1, ys[minIndex] );
                                    singleGap.lineTo( endEdge, ys[minIndex] );
                                    singleGap.lineTo( (float)( endEdge + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                                }
                            }
                        }

                        // closePath on a path with no points throws IllegalPathStateException, so
                        // an empty gap is appended unclosed.
                        if( singleGap.getCurrentPoint() != null ) {
                            singleGap.closePath();
                        }
                        gapFillPath.append( singleGap, false );

                        // Outline triangle at the cut: at the left clip vertex on an axis reaching
                        // above zero, otherwise along the row of the clip vertex between x2 and
                        // x1.
                        if( upperBound > 0.0 ) {
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( xs[minIndex], ys[minIndex] );
                            singleGapOutline.lineTo( xs[minIndex] - 3.0F, (float)( ys[minIndex] - getYOffset() ) );
                            singleGapOutline.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                            singleGapOutline.closePath();

                            gapOutlinePath.append( singleGapOutline, false );
                        } else {
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( x2, (float)( ys[minIndex] - getYOffset() ) );
                            singleGapOutline.lineTo( x2, ys[minIndex] );
                            singleGapOutline.lineTo( x1, ys[minIndex] );
                            singleGapOutline.closePath();

                            gapOutlinePath.append( singleGapOutline, false );
                        }

                        areaPath.append( gPath, false );
                        return gPath;
                    }
                    // Normal axis without the lower-bound case: gap face from the left clip vertex
                    // to x3 along the clip edge, plus an outline triangle at upperY.
                    if( !invert ) {
                        GeneralPath singleGap = new GeneralPath();
                        singleGap.moveTo( xs[minIndex], ys[maxIndex] );
                        singleGap.lineTo( (float)( x3 - getXOffset() ), ys[maxIndex] );
                        singleGap.lineTo( x3, (float)( ys[maxIndex] - getYOffset() ) );
                        singleGap.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ) );
                        singleGap.closePath();
                        gapFillPath.append( singleGap, false );

                        GeneralPath upperGapOutline = new GeneralPath();
                        upperGapOutline.moveTo( xs[minIndex], (float)upperY );
                        upperGapOutline.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( upperY - getYOffset() ) );
                        upperGapOutline.lineTo( xs[minIndex], (float)( upperY - getYOffset() ) );
                        upperGapOutline.closePath();

                        gapOutlinePath.append( upperGapOutline, false );
                    }
                } else {
                    // Falling top face: from the corners to the right clip vertex, shifted by the
                    // offsets.
                    gPath.moveTo( x1, y1 );
                    gPath.lineTo( x2, y2 );
                    gPath.lineTo( (float)( xs[maxIndex] + getXOffset() ), ys[maxIndex] );
                    gPath.lineTo( xs[maxIndex], (float)( ys[maxIndex] + getYOffset() ) );
                    gPath.closePath();
                    // This check reads the inverted field, not the invert argument.
                    if( inverted ) {
                        gPath = new GeneralPath();
                        gPath.moveTo( x1, y1 );
                        gPath.lineTo( x2, y2 );
                        gPath.lineTo( (float)( xs[maxIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ) );
                        gPath.lineTo( xs[maxIndex], ys[maxIndex] );
                        gPath.closePath();
                    }
                    // Inverted axis with a top falling from positive to negative: cut at the lower
                    // bound when it is positive, otherwise at zero, and rebuild the face with
                    // createEdgePath.
                    if( inverted && current > 0.0 && previous < 0.0 ) {
                        if( lowerBound > 0.0 ) {
                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        } else {
                            clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                        }
                        clipArea.intersect( new Area( itemShapePath ) );
                        GeneralPath edgePath = createEdgePath( xs[maxIndex], ys[maxIndex], (float)( xs[maxIndex] + getXOffset() ),
                            (float)( ys[maxIndex] - getYOffset() ), rangeAxis.isInverted(), false );
                        // With both bounds positive the edge path is rebuilt and returned
                        // directly.
                        if( lowerBound > 0.0 && upperBound > 0.0 ) {
                            GeneralPath upperEdgePath = createEdgePath( xs[maxIndex], ys[maxIndex],
                                (float)( xs[maxIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ), rangeAxis.isInverted(),
                                false );
                            areaPath.append( upperEdgePath, false );
                            return upperEdgePath;
                        }
                        if( upperBound < 0.0 ) {
                            edgePath = new GeneralPath();
                        }
                        // Ending above the lower bound keeps the edge path; otherwise a gap face
                        // at lowerY from the corner to startEdge is queued with its outline.
                        if( previous > lowerBound ) {
                            gPath = edgePath;
                        } else {
                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );
                            if( computeClipRange( upper, false, invert ) ) {
                                GeneralPath singleGap = new GeneralPath();
                                singleGap.moveTo( x1, (float)lowerY );
                                singleGap.lineTo( x2, (float)( lowerY - getYOffset() ) );
                                singleGap.lineTo( (float)( startEdge + getXOffset() ), (float)( lowerY - getYOffset() ) );
                                singleGap.lineTo( startEdge, (float)lowerY );
                                singleGap.closePath();
                                gPath = edgePath;
                                gapFillPath.append( singleGap, false );
                                GeneralPath singleGapOutline = new GeneralPath();
                                singleGapOutline.moveTo( x1, (float)lowerY );
                                singleGapOutline.lineTo( x2, (float)( lowerY - getYOffset() ) );
                                singleGapOutline.lineTo( x2, (float)lowerY );
                                singleGapOutline.closePath();
                                gapOutlinePath.append( singleGapOutline, false );
                            }
                        }
                        areaPath.append( gPath, false );
                        return gPath;
                    }
                    // Inverted axis with a rising value: the face is returned as built.
                    if( inverted && current > previous ) {
                        areaPath.append( gPath, false );
                        return gPath;
                    }
                    // Axis spanning zero: gap face along the right clip vertex's row out to x3.
                    GeneralPath singleGap = new GeneralPath();
                    if( upperBound > 0.0 && lowerBound < 0.0 ) {
                        singleGap.moveTo( xs[maxIndex], ys[maxIndex] );
                        singleGap.lineTo( x3, ys[maxIndex] );
                        singleGap.lineTo( (float)( x3 - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                        singleGap.lineTo( (float)( xs[maxIndex] - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                    }
                    // Normal axis variants by the signs of the bounds; a later case replaces gPath
                    // or singleGap from an earlier one.
                    if( !invert ) {
                        if( upperBound > 0.0 && lowerBound <= 0.0 ) {
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( x3, ys[maxIndex] );
                            singleGapOutline.lineTo( (float)( x3 - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                            singleGapOutline.lineTo( (float)( x3 - getXOffset() - 3.0 ), ys[maxIndex] );
                            singleGapOutline.closePath();
                            gapOutlinePath.append( singleGapOutline, false );
                            singleGap = new GeneralPath();
                            singleGap.moveTo( x3, ys[maxIndex] );
                            singleGap.lineTo( (float)( x3 - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                            singleGap.lineTo( xs[maxIndex], (float)( ys[maxIndex] + getYOffset() ) );
                            singleGap.lineTo( (float)( xs[maxIndex] + getXOffset() ), ys[maxIndex] );
                        }
                        // Axis with only negative values: the face is dropped and a gap face from
                        // startEdge at the upper cut to x1 is built.
                        if( upperBound < 0.0 && lowerBound < 0.0 ) {
                            gPath = new GeneralPath();
                            singleGap = new GeneralPath();
                            clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );
                            if( computeClipRange( upper, true, invert ) ) {
                                singleGap.moveTo( startEdge, (float)( ys[maxIndex] + getYOffset() ) );
                                singleGap.lineTo( x1, (float)( ys[maxIndex] + getYOffset() ) );
                                singleGap.lineTo( (float)( x1 + getXOffset() ), ys[maxIndex] );
                                singleGap.lineTo( (float)( startEdge + getXOffset() ), ys[maxIndex] );
                                GeneralPath singleGapOutline = new GeneralPath();
                                singleGapOutline.moveTo( startEdge, (float)( ys[maxIndex] + getYOffset() ) );
                                singleGapOutline.lineTo( (float)( startEdge + getXOffset() ), ys[maxIndex] );
                                singleGapOutline.lineTo( startEdge - 3.0F, ys[maxIndex] );
                                singleGapOutline.closePath();
                                gapOutlinePath.append( singleGapOutline, false );
                            }
                        }
                        // Axis with only positive values: endEdge from the upper cut is saved as
                        // upperEdge before the lower cut overwrites it; when the segment ends
                        // below the lower bound the face spans both cuts.
                        if( upperBound > 0.0 && lowerBound > 0.0 ) {
                            clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );
                            computeClipRange( upper, true, invert );
                            float upperEdge = endEdge;
                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );
                            if( computeClipRange( upper, false, invert ) && previous < lowerBound ) {
                                gPath = new GeneralPath();
                                gPath.moveTo( startEdge, (float)lowerY );
                                gPath.lineTo( (float)( startEdge + getXOffset() ), (float)( lowerY - getYOffset() ) );
                                gPath.lineTo( (float)( upperEdge + getXOffset() ), ys[maxIndex] );
                                gPath.lineTo( upperEdge, (float)( ys[maxIndex] + getYOffset() ) );
                                gPath.closePath();
                            }
                            singleGap.moveTo( (float)( upperEdge + getXOffset() ), ys[maxIndex] );
                            singleGap.lineTo( x3, ys[maxIndex] );
                            singleGap.lineTo( (float)( x3 - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                            singleGap.lineTo( upperEdge, (float)( ys[maxIndex] + getYOffset() ) );
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( x3, ys[maxIndex] );
                            singleGapOutline.lineTo( (float)( x3 - getXOffset() - 1.0 ), ys[maxIndex] );
                            singleGapOutline.lineTo( (float)( x3 - getXOffset() - 1.0 ), (float)( ys[maxIndex] + getYOffset() ) );
                            singleGapOutline.closePath();
                            gapOutlinePath.append( singleGapOutline, false );
                        }
                        // Segment falling from positive to negative on an axis spanning zero: the
                        // face is rebuilt from the cut at zero.
                        if( current > 0.0 && previous < 0.0 && upperBound > 0.0 && lowerBound <= 0.0 ) {
                            clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );
                            if( computeClipRange( upper, false, invert ) ) {
                                gPath = createEdgePath( xs[maxIndex], ys[maxIndex], (float)( xs[maxIndex] + getXOffset() ),
                                    (float)( ys[maxIndex] - getYOffset() ), rangeAxis.isInverted(), false );
                            }
                        }
                    }
                    // Same guard against closing an empty path.
                    if( singleGap.getCurrentPoint() != null ) {
                        singleGap.closePath();
                    }
                    gapFillPath.append( singleGap, false );
                }
            } else if( current < previous ) {
                // Bottom side with a rising value: face from the corners to the right clip vertex
                // and its back copy.
                gPath.moveTo( x2, y2 );
                gPath.lineTo( x1, y1 );
                gPath.lineTo( xs[maxIndex], ys[maxIndex] );
                gPath.lineTo( (float)( xs[maxIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ) );
                gPath.closePath();
                // Normal axis with a negative start and positive end: the left clip vertex is used
                // instead.
                if( !inverted && current < 0.0 && previous > 0.0 ) {
                    gPath = new GeneralPath();
                    gPath.moveTo( x2, y2 );
                    gPath.lineTo( x1, y1 );
                    gPath.lineTo( xs[minIndex], ys[minIndex] );
                    gPath.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                    gPath.closePath();
                }
                // Inverted axis with the same crossing: cut at zero with lastPath, rebuild with
                // createEdgePath and append a gap face out to x3.
                if( inverted && current < 0.0 && previous > 0.0 ) {
                    clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                    clipArea.intersect( new Area( lastPath ) );
                    gPath = createEdgePath( xs[maxIndex], ys[maxIndex], (float)( xs[maxIndex] + getXOffset() ),
                        (float)( ys[maxIndex] - getYOffset() ), rangeAxis.isInverted(), false );
                    GeneralPath singleGap = new GeneralPath();
                    singleGap.moveTo( xs[maxIndex], ys[minIndex] );
                    singleGap.lineTo( (float)( xs[maxIndex] + getXOffset() ), (float)( ys[minIndex] - getYOffset() ) );
                    singleGap.lineTo( x3, (float)( ys[minIndex] - getYOffset() ) );
                    singleGap.lineTo( (float)( x3 - getXOffset() ), ys[minIndex] );
                    singleGap.closePath();
                    gPath.append( singleGap, false );
                }
            } else if( inverted && current > 0.0 && previous < 0.0 ) {
                // Inverted axis falling from positive to negative: cut at zero with lastPath,
                // rebuild with createEdgePath and append a gap face.
                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                clipArea.intersect( new Area( lastPath ) );
                gPath = createEdgePath( x1, y1, x2, y2, true, false );
                GeneralPath singleGap = new GeneralPath();
                singleGap.moveTo( xs[minIndex], ys[minIndex] );
                singleGap.lineTo( (float)( xs[minIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ) );
                singleGap.lineTo( x3, (float)( ys[maxIndex] - getYOffset() ) );
                singleGap.lineTo( (float)( x3 - getXOffset() ), ys[minIndex] );
                singleGap.closePath();
                gPath.append( singleGap, false );
            } else {
                // Remaining case: a face at the right clip vertex; a positive-to-negative fall on
                // an axis reaching below zero uses the zero cut instead.
                gPath.moveTo( x1, y1 );
                gPath.lineTo( x2, y2 );
                gPath.lineTo( (float)( xs[maxIndex] + getXOffset() ), ys[maxIndex] );
                gPath.lineTo( xs[maxIndex], (float)( ys[maxIndex] + getYOffset() ) );
                gPath.closePath();
                if( current > 0.0 && previous < 0.0 && lowerBound < 0.0 ) {
                    clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                    clipArea.intersect( new Area( lastPath ) );
                    gPath = createEdgePath( x1, y1, x2, y2, inverted, false );
                } else {
                    gPath = new GeneralPath();
                    gPath.moveTo( x1, y1 );
                    gPath.lineTo( x2, y2 );
                    gPath.lineTo( (float)( xs[maxIndex] + getXOffset() ), (float)( ys[maxIndex] - getYOffset() ) );
                    gPath.lineTo( xs[maxIndex], ys[maxIndex] );
                    gPath.closePath();
                    GeneralPath lowerPath = new GeneralPath();
                    lowerPath.moveTo( x1, y1 );
                    lowerPath.lineTo( x2, y2 );
                    lowerPath.lineTo( xs[maxIndex], ys[maxIndex] );
                    lowerPath.lineTo( (float)( xs[maxIndex] - getXOffset() ), (float)( ys[maxIndex] + getYOffset() ) );
                    lowerPath.closePath();
                }
            }

        } else {
            // get mins and maxs
            float xMin = xs[0];
            // Horizontal layout: leftmost and rightmost x, and the smallest and largest y among
            // the leftmost vertices.
            float xMax = xs[0];
            float yMin = ys[0];
            float yMax = ys[0];

            for( int z = 1; z < 4; z++ ) {
                if( xs[z] < xMin ) {
                    xMin = xs[z];
                }
                if( xs[z] > xMax ) {
                    xMax = xs[z];
                }
            }
            for( int z = 0; z < 4; z++ ) {
                if( xs[z] == xMin ) {
                    if( ys[z] < yMin ) {
                        yMin = ys[z];
                    }
                }
                if( xs[z] == xMin ) {
                    if( ys[z] > yMax ) {
                        yMax = ys[z];
                    }
                }
            }

            if( top ) {

                if( current < previous ) {

                    // Rising top face from the corners to the leftmost clip edge.
                    gPath.moveTo( x1, y1 );
                    gPath.lineTo( x2, y2 );
                    gPath.lineTo( (float)( xMin + getXOffset() ), yMin );
                    gPath.lineTo( xMin, yMax );
                    gPath.closePath();

                    if( !invert ) {

                        // Normal axis with a start below zero and the lower bound: cut at the
                        // lower bound when it is positive, otherwise at zero, and rebuild with
                        // createEdgePath.
                        if( previous > 0.0 && current < 0.0 && current < lowerBound ) {
                            if( lowerBound > 0.0 ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            } else {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                            }

                            clipArea.intersect( new Area( gPath ) );

                            gPath = createEdgePath( xMin, yMax, (float)( xMin + getXOffset() ), yMin, rangeAxis.isInverted(), true );
                        }

                        GeneralPath singleGap = new GeneralPath();

                        // Axis with only negative values: the face is dropped and a gap face
                        // starts at the upper cut's endEdge.
                        if( upperBound < 0.0 && lowerBound < 0.0 ) {

                            gPath = new GeneralPath();

                            clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );

                            if( computeClipRange( upper, true, invert ) ) {

                                GeneralPath singleGapOutline = new GeneralPath();
                                singleGapOutline.moveTo( xMin, endEdge );
                                singleGapOutline.lineTo( (float)( xMin + getXOffset() ), (float)( endEdge - getYOffset() ) );
                                singleGapOutline.lineTo( (float)( xMin + getXOffset() ), endEdge + 3.0F );
                                singleGapOutline.closePath();

                                gapOutlinePath.append( singleGapOutline, false );

                                singleGap.moveTo( xMin, endEdge );
                                singleGap.lineTo( (float)( xMin + getXOffset() ), (float)( endEdge - getYOffset() ) );
                                singleGap.lineTo( (float)( xMin + getXOffset() ), y2 );
                                singleGap.lineTo( xMin, (float)( y2 + getYOffset() ) );
                            }

                        } else {

                            // Otherwise a gap face from the leftmost clip edge to the level given
                            // by x3, with its outline triangle.
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( xMin, (float)( x3 + getYOffset() ) );
                            singleGapOutline.lineTo( (float)( xMin + getXOffset() ), x3 );
                            singleGapOutline.lineTo( (float)( xMin + getXOffset() ), (float)( x3 + getYOffset() ) );
                            singleGapOutline.closePath();

                            gapOutlinePath.append( singleGapOutline, false );

                            singleGap.moveTo( xMin, yMax );
                            singleGap.lineTo( (float)( xMin + getXOffset() ), yMin );
                            singleGap.lineTo( (float)( xMin + getXOffset() ), x3 );
                            singleGap.lineTo( xMin, (float)( x3 + getYOffset() ) );
                        }
                        singleGap.closePath();
                        gapFillPath.append( singleGap, false );
                    }

                    // Inverted axis with a start below zero and the lower bound: the face is
                    // rebuilt from the zero or lower cut and a gap face at lowerY is appended.
                    if( invert && previous > 0.0 && current < 0.0 && current < lowerBound ) {
                        clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        clipArea.intersect( new Area( itemShapePath ) );
                        if( computeClipRange( upper, false, invert ) ) {
                            if( lowerBound > 0.0 ) {
                                clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            } else {
                                clipSegmentAt( 0.0, plot, rangeAxis, dataArea, plotArea );
                            }
                            clipArea.intersect( new Area( gPath ) );
                            GeneralPath edgePath = createEdgePath( xMin, yMax, (float)( xMin + getXOffset() ), yMin,
                                rangeAxis.isInverted(), true );
                            GeneralPath singleGap = new GeneralPath();
                            singleGap.moveTo( (float)lowerY, y1 );
                            singleGap.lineTo( (float)( lowerY + getXOffset() ), (float)( y1 - getYOffset() ) );
                            singleGap.lineTo( (float)( lowerY + getXOffset() ), (float)( endEdge - getYOffset() ) );
                            singleGap.lineTo( (float)lowerY, endEdge );
                            singleGap.closePath();
                            gPath = edgePath;
                            gPath.append( singleGap, false );
                        }
                    }

                } else {

                    // Falling top face from the corners to the leftmost clip edge.
                    gPath.moveTo( x1, y1 );
                    gPath.lineTo( x2, y2 );
                    gPath.lineTo( xMin, yMin );
                    gPath.lineTo( xMin, yMax );
                    gPath.closePath();

                    // Normal axis falling from positive to below the lower bound: the face starts
                    // at the lower cut's endEdge.
                    if( !invert && current > 0.0 && previous < 0.0 && previous < lowerBound ) {
                        clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        clipArea.intersect( new Area( lastPath ) );

                        if( computeClipRange( upper, false, invert ) ) {
                            gPath = new GeneralPath();
                            gPath.moveTo( (float)lowerY, endEdge );
                            gPath.lineTo( (float)( lowerY + getXOffset() ), (float)( endEdge - getYOffset() ) );
                            gPath.lineTo( xMin, yMin );
                            gPath.lineTo( xMin, yMax );
                            gPath.closePath();
                        }
                    }

                    if( !invert ) {

                        GeneralPath singleGap = new GeneralPath();

                        // Axis with only negative values: the face runs from the lower cut to the
                        // upper cut, with a gap face and outline at the upper cut.
                        if( upperBound < 0.0 && lowerBound < 0.0 ) {

                            clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( lastPath ) );

                            boolean didIntersect = computeClipRange( upper, false, invert );

                            GeneralPath edgePath = new GeneralPath();
                            if( didIntersect ) {
                                edgePath.moveTo( (float)lowerY, endEdge );
                                edgePath.lineTo( (float)( lowerY + getXOffset() ), (float)( endEdge - getYOffset() ) );
                            }

                            clipSegmentAt( upperBound, plot, rangeAxis, dataArea, plotArea );
                            clipArea.intersect( new Area( itemShapePath ) );

                            if( computeClipRange( upper, true, invert ) ) {

                                edgePath.lineTo( xMax, (float)( startEdge - getYOffset() ) );
                                edgePath.lineTo( xMin, startEdge );
                                edgePath.closePath();

                                gPath = edgePath;

                                GeneralPath singleGapOutline = new GeneralPath();
                                singleGapOutline.moveTo( xMin, (float)( y2 + getYOffset() ) );
                                singleGapOutline.lineTo( (float)( xMin + getXOffset() ), y2 );
                                singleGapOutline.lineTo( (float)( xMin + getXOffset() ), (float)( y2 + getYOffset() ) );
                                singleGapOutline.closePath();
                                gapOutlinePath.append( singleGapOutline, false );

                                singleGap.moveTo( xMin, startEdge );
                                singleGap.lineTo( (float)( xMin + getXOffset() ), (float)( startEdge - getYOffset() ) );
                                singleGap.lineTo( (float)( xMin + getXOffset() ), y2 );
                                singleGap.lineTo( xMin, (float)( y2 + getYOffset() ) );
                            }

                        } else {

                            // Otherwise a gap face from the leftmost clip edge to the level given
                            // by x3, with its outline triangle.
                            GeneralPath singleGapOutline = new GeneralPath();
                            singleGapOutline.moveTo( xMin, yMax );
                            singleGapOutline.lineTo( (float)( xMin + getXOffset() ), yMax + 3.0F );
                            singleGapOutline.lineTo( (float)( xMin + getXOffset() ), (float)( yMax - getYOffset() ) );
                            singleGapOutline.closePath();

                            gapOutlinePath.append( singleGapOutline, false );

                            singleGap.moveTo( xMin, yMax );
                            singleGap.lineTo( xMin, (float)( x3 + getYOffset() ) );
                            singleGap.lineTo( (float)( xMin + getXOffset() ), x3 );
                            singleGap.lineTo( (float)( xMin + getXOffset() ), (float)( yMax - getYOffset() ) );
                        }
                        singleGap.closePath();
                        gapFillPath.append( singleGap, false );
                    }
                    // Inverted axis falling from positive to below the lower bound: face and gap
                    // face are built at the lower cut.
                    if( invert && current > 0.0 && previous < 0.0 && previous < lowerBound ) {
                        clipSegmentAt( lowerBound, plot, rangeAxis, dataArea, plotArea );
                        clipArea.intersect( new Area( itemShapePath ) );
                        if( computeClipRange( upper, false, invert ) ) {

                            gPath = new GeneralPath();
                            gPath.moveTo( (float)lowerY, startEdge );
                            gPath.lineTo( (float)( lowerY + getXOffset() ), (float)( startEdge - getYOffset() ) );
                            gPath.lineTo( xMax, (float)( yMax - getYOffset() ) );
                            gPath.lineTo( xMin, yMax );
                            gPath.closePath();

                            GeneralPath singleGap = new GeneralPath();
                            singleGap.moveTo( (float)lowerY, y1 );
                            singleGap.lineTo( (float)( lowerY + getXOffset() ), (float)( y1 - getYOffset() ) );
                            singleGap.lineTo( (float)( lowerY + getXOffset() ), (float)( startEdge - getYOffset() ) );
                            singleGap.lineTo( (float)lowerY, startEdge );
                            singleGap.closePath();
                            gPath.append( singleGap, false );
                        }
                    }
                }
            }
        }
        // Every path that reaches the end is also recorded in areaPath before it is returned.
        areaPath.append( gPath, false );
        return gPath;
    }


    /**
     * Creates the clip area at the passed value of the range axis.
     *
     * @param value the value of the clip boundary
     * @param plot the plot
     * @param rangeAxis the range axis
     * @param dataArea the data area
     * @param plotArea the plot area
     */
    private void clipSegmentAt( final double value, final CategoryPlot plot, final ValueAxis rangeAxis, final Rectangle2D dataArea,
            final Rectangle2D plotArea ) {

        // Builds a skewed strip along the bound through the plot's depth. Polygon stores ints, so
        // coordinates are truncated, for example 100.7 becomes 100.
        Polygon tmpPoly = new Polygon();

        PlotOrientation orientation = plot.getOrientation();
        if( orientation == PlotOrientation.HORIZONTAL ) {

            // Horizontal: a vertical edge at the value from plot bottom to top, and its copy
            // shifted right by xOffset and up by yOffset.
            float x = (float)rangeAxis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            float y = (float)plotArea.getMaxY();

            tmpPoly.addPoint( (int)x, (int)y );
            tmpPoly.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)( x + getXOffset() ), (int)( plotArea.getMinY() - getYOffset() ) );
            tmpPoly.addPoint( (int)x, (int)plotArea.getMinY() );

        } else if( orientation == PlotOrientation.VERTICAL ) {

            // Vertical: a horizontal edge at the value from the left of the data area to the right
            // of the plot area, and its copy shifted right and up the same way.
            float y = (float)rangeAxis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            float x = (float)dataArea.getX();

            tmpPoly.addPoint( (int)x, (int)y );

            tmpPoly.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)( plotArea.getMaxX() + getXOffset() ), (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)plotArea.getMaxX(), (int)y );

        }
        // Replaces the previous clipArea; callers intersect it with a shape next.
        clipArea = new Area( tmpPoly );
    }


    /**
     * Creates the inverse clip area at the passed value of the range axis.
     *
     * @param value the value of the clip boundary
     * @param plot the plot
     * @param rangeAxis the range axis
     * @param dataArea the data area
     * @param plotArea the plot area
     */
    private void setInverseClipAt( final double value, final CategoryPlot plot, final ValueAxis rangeAxis, final Rectangle2D dataArea,
            final Rectangle2D plotArea ) {

        // Same strip as clipSegmentAt, except that in vertical plots the left end rises straight
        // up by yOffset instead of diagonally.
        Polygon tmpPoly = new Polygon();

        PlotOrientation orientation = plot.getOrientation();

        if( orientation == PlotOrientation.HORIZONTAL ) {

            float x = (float)rangeAxis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            float y = (float)plotArea.getMaxY();

            tmpPoly.addPoint( (int)x, (int)y );
            tmpPoly.addPoint( (int)( x + getXOffset() ), (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)( x + getXOffset() ), (int)( plotArea.getMinY() - getYOffset() ) );
            tmpPoly.addPoint( (int)x, (int)plotArea.getMinY() );

        } else if( orientation == PlotOrientation.VERTICAL ) {

            float y = (float)rangeAxis.valueToJava2D( value, plotArea, plot.getRangeAxisEdge() );
            float x = (float)dataArea.getX();

            tmpPoly.addPoint( (int)x, (int)y );

            tmpPoly.addPoint( (int)x, (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)( plotArea.getMaxX() + getXOffset() ), (int)( y - getYOffset() ) );
            tmpPoly.addPoint( (int)plotArea.getMaxX(), (int)y );

        }
        // Stored in its own field, so a later clipSegmentAt call does not replace it.
        inverseClipArea = new Area( tmpPoly );
    }


    /**
     * Calculates startEdge and endEdge from the current clip area.
     *
     * @return false, if the clip area is empty
     */
    private boolean computeClipRange( boolean upper, boolean top, boolean invert ) {

        // Empty overlap: false, and startEdge and endEdge keep their earlier values.
        if( clipArea.isEmpty() ) {
            return false;
        }

        // collect the first four vertices of the clip area
        float[] xs, ys;
        xs = new float[4];
        ys = new float[4];
        int i = 0;
        float[] coords = new float[6];

        PathIterator iter = clipArea.getPathIterator( null );

        while( !iter.isDone() ) {
            switch( iter.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    xs[i] = coords[0];
                    ys[i] = coords[1];
                    break;
                default:
                    break;
            }
            iter.next();
            i++;
            if( i == 4 ) {
                break;
            }
        }

        int foundIndex = 0;
        int secondIndex = 0;

        // Vertical layout: the first vertex after vertex 0 with a larger y; on an inverted axis
        // for a non-top cut, vertices with a y below the truncated lowerY are skipped.
        if( !upper ) {
            // get index of a vertex with a greater y value
            for( int z = 1; z < 4; z++ ) {

                if( top || (!invert) ) {
                    if( ys[z] > ys[foundIndex] ) {
                        foundIndex = z;
                        break;
                    }
                } else if( invert && (ys[z] < (int)lowerY) ) {
                    continue;
                } else if( ys[z] > ys[foundIndex] ) {
                    foundIndex = z;
                    break;
                }
            }
            // startEdge takes the found vertex's x and endEdge its partner's at the same y, or the
            // found vertex again when the partner lies left. Example: (50, 100), (10, 120), (50,
            // 120), (10, 100) give foundIndex 1 and partner 2, so startEdge 10 and endEdge 50.
            for( int z = 0; z < 4; z++ ) {
                if( z != foundIndex ) {
                    if( ys[z] == ys[foundIndex] ) {
                        secondIndex = z;
                        if( xs[foundIndex] > xs[secondIndex] ) {
                            secondIndex = foundIndex;
                        }
                        break;
                    }
                }
            }
            // All four combinations of invert and top assign the same values.
            if( invert ) {

                if( top ) {

                    startEdge = (float)xs[foundIndex];
                    endEdge = (float)xs[secondIndex];

                } else {
                    startEdge = (float)xs[foundIndex];
                    endEdge = (float)xs[secondIndex];
                }
            } else {

                if( top ) {

                    startEdge = (float)xs[foundIndex];
                    endEdge = (float)xs[secondIndex];

                } else {
                    startEdge = (float)xs[foundIndex];
                    endEdge = (float)xs[secondIndex];
                }

            }

        } else {

            // Horizontal layout: startEdge and endEdge are the smallest and largest y among the
            // leftmost vertices, each seeded with the first vertex's y.
            float xMin = xs[0];
            float yMin = ys[0];
            float yMax = ys[0];

            for( int z = 1; z < 4; z++ ) {
                if( xs[z] < xMin ) {
                    xMin = xs[z];
                }
            }
            for( int z = 0; z < 4; z++ ) {
                if( xs[z] == xMin ) {
                    if( ys[z] < yMin ) {
                        yMin = ys[z];
                    }
                }
                if( xs[z] == xMin ) {
                    if( ys[z] > yMax ) {
                        yMax = ys[z];
                    }
                }
            }
            if( invert ) {

                if( top ) {

                    startEdge = yMin;
                    endEdge = yMax;

                } else {

                    startEdge = yMin;
                    endEdge = yMax;

                }
            } else {

                if( top ) {

                    startEdge = yMin;
                    endEdge = yMax;

                } else {

                    startEdge = yMin;
                    endEdge = yMax;

                }
            }
        }
        return true;
    }


    /**
     * Draws a range marker for the plot.
     *
     * @param g2 the graphics device.
     * @param plot the plot.
     * @param axis the axis.
     * @param marker the marker.
     * @param dataArea the data area.
     */
    @Override
    public void drawRangeMarker( final Graphics2D g2, final CategoryPlot plot, final ValueAxis axis, final Marker marker,
            final Rectangle2D dataArea ) {

        // Writes inverted, upperBound, lowerBound, lowerY and upperY, the same fields drawItem
        // reads.
        inverted = axis.isInverted();
        if( marker instanceof ValueMarker ) {

            ValueMarker vm = ( ValueMarker )marker;
            double markerValue = vm.getValue();

            // On a normal axis markers outside the range are skipped; on an inverted axis they are
            // drawn with their position limited at lowerY on one side.
            if( !axis.getRange().contains( markerValue ) && !inverted ) {
                return;
            }

            // Same shrunken area as drawItem, so the marker lines up with the bands.
            Rectangle2D plotArea = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth()
                    - getXOffset(), dataArea.getHeight() - getYOffset() );

            upperBound = axis.getUpperBound();
            lowerBound = axis.getLowerBound();
            lowerY = axis.valueToJava2D( lowerBound, plotArea, plot.getRangeAxisEdge() );
            upperY = axis.valueToJava2D( upperBound, plotArea, plot.getRangeAxisEdge() );

            GeneralPath marker3D = null;

            PlotOrientation orientation = plot.getOrientation();
            if( orientation == PlotOrientation.HORIZONTAL ) {
                // Horizontal plot: a band at the marker value from plot bottom to top, skewed back
                // by the offsets.
                float x = (float)axis.valueToJava2D( markerValue, plotArea, plot.getRangeAxisEdge() );
                if( inverted && x > (float)lowerY ) {
                    x = (float)lowerY;
                }
                float maxY = (float)plotArea.getMaxY();

                marker3D = new GeneralPath();
                marker3D.moveTo( x, maxY );
                marker3D.lineTo( (float)( x + getXOffset() ), maxY - (float)getYOffset() );
                marker3D.lineTo( (float)( x + getXOffset() ), (float)( plotArea.getMinY() - getYOffset() ) );
                marker3D.lineTo( x, (float)plotArea.getMinY() );
                marker3D.closePath();

            } else if( orientation == PlotOrientation.VERTICAL ) {

                // Vertical plot: a band at the marker value from the data area's left edge to the
                // plot's right edge, skewed back by the offsets.
                float y = (float)axis.valueToJava2D( markerValue, plotArea, plot.getRangeAxisEdge() );
                if( inverted && y < (float)lowerY ) {
                    y = (float)lowerY;
                }
                float x = (float)dataArea.getX();

                marker3D = new GeneralPath();
                marker3D.moveTo( x, y );
                marker3D.lineTo( x + (float)xOffset, y - (float)yOffset );
                marker3D.lineTo( (float)( plotArea.getMaxX() + xOffset ), y - (float)yOffset );
                marker3D.lineTo( (float)plotArea.getMaxX(), y );
                marker3D.closePath();
            }

            // Filled with the marker paint, then outlined with the marker outline paint.
            g2.setPaint( marker.getPaint() );
            g2.fill( marker3D );

            g2.setPaint( marker.getOutlinePaint() );
            g2.draw( marker3D );

            // now draw the label...
            String label = marker.getLabel();
            RectangleAnchor anchor = marker.getLabelAnchor();
            if( label != null ) {
                g2.setFont( marker.getLabelFont() );
                g2.setPaint( marker.getLabelPaint() );

                Point2D coordinates = calculateRangeMarkerTextAnchorPoint( g2, orientation, dataArea, marker3D.getBounds2D(),
                    marker.getLabelOffset(), LengthAdjustmentType.EXPAND, anchor );
                TextUtilities.drawAlignedString( label, g2, (float)coordinates.getX(), (float)coordinates.getY(),
                    marker.getLabelTextAnchor() );
            }
        } else {
            // Markers other than ValueMarker are drawn by the superclass.
            super.drawRangeMarker( g2, plot, axis, marker, dataArea );

        }
    }


    /**
     * Returns the x-offset.
     *
     * @return the x-offset.
     */
    public double getXOffset() {

        // Horizontal depth of the 3D effect; the shrunken plot area and every skewed shape use it.
        return this.xOffset;
    }


    /**
     * Returns the y-offset.
     *
     * @return the y-offset.
     */
    public double getYOffset() {

        // Vertical depth of the 3D effect, used with the x-offset for every skewed shape.
        return this.yOffset;
    }


    /**
     * Returns the paint used for the background of the 3D effect.
     *
     * @return the paint - light gray by default.
     */
    public Paint getBasePaint() {

        // Fallback fill for the walls in drawBackground and the fill beyond the lower bound on
        // inverted axes.
        return this.basePaint;
    }


    /**
     * Returns the paint used for the side of the 3D effect.
     * <p>
     * If this is <code>null</code>, then the base paint will be used.
     *
     * @return the paint (possibly <code>null</code>).
     */
    public Paint getSidePaint() {

        return this.sidePaint;
    }


    /**
     * Sets the paint for the sides and notifies registered listeners that the
     * renderer has been modified.
     *
     * @param paint the new paint (<code>null</code> allowed).
     */
    public void setSidePaint( final Paint paint ) {

        // A null paint makes drawBackground fall back to the base paint for the left wall;
        // listeners are notified so the chart redraws.
        this.sidePaint = paint;
        notifyListeners( new RendererChangeEvent( this ) );
    }


    /**
     * Returns the paint used for the top of the 3D effect.
     * <p>
     * If this is <code>null</code>, then the base paint will be used.
     *
     * @return the paint (possibly <code>null</code>).
     */
    public Paint getTopPaint() {

        return this.topPaint;
    }


    /**
     * Sets the paint for the top and notifies registered listeners that the
     * renderer has been modified.
     *
     * @param paint the new paint (<code>null</code> allowed).
     */
    public void setTopPaint( final Paint paint ) {

        // Fills the floor parallelogram in drawBackground; null falls back to the base paint, and
        // listeners are notified so the chart redraws.
        this.topPaint = paint;
        notifyListeners( new RendererChangeEvent( this ) );
    }
}
