package com.inet.classloader;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URL-backed base loader whose classpath can grow after construction, as required by
 * UpdateableClassLoaderImpl.
 */
public class UrlUpdateableClassLoader extends URLClassLoader implements BaseUpdateableClassLoader
{

    public UrlUpdateableClassLoader(ClassLoader parent)
    {
        // Starts with an empty classpath; entries arrive only through addUrl.
        super(new URL[0], parent);
    }

    /**
     * @param url the new URL to be added to the classpath.
     */
    @Override
    public void addUrl( URL url )
    {
       // Exposes the protected URLClassLoader method; duplicates are left to URLClassLoader.
       super.addURL( url );
    }

    /**
     * @return the URLs associated with this loader
     */
    @Override
    public URL[] getUrls()
    {
        return super.getURLs();
    }
}
