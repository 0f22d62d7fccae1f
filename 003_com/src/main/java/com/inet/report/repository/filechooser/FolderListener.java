package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;

/**
 * Listener for changes and actions on folders.
 */
public interface FolderListener
{
    /**
     * Fired if the {@link DavFolder} was changed.
     * 
     * @param folder the changed {@link DavFolder}
     */
    public void onFolderChanged2( DavFolder folder );

    /**
     * Fired if an action on a {@link DavFolder} is triggered.
     * 
     * @param folder the {@link DavFolder} that is affected
     * @param source the source of the action
     */
    public void onFolderAction( DavFolder folder, Object source );
}
