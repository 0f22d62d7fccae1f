/*
 * Imports a configuration from a given file on a background thread while a modal progress dialog
 * blocks the caller, then searches the imported properties for keys ending in ".dll". Each such
 * key yields a DLLContainer whose drivers are listed in its value, and each driver gathers the
 * properties whose keys start with its name and a dot; all of these keys are then removed from the
 * configuration. A second modal dialog shows one table row per container, where the user picks a
 * driver and a scope. The OK button turns each chosen row into a data source configuration through
 * DataSourceConfigurationManager. The progress dialog, the import thread, the table model, the
 * cell editors and the popup menu all share this object's fields.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Dialog shown for import or creation of datasource configuration from xml.
 */
public class ConfigurationImportChecker implements Runnable, ActionListener {

    /**
     * Name under which the file is imported. It is also the key used to read the configuration
     * back from the manager.
     */
    private String configName;
    /**
     * Description set on the imported configuration, only when it is non-null and not empty.
     */
    private String description;
    private File file;                                  // Given datasource.xml
    private Window owner;                               // Owner of this dialog
    private int scope;                                  // Scope of the imported configuration
    private JDialog importDialog;                       // Standard progress dialog
    /**
     * Raw list of DLLContainer objects. checkForDLLs fills it, applyDriverProperties attaches
     * properties to its drivers, and initTableModel hands it to the table model, so it must be
     * complete before the datasources dialog is built.
     */
    private ArrayList dllContainers = new ArrayList();  // List of dlls and their drivers
    private ConfigurationManager configurationManager = ConfigurationManager.getInstance();
    private JDialog datasourcesDialog;
    private ImportTableModel tableModel;
    private DriverSettingsPanel driverSettingsPanel;
    private JSplitPane splitPane;
    private JScrollPane driverScrollPane;
    private ConfigurationTable table;
    private JPopupMenu popupMenu;
    private ConfigurationSelectDialog selectDialog = null;
    /**
     * Middle part of every localization key, for example "config" + "import" + ".import.title". It
     * is switched to "creation" when importMode is false, so both modes share one set of key
     * suffixes.
     */
    private String mode = "import";
    /**
     * When true, applyDriverProperties does not open the datasources dialog, so dll entries are
     * only collected and stripped.
     */
    private boolean skipDialog = false;
    /**
     * Passed on to ImportTableModel and decides the value of mode.
     */
    private boolean importMode = true;
        
    /**
     * Opens the progress dialog right away. Because that dialog is modal, the constructor returns
     * only after the import thread has finished and disposed it. The owner is expected to be a
     * JFrame or a JDialog, since only those two types are used to create the dialog.
     */
    public ConfigurationImportChecker(Window owner, int scope, String configName, String description, File file, ConfigurationSelectDialog selectDialog, boolean importMode) {

        this.owner = owner;
        this.scope = scope;
        this.configName = configName;
        this.description = description;
        this.file = file;
        this.selectDialog = selectDialog;
        this.importMode = importMode;
        // Only the word "creation" replaces the default "import"; every other localization key is
        // built from mode.
        if (!importMode)
            this.mode = "creation";
        
        // Show import dialog while working and while user makes changes to datasources.
        showImportDialog();

    }
    
    /**
     * Creates a checker without owner, file or progress dialog; a caller of this form drives
     * checkForDLLs directly. skipDialog decides whether the datasources dialog may still be
     * opened.
     */
    public ConfigurationImportChecker(boolean skipDialog, int scope, String configName, String description) {

        this.skipDialog = skipDialog;
        this.scope = scope;
        this.configName = configName;
        this.description = description;
       
    }

