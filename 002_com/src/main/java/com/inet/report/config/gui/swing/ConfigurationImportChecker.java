/*
 * Imports a named configuration from a file, or takes one that already exists, in a given scope.
 * It turns each property whose key ends in .dll, other than the excluded keys, into a driver
 * library with its comma-separated driver names. It then lets the user turn those drivers into
 * data source configurations. The first constructor shows a modal progress dialog and starts a
 * worker thread on this object. run calls importConfiguration, which loads the configuration,
 * calls checkForDLLs and then flushes it. checkForDLLs fills the shared libraries list, moves each
 * driver's prefixed properties into its DriverInfo, and opens the modal data-source table unless
 * skipDataSources is set; on OK, createDataSources rebuilds one data source per row whose driver
 * choice is not the do-not-import entry.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.lib.swing.TableSorter;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigKey;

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
 * Acts both as the Runnable for the worker thread and as the ActionListener for the data-source
 * dialog's buttons and popup items, so both paths share the same fields and table model.
 */
public class ConfigurationImportChecker implements ActionListener, Runnable {
	private String configName;
	private String description;
	private File importFile;
	private Window owner;
	/**
	 * Configuration scope used to import and fetch the configuration, and also handed to the table
	 * model when it is built.
	 */
	private int scope;
	
	private JDialog importDialog;
	
	private ArrayList<DriverLibrary> libraries;
	private ConfigurationManager configManager;
	
	private JDialog dataSourceDialog;
	private ImportTableModel tableModel;
	private PropertiesPanel detailPanel;
	private JSplitPane splitPane;
	private JScrollPane detailScroll;
	
	private JSortedTable table;
	private JPopupMenu popup;
	/**
	 * Message key infix, either "import" or "creation"; for example the title key becomes
	 * "configimport.import.title" or "configcreation.import.title", and the do-not-import text
	 * also depends on it.
	 */
	private String mode;
	/**
	 * When true, driver properties are still collected from the configuration, but the data-source
	 * dialog is not opened.
	 */
	private boolean skipDataSources;
	
	/**
	 * Passed to the table model; false only when the first constructor is called with importConfig
	 * false, which also switches mode to "creation".
	 */
	private boolean isImport;
	
	/**
	 * Keys listed here are left in the configuration even though they end in .dll, so they never
	 * become driver libraries.
	 */
	private static final List<String> excludedKeys = new ArrayList<String>();
	static {
		excludedKeys.add(ConfigKey.ALLOW_PARAM_DLL.getKey());
	}
	
	/**
	 * Does the whole job at once: it builds and shows the modal progress dialog, so the
	 * constructor returns only after that dialog is disposed at the end of run.
	 */
	public ConfigurationImportChecker(Window owner, int scope, String name, String description, File importFile, boolean importConfig) {
		libraries = new ArrayList<DriverLibrary>();
		configManager = ConfigurationManager.getInstance();
		this.importFile = null;
		mode = "import";
		skipDataSources = false;
		isImport = true;
		
		this.importFile = importFile;
		this.owner = owner;
		this.scope = scope;
		this.configName = name;
		this.description = description;
		this.isImport = importConfig;
		// Only the message keys and the isImport flag differ between importing and creating; the
		// work done is the same.
		if(!importConfig) {
			mode = "creation";
		}
		
		showImportDialog();
	}
	
	/**
	 * Builds a checker without any dialog or owner, so owner stays null and dialogs get no parent.
	 * The caller must then call checkConfigurationForDLLs or checkForDLLs to do any work.
	 */
	public ConfigurationImportChecker(boolean skipDataSources, int scope, String name, String description) {
		this.skipDataSources = false;
		importFile = null;
		libraries = new ArrayList<DriverLibrary>();
		configManager = ConfigurationManager.getInstance();
		mode = "import";
		this.isImport = true;
		
		this.skipDataSources = skipDataSources;
		this.scope = scope;
		this.configName = name;
		this.description = description;
	}
	
