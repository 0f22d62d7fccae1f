package com.inet.remote.gui.echo2;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionTable;
import com.inet.report.permissions.Principal2;
import com.inet.report.permissions.Principal2.PrincipalType;
import com.inet.report.permissions.WebUserInfoFactory;

import echopointng.BorderEx;
import echopointng.ButtonEx;
import echopointng.LabelEx;
import echopointng.TabbedPane;
import echopointng.tabbedpane.DefaultTabModel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ClientProperties;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Class to display permissions dialog box.
 */
public class PermissionDialog {

    /**
     * constant used to signify that the dialog was cancelled and no changes
     * should be made to the permissions.
     */
    public static final int RESULT_CANCEL = 0;

    /**
     * constant used to signify that the dialog completed successfully and the
     * permissions are changed as a result.
     */
    public static final int RESULT_OK = 1;

    /**
     * The store containing the roles and their permissions.
     */
    private PermissionTable roleStore;

    /**
     * The role we are modifying.
     */
    private Principal2 role;

    /**
     * the initial permissions for a new object
     */
    private PermissionMap initialPermissions = null;

    /**
     * Are we an existing role? (true implies we should do a rename rather than
     * just add.
     */
    private boolean existing;

    /**
     * The field used to change the role name.
     */
    private TextComponent nameField;

    private MessageBundle resources;

    private Map<PermissionDefinition, CheckBox> checkBoxes = new HashMap<>();

    private final boolean editable;

    private final PermissionGroup initialCategory;

    /**
     * Create the dialog box.
     *
     * @param resources the language resources used
     * @param role the role to edit.
     * @param roleStore the store containing roles.
     * @param initialPermissions The initial set of permissions to apply. This should
     *              be <code>null</code> unless the role has no permissions set.
     * @param initialCategory category to select by default
     * @param editable enable or disable editing of all system permissions
     * @param windowListener listener added to the dialog window, may be <code>null</code>
     */
    public PermissionDialog( MessageBundle resources, Principal2 role, PermissionTable roleStore, PermissionMap initialPermissions,
            PermissionGroup initialCategory, boolean editable, final WindowPaneListener windowListener ) {
        this.roleStore = roleStore;
        this.role = role;
        this.initialCategory = initialCategory;
        this.editable = editable;

        // Does the role exist?
        existing = roleStore.getPermissions( role ) != null;

        // Save the map.
        this.initialPermissions = initialPermissions;

        // The resources field is loaded from the active locale, while the labels built below use
        // the bundle passed in through the messages field.
        this.resources = new MessageBundle( ApplicationInstance.getActive().getLocale(),
            "com.inet.remote.gui.i18n.LanguageResources" );
        this.messages = resources;

        // The window must be built before populate, because populate fills the name field and
        // checkboxes that are created here.
        buildWindow( resources.getMsg( "Permission.nameDesc" ), role.getName(), windowListener );
        populate();
    }

    private MessageBundle messages;

