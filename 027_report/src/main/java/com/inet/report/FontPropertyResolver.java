package com.inet.report;

/**
 * This class contains a collection of font property resolver methods.
 */
public final class FontPropertyResolver extends FormulaFieldValues
{

    /**
     * The cast requires every FontProperties passed to these resolvers to also be an Element.
     */
    public static String resolveFontName( ReportContext engine, FontProperties elem )
    {
        return evaluateString( engine, elem.getFontNameFormula(), elem.getFontName(),
                               ( (Element)elem ).getField() );
    }


    /**
     * Evaluate size in points and return value in twips.
     */
    public static int resolveFontSize( ReportContext engine, FontProperties elem )
    {
        // The formula's default is 0, so a result of 0 or less falls back to the stored twips
        // value. Otherwise points become twips at 20 per point; for example, 12 pt gives 240.
        int sizeInPoints = evaluateInt( engine, elem.getFontSizeFormula(), 0, ( (Element)elem ).getField() );
        if( sizeInPoints <= 0 )
        {
            return elem.getFontSizeTwips();
        }
        else
        {
            return sizeInPoints * 20;
        }
    }


    public static int resolveFontColor( ReportContext engine, FontProperties elem )
    {
        return evaluateInt( engine, elem.getFontColorFormula(), elem.getFontColor(), ( (Element)elem ).getField() );
    }


    private static boolean resolveUnderline( ReportContext engine, FontProperties elem )
    {
        return evaluateBoolean( engine, elem.getUnderlineFormula(), elem.isUnderline(), ( (Element)elem ).getField() );
    }


    private static boolean resolveStrikeout( ReportContext engine, FontProperties elem )
    {
        return evaluateBoolean( engine, elem.getStrikeoutFormula(), elem.isStrikeout(), ( (Element)elem ).getField() );
    }


    /**
     * Return the font style based on all font style formulas. In the returned integer 1 represents bold,
     * 2 italic, 4 underline and 8 strikeout.
     */
    public static int resolveFontStyle( ReportContext engine, FontProperties elem )
    {
        boolean underline = resolveUnderline( engine, elem );
        boolean strikeout = resolveStrikeout( engine, elem );
        int italic = elem.isItalic() ? 2 : 0;
        int bold = elem.isBold() ? 1 : 0;

        // The default passed to the formula comes from the italic and bold flags. Only bits 1 and
        // 2 of the result are kept, and underline and strikeout come solely from their own
        // formulas. Example: a result of 15 with neither underline nor strikeout gives 3.
        int fontStyle = evaluateInt( engine, elem.getFontStyleFormula(), italic | bold, ( (Element)elem ).getField() );
        // keep only the bold and italic bits of the formula result
        fontStyle = fontStyle & 3;

        fontStyle = fontStyle
                    | ( underline ? 4 : 0 )
                    | ( strikeout ? 8 : 0 );

        return fontStyle;
    }

}
