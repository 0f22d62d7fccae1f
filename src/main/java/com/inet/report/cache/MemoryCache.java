package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Cache, der die erstellte Engine mit den gerenderten Daten im Speicher der jvm hält.
 */
class MemoryCache extends BaseCache {

    /**
     * cacheEntryTimer
     */
    private final TimeoutThread cacheEntryTimer;

    MemoryCache() {
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "[MemoryCache]init" );
        }
        // Any earlier timeout thread is stopped before the new one takes its place, so only one
        // runs.
        BaseUtils.stopThread( timeOutThread );
        timeOutThread = cacheEntryTimer = new TimeoutThread();
        timeOutThread.setDaemon( true );
        timeOutThread.start();
    }

    /**
     * @param key key
     */
    @Override
    void setReportTime( ReportCacheKey key ) {
        CacheEntry r;
        r = getCacheEntry( key );
        if( r != null ) {
            r.updateAccessTime();
        }
    }

    /**
     * @see com.inet.report.cache.BaseCache#getPageAndWait(com.inet.report.cache.ReportCacheKey, int, int)
     * @param key      key
     * @param pageNum  pageNum
     * @param pageSize pageSize
     * @return byte[]
     */
    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int pageNum, int pageSize )
            throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        // Reading the page data here while the semaphore is held keeps the weakly referenced pages
        // reachable until the base class can use them.
        synchronized( Cache.semaphore ) {
            CacheEntry r = getCacheEntry( key );
            if( r != null ) {
                //needed for not loosing the weak reference
                Object insure = r.getPageData();
                insure = null;
            }
        }
        return super.getPageAndWait( key, pageNum, pageSize );
    }

    /**
     * Der Report wird in den Cache hinzugefuegt.
     * Der Cache teilt den Report den aktuellen Gruppenbaum zu.
     * Die Records des Reports koennen gueltig sein, muessen es aber nicht!
     *
     * @param init        Report-Eigenschaften des geoeffneten Reportes
     * @param checker     der PropertiesChecker
     * @param f           f
     * @param connections connections
     * @return Key dazu
     * @throws ReportException wenn keine Datenbankverbindung aufgebaut werden konnte (kann auch bei Passwort-Expire oder
     * unbekanntem Login auftreten)
     */
    public ReportCacheKey getKey( Properties init, PropertiesChecker checker, EngineFactory f, Object connections )
            throws ReportException {
        ReportCacheKey key = null;
        try {
            key = createKey( init, checker, f, connections );
            Object semaphore = ReportCacheKey.getSemaphore( key );
            CacheEntry newEntry = null;
            try {
                // The per-key semaphore makes a second request for the same key wait, then find
                // the entry and reuse it instead of starting another engine.
                synchronized( semaphore ) {
                    if( !exists( key ) ) {
                        CacheEntry oldEntry = getCacheEntry( key );
                        if( oldEntry != null ) {
                            removeCacheEntry( key );
                        }
                        newEntry = startEngine( key, init, checker, f, connections );
                    }
                }
            } finally {
                // The semaphore is always cleared, even when startEngine throws.
                ReportCacheKey.clearSemaphore( key );
            }
            if( newEntry != null ) {
                // it is ok to stay outside the sync block
            } else {
                newEntry = getCacheEntry( key );
            }
            if( newEntry != null ) {
                // Adding the pages to the ring keeps a hard reference for a few timer ticks.
                cacheEntryTimer.add( newEntry.getPageData() );
            } else if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "CacheEntry is null in getKey()" );
            }
            return key;
        } catch( ReportException e ) {
            // On failure a half-built entry is removed before the exception is passed on; key may
            // be null if createKey threw.
            removeCacheEntry( key );
            throw e;
        }
    }

    @Override
    void setLocked( CacheEntry r, boolean locked ) {
        // nothing to do
    }

    /**
     * Setzt den Report auf 'locked' sodass durch das loeschen oder 'schlag ihn tot' Verfahren ein Report ausgelassen
     * wird.
     *
     * @param key key
     */
    @Override
    public void lock( ReportCacheKey key ) {
        CacheEntry r;
        synchronized( Cache.semaphore ) {
            r = getCacheEntry( key );
        }
        if( r != null ) {
            r.locked = true;
        }
        setReportTime( key );
    }

    /**
     * Entfernt zuvor gesetzte 'lock' Markierung.
     *
     * @param key key
     */
    @Override
    public void unlock( ReportCacheKey key ) {
        CacheEntry r;
        synchronized( Cache.semaphore ) {
            r = getCacheEntry( key );
        }
        if( r != null ) {
            r.locked = false;
        }
        setReportTime( key );
    }

    /**
     * Prueft ob zu einem Key ein Report existiert.
     *
     * @param key key
     * @return boolean
     */
    @Override
    public boolean exists( ReportCacheKey key ) {
        CacheEntry r;
        synchronized( Cache.semaphore ) {
            r = getCacheEntry( key );
        }
        if( r != null ) {
            cacheEntryTimer.add( r.getPageData() );
            // A missing page list means the weakly held pages were already collected, so the
            // report counts as not existing.
            return r.getPageData() != null;
        }
        return false;
    }

    /**
     * @return ReportCacheKey[]
     */
    public ReportCacheKey[] getReports() {
        //Hier Dont wrap inside synchronized Block. Iterator is synchronized!
        ObjectList keys = new ObjectList();
        Iterator it = enumKeys();
        while( it.hasNext() ) {
            keys.addElement( it.next() );
        }
        int size = keys.size();
        ReportCacheKey[] rv = new ReportCacheKey[size];
        for( int i = 0; i < size; i++ ) {
            rv[i] = (ReportCacheKey)keys.elementAt( i );
        }
        return rv;
    }

    /**
     * Loescht einen Report. Solange der Report gesperrt ist, wird gewartet.
     *
     * @param r      r
     * @param delete nicht verwendet
     */
    public void deleteReport( CacheEntry r, boolean delete ) {
        if( r != null ) {
            // Waits with no time limit while the entry stays locked; an interrupt does not end the
            // wait.
            while( r.locked ) { //wenn schon dann immer richtig :)) - nicht optimal 
                try {
                    Thread.sleep( 20 );
                } catch( InterruptedException e ) {
                    //ist ok
                }
            }
            ReportGenerator engine = r.getEngine();
            if( engine != null ) {
                engine.stop( "MemoryCache.deleteReport" );
                r.setEngine( null );
                try {
                    // Gives the stopped engine a second to end before the entry is removed.
                    Thread.sleep( 1000 );
                } catch( InterruptedException e ) {
                    //ignore
                }
            }
            removeCacheEntry( r.getKey() );
            // State 4 is set after the entry has left the cache.
            r.setState( 4 );
        }
    }

    /**
     * MemoryCache will never need this feature.
     *
     * @param key key
     * @throws ReportException ReportException
     */
    @Override
    void deleteReportFromStore( final String key ) throws ReportException {
    }

    /**
     * Thread, der abgelaufene Einträge aus dem Cache entfernt und die harten Referenzen auf die Seiten hält.
     */
    class TimeoutThread extends Thread {

        /**
         * Three buckets with a 5 s tick: a page list added here stays strongly reachable for about
         * 10 to 15 s after its last access.
         */
        RingVector list = new RingVector( 3 );

        TimeoutThread() {
            super( "MemoryCacheTimeoutThread" );
            setPriority( Thread.NORM_PRIORITY );
        }

        void add( CachePagesList pages ) {
            list.add( pages );
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            LogID.setID( "MeTime" );
            while( true ) {
                try {
                    sleep( 5000 );
                } catch( InterruptedException e ) {
                    break;
                }
                list.nextVector();
                Iterator it = enumKeys();
                while( it.hasNext() ) {
                    ReportCacheKey key = (ReportCacheKey)it.next();
                    CacheEntry r = getCacheEntry( key );
                    if( CacheUtils.getEnginePoolTimeout() > 0 && r != null && r.isExpired( CacheUtils.getEnginePoolTimeout() ) ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "EngineCacheTimeout expired for " + key );
                        }
                        deleteReport( r, false );
                    }
                }
            }
        }

        class RingVector {

            /**
             * Wenn keine referenz mehr existiert, wir die page automatisch gelöscht.
             */
            private final Vector[] vecList;

            /**
             * Aktueller index auf die hash.
             */
            private int            currentIdx;

            public RingVector( int count ) {
                // count is forced to at least 1 so the ring always has a bucket.
                if( count < 1 ) {
                    count = 1;
                }
                vecList = new Vector[count];
                for( int i = 0; i < vecList.length; i++ ) {
                    vecList[i] = new Vector();
                }
            }

            synchronized void nextVector() {
                int newidx;
                if( currentIdx == vecList.length - 1 ) {
                    newidx = 0;
                } else {
                    newidx = currentIdx + 1;
                }
                Vector v = vecList[newidx];

                if( BaseUtils.isDebug() && v.size() > 0 ) {
                    BaseUtils.debug( "Clean hard references: " + v.size() );
                }
                // Clearing the oldest bucket drops its hard references, so those pages are left
                // only to their weak references.
                v.clear();
                currentIdx = newidx;
            }

            /**
             * Fügt einen Eintrag zum aktuellen Vektor hinzu.
             * 
             * @param entry entry
             */
            synchronized void add( CachePagesList entry ) {
                vecList[currentIdx].add( entry );
            }
        }
    }

    @Override
    boolean isValid() {
        return true;
    }

}
