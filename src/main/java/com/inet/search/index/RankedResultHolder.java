package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Collects the hits of a search with the fields and terms in which they were found. After {@link #finish()} the
 * result is fixed and further steps are boosting steps: they do not remove hits but raise the score of the hits they
 * find, see {@link #commitBoosting()}.
 *
 * @param <ID> the id type
 */
class RankedResultHolder<ID> extends SearchResultHolder<ID, LinkedHashMap<ID, SearchHit<ID>>>
{

    private final IndexSearchEngine<ID> engine;

    /**
     * Counter for the order of the hits, shared with the copies of this holder.
     */
    private final int[] hitCounter = new int[1];

    /**
     * Set if the result limit cut off hits, shared with the copies of this holder.
     */
    private final boolean[] incomplete = new boolean[1];

    private int stepDepth;

    private boolean boosting;

    private boolean visibleBoosting = true;

    private LinkedHashMap<ID, SearchHit<ID>> finalHits;

    private LinkedHashMap<ID, SearchHit<ID>> boostHits;

    /**
     * Create a holder.
     *
     * @param engine the engine of the search, it provides the tags for the result lines
     */
    RankedResultHolder( @Nonnull IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    LinkedHashMap<ID, SearchHit<ID>> createContainer()
    {
        return new LinkedHashMap<>();
    }

    /**
     * Add a hit to the current step. Outside the first step only IDs that are in the container are accepted, so a
     * step narrows the result.
     *
     * @param id the ID
     * @param includeText true to record the field of <code>command</code> and the <code>text</code> as a match for
     *            the result lines; in a boosting step only while the boosting is visible
     * @param text the search term that was found, can be null
     * @param excludeText not used by this holder
     * @param command the condition that found the entry, its left operand is the matched field
     */
    @Override
    public boolean add( ID id, boolean includeText, String text, String excludeText, SearchCondition command )
    {
        ensurePending();
        SearchHit<ID> hit = pending.get( id );
        if( hit == null )
        {
            if( fresh )
            {
                if( pending.size() >= getResultLimit() )
                {
                    incomplete[0] = true;
                    return false;
                }
                hit = new SearchHit<>( id, engine, hitCounter[0]++ );
            }
            else
            {
                hit = container.get( id );
                if( hit == null )
                {
                    return false;
                }
            }
            pending.put( id, hit );
        }
        if( includeText && command != null && (!boosting || visibleBoosting) )
        {
            hit.addMatch( command.getLeftOperand(), text );
        }
        return true;
    }

    /**
     * Add the hits of <code>b</code>, a copy of this holder which has evaluated a child expression, to the current
     * step. Because the copy started from the same container, only hits which are still valid are added. The matches
     * of both hits are joined.
     */
    @Override
    void intersectWith( SearchResultHolder<ID, ?> b )
    {
        ensurePending();
        for( SearchHit<ID> hit : content( b ).values() )
        {
            ID id = hit.getId();
            SearchHit<ID> own = pending.get( id );
            if( own == null )
            {
                if( fresh )
                {
                    if( pending.size() >= getResultLimit() )
                    {
                        incomplete[0] = true;
                        continue;
                    }
                    own = hit;
                }
                else
                {
                    own = container.get( id );
                    if( own == null )
                    {
                        continue;
                    }
                }
                pending.put( id, own );
            }
            if( own != hit )
            {
                own.merge( hit );
            }
        }
    }

    /**
     * Add the hits of the container which <code>b</code> does not hold to the current step. <code>b</code> is a copy
     * of this holder which has evaluated the expression to subtract, so the step gives the container without those
     * hits.
     */
    @Override
    void unionWith( SearchResultHolder<ID, ?> b )
    {
        ensurePending();
        LinkedHashMap<ID, SearchHit<ID>> subtract = content( b );
        for( SearchHit<ID> hit : new ArrayList<>( container.values() ) )
        {
            if( !subtract.containsKey( hit.getId() ) )
            {
                pending.putIfAbsent( hit.getId(), hit );
            }
        }
    }

    /**
     * The hits of a holder: the pending ones if it has an open step, else the container.
     *
     * @param b the holder, a copy of this holder
     * @return the hits
     */
    @SuppressWarnings( "unchecked" )
    private LinkedHashMap<ID, SearchHit<ID>> content( SearchResultHolder<ID, ?> b )
    {
        return (LinkedHashMap<ID, SearchHit<ID>>)(b.pending != null ? b.pending : b.container);
    }

    /**
     * In boosting mode the outermost step remembers the fixed result, so the step can not remove hits from it.
     */
    @Override
    void beginStep()
    {
        if( boosting && stepDepth == 0 )
        {
            finalHits = container;
        }
        stepDepth++;
        super.beginStep();
    }

    /**
     * In boosting mode the end of the outermost step keeps the hits found by the step for {@link #commitBoosting()}
     * and restores the fixed result.
     */
    @Override
    void endStep()
    {
        super.endStep();
        stepDepth--;
        if( boosting && stepDepth == 0 )
        {
            boostHits = container;
            container = finalHits;
        }
    }

    /**
     * Raise the score of the hits which the last boosting step has found.
     */
    void commitBoosting()
    {
        if( boostHits != null && boostHits != container )
        {
            for( SearchHit<ID> hit : boostHits.values() )
            {
                hit.addBoost();
            }
        }
        boostHits = null;
    }

    /**
     * After this call boosting steps do not add their fields and terms to the matches of the hits any more.
     */
    void endVisibleBoosting()
    {
        visibleBoosting = false;
    }

    /**
     * Fix the result. Later steps are boosting steps.
     */
    void finish()
    {
        commitPending();
        boosting = true;
    }

    /**
     * Get the hits in the order they were found.
     *
     * @return the hits
     */
    @Nonnull
    List<SearchHit<ID>> getHits()
    {
        return new ArrayList<>( container.values() );
    }

    /**
     * If the result limit has cut off hits.
     *
     * @return true if hits are missing
     */
    boolean isIncomplete()
    {
        return incomplete[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void retainIf( Predicate<ID> condition )
    {
        container.keySet().removeIf( id -> !condition.test( id ) );
        if( pending != null && pending != container )
        {
            pending.keySet().removeIf( id -> !condition.test( id ) );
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
    void clearContainer( LinkedHashMap<ID, SearchHit<ID>> container )
    {
        container.clear();
    }
}
