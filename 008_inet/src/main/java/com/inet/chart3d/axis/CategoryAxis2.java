/*
 * Draws the tick labels and title of a category axis, which must be a row or a column axis. The
 * constructor fixes the label anchor from that type, and the inherited offsetLine reads it to
 * choose which side of the tick line the labels move to. drawTickLabels takes the keys from the
 * plot's dataset and gets one tick line per key from PlotUtils. It then shifts the line, centres
 * the label on it, and shortens row labels to fit inside the outer bounds. drawTitle puts the
 * title in a bottom corner of the outer bounds.
 */
package com.inet.chart3d.axis;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Renderer;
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
 * Category axis.
 */
public class CategoryAxis2 extends BaseAxis2 {

    /**
     * Creates category axis2.
     *
     * @param title title
     * @param type axis2 type
     */
    public CategoryAxis2( String title, Integer type ) {
        super( title, type );
        // Column axes anchor their labels on the left and row axes on the right; offsetLine uses
        // this to choose the sign of its shift. Any other type is rejected here.
        if( type == ROW_TYPE || type == COLUMN_TYPE ) {
            this.setTickLabelsAnchor( this.isColumn() ? "TICK_LABELS_ANCHOR_LEFT" : "TICK_LABELS_ANCHOR_RIGHT" );
        } else {
            throw new IllegalArgumentException( "'type' is not legal argument!" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawTickLabels( Renderer renderer, PlotInfo plotInfo ) {
        // A plot must already be set; the inherited draw returns early when it is not.
        CategoryDataset dataset = getPlot().getDataset();
        renderer.setFont( getTickLabelFont() );
        renderer.setPaint( getTickLabelPaint() );

        // A column axis labels the dataset's row keys, and a row axis labels its column keys.
        List keys = this.isColumn() ? dataset.getRowKeys() : dataset.getColumnKeys();
        int keyCount = keys.size();
        for( int key = 0; key < keyCount; key++ ) {
            Line2D axisTickLine = PlotUtils.axisTickLine( renderer, this, key, keyCount );
            // offsetLine changes the line in place, so its return value is not needed.
            this.offsetLine( axisTickLine );

            // Draw the tick label.
            Point2D tickPoint = getTickPoint( axisTickLine );
            String tickLabel = String.valueOf( keys.get( key ) );
            TextAnchor textAnchor = this.isColumn() ? TextAnchor.HALF_ASCENT_LEFT : TextAnchor.HALF_ASCENT_RIGHT;
            // Limit the row tick labels to the bounds of the chart.
            if( this.isRow() ) {
                // Row labels are right-anchored and grow leftwards, so the room they have is the
                // gap from the tick point to the left edge of the outer bounds.
                double maxWidth = tickPoint.getX() - plotInfo.getOuterBounds().getMinX();
                // The font metrics come from the same graphics whose font was set to the tick
                // label font above, so the measured widths match the drawn text.
                Graphics graphics = renderer.getGraphics();
                FontMetrics metrics = graphics.getFontMetrics();
                Rectangle2D stringBounds = metrics.getStringBounds( tickLabel, graphics );
                if( stringBounds.getWidth() > maxWidth ) {
                    // Tries ever shorter prefixes with ".." appended and keeps the first one that
                    // fits. For example, "Revenue" is tried as "Revenu..", then "Reven..", and so
                    // on. If even one character plus ".." is too wide, the full label is drawn.
                    for( int i = tickLabel.length() - 1; i >= 1; i-- ) {
                        String tmpTickLabel = tickLabel.substring( 0, i ) + "..";
                        stringBounds = metrics.getStringBounds( tmpTickLabel, graphics );
                        if( stringBounds.getWidth() <= maxWidth ) {
                            tickLabel = tmpTickLabel;
                            break;
                        }
                    }
                }
            }
            TextUtilities.drawAlignedString( tickLabel, renderer.getGraphics(), ( float ) tickPoint.getX(),
                    ( float ) tickPoint.getY(), textAnchor );
        }
    }

    /**
     * Gets point for displaying axis tick label.
     *
     * @param line tick line
     * @return point for displaying axis tick label
     */
    protected Point2D getTickPoint( Line2D line ) {
        // The label sits at the midpoint of the tick line, so a line from (0,0) to (10,4) gives
        // (5,2).
        double axisLineXLength = line.getX2() - line.getX1();
        double axisLineYLength = line.getY2() - line.getY1();
        double xPosition = line.getX1() + ( axisLineXLength / 2 );
        double yPosition = line.getY1() + ( axisLineYLength / 2 );

        return new Point2D.Double( xPosition, yPosition );
    }

    /**
     * {@inheritDoc}
     */
    public void drawTitle( Renderer renderer, PlotInfo plotInfo ) {
        String title = this.getTitle();
        renderer.setFont( this.getTitleFont() );
        renderer.setPaint( this.getTitlePaint() );
        Rectangle2D outerBounds = plotInfo.getOuterBounds();
        // A column title goes right-aligned in the bottom-right corner and a row title
        // left-aligned in the bottom-left corner, 3 units in from both edges.
        TextAnchor textAnchor = this.isColumn() ? TextAnchor.BOTTOM_RIGHT : TextAnchor.BOTTOM_LEFT;
        Point2D tickPoint = new Point2D.Double();
        double margin = 3;
        double yPosition = outerBounds.getMaxY() - margin;
        double xPosition;
        if( this.isColumn() ) {
            xPosition = outerBounds.getMaxX() - margin;
        } else {
            xPosition = outerBounds.getMinX() + margin;
        }
        tickPoint.setLocation( xPosition, yPosition );

        TextUtilities.drawAlignedString( title, renderer.getGraphics(), ( float ) tickPoint.getX(),
                ( float ) tickPoint.getY(), textAnchor );
    }

}
