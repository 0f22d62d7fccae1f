package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.search.SearchCriteria;
import com.inet.report.repository.filechooser.tagging.TagCatalog;
import com.inet.report.repository.filechooser.view.ThumbnailLoader;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the current state of folder selection and tag selection.
 * 
 */
public class ChooserState
{

    private List folderListeners = new ArrayList();

    private List tagListeners = new ArrayList();

    private List commandListeners = new ArrayList();

    private List folderSelectionListeners = new ArrayList();

    private DavFolder currentFolder;

    private DavResource[] currentResources;

    private WebDavConnector connector;

    private SearchCriteria search;

    private NavigationHistory history;

    private TagCatalog tagModel;

    private ThumbnailLoader fileView;

    private Dialog dialog;

    private Thread loaderThread;

    /** 
     * Creates a new state object. 
     * 
     * @param connector to open dav folders
     */
    public ChooserState( WebDavConnector connector )
    {
        this.connector = connector;
    }

    /** 
     * Returns the connector for dav folders.
     */
    public WebDavConnector getConnector()
    {
        return connector;
    }

    /** 
     * Returns the current search criteria. 
     */
    public SearchCriteria getSearch()
    {
        return search;
    }

    /** 
     * Sets the current search criteria. 
     */
    public void setSearch( SearchCriteria search )
    {
        this.search = search;
    }

    /**
     * Adds a folder listener.
     * @param listener listens to folder selection changes
     * */
    public void addFolderSelectionListener( FolderListener listener )
    {
        folderSelectionListeners.add( listener );
    }

    /** 
     * Adds a command listener. 
     */
    public void addCommandListener( CommandListener listener )
    {
        commandListeners.add( listener );
    }

    /**
     * Adds a tag listener.
     * @param listener listens to tag selection changes
     * */
    public void addTagListener( TagListener listener )
    {
        tagListeners.add( listener );
    }

    public void addFolderListener( FileSelectionListener listener )
    {
        folderListeners.add( listener );
    }

    /**
     * Listeners are told even when the folder is the same as before or null.
     */
    public void setCurrentFolder( DavFolder folder )
    {
        currentFolder = folder;
        for( Iterator it = folderListeners.iterator(); it.hasNext(); )
        {
            ( (FileSelectionListener)it.next() ).folderChanged( folder );
        }
    }

    public void setCurrentResources( DavResource... resources )
    {
        currentResources = resources;
        for( Iterator it = folderListeners.iterator(); it.hasNext(); )
        {
            ( (FileSelectionListener)it.next() ).resourcesChanged( resources );
        }
    }

    /** 
     * Called when the tag selection has changed.
     */
    public void notifyTagsChanged( List tags )
    {
        for( Iterator it = tagListeners.iterator(); it.hasNext(); )
        {
            ( (TagListener)it.next() ).tagsChanged( tags );
        }
    }
    
    public void notifyClose()
    {
        for( Iterator it = tagListeners.iterator(); it.hasNext(); )
        {
            ( (TagListener)it.next() ).onClose();
        }
    }

    /** 
     * Called when a folder has been opened.
     */
    public void notifyFolderOpened( DavFolder folder )
    {
        for( Iterator it = folderSelectionListeners.iterator(); it.hasNext(); )
        {
            ( (FolderListener)it.next() ).folderOpened( folder );
        }
    }

    /** 
     * Called when a folder action was triggered.
     */
    public void notifyFolderAction( DavFolder target, Object command )
    {
        for( Iterator it = folderSelectionListeners.iterator(); it.hasNext(); )
        {
            ( (FolderListener)it.next() ).folderAction( target, command );
        }
    }

    public void fireApprove()
    {
        for( Iterator it = commandListeners.iterator(); it.hasNext(); )
        {
            ( (CommandListener)it.next() ).approve();
        }
    }

    public void fireCancel()
    {
        for( Iterator it = commandListeners.iterator(); it.hasNext(); )
        {
            ( (CommandListener)it.next() ).cancel();
        }
    }

    /** 
     * Returns the current folder. 
     */
    public DavFolder getCurrentFolder()
    {
        return currentFolder;
    }

    /** 
     * Returns the current selection. 
     */
    public DavResource[] getCurrentResources()
    {
        return currentResources;
    }

    /** 
     * Sets the current browser history. This history is used to enable/disable
     * the back and forward buttons.
     */
    public void setHistory( NavigationHistory history )
    {
        this.history = history;
    }

    /** 
     * Returns the model for browser navigation. 
     */
    public NavigationHistory getHistory()
    {
        return history;
    }

    /** 
     * Returns the model for tag selection. 
     */
    public TagCatalog getTagModel()
    {
        if( tagModel == null )
            tagModel = new TagCatalog( connector );
        return tagModel;
    }

    /** 
     * Returns the model for preview rendering. 
     */
    public ThumbnailLoader getFileView()
    {
        // A new loader and thread are started when none exists or the previous thread has ended,
        // so callers always get a loader with a live thread.
        if( fileView == null || loaderThread == null || !loaderThread.isAlive() )
        {
            fileView = new ThumbnailLoader();
            loaderThread = new Thread( fileView, "AsyncImageLoader" );
            loaderThread.start();
        }
        return fileView;
    }

    /** 
     * Sets the current open dialog. 
     */
    public void setDialog( Dialog dialog )
    {
        this.dialog = dialog;
    }

    /** 
     * Returns the current open dialog. 
     */
    public Dialog getDialog()
    {
        return dialog;
    }

}
