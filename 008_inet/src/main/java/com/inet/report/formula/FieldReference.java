package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportConfig;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;

import java.io.Serializable;

/**
 * A formula node that refers to a report field, either already resolved to a Field or still held
 * as a name until resolve succeeds. Once resolved, the Field replaces the name for good.
 */
public class FieldReference implements LocatedFormula, Serializable
{

    /**
     * The referenced field, or its name as long as it is not resolved.
     */
    private Object field;

    /**
     * The context of the reference. Can be used to display errors to the user.
     */
    private final TextRange context;

    /**
     * The table name of the reference.
     */
    private String tableName;

    /**
     * The alias of the table name of the reference.
     */
    private String alias;

    /**
     * The index of the field, or -1 if the field is looked up by its name.
     */
    private final int index;

    /**
     * A further node of the reference. It is only used when rendering the reference as text.
     */
    final FormulaNode detail;

    /**
     * Passed to findFieldByIndex so that an index lookup can target a nested level.
     */
    private final int depth;

    /**
     * the value type of this node.
     */
    private int cachedValueType;

    /**
     * When set by markNullable, a null value or a failed evaluation yields ConstantNode.NULL_VALUE
     * instead of null or the exception.
     */
    private boolean nullable = false;

    /**
     * Creates a new field reference from a existing field or a field name.
     *
     * @param field the field to reference
     * @param context the context of the reference.
     */
    public FieldReference( Object field, TextRange context )
    {
        this.context = context;
        this.field = field;
        this.alias = null;
        this.index = -1;
        this.detail = null;
        depth = 0;
    }

