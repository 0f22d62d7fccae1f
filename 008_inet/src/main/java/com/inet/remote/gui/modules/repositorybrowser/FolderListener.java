package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.RepositoryFolder;

/**
 * A ChangeListener Interface 
 * 
 */

public interface FolderListener
{
    /**
     * Called when a folder has changed.
     * 
     * @param folder the changed folder
     */
    public void onFolderChanged( RepositoryFolder folder );
    
    /**
     * Called when a folder has been replaced by another one.
     * 
     * @param oldFolder the old folder
     * @param newFolder the new folder
     */
    public void onFolderUpdated( RepositoryFolder oldFolder, Object newFolder );
    
}
