package com.inet.classloader;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Updateable class loader that delegates all calls to a BaseUpdateableClassLoader.
 */
public class UpdateableClassLoaderImpl extends ClassLoader implements UpdateableClassLoader
{

    /**
     * List of all registered listeners
     */
    private ArrayList<ClassLoaderListener> listeners = new ArrayList<>();

    /**
     * The wrapped loader; the constructor casts it to ClassLoader, so any implementation passed in
     * must also extend ClassLoader.
     */
    private final BaseUpdateableClassLoader delegate;

    /**
     * Constructor set the delegation.
     * 
     * @param parent the base class loader to delegate all calls
     */
    public UpdateableClassLoaderImpl( BaseUpdateableClassLoader parent )
    {
        // The delegate doubles as the parent loader, so any lookup that falls through the
        // overridden methods still ends up in the same loader.
        super( (ClassLoader)parent );
        this.delegate = parent;
    }

    /**
     * delegate loading the class
     */
    @Override
    public Class<?> loadClass( String name ) throws ClassNotFoundException
    {
        // Bypasses parent-first delegation entirely: the class comes from the delegate and is
        // never defined by this wrapper.
        return ((ClassLoader)delegate).loadClass( name );
    }

    /**
     * delegate to get a resource
     */
    @Override
    public URL getResource( String name )
    {
        return ((ClassLoader)delegate).getResource( name );
    }
    
    /**
     * delegate to get the resources
     */
    @Override
    public Enumeration<URL> getResources( String name ) throws IOException
    {
        return ((ClassLoader)delegate).getResources( name );
    }

    /**
     * Get the url from an path. If the path target an url then this is
     * forwarded, otherwise its converted to an extracted path. Then the url or
     * path is auto added to the prefetch list.
     *
     * @param urlOrPath the url or path to open in future
     */
    @Override
    public void addUrlOrPath( String urlOrPath )
    {
        // Null, empty and whitespace-only input is ignored without logging.
        if( urlOrPath == null || urlOrPath.trim().length() == 0 )
        {
            return;
        }
        // A null result means the string resolved to neither a URL nor an existing path; it is
        // only logged at debug level.
        URL url = IOFunctions.getURLFromString( urlOrPath );
        if( url != null )
        {
            addUrl( url );
        }
        else
        {
            Logger configLogger = LogManager.getConfigLogger();
            if( configLogger.isDebug() )
            {
                configLogger.debug( "[UpdateableClassLoader]  url or path \"" + urlOrPath + "\" could not be found" );
            }
        }
    }

    /**
     * Add a url. If it ends not with a suffix for being an archive then it will
     * not be added.
     *
     * @param url to open in future
     */
    @Override
    public void addUrl( URL url )
    {
        // Only archive-like endings are accepted, so a plain directory URL is silently dropped and
        // no listener is notified.
        String path = url.getPath();
        if( !path.endsWith( ".jar" ) && !path.endsWith( ".zip" ) && !path.endsWith( ".dll" ) && !path.endsWith( ".exe" ) )
        {
            // this is no class path
            return;
        }
        // Only file URLs are checked for existence; remote URLs are passed on unchecked.
        if( "file".equals( url.getProtocol() ) )
        {
            if( !IOFunctions.getFile( url ).exists() )
            {
                return;
            }
        }
        // Listeners are notified only after the delegate has accepted the URL, so they never see
        // an entry the delegate lacks.
        delegate.addUrl( url );
        Logger configLogger = LogManager.getConfigLogger();
        if( configLogger.isDebug() )
        {
            configLogger.debug( "[UpdateableClassLoader] adding " + url );
        }
        notifyAddedUrl( url );
    }

    /**
     * Add a multiple urls. If an url ends not with a suffix for being an archive
     * then it will be skipped.
     *
     * @param urls to open in future
     */
    @Override
    public void addUrls( URL[] urls )
    {
        // A null array throws here, and a null element throws inside addUrl; URLs before it have
        // already been added.
        for( int i = 0; i < urls.length; i++ )
        {
            addUrl( urls[i] );
        }
    }

    /**
     * Gets the all prefetches currently added
     *
     * @return urls the urls which are added as prefetch
     */
    @Override
    public URL[] getUrls()
    {
        return delegate.getUrls();
    }

    /**
     * Add a ClassLoaderListener
     *
     * @param listener the listener to use
     */
    @Override
    public void addClassLoaderListener( ClassLoaderListener listener )
    {
        if( listener != null )
        {
            listeners.add( listener );
        }
    }

    /**
     * Remove a ClassLoaderListener
     *
     * @param listener the listener to use
     */
    @Override
    public void removeClassLoaderListener( ClassLoaderListener listener )
    {
        // Removing a listener that was never added is a no-op.
        listeners.remove( listener );
    }

    /**
     * Notify all listeners that this ClassLoaders is freed now.
     *
     * @see com.inet.classloader.UpdateableClassLoader.ClassLoaderListener#destroy
     */
    @Override
    public void close()
    {
        try
        {
            // The delegate is closed first, so listeners receive destroy after the loader's
            // archives are released; a close failure is logged and does not stop notification.
            if (delegate instanceof URLClassLoader)
            {
                ((URLClassLoader)delegate).close();
            }
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        // Index loops over a plain ArrayList, so a listener that adds or removes listeners during
        // the callback can shift which ones are called.
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).destroy( this );
        }
    }

    /**
     * Notify all listeners that a new prefetch url is added.
     *
     * @param url the url which has been added as prefetch
     */
    private void notifyAddedUrl( URL url )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).addedUrl( url );
        }
    }

    /**
     * Tells every listener that loading is complete, passing this wrapper rather than the
     * delegate.
     */
    @Override
    public void fireLibrariesLoadedEvent()
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).librariesLoaded( this );
        }
    }
}
