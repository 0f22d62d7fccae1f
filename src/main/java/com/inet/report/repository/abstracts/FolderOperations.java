package com.inet.report.repository.abstracts;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;

/**
 * An interface to perform common operations on a folder object.
 */
public interface FolderOperations
{
    /**
     * Returns an element that represents a resource. 
     * 
     * @param name the resourceName 
     * @return the resource or null;
     */
    public CCResource createResource( String name );

    /**
     * Get the folder by specified URI
     * 
     * @param location the URI of the folder that should be searched
     * @return the folder or null
     */
    public AbstractFolder getFolderByLocation( URI location );

    /**
     * Get the permission info for this folder
     * 
     * @return the folder permission
     */
    public FolderPermissions getFolderPermissionsInfo();

    /**
     * Update the permission mode
     * 
     * @param oldMode the previous permission mode
     */
    public void applyPermissionMode( int oldMode );
}
