package com.inet.report.formula.ast;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaPosition;

/**
 * This is the interface for the nodes of the AST (Abstract Syntax Tree).<br>
 * Apart from the interface of {@link Evaluable} it offers a getter and setter method for the position
 * of a node in the formula.<br>
 * <br>
 * Most classes extend {@link FormulaNode}. This offers default implementations for most<br>
 * methods of this interface.
 *
 */
public interface ChildNode extends Evaluable {

    /**
     * Shared marker object.
     */
    static Object marker = new String(); //NOSONAR

    /**
     * @return the position linked to this node in the formula.
     */
    FormulaPosition getPosition();

    /**
     * Stores the position of a node in the formula.
     *
     * @param position the position to set.
     */
    void setPosition(FormulaPosition position);

    /**
     * Returns the sub-components of the node.
     *
     * @return the sub-components, or {@code null} if there are none.
     */
    ChildNode[] getChildren();
}
