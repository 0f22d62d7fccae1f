/*
 * Acts as the factory behind FileFolder. It wraps FileFolder and FileResource2 objects in
 * AbstractFolder and AbstractResource, loads folder permissions, and forwards permission-mode
 * events for its own folder. Each folder gets its own context, whose folder field is filled in
 * right after the wrapper exists. The repository's root comes from a context with no folder, so
 * the root has no parent.
 */
package com.inet.report.repository.file;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.FolderOperations;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsInfo;

import java.net.URI;

/**
 * FolderContext which contains all creation for resource files and folders instances for the FileRepository.
 */
public class FolderContext implements FolderOperations
{

    /**
     * Null in the root's creating context; resources created there get a null folder location.
     */
    private AbstractFolder folder;

    private final RepositoryChangeListener listener;

    private final PermissionsInfo permissionsInfo;

    private FolderPermissions folderPermissions;

    /**
     * @param folder the folder of this context, can be <code>null</code>
     * @param listener the listener for state changes
     * @param permissionsInfo the permissions info
     */
    public FolderContext( AbstractFolder folder, RepositoryChangeListener listener, PermissionsInfo permissionsInfo )
    {
        this.folder = folder;
        this.listener = listener;
        this.permissionsInfo = permissionsInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String resourceName )
    {
        return new AbstractResource( folder, listener, permissionsInfo, new FileResource2( folder == null ? null : folder.getLocation(), resourceName ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderByLocation( URI uri )
    {
        // The child context starts without a folder because its AbstractFolder does not exist yet;
        // it is assigned right after. The new wrapper's parent is this context's folder.
        FolderContext childContext = new FolderContext( null, listener, permissionsInfo );
        AbstractFolder childFolder = new AbstractFolder( folder, permissionsInfo, listener, new FileFolder( childContext, uri ) );
        childContext.folder = childFolder;
        return childFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissionsInfo()
    {
        // Loaded once and cached. Without a folder it returns null and tries again on later calls.
        if( folderPermissions == null && folder != null )
        {
            folderPermissions = FolderPermissions.getInstance( folder.getLocation(), permissionsInfo );
        }
        return folderPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyPermissionMode( int mode )
    {
        // No event is sent when there is no listener.
        if( listener != null )
        {
            listener.stateChanged( new FolderChangeEvent( folder, mode ) );
        }
    }

}
