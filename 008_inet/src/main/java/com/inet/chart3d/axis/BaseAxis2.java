package com.inet.chart3d.axis;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Line2D;

/**
 * Base functionality of all axes.
 */
public abstract class BaseAxis2 {

    /**
     * Title font; every new axis starts with it, and changing it here changes the default for all
     * axes.
     */
    public static final Font LARGE_FONT = new Font("SansSerif", Font.PLAIN, 16);

    /**
     * Tick label font; every new axis starts with it.
     */
    public static final Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 14);

    public static final Paint DEFAULT_PAINT = Color.black;

    /**
     * Type constants are compared with ==, so a type only matches when it is one of these exact
     * instances; an Integer with the same value made elsewhere may not match.
     */
    public static final Integer ROW_TYPE = new Integer(0);

    public static final Integer COLUMN_TYPE = new Integer(1);

    public static final Integer SUMMARY_LEFT_TYPE = new Integer(2);

    public static final Integer SUMMARY_RIGHT_TYPE = new Integer(3);

    private boolean visible;

    private boolean titleVisible;

    private boolean tickLabelsVisible;

    private Font titleFont;

    private Font tickLabelFont;

    private Paint tickLabelPaint;

    private String tickLabelsAnchor;

    private Paint titlePaint;

    private Plot3D plot;

    private String title;

    private Integer type;

    /**
     * Creates plot axis2.
     *
     * @param title title
     * @param type axis2 type
     */
    protected BaseAxis2( String title, Integer type ) {
        // A subclass's type check runs only after this constructor, so the fields are already set
        // when it throws.
        this.title = title;
        this.type = type;
        this.visible = true;
        this.titleVisible = true;
        this.tickLabelsVisible = true;
        this.titleFont = LARGE_FONT;
        this.tickLabelFont = SMALL_FONT;
        this.tickLabelPaint = DEFAULT_PAINT;
        this.titlePaint = DEFAULT_PAINT;
    }

    /**
     * Draws the axis.
     *
     * @param renderer the renderer
     * @param plotInfo information about the plot dimensions
     */
    public void draw( Renderer renderer, PlotInfo plotInfo ) {
        // With no plot there is no data to label, so nothing is drawn.
        if( isVisible() == false || getPlot() == null ) {
            return;
        }

        if( isTickLabelsVisible() ) {
            drawTickLabels( renderer, plotInfo );
        }
        // A null title is skipped here, so drawTitle never sees a null title from this path.
        if( isTitleVisible() && getTitle() != null ) {
            drawTitle( renderer, plotInfo );
        }
    }

    /**
     * Draws axis tick labels.
     *
     * @param renderer the renderer
     * @param plotInfo information about the plot dimensions
     */
    public abstract void drawTickLabels( Renderer renderer, PlotInfo plotInfo );

    /**
     * Draws axis title.
     *
     * @param renderer the renderer
     * @param plotInfo information about the plot dimensions
     */
    public abstract void drawTitle( Renderer renderer, PlotInfo plotInfo );

    /**
     * Offsets the axis line.
     *
     * @param line line to offset
     * @return offset line
     */
    public Line2D offsetLine( Line2D line ) {
        // The anchor is compared with ==, so only the same string instance, such as the literal
        // the subclasses pass, counts as left; any other value shifts by -10.
        double delta = 10 * ( this.getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT" ? 1 : -1 );
        // For a vertical line the divisor is 0 and atan gives pi/2; for a line of zero length it
        // is NaN, which then passes into the offsets.
        double theta = Math.atan( Math.abs( line.getY2() - line.getY1() ) / Math.abs( line.getX2() - line.getX1() ) );
        // The x shift keeps the sign of delta; the y shift is always downward, by 10 times
        // cos(theta). For a horizontal line with a left anchor: theta 0, offset (0, 10).
        double xOffset = delta * Math.sin( theta );
        double yOffset = Math.abs( delta ) * Math.cos( theta );
        // Changes the given line in place and returns the same object.
        line.setLine( line.getX1() + xOffset, line.getY1() + yOffset, line.getX2() + xOffset, line.getY2() + yOffset );
        return line;
    }

    /**
     * Gets title.
     *
     * @return title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Checks whether the axis2 is row axis2.
     *
     * @return true if row axis2, otherwise false
     */
    public boolean isRow() {
        // Compares references, not values; see the note on the type constants.
        return ( getType() == BaseAxis2.ROW_TYPE );
    }

    /**
     * Checks whether the axis2 is column axis2.
     *
     * @return true if column axis2, otherwise false
     */
    public boolean isColumn() {
        return ( getType() == BaseAxis2.COLUMN_TYPE );
    }

    /**
     * Checks whether the axis2 is left summary axis2.
     *
     * @return true if left summary axis2, otherwise false
     */
    public boolean isSummaryLeft() {
        return ( getType() == BaseAxis2.SUMMARY_LEFT_TYPE );
    }

    /**
     * Checks whether the axis2 is right summary axis2.
     *
     * @return true if right summary axis2, otherwise false
     */
    public boolean isSummaryRight() {
        return ( getType() == BaseAxis2.SUMMARY_RIGHT_TYPE );
    }

    /**
     * Gets axis2 type.
     *
     * @return axis2 type
     */
    public Integer getType() {
        return this.type;
    }

    /**
     * Checks whether the axis2 is visible.
     *
     * @return true if the axis2 is visible, otherwise false
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Sets axis2 visibility.
     *
     * @param visible defines the visibility of the axis2
     */
    public void setVisible( boolean visible ) {
        // Hiding the axis also hides the title and tick labels. Showing it again does not bring
        // them back; callers must turn them on again themselves.
        this.visible = visible;

        // Also holds that title and tick labels are visible only if the axis2 is visible as well.
        if( !visible ) {
            setTitleVisible( false );
            setTickLabelsVisible( false );
        }
    }

    /**
     * Associates axis2 with a plot.
     *
     * @param plot plot to associate with
     */
    public void setPlot( Plot3D plot ) {
        this.plot = plot;
    }

    /**
     * Gets the associated plot.
     *
     * @return plot which is associated with the axis2
     */
    public Plot3D getPlot() {
        return this.plot;
    }

    /**
     * Gets title paint.
     *
     * @return title paint
     */
    public Paint getTitlePaint() {
        return this.titlePaint;
    }

    /**
     * Sets title paint.
     *
     * @param titlePaint title paint
     */
    public void setTitlePaint( Paint titlePaint ) {
        this.titlePaint = titlePaint;
    }

    /**
     * Checks whether the title is visible.
     *
     * @return true if title is visible, otherwise false
     */
    public boolean isTitleVisible() {
        return this.titleVisible;
    }

    /**
     * Sets title visibility.
     *
     * @param titleVisible whether the title should be visible
     */
    public void setTitleVisible( boolean titleVisible ) {
        this.titleVisible = titleVisible;
    }

    /**
     * Gets title font.
     *
     * @return title font
     */
    public Font getTitleFont() {
        return this.titleFont;
    }

    /**
     * Sets title font.
     *
     * @param titleFont title font
     */
    public void setTitleFont( Font titleFont ) {
        this.titleFont = titleFont;
    }

    /**
     * Gets tick label font.
     *
     * @return tick label font
     */
    public Font getTickLabelFont() {
        return this.tickLabelFont;
    }

    /**
     * Sets tick label font.
     *
     * @param tickLabelFont tick label font
     */
    public void setTickLabelFont( Font tickLabelFont ) {
        this.tickLabelFont = tickLabelFont;
    }

    /**
     * Gets tick label paint.
     *
     * @return tick label paint
     */
    public Paint getTickLabelPaint() {
        return tickLabelPaint;
    }

    /**
     * Sets tick label paint.
     *
     * @param tickLabelPaint tick label paint
     */
    public void setTickLabelPaint( Paint tickLabelPaint ) {
        this.tickLabelPaint = tickLabelPaint;
    }

    /**
     * Checks whether the tick labels are visible.
     *
     * @return true if tick labels are visible, otherwise false
     */
    public boolean isTickLabelsVisible() {
        return this.tickLabelsVisible;
    }

    /**
     * Sets tick labels visibility.
     *
     * @param tickLabelsVisible whether the tick labels should be visible
     */
    public void setTickLabelsVisible( boolean tickLabelsVisible ) {
        this.tickLabelsVisible = tickLabelsVisible;
    }

    /**
     * Sets tick label anchor. Tick is anchored around it's right
     * or left corner.
     *
     * @param tickLabelsAnchor tick label anchor
     */
    public void setTickLabelsAnchor( String tickLabelsAnchor ) {
        this.tickLabelsAnchor = tickLabelsAnchor;
    }

    /**
     * Gets tick labels anchor.
     *
     * @return tick labels anchor
     */
    public String getTickLabelsAnchor() {
        return this.tickLabelsAnchor;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Returns an empty string when the type is none of the four constants.
        String result = "";
        if( getType() == ROW_TYPE ) {
            result = "ROW_AXIS";
        } else if( getType() == COLUMN_TYPE ) {
            result = "COLUMN_AXIS";
        } else if( getType() == SUMMARY_LEFT_TYPE ) {
            result = "SUMMARY_LEFT_AXIS";
        } else if( getType() == SUMMARY_RIGHT_TYPE ) {
            result = "SUMMARY_RIGHT_AXIS";
        }
        return result;
    }

}
