package com.inet.report.filechooser.directorytree;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Daemon thread that runs queued tasks one after another.
 */
public class NameAndIconLoaderThread extends Thread {

    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * New Instance
     */
    public NameAndIconLoaderThread() {
        setName( "NameAndIconLoader" );
        setDaemon( true );
    }

    /**
     * Add a runnable operation to the queue.
     *
     * @param task the runnable operation
     */
    public void enqueue( Runnable task ) {
        // Null tasks are dropped, so a poll that returns null only means the queue is empty.
        if( task != null ) {
            queue.add( task );
        }
    }

    @Override
    public void run() {
        while( true ) {
            try {
                while( !queue.isEmpty() ) {
                    Runnable r = queue.poll();
                    if( r != null ) {
                        r.run();
                    }
                }
                // Polls every 100 ms instead of blocking on take(); new tasks may wait up to that
                // long.
                sleep( 100 );
            } catch( InterruptedException e ) {
                // Interruption is the only way this loop ends.
                break;
            } catch( Throwable t ) {
                // unexpected
            }
        }
    }

}
