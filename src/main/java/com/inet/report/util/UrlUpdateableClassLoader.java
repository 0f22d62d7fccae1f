package com.inet.report.util;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Implementation of an updateable class classloader that wrap an URLClassLoader.
 *
 */
public class UrlUpdateableClassLoader extends URLClassLoader implements BaseUpdateableClassLoader {
    /**
    * The constructor of UrlUpdateableClassLoader
    * @param parent the parent ClassLoader of this class loader.
    */
    public UrlUpdateableClassLoader(ClassLoader parent)
    {
        // The loader starts with no URLs, so every class it finds beyond the parent comes from
        // later addUrl calls.
        super(new URL[0], parent);
    }

    @Override
    public void addUrl(URL url) {
        // Exposes the protected addURL of URLClassLoader through the BaseUpdateableClassLoader
        // interface.
        super.addURL(url);
    }

    @Override
    public URL[] getUrls() {
        return super.getURLs();
    }
}
