package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An expression whose result is a set of IDs that was computed before the search, for example the IDs of the users
 * which are logged in. Combined with other expressions in an {@link AndSearchExpression} it limits the result to these
 * IDs.
 *
 * @param <ID> the id type of the search engine
 */
@InternalApi
public class PrefilteredSearchExpression<ID> implements SearchExpression
{

    private final Set<ID> ids;

    /**
     * Create an expression for a fixed set of IDs.
     *
     * @param ids the IDs that this expression finds, the set is used as given and not copied
     */
    public PrefilteredSearchExpression( @Nonnull Set<ID> ids )
    {
        this.ids = Objects.requireNonNull( ids );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.Pre;
    }

    /**
     * Never empty: an empty ID set is a valid result that finds nothing.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Get the IDs that this expression finds.
     *
     * @return the IDs
     */
    @Nonnull
    public Set<ID> getIDs()
    {
        return ids;
    }
}
