/*
 * Shows and edits a PermissionUrlObject as a single-selection tree. loadPermissions turns
 * patterns, users and roles into nodes, the edit methods change the tree model, and getPermissions
 * walks the nodes back into a new object. Node types are 0 for the root, 1 for patterns, 2 and 4
 * for user and role folders, and 3 and 5 for user and role entries. In pattern mode each pattern
 * is a child of the root; otherwise the folders hang straight under the root and stand for the
 * pattern "*". The add methods either insert a given name at once or open an InputDialog kept in
 * the dialog field, whose close listener inserts the entry and calls the change listener.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.SessionHelper;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfoFactory;

import echopointng.ContainerEx;
import echopointng.Tree;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * A component to configure permissions
 */
public class PermissionTree extends Tree{

    /**
     * Icons that NodeCellRenderer picks according to the node type.
     */
    private ResourceImageReference patternIcon = SessionHelper.getIconReference("pattern_16.png");
    private ResourceImageReference userIcon = SessionHelper.getIconReference("user_16.png");
    private ResourceImageReference userGroupIcon = SessionHelper.getIconReference("usergroup_16.png");


    private final MessageBundle messages;

    /**
     * Static, so every PermissionTree shares them; each constructor and each loadPermissions call
     * overwrites them from its own bundle, and folder nodes created later take whatever value was
     * set last.
     */
    private static String userFolderLabel, roleFolderLabel, newPatternLabel;

    /**
     * Kept in a field so the anonymous close listeners can read the result, value and flags of the
     * dialog they belong to; each dialog-opening add call replaces it.
     */
    private InputDialog dialog;

    /**
     * Notified after an insert made through a dialog and after every removeSelectedNode call;
     * inserts with a given name and loadPermissions do not notify it.
     */
    private ValueEditor changeListener;

    /**
     * When false the tree edits only the "*" pattern, pattern nodes are never added by
     * insertPatternNode, and getSelectedNode returns the root.
     */
    private boolean patternMode = true;


    /**
     * Create a new permission tree
     * 
     * @param messages a MessageBundle with loaded translations
     * @param changeListener a listener to triggered on changes
     * @param patternMode true if the tree shows pattern nodes
     */
    public PermissionTree( MessageBundle messages, ValueEditor changeListener, boolean patternMode ) {
        this.messages = messages;
        this.patternMode = patternMode;
        this.changeListener = changeListener;
        newPatternLabel = messages.getMsg( "Permission.newpattern" );
        userFolderLabel = messages.getMsg( "Permission.userfolder" );
        roleFolderLabel = messages.getMsg( "Permission.rolefolder" );
        setScrollIntoViewUsed( false );
        setHeight( new Extent( 100, Extent.PERCENT ) );
        DefaultTreeSelectionModel defaultTreeSelectionModel = new DefaultTreeSelectionModel();
        // single selection
        defaultTreeSelectionModel.setSelectionMode( 1 );
        setSelectionModel( defaultTreeSelectionModel );
        setCellRenderer( new NodeCellRenderer() );
        // Starts with an empty root, so the tree has a model before loadPermissions is ever
        // called.
        PermissionTreeNode root = new PermissionTreeNode( messages, "root", 0, 0 );
        setModel( new DefaultTreeModel( root, false ) );
    }


