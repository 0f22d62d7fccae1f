package com.inet.remote.gui.echo2;

import java.io.File;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * When the user wants to choose a folder, the listener for the button is uesed.
 */
class AmClosure10 implements ActionListener
{
	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	// the file chooser dialog
	private ServerFileChooser chooser;

	final PermissionEditor editor;

	final PermissionEditor.FolderPermissionPane folderPane;

	/**
	 * Creating this listener.
	 */
	AmClosure10( PermissionEditor.FolderPermissionPane folderPane, PermissionEditor editor )
	{
		this.folderPane = folderPane;
		this.editor = editor;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent arg0 )
	{
		// show the folder in the url field if its not empty
		String path = null;
		String str = folderPane.urlField.getText();
		File file = new File( str );
		// The chooser starts in the folder from the url field only when it names an existing
		// directory; otherwise it starts at ".".
		if( file.exists() && file.isDirectory() )
			path = file.getAbsolutePath();
		else
			path = "."; //$NON-NLS-1$

		// open the dialog
		try
		{
			chooser = new ServerFileChooser( 1, path, new WindowPaneListener() {

				/**
				 * The version id to support serializing
				 */
				private static final long serialVersionUID = 1L;

				public void windowPaneClosing( final WindowPaneEvent arg0 )
				{
					// check if the folder exists and set it to the url field
					if( chooser != null && chooser.getResult() == 1 )
					{
						File file = chooser.getSelectedFile();
						if( file != null && file.isDirectory() )
						{
							folderPane.urlField.setText( file.getAbsolutePath() );
							folderPane.loadUrl( folderPane.urlField.getText() );
						}
					}
				}
			} );

		}
		catch( RuntimeException ex )
		{
			String title = "Access Error";
			String message = "ServerFileChooser could not be opened: " + ex.getMessage(); //$NON-NLS-1$

			new com.inet.remote.gui.dialogs.MessageDialog( title, message, 2 );
		}
	}
}
