/*
 * Builds two Echo tree models over the same permission store and shows one at a time. userModel
 * lists each user and role under a user or role group node, with one child summarising its
 * non-default permissions. roleModel hangs permission nodes under a single type-7 node and lists,
 * for each permission, the users and roles whose stored value parses as true. The constructor and
 * setPermissionStore rebuild both models through rebuildModels, while refreshUsers and
 * refreshRoles update them in place by comparing the current nodes with the store. setViewMode
 * swaps the installed model and reapplies expansion, and the inner renderer reads the same store
 * to pick a font for each grantee node.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.MutableTreeNode;
import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import nextapp.echo2.app.Font;
import nextapp.echo2.app.Label;

/**
 * A tree which shows the permissions of users and roles, either grouped by grantee (view mode 0) or grouped by
 * permission (view mode 1).
 */
public class PermissionTree extends Tree
{

    /**
     * 0 to group by grantee or 1 to group by permission
     */
    private int viewMode = 0;

    /**
     * Source of grantees and their permission maps for every sync; setPermissionStore replaces it
     * and then rebuilds both models.
     */
    private PermissionStore permissionStore = new PermissionStore();

    /**
     * Model for view mode 0: a root holding a type-2 group of users and a type-4 group of roles,
     * each grantee node (type 3 or 5) holding one type-7 detail child; group nodes left empty are
     * pruned.
     */
    private DefaultTreeModel userModel;

    /**
     * Model for view mode 1: a root holding one type-7 node whose children are type-6 permission
     * nodes labelled with localized text, each holding type-2 and/or type-4 group nodes of grantee
     * nodes.
     */
    private DefaultTreeModel roleModel;

    /**
     * Translates permission and unit keys; its texts are also the user objects by which permission
     * nodes are matched again later, so a key must translate to the same text on each call.
     */
    private MessageBundle localizer;

    /**
     * Creates a permission tree.
     * 
     * @param localizer use to translate
     */
    public PermissionTree( MessageBundle localizer )
    {
        this.localizer = localizer;
        setScrollIntoViewUsed( false );

        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        // single selection
        selectionModel.setSelectionMode( 1 );
        // Single selection means getSelectedNode only needs the last component of the one
        // selection path.
        setSelectionModel( selectionModel );
        setCellRenderer( new SPTreeCellRenderer() );
        setRootVisible( false );

        setShowsRootHandles( true );
        setViewMode( 0 );
        // Builds both models and installs the one for viewMode, which is 0 at this point.
        rebuildModels();
        setPartialUpdateSupport( true );
    }

    /**
     * Returns the last node of the selection path when it is a PermissionTreeNode, and null when
     * nothing is selected or the selection is the plain root node.
     */
    public PermissionTreeNode getSelectedNode()
    {
        TreePath selection = getSelectionPath();
        if( selection != null )
        {
            Object selectedObject = selection.getLastPathComponent();
            if( selectedObject instanceof PermissionTreeNode )
            {
                return (PermissionTreeNode)selectedObject;
            }
        }
        return null;
    }

    /**
     * Sets a permission store where user and roles are known.
     * 
     * @param permissionStore new store
     */
    public void setPermissionStore( PermissionStore permissionStore )
    {
        this.permissionStore = permissionStore;
        // Both models are created anew, so nodes and expansion built from the previous store are
        // discarded.
        rebuildModels();
    }

    /**
     * Refreshes the users.
     * 
     */
    void refreshUsers()
    {
        // Updates the permission-grouped model first, then the grantee-grouped one; neither call
        // rebuilds, both add and remove nodes to match the store.
        refreshUserGroups();
        syncUsers();
    }

    /**
     * Refreshes the user roles.
     * 
     */
    void refreshRoles()
    {
        // Same in-place update as refreshUsers, limited to roles.
        refreshRoleGroups();
        syncRoles();
    }

    private void rebuildModels()
    {
        // The fresh roots hold plain strings; every node added below them is a PermissionTreeNode,
        // which applyExpansion and the lookup methods cast to.
        userModel = new DefaultTreeModel( new DefaultMutableTreeNode( "root" ) );
        roleModel = new DefaultTreeModel( new DefaultMutableTreeNode( "root" ) );

        // Root order does not depend on this call order, because findOrCreateTypeNode always puts
        // a type-2 node at index 0.
        syncUsers();
        syncRoles();
        refreshUserGroups();
        refreshRoleGroups();

        DefaultTreeModel model;
        if( viewMode == 1 )
        {
            model = roleModel;
        }
        else
        {
            model = userModel;
        }
        setModel( model );
        applyExpansion();
    }

