package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.ExternalDataWriterFactory;
import com.inet.cache.internal.FilePersistenceExternalDataWriterFactory;
import com.inet.cache.internal.PersistenceExternalDataWriterFactory;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.io.IOException;

/**
 * A Map based storage on the persistence.<br>
 * Each entry of this map is loaded/stored in the persistence. The timeout depends on cache strategy, 
 * see {@link #PersistenceStoreMap(String)}.
 * <p>
 * All functions are tread safe and can be used like normal Map functions.
 * <p>
 */
public class PersistenceStoreMap extends AbstractMap<PersistenceKey, InetSerializable> {

    /**
     * Create a new Map and use the specified swap directory.
     *
     * @param directory the directory in the persistence
     * @throws IOException if the directory could not be created
     */
    public PersistenceStoreMap( String directory ) throws IOException
    {
        this( createWriterFactory( directory ) );
    }

    /**
     * Create a new Map and use the specified swap directory creator.
     *
     * @param writerFactory the writer factory, see {@link #createWriterFactory(String)}
     * @throws IOException if the directory could not be created
     */
    private PersistenceStoreMap( ExternalDataWriterFactory<PersistenceKey, InetSerializable> writerFactory ) throws IOException
    {
        super( writerFactory, CacheStrategy.Normal );
    }

    /**
     * Create a factory for the stored data. For a file persistence the directory is resolved in the persistence folder and
     * created if it does not exists.
     *
     * @param directory the directory
     * @return the factory
     * @throws IOException if the directory could not be created
     */
    private static ExternalDataWriterFactory<PersistenceKey, InetSerializable> createWriterFactory( String directory ) throws IOException
    {
        Persistence persitence = Persistence.getInstance();
        if( persitence instanceof FilePersistence )
        {
            // The path from the persistence starts with a separator, which substring(1) removes so
            // resolve treats it as relative to the persistence folder and not as an absolute path.
            File directoryFile = ((FilePersistence)persitence).getPersistenceFolder().resolve( persitence.resolve( directory ).getPath().substring( 1 ) ).toFile();
            // The mkdirs result is ignored, so a directory that cannot be created is only noticed
            // when data is written.
            directoryFile.mkdirs();
             return new FilePersistenceExternalDataWriterFactory( directoryFile, "persistence");
        }
        return new PersistenceExternalDataWriterFactory( persitence.resolve( directory ) );
    }
    
    @Override
    protected void finalize() throws Throwable {
        // When the map is collected, every cached element is written to storage first, so entries
        // still held only in memory are saved before the map goes away.
        swapAll();
    }

}
