/*
 * Static helpers that resolve the font properties of a report element for rendering: each getter
 * evaluates the property's formula against the element's field and falls back to the stored value.
 * Every FontProperties argument is cast to Element, so one that is not an Element fails with
 * ClassCastException. isSameFont instead compares stored values and formulas without evaluating
 * any of them.
 */
package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FontProperties;
import com.inet.report.PropertyEvaluator;
import com.inet.report.formula.TypeContext;

import java.awt.Font;

public class FontStyles extends PropertyEvaluator
{
    public static String getFontName( FontProperties f )
    {
        return evaluateString( f.getFontNameFormula(), f.getFontName(), ( (Element)f ).getField() );
    }

    public static int getFontSize( FontProperties f )
    {
        // The result is in points, and the default is the stored twips divided by 20; for example,
        // 240 twips gives 12.
        int size = evaluateInt( f.getFontSizeFormula(), f.getFontSizeTwips()/20, ( (Element)f ).getField() );
        // A zero or negative formula result also falls back to the stored size.
        if( size < 1 )
        {
            size = f.getFontSizeTwips()/20;
        }
        return size;
    }
    
    public static int getEffectiveFontSize( FontProperties f )
    {
        // Returns twips rather than points; the default of 0 marks that no usable formula value
        // came back.
        int size = evaluateInt( f.getFontSizeFormula(), 0, ( (Element)f ).getField() );
        if( size <= 0 )
        {
            size = f.getFontSizeTwips();
        }
        else
        {
            // A formula value of 10 points becomes 200 twips.
            size *= 20;
        }
        return size;
    }

    public static int getFontColor( FontProperties f )
    {
        return evaluateInt( f.getFontColorFormula(), f.getFontColor(), ( (Element)f ).getField() );
    }

    public static boolean isUnderline( FontProperties f )
    {
        return evaluateBoolean( f.getUnderlineFormula(), f.isUnderline(), ( (Element)f ).getField() );
    }

    public static boolean isStrikeout( FontProperties f )
    {
        return evaluateBoolean( f.getStrikeoutFormula(), f.isStrikeout(), ( (Element)f ).getField() );
    }

    public static int getFontStyle( FontProperties f )
    {
        // In the expression below, & binds before |, so only the bold and italic bits of the
        // evaluated style survive before underline and strikeout are added; for example, a formula
        // giving 3 with underline on yields 7.
        boolean underline = isUnderline( f );
        boolean strikeout = isStrikeout( f );
        // bits 0 and 1 hold bold and italic, bit 2 underline and bit 3 strikeout
        int fontStyle = evaluateInt( f.getFontStyleFormula(), ( f.isItalic() ? Font.ITALIC : 0 ) | ( f.isBold() ? Font.BOLD : 0 ), ( (Element)f ).getField() )
            & ( Font.ITALIC | Font.BOLD ) | ( underline ? 4 : 0 ) | ( strikeout ? 8 : 0 );
        return fontStyle;
    }

    /**
     * Check, if two FontProperties implementations have the same values.
     *
     * @param a The first FontProperties object.
     * @param b The second FontProperties object.
     * @return Returns true if the objects have the same values in all properties.
     */
    public static boolean isSameFont( FontProperties a, FontProperties b )
    {
        // Compares stored values and formulas pair by pair and returns at the first difference.
        if( a.getFontColor() != b.getFontColor() )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getFontColorFormula(), b.getFontColorFormula() ) )
        {
            return false;
        }
        // Font names are compared null-safely: two nulls match, while one null against a name does
        // not.
        if( a.getFontName() == null )
        {
            if( b.getFontName() != null )
            {
                return false;
            }
        }
        else if( b.getFontName() == null || !a.getFontName().equals( b.getFontName() ) )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getFontNameFormula(), b.getFontNameFormula() ) )
        {
            return false;
        }
        if( a.getFontSizeTwips() != b.getFontSizeTwips() )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getFontSizeFormula(), b.getFontSizeFormula() ) )
        {
            return false;
        }
        // This is each object's stored style, not the evaluated getFontStyle of this class.
        if( a.getFontStyle() != b.getFontStyle() )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getFontStyleFormula(), b.getFontStyleFormula() ) )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getStrikeoutFormula(), b.getStrikeoutFormula() ) )
        {
            return false;
        }
        if( !TypeContext.isSameFormula( a.getUnderlineFormula(), b.getUnderlineFormula() ) )
        {
            return false;
        }
        if( a.isStrikeout() != b.isStrikeout() )
        {
            return false;
        }
        if( a.isUnderline() != b.isUnderline() )
        {
            return false;
        }
        return true;
    }
}
