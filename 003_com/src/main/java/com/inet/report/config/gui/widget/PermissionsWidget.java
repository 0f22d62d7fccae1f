/*
 * Builds a panel for editing report permissions in two trees: a global tree exchanged as an XML
 * string through setValue and getValue, and a folder tree for the permission file named by the URL
 * field. Each edit of the URL field restarts a one-second single-shot timer. When the timer fires
 * or the field loses focus, the listener first offers to save unsaved folder edits, then starts a
 * background thread that loads the new file and hands the result to the event thread. The fields
 * loadedPath and ignoreChanges tie these steps together, and updateActionStates keeps the toolbar
 * and popup actions in line with the tab, the tree selection and the enabled state.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.util.IOFunctions;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.gui.swing.PermissionTree2;
import com.inet.report.config.gui.swing.PermissionTreeNode;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.PermissionFileFilter;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;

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
 * A form for gui editing the permissions of a report path
 */
public class PermissionsWidget extends JPanel {

    /**
     * Writes the folder tree back to the URL in the field; enabled only while the tree differs
     * from that file, and disabled while a save is running.
     */
    private JButton saveButton;

    /**
     * Lets the user pick a folder and saves the folder tree there; enabled once the URL field
     * yields a URL.
     */
    private JButton saveAsButton;

    private JToolBar toolBar = new JToolBar();

    /**
     * Edits the global permissions exchanged through setValue and getValue; shown on tab index 0.
     */
    private PermissionTree2 globalTree = new PermissionTree2(true);

    /**
     * Edits the permissions of the file at the URL field; shown on tab index 1 and disabled while
     * no file is loaded.
     */
    PermissionTree2 folderTree = new PermissionTree2(false);

    private JScrollPane globalScroll = new JScrollPane();

    private JScrollPane folderScroll = new JScrollPane();

    /**
     * One listener object handles mouse, action, focus, tab, document and tree selection events
     * for the whole widget, telling sources apart by comparing them.
     */
    private PermissionListener listener = new PermissionListener();

    /**
     * Holds the path of the folder permission file; its text drives both loading and saving.
     */
    UrlPathPanel urlField = new UrlPathPanel();

    /**
     * Last parsed or exported global permissions; setValue replaces it and getValue refreshes it
     * from the tree.
     */
    private PermissionUrlObject permissionObject = new PermissionUrlObject();

    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Shared by both trees; its actions always act on the tree of the selected tab.
     */
    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Text of the URL field for the file currently shown in folderTree, or null when nothing is
     * loaded; written on the event thread and read by the load thread to skip reloading the same
     * file.
     */
    String loadedPath = null;

    /**
     * Set while confirmSaveChanges runs, so focus loss or a load triggered during its dialog does
     * nothing.
     */
    private boolean ignoreChanges = false;

    private static final String NEW_USER = Messages.getMsg( "Permission.newuser" );

    private static final String NEW_ROLE = Messages.getMsg( "Permission.newrole" );

    /**
     * Debounce timer for the URL field; each edit restarts it, so loading starts one second after
     * the last change.
     */
    private Timer saveTimer = new Timer( 1000, listener );

    /**
     * Most recently started load thread; older threads compare themselves with it and drop their
     * result.
     */
    Thread loadThread;

    private JPanel bottomPanel = new JPanel();

    private JPanel legendPanel = new JPanel();

    /**
     * Shows a red warning when no user or role is defined in either tree.
     */
    private JTextArea messageArea = new JTextArea();

    private JLabel legendLabel;

    private JLabel visibleLabel;

    private JLabel writeLabel;

    private JLabel executeLabel;

    private Icon visibleIcon = Main.getIcon( "vis_on_16.png" );

    private Icon writeIcon = Main.getIcon( "write_on_16.png" );

    private Icon executeIcon = Main.getIcon( "exe_on_16.png" );

    /**
     * Property names passed to firePropertyChange; listeners registered for them learn about saves
     * and about edits of the folder or global tree.
     */
    private static final String EVENT_SAVE = "PermissionSaveEvent";

    private static final String EVENT_GLOBAL = "PermissionChangeEventGlobal";

    private static final String EVENT_FOLDER = "PermissionChangeEventFolder";

