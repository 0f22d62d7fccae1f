/*
 * Builds an Echo2 panel for editing permission sets as trees: a toolbar of add, edit and remove
 * buttons, a tabbed pane with a global tab and a folder tab, and a legend of the r, w and x access
 * letters. Each tab wraps a PermissionTree with fixed levels: a hidden root, then patterns, then
 * at most one user folder and one role folder per pattern, then user or role leaves that carry an
 * access bitmask. Toolbar actions reach the selected tab's tree through getCurrentTree, change its
 * DefaultTreeModel, and then call markChanged and updateButtons, which recomputes all five toolbar
 * buttons from the selected tab, its selection and the folder tab's load state. loadPermissions
 * parses an XML string into the global tree. savePermissions first writes a dirty folder tab to
 * its URL and then turns the global tree back into XML.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.report.permissions.PermissionConfigXml;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionSet;

import echopointng.ContainerEx;
import echopointng.LabelEx;
import echopointng.TabbedPane;
import echopointng.Tree;
import echopointng.tabbedpane.DefaultTabModel;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.TreeModel;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * The panel is itself the grid: the toolbar row, the tab pane and the legend row each use a layout
 * that spans two columns.
 */
public class PermissionEditor extends Grid {

    /**
     * Supplies every visible text, including the tree folder names and dialog titles. The inner
     * classes read it directly.
     */
    final MessageBundle messages;

    /**
     * The static name fields are shared by all editors, and each constructor call overwrites them
     * with texts from its own bundle. The tree code reads them when it builds pattern defaults and
     * folder nodes.
     */
    private static String newPatternName;

    private static String userFolderName;

    private static String roleFolderName;

    private TabbedPane tabs;

    private DefaultTabModel tabModel;

    private Button addPatternButton;

    private Button addUserButton;

    private Button addRoleButton;

    private Button editButton;

    private Button removeButton;

    /**
     * Holds the last set parsed by loadPermissions or built by savePermissions. The live data is
     * the global tab's tree, not this field.
     */
    private PermissionSet permissions;

