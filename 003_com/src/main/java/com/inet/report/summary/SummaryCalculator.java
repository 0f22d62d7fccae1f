package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.rowsource.RowLimitException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for calculating summaries.
 *
 */
public class SummaryCalculator implements SummaryProcessor {

    private final SummaryContext context;

    /**
     * One state per used field. HashMap iteration gives no fixed order in which the states see a
     * row.
     */
    private Map<SummaryField, SummaryState> states = new HashMap<SummaryField, SummaryState>();

    /**
     * Ordering passed to the summary functions; it delegates to FormulaCalendar.compareValues.
     */
    private static Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {

        @Override
        public int compare(Object o1, Object o2) {
            return FormulaCalendar.compareValues(o1, o2);
        }

    };

    private final int initialCapacity;

    /**
     * Create SummaryCalculator instance.
     *
     * @param context SummaryContext reference to the report calculation
     * @param locale not used
     * @param distinctValues not used
     * @param initialCapacity Hint for the expected capacity needed. If more elements are used the storage is automatically expanded.
     */
    public SummaryCalculator(SummaryContext context, FormulaCalendar locale, boolean distinctValues, int initialCapacity) {
        // locale and distinctValues are not kept; only the capacity hint reaches the states.
        this.context = context;
        this.initialCapacity = initialCapacity;
    }

    public void init() {
        for(SummaryState s: states.values()) {
            s.init();
        }
    }

    public void reset() {
        for(SummaryState s: states.values()) {
            s.reset();
        }
    }

    /**
     * Add a field to be used for summary caculation.
     *
     * @param field
     * @param index
     * @param resetIndex
     * @throws ReportException
     */
    public void addField(SummaryField field, int index, int resetIndex) throws ReportException {
        // Unused fields get no state, so getSummary returns null for them.
        if(field == null || field.getField() == null || !field.isUsed()) {
            // don't add not used fields:
            return;
        }
        SummaryState state = SummaryState.create(field, this, index, resetIndex, initialCapacity);
        // Adding the same field again replaces its earlier state.
        states.put(field, state);
    }

    Object getFieldValue(Field field) throws ReportException {
        if(field instanceof PromptField) {
            PromptField fld = (PromptField)field;
            if(fld.getAllowMultipleValues()) {
                // handle multiple values:
                Object values = fld.getValue();
                // Picks the value for the current one-based row, so row 3 reads values[2]. More
                // rows than values throw ArrayIndexOutOfBoundsException.
                return ((Object[])values)[context.getCurrentRowIndex()-1];
            } else {
                return fld.getValue();
            }
        }
        return context.getFieldValue(false, field);
    }

    public void processRow(int row) throws ReportException, RowLimitException {
        if(context.isStopped()) {
            // A stop request ends the pass before any state sees the row.
            throw new RowLimitException();
        }
        for(SummaryState s: states.values()) {
            // Only states moved to running by init accumulate; finished states ignore further
            // rows.
            if(s.isRunning()) {
                s.processRow(row);
            }
        }
    }

    /**
     * Notify the calculator that a new row is finished.
     *
     * @param row
     */
    public void finishRow(int row) {
        for(SummaryState s: states.values()) {
            s.finishRow(row);
        }
    }

    /**
     * Get number of summaries.
     *
     * @return int
     */
    public int size() {
        return states.size();
    }

    /**
     * Get summary calculation results.
     * @return Map<SummaryField, SummaryStore> result
     */
    public Map<SummaryField, SummaryStore> getResults() {
        Map<SummaryField, SummaryStore> results = new HashMap<SummaryField, SummaryStore>(states.size());
        for(SummaryState s: states.values()) {
            results.put(s.summaryField, s.store);
        }
        return results;
    }

    private int getRowIndex() {
        // The current row index of the context is one based, decrement it
        // to get the zero based row:
        return context.getCurrentRowIndex()-1;
    }

