/*
 * Backs java.util.prefs Preferences with a Persistence tree rooted at its "preferences" entry,
 * where each child node resolves its own entry by name. Key and value access goes through
 * PreferencesStore objects held in one static cache keyed by absolute node path and shared by
 * every instance. Stores that time out are flushed before they are dropped, and every cached store
 * is flushed at shutdown. sync flushes and evicts a node's store, so the next access creates a new
 * one. removeNode evicts the node and its descendants before deleting the entry tree.
 */
package com.inet.persistence.spi;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;

/**
 * {@link java.util.prefs.Preferences} mapped to an {@link Persistence}.
 */
public class PersistencePreferences extends AbstractPreferences
{

    /**
     * Keyed by absolutePath(), e.g. "/a/b"; getStore, removeNodeSpi and syncSpi all read and
     * change it.
     */
    private static final MemoryStoreMap<String, PreferencesStore> nodeCache = new MemoryStoreMap<>();

    static
    {
        nodeCache.setTimeout( 60, false );
        // Flushing on timeout writes pending values before the cache drops the store.
        nodeCache.addTimeoutListener( new CacheTimeoutListener()
        {

            public void releaseStore( String key, PreferencesStore store )
            {
                store.flush();
            }

            @Override
            public void timeout( Object key, Object value )
            {
                releaseStore( (String)key, (PreferencesStore)value );
            }
        } );

        // Flushes every store still cached at shutdown, so changes that were never flushed are
        // written.
        ShutdownManager.add( new ShutdownFinalizer()
        {

            @Override
            public void onShutdown()
            {
                for( Map.Entry<String, PreferencesStore> entry : nodeCache.entrySet() )
                {
                    entry.getValue().flush();
                }
            }
        } );
    }

    @Nonnull
    private final PersistenceEntry entry;

    private final boolean userNode;

    /**
     * create aroot {@link PersistencePreferences}.
     * 
     * @param persistence the persistence to use
     * @param userNode if true then this will be an user node, otherwise a system node
     */
    public PersistencePreferences( Persistence persistence, boolean userNode )
    {
        // AbstractPreferences requires a null parent and an empty name for a root node.
        super( null, "" );
        this.entry = persistence.resolve( "preferences" );
        this.userNode = userNode;
    }

    /**
     * Create a {@link PersistencePreferences} node for a child
     * 
     * @param parent the parent
     * @param name the name of the node
     * @throws IllegalArgumentException if the name is null or contains '/'.
     */
    private PersistencePreferences( @Nonnull PersistencePreferences parent, @Nonnull String name )
    {
        super( parent, name );
        // The child entry is resolved relative to the parent's entry, and the user or system flag
        // is inherited.
        this.entry = parent.entry.resolve( name );
        this.userNode = parent.userNode;
        // Registers the node's store in the cache as soon as the node is created.
        getStore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserNode()
    {
        return userNode;
    }

    @Nonnull
    private PersistenceEntry getEntry()
    {
        return entry;
    }

    /**
     * Get the {@link PreferencesStore} for this {@link PersistencePreferences} instance.
     * 
     * @return the store to access the file, never null
     */
    @Nonnull
    private PreferencesStore getStore()
    {
        PreferencesStore store = nodeCache.get( absolutePath() );
        if( store == null )
        {
            store = new PreferencesStore( getEntry() );
            // Creates the store lazily, and creates it again after a timeout, sync or remove has
            // evicted it.
            nodeCache.put( absolutePath(), store );
        }
        return store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void putSpi( String key, String value )
    {
        getStore().put( key, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSpi( String key )
    {
        return getStore().get( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeSpi( String key )
    {
        getStore().remove( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        String absolutePath = absolutePath();
        nodeCache.remove( absolutePath );
        // The trailing "/" limits eviction to real descendants, so removing "/a" evicts "/a/b" but
        // not "/ab".
        String startKey = absolutePath + "/";
        Iterator<String> iterator = nodeCache.keySet().iterator();
        while( iterator.hasNext() )
        {
            String key = iterator.next();
            if( key.startsWith( startKey ) )
            {
                iterator.remove();
            }
        }
        // The cache is cleared first, so no evicted store remains cached for the deleted entries.
        entry.deleteTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        Set<String> keys = getStore().getKeys();
        return keys.toArray( new String[keys.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        // Child names come from the entries stored under this node's entry, not from the cache.
        List<PersistenceEntry> children = getEntry().getChildren();
        String[] childrenNames = new String[children.size()];
        for( int i = 0; i < childrenNames.length; i++ )
        {
            childrenNames[i] = children.get( i ).getName();
        }
        return childrenNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractPreferences childSpi( String name )
    {
        return new PersistencePreferences( this, name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void syncSpi() throws BackingStoreException
    {
        PreferencesStore reference = nodeCache.get( absolutePath() );
        if( reference != null )
        {
            reference.flush();
        }
        // After the flush the store is evicted, so the next getStore builds a new one from the
        // entry.
        nodeCache.remove( absolutePath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void flushSpi() throws BackingStoreException
    {
        // If the store was evicted, getStore creates a new one before flushing.
        getStore().flush();
    }

}
