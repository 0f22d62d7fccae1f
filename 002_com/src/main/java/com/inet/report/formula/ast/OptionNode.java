/*
 * Represents an option setting in a formula: it holds the option's token and value, and when
 * evaluated it passes a numeric value to the evaluation context for either of two token types,
 * then yields null. It has no references, value type 0 and evaluate time 0, and toSql always
 * throws because it cannot be written as SQL.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.parser.Token;

public class OptionNode extends Expression {
    private Token optionToken;
    private Object optionValue;

    public OptionNode(Token optionToken, Object optionValue, FormulaEnvironment environment) {
        super(environment);
        this.optionToken = optionToken;
        this.optionValue = optionValue;
    }

    @Override
    public void checkContext(EvalContext context, int position) throws ReportException {
    }

    @Override
    public Object eval(EvalContext context) throws ReportException {
        // numeric values of the options 432 and 352 are passed to the context
        if (optionToken.getType() == 432 && optionValue instanceof Number) {
            context.setOptionValue(((Number) optionValue).intValue());
        }
        if (optionToken.getType() == 352 && optionValue instanceof Number) {
            context.setOptionMode(((Number) optionValue).intValue());
        }
        return null;
    }

    @Override
    Expression cloneNode() {
        // The node is returned as its own clone; the class has no setters, so its fields keep
        // their constructor values.
        return this;
    }

    @Override
    Evaluable simplify(EvalContext context) throws ReportException {
        return this;
    }

    @Override
    public void setReferencing(EvalContext context) throws ReportException {
    }

    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException {
        return 0;
    }

    @Override
    public int getValueType(EvalContext context) throws ReportException {
        return 0;
    }

    @Override
    public String toSql(EvalContext context, SqlSyntax dbConn, boolean needValue, boolean needGroupCount) throws ReportException {
        throw AstErrors.sqlNotSupported(getEnvironment());

    }

    @Override
    public String toString() {
        return "OPTION " + optionToken.getContent() + " " + optionValue;
    }

    @Override
    public FormulaElement[] getReferences() {
        return null;
    }

}
