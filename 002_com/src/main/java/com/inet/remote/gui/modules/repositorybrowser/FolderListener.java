/*
 * Receives the folder selection and folder update events that RepositoryBrowserState sends to
 * every registered listener.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;

import java.io.Serializable;

/**
 * Folder change listener
 *
 */
public interface FolderListener extends Serializable {

    public void onFolderSelected( CCFolder folder );

    /**
     * source is passed through unchanged from notifyFolderUpdated.
     */
    public void onFolderUpdated( CCFolder folder, Object source );

}
