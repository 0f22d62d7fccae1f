package com.inet.remote.gui.echo2;

import echopointng.tree.TreePath;

import java.util.TreeSet;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Add a user, role or pattern to the tree dialog
 */
class AmClosure7 implements ActionListener
{
	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	// the dialog of the add node
	private InputDialog dialog;

	final PermissionEditor editor;

	AmClosure7( PermissionEditor editor )
	{
		this.editor = editor;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent arg0 )
	{
		// get the selected node
		PermissionEditor.PermissionTree tree = editor.getActiveTree();
		if( tree != null )
		{
			TreePath sp = tree.getSelectionPath();
			if( sp != null )
			{
				Object obj = sp.getLastPathComponent();
				if( obj instanceof PermissionEditor.PermissionNode )
				{
					final PermissionEditor.PermissionNode node = (PermissionEditor.PermissionNode)obj;
					Object userObject = node.getUserObject();

					String title = ""; //$NON-NLS-1$

					// set the title of the dialog: 5 is a role, 3 a user and 1 a pattern node
					switch( node.getType() )
					{
					case 5:
						title = editor.messages.getMsg( "Permission.newrole" ); //$NON-NLS-1$
						break;
					case 3:
						title = editor.messages.getMsg( "Permission.newuser" ); //$NON-NLS-1$
						break;
					case 1:
						title = editor.messages.getMsg( "Permission.newpattern" ); //$NON-NLS-1$
						break;
					}

					// set the listener that apply the dialog content to the tree
					final PermissionEditor.PermissionTree selectedTree = tree;
					WindowPaneListener listener = new WindowPaneListener() {

						/** The version id to support serializing */
						private static final long serialVersionUID = 1L;

						public void windowPaneClosing( final WindowPaneEvent arg0 )
						{
							if( dialog.getResult() == 1 )
							{
								// set the content of the dialog to the tree
								String txt = dialog.getValue();
								// The node, its permissions and the tree model are only updated
								// for a result of 1 and a non-null text; the editor is then marked
								// changed.
								if( txt != null )
								{
									node.setUserObject( txt );
									node.setPermission( dialog.getPermissions() );
									selectedTree.getModel().valueForPathChanged(
											new TreePath( node.getPath() ), txt );
									editor.setChanged( true );
									editor.updateButtons();
								}
							}
						}
					};

					// open dialog with additional chooseing of rights if applicable
					if( node.getType() == 5
							|| node.getType() == 3 )
					{
						TreeSet<String> availableActions = null;
						if( node.getType() == 3 )
						{
							availableActions = tree.getAvailableUsers();
						}

						dialog = new InputDialog( title, editor.messages.getMsg( "Permission.specifyPattern" ), //$NON-NLS-1$
								userObject != null ? userObject.toString() : null, node.getPermission(),
								availableActions, listener );

						dialog.setPatternsForbidden( true );
					}
					else
						// open simple dialog that allows the selection of the user and role
						dialog = new InputDialog( title, editor.messages.getMsg( "Permission.specifyPattern" ), //$NON-NLS-1$
								userObject != null ? userObject.toString() : null, false, listener );
				}
			}
		}
		// Runs even when no node is selected, so the button states always reflect the current
		// selection.
		editor.updateButtons();
	}
}
