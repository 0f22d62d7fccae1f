package com.inet.report;

import com.inet.report.formula.FormulaEvaluator2;

/**
 * The context which is used by the report engine and report formula engines.
 *
 */
public interface ReportContext {

    /**
     * Returns the formula engine for this reports formulas.
     */
    public FormulaEvaluator2 getFormulaEngine();

    /**
     * Returns the data source for the report.
     */
    public ReportDataSource getDataSource();

}
