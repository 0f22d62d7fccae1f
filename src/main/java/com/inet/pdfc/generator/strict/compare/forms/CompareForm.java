package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.model.DrawableElement;

/**
 * The CompareForm is an interface to check to drawable element instances regard of the same position.
 */
public interface CompareForm<T extends DrawableElement> {

    /**
     * Get corresponding compare type for this form
     * @return compare type of this form
     */
    CompareType getCompareType();

    /**
     * Measure distance between a1 and a2 elements.
     * This function returns a double value as distance with meaning:<br>
     * 0 - a perfect match, elements are equals<br>
     * (0,1.0] - in the range of max allowed delta<br>
     * above 1.0 - is for any delta by this maximum or different types.
     *
     * @param a1 the first element to check
     * @param a2 second element o compare
     * @return measured delta between elements
     */
    double measureDistance( T a1, T a2 );

    /**
     * Get upper distance tolerance in pt
     * @param element to check tolerance
     * @return tolerance in pt
     */
    double getTolerance( T element );
}
