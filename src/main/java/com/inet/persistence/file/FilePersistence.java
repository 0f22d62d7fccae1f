/*
 * Implements Persistence on a local directory. Entries, event logs and search indexes all sit
 * under the root folder given to the constructor. Paths passed to resolve are first normalized
 * against "/" by PersistenceHelper and then paired with that root. The UID comes from the root
 * path, the node count is fixed at one, and locks go straight to ThreadUtils.
 */
package com.inet.persistence.file;

import com.inet.annotations.InternalApi;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Simple {@link Persistence} implementation using the file system.
 * 
 */
@InternalApi
public class FilePersistence implements Persistence
{

    /**
     * Base directory for every file this persistence creates; it is set once and never changes.
     */
    private final File rootFolder;

    /**
     * @param persistenceFolder the root folder of this persistence
     */
    FilePersistence( File persistenceFolder )
    {
        this.rootFolder = persistenceFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceEntry resolve( String path )
    {
        // Resolving against "/" roots relative names and collapses "/../" segments, e.g.
        // "a/b/../c" becomes "/a/b/../c" and then "/a/c".
        return new FilePersistenceEntry( rootFolder, PersistenceHelper.resolve( "/", path ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUID()
    {
        // Instances built on the same root path string get the same hex UID.
        return Integer.toHexString( rootFolder.toString().hashCode() );
    }

    /**
     * @return the folder which get used the persistency.
     */
    public Path getPersistenceFolder()
    {
        return rootFolder.toPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public EventLogPersistence getEventLogPersistence( String realm )
    {
        Path eventLogFolder = getPersistenceFolder().resolve( "eventlog" );
        // Each realm has its own CSV file, e.g. realm "audit" maps to <root>/eventlog/audit.csv;
        // the realm string goes into the file name unchanged.
        return new FileEventLogPersistence( new File( eventLogFolder.toFile(), realm + ".csv" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void registerListener( PersistenceListener<T> listener )
    {
        // not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void sendEvent( T event )
    {
        // not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNodeCount()
    {
        return 1;
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name )
    {
        // An index named "x" is stored in the folder <root>/index/x.
        return new FileSearchIndexPersistence<>( new File( rootFolder, "index/" + name ) );
    }

    @Override
    @Nullable
    public ServerLock tryLock( @Nonnull String key )
    {
        // Returns null when ThreadUtils cannot obtain the lock for this key.
        return ThreadUtils.tryLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryReadLock( String key )
    {
        return ThreadUtils.tryReadLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryWriteLock( String key )
    {
        return ThreadUtils.tryWriteLock( key );
    }
}
