package com.inet.report.formula.ast;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Position;

/**
 * This an internal, additional interface only needed to implement by the java code, not by the runners.
 */
public interface EvaluableInternal extends Evaluable
{

    /**
     * Returns the position of this node in the formula, for better error messages.
     *
     * @return position in the file
     */
    Position getPosition();

    /**
     * Update the position in the file
     *
     * @param position current position
     */
    void setPosition( Position position );

    /**
     * @return set of child Evaluables.
     */
    EvaluableInternal[] getParameters();

    /**
     * This is a code just to mark return types and similar as not initialized.
     */
    public static final int NOT_INITIALIZED = 0x80000000;

    /**
     * Value if a return value is not yet set. Do not normally return this value for the eval result.
     */
    public static final Object UNDEFINED_RETURN = new String();

}
