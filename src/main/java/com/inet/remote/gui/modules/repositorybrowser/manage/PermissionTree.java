/*
 * Shows and edits a two-level permission tree: a root node holding an optional user folder and an
 * optional role folder, whose children are user or role nodes that each carry an int permission.
 * loadPermissions builds the nodes from a PermissionUrlObject, and getPermissions walks them back
 * into a fresh one, so the tree itself is the working copy being edited. addUser and addRole
 * either insert a given GUID directly or open an InputDialog listing the accounts or groups not
 * yet present. removeSelectedNode deletes a node and any folder it leaves empty. The
 * RefreshCallback is told after dialog-driven adds and after removals, and the inner renderer
 * draws icons and "rwx" flags.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.id.GUID;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.echo2.NameInputVerifier;
import com.inet.remote.gui.echo2.UserGroupsEntry;
import com.inet.remote.gui.i18n.Msg;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import echopointng.Tree;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Tree with widget to manage permissions per user and role.
 */
public class PermissionTree extends Tree
{

    // NodeTypes:
    // 1 = pattern node
    // 2 = user folder
    // 3 = user node
    // 4 = role folder
    // 5 = role node
    // 8 = permission node

    private ResourceImageReference patternIcon = EchoSessionUtils.getIcon( "pattern_16.png" );

    /**
     * Per-instance icons used by the renderer: user icon for user folder and user nodes, role icon
     * for role folder and role nodes.
     */
    private ResourceImageReference userIcon = EchoSessionUtils.getIcon( "user_16.png" );

    private ResourceImageReference roleIcon = EchoSessionUtils.getIcon( "usergroup_16.png" );

    private final Msg msg;

    /**
     * Static, so every PermissionTree shares these two labels; each constructor and each
     * loadPermissions call overwrites them with the text from its own Msg.
     */
    private static String userFolderLabel;

    private static String roleFolderLabel;

    /**
     * Holds the dialog opened by the latest addUser or addRole call; the closing listeners read
     * their result from this field rather than from a local.
     */
    private InputDialog inputDialog;

    /**
     * Notified after a dialog-driven add and after every removeSelectedNode call; direct inserts
     * with a known GUID do not notify it.
     */
    private RefreshCallback callback;

    /**
     * Creates an empty permission tree.
     */
    public PermissionTree( Msg msg, RefreshCallback callback )
    {
        this.msg = msg;
        this.callback = callback;
        userFolderLabel = msg.getMsg( "Permission.userfolder" );
        roleFolderLabel = msg.getMsg( "Permission.rolefolder" );
        // The tree fills its container's height; the root is a type 0 node labelled "root" with
        // permission 0, which no folder test in this class matches.
        setScrollIntoViewUsed( false );
        setHeight( new Extent( 100, Extent.PERCENT ) );
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        selectionModel.setSelectionMode( 1 );
        setSelectionModel( selectionModel );
        PermissionCellRenderer renderer = new PermissionCellRenderer();
        setCellRenderer( renderer );
        // The model starts with an empty root so getModel().getRoot() never returns null before
        // loadPermissions runs.
        PermissionNode newRoot = new PermissionNode( msg, "root", 0, 0 );
        DefaultTreeModel model = new DefaultTreeModel( newRoot, false );
        setModel( model );
    }

    /**
     * Rebuilds the tree from the given permissions and expands all rows.
     */
    public void loadPermissions( PermissionUrlObject permission )
    {
        // Labels are re-read here so folders built below use this tree's Msg even if another tree
        // changed the shared static values.
        userFolderLabel = msg.getMsg( "Permission.userfolder" );
        roleFolderLabel = msg.getMsg( "Permission.rolefolder" );
        PermissionNode root = new PermissionNode( msg, "root", 0, 0 );
        // Nodes are attached to the root before setModel, so plain add calls suffice here; no
        // model events are needed until the finished model is installed.
        DefaultTreeModel model = new DefaultTreeModel( root, false );
        if( permission != null )
        {
            populateTree( permission, root );
        }
        setModel( model );
        // getRowCount is re-evaluated on every pass, so rows revealed by expanding an earlier row
        // are expanded in the same loop; the whole tree ends up open.
        for( int i = 0; i < getRowCount(); i++ )
            expandRow( i );
    }

