/*
 * Builds a Swing editor for two permission sets: a global set exchanged as XML through
 * importPermissions and exportPermissions, and a folder set read from and written to a location
 * typed into a URL field. Every listener is one LocalBehavior instance. Typing restarts a
 * one-second single-shot timer, and when it fires or the field loses focus, checkUnsavedChanges
 * may ask to save the previously loaded folder before startLoader reads the new one on a daemon
 * thread and hands the result back to the event thread. loadedPath records what is loaded and
 * gates the actions that updateActions enables, while tree edits raise property change events for
 * outside listeners.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.util.IOFunctions;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.gui.swing.PermissionTree;
import com.inet.report.config.gui.swing.PermissionTreeNode;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.ReportFileFilter;
import com.inet.report.permissions.PermissionConfigXml;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Panel to edit the global permissions and the permissions of a single folder.
 */
public class PermissionPanel extends JPanel
{

    private JButton saveButton = new JButton( Localizer.translate( "Permission.save" ) );

    private JButton saveAsButton = new JButton( Localizer.translate( "Permission.saveAs" ) );

    private JToolBar toolBar = new JToolBar();

    /**
     * Tree for the global permissions, shown on tab index 0, which getActiveTree treats as the
     * global tab.
     */
    private PermissionTree globalTree = new PermissionTree( true );

    /**
     * Tree for the folder file; enabled after startLoader reads a set and disabled again when
     * reading fails or the location becomes unreachable.
     */
    PermissionTree folderTree = new PermissionTree( false );

    private JScrollPane globalScroll = new JScrollPane();

    private JScrollPane folderScroll = new JScrollPane();

    /**
     * Single listener object that receives the mouse, action, tree selection, focus, tab change
     * and document events registered in buildLayout, and that also handles the reload timer's
     * tick.
     */
    private LocalBehavior behavior = new LocalBehavior();

    UrlChooserPanel urlPanel = new UrlChooserPanel();

    private PermissionSet permissions = new PermissionSet();

    private JTabbedPane tabs = new JTabbedPane();

    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Raw text of the URL field at the moment the folder tree was last loaded, or null when
     * nothing is loaded; updateActions treats non-null as "folder loaded", and checkUnsavedChanges
     * compares it against the current text.
     */
    String loadedPath = null;

    /**
     * Raised for the duration of checkUnsavedChanges so that startLoader and focusLost do nothing
     * while the confirm dialog is open.
     */
    private boolean ignoreEvents = false;

    private final static String NEW_USER_TEXT = Localizer.translate( "Permission.newuser" );

    private final static String NEW_ROLE_TEXT = Localizer.translate( "Permission.newrole" );

    /**
     * Debounce for typing: each document change restarts it, and because buildLayout turns off
     * repeats it fires once, 1000 ms after the last keystroke.
     */
    private Timer reloadTimer = new Timer( 1000, behavior );

    /**
     * Most recently started loader; a loader thread compares itself with this field and drops its
     * result once a newer one has replaced it.
     */
    Thread loadThread;

    private JPanel bottomPanel = new JPanel();

    private JPanel knowLabels = new JPanel();

    /**
     * Red notice line under the legend, filled by updateNoPermNotice when neither tree defines any
     * permission.
     */
    private JTextArea messageArea = new JTextArea();

    private JLabel visibleLabel;

    private JLabel writeLabel;

    private JLabel executeLabel;

    private Icon visibleIcon = Main.getIcon( "vis_on_16.png" );

    private Icon writeIcon = Main.getIcon( "write_on_16.png" );

    private Icon executeIcon = Main.getIcon( "exe_on_16.png" );

