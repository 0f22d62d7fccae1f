/*
 * Provides an Echo2 editor for report permissions: patterns that each hold user and role entries
 * with r/w/x flags, shown as trees. The PermissionEditor grid lays out a toolbar, then the
 * permission panes, then a legend. For the repository type the panes are a single global pane; for
 * the config type they are a tabbed pane with a global tab and a folder tab. The global tree is
 * filled from XML by setValue and turned back into XML by getValue through ReportPermissionsXml,
 * while the folder tab loads and saves a permission file at a URL through PermissionFiles. Toolbar
 * actions work on the tree of the selected tab, and selection, tab and edit changes all go through
 * updateButtons to recompute which buttons are enabled. Every tree keeps a fixed shape of root,
 * pattern, user or role folder, and entry nodes, which the button rules and the serializer rely
 * on.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.permissions.PermissionFiles;

import echopointng.ButtonEx;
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
import java.util.Comparator;
import java.util.TreeSet;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * The Editor handles Permissions for reports.
 */
public class PermissionEditor extends Grid
{

    private static final long serialVersionUID = 1L;

    /**
     * Default text for a new pattern. Like the two folder labels below it, this is static, so it
     * is shared by every editor, and each constructor call overwrites it from its own message
     * bundle.
     */
    private static String NEW_PATTERN;

    /**
     * Label given to the folder node that groups user entries under a pattern, both when loading
     * and when inserting.
     */
    private static String USER_FOLDER_NAME;

    /**
     * Label given to the folder node that groups role entries under a pattern.
     */
    private static String ROLE_FOLDER_NAME;

    /**
     * Package-visible so the inner panes, the tree and the listener classes can look up dialog
     * titles and texts.
     */
    final MessageBundle messages;

    private Button addPatternButton;

    private Button addUserButton;

    private Button addRoleButton;

    private Button editButton;

    private Button removeButton;

    private DefaultTabModel tabModel;

    private TabbedPane tabPane;

    /**
     * The permission object last parsed by setValue or last built by getValue; it is replaced on
     * each of those calls.
     */
    private PermissionUrlObject permissionUrl;

    /**
     * Type permission pane for configuration
     */
    public static final int TYPE_CONFIG = 0;

    /**
     * Type permission pane for folder in the repository
     */
    public static final int TYPE_REPOSITORY = 1;

    /**
     * Decides the layout: TYPE_REPOSITORY builds only the global pane, so tabPane, tabModel and
     * folderPane stay null; any other value builds the tabbed layout.
     */
    private int type = TYPE_CONFIG;

    /**
     * Created for both types; it is the only pane whose tree setValue fills and getValue
     * serializes.
     */
    private GlobalPermissionPane globalPane;

    /**
     * Non-null only in the tabbed layout, which is why getValue and setEnabled check it for null.
     */
    private FolderPermissionPane folderPane;

    /**
     * Create a permissionEditor 
     * @param messages language used to translate the pane
     */
    public PermissionEditor( MessageBundle messages )
    {
        this( messages, TYPE_CONFIG );
    }

    /**
     * Create a permission Editor
     * @param messages language used to translate the pane
     * @param type type of pane. This effects the existence of folder pane. {@link #TYPE_CONFIG}, {@link #TYPE_REPOSITORY}
     */
    public PermissionEditor( MessageBundle messages, int type )
    {
        // The type must be set before the layout code below, because it selects between the
        // single-pane and the tabbed layout.
        this.type = type;
        this.messages = messages;
        // These messages must be read before any tree is built or loaded, since new patterns and
        // folder nodes take their labels from them.
        NEW_PATTERN = messages.getMsg( "Permission.newpattern" );
        USER_FOLDER_NAME = messages.getMsg( "Permission.userfolder" );
        ROLE_FOLDER_NAME = messages.getMsg( "Permission.rolefolder" );

        //create layout grid
        setWidth( new Extent( 100, Extent.PERCENT ) );
        // The grid has two columns at 5% and 95%, but the toolbar, the panes and the legend are
        // all given a span of 2, so each of them fills a whole row.
        setInsets( new Insets( 0, 5 ) );
        setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );

        //add buttonbar
        GridLayoutData layoutData = new GridLayoutData();
        // This one GridLayoutData instance is shared by the toolbar, the pane or tabbed pane, and
        // the legend, and each gets the full-width span.
        layoutData.setColumnSpan( 2 );
        Row buttonBar = new Row();
        buttonBar.setLayoutData( layoutData );
        add( buttonBar );
        // Each toolbar button gets an enabled icon, a tooltip and a disabled icon, because
        // updateButtons disables them often depending on selection and load state.
        addPatternButton = new Button( CategorySelectPane.createIconReference( "pattern_add_16.gif" ) );
        addPatternButton.setToolTipText( messages.getMsg( "Permission.addpattern" ) );
        addPatternButton.setDisabledIcon( CategorySelectPane.createIconReference( "pattern_add_16_disabled.gif" ) );
        buttonBar.add( addPatternButton );
        addUserButton = new Button( CategorySelectPane.createIconReference( "user_add_16.gif" ) );
        addUserButton.setToolTipText( messages.getMsg( "Permission.adduser" ) );
        addUserButton.setDisabledIcon( CategorySelectPane.createIconReference( "user_add_16_disabled.gif" ) );
        buttonBar.add( addUserButton );
        addRoleButton = new Button( CategorySelectPane.createIconReference( "usergroup_add_16.gif" ) );
        addRoleButton.setToolTipText( messages.getMsg( "Permission.addrole" ) );
        addRoleButton.setDisabledIcon( CategorySelectPane.createIconReference( "usergroup_add_16_disabled.gif" ) );
        buttonBar.add( addRoleButton );
        editButton = new Button( CategorySelectPane.createIconReference( "edit_16.gif" ) );
        editButton.setToolTipText( messages.getMsg( "Permission.edit" ) );
        editButton.setDisabledIcon( CategorySelectPane.createIconReference( "edit_16_disabled.gif" ) );
        buttonBar.add( editButton );
        removeButton = new Button( CategorySelectPane.createIconReference( "delete_16.png" ) );
        removeButton.setToolTipText( messages.getMsg( "Permission.remove" ) );
        removeButton.setDisabledIcon( CategorySelectPane.createIconReference( "delete_16_disabled.gif" ) );
        buttonBar.add( removeButton );

