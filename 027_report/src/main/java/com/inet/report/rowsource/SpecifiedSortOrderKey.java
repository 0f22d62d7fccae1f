package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.SpecifiedOrder;

/**
 * A sort key for a group of a specified sort order.
 */
public final class SpecifiedSortOrderKey extends SortKey
{

    private String name;

    private int index;

    private boolean descending;

    /**
     * @param name the name of the group
     */
    public final void setName( String name )
    {
        this.name = name;
    }

    /**
     * @param index the index of the group in the specified order
     */
    public final void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * @param descending The descending to set.
     */
    public final void setDescending( boolean descending )
    {
        this.descending = descending;
    }

    /**
     * @return Returns the descending.
     */
    public final boolean isDescending()
    {
        return this.descending;
    }

    /**
     * Appends the formula of the specified order at the index of this key.
     * 
     * @param sb Formula string buffer
     * @param sortOrder order
     * @throws ReportException exception
     */
    public final void appendFormula( StringBuffer sb, SpecifiedOrder sortOrder ) throws ReportException
    {
        sb.append( sortOrder.getFormula( index ) );
    }

    /**
     * {@inheritDoc}
     */
    public final String toString()
    {
        return this.name;
    }

    /**
     * <p>
     * Compares two keys. A descending key is sorted after a key that is not descending; two descending keys are
     * equal. Otherwise the indexes are compared.
     * </p>
     * @param obj the key to compare with
     * @return &lt;0, 0 or &gt;0 as this key is smaller, equal or greater
     */
    private int compareSpecified( SpecifiedSortOrderKey obj )
    {
        // A descending key always sorts after a non-descending one, and two descending keys
        // compare equal whatever their indexes.
        if( descending )
        {
            if( obj.isDescending() )
            {
                return 0;
            }
            return 1;
        }
        else if( obj.isDescending() )
        {
            return -1;
        }

        // Only when neither key is descending do the indexes decide the order.
        int index2 = obj.index;
        if( index > index2 )
        {
            return 1;
        }
        if( index < index2 )
        {
            return -1;
        }
        return 0;
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean equals( Object obj )
    {
        // Equality follows the comparison, so two descending keys are equal even with different
        // names or indexes.
        if( compareTo2( obj ) == 0 )
        {
            return true;
        }
        return false;
    }

    /** 
     * {@inheritDoc}
     */
    public final int hashCode()
    {
        // The hash follows equality: all descending keys share one hash, other keys hash by index.
        String prefix = new String( "SpecifiedSortOrder" + ( descending ? "descending" : String.valueOf( index ) ) );
        return prefix.hashCode();
    }

    /** 
     * {@inheritDoc}
     */
    public final Object getValue()
    {
        return this.toString();
    }

    /** 
     * {@inheritDoc}
     */
    public final int compareTo2( Object obj )
    {
        // Any other object, null included, makes this key the smaller one.
        if( obj instanceof SpecifiedSortOrderKey )
        {
            return compareSpecified( (SpecifiedSortOrderKey)obj );
        }
        return -1;
    }
}
