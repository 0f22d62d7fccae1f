/*
 * Supplies the folder operations of a database-backed repository folder by wrapping DbResource and
 * DbFolder objects in AbstractResource and AbstractFolder, all sharing one DbConnection, change
 * listener and permissions info. The folder field may be null, in which case the folder id used
 * for children is 0.
 */
package com.inet.report.repository.db;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.FolderOperations;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.FolderPermissionsFactory;
import com.inet.report.repository.permission.PermissionsInfo;

import java.net.URI;

public class DbRootFolder implements FolderOperations{
	
	private AbstractFolder folder;
	private final RepositoryChangeListener listener;
	private final PermissionsInfo permissionsInfo;
	private FolderPermissions permissions;
	private final DbConnection connection;
	
	public DbRootFolder(final DbConnection connection, AbstractFolder folder, RepositoryChangeListener listener, PermissionsInfo permissionsInfo) {
		this.connection = connection;
		this.folder = folder;
        this.listener = listener;
        this.permissionsInfo = permissionsInfo;
	}

	@Override
	public CCResource createResource(String childUUID) {
		return new AbstractResource(folder, listener, permissionsInfo, new DbResource(connection, getFolderId(), folder.getLocation(), childUUID));
	}

	/**
	 * Returns 0 while no folder is set; otherwise the folder's implementation must be a DbFolder,
	 * or the cast fails.
	 */
	protected int getFolderId(){
		return folder == null ? 0 : ((DbFolder)folder.getCCFolderImpl()).getFolderId();
	}

	@Override
	public AbstractFolder getFolderByLocation(URI childUUID) {
	    // The child gets its own operations object built with a null folder, because the
	    // AbstractFolder it belongs to does not exist yet; the field is filled in just after
	    // construction, so until then that object reports folder id 0.
	    DbRootFolder rootOperations = new DbRootFolder(connection, null, listener, permissionsInfo);
		AbstractFolder abstractFolder = new AbstractFolder(folder, permissionsInfo, listener, new DbFolder(connection, rootOperations, childUUID, getFolderId()));
		rootOperations.folder = abstractFolder;
		return abstractFolder;
	}

	@Override
	public FolderPermissions getFolderPermissionsInfo() {
		// Built once and cached; while folder is null it stays null and is tried again on the next
		// call.
		if(permissions == null && folder != null){
			permissions = FolderPermissionsFactory.createPermissions((DbFolder)folder.getCCFolderImpl(), permissionsInfo);
		} 
		return permissions;
	}

    @Override
    public void applyPermissionMode(int permissionMode)
    {
        listener.stateChanged(new FolderChangeEvent(folder, permissionMode));
    }

}