        //create TabbedPane or GlobalPane only
        globalPane = new GlobalPermissionPane();
        // In the repository layout this pane is added directly; otherwise it becomes the first
        // tab.
        globalPane.setBackground( Color.WHITE );
        // Only the repository type skips the tabs; any other type value takes the else branch.
        if( type == TYPE_REPOSITORY )
        {
            //add the only global pane here
            globalPane.setHeight( new Extent( 200 ) );
            globalPane.setLayoutData( layoutData );
            add( globalPane );
        }
        else
        {
            //create tabbed pane
            tabPane = new TabbedPane()
            {
                // Switches to a disabled style while the tabbed pane is disabled and drops back to
                // the default style when it is enabled again.
                @Override
                public void setEnabled( boolean enabled )
                {
                    super.setEnabled( enabled );
                    if( enabled )
                        setStyleName( null );
                    else
                        setStyleName( "tabpane.disabled" );
                }
            };
            // The tab model overrides tab painting so the selected tab and the other tabs get
            // different style names.
            tabModel = new DefaultTabModel()
            {
                protected void paintTabComponent( final TabbedPane tabbedPane, Component component, boolean selected, int tabIndex )
                {
                    if( selected )
                    {
                        component.setStyleName( "tabbedpane.tab.selected" );
                    }
                    else
                    {
                        component.setStyleName( "tabbedpane.tab" );
                    }
                }
            };
            // The global tab is added first, so it is index 0; setSelectedIndex(0) below opens the
            // editor on it.
            ButtonEx globalButton = new ButtonEx( messages.getMsg( "Permission.global" ) );
            tabModel.addTab( globalButton, globalPane );
            // The folder tab is added second at index 1; its buttons stay disabled until a file is
            // loaded into it.
            folderPane = new FolderPermissionPane();
            folderPane.setBackground( Color.WHITE );
            ButtonEx folderButton = new ButtonEx( messages.getMsg( "Permission.folder" ) );
            tabModel.addTab( folderButton, folderPane );
            tabPane.setModel( tabModel );
            tabPane.setLayoutData( layoutData );
            tabPane.setHeight( new Extent( 200 ) );
            tabPane.setSelectedIndex( 0 );
            // Recomputes the button states on property changes of the tabbed pane, because the
            // active tree, and so the valid actions, depend on the selected tab.
            tabPane.addPropertyChangeListener( new PropertyChangeListener()
            {
                public void propertyChange( PropertyChangeEvent evt )
                {
                    // Only events whose property name is null trigger the refresh; named property
                    // changes are ignored.
                    if( evt.getPropertyName() == null )
                    {
                        updateButtons();
                    }
                }
            } );
            add( tabPane );
        }

        //add legend
        Row legend = new Row();
        // The legend reuses the full-width layout data and explains the r, w and x letters that
        // the tree renderer appends to each entry.
        legend.setLayoutData( layoutData );
        legend.setCellSpacing( new Extent( 20 ) );
        legend.add( new Label( "r: " + messages.getMsg( "Permission.visible" ) ) );
        legend.add( new Label( "w: " + messages.getMsg( "Permission.write" ) ) );
        legend.add( new Label( "x: " + messages.getMsg( "Permission.execute" ) ) );
        add( legend );

