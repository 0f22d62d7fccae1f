package com.inet.processbridge.api;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An API of the process bridge that exposes the public constructors and methods of the added classes.
 */
public class DefaultProcessBridgeApi implements ProcessBridgeApi
{
    private final boolean                  asynchronous;

    private final Map<String, Class<?>>    classes = new LinkedHashMap<>();

    /**
     * Creates a synchronous API: its calls run one after another in the order of the requests.
     */
    public DefaultProcessBridgeApi()
    {
        this( false );
    }

    /**
     * Creates an API.
     *
     * @param asynchronous true, if each call runs in its own thread
     */
    public DefaultProcessBridgeApi( boolean asynchronous )
    {
        this.asynchronous = asynchronous;
    }

    /**
     * Exposes a class; it can be called by its simple and by its full name.
     *
     * @param clazz the class
     */
    public void add( Class<?> clazz )
    {
        synchronized( classes )
        {
            classes.put( clazz.getName(), clazz );
            classes.putIfAbsent( clazz.getSimpleName(), clazz );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Class<?> getApiClass( String name )
    {
        synchronized( classes )
        {
            return classes.get( name );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAsynchronous()
    {
        return asynchronous;
    }
}
