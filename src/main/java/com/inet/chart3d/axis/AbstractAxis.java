package com.inet.chart3d.axis;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Line2D;

/**
 * An axis for a 3D plot A column axis is an axis which is able to show several categories and a range axis has to show
 * a number range
 */
public abstract class AbstractAxis {

    /**
     * Default value of axis visibility
     */
    public static final boolean DEFAULT_AXIS_VISIBLE = true;

    /**
     * Default value of model label visibility
     */
    public static final boolean DEFAULT_AXIS_LABEL_VISIBLE = true;

    /**
     * Default value of ticks visibility
     */
    public static final boolean DEFAULT_TICK_LABELS_VISIBLE = true;

    /**
     * Default paint for axis labels
     */
    public static final Paint DEFAULT_AXIS_PAINT = Color.BLACK;

    /**
     * Default font for axis labels
     */
    public static final Font DEFAULT_AXIS_LABEL_FONT = new Font( "SansSerif", 0, 16 );

    /**
     * Default font for tick labels
     */
    public static final Font DEFAULT_TICK_LABELS_FONT = new Font( "SansSerif", 0, 14 );

    /**
     * Constant for tick labels at axis left side
     */
    public static final String TICK_LABELS_ANCHOR_LEFT = "TICK_LABELS_ANCHOR_LEFT";

    /**
     * Constant for tick labels at axis right side
     */
    public static final String TICK_LABELS_ANCHOR_RIGHT = "TICK_LABELS_ANCHOR_RIGHT";

    /**
     * The gap between tick labels and axis
     */
    public static final double TICK_LABELS_GAP = 10;

    /**
     * The gap between model label and axis
     */
    public static final double AXIS_LABEL_GAP = 3;

    /**
     * Constant for row axis type
     */
    public static final Integer ROW_AXIS = new Integer( 0 );

    /**
     * Constant for column axis type
     */
    public static final Integer COLUMN_AXIS = new Integer( 1 );

    /**
     * Constant for left summary range axis type
     */
    public static final Integer SUMMARY_LEFT_AXIS = new Integer( 2 );

    /**
     * Constant for right summary range axis type
     */
    public static final Integer SUMMARY_RIGHT_AXIS = new Integer( 3 );

    // the visibility of axis
    private boolean visible;

    // the visibility of model label
    private boolean axisLabelVisible;

    // the visibility of tick labels
    private boolean tickLabelsVisible;

    // the model label's font
    private Font labelFont;

    // the tick labels' font
    private Font tickLabelsFont;

    // the tick labels paint
    private Paint tickLabelsPaint;

    // the tick labels anchor
    private String tickLabelsAnchor;

    // the model label's paint
    private Paint labelPaint;

    // the corresponding Plot3D
    private Plot3D plot;

    // the label of the axis, can be null
    private String label;

    // the type of the axis
    private Integer type;

    /**
     * Constructs an axis
     * 
     * @param label the axis text, can be null
     * @param type the axis type
     */
    protected AbstractAxis( String label, Integer type ) {
        this.label = label;
        // The type should be one of the shared constants, because every type check compares by
        // reference.
        this.type = type;

        // set field defaults
        this.visible = DEFAULT_AXIS_VISIBLE;
        // The tick label anchor gets no default here and stays null until a subclass constructor
        // sets it.
        this.axisLabelVisible = DEFAULT_AXIS_LABEL_VISIBLE;
        this.tickLabelsVisible = DEFAULT_TICK_LABELS_VISIBLE;
        this.labelFont = DEFAULT_AXIS_LABEL_FONT;
        this.tickLabelsFont = DEFAULT_TICK_LABELS_FONT;
        this.tickLabelsPaint = DEFAULT_AXIS_PAINT;
        this.labelPaint = DEFAULT_AXIS_PAINT;
    }

    /**
     * Draws the axis with its ticks, labels and the model label
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    public void draw( Graphics3D graphics, PlotInfo info ) {
        // An axis without a plot draws nothing, so the subclasses' drawTicks and drawLabel can
        // call getPlot() without a null check.
        if( !isVisible() || getPlot() == null ) {
            return;
        }
        // draw ticks and labels
        if( isTickLabelsVisible() ) {
            // Ticks are drawn before the label, and each step sets its own font and paint on the
            // shared graphics.
            drawTicks( graphics, info );
        }

        // draw the model label
        if( isAxisLabelVisible() && getLabel() != null ) {
            drawLabel( graphics, info );
        }
    }

    /**
     * Draws the ticks and labels
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    public abstract void drawTicks( Graphics3D graphics, PlotInfo info );

    /**
     * Draws the model label
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    public abstract void drawLabel( Graphics3D graphics, PlotInfo info );

    /**
     * Shifts the line by the tick labels gap, to the side given by the tick labels anchor
     * 
     * @param line the Line2D
     * @return Line2D the new line
     */
    public Line2D applyGap( Line2D line ) {
        // Anchors are compared by reference, so only the TICK_LABELS_ANCHOR_LEFT constant itself
        // gives a positive gap; an equal string built elsewhere, or a null anchor, shifts the line
        // the other way.
        double gap = TICK_LABELS_GAP * ( ( getTickLabelsAnchor() == TICK_LABELS_ANCHOR_LEFT ) ? 1 : -1 );
        // The angle comes from absolute deltas, so it lies in [0, pi/2] whatever the line's
        // direction; a vertical line divides by zero and atan of +Infinity gives pi/2, so that
        // case still works.
        double angel = Math.atan( Math.abs( line.getY2() - line.getY1() ) / Math.abs( line.getX2() - line.getX1() ) );
        // The x shift keeps the gap's sign, so left-anchored labels move right and right-anchored
        // ones move left; a vertical line moves by the full 10 in x.
        double xShift = gap * Math.sin( angel );
        // The y shift always points down by the absolute gap; for a horizontal line the angle is
        // 0, so it moves 10 down and not sideways.
        double yShift = Math.abs( gap ) * Math.cos( angel );
        // The passed line is changed in place and also returned, so callers must not reuse the
        // original coordinates afterwards.
        line.setLine( line.getX1() + xShift, line.getY1() + yShift, line.getX2() + xShift, line.getY2() + yShift );

        return line;
    }

