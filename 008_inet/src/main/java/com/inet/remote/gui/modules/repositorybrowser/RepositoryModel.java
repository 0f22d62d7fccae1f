package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model Class for the repository browser.
 * Represents the active {@link RepositoryFolder} and the selected {@link RepositoryItem}
 */

public class RepositoryModel
{

    /**
     * All View, which are dependent with the model
     */
    private List selectionListeners = new ArrayList();

    /**
     * The listeners that listen on changes in the file table.
     */
    private List listListeners = new ArrayList();

    /**
     * The listeners that listen on changes in the tree.
     */
    private List folderListeners = new ArrayList();
    
    /**
     * The selected folder.
     */
    private RepositoryFolder currentFolder;
    
    /**
     * The selected resource.
     */
    private RepositoryItem currentResource;

    /**
     * Adds a selection listener.
     *
     * @param l the listener, whis is go to add
     * to the list of listeners.
     */
    public void addSelectionListener( SelectionListener l )
    {
        // Listeners are never removed and duplicates are kept, so a listener added twice is
        // notified twice.
        selectionListeners.add( l );
    }

    /**
     * Adds a listener to the browser-table.
     *
     * @param l the listener, which is to go to add
     * to the list of listeners.
     */
    public void addListListener( FileListListener l )
    {
        listListeners.add( l );
    }

    /**
     * Adds a listener to the filechoser-table.
     *
     * @param l the listener, which is to go to add
     * to the list of listeners.
     */
    public void addFolderListener( FolderListener l )
    {
        folderListeners.add( l );
    }

    /**
     * Sets the current folder for listening view
     * are refreshed.
     *
     * @param mi new selected folder
     */
    public void setCurrentFolder( RepositoryFolder mi )
    {
        // The field is set before any listener runs, so listeners reading getCurrentFolder() see
        // the new value. Null is passed on as it is.
        currentFolder = mi;
        for( Iterator it = selectionListeners.iterator(); it.hasNext(); )
        {
            SelectionListener l = ( SelectionListener )it.next();
            l.onFolderSelected( mi );
        }
    }

    /**
     * Sets the current resource  for listening view
     * are refreshed.
     *
     * @param res new selected resource
     */
    public void setCurrentResource( RepositoryItem res )
    {
        currentResource = res;
        // The field is set before notification, as for folders. Null clears the selection and is
        // still sent to the listeners.
        for( Iterator it = selectionListeners.iterator(); it.hasNext(); )
        {
            SelectionListener l = ( SelectionListener )it.next();
            l.onResourceSelected( res );
        }
    }

    /**
     * Fires an event to all listeners, that the folder
     * in the browser-table  are changed.
     *
     * @param files the left list of files in the 
     * browser-table, which is to go to set.
     */
    public void fireListChanged( List files )
    {
        // Listeners are notified in the order they were added. A listener that adds another
        // listener during notification makes the iterator throw ConcurrentModificationException.
        for( Iterator it = listListeners.iterator(); it.hasNext(); )
        {
            FileListListener l = ( FileListListener )it.next();
            l.onListChanged( files );
        }
    }

    /**
     * Fires an event to all listeners, that the listener
     * have to be refresh.
     */
    public void fireRefresh()
    {
        // Only list listeners are told to refresh; selection and folder listeners are not
        // notified.
        for( Iterator it = listListeners.iterator(); it.hasNext(); )
        {
            FileListListener l = ( FileListListener )it.next();
            l.onRefresh();
        }
    }

    /**
     * Fires an event to all listeners, that the folder
     * in the browser-table  are changed.
     *
     * @param mi the folder
     */
    public void fireFolderChanged( RepositoryFolder mi )
    {
        // Only folder listeners are notified; the current folder of the model does not change.
        for( Iterator it = folderListeners.iterator(); it.hasNext(); )
        {
            FolderListener l = ( FolderListener )it.next();
            l.onFolderChanged( mi );
        }
    }

    /**
     * Fires an event to all listeners, that the filechoserPathName
     * are changed.
     *
     * @param oldMi the old RepositoryFolder
     * @param newMi the new RepositoryFolder
     */
    public void fireFolderUpdated( RepositoryFolder oldMi, Object newMi )
    {
        for( Iterator it = folderListeners.iterator(); it.hasNext(); )
        {
            FolderListener l = ( FolderListener )it.next();
            l.onFolderUpdated( oldMi, newMi );
        }
    }

    /**
     * @return Returns the currentFolder.
     */
    public RepositoryFolder getCurrentFolder()
    {
        return currentFolder;
    }
    
    /**
     * @return Returns the currentResource.
     */
    public RepositoryItem getCurrentResource()
    {
        return currentResource;
    }
    

}