    /**
     * Builds the modal progress dialog, starts the worker thread and then blocks in setVisible
     * until run() disposes the dialog.
     */
    private void showImportDialog() {

        // Show import dialog.
        if (owner instanceof JFrame)
            importDialog = new JDialog((JFrame) owner);
        // Both checks run in turn, so a JDialog owner picks the second constructor. Any other
        // owner type leaves importDialog unset.
        if (owner instanceof JDialog)
            importDialog = new JDialog((JDialog) owner);
        importDialog.setModal(true);
        // Closing from the window frame is ignored, so only run() can end the modal wait and the
        // import cannot be left half done by the user.
        importDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        importDialog.setTitle(Localizer.translate("config" + mode + ".import.title"));

        // Panel with content of import dialog
        JComponent contentPane = (JComponent)importDialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Title panel
        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle(Localizer.translate("config" + mode + ".import.title"));
        titlePanel.setDescription(Localizer.translate("config" + mode + ".import.subtitle"));
        titlePanel.setIcon(Main.getIcon("import_32.png"));
        contentPane.add(titlePanel, BorderLayout.NORTH);

        // Content panel
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        JProgressBar progressBar = new JProgressBar();
        // The import length is unknown, so the bar only shows activity and is never advanced.
        progressBar.setIndeterminate(true);
        contentPanel.add(progressBar, BorderLayout.SOUTH);
        JLabel hintLabel = new JLabel(Localizer.translate("config" + mode + ".import.progressinghint"));
        contentPanel.add(hintLabel, BorderLayout.CENTER);
        contentPane.add(contentPanel, BorderLayout.CENTER);
        importDialog.pack();
        Main.centerOnFrame(owner, importDialog);

        // Start import
        new Thread(this).start();
        importDialog.setVisible(true);
    }

