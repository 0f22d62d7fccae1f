package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

/**
 * Collects the IDs of a search as a set, without ranking. After {@link #finish()} the result is in
 * {@link #snapshot}.
 *
 * @param <ID> the id type
 */
class SimpleResultHolder<ID> extends SearchResultHolder<ID, HashSet<ID>>
{

    /**
     * {@inheritDoc}
     */
    @Override
    HashSet<ID> createContainer()
    {
        return new HashSet<>();
    }

    /**
     * Add the ID to the pending container. Outside the first step only IDs that are in the container are accepted,
     * so a step narrows the result. The text parameters are not used by this holder.
     */
    @Override
    public boolean add( ID id, boolean includeText, String text, String excludeText, SearchCondition command )
    {
        ensurePending();
        if( !fresh && !container.contains( id ) )
        {
            return false;
        }
        if( pending.contains( id ) )
        {
            return true;
        }
        if( pending.size() >= getResultLimit() )
        {
            return false;
        }
        return pending.add( id );
    }

    /**
     * Add the entries of <code>b</code>, a copy of this holder which has evaluated a child expression, to the
     * current step. Because the copy started from the same container, only entries which are still valid are added.
     */
    @Override
    void intersectWith( SearchResultHolder<ID, ?> b )
    {
        for( ID id : content( b ) )
        {
            add( id, false, null, null, null );
        }
    }

    /**
     * Add the entries of the container which <code>b</code> does not hold to the current step. <code>b</code> is a
     * copy of this holder which has evaluated the expression to subtract, so the step gives the container without
     * those entries.
     */
    @Override
    void unionWith( SearchResultHolder<ID, ?> b )
    {
        ensurePending();
        HashSet<ID> subtract = content( b );
        for( ID id : new ArrayList<>( container ) )
        {
            if( !subtract.contains( id ) )
            {
                add( id, false, null, null, null );
            }
        }
    }

    /**
     * The entries of a holder: the pending ones if it has an open step, else the container.
     *
     * @param b the holder, a copy of this holder
     * @return the entries
     */
    @SuppressWarnings( "unchecked" )
    private HashSet<ID> content( SearchResultHolder<ID, ?> b )
    {
        return (HashSet<ID>)(b.pending != null ? b.pending : b.container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void retainIf( Predicate<ID> condition )
    {
        container.removeIf( id -> !condition.test( id ) );
        if( pending != null && pending != container )
        {
            pending.removeIf( id -> !condition.test( id ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isEmpty()
    {
        return container.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearContainer( HashSet<ID> container )
    {
        container.clear();
    }

    /**
     * Close the search: the result is available in {@link #snapshot}.
     */
    void finish()
    {
        freeze();
    }
}
