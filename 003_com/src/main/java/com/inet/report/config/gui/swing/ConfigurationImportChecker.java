/*
 * Imports a stored configuration from a file into a given scope and then moves outdated datasource
 * settings out of it into separate datasource configurations. After the import, checkForDLLs looks
 * for keys ending in ".dll" that are not on a whitelist; each one becomes a DriverLibrary whose
 * value lists datasource names, and every property prefixed by such a name is moved from the
 * configuration into a DataSourceEntry. Unless the silent constructor was used, a modal dialog
 * then shows one table row per library with a driver choice, a target scope and a details pane. On
 * OK, createDataSources turns each chosen entry into a DataSourceConfiguration, renaming the keys
 * it knows. The interactive constructor runs the import on a worker thread behind a modal progress
 * dialog; the collected libraries, the table model and the message-key mode are shared across
 * these steps.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.lib.swing.TableSorter;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Messages;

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
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;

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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This class checks if there are "dll"-Entries in the imported configuration file.
 * If there are an old datasources was detected and the user
 * will be promted to choose the corresponding JDBC-Driver.
 * If the user cancels this dialog no datasources will be imported but the configuration is
 * still imported.
 *
 */
public class ConfigurationImportChecker implements ActionListener, Runnable {
    
    /**
     * Name of the configuration entry; it is passed to importFromStream as the entry to import and
     * then used to read the imported configuration back.
     */
    private String configName;
    private String description;
    private File importFile;
    private Window parentWindow;
    /**
     * Configuration scope used for the import, the lookup of the imported configuration and as the
     * starting scope handed to ImportTableModel.
     */
    private int scope;
    /**
     * Modal dialog shown while the worker thread imports; created in showProgressDialog and
     * disposed from run.
     */
    private JDialog progressDialog;
    /**
     * Libraries collected by checkForDLLs and read by applyDriverProperties and the table model;
     * the list is never cleared, so repeated checks on one instance keep adding to it.
     */
    private ArrayList<DriverLibrary> driverLibraries = new ArrayList<DriverLibrary>();
    
    private ConfigurationManager configurationManager = ConfigurationManager.getInstance();
    private JDialog dataSourceDialog;
    private ImportTableModel tableModel;
    private PropertiesPanel propertiesPanel;
    private JSplitPane splitPane;
    private JScrollPane propertiesScrollPane;
    private JSortedTable driverTable;
    private JPopupMenu popupMenu;
    /**
     * May be null; when set, its tables are refreshed right after the configuration has been
     * imported.
     */
    private ConfigurationSelectDialog selectDialog = null;
    /**
     * Middle part of message keys: "config" + mode + ".import.title" becomes
     * "configimport.import.title" for an import and "configcreation.import.title" for a creation.
     */
    private String mode = "import";
    /**
     * When true, applyDriverProperties collects the datasources but does not open the dialog.
     */
    private boolean noDialog = false;
    /**
     * Passed on to ImportTableModel; false also switches mode to "creation".
     */
    private boolean isImport = true;
    
    /**
     * This is the list of names of .dll keys that will not be handled as datasources.<br>
     * Handle with care!
     */
    private static final List<String> allowedDlls = new ArrayList<String>();
    
    /**
     * Adds the default allowed dlls.
     */
    static {
        // Key that ends with ".dll" but must stay in the configuration as a normal property rather
        // than being read as a driver library.
        allowedDlls.add("allow.param.dll");
    }
    
    /**
     * The constructor.
     * 
     * @param parent
     * @param configScope
     * @param configName
     * @param description
     * @param importFile
     * @param selectDialog the parent select dialog
     * @param isImport true if called for a config import, not a creation
     */
    public ConfigurationImportChecker( Window parent, int configScope, String configName, String description, File importFile, 
            ConfigurationSelectDialog selectDialog, boolean isImport){
        // The constructor does not return until the progress dialog is disposed, which happens
        // only after the worker thread has finished the import, including any datasource dialog it
        // opened.
        parentWindow = parent;
        scope = configScope;
        this.configName = configName;
        this.description = description;
        this.importFile = importFile;
        this.selectDialog = selectDialog;
        this.isImport = isImport;
        // Changes only the message keys; the import steps are the same in both modes.
        if(!isImport) {
            mode = "creation";
        }
        showProgressDialog();
    }
    
    /**
     * The constructor.
     * 
     * @param noDialog a flag to show no dialog, check config silently
     * @param configScope
     * @param configName
     * @param description
     */
    public ConfigurationImportChecker(boolean noDialog, int configScope, String configName, String description){
        // No parent, file or progress dialog is set and no thread is started; the caller is
        // expected to call checkForDLLs with an already loaded Configuration.
        this.noDialog = noDialog;
        this.scope = configScope;
        this.configName = configName;
        this.description = description;
    }
    
