package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaCalendar;

import java.util.Comparator;

/**
 * Summary function dependent code of a {@link SummaryCalculator} executed for every row update.
 */
public abstract class ChangeEvaluator {

    private static final FormulaComparator defaultComparator = new FormulaComparator();

    private SummaryCalculator summaryContext;

    private Field field;

    /**
     * A factory method for creating the ChangeEvaluator best suited for handling the
     * given field.
     *
     * @param summary the SummaryCalculator that is going to use the ChangeEvaluator
     * @param field the summarized field or column
     * @param arg a custom argument
     * @return an optimal  {@linkplain ChangeEvaluator} for the given field; or null
     * if no field is given and the argument is negative.
     */
    static ChangeEvaluator create(SummaryCalculator summary, Field field, int arg) {
        // Later checks only run while chgEval is still null, so the order sets priority: boolean
        // formula, then row limit, then group field, then any other non-null field.
        ChangeEvaluator chgEval = null;

        if (field instanceof FormulaField
            && !((FormulaField) field).isEmpty()) {
            // Only value type 8 gets a dedicated evaluator; any other non-empty formula falls
            // through to the generic choices below.
            if (field.getValueType() == 8) {
                chgEval = new BooleanChangeEvaluator();
            } else if (BaseUtils.isWarn()) {
                BaseUtils.warning("Failed to create the correct ChangeEvaluator for the field "
                    + field.getName() + ", will use default.");
            }
        }

        // A non-negative arg wins over the group and value evaluators even when a field is given;
        // a negative arg with a null field leaves the result null.
        if (chgEval == null && arg >= 0) {
            chgEval = new LimitChangeEvaluator(arg);
        }


        if (chgEval == null && field instanceof GroupField) {
            chgEval = new GroupChangeEvaluator(defaultComparator);
        }

        if (chgEval == null && field != null) {
            chgEval = new ValueChangeEvaluator(defaultComparator);
        }

        // Context and field are injected here rather than by constructors, so evaluators built
        // directly keep null context and field until set.
        if (chgEval != null) {
            chgEval.summaryContext = summary;
            chgEval.field = field;
        }

        return chgEval;
    }



    /**
     * Executed upon every subsequent record.
     *
     * @param numOfRows the number of summarized rows
     * @return true, if a change was detected for the current record
     * @throws ReportException if a calculation error occured
     */
    public abstract boolean hasChanged(int numOfRows) throws ReportException;


    /**
     * Get the calling {@link SummaryCalculator}.
     *
     * @return the SummaryCalculator supervising the summary
     */
    public SummaryCalculator getSummaryContext() {
        return summaryContext;
    }

    /**
     * Get the summarized field.
     *
     * @return the summarized field
     */
    public Field getField() {
        return field;
    }

    /**
     * A {@link ChangeEvaluator} that reports a change whenever the
     * boolean FormulaField evaluates to true.
     */
    public static class BooleanChangeEvaluator
            extends ChangeEvaluator {

        @Override
        public boolean hasChanged(int numOfRows)
                throws ReportException {
            // Anything other than Boolean.TRUE, including null, counts as no change.
            Object val = getSummaryContext().getValue(getField());
            return Boolean.TRUE.equals(val);
        }
    }


    /**
     * A {@link ChangeEvaluator} for handling
     * summaries with 'reset if value changes' semantics; i.e. a change is
     * reported for the 1st value and whenever a new value is detected.
     */
    public static class ValueChangeEvaluator extends ChangeEvaluator {

        private Object previous;

        private boolean first = true;

        private final Comparator comparator;

        /**
         * Create a new instance. If a <em>null</em> comparator is supplied,
         * the default comparator is used.
         * @param comparator the comparator to use for comparing related values
         */
        public ValueChangeEvaluator(Comparator comparator) {
            if (comparator == null) {
                comparator = defaultComparator;
            }

            this.comparator = comparator;
        }


        /**
         * A new group begins when the field's value changes.
         */
        @Override
        public boolean hasChanged(int numOfRows) throws ReportException {
            Object val = getSummaryContext().getValue(getField());

            // The first call always reports a change, even when the value is null, because
            // previous starts as null too.
            if (!first && 0 == comparator.compare(previous, val)) {
                return false;
            }

            // Only a changed value is stored, so previous always holds the value that started the
            // current run.
            first = false;
            previous = val;
            return true;
        }

    }

    /**
     * A {@link ChangeEvaluator} for handling
     * group summaries
     */
    public static class GroupChangeEvaluator extends ChangeEvaluator {

        private Object previous;

        private final Comparator comparator;

        /**
         * Create a new instance. If a <em>null</em> comparator is supplied,
         * the default comparator is used.
         * @param comparator the comparator to use for comparing related values
         */
        public GroupChangeEvaluator(Comparator comparator) {
            if (comparator == null) {
                comparator = defaultComparator;
            }

            this.comparator = comparator;
        }


        /**
         * A new group begins when the field's value changes.
         */
        @Override
        public boolean hasChanged(int numOfRows) throws ReportException {
            Object val = getSummaryContext().getValue(getField());

            // Unlike ValueChangeEvaluator there is no first flag: previous starts null, so a null
            // first value reports no change if the comparator treats two nulls as equal.
            if (0 != comparator.compare(previous, val)) {
                previous = val;
                return true;
            }

            return false;
        }

    }

    /**
     * A {@link ChangeEvaluator} for handling
     * summaries with record limit; i.e. a change is reported
     * while the number of rows is between 1 and the limit.
     */
    public static class LimitChangeEvaluator extends ChangeEvaluator {

        private final int n;

        /**
         *
         * Create a new limit change evaluator
         *
         * @param n the row limit
         */
        public LimitChangeEvaluator(int n) {
            this.n = n;
        }

        @Override
        public boolean hasChanged(int numOfRows) throws ReportException {
            // Row 0 never counts; with n = 3, rows 1, 2 and 3 report a change and row 4 onwards do
            // not.
            return numOfRows != 0 && numOfRows <= n;
        }

    }


    /**
     * Wraps FormulaCalendar.compare so one stateless instance can be shared by every evaluator.
     */
    private static class FormulaComparator implements Comparator {

        public int compare(Object a, Object b) {
            return FormulaCalendar.compare(a, b);
        }
    }


}
