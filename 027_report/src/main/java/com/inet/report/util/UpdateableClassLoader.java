/*
 * Extends URLClassLoader so URLs can be added after construction, given either as URL text or as a
 * file path, and tells registered listeners about each URL actually added. A URL equal to one
 * already loaded is ignored, so listeners hear of it once; ClassFinder uses this to queue new URLs
 * for scanning.
 */
package com.inet.report.util;

import com.inet.report.ReportViewerSupport;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * A class loader that supports dynamically added urls.
 */
public class UpdateableClassLoader extends URLClassLoader {
    
    /**
     * Callback fired after a URL has been put on the search path.
     */
    public static interface ClassLoaderListener {

        public void urlAdded(URL url);

    }

    private ArrayList listeners = new ArrayList();
    
    public UpdateableClassLoader(ClassLoader parent) {
        this(parent, new URL[0]);
    }
    
    public UpdateableClassLoader(ClassLoader parent, URL [] urls) {
        super(urls, parent);
    }

    /**
     * Accepts an URL or a path.
     */
    public void addUrlOrPath(String urlOrPath) {
        // Null or blank input is ignored.
        if (urlOrPath == null || urlOrPath.trim().length() == 0) {
            return;
        }
        URL url = null;
        try {
            // Text that parses as a URL is used as such; otherwise it is taken as a file path,
            // e.g. "lib/x.jar" becomes a file URL for its absolute path.
            url = new URL(urlOrPath);
        } catch (MalformedURLException mue) {
            // continue
        }
        if (url == null) {
            try {
                // convert path to url
                url = new File(urlOrPath).toURL();
            } catch (MalformedURLException mue) {
                // continue
            }
        }
        if (url != null) {
            addUrl(url);
        } else if (ReportViewerSupport.isVerboseEnabled()) {
            ReportViewerSupport.logTrace((Object) new StringBuffer().append("[UpdateableClassLoader]  url or path \"").append(urlOrPath).append("\" could not be found").toString());
        }
	}

    public void addUrl(URL url) {
        // Linear duplicate check using URL.equals against the current search path.
        URL [] loadedUrls = super.getURLs();
        for (int i=0; i < loadedUrls.length; ++i) {
            if (loadedUrls[i].equals(url)) {
                return; 
            }        
        }
        
        super.addURL(url);
        if (ReportViewerSupport.isDetailEnabled()) {
            ReportViewerSupport.logDebug((Object) new StringBuffer().append("[UpdateableClassLoader] adding ").append(url).toString());
        }
        // Listeners run on the caller's thread after the URL is already on the search path.
        notifyListeners(url);
    }

    public void addUrls(URL [] urls) {
        for (int i=0; i < urls.length; ++i) {
            addUrl(urls[i]);
        }
    }

    public URL [] getUrls() {
        return super.getURLs();
    }
    
    public void addClassLoaderListener(ClassLoaderListener list) {
        listeners.add(list);
    }
    
    public void removeClassLoaderListener(ClassLoaderListener list) {
        listeners.remove(list);
    }
    
    private void notifyListeners(URL url) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ClassLoaderListener) listeners.get(i)).urlAdded(url);
        }
    }

}
