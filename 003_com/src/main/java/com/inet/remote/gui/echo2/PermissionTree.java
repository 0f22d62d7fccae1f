package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionTable;
import com.inet.report.permissions.Principal2;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.MutableTreeNode;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nextapp.echo2.app.Font;
import nextapp.echo2.app.Label;

/**
 * Tree panel, that renders permission as a tree sorted by users or roles.
 */
public class PermissionTree extends Tree {

    private static final long serialVersionUID = 1L;

    /**
     * Rendering users or roles as base nodes of this tree
     */
    public static final int VIEW_MODE_USER_ROLE = 0;

    /**
     * Rendering permissions as base nodes of this tree.
     */
    public static final int VIEW_MODE_PERMISSION = 1;

    private int viewMode = VIEW_MODE_USER_ROLE;

    private PermissionTable permissionSet = new PermissionTable();

    private DefaultTreeModel userTreeModel;

    private DefaultTreeModel roleTreeModel;

    private MessageBundle messages;

    /**
     * Creates a new instance of {@code PermissionTree}.
     * 
     * @param messages the messages to render.
     */
    public PermissionTree( MessageBundle messages ) {
        // Both tree models are built by rebuildTree below, so setViewMode here only records the
        // mode; it cannot switch models because viewMode already equals VIEW_MODE_USER_ROLE.
        this.messages = messages;
        setScrollIntoViewUsed( false );
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        // single selection
        selectionModel.setSelectionMode( 1 );
        setSelectionModel( selectionModel );
        setCellRenderer( new PermissionCellRenderer() );
        setRootVisible( false );
        setShowsRootHandles( true );
        setViewMode( VIEW_MODE_USER_ROLE );
        rebuildTree();
        setPartialUpdateSupport( true );
    }

    /**
     * Returns the selected node in this tree or null if no node is selected.
     * 
     * @return selected node
     */
    public PermissionTreeNode getSelectedNode() {
        TreePath path = getSelectionPath();
        if( path != null ) {
            Object selected = path.getLastPathComponent();
            if( selected instanceof PermissionTreeNode ) {
                return ( (PermissionTreeNode)selected );
            }
        }
        return null;
    }

    /**
     * Replacing the table discards both tree models and rebuilds them from scratch, so any
     * selection or expansion state is lost.
     */
    public void setPermissionSet( PermissionTable permissionTable ) {
        this.permissionSet = permissionTable;
        rebuildTree();
    }

    /**
     * Structure is refreshed before the owner nodes are rebuilt, so the permission view is
     * compared against the tree as it was before this call.
     */
    void refreshUsers() {
        rebuildUserPermissions();
        buildUserTree();
    }

    void refreshRoles() {
        rebuildRolePermissions();
        buildRoleTree();
    }

    /**
     * Both models are always rebuilt, whatever the current view mode, so switching modes later
     * needs no further rebuild.
     */
    private void rebuildTree() {
        //create base structure of tree model
        userTreeModel = new DefaultTreeModel( new DefaultMutableTreeNode( "root" ) );
        roleTreeModel = new DefaultTreeModel( new DefaultMutableTreeNode( "root" ) );

        //build entire tree for each role/user
        buildUserTree();
        buildRoleTree();

        //add all permission to selected tree
        rebuildUserPermissions();
        rebuildRolePermissions();

        //select proper tree model
        DefaultTreeModel m;
        if( viewMode == VIEW_MODE_USER_ROLE ) {
            m = userTreeModel;
        } else {
            m = roleTreeModel;
        }
        // The model must be set before applyExpansion, which reads the root of the current model.
        setModel( m );

        applyExpansion();
    }

