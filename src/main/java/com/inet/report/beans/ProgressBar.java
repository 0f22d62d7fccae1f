package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example java bean, display a progressbar
 */
public class ProgressBar extends Component {

    private static final long serialVersionUID = 2121021964753127612L;
    private int               minimum          = 0;
    private int               maximum          = 100;
    private int               value            = 50;
    private boolean           alignLeft        = true;

    @Override
    public void paint( Graphics g )
    {
        // An empty or reversed range draws nothing at all, not even the background.
        if( minimum >= maximum )
        {
            return;
        }
        int w = 0;
        if( value >= maximum )
        {
            w = getWidth();
        }
        else if( value <= minimum )
        {
            w = 0;
        }
        else
        {
            // For example, min 0, max 200, value 50 and width 100 give a ratio of 0.25 and a bar
            // 25 pixels wide.
            double ratio = (double)(value - minimum) / (maximum - minimum);
            w = (int)(getWidth() * ratio);
        }

        // When the bar fills the whole width, the background fill is skipped.
        if( getBackground() != null && w != getWidth() )
        {
            g.setColor( getBackground() );
            g.fillRect( 0, 0, getWidth(), getHeight() );
        }
        if( alignLeft )
        {
            g.setColor( getForeground() );
            g.fillRect( 0, 0, w, getHeight() );
        }
        else
        {
            g.setColor( getForeground() );
            // Right alignment anchors the bar at the right edge and grows it toward the left.
            g.fillRect( getWidth() - w, 0, w, getHeight() );
        }
    }

    /**
     * @return Returns the max.
     */
    public int getMaximum()
    {
        return maximum;
    }

    /**
     * @param maximum The max to set.
     */
    public void setMaximum( int maximum )
    {
        this.maximum = maximum;
    }

    /**
     * @return Returns the min.
     */
    public int getMinimum()
    {
        return minimum;
    }

    /**
     * @param minimum The min to set.
     */
    public void setMinimum( int minimum )
    {
        this.minimum = minimum;
    }

    /**
     * @return the actual value to render
     */
    public int getValue()
    {
        return value;
    }

    /**
     * @param value the actual value which determines the length of the progress-bar
     */
    public void setValue( int value )
    {
        this.value = value;
    }

    /**
     * @return true if the progress-bar is aligned top-left or top-right
     */
    public boolean isAlignLeft()
    {
        return alignLeft;
    }

    /**
     * @param alignLeft true if the progress-bar is aligned top-left or top-right
     */
    public void setAlignLeft( boolean alignLeft )
    {
        this.alignLeft = alignLeft;
    }
}
