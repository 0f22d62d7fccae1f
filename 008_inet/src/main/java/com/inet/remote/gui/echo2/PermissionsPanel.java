/*
 * Shows a permission store as a tree, with a toolbar for adding users and roles, editing,
 * duplicating and deleting grantees, and switching the tree's view mode. The panel and its
 * PermissionTree share one PermissionStore: setPermissions parses XML into a new store and hands
 * it to both, and getPermissions serialises it back. Adds, edits and duplicates go through
 * SystemPermissionDialog, which receives the store; when that dialog closes, the panel fires a
 * SystemPermissionChangeEvent property change and refreshes the tree. Deletions change the store
 * directly. Toolbar buttons are enabled from the tree selection, the panel's enabled flag and
 * whether any grantee exists.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.remote.gui.modules.configmanager.ConfigValidator;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Grantee.TYPE;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionStoreXmlHandler;

import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Admin settings panel for setting custom permissions.
 * 
 */
public class PermissionsPanel extends Grid
{

    /**
     * Listener indicating the property of this class is changed.
     */
    class LocaleBehavior implements TreeSelectionListener, ActionListener
    {
        @Override
        public void valueChanged( TreeSelectionEvent e )
        {
            // whenever a selection of the tree changes, we check if the remove
            // button needs to be enabled
            updateButtonStates();
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            //rethrow the action event when its from the tree to trigger "changed" state.
            if(e.getSource() == permissionTree)
                fireChangeEvent( "SystemPermissionChangeEvent" );
        }
    }

    /**
     * The treeview that shows the current permissions
     */
    private PermissionTree permissionTree;

    /**
     * Listener instance
     */
    private LocaleBehavior localeBehavior = new LocaleBehavior();

    /**
     * Must be the same instance the tree displays; setPermissions swaps both together.
     */
    private PermissionStore permissions = new PermissionStore();

    private MessageBundle translator;

    /**
     * Only consulted for isFirstGroupEnabled, which is passed on to each permission dialog.
     */
    private final ConfigValidator configManager;

    private Button switchViewButton;

    private Button addUserButton;

    private Button addRoleButton;

    private Button duplicateButton;

    private Button deleteButton;

    private Button editButton;

    private ActionListener switchViewListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // toggles the tree between view mode 1 and view mode 0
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

