package com.inet.report.formula.parser;

import com.inet.report.formula.Formula;

/**
 * The class ParseResult is a result of a parser compile run. It contains a {@link Formula} and a position.
 */
public class ParseResult
{
    private Formula formula;
    private int position;

    /**
     * Creates a new ParseResult.
     * 
     * @param position position
     * @param formula formula
     */
    public ParseResult( int position, Formula formula )
    {
        // Position and formula are kept as given; null formula is allowed.
        this.position = position;
        this.formula = formula;
    }

    /**
     * @return Returns the formula.
     */
    public Formula getFormula()
    {
        return formula;
    }

    /**
     * @return Returns the position.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Updates the position and formula of this result.
     * 
     * @param position new position
     * @param formula new formula
     */
    public void update( int position, Formula formula )
    {
        // This mutates in place, so every holder of this result sees the new values.
        this.position = position;
        this.formula = formula;
    }

    @Override
    public String toString()
    {
        // With no formula this returns an empty string rather than "null".
        return formula != null ? formula.toString() : "";
    }
}
