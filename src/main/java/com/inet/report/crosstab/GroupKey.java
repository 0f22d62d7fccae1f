package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.Element;
import com.inet.report.rowsource.RowSourceComparator;

import javax.annotation.Nonnull;

/**
 * A key of a value of a group which can be compared with other keys.<br>
 * Equals and compareTo is only comparing the group values not e.g. the cell-number.
 *
 */
public class GroupKey implements Comparable<GroupKey>
{
    public static final String TOTAL_KEY = "Total_Key";

    private final CrossTabHeader header;

    private final boolean isTotal;

    private final Comparable groupValue;

    /**
     * Cell index and depth may be changed while the key sits in a hash map, since neither equals
     * nor hashCode reads them.
     */
    private int cellIndex;

    private int depth;

    private int groupIdx;

    /**
     * @param groupValue the value inside this key
     * @param total flag if this key is a total of a group and not a group value
     * @param header the header which created this key
     * @param groupIdx the index of the group for which this key is holding the value
     */
    public GroupKey( Comparable groupValue, boolean total, @Nonnull CrossTabHeader header, int groupIdx )
    {
        // The parameter is checked at run time as well, because the annotation alone does not stop
        // a null.
        if( header == null )
        {
            throw new IllegalArgumentException( "Parameter 'header' is null" );
        }
        this.header = header;
        this.groupValue = groupValue;
        this.isTotal = total;
        this.groupIdx = groupIdx;
    }

    @Override
    public int compareTo( GroupKey o )
    {
        // Totals always sort after group values, whatever the values are.
        if( isTotal && !o.isTotal )
        {
            return 1;
        }
        else if( !isTotal && o.isTotal )
        {
            return -1;
        }
        // Only group values are compared; header, cell index, depth and group index play no part.
        return RowSourceComparator.compareObjects( groupValue, o.groupValue, 0 );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this ) //fast identity check
        {
            return true;
        }

        if( !( obj instanceof GroupKey ) )
        {
            return false;
        }

        GroupKey key = (GroupKey)obj;

        // A total and a group value are never equal, even when they carry the same value.
        if( isTotal != key.isTotal )
        {
            return false;
        }

        return RowSourceComparator.equal( groupValue, key.groupValue );
    }

    /**
     * Uses only the group value, so keys that are equal by equals always share a hash code. The
     * fixed value gives all null-valued keys the same hash.
     */
    @Override
    public int hashCode()
    {
        return groupValue == null ? 233 : groupValue.hashCode();
    }

    String paramString()
    {
        return getGroupValue() + "(" + getCellIndex() + ")";
    }

    /**
     * Get the group value of this key
     *
     * @return group value
     */
    public Comparable getGroupValue()
    {
        return groupValue;
    }

    /**
     * @return the text element for a total key, else the fieldelement of the header
     */
    public Element getFieldElement()
    {
        return isTotal ? header.getText() : header.getFieldElement();
    }

    /**
     * @return the header which created this key
     */
    public CrossTabHeader getHeader()
    {
        return header;
    }

    /**
     * Checks if this key is a total key or a group key
     *
     * @return true if this is a total key else false
     */
    public boolean isTotal()
    {
        return isTotal;
    }

    /**
     * @return the index of this key in the list
     */
    public int getCellIndex()
    {
        return cellIndex;
    }

    /**
     * Set the index of this key in the list. This is used for the row and col index
     *
     * @param cellIndex the index of this key
     */
    public void setCellIndex( int cellIndex )
    {
        this.cellIndex = cellIndex;
    }

    /**
     * @return the depth of this key inside the keys tree.
     */
    public int getDepth()
    {
        return depth;
    }

    /**
     * Set the depth of this key inside the keys tree
     *
     * @param depth the depth of this key
     */
    public void setDepth( int depth )
    {
        this.depth = depth;
    }

    /**
     * @return the index of the group for which this key is holding the value
     */
    public int getDesignGroupIndex()
    {
        return groupIdx;
    }

}
