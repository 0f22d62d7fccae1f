/*
 * Handles the "save as" action of a folder permission pane: it opens an input dialog prefilled
 * with the current URL text, and the closing listener reads that dialog back from the field. A
 * result of 1 turns the entered text into a URL and writes the pane's permission tree to it
 * through PermissionFiles.save.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.permissions.PermissionFiles;

import java.io.IOException;
import java.net.URL;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class AmClosure13 implements ActionListener
{
	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	private InputDialog dialog;

	final PermissionEditor editor;

	final PermissionEditor.FolderPermissionPane folderPane;

	AmClosure13( PermissionEditor.FolderPermissionPane folderPane, PermissionEditor editor )
	{
		this.folderPane = folderPane;
		this.editor = editor;
	}

	public void actionPerformed( ActionEvent arg0 )
	{
		dialog = new InputDialog( folderPane.editor.messages.getMsg( "Permission.saveAs" ), //$NON-NLS-1$
				folderPane.editor.messages.getMsg( "Permission.urlInvalid" ), //$NON-NLS-1$
				folderPane.urlField.getText(), false, new WindowPaneListener() {

					/** The version id to support serializing */
					private static final long serialVersionUID = 1L;

					public void windowPaneClosing( WindowPaneEvent arg0 )
					{
						if( dialog.getResult() == 1 )
						{
							URL url = UrlListPanel.getURL( dialog.getValue() );
							if( url != null )
							{
								// The pane is disabled while saving. Because the IOException is
								// caught and shown, the pane is re-enabled and the editor buttons
								// are refreshed whether the save succeeded or failed.
								folderPane.setEnabled( false );
								try
								{
									//save the permissions
									PermissionFiles.save( url, folderPane.tree.toPermissionUrlObject() );
								}
								catch( IOException e )
								{
									new com.inet.remote.gui.dialogs.MessageDialog( folderPane.editor.messages
											.getMsg( "Permission.save" ), e.getMessage(), //$NON-NLS-1$
											2 );
								}
								folderPane.setEnabled( true );
								folderPane.editor.updateButtons();
							}
							else
							{
								new com.inet.remote.gui.dialogs.MessageDialog( folderPane.editor.messages
										.getMsg( "Permission.save" ), //$NON-NLS-1$
										folderPane.editor.messages.getMsg( "Permission.urlInvalid" ), //$NON-NLS-1$
										2 );
							}
						}
					}
				} );
	}
}