    // Import thread
    public void run() {

        // Wait a little bit before starting the import
        try {
            // Gives the event thread a moment to show the modal dialog before work begins.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // Import configuration
        try {
            // This may reach showDataSourcesDialog, which opens a second modal dialog from this
            // worker thread and waits there until the user closes it.
            importConfiguration(configName, description, file);
        } finally {
            // Disposing ends the modal wait in showImportDialog, even if the import throws or the
            // datasources dialog was shown before. It runs on the event thread after setVisible.
            SwingUtilities.invokeLater(importDialog::dispose);
        }

    }

    /**
     * Import with given name from given file and check for datasources
     * @param newName name for new configuration
     * @param newDescription description for new configuration
     * @param file file to import from
     */
    private void importConfiguration(String newName, String newDescription, File file) {

        // Declared outside the try so the finally block can close the stream after any of the
        // caught failures.
        FileInputStream in = null;
        try {

            // Read full configuration from file into memory
            in = new FileInputStream(file);
            // The whole file is read into the configuration store under scope and newName before
            // anything is checked for dll entries.
            configurationManager.importFromStream(scope, newName, in);
            // Closed early once the import is done; the finally block closes it again, and any
            // IOException from that second close is ignored.
            in.close();

            // Get configuration with datasource
            Configuration datasourceConfiguration = configurationManager.get(scope, newName);
            // An empty description keeps whatever description the imported file carried.
            if (newDescription != null && !newDescription.equals("")) {
                 datasourceConfiguration.setDescription(newDescription);
                 // Writes the changed configuration back, because setDescription alone changes
                 // only the object returned by get.
                 configurationManager.put(scope, newName, datasourceConfiguration);
            }
            // Refreshes the calling selection dialog so the new configuration appears there before
            // the datasources dialog opens.
            if (selectDialog != null)
                selectDialog.updateAllTableModels(false);

            checkForDLLs(datasourceConfiguration);


        } // Error while importing
        catch (SecurityException ex) {
            // Both I/O and security failures show the same import error message. A failed import
            // never reaches checkForDLLs.
            JOptionPane.showMessageDialog(owner, Localizer.translate("filechooser.errorImport.msg"), Localizer.translate("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(owner, Localizer.translate("filechooser.errorImport.msg"), Localizer.translate("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
        } // Wrong name given
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException is reported as a wrong-argument error, which the
            // surrounding comment relates to an unusable name.
            JOptionPane.showMessageDialog(owner, Localizer.translate("filechooser.errorArguments.msg"), Localizer.translate("filechooser.errorArguments.title"), JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException io) {
            }
        }

    }

    /**
     * Check for dll drivers in given configuration
     * @param config check this configuration for dll entries
     */
    public void checkForDLLs(Configuration config) {

        // Scans every property key once. Example: key "x.dll" with value "DrvA, DrvB" gives one
        // container named "x.dll" with drivers "DrvA" and "DrvB".
        Properties properties = config.getProperties();
        Set set = properties.keySet();
        Iterator iterator = set.iterator();
        DLLContainer currentDLL = null;

        // Check if dataSources.xml contains .dll entries
        while (iterator.hasNext()) {

            // If a property ending with ".dll" is found add its drivers to table.
            // And remove it from the new configuration.
            Object o = iterator.next();
            String property = o.toString();
            // Matching is case sensitive and only looks at the end of the key, so "x.DLL" is not
            // treated as a dll entry.
            if (property.endsWith(".dll")) {

                currentDLL = new DLLContainer(property);
                // Splits on commas and any whitespace after them; trim also removes leading and
                // trailing blanks. For example " DrvA ,DrvB" becomes "DrvA" and "DrvB".
                String values[] = properties.get(property).toString().split(",\\s*");
                for (int v = 0; v < values.length; v++)
                    currentDLL.addDriver(new DLLDriver(values[v].trim()));
                addDriverContainer(currentDLL);
                // Putting null removes the dll entry from the configuration, so it is not kept as
                // an ordinary property.
                config.put(property, null);

            }

        }
        // Driver properties are collected and the dialog is shown only if at least one dll key was
        // found.
        if (dllContainers.size() > 0)
            applyDriverProperties(config);

    }

    /**
     * called from checkForDLLs(Configuration)
     * @param config
     */
    private void applyDriverProperties(Configuration config) {

        // For each driver this scans all keys again, so the cost is drivers times keys. A key is
        // moved into the driver with its full name, including the prefix.
        Properties properties = config.getProperties();
        Iterator iterator = dllContainers.iterator();
        // Parse driver properties.
        while (iterator.hasNext()) {
            DLLContainer container = (DLLContainer)iterator.next();
            // Iterate over all drivers
            ArrayList drivers = container.getDrivers();
            Iterator driversIter = drivers.iterator();
            while (driversIter.hasNext()) {
                // Get name of current driver.
                DLLDriver driver = (DLLDriver)driversIter.next();
                String driverName = driver.getName();
                Iterator keysIterator = properties.keySet().iterator();
                // Find driver properties
                while (keysIterator.hasNext()) {
                    Object o2 = keysIterator.next();
                    String property = o2.toString();
                    // The trailing dot keeps driver "Drv" from picking up keys of driver "Drv2".
                    // Example: "Drv.url" matches, "Drv2.url" does not. If two drivers in different
                    // containers share a name, both take the same keys while the first pass still
                    // sees them.
                    if (property.startsWith(driverName + ".")) {
                        driver.setProperty(property, properties.getProperty(property));
                        // The matched key is removed from the configuration after its value has
                        // been copied into the driver.
                        config.put(property, null);
                    }
                }
            }
        }
        // Runs only after every driver has its properties, because the table model and the
        // settings panel read them.
        if (!skipDialog)
            showDataSourcesDialog();

    }

    /**
     * Adds unique driver container to dlls list
     * @param newContainer
     */
    private void addDriverContainer(DLLContainer newContainer) {

        // Relies on equals of DLLContainer, which this class does not override, so two different
        // container objects are both kept.
        if (!dllContainers.contains(newContainer))
            dllContainers.add(newContainer);

    }

    /**
     * Show dialog to import/create datasources from property file.
     */
    private void showDataSourcesDialog() {

        // Show import dialog.
        if (owner instanceof JFrame)
            datasourcesDialog = new JDialog((JFrame) owner);
        if (owner instanceof JDialog)
            datasourcesDialog = new JDialog((JDialog) owner);
        datasourcesDialog.setModal(true);
        datasourcesDialog.setTitle(Localizer.translate("config" + mode + ".datasources.title"));        
        // The temporary scope (4) is offered only when the owner is a Main that reports itself as
        // an application.
        boolean isApplication =  (owner != null && owner instanceof Main) ? ((Main) owner).isApplication() : false;
        
        // Panel with content of import dialog
        JComponent contentPane = (JComponent)datasourcesDialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Title panel
        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle(Localizer.translate("config" + mode + ".datasources.title"));
        titlePanel.setDescription(Localizer.translate("config" + mode + ".datasources.subtitle"));
        titlePanel.setIcon(Main.getIcon("import1_32.png"));
        contentPane.add(titlePanel, BorderLayout.NORTH);

        // Bottom panel with ok and cancel buttons
        JPanel bottomPanel = new JPanel();     
        bottomPanel.setBorder(LaF.getBorder(1));
        bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        // Buttons are told apart by setName, and actionPerformed compares these names, so each
        // name string must match on both sides.
        JButton okBtn = new JButton(Localizer.translate("global.ok")); okBtn.setName("ok"); okBtn.addActionListener(this);
        bottomPanel.add(okBtn);
        JButton canBtn = new JButton(Localizer.translate("global.cancel")); canBtn.setName("cancel"); canBtn.addActionListener(this);
        bottomPanel.add(canBtn);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        
        // Table containing one row for datasource
        initTableModel();
        table = new PopupTable(tableModel);
        tableModel.setTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new SelectionListener(table));
        table.setColumnSelectionAllowed(false);
        
        // The cast needs the table to expose a SortedTableModel. Rows shown in the view can
        // therefore differ in order from the rows of tableModel.
        SortedTableModel model = (SortedTableModel) table.getModel();
        model.sort(0, 1);
 
        
        // Popup-menu of the table
        popupMenu = new JPopupMenu();
        // Menu item names such as "deselect" and "scope_system" are matched by actionPerformed to
        // pick the driver-selection code or scope number.
        JMenu selMenu = new JMenu(Localizer.translate("configimport.datasources.driver"));
        JMenuItem deselDrivers = new JMenuItem(Localizer.translate("configimport.datasources.deselectAllDrivers"));
        deselDrivers.setName("deselect");
        deselDrivers.addActionListener(this);
        selMenu.add(deselDrivers);
        JMenuItem selectDrivers = new JMenuItem(Localizer.translate("configimport.datasources.selectFirstDrivers"));
        selectDrivers.setName("selectfirst");
        selectDrivers.addActionListener(this);
        selMenu.add(selectDrivers);
        JMenuItem selectLoadableDrivers = new JMenuItem(Localizer.translate("configimport.datasources.selectLoadableDrivers"));
        selectLoadableDrivers.setName("selectloadable");
        selectLoadableDrivers.addActionListener(this);
        selMenu.add(selectLoadableDrivers);
        popupMenu.add(selMenu);
        JMenu scopeMenu = new JMenu(Localizer.translate("configimport.datasources.scope"));

        // Scope numbers 1, 2 and 4 are paired with their labels here and as menu items. A scope is
        // offered only if the manager reports it writeable, so the combo and the menu always list
        // the same scopes.
        JComboBox scopeCombo = new JComboBox();
        if (DataSourceConfigurationManager.isWriteable(1)) {
            scopeCombo.addItem(new ConfigNameId(Localizer.translate("config_select.system"), 1));
            JMenuItem scopeSystem = new JMenuItem(Localizer.translate("config_select.system"));
            scopeSystem.setName("scope_system");
            scopeSystem.addActionListener(this);
            scopeMenu.add(scopeSystem);
        }
        if (DataSourceConfigurationManager.isWriteable(2)) {
            scopeCombo.addItem(new ConfigNameId(Localizer.translate("config_select.user") + " (" + System.getProperty("user.name") + ")", 2));
            JMenuItem scopeUser = new JMenuItem(Localizer.translate("config_select.user") + " (" + System.getProperty("user.name") + ")");
            scopeUser.setName("scope_user");
            scopeUser.addActionListener(this);
            scopeMenu.add(scopeUser);
        }
        if (isApplication && DataSourceConfigurationManager.isWriteable(4)) {
            scopeCombo.addItem(new ConfigNameId(Localizer.translate("config_select.temp"), 4));
            JMenuItem scopeTemp = new JMenuItem(Localizer.translate("config_select.temp"));
            scopeTemp.setName("scope_temp");
            scopeTemp.addActionListener(this);
            scopeMenu.add(scopeTemp);
        }
        popupMenu.add(scopeMenu);
        
       
        
        // Set column editors and renderers
        TableColumn scopeColumn = table.getColumnModel().getColumn(2);
        scopeColumn.setIdentifier("scope");
        // The editor copies the combo's items now, so every scope has to be added before this
        // line.
        scopeColumn.setCellEditor(new ScopeComboBoxEditor(scopeCombo));
        scopeColumn.setCellRenderer(new ComboBoxRenderer());

        TableColumn driverColumn = table.getColumnModel().getColumn(1);
        driverColumn.setIdentifier("driver");
        driverColumn.setCellEditor(new DriverComboBoxEditor());
        driverColumn.setCellRenderer(new ComboBoxRenderer());
        
        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tableScrollPane.setPreferredSize(new Dimension(200, 400));
        tableScrollPane.setMinimumSize(new Dimension(200, 300));
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.add(tableScrollPane);        
        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Panel with driver settings        
        driverScrollPane = new JScrollPane();

        driverScrollPane.setPreferredSize(new Dimension(200, 140));
        // Fills the lower pane with the "select a driver" hint until a row is selected.
        showDriverSettings(null);
        splitPane.add(driverScrollPane);

        // All together
        contentPane.add(splitPane, BorderLayout.CENTER);
        
        datasourcesDialog.pack();
        Main.centerOnFrame(owner, datasourcesDialog);
        // Modal, so the import thread stays here until OK or Cancel disposes the dialog.
        datasourcesDialog.setVisible(true);
       
    }

    /**
     * Show settings for given driver.
     * @param driver driver object
     */
    private void showDriverSettings(DLLDriver driver) {

        // A new panel is built on each selection rather than updated, and validate lays out the
        // split pane again so the new view shows at once.
        driverSettingsPanel = new DriverSettingsPanel(driver);
        driverScrollPane.setViewportView(driverSettingsPanel);
        splitPane.validate();
        
        
    }

    /**
     * Handles the buttons of the dialog and the items of the popup menu.
     * 
     * @param event event of the object calling this method
     */
    public void actionPerformed(ActionEvent event) {

        // Button and menu events are told apart by the type of the source, then by the component
        // name.
        if (event.getSource() instanceof javax.swing.JButton) {

            JButton source = (JButton)event.getSource();
            // Cancel only closes the dialog; nothing is created, but the imported configuration
            // has already lost its dll keys.
            if (source.getName().equals("cancel"))
                datasourcesDialog.dispose();

            if (source.getName().equals("ok")) {

                // Check for datasources that already exist.
                boolean ok = true;
                // Only rows with a driver chosen are checked. If any of them already exists in its
                // chosen scope, the user must confirm overwriting it.
                String existingDS[] = collectExistingDataSources();
                if (existingDS.length > 0) {
                    ok = false;
                    StringBuffer message = new StringBuffer("<html>");
                    message.append(Localizer.translate("configimport.datasources.dsExists.msg"));
                    message.append("<br><br>");
                    for (int index = 0; index < existingDS.length; index++) {
                        message.append(existingDS[index]);
                        message.append("<br>");
                    }
                    int response = JOptionPane.showConfirmDialog(datasourcesDialog, message, Localizer.translate("configimport.datasources.dsExists.title"), JOptionPane.YES_NO_OPTION);
                    // OK_OPTION and YES_OPTION share the value 0, so pressing Yes on the yes/no
                    // dialog sets ok.
                    if (response == JOptionPane.OK_OPTION)
                        ok = true;
                }

                if (ok) {
                    // The dialog is closed before the data sources are written, and that unblocks
                    // showDataSourcesDialog.
                    datasourcesDialog.dispose();
                    createDataSources();
                }

            }

        }

        // Popup menu selected
        if (event.getSource() instanceof JMenuItem) {
            JMenuItem source = (JMenuItem)event.getSource();
            if (source.getName().equals("deselect"))
                tableModel.selectDrivers(0);
            if (source.getName().equals("selectfirst"))
                tableModel.selectDrivers(1);
            if (source.getName().equals("selectloadable"))
                tableModel.selectDrivers(2);
            // Scope numbers match the values paired with the scope labels in
            // showDataSourcesDialog.
            if (source.getName().equals("scope_system"))
                tableModel.setScopeForAll(1);
            if (source.getName().equals("scope_user"))
                tableModel.setScopeForAll(2);
            if (source.getName().equals("scope_temp"))
                tableModel.setScopeForAll(4);
        }

    }
    
    /**
     * @return array with existing datasources
     */
    private String[] collectExistingDataSources() {
        
        ArrayList existingDataSources = new ArrayList();
        
        // Reads tableModel directly, so rows are in model order, not in the sorted view order.
        for (int row = 0; row < tableModel.getRowCount(); row++) {

            String configName = null;
            String dllName = null;
            Integer scope = null;

            for (int column = 0; column < tableModel.getColumnCount(); column++) {

                Object value = tableModel.getValueAt(row, column);
                switch (column) {

                    case 0:
                        configName = value.toString();
                        break;
                    case 1:
                        dllName = value.toString();
                        break;
                    case 2:
                        // The scope column must hold an Integer, otherwise this cast throws.
                        scope = (Integer) value;
                        break;
                }
            }

            // Rows still showing the localized do-not-import text are skipped, so that text
            // doubles as the marker for no driver chosen.
            if ((configName == null) || (dllName == null) || (scope == null) || (dllName.equals(Localizer.translate("config" + mode + ".datasources.doNotImport"))))
                continue;
            DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration(configName, scope.intValue());
            if (ds != null) {
                existingDataSources.add(configName);
            }
        }
        return (String[])(existingDataSources.toArray(new String[existingDataSources.size()]));
    }
    
    /**
     * Creates the table model for the datasources table.
     *
     * @return TableModel
     */
    public ImportTableModel initTableModel() {
        this.tableModel = new ImportTableModel(scope, dllContainers, importMode);
        return tableModel;
    }
   
   
    
    /**
     * Create datasources from table.
     */
    public void createDataSources() {

        for (int row = 0; row < tableModel.getRowCount(); row++) {
            
            String configName = null;
            DLLContainer container = null;
            String dllName = null;
            DLLDriver dll = null;
            Integer scope = null;
            
            for (int column = 0; column < tableModel.getColumnCount(); column++) {

                Object value = tableModel.getValueAt(row, column);
                switch (column) {

                    case 0:
                        configName = value.toString();
                        // Container and driver are taken from the model by row, while the cell
                        // text keeps the chosen name used to build the key prefixes.
                        container = tableModel.getContainer(row);
                        break;
                    case 1:
                        dllName = value.toString();
                        dll = tableModel.getDriver(row);
                        break;
                    case 2:
                        scope = (Integer) value;
                        break;
                    default:
                        break;
                }
            }

            // Skips rows with a missing cell, no matching driver object or the do-not-import
            // marker.
            if ((configName == null) || (container == null) || (dllName == null) || (dll == null) || (scope == null) || (dllName.equals(Localizer.translate("config" + mode + ".datasources.doNotImport"))))
                continue;

            // Remove datasource configuration if it exists 
            DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration(configName, scope.intValue());
            // Remove and then create, so no property of an earlier data source with this name
            // survives.
            if (ds != null) {
               DataSourceConfigurationManager.removeDatasourceConfiguration(configName, scope.intValue());
            }
            ds = DataSourceConfigurationManager.createDataSourceConfiguration(configName, scope.intValue());
            
            // Keys still carry the driver prefix that applyDriverProperties kept, so each one is
            // compared with dllName plus a fixed suffix. Keys with other suffixes are dropped.
            HashMap props = dll.getProperties();
            Set keys = props.keySet();
            Iterator keysIter = keys.iterator();
            while (keysIter.hasNext()) {
                String key = (String)keysIter.next();
                String value = (String)props.get(key);
                if (key.equals(dllName + ".driver"))
                    ds.addProperty("driverClassName", value);
                else if (key.equals(dllName + ".driverLibrary"))
                    ds.addProperty("driverLibrary", value);
                else if (key.equals(dllName + ".url"))
                    ds.addProperty("url", value);
                else if (key.equals(dllName + ".class")) {
                    // That database class is not copied; any other value is stored as
                    // databaseClassName.
                    if (!value.trim().equals("com.inet.report.DatabaseOdbc"))
                        ds.addProperty("databaseClassName", value);
                } else if (key.equals(dllName + ".alias"))
                    ds.addProperty("aliasToken", value);
                else if (key.equals(dllName + ".supportsSQL92syntax"))
                    ds.addProperty("supportsSQL92", value);
                else if (key.equals(dllName + ".supportsParenthesiseInJoin"))
                    ds.addProperty("supportsParenthesesForJoin", value);
                else if (key.equals(dllName + ".supportsWhere"))
                    ds.addProperty("supportsWhere", value);
                else if (key.equals(dllName + ".supportsOrderBy"))
                    ds.addProperty("supportsOrderBy", value);
                else if (key.equals(dllName + ".quoteLowerCase"))
                    ds.addProperty("quotesLowerCase", value);
                else if (key.equals(dllName + ".identifierQuoteString"))
                    ds.addProperty("identifierQuoteString", value);
                else if (key.equals(dllName + ".escapeEverything"))
                    ds.addProperty("escapeEverything", value);
                else if (key.equals(dllName + ".user"))
                    ds.addProperty("user", value);
                else if (key.equals(dllName + ".password"))
                    ds.addProperty("password", value);
                else if (key.equals(dllName + ".properties")) {
                    // The value holds pairs joined by "&"; turning them into lines lets
                    // Properties.load read them. Example: "a=1&b=2" gives a=1 and b=2.
                    String prop = value.replaceAll("&", "\n");
                    ByteArrayInputStream in = new ByteArrayInputStream(prop.getBytes());
                    Properties properties = new Properties();
                    try {
                        // If loading fails, the stack trace is printed and whatever was read so
                        // far is still added.
                        properties.load(in);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    ds.addProperties(properties);
                }
            }
            // Saved once per row, after all its properties are set.
            DataSourceConfigurationManager.saveDataSourceConfiguration(ds, scope.intValue());

        }

    }

    /**
     * Simple object to hold dll file name and its drivers
     */
    public static class DLLContainer {

        private String name;
        private ArrayList drivers = new ArrayList();

        public DLLContainer(String name) {
            this.name = name;
        }

        public void addDriver(DLLDriver driver) {
            drivers.add(driver);
        }

        /**
         * Returns the live list, so changes by callers show up in the table model and the editors.
         */
        public ArrayList getDrivers() {
            return drivers;
        }

        public String toString() {
            return name;
        }

    }

    /**
     * Simple object to store all properties for one driver.
     */
    public static class DLLDriver {

        private String name;
        private HashMap properties = new HashMap();

        public DLLDriver(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }

        public void setProperty(String key, String value) {
            properties.put(key, value);
        }

        public HashMap getProperties() {
            return properties;
        }
        
        public String toString() {
            return name;
        }
        
        public String getProperty(String name) {
            // Absent keys give null; a key stored with a null value also gives null.
            if (!properties.containsKey(name)) return null;
            return (String)properties.get(name);
        }

    }

    /**
     * Combo box editor for the scope column
     */
    private static class ScopeComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

        private JComboBox scopeCombo;
        private ConfigNameId scopes[];

        public ScopeComboBoxEditor(JComboBox scopeCombo) {

            // Only the items are kept; the combo passed in is not used after this, and scopeCombo
            // is set for each edit.
            scopes = new ConfigNameId[scopeCombo.getItemCount()];
            for (int index = 0; index < scopeCombo.getItemCount(); index++)
                scopes[index] = (ConfigNameId) scopeCombo.getItemAt(index);

        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            this.scopeCombo = new JComboBox(scopes);
            scopeCombo.addItemListener(this);
            // The cell value is the scope Integer, and getById finds the matching item; the editor
            // then returns that item and not an Integer.
            scopeCombo.setSelectedItem(ConfigNameId.getById(((Integer) value)));
            return scopeCombo;
        }

        public Object getCellEditorValue() {
            return scopeCombo.getSelectedItem();
        }

        public void itemStateChanged(ItemEvent e) {
            // Stop editing so value of editor component will be put into cell value.
            fireEditingStopped();
        }

    }

    /**
     * Cell editor for the driver column. The choices are the marker text followed by the drivers
     * of that row's container.
     */
    private class DriverComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

        private JComboBox driverCombo;

        public DriverComboBoxEditor() {
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            this.driverCombo = new JComboBox();
            driverCombo.addItemListener(this);

            // Get current sorted table model
            SortedTableModel model = (SortedTableModel) table.getModel();
            int modelRow = model.getModelRow(row);
            DLLContainer container = tableModel.getContainer(modelRow);
            ArrayList drivers = container.getDrivers();

            // The do-not-import text is always the first choice, and later code compares cells
            // against it to skip rows.
            driverCombo.addItem(Localizer.translate("config" + mode + ".datasources.doNotImport"));
            for (int index = 0; index < drivers.size(); index++)
                driverCombo.addItem(((DLLDriver)drivers.get(index)).toString());

            // Selects by display text, since the drivers are added as strings from toString.
            driverCombo.setSelectedItem(value);
            if (isSelected) {
                driverCombo.setForeground(table.getSelectionForeground());
                driverCombo.setBackground(table.getSelectionBackground());
            } else {
                driverCombo.setForeground(table.getForeground());
                driverCombo.setBackground(table.getBackground());
            }
            return driverCombo;
        }

        public Object getCellEditorValue() {
            return driverCombo.getSelectedItem();
        }

        public void itemStateChanged(ItemEvent e) {
            // Stop editing so value of editor component will be put into cell value.
            fireEditingStopped();
        }

    }

