package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class is the repositories browser state . Holds a reference to the selected folder and resource of the repository
 * browser views.
 */
public class RepositoryBrowserState implements Serializable
{

    /**
     * Each listener list is locked on its own during add and dispatch. A listener that adds to the
     * same list while being notified runs on the same thread, so it re-enters the lock and the
     * list throws ConcurrentModificationException.
     */
    private List<FolderResourceListener> selectionListeners = new ArrayList<FolderResourceListener>();

    private List<ResourceListener> resourceListeners = new ArrayList<ResourceListener>();

    private List<FolderListener> folderListeners = new ArrayList<FolderListener>();

    private CCFolder folder;

    private CCResource resource;

    /**
     * Add a new folder and resource listener.
     * 
     * @param listener the folder and resource listener.
     */
    public void addSelectionListener( FolderResourceListener listener )
    {
        synchronized( selectionListeners )
        {
            selectionListeners.add( listener );
        }
    }

    /**
     * Add a new resource listener.
     * 
     * @param listener the resource listener.
     */
    public void addResourceListener( ResourceListener listener )
    {
        synchronized( resourceListeners )
        {
            resourceListeners.add( listener );
        }
    }

    /**
     * Add a new folder listener.
     * 
     * @param listener the folder listener.
     */
    public void addFolderListener( FolderListener listener )
    {
        synchronized( folderListeners )
        {
            folderListeners.add( listener );
        }
    }

    /**
     * Set the current folder and fire an event for each selection listener.
     * 
     * @param folder the new folder.
     */
    public void setFolder( CCFolder folder )
    {
        // The field is assigned before listeners are notified, so a listener that calls getFolder
        // sees the new value.
        this.folder = folder;
        synchronized( selectionListeners )
        {
            for( FolderResourceListener l : selectionListeners )
            {
                l.onFolderSet( folder );
            }
        }
    }

    /**
     * Set the current resource and fire an event for each selection listener.
     * 
     * @param resource the new resource.
     */
    public void setResource( CCResource resource )
    {
        // The resource is stored first, so getResource already returns the new value while the
        // selection listeners are running.
        this.resource = resource;
        synchronized( selectionListeners )
        {
            for( FolderResourceListener l : selectionListeners )
            {
                l.onResourceSet( resource );
            }
        }
    }

    /**
     * Inform the listeners, that new resources are loaded for the active folder.
     * 
     * @param result the loaded resources.
     */
    public void fireResourcesLoaded( List<CCResource> result )
    {
        synchronized( resourceListeners )
        {
            for( ResourceListener l : resourceListeners )
            {
                // The same list object is passed to every listener, so a listener that changes it
                // affects all the listeners that come after it.
                l.onResourcesLoaded( result );
            }
        }
    }

    /**
     * Inform the listeners, that the resource list is cleared.
     */
    public void fireResourcesCleared()
    {
        synchronized( resourceListeners )
        {
            for( ResourceListener l : resourceListeners )
            {
                l.onResourcesCleared();
            }
        }
    }

    /**
     * Inform the listeners, that a folder is selected.
     * 
     * @param folder the folder.
     */
    public void fireFolderSelected( CCFolder folder )
    {
        synchronized( folderListeners )
        {
            for( FolderListener l : folderListeners )
            {
                l.onFolderSelected( folder );
            }
        }
    }

    /**
     * Inform the listeners, that a folder action is done.
     * 
     * @param folder THe selected folder.
     * @param actionName The name of the action.
     */
    public void fireFolderAction( CCFolder folder, Object actionName )
    {
        synchronized( folderListeners )
        {
            for( FolderListener l : folderListeners )
            {
                l.onFolderAction( folder, actionName );
            }
        }
    }

    /**
     * Get the current folder of this state or <code>null</code> if not set.
     * 
     * @return the folder.
     */
    public CCFolder getFolder()
    {
        return folder;
    }

    /**
     * Gets the current resource of this state.
     * 
     * @return the resource
     */
    public CCResource getResource()
    {
        return resource;
    }
}
