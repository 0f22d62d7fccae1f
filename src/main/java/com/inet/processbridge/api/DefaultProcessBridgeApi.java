package com.inet.processbridge.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link ProcessBridgeApi} that holds the classes added to it.
 */
public class DefaultProcessBridgeApi implements ProcessBridgeApi
{
    private final Set<Class<?>> classes = new LinkedHashSet<>();

    private final boolean asynchrony;

    /**
     * Creates an API with synchronous calls.
     */
    public DefaultProcessBridgeApi()
    {
        this( false );
    }

    /**
     * Creates an API.
     *
     * @param asynchrony true if the methods of the added classes are called asynchronously
     */
    public DefaultProcessBridgeApi( boolean asynchrony )
    {
        this.asynchrony = asynchrony;
    }

    /**
     * Makes a class callable through this API.
     *
     * @param clazz the class
     */
    public void add( @Nonnull Class<?> clazz )
    {
        classes.add( clazz );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Set<Class<?>> getApiClasses()
    {
        return Collections.unmodifiableSet( classes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAsynchrony()
    {
        return asynchrony;
    }
}
