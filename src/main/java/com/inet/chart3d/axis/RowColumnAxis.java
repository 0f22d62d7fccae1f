package com.inet.chart3d.axis;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.Utils3D;
import com.inet.chart3d.geom.Graphics3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Represents a category axis
 */
public class RowColumnAxis extends AbstractAxis {

    /**
     * Constructs a row or column axis
     * 
     * @param label a textual description of the axis, may be <code>null</code>
     * @param type the axis type
     */
    public RowColumnAxis( String label, Integer type ) {
        super( label, type );

        // The type is checked only after the super call, so the base fields are already set when
        // an illegal type is rejected.
        if( type != ROW_AXIS && type != COLUMN_AXIS ) {
            throw new IllegalArgumentException( "'type' is not legal argument!" );
        }
        // default TICK_LABELS_ANCHOR depends on axis type
        setTickLabelsAnchor( isColumnAxis() ? TICK_LABELS_ANCHOR_LEFT : TICK_LABELS_ANCHOR_RIGHT );
    }

    /**
     * Draws the ticks and labels
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    @Override
    public void drawTicks( Graphics3D graphics, PlotInfo info ) {
        CategoryDataset data = getPlot().getDataset();
        graphics.setFont( getTickLabelsFont() );
        graphics.setPaint( getTickLabelsPaint() );

        // get the row / column keys
        List<?> keys = isColumnAxis() ? data.getRowKeys() : data.getColumnKeys();
        int count = keys.size();

        for( int i = 0; i < count; i++ ) {
            // Each key gets its own boundary line out of count slots; an empty key list draws
            // nothing.
            Line2D boundary = Utils3D.getKeyEdge2D( graphics, this, i, count );
            applyGap( boundary );

            // the key position in the middle between boundary lines
            Point2D position = getKeyPosition( boundary );
            String value = String.valueOf( keys.get( i ) );

            // draw value as String
            TextAnchor anchor = isColumnAxis() ? TextAnchor.HALF_ASCENT_LEFT : TextAnchor.HALF_ASCENT_RIGHT;

            // truncate the label if it does not fit left of the position
            if( isRowAxis() ) {
                // The space left of the label anchor point runs to the plot area's left edge, and
                // a row axis label grows leftward from that point.
                double distance = position.getX() - info.getPlotArea().getMinX();
                Graphics g = graphics.getGraphics();
                FontMetrics fontMetrics = g.getFontMetrics();
                if( fontMetrics.getStringBounds( value, g ).getWidth() > distance ) {
                    // Characters are dropped from the end and ".." is added until the text fits,
                    // keeping at least one character. If even one character plus ".." is too wide,
                    // the full text is left untruncated.
                    for( int j = value.length() - 1; j >= 1; j-- ) {
                        String str = value.substring( 0, j ) + "..";

                        if( fontMetrics.getStringBounds( str, g ).getWidth() <= distance ) {
                            value = str;
                            break;
                        }
                    }
                }
            }

            // draw the String at the position
            TextUtilities.drawAlignedString( value, graphics.getGraphics(), (float)position.getX(),
                    (float)position.getY(), anchor );
        }
    }

    /**
     * Returns the position of the key in the middle between boundary lines
     * 
     * @param boundary the boundary's Line2D
     * @return Point2D
     */
    protected Point2D getKeyPosition( Line2D boundary ) {
        double distanceX = boundary.getX2() - boundary.getX1();
        double distanceY = boundary.getY2() - boundary.getY1();

        // The midpoint centres the key label between the slot edges; for example, a boundary from
        // (0,0) to (10,4) gives (5,2).
        double x = boundary.getX1() + distanceX / 2;
        double y = boundary.getY1() + distanceY / 2;

        return new Point2D.Double( x, y );
    }

    @Override
    public void drawLabel( Graphics3D graphics, PlotInfo info ) {
        String label = getLabel();
        graphics.setFont( getLabelFont() );
        graphics.setPaint( getLabelPaint() );
        Rectangle2D area = info.getPlotArea();

        // label anchor in the bottom right corner for column axis, else bottom left
        TextAnchor anchor = isColumnAxis() ? TextAnchor.BOTTOM_RIGHT : TextAnchor.BOTTOM_LEFT;

        // the position of model label
        Point2D labelDrawPos = new Point2D.Double();
        // The label sits 3 units inside the bottom edge of the plot area, at the right corner for
        // a column axis and the left corner for a row axis.
        double y = area.getMaxY() - AXIS_LABEL_GAP;
        double x;
        if( isColumnAxis() ) {
            x = area.getMaxX() - AXIS_LABEL_GAP;
        } else {
            x = area.getMinX() + AXIS_LABEL_GAP;
        }

        labelDrawPos.setLocation( x, y );

        TextUtilities.drawAlignedString( label, graphics.getGraphics(), (float)labelDrawPos.getX(),
                (float)labelDrawPos.getY(), anchor );
    }

}