	/**
	 * The worker thread is started before setVisible, because setVisible on this modal dialog
	 * blocks the calling thread until the dialog is disposed.
	 */
	private void showImportDialog() {
		if(owner instanceof JFrame) {
			importDialog = new JDialog((JFrame) owner);
		}
		if(owner instanceof JDialog) {
			importDialog = new JDialog((JDialog)owner);
		}
		// Reached when the owner is null or is a Window that is neither a JFrame nor a JDialog; a
		// parentless dialog is used then.
		if(importDialog == null) {
			importDialog = new JDialog();
		}
		importDialog.setModal(true);
		// The user cannot close the progress dialog; it goes away only through the dispose call in
		// run's finally block.
		importDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		importDialog.setTitle(MsgAdmin.getInstance().getMsg("config"+mode+".import.title"));
		
		JComponent content = (JComponent) importDialog.getContentPane();
		content.setLayout(new BorderLayout());
		
		// add title panel to top
		InetTitlePanel titelPanel = new InetTitlePanel();
		titelPanel.setTitle(MsgAdmin.getInstance().getMsg("config"+mode+".import.title"));
		titelPanel.setDescription(MsgAdmin.getInstance().getMsg("config"+mode+".import.subtitle"));
		titelPanel.setIcon(ConfigurationImporter.getIcon("import_32.png"));
		content.add(titelPanel, BorderLayout.NORTH);
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		// add progress bar to dialog
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		centerPanel.add(bar, BorderLayout.SOUTH);
		
		// add a descriptive label to the dialog
		JLabel hint = new JLabel(MsgAdmin.getInstance().getMsg("config"+mode+".import.progressinghint"));
		centerPanel.add(hint, BorderLayout.CENTER);
		
		content.add(centerPanel, BorderLayout.CENTER);

		importDialog.pack();
		importDialog.setLocationRelativeTo(owner);
		// start import thread
		Thread importThread = new Thread(this);
		importThread.start();
		
		importDialog.setVisible(true);
	}
	
	/**
	 * run method of the thread
	 */
	@Override
	public void run() {
		try {
			// Pauses for about 100 ms before the work starts; an interrupt only cuts the pause
			// short, and the import still runs.
			Thread.sleep(100);
        } catch(InterruptedException ex) {
            // do nothing
        }
        
		// do the import
        try {
        // This call can block for a long time, because it may open the modal data-source dialog on
        // this worker thread and wait until the user closes it.
        importConfiguration(configName, description, importFile);
        
        } finally {
        // remove the import dialog
        if(importDialog != null) {
        	SwingUtilities.invokeLater(importDialog::dispose); // after the modal setVisible on the event thread
        }
        }
	}
	
	/**
	 * Reuses run with no file, so importConfiguration only fetches the existing configuration.
	 * importDialog is null on this path, so nothing is disposed afterwards.
	 */
	public void checkConfigurationForDLLs() {
		importFile = null;
		Thread checkThread = new Thread(this);
		checkThread.start();
	}
	
