/*
 * Renders a category dataset as a 3D chart inside a JFreeChart plot, drawing through a Graphics3D
 * wrapper whose current graphics and paint are shared by every drawing step. draw rejects small
 * areas and empty data, trims insets, paints the background and clips; draw3D then fits the scene,
 * draws walls, floor, grid and axes, and finally the data items with the painter chosen by the
 * chart style. Series colors are cached in a map that is filled on first use and cleared whenever
 * the drawing supplier changes. divisionsCount and stepWidth are mutually exclusive settings, and
 * the range is computed from the dataset on first request unless one was set.
 */
package com.inet.chart3d;

import com.inet.chart3d.axis.AbstractAxis;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import com.inet.chart3d.geom.ViewParams;
import com.inet.chart3d.painter.AreaPainter;
import com.inet.chart3d.painter.ChartPainterFactory;
import com.inet.chart3d.painter.ItemPainter;
import com.inet.chart3d.painter.Painter;
import com.inet.chart3d.painter.PainterUtils;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.jfree.ChartDrawingSupplier;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Plot3D extends Plot {

    /**
     * Drawing context reused across draws; draw3D hands it the current Graphics2D before anything
     * is drawn.
     */
    private Graphics3D g3;

    /**
     * Keyed by the axis type, so at most one axis per type is kept.
     */
    private Hashtable<Integer, AbstractAxis> axes;
    /**
     * Keys are String.valueOf of a series or value index, with "-1" used for the summary paint.
     */
    private Hashtable<String, Paint> paints;

    private boolean gridLinesVisible;
    private Paint gridLinesPaint;
    private Paint wallPaint;
    private Paint floorPaint;
    private Paint rowAxisPaint;
    private Paint columnAxisPaint;
    private Paint summaryAxisPaint;
    private boolean drawOutline;

    private boolean colorByRows;

    /**
     * Either null or a DatasetDelegator wrapping the caller's dataset; the row and column
     * inversion methods cast to that type.
     */
    private CategoryDataset dataset;

    private boolean summaryValuesVisible;
    private boolean summaryValuesLabelsVisible;
    private Font summaryValuesFont;
    private Paint summaryValuesPaint;
    private NumberFormat summaryValuesFormatter;

    private ChartStyle chartStyle;

    /**
     * Summary value range; drawWalls and drawFloorByNull read this field directly, so it must have
     * been set by setRange or getRange before drawing.
     */
    private Range range;

    private boolean autoSummaryAxisFormatting;
    private Integer divisionsCount;
    private Double stepWidth;

    /**
     * Flips the height of the zero plane drawn by drawFloorByNull; separate from row and column
     * inversion of the dataset.
     */
    private boolean inverted;

    /**
     * Creates a new instance of Plot3D
     */
    public Plot3D() {
        this(null);
    }

    /**
     * Creates a new instance of Plot3D
     * 
     * @param dataset
     */
    public Plot3D(CategoryDataset dataset) {
        setDataset(dataset);

        g3 = new Graphics3D();

        axes = new Hashtable<Integer, AbstractAxis>();
        // Must exist before the setDrawingSupplier call below, because the override clears this
        // map.
        paints = new Hashtable<String, Paint>();

        gridLinesVisible = true;
        gridLinesPaint = Color.LIGHT_GRAY;
        floorPaint = new Color(180, 180, 180);
        wallPaint = new Color(230, 230, 230);
        rowAxisPaint = new Color(221, 221, 221);
        columnAxisPaint = new Color(221, 221, 221);
        summaryAxisPaint = new Color(221, 221, 221);
        drawOutline = false;

        colorByRows = true;

        summaryValuesVisible = false;
        summaryValuesLabelsVisible = false;
        summaryValuesFont = AbstractAxis.DEFAULT_TICK_LABELS_FONT;
        summaryValuesPaint = Color.BLACK;
        // The "#" pattern prints summary values as whole numbers, e.g. 12.6 becomes "13".
        summaryValuesFormatter = new DecimalFormat("#");

        chartStyle = ChartStyle.DEFAULT_STYLE;

        autoSummaryAxisFormatting = true;

        inverted = false;

        setDrawingSupplier(new ChartDrawingSupplier());
    }

    /**
     * Sets the view parameters.
     * 
     * @param viewParams
     */
    public void setViewParams(ViewParams viewParams) {
        g3.setViewParams(viewParams);
    }

    public ViewParams getViewParams() {
        return g3.getViewParams();
    }

    /**
     * Draws the plot on a Java 2D graphics device (such as the screen or a
     * printer).
     * 
     * @param graphics
     *          the graphics device.
     * @param area
     *          the area within which the plot (including axis labels) should be
     *          drawn.
     * @param point
     *          the anchor point (<code>null</code> permitted).
     * @param state
     *          the state from the parent plot, if there is one (<code>null</code>
     *          permitted).
     * @param info
     *          collects chart drawing information (<code>null</code> permitted).
     */
    @Override
    public void draw(Graphics2D graphics, Rectangle2D area, Point2D point, PlotState state, PlotRenderingInfo info) {
        // If the plot is too small, just return ...

        boolean b2 = area.getWidth() <= 100.0;
        // An area of 100 units or less in either direction draws nothing at all; an empty or null
        // dataset draws only the no-data message.
        boolean b3 = area.getHeight() <= 100.0;
        boolean b4 = DatasetUtilities.isEmptyOrNull(this.getDataset());
        if (b2 || b3 || b4) {
            if (b4) {
                drawNoDataMessage(graphics, area);
            }
            return;
        }

        graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        // adjust for insets...
        getInsets().trim(area);
      
        drawBackground(graphics, area);

        // draw3D changes the clip, composite and transform, so all three are saved here and
        // restored after drawing.
        Shape saveClip = graphics.getClip();
        Composite saveComposite = graphics.getComposite();
        AffineTransform saveTransform = graphics.getTransform();
        graphics.clip(area);

        draw3D(graphics, area);
        
      
        graphics.setClip(saveClip);
        graphics.setComposite(saveComposite);
        graphics.setTransform(saveTransform);
    }

    protected void draw3D(Graphics2D graphics, Rectangle2D area) {
        g3.setGraphics(graphics);
        g3.setPaint(Color.BLACK);

        // The info keeps the untrimmed area as the plot area; the scene area is added once scene
        // insets are known.
        PlotInfo info = new PlotInfo(this, area);

        // Cloned because trim modifies the rectangle in place and the original area must stay
        // unchanged in the info.
        Rectangle2D plotArea = (Rectangle2D) area.clone();
        Utils3D.getSceneInsets(g3, info).trim(plotArea);
        info.setSceneArea(plotArea);
        // The returned offset is undone by translating by its negative after all drawing is done.
        Point2D offset = Utils3D.normalize(g3, info);

        drawWalls(info);
        drawAxes(info);
        // Set only after walls and axes, so the foreground alpha applies to the data items alone.
        g3.getGraphics().setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));
        drawPlot(info);
        g3.getGraphics().translate(-offset.getX(), -offset.getY());
    }

    /**
     * Uses the corners in Utils3D.POINTS: 0 to 3 form the floor, 4 to 6 the top edges of the two
     * back walls. The scene height spans 2 units, so a value is placed at 2 * (value - min) / (max
     * - min).
     */
    protected void drawWalls(PlotInfo info) {
        Point3D[] points = Utils3D.POINTS;
        Polygon3D floor = new Polygon3D(new Point3D[] {
            points[0], points[1], points[2], points[3]
        });
        Polygon3D xzWall = new Polygon3D(new Point3D[] {
            points[0], points[4], points[5], points[1]
        });
        Polygon3D yzWall = new Polygon3D(new Point3D[] {
            points[1], points[5], points[6], points[2]
        });
        Paint oldPaint = g3.getPaint();
        //draw walls
        if (getWallPaint() != null) {
            g3.setPaint(getWallPaint());
            g3.fillPolygon(xzWall);
            g3.fillPolygon(yzWall);
        }
        //draw floor
        if (getFloorPaint() != null) {
            g3.setPaint(getFloorPaint());
            g3.fillPolygon(floor);
            // Only runs when a floor paint is set, so the zero plane is skipped together with the
            // floor.
            drawFloorByNull();
        }
        //draw axes
        if (getRowAxisPaint() != null) {
            g3.setPaint(getRowAxisPaint());
            g3.drawLine(points[0], points[3]);
            g3.drawLine(points[1], points[2]);
        }
        if (getColumnAxisPaint() != null) {
            g3.setPaint(getColumnAxisPaint());
            g3.drawLine(points[0], points[1]);
            g3.drawLine(points[3], points[2]);
        }
        if (getSummaryAxisPaint() != null) {
            g3.setPaint(getSummaryAxisPaint());
            g3.drawLine(points[0], points[4]);
            g3.drawLine(points[1], points[5]);
            g3.drawLine(points[2], points[6]);

            g3.drawLine(points[4], points[5]);
            g3.drawLine(points[5], points[6]);
        }
        //draw grid
        if (isGridLinesVisible() && getGridLinesPaint() != null) {
            //draw the grid by step width
            if (stepWidth != null && stepWidth > 0.0) {
                g3.setPaint(getGridLinesPaint());
                double min = range.getLowerBound();
                double max = range.getUpperBound();
                double step = stepWidth.doubleValue();
                for (int i = 1; true; i++) {
                    //beyond the range
                    if (min + i * step >= max) {
                        break;
                    }
                    //draw
                    double offset = 2 / (max - min) * step;
                    offset = offset * i;
                    Point3D p1 = points[0].moveY(offset);
                    Point3D p2 = points[1].moveY(offset);
                    Point3D p3 = points[2].moveY(offset);
                    g3.drawLine(p1, p2);
                    g3.drawLine(p2, p3);
                }
                g3.setPaint(oldPaint);
                // Paint is already restored just above, so returning here skips only the
                // division-count branch.
                return;
            }

            //draw the grid by division count
            int divisionCount = Utils3D.computeCommonSummaryNoOverlapKeyCount(g3, info.getPlot());
            if (divisionCount > 1) {
                g3.setPaint(getGridLinesPaint());
                double step = 2.0 / divisionCount;

                for (int i = 1; i < divisionCount; i++) {
                    Point3D p1 = points[0].moveY(step * i);
                    Point3D p2 = points[1].moveY(step * i);
                    Point3D p3 = points[2].moveY(step * i);
                    g3.drawLine(p1, p2);
                    g3.drawLine(p2, p3);
                }
            }
        }
        g3.setPaint(oldPaint);
    }
    
    /**
     * Draws a half-transparent plane at value zero, only for item-painter styles and only when the
     * range strictly contains zero.
     */
    private void drawFloorByNull(){
       //AreaPainter will not paint the plane of null = 0
        if (!(ChartPainterFactory.getChartPainter(getChartStyle()) instanceof ItemPainter)){
            return;
        }
        
        final double lowerBound = range.getLowerBound();
        final double upperBound = range.getUpperBound();
        
        // True only for lowerBound < 0 < upperBound. Example: range -50 to 150 gives offset 2 * 50
        // / 200 = 0.5; when inverted the plane moves to 2 - 0.5 = 1.5.
        if(!(lowerBound >= 0) && !(upperBound <= 0)){
            double offset = 2 * Math.abs(lowerBound) / (upperBound - lowerBound);
            if(isInverted()){
                offset = 2 - offset;
            }
            Point3D[] points = Utils3D.POINTS;
            Polygon3D floor = new Polygon3D(new Point3D[] {
                points[0].moveY(offset), points[1].moveY(offset), points[2].moveY(offset), points[3].moveY(offset)
            });
            // Leaves this paint set on g3; drawWalls restores the old paint when it finishes.
            g3.setPaint(new Color(200, 200, 200, 128));
            g3.fillPolygon(floor);
 
        }
    }

    protected void drawAxes(PlotInfo info) {
        // Hashtable iteration order is not defined, so axes may be drawn in any order.
        Iterator axes = getAxes();
        while (axes.hasNext()) {
            ((AbstractAxis) axes.next()).draw(g3, info);
        }
    }

    protected void drawPlot(PlotInfo info) {
        Plot3D plot = info.getPlot();
        // The painter type decides which sorted space list is drawn; a painter that is neither an
        // ItemPainter nor an AreaPainter draws no data.
        Painter painter = ChartPainterFactory.getChartPainter(plot.getChartStyle());

        boolean drawSummaryValues = isSummaryValuesVisible();
        boolean drawSummaryValuesLabels = isSummaryValuesLabelsVisible();
        if (painter instanceof ItemPainter) {
            // Spaces come in the factory's sorted order, and each summary value is drawn right
            // after its space, so later spaces can paint over earlier labels.
            List spaceList = ChartPainterFactory.getSortedSpaceList(g3, plot);
            for (int i = 0; i < spaceList.size(); i++) {
                Space3D space = (Space3D) spaceList.get(i);
                ((ItemPainter) painter).draw(space, g3, info);
                if (drawSummaryValues || drawSummaryValuesLabels) {
                    PainterUtils.drawSummaryValue(space, g3, info, drawSummaryValues, drawSummaryValuesLabels);
                }
            }
        }
        else if (painter instanceof AreaPainter) {
            // Area charts draw composite spaces and never draw summary values.
            List spaceList = ChartPainterFactory.getSortedCompositeSpaceList(g3, plot);
            for (int i = 0; i < spaceList.size(); i++) {
                CompositeSpace3D space = (CompositeSpace3D) spaceList.get(i);
                ((AreaPainter) painter).draw(space, g3, info);
            }
        }
    }

    /**
     * Sets the dataset for the plot.
     * 
     * @param dataset
     */
    public void setDataset(CategoryDataset dataset) {
        // Wrapping in DatasetDelegator is what lets the row and column inversion methods cast the
        // dataset.
        this.dataset = dataset == null ? null : new DatasetDelegator(dataset);
    }

    @Override
    public void setDrawingSupplier(DrawingSupplier supplier) {
        super.setDrawingSupplier(supplier);
        // Clearing forces getPaint to rebuild its color table from the new supplier.
        paints.clear();
    }

    public CategoryDataset getDataset() {
        return dataset;
    }

    /**
     * Returns the paint to be used for a specific series, value.
     * 
     * @param series
     *          the series' index
     * @param value
     *          the value index
     * @return the paint
     */
    public Paint getPaint(int series, int value) {
        // Requires the drawing supplier to be a ChartDrawingSupplier. The table is sized by
        // max(rows, columns) so both coloring modes find a color, e.g. 3 rows and 5 columns fill
        // keys "0" to "4".
        if (paints.isEmpty() && dataset != null) {
            //default paints are preconfigured
            int count = Math.max(dataset.getRowCount(), dataset.getColumnCount());

            ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) getDrawingSupplier();

            //for series
            for (int i = 0; i < count; i++) {
                String key = String.valueOf(i);
                Paint paint = drawingSupplier.getNextPaint();
                paints.put(key, paint);
            }

            //for summary
            String seriesName = String.valueOf(-1);
            int sequenceLength = drawingSupplier.getPaintSequenceLength();
            // When the supplier's sequence is no longer than the count, the summary reuses the
            // paint at index sequenceLength - 1, e.g. length 5 and count 5 reuse key "4";
            // otherwise it takes the next paint.
            if (sequenceLength <= count) {
                paints.put(seriesName, paints.get(String.valueOf(sequenceLength - 1)));
            }
            else {
                paints.put(seriesName, drawingSupplier.getNextPaint());
            }
        }

        // Coloring by rows picks the color by series index, otherwise by value index.
        int id = isColorByRows() ? series : value;
        String key = String.valueOf(id);
        Paint paint = paints.get(key);

        // Indices outside the preloaded table, or any index when no dataset is set, get the
        // supplier's next paint, which is cached so the same index keeps its color.
        if (paint == null) {
            //user-series without color
            paint = getDrawingSupplier().getNextPaint();
            paints.put(key, paint);
        }
        return paint;
    }

    /**
     * Asks the supplier for its next outline paint on each call instead of returning a stored
     * value.
     */
    public Paint getOutlinePaint() {
        return this.getDrawingSupplier().getNextOutlinePaint();
    }

    public Stroke getOutlineStroke() {
        return getDrawingSupplier().getNextOutlineStroke();
    }

    public void setChartStyle(ChartStyle chartStyle) {
        this.chartStyle = chartStyle;
    }

    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    public void setAxis(AbstractAxis axis) {
        // The axis gets its back-reference before being stored, and replaces any axis of the same
        // type.
        axis.setPlot(this);
        axes.put(axis.getType(), axis);
    }

    public AbstractAxis getAxis(Integer axisType) {
        return axes.get(axisType);
    }

    public void removeAxis(Integer axisType) {
        axes.remove(axisType);
    }

    public Iterator getAxes() {
        return axes.values().iterator();
    }

    public void setGridLinesVisible(boolean gridLinesVisible) {
        this.gridLinesVisible = gridLinesVisible;
    }

    public boolean isGridLinesVisible() {
        return gridLinesVisible;
    }

    public boolean isSummaryValuesVisible() {
        return summaryValuesVisible;
    }

    public void setSummaryValuesVisible(boolean summaryValuesVisible) {
        this.summaryValuesVisible = summaryValuesVisible;
    }

    public boolean isSummaryValuesLabelsVisible() {
        return summaryValuesLabelsVisible;
    }

    public void setSummaryValuesLabelsVisible(boolean summaryValuesLabelsVisible) {
        this.summaryValuesLabelsVisible = summaryValuesLabelsVisible;
    }

    public Font getSummaryValuesFont() {
        return summaryValuesFont;
    }

    public void setSummaryValuesFont(Font summaryValuesFont) {
        this.summaryValuesFont = summaryValuesFont;
    }

    public Paint getSummaryValuesPaint() {
        return summaryValuesPaint;
    }

    public void setSummaryValuesPaint(Paint summaryValuesPaint) {
        this.summaryValuesPaint = summaryValuesPaint;
    }

    public NumberFormat getSummaryValuesFormatter() {
        return summaryValuesFormatter;
    }

    public void setSummaryValuesFormatter(NumberFormat summaryValuesFormatter) {
        this.summaryValuesFormatter = summaryValuesFormatter;
    }

    public boolean isColorByRows() {
        return colorByRows;
    }

    public void setColorByRows(boolean colorByRows) {
        this.colorByRows = colorByRows;
    }

    public Paint getGridLinesPaint() {
        return gridLinesPaint;
    }

    public void setGridLinesPaint(Paint gridLinesPaint) {
        this.gridLinesPaint = gridLinesPaint;
    }

    public Paint getWallPaint() {
        return wallPaint;
    }

    public void setWallPaint(Paint wallPaint) {
        this.wallPaint = wallPaint;
    }

    public Paint getFloorPaint() {
        return floorPaint;
    }

    public void setFloorPaint(Paint floorPaint) {
        this.floorPaint = floorPaint;
    }

    public Paint getRowAxisPaint() {
        return rowAxisPaint;
    }

    public void setRowAxisPaint(Paint rowAxisPaint) {
        this.rowAxisPaint = rowAxisPaint;
    }

    public Paint getColumnAxisPaint() {
        return columnAxisPaint;
    }

    public void setColumnAxisPaint(Paint columnAxisPaint) {
        this.columnAxisPaint = columnAxisPaint;
    }

    public Paint getSummaryAxisPaint() {
        return summaryAxisPaint;
    }

    public boolean isDrawOutline() {
        return drawOutline;
    }

    public void setDrawOutline(boolean drawOutline) {
        this.drawOutline = drawOutline;
    }

    public void setSummaryAxisPaint(Paint summaryAxisPaint) {
        this.summaryAxisPaint = summaryAxisPaint;
    }

    public org.jfree.data.Range getRange() {
        // Computed from the dataset once and then kept until setRange replaces it; stays null
        // while neither a range nor a dataset is set.
        if (range == null && dataset != null) {
            range = Utils3D.computeDefaultRange(dataset);
        }
        return range;
    }

    public void setRange(org.jfree.data.Range range) {
        this.range = range;
    }

    public boolean isAutoSummaryAxisFormatting() {
        return autoSummaryAxisFormatting;
    }

    public void setAutoSummaryAxisFormatting(boolean autoSummaryAxisFormatting) {
        this.autoSummaryAxisFormatting = autoSummaryAxisFormatting;
    }

    /**
     * Set the division count. A non-null value resets the step width.
     * 
     * @param divisionCount
     *          The count of the divisions.
     */
    public void setDivisionsCount(Integer divisionCount) {
        // Setting a count clears the step width; passing null leaves the step width as it is.
        divisionsCount = divisionCount;
        if (divisionsCount != null) {
            stepWidth = null;
        }
    }

    public Integer getDivisionsCount() {
        return divisionsCount;
    }

    public Double getStepWidth() {
        return stepWidth;
    }

    public void setStepWidth(Double stepWidth) {
        // Setting a step width clears the division count; passing null leaves the count as it is.
        this.stepWidth = stepWidth;
        if (stepWidth != null) {
            divisionsCount = null;
        }
    }

    public void setRowInverted(boolean inverted) {
        ((DatasetDelegator) getDataset()).setRowInverted(inverted);
    }

    public boolean isRowInverted() {
        return ((DatasetDelegator) getDataset()).isRowInverted();
    }

    public void setColumnInverted(boolean inverted) {
        ((DatasetDelegator) getDataset()).setColumnInverted(inverted);
    }

    public boolean isColumnInverted() {
        return ((DatasetDelegator) getDataset()).isColumnInverted();
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public String getPlotType() {
        // Fixed type name returned for every instance.
        return "Plot3D";
    }

}
