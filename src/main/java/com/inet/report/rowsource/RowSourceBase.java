package com.inet.report.rowsource;

/**
 * Superclass for composite keys to be used in sorting.
 */
public abstract class RowSourceBase implements Comparable {

    /**
     * @return The basic actual value to be used for sorting.
     */
    abstract public Object getKey();

    /**
     * @see java.lang.Object#equals(Object obj)
     */
    public abstract boolean equals( Object other );

    /**
     * @see java.lang.Comparable#compareTo(Object other)
     */
    public int compareTo( Object other ) {
        // Subclasses define their ordering in compareWith. Because Comparable is used raw, any
        // Object can be passed here.
        return compareWith( other );
    }

    /**
     * @see java.lang.Comparable#compareTo(Object other)
     * @param other The object to compare with
     * @return The result of the comparison
     */
    abstract public int compareWith( Object other );

}
