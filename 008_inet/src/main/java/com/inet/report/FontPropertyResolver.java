package com.inet.report;

import com.inet.report.formula.FormulaFunctions;

import java.awt.Font;

/**
 * Helper class to resolve font properties.
 */
public class FontPropertyResolver extends FormulaFieldBase {

    /**
     * @param context the report context
     * @param fp      the properties
     * @return font name
     */
    public static String resolveFontName( ReportContext context, FontProperties fp ) {
        // Each resolver casts the properties to Element to reach its field, so callers must pass
        // an object that is both FontProperties and Element.
        return evaluateFormula( context,
                fp.getFontNameFormula(),
                fp.getFontName(),
                ((Element)fp).getField() );
    }

    /**
     * @param context the report context
     * @param fp      the properties
     * @return font size in points
     */
    public static int resolveFontSize( ReportContext context, FontProperties fp ) {
        int ret = evaluateFormula( context,
                fp.getFontSizeFormula(),
                fp.getFontSizeTwips() / 20,
                ((Element)fp).getField() );
        // A formula result below one point falls back to the static size; e.g. 240 twips gives 12
        // points.
        if( ret < 1 ) {
            ret = fp.getFontSizeTwips() / 20;
        }
        return ret;
    }

    /**
     * @param context the report context
     * @param fp      the properties
     * @return font color
     */
    public static int resolveFontColor( ReportContext context, FontProperties fp ) {
        return evaluateFormula( context,
                fp.getFontColorFormula(),
                fp.getFontColor(),
                ((Element)fp).getField() );
    }

    /**
     * Resolve the underline font property.
     *
     * @param context the report context
     * @param fp      the properties
     * @return the final resolved font underline property
     */
    public static boolean resolveUnderline( ReportContext context, FontProperties fp ) {
        return evaluateFormula( context, fp.getUnderlineFormula(), fp.isUnderline(), ((Element)fp).getField() );
    }

    /**
     * @param context the report context
     * @param fp      the properties
     * @return the final resolved font strikeout property
     */
    public static boolean resolveStrikeout( ReportContext context, FontProperties fp ) {
        return evaluateFormula( context, fp.getStrikeoutFormula(), fp.isStrikeout(), ((Element)fp).getField() );
    }

    /**
     * @param context the report context
     * @param fp      the properties
     * @return font style flags: bold and italic as in java.awt, 4 for underline, 8 for strikeout
     */
    public static int resolveFontStyle( ReportContext context, FontProperties fp ) {
        // Underline and strikeout are resolved before the style formula is evaluated.
        boolean underline = resolveUnderline( context, fp );

        boolean strikeout = resolveStrikeout( context, fp );
        int fontStyle = fp.isBold() ? Font.BOLD : Font.PLAIN;
        fontStyle = fontStyle | (fp.isItalic() ? Font.ITALIC : Font.PLAIN);
        fontStyle = evaluateFormula( context, fp.getFontStyleFormula(), fontStyle, ((Element)fp).getField() );
        // Only bold and italic survive from the formula result; any other bits it returns are
        // masked off so they cannot collide with the underline and strikeout flags added below.
        fontStyle = fontStyle & (Font.BOLD | Font.ITALIC);
        // Underline and strikeout come from their own properties and formulas, never from the
        // style formula, so e.g. bold with strikeout gives 1 | 8 = 9.
        fontStyle = fontStyle | (underline ? 4 : 0);
        fontStyle = fontStyle | (strikeout ? 8 : 0);
        return fontStyle;
    }

    /**
     * Compare the style of two elements.
     *
     * @param ff element with font properties
     * @param sf element with font properties
     * @return true, if the style of both elements equal
     */
    public static boolean isFontEqual( FontProperties ff, FontProperties sf ) {
        // Static values and their formulas are compared pairwise; any difference, including a
        // formula present on only one side, makes the fonts unequal.
        if( ff.getFontColor() != sf.getFontColor() ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getFontColorFormula(), sf.getFontColorFormula() ) ) {
            return false;
        }
        // Two null font names count as equal; a null and a non-null name do not.
        if( ff.getFontName() == null ) {
            if( sf.getFontName() != null ) {
                return false;
            }
        } else if( sf.getFontName() == null || !ff.getFontName().equals( sf.getFontName() ) ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getFontNameFormula(), sf.getFontNameFormula() ) ) {
            return false;
        }
        if( ff.getFontSizeTwips() != sf.getFontSizeTwips() ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getFontSizeFormula(), sf.getFontSizeFormula() ) ) {
            return false;
        }
        if( ff.getFontStyle() != sf.getFontStyle() ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getFontStyleFormula(), sf.getFontStyleFormula() ) ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getStrikeoutFormula(), sf.getStrikeoutFormula() ) ) {
            return false;
        }
        if( !FormulaFunctions.sameFormula( ff.getUnderlineFormula(), sf.getUnderlineFormula() ) ) {
            return false;
        }
        if( ff.isStrikeout() != sf.isStrikeout() ) {
            return false;
        }
        if( ff.isUnderline() != sf.isUnderline() ) {
            return false;
        }
        return true;
    }
}
