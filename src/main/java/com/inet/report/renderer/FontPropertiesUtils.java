package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FontProperties;
import com.inet.report.PropertiesUtils;
import com.inet.report.formula.FormulaUtils;

/**
 * Utility methods to read values in FontProperties-Targets.
 */
public class FontPropertiesUtils extends PropertiesUtils
{
    /**
     * Evaluates an element's font name.
     * 
     * @param p the element
     * @return the font name
     */
    public static String evalFontName( FontProperties p )
    {
        return evalStringProperty( p.getFontNameFormula(), p.getFontName(), ((Element)p).getField() );
    }

    /**
     * Evaluates an element's font size in points.
     * 
     * @param p the element
     * @return the font size in points
     */
    public static int evalFontSize( FontProperties p )
    {
        // A formula result below 1 point falls back to the stored size; for example, 200 twips
        // gives 10 points.
        int fontSize = evalIntegerProperty( p.getFontSizeFormula(), p.getFontSizeTwips() / 20, ((Element)p).getField() );
        if( fontSize < 1 )
        {
            fontSize = p.getFontSizeTwips() / 20;
        }
        return fontSize;
    }

    /**
     * Evaluates an element's font size in twips.
     * 
     * @param p the element
     * @return the font size in twips
     */
    public static int evalFontSizeTwips( FontProperties p )
    {
        // A default of 0 tells whether the formula gave a usable value; for example, a result of
        // 12 points becomes 240 twips.
        int fontSize = evalIntegerProperty( p.getFontSizeFormula(), 0, ((Element)p).getField() );
        if( fontSize <= 0 )
        {
            fontSize = p.getFontSizeTwips();
        }
        else
        {
            fontSize = fontSize * 20;
        }
        return fontSize;
    }

    /**
     * Evaluates an element's font color.
     * 
     * @param p the element
     * @return the font color
     */
    public static int evalFontColor( FontProperties p )
    {
        return evalIntegerProperty( p.getFontColorFormula(), p.getFontColor(), ((Element)p).getField() );
    }

    /**
     * Evaluates an element's font underline state.
     * 
     * @param p the element
     * @return the font underline state
     */
    public static boolean evalFontUnderline( FontProperties p )
    {
        return evalBooleanProperty( p.getUnderlineFormula(), p.isUnderline(), ((Element)p).getField() );
    }

    /**
     * Evaluates an element's font strikeout state.
     * 
     * @param p the element
     * @return the font strikeout state
     */
    public static boolean evalFontStrikeout( FontProperties p )
    {
        return evalBooleanProperty( p.getStrikeoutFormula(), p.isStrikeout(), ((Element)p).getField() );
    }

    /**
     * Evaluates an element's font styles and deco.
     * 
     * @param p the element
     * @return the font styles and deco state (1 bold, 2 italic, 4 underline, 8 strikeout)
     */
    public static int evalFontStyle( FontProperties p )
    {
        boolean underline = evalFontUnderline( p );
        boolean strikeout = evalFontStrikeout( p );
        // Only bits 1 (bold) and 2 (italic) come from the style formula; underline and strikeout
        // are evaluated separately and OR-ed in as 4 and 8.
        return ( evalIntegerProperty( p.getFontStyleFormula(), ( p.isBold() ? 1 : 0 ) | ( p.isItalic() ? 2 : 0 ), ((Element)p).getField() )
                                                                                                                                                  & 3 )
               | ( underline ? 4 : 0 ) | ( strikeout ? 8 : 0 );
    }

    /**
     * Helper to ensure properties, so equal() methods are not overwritten. See {@link Object#equals(Object)}.
     * 
     * @param source the source
     * @param target the target
     * @return true if equal
     */
    public static boolean equals( FontProperties source, FontProperties target )
    {
        if( source.getFontColor() != target.getFontColor() )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getFontColorFormula(), target.getFontColorFormula() ) )
        {
            return false;
        }
        // Two null font names count as equal; a null and a non-null name do not.
        if( source.getFontName() == null )
        {
            if( target.getFontName() != null )
            {
                return false;
            }
        }
        else if( target.getFontName() == null || !source.getFontName().equals( target.getFontName() ) )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getFontNameFormula(), target.getFontNameFormula() ) )
        {
            return false;
        }
        if( source.getFontSizeTwips() != target.getFontSizeTwips() )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getFontSizeFormula(), target.getFontSizeFormula() ) )
        {
            return false;
        }
        // Compares the stored style and formulas only, not evaluated values, so properties that
        // look alike but come from different sources are unequal.
        if( source.getFontStyle() != target.getFontStyle() )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getFontStyleFormula(), target.getFontStyleFormula() ) )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getStrikeoutFormula(), target.getStrikeoutFormula() ) )
        {
            return false;
        }
        if( !FormulaUtils.equals( source.getUnderlineFormula(), target.getUnderlineFormula() ) )
        {
            return false;
        }
        if( source.isStrikeout() != target.isStrikeout() )
        {
            return false;
        }
        if( source.isUnderline() != target.isUnderline() )
        {
            return false;
        }
        return true;
    }

}
