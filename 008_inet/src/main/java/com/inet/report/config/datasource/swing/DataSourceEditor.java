package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationFile;
import com.inet.report.config.gui.swing.ConfigurationTable;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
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
 * This component allows to add/remove/edit data source configurations of a
 * certain scope.
 * <p>
 * The editor consists of a table of data source configurations and several
 * buttons, for example to add a new data source configuration. Supported actions
 * by the buttons in the editor, depends on the DataSourceConfigurationManager#isWriteable(int)
 * writeable status of the current scope.
 * 
 * @see DataSourceConfigurationManager
 * @see ConnectionDialog
 */
public class DataSourceEditor extends JPanel
{
    // ********************************************************************************
    // ********************** Variables for the editor components *********************
    // ********************************************************************************
    /** The scope (e.g. the system scope) to manage data source configurations of this dialog. */
    private int preferenceScope;
    /** True if current scope is writeable, false otherwise. */
    private boolean writeable;

    // ----- GUI-components
    /** Button to add a new data source configuration to current scope. */
    private JButton addButton;
    /** Button to edit the selected data source configuration. */
    private JButton editButton;
    /** Button to remove the selected data source configuration. */
    private JButton removeButton;
    /** Button to duplicate the selected data source configuration. */
    private JButton duplicateButton;
    /** Button to import data source configurations to current scope. */
    private JButton importButton;
    /** Button to export selected data source configurations from current scope. */
    private JButton exportButton;

    /** Button to add/edit data source configurations. (only used if preferenceScope == 3) */
    private JButton editListButton;

    /** The configuration table showing all data source configurations */
    private ConfigurationTable configTable;
    /** The table model for the configuration table */
    private DataSourceTableModel tableModel;

    /** Helper object to process user input. */
    private LocalBehaviour behaviour;

    /**
     * A list of ActionListeners which are notified if the ActionEvent of this
     * editor has been fired.
     */
    private Vector actionListeners;
    /**
     * A list of ListSelectionListener which are notified if the ListSelectionEvent
     * of this editor has been fired.
     */
    private Vector listSelectionListeners;
    /**
     * The actionCommand of the ActionEvent of this editor. This string can be
     * received out of the ActionEvent object by calling getActionCommand().
     */
    private String actionCommand;

    /**
     * Needed to change focus by a keystroke.
     */
    private KeyboardFocusManager focusManager;

    /**
     * The last directory where user has opened a file.
     */
    private static String lastDirectory = "";

    /**
     * Edit flag which is passed on to the table model.
     */
    private final boolean allowEdit;

    /** Shows the supported actions for a row  **/
    private JPopupMenu popupMenu;

    // ********************************************************************************
    // ****************************** Constructors ************************************
    // ********************************************************************************
    /**
     * Creates the DataSourceEditor for scope 3, which only lists the data source
     * configurations and offers a button to edit the list.
     * @param allowEdit edit flag which is passed on to the table model.
     */
    public DataSourceEditor(boolean allowEdit)
    {
        // Scope 3 is the list-only mode: a single "edit list" button, single selection, no popup
        // menu and no delete key binding.
        this(3, allowEdit);
    }

    /**
     * Creates the DataSourceEditor using the given scope as source of all of the
     * displayed data source configurations.
     * @param preferenceScope a scope (e.g. the system or the user scope) to manage data source
     *                        configurations of this dialog.
     * @param allowEdit edit flag which is passed on to the table model.
     */
    public DataSourceEditor(int preferenceScope, boolean allowEdit)
    {
        super(new BorderLayout(10, 0));

        this.preferenceScope = preferenceScope;
        // Read once at construction; the add, import, edit, duplicate and remove buttons follow
        // this value and do not see later changes of the scope's write status.
        writeable = DataSourceConfigurationManager.isWriteable(preferenceScope);
        this.allowEdit = allowEdit;

        initFields();
        initComponents();
    }

    // ********************************************************************************
    // **************************** Initialization Methods ****************************
    // ********************************************************************************

