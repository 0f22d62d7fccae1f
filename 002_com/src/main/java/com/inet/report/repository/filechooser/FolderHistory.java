package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.directorytree.DirectoryTreePanel;
import com.inet.report.repository.filechooser.search.SearchLocation;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Manges the history and allow back and forward actions on a list of folders.
 * States are stored for components. The components should be enabled if the
 * current history allows an operation.
 * 
 */
public class FolderHistory implements SelectionListener
{

    /**
     * Visited folders, oldest first, at most 10. position indexes the current entry.
     */
    private List<DavFolder> folders = new ArrayList<DavFolder>();

    private List<Component> backComponents = new ArrayList<Component>();

    private List<Component> forwardComponents = new ArrayList<Component>();

    /**
     * The current position in folder history.
     */
    private int position = 0;

    private DirectoryTreePanel navigator;

    /**
     * @param fileList
     */
    public FolderHistory( FileChooser fileList )
    {
        // listen to folder changes
        fileList.addFolderListener( (SelectionListener)this );

        // register as the history of the file list
        fileList.setHistory( this );
    }

    @Override
    public void folderChanged( DavFolder folder )
    {
        // ignore history on seacr folder
        if( !(folder instanceof SearchLocation) && folder != null && (position < folders.size() || folders.size() == 0) && (folders.size() == 0 || !folder.equals( folders.get( position ) )) )
        {
            // add the new folder
            while( position < folders.size() - 1 )
            {
                folders.remove( folders.size() - 1 );
            }
            folders.add( folder );
            position++;
            // limit the history
            trimHistory();
        }

        // set back enabled:
        for( Component command : backComponents )
        {
            // Back and forward states are refreshed on every folder change, even when nothing was
            // recorded.
            command.setEnabled( position > 0 );
        }

        // set forward enabled: 
        for( Component command : forwardComponents )
        {
            command.setEnabled( position < folders.size() - 1 );
        }
    }

    private void trimHistory()
    {
        // limit the history
        while( folders.size() > 10 )
        {
            folders.remove( 0 );
        }
        if( position >= folders.size() )
        {
            position = folders.size() - 1;
        }
    }

    @Override
    public void resourcesChanged( DavResource... res )
    {
        // ignore !
    }

    /**
     * Add the component to the list of components that are set disabled if the
     * back action is not possible.
     * 
     * @param component the component to set visible
     */
    public void addBackComponent( Component component )
    {
        if( !backComponents.contains( component ) )
        {
            backComponents.add( component );
        }
    }

    /**
     * Add the component to the list of components that are set disabled if the
     * foreward action is not possible.
     * 
     * @param component the component to set visible
     */
    public void addForwardComponent( Component component )
    {
        if( !forwardComponents.contains( component ) )
        {
            forwardComponents.add( component );
        }
    }

    /**
     * Move to the previous folder if possible.
     */
    public void back()
    {
        if( position > 0 )
        {
            // A position past the end is clamped to the last entry; otherwise it steps back one.
            if( position >= folders.size() )
            {
                position = folders.size() - 1;
            }
            else
            {
                position--;
            }
        }
        if( position == -1 )
        {
            position = 0;
            return;
        }
        DavFolder selected = folders.get( position );
        if( selected.exists() )
        {
            navigator.selectFolder( selected );
        }
        else if( position > 0 )
        {
            back();
        }
    }

    /**
     * Move to the next folder if possible.
     */
    public void forward()
    {
        if( position < folders.size() - 1 )
        {
            position++;
        }
        DavFolder selected = folders.get( position );
        if( selected.exists() )
        {
            navigator.selectFolder( selected );
        }
        else
        {
            back();
        }
    }

    /**
     * @param directoryTree
     */
    public void setNavigator( DirectoryTreePanel directoryTree )
    {
        // Must be set before back or forward selects a folder.
        navigator = directoryTree;
    }
}
