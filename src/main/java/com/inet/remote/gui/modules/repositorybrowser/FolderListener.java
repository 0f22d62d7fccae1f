package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;

import java.io.Serializable;

/**
 * This interface handles folder events.
 */
public interface FolderListener extends Serializable
{

    /**
     * This method is called when an action is done on the folder.
     * 
     * @param folder The current folder.
     * @param action an object representing the action. Like an event.
     */
    public void onFolderAction( CCFolder folder, Object action );

    /**
     * Inform the listeners, that a folder is selected.
     * 
     * @param folder the folder.
     */
    public void onFolderSelected( CCFolder folder );
}
