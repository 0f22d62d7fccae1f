package com.inet.report;

import com.inet.report.renderer.doc.controller.RendererDocument;

/**
 * Gives the renderers of other packages access to the package private render state of the report elements: the last
 * printed values (for duplicate suppression), the cached lines of a paragraph and whether an element that spans pages
 * is written completely.
 */
public final class Hack {

    /**
     * No instances.
     */
    private Hack() {
    }

    /**
     * Sets the value that was printed last for the element.
     * @param element the element
     * @param value the value, null to forget it
     */
    public static void setLastValue( Element element, Object value ) {
        element.lastValue = value;
    }

    /**
     * Returns the value that was printed last for the element.
     * @param element the element
     * @return the value or null
     */
    public static Object getLastValue( Element element ) {
        return element.lastValue;
    }

    /**
     * Moves the last printed value of the element to its second last value.
     * @param element the element
     */
    public static void setSecondLastValue( Element element ) {
        element.secondLastValue = element.lastValue;
    }

    /**
     * Drops the lines that were cached while the paragraph was formatted, so that they are built again.
     * @param paragraph the paragraph
     */
    public static void clearCacheLines( Paragraph paragraph ) {
        paragraph.setCacheLines( null );
    }

    /**
     * Marks whether an element that can span pages was written completely or must be continued on the next page.
     * @param element the element
     * @param finished true if it was written completely
     */
    public static void setWriteFinish( Element element, boolean finished ) {
        element.writeNotFinish = !finished;
    }

    /**
     * Formats the value of a field element with its format properties.
     * @param element the field element
     * @param renderer the renderer that writes the element
     * @param value the value to format
     * @return the text to print
     */
    public static String formatElement( FieldElement element, RendererDocument renderer, Object value ) {
        return element.formatElement( renderer, value );
    }

    /**
     * Formats a value with the format properties of a field element, as the renderer of the element prints it.
     * @param element the field element
     * @param value the value to format
     * @return the text to print
     */
    public static String formatElement( FieldElement element, Object value ) {
        return element.formatElement( element.renderer, value );
    }

    /**
     * Formats the current value of a field element in the given data with its format properties and manual format
     * formula, as the renderers print it.
     * @param dataHandler the data, positioned on the row to format
     * @param element the field element
     * @return the text to print, null if the manual format formula suppresses the value
     * @throws ReportException if the value can not be evaluated
     */
    public static String formatFieldValue( ReportDataHandler dataHandler, FieldElement element ) throws ReportException {
        Field field = element.getField();
        Object value = PropertiesUtils.evalObjectPropertyWithNullPossible( element.getManualFormatFormula(), dataHandler.getFieldText( field ), field );
        if( value == null || value instanceof String ) {
            return (String)value;
        }
        return element.formatElement( element.renderer, value );
    }
}
