package com.inet.report;

import com.inet.report.list.ListHelper;

/**
 * writes text interpretation to XML
 *
 */
public class TextInterpretationUtil extends FormulaEvaluator
{

    /**
     * Default values of the written properties; a property with its default value is not written.
     */
    private static final ListHelper defaults = new ListHelper();
    static
    {
        // text interpretation property defaults to 0
        defaults.put( 1061, Integer.valueOf( 0 ) );
    }

    /**
     * writes text interpretation properties to XML
     *
     * @param implementation {@link TextInterpretationProperties} to be read from
     * @param buffer {@link StringBuilder} to be written to
     * @param childlevel current tabulator level
     */
    public static void writeXml( TextInterpretationProperties implementation, StringBuilder buffer, int childlevel )
    {
        int im = implementation.getTextInterpretation();
        // Written only when it differs from the default 0, so a missing element must be read as 0.
        if( !defaults.equalsInt( 1061, im ) )
        {
            ReportXmlWriter.appendValueElement( buffer, childlevel, Element.Attribute.TextInterpretation.name(),
                ReportXmlWriter.toIntString( im ) );
        }
        FormulaField formula = implementation.getTextInterpretationFormula();
        if( formula != null )
        {
            // The formula and the plain value are written independently and may both be present.
            formula.savePropertyFormula( buffer, childlevel, "text interpretation" );
        }
        String baseUrl = implementation.getBaseUrl();
        // A null base URL is not written.
        if( baseUrl != null )
        {
            ReportXmlWriter.appendValueElement( buffer, childlevel, Element.Attribute.BaseUrl.name(), baseUrl );
        }
        formula = implementation.getBaseUrlFormula();
        if( formula != null )
        {
            formula.savePropertyFormula( buffer, childlevel, "base url" );
        }
    }

    /**
     * resolves the base URL for the given {@link FieldElement}
     *
     * @param fe the {@link FieldElement}
     * @return base URL as {@link String}
     */
    public static String resolveBaseUrl( FieldElement fe )
    {
        // The formula, the stored value and the element's field all go to the evaluator.
        return evaluateString( fe.getBaseUrlFormula(), fe.getBaseUrl(), fe.getField() );
    }

    /**
     * resolves the value of text interpretation from given {@link FieldElement}
     *
     * @param fe the {@link FieldElement}
     * @param rs the {@link ReportContext}
     * @return the value of text interpretation formula
     */
    public static int resolveTextInterpretation( FieldElement fe, ReportContext rs )
    {
        int mode = evaluateInt( fe.getTextInterpretationFormula(), fe.getTextInterpretation(), fe.getField() );
        // Mode 3 becomes 2 when the context does not support graphics, so callers never get 3
        // there.
        if( mode  == 3 && !rs.supportsGraphics() )
        {
            mode = 2;
        }
        return mode;
    }

}
