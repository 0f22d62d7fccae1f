package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

/**
 * A list of expressions that must all match. An entry is found only if every child expression finds it. An empty
 * list restricts nothing.
 *
 * @see SearchCommand#getSearchExpression()
 */
@InternalApi
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.And;
    }

    /**
     * Equal only to an And expression with equal children in the same order, never to an Or expression with the same
     * children.
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj != null && obj.getClass() == getClass() && super.equals( obj );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Creates a shallow copy: the list is new, the child expressions are shared.
     *
     * @return the copy
     */
    @Override
    public AndSearchExpression clone()
    {
        return (AndSearchExpression)super.clone();
    }
}
