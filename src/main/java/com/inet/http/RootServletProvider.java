package com.inet.http;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Interface for extensions to define a servlet for the root path. This path can be queried with a additional
 * priority, the highest have to win.
 *
 */
@InternalApi
public interface RootServletProvider
{

    /**
     * Default value without possibility to match.
     */
    @Nonnull
    RootServletPriorityMatch NO_MATCH = new RootServletPriorityMatch( -1, null );

    /**
     * Return the root servlet if it exists.
     *
     * @param userAgent the user agent
     * @param req the request
     * @return priority to decide which root servlet have to be used
     */
    @Nonnull
    RootServletPriorityMatch getRootServletMatch( @Nonnull String userAgent, @Nonnull HttpServletRequest req );
}