    /**
     * Adds one child per PermissionGroup, in enum order, and expands each; the principal is not
     * read here, only the given permission map.
     */
    private void addPermissionNodes( PermissionTreeNode owner, Principal2 principal, PermissionMap allActivePermissions ) {
        for( PermissionGroup pName : PermissionGroup.values() ) {
            // 7: permission group node
            PermissionTreeNode permissionNode = new PermissionTreeNode( messages, 7 );
            permissionNode.setUserObject( pName );
            permissionNode.setName( permissionNode.getDefaultName() + describePermissions( pName, allActivePermissions ) );
            owner.add( permissionNode );
            setExpandedState( new TreePath( permissionNode.getPath() ), true );
        }
    }

    /**
     * A permission counts as active when its value differs, case-insensitively, from its default.
     * Example: a group with 3 permissions and 3 changed reads " (all)", with 1 changed it lists
     * that one name, with none it reads " (none)".
     */
    private String describePermissions( PermissionGroup permissionName, PermissionMap allActivePermissions ) {
        StringBuilder sb = new StringBuilder();
        com.inet.report.permissions.PermissionDefinition[] permissions = permissionName.getPermissions();
        ArrayList<com.inet.report.permissions.PermissionDefinition> act = new ArrayList<com.inet.report.permissions.PermissionDefinition>();
        for( int i = 0; i < permissions.length; i++ ) {
            // getValue is expected to return non-null for every definition of the group, otherwise
            // equalsIgnoreCase throws.
            String permValue = allActivePermissions.getValue( permissions[i] );
            if( !permValue.equalsIgnoreCase( permissions[i].getDefaultValue().toString() ) )
                act.add( permissions[i] );
        }
        sb.append( " (" );
        if( act.size() > 0 ) {
            if( act.size() == permissions.length ) {
                sb.append( messages.getMsg( "Permission.all" ) );
            } else {
                for( int i = 0; i < act.size(); i++ ) {
                    if( i > 0 )
                        sb.append( ", " );
                    sb.append( messages.getMsg( ( (PermissionDefinition)act.get( i ) ).getDisplayName() ) );
                }
            }
        } else {
            sb.append( messages.getMsg( "Permission.none" ) );
        }
        sb.append( ")" );
        return sb.toString();
    }

    /**
     * Unknown modes are ignored and leave the model and mode unchanged; the mode names map
     * crosswise, VIEW_MODE_PERMISSION shows roleTreeModel.
     */
    public void setViewMode( int mode ) {
        if( viewMode != mode ) {
            DefaultTreeModel m;
            //chose actual model
            if( mode == VIEW_MODE_PERMISSION ) {
                m = roleTreeModel;
            } else if( mode == VIEW_MODE_USER_ROLE ) {
                m = userTreeModel;
            } else {
                return; //unknown mode
            }
            setModel( m );
            viewMode = mode;
            applyExpansion();
        }
    }

    /**
     * Collapsing first discards expansion state of the previous model before the mode-specific
     * expansion is applied.
     */
    private void applyExpansion() {
        collapseAll();
        if( viewMode == VIEW_MODE_PERMISSION ) {
            expandAll();
        } else {
            if( viewMode == VIEW_MODE_USER_ROLE ) {
                //expand top nodes to show users & roles
                DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
                for( int i = 0; i < root.getChildCount(); i++ ) {
                    PermissionTreeNode owner = (PermissionTreeNode)root.getChildAt( i );
                    setExpandedState( new TreePath( owner.getPath() ), true );
                }
            }
        }
    }

    /**
     * Derived from the model, not from viewMode, so it reports VIEW_MODE_USER_ROLE for any model
     * other than roleTreeModel.
     */
    public int getViewMode() {
        return getModel() == roleTreeModel ? VIEW_MODE_PERMISSION : VIEW_MODE_USER_ROLE;
    }

    private void buildUserTree() {
        syncOwnerNodes( Principal2.PrincipalType.USER );
    }

    private void buildRoleTree() {
        syncOwnerNodes( Principal2.PrincipalType.ROLE );
    }