    /**
     * Adds a user folder and a role folder with the existing users and roles of the permission.
     */
    private void populateTree( PermissionUrlObject permission, PermissionNode root )
    {
        // Users come first, so when both folders exist the user folder is the root's first child
        // and the role folder its second.
        GUID[] anIds = permission.getUserIds();
        if( anIds.length > 0 )
        {
            PermissionNode userFolder = new PermissionNode( msg, userFolderLabel, 2, 0 );
            // The folder is attached lazily on the first resolvable account; if every id has no
            // account, for example three ids all deleted, no user folder appears at all.
            boolean addedNode = false;
            UserManager userManager = UserManager.getInstance();
            for( GUID anId : anIds )
            {
                UserAccount userAccount = userManager.getUserAccount( anId );
                if( userAccount == null )
                {
                    // Ids whose account no longer exists are dropped, so they also vanish from the
                    // object that getPermissions later builds.
                    continue;
                }
                // Each user node takes its permission from the source object; the folder itself
                // keeps permission 0.
                PermissionNode userItem = new PermissionNode( msg, anId, 3, permission.getUserPermission( anId ) );
                if( !addedNode )
                {
                    addedNode = true;
                    root.add( userFolder );
                }
                userFolder.add( userItem );
            }
        }
        anIds = permission.getRoleIds();
        if( anIds.length > 0 )
        {
            // Same lazy pattern as the user folder, but ids are resolved as groups and the nodes
            // get type 5.
            PermissionNode roleFolder = new PermissionNode( msg, roleFolderLabel, 4, 0 );
            boolean addedNode = false;
            UserGroupManager groupManager = UserGroupManager.getInstance();
            for( GUID anId : anIds )
            {
                UserGroupInfo userGroupInfo = groupManager.getGroup( anId );
                if( userGroupInfo == null )
                {
                    continue;
                }
                PermissionNode groupItem = new PermissionNode( msg, anId, 5, permission.getRolePermission( anId ) );
                if( !addedNode )
                {
                    addedNode = true;
                    root.add( roleFolder );
                }
                roleFolder.add( groupItem );
            }
        }
    }

    /**
     * Builds a permission object from the current content of the tree.
     */
    public PermissionUrlObject getPermissions()
    {
        // Always builds a new object from the current nodes, so callers see additions and removals
        // made since loadPermissions.
        PermissionUrlObject returnValue = new PermissionUrlObject();
        return collectPermissions( (PermissionNode)getModel().getRoot(), returnValue );
    }

