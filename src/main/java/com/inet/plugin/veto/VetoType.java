package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A VetoType describes an VetoPower concern.
 */
@InternalApi
public class VetoType implements Comparable<VetoType>
{

    @Nonnull
    private final String name;

    private final int order;

    /**
     * Create a new type instance
     *
     * @param name the name of this type - should be a descriptive key to allow debugging
     * @param order an order of this type in respect to other types to allow a predictable order of registered types
     */
    public VetoType( @Nonnull String name, int order )
    {
        Objects.requireNonNull( name );
        this.name = name;
        this.order = order;
    }

    /**
     * mainly for debugging purpose
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int compareTo( VetoType o )
    {
        return Integer.compare( order, o.order );
    }

}
