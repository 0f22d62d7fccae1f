package com.inet.report.rowsource;

import java.util.Date;

/**
 * Wraps a group value of a date field together with a separate date that is used for sorting.
 */
public class WrappedGroupValueForDate extends RowSourceObject {

    private Object groupValue;

    private Date sortValue;

    private int hashCode;

    private Object showValue;

    /**
     * @param showValue the showValue to set
     */
    public void setShowValue( Object showValue ) {
        this.showValue = showValue;
    }

    /**
     * @return the showValue
     */
    public Object getShowValue() {
        return showValue;
    }

    /**
     * @param groupValue the group value to set
     */
    public void setGroupValue( Object groupValue ) {
        this.groupValue = groupValue;
    }

    /**
     * @return the group value
     */
    @Override
    public Object getGroupValue() {
        return groupValue;
    }

    /**
     * @param sortingVale the sortingVale to set
     */
    public void setSortValue( Date sortingVale ) {
        this.sortValue = sortingVale;
    }

    /**
     * @return the sortingVale
     */
    public Date getSortValue() {
        return sortValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash is cached on first use; a later change of the group value does not update it,
        // and a null group value throws.
        if( hashCode == 0 ) {
            hashCode = groupValue.hashCode();
        }
        return hashCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof WrappedGroupValueForDate ) {
            return RowSourceComparator.equal( getGroupValue(), ( (WrappedGroupValueForDate)obj ).getGroupValue() );
        }
        return false;
    }

    /**
     * A missing sort date sorts first; two missing dates compare as equal.
     */
    private int compareDates( WrappedGroupValueForDate obj ) {
        if( getSortValue() == null ) {
            return obj.getSortValue() == null ? 0 : -1;
        }
        if( obj.getSortValue() == null ) {
            return 1;
        }
        if( getSortValue().after( obj.getSortValue() ) ) {
            return 1;
        }
        if( getSortValue().before( obj.getSortValue() ) ) {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return sortValue.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object obj, int config ) {
        if( obj instanceof WrappedGroupValueForDate ) {
            // Two wrapped dates compare by sort date, while equality and hashing use the group
            // value.
            return RowSourceObject.getFactorForOrder(config) * compareDates( (WrappedGroupValueForDate)obj );
        }
        // Against any other value the unwrapped group value is compared.
        return RowSourceComparator.compareObjects( groupValue, obj, config );
    }

}