    /**
     * Renders combo boxes as table cells
     */
    private static class ComboBoxRenderer extends JComboBox implements TableCellRenderer {

        public ComboBoxRenderer() {
            // A basic UI is set directly rather than taken from the current look and feel.
            setUI(new BasicComboBoxUI());
            setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // Set the colors depending on the selection.
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }

            removeAllItems();
            // Both checks compare the column identifiers set in showDataSourcesDialog. A scope
            // cell shows its name from the Integer value, and a driver cell shows its text.
            if (table.getColumnModel().getColumn(column).getIdentifier().equals("scope")) {
                addItem(ConfigNameId.getNameById((Integer) value));
            }
            if (table.getColumnModel().getColumn(column).getIdentifier().equals("driver")) {
                addItem(value.toString());
            }
            return this;
        }
    }

    /**
     * Shows all properties of given driver line by line
     */
    private static class DriverSettingsPanel extends JPanel {

        public DriverSettingsPanel(DLLDriver driver) {

            super(new GridBagLayout());
            setBorder(new EmptyBorder(10, 10, 10, 10));

            // Name of dll file
            int line = 0;
            if (driver != null) {
                InetTitleLine titleLine = new InetTitleLine(driver.getName());
                // The title spans both columns and is shown only for a real driver.
                add(titleLine, new GridBagConstraints(0, line, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                line++;
            }

            if (driver == null) {
                JLabel label = new JLabel(Localizer.translate("configimport.datasources.selectDriverForProperties"));
                label.setEnabled(false);
                add(label, new GridBagConstraints(1, line, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                line++;                
            } else {

                // Properties
                HashMap properties = driver.getProperties();
                Set keySet = properties.keySet();
                Iterator iterator = keySet.iterator();
                // Rows follow the HashMap's iteration order, not the order of the keys in the
                // file.
                while (iterator.hasNext()) {

                    String key = (String)iterator.next();

                    JLabel label = new JLabel(key + ":");
                    add(label, new GridBagConstraints(0, line, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
                    label = new JLabel((String)properties.get(key));
                    add(label, new GridBagConstraints(1, line, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
                    line++;

                }
            }
            // An empty panel with weighty 1.0 takes the spare height, which keeps the rows at the
            // top.
            add(new JPanel(), new GridBagConstraints(1, line, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        }

    }

    /**
     * Shows the settings of the driver in the selected row.
     */
    public class SelectionListener implements ListSelectionListener {

        private JTable table;

        SelectionListener(JTable table) {
            this.table = table;
        }

        public void valueChanged(ListSelectionEvent e) {

            // Events during a drag are ignored, so the panel is rebuilt once per final selection.
            if (!e.getValueIsAdjusting()) {

                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0) {
                    // The selected view row is passed to tableModel.getDriver unchanged; no value
                    // means nothing is selected and the hint is shown.
                    DLLDriver driver = tableModel.getDriver(selectedRow);
                    showDriverSettings(driver);
                } else {
                    showDriverSettings(null);
                }

            }
        }

    }

    /**
     * Table that opens the shared popup menu on the platform's popup trigger.
     */
    private class PopupTable extends ConfigurationTable {

        public PopupTable(TableModel model) {
            super(model);
        }

        protected void processMouseEvent(MouseEvent mouseEvent) {

            // The trigger event is not passed on to the superclass, so it does not change the
            // selection or start an edit.
            if (mouseEvent.isPopupTrigger()) {
                popupMenu.show(((JComponent)mouseEvent.getSource()), mouseEvent.getX(), mouseEvent.getY());
                return;
            }
            super.processMouseEvent(mouseEvent);

        }

    }

}
