package com.inet.report;

import java.util.ArrayList;

/**
 * This class gives access to the internal render state of some report elements. It can be
 * used to reset and recalculate some elements on demand.
 */
public class ReportRenderState
{

    /**
     * Set the value attached to this element.
     * 
     * @param element the element to be used
     * @param object the value to be attached
     */
    public static void setElementValue( Element element, Object object )
    {
        // The element keeps the reference itself. No copy is made.
        element.attachedObject = object;
    }

    /**
     * Get the value attached to this element
     * 
     * @param element the element
     * @return the attached value
     */
    public static Object getElementValue( Element element )
    {
        return element.attachedObject;
    }

    /**
     * Copy the current object attached to the element to the attached data field in the element
     * 
     * @param element the element
     */
    public static void copyElementValue( Element element )
    {
        // Both fields then refer to the same object.
        element.attachedData = element.attachedObject;
    }

    /**
     * Clears the layout item cache for this paragraph.
     * 
     * @param paragraph the paragraph to clear
     */
    public static void clearParagraphList( Paragraph paragraph )
    {
        // Passing null drops the stored layout items.
        paragraph.setLayoutItems( (ArrayList)null );
    }

    /**
     * Formats the value of this element
     * 
     * @param element the element
     * @param renderer the report context
     * @param value the value to format
     * @return the formated value
     */
    public static String formatElementValue( AbstractValueElement element, ReportContext renderer, Object value )
    {
        return element.formatValue( renderer, value );
    }

    /**
     * Set the dirty state to the opposite of the given value
     * 
     * @param element the element
     * @param flag the flag
     */
    public static void setElementFlag( Element element, boolean flag )
    {
        // The flag is inverted: passing true clears the dirty state, and false sets it.
        element.dirty = !flag;
    }
}