	/**
	 * The configuration is imported first when a file is given, then always fetched by name and
	 * scope, checked for driver libraries, and flushed last. Every listed failure shows an error
	 * message dialog instead of being thrown to the caller.
	 */
	private void importConfiguration(String configName, String description, File importFile) {
		FileInputStream in = null;
		try {
			Configuration config;
			if(importFile != null) {
				in = new FileInputStream(importFile);
				configManager.importFromStream(scope, configName, in);
				in.close();
			}
			// Fetching after the import means the same code path serves both a freshly imported
			// configuration and one that already exists.
			config = configManager.get(scope, configName);
            // A null or empty description leaves the stored description as it is; only a non-empty
            // one is written back with put.
            if(description != null && !description.equals("")) {
                config.setDescription(description);
                configManager.put(scope, configName, config);
            }
			checkForDLLs(config);
			// Flush runs only after checkForDLLs returns, and that is after any data-source dialog
			// has been closed, so the nulled .dll and driver keys are part of what is flushed.
			config.flush();
		} catch(SecurityException e) {
			// show permission error message
			JOptionPane.showMessageDialog(owner, MsgAdmin.getInstance().getMsg("filechooser.errorImport.MsgAdmin.getInstance()"), MsgAdmin.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
		} catch(IOException e) {
			// show import error message
			JOptionPane.showMessageDialog(owner, MsgAdmin.getInstance().getMsg("filechooser.errorImport.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
		} catch(IllegalArgumentException e) {
			// show argument error message
			JOptionPane.showMessageDialog(owner, MsgAdmin.getInstance().getMsg("filechooser.errorArguments.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorArguments.title"), JOptionPane.ERROR_MESSAGE);
		} catch(BackingStoreException e) {
			// show import error message
			JOptionPane.showMessageDialog(owner, MsgAdmin.getInstance().getMsg("filechooser.errorImport.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorImport.title"), JOptionPane.ERROR_MESSAGE);
		} finally {
			// Closing again in finally releases the file when importFromStream throws before the
			// explicit close.
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					// do nothing
				}
			}
		}
	}
	
	/**
	 * Public, so a caller of the second constructor can pass a configuration it already holds.
	 * Found libraries accumulate in the shared list across calls.
	 */
	public void checkForDLLs(Configuration config) {
		// parse properties to find and remove DLLs
		Properties props = config.getProperties();
		Iterator keys = props.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next().toString();
			if(key.endsWith(".dll") && !excludedKeys.contains(key)) {
				DriverLibrary lib = new DriverLibrary(key);
				String drivers = props.get(key).toString();
				// Splits on a comma followed by any whitespace; for example, a value of "drvA,
				// drvB" gives the drivers "drvA" and "drvB".
				String[] singles = drivers.split(",\\s*");
				for(int i = 0; i < singles.length; i++) {
					lib.addDriver(new DriverInfo(singles[i].trim()));
				}
				addLibrary(lib);
				// The driver names are copied out first; after that the configuration receives
				// null for this key.
				config.put(key, null);
			}
		}
		// Driver properties are collected, and the dialog can open, only when at least one library
		// was found.
		if(libraries.size() > 0) {
			applyDriverProperties(config);
		}
	}
	
	/**
	 * For each driver, copies every configuration property whose key starts with the driver name
	 * and a dot into that driver, and puts null for it in the configuration. It then opens the
	 * data-source dialog unless skipDataSources is set.
	 */
	private void applyDriverProperties(Configuration config) {
		Properties props = config.getProperties();
		Iterator iter = libraries.iterator();
		while(iter.hasNext()) {
			DriverLibrary lib = (DriverLibrary) iter.next();
			Iterator iter2 = lib.getDrivers().iterator();
			while(iter2.hasNext()) {
				DriverInfo driver = (DriverInfo) iter2.next();
				String name = driver.getName();
				
				Iterator iter3 = props.keySet().iterator();
				while(iter3.hasNext()) {
					String key = iter3.next().toString();
					// The trailing dot keeps prefixes apart: driver "drvA" takes "drvA.url" but
					// not "drvAB.url".
					if(key.startsWith(name+".")) {
						driver.putProperty(key, props.getProperty(key));
						config.put(key, null);
					}
				}
			}
		}
		
		if(!skipDataSources) {
			showDataSourceDialog();
		}
	}
	
	/**
	 * DriverLibrary keeps Object's identity equality, so this only skips the very same instance;
	 * two libraries with equal names are both kept.
	 */
	private void addLibrary(DriverLibrary lib) {
		if(!libraries.contains(lib)) {
			libraries.add(lib);
		}
	}
	