    /**
     * Returns the axis label text (it may be <code>null</code>)
     * 
     * @return the label, possibly <code>null</code>.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets the axis label.
     * 
     * @param label the new label (<code>null</code> permitted).
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * Returns true if this axis is a row axis
     * 
     * @return boolean
     */
    public boolean isRowAxis() {
        // Types are compared with == on Integer objects, so a type only matches when the caller
        // passes one of the shared constants and not a newly built Integer of the same value.
        return getType() == ROW_AXIS;
    }

    /**
     * Returns true if this axis is a column axis
     * 
     * @return boolean
     */
    public boolean isColumnAxis() {
        return getType() == COLUMN_AXIS;
    }

    /**
     * Returns true if this axis is a left summary range axis
     * 
     * @return boolean
     */
    public boolean isSummaryLeftAxis() {
        return getType() == SUMMARY_LEFT_AXIS;
    }

    /**
     * Returns true if this axis is a right summary range axis
     * 
     * @return boolean
     */
    public boolean isSummaryRightAxis() {
        return getType() == SUMMARY_RIGHT_AXIS;
    }

    /**
     * Returns the axis type
     * 
     * @return Integer
     */
    public Integer getType() {
        return type;
    }

    /**
     * Returns the visibility of axis
     * 
     * @return boolean
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility of axis
     * 
     * @param visible the flag
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
        if( !visible ) {
            // Hiding the axis also clears both label flags, and showing it again does not restore
            // them; they have to be switched back on one by one.
            setAxisLabelVisible( false );
            setTickLabelsVisible( false );
        }
    }

    /**
     * Sets the plot
     * 
     * @param plot the Plot3D
     */
    public void setPlot( Plot3D plot ) {
        this.plot = plot;
    }

    /**
     * Returns the plot which this axis occurs
     * 
     * @return the Plot3D
     */
    public Plot3D getPlot() {
        return this.plot;
    }

    /**
     * Returns the model label's paint
     * 
     * @return the label's paint
     */
    public Paint getLabelPaint() {
        return this.labelPaint;
    }

    /**
     * Sets model label's paint
     * 
     * @param labelPaint the label's paint to set
     */
    public void setLabelPaint( Paint labelPaint ) {
        this.labelPaint = labelPaint;
    }

    /**
     * Returns the axis label visibility flag
     * 
     * @return boolean
     */
    public boolean isAxisLabelVisible() {
        return axisLabelVisible;
    }

    /**
     * Sets the axis label visibility flag
     * 
     * @param visible the flag
     */
    public void setAxisLabelVisible( boolean visible ) {
        this.axisLabelVisible = visible;
    }

    /**
     * Returns the model label font
     * 
     * @return the Font
     */
    public Font getLabelFont() {
        return this.labelFont;
    }

    /**
     * Sets the model label font
     * 
     * @param labelFont the Font
     */
    public void setLabelFont( Font labelFont ) {
        this.labelFont = labelFont;
    }

    /**
     * Returns the tick labels font
     * 
     * @return the Font
     */
    public Font getTickLabelsFont() {
        return this.tickLabelsFont;
    }

    /**
     * Sets the tick labels font
     * 
     * @param tickLabelsFont sets the Font of tick labels
     */
    public void setTickLabelsFont( Font tickLabelsFont ) {
        this.tickLabelsFont = tickLabelsFont;
    }

    /**
     * Returns the tick labels Paint
     * 
     * @return the Paint
     */
    public Paint getTickLabelsPaint() {
        return this.tickLabelsPaint;
    }

    /**
     * Sets the tick labels Paint
     * 
     * @param tickLabelsPaint paint of tick labels to set
     */
    public void setTickLabelsPaint( Paint tickLabelsPaint ) {
        this.tickLabelsPaint = tickLabelsPaint;
    }

    /**
     * Returns the tick labels visibility flag
     * 
     * @return boolean
     */
    public boolean isTickLabelsVisible() {
        return tickLabelsVisible;
    }

    /**
     * Sets the tick labels visibility flag
     * 
     * @param visible the flag
     */
    public void setTickLabelsVisible( boolean visible ) {
        this.tickLabelsVisible = visible;
    }

    /**
     * Sets the anchor
     * 
     * @param tickLabelsAnchor the anchor constant
     */
    public void setTickLabelsAnchor( String tickLabelsAnchor ) {
        this.tickLabelsAnchor = tickLabelsAnchor;
    }

    /**
     * Returns the anchor
     * 
     * @return tickLabelsAnchor
     */
    public String getTickLabelsAnchor() {
        return tickLabelsAnchor;
    }

    @Override
    public String toString() {
        // An axis whose type is not one of the four constant objects prints as an empty string.
        String name = "";
        if( getType() == ROW_AXIS ) {
            name = "ROW_AXIS";
        } else if( getType() == COLUMN_AXIS ) {
            name = "COLUMN_AXIS";
        } else if( getType() == SUMMARY_LEFT_AXIS ) {
            name = "SUMMARY_LEFT_AXIS";
        } else if( getType() == SUMMARY_RIGHT_AXIS ) {
            name = "SUMMARY_RIGHT_AXIS";
        }
        return name;
    }
}
