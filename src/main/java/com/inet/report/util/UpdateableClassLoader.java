package com.inet.report.util;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;

import java.net.URL;

/**
 * Class loader with a method {@link #addUrls(URL[])} that can be called to add more jars to the path
 */
public interface UpdateableClassLoader extends BaseUpdateableClassLoader {

    /**
     * Listener to get informed about changes in the classloader
     */
    public interface ClassLoaderListener
    {

        /**
         * Called when a url is added to the classloader
         * 
         * @param urlOrPath the url added to the classloader
         */
        void onUrlAdded( URL urlOrPath );
    }

    /**
     * adds additional paths into the current classpath
     * 
     * @param urls the urls of the paths which are to add into the classpath
     */
    void addUrls( URL[] urls );

    /**
     * Add a new path into the source, it might be a local path or an url as a string (without a fix protocol)
     * 
     * @param urlOrPath a local path or a url as a string
     */
    void addUrlOrPath( String urlOrPath );

    /**
     * Add a listener to informed about changes
     * 
     * @param listener to inform
     */
    void addClassLoaderListener( ClassLoaderListener listener );

    /**
     * Calling this methode will remove the given listener
     * 
     * @param listener to informed about changes
     */
    void removeClassLoaderListener( ClassLoaderListener listener );

}
