package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.IFormulaData;

/**
 * This class decorates {@link Evaluable}s to complement them with information about the position of the formula in the code.
 * <br>
 * The position of a {@link FormulaException} thrown by the decorated expression is set to the position of this node.
 *
 */
public class DeferredNode extends FormulaNode {

    private Evaluable expression;
    /**
     * Separate from the position in FormulaNode: getPosition is overridden to return this field,
     * while the inherited setPosition writes the superclass field.
     */
    private FormulaPosition position;
    private IFormulaData formulaData;

    /**
     * Constructor of the deferred node.
     *
     * @param expression the decorated node.
     * @param position the position of the AST in the field.
     */
    public DeferredNode(Evaluable expression, FormulaPosition position) {
        this.expression = expression;
        this.position = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren() {
        // The decorator is transparent in the tree: it reports the decorated node's children, not
        // that node itself, and null for a non-ChildNode expression.
        if (expression instanceof ChildNode) {
            return ((ChildNode)expression).getChildren();
        }
        return null;
    }

    /**
     * Overwrites any position the exception already holds, so when decorators are nested the
     * outermost one's position is the one reported.
     */
    private FormulaException attachPosition(FormulaException e) {
        e.setPosition(position);
        if (formulaData != null) {
            e.setFormulaField(formulaData);
        }
        return e;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval(FormulaContext context) throws ReportException {
        // Only FormulaException is repositioned; other ReportExceptions pass through unchanged.
        try {
            return expression.eval(context);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType(FormulaContext context) throws ReportException {
        try {
            return expression.getValueType(context);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext(FormulaContext context, int allowedScopes) throws ReportException {
        try {
            expression.checkContext(context, allowedScopes);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime(FormulaContext context) throws ReportException {
        try {
            return expression.getEvaluateTime(context);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql(FormulaContext context, SqlSyntax sqlSyntax, boolean start, boolean parentheses) throws ReportException {
        try {
            return expression.toSql(context, sqlSyntax, start, parentheses);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing(FormulaContext context) throws ReportException {
        try {
            expression.setReferencing(context);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize(FormulaContext context) throws ReportException {
        // Bypasses copyNode and optimizeNode: the decorated expression's optimized result is
        // returned directly, so this decoration and its position are absent from the optimized
        // tree.
        try {
            return expression.optimize(context);
        } catch (FormulaException e) {
            throw attachPosition(e);
        }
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
    FormulaNode copyNode() {
        return null; // not used and overwritten in optimize
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeNode(FormulaContext context) throws ReportException {
        return null; // not used and overwritten in optimize
    }

}
