/*
 * Shows datasource configurations in a sortable table and offers buttons, a context menu and
 * keyboard shortcuts to add, edit, remove, duplicate, import, export, copy and move them between
 * preference scopes. Changes are written through the static configuration manager and never
 * straight into the table model. Scope 3 is a read-only picker: the table allows single selection,
 * and one button opens the full manager dialog for the selected entry. Table events go to one
 * inner handler. It sets which buttons are enabled and re-fires double-clicks and selection
 * changes, on a later event-queue turn, to listeners registered on the panel.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel for editing a list of datasource configurations.
 * This editor component consists of a table listing all available configurations
 * and a set of buttons for maintaining the table.
 * <p>
 * With the preference scope 3 the editor only shows the table and a button that
 * opens the datasource manager dialog. With any other scope it shows buttons for
 * adding, editing, removing, duplicating, importing and exporting configurations.
 */
public class DataSourceEditor extends JPanel
{
    /**
     * Localized message lookup for the default locale, used for every button label, menu text and
     * dialog.
     */
    private DialogUtils messages = DialogUtils.getInstance( Locale.getDefault() );

    /**
     * Only created in scope 3; in every other scope it stays null and the six buttons below are
     * created instead.
     */
    private JButton editListButton;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton importButton;
    private JButton exportButton;
    private JButton duplicateButton;
    private JSortedTable configTable;
    private DataSourceTableModel tableModel;
    private EditorEventHandler eventHandler;
    private Vector<ActionListener> actionListeners;
    private Vector<ListSelectionListener> selectionListeners;
    /**
     * Command string set on the action event fired for a double-click on a row; it is never null
     * and defaults to "".
     */
    private String actionCommand;
    /**
     * Scope whose configurations the table lists and to which add, edit, remove, duplicate and
     * import apply.
     */
    private int preferenceScope;
    /**
     * Whether the manager allows writing to preferenceScope; it decides which buttons are enabled
     * and whether the edit button reads "edit" or "show".
     */
    private boolean writeable;
    /**
     * Used by the Tab and Shift+Tab bindings to move focus away from the table.
     */
    private KeyboardFocusManager focusManager;

    /**
     * Static, so the directory last used for import or export is shared by every editor instance
     * in the JVM.
     */
    private static String lastDirectory = "";

    /**
     * Passed unchanged to the table model, which does the filtering.
     */
    private final boolean filterDll;

    /**
     * Context menu with the copy/move targets. It is built in every scope, but it can only be
     * opened when scope is not 3, because only then is the popup mouse listener installed.
     */
    private JPopupMenu popupMenu;

    /**
     * Creates a datasource editor panel for managing datasource configurations.
     * @param filterDll the dll filter flag passed to the table model
     */
    public DataSourceEditor( boolean filterDll )
    {
        // Defaults to scope 3, the read-only picker with the single edit list button.
        this( 3, filterDll );
    }

    /**
     * Creates a datasource editor panel for managing datasource configurations
     * based on the specified preference scope.
     * @param preferenceScope the scope of the configurations; 3 shows only the table and an edit list button
     * @param filterDll the dll filter flag passed to the table model
     */
    public DataSourceEditor( int preferenceScope, boolean filterDll )
    {
        // The 10 pixel horizontal gap separates the table from the button column on the east side.
        super( new BorderLayout( 10, 0 ) );
        // All three fields must be assigned before initFields and setupGUI run: the table model
        // reads preferenceScope and filterDll, and the button setup reads writeable.
        this.preferenceScope = preferenceScope;
        this.writeable = DataSourceConfigurationManager.isWriteable( preferenceScope );
        this.filterDll = filterDll;
        initFields();
        setupGUI();
    }

