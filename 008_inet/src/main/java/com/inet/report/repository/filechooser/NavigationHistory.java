/*
 * Records the folders that become current in the chooser state as a list with a cursor, and drives
 * the back and forward buttons and tree navigation from it. The constructor registers the object
 * as a folder listener and as the state's history. folderChanged appends entries and updates
 * button enabling, while goBack and goForward move the cursor and hand the folder to the tree
 * view, which must be set first.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.directorytree.FolderTreePanel;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides access to the history of opened folders.
 * 
 */
public class NavigationHistory implements FileSelectionListener
{

    private List history = new ArrayList();

    private List backButtons = new ArrayList();

    private List forwardButtons = new ArrayList();

    /**
     * Once the list is non-empty, this is the index of the current entry; trimHistory pulls it
     * back after the first add leaves it at 1 with one entry.
     */
    private int position = 0;

    private FolderTreePanel treeView;

    /** 
     * Creates a new instance of the navigation history.
     * 
     * @param chooserState to get folder selection messages from the state.
     */
    public NavigationHistory( ChooserState chooserState )
    {
        chooserState.addFolderListener( (FileSelectionListener)this );
        chooserState.setHistory( this );
    }

    public void folderChanged( DavFolder folder )
    {
        // Search folders, null, and a folder equal to the current entry are not recorded.
        if( !( folder instanceof SearchFolder ) && folder != null
            && ( position < history.size() || history.size() == 0 )
            && !( history.size() > 0 && folder.equals( (DavFolder)history.get( position ) ) ) )
        {
            // Forward entries are dropped first: at position 1 of 4 entries, entries 2 and 3 are
            // removed before the new folder is appended.
            while( position < history.size() - 1 )
                history.remove( history.size() - 1 );
            history.add( folder );
            position++;
            trimHistory();
        }
        for( Iterator it = backButtons.iterator(); it.hasNext(); )
            ( (Component)it.next() ).setEnabled( position > 0 );
        for( Iterator it = forwardButtons.iterator(); it.hasNext(); )
            ( (Component)it.next() ).setEnabled( position < history.size() - 1 );
    }

    /**
     * Keeps at most 10 entries by dropping the oldest; with 11 entries and position 10, one entry
     * is removed and position is clamped to 9.
     */
    private void trimHistory()
    {
        final int MAX_HISTORY = 10;
        while( history.size() > MAX_HISTORY )
            history.remove( 0 );
        if( position >= history.size() )
            position = history.size() - 1;
    }

    public void resourcesChanged( DavResource... resources )
    {
    }

    public void addBackButton( Component button )
    {
        if( !backButtons.contains( button ) )
            backButtons.add( button );
    }

    public void addForwardButton( Component button )
    {
        if( !forwardButtons.contains( button ) )
            forwardButtons.add( button );
    }

    public void goBack()
    {
        if( position > 0 )
        {
            if( position >= history.size() )
                position = history.size() - 1;
            else
                position--;
        }
        if( position == -1 )
            position = 0;
        else
        {
            DavFolder folder = (DavFolder)history.get( position );
            // Entries whose folder no longer exists are skipped by stepping back again, down to
            // the first entry.
            if( folder.exists() )
                treeView.folderChanged( folder );
            else if( position > 0 )
                goBack();
        }
    }

    public void goForward()
    {
        if( position < history.size() - 1 )
            position++;
        DavFolder folder = (DavFolder)history.get( position );
        // If the next folder is gone, goBack moves the cursor back to the previous entry and opens
        // that folder instead.
        if( folder.exists() )
            treeView.folderChanged( folder );
        else
            goBack();
    }

    public void setTreeView( FolderTreePanel treeView )
    {
        this.treeView = treeView;
    }

}
