package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;

/**
 * Util methods to render cross tab elements.
 */
public class CrossTabRenderUtils
{

    /**
     * Returns the width of the top border.
     * 
     * @return the width
     */
    public static int getTopBorderWidth( Element element )
    {
        // Top and left pass false because the drop shadow only widens the bottom and right sides.
        int borderStyle = BorderRenderUtils.getTopBorderStyle( (BorderProperties)element);
        return computeBorderWidth(
            borderStyle, false );
    }

    /**
     * Returns the width of the left border.
     * 
     * @return the width
     */
    public static int getLeftBorderWidth( Element element )
    {
        int borderStyle = BorderRenderUtils.getLeftBorderStyle( (BorderProperties)element);
        return computeBorderWidth(
            borderStyle, false );
    }

    /**
     * Returns the width of the bottom border including the drop shadow.
     * 
     * @return the width
     */
    public static int getBottomBorderWidth( Element element )
    {
        int borderStyle = BorderRenderUtils.getBottomBorderStyle( (BorderProperties)element);
        boolean dropShadow = BorderRenderUtils.hasDropShadow( (BorderProperties)element);
        return computeBorderWidth(
            borderStyle, dropShadow );
    }

    /**
     * Returns the width of the right border including the drop shadow.
     * 
     * @return the width
     */
    public static int getRightBorderWidth( Element element )
    {
        int borderStyle = BorderRenderUtils.getRightBorderStyle( (BorderProperties)element);
        boolean dropShadow = BorderRenderUtils.hasDropShadow( (BorderProperties)element);
        return computeBorderWidth(
            borderStyle, dropShadow );
    }

    /**
     * Worked values: style 0 without shadow gives 0; style 1 with shadow gives 35 + 75 = 110;
     * style 2 with shadow gives 35 + 40 + 75 = 150. A shadow adds 75 even when the style is 0.
     */
    private static int computeBorderWidth( int borderStyle,
                                           boolean dropShadow )
    {
        int ret = 0;
        if( borderStyle != 0 )
        {
            ret += 35;
            if( borderStyle == 2 )
            {
                ret += 40;
            }
        }
        if( dropShadow )
        {
            ret += 75;
        }
        return ret;
    }

    /**
     * Return the background color for the header
     * 
     * @return background color
     */
    public static int getBackColor( CrossTabHeader header )
    {
        // The back color formula is evaluated against the header's field.
        return FormulaEvaluator.evaluateInt(
            header.getBackColorFormula(),
            header.getBackColor(),
            header.getField() );
    }

    /**
     * Check if header should not have totals
     */
    public static boolean isSuppressTotal( CrossTabHeader header )
    {
        // The suppress-total, total-on-start and suppress-group-label formulas are evaluated with
        // a null field, unlike the back color.
        return FormulaEvaluator.evaluateBoolean(
            header.getSuppressTotalFormula(),
            header.getSuppressTotal(),
            null );
    }

    /**
     * Check if totals should be on start or end of list.
     *
     * @return true if totals should be placed on start of elements, false to be on end of elements
     */
    public static boolean isTotalOnStart( CrossTabHeaderList list )
    {
        return FormulaEvaluator.evaluateBoolean(
            list.getTotalOnStartFormula(),
            list.getTotalOnStart(),
            null );
    }
    
    /**
     * Check if header should not have a group label.
     */
    public static boolean isSuppressGroupLabel( CrossTabHeader header )
    {
        return FormulaEvaluator.evaluateBoolean( header.getSuppressGroupLabelFormula(), header.getSuppressGroupLabel(), null );
    }
}
