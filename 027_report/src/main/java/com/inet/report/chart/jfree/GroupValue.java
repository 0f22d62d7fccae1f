/*
 * Wraps one group value of a chart so it can be sorted, compared and displayed. Ordering and
 * equality use only the raw value, through ValueComparator. toString shows either that value or a
 * label taken from the group name formula. resolve reads that label from the row source and relies
 * on setSequence having been called first, because it moves the row source to sequence + 1.
 */
package com.inet.report.chart.jfree;

import com.inet.report.ChartDataBuilder;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.rowsource.GroupSummaryKey;
import com.inet.report.rowsource.SortKey;
import com.inet.report.rowsource.ValueComparator;

public final class GroupValue extends SortKey implements Comparable {

    private final Object value;
    private final int level;
    private final ChartDataBuilder report;
    /**
     * Stays null until resolve finds a custom group name; labelResolved tells toString whether to
     * use it.
     */
    private Object label;
    private int sequence;
    private boolean labelResolved = false;

    public GroupValue( ChartDataBuilder report, Object value, int level ) {
        this.report = report;
        this.level = level;
        this.value = value;
    }

    /**
     * Resolves the display label from the group name formula if the group has a custom name.
     * 
     * @throws ReportException
     */
    public final void resolve() throws ReportException {
        if( report.hasCustomGroupName( level ) ) {
            Group g = report.getValidGroup( level );
            // Positions the row source before the name formula is evaluated, so the formula reads
            // that row's fields. The sequence set through setSequence is offset by one here.
            report.moveRowSource( sequence + 1 );
            if( value instanceof GroupSummaryKey ) {
                GroupSummaryKey key = (GroupSummaryKey)value;
                // An "other" bucket from a summary-order grouping takes the group's configured
                // other name instead of the formula result.
                if( key.isOther() ) {
                    label = report.getValidGroup( level ).getBySummaryOrder().getOtherName();
                } else {
                    label = report.getFieldValue( true, g.getGroupNameFormula() );
                }
            } else {
                label = report.getFieldValue( true, g.getGroupNameFormula() );
            }
            labelResolved = true;
        }
    }

    /**
     * @return the value
     */
    public final Object getValue() {
        return value;
    }

    /**
     * @param sequence the sequence to set
     */
    public final void setSequence( int sequence ) {
        this.sequence = sequence;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public final int compareTo( Object o ) {
        if( o instanceof GroupValue ) {
            return ValueComparator.compareValues( value, ( (GroupValue)o ).getValue() );
        }
        // This value is reported as less than any object that is not a GroupValue.
        return -1;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        Object lbl = labelResolved ? label : value;
        // The resolved label if there is one, otherwise the raw value, goes through toComparable
        // for this level, and the result is cast to String.
        return (String)report.toComparable( lbl, level );
    }

    /**
     * @see com.inet.report.rowsource.SortKey#compareTo2(java.lang.Object)
     */
    public final int compareTo2( Object o ) {
        return compareTo( o );
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals( Object obj ) {
        if( obj instanceof GroupValue ) {
            return ValueComparator.valuesEqual( getValue(), ( (GroupValue)obj ).getValue() );
        }
        return false;
    }
}
