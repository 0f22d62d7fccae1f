/*
 * Represents one WebDAV server connection as the top node of the tree, with no parent and the
 * relative path "/". Most reads first call checkVersion, which stores in connected whether the
 * connector accepts major version 10. When it is not accepted, lists are empty, lookups and
 * getDavFolder return null, rights are 0 and rename is false. The server's root DavFolder is
 * fetched from the connector on every call, and its entries are wrapped with this object as
 * parent. clearCache resets state, the version result and the cached rights so they are worked out
 * again. An int state and an error message feed the icon and the UI.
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
 * Root folder representation for folders located on webdav servers
 */
public class WebDavRootFolder implements IFolder {

	private final WebDavLocation location;

	private final WebDavConnector connector;

	/**
	 * Three values: null means not yet checked. checkVersion sets it and clearCache sets it back
	 * to null.
	 */
	private Boolean connected = null;

	/**
	 * -1 means unknown. getRights fills it from the root folder's permission while connected; if
	 * the connector gives no root folder, it stays -1 and -1 is returned.
	 */
	private int cachedRights = -1;

	private int state;

	/**
	 * Cleared by every setState, so setError must follow setState for the message to survive.
	 */
	private String error;

	/**
	 * New instance
	 * 
	 * @param connector
	 *            WebDAV connector with basic informations to connect
	 * @param location
	 *            WebDAV location
	 */
	public WebDavRootFolder( WebDavConnector connector, WebDavLocation location ) {
		this.connector = connector;
		this.location = location;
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
		String name = connector.getHost();
		int port = connector.getPort();
		// The port is shown unless it is non-positive, 80 or 443; port 8080 yields "host:8080",
		// while port 443 yields just "host".
		if( port > 0 && port != 80 && port != 443 ) {
			name += ":" + port;
		}
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRights() {
		checkVersion();
		// Only a version check that returned true allows a rights lookup; otherwise 0 is returned
		// without contacting the root folder.
		if( connected != null && connected.booleanValue() != false ) {
			if( cachedRights != -1 ) {
				return cachedRights;
			}
			DavFolder f = connector.getRootFolder();
			if( f != null ) {
				cachedRights = f.getPermission();
			}
			return cachedRights;
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IFile> getFiles() {
		ArrayList<IFile> fileInfos = new ArrayList<IFile>();
		checkVersion();
		// Returns the empty list when the version check failed, and also when the connector has no
		// root folder or that folder lists nothing.
		if( connected == null || connected.booleanValue() == false ) {
			return fileInfos;
		}
		DavFolder df = connector.getRootFolder();
		if( df != null ) {
			List<DavResource> files = df.getResources();
			if( files != null ) {
				for( DavResource davresource : files ) {
					WebDavFile fi = new WebDavFile( davresource, this, location );
					fileInfos.add( fi );
				}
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
		checkVersion();
		if( connected == null || connected.booleanValue() == false ) {
			return folders;
		}
		DavFolder df = connector.getRootFolder();
		if( df != null ) {
			List<DavFolder> dirs = df.getFolders();
			if( dirs != null ) {
				for( DavFolder davfolder : dirs ) {
					WebDavFolder fi = new WebDavFolder( davfolder, this, connector, location );
					folders.add( fi );
				}
			}
		}
		return folders;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon( boolean expanded, boolean leaf ) {
		// States 0 and 3 share the plain icon, 1 grays it, 2 shows loading and 4 shows the error
		// icon. Any other value gives null.
		switch( state ) {
			case 0:
				return ICON_REPOSITORY;
			case 1:
				return FileChooserUtils.toGrayIcon( ICON_REPOSITORY );
			case 2:
				return ICON_LOADING;
			case 3:
				return ICON_REPOSITORY;
			case 4:
				return ICON_ERROR;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return connector.getHost();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder getParent() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAbsolutePath() {
		// Adds a trailing slash, as WebDavFolder does, so URLs of the same kind can be compared.
		String url = connector.getURLString();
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
		return "/";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void clearCache() {
		// After this call the next read repeats the version check and the rights lookup, because
		// connected is null and cachedRights is -1.
		setState( 0 );
		connected = null;
		cachedRights = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInitialzed() {
		checkVersion();
		// Needs both a passed version check and a live connector. A passed check alone is not
		// enough once the connection drops.
		return connected != null && connected.booleanValue() != false && connector.isConnected();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setState( int state ) {
		this.state = state;
		// Any state change discards the previous error message.
		error = null;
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
	public IFile createFile( final String fileName, final InputStream dataStream ) throws IllegalArgumentException, IOException {
		if( fileName == null || dataStream == null ) {
			throw new IllegalArgumentException( "Name or content have not to be null" );
		}
		// Unlike the read methods, this skips checkVersion and relies only on the connector having
		// a root folder; without one it throws IOException.
		DavFolder df = connector.getRootFolder();
		if( df == null ) {
			throw new IOException( "Repository is not connected" );
		}
		DavResource dres = null;
		try {
			dres = df.createResource( fileName, dataStream, connector );
		} catch( HttpException e ) {
			throw new IOException( "File with name '" + fileName + "' could not be created" );
		}
		// As in WebDavFolder, the stream is closed only on success, and a missing or non-existing
		// result raises IOException.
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
		DavFolder df = connector.getRootFolder();
		if( df == null ) {
			throw new IOException( "Repository is not connected" );
		}
		// A name clash is reported as IllegalArgumentException before any create request.
		DavFolder folder = df.getFolder( folderName );
		if( folder != null && folder.exists() ) {
			throw new IllegalArgumentException( "Folder with the name '" + folderName + "' already exists" );
		}
		if( !df.createFolder( folderName ) ) {
			throw new IOException( "Folder with name '" + folderName + "' could not be created" );
		}
		// The root folder's cache is cleared before the new folder is fetched by name and wrapped.
		df.clearCache();
		// Return created folder
		folder = df.getFolder( folderName );
		return new WebDavFolder( folder, this, connector, location );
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
		// Tells whether the connector is connected, not whether a remote folder exists.
		return connector.isConnected();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFolder getRoot() {
		// getParent always returns null here, so the loop never runs and this object is returned.
		IFolder currentFolder = this;
		while( currentFolder.getParent() != null ) {
			currentFolder = currentFolder.getParent();
		}
		return currentFolder;
	}

	/**
	 * Returns the WebDavConnector
	 * 
	 * @return Connector to access the WebDAV server
	 */
	public WebDavConnector getConnector() {
		return connector;
	}

	/**
	 * Returns a folder with the folderName.
	 * 
	 * @param folderName
	 *            String with the name of the searching folder
	 * @return Folder with searching name or null
	 */
	public IFolder getFolder( String folderName ) {
		checkVersion();
		if( connected == null || connected.booleanValue() == false ) {
			return null;
		}
		DavFolder df = connector.getRootFolder();
		if( df == null ) {
			return null;
		}
		// A folder that is missing or reported as non-existing gives null, the same as when not
		// connected.
		DavFolder folder = df.getFolder( folderName );
		if( folder != null && folder.exists() ) {
			return new WebDavFolder( folder, this, connector, location );
		}
		return null;
	}

	/**
	 * Returns a file with the fileName.
	 * 
	 * @param fileName
	 *            String with the name of the searching file
	 * @return File with searching name or null
	 */
	public IFile getFile( String fileName ) {
		checkVersion();
		if( connected == null || connected.booleanValue() == false ) {
			return null;
		}
		DavFolder df = connector.getRootFolder();
		if( df == null ) {
			return null;
		}
		DavResource res = df.getResource( fileName );
		if( res != null && res.exists() ) {
			return new WebDavFile( res, this, location );
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean rename( String name ) {
		checkVersion();
		if( connected == null || connected.booleanValue() == false ) {
			return false;
		}
		// Renames the server's root DavFolder through the connector, and only after a passed
		// version check.
		DavFolder df = connector.getRootFolder();
		if( df == null ) {
			return false;
		}
		return df.rename( name );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete() {
		// cannot delete the connector
		return false;
	}

	/**
	 * Returns the root folder of the server connection
	 * 
	 * @return Root folder
	 */
	public DavFolder getDavFolder() {
		checkVersion();
		if( connected == null || connected.booleanValue() == false ) {
			return null;
		}
		return connector.getRootFolder();
	}

	/**
	 * Get available tags from the server. These tags can be assigned to files and folders
	 * 
	 * @return a list with available tags
	 */
	public List<String> getAvailableTags() {
		List<String> tagList = new ArrayList<String>();
		// Copies the connector's tags into a new list, so callers may change the result freely.
		tagList.addAll( connector.getAvailableTags() );
		return tagList;
	}

	/**
	 * Check the connector version
	 */
	private void checkVersion() {
		// The connector is asked only once; a false result is kept as well, so a rejected server
		// stays disconnected until clearCache.
		if( connected == null ) {
			connected = Boolean.valueOf( connector.isValidMajorVersion( 10 ) );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj instanceof WebDavRootFolder ) {
			WebDavRootFolder folder = ( WebDavRootFolder )obj;
			// Two root folders are equal when their connectors are equal, whatever their state or
			// error.
			return connector.equals( folder.getConnector() );
		}
		return super.equals( obj );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Set an error message
	 * 
	 * @param msg
	 *            String with the error message
	 */
	public void setError( String msg ) {
		error = msg;
	}

	/**
	 * Returns the error message, if a error occurred
	 * 
	 * @return String with error message
	 */
	public String getError() {
		return error;
	}
}
