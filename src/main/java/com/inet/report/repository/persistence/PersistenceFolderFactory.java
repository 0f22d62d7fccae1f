package com.inet.report.repository.persistence;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PersistenceFolderPermissions;

import java.net.URI;

/**
 * RepositoryNodeFactory to go with the PersistenceFolder and PersistenceResource
 *
 * @see PersistenceFolder
 * @see PersistenceResource
 */
public class PersistenceFolderFactory implements RepositoryNodeFactory
{

    /**
     * The shared listener is passed on to every resource and child factory created here, so all
     * changes reach the same receiver.
     */
    private final CCResourceChangeListener listener;
    private AbstractFolder folder;
    private FolderPermissions permissions;

    /**
     * The constructor.
     *
     * @param folder the AbstractFolder, if there is one
     * @param listener the listener
     */
    public PersistenceFolderFactory( AbstractFolder folder, CCResourceChangeListener listener )
    {
        // The folder may be null until createFolder assigns the folder that owns this factory.
        this.folder = folder;
        this.listener = listener;
    }

    /**
     * Create a resource
     *
     * @param name the name of the resource.
     * @return the resource
     */
    @Override
    public CCResource createResource( String name )
    {
        // With no folder yet, the resource is created with a null location.
        return new AbstractResource( folder, listener,
            new PersistenceResource( folder == null ? null : folder.getLocation(), name ) );
    }

    /**
     * Create a folder
     *
     * @param location the URI of the folder
     * @return the new folder.
     */
    @Override
    public AbstractFolder createFolder( URI location )
    {
        // The child factory needs the new folder and the folder needs the factory, so the factory
        // is made first and its folder is set once the folder exists.
        PersistenceFolderFactory factory = new PersistenceFolderFactory( null, listener );
        AbstractFolder created = new AbstractFolder( this.folder, listener, new PersistenceFolder( factory, location ) );
        factory.folder = created;
        return created;
    }

    /**
     * Get the permissions of a folder.
     *
     * @return the permissions
     */
    @Override
    public FolderPermissions createFolderPermissions()
    {
        // Created lazily and cached, and stays null while no folder is attached.
        if( permissions == null )
        {
            if( folder != null )
            {
                permissions = PersistenceFolderPermissions.create( folder );
            }
        }
        return permissions;
    }

    /**
     * fire the event that something changed.
     *
     * @param state the change that happened
     */
    @Override
    public void setActionState( int state )
    {
        // Without a listener the change is not reported anywhere.
        if( listener != null )
        {
            listener.stateChanged( new FolderChangeEvent( folder, state ) );
        }
    }
}
