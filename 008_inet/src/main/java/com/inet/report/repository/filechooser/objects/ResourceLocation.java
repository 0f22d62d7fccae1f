package com.inet.report.repository.filechooser.objects;

import com.inet.report.repository.davclient.DavResource;

/**
 * Decorats DavResource, so in gui is visible only the Location Value
 */
public class ResourceLocation {

    private String location = "";

    /**
     * constructor
     * @param resource The DavResource to show.
     */
    public ResourceLocation(DavResource resource) {
        // A null resource leaves the location empty, so the chooser shows a blank entry instead of
        // failing in toString.
        if (resource != null) {
            location = resource.getLocation();
        }
    }

    @Override
    public String toString() {
        return location;
    }
}