    /**
     * Shows a simple indeterminate Progress Dialog and starts the import in a separate thread.
     */
    private void showProgressDialog() {
        // The dialog's owner follows the parent's type so it stays in front of the right window.
        if(parentWindow instanceof JFrame){
            progressDialog = new JDialog((JFrame)parentWindow);
        }
        
        if(parentWindow instanceof JDialog){
            progressDialog = new JDialog((JDialog)parentWindow);
        }
        
        // Fallback for a parent that is neither a JFrame nor a JDialog, including null: an
        // ownerless dialog.
        if(progressDialog == null){
            progressDialog = new JDialog();
        }
        
        progressDialog.setModal(true);
        // The user cannot close the progress dialog; only the dispose scheduled by run closes it.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setTitle(Messages.getMsg("config"+mode+".import.title"));
        
        JComponent contentPane = (JComponent)progressDialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        //create the title panel
        InetTitlePanel title = new InetTitlePanel();
        title.setTitle(Messages.getMsg("config"+mode+".import.title"));
        title.setDescription(Messages.getMsg("config"+mode+".import.subtitle"));
        title.setIcon(Main.getIcon("import_32.png"));
        contentPane.add(title, BorderLayout.NORTH);
        
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(new EmptyBorder(10,10,10,10));
        
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progressPanel.add(progress, BorderLayout.SOUTH);
        
        progressPanel.add(new JLabel(Messages.getMsg("config"+mode+".import.progressinghint")), BorderLayout.CENTER);
        contentPane.add(progressPanel, BorderLayout.CENTER);
        
        progressDialog.pack();
        
        Main.centerOnFrame(parentWindow, progressDialog);
        
        // The worker must start before setVisible, because setVisible on a modal dialog blocks
        // this thread until the dialog is disposed.
        new Thread(this).start();
        progressDialog.setVisible(true);
    }
    
    /* implements Runnable.run
     */
    public void run(){
        
        try{
            // The calling thread starts this thread and then blocks in setVisible(true) on the
            // modal progress dialog. The pause gives it time to get there.
            Thread.sleep(100);
        }catch(InterruptedException e){
            // An interrupt during the pause is only printed; the import still runs.
            e.printStackTrace();
        }
        
        try{
            // importConfiguration reports its checked failures itself through message dialogs, so
            // only unchecked exceptions reach the finally block.
            importConfiguration(configName, description, importFile);
        }finally{
            // The progress dialog is disposed even if the import throws, on the event thread after
            // its modal setVisible.
            SwingUtilities.invokeLater(progressDialog::dispose);
        }
    };
    
    /**
     * Imports the configuration named in "mainEntry" from a given file.
     */
    private void importConfiguration(String mainEntry, String des, File importFile){
        FileInputStream file = null;
        
        try{
            // The stream is closed right after the import so the file is released early; the
            // second close in the finally block has no effect on an already closed
            // FileInputStream.
            file = new FileInputStream(importFile);
            configurationManager.importFromStream(scope, mainEntry, file);
            file.close();
            
            // Reads back the configuration just created by the import so it can be edited and
            // scanned.
            Configuration newConfig = configurationManager.get(scope, mainEntry);
            // A null or empty description keeps whatever description the imported file carried.
            if(des != null && !des.equals("")){ // we need to change the description
                newConfig.setDescription(des);
                configurationManager.put(scope, mainEntry, newConfig);
            }
            
            if(selectDialog != null){
                // Refreshes the select dialog before the datasource check so the new configuration
                // is listed even if that check opens a long-lived dialog.
                selectDialog.updateAllTableModels(false);
            }
            
            // Runs on the worker thread and, when old datasources exist, blocks here in the modal
            // datasource dialog; flush afterwards writes the configuration with the moved keys
            // removed.
            checkForDLLs(newConfig);
            newConfig.flush();
        }catch(SecurityException eSec){
            // Security, I/O and backing store failures all show the same import error; only an
            // illegal argument gets its own message.
            JOptionPane.showMessageDialog(parentWindow,
                    Messages.getMsg("filechooser.errorImport.msg"), Messages.getMsg("filechooser.errorImport.title"),
                    JOptionPane.ERROR_MESSAGE);
        }catch(IOException eIO){
            JOptionPane.showMessageDialog(parentWindow,
                    Messages.getMsg("filechooser.errorImport.msg"), Messages.getMsg("filechooser.errorImport.title"),
                    JOptionPane.ERROR_MESSAGE);
        }catch(IllegalArgumentException eArg){
            JOptionPane.showMessageDialog(parentWindow,
                    Messages.getMsg("filechooser.errorArguments.msg"), Messages.getMsg("filechooser.errorArguments.title"),
                    JOptionPane.ERROR_MESSAGE);
        }catch(BackingStoreException eStore){
            JOptionPane.showMessageDialog(parentWindow,
                    Messages.getMsg("filechooser.errorImport.msg"), Messages.getMsg("filechooser.errorImport.title"),
                    JOptionPane.ERROR_MESSAGE);
        }finally{
            if(file != null){
                try{
                    file.close();
                }catch(IOException e){}
            }
        }
    }
    
