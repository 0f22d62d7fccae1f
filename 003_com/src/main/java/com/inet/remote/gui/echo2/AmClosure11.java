package com.inet.remote.gui.echo2;

import java.io.IOException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class AmClosure11 implements ActionListener
{

	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	private MessageDialog confirmDialog;

	final PermissionEditor editor;

	final PermissionEditor.FolderPermissionPane folderPane;

	AmClosure11( PermissionEditor.FolderPermissionPane folderPane, PermissionEditor editor )
	{
		this.folderPane = folderPane;
		this.editor = editor;
	}

	public void actionPerformed( ActionEvent arg0 )
	{
		// Unsaved changes trigger a save prompt before the URL is loaded; otherwise the URL loads
		// at once.
		if( folderPane.modified )
		{
			confirmDialog = new MessageDialog( folderPane.editor.messages.getMsg( "Permission.save" ), //$NON-NLS-1$
					folderPane.editor.messages.getMsg( "Permission.SaveChanges" ), //$NON-NLS-1$
					2, new WindowPaneListener() {

						/** The version id to support serializing */
						private static final long serialVersionUID = 1L;

						@Override
						public void windowPaneClosing( WindowPaneEvent arg0 )
						{
							if( confirmDialog.getResult() == 1 )
							{
								try
								{
									// If the save fails, the URL is not loaded, so the unsaved
									// changes stay in the editor.
									folderPane.saveUrl( true );
								}
								catch( IOException ex )
								{
									// a failed save keeps the current changes, the URL is not loaded
									new com.inet.remote.gui.dialogs.MessageDialog( editor.messages.getMsg( "Permission.save" ), ex.getMessage(), 2 ); //$NON-NLS-1$
									return;
								}
							}
							folderPane.loadUrl( folderPane.urlField.getText() );
						}
					} );
		}
		else
			folderPane.loadUrl( folderPane.urlField.getText() );
	}
}
