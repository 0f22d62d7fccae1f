package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportContext2;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Data base for sequences like constructs in the formula syntax. The elements are evaluated
 * in order and the value of the last evaluated element is returned.
 */

public class FormulaSequence implements LocatedFormula, Serializable {

    /**
     * This array contains the elements of the sequence. It is an empty array for an empty sequence.
     */

    private FormulaNode[] elements;
    /**
     * The last value returned by an evaluated element.
     */
    private Object lastValue;
    /**
     * Flag that stops the evaluation of the remaining elements, e.g. after an exit.
     */
    private boolean evaluating;

    /**
     * The location in the formula node
     */
    private TextRange location;
    /**
     * The type of the internal FormulaNodes.
     */
    private int[] valueTypes;
    /**
     * Cached result type of the whole sequence. Integer.MIN_VALUE means not yet resolved, and
     * add() resets it to that value.
     */
    private int valueType = Integer.MIN_VALUE;

    /**
     * Creates an empty sequence.
     */
    public FormulaSequence() {
        this.elements = new FormulaNode[0];
        this.valueTypes = new int[0];
        this.lastValue = null;
        this.evaluating = false;
    }


    /**
     * Adds a FormulaNode to this sequence.
     *
     * @param  fNode  The FormulaNode to add.
     */

    public void add( FormulaNode fNode ) {
        // The array grows by exactly one slot per call, so a sequence built from n adds copies
        // O(n²) element references in total.
        FormulaNode[] t = new FormulaNode[this.elements.length+1];
        System.arraycopy(this.elements, 0, t, 0, this.elements.length);
        t[elements.length] = fNode;

        this.elements = t;

        // Cached per-element types are discarded because the element count changed; every slot and
        // the overall type return to unresolved until getValueType runs again.
        valueTypes = new int[elements.length];
        Arrays.fill( valueTypes, 0, valueTypes.length, Integer.MIN_VALUE );
        valueType = Integer.MIN_VALUE;
    }

    /**
     * Returns the type of the last element that is not void.
     *
     * @return int
     * @param  context  Evaluation context.
     * @throws  ReportException
     */

    public int getValueType( EvalContext context ) throws ReportException {
        if( valueType != Integer.MIN_VALUE ){
            return valueType;
        }
        // check all elements and return error if an element is unknown
        int type = -1;
        // The cache is set to -1 before the loop. If a null element or an element of type -1 ends
        // the scan early, later calls return -1 from the cache without rescanning.
        valueType = type;
        for( int i = 0; i < elements.length; i++ ) {
            if( elements[i] == null ) {
                return -1;
            }
            // Now return the type of the last element
            int tt = elements[i].getValueType( context );
            // Storage for the types of the nodes
            valueTypes[i] = tt;
            // The first element seeds the type, even when it is 0. For types [0, 0] the result is
            // 0; for [6, 0] the non-zero element is kept, so the result is 6.
            if( type == -1 ) {
                type = tt;
            }
            if( tt == -1 ) {
                return -1;
            }
            // Type 0 never overrides an earlier type, so a trailing element of type 0 leaves the
            // last non-zero type as the sequence's type.
            if( tt != 0 ) {
                type = tt;
            }
        }
        // An empty sequence has type 0 instead of the -1 it started with.
        if( elements.length == 0 ) {
            type = 0;
        }
        valueType = type;
        return type;
    }


    /**
     * Returns the count of containing elements.
     *
     * @return int
     */
    public int size() {
        return elements.length;
    }

    /**
     * Evaluates the elements of the sequence and returns the result of the last element.
     *
     * @return  java.lang.Object
     * @param  context  Evaluation context.
     * @throws  ReportException
     */