    /**
     * Load the specified permissions into the tree
     * 
     * @param permissions the permissions to edit
     */
    public void loadPermissions( PermissionUrlObject permissions ) {
        // The labels are read again because another tree may have overwritten the static fields
        // since this one was built.
        userFolderLabel = messages.getMsg( "Permission.userfolder" );
        roleFolderLabel = messages.getMsg( "Permission.rolefolder" );
        // A fresh model replaces the old one, so nodes from an earlier load are dropped rather
        // than merged.
        PermissionTreeNode root = new PermissionTreeNode( messages, "root", 0, 0 );
        DefaultTreeModel model = new DefaultTreeModel( root, false );

        // A null argument leaves the tree with only the empty root.
        if( permissions != null ) {
            String[] patterns = permissions.getPatterns();
            if( patternMode ) {
                for( int i = 0; i < patterns.length; i++ ) {// Pattern nodes
                    PermissionTreeNode patternNode = new PermissionTreeNode( messages, patterns[i], 1, 0 );
                    root.add( patternNode );
                    addPatternEntries( permissions, patterns[i], patternNode );
                }
            } else {
                // Only entries of the "*" pattern are shown; users and roles of any other pattern
                // in the object are not loaded and so are absent from what getPermissions later
                // returns.
                addPatternEntries( permissions, "*", root );
            }
        }
        setModel( model );// expand all
        // getRowCount is read again on each pass because expanding a row adds its children as new
        // rows below it, so the loop also reaches nested rows: expanding a pattern row adds its
        // folder rows, and those are expanded in turn to show their entries.
        for( int i = 0; i < getRowCount(); i++ ) {
            expandRow( i );
        }
    }


    /**
     * Adds a user folder and then a role folder under the given parent, each only when the pattern
     * has at least one entry of that kind, so a freshly loaded tree holds no empty folders.
     * Folders carry permission 0 and each entry carries the value read from the object.
     */
    private void addPatternEntries( PermissionUrlObject permissions, String pattern, PermissionTreeNode patternNode ) {
        String[] users = permissions.getUserNames( pattern );
        if( users.length > 0 ) {
            PermissionTreeNode userFolder = new PermissionTreeNode( messages, userFolderLabel, 2, 0 );
            patternNode.add( userFolder );
            for( int j = 0; j < users.length; j++ ) {
                userFolder.add( new PermissionTreeNode( messages, users[j], 3, permissions.getUserPermission( pattern, users[j] ) ) );
            }
        }
        String[] roles = permissions.getRoleNames( pattern );
        if( roles.length > 0 ) {
            PermissionTreeNode roleFolder = new PermissionTreeNode( messages, roleFolderLabel, 4, 0 );
            patternNode.add( roleFolder );
            for( int j = 0; j < roles.length; j++ ) {
                roleFolder.add( new PermissionTreeNode( messages, roles[j], 5, permissions.getRolePermission( pattern, roles[j] ) ) );
            }
        }
    }


    /**
     * Get the current permissions
     * 
     * @return permissions as configured in the tree
     */
    public PermissionUrlObject getPermissions() {
        // Built fresh on each call from the tree's current state, including edits not yet
        // reported; nothing is cached.
        PermissionUrlObject permissions = new PermissionUrlObject();
        PermissionTreeNode root = (PermissionTreeNode)getModel().getRoot();
        if( patternMode ) {
            for( int i = 0; i < root.getChildCount(); i++ ) {// Pattern nodes
                PermissionTreeNode patternNode = (PermissionTreeNode)root.getChildAt( i );
                // Each pattern node is registered even when it has no folders, so a pattern
                // without users or roles still appears in the result.
                permissions.addReportPattern( patternNode.toString() );
                permissions = collectPermissions( patternNode.toString(), patternNode, permissions );
            }
        } else {
            // Outside pattern mode the root's folders are stored under "*", matching what
            // loadPermissions reads.
            permissions.addReportPattern( "*" );
            permissions = collectPermissions( "*", root, permissions );
        }
        return permissions;
    }


    /**
     * Relies on the fixed depth of the tree: children of the given node are folders and their
     * children are entries. A folder of type 4 sends its entries to the role table and any other
     * folder type to the user table; folder permissions are never read. The same object that was
     * passed in is returned.
     */
    private PermissionUrlObject collectPermissions( String pattern, PermissionTreeNode patternNode, PermissionUrlObject permissions ) {
        for( int j = 0; j < patternNode.getChildCount(); j++ ) {// user/role folder nodes
            PermissionTreeNode folder = (PermissionTreeNode)patternNode.getChildAt( j );
            for( int k = 0; k < folder.getChildCount(); k++ ) {// role/user nodes
                PermissionTreeNode userNode = (PermissionTreeNode)folder.getChildAt( k );
                if( folder.getType() == 4 ) {
                    permissions.addRolePermission( pattern, userNode.toString(), userNode.getPermission() );
                } else {
                    permissions.addUserPermission( pattern, userNode.toString(), userNode.getPermission() );
                }
            }
        }
        return permissions;
    }


