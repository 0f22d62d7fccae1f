package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FontProperties;
import com.inet.report.FormulaEvaluator;
import com.inet.report.formula.FormulaBase;

/**
 * Helper class for rendering fonts
 */

public class FontRenderer extends FormulaEvaluator {

    /**
     * @param fp
     *            fontProapertis
     *
     * @return the name of the font
     */
    public static String getFontName( FontProperties fp ) {
        return evaluateString( fp.getFontNameFormula(), fp.getFontName(), ( (Element)fp ).getField() );
    }

    /**
     * Returns the font size in points.
     *
     * @param fp
     *            fontProapertis
     * @return the fontsize
     */
    public static int getFontSize( FontProperties fp ) {
        // The formula is in points, while the stored size is in twips; dividing by 20 converts,
        // e.g. 240 twips = 12 pt.
        int fontSize = evaluateInt( fp.getFontSizeFormula(), fp.getFontSizeTwips() / 20, ( (Element)fp ).getField() );
        // A formula giving a size below 1 is ignored in favour of the stored size.
        if( fontSize < 1 ) {
            fontSize = fp.getFontSizeTwips() / 20;
        }
        return fontSize;
    }

    /**
     * This method returns the font size in twips. If the font size formula returns a positive value it is used,
     * otherwise the font size of the properties.
     *
     * @param fp
     *            fontProapertis
     *
     * @return the font size in twips
     */
    public static int getFontSizeInTwips( FontProperties fp ) {
        // Default 0 means a missing formula or one that evaluates to zero or a negative value both
        // fall back to the stored twips.
        int fontSize = evaluateInt( fp.getFontSizeFormula(), 0, ( (Element)fp ).getField() );
        if( fontSize <= 0 ) {
            return fp.getFontSizeTwips();
        } else {
            return fontSize * 20;
        }
    }

    /**
     * @param fp
     *            fontProapertis
     * @return the forground color of the font.
     */
    public static int getFontColor( FontProperties fp ) {
        return evaluateInt( fp.getFontColorFormula(), fp.getFontColor(), ( (Element)fp ).getField() );
    }

    /**
     * @param fp
     *            fontProapertis
     * @return true if the font will be drawed underlined.
     */
    public static boolean isUnderline( FontProperties fp ) {
        return evaluateBoolean( fp.getUnderlineFormula(), fp.isUnderline(), ( (Element)fp ).getField() );
    }

    /**
     * @param fp
     *            fontProapertis
     * @return true if the font will be drawed strikeout.
     */
    public static boolean isStrikeout( FontProperties fp ) {
        return evaluateBoolean( fp.getStrikeoutFormula(), fp.isStrikeout(), ( (Element)fp ).getField() );
    }

    /**
     * @param fp
     *            fontProapertis
     * @return the style of the font.
     */
    public static int getFontStyle( FontProperties fp ) {
        boolean underline = isUnderline( fp );
        boolean strikeout = isStrikeout( fp );
        // style bits: 1 = bold, 2 = italic, 4 = underline, 8 = strikeout
        int fontStyle =
                        ( fp.isBold() ? 1 : 0 ) | ( fp.isItalic() ? 2 : 0 );
        // Only the bold and italic bits come from the style formula; underline and strikeout come
        // from their own formulas and replace bits 4 and 8.
        return evaluateInt( fp.getFontStyleFormula(), fontStyle, ( (Element)fp ).getField() ) & ( 1 | 2 ) | ( underline
                                                                                                              ? 4
                                                                                                              : 0 )
               | ( strikeout ? 8 : 0 );
    }

    /**
     * Tests if the fonts are the same.
     *
     * @param fp1
     *            Font proapertys of text element 1
     * @param fp2
     *            Font proapertys of text element 2
     *
     * @return true if both fonts are the same
     */
    public static boolean isSameFont( FontProperties fp1, FontProperties fp2 ) {
        // All properties and their formulas must match; font names are compared null-safely.
        if( fp1.getFontColor() != fp2.getFontColor() ) {
            return false;
        }
        if( !FormulaBase.isEqual( fp1.getFontColorFormula(), fp2.getFontColorFormula() ) ) {
            return false;
        }

        if( fp1.getFontName() == null ) {
            if( fp2.getFontName() != null ) {
                return false;
            }
        } else {
            if( fp2.getFontName() == null || !fp1.getFontName().equals( fp2.getFontName() ) ) {
                return false;
            }
        }
        if( !FormulaBase.isEqual( fp1.getFontNameFormula(), fp2.getFontNameFormula() ) ) {
            return false;
        }

        if( fp1.getFontSizeTwips() != fp2.getFontSizeTwips() ) {
            return false;
        }
        if( !FormulaBase.isEqual( fp1.getFontSizeFormula(), fp2.getFontSizeFormula() ) ) {
            return false;
        }

        if( fp1.getFontStyle() != fp2.getFontStyle() ) {
            return false;
        }
        if( !FormulaBase.isEqual( fp1.getFontStyleFormula(), fp2.getFontStyleFormula() ) ) {
            return false;
        }

        if( !FormulaBase.isEqual( fp1.getStrikeoutFormula(), fp2.getStrikeoutFormula() ) ) {
            return false;
        }
        if( !FormulaBase.isEqual( fp1.getUnderlineFormula(), fp2.getUnderlineFormula() ) ) {
            return false;
        }
        if( fp1.isStrikeout() != fp2.isStrikeout() ) {
            return false;
        }
        if( fp1.isUnderline() != fp2.isUnderline() ) {
            return false;
        }

        return true;
    }
}
