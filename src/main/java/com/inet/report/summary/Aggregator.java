package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.rowsource.RowSourceBrokenException;
import com.inet.report.rowsource.RowSourceComparator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper class that calculates all the summary fields of a document, in a single pass.
 *
 */
public class Aggregator implements IAggregatorRun
{

    /**
     * One state machine per added summary field. Adding the same field again replaces its earlier
     * state.
     */
    private Map<SummaryField, SummaryState> sumFields = new HashMap<SummaryField, SummaryState>();

    private final IAggregatorRunner runner;

    /**
     * The row count is handed to every state so that Store.create and Function.create can size
     * themselves.
     */
    private final int rows;

    /**
     * This comparator is shared by every created function that orders values, such as max, min,
     * median and distinct count.
     */
    private static Comparator<Object> DEFAULT_COMPARATOR = new RowSourceComparator();

    /**
     * Creates a new Instance of Aggregator.
     * 
     * @param runner the runner that delivers the field values
     * @param rows the number of rows in the data
     */
    public Aggregator( IAggregatorRunner runner, FormulaUtils employer, boolean sorter, int rows )
    {
        this.runner = runner;
        this.rows = rows;
    }

    /**
     * Only states that have not started are moved to running. Finished states keep their result
     * until reset.
     */
    public void init()
    {
        for( SummaryState sumState : sumFields.values() )
        {
            sumState.init();
        }
    }

    /**
     * Resets all summary calculations and purges the result store.
     */
    public void reset()
    {
        for( SummaryState sumState : sumFields.values() )
        {
            sumState.reset();
        }
    }

    /**
     * Adds another field to be calculated by this Aggregator
     * 
     * @throws ReportException
     */
    public void addSummaryField( SummaryField field, int levelChange, int levelReset ) throws ReportException
    {
        // Fields that are null, have no underlying field or are unused are not tracked, so
        // getSummaryResult later returns null for them.
        if( field == null || field.getField() == null || !field.isUsed() )
        {
            return;
        }

        SummaryState state = SummaryState.create( field, this, levelChange, levelReset, rows );

        // Put the current state machine in the list
        sumFields.put( field, state );
    }

    /**
     * Prompt values come from the prompt itself, not from the runner. With multiple values
     * allowed, the array is indexed by row position minus one, so row 1 reads the first entry.
     */
    Object getColValue( Field field ) throws ReportException
    {
        if( field instanceof PromptField )
        {
            PromptField promptValue = ( PromptField )field;
            if( promptValue.getAllowMultipleValues() )
            {
                Object[] objs = (Object[])promptValue.getValue();
                return objs[runner.getRowPosition()-1];
            }
            return promptValue.getValue();
        }
        return runner.getFieldValueByField( false, field );
    }

    /**
     * Performs the summary calculations on the fields stored in this Aggregator.
     * 
     * @throws RowSourceBrokenException if the engine was stopped
     * @throws ReportException if a formula fails
     */
    public void recalculate( int rowPosition ) throws ReportException, RowSourceBrokenException
    {
        // Check for the engine being stopped
        if( runner.isEngineStopped() )
        {
            throw new RowSourceBrokenException();
        }
        // The stop check throws before any state sees the row, so on a stop no state is
        // recalculated for this row.
        for( SummaryState sumState : sumFields.values() )
        {
            // Only running states take rows. Uninitialized and finished ones ignore them.
            if( sumState.isRunning() )
            {
                sumState.recalculate( rowPosition );
            }
        }
    }

    /**
     * Signals the Aggregator that the calculation is finished.
     */
    @Override
    public void done( int rowPosition )
    {
        // Moving each state to finished is what makes its store readable through getSummaryResult.
        for( SummaryState sumState : sumFields.values() )
        {
            sumState.done( rowPosition );
        }
    }

    /**
     * This method return the count of SummaryFields in this aggregator.
     * 
     * @return the count
     */
    public int size()
    {
        return sumFields.size();
    }

    /**
     * Returns a map of all the calculated Stores, can only be called after done() .
     * 
     * @return a HashMap containing all Stores
     */
    public Map<SummaryField, Store> getResults()
    {
        // Keys come from each state's field reference, so the map holds one entry per tracked
        // field.
        Map<SummaryField, Store> store = new HashMap<SummaryField, Store>( sumFields.size() );
        for( SummaryState sumState : sumFields.values() )
        {
            store.put( sumState.fieldReference, sumState.store );
        }
        return store;
    }

    /**
     * This is one lower than the runner's position, so a runner position of 1 gives 0.
     */
    private int getRowPosition()
    {
        return runner.getRowPosition() - 1;
    }

