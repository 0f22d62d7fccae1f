/*
 * Supplies a fixed default value for a value type code given at construction: eval maps the code
 * to a shared zero, false or empty-string constant, or to null for any other code, while
 * getValueType reports the code unchanged. The node is created with a null environment and has no
 * children or references, so simplify and cloneNode return the node itself and the evaluate time
 * is always 0. For SQL it emits a marker text built from the type's name instead of a value.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.number.NumberOps;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class DefaultValueNode extends Expression {
    private final int valueType;

    /**
     * These constants are created once and handed out by eval on every call, so all
     * DefaultValueNode instances with the same type code return the same object.
     */
    static final Object INTEGER_ZERO = NumberOps.createNumber(0., true);

    static final Object DATE_ZERO = new Date(0, 0, 0);

    static final Object TIMESTAMP_ZERO = new Timestamp(0, 0, 0, 0, 0, 0, 0);

    static final Object TIME_ZERO = new Time(0, 0, 0);

    public final static Object NUMBER_ZERO = NumberOps.createNumber(0., false);

    /**
     * Default Constructor
     *
     * @param valueType the valueType
     */
    public DefaultValueNode(int valueType) {
        super(null);
        this.valueType = valueType;
    }

    /**
     * @see Evaluable#eval(com.inet.report.formula.EvalContext)
     * @see com.inet.report.formula.EvalContext#getNullBehavior()
     */
    @Override
    public Object eval(EvalContext context) throws ReportException {
        // Only the codes listed here get a value; for example a node built with code 11 returns
        // the empty string, and one built with an unlisted code returns null even though
        // getValueType still reports that code.
        switch (this.valueType) {
            case 8:
                return Boolean.FALSE;
            case 7:
                return INTEGER_ZERO;
            case 6:
                return NUMBER_ZERO;
            case 9:
                return DATE_ZERO;
            case 10:
                return TIME_ZERO;
            case 15:
                return TIMESTAMP_ZERO;
            case 11:
                return "";
            default:
                return null;
        }
    }

    /**
     * @see Evaluable#getValueType(EvalContext context)
     */
    @Override
    public int getValueType(EvalContext context) throws ReportException {
        return valueType;
    }

    /**
     * @see Evaluable#checkContext(EvalContext context, int position)
     */
    @Override
    public void checkContext(EvalContext context, int position) throws ReportException {
    }

    /**
     * @see Evaluable#getEvaluateTime(EvalContext context)
     */
    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException {
        return 0;
    }

    /**
     * Do no optimization here
     *
     * @see Evaluable#optimize(EvalContext context)
     */
    @Override
    Evaluable simplify(EvalContext context) throws ReportException {
        return this;
    }

    /**
     * Return this node, as it holds no state besides its value type.
     *
     * @return this node
     */
    @Override
    Expression cloneNode() {
        // Sharing is possible because the only field is final and set in the constructor.
        return this;
    }

    /**
     * @see Evaluable#toSql(EvalContext, SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql(EvalContext context, SqlSyntax dbConn, boolean needValue, boolean needGroupCount) throws ReportException {
        // For a node whose code ValueTypes names X, the result is #X CONSTANT# with the name
        // upper-cased.
        return "#" + ValueTypes.getValueTypeString(valueType).toUpperCase() + " CONSTANT#";
    }

    @Override
    public void setReferencing(EvalContext context) throws ReportException {
    }

    @Override
    public FormulaElement[] getReferences() {
        return null;
    }
}
