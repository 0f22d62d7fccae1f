package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;

/**
 * Basic listener interface for changes in the user selection.
 * 
 */
public interface SelectionListener {

    /**
     * After a call to this one, the user has selected a new folder.
     * 
     * @param resource the folder that was selected
     */
    void onFolderChanged( DavFolder resource );

    /**
     * After a call to this one, the user has selected new resources.
     * 
     * @param resources the resources selected.
     */
    void onResourcesSelected( DavResource... resources );

}