    /**
     * Returns null for untracked fields. An uninitialized state triggers runSummary to compute the
     * result on demand. A state that is still running makes getStore throw.
     */
    public Store getSummaryResult( SummaryField field ) throws ReportException
    {
        SummaryState sumState = sumFields.get( field );
        if( sumState != null )
        {
            Store store = sumState.getStore();
            if( store != null )
            {
                return store; // The stuff is already calculated
            }
            // Calculate the stuff
            runner.runSummary( sumState );
            return sumState.getStore();
        }
        return null;
    }

    /**
     * This is the implementation of a running state machine that calculates the summary fields of a report, it's
     * task is to get the sum and store it in the supplied store.
     * 
     * SummaryState is the abstract superclass; the static factory method create returns a specific implementation
     * of this state machine for the given summary field.
     * 
     */
    private static abstract class SummaryState implements IAggregatorRun
    {
        /**
         * Lifecycle: init moves uninitialized to running, done moves it to finished, and reset
         * returns it to uninitialized.
         */
        enum STATE
        {
            uninitialized, running, finished
        };

        SummaryField fieldReference;

        Store store; // this is the store where the result is saved

        Function sumFunction; // this is the internal operation, that does the real calculation work

        ChangeEvaluator sumOnChange; // this determines, on which value, a sum (total, subtotal) should be incremented

        ChangeEvaluator resetOnChange; // this determines, if and on which value, the sum should be reset

        private STATE currentState = STATE.uninitialized;

        Field fieldPrimary;

        Field fieldSecondary;

        Aggregator datasource;

