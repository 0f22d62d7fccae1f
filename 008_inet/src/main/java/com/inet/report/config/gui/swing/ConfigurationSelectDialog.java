/*
 * Shows saved configurations in one tab per scope. In full mode the user can create, edit,
 * duplicate, delete, import, export and activate them; otherwise the user only picks one with OK
 * or Cancel. buildLayout puts a ConfigSelectionPanel in each tab and records each panel's table
 * model in tableModels. Every button whose listener is this panel reaches actionPerformed, which
 * first copies the selected tab, table and row name into shared fields and then acts on the
 * button's name. Delete, duplicate and refresh run as Runnables inside TaskProgressDialog and end
 * in updateAllTableModels, which reloads every model and restores the tab and row remembered in
 * Main.getConfigselectstate(); callers read the OK choice through getSelectedConfiguration.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * Main GUI to manage Configurations.
 */
public class ConfigurationSelectDialog extends JPanel implements ActionListener {

    /**
     * Set as the owner's root-pane default button, so Enter triggers it: the exit button in full
     * mode, the ok button in select-only mode.
     */
    private JButton                defaultButton;
    /**
     * Non-null only when built through the Main constructor; every use is guarded by a null check
     * except in the new and duplicate branches.
     */
    private final Main             main;
    /**
     * Parent for every dialog opened here; the exit, ok and cancel branches hide and dispose it.
     */
    private final Window           owner;
    private JTabbedPane            tabbedPane;
    /**
     * The ConfigurationManager singleton fetched by both constructors; every lookup, create, copy,
     * delete and export here goes through it.
     */
    private transient ConfigurationManager configurationManager;
    /**
     * Holds each tab's table model in tab order, two or three entries depending on whether the
     * temp tab exists, so one refresh can reload every tab and not just the visible one.
     */
    private ArrayList              tableModels   = new ArrayList();
    private final boolean          fullMode;
    /**
     * Set by the ok branch (null when no row is selected), cleared by cancel, and set by
     * updateAllTableModels to the active configuration when no name is remembered.
     */
    private Configuration          selectedConfiguration;
    /**
     * currentTable, currentModel and currentPanel are reassigned at the start of every
     * actionPerformed; the delete and duplicate runnables read them when they run, not when they
     * were created.
     */
    private ConfigurationTable     currentTable;
    private ConfigurationTableModel currentModel;
    private ConfigSelectionPanel   currentPanel;
    /**
     * newName, newDescription and newScope hold the duplicate dialog's input so the duplicate
     * runnable can read it after the dialog is disposed.
     */
    private String                 newName;
    private String                 newDescription;
    private int                    newScope;
    /**
     * Name in the first selected row of the current tab, or the empty string when no row is
     * selected; set by each actionPerformed.
     */
    private String                 selectedName;
    /**
     * Kept in a field because the delete runnable updates progress on this same dialog object.
     */
    private TaskProgressDialog     progressDialog;
    /**
     * systemPanel, userPanel and tempPanel are kept so updateAllTableModels can switch to the tab
     * that matches the active configuration's scope.
     */
    private ConfigSelectionPanel   systemPanel;
    private ConfigSelectionPanel   userPanel;
    private ConfigSelectionPanel   tempPanel;

    /**
     * Creates a new Instance of the Configuration Manager.
     * @param main the main window which also owns this panel.
     * @param fullmode true if user shall be able to manage the Configurations. false if user shall only be able to select an existing Configuration.
     */
    public ConfigurationSelectDialog( Main main, boolean fullmode ) {
        // The Main window serves as both the application handle and the owner window.
        this.main = main;
        owner = main;
        fullMode = fullmode;
        configurationManager = ConfigurationManager.getInstance();
        buildLayout();
    }

    /**
     * Creates a new Instance of the Configuration Manager.
     * @param owner the Dialog.
     * @param fullmode false if user shall only be able to select an existing Configuration.
     */
    public ConfigurationSelectDialog( Window owner, boolean fullmode ) {
        // Without a Main, the temp tab is never created and the new-configuration and edit
        // branches cannot open the editor.
        main = null;
        this.owner = owner;
        fullMode = fullmode;
        configurationManager = ConfigurationManager.getInstance();
        buildLayout();
    }

