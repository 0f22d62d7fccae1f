package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads the properties of an IFile object in a seperate thread operation.
 * 
 */
public class PropertyLoader extends Thread
{

    /**
     * A callback that is notified if properties have been loaded.
     * 
     */
    public interface LoadListener
    {

        /**
         * Callback on property load.
         */
        public void onLoaded();
    }

    /**
     * A load request to queue data on a IFile.
     * 
     */
    public static class LoadRequest
    {
        private final IFile file;

        private final LoadListener callback;

        /**
         * Instantiates a new load request.
         * 
         * @param file the IFile to load the properties from
         * @param callback a callback
         */
        public LoadRequest( IFile file, LoadListener callback )
        {
            this.file = file;
            this.callback = callback;
        }

        /**
         * Gets the file for which properties should be loaded.
         * 
         * @return the file
         */
        public IFile getFile()
        {
            return file;
        }

        /**
         * Gets the callback to execute on load complete.
         * 
         * @return the callback
         */
        public LoadListener getCallback()
        {
            return callback;
        }

        @Override
        public boolean equals( Object obj )
        {
            // Equality compares only the file, so a second request for the same file is dropped
            // while the first is still queued, even if its callback differs.
            if( obj instanceof LoadRequest )
            {
                LoadRequest req = (LoadRequest)obj;
                return this.file.equals( req.getFile() );
            }
            return false;
        }
    }

    private ConcurrentLinkedQueue<LoadRequest> queue = new ConcurrentLinkedQueue<LoadRequest>();

    /**
     * Instantiates a new property loader
     */
    public PropertyLoader()
    {
        super( "WebDavResourceQueue" );
    }

    /**
     * Executes a load request.
     * 
     * @param req request to execute
     */
    public void enqueue( LoadRequest req )
    {
        if( req != null )
        {
            // Duplicates are found by a linear scan using equals, that is, by file.
            if( !queue.contains( req ) )
            {
                queue.add( req );
            }
        }

    }

    @Override
    public void run()
    {
        // The loop ends only when an interrupt hits the idle sleep. An interrupt set during
        // loading takes effect at the next sleep once the queue is empty.
        while( true )
        {
            try
            {
                // check if the queue is not empty
                if( queue.isEmpty() )
                {
                    // wait for some time before we check again
                    Thread.sleep( 200L );
                }
                else
                {
                    // get the first request
                    LoadRequest task = queue.poll();
                    // getRights() is called only for its loading side effect, and its result is
                    // ignored.
                    if( task != null )
                    {
                        //trigger loading
                        task.getFile().getRights();
                        // if finished notify the callback
                        if( task.getCallback() != null )
                        {
                            // The callback runs on this loader thread, not on the event dispatch
                            // thread. If loading throws, the callback is skipped and the error is
                            // swallowed below.
                            task.getCallback().onLoaded();
                        }
                    }
                }
            }
            catch( InterruptedException e )
            {
                // terminate the thread
                return;
            }
            catch( Throwable t )
            {
                // in case of some error ignore them and continue
            }
        }
    }

    /**
     * Clears the queue.
     */
    public void reset()
    {
        // Only pending requests are dropped. A request already being processed still completes and
        // notifies its callback.
        queue.clear();
    }
}
