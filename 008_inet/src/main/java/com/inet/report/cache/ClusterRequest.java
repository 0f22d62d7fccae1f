package com.inet.report.cache;

import com.inet.report.ReportException;

/**
 * A waiting request for report data. Requests for the same data are chained through next, so one
 * execute() answers the whole chain.
 */
final class ClusterRequest {

    final private ReportCacheKey key;

    final private int page;

    /**
     * Next waiting request
     */
    ClusterRequest next;

    /**
     * Request type: 1 page, 2 group tree, 3 total page size, 4 page count, 5 only notify waiting threads.
     */
    final private int type;

    final private int timeout;

    final private int groupFrom;

    final private int groupTo;

    final private ClusterConnection listener;

    private boolean done;

    ClusterRequest( ReportCacheKey key, int page, ClusterConnection listener, int type, int timeout,
            int groupFrom, int groupTo ) {
        this.key = key;
        this.page = page;
        this.type = type;
        this.timeout = timeout;
        this.groupFrom = groupFrom;
        this.groupTo = groupTo;
        this.listener = listener;
    }

    /**
     * Type 5 request without listener: execute() only wakes the threads waiting on this object.
     */
    ClusterRequest( ReportCacheKey key, int page ) {
        this( key, page, null, 5, 0, 0, 0 );
    }

    void execute() {
        // done is set before the work. Waiters check isDone() after each timed wait, so they leave
        // their loop once execute() has run.
        done = true;
        try {
            switch( type ) {
                case 1:
                    listener.sendCommand( Cache.cache.getPageBytes( key, page ),
                            8, -1, -1, timeout );
                    break;
                case 2:
                    listener.sendCommand( Cache.cache.getGroupTreeAndWait( key, groupFrom, groupTo ),
                            8, -1, -1, timeout );
                    break;
                case 3:
                    listener.sendCommand( null, 9,
                            Cache.cache.getTotalPageSizeAndWait( key ), -1, timeout );
                    break;
                case 4:
                    listener.sendCommand( null, 9,
                            Cache.cache.getPageCountAndWait( key ), -1, timeout );
                    break;
                case 5:
                    synchronized( this ) {
                        notifyAll();
                    }
                    break;
                default:
            }
        } catch( ReportException ex1 ) {
            // A ReportException goes back to the listener as command 10; if that send fails, the
            // failure is dropped.
            try {
                listener.sendCommand( ex1, 10, -1, -1, timeout );
            } catch( Throwable ex ) {
            }
        }
        // The chain is run recursively, one stack frame per chained request.
        if( next != null ) {
            next.execute();
        }
    }

    /**
     * Checks if this request is for the given key and page.
     *
     * @param key the report key
     * @param page the page number
     * @return <code>true</code> if key and page match;
     *        <code>false</code>  otherwise
     */
    boolean matches( ReportCacheKey key, int page ) {
        return this.page == page && this.key.equals( key );
    }

    /**
     * Equality uses key and page only; type, listener and group range are ignored. hashCode uses
     * the key alone, which stays consistent because equal requests share a key.
     */
    @Override
    public boolean equals( Object o ) {
        if( o instanceof ClusterRequest ) {
            return matches( ( (ClusterRequest)o ).key, ( (ClusterRequest)o ).page );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hashKey( key );
    }

    /**
     * Calculates a hash value for a cache key.
     *
     * @param key the report key
     * @return the hash
     */
    static int hashKey( ReportCacheKey key ) {
        return key.hashCode();
    }

    boolean isDone() {
        return done;
    }

    int getPage() {
        return page;
    }

    ReportCacheKey getKey() {
        return key;
    }
}