    /**
     * The full-mode and select-only branches build different headers and button rows; the tabs,
     * default button, first refresh and write check follow for both.
     */
    private void buildLayout() {
        setLayout( new BorderLayout() );
        if( fullMode ) {
            add( LaF.createNorthPanel( Localizer.translate( "config_select.title" ), Localizer
                    .translate( "config_select.subtitle" ), Main.getIcon( "Config_32.png" ) ), BorderLayout.NORTH );
            JPanel southPanelMain = new JPanel();
            southPanelMain.setBorder( LaF.getBorder( 1 ) );
            southPanelMain.setLayout( new BorderLayout() );

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
            // The exit button is created first so it can be registered as the default button
            // later.
            defaultButton = createButton( Localizer.translate( "global.exit" ), "exit" );
            buttonPanel.add( defaultButton );
            buttonPanel.add( createButton( Localizer.translate( "global.help" ), "help" ) );

            JPanel defaultButtonPanel = new JPanel();
            defaultButtonPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
            defaultButtonPanel.add( createButton( Localizer.translate( "global.datasourcemanager" ), "datasource" ) );

            southPanelMain.add( defaultButtonPanel, BorderLayout.WEST );
            southPanelMain.add( buttonPanel, BorderLayout.EAST );

            add( southPanelMain, BorderLayout.SOUTH );

            // F1 is bound on this panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it opens the
            // same help page as the help button whenever focus is anywhere inside.
            KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
            getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, "f1" );
            getActionMap().put( "f1", new AbstractAction() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    HelpDisplay.show( owner, "ConfigurationManagerGui" );
                }
            } );
        } else {
            add( LaF.createNorthPanel( Localizer.translate( "config_select_only.title" ), Localizer
                    .translate( "config_select_only.subtitle" ), null ), BorderLayout.NORTH );
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder( LaF.getBorder( 1 ) );
            buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
            // In select-only mode there is no exit, help or data source button; ok becomes the
            // default button, and only ok and cancel can close the window.
            defaultButton = createButton( Localizer.translate( "global.ok" ), "ok" );
            buttonPanel.add( defaultButton );
            buttonPanel.add( createButton( Localizer.translate( "global.cancel" ), "cancel" ) );
            add( buttonPanel, BorderLayout.SOUTH );
        }
        tabbedPane = new JTabbedPane();
        tabbedPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // The last argument is true only when a Main exists and reports isApplication(); the same
        // expression is passed to every panel.
        systemPanel = new ConfigSelectionPanel( this, 1, fullMode, ( main != null && main
                .isApplication() ) );
        tabbedPane.add( Localizer.translate( "config_select.system" ), systemPanel );
        // Models are added in tab order right after each tab, so tableModels follows the tab
        // indices.
        tableModels.add( systemPanel.getTableModel() );
        // Each panel preselects the configuration name remembered from the previous use of this
        // dialog.
        systemPanel.selectConfiguration( Main.getConfigselectstate().getSelectedConfigName() );

        userPanel = new ConfigSelectionPanel( this, 2, fullMode, ( main != null && main
                .isApplication() ) );
        tabbedPane
                .add( Localizer.translate( "config_select.user" ) + " (" + System.getProperty( "user.name" ) + ")", userPanel ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        tableModels.add( userPanel.getTableModel() );
        userPanel.selectConfiguration( Main.getConfigselectstate().getSelectedConfigName() );

        // The temp scope is only offered by the standalone application in full mode
        tempPanel = null;
        // The temp tab is added last, after the system and user tabs.
        if( ( main != null && main.isApplication() && fullMode ) ) {
            tempPanel = new ConfigSelectionPanel( this, 4, fullMode, ( main != null && main
                    .isApplication() ) );
            tabbedPane.add( Localizer.translate( "config_select.temp" ), tempPanel );
            tableModels.add( tempPanel.getTableModel() );
            tempPanel.selectConfiguration( Main.getConfigselectstate().getSelectedConfigName() );
        }

        add( tabbedPane, BorderLayout.CENTER );
        // The default button is registered only when the owner is a JFrame or a JDialog; any other
        // Window gets no Enter binding.
        if( owner instanceof JFrame ) {
            ( (JFrame)owner ).getRootPane().setDefaultButton( defaultButton );
        } else if( owner instanceof JDialog ) {
            ( (JDialog)owner ).getRootPane().setDefaultButton( defaultButton );
        }

        // Make sure everything is up to date now that we are ready to go.
        updateAllTableModels( true );

        // Check for Writing Permissions. Warn if no writing rights.
        if( fullMode ) {
            // The warning appears only when neither the scope used by the system tab nor the one
            // used by the user tab is writable; one writable scope is enough to skip it.
            if( !ConfigurationManager.isWriteable( 1 ) && !ConfigurationManager.isWriteable( 2 ) ) {
                JOptionPane.showMessageDialog( owner, Localizer.translate( "config_select.error.noWritingRights.msg" ),
                        Localizer.translate( "config_select.error.noWritingRights.title" ), JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    /**
     * The button's name is the key actionPerformed compares; this panel is its listener, so every
     * button made here reaches actionPerformed.
     */
    protected JButton createButton( String text, String actionname ) {
        JButton newButton = new JButton( text );
        newButton.setName( actionname );
        newButton.addActionListener( this );
        return newButton;
    }

    /**
     * Check if this is OK to use as Name.
     * @param name the Name to check.
     * @param scope the scope in which the check shall be done.
     * @return true if OK.
     */
    public static boolean configurationNameIsUnique( String name, int scope ) {
        // Returns true exactly when the manager's get finds no configuration with that name in
        // that scope; nothing is reserved, so the answer holds only until another create or copy.
        if( ConfigurationManager.getInstance().get( scope, name ) == null ) {
            return true;
        }
        return false;
    }

    /**
     * Selection state is saved before any button is handled, so even Exit or Cancel store the
     * current tab and row.
     */
    @Override
    public void actionPerformed( ActionEvent ae ) {

        // Save State
        Main.getConfigselectstate().setSelectedTab( tabbedPane.getSelectedIndex() );

        // Get Panel
        currentPanel = (ConfigSelectionPanel)tabbedPane.getSelectedComponent();
        // The selected tab component is cast to ConfigSelectionPanel, and its table model is
        // unwrapped from a SortedTableModel to reach the ConfigurationTableModel.
        currentTable = currentPanel.getConfigTable();

        // Get Model
        currentModel = (ConfigurationTableModel)( (SortedTableModel)currentTable.getModel() )
                .getWrappedModel();

        // Get Entry name
        selectedName = "";//$NON-NLS-1$
        // Only the first selected row becomes selectedName; every selected row is used only by the
        // delete branch.
        if( currentTable.getSelectedRowCount() > 0 ) {
            selectedName = currentModel.getConfigName( currentTable.getSelectedRow() );
            // Save State
            Main.getConfigselectstate().setSelectedConfigName( selectedName );
        }

        // Click Listener on JButtons
        if( ae.getSource() instanceof JButton ) {
            JButton button = (JButton)ae.getSource();

            // The button names are checked with separate if statements except activate, ok and
            // cancel, which form one else-if chain.
            if( button.getName().equals( "exit" ) ) { //$NON-NLS-1$
                // With a Main that is not an application, exit ends the JVM; otherwise the
                // remembered tab is reset to -1 so the next opening picks the tab from the active
                // configuration's scope.
                if( main != null && !main.isApplication() ) {
                    System.exit( 0 );
                } else {
                    Main.getConfigselectstate().setSelectedTab( -1 );
                    owner.setVisible( false );
                    owner.dispose();
                }
            }

            if( button.getName().equals( "datasource" ) ) { //$NON-NLS-1$
                // The owner is cast to JFrame here, so this branch expects a JFrame owner.
                DataSourceConfigurationManager.openDataSourceManagerDialog( (JFrame)owner, null );
            }

            if( button.getName().equals( "help" ) ) { //$NON-NLS-1$
                HelpDisplay.show( owner, "ConfigurationManagerGui" );
            }

            // The dialog opens with the current tab's type preselected, and the new configuration
            // is created only when getResult() returns 1.
            if( button.getName().equals( "new" ) ) { //$NON-NLS-1$

                NewConfigurationDialog newConfig = null;
                if( owner instanceof JFrame ) {
                    newConfig = new NewConfigurationDialog( (JFrame)owner, currentPanel.getConfigType(), null, main.isApplication() );
                }
                if( owner instanceof JDialog ) {
                    newConfig = new NewConfigurationDialog( (JDialog)owner, currentPanel.getConfigType(), null, main.isApplication() );
                }
                if( newConfig.getResult() == 1 ) {
                    // Create the new Configuration.
                    String name = newConfig.getConfigName();
                    String desc = newConfig.getDescription();
                    int scope = newConfig.getScope();
                    newConfig.dispose();
                    // The scope and name come from the dialog, not from the current tab. The
                    // description is set on the returned object, and the name is remembered so the
                    // next refresh selects it.
                    Configuration newConf = configurationManager.create( scope, name );
                    newConf.setDescription( desc );

                    // Select the newly created Configuration
                    Main.getConfigselectstate().setSelectedConfigName( name );
                    // Open the new Configuration in the editor
                    if( main != null) {
                        // The second argument is true here and false for edit, which sets this
                        // call apart from the edit branch.
                        main.openConfigurationDialog( newConf, true );
                    }
                } else {
                    newConfig.dispose();
                }
            }

            if( button.getName().equals( "edit" ) ) { //$NON-NLS-1$
                // Looks up the first selected row's name in the current tab's type; with no row
                // selected the name is the empty string.
                Configuration selectedConf = configurationManager.get( currentPanel.getConfigType(), selectedName );
                if( main != null) {
                    main.openConfigurationDialog( selectedConf, false );
                }
            }

            // Delete Button
            if( button.getName().equals( "delete" ) ) { //$NON-NLS-1$
                // The wait cursor is set after the question is answered, and it is reset whether
                // the answer was yes or no.
                int answer = JOptionPane.showConfirmDialog( owner, Localizer.translate( "config_select.confirm.question" ), //$NON-NLS-1$
                        Localizer.translate( "config_select.confirm.title" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$
                setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                if( answer == JOptionPane.YES_OPTION ) {
                    // Unlike the other branches, every selected row is deleted. The progress
                    // maximum is the selected row count and each row adds one, so three rows count
                    // up to 3; each failure is logged via BaseUtils.error and the loop continues.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgressMaximum( currentTable.getSelectedRowCount() );
                            for( int row : currentTable.getSelectedRows() ) {
                                try {
                                    configurationManager.delete( currentPanel.getConfigType(), currentModel
                                            .getConfigName( row ) );
                                } catch( SecurityException se ) {
                                    BaseUtils.error( se );
                                } catch( IllegalArgumentException iae ) {
                                    BaseUtils.error( iae );
                                } catch( IllegalStateException ise ) {
                                    BaseUtils.error( ise );
                                }
                                progressDialog.setProgressValue( progressDialog.getProgressValue() + 1 );
                            }
                            try {
                                // Pauses one second after the last deletion before refreshing; an
                                // interrupt only cuts the pause short.
                                Thread.sleep( 1000 );
                            } catch( InterruptedException e ) {
                                // ignore
                            }
                            // Refreshes without reselecting the tab, so the tab that was open
                            // stays open.
                            updateAllTableModels( false );
                        }
                    };
                    // The field is assigned before start2 because the runnable reads
                    // progressDialog when it runs.
                    progressDialog = new TaskProgressDialog( owner, r, 2 );
                    progressDialog.start2();
                }
                setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }

            // Duplicate
            if( button.getName().equals( "duplicate" ) ) { //$NON-NLS-1$
                // The duplicate uses the same NewConfigurationDialog as new, but the source is the
                // first selected row of the current tab.
                NewConfigurationDialog duplicconf = null;
                if( owner instanceof JFrame ) {
                    duplicconf = new NewConfigurationDialog( (JFrame)owner, currentPanel.getConfigType(), null, main.isApplication() );
                }
                if( owner instanceof JDialog ) {
                    duplicconf = new NewConfigurationDialog( (JDialog)owner, currentPanel.getConfigType(), null, main.isApplication() );
                }
                setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                if( duplicconf.getResult() == 1 ) {
                    // Create the new Configuration.
                    newName = duplicconf.getConfigName();
                    newDescription = duplicconf.getDescription();
                    newScope = duplicconf.getScope();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The IllegalArgumentException from copy is reported to the user
                                // as a name that already exists, and the description step is then
                                // skipped.
                                configurationManager.copy( currentPanel.getConfigType(), selectedName, newScope,
                                        newName );
                                // An empty description leaves the copy's own description. A
                                // non-empty one is set and then stored back with put.
                                if( !newDescription.equals( "" ) ) {//$NON-NLS-1$
                                    Configuration newConf = configurationManager.get( newScope, newName );
                                    newConf.setDescription( newDescription );
                                    configurationManager.put( newScope, newName, newConf );
                                }

                                // Select the duplicated configuration
                                Main.getConfigselectstate().setSelectedConfigName( newName );
                            } catch( IllegalArgumentException iae ) {
                                JOptionPane.showMessageDialog( owner, Localizer.translate( "config_select.error.nameExists.msg" ),//$NON-NLS-1$
                                        Localizer.translate( "config_select.error.nameExists.title" ), JOptionPane.ERROR_MESSAGE );//$NON-NLS-1$
                            }
                            // Refreshes whether or not the copy succeeded, so the tables match the
                            // manager either way.
                            updateAllTableModels( false );
                        }
                    };
                    new TaskProgressDialog( owner, r, 1 ).start2();
                    duplicconf.dispose();
                } else {
                    duplicconf.dispose();
                }
                setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }

            // Import Button
            if( button.getName().equals( "import" ) ) { //$NON-NLS-1$
                // The import dialog gets this panel and the current tab's type; all tables are
                // refreshed once the constructor returns.
                new ImportConfigurationDialog( owner, currentPanel.getConfigType(), null, this );
                updateAllTableModels( false );
            }

            // Export Button
            if( button.getName().equals( "export" ) ) { //$NON-NLS-1$
                // Directories can be selected too, and a chosen name is completed to a file below.
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle( Localizer.translate( "filechooser.title.export" ) ); //$NON-NLS-1$
                chooser.setDialogType( JFileChooser.SAVE_DIALOG );
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                chooser.setMultiSelectionEnabled( false );

                // filter for properties files
                chooser.setAcceptAllFileFilterUsed( true );
                // The properties filter shows directories so the user can navigate; the accept-all
                // filter stays available next to it.
                chooser.setFileFilter( new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "Properties (*.properties)"; //$NON-NLS-1$
                    }

                    @Override
                    public boolean accept( File f ) {
                        return f.isDirectory() || f.getName().endsWith( ".properties" ); //$NON-NLS-1$
                    }
                } );
                int result = chooser.showDialog( owner, Localizer.translate( "filechooser.button.export" ) ); //$NON-NLS-1$
                // Only APPROVE_OPTION is handled; cancelling or a chooser error exports nothing.
                switch( result ) {
                    case JFileChooser.APPROVE_OPTION:
                        FileOutputStream os = null;
                        try {
                            File selectedFile = chooser.getSelectedFile();
                            if( selectedFile != null ) {
                                // Missing file ending?
                                if( selectedFile.getName().indexOf( "." ) == -1 ) { //$NON-NLS-1$
                                    selectedFile = new File( selectedFile.getAbsolutePath() + ".properties" ); //$NON-NLS-1$
                                }
                                // Get output confirmation for existing files:
                                boolean doExport = true;
                                // An existing file is overwritten only after a yes answer; any
                                // other answer skips the export without a message.
                                if( selectedFile.exists() ) {
                                    int answer = JOptionPane.showConfirmDialog( owner, Localizer.translate( "filechooser.fileExistsOverwrite.question" ), //$NON-NLS-1$
                                            Localizer.translate( "filechooser.fileExistsOverwrite.title" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$
                                    if( answer != JOptionPane.YES_OPTION ) {
                                        doExport = false;
                                    }
                                }
                                if( doExport ) {
                                    setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                                    // Exports the first selected row of the current tab by name
                                    // into the chosen file.
                                    os = new FileOutputStream( selectedFile );
                                    configurationManager.exportToStream( currentPanel.getConfigType(), selectedName, os );
                                }
                            }
                        } catch( SecurityException se ) {
                            // Security, missing-file and other I/O failures all show the same
                            // export error dialog.
                            JOptionPane.showMessageDialog( owner, Localizer.translate( "filechooser.errorExport.msg" ), Localizer.translate( "filechooser.errorExport.title" ), //$NON-NLS-1$ //$NON-NLS-2$
                                    JOptionPane.ERROR_MESSAGE );
                        } catch( FileNotFoundException fnfe ) {
                            JOptionPane.showMessageDialog( owner, Localizer.translate( "filechooser.errorExport.msg" ), Localizer.translate( "filechooser.errorExport.title" ), //$NON-NLS-1$ //$NON-NLS-2$
                                    JOptionPane.ERROR_MESSAGE );
                        } catch( IOException ioe ) {
                            JOptionPane.showMessageDialog( owner, Localizer.translate( "filechooser.errorExport.msg" ), Localizer.translate( "filechooser.errorExport.title" ), //$NON-NLS-1$ //$NON-NLS-2$
                                    JOptionPane.ERROR_MESSAGE );
                        } finally {
                            // The stream is closed in finally whether the export succeeded or
                            // failed; a failure while closing is ignored.
                            if( os != null ) {
                                try {
                                    os.close();
                                } catch( IOException ioe ) {
                                    // ignore
                                }
                            }
                        }
                        // Reached for every approved choice, so the wait cursor set before
                        // exporting is always reset.
                        setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                }
            }

            // Activate Button
            if( button.getName().equals( "activate" ) ) { //$NON-NLS-1$
                // When the selected name is not found, the current configuration stays unchanged,
                // but all tables are still refreshed.
                setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                Configuration newSelection = configurationManager.get( currentPanel
                        .getConfigType(), selectedName );
                if( newSelection != null ) {
                    configurationManager.setCurrent( newSelection );
                }
                updateAllTableModels( false );
                setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }

            // OK Button
            else if( button.getName().equals( "ok" ) ) { //$NON-NLS-1$
                // With no row selected, selectedName is empty and the result is null, as with
                // cancel.
                int type = currentPanel.getConfigType();
                if( selectedName.length() > 0 ) {
                    selectedConfiguration = configurationManager.get( type, selectedName );
                } else {
                    selectedConfiguration = null;
                }
                owner.setVisible( false );
                owner.dispose();
            }

            // Cancel Button
            else if( button.getName().equals( "cancel" ) ) { //$NON-NLS-1$
                // Clears any earlier choice so getSelectedConfiguration returns null after cancel.
                selectedConfiguration = null;
                owner.setVisible( false );
                owner.dispose();
            }
        }
        // Update the button states of the current panel
        currentPanel.updateButtonStates();
    }

    /**
     * The Configuration selected by the user.
     */
    public Configuration getSelectedConfiguration() {
        // Null after cancel, after ok with no row selected, or before any choice is made.
        return selectedConfiguration;
    }

    /**
     * Update the TableModel list. This ensures that not only the currently selected tab is
     * updated, but all of them.
     * 
     * @param updateTabSelection if false do not reselect the configuration/dialog otherwise
     * pick Configuration tab/Configuration that was selected/active last time GUI was opened and select this.
     */
    public void updateAllTableModels( final boolean updateTabSelection ) {
        // The reload is wrapped in a Runnable and run through TaskProgressDialog; the tabs are
        // disabled during the reload and re-enabled afterwards.
        Runnable updateModels = new Runnable() {

            @Override
            public void run() {
                // This local currentPanel hides the field, so the tab chosen below changes only
                // this run, not the field actionPerformed uses.
                ConfigSelectionPanel currentPanel = (ConfigSelectionPanel)tabbedPane.getSelectedComponent();
                if( currentPanel != null ) {
                    // Clears the visible selection before reloading so the rows can be selected
                    // again by name afterwards.
                    currentPanel.getConfigTable().getSelectionModel().clearSelection();
                }

                // Tabs are disabled and both cursors set to wait until the end of the runnable
                // re-enables them.
                tabbedPane.setEnabled( false );
                tabbedPane.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                owner.validate();

                // Iterates over a shallow clone of tableModels, so the loop runs over a snapshot
                // of the list.
                for( ConfigurationTableModel tableModelElement : (ArrayList<ConfigurationTableModel>)tableModels.clone() ) {
                    tableModelElement.refresh();
                }
                if( updateTabSelection ) {

                    // Select the tab that is associated with the active configuration.
                    Configuration currentConfiguration = configurationManager.getCurrent();

                    // Remembered tab -1 with an active configuration: scope 1 opens the system
                    // tab, 2 the user tab, and any other scope opens the temp tab only if it
                    // exists.
                    if( ( Main.getConfigselectstate().getSelectedTab() == -1 ) && currentConfiguration != null ) {
                        switch( currentConfiguration.getScope() ) {
                            case 1:
                                currentPanel = systemPanel;
                                tabbedPane.setSelectedComponent( currentPanel );
                                break;
                            case 2:
                                currentPanel = userPanel;
                                tabbedPane.setSelectedComponent( currentPanel );
                                break;
                            default:
                                if( tempPanel != null ) {
                                    currentPanel = tempPanel;
                                    tabbedPane.setSelectedComponent( currentPanel );
                                }
                        }
                    } else if( ( Main.getConfigselectstate().getSelectedTab() >= 0 ) ) {
                        // A non-negative remembered tab index is restored directly, and the panel
                        // is read back from that tab.
                        tabbedPane.setSelectedIndex( Main.getConfigselectstate().getSelectedTab() );
                        currentPanel = (ConfigSelectionPanel)tabbedPane.getSelectedComponent();
                    }

                    // Select the active Configuration
                    if( ( Main.getConfigselectstate().getSelectedConfigName().length() == 0 ) && ( currentConfiguration != null ) ) {
                        // When no name is remembered, the active configuration's name is
                        // remembered and it becomes the selected configuration, so a later ok
                        // keeps it.
                        Main.getConfigselectstate().setSelectedConfigName( currentConfiguration.getName() );
                        selectedConfiguration = currentConfiguration;
                    }
                }
                // Stays null only when no tab is selected and no branch above chose one; button
                // states and row selection are then left alone.
                if( currentPanel != null ) {
                    currentPanel.updateButtonStates();
                    // Reselects the remembered name after the reload; this name may have been set
                    // by new, duplicate, a row click or the block above.
                    currentPanel.selectConfiguration( Main.getConfigselectstate().getSelectedConfigName() );
                }
                owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                tabbedPane.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                tabbedPane.setEnabled( true );
                // Validates the owner again after re-enabling the tabs so the layout reflects the
                // reloaded tables.
                owner.validate();
            }
        };
        // The same kind of dialog also runs the delete and duplicate tasks, and each of those
        // tasks calls this method again.
        new TaskProgressDialog( owner, updateModels, 0 ).start2();
    }

}
