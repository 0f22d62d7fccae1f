package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaUtils;

import java.util.Comparator;

/**
 * This is a helper class, to determine, on which record, something in a summary operation should be performed.
 * 
 */
public abstract class ChangeEvaluator
{
    /**
     * Used by GroupEvaluator and FieldEvaluator, and whenever a null comparator is passed to them.
     */
    private static final DefaultComparator DEFUALT_COMPARATOR = new DefaultComparator();

    private Aggregator datasource;

    private Field field;

    /**
     * This method creates an implementation of a ChangeEvaluator. First it is tried to create a formula evaluator. If
     * field is not a formula, the levelNr is used.
     * 
     * @param datasource the aggregator holding all aggregation functions
     * @param f the field to test for changes
     * @param levelNr the group level to use
     * @return an evaluator or <code>null</code> if both parameter are invalid
     */
    static ChangeEvaluator createEvaluator( Aggregator datasource, Field f, int levelNr )
    {
        // Precedence: a non-empty boolean formula first, then the group level when levelNr is not
        // negative, then a GroupField, then any other field. A non-boolean formula falls through
        // to the later choices. The result is null only when f is null and levelNr is negative.
        ChangeEvaluator eval = null;
        // the field must have a value otherwise it is an empty boolean formula, that always means false
        if( ( f instanceof FormulaField ) && !( (FormulaField)f ).isEmpty() )
        {
            //only return an formula implementation if it is a boolean formula, otherwise generate some warning and use the default change evaluator
            if( f.getValueType() == 8 ) // boolean value type
            {
                eval = new FormulaEvaluator();
            }
            else
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Failed to create the correct ChangeEvaluator for the field " + f.getName() + ", will use default." );
                }
            }
        }

        // A level of zero or more wins over comparing field values, even when a field is given.
        if( eval == null && levelNr >= 0 )
        {
            eval = new GroupIndexEvaluator( levelNr );
        }

        if( eval == null && f instanceof GroupField )
        {
            eval = new GroupEvaluator( DEFUALT_COMPARATOR );
        }

        if( eval == null && f != null )
        {
            eval = new FieldEvaluator( DEFUALT_COMPARATOR );
        }
        // The datasource and field are set only here. Evaluators built directly through their
        // constructors have neither.
        if( eval != null )
        {
            eval.datasource = datasource;
            eval.field = f;
        }
        return eval;
    }

    /**
     * This method returns true, if current position is a trigger point for an action.
     * 
     * @param currentIndex the index to test
     * @return true one action should be taken for this trigger point
     * @throws ReportException if an error occurs
     */
    public abstract boolean isTriggerPoint( int currentIndex ) throws ReportException;

    /**
     * The aggregator holding all field values
     * 
     * @return the aggregator
     */
    public Aggregator getDatasource()
    {
        return datasource;
    }

    /**
     * The field to test for changes
     * 
     * @return the field
     */
    public Field getField()
    {
        return field;
    }

    /**
     * This class is a calculation strategy that calls a formula field for a specific row to determine if it is an
     * calculation point or not.
     */
    public static class FormulaEvaluator extends ChangeEvaluator
    {

        /**
         * Triggers only when the formula value is Boolean.TRUE. Null or any other value does not
         * trigger.
         */
        public boolean isTriggerPoint( int currentIndex ) throws ReportException
        {
            Object value = getDatasource().getColValue( getField() );
            return Boolean.TRUE.equals( value );
        }
    }

    /**
     * A strategy that creates a task, when the current value is no longer equal to the last.
     * 
     */
    public static class FieldEvaluator extends ChangeEvaluator
    {

        private Object lastValue;

        private boolean initial = true;

        private final Comparator comparator;

        public FieldEvaluator( Comparator c )
        {
            if( c == null )
            {
                c = DEFUALT_COMPARATOR;
            }
            this.comparator = c;
        }

        /**
         * The first call always triggers and records the value. Later calls trigger only when the
         * comparator finds a difference from the last recorded value.
         */
        public boolean isTriggerPoint( int currentIndex ) throws ReportException
        {
            Object value = getDatasource().getColValue( getField() );
            if( !initial && comparator.compare( lastValue, value ) == 0 )
            {
                return false;
            }
            else
            {
                initial = false;
                lastValue = value;
                return true;
            }
        }
    }

    /**
     * A strategy that creates a task, when the current value is no longer equal to the last, but the last is for the
     * first record not set.
     * 
     */
    public static class GroupEvaluator extends ChangeEvaluator
    {

        private Object lastValue;

        private final Comparator comparator;

        public GroupEvaluator( Comparator c )
        {
            if( c == null )
            {
                c = DEFUALT_COMPARATOR;
            }
            this.comparator = c;
        }

        @Override
        public boolean isTriggerPoint( int currentIndex ) throws ReportException
        {
            Object value = getDatasource().getColValue( getField() );
            // There is no initial flag, so the first value is compared against null. Whether the
            // first row triggers depends on how the comparator treats null.
            if( comparator.compare( lastValue, value ) != 0 )
            {
                lastValue = value;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * This strategy create a task, when the current position has the given level number.
     * 
     */
    public static class GroupIndexEvaluator extends ChangeEvaluator
    {

        private final int groupNr;

        /**
         * Creates an instance with the given group index.
         * 
         * @param groupNr the group level for which a task should be created
         */
        public GroupIndexEvaluator( int groupNr )
        {
            this.groupNr = groupNr;
        }

        @Override
        public boolean isTriggerPoint( int currentIndex ) throws ReportException
        {
            // Index 0 never triggers. With groupNr 2, indexes 1 and 2 trigger and 3 does not.
            return currentIndex != 0 && currentIndex <= groupNr;
        }
    }

    /**
     * All comparisons, including those involving null, are delegated to
     * FormulaUtils.compareStatic.
     */
    private static class DefaultComparator implements Comparator
    {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            return FormulaUtils.compareStatic( o1, o2 );
        }
    }
}
