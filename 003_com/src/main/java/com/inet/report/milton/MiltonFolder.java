/*
 * Supplies a Folder that holds only a name, an optional parent folder and a PathResolver. Most
 * lookup, change and permission methods return null, false or 0, or do nothing. Two methods use
 * the stored data: getFolders returns the parent, and getUri borrows the URI of the resolver's
 * repository root. The folder reports itself as a readable, non-writable root that does not exist.
 */
package com.inet.report.milton;

import com.inet.report.repository.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A placeholder folder that only knows its name and its parent folder.
 */
public class MiltonFolder implements Folder {
	
	private final String name;
	private final PathResolver provider;
	private final Folder parentFolder;
	
	/*
	 * For invissible parents
	 */
	public MiltonFolder(String name, Folder parentFolder, PathResolver provider) {
		this.name = name;
		this.parentFolder = parentFolder;
		this.provider = provider;
	}

	public boolean isSubfolderOf(Folder folder) {
		return false;
	}

	public Folder getFolder(String path) {
		return null;
	}

	public Resource2 getResource(String path) {
		return null;
	}

	public boolean delete() {
		return false;
	}

	
	public boolean delete(boolean caseInsensitive) {
		return false;
	}

	public boolean hasFolder(String path) {
		return false;
	}

	
	public boolean moveTo(Folder parentFolder) {
		return false;
	}

	public Repository getRepository() {
		return null;
	}

	public Folder createFolder(String path) {
		return null;
	}

	
	public FolderPermissions getPermissionSet() {
		return null;
	}

	
	/**
	 * The list holds the parent rather than subfolders, and is empty when no parent was given. A
	 * new list is built on each call, so a caller that edits it leaves this folder unchanged.
	 */
	public List<Folder> getFolders() {
		ArrayList<Folder> list = new ArrayList<Folder>();
		if (parentFolder != null) {
			list.add(parentFolder);
		}
		return list;
	}

	
	public URI getUri() {
		// The repository is looked up on every call, so the result follows whatever the resolver
		// holds at that moment. It is null while the resolver has no repository, and otherwise is
		// the root folder's URI shared by every placeholder on the same resolver.
		Repository repository = provider.getRepository();
		return ( repository != null) ? repository.getRootFolder().getUri() : null;
	}

	
	public String getName() {
		return name;
	}

	
	public int getPermission(String userName) {
		return 0;
	}

	
	public Resource2 findResource(String path) {
		return null;
	}

	
	public boolean isRoot() {
		return true;
	}

	
	public List<Resource2> getResources() {
		return null;
	}

	
	public boolean rename(String name) {
		return false;
	}

	
	public void addListener(ResourceListener l) {
	}

	
	/**
	 * Returns null even when a parent folder was passed in, so that parent is reachable only
	 * through getFolders.
	 */
	public Folder getParent() {
		return null;
	}

	
	public boolean exists() {
		return false;
	}

	
	public boolean isReadable() {
		return true;
	}

	
	public boolean isWritable() {
		return false;
	}

	
	public List<Resource2> listResources() {
		return null;
	}

}
