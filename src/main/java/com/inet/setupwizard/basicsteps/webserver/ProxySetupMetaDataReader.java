package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and stores the {@link ProxySetupMetaData} of this installation.
 */
public interface ProxySetupMetaDataReader
{
    /**
     * @return the stored record or null if the setup has not stored one yet
     */
    @Nullable
    ProxySetupMetaData read();

    /**
     * Store a record, replacing the old one.
     * @param metaData the record
     * @throws IOException if it can't be stored
     */
    void save( @Nonnull ProxySetupMetaData metaData ) throws IOException;

    /**
     * Remove the stored record.
     * @throws IOException if it can't be removed
     */
    void delete() throws IOException;
}
