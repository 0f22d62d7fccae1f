/*
 * Shared state for the chooser's components: it holds the current folder, the selected resources,
 * the connector, the search criteria, the sort state and the owning dialog. It passes changes to
 * four separate listener lists. Setting the folder or the selection notifies SelectionListeners,
 * while the notify and fire methods forward events to FileChooserListeners, FolderListeners and
 * ButtonActions. Every notification runs synchronously on the caller's thread, in the order the
 * listeners were added. The tag manager and image loader are created on first request, and the
 * image loader runs on its own thread, which is replaced whenever it has ended.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.search.SearchCriteria;
import com.inet.report.repository.filechooser.tagging.TagManager;
import com.inet.report.repository.filechooser.view.ImageLoader;
import com.inet.report.repository.filechooser.view.SortState;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Organizes all Information about the current Folder and selected Resource
 */
public class FileChooser
{

    /**
     * Despite the name, these listeners receive both folderChanged and resourcesChanged.
     */
    private List<SelectionListener> folderListeners = new ArrayList<SelectionListener>();
    private List<FileChooserListener> resourceListeners = new ArrayList<FileChooserListener>();
    /**
     * Receive clickOk from notifyStart and clickCancel from notifyStop.
     */
    private List<ButtonActions> activityListeners = new ArrayList<ButtonActions>();
    /**
     * Receive refreshFolder from notifyFolderRemoved and onFolderChanged from fireFolderEvent.
     */
    private List<FolderListener> folderEventListeners = new ArrayList<>();
    private DavFolder currentFolder;
    private DavResource[] selectedResources;
    private WebDavConnector connector;
    private SearchCriteria searchModel;
    private FolderHistory chooserHandler;
    private TagManager tagManager;
    private ImageLoader imggLoader;
    private Dialog dialog;
    /**
     * Thread running imggLoader; getImageLoader checks whether it is still alive.
     */
    private Thread loaderThread;
    private SortState sortState;

    public FileChooser( WebDavConnector connector )
    {
        this.connector = connector;
        // Created once here and only reset afterwards, so callers holding the SortState keep
        // seeing the live instance.
        sortState = new SortState();
    }

    public WebDavConnector getConnector()
    {
        return connector;
    }

    public SearchCriteria getSearchModel()
    {
        return searchModel;
    }

    public void setSearchModel( SearchCriteria searchModel )
    {
        this.searchModel = searchModel;
    }

    public void addFolderListener( SelectionListener listener )
    {
        folderListeners.add( listener );
    }

    public void addResourceListener( FileChooserListener listener )
    {
        resourceListeners.add( listener );
    }

    public void addActivityListener( ButtonActions listener )
    {
        activityListeners.add( listener );
    }

    public void addFolderEventListener( FolderListener listener )
    {
        folderEventListeners.add( listener );
    }

    public void setCurrentFolder( DavFolder folder )
    {
        // The comparison is by reference, so passing the same instance keeps the sort order, while
        // a different but equal folder object resets it.
        if( folder != currentFolder )
            sortState.reset();
        currentFolder = folder;
        // Listeners are notified even when the folder did not change.
        for( SelectionListener listener : folderListeners )
        {
            listener.folderChanged( folder );
        }
    }

    /**
     * The array is stored as passed and handed to listeners through resourcesChanged.
     */
    public void setSelectedResources( DavResource... resources )
    {
        selectedResources = resources;
        for( SelectionListener listener : folderListeners )
        {
            listener.resourcesChanged( resources );
        }
    }

    public void notifyResourceListeners( List<DavResource> selection )
    {
        for( FileChooserListener listener : resourceListeners )
        {
            listener.resourcesSelected( selection );
        }
    }

    /**
     * Despite the name, this only tells resource listeners that the selection was cleared.
     */
    public void notifyRefresh()
    {
        for( FileChooserListener listener : resourceListeners )
        {
            listener.selectionCleared();
        }
    }

    /**
     * Listeners get the parent of the removed folder, so they can reload its contents.
     */
    public void notifyFolderRemoved( DavFolder parent )
    {
        for( FolderListener listener : folderEventListeners )
        {
            listener.refreshFolder( parent );
        }
    }

    public void fireFolderEvent( DavFolder folder, Object changed )
    {
        for( FolderListener listener : folderEventListeners )
        {
            listener.onFolderChanged( folder, changed );
        }
    }

    public void notifyStart()
    {
        for( ButtonActions listener : activityListeners )
        {
            listener.clickOk();
        }
    }

    public void notifyStop()
    {
        for( ButtonActions listener : activityListeners )
        {
            listener.clickCancel();
        }
    }

    public DavFolder getCurrentFolder()
    {
        return currentFolder;
    }

    public DavResource[] getSelectedResources()
    {
        return selectedResources;
    }

    public void setChooserHandler( FolderHistory h )
    {
        chooserHandler = h;
    }

    public FolderHistory getChooserHandler()
    {
        return chooserHandler;
    }

    public TagManager getTagManager()
    {
        // Built lazily with the connector given to the constructor, and reused afterwards.
        if( tagManager == null )
            tagManager = new TagManager( connector );
        return tagManager;
    }

    public ImageLoader getImageLoader()
    {
        // A fresh loader and thread replace the old ones when there is none yet or the previous
        // thread has ended. A caller still holding the old loader keeps an instance whose thread
        // is gone.
        if( imggLoader == null || loaderThread == null || !loaderThread.isAlive() )
        {
            imggLoader = new ImageLoader();
            loaderThread = new Thread( imggLoader,"AsyncImageLoader" );
            loaderThread.start();
        }
        return imggLoader;
    }

    public void setDialog( Dialog dialog )
    {
        this.dialog = dialog;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    /**
     * @return the sortState
     */
    public SortState getSortState()
    {
        return sortState;
    }
}
