package com.inet.report.repository.abstracts;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;

/**
 * Creates the folder and resource objects of a store below one parent folder, so the store's
 * {@link CCFolderImpl} needs to know nothing of the logical layer.
 */
public interface RepositoryNodeFactory
{
    /**
     * Creates the resource object for a name in the parent folder.
     * @param name the name of the resource
     * @return the resource
     */
    public CCResource createResource( String name );

    /**
     * Creates the folder object for a location of the store, as a child of the parent folder.
     * @param location the location of the folder
     * @return the folder
     */
    public AbstractFolder createFolder( URI location );

    /**
     * @return the permissions of the parent folder
     */
    public FolderPermissions createFolderPermissions();

    /**
     * Reports a change of the parent folder (e.g. 2 while it is renamed, 0 when done) to the change listener.
     * @param state the change type
     */
    public void setActionState( int state );
}
