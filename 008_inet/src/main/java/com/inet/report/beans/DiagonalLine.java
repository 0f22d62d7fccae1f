package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example bean for displaying a diagonal line.
 */
public class DiagonalLine extends Component {
    private boolean fromUpperLeftToLowerRight = true;

	/**
	 * Paints the line.
	 */
	public void paint(Graphics g) {
		// Coordinates start at 0,0, since Graphics in paint is relative to the component.
		g.setColor(getForeground());
		if(fromUpperLeftToLowerRight) {
            // The minus 1 keeps the end point inside the bounds, e.g. a width of 10 ends at x 9.
            g.drawLine( 0, 0, getWidth()-1, getHeight()-1);
        } else {
            g.drawLine( getWidth()-1, 0, 0, getHeight()-1 );
        }
	}

    public boolean isFromUpperLeftToLowerRight() {
        return fromUpperLeftToLowerRight;
    }

    public void setFromUpperLeftToLowerRight( boolean fromUpperLeftToLowerRight ) {
        this.fromUpperLeftToLowerRight = fromUpperLeftToLowerRight;
    }

}
