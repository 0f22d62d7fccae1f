package com.inet.report;

/**
 * Access to internal members of elements.
 */
public class ElementAccessor {

    /**
     * Sets the run state. Use for state tracking over multiple engine runs.
     * @param element the element to set
     * @param runState the run state to set
     */
    public static void setRunState(Element element, Object runState) {
        // Written directly to element fields; nothing is copied or validated.
        element.runState = runState;
    }

    /**
     * Gets the run state. Use for state tracking over multiple engine runs.
     * @param element the element
     * @return the run state
     */
    public static Object getRunState(Element element) {
        return element.runState;
    }

    /**
     * Copies the run state to the previous run state. Use for state tracking over multiple engine runs.
     * @param element the element
     */
    public static void copyRunState(Element element) {
        // Copies the reference, so both states share the same object until runState is replaced.
        element.previousRunState = element.runState;
    }

    /**
     * Clears the link to the last paragraph part.
     * @param paragraph the paragraph
     */
    public static void clearParagraph(Paragraph paragraph) {
        paragraph.setLastPart(null);
    }

    /**
     * Format the element value.
     * @param valueElement the element
     * @param controller the report context
     * @param value     the value to format
     * @return the formatted value
     */
    public static String formatElementValue(AbstractValueElement valueElement, ReportContext2<?> controller, Object value) {
        return valueElement.formatValue(controller, value);
    }

    /**
     * Set the element visibility.
     * @param element the element
     * @param visible the visibility
     */
    public static void setElementVisible(Element element, boolean visible) {
        // Stored inverted, as a hidden flag.
        element.hidden = !visible;
    }
}