    // Synchronize the structure of the user or role tree with the underlying
    // permission table.
    private void syncOwnerNodes( Principal2.PrincipalType principalType ) {
        // Determine node types (4: role root, 2: user root)
        int ownerNodeType;
        if( principalType == Principal2.PrincipalType.ROLE ) {
            ownerNodeType = 4;
        } else {
            ownerNodeType = 2;
        }

        // Find the owner (role or user) root node of the tree
        DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode)userTreeModel.getRoot();
        // The owner root is created if it does not exist yet
        PermissionTreeNode root = findOrCreateNode( userTreeModel, treeRoot, ownerNodeType, null );

        /*
         * Collect a list of the current owners in the tree. Insert owners that
         * are in the permission table but not in the tree and remove owners that
         * are in the tree but no longer in the permission table.
         */
        List<Principal2> userTreePrincipals = collectOwners( principalType, root );
        Set<Principal2> permissionTablePrincipals = findOwners( principalType );
        for( Principal2 principal : permissionTablePrincipals ) {
            // Matching relies on Principal2 equality of a name and type rebuilt from node text.
            if( userTreePrincipals.contains( principal ) ) {
                // Principal already known? Update its permissions.
                for( int i = 0; i < root.getChildCount(); i++ ) {
                    PermissionTreeNode node = (PermissionTreeNode)root.getChildAt( i );
                    // Node names are matched case-insensitively, but the name is then reset to the
                    // principal's exact spelling.
                    if( node.toString().equalsIgnoreCase( principal.getName() ) ) {
                        node.setName( principal.getName() );
                        node.removeAllChildren(); // clear permissions
                        addPermissionNodes( node, principal,
                                            permissionSet.getPermissionMap( principal ) );
                    }
                }
            } else {
                // New owner found in the permission table? Insert into the tree and
                // add permissions (3: user node, 5: role node)
                int nt = principal.getType() == Principal2.PrincipalType.USER //
                    ? 3
                    : 5;
                PermissionTreeNode user = new PermissionTreeNode( messages, principal.getName(), nt );
                // New owners are appended after existing ones, so order follows insertion, not the
                // permission table's order.
                userTreeModel.insertNodeInto( user, root, root.getChildCount() );

                addPermissionNodes( user, principal,
                                    permissionSet.getPermissionMap( principal ) );
                setExpandedState( new TreePath( user.getPath() ), true );
            }
        }
        // Remove owner (user or role owner) that is no longer in the
        // permission table
        for( int i = userTreePrincipals.size() - 1; i >= 0; i-- ) {
            Principal2 principal = userTreePrincipals.get( i );
            if( !permissionTablePrincipals.contains( principal ) ) {
                // Removing by index assumes the owner root holds only owner nodes in the same
                // order as userTreePrincipals; walking backwards keeps earlier indexes valid.
                root.remove( i );
            }
        }