    private void addPermissionDetail( PermissionTreeNode toLeaf, Grantee user, PermissionMap map )
    {
        PermissionTreeNode node = new PermissionTreeNode( 7 );
        // The name is the node type's label followed by the summary in parentheses, such as the
        // label plus " (" and the localized none text and ")".
        node.setName( node.getTypeLabel() + describePermissions( map ) );
        toLeaf.add( node );
    }

    private String describePermissions( PermissionMap map )
    {
        StringBuilder builder = new StringBuilder();
        Permission[] permissions = Permission.values();
        ArrayList<Permission> modifiedPermissions = new ArrayList<Permission>();
        // A permission counts as modified when its stored string differs, ignoring case, from the
        // text of its enum default; a stored "TRUE" matches a default whose text is "true".
        for( int i = 0; i < permissions.length; i++ )
        {
            boolean defaultValue =
                map.getPermission( permissions[i] ).equalsIgnoreCase( permissions[i].getDefaultValue().toString() );
            if( !defaultValue )
            {
                modifiedPermissions.add( permissions[i] );
            }
        }

        builder.append( " (" );
        // Three outcomes: no modified permission gives the none text, all of them give the all
        // text, otherwise localized names are joined by ", " in enum order; with A and C modified
        // out of A, B, C the result is " (A-text, C-text)".
        if( modifiedPermissions.size() > 0 )
        {
            if( modifiedPermissions.size() == permissions.length )
            {
                builder.append( localizer.getText( "Permission.all" ) );
            }
            else
            {
                for( int i = 0; i < modifiedPermissions.size(); i++ )
                {
                    if( i > 0 )
                    {
                        builder.append( ", " );
                    }
                    builder.append( localizer.getText( modifiedPermissions.get( i ).getKey() ) );
                }
            }
        }
        else
        {
            builder.append( localizer.getText( "Permission.none" ) );
        }
        builder.append( ")" );

        return builder.toString();
    }

    /**
     * Sets the base view without rebuilding the tree.
     * 
     * @param mode the view mode: 0 to group by grantee, 1 to group by permission
     */
    public void setViewMode( int mode )
    {

        // Only 0 and 1 switch the model; other values return before viewMode changes, and an
        // unchanged mode keeps the current expansion.
        if( viewMode != mode )
        {
            DefaultTreeModel model;
            if( mode == 1 )
            {
                model = roleModel;
            }
            else if( mode == 0 )
            {
                model = userModel;
            }
            else
            {
                return;
            }
            setModel( model );
            // viewMode is updated before applyExpansion because that method branches on it.
            viewMode = mode;
            applyExpansion();
        }
    }

    private void applyExpansion()
    {
        // Collapsing first discards expansion set during syncs, so each switch or rebuild starts
        // from the same state.
        collapseAll();
        if( viewMode == 1 )
        {
            expandAll();
        }
        else if( viewMode == 0 )
        {
            // Expand Users and Roles
            DefaultMutableTreeNode rootChild = (DefaultMutableTreeNode)getModel().getRoot();
            // In the grantee view only the group nodes under the hidden root are expanded, showing
            // grantees but not their detail children.
            for( int i = 0; i < rootChild.getChildCount(); i++ )
            {
                PermissionTreeNode typeNode = (PermissionTreeNode)rootChild.getChildAt( i );
                setExpandedState( new TreePath( typeNode.getPath() ), true );
            }
        }
    }

    /**
     * Gives the current view mode.
     * 
     * @return 1 if grouped by permission, else 0
     */
    public int getViewMode()
    {
        // Derived from the installed model rather than viewMode, so a model set from outside this
        // class reports 0.
        if( getModel() == roleModel )
        {
            return 1;
        }
        return 0;
    }

    private void syncUsers()
    {
        syncType( Grantee.TYPE.USER );
    }

    private void syncRoles()
    {
        syncType( Grantee.TYPE.ROLE );
    }

