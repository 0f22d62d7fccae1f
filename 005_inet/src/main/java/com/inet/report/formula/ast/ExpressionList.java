package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node that contains a list of expressions which are evaluated one after another
 */
public class ExpressionList extends FormulaNode implements Serializable
{

    /**
     * Array of Expressions
     */
    private Expression[] items;

    /**
     * The last evaluated value
     */
    private Object value;

    /**
     * Remember if a return statement has been executed
     */
    private boolean returned;

    /**
     * Parallel to items; each entry is MIN_VALUE until getValueType() has reached that item.
     */
    private int[] itemTypes;

    /**
     * MIN_VALUE means the type has not been calculated yet.
     */
    private int cachedType = Integer.MIN_VALUE;

    private boolean assignmentFlag;

    /**
     * Constructs a new ExpressionList node
     */
    public ExpressionList()
    {
        super( null );
        items = new Expression[0];
        itemTypes = new int[0];
        value = null;
        returned = false;
    }

    /**
     * Add a new Expression to the list
     * 
     * @param child the Expression to add
     */
    public void add( Expression child )
    {
        Expression[] newitems = new Expression[items.length + 1];
        System.arraycopy( items, 0, newitems, 0, items.length );
        newitems[items.length] = child;
        items = newitems;
        // Every add discards all per-item types and the cached list type, since the result type
        // depends on the last non-zero item type.
        itemTypes = new int[items.length];
        Arrays.fill( itemTypes, 0, itemTypes.length, Integer.MIN_VALUE );
        cachedType = Integer.MIN_VALUE;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaNode#getValueType(com.inet.report.formula.EvaluationContext)
     */
    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        // During a syntax check the cache is bypassed, so the assignment typo check below runs
        // again on every call.
        if( cachedType != Integer.MIN_VALUE && !formula.isSyntaxCheck() )
        {
            return cachedType;
        }
        // Setting -1 before the loop means an early return of -1 leaves -1 cached instead of
        // MIN_VALUE, so eval() and simplify() do not retry the type calculation.
        cachedType = -1;

        int mytype = -1;
        boolean multiNonNullTypes = false;
        boolean checkAssignment = false;
        Expression typoAssignment = null;

        for( int i = 0; i < items.length; i++ )
        {
            if( items[i] == null )
            {
                return -1;
            }

            int t = items[i].getValueType( formula );
            itemTypes[i] = t;

            // The first item's type is always taken, even 0, so a list whose items are all type 0
            // yields 0.
            if( mytype == -1 )
            {
                mytype = t;
            }

            if( t == -1 )
            {
                return -1;
            }

            // A non-zero type replaces the result and a 0 type does not, so types [0, 6, 0] yield
            // 6.
            if( t != 0 )
            {
                // The marker item sets checkAssignment only after this test, so its own type never
                // sets multiNonNullTypes; only a later non-zero item does.
                if( checkAssignment )
                {
                    multiNonNullTypes = true;
                }
                mytype = t;
            }

            if( formula.isSyntaxCheck() && t == 8 && FormulaFunctions.isNullMarker( items[i] ) )
            {
                checkAssignment = true;
                typoAssignment = items[i];
            }
        }

        // The exception is only thrown after the loop, so the types of all items have been stored before.
        if( typoAssignment != null && (multiNonNullTypes || assignmentFlag) )
        {
            throw FormulaException
                    .create( ReportErrorCode.AssignmentTypo, ((OperatorExpression)typoAssignment).getLocation() );
        }

        // Without this an empty list would keep -1 from the initial value.
        if( items.length == 0 )
        {
            mytype = 0;
        }

        cachedType = mytype;

        return mytype;
    }

