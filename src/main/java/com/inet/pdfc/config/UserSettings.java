package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.io.IOException;

/**
 * Interface default methods for getting and setting configurations options
 *
 */
@PublicApi
public interface UserSettings extends Settings
{

    /**
     * Reset to default
     * @throws IOException on write error saving profile
     */
    void reset()
         throws IOException;

    /**
     * Save settings
     * @throws IOException on write error saving profile
     */
    void save()
         throws IOException;

}
