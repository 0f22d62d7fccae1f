/*
 * Builds the Swing content of a configuration management dialog: three tables list configurations
 * by scope (1, 2 and 4), a toolbar creates, duplicates, deletes, activates, imports and exports
 * them, and a bottom bar holds an inline message area plus Close and Help. The constructor only
 * builds empty tables, so a caller must run loadConfigurations to fill them. One shared selection
 * listener keeps at most one table selected, and getSelectedConfiguration reads that single
 * selection to drive both the button states and every action. Changes go through the
 * ConfigurationManager singleton, after which refreshTables fires "reloadConfigTable" to this
 * panel's listeners and repaints all three table models. Scope-specific work for the New,
 * Duplicate and Import drop-downs runs in ScopeAction, one instance per scope that is both
 * readable and writable.
 */
package com.inet.report.configuration.view;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.util.ColorConstants;
import com.inet.report.configuration.util.HelpUtils;
import com.inet.report.configuration.util.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Manage the various configurations especially activate, add, remove from list.
 */
public class ConfigurationManagePanel extends JPanel implements ActionListener {

    /**
     * SCOPE_SYSTEM table
     */
    private DragDropList systemList;

    /**
     * SCOPE_USER table
     */
    private DragDropList userList;

    /**
     * SCOPE_TEMP table
     */
    private DragDropList tempList;

    /**
     * Drop down button.
     */
    private DropDownButton newButton = new DropDownButton(ConfigIcons.getIcon("config_new_16.png"));

    /**
     * Drop down button
     */
    private DropDownButton duplicateButton = new DropDownButton(ConfigIcons.getIcon("config_duplicate_16.png"));

    /**
     * Drop down button
     */
    private DropDownButton importButton = new DropDownButton(ConfigIcons.getIcon("config_import_16.png"));

    /**
     * Button
     */
    private JButton deleteButton = new JButton(ConfigIcons.getIcon("config_delete_16.png"));

    /**
     * JButton
     */
    private JButton activateButton = new JButton(ConfigIcons.getIcon("config_activate_16.png"));

    /**
     * JButton
     */
    private JButton exportButton = new JButton(ConfigIcons.getIcon("config_export_16.png"));

    /**
     * JButton
     */
    private JButton okButton = new JButton(MsgAdmin.getInstance().getMsg("close"));

    /**
     * JButton
     */
    private JButton helpButton = new JButton(MsgAdmin.getInstance().getMsg("help"));

    /**
     * Listener will update the button states and clear the selection of the other tables
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {

        /**
         * {@inheritDoc}
         */
        public void valueChanged( ListSelectionEvent e )
        {
            // We only need to worry about the case where the selection is finished and something is
            // selected. ON other occations we can well ignore the event and wait for a finish.

            if( e.getValueIsAdjusting() )
            {
                // Intermediate events arrive while a selection is still being dragged out; only
                // the final event goes on to update buttons and clear the other tables.
                return;
            }
            // Buttons are updated before the empty-selection return below, so an event that leaves
            // nothing selected still disables the selection-dependent buttons.
            updateButtonStates();

            // The source is a selection model because bind registers this listener on the three
            // selection models, not on the tables.
            Object obj = e.getSource();
            if( obj instanceof ListSelectionModel )
            {
                // if not any thing is selected just ignore the cleanup of other tables.
                ListSelectionModel selModel = (ListSelectionModel)obj;
                // A model with no selection stops here. This also ends the cascade, because the
                // clearSelection calls below fire events that arrive with an empty selection and
                // return at this point.
                if( selModel.getMinSelectionIndex() == -1 )
                {
                    return;
                }

                // Clearing the other two models leaves only the source table selected.
                // getSelectedConfiguration and the delete branch rely on this, because each of
                // them checks all three tables.
                clearIfDifferent( systemList.getTable().getSelectionModel(), selModel );
                clearIfDifferent( userList.getTable().getSelectionModel(), selModel );
                clearIfDifferent( tempList.getTable().getSelectionModel(), selModel );
            }
        }

