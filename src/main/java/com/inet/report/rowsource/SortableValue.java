package com.inet.report.rowsource;

/**
 * This is the abstract base class for Objects that can be used as a value in a field list in a row source.
 * <br>
 * The {@link #signForMode(int)} method can be used to modify the result depending on the sort mode.
 *
 */
public abstract class SortableValue implements Comparable<Object>
{

    /**
     * Returns the value that will used for comparing instead this object.
     * @return the represented value
     */
    public abstract Object getValue();

    /**
     * Compare this value with the given other, but add the given group type to the calculation.
     * @param other the second value to compare
     * @param groupType the group type
     * @return an integer, where positive means that <code>this</code> is greater than the <code>other</code>,
     * 0 means equal and negative means <code>this</code> is lower than the <code>other</code>
     */
    public abstract int compareValue(Object other, int groupType);
    
    /**
     * Compare this value with the given other normal.
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo( Object other )
    {
        return compareValue( other, 0 );
    }
    
    /**
     * Returns -1, 0 or 1, depending on the group type of the value. 
     * @param groupType the group type.
     * @return the calculated sign value, defined by the mode.
     */
    protected static int signForMode( int groupType )
    {
        // Group types 1 and 17 reverse the order. Types 2 and 5 return 0, so any result multiplied
        // by it reports equal. All other types keep the order. For example, a comparison result of
        // 3 becomes -3 for type 17.
        switch( groupType )
        {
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
