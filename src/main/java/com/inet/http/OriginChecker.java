package com.inet.http;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Checks whether a request origin is acceptable by calling {@link OriginChecker#checkOrigin(String)}.
 *
 */
@InternalApi
public interface OriginChecker
{
    /**
     * Returns true if the given <em>target</em> URL is allowed as target.
     *
     * @param target
     *            the request URL
     * @return true if the request called from the <em>target</em> URL is allowed as target
     */
    boolean checkOrigin( @Nonnull String target );
}