    public Object eval( EvalContext context ) throws ReportException {
        Object result = null;
        // The flag is cleared at the start, so a stop request left over from an earlier evaluation
        // does not skip this run.
        evaluating = false;

        // Types are resolved before the loop because the strict path below reads valueTypes[i].
        // With type checks disabled those slots may still hold Integer.MIN_VALUE.
        if(valueType == Integer.MIN_VALUE && !context.isTypeCheckDisabled()) {
            getValueType( context );
        }
        int count = elements.length;
        for( int i = 0; i < count; i++ ) {
            // Once evaluating is true, the following iteration takes the reset branch and returns
            // instead of evaluating further elements.
            if( !evaluating )
                {
                if( elements[i] != null ) {
                    if( context.isLenient()) {
                        result = elements[i].eval( context );
                    } else {
                        result = FormulaFunctions.evalWithNullCheck( elements[i], location, valueTypes[i], context );
                    }
                }

                // The EXIT marker is never stored as a result, so the value before the exit is the
                // one returned.
                if( result != ConstantNode.EXIT ) { // If its no call of exit.
                    lastValue = result;
                }

            } else {
                //Reset if one of the For loops was exited.
                evaluating = false;
                // The inner loop index f is not used. Each pass tests the same element i, so only
                // that element's loop or sequence state is cleared.
                for( int f = 0; f < count; f++ ) {
                    if( elements[i] instanceof ForLoopNode ) {
                        ((ForLoopNode) elements[i]).setEvaluating( false );
                    }
                    if( elements[i] instanceof FormulaSequence ) {
                        ((FormulaSequence) elements[i]).evaluating = false;
                    }
                }
                return lastValue;
            }
        }
        // When the sequence is empty or no element ran, this returns lastValue from an earlier
        // call, or null on the first call.
        return lastValue;
    }

    /**
     * FormulaSequence has a variable time context because the source can change the time context.
     *
     * @param  context        Evaluation context.
     * @param  currentContext Time Context of caller
     * @throws  ReportException
     */
    public void checkContext( EvalContext context, int currentContext ) throws ReportException {
        // We do not check the context because this formula node has a dynamic time context
    }

    /**
     * The evaluation time is defined by the elements of the sequence. This means the
     * greatest evaluation time of all elements defines the evaluation time of this
     * function.
     *
     * @return  int
     * @param  context  Evaluation context.
     * @throws  ReportException
     */

    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // The result is the largest evaluation time of any non-null element, and 0 when there are
        // none.
        int maxContext = 0;
        if( elements == null ) {
            return 0;
        }
        int size = elements.length;
        for( int i = 0; i < size; i++ ) {
            if( elements[i] != null ) {
                int t = elements[i].getEvaluateTime( context );
                if( t > maxContext ) {
                    maxContext = t;
                }
                // The scan stops once the maximum reaches 2, so later elements are not queried.
                if( maxContext == 2 ) {
                    break;
                }
            }
        }
        return maxContext;
    }


    /**
     * Returns a string representation of the object.
     *
     * @return  java.lang.String
     */

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "{" );
        for( int i = 0; i < elements.length; i++ ) {
            sb.append( elements[i] ).append( ";" );

        }
        sb.append( "}" );
        return sb.toString();
    }


    /**
     * toSql
     *
     * @param  context        Evaluation context.
     * @param  db             Database context
     * @param  withRecordSort If true the fields can be filtered by a record sort
     * @param  legacyConversion if true an error should be throw if the expression is not executeable
     * @return                A SQL statement
     * @throws ReportException
     */
    public String toSql( EvalContext context, Database db, boolean withRecordSort, boolean legacyConversion ) throws ReportException {
        String ss = "";
        for( int i = 0; i < elements.length; i++ ) {
            // Each element is translated in order, but only the SQL of the last element is
            // returned. An empty sequence yields "". legacyConversion is not passed down; the
            // elements always receive false.
            ss = elements[i].toSql( context, db, withRecordSort, false );
        }
        return ss;
    }

    public FormulaNode optimize( EvalContext context ) throws ReportException {
        int size = elements.length;

        if( valueType == Integer.MIN_VALUE && !context.isTypeCheckDisabled()) {
            getValueType( context );
        }

        // allNull starts false and is only ever set to false, so this node always returns itself
        // and never null.
        boolean allNull = false;
        for( int i = 0; i < size; i++ ) {
            if( elements[i] != null ) {
                // Elements are replaced in place by their optimized form, which may be a different
                // node or null.
                elements[i] = elements[i].optimize( context );
                if( elements[i] != null ) {
                    allNull = false;
                }
            }
        }

        if(allNull) {
            return null;
        }

        return this;
    }

    @Override
    public void setReferencing( EvalContext context, FormulaField field, ReportContext2 refContext ) throws ReportException {
        if( this.elements == null ) {
            return;
        }
        for( int i = 0; i < this.elements.length; i++ ) {
            // Elements are not checked for null here, unlike in eval and getEvaluateTime.
            elements[i].setReferencing( context, field, refContext );
        }
    }
    
    FormulaNode[] getElements() {
        return elements;
    }

    /**
     * Package-private setter so that nodes in this package can stop the sequence from outside.
     */
    void setEvaluating(boolean evaluating) {
        this.evaluating = evaluating;
    }

    /**
     * @return the location
     */
    @Override
    public TextRange getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    @Override
    public void setLocation( TextRange location ) {
        this.location = location;
    }

}