        /**
         * Creates the correct SummaryState according to the SumOperation. <p>
         *
         * The SummaryState objects implement the actual logic of the operation.
         *
         * @param summary the field to aggregate
         * @param datasource the external aggregators
         * @param levelChange the group level at which aggregation need to be done
         * @param levelReset the group level at which the aggregation need to be reseted
         * @param rows the number of rows to aggregate
         * @throws ReportException if the creation fails
         * 
         */
        public static SummaryState create( SummaryField summary, Aggregator datasource, int levelChange, int levelReset, int rows ) throws ReportException
        {
            // Running totals get both a change and a reset evaluator. A field with neither a
            // change field nor a group gives one overall result. All others reset on the change
            // field or group level.
            SummaryState state;
            if( summary.getRunningTotal() )
            {
                state = new SummaryStateRunning();
                state.sumOnChange = ChangeEvaluator.createEvaluator( datasource, summary.getChangeField(), levelChange );
                state.resetOnChange = ChangeEvaluator.createEvaluator( datasource, summary.getResetField(), levelReset );
            }
            else if( summary.getChangeField() == null && summary.getGroup() == null )
            {
                state = new SummaryStateOnce();
            }
            else
            {
                state = new SummaryStateGrouped();
                state.resetOnChange = ChangeEvaluator.createEvaluator( datasource, summary.getChangeField(), levelChange );
            }
            state.datasource = datasource;
            state.fieldReference = summary;
            state.fieldPrimary = summary.getField();
            state.fieldSecondary = summary.getField2nd();
            state.store = Store.create( summary, rows );
            // Non-running totals pass true as mustPurge and running totals pass false. This
            // selects the implementation variant of some operations.
            state.sumFunction = Function.create( summary.getSummaryOperation(), summary.getSummaryNth(), rows, !summary.getRunningTotal(), false,
                    DEFAULT_COMPARATOR );
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "### Created Summary State Machine for field '" + summary.getName() + "' ###" ); //$NON-NLS-1$  //$NON-NLS-2$
                BaseUtils.paranoid( "State type is   : " + state ); //$NON-NLS-1$
                BaseUtils.paranoid( "ResetEvaluator  : " + state.resetOnChange ); //$NON-NLS-1$
                BaseUtils.paranoid( "ChangeEvaluator : " + state.sumOnChange ); //$NON-NLS-1$
                BaseUtils.paranoid( "Using Store type: " + state.store ); //$NON-NLS-1$  
                BaseUtils.paranoid( "Function type is: " + state.sumFunction ); //$NON-NLS-1$  
            }
            // insert the default value
            state.store.addValue( state.sumFunction.getCurrentValue(), 0 );
            return state;
        }

        /**
         * Resets this aggregatorState.
         */
        public void reset()
        {
            currentState = STATE.uninitialized;
            store.reset();
        }

        @Override
        public void done( int rowPosition )
        {
            currentState = STATE.finished;
        }

        @Override
        public void init()
        {
            if( currentState == STATE.uninitialized )
            {
                currentState = STATE.running;
            }
        }

        public boolean isRunning()
        {
            return currentState == STATE.running;
        }

        /**
         * Null means not yet computed, and reading while running is an error. Only finished states
         * return their store.
         */
        public Store getStore() throws ReportException
        {
            if( currentState == STATE.uninitialized )
                return null;
            else if( currentState == STATE.running )
                throw ReportExceptionFactory.createReportException( ErrorCode.ReadOnSummaryInCaluclation );
            else
                return store;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.inet.report.summary.IAggregatorRun#recalculate(int)
         */
        @Override
        public abstract void recalculate( int recordNumber ) throws ReportException;

        /**
         * Without a reset evaluator no row is a reset point.
         */
        public boolean isResetPoint( int recordNumber ) throws ReportException
        {
            return resetOnChange != null && resetOnChange.isTriggerPoint( recordNumber );
        }

        /**
         * This is true only when a change evaluator exists and does not trigger for this row.
         * SummaryStateRunning skips adding values on such rows. Without a change evaluator it is
         * false, so every row is added.
         */
        public boolean isSumPoint( int recordNumber ) throws ReportException
        {
            return sumOnChange != null && !sumOnChange.isTriggerPoint( recordNumber );
        }

    }

    /**
     * Writes the current total to the store on every added row, giving a per-row running total.
     */
    private static class SummaryStateRunning extends SummaryState
    {

        /**
         * Creates a new instance of SummaryStateRunning
         */
        private SummaryStateRunning()
        {
        }

        @Override
        public void recalculate( int recordNumber ) throws ReportException
        {
            // The reset is applied before the row is added, so the reset row starts the new total.
            boolean reset = false;
            if( isResetPoint( recordNumber ) )
            {
                sumFunction.reset();
                reset = true;
            }

            if( isSumPoint( recordNumber ) )
            {
                if( reset )
                {
                    // the store has to get the first value, when a reset is reached
                    store.addValue( sumFunction.getCurrentValue(), datasource.getRowPosition() );
                }
                return;
            }
            Object value1 = datasource.getColValue( fieldPrimary );
            Object value2 = fieldSecondary != null ? datasource.getColValue( fieldSecondary ) : null;
            sumFunction.addValue( value1, value2 );

            store.addValue( sumFunction.getCurrentValue(), datasource.getRowPosition() );
        }

        public void done( int rowPosition )
        {
            super.done( rowPosition );

            // The final total is stored at the given row before the function is cleared for reuse.
            store.addValue( sumFunction.getCurrentValue(), rowPosition );
            sumFunction.reset();
        }

    }

    /**
     * Adds every row and stores a single result only when done.
     */
    private static class SummaryStateOnce extends SummaryState
    {
        /**
         * Creates a new instance of SummaryStateOnce
         */
        private SummaryStateOnce()
        {
        }

        @Override
        public void recalculate( int recordNumber ) throws ReportException
        {
            Object value1 = datasource.getColValue( fieldPrimary );
            Object value2 = fieldSecondary != null ? datasource.getColValue( fieldSecondary ) : null;
            sumFunction.addValue( value1, value2 );
        }

        public void done( int rowPosition )
        {
            super.done( rowPosition );

            store.addValue( sumFunction.getCurrentValue(), rowPosition );
            sumFunction.reset();
        }
    }

    /**
     * Each group's result is stored at the row where that group began.
     */
    private static class SummaryStateGrouped extends SummaryState
    {
        private int lastResetRow = 0;

        /**
         * Creates a new instance of SummaryStateGrouped
         */
        private SummaryStateGrouped()
        {
        }

        @Override
        public void recalculate( int recordNumber ) throws ReportException
        {
            // On a reset point, the value collected since lastResetRow is stored at that row. The
            // current row then begins the next group.
            if( isResetPoint( recordNumber ) )
            {
                store.addValue( sumFunction.getCurrentValue(), lastResetRow );
                sumFunction.reset();
                lastResetRow = datasource.getRowPosition();
            }
            Object value1 = datasource.getColValue( fieldPrimary );
            Object value2 = fieldSecondary != null ? datasource.getColValue( fieldSecondary ) : null;
            sumFunction.addValue( value1, value2 );
        }

        public void done( int rowPosition )
        {
            super.done( rowPosition );
            // When done arrives at the same row where the last group began, no result is written
            // for it here.
            if( rowPosition != lastResetRow )
            {
                store.addValue( sumFunction.getCurrentValue(), lastResetRow );
            }
            sumFunction.reset();
        }

        @Override
        public void reset()
        {
            super.reset();
            // Group tracking restarts at row 0 along with the cleared store.
            lastResetRow = 0;
        }
    }
}
