package com.inet.report;

import com.inet.report.list.IntPropertyMap;

/**
 * Helpers for the text interpretation properties.
 */
public class TextInterpretationPropertiesUtils extends PropertiesUtils {

    /**
     * Default values of the int properties
     */
    private static final IntPropertyMap DEFAULT_ATTRIBUTES = new IntPropertyMap();
    static {
        // Default 0 for property 1061. Equal values are not written, so readers must assume the
        // same default.
        DEFAULT_ATTRIBUTES.put( 1061, Integer.valueOf( 0 ) );
    }

    /**
     * Print the interpretation properties to XML format
     * 
     * @param ip the interpretation to print
     * @param buffer the {@link StringBuilder} to print into
     * @param spaces the number of spaces before nodes and attributes
     */
    public static void printTextInterpretationPropertiesXML2( TextInterpretationProperties ip, StringBuilder buffer, int spaces ) {
        int textInterpretation = ip.getTextInterpretation();
        // Example: an interpretation of 0 produces no attribute, while 2 is written as an
        // attribute.
        if( !DEFAULT_ATTRIBUTES.checkInteger( 1061, textInterpretation ) ) {
            CoderXML.printAttributeXML2( buffer, spaces, Element.StringProps.TextInterpretation.name(), CoderXML.printInteger( textInterpretation ) );
        }
        FormulaField textInterpretationFormula = ip.getTextInterpretationFormula();
        if( textInterpretationFormula != null ) {
            textInterpretationFormula.savePropertyFormulaXML2( buffer, spaces, "text interpretation" );
        }
        String baseUrl = ip.getBaseUrl();
        // Only null is skipped; an empty base URL is still written.
        if( baseUrl != null ) {
            CoderXML.printAttributeXML2( buffer, spaces, Element.StringProps.BaseUrl.name(), baseUrl );
        }

        // Formulas are written in addition to the static values, each under its own label.
        FormulaField baseUrlFormula = ip.getBaseUrlFormula();
        if( baseUrlFormula != null ) {
            baseUrlFormula.savePropertyFormulaXML2( buffer, spaces, "base url" );
        }
    }

    /**
     * Evaluate the baseUrl.
     * 
     * @param element the element which has the base url
     * @return the baseUrl
     */
    public static String evalBaseUrl( FieldElement element ) {
        return evalStringProperty( element.getBaseUrlFormula(), element.getBaseUrl(), element.getField() );
    }

    /**
     * Evaluate the text interpretation. The text interpretation 3 is replaced by 2 if there is no graphics
     * support for the renderer. 
     * 
     * @param element the element to get the text interpretation
     * @param renderer the renderer to check the graphics support
     * @return the text interpretation
     */
    public static int evalTextInterpretation( FieldElement element, RendererBase renderer ) {
        int textInterpretation = evalIntegerProperty( element.getTextInterpretationFormula(), element.getTextInterpretation(), element.getField() );
        // Example: 3 evaluates to 2 when the renderer lacks Graphics2D support. All other values,
        // and 3 on a capable renderer, pass through unchanged.
        if( textInterpretation == 3 && !renderer.supportsGraphics2D() ) {
            return 2;
        }
        return textInterpretation;
    }
}
