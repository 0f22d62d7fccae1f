package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

/**
 * A list of alternative expressions. An entry is found if at least one child expression finds it. An empty list finds
 * nothing.
 */
@InternalApi
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.Or;
    }

    /**
     * Equal only to an Or expression with equal children in the same order, never to an And expression with the same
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
}