    private void syncType( Grantee.TYPE subtype )
    {
        // node types: 2 and 4 hold the users and roles, 3 and 5 are a single user or role
        int nodeType = 2;
        if( subtype == Grantee.TYPE.ROLE )
        {
            nodeType = 4;
        }
        // Users and roles share userModel's root; the group node is created if missing and pruned
        // at the end if left empty.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)userModel.getRoot();
        PermissionTreeNode typeNode = findOrCreateTypeNode( userModel, rootNode, nodeType );
        // Grantees already shown, rebuilt from node names; the matching below goes through
        // contains and therefore through Grantee.equals.
        List<Grantee> existing = collectExisting( subtype, typeNode );

        Set<Grantee> grantees = loadPrincipals( subtype );
        for( Grantee grantee : grantees )
        {
            // New grantees are appended after the existing nodes, so the child indexes recorded in
            // existing stay valid for the removal loop below.
            if( !existing.contains( grantee ) )
            {
                int granteeType = 5;
                if( grantee.getType() == Grantee.TYPE.USER )
                {
                    granteeType = 3;
                }
                PermissionTreeNode userNode = new PermissionTreeNode( grantee.getName(), granteeType );
                userModel.insertNodeInto( userNode, typeNode, typeNode.getChildCount() );
                addPermissionDetail( userNode, grantee, permissionStore.getPermissions( grantee ) );

                // Expanding shows the new detail child; a later rebuild or view switch collapses
                // it again through applyExpansion.
                setExpandedState( new TreePath( userNode.getPath() ), true );
            }
            else
            {
                // refresh the permission detail of a known grantee
                for( int i = 0; i < typeNode.getChildCount(); i++ )
                {
                    PermissionTreeNode currentNode = (PermissionTreeNode)typeNode.getChildAt( i );
                    // Nodes are matched by name only; the old detail child is dropped and rebuilt
                    // from the current permission map.
                    if( ( (String)currentNode.getUserObject() ).equals( grantee.getName() ) )
                    {
                        currentNode.removeAllChildren();
                        addPermissionDetail( currentNode, grantee, permissionStore.getPermissions( grantee ) );
                    }
                }
            }
        }

        // walk backwards so that the indexes of the remaining nodes stay valid
        for( int i = existing.size() - 1; i >= 0; i-- )
        {
            Grantee grantee = existing.get( i );
            if( !grantees.contains( grantee ) )
            {
                // indexOf equals the child position because existing mirrors the group's children
                // in order; with existing [a, b, c] and a and c gone, index 2 is removed before
                // index 0.
                typeNode.remove( existing.indexOf( grantee ) );
            }
        }

        // Remove type nodes without children.

        for( int i = rootNode.getChildCount() - 1; i >= 0; i-- )
        {
            // All root children are scanned, so syncing roles also drops an empty user group, and
            // a store without roles removes the role group that findOrCreateTypeNode just created.
            MutableTreeNode current = (MutableTreeNode)rootNode.getChildAt( i );
            if( current.getChildCount() == 0 )
            {
                rootNode.remove( current );
            }
        }
    }

    private List<Grantee> collectExisting( Grantee.TYPE subtype, PermissionTreeNode typeNode )
    {
        int nodeType = 3;
        if( subtype == Grantee.TYPE.ROLE )
        {
            nodeType = 5;
        }

        // Collects, in child order, children of type 3 for users or 5 for roles, each named by its
        // user object.
        List<Grantee> grantees = new ArrayList<Grantee>();
        for( int i = 0; i < typeNode.getChildCount(); i++ )
        {
            PermissionTreeNode node = (PermissionTreeNode)typeNode.getChildAt( i );
            if( node.getType() == nodeType )
            {
                grantees.add( new Grantee( (String)node.getUserObject(), subtype ) );
            }
        }
        return grantees;
    }

    private Set<Grantee> loadPrincipals( Grantee.TYPE subtype )
    {
        // Keys are copied through a TreeMap, which needs Grantee to be comparable; the grantees of
        // the requested type go into a HashSet, whose iteration order decides the order in which
        // syncType appends new nodes.
        Set<Grantee> all =
            new TreeMap<Grantee, PermissionMap>( permissionStore.getPermissionMaps() ).keySet();
        Set<Grantee> grantees = new HashSet<Grantee>();
        for( Grantee grantee : all )
        {
            if( grantee.getType() == subtype )
            {
                grantees.add( grantee );
            }
        }
        return grantees;
    }

