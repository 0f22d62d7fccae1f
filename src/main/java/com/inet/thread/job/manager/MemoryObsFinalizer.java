/*
 * Watches heap use by keeping an unreferenced sentinel object alive only until garbage collection.
 * The sentinel's finalizer then runs a check on the common ForkJoinPool, and that check creates
 * the next sentinel. Each check recomputes the LOW or GOOD state from free megabytes and tells the
 * listener which state holds. Bytes the listener reports as cache count as free memory.
 * memoryState holds back a LOW report until the state has lasted three seconds.
 */
package com.inet.thread.job.manager;

import com.inet.cache.internal.MemoryObserver;

import java.util.concurrent.ForkJoinPool;

/**
 * A variant of the MemoryObserver which works by finalizing sentinel objects.
 */
public class MemoryObsFinalizer {
    /**
     * This is 13% of max memory in MB, truncated; for example, 1024 MB gives 133 MB.
     */
    public static final long MEM_LOW_THRESHOLD = (int) (maxMemoryMB() * 0.13);

    /**
     * Zero means the state computed in the constructor counts as long settled, so memoryState
     * reports it at once.
     */
    private long lastStateChangeTime = 0;

    private static final int SECONDS_REQUIRED_TO_CONSIDER_STATE_TO_BE_CONSTANT_OVER_TIME = 3;

    private MemoryState state;

    private MemoryObserverListener listener;

    public static enum MemoryState{
        LOW,
        GOOD;

    }

    public MemoryObsFinalizer(MemoryObserverListener l) {
        this.listener = l;
        this.state = computeState();
        // Nothing keeps a reference to it, so the next collection can finalize it and start the
        // chain.
        new MemoryCheckSentinel();
    }

    /**
     * Each garbage collection of a sentinel triggers a memory check and creates the next sentinel.
     */
    private class MemoryCheckSentinel{
        @SuppressWarnings( "deprecation" )
        @Override
        protected void finalize(){
            // The check runs on a pool thread rather than on the finalizer thread.
            ForkJoinPool.commonPool().execute( () -> {
                try{
                    updateState();
                    switch( memoryState() ){
                        case GOOD:
                            listener.onGoodMemory();
                            break;
                        case LOW:
                            listener.onLowMemory();
                            break;
                        default:
                            break;
                    }
                }finally{
                    // The finally block keeps the chain alive even if the listener or the state
                    // check throws.
                    new MemoryCheckSentinel();
                }
            });
        }
    }

    private void updateState() {
        MemoryState current = computeState();
        if( state != current ) {
            lastStateChangeTime = System.currentTimeMillis();
            state = current;
        }
    }

    private MemoryState computeState(){
        if( freeMemory() < MEM_LOW_THRESHOLD ){
            return MemoryState.LOW;
        }else{
            return MemoryState.GOOD;
        }
    }

    public long freeMemory(){
        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        
        long memoryUsedByCache = listener.memoryUsedByCache();
        
        String format = "Observer: used=%d (%d %%), really used(VM)=%d, could be freed = %d";
        
        long reallyUsed = rt.totalMemory() - rt.freeMemory();
        // Cache bytes count as free because they could be released.
        long used = reallyUsed - memoryUsedByCache;
        
        // this message is written to the JobManager logger
        if( JobManager.LOGGER.isDebug() ) {
            JobManager.LOGGER.debug( String.format( format, used/1024/1024, used*100/maxMem, reallyUsed/1024/1024, memoryUsedByCache/1024/1024 ) );
        }              
        // For example, with max 1024 MB, VM use of 900 MB and cache of 200 MB, used is 700 MB and
        // this returns 324, which is GOOD.
        return (maxMem-used)/1024/1024;
    }

    public long maxMemory() {
        return maxMemoryMB();
    }

    public static long maxMemoryMB(){
        return MemoryObserver.getMaxMemory()/1024/1024;
    }

    public MemoryState memoryState() {
        long timeSinceLastChange = System.currentTimeMillis() - lastStateChangeTime;
        // For 3000 ms after any change this reports GOOD, so LOW shows only once it has lasted
        // that long.
        if( timeSinceLastChange < SECONDS_REQUIRED_TO_CONSIDER_STATE_TO_BE_CONSTANT_OVER_TIME * 1000 ) {
            return MemoryState.GOOD;
        }else {
            return state;
        }
    }



}
