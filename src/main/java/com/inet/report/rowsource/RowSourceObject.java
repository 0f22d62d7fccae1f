package com.inet.report.rowsource;

/**
 * All objects, which are used in the RowSource must be a sub class of this.
 *
 */
public abstract class RowSourceObject implements Comparable<Object> {

    /**
     * Get the group object.
     *
     * @return Object
     */
    public abstract Object getGroupValue();

    /**
     * Compare class
     *
     * @param config the sort order
     * @param o
     *            Other object
     * @return compare to
     */
    public abstract int compareRowSourceObject( Object o, int config );

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object obj ) {
        // Natural ordering uses order 0, which has a factor of 1 and is ascending.
        return compareRowSourceObject( obj, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract boolean equals( Object obj );

    /**
     * Gets the multiply factor for the order.
     *
     * @param order the order
     * @return the multiply factor
     */
    protected static int getFactorForOrder(int order) {
        // Orders 1 and 17 reverse the result, orders 2 and 5 make every pair equal, all others
        // keep it ascending.
        switch (order) {
            case 1:
            case 17:
                return -1;
            case 2:
            case 5:
                return 0;
            default:
                return 1;
        }
    }
}
