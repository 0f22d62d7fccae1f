package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.Serializable;

/**
 * The interface inform about the selected resource and the selected folder.
 */
public interface FolderResourceListener extends Serializable
{
    /**
     * Inform that a new folder is set.
     * @param folder the selected folder.
     */
    public void onFolderSet( CCFolder folder );
    
    /**
     * Inform that a new resource is set.
     * @param resource the selected resource.
     */
    public void onResourceSet( CCResource resource );
}