    private void buildWindow( String nameDesc, String name, final WindowPaneListener windowListener ) {
        // The comparator sorts names ignoring case and places null first, so the set keeps one
        // entry for names that differ only in case.
        TreeSet<String> autheduser = new TreeSet<>( new Comparator<String>() {
            @Override
            public int compare( String o1, String o2 ) {
                if( o1 == null ) {
                    return o2 == null ? 0 : -1;
                }
                return o1.compareToIgnoreCase( o2 );
            }
        } );
        autheduser.addAll( WebUserInfoFactory.AUTHED_USERS );
        //remove the names which are already known, so that only the others are offered
        for( Principal2 rolle : roleStore.getPrincipals() ) {
            String rName = rolle.getName();
            if( autheduser.contains( rName ) ) {
                autheduser.remove( rName );
            }
        }

        // The height grows by 30 pixels per permission definition, plus 30 for the known-users
        // row; with 10 definitions and that row shown, the height is 200 + 300 + 30 = 530.
        final WindowPane window = new WindowPane( messages.getMsg( "SystemPermissions.title" ), new Extent( 450 ),
            new Extent( 200 + ( PermissionDefinition.values().length * 30 ) + ( role.getType() == PrincipalType.USER && autheduser.size() > 0 ? 30 : 0 ) ) );
        window.setModal( true );
        window.setResizable( true );
        window.setDefaultCloseOperation( 2 );
        window.setInsets( new Insets( 10 ) );

        Grid grid = new Grid( 1 );
        grid.setInsets( new Insets( 5 ) );
        grid.setWidth( new Extent( 100, 2 ) );
        grid.setHeight( new Extent( 100, 2 ) );

        //add the known users selectfield
        if( role.getType() == PrincipalType.USER && autheduser.size() > 0 ) {
            SelectField selectField = new SelectField();
            selectField.setWidth( new Extent( 100, 2 ) );
            selectField.setModel( new DefaultListModel( autheduser.toArray( new String[autheduser.size()] ) ) );
            selectField.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    // Choosing a known user copies it into the name field, then adds the window to
                    // the content again and moves focus back to the name field.
                    nameField.setText( ( (SelectField)e.getSource() ).getSelectedItem().toString() );
                    ApplicationInstance app = ApplicationInstance.getActive();
                    app.getDefaultWindow().getContent().add( window );
                    app.setFocusedComponent( nameField );
                }
            } );

            Grid gridKnownUsers = new Grid();
            gridKnownUsers.setWidth( new Extent( 100, 2 ) );
            gridKnownUsers.setColumnWidth( 0, new Extent( 10, 2 ) );
            LabelEx setyle = new LabelEx( resources.getMsg( "Permission.knownUsers" ) );
            GridLayoutData layoutData = new GridLayoutData();
            layoutData.setInsets( new Insets( 0, 0, 5, 0 ) );
            setyle.setLayoutData( layoutData );
            gridKnownUsers.add( setyle );
            gridKnownUsers.add( selectField );
            grid.add( gridKnownUsers );
        }

        nameField = new TextField();
        if( name != null ) {
            nameField.setText( name );
        }
        nameField.setWidth( new Extent( 100, 2 ) );
        grid.add( nameField );

        LabelEx nameDescField = new LabelEx( nameDesc );
        nameDescField.setIntepretNewlines( true );
        grid.add( nameDescField );

        // This replaces the 5-pixel insets set above, so every child of the outer grid is laid out
        // with 1-pixel insets.
        grid.setInsets( new Insets( 1 ) );

        int selectedIndex = 0;
        TabbedPane tabbedPane = new TabbedPane();

        //style the tabs depending on whether they are selected
        DefaultTabModel tabModel = new DefaultTabModel() {
            /**
             * @see DefaultTabModel#paintTabComponent(TabbedPane, Component, boolean, int)
             */
            @Override
            protected void paintTabComponent( TabbedPane tabbedPane, Component c, boolean selected, int tabIndex ) {
                if( selected ) {
                    c.setStyleName( "tabbedpane.tab.selected" );
                } else {
                    c.setStyleName( "tabbedpane.tab" );
                }
            }
        };
        tabbedPane.setTabSpacing( 0 );
        tabbedPane.setHeight( new Extent( 200 ) );
        tabbedPane.setModel( tabModel );
        tabbedPane.setBorder( new BorderEx( Color.LIGHTGRAY ) );

        // This counter tracks the tab index in the same order the tabs are added, so the index
        // chosen for the initial category matches its tab.
        int selectedTab = 0;
        // create a tab for each category
        for( PermissionGroup cat : PermissionGroup.values() ) {
            Grid gridTabbedPane = new Grid( 1 );
            gridTabbedPane.setWidth( new Extent( 100, 2 ) );
            gridTabbedPane.setHeight( new Extent( 100, 2 ) );
            gridTabbedPane.setBackground( ApplicationStyleSheet.LightBackgroundColor );
            gridTabbedPane.setInsets( new Insets( 5 ) );

            GridLayoutData layoutData = new GridLayoutData();
            layoutData.setAlignment( Alignment.ALIGN_TOP );

            Grid gridTabbedPane2 = new Grid( 1 );
            gridTabbedPane2.setLayoutData( layoutData );
            gridTabbedPane2.setInsets( new Insets( 5 ) );
            gridTabbedPane2.setWidth( new Extent( 100, 2 ) );

            // create a checkbox for each permission
            for( PermissionDefinition perm : cat.getPermissions() ) {

                CheckBox permCheckBox = new CheckBox( messages.getMsg( perm.getDisplayName() ) );
                checkBoxes.put( perm, permCheckBox );
                gridTabbedPane2.add( permCheckBox );

                // In non-editable mode only the restricted permissions are disabled; the others
                // stay editable.
                if( !editable ) {
                    permCheckBox.setEnabled( !perm.isRestricted() );
                }
            }
            gridTabbedPane.add( gridTabbedPane2 );
            tabModel.addTab( new ButtonEx( messages.getMsg( cat.getDisplayName() ), CategorySelectPane.createIconReference( cat.getIconName() ) ), gridTabbedPane );
            // If the initial category matches none of the groups, the first tab stays selected.
            if( cat.equals( initialCategory ) ) {
                selectedIndex = selectedTab;
            }

            selectedTab++;
        }

        tabbedPane.setSelectedIndex( selectedIndex );

        grid.add( tabbedPane );

        Grid gridButtons = new Grid( 3 );
        gridButtons.setWidth( new Extent( 99, 2 ) );
        gridButtons.setColumnWidth( 0, new Extent( 33, 2 ) );
        gridButtons.setColumnWidth( 1, new Extent( 33, 2 ) );

        Button helpButton = new Button( resources.getMsg( "gui.label.needhelp" ) );
        helpButton.setStyleName( "configmanager.needhelp" );
        helpButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                ApplicationInstance.getActive().enqueueCommand(
                    new BrowserOpenWindowCommand(
                        "http://www.vendor.example/_media/products/crystal-clear/documentation/guides/written-guides/guide_security.pdf",
                        "_blank", null ) );
            }
        } );
        gridButtons.add( helpButton );

        gridButtons.add( new Label( " " ) );

        grid.add( gridButtons );

        Row rowButtons = new Row();
        rowButtons.setAlignment( Alignment.ALIGN_CENTER );
        rowButtons.setCellSpacing( new Extent( 5 ) );
        // The row of OK and Cancel buttons goes at index 1, between the help button and the spacer
        // label, so it sits in the middle column.
        gridButtons.add( rowButtons, 1 );

        Button okButton = new Button( resources.getMsg( "gui.label.ok" ) );
        ActionListener okListener = new ActionListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Commit and close happen only when validation returns no message; otherwise the
                // dialog stays open and an error dialog is shown.
                Message error = verify( true );
                if( error != null ) {
                    new MessageDialog( resources.getMsg( "gui.label.error" ), error.getMessage(), 2 );
                } else {
                    commit();
                    window.userClose();
                }
            }
        };
        okButton.addActionListener( okListener );
        // Pressing Enter in the name field runs the same validation and commit as the OK button.
        nameField.addActionListener( okListener );
        Button cancelButton = new Button( resources.getMsg( "gui.label.cancel" ) );
        cancelButton.addActionListener( new ActionListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                window.userClose();
            }
        } );

        //Windows: OK then cancel
        //other platforms: Cancel then OK
        ClientProperties cp =
            ( (ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ) ).getClientProperties();
        String navigatorPlatform = cp.getString( "navigatorPlatform" );
        // The client's navigator platform string decides the button order; values starting with
        // "win" in any case put OK first.
        if( navigatorPlatform.toLowerCase().startsWith( "win" ) ) {
            rowButtons.add( okButton );
            rowButtons.add( cancelButton );
        } else {
            rowButtons.add( cancelButton );
            rowButtons.add( okButton );
        }
        window.add( grid );

        //add the listener
        if( windowListener != null ) {
            window.addWindowPaneListener( windowListener );
        }

        // Display the window.
        ApplicationInstance app = ApplicationInstance.getActive();
        // The window becomes part of the default window's content, and focus goes to the name
        // field, before it is made visible.
        app.getDefaultWindow().getContent().add( window );
        app.setFocusedComponent( nameField );
        window.setVisible( true );
    }

    /**
     * Populate the dialog with values from the table.
     */
    private void populate() {
        // Get the map for a role.
        permissions = roleStore.getPermissions( role );

        // A role with no stored map takes the supplied initial permissions, or an empty map when
        // there are none; commit always writes into this same object.
        if( permissions == null ) {
            if( initialPermissions != null ) {
                permissions = initialPermissions;
            } else {
                permissions = new PermissionMap();
            }
        }

        // Populate the name field.
        nameField.setText( role.getName() );

        // populate the check boxes.
        for( PermissionDefinition perm : checkBoxes.keySet() ) {
            // The map returns a string per permission, and Boolean.valueOf turns anything other
            // than "true" (ignoring case), including null, into false, so unset permissions show
            // as unchecked.
            checkBoxes.get( perm ).setSelected( Boolean.valueOf( permissions.getPermission( perm ) ) );
        }

    }

    /**
     * The permission map.
     */
    private PermissionMap permissions;

    /**
     * Perform any validation required before changes are made to the
     * permissions.
     *
     * @param interactive not used
     * @return <code>null</code> if there is no problem or a message describing the problem
     * @see com.inet.remote.gui.echo2.PermissionDialog#commit
     */
    public Message verify( boolean interactive ) {

        // Make sure the role name and name field is allowed.
        String newName = nameField.getText().trim();
        // An empty name is rejected, and any name containing "*" is rejected unless it is exactly
        // "*"; so "a*b" fails while "*" alone passes as a valid name.
        if( newName.equalsIgnoreCase( "" ) || newName.indexOf( "*" ) >= 0 && !newName.equals( "*" ) ) {
            return new Message( 1, messages.getMsg( "Permission.nopatternallowed" ) );
        }
        // The rename check compares case-insensitively, so changing only the case of the current
        // name skips the existence lookup and is accepted.
        if( !role.getName().equalsIgnoreCase( newName ) ) {
            // Renaming is allowed.
            if( roleStore.containsPrincipal( new Principal2( newName, role.getType() ) ) ) {
                // Does the new name exist already.
                return new Message( 1, messages.getMsg( "Permission.UserRoleExists" ) );
            }
        }
        return null;
    }

    /**
     * Applies the state of the check boxes and the name to the role store.
     */
    public void commit() {
        // Set all the permissions based on the check boxes.
        for( PermissionDefinition perm : checkBoxes.keySet() ) {
            // Every permission shown in a tab is written back as the string "true" or "false", so
            // after commit the map holds an explicit value for each checkbox, not only for the
            // selected ones.
            permissions.setPermission( perm, Boolean.valueOf( checkBoxes.get( perm ).isSelected() ).toString() );
        }

        // If we are an existing role then delete the old one and create a new
        // one.
        if( isExisting() ) {
            // The old principal is removed before the new one is put, so a rename leaves no entry
            // under the old name; when the name is unchanged the same principal is simply removed
            // and put again with the new map.
            if( roleStore.containsPrincipal( role ) ) {
                roleStore.removePrincipal( role );
            }
        }

        // Add the permissions.
        roleStore.putPermissions( new Principal2( nameField.getText().trim(), role.getType() ), permissions );

    }

    /**
     * @return boolean true if the object is already existing.
     */
    private boolean isExisting() {
        return existing;
    }

}
