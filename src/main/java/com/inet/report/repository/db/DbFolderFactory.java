package com.inet.report.repository.db;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;

/**
 * Creates the folders and resources of the database repository below a parent folder: the rows of TBLFOLDER and
 * TBLRESOURCE whose parent is the folder id of the parent.
 */
public class DbFolderFactory implements RepositoryNodeFactory
{
    private final DbConnection             database;

    /** Set after the folder of a new factory exists, see {@link #createFolder(URI)}. */
    private AbstractFolder                 parentFolder;

    private final CCResourceChangeListener changeListener;

    /**
     * Creates a new instance.
     * @param database the connection to the repository database
     * @param parent the folder the created nodes belong to, null for the root folder
     * @param changeListener the listener of the repository, passed to all created nodes
     */
    public DbFolderFactory( DbConnection database, AbstractFolder parent, CCResourceChangeListener changeListener )
    {
        this.database = database;
        this.parentFolder = parent;
        this.changeListener = changeListener;
    }

    /**
     * The folder id of the parent folder, 0 for the root.
     * @return the id
     */
    private int getParentId()
    {
        return parentFolder == null ? 0 : ((DbFolder)parentFolder.getCCFolderImpl()).getFolderId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String name )
    {
        URI location = parentFolder == null ? null : parentFolder.getLocation();
        return new AbstractResource( parentFolder, changeListener, new DbResource( database, getParentId(), location, name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolder( URI location )
    {
        // the folder needs its factory and the factory needs the folder as parent of the nodes it creates
        DbFolderFactory factory = new DbFolderFactory( database, null, changeListener );
        AbstractFolder folder = new AbstractFolder( parentFolder, changeListener, new DbFolder( database, factory, location, getParentId() ) );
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
