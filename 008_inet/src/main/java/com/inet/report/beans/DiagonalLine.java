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
		// Coordinates are offset by the component position, not by 0,0.
		g.setColor(getForeground());
		if(fromUpperLeftToLowerRight) {
            // The minus 1 keeps the end point inside the bounds, e.g. a width of 10 ends at x+9.
            g.drawLine( getX(), getY(), getX()+getWidth()-1, getY()+getHeight()-1);
        } else {
            g.drawLine( getX()+getWidth()-1, getY(), getX(), getY()+getHeight()-1 );
        }
	}

    public boolean isFromUpperLeftToLowerRight() {
        return fromUpperLeftToLowerRight;
    }

    public void setFromUpperLeftToLowerRight( boolean fromUpperLeftToLowerRight ) {
        this.fromUpperLeftToLowerRight = fromUpperLeftToLowerRight;
    }

}