    /**
     * Get the number of Expressions
     * 
     * @return the number
     */
    public int size()
    {
        return items.length;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Expression#eval(com.inet.report.formula.EvaluationContext)
     */
    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // return flag must be reset before each evaluation!
        returned = false;

        // This local shadows the field; for a null item it keeps the previous item's result.
        Object value = null;

        // if a sub-tree is broken, no types can be calculated, since the root is evaluated, all required child types
        // are available and can be used later in eval()!
        if( cachedType == Integer.MIN_VALUE && !formula.hasErrors() )
        {
            getValueType( formula );
        }

        for( int i = 0; i < items.length; i++ )
        {
            Expression item = items[i];
            // The flag is checked before each item, so the value of the item that set it is stored
            // first and only the following items are skipped.
            if( returned )
            {
                return this.value;
            }

            if( item != null )
            {
                if( formula.isDirectEvaluation() )
                {
                    value = item.eval( formula );
                }
                else
                {
                    // itemTypes[i] still holds MIN_VALUE here when getValueType() was skipped
                    // because of earlier errors.
                    value = FormulaFunctions.evaluateSafely( item,
                                                             item instanceof ChildNode ? ((ChildNode)item).getLocation()
                                                                     : getLocation(),
                                                             itemTypes[i],
                                                             formula );
                }
            }
            // A nullNode result does not overwrite the stored value, and this.value is not reset
            // at the start of eval(), so a list whose items all return nullNode keeps the value of
            // the previous call.
            if( value != ConstantNode.nullNode )
            {
                this.value = value;
            }
        }
        return this.value;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaNode#checkContext(com.inet.report.formula.EvaluationContext, int)
     */
    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException
    {
        if( items != null )
        {
            for( Expression item : items )
            {
                if( item != null )
                {
                    item.checkContext( formula, formulaType );
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Expression#getEvaluateTime(com.inet.report.formula.EvaluationContext)
     */
    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException
    {
        int maxTime = 0;
        if( items == null )
        {
            return 0;
        }
        int s = items.length;
        for( int i = 0; i < s; i++ )
        {
            Expression item = items[i];
            if( item != null )
            {
                int time = item.getEvaluateTime( formula );
                if( time > maxTime )
                {
                    maxTime = time;
                }
                if( maxTime == 2 )
                {
                    return maxTime;
                }
            }
        }
        return maxTime;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for( int i = 0; i < items.length; i++ )
        {
            sb.append( items[i] ).append( ";\n" );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Expression#toSql(com.inet.report.formula.EvaluationContext, com.inet.report.database.sql.SqlSyntax, boolean, boolean) 
     */
    @Override
    public String toSql( EvaluationContext formula,
                         SqlSyntax syntax,
                         boolean isPlaceholder,
                         boolean isTopLevel ) throws ReportException
    {
        String sql = "";
        for( int i = 0; i < items.length; i++ )
        {
            // Every item is converted, but only the SQL of the last one is returned; an empty list
            // returns "".
            sql = items[i].toSql( formula, syntax, isPlaceholder, false );
        }
        return sql;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaNode#simplify(com.inet.report.formula.EvaluationContext)
     */
    @Override
    Expression simplify( EvaluationContext formula ) throws ReportException
    {
        boolean canOptimizeTree = false;

        int s = items.length;

        // if a sub-tree is broken, no types can be calculated, since the root is evaluated, all required child types
        // are available and can be used later in eval()!
        if( cachedType == Integer.MIN_VALUE && !formula.hasErrors() )
        {
            getValueType( formula );
        }

        for( int i = 0; i < s; i++ )
        {
            Expression item = items[i];
            if( item != null )
            {
                // only the leafs are optimised
                items[i] = item.optimize( formula );
                // Items are replaced in place by their optimised form.
                if( items[i] != null )
                {
                    canOptimizeTree = false;
                }
            }
        }

        if( canOptimizeTree )
        {
            return null;
        }

        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaNode#copyNode()
     */
    @Override
    FormulaNode copyNode()
    {
        ExpressionList nitems = new ExpressionList();
        nitems.returned = this.returned;
        // Shallow copy: the array is new, but the copy shares the Expression objects with this
        // node.
        nitems.items = items != null ? Arrays.copyOf( items, items.length ) : null;
        nitems.cachedType = this.cachedType;
        nitems.itemTypes = itemTypes != null ? Arrays.copyOf( itemTypes, itemTypes.length ) : null;
        nitems.value = this.value;
        return nitems;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaNode#setReferencing(com.inet.report.formula.EvaluationContext)
     */
    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException
    {
        if( items == null )
        {
            return;
        }
        for( int i = 0; i < items.length; i++ )
        {
            items[i].setReferencing( formula );
        }
    }

    /**
     * @return the items
     */
    public Expression[] getItems()
    {
        // The internal array is returned, so changes to it affect this node.
        return items;
    }

    /**
     * Used for simulating the return keyword
     * 
     * @param returned the returned to set
     */
    void setReturned( boolean returned )
    {
        this.returned = returned;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Expression#getChildren()
     */
    @Override
    public ChildNode[] getChildren()
    {
        List<ChildNode> children = new ArrayList<ChildNode>();
        collectNodes( items, children );
        if( children.size() > 0 )
        {
            // Returns null, not an empty array, when there are no children.
            return children.toArray( new ChildNode[children.size()] );
        }
        return null;
    }

    /**
     * Sets the assignmentFlag; the flag is always set to true.
     * 
     * @param assignmentFlag not used
     */
    public void setAssignmentFlag( boolean assignmentFlag )
    {
        this.assignmentFlag = true;
    }
}
