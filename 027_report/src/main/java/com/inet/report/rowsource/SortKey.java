package com.inet.report.rowsource;

/**
 * The <code>SortKey</code> has to be implemented if you want to create your own sort class.
 *
 */

public abstract class SortKey
{

    /**
     * A simple get method for the Value
     * 
     * @return the value of this key
     */
    public abstract Object getValue();

    /**
     * Compares the current SortKey with another object.
     * 
     * Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified
     * object.
     * 
     * @param obj the obejct to compare with
     * @return &lt;0 the SortKeys is smaller, 0 if both equals or &gt;0 the SortKey is bigger
     */
    public abstract int compareTo2( Object obj );

    /**
     * Returns whether this key is equal to another object.
     * 
     * @param obj to compare
     * @return true if the keys are equal, else false
     */
    public abstract boolean equals( Object obj );

}