    /**
     * Add a new pattern or open a dialog to enter one if no pattern is given
     * 
     * @param pattern new pattern
     */
    public void addPattern( String pattern ) {
        PermissionTreeNode node = (PermissionTreeNode)getModel().getRoot();
        // Both null and an empty string open the dialog; any other text is inserted at once
        // without a duplicate check.
        if( pattern == null || pattern.length() == 0 ) {
            String newName = newPatternLabel;
            boolean check = false;
            int counter = 0;
            // Picks a default name that no pattern uses, compared case-insensitively, and restarts
            // the scan after every rename. With the label L and existing patterns L and L 0, the
            // first pass turns L into L 0, the second turns that into L 1, and the third finds no
            // clash.
            while( !check ) {
                check = true;
                for( int i = 0; i < node.getChildCount(); i++ ) {
                    PermissionTreeNode child = (PermissionTreeNode)node.getChildAt( i );
                    if( child.toString().equalsIgnoreCase( newName ) ) {
                        newName = newPatternLabel + " " + counter;
                        counter++;
                        check = false;
                        break;
                    }
                }
            }
            dialog = new InputDialog( messages.getMsg( "Permission.addpattern" ), messages.getMsg( "Permission.specifyPattern" ),
                                      newName, false, new WindowPaneListener() {

                                          @Override
                                          public void windowPaneClosing( WindowPaneEvent e ) {
                                              // Only a result of 1 with a non-null value inserts
                                              // the pattern and notifies the change listener; any
                                              // other outcome leaves the tree unchanged.
                                              if( dialog.getResult() == 1 ) {
                                                  String newPattern = dialog.getValue();
                                                  if( newPattern != null ) {
                                                      insertPatternNode( newPattern );
                                                      changeListener.onChanged();
                                                  }
                                              }
                                          }
                                      } );

            // The validator gets the pattern names as they stand when the dialog opens, together
            // with the duplicate-pattern message.
            ArrayList<String> patterns = new ArrayList<>();
            for( int i = 0; i < node.getChildCount(); i++ ) {
                PermissionTreeNode child = (PermissionTreeNode)node.getChildAt( i );
                patterns.add( child.toString() );
            }
            dialog.setValidator( new PatternValidator( patterns.toArray( new String[patterns.size()] ),
                                                       messages.getMsg( "Permission.duplicatePattern" ), false ) );
        } else {
            insertPatternNode( pattern );
        }
    }


    /**
     * Does nothing outside pattern mode. The node is appended as the last child of the root
     * through the model, so the tree is told of the change, and is then selected.
     */
    private void insertPatternNode( String newPattern ) {
        if( patternMode ) {
            PermissionTreeNode node = (PermissionTreeNode)getModel().getRoot();
            PermissionTreeNode child = new PermissionTreeNode( messages, newPattern, 1, 0 );
            ( (DefaultTreeModel)getModel() ).insertNodeInto( child, node, node.getChildCount() );
            setSelectionPath( new TreePath( child.getPath() ) );

            // When the tree sits in a ContainerEx, the container scrolls to rows times row height,
            // the bottom of the list where the new pattern was appended.
            Component component = getParent();
            if( component instanceof ContainerEx ) {
                ( (ContainerEx)component ).setVerticalScroll( new Extent( getRowCount() * getRowHeight() ) );
            }
        }
    }


    /**
     * Collect the names of the users or roles that already exist
     * 
     * @param roleName name of the selected node
     * @param isUserFolder true for user names, false for role names
     * @return found names that can not be added
     */
    public ArrayList<String> getExistingNames( String roleName, boolean isUserFolder ) {
        // Stays null in pattern mode when no pattern node has exactly this name; the match here is
        // case-sensitive, unlike the default-name check in addPattern.
        ArrayList<String> existingNames = null;
        PermissionTreeNode root = (PermissionTreeNode)getModel().getRoot();
        if( patternMode ) {
            for( int i = 0; i < root.getChildCount(); i++ ) {
                PermissionTreeNode patternNode = (PermissionTreeNode)root.getChildAt( i );
                if( patternNode.toString().equals( roleName ) ) {
                    existingNames = collectNames( patternNode, isUserFolder );
                    break;
                }
            }
        } else {
            // Outside pattern mode the name is ignored and the root's folders are searched.
            existingNames = collectNames( root, isUserFolder );
        }
        return existingNames;
    }


