/*
 * Binds one PersistenceExternalDataWriter to a persistence root and passes data creation, entry
 * loading and shutdown straight to it. After an explicit shutdown, the writer is removed from
 * ShutdownManager so its onShutdown does not run twice.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;

public class PersistenceExternalDataWriterFactory extends ExternalDataWriterFactory<PersistenceKey, InetSerializable>
{

    private final PersistenceExternalDataWriter writer;

    private final PersistenceEntry rootEntry;

    public PersistenceExternalDataWriterFactory( PersistenceEntry path )
    {
        writer = new PersistenceExternalDataWriter( path );
        rootEntry = path;
    }

    @Override
    ExternalData createData( PersistenceKey key, InetSerializable serializable )
        throws Exception
    {
        return writer.writeExternalData( key, serializable );
    }

    @Override
    void shutdown()
    {
        writer.onShutdown();
        // already shut down, so the shutdown hook must not call it again
        ShutdownManager.remove( writer );
    }

    @Override
    void loadEntries( ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap )
    {
        try
        {
            writer.loadEntries( externalDataMap );
        }
        catch( IOException e )
        {
            // The overridden loadEntries declares no checked exception, so a read failure on the
            // storage children is rethrown unchecked.
            throw new IllegalStateException( e );
        }
    }
}
