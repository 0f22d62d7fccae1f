/*
 * Builds the panel for editing permissions: a toolbar with add-user, add-role, edit and remove
 * buttons above either a single global tree (mode 1) or tabs. The tabs hold the global tree and a
 * folder pane that loads and saves permissions for a URL. loadPermissions fills the global tree
 * from JSON, and getPermissionsJson first saves pending folder edits, then serializes only the
 * global tree. Toolbar actions, tree selections and tab changes all lead to updateButtons, which
 * enables buttons from the selected tree, its selection and the folder URL's validity. tabModel,
 * tabbedPane and folderPane exist only outside mode 1, so the methods that use them branch on mode
 * first.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.echo2.ServerFileChooser;
import com.inet.remote.gui.i18n.Msg;

import echopointng.ButtonEx;
import echopointng.ContainerEx;
import echopointng.LabelEx;
import echopointng.TabbedPane;
import echopointng.tabbedpane.DefaultTabModel;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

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
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * A panel which displays and manages the permission settings.
 */
@SuppressWarnings("serial")
public class PermissionPanel extends Grid implements RefreshCallback
{

    /**
     * Package-visible so EditActionListener can fetch localized texts through the panel.
     */
    final Msg msg;

    private Button addUserButton;

    private Button addRoleButton;

    private Button editButton;

    private Button removeButton;

    private DefaultTabModel tabModel;

    private TabbedPane tabbedPane;

    /**
     * Overwritten by both loadPermissions and getPermissionsJson with the object last read or
     * produced.
     */
    private PermissionUrlObject permissions;

    /**
     * Fixed at construction: 1 builds only the global tree, and any other value builds the tabbed
     * layout.
     */
    private int mode = 0;

    /**
     * Created in every mode; the JSON passed in and out always belongs to this tree.
     */
    private TreeTabPane globalPane;

    /**
     * Null in mode 1, which is why getPermissionsJson and setEnabled check it.
     */
    private FolderPermissionPane folderPane;

    private Label statusLabel;

