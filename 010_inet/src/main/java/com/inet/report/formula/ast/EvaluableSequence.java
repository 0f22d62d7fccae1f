/*
 * Evaluates its child formulas in order and yields the last value that is not
 * ConstantValue.NO_VALUE. getValueType walks the children once to work out and cache the sequence
 * type, and fills the per-child type array that eval passes to checked evaluation. When type
 * checks are forced, it may raise an error for an equals comparison that looks like a mistyped
 * assignment. Both eval and simplify work out the type first if none is cached and type checks are
 * not skipped. The stopped flag, set through setStopped, ends eval early with the value stored so
 * far.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sequence of evaluables. The value of the sequence is the value of the last child that has returned a value.
 */
public class EvaluableSequence extends FormulaNode implements Serializable
{
    /**
     * Grows by one slot per addChild call, so the order of the array is the order of evaluation.
     */
    private Evaluable[] children;

    /**
     * Last stored result; it is not cleared when eval starts, so a run in which every child yields
     * NO_VALUE returns the value from an earlier call.
     */
    private Object value;

    private boolean stopped;

    /**
     * Parallel to children; Integer.MIN_VALUE marks a slot whose type has not been computed yet.
     */
    private int[] childTypes;

    /**
     * Integer.MIN_VALUE means the type is not computed yet; -1 is cached as a real result, so a
     * sequence with an untyped child keeps returning -1 until a forced type check recomputes it.
     */
    private int cachedType = Integer.MIN_VALUE;

    private boolean strict;

    /**
     * Create a new Sequence of Evaluables.
     */
    public EvaluableSequence()
    {
        super( null );
        children = new Evaluable[0];
        childTypes = new int[0];
        value = null;
        stopped = false;
    }

