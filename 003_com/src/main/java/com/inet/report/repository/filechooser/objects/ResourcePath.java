package com.inet.report.repository.filechooser.objects;

import com.inet.report.repository.davclient.DavResource;

/**
 * Holds the location of a resource. The displayed name is the path
 * instead of only the filename.
 */
public class ResourcePath {

    /**
     * Starts as an empty string so toString never returns null, even when the constructor gets a
     * null resource.
     */
    private String path = "";

    /**
     * Public Contructor for ResourcePath
     * 
     * @param resource
     *            DavResource to which this object should belong
     */
    public ResourcePath( DavResource resource ) {
        // A null resource leaves the path empty.
        if ( resource != null ) {
            path = resource.getLocation();
        }
    }

    @Override
    public String toString() {
        return path;
    }

}
