package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * This is the disk cache writer
 */
class HdWriter extends AbstractCache implements Runnable {

    /**
     * Each writer thread belongs to one disk cache and works on the shared static write queue.
     */
    private final HDCache hdCache;

    /**
     * Only used to number the writer threads for logging.
     */
    private static int writerCount = 0;

    private AccessQueue.PendingWrite queuedItem;

    private int itemIndex;

    // the type of this file
    private int state = -2;

    // the real data to be written
    // the message for error cases
    private byte[] data = null;

    // the cacheEntry
    private CacheEntry currentEntry;

    /**
     * Instances are only returned by the cache.
     */
    public HdWriter( HDCache hdCache ) {
        this.hdCache = hdCache;
    }

    @Override
    String getThreadName() {
        return "HD Writer";
    }

    @Override
    public void run() {
        // Increments without synchronization, so two threads starting together may log the same
        // number.
        com.inet.report.logging.LogThreads.register( "HDWr", ++writerCount );
        ReportCacheKey key = null;
        // reads the queued data and writes it to disk
        while( true ) {
            try {
                // A null item ends the thread; any other item is handled and the loop waits for
                // the next one.
                currentEntry = null;
                queuedItem = writeQueue.takeNext();

                if( queuedItem == null ) {
                    break;
                }

                data = queuedItem.getData();
                // the type of the queued data
                state = queuedItem.getState();
                // the cacheEntry which is under construction.
                currentEntry = queuedItem.getEntry();
                // the index under which the data must be stored
                itemIndex = queuedItem.getIndex();
                key = currentEntry.getCacheKey();

                // State -1 is an error report: no page file is written and a stored copy with a
                // non-zero dbId is removed.
                if( state == -1 ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDWriter] error message start" );
                    }
                    // the error state requires error data
                    if( data == null ) {
                        throw new java.lang.NullPointerException( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }
                    // An empty array counts as missing error information, like null.
                    if( data.length == 0 ) {
                        throw new java.lang.Exception( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }

                    if( currentEntry.dbId != 0 ) {
                        hdCache.removeEntry( currentEntry, true );
                    }

                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDWriter] error message end" );
                    }
                    continue;
                }

                /**
                 * count this writer as active so that the cached report is not
                 * deleted while it is written
                 */
                try {
                    synchronized( HDCache.deleteLock ) {
                        // Counted before writing so that a cleanup waiting on deleteLock does not
                        // delete a report while its files are being written.
                        HDCache.deleteWaiters++;
                    }
                    // The continue still runs the finally block, so the counter always goes back
                    // down.
                    if( state == -2 ) {
                        // nothing to write for this item
                        continue;
                    } else {
                        /*
                         * ensure that the index-Entry is created as a first step
                         * in the writing of the file.
                         *
                         * note: the 'creation' of the index-Entry is synchronized
                         * in order that only one writeThread will generate the
                         * entry.
                         */
                        if( itemIndex == -1 || itemIndex == 1 ) {
                            synchronized( hdCache.getIndexLock( key ) ) {
                                if( hdCache.findIndexEntry( key ) == null ) {
                                    hdCache.lockEntry( key );
                                    // generate a new entry in the indexfile
                                    File indexFile = hdCache.getIndexFile( key );
                                    // make sure file exists
                                    indexFile.getParentFile().mkdirs();
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( "[HDWriter]: " + "indexFile: " + indexFile.getAbsolutePath()
                                                + " will be created" );
                                    }
                                    // Opened for appending so that records of other reports in the
                                    // same index file are kept.
                                    FileOutputStream fos = new FileOutputStream( indexFile.getAbsolutePath(), true );
                                    DataOutputStream dout = new DataOutputStream( fos );
                                    ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
                                    DataOutputStream dt = new DataOutputStream( bytes_out );
                                    int size = 0;
                                    // Record layout: dbId, time, stale, state, three counts, vgen,
                                    // schedule and three length-prefixed strings; updateIndexFile
                                    // reads fields in this order.
                                    dt.writeInt( currentEntry.dbId ); // dbId
                                    dt.writeLong( System.currentTimeMillis() ); // set the current time as timestamp
                                    dt.writeBoolean( currentEntry.stale ); // cacheproperty
                                    dt.writeInt( currentEntry.getState() ); // state
                                    // The counts start at zero and updateIndexFile fills them in
                                    // as pages and fonts are written.
                                    dt.writeInt( 0 ); // pagecount
                                    dt.writeInt( 0 ); // total pagecount
                                    dt.writeInt( 0 ); // file
                                    dt.writeLong( key.getVGen() ); // vgen
                                    dt.writeInt( currentEntry.schedule ); // schedule
                                    byte[] temp = encodeString( key.getFormat() );
                                    size = temp.length;
                                    dt.writeInt( size );
                                    dt.write( temp );
                                    temp = encodeString( key.getReport() );
                                    size = temp.length;
                                    dt.writeInt( size );
                                    dt.write( temp );
                                    temp = null;
                                    temp = encodeString( key.getParameter() );
                                    size = temp.length;
                                    dt.writeInt( size );
                                    dt.write( temp );

                                    // The length prefix counts itself, so readers skip itemLength
                                    // - 8 bytes after reading the length and the dbId.
                                    int length = 4 + dt.size();
                                    dout.writeInt( length );
                                    dout.write( bytes_out.toByteArray() );
                                    dout.flush();
                                    fos.flush();
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( "created indexFile" );
                                    }
                                    dt.close();
                                    bytes_out.close();
                                    dout.close();
                                    fos.close();
                                    // remove the lock on this report
                                    hdCache.unlockEntry( key );
                                }
                            }
                        }

                        // write the page; page 0 is written separately below
                        if( itemIndex != 0 ) {
                            // Files are named cache<dbId>_<index>.dat; fonts have negative
                            // indexes, for example font slot -2 gives cache7_-2.dat for dbId 7.
                            File pageFile = new File( hdCache.getCacheDirectory( key ) + "/cache" + currentEntry.dbId + '_'
                                    + itemIndex + ".dat" );
                            // make sure file exists
                            pageFile.getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream( pageFile );
                            fos.write( data );
                            fos.flush();
                            fos.close();
                            pageFile = null;
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[HDWriter]: " + currentEntry.dbId + '_' + itemIndex + " rp:"
                                        + currentEntry.pageCount + " rf:" + currentEntry.fontCount );
                            }
                            // update the counts of the entry in the cache directly
                            CacheEntry cachedEntry = hdCache.findEntry( key );
                            if( cachedEntry != null ) {
                                // we may have yet deleted the key from the cache
                                if( cachedEntry.pageCount < itemIndex ) {
                                    cachedEntry.pageCount = itemIndex;
                                    currentEntry.pageCount = itemIndex;
                                }
                                if( cachedEntry.fontCount < -itemIndex ) {
                                    cachedEntry.fontCount = -itemIndex;
                                    currentEntry.fontCount = -itemIndex;
                                }
                            }
                            updateIndexFile( currentEntry, currentEntry.getState(), currentEntry.pageCount, currentEntry.fontCount );
                        }

                        /*
                         * write the groupTree always as the last entry, so that it is
                         * possible to identify an unfinished written report in the
                         * indexfile.
                         */

                        if( itemIndex == 0 ) {
                            File pageFile = new File( hdCache.getCacheDirectory( key ) + "/cache" + currentEntry.dbId + '_'
                                    + itemIndex + ".dat" );
                            // make sure file exists
                            pageFile.getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream( pageFile );
                            if( data == null ) {
                                fos.write( new byte[0] );
                            } else {
                                fos.write( data );
                            }
                            fos.flush();
                            fos.close();
                            pageFile = null;

                            // wait until all other writers have finished writing data of the same report
                            HdWriter hdWriter;
                            CacheEntry tmp;
                            // Waits until no other writer is working on the same key, so all pages
                            // and fonts are on disk before the report is marked done.
                            for( int i = 0; i < queuedItems.size(); i++ ) {
                                hdWriter = (HdWriter)queuedItems.get( i );
                                for( tmp = hdWriter.currentEntry; hdWriter != this && tmp != null
                                        && tmp.getCacheKey().equals( key ); tmp = hdWriter.currentEntry ) {
                                    try {
                                        Thread.sleep( 10 );
                                    } catch( InterruptedException ex ) {
                                        // stop writing immediately
                                        hdCache.unlockEntry( key );
                                        return;
                                    }
                                }
                            }
                            // now all font+pagebuffers are written and we can set state.
                            if( !currentEntry.isFinished() ) {
                                currentEntry.setState( 2 );
                            }
                            updateIndexFile( currentEntry, currentEntry.getState(), 0, 0 );

                            currentEntry.finished = true;
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[HDWriter] Finish written to store  id:" + currentEntry.dbId );
                            }
                            // ensure that the state of the report is set also in the cache
                            tmp = hdCache.findEntry( key );
                            if( tmp == null ) {
                                tmp = currentEntry;
                            }
                            // The cached entry may be a different instance; it takes the final
                            // counts only if it is not finished yet.
                            if( !tmp.isFinished() ) {
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "[HDWriter ]set Entry rp:" + currentEntry.pageCount + "  ps:"
                                            + currentEntry.size );
                                }
                                tmp.setState( 2 );
                                tmp.pageCount = currentEntry.pageCount;
                                tmp.fontCount = currentEntry.fontCount;
                                tmp.size = currentEntry.size;
                                tmp.finished = currentEntry.finished;
                            }
                        }
                        // Reset after each item so loadPage and the wait loop of other writers no
                        // longer see this entry as in progress.
                        state = -2;
                        currentEntry = null;
                        queuedItem = null; // release memory
                    }
                } finally {
                    synchronized( HDCache.deleteLock ) {
                        HDCache.deleteWaiters--;
                        HDCache.deleteLock.notifyAll();
                    }
                }
            } catch( Throwable th ) { // catch all handled errors
                try {
                    hdCache.unlockEntry( key ); //just to make sure
                    BaseUtils.printStackTrace( th );
                } catch( Throwable th2 ) {
                }
                try {
                    // Marked finished even after a failure, so waiters do not wait forever; key
                    // and currentEntry may be null here, which the inner catch blocks absorb.
                    currentEntry.finished = true;
                } catch( Throwable th2 ) {
                }
            }
        }
    }

    /*
     * countPages(...) returns the highest id found in the index file of the
     * given key plus one.
     */
    private int countPages( boolean countAnnotationPages, ReportCacheKey key ) {
        int maxId = 0;
        hdCache.lockEntry( key );
        synchronized( hdCache.getIndexLock( key ) ) {
            try {
                File indexFile = hdCache.getIndexFile( key );
                if( indexFile.exists() ) {
                    try {
                        RandomAccessFile raicf = new RandomAccessFile( indexFile, "r" );
                        while( raicf.getFilePointer() < raicf.length() ) {
                            int itemLength = raicf.readInt();
                            int dbId = raicf.readInt();
                            if( dbId > maxId ) {
                                maxId = dbId;
                            }
                            // 8 bytes, the length and dbId ints, have already been read from this
                            // record.
                            raicf.skipBytes( itemLength - 8 );
                        }
                        raicf.close();
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
            } finally {
                hdCache.unlockEntry( key );
            }
        }
        return maxId + 1;
    }

    /* Syncs the index file entry of the given cache entry. */
    void syncEntry( CacheEntry entry ) {
        if( (currentEntry != null) && (currentEntry.getCacheKey().equals( entry.getCacheKey() )) ) {
            // ensure the schedule of this entry is used for the cleanup
            currentEntry.schedule = entry.schedule;
        }
        updateIndexFile( entry, entry.getState(), 0, 0 );
    }

    //Updates the IndexFile
    private synchronized void updateIndexFile( CacheEntry entry, int entryState, int pCount, int fCount ) {
        ReportCacheKey key = entry.getCacheKey();
        File indexFile = hdCache.getIndexFile( key );
        try {
            hdCache.lockEntry( key );
            synchronized( hdCache.getIndexLock( key ) ) {
                RandomAccessFile raicf = new RandomAccessFile( indexFile, "rw" );
                while( raicf.getFilePointer() < raicf.length() ) {
                    int itemLength = raicf.readInt();
                    int i = raicf.readInt();
                    if( i == entry.dbId ) {
                        // Reads and writes follow the record layout written in run(): time, stale,
                        // state, the three counts, vgen, schedule.
                        raicf.writeLong( System.currentTimeMillis() ); //set update time
                        raicf.readBoolean(); //boolean stale
                        raicf.writeInt( entryState ); //int state
                        if( pCount == 0 ) {
                            pCount = raicf.readInt();
                        } else {
                            raicf.writeInt( pCount );
                        }
                        if( fCount == 0 ) {
                            fCount = raicf.readInt();
                        } else {
                            raicf.writeInt( fCount );
                        }
                        // This writes entry.size into the third count field, which lookupEntry
                        // reads back as the file count.
                        raicf.writeInt( entry.size );
                        raicf.readLong(); //long version
                        raicf.writeInt( entry.schedule );
                        // Only the first record with a matching dbId is changed; a missing record
                        // leaves the file unchanged.
                        break;
                    }
                    raicf.skipBytes( itemLength - 8 );
                }
                raicf.close();
                raicf = null;
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Error in HDWriter.updateIndexFile()" );
            }
            BaseUtils.printStackTrace( e );
        } finally {
            hdCache.unlockEntry( key );
        }
    }

    /**
     * Loads a page of the given key from the write queue, from a running
     * writer or from the disk store.
     */
    @Override
    final byte[] loadPage( ReportCacheKey key, int index ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter] enter getPage: " + index );
        }
        // Searched under the queue lock so that an item cannot move from the queue to a writer
        // unseen between the two checks.
        synchronized( AbstractCache.writeQueue ) {
            // first ceck if the searched data are yet in RAM as a "pendingWriteItem"
            byte[] cachedData = AbstractCache.writeQueue.findPage( key, index );
            if( cachedData != null ) {
                return cachedData;
            }

            // then check the items which are currently written by a writer
            for( int tmp = 0; tmp < AbstractCache.queuedItems.size(); tmp++ ) {
                AccessQueue.PendingWrite writeItem = AbstractCache.queuedItems.get( tmp ).getQueuedItem();
                if( writeItem != null && writeItem.getIndex() == index && writeItem.getEntry().getCacheKey().equals( key ) ) {
                    return writeItem.getData();

                }
            }
        }

        CacheEntry entry = hdCache.findEntry( key );
        // finally check also for a cached entry if not we wade the disk access
        if( entry == null || entry.dbId == 0 ) {
            // return null and the upper class handle the rest
            return null;
        }

        File file = new File( hdCache.getCacheDirectory( key ) + "/cache" + entry.dbId + '_' + index + ".dat" );
        if( file.exists() ) {
            try {
                FileInputStream fin = new FileInputStream( file );
                byte[] f = IOFunctions.readBytes( fin ); //returnValue
                fin.close();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDWriter] load page from store. page: " + index + "  data size: " + f.length );
                }
                return f;
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
                return null;
            }
        }
        return null;
    }

    /**
     * Returns an id that is not yet used in the index file of the given key.
     *
     * @return a new unique id for a write operation
     */
    @Override
    int allocateStoreId( ReportCacheKey key ) {
        // Ids come from scanning the index file, so two calls before either record is written can
        // return the same id.
        return countPages( CacheConfig.isCountPages(), key );
    }

    /**
     * Looks up the cache entry for the given key in the write queue and in
     * the index of the store.
     */
    @Override
    CacheEntry lookupEntry( ReportCacheKey key, boolean checkBaseKey ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter]lookup for CacheEntry in store" );
        }
        CacheEntry queuedEntry = findQueuedEntry( key );
        if( queuedEntry != null ) {
            return queuedEntry;
        }

        CacheEntry cacheEntry;

        HDCache.IndexEntry indexEntry = hdCache.findIndexEntry( key );
        // Falls back to the in-process key of a scheduled report when the final key has no record.
        if( checkBaseKey && indexEntry == null && !key.isRequestScheduleInProcessReport() ) {
            ReportCacheKey inProgressKey = key.create( true );
            indexEntry = hdCache.findIndexEntry( inProgressKey );
        }

        if( indexEntry != null ) {
            // an entry with the requested key was found, make a new
            // cacheEntry
            cacheEntry = new CacheEntry( key );
            cacheEntry.dbId = indexEntry.id;
            cacheEntry.setState( indexEntry.state );
            cacheEntry.finished = true;
            // Stale is kept only while the current time is before the stored time.
            cacheEntry.stale = indexEntry.stale && hdCache.currentTime() < indexEntry.time;
            // The fields are mapped one position apart from the record layout, so size comes from
            // pageCount, pageCount from pageTotal and fontCount from fileCount.
            cacheEntry.size = indexEntry.pageCount; // initially set data size
            cacheEntry.pageCount = indexEntry.pageTotal;
            cacheEntry.fontCount = indexEntry.fileCount;
            cacheEntry.schedule = indexEntry.schedule;
            cacheEntry.setEngine( null );
            cacheEntry.setTime( indexEntry.time );
            // placeholder pages, the content is loaded from the store on request
            EntryPageList pages = new EntryPageList( cacheEntry );
            // Placeholders only; each page is read from disk on first access through loadPage.
            for( int i = 1; i <= indexEntry.pageTotal; i++ ) {
                pages.addPage( Cache.NOT_IN_MEMORY );
            }
            for( int i = 1; i <= indexEntry.fileCount; i++ ) {
                pages.addFont( Cache.NOT_IN_MEMORY );
            }
            cacheEntry.setPageList( pages );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDWriter]CacheEntry from store: rp:" + cacheEntry.pageCount + "  State:" + cacheEntry.getState() );
            }
            return cacheEntry;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter]no cache entry found in store" );
        }
        return null;
    }

    /**
     * Returns the item which is currently written by this HdWriter.
     */
    @Override
    AccessQueue.PendingWrite getQueuedItem() {
        return queuedItem;
    }
}
