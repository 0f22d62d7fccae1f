package com.inet.report.renderer;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderMetrics;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ReportContext2;

/**
 * Helper class for rendering borders
 */
public class BorderRenderer extends FormulaEvaluator {

    /**
     * @param bp
     *            BorderProperties
     * @return the style of the left line.
     */
    public static int getLeftLineStyle( BorderProperties bp ) {
        // Every getter here uses the formula result when a formula is set and falls back to the
        // stored property otherwise; bp must be an Element, or the cast fails.
        return evaluateInt( bp.getLeftLineStyleFormula(), bp.getLeftLineStyle(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return the style of the right line.
     */
    public static int getRightLineStyle( BorderProperties bp ) {
        return evaluateInt( bp.getRightLineStyleFormula(), bp.getRightLineStyle(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return the style of the top line.
     */
    public static int getTopLineStyle( BorderProperties bp ) {
        return evaluateInt( bp.getTopLineStyleFormula(), bp.getTopLineStyle(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return the style of the bottom line.
     */
    public static int getBottomLineStyle( BorderProperties bp ) {
        return evaluateInt( bp.getBottomLineStyleFormula(), bp.getBottomLineStyle(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return is shadow drawed
     */
    public static boolean hasDropShadow( BorderProperties bp ) {
        return evaluateBoolean( bp.getDropShadowFormula(), bp.isDropShadow(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return the backgound color
     */
    public static int getBackColor( BorderProperties bp ) {
        return evaluateInt( bp.getBackColorFormula(), bp.getBackColor(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return the foreground color
     */
    public static int getForeColor( BorderProperties bp ) {
        return evaluateInt( bp.getForeColorFormula(), bp.getForeColor(), ( (Element)bp ).getField() );
    }

    /**
     * @param bp
     *            BorderProperties
     * @return true if a border line, a back color or a drop shadow is set
     */
    public static boolean hasBorder( BorderProperties bp ) {
        // Bitwise OR of the four styles is non-zero exactly when any line style is non-zero; a
        // back color of -1 counts as none.
        return ( getLeftLineStyle( bp ) | getRightLineStyle( bp ) | getTopLineStyle( bp ) | getBottomLineStyle( bp ) ) != 0
               || getBackColor( bp ) != -1 || hasDropShadow( bp );
    }

    /**
     * Returns the line width of line elements, for all other elements 20 twips.
     *
     * @param object
     *            Some Object that can implement the method
     * @return the line width in twips
     */
    public static int getLineWidth2( BorderProperties object ) {
        if( object instanceof AbstractLineElement ) {
            return ( (AbstractLineElement)object ).getLineWidth();
        } else {
            // 20 twips is one point.
            return 20;
        }
    }

    /**
     * Calculate the size of the bottom border
     *
     * @param bp
     *            BorderProperties
     * @return the size of the bottom border. The value will be in twips.
     */
    public static int getBottomBorderSize( BorderProperties bp ) {
        // When border sizing is globally disabled, the bottom border takes no space at all.
        if( !ReportContext2.isBorderSizeEnabled() ) {
            return 0;
        }
        return BorderMetrics.getBottomBorderSize( getBottomLineStyle( bp ), hasDropShadow( bp ) );
    }

    /**
     * Calculate the top border size.
     *
     * @param bp
     *            BorderProperties
     * @return the size of the top border in twips.
     */
    public static int getTopBorderSize( BorderProperties bp ) {
        return getBorderSizeForStyle( getTopLineStyle( bp ) );
    }

    /**
     * Calculate the left border size.
     *
     * @param bp
     *            BorderProperties
     * @return the size of the left border in twips.
     */
    public static int getLeftBorderSize( BorderProperties bp ) {
        return getBorderSizeForStyle( getLeftLineStyle( bp ) );
    }

    /**
     * Get the thickness of a line style.
     *
     * @param lineStyle
     *            the style of the line
     * @return the thickness in twips
     */
    public static int getBorderSizeForStyle( int lineStyle ) {
        // Style 0 is no line (0 twips), style 2 is the thick line (75), and any other style gets
        // 35 twips.
        switch( lineStyle ) {
            case 2: {
                return 75;
            }
            case 0: {
                return 0;
            }
            default: {
                return 35;
            }
        }
    }

}
