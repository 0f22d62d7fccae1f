package com.inet.report.rowsource;

import com.inet.report.SpecifiedOrder;

/**
 * This is the sort value implementation for a specified order. An "other" group is supported. <br>
 * The SpecifiedSortItem will compare itself with the formula index.
 *
 */
public class SpecifiedSortItem extends SortableValue
{
    /**
     * Used by toString(), getValue() and hashCode(), but never for ordering.
     */
    private String name;
    
    private boolean other;
    
    private int formulaIndex;
    
    /**
     * Set the string value that represent the name of the level.
     * @param name the name
     */
    public void setName( final String name )
    {
        this.name = name;
    }
    
    /**
     * Set the index of the formula in the specified order object.
     * @param formulaIndex the index
     */
    public void setFormulaIndex( final int formulaIndex )
    {
        this.formulaIndex = formulaIndex;
    }
    
    /**
     * The index of the formula in the specified order object.
     * @return the index
     */
    public int getFormulaIndex()
    {
        return formulaIndex;
    }

    /**
     * Set if this is an 'other' element.
     * @param other if this is the 'other' element
     */
    public void setOther( boolean other )
    {
        this.other = other;
    }

    /**
     * Get if this is the 'other' element.
     * @return if this is an 'other' element.
     */
    public boolean isOther()
    {
        return other;
    }

    /**
     * Append the formula to the string builder.
     * @param sb the builder to append
     * @param specifiedOrder the parent specified order
     */
    public void appendFormula( final StringBuilder sb, final SpecifiedOrder specifiedOrder )
    {
        sb.append( specifiedOrder.getFormula( formulaIndex ) );
    }
    
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * This is a comparing method that will compare the formula indexes, if no 'other' is in. If a group is
     * an 'other' group, this will be set as the greater group value.
     * @param o the item to compare with
     * @return the comparing result
     */
    private int compareOrder( SpecifiedSortItem o )
    {
        // 'Other' items sort after every named item and are equal to each other. Named items sort
        // by ascending formula index, so indexes 2, 0 and an 'other' item order as 0, 2, 'other'.
        if( other )
        {
            if( o.isOther() )
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            if( o.isOther() )
                return -1;
            int otherFormulIndex = o.getFormulaIndex();
            if( formulaIndex > otherFormulIndex )
                return 1;
            else if( formulaIndex < otherFormulIndex )
                return -1;
            else
                return 0;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality follows ordering: same formula index, or both 'other', whatever the names.
        // Objects of any other class always give -1, so they are never equal.
        return compareValue( obj, 0 ) == 0;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * This will simply return the name of this level.
     * @see com.inet.report.rowsource.SortableValue#getValue()
     */
    @Override
    public Object getValue()
    {
        return toString();
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.SortableValue#compareValue(java.lang.Object, int)
     */
    @Override
    public int compareValue(Object o, int groupType)
    {
        if( o instanceof SpecifiedSortItem )
            return compareOrder( (SpecifiedSortItem)o );
        // The group type is ignored, so descending group types do not reverse a specified order.
        // Values of other classes sort after this item.
        return -1;
    }
}
