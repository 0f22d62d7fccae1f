package com.inet.setupwizard.api;

import javax.annotation.Nonnull;

/**
 * The unique key of a {@link SetupStep}. Two keys are equal if their names are equal.
 */
public final class StepKey
{
    @Nonnull
    private final String key;

    /**
     * Create a key.
     * @param key the name of the key, unique among all steps
     * @throws IllegalArgumentException if the name is null or empty
     */
    public StepKey( @Nonnull String key )
    {
        if( key == null || key.isEmpty() )
        {
            throw new IllegalArgumentException( "key must not be empty" );
        }
        this.key = key;
    }

    /**
     * @return the name of the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof StepKey && key.equals( ((StepKey)obj).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return key;
    }
}
