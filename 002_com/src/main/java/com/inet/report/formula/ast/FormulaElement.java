package com.inet.report.formula.ast;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;

/**
 * An interface for all Formula that have their own structure position.
 */
public interface FormulaElement extends Evaluable {

    /**
     * A separate String object, so a reference check against it never matches any other string,
     * even an equal one.
     */
    static Object sentinel = new String();

    /**
     * Get the position of this element within the formula.
     *
     * @return position
     */
    FormulaEnvironment getPosition();

    /**
     * Set the position
     *
     * @param position the position
     */
    void setPosition( FormulaEnvironment position );

    /**
     * Get the elements that this element consists of.
     *
     * @return children of a element or null - never empty
     */
    FormulaElement[] getChildren();
}