    /**
     * Add a aditional child to calculate
     *
     * @param child a Evaluable
     */
    public void addChild( Evaluable child )
    {
        // Copies into a new array one slot longer; then the child type cache and the sequence type
        // cache are both reset so the next getValueType recomputes them.
        Evaluable[] evaluables = new Evaluable[children.length + 1];
        System.arraycopy( children, 0, evaluables, 0, children.length );
        evaluables[children.length] = child;
        children = evaluables;
        childTypes = new int[children.length];
        Arrays.fill( childTypes, 0, childTypes.length, Integer.MIN_VALUE );
        cachedType = Integer.MIN_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public int getValueType( FormulaContext formula ) throws ReportException
    {
        // A forced type check bypasses the cache because only a forced pass looks for assignment
        // typos.
        if( cachedType != Integer.MIN_VALUE && !formula.isTypeCheckForced() )
        {
            return cachedType;
        }
        int result = -1;
        // Set to -1 before the loop so an early return of -1 leaves -1 cached.
        cachedType = -1;
        Evaluable assignmentTypo = null;
        int countResults = 0;
        for( int i = 0; i < children.length; i++ )
        {
            if( children[i] == null )
            {
                return -1;
            }
            int childType = children[i].getValueType( formula );
            childTypes[i] = childType;
            if( result == -1 )
            {
                result = childType;
            }
            if( childType == -1 )
            {
                return -1;
            }
            // A child of type 0 does not change the result; for types [0, 3] the result starts at
            // 0 and then becomes 3.
            if( childType != 0 )
            {
                if( assignmentTypo != null )
                {
                    // A typed child after the suspicious comparison means the comparison's value
                    // is discarded; for example, types [8, 3] raise the error, while a comparison
                    // as the last child only raises it when strict is set.
                    countResults = 2;
                }
                result = childType;
            }
            // a boolean comparison may be a mistyped assignment
            if( formula.isTypeCheckForced() && childType == 8 && FormulaEvalHelper.isEqualsComparison( children[i] ) )
            {
                assignmentTypo = children[i];
            }
        }

        if( assignmentTypo != null && (countResults > 1 || strict) )
        {
            throw FormulaException.create( ErrorCode.AssignmentTypo, ((BinaryOperator)assignmentTypo).getPosition() );
        }
        // special case return a cleaned up empty sequence
        if( children.length == 0 )
        {
            result = 0;
        }
        cachedType = result;
        return result;
    }

    /**
     * @return the count of children
     */
    public int size()
    {
        return children.length;
    }

    /** {@inheritDoc} */
    @Override
    public Object eval( FormulaContext formula ) throws ReportException
    {
        Object currentValue = null;
        stopped = false;
        // Makes sure childTypes is filled before evalChecked reads it.
        if( cachedType == Integer.MIN_VALUE && !formula.isTypeCheckSkipped() )
        {
            getValueType( formula );
        }
        for( int i = 0; i < children.length; i++ )
        {
            Evaluable evalCompiled = children[i];

            // Checked before each child, so a child that sets stopped during its own evaluation
            // prevents only the children after it from running.
            if( stopped )
            {
                return value;
            }
            if( evalCompiled != null )
            {
                // Basic syntax evaluates children directly; otherwise evalChecked gets the child's
                // own position, or this node's position, together with the type computed for that
                // child.
                if( formula.isBasicSyntax() )
                {
                    currentValue = evalCompiled.eval( formula );
                }
                else
                {
                    currentValue =
                        FormulaEvalHelper.evalChecked( evalCompiled,
                                                       evalCompiled instanceof ChildNode ? ((ChildNode)evalCompiled).getPosition() : getPosition(),
                                                       childTypes[i], formula );
                }
            }
            // NO_VALUE results are skipped, so the sequence value is the last child that really
            // produced something.
            if( currentValue != ConstantValue.NO_VALUE )
            {
                value = currentValue;
            }
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public void checkContext( FormulaContext formula, int formulaType ) throws ReportException
    {
        if( this.children != null )
        {
            for( Evaluable element : children )
            {
                element.checkContext( formula, formulaType );
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getEvaluateTime( FormulaContext formula ) throws ReportException
    {
        int result = 0;
        if( children == null )
        {
            return 0;
        }
        int lenChildren = children.length;
        for( int i = 0; i < lenChildren; i++ )
        {
            Evaluable part = children[i];
            if( part != null )
            {
                int ett = part.getEvaluateTime( formula );
                // Keeps the highest evaluate time of the non-null children.
                if( ett > result )
                {
                    result = ett;
                }
                // The scan ends as soon as the highest time reaches 2, since no later child can
                // raise the result above it.
                if( result == 2 )
                {
                    return result;
                }
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for( int i = 0; i < children.length; i++ )
        {
            sb.append( children[i] ).append( ";\n" );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException
    {
        // Only the last child's SQL is returned, each child rendered as not top level; an empty
        // sequence gives "".
        String sql = "";
        for( int i = 0; i < children.length; i++ )
        {
            sql = children[i].toSql( formula, syntax, isPlaceholder, false );
        }
        return sql;
    }

    /**
     * optimizes all children of the sequence
     *
     * @return the modified sequence
     */
    @Override
    Evaluable simplify( FormulaContext formula ) throws ReportException
    {
        int len = children.length;
        boolean abort = false;
        // Computes the types before the children are replaced by their optimized forms.
        if( cachedType == Integer.MIN_VALUE && !formula.isTypeCheckSkipped() )
        {
            getValueType( formula );
        }
        for( int i = 0; i < len; i++ )
        {
            Evaluable part = children[i];
            if( part != null )
            {
                // Each child is replaced in place by its optimized form, which may be a different
                // node or null.
                children[i] = part.optimize( formula );
                if( children[i] != null )
                {
                    abort = false;
                }
            }
        }
        if( abort )
        {
            return null;
        }

        return this;
    }

    /**
     * copies the sequence of expressions
     *
     * @return the copied sequence
     */
    @Override
    FormulaNode copy()
    {
        EvaluableSequence result = new EvaluableSequence();
        result.stopped = stopped;
        // Arrays.copyOf duplicates only the arrays; the copy shares the child nodes themselves
        // with this sequence.
        result.children = this.children != null ? Arrays.copyOf( children, children.length ) : null;
        result.cachedType = this.cachedType;
        result.childTypes = this.childTypes != null ? Arrays.copyOf( childTypes, childTypes.length ) : null;
        result.value = this.value;
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void setReferencing( FormulaContext formula ) throws ReportException
    {
        if( children == null )
        {
            return;
        }
        for( int i = 0; i < children.length; i++ )
        {
            children[i].setReferencing( formula );
        }
    }

    /**
     * @return the children
     */
    public Evaluable[] getChildren()
    {
        return children;
    }

    /**
     * Sets whether the further evaluation of the sequence is stopped.
     *
     * @param stopped true to stop the evaluation
     */
    void setStopped( boolean stopped )
    {
        this.stopped = stopped;
    }

    /** {@inheritDoc} */
    @Override
    public ChildNode[] getPositionedChildren()
    {
        // Collects the positioned nodes among the children; null instead of an empty array when
        // there are none.
        List<ChildNode> list = new ArrayList<ChildNode>();
        collectPositionedChildren( children, list );
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    /**
     * Marks the sequence as strict, so that a comparison which may be a mistyped assignment is always reported.
     *
     * @param strict ignored, the sequence is always marked as strict
     */
    public void setStrict( boolean strict )
    {
        // In getValueType, strict makes a suspicious comparison an error even when no typed child
        // follows it.
        this.strict = true;
    }
}
