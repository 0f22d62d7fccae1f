/*
 * Adapts a DrawLine to the LayouterShape corner interface in the same way as the box shape,
 * writing edge moves back into the line. It also reports a weight per axis: the line's length
 * along its own axis and a minimum derived from its thickness across it.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.controller.DrawLine;
import com.inet.report.renderer.doc.layout.LayouterShape;

/**
 * {@link LayouterShape} for {@link DrawLine}
 */
public class DrawLineOperationShape extends LayouterShape
{

    /**
     * Factor, which is multiplied with the line width.
     */
    public static final int MIN_LINE_FACTOR = 30;

    private final DrawLine drawLine;

    private final boolean horizontal;

    private final int lineWidth;

    /**
     * @param parent the parent shape
     * @param drawLine the {@link DrawLine}
     */
    public DrawLineOperationShape( LayouterShape parent, DrawLine drawLine )
    {
        super( parent, true, false );
        this.drawLine = drawLine;
        // Orientation is decided once, at construction; later setY1 or setY2 calls that change the
        // height do not switch it.
        horizontal = drawLine.getHeight() == 0;
        Adornment adornment = drawLine.getAdornment();
        // Without an adornment the line width counts as 0, which the weight methods raise to the
        // factor minimum.
        if( adornment != null )
        {
            lineWidth = adornment.getLineWidth();
        }
        else
        {
            lineWidth = 0;
        }
    }

    @Override
    public int getX1()
    {
        return drawLine.getX();
    }

    @Override
    public void setX1( int x1 )
    {
        // Keeps the right end fixed: with x=100 and width=50, setX1(80) gives x=80 and width=70.
        int xDiff = drawLine.getX() - x1;
        drawLine.setX( x1 );
        drawLine.setWidth( drawLine.getWidth() + xDiff );
    }

    @Override
    public int getY1()
    {
        return drawLine.getY();
    }

    @Override
    public void setY1( int y1 )
    {
        int yDiff = drawLine.getY() - y1;
        drawLine.setY( y1 );
        drawLine.setHeight( drawLine.getHeight() + yDiff );
    }

    @Override
    public int getX2()
    {
        return drawLine.getX() + drawLine.getWidth();
    }

    @Override
    public void setX2( int x2 )
    {
        drawLine.setWidth( x2 - drawLine.getX() );
    }

    @Override
    public int getY2()
    {
        return drawLine.getY() + drawLine.getHeight();
    }

    @Override
    public void setY2( int y2 )
    {
        drawLine.setHeight( y2 - drawLine.getY() );
    }

    @Override
    public int getHorizontalWeight()
    {
        // A horizontal line reports its width as its horizontal weight, while a vertical line
        // reports only its thickness: a line width of 2 gives 2*30=60, and a width of 0 or less
        // gives 30.
        if( horizontal )
        {
            return drawLine.getWidth();
        }
        else
        {
            return Math.max( lineWidth * MIN_LINE_FACTOR, MIN_LINE_FACTOR );
        }
    }

    @Override
    public int getVerticalWeight()
    {
        if( horizontal )
        {
            return Math.max( lineWidth * MIN_LINE_FACTOR, MIN_LINE_FACTOR );
        }
        else
        {
            return drawLine.getHeight();
        }
    }
}
