package com.inet.pdfc.plugin.configurations;

import com.inet.annotations.InternalApi;

/**
 * Implementations are expected to return a fresh profile on every call.
 */
@InternalApi
public interface PreinstalledProfileFactory
{
    /**
     * Create a new PreinstalledProfile.
     *
     * @return the profile
     */
    PreInstalledProfile createProfile();
}
