package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;

/**
 * Basic class for all cache writer. The writers are synchronizing on a central buffer.
 * 
 */
public abstract class CacheWriter extends Thread
{

    // used buffers. We fire commands to this buffers
    /**
     * The buffers
     */
    static CacheEntry[] buffers = new CacheEntry[10];

    /**
     * binary data for an page
     */
    static byte[][] bufferData = new byte[10][];

    /**
     * page number or command for each buffer
     */
    static int[] bufferPages = new int[10];

    /**
     * mask for important buffers
     */
    static int[] bufferFlags = new int[10];

    /**
     * Index to insert a new buffer
     */
    private static int writeIndex = 0;

    /**
     * pending count
     */
    static int pendingCount = 0;

    /**
     * All writers in this process.
     */
    static ObjectList writers = new ObjectList();

    /**
     * Creates an new instance.
     */
    CacheWriter()
    {
        // The thread starts from inside the constructor, so a subclass's own field initializers
        // may not have run yet when run() begins.
        super( "Cache Writer" );
        writers.add( this );
        setPriority( Thread.NORM_PRIORITY );
        start();
    }

    /**
     * Stops all writer threads. Each writer is interrupted and given up to one
     * second to end.
     */
    static void stopWriters()
    {
        // Writers are interrupted and joined one at a time, so shutdown can take up to one second
        // per writer.
        for( int i = 0; i < writers.size(); i++ )
        {
            ( ( Thread )writers.get( i ) ).interrupt();
            try
            {
                ( ( Thread )writers.get( i ) ).join( 1000 ); // wait one
                                                             // second to
                                                             // return
            }
            catch( InterruptedException e )
            {
            }
        }
        writers.clear();
    }

    /**
     * Put a command of an writer operation at the end of an list of all pending
     * writer tasks.
     * 
     * @param entry
     *                a cache entry
     * @param data
     *                binary data for page
     * @param page
     *                the page number or special command
     */
    static void enqueue( CacheEntry entry, byte[] data, int page )
    {
        try
        {
            synchronized( buffers )
            {
                // Ten slots form a ring. A producer blocks until the slot at writeIndex is
                // cleared, and an interrupt does not abort the wait.
                while( buffers[writeIndex] != null )
                {
                    // no free Cache Buffer Entry.
                    try
                    {
                        buffers.wait();
                    }
                    catch( InterruptedException ie )
                    {
                    }
                }
                // The entry, data and page for one command share the same index across the three
                // parallel arrays, so all three must be written together under the lock.
                buffers[writeIndex] = entry;
                bufferData[writeIndex] = data;
                bufferPages[writeIndex] = page;
                // With ten slots, an insert at index 9 wraps writeIndex back to 0.
                if( ++writeIndex >= buffers.length )
                {
                    writeIndex = 0; // we are in an ringbuffer
                }
                // This wakes both the writer threads waiting for work and any producer waiting for
                // a free slot.
                buffers.notifyAll();
            }
        }
        catch( Throwable ex )
        {
            ReportViewerSupport.logStackTrace( ex );
        }
    }

    /**
     * Return all data for an page.
     * 
     * @param key
     *                the search key
     * @param page
     *                the page number of the explicit cache entry
     * @return the page data
     */
    abstract byte[] readData( ReportCacheKey key, int page );

    /**
     *Searches cached pages and return the page number
     *with equality search. 
     *@param  key   search value
     *@return page number
     */
    abstract int getPageNumber( ReportCacheKey key );

    /**
     * Loads an CacheEntry.
     * 
     * @param key
     *                search Report name with extensions
     * @param force
     *                <code>true</code> force load an report.
     * @return the loaded cache entry
     * @throws ReportException
     *                 if loading fails
     */
    abstract CacheEntry loadEntry( ReportCacheKey key, boolean force ) throws ReportException;

