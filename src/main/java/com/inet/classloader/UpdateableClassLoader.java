package com.inet.classloader;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;

import java.net.URL;

/**
 * A ClassLoader loading resources from a list of Java archive files.
 * The ClassLoader can be updated at runtime, which means resources from even brand new archive files can be added to the ClassLoader.
 */
public interface UpdateableClassLoader extends BaseUpdateableClassLoader {

    /**
     * Adds URLs to the classpath.
     *
     * @param urls the urls to add
     */
    void addUrls(URL[] urls);

    /**
     * Add the url or path to the classpath.
     *
     * @param url the url or path
     */
    void addUrlOrPath(String url);

    /**
     * Adds a class loader listener, which listens for resources added.
     *
     * @param listener the listener
     */
    void addClassLoaderListener(ClassLoaderListener listener);

    /**
     * Removes a class loader listener.
     *
     * @param listener the listener
     */
    void removeClassLoaderListener(ClassLoaderListener listener);

    /**
     * Close the classloader.
     */
    void close();

    /**
     * This metod is called when all startup libraries are loaded.
     */
    void fireLibrariesLoadedEvent();

    /**
     * Interface for listening to resources being added to an updateable class loader.
     */
    interface ClassLoaderListener
    {
        /**
         * Called when an url was added.
         * @param url the url
         */
        void addedUrl(URL url );

        /**
         * Called when the class loader is to be destroyed.
         * @param classLoader the class loader
         */
        void destroy(UpdateableClassLoader classLoader);

        /**
         * This metod is called when all startup libraries are loaded.
         *
         * @param classLoader the class loader
         */
        void librariesLoaded(UpdateableClassLoader classLoader);
    }
}
