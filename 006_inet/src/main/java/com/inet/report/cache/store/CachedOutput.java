package com.inet.report.cache.store;

import com.inet.annotations.PublicApi;
import com.inet.classloader.ObjectStreams;
import com.inet.error.ErrorCode;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import javax.annotation.Nonnull;

@PublicApi
public class CachedOutput implements DocumentOutput, Comparable<CachedOutput>
{
    /**
     * Used only to report how long rendering has been running in waitForPage debug output.
     */
    private final long startTime = System.currentTimeMillis();

    private final ReportCacheKey cacheKey;

    private ReportGenerator engine;

    private int pageCount;

    private int fontCount;

    private int totalBytes;

    private byte state;

    private boolean pageLimitExceeded;

    private boolean usingTotalPage;

    /**
     * Only ordering by setOrder is compared; equals is not overridden, so compareTo returning 0
     * does not imply equality.
     */
    private long order; // used by compareTo

    private String stopCause;

    public CachedOutput( final ReportCacheKey key, ReportGenerator engine )
    {
        this.cacheKey = key;
        this.engine = engine;
    }

    @Override
    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * Stops the rendering worker if running and removes temporary pages.
     * 
     * @param cause the cause for aborting rendering
     */
    void stopAndReset( String cause )
    {
        // Holding the store monitor across both steps keeps other threads from seeing the stopped
        // state with chunks still in place.
        synchronized( CacheStoreType.store )
        {
            stop( cause );
            reset();
        }
    }

    /**
     * Removes all stored chunks from the cache and resets the counters.
     */
    private void reset()
    {
        // Chunk keys share one index range: fonts sit at negative indices (font i at -1 - i), 0
        // holds the group tree and 1..pageCount hold pages, so this loop covers every stored
        // chunk.
        for( int i = -fontCount; i <= pageCount; i++ )
        {
            CacheStoreType.store.remove( new PageCacheKey( cacheKey, i ) );
        }
        totalBytes = 0;
        pageCount = 0;
        fontCount = 0;
        // Dropping the generator reference means getEngine returns null after a reset.
        engine = null;
    }

    @Override
    public void clear()
    {
        // Unlike stopAndReset, this also reopens the cache by setting the state back to 0 and
        // clearing the stop cause.
        reset();
        state = 0;
        stopCause = null;
    }

    @Override
    public byte[] getPageData( int idx ) throws ArrayIndexOutOfBoundsException
    {
        // A missing chunk throws through throwPageError, so null is never returned.
        byte[] data = CacheStoreType.store.get( new PageCacheKey( cacheKey, idx ) );
        if( data == null )
        {
            throwPageError( idx, pageCount );
        }
        return data;
    }

