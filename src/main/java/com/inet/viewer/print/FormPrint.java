package com.inet.viewer.print;

import javax.print.attribute.PrintRequestAttribute;

/**
 * Print request attribute for printing on pre-printed forms: when a print request carries it, the page keeps the
 * margins of the report instead of being fitted into the printable area of the printer.
 */
public class FormPrint implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<FormPrint> getCategory() {
        return FormPrint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return "form-print";
    }
}
