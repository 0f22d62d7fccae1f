/*
 * Applies a finished edit when its dialog closes. On result 1 it rebuilds the node's user object
 * from its GUID and current text, copies the dialog's permissions onto the node, and tells the
 * tree model the path changed. It then flags folder permissions as modified and refreshes the
 * owning panel's buttons and status.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.UserGroupsEntry;

import echopointng.tree.TreePath;

import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class EditCloseListener implements WindowPaneListener
{

    final PermissionNode node;

    final PermissionTree tree;

    final EditActionListener owner;

    EditCloseListener( EditActionListener owner, PermissionNode treeNode, PermissionTree tree )
    {
        this.owner = owner;
        node = treeNode;
        this.tree = tree;
    }

    /**
     * Only result 1 applies anything; any other result leaves the node and panel unchanged.
     */
    public void windowPaneClosing( WindowPaneEvent arg0 )
    {
        if( owner.dialog.getResult() == 1 )
        {
            // The display text comes from node.toString() before setUserObject replaces the old
            // user object.
            UserGroupsEntry user = new UserGroupsEntry( node.getGuid(), node.toString() );
            if( user != null )
            {
                node.setUserObject( user );
                node.setPermission( owner.dialog.getPermissions() );
                // Notifies the tree model that the value at this path changed, so the tree shows
                // the new entry.
                tree.getModel().valueForPathChanged( new TreePath( node.getPath() ), user );
                // This only flags the folder tab as modified. It does nothing in mode 1 or while
                // the global tab is selected.
                owner.panel.saveGlobalOrFolder( true );
                owner.panel.updateButtons();
                owner.panel.refresh();
            }
        }
    }
}
