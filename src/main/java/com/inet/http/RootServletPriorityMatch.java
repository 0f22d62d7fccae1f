package com.inet.http;

import com.inet.annotations.InternalApi;

import java.util.Objects;

/**
 * Class to send additionally the priority of the serlvet.
 *
 */
@InternalApi
public class RootServletPriorityMatch implements Comparable<RootServletPriorityMatch>
{
    private final int priority;

    private final PluginServlet pluginServlet;

    /**
     * Create a new instance
     *
     * @param priority of the servlet
     * @param servlet servlet with the specific priority
     */
    public RootServletPriorityMatch( int priority, PluginServlet servlet )
    {
        this.priority = priority;
        this.pluginServlet = servlet;
        // Negative priorities stand for "no match", which allows a null servlet, as in NO_MATCH.
        if( priority >= 0 )
        {
            // a non-negative priority requires a servlet
            Objects.requireNonNull( servlet );
        }
    }

    /**
     * Get the priority.
     *
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Get the servlet with highest priority.
     *
     * @return the pluginServlet
     */
    public PluginServlet getPluginServlet()
    {
        return pluginServlet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( RootServletPriorityMatch o )
    {
        // The arguments are reversed, so sorting puts the highest priority first.
        return Integer.compare( o.priority, priority ); // compare reverts result, we want bigger priority first
    }
}