	/**
	 * Builds the modal table dialog from the worker thread. Column 0 holds the data source name,
	 * column 1 the chosen driver and column 2 the scope as an Integer; the other methods read the
	 * model by those indexes.
	 */
	private void showDataSourceDialog() {
		if(owner instanceof JFrame) {
			dataSourceDialog = new JDialog((JFrame) owner);
		}
		if(owner instanceof JDialog) {
			dataSourceDialog = new JDialog((JDialog)owner);
		}
		// With the second constructor owner is null, so this parentless dialog is the one used.
		if(dataSourceDialog == null) {
			dataSourceDialog = new JDialog();
		}
		dataSourceDialog.setModal(true);
		dataSourceDialog.setTitle(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.title"));
		
		JComponent content = (JComponent) dataSourceDialog.getContentPane();
		content.setLayout(new BorderLayout());
		
		// add title panel to top
		InetTitlePanel titelPanel = new InetTitlePanel();
		titelPanel.setTitle(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.title"));
		titelPanel.setDescription(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.subtitle"));
		titelPanel.setIcon(ConfigurationImporter.getIcon("import1_32.png"));
		content.add(titelPanel, BorderLayout.NORTH);
		
		// add OK and CANCEL buttons
		JPanel buttons = new JPanel();
		buttons.setBorder(LaF.getBorder(1));
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		JButton ok = new JButton(MsgAdmin.getInstance().getMsg("accept"));
		ok.setName("ok");
		ok.addActionListener(this);
		buttons.add(ok);

		JButton cancel = new JButton(MsgAdmin.getInstance().getMsg("cancel"));
		cancel.setName("cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		content.add(buttons, BorderLayout.SOUTH);
		
		// create table of drivers and data sources
		initTableModel();
		table = new PopupSortedTable(tableModel);
        // The model is given the table after it is built, because the table needs the model to
        // exist first.
        tableModel.setTable(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new SelectionHandler(table));
		table.setColumnSelectionAllowed(false);
		// JSortedTable wraps the model in a TableSorter, which is why the cast works; the table
		// starts sorted on column 0.
		TableSorter sorter = (TableSorter)table.getModel();
		sorter.setSortingStatus(0, 1);
		
		// fill popup menu
		popup = new JPopupMenu();
		// --- drivers ---
		JMenu driver = new JMenu(MsgAdmin.getInstance().getMsg("configimport.datasources.driver"));
		JMenuItem deselect = new JMenuItem(MsgAdmin.getInstance().getMsg("configimport.datasources.deselectAllDrivers"));
		deselect.setName("deselect");
		deselect.addActionListener(this);
		driver.add(deselect);
		
		JMenuItem selectFirst = new JMenuItem(MsgAdmin.getInstance().getMsg("configimport.datasources.selectFirstDrivers"));
		selectFirst.setName("selectfirst");
		selectFirst.addActionListener(this);
		driver.add(selectFirst);
		
		JMenuItem useFirstLoadable = new JMenuItem(MsgAdmin.getInstance().getMsg("configimport.datasources.selectLoadableDrivers"));
		useFirstLoadable.setName("selectloadable");
		useFirstLoadable.addActionListener(this);
		driver.add(useFirstLoadable);
		
		popup.add(driver);
		// --- scope ---
		JMenu scope = new JMenu(MsgAdmin.getInstance().getMsg("configimport.datasources.scope"));
		
		JComboBox scopeBox = new JComboBox();
		
		// Only writable scopes are offered. Scope 1 is labelled as system and scope 2 as user with
		// the login name, and each gets both a combo entry and a popup item.
		if(DataSourceConfigurationManager.isWriteable(1)) {
		    scopeBox.addItem(new ScopeOption(MsgAdmin.getInstance().getMsg("config_select.system"), 1));
    		JMenuItem scopeSystem = new JMenuItem(MsgAdmin.getInstance().getMsg("config_select.system"));
    		scopeSystem.setName("scope_system");
    		scopeSystem.addActionListener(this);
    		scope.add(scopeSystem);
		}
		
		if(DataSourceConfigurationManager.isWriteable(2)) {
		    scopeBox.addItem(new ScopeOption(MsgAdmin.getInstance().getMsg("config_select.user") + " ("+System.getProperty("user.name") + ")", 2));
    		JMenuItem scopeUser = new JMenuItem(MsgAdmin.getInstance().getMsg("config_select.user") + " ("+System.getProperty("user.name") + ")");
    		scopeUser.setName("scope_user");
    		scopeUser.addActionListener(this);
    		scope.add(scopeUser);
		}
		
		popup.add(scope);
		
		
		// add scope combo
		TableColumn scopeColumn = table.getColumnModel().getColumn(2);
		scopeColumn.setIdentifier("scope");
		// The scope editor copies the combo's entries now, so it offers exactly the scopes found
		// writable at this point.
		scopeColumn.setCellEditor(new ScopeCellEditor(scopeBox));
		scopeColumn.setCellRenderer(new ComboCellRenderer());
		
		TableColumn driverColumn = table.getColumnModel().getColumn(1);
		// These identifiers are what ComboCellRenderer checks to decide how to fill itself for a
		// cell.
		driverColumn.setIdentifier("driver");
		driverColumn.setCellEditor(new DriverCellEditor());
		driverColumn.setCellRenderer(new ComboCellRenderer());
		
		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tableScroll.setPreferredSize(new Dimension(200, 400));
		tableScroll.setMinimumSize(new Dimension(200, 300));
		
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.add(tableScroll);
		splitPane.setOneTouchExpandable(true);
		splitPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		detailScroll = new JScrollPane();
		detailScroll.setPreferredSize(new Dimension(200, 140));
		
		// Starts with the hint panel, since no row is selected yet.
		showDriverDetails((DriverInfo)null);
		
		splitPane.add(detailScroll);
		content.add(splitPane, BorderLayout.CENTER);
		
		dataSourceDialog.pack();
		dataSourceDialog.setLocationRelativeTo(owner);
		// Blocks the worker thread until OK or Cancel disposes the dialog.
		dataSourceDialog.setVisible(true);
	}
	
	/**
	 * A new panel is built for every selection change rather than updating the old one; null shows
	 * the hint panel.
	 */
	private void showDriverDetails(DriverInfo driver) {
		detailPanel = new PropertiesPanel(driver);
		detailScroll.setViewportView(detailPanel);
		splitPane.validate();
	}
	
	/**
	 * Updates the detail pane from the table's selected row; with no selection (row -1) it shows
	 * the hint.
	 */
	public class SelectionHandler implements ListSelectionListener {
		private JTable table;
		
		SelectionHandler(JTable table) {
			this.table = table;
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Waits until the selection has settled, so the detail panel is rebuilt once per
			// change rather than once for every intermediate event.
			if(!e.getValueIsAdjusting()) {
				int row = table.getSelectedRow();
				if(row >= 0) {
					DriverInfo driver = tableModel.getDriver(row);
					showDriverDetails(driver);
				} else {
					showDriverDetails((DriverInfo)null);
				}
			}
		}
	}
	
	/**
	 * One configuration key ending in .dll, with the drivers named in its value. toString returns
	 * that key, so it can be shown in Swing components directly.
	 */
	public static class DriverLibrary {
		private String name;
		private ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();
		
		public DriverLibrary(String name) {
			this.name = name;
		}
		
		public void addDriver(DriverInfo driver) {
			drivers.add(driver);
		}
		
		public ArrayList<DriverInfo> getDrivers() {
			return drivers;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
		
	
	/**
	 * A driver name and the full configuration keys, with their values, that start with that name
	 * and a dot.
	 */
	public static class DriverInfo {
		private String name;
		private HashMap<String, String> properties = new HashMap<String, String>();
		
		public DriverInfo(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public void putProperty(String key, String value) {
			properties.put(key, value);
		}
		
		public HashMap<String, String> getProperties() {
			return properties;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Returns null both when the key is absent and when a null value was stored.
		 */
		public String getProperty(String key) {
		    if(!properties.containsKey(key)) {
		        return null;
		    }
		    
		    return properties.get(key);
		}
	}

	/**
	 * Dispatches on component names. The buttons carry the names "ok" and "cancel", and the popup
	 * items carry the names set in showDataSourceDialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() instanceof JButton) {
			JButton button = (JButton) e.getSource();
			// Cancel only closes the dialog and creates no data sources; the worker thread then
			// resumes and flushes the configuration.
			if(button.getName().equals("cancel")) {
				dataSourceDialog.dispose();
			}
			if(button.getName().equals("ok")) {
				String[] existing = getSelectedDataSourceNames();
				boolean proceed = true;
				// If any chosen data source already exists, its name is listed in an HTML confirm
				// dialog, and the import goes ahead only on YES.
				if(existing.length > 0) {
					// show warning to user
					proceed = false;
					StringBuffer msg = new StringBuffer("<html>");
					msg.append(MsgAdmin.getInstance().getMsg("configimport.datasources.dsExists.msg"));
					msg.append("<br><br>");
					for(String name : existing) {
						msg.append(name);
						msg.append("<br>");
					}
					int answer = JOptionPane.showConfirmDialog(dataSourceDialog, msg, MsgAdmin.getInstance().getMsg("configimport.datasources.dsExists.title"), JOptionPane.YES_NO_OPTION);
					if(answer == JOptionPane.YES_OPTION) {
						proceed = true;
					}
				}
				// The dialog is disposed before the data sources are created, so the creation work
				// runs after the table is gone.
				if(proceed) {
					dataSourceDialog.dispose();
					createDataSources();
				}
			}
		}
		
		if(e.getSource() instanceof JMenuItem) {
			JMenuItem item = (JMenuItem) e.getSource();
			// The numbers 0, 1 and 2 select a bulk driver-choice mode in the table model, and the
			// scope items pass the scope number for every row.
			if(item.getName().equals("deselect")) {
				tableModel.selectDrivers(0);
			}
			if(item.getName().equals("selectfirst")) {
				tableModel.selectDrivers(1);
			}
			if(item.getName().equals("selectloadable")) {
				tableModel.selectDrivers(2);
			}
			
			if(item.getName().equals("scope_system")) {
				tableModel.applyScope(1);
			}
			if(item.getName().equals("scope_user")) {
				tableModel.applyScope(2);
			}
			if(item.getName().equals("scope_temp")) {
				tableModel.applyScope(4);
			}
		}
	}
	
	/**
	 * Returns the names of rows that would overwrite something: the driver is not the
	 * do-not-import entry and a data source with that name already exists in the row's scope. It
	 * returns an empty array when there are none.
	 */
	private String[] getSelectedDataSourceNames() {
		ArrayList<String> list = new ArrayList<String>();
		
		for(int i = 0; i < tableModel.getRowCount(); i++) {
			// get data of the current row
			String name = null;
			String driver = null;
			Integer scope = null;
			
			for(int j = 0; j < tableModel.getColumnCount(); j++) {
				Object value = tableModel.getValueAt(i, j);
				// Columns are matched by index, so this depends on the name, driver and scope
				// column order set up in showDataSourceDialog.
				switch(j) {
					case 0:
						name = value.toString();
						break;
					case 1:
						driver = value.toString();
						break;
					case 2:
						scope = (Integer) value;
						break;
				}
			}
			
			// check the selected driver value and if the data source exists
			if(name != null && driver != null && scope != null) {
				// The do-not-import choice is recognised by comparing with its localized display
				// text, which must match the first entry DriverCellEditor adds.
				if(!driver.equals(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.doNotImport"))
				                && DataSourceConfigurationManager.getDataSourceConfiguration(name, scope.intValue()) != null) {
					// name exists, collect it
					list.add(name);
				}
			}
		}
		
		// convert to array
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Replaces any earlier model with one built from the current libraries list, so it should run
	 * after checkForDLLs has filled that list.
	 */
	public ImportTableModel initTableModel() {
		tableModel = new ImportTableModel(scope, libraries, isImport);
		return tableModel;
	}
	
	/**
	 * For each row with a real driver choice, any data source of that name in the row's scope is
	 * removed and a new one is created. The driver's prefixed keys are mapped to data-source
	 * property names, and the result is saved.
	 */
	public void createDataSources() {
		for(int i = 0; i < tableModel.getRowCount(); i++) {
			// get data of the current row
			String name = null;
			DriverLibrary lib = null;
			String driverName = null;
			DriverInfo driver = null;
			Integer scope = null;
			
			for(int j = 0; j < tableModel.getColumnCount(); j++) {
				Object value = tableModel.getValueAt(i, j);
				switch(j) {
					case 0:
						name = value.toString();
						lib = tableModel.getLibrary(i);
						break;
					case 1:
						driverName = value.toString();
						driver = tableModel.getDriver(i);
						break;
					case 2:
						scope = (Integer) value;
						break;
				}
			}
			
			// check all values and whether the driver is to be imported
			if(name != null && lib != null && driverName != null && driver != null && scope != null) {
				if(!driverName.equals(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.doNotImport"))) {
					// An existing data source is replaced, not merged, so none of its old
					// properties survive.
					if(DataSourceConfigurationManager.getDataSourceConfiguration(name, scope.intValue()) != null) {
						DataSourceConfigurationManager.removeDatasourceConfiguration(name, scope.intValue());
					}
				
					DataSourceConfiguration dsConfig = DataSourceConfigurationManager.createDataSourceConfiguration(name, scope.intValue());
					
					// parse driver info and add to data source config
					HashMap props = driver.getProperties();
					
					Iterator iter = props.keySet().iterator();
					while(iter.hasNext()) {
						String key = iter.next().toString();
						String value = (String) props.get(key);
						// The suffix after the driver name chooses the target property; for
						// example, with driver "drvA" the key "drvA.url" becomes "url" and
						// "drvA.driver" becomes "driverClassName". Keys with any other suffix are
						// dropped.
						if(key.equals(driverName + ".driver")) {
							dsConfig.addProperty("driverClassName", value);
						} else if(key.equals(driverName + ".driverLibrary")) {
							dsConfig.addProperty("driverLibrary", value);
						} else if(key.equals(driverName + ".url")) {
							dsConfig.addProperty("url", value);
						} else if(key.equals(driverName + ".class")) {
							// A class value equal to com.inet.report.DatabaseOdbc, ignoring
							// surrounding whitespace, is not copied as the database class.
							if(!value.trim().equals("com.inet.report.DatabaseOdbc")) {
								dsConfig.addProperty("databaseClassName", value);
							}
						} else if(key.equals(driverName + ".alias")) {
							dsConfig.addProperty("aliasToken", value);
						} else if(key.equals(driverName + ".supportsSQL92syntax")) {
							dsConfig.addProperty("supportsSQL92", value);
						} else if(key.equals(driverName + ".supportsParenthesiseInJoin")) {
							dsConfig.addProperty("supportsParenthesesForJoin", value);
						} else if(key.equals(driverName + ".supportsWhere")) {
							dsConfig.addProperty("supportsWhere", value);
						} else if(key.equals(driverName + ".supportsOrderBy")) {
							dsConfig.addProperty("supportsOrderBy", value);
						} else if(key.equals(driverName + ".quoteLowerCase")) {
							dsConfig.addProperty("quotesLowerCase", value);
						} else if(key.equals(driverName + ".identifierQuoteString")) {
							dsConfig.addProperty("identifierQuoteString", value);
						} else if(key.equals(driverName + ".escapeEverything")) {
							dsConfig.addProperty("escapeEverything", value);
						} else if(key.equals(driverName + ".user")) {
						    dsConfig.addProperty("user", value);
						} else if(key.equals(driverName + ".password")) {
						    dsConfig.addProperty("password", value);
						} else if(key.equals(driverName + ".properties")) {
						    // process additional connect properties
						    String replaced = value.replaceAll("&", "\n");
						    // The value uses & between entries, so each entry is put on its own
						    // line before Properties.load; for example "a=1&b=2" gives a=1 and
						    // b=2. A load error is printed, and whatever was loaded is still
						    // added.
						    ByteArrayInputStream in = new ByteArrayInputStream(replaced.getBytes());
						    Properties connectProps = new Properties();
						    try {
						        connectProps.load(in);
						    } catch(IOException e) {
						        BaseUtils.printStackTrace(e);
						    }
						    dsConfig.addProperties(connectProps);
						}
					}
					
					// now save the data source config
					DataSourceConfigurationManager.saveDataSourceConfiguration(dsConfig, scope.intValue());
				}
			}
		}
	}
	
	/**
	 * A single combo box is reused to paint every scope and driver cell. It is refilled with just
	 * the cell's value on each call, so it shows that value and not the full list.
	 */
	private static class ComboCellRenderer extends JComboBox implements TableCellRenderer {

		public ComboCellRenderer() {
			super();
			setUI(new BasicComboBoxUI());
			setOpaque(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus, int row, int column) {
			
			
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			
			// remove old entries
			removeAllItems();
			
			// add entries according to the components type
			if(table.getColumnModel().getColumn(column).getIdentifier().equals("scope")) {
				// The scope Integer is turned into its display label, so the cell shows the scope
				// name and not the number.
				addItem(ScopeOption.displayForScope((Integer) value));
			}
			if(table.getColumnModel().getColumn(column).getIdentifier().equals("driver")) {
				addItem(value.toString());
			}
			
			// all done
			return this;
		}
		  
	}
	
	/**
	 * Builds a fresh combo for each edit, with the do-not-import text first and then the drivers
	 * of that row's library. The combo is an inner class, so it reads tableModel and mode from the
	 * outer instance.
	 */
	private class DriverCellEditor extends AbstractCellEditor implements ItemListener, TableCellEditor {
		private JComboBox combo;
		
		public DriverCellEditor() {
			// nothing to do here
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			
			combo = new JComboBox();
			combo.addItemListener(this);
			// get the correct library from the table model, correct for even user sorting
			TableSorter sorter = (TableSorter)table.getModel();
			// The view row is converted to a model row, so the right library is used even after
			// the user has sorted the table.
			int correctRow = sorter.modelIndex(row);
			
			ArrayList list = tableModel.getLibrary(correctRow).getDrivers();
			
			// add the values according to the scope
			combo.addItem(MsgAdmin.getInstance().getMsg("config"+mode+".datasources.doNotImport"));
			// Driver names are added as strings, so the cell value is the driver name, which
			// createDataSources later uses as the key prefix.
			for(int i = 0; i < list.size(); i++) {
				combo.addItem(list.get(i).toString());
			}
			
			// set the currently selected value
			combo.setSelectedItem(value);
			
			if (isSelected) {
				combo.setForeground(table.getSelectionForeground());
				combo.setBackground(table.getSelectionBackground());
			} else {
				combo.setForeground(table.getForeground());
				combo.setBackground(table.getBackground());
			}
			
			// return the editor component
			return combo;
		}

		@Override
		public Object getCellEditorValue() {
			return combo.getSelectedItem();
		}

		/**
		 * Any item change ends editing at once, so a choice is committed without an extra click.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			// stop editing
			fireEditingStopped();
		}
		
	}
	
	/**
	 * Offers only the scope options copied when the editor was created; the cell value is an
	 * Integer scope, and the edited value is the ScopeOption selected.
	 */
	private static class ScopeCellEditor extends AbstractCellEditor implements ItemListener, TableCellEditor  {
		private JComboBox combo;
		private ScopeOption[] values;
		
		public ScopeCellEditor(JComboBox b) {
			values = new ScopeOption[b.getItemCount()];
			for(int i = 0; i < b.getItemCount(); i++) {
				values[i] = (ScopeOption) b.getItemAt(i);
			}
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			combo = new JComboBox(values);
			combo.addItemListener(this);
			// Maps the stored Integer to its option, so the combo opens on the current scope.
			combo.setSelectedItem(ScopeOption.forScope((Integer)value));

			return combo;
		}

		@Override
		public Object getCellEditorValue() {
			return combo.getSelectedItem();
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// stop editing
			fireEditingStopped();
		}
		
	}
	
	/**
	 * A popup-trigger click opens the shared popup menu and is not passed on, so the table's
	 * normal mouse handling such as selection does not see it.
	 */
	private class PopupSortedTable extends JSortedTable {
		public PopupSortedTable(TableModel model) {
			super(model);
		}
		
		@Override
		protected void processMouseEvent(MouseEvent me) {
			if(me.isPopupTrigger()) {
				popup.show((JComponent)me.getSource(), me.getX(), me.getY());
			} else {
				super.processMouseEvent(me);
			}
		}
	}
	
	/**
	 * Lays out the driver as a title spanning two columns, followed by one key and value row per
	 * property. Without a driver it shows a disabled hint in column 1. A filler panel with
	 * vertical weight 1.0 comes last and takes the spare height, so the rows stay at the top.
	 */
	private static class PropertiesPanel extends JPanel {
		public PropertiesPanel(DriverInfo driver) {
			super(new GridBagLayout());
			setBorder(new EmptyBorder(10, 10, 10, 10));
			
			int row = 0;
			int col = 0;
			
			// add a title if driver is selected
			if(driver != null) {
				InetTitleLine title = new InetTitleLine(driver.getName());
				add(title, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				row++;
			}
			
			// if no driver is selected, show a hint
			if(driver == null) {
				JLabel hint = new JLabel(MsgAdmin.getInstance().getMsg("configimport.datasources.selectDriverForProperties"));
				hint.setEnabled(false);
				add(hint, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				row++;
			} else {				
				HashMap props = driver.getProperties();
				
				// start adding property keys and values as labels
				Iterator iter = props.keySet().iterator();
				// HashMap iteration order is unspecified, so the property rows are not in any
				// fixed order.
				while (iter.hasNext()) {
					String key = iter.next().toString();
					JLabel name = new JLabel(key+":");
					add(name, new GridBagConstraints(col, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
					JLabel value = new JLabel((String)props.get(key));
					add(value, new GridBagConstraints(col+1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
					row++;
				}
			}
			// add empty panel for good layout
			add(new JPanel(), new GridBagConstraints(col+1, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
	}
}
