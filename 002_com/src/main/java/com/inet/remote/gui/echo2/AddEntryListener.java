/*
 * Opens an input dialog for the node selected in the editor's active permission tree and, when the
 * dialog is confirmed, writes the entered text and the dialog's permission back into that node.
 * actionPerformed builds the dialog together with a PatternValidator that is given the names
 * already in use. An anonymous WindowPaneListener applies the result once the dialog closes. It
 * reads the dialog from a field, because the listener is created before the dialog exists. After a
 * change it marks the active pane as changed and refreshes the editor's buttons and status.
 */
package com.inet.remote.gui.echo2;

import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.TreeSet;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Listener of the edit button that opens an input dialog for the selected pattern, user or role.
 */
class AddEntryListener implements ActionListener
{

    /**
     * Shared editor that supplies the message texts, the active tree and the refresh methods used
     * after an edit.
     */
    final PermissionEditor editor;

    /**
     * Replaced on every click before the close listener can run; the listener reads the result,
     * value and permission from whichever dialog was built last.
     */
    private InputDialog dialog;

    AddEntryListener( PermissionEditor permissionEditor )
    {
        this.editor = permissionEditor;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // With no active tree, no dialog is built, but the buttons are still refreshed at the end.
        final PermissionTree selectedTree = editor.getActiveTree();
        if( selectedTree != null )
        {
            TreePath path = selectedTree.getSelectionPath();
            if( path != null )
            {
                Object o = path.getLastPathComponent();
                // Selections that are not PermissionTreeNode objects open nothing and fall through
                // to updateButtons.
                if( o instanceof PermissionTreeNode )
                {
                    final PermissionTreeNode selectedNode = (PermissionTreeNode)o;
                    Object userObject = selectedNode.getUserObject();
                    // Stays empty for node types other than 1, 5 and 3, so such a dialog gets an
                    // empty title.
                    String title = "";
                    switch( selectedNode.getType() )
                    {
                        case 1:
                            title = editor.messages.getMsg( "Permission.newpattern" );
                            break;
                        case 5:
                            title = editor.messages.getMsg( "Permission.newrole" );
                            break;
                        case 3:
                            title = editor.messages.getMsg( "Permission.newuser" );
                            break;
                        default:
                            break;
                    }
                    WindowPaneListener listener = new WindowPaneListener()
                    {
                        public void windowPaneClosing( WindowPaneEvent e )
                        {
                            // Any result other than 1 leaves the node untouched.
                            if( dialog.getResult() == 1 )
                            {
                                String input = dialog.getValue();
                                // A null value is ignored, so the node keeps its old name and
                                // permission.
                                if( input != null )
                                {
                                    selectedNode.setUserObject( input );

                                    // extract permission from dialog and
                                    // copy it into the node
                                    selectedNode.setPermission( dialog.getPermission() );

                                    // Tells the tree model that the value at this path changed, so
                                    // the tree shows the new name.
                                    selectedTree.getModel().valueForPathChanged( new TreePath( selectedNode.getPath() ), input );

                                    // The pane is marked changed before updateButtons runs,
                                    // because the URL pane enables its save button from that flag.
                                    editor.setActiveChanged( true );
                                    editor.updateButtons();
                                    editor.refreshStatus();
                                }
                            }
                        }
                    };
                    // Types 5 and 3 get a dialog that shows permissions and checks against
                    // assigned names; every other type is checked against the existing patterns.
                    if( selectedNode.getType() == 5
                        || selectedNode.getType() == 3 )
                    {
                        TreeSet users = null;
                        if( selectedNode.getType() == 3 )
                        {
                            // Only type 3 hands the dialog the full user set; for type 5 it gets
                            // null.
                            users = selectedTree.getAllUsers();
                        }
                        // The names are collected under the currently selected pattern, with the
                        // flag true for type 3 and false for type 5.
                        String pattern = editor.getActiveTree().getSelectedPattern().toString();
                        ArrayList<String> userRoles = editor.getActiveTree().getAssignedNames( pattern,
                                                           selectedNode.getType() == 3 );
                        // Drops the node's own current name from the list handed to the validator,
                        // so keeping the unchanged name is not counted as a clash. Example: with
                        // "alice" and "bob" under the pattern, editing "alice" passes only
                        // ["bob"].
                        userRoles.remove( userObject.toString() );
                        String[] localUserRoles = userRoles.toArray( new String[userRoles.size()] );
                        dialog = new InputDialog( title, editor.messages.getMsg( "Permission.specifyPattern" ),
                                userObject != null ? userObject.toString() : null, selectedNode.getPermission(), users, listener );
                        dialog.setValidator( new PatternValidator( localUserRoles,
                                                           editor.messages.getMsg( "Permission.UserRoleExists" ),
                                                           selectedNode.getType() == 3 ) );
                        dialog.setShowPermissions( true );
                    }
                    else
                    {
                        // Every pattern of the tree's permission object is handed to the
                        // validator, together with the duplicate-pattern message.
                        String[] pattern = editor.getActiveTree().getPermissionObject().getPatterns();
                        dialog = new InputDialog( title, editor.messages.getMsg( "Permission.specifyPattern" ),
                                                    userObject != null ? userObject.toString() : null, false, listener );
                        dialog.setValidator( new PatternValidator( pattern,
                                                               editor.messages.getMsg( "Permission.duplicatePattern" ),
                                                               false ) );
                    }
                }
            }
        }
        // Runs on every path, including when nothing was selected or no dialog was built.
        editor.updateButtons();
    }
}
