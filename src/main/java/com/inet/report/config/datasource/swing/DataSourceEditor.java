/*
 * Builds a Swing panel that lists the data source configurations of one preference scope in a
 * sortable table and lets the user add, edit, remove, duplicate, import, export, and copy or move
 * them to other scopes. The constructor stores the scope and its writability, creates the table
 * model and the shared LocalBehaviour handler, then builds the table, key bindings, popup menu and
 * button column. LocalBehaviour receives button clicks, mouse events and selection changes. It
 * dispatches to the private operation methods, keeps button enablement in step with the selection,
 * and re-fires double clicks and selection changes to this panel's own listeners on the event
 * thread. With scope 3 the panel shows only a single-select table and one button that opens the
 * manager dialog, and the add and edit operations throw if called.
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
import java.awt.Point;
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
import javax.swing.filechooser.FileFilter;

/**
 * {@link JPanel} for showing and working with DataSourceConfigurations.
 */
public class DataSourceEditor extends JPanel {

    /**
     * Message lookup for the default locale, used for every button and menu label and dialog text,
     * and for showing import errors.
     */
    private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());

    /**
     * The editconfigList button exists only in scope 3 and the other six only in other scopes, so
     * each group stays null in the other mode. LocalBehaviour tells them apart by comparing event
     * sources with these fields by identity.
     */
    private JButton editconfigList, addconfig, editconfig, removeconfig, importconfig, exportconfig, duplicateconfig;

    /**
     * Sortable table whose view order can differ from the model order, so code that depends on
     * on-screen order converts with getViewRow and getModelRow.
     */
    private JSortedTable configtable;

    /**
     * Built for the same preferenceScope and filterDll as this panel; all lookups by row index go
     * through it.
     */
    private DataSourceTableModel tablemodel;

    /**
     * The single handler registered as action listener on every button, as mouse listener on the
     * table and viewport, and as the table's selection listener.
     */
    private LocalBehaviour localbehaviour;

    /**
     * Listeners added through addActionListener; they are notified through fireActionEvent when a
     * row is double-clicked.
     */
    private Vector<ActionListener> actionlisteners;

    /**
     * Listeners that receive a re-issued selection event whose source is this panel instead of the
     * table's selection model.
     */
    private Vector<ListSelectionListener> selectionlisteners;

    /**
     * Action command carried by the event fired on a double click. It is never null, because the
     * setter maps null to an empty string.
     */
    private String command;

    /**
     * Scope whose configurations the table shows and in which add, edit, duplicate, import and
     * remove work. The value 3 switches the panel to list-only mode.
     */
    private int preferenceScope;

    /**
     * Computed once in the constructor, so later changes in writability are not picked up. It
     * decides the add and import enablement, the edit or show label, and whether remove and
     * duplicate become enabled on selection.
     */
    private boolean isWritable;

    /**
     * Captured at construction and used by the Tab and Shift+Tab bindings, which replace the
     * table's own cell-to-cell Tab handling.
     */
    private KeyboardFocusManager keyboardFocusManager;

    /**
     * Static, so it is shared by every editor in the JVM. It remembers the last directory used by
     * import or export, so the next file chooser opens there.
     */
    private static String importExportDirectory = "";

    /**
     * Only passed on to the table model.
     */
    private final boolean filterDll;

    /**
     * Copy and move popup. It is created in setupGUI after the mouse listener that shows it, which
     * works because the listener reads this field only when an event arrives.
     */
    private JPopupMenu contextmenu;

    /**
     * Create a new instance of {@link DataSourceEditor}.
     * 
     * @param filterDll
     *            the DLL filter flag passed to the table model
     */
    public DataSourceEditor( boolean filterDll )
    {
        // Delegates with scope 3, so an editor built this way is in list-only mode with the single
        // editlist button.
        this( 3, filterDll );
    }

    /**
     * Create a new instance of {@link DataSourceEditor}.
     * 
     * @param preferenceScope
     *            the scope of all available {@link DataSourceConfiguration}s
     * @param filterDll
     *            the DLL filter flag passed to the table model
     */
    public DataSourceEditor( int preferenceScope, boolean filterDll )
    {
        // The 10 px horizontal gap separates the table in the centre from the button column on the
        // east side.
        super( new BorderLayout( 10, 0 ) );
        this.preferenceScope = preferenceScope;
        // Queried before setupGUI runs, because setupGUI reads isWritable for labels and initial
        // enablement.
        isWritable = DataSourceConfigurationManager.isWriteable( preferenceScope );
        this.filterDll = filterDll;
        // Order matters: setupGUI wraps tablemodel in the table and registers localbehaviour, so
        // both must exist first.
        initAttributes();
        setupGUI();
    }

    private void initAttributes() {
        tablemodel = new DataSourceTableModel( preferenceScope, filterDll );
        localbehaviour = new LocalBehaviour();
        actionlisteners = new Vector<ActionListener>();
        selectionlisteners = new Vector<ListSelectionListener>();
        // Starts as an empty string, matching what setActionCommand stores for null.
        command = "";
        keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * Builds the table with its type-ahead, popup and key bindings, then the button column chosen
     * by scope. LocalBehaviour is wired last, so button enablement follows selection changes from
     * then on.
     */
    private void setupGUI() {
        JScrollPane scrollpane = null;
        JPanel btnpanel = null;

        configtable = new JSortedTable( tablemodel );
        configtable.setName( "config.datasource.configtable" );

        // Initial sort is on column 0, the same first column whose text the type-ahead search
        // matches against.
        configtable.getSorter().setSortingStatus( 0, 1 );
        configtable.setShowGrid( false );
        configtable.setIntercellSpacing( new Dimension( 0, 0 ) );
        configtable.setDefaultRenderer( Object.class, new MyDefaultTableCellRenderer() );
        // Preferred size of the visible table area, 300 by 200 px, which sets the panel's initial
        // size inside the scroll pane.
        configtable.setPreferredScrollableViewportSize( new Dimension( 300, 200 ) );
        // Type-ahead search: typing a character selects the next row whose first-column text
        // starts with that character, ignoring case, and wraps back to the top. Repeated presses
        // of the same key cycle through all matching rows.
        configtable.addKeyListener( new KeyAdapter() {

            @Override
            public void keyPressed( KeyEvent e )
            {
                // Backspace on a non-empty table jumps to the first row and scrolls it into view.
                // The rest of the method still runs with Backspace's key character.
                if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE && tablemodel.getRowCount() > 0 ) {
                    configtable.getSelectionModel().setSelectionInterval( 0, 0 );
                    configtable.scrollRectToVisible( configtable.getCellRect( 0, 0, true ) );
                }

                char c = e.getKeyChar();

                int i = 0;
                int z = 0;
                String s = null;

                // The search continues after the current row only when exactly one row is
                // selected. Otherwise i stays 0 and the scan below starts at the top.
                if( configtable.getSelectedRowCount() == 1 ) {
                    i = configtable.getSelectedRow();

                    // If the selected row already matches the typed character, the candidate
                    // becomes the row after it. When that row is past the end or does not match, i
                    // restarts at the first matching row from the top. For example, with rows
                    // Alpha, Beta, Bravo and Cedar and Bravo selected, pressing b tests Cedar,
                    // finds no match and wraps back to Beta.
                    if( tablemodel.getValueAt( i, 0 ).toString().toLowerCase().startsWith(
                            String.valueOf( c ).toLowerCase() ) ) {
                        i = configtable.getViewRow( i ) + 1;

                        if( i >= tablemodel.getRowCount() || !tablemodel.getValueAt( configtable.getModelRow( i ), 0 ).toString().toLowerCase().startsWith(
                                String.valueOf( c ).toLowerCase() ) ) {
                            i = 0;

                            while( i < tablemodel.getRowCount() ) {

                                if( tablemodel.getValueAt( configtable.getModelRow( i ), 0 ).toString().toLowerCase().startsWith(
                                        String.valueOf( c ).toLowerCase() ) )
                                    break;

                                i++;
                            }
                        }
                    }
                }

                // Selects and scrolls to the first matching row from i onward, converting each
                // view index to a model row before reading its text. If nothing matches, the
                // selection is left as it was. If the wrap loop found no match, i equals the row
                // count and this loop does nothing.
                for( z = i; z < tablemodel.getRowCount(); z++ ) {
                    s = tablemodel.getValueAt( configtable.getModelRow( z ), 0 ).toString().toLowerCase();

                    if( s.startsWith( String.valueOf( c ).toLowerCase() ) ) {
                        configtable.getSelectionModel().setSelectionInterval( z, z );
                        configtable.scrollRectToVisible( configtable.getCellRect( z, 0, true ) );

                        break;
                    }

                }
            }

        } );

        // The popup is offered only outside scope 3. Press and release are both checked because
        // the popup trigger arrives on different events on different platforms. The menu acts on
        // the current selection, not on the clicked row, and appears only when something is
        // selected.
        if( preferenceScope != 3 ) {
            configtable.addMouseListener( new MouseAdapter() {

                @Override
                public void mouseReleased( MouseEvent e )
                {
                    if( e.isPopupTrigger() ) {
                        if( configtable.getSelectedRowCount() > 0 ) {
                            contextmenu.show( (Component)e.getSource(), e.getX(), e.getY() );
                        }
                    } else {
                        // Non-trigger events go to MouseAdapter's empty default, leaving normal
                        // clicks to LocalBehaviour.
                        super.mouseReleased( e );
                    }
                }

                @Override
                public void mousePressed( MouseEvent e )
                {
                    if( e.isPopupTrigger() ) {
                        if( configtable.getSelectedRowCount() > 0 ) {
                            contextmenu.show( (Component)e.getSource(), e.getX(), e.getY() );
                        }
                    } else {
                        super.mousePressed( e );
                    }
                }
            } );
        }

        // context menu
        contextmenu = new JPopupMenu();

        {
            // Reused for each menu item created in the loops below.
            JMenuItem item = null;
            // target scopes: system, user, temporary
            int[] i = new int[] { 1, 2, 4 };
            // Labels parallel to the scope numbers in i by index, so s[j] names scope i[j].
            String[] s = new String[] { dialogMsg.getMsg( "dsm.systemtab" ), dialogMsg.getMsg( "dsm.usertab" ),
                dialogMsg.getMsg( "dsm.temptab" ) };
            // Menu item names. The transfer action removes the source only when the clicked item's
            // name equals a[1].
            String[] a = new String[] { "copyTo", "moveTo" };
            // One action shared by all menu items. It reads the target scope from the item's
            // action command and decides copy or move from the item's name.
            AbstractAction transfer = new AbstractAction() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( e.getSource() instanceof JMenuItem ) {
                        JMenuItem item = (JMenuItem)e.getSource();
                        String name = item.getName();
                        int scope = Integer.parseInt( item.getActionCommand() );
                        // Writability is checked again at click time, so a target that became
                        // read-only after the menu was built is silently ignored.
                        if( !DataSourceConfigurationManager.isWriteable( scope ) ) {
                            return;
                        }

                        DataSourceConfiguration dsc = null;
                        // The selected configurations are collected before any save or removal, so
                        // the list to process is fixed up front.
                        int[] sel = configtable.getSelectedRows();
                        ArrayList<DataSourceConfiguration> dscs = new ArrayList<DataSourceConfiguration>();
                        for( int row : sel ) {
                            dscs.add( tablemodel.getDataSourceConfiguration( row ) );
                        }

                        // 0 = skip, 1 = overwrite, 2 = duplicate
                        int response = 1;
                        // Once the user ticks the remember option in the dialog, the last answer
                        // is reused for every remaining conflict without asking.
                        boolean all = false;

                        for( DataSourceConfiguration current : dscs ) {
                            dsc = current;

                            String name2 = dsc.getConfigurationName();
                            boolean exists = DataSourceConfigurationManager.exists( name2, scope );

                            // Resets the answer to overwrite for each item unless it is
                            // remembered. Items that do not yet exist in the target are saved
                            // regardless of the answer.
                            if( !all ) {
                                response = 1;
                            }

                            if( exists && !all ) {
                                // Long names are shortened for the dialog. A 25-character name is
                                // shown as its first 17 characters plus three dots, 20 characters
                                // in total.
                                if( name2.length() > 20 ) {
                                    name2 = name2.substring( 0, 17 ) + "...";
                                }
                                // The last argument tells the dialog whether more than one
                                // configuration is being transferred.
                                ImportConfirmDialog dialog = new ImportConfirmDialog(
                                        DataSourceEditor.this, name2, dscs.size() > 1 );
                                response = dialog.getSelectedAction();
                                all = dialog.isRemember();
                            }

                            // Skip leaves the existing target untouched. Because continue also
                            // bypasses the removal below, a skipped move keeps its source too.
                            if( response == 0 && exists ) {
                                continue;
                            }

                            // Overwrite or a new name: the configuration is saved under its own
                            // name. Change listeners get an added event only when the name was
                            // new, so overwritten entries are saved without one.
                            if( response == 1 || !exists ) {
                                DataSourceConfigurationManager.saveDataSourceConfiguration( dsc, scope );

                                if( !exists ) {
                                    for( DataSourceConfigurationChangeListener l : DataSourceConfigurationManager.getDataSourceConfigurationListeners() ) {
                                        l.addedDataSourceConfiguration( dsc );
                                    }
                                }
                            } else if( response == 2 && exists ) {
                                // Duplicate: a copy with the same properties is saved under a name
                                // from getUniqueName within the target scope, and listeners are
                                // told of the copy.
                                DataSourceConfiguration tmp = new DataSourceConfiguration( DataSourceConfigurationManager.getUniqueName( dsc.getConfigurationName(), scope ) );
                                tmp.addProperties( dsc.getProperties() );
                                DataSourceConfigurationManager.saveDataSourceConfiguration( tmp, scope );

                                for( DataSourceConfigurationChangeListener l : DataSourceConfigurationManager.getDataSourceConfigurationListeners() ) {
                                    l.addedDataSourceConfiguration( tmp );
                                }
                            }

                            // For a move, the source is removed from this panel's scope after the
                            // target has been saved, including when the target received a renamed
                            // duplicate.
                            if( a[1].equals( name ) ) {
                                DataSourceConfigurationManager.removeDatasourceConfiguration( dsc.getConfigurationName(), preferenceScope );
                            }
                        }
                    }
                }
            };

            // Builds one group per action with a separator between the groups. Each group has one
            // item per writable target scope other than the current one. For example, in scope 2
            // with scopes 1 and 4 writable, the menu shows copy to system, copy to temporary, a
            // separator, then move to system and move to temporary.
            for( int k = 0; k < a.length; k++ ) {
                if( k > 0 ) {
                    contextmenu.add( new JSeparator() );
                }

                for( int j = 0; j < i.length; j++ ) {
                    if( preferenceScope != i[j] && DataSourceConfigurationManager.isWriteable( i[j] ) ) {
                        // The label comes from message key dsc.copyTo or dsc.moveTo with the
                        // target tab name as argument. Writability is checked only here, so a
                        // scope that becomes writable later gets no item.
                        item = new JMenuItem( dialogMsg.getMsg( "dsc." + a[k], s[j] ) );
                        item.setActionCommand( String.valueOf( i[j] ) );
                        item.setName( a[k] );
                        item.addActionListener( transfer );
                        contextmenu.add( item );
                    }
                }
            }
        }

        configtable.add( contextmenu );

        // WHEN_FOCUSED bindings override the table's own Tab and Enter actions, which would
        // otherwise move between cells. Focus leaves the table instead, and Enter reaches the
        // surrounding dialog.
        InputMap input = configtable.getInputMap( JComponent.WHEN_FOCUSED );

        // TABULATOR KEY
        input.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" ); //$NON-NLS-1$
        configtable.getActionMap().put( "tab", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Moves focus to the next component in traversal order instead of the next cell.
                keyboardFocusManager.focusNextComponent( configtable );
            }
        } );

        // SHIFT + TABULATOR KEY
        input.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ), "tab_shift" ); //$NON-NLS-1$
        configtable.getActionMap().put( "tab_shift", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                keyboardFocusManager.focusPreviousComponent( configtable );
            }
        } );

        // ENTER key
        input.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" ); //$NON-NLS-1$
        configtable.getActionMap().put( "enter", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Enter clicks the root pane's default button, so pressing Enter in the table
                // confirms the surrounding window.
                getRootPane().getDefaultButton().doClick();
            }
        } );

        // Delete is bound in the panel's ancestor map, so it works while any child of this panel
        // has focus. removeConfiguration still asks for confirmation.
        if( preferenceScope != 3 ) {
            getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "remove" ); //$NON-NLS-1$
            getActionMap().put( "remove", new AbstractAction() {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    removeConfiguration();
                }
            } );
        }

        if( preferenceScope != 3 ) {
            addconfig = new JButton( dialogMsg.getMsg( "add" ) ); //$NON-NLS-1$
            // When the scope is read-only the button is labelled show, and editConfiguration
            // passes isWritable on to the dialog it opens.
            editconfig = new JButton( isWritable ? dialogMsg.getMsg( "edit" ) : dialogMsg.getMsg( "show" ) ); //$NON-NLS-1$ //$NON-NLS-2$
            removeconfig = new JButton( dialogMsg.getMsg( "remove" ) ); //$NON-NLS-1$
            duplicateconfig = new JButton( dialogMsg.getMsg( "duplicate" ) ); //$NON-NLS-1$
            importconfig = new JButton( dialogMsg.getMsg( "import" ) ); //$NON-NLS-1$
            exportconfig = new JButton( dialogMsg.getMsg( "export" ) ); //$NON-NLS-1$

            // Add and import depend only on writability. The other buttons start disabled until
            // valueChanged enables them for a selection.
            addconfig.setEnabled( isWritable );
            editconfig.setEnabled( false );
            removeconfig.setEnabled( false );
            duplicateconfig.setEnabled( false );
            importconfig.setEnabled( isWritable );
            exportconfig.setEnabled( false );

            // All six buttons share one listener, which dispatches by comparing the event source
            // with the button fields.
            addconfig.addActionListener( localbehaviour );
            editconfig.addActionListener( localbehaviour );
            removeconfig.addActionListener( localbehaviour );
            duplicateconfig.addActionListener( localbehaviour );
            importconfig.addActionListener( localbehaviour );
            exportconfig.addActionListener( localbehaviour );

            // Component names give each button an identifier that does not depend on the localized
            // label.
            addconfig.setName( "dseditor.button.add" );
            editconfig.setName( "dseditor.button.edit" );
            removeconfig.setName( "dseditor.button.remove" );
            duplicateconfig.setName( "dseditor.button.duplicate" );
            importconfig.setName( "dseditor.button.import" );
            exportconfig.setName( "dseditor.button.export" );

            // Six rows in one column with a 10 px vertical gap, one row per button in the order
            // added below.
            btnpanel = new JPanel( new GridLayout( 6, 1, 3, 10 ) );
            btnpanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

            btnpanel.add( addconfig );
            btnpanel.add( editconfig );
            btnpanel.add( removeconfig );
            btnpanel.add( duplicateconfig );
            btnpanel.add( importconfig );
            btnpanel.add( exportconfig );

            // Multiple selection lets remove, export, copy and move act on several rows at once.
            configtable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        } else {
            // List-only mode: one button that opens the manager dialog. Single selection makes
            // getSelectedConfiguration unambiguous.
            editconfigList = new JButton( dialogMsg.getMsg( "editlist" ) ); //$NON-NLS-1$

            editconfigList.addActionListener( localbehaviour );

            editconfigList.setName( "dseditor.button.editlist" ); //$NON-NLS-1$

            btnpanel = new JPanel( new GridLayout( 1, 1, 3, 10 ) );

            btnpanel.add( editconfigList );

            configtable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // The buttons sit at the top of the east side, and an empty centre panel takes the
        // remaining height so the grid does not stretch them.
        JPanel btnBorder = new JPanel( new BorderLayout( 0, 0 ) );
        btnBorder.add( btnpanel, BorderLayout.NORTH );
        btnBorder.add( new JPanel(), BorderLayout.CENTER );

        scrollpane = new JScrollPane( configtable );

        // Paints the area below the last row in the table's own background colour.
        scrollpane.getViewport().setBackground( configtable.getBackground() );

        add( scrollpane, BorderLayout.CENTER );
        add( btnBorder, BorderLayout.EAST );

        // Mouse presses on empty table space or on the bare viewport clear the selection through
        // LocalBehaviour, and the selection listener keeps the buttons in step.
        configtable.addMouseListener( localbehaviour );
        configtable.getSelectionModel().addListSelectionListener( localbehaviour );
        scrollpane.getViewport().addMouseListener( localbehaviour );
    }

    /** {@inheritDoc} */
    @Override
    public boolean requestFocusInWindow()
    {
        // Focus goes to the table rather than the panel, so the table's Tab, Enter and type-ahead
        // handling apply at once.
        return configtable.requestFocusInWindow();
    }

    /**
     * Specify the action command identifying the <CODE>DataSourceEditor</CODE> in an <code>ActionEvent</code>. By default this command is an empty
     * String.
     * 
     * @param command
     *            a String specifying the action command
     * @see ActionEvent
     * @see #getActionCommand
     */
    public void setActionCommand( final String command )
    {
        // Stores an empty string for null, so getActionCommand never returns null.
        this.command = command == null ? "" : command; //$NON-NLS-1$
    }

    /**
     * Returns the action command which identifies this <CODE>DataSourceEditor</CODE> as the source of events.
     * 
     * @return the action command string
     * @see #setActionCommand
     */
    public String getActionCommand()
    {
        return command;
    }

    /**
     * Adds the specified action listener to receive action events from this <code>DataSourceEditor</code>.
     * 
     * @param l
     *            the action listener to be added
     */
    public void addActionListener( ActionListener l )
    {
        // Vector allows duplicates, so a listener added twice is notified twice.
        actionlisteners.add( l );
    }

    public void removeActionListener( ActionListener l )
    {
        // Removes only one occurrence of the listener.
        actionlisteners.remove( l );
    }

    /**
     * The listener list is copied before invokeLater. The event is delivered on the event thread
     * after the current handling finishes, and listeners added or removed after firing do not
     * affect this delivery.
     */
    private void fireActionEvent( final ActionEvent evt )
    {
        final Object[] listenerarray = actionlisteners.toArray();

        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run()
            {
                for( int i = 0; i < listenerarray.length; i++ ) {
                    ( (ActionListener)listenerarray[i] ).actionPerformed( evt );
                }
            }
        } );
    }

    /**
     * Adds the specified list selection listener to receive list selection events from this <code>DataSourceEditor</code>.
     * 
     * @param l
     *            the list selection listener to be added
     */
    public void addListSelectionListener( ListSelectionListener l )
    {
        selectionlisteners.add( l );
    }

    public void removeListSelectionListener( ListSelectionListener l )
    {
        selectionlisteners.remove( l );
    }

    /**
     * Same deferred snapshot delivery as fireActionEvent, used for the re-issued selection events.
     */
    private void fireListSelectionEvent( final ListSelectionEvent evt )
    {
        final Object[] listenerarray = selectionlisteners.toArray();

        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run()
            {
                for( int i = 0; i < listenerarray.length; i++ ) {
                    ( (ListSelectionListener)listenerarray[i] ).valueChanged( evt );
                }
            }
        } );
    }

    /**
     * Sets the specified DataSourceConfiguration to be selected.
     * 
     * @param dscon
     *            DataSourceConfiguration to be selected
     * @return <CODE>true</CODE> if DataSourceConfiguration was found and selected, <CODE>false</CODE> if not
     */
    public boolean selectConfiguration( DataSourceConfiguration dscon )
    {
        // getConfigurationRow returns -1 when the configuration is not in the table. The selection
        // is then cleared so no stale row stays selected, and false is returned.
        int index = tablemodel.getConfigurationRow( dscon );
        if( index != -1 ) {
            // Replaces the whole selection with this one row, which triggers valueChanged and the
            // button updates.
            configtable.setRowSelectionInterval( index, index );
            configtable.scrollRectToVisible( configtable.getCellRect( index, 0, true ) );

            return true;
        }

        configtable.clearSelection();
        return false;
    }

    /**
     * Returns the first selected DataSourceConfiguration.
     * 
     * @return selected DataSourceConfiguration or <CODE>null</CODE>
     */
    public DataSourceConfiguration getSelectedConfiguration()
    {
        // getSelectedRow gives the lowest selected index, or -1 when nothing is selected, in which
        // case null is returned.
        int row = configtable.getSelectedRow();

        if( row != -1 ) {
            return tablemodel.getDataSourceConfiguration( row );
        }

        return null;
    }

    /**
     * Throws for scope 3. In normal use it is reached only from the add button, which exists only
     * in other scopes. A non-null result from the driver dialog is selected in the table.
     */
    private void addConfiguration() {
        DataSourceConfiguration dsc = null;

        if( preferenceScope == 3 ) {
            throw new IllegalArgumentException(
                    "[DataSourceEditor - addConfiguration()] Invalid value for member 'preferenceScope'" ); //$NON-NLS-1$
        }

        dsc = DriverListDialog.execute( getFrame(), preferenceScope );

        if( dsc != null ) {
            selectConfiguration( dsc );
        }
    }

    /**
     * Package-private. It works on the first selected row and does nothing when none is selected.
     * Because the scope check comes after the row check, scope 3 with an empty selection returns
     * quietly. A non-null dialog result is selected.
     */
    void editConfiguration() {
        int row = configtable.getSelectedRow();
        if( row != -1 ) {
            DataSourceConfiguration temp = null;
            DataSourceConfiguration dsc = tablemodel.getDataSourceConfiguration( row );

            if( preferenceScope == 3 ) {
                throw new IllegalArgumentException(
                        "[DataSourceEditor - editConfiguration()] Invalid value for member 'preferenceScope'" ); //$NON-NLS-1$
            }

            temp = DefaultDataSourceDialog.execute( getFrame(), dsc, preferenceScope, isWritable );

            if( temp != null ) {
                selectConfiguration( temp );
            }
        }
    }

    /**
     * Removes every selected configuration after a single yes or no confirmation; any answer other
     * than yes removes nothing. With an empty selection no dialog is shown.
     */
    private void removeConfiguration() {
        int selectedRows[] = configtable.getSelectedRows();
        int rowCount = selectedRows.length;

        if( rowCount == 0 ) {
            return;
        }

        DataSourceConfiguration[] dsc = new DataSourceConfiguration[rowCount];

        for( int i = 0; i < rowCount; i++ ) {
            // Configurations are collected before the dialog opens, so the removal covers exactly
            // the rows selected when the action started.
            dsc[i] = tablemodel.getDataSourceConfiguration( selectedRows[i] );
        }

        int i = JOptionPane.showConfirmDialog( this, dialogMsg.getMsg( "dsm.remove.text" ), //$NON-NLS-1$
                dialogMsg.getMsg( "dsm.remove" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$

        if( i == JOptionPane.YES_OPTION ) {
            DataSourceConfigurationManager.removeDatasourceConfigurations( dsc, preferenceScope );
        }
    }

    /**
     * Copies the first selected configuration under the dsc.copyof prefix, a space and the
     * original name, made unique in this scope by getUniqueName. For example, a prefix P and a
     * name Sales give P Sales, or a unique variant if that name is taken. Properties are copied,
     * the copy is saved, and its row is selected and scrolled to.
     */
    private void duplicateConfiguration() {
        int row = configtable.getSelectedRow();
        if( row != -1 ) {
            DataSourceConfiguration dsc = tablemodel.getDataSourceConfiguration( row );

            DataSourceConfiguration tmp = DataSourceConfigurationManager.createDataSourceConfiguration(
                    DataSourceConfigurationManager.getUniqueName(
                            dialogMsg.getMsg( "dsc.copyof" ) + " " + dsc.getConfigurationName(), preferenceScope ), preferenceScope ); //$NON-NLS-1$ //$NON-NLS-2$

            tmp.addProperties( dsc.getProperties() );
            tmp.save( preferenceScope );

            row = tablemodel.getConfigurationRow( tmp );
            configtable.setRowSelectionInterval( row, row );
            scrollToRow( row );
        }
    }

    /**
     * scrolls to the specified line.
     * 
     * @param row
     *            the model row
     */
    private void scrollToRow( int row ) {
        // Assumes a uniform row height and computes the target rectangle from the view position.
        // With a row height of 16 and view row 5, it scrolls to y 80 with height 16.
        int len = configtable.getRowHeight();
        configtable.scrollRectToVisible( new Rectangle( 0, configtable.getViewRow( row ) * len, 1, len ) );
    }

    /**
     * Imports from a chosen XML file into this scope. Any Throwable from the chooser, the reading
     * or the saving is shown through dialogMsg.showError, and configurations saved before the
     * failure stay saved.
     */
    private void importConfiguration() {

        try {
            JFileChooser jfc = new JFileChooser();

            jfc.setFileFilter( new FileFilter() {

                @Override
                public boolean accept( File f )
                {

                    // Directories stay visible so the user can navigate. Files pass when their
                    // lower-cased name ends in xml, with no dot required.
                    if( f.isDirectory() ) {

                        return true;

                    } else if( f.getName().toLowerCase().endsWith( "xml" ) ) {

                        return true;
                    }

                    return false;
                }

                @Override
                public String getDescription()
                {
                    return "XML File"; //$NON-NLS-1$
                }
            } );
            jfc.setMultiSelectionEnabled( false );

            // Opens in the directory remembered from the last import or export of any editor.
            jfc.setCurrentDirectory( new File( importExportDirectory ) );

            if( JFileChooser.APPROVE_OPTION == jfc.showOpenDialog( getFrame() ) ) {

                File xmlfile = jfc.getSelectedFile();

                // The parent of the chosen file becomes the shared start directory for the next
                // import or export.
                importExportDirectory = xmlfile.getParentFile().getAbsolutePath();

                DataSourceConfiguration[] temp = null;
                // Snapshot of the configurations present before the import, used afterwards to
                // find and select the new ones.
                DataSourceConfiguration[] nonImportable = tablemodel.getDataSourceConfigurations();
                DataSourceConfigurationXMLFileStore dsxl = new DataSourceConfigurationXMLFileStore( xmlfile );

                temp = dsxl.readDataSourceConfigurationFromXML();
                // 0 = skip, 1 = overwrite, 2 = duplicate
                int response = 1;
                boolean all = false;
                // Same conflict handling as the popup transfer: a dialog for each existing name
                // unless remember was ticked, and then skip, overwrite or save a uniquely named
                // duplicate.
                for( int n = 0; n < temp.length; n++ ) {
                    final DataSourceConfiguration dsc = temp[n];
                    String name = dsc.getConfigurationName();
                    boolean exists = DataSourceConfigurationManager.exists( name, preferenceScope );
                    if( !all ) {
                        response = 1;
                    }

                    if( exists && !all ) {
                        // Shortens long names for the dialog to 17 characters plus three dots.
                        if( name.length() > 20 ) {
                            name = name.substring( 0, 17 ) + "...";
                        }
                        ImportConfirmDialog dialog = new ImportConfirmDialog(
                                DataSourceEditor.this, name, temp.length > 1 );
                        response = dialog.getSelectedAction();
                        all = dialog.isRemember();
                    }

                    if( response == 0 && exists ) {
                        continue;
                    }

                    if( response == 1 || !exists ) {
                        DataSourceConfigurationManager.saveDataSourceConfiguration( dsc, preferenceScope );

                        if( !exists ) {
                            for( DataSourceConfigurationChangeListener l : DataSourceConfigurationManager.getDataSourceConfigurationListeners() ) {
                                l.addedDataSourceConfiguration( dsc );
                            }
                        }
                    } else if( response == 2 && exists ) {
                        DataSourceConfiguration tmp = new DataSourceConfiguration(
                                DataSourceConfigurationManager.getUniqueName(
                                        dsc.getConfigurationName(), preferenceScope ) );
                        tmp.addProperties( dsc.getProperties() );

                        DataSourceConfigurationManager.saveDataSourceConfiguration( tmp, preferenceScope );

                        for( DataSourceConfigurationChangeListener l : DataSourceConfigurationManager.getDataSourceConfigurationListeners() ) {
                            l.addedDataSourceConfiguration( tmp );
                        }
                    }
                }

                // Re-reads the model after the import. Entries equal to one in the snapshot are
                // skipped, and every other entry is added to the selection, which keeps any rows
                // already selected. Each is scrolled to in turn, so the last one ends up visible.
                temp = tablemodel.getDataSourceConfigurations();

                // select all configurations that were not there before the import
                for( int j = 0; j < temp.length; j++ ) {
                    for( int n = 0; n < nonImportable.length; n++ ) {

                        if( temp[j].equals( nonImportable[n] ) ) {
                            // Marks this entry as present before the import so it is not selected.
                            temp[j] = null;
                            break;
                        }
                    }

                    if( temp[j] != null ) {
                        int row = tablemodel.getConfigurationRow( temp[j] );
                        configtable.addRowSelectionInterval( row, row );
                        scrollToRow( row );
                    }
                }
            }
        } catch( Throwable t ) {
            dialogMsg.showError( this, t );
        }
    }

    /**
     * Exports the selected configurations to one XML file. The suggested file name is the
     * configuration name for a single row, or a fixed name for several rows.
     */
    private void exportConfigurations() {
        DataSourceConfiguration[] dscons;
        int[] index = configtable.getSelectedRows();
        int length = index.length;
        dscons = new DataSourceConfiguration[length];
        for( int i = 0; i < length; i++ ) {
            dscons[i] = tablemodel.getDataSourceConfiguration( index[i] );
        }

        JFileChooser jfc = new JFileChooser();

        jfc.setFileFilter( new FileFilter() {

            @Override
            public boolean accept( File f )
            {
                // Unlike the import filter, this check is case-sensitive, so a file ending in XML
                // is hidden here.
                if( f.isDirectory() )
                    return true;

                else if( f.getName().endsWith( "xml" ) ) {
                    return true;
                }

                return false;
            }

            @Override
            public String getDescription()
            {
                return "XML File"; //$NON-NLS-1$
            }
        } );

        jfc.setMultiSelectionEnabled( false );

        String filename;

        if( length == 1 ) {
            filename = dscons[0].getConfigurationName();
        } else {
            filename = "MultipleDataSources";
        }
        // Proposes the suggested name inside the remembered directory.
        jfc.setSelectedFile( new File( importExportDirectory, filename ) );

        // The save dialog is shown again only after the user answers no to overwriting. Cancel or
        // closing the question returns without exporting, and a completed export leaves the loop.
        while( JFileChooser.APPROVE_OPTION == jfc.showSaveDialog( getFrame() ) ) {
            File xmlfile = jfc.getSelectedFile();
            importExportDirectory = xmlfile.getParentFile().getAbsolutePath();
            filename = xmlfile.getAbsolutePath();

            // Appends .xml unless the path already ends with it in any case. For example, conf
            // becomes conf.xml and conf.XML is kept. The existence check below uses this adjusted
            // name.
            xmlfile = new File( filename.toLowerCase().endsWith( ".xml" ) ? filename : filename + ".xml" );

            if( xmlfile.exists() ) {
                int res = JOptionPane.showConfirmDialog( this,
                        dialogMsg.getMsg( "emi.file_exists_overwrite" ), dialogMsg.getMsg( "export" ), //$NON-NLS-1$ //$NON-NLS-2$
                        JOptionPane.YES_NO_CANCEL_OPTION );

                if( res == JOptionPane.NO_OPTION ) {
                    continue;
                } else if( res == JOptionPane.CANCEL_OPTION || res == JOptionPane.CLOSED_OPTION ) {
                    return;
                }
            }

            DataSourceConfigurationManager.exportDataSourceConfigurations( dscons, xmlfile );
            break;
        }
    }

    private Window getFrame()
    {
        // Nearest Window ancestor of this panel, or null when it is not in a window. It serves as
        // the owner of every dialog opened from here.
        return (Window)SwingUtilities.getAncestorOfClass( Window.class, this );
    }

    /**
     * Shared handler that turns table and viewport mouse events, button clicks and selection
     * changes into the panel's operations and events.
     */
    private class LocalBehaviour extends MouseAdapter implements ActionListener, ListSelectionListener {

        @Override
        public void mouseClicked( MouseEvent evt )
        {
            // Only a left-button double click on an actual row fires the panel's action event;
            // clicks below the last row are ignored.
            if( evt.getButton() == MouseEvent.BUTTON1 ) {
                if( evt.getClickCount() > 1 ) {
                    Point p = evt.getPoint();
                    int row = configtable.rowAtPoint( p );
                    if( row != -1 ) {
                        fireActionEvent( new ActionEvent( DataSourceEditor.this, ActionEvent.ACTION_PERFORMED,
                                getActionCommand() ) );
                    }
                }
            }
        }

        @Override
        public void mouseReleased( MouseEvent evt )
        {
            // A release is handled like a press, so a click that ends on empty space also clears
            // the selection.
            mousePressed( evt );
        }

        @Override
        public void mousePressed( MouseEvent evt )
        {
            // A press in the table below the rows clears the selection, and a press on the
            // viewport outside the table always clears it.
            if( evt.getSource() == configtable ) {
                Point p = evt.getPoint();
                int row = configtable.rowAtPoint( p );
                if( row == -1 ) {
                    configtable.getSelectionModel().clearSelection();
                }
            } else {
                configtable.getSelectionModel().clearSelection();
            }
        }

        @Override
        public void actionPerformed( ActionEvent evt )
        {
            Object source = evt.getSource();

            // The previous cursor is saved and restored after the operation. The wait cursor is
            // set only for remove, duplicate, import and export.
            Cursor cursor = getCursor();
            if( source == addconfig ) {
                addConfiguration();
            } else if( source == editconfig ) {
                editConfiguration();
            } else if( source == removeconfig ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                removeConfiguration();
            } else if( source == duplicateconfig ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                duplicateConfiguration();
            } else if( source == editconfigList ) {
                DataSourceConfiguration dscon = getSelectedConfiguration();

                // The manager dialog is owned by the enclosing Dialog when there is one; otherwise
                // the window is cast to Frame.
                if( getFrame() instanceof Dialog ) {
                    DataSourceConfigurationManager.openDataSourceManagerDialog(
                            (Dialog)getFrame(), dscon );
                } else {
                    DataSourceConfigurationManager.openDataSourceManagerDialog(
                            (Frame)getFrame(), dscon );
                }
            } else if( source == importconfig ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                importConfiguration();
            } else if( source == exportconfig ) {
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                exportConfigurations();
            }

            setCursor( cursor );
        }

        @Override
        public void valueChanged( ListSelectionEvent evt )
        {
            // Buttons are updated only outside scope 3, where they exist. One row enables edit and
            // export, and duplicate and remove if writable. Several rows enable remove if writable
            // and export only. No row disables all four.
            if( preferenceScope != 3 ) {
                int length = configtable.getSelectedRows().length;

                if( length == 1 ) {
                    editconfig.setEnabled( true );
                    duplicateconfig.setEnabled( isWritable );
                    removeconfig.setEnabled( isWritable );
                    exportconfig.setEnabled( true );
                } else if( length > 1 ) {
                    removeconfig.setEnabled( isWritable );
                    exportconfig.setEnabled( true );
                    editconfig.setEnabled( false );
                    duplicateconfig.setEnabled( false );
                } else {
                    removeconfig.setEnabled( false );
                    exportconfig.setEnabled( false );
                    editconfig.setEnabled( false );
                    duplicateconfig.setEnabled( false );
                }
            }

            // Every change is passed on, including adjusting ones, with this panel as source and
            // the first and last indices taken from the table's event.
            fireListSelectionEvent( new ListSelectionEvent( DataSourceEditor.this, evt.getFirstIndex(),
                    evt.getLastIndex(), evt.getValueIsAdjusting() ) );
        }
    }
}