        // The source model is compared with equals, so the table that raised the event keeps its
        // selection while the other two are cleared.
        private void clearIfDifferent( ListSelectionModel toClear, ListSelectionModel selSource )
        {
            if( !toClear.equals( selSource ) )
            {
                toClear.clearSelection();
            }
        }

    };
    /**
     * Listener will update list after modification
     */
    private PropertyChangeListener configChangeListener = new PropertyChangeListener() {

        // Any list that fires "ConfigurationChanges" causes all three tables to be repainted and
        // this panel's listeners to be told to reload.
        public void propertyChange( PropertyChangeEvent evt )
        {
            refreshTables();
        }
    };

    /**
     * JDialog
     */
    private final JDialog dialog;

    /**
     * for inline messages
     */
    private MessagePanel messagePanel = new MessagePanel();

    /**
     * Creates the panel for managing the configurations.
     * 
     * @param dlg the dialog that contains this panel
     * @param allowedScopes currently unused
     */
    public ConfigurationManagePanel( JDialog dlg, int allowedScopes )
    {
        // The dialog must be stored before the panels are built, because createButtonPanel sets
        // the dialog's default button and the help handlers pass the dialog as parent.
        dialog = dlg;
        setLayout( new BorderLayout() );
        // Scopes 1, 2 and 4 match the cases that loadConfigurations and ScopeAction use to route
        // each configuration to its table.
        systemList = new DragDropList( 1, true );
        userList = new DragDropList( 2, true );
        tempList = new DragDropList( 4, true );

        systemList.setName( "DragDropList.System" );
        userList.setName( "DragDropList.User" );
        tempList.setName( "DragDropList.temp" );

        // Tooltip texts are localized through MsgAdmin; the drop-down buttons get their per-scope
        // entries later in createToolbar.
        newButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.create.tooltip" ) );
        duplicateButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.copy.tooltip" ) );
        exportButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.export.tooltip" ) );
        importButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.import.tooltip" ) );
        deleteButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.delete.tooltip" ) );
        activateButton.setToolTipText( MsgAdmin.getInstance().getMsg( "config.edit.activate.tooltip" ) );

        // createToolbar builds the scope actions and sets the initial enabled state of New,
        // Duplicate and Import; createListPanel adds only the tables whose scope is readable.
        add( createToolbar(), BorderLayout.NORTH );
        add( createListPanel(), BorderLayout.CENTER );
        add( createButtonPanel(), BorderLayout.SOUTH );
        // bind runs after the tables exist, because it registers on their selection models. The
        // updateButtonStates call that follows disables every selection-dependent button, since no
        // row exists yet.
        bind();
        // initialize button states.
        updateButtonStates();
    }

    /**
     * Registers all three selection models with one listener so they coordinate, and all three
     * lists with the change listener. Escape and F1 are bound with WHEN_IN_FOCUSED_WINDOW, so they
     * work wherever focus lies inside the dialog.
     */
    private void bind()
    {
        systemList.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );
        userList.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );
        tempList.getTable().getSelectionModel().addListSelectionListener( listSelectionListener );

        systemList.addPropertyChangeListener( "ConfigurationChanges", configChangeListener );
        userList.addPropertyChangeListener( "ConfigurationChanges", configChangeListener );
        tempList.addPropertyChangeListener( "ConfigurationChanges", configChangeListener );

        // simulate escape pressed

        getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        // Escape disposes the dialog directly and does not fire "closeDialog", unlike the Close
        // button in actionPerformed.
        getActionMap().put( "escape", new AbstractAction() {

            /**
             * {@inheritDoc}
             */
            public void actionPerformed( ActionEvent e )
            {
                dialog.dispose();
            }
        } );

        getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "help" );
        // F1 opens the same help topic as the Help button, with the dialog as parent.
        getActionMap().put( "help", new AbstractAction() {

            /**
             * {@inheritDoc}
             */
            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.showHelp( "manage-configurations", false, dialog );
            }
        } );
    }

    /**
     * Notifies the listeners and updates all tables.
     */
    private void refreshTables()
    {
        // The old and new values differ, so firePropertyChange always delivers the event. The
        // three fireTableDataChanged calls only redraw the rows each model already holds and do
        // not reread them from ConfigurationManager.
        firePropertyChange( "reloadConfigTable", false, true );
        systemList.getModel2().fireTableDataChanged();
        userList.getModel2().fireTableDataChanged();
        tempList.getModel2().fireTableDataChanged();
    }

    /**
     * get the selected configuration from the tables.
     * 
     * @return configuration
     */
    public Configuration getSelectedConfiguration()
    {
        // Column 0 of each model holds the Configuration object itself, as added in
        // loadConfigurations.
        Object terrConfig = getSelectedRowValue( tempList.getTable(), 0 );
        Object userConfig = getSelectedRowValue( userList.getTable(), 0 );
        Object sysConfig = getSelectedRowValue( systemList.getTable(), 0 );
        // Tables are checked in the order temp, user, system. Because the selection listener keeps
        // a single table selected, normally only one of the three values is non-null.
        if( terrConfig != null && terrConfig instanceof Configuration )
        {
            return (Configuration)terrConfig;
        }
        if( userConfig != null && userConfig instanceof Configuration )
        {
            return (Configuration)userConfig;
        }
        if( sysConfig != null && sysConfig instanceof Configuration )
        {
            return (Configuration)sysConfig;
        }
        // Null when no table has a selected row; callers then disable buttons or skip their
        // action.
        return null;
    }

    /**
     * Retrieve the value of the selected row in the given table.
     * 
     * @param listTable the table
     * @param column the column of the value
     * @return the value or null if no row is selected
     */
    private Object getSelectedRowValue( JTable listTable, int column )
    {
        // getSelectedRow returns -1 when nothing is selected, which this method turns into null.
        int selRow = listTable.getSelectedRow();
        if( selRow >= 0 )
        {
            return listTable.getModel().getValueAt( selRow, column );
        }
        return null;
    }

    /**
     * Enables or disables the buttons depending on the selected configuration.
     */
    private void updateButtonStates()
    {
        // Every selection-dependent button is derived from the one selected configuration,
        // whichever table it sits in.
        Configuration active = getSelectedConfiguration();
        if( active != null )
        {
            // Activate is offered only when the selection is not already the current
            // configuration, compared with equals.
            final boolean isCurrent = ConfigurationManager.getInstance().getCurrent().equals( active );

            activateButton.setEnabled( !isCurrent );
            // Delete follows the writeability of the selected configuration's scope. Example: a
            // scope-1 entry in a read-only scope keeps Delete disabled.
            deleteButton.setEnabled( ConfigurationManager.isWriteable( active.getScope() ) );
            // Duplicate needs at least one scope action, built in createToolbar, and a readable
            // source scope to copy from.
            duplicateButton.setEnabled( duplicateButton.hasActions() && ConfigurationManager.isReadable( active.getScope() ) );
            // Export needs nothing beyond a selection.
            exportButton.setEnabled( true );
        }
        else
        {
            // New and Import are not touched here; their enabled state is set once in
            // createToolbar and does not depend on the selection.
            activateButton.setEnabled( false );
            deleteButton.setEnabled( false );
            duplicateButton.setEnabled( false );
            exportButton.setEnabled( false );
        }
    }

    /**
     * on creation fill dialog with data.
     * 
     * @param configurations List<Configuration>
     */
    public void loadConfigurations( List<Configuration> configurations )
    {
        // Empty tables first.

        systemList.clearRows();
        // Clearing first makes repeated calls replace the table contents instead of appending
        // duplicates.
        userList.clearRows();
        tempList.clearRows();

        // Now fill them with corresponding elements.

        for( Configuration baseConfig : configurations )
        {
            // The scope decides the table. Example: a configuration with scope 2 becomes a row in
            // userList, and scopes other than 1, 2 and 4 are not shown at all.
            switch( baseConfig.getScope() )
            {
                case 1:
                    systemList.getModel2().addRow( new Object[] { baseConfig } );
                    // Each added row triggers a full data-changed event for that model.
                    systemList.getModel2().fireTableDataChanged();
                    break;
                case 2:
                    userList.getModel2().addRow( new Object[] { baseConfig } );
                    userList.getModel2().fireTableDataChanged();
                    break;
                case 4:
                    tempList.getModel2().addRow( new Object[] { baseConfig } );
                    tempList.getModel2().fireTableDataChanged();
                    break;
                default:
                    break;
            }
        }

        // Clearing the rows may have removed the selection, so the button states are recomputed
        // from what is now selected.
        updateButtonStates();
    }

    /**
     * The panel with the message area and the close and help buttons.
     * 
     * @return JComponent
     */
    private JComponent createButtonPanel() {
        // The first column is FILL, so the message panel takes the spare width and the two buttons
        // sit at preferred size on the right.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                                                   BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        TableLayout layout = new TableLayout( new double[][] { { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED }, { TableLayout.PREFERRED } } );
        layout.setHGap( 10 );
        layout.setVGap( 10 );
        buttonPanel.setLayout( layout );

        // Help button
        helpButton.setName( "inet.lib.help" );
        helpButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent arg0 )
            {
                HelpUtils.showHelp( "manage-configurations", false, dialog );
            }
        } );

        okButton.setName( "inet.lib.ok" );
        okButton.addActionListener( this );
        // Making Close the default button lets Enter close the dialog through the same path as a
        // click.
        dialog.getRootPane().setDefaultButton( okButton );

        buttonPanel.add( messagePanel, "0,0" );

        List<JButton> buttonList = new ArrayList<JButton>();
        buttonList.add( okButton );
        buttonList.add( helpButton );
        JButton[] buttons = buttonList.toArray( new JButton[buttonList.size()] );
        // sortButtons may reorder the array in place, and the resulting order decides which column
        // each button gets.
        SwingFunctions.sortButtons( buttons );

        for( int i = 0; i < buttons.length; ++i )
        {
            // Index 0 goes to column 1, because column 0 already holds the message panel.
            buttonPanel.add( buttons[i], (i + 1) + ",0" );
        }
        return buttonPanel;
    }

    /**
     * The lists in center position.
     * 
     * @return JComponent
     */
    private JComponent createListPanel()
    {
        // create dummy panles in order to get a smooth layout of elements. And also add a workaround to
        // keep a small gap if the dialog is too large.

        JPanel panel = new JPanel();
        // The panel is opaque so the shaded background from alternateShade actually shows.
        panel.setOpaque( true );
        panel.setBackground( SwingUtils.alternateShade( 0, panel.getBackground() ) );

        List<JLabel> labelList = new ArrayList<JLabel>();

        // Rows 0 to 2 hold the system, user and temp tables at preferred height, and a FILL row
        // takes the remaining height.
        panel.setLayout( new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.FILL } } ) );
        // Only readable scopes get a visible table. An unreadable scope's list still exists and
        // stays bound, but is never added to the panel.
        if( ConfigurationManager.isReadable( 1 ) )
        {
            panel.add( systemList, "0,0" );
            labelList.add( systemList.getScopeLabel() );
        }
        if( ConfigurationManager.isReadable( 2 ) )
        {
            panel.add( userList, "0,1" );
            labelList.add( userList.getScopeLabel() );
        }
        // With temp readable the filler goes into row 3; otherwise it sits in row 2, whose
        // FILL-free PREFERRED sizing then follows the filler panel instead of a table.
        if( ConfigurationManager.isReadable( 4 ) )
        {
            panel.add( tempList, "0,2" );
            // Add a dummy panel to fill the space.
            panel.add( new JPanel(), "0,3" );
            labelList.add( tempList.getScopeLabel() );
        }
        else
        {
            // Fill up the space between the header and the footer panel.
            panel.add( new JPanel(), "0,2" );
        }
        // Only the labels of the tables that are shown are collected, so their widths are
        // equalized and the visible tables line up.
        SwingUtils.equalizeLabelWidths( labelList );
        return SwingUtils.wrapInScrollPane(panel);

    }

    /**
     * toolbar at the top.
     * 
     * @return JComponent
     */
    private JComponent createToolbar()
    {
        JPanel toolbar = new JPanel();
        toolbar.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 2 ),
                                                               BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );

        // Seven columns: four action buttons, a FILL gap in column 4, then Import and Export
        // pushed to the right edge.
        TableLayout layout = new TableLayout( new double[][] { { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED }, { TableLayout.PREFERRED } } );
        layout.setHGap( 10 );
        layout.setVGap( 10 );
        toolbar.setLayout( layout );

        newButton.setName( "ConfigSelectionPanel_btnNew" );
        // Each drop-down gets its own ScopeAction instances, with the button as trigger, so
        // ScopeAction can tell New, Duplicate and Import apart. The button stays disabled when no
        // scope is both readable and writable.
        List<AbstractAction> actionList = createScopeActions( newButton );
        newButton.setActions( actionList );
        newButton.setEnabled( actionList.size() > 0 );

        duplicateButton.setName( "ConfigSelectionPanel_btnDuplicate" );
        actionList = createScopeActions( duplicateButton );
        duplicateButton.setActions( actionList );
        duplicateButton.setEnabled( actionList.size() > 0 );

        deleteButton.setName( "ConfigSelectionPanel_btnDelete" );
        // Delete, Activate and Export are plain buttons handled by this panel's actionPerformed.
        deleteButton.addActionListener( this );

        activateButton.setName( "ConfigSelectionPanel_btnActivate" ); // $NON-NLS-1$
        activateButton.addActionListener( this );

        importButton.setName( "ConfigSelectionPanel_btnImport" );
        actionList = createScopeActions( importButton );
        importButton.setActions( actionList );
        importButton.setEnabled( actionList.size() > 0 );

        exportButton.setName( "ConfigEditPanel_btnExport" );
        exportButton.addActionListener( this );

        toolbar.add( this.newButton, "0,0" );
        toolbar.add( this.duplicateButton, "1,0" );
        toolbar.add( this.deleteButton, "2,0" );
        toolbar.add( this.activateButton, "3,0" );
        // column 4 stays empty as gap
        toolbar.add( this.importButton, "5,0" );
        toolbar.add( this.exportButton, "6,0" );

        return toolbar;
    }

    /**
     * Create on drop down button the actions for each readable and writable configuration scope.
     */
    private List<AbstractAction> createScopeActions( Object trigger )
    {
        // Actions are built in the order system, user, temp. A scope gets an entry only if it is
        // both readable and writable, so the list holds between zero and three actions.
        List<AbstractAction> actionList = new ArrayList<AbstractAction>();
        if( ConfigurationManager.isReadable( 1 ) && ConfigurationManager.isWriteable( 1 ) )
        {
            actionList.add( new ScopeAction( 1, trigger, ConfigIcons.getIcon("config_system_16.png") ) );
        }
        if( ConfigurationManager.isReadable( 2 ) && ConfigurationManager.isWriteable( 2 ) )
        {
            actionList.add( new ScopeAction( 2, trigger, ConfigIcons.getIcon("config_user_16.png") ) );
        }
        if( ConfigurationManager.isReadable( 4 ) && ConfigurationManager.isWriteable( 4 ) )
        {
            actionList.add( new ScopeAction( 4, trigger, ConfigIcons.getIcon("config_temp_16.png") ) );
        }
        return actionList;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent evt )
    {

        // One handler serves the Delete, Activate, Close and Export buttons and tells them apart
        // by comparing the event source with each button.
        Object source = evt.getSource();

        if( source.equals( deleteButton ) )
        {
            Configuration config = getSelectedConfiguration();
            if( config != null )
            {
                // The confirmation text includes the configuration name. A stronger title and text
                // replace it when the configuration to delete is the current one.
                String title = MsgAdmin.getInstance().getMsg( "config.edit.delete.title" );
                String text = MsgAdmin.getInstance().getMsg( "config.edit.delete.message", config.getName() );

                if( config.equals( ConfigurationManager.getInstance().getCurrent() ) )
                {
                    title = MsgAdmin.getInstance().getMsg( "config.edit.deleteActive.title" );
                    text = MsgAdmin.getInstance().getMsg( "config.edit.deleteActive.message", config.getName() );
                }

                // Nothing is removed unless the user confirms with Yes; closing the dialog or
                // answering No leaves the configuration untouched.
                if( JOptionPane.showConfirmDialog( this, text, title, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    // this removes the UI table entry.
                    int toDelete = tempList.getTable().getSelectedRow();
                    // Each table's selected row is removed if it has one. Since only one table
                    // keeps a selection, this normally removes a single row.
                    if( toDelete != -1 )
                    {
                        tempList.getModel2().removeRow( toDelete );
                    }

                    toDelete = systemList.getTable().getSelectedRow();
                    if( toDelete != -1 )
                    {
                        systemList.getModel2().removeRow( toDelete );
                    }

                    toDelete = userList.getTable().getSelectedRow();
                    if( toDelete != -1 )
                    {
                        userList.getModel2().removeRow( toDelete );
                    }

                    // delete persistent configuration as well
                    ConfigurationManager.getInstance().delete( config );
                    // The refresh runs after ConfigurationManager.delete has removed the stored
                    // configuration, so listeners reloading on "reloadConfigTable" no longer see
                    // it.
                    refreshTables();
                }
            }
        }
        else if( source.equals( activateButton ) )
        {
            Configuration config = getSelectedConfiguration();
            if( config != null )
            {
                // The selected configuration becomes the current one, and the tables are repainted
                // so the change shows.
                ConfigurationManager.getInstance().setCurrent( config );
                refreshTables();
            }
        }
        else if( source.equals( okButton ) )
        {
            // let the locale/preference listeners know that we are done with data input.
            firePropertyChange( "closeDialog", false, true ); //$NON-NLS-1$
            // "closeDialog" is fired before dispose, so listeners are told that input is finished
            // while the panel still exists.
            dialog.dispose();
        }
        else if( source.equals( exportButton ) )
        {
            Configuration config = getSelectedConfiguration();
            if( config != null )
            {
                // The chooser proposes the configuration name as the file name and filters for
                // .properties files.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setSelectedFile( new File( config.getName() ) );
                FileNameExtensionFilter filter = new FileNameExtensionFilter( "Configuration files (*.properties)", "properties" );
                fileChooser.setFileFilter( filter );
                int returnVal = fileChooser.showSaveDialog( this );

                if( returnVal == JFileChooser.APPROVE_OPTION )
                {
                    FileOutputStream out = null;
                    boolean exported = false;
                    try
                    {
                        File file = fileChooser.getSelectedFile();
                        // A name without any dot gets ".properties" appended. Example: "report"
                        // becomes "report.properties", while "report.cfg" is kept as chosen.
                        if( file != null )
                        {
                            // test for extension;
                            if( file.getName().indexOf( "." ) == -1 )
                            {
                                // add the proper extension.
                                file = new File( file.getAbsolutePath() + ".properties" );
                            }
                            // ok starts true, so the overwrite question is asked only for a file
                            // that already exists; answering No skips the write.
                            boolean ok = true;
                            if( file.exists() )
                            {
                                // avoid adding more messages to the swing loop. ask the user if he is aware that this file is already there.
                                int answer = JOptionPane.showConfirmDialog( this,
                                                                            MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ),
                                                                            MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ),
                                                                            JOptionPane.YES_NO_OPTION );
                                ok = (answer == JOptionPane.YES_OPTION);
                            }
                            // if the user wants to overwrite or the file (name) does not exist before, then ..
                            if( ok )
                            {
                                // The wait cursor is set only when a write actually starts; the
                                // reset after the finally block covers both success and failure.
                                setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

                                // Opening the stream may throw FileNotFoundException, for example
                                // for a directory or a path the user cannot write, which the
                                // handler below reports.
                                out = new FileOutputStream( file );
                                ConfigurationManager.getInstance().exportToStream( config.getScope(), config.getName(), out );
                                // exported turns true only after exportToStream returns without an
                                // exception.
                                exported = true;
                            }
                        }
                    }
                    catch( SecurityException sx )
                    {
                        // Each failure type shows its own localized message under a shared title;
                        // exported stays false, so no success message follows.
                        JOptionPane.showMessageDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.errorExport.S.msg" ),
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorExport.title" ), // $NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    catch( FileNotFoundException fx )
                    {
                        JOptionPane.showMessageDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.errorExport.FNF.msg" ),
                        		MsgAdmin.getInstance().getMsg("filechooser.errorExport.title"), // $NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    catch( IOException iox )
                    {
                        JOptionPane.showMessageDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.errorExport.IOE.msg" ),
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorExport.title" ), // $NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    finally
                    {
                        // The stream is closed whether or not the export succeeded; an error
                        // during close is ignored because the outcome is already decided.
                        if( out != null )
                        {
                            try
                            {
                                out.close();
                            }
                            catch( IOException e )
                            {
                                // does not really matter anymore.
                            }
                        }
                    }
                    if( exported )
                    {
                        // Success is reported inline in the message panel instead of a modal
                        // dialog.
                        messagePanel.showMessage( MsgAdmin.getInstance().getMsg( "config.edit.export.ok", config.getName() ) ); //$NON-NLS-1$
                    }
                    // The cursor is reset even when the export failed or the user declined to
                    // overwrite.
                    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * A class to represent the various scopes in the list of action options.
     */
    private class ScopeAction extends AbstractAction {

        /**
         * The scope decides where a new, duplicated or imported configuration goes, and trigger
         * records which drop-down button owns this action.
         */
        private final int scope;
        private final Object trigger;

        /**
         * Create a new action to create an entry in the corresponding levels
         * 
         * @param scope int
         * @param triggerResouce Object
         * @param icon Icon
         */
        public ScopeAction( int scope, Object triggerResouce, Icon icon )
        {
            this.scope = scope;
            this.trigger = triggerResouce;
            // baseKey ends up holding the localized tooltip text for the scope and stays empty for
            // any scope other than 1, 2 or 4.
            String baseKey = ""; //$NON-NLS-1$
            switch( scope )
            {
                case 1:
                    // The localized label is stored as the outer panel's name and read back below
                    // as the action's display name.
                    ConfigurationManagePanel.this.setName( MsgAdmin.getInstance().getMsg( "config.edit.create.system" ) );
                    baseKey = MsgAdmin.getInstance().getMsg( "config.edit.scope.system.tooltip" );
                    break;
                case 2:
                    ConfigurationManagePanel.this.setName( MsgAdmin.getInstance().getMsg( "config.edit.create.user" ) );
                    baseKey = MsgAdmin.getInstance().getMsg( "config.edit.scope.user.tooltip" );
                    break;
                case 4:
                    ConfigurationManagePanel.this.setName( MsgAdmin.getInstance().getMsg( "config.edit.create.temp" ) );
                    baseKey = MsgAdmin.getInstance().getMsg( "config.edit.scope.temp.tooltip" );
                    break;
                default:
                    break;
            }

            // For a scope outside the switch, the name shown is whatever name the panel already
            // had.
            putValue( Action.NAME, ConfigurationManagePanel.this.getName() );
            putValue( Action.LARGE_ICON_KEY, icon );
            putValue( Action.SMALL_ICON, icon );
            // put short description into status bar as needed.
            putValue( Action.SHORT_DESCRIPTION, baseKey );
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent e )
        {
            // Behaviour depends on which button this action was built for: Import reads a file,
            // while New and Duplicate create a configuration in this action's scope.
            ConfigurationManager confMgr = ConfigurationManager.getInstance();

            if( trigger.equals( importButton ) )
            {
                // For scope 4 an informational message is shown first, and the import then
                // continues as for any other scope.
                if( scope == 4 )
                {
                    JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                    		MsgAdmin.getInstance().getMsg( "config.edit.create.temp.designer" ) ); //$NON-NLS-1$
                }

                String value = ""; //$NON-NLS-1$
                JFileChooser fileChooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter( "Configuration files (*.properties)", "properties" );
                fileChooser.setFileFilter( filter );
                int returnVal = fileChooser.showOpenDialog( ConfigurationManagePanel.this );

                if( returnVal == JFileChooser.APPROVE_OPTION )
                {
                    FileInputStream in = null;
                    boolean imported = false;
                    try
                    {
                        File file = fileChooser.getSelectedFile();
                        if( file != null )
                        {
                            // by default use the filename as configuration name.
                            String name = file.getName();
                            // The extension is cut at the last dot. Example:
                            // "report.settings.properties" gives the base name "report.settings",
                            // and a name without a dot is used unchanged.
                            if( name.indexOf( "." ) > -1 )
                            {
                                name = name.substring( 0, name.lastIndexOf( "." ) );
                            }

                            ConfigurationManagePanel.this.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

                            // The configuration name is derived by createUniqueName from the scope
                            // and the base name; the same value appears in the success message.
                            value = ColorConstants.createUniqueName( scope, name );
                            in = new FileInputStream( file );
                            // The file contents are imported under the derived name into this
                            // action's scope; imported turns true only after that call returns.
                            confMgr.importFromStream( scope, value, in );
                            imported = true;
                        }
                    }
                    catch( SecurityException sx )
                    {
                        JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorImport.S.msg" ), // $NON-NLS-1$
                        		MsgAdmin.getInstance().getMsg( "config.edit.import.error.title" ), //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    catch( FileNotFoundException e1 )
                    {
                        JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorImport.FNF.msg" ), // $NON-NLS-1$
                        		MsgAdmin.getInstance().getMsg( "config.edit.import.error.title" ), //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    catch( IOException iox )
                    {
                        JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorImport.IOE.msg" ), // $NON-NLS-1$
                        		MsgAdmin.getInstance().getMsg( "config.edit.import.error.title" ), //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    catch( IllegalArgumentException iax )
                    {
                        // Unlike export, the import also reports an IllegalArgumentException,
                        // shown with its own message under the import error title.
                        JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                        		MsgAdmin.getInstance().getMsg( "filechooser.errorExport.IAE.msg" ), // $NON-NLS-1$
                        		MsgAdmin.getInstance().getMsg( "config.edit.import.error.title" ), //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE );
                    }
                    finally
                    {
                        // The input stream is closed in every case, and an error during close is
                        // ignored.
                        if( in != null )
                        {
                            try
                            {
                                in.close();
                            }
                            catch( IOException e1 )
                            {
                                // does not matter anymore.
                            }
                        }
                    }

                    if( imported )
                    {
                        ConfigurationManagePanel.this.messagePanel.showMessage( MsgAdmin.getInstance().getMsg( "config.edit.import.ok", value ) ); //$NON-NLS-1$
                    }
                    // The cursor is reset whether or not the import succeeded.
                    ConfigurationManagePanel.this.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                }

                // The tables are refreshed even when the file chooser was cancelled.
                ConfigurationManagePanel.this.refreshTables();
            }
            else if( trigger.equals( newButton ) || trigger.equals( duplicateButton ) )
            {
                // Scope 4 gets the same informational message before a configuration is created or
                // duplicated.
                if( scope == 4 )
                {
                    JOptionPane.showMessageDialog( ConfigurationManagePanel.this,
                    		MsgAdmin.getInstance().getMsg( "config.edit.create.temp.designer" ) ); //$NON-NLS-1$
                }
                Configuration newConfig = null;

                // Duplicate copies the currently selected configuration into this action's scope,
                // which may differ from the scope of the source.
                if( trigger.equals( duplicateButton ) )
                {
                    Configuration selectedConfiguration = getSelectedConfiguration();
                    if( selectedConfiguration != null )
                    {
                        newConfig = ColorConstants.copyConfiguration( scope, selectedConfiguration );
                    }
                }
                else
                {
                    // create a new element with default settings.
                    newConfig = confMgr.create( scope, ColorConstants.createUniqueName( scope, "Default" ) );
                }

                // newConfig is null when Duplicate ran with nothing selected; in that case nothing
                // is flushed or selected.
                if( newConfig != null )
                {
                    try
                    {
                        // flush writes the new configuration to its store. A BackingStoreException
                        // is only printed, and the refresh and selection still go ahead.
                        newConfig.flush();
                    }
                    catch( BackingStoreException e1 )
                    {
                        e1.printStackTrace();
                    }

                    // After the repaint, the target scope's table model is searched for the new
                    // configuration.
                    ConfigurationManagePanel.this.refreshTables();

                    // now search the table and select the new element.
                    DragDropList table = null;
                    // The scope-to-table mapping matches the one in loadConfigurations, so the
                    // search happens in the table that shows this scope.
                    switch( scope )
                    {
                        case 1:
                            table = systemList;
                            break;

                        case 2:
                            table = userList;
                            break;

                        case 4:
                            table = tempList;
                            break;

                        default:
                            break;
                    }
                    if( table != null )
                    {
                        // get the model
                        DefaultTableModel model = table.getModel2();
                        // Rows are compared with equals. If the new configuration is not among the
                        // model's rows, the loop ends without selecting anything.
                        for( int i = 0; i < model.getRowCount(); i++ )
                        {
                            Object value = model.getValueAt( i, 0 );

                            if( value.equals( newConfig ) )
                            {
                                // select the new created entry
                                JTable listTable = table.getTable();
                                // Setting the selection fires the shared listener, which clears
                                // the other tables and updates the button states for the new
                                // entry.
                                listTable.getSelectionModel().setSelectionInterval( i, i );
                                // scroll to made visible.
                                listTable.scrollRectToVisible( listTable.getCellRect( i, 0, true ) );
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the focus for the close button later on the event dispatch thread.
     */
    public void focusOkButton()
    {
        // The focus request is queued on the event dispatch thread so it runs after events already
        // pending, such as those from showing the dialog.
        SwingUtilities.invokeLater( new Runnable() {

            /**
             * {@inheritDoc}
             */
            public void run()
            {
                okButton.requestFocus();
            }

        } );
    }

}
