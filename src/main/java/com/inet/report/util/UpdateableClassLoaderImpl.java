/*
 * A class loader that delegates to a base loader and lets callers add jar, zip or dll locations to
 * it while running. addUrlOrPath turns a string into a URL. addUrl filters by extension, hands the
 * URL to the base loader and then informs every registered listener in the order they were added.
 */
package com.inet.report.util;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;
import com.inet.report.BaseUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UpdateableClassLoaderImpl extends ClassLoader implements UpdateableClassLoader {

    private ArrayList<ClassLoaderListener> listeners = new ArrayList<UpdateableClassLoader.ClassLoaderListener>();

    private final BaseUpdateableClassLoader baseLoader;

    public UpdateableClassLoaderImpl( BaseUpdateableClassLoader baseLoader ) {
        // The base loader is cast to ClassLoader to become the parent, so it must extend
        // ClassLoader or construction fails with a ClassCastException.
        super( (ClassLoader)baseLoader );
        this.baseLoader = baseLoader;
    }

    public void addUrlOrPath( String spec ) {
        if( spec == null || spec.trim().length() == 0 ) {
            return;
        }
        URL url = null;
        // A string with a protocol the URL class knows, such as file: or http:, is used as is.
        // Anything else, such as lib/a.jar, is treated as a file path and resolved against the
        // working directory into a file URL.
        try {
            url = new URL( spec );
        } catch( MalformedURLException mal ) {
            //is no url
        }
        if( url == null ) {
            try {
                url = new File( spec ).toURI().toURL();
            } catch( MalformedURLException mal ) {
                //is no url
            }
        }
        if( url != null ) {
            addUrl( url );
        } else if( BaseUtils.isParanoid() ) {
            // we are here, if the path is not found
            BaseUtils.paranoid( "[UpdateableClassLoader]  url or path \"" + spec + "\" could not be found" );
        }
    }

    public void addUrl( URL url ) {
        // check extension
        String path = url.getPath();
        // The check is case-sensitive and looks only at the URL path, so a.JAR is dropped silently
        // and no listener is notified.
        if( !path.endsWith( ".jar" ) && !path.endsWith( ".zip" ) && !path.endsWith( ".dll" ) ) {
            //don't add, is no jar/zip/dll
            return;
        }

        baseLoader.addUrl( url );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[UpdateableClassLoader] adding " + url );
        }
        // Listeners are called after the base loader already holds the URL.
        notifyUrlAdded( url );
    }

    public void addUrls( URL[] urls ) {
        for( int i = 0; i < urls.length; i++ ) {
            addUrl( urls[i] );
        }
    }

    public URL[] getUrls() {
        return baseLoader.getUrls();
    }

    public void addClassLoaderListener( ClassLoaderListener listener ) {
        // The same listener may be registered twice and is then called twice; each remove call
        // drops one registration.
        listeners.add( listener );
    }

    public void removeClassLoaderListener( ClassLoaderListener listener ) {
        listeners.remove( listener );
    }

    private void notifyUrlAdded( URL url ) {
        for( int i = 0; i < listeners.size(); i++ ) {
            ClassLoaderListener listener = listeners.get( i );
            listener.onUrlAdded( url );
        }
    }
}
