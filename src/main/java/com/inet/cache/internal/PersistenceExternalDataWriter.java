/*
 * Stores serialized cache objects as children of one persistence entry and reloads them as
 * external data. writeExternalData builds a byte record for each object and saves it under the
 * key's value. loadEntries registers every existing child in the given map and keeps that map. At
 * shutdown, onShutdown swaps that map's entries out and clears it, then deletes the whole storage
 * tree if the map held no entries.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class PersistenceExternalDataWriter extends ExternalDataWriter<PersistenceKey, InetSerializable>
{
    private ExternalDataMap<PersistenceKey, InetSerializable> dataMap;

    private final PersistenceEntry rootEntry;

    public PersistenceExternalDataWriter( @Nonnull PersistenceEntry path )
    {
        this.rootEntry = path;
    }

    ExternalData<PersistenceKey, InetSerializable> writeExternalData( PersistenceKey key, InetSerializable object )
        throws Exception
    {
        InetSerializer serializer = object.getSerializer();
        byte[] serializerName = serializer.getClass().getName().getBytes( StandardCharsets.UTF_8 );
        FastByteArrayOutputStream out = new FastByteArrayOutputStream( 64 * 1024 );
        // One byte holding the length of the serializer class name comes before the UTF-8 name
        // bytes, then the serializer's own payload follows.
        out.write( serializerName.length );
        out.write( serializerName );
        serializer.write( out, object );
        out.close();
        String fn = key.keyValue();
        byte[] data = out.toByteArray();
        rootEntry.resolve( fn ).setBytes( data );
        // The returned handle records only the root, the child name and the stored byte count.
        return new PersistenceExternalData( rootEntry, fn, data.length );
    }

    /**
     * This implement the shutdown finalizer, this method will be called at the last step of the finalizer.
     */
    @Override
    public void onShutdown()
    {
        boolean ao = false;
        if( dataMap != null )
        {
            // Emptiness is checked before swapping, so the tree is deleted only when no entry
            // existed at shutdown; if loadEntries never ran, ao stays false and nothing is
            // deleted.
            ao = dataMap.size() == 0;
            try
            {
                dataMap.swapAll();
            }
            catch( Exception e )
            {
                MemoryObserver.logger.error( e );
                e.printStackTrace( System.err );
            }
            dataMap.clearEntries( false );
            dataMap = null;
        }
        shutdown();
        if( ao )
        {
            rootEntry.deleteTree();
        }
    }

    /**
     * Called at the end of {@link #onShutdown()}. Does nothing here.
     */
    @Override
    void shutdown()
    {
        // see overwritten method
    }

    /**
     * Load the entries in this storage.
     *
     * @param externalDataMap the map that receives the entries
     * @throws IOException if the children of the storage can not be read
     */
    void loadEntries( ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap )
        throws IOException
    {
        // The map is kept so that onShutdown can swap out and clear the same entries later.
        this.dataMap = externalDataMap;
        for( PersistenceEntry pe : rootEntry.getChildren() )
        {
            String name = pe.getName();
            try
            {
                externalDataMap.putExternalData( PersistenceKey.create( name ),
                                                 new PersistenceExternalData( rootEntry, name, pe.size() ) );
            }
            catch( Throwable e )
            {
                // A child that cannot be turned into a key or registered is logged and skipped,
                // and loading goes on with the remaining children.
                LogManager.getConfigLogger().error( e );
            }
        }
    }

}
