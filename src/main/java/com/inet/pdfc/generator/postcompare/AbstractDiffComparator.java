package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of a <code>{@link IPostComparator}</code> that provide functionality for the concrete implemented
 * <code>IPostComparator</code>.
 *
 * @param <T> the type of PagedElement which the implementations of this class should know to compare
 */
public abstract class AbstractDiffComparator<T extends PagedElement> implements IPostComparator<T>
{

    /**
     * Add a <code>AttributeDifference</code> to a list if not <code>null</code> otherwise create a new list.
     * 
     * @param list the list of <code>AttributeDifference</code>
     * @param newDiff the new diff
     * @return the filled list
     */
    protected List<AttributeDifference<?>> addDiff( List<AttributeDifference<?>> list, AttributeDifference<?> newDiff )
    {
        if( list == null )
        {
            list = new ArrayList<>();
        }
        // The passed list is changed in place; callers must keep the returned list, because a new
        // one is made for null.
        list.add( newDiff );
        return list;
    }

}
