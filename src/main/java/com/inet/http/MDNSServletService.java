package com.inet.http;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * This interface extend a servlet with support for the mDNS server discovery.
 */
@InternalApi
public interface MDNSServletService
{
    /**
     * @return the pathspec that is used to provide access to this service (e.g. "/" = the root service, "/ws" = a
     *         servlet service called ws)
     */
    @Nonnull
    String getPathSpec();

    /**
     * @return the mDNS Service Type
     */
    @Nonnull
    String getMDNSServiceType();
}
