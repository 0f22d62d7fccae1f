package com.inet.report.repository.filesystem;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;

/**
 * Creates the file system folders and resources below a parent folder.
 */
public class FileNodeFactory implements RepositoryNodeFactory
{
    /** Set after the folder of a new factory exists, see {@link #createFolder(URI)}. */
    private AbstractFolder                 parentFolder;

    private final CCResourceChangeListener changeListener;

    /**
     * Creates a new instance.
     * @param parent the folder the created nodes belong to, null for the root folder
     * @param changeListener the listener of the repository, passed to all created nodes
     */
    public FileNodeFactory( AbstractFolder parent, CCResourceChangeListener changeListener )
    {
        this.parentFolder = parent;
        this.changeListener = changeListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String name )
    {
        return new AbstractResource( parentFolder, changeListener, new FileResource( parentFolder == null ? null : parentFolder.getLocation(), name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolder( URI location )
    {
        // the folder needs its factory and the factory needs the folder as parent of the nodes it creates
        FileNodeFactory factory = new FileNodeFactory( null, changeListener );
        AbstractFolder folder = new AbstractFolder( parentFolder, changeListener, new FileFolder( factory, location ) );
        factory.parentFolder = folder;
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions createFolderPermissions()
    {
        return parentFolder == null ? null : FolderPermissions.getInstance( parentFolder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActionState( int state )
    {
        if( changeListener != null && parentFolder != null )
        {
            changeListener.stateChanged( new FolderChangeEvent( parentFolder, state ) );
        }
    }
}
