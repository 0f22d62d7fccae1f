package com.inet.report.formula;

/**
 * This is the interface for Formula functions and Formula Fields.
 */
public interface IFormulaData {

    /**
     * Sets the parsed tree of the Formula code. This is the internal representation of the Formula code.
     * 
     * @param ex The parsed tree.
     */
    public void setFormulaTree( Formula ex );

    /**
     * gets the parsed tree of the Formula code. This is the internal representation of the Formula code.
     * 
     * @return The parsed Formula tree.
     */
    public Formula getFormulaTree();

    /**
     * Returns the syntax of the expression returned by {@link #getFormula()}.
     * 
     * @return the syntax
     */
    public abstract int getSyntax();

    /**
     * Set the syntax of this fields formula.
     * 
     * @param syntax the syntax of the formula
     */
    public abstract void setSyntax( int syntax );

    /**
     * See if this field has fully compiled yet.
     * 
     * @return <code>true</code> if there is no need to compile this field again.
     */
    boolean isOptimized();

    /**
     * Set this field "compiled and optimized".
     */
    void setOptimized();

    /**
     * Set the raw formula text.
     * 
     * @param formula the formula
     */
    public abstract void setFormula( String formula );

    /**
     * Return the Name of this {@link IFormulaData}. May be null.
     * 
     * @return the name or null
     */
    public abstract String getName();

    /**
     * Get the raw formula text.
     * 
     * @return the formula
     */
    String getFormula();

    /**
     * Returns the {@link LocalVariableTable} that contains all local variables used in this formula.
     * 
     * @return the local variable table
     */
    public LocalVariableTable getLocalVariables();

    /**
     * remove all local variables for this data
     */
    public void clearLocalVariables();
}
