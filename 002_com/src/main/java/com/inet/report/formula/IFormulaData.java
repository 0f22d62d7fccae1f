package com.inet.report.formula;

/**
 * Formula Data Interface. Contains the basic access methods to access formula data
 *
 */
public interface IFormulaData {

    public void setFormulaTree(Evaluable tree);

    public Evaluable getFormulaTree();

    /**
     * FormulaEngine reads 1002 as BASIC syntax and writes 1001 for the other syntax.
     */
    public int getSyntax();

    public void setSyntax(int syntax);

    public boolean isOptimized();

    public void setOptimized();

    public void setFormula(String formula);

    public String getName();

    public String getFormula();

    public LocalVariableMap getLocalVariables();

    public void clearLocalVariables();

}
