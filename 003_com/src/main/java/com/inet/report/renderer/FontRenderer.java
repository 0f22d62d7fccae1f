/*
 * Resolves the effective font attributes of a report element. Each getter evaluates the element's
 * formula through FormulaEvaluator against the element's field and falls back to the stored
 * property. getFontStyle merges several of these into one bit set. isSameFont compares the stored
 * values and formulas of two elements without evaluating anything.
 */
package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FontProperties;
import com.inet.report.FormulaEvaluator;
import com.inet.report.formula.FormulaCalendar;

public class FontRenderer extends FormulaEvaluator
{

  public static String getFontName( FontProperties fontProps )
  {
    return evaluateString( fontProps.getFontNameFormula(), fontProps.getFontName(), ((Element)fontProps).getField() );
  }

  public static int getFontSize( FontProperties fontProps )
  {
    // The stored size is in twips, twenty per point. For example, 240 twips gives 12, which is
    // both the formula's default and the fallback when the formula yields less than 1.
    int fontSize = evaluateInt( fontProps.getFontSizeFormula(), fontProps.getFontSizeTwips() / 20, ((Element)fontProps).getField() );
    if( fontSize < 1 )
      fontSize = fontProps.getFontSizeTwips() / 20;
    return fontSize;
  }

  public static int getFontColor( FontProperties fontProps )
  {
    return evaluateInt( fontProps.getFontColorFormula(), fontProps.getFontColor(), ((Element)fontProps).getField() );
  }

  public static boolean hasUnderline( FontProperties fontProps )
  {
    return evaluateBoolean( fontProps.getUnderlineFormula(), fontProps.isUnderline(), ((Element)fontProps).getField() );
  }

  public static boolean hasStrikeout( FontProperties fontProps )
  {
    return evaluateBoolean( fontProps.getStrikeoutFormula(), fontProps.isStrikeout(), ((Element)fontProps).getField() );
  }

  public static int getFontStyle( FontProperties fontProps )
  {
    // Underline and strikeout come from their own formulas, not from the style formula.
    boolean underline = hasUnderline(fontProps);
    boolean strikeOut = hasStrikeout(fontProps);
    // 1 = bold, 2 = italic, 4 = underline, 8 = strikeout
    int fontStyle = ( fontProps.isItalic() ? 2 : 0 )
        | ( fontProps.isBold() ? 1 : 0 );
    // Only the bold and italic bits are taken from the style formula. For example, bold plus
    // italic gives 3; if the formula returns 6, masking with 3 leaves 2 (italic), and a true
    // underline then makes the result 6.
    fontStyle = evaluateInt( fontProps.getFontStyleFormula(), fontStyle, ((Element)fontProps).getField() );
    fontStyle &= 3; // now fontStyle contains only the font changes Italic or Bold
    fontStyle |= (underline ? 4 : 0)
        | (strikeOut ? 8 : 0); 
    return fontStyle;
  }

  /**
   * Compares stored properties and formula definitions rather than evaluated results, so two fonts
   * whose formulas would produce the same value still count as different when the formulas differ.
   */
  public static boolean isSameFont( FontProperties font1, FontProperties font2 )
  {
    if( font1.getFontColor() != font2.getFontColor())
    {
      return false;
    }
    if(!FormulaCalendar.isEqual( font1.getFontColorFormula(), font2.getFontColorFormula()))
    {
      return false;
    }
    // Null names match only another null name.
    if(font1.getFontName() == null)
    {
      if(font2.getFontName() != null)
      {
        return false;
      }
    }
    else
    {
      if(font2.getFontName() == null || !font1.getFontName().equals( font2.getFontName() ))
      {
        return false;
      }
    }
    if(!FormulaCalendar.isEqual( font1.getFontNameFormula(), font2.getFontNameFormula()))
    {
      return false;
    }
    if(font1.getFontSizeTwips() != font2.getFontSizeTwips())
    {
      return false;
    }
    if(!FormulaCalendar.isEqual( font1.getFontSizeFormula(), font2.getFontSizeFormula()))
    {
      return false;
    }
    if(font1.getFontStyle() != font2.getFontStyle())
    {
      return false;
    }
    if(!FormulaCalendar.isEqual( font1.getFontStyleFormula(), font2.getFontStyleFormula()))
    {
      return false;
    }
    if(!FormulaCalendar.isEqual( font1.getStrikeoutFormula(), font2.getStrikeoutFormula()))
    {
      return false;
    }
    if(!FormulaCalendar.isEqual( font1.getUnderlineFormula(), font2.getUnderlineFormula()))
    {
      return false;
    }
    if(font1.isStrikeout() != font2.isStrikeout())
    {
      return false;
    }
    if(font1.isUnderline() != font2.isUnderline())
    {
      return false;
    }
    return true;
  }
}
