package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;

/**
 * A helper class that supports rendering CrossTab objects.
 */
public class CrossTabRenderHelper {

    /**
     * The cast requires the element to implement BorderProperties; top and left widths never
     * include the shadow.
     */
    public static int getTopBorderWidth( Element element ) {
        return computeBorderWidth( BorderRenderer.getTopLineStyle( (BorderProperties)element ), false );
    }

    public static int getLeftBorderWidth( Element element ) {
        return computeBorderWidth( BorderRenderer.getLeftLineStyle( (BorderProperties)element ), false );
    }

    public static int getBottomBorderWidth( Element element ) {
        return computeBorderWidth( BorderRenderer.getBottomLineStyle( (BorderProperties)element ),
                                   BorderRenderer.hasDropShadow( (BorderProperties)element ) );
    }

    public static int getRightBorderWidth( Element element ) {
        return computeBorderWidth( BorderRenderer.getRightLineStyle( (BorderProperties)element ),
                                   BorderRenderer.hasDropShadow( (BorderProperties)element ) );
    }

    /**
     * Example: thick style 2 with a shadow gives 35 + 40 + 75 = 150 twips; no line and no shadow
     * gives 0.
     */
    private static int computeBorderWidth( int lineStyle, boolean hasShadow ) {
        int returnValue = 0;
        if( lineStyle != 0 ) {
            returnValue += 35; // basic width
            if( lineStyle == 2 ) {
                returnValue += 40; // additional width of the thick line style
            }
        }
        if( hasShadow ) {
            returnValue += 75; // width of shadow
        }
        return returnValue;
    }

    /**
     * @param header
     *            header element
     * @return the back color
     */
    public static int getBackColor( CrossTabHeader header ) {
        return FormulaEvaluator.evaluateInt( header.getBackColorFormula(), header.getBackColor(), header.getField() );
    }

    /**
     * @param header
     *            header element
     * @return <code>true</code> if total should be suppressed
     */
    public static boolean isSuppressTotal( CrossTabHeader header ) {
        return FormulaEvaluator.evaluateBoolean( header.getSuppressTotalFormula(), header.getSuppressTotal(), null );
    }

    /**
     * @param header
     *            header list
     * @return <code>true</code> if the total is on start and not on end
     */
    public static boolean isTotalOnStart( CrossTabHeaderList header ) {
        return FormulaEvaluator.evaluateBoolean( header.getTotalOnStartFormula(), header.getTotalOnStart(), null );
    }

    /**
     * @param header
     *            header element
     * @return <code>true</code> if label should be suppressed
     */
    public static boolean isSuppressGroupLabel( CrossTabHeader header ) {
        return FormulaEvaluator.evaluateBoolean( header.getSuppressGroupLabelFormula(), header.getSuppressGroupLabel(), null );
    }

}