    /**
     * Initializes the fields of this editor.
     */
    private void initFields()
    {
        tableModel = new DataSourceTableModel(preferenceScope, allowEdit);
        behaviour = new LocalBehaviour();
        actionListeners = new Vector();
        listSelectionListeners = new Vector();
        actionCommand = "";
        focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * Initializes the GUI components of this editor.
     * They are positioned into their panels and added to this panel, which
     * is a BorderLayout.
     */
    private void initComponents()
    {
        // first create the configuration table and add behaviours to it
        configTable = new ConfigurationTable(tableModel);
        configTable.setName("config.datasource.configtable");
        // The table starts sorted by its first column, so view rows and model rows can differ;
        // code that maps between them goes through toViewRow and toModelRow.
        configTable.getSorter().setSortColumn(0, 1);
        configTable.setShowGrid(false);
        configTable.setIntercellSpacing(new Dimension(0, 0));
        configTable.setDefaultRenderer(Object.class, new DataSourceCellRenderer());
        configTable.setPreferredScrollableViewportSize(new Dimension(300, 200));
        // make the programs search for the lines that start with the character from the keystroke
        configTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Backspace jumps to the first row, then falls through to the character search
                // below with the backspace character, which normally matches no name and leaves
                // that selection in place.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && tableModel.getRowCount() > 0)
                {
                    // select the first row
                    configTable.getSelectionModel().setSelectionInterval(0, 0);
                    configTable.scrollRectToVisible(configTable.getCellRect(0, 0, true));
                }
                char searchChar = e.getKeyChar();
                String rowText = null;
                int selectedRow;
                int startRow = 0;
                if (configTable.getSelectedRowCount() == 1)
                {
                    selectedRow = configTable.getSelectedRow();
                    // The selected row is passed to the model as is, while the next row is
                    // computed in view order; with an active sort these two indices address
                    // different rows.
                    if (tableModel.getValueAt(selectedRow, 0).toString().toLowerCase()
                        .startsWith(String.valueOf(searchChar).toLowerCase()))
                    {
                        // try to get the next lines that matches this char
                        startRow = configTable.toViewRow(selectedRow) + 1;
                        rowText = startRow < tableModel.getRowCount() ? tableModel.getValueAt(configTable.toModelRow(startRow), 0).toString() : "";
                        if (!rowText.toLowerCase().startsWith(String.valueOf(searchChar).toLowerCase()))
                        {
                            // start with the top row if there is no row found after the selected one
                            startRow = 0;
                            // Wraps around: search from the top for the first row starting with
                            // the typed character. The loop below then starts at that row and
                            // selects it; if no row matches, startRow ends at the row count and
                            // nothing is selected.
                            while (startRow < tableModel.getRowCount())
                            {
                                rowText = tableModel.getValueAt(configTable.toModelRow(startRow), 0).toString();
                                if (rowText.toLowerCase().startsWith(String.valueOf(searchChar).toLowerCase()))
                                {
                                    break;
                                }
                                startRow++;
                            }
                        }
                    }
                }
                // select the line that starts with the key character
                for (int i = startRow; i < tableModel.getRowCount(); i++)
                {
                    rowText = tableModel.getValueAt(configTable.toModelRow(i), 0).toString();
                    if (rowText.toLowerCase().startsWith(String.valueOf(searchChar).toLowerCase()))
                    {
                        configTable.getSelectionModel().setSelectionInterval(i, i);
                        configTable.scrollRectToVisible(configTable.getCellRect(i, 0, true));
                        break;
                    }
                }
            }
        });
        if (preferenceScope != 3)
        {
            configTable.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(final MouseEvent e)
                {
                    // Popup triggers fire on press on some platforms and on release on others, so
                    // both handlers check isPopupTrigger. The menu shows only when at least one
                    // row is already selected.
                    if (e.isPopupTrigger())
                    {
                        if (configTable.getSelectedRowCount() > 0)
                        {
                            popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
                        }
                    }
                    else
                    {
                        super.mouseReleased(e);
                    }
                }

                public void mousePressed(final MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        if (configTable.getSelectedRowCount() > 0)
                        {
                            popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
                        }
                    }
                    else
                    {
                        super.mousePressed(e);
                    }
                }
            });
        }

        // The popup is built in every scope, but only the listener above, registered outside scope
        // 3, ever shows it.
        popupMenu = new JPopupMenu();
        JMenuItem menuItem = null;
        // target scopes: system, user and temporary
        final int[] items = new int[] {
                                1,
                                2,
                                4
        };
        final String[] itemNames = new String[] {
                                Resources.getMsg("dsm.systemtab"),
                                Resources.getMsg("dsm.usertab"),
                                Resources.getMsg("dsm.temptab")
        };
        final String[] menuKeys = new String[] {
                                "copyTo", "moveTo"
        };

        AbstractAction action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource() instanceof JMenuItem)
                {
                    JMenuItem mi = (JMenuItem)e.getSource();
                    String key = mi.getName();
                    // Each menu item carries its target scope as its action command and "copyTo"
                    // or "moveTo" as its name; both are set in the loop that builds the menu.
                    int scope = Integer.parseInt(mi.getActionCommand());
                    // Write status is checked again when the action runs, because it can change
                    // after the menu was built; the whole action is skipped if the target cannot
                    // be written.
                    if (!DataSourceConfigurationManager.isWriteable(scope))
                    {
                        return;
                    }
                    int[] selectedRows = configTable.getSelectedRows();
                    // The selected configurations are collected before anything is saved or
                    // removed, so a move cannot shift later row indices while they are still being
                    // read.
                    ArrayList<DataSourceConfiguration> removeList = new ArrayList<DataSourceConfiguration>();
                    for (int selectedRow : selectedRows)
                    {
                        DataSourceConfiguration dataSourceConfig = tableModel.getConfiguration(selectedRow);
                        removeList.add(dataSourceConfig);
                    }
                    // conflict result: 0 keeps the existing configuration, 1 replaces it, 2 keeps both
                    int result = 1;
                    boolean remember = false;
                    for (DataSourceConfiguration dataSourceConfig : removeList)
                    {
                        String name = dataSourceConfig.getConfigurationName();
                        boolean exist = DataSourceConfigurationManager.exists(name, scope);
                        // Unless the user ticked "remember" in an earlier conflict dialog, each
                        // configuration starts again with the default "replace" (1). A remembered
                        // answer is applied to every later conflict, and also to configurations
                        // that do not conflict.
                        if (!remember)
                        {
                            result = 1;
                        }
                        if (exist && !remember)
                        {
                            String displayName = name;
                            // Long names are cut for the dialog: 17 characters plus "...". For
                            // example, a 25-character name is shown with 20 characters.
                            if (displayName.length() > 20)
                            {
                                displayName = displayName.substring(0, 17) + "...";
                            }
                            ConfigConflictDialog dlg = new ConfigConflictDialog(DataSourceEditor.this, displayName,
                                removeList.size() > 1);
                            result = dlg.getResult();
                            remember = dlg.isRemembered();
                        }
                        // "Keep existing" (0) skips both the copy and the removal, so a skipped
                        // configuration stays in the source scope even for "moveTo".
                        if (result == 0 && exist)
                        {
                            continue;
                        }
                        if (result != 1 && exist)
                        {
                            // "Keep both" (2) saves a copy under a name that is unique in the
                            // target scope. Listeners are told about the addition because the copy
                            // is a new entry there.
                            if (result == 2 && exist)
                            {
                                DataSourceConfiguration newConfiguration = new DataSourceConfiguration(
                                    DataSourceConfigurationManager.getUniqueName(
                                        dataSourceConfig.getConfigurationName(), scope));
                                newConfiguration.addProperties(dataSourceConfig.getProperties());
                                DataSourceConfigurationManager.saveDataSourceConfiguration(newConfiguration, scope);
                                for (DataSourceConfigurationChangeListener listener :
                                    DataSourceConfigurationManager.getDataSourceConfigurationListeners())
                                {
                                    listener.addedDataSourceConfiguration(newConfiguration);
                                }
                            }
                        }
                        else
                        {
                            DataSourceConfigurationManager.saveDataSourceConfiguration(dataSourceConfig, scope);
                            // When an existing configuration is replaced, the added-listeners are
                            // not notified; they hear only about names that are new in the target
                            // scope.
                            if (!exist)
                            {
                                for (DataSourceConfigurationChangeListener listener :
                                    DataSourceConfigurationManager.getDataSourceConfigurationListeners())
                                {
                                    listener.addedDataSourceConfiguration(dataSourceConfig);
                                }
                            }
                        }
                        // For "moveTo", the source entry is removed by name from the current scope
                        // once the target has been handled.
                        if (menuKeys[1].equals(key))
                        {
                            DataSourceConfigurationManager.removeDatasourceConfiguration(name, preferenceScope);
                        }
                    }

                }
            }
        };
        for (int ii = 0; ii < menuKeys.length; ii++)
        {
            // A separator goes between the "copyTo" group and the "moveTo" group.
            if (ii > 0)
            {
                popupMenu.add(new JSeparator());
            }
            for (int i = 0; i < items.length; i++)
            {
                int scope = items[i];
                if (scope == preferenceScope)
                    continue;
                if (!DataSourceConfigurationManager.isWriteable(scope))
                {
                    continue;
                }
                // The label comes from the message "dsc.copyTo" or "dsc.moveTo", formatted with
                // the display name of the target scope.
                menuItem = new JMenuItem(Resources.formatMsg("dsc." + menuKeys[ii], itemNames[i]));
                menuItem.setActionCommand(String.valueOf(scope));
                menuItem.setName(menuKeys[ii]);
                menuItem.addActionListener(action);
                popupMenu.add(menuItem);
            }
        }
        configTable.add(popupMenu);

        // if the user presses the tab button, the focus should be moved
        InputMap inputMap = configTable.getInputMap(JComponent.WHEN_FOCUSED);
        // Tab and Shift+Tab are rebound so that focus moves out of the table instead of to the
        // next cell.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        inputMap.put(key, "tab");
        configTable.getActionMap().put("tab", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                focusManager.focusNextComponent(configTable);
            }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
        inputMap.put(key, "tab_shift");
        configTable.getActionMap().put("tab_shift", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                focusManager.focusPreviousComponent(configTable);
            }
        });
        key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(key, "enter");
        configTable.getActionMap().put("enter", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Enter triggers the root pane's default button. If the window has no default
                // button, getDefaultButton returns null and this call throws.
                getRootPane().getDefaultButton().doClick();
            }
        });
        // delete the selected row if the user pressed the delete button
        if (preferenceScope != 3)
        {
            // Bound on the editor itself with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Delete works
            // while any child has focus. It does not check the write status; the manager call
            // decides what happens in a scope that cannot be written.
            inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
            inputMap.put(key, "remove");
            getActionMap().put("remove", new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    removeConfigurations();
                }});
        }

        JPanel buttonPanel;
        if (preferenceScope != 3)
        {
            // -----------------------------------------------------------
            // configuration table side
            // -----------------------------------------------------------
            // create the buttons for the configuration table

            addButton = new JButton(Resources.getMsg("add"));
            editButton = new JButton(Resources.getMsg("edit"));
            removeButton = new JButton(Resources.getMsg("remove"));
            duplicateButton = new JButton(Resources.getMsg("duplicate"));
            importButton = new JButton(Resources.getMsg("import"));
            exportButton = new JButton(Resources.getMsg("export"));

            // Only add and import depend on the scope alone. Edit, remove, duplicate and export
            // wait for a selection and are switched in valueChanged.
            addButton.setEnabled(writeable);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            duplicateButton.setEnabled(false);
            importButton.setEnabled(writeable);
            exportButton.setEnabled(false);

            // add behaviour to the buttons
            addButton.addActionListener(behaviour);
            editButton.addActionListener(behaviour);
            removeButton.addActionListener(behaviour);
            duplicateButton.addActionListener(behaviour);
            importButton.addActionListener(behaviour);
            exportButton.addActionListener(behaviour);

            // add names for the buttons
            addButton.setName("dseditor.button.add");
            editButton.setName("dseditor.button.edit");
            removeButton.setName("dseditor.button.remove");
            duplicateButton.setName("dseditor.button.duplicate");
            importButton.setName("dseditor.button.import");
            exportButton.setName("dseditor.button.export");

            // create the configuration table panel and position the editor components in it
            buttonPanel = new JPanel(new GridLayout(6, 1, 3, 10));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            buttonPanel.add(addButton);
            buttonPanel.add(editButton);
            buttonPanel.add(removeButton);
            buttonPanel.add(duplicateButton);
            buttonPanel.add(importButton);
            buttonPanel.add(exportButton);

            configTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else
        {
            editListButton = new JButton(Resources.getMsg("editlist"));
            editListButton.addActionListener(behaviour);
            editListButton.setName("dseditor.button.editlist");

            // create the configuration table panel and position the editor components in it
            buttonPanel = new JPanel(new GridLayout(1, 1, 3, 10));
            buttonPanel.add(editListButton);
            // Single selection matches the edit-list action, which hands over only one selected
            // configuration.
            configTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        JPanel orientPanel = new JPanel(new java.awt.BorderLayout(0, 0));
        orientPanel.add(buttonPanel, BorderLayout.NORTH);
        // The empty center panel takes the leftover height, so the buttons keep their size at the
        // top instead of stretching.
        orientPanel.add(new JPanel(), BorderLayout.CENTER); // dummy panel

        // create the JScrollPane
        JScrollPane scrollPane = new JScrollPane(configTable);
        // Matching the viewport to the table keeps the empty area below the rows the same color as
        // the table.
        scrollPane.getViewport().setBackground(configTable.getBackground());

        // add components to this editor
        add(scrollPane, BorderLayout.CENTER);
        add(orientPanel, BorderLayout.EAST);

        // register listeners
        configTable.addMouseListener(behaviour);
        configTable.getSelectionModel().addListSelectionListener(behaviour);
        // Clicks in the empty viewport below the rows clear the selection through
        // LocalBehaviour.mousePressed.
        scrollPane.getViewport().addMouseListener(behaviour);
    }

    // ********************************************************************************
    // *********************** General methods of this editor *************************
    // ********************************************************************************

    /**
     * Request focus to the table of configurations.
     * @return true, if table could focus, false otherwise.
     */
    @Override
    public boolean requestFocusInWindow()
    {
        return configTable.requestFocusInWindow();
    }

    /**
     * Set the actionCommand string of the ActionEvent which is fired by this
     * editor, if the user has double clicked a data source configuration.
     * This String can be received using ActionEvent.getActionCommand().
     * @param command An actionCommand string of the ActionEvent which is sent
     * to any ActionListeners.
     */
    public void setActionCommand(String command)
    {
        // A null command is stored as "", so getActionCommand never returns null.
        actionCommand = (command != null) ? command : "";
    }

    /**
     * Get the actionCommand string of the ActionEvent which is fired by this
     * editor.
     * This String can be received using ActionEvent.getActionCommand().
     * @return The current string for the actionCommand, which is sent to any
     * ActionListeners.
     */
    public String getActionCommand()
    {
        return actionCommand;
    }

    /**
     * Adds the specified action listener to receive Action events from this editor.
     * @param listener The action listener to add.
     */
    public void addActionListener(ActionListener listener)
    {
        actionListeners.add(listener);
    }

    /**
     * Removes the specified action listener, so it no longer receives Action events
     * from this editor.
     * If the instance of the specified listener has not been added, nothing is done.
     * @param listener The action listener to remove.
     */
    public void removeActionListener(ActionListener listener)
    {
        actionListeners.remove(listener);
    }

    /**
     * Sends out the specified action event to all of the registered
     * ActionListeners.
     * @param event The action event to fire.
     */
    private void fireActionEvent(final ActionEvent event)
    {
        // The listeners are copied before the later dispatch, so listeners added or removed before
        // the Runnable runs do not affect this event.
        final Object[] listeners = actionListeners.toArray();
        // dispatch the event later in the swing thread
        SwingUtilities.invokeLater(new Runnable () {
            public void run()
            {
                for (int i = 0; i < listeners.length; i++)
                {
                    ((ActionListener)listeners[i]).actionPerformed(event);
                }
            }});
    }

    /**
     * Adds the specified ListSelection listener to receive ListSelection events from this editor.
     * @param listener The ListSelection listener to add.
     */
    public void addListSelectionListener(ListSelectionListener listener)
    {
        listSelectionListeners.add(listener);
    }

    /**
     * Removes the specified ListSelection listener, so it no longer receives ListSelection events
     * from this editor.
     * If the instance of the specified listener has not been added, nothing is done.
     * @param listener The ListSelection listener to remove.
     */
    public void removeListSelectionListener(ListSelectionListener listener)
    {
        listSelectionListeners.remove(listener);
    }

    /**
     * Sends out the specified list selection event to all of the registered
     * ListSelectionListeners.
     * @param event The list selection event to fire.
     */
    private void fireListSelectionEvent(final ListSelectionEvent event)
    {
        // The same snapshot-then-invokeLater pattern as fireActionEvent. Selection listeners
        // therefore run after the table's own handling has finished.
        final Object[] listeners = listSelectionListeners.toArray();
        // dispatch the event later in the swing thread
        SwingUtilities.invokeLater(new Runnable () {
            public void run()
            {
                for (int i = 0; i < listeners.length; i++)
                {
                    ((ListSelectionListener)listeners[i]).valueChanged(event);
                }
            }});
    }

    /**
     * Selects the given configuration in the list of configurations, if it exists.
     * @param configuration - The data source configuration.
     * @return true, if the data source configuration was found and could be selected. false else.
     */
    public boolean selectConfiguration(DataSourceConfiguration configuration)
    {
        // The index from the model is used directly as a table row. It is correct only as long as
        // the view and model orders agree.
        int index = tableModel.indexOf(configuration);
        if (index != -1)
        {
            configTable.setRowSelectionInterval(index, index);
            return true;
        }
        else
        {
            // A configuration that is not found clears any existing selection rather than leaving
            // it in place.
            configTable.clearSelection();
            return false;
        }
    }

    /**
     * @return the currently selected data source configuration. If no configuration
     * is selected, this method returns null.
     * @see #selectConfiguration(DataSourceConfiguration)
     */
    public DataSourceConfiguration getSelectedConfiguration()
    {
        DataSourceConfiguration dbConfig = null;
        int selectedRow = configTable.getSelectedRow();
        if (selectedRow != -1)
        {
            dbConfig = tableModel.getConfiguration(selectedRow);
        }
        return dbConfig;
    }

    /**
     * Opens the DriverListDialog to add a new data source configuration. When a new data
     * source configuration has been added, it will be selected in the list.
     */
    private void addConfiguration2()
    {
        DataSourceConfiguration dbConfig;
        if (preferenceScope != 3)
        {
            dbConfig = DriverListDialog.showDialog(getParentFrame(), preferenceScope);
        }
        else
        {
            // Adding is not allowed in list-only scope 3; the button for it is never created
            // there.
            throw new IllegalArgumentException(
                "[DataSourceEditor - addConfiguration()] Invalid value for member 'preferenceScope'");
        }
        if (dbConfig != null)
        {
            selectConfiguration(dbConfig);
        }
    }

    /**
     * Opens the ConnectionDialog to edit the selected data source configuration.
     *
     * @see #selectConfiguration(DataSourceConfiguration)
     */
    void editConfiguration2()
    {
        int row = configTable.getSelectedRow();
        if (row != -1)
        {
            DataSourceConfiguration oldConfiguration = tableModel.getConfiguration(row);
            DataSourceConfiguration newConfiguration;
            if (preferenceScope != 3)
            {
                // ConnectionDialog returns null on cancel, and the selection is left unchanged in
                // that case.
                newConfiguration = ConnectionDialog.showDialog
                    (getParentFrame(), oldConfiguration, preferenceScope);
            }
            else
            {
                throw new IllegalArgumentException(
                    "[DataSourceEditor - editConfiguration()] Invalid value for member 'preferenceScope'");
            }
            if (newConfiguration != null)
            {
                selectConfiguration(newConfiguration);
            }
        }
    }

    /**
     * Deletes selected data source configurations, but before a JOptionPane
     * dialog asks for confirmation of the deletion.
     */
    private void removeConfigurations()
    {
        int[] selectedRows = configTable.getSelectedRows();
        int len = selectedRows.length;
        // With an empty selection, for example from the Delete key, nothing is asked and nothing
        // is removed.
        if (len == 0)
            return;
        DataSourceConfiguration[] configs = new DataSourceConfiguration[len];
        for (int i = 0; i < len; i++)
        {
            configs[i] = tableModel.getConfiguration(selectedRows[i]);
        }

        int result =
            JOptionPane.showConfirmDialog(this, Resources.getMsg("dsm.remove.text"), Resources.getMsg("dsm.remove"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            DataSourceConfigurationManager.removeDatasourceConfigurations(configs, preferenceScope);
        }
    }

    /**
     * Duplicates a data source configuration, if one was selected.
     * @see #selectConfiguration(DataSourceConfiguration)
     */
    private void duplicateConfiguration()
    {
        int selectedRow = configTable.getSelectedRow();
        if (selectedRow == -1)
            return;
        DataSourceConfiguration actConfig = tableModel.getConfiguration(selectedRow);
        // creates a new data source configuration in current scope
        DataSourceConfiguration newConfig = DataSourceConfigurationManager.createDataSourceConfiguration(
            DataSourceConfigurationManager.getUniqueName(
                Resources.getMsg("dsc.copyof") + " " + actConfig.getConfigurationName(), preferenceScope), preferenceScope);
        newConfig.addProperties(actConfig.getProperties());
        newConfig.save(preferenceScope);

        // Relies on save having updated the table model synchronously. Otherwise indexOf returns
        // -1 and setRowSelectionInterval throws.
        int index = tableModel.indexOf(newConfig);
        configTable.setRowSelectionInterval(index, index);
        scrollToRow(index);
    }

    /**
     * Scrolls to the given row.
     * @param index - The row index to scroll to.
     */
    private void scrollToRow(int index)
    {
        int rowHeight = configTable.getRowHeight();
        // The rectangle is placed from the view row times a fixed row height, which assumes every
        // row has the same height.
        configTable.scrollRectToVisible(new Rectangle(0, configTable.toViewRow(index) * rowHeight,
            1, rowHeight));

    }

    /**
     * Imports data source configurations from an xml file which has to be selected by user.
     */
    private void importConfigurations()
    {
        try
        {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new FileFilter() {
                public boolean accept(File f)
                {
                    if (f.isDirectory()) // directory is selectable
                    {
                        return true;
                    }
                    // only xml file are selectable
                    if (f.getName().toLowerCase().endsWith("xml")) //$NON-NLS-1$
                    {
                        return true;
                    }
                    return false;
                }

                public String getDescription()
                {
                    return "XML File"; //$NON-NLS-1$
                }
            });
            fileChooser.setMultiSelectionEnabled(false);
            // lastDirectory is static, so the starting folder is shared by every editor in this
            // JVM. An empty path leaves the choice of start folder to JFileChooser.
            fileChooser.setCurrentDirectory(new File(lastDirectory));
            if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(getParentFrame()))
            {
                File file = fileChooser.getSelectedFile();
                lastDirectory = file.getParentFile().getAbsolutePath();
                // This snapshot is compared after the import to find the entries that are new, so
                // those can be selected.
                DataSourceConfiguration[] beforeList = tableModel.getConfigurations();
                DataSourceConfigurationFile configFile = new DataSourceConfigurationFile(file);
                // read all configurations defined in the selected xml file
                DataSourceConfiguration[] importedConfigs = configFile.readConfigurations();
                // conflict result: 0 keeps the existing configuration, 1 replaces it, 2 keeps both
                int result = 1;
                boolean remember = false;
                for (DataSourceConfiguration dataSourceConfig : importedConfigs)
                {
                    String name = dataSourceConfig.getConfigurationName();
                    boolean exist = DataSourceConfigurationManager.exists(name, preferenceScope);
                    if (!remember)
                    {
                        result = 1;
                    }
                    if (exist && !remember)
                    {
                        if (name.length() > 20)
                        {
                            name = name.substring(0, 17) + "...";
                        }
                        ConfigConflictDialog dlg = new ConfigConflictDialog(this, name, importedConfigs.length > 1);
                        result = dlg.getResult();
                        remember = dlg.isRemembered();
                    }
                    // "Keep existing" (0) on a name that already exists skips that entry; entries
                    // that do not conflict are always saved.
                    if (result != 0 || !exist)
                    {
                        if (result != 1 && exist)
                        {
                            if (result == 2 && exist)
                            {
                                DataSourceConfiguration newConfiguration = new DataSourceConfiguration(
                                    DataSourceConfigurationManager.getUniqueName(
                                        dataSourceConfig.getConfigurationName(), preferenceScope));
                                newConfiguration.addProperties(dataSourceConfig.getProperties());
                                DataSourceConfigurationManager.saveDataSourceConfiguration(newConfiguration, preferenceScope);
                                for (DataSourceConfigurationChangeListener listener :
                                    DataSourceConfigurationManager.getDataSourceConfigurationListeners())
                                {
                                    listener.addedDataSourceConfiguration(newConfiguration);
                                }
                            }
                        }
                        else
                        {
                            // replace the old with the new or add a new data source configuration
                            DataSourceConfigurationManager.saveDataSourceConfiguration(dataSourceConfig, preferenceScope);
                            if (!exist)
                            {
                                for (DataSourceConfigurationChangeListener listener :
                                    DataSourceConfigurationManager.getDataSourceConfigurationListeners())
                                {
                                    listener.addedDataSourceConfiguration(dataSourceConfig);
                                }
                            }
                        }
                    }
                }

                // select all configurations which were not listed before the import
                DataSourceConfiguration[] afterList = tableModel.getConfigurations();
                for (DataSourceConfiguration config : afterList)
                {
                    boolean existedBefore = false;
                    for (DataSourceConfiguration config2 : beforeList)
                    {
                        // New entries are found with equals. Entries replaced in place count as
                        // existing ones and are not selected.
                        if (config.equals(config2))
                        {
                            existedBefore = true;
                            break;
                        }
                    }
                    if (existedBefore)
                    {
                        continue;
                    }
                    int index = tableModel.indexOf(config);
                    configTable.addRowSelectionInterval(index, index);
                    scrollToRow(index);
                }

            }
        }
        catch (Throwable e)
        {
            Resources.showError(this, e);
        }
    }

    /**
     * Exports selected data source configurations to an xml file which has to be selected by user.
     */
    private void exportConfigurations()
    {
        int[] selectedRows = configTable.getSelectedRows();
        final int len = selectedRows.length;
        DataSourceConfiguration[] configs = new DataSourceConfiguration[len];
        for (int i = 0; i < len; i++)
        {
            configs[i] = tableModel.getConfiguration(selectedRows[i]);
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f)
            {
                if (f.isDirectory()) // directory is selectable
                {
                    return true;
                }
                // only xml file are selectable
                if (f.getName().endsWith("xml")) //$NON-NLS-1$
                {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription()
            {
                return "XML File"; //$NON-NLS-1$
            }
        });
        fileChooser.setMultiSelectionEnabled(false);
        // The default file name is the configuration's own name when exactly one is selected, and
        // otherwise a fixed name for several.
        String fileName = "MultipleDataSources";
        if (len == 1)
        {
            fileName = configs[0].getConfigurationName();
        }
        fileChooser.setSelectedFile(new File(lastDirectory, fileName));
        // The dialog loops so that answering "No" to overwrite reopens the chooser; Cancel ends
        // without writing, and a successful export breaks out.
        while (JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(getParentFrame()))
        {
            File file = fileChooser.getSelectedFile();
            lastDirectory = file.getParentFile().getAbsolutePath();
            String name = file.getAbsolutePath();
            // ".xml" is added when missing, and the existence check runs on that final name, so
            // the overwrite prompt refers to the file that is actually written.
            if (!name.toLowerCase().endsWith(".xml")) //$NON-NLS-1$
            {
                name += ".xml"; //$NON-NLS-1$
            }
            file = new File(name);
            if (file.exists())
            {
                int option =
                    JOptionPane.showConfirmDialog(this, Resources.getMsg("emi.file_exists_overwrite"), Resources
                        .getMsg("export"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (option == JOptionPane.NO_OPTION)
                {
                    continue;
                }
                else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                {
                    return;
                }
            }
            DataSourceConfigurationManager.exportDataSourceConfigurations(configs, file);
            break;
        }
    }

    /**
     * Determines the Frame owning this editor in the GUI: either the window holding
     * this editor or, if that is a dialog, the owner of that dialog.
     *
     * @return The Frame which holds this editor.
     */
    private Frame getParentFrame()
    {
        // Assumes the ancestor is a Frame or a Dialog owned by a Frame. Any other window type, or
        // no window at all, causes a ClassCastException or a NullPointerException.
        Window windowAncestor = SwingUtilities.getWindowAncestor(this);
        if (windowAncestor instanceof Frame)
            return (Frame)windowAncestor;
        else
            return (Frame)((Dialog)windowAncestor).getOwner();
    }

    // ********************************************************************************
    // **************************** Inner Classes *************************************
    // ********************************************************************************
    /**
     * The behaviour for this DataSourceEditor to allow interaction.
     *
     */
    private class LocalBehaviour extends MouseAdapter implements ActionListener, ListSelectionListener
    {
        /**
         * Fires on double click on a configuration in the configurationlist
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A double click on a row fires this editor's action event with the configured
            // command; a double click on empty space does nothing.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
            {
                if (configTable.rowAtPoint(e.getPoint()) == -1)
                {
                    return;
                }
                fireActionEvent(new ActionEvent(DataSourceEditor.this,
                    ActionEvent.ACTION_PERFORMED, getActionCommand()));
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            // Releasing the mouse repeats the press handling, so the selection is cleared on both
            // halves of a click outside the rows.
            mousePressed(e);
        }

        /**
         * Clear selection in the configurationlist on a mouse click
         * not hitting a configuration.
         * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            // if user clicked into blank space of the table, reset the selection
            if (e.getSource() == configTable)
            {
                if (configTable.rowAtPoint(e.getPoint()) == -1)
                {
                    configTable.getSelectionModel().clearSelection();
                }
            }
            else
            {
                // else reset the selection in table
                configTable.getSelectionModel().clearSelection();
            }
        }

        /**
         * Invokes the adequate process when a button was pressed.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == addButton)
            {
                addConfiguration2();
            }
            else if (source == editButton)
            {
                editConfiguration2();
            }
            else if (source == removeButton)
            {
                removeConfigurations();
            }
            else if (source == duplicateButton)
            {
                duplicateConfiguration();
            }
            else if (source == editListButton)
            {
                DataSourceConfiguration selectedConfiguration = getSelectedConfiguration();
                DataSourceConfigurationManager.openDataSourceManagerDialog(getParentFrame(), selectedConfiguration);
            }
            else if (source == importButton)
            {
                importConfigurations();
            }
            else if (source == exportButton)
            {
                exportConfigurations();
            }
        }

        /**
         * Set the buttons of this dialog enabled/disabled depending on current selection of
         * data source configurations.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            if (preferenceScope != 3)
            {
                // Buttons exist only outside scope 3. Edit and duplicate need exactly one row,
                // remove and export accept several, and export is allowed even in a scope that
                // cannot be written.
                int selectedRowCount = configTable.getSelectedRows().length;

                if (selectedRowCount == 1)
                {
                    editButton.setEnabled(writeable);
                    duplicateButton.setEnabled(writeable);
                    removeButton.setEnabled(writeable);
                    exportButton.setEnabled(true);
                }
                else if (selectedRowCount > 1)
                {
                    removeButton.setEnabled(writeable);
                    exportButton.setEnabled(true);
                    editButton.setEnabled(false);
                    duplicateButton.setEnabled(false);
                }
                else
                // (selectedRowCount <= 0)
                {
                    removeButton.setEnabled(false);
                    exportButton.setEnabled(false);
                    editButton.setEnabled(false);
                    duplicateButton.setEnabled(false);
                }
            }
            // The event is passed on with this editor as its source but with the table's row
            // indices, which are view rows.
            fireListSelectionEvent(new ListSelectionEvent(DataSourceEditor.this,
                e.getFirstIndex(), e.getLastIndex(), e.getValueIsAdjusting()));
        }

    }
}
