package com.inet.report.repository.db;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.FolderFactory;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsFactory;

import java.net.URI;

/**
 * Factory that creates resources and folders for the database repository
 */
public class DbFolderFactory implements FolderFactory
{

    /**
     * This is null for the root factory and for a child factory until createFolder assigns the new
     * folder.
     */
    private AbstractFolder folder;
    private final CCResourceChangeListener changeListener;
    private final DatabaseConnection database;
    private FolderPermissions permissions;

    /**
     * Creates a new Instance
     *
     * @param database the database connection to use
     * @param folder the folder to use
     * @param changeListener the listener to listen to resource changes
     */
    public DbFolderFactory( DatabaseConnection database, AbstractFolder folder, CCResourceChangeListener changeListener )
    {
        this.database = database;
        this.folder = folder;
        this.changeListener = changeListener;
    }

    @Override
    public CCResource createResource( String name )
    {
        return new AbstractResource( folder, changeListener, new DbResource( database, getFolderId(), folder.getLocation(), name ) );
    }

    /**
     * @return the folderId
     */
    protected int getFolderId()
    {
        // A null folder yields parent id 0, the PARENTID under which the root row is stored.
        return folder == null ? 0 : ((DbFolderImpl)folder.getCCFolderImpl()).getFolderId();
    }

    @Override
    public AbstractFolder createFolder( URI location )
    {
        // The child factory must exist before the DbFolderImpl, which needs it in its constructor,
        // but it can only get its folder after the AbstractFolder is built.
        DbFolderFactory factory = new DbFolderFactory( database, null, changeListener );
        AbstractFolder newFolder =
            new AbstractFolder( folder, changeListener, new DbFolderImpl( database, factory, location, getFolderId() ) );
        // Without this step, resources created in the child would get folder id 0 and a null
        // folder.
        factory.folder = newFolder; // set the folder for further creations of resources
        return newFolder;
    }

    @Override
    public FolderPermissions getPermissions()
    {
        // This is cached once a folder is set; with a null folder it stays null and is recomputed
        // on each call.
        if( permissions == null && folder != null )
        {
            permissions = PermissionsFactory.createFolderPermissions( folder );
        }
        return permissions;
    }

    @Override
    public void fireStateChanged( int type )
    {
        changeListener.stateChanged( new FolderChangeEvent( folder, type ) );
    }
}
