/*
 * Buffers cache pages waiting to be written in a fixed ring of ten slots shared by producer
 * threads and a consumer. push fills the slot at writeIdx and blocks while that slot is occupied.
 * take empties the slot at readIdx and blocks while it is empty, so entries leave in arrival
 * order. Every access holds this object's monitor, and each slot change calls notifyAll so that
 * waiting threads recheck.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;

import java.util.Arrays;

class CacheHandle {

    /**
     * Fixed capacity of ten and never resized; a null slot is free and a non-null slot holds a
     * pending entry.
     */
    private CacheHandleListener[] entries = new CacheHandleListener[10];

    /**
     * Next slot push fills; it reaches readIdx again only when all ten slots are full.
     */
    private int writeIdx;

    private int readIdx;

    /**
     * basic structure for a buffer entry that is waiting to be written.
     */
    static class CacheHandleListener {

        private final CacheEntry entry;

        private final byte[] data;

        private final int idx;

        /**
         * Only 0 is matched by findData and findEntry; -2 marks an entry that take drops without
         * returning it.
         */
        private int state;

        /**
         * Both checks run before any field is set, so a listener with null data or a null entry is
         * never built.
         */
        CacheHandleListener( CacheEntry entry, byte[] data, int idx, int state ) {
            if( data == null ) {
                throw new NullPointerException( "[Writer]cache data is null" );
            }
            if( entry == null ) {
                throw new NullPointerException( "[Writer]cacheEntry is null" );
            }

            this.entry = entry;
            this.data = data;
            this.idx = idx;
            this.state = state;
        }

        /**
         * Get the byte data.
         */
        public byte[] getData() {
            return this.data;
        }

        /**
         * Get the cache entry.
         */
        public CacheEntry getEntry() {
            return this.entry;
        }

        /**
         * Get the page index.
         */
        public int getIndex() {
            return this.idx;
        }

        /**
         * Get the buffered state.
         *
         * @return the state, -2 if the entry was discarded
         */
        public int getState() {
            return this.state;
        }

        /**
         * Called by markStale under the CacheHandle monitor; the entry stays in its slot until
         * take frees it.
         */
        public void markDiscarded() {
            this.state = -2;
        }
    }

    /**
     * Try to insert the cache handle but wait if the buffer is full.
     */
    void push( CacheEntry entry, byte[] data, int pos, int state ) throws NullPointerException {
        // Created before the try block, so the constructor's NullPointerException reaches the
        // caller instead of being logged.
        CacheHandleListener queueEntry = new CacheHandleListener( entry, data, pos, state );
        try {
            entry.sequentialUse = false;

            synchronized( this ) {
                // Blocks while the target slot still holds an unread entry, which happens when all
                // ten slots are full; an interrupt is logged and the wait resumes.
                while( this.entries[writeIdx] != null ) {
                    try {
                        this.wait();
                    } catch( InterruptedException e ) {
                        BaseUtils.error( e );
                    }
                }

                this.entries[writeIdx] = queueEntry;
                // Wraps around, for example 9 becomes 10, which is not below the length 10, so it
                // resets to 0.
                if( ++writeIdx >= this.entries.length ) {
                    writeIdx = 0;
                }
                this.notifyAll();
            }
        } catch( Throwable ex ) {
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * get the CacheHandleListener that was waiting the longest for processing.
     */
    CacheHandleListener take() {
        synchronized( this ) {
            for( ;; ) {
                // An interrupted consumer gets null before touching the ring, which lets it stop.
                if( Thread.currentThread().isInterrupted() ) {
                    return null;
                }
                CacheHandleListener listener = this.entries[readIdx];

                if( listener != null ) {
                    // The slot is freed even for a discarded entry, and notifyAll then wakes
                    // pushers waiting for room.
                    this.entries[readIdx] = null;
                    if( ++readIdx >= this.entries.length ) {
                        readIdx = 0;
                    }
                    this.notifyAll();
                    if( listener.getState() == -2 ) {
                        continue;
                    }
                    return listener;
                } else {
                    try {
                        this.wait();
                    } catch( InterruptedException ex ) {
                        //ignore and return null
                        return null;
                    }
                }
            }
        }
    }

    byte[] findData( ReportCacheKey key, int rp ) {
        synchronized( this ) {
            // Walks all ten slots backward from writeIdx, wrapping below zero to the last slot;
            // with writeIdx 2 the order is 2, 1, 0, 9, 8 and down to 3. A match needs the same
            // page index, state 0 and an equal key.
            int idx = writeIdx;

            for( int i = 0; i < this.entries.length; i++ ) {
                if( idx < 0 ) {
                    idx = this.entries.length - 1;
                }
                CacheHandleListener c = this.entries[idx--];

                if( c != null && c.getIndex() == rp && c.getState() == 0 && c.getEntry().getKey().equals( key ) ) {
                    byte[] data = c.getData();
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[Writer]get page from buffer :" + rp + "  data size: " + data.length ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return data;
                }
            }

            return null;
        }
    }

    CacheEntry findEntry( ReportCacheKey key ) {
        synchronized( this ) {
            // Scans in array order, not queue order, and returns the first live entry with an
            // equal key, whatever its page.
            for( int i = 0; i < this.entries.length; i++ ) {
                CacheHandleListener c = this.entries[i];

                if( c != null && c.getState() == 0 && c.getEntry().getKey().equals( key ) ) {
                    return c.entry;
                }
            }

            return null;
        }
    }

    /**
     * Discard all pages that are currently written and still in the static buffer.
     */
    void markStale( ReportCacheKey key ) {
        synchronized( this ) {
            for( int i = 0; i < this.entries.length; i++ ) {
                CacheHandleListener c = this.entries[i];

                // Matches on key alone, whatever the page or current state.
                if( c != null && c.getEntry().getKey().equals( key ) ) {
                    c.markDiscarded();
                }
            }
        }
    }

    void clear() {
        synchronized( this ) {
            // Drops every pending entry unwritten; notifyAll lets pushers blocked on a full ring
            // continue.
            Arrays.fill( this.entries, null );

            readIdx = 0;
            writeIdx = 0;

            this.notifyAll();
        }
    }

    void dump() {
        synchronized( this ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Writer Buffer: " + writeIdx ); //$NON-NLS-1$
                for( int j = 0; j < this.entries.length; j++ ) {
                    CacheHandleListener c = this.entries[j];

                    if( c == null ) {
                        BaseUtils.debug( "\tnull" ); //$NON-NLS-1$
                    } else {
                        BaseUtils.debug( "\tPage: " + c.getIndex() + " State: " + c.getState() + "  " + c.getEntry().getKey() ); //$NON-NLS-1$
                    }
                }
            }
        }
    }

}
