/*
 * Drains the shared page buffer on a background thread, writing each page to a per-report cache
 * file on disk and keeping the report's record in the index file up to date. The run loop takes
 * one buffer entry at a time, under the BUFFER lock, until the buffer hands back null. Page 0 is
 * written last for its report: the writer first waits until no other writer is busy with a nonzero
 * page of the same key, and only then marks the entry finished in the store. getPage and
 * restoreCacheEntry read data back, in order, from the buffer, from pages other writers hold in
 * flight, and from disk.
 */
package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Tread zum schreiben und lesen von ganzen Seiten. Ist fuer die performance gedacht, dadurch
 * wird das Interface nach aussen nicht beruehrt.
 * 
 */
class HDWriter extends Writer implements Runnable {

    /**
     * Only the writer is allowed to write on disk, so only the writer needs the cache.
     */
    private final HDCache                 cache;

    /**
     * Buffer entry this writer is handling now; null while idle, so getPage of any writer can see
     * in-flight pages through getEntry.
     */
    private WriterBuffer.BufferEntry      entry;

    /**
     * Page number of the current entry; 0 is the final page that completes the report, and any
     * other value is written as an ordinary page file.
     */
    private int                           pageIndex;

    /**
     * State of the current buffer entry: -2 marks a status element with no page to write, and -1
     * marks an error entry that must carry exception data.
     */
    private int                           state          = -2;

    private byte[]                        data           = null;

    /**
     * Der cacheentry, der gerade geschrieben wird.
     */
    private volatile CacheEntry           currentEntry;

    /**
     * Shared by all writer threads; each run call takes the next number for its log id.
     */
    private static int                    writerLogIdCounter;

    public HDWriter( HDCache cache ) {
        this.cache = cache;
    }

    /**
     * @see com.inet.report.cache.Writer#getThreadName()
     */
    @Override
    String getThreadName() {
        return "HD Writer";
    }