    /**
     * Initializes the editor's fields.
     */
    private void initFields()
    {
        // The model is built for this scope only; other scopes appear only as popup targets.
        tableModel = new DataSourceTableModel( preferenceScope, filterDll );
        eventHandler = new EditorEventHandler();
        actionListeners = new Vector<ActionListener>();
        selectionListeners = new Vector<ListSelectionListener>();
        actionCommand = "";
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * Initializes the editor's GUI components.
     */
    private void setupGUI()
    {
        // The local shadows the field so the anonymous listeners below can capture it; the field
        // is assigned as well for use by the other methods.
        JSortedTable configTable = new JSortedTable( tableModel );
        this.configTable = configTable;
        configTable.setName( "config.datasource.configtable" );
        // Column 0 is also the column that the typed-letter search below compares against.
        configTable.getSorter().setSortingStatus( 0, 1 );
        configTable.setShowGrid( false );
        configTable.setIntercellSpacing( new Dimension( 0, 0 ) );
        configTable.setDefaultRenderer( Object.class, new DriverCellRenderer() );
        configTable.setPreferredScrollableViewportSize( new Dimension( 300, 200 ) );
        configTable.addKeyListener( new KeyAdapter()
        {
            // Typing a letter jumps to the next row whose first column starts with that letter,
            // ignoring case; repeated presses cycle through the matches. Example, rows Alpha,
            // Beta, Bravo, Cat with Beta selected: pressing b selects Bravo; pressing b again
            // finds that Cat does not match, rescans from the top and selects Beta again.
            public void keyPressed( KeyEvent evt )
            {
            	//so dass bei backspace, der cursor richtig wieder in den anfang gesetzt wird
            	if(evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            	{
            		if(tableModel.getRowCount() > 0)
            		{
            			// Backspace selects the first row and scrolls it into view; the search
            			// below then still runs with the backspace character.
            			configTable.getSelectionModel().setSelectionInterval(0, 0);
            	        configTable.scrollRectToVisible( configTable.getCellRect( 0, 0, true ));
            		}
            	}
            	
                char key = evt.getKeyChar();
                // Search starts from the top unless exactly one row is selected and it already
                // matches the key.
                int row = 0;
                // if the selected row starts with the key, continue searching after it
                if( configTable.getSelectedRowCount() == 1 )
                {
                    // The selected index is passed through getViewRow below, so here it is used as
                    // a model index and the search itself walks view rows.
                    int selectedRow = configTable.getSelectedRow();
                    if( tableModel.getValueAt( selectedRow, 0 ).toString().toLowerCase().startsWith(
                        String.valueOf( key ).toLowerCase() ) )
                    {
                        // Starting one view row past the current match is what makes repeated
                        // presses advance instead of reselecting the same row.
                        row = configTable.getViewRow( selectedRow ) + 1;
                        if( row >= tableModel.getRowCount() || !tableModel.getValueAt( configTable.getModelRow( row ), 0 ).toString().toLowerCase().startsWith(
                                    String.valueOf( key ).toLowerCase() ) )
                        {
                            // the next row does not match, so start at the first matching row from the top
                            for( row = 0; row < tableModel.getRowCount()
                                && !tableModel.getValueAt( configTable.getModelRow( row ), 0 ).toString().toLowerCase().startsWith(
                                    String.valueOf( key ).toLowerCase() ); row++ )
                            {
                            }
                        }
                    }
                }
                // Finds the first matching view row from the chosen start; if none matches, the
                // selection stays as it is.
                for( ; row < tableModel.getRowCount(); row++ )
                {
                    if( tableModel.getValueAt( configTable.getModelRow( row ), 0 ).toString().toLowerCase().startsWith(
                        String.valueOf( key ).toLowerCase() ) )
                    {
                        // Selection uses the view index, while values are read through
                        // getModelRow, so the match stays correct under any sort order.
                        configTable.getSelectionModel().setSelectionInterval( row, row );
                        configTable.scrollRectToVisible(configTable.getCellRect( row, 0, true ));
                        return;
                    }
                }
            }
        } );
        if( preferenceScope != 3 )
        {
            // Popup triggers differ by platform (press on some, release on others), so both events
            // are checked; the menu only opens when at least one row is selected.
            configTable.addMouseListener( new MouseAdapter()
            {
                public void mouseReleased( MouseEvent e )
                {
                    if( e.isPopupTrigger() )
                    {
                        if( configTable.getSelectedRowCount() > 0 )
                        {
                            popupMenu.show( (Component) e.getSource(), e.getX(), e.getY() );
                        }
                    }
                    else
                    {
                        super.mouseReleased( e );
                    }
                }

                public void mousePressed( MouseEvent e )
                {
                    if( e.isPopupTrigger() )
                    {
                        if( configTable.getSelectedRowCount() > 0 )
                        {
                            popupMenu.show( (Component) e.getSource(), e.getX(), e.getY() );
                        }
                    }
                    else
                    {
                        super.mousePressed( e );
                    }
                }
            } );
        }
        
        ////POPUP MENU für markierte objekte in andere modi kopieren / verschieben
        popupMenu = new JPopupMenu();
        // Scope constants and their tab labels are paired by index: scopes[i] is shown with
        // scopeNames[i].
        JMenuItem popupMenuItem = null;
        int[] scopes = { 1, 2, 4 };
        String[] scopeNames = {messages.getMsg( "dsm.systemtab" ), messages.getMsg( "dsm.usertab" ), messages.getMsg( "dsm.temptab" ) };
        // These strings are both the menu item names and the message key suffixes; the action
        // compares the item's name against commands[1] to tell a move from a copy.
        String[] commands = { "copyTo", "moveTo" };
        AbstractAction popupAction = new AbstractAction()
        {
			// Copies the selected configurations into the scope stored in the item's action
			// command and, for a move, removes them from the current scope. For each name that
			// already exists in the target, a dialog asks to skip, overwrite or save under a
			// unique name. If the user ticks remember, later conflicts reuse that answer without
			// asking again.
			public void actionPerformed(ActionEvent e)
			{
				if( e.getSource() instanceof JMenuItem )
				{
					final JMenuItem eMi = (JMenuItem)e.getSource();
					String title = eMi.getName();
					int scope = Integer.parseInt( eMi.getActionCommand() );
					// Menu items are only built for writable scopes, but the check is repeated
					// here at the time of the click.
					final boolean writeable = DataSourceConfigurationManager.isWriteable( scope );
					
					if( !writeable )
					{
						return;
					}
					
					
					// result of the dialog: 0 = skip, 1 = overwrite, 2 = save under a unique name
					int opt;
					final boolean moveTo = commands[1].equals( title );
					// The configurations are collected before any save, so changes the saves cause
					// to the table do not shift the rows being read.
					final int[] selectedRows = configTable.getSelectedRows();
					final ArrayList<DataSourceConfiguration> dscs = new ArrayList<DataSourceConfiguration>();
					for( int row : selectedRows )
					{
						dscs.add(tableModel.getConfigurationAt( row ));
					}
					// Tells the conflict dialog whether more than one item is pending, so it can
					// offer to remember the answer.
					final boolean multiple = dscs.size() > 1;
					boolean rememberResult = false;
					opt = 1;
					for( DataSourceConfiguration dsc : dscs )
					{
						final String cName = dsc.getConfigurationName();
						final boolean exists = DataSourceConfigurationManager.exists( cName, scope );
						if( !rememberResult )
						{
							// Without a remembered answer, opt is reset to overwrite so a name
							// that does not exist is simply saved; with one, the earlier dialog
							// answer carries over.
							opt = 1;
						}
						if( exists && !rememberResult )
						{
							String CName = cName;
							// Long names are cut to 17 characters plus "...", 20 characters in
							// all; a 25-character name shows as its first 17 characters followed
							// by the dots.
							if( CName.length() > 20 )
							{
								CName = CName.substring( 0, 17 ) + "...";
							}
							ConfigAlreadyExistsDialog dC = new ConfigAlreadyExistsDialog( DataSourceEditor.this, CName, multiple );
							opt = dC.getResult();
							rememberResult = dC.getRemembered();
						}
						
						if( opt == 0 && exists )
						{
							// A skipped item also skips the removal below, so a move leaves a
							// skipped configuration in its source scope.
							continue;
						}
						else if( opt == 1 || !exists )
						{
							DataSourceConfigurationManager.saveDataSourceConfiguration( dsc, scope );
							// Listeners are told about an addition only for a new name;
							// overwriting an existing one sends no notification here.
							if( !exists )
							{
								DataSourceConfigurationChangeListener[] dsclistn = DataSourceConfigurationManager.getDataSourceConfigurationListeners();
								for( DataSourceConfigurationChangeListener dscl : dsclistn )
								{
									dscl.addedDataSourceConfiguration( dsc );
								}
							}
						}
						else if( opt == 2 && exists )
						{
							// The copy gets a name unique in the target scope and takes over all
							// properties of the source configuration.
							DataSourceConfiguration dsc2 = new DataSourceConfiguration( DataSourceConfigurationManager.getUniqueName( dsc.getConfigurationName(), scope ));
							dsc2.addProperties( dsc.getProperties() );
							dsc = dsc2;
							DataSourceConfigurationManager.saveDataSourceConfiguration( dsc, scope );
							DataSourceConfigurationChangeListener[] dsclistn = DataSourceConfigurationManager.getDataSourceConfigurationListeners();
							for( DataSourceConfigurationChangeListener dscl : dsclistn )
							{
								dscl.addedDataSourceConfiguration( dsc );
							}
						}
						if( moveTo )
						{
							// Removal uses the original name and the editor's own scope, even when
							// the copy was saved under a new unique name.
							DataSourceConfigurationManager.removeDatasourceConfiguration( cName, preferenceScope );
						}
					}
				}
			}
        };
        // A separator goes between the copy group and the move group. A target scope is skipped
        // when it is the current scope or cannot be written, so the menu can be empty.
        for( int c = 0; c < commands.length; c++ )
        {
            if( c > 0 )
            {
                popupMenu.add( new JSeparator() );
            }
            for( int s = 0; s < scopes.length; s++ )
            {
                int scope = scopes[s];
                if( preferenceScope!= scope && DataSourceConfigurationManager.isWriteable( scope ) )
                {
                    // The scope label is passed as a parameter of the "dsc.copyTo" or "dsc.moveTo"
                    // message.
                    popupMenuItem = new JMenuItem( messages.getMsg( "dsc." + commands[c], scopeNames[s] ) );
                    popupMenuItem.setActionCommand( String.valueOf( scope ) );
                    popupMenuItem.setName( commands[c] );
                    popupMenuItem.addActionListener( popupAction );
                    popupMenu.add( popupMenuItem );
                }
            }
        }
        
        
        // Tab and Shift+Tab are rebound so focus leaves the table, instead of the table's default
        // behavior of moving between cells.
        configTable.add( popupMenu );
        InputMap im = configTable.getInputMap( JComponent.WHEN_FOCUSED );
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        configTable.getActionMap().put( "tab", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                focusManager.focusNextComponent( configTable );
            }
        } );
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "tab_shift" );
        configTable.getActionMap().put( "tab_shift", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                focusManager.focusPreviousComponent( configTable );
            }
        } );
        // Enter clicks the root pane's default button, replacing the table's default Enter
        // handling of moving to the next row.
        im.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
        configTable.getActionMap().put( "enter", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                getRootPane().getDefaultButton().doClick();
            }
        } );
        if( preferenceScope != 3 )
        {
            // Bound on the panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Delete removes the
            // selection whenever focus is anywhere inside the editor. It is not bound in scope 3.
            getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "remove" );
            getActionMap().put( "remove", new AbstractAction()
            {
                public void actionPerformed( ActionEvent e )
                {
                    removeConfigurations();
                }
            } );
        }

        JPanel buttonPanel;
        if( preferenceScope != 3 )
        {
            addButton = new JButton( messages.getMsg( "add" ) );
            // A non-writable scope still allows opening a configuration, but only for viewing,
            // hence the "show" label.
            editButton = new JButton( writeable ? messages.getMsg( "edit" ) : messages.getMsg( "show" ) );
            removeButton = new JButton( messages.getMsg( "remove" ) );
            duplicateButton = new JButton( messages.getMsg( "duplicate" ) );
            importButton = new JButton( messages.getMsg( "import" ) );
            exportButton = new JButton( messages.getMsg( "export" ) );

            // Only add and import depend on writeability at start; the other four need a selection
            // and are switched by valueChanged in the event handler.
            addButton.setEnabled( writeable );
            editButton.setEnabled( false );
            removeButton.setEnabled( false );
            duplicateButton.setEnabled( false );
            importButton.setEnabled( writeable );
            exportButton.setEnabled( false );

            addButton.addActionListener( eventHandler );
            editButton.addActionListener( eventHandler );
            removeButton.addActionListener( eventHandler );
            duplicateButton.addActionListener( eventHandler );
            importButton.addActionListener( eventHandler );
            exportButton.addActionListener( eventHandler );

            addButton.setName( "dseditor.button.add" );
            editButton.setName( "dseditor.button.edit" );
            removeButton.setName( "dseditor.button.remove" );
            duplicateButton.setName( "dseditor.button.duplicate" );
            importButton.setName( "dseditor.button.import" );
            exportButton.setName( "dseditor.button.export" );

            // Six rows, one for each button, with a vertical gap of 10 pixels.
            buttonPanel = new JPanel( new GridLayout( 6, 1, 3, 10 ) );
            buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
            buttonPanel.add( addButton );
            buttonPanel.add( editButton );
            buttonPanel.add( removeButton );
            buttonPanel.add( duplicateButton );
            buttonPanel.add( importButton );
            buttonPanel.add( exportButton );

            // Multiple selection lets remove, export and the copy/move menu act on several
            // configurations at once.
            configTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        }
        else
        {
            editListButton = new JButton( messages.getMsg( "editlist" ) );
            editListButton.addActionListener( eventHandler );
            editListButton.setName( "dseditor.button.editlist" );

            buttonPanel = new JPanel( new GridLayout( 1, 1, 3, 10 ) );
            buttonPanel.add( editListButton );

            // Scope 3 is a picker for one configuration, so only single selection is allowed.
            configTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // The buttons sit in NORTH at their preferred height, and the empty CENTER panel takes the
        // remaining height so the buttons are not stretched.
        JPanel borderPanel = new JPanel( new BorderLayout( 0, 0 ) );
        borderPanel.add( buttonPanel, BorderLayout.NORTH );
        borderPanel.add( new JPanel(), BorderLayout.CENTER );

        JScrollPane scrollPane = new JScrollPane( configTable );
        // Paints the area below the last row in the table's background color instead of the
        // viewport default.
        scrollPane.getViewport().setBackground( configTable.getBackground() );
        add( scrollPane, BorderLayout.CENTER );
        add( borderPanel, BorderLayout.EAST );

        configTable.addMouseListener( eventHandler );
        configTable.getSelectionModel().addListSelectionListener( eventHandler );
        // Clicks in the empty viewport area below the rows reach the handler, which then clears
        // the selection.
        scrollPane.getViewport().addMouseListener( eventHandler );
    }

    public boolean requestFocusInWindow()
    {
        // Focus goes to the table, so the letter search and the key bindings work right away.
        return configTable.requestFocusInWindow();
    }

    /**
     * Sets the action command text that will be fired when an action event (a
     * double-click on a row) occurs.
     * @param newcommand the action command
     */
    public void setActionCommand( String newcommand )
    {
        this.actionCommand = newcommand != null ? newcommand : "";
    }

    /**
     * Returns the action command text that is fired when an action event occurs.
     * @return the action command
     */
    public String getActionCommand()
    {
        return actionCommand;
    }

    /**
     * Adds an actionlistener to this object.
     * @param l The ActionListener
     */
    public void addActionListener( ActionListener l )
    {
        actionListeners.add( l );
    }

    /**
     * Removes an actionlistener from this object.
     * @param l The ActionListener
     */
    public void removeActionListener( ActionListener l )
    {
        actionListeners.remove( l );
    }

    /**
     * Fires an action event.
     * @param evt event
     */
    private void fireActionEvent( final ActionEvent evt )
    {
        // The listener list is copied first, so listeners added or removed while the event is
        // delivered do not change the set being notified. Delivery is deferred with invokeLater,
        // so listeners run after the current event has finished.
        final Object[] listeners = actionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                for( int i = 0; i < listeners.length; i++ )
                {
                    ((ActionListener) listeners[i]).actionPerformed( evt );
                }
            }
        } );
    }

    /**
     * Adds a listselectionlistener to this object.
     * @param l the ListSelectionListener
     */
    public void addListSelectionListener( ListSelectionListener l )
    {
        selectionListeners.add( l );
    }

    /**
     * Removes a listselectionlistener from this object.
     * @param l the ListSelectionListener
     */
    public void removeListSelectionListener( ListSelectionListener l )
    {
        selectionListeners.remove( l );
    }

    /**
     * Fires a listselection event.
     * @param event event
     */
    private void fireListSelectionEvent( final ListSelectionEvent event )
    {
        // Same snapshot and deferred delivery as fireActionEvent, for selection listeners.
        final Object[] listeners = selectionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                for( int i = 0; i < listeners.length; i++ )
                {
                    ((ListSelectionListener) listeners[i]).valueChanged( event );
                }
            }
        } );
    }

    /**
     * Selects the row of the passed configuration.
     * @return true if the passed configuration is contained in the configuration list
     */
    public boolean selectConfiguration( DataSourceConfiguration config )
    {
        // The model returns -1 when the configuration is not listed; in that case the selection is
        // cleared instead of left as it was.
        int row = tableModel.indexOfConfiguration( config );
        if( row != -1 )
        {
            configTable.setRowSelectionInterval( row, row );
            configTable.scrollRectToVisible( configTable.getCellRect( row, 0, true ) );
            return true;
        }
        else
        {
            configTable.clearSelection();
            return false;
        }
    }

    /**
     * Returns the datasource configuration of the row that is selected in the editor table.
     */
    public DataSourceConfiguration getSelectedConfiguration()
    {
        // Returns null when nothing is selected; with several rows selected, getSelectedRow gives
        // only the first one.
        int row = configTable.getSelectedRow();
        if( row != -1 )
        {
            return tableModel.getConfigurationAt( row );
        }
        return null;
    }

    /**
     * Displays a dialog for adding a new datasource configuration.
     */
    private void addConfiguration2()
    {
    	// Only reachable through the add button, which is never created in scope 3.
    	if( preferenceScope == 3 )
    	{
    		throw new IllegalArgumentException( "[DataSourceEditor - addConfiguration()] Invalid value for member 'preferenceScope'" );
    	}
    	// The dialog does the saving; a null result means it was cancelled, and the selection then
    	// stays as it was.
    	DataSourceConfiguration ds = DriverListDialog.showDriverDialog( getParentWindow(), preferenceScope );
    	if( ds != null )
    	{
			selectConfiguration( ds );
    	}
    }

    /**
     * Displays a dialog for editing the currently selected datasource configuration.
     */
    void editConfiguration2()
    {
        int row = configTable.getSelectedRow();
        if( row != -1 )
        {
            DataSourceConfiguration oldCfg = tableModel.getConfigurationAt( row );
            if( preferenceScope == 3 )
            {
                throw new IllegalArgumentException( "[DataSourceEditor - editConfiguration()] Invalid value for member 'preferenceScope'" );
            }
            // writeable is passed on so the dialog can show the configuration read-only in a scope
            // that cannot be written.
            DataSourceConfiguration newCfg = DataSourceDialog.showDialog( getParentWindow(), oldCfg, preferenceScope, writeable );
       		if( newCfg != null )
       		{
    			selectConfiguration( newCfg );
       		}
        }
    }

    /**
     * Removes the currently selected configurations from the list
     */
    private void removeConfigurations()
    {
        // Nothing happens if no row is selected, so Delete on an empty selection opens no dialog.
        int[] rows = configTable.getSelectedRows();
        int len = rows.length;
        if( len == 0 )
        {
            return;
        }
        // The configurations are read before the confirm dialog opens, so the dialog cannot change
        // which rows are removed.
        DataSourceConfiguration[] cfgs = new DataSourceConfiguration[len];
        for( int i = 0; i < len; i++ )
        {
            cfgs[i] = tableModel.getConfigurationAt( rows[i] );
        }

        if( JOptionPane.showConfirmDialog( this, messages.getMsg( "dsm.remove.text" ), messages.getMsg( "dsm.remove" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            DataSourceConfigurationManager.removeDatasourceConfigurations(cfgs, preferenceScope);
        }
    }

    /**
     * Creates a copy of the currently selected datasource configuration.
     */
    private void duplicateConfiguration()
    {
        int row = configTable.getSelectedRow();
        if( row != -1 )
        {
            DataSourceConfiguration oldCfg = tableModel.getConfigurationAt( row );
            // The new name is the localized "copy of" text, a space and the old name, made unique
            // within the scope by the manager.
            DataSourceConfiguration newCfg = DataSourceConfigurationManager.createDataSourceConfiguration(
                DataSourceConfigurationManager.getUniqueName( messages.getMsg( "dsc.copyof" ) + " " + oldCfg.getConfigurationName(), preferenceScope ),
                preferenceScope );

            // Properties are copied before save, so the stored configuration is complete.
            newCfg.addProperties( oldCfg.getProperties() );
            newCfg.save( preferenceScope );

            // The model is queried right after save, so it is expected to already list the new
            // configuration.
            int newrow = tableModel.indexOfConfiguration( newCfg );
            configTable.setRowSelectionInterval( newrow, newrow );
            scrollToRow( newrow );
        }
    }

    /**
     * Scrolls to a specified model row. The row is viewed at the recent rowheight.
     *
     * @param row int model index of the row of the table.
     */
    private void scrollToRow( int row )
    {
        // The rectangle starts at view row times row height. Example: a model row shown at view
        // row 4 with a row height of 16 scrolls to y = 64 with height 16.
        int rowH = configTable.getRowHeight();

        configTable.scrollRectToVisible( new Rectangle( 0, configTable.getViewRow( row ) * rowH, 1, rowH ) );
    }

    /**
     * Loads datasource configurations from a file.
     */
    private void importConfigurations()
    {
        // Any Throwable from the chooser, the XML read or the saves is shown as an error dialog,
        // so the remaining configurations in the file are not processed.
        try
        {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter( new javax.swing.filechooser.FileFilter()
            {
                @Override
                public boolean accept( File f )
                {
                    if( f.isDirectory() ) return true;

                    // The extension check ignores case and does not require a dot, so a name like
                    // "fooxml" also passes.
                    if( f.getName().toLowerCase().endsWith( "xml" ) )
                    {
                        return true;
                    }
                    return false;
                }

                @Override
                public String getDescription()
                {
                    return "XML File";
                }
            } );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.setCurrentDirectory( new File( lastDirectory ) );
            if( JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog( getParentWindow() ) )
            {
                File file = fileChooser.getSelectedFile();
                // Remembers the directory for the next import or export chooser, in every editor
                // instance.
                lastDirectory = file.getParentFile().getAbsolutePath();
                // A snapshot of the table taken before any save; the rows added by the import are
                // found later by comparing against it.
                DataSourceConfiguration[] old = tableModel.getConfigurationArray();
                DataSourceConfiguration[] cfgs = new DataSourceConfigurationXMLFileStore( file ).readDataSourceConfigurationFromXML();

                // result of the dialog: 0 = skip, 1 = overwrite, 2 = save under a unique name
                int opt;
                boolean rememberResult = false;
                opt = 1;
                for( DataSourceConfiguration cfg : cfgs )
                {
                    final String cName = cfg.getConfigurationName();
                    final boolean exists = DataSourceConfigurationManager.exists( cName, this.preferenceScope );
                    if( !rememberResult )
                    {
                        opt = 1;
                    }
                    if( exists && !rememberResult )
                    {
                        String CName = cName;
                        if( CName.length() > 20 )
                        {
                            CName = CName.substring( 0, 17 ) + "...";
                        }
                        ConfigAlreadyExistsDialog dC = new ConfigAlreadyExistsDialog( this, CName, cfgs.length > 1 );
                        opt = dC.getResult();
                        rememberResult = dC.getRemembered();
                    }
                    
                    if( opt == 0 && exists )
                    {
                        continue;
                    }
                    else if( opt == 1 || !exists )
                    {
                        DataSourceConfigurationManager.saveDataSourceConfiguration( cfg, this.preferenceScope );
                        if( !exists )
                        {
                            DataSourceConfigurationChangeListener[] dsclistn = DataSourceConfigurationManager.getDataSourceConfigurationListeners();
                            for( DataSourceConfigurationChangeListener dscl : dsclistn )
                            {
                                dscl.addedDataSourceConfiguration( cfg );
                            }
                        }
                    }
                    else if( opt == 2 && exists )
                    {
                        DataSourceConfiguration dsc2 = new DataSourceConfiguration( DataSourceConfigurationManager.getUniqueName( cfg.getConfigurationName(), this.preferenceScope ));
                        dsc2.addProperties( cfg.getProperties() );
                        cfg = dsc2;
                        DataSourceConfigurationManager.saveDataSourceConfiguration( cfg, this.preferenceScope );
                        DataSourceConfigurationChangeListener[] dsclistn = DataSourceConfigurationManager.getDataSourceConfigurationListeners();
                        for( DataSourceConfigurationChangeListener dscl : dsclistn )
                        {
                            dscl.addedDataSourceConfiguration( cfg );
                        }
                    }
                }
                // Each configuration in the table that equals none in the snapshot is newly added
                // and is added to the selection. The existing selection is kept, because
                // addRowSelectionInterval extends it rather than replacing it.
                DataSourceConfiguration[] now = tableModel.getConfigurationArray();
                Outer:for( DataSourceConfiguration n : now )
                {
                    int i;
                    for( i = 0; i < old.length; i++ )
                    {
                        if( n.equals( old[i] ) )
                        {
                            continue Outer;
                        }
                    }
                    int newrow = tableModel.indexOfConfiguration( n );
                    configTable.addRowSelectionInterval( newrow, newrow );
                    scrollToRow( newrow );
                }
            }
        }
        catch( Throwable e )
        {
            messages.showError( this, e );
        }
    }

    /**
     * Exports datasource configurations to a file.
     */
    private void exportConfigurations()
    {
        int[] rows = configTable.getSelectedRows();
        int len = rows.length;
        // With no selection the array is empty. The export button is disabled in that case, since
        // valueChanged only enables it for a selection.
        final DataSourceConfiguration[] cfgs = new DataSourceConfiguration[len];
        for( int i = 0; i < len; i++ )
        {
            cfgs[i] = tableModel.getConfigurationAt( rows[i] );
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter( new javax.swing.filechooser.FileFilter()
        {
            @Override
            public boolean accept( File f )
            {
                if( f.isDirectory() ) return true;

                // Unlike import, this check is case-sensitive; it only affects which files the
                // chooser lists.
                if( f.getName().endsWith( "xml" ) )
                {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription()
            {
                return "XML File";
            }
        } );
        fileChooser.setMultiSelectionEnabled( false );

        // One configuration suggests its own name as the file name; several suggest a fixed
        // generic name.
        String name = len == 1 ? cfgs[0].getConfigurationName() : "MultipleDataSources";
        fileChooser.setSelectedFile( new File( lastDirectory, name ) );
        // The loop shows the save dialog again when the user declines to overwrite. Example:
        // choosing "report" becomes "report.xml"; if that file exists, No reopens the chooser,
        // Cancel or closing the dialog returns without writing, and Yes falls through to the
        // export.
        while( JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog( getParentWindow() ) )
        {
            File file = fileChooser.getSelectedFile();
            // The directory is stored before ".xml" is added, which only changes the file name and
            // not its parent.
            lastDirectory = file.getParentFile().getAbsolutePath();
            String path = file.getAbsolutePath();
            file = new File( path.toLowerCase().endsWith( ".xml" ) ? path : path + ".xml" );
            if( file.exists() )
            {
                int res = JOptionPane.showConfirmDialog( this, messages.getMsg( "emi.file_exists_overwrite" ), messages.getMsg( "export" ), JOptionPane.YES_NO_CANCEL_OPTION );
                if( res == JOptionPane.NO_OPTION )
                {
                    continue;
                }
                if( res == JOptionPane.CANCEL_OPTION || res == JOptionPane.CLOSED_OPTION )
                {
                    return;
                }
            }
            DataSourceConfigurationManager.exportDataSourceConfigurations( cfgs, file );
            // Exits the loop after one successful export, so the chooser does not open again.
            break;
        }
    }

    /**
     * Returns the window component of the editor panel, or null if the editor is not in a window.
     */
    private Window getParentWindow()
    {
        // Finds the nearest enclosing Window, which may be a Dialog or a Frame; the edit list
        // action depends on that distinction.
        return (Window)SwingUtilities.getAncestorOfClass( Window.class, this );
    }

    /**
     * Handles mouse, action and list selection events of the editor.
     */
    private class EditorEventHandler extends MouseAdapter implements ActionListener, ListSelectionListener
    {
        // --- MouseListener methods ---

        public void mouseClicked( MouseEvent evt )
        {
            // Button 1 is the primary mouse button; a double-click only counts when it lands on an
            // actual row.
            if( evt.getButton() == 1 )
            {
                if( evt.getClickCount() > 1 && configTable.rowAtPoint( evt.getPoint() ) != -1 )
                {
                    // The source is the editor panel, not the table, so listeners see the same
                    // source as for selection events.
                    fireActionEvent( new ActionEvent( DataSourceEditor.this, ActionEvent.ACTION_PERFORMED, getActionCommand() ) );
                }
            }
        }

        public void mouseReleased( MouseEvent evt )
        {
            // Release repeats the press logic, so clicks that miss every row also clear the
            // selection.
            mousePressed( evt );
        }

        public void mousePressed( MouseEvent evt )
        {
            if( evt.getSource() == configTable )
            {
                // A press on the table outside any row, or anywhere on the viewport, clears the
                // selection, which disables the selection-dependent buttons.
                if( configTable.rowAtPoint( evt.getPoint() ) == -1 )
                {
                    configTable.getSelectionModel().clearSelection();
                }
            }
            else
            {
                configTable.getSelectionModel().clearSelection();
            }
        }

        // --- ActionListener methode ---

        public void actionPerformed( ActionEvent evt )
        {
            Object src = evt.getSource();
            // Saved so it can be restored at the end; the four slower actions show a wait cursor
            // while they run.
            Cursor oldCursor = getCursor();
            if( src == addButton )
            {
                addConfiguration2();
            }
            else if( src == editButton )
            {
                editConfiguration2();
            }
            else if( src == removeButton )
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                removeConfigurations();
            }
            else if( src == duplicateButton )
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                duplicateConfiguration();
            }
            else if( src == editListButton )
            {
                DataSourceConfiguration ds = getSelectedConfiguration();
                // The manager dialog is opened with the enclosing Dialog or Frame as owner; any
                // other window case is cast to Frame.
                if( getParentWindow() instanceof Dialog )
                {
                    DataSourceConfigurationManager.openDataSourceManagerDialog( (Dialog) getParentWindow(), ds );
                }
                else
                {
                    DataSourceConfigurationManager.openDataSourceManagerDialog( (Frame) getParentWindow(), ds );
                }
            }
            else if( src == importButton )
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                importConfigurations();
            }
            else if( src == exportButton )
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                exportConfigurations();
            }
            setCursor( oldCursor );
        }

        // --- ListselectionListener methode ---

        public void valueChanged( ListSelectionEvent evt )
        {
            // Scope 3 has none of these buttons, so only the selection event is passed on.
            if( preferenceScope != 3 )
            {
                int len = configTable.getSelectedRows().length;
                // One row allows every action. Edit is enabled even for a non-writable scope
                // because it then only shows the configuration, while duplicate and remove also
                // need write access.
                if( len == 1 )
                {
                    editButton.setEnabled( true );
                    duplicateButton.setEnabled( writeable );
                    removeButton.setEnabled( writeable );
                    exportButton.setEnabled( true );
                }
                else if( len > 1 )
                {
                    // Several rows allow only the actions that work on a list: remove, which needs
                    // write access, and export.
                    removeButton.setEnabled( writeable );
                    exportButton.setEnabled( true );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                }
                else
                {
                    removeButton.setEnabled( false );
                    exportButton.setEnabled( false );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                }
            }
            // The event is re-created with this editor as source, keeping the index range and the
            // adjusting flag, and is forwarded in every scope.
            fireListSelectionEvent( new ListSelectionEvent( DataSourceEditor.this, evt.getFirstIndex(), evt.getLastIndex(), evt.getValueIsAdjusting() ) );
        }
    }
}
