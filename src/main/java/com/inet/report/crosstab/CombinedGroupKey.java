package com.inet.report.crosstab;

/**
 * Extended {@link GroupKey} which saves also the parent GroupValue to get an unique key.<br>
 * Needed during crosstab calculation when a key inside a group is needed.
 *
 */
public class CombinedGroupKey extends GroupKey
{
    private final GroupKey parent;

    private final GroupKey child;

    /**
     * @param parent the key of the parent group
     * @param child the key of the child group whose values are taken over
     */
    public CombinedGroupKey( final GroupKey parent, final GroupKey child )
    {
        super( child.getGroupValue(), child.isTotal(), child.getHeader(), child.getDesignGroupIndex() );
        this.parent = parent;
        this.child = child;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof CombinedGroupKey ) )
        {
            return false;
        }
        return child.equals( ( (CombinedGroupKey)o).child ) && parent.equals( ( (CombinedGroupKey)o).parent );
    }


    /**
     * Built from the same two parts as equals, so equal combined keys always get equal hash codes.
     */
    @Override
    public int hashCode() {
        return child.hashCode() + parent.hashCode();
    }


}
