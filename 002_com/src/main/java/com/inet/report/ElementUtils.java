package com.inet.report;

/**
 * A set of utility methods to avoid making methods in the element classes public that should be private.
 */
public class ElementUtils {

    /**
     * Set a new element value for the element.
     *
     * @param element the element instance
     * @param value   the new value
     */
    public static void setElementValue( Element element, Object value ) {
        // Only sets the pending value. committedValue changes only through commitElementValue.
        element.elementValue = value;
    }

    /** 
     * Get the element value.
     * 
     * @param element the element instance
     * @return the element value
     */
    public static Object getElementValue( Element element ) {
        return element.elementValue;
    }

    /** 
     * Commits the element value that was set with 
     * <code>setElementValue</code> to the element.
     * 
     * @param element the element instance
     */
    public static void commitElementValue( Element element ) {
        // The committed value takes the same reference. A later setElementValue does not change
        // it.
        element.committedValue = element.elementValue;
    }

    /**
     * Resets the part list of the paragraph.
     * 
     * @param paragraph the element instance
     */
    public static void resetParagraph( Paragraph paragraph ) {
        // Clearing the part list with null resets the paragraph's parts.
        paragraph.setPartList( null );
    }
    
    /**
     * Evaluates the element for the given data object.
     * 
     * @param element the element instance
     * @param context the context that contains the actual report object
     * @param object  the current data object
     * @return the evaluation result
     */
    public static String evaluateElement( AbstractValueElement element, ReportContext context, Object object ) {
        return element.evaluate( context, object );
    }

    /**
     * Sets whether the element is hidden.
     * 
     * @param element the element instance
     * @param value   flag if the element should be hidden
     */
    public static void setHidden( Element element, boolean value )  {
        // Hidden is stored inverted: hiding sets visible to false.
        element.visible = !value;
    }

}