    /**
     * Throws the stored error if the {@code state} is the error state, otherwise a {@link PageOutOfRangeException}.
     * 
     * @param idx the page number
     * @param count the number of pages
     */
    private void throwPageError( int idx, int count )
    {
        if( this.state == 3 )
        {
            // Error data shares index 1 with the first page, and in state 3 it holds a serialized
            // Throwable, which is rethrown in place of the range error.
            byte[] data = CacheStoreType.store.get( new PageCacheKey( cacheKey, 1 ) );
            if( data != null )
            {
                Throwable e = null;
                try
                {
                    ObjectInputStream stream = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( data ) );
                    e = (Throwable)stream.readObject();
                    stream.close();
                }
                catch( Exception e1 )
                {
                    //ignore
                }
                if( e != null )
                {
                    ErrorCode.throwAny( e );
                }
            }
        }
        // Reached when no stored error could be read; throwAny throws, so callers never get past
        // this call.
        ErrorCode.throwAny( new PageOutOfRangeException( idx, count, stopCause ) );
    }

    @Override
    public byte[] getGroupTree()
    {
        // May be null until rendering has finished and setGroupTree was called.
        return CacheStoreType.store.get( new PageCacheKey( cacheKey, 0 ) );
    }

    @Override
    public void addPage( byte[] page ) throws IllegalStateException
    {
        // The next page goes to pageCount + 1 because pages start at 1; the count does not change
        // if the cache is already closed.
        if( storeData( "addPage()", pageCount + 1, page, 0 ) )
            pageCount++;
    }

    @Override
    public void setPageData( byte[] page, int idx ) throws IllegalStateException
    {
        storeData( "setPageData()", idx, page, 0 );
    }

    @Override
    public void setGroupTree( byte[] data ) throws IllegalStateException
    {
        storeData( "setGroupTree()", 0, data, 2 );
    }

    @Override
    public void setErrorData( byte[] error ) throws IllegalStateException
    {
        storeData( "setErrorData()", 1, error, 3 );
        // Counting the error chunk as one page lets callers that read by page count reach index 1
        // and get the error.
        if( pageCount == 0 )
            pageCount = 1;
    }

    @Override
    public void stop( String cause )
    {
        synchronized( CacheStoreType.store )
        {
            this.stopCause = cause;
            state = 1;
            engine = null;
            // Wakes threads in waitForPage so they see state 1 and stop waiting.
            CacheStoreType.store.notifyAll();
        }
    }

    @Override
    public void addFontData( byte[] fontData ) throws IllegalStateException
    {
        // Font i is kept at key -1 - i, so font 0 is at -1 and font 2 is at -3; the count grows
        // only if the store was accepted.
        if( storeData( "addFontData()", -1 - fontCount, fontData, 0 ) )
            fontCount++;
    }

    @Override
    public void setFontData( byte[] fontData, int idx ) throws IllegalStateException
    {
        storeData( "setFontData()", -1 - idx, fontData, 0 );
    }

    @Override
    public byte[] getFontData( int idx ) throws ArrayIndexOutOfBoundsException
    {
        // Font indices map to the same negative keys that addFontData uses.
        byte[] data = CacheStoreType.store.get( new PageCacheKey( cacheKey, -1 - idx ) );
        if( data == null )
        {
            throwPageError( idx, fontCount );
        }
        return data;
    }

    @Override
    public int getFontCount()
    {
        return this.fontCount;
    }

    @Override
    public void setPageLimitExceeded()
    {
        pageLimitExceeded = true;
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    @Override
    public void setUsingTotalPage()
    {
        synchronized( CacheStoreType.store )
        {
            usingTotalPage = true;
        }
    }

    /**
     * Stores a chunk in the cache and updates {@link #totalBytes}.
     * 
     * @param caller the caller who is storing the data
     * @param idx the page number
     * @param data the data to store
     * @param newState the new state for the cache
     * @return <code>true</code> if the data could be stored, <code>false</code> otherwise
     */
    private boolean storeData( String caller, int idx, @Nonnull byte[] data, int newState )
    {
        PageCacheKey pageKey = new PageCacheKey( cacheKey, idx );
        String suffix;
        synchronized( CacheStoreType.store )
        {
            // State 0 is open; 1 stopped, 2 finished and 3 error all reject new data.
            switch( state )
            {
                case 1 :
                    suffix = ": Rendering stopped: " + stopCause;
                    break;
                case 2 :
                    suffix = ": Rendering finished";
                    break;
                case 3 :
                    suffix = ": Rendering error";
                    break;
                default : // still open, store the data
                    // The group tree at index 0 is not counted in totalBytes; replacing a chunk
                    // counts only the size difference, so with 300 old and 500 new bytes the total
                    // grows by 200.
                    if( idx != 0 )
                    {
                        byte[] oldData = CacheStoreType.store.get( pageKey );
                        totalBytes += data.length;
                        if( oldData != null )
                        {
                            totalBytes -= oldData.length;
                        }
                    }
                    CacheStoreType.store.put( pageKey, data );
                    // The group tree moves the state to 2 (finished) and error data to 3 (error);
                    // once the state is non-zero, every later store is rejected.
                    state = (byte)newState;
                    if( newState != 0 )
                    {
                        this.engine = null; // the ReportGenerator no longer needed
                    }
                    // Waiters in waitForPage block on the same store monitor and are woken here to
                    // recheck for their chunk.
                    CacheStoreType.store.notifyAll();
                    return true;
            }
        }
        // nothing to do, ignore data, without to log it to the console (for harmless errors)
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[Report Cache] Cache already closed: " + caller + suffix );
        return false;
    }

    /**
     * Waits until a page is ready. If the page does not exist after <code>timeout</code> a {@link ReportException} is thrown.<br>
     * If an error was stored instead of pages, the error data is returned.<br>
     * If the rendering has ended without the requested page, a {@link PageOutOfRangeException} is thrown.
     * 
     * @param idx the page number
     * @param timeout the timeout in ms or zero to wait without limit
     * @return the stored page data
     * @throws PageOutOfRangeException if the render thread was finished (with or without errors)
     * @throws IllegalArgumentException if <code>timeout</code> is negative
     * @throws ReportException if the timeout is reached
     */
    byte[] waitForPage( int idx, int timeout ) throws ReportException, PageOutOfRangeException, IllegalArgumentException
    {
        if( timeout < 0 )
        {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }
        PageCacheKey pageKey = new PageCacheKey( cacheKey, idx );
        // A timeout of 0 means waiting without limit.
        long endTime = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        int lastLogIntervallSeconds = 5;
        long lastLogStartTimeSeconds = 0;
        synchronized( CacheStoreType.store )
        {
            while( true )
            {
                // While the report uses total page counts, pages are only handed out once
                // rendering has left the open state 0, because earlier pages may still change
                // their total-page values.
                if( !usingTotalPage || state != 0 )
                {
                    byte[] data = CacheStoreType.store.get( pageKey );
                    if( data != null )
                    {
                        return data;
                    }
                    if( state != 0 )
                        // render thread is stopped with error or abort
                    {
                        // In state 3 any page other than 1 returns the error data, so waiting
                        // callers get the failure rather than a range exception.
                        if( state == 3 && idx != 1 )
                        {
                            byte[] errorData = CacheStoreType.store.get( new PageCacheKey( cacheKey, 1 ) );
                            if( errorData != null )
                            {
                                return errorData;
                            }
                        }
                        throw new PageOutOfRangeException( idx, pageCount, stopCause );
                    }
                }

                long currentTimeMillis = System.currentTimeMillis();
                if( endTime < currentTimeMillis )
                {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.Timeout, cacheKey );
                }
                long runningTimeSeconds = ( currentTimeMillis - startTime ) / 1000;
                // The log interval grows by one second after each message, so long waits log less
                // and less often.
                if( BaseUtils.isDebug() && ( runningTimeSeconds - lastLogStartTimeSeconds ) > lastLogIntervallSeconds )
                {
                    BaseUtils.debug( "[Report Cache] Rendering worker is running since " + runningTimeSeconds
                                     + " seconds. Waiting for avaiable of chunk " + idx + " of report: " + cacheKey );
                    lastLogStartTimeSeconds = runningTimeSeconds;
                    lastLogIntervallSeconds++;
                }

                try
                {
                    // The one-second wait lets the timeout and debug logging be checked even when
                    // no store notifies this monitor.
                    CacheStoreType.store.wait( 1000 );
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
        }
    }

    /**
     * Returns the total size this object requires.
     * 
     * @return the required capacity in bytes
     */
    int getTotalBytes()
    {
        return totalBytes;
    }

    /**
     * Returns the actual state.
     * 
     * @return state
     */
    int getState()
    {
        return state;
    }

    /**
     * Returns the corresponding {@link ReportCacheKey}
     * 
     * @return corresponding {@link ReportCacheKey}
     */
    public ReportCacheKey getKey()
    {
        return cacheKey;
    }

    /**
     * Returns the rendering report engine.
     * 
     * @return the rendering report engine (maybe <code>null</code> if {@link #stop(String)} was called)
     */
    public ReportGenerator getEngine()
    {
        return engine;
    }

    /**
     * Sets the order used for sorting.
     * 
     * @param order the sort order
     */
    void setOrder( long order )
    {
        this.order = order;
    }

    @Override
    public int compareTo( CachedOutput o )
    {
        return Long.compare( order, o.order );
    }
}