    /**
     * Creates a new field reference from a name, a table name and an alias
     *
     * @param fieldNameOrIndex Is the name of the field
     * @param tableName Name of the table.
     * @param alias Alias of the field or <code>null</code>.
     * @param indexOf the index of the field, or -1 if the field is looked up by its name.
     * @param context the context of the reference.
     * @param detail a further node of the reference, or <code>null</code>.
     * @param depth the depth of the reference.
     */
    public FieldReference( Object fieldNameOrIndex, String tableName, String alias, int indexOf, TextRange context, FormulaNode detail, int depth )
    {
        this.context = context;
        this.field = fieldNameOrIndex;
        this.tableName = tableName;
        this.index = indexOf;
        this.alias = alias;
        this.detail = detail;
        this.depth = depth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( EvalContext ctx ) throws ReportException
    {
        FormulaField ff = ctx.getFormulaField();
        try
        {
            // A resolved field is read from the report context. A name is resolved first and then
            // evaluated again.
            if( getField2() instanceof Field )
            {
                try
                {
                    Object res = ctx.getReportContext().getValue( true, (Field)getField2() );
                    // Only nullable references turn a null result into the explicit NULL_VALUE
                    // marker.
                    if( nullable && res == null )
                    {
                        res = ConstantNode.NULL_VALUE;
                    }
                    return res;
                }
                catch( ReportException e )
                {
                    // Errors from a referenced formula field (type 13) are tagged with that
                    // formula's name and with this reference's position, so the error points at
                    // the right place.
                    if( e instanceof FormulaException && ( (Field)getField2() ).getType() == 13 )
                    {
                        ( (FormulaException)e ).setFormulaName( ( (Field)getField2() ).getName() );
                        ( (FormulaException)e ).setPosition( context );
                    }
                    if( nullable )
                    {
                        return ConstantNode.NULL_VALUE;
                    }
                    throw e;
                }
            }
            if( getField2() instanceof String )
            {
                if( !resolve( ctx ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Field: " + getField2() + " not found." );
                    }
                    return null;
                }
                // The recursion ends because a successful resolve replaces the name with a Field.
                return eval( ctx );
            }
            return null;
        }
        finally
        {
            // Restores the caller's formula field, which evaluating a referenced formula may have
            // changed.
            ctx.setFormulaField( ff );
        }
    }

    /**
     * Tries to find a field called name.
     *  
     * @param ctx the evaluation context of this formula.
     * @return true if found. 
     * @throws ReportException if the lookup of the field fails.
     */
    boolean resolve( EvalContext ctx ) throws ReportException
    {
        Field field;
        // An index other than -1 selects an index lookup that uses table, alias and depth.
        // Otherwise the field is found by its trimmed name.
        if( getIndex() != -1 )
        {
            field = ctx.getReportContext().findFieldByIndex( true, getIndex(), (String)getField2(), tableName, alias, depth );
        }
        else
        {
            try
            {
                field = ctx.getReportContext().findField( true, ( (String)getField2() ).trim(), false, true );
            }
            catch( ReportException e )
            {
                throw new FormulaException( e, context );
            }
        }
        if( field != null )
        {
            // Caches the resolved field so that later calls skip the lookup.
            this.field = field;
            return true;
        }
        return false;
    }

    @Override
    public int getValueType( EvalContext ctx ) throws ReportException
    {
        // A failed resolve leaves the name in place, and the call then ends in "FieldRequired".
        if( getField2() instanceof String )
        {
            resolve( ctx );
        }

        if( getField2() instanceof Field )
        {
            // Self-references are checked only during validation, starting from the referenced
            // formula itself.
            if( ctx.isValidating() && getField2() instanceof FormulaField )
            {
                checkSelfReference( (FormulaField)getField2(), 0, (FormulaField)getField2() );
            }
            // Type 12 fields always report value type 11, whatever the field's own value type is.
            if( ( (Field)getField2() ).getType() == 12 )
            {
                return 11;
            }
            else if( ( (Field)getField2() ).getType() == 13 )
            {
                // Only formulas whose formula type is 0 may be referenced. Any other type is
                // rejected.
                if( ( (FormulaField)getField2() ).getFormulaType() != 0 )
                {
                    throw FormulaException.create( "UserFormulaOnly", context ); //$NON-NLS-1$
                }
            }
            try
            {
                cachedValueType = ( (Field)getField2() ).getValueType();
                return cachedValueType;
            }
            catch( ReportException e )
            {
                if( e instanceof FormulaException && ( (Field)getField2() ).getType() == 13 )
                {
                    ( (FormulaException)e ).setFormulaName( ( (Field)getField2() ).getName() );
                    ( (FormulaException)e ).setPosition( context );
                }
                throw e;
            }
        }
        throw FormulaException.create( "FieldRequired", context ); //$NON-NLS-1$
    }

    /**
     * Check the whole reference tree of an formula for self-references.
     * 
     * @param holder Field containing reference to other fields
     * @param depth Recursive nesting depth for the tests this value is checked and testing will be aborted if a certain limit is reached
     * @param origin The original formula field where the test started at. This is used to check if the holder is the same as the first one.
     * @throws ReportException
     */
    private void checkSelfReference( ReferenceHolder holder, int depth, FormulaField origin ) throws ReportException
    {
        // Stops at a nesting of 100 so that cycles that do not pass through the origin cannot
        // recurse without end.
        if( depth >= 100 )
        {
            return;
        }
        Object[] obj = holder.getReferencedObjects();
        if( obj != null )
        {
            for( int i = 0; i < obj.length; i++ )
            {
                // The check is by identity. Only a path that leads back to the very formula where
                // the check started counts as a self-reference.
                if( obj[i] == origin )
                {
                    throw FormulaException.create( "ErrorSelfReference", context, (Object[])null ); //$NON-NLS-1$
                }
                if( obj[i] instanceof ReferenceHolder )
                {
                    checkSelfReference( (ReferenceHolder)obj[i], depth + 1, origin );
                }
            }
        }
    }

    @Override
    public void checkContext( EvalContext ctx, int entryPoint ) throws ReportException
    {
        switch( entryPoint )
        {
            case 1 :
            case 2 :
                break;
            default :
                break;
        }
    }

    private void checkSummaryTime( Object field, EvalContext ctx ) throws ReportException
    {
        // Parses the formula on demand. If parsing yields no tree, the check is skipped.
        if( field != null && field instanceof FormulaField )
        {
            FormulaField ff2 = (FormulaField)field;
            if( ff2.fmTree == null )
            {
                ctx.parseFormula( ff2 );
            }
            if( ff2.fmTree == null )
            {
                return; // it seems that formula parsing was suppressed 
            }
            // A formula that is itself evaluated at time 2 cannot be used inside a summary.
            if( ff2.fmTree.getEvaluateTime( ctx ) == 2 )
            {
                throw FormulaException.create( "SummayExecTimeError", context, ff2.getName() ); //$NON-NLS-1$
            }
        }
    }

    @Override
    public int getEvaluateTime( EvalContext ctx ) throws ReportException
    {
        if( getField2() instanceof Field )
        {
            Field field = (Field)this.getField2();
            try
            {
                // Maps the field type to an evaluation time. Type 13 takes the formula's own time,
                // and unknown types are rejected as "UnsupportedUseOf".
                switch( field.getType() )
                {
                    case 14 :
                        return 1;
                    case 13 :
                        return ( (FormulaField)field ).getEvaluateTime();
                    case 16 :
                        return 0;
                    case 17 :
                        return 1;
                    case 11 :
                        if( field instanceof SummaryField && ( (SummaryField)field ).getField() != null )
                        {
                            Field fld1 = ( (SummaryField)field ).getField();
                            Field fld2 = ( (SummaryField)field ).getField2nd();
                            // A summary over two prompt fields depends on nothing else, so it gets
                            // time 0.
                            if( fld1 != null && fld1 instanceof PromptField && fld2 != null && fld2 instanceof PromptField )
                            {
                                // in this case we have two prompt fields and no other fields.
                                // => the two prompt fields are sufficient to evaluate the whole summary field.
                                return 0;
                            }
                        }
                        if( ctx.isValidating() )
                        {
                            // a referenced formula must not be evaluated at printing time
                            checkSummaryTime( field.getField(), ctx );
                        }
                        return 2;
                    case 12 :
                        return 2;
                    default :
                        throw FormulaException.create( "UnsupportedUseOf", context, "field", field.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            catch( ReportException e )
            {
                if( e instanceof FormulaException && field.getType() == 13 )
                {
                    ( (FormulaException)e ).setFormulaName( field.getName() );
                    ( (FormulaException)e ).setPosition( context );
                }
                throw e;
            }
        }
        if( this.getField2() instanceof String )
        {
            if( !resolve( ctx ) )
            {
                // An unresolved name is given the latest time, 2.
                return 2;
            }
            return getEvaluateTime( ctx );
        }
        // Reached only when the field is neither a Field nor a String, for example null.
        return 0;
    }

    @Override
    public String toString()
    {
        String s = "field ";  //$NON-NLS-1$
        if( getField2() == null )
        {
            return s;
        }
        if( getField2() instanceof String )
        {
            s += getField2();
            if( tableName != null )
            {
                s += ", field " + tableName; //$NON-NLS-1$
            }
            if( alias != null )
            {
                s += ", field " + alias; //$NON-NLS-1$
            }
        }
        else if( getField2() instanceof Field )
        {
            s += ( (Field)getField2() ).getName();
        }
        if( detail != null )
        {
            s += ", " + detail.toString(); //$NON-NLS-1$
        }
        return s;
    }

    @Override
    public String toSql( EvalContext ctx, Database db, boolean usePlaceholders, boolean flagReferences ) throws ReportException
    {
        if( getField2() instanceof String )
        {
            if( !resolve( ctx ) )
            {
                throw FormulaFunctions.newNotExecutableException();
            }
        }
        Field field = (Field)getField2();
        String additionalSqlExpr = ""; //$NON-NLS-1$
        /* add ' <> 0' to boolean fields if flagReferences is set.
         */
        if( field.getValueType() == 8 && flagReferences )
        {
            additionalSqlExpr = " <> 0"; //$NON-NLS-1$
        }
        switch( field.getType() )
        {
            case 13 :
                String sql = ( (FormulaField)field ).toSql( ctx.getReportContext().getEngine() );
                return "(" + sql + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            case 17 :
                return "(" + ( (SQLField)field ).getSQLExpression() + additionalSqlExpr + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            case 11 :
                SummaryField sfield = (SummaryField)field;
                // Only ungrouped summaries without a second field map to SQL aggregates. For
                // example, operation 0 on field "x" gives "SUM (x)". Other operations give an
                // empty function name.
                if( sfield.getField2nd() == null && sfield.getGroup() == null )
                {
                    String function = ""; //$NON-NLS-1$
                    switch( sfield.getSummaryOperation() )
                    {
                        case 1 :
                            function = "AVG"; //$NON-NLS-1$
                            break;
                        case 6 :
                            function = "COUNT"; //$NON-NLS-1$
                            break;
                        case 4 :
                            function = "MAX"; //$NON-NLS-1$
                            break;
                        case 5 :
                            function = "MIN"; //$NON-NLS-1$
                            break;
                        case 0 :
                            function = "SUM"; //$NON-NLS-1$
                            break;
                        default :
                            throw FormulaFunctions.newNotExecutableException();
                    }
                    return function + " (" + sfield.getField().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            case 16 :
                if( usePlaceholders )
                {
                    return field.getPlaceholderName();
                }
                else
                {
                    return ConstantNode.toSqlValue( ( (PromptField)field ).getPromptValue(), ctx, db );
                }
            case 14 :
                return db.getSqlIdentifier_Alias( null, ((DatabaseField)field).getName() ) + additionalSqlExpr;
        }
        // Any type not handled above, including grouped summaries, cannot be turned into SQL.
        throw FormulaFunctions.newNotExecutableException();
    }

    @Override
    public FormulaNode optimize( EvalContext ctx ) throws ReportException
    {
        if( getField2() instanceof String )
        {
            if( !resolve( ctx ) )
            {
                return this;
            }
        }
        Field field = (Field)getField2();
        if( field == null )
        {
            return this;
        }
        switch( field.getType() )
        {
            case 13 :
                FormulaField formula = (FormulaField)field;
                if( formula.fmTree == null )
                {
                    ctx.parseFormula( formula );
                }
                FormulaNode node = formula.fmTree;
                Variable vr = null;
                // For syntax 1002 the formula's result variable is looked up so it can be attached
                // to the expression holder.
                if( formula.getSyntax() == 1002 )
                {
                    vr = formula.localvar.getVariable( "formula" );
                }
                if( formula.fmTree == null )
                {
                    break;
                }
                if( !formula.isOptimized() )
                {
                    node = node.optimize( ctx );
                }
                if( node instanceof ExpressionHolder )
                {
                    ( (ExpressionHolder)node ).setVariable( vr );
                }
                // An optimize type of -1 is derived from the evaluation time. Otherwise the later
                // of the two is kept. The referenced formula's tree is inlined only when the
                // result is 0.
                int optimizetype = EvalContext.getOptimizeType( node );
                int evalTime = node.getEvaluateTime( ctx );
                if( optimizetype == -1 )
                {
                    if( evalTime == 0 )
                    {
                        optimizetype = 0;
                    }
                    else
                    {
                        optimizetype = 2;
                    }
                }
                else
                {
                    optimizetype = Math.max( optimizetype, evalTime );
                }
                if( optimizetype == 0 )
                {
                    return node;
                }
                break;
            case 16 :
                PromptField pfield = (PromptField)field;
                // Subreport link prompts keep the reference. Prompts that have a value are folded
                // into a constant.
                if( pfield.isSubreportLink() )
                {
                    return this;
                }
                if( pfield.isValueSet() )
                {
                    return new ConstantNode( pfield.getPromptValue(), pfield.getValueType(), context );
                }
                break;
        }
        return this;
    }

    /**
     * Returns the depth of this reference.
     * 
     * @return the depth
     */
    public int getDepth()
    {
        return depth;
    }

    @Override
    public void setReferencing( EvalContext ctx, FormulaField thisField, ReportContext2 report ) throws ReportException
    {
        if( getField2() == null )
        {
            return;
        }
        Field field = null;
        if( getField2() instanceof Field )
        {
            field = (Field)getField2();
        }
        else
        {
            try
            {
                // The lookup is lenient unless the report configuration is strict. An unresolved
                // name is silently skipped.
                field = report.findField( false, (String)getField2(), !ReportConfig.isStrict( report.getEngine() ), false );
            }
            catch( ReportException e )
            {
                throw new FormulaException( e, context );
            }
            if( field == null )
            {
                return;
            }
            this.field = field;
        }
        // Registers the formula that owns this reference as a dependant of the field.
        field.addReferenceHolder( thisField );
    }

    @Override
    public TextRange getLocation()
    {
        return context;
    }

    @Override
    public void setLocation( TextRange textRange )
    {

    }

    /**
     * Returns the tableName for this field or null if not in a table.
     * @return the tableName for this field or null if not in a table.
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Returns the alias for this field or null if not in a table or without an alias.
     * @return the alias for this field or null if not in a table or without an alias.
     */
    public String getAlias()
    {
        return alias;
    }

    public void markNullable()
    {
        nullable = true;
    }

    /**
     * @return the field
     */
    public Object getField2()
    {
        return field;
    }

    /**
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }
}
