package com.inet.plugin;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Interface to be implemented by classes which provide information about a feature for license display.
 */
@InternalApi 
public interface FeatureLicenseInformation
{
    /**
     * @return Feature internal name.
     */
    @Nonnull
    String getFeature();

    /**
     * @return Feature display name.
     */
    @Nonnull
    String getDisplayName();
}