    /**
     * Collects entry names from folders of type 2 when isUserFolder is set and from folders of
     * type 4 otherwise; entries in the other kind of folder are skipped.
     */
    private ArrayList<String> collectNames( PermissionTreeNode patternNode, boolean isUserFolder ) {
        ArrayList<String> existingNames = new ArrayList<>();
        for( int j = 0; j < patternNode.getChildCount(); j++ ) {// user/role folder nodes
            PermissionTreeNode folder = (PermissionTreeNode)patternNode.getChildAt( j );
            for( int k = 0; k < folder.getChildCount(); k++ ) {// role/user nodes
                PermissionTreeNode userNode = (PermissionTreeNode)folder.getChildAt( k );
                if( folder.getType() == 2 && isUserFolder ) {
                    existingNames.add( userNode.toString() );
                } else if( folder.getType() == 4 && !isUserFolder ) {
                    existingNames.add( userNode.toString() );
                }
            }
        }
        return existingNames;
    }


    /**
     * Add a user to the selected node or open a dialog to add a user
     * 
     * @param userName the name to add
     * @param permission the permission to add
     */
    public void addUser( String userName, int permission ) {
        // Only null opens the dialog; an empty string is inserted as it is.
        if( userName == null ) {
            // The dialog offers getAvailableUsers as choices, which leaves out users present under
            // any pattern, while the validator below rejects only names already under the selected
            // node.
            dialog = new InputDialog( messages.getMsg( "Permission.adduser" ), messages.getMsg( "Permission.specifyPattern" ), userName,
                                      permission, getAvailableUsers(), new WindowPaneListener() {

                                          @Override
                                          public void windowPaneClosing( WindowPaneEvent e ) {
                                              if( dialog.getResult() == 1 ) {
                                                  String newUser = dialog.getValue();
                                                  if( newUser != null ) {
                                                      insertUserNode( newUser, dialog.getFlags() );
                                                      changeListener.onChanged();
                                                  }
                                              }
                                          }
                                      } );

            // In pattern mode a node must be selected, because the result of getSelectedNode is
            // dereferenced here.
            ArrayList<String> existingUsers = getExistingNames( getSelectedNode().toString(), true );
            dialog.setValidator( new PatternValidator( existingUsers.toArray( new String[existingUsers.size()] ),
                                                       messages.getMsg( "Permission.UserRoleExists" ), true ) );
            dialog.setPatternForbidden( true );
        } else {
            insertUserNode( userName, permission );
        }

    }


    /**
     * The available and non existing users
     * 
     * @return a sorted set of all users
     */
    public TreeSet<String> getAvailableUsers() {
        // The comparator ignores case, so names that differ only in case count as one entry, and
        // contains and remove match regardless of case; a null element sorts first.
        TreeSet<String> sortedUsers = new TreeSet<>( new Comparator<String>() {

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare( String o1, String o2 ) {
                if( o1 == null ) {
                    return o2 == null ? 0 : -1;
                }
                return o1.compareToIgnoreCase( o2 );
            }

        } );
        // Starts from all authenticated users and removes each user that the current tree, unsaved
        // edits included, names under any pattern, after passing the stored name through
        // normalizeSlashes.
        sortedUsers.addAll( WebUserInfoFactory.AUTHED_USERS );
        PermissionUrlObject permissions = getPermissions();
        String[] patterns = permissions.getPatterns();
        for( String pattern : patterns ) {
            String[] userNames = permissions.getUserNames( pattern );
            for( String user : userNames ) {
                String slashname = WebUserInfoFactory.normalizeSlashes( user );
                if( sortedUsers.contains( slashname ) ) {
                    sortedUsers.remove( slashname );
                }
            }
        }
        return sortedUsers;
    }


