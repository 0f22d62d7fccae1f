/*
 * Opens an edit dialog for the node selected in whichever permission tree the owning
 * PermissionPanel currently shows, then refreshes that panel's buttons. The dialog title is picked
 * from the node's type. The dialog's closing is handled by an EditCloseListener, which reads the
 * dialog back through this class's package-visible dialog field, so that field must be assigned
 * before the dialog can close. User and role nodes get a dialog carrying the node's permission and
 * a name verifier; every other node type gets a plain dialog.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.echo2.NameInputVerifier;

import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.TreeSet;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

class EditActionListener implements ActionListener
{

    /**
     * Holds the most recently opened edit dialog and is replaced on every edit. EditCloseListener
     * reads its result and permissions through this field.
     */
    InputDialog dialog;

    /**
     * Package-visible so EditCloseListener can reach the panel's save, button and refresh methods
     * through its owner.
     */
    final PermissionPanel panel;

    EditActionListener( PermissionPanel owner )
    {
        panel = owner;
    }

    public void actionPerformed( ActionEvent arg0 )
    {

        // A null tree, no selection, or a selected node that is not a PermissionNode opens
        // nothing, but the buttons are still updated at the end.
        PermissionTree tree = panel.getSelectedTree();
        if( tree != null )
        {
            TreePath path = tree.getSelectionPath();
            if( path != null )
            {
                Object node = path.getLastPathComponent();
                if( node instanceof PermissionNode )
                {
                    PermissionNode treenode = (PermissionNode)node;
                    Object userObject = treenode.getUserObject();
                    // The title stays empty for any type other than 1, 3 or 5.
                    String message = "";
                    // node types: 1 = pattern, 3 = user, 5 = role
                    switch( treenode.getType() )
                    {
                        case 5:
                            message = panel.msg.getMsg( "Permission.editrole" );
                            break;
                        case 3:
                            message = panel.msg.getMsg( "Permission.edituser" );
                            break;
                        case 1:
                            message = panel.msg.getMsg( "Permission.editpattern" );
                            break;
                        default:
                            break;
                    }
                    // The listener is created first because both dialog constructors take it. It
                    // keeps a reference to this object and reads the dialog field only when the
                    // dialog closes.
                    EditCloseListener listener = new EditCloseListener( this, treenode, tree );

                    if( treenode.getType() == 5
                        || treenode.getType() == 3 )
                    {
                        // Stays null for roles, so only user edits are offered the tree's
                        // available users.
                        TreeSet users = null;
                        if( treenode.getType() == 3 )
                        {
                            users = tree.getAvailableUsers();
                        }
                        // Passes true for user nodes and false for role nodes. The node's own
                        // current name is removed next, so keeping the name unchanged is not
                        // reported as already existing.
                        ArrayList<String> existingEntries = panel.getSelectedTree().getNames( treenode.getType() == 3 );
                        existingEntries.remove( userObject.toString() );
                        String[] exEntries = existingEntries.toArray( new String[existingEntries.size()] );
                        dialog = new InputDialog( message, "", treenode.getPermission(), users, listener, true );
                        dialog.setImputVerifier( new NameInputVerifier( exEntries,
                                                                        panel.msg.getMsg( "Permission.UserRoleExists" ),
                                                                        treenode.getType() == 3 ) );
                        dialog.setVerifyThatNoWildcard( true );
                    }
                    else
                    {
                        // Pattern nodes and unknown types get a dialog without the node's
                        // permission, a user list or a name verifier.
                        dialog = new InputDialog( message, "", false, listener, true );
                    }

                }
            }
        }
        // Runs on every path, including when nothing was edited.
        panel.updateButtons();
    }
}
