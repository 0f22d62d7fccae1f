/*
 * Resolves the font attributes a renderer needs for a report element. Each getter evaluates the
 * element's optional formula through the inherited FormulaEvaluator helpers and falls back to the
 * stored value. getFontStyleFlags merges bold and italic with the separately evaluated underline
 * and strikeout into one bit mask. isSameFont compares the stored values and formulas of two
 * elements without evaluating any of them.
 */
package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FontProperties;
import com.inet.report.FormulaEvaluator;
import com.inet.report.formula.FormulaCalendarUtil;

/**
 * The font.
 * Allows the access to the font style like font, font name, style and effects, see {@link FontProperties}
 *
 */
public class ElementTextStyles extends FormulaEvaluator{

    /**
     * The font name or family, for instance Arial.
     *
     * @return name or family
     */
    public static String getFontName( FontProperties element ) {
        return evaluateString( element.getFontNameFormula(), element.getFontName(), ((Element)element).getField() );
    }

    /**
     * The point size (1/72th inches).
     *
     * @return point size
     */
    public static int getFontSizePoints( FontProperties element ) {
        // The stored size in twips divided by 20 is the formula default, so 240 twips gives 12
        // points; integer division drops fractions, so 250 twips also gives 12.
        int fontSize = evaluateInt( element.getFontSizeFormula(), element.getFontSizeTwips() / 20, ((Element)element).getField() );
        // A formula result below 1 is not a usable size, so the stored size is used instead.
        if( fontSize < 1 ) {
            fontSize = element.getFontSizeTwips() / 20;
        }
        return fontSize;
    }

    /**
     * The font size in twips (1/1440th inches).
     *
     * @return font size
     */
    public static int getFontSizeTwips( FontProperties element ) {
        // The default of 0 lets a missing or non-positive formula result be told apart from a real
        // one, so the stored twips are used in that case.
        int fontSize = evaluateInt( element.getFontSizeFormula(), 0, ((Element)element).getField() );
        if( fontSize <= 0 ) {
            fontSize = element.getFontSizeTwips();
        } else {
            // A formula result is read as points, so 10 becomes 200 twips.
            fontSize = fontSize * 20;
        }
        return fontSize;
    }

    /**
     * The font color.
     *
     * @return the color
     */
    public static int getFontColor( FontProperties element ) {
        return evaluateInt( element.getFontColorFormula(), element.getFontColor(), ((Element)element).getField() );
    }

    /**
     * Returns if the text is underlined.
     *
     * @return boolean if underlined.
     */
    public static boolean isUnderline( FontProperties element ) {
        return evaluateBoolean( element.getUnderlineFormula(), element.isUnderline(), ((Element)element).getField() );
    }

    /**
     * Returns if the text is striked out.
     *
     * @return boolean if striked out.
     */
    public static boolean isStrikeout( FontProperties element ) {
        return evaluateBoolean( element.getStrikeoutFormula(), element.isStrikeout(), ((Element)element).getField() );
    }

    /**
     * Create the font style and return it.
     *
     * @return style flags: 1 bold, 2 italic, 4 underline, 8 strikeout
     */
    public static int getFontStyleFlags( FontProperties element ) {
        // Underline and strikeout come from their own formulas, not from the style formula.
        boolean underline = isUnderline( element );
        boolean strikeout = isStrikeout( element );
        int style;
        if( element.isBold() ) {
            if( element.isItalic() ) {
                style = 3;
            } else {
                style = 1;
            }
        } else {
            if( element.isItalic() ) {
                style = 2;
            } else {
                style = 0;
            }
        }
        // The bold and italic value worked out above is the default for the style formula.
        style = evaluateInt( element.getFontStyleFormula(), style, ((Element)element).getField() );
        // Only the low two bits of the style result are kept, then bits 4 and 8 are added from
        // underline and strikeout. For example, a formula result of 13 keeps only bold (1), and
        // with underline set the result is 5.
        style = ( style & 0x03 )
                | ( underline ? 4 : 0 )
                | ( strikeout ? 8 : 0 );
        return style;
    }

    /**
     * Compares raw stored values and formula objects rather than evaluated results, returning
     * false at the first difference.
     */
    public static boolean isSameFont( FontProperties el1, FontProperties el2 ) {
        if( el1.getFontColor() != el2.getFontColor() ) {
            return false;
        }
        if( !FormulaCalendarUtil.formulasEqual( el1.getFontColorFormula(), el2.getFontColorFormula() ) ) {
            return false;
        }

        // Two null font names count as equal, while exactly one null is a mismatch.
        if( el1.getFontName() == null ) {
            if( el2.getFontName() != null ) {
                return false;
            }
        } else {
            if( el2.getFontName() != null ) {
                if( !el1.getFontName().equals( el2.getFontName() ) ) {
                    return false;
                }
            } else {
                return false;
            }
        }
        if( !FormulaCalendarUtil.formulasEqual( el1.getFontNameFormula(), el2.getFontNameFormula() ) ) {
            return false;
        }

        if( el1.getFontSizeTwips() != el2.getFontSizeTwips() ) {
            return false;
        }
        if( !FormulaCalendarUtil.formulasEqual( el1.getFontSizeFormula(), el2.getFontSizeFormula() ) ) {
            return false;
        }

        if( el1.getFontStyle() != el2.getFontStyle() ) {
            return false;
        }
        if( !FormulaCalendarUtil.formulasEqual( el1.getFontStyleFormula(), el2.getFontStyleFormula() ) ) {
            return false;
        }

        // Strikeout and underline are checked on their own because getFontStyleFlags takes them
        // from their own getters and not from the font style.
        if( !FormulaCalendarUtil.formulasEqual( el1.getStrikeoutFormula(), el2.getStrikeoutFormula() ) ) {
            return false;
        }
        if( !FormulaCalendarUtil.formulasEqual( el1.getUnderlineFormula(), el2.getUnderlineFormula() ) ) {
            return false;
        }
        if( el1.isStrikeout() != el2.isStrikeout() ) {
            return false;
        }
        if( el1.isUnderline() != el2.isUnderline() ) {
            return false;
        }
        return true;
    }

}
