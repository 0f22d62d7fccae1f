package com.inet.report;

/**
 * This interface defines the default values of form field types.
 */

public interface FormFieldElementConstants
{
    /**
     * The form field element is a text form field.
     */
    public static final int TEXT = 0;

    /**
     * The form field element is a button form field.
     */
    public static final int BUTTON = 1;

    /**
     * The form field element is a check box form field.
     */
    public static final int CHECKBOX = 2;

    /**
     * The form field element is a radio buttons form field.
     */
    public static final int RADIOBUTTONS = 3;

    /**
     * The form field element is a list form field.
     */
    public static final int LIST = 4;

    /**
     * The form field element is a combo box form field.
     */
    public static final int COMBOBOX = 5;

}
