package com.inet.report.formula;

import java.io.Serializable;

/**
 * Data of a formula: its text, syntax, parsed tree and local variables.
 */
public interface IFormulaData extends Serializable {

    /**
     * Set calculation tree
     *
     * @param tree the calculation tree
     */
    public void setFormulaTree( Evaluable tree );

    /**
     * Get calculation tree
     *
     * @return fm tree
     */
    public Evaluable getFormulaTree();

    /**
     * Get syntax of formula
     *
     * @return FormulaSyntax.XXX
     */
    public int getSyntax();

    /**
     * Set syntax of formula
     *
     * @param syntax the syntax
     */
    public void setSyntax( int syntax );

    /**
     * Check if a formula is optimized
     *
     * @return true if formula was optimized
     */
    public boolean isOptimized();

    /**
     * Set formula optimized
     */
    public void setOptimized();

    /**
     * Set formula definition
     *
     * @param formulaText the formula text
     */
    public void setFormula( String formulaText );

    /**
     * Get name of formula
     *
     * @return name
     */
    public String getName();

    /**
     * Get formula definition
     *
     * @return formula text
     */
    public String getFormula();

    /**
     * Get local variables of formula execution context.
     *
     * @return The local variables or null if there is no local variable
     *            scope.
     */
    public Variables getLocalVariables();

    /**
     * Clear local variables if any.
     */
    public void clearLocalVariables();
}
