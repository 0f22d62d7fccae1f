package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.search.SearchQuery;
import com.inet.report.repository.filechooser.tagging.TagStore;
import com.inet.report.repository.filechooser.view.ChangeTracker;
import com.inet.report.repository.filechooser.view.ImageLoader;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Context for the FileChooser.
 */
public class FileChooserContext
{

    private DavFolder currentFolder;

    private DavResource[] selectedResources;

    private WebDavConnector connector;

    private SearchQuery searchContext;

    /**
     * Listeners of every kind are called in registration order on the calling thread. No method
     * here removes one.
     */
    private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    private List<ResourceListener> resourceListeners = new ArrayList<ResourceListener>();

    private List<DialogButtonListener> navigationListeners = new ArrayList<DialogButtonListener>();

    private List<FolderListener> folderListeners = new ArrayList<FolderListener>();

    private NavigationHistory view;

    private TagStore tagger;

    private ImageLoader imageLoader;

    private Dialog dialog;

    private Thread imageLoaderThread;

    private ChangeTracker changeTracker;

    /**
     * Creates the context for the FileChooser.
     * 
     * @param connector the WebDavConnector used for all Server interactions.
     */
    public FileChooserContext( WebDavConnector connector )
    {
        this.connector = connector;
        // The tracker is created once per context and only reset later, so getChangeTracker always
        // returns the same instance.
        changeTracker = new ChangeTracker();
    }

    /**
     * @return {@link WebDavConnector}
     */
    public WebDavConnector getConnector()
    {
        return connector;
    }

    /**
     * @return the context of a search if there is any.
     */
    public SearchQuery getSearchContext()
    {
        return searchContext;
    }

    /**
     * @param context set the context for a search.
     */
    public void setSearchContext( SearchQuery context )
    {
        this.searchContext = context;
    }

    /**
     * Add a {@link SelectionListener} that will be informed if the selected folder or resources are changed.
     * 
     * @param selectionListener to add.
     */
    public void addSelectionListener( SelectionListener selectionListener )
    {
        selectionListeners.add( selectionListener );
    }

    /**
     * Add a {@link ResourceListener} that will be informed if any Resources are changed or refreshed.
     * 
     * @param resourceListener to add.
     */
    public void addResourceListener( ResourceListener resourceListener )
    {
        resourceListeners.add( resourceListener );
    }

    /**
     * Add a {@link DialogButtonListener} that will be informed about approve and cancel events.
     * 
     * @param dialogListener to add.
     */
    public void addNavigationListener( DialogButtonListener dialogListener )
    {
        navigationListeners.add( dialogListener );
    }

    /**
     * Add a {@link FolderListener} that will be informed about folder changes and folder actions.
     * 
     * @param listener to add.
     */
    public void addFolderListener( FolderListener listener )
    {
        folderListeners.add( listener );
    }

    /**
     * Set the new selected {@link DavFolder}.
     * 
     * @param folder to set.
     */
    public void setCurrentFolder( DavFolder folder )
    {
        // The tracker is reset only when the folder reference differs, compared by identity. An
        // equal but distinct instance therefore counts as a change. Listeners are notified on
        // every call, even for the same folder or null.
        if( folder != currentFolder )
        {
            changeTracker.reset();
        }
        currentFolder = folder;
        for( SelectionListener listener : selectionListeners )
        {
            listener.onFolderChanged( folder );
        }
    }

    /**
     * Set the new selected {@link DavResource}s.
     * 
     * @param selectedResources to set.
     */
    public void setSelectedResources( DavResource... selectedResources )
    {
        // The varargs array is stored as passed. Later changes to the caller's array change the
        // stored selection.
        this.selectedResources = selectedResources;
        for( SelectionListener listener : selectionListeners )
        {
            listener.onResourcesSelected( selectedResources );
        }
    }

    /**
     * Fire that some {@link DavResource}'s has been changed.
     * 
     * @param changedResources to set.
     */
    public void fireResourcesChanged( List<DavResource> changedResources )
    {
        for( ResourceListener listener : resourceListeners )
        {
            listener.onResourcesChanged( changedResources );
        }
    }

    /**
     * Fire the refresh of the complete Resource tree.
     */
    public void fireResourceListRefresh()
    {
        for( ResourceListener listener : resourceListeners )
        {
            listener.onRefresh();
        }
    }

    /**
     * Fire if the {@link DavFolder} was changed.
     * 
     * @param folder which was changed.
     */
    public void fireFolderChanged( DavFolder folder )
    {
        for( FolderListener listener : folderListeners )
        {
            listener.onFolderChanged2( folder );
        }
    }

    /**
     * Fire an action on a {@link DavFolder} to all registered {@link FolderListener}s.
     * 
     * @param folder which was targeted
     * @param source the source of the action
     */
    public void fireFolderAction( DavFolder folder, Object source )
    {
        for( FolderListener listener : folderListeners )
        {
            listener.onFolderAction( folder, source );
        }
    }

    /**
     * Notifies all {@link DialogButtonListener}s of an approve event.
     */
    public void fireNavigateBack()
    {
        // Every navigation listener receives clickApprove. ApproveAction reaches this method.
        for( DialogButtonListener listener : navigationListeners )
        {
            listener.clickApprove();
        }
    }

    /**
     * Notifies all {@link DialogButtonListener}s of a cancel event.
     */
    public void fireNavigateForward()
    {
        // Every navigation listener receives clickCancel. CancelAction reaches this method.
        for( DialogButtonListener listener : navigationListeners )
        {
            listener.clickCancel();
        }
    }

    /**
     * @return the current {@link DavFolder}.
     */
    public DavFolder getCurrentFolder()
    {
        return currentFolder;
    }

    /**
     * @return the selected {@link DavResource}'s.
     */
    public DavResource[] getSelectedResources()
    {
        return selectedResources;
    }

    /**
     * @param view the NavigationHistory
     */
    public void setView( NavigationHistory view )
    {
        this.view = view;
    }

    /**
     * @return the NavigationHistory
     */
    public NavigationHistory getView()
    {
        return view;
    }

    /**
     * @return a {@link TagStore}
     */
    public TagStore getTagger()
    {
        // The store is created lazily on the first call from the connector, then reused for the
        // life of the context.
        if( tagger == null )
        {
            tagger = new TagStore( connector );
        }
        return tagger;
    }

    /**
     * @return the {@link ImageLoader}, a new one is started if there is no running one
     */
    public ImageLoader getImageLoader()
    {
        // A new loader and thread are started when none exists or the previous thread has ended.
        // The old loader is then discarded, so callers should not cache the returned instance
        // across a restart.
        if( imageLoader == null || imageLoaderThread == null || !imageLoaderThread.isAlive() )
        {
            imageLoader = new ImageLoader();
            imageLoaderThread = new Thread( imageLoader, "AsyncImageLoader" );
            imageLoaderThread.start();
        }
        return imageLoader;
    }

    /**
     * @param dialog to set
     */
    public void setDialog( Dialog dialog )
    {
        this.dialog = dialog;
    }

    /**
     * @return the Dialog if it has been set
     */
    public Dialog getDialog()
    {
        return dialog;
    }

    /**
     * @return the tracker for view changes.
     */
    public ChangeTracker getChangeTracker()
    {
        return changeTracker;
    }
}
