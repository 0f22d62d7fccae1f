package com.inet.report.rowsource;

import java.util.Date;

/**
 * Group value that is sorted by a date.
 */
public final class DateValue extends SortKey {

    private Date date;
    private int hashValue;
    private Object value;
    private Object key;

    /**
     * @param key The new key to set.
     */
    public void setKey( Object key ) {
        this.key = key;
    }

    /**
     * @return Object The key.
     */
    public Object getKey() {
        return key;
    }

    /**
     * @param value The new value to set.
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * @return Object The value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the date.
     */
    public void setDate( Date date ) {
        this.date = date;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash is cached on first use and taken from value, not date, so value must be set and
        // unchanged before the first call. A hash of 0 is recomputed on every call.
        if (hashValue == 0) {
            hashValue = value.hashCode();
        }
        return hashValue;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj ) {
        // Equality follows value, while ordering follows date.
        if (obj instanceof DateValue) {
            return ValueComparator.isEqual( getValue(), ((DateValue) obj).getValue() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public final int compareTo2( Object obj ) {
        if (obj instanceof DateValue) {
            return compareDates( (DateValue) obj );
        }
        // A DateValue orders after any other key type.
        return 1;
    }

    /**
     * Compares two dates
     */
    private int compareDates( DateValue dateValue ) {
        // A missing date on this side orders first, unless the other date is missing too.
        if (date == null) {
            return dateValue.date == null ? 0 : -1;
        }
        if (dateValue.date == null) {
            return 1;
        }
        if (date.after( dateValue.date )) {
            return 1;
        }
        if (date.before( dateValue.date )) {
            return -1;
        }
        return 0;
    }

    /**
     * @return The date
     */
    public String toString() {
        // date must be set before this is called.
        return date.toString();
    }
}
