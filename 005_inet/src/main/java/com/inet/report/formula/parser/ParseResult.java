package com.inet.report.formula.parser;

import com.inet.report.formula.Expression;

/**
 * ParseResult is a wrapper for the parsing result
 */
public class ParseResult {

    /**
     * Both fields stay mutable through set, so one instance can be reused as the parser advances.
     */
    private int index;

    private Expression formula;

    /**
     * @param index current index of the parser, the index is a marker to control the current building parents expression.
     * @param formula the current parsed formula
     */
    public ParseResult( int index, Expression formula )
    {
        this.index = index;
        this.formula = formula;
    }

    /**
     * @return the result of the search
     */
    public Expression getFormula()
    {
        return formula;
    }

    /**
     * This index is a current marker of the parsing to control the expression tree build
     *
     * @return the current markers index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Set the index and formula
     *
     * @param index index
     * @param formula formula (null if none)
     */
    public void set( int index, Expression formula )
    {
        this.index = index;
        this.formula = formula;
    }

    @Override
    public String toString()
    {
        // Prints an empty string rather than "null" when no formula is set.
        return formula != null ? formula.toString() : "";
    }

}