    /**
     * Standard constructor
     */
    public PermissionsWidget() {
        // The buttons are created here, after the field initializers, and buildUi must run
        // afterwards because it registers listeners on them.
        saveButton = new JButton( Messages.getMsg( "Permission.save" ) );
        saveAsButton = new JButton( Messages.getMsg( "Permission.saveAs" ) );
        buildUi();
    }

    /**
     * Wires every component to the shared listener and builds the toolbar, popup, tabs and legend,
     * leaving every action except addPattern disabled until updateActionStates runs.
     */
    private void buildUi() {
        folderTree.addMouseListener( listener );
        globalTree.addMouseListener( listener );
        JPanel globalPanel = new JPanel();
        JPanel folderPanel = new JPanel();

        // Tab order fixes the indexes that activeTree and updateActionStates rely on: 0 for
        // global, 1 for folder.
        tabbedPane.addTab( Messages.getMsg( "Permission.global" ), globalPanel );
        tabbedPane.addTab( Messages.getMsg( "Permission.folder" ), folderPanel );
        tabbedPane.addChangeListener( listener );

        addPatternAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "pattern_add_16.gif" ) );
        addPatternAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.addpattern" ) );
        addPatternAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.addpattern" ) );

        addUserAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "user_add_16.gif" ) );
        addUserAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.adduser" ) );
        addUserAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.adduser" ) );

        addRoleAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "usergroup_add_16.png" ) );
        addRoleAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.addrole" ) );
        addRoleAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.addrole" ) );

        editAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "edit_16.gif" ) );
        editAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.edit" ) );
        editAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.edit" ) );

        removeAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "delete_16.png" ) );
        removeAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.remove" ) );
        removeAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.remove" ) );

        duplicateAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "duplicate_16.png" ) );
        duplicateAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.duplicate" ) );
        duplicateAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.duplicate" ) );

        listFoldersAction.putValue( AbstractAction.SMALL_ICON, Main.getIcon( "search_16.png" ) );
        listFoldersAction.putValue( AbstractAction.NAME, Messages.getMsg( "Permission.listFolders" ) );
        listFoldersAction.putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getMsg( "Permission.listFolders" ) );

        // Nothing is selected or loaded yet, so these start disabled and updateActionStates
        // enables them later.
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

        saveButton.addActionListener( listener );
        // Nothing is loaded yet, so there is nothing unsaved to write.
        saveButton.setEnabled( false );
        saveAsButton.addActionListener( listener );
        // Text edits feed the debounce timer, and focus loss triggers an immediate load check.
        urlField.addDocumentListener( listener );
        urlField.addFocusListener( listener );
        urlField.setFileFilter( new PermissionFileFilter() );

        setLayout( new BorderLayout() );

        legendLabel = new JLabel();
        visibleLabel = new JLabel( visibleIcon );
        writeLabel = new JLabel( writeIcon );
        executeLabel = new JLabel( executeIcon );

        legendLabel.setText( Messages.getMsg( "Permission.legend" ) );
        visibleLabel.setText( Messages.getMsg( "Permission.visible" ) );
        writeLabel.setText( Messages.getMsg( "Permission.write" ) );
        executeLabel.setText( Messages.getMsg( "Permission.execute" ) );

        bottomPanel.setLayout( new BorderLayout() );
        bottomPanel.add( legendPanel, BorderLayout.CENTER );
        bottomPanel.add( messageArea, BorderLayout.SOUTH );

        messageArea.setForeground( Color.RED );
        messageArea.setEditable( false );
        messageArea.setOpaque( false );
        messageArea.setLineWrap( true );
        messageArea.setWrapStyleWord( true );
        // A fixed preferred size reserves room for the message even while it is empty, so the
        // layout does not shift when a warning appears.
        messageArea.setPreferredSize( new Dimension( 130, 40 ) );
        messageArea.setFocusable( false );
        messageArea.setFont( getFont() );

        legendPanel.setLayout( new BoxLayout( legendPanel, BoxLayout.X_AXIS ) );
        legendPanel.setBorder( new EmptyBorder( 5, 0, 5, 0 ) );
        legendPanel.add( legendLabel );
        legendPanel.add( Box.createHorizontalStrut( 30 ) );
        legendPanel.add( visibleLabel );
        legendPanel.add( Box.createHorizontalStrut( 30 ) );
        legendPanel.add( writeLabel );
        legendPanel.add( Box.createHorizontalStrut( 30 ) );
        legendPanel.add( executeLabel );

        add( toolBar, BorderLayout.NORTH );
        add( tabbedPane, BorderLayout.CENTER );
        add( bottomPanel, BorderLayout.SOUTH );

        globalPanel.setLayout( new GridBagLayout() );
        folderPanel.setLayout( new GridBagLayout() );

        globalPanel.add( globalScroll, new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0,
                                                               0 ) );

        folderPanel.setLayout( new GridBagLayout() );
        folderPanel.add( urlField, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0,
                                                           0 ) );
        folderPanel.add( folderScroll, new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0,
                                                               0 ) );
        // Both buttons share grid row 4 below the tree; the save button takes the spare width and
        // is anchored right, so the two sit together at the right edge.
        folderPanel.add( saveButton, new GridBagConstraints( 0, 4, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
                                                             GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        folderPanel.add( saveAsButton, new GridBagConstraints( 1, 4, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST,
                                                               GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0,
                                                               0 ) );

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
        globalScroll.setViewportView( globalTree );
        globalScroll.setPreferredSize( new Dimension( 100, 100 ) );
        folderScroll.add( folderTree );
        folderScroll.setViewportView( folderTree );
        folderScroll.setPreferredSize( new Dimension( 100, 100 ) );

        // Selection changes refresh the actions; edits reported through setChangeListener reach
        // actionPerformed, which compares the source with each tree.
        globalTree.addTreeSelectionListener( listener );
        globalTree.setChangeListener( listener );
        folderTree.addTreeSelectionListener( listener );
        folderTree.setChangeListener( listener );

        // Single-shot, so one timer event fires per pause in typing.
        saveTimer.setRepeats( false );
    }

    /**
     * Shows a folder selection dialog for the given file and puts the chosen path into the url field.
     * 
     * @param file file to start the selection from
     */
    public void importFile( File file ) {
        FolderSelectDialog selectDialog;
        // The dialog needs its owning frame or dialog, so the constructor is chosen by the type of
        // the window holding this panel.
        Window window = SwingUtilities.getWindowAncestor( this );
        if( window instanceof JFrame ) {
            selectDialog = new FolderSelectDialog( (JFrame)window, file );
        } else {
            selectDialog = new FolderSelectDialog( (JDialog)window, file );
        }
        selectDialog.setVisible( true );
        // The root path read from the dialog after setVisible returns replaces the URL field text.
        urlField.setText( selectDialog.getRootPath() );

    }

    /**
     * Read permission xml from string into widget
     * 
     * @param value the xml string
     */
    public void setValue( String value ) {
        try {
            // If parsing or loading throws, the trace is printed and the method returns normally.
            permissionObject = ReportPermissionsXml.fromXmlString( value );
            globalTree.loadPermissions( permissionObject );
        } catch( Exception exc ) {
            exc.printStackTrace();
        }
    }

    /**
     * Write widget into permission xml
     * 
     * @return xml string representing all edited permissions
     */
    public String getValue() {
        // Reads the edited tree back first, so the XML reflects the current edits rather than the
        // last setValue.
        this.permissionObject = globalTree.toUrlObject();
        return ReportPermissionsXml.toXmlString( permissionObject );
    }

    /**
     * Refreshes button states from the current URL, then resolves and loads the file off the event
     * thread and hands the tree update back to the event thread.
     */
    private void startLoadThread() {
        // Skipped while confirmSaveChanges has its dialog open.
        if( ignoreChanges ) {
            return;
        }
        URL targetUrl = urlField.getURL();
        if( targetUrl != null ) {
            // Listing folders is offered only on the folder tab and only for a local file URL.
            listFoldersAction
                    .setEnabled( tabbedPane.getSelectedIndex() == 1 && targetUrl.getProtocol().equalsIgnoreCase( "file" ) );
            saveAsButton.setEnabled( true );
        } else {
            listFoldersAction.setEnabled( false );
            saveButton.setEnabled( false );
            saveAsButton.setEnabled( false );
        }
        // Captured now on the event thread, so loadedPath records the text that started this load
        // even if the field changes meanwhile.
        final String requestedPath = urlField.getText();
        loadThread = new Thread( new Runnable() {
            public void run() {
                // A null verified URL means the text does not resolve to a usable location; that
                // case clears the tree in the branch below.
                final URL u = urlField.getVerifiedURL();
                if( u != null ) {
                    URL u2 = urlField.getURL( loadedPath );
                    // Reloads unless the text resolves to the same URL as the file already shown;
                    // retyping the loaded path gives equal URLs and nothing is reloaded, while a
                    // different path triggers a load.
                    if( loadedPath == null || u2 == null || !u2.equals( urlField.getURL() ) ) {
                        PermissionUrlObject object = null;
                        try {
                            object = PermissionFiles.load( u );
                        } catch( IOException e ) {
                            // A read failure is treated like a missing file: the tree is cleared
                            // and disabled below.
                            object = null;
                        }
                        final PermissionUrlObject object1 = object;
                        // only the most recently started load thread may update the tree
                        if( Thread.currentThread() == loadThread ) {
                            // Swing components and loadedPath are only changed on the event
                            // thread.
                            SwingUtilities.invokeLater( new Runnable() {
                                final PermissionUrlObject loadedPermissions = object1;

                                public void run() {
                                    if( loadedPermissions != null ) {
                                        loadedPath = requestedPath;
                                        folderTree.loadPermissions( loadedPermissions );
                                        folderTree.setEnabled( true );
                                    } else {
                                        loadedPath = null;
                                        folderTree.loadPermissions( (PermissionUrlObject)null );
                                        folderTree.setEnabled( false );
                                    }
                                    updateActionStates();

                                }
                            } );
                        }
                    }
                } else if( loadedPath != null && Thread.currentThread() == loadThread ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            loadedPath = null;
                            folderTree.loadPermissions( (PermissionUrlObject)null );
                            folderTree.setEnabled( false );
                            updateActionStates();
                        }
                    } );
                }
            }
        } );
        // Daemon, so a pending load never keeps the JVM running.
        loadThread.setDaemon( true );
        loadThread.setPriority( Thread.NORM_PRIORITY );
        loadThread.start();
    }

    /**
     * Save currently edited permissions into the url specified in urlField
     */
    public void save() {
        // The snapshot is taken before the URL check; with no URL the method returns without
        // writing or reporting anything.
        PermissionUrlObject urlObject = folderTree.toUrlObject();
        URL saveUrl = urlField.getURL();
        if( saveUrl != null ) {
            try {
                // The save event fires after the write, so listeners are only notified when
                // writing succeeds.
                PermissionFiles.save( saveUrl, urlObject );
                firePermissionEvent( EVENT_SAVE );
            } catch( IOException exc ) {
                exc.printStackTrace();
                // The button was disabled before the call, so it is re-enabled to allow a retry
                // after the error.
                saveButton.setEnabled( true );
                JOptionPane.showMessageDialog( this, exc.toString(), Messages.getMsg( "Permission.save" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * Writes to the folder picked in Save As; unlike save, it leaves the save button state
     * unchanged.
     */
    private void saveToFolder( File folder ) {
        PermissionUrlObject urlObject = folderTree.toUrlObject();
        if( folder != null ) {
            try {
                PermissionFiles.save( IOFunctions.getFileURL( folder ), urlObject );
                firePermissionEvent( EVENT_SAVE );
            } catch( IOException exc ) {
                exc.printStackTrace();
                JOptionPane.showMessageDialog( this, exc.toString(), Messages.getMsg( "Permission.save" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * Used by confirmSaveChanges to write the tree to the previously loaded path, not the one now
     * typed.
     */
    private void saveToUrl( URL url ) {
        PermissionUrlObject urlObject = folderTree.toUrlObject();
        if( url != null ) {
            try {
                PermissionFiles.save( url, urlObject );
                firePermissionEvent( EVENT_SAVE );
            } catch( IOException exc ) {
                exc.printStackTrace();
                JOptionPane.showMessageDialog( this, exc.toString(), Messages.getMsg( "Permission.save" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        tabbedPane.setEnabled( enabled );
        folderTree.setEnabled( enabled );
        globalTree.setEnabled( enabled );
        urlField.setEnabled( enabled );

        executeLabel.setEnabled( enabled );
        visibleLabel.setEnabled( enabled );
        writeLabel.setEnabled( enabled );
        legendLabel.setEnabled( enabled );
        // Clearing both selections when disabling leaves no node for the edit actions to act on.
        if( !enabled ) {
            folderTree.setSelectionRow( -1 );
            globalTree.setSelectionRow( -1 );
        }
        // Both the message and the actions depend on isEnabled, so they are refreshed after the
        // flag changes.
        updateMessage();
        updateActionStates();
    }

    /**
     * Returns true as soon as any pattern in either tree has at least one user or role; a disabled
     * widget also counts as true, so no warning is shown. Example: global patterns with no users
     * plus one folder pattern holding a role gives true.
     */
    private boolean hasAnyPermissions() {
        if( isEnabled() ) {
            PermissionUrlObject globalPermissions = globalTree.toUrlObject();
            String[] patterns = globalPermissions.getPatterns();
            for( int i = 0; i < patterns.length; i++ ) {
                if( globalPermissions.getUserNames( patterns[i] ).length > 0
                    || globalPermissions.getRoleNames( patterns[i] ).length > 0 ) {
                    return true;
                }
            }
            PermissionUrlObject folderPermissions = folderTree.toUrlObject();
            patterns = folderPermissions.getPatterns();
            for( int i = 0; i < patterns.length; i++ ) {
                if( folderPermissions.getUserNames( patterns[i] ).length > 0
                    || folderPermissions.getRoleNames( patterns[i] ).length > 0 ) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void updateMessage() {
        if( hasAnyPermissions() ) {
            messageArea.setText( "" );
        } else {
            String message =  Messages.getMsg( "Permission.NoPermDefined" );
            messageArea.setText( message );
        }
        // The message text changes height needs, so the bottom panel is marked for a new layout
        // before repainting.
        bottomPanel.invalidate();
        repaint();
    }

    /**
     * Dispatches by event source, so one instance serves the timer, both trees and both buttons.
     */
    class PermissionListener extends MouseAdapter
            implements ActionListener, FocusListener, ChangeListener, DocumentListener, TreeSelectionListener {

        public void actionPerformed( ActionEvent e ) {
            // The timer fired after a pause in typing: unsaved edits are resolved before the newly
            // typed path is loaded.
            if( e.getSource() == saveTimer ) {
                if( confirmSaveChanges() ) {
                    startLoadThread();
                }
            }
            if( e.getSource() == folderTree ) {
                // With no URL the tree counts as saved; otherwise the tree is compared with the
                // file contents to decide whether Save has anything to write.
                boolean allSaved = urlField.getURL() == null
                                   || folderTree.equalsFile( urlField.getURL() ) ? true : false;
                saveButton.setEnabled( !allSaved );
                firePermissionEvent( EVENT_FOLDER );
            }
            if( e.getSource() == globalTree ) {
                firePermissionEvent( EVENT_GLOBAL );
            }
            if( e.getSource() == saveButton ) {
                // Disabled first so a second click cannot start another save; save re-enables it
                // on failure.
                saveButton.setEnabled( false );
                save();
            }
            if( e.getSource() == saveAsButton ) {
                URL targetUrl = urlField.getURL();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter( new PermissionFileFilter() );
                if( targetUrl != null ) {
                    // The chooser starts at the location named by the current URL's path.
                    File targetFile = new File( targetUrl.getPath() );
                    if( targetFile != null ) {
                        chooser.setCurrentDirectory( targetFile );
                    }
                }
                chooser.setMultiSelectionEnabled( false );
                chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                int res = chooser.showSaveDialog( PermissionsWidget.this );
                if( res == JFileChooser.APPROVE_OPTION ) {
                    File f = chooser.getSelectedFile();
                    // Only directories are selectable, but a file result is mapped to its parent
                    // so the save always targets a folder.
                    if( f.isFile() ) {
                        f = new File( f.getParent() );
                    }
                    saveToFolder( f );
                }

            }
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            // Checked on both press and release because platforms raise the popup trigger on
            // different ones.
            if( e.isPopupTrigger() ) {
                showPopup( activeTree(), e.getPoint() );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            if( e.isPopupTrigger() ) {
                showPopup( activeTree(), e.getPoint() );
            }
        }

        public void valueChanged( TreeSelectionEvent e ) {
            updateActionStates();
        }

        public void focusGained( FocusEvent e ) {
        }

        public void focusLost( FocusEvent e ) {
            // Stops the pending timer so a later tick does not repeat the confirmation and load
            // done here.
            saveTimer.stop();
            if( !ignoreChanges && confirmSaveChanges() ) {
                startLoadThread();
            }
        }

        public void stateChanged( ChangeEvent e ) {
            updateActionStates();
        }

        public void changedUpdate( DocumentEvent e ) {
        }

        public void insertUpdate( DocumentEvent e ) {
            // Each insertion or removal pushes the load back by a full second; keys typed 200 ms
            // apart fire the timer once, one second after the last key.
            if( saveTimer.isRunning() ) {
                saveTimer.restart();
            } else {
                saveTimer.start();
            }
        }

        public void removeUpdate( DocumentEvent e ) {
            if( saveTimer.isRunning() ) {
                saveTimer.restart();
            } else {
                saveTimer.start();
            }
        }

        /**
         * Returns false only when the user cancels or the save fails. It also returns true when nothing is loaded,
         * the text is unchanged, the tree matches the saved file, or the old file cannot be read.
         */
        private boolean confirmSaveChanges() {
            // Raised for the whole check so the dialog's focus changes do not start nested
            // confirmations or loads; each return path lowers it again.
            ignoreChanges = true;
            if( loadedPath != null ) {
                // Only a changed path can lose edits; unchanged text needs no check.
                if( !urlField.getText().equals( loadedPath ) ) {
                    try {
                        URL targetUrl = urlField.getURL( loadedPath );
                        // Reads the old file fresh to compare with the tree; if this throws an
                        // IOException, the user is not asked and loading proceeds.
                        PermissionUrlObject savedObject = PermissionFiles.load( targetUrl );
                        url: {
                            PermissionUrlObject currentObject = folderTree.toUrlObject();
                            // Equal content means nothing is unsaved, so no dialog is shown.
                            if( currentObject.equals( savedObject ) ) {
                                break url;
                            }
                            int result = 0;
                            String message = Messages.getMsg( "Permission.SaveChanges" );
                            message = Messages.getMsg( "Permission.SaveChanges" );
                            String title = Messages.getMsg( "Logging.log.level.WARN" );
                            result = JOptionPane.showConfirmDialog( PermissionsWidget.this, message, title,
                                                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                                                    JOptionPane.QUESTION_MESSAGE );
                            switch( result ) {
                                case JOptionPane.NO_OPTION:
                                    // Discarding clears the tree and loadedPath, so the next load
                                    // treats the new path as fresh; the save event lets listeners
                                    // refresh even though nothing was written.
                                    folderTree.loadPermissions( (PermissionUrlObject)null );
                                    loadedPath = null;
                                    firePermissionEvent( EVENT_SAVE );
                                    break url;
                                case JOptionPane.CANCEL_OPTION:
                                    // The old path is put back later on the event queue with the
                                    // document listener removed, so restoring it does not restart
                                    // the timer.
                                    EventQueue.invokeLater( new Runnable() {
                                        public void run() {
                                            urlField.removeDocumentListener( PermissionListener.this );
                                            urlField.setText( loadedPath );
                                            urlField.addDocumentListener( PermissionListener.this );
                                        }
                                    } );
                                    ignoreChanges = false;
                                    return false;
                                case JOptionPane.YES_OPTION:
                                    // Writes to the old path; if the tree still differs from that
                                    // file afterwards, false is returned and the new path is not
                                    // loaded.
                                    saveToUrl( urlField.getURL( loadedPath ) );
                                    if( !folderTree.equalsFile( urlField.getURL( loadedPath ) ) ) {
                                        ignoreChanges = false;
                                        return false;
                                    }
                                    break url;
                            }
                            ignoreChanges = false;

                        }
                    } catch( IOException e ) {
                        ignoreChanges = false;
                        return true;
                    }
                }
            }
            ignoreChanges = false;
            return true;
        }
    }

    private PermissionTree2 activeTree() {
        // Index 0 is the global tab; any other index maps to the folder tree.
        if( tabbedPane.getSelectedIndex() == 0 ) {
            return globalTree;
        } else {
            return folderTree;
        }
    }

    /**
     * Right-clicking a row selects it first so the popup actions apply to it; a click on empty
     * space keeps the current selection.
     */
    private void showPopup( JTree tree, Point p ) {
        if( tree.isEnabled() ) {
            int row = tree.getRowForLocation( p.x, p.y );
            if( row >= 0 ) {
                tree.setSelectionRow( row );
            }
            popupMenu.show( tree, p.x, p.y );
        }
    }

    /**
     * Recomputes each action's enabled state from isEnabled, the selected tab, loadedPath, the URL
     * and the active tree's selection; called after loads, tab switches, selection changes and
     * enable changes.
     */
    final void updateActionStates() {
        boolean hasLoadedPath = loadedPath != null;
        TreePath selectionPath = activeTree().getSelectionPath();
        // Patterns can always be added to the global tree, but to the folder tree only once a file
        // is loaded.
        addPatternAction.setEnabled( isEnabled() && (hasLoadedPath || tabbedPane.getSelectedIndex() == 0) );
        listFoldersAction.setEnabled( isEnabled() && tabbedPane.getSelectedIndex() == 1 && hasLoadedPath
                                 && urlField.getURL() != null
                                 && urlField.getURL().getProtocol().equalsIgnoreCase( "file" ) );
        if( selectionPath != null ) {
            PermissionTreeNode node = (PermissionTreeNode)selectionPath.getLastPathComponent();
            // A path of length one holds only the root, which none of these actions accept.
            boolean useable = selectionPath.getPathCount() > 1;
            // Nodes of type 2 or 4 still allow adding and removing but not editing or duplicating.
            boolean isGroup = node.getType() == 4
                              || node.getType() == 2 ? true : false;

            addRoleAction.setEnabled( useable && isEnabled() );
            addUserAction.setEnabled( useable && isEnabled() );
            removeAction.setEnabled( useable && isEnabled() );

            editAction.setEnabled( useable && !isGroup && isEnabled() );
            duplicateAction.setEnabled( useable && !isGroup && isEnabled() );
        } else {
            addRoleAction.setEnabled( false );
            addUserAction.setEnabled( false );
            removeAction.setEnabled( false );
            duplicateAction.setEnabled( false );
            editAction.setEnabled( false );
        }
    }

    private void firePermissionEvent( String name ) {
        // FALSE and TRUE always differ, so the property change is delivered on every call; the
        // event carries nothing beyond its name.
        firePropertyChange( name, Boolean.FALSE, Boolean.TRUE );
    }

    /**
     * The action fields are set by field initializers, which run before the constructor body, so
     * buildUi can configure them although they are declared below it.
     */
    private AbstractAction addPatternAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            // Adds an empty pattern and then opens the editor on the tree's current selection.
            activeTree().addPattern( null );
            activeTree().editSelected();
        }
    };

    private AbstractAction addUserAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            // A new user can clear the no-permission warning, so the message is refreshed.
            activeTree().addUser( NEW_USER, 0 );
            updateMessage();
        }
    };

    private AbstractAction addRoleAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            activeTree().addRole( NEW_ROLE, 0 );
            updateMessage();
        }
    };

    private AbstractAction removeAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            // Removing may leave no users or roles, so the warning is rechecked.
            activeTree().removeSelected();
            updateMessage();
        }
    };

    private AbstractAction editAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            activeTree().editSelected();
        }
    };

    private AbstractAction duplicateAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            activeTree().addToSelection();
        }
    };

    private AbstractAction listFoldersAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
            URL targetUrl = urlField.getURL();
            // Only local file URLs can be browsed for folders; the chosen root then replaces the
            // URL field text.
            if( targetUrl != null && targetUrl.getProtocol().equalsIgnoreCase( "file" ) ) {
                File targetFile = new File( targetUrl.getPath() );
                if( targetFile != null ) {
                    importFile( targetFile );
                }
            }
        }
    };
}