    public void run() {
        LogID.setID( "HDWr", ++writerLogIdCounter );
        ReportCacheKey currentKey = null;
        while( true ) {
            try {
                // All per-entry fields are reset before blocking, so other writers never see a
                // stale entry from the previous round.
                state = -2;
                currentEntry = null;
                entry = null;
                synchronized( BUFFER ) {
                    entry = BUFFER.getPage();
                }
                // A null entry from the buffer ends the thread.
                if( entry == null ) {
                    break;
                }
                data = entry.getData();
                state = entry.getState();
                currentEntry = entry.getCacheEntry();
                pageIndex = entry.getIndex();
                currentKey = currentEntry.getKey();
                // Error entries with missing or empty data are thrown here and handled by the
                // outer catch like any failed write.
                if( state == -1 ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[HDWriter] error message start" );
                    }

                    if( data == null ) {
                        throw new NullPointerException( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }

                    if( data.length == 0 ) {
                        throw new Exception( "Exceptionhandling in HDWriter got no Exception-information\n" );
                    }
                }

                try {
                    // The counter is raised before any work and lowered in the finally block, even
                    // for status elements, and waiters on deleteSemaphore are notified each time
                    // it drops.
                    synchronized( HDCache.deleteSemaphore ) {
                        HDCache.writerCount++;
                    }
                    //in prinzip ist dieses element kein pager sondern ein statuselement
                    if( state == -2 ) {
                        continue;
                    }

                    // An index record is appended only if none exists yet for the key, checked and
                    // written under the index file semaphore so two writers cannot both append
                    // one.
                    if( pageIndex == -1 || pageIndex == 1 || currentEntry.DBid < 0 ) {
                        synchronized( HDUtils.getIndexFileSemaphore( currentKey ) ) {
                            if( cache.getInformationFromIndexFile( currentKey ) == null ) {
                                cache.sharedLock( currentKey );
                                HDUtils.appendIndexInformation( currentEntry );
                                cache.sharedUnlock( currentKey );
                            }
                        }
                    }
                    // Any nonzero index, including -1, is stored as cache<DBid>_<index>.dat in the
                    // report directory; e.g. DBid 7, page 3 gives cache7_3.dat.
                    if( pageIndex != 0 ) {
                        File cacheFile = new File( HDUtils.getReportDir( currentKey ) + "/cache" + currentEntry.DBid
                                + '_' + pageIndex + ".dat" );
                        cacheFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream( cacheFile );
                        fos.write( data );
                        fos.flush();
                        fos.close();
                        cacheFile = null;
                        fos = null;

                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[HDWriter]: " + currentEntry.DBid + '_' + pageIndex + " rp:"
                                    + currentEntry.renderedPages + " rf:" + currentEntry.renderedFonts );
                        }
                        updateIndexFile( currentEntry, currentEntry.getState(), currentEntry.renderedPages,
                                currentEntry.renderedFonts );
                    }

                    // Page 0 is written only when it has data.
                    if( pageIndex == 0 && data != null ) {
                        File cacheFile = new File( HDUtils.getReportDir( currentKey ) + "/cache" + currentEntry.DBid
                                + '_' + pageIndex + ".dat" );
                        cacheFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream( cacheFile );
                        if( data == null ) {
                            fos.write( new byte[0] );
                        } else {
                            fos.write( data );
                        }
                        fos.flush();
                        fos.close();
                        cacheFile = null;
                        fos = null;

                        // wait until the other writers have finished their pages of the same report
                        HDWriter wtmp;
                        CacheEntry entrytmp;
                        int i;
                        int pageTmp;
                        // Polls every 10 ms while another writer holds a nonzero page of the same
                        // key, so the report is marked finished only after all its other pages are
                        // on disk.
                        for( i = 0; i < writers.size(); ++i ) {
                            wtmp = (HDWriter)writers.get( i );
                            entrytmp = wtmp.currentEntry;
                            pageTmp = wtmp.pageIndex;
                            while( ( wtmp != this ) && ( entrytmp != null ) && entrytmp.getKey().equals( currentKey )
                                    && pageTmp != 0 ) {
                                try {
                                    Thread.sleep( 10 );
                                } catch( InterruptedException e ) {
                                    // On interruption the writer releases the shared lock and
                                    // leaves run, ending the thread.
                                    cache.sharedUnlock( currentKey );
                                    return;
                                }
                                entrytmp = wtmp.currentEntry;
                                pageTmp = wtmp.pageIndex;
                            }
                        }

                        // update index
                        updateIndexFile( currentEntry, currentEntry.getState(), 0, 0 );
                        // Passing 0 for pages and fonts leaves the counts already stored in the
                        // index record unchanged.
                        currentEntry.isFinishWrittenToStore = true;
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[HDWriter] Finish written to store  id:" + currentEntry.DBid );
                        }
                    }
                } finally {
                    synchronized( HDCache.deleteSemaphore ) {
                        HDCache.writerCount--;
                        HDCache.deleteSemaphore.notifyAll();
                    }
                }

            } catch( Throwable ex ) {
                try {
                    // Releases the shared lock and marks the entry finished even though writing
                    // failed; a null currentEntry only raises a second, ignored exception.
                    cache.sharedUnlock( currentKey );
                    BaseUtils.printStackTrace( ex );
                } catch( Throwable ex2 ) {
                    // ignore
                }
                try {
                    currentEntry.isFinishWrittenToStore = true;
                } catch( Throwable ex2 ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Update die wichtigen aenderbaren daten im indeflat mit der id des cachentries
     * 
     * @param entry entry
     * @param state state
     * @param rp rp
     * @param rf rf
     */
    private synchronized void updateIndexFile( CacheEntry entry, int state, int rp, int rf ) {
        // Rewrites the mutable fields of this entry's record in place; the shared lock is taken
        // before the index file semaphore, the same order run uses.
        ReportCacheKey key = entry.getKey();
        File file = HDUtils.getIndexFile( key );
        try {
            cache.sharedLock( key );
            synchronized( HDUtils.getIndexFileSemaphore( key ) ) {
                RandomAccessFile ra = new RandomAccessFile( file, "rw" );
                // Records are scanned one by one from the start of the file, and only the first
                // record whose id matches DBid is changed.
                while( ra.getFilePointer() < ra.length() ) {
                    int size = ra.readInt();
                    // The size field counts its own 8 bytes of size and id, so a 40-byte record is
                    // passed over by skipping 32 bytes.
                    if( ra.readInt() != entry.DBid ) {
                        ra.skipBytes( size - 8 );
                        continue;
                    }
                    // The access time is overwritten with the current time.
                    ra.writeLong( System.currentTimeMillis() );
                    // Reads past one boolean so the flag stored there is left as it is.
                    ra.readBoolean();
                    ra.writeInt( state );
                    // A count of 0 means keep the stored value: the int is read to move past it
                    // instead of being written.
                    if( rp == 0 ) {
                        ra.readInt();
                    } else {
                        ra.writeInt( rp );
                    }
                    if( rf == 0 ) {
                        ra.readInt();
                    } else {
                        ra.writeInt( rf );
                    }
                    ra.writeInt( entry.pagesSize );
                    // Reads past a long so it keeps its stored value, then the following int is
                    // always set to 0.
                    ra.readLong();
                    // verbrauchte pages: immer 0
                    ra.writeInt( 0 );
                    break;
                }
                ra.close();
                ra = null;
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Error in HDWriter.updateIndexFile()" );
            }
            BaseUtils.printStackTrace( e );
        } finally {
            cache.sharedUnlock( key );
        }
    }

    /** {@inheritDoc} */
    @Override
    final byte[] getPage( ReportCacheKey key, int page ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter] enter getPage: " + page );
        }
        // The queued buffer is searched first, then the entries that writers have taken but may
        // not have saved yet, so a page is found during every stage of writing.
        synchronized( Writer.BUFFER ) {
            byte[] data = BUFFER.searchPageData( key, page );
            if( data != null ) {
                return data;
            }
            for( int i = 0; i < writers.size(); i++ ) {
                WriterBuffer.BufferEntry writerEntry = writers.get( i ).getEntry();
                if( writerEntry == null ) {
                    continue;
                }
                if( writerEntry.getIndex() == page && writerEntry.getCacheEntry().getKey().equals( key ) ) {
                    return writerEntry.getData();
                }
            }
        }
        // Without a cache entry, or with DBid 0, there is no file name to look for, so null is
        // returned.
        CacheEntry entry = cache.getCacheEntry( key );
        if( entry == null || entry.DBid == 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDWriter] entry: " + entry );
            }
            return null;
        }
        // Builds the same file name run writes to; a missing file or a read error also returns
        // null.
        File cacheFile = new File( HDUtils.getReportDir( key ) + "/cache" + entry.DBid + '_' + page + ".dat" );
        if( cacheFile.exists() ) {
            try {
                FileInputStream inpStr = new FileInputStream( cacheFile );
                byte[] rv = IOFunctions.readBytes( inpStr );
                inpStr.close();
                inpStr = null;
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[HDWriter] load page from store. page: " + page + "  data size: " + rv.length );
                }
                return rv;
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        } else {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDWriter] cache file does not exists: " + cacheFile );
            }
        }
        return null;
    }

    /**
     * Load the information of the report from the writer buffer or, if not there, from the index file.
     */
    @Override
    CacheEntry restoreCacheEntry( ReportCacheKey key ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter]lookup for CacheEntry in store" );
        }

        // An entry still waiting in the buffer is more current than the index file, so it wins.
        CacheEntry entry = getCacheEntryFromBuffer( key );
        if( entry != null ) {
            return entry;
        }

        HDCache.IndexFileInformation indexFileInfo = cache.getInformationFromIndexFile( key );
        if( indexFileInfo != null ) {
            entry = new CacheEntry( key );
            entry.DBid = indexFileInfo.id;
            entry.setState( indexFileInfo.finished );
            entry.isFinishWrittenToStore = true;
            // A locked flag counts only if the record was touched after this cache started, so
            // locks left over from an earlier start are dropped.
            entry.locked = indexFileInfo.locked && cache.getCacheStartTime() < indexFileInfo.time;
            entry.pagesSize = indexFileInfo.totalPageSize;
            entry.renderedPages = indexFileInfo.pageCount;
            entry.renderedFonts = indexFileInfo.fontCount;
            entry.setEngine( null );
            entry.setLastAccessTime( indexFileInfo.time );
            // The engine stays null; pages are read back from disk through getPage.
            entry.setPageData( new CachePagesList( entry, false ) );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[HDWriter]CacheEntry from store: rp:" + entry.renderedPages + "  State:"
                        + entry.getState() );
            }
        }
        if( entry == null && BaseUtils.isDebug() ) {
            BaseUtils.debug( "[HDWriter]no cache entry found in store" );
        }
        return entry;
    }

    @Override
    WriterBuffer.BufferEntry getEntry() {
        // Returns the entry this writer is working on, or null between entries.
        return entry;
    }

}
