package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basisklasse f\u00fcr Writer, die die Seiten asynchron in einem Cache-Medium abspeichern.
 *
 */
public abstract class Writer implements Runnable {

    
    
    /**
     * One buffer is shared by all Writer instances; every page passes through it.
     */
    final static WriterBuffer BUFFER = new WriterBuffer();
    
    final static int PAGE_OK = 0;

    /**
     * Status values stored with a buffered page; entries with PAGE_INVALID are skipped by reads
     * and searches.
     */
    final static int PAGE_ERRORMSG = -1;

    final static int PAGE_INVALID = -2;
    
    private Thread thread;
    
    
    /**
     * Every Writer constructed is registered here until interruptAllWriter removes it; the list is
     * synchronized because construction and shutdown can run on different threads.
     */
    static final List<Writer> writers = Collections.synchronizedList( new ArrayList<Writer>() );
         
    Writer() {
          writers.add( this );
    }
    
    abstract String getThreadName();
    /**
     * Startet den Writer
     */
    public synchronized void start() {
        // The thread is created only once; a second start call starts the same Thread again, which
        // Thread.start rejects with IllegalThreadStateException.
        if( thread == null ) {
            thread = new Thread( this, getThreadName() );
            thread.setPriority(Thread.NORM_PRIORITY);
            // Daemon, so a writer still waiting on the buffer does not keep the JVM alive.
            thread.setDaemon(true);
        }
        thread.start();
    }
    
    static void interruptAllWriter() {
        // Up to 1000 rounds of interrupting plus a 10 ms join per writer; a writer leaves the list
        // only once its thread has ended.
        for( int closeLoops = 0; closeLoops < 1000; closeLoops++ ) { 
            // senden neuer interrupts
            for( int i=0; i<writers.size(); i++ ) {
                Thread t = writers.get( i ).thread;
                if( t != null ) {
                    t.interrupt();
                }
            }
            // Warten bis die Thread beendet wurden.
            for( int i=0; i<writers.size(); i++ ) {
                try {
                    Writer writer = writers.get( i );
                    Thread t =writer.thread;
                    if( t != null ) {
                        t.interrupt();
                        t.join(10);
                        if( !t.isAlive() ) {
                            writers.remove(writer);
                        }
                    }
                    else {
                        writers.remove(writer);
                    }

                } catch ( InterruptedException ie ) {
                    // If the calling thread itself is interrupted, shutdown stops here and the
                    // list is not cleared.
                    BaseUtils.error( ie );
                    return;
                }
            }
        }
        if( writers.size() > 0 ) {
            if( BaseUtils.isError() )
                BaseUtils.error( "[Cache] Not all writers can be destroy. "+writers.size());
        }
        // Threads that survived all rounds are forgotten, not stopped.
        writers.clear();        
    }
   
    /**
     * Liefert den n\u00e4chsthohen Eintrag in den Puffer
     * @return Entry
     */
    abstract WriterBuffer.BufferEntry getEntry();
    
    
    
    
     /**
     * Saves a byte[] to a page
     * @param entry CacheEntry
     * @param data byte[]
     * @param page int
     * @param errorStatus int
     */
    void addPage( CacheEntry entry, byte[] data, int page, int errorStatus) throws NullPointerException {
        // Blocks while the shared buffer is full.
        BUFFER.addPage( entry, data, page, errorStatus);
    }

    /**
     * Retrieves a page from buffer or the cache medium
     * @param key ReportCacheKey
     * @param page int
     * @return byte[]
     */
    abstract byte[] getPage(ReportCacheKey key, int page);
    
    /**
     * This method loads a CacheEntry from the cachemedium
     * @param key
     * @return the restored CacheEntry
     * @throws ReportException
     */
    abstract CacheEntry restoreCacheEntry (ReportCacheKey key) throws ReportException;
    
    /**
     * This method retrievs the CacheEntry from the cachebuffer asynchronious written to disk
     * Is needed if  no other page was written to disk and so no cacheentry is on disk
     * @param key
     * @return the CacheEntry or null if no page of it was found
     */
    CacheEntry getCacheEntryFromBuffer(ReportCacheKey key) {
        
        //check if any of the pages to write is a page of the cacheentry
        CacheEntry ce = BUFFER.searchCacheEntry(key);
        if (ce != null) {
            // The entry was found only as a buffered page, so its page list is rebuilt before
            // returning it.
            ce.setPageData(new CachePagesList(ce, false));
            if(  BaseUtils.isDebug() )
               BaseUtils.debug("[Writer]CacheEntry from WriterBuffer: rp:"+ce.renderedPages);
            return ce;
        }
        //check if a writer is writing the cachentry
        for (int i=0; i < writers.size(); i++) {
            WriterBuffer.BufferEntry e = writers.get(i).getEntry();
            // Covers a page already taken from the buffer by a writer but not yet stored on the
            // medium.
            if (e == null || e.getState() == Writer.PAGE_INVALID) {
                continue;
            }
            CacheEntry c = e.getCacheEntry();
            if (c.getKey().equals(key)) {
                ce = c;
                ce.setPageData(new CachePagesList(ce, false));
                return ce;
            }
        }
        
        //no page of the cacheentry found
        return null;
    }
   
    
    
    /**
     * Konvertiert einen String mit UTF-16 kompatiblen Daten
     * @param s String
     * @return byte[]
     */
    static byte[] convertStringToUTF16( String s ) {
        // Two bytes per char, low byte first. Example: "A" (0x0041) becomes {0x41, 0x00}.
        int length = s.length();
        byte[] data = new byte[length*2];
        for( int i=0; i<length; i++ ) {
            char c = s.charAt( i );
            data[(i*2)  ] = (byte)c;
            data[(i*2)+1] = (byte)(c>>8);
        }
        return data;
    }
    
    
    /**
     * Konvertiert ein byte[] im UTF-16 zu einem String
     * @param data byte[]
     * @return String
     */
    static String convertUTF16ToString( byte[] data ) {
        if( data == null ) 
            return "";
        // Null yields ""; an odd length drops the last byte.
        char[] chars = new char[data.length/2];
        for( int i=0; i<chars.length; i++ ) {
            // The 0xFF masks stop sign extension of negative bytes; {0x41, 0x00} gives back 'A'.
            chars[i] = (char)(((int)data[(i*2)  ] &0xFF) 
                             +    (((int)data[(i*2)+1] &0xFF)<<8)
                             );
        }
        return new String( chars );
    }
    
}
