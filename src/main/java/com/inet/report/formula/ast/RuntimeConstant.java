/*
 * Supplies a default value for one formula value type: eval maps the stored type code to a shared
 * zero number or currency, empty string, false, or zero date, time or datetime, and returns null
 * for any other code. The node has no children, so context checks and referencing do nothing, and
 * optimizing or duplicating returns the same instance.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.number.FormulaNumber;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * typed 0 values
 */
public class RuntimeConstant extends EvaluableBase {
    /**
     * The type code is fixed at construction and drives both eval and getValueType.
     */
    private final int valueType;

    /**
     * These shared constants mean eval hands out the same object every time for a given type.
     */
    static final Object CURRENCY0 = FormulaNumber.get(0.0, true);

    static final Object DATE0 = new java.sql.Date(0, 0, 0);

    static final Object DATETIME0 = new Timestamp(0, 0, 0, 0, 0, 0, 0);

    static final Object TIME0 = new java.sql.Time(0, 0, 0);

    /**
     * Standard instance of {@link FormulaNumber}
     */
    public static final Object NUMBER0 = FormulaNumber.get(0.0, false);
    
    /**
     * @param valueType the value type of this instance
     */
    public RuntimeConstant(int valueType) {
        super( null );
        this.valueType = valueType;
    }

    @Override
    public Object eval(IFormulaRunner runner ) throws ReportException {
        // For example, an instance built with 7 yields CURRENCY0, while 12 falls to the default
        // and yields null.
        switch (valueType) {
            case 6: // number
                return NUMBER0;
            case 7: // currency
                return CURRENCY0;
            case 11: // string
                return "";
            case 8: // boolean
                return false;
            case 9: // date
                return DATE0;
            case 10: // time
                return TIME0;
            case 15: // datetime
                return DATETIME0;
            default:
                return null;
        }
    }

    @Override
    public int getValueType(IFormulaRunner runner ) throws ReportException {
        return valueType;
    }

    @Override
    public void checkContext(IFormulaRunner runner, int referencePoint ) throws ReportException {
    }

    @Override
    public int getEvaluateTime(IFormulaRunner runner ) throws ReportException {
        return 0;
    }

    @Override
    Evaluable optimizeInternal(IFormulaRunner runner ) throws ReportException {
        return this;
    }

    @Override
    EvaluableBase duplicate() {
        // The only state is the final type code, so the same object serves as its own copy.
        return this;
    }

    @Override
    public String toSql(IFormulaRunner runner, SqlSyntax syntax, boolean userComment, boolean isNativeSql)
            throws ReportException {
        // Emits a marker rather than a SQL value: the upper-cased type name between '#' and '
        // CONSTANT#'.
        return "#" + Formula.getValueTypeString( valueType ).toUpperCase() + " CONSTANT#";
    }

    @Override
    public void setReferencing(IFormulaRunner runner) throws ReportException {
        // have no child evaluables
    }

    @Override
    public EvaluableInternal[] getParameters() {
        // have no parameters
        return null;
    }

    
}
