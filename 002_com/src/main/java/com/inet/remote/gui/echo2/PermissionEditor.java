/*
 * Builds an Echo2 grid for editing report permissions. It holds a toolbar row, then either a
 * single global tree pane (when type is 1) or tabs for the global tree and a URL tree, then a
 * legend row and a red status label. setValue deserializes a string into the global tree. getValue
 * first saves a changed URL tab and then serializes the global tree. Toolbar clicks, tree
 * selections and tab property changes all end in updateButtons, which enables buttons from the
 * active tree's selection and, on the URL tab, from whether that tab has loaded. The panes keep
 * changed flags, which AddEntryListener sets through setActiveChanged.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.permissions.PermissionSerializer;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissions;

import echopointng.ButtonEx;
import echopointng.ContainerEx;
import echopointng.LabelEx;
import echopointng.TabbedPane;
import echopointng.tabbedpane.DefaultTabModel;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

import com.inet.remote.gui.SessionHelper;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

/**
 * Editor for report permissions. Shows either a single global permission tree or tabs for the global and the URL
 * based permissions.
 */
public class PermissionEditor extends Grid implements ValueEditor
{

    /**
     * Package-visible so the separate listener classes can look up their dialog texts.
     */
    final MessageBundle messages;

    private Button addPatternButton;

    private Button addUserButton;

    private Button addRoleButton;

    private Button editButton;

    private Button removeButton;

    private DefaultTabModel tabModel;

    private TabbedPane tabbedPane;

    /**
     * Holds the object last deserialized by setValue or read back from the global tree by
     * getValue.
     */
    private PermissionUrlObject permission;

    /**
     * When it is 1, only globalPane is built, and tabModel, tabbedPane and folderPane stay null;
     * every method that touches the tabs checks type or those fields first.
     */
    private int type = 0;

    private PermissionTreePane globalPane;

    private UrlPermissionPane folderPane;

    /**
     * Written only in the tabbed layout, because refreshStatus returns early when type is 1.
     */
    private Label statusLabel;

