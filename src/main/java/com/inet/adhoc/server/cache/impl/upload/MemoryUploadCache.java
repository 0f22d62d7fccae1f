package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.AttributeHolder;
import com.inet.adhoc.server.cache.intf.UploadCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Upload cache that keeps the data in memory.
 */
public class MemoryUploadCache implements UploadCache {

    private final static String SESSION_KEY = "SessionUploaderMem.key";

    private Set<WeakReference<AttributeHolder>> sessionReferences = new HashSet<>();

    /**
     * The cleanup of released sessions runs at most once per 30 seconds, and only from store.
     */
    private long lastCleanup = System.currentTimeMillis();

    // interval for the cleanup of unbound session references
    private static final long CHECK_TIMEOUT = 30 * 1000;

    /**
     * Used only when no session is given. It is not synchronized and is emptied only by clear().
     */
    private HashMap<Object, UploadData> localCache = new HashMap<>();

    private int size = 1024 * 1024;

    @Override
    public void clear() {
        // remove all old references from the session
        cleanSessions( true );

        // clear the uploaded data
        localCache.clear();
    }

    /**
     * @param clearAll true to remove the data from all sessions, false to remove only released sessions
     */
    private void cleanSessions( boolean clearAll ) {
        synchronized( sessionReferences ) {
            // toRemove stays null when clearAll is true, and it is only touched on the
            // non-clearAll path.
            List<WeakReference<AttributeHolder>> toRemove = clearAll ? null : new ArrayList<>();
            for( WeakReference<AttributeHolder> ref : sessionReferences ) {
                AttributeHolder holder = ref.get();
                if( holder != null ) {
                    if( clearAll ) {
                        holder.removeAttribute( SESSION_KEY );
                    }
                } else if( !clearAll ) {
                    // Dead references are collected first and removed after the loop, so the set
                    // is not modified while it is being iterated.
                    toRemove.add( ref );
                }
            }
            if (clearAll) {
                sessionReferences.clear();
            } else {
                for( WeakReference<AttributeHolder> weakReference : toRemove ) {
                    sessionReferences.remove( weakReference );
                }
            }
        }
    }

    @Override
    public UploadData load( Object localKey, AttributeHolder si ) {
        // for servlet environments a session is available.
        UploadData data;
        if( si != null ) {
            // With a session, only the session attribute counts and localKey is ignored.
            data = (UploadData)si.getAttribute( SESSION_KEY );
        } else {
            data = localCache.get( localKey );
        }
        if( data != null ) {
            return data;
        }
        return null;
    }

    @Override
    public void store( UploadData data, Object localKey, AttributeHolder si ) throws IOException {
        // clean old unbound sessions
        if( System.currentTimeMillis() - lastCleanup > CHECK_TIMEOUT ) {
            cleanSessions( false );
            lastCleanup = System.currentTimeMillis();
        }

        if( si != null ) {
            if( data != null ) {
                // for servlet environments a session is available.
                si.setAttribute( SESSION_KEY, data );

                // store a weak reference to the session for later cleanups
                synchronized( sessionReferences ) {
                    // check if the session is already registered as cleanup, every session needs a single reference
                    for( WeakReference<AttributeHolder> weakReference : sessionReferences ) {
                        // Sessions are compared by identity. One that is already registered gets
                        // its attribute updated but no second reference.
                        if( weakReference.get() == si ) {
                            return;
                        }
                    }
                    // add a new session for cleanup
                    sessionReferences.add( new WeakReference<>( si ) );
                }
            } else {
                // Storing null removes the upload and unregisters the session. The return right
                // after the remove avoids further iteration over the modified set.
                si.removeAttribute( SESSION_KEY );

                synchronized( sessionReferences ) {
                    for( WeakReference<AttributeHolder> weakReference : sessionReferences ) {
                        if( weakReference.get() == si ) {
                            sessionReferences.remove( weakReference );
                            return;
                        }
                    }
                }
            }
        } else {
            // Without a session, a null data value is stored under the key rather than removing
            // it.
            localCache.put( localKey, data );
        }
    }

    @Override
    public int getMaxSize() {
        return size;
    }

    @Override
    public void setMaxSize( int maxSize ) {
        this.size = maxSize;
    }

}
