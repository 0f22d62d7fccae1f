/*
 * Wraps a WebDAV folder below a server root as an IFolder, handing out WebDavFile and WebDavFolder
 * children that share this folder's location and connector. The constructor computes a relative
 * path from the ancestor chain. Child lists are rebuilt from the DavFolder on every call, and
 * lookups by name return null when the remote entry is absent or does not exist. An int state set
 * by callers drives the tree icon, and clearCache resets it together with the DavFolder's cache.
 * Create operations check arguments and name clashes before touching the server.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.model.FolderChangeListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.utils.FileChooserUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.httpclient.HttpException;

/**
 * Folder representation for folders located on webdav servers
 */
public class WebDavFolder implements IFolder {

	private final DavFolder folder;

	private final IFolder parent;

	private String path;

	private final WebDavLocation location;

	private final WebDavConnector connector;

	/**
	 * Display state: 2 shows the loading icon, 1 a grayed folder, and any other value the plain
	 * folder. clearCache sets it back to 0.
	 */
	private int state;

	/**
	 * New instance
	 * 
	 * @param folder
	 *            DavFolder with basic informations of folder
	 * @param parent
	 *            Parent folder
	 * @param connector
	 *            WebDAV connector
	 * @param location
	 *            Parent WebDAV location
	 */
	public WebDavFolder( DavFolder folder, IFolder parent, WebDavConnector connector, WebDavLocation location ) {
		this.folder = folder;
		this.parent = parent;
		this.connector = connector;
		this.location = location;

		// create path
		path = getDisplayName();
		IFolder currentFolder = this;
		// Starts from this folder's own name and prepends each ancestor that is not a
		// WebDavRootFolder. For "b" under "a" under the root this gives "b", then "a/b", and after
		// the leading slash "/a/b", with no trailing slash.
		while( currentFolder.getParent() != null ) {
			currentFolder = currentFolder.getParent();
			if( !( currentFolder instanceof WebDavRootFolder ) ) {
				path = currentFolder.getDisplayName() + "/" + path;
			}
		}
		path = "/" + path;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ILocation getLocation() {
		return location;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayName() {
		return folder.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRights() {
		return folder.getPermission();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IFile> getFiles() {
		ArrayList<IFile> fileInfos = new ArrayList<IFile>();
		// A null list from the DavFolder counts as empty. Each call creates fresh wrappers, which
		// still compare equal to earlier ones through their URLs.
		List<DavResource> files = folder.getResources();
		if( files != null ) {
			for( DavResource davresource : files ) {
				WebDavFile fi = new WebDavFile( davresource, this, location );
				fileInfos.add( fi );
			}
		}
		return fileInfos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IFolder> getFolders() {
		ArrayList<IFolder> folders = new ArrayList<IFolder>();
		List<DavFolder> dirs = folder.getFolders();
		if( dirs != null ) {
			for( DavFolder davfolder : dirs ) {
				WebDavFolder fi = new WebDavFolder( davfolder, this, connector, location );
				folders.add( fi );
			}
		}
		return folders;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon( boolean expanded, boolean leaf ) {
		// State 2 wins regardless of the expanded flag. For every other state the icon depends on
		// expanded, and state 1 also grays it.
		switch( state ) {
			case 2:
				return ICON_LOADING;
			default:
				Icon newIcon = null;
				if( expanded ) {
					newIcon = FileChooserUtils.getIcon( "folder_open_16.png" );
				} else {
					newIcon = FileChooserUtils.getIcon( "folder_close_16.png" );
				}
				// Graying is skipped if the icon resource could not be loaded, so null is returned
				// as is.
				if( state == 1 && newIcon != null ) {
					newIcon = FileChooserUtils.toGrayIcon( newIcon );
				}
				return newIcon;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return folder.getFolder().getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder getParent() {
		return parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAbsolutePath() {
		String url = folder.getFolder().getHttpURL().toString();
		// Adds a trailing slash, so equals matches whether or not the server's URL has one;
		// ".../docs" becomes ".../docs/".
		if( !url.endsWith( "/" ) ) {
			url += "/";
		}
		return url;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRelativePath() {
		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void clearCache() {
		// Resets the display state before clearing the DavFolder cache. The method is
		// synchronized, as is the root folder's version.
		setState( 0 );
		folder.clearCache();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInitialzed() {
		// Always reports true, unlike the root folder, which checks the connection.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj instanceof WebDavFolder ) {
			return getAbsolutePath().equals( ( ( WebDavFolder )obj ).getAbsolutePath() );
		}
		return super.equals( obj );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setState( int state ) {
		this.state = state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getState() {
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFolderChangedListener( FolderChangeListener l ) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists() {
		return folder.exists();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder getRoot() {
		// Follows parent links until one is null and returns that topmost folder, which is this
		// folder itself if it has no parent.
		IFolder currentFolder = this;
		while( currentFolder.getParent() != null ) {
			currentFolder = currentFolder.getParent();
		}
		return currentFolder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFile createFile( String fileName, InputStream dataStream ) throws IllegalArgumentException, IOException {
		// Null arguments are rejected before any server call. An HttpException is turned into an
		// IOException that carries the file name.
		if( fileName == null || dataStream == null ) {
			throw new IllegalArgumentException( "Name or content have not to be null" );
		}
		DavResource dres = null;
		try {
			dres = folder.createResource( fileName, dataStream, connector );
		} catch( HttpException e ) {
			throw new IOException( "File with name '" + fileName + "' could not be created" );
		}
		// The stream is closed here only when the new resource exists on the server; on every
		// failure path the caller still owns it.
		if( dres != null && dres.exists() ) {
			dataStream.close();
			return new WebDavFile( dres, this, location );
		}
		throw new IOException( "File with name '" + fileName + "' could not be created" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder createFolder( String folderName ) throws IllegalArgumentException, IOException {
		if( folderName == null ) {
			throw new IllegalArgumentException( "Name have not to be null" );
		}
		// An existing folder of that name raises IllegalArgumentException rather than IOException,
		// and no create request is sent.
		DavFolder df = folder.getFolder( folderName );
		if( df != null && df.exists() ) {
			throw new IllegalArgumentException( "Folder with the name '" + folderName + "' already exists" );
		}
		if( !folder.createFolder( folderName ) ) {
			throw new IOException( "Folder with name '" + folderName + "' could not be created" );
		}
		// The cache is cleared before the new folder is looked up by name, and the result of that
		// lookup is wrapped without a null check.
		folder.clearCache();
		// Return created folder
		df = folder.getFolder( folderName );
		return new WebDavFolder( df, this, connector, location );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder getFolder( String name ) {
		// Returns null both when the folder is missing and when the DavFolder reports it does not
		// exist.
		DavFolder dF = folder.getFolder( name );
		if( dF != null && dF.exists() ) {
			return new WebDavFolder( dF, this, connector, location );
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFile getFile( String name ) {
		// Same rule as getFolder: a null or non-existing resource gives null.
		DavResource dR = folder.getResource( name );
		if( dR != null && dR.exists() ) {
			return new WebDavFile( dR, this, location );
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean rename( String name ) {
		return folder.rename( name );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete() {
		return folder.delete();
	}

	/**
	 * Returns the WebDAV connector, necessary to connect to the WebDAV server
	 * 
	 * @return WebDavConnector with informations about server connection
	 */
	public WebDavConnector getConnector() {
		return connector;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
