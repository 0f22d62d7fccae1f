package com.inet.report.renderer;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.BorderUtils;
import com.inet.report.Element;
import com.inet.report.PropertiesUtils;
import com.inet.report.Utils;

/**
 * Utility methods to read values in BorderProperties-Targets.
 */
public class BorderPropertiesUtils extends PropertiesUtils
{
    /**
     * Default line width in twips.
     */
    public static final int LINE_WIDTH = 20;

    /**
     * Returns the line style of the left line of this element.
     * 
     * @param target the element
     * @return the left-line style
     */
    public static int evalBdrStyleLeft( BorderProperties target )
    {
        // Casting to Element requires every BorderProperties target to also be an Element;
        // otherwise this throws ClassCastException.
        return evalIntegerProperty( target.getLeftLineStyleFormula(), target.getLeftLineStyle(), ((Element)target).getField() );
    }

    /**
     * Returns the line style of the right line of this element.
     * 
     * @param target the element
     * @return the right-line style
     */
    public static int evalBdrStyleRight( BorderProperties target )
    {
        return evalIntegerProperty( target.getRightLineStyleFormula(), target.getRightLineStyle(), ((Element)target).getField() );
    }

    /**
     * Returns the line style of the top line of this element.
     * 
     * @param target the element
     * @return the top-line style
     */
    public static int evalBdrStyleTop( BorderProperties target )
    {
        return evalIntegerProperty( target.getTopLineStyleFormula(), target.getTopLineStyle(), ((Element)target).getField() );
    }

    /**
     * Returns the line style of the bottom line of this element.
     * 
     * @param target the element
     * @return the bottom-line style
     */
    public static int evalBdrStyleBottom( BorderProperties target )
    {
        return evalIntegerProperty( target.getBottomLineStyleFormula(), target.getBottomLineStyle(), ((Element)target).getField() );
    }

    /**
     * Returns whether this element has a drop shadow.
     * 
     * @param target the element
     * @return true if this element has a drop shadow
     */
    public static boolean evalDropShadow( BorderProperties target )
    {
        return evalBooleanProperty( target.getDropShadowFormula(), target.isDropShadow(), ((Element)target).getField() );
    }

    /**
     * Returns the backcolor for this element.
     * 
     * @param target the element
     * @return the backcolor for this element
     */
    public static int evalBackColor( BorderProperties target )
    {
        return evalIntegerProperty( target.getBackColorFormula(), target.getBackColor(), ((Element)target).getField() );
    }

    /**
     * Returns the forecolor for this element.
     * 
     * @param target the element
     * @return the forecolor for this element
     */
    public static int evalForeColor( BorderProperties target )
    {
        return evalIntegerProperty( target.getForeColorFormula(), target.getForeColor(), ((Element)target).getField() );
    }

	/**
	 * Checks if the back-box of this element is visible.
	 * 
	 * @param target the element
	 * @return true if the back-box has at least one visible line or a not
	 *         transparent back color or a drop shadow
	 */
	public static boolean isBackBoxVisible(BorderProperties target) {
		// OR-ing the four styles is non-zero exactly when at least one side has a line; a back
		// color of -1 counts as transparent.
		return (evalBdrStyleLeft(target) | evalBdrStyleRight(target) | evalBdrStyleTop(target) | evalBdrStyleBottom(target)) != 0
				|| evalBackColor(target) != -1 || evalDropShadow(target);
	}
	
	/**
	 * Returns the LineWidth in twips.
	 * @param target target
	 * @return lineWidth in twips (see {@link AbstractLineElement#getLineWidth()})
	 */
	public static int getLineWidth(BorderProperties target) {
		// Only line elements carry their own width; all others use the 20 twip default, the same
		// value as LINE_WIDTH.
		return target instanceof AbstractLineElement 
			? ((AbstractLineElement) target).getLineWidth() 
			: LINE_WIDTH;
	}

    /**
     * Returns the height of the bottom border of the element which is taken off by the bottom border. This value can be used to add extra
     * space for a bottom border if a section expands to the element height. If defined by {@link Utils#expandSectionWithElementBorders()},
     * the borders increase the section height with the neccessary size.
     *
     * @param target the element
     * @return the height of the bottom border
     */
    public static int evalBottomBorderHeight( BorderProperties target )
    {
        // When section expansion is off, borders never add height, so the result is 0 whatever the
        // styles are.
        if( !Utils.expandSectionWithElementBorders() )
        {
            return 0;
        }
        return getBottomBorderHeight( evalBdrStyleBottom( target ), evalDropShadow( target ) );
    }

	/**
	 * Returns the height of the bottom border of the element which is taken off
	 * by the bottom border. This value can be used to add extra space for a
	 * bottom border if a section expands to the element height.
	 * 
	 * @param bottomLineStyle the line style
	 * @param hasShadow if the element has a drop shadow and this should be rendered
	 * @return the height of the bottom border in twips
	 */
	public static int getBottomBorderHeight(int bottomLineStyle, boolean hasShadow) {
	    return BorderUtils.getBottomBorderHeight( bottomLineStyle, hasShadow );
	}

	/**
	 * Returns the size of the top border
	 * 
	 * @param border the element to test
	 * @return the line width in twips
	 */
	public static int evalTopBorderSize(BorderProperties border) {
	    return getBorderSize( evalBdrStyleTop( border ) );
	}

	/**
	 * Returns the size of the left border
	 * 
	 * @param border the element to test
	 * @return the line width in twips
	 */
	public static int evalLeftBorderSize(BorderProperties border) {
	    return getBorderSize( evalBdrStyleLeft( border ) );
	}

	/**
	 * Returns the size of the border. Depends on the line style.
	 * 
	 * @param lineStyle the style to test
	 * @return the line width in twips
	 */
	public static int getBorderSize(int lineStyle) {
        // Style 0 means no line, 2 a double line at 75 twips, and every other style counts as a
        // single 35 twip line.
        switch (lineStyle) {
	    	case 0: // no line
	    		return 0;
			case 2: // double line
				return 75;
	    	default:
	    		return 35;
	    }
	}
	
}
