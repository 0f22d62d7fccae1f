package com.inet.report.formula;

import com.inet.report.ReportException;

/**
 * Reference to a variable (Formula Variable).
 */
public interface Variable extends FormulaReference {

    /**
     * Check a new variable
     * 
     * @throws ReportException
     */
    void checkVariable(EvalContext context) throws ReportException;

    /**
     * Set the variable value
     * 
     * @param value
     *            the value to set
     * @param context
     *            the FormulaContext
     */
    void setValue(Object value, EvalContext context);

    /**
     * Get the variable value.
     * 
     * @param context
     *            the FormulaContext
     * @return the value
     */
    Object getValue(EvalContext context);

    void setFormula(Formula formula, EvalContext context);

    Formula getFormula(EvalContext context);

    /**
     * ForStatement treats a value type of 0 as not yet set and then copies the type of the loop's
     * initial value into the variable.
     */
    int getValueType(EvalContext context);

    void setValueType(int valueType, EvalContext context);

    void resetValue(EvalContext context);

    String getName();

}
