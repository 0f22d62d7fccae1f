package com.inet.report.renderer;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.EngineInfo;
import com.inet.report.LayoutSpacing;
import com.inet.report.PropertyEvaluator;

public class BorderStyles extends PropertyEvaluator
{
    public static int getLeftBorderStyle( BorderProperties b )
    {
        return evaluateInt( b.getLeftLineStyleFormula(), b.getLeftLineStyle(), ( (Element)b ).getField() );
    }

    public static int getRightBorderStyle( BorderProperties b )
    {
        return evaluateInt( b.getRightLineStyleFormula(), b.getRightLineStyle(), ( (Element)b ).getField() );
    }

    public static int getTopBorderStyle( BorderProperties b )
    {
        return evaluateInt( b.getTopLineStyleFormula(), b.getTopLineStyle(), ( (Element)b ).getField() );
    }

    public static int getBottomBorderStyle( BorderProperties b )
    {
        return evaluateInt( b.getBottomLineStyleFormula(), b.getBottomLineStyle(), ( (Element)b ).getField() );
    }

    public static boolean hasDropShadow( BorderProperties b )
    {
        return evaluateBoolean( b.getDropShadowFormula(), b.isDropShadow(), ( (Element)b ).getField() );
    }

    /**
     * Gets the back color or -1 for no back color.
     *
     * @return The back color.
     */
    public static int getBackColor( BorderProperties b )
    {
        return evaluateInt( b.getBackColorFormula(), b.getBackColor(), ( (Element)b ).getField() );
    }
    
    public static int getForeColor( BorderProperties b )
    {
        return evaluateInt( b.getForeColorFormula(), b.getForeColor(), ( (Element)b ).getField() );
    }

    public static boolean hasBorder( BorderProperties b )
    {
        return ( getLeftBorderStyle( b ) | getRightBorderStyle( b ) | getTopBorderStyle( b ) | getBottomBorderStyle( b ) ) != 0
            || getBackColor( b ) != -1 || hasDropShadow( b );
    }

    public static int getLineWidth2( BorderProperties b )
    {
        int w;
        if( b instanceof AbstractLineElement )
        {
            w = ( (AbstractLineElement)b ).getLineWidth();
        }
        else
        {
            w = 20;
        }
        return w;
    }

    /**
     * Get the offset between a rectangle of the report object and the border. Takes the bottom
     * border and an optional drop shadow in account.
     * The border is around the element, independent of the hasBorder result.
     * @param b parameter for the border
     * @return the offset, or 0 if border offsets are disabled
     */
    public static int getBorderOffset( BorderProperties b )
    {
        return EngineInfo.isBorderOffsetEnabled() ? LayoutSpacing.computeSpacing(getBottomBorderStyle( b ), hasDropShadow( b ) ) : 0;
    }

    /**
     * Get the border width of the top border.
     * @param b parameter for the border
     * @return the border width
     */
    public static int getTopBorderWidth( BorderProperties b )
    {
        return styleToWidth( getTopBorderStyle( b ) );
    }

    /**
     * Get the border width of the left border.
     * @param b parameter for the border
     * @return the border width
     */
    public static int getLeftBorderWidth( BorderProperties b )
    {
        return styleToWidth( getLeftBorderStyle( b ) );
    }

    /**
     * Converts a border line style into the width of the border.
     * @param s the border line style, 0 for none and 2 for double
     * @return the border width
     */
    public static int styleToWidth( int s )
    {
        switch( s )
        {
            case 2:
                return 75;
            case 0:
                return 0;
            default:
                return 35;
        }
    }
}