    private PermissionTreeNode findOrCreateTypeNode( DefaultTreeModel model, DefaultMutableTreeNode root, int rootType )
    {
        PermissionTreeNode child = null;
        // Linear search of direct children; child is reset to null on each miss, so a loop that
        // ends without break leaves null.
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            child = (PermissionTreeNode)root.getChildAt( i );
            if( child.getType() == rootType )
            {
                break;
            }
            child = null;
        }
        if( child == null )
        {
            child = new PermissionTreeNode( rootType );
            // A new type-2 node goes to index 0 and any other type is appended, so the user group
            // precedes the role group at root level and under each permission node.
            model.insertNodeInto( child, root, ( rootType == 2 ) ? 0 : root
                .getChildCount() );
        }
        return child;
    }

    private void refreshUserGroups()
    {
        groupByPermissionType( Grantee.TYPE.USER );
    }

    private void refreshRoleGroups()
    {
        groupByPermissionType( Grantee.TYPE.ROLE );
    }

    private void groupByPermissionType( Grantee.TYPE type )
    {
        // tree holds what roleModel shows now and prefs what the store grants; the loop adds
        // grantees found only in prefs and removes those found only in tree.
        Map<Permission, List<Grantee>> tree = collectGrantedByPermission( type );
        Map<Permission, List<Grantee>> prefs = groupByPermission( type );
        int granteeType = 3;
        int nodeType = 2;
        if( type == Grantee.TYPE.ROLE )
        {
            nodeType = 4;
            granteeType = 5;
        }

        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)roleModel.getRoot();
        // The single type-7 node under roleModel's root holds every permission node for users and
        // roles alike; this method never removes it.
        PermissionTreeNode typeNode = findOrCreateTypeNode( roleModel, rootNode, 7 );

        for( Permission permission : Permission.values() )
        {
            List<Grantee> granteesTree = tree.get( permission );
            // A permission without a node has no entry in tree, so it is treated as granted to
            // nobody yet.
            if( granteesTree == null )
            {
                granteesTree = new ArrayList<Grantee>();
            }
            List<Grantee> granteesPrefs = prefs.get( permission );
            // groupByPermission puts a list for every permission, possibly empty, so no null check
            // is needed here.
            for( Grantee grantee : granteesPrefs )
            {
                if( !granteesTree.contains( grantee ) )
                {
                    // Permission and group nodes are created on demand, so a permission appears
                    // only once some grantee has it.
                    PermissionTreeNode permissionNode =
                        findOrCreatePermissionNode( roleModel, typeNode, permission );
                    PermissionTreeNode node =
                        findOrCreateTypeNode( roleModel, permissionNode, nodeType );
                    PermissionTreeNode granteeNode =
                        new PermissionTreeNode( grantee.getName(), granteeType );
                    roleModel.insertNodeInto( granteeNode, node, node.getChildCount() );

                    setExpandedState( new TreePath( granteeNode.getPath() ), true );
                }
            }
            for( Grantee grantee : granteesTree )
            {
                if( !granteesPrefs.contains( grantee ) )
                {
                    PermissionTreeNode permissionNode =
                        findOrCreatePermissionNode( roleModel, typeNode, permission );
                    PermissionTreeNode node =
                        findOrCreateTypeNode( roleModel, permissionNode, nodeType );
                    // Only the first child with the grantee's name is removed.
                    for( int i = 0; i < node.getChildCount(); i++ )
                    {
                        PermissionTreeNode child = (PermissionTreeNode)node.getChildAt( i );
                        if( ( (String)child.getUserObject() ).equals( grantee.getName() ) )
                        {
                            node.remove( child );
                            break;
                        }
                    }
                    // Empty group and permission nodes are pruned, so only nodes that still hold
                    // grantees remain for collectGrantedByPermission to read back.
                    if( node.getChildCount() == 0 )
                    {
                        permissionNode.remove( node );
                    }
                    if( permissionNode.getChildCount() == 0 )
                    {
                        typeNode.remove( permissionNode );
                    }
                }
            }
        }
    }

    private PermissionTreeNode findOrCreatePermissionNode( DefaultTreeModel arm, PermissionTreeNode root,
                                                           Permission permission )
    {
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            PermissionTreeNode node = (PermissionTreeNode)root.getChildAt( i );
            // Permission nodes are identified by localized label text; a missing one is created as
            // type 6 and appended at the end.
            if( ( (String)node.getUserObject() ).equals( localizer.getText( permission.getKey() ) ) )
            {
                return node;
            }
        }
        PermissionTreeNode node =
            new PermissionTreeNode( localizer.getText( permission.getKey() ), 6 );
        arm.insertNodeInto( node, root, root.getChildCount() );
        return node;
    }

    private Map<Permission, List<Grantee>> collectGrantedByPermission( Grantee.TYPE type )
    {
        int nodeType = 3;
        if( type == Grantee.TYPE.ROLE )
        {
            nodeType = 5;
        }

        Map<Permission, List<Grantee>> result = new HashMap<Permission, List<Grantee>>();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)roleModel.getRoot();
        PermissionTreeNode typeNode = findOrCreateTypeNode( roleModel, rootNode, 7 );
        for( int i = 0; i < typeNode.getChildCount(); i++ )
        {
            PermissionTreeNode node = (PermissionTreeNode)typeNode.getChildAt( i );
            String permissionLabel = (String)node.getUserObject();
            for( Permission p : Permission.values() )
            {
                // Maps the permission node back to its Permission by comparing its label with the
                // localized text of every key.
                if( permissionLabel.equals( localizer.getText( p.getKey() ) ) )
                {
                    List<Grantee> grantees = new ArrayList<Grantee>();
                    // The breadth-first walk covers the permission node, its group nodes and their
                    // grantee nodes; the type filter keeps only users (3) or only roles (5).
                    Enumeration enumeration = node.breadthFirstEnumeration();
                    while( enumeration.hasMoreElements() )
                    {
                        PermissionTreeNode n = (PermissionTreeNode)enumeration.nextElement();
                        if( n.getType() == nodeType )
                        {
                            grantees.add( new Grantee( (String)n.getUserObject(), type ) );
                        }
                    }
                    result.put( p, grantees );
                }
            }
        }
        return result;
    }

    private Map<Permission, List<Grantee>> groupByPermission( Grantee.TYPE type )
    {
        Map<Permission, List<Grantee>> result = new HashMap<Permission, List<Grantee>>();
        Set<Grantee> grantees = loadPrincipals( type );
        for( Permission permission : Permission.values() )
        {
            List<Grantee> list = new ArrayList<Grantee>();
            for( Grantee grantee : grantees )
            {
                // Boolean.valueOf is true only for "true" in any case, so any other stored value,
                // including null, leaves the grantee out.
                if( Boolean.valueOf( permissionStore.getPermissions( grantee ).getPermission( permission ) ).booleanValue() )
                {
                    list.add( grantee );
                }
            }
            // Every permission gets an entry, possibly an empty list, which groupByPermissionType
            // relies on.
            result.put( permission, list );
        }
        return result;
    }

    class SPTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private Font boldFont;

        private Font largeFont;

        @Override
        public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf )
        {
            // Both fonts are derived once from the renderer's own font on first render and reused;
            // largeFont keeps its typeface and size and passes 16 as the style argument.
            if( boldFont == null )
            {
                boldFont = this.getFont();
                largeFont = new Font( boldFont.getTypeface(), 16, boldFont.getSize() );
            }

            Label label = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

            if( value instanceof PermissionTreeNode && label != null )
            {
                PermissionTreeNode node = (PermissionTreeNode)value;
                label.setIcon( node.getIcon() );
                // Every PermissionTreeNode gets its own icon and boldFont; any other value keeps
                // the label the superclass returned.
                label.setFont( boldFont );
                if( node.getType() == 3 || node.getType() == 5 )
                {
                    // The Grantee is rebuilt from the displayed text and node type, so the lookup
                    // works only while a grantee node's text is the grantee name.
                    Grantee grantee = new Grantee( node.toString(), Grantee.TYPE.USER );
                    if( node.getType() == 5 )
                    {
                        grantee = new Grantee( node.toString(), Grantee.TYPE.ROLE );
                    }
                    PermissionMap map = permissionStore.getPermissions( grantee );
                    // A grantee with no map or an all-default map is drawn with largeFont.
                    if( map == null || map.isDefault() )
                    {
                        label.setFont( largeFont );
                    }
                }
            }
            return label;
        }
    }
}