    private ActionListener addUserListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            //create a new permission dialog with a dummy grantee that displays as "new user" with default permissions set.
            openPermissionDialog( new Grantee( translator.getText( "Permission.newuser" ), TYPE.USER ), false, null );
        }
    };

    private ActionListener addRoleListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Passing false makes openPermissionDialog rename the placeholder grantee if that name
            // is already taken.
            openPermissionDialog( new Grantee( translator.getText( "Permission.newrole" ), TYPE.ROLE ), false, null );
        }
    };
    private ActionListener duplicateListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            //open permission dialog with the attributes of the selected grantee.
            PermissionTreeNode selection = permissionTree.getSelectedNode();
            // Reads the raw selection rather than getEditableSelection, so only a selected user or
            // role node itself can be copied, matching when the duplicate button is enabled.
            if( selection != null )
            {
                // node type 5 is a role, node type 3 is a user
                if( selection.getType() == 5 || selection.getType() == 3 )
                {
                    // Starts as a role and is switched only for type 3, since only the two grantee
                    // node types reach this point.
                    TYPE grantType = TYPE.ROLE;
                    if( selection.getType() == 3 )
                    {
                        grantType = TYPE.USER;
                    }
                    Grantee currentGrantee = new Grantee( selection.toString(), grantType );
                    // The permission map is copied under the original name before renaming,
                    // because the store lookup needs that name.
                    PermissionMap map = new PermissionMap( permissions.get( currentGrantee ) );
                    // Passing true below keeps openPermissionDialog from renaming a second time.
                    currentGrantee = findUniqueCopy( currentGrantee );
                    openPermissionDialog( currentGrantee, true, map );
                }
            }
        }
    };

    private ActionListener deleteListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            //remove the selected grantee from tree and underlying permission store.
            PermissionTreeNode selection = getEditableSelection();
            if( selection == null )
            {
                return;
            }
            Grantee currentGrantee;
            // getEditableSelection only returns type 5 or 3 nodes, so anything other than 5 is a
            // user here.
            if( selection.getType() == 5 )
            {
                currentGrantee = new Grantee( selection.toString(), TYPE.ROLE );
            }
            else
            {
                currentGrantee = new Grantee( selection.toString(), TYPE.USER );
            }
            permissions.remove( currentGrantee );
            // Only the tree branch for the removed grantee's type is rebuilt.
            if( currentGrantee.getType() == TYPE.USER )
            {
                permissionTree.refreshUsers();
            }
            else
            {
                permissionTree.refreshRoles();
            }
            fireChangeEvent( "SystemPermissionChangeEvent" );
        }
    };

    private ActionListener editListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            PermissionTreeNode selection = getEditableSelection();
            if( selection == null )
            {
                return;
            }
            Grantee currentGrantee;
            // Existing grantees open with no map and true, so they keep their current name and no
            // unique copy is made.
            if( selection.getType() == 3 )
            {
                currentGrantee = new Grantee( selection.toString(), TYPE.USER );
            }
            else
            {
                currentGrantee = new Grantee( selection.toString(), TYPE.ROLE );
            }
            openPermissionDialog( currentGrantee, true, null );
        }
    };

    /**
     * Creates a new instance of this class.
     * 
     */
    public PermissionsPanel( MessageBundle translator, ConfigValidator configManager )
    {
        // Two columns: row 0 holds the toolbar spanning both, and row 1 holds the tree grid
        // spanning both at a fixed 300 pixel height.
        super( 2 );
        this.configManager = configManager;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setRowHeight( 1, new Extent( 300, Extent.PX ) );
        this.translator = translator;
        permissionTree = new PermissionTree( translator );
        switchViewButton = new Button( CategorySelectPane.getIcon( "switch_view_16.png" ) );
        switchViewButton.setToolTipText( translator.getText( "Permission.switchview" ) );
        switchViewButton.addActionListener( switchViewListener );
        addUserButton = new Button( CategorySelectPane.getIcon( "user_add_16.gif" ) );
        addUserButton.setDisabledIcon( CategorySelectPane.getIcon( "user_add_16_disabled.gif" ) );
        addUserButton.setToolTipText( translator.getText( "Permission.adduser" ) );
        addUserButton.addActionListener( addUserListener );
        addRoleButton = new Button( CategorySelectPane.getIcon( "usergroup_add_16.png" ) );
        addRoleButton.setDisabledIcon( CategorySelectPane.getIcon( "usergroup_add_16_disabled.gif" ) );
        addRoleButton.setToolTipText( translator.getText( "Permission.addrole" ) );
        addRoleButton.addActionListener( addRoleListener );
        editButton = new Button( CategorySelectPane.getIcon( "edit_16.gif" ) );
        editButton.setDisabledIcon( CategorySelectPane.getIcon( "edit_16_disabled.gif" ) );
        editButton.setToolTipText( translator.getText( "Permission.edit" ) );
        editButton.addActionListener( editListener );
        duplicateButton = new Button( CategorySelectPane.getIcon( "duplicate_16.png" ) );
        duplicateButton.setDisabledIcon( CategorySelectPane.getIcon( "duplicate_16_disabled.gif" ) );
        duplicateButton.setToolTipText( translator.getText( "Permission.duplicate" ) );
        duplicateButton.addActionListener( duplicateListener );
        deleteButton = new Button( CategorySelectPane.getIcon( "delete_16.png" ) );
        deleteButton.setDisabledIcon( CategorySelectPane.getIcon( "delete_16_disabled.gif" ) );
        deleteButton.setToolTipText( translator.getText( "Permission.remove" ) );
        deleteButton.addActionListener( deleteListener );
        GridLayoutData myLayoutData = new GridLayoutData();
        myLayoutData.setColumnSpan( 2 );
        Row buttonRow = new Row();
        buttonRow.setLayoutData( myLayoutData );
        buttonRow.add( switchViewButton );
        buttonRow.add( addUserButton );
        buttonRow.add( addRoleButton );
        buttonRow.add( editButton );
        buttonRow.add( duplicateButton );
        buttonRow.add( deleteButton );

        add( buttonRow );
        //on the initial call we seek a selection to update the state of the buttons initially
        updateButtonStates();
        // Registered after the initial button update; each later selection change re-evaluates the
        // buttons.
        permissionTree.addTreeSelectionListener( localeBehavior );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        permissionTree.setLayoutData( layoutData );
        // The tree reads the same store the dialogs and the delete action modify, so refreshUsers
        // and refreshRoles pick up their changes.
        permissionTree.setPermissionStore( permissions );
        permissionTree.setWidth( new Extent( 100, Extent.PERCENT ) );
        permissionTree.setHeight( new Extent( 100, Extent.PERCENT ) );
        permissionTree.setOutsets( new Insets( 0, 0, 0, 5 ) );
        //tree grid renders the actual treeview.
        Grid treeGrid = new Grid( 1 );
        GridLayoutData treeGridGLD = new GridLayoutData();
        treeGridGLD.setColumnSpan( 2 );
        treeGridGLD.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        treeGrid.setLayoutData( treeGridGLD );
        treeGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        treeGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        treeGrid.setBackground( Color.WHITE );
        treeGrid.setBorder( new Border( 1, Color.DARKGRAY, 1 ) );
        treeGrid.add( permissionTree );
        add( treeGrid );
    }

    /**
     * Resolves the grantee an edit or delete applies to. A selected user or role node is returned
     * as is. In view mode 0 only, a selected node whose parent is a user or role returns that
     * parent. Otherwise the result is null.
     */
    private PermissionTreeNode getEditableSelection()
    {
        PermissionTreeNode selection = permissionTree.getSelectedNode();
        if( selection != null )
        {
            if( selection.getType() == 5 || selection.getType() == 3 )
            {
                return selection;
            }
            // in view mode 0 the parent of the selected node may be the grantee
            if( permissionTree.getViewMode() == 0 )
            {
                PermissionTreeNode parent = (PermissionTreeNode)selection.getParent();
                if( parent.getType() == 5 || parent.getType() == 3 )
                {
                    return parent;
                }
            }
        }
        return null;
    }

    private void fireChangeEvent( String property )
    {
        // Old and new values always differ, so each call reports a change under the given name no
        // matter how often it fires.
        firePropertyChange( property, Boolean.FALSE, Boolean.TRUE );
    }

    /**
     * New grantees get a unique name first; existing ones keep theirs. map is null except when
     * duplicating, where it carries the copied permissions.
     */
    private void openPermissionDialog( Grantee grantee, boolean granteeExists,
            PermissionMap map )
    {
        if( !granteeExists )
        {
            grantee = findUniqueCopy( grantee );
        }
        new SystemPermissionDialog( grantee, permissions, map, configManager.isFirstGroupEnabled(), new WindowPaneListener()
        {
            @Override
            public void windowPaneClosing( WindowPaneEvent arg0 )
            {
                // Runs on every closing of the dialog and refreshes both users and roles,
                // whichever grantee was involved.
                fireChangeEvent( "SystemPermissionChangeEvent" );
                permissionTree.refreshUsers();
                permissionTree.refreshRoles();
            }
        } );
    }

    /**
     * Appends " (c)" to the original name, counting from 1, until the store has no entry for the
     * candidate; suffixes are never stacked. If "Sales" and "Sales (1)" exist, the result is
     * "Sales (2)". A name that is already free returns the argument itself.
     */
    private Grantee findUniqueCopy( Grantee grantee )
    {
        Grantee result = grantee;
        int c = 1;
        while( permissions.get( result ) != null )
        {
            result = new Grantee( grantee.getName() + " (" + c + ")", grantee.getType() );
            c++;
        }
        return result;
    }

    public void setPermissions( String xml )
    {
        // A null parse result is replaced by an empty store, so the panel and tree never hold a
        // null store.
        PermissionStore newPermissions = PermissionStoreXmlHandler.parse( xml );
        if( newPermissions == null )
        {
            newPermissions = new PermissionStore();
        }
        this.permissions = newPermissions;
        this.permissionTree.setPermissionStore( newPermissions );
    }

    public String getPermissions()
    {
        // Serialises the current store, including changes made through dialogs and deletions since
        // the last setPermissions.
        return PermissionStoreXmlHandler.toXmlString( permissions );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // The tree is enabled separately, and the buttons are recomputed afterwards because
        // updateButtonStates reads isEnabled.
        this.permissionTree.setEnabled( enabled );
        updateButtonStates();
    }

    /**
     * Edit and delete are enabled for user, role and type 7 nodes, and duplicate only for user and
     * role nodes. View switching needs at least one grantee in the store, and the add buttons need
     * nothing beyond the panel being enabled. Every rule is also gated by isEnabled, so a disabled
     * panel disables all six buttons.
     */
    private void updateButtonStates()
    {
        boolean enabled = isEnabled();
        PermissionTreeNode selectedNode = permissionTree.getSelectedNode();
        boolean principalSelected = selectedNode != null
                && (selectedNode.getType() == 5 || selectedNode.getType() == 3);
        boolean deletable = principalSelected
                || (selectedNode != null && selectedNode.getType() == 7);
        boolean hasPermissions = permissions.getGrantees().size() > 0;
        editButton.setEnabled( deletable && enabled );
        duplicateButton.setEnabled( principalSelected && enabled );
        deleteButton.setEnabled( deletable && enabled );
        switchViewButton.setEnabled( enabled && hasPermissions );
        addUserButton.setEnabled( enabled );
        addRoleButton.setEnabled( enabled );
    }
}
