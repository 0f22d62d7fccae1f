package com.inet.report.rowsource;

import java.util.ArrayList;

public class HierarchicalObject extends RowSourceObject
{
    /**
     * Computed once from an object with a null group value, so all null values hash alike and
     * match equals.
     */
    private static int nullValueHash = new HierarchicalObject().hashCode();

    private Object groupValue;

    private Object parent;

    private ArrayList<Object> parents;

    /**
     * Returns the group value.
     *
     * @return the group value.
     */
    @Override
    public Object getGroupValue()
    {
        return groupValue;
    }

    /**
     * Sets the group value.
     *
     * @param groupValue the group value to set
     */
    public void setGroupValue( Object groupValue )
    {
        this.groupValue = groupValue;
    }

    /**
     * Returns the parent object.
     *
     * @return the parent object.
     */
    public Object getParent()
    {
        return parent;
    }

    /**
     * Sets the parent.
     *
     * @param parent the parent to set
     */
    public void setParent( Object parent )
    {
        this.parent = parent;
    }

    /**
     * @return whether a parent was found for this object
     */
    public boolean getHasParent()
    {
        return parents != null;
    }

    private int compareHierarchical( HierarchicalObject o, int sortOrder )
    {
        int result = 0;
        if( !getHasParent() && !o.getHasParent() )
        {
            result = RowSourceComparator.compareObjects( groupValue, o.getGroupValue(), sortOrder );
        }
        else if( getHasParent() && o.getHasParent() )
        {
            int min = Math.min( parents.size(), o.parents.size() );
            for( int j = 0; j < min; ++j )
            {
                int l = RowSourceComparator.compareObjects( ( (HierarchicalObject)parents.get( j ) ).getGroupValue(), ( (HierarchicalObject)o.parents.get( j ) ).getGroupValue(), sortOrder );
                if( l != 0 )
                {
                    return l;
                }
            }
            if( parents.size() < o.parents.size() )
            {
                // When this chain is shorter, the value is compared with the ancestor at the same
                // depth, and on a tie the ancestor sorts first.
                result = RowSourceComparator.compareObjects( groupValue, ( (HierarchicalObject)o.parents.get( min ) ).getGroupValue(), sortOrder );
                if( result == 0 )
                {
                    return -1;
                }
            }
            else if( parents.size() > o.parents.size() )
            {
                result = RowSourceComparator.compareObjects( ( (HierarchicalObject)parents.get( min ) ).getGroupValue(), o.getGroupValue(), sortOrder );
                if( result == 0 )
                {
                    return 1;
                }
            }
            else
            {
                return RowSourceComparator.compareObjects( groupValue, o.getGroupValue(), sortOrder );
            }
        }
        else if( getHasParent() && !o.getHasParent() )
        {
            // A child compares its top ancestor with a root; equality means the root is its
            // ancestor and sorts first.
            result = RowSourceComparator.compareObjects( ( (HierarchicalObject)parents.get( 0 ) ).getGroupValue(), o.getGroupValue(), sortOrder );
            if( result == 0 )
            {
                return 1;
            }
        }
        else if( !getHasParent() && o.getHasParent() )
        {
            result = RowSourceComparator.compareObjects( groupValue, ( (HierarchicalObject)o.parents.get( 0 ) ).getGroupValue(), sortOrder );
            if( result == 0 )
            {
                return -1;
            }
        }
        return result;
    }

    /**
     * Key for Hashtable that uses this object.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality uses only the group value, ignoring parents, to match hashCode for hash keys.
        if( obj instanceof HierarchicalObject )
        {
            return RowSourceComparator.equal( getGroupValue(), ( (HierarchicalObject)obj ).getGroupValue() );
        }
        return false;
    }

    /**
     * The hash code is equal to the hash code of the group value.
     */
    @Override
    public int hashCode()
    {
        if( groupValue == null )
        {
            return nullValueHash;
        }
        return groupValue.hashCode();
    }

    /**
     * Returns the hierarchicalLevel of the object.
     *
     * @return the hierarchicalLevel
     */
    public final int getHierarchicalLevel()
    {
        if( parents != null )
        {
            return parents.size();
        }
        return 0;
    }

    /**
     * Searches for the parent Object among the transferred parameters for each HierarchicalObject in the ArrayList. If
     * there exists one, this object is added to the List 'Parents' of the HierarchicalObject.
     */
    public static void findParents( ArrayList<Object> in )
    {
        for( int i = 0; i < in.size(); i++ )
        {
            Object tempParent;
            HierarchicalObject hObj = (HierarchicalObject)in.get( i );

            // The parent of the current object is here.
            tempParent = hObj.getParent();
            Object tempObj;

            // Each object is compared with all others, so this pass is quadratic in the list size;
            // the first match wins.
            for( int j = 0; j < in.size(); j++ )
            {
                if( j != i )
                {
                    // here the value of the Object if so far reduced to its group value
                    tempObj = ( (HierarchicalObject)in.get( j ) ).getGroupValue();
                    // Nested row source objects are unwrapped to their plain group value before
                    // comparing with the parent key.
                    while( tempObj instanceof RowSourceObject )
                    {
                        tempObj = ( (RowSourceObject)tempObj ).getGroupValue();
                    }
                    if( RowSourceComparator.equal( tempObj, tempParent ) )
                    {
                        // Setting parents marks the object as having a parent, even before the
                        // chain is filled.
                        hObj.parents = new ArrayList<Object>();
                        hObj.setParent( in.get( j ) );
                        break;
                    }
                }
            }
        }

        for( int i = 0; i < in.size(); i++ )
        {
            HierarchicalObject hObj = (HierarchicalObject)in.get( i );
            if( hObj.getHasParent() )
            {
                HierarchicalObject tempObj = hObj;
                while( true )
                {
                    tempObj = (HierarchicalObject)tempObj.getParent();
                    // Stops on a cycle back to this object or to an ancestor already collected, so
                    // circular parent links do not loop forever.
                    if( tempObj == hObj || containsSame( hObj.parents, tempObj ) )
                    {
                        break;
                    }

                    // Ancestors are inserted at the front, so the list runs from root to direct
                    // parent.
                    hObj.parents.add( 0, tempObj );

                    if( !tempObj.getHasParent() )
                    {
                        break;
                    }
                }
            }
        }
    }

    private static boolean containsSame( ArrayList<Object> list, Object obj )
    {
        for( Object o : list )
        {
            if( o == obj )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareRowSourceObject( Object o, int sortOrder )
    {
        if( o instanceof HierarchicalObject )
        {
            return compareHierarchical( (HierarchicalObject)o, sortOrder );
        }
        // Non-hierarchical objects always compare as greater.
        return -1;
    }
}
