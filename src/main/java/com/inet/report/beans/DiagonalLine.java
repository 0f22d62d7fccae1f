package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example java bean, display a diagonal in the component
 */
public class DiagonalLine extends Component {

    private static final long serialVersionUID = 8206936717432882727L;
    private boolean           fromUpperLeftToLowerRight = true;

    @Override
    public void paint( Graphics g )
    {
        g.setColor( getForeground() );
        if( fromUpperLeftToLowerRight )
        {
            // Coordinates start at 0,0, since Graphics in paint is relative to the component.
            // The -1 keeps the end point on the last pixel.
            g.drawLine( 0, 0, getWidth() - 1, getHeight() - 1 );
        }
        else
        {
            g.drawLine( getWidth() - 1, 0, 0, getHeight() - 1 );
        }
    }

    /**
     * @return fromUpperLeftToLowerRight
     */
    public boolean isFromUpperLeftToLowerRight()
    {
        return fromUpperLeftToLowerRight;
    }

    /**
     * @param fromUpperLeftToLowerRight Mustn't have been set
     */
    public void setFromUpperLeftToLowerRight( boolean fromUpperLeftToLowerRight )
    {
        this.fromUpperLeftToLowerRight = fromUpperLeftToLowerRight;
    }
}
