package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.number.NumberArithmetic;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Null of a given type
 *
 */
public class TypedNullNode extends FormulaNode {

    private final int valueType;

    /**
     * Created with the flag set to true. Number type 6 uses zeroNumberNoFlag instead, so the two
     * types stay distinguishable.
     */
    final static Object zeroNumber = NumberArithmetic.createNumber( 0.0, true );
    /**
     * These zero values are shared static instances returned by every eval call, so callers must
     * not change them.
     */
    final static Object zeroDate = new Date( 0, 0, 0 );
    final static Object zeroTimestamp = new java.sql.Timestamp( 0, 0, 0, 0, 0, 0, 0 );
    final static Object zeroTime = new Time( 0, 0, 0 );

    /**
     * Get null value for a FormulaNode with number type without specifying zero precision
     */
    public final static Object zeroNumberNoFlag = NumberArithmetic.createNumber( 0.0, false );

    public TypedNullNode( int typeMask ) {
        // A typed null has no source location.
        super( null );
        valueType = typeMask;
    }

    @Override
    public Object eval( EvaluationContext ctx ) throws ReportException {
        // A typed null of a listed type evaluates to its type's zero value, not to Java null, so
        // arithmetic and comparisons still get an operand of the right class.
        switch( valueType ) {
            case 6: // number
                return zeroNumberNoFlag;
            case 7: // currency
                return zeroNumber;
            case 8: // boolean
                return Boolean.FALSE;
            case 9: // date
                return zeroDate;
            case 10: // time
                return zeroTime;
            case 15: // date time
                return zeroTimestamp;
            case 11: // string
                return "";
            default:
                // Any other mask, such as an array or object type, evaluates to null.
                return null;
        }
    }

    @Override
    public int getValueType( EvaluationContext context ) throws ReportException {
        return valueType;
    }

    @Override
    public void checkContext( EvaluationContext context, int formulaType ) throws ReportException {
        // fixed
    }

    @Override
    public int getEvaluateTime( EvaluationContext context ) throws ReportException {
        return 0;
    }

    @Override
    Expression simplify( EvaluationContext ctx ) throws ReportException {
        return this;
    }

    @Override
    FormulaNode copyNode() {
        // All fields are final and nothing changes after construction, so one instance can be
        // shared by every copy.
        return this;
    }

    @Override
    public String toSql( EvaluationContext ctx, SqlSyntax gen, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // Produces a marker of the form "#<TYPE NAME> CONSTANT#" instead of an SQL literal.
        return '#' + FormulaEvaluator2.typeName( valueType ).toUpperCase() + " CONSTANT#";
    }

    @Override
    public void setReferencing( EvaluationContext ctx ) throws ReportException {
        // null
    }

    @Override
    public ChildNode[] getChildren() {
        return null;
    }
}
