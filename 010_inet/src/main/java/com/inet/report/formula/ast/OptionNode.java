package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.parser.Token;

/**
 * A option node in a formula expression.
 */
public class OptionNode extends FormulaNode
{

    /**
     * Its type decides which context setter eval calls.
     */
    private Token token;

    private Object optionValue;

    /**
     * Create a new Node.
     * 
     * @param token The option token.
     * @param optionValue The value of the option.
     * @param location position in the source code.
     */
    public OptionNode( Token token, Object optionValue, FormulaPosition location )
    {
        super( location );
        this.token = token;
        this.optionValue = optionValue;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#checkContext(com.inet.report.formula.FormulaContext, int)
     */
    @Override
    public void checkContext( FormulaContext context, int currentContext ) throws ReportException
    {
        // nothing to check
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.FormulaContext)
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // The option acts only as a side effect on the context during eval. The token type picks
        // the setter, and a value that is not a Number is ignored.
        if( token.getType() == 432 && optionValue instanceof Number )
        {
            context.setNullBehavior2( ( (Number)optionValue ).intValue() );
        }
        if( token.getType() == 352 && optionValue instanceof Number )
        {
            context.setEvaluationMode( ( (Number)optionValue ).intValue() );
        }
        // An option yields no value of its own.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // Always 0, because the node produces no value.
        return 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.ast.FormulaNode#copyNode()
     */
    @Override
    FormulaNode copyNode()
    {
        // no need to copy this node as it wont keep any context information
        return this;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.ast.FormulaNode#optimizeNode(com.inet.report.formula.FormulaContext)
     */
    @Override
    Evaluable optimizeNode( FormulaContext context ) throws ReportException
    {
        return this;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#setReferencing(com.inet.report.formula.FormulaContext)
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#toSql(com.inet.report.formula.FormulaContext, com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean isFormulaField, boolean escapeFormulaField ) throws ReportException
    {
        // we can not parse this node back to a valid SQL statement.
        throw AstErrors.createNotSqlConvertible( getPosition() );
    }

    /**
     * @return {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The option value is joined by string concatenation, so a null value prints as null.
        String result = "OPTION " + token.getContent();
        result += " " + optionValue;
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.ast.FormulaNode#getChildren()
     */
    @Override
    public ChildNode[] getChildren()
    {
        return null;
    }

}
