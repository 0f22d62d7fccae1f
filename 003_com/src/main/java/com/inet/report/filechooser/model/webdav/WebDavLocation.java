package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.repository.davclient.WebDavConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * WebDAV location for all remote locations
 */
public class WebDavLocation implements ILocation {

	private final List<WebDavConnector> connectors;

	private List<IFolder> roots;

	/**
	 * New instance
	 * 
	 * @param connectors
	 *            List with connector informations
	 */
	public WebDavLocation( List<WebDavConnector> connectors ) {
		this.connectors = connectors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayName() {
		return Messages.getMsg( "location.remote.displayname" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getIcon( boolean expanded, boolean leaf ) {
		// no icons for locations
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IFolder> getRoots() {
		// Roots are cached until clearCache. Callers get the cached list itself.
		if( roots != null ) {
			return roots;
		}
		List<IFolder> folders = new ArrayList<IFolder>();
		// Looking for an connected connector
		WebDavConnector connectedC = null;
		// The first connector holding a cookie counts as the connected one.
		for( WebDavConnector c : connectors ) {
			if( c.getCookie() != null ) {
				connectedC = c;
				break;
			}
		}
		// Add all folders, skipping other connectors with the same URL as the connected one
		for( WebDavConnector c : connectors ) {
			// Other connectors with the same URL as the connected one are dropped. For A (URL X,
			// cookie), B (URL X) and C (URL Y), the roots are A and C. With no cookie anywhere,
			// all connectors are kept.
			if( connectedC == null || !connectedC.getURLString().equals( c.getURLString() ) || connectedC.equals( c ) ) {
				folders.add( new WebDavRootFolder( c, this ) );
			}
		}
		// Sort the folders
		Collections.sort( folders, IFolder.FOLDER_COMPARATOR );
		roots = folders;
		return roots;
	}

	/**
	 * Clear cache of root folders.
	 */
	public void clearCache() {
		roots = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
