package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class registers DataPage writers.
 * Allows to add, close and remove writers while their work.
 *
 */
public abstract class CacheRegistry implements Runnable {

    /**
     * One buffer shared by every registry. All writers push to it, and findCached searches it
     * first.
     */
    final static CacheHandle bufferPool = new CacheHandle();

    private Thread thread;

    /**
     * Every constructed registry adds itself here. The list is synchronized per call, but index
     * loops over it are not atomic.
     */
    static final List<CacheRegistry> writers = Collections.synchronizedList( new ArrayList<CacheRegistry>() );

    CacheRegistry() {
        writers.add( this );
    }

    abstract String getThreadName();

    /**
     * The thread is created only once. A second call reaches Thread.start again, which throws
     * IllegalThreadStateException. The thread is a daemon so it never keeps the JVM alive.
     */
    public synchronized void start() {
        if( this.thread == null ) {
            this.thread = new Thread( this, getThreadName() );
            this.thread.setPriority( Thread.NORM_PRIORITY );

            this.thread.setDaemon( true );
        }
        this.thread.start();
    }

    /**
     * Runs up to 1000 rounds. Each round interrupts all threads, then waits up to 10 ms per live
     * thread. Writers whose thread ended, or never started, are removed. If the calling thread is
     * interrupted, the method returns without clearing the list.
     */
    static void destroyAll() {
        for( int level = 0; level < 1000; level++ ) {
            for( int i = 0; i < writers.size(); i++ ) {
                Thread thread = writers.get( i ).thread;

                if( thread != null ) {
                    thread.interrupt();
                }
            }

            for( int i = 0; i < writers.size(); i++ ) {
                try {
                    CacheRegistry writer = writers.get( i );
                    Thread thread = writer.thread;

                    if( thread != null ) {
                        thread.interrupt();
                        thread.join( 10 );

                        if( !thread.isAlive() ) {
                            writers.remove( writer );
                        }
                    }
                    else
                        writers.remove( writer );
                }
                catch( InterruptedException e ) {
                    BaseUtils.error( e );
                    return;
                }
            }

        }

        // The list is cleared even when threads are still alive.
        if( ( writers.size() > 0 ) && BaseUtils.isError() ) {
            BaseUtils.error( "[Cache] Not all writers can be destroy. " + writers.size() );
        }

        writers.clear();
    }

    /**
     * May block while the shared buffer is full. Null data or entry throws NullPointerException
     * before anything is queued.
     */
    void write( CacheEntry cacheEntry, byte[] cache, int bufferPageIdx, int bufferPage ) throws NullPointerException {
        //Push the page into the shared static buffer.
        bufferPool.push( cacheEntry, cache, bufferPageIdx, bufferPage );
    }

    /**
     * Read the data of the given page.
     */
    abstract byte[] readPage( ReportCacheKey key, int page );

    /**
     * get the cache entry for the given key.
     */
    abstract CacheEntry loadEntry( ReportCacheKey key ) throws ReportException;

    /**
     * search for a cached entry with the given key and a valid page buffer entry.
     */
    CacheEntry findCached( ReportCacheKey key ) {
        //First look in the static buffer for a fresh handle that is waiting to be written.
        final CacheEntry cacheEntry = bufferPool.findEntry( key );

        // Each caller gets a new lease on the entry.
        if( cacheEntry != null ) {
            cacheEntry.setLease( new CacheEntryLease( cacheEntry, false ) );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[Writer]CacheEntry from WriterBuffer: rp:" + cacheEntry.requestedPage ); //$NON-NLS-1$
            }
            return cacheEntry;
        }

        // Second, ask each writer for the page it is currently processing. State -2 marks a
        // discarded page.
        for( int i = 0; i < writers.size(); i++ ) {
            final CacheHandle.CacheHandleListener c = writers.get( i ).getBufferedPage();

            if( c != null && c.getState() != -2 && c.getEntry().getKey().equals( key ) ) {
                final CacheEntry returnEntry = c.getEntry();
                returnEntry.setLease( new CacheEntryLease( returnEntry, false ) );
                return returnEntry;
            }
        }

        return null;
    }

    /**
     * Convert the string to a byte array with two bytes for each character (low byte first).
     * 
     * @param str
     *            String
     * @return byte[]
     */
    static byte[] stringToBytes( String str ) {
        // Low byte first: "A" (0x0041) becomes {0x41, 0x00}. The output is always twice the string
        // length.
        int strlen = str.length();
        byte[] data = new byte[strlen * 2];

        for( int i = 0; i < strlen; i++ ) {
            char c = str.charAt( i );
            data[i * 2] = (byte)c;
            data[i * 2 + 1] = (byte)( c >> 8 );
        }
        return data;
    }

    /**
     * Transform byte array back to a String
     * 
     * @param data
     *            byte[] with two bytes for each character
     * @return String
     */
    static String bytesToString( byte[] data ) {
        // A null array gives an empty string. An odd last byte is ignored.
        if( data == null ) {
            return "";
        }
        char[] buf = new char[data.length / 2];
        for( int i = 0; i < buf.length; i++ ) {
            buf[i] = (char)( ( data[i * 2] & 0xFF ) + ( ( data[i * 2 + 1] & 0xFF ) << 8 ) );
        }
        return new String( buf );
    }

    abstract CacheHandle.CacheHandleListener getBufferedPage();

}