    /**
     * Get results from a summary field.
     *
     * @param field
     * @return SummaryStore result
     * @throws ReportException
     */
    public SummaryStore getSummary(SummaryField field) throws ReportException {
        SummaryState state = states.get(field);
        if(state == null) {
            // summary not found
            return null;
        }
        SummaryStore store = state.getResult();
        // A state that was never started is registered with the context so it is calculated on
        // demand, then read again. A state that is still running makes getResult throw.
        if(store == null) {
            context.register(state);
            store = state.getResult();
        }
        return store;
    }

    /**
     * State machine which calculates a single summary field.
     */
    private static abstract class SummaryState implements SummaryProcessor {

        /**
         * init moves uninitialized to running, and finishRow moves it to finished; reset goes back
         * to uninitialized.
         */
        enum RunState {uninitialized, running, finished};

        SummaryField summaryField;

        SummaryStore store;

        Summary function;

        ChangeEvaluator changeDetector;

        ChangeEvaluator resetDetector;

        Field valueField;

        Field secondValueField;

        SummaryCalculator manager;

        private RunState runState = RunState.uninitialized;

        public static SummaryState create(SummaryField summaryField, SummaryCalculator manager, int changeIndex, int resetIndex, int initialCapacity) throws ReportException {
            SummaryState instance;
            // Running totals get both detectors. Group summaries get only a reset detector, built
            // from the change field. Simple summaries get none. SummaryStore.create picks the
            // matching store by the same tests.
            if(summaryField.getRunningTotal()) {
                instance = new RunningTotalState();
                ((RunningTotalState)instance).changeDetector = ChangeEvaluator.create(manager, summaryField.getChangeField(), changeIndex);
                ((RunningTotalState)instance).resetDetector = ChangeEvaluator.create(manager, summaryField.getResetField(), resetIndex);
            } else if(summaryField.getChangeField() == null && summaryField.getGroup() == null) {
                instance = new SimpleState();
            } else {
                instance = new GroupState();
                ((GroupState)instance).resetDetector = ChangeEvaluator.create(manager, summaryField.getChangeField(), changeIndex);
            }
            instance.manager = manager;
            instance.summaryField = summaryField;
            instance.valueField = summaryField.getField();
            instance.secondValueField = summaryField.getField2nd();
            // use the store matching the summary type:
            instance.store = SummaryStore.create(summaryField, initialCapacity);
            instance.function = Summary.create(summaryField.getSummaryOperation(), summaryField.getSummaryNth(),
                                               initialCapacity, !summaryField.getRunningTotal(), false,
                                               DEFAULT_COMPARATOR);
            if(BaseUtils.isParanoid()) {
                BaseUtils.paranoid("### Created Summary State Machine for field '"+summaryField.getName()+"' ###");
                BaseUtils.paranoid("State type is   : "+instance);
                BaseUtils.paranoid("ResetEvaluator  : "+instance.resetDetector);
                BaseUtils.paranoid("ChangeEvaluator : "+instance.changeDetector);
                BaseUtils.paranoid("Using Store type: "+instance.store);
                BaseUtils.paranoid("Function type is: "+instance.function);
            }
            return instance;
        }

        public void reset() {
            runState = RunState.uninitialized;
            store.reset();
        }


        /**
         * Finish the calculation.
         *
         * @param row
         */
        public void finishRow(int row) {
            // Marks the state finished from any state, so getResult returns the store from now on.
            this.runState = RunState.finished;
        }

        public void init() {
            if(runState == RunState.uninitialized) {
                runState = RunState.running;
            }
        }

        public boolean isRunning() {
            return runState == RunState.running;
        }

