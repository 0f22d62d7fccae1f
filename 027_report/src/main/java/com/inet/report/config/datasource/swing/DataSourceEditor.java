/*
 * Shows the data source configurations of one preference scope in a sorted table, beside either a
 * column of editing buttons or, in scope 3, a single button that opens the manager dialog. The
 * constructor stores the scope and its writeability, initFields creates the model and listeners,
 * and initComponents then builds the table, its key bindings and the buttons. One LocalBehaviour
 * instance receives every button click, the mouse events on the table and viewport, and the
 * selection changes. It routes clicks to the private operations, enables buttons by how many rows
 * are selected, and passes double clicks and selection changes on to outside listeners on the
 * event queue. The static lastDirectory is shared by all instances, so the import and export
 * choosers open where the last file was picked.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Provides a list of report datasources. This Component is used in the datasource manager dialog.
 */
public class DataSourceEditor extends JPanel {

    /**
     * These buttons are created only when the scope is not 3; in scope 3 they stay null and
     * editListButton is the only button, so code that touches them must check the scope or null
     * first, as the DELETE action and valueChanged do.
     */
    private JButton editListButton, addButton, editButton, removeButton, importButton, exportButton,
            duplicateButton;

    /**
     * Sorted view over the model, sorted on the first column from construction on.
     */
    private SortedTable table;

    /**
     * Model for this editor's scope; after import and duplicate the code reads configurations back
     * from it to find the new rows, and no reload is called here.
     */
    private DataSourceTableModel model;

    /**
     * A single instance listens to all buttons, the table, its selection model and the viewport.
     */
    private LocalBehaviour behaviour;

    /**
     * Raw vectors of outside listeners; each notification copies them to an array first, so adding
     * or removing a listener during dispatch does not change the current round.
     */
    private Vector actionListeners, listSelectionListeners;

    /**
     * Never null, because setActionCommand maps null to the empty string; it goes into every
     * ActionEvent fired on a double click.
     */
    private String actionCommand;

    /**
     * Decides both the layout and the allowed operations: 3 gives the list-only mode with one
     * button, and any other value gives the full editor.
     */
    private int preferenceScope;

    /**
     * Read once in the constructor; button enabling always uses this cached value, so later
     * changes to writeability are not picked up.
     */
    private boolean writeable;

    /**
     * Used by the TAB and Shift+TAB actions to move focus out of the table rather than from cell
     * to cell.
     */
    private KeyboardFocusManager focusManager;

    /**
     * Static, so every editor shares it; it is set to the parent folder of each file approved in
     * the import or export chooser.
     */
    private static String lastDirectory = "";

    /**
     * Lazily filled cache of the Class object for java.lang.Object, set in initComponents through
     * classForName.
     */
    static Class objectClass;

    /**
     * Standard constructor
     */
    public DataSourceEditor() {
        // scope 3 shows only the list with a button opening the datasource manager dialog
        this(3);
    }

    /**
     * Creates a new instance of DataSourceEditor
     * 
     * @param preferenceScope the preference scope
     */
    public DataSourceEditor(int preferenceScope) {
        // The horizontal gap of 10 separates the table from the button column.
        super( new BorderLayout( 10, 0 ) );
        this.preferenceScope = preferenceScope;
        // Must be computed before initComponents, which enables the add and import buttons from
        // it.
        this.writeable = DataSourceConfigurationManager.isWriteable( preferenceScope );
        // initFields must run first: the table is built from model, and the listeners and key
        // actions use behaviour and focusManager.
        initFields();
        initComponents();
    }

    /**
     * Initialize fields.
     */
    private void initFields() {

        this.model = new DataSourceTableModel( preferenceScope );
        this.behaviour = new LocalBehaviour();
        this.actionListeners = new Vector();
        this.listSelectionListeners = new Vector();
        this.actionCommand = "";
        // Captured once; the TAB actions below move focus through this manager.
        this.focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * Initialize the gui.
     */
    private void initComponents() {
        this.table = new SortedTable( model );
        // Initial sort on the first column; the second argument is passed on to the sort model as
        // it stands.
        table.getSortModel().setSortColumn( 0, 1 );
        table.setShowGrid( false );
        table.setIntercellSpacing( new Dimension( 0, 0 ) );
        // Only the first editor performs the Class lookup, later ones reuse the cache. Registering
        // the renderer for Object makes it the fallback for every column whose class has no more
        // specific renderer.
        table.setDefaultRenderer( ( DataSourceEditor.objectClass == null ? ( DataSourceEditor.objectClass = DataSourceEditor
                .classForName( "java.lang.Object" ) ) : DataSourceEditor.objectClass ), new DataSourceCellRenderer() );
        table.setPreferredScrollableViewportSize( new Dimension( 300, 200 ) );

        // TAB traversal
        InputMap tabMap = table.getInputMap( JComponent.WHEN_FOCUSED );
        // Binding TAB in the table's WHEN_FOCUSED map replaces JTable's own move to the next cell,
        // so TAB leaves the table.
        tabMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), "tab" );
        table.getActionMap().put( "tab", new AbstractAction() {

            public final void actionPerformed( ActionEvent e ) {
                focusManager.focusNextComponent( table );
            }
        } );

