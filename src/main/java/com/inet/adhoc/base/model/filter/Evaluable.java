package com.inet.adhoc.base.model.filter;

/**
 * A part of an ad hoc filter that can be written as a formula expression.
 */
public interface Evaluable {

    /**
     * Returns the formula text of this part.
     *
     * @return the formula text
     */
    String eval();
}
