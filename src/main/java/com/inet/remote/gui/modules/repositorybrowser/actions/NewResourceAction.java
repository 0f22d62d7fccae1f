/*
 * Creates a new repository resource from an uploaded file in the folder currently open in the
 * browser. When triggered, it opens an upload dialog whose validator receives the dialog result,
 * checks it and creates the resource. The validator returns a localized message describing the
 * first problem it finds, or null once the resource exists and holds the uploaded bytes. On
 * success it notifies the browser's folder listeners, sets the folder again and selects the new
 * resource in the toolbar's view.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FileUploadPane;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.IllegalNameException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to create a new resource
 *
 */
public class NewResourceAction implements ActionListener {
	private final RepositoryBrowserState browser;
	private final ResourceToolbar toolbar;
	private final Msg msg;

	public NewResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, Msg msg ) {
		this.browser = browser;
		this.toolbar = toolbar;
		this.msg = msg;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {
		final CCFolder folder = browser.getFolder();
		// Nothing happens when no folder is open; the folder is final so the anonymous validator
		// can capture it.
		if( folder != null ) {
			new FileUploadPane( msg.getMsg( "new.res.dialog.head" ), msg.getMsg( "new.res.dialog.text" ), msg.getMsg( "new.res.dialog.initial" ), msg, new PermissionValidator() {

				@Override
				public String validate( Object result ) {
					// The dialog result is expected as a map with a "name" string and "data"
					// bytes; any other type is rejected.
					if( result instanceof HashMap ) {
						CCResource resources;
						try {
							byte[] ba;
							String fileame;
							@SuppressWarnings( "unchecked" )
							HashMap<String, Object> params = (HashMap<String, Object>)result;
							// A missing or non-string name stays empty, and missing or non-byte
							// data stays null, so both fall through to the checks below.
							fileame = "";
							Object value = params.get( "name" );
							if( value instanceof String ) {
								fileame = (String)value;
							}
							ba = null;
							value = params.get( "data" );
							if( value instanceof byte[] ) {
								ba = (byte[])value;
							}
							// Checks run in the order name, duplicate, data, so an empty name with
							// no data reports only the missing name.
							if( fileame.length() == 0 ) {
								return msg.getMsg( "error.enter.name.resource" );
							}
							if( folder.getResource( fileame ) != null ) {
								return msg.getMsg( "error.duplicate.resource" );
							}
							if( ba == null || ba.length == 0 ) {
								return msg.getMsg( "error.upload.resource" );
							}

							// setData may throw IOException, whose own message is returned as the
							// error text.
							resources = folder.createResource( fileame );
							resources.setData( new ByteArrayInputStream( ba ) );
						} catch( AccessDeniedException iae ) {// while creating resource.
							return msg.getMsg( "error.AccessDeniedException.resource" );
						} catch( IllegalArgumentException iae ) { // when resourcename is invalid.
							// IllegalNameException is handled through this catch; isFile tells
							// whether the invalid part is the resource name or a folder part of
							// it.
							if( iae instanceof IllegalNameException ) {
								IllegalNameException e = (IllegalNameException)iae;
								if( e.isFile() ) {
									return msg.getMsg( "error.IllegalArgumentException.resourcespecified", e.getInvalidName() );
								}
								return msg.getMsg( "error.IllegalArgumentException.folderspecified", e.getInvalidName() );
							}
							return msg.getMsg( "error.IllegalArgumentException.resource" );
						} catch( IllegalStateException ise ) {
							return msg.getMsg( "error.IllegalStateException.folder" );
						} catch( IOException ioe ) {
							if( AngularApplicationServlet.LOGGER.isDebug() ) {
								AngularApplicationServlet.LOGGER.debug( ioe );
							}
							return ioe.getMessage();
						}
						// Reached only after creation succeeded, so resources is assigned here.
						browser.fireFolderAction( folder, resources );
						browser.setFolder( folder );
						toolbar.getView().selectResource( resources );
						return null;
					} else {
						return msg.getMsg( "error.notvalide" );
					}
				}

			} );
		}
	}
}
