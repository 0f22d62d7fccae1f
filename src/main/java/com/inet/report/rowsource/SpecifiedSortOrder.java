package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.SpecifiedOrder;

/**
 * A simple class to implement a specified order key
 */
public class SpecifiedSortOrder extends RowSourceBase {
    private String label;

    private boolean descending;

    private int index;

    /**
     * @param label The naked string value specified in the specified order
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * @param index The ordinal of the label
     */
    public void setIndex( int index ) {
        this.index = index;
    }

    /**
     * @return The ordinal of the label
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param descending True if this sort is descending
     */
    public void setDescending( boolean descending ) {
        this.descending = descending;
    }

    /**
     * @return True if this sort is descending
     */
    public boolean isDescending() {
        return descending;
    }

    /**
     * Appends to buffer, the formula required to render the value of this sort order label.
     * 
     * @param buffer The buffer to contain the formula text
     * @param order The specified order
     * @throws ReportException
     */
    public void appendFormula( StringBuffer buffer, SpecifiedOrder order ) throws ReportException {
        // The formula text comes from the SpecifiedOrder entry at this object's index.
        buffer.append( order.getFormula( index ) );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Every non-descending entry sorts before every descending one. Non-descending entries are
     * ordered by index, so index 2 against 5 gives -1. The label plays no part.
     */
    private int compareKeys( SpecifiedSortOrder other ) {

        // two descending entries compare as equal
        if( descending ) {
            if( other.isDescending() ) {
                return 0;
            }
            return 1;
        } else if( other.isDescending() ) {
            return -1;
        }
        int otherIndex = other.getIndex();
        if( index > otherIndex ) {
            return 1;
        } else if( index < otherIndex ) {
            return -1;
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // Equality follows compareWith. Any two descending entries are equal whatever their
        // labels. Objects of other types are never equal.
        return compareWith( o ) == 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash depends only on the descending flag and, for non-descending entries, the index.
        return descending ? -1 : index;
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSourceBase#getKey()
     */
    @Override
    public Object getKey() {
        return toString();
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSourceBase#compareWith(java.lang.Object)
     */
    @Override
    public int compareWith( Object o ) {
        if( o instanceof SpecifiedSortOrder ) {
            return compareKeys( (SpecifiedSortOrder)o );
        }
        // Objects of any other type make this entry compare as less.
        return -1;
    }

}