        // Remove empty owner root nodes
        for( int i = treeRoot.getChildCount() - 1; i >= 0; i-- ) {
            MutableTreeNode child = (MutableTreeNode)treeRoot.getChildAt( i );
            if( child.getChildCount() == 0 ) {
                treeRoot.remove( child );
            }
        }
    }

    /**
     * Collect the owners of a specific type in a TreeNode
     * 
     * @param principalType type of the owners to collect
     * @param root node to start from
     * @return collected list of owners (roles or users)
     */
    private List<Principal2> collectOwners( Principal2.PrincipalType principalType,
            PermissionTreeNode root ) {

        int ownerNodeType;
        if( principalType == Principal2.PrincipalType.ROLE ) {
            ownerNodeType = 5;
        } else {
            ownerNodeType = 3;
        }

        // Iterate through child nodes, checking if any child has the given user
        // node ID.
        List<Principal2> principals = new ArrayList<Principal2>();
        for( int i = 0; i < root.getChildCount(); i++ ) {
            PermissionTreeNode child = (PermissionTreeNode)root.getChildAt( i );

            if( child.getType() == ownerNodeType ) {

                // Principals are reconstructed from node text only, so equality with table
                // principals depends on the name being unchanged.
                principals.add( new Principal2( child.toString(), principalType ) );
            }
        }
        return principals;
    }

    /**
     * return distinct OWNERS which are in the permission table
     * 
     * @param principalType type of the owners to return
     * @return all owners
     */
    private Set<Principal2> findOwners( Principal2.PrincipalType principalType ) {
        Set<Principal2> principals = new HashSet<Principal2>();
        // Copying into a TreeMap sorts the keys, which requires Principal2 to be comparable; the
        // result is a HashSet, so that order is not kept.
        TreeMap<Principal2, PermissionMap> map = new TreeMap<Principal2, PermissionMap>( permissionSet.getMap() );
        for( Iterator<Principal2> it = map.keySet().iterator(); it.hasNext(); ) {
            Principal2 act = it.next();
            if( act.getType() == principalType ) {
                principals.add( act );
            }
        }

        return principals;
    }

    // Find a child node with the given ID starting at the root node.
    // If no child node with the given ID is found, a new one is created and
    // inserted at the proper position.
    private PermissionTreeNode findOrCreateNode( DefaultTreeModel treeModel,
            DefaultMutableTreeNode startNode, int nodeTypeID,
            PermissionGroup p ) {

        // Iterate through child nodes, checking if any child has the given
        // nodeTypeID.
        PermissionTreeNode treeNode = null;
        for( int i = 0; i < startNode.getChildCount(); i++ ) {
            PermissionTreeNode child = (PermissionTreeNode)startNode.getChildAt( i );

            if( child.getType() == nodeTypeID ) {
                if( p != null ) {
                    if( child.toString().equals( messages.getMsg( p.getTitleKey() ) ) ) {
                        treeNode = child;
                        break;
                    }
                } else {
                    treeNode = child;
                    break;
                }
            }
        }
        if( treeNode == null ) {
            // Create new node if it is not existing
            treeNode = new PermissionTreeNode( messages, nodeTypeID );
            if( p != null ) {
                treeNode.setUserObject( p );
            }
            int insertIndex;
            // the user root node is always the first one
            if( nodeTypeID == 2 ) {
                insertIndex = 0;
            } else {
                insertIndex = startNode.getChildCount();
            }
            treeModel.insertNodeInto( treeNode, startNode, insertIndex );
        }
        return treeNode;
    }

    private void rebuildUserPermissions() {
        rebuildPermissionNodes( Principal2.PrincipalType.USER );
    }

    private void rebuildRolePermissions() {
        rebuildPermissionNodes( Principal2.PrincipalType.ROLE );
    }

    // Synchronize the permission nodes for one class of owners with the
    // permission table by inserting new and removing lost owners.
    private void rebuildPermissionNodes( Principal2.PrincipalType principalType ) {

        // Find hash map that associates permissions and owners
        Map<PermissionDefinition, List<Principal2>> axisToPrincipalMap = mapPermissionsByKey( principalType );
        Map<PermissionDefinition, List<Principal2>> principalToAxis = mapOwnersByPermission( principalType );

        // Determine node types
        int ownerNodeType, principalNodeType;
        if( principalType == Principal2.PrincipalType.ROLE ) {
            ownerNodeType = 4;
            principalNodeType = 5;
        } else {
            ownerNodeType = 2;
            principalNodeType = 3;
        }

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)roleTreeModel.getRoot();

        // Find root nodes of the permission tree
        for( PermissionGroup p : PermissionGroup.values() ) {
            PermissionTreeNode permissionRoot = findOrCreateNode( roleTreeModel, root, 7, p );
            // Find all associated permissions of the current permission section
            // (root node)
            for( PermissionDefinition key : p.getPermissions() ) {
                // A permission with no node in the tree yet has no entry, which is treated as
                // having no owners shown.
                List<Principal2> principalsAxis = axisToPrincipalMap.get( key );
                if( principalsAxis == null ) {
                    principalsAxis = new ArrayList<Principal2>();
                }
                // For each found or created permission node iterate through
                // owners and check differences to added/removed principals
                List<Principal2> ownersAxis = principalToAxis.get( key );
                // mapOwnersByPermission puts a list for every PermissionDefinition, so this lookup
                // is not null for keys of a group.
                for( Principal2 owner : ownersAxis ) {
                    if( !principalsAxis.contains( owner ) ) {
                        // Owner is new ==> insert it into the tree
                        PermissionTreeNode permission = findOrCreatePermissionNode( roleTreeModel, permissionRoot, key );
                        // Owners hang below an intermediate user-root or role-root node under each
                        // permission node.
                        PermissionTreeNode permType = findOrCreateNode( roleTreeModel, permission, ownerNodeType, null );
                        PermissionTreeNode user = new PermissionTreeNode( messages, owner.getName(), principalNodeType );
                        roleTreeModel.insertNodeInto( user, permType, permType.getChildCount() );

                        setExpandedState( new TreePath( user.getPath() ), true );
                    }
                }

                for( Principal2 principal : principalsAxis ) {
                    if( !ownersAxis.contains( principal ) ) {
                        // Owner is lost ==> delete the user node from the tree
                        PermissionTreeNode permission = findOrCreatePermissionNode( roleTreeModel, permissionRoot, key );
                        PermissionTreeNode permType = findOrCreateNode( roleTreeModel, permission, ownerNodeType, null );

                        for( int i = 0; i < permType.getChildCount(); i++ ) {
                            PermissionTreeNode user = (PermissionTreeNode)permType.getChildAt( i );
                            if( user.toString().equals( principal.getName() ) ) {
                                permType.remove( user );
                                break;
                            }
                        }
                        // Delete parental nodes if they are empty now
                        if( permType.getChildCount() == 0 ) {
                            permission.remove( permType );
                        }
                        if( permission.getChildCount() == 0 ) {
                            permissionRoot.remove( permission );
                        }
                    }
                }

            }
        }
    }

    // Find permission node with the given permission key and create a new one
    // if it is not existing yet.
    private PermissionTreeNode findOrCreatePermissionNode( DefaultTreeModel model,
            PermissionTreeNode permissionRoot, PermissionDefinition key ) {
        // Iterate through child nodes, checking if a node exists for the given
        // permissions key
        for( int i = 0; i < permissionRoot.getChildCount(); i++ ) {
            PermissionTreeNode child = (PermissionTreeNode)permissionRoot.getChildAt( i );
            // Permission nodes are identified by their localized display name, not by the key
            // object.
            if( child.toString().equals( messages.getMsg( key.getDisplayName() ) ) ) {
                return child;
            }
        }
        // Create a new permission node (type 8), if not found
        PermissionTreeNode permissionNode = new PermissionTreeNode( messages, messages.getMsg( key.getDisplayName() ), 8 );
        permissionNode.setUserObject( key );
        model.insertNodeInto( permissionNode, permissionRoot,
                              permissionRoot.getChildCount() );
        return permissionNode;
    }

    // Internal rebuild method of permission trees. It iterates through all
    // permission nodes and adds the permissions to a HashMap.
    private Map<PermissionDefinition, List<Principal2>> mapPermissionsByKey( Principal2.PrincipalType principalType ) {
        // Determine node types
        int principalNodeType;
        if( principalType == Principal2.PrincipalType.ROLE ) {
            principalNodeType = 5;
        } else {
            principalNodeType = 3;
        }

        // Build a HashMap that associates permissions with owners (users or
        // roles)
        Map<PermissionDefinition, List<Principal2>> permissionMap = new HashMap<PermissionDefinition, List<Principal2>>();

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)roleTreeModel.getRoot();

        // iterate through permission group nodes
        for( PermissionGroup p : PermissionGroup.values() ) {
            PermissionTreeNode m = findOrCreateNode( roleTreeModel, root, 7, p );
            for( int i = 0; i < m.getChildCount(); i++ ) {
                PermissionTreeNode child = (PermissionTreeNode)m.getChildAt( i );
                String name = child.toString();
                for( PermissionDefinition key : p.getPermissions() ) {
                    if( name.equals( messages.getMsg( key.getDisplayName() ) ) ) {
                        // add associations for node to HashMap
                        List<Principal2> principals = new ArrayList<Principal2>();
                        // The breadth-first walk includes the permission node itself and all
                        // owner-root levels below it.
                        Enumeration<DefaultMutableTreeNode> enu = child.breadthFirstEnumeration();
                        while( enu.hasMoreElements() ) {
                            PermissionTreeNode node = (PermissionTreeNode)enu.nextElement();
                            if( node.getType() == principalNodeType ) {
                                principals.add( new Principal2(
                                        node.toString(),
                                        principalType ) );
                            }
                        }
                        permissionMap.put( key, principals );
                    }
                }
            }

        }
        return permissionMap;
    }

    // Determine the permissions for all users or roles that have a given
    // permission.
    private Map<PermissionDefinition, List<Principal2>> mapOwnersByPermission( Principal2.PrincipalType principalType ) {

        Map<PermissionDefinition, List<Principal2>> principals = new HashMap<PermissionDefinition, List<Principal2>>();

        // updated list of principals
        Set<Principal2> principalColl = findOwners( principalType );

        for( PermissionDefinition key : PermissionDefinition.values() ) {
            // List of used roles or users
            List<Principal2> pl = new ArrayList<Principal2>();
            for( Principal2 pp : principalColl ) {

                // Only values parsing as "true" via Boolean.valueOf count as granted; any other
                // value, including null, does not.
                if( Boolean.valueOf( permissionSet.getPermissionMap( pp ).getValue( key ) ) ) {
                    pl.add( pp );
                }
            }
            principals.put( key, pl );
        }
        return principals;
    }

    class PermissionCellRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        private Font regularFont;
        private Font strikeFont;

        @Override
        public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded,
                boolean leaf ) {
            // Fonts are derived once from the renderer's font on first use and reused for every
            // cell.
            if( regularFont == null ) {
                regularFont = getFont();
                // 16: line-through style
                strikeFont = new Font( regularFont.getTypeface(), 16, regularFont.getSize() );
            }
            Label rendererText = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );
            if( value instanceof PermissionTreeNode && rendererText != null ) {
                PermissionTreeNode node = (PermissionTreeNode)value;
                rendererText.setIcon( node.getTypeIcon() );
                rendererText.setText( node.toString() );
                rendererText.setFont( regularFont );
                // User (3) and role (5) nodes are struck through when they have no permission map
                // or only default values.
                if( node.getType() == 3 || node.getType() == 5 ) {
                    Principal2 principal = new Principal2( node.toString(), Principal2.PrincipalType.USER );
                    if( node.getType() == 5 )
                        principal = new Principal2( node.toString(), Principal2.PrincipalType.ROLE );
                    PermissionMap map = permissionSet.getPermissionMap( principal );
                    if( map == null || map.isDefault() ) {
                        rendererText.setFont( strikeFont );
                    }

                }

            }
            return rendererText;
        }

    }

    void printTree() {
        printNode( (TreeNode)getModel().getRoot(), 0, 0 );
    }

    /**
     * Uses the display row of this node for isExpanded; every child is passed row + 1, so the
     * check is only exact for the root and its first child.
     */
    private void printNode( final TreeNode node, final int tabs, final int row ) {
        for( int i = tabs; i > 0; i-- ) {
            System.out.print( " " );
        }
        System.out.println( node.toString() );
        if( isExpanded( row ) ) {
            Enumeration enu = node.children();
            int tabsnew = tabs + 3;
            int rownew = row + 1;
            while( enu.hasMoreElements() ) {
                TreeNode child = (TreeNode)enu.nextElement();
                printNode( child, tabsnew, rownew );
            }
        }
    }

    @Override
    public void setEnabled( boolean b ) {
        super.setEnabled( b );
        // Style names must exist in the active stylesheet for the enabled look to change.
        setStyleName( b ? "tree.enabled" : "tree.disabled" );
    }

}
