package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;

import java.io.Serializable;
import java.util.List;

/**
 * A supertype for formula elements. Holds the position and provides the optimization by copying and simplifying.
 */
public abstract class Expression implements FormulaElement, Serializable {

    private FormulaEnvironment position;

    /**
     * Create a new element without position.
     */
    public Expression() {
    }

    /**
     * Create a new element with a given position.
     *
     * @param position the AST position.
     */
    public Expression( FormulaEnvironment position ) {
        this.position = position;
    }

    @Override
    public FormulaEnvironment getPosition() {
        return position;
    }

    @Override
    public void setPosition( FormulaEnvironment position ) {
        this.position = position;
    }

    /**
     * Add this node as a Formula Element to the provided list if available.
     *
     * @param node to check
     * @param list to add
     */
    void addNode( Object node, List<FormulaElement> list ) {
        // Null fails instanceof, so absent nodes are skipped.
        if( node instanceof FormulaElement ) {
            list.add( (FormulaElement)node );
        }
    }

    /**
     * Add every node of the array that is a Formula Element to the list.
     *
     * @param nodes to add, may be null
     * @param list to add
     */
    void addNodes( Object[] nodes, List<FormulaElement> list ) {
        // A null array adds nothing. Its null entries are dropped by addNode.
        if( nodes == null ) {
            return;
        }
        for( Object ou : nodes ) {
            addNode( ou, list );
        }
    }

    /**
     * The default will just copy and simplify this expression
     */
    @Override
    public Evaluable optimize( EvalContext context ) throws ReportException {
        // simplify writes into the node it runs on, so it gets a copy and the original keeps its
        // parts. copy() must therefore duplicate any array that simplify replaces entries in.
        return copy().simplify( context );
    }

    /**
     * A copy of this expression
     *
     * @return copy of this expression
     */
    abstract Expression copy();

    /**
     * Simplify this expression and return the optimized one.
     *
     * @param context to resolve data
     * @return the optimized expression.
     * @throws ReportException if something goes wrong
     */
    abstract Evaluable simplify( EvalContext context ) throws ReportException;

}
