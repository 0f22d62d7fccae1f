package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;

/**
 * Notifies components of folder changes.
 * 
 */
public interface FileSelectionListener
{

    /** Called when the current folder has changed. */
    void folderChanged( DavFolder folder );

    /** Called when the selection has changed. */
    void resourcesChanged( DavResource... resources );

}
