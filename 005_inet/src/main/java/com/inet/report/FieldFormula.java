package com.inet.report;

import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.ast.FormulaFunctions;
import com.inet.report.formula.parser.FunctionResolver;

/**
 * Extends the FormulaEvaluator to support simple fields.
 */
public class FieldFormula extends FormulaEvaluator implements EvaluationContext
{
    /**
     * Returned as the formula host; the evaluator itself does not hold it.
     */
    private ReportDataSource host;

    /**
     * Creates a FormulaEvaluator for the specified field.
     *
     * @param host the host of the formula
     * @param context to use
     * @param field to use
     */
    public FieldFormula( ReportDataSource host, ReportContext2<?> context, FormulaField field )
    {
        // The formula's own content and its current field are passed in, so the evaluator runs
        // against that formula's runtime state.
        super( context.getEngine(), context, (FormulaFunctions)context.getEngine().getFormulaFunctions(), new FunctionResolver( context.getEngine() ), field.getFieldContent(), field.getCurrentField() );
        this.host = host;
    }

    /**
     * Creates a FormulaEvaluator.
     *
     * @param host the host of the formula
     * @param context to use
     * @param field to use
     * @param fieldcontent the runtime information
     */
    public FieldFormula( ReportDataSource host, ReportContext2<?> context, Field field, Object fieldcontent )
    {
        // The field and its runtime content are given separately by the caller.
        super( context.getEngine(), context, (FormulaFunctions)context.getEngine().getFormulaFunctions(), new FunctionResolver( context.getEngine() ), fieldcontent, field );
        this.host = host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportDataSource getFormulaHost()
    {
        return host;
    }
}
