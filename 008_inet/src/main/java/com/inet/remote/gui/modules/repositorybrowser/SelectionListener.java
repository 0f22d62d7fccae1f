package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

/**
 * A listener where the selection of the reportsevice is catch 
 * It is used between the ModelView and the Controller
 * ModelView is the  repositoryModel Class
 * 
 */
public interface SelectionListener
{
    /**
     * The selected folder changed 
     * 
     * @param folder the new selected folder.
     */
    public void onFolderSelected( RepositoryFolder folder );
    
    /**
     * The selected resource changed 
     * 
     * @param resource the selected resource.
     */
    public void onResourceSelected( RepositoryItem resource );
}