    /**
     * Find an CacheEntry in written buffer or active cache writers.
     * 
     * @param key
     *                search Key
     * @return an cache entry or <code>null</code>
     */
    static CacheEntry findEntry( ReportCacheKey key )
    {
        for( int i = 0; i < buffers.length; i++ )
        {
            CacheEntry entry;
            // Slots whose page is -2 hold removed entries and are skipped, as are empty slots.
            if( ( entry = buffers[i] ) == null || bufferPages[i] == -2 )
            {
                continue;
            }
            // Schedule-in-process requests match by key.matches(). All other requests need full
            // key equality.
            if( ( key.isRequestScheduleInProcessReport() && entry.getKey().matches( key ) )
                || (!key.isRequestScheduleInProcessReport() && entry.getKey().equals( key ) ) )
            {
                // in pending buffers.
                PageList pageList = new PageList( entry );
    
                // A pending entry gets repeatCount + 1 placeholder pages, so a repeatCount of 0
                // yields one EMPTY_BYTES page.
                for( int e = 0; e <= entry.repeatCount; e++ )
                {
                    pageList.addPage( Cache.EMPTY_BYTES );
                }
                entry.setPageList( pageList ); // we must set a PageList !!!
                if( ReportViewerSupport.isDetailEnabled() )
                {
                    ReportViewerSupport.logDebug( "[Writer]CacheEntry from WriterBuffer: sp:" + entry.startPage + "  rp:"
                        + entry.repeatCount + "  from Page " + bufferPages[i] + "  schedule process " + (entry.scheduleState == 2) );
                }
                return entry;
            }
        }
        for( int i = 0; i < writers.size(); i++ )
        {
            CacheWriter writer;
            CacheEntry entry;
            if( ( entry = ( writer = ( CacheWriter )writers.get( i ) ).getWriterBuffer() ) == null
                || writer.getPage() == -2 )
            {
                continue;
            }
            // Entries held by an active writer are matched by equals() only, regardless of the
            // schedule flag.
            if( entry.getKey().equals( key ) )
            {
                // in writer of writers
                PageList pageList = new PageList( entry );
    
                for( int e = 0; e <= entry.repeatCount; e++ )
                {
                    pageList.addPage( Cache.EMPTY_BYTES );
                }
                entry.setPageList( pageList ); // we must set a PageList !!!
                return entry;
            }
        }
        return null;
    }

    /**
     * converts an String into an byte[] with low byte first
     * 
     * @param s
     *                the string
     * @return an byte array
     */
    static byte[] toBytes( String s )
    {
        int len;
        // Each char becomes two bytes, low byte first. For example, 'A' (0x0041) becomes 0x41,
        // 0x00.
        byte[] bytes = new byte[( len = s.length() ) * 2];
    
        for( int i = 0; i < len; i++ )
        {
            char ch = s.charAt( i );
            bytes[2 * i] = ( byte )ch;
            bytes[2 * i + 1] = ( byte )( ch >> 8 );
        }
        return bytes;
    }

    /**
     * converts an byte[] into an string with low byte on e first position
     * 
     * @param bytes
     *                the byte array
     * @return an String
     */
    static String fromBytes( byte[] bytes )
    {
        if( bytes == null )
            return ""; //$NON-NLS-1$
        // An odd-length array drops its last byte. A null array gives an empty string.
        char[] ch = new char[bytes.length / 2];
        for( int i = 0; i < ch.length; i++ )
        {
            // Both bytes are masked with 0xFF before combining, so sign extension cannot corrupt
            // the char.
            ch[i] = ( char )( ( bytes[2 * i] & 0xFF ) + ( ( bytes[2 * i + 1] & 0xFF ) << 8 ) );
        }
        return new String( ch );
    }

    /**
     *Returns the current writer buffer.
     *
     *@return an cache entry ready to read 
     */
    abstract CacheEntry getWriterBuffer();
    /**
     * Returns the page, -2 if removed.
     */
    abstract int getPage();

}
