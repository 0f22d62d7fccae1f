package com.inet.setupwizard.api;

import javax.annotation.Nullable;

/**
 * Extension that tells the URL under which the server can be reached after the setup.
 */
@FunctionalInterface
public interface ServerUrlProvider
{
    /**
     * @return the URL of the server or null if it is not known
     */
    @Nullable
    String getServerUrl();
}
