package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;

/**
 * Defines callback methods for states caused by user events.
 * 
 */
public interface FolderListener
{

    /**
     * Called by the state whenever a folder has been opened.
     * 
     * @param folder The opened folder
     */
    void folderOpened( DavFolder folder );

    /**
     * Called by the state whenever a folder action was triggered.
     * 
     * @param target The source folder of the action
     * @param command The command identifier
     */
    void folderAction( DavFolder target, Object command );

}