    /**
     * A panel which displays and manages the permission settings.
     */
    public PermissionPanel( Msg msg, int mode )
    {
        this.mode = mode;
        this.msg = msg;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0, 5 ) );
        setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 95, Extent.PERCENT ) );
        // A single layout object spanning both columns is shared by the toolbar, the tree area,
        // the legend and the status row, so each one fills a full row of the two-column grid.
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );

        Row toolBar = new Row();
        toolBar.setLayoutData( layoutData );
        add( toolBar );
        addUserButton = new Button( EchoSessionUtils.getIcon( "user_add_16.gif" ) );
        addUserButton.setToolTipText( msg.getMsg( "Permission.adduser" ) );
        addUserButton.setDisabledIcon( EchoSessionUtils.getIcon( "user_add_16_disabled.gif" ) );
        toolBar.add( addUserButton );
        addRoleButton = new Button( EchoSessionUtils.getIcon( "usergroup_add_16.gif" ) );
        addRoleButton.setToolTipText( msg.getMsg( "Permission.addrole" ) );
        addRoleButton.setDisabledIcon( EchoSessionUtils.getIcon( "usergroup_add_16_disabled.gif" ) );
        toolBar.add( addRoleButton );
        editButton = new Button( EchoSessionUtils.getIcon( "edit_16.gif" ) );
        editButton.setToolTipText( msg.getMsg( "Permission.edit" ) );
        editButton.setDisabledIcon( EchoSessionUtils.getIcon( "edit_16_disabled.gif" ) );
        toolBar.add( editButton );
        removeButton = new Button( EchoSessionUtils.getIcon( "delete_16.png" ) );
        removeButton.setToolTipText( msg.getMsg( "Permission.remove" ) );
        removeButton.setDisabledIcon( EchoSessionUtils.getIcon( "delete_16_disabled.gif" ) );
        toolBar.add( removeButton );

        globalPane = new TreeTabPane();
        globalPane.setBackground( Color.WHITE );
        // In mode 1 the global pane sits directly in the grid and no tab objects are built.
        if( mode == 1 )
        {
            globalPane.setHeight( new Extent( 200 ) );
            globalPane.setLayoutData( layoutData );
            add( globalPane );
        }
        else
        {
            // Switches to a disabled style while the tabbed pane is disabled.
            tabbedPane = new TabbedPane()
            {

                @Override
                public void setEnabled( boolean newValue )
                {
                    super.setEnabled( newValue );
                    if( newValue )
                    {
                        setStyleName( null );
                    }
                    else
                    {
                        setStyleName( "tabpane.disabled" );
                    }
                }
            };
            // Styles each tab header by whether it is selected.
            tabModel = new DefaultTabModel()
            {

                protected void paintTabComponent( TabbedPane tabbedPane, Component tabComponent, boolean isSelected,
                                                  int tabPlacement )
                {
                    if( isSelected )
                    {
                        tabComponent.setStyleName( "tabbedpane.tab.selected" );
                    }
                    else
                    {
                        tabComponent.setStyleName( "tabbedpane.tab" );
                    }
                }
            };
            ButtonEx label = new ButtonEx( msg.getMsg( "Permission.global" ) );
            tabModel.addTab( label, globalPane );
            folderPane = new FolderPermissionPane();
            folderPane.setBackground( Color.WHITE );
            ButtonEx folderlabel = new ButtonEx( msg.getMsg( "Permission.folder" ) );
            tabModel.addTab( folderlabel, folderPane );

            tabbedPane.setModel( tabModel );
            tabbedPane.setLayoutData( layoutData );
            tabbedPane.setHeight( new Extent( 200 ) );
            // Starting on index 0 makes getSelectedTree return the global tree first.
            tabbedPane.setSelectedIndex( 0 );
            tabbedPane.addPropertyChangeListener( new PropertyChangeListener()
            {

                public void propertyChange( PropertyChangeEvent evt )
                {
                    // Only change events without a property name trigger updateButtons; named
                    // property changes are ignored.
                    if( evt.getPropertyName() == null )
                    {
                        updateButtons();
                    }
                }
            } );
            add( tabbedPane );
        }

        Row legend = new Row();
        legend.setLayoutData( layoutData );
        legend.setCellSpacing( new Extent( 20 ) );
        legend.add( new Label( "r: " + msg.getMsg( "Permission.visible" ) ) );
        legend.add( new Label( "w: " + msg.getMsg( "Permission.write" ) ) );
        legend.add( new Label( "x: " + msg.getMsg( "Permission.execute" ) ) );
        add( legend );
        Row editOpportunities = new Row();
        editOpportunities.setLayoutData( layoutData );
        statusLabel = new Label();
        statusLabel.setForeground( Color.RED );
        editOpportunities.add( statusLabel );
        add( editOpportunities );
        // Listeners are attached before the first updateButtons call. That call disables edit and
        // remove because no tree has a selection yet.
        initListeners();
        updateButtons();
    }

    /**
     * Load the permission tree with the permissions from the given JSON.
     * 
     * @param json the JSON
     */
    public void loadPermissions( String json )
    {
        // Null or empty JSON leaves the tree and the permissions field unchanged, but the status
        // is still refreshed.
        if( json != null && json.length() > 0 )
        {
            PermissionTree tree = globalPane.getTree();
            try
            {
                // If parsing fails, the error is logged and the tree is not reloaded.
                permissions = PermissionJsonUtils.read( json );
                tree.loadPermissions( permissions );
            }
            catch( Exception e )
            {
                AngularApplicationServlet.LOGGER.error( e );
            }
        }
        refresh();
    }

    /**
     * Collects the permissions and saves them as JSON.
     * 
     * @param showDialogOnErrer true if a save error of the folder permissions should be thrown instead of shown in a
     *            dialog
     * @return the permission as JSON
     * @throws IOException if the permission could not be saved
     */
    public String getPermissionsJson( boolean showDialogOnErrer ) throws IOException
    {
        // Pending folder edits are saved first. With true, a save error propagates out of this
        // method before any JSON is produced. folderPane is null in mode 1.
        if( folderPane != null && folderPane.isModified() )
        {
            folderPane.savePermissions( showDialogOnErrer );
        }
        // The JSON reflects only the global tree; folder permissions are written to their URL
        // instead.
        permissions = globalPane.getTree().getPermissions();
        return PermissionJsonUtils.writePermission( permissions );
    }

    /**
     * Reports whether the global tree holds at least one user ID or role ID. Only refresh uses it,
     * to decide whether to show the warning.
     */
    private boolean hasPermissions()
    {
        // a disabled panel is not checked and counts as having permissions
        if( isEnabled() )
        {
            PermissionUrlObject permObject = globalPane.getTree().getPermissions();
            return permObject.getUserIds().length > 0 || permObject.getRoleIds().length > 0;
        }
        return true;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        // Passes the state on to the tab pane, both panes and their trees, then recomputes the
        // buttons and status. refresh depends on the new state because hasPermissions skips its
        // check while disabled.
        super.setEnabled( enabled );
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
        updateButtons();
        refresh();
    }

    private void initListeners()
    {
        addUserButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getSelectedTree();
                if( tree != null )
                {
                    // Adds to whichever tree is currently shown, passing null and 1.
                    tree.addUser( null, 1 );
                }
                updateButtons();
            }
        } );
        addRoleButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getSelectedTree();
                if( tree != null )
                {
                    tree.addRole( null, 1 );
                }
                updateButtons();
            }
        } );
        // Edit runs through EditActionListener, which opens a dialog and applies the result when
        // the dialog closes.
        editButton.addActionListener( new EditActionListener( this ) );
        removeButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                PermissionTree tree = getSelectedTree();
                if( tree != null )
                {
                    // Removes the selected node of the shown tree; with no selection the remove
                    // button is already disabled.
                    tree.removeSelectedNode();
                }
                updateButtons();
            }
        } );
    }

    /**
     * In mode 1 this always returns the global tree. Otherwise it returns the tree of the selected
     * tab, or null if the tab holds neither pane type.
     */
    final PermissionTree getSelectedTree()
    {
        if( mode == 1 )
        {
            return globalPane.getTree();
        }
        PermissionTree tree = null;
        // Safe only outside mode 1, where tabModel and tabbedPane exist.
        Component component = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
        if( component instanceof TreeTabPane )
        {
            tree = ((TreeTabPane)component).getTree();
        }
        else if( component instanceof FolderPermissionPane )
        {
            tree = ((FolderPermissionPane)component).getTree();
        }
        return tree;
    }

    final void updateButtons()
    {
        // Stays true unless the folder tab is selected and its URL has not loaded, so the global
        // tab never blocks the buttons.
        boolean valid = true;
        if( tabModel != null )
        {
            Component component = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
            if( component instanceof FolderPermissionPane )
            {
                FolderPermissionPane folderTab = (FolderPermissionPane)component;
                valid = folderTab.isUrlValid();
                // The folder pane's own save buttons are refreshed whenever the toolbar is.
                folderTab.refreshButtons();
            }
        }
        PermissionTree tree = getSelectedTree();
        addUserButton.setEnabled( tree != null && valid );
        addRoleButton.setEnabled( tree != null && valid );
        // A selected path of length 2 is a direct child of the hidden root. For example, root/a
        // can be removed but not edited, while root/a/b can be both. getSelectionPath is non-null
        // here because the selection count was checked first.
        editButton.setEnabled( tree != null && tree.getSelectionCount() > 0
                               && tree.getSelectionPath().getPath().length != 2 && valid );
        removeButton.setEnabled( tree != null && tree.getSelectionCount() > 0 && valid );
    }

    /**
     * Marks the folder permissions of the selected tab as modified or unmodified.
     * 
     * @param modified if the folder permissions were modified
     */
    final void saveGlobalOrFolder( boolean modified )
    {
        // Global-tab edits are not flagged here, because they leave the panel through
        // getPermissionsJson instead.
        if( mode == 1 )
        {
            return;
        }
        Component component = tabModel.getTabContentAt( tabbedPane.getSelectedIndex() );
        if( component instanceof FolderPermissionPane )
        {
            ((FolderPermissionPane)component).setModified( modified );
        }
    }

    @Override
    public void refresh()
    {
        // In mode 1 the status label is never changed.
        if( mode == 1 )
        {
            return;
        }
        if( hasPermissions() )
        {
            // A newline replaces the warning text.
            statusLabel.setText( "\n" );
        }
        else
        {
            String noPermissions = msg.getMsg( "Permission.NoPermDefined" );
            statusLabel.setText( noPermissions );
        }

    }

    /**
     * A scrollable tab pane that owns one PermissionTree with a hidden root. Every selection
     * change in that tree updates the panel's buttons.
     */
    private class TreeTabPane extends ContainerEx
    {

        private PermissionTree tree;

        public TreeTabPane()
        {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );
            tree = new PermissionTree( msg, PermissionPanel.this );
            tree.setRootVisible( false );
            tree.addTreeSelectionListener( new TreeSelectionListener()
            {

                public void valueChanged( TreeSelectionEvent arg0 )
                {
                    updateButtons();
                }
            } );
            add( tree );
        }

        public PermissionTree getTree()
        {
            return tree;
        }

        @Override
        public void setEnabled( boolean enabled )
        {
            super.setEnabled( enabled );
            if( enabled )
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
     * The folder tab. It holds a URL field with open, load, save and save-as buttons above a
     * PermissionTree. Its state is the modified flag, the URL-valid flag and the current URL:
     * loadUrl sets all three, and savePermissions needs a valid URL and the modified flag before
     * it writes anything.
     */
    private class FolderPermissionPane extends ContainerEx
    {

        private PermissionTree folderTree;

        private TextField urlField;

        /**
         * Set only through setModified, which edits reach via saveGlobalOrFolder. Cleared by a
         * successful load or save.
         */
        private boolean modified = false;

        /**
         * False until a URL loads. While false, the toolbar's add buttons are disabled and
         * savePermissions writes nothing.
         */
        private boolean urlValid = false;

        /**
         * The target of Save. It is set on every load attempt, so it becomes null after text that
         * cannot be parsed.
         */
        private URL currentUrl = null;

        private Button saveButton;

        private Button saveAsButton;

        public FolderPermissionPane()
        {
            setWidth( new Extent( 100, Extent.PERCENT ) );
            setHeight( new Extent( 100, Extent.PERCENT ) );
            setScrollBarPolicy( 4 );
            // Six columns hold the label, field, open button, load, save and save-as buttons in
            // one row. The tree below spans all six through layoutData.
            Grid grid = new Grid( 6 );
            add( grid );
            grid.setInsets( new Insets( 5, 5 ) );
            grid.setColumnWidth( 0, new Extent( 5, Extent.PERCENT ) );
            grid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            grid.setColumnWidth( 2, new Extent( 5, Extent.PERCENT ) );

            GridLayoutData layoutData = new GridLayoutData();
            layoutData.setColumnSpan( 6 );
            LabelEx lblUrl = new LabelEx( msg.getMsg( "Permission.Url" ) );
            grid.add( lblUrl );
            urlField = new TextField();
            urlField.setWidth( new Extent( 100, Extent.PERCENT ) );
            grid.add( urlField );
            Button btnOpen = new Button( EchoSessionUtils.getIcon( "folder_open_16.png" ) );
            grid.add( btnOpen );
            btnOpen.addActionListener( new ActionListener()
            {

                private ServerFileChooser chooser;

                public void actionPerformed( ActionEvent arg0 )
                {
                    // The browser starts at the typed path if it is an existing directory,
                    // otherwise at ".".
                    String directory;
                    String urlText = urlField.getText();
                    File oldDir = new File( urlText );
                    if( oldDir.exists() && oldDir.isDirectory() )
                    {
                        directory = oldDir.getAbsolutePath();
                    }
                    else
                    {
                        directory = ".";
                    }
                    try
                    {
                        // The closing listener checks chooser for null because the field is
                        // assigned only when this constructor returns.
                        chooser = new ServerFileChooser( 1, directory,
                                                         new WindowPaneListener()
                                                         {

                                                             public void windowPaneClosing( WindowPaneEvent e )
                                                             {
                                                                 if( chooser != null
                                                                     && chooser.getResult() == 1 )
                                                                 {
                                                                     File dir = chooser.getSelectedFile();
                                                                     // Only a directory is accepted. It is written into
                                                                     // the field and loaded at once, without the
                                                                     // unsaved-changes prompt that the load button shows.
                                                                     if( dir != null && dir.isDirectory() )
                                                                     {
                                                                         urlField.setText( dir.getAbsolutePath() );
                                                                         loadUrl( urlField.getText() );
                                                                     }
                                                                 }
                                                             }
                                                         } );
                    }
                    catch( RuntimeException e )
                    {
                        new MessageDialog( "Access Error", "ServerFileChooser could not be opened: " + e.getMessage(),
                                           2 );
                    }
                }
            } );
            Button btnLoadUrl = new Button( msg.getMsg( "Permission.load" ) );
            GridLayoutData layoutRight = new GridLayoutData();
            layoutRight.setAlignment( Alignment.ALIGN_RIGHT );
            btnLoadUrl.setLayoutData( layoutRight );
            grid.add( btnLoadUrl );
            // Shared by the load button and by pressing Enter in the URL field.
            ActionListener listener = new ActionListener()
            {

                private ConfirmationDialog dialog;

                public void actionPerformed( ActionEvent arg0 )
                {
                    // With unsaved edits the user is first asked whether to save them.
                    if( modified )
                    {
                        dialog = new ConfirmationDialog( msg.getMsg( "Permission.save" ),
                                                         msg.getMsg( "Permission.SaveChanges" ), 2,
                                                         new WindowPaneListener()
                                                         {

                                                             public void windowPaneClosing( WindowPaneEvent arg0 )
                                                             {
                                                                 // The URL is loaded after the dialog closes unless
                                                                 // saving fails, so declining throws away the edits.
                                                                 if( dialog.getResult() == 1 )
                                                                 {
                                                                     try
                                                                     {
                                                                         // Passing true makes a save failure throw here
                                                                         // instead of showing its own dialog, so the failure
                                                                         // can cancel the load.
                                                                         savePermissions( true );
                                                                     }
                                                                     catch( IOException e )
                                                                     {
                                                                         new MessageDialog( msg.getMsg( "Permission.save" ), e.getMessage(), 2 );
                                                                         return;
                                                                     }
                                                                 }
                                                                 loadUrl( urlField.getText() );
                                                             }
                                                         } );
                    }
                    else
                    {
                        loadUrl( urlField.getText() );
                    }
                }
            };
            btnLoadUrl.addActionListener( listener );
            urlField.addActionListener( listener );
            saveButton = new Button( msg.getMsg( "Permission.save" ) );
            saveButton.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    try
                    {
                        // With false, savePermissions shows any error itself, so nothing is left
                        // to handle here.
                        savePermissions( false );
                    }
                    catch( IOException e1 )
                    {
                        // errors are already shown in a dialog by savePermissions
                    }
                }
            } );
            grid.add( saveButton );
            saveAsButton = new Button( msg.getMsg( "Permission.saveAs" ) );
            saveAsButton.setLineWrap( false );
            saveAsButton.addActionListener( new ActionListener()
            {

                private InputDialog inputDialog;

                public void actionPerformed( ActionEvent arg0 )
                {
                    inputDialog = new InputDialog( msg.getMsg( "Permission.saveAs" ),
                                                   msg.getMsg( "Permission.urlInvalid" ), false,
                                                   new WindowPaneListener()
                                                   {

                                                       public void windowPaneClosing( WindowPaneEvent e )
                                                       {
                                                           if( inputDialog.getResult() == 1 )
                                                           {
                                                               // The dialog's value is read as a Map.Entry whose
                                                               // value holds the typed text. That text is parsed
                                                               // the same way as the URL field.
                                                               URL url = PathUrlPanel.parseUrl( (String)((Map.Entry)inputDialog.getValue()).getValue() );
                                                               if( url != null )
                                                               {
                                                                   // The pane is disabled during the write and
                                                                   // re-enabled even after a failure. Save As changes
                                                                   // neither currentUrl nor the modified flag.
                                                                   setEnabled( false );
                                                                   try
                                                                   {
                                                                       FilePermissions.setPermission( url,
                                                                                                      folderTree.getPermissions() );
                                                                   }
                                                                   catch( IOException e1 )
                                                                   {
                                                                       new MessageDialog( msg.getMsg( "Permission.save" ),
                                                                                          e1.getMessage(),
                                                                                          2 );
                                                                   }
                                                                   setEnabled( true );
                                                                   updateButtons();
                                                               }
                                                               else
                                                               {
                                                                   new MessageDialog( msg.getMsg( "Permission.save" ),
                                                                                      msg.getMsg( "Permission.urlInvalid" ),
                                                                                      2 );
                                                               }
                                                           }

                                                       }
                                                   }, false );
                }
            } );
            grid.add( saveAsButton );
            folderTree = new PermissionTree( msg, PermissionPanel.this );
            folderTree.setRootVisible( false );
            folderTree.setHeight( new Extent( 80, Extent.PERCENT ) );
            folderTree.setLayoutData( layoutData );
            folderTree.addTreeSelectionListener( new TreeSelectionListener()
            {

                public void valueChanged( TreeSelectionEvent arg0 )
                {
                    updateButtons();
                }
            } );
            grid.add( folderTree );
        }

        /**
         * Loads the permissions of the given path into the folder tree.
         * 
         * @param pathToLoad the path to load
         */
        private void loadUrl( String pathToLoad )
        {
            // Clearing the selection leaves the toolbar's edit and remove buttons disabled once
            // updateButtons runs.
            setEnabled( false );
            getTree().getSelectionModel().clearSelection();
            URL url = PathUrlPanel.parseUrl( pathToLoad );
            if( url != null )
            {
                // Set false before reading, so it becomes true only after the tree has loaded the
                // permissions.
                urlValid = false;
                PermissionUrlObject perms = FilePermissions.getPermission( url );
                getTree().loadPermissions( perms );
                urlValid = true;
                modified = false;
            }
            else
            {
                urlValid = false;
            }
            // Assigned even when null, so a failed load also removes the Save target.
            currentUrl = url;
            if( !urlValid )
            {
                // Invalid input empties the tree and shows a message.
                getTree().loadPermissions( null );
                new MessageDialog( msg.getMsg( "Permission.load" ), msg.getMsg( "Permission.urlInvalid" ),
                                   2 );
            }
            setEnabled( true );
            updateButtons();
        }

        /**
         * Save the loaded folder permission.
         * 
         * @param showDialogOnErrer true if a save error should be thrown instead of shown in a dialog
         * @throws IOException if the permission could not be saved
         */
        private void savePermissions( boolean showDialogOnErrer ) throws IOException
        {
            // Writes only when a URL is set and valid and the modified flag is on; otherwise it
            // just re-enables the pane. On an error with true it re-enables, refreshes the buttons
            // and rethrows; with false it shows the error and keeps the modified flag.
            setEnabled( false );
            if( currentUrl != null && isUrlValid() )
            {
                if( modified )
                {
                    try
                    {
                        FilePermissions.setPermission( currentUrl, folderTree.getPermissions() );
                        modified = false;
                        urlValid = true;
                    }
                    catch( IOException e )
                    {
                        if( showDialogOnErrer )
                        {
                            setEnabled( true );
                            updateButtons();
                            throw e;
                        }
                        new MessageDialog( msg.getMsg( "Permission.save" ), e.getMessage(), 2 );
                    }
                }
            }
            setEnabled( true );
            updateButtons();
        }

        public void refreshButtons()
        {
            // Save is enabled only while there are unsaved edits and a current URL.
            saveButton.setEnabled( !modified ? false : currentUrl != null );
            // Save As is enabled while the tree's root has at least one child.
            saveAsButton.setEnabled( folderTree.getModel().getChildCount( folderTree.getModel().getRoot() ) > 0 );
        }

        public boolean isUrlValid()
        {
            return urlValid;
        }

        public PermissionTree getTree()
        {
            return folderTree;
        }

        public boolean isModified()
        {
            return modified;
        }

        public void setModified( boolean modified )
        {
            this.modified = modified;
        }

        @Override
        public void setEnabled( boolean enabled )
        {
            super.setEnabled( enabled );
            if( enabled )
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
