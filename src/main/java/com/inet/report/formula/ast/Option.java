/*
 * Holds one option statement from a formula. When evaluated, it hands a numeric value to the
 * runner as either the maximum loop count or the maximum recursion depth, chosen by the token
 * type. It has no children, no value type and no SQL form.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.parser.Token;

/**
 * Nodes are created only through the constructor; each eval call reapplies the option to the given
 * context.
 */
public class Option extends EvaluableBase
{

    /**
     * Token whose type decides which runner setting eval changes; toString shows its content.
     */
    private Token optionType;

    /**
     * Applied only when it is a Number, and then cut to an int, so 10.9 sets a limit of 10.
     */
    private Object optionValue;

    public Option( Token optionType, Object optionValue, Position position )
    {
        super( position );
        this.optionType = optionType;
        this.optionValue = optionValue;
    }

    @Override
    public void checkContext( IFormulaRunner context, int expectedEvaluateTime ) throws ReportException
    {
        // nothing to check
    }

    @Override
    public Object eval( IFormulaRunner context ) throws ReportException
    {
        // token type 432: maximum loop count
        if( optionType.getType() == 432 && optionValue instanceof Number )
        {
            context.setMaxLoops( ( (Number) optionValue ).intValue() );
        }
        // token type 352: maximum recursion depth
        if( optionType.getType() == 352 && optionValue instanceof Number )
        {
            context.setMaxRecusionDeepth( ( (Number) optionValue ).intValue() );
        }
        // Other token types, or a non-number value, leave the context unchanged; the result is
        // always null.
        return null;
    }

    @Override
    public int getEvaluateTime( IFormulaRunner context ) throws ReportException
    {
        return 0;
    }

    @Override
    public int getValueType( IFormulaRunner context ) throws ReportException
    {
        // Reports type 0 and evaluation time 0, because the node produces no value.
        return 0;
    }

    @Override
    EvaluableBase duplicate()
    {
        // No method changes the fields after construction, so the node itself serves as its copy.
        return this;
    }

    @Override
    Evaluable optimizeInternal( IFormulaRunner context ) throws ReportException
    {
        return this;
    }

    @Override
    public void setReferencing( IFormulaRunner context ) throws ReportException
    {
        // no referenced variable to check       
    }

    @Override
    public String toSql( IFormulaRunner context, SqlSyntax syntax, boolean omitSummaryFields, boolean omitFormulas ) throws ReportException
    {
        // Options have no SQL form, so every call throws the SQL error.
        throw ASTUtils.createSQLError( getPosition() );
    }

    @Override
    public String toString()
    {
        return "OPTION " + optionType.getContent() + " " + optionValue;
    }

    @Override
    public EvaluableInternal[] getParameters()
    {
        // Returns null because the node has no child expressions.
        return null;
    }

}
