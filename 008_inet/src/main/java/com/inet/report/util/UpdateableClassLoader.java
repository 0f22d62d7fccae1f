package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * This classloader enables the addition of Urls after it is created.
 *
 *
 */
public class UpdateableClassLoader extends URLClassLoader {
    /**
     * A classloader listener, triggers if a Url is added.
     */
    public interface ClassLoaderListener {
        /**
         * Called if a url was added
         *
         * @param url the Url
         */
        public void onUrlAdded( URL url );
    }

    /**
     * Holds ClassLoaderListener instances in registration order; notifyListeners casts every
     * element, so only listeners may be added.
     */
    private ArrayList listeners = new ArrayList();

    /**
     * Creates a {@link UpdateableClassLoader} with empty url list and given parent classloader.
     *
     * @param parent the parent classloader to use.
     */
    public UpdateableClassLoader( ClassLoader parent ) {
        // Starts with no URLs, so every lookup goes to the parent until a URL is added.
        this( parent, new URL[0] );
    }

    /**
     * Create a {@link UpdateableClassLoader} with given parent classloader and Urls.
     *
     * @param parent the parent classloader to use.
     * @param urls the Urls to use.
     */
    public UpdateableClassLoader( ClassLoader parent, URL[] urls ) {
        super( urls, parent );
    }

    /**
     * Add an url or path to the classpath. If neither can be resolved, a message is logged.
     *
     * @param path the path or url.
     */
    public void addUrlOrPath( String path ) {
        // Null or blank input is ignored silently, without a log message.
        if( path == null || path.trim().length() == 0 ) {
            return;
        }

        URL url = null;
        // A string is first tried as a URL, so anything with a known scheme such as http: or file:
        // is taken as it is; all else falls through to a file path.
        try {
            url = new URL( path );
        } catch( MalformedURLException mfe ) {
            // then is not an url.
        }

        if( url == null ) {
            try {
                // A relative path is resolved against the working directory, and the file need not
                // exist.
                url = new File( path ).toURI().toURL();
            } catch( MalformedURLException mfe ) {
                // then is not a valid path either.
            }
        }

        if( url != null ) {
            addUrl( url );
        } else {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( (Object) ( "[UpdateableClassLoader]  url or path \"" + path + "\" could not be found" ) );
            }
        }
    }

    /**
     * Add a Url to the urls of this classloader.
     *
     * @param url the Url.
     */
    public void addUrl( URL url ) {
        // Duplicates are found with URL.equals against the URLs already held.
        URL[] urls = super.getURLs();

        // don't add twice
        for( int i = 0; i < urls.length; i++ ) {
            if( urls[i].equals( url ) ) {
                return;
            }
        }

        super.addURL( url );
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( (Object) ( "[UpdateableClassLoader] adding " + url ) );
        }
        // Listeners hear only about URLs actually added, never about duplicates.
        notifyListeners( url );
    }

    /**
     * add more urls.
     * @param urls the urls
     */
    public void addUrls( URL[] urls ) {
        // urls must not be null; duplicates within the array are skipped by addUrl.
        for( int i = 0; i < urls.length; i++ ) {
            addUrl( urls[i] );
        }
    }

    /**
     * Returns the Urls.
     *
     * @return the Urls.
     */
    public URL[] getUrls() {
        return super.getURLs();
    }

    /**
     * This listener follows the changes, if a Url was added.
     *
     * @param listener the listener
     */
    public void addClassLoaderListener( ClassLoaderListener listener ) {
        listeners.add( listener );
    }

    /**
     * Removes the listener, if possible.
     *
     * @param listener the listener
     */
    public void removeClassLoaderListener( ClassLoaderListener listener ) {
        // Removes one equal entry, so a listener registered twice stays registered once.
        listeners.remove( listener );
    }

    private void notifyListeners( URL url ) {
        // Listeners run on the caller's thread in registration order; an exception stops the rest
        // and leaves addUrl after the URL was already added.
        for( int i = 0; i < listeners.size(); i++ ) {
            ( (ClassLoaderListener) listeners.get( i ) ).onUrlAdded( url );
        }
    }
}
