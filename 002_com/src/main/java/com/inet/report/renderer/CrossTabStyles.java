package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabRow;
import com.inet.report.Element;
import com.inet.report.PropertyEvaluator;

public class CrossTabStyles
{

    /**
     * checks, if the Columngrandtotals must be suppressed.
     * 
     * @param tab
     *            Crosstab
     * @return true if the Columngrandtotals are suppressed, false else
     */
    @Deprecated
    public static boolean isColumnGrandTotalsSuppressed( CrossTab tab )
    {
        return PropertyEvaluator.evaluateBoolean( tab.getSuppressColumnGrandTotalsFormula(), tab.getSuppressColumnGrandTotals(), null );

    }

    /**
     * check, if the Group label of a crosstabrow is suppressed.
     * 
     * @param row
     *            particular row
     * @return true if the GroupLabel is suppressed, false else
     */
    @Deprecated
    public static boolean isGroupLabelSuppressed( CrossTabRow row )
    {
        return PropertyEvaluator.evaluateBoolean( row.getSuppressGroupLabelFormula(), row.getSuppressGroupLabel(), null );
    }
    
    /**
     * Get the space above the element used for their border
     * @param element may have border or not
     * @return the space, 0 if there is no border
     */
    public static int getTopBorderSpace( Element element )
    {
        return CrossTabStyles.computeBorderSpace( BorderStyles.getTopBorderStyle( ( BorderProperties )element ), false );
    }

    /**
     * Get the space left side of the element used for their border
     * @param element may have border or not
     * @return the space, 0 if there is no border
     */
    public static int getLeftBorderSpace( Element element )
    {
        return CrossTabStyles.computeBorderSpace( BorderStyles.getLeftBorderStyle( ( BorderProperties )element ), false );
    }

    /**
     * Get the space below the element used for their border and shadow
     * @param element may have border or not
     * @return the space, 0 if there is no border and no shadow
     */
    public static int getBottomBorderSpace( Element element )
    {
        return CrossTabStyles.computeBorderSpace( BorderStyles.getBottomBorderStyle( ( BorderProperties )element ), BorderStyles.hasDropShadow( ( BorderProperties )element ) );
    }

    /**
     * Get the space on the right side of the element used for their border and shadow
     * @param element may have border or not
     * @return the space, 0 if there is no border and no shadow
     */
    public static int getRightBorderSpace( Element element )
    {
        return CrossTabStyles.computeBorderSpace( BorderStyles.getRightBorderStyle( ( BorderProperties )element ), BorderStyles.hasDropShadow( ( BorderProperties )element ) );
    }

    /**
     * @param style the border line style, 0 for none and 2 for double
     * @param shadow whether a drop shadow is shown
     * @return the space needed for the border and the shadow
     */
    private static int computeBorderSpace( int style, boolean shadow )
    {
        int result = 0;
        if( style != 0 )
        {
            result += 35;
            if( style == 2 )
            {
                result += 40;
            }
        }
        if( shadow )
        {
            result += 75;
        }

        return result;
    }
    
    /**
	 *
	 * @param crossTabHeader the header
	 * @return the back color of the header
	 */
	public static int getHeaderBackColor( CrossTabHeader crossTabHeader )
	{
	    return PropertyEvaluator.evaluateInt( crossTabHeader.getBackColorFormula(), crossTabHeader.getBackColor(), crossTabHeader.getField() );
	}
	

    /**
     * checks if the total in a header is suppressed.
     * 
     * @param header
     *            the particular header
     * @return true if the total is suppressed, false else
     */
    public static boolean isTotalSuppressed( CrossTabHeader header )
    {
        return PropertyEvaluator.evaluateBoolean( header.getSuppressTotalFormula(), header.getSuppressTotal(), null );
    }

    /**
     * checks if the total ist at the start or at the end
     * 
     * @param list
     *            the header list
     * @return true if at start, false if at end
     */
    public static boolean isTotalOnStart( CrossTabHeaderList list )
    {
        return PropertyEvaluator.evaluateBoolean( list.getTotalOnStartFormula(), list.getTotalOnStart(), null );
    }

    /**
     * check, if the Group label of a crosstab header is suppressed.
     * 
     * @param header
     *            particular header
     * @return true if the GroupLabel is suppressed, false else
     */
    public static boolean isHeaderGroupLabelSuppressed( CrossTabHeader header )
    {

        return PropertyEvaluator.evaluateBoolean( header.getSuppressGroupLabelFormula(), header.getSuppressGroupLabel(), null );

    }
}
