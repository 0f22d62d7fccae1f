package com.inet.report.config.gui.swing;

/**
 * item with a display label and a value
 * 
 */
public class DisplayItem {

    private String val;

    private String label;

    /**
     * The first argument becomes the label shown by toString, the second the value returned by
     * getValue.
     */
    public DisplayItem( String string, String subtype )
    {
        label = string;
        val = subtype;
    }

    /**
     * return the value of this item
     * 
     * @return value
     */
    public String getValue()
    {
        return val;
    }

    /**
     * return the label for this item
     */
    public String toString()
    {
        return label;
    }
}
