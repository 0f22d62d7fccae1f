/*
 * Holds a string group value and compares it with the thread's configured string comparator, so
 * strings the collator treats as equal also hash alike.
 */
package com.inet.report.rowsource;

/**
 * Wraps a string group value that is compared and hashed with the configured string comparator.
 */
public class WrappedGroupValueForString extends RowSourceObject {

    private String groupValue;

    /**
     * Zero means not yet computed, so a string whose collation hash is really 0 is recomputed on
     * every call.
     */
    private int hashCode = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroupValue() {
        return groupValue;
    }

    /**
     * @param groupvalue the group by value
     */
    public void setGroupValue( String groupvalue ) {
        this.groupValue = groupvalue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if( hashCode == 0 ) {
            // Uses the collation key, or a case-folded string when no collator is set, which keeps
            // the hash consistent with equals.
            hashCode = RowSourceComparator.hashCode( groupValue );
        }
        return hashCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Order 0 gives factor 1, so equality means the comparator returns 0.
        return compareRowSourceObject( obj, 0 ) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if( groupValue.length() > 100 ) {
            // Only the first 100 characters are kept.
            return groupValue.substring( 0, 100 );
        }
        return groupValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object obj, int config ) {
        if( obj instanceof WrappedGroupValueForString ) {
            // The factor comes from the order. For example, order 1 or 17 gives -1 and reverses
            // the result, while order 2 or 5 gives 0 and makes every pair equal.
            return RowSourceObject.getFactorForOrder(config) * RowSourceComparator.compareStrings( groupValue,
                                                                                                   ( (WrappedGroupValueForString)obj ).groupValue );
        }
        // Any other object is compared against the plain string.
        return RowSourceComparator.compareObjects( groupValue, obj, config );
    }
}
