/*
 * Paints a horizontal bar whose filled width is proportional to where value lies between minimum
 * and maximum. The fill is anchored at the left or right edge, depending on alignLeft.
 */
package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example progressbar.
 */
public class ProgressBar extends Component {
    private int minimum = 0;
    private int maximum = 100;
    private int value = 50;
    private boolean alignLeft = true;

	/**
	 * Paints the progressbar.
	 */
	public void paint(Graphics g) {
	    // An empty or inverted range paints nothing, which also keeps the division below from
	    // using a zero or negative span.
	    if(minimum >= maximum) {
	        return;
	    }
	    int width;
	    // Values outside the range are clamped to a full or an empty bar.
	    if(value >= maximum) {
	        width = getWidth();
	    } else if(value <= minimum) {
	        width = 0;
	    } else {
	        // With minimum 0, maximum 100, value 25 and a width of 200, percent is 0.25, so the
	        // bar is 50 pixels wide.
	        double percent = ((double)(value-minimum)) / (maximum-minimum);
	        width = (int) (((double) getWidth()) * percent);
	    }
	    
		// The background is filled only when the bar does not span the whole width, because a full
		// bar is covered by the foreground fill anyway.
		if ( this.getBackground() != null && width != getWidth() ) {
			g.setColor(this.getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		if( alignLeft ) {
		    g.setColor(this.getForeground());
		    g.fillRect(0, 0, width, getHeight());
		} else {
		    g.setColor(this.getForeground());
		    // A right-aligned bar starts at the width minus the bar width, for example x 150 for a
		    // 50-pixel bar on a 200-pixel component.
		    g.fillRect(getWidth()-width, 0, width, getHeight());
		}

	}

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum( int max ) {
        this.maximum = max;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum( int min ) {
        this.minimum = min;
    }

    public int getValue() {
        return value;
    }

    public void setValue( int value ) {
        this.value = value;
    }

    public boolean isAlignLeft() {
        return alignLeft;
    }

    public void setAlignLeft( boolean alignLeft ) {
        this.alignLeft = alignLeft;
    }

}