        // Listeners are registered only after all buttons and panes exist, and the first
        // updateButtons call sets the starting enabled state, with add-user, add-role, edit and
        // remove off because nothing is selected yet.
        registerListeners();
        updateButtons();
    }

    /**
     * Set the value by a xml representation. {@link ReportPermissionsXml}
     * @param value the xml string
     */
    public void setValue( String value )
    {
        // A null or empty string leaves the current global tree and the modified flag as they are.
        if( value != null && value.length() > 0 )
        {
            // Only the global pane is filled from the XML; the folder tab keeps its own data,
            // which is loaded separately from a URL.
            PermissionTree tree = globalPane.getTree();
            try
            {
                // Parsing comes first, so if it throws, neither the tree nor the modified flag
                // changes, and the failure is only printed.
                permissionUrl = ReportPermissionsXml.fromXmlString( value );
                tree.loadPermissions( permissionUrl );
                globalPane.setModified( false );
            }
            catch( Exception e )
            {
                // Errors from parsing or loading are printed and not passed to the caller, so the
                // editor keeps showing its previous state.
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the a xml representation of the permission pane. {@link ReportPermissionsXml}
     * @param ignoreEdit if true, a save error of a changed folder is thrown instead of being shown in a dialog
     * @return the xml information
     * @throws IOException if a changed folder could not be saved and <code>ignoreEdit=true</code>
     */
    public String getValue( boolean ignoreEdit ) throws IOException
    {
        // Before serializing, any unsaved change in the folder tab is written to its URL. With
        // ignoreEdit true a failed save propagates as IOException, otherwise it is shown in a
        // dialog and serialization continues.
        if( folderPane != null && folderPane.isChanged() )
        {
            folderPane.saveUrl( ignoreEdit );
        }
        // The result is always built from the global tree alone; the folder tab's content is never
        // part of the returned XML.
        permissionUrl = globalPane.getTree().toPermissionUrlObject();
        return ReportPermissionsXml.toXmlString( permissionUrl );
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // Enabling or disabling the editor is passed down to the tabbed pane, each pane and its
        // tree so their disabled styles change together, then the toolbar is recomputed.
        super.setEnabled( enabled );
        if( tabPane != null )
        {
            tabPane.setEnabled( enabled );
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
        // Called last so the buttons reflect both the new enabled state and the current selection;
        // a folder tab that is not loaded still keeps its buttons off.
        updateButtons();
    }

    /**
     * Wires each toolbar button to the active tree; every handler ends with updateButtons so the
     * button states follow the change.
     */
    private void registerListeners()
    {
        addPatternButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // The active tree can be null only in the tabbed layout, when the selected tab
                // content is neither pane; the handler then does nothing.
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    // A null pattern makes addPattern open an input dialog instead of inserting at
                    // once.
                    tree.addPattern( null );
                }
                updateButtons();
            }
        } );
        addUserButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    // Adding a user needs a selected node; the selected node's permission value is
                    // passed as the dialog's starting flags.
                    TreePath path = tree.getSelectionPath();
                    if( path != null )
                    {
                        // The last path component is the node actually clicked, which may be a
                        // pattern, a folder or an entry; insertUser later walks up to its pattern.
                        Object selected = path.getLastPathComponent();
                        if( selected instanceof PermissionNode )
                        {
                            // A null name opens the user dialog; the entry is inserted only when
                            // that dialog closes with result 1.
                            tree.addUser( null, ( (PermissionNode)selected ).getPermission() );
                        }
                    }
                }
                updateButtons();
            }
        } );
        addRoleButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    TreePath path = tree.getSelectionPath();
                    if( path != null )
                    {
                        Object selected = path.getLastPathComponent();
                        if( selected instanceof PermissionNode )
                        {
                            tree.addRole( null, ( (PermissionNode)selected ).getPermission() );
                        }
                    }
                }
                updateButtons();
            }
        } );
        // Editing is handled by AmClosure7, which gets this editor as its argument.
        editButton.addActionListener( new AmClosure7( this ) );
        removeButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getActiveTree();
                if( tree != null )
                {
                    // removeSelected also removes an emptied user or role folder and moves the
                    // selection to a nearby row.
                    tree.removeSelected();
                }
                updateButtons();
            }
        } );
    }

    /**
     * Get the active tree from the current editor
     * @return tree if tree can not be estimated <code>null</code>
     */
    final PermissionTree getActiveTree()
    {
        // In the repository layout there is only the global tree, whatever the tab state.
        if( type == TYPE_REPOSITORY )
        {
            return globalPane.getTree();
        }
        PermissionTree tree = null;
        // The tabbed layout returns the tree of the selected tab's content and null for any other
        // component type.
        Component selectedComp = tabModel.getTabContentAt( tabPane.getSelectedIndex() );
        if( selectedComp instanceof GlobalPermissionPane )
        {
            tree = ( (GlobalPermissionPane)selectedComp ).getTree();
        }
        else if( selectedComp instanceof FolderPermissionPane )
        {
            tree = ( (FolderPermissionPane)selectedComp ).getTree();
        }
        return tree;
    }

    final void updateButtons()
    {
        // Starts from true; only a selected folder tab that is not yet loaded turns it off, so the
        // global tab and the repository layout always stay editable.
        boolean enabled = true;
        if( tabModel != null )
        {
            //enable only if the folder permissions were loaded.
            Component selectedComp = tabModel.getTabContentAt( tabPane.getSelectedIndex() );
            // For the folder tab, add and edit actions wait until loadUrl has succeeded, and the
            // tab's save buttons are refreshed with each button update.
            if( selectedComp instanceof FolderPermissionPane )
            {
                FolderPermissionPane folder = (FolderPermissionPane)selectedComp;
                enabled = folder.isLoaded();
                // Keeps Save and Save As in step with each tree change, since updateButtons is
                // called after every insert, remove, load and save.
                folder.updateSaveButtons();
            }
        }
        PermissionTree tree = getActiveTree();
        // Adding a pattern needs only an active, editable tree; the new pattern is always attached
        // to the root, so no selection is required.
        addPatternButton.setEnabled( ( tree != null && enabled ) );
        // User and role additions need a selection because insertUser and insertRole read the
        // pattern from the selection path.
        addUserButton.setEnabled( tree != null && tree.getSelectionCount() > 0 && enabled );
        addRoleButton.setEnabled( tree != null && tree.getSelectionCount() > 0 && enabled );
        // Edit is off for paths of length 3. Root, pattern is length 2, root, pattern, folder is
        // length 3 and an entry is length 4, so only user or role folder nodes cannot be edited.
        editButton.setEnabled( tree != null && tree.getSelectionCount() > 0 && tree.getSelectionPath().getPath().length != 3 && enabled );
        // Remove accepts any selected node, including a whole pattern together with its folders
        // and entries.
        removeButton.setEnabled( tree != null && tree.getSelectionCount() > 0 && enabled );
    }

    final void setChanged( boolean changed )
    {
        // Marks only the pane of the currently selected tab, or the global pane in the repository
        // layout, as modified after a tree edit.
        if( type == TYPE_REPOSITORY )
        {
            globalPane.setModified( changed );
            return;
        }
        // In the tabbed layout the flag lands on the selected tab's pane, so an edit is recorded
        // on the tab the user is looking at.
        Component selectedComp = tabModel.getTabContentAt( tabPane.getSelectedIndex() );
        if( selectedComp instanceof GlobalPermissionPane )
        {
            ( (GlobalPermissionPane)selectedComp ).setModified( changed );
        }
        else if( selectedComp instanceof FolderPermissionPane )
        {
            ( (FolderPermissionPane)selectedComp ).setModified( changed );
        }
    }

    /**
     * Scrollable container holding the global permission tree; its modified flag is reset by
     * setValue and set by setChanged on edits.
     */
    private class GlobalPermissionPane extends ContainerEx
    {

        private static final long serialVersionUID = 1L;

        private PermissionTree tree;

        /**
         * Set to true by tree edits through setChanged and back to false after setValue loads new
         * XML.
         */
        private boolean modified = false;

        public GlobalPermissionPane()
        {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );

            // An empty root that allows children lets patterns be added before any XML has been
            // loaded; setValue later replaces the whole model.
            PermissionNode root = new PermissionNode( null, PermissionNode.ROOT, 0 );
            root.setAllowsChildren( true );
            // The root is hidden, so the visible top level of the tree is the list of patterns.
            DefaultTreeModel model = new DefaultTreeModel( root, false );
            tree = new PermissionTree( model );
            tree.setRootVisible( false );
            // Each selection change recomputes the toolbar, because the add, edit and remove rules
            // depend on what is selected.
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {

                public void valueChanged( TreeSelectionEvent e )
                {
                    updateButtons();
                }
            } );
            add( tree );
        }

        /**
         * The data was changed
         * @return <code>true</code>, if the value was not saved
         */
        public boolean isChanged()
        {
            return modified;
        }

        /**
         * @param b set if the value was modified the last time.
         */
        public void setModified( boolean b )
        {
            modified = b;
        }

        /**
         * Get the tree for the permission
         * @return the tree
         */
        public PermissionTree getTree()
        {
            return tree;
        }

        /*
         * (non-Javadoc)
         * @see nextapp.echo2.app.Component#setEnabled(boolean)
         */
        @Override
        public void setEnabled( boolean enabled )
        {
            // Uses the same disabled style as the tabbed pane, so a disabled editor looks the same
            // whether or not tabs are shown.
            super.setEnabled( enabled );
            if( enabled )
                setStyleName( null );
            else
                setStyleName( "tabpane.disabled" );
        }
    }

    /**
     * Tab that edits one permission file chosen by URL: the user enters or picks a URL, loads it
     * into a separate tree, edits it, and saves it back or saves it elsewhere.
     */
    class FolderPermissionPane extends ContainerEx
    {
        private static final long serialVersionUID = 1L;

        /**
         * The tree for the loaded file, separate from the global tree; loadUrl replaces its model.
         */
        PermissionTree tree;

        /**
         * Holds the URL text typed or picked by the user; loading reads it through the listener
         * classes.
         */
        TextField urlField;

        /**
         * True after edits made through setChanged while this tab is selected; it is reset by a
         * successful load or save and, with url, enables Save.
         */
        boolean modified = false;

        /**
         * True only after a successful load or save; updateButtons keeps the add, edit and remove
         * buttons off while it is false.
         */
        private boolean loaded = false;

        /**
         * The URL resolved by the last loadUrl call, kept even when loading failed; saveUrl writes
         * only to this URL.
         */
        private URL url = null;

        private Button saveButton;

        private Button saveAsButton;

        public FolderPermissionPane()
        {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );
            // Six columns: the label, URL field, browse button, Load, Save and Save As take
            // exactly one row, and the tree below spans all six.
            Grid layout = new Grid( 6 );
            add( layout );

            layout.setInsets( new Insets( 5, 5 ) );

            layout.setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
            layout.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            layout.setColumnWidth( 2, new Extent( 5, Extent.PERCENT ) );

            GridLayoutData layoutData = new GridLayoutData();
            // Span of 6 for the tree so it sits on its own full-width row below the controls.
            layoutData.setColumnSpan( 6 );
            Button button;

            // The first three columns are 5%, 90% and 5% wide, so the URL field gets most of the
            // row width.
            layout.add( new LabelEx( messages.getMsg( "Permission.Url" ) ) );
            urlField = new TextField();
            urlField.setWidth( new Extent( 100, Extent.PERCENT ) );
            layout.add( urlField );
            button = new Button( CategorySelectPane.createIconReference( "folder_open_16.png" ) );
            layout.add( button );
            // The folder button's action is handled by AmClosure10, which gets this pane and the
            // enclosing editor.
            button.addActionListener( new AmClosure10( this, PermissionEditor.this ) );

            Button loadButton = new Button( messages.getMsg( "Permission.load" ) );
            GridLayoutData rightPos = new GridLayoutData();
            rightPos.setAlignment( Alignment.ALIGN_RIGHT );
            loadButton.setLayoutData( rightPos );
            layout.add( loadButton );
            // One AmClosure11 instance serves both the Load button and the URL field, so an action
            // event from the text field starts the same load as a button click.
            AmClosure11 loadListener = new AmClosure11( this, PermissionEditor.this );
            loadButton.addActionListener( loadListener );
            urlField.addActionListener( loadListener );

            saveButton = new Button( messages.getMsg( "Permission.save" ) );
            saveButton.addActionListener( new ActionListener()
            {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    try
                    {
                        // Passing false makes saveUrl show errors in a dialog instead of throwing,
                        // so this catch block is never reached.
                        saveUrl( false );
                    }
                    catch( IOException e1 )
                    {
                        // never 
                    }
                }
            } );
            layout.add( saveButton );
            saveAsButton = new Button( messages.getMsg( "Permission.saveAs" ) );
            saveAsButton.setLineWrap( false );
            // Save As is handled by AmClosure13, which gets this pane and the editor; it is
            // enabled only while the tree has at least one pattern.
            saveAsButton.addActionListener( new AmClosure13( this, PermissionEditor.this ) );
            layout.add( saveAsButton );

            // Starts with an empty root so the tab shows an empty tree until a URL is loaded.
            PermissionNode root = new PermissionNode( null, PermissionNode.ROOT, 0 );
            root.setAllowsChildren( true );
            DefaultTreeModel model = new DefaultTreeModel( root, false );
            tree = new PermissionTree( model );
            tree.setRootVisible( false );
            // The tree takes 80% of the pane height, leaving room for the URL row above it.
            tree.setHeight( new Extent( 80, Extent.PERCENT ) );
            tree.setLayoutData( layoutData );
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {

                public void valueChanged( TreeSelectionEvent e )
                {
                    updateButtons();
                }
            } );
            layout.add( tree );
        }

        final void loadUrl( String url )
        {
            setEnabled( false );
            // The selection is cleared first because the model is about to be replaced and the old
            // selection path would belong to the previous tree.
            getTree().getSelectionModel().clearSelection();
            // If the text cannot be turned into a URL, the null result is treated as a failed
            // load.
            URL src = UrlListPanel.getURL( url );
            if( src != null )
            {
                // Reset before the attempt so an IOException from load or from filling the tree
                // leaves the tab marked as not loaded.
                loaded = false;
                try
                {
                    // The file is read fully before the tree changes; loaded and modified change
                    // only after the tree has been filled without error.
                    PermissionUrlObject file = PermissionFiles.load( src );
                    getTree().loadPermissions( file );
                    loaded = true;
                    modified = false;
                }
                catch( IOException ex )
                {
                    // ignore
                }
            }
            else
            {
                loaded = false;
            }
            // The resolved URL is stored even after a failure, but saveUrl still refuses to write
            // while loaded is false.
            this.url = src;

            // Any failure empties the tree and shows the invalid-URL message, so a failed load
            // never leaves data from an earlier file on screen.
            if( !loaded )
            {
                getTree().loadPermissions( null );
                new MessageDialog( messages.getMsg( "Permission.load" ), messages.getMsg( "Permission.urlInvalid" ), 2 );
            }
            // Re-enabling and then updating buttons runs on every path, so the add buttons come on
            // only if loaded became true.
            setEnabled( true );
            updateButtons();
        }

        /**
         * Save the current tree to file defined with url
         * @param ignoreErrors if true, a save error is thrown instead of being shown in a dialog
         * @throws IOException if the save failed and ignoreErrors is true
         */
        final void saveUrl( boolean ignoreErrors ) throws IOException
        {
            // The pane is disabled during the save and re-enabled at the end, including on the
            // error path that rethrows.
            setEnabled( false );
            // Writes only when a URL is set, the file was loaded and there are unsaved edits; in
            // every other case the call just refreshes the buttons.
            if( url != null && isLoaded() && modified )
            {
                try
                {
                    // Serializes this tab's tree, not the global one, back to the same URL it was
                    // loaded from.
                    PermissionFiles.save( url, tree.toPermissionUrlObject() );
                    modified = false;
                    loaded = true;
                }
                catch( IOException e )
                {
                    // With ignoreErrors true the pane is re-enabled before rethrowing, so the
                    // caller gets the exception and the UI is not left disabled.
                    if( ignoreErrors )
                    {
                        setEnabled( true );
                        updateButtons();
                        throw e;
                    }
                    // Otherwise the failure message is shown in a dialog, modified stays true, and
                    // the user can try again.
                    new MessageDialog( messages.getMsg( "Permission.save" ), e.getMessage(), 2 );
                }
            }
            setEnabled( true );
            updateButtons();
        }

        /**
         * Update the save buttons enable
         */
        public void updateSaveButtons()
        {
            // Save needs both unsaved edits and a known URL; Save As only needs content.
            saveButton.setEnabled( modified && url != null );
            // Counts the root's direct children, which are the patterns; an empty tree leaves Save
            // As disabled.
            saveAsButton.setEnabled( tree.getModel().getChildCount( tree.getModel().getRoot() ) > 0 );
        }

        /**
         * @return true if the permissions were loaded
         */
        public boolean isLoaded()
        {
            return loaded;
        }

        /**
         * Get the tree for the permission
         * @return the tree
         */
        public PermissionTree getTree()
        {
            return tree;
        }

        /**
         * The data was changed
         * @return <code>true</code>, if the value was not saved
         */
        public boolean isChanged()
        {
            return modified;
        }

        /**
         * @param b set if the value was modified the last time.
         */
        public void setModified( boolean b )
        {
            modified = b;
        }

        /*
         * (non-Javadoc)
         * @see nextapp.echo2.app.Component#setEnabled(boolean)
         */
        @Override
        public void setEnabled( boolean enabled )
        {
            super.setEnabled( enabled );
            if( enabled )
                setStyleName( null );
            else
                setStyleName( "tabpane.disabled" );
        }

    }

    /**
     * Tree that shows one permission set and edits it in place. It builds and reads the root,
     * pattern, folder, entry shape, adds nodes through dialogs, and removes nodes while keeping
     * that shape.
     */
    class PermissionTree extends Tree
    {

        private static final long serialVersionUID = 1L;

        /**
         * Holds the dialog last opened by an add method, so its closing listener can read the
         * result, value and permissions from it.
         */
        private InputDialog dialog;

        private ResourceImageReference patternIcon = CategorySelectPane.createIconReference( "pattern_16.png" );

        private ResourceImageReference userIcon = CategorySelectPane.createIconReference( "user_16.png" );

        private ResourceImageReference roleIcon = CategorySelectPane.createIconReference( "usergroup_16.png" );

        /**
         * Each of the editor's trees is built here with an initial model; loadPermissions later
         * swaps in a new model.
         */
        public PermissionTree( TreeModel model )
        {
            super( model );
            setScrollIntoViewUsed( false );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            // only single selection model is supported
            DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
            // The add and remove methods read one selection path, which is why the
            // single-selection mode is set here.
            selectionModel.setSelectionMode( 1 );
            setSelectionModel( selectionModel );
            // The custom renderer gives each node type its icon and appends r/w/x flags to user
            // and role entries.
            setCellRenderer( new DefaultTreeCellRenderer()
            {

                private static final long serialVersionUID = 1L;

                private Font normal;

                private Font bold;

                @Override
                public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf )
                {
                    // The fonts are created once on first render, from the renderer's own font,
                    // and reused for every later cell.
                    if( normal == null )
                    {
                        normal = getFont();
                        // The second font keeps the normal typeface and size but uses style value
                        // 16; it is applied only to entries whose permission is 0.
                        bold = new Font( normal.getTypeface(), 16, normal.getSize() );
                    }
                    // The base renderer supplies the label text; null labels are passed through
                    // unchanged.
                    Label text = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );
                    if( text != null )
                    {
                        // The normal font is set on every cell first, so a reused label never
                        // keeps the special font from an earlier zero-permission entry.
                        text.setFont( normal );
                        if( value instanceof PermissionNode )
                        {
                            PermissionNode node = (PermissionNode)value;
                            // Folder nodes share the icon of their entries; pattern nodes get
                            // their own icon, and the root gets none.
                            switch( node.getType() )
                            {
                                case PermissionNode.PATTERN:
                                    text.setIcon( patternIcon );
                                    break;
                                case PermissionNode.USER_FOLDER:
                                    text.setIcon( userIcon );
                                    break;
                                case PermissionNode.USER_ENTRY:
                                    text.setIcon( userIcon );
                                    break;
                                case PermissionNode.ROLE_FOLDER:
                                    text.setIcon( roleIcon );
                                    break;
                                case PermissionNode.ROLE_ENTRY:
                                    text.setIcon( roleIcon );
                                    break;
                                default:
                                    break;
                            }

                            // Only entries show flags: bit 4 is r, bit 2 is w, bit 1 is x. For
                            // example, permission 5 renders "name     r-x" and 0 renders "name
                            // ---".
                            if( node.getType() == PermissionNode.USER_ENTRY || node.getType() == PermissionNode.ROLE_ENTRY )
                            {
                                //show permission flags
                                String label = text.getText();
                                StringBuffer sb = new StringBuffer( label );
                                int permission = node.getPermission();
                                // The first flag carries the five-space gap, so the three letters
                                // always form one block after the name.
                                if( ( permission & 4 ) == 4 )
                                {
                                    sb.append( "     r" );
                                }
                                else
                                {
                                    sb.append( "     -" );
                                }
                                if( ( permission & 2 ) == 2 )
                                {
                                    sb.append( "w" );
                                }
                                else
                                {
                                    sb.append( "-" );
                                }
                                if( ( permission & 1 ) == 1 )
                                {
                                    sb.append( "x" );
                                }
                                else
                                {
                                    sb.append( "-" );
                                }
                                // An entry with no flags at all gets the second font, which sets
                                // it apart from entries with at least one right.
                                if( permission == 0 )
                                {
                                    text.setFont( bold );
                                }
                                text.setText( sb.toString() );
                            }
                        }
                    }
                    return text;
                }

            } );
        }

        /**
         * Load complete permissions
         * @param file the Object with the permission. If <code>null</code> the tree will be empty
         */
        public void loadPermissions( PermissionUrlObject file )
        {
            // A new root and model replace the old tree completely, so nodes, selection and
            // expansion state from a previous load do not remain.
            PermissionNode root = new PermissionNode( "root", PermissionNode.ROOT, 0 );
            DefaultTreeModel model = new DefaultTreeModel( root, false );
            // A null file leaves only the empty root, which loadUrl uses to clear the tree after a
            // failed load.
            if( file != null )
            {
                String[] pattern = file.getPatterns();
                for( int i = 0; i < pattern.length; i++ )
                {
                    PermissionNode patternNode = new PermissionNode( pattern[i], PermissionNode.PATTERN, 0 );
                    root.add( patternNode );
                    // The user folder is added before the role folder, and each is created only
                    // when it has at least one entry, so loaded trees never contain empty folders.
                    String users[] = file.getUserNames( pattern[i] );
                    if( users.length > 0 )
                    {
                        PermissionNode userFolder = new PermissionNode( USER_FOLDER_NAME, PermissionNode.USER_FOLDER, 0 );
                        patternNode.add( userFolder );
                        for( int u = 0; u < users.length; u++ )
                        {
                            // Each entry stores the permission flags from the file for its pattern
                            // and name, and the renderer turns them into r/w/x.
                            PermissionNode user = new PermissionNode( users[u], PermissionNode.USER_ENTRY, file.getUserPermission( pattern[i], users[u] ) );
                            userFolder.add( user );
                        }
                    }

                    // Roles follow the same rule: a role folder is added only when the pattern has
                    // role entries.
                    String roles[] = file.getRoleNames( pattern[i] );
                    if( roles.length > 0 )
                    {
                        PermissionNode roleFolder = new PermissionNode( ROLE_FOLDER_NAME, PermissionNode.ROLE_FOLDER, 0 );
                        patternNode.add( roleFolder );
                        for( int u = 0; u < roles.length; u++ )
                        {
                            PermissionNode role = new PermissionNode( roles[u], PermissionNode.ROLE_ENTRY, file.getRolePermission( pattern[i], roles[u] ) );
                            roleFolder.add( role );
                        }
                    }
                }
            }
            setModel( model );
            // getRowCount grows as rows are expanded, so this loop also reaches the newly shown
            // pattern and folder rows and leaves the whole tree open.
            for( int i = 0; i < getRowCount(); i++ )
            {
                expandRow( i );
            }
        }

        /**
         * Generate the report permission handle
         * @return the permission handle filled
         */
        public PermissionUrlObject toPermissionUrlObject()
        {
            // Builds a fresh object on each call by walking the fixed four-level shape, so the
            // result always mirrors the current model.
            PermissionUrlObject permission = new PermissionUrlObject();
            // The root's children are the patterns; each is added even if it has no users or
            // roles.
            PermissionNode root = (PermissionNode)getModel().getRoot();
            for( int i = 0; i < root.getChildCount(); i++ )
            {
                PermissionNode pattern = (PermissionNode)root.getChildAt( i );
                // A node's name comes from toString, which returns the name given to its
                // constructor.
                permission.addReportPattern( pattern.toString() );
                for( int j = 0; j < pattern.getChildCount(); j++ )
                {
                    PermissionNode subGroup = (PermissionNode)pattern.getChildAt( j );
                    for( int u = 0; u < subGroup.getChildCount(); u++ )
                    {
                        PermissionNode entry = (PermissionNode)subGroup.getChildAt( u );
                        // The folder type decides the kind of entry: entries under a role folder
                        // become role permissions, and entries under any other folder become user
                        // permissions.
                        if( subGroup.getType() == PermissionNode.ROLE_FOLDER )
                        {
                            permission.addRolePermission( pattern.toString(), entry.toString(), entry.getPermission() );
                        }
                        else
                        {
                            permission.addUserPermission( pattern.toString(), entry.toString(), entry.getPermission() );
                        }
                    }
                }
            }
            return permission;
        }

        /**
         * Add an pattern
         * @param pattern if <code>null</code> or empty a dialog for input will be presented 
         */
        public void addPattern( String pattern )
        {
            // The root is read from the current model, so patterns are added to whatever
            // loadPermissions last installed.
            PermissionNode root = (PermissionNode)getModel().getRoot();
            // A null or empty argument opens a dialog with a suggested name that no existing
            // pattern uses.
            if( pattern == null || pattern.length() == 0 )
            {
                // The suggestion starts as the plain default text and gets a number only if that
                // text is already taken.
                String selectFor = NEW_PATTERN;
                boolean retry = false;
                int retryNumber = 0;
                // Keeps scanning until a full pass finds no match. With patterns P and P 0, the
                // first pass finds P and tries P 0, the second finds P 0 and tries P 1, and the
                // third pass ends.
                do
                {
                    // Set to true before each pass and back to false on a match, so a match forces
                    // another full scan with the new candidate.
                    retry = true;
                    for( int i = 0; i < root.getChildCount(); i++ )
                    {
                        // The match ignores case, so a pattern that differs from the candidate
                        // only in case also counts as taken.
                        if( ( (PermissionNode)root.getChildAt( i ) ).toString().equalsIgnoreCase( selectFor ) )
                        {
                            selectFor = NEW_PATTERN + " " + ( retryNumber++ );
                            retry = false;
                            break;
                        }
                    }
                }
                while( !retry );
                // The pattern is inserted only when the dialog closes with result 1 and a non-null
                // value; any other close inserts nothing.
                dialog = new InputDialog( messages.getMsg( "Permission.addpattern" ), messages.getMsg( "Permission.specifyPattern" ), selectFor, false,
                                          new WindowPaneListener()
                                          {
                                              private static final long serialVersionUID = 1L;

                                              public void windowPaneClosing( WindowPaneEvent ev )
                                              {
                                                  if( dialog.getResult() == 1 )
                                                  {
                                                      String dlgValue = dialog.getValue();
                                                      if( dlgValue != null )
                                                      {
                                                          insertPattern( dlgValue );
                                                      }
                                                  }
                                              }
                                          } );
            }
            else
            {
                // A non-empty name is inserted directly, without a uniqueness check.
                insertPattern( pattern );
            }
        }

        private void insertPattern( String pattern )
        {
            // The new pattern always goes last among the root's children, so existing pattern
            // order is kept.
            PermissionNode root = (PermissionNode)getModel().getRoot();
            PermissionNode node = new PermissionNode( pattern, PermissionNode.PATTERN, 0 );
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            // Inserting through the model rather than the node lets the tree see the change and
            // show the new row.
            model.insertNodeInto( node, root, root.getChildCount() );
            // The new pattern is selected, so the add-user and add-role buttons can act on it at
            // once.
            setSelectionPath( new TreePath( node.getPath() ) );
            // If the tree sits in a scroll container, it scrolls to the row count times the row
            // height, which brings the appended last row into view.
            Component parent = getParent();
            if( parent instanceof ContainerEx )
            {
                ( (ContainerEx)parent ).setVerticalScroll( new Extent( getRowCount() * getRowHeight() ) );
            }
            // Marks the selected tab's pane as modified, which for the folder tab enables Save.
            setChanged( true );
            updateButtons();
        }

        /**
         * Add a complete user
         * @param name if <code>null</code> a dialog will be fired to enter the name to all else add the user to the current selected pattern
         * @param permission the permission flag suitable for {@link PermissionNode}
         */
        public void addUser( String name, int permission )
        {
            // Only a null name opens the dialog; an empty string is passed on to insertUser as it
            // is.
            if( name == null )
            {
                // The dialog is offered the users not yet used in this tree and starts with the
                // given permission flags.
                dialog = new InputDialog( messages.getMsg( "Permission.adduser" ), messages.getMsg( "Permission.specifyPattern" ), name, permission, getAvailableUsers(),
                                          new WindowPaneListener()
                                          {
                                              private static final long serialVersionUID = 1L;

                                              public void windowPaneClosing( WindowPaneEvent ev )
                                              {
                                                  if( dialog.getResult() == 1 )
                                                  {
                                                      String dlgValue = dialog.getValue();
                                                      if( dlgValue != null )
                                                      {
                                                          insertUser( dlgValue, dialog.getPermissions() );
                                                      }
                                                  }
                                              }
                                          } );
                // The user dialog is configured with setPatternsForbidden(true) before it is used.
                dialog.setPatternsForbidden( true );
            }
            else
            {
                insertUser( name, permission );
            }
        }

        /**
         * Create a sorted list of users available for adding to report. These users do not have entry on the permission file or cofiguration
         * @return the unused users
         */
        public TreeSet<String> getAvailableUsers()
        {
            // Case-insensitive ordering, so names are sorted alphabetically and names that differ
            // only in case count as one entry.
            TreeSet<String> names = new TreeSet<String>( new Comparator<String>()
            {
                public int compare( String o1, String o2 )
                {
                    // A null first argument sorts before everything else and equals another null.
                    if( o1 == null )
                    {
                        if( o2 == null )
                            return 0;
                        return -1;
                    }
                    return o1.compareToIgnoreCase( o2 );
                }
            } );
            // The candidates start from every name in WebUserInfoFactory.AUTHED_USERS.
            names.addAll( WebUserInfoFactory.AUTHED_USERS );
            // The tree is serialized to list existing users, so names under any pattern are
            // excluded, not only those under the selected one.
            PermissionUrlObject permissionsObject = toPermissionUrlObject();
            String[] patterns = permissionsObject.getPatterns();
            for( String pattern : patterns )
            {
                String[] users = permissionsObject.getUserNames( pattern );
                for( String user : users )
                {
                    // Because of the case-insensitive comparator, a user stored as Bob also
                    // removes bob from the candidates.
                    if( names.contains( user ) )
                        names.remove( user );
                }
            }
            return names;
        }

        private void insertUser( String name, int permission )
        {
            // Without a selection, nothing is inserted and the dialog value is discarded.
            TreePath selectionPath = getSelectionPath();
            if( selectionPath != null )
            {
                // Element 1 of the path is always the pattern, since element 0 is the hidden root,
                // so selecting a pattern, a folder or an entry all target that pattern.
                PermissionNode selected = (PermissionNode)selectionPath.getPath()[1];
                if( selected != null )
                {
                    //find user folder and add new entry or create folder with new entry
                    boolean found = false;
                    PermissionNode userFolder = null;
                    // Reuses the pattern's existing user folder so that each pattern keeps at most
                    // one.
                    for( int i = 0; i < selected.getChildCount(); i++ )
                    {
                        PermissionNode child = (PermissionNode)selected.getChildAt( i );
                        if( child.getType() == PermissionNode.USER_FOLDER )
                        {
                            userFolder = child;
                            found = true;
                            break;
                        }
                    }
                    DefaultTreeModel model = (DefaultTreeModel)getModel();
                    // A missing folder is created at the end of the pattern's children; it then
                    // follows any role folder that already exists.
                    if( !found )
                    {
                        // The folder also stores the entry's permission value, but serialization
                        // reads permissions only from the entries.
                        userFolder = new PermissionNode( USER_FOLDER_NAME, PermissionNode.USER_FOLDER, permission );
                        model.insertNodeInto( userFolder, selected, selected.getChildCount() );
                    }
                    // The new entry is appended at the end of the folder; a name that already
                    // exists there is added again rather than merged.
                    PermissionNode user = new PermissionNode( name, PermissionNode.USER_ENTRY, permission );
                    model.insertNodeInto( user, userFolder, userFolder == null ? 0 : userFolder.getChildCount() );
                    // Selecting the new entry makes it the target of the following edit or remove.
                    setSelectionPath( new TreePath( user.getPath() ) );
                    setChanged( true );
                    updateButtons();
                }
            }
        }

        /**
         * Add a complete role
         * @param name if <code>null</code> a dialog will be fired to enter the name to all else add the role to the current selected pattern
         * @param permission the permission flag suitable for {@link PermissionNode}
         */
        public void addRole( String name, int permission )
        {
            if( name == null )
            {
                // Roles are entered without the user list; the role is inserted only when the
                // dialog closes with result 1 and a non-null value.
                dialog = new InputDialog( messages.getMsg( "Permission.addrole" ), messages.getMsg( "Permission.specifyPattern" ), name, permission, false,
                                          new WindowPaneListener()
                                          {
                                              private static final long serialVersionUID = 1L;

                                              public void windowPaneClosing( WindowPaneEvent ev )
                                              {
                                                  if( dialog.getResult() == 1 )
                                                  {
                                                      String dlgValue = dialog.getValue();
                                                      if( dlgValue != null )
                                                      {
                                                          insertRole( dlgValue, dialog.getPermissions() );
                                                      }
                                                  }
                                              }
                                          } );
                dialog.setPatternsForbidden( true );
            }
            else
            {
                insertRole( name, permission );
            }
        }

        /**
         * Works like insertUser but with the role folder and role entry types, so the roles of a
         * pattern always sit in one role folder.
         */
        private void insertRole( String name, int permission )
        {
            TreePath selectionPath = getSelectionPath();
            if( selectionPath != null )
            {
                // Element 1 of the selection path is the pattern, whatever depth the selected node
                // has.
                PermissionNode selected = (PermissionNode)selectionPath.getPath()[1];
                if( selected != null )
                {
                    //find role folder and add new entry or create folder with new entry
                    boolean found = false;
                    PermissionNode roleFolder = null;
                    for( int i = 0; i < selected.getChildCount(); i++ )
                    {
                        PermissionNode child = (PermissionNode)selected.getChildAt( i );
                        if( child.getType() == PermissionNode.ROLE_FOLDER )
                        {
                            roleFolder = child;
                            found = true;
                            break;
                        }
                    }
                    DefaultTreeModel model = (DefaultTreeModel)getModel();
                    if( !found )
                    {
                        // A new role folder is appended after any existing children of the
                        // pattern, which may include a user folder.
                        roleFolder = new PermissionNode( ROLE_FOLDER_NAME, PermissionNode.ROLE_FOLDER, permission );
                        model.insertNodeInto( roleFolder, selected, selected.getChildCount() );
                    }
                    PermissionNode role = new PermissionNode( name, PermissionNode.ROLE_ENTRY, permission );
                    model.insertNodeInto( role, roleFolder, roleFolder == null ? 0 : roleFolder.getChildCount() );
                    setSelectionPath( new TreePath( role.getPath() ) );
                    setChanged( true );
                    updateButtons();
                }
            }
        }

        /**
         * Delete the current selected node
         */
        public void removeSelected()
        {
            // Works on the single selected node, which may be a pattern, a folder or an entry.
            TreePath selectionPath = getSelectionPath();
            // The row is taken before removal so the selection can stay at the same position
            // afterwards.
            int selectedRow = getRowForPath( selectionPath );
            if( selectionPath != null )
            { //remove selected and empty parent
                DefaultTreeModel model = (DefaultTreeModel)getModel();
                // Removing a pattern or a folder through the model also drops all nodes below it.
                PermissionNode lastSelection = (PermissionNode)selectionPath.getLastPathComponent();
                PermissionNode parent = (PermissionNode)lastSelection.getParent();
                model.removeNodeFromParent( lastSelection );
                // When the last entry of a user or role folder goes, the folder goes too, keeping
                // the rule that folders exist only with entries. A pattern left without children
                // stays.
                if( ( parent.getType() == PermissionNode.ROLE_FOLDER || parent.getType() == PermissionNode.USER_FOLDER ) && parent.getChildCount() == 0 )
                {
                    model.removeNodeFromParent( parent );
                }
                // If the old row is now beyond the end, the last row is selected. For example,
                // with rows 0 to 4 and row 4 removed, row 3 is selected.
                if( getRowCount() <= selectedRow )
                    selectedRow = getRowCount() - 1;
                // Setting a new selection fires the selection listener, so the toolbar is
                // refreshed as well as by the explicit call below.
                setSelectionPath( getPathForRow( selectedRow ) );
                setChanged( true );
                updateButtons();
            }
        }

        /*
         * (non-Javadoc)
         * @see nextapp.echo2.app.Component#setEnabled(boolean)
         */
        @Override
        public void setEnabled( boolean enabled )
        {
            // Uses its own disabled style name, separate from the pane style, so the tree can look
            // different when disabled.
            super.setEnabled( enabled );
            if( enabled )
                setStyleName( null );
            else
                setStyleName( "tree.disabled" );
        }
    }

    /**
     * Tree node that records its level in the permission tree and the permission flags of an
     * entry; the name comes from the user object given to the constructor.
     */
    class PermissionNode extends DefaultMutableTreeNode
    {

        private static final long serialVersionUID = 1L;

        /**
         * One of the six level constants below; the renderer, the edit rule and the serializer all
         * decide by this value.
         */
        private int type;

        /**
         * Bit set where 4 is read, 2 is write and 1 is execute, as the renderer shows; root,
         * pattern and folder nodes carry a value that is not serialized.
         */
        private int permission;

        /**
         * The levels nest as ROOT, then PATTERN, then USER_FOLDER or ROLE_FOLDER, then USER_ENTRY
         * or ROLE_ENTRY, the shape that loadPermissions and the insert methods build.
         */
        public static final int ROOT = 0;

        public static final int PATTERN = 1;

        public static final int USER_FOLDER = 2;

        public static final int USER_ENTRY = 3;

        public static final int ROLE_FOLDER = 4;

        public static final int ROLE_ENTRY = 5;

        /**
         * The name becomes the user object, so toString returns it when the tree is serialized and
         * when duplicate patterns are checked.
         */
        public PermissionNode( String name, int type, int permission )
        {
            super( name );
            this.type = type;
            this.permission = permission;
        }

        /**
         * Get the node type
         * @return the type {@link #ROOT},{@link #PATTERN},{@link #USER_FOLDER},{@link #USER_ENTRY},{@link #ROLE_FOLDER},{@link #ROLE_ENTRY}
         */
        public int getType()
        {
            return type;
        }

        /**
         * the combined permission flags of the node
         * @return the permission
         */
        public int getPermission()
        {
            return permission;
        }

        /**
         * Set the permission flags of the node
         * @param permission the permission to set
         */
        public void setPermission( int permission )
        {
            this.permission = permission;
        }
    }
}
