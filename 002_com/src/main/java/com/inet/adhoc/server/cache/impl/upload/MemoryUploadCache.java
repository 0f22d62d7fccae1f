/*
 * Holds upload data in memory. With a session, the data lives in a session attribute; without one,
 * it goes into memoryMap under its id. Sessions that received data are tracked through weak
 * references, so clear can strip the attribute from every session still alive without these
 * references keeping any session from being collected. store prunes references to collected
 * sessions at most every 30 seconds, and every access to sessionRefs is made under its own lock.
 */
package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.AttributeStore;
import com.inet.adhoc.server.cache.intf.UploadCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Cache Implementation using memory to cache upload data.
 */
public class MemoryUploadCache implements UploadCache
{

    private Set<WeakReference<AttributeStore>> sessionRefs = new HashSet<WeakReference<AttributeStore>>();

    /**
     * Time of the last pruning of dead session references, checked by store.
     */
    private long lastPurge = System.currentTimeMillis();

    /**
     * Upload data for callers without a session, keyed by id.
     */
    private HashMap<Object, UploadData> memoryMap = new HashMap<Object, UploadData>();

    private int size = 1024 * 1024;

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        purgeSessions( true );
        memoryMap.clear();
    }

    /**
     * Cleanup sessions.
     * 
     * @param complete
     *            If true remove all attributes. Otherwise only remove unused reference.
     */
    private void purgeSessions( boolean complete )
    {
        synchronized( sessionRefs )
        {
            // A null list marks a complete purge. Otherwise dead references are collected first
            // and removed after the loop, because removing from a HashSet during a for-each over
            // it throws ConcurrentModificationException.
            List<WeakReference<AttributeStore>> remove = complete ? null : new ArrayList<>();
            for( WeakReference<AttributeStore> sesRef : sessionRefs )
            {
                AttributeStore session = sesRef.get();
                if( session != null )
                {
                    if( complete )
                    {
                        session.removeAttribute( "SessionUploaderMem.key" );
                    }
                }
                else if( remove != null )
                {
                    remove.add( sesRef );
                }
            }
            if( remove == null )
            {
                sessionRefs.clear();
            }
            else
            {
                for( WeakReference<AttributeStore> rem : remove )
                {
                    sessionRefs.remove( rem );
                }
            }
        }
    }

    @Override
    public UploadData load( Object id, AttributeStore session )
    {
        // With a session the id is ignored; without one, the id selects the entry in memoryMap.
        UploadData res = session != null ? (UploadData)session.getAttribute( "SessionUploaderMem.key" ) : memoryMap.get( id );
        if( res != null )
        {
            return res;
        }
        return null;
    }

    @Override
    public void store( UploadData uploadData, Object id, AttributeStore session ) throws IOException
    {
        // If the last purge was 45000 ms ago, dead references are pruned now; if it was 20000 ms
        // ago, they are not.
        if( System.currentTimeMillis() - lastPurge > 30000 )
        {
            purgeSessions( false );
            lastPurge = System.currentTimeMillis();
        }
        if( session != null )
        {
            if( uploadData != null )
            {
                session.setAttribute( "SessionUploaderMem.key", uploadData );
                boolean found = false;
                // check if the session is already stored
                synchronized( sessionRefs )
                {
                    // WeakReference compares by identity, so the set cannot detect a second
                    // reference to the same session. This loop compares the referents, so each
                    // session is tracked only once.
                    for( WeakReference<AttributeStore> ref : sessionRefs )
                    {
                        if( ref.get() == session )
                        {
                            found = true;
                            break;
                        }
                    }
                    if( !found )
                    {
                        sessionRefs.add( new WeakReference<AttributeStore>( session ) );
                    }
                }
            }
            else
            {
                session.removeAttribute( "SessionUploaderMem.key" );
                synchronized( sessionRefs )
                {
                    Iterator<WeakReference<AttributeStore>> it = sessionRefs.iterator();
                    while( it.hasNext() )
                    {
                        WeakReference<AttributeStore> ref = it.next();
                        if( ref.get() == session )
                        {
                            // Removing through the set works here only because the loop breaks
                            // right after, so the iterator is never advanced again.
                            sessionRefs.remove( ref );
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // A null uploadData is stored as a null value, so a later load for that id returns
            // null.
            memoryMap.put( id, uploadData );
        }
    }

    @Override
    public int getMaxSize()
    {
        return size;
    }

    @Override
    public void setMaxSize( int size )
    {
        this.size = size;
    }
}
