package com.inet.report.rowsource;

import java.util.Date;

/**
 * Group values will be saved in the Hashtable to represent the sorting order.
 * it's value is smaller when date is smaller, so that earlier dates come
 * first. the value null is defined to be smaller then all dates and values
 */
public class GroupValue extends RowSourceBase {

    private Object value;

    private Date date;

    private int hashValue;

    private Object key; // contains the original value

    public GroupValue() {
    }

    public void setKey( Object key ) {
        this.key = key;
    }

    public Object getKey2() {
        return key;
    }

    public void setValue( Object value ) {
        this.value = value;
    }

    @Override
    public Object getKey() {
        return value;
    }

    public void setDate( Date date ) {
        this.date = date;
    }

    public Date getDate() {

        return date;
    }

    @Override
    public int hashCode() {
        if( hashValue == 0 ) {
            // The hash of value is cached on first use, so value must be set before the object is
            // used as a key. A hash of 0 is recomputed every time.
            hashValue = value.hashCode();
        }
        return hashValue;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof GroupValue ) {
            // Equality uses value, while ordering in compareWith uses date.
            return ObjectComparator.valuesEqual( this.getKey(), ((GroupValue)obj).getKey() );
        }
        return false;
    }

    private int compareDates( GroupValue otherValue ) {

        // A null date on this side gives -1, or 0 when the other date is null too.
        if( this.getDate() == null ) {
            return otherValue.getDate() == null ? 0 : -1;
        }
        if( otherValue.getDate() == null ) {
            return 1;
        }

        if( getDate().after( otherValue.getDate() ) ) {
            return 1;
        }

        if( getDate().before( otherValue.getDate() ) ) {
            return -1;
        }

        return 0;
    }

    @Override
    public String toString() {
        return date.toString();
    }

    @Override
    public int compareWith( Object o ) {
        if( o instanceof GroupValue ) {
            return compareDates( (GroupValue)o );
        } else {
            // A GroupValue sorts after every object that is not a GroupValue.
            return 1;
        }
    }

}
