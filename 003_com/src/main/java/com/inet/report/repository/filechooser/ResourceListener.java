package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavResource;

import java.util.List;

/**
 * Basic listener interface for notification about new incoming webdav-resources.
 */
public interface ResourceListener {

    /**
     * After a call to this one, new resources were retrieved and should be
     * displayed.
     * 
     * @param additionalResources the new resources to be displayed. Do not modify
     *            this list! If you need to, get a copy and modify it.
     */
    void onResourcesChanged( List<DavResource> additionalResources );

    /**
     * After a call to this one, the list of already displayed resources is outdated and must be refreshed.
     */
    void onRefresh();

}
