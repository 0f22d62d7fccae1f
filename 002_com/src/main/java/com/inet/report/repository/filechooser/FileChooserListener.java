package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavResource;

import java.util.List;

/**
 * Interface for objects that want to get informed about a file selection.
 * 
 */
public interface FileChooserListener
{

    /**
     * Called if a resource was selected.
     * 
     * @param res the selected folders or files
     */
    void resourcesSelected( List<DavResource> res );

    /**
     * Called if the selection was cleared.
     */
    public void selectionCleared();

}
