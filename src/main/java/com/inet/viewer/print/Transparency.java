package com.inet.viewer.print;

import javax.print.attribute.PrintRequestAttribute;

/**
 * Print request attribute that asks for transparent painting: when a print request carries it, transparent colors and
 * images keep their alpha instead of being blended with white.
 */
public class Transparency implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<Transparency> getCategory() {
        return Transparency.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return "transparency";
    }
}