    /**
     * Creates a new instance of PermissionEditor
     * @param messages the message bundle
     * @param type the type of editor to create
     */
    public PermissionEditor( MessageBundle messages, int type )
    {
        this.type = type;
        this.messages = messages;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0, 5 ) );
        // Two columns of 5 and 95 percent; every row added below spans both through
        // layoutData2Cols, so the rows stack vertically.
        setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );

        GridLayoutData layoutData2Cols = new GridLayoutData();
        layoutData2Cols.setColumnSpan( 2 );

        Row toolbarPanel2 = new Row();
        toolbarPanel2.setLayoutData( layoutData2Cols );
        add( toolbarPanel2 );
        addPatternButton = new Button( SessionHelper.getIcon( "pattern_add_16.gif" ) );
        addPatternButton.setToolTipText( messages.getMsg( "Permission.addpattern" ) );
        addPatternButton.setDisabledIcon( SessionHelper.getIcon( "pattern_add_16_disabled.gif" ) );
        toolbarPanel2.add( addPatternButton );
        addUserButton = new Button( SessionHelper.getIcon( "user_add_16.gif" ) );
        addUserButton.setToolTipText( messages.getMsg( "Permission.adduser" ) );
        addUserButton.setDisabledIcon( SessionHelper.getIcon( "user_add_16_disabled.gif" ) );
        toolbarPanel2.add( addUserButton );
        addRoleButton = new Button( SessionHelper.getIcon( "usergroup_add_16.gif" ) );
        addRoleButton.setToolTipText( messages.getMsg( "Permission.addrole" ) );
        addRoleButton.setDisabledIcon( SessionHelper.getIcon( "usergroup_add_16_disabled.gif" ) );
        toolbarPanel2.add( addRoleButton );
        editButton = new Button( SessionHelper.getIcon( "edit_16.gif" ) );
        editButton.setToolTipText( messages.getMsg( "Permission.edit" ) );
        editButton.setDisabledIcon( SessionHelper.getIcon( "edit_16_disabled.gif" ) );
        toolbarPanel2.add( editButton );
        removeButton = new Button( SessionHelper.getIcon( "delete_16.png" ) );
        removeButton.setToolTipText( messages.getMsg( "Permission.remove" ) );
        removeButton.setDisabledIcon( SessionHelper.getIcon( "delete_16_disabled.gif" ) );
        toolbarPanel2.add( removeButton );
        globalPane = new PermissionTreePane();
        globalPane.setBackground( Color.WHITE );
        // The single-pane layout gets a fixed height of 200 and no tab header.
        if( type == 1 )
        {
            globalPane.setHeight( new Extent( 200 ) );
            globalPane.setLayoutData( layoutData2Cols );
            add( globalPane );
        }
        else
        {
            // Overrides setEnabled to switch to the "tabpane.disabled" style, so a disabled editor
            // also looks disabled.
            tabbedPane = new TabbedPane()
            {
                @Override
                public void setEnabled( boolean e )
                {
                    super.setEnabled( e );
                    if( e )
                    {
                        setStyleName( null );
                    }
                    else
                    {
                        setStyleName( "tabpane.disabled" );
                    }
                }
            };
            // Styles each tab header according to whether it is the selected tab, each time the
            // tab is painted.
            tabModel = new DefaultTabModel()
            {
                @Override
                protected void paintTabComponent( TabbedPane tabbedPane, Component tabComponent, boolean selected,
                                                  int tabIndex )
                {
                    if( selected )
                    {
                        tabComponent.setStyleName( "tabbedpane.tab.selected" );
                    }
                    else
                    {
                        tabComponent.setStyleName( "tabbedpane.tab" );
                    }
                }
            };

            ButtonEx button1 = new ButtonEx( messages.getMsg( "Permission.global" ) );
            tabModel.addTab( button1, globalPane );
            folderPane = new UrlPermissionPane();
            folderPane.setBackground(Color.WHITE);
            ButtonEx button2 = new ButtonEx( messages.getMsg( "Permission.folder" ) );
            tabModel.addTab( button2, folderPane );

            tabbedPane.setModel( tabModel );
            tabbedPane.setLayoutData( layoutData2Cols );
            tabbedPane.setHeight( new Extent( 200 ) );
            tabbedPane.setSelectedIndex( 0 );
            // Only property change events with a null property name refresh the buttons; named
            // changes are ignored.
            tabbedPane.addPropertyChangeListener( new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent e )
                {
                    if( e.getPropertyName() == null )
                    {
                        updateButtons();
                    }
                }
            } );
            add( tabbedPane );
        }
        Row permissionPanel = new Row();
        permissionPanel.setLayoutData( layoutData2Cols );
        permissionPanel.setCellSpacing( new Extent( 20 ) );
        permissionPanel.add( new Label( "r: " + messages.getMsg( "Permission.visible" ) ) );
        permissionPanel.add( new Label( "w: " + messages.getMsg( "Permission.write" ) ) );
        permissionPanel.add( new Label( "x: " + messages.getMsg( "Permission.execute" ) ) );
        add( permissionPanel );

        Row statusPanel = new Row();
        statusPanel.setLayoutData( layoutData2Cols );
        statusLabel = new Label();
        statusLabel.setForeground( Color.RED );
        statusPanel.add( statusLabel );
        add( statusPanel );
        // Listeners are registered before the first updateButtons call. With no selection, that
        // call leaves only add-pattern enabled, unless the selected tab is a URL pane that has not
        // loaded.
        registerListeners();
        updateButtons();
    }

    public void setValue( String value )
    {
        // A null or empty value leaves the global tree as it is, but the status is still
        // refreshed.
        if( value != null && value.length() > 0 )
        {
            PermissionTree globalPermissionTree = globalPane.getTree();
            try
            {
                // If deserialization throws, the exception is printed, and the field, the tree and
                // the changed flag keep their previous state.
                permission = PermissionSerializer.deserialize( value );
                globalPermissionTree.setPermissionObject( permission );
                globalPane.setChanged( false );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        refreshStatus();
    }

    public String getValue( boolean throwOnError ) throws IOException
    {
        // A changed URL tab is written to its own URL first. With throwOnError set, an IOException
        // from that save leaves this method before anything is serialized.
        if( folderPane != null && folderPane.isChanged() )
        {
            folderPane.saveUrl( throwOnError );
        }
        // Only the global tree is serialized; the URL tab's data goes to its URL and never into
        // this string.
        permission = globalPane.getTree().getPermissionObject();
        return PermissionSerializer.serialize( permission );
    }

    @Override
    public void refreshStatus()
    {
        if( type != 1 )
        {
            // The text "\n" replaces any earlier warning once at least one assignment exists.
            if( hasAssignments() )
            {
                statusLabel.setText( "\n" );
            }
            else
            {
                String msg = messages.getMsg( "Permission.NoPermDefined" );
                statusLabel.setText( msg );
            }
        }
    }

    /**
     * Walks the global tree's patterns and returns true at the first pattern that has a user or a
     * role. Example: a single pattern with no users and no roles returns false, which shows the
     * NoPermDefined text. An empty pattern array also returns false. A disabled editor counts as
     * having assignments, so it shows no warning.
     */
    private boolean hasAssignments()
    {
        if( isEnabled() )
        {
            PermissionUrlObject pUrlObj = globalPane.getTree().getPermissionObject();
            String[] pattern = pUrlObj.getPatterns();
            String[] users;
            String[] roles;
            for( int i = 0; i < pattern.length; i++ )
            {
                users = pUrlObj.getUserNames( pattern[i] );
                roles = pUrlObj.getRoleNames( pattern[i] );
                if( users.length > 0 || roles.length > 0 )
                {
                    return true;
                }
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // The tab pane, each pane and each tree are disabled separately, with null checks because
        // the single-pane layout has no tabs or URL pane.
        if( tabbedPane != null )
        {
            tabbedPane.setEnabled( enabled );
        }
        if( globalPane != null )
        {
            globalPane.setEnabled( enabled );
            globalPane.getTree().setEnabled( enabled );
        }
        if( folderPane != null )
        {
            folderPane.setEnabled( enabled );
            folderPane.getTree().setEnabled( enabled );
        }
        // The status depends on isEnabled through hasAssignments, so it must be recomputed after
        // the state changes.
        updateButtons();
        refreshStatus();
    }

    private void registerListeners()
    {
        // Adds a pattern with a null name; the tree decides how to fill it.
        addPatternButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    tree.addPattern( null );
                }
                updateButtons();
            }
        } );

        addUserButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    TreePath path = tree.getSelectionPath();
                    if( path != null )
                    {
                        Object who = path.getLastPathComponent();
                        if( who instanceof PermissionTreeNode )
                        {
                            // The new user is created with the selected node's permission; with no
                            // PermissionTreeNode selected, nothing is added.
                            tree.addUser( null, ( (PermissionTreeNode)who ).getPermission() );
                        }
                    }
                }
                updateButtons();
            }
        } );

        addRoleButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    TreePath path = tree.getSelectionPath();
                    if( path != null )
                    {
                        Object who = path.getLastPathComponent();
                        if( who instanceof PermissionTreeNode )
                        {
                            tree.addRole( null, ( (PermissionTreeNode)who ).getPermission() );
                        }
                    }
                }
                updateButtons();
            }
        } );

        // Editing a node opens the AddEntryListener dialog, which renames the node and replaces
        // its permission.
        editButton.addActionListener( new AddEntryListener( this ) );
        removeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    // Each toolbar handler ends with updateButtons, because the change can alter
                    // the selection.
                    tree.removeSelection();
                }
                updateButtons();
            }
        } );
    }

    /**
     * @return the permission tree of the selected tab, or the global tree if this editor has no tabs
     */
    final PermissionTree getActiveTree()
    {
        if( type == 1 )
        {
            return globalPane.getTree();
        }
        PermissionTree activeTree = null;
        // Returns the tree of whichever pane sits in the selected tab, or null if the content is
        // neither pane type.
        Component c = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
        if( c instanceof PermissionTreePane )
        {
            activeTree = ( (PermissionTreePane)c ).getTree();
        }
        else if( c instanceof UrlPermissionPane )
        {
            activeTree = ( (UrlPermissionPane)c ).getTree();
        }
        return activeTree;
    }

    final void updateButtons()
    {
        // Starts as true. On the URL tab it becomes that pane's loaded flag, so nothing can be
        // edited until a URL has loaded successfully.
        boolean enabled = true;
        if( tabModel != null )
        {
            Component c = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
            if( c instanceof UrlPermissionPane )
            {
                UrlPermissionPane panel = (UrlPermissionPane)c;
                enabled = panel.isLoaded();
                // Also refreshes the URL pane's own save and save-as buttons.
                panel.updateButtons();
            }
        }
        PermissionTree activeTree = getActiveTree();
        addPatternButton.setEnabled( activeTree != null && enabled );
        addUserButton.setEnabled( activeTree != null && activeTree.getSelectionCount() > 0 && enabled );
        addRoleButton.setEnabled( activeTree != null && activeTree.getSelectionCount() > 0 && enabled );
        // Edit additionally needs the selected path not to have exactly three components, counting
        // the hidden root. getSelectionPath is only reached after the count check has shown that
        // something is selected.
        editButton.setEnabled( activeTree != null && activeTree.getSelectionCount() > 0
            && activeTree.getSelectionPath().getPath().length != 3 && enabled );
        removeButton.setEnabled( activeTree != null && activeTree.getSelectionCount() > 0 && enabled );
    }

    final void setActiveChanged( boolean changed )
    {
        if( type == 1 )
        {
            globalPane.setChanged( changed );
        }
        else
        {
            // Marks whichever pane the selected tab shows. For the URL pane this flag enables
            // saving and triggers the save question before the next load.
            Component c = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
            if( c instanceof PermissionTreePane )
            {
                ( (PermissionTreePane)c ).setChanged( changed );
            }
            else if( c instanceof UrlPermissionPane )
            {
                ( (UrlPermissionPane)c ).setChanged( changed );
            }
        }
    }

    /**
     * Scrollable holder for the global tree; every selection change in the tree refreshes the
     * toolbar.
     */
    private class PermissionTreePane extends ContainerEx
    {

        private PermissionTree tree;

        private boolean changed = false;

        public PermissionTreePane()
        {
            super();
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );

            tree = new PermissionTree( messages, PermissionEditor.this, true );
            tree.setRootVisible( false );
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {
                public void valueChanged( TreeSelectionEvent evt )
                {
                    updateButtons();
                }
            } );
            add( tree );
        }

        public void setChanged( boolean changed )
        {
            this.changed = changed;
        }

        public PermissionTree getTree()
        {
            return tree;
        }

        /**
         * Uses the same disabled style as the tabbed pane, so the pane greys out together with it.
         */
        @Override
        public void setEnabled( boolean b )
        {
            super.setEnabled( b );
            if( b )
            {
                setStyleName( null );
            }
            else
            {
                setStyleName( "tabpane.disabled" );
            }
        }
    }

    /**
     * The folder pane for the folder tabs of the permission tabbed pane.
     */
    class UrlPermissionPane extends ContainerEx
    {

        /**
         * Package-visible, so SaveAsListener can read the permission object from it.
         */
        PermissionTree tree;

        /**
         * Package-visible, so BrowseListener, SaveListener and SaveAsListener can read and set the
         * URL text.
         */
        TextField urlField;

        /**
         * Package-visible, so SaveListener can decide whether to ask about saving before it loads.
         */
        boolean changed = false;

        /**
         * Becomes true only after a successful load or save, and gates the editor's toolbar
         * through updateButtons.
         */
        private boolean loaded = false;

        /**
         * Set by every loadUrl call, even when loading failed, and used as the target of saveUrl.
         */
        private URL url = null;

        private Button saveButton;

        private Button saveAsButton;

        public UrlPermissionPane()
        {
            super();
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );

            // Six columns hold label, URL field, browse, load, save and save-as in one row; the
            // tree spans all six columns in the row below.
            Grid panel = new Grid( 6 );
            add( panel );
            panel.setInsets( new Insets( 5, 5 ) );
            panel.setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
            panel.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            panel.setColumnWidth( 2, new Extent( 5, Extent.PERCENT ) );
            GridLayoutData layoutData6Cols = new GridLayoutData();
            layoutData6Cols.setColumnSpan( 6 );
            panel.add( new LabelEx( messages.getMsg( "Permission.Url" ) ) );
            urlField = new TextField();
            urlField.setWidth( new Extent( 100, Extent.PERCENT ) );
            panel.add( urlField );
            Button browseButton = new Button( SessionHelper.getIcon( "folder_open_16.png" ) );
            panel.add( browseButton );
            browseButton.addActionListener( new BrowseListener( this, PermissionEditor.this ) );
            Button loadButton = new Button( messages.getMsg( "Permission.load" ) );
            GridLayoutData gridLayoutData = new GridLayoutData();
            gridLayoutData.setAlignment( Alignment.ALIGN_RIGHT );
            loadButton.setLayoutData( gridLayoutData );
            panel.add( loadButton );
            // One SaveListener serves both the load button and the URL field's action event.
            SaveListener saveListener = new SaveListener( this, PermissionEditor.this );
            loadButton.addActionListener( saveListener );
            urlField.addActionListener( saveListener );
            saveButton = new Button( messages.getMsg( "Permission.save" ) );
            saveButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent arg0 )
                {
                    // With false, saveUrl reports failures in its own dialog and does not rethrow,
                    // so this catch only satisfies the declared exception.
                    try
                    {
                        saveUrl( false );
                    }
                    catch( IOException e )
                    {
                        // do nothing
                    }
                }
            } );
            panel.add( saveButton );
            saveAsButton = new Button( messages.getMsg( "Permission.saveAs" ) );
            saveAsButton.setLineWrap( false );
            saveAsButton.addActionListener( new SaveAsListener( this, PermissionEditor.this ) );
            panel.add( saveAsButton );
            tree = new PermissionTree( messages, PermissionEditor.this, true );
            tree.setRootVisible( false );
            tree.setHeight( new Extent( 80, Extent.PERCENT ) );
            tree.setLayoutData( layoutData6Cols );
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {
                public void valueChanged( TreeSelectionEvent evt )
                {
                    PermissionEditor.this.updateButtons();
                }
            } );
            panel.add( tree );
        }

        final void loadUrl( String url )
        {
            // The pane is disabled and the selection cleared while loading, so no button acts on
            // the old tree.
            setEnabled( false );
            getTree().getSelectionModel().clearSelection();
            URL u = UrlHelper.getURL( url );
            // A null from UrlHelper.getURL is handled like a failed load.
            if( u != null )
            {
                loaded = false;
                try
                {
                    PermissionUrlObject pUrlObj = ReportPermissions.getPermission( u );
                    getTree().setPermissionObject( pUrlObj );
                    loaded = true;
                    // The changed flag is reset only when loading succeeds.
                    changed = false;
                }
                catch( IOException e )
                {
                    // ignore this exception, just show error dialog
                }
            }
            else
            {
                loaded = false;
            }
            // Stored even after a failure. saveUrl still refuses to write in that case, because
            // loaded is false.
            this.url = u;
            if( !loaded )
            {
                // After a failure the tree is emptied, so stale data from the previous URL is not
                // left on screen.
                getTree().setPermissionObject( null );
                new MessageDialog( messages.getMsg( "Permission.load" ),
                    messages.getMsg( "Permission.urlInvalid" ), 2 );
            }
            setEnabled( true );
            // Refreshes the toolbar, which stays disabled while loaded is false.
            PermissionEditor.this.updateButtons();
        }

        final void saveUrl( boolean throwException ) throws IOException
        {
            setEnabled( false );
            // Writes only when a URL is set, the pane is loaded and there are unsaved changes;
            // otherwise it just re-enables the pane.
            if( url != null && isLoaded() && changed )
            {
                try
                {
                    ReportPermissions.setPermission( url, tree.getPermissionObject() );
                    changed = false;
                    loaded = true;
                }
                catch( IOException e )
                {
                    // Before rethrowing, the pane is re-enabled and the buttons restored, so a
                    // caller catching the exception does not leave the pane disabled. The changed
                    // flag stays true.
                    if( throwException )
                    {
                        setEnabled( true );
                        PermissionEditor.this.updateButtons();
                        throw e;
                    }
                    // When not rethrowing, the error is shown and changed stays true, so the save
                    // button remains enabled for a retry.
                    new MessageDialog( messages.getMsg( "Permission.save" ), e.getMessage(), 2 );
                }
            }
            setEnabled( true );
            PermissionEditor.this.updateButtons();
        }

        public void updateButtons()
        {
            saveButton.setEnabled( changed && url != null );
            // Save-as depends only on the tree having at least one child under its root, not on
            // the loaded flag or a URL.
            saveAsButton.setEnabled( tree.getModel().getChildCount( tree.getModel().getRoot() ) > 0 );
        }

        public boolean isLoaded()
        {
            return loaded;
        }

        public PermissionTree getTree()
        {
            return tree;
        }

        public boolean isChanged()
        {
            return changed;
        }

        public void setChanged( boolean changed )
        {
            this.changed = changed;
        }

        @Override
        public void setEnabled( boolean b )
        {
            super.setEnabled( b );
            if( b )
            {
                setStyleName( null );
            }
            else
            {
                setStyleName( "tabpane.disabled" );
            }
        }

    }
}
