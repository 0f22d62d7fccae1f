package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Runs the registered finalizers and deletes the marked files when the VM shuts down.
 */
@InternalApi
public class ShutdownManager
{
    /**
     * A map used as a set; the value is always null, and a finalizer registered twice is called
     * only once.
     */
    private static final Map<ShutdownFinalizer, Object> finalizers = new HashMap<>();

    private static final HashSet<String> filesToDelete = new HashSet<>();

    /**
     * Volatile because the hook thread sets it while other threads read it.
     */
    private static volatile boolean shutDownInProgress = false;

    static
    {
        try
        {
            // The hook is registered once, when the class is first loaded.
            Runtime.getRuntime().addShutdownHook( new ShutdownHook() );
        }
        catch( IllegalStateException ex )
        {
            // no hook can be added while the VM is already shutting down
            if( !"Shutdown in progress".equals( ex.getMessage() ) )
            {
                LogManager.getConfigLogger().error( ex );
            }
        }
        catch( Throwable ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /**
     * Register a finalizer for shutdown hook.
     *
     * @param finalizer to call
     */
    public static void add( ShutdownFinalizer finalizer )
    {
        synchronized( finalizers )
        {
            finalizers.put( finalizer, null );
        }
    }

    /**
     * Remove a finalizer from the shutdown hook.
     *
     * @param finalizer to remove
     */
    public static void remove( ShutdownFinalizer finalizer )
    {
        synchronized( finalizers )
        {
            finalizers.remove( finalizer );
        }
    }

    /**
     * Mark a file for removal at shutdown.
     *
     * @param file to delete
     */
    public static void deleteOnShutdown( File file )
    {
        deleteOnShutdown( file.getPath() );
    }

    /**
     * Mark a file for removal at shutdown.
     *
     * @param file to delete
     */
    public static void deleteOnShutdown( String file )
    {
        synchronized( filesToDelete )
        {
            filesToDelete.add( file );
        }
    }

    /**
     * Delete a file and remove it as a deleteOnShutdown.
     *
     * @param file the file to delete
     */
    public static void delete( File file )
    {
        synchronized( filesToDelete )
        {
            // The path is unmarked first so that the hook does not try to delete it again.
            filesToDelete.remove( file.getPath() );
        }
        file.delete();
    }

    /**
     * Delete a file and remove it as a deleteOnShutdown.
     *
     * @param file the file to delete
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static void delete( String file )
    {
        delete( new File( file ) );
    }

    public static boolean isShutDownInProgress()
    {
        return shutDownInProgress;
    }

    private static class ShutdownHook extends Thread
    {
        ShutdownHook()
        {
            super( "ShutdownHook" );
        }

        @Override
        public void run()
        {
            shutDownInProgress = true;
            // delete marked files before and after running the finalizers
            deleteMarkedFiles();

            ArrayList<ShutdownFinalizer> sd;
            synchronized( finalizers )
            {
                // The copy lets finalizers call add or remove while they run without changing the
                // list being iterated.
                sd = new ArrayList<>( finalizers.keySet() );
            }
            // Sorted by order(), so finalizers with a lower order run first.
            Collections.sort( sd );
            for( ShutdownFinalizer cf : sd )
            {
                try
                {
                    cf.onShutdown();
                }
                catch( Throwable t )
                {
                    // One failing finalizer does not stop the following ones.
                    t.printStackTrace( System.err );
                    LogManager.getConfigLogger().error( t );
                }
            }
            // The second pass catches files that were marked by finalizers or that could not be
            // deleted before.
            deleteMarkedFiles();
        }

        private void deleteMarkedFiles()
        {
            synchronized( filesToDelete )
            {
                for( Iterator<String> it = filesToDelete.iterator(); it.hasNext(); )
                {
                    String f = it.next();
                    if( new File( f ).delete() )
                    {
                        // Only deleted files are unmarked; the others stay marked for the next
                        // pass.
                        it.remove();
                    }
                }
            }
        }
    }
}
