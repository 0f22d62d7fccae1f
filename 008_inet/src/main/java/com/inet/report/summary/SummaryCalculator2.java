/*
 * Drives the summary fields during one pass over report rows. Each added SummaryField gets a
 * SummaryState that pairs a Summary function with a ValueSeries store and, depending on the field,
 * change and reset evaluators. The calls are expected in this order: addSummary, startAll,
 * accumulate once per row, finish, then getResult or getResults. resetAll sends every state back
 * to its initial state and empties its store. Field values come from the SummaryRowListener data
 * source, which also supplies the current record number and the cancel flag.
 */
package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.SummaryField;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.rowsource.AbortException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SummaryCalculator2 implements SummaryListener
{

    /**
     * Passed to ValueSeries.create and, as findArg, to Summary.create for every state.
     */
    private final int nth;

    private final SummaryRowListener dataSource;

    /**
     * Maps each SummaryField to its SummaryState; calling addSummary again with the same field
     * replaces the earlier state.
     */
    private Map states = new HashMap();

    private static Comparator defaultComparator = new Comparator() {

        public int compare(Object obj1, Object obj2)
        {
            return FormulaFunctions.compareValues(obj1, obj2);
        }

    };

    public SummaryCalculator2( SummaryRowListener dataSource, FormulaFunctions functionSpec, boolean useRounding,
                               int nth )
    {
        this.dataSource = dataSource;
        this.nth = nth;
    }

    /**
     * Only uninitialized states begin running; finished states stay finished until resetAll.
     */
    public void startAll()
    {
        Iterator it = states.values().iterator();
        while( it.hasNext() )
        {
            SummaryState state = (SummaryState)it.next();
            state.start();
        }
    }

    public void resetAll()
    {
        Iterator it = states.values().iterator();
        while( it.hasNext() )
        {
            SummaryState state = (SummaryState)it.next();
            state.reset();
        }
    }

    public void addSummary( SummaryField summaryField, int changeFieldIndex, int resetFieldIndex )
        throws ReportException
    {
        // A null field, a field without a source field or an unused field gets no state, so
        // getResult returns null for it.
        if( summaryField == null || summaryField.getField() == null || !summaryField.isUsed() )
        {
            return;
        }
        SummaryState state = SummaryState.create(
            summaryField, this, changeFieldIndex, resetFieldIndex, nth );
        states.put( summaryField, state );
    }

    Object getFieldValue( Field field )
        throws ReportException
    {
        if( field instanceof PromptField )
        {
            PromptField pf = (PromptField)field;
            if( pf.getAllowMultipleValues() )
            {
                // A multi-value prompt yields one element per record. Record numbers are 1-based,
                // so record 3 reads element 2.
                return ((Object[])(Object[])pf.getValue())[dataSource.getRecordNumber() - 1];
            }
            else
            {
                return pf.getValue();
            }
        }
        return dataSource.getFieldValue( false, field );
    }

    /**
     * The cancel check runs before each row, so a canceled data source stops the pass with
     * AbortException; states that are not running skip the row.
     */
    public void accumulate( int rowIndex )
        throws ReportException, AbortException
    {
        if( dataSource.isCanceled() )
        {
            throw new AbortException();
        }
        Iterator it = states.values().iterator();
        while( it.hasNext() )
        {
            SummaryState state = (SummaryState)it.next();
            if( state.isRunning() )
            {
                state.accumulate( rowIndex );
            }
        }
    }

    /**
     * Every state is marked finished, even one that was never started, and stores its final value
     * as its subclass defines.
     */
    public void finish( int rowIndex )
    {
        Iterator it = states.values().iterator();
        while( it.hasNext() )
        {
            SummaryState state = (SummaryState)it.next();
            state.finish( rowIndex );
        }
    }

    /**
     * Maps each SummaryField to its store regardless of state, without the running-state check
     * that getResult makes.
     */
    public Map getResults()
    {
        Map map = new HashMap( states.size() );
        Iterator it = states.values().iterator();
        while( it.hasNext() )
        {
            SummaryState state = (SummaryState)it.next();
            map.put( state.field, state.store );
        }
        return map;
    }

    /**
     * Zero-based index of the current record; states store their intermediate results at this
     * position.
     */
    private int currentIndex()
    {
        return dataSource.getRecordNumber() - 1;
    }

    /**
     * A state with no result yet, meaning one still uninitialized, is handed to the data source to
     * run its rows, and its result is then read again; a running state throws instead.
     */
    public ValueSeries getResult( SummaryField summaryField )
        throws ReportException
    {
        SummaryState state = (SummaryState)states.get( summaryField );
        if( state != null )
        {
            ValueSeries store = state.getResult();
            if( store != null )
            {
                return store;
            }
            dataSource.onRow( state );
            return state.getResult();
        }
        return null;
    }

    /**
     * A state machine per field: uninitialized, then running after start, then finished after
     * finish; reset returns it to uninitialized and empties the store. Subclasses decide when the
     * function's value is written into the store.
     */
    private static abstract class SummaryState implements SummaryListener
    {

        SummaryField field;

        ValueSeries store;

        Summary function;

        /**
         * Set only for running totals; a null evaluator means every row counts as a new group.
         */
        ChangeEvaluator changeEvaluator;

        /**
         * Null when no reset applies, so isReset stays false.
         */
        ChangeEvaluator resetEvaluator;

        Field sourceField;

        Field secondField;

        SummaryCalculator2 owner;

        enum STATE
        {
            uninitialized, running, finished
        }

        private STATE state = STATE.uninitialized;

        public static SummaryState create( SummaryField summaryField, SummaryCalculator2 owner, int changeFieldIndex,
                                           int resetFieldIndex, int nth )
            throws ReportException
        {
            SummaryState result;
            // Running totals get evaluators on both the change and reset fields. A field with
            // neither a change field nor a group is summarized once. Otherwise the change field's
            // evaluator acts as the reset, closing one group and opening the next.
            if( summaryField.getRunningTotal() )
            {
                result = new SummaryStateRunning();
                result.changeEvaluator = ChangeEvaluator.create( owner, summaryField.getChangeField(), changeFieldIndex );
                result.resetEvaluator = ChangeEvaluator.create( owner, summaryField.getResetField(), resetFieldIndex );
            }
            else if( summaryField.getChangeField() == null && summaryField.getGroup() == null )
            {
                result = new SummaryStateOnce();
            }
            else
            {
                result = new SummaryStateGrouped();
                result.resetEvaluator = ChangeEvaluator.create( owner, summaryField.getChangeField(),
                    changeFieldIndex );
            }
            result.owner = owner;
            result.field = summaryField;
            result.sourceField = summaryField.getField();
            result.secondField = summaryField.getField2nd();
            result.store = ValueSeries.create( summaryField, nth );
            // The accumulate flag is the inverse of running total, so running totals get the
            // non-accumulating Summary variants where Summary.create offers them; ordered is
            // always false.
            result.function = Summary.create( summaryField.getSummaryOperation(), summaryField.getSummaryNth(), nth,
                !summaryField.getRunningTotal(), false, defaultComparator );
            if( BaseUtils.isParanoidEnabled() )
            {
                BaseUtils.logParanoid( "### Created Summary State Machine for field '" + summaryField.getName()
                    + "' ###" );
                BaseUtils.logParanoid( "State type is   : " + result );
                BaseUtils.logParanoid( "ResetEvaluator  : " + result.resetEvaluator );
                BaseUtils.logParanoid( "ChangeEvaluator : " + result.changeEvaluator );
                BaseUtils.logParanoid( "Using Store type: " + result.store );
                BaseUtils.logParanoid( "Function type is: " + result.function );
            }
            return result;
        }

        public void reset()
        {
            state = STATE.uninitialized;
            store.clear();
        }

        public void finish( int rowIndex )
        {
            state = STATE.finished;
        }

        public void start()
        {
            if( state == STATE.uninitialized )
            {
                state = STATE.running;
            }
        }

        public boolean isRunning()
        {
            return state == STATE.running;
        }

        public ValueSeries getResult()
            throws ReportException
        {
            // Reading while running throws, because the store would hold only a partial result.
            if( state == STATE.uninitialized )
            {
                return null;
            }
            if( state == STATE.running )
            {
                throw ReportExceptions.createExceptionForMessage( "ReadOnSummaryInCaluclation" );
            }
            return store;
        }

        public abstract void accumulate( int rowIndex )
            throws ReportException;

        public boolean isReset( int rowIndex )
            throws ReportException
        {
            return resetEvaluator != null && resetEvaluator.evaluate( rowIndex );
        }

        public boolean isSameGroup( int rowIndex )
            throws ReportException
        {
            // Without a change evaluator this is false, so every row is treated as a new group.
            return changeEvaluator != null && !changeEvaluator.evaluate( rowIndex );
        }

    }

    private static class SummaryStateRunning extends SummaryState
    {

        private SummaryStateRunning()
        {
            super();
        }

        /**
         * A reset clears the function, and a row outside the current group is added. In either
         * case the current value is stored at the current record index, so the store gets an entry
         * for each row that reset or was added.
         */
        public void accumulate( int rowIndex )
            throws ReportException
        {
            boolean doStore = false;
            if( isReset( rowIndex ) )
            {
                function.clear();
                doStore = true;
            }
            if( !isSameGroup( rowIndex ) )
            {
                Object v1 = owner.getFieldValue( sourceField );
                Object v2 = secondField != null ? owner.getFieldValue( secondField ) : null;
                function.add( v1, v2 );
                doStore = true;
            }
            if( doStore )
            {
                store.store( function.getValue(), owner.currentIndex() );
            }
        }

        public void finish( int rowIndex )
        {
            super.finish( rowIndex );
            // Stores the final value under rowIndex and clears the function for the next pass.
            store.store( function.getValue(), rowIndex );
            function.clear();
        }

    }

    private static class SummaryStateGrouped extends SummaryState
    {

        /**
         * Record index where the current group began; the group's value is stored under this index
         * when the group closes.
         */
        private int groupIndex = 0;

        private SummaryStateGrouped()
        {
            super();
        }

        public void accumulate( int rowIndex )
            throws ReportException
        {
            // Closes the previous group before this row is added, so the row starts the new group.
            // For example, with a field evaluator and change values A, A, B on records 1 to 3, an
            // empty group is stored at 0 on record 1, the A group is stored at 0 on record 3, and
            // groupIndex then becomes 2.
            if( isReset( rowIndex ) )
            {
                store.store( function.getValue(), groupIndex );
                function.clear();
                groupIndex = owner.currentIndex();
            }
            Object v1 = owner.getFieldValue( sourceField );
            Object v2 = secondField != null ? owner.getFieldValue( secondField ) : null;
            function.add( v1, v2 );
        }

        public void finish( int rowIndex )
        {
            super.finish( rowIndex );
            // Stores the last open group unless rowIndex equals that group's start index.
            if( rowIndex != groupIndex )
            {
                store.store( function.getValue(), groupIndex );
            }
            function.clear();
        }

        public void reset()
        {
            super.reset();
            // Restarts group indexing so the next pass begins at index 0.
            groupIndex = 0;
        }

    }

    private static class SummaryStateOnce extends SummaryState
    {

        private SummaryStateOnce()
        {
            super();
        }

        public void accumulate( int rowIndex )
            throws ReportException
        {
            // Every row this state sees is added; the single result is stored only in finish.
            Object v1 = owner.getFieldValue( sourceField );
            Object v2 = secondField != null ? owner.getFieldValue( secondField ) : null;
            function.add( v1, v2 );
        }

        public void finish( int rowIndex )
        {
            super.finish( rowIndex );
            store.store( function.getValue(), rowIndex );
            function.clear();
        }

    }

}
