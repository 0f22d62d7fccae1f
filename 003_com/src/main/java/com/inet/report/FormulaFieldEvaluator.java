package com.inet.report;

import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.parser.FunctionFactory;

/**
 * Formula evaluator that takes its context from the renderer and reports the chart builder as its
 * data source.
 */
public class FormulaFieldEvaluator extends FormulaEvaluator implements EvalContext {

    /**
     * The data source.
     */
    private DataSource2 dataSource;

    /**
     * Creates field formula evaluator.
     * 
     * @param base which is driving us...
     * @param report which we're using
     * @param fe next level up if we need to go reference data
     */
    public FormulaFieldEvaluator( ChartDataBuilder base, ReportRenderer report, FormulaField fe ) {
        // The report must already have an evaluation context, or this constructor throws. Data
        // context and current field are taken from fe.
        super( report.getEvaluationContext(), report, report.getEvaluationContext().getFormulaContext(),
            new FunctionFactory( report.getEvaluationContext() ), fe.getDataContext(), fe.getCurrentField() );
        this.dataSource = base;
    }

    /**
     * Creates formula evaluator with different current field.
     * 
     * @param base which is driving us...
     * @param report which we're using
     * @param fe next level up if we need to go reference data
     * @param currentField for current record
     * @param dataContext the data context
     */
    public FormulaFieldEvaluator( ChartDataBuilder base, ReportRenderer report, FormulaField fe, Field currentField,
            Object dataContext ) {
        // Same as the other constructor, but the caller supplies the data context and current
        // field instead of fe.
        super( report.getEvaluationContext(), report, report.getEvaluationContext().getFormulaContext(),
            new FunctionFactory( report.getEvaluationContext() ), dataContext, currentField );
        this.dataSource = base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSource2 getDataSource() {
        return dataSource;
    }
}
