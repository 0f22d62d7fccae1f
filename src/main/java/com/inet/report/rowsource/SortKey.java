package com.inet.report.rowsource;

/**
 * This interface is the requirement for classes that contains an sortable object of a special kind to implement this
 * interface that are sortable among each another also. Compared to the standard interface <code>Comparable</code> they
 * must provide the value to be compared to allow comparison of the value of this type with values of other types.
 */
public abstract class SortKey implements Comparable {

    /**
     * The wrapped value, used when this key is compared with values of other types.
     */
    public abstract Object getValue();

    /**
     * Compare the value of this object to a value of another object.
     *
     * @param val the value to compare with.
     * @return lesser than zero iff this value is 'lesser', greater than zero iff the this value is greater and zero iff the
     *         values are equal.
     */
    public abstract int compareToValue( Object val );

    /**
     * Compare the value of this object to a value of another object.
     *
     * @param va the value to compare with.
     * @return lesser than zero iff this value is 'lesser', greater than zero iff the this value is greater and zero iff the
     *         values are equal.
     */
    @Override
    public int compareTo( Object va ) {
        // Delegates to compareToValue, so sorting and compareValues order keys the same way.
        return compareToValue( va );
    }

    /**
     * Overwrite this method to ensures that the object reports true when passed to other values declared to be equal.
     */
    @Override
    public abstract boolean equals( Object o );
}
