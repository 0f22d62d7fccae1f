package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaPosition;

import java.io.Serializable;
import java.util.List;

/**
 * Abstract superclass of all AST nodes.
 * <ul>
 * <li>This class provides a default implementation for the position field
 * <li>Utility methods to implement the required interface methods of all AST
 * nodes are provided.
 * </ul>
 */
public abstract class FormulaNode implements ChildNode, Serializable {

    /**
     * Null when the node was created without a position.
     */
    private FormulaPosition position;

    /**
     * Default constructor without setting a position.
     *
     */
    public FormulaNode() {
        // empty constructor
    }

    /**
     * Constructor to set the position on this node.
     *
     * @param position the position to set.
     */
    public FormulaNode(FormulaPosition position) {
        this.position = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaPosition getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition(FormulaPosition position) {
        this.position = position;
    }

    /**
     * Adds a child if it is an instance of {@link ChildNode} to the list of
     * children.
     *
     * @param child sub-component to add.
     * @param children target list.
     */
    void addChild(Object child, List<ChildNode> children) {
        // Null and non-ChildNode values are skipped without error.
        if (child instanceof ChildNode) {
            children.add((ChildNode)child);
        }
    }

    /**
     * Adds all children of an array to the list of children.
     *
     * @param childrenToAdd list of components to add.
     * @param children target list.
     */
    void addChildren(Object[] childrenToAdd, List<ChildNode> children) {
        // A null array adds nothing.
        if (childrenToAdd == null) {
            return;
        }
        for (Object child : childrenToAdd) {
            addChild(child, children);
        }
    }

    /**
     * {@inheritDoc}<br>
     * The {@link #optimize(FormulaContext)} call<br>
     * creates a copy, such that the AST can still be used. Only the {@link #copyNode()}<br>
     * method should be overridden to cope with additional node fields.<br>
     * The method {@link #optimizeNode(FormulaContext)} contains the optimization logic.
     *
     */
    @Override
    public Evaluable optimize(FormulaContext context) throws ReportException {
        // The copy is optimized so optimizeNode may overwrite its fields while this node and its
        // tree stay usable. Subclasses must copy every extra field in copyNode, or the optimized
        // node loses it.
        FormulaNode clone = copyNode();
        return clone.optimizeNode(context);
    }

    /**
     * Creates the copy of this node that is optimized.
     *
     * @return copy of this node.
     */
    abstract FormulaNode copyNode();

    /**
     * Method implementing the optimization algorithm.
     *
     * @param context the formula context
     * @return new node to use for evaluation.
     * @throws ReportException if an error occurs
     */
    abstract Evaluable optimizeNode(FormulaContext context) throws ReportException;
}