    /**
     * Checks for datasources in the given configuration and adjust them.
     * It also registers the newly added driverlibraries so another driver can be used.
     */
    public void checkForDLLs(Configuration config){
        
        // Keys are read from this Properties object while the datasource keys are cleared through
        // config.put.
        Properties props = config.getProperties();
        
        for(Object key : props.keySet()){
            // Example: a key "mydriver.dll" with value "ds1 ,ds2" splits on a comma plus following
            // whitespace into "ds1 " and "ds2", and trim turns the first into "ds1", giving two
            // entries.
            String keyName = key.toString();
            // if the key ends with .dll and is not in the white list, then we will handle it as datasource 
            if(keyName.endsWith(".dll") && !allowedDlls.contains(keyName)){
                // we found an old datasource in this imported config
                DriverLibrary driverLibrary = new DriverLibrary(keyName);
                // The value of a .dll key is expected to be a comma separated list of datasource
                // names.
                String availableDataSources = props.get(keyName).toString();
                String [] ds = availableDataSources.split(",\\s*");
                
                
                for (int i = 0; i < ds.length; i++) {
                    DataSourceEntry entry = new DataSourceEntry(ds[i].trim());
                    driverLibrary.addDataSource(entry);
                }
                
                // Each matching key yields its own new DriverLibrary object.
                addDriverLibrary(driverLibrary);
                
                // remove the property from the config
                config.put(keyName, null);
            }
        }
        
        // The property scan and the dialog happen only when at least one library is held, so a
        // configuration without .dll keys is left as imported.
        if(driverLibraries.size() > 0){
            applyDriverProperties(config);
        }
    }
    
    /**
     * When the datasource-information was found we need to search all properties with this datasourcename.
     * Those properties needs to be removed from the config and added to an extra-list which holds then
     * all of the properties of a datasource
     */
    private void applyDriverProperties(Configuration config){
        // For every datasource of every collected library, moves all properties named
        // "<datasource>.<something>" into that entry.
        Properties configProps = config.getProperties();
        
        Iterator<DriverLibrary> driverIter = driverLibraries.iterator();
        
        while(driverIter.hasNext()){
            DriverLibrary currentDriver = driverIter.next();
            ArrayList<DataSourceEntry> currentDatasources = currentDriver.getDataSources();
            
            for(DataSourceEntry dse : currentDatasources){
                
                // We need to search all properties starting with dse.getName()
                // Then we add them to the entry and remove them from the config
                
                String dsName = dse.getName();
                
                for(Object key : configProps.keySet()){
                    String tmpKey = key.toString();
                    // The dot is part of the prefix, so for datasource "ds1" the key "ds1.url" is
                    // taken but "ds10.url" is not.
                    if(tmpKey.startsWith(dsName+".")){
                        dse.putProperty(tmpKey, configProps.getProperty(tmpKey));
                        config.put(tmpKey, null);
                    }
                }
            }
        }
        // In silent mode the collected entries stay in driverLibraries, where the public
        // initTableModel and createDataSources can still use them.
        if(!noDialog){
            // Now we have the drivers to correct datasources found so we can show the dialog to ask the user.
            showDataSourceDialog();
        }
    }
    
    /**
     * Adds a driverlibrary to the list if its not already there.
     */
    private void addDriverLibrary(DriverLibrary driver){
        // contains relies on equals, which DriverLibrary does not override, so only the very same
        // object counts as already present.
        if(!driverLibraries.contains(driver)){
            driverLibraries.add(driver);
        }
    }
    