    /**
     * Get the current selected node
     * 
     * @return node that is selected
     */
    public PermissionTreeNode getSelectedNode() {
        // In pattern mode returns the pattern on the selection path at whatever depth the
        // selection is: for a path of root, pattern P, user folder and user, element 1 is P.
        // Returns null when nothing is selected; outside pattern mode the root is returned even
        // with no selection.
        TreePath path = getSelectionPath();
        if( patternMode ) {
            if( path != null ) {
                return (PermissionTreeNode)path.getPath()[1];
            } else {
                return null;
            }
        }
        return (PermissionTreeNode)getModel().getRoot();
    }


    /**
     * Reuses the first user folder (type 2) under the selected node or creates and appends one,
     * then appends the user as its last child and selects it; no check for an existing user of the
     * same name is made here. Does nothing when getSelectedNode returns null. A new folder takes
     * the given flag as its permission, which collectPermissions and the renderer never read for
     * folders.
     */
    private void insertUserNode( String newUser, int flag ) {
        PermissionTreeNode selected = getSelectedNode();
        if( selected != null ) {
            boolean alreadyExists = false;
            PermissionTreeNode userNode = null;
            for( int i = 0; i < selected.getChildCount(); i++ ) {
                PermissionTreeNode child = (PermissionTreeNode)selected.getChildAt( i );
                if( child.getType() == 2 ) {
                    alreadyExists = true;
                    userNode = child;
                    break;
                }
            }
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            if( !alreadyExists ) {
                userNode = new PermissionTreeNode( messages, userFolderLabel, 2, flag );
                model.insertNodeInto( userNode, selected, selected.getChildCount() );
            }
            PermissionTreeNode child = new PermissionTreeNode( messages, newUser, 3, flag );
            model.insertNodeInto( child, userNode, userNode == null ? 0 : userNode.getChildCount() );
            setSelectionPath( new TreePath( child.getPath() ) );
        }
    }


    /**
     * Add a role to the selected node with the specified permission or open a dialog
     * 
     * @param roleName the name of the role
     * @param permission the permission for the role
     */
    public void addRole( String roleName, int permission ) {
        // Same flow as addUser, but the dialog gets no user list and the validator lists the roles
        // already under the selected node.
        if( roleName == null ) {
            dialog = new InputDialog( messages.getMsg( "Permission.addrole" ), messages.getMsg( "Permission.specifyPattern" ), roleName,
                                      permission, false, new WindowPaneListener() {

                                          @Override
                                          public void windowPaneClosing( WindowPaneEvent e ) {
                                              if( dialog.getResult() == 1 ) {
                                                  String newRole = dialog.getValue();
                                                  if( newRole != null ) {
                                                      insertRoleNode( newRole, dialog.getFlags() );
                                                      changeListener.onChanged();
                                                  }
                                              }
                                          }
                                      } );

            ArrayList<String> existingRoles = getExistingNames( getSelectedNode().toString(), false );
            dialog.setValidator( new PatternValidator( existingRoles.toArray( new String[existingRoles.size()] ),
                                                       messages.getMsg( "Permission.UserRoleExists" ), false ) );
            dialog.setPatternForbidden( true );
        } else {
            insertRoleNode( roleName, permission );
        }
    }


    /**
     * Mirrors insertUserNode, using the role folder (type 4) and role entries (type 5).
     */
    private void insertRoleNode( String newRole, int flag ) {
        PermissionTreeNode selected = getSelectedNode();
        if( selected != null ) {
            boolean alreadyExists = false;
            PermissionTreeNode roleNode = null;
            for( int i = 0; i < selected.getChildCount(); i++ ) {
                PermissionTreeNode child = (PermissionTreeNode)selected.getChildAt( i );
                if( child.getType() == 4 ) {
                    alreadyExists = true;
                    roleNode = child;
                    break;
                }
            }
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            if( !alreadyExists ) {
                roleNode = new PermissionTreeNode( messages, roleFolderLabel, 4, flag );
                model.insertNodeInto( roleNode, selected, selected.getChildCount() );
            }
            PermissionTreeNode child = new PermissionTreeNode( messages, newRole, 5, flag );
            model.insertNodeInto( child, roleNode, roleNode == null ? 0 : roleNode.getChildCount() );
            setSelectionPath( new TreePath( child.getPath() ) );
        }
    }


