/*
 * Shows a PermissionTable in a PermissionTree and offers toolbar and popup actions that add, edit,
 * duplicate or remove principals, or reset a permission to its default value. Every action works
 * on the one table held in permissionMap, which setValue replaces by parsing XML and getValue
 * turns back into XML. Add, edit and duplicate open a ControlDialog around a PermissionEditPanel
 * that writes straight into that table; once setVisible returns, the tree is refreshed and the
 * saved principal is selected. Tree selection changes call updateActionStates, so the enabled
 * state of each action follows the selected node type, the view mode and the panel's own enabled
 * state.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.gui.swing.PermissionTree;
import com.inet.report.config.gui.swing.PermissionTreeNode;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.ConfigFormValidator;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.Principal2;
import com.inet.report.permissions.Principal2.PrincipalType;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.SystemPermissionsXml;
import com.inet.report.permissions.PermissionTable;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree viewer to display the {@link PermissionTable}. The available actions are: switch the view, add user
 * permissions, add role permissions, edit, duplicate and remove entries.
 */
public class PermissionTreePanel extends JPanel
{

    private JToolBar toolBar = new JToolBar();

    private PermissionTree permissionTree = new PermissionTree();

    /**
     * A single object handles selection, mouse and change events from the tree.
     */
    private PermissionTreeListener treeListener = new PermissionTreeListener();

    /**
     * Starts empty; setValue replaces it, and the tree is always handed the same instance so that
     * edits show up in it.
     */
    private PermissionTable permissionMap = new PermissionTable();

    /**
     * Shares its action objects with the toolbar, so enabling or disabling an action affects both
     * places.
     */
    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Property name fired to this panel's listeners when the tree reports a change.
     */
    private static final String EVENT_GLOBAL = "SystemPermissionChangeEvent"; //$NON-NLS-1$

    /**
     * Its priority flag is passed as the editable flag of each edit dialog and so decides whether
     * restricted permissions can be changed.
     */
    private ConfigFormValidator settings;