    /**
     * This dialog shows each datasource and a changeable list of corresponding drivers.
     * The selected driver will be used as datasource for the entry.<br>
     * For each selected driver details can be shown if they are selected.
     */
    private void showDataSourceDialog(){
        
        // The owner follows the parent's type, the same way the progress dialog does.
        if(parentWindow instanceof JFrame){
            dataSourceDialog = new JDialog((JFrame)parentWindow);
        }
        
        if(parentWindow instanceof JDialog){
            dataSourceDialog = new JDialog((JDialog)parentWindow);
        }
        
        
        // Being modal, setVisible at the end blocks the calling thread until the dialog is
        // disposed by OK or Cancel.
        dataSourceDialog.setModal(true);
        dataSourceDialog.setTitle(Messages.getMsg("config"+mode+".datasources.title"));
        
        boolean isApplication = false;
        // The temporary scope is offered only inside the application window, so isApplication
        // stays false for any other parent.
        if(parentWindow != null && parentWindow instanceof Main){
            Main main = (Main)parentWindow;
            isApplication = main.isApplication();
        }
        
        JComponent contentPane = (JComponent)dataSourceDialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        //create the title panel
        InetTitlePanel title = new InetTitlePanel();
        title.setTitle(Messages.getMsg("config"+mode+".datasources.title"));
        title.setDescription(Messages.getMsg("config"+mode+".datasources.subtitle"));
        title.setIcon(Main.getIcon("import1_32.png"));
        contentPane.add(title, BorderLayout.NORTH);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10,10));
        
        // Buttons and menu items are told apart in actionPerformed only by these names, so a name
        // changed here must be changed there too.
        JButton button = new JButton(Messages.getMsg("global.ok"));
        button.setName("ok");
        button.addActionListener(this);
        buttonPanel.add(button);
        
        button = new JButton(Messages.getMsg("global.cancel"));
        button.setName("cancel");
        button.addActionListener(this);
        buttonPanel.add(button);
        
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        
        // The model must exist before the table, which is built on it and handed back to it with
        // setTable.
        initTableModel();
        
        driverTable = new ImportTable(tableModel);
        tableModel.setTable(driverTable);
        driverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a row shows that row's datasource properties in the lower pane.
        driverTable.getSelectionModel().addListSelectionListener(new DriverSelectionListener(driverTable));
        
        
        driverTable.setColumnSelectionAllowed(false);
        ((TableSorter)driverTable.getModel()).setSortingStatus(0,1);
        
        // Opened by ImportTable on a popup trigger; its items set the driver choice or the scope
        // for all rows at once.
        popupMenu = new JPopupMenu();
        JMenu popupDrivers = new JMenu(Messages.getMsg("configimport.datasources.driver"));
        
        // The three driver items map to setDriverMode 0 (no driver), 1 (first driver) and 2
        // (loadable drivers) in actionPerformed.
        JMenuItem noDriver = new JMenuItem(Messages.getMsg("configimport.datasources.deselectAllDrivers"));
        noDriver.setName("deselect");
        noDriver.addActionListener(this);
        popupDrivers.add(noDriver);
        
        JMenuItem firstDriver = new JMenuItem(Messages.getMsg("configimport.datasources.selectFirstDrivers"));
        firstDriver.setName("selectfirst");
        firstDriver.addActionListener(this);
        popupDrivers.add(firstDriver);
        
        JMenuItem loadableDriver = new JMenuItem(Messages.getMsg("configimport.datasources.selectLoadableDrivers"));
        loadableDriver.setName("selectloadable");
        loadableDriver.addActionListener(this);
        popupDrivers.add(loadableDriver);
        
        popupMenu.add(popupDrivers);
        
        JMenu popupScope = new JMenu(Messages.getMsg("configimport.datasources.scope"));
        
        // Never shown itself; it only collects the writable scopes, which ScopeCellEditor copies
        // into its own item array.
        JComboBox combo = new JComboBox();
        
        // scope 1: system
        if(DataSourceConfigurationManager.isWriteable(1)){
            // Scope numbers are 1 for system, 2 for user and 4 for temp, the same numbers
            // resetScopes receives from the matching menu items.
            combo.addItem(new NumberedName(Messages.getMsg("config_select.system"), 1));
            JMenuItem systemScope = new JMenuItem(Messages.getMsg("config_select.system"));
            systemScope.setName("scope_system");
            systemScope.addActionListener(this);
            popupScope.add(systemScope);
        }
        
        // scope 2: user
        if(DataSourceConfigurationManager.isWriteable(2)){
            // The user scope label adds the login name from the "user.name" system property.
            combo.addItem(new NumberedName(Messages.getMsg("config_select.user")+" ("+System.getProperty("user.name")+")", 2));
            JMenuItem userscope = new JMenuItem(Messages.getMsg("config_select.user")+" ("+System.getProperty("user.name")+")");
            userscope.setName("scope_user");
            userscope.addActionListener(this);
            popupScope.add(userscope);
        }
        
        // scope 4: temp
        if(isApplication && DataSourceConfigurationManager.isWriteable(4)){
            combo.addItem(new NumberedName(Messages.getMsg("config_select.temp"), 4));
            JMenuItem tempScope = new JMenuItem(Messages.getMsg("config_select.temp"));
            tempScope.setName("scope_temp");
            tempScope.addActionListener(this);
            popupScope.add(tempScope);
        }
        
        popupMenu.add(popupScope);
        
        // Column 2 holds the scope and column 1 the driver; the identifiers are set because
        // ComboCellRenderer picks what to draw by identifier.
        TableColumn column = driverTable.getColumnModel().getColumn(2);
        column.setIdentifier("scope");
        column.setCellEditor(new ScopeCellEditor(combo));
        column.setCellRenderer(new ComboCellRenderer());
        
        column = driverTable.getColumnModel().getColumn(1);
        column.setIdentifier("driver");
        column.setCellEditor(new DriverCellEditor());
        column.setCellRenderer(new ComboCellRenderer());
        
        
        // The table scroll pane is the upper part of the split pane and the properties pane the
        // lower one.
        JScrollPane sp = new JScrollPane(driverTable);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        sp.setPreferredSize(new Dimension(200, 400));
        sp.setMinimumSize(new Dimension(200, 300));
        
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        
        
        splitPane.add(sp);
        
        splitPane.setOneTouchExpandable(true);
        
        splitPane.setBorder(new EmptyBorder(10,10,10,10));
        
        // The properties scroll pane and the split pane must exist before showProperties, which
        // fills the one and validates the other.
        propertiesScrollPane = new JScrollPane();
        propertiesScrollPane.setPreferredSize(new Dimension(200, 140));
        // With no row selected yet, the lower pane starts with the hint to choose a driver.
        showProperties((DataSourceEntry) null);
        splitPane.add(propertiesScrollPane);
        
        contentPane.add(splitPane, BorderLayout.CENTER);
        
        dataSourceDialog.pack();
        
        Main.centerOnFrame(parentWindow, dataSourceDialog);
        
        dataSourceDialog.setVisible(true);
        
    }
    
    /**
     * Shows all Properties of the given entry in the bottom-pane. If entry is null,
     * a hint to select a driver is shown instead.
     */
    private void showProperties(DataSourceEntry entry){
        
        // A new panel is built for every call rather than updating the old one.
        propertiesPanel = new PropertiesPanel(entry);
        propertiesScrollPane.setViewportView(propertiesPanel);
        splitPane.validate();
    }
    
    /**
     * Handles the buttonpress.
     */
    public void actionPerformed(ActionEvent e){
        // Cancel only closes the dialog, so no datasources are created, while the configuration
        // stays imported without its .dll and datasource keys.
        if(e.getSource() instanceof JButton){
            JButton currentSource = (JButton)e.getSource();
            if(currentSource.getName().equals("cancel")){
                dataSourceDialog.dispose();
            }
            
            if(currentSource.getName().equals("ok")){
                
                // Example: if row "ds1" targets scope 2 and scope 2 already has a datasource
                // "ds1", the user must confirm before it is replaced.
                String [] existingDatasources = findExistingDataSources();
                boolean ok = true;
                
                if(existingDatasources.length > 0){
                    ok = false;
                    StringBuffer sb = new StringBuffer("<html>");
                    sb.append( Messages.getMsg("configimport.datasources.dsExists.msg"));
                    sb.append("<br><br>");
                    
                    for(String ds : existingDatasources){
                        sb.append(ds);
                        sb.append("<br>");
                    }
                    
                    int value = JOptionPane.showConfirmDialog(dataSourceDialog, sb,
                            Messages.getMsg("configimport.datasources.dsExists.title"),
                            JOptionPane.YES_NO_OPTION);
                    // Answering No keeps the dialog open so the choices can be changed.
                    if(value == JOptionPane.YES_OPTION){
                        ok = true;
                    }else{
                        ok = false;
                    }
                }
                
                // Creates the new DatasourceConfigurations and closes the dialog.
                
                if(ok){
                    // Disposing first lets the thread blocked in the modal setVisible go on; the
                    // datasources are then created here on the event thread.
                    dataSourceDialog.dispose();
                    createDataSources();
                }
            }
        }
        
        // Menu items change every row at once through the table model.
        if(e.getSource() instanceof JMenuItem){
            JMenuItem currentSource = (JMenuItem)e.getSource();
            if(currentSource.getName().equals("deselect")){
                tableModel.setDriverMode(0);
            }
            
            if(currentSource.getName().equals("selectfirst")){
                tableModel.setDriverMode(1);
            }
            
            if(currentSource.getName().equals("selectloadable")){
                tableModel.setDriverMode(2);
            }
            
            if(currentSource.getName().equals("scope_system")){
                tableModel.resetScopes(1);
            }
            
            if(currentSource.getName().equals("scope_user")){
                tableModel.resetScopes(2);
            }
            
            if(currentSource.getName().equals("scope_temp")){
                tableModel.resetScopes(4);
            }
        }
    }
    
    
    /**
     * Checks all imported datasources if the given <b>name</b> and <b>scope</b>
     * is already some in use.
     */
    private String [] findExistingDataSources(){
        
        // Collects the names of rows whose target name and scope already hold a datasource
        // configuration.
        ArrayList<String> result = new ArrayList<String>();
        
        int rows = tableModel.getRowCount();
        int cols = tableModel.getColumnCount();
        // Columns are read by model index, so 0 is the name, 1 the chosen driver text and 2 the
        // scope as an Integer, whatever the visible column order.
        for(int row = 0; row < rows;row++){
            
            String name = null;
            String driver = null;
            Integer scope = null;
            
            for(int col = 0; col < cols;col++){
                Object value = tableModel.getValueAt(row, col);
                switch(col){
                case 0:
                    name = value.toString();
                    break;
                case 1:
                    driver = value.toString();
                    break;
                case 2:
                    scope = (Integer)value;
                    break;
                }
            }
            
            if(name == null || driver == null || scope == null){
                // Not enough data to compare, cancel
                continue;
            }
            
            // Check for the "do not import" string
            if(driver.equals(Messages.getMsg("config"+mode+".datasources.doNotImport"))){
                // This entry will not be imported because the user told us this.
                continue;
            }
            
            // A non-null result means this row would replace an existing datasource configuration.
            DataSourceConfiguration dsc = DataSourceConfigurationManager.getDataSourceConfiguration(name, scope);
            if(dsc != null){
                result.add(name);
            }
        }
        // An empty array means no clashes and lets OK proceed without asking.
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Creates the data table model based on the existing and incoming datasources.
     */
    public ImportTableModel initTableModel(){
        // Replaces any earlier model; the model is built from the libraries collected so far, the
        // current scope and the import flag.
        tableModel = new ImportTableModel(scope, driverLibraries, isImport);
        return tableModel;
    }
    
    /**
     * Creates the datasources defined in the {@link ImportTable}.
     * Basically all needed data can be found in the table model which holds
     * everything that is shown in the table and which columnvalues can be changed by the user.
     */
    public void createDataSources(){
        
        int rows = tableModel.getRowCount();
        int cols = tableModel.getColumnCount();
        // Each row yields a name and library from column 0, the chosen driver text and its
        // DataSourceEntry from column 1 and the target scope from column 2.
        for(int row = 0; row < rows;row++){
            
            String name = null;
            DriverLibrary lib = null;
            String driver = null;
            DataSourceEntry entry = null;
            Integer scope = null;
            
            for(int col = 0; col < cols;col++){
                Object value = tableModel.getValueAt(row, col);
                switch(col){
                case 0:
                    name = value.toString();
                    lib = tableModel.getEntry(row);
                    break;
                case 1:
                    driver = value.toString();
                    entry = tableModel.getDataSourceAt(row);
                    break;
                case 2:
                    scope = (Integer)value;
                    break;
                }
            }
            
            // Rows missing any of these values are skipped without a message.
            if(name == null || lib == null || driver == null || entry == null || scope == null){
                // Not enough data to compare, cancel this datasource creation
                continue;
            }
            
            // Check for the "do not import" string
            if(driver.equals(Messages.getMsg("config"+mode+".datasources.doNotImport"))){
                // This entry will not be imported because the user told us this.
                continue;
            }
            
            // If there is already such a datasource configuration, we need to remove it
            
            DataSourceConfiguration oldDsc = DataSourceConfigurationManager.getDataSourceConfiguration(name, scope);
            // Removing first means an existing datasource of that name and scope is replaced
            // rather than merged.
            if(oldDsc != null){
                DataSourceConfigurationManager.removeDatasourceConfiguration(name, scope);
            }
            
            // A fresh configuration receives only the renamed keys below.
            DataSourceConfiguration dsc = DataSourceConfigurationManager.createDataSourceConfiguration(name, scope);
            
            // Keys still carry their datasource prefix; with driver "ds1", "ds1.url" becomes "url"
            // and "ds1.driver" becomes "driverClassName", while keys matching no case here are not
            // copied.
            HashMap<String, String> dsEntries = entry.getProperties();
            Set<String> dsKeys = dsEntries.keySet();
            for(String prop : dsKeys){
                String propValue = dsEntries.get(prop);
                // driver is the text chosen in the driver column, which is the DataSourceEntry
                // name, so it matches the key prefix.
                if(prop.equals(driver+"."+"driver")){
                    // base.driver
                    dsc.addProperty("driverClassName", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"driverLibrary")){
                    // base.driverLibrary
                    dsc.addProperty("driverLibrary", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"url")){
                    // base.url
                    dsc.addProperty("url", propValue);
                    continue;
                }
                
                // When the class names the ODBC database class, no databaseClassName is set at
                // all.
                if(prop.equals(driver+"."+"class")){
                    // base.class
                    if(!propValue.trim().equals("com.inet.report.DatabaseOdbc")){
                        dsc.addProperty("databaseClassName", propValue);
                    }
                    continue;
                }
                
                if(prop.equals(driver+"."+"alias")){
                    // base.alias
                    dsc.addProperty("aliasToken", propValue);
                    continue;
                }
                
                // The following keys are renamed to the new spellings, such as
                // supportsParenthesiseInJoin to supportsParenthesesForJoin and quoteLowerCase to
                // quotesLowerCase.
                if(prop.equals(driver+"."+"supportsSQL92syntax")){
                    dsc.addProperty("supportsSQL92", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"supportsParenthesiseInJoin")){
                    dsc.addProperty("supportsParenthesesForJoin", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"supportsWhere")){
                    dsc.addProperty("supportsWhere", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"supportsOrderBy")){
                    dsc.addProperty("supportsOrderBy", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"quoteLowerCase")){
                    dsc.addProperty("quotesLowerCase", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"identifierQuoteString")){
                    // identifierQuoteString
                    dsc.addProperty("identifierQuoteString", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"escapeEverything")){
                    // escapeEverything
                    dsc.addProperty("escapeEverything", propValue);
                    continue;
                }
                
                // User and password are copied under the same names.
                if(prop.equals(driver+"."+"user")){
                    // userName
                    dsc.addProperty("user", propValue);
                    continue;
                }
                
                if(prop.equals(driver+"."+"password")){
                    // password
                    dsc.addProperty("password", propValue);
                    continue;
                }
                
                // Example: "timeout=5&ssl=true" becomes two lines and loads as timeout=5 and
                // ssl=true, which addProperties adds one by one.
                if(prop.equals(driver+"."+"properties")){
                    // properties
                    
                    // The property entries are separated by '&'.
                    // They are replaced by newlines so that Properties.load can parse them.
                    
                    String propertiesWithNewLines = propValue.replaceAll("&", "\n");
                    
                    ByteArrayInputStream bais = new ByteArrayInputStream(propertiesWithNewLines.getBytes());
                    
                    Properties props = new Properties();
                    
                    try {
                        props.load(bais);
                    } catch (IOException e) {
                        // A load failure is only printed; whatever props holds is still added.
                        e.printStackTrace();
                    }
                    
                    dsc.addProperties(props);
                    continue;
                }
            
            }
            
            // Save the datasource configuration
            
            DataSourceConfigurationManager.saveDataSourceConfiguration(dsc, scope);
            
        }
    }
    
    /**
     * A Library can hold multiple datasources
     *
     */
    public static class DriverLibrary{
        
        /**
         * The full .dll key, for example "mydriver.dll"; it is also the text toString returns.
         */
        private String name;
        private ArrayList<DataSourceEntry> dataSources = new ArrayList<DataSourceEntry>();
        
        public DriverLibrary(String name){
            this.name = name;
        }
        
        /**
         * Entries are kept in the order they appear in the .dll value; duplicates are not
         * filtered.
         */
        public void addDataSource(DataSourceEntry de){
            dataSources.add(de);
        }
        
        /**
         * Returns the live list, so applyDriverProperties fills the very entries held here.
         */
        public ArrayList<DataSourceEntry> getDataSources(){
            return dataSources;
        }
        
        @Override
        public String toString(){
            return name;
        }
    }
    
    /**
     * Holds all information about one datasource.First of all its name and all of its properties.
     */
    public static class DataSourceEntry{
        
        /**
         * Name as it appears in the .dll value; it is also the key prefix and the text shown in
         * the driver column.
         */
        private String name;
        /**
         * Keys keep their full prefixed form, such as "ds1.url", which createDataSources relies on
         * when renaming.
         */
        private HashMap<String, String> properties = new HashMap<String,String>();
        
        public DataSourceEntry(String name){
            this.name = name;
        }
        
        /**
         * @return Returns the name.
         */
        public String getName() {
            return name;
        }
        
        public void putProperty(String key, String value){
            properties.put(key, value);
        }
        
        /**
         * @return Returns the properties.
         */
        public HashMap<String, String> getProperties() {
            // Returns the live map; the properties panel and createDataSources read it directly.
            return properties;
        }
        
        @Override
        public String toString(){
            return name;
        }
        
        /**
         * Returns the property value for the given key.
         */
        public String getProperty(String key){
            
            // An absent key gives null.
            if(!properties.containsKey(key)){
                return null;
            }else{
                return properties.get(key);
            }
        }
    }
    
    /**
     * Edits the scope column with a combo of the writable scopes collected in
     * showDataSourceDialog.
     */
    private static class ScopeCellEditor extends AbstractCellEditor implements ItemListener, TableCellEditor{
        
        private static final long serialVersionUID = 1L;
        private JComboBox scopeCombo;
        private NumberedName [] scopeItems;
        
        public ScopeCellEditor(JComboBox combo){
            // The items are copied once, so scopes added to the source combo later are not
            // offered.
            scopeItems = new NumberedName[combo.getItemCount()];
            
            for(int i = 0; i < combo.getItemCount();i++){
                scopeItems[i] = (NumberedName)combo.getItemAt(i);
            }
        }
        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
            
            // A new combo is built for each edit, so no listener or selection is carried over from
            // the last one.
            scopeCombo = new JComboBox(scopeItems);
            scopeCombo.addItemListener(this);
            
            // The cell value is the Integer scope number, turned back into its NumberedName to
            // preselect it.
            scopeCombo.setSelectedItem(NumberedName.getByNumber((Integer)value));
            
            return scopeCombo;
        }
        
        public Object getCellEditorValue() {
            // Returns the chosen NumberedName, not the plain scope number.
            return scopeCombo.getSelectedItem();
        }
        
        public void itemStateChanged(ItemEvent e){
            // Any selection change ends editing at once, so a single pick commits the value.
            fireEditingStopped();
        }
    }
    
    /**
     * Not static, because it needs the checker's tableModel and mode.
     */
    private class DriverCellEditor extends AbstractCellEditor implements ItemListener, TableCellEditor{
        
        private static final long serialVersionUID = 1L;
        private JComboBox driverCombo;
        
        public DriverCellEditor(){
        }
        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
            
            driverCombo = new JComboBox();
            driverCombo.addItemListener(this);
            
            // Converts the view row to the model row, since sorting reorders the view but the
            // model keeps its own row order.
            int actualRow = ((TableSorter)table.getModel()).modelIndex(row);
            
            DriverLibrary lib = tableModel.getEntry(actualRow);
            ArrayList<ConfigurationImportChecker.DataSourceEntry> sourceEntries = lib.getDataSources();
            
            // Add the "do not import" entry
            driverCombo.addItem(Messages.getMsg("config"+mode+".datasources.doNotImport"));
            
            for (int i = 0; i < sourceEntries.size(); i++) {
                driverCombo.addItem(sourceEntries.get(i).toString());
            }
            
            // Preselects the current cell value, which is either that text or a datasource name.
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
        
        public void itemStateChanged(ItemEvent e){
            // A pick closes the editor right away, as in the scope editor.
            fireEditingStopped();
        }
    }
    
    /**
     * Draws a cell as a combo holding only the cell's value, so it looks like the editor without
     * being one.
     */
    private static class ComboCellRenderer extends JComboBox implements TableCellRenderer{
        
        private static final long serialVersionUID = 1L;
        
        public ComboCellRenderer() {
            super();
            // The basic UI is set explicitly so the combo looks the same whatever the installed
            // look and feel.
            setUI(new BasicComboBoxUI());
            setOpaque(false);
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            
            // The same instance draws every cell, so the previous cell's item must be removed
            // first.
            removeAllItems();
            
            // Which item we add depends on the column, we check by the ID-Name
            
            if(table.getColumnModel().getColumn(column).getIdentifier().equals("scope")){
                // The scope cell holds an Integer, shown as its name.
                addItem(NumberedName.getNameByNumber((Integer)value));
            }
            
            if(table.getColumnModel().getColumn(column).getIdentifier().equals("driver")){
                addItem(value.toString());
            }
            
            
            return this;
        }
    }
    
    /**
     * Lays out a datasource as a title followed by one key and value row per property, or a
     * disabled hint when no entry is given.
     */
    private static class PropertiesPanel extends JPanel{
        
        private static final long serialVersionUID = 1L;
        
        public PropertiesPanel(DataSourceEntry entry){
            
            super(new GridBagLayout());
            setBorder(new EmptyBorder(10,10,10,10));
            
            int line = 0;
            
            if(entry != null){
                // The title spans both grid columns across the top.
                add(new InetTitleLine(entry.getName()), new GridBagConstraints(0,line,2,1,1,0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
                line++;
            }
            
            
            if(entry == null){
                JLabel selectAdriver = new JLabel(Messages.getMsg("configimport.datasources.selectDriverForProperties"));
                selectAdriver.setEnabled(false);
                add(selectAdriver, new GridBagConstraints(1,line,1,1,1,0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
                line++;
            }else{
                HashMap<String, String> props = entry.getProperties();
                Set<String> keys = props.keySet();
                
                // Property order follows the HashMap and so is not sorted.
                for(String key : keys){
                    add(new JLabel(key+":"), new GridBagConstraints(0,line,1,1,0,0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,10), 0, 0));
                    add(new JLabel(props.get(key)), new GridBagConstraints(1,line,1,1,1,0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0, 0));
                    line++;
                }
            }
            
            // The empty filler takes all spare vertical space so the rows stay at the top of the
            // pane.
            add(new JPanel(), new GridBagConstraints(1,line,1,1,1,1,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
        }
    }
    
    public class DriverSelectionListener implements ListSelectionListener {
        
        private JTable table;
        
        // It is necessary to keep the table since it is not possible
        // to determine the target from the event's source
        DriverSelectionListener(JTable table) {
            this.table = table;
        }
        
        public void valueChanged(ListSelectionEvent e) {
            // Only the final selection is handled, not the intermediate steps of a drag.
            if (e.getValueIsAdjusting())
                return;
            
            int row = table.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, which brings back the hint.
            if(row >= 0){
                DataSourceEntry entry = tableModel.getDataSourceAt(row);
                showProperties(entry);
            }else{
                showProperties((DataSourceEntry)null);
            }
        }
    }
    
    /**
     * Sortable table that opens the shared popup menu instead of handling popup-trigger clicks
     * itself.
     */
    private class ImportTable extends JSortedTable{
        
        private static final long serialVersionUID = 1L;
        
        public ImportTable(TableModel model){
            super(model);
        }
        
        @Override
        protected void processMouseEvent(MouseEvent e){
            // A popup-trigger event is not passed to the superclass, so that click neither selects
            // nor edits a cell.
            if(e.isPopupTrigger()){
                popupMenu.show((JComponent)e.getSource(), e.getX(), e.getY());
            }else{
                super.processMouseEvent(e);
            }
        }
    }
}