    public PermissionEditor( MessageBundle messages ) {
        this.messages = messages;
        // These names must be set before any tree is filled, because loadPermissionSet and the
        // insert methods label new folder nodes with them.
        newPatternName = messages.getText( "Permission.newpattern" );
        userFolderName = messages.getText( "Permission.userfolder" );
        roleFolderName = messages.getText( "Permission.rolefolder" );
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0, 5 ) );
        setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );
        // One GridLayoutData with a column span of 2 is reused for the toolbar row, the tabs and
        // the legend row, so each of them fills a full grid line.
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );

        Row row = new Row();
        row.setLayoutData( layoutData );
        add( row );

        addPatternButton = new Button( CategorySelectPane.getIcon( "pattern_add_16.gif" ) );
        addPatternButton.setToolTipText( messages.getText( "Permission.addpattern" ) );
        addPatternButton.setDisabledIcon( CategorySelectPane.getIcon( "pattern_add_16_disabled.gif" ) );
        row.add( addPatternButton );

        addUserButton = new Button( CategorySelectPane.getIcon( "user_add_16.gif" ) );
        addUserButton.setToolTipText( messages.getText( "Permission.adduser" ) );
        addUserButton.setDisabledIcon( CategorySelectPane.getIcon( "user_add_16_disabled.gif" ) );
        row.add( addUserButton );

        addRoleButton = new Button( CategorySelectPane.getIcon( "usergroup_add_16.gif" ) );
        addRoleButton.setToolTipText( messages.getText( "Permission.addrole" ) );
        addRoleButton.setDisabledIcon( CategorySelectPane.getIcon( "usergroup_add_16_disabled.gif" ) );
        row.add( addRoleButton );

        editButton = new Button( CategorySelectPane.getIcon( "edit_16.gif" ) );
        editButton.setToolTipText( messages.getText( "Permission.edit" ) );
        editButton.setDisabledIcon( CategorySelectPane.getIcon( "edit_16_disabled.gif" ) );
        row.add( editButton );

        removeButton = new Button( CategorySelectPane.getIcon( "delete_16.png" ) );
        removeButton.setToolTipText( messages.getText( "Permission.remove" ) );
        removeButton.setDisabledIcon( CategorySelectPane.getIcon( "delete_16_disabled.gif" ) );
        row.add( removeButton );

        // Tab order matters: index 0 must hold the ConfigPermission and index 1 the
        // DirectoryPermission, because loadPermissions and savePermissions cast tab contents by
        // these fixed indexes.
        tabs = new TabbedPane();
        tabModel = new DefaultTabModel();
        tabModel.addTab( messages.getText( "Permission.global" ), new ConfigPermission() );
        tabModel.addTab( messages.getText( "Permission.folder" ), new DirectoryPermission() );
        tabs.setModel( tabModel );
        tabs.setLayoutData( layoutData );
        tabs.setHeight( new Extent( 200 ) );
        tabs.setSelectedIndex( 0 );
        // Only change events whose property name is null refresh the buttons. Events that name a
        // property are ignored.
        tabs.addPropertyChangeListener( new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent e )
            {
                if( e.getPropertyName() == null )
                {
                    updateButtons();
                }
            }
        } );
        add( tabs );

        // The legend explains the letters that the cell renderer appends to user and role entries,
        // for example "rw-".
        Row tipRow = new Row();
        tipRow.setLayoutData( layoutData );
        tipRow.setCellSpacing( new Extent( 20 ) );
        tipRow.add( new Label( "r: " + messages.getText( "Permission.visible" ) ) );
        tipRow.add( new Label( "w: " + messages.getText( "Permission.write" ) ) );
        tipRow.add( new Label( "x: " + messages.getText( "Permission.execute" ) ) );
        add( tipRow );

        // Listeners are attached before the first updateButtons call, so the initial enabled
        // states already match the empty trees.
        addButtonListeners();
        updateButtons();
    }

    /**
     * Load the permission string.
     */
    public void loadPermissions( String permissionString )
    {
        // A null or empty string leaves the global tree and the permissions field untouched.
        if( permissionString != null && permissionString.length() > 0 )
        {
            // Only the global tab (index 0) is loaded here. The folder tab fills itself from a URL
            // in loadUrl.
            ConfigPermission configTap = (ConfigPermission)tabModel.getTabContentAt( 0 );
            PermissionTree permissionTree = configTap.getTree();
            try
            {
                // If parsing throws, the exception is printed and the earlier tree and modified
                // flag stay as they were.
                this.permissions = PermissionConfigXml.parse( permissionString );
                permissionTree.loadPermissionSet( this.permissions );
                // Loading counts as a clean state, so the global tab is no longer marked modified.
                configTap.setModified( false );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Return the string with the permissions.
     *
     * @return string with the permissions.
     */
    public String savePermissions()
    {
        // The folder tab writes to its own URL only when it has unsaved changes. Its save method
        // also requires a loaded configuration and a non-null URL.
        DirectoryPermission dirmanager = (DirectoryPermission)tabModel.getTabContentAt( 1 );
        if( dirmanager.isDirty() )
        {
            dirmanager.save();
        }
        ConfigPermission configTap = (ConfigPermission)tabModel.getTabContentAt( 0 );
        PermissionTree permissionTree = configTap.getTree();
        // The result always comes from the global tree as it is now, so edits made there since the
        // last load are included even though no flag is checked.
        this.permissions = permissionTree.toPermissionSet();
        return PermissionConfigXml.toXmlString( this.permissions );
    }

    @Override
    public void setEnabled( boolean b )
    {
        // Button states are recomputed whenever the panel is enabled or disabled.
        super.setEnabled( b );
        updateButtons();
    }

    private void addButtonListeners()
    {
        // Each toolbar listener ends with updateButtons, even when no tree was found, so the
        // enabled states follow the new selection.
        addPatternButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree currentTree = getCurrentTree();
                if( currentTree != null )
                {
                    // A null pattern makes addPattern open the naming dialog with a unique default
                    // name.
                    currentTree.addPattern( (String)null );
                }
                updateButtons();
            }
        } );

        addUserButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree currentTree = getCurrentTree();
                if( currentTree != null )
                {
                    // Adding a user needs a selected node. Its access value becomes the starting
                    // flags in the dialog, and insertUser later uses the pattern at path index 1
                    // of that selection.
                    TreePath selectionPath = currentTree.getSelectionPath();
                    if( selectionPath != null )
                    {
                        Object last = selectionPath.getLastPathComponent();
                        if( last instanceof PermissionTreeNode )
                        {
                            PermissionTreeNode node = (PermissionTreeNode)last;
                            // For a pattern node the access is whatever it was built with, usually
                            // 0. For a leaf, the new entry starts with the same flags as that
                            // leaf.
                            currentTree.addUser( (String)null, node.getAccess() );
                        }
                    }
                }
                updateButtons();
            }
        } );

        addRoleButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree currentTree = getCurrentTree();
                if( currentTree != null )
                {
                    // Same flow as for users: the selected node supplies the starting flags, and
                    // insertRole attaches the new role to the pattern on the selected path.
                    TreePath selectionPath = currentTree.getSelectionPath();
                    if( selectionPath != null )
                    {
                        Object last = selectionPath.getLastPathComponent();
                        if( last instanceof PermissionTreeNode )
                        {
                            PermissionTreeNode node = (PermissionTreeNode)last;
                            currentTree.addRole( (String)null, node.getAccess() );
                        }
                    }
                }
                updateButtons();
            }
        } );

        // The edit button is enabled only for nodes whose path is not three long, so it is never
        // offered on user or role folders.
        editButton.addActionListener( new NewPermissionNodeAction( this ) );

        removeButton.addActionListener( new ActionListener() {
            /**
             * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
             */
            public void actionPerformed( ActionEvent e )
            {
                PermissionTree currentTree = getCurrentTree();
                if( currentTree != null )
                {
                    // Removal works on the tree's single selection path. Emptied folders are
                    // removed as well, and the selection moves to a neighbouring row.
                    currentTree.removeSelected();
                }
                updateButtons();
            }
        } );
    }

    /**
     * Returns that tree that belongs to the tap.
     *
     * @return the {@link PermissionTree}. null if no tree exist.
     */
    final PermissionTree getCurrentTree()
    {
        // Returns null only when the selected tab holds neither tab type.
        PermissionTree currentTree = null;
        Component tabContentAt = tabModel.getTabContentAt( tabs.getSelectedIndex() );
        if( tabContentAt instanceof ConfigPermission )
        {
            currentTree = ((ConfigPermission)tabContentAt).getTree();
        }
        else if( tabContentAt instanceof DirectoryPermission )
        {
            currentTree = ((DirectoryPermission)tabContentAt).getTree();
        }
        return currentTree;
    }

    /**
     * Update button states
     */
    final void updateButtons()
    {
        // Only the folder tab can block editing: until a URL loads, every toolbar button stays
        // disabled there. The global tab always counts as loaded.
        boolean editorLoaded = true;
        Component tabContentAt = tabModel.getTabContentAt( tabs.getSelectedIndex() );
        if( tabContentAt instanceof DirectoryPermission )
        {
            DirectoryPermission directoryPermission = (DirectoryPermission)tabContentAt;
            editorLoaded = directoryPermission.isLoaded();
            // The folder tab's own Save and Save As buttons are refreshed here as well, so one
            // updateButtons call keeps both button sets in step.
            directoryPermission.updateButtonStates();
        }
        PermissionTree currentTree = getCurrentTree();
        addPatternButton.setEnabled( currentTree != null && editorLoaded );
        // Short-circuit order matters: getSelectionPath is only called once the selection count is
        // above zero, so it is never null at that point.
        addUserButton.setEnabled( currentTree != null && currentTree.getSelectionCount() > 0 && editorLoaded );
        addRoleButton.setEnabled( currentTree != null && currentTree.getSelectionCount() > 0 && editorLoaded );
        // A path of length 3 is root, pattern, folder. Selecting a pattern (length 2) or a user or
        // role leaf (length 4) allows editing, while selecting a user or role folder does not.
        editButton.setEnabled( currentTree != null && currentTree.getSelectionCount() > 0
                        && currentTree.getSelectionPath().getPath().length != 3 && editorLoaded );
        removeButton.setEnabled( currentTree != null && currentTree.getSelectionCount() > 0 && editorLoaded );
    }

    /**
     * Mark the current tab as changed / since last save
     */
    private void markChanged( boolean changed )
    {
        // Marks whichever tab is selected, so tree edits are assumed to happen on the visible tab.
        Component tabContentAt = tabModel.getTabContentAt( tabs.getSelectedIndex() );
        if( tabContentAt instanceof ConfigPermission )
        {
            ((ConfigPermission)tabContentAt).setModified( changed );
        }
        else if( tabContentAt instanceof DirectoryPermission )
        {
            ((DirectoryPermission)tabContentAt).setDirty( changed );
        }
    }

    /**
     * Accessor for {@link #markChanged(boolean)} used by other classes.
     */
    static void access$300( PermissionEditor editor, boolean changed )
    {
        editor.markChanged( changed );
    }

    /**
     * An EchoPointNG tree over PermissionTreeNode values that holds one tab's permission data. It
     * converts between that data and a PermissionSet, and it adds, inserts and removes nodes
     * through its DefaultTreeModel, updating the editor's change flags and buttons after each
     * edit.
     */
    class PermissionTree extends Tree {

        /**
         * Holds the most recent add dialog. Each add call replaces it, and the dialog's close
         * listener reads it back to get the result, the text and the flags.
         */
        private CategoryInputDialogHolder inputPane;

        public PermissionTree(TreeModel model) {
            super( model );
            setScrollIntoViewUsed( false );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            // Selection mode 1 is set on a fresh selection model. The rest of the tree code only
            // ever reads a single selection path.
            DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
            selectionModel.setSelectionMode( 1 );
            setSelectionModel( selectionModel );

            // The renderer adds a type icon and, for user and role leaves, an access suffix.
            // Folders and patterns only get an icon, and root (type 0) gets neither.
            setCellRenderer( new DefaultTreeCellRenderer() {
                private Font font;

                private Font largeFont;

                @Override
                public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf )
                {
                    // Both fonts are built once, on the first render, from the renderer's font.
                    // The alternate one keeps the typeface and size and passes 16 as the second
                    // constructor argument.
                    if( font == null )
                    {
                        font = getFont();
                        largeFont = new Font( font.getTypeface(), 16, font.getSize() );
                    }
                    // Every label gets the base font first, so only leaves whose access is 0 end
                    // up with the alternate font.
                    Label label = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );
                    if( label != null )
                    {
                        label.setFont( font );
                        if( value instanceof PermissionTreeNode )
                        {
                            PermissionTreeNode node = (PermissionTreeNode)value;
                            // User folders and users share the user icon, and role folders and
                            // roles share the group icon. Other types get no icon.
                            switch( node.getType() )
                            {
                                case 1:
                                    label.setIcon( CategorySelectPane.getIcon( "pattern_16.png" ) );
                                    break;
                                case 2:
                                    label.setIcon( CategorySelectPane.getIcon( "user_16.png" ) );
                                    break;
                                case 3:
                                    label.setIcon( CategorySelectPane.getIcon( "user_16.png" ) );
                                    break;
                                case 4:
                                    label.setIcon( CategorySelectPane.getIcon( "usergroup_16.png" ) );
                                    break;
                                case 5:
                                    label.setIcon( CategorySelectPane.getIcon( "usergroup_16.png" ) );
                                    break;
                                default:
                                    break;
                            }
                            // user and role nodes show their access flags
                            if( node.getType() == 3 || node.getType() == 5 )
                            {
                                String string = label.getText();
                                StringBuffer newLabel = new StringBuffer( string );

                                // Bit 4 shows as r, bit 2 as w and bit 1 as x. For example, access
                                // 6 appends "     rw-", and access 5 appends "     r-x".
                                int access = node.getAccess();
                                if( (access & 4) == 4 )
                                {
                                    newLabel.append( "     r" );
                                }
                                else
                                {
                                    newLabel.append( "     -" );
                                }

                                if( (access & 2) == 2 )
                                {
                                    newLabel.append( "w" );
                                }
                                else
                                {
                                    newLabel.append( "-" );
                                }

                                if( (access & 1) == 1 )
                                {
                                    newLabel.append( "x" );
                                }
                                else
                                {
                                    newLabel.append( "-" );
                                }
                                // An entry with no rights at all, shown as "---", is drawn in the
                                // alternate font.
                                if( access == 0 )
                                {
                                    label.setFont( largeFont );
                                }
                                label.setText( newLabel.toString() );
                            }

                        }
                    }
                    return label;
                }
            } );
        }

        /**
         * Replaces the whole model instead of editing the old one. A null set gives a tree that
         * holds only the root.
         */
        public void loadPermissionSet( PermissionSet permissions )
        {
            PermissionTreeNode rootNode = new PermissionTreeNode( "root", 0, 0 );
            TreeModel model = new DefaultTreeModel( rootNode, false );
            if( permissions != null )
            {
                String[] patterns = permissions.getPatterns();
                for( int i = 0; i < patterns.length; i++ )
                {
                    PermissionTreeNode patternNode = new PermissionTreeNode( patterns[i], 1, 0 );
                    rootNode.add( patternNode );

                    String[] userNames = permissions.getUsers( patterns[i] );
                    // A folder node is created only when the pattern has at least one user, so a
                    // pattern without users has no user folder. The same holds for roles below.
                    if( userNames.length > 0 )
                    {
                        PermissionTreeNode userFolder = new PermissionTreeNode( userFolderName, 2, 0 );
                        patternNode.add( userFolder );
                        for( int j = 0; j < userNames.length; j++ )
                        {
                            // Each user leaf takes its access bitmask from the set for this
                            // pattern and user pair. Folders and patterns keep access 0.
                            PermissionTreeNode userNode = new PermissionTreeNode( userNames[j], 3,
                                                                                  permissions.getUserAccess( patterns[i],
                                                                                                             userNames[j] ) );
                            userFolder.add( userNode );
                        }
                    }

                    String[] roleNames = permissions.getRoles( patterns[i] );
                    if( roleNames.length > 0 )
                    {
                        PermissionTreeNode roleFolder = new PermissionTreeNode( roleFolderName, 4, 0 );
                        patternNode.add( roleFolder );
                        for( int j = 0; j < roleNames.length; j++ )
                        {
                            PermissionTreeNode userNode = new PermissionTreeNode( roleNames[j], 5,
                                                                                  permissions.getRoleAccess( patterns[i],
                                                                                                             roleNames[j] ) );
                            roleFolder.add( userNode );
                        }
                    }
                }
            }
            setModel( model );
            // getRowCount is read again on each pass, so rows revealed by one expansion are
            // expanded later in the loop. This leaves the whole tree open.
            for( int i = 0; i < getRowCount(); i++ )
            {
                expandRow( i );
            }
        }

        /**
         * Reads the fixed three levels below the root, so any node at another depth would not be
         * written. Each pattern is added even when it has no users or roles.
         */
        public PermissionSet toPermissionSet()
        {
            PermissionSet data = new PermissionSet();

            PermissionTreeNode rootNode = (PermissionTreeNode)getModel().getRoot();
            for( int i = 0; i < rootNode.getChildCount(); i++ )
            {
                PermissionTreeNode patterNode = (PermissionTreeNode)rootNode.getChildAt( i );
                data.addPattern( patterNode.toString() );
                for( int j = 0; j < patterNode.getChildCount(); j++ )
                {
                    PermissionTreeNode folderNode = (PermissionTreeNode)patterNode.getChildAt( j );
                    for( int k = 0; k < folderNode.getChildCount(); k++ )
                    {
                        PermissionTreeNode createNode = (PermissionTreeNode)folderNode.getChildAt( k );
                        // Leaves under a role folder (type 4) become role entries. Leaves under
                        // any other folder become user entries.
                        if( folderNode.getType() == 4 )
                        {
                            data.setRoleAccess( patterNode.toString(), createNode.toString(), createNode.getAccess() );
                        }
                        else
                        {
                            data.setUserAccess( patterNode.toString(), createNode.toString(), createNode.getAccess() );
                        }
                    }
                }
            }

            return data;
        }

        /**
         * Add an pattern to the tree.
         *
         * @param patternString pattern string to add. If it is null or empty, a dialog will be displayed to enter
         *            one.
         */
        public void addPattern( String patternString )
        {
            // With no name given, a default that is unique among existing patterns is picked to
            // seed the dialog. A non-empty name is inserted right away.
            PermissionTreeNode root = (PermissionTreeNode)getModel().getRoot();
            if( patternString == null || patternString.length() == 0 )
            {
                // The check ignores case. With base name N and existing patterns "n" and "N 0",
                // the first pass matches and tries "N 0" (count becomes 1), the next pass matches
                // and tries "N 1" (count becomes 2), and the third pass finds no match.
                String newname = newPatternName;

                int count = 0;
                boolean unique = false;
                int i = 0;
                while( !unique )
                {
                    unique = true;
                    for( i = 0; i < root.getChildCount(); i++ )
                    {
                        PermissionTreeNode patternNode = (PermissionTreeNode)root.getChildAt( i );
                        if( patternNode.toString().equalsIgnoreCase( newname ) )
                        {
                            newname = newPatternName + " " + count;
                            count++;
                            unique = false;
                            break;
                        }
                    }
                }

                // The dialog only proposes the name. Whatever non-null text it returns is inserted
                // as is.
                inputPane = new CategoryInputDialogHolder( messages.getText( "Permission.addpattern" ),
                                                           messages.getText( "Permission.specifyPattern" ), newname,
                                                           false, new WindowPaneListener() {
                                                               public void windowPaneClosing( WindowPaneEvent arg0 )
                                                               {
                                                                   // A pattern is inserted only when the dialog reports
                                                                   // result 1 and gives back non-null text.
                                                                   if( inputPane.getResult() == 1 )
                                                                   {
                                                                       String patternString = inputPane.getEnteredText();
                                                                       if( patternString != null )
                                                                       {
                                                                           insertPattern( patternString );
                                                                       }
                                                                   }
                                                               }
                                                           } );
            }
            else
            {
                insertPattern( patternString );
            }
        }

        /**
         * Appends the pattern as the root's last child, selects it and marks the current tab as
         * changed.
         */
        private void insertPattern( String patternString )
        {
            PermissionTreeNode root = (PermissionTreeNode)getModel().getRoot();
            PermissionTreeNode newNode = new PermissionTreeNode( patternString, 1, 0 );
            ((DefaultTreeModel)getModel()).insertNodeInto( newNode, root, root.getChildCount() );
            setSelectionPath( new TreePath( newNode.getPath() ) );
            // When the tree sits in a ContainerEx, its vertical scroll is set to row count times
            // row height, which scrolls to the bottom where the new pattern was appended.
            Component parent = getParent();
            if( parent instanceof ContainerEx )
            {
                ((ContainerEx)parent).setVerticalScroll( new Extent( getRowCount() * getRowHeight() ) );
            }
            markChanged( true );
            updateButtons();
        }

        /**
         * Add a new user to the tree.
         *
         * @param userName user to add. If the user name is null a permission enter panel will be displayed.
         */
        public void addUser( String userName, int acess )
        {
            // A null name opens a dialog that starts with the given flags. When it closes with
            // result 1, the dialog's text and flags are used instead of the arguments.
            if( userName == null )
            {
                inputPane = new CategoryInputDialogHolder( messages.getText( "Permission.adduser" ),
                                                           messages.getText( "Permission.specifyPattern" ), userName,
                                                           acess, false, new WindowPaneListener() {
                                                               public void windowPaneClosing( WindowPaneEvent arg0 )
                                                               {
                                                                   if( inputPane.getResult() == 1 )
                                                                   {
                                                                       String text = inputPane.getEnteredText();
                                                                       if( text != null )
                                                                       {
                                                                           insertUser( text, inputPane.getFlags() );
                                                                       }
                                                                   }
                                                               }
                                                           } );
            }
            else
            {
                insertUser( userName, acess );
            }
        }

        private void insertUser( String userName, int acess )
        {
            // Does nothing without a selection. A user can be added from a pattern, a folder or a
            // leaf, because all of them share the pattern at path index 1.
            TreePath selectionPath = getSelectionPath();
            if( selectionPath != null )
            {
                Object[] path = selectionPath.getPath();
                PermissionTreeNode pathNode = (PermissionTreeNode)(path[1]);
                if( pathNode != null )
                {
                    PermissionTreeNode userFolder = null;
                    boolean exist = false;
                    // The pattern's first type-2 child is reused, so each pattern keeps at most
                    // one user folder.
                    for( int i = 0; i < pathNode.getChildCount(); i++ )
                    {
                        PermissionTreeNode node = (PermissionTreeNode)pathNode.getChildAt( i );
                        if( node.getType() == 2 )
                        {
                            exist = true;
                            userFolder = node;
                            break;
                        }
                    }
                    DefaultTreeModel model = (DefaultTreeModel)getModel();
                    // A missing user folder is created at the end of the pattern's children and
                    // takes the new user's access value.
                    if( !exist )
                    {
                        userFolder = new PermissionTreeNode( userFolderName, 2, acess );
                        model.insertNodeInto( userFolder, pathNode, pathNode.getChildCount() );
                    }
                    PermissionTreeNode userNode = new PermissionTreeNode( userName, 3, acess );
                    model.insertNodeInto( userNode, userFolder, (userFolder == null) ? 0 : userFolder.getChildCount() );
                    // Selecting the new leaf makes it the anchor for the next add, edit or remove.
                    setSelectionPath( new TreePath( userNode.getPath() ) );
                    markChanged( true );
                    updateButtons();
                }
            }
        }

        /**
         * Add a new role tot he tree.
         *
         * @param roleName role to add. If the role name is null a permission enter panel will be displayed.
         */
        public void addRole( String roleName, int acess )
        {
            // Same flow as addUser, but it ends in insertRole and creates role nodes.
            if( roleName == null )
            {
                inputPane = new CategoryInputDialogHolder( messages.getText( "Permission.addrole" ),
                                                           messages.getText( "Permission.specifyPattern" ), roleName,
                                                           acess, false, new WindowPaneListener() {
                                                               public void windowPaneClosing( WindowPaneEvent arg0 )
                                                               {
                                                                   if( inputPane.getResult() == 1 )
                                                                   {
                                                                       String text = inputPane.getEnteredText();
                                                                       if( text != null )
                                                                       {
                                                                           insertRole( text, inputPane.getFlags() );
                                                                       }
                                                                   }
                                                               }
                                                           } );
            }
            else
            {
                insertRole( roleName, acess );
            }
        }

        /**
         * Mirrors insertUser, using role folder type 4 and leaf type 5.
         */
        private void insertRole( String roleName, int acess )
        {
            TreePath selectionPath = getSelectionPath();
            if( selectionPath != null )
            {
                Object[] path = selectionPath.getPath();
                PermissionTreeNode pathNode = (PermissionTreeNode)(path[1]);
                if( pathNode != null )
                {
                    PermissionTreeNode roleFolder = null;
                    boolean exist = false;
                    for( int i = 0; i < pathNode.getChildCount(); i++ )
                    {
                        PermissionTreeNode node = (PermissionTreeNode)pathNode.getChildAt( i );
                        // The pattern's first type-4 child is reused, so each pattern keeps at
                        // most one role folder.
                        if( node.getType() == 4 )
                        {
                            exist = true;
                            roleFolder = node;
                            break;
                        }
                    }
                    DefaultTreeModel model = (DefaultTreeModel)getModel();
                    if( !exist )
                    {
                        roleFolder = new PermissionTreeNode( roleFolderName, 4, acess );
                        model.insertNodeInto( roleFolder, pathNode, pathNode.getChildCount() );
                    }
                    // The new role leaf always goes at the end of the folder's children.
                    PermissionTreeNode userNode = new PermissionTreeNode( roleName, 5, acess );
                    model.insertNodeInto( userNode, roleFolder, (roleFolder == null) ? 0 : roleFolder.getChildCount() );
                    setSelectionPath( new TreePath( userNode.getPath() ) );
                    markChanged( true );
                    updateButtons();
                }
            }
        }

        /**
         * Remove the current selected nodes.
         */
        public void removeSelected()
        {
            TreePath selectionPath = getSelectionPath();
            // The row index is taken before the node is removed, so the selection can return to
            // the same position afterwards.
            int selectedRow = getRowForPath( selectionPath );
            if( selectionPath != null )
            {
                DefaultTreeModel model = (DefaultTreeModel)getModel();
                PermissionTreeNode node = (PermissionTreeNode)selectionPath.getLastPathComponent();
                PermissionTreeNode parent = (PermissionTreeNode)node.getParent();
                // Removing a node also removes its subtree, so deleting a pattern drops its
                // folders and all their users and roles.
                model.removeNodeFromParent( node );

                // A user or role folder that this removal left empty is removed too, which keeps
                // every folder non-empty as loadPermissionSet would build it. A pattern's parent
                // is the type-0 root, so the root is never removed here.
                if( (parent.getType() == 4 || parent.getType() == 2) && parent.getChildCount() == 0 )
                {
                    model.removeNodeFromParent( parent );
                }

                // The old row index is limited to the last remaining row. For example, removing
                // row 5 when 6 rows were visible leaves 5 rows, so row 4 is selected.
                if( getRowCount() <= selectedRow )
                {
                    selectedRow = getRowCount() - 1;
                }

                setSelectionPath( getPathForRow( selectedRow ) );
                markChanged( true );
                updateButtons();
            }
        }
    }

    /**
     * A node used to display the permisions.
     *
     */
    class PermissionTreeNode extends DefaultMutableTreeNode {

        /**
         * One of 0 for root or 1 to 5 as listed in getType. The code fixes it at construction.
         */
        private int type;

        /**
         * A bitmask in which 4 means read, 2 means write and 1 means execute. Only user and role
         * leaves show it.
         */
        private int access;

        public PermissionTreeNode(String text, int type, int access) {
            super( text );
            this.type = type;
            this.access = access;

        }

        /**
         * Returns the type: 1 pattern, 2 user folder, 3 user, 4 role folder, 5 role.
         *
         * @return the type of the node
         */
        public int getType()
        {
            return type;
        }

        /**
         * Return the access as bitmap
         */
        public int getAccess()
        {
            return access;
        }

        public void setAccess( int a )
        {
            this.access = a;
        }
    }

    /**
     * Tap to select a folder or URL for the permission configuration, it loads and save the configuration.
     */
    class DirectoryPermission extends ContainerEx {

        /**
         * Created once in the constructor and refilled by loadUrl through loadPermissionSet.
         */
        PermissionTree tree;

        /**
         * The URL text is read by unshown actions. Pressing Enter in this field runs the same
         * action as the load button.
         */
        TextField urlField;

        /** Set to true if the config has changed since last save * */
        boolean dirty = false;

        /** Set to true if the config has been loaded successfully * */
        private boolean loaded = false;

        /** URL of the current configuration, or null if none could be parsed * */
        private URL url = null;

        /**
         * Save is enabled only while dirty is true and a URL is set. Save As needs a tree with at
         * least one pattern.
         */
        private Button saveButton;

        private Button saveAsButton;

        /**
         * Lays out a 6-column grid: the URL label, text field, browse, load, save and save-as
         * controls on the first line, then the tree spanning all 6 columns.
         */
        public DirectoryPermission() {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );

            Grid contentGrid = new Grid( 6 );
            add( contentGrid );

            contentGrid.setInsets( new Insets( 5, 5 ) );
            contentGrid.setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
            contentGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            contentGrid.setColumnWidth( 2, new Extent( 5, Extent.PERCENT ) );

            GridLayoutData fullRowLayout = new GridLayoutData();
            fullRowLayout.setColumnSpan( 6 );

            contentGrid.add( new LabelEx( messages.getText( "Permission.Url" ) ) );
            urlField = new TextField();
            urlField.setWidth( new Extent( 100, Extent.PERCENT ) );
            contentGrid.add( urlField );

            Button browseButton = new Button( CategorySelectPane.getIcon( "folder_open_16.png" ) );
            contentGrid.add( browseButton );
            // The browse action gets both this tab and the editor, so it can reach the URL field
            // and the editor's state.
            browseButton.addActionListener( new BrowseDirectoryAction( this, PermissionEditor.this ) );

            Button loadButton = new Button( PermissionEditor.this.messages.getText( "Permission.load" ) );
            GridLayoutData loadButtonLayout = new GridLayoutData();
            loadButtonLayout.setAlignment( Alignment.ALIGN_RIGHT );
            loadButton.setLayoutData( loadButtonLayout );
            contentGrid.add( loadButton );

            // One action instance handles both the load button and Enter in the URL field.
            SavePermissionAction lAction = new SavePermissionAction( this, PermissionEditor.this );
            loadButton.addActionListener( lAction );
            urlField.addActionListener( lAction );

            saveButton = new Button( PermissionEditor.this.messages.getText( "Permission.save" ) );
            saveButton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    save();
                }
            } );
            contentGrid.add( saveButton );

            saveAsButton = new Button( PermissionEditor.this.messages.getText( "Permission.saveAs" ) );
            saveAsButton.setLineWrap( false );
            saveAsButton.addActionListener( new SavePermissionAsAction( this, PermissionEditor.this ) );
            contentGrid.add( saveAsButton );

            // The empty tree uses a root with null text and no children. It is hidden, so nothing
            // shows until a URL loads.
            PermissionTreeNode rootNode = new PermissionTreeNode( null, 0, 0 );
            rootNode.setAllowsChildren( true );
            TreeModel model = new DefaultTreeModel( rootNode, false );
            tree = new PermissionTree( model );
            tree.setRootVisible( false );
            tree.setHeight( new Extent( 80, Extent.PERCENT ) );
            tree.setLayoutData( fullRowLayout );
            // Any selection change refreshes the editor's toolbar and this tab's save buttons
            // through updateButtons.
            tree.addTreeSelectionListener( new TreeSelectionListener() {
                public void valueChanged( TreeSelectionEvent arg0 )
                {
                    PermissionEditor.this.updateButtons();
                }
            } );
            contentGrid.add( tree );
        }

        /**
         * The tab is disabled during the load and re-enabled at the end on every path. The
         * selection is cleared first, so toolbar actions cannot point at nodes of the old tree.
         */
        private void loadUrl( String fileUrl )
        {
            setEnabled( false );
            // Clear the selection.
            getTree().getSelectionModel().clearSelection();

            // A URL that cannot be parsed skips reading altogether and is treated like a failed
            // load.
            URL parseUrl = UrlListEditor.parseUrl( fileUrl );
            if( parseUrl != null )
            {
                // loaded is reset before reading, so an IOException leaves it false and the code
                // below clears the tree.
                loaded = false;
                try
                {
                    // Parse the permissions file.
                    PermissionSet permissions = PermissionFiles.read( parseUrl );
                    getTree().loadPermissionSet( permissions );
                    // dirty is reset only after a successful read. A failed load leaves the
                    // earlier dirty value in place.
                    loaded = true;
                    dirty = false;
                }
                catch( IOException e )
                {
                }
            }
            else
            {
                loaded = false;
            }
            // The parsed URL is stored even after a failed load. save still refuses to write
            // because loaded is false.
            url = parseUrl;

            // On failure the tree is emptied and a message dialog reports the invalid URL, so no
            // stale data stays on screen under the new URL.
            if( !loaded )
            {
            	getTree().loadPermissionSet( (PermissionSet)null );
                new MessageDialog( PermissionEditor.this.messages.getText( "Permission.load" ),
                                   PermissionEditor.this.messages.getText( "Permission.urlInvalid" ),
                                   0, 500, null );
            }
            setEnabled( true );
            updateButtons();
        }

        /**
         * Save the current permission configuration.
         */
        final void save()
        {
            // The tab is disabled while writing and re-enabled afterwards, whatever the outcome.
            setEnabled( false );
            // Writing needs a URL, a successful earlier load and unsaved changes. Otherwise the
            // call only refreshes the buttons.
            if( url != null && isLoaded() )
            {
                if( dirty )
                {
                    try
                    {
                        // dirty is cleared only after the write returns normally.
                        PermissionFiles.write( url, tree.toPermissionSet() );
                        dirty = false;
                        loaded = true;
                    }
                    catch( IOException e )
                    {
                        // A failed write shows the exception message and leaves dirty true, so
                        // Save stays enabled for another try.
                        new MessageDialog( messages.getText( "Permission.save" ), e.getMessage(), 0, null );
                    }
                }
            }

            setEnabled( true );
            updateButtons();
        }

        /**
         * Update the save/save as states.
         */
        public void updateButtonStates()
        {
            // Save needs a known destination and something to write. Save As only needs at least
            // one pattern under the root.
            saveButton.setEnabled( dirty && url != null );
            saveAsButton.setEnabled( tree.getModel().getChildCount( tree.getModel().getRoot() ) > 0 );
        }

        /**
         * Return true if a permission config was loaded or saved.
         *
         * @return true if a permission config was loaded or saved.
         */
        public boolean isLoaded()
        {
            return loaded;
        }

        public PermissionTree getTree()
        {
            return tree;
        }

        /**
         * Return true if the tree data has changed since the last save.
         */
        public boolean isDirty()
        {
            return dirty;
        }

        /**
         * markChanged sets this flag after tree edits. save and loadUrl clear it after a
         * successful write or read.
         */
        public void setDirty( boolean b )
        {
            dirty = b;
        }

        /**
         * Accessor for {@link #loadUrl(String)} used by other classes.
         */
        static void access$200( DirectoryPermission permission, String fileUrl )
        {
            permission.loadUrl( fileUrl );
        }
    }

    /**
     * Tab content for the global permissions: a scrollable container around a single
     * PermissionTree that loadPermissions fills and savePermissions reads back.
     */
    private class ConfigPermission extends ContainerEx {

        private PermissionTree tree;

        /**
         * Set by markChanged after tree edits and cleared by loadPermissions after a successful
         * parse.
         */
        private boolean modified = false;


        public ConfigPermission() {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );

            // The tree starts with a hidden, childless root that has null text. loadPermissionSet
            // later swaps in a model whose root is named "root".
            PermissionTreeNode rootNode = new PermissionTreeNode( null, 0, 0 );
            rootNode.setAllowsChildren( true );
            TreeModel model = new DefaultTreeModel( rootNode, false );
            tree = new PermissionTree( model );
            tree.setRootVisible( false );
            // Selection changes in the global tree refresh the toolbar, so the edit, add and
            // remove buttons follow the selected node.
            tree.addTreeSelectionListener( new TreeSelectionListener() {
                public void valueChanged( TreeSelectionEvent arg0 )
                {
                    PermissionEditor.this.updateButtons();
                }
            } );
            add( tree );
        }



        /**
         * Set to true if the permissions has been modified since last save or load.
         */
        public void setModified( boolean modified )
        {
            this.modified = modified;
        }


        public PermissionTree getTree()
        {
            return tree;
        }

    }
}