        // Shift+TAB likewise moves focus to the previous component instead of the previous cell.
        tabMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ), "tab_shift" );
        table.getActionMap().put( "tab_shift", new AbstractAction() {

            public final void actionPerformed( ActionEvent e ) {
                focusManager.focusPreviousComponent( table );
            }
        } );

        // ENTER keystroke
        tabMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
        table.getActionMap().put( "enter", new AbstractAction() {

            public final void actionPerformed( ActionEvent e ) {
                // Enter clicks the root pane's default button, for example Close in the manager
                // dialog.
                getRootPane().getDefaultButton().doClick();
            }
        } );

        //DELETE keystroke
        InputMap removeMap = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Bound on the panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Delete works while the
        // table or any button inside the editor has focus.
        removeMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "remove" );
        getActionMap().put( "remove", new AbstractAction() {

            public final void actionPerformed( ActionEvent e ) {
                // The null check covers scope 3, where no remove button exists; the enabled check
                // makes Delete follow the button's rules, which are write access and at least one
                // selected row.
                if (removeButton != null && removeButton.isEnabled()) {
                    removeConfigurations();
                }
            }
        } );

        JPanel buttonPanel, buttonPanel2;

        if (this.preferenceScope != 3) {
            // show 'add', 'edit', 'remove', 'duplicate', 'import' and 'export'
            this.addButton = new JButton( UiResources.getText( "add" ) );
            this.editButton = new JButton( UiResources.getText( "edit" ) );
            this.removeButton = new JButton( UiResources.getText( "remove" ) );
            this.duplicateButton = new JButton( UiResources.getText( "duplicate" ) );
            this.importButton = new JButton( UiResources.getText( "import" ) );
            this.exportButton = new JButton( UiResources.getText( "export" ) );

            // Add and import need only write access; edit, remove, duplicate and export stay off
            // until valueChanged sees a selection.
            addButton.setEnabled( writeable );
            editButton.setEnabled( false );
            removeButton.setEnabled( false );
            duplicateButton.setEnabled( false );
            importButton.setEnabled( writeable );
            exportButton.setEnabled( false );

            addButton.addActionListener( behaviour );
            editButton.addActionListener( behaviour );
            removeButton.addActionListener( behaviour );
            duplicateButton.addActionListener( behaviour );
            importButton.addActionListener( behaviour );
            exportButton.addActionListener( behaviour );

            // Six rows with one button each and a vertical gap of 10 between them.
            buttonPanel = new JPanel( new GridLayout( 6, 1, 3, 10 ) );
            buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
            buttonPanel.add( addButton );
            buttonPanel.add( editButton );
            buttonPanel.add( removeButton );
            buttonPanel.add( duplicateButton );
            buttonPanel.add( importButton );
            buttonPanel.add( exportButton );

            // Multiple selection lets remove and export act on several rows, while valueChanged
            // enables edit and duplicate only for exactly one row.
            table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        } else {
            // button opening the datasource manager dialog
            this.editListButton = new JButton( UiResources.getText( "editlist" ) );
            this.editListButton.addActionListener( behaviour );

            buttonPanel = new JPanel( new GridLayout( 1, 1, 3, 10 ) );
            buttonPanel.add( editListButton );
            // Single selection fits getSelectedConfiguration, which hands exactly one row to the
            // manager dialog.
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        // The button grid sits at the top of a border layout with an empty filler panel in the
        // centre, so the buttons keep their preferred height instead of stretching to the table's
        // height.
        buttonPanel2 = new JPanel( new BorderLayout( 0, 0 ) );
        buttonPanel2.add( buttonPanel, BorderLayout.NORTH );
        buttonPanel2.add( new JPanel(), BorderLayout.CENTER );

        JScrollPane scrollPane = new JScrollPane( table );
        // Painting the viewport in the table's background makes the empty area below the last row
        // look like part of the table.
        scrollPane.getViewport().setBackground( table.getBackground() );

        add( scrollPane, BorderLayout.CENTER );
        add( buttonPanel2, BorderLayout.EAST );

        // Listening on both the table and the viewport lets a click on empty space clear the
        // selection (see mousePressed); the selection listener drives button enabling and the
        // forwarded events.
        this.table.addMouseListener( behaviour );
        this.table.getSelectionModel().addListSelectionListener( behaviour );
        scrollPane.getViewport().addMouseListener( behaviour );
    }

    /* ********************** common ********************** */

    /**
     * Set the actionCommand which will be added to the 'ActionEvent' whenever the ActionListeners
     * will be notifies.
     * 
     * @param actionCommand the action command to set
     */
    public void setActionCommand(String actionCommand) {
        // Null is mapped to the empty string, so getActionCommand never returns null.
        this.actionCommand = (actionCommand != null) ? actionCommand : "";
    }

    /**
     * Returns the actionCommand which will be added to the 'ActionEvent' whenever the
     * ActionListeners will be notifies.
     * 
     * @return the action command
     */
    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * Adds a 'ActionListener' to the component which is notified when the user double clicks on an
     * entry.
     * 
     * @param l the ActionListener to add
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add( l );
    }

    /**
     * Removes the 'ActionListener'.
     * 
     * @param l the ActionListener to remove
     */
    public void removeActionListener(ActionListener l) {
        // Vector.remove drops only the first entry equal to l, so a listener added twice stays
        // registered once.
        actionListeners.remove( l );
    }

    /**
     * Notify all ActionListeners that an action has occurred.
     * 
     * @param e the ActionEvent
     */
    private void fireActionEvent(final ActionEvent e) {
        // The snapshot is taken now, on the calling thread, but the listeners run later on the
        // event dispatch thread, after the current event has finished processing.
        final Object[] os = actionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable() {
                    public final void run() {
                        for (int i = 0; i < os.length; i++) {
                            ((ActionListener) os[i]).actionPerformed( e );
                        }
                    }
                } );
    }

    /**
     * Adds a 'ListSelectionListener' which is notifies when the dataset list selection has changed.
     * 
     * @param l the ListSelectionListener to add
     */
    public void addListSelectionListener(ListSelectionListener l) {
        listSelectionListeners.add( l );
    }

    /**
     * Removes the ListSelectionListener.
     * 
     * @param l the ListSelectionListener
     */
    public void removeListSelectionListener(ListSelectionListener l) {
        listSelectionListeners.remove( l );
    }

    /**
     * Notify all ListSelectionListeners that the dataset list selection has been changed.
     * 
     * @param e the ListSelectionEvent
     */
    private void fireListSelectionEvent(final ListSelectionEvent e) {
        // Same deferred delivery as fireActionEvent: the snapshot is taken now and the listeners
        // are called later from the event queue.
        final Object[] os = listSelectionListeners.toArray();
        SwingUtilities.invokeLater( new Runnable() {
                    public final void run() {
                        for (int i = 0; i < os.length; i++) {
                            ((ListSelectionListener) os[i]).valueChanged( e );
                        }
                    }
                } );
    }

    /**
     * Set the Datasource selection to the specified configaration.
     * 
     * @param configuration the DataSource configuration
     * @return true, if found and selected configuration; false, if the configuration could not be
     *         selected.
     */
    public boolean selectConfiguration(DataSourceConfiguration configuration) {
        // indexOf gives -1 when the configuration is absent; the selection is then cleared and
        // false returned, which the manager dialog uses to try the next tab.
        int index = model.indexOf( configuration );

        if (index != -1) {
            // A one-row interval replaces any previous selection with exactly this row.
            table.setRowSelectionInterval( index, index );
            return true;
        }
        table.clearSelection();
        return false;
    }

    /**
     * Returns the selected configaration
     * 
     * @return the selected configaration
     */
    public DataSourceConfiguration getSelectedConfiguration() {

        // In multiple selection getSelectedRow returns the lowest selected index, so only one
        // configuration comes back even when several rows are selected.
        int index = table.getSelectedRow();
        if (index != -1) {
            return model.getConfiguration( index );
        }
        return null;
    }

    /* ********************** Editor specific functions ********************** */

    /**
     * Creates a new datasource configuration and selects it in the table.
     */
    private void addConfiguration() {

        DataSourceConfiguration configuration = null;

        // Scope 3 has no add button, so this check only stops direct calls.
        if (preferenceScope == 3) {
            throw new IllegalArgumentException(
                    "[DataSourceEditor - addConfiguration()] Invalid value for member 'preferenceScope'" );
        }

        configuration = DataSourceCreator.create( this.getParentFrame(), preferenceScope );

        // A null result means nothing was created, and the selection stays as it was.
        if (configuration != null) {
            selectConfiguration( configuration );
        }
    }

    /**
     * Edit the configuration specified from the model at the position selected in the table. If
     * nothing is selected do nothing.
     */
    final void editConfiguration() {

        // With no selected row the method returns quietly, even in scope 3, because the scope
        // check runs only inside this branch.
        int index = table.getSelectedRow();

        if (index != -1) {
            DataSourceConfiguration configuration = model.getConfiguration( index );

            if (preferenceScope == 3) {
                throw new IllegalArgumentException(
                        "[DataSourceEditor - editConfiguration()] Invalid value for member 'preferenceScope'" );
            }

            // The dialog's result replaces the local variable; null leaves the current selection
            // unchanged.
            configuration = ConfigurationEditDialog.edit( this.getParentFrame(), configuration, preferenceScope );

            if (configuration != null) {
                selectConfiguration( configuration );
            }
        }
    }

    /**
     * Remove the configurations selected.
     */
    private void removeConfigurations() {

        int[] indizes = table.getSelectedRows();

        if (indizes.length == 0) {
            return;
        }

        // The configurations are collected before asking, so the set to remove is fixed at the
        // moment Delete or the button was used.
        DataSourceConfiguration[] configurations = new DataSourceConfiguration[indizes.length];

        for (int i = 0; i < configurations.length; i++) {
            configurations[i] = model.getConfiguration( indizes[i] );
        }

        // Any answer other than Yes, including closing the prompt, removes nothing.
        int rc = JOptionPane.showConfirmDialog( this, UiResources.getText( "dsm.remove.text" ),
                UiResources.getText( "dsm.remove" ), JOptionPane.YES_NO_OPTION );

        if (rc == JOptionPane.YES_OPTION) {
            DataSourceConfigurationManager.removeDatasourceConfigurations( configurations,
                    preferenceScope );
        }
    }

    /**
     * Duplicate the configuration selected. The name is used with a 'copy of '-prefix.
     */
    private void duplicateConfiguration() {

        int index = table.getSelectedRow();

        if (index != -1) {
            DataSourceConfiguration configuration = model.getConfiguration( index );

            // For example, a localized prefix of "Copy of" and the name "Sales" give the candidate
            // "Copy of Sales", which getUniqueName may change if that name already exists in the
            // scope.
            String name = UiResources.getText( "dsc.copyof" ) + " " + configuration.getConfigurationName();

            name = DataSourceConfigurationManager.getUniqueName( name, preferenceScope );

            DataSourceConfiguration duplicate = DataSourceConfigurationManager
                    .createDataSourceConfiguration( name, preferenceScope );

            // All properties of the source are copied onto the new configuration before it is
            // saved.
            duplicate.addProperties( configuration.getProperties() );

            duplicate.save( preferenceScope );

            // The row is looked up only after saving; the copy then becomes the only selected row
            // and is scrolled into view.
            index = model.indexOf( duplicate );
            table.setRowSelectionInterval( index, index );
            scrollToRow( index );
        }
    }

    /**
     * Scrolls to the specified row Do not scroll to a row if the row is already visible in the
     * viewport.
     * 
     * @param row the model row to scroll to
     */
    private void scrollToRow(int row) {
        // get height of a single row
        int height = table.getRowHeight();
        // create rectangle of desired row
        Rectangle rect = new Rectangle( 0, table.toViewRow( row ) * height, 1, height );
        // tell the viewport to display the desired row
        table.scrollRectToVisible( rect );
    }

    /**
     * import one or more datasources.
     */
    private void importConfigurations() {

        try {
            JFileChooser fileChooser = new JFileChooser();

            fileChooser.setFileFilter( new FileFilter() {

                public final boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }

                    // The match ignores case, so a file named DATA.XML is also listed.
                    if (f.getName().toLowerCase().endsWith( "xml" )) {
                        return true;
                    }
                    return false;
                }

                public final String getDescription() {
                    return "XML File"; //$NON-NLS-1$
                }
            } );

            fileChooser.setMultiSelectionEnabled( false );

            // The chooser opens in the folder of the last approved import or export.
            fileChooser.setCurrentDirectory( new File( lastDirectory ) );

            int result = fileChooser.showOpenDialog( this.getParentFrame() );

            if (JFileChooser.APPROVE_OPTION == result) {
                File currentDirectory = fileChooser.getSelectedFile();
                // The parent folder is remembered, not the file itself, so the next chooser opens
                // beside it.
                lastDirectory = currentDirectory.getParentFile().getAbsolutePath();
                // get old datsources
                DataSourceConfiguration[] configurations = model.getConfigurations();

                // The third argument, false, is passed to the manager as it stands.
                DataSourceConfigurationManager.importDataSourceConfigurations( preferenceScope,
                        currentDirectory, false );

                // check for new datasources
                DataSourceConfiguration[] newConfigurations = model.getConfigurations();
                // Each configuration that equals none of the pre-import ones is added to the
                // selection and scrolled to. For example, before A and B, after A, B, C and D: C
                // and D are added. Because addRowSelectionInterval extends the existing selection,
                // earlier selected rows stay selected.
                for (int i = 0; i < newConfigurations.length; i++) {
                    DataSourceConfiguration configuration = newConfigurations[i];
                    boolean found = false;
                    for (int j = 0; j < configurations.length; j++) {
                        if (configuration.equals( configurations[j] )) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int index = model.indexOf( configuration );
                        table.addRowSelectionInterval( index, index );
                        scrollToRow( index );
                    }
                }

            }
        } catch (Throwable t) {
            // Any Throwable raised by the chooser or the import is shown in an error dialog
            // instead of reaching the event thread.
            UiResources.showError( this, t );
        }
    }

    /**
     * export one or more datasources.
     */
    private void exportConfigurations() {

        int[] indizes = table.getSelectedRows();
        // With no selected row the array is empty and the proposed file name falls back to the
        // default below.
        DataSourceConfiguration[] configurations = new DataSourceConfiguration[indizes.length];

        for (int i = 0; i < configurations.length; i++) {
            configurations[i] = model.getConfiguration( indizes[i] );
        }

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setFileFilter( new FileFilter() {

            public final boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                if (f.getName().endsWith( "xml" )) {
                    return true;
                }
                return false;
            }

            public final String getDescription() {
                return "XML File"; //$NON-NLS-1$
            }
        } );

        fileChooser.setMultiSelectionEnabled( false );

        // A fixed default name is proposed for several configurations; with exactly one, its own
        // name is used.
        String filename = "MultipleDataSources";
        if (configurations.length == 1) {
            filename = configurations[0].getConfigurationName();
        }

        // Proposes the file in the last used folder, so the chooser opens there with the name
        // filled in.
        fileChooser.setSelectedFile( new File( lastDirectory, filename ) );

        boolean retry = true;
        // The loop runs again only through the NO_OPTION continue below; every other path returns
        // after one pass.
        while (retry) {
            int result = fileChooser.showSaveDialog( this.getParentFrame() );

            if (JFileChooser.APPROVE_OPTION == result) {
                File currentDirectory = fileChooser.getSelectedFile();
                lastDirectory = currentDirectory.getParentFile().getAbsolutePath();

                String path = currentDirectory.getAbsolutePath();
                // The suffix is appended only when it is missing: "Sales" becomes "Sales.xml",
                // while "Sales.XML" stays as it is.
                if (!path.toLowerCase().endsWith( ".xml" )) {
                    path += ".xml";
                }
                File file = new File( path );
                // Existence is checked on the path with the suffix, which is the file actually
                // written.
                if (file.exists()) {
                    int callback = JOptionPane.showConfirmDialog( this, UiResources
                            .getText( "emi.file_exists_overwrite" ), UiResources.getText( "export" ),
                            JOptionPane.YES_NO_CANCEL_OPTION );
                    switch (callback) {
                    case JOptionPane.YES_OPTION:
                        break;
                    case JOptionPane.NO_OPTION:
                        // No reopens the save dialog with the chooser's last selection, so the
                        // user can pick another name.
                        continue;
                    default:
                        // Cancel or closing the prompt ends the export without writing.
                        return;
                    }
                }
                DataSourceConfigurationManager.exportDataSourceConfigurations( configurations, file );

                return;
            }
            // The save dialog was cancelled or closed, so nothing is written.
            return;
        }
    }

    /**
     * Return the frame the belongs to the current component.
     * 
     * @return the Frame
     */
    private Frame getParentFrame() {
        Window window = SwingUtilities.getWindowAncestor( this );
        if (window instanceof Frame) {
            return (Frame) window;
        }
        // When the ancestor is a Dialog, its owner is returned, so the creator and edit dialogs
        // get the frame behind the manager dialog.
        return (Frame) ( (Dialog) window ).getOwner();
    }

    /**
     * @param className the name of the class
     * @return the Class object for the given class name
     * @throws java.lang.NoClassDefFoundError if the class could not be loaded.
     */
    static Class classForName(String className) {
        try {
            return Class.forName( className );
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so the cached lookup in initComponents
            // can be written as one expression without a try block.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Local MouseListener, ActionListener and ListSelectionListener
     */
    private final class LocalBehaviour extends MouseAdapter
            implements
            ActionListener,
            ListSelectionListener {

        /* ****************** MouseListener ****************** */

        /** 
         * Handle mouse clicked.
         * @param e the MouseEvent
         */
        public final void mouseClicked(MouseEvent e) {

            // Only left-button double clicks on a row fire; the row is not passed on, so listeners
            // read it through the selection, as the manager dialog does with editConfiguration.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() > 1) {
                    int row = table.rowAtPoint( e.getPoint() );
                    if (row != -1) {
                        fireActionEvent( new ActionEvent( DataSourceEditor.this, ActionEvent.ACTION_PERFORMED,
                                getActionCommand() ) );
                    }
                }
            }
        }

        /** 
         * Handle mouse release.
         * @param e the MouseEvent
         */
        public final void mouseReleased(MouseEvent e) {
            // Release runs the same clearing logic as press, so the selection is cleared again
            // after a release on empty space.
            mousePressed( e );
        }

        /** 
         * Handle mouse pressed.
         * @param e the MouseEvent
         */
        public final void mousePressed(MouseEvent e) {

            Object source = e.getSource();
            // In the table, rowAtPoint returns -1 below the last row; clicks on the viewport
            // outside the table arrive with the viewport as source; both clear the selection.
            if (source == table) {
                int row = table.rowAtPoint( e.getPoint() );
                if (row == -1) {
                    table.getSelectionModel().clearSelection();
                }
            } else {
                table.getSelectionModel().clearSelection();
            }
        }

        /* ****************** ActionListener ****************** */

        /** 
         * Handle ActionEvent.
         * @param e the ActionEvent
         */
        public final void actionPerformed(ActionEvent e) {

            Object source = e.getSource();

            // Buttons not created in this scope are null and can never equal the event source, so
            // only existing buttons dispatch.
            if (source == addButton) {
                addConfiguration();
            } else if (source == editButton) {
                editConfiguration();
            } else if (source == removeButton) {
                removeConfigurations();
            } else if (source == duplicateButton) {
                duplicateConfiguration();
            } else if (source == editListButton) {
                // May be null when nothing is selected; it is passed to the manager dialog
                // unchanged.
                DataSourceConfiguration dc = getSelectedConfiguration();
                DataSourceConfigurationManager.openDataSourceManagerDialog( getParentFrame(), dc );
            } else if (source == importButton) {
                importConfigurations();
            } else if (source == exportButton) {
                exportConfigurations();
            }
        }

        /* ****************** ListSelectionListener ****************** */

        /** 
         * Handle ListSelectionEvent.
         * @param e the ListSelectionEvent
         */
        public final void valueChanged(ListSelectionEvent e) {

            // The buttons exist only outside scope 3; in scope 3 only the forwarding below runs.
            if (preferenceScope != 3) {

                int indizes[] = table.getSelectedRows();

                // Exactly one row enables every button that has a rule, with edit, duplicate and
                // remove also needing write access. Several rows enable only remove and export. No
                // rows disables all four.
                if (indizes.length == 1) {
                    editButton.setEnabled( writeable );
                    duplicateButton.setEnabled( writeable );
                    removeButton.setEnabled( writeable );
                    exportButton.setEnabled( true );

                } else if (indizes.length > 1) {
                    removeButton.setEnabled( writeable );
                    exportButton.setEnabled( true );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                } else {
                    removeButton.setEnabled( false );
                    exportButton.setEnabled( false );
                    editButton.setEnabled( false );
                    duplicateButton.setEnabled( false );
                }
            }

            // A new event carries this panel as source with the same index range and adjusting
            // flag, so outside listeners see the editor rather than the table's selection model.
            fireListSelectionEvent( new ListSelectionEvent( DataSourceEditor.this, e.getFirstIndex(),
                    e.getLastIndex(), e.getValueIsAdjusting() ) );
        }
    }
}
