package com.inet.report.renderer;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ReportStartup;
import com.inet.report.Spacing;

/**
 * Util methods to render borders of report elements.
 *
 */
public class BorderRenderUtils extends FormulaEvaluator
{
    /**
     * Gets the line style for the left or west side of the border.
     *
     * @return The style.
     */
    public static int getLeftBorderStyle( BorderProperties element )
    {
        // These getters evaluate the formula against the element's field and fall back to the
        // stored value. The cast requires every BorderProperties passed in to also be an Element,
        // or a ClassCastException follows.
        return evaluateInt( element.getLeftLineStyleFormula(), element.getLeftLineStyle(), ((Element)element).getField() );
    }

    /**
     * Gets the line style for the right or east side of the border.
     *
     * @return The style.
     */
    public static int getRightBorderStyle( BorderProperties element )
    {
        return evaluateInt( element.getRightLineStyleFormula(), element.getRightLineStyle(), ((Element)element).getField() );
    }

    /**
     * Gets the line style for the top or north side of the border.
     *
     * @return The style.
     */
    public static int getTopBorderStyle( BorderProperties element )
    {
        return evaluateInt( element.getTopLineStyleFormula(), element.getTopLineStyle(), ((Element)element).getField() );
    }

    /**
     * Gets the line style for the bottom or south side of the border.
     *
     * @return The style.
     */
    public static int getBottomBorderStyle( BorderProperties element )
    {
        return evaluateInt( element.getBottomLineStyleFormula(), element.getBottomLineStyle(), ((Element)element).getField() );
    }

    /**
     * Returns a flag whether a drop shadow should be drawn.
     */
    public static boolean hasDropShadow( BorderProperties element )
    {
        return evaluateBoolean( element.getDropShadowFormula(), element.isDropShadow(), ((Element)element).getField() );
    }

    /**
     * The color of the background.
     */
    public static int getBackColor( BorderProperties element )
    {
        return evaluateInt( element.getBackColorFormula(), element.getBackColor(), ((Element)element).getField() );
    }

    public static int getForeColor( BorderProperties element )
    {
        return evaluateInt( element.getForeColorFormula(), element.getForeColor(), ((Element)element).getField() );
    }

    /**
     * Checks the edges, the background color and if a drop shadow needs to be drawn.
     */
    public static boolean hasBorder( BorderProperties element )
    {
        // The OR of the four styles is zero only when every side is zero. A back color of -1
        // counts as no background. The || stops evaluating formulas at the first true term.
        return (getLeftBorderStyle( element ) | getRightBorderStyle( element ) | getTopBorderStyle( element ) | getBottomBorderStyle( element )) != 0
            || getBackColor( element ) != -1 || hasDropShadow( element );
    }

    /**
     * Gets the line width. It is relevant only if this element is an {@link AbstractLineElement}, else 20.
     */
    public static int getLineWidth2( BorderProperties element )
    {
        if( element instanceof AbstractLineElement )
        {
            return ((AbstractLineElement)element).getLineWidth();
        }
        // Elements that are not line elements always report a width of 20.
        return 20;
    }

    public static int getDropShadowWidth( BorderProperties element )
    {
        int dropShadowWidth;
        // Below compatibility level 10 a drop shadow adds no width.
        if( ReportStartup.isCompatibilityLevelAtLeast10() )
        {
            dropShadowWidth = Spacing.computeSpacing( getBottomBorderStyle( element ), hasDropShadow( element ) );
        }
        else
        {
            dropShadowWidth = 0;
        }
        return dropShadowWidth;
    }

    public static int getTopBorderWidth( BorderProperties element )
    {
        return lineStyleToWidth( getTopBorderStyle( element ) );
    }
    
    public static int getLeftBorderWidth( BorderProperties element )
    {
        return lineStyleToWidth( getLeftBorderStyle( element ) );
    }

    /**
     * @param style the line style
     * @return the width for the style
     */
    public static int lineStyleToWidth( int style )
    {
        // Style 0 gives 0, style 2 gives 75 and any other style gives 35. These match
        // CrossTabRenderUtils.computeBorderWidth without a shadow (35 + 40 = 75), so both should
        // change together.
        int insets;
        switch( style )
        {
            case 0:
                insets = 0;
                break;
            case 2:
                insets = 75;
                break;
            default:
                insets = 35;
                break;
        }
        return insets;
    }
}
