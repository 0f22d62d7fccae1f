/*
 * A sort key that holds a key object, a separate value and a date. Compared with another
 * RowSourceArray it orders by date alone, with the sign set by the sort mode. Equality and hashing
 * go by the key, and comparison with any other object goes through RowComparer using the key.
 */
package com.inet.report.rowsource;

import java.util.Date;

public class RowSourceArray extends SortKey {

    private Object key;
    private Date date;
    private int hash;
    private Object value;

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue2() {
        return value;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    @Override
	public Object getValue() {
        return key;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
	public int hashCode() {
        // The key's hash is computed once and kept, but a key whose hash is 0 is rehashed on every
        // call.
        if (hash == 0) {
            hash = key.hashCode();
        }
        return hash;
    }

    @Override
	public boolean equals(Object value) {
        if (value instanceof RowSourceArray) {
            return RowComparer.equal(getValue(), ((RowSourceArray)value).getValue());
        }
        return false;
    }

    /**
     * Dates order with null first; for two non-null dates after() and before() give 1 or -1, and
     * equal instants give 0.
     */
    private int compareDate(RowSourceArray rowObject) {
        // A null date on this side gives -1, or 0 when the other date is null too.
        if (getDate() == null) {
            return rowObject.getDate() == null ? 0 : -1;
        }
        if (rowObject.getDate() == null) {
            return 1;
        }

        if (getDate().after(rowObject.getDate())) {
            return 1;
        }
        if (getDate().before(rowObject.getDate())) {
            return -1;
        }

        return 0;
    }

    @Override
	public String toString() {
        return date.toString();
    }

    @Override
	public int compareValue(Object value, int o) {
        if (value instanceof RowSourceArray) {
            return SortKey.signForMode(o) * compareDate((RowSourceArray)value);
        }

        return RowComparer.compareValues(key, value, o);
    }
}
