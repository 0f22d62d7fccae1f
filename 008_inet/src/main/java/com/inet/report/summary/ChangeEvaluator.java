/*
 * Decides, row by row, whether a summary's group changes or resets. create picks one kind of
 * evaluator from the field and index it is given, then wires in the owning SummaryCalculator2 and
 * the field. evaluate later reads the field's value for the current row through that owner. The
 * value-based evaluators remember the last value seen, so each instance must be asked about rows
 * in order and must not be shared between summaries.
 */
package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaFunctions;

import java.util.Comparator;

/**
 * EvaluatorClass für den SummaryCalculator
 */
public abstract class ChangeEvaluator
{

    /**
     * Orders values with FormulaFunctions.compareValues; create uses it, and the evaluator
     * constructors fall back to it when given a null comparator.
     */
    private static final DefaultComparator defaultComparator = new DefaultComparator();

    private SummaryCalculator2 owner;

    private Field field;

    /**
     * Checks run in this order: a formula field of value type 8, then a non-negative changeField,
     * then a GroupField, then any non-null field. The first match wins, and a null field with a
     * negative index yields null. owner and field are set here, after construction, because they
     * are private to this class.
     */
    static ChangeEvaluator create( SummaryCalculator2 owner, Field field, int changeField )
    {
        ChangeEvaluator result = null;
        if( field instanceof FormulaField )
        {
            try
            {
                if( ((FormulaField)field).getValueType() == 8 )
                {
                    result = new FormulaEvaluator();
                }
            }
            catch( ReportException e )
            {
                // A failed type lookup is only logged, and only at log level 2 or lower; the later
                // checks still pick an evaluator.
                if( BaseUtils.getLogLevel() <= 2 )
                {
                    BaseUtils.logWarn( "Failed to create the correct ChangeEvaluator for the field " + field.getName()
                        + ", will use default." );
                }
            }
        }
        if( result == null && changeField >= 0 )
        {
            result = new GroupIndexEvaluator( changeField );
        }
        if( result == null && field instanceof GroupField )
        {
            result = new GroupEvaluator( defaultComparator );
        }
        if( result == null && field != null )
        {
            result = new FieldEvaluator( defaultComparator );
        }
        if( result != null )
        {
            result.owner = owner;
            result.field = field;
        }
        return result;
    }

    /**
     * Returns true when the row at rowIndex starts a change; the value-based subclasses also
     * update their remembered value as a side effect.
     */
    public abstract boolean evaluate( int rowIndex )
        throws ReportException;

    public SummaryCalculator2 getOwner()
    {
        return owner;
    }

    public Field getField()
    {
        return field;
    }

    public static class FormulaEvaluator extends ChangeEvaluator
    {

        public boolean evaluate( int rowIndex )
            throws ReportException
        {
            // Counts as a change only when the formula yields Boolean.TRUE; false, null or any
            // other value means no change.
            Object value = getOwner().getFieldValue( getField() );
            return Boolean.TRUE.equals( value );
        }

    }

    public static class FieldEvaluator extends ChangeEvaluator
    {

        private Object lastValue;

        /**
         * Makes the first evaluated row always count as a change, whatever its value.
         */
        private boolean first = true;

        private final Comparator comparator;

        public FieldEvaluator( Comparator c )
        {
            if( c == null )
            {
                c = defaultComparator;
            }
            comparator = c;
        }

        public boolean evaluate( int rowIndex )
            throws ReportException
        {
            Object value = getOwner().getFieldValue( getField() );
            // For example, the values A, A, B give true, false, true.
            if( first || comparator.compare( lastValue, value ) != 0 )
            {
                first = false;
                lastValue = value;
                return true;
            }
            return false;
        }

    }

    public static class GroupEvaluator extends ChangeEvaluator
    {

        private Object lastValue;

        private final Comparator comparator;

        public GroupEvaluator( Comparator c )
        {
            if( c == null )
            {
                c = defaultComparator;
            }
            comparator = c;
        }

        public boolean evaluate( int rowIndex )
            throws ReportException
        {
            Object value = getOwner().getFieldValue( getField() );
            // There is no first-row flag, so the first comparison is against null: the first row
            // counts as a change only if the comparator finds its value different from null.
            if( comparator.compare( lastValue, value ) != 0 )
            {
                lastValue = value;
                return true;
            }
            return false;
        }

    }

    public static class GroupIndexEvaluator extends ChangeEvaluator
    {

        private final int index;

        public GroupIndexEvaluator( int index )
        {
            this.index = index;
        }

        public boolean evaluate( int rowIndex )
            throws ReportException
        {
            // True only for rows 1 through index. With index 3, rows 1, 2 and 3 change; row 0 and
            // rows 4 onward do not.
            return rowIndex != 0 && rowIndex <= index;
        }

    }

    private static class DefaultComparator implements Comparator
    {

        public int compare( Object obj1, Object obj2 )
        {
            return FormulaFunctions.compareValues( obj1, obj2 );
        }

    }

}
