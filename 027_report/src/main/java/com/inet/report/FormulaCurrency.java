package com.inet.report;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaValue;
import com.inet.report.formula.ValueType;

import java.text.NumberFormat;

/**
 * A currency value used in formulas.
 */
public class FormulaCurrency extends Number implements Expression {

    /**
     * Creates a new FormulaCurrency object for <code>Expression</code> f.
     *
     * @param f An <code>Expression</code> that returns a Currency value.
     */
    public FormulaCurrency(Expression f) {
        formula = f;
    }

    /**
     * Creates a new FormulaCurrency object for <code>double</code> d.
     *
     * @param d The value.
     */
    public FormulaCurrency(double d) {
        // 6 is the value type passed to FormulaValue, which getValueType below requires as number.
        value = d;

        Double dd = new Double(d);
        formula = new FormulaValue(dd, 6, null);
    }

    /**
     * Returns a string representation of the current currency object.
     *
     * @return a string representation of the current currency object.
     */
    @Override
    public String toString() {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        return nf.format(value);
    }

    /**
     * Returns the object value evaluated by the formula engine. The value must be a Number.
     *
     * @param fr The formula engine that should be used for evaluation.
     * @return The value of the formula.
     * @throws ReportException on error
     */
    @Override
    public Object eval(FormulaEngine fr) throws ReportException {
        if (formula != null) {
            Object obj = formula.eval(fr);
            // Each evaluation stores the result in value, so doubleValue() and toString() show the
            // most recent evaluation. A result that is not a Number throws ClassCastException.
            value = ((Number)obj).doubleValue();
            return obj;
        } else {
            // This branch runs only when the constructor was given a null expression.
            return new Double(value);
        }
    }

    /**
     * The inner formula must return a Number (6); the currency type (7) is returned.
     *
     * @param fr The formula engine that should be used for data type determination.
     * @return the currency type, or throws ReportException if the formula is not a number.
     * @throws ReportException on error
     */
    @Override
    public int getValueType(FormulaEngine fr) throws ReportException {
        if (formula == null) {
            throw ReportExceptionFactory.createReportException(fr.report.getEngine(), "A Number is required here, but found null");
        }
        // The inner expression must have type 6, which is number, and the result is reported as 7,
        // which is currency.
        if (formula.getValueType(fr) == 6) {
            return 7;
        } else {
            throw ReportExceptionFactory.createReportException(fr.report.getEngine(), "A Number is required here: " + formula);
        }
    }

    @Override
    public ValueType getValueTypeNeu(FormulaEngine fr) throws ReportException {
        if (formula == null) {
            throw ReportExceptionFactory.createReportException(fr.report.getEngine(), "A Number is required here, but found null");
        }
        if (formula.getValueType(fr) == 6) {
            return ValueType.CURRENCY;
        } else {
            throw ReportExceptionFactory.createReportException(fr.report.getEngine(), "A Number is required here: " + formula);
        }
    }

    /**
     * @see Number#doubleValue()
     */
    @Override
    public double doubleValue() {
        return value;
    }

    /**
     * @see Number#floatValue()
     */
    @Override
    public float floatValue() {
        return (float)value;
    }

    /**
     * @see Number#intValue()
     */
    @Override
    public int intValue() {
        return (int)value;
    }

    /**
     * @see Number#longValue()
     */
    @Override
    public long longValue() {
        return (long)value;
    }

    /************************
     *
     * Implementing Expression ** **********************
     */

    @Override
    public void checkContext(FormulaEngine context, int contextType) throws ReportException {
        // These delegations assume formula is not null, which holds whenever a non-null expression
        // was passed in or the double constructor was used.
        formula.checkContext(context, contextType);
    }

    /**
     * Returns the earliest point in report processing at which this expression can be evaluated.
     */
    @Override
    public int getEvaluateTime(FormulaEngine context) throws ReportException {
        return formula.getEvaluateTime(context);
    }

    @Override
    public String toSql(FormulaEngine fer, Database db, boolean compatibility73, boolean dontTrim) throws ReportException {
        // The SQL text uses the last stored value, not the expression, so before any evaluation it
        // is 0.0 for an expression-based instance.
        return String.valueOf(value);
    }

    @Override
    public Expression optimize(FormulaEngine context) throws ReportException {
        return this;
    }

    @Override
    public void setReferencing(FormulaEngine context, FormulaField field, ReportContext r) {
        // do nothing
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FormulaCurrency) {
            FormulaCurrency fn = (FormulaCurrency)obj;
            // Comparing bit patterns keeps equals consistent with hashCode: NaN equals itself,
            // while 0.0 and -0.0 are not equal.
            return (Double.doubleToLongBits(fn.value) == Double.doubleToLongBits(this.value));
        }
        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        long v = Double.doubleToLongBits(value);
        // This is the same long-to-int fold that Double.hashCode uses.
        return (int)(v ^ (v >>> 32));
    }

    private double value = 0;
    Expression formula;

}
