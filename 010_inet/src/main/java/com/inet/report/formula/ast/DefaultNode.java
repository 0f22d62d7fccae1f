package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.number.FormulaNumber;

/**
 * A node providing the default value of a value type.
 */
public class DefaultNode extends FormulaNode
{

    /** The type of the default value to provide. */
    private final int valueType;

    // defines the constants for default values
    static final Object ZERO_NUMBER = FormulaNumber.createNumber( 0.0, true );

    /**
     * With this deprecated constructor the year counts from 1900, the month is 0-based, and day 0
     * is leniently rolled back into the previous month, in the default time zone.
     */
    static final Object ZERO_DATE = new java.sql.Date( 0, 0, 0 );

    /**
     * Same field rules as ZERO_DATE, with all time fields and the nanoseconds at zero.
     */
    static final Object ZERO_TIMESTAMP = new java.sql.Timestamp( 0, 0, 0, 0, 0, 0, 0 );

    /**
     * Midnight in the default time zone, with the date part fixed by the deprecated constructor.
     */
    static final Object ZERO_TIME = new java.sql.Time( 0, 0, 0 );

    public static final Object ZERO_DECIMAL = FormulaNumber.createNumber( 0.0, false );

    /** Stand-in value for all other types. */
    private static final Object NO_VALUE = new Object();

    /**
     * Creates a new {@link DefaultNode} of the given type.
     * 
     * @param type the value type to represent the default for.
     */
    public DefaultNode( int type )
    {
        // A default value has no source position.
        super( null );
        this.valueType = type;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.FormulaContext)
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Types 6 and 7 both return zero but differ in the flag passed to createNumber. Every
        // unlisted type, including array and null types, gets NO_VALUE, so eval never returns
        // null.
        switch( this.valueType )
        {
            case 6:
                return ZERO_DECIMAL;
            case 7:
                return ZERO_NUMBER;
            case 8:
                return Boolean.FALSE;
            case 9:
                return ZERO_DATE;
            case 10:
                return ZERO_TIME;
            case 11:
                return "";
            case 15:
                return ZERO_TIMESTAMP;
            default:
                return NO_VALUE;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        return this.valueType;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#checkContext(com.inet.report.formula.FormulaContext, int)
     */
    @Override
    public void checkContext( FormulaContext context, int currentContext ) throws ReportException
    {
        // there is nothing to check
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
     * @see com.inet.report.formula.ast.FormulaNode#copyNode()
     */
    @Override
    FormulaNode copyNode()
    {
        // Sharing this instance works because the only instance field is final and eval returns
        // shared constants.
        return this;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#toSql(com.inet.report.formula.FormulaContext, com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean isFormulaField, boolean escapeFormulaField ) throws ReportException
    {
        // Produces a marker, the uppercased type name wrapped as #... CONSTANT#, rather than a SQL
        // literal.
        return "#" + FormulaTypes.getValueTypeString( this.valueType ).toUpperCase() + " CONSTANT#";
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.formula.Evaluable#setReferencing(com.inet.report.formula.FormulaContext)
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // there is nothing to check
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
