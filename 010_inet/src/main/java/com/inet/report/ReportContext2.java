package com.inet.report;

import com.inet.report.formula.FormulaTypes;

/**
 * Gives access to the formula context and the row context of a report.
 */
public interface ReportContext2
{

    /**
     * Returns the formula context.
     *
     * @return the formula context
     */
    FormulaTypes getFormulaContext();

    /**
     * Return the underlying row context.
     *
     * @return the row context
     */
    GroupedRowAccess getRowContext();
}