    private AbstractAction switchViewAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // toggle between view mode 1 and view mode 0
            if( permissionTree.getViewMode() == 1 )
            {
                permissionTree.setViewMode( 0 );
            }
            else
            {
                permissionTree.setViewMode( 1 );
            }
        }
    };

    /**
     * Starts from a localized default name; showEditDialog makes it unique before the dialog
     * opens.
     */
    private AbstractAction addUserAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            showEditDialog( new Principal2( Messages.getMsg( "Permission.newuser" ), Principal2.PrincipalType.USER ), //$NON-NLS-1$
                            false, null, null );
        }
    };

    private AbstractAction addRoleAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            showEditDialog( new Principal2( Messages.getMsg( "Permission.newrole" ), Principal2.PrincipalType.ROLE ), //$NON-NLS-1$ 
                            false, null, null );
        }
    };

    /**
     * Opens the dialog for a copy of the selected principal under a free name, with the copied map
     * as initial data.
     */
    private AbstractAction duplicateAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            PermissionTreeNode node = permissionTree.getSelectedNode();
            // node type 5 is a role, node type 3 is a user
            if( (node != null) && ((node.getType() == 5) || (node.getType() == 3)) )
            {
                PrincipalType t = PrincipalType.ROLE;
                if( node.getType() == 3 )
                {
                    t = PrincipalType.USER;
                }
                Principal2 name = new Principal2( node.toString(), t );
                // The copied map reaches the panel as initial data, which it uses because the new
                // name has no entry in the table.
                PermissionMap m = new PermissionMap( permissionMap.getPermissions( name ) );
                // The name is made unique here, because passing existing as true makes
                // showEditDialog skip uniqueName; the panel still treats the copy as new, since it
                // checks the table itself.
                Principal2 copyName = uniqueName( name );
                showEditDialog( copyName, true, m, null );
            }
        }
    };

    /**
     * What removal does depends on the view mode: in mode 1 it resets one definition to its
     * default, and in mode 0 it removes a whole principal.
     */
    private AbstractAction removeAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            PermissionTreeNode selectedNode = permissionTree.getSelectedNode();
            if( selectedNode != null )
            {
                if( permissionTree.getViewMode() == 1 )
                {
                    // When no definition node lies on the selected path, def stays null and
                    // nothing is changed.
                    PermissionDefinition def = findDefinition( selectedNode, null );

                    Set<Principal2> principalset = new HashSet<Principal2>();
                    if( def != null )
                    {
                        principalset = getAffectedPrincipals( selectedNode );
                        applyDefaultPermission( principalset, def );
                    }
                }
                else
                {
                    // A child of a principal node is resolved to its principal, so the whole entry
                    // is removed.
                    if( (selectedNode.getType() != 3)
                        && (selectedNode.getType() != 5) )
                    {
                        selectedNode = getSelectedTargetNode();
                    }
                    Principal2 ie;
                    if( selectedNode.getType() == 5 )
                    {
                        ie = new Principal2( selectedNode.toString(), PrincipalType.ROLE );
                    }
                    else
                    {
                        ie = new Principal2( selectedNode.toString(), PrincipalType.USER );
                    }
                    permissionMap.removePrincipal( ie );
                }
                // Refreshed in both modes so the tree shows the changed table.
                permissionTree.refresh();
            }
        }

        // Walks the path from the root down to the node and keeps the last definition node found,
        // so the deepest one wins; the passed def is returned when none is found.
        private PermissionDefinition findDefinition( PermissionTreeNode node, PermissionDefinition def )
        {
            TreeNode[] paths = node.getPath();
            for( int i = 0; i < paths.length; i++ )
            {
                PermissionTreeNode pNode = (PermissionTreeNode)paths[i];
                // node type 8 holds a permission definition
                if( pNode.getType() == 8 )
                {
                    def = (PermissionDefinition)pNode.getUserObject();
                }
            }
            return def;
        }
    };

    /**
     * Opens the dialog for the selected principal, on the tab of the permission group that is
     * selected or that contains the selection.
     */
    private AbstractAction editAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            PermissionTreeNode selected = permissionTree.getSelectedNode();
            PermissionGroup selectedTab = null;
            if( selected.getUserObject() instanceof PermissionGroup )
            {
                selectedTab = (PermissionGroup)selected.getUserObject();
            }
            else
            {
                PermissionTreeNode n = selected;
                // Climbs toward the root until it finds a group node, and stops at the first
                // parent that is not a PermissionTreeNode; selectedTab stays null if no group is
                // found.
                while( n.getParent() != null )
                {
                    TreeNode parent = n.getParent();
                    if( parent instanceof PermissionTreeNode )
                    {
                        n = (PermissionTreeNode)parent;
                    }
                    else
                    {
                        break;
                    }
                    if( n.getUserObject() instanceof PermissionGroup )
                    {
                        selectedTab = (PermissionGroup)n.getUserObject();
                        break;
                    }
                }
            }
            // A selection below a principal is resolved to that principal node, or to null when
            // there is none.
            if( (selected.getType() != 3) && (selected.getType() != 5) )
            {
                selected = getSelectedTargetNode();
            }
            if( selected != null )
            {
                Principal2 id;
                if( selected.getType() == 3 )
                {
                    id = new Principal2( selected.toString(), PrincipalType.USER );
                }
                else
                {
                    id = new Principal2( selected.toString(), PrincipalType.ROLE );
                }
                // No copy data, so the panel loads the principal's current entry.
                showEditDialog( id, true, null, selectedTab );
            }
        }
    };

    /**
     * Creates the panel.
     * 
     * @param settings the {@link ConfigFormValidator} that provides the priority option.
     */
    public PermissionTreePanel( ConfigFormValidator settings )
    {
        this.settings = settings;
        initComponents();
    }

    private void firePermissionChange( String event )
    {
        // Old and new values differ, so a property change is always fired.
        firePropertyChange( event, Boolean.FALSE, Boolean.TRUE );
    }

    /**
     * Writes the definition's default value, as a string, for every given principal; an empty set
     * changes nothing.
     */
    private void applyDefaultPermission( Set<Principal2> principalset, PermissionDefinition def )
    {
        for( Principal2 principal : principalset )
        {
            permissionMap.setValue( principal, def, def.getDefaultValue().toString() );
        }
    }

    /**
     * New principals get a unique name first; existing ones keep theirs. After the dialog closes,
     * the tree is refreshed and the saved principal is selected, unless rollback cleared it.
     */
    private void showEditDialog( Principal2 id, boolean existing, PermissionMap copyData, PermissionGroup selectedTab )
    {
        if( !existing )
        {
            id = uniqueName( id );
        }

        PermissionEditPanel dp = new PermissionEditPanel( id, permissionMap, copyData, selectedTab,
                                                          settings.getPriorityEnabled() );
        Control[] cs = new Control[] { dp };
        Properties props = new Properties();
        // Sets the dialog's TITLE_BAR_HIDE option.
        props.put( "TITLE_BAR_HIDE", Boolean.TRUE ); //$NON-NLS-1$
        ControlDialog dialog =
            ControlDialog.create( new SimpleControlManager( cs ), this, Messages.getMsg( "SystemPermissions.title" ),
                                  props );
        dialog.setLocationRelativeTo( this );
        dialog.setVisible( true );
        permissionTree.refresh();
        Principal2 id2 = dp.getPrincipal();
        if( id2 != null )
        {
            permissionTree.selectPrincipal( id2 );
        }
    }

    /**
     * Appends a counter to the original name until no entry matches: if "New User" and "New User
     * (1)" are taken, the result is "New User (2)". A free name is returned unchanged.
     */
    private Principal2 uniqueName( Principal2 id )
    {
        int i = 1;
        Principal2 id2 = id;
        while( permissionMap.getPermissions( id2 ) != null )
        {
            id2 = new Principal2( id.getName() + " (" + i + ")", id.getType() ); //$NON-NLS-1$ //$NON-NLS-2$
            i++;
        }
        return id2;
    }

    /**
     * Each action gets an icon, and the same localized text as both its label and its tooltip.
     */
    private void initComponents()
    {
        switchViewAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "switch_view_16.png" ) ); //$NON-NLS-1$
        switchViewAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.switchview" ) ); //$NON-NLS-1$
        switchViewAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.switchview" ) ); //$NON-NLS-1$
        addUserAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "user_add_16.gif" ) ); //$NON-NLS-1$
        addUserAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.adduser" ) ); //$NON-NLS-1$
        addUserAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.adduser" ) ); //$NON-NLS-1$
        addRoleAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "usergroup_add_16.png" ) ); //$NON-NLS-1$
        addRoleAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.addrole" ) ); //$NON-NLS-1$
        addRoleAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.addrole" ) ); //$NON-NLS-1$
        editAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "edit_16.gif" ) ); //$NON-NLS-1$
        editAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.edit" ) ); //$NON-NLS-1$
        editAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.edit" ) ); //$NON-NLS-1$
        duplicateAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "duplicate_16.png" ) ); //$NON-NLS-1$
        duplicateAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.duplicate" ) ); //$NON-NLS-1$
        duplicateAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.duplicate" ) ); //$NON-NLS-1$
        removeAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "delete_16.png" ) ); //$NON-NLS-1$
        removeAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.remove" ) ); //$NON-NLS-1$
        removeAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.remove" ) ); //$NON-NLS-1$

        // The toolbar order differs from the popup menu; the popup menu has no view switch
        toolBar.add( switchViewAction );
        toolBar.addSeparator();
        toolBar.add( addUserAction );
        toolBar.add( addRoleAction );
        toolBar.addSeparator();
        toolBar.add( editAction );
        toolBar.add( duplicateAction );
        toolBar.add( removeAction );

        popupMenu.add( addUserAction );
        popupMenu.add( addRoleAction );
        popupMenu.add( editAction );
        popupMenu.add( duplicateAction );
        popupMenu.add( removeAction );

        toolBar.setFloatable( false );

        JScrollPane treeScrollPane = new JScrollPane( permissionTree );

        setLayout( new BorderLayout( 5, 5 ) );
        add( toolBar, BorderLayout.NORTH );
        add( treeScrollPane, BorderLayout.CENTER );
        // Sets the initial enabled states for the empty table before any selection event can
        // arrive.
        updateActionStates();

        permissionTree.addTreeSelectionListener( treeListener );
        permissionTree.addMouseListener( treeListener );
        permissionTree.setPermissions( permissionMap );
    }

    /**
     * Each action's state also depends on isEnabled, so all states are computed again here.
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        permissionTree.setEnabled( enabled );
        updateActionStates();
    }

    class PermissionTreeListener extends MouseAdapter implements ActionListener, TreeSelectionListener
    {

        @Override
        public void valueChanged( TreeSelectionEvent e )
        {
            updateActionStates();
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Only events that come from the tree are passed on as EVENT_GLOBAL.
            if( e.getSource() == permissionTree )
            {
                firePermissionChange( EVENT_GLOBAL );
            }
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
            // A double click selects the nearest row and edits it, but only for a leaf node and
            // only when the edit action is enabled.
            if( e.getClickCount() == 2 )
            {
                TreePath path = permissionTree.getClosestPathForLocation( e.getX(), e.getY() );
                if( path != null )
                {
                    permissionTree.setSelectionPath( path );
                    Object selected = path.getLastPathComponent();
                    if( selected instanceof PermissionTreeNode )
                    {
                        PermissionTreeNode ft = (PermissionTreeNode)selected;
                        if( ft.isLeaf() )
                        {
                            if( editAction.isEnabled() )
                            {
                                editAction.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "edit" ) ); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            // Popup triggers are checked on both press and release, because platforms differ in
            // which event reports the trigger.
            if( e.isPopupTrigger() )
            {
                showPopup( permissionTree, e.getPoint() );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                showPopup( permissionTree, e.getPoint() );
            }
        }
    }

    private void showPopup( JTree permissionTree, Point point )
    {
        // A disabled tree shows no popup.
        if( permissionTree.isEnabled() )
        {
            int row = permissionTree.getRowForLocation( point.x, point.y );
            // The row under the pointer is selected first so that the popup actions apply to it;
            // outside any row, the current selection is kept.
            if( row >= 0 )
            {
                permissionTree.setSelectionRow( row );
            }

            popupMenu.show( permissionTree, point.x, point.y );
        }
    }

    /**
     * Set the permissions that should be edited in the tree.
     * 
     * @param value the permissions how they are saved in the xml
     */
    public void setValue( String value )
    {
        // XML that parse turns into null gives an empty table instead.
        PermissionTable permissionTable = SystemPermissionsXml.parse( value );
        if( permissionTable == null )
        {
            permissionTable = new PermissionTable();
        }
        permissionMap = permissionTable;
        permissionTree.setPermissions( permissionTable );
        // Registered in each setValue call so the tree's changes reach treeListener.
        permissionTree.addChangeListener( treeListener );
    }

    /**
     * Get the current permission definitions as xml.
     * 
     * @return the xml permissions data
     */
    public String getValue()
    {
        return SystemPermissionsXml.toXml( permissionMap );
    }

    /**
     * Edit needs a principal as target. Duplicate needs the principal node itself to be selected,
     * not one of its children. Remove is allowed in view mode 1 for any node except type 7, and in
     * every mode when a target exists. Switching the view needs at least one principal, and adding
     * needs only the panel to be enabled.
     */
    private void updateActionStates()
    {
        boolean enabled = isEnabled();
        PermissionTreeNode selectedNode = getSelectedTargetNode();
        boolean targetSelected = selectedNode != null;
        boolean modifiableEntries = permissionMap.getPrincipals().size() > 0;
        int nodeType = 0;
        if( permissionTree.getSelectedNode() != null )
        {
            nodeType = permissionTree.getSelectedNode().getType();
        }

        boolean isTreeview = permissionTree.getViewMode() == 1;

        boolean removeInTreeEnabled = isTreeview && nodeType != 7;

        editAction.setEnabled( targetSelected && enabled );
        duplicateAction.setEnabled( (selectedNode != null) && (selectedNode == permissionTree.getSelectedNode())
                                    && enabled );
        removeAction.setEnabled( enabled && (removeInTreeEnabled || targetSelected) );
        switchViewAction.setEnabled( enabled && modifiableEntries );

        addUserAction.setEnabled( enabled );
        addRoleAction.setEnabled( enabled );
    }

    /**
     * Returns the selected principal node itself; in view mode 0 it also accepts the direct parent
     * of the selection when that parent is a principal. Every other case returns null.
     */
    private PermissionTreeNode getSelectedTargetNode()
    {
        PermissionTreeNode selectedNode = permissionTree.getSelectedNode();
        if( selectedNode != null )
        {
            if( (selectedNode.getType() == 5)
                || (selectedNode.getType() == 3) )
            {
                return selectedNode;
            }
            if( permissionTree.getViewMode() == 0 )
            {
                PermissionTreeNode parent = (PermissionTreeNode)selectedNode.getParent();
                if( (parent.getType() == 5 || parent.getType() == 3) )
                {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Types 3 and 5 yield that single principal, type 2 yields all users, type 4 all roles, and
     * type 8 every principal; any other type yields an empty set.
     */
    private Set<Principal2> getAffectedPrincipals( PermissionTreeNode selectedNode )
    {
        Set<Principal2> ids = new HashSet<Principal2>();

        if( selectedNode.getType() == 3 )
        {
            ids.add( new Principal2( selectedNode.toString(), PrincipalType.USER ) );
        }
        else if( selectedNode.getType() == 5 )
        {
            ids.add( new Principal2( selectedNode.toString(), PrincipalType.ROLE ) );
        }

        else if( selectedNode.getType() == 2 )
        {
            ids = permissionMap.getPrincipalsByType( PrincipalType.USER );
        }
        else if( selectedNode.getType() == 4 )
        {
            ids = permissionMap.getPrincipalsByType( PrincipalType.ROLE );
        }
        else if( selectedNode.getType() == 8 )
        {
            ids = permissionMap.getPrincipals();
        }

        return ids;
    }
}
