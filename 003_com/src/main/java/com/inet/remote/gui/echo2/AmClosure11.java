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
									// A failing save is silently ignored and the URL is still
									// loaded, so unsaved changes can be lost.
									folderPane.saveUrl( false );
								}
								catch( IOException ex )
								{
									// a failed save is ignored, the URL is loaded below anyway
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