    /**
     * Adds an entry to the active tree and opens the editor on the selection; unlike the other
     * actions it is not disabled at construction.
     */
    private AbstractAction addPatternAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            getActiveTree().addPattern( (String)null );
            getActiveTree().editSelection();
        }
    };

    private AbstractAction addUserAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            // The notice is refreshed after each structural change because it depends on whether
            // either tree still holds any permission or restriction.
            getActiveTree().addPermission( NEW_USER_TEXT, 0 );
            updateNoPermNotice();
        }
    };

    private AbstractAction addRoleAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            getActiveTree().addRestriction( NEW_ROLE_TEXT, 0 );
            updateNoPermNotice();
        }
    };

    private AbstractAction removeAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            getActiveTree().removeSelection();
            updateNoPermNotice();
        }
    };

    private AbstractAction editAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            getActiveTree().editSelection();
        }
    };

    private AbstractAction duplicateAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            getActiveTree().addNewItem();
        }
    };

    private AbstractAction listFoldersAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            // getSelectedUrl only parses the text and checks no connection; the dialog opens only
            // for file URLs, using their path as the starting point.
            URL url = urlPanel.getSelectedUrl();
            if( url != null && url.getProtocol().equalsIgnoreCase( "file" ) )
            {
                File file = new File( url.getPath() );
                if( file != null )
                {
                    openEditor( file );
                }
            }
        }
    };

    /**
     * Constructor.
     */
    public PermissionPanel()
    {
        buildLayout();
    }

    private void buildLayout()
    {
        // Both trees share the mouse listener so a right-click on either opens the same popup
        // menu.
        folderTree.addMouseListener( behavior );
        globalTree.addMouseListener( behavior );
        JPanel globalPanel = new JPanel();
        JPanel folderPanel = new JPanel();
        tabs.addTab( Localizer.translate( "Permission.global" ), globalPanel );
        tabs.addTab( Localizer.translate( "Permission.folder" ), folderPanel );
        // Switching tabs changes the active tree, so the change listener re-runs updateActions.
        tabs.addChangeListener( behavior );

        addPatternAction.putValue( Action.SMALL_ICON, Main.getIcon( "pattern_add_16.gif" ) );
        addPatternAction.putValue( Action.NAME, Localizer.translate( "Permission.addpattern" ) );
        addPatternAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.addpattern" ) );
        addUserAction.putValue( Action.SMALL_ICON, Main.getIcon( "user_add_16.gif" ) );
        addUserAction.putValue( Action.NAME, Localizer.translate( "Permission.adduser" ) );
        addUserAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.adduser" ) );
        addRoleAction.putValue( Action.SMALL_ICON, Main.getIcon( "usergroup_add_16.png" ) );
        addRoleAction.putValue( Action.NAME, Localizer.translate( "Permission.addrole" ) );
        addRoleAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.addrole" ) );
        editAction.putValue( Action.SMALL_ICON, Main.getIcon( "edit_16.gif" ) );
        editAction.putValue( Action.NAME, Localizer.translate( "Permission.edit" ) );
        editAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.edit" ) );
        removeAction.putValue( Action.SMALL_ICON, Main.getIcon( "delete_16.png" ) );
        removeAction.putValue( Action.NAME, Localizer.translate( "Permission.remove" ) );
        removeAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.remove" ) );
        duplicateAction.putValue( Action.SMALL_ICON, Main.getIcon( "duplicate_16.png" ) );
        duplicateAction.putValue( Action.NAME, Localizer.translate( "Permission.duplicate" ) );
        duplicateAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.duplicate" ) );
        listFoldersAction.putValue( Action.SMALL_ICON, Main.getIcon( "search_16.png" ) );
        listFoldersAction.putValue( Action.NAME, Localizer.translate( "Permission.listFolders" ) );
        listFoldersAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.listFolders" ) );
        // Everything except adding a pattern starts disabled; updateActions enables the row
        // actions once a non-root row is selected, and listing folders once a file location is
        // loaded.
        addUserAction.setEnabled( false );
        addRoleAction.setEnabled( false );
        editAction.setEnabled( false );
        removeAction.setEnabled( false );
        duplicateAction.setEnabled( false );
        listFoldersAction.setEnabled( false );
        popupMenu.add( addPatternAction );
        popupMenu.add( addUserAction );
        popupMenu.add( addRoleAction );
        popupMenu.add( editAction );
        popupMenu.add( duplicateAction );
        popupMenu.add( removeAction );

        saveButton.addActionListener( behavior );
        // Stays disabled until an edit leaves the folder tree different from the file at the
        // selected location.
        saveButton.setEnabled( false );
        saveAsButton.addActionListener( behavior );
        // Document changes drive the reload timer; losing focus loads at once through focusLost.
        urlPanel.addTextListener( behavior );
        urlPanel.addFocusListener( behavior );
        urlPanel.setFileFilter( new ReportFileFilter() );

        this.setLayout( new BorderLayout() );
        visibleLabel = new JLabel( visibleIcon );
        writeLabel = new JLabel( writeIcon );
        executeLabel = new JLabel( executeIcon );
        visibleLabel.setText( Localizer.translate( "Permission.visible" ) );
        writeLabel.setText( Localizer.translate( "Permission.write" ) );
        executeLabel.setText( Localizer.translate( "Permission.execute" ) );

        bottomPanel.setLayout( new BorderLayout() );
        bottomPanel.add( knowLabels, BorderLayout.CENTER );
        bottomPanel.add( messageArea, BorderLayout.SOUTH );
        messageArea.setForeground( Color.RED );
        messageArea.setEditable( false );
        messageArea.setOpaque( false );
        messageArea.setLineWrap( true );
        messageArea.setWrapStyleWord( true );
        // A fixed preferred size makes the south area reserve 40 pixels of height whether or not a
        // notice is shown.
        messageArea.setPreferredSize( new Dimension( 130, 40 ) );
        messageArea.setFocusable( false );
        // Gives the notice the panel's font instead of the text area default.
        messageArea.setFont( getFont() );
        knowLabels.setLayout( new BoxLayout( knowLabels, BoxLayout.X_AXIS ) );
        knowLabels.setBorder( new EmptyBorder( 5, 0, 5, 0 ) );
        knowLabels.add( visibleLabel );
        knowLabels.add( Box.createHorizontalStrut( 30 ) );
        knowLabels.add( writeLabel );
        knowLabels.add( Box.createHorizontalStrut( 30 ) );
        knowLabels.add( executeLabel );
        add( toolBar, BorderLayout.NORTH );
        add( tabs, BorderLayout.CENTER );
        add( bottomPanel, BorderLayout.SOUTH );

        globalPanel.setLayout( new GridBagLayout() );
        folderPanel.setLayout( new GridBagLayout() );

        // Weights of 1 in both directions with BOTH fill let the tree scroll pane take all spare
        // space in the tab.
        globalPanel.add( globalScroll, new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        folderPanel.setLayout( new GridBagLayout() );
        folderPanel.add( urlPanel, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0,
                                                           0 ) );
        folderPanel.add( folderScroll, new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // The save button gets the horizontal weight, so together with SOUTHEAST anchoring both
        // buttons sit at the right edge.
        folderPanel.add( saveButton, new GridBagConstraints( 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST,
                                                             GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        folderPanel.add( saveAsButton, new GridBagConstraints( 1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
                                                               GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        toolBar.add( addPatternAction );
        toolBar.add( addUserAction );
        toolBar.add( addRoleAction );
        toolBar.addSeparator();
        toolBar.add( editAction );
        toolBar.add( duplicateAction );
        toolBar.add( removeAction );
        toolBar.addSeparator();
        toolBar.add( listFoldersAction );
        toolBar.setFloatable( false );
        globalScroll.add( globalTree );
        // setViewportView is what makes the tree the scrolled content.
        globalScroll.setViewportView( globalTree );
        globalScroll.setPreferredSize( new Dimension( 100, 100 ) );
        folderScroll.add( folderTree );
        folderScroll.setViewportView( folderTree );
        folderScroll.setPreferredSize( new Dimension( 100, 100 ) );
        globalTree.addTreeSelectionListener( behavior );
        // Tree edits arrive in LocalBehavior.actionPerformed with the tree as event source, which
        // is how folder and global changes are told apart.
        globalTree.setChangeListener( behavior );
        folderTree.addTreeSelectionListener( behavior );
        folderTree.setChangeListener( behavior );
        reloadTimer.setRepeats( false );

    }

    /**
     * Open editor dialog
     *
     * @param file {@link File}
     */
    public void openEditor( File file )
    {

        // The dialog's owner is the enclosing window: a JFrame uses one constructor, and any other
        // window is cast to JDialog for the other.
        Window window = SwingUtilities.getWindowAncestor( PermissionPanel.this );
        FolderSearchDialog dialog;
        if( window instanceof JFrame )
        {
            dialog = new FolderSearchDialog( (JFrame)window, file );
        }
        else
        {
            dialog = new FolderSearchDialog( (JDialog)window, file );
        }
        dialog.setVisible( true );
    }

    /**
     * Import permissions from XML as String
     *
     * @param xmlString Permission xml
     */
    public void importPermissions( String xmlString )
    {
        try
        {
            // If parsing throws, the stack trace is printed and both the stored set and the tree
            // keep their previous contents.
            permissions = PermissionConfigXml.parse( xmlString );
            globalTree.loadPermissions( permissions );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Export permissions from global tree as String
     *
     * @return String
     */
    public String exportPermissions()
    {
        // Rebuilds the set from the tree so the XML includes all unsaved edits, and keeps the
        // field in step with what was exported.
        permissions = globalTree.buildPermissions();
        return PermissionConfigXml.toXmlString( permissions );
    }

    /**
     * Starts a background load of the folder named in the URL field; each call replaces
     * loadThread, which makes any earlier loader discard its result.
     */
    private void startLoader()
    {
        // Returns while checkUnsavedChanges runs, so no load starts under an open dialog.
        if( ignoreEvents )
        {
            return;
        }
        URL url = urlPanel.getSelectedUrl();
        if( url != null )
        {
            // Listing folders needs the folder tab and a file URL; updateActions later
            // re-evaluates this and also requires a loaded folder.
            listFoldersAction.setEnabled( tabs.getSelectedIndex() == 1
                && url.getProtocol().equalsIgnoreCase( "file" ) );
            saveAsButton.setEnabled( true );
        }
        else
        {
            listFoldersAction.setEnabled( false );
            // Without a parsable location nothing can be saved or listed.
            saveButton.setEnabled( false );
            saveAsButton.setEnabled( false );
        }

        loadThread = new Thread( new Runnable()
        {
            public void run()
            {
                // getUrl opens and closes a connection to the location, which is why this runs off
                // the event thread; it yields null when the text does not parse, a non-file URL
                // has no host, or connecting fails.
                URL url = urlPanel.getUrl();
                if( url != null )
                {
                    // Skips reading when the field still names the loaded location: "/reports" and
                    // "/reports/" both become "/reports/" in parseUrl, so they compare equal and
                    // no reload happens.
                    URL old = urlPanel.parseUrl( loadedPath );
                    if( loadedPath == null || old == null || !old.equals( urlPanel.getSelectedUrl() ) )
                    {

                        PermissionSet loaded;
                        try
                        {
                            // A read failure is turned into null, which clears and disables the
                            // folder tree below.
                            loaded = PermissionFiles.read( url );
                        }
                        catch( IOException ex )
                        {
                            loaded = null;
                        }
                        final PermissionSet result = loaded;

                        // Checked on the worker before posting; if another startLoader call has
                        // replaced loadThread meanwhile, this result is silently dropped.
                        if( Thread.currentThread() == loadThread )
                        {
                            SwingUtilities.invokeLater( new Runnable()
                            {
                                public void run()
                                {
                                    if( result != null )
                                    {
                                        // Stores the field text rather than the URL, so
                                        // checkUnsavedChanges later detects any textual change,
                                        // even one that resolves to the same folder.
                                        loadedPath = urlPanel.getText();
                                        folderTree.loadPermissions( result );
                                        folderTree.setEnabled( true );
                                    }
                                    else
                                    {
                                        loadedPath = null;
                                        folderTree.loadPermissions( (PermissionSet)null );
                                        folderTree.setEnabled( false );
                                    }
                                    updateActions();
                                }
                            } );
                        }
                    }
                }
                else if( loadedPath != null && Thread.currentThread() == loadThread )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            loadedPath = null;
                            folderTree.loadPermissions( (PermissionSet)null );
                            folderTree.setEnabled( false );
                            updateActions();
                        }
                    } );
                }
            }
        } );
        // Daemon threads let the application exit while a slow connection is still pending.
        loadThread.setDaemon( true );
        loadThread.setPriority( Thread.NORM_PRIORITY );
        loadThread.start();
    }

    /**
     * save permissions to url
     */
    public void save()
    {
        // Writes to the location currently in the field, not to loadedPath; the save event is
        // fired before writing, so listeners receive it even when the write throws.
        PermissionSet permissions = folderTree.buildPermissions();
        URL url = urlPanel.getSelectedUrl();
        if( url != null )
        {
            try
            {
                firePermissionEvent( "PermissionSaveEvent" );
                PermissionFiles.write( url, permissions );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the folder tree into the chosen directory, converted to a file URL.
     */
    private void saveToFile( File parent )
    {
        PermissionSet permissions = folderTree.buildPermissions();
        if( parent != null )
        {
            try
            {
                firePermissionEvent( "PermissionSaveEvent" );
                PermissionFiles.write( IOFunctions.getFileURL( parent ), permissions );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the folder tree to the given location; checkUnsavedChanges uses it to store edits
     * under the previously loaded path.
     */
    private void saveToUrl( URL url )
    {
        PermissionSet permissions = folderTree.buildPermissions();
        if( url != null )
        {
            try
            {
                firePermissionEvent( "PermissionSaveEvent" );
                PermissionFiles.write( url, permissions );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Set enabled or disabled
     *
     * @param b if enabled true
     */
    @Override
    public void setEnabled( boolean b )
    {
        // super.setEnabled runs first because updateActions and hasDefinedPermissions both read
        // isEnabled().
        super.setEnabled( b );
        updateActions();
        tabs.setEnabled( b );
        folderTree.setEnabled( b );
        globalTree.setEnabled( b );
        urlPanel.setEnabled( b );
        executeLabel.setEnabled( b );
        visibleLabel.setEnabled( b );
        writeLabel.setEnabled( b );
        updateNoPermNotice();
    }

    /**
     * While the panel is disabled it reports true so no notice appears; otherwise it rebuilds both
     * sets and returns true at the first principal with at least one permission or restriction,
     * checking global before folder.
     */
    private boolean hasDefinedPermissions()
    {
        if( isEnabled() )
        {
            PermissionSet globalPermissionSet = globalTree.buildPermissions();
            String[] principals = globalPermissionSet.principals();
            for( int i = 0; i < principals.length; i++ )
            {
                if( globalPermissionSet.permissionsOf( principals[i] ).length > 0
                    || globalPermissionSet.restrictionsOf( principals[i] ).length > 0 )
                {
                    return true;
                }
            }
            PermissionSet folderPermissionSet = folderTree.buildPermissions();
            principals = folderPermissionSet.principals();
            for( int i = 0; i < principals.length; i++ )
            {
                if( folderPermissionSet.permissionsOf( principals[i] ).length > 0
                    || folderPermissionSet.restrictionsOf( principals[i] ).length > 0 )
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void updateNoPermNotice()
    {
        if( !hasDefinedPermissions() )
        {
            String translate = Localizer.translate( "Permission.NoPermDefined" );
            messageArea.setText( translate );
        }
        else
        {
            messageArea.setText( "" );
        }
        // Invalidating the bottom panel lets the layout follow the changed notice text before
        // repainting.
        bottomPanel.invalidate();
        repaint();
    }

    private PermissionTree getActiveTree()
    {
        // Index 0 is the global tab; every other index maps to the folder tree.
        if( tabs.getSelectedIndex() == 0 )
        {
            return globalTree;
        }
        else
        {
            return folderTree;
        }
    }

    private void showPopup( JTree tree, Point p )
    {
        // A right-click on a row selects it first so the popup actions apply to that row; on empty
        // space the current selection is kept.
        int row = tree.getRowForLocation( p.x, p.y );
        if( row >= 0 )
        {
            tree.setSelectionRow( row );
        }
        popupMenu.show( tree, p.x, p.y );
    }

    /**
     * Update all actions
     */
    void updateActions()
    {
        // Without a loaded folder only the global tab offers pattern adding, and listing folders
        // is off.
        boolean urlInput = loadedPath != null;
        TreePath treePath = getActiveTree().getSelectionPath();
        addPatternAction.setEnabled( isEnabled()
            && ( urlInput || tabs.getSelectedIndex() == 0 ) );
        listFoldersAction.setEnabled( isEnabled() && tabs.getSelectedIndex() == 1 && urlInput
            && urlPanel.getSelectedUrl() != null
            && urlPanel.getSelectedUrl().getProtocol().equalsIgnoreCase( "file" ) );
        if( treePath != null )
        {
            PermissionTreeNode node =
                (PermissionTreeNode)treePath.getLastPathComponent();
            // A path count of 1 means the root is selected, which disables every row action.
            boolean notRoot = treePath.getPathCount() > 1;
            // nodes of type 4 and 2 can't be edited or duplicated
            boolean mustCopy = ( node.getType() == 4
                || node.getType() == 2 );
            addRoleAction.setEnabled( notRoot && isEnabled() );
            addUserAction.setEnabled( notRoot && isEnabled() );
            removeAction.setEnabled( notRoot && isEnabled() );
            editAction.setEnabled( notRoot && !mustCopy && isEnabled() );
            duplicateAction.setEnabled( notRoot && !mustCopy && isEnabled() );
        }
        else
        {
            addRoleAction.setEnabled( false );
            addUserAction.setEnabled( false );
            removeAction.setEnabled( false );
            duplicateAction.setEnabled( false );
            editAction.setEnabled( false );
        }
    }

    private void firePermissionEvent( String propertyName )
    {
        // Distinct old and new values make firePropertyChange notify listeners on every call,
        // since it stays silent when old and new are equal.
        firePropertyChange( propertyName, Boolean.FALSE, Boolean.TRUE );
    }

    /**
     * Local behavior and listener
     */
    class LocalBehavior extends MouseAdapter implements ActionListener, TreeSelectionListener, FocusListener,
                                                       ChangeListener, DocumentListener
    {

        /**
         * All sources share this method and are told apart by comparing the event source; each
         * branch is independent.
         */
        public void actionPerformed( ActionEvent e )
        {
            if( e.getSource() == reloadTimer )
            {
                // The timer's load runs only if checkUnsavedChanges lets the old folder be
                // replaced.
                if( checkUnsavedChanges() )
                {
                    startLoader();
                }
            }
            if( e.getSource() == folderTree )
            {
                // Save is offered only when a location is selected and the tree no longer matches
                // the file there.
                boolean b = urlPanel.getSelectedUrl() == null
                    || folderTree.matchesFile( urlPanel.getSelectedUrl() );
                saveButton.setEnabled( !b );
                firePermissionEvent( "PermissionChangeEventFolder" );
            }
            if( e.getSource() == globalTree )
            {
                firePermissionEvent( "PermissionChangeEventGlobal" );
            }
            if( e.getSource() == saveButton )
            {
                save();
                // Re-evaluated after writing, so the button turns off once the file matches the
                // tree.
                saveButton.setEnabled( urlPanel.getSelectedUrl() != null
                    && !folderTree.matchesFile( urlPanel.getSelectedUrl() ) );
            }
            if( e.getSource() == saveAsButton )
            {
                URL url = urlPanel.getSelectedUrl();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter( new ReportFileFilter() );
                if( url != null )
                {
                    File file = new File( url.getPath() );
                    if( file != null )
                    {
                        chooser.setCurrentDirectory( file );
                    }
                }
                chooser.setMultiSelectionEnabled( false );
                chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                if( chooser.showSaveDialog( PermissionPanel.this ) == JFileChooser.APPROVE_OPTION )
                {
                    File parent = chooser.getSelectedFile();
                    // When a file was picked instead of a directory, its parent directory receives
                    // the permissions.
                    if( parent.isFile() )
                    {
                        parent = new File( parent.getParent() );
                    }
                    saveToFile( parent );
                }
            }
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            // Platforms differ in whether the popup trigger comes on press or release, so both
            // handlers check it.
            if( e.isPopupTrigger() )
            {
                showPopup( getActiveTree(), e.getPoint() );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                showPopup( getActiveTree(), e.getPoint() );
            }
        }

        public void valueChanged( TreeSelectionEvent e )
        {
            updateActions();
        }

        public void focusGained( FocusEvent e )
        {
        }

        public void focusLost( FocusEvent e )
        {
            // Stopping the timer prevents a second load from the pending tick after this one.
            reloadTimer.stop();
            if( !ignoreEvents && checkUnsavedChanges() )
            {
                startLoader();
            }
        }

        public void stateChanged( ChangeEvent e )
        {
            updateActions();
        }

        public void changedUpdate( DocumentEvent e )
        {
        }

        public void insertUpdate( DocumentEvent e )
        {
            // restart resets the one-second delay, so a load only follows a pause in typing.
            if( reloadTimer.isRunning() )
            {
                reloadTimer.restart();
            }
            else
            {
                reloadTimer.start();
            }
        }

        public void removeUpdate( DocumentEvent e )
        {
            if( reloadTimer.isRunning() )
            {
                reloadTimer.restart();
            }
            else
            {
                reloadTimer.start();
            }
        }

        /**
         * Returns true when the loader may replace the folder tree. It asks only when a folder is
         * loaded and the field text differs from loadedPath; it passes silently when the tree
         * equals the file re-read from the old location or that read fails, and otherwise asks
         * whether to save.
         */
        private boolean checkUnsavedChanges()
        {
            ignoreEvents = true;
            if( loadedPath != null && !urlPanel.getText().equals( loadedPath ) )
            {
                try
                {
                    if( folderTree.buildPermissions().equals( PermissionFiles.read( urlPanel.parseUrl( loadedPath ) ) ) )
                    {
                        ignoreEvents = false;
                        return true;
                    }
                }
                catch( IOException e )
                {
                    ignoreEvents = false;
                    return true;
                }
                Localizer.translate( "Permission.SaveChanges" );
                String key = Localizer.translate( "Permission.SaveChanges" );
                switch( JOptionPane.showConfirmDialog( PermissionPanel.this, key,
                                                       Localizer.translate( "Logging.log.level.WARN" ),
                                                       JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE ) )
                {
                    case JOptionPane.YES_OPTION:
                        // Yes stores the edits at the old location; if the tree still does not
                        // match that file afterwards, false keeps the edits instead of loading
                        // over them.
                        saveToUrl( urlPanel.parseUrl( loadedPath ) );
                        if( !folderTree.matchesFile( urlPanel.parseUrl( loadedPath ) ) )
                        {
                            ignoreEvents = false;
                            return false;
                        }
                        break;
                    case JOptionPane.NO_OPTION:
                        // No discards the edits and clears loadedPath, so the loader reads the new
                        // location unconditionally.
                        folderTree.loadPermissions( (PermissionSet)null );
                        loadedPath = null;
                        firePermissionEvent( "PermissionSaveEvent" );
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        //reset url
                        EventQueue.invokeLater( new Runnable()
                        {
                            public void run()
                            {
                                // Cancel restores the old text with the text listener removed, so
                                // putting the text back does not restart the reload timer.
                                urlPanel.removeTextListener( LocalBehavior.this );
                                urlPanel.setText( loadedPath );
                                urlPanel.addTextListener( LocalBehavior.this );
                            }
                        } );
                        ignoreEvents = false;
                        return false;
                }
            }
            // Reached with no folder loaded, with unchanged text, or after Yes or No; loading may
            // proceed.
            ignoreEvents = false;
            return true;
        }
    }

}