    /**
     * Delete the current selected pattern/user/role
     */
    public void removeSelectedNode() {
        TreePath path = getSelectionPath();
        // The row index is taken before removal so the selection can move to the row that then
        // sits at the same position.
        int index = getRowForPath( path );
        if( path != null ) {
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            PermissionTreeNode child = (PermissionTreeNode)path.getLastPathComponent();
            PermissionTreeNode parent = (PermissionTreeNode)child.getParent();
            // Removing a pattern node takes its folders and entries with it.
            model.removeNodeFromParent( child );
            // A user or role folder left without entries is removed as well, keeping the shape
            // loadPermissions builds, where folders exist only when they hold entries.
            if( ( parent.getType() == 4 || parent.getType() == 2 )
                && parent.getChildCount() == 0 ) {
                model.removeNodeFromParent( parent );
            }
            // Clamps the index when rows at the end disappear: with 5 rows and row 4 removed, 4
            // rows remain and row 3 is selected.
            if( getRowCount() <= index ) {
                index = getRowCount() - 1;
            }
            setSelectionPath( getPathForRow( index ) );
        }
        // Called even when nothing was selected and nothing was removed.
        changeListener.onChanged();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean b ) {
        super.setEnabled( b );
        if( b ) {
            // Enabling clears the style name, so any style set on the tree elsewhere is dropped
            // too.
            setStyleName( null );
        } else {
            setStyleName( "tree.disabled" );
        }
    }


    /**
     * Adds a type-specific icon to each label and, for user and role entries, appends an rwx
     * string built from the permission bits.
     */
    class NodeCellRenderer extends DefaultTreeCellRenderer {

        private Font font, largeFont;


        @Override
        public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf ) {
            // The font is read on the first render and reused; largeFont is built from its
            // typeface and size and is applied to entries whose permission is 0.
            if( font == null ) {
                font = getFont();
                largeFont = new Font( font.getTypeface(), 16, font.getSize() );
            }
            Label label = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );
            if( label != null ) {
                label.setFont( font );

                if( value instanceof PermissionTreeNode ) {
                    PermissionTreeNode node = (PermissionTreeNode)value;
                    // Types without a case here, such as the root, get no icon from this switch.
                    switch( node.getType() ) {
                        case 1:
                            label.setIcon( patternIcon );
                            break;
                        case 2:
                            label.setIcon( userIcon );
                            break;
                        case 3:
                            label.setIcon( userIcon );
                            break;
                        case 4:
                            label.setIcon( userGroupIcon );
                            break;
                        case 5:
                            label.setIcon( userGroupIcon );
                            break;
                    }
                    if( node.getType() == 3 || node.getType() == 5 ) {
                        String name = label.getText();
                        StringBuffer buffer = new StringBuffer( name );
                        int perm = node.getPermission();
                        // Bits 4, 2 and 1 give r, w and x, each shown as - when unset, after five
                        // spaces: permission 5 renders as "name     r-x", and permission 0 as
                        // "name     ---" in the large font.
                        if( ( perm & 4 ) == 4 ) {
                            buffer.append( "     r" );
                        } else {
                            buffer.append( "     -" );
                        }
                        if( ( perm & 2 ) == 2 ) {
                            buffer.append( "w" );
                        } else {
                            buffer.append( "-" );
                        }
                        if( ( perm & 1 ) == 1 ) {
                            buffer.append( "x" );
                        } else {
                            buffer.append( "-" );
                        }
                        if( perm == 0 ) {
                            label.setFont( largeFont );
                        }
                        label.setText( buffer.toString() );
                    }
                }
            }
            return label;
        }
    }

}