        public SummaryStore getResult() throws ReportException {
            // Null tells getSummary to trigger the calculation; reading while the calculation runs
            // is an error.
            if(runState == RunState.uninitialized) {
                // summary not called
                return null;
            } else if(runState == RunState.running) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ReadOnSummaryInCaluclation);
            }
            return store;
        }

        public abstract void processRow(int row) throws ReportException;

        /**
         * Checks wether a row is a reset point
         * @param row
         * @return true if it is a reset point
         * @throws ReportException
         */
        public boolean isReset(int row) throws ReportException {
            return resetDetector != null && resetDetector.hasChanged(row);
        }

        /**
         * Checks wether the change evaluator reports no change for a row
         * @param row
         * @return true if there is a change evaluator and it reports no change
         * @throws ReportException
         */
        public boolean isChange(int row) throws ReportException {
            // True only when a change detector exists and reports no change; running totals then
            // skip the row.
            return changeDetector != null && !changeDetector.hasChanged(row);
        }

    }

    /**
     * This is a running total, is is evaluated for each row.
     *
     */
    private static class RunningTotalState extends SummaryState {

        /**
         * Process all rows to create the summary values.
         *
         * @throws ReportException
         */
        @Override
        public void processRow(int row) throws ReportException {
            boolean isFirstInGroup = false;
            // reset before any other action:
            if(isReset(row)) {
                // A reset row starts a fresh total before the skip test, so it never carries the
                // previous total.
                function.reset();
                isFirstInGroup = true;
            }
            if(isChange(row)) {
                // A skipped reset row still records the reset result, so it does not show the
                // previous group's total.
                if(isFirstInGroup) {
                    // store the reset value only:
                    store.putValue(function.getResult(), manager.getRowIndex());
                }
                return;
            }
            Object value = manager.getFieldValue(valueField);
            Object value2nd = secondValueField != null ? manager.getFieldValue(secondValueField) : null;
            function.accumulate(value, value2nd);
            // Each accumulated row stores the total so far at its zero-based row.
            store.putValue(function.getResult(), manager.getRowIndex());
        }

        @Override
        public void finishRow(int row) {
            super.finishRow(row);
            // Ensure not to miss the last row:
            store.putValue(function.getResult(), row);
            // Leaves the function empty for the next pass.
            function.reset();
        }


    }

    /**
     * Implementation for summaries based on groups.
     *
     */
    private static class GroupState extends SummaryState {

        private int groupRow = 0;

        /**
         * Process all rows to create the summary values.
         *
         * @param row
         * @throws ReportException
         */
        @Override
        public void processRow(int row) throws ReportException {
            if(isReset(row)) {
                // Closes the previous group under its first row, then starts the new group at this
                // row. MapSummaryStore returns the last entry at or before a row, so with groups
                // starting at rows 0 and 5, every row from 5 on reads the second group's result.
                // If the first row already reports a reset, the empty result stored at row 0 is
                // later overwritten, because an entry for the same row is replaced.
                store.putValue(function.getResult(), groupRow);
                function.reset();
                groupRow = manager.getRowIndex();
            }

            Object value = manager.getFieldValue(valueField);
            Object value2nd = secondValueField != null ? manager.getFieldValue(secondValueField) : null;
            function.accumulate(value, value2nd);
        }

        @Override
        public void finishRow(int row) {
            super.finishRow(row);
            // When row equals groupRow, the last group's result is not stored here.
            if(row != groupRow) {
                // Ensure to store the last group value:
                store.putValue(function.getResult(), groupRow);
            }
            function.reset();
        }

        @Override
        public void reset() {
            super.reset();
            // The next pass starts its first group at row 0 again.
            groupRow = 0;
        }

    }

    /**
     * Implementation for simple summaries only depended on the function.
     *
     */
    private static class SimpleState extends SummaryState {

        /**
         * Process all rows to create the summary values.
         *
         * @param row
         * @throws ReportException
         */
        @Override
        public void processRow(int row) throws ReportException {
            Object value = manager.getFieldValue(valueField);
            Object value2nd = secondValueField != null ? manager.getFieldValue(secondValueField) : null;
            function.accumulate(value, value2nd);
        }

        @Override
        public void finishRow(int row) {
            super.finishRow(row);
            // One result for all rows; ConstantSummaryStore ignores the row.
            store.putValue(function.getResult(), row);
            function.reset();
        }

    }

}
