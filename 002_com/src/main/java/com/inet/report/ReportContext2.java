package com.inet.report;

import com.inet.report.formula.ValueTypes;

/**
 * Interface for data handling.
 */
public interface ReportContext2 {

    /**
     * Get the datasource object.
     */
    public ReportDataSource getDataSource();

    /**
     * Get the object that can evaluate formulas.
     *
     * @return the object that can evaluate formulas
     */
    public ValueTypes getFormulaEvaluator();
}
