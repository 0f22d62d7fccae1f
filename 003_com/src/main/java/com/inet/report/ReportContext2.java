package com.inet.report;

import com.inet.report.formula.FormulaContext;

/**
 * Package level helper wrapper for calculation context 
 */
public interface ReportContext2 {

    /**
     * Bundles the formula context, data source, fields and tables that a calculation needs.
     */
    FormulaContext getFormulaContext();
    DataSource2 getDataSource();
    Fields getFields();
    DatabaseTables getDatabaseTables();
}