    /**
     * Adds the permissions of all user and role nodes below the root to the given object.
     */
    private PermissionUrlObject collectPermissions( PermissionNode root, PermissionUrlObject newPermission )
    {
        // Walks exactly two levels: root children are treated as folders and their children as
        // entries; deeper nodes are ignored.
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            PermissionNode folder = (PermissionNode)root.getChildAt( i );
            for( int j = 0; j < folder.getChildCount(); j++ )
            {
                PermissionNode user = (PermissionNode)folder.getChildAt( j );
                // Only a type 4 folder yields role permissions; children of any other folder are
                // added as user permissions.
                if( folder.getType() == 4 )
                    newPermission.addRolePermission( user.getGuid(), user.getPermission() );
                else
                    newPermission.addUserPermission( user.getGuid(), user.getPermission() );
            }
        }
        return newPermission;
    }

    /**
     * Get all names of users or roles which exist already in the tree.
     * 
     * @param isUser false if only role names are requested, true if only user names are requested
     * @return list of the names
     */
    public ArrayList<String> getNames( boolean isUser )
    {
        // The names come from the node labels, i.e. the trimmed display name of a user or the
        // trimmed name of a group resolved when the node was built.
        Object value = null;
        PermissionNode root = (PermissionNode)getModel().getRoot();
        return collectNames( root, isUser );
    }

    /**
     * Collects the labels of the user or role nodes below the root.
     */
    private ArrayList<String> collectNames( PermissionNode root, boolean isUser )
    {
        ArrayList<String> returnValue = new ArrayList<String>();
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            PermissionNode folder = (PermissionNode)root.getChildAt( i );
            for( int j = 0; j < folder.getChildCount(); j++ )
            {
                PermissionNode user = (PermissionNode)folder.getChildAt( j );
                // Folder type decides the kind: type 2 children count as users and type 4 children
                // as roles; isUser selects which list is returned.
                if( folder.getType() == 2 && isUser )
                    returnValue.add( user.toString() );
                else
                    if( folder.getType() == 4 && !isUser )
                        returnValue.add( user.toString() );
            }
        }
        return returnValue;
    }

    /**
     * Adds the given user, or asks for a user to add if the guid is null.
     */
    public void addUser( GUID guid, final int perm )
    {
        // A null GUID means the user picks an account in a dialog; otherwise the node is inserted
        // immediately with perm and no callback refresh.
        if( guid == null )
        {
            // Computed before the dialog opens; an empty set means every existing account is
            // already in the tree, and only an informational dialog is shown.
            TreeSet<UserGroupsEntry> restrictedUsers = getAvailableUsers();
            if( restrictedUsers.isEmpty() )
            {
                new ConfirmationDialog( msg.getMsg( "Permission.NothingToAdd" ), msg.getMsg( "Permission.NoUserToAdd" ),
                                        1, null );
            }
            else
            {
                // The dialog starts with perm as its preset permission and the available users as
                // choices; the listener runs when the pane closes.
                inputDialog = new InputDialog( msg.getMsg( "Permission.adduser" ), "", perm, restrictedUsers,
                                               new WindowPaneListener()
                                               {
                                                   @Override
                                                   public void windowPaneClosing( WindowPaneEvent e )
                                                   {
                                                       // A node is only inserted when the result equals 1
                                                       // and a value was chosen; the permission is whatever
                                                       // the dialog returns, not the original perm.
                                                       if( inputDialog.getResult() == 1 )
                                                       {
                                                           UserGroupsEntry key = inputDialog.getValue();
                                                           if( key != null )
                                                           {
                                                               insertUserNode( (GUID)key.getKey(),
                                                                               inputDialog.getPermissions() );
                                                               // Refresh runs after the node is in the model, so
                                                               // the callback can read the new state through
                                                               // getPermissions.
                                                               callback.refresh();
                                                           }
                                                       }
                                                   }
                                               }, false );
                // The verifier receives the user names currently in the tree together with the
                // UserRoleExists message, and wildcard checking is switched on as well.
                ArrayList<String> names = getNames( true );
                inputDialog.setImputVerifier( new NameInputVerifier( names.toArray( new String[names.size()] ),
                                                                     msg.getMsg( "Permission.UserRoleExists" ), true ) );
                inputDialog.setVerifyThatNoWildcard( true );
            }
        }
        else
        {
            insertUserNode( guid, perm );
        }
    }

    /**
     * Returns all users excluding the ones already in the permission edit tree
     * 
     * @return sorted set of UserGroupsEntrys
     */
    public TreeSet<UserGroupsEntry> getAvailableUsers()
    {
        // The comparator orders entries by display value ignoring case; a TreeSet also uses it for
        // add, contains and remove, so two accounts named "Anna" and "anna" count as one entry.
        TreeSet<UserGroupsEntry> availableUsers = new TreeSet<UserGroupsEntry>( new Comparator()
        {
            /**
             * Compares two UserGroupsEntrys by their display value, ignoring case.
             * 
             * @param arg0 the first user Entry
             * @param arg1 the second user entry
             * @return the comparison result
             */
            public int compareEntries( UserGroupsEntry arg0, UserGroupsEntry arg1 )
            {
                if( arg0 == null )
                    return arg1 == null ? 0 : -1;
                // Both values are cast to String, so every entry put into this set must carry a
                // String display value.
                return ((String)arg0.getValue()).compareToIgnoreCase( (String)arg1.getValue() );
            }

            /**
             * {@inheritDoc}
             */
            public int compare( Object arg0, Object arg1 )
            {
                return compareEntries( (UserGroupsEntry)arg0, (UserGroupsEntry)arg1 );
            }

        } );
        UserManager userManager = UserManager.getInstance();
        // The iterator yields account ids; ids whose account lookup returns null are skipped
        // rather than listed.
        Iterator<?> mainUserIter = userManager.getIteratorOverUserAccountIDs();
        while( mainUserIter.hasNext() )
        {
            GUID id = (GUID)mainUserIter.next();
            UserAccount account = userManager.getUserAccount( id );
            if( account != null )
                availableUsers.add( new UserGroupsEntry( account.getID(), account.getDisplayName() ) );
        }
        // The ids already in the tree are read through getPermissions, so this sees nodes added
        // since the last load.
        PermissionUrlObject currentPermission = getPermissions();
        GUID[] usersLeft = currentPermission.getUserIds();
        for( GUID guid : usersLeft )
        {
            UserAccount userAccount = userManager.getUserAccount( guid );
            if( userAccount != null )
            {
                // remove the users that are already in the tree
                UserGroupsEntry userEntry = new UserGroupsEntry( userAccount.getID(), userAccount.getDisplayName() )
                {
                    /**
                     * {@inheritDoc}
                     */
                    public String toString()
                    {
                        return (String)getValue();
                    }
                };
                if( availableUsers.contains( userEntry ) )
                    availableUsers.remove( userEntry );
            }
        }
        return availableUsers;
    }

    /**
     * Returns all roles excluding the ones already in the permission edit tree
     * 
     * @return sorted set of UserGroupsEntrys
     */
    public TreeSet<UserGroupsEntry> getAvailableRoles()
    {
        // Same case-insensitive ordering as for users; groups with names equal ignoring case
        // collapse to one entry.
        TreeSet<UserGroupsEntry> availableRoles = new TreeSet<UserGroupsEntry>( new Comparator()
        {
            /**
             * Compares two UserGroupsEntrys by their display value, ignoring case.
             * 
             * @param arg0 the first role Entry
             * @param arg1 the second role entry
             * @return the comparison result
             */
            public int compareEntries( UserGroupsEntry arg0, UserGroupsEntry arg1 )
            {
                if( arg0 == null )
                    return arg1 == null ? 0 : -1;
                return ((String)arg0.getValue()).compareToIgnoreCase( (String)arg1.getValue() );
            }

            /**
             * {@inheritDoc}
             */
            public int compare( Object arg0, Object arg1 )
            {
                return compareEntries( (UserGroupsEntry)arg0, (UserGroupsEntry)arg1 );
            }

        } );
        UserGroupManager groupManager = UserGroupManager.getInstance();
        // The double cast adapts the raw set from getAllGroups to a typed set for the loop.
        Set<UserGroupInfo> allGroups = (Set<UserGroupInfo>)(Set)groupManager.getAllGroups();
        for( UserGroupInfo userGroupInfo : allGroups )
        {
            // We don't want to add the admin group to the list
            if( Objects.equals( userGroupInfo.getGroupKey(), UsersAndGroups.GROUP_ADMINISTRATORS ) )
                continue;
            availableRoles.add( new UserGroupsEntry( userGroupInfo.getID(), userGroupInfo.getName() ) );
        }
        // Now check the already used roles
        PermissionUrlObject permissions = getPermissions();
        GUID[] roleIds = permissions.getRoleIds();
        for( GUID guid : roleIds )
        {
            UserGroupInfo group = groupManager.getGroup( guid );
            if( group != null )
            {
                // Found by name through the comparator, as for users; groups no longer resolvable
                // are simply not removed.
                UserGroupsEntry lastEntry = new UserGroupsEntry( group.getID(), group.getName() );
                if( availableRoles.contains( lastEntry ) )
                    availableRoles.remove( lastEntry );
            }
        }
        return availableRoles;
    }

    /**
     * Get the root of the tree
     * 
     * @return root node
     */
    public PermissionNode getRootNode()
    {
        return (PermissionNode)getModel().getRoot();
    }

    /**
     * Inserts a user node, creating the user folder if needed, and selects it.
     */
    private void insertUserNode( GUID guid, int perm )
    {
        // Inserts go through the model so tree listeners are notified and the new node shows at
        // once.
        PermissionNode rootNode = getRootNode();
        if( rootNode != null )
        {
            PermissionNode userFolder = null;
            boolean found = false;
            // Uses the first type 2 child of the root; at most one user folder is created by this
            // class.
            for( int i = 0; i < rootNode.getChildCount(); i++ )
            {
                PermissionNode aktFolder = (PermissionNode)rootNode.getChildAt( i );
                if( aktFolder.getType() == 2 )
                {
                    userFolder = aktFolder;
                    found = true;
                    break;
                }
            }
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            if( !found )
            {
                // A missing folder is appended after any existing children, so a role folder
                // created earlier stays first.
                userFolder = new PermissionNode( msg, userFolderLabel, 2, perm );
                model.insertNodeInto( userFolder, rootNode, rootNode.getChildCount() );
            }
            PermissionNode newUser = new PermissionNode( msg, guid, 3, perm );
            // The new node goes to the end of the folder, and its path is then selected so the
            // user sees what was added.
            model.insertNodeInto( newUser, userFolder, userFolder == null ? 0 : userFolder.getChildCount() );
            setSelectionPath( new TreePath( newUser.getPath() ) );
        }
    }

    /**
     * Adds the given role, or asks for a role to add if the guid is null.
     */
    public void addRole( GUID guid, final int perm )
    {
        // Mirrors addUser for groups: a null GUID opens the role dialog, otherwise the role is
        // inserted immediately without a refresh.
        if( guid == null )
        {
            TreeSet<UserGroupsEntry> restrictedRoles = getAvailableRoles();
            if( restrictedRoles.isEmpty() )
            {
                new ConfirmationDialog( msg.getMsg( "Permission.NothingToAdd" ), msg.getMsg( "Permission.NoRoleToAdd" ),
                                        1, null );
            }
            else
            {
                inputDialog = new InputDialog( msg.getMsg( "Permission.addrole" ), "", perm, restrictedRoles,
                                               new WindowPaneListener()
                                               {
                                                   @Override
                                                   public void windowPaneClosing( WindowPaneEvent e )
                                                   {
                                                       // Same rule as for users: insert only when the
                                                       // result equals 1 and a group was chosen, using the
                                                       // dialog's permissions.
                                                       if( inputDialog.getResult() == 1 )
                                                       {
                                                           UserGroupsEntry key = inputDialog.getValue();
                                                           if( key != null )
                                                           {
                                                               insertRoleNode( (GUID)key.getKey(),
                                                                               inputDialog.getPermissions() );
                                                               callback.refresh();
                                                           }
                                                       }
                                                   }
                                               }, false );
                // Role names currently in the tree go to the verifier; its last argument is false
                // here, true in the user dialog.
                ArrayList<String> names = getNames( false );
                inputDialog.setImputVerifier( new NameInputVerifier( names.toArray( new String[names.size()] ),
                                                                     msg.getMsg( "Permission.UserRoleExists" ), false ) );
                inputDialog.setVerifyThatNoWildcard( true );
            }
        }
        else
        {
            insertRoleNode( guid, perm );
        }
    }

    /**
     * Inserts a role node, creating the role folder if needed, and selects it.
     */
    private void insertRoleNode( GUID guid, int perm )
    {
        PermissionNode rootNode = getRootNode();
        if( rootNode != null )
        {
            PermissionNode roleFolder = null;
            boolean found = false;
            for( int i = 0; i < rootNode.getChildCount(); i++ )
            {
                PermissionNode aktFolder = (PermissionNode)rootNode.getChildAt( i );
                // Only the first type 4 child is used; a new role folder is appended after the
                // user folder if one exists.
                if( aktFolder.getType() == 4 )
                {
                    roleFolder = aktFolder;
                    found = true;
                    break;
                }
            }
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            if( !found )
            {
                roleFolder = new PermissionNode( msg, roleFolderLabel, 4, perm );
                model.insertNodeInto( roleFolder, rootNode, rootNode.getChildCount() );
            }
            PermissionNode newRole = new PermissionNode( msg, guid, 5, perm );
            // Appended at the end of the role folder and selected, as for users.
            model.insertNodeInto( newRole, roleFolder, roleFolder == null ? 0 : roleFolder.getChildCount() );
            setSelectionPath( new TreePath( newRole.getPath() ) );
        }
    }

    /**
     * Removes a node from the tree
     */
    public void removeSelectedNode()
    {
        TreePath selectedPath = getSelectionPath();
        // The row is taken before anything is removed, so the selection can move to a nearby row
        // afterwards.
        int selectedNode = getRowForPath( selectedPath );
        if( selectedPath != null )
        {
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            PermissionNode aktNode = (PermissionNode)selectedPath.getLastPathComponent();
            // Removing the last entry of a user or role folder also removes the folder, keeping
            // the invariant that folders are never empty.
            PermissionNode parentNode = (PermissionNode)aktNode.getParent();
            model.removeNodeFromParent( aktNode );
            if( ( parentNode.getType() == 4 || parentNode.getType() == 2 )
                && parentNode.getChildCount() == 0 )
                model.removeNodeFromParent( parentNode );

            // Keeps the same row index if it still exists, otherwise the last row; with five rows
            // and row 4 selected, four rows remain and row 3 is selected.
            selectedNode = getRowCount() > selectedNode ? selectedNode : getRowCount() - 1;
            setSelectionPath( getPathForRow( selectedNode ) );
        }
        // The callback fires even when nothing was selected and nothing was removed.
        callback.refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean b )
    {
        super.setEnabled( b );
        if( b )
        {
            // A null style name clears the disabled look and returns to the tree's default
            // styling.
            setStyleName( null );
        }
        else
        {
            setStyleName( "tree.disabled" );
        }
    }

    /**
     * The Renderer
     */
    class PermissionCellRenderer extends DefaultTreeCellRenderer
    {

        /**
         * Both fonts are built on first render from the renderer's font; baseFont is reapplied to
         * every label so a reused label never keeps largeFont.
         */
        private Font baseFont;

        private Font largeFont;


        /**
         * {@inheritDoc}
         */
        public Label getTreeCellRendererText( Tree tree, Object value, boolean isSelected, boolean expanded,
                                              boolean leaf )
        {
            if( baseFont == null )
            {
                baseFont = getFont();
                // Same typeface and size as the base font but with style flag 0x10; used only for
                // entries whose permission is 0.
                largeFont = new Font( baseFont.getTypeface(), 0x10, baseFont.getSize() );
            }
            // The superclass builds the label from the node's string value; this method only
            // adjusts its font, icon and text.
            Label retLabel = super.getTreeCellRendererText( tree, value, isSelected, expanded, leaf );
            if( retLabel != null )
            {
                retLabel.setFont( baseFont );
                if( value instanceof PermissionNode )
                {
                    PermissionNode aktNode = (PermissionNode)value;
                    switch( aktNode.getType() )
                    {
                        case 1:
                            retLabel.setIcon( patternIcon );
                            break;
                        case 2:
                            retLabel.setIcon( userIcon );
                            break;
                        case 3:
                            retLabel.setIcon( userIcon );
                            break;
                        case 4:
                            retLabel.setIcon( roleIcon );
                            break;
                        case 5:
                            retLabel.setIcon( roleIcon );
                            break;
                        // Any other type, such as the root or a permission node, keeps whatever
                        // icon the superclass set.
                        default:
                    }
                    // Only user and role entries show flags; folders and the root display their
                    // label alone.
                    if( aktNode.getType() == 3 || aktNode.getType() == 5 )
                    {
                        // append the permission flags as "rwx"
                        String text = retLabel.getText();
                        StringBuffer buff = new StringBuffer( text );
                        int permission = aktNode.getPermission();
                        // Bit 4 gives "r", bit 2 "w" and bit 1 "x", each with "-" when clear,
                        // after five spaces; permission 6 renders as "     rw-" and 5 as "
                        // r-x".
                        if( ( permission & 4 ) == 4 )
                            buff.append( "     r" );
                        else
                            buff.append( "     -" );
                        if( ( permission & 2 ) == 2 )
                            buff.append( "w" );
                        else
                            buff.append( "-" );
                        if( ( permission & 1 ) == 1 )
                            buff.append( "x" );
                        else
                            buff.append( "-" );
                        // Permission 0 renders as "     ---" and switches the label to the
                        // alternate font.
                        if( permission == 0 )
                            retLabel.setFont( largeFont );
                        retLabel.setText( buff.toString() );
                    }
                }
            }
            return retLabel;
        }
    }
}
