package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaNode;

/**
 * A formula tree together with its kind.
 *
 */
public class ParseResult
{
    /**
     * The current formula.
     */
    private FormulaNode formula;

    /**
     * The kind of the result.
     */
    private int kind;

    /**
     * @param kind
     * @param formula
     */
    public ParseResult( int kind, FormulaNode formula )
    {
        // Holds a parse tree together with the kind of the rule that produced it.
        this.kind = kind;
        this.formula = formula;
    }

    /**
     * @return the formula
     */
    public FormulaNode getFormula()
    {
        return formula;
    }

    /**
     * @return the kind
     */
    public int getKind()
    {
        return kind;
    }

    /**
     * @param kind
     * @param formula
     */
    public void update( int kind, FormulaNode formula )
    {
        this.kind = kind;
        this.formula = formula;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return formula != null ? formula.toString() : "";
    }
}
