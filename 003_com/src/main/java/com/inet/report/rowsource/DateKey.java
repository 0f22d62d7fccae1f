/*
 * Sort key that keeps a raw value alongside a Date: equals and hashCode follow the value through
 * CollationComparator.equal, while compareToValue orders by the date only, so keys with equal
 * dates but different values sort together yet stay distinct in hash containers.
 */
package com.inet.report.rowsource;

import java.util.Date;

/**
 * Sort key for date values: keys are ordered by their date and are equal by their value.
 *
 */
public class DateKey extends SortKey {

    private Object value;

    private Date date;

    private int hashCache;

    private Object displayValue;

    public void setDisplayValue( Object displayValue ) {
        this.displayValue = displayValue;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setValue( Object key ) {
        value = key;
    }

    @Override
    public Object getValue() {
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
        // Zero marks the hash as not yet computed, so it is taken from the value once and reused;
        // the value should not change after the key is hashed.
        if( hashCache == 0 ) {
            hashCache = value.hashCode();
        }
        return hashCache;
    }

    @Override
    public boolean equals( Object key ) {
        if( key instanceof DateKey ) {
            return CollationComparator.equal( getValue(), ( (DateKey)key ).getValue() );
        }
        return false;
    }

    /**
     * A null date sorts first, and two null dates compare as equal.
     */
    private int compareDate( DateKey key ) {
        if( getDate() == null ) {
            return key.getDate() == null ? 0 : -1;
        } else if( key.getDate() == null ) {
            return 1;
        } else if( getDate().after( key.getDate() ) ) {
            return 1;
        } else if( getDate().before( key.getDate() ) ) {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return date.toString();
    }

    @Override
    public int compareToValue( Object key ) {
        if( key instanceof DateKey ) {
            return compareDate( (DateKey)key );
        }
        // Any other object, including a non-date SortKey, makes this key compare as greater.
        return 1;
    }

}
