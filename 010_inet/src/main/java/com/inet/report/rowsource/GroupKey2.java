package com.inet.report.rowsource;

/**
 * Key for a group that is sorted by a summary value.
 *
 */
public class GroupKey2 extends SortableValue
{
        
    /**
     * While this initializer runs, emptyHash still holds the default 0. A fresh key returns it
     * from hashCode(), so emptyHash is always 0.
     */
    private static int emptyHash = new GroupKey2().hashCode();
    
    private Object summaryValue;
    
    private String otherName;

    private boolean other;
    
    private int number;
    
    private String otherKey;
    
    /**
     * Set the summary value of this group.
     * @param summaryValue the summary value
     */
    public void setValue( final Object summaryValue )
    {
        this.summaryValue = summaryValue;
    }
    
    @Override
    public Object getValue()
    {
        return summaryValue;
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
     * @param otherKey other key string
     */
    public void setOtherKey(String otherKey)
    {
        this.otherKey = otherKey;
    }
    
    /**
     * @return other key string
     */
    public String getOtherKey()
    {
        return otherKey;
    }


    /**
     * @param number group number
     */
    public void setNumber( int number )
    {
        this.number = number;
    }

    /**
     * @return group number
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * This is a comparing method that will compare the group numbers and then the values, if no 'other' is in.
     * If a group is an 'other' group, this will be set as the greater group value.
     * @param o the key to compare with
     * @param groupType the group type
     * @return the comparing result
     */
    private int compareOrder( GroupKey2 o, int groupType )
    {
        // 'Other' keys sort last and are equal to each other. Other keys sort by ascending group
        // number, then by summary value under the group type. A descending type therefore reverses
        // the summary order only within the same group number.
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
            if(this.number<o.getNumber())
            {
                return -1;
            }
            if(this.number>o.getNumber())
            {
                return 1;
            }
            return RowComparer.compareValues(getValue(), o.getValue(), groupType);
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
        if(obj instanceof GroupKey2)
        {
            GroupKey2 other2 = ( (GroupKey2)obj );
            // Two 'other' keys are always equal, whatever their otherKey. Otherwise both must be
            // non-'other' with equal summary values; the group number is not compared.
            if(other&&other2.isOther())
            {
            	return true;
            }
            if(!other&&!other2.isOther())
            {
            	return RowComparer.equal(getValue(), ((GroupKey2)obj).getValue());
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
    	if(other)
    	{
    		// 'Other' keys are all equal, so they share one hash, independent of otherKey and summary value.
    		return 0;
    	}
    	if(summaryValue == null)
    		return emptyHash;
        return summaryValue.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
    	if(other)
    	{
    		return "Other";
    	}
    	return "BySummary: "+summaryValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.rowsource.SortableValue#compareValue(java.lang.Object, int)
     */
    @Override
    public int compareValue( Object o, int groupType )
    {
        if( o instanceof GroupKey2 )
            return compareOrder( (GroupKey2)o, groupType );
        // Values of other classes sort after this key; the group type is not applied.
        return -1;
    }

    /**
     * @return other name
     */
    public String getOtherName()
    {
        return otherName;
    }

    /**
     * @param otherName other name
     */
    public void setOtherName( String otherName )
    {
        this.otherName = otherName;
    }
    
}
