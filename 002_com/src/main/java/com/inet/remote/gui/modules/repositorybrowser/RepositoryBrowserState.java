/*
 * Shared hub of one repository browser view: it holds the current folder and resource and sends
 * events to three separate listener lists. setFolder and setResource store the value first and
 * then notify each ResourceChangeListener in registration order. updateResources, refreshListeners
 * and the two folder notify methods store nothing and only forward their arguments. No listener is
 * ever removed, and a listener added twice receives each event twice.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for all data and events of the repository browser
 *
 */
public class RepositoryBrowserState implements Serializable {

    /**
     * Notified by setFolder and setResource.
     */
    private List<ResourceChangeListener> changeListeners = new ArrayList<ResourceChangeListener>();

    /**
     * Notified by updateResources and refreshListeners.
     */
    private List<ResourceListListener> listListeners = new ArrayList<ResourceListListener>();

    /**
     * Notified by notifyFolderSelected and notifyFolderUpdated.
     */
    private List<FolderListener> folderListeners = new ArrayList<FolderListener>();

    private CCFolder folder;

    private CCResource resource;

    public void addChangeListener( ResourceChangeListener l ) {
        changeListeners.add( l );
    }

    public void addListListener( ResourceListListener l ) {
        listListeners.add( l );
    }

    public void addFolderListener( FolderListener l ) {
        folderListeners.add( l );
    }

    public void setFolder( CCFolder folder ) {
        // Stored before notifying, so listeners that call getFolder already see the new folder.
        this.folder = folder;
        for( ResourceChangeListener l : changeListeners ) {
            l.onFolderSet( folder );;
        }
    }

    public void setResource( CCResource resource ) {
        // Stored before notifying, so listeners that call getResource already see the new
        // resource.
        this.resource = resource;
        for( ResourceChangeListener l : changeListeners ) {
            l.onResourceSet( resource );;
        }
    }

    /**
     * The list is not kept; each listener receives the same list object.
     */
    public void updateResources( List<CCResource> list ) {
        for( ResourceListListener l : listListeners ) {
            l.onResourcesChanged( list );
        }
    }

    public void refreshListeners() {
        for( ResourceListListener l : listListeners ) {
            l.onRefresh();
        }
    }

    /**
     * Does not change the folder field; only setFolder does.
     */
    public void notifyFolderSelected( CCFolder folder ) {
        for( FolderListener l : folderListeners ) {
            l.onFolderSelected( folder );
        }
    }

    public void notifyFolderUpdated( CCFolder folder, Object source ) {
        for( FolderListener l : folderListeners ) {
            l.onFolderUpdated( folder, source );
        }
    }

    public CCFolder getFolder() {
        return folder;
    }

    public CCResource getResource() {
        return resource;
    }

}
