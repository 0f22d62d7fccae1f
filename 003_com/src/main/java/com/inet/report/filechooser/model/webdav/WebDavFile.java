/*
 * Wraps one remote WebDAV resource as an IFile for the file chooser. Name, size, date, rights,
 * tags, existence, delete and rename all go straight to the DavResource. The constructor walks the
 * parent chain once to fix a relative path, which is not updated afterwards. Equality and hashing
 * use the resource's HTTP URL, so two wrappers of the same remote file match. A thumbnail given
 * through setThumbNail takes precedence over the resource's own thumbnail in getPreview and
 * isThumbnailCached. getInputStream loads the whole remote body into memory before returning it.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.utils.FileChooserUtils;
import com.inet.report.repository.davclient.DavResource;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.apache.commons.httpclient.HttpException;

/**
 * File representation for files located on webdav servers
 */
public class WebDavFile implements IFile {

	private final DavResource resource;

	private final IFolder parent;

	/**
	 * Holds only the folder part and always starts and ends with "/"; the file's own name is not
	 * appended. With parent null or parent being a top-level folder, the path is "/"; for a file
	 * in "b" under "a" under a WebDavRootFolder it is "/a/b/".
	 */
	private String path;

	private final WebDavLocation location;

	/**
	 * Preview supplied from outside through setThumbNail; it stays null until then.
	 */
	private Icon thumbnail;

	/**
	 * New instance
	 * 
	 * @param resource
	 *            DavResource with basic informations of file
	 * @param parent
	 *            Parent folder
	 * @param location
	 *            Parent WebDAV location
	 */
	public WebDavFile( DavResource resource, IFolder parent, WebDavLocation location ) {
		this.resource = resource;
		this.parent = parent;
		this.location = location;

		// create path
		path = "";
		IFolder currentFolder = parent;
		if( currentFolder != null ) {
			// The direct parent adds its name only if it has a parent of its own. Ancestors
			// reached in the loop add theirs unless they are a WebDavRootFolder, so the server
			// root never appears in the path.
			if( currentFolder.getParent() != null ) {
				path = currentFolder.getDisplayName() + "/" + path;
			}
			while( currentFolder.getParent() != null ) {
				currentFolder = currentFolder.getParent();
				if( !( currentFolder instanceof WebDavRootFolder ) ) {
					path = currentFolder.getDisplayName() + "/" + path;
				}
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
		return resource.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon( boolean expanded, boolean leaf ) {
		// The check uses getName, the underlying resource name, not the display name, and ignores
		// case, so "Sales.RPT" gets the document icon. Any other extension falls back to the
		// look-and-feel's default file icon.
		if( getName().toLowerCase().endsWith( ".rpt" ) ) {
			return FileChooserUtils.DOC_ICON;
		} else if( getName().toLowerCase().endsWith( ".dataview" ) ) {
			return FileChooserUtils.DATA_VIEW_ICON;
		}
		return UIManager.getIcon( "FileView.fileIcon" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getKeywords() {
		List<String> keywords = new ArrayList<String>();
		// Returns a new list, so changing the result leaves the list held by the resource
		// untouched.
		keywords.addAll( resource.getTags() );
		return keywords;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setKeywords( List<String> keywords ) {
		return resource.saveTags( keywords );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getLastModified() {
		return resource.getLastModifiedDate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return resource.getResource().getName();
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
	public String getRelativePath() {
		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getPreview() {
		// A thumbnail set by setThumbNail wins. Otherwise a new ImageIcon is built from the
		// resource image on each call, and it is not stored in the field.
		if( thumbnail != null ) {
			return thumbnail;
		}
		Image thumb = resource.getThumbnail();
		if( thumb != null ) {
			return new ImageIcon( thumb );
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRights() {
		return resource.getPermission();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSize() {
		return resource.getLength();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAbsolutePath() {
		return resource.getResource().getHttpURL().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj instanceof WebDavFile ) {
			// Compares URL strings. For any other type, including other IFile classes, it falls
			// back to identity, which matches hashCode using the same URL.
			return getAbsolutePath().equals( ( ( WebDavFile )obj ).getAbsolutePath() );
		}
		return super.equals( obj );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return getAbsolutePath().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInitialized() {
		return resource.isInitialized();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isThumbnailCached() {
		// True if either an explicit thumbnail was set or the resource reports its own thumbnail
		// as cached.
		return thumbnail != null || resource.isThumbnailCached();
	}

	/**
	 * Sets a thumbnail for the FileInformation.
	 * 
	 * @param image
	 *            Image with the preview
	 */
	public void setThumbNail( Icon image ) {
		thumbnail = image;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists() {
		return resource.exists();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStream() {
		try {
			// Copies the remote body fully into memory. On HttpException or IOException it prints
			// the trace and returns null, so callers must handle null.
			InputStream in = resource.getResource().getMethodData();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] inBytes = new byte[4096];
			int index;
			// Each read returns up to 4096 bytes, and only that count is written; -1 marks the end
			// of the data.
			while( ( index = in.read( inBytes ) ) != -1 ) {
				out.write( inBytes, 0, index );
			}

			out.close();
			in.close();

			return new ByteArrayInputStream( out.toByteArray() );
		} catch( HttpException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete() {
		return resource.delete();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean rename( String name ) {
		return resource.rename( name );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
