/*
 * Builds a Swing panel that lists configurations in one tab per scope (system, user and, when both
 * temporary use and management mode are on, temporary) and carries out what its buttons ask
 * through the shared ConfigurationManager: create, edit, delete, duplicate, import, export,
 * activate, or pick one and close. Construction can call init, which fetches the manager and
 * builds the layout only once. The layout wires each button's name to actionPerformed, which
 * dispatches on that name. Before acting, actionPerformed copies the visible tab's panel, table,
 * model and selected name into fields that the delete and duplicate runnables read later. The tab
 * index and config name are kept in Main's config-select state, so updateAllTableModels can bring
 * back the same tab and row after every reload.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.lib.swing.TableSorter;
import com.inet.lib.swing.control.InitializableControlPanel;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Messages;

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
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * Dialog-Panel for selecting or managing configurations.
 */
public class ConfigurationSelectDialog extends InitializableControlPanel implements ActionListener {

    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Button bound to Enter on the owner's root pane: exit in management mode, ok in selection
     * mode, and null when main is null because no button panel is built then.
     */
    private JButton defaultButton;
    /**
     * Set only by the Main constructor; when null, buildLayout adds no header and no buttons.
     */
    private final Main main;
    private final Window owner;
    private JTabbedPane tabbedPane;
    /**
     * Fetched in init, so it is null until init has run; actionPerformed and the reload runnable
     * both call it.
     */
    private transient ConfigurationManager configurationManager;
    /**
     * One model per tab, in the order the tabs are added; updateAllTableModels reloads every
     * entry, not just the visible tab.
     */
    private ArrayList<ConfigTableModel> tableModels = new ArrayList<ConfigTableModel>();
    private final boolean managementMode;
    private final boolean tempAllowed;

    /**
     * Result for getSelectedConfiguration: set by ok, cleared by cancel, and set to the manager's
     * current configuration when a reload with selectCurrent finds no stored name.
     */
    private Configuration selectedConfiguration;

    /**
     * These three hold the tab that was visible when the last event arrived; the delete and
     * duplicate runnables read them rather than locals.
     */
    private JSortedTable currentTable;
    private ConfigTableModel currentModel;
    private ConfigSelectPanel currentPanel;
    /**
     * Values taken from the duplicate dialog and kept in fields so the copy runnable can reach
     * them.
     */
    private String copyName;
    private String copyDescription;
    private int copyScope;
    /**
     * Name at the first selected row, or the empty string when no row is selected; reset on every
     * event.
     */
    private String selectedName;
    /**
     * Kept as a field because the delete runnable sets its maximum and advances its value.
     */
    private TaskProgressDialog progressDialog;
    private ConfigSelectPanel systemPanel;
    private ConfigSelectPanel userPanel;
    /**
     * Stays null unless both tempAllowed and managementMode are set, which updateAllTableModels
     * checks before switching to it.
     */
    private ConfigSelectPanel temporaryPanel;
    private String description;

    /**
     * Create new Instance.
     * @param main Main-dialog.
     * @param iManagementMode management mode.
     * @param tempAllowed if <code>true</code>, the 'Temporary' tab will be also shown.
     * @param initialize if <code>true</code> the {@link #init()} method will be called.
     */
    public ConfigurationSelectDialog(Main main, boolean iManagementMode, boolean tempAllowed, boolean initialize) {
        // The description joins the subtitle and warning texts into one string for getDescription.
        super(Messages.getMsg("config_select.title"));
        description = Messages.getMsg("config_select.subtitle") + Messages.getMsg("config_select.warning");
        this.main = main;
        // The Main window is also the owner, so message boxes, cursors and closing all act on it.
        this.owner = main;
        this.managementMode = iManagementMode;
        this.tempAllowed = tempAllowed;
        // With initialize false the caller has to call init before use; until then no layout, tabs
        // or manager exist.
        if (initialize) {
            init();
        }
    }

    /**
     * Create new Instance.
     * @param owner Parent-window.
     * @param iManagementMode Management Mode.
     * @param tempAllowed if <code>true</code> also the 'temporary' tab must be shown.
     * @param initialize if <code>true</code> the {@link #init()} method will be called.
     */
    public ConfigurationSelectDialog(Window owner, boolean iManagementMode, boolean tempAllowed, boolean initialize) {
        super(Messages.getMsg("config_select.title"));
        description = Messages.getMsg("config_select.subtitle")
                + Messages.getMsg("config_select.warning");
        // Without main, buildLayout adds only the tabbed pane, with no header and no button panel.
        this.main = null;
        this.owner = owner;
        this.managementMode = iManagementMode;
        this.tempAllowed = tempAllowed;
        if (initialize) {
            init();
        }
    }

    /**
     * Create and initialize gui.
     */
    @Override
    public synchronized void init() {
        // The isInit/setInit guard makes repeated calls do nothing, and synchronized stops two
        // threads from both passing the check.
        if (isInit()) {
            return;
        }
        setInit();
        // Must precede buildLayout, whose final reload asks this manager for the current
        // configuration.
        configurationManager = ConfigurationManager.getInstance();
        buildLayout();

    }

    /**
     * Adds header and buttons only when main is set, then the scope tabs, the Enter default
     * button, a reload that selects the current configuration, and in management mode a warning
     * when neither scope 1 nor scope 2 is writable.
     */
    private void buildLayout() {
        setLayout(new BorderLayout());
        if (main != null) {
            if (managementMode) {
                // Management mode
                add(LaF.createNorthPanel(
                        Messages.getMsg("config_select.title"),
                        Messages.getMsg("config_select.subtitle"),
                        Main.getIcon("Config_32.png")), BorderLayout.NORTH);

                JPanel southPanel = new JPanel();
                southPanel.setBorder(LaF.getBorder(1));
                southPanel.setLayout(new BorderLayout());

                //  Button panel at bottom
                JPanel buttonPanel = new JPanel();
                // Buttons are added right-aligned, so exit appears before help.
                buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));

                // Exit becomes the Enter button in management mode.
                defaultButton = createButton(Messages.getMsg("global.exit"), "exit");
                buttonPanel.add(defaultButton);
                buttonPanel.add(createButton(Messages.getMsg("global.help"), "help"));

                JPanel westPanel = new JPanel();
                westPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
                westPanel.add(createButton(Messages.getMsg("global.datasourcemanager"), "datasource"));

                southPanel.add(westPanel, BorderLayout.WEST);
                southPanel.add(buttonPanel, BorderLayout.EAST);
                add(southPanel, BorderLayout.SOUTH);

                // Add help action
                KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets F1 open the same help topic as the help
                // button from any focused child.
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(f1, "f1");
                getActionMap().put("f1", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        HelpUtils.showHelp(owner, "ConfigurationManagerGui");
                    }
                });
            } else {
                // Selection mode
                add(LaF.createNorthPanel(
                        Messages.getMsg("config_select_only.title"),
                        Messages.getMsg("config_select_only.subtitle"),
                        null), BorderLayout.NORTH);

                //  Button panel at bottom
                JPanel buttonPanel = new JPanel();
                buttonPanel.setBorder(LaF.getBorder(1));
                buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
                // OK becomes the Enter button in selection mode.
                defaultButton = createButton(Messages.getMsg("global.ok"), "ok");
                buttonPanel.add(defaultButton);
                buttonPanel.add(createButton(Messages.getMsg("global.cancel"), "cancel"));
                add(buttonPanel, BorderLayout.SOUTH);
            }
        }

        // Tabbed pane
        tabbedPane = new JTabbedPane();
        // The empty border gives the tab area a 10-pixel margin on every side.
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // System tab
        systemPanel = new ConfigSelectPanel(
                this,
                1,
                managementMode,
                tempAllowed);
        // Scope 1 given to this panel is also the value updateAllTableModels maps back to this
        // tab.
        tabbedPane.add(Messages.getMsg("config_select.system"), systemPanel);
        // Registering each panel's model lets one reload refresh tabs that are not visible.
        tableModels.add(systemPanel.getTableModel2());
        // select name if necessary
        systemPanel.selectByName(Main.getConfigselectstate().getConfigName());

        // User tab
        userPanel = new ConfigSelectPanel(
                this,
                2,
                managementMode,
                tempAllowed);
        // The user tab's title carries the OS account name from the user.name property.
        tabbedPane.add(Messages.getMsg("config_select.user") + " (" + System.getProperty("user.name") + ")", userPanel);
        tableModels.add(userPanel.getTableModel2());
        // select name if necessary
        userPanel.selectByName(Main.getConfigselectstate().getConfigName());

        // Temporary tab
        temporaryPanel = null;
        // The temporary tab needs both flags; tempAllowed alone in selection mode adds no tab.
        if (tempAllowed && managementMode) {
            temporaryPanel = new ConfigSelectPanel(
                    this,
                    4,
                    managementMode,
                    tempAllowed);
            tabbedPane.add(Messages.getMsg("config_select.temp"), temporaryPanel);
            tableModels.add(temporaryPanel.getTableModel2());
            // select name if necessary
            temporaryPanel.selectByName(Main.getConfigselectstate().getConfigName());
        }

        // The tabs fill the center, between the optional header and button panels.
        add(tabbedPane, BorderLayout.CENTER);

        /*
         * Set default button for enter.
         */
        if (owner instanceof JFrame) {
            ((JFrame) owner).getRootPane().setDefaultButton(defaultButton);
        } else if (owner instanceof JDialog) {
            ((JDialog) owner).getRootPane().setDefaultButton(defaultButton);
        }

        // Update table models
        updateAllTableModels(true);

        // Show error if user has no writing rights
        if (managementMode) {
            // The error shows only when scope 1 and scope 2 are both not writable; one writable
            // scope is enough to skip it.
            if (!ConfigurationManager.isWriteable(1)
                    && !ConfigurationManager.isWriteable(2)) {
                // Show error message
                JOptionPane.showMessageDialog(
                            owner,
                            Messages.getMsg("config_select.error.noWritingRights.msg"),
                            Messages.getMsg("config_select.error.noWritingRights.title"),
                            JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Create a new button.
     * @param label name.
     * @param name action-name.
     * @return generated {@link JButton}.
     */
    protected JButton createButton(String label, String name) {
        // The name, not the localized label, is the key that actionPerformed compares, so
        // translations do not change dispatch.
        JButton button = new JButton(label);
        button.setName(name);
        button.addActionListener(this);
        return button;
    }

    /**
     * Test if configuration name is unique.
     * @param name configuration-name.
     * @param scope scope.
     * @return <code>true</code> if configuration name is unique
     */
    public static boolean configurationNameIsUnique(String name, int scope) {
        // Unique means the manager finds nothing for this exact scope and name; the same name in
        // another scope still counts as unique.
        if (ConfigurationManager.getInstance().get(scope, name) != null) {
            return false;
        }
        return true;
    }

    /**
     * Handles every event routed to this listener: it first refreshes the snapshot of the visible
     * tab, then acts by the source button's name; sources that are not buttons only refresh that
     * snapshot and the button states.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Saving the tab index on each event lets the next reload with selectCurrent return to
        // this tab.
        Main.getConfigselectstate().setTabIndex(tabbedPane.getSelectedIndex());
        currentPanel = (ConfigSelectPanel)tabbedPane.getSelectedComponent();
        currentTable = currentPanel.getTable();
        // The table's model is a TableSorter wrapping the ConfigTableModel, so it is unwrapped to
        // map rows to names.
        currentModel = (ConfigTableModel) ((TableSorter) currentTable.getModel())
                .getTableModel();
        // Cleared first so a stale name from an earlier event is never used when nothing is
        // selected.
        selectedName = "";
        if (currentTable.getSelectedRowCount() > 0) {
            // getSelectedRow yields only the first selected row; multi-row selection is used only
            // by delete.
            selectedName = currentModel.getConfigNameAt(currentTable.getSelectedRow());
            Main.getConfigselectstate().setConfigName(selectedName);
        }
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton) e.getSource();
            // Names are compared one after another rather than in an else chain, so for each
            // button only the branch with its name acts.
            if (button.getName().equals("exit")) {
                /*
                 * Exit the application only if opened from the main window without the temporary tab,
                 * otherwise just close the dialog.
                 */
                if ((this.main != null) && (!tempAllowed)) {
                    // Ends the whole JVM, not just this window, when opened from Main without the
                    // temporary tab.
                    System.exit(0);
                } else {
                    // Exit selected
                    Main.getConfigselectstate().setTabIndex(-1);
                    // Tab index -1 makes the next reload with selectCurrent choose the tab from
                    // the current configuration's scope.
                    owner.setVisible(false);
                    owner.dispose();
                }
            }
            if (button.getName().equals("datasource")) {
                // Show data source manager
                DataSourceConfigurationManager.openDataSourceManagerDialog((JFrame) owner, null);
            }
            if (button.getName().equals("help")) {
                // Show help
                HelpUtils.showHelp(owner, "ConfigurationManagerGui");
            }
            // The new configuration dialog starts on the current tab's scope; the scope it returns
            // may be a different one.
            if (button.getName().equals("new")) {
                /*
                 * Add new configuration.
                 */
                NewConfigurationDialog dialog;
                // The parent follows the owner's type; a Window that is neither a JFrame nor a
                // JDialog gives a null parent.
                if (owner instanceof JFrame) {
                    dialog = new NewConfigurationDialog((JFrame) owner, currentPanel.getScope(), null, tempAllowed);
                } else {
                    if (owner instanceof JDialog) {
                        dialog = new NewConfigurationDialog((JDialog) owner, currentPanel.getScope(), null,
                                tempAllowed);
                    } else {
                        dialog = new NewConfigurationDialog((JDialog) null, currentPanel.getScope(), null,
                                tempAllowed);
                    }
                }
                // Only result 1 goes on to create the configuration; any other result just
                // disposes the dialog.
                if (dialog.getResult() == 1) {
                    String name = dialog.getConfigurationName();
                    String description = dialog.getConfigurationDescription();
                    int scope = dialog.getConfigurationScope();
                    dialog.dispose();
                    // The configuration is created in the scope the dialog returned, which can
                    // differ from the visible tab.
                    Configuration config = configurationManager.create(scope, name);
                    config.setDescription(description);
                    // Select new name
                    Main.getConfigselectstate().setConfigName(name);
                    if (managementMode) {
                        // New configurations open with test set to true; edit opens with false.
                        openConfigurationDialog(config, true);
                    }
                } else {
                    dialog.dispose();
                }
            }
            if (button.getName().equals("edit")) {
                /*
                 * Open edit dialog!
                 */
                Configuration config = configurationManager.get(
                        currentPanel.getScope(),
                        selectedName);
                // Outside management mode the edit button has no effect.
                if (managementMode) {
                    openConfigurationDialog(config, false);
                }
            }
            if (button.getName().equals("delete")) {
                /*
                 * Delete selected entries!
                 */
                int result = JOptionPane.showConfirmDialog(
                        owner,
                        Messages.getMsg("config_select.confirm.question"),
                        Messages.getMsg("config_select.confirm.title"),
                        JOptionPane.YES_NO_OPTION);
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                if (result == JOptionPane.YES_OPTION) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // The maximum equals the number of selected rows, and the value moves
                            // on after each row whether or not its delete succeeded, so it reaches
                            // the maximum once the loop ends.
                            progressDialog.setMaximum(currentTable.getSelectedRowCount());
                            // Selected rows are read when the runnable runs, not when the button
                            // was pressed.
                            int[] selRows = currentTable.getSelectedRows();
                            for (int row : selRows) {
                                try {
                                    // A failure for one row is logged and the loop goes on with
                                    // the next row.
                                    configurationManager.delete(
                                            currentPanel.getScope(),
                                            currentModel.getConfigNameAt(row));
                                } catch (SecurityException e) {
                                    BaseUtils.printStackTrace(e);
                                } catch (IllegalArgumentException e) {
                                    BaseUtils.printStackTrace(e);
                                } catch (IllegalStateException e) {
                                    BaseUtils.printStackTrace(e);
                                }
                                progressDialog.setValue(progressDialog.getValue() + 1);
                            }
                            try {
                                // Waits one second before reloading; an interrupt only cuts the
                                // wait short.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // not really an error
                            }
                            // Reload without selectCurrent, so the stored tab and name are not
                            // replaced by the current configuration.
                            updateAllTableModels(false);
                        }
                    };
                    // The field is assigned before start because the runnable reads progressDialog
                    // for its maximum and value.
                    progressDialog = new TaskProgressDialog(owner, r, 2);
                    progressDialog.start();
                }
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            // Duplicate reuses the new-configuration dialog to ask for target name, description
            // and scope.
            if (button.getName().equals("duplicate")) {
                /*
                 * Copy selected configuration.
                 */
                NewConfigurationDialog dialog;
                if (owner instanceof JFrame) {
                    dialog = new NewConfigurationDialog((JFrame) owner, currentPanel.getScope(), null, tempAllowed);
                } else {
                    if (owner instanceof JDialog) {
                        dialog = new NewConfigurationDialog((JDialog) owner, currentPanel.getScope(), null,
                                tempAllowed);
                    } else {
                        dialog = new NewConfigurationDialog((JDialog) null, currentPanel.getScope(), null,
                                tempAllowed);
                    }
                }
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                if (dialog.getResult() == 1) {
                    // Stored in fields because the anonymous runnable below reads them.
                    copyName = dialog.getConfigurationName();
                    copyDescription = dialog.getConfigurationDescription();
                    copyScope = dialog.getConfigurationScope();

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Copies the row selected on the visible tab into the scope and
                                // name chosen in the dialog.
                                configurationManager.copy(
                                        currentPanel.getScope(),
                                        selectedName,
                                        copyScope,
                                        copyName);
                                // With an empty description the copy is left as is; otherwise its
                                // description is replaced and written back with put.
                                if (!copyDescription.equals("")) {
                                    Configuration config = configurationManager.get(copyScope, copyName);
                                    config.setDescription(copyDescription);
                                    configurationManager.put(copyScope, copyName, config);
                                }
                                // Select new name
                                Main.getConfigselectstate().setConfigName(copyName);
                            } catch (IllegalArgumentException e) {
                                // An IllegalArgumentException from copy or put is reported as an
                                // existing name, and the reload after the catch still runs.
                                JOptionPane.showMessageDialog(
                                        owner,
                                        Messages.getMsg("config_select.error.nameExists.msg"),
                                        Messages.getMsg("config_select.error.nameExists.title"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                            updateAllTableModels(false);
                        }
                    };
                    // The task is started before the dialog is disposed; the values it needs were
                    // already copied into fields.
                    TaskProgressDialog taskProgress = new TaskProgressDialog(owner, r, 1);
                    taskProgress.start();
                    dialog.dispose();
                } else {
                    dialog.dispose();
                }
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            if (button.getName().equals("import")) {
                // The import dialog's constructor does the work and gets this panel; the reload
                // afterwards shows any imported entry.
                new ImportConfigurationDialog(
                        owner,
                        currentPanel.getScope(),
                        null,
                        this);
                updateAllTableModels(false);
            }
            if (button.getName().equals("export")) {
                // Save dialog that allows files or directories, one selection at a time.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle(Messages.getMsg("filechooser.title.export"));
                fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                fileChooser.setMultiSelectionEnabled(false);
                fileChooser.setAcceptAllFileFilterUsed(true);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "Properties (*.properties)";
                    }

                    @Override
                    public boolean accept(File f) {
                        // Lists directories and .properties files; the accept-all filter stays
                        // available too.
                        return f.isDirectory() || f.getName().endsWith(".properties");
                    }
                };
                fileChooser.setFileFilter(fileFilter);
                int result = fileChooser.showDialog(
                                owner,
                                Messages.getMsg("filechooser.button.export"));
                // Only approval acts; cancel or an error leaves the switch without doing anything.
                switch (result) {
                case JFileChooser.APPROVE_OPTION:
                    FileOutputStream fos = null;
                    try {
                        File file = fileChooser.getSelectedFile();
                        if (file != null) {
                            // check ending
                            if (file.getName().indexOf(".") == -1) {
                                file = new File(file.getAbsolutePath() + ".properties");
                            }
                            // Check if file exists
                            boolean writeFile = true;
                            // An existing file is overwritten only after a yes; any other answer
                            // writes nothing.
                            if (file.exists()) {
                                if (JOptionPane.showConfirmDialog(
                                        owner,
                                        Messages.getMsg("filechooser.fileExistsOverwrite.question"),
                                        Messages.getMsg("filechooser.fileExistsOverwrite.title"),
                                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                    writeFile = false;
                                }
                            }
                            if (writeFile) {
                                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                // Opening the stream creates the file or truncates an existing one
                                // before the export writes to it.
                                fos = new FileOutputStream(file);
                                // Exports the configuration named by the first selected row of the
                                // visible tab.
                                configurationManager.exportToStream(currentPanel.getScope(), selectedName, fos);
                            }
                        }
                    } catch (SecurityException e1) {
                        // Security, missing-file and I/O failures all show the same export error
                        // message.
                        JOptionPane.showMessageDialog(
                                owner,
                                Messages.getMsg("filechooser.errorExport.msg"),
                                Messages.getMsg("filechooser.errorExport.title"),
                                JOptionPane.ERROR_MESSAGE);
                    } catch (FileNotFoundException e1) {
                        JOptionPane.showMessageDialog(
                                owner,
                                Messages.getMsg("filechooser.errorExport.msg"),
                                Messages.getMsg("filechooser.errorExport.title"),
                                JOptionPane.ERROR_MESSAGE);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(
                                owner,
                                Messages.getMsg("filechooser.errorExport.msg"),
                                Messages.getMsg("filechooser.errorExport.title"),
                                JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // The stream is closed in finally so it is released on success and on
                        // every caught failure.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e1) {
                                // should not happen
                            }
                        }
                    }
                    // Resets the wait cursor set just before writing, whether or not a write took
                    // place.
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    break;
                }
            }
            // Activate is the head of an if-else chain whose else branch handles ok and cancel.
            if (button.getName().equals("activate")) {
                /*
                 * Activate selected configuration.
                 */
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // activate configuration
                Configuration config = configurationManager.get(
                        currentPanel.getScope(),
                        selectedName);
                if (config != null) {
                    // With no match for the scope and name, nothing is activated, but the tables
                    // are still reloaded.
                    configurationManager.setCurrent(config);
                }
                // Reload so the tables reflect the newly active configuration.
                updateAllTableModels(false);
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            } else {
                // Reached for every button except activate; only ok and cancel act here.
                if (button.getName().equals("ok")) {
                    // OK selected
                    // get scope
                    int scope = currentPanel.getScope();
                    // OK with no selected row yields a null result.
                    if (selectedName.length() > 0) {
                        selectedConfiguration = configurationManager.get(scope, selectedName);
                    } else {
                        selectedConfiguration = null;
                    }
                    // The result is set before the owner closes, so the caller can read it once
                    // the window is gone.
                    owner.setVisible(false);
                    owner.dispose();
                } else {
                    if (button.getName().equals("cancel")) {
                        // Cancel selected
                        selectedConfiguration = null;
                        owner.setVisible(false);
                        owner.dispose();
                    }
                }
            }
        }
        // Runs after every event, so button enabled states follow the new selection and data.
        currentPanel.updateButtonStates();
    }

    /**
     * Open edit dialog for configuration.
     * @param config configuration
     * @param test test flag
     */
    protected void openConfigurationDialog(Configuration config, boolean test) {
        // The ConfigContext constructor does the work; the cursor goes back to default as soon as
        // it returns.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        new ConfigContext(this, config, test);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Get the {@link Configuration} that was selected.
     * @return configuration
     */
    public Configuration getSelectedConfiguration() {
        return selectedConfiguration;
    }

    @Override
    public String getDescription() {
        // Returns the joined subtitle and warning text built in the constructor.
        return description;
    }

    @Override
    public Icon getIcon() {
        return Main.getIcon("Config_32.png");
    }

    @Override
    public String help() {
        // Help id returned by this method; the F1 key and help button use a different topic id.
        return "ConfigTool";
    }

    /**
     * Update all models with active config.
     * @param selectCurrent select current config
     */
    public void updateAllTableModels(boolean selectCurrent) {
        // The whole reload is a runnable given to TaskProgressDialog, as delete and duplicate are.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The selection is cleared first so row indices from before the reload are not
                // kept.
                ConfigSelectPanel panel = (ConfigSelectPanel) tabbedPane.getSelectedComponent();
                if (panel != null) {
                    panel.getTable().getSelectionModel().clearSelection();
                }
                // Tabs are disabled and wait cursors shown while the models reload; the end of the
                // runnable undoes each of these.
                tabbedPane.setEnabled(false);
                tabbedPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                owner.validate();
                // Loops over a clone, so changes to tableModels during a reload cannot disturb the
                // iteration.
                for (ConfigTableModel configTableModel : (ArrayList<ConfigTableModel>) tableModels.clone()) {
                    configTableModel.reload();
                }

                // Only a selectCurrent reload may switch tabs from the current configuration or
                // store its name.
                if (selectCurrent) {
                    // Select the tab and name of the current config
                    Configuration currentConfig = configurationManager.getCurrent();
                    // no selected panel index given?
                    if ((Main.getConfigselectstate().getTabIndex() == -1) && (currentConfig != null)) {
                        // The current configuration's scope picks the tab: 1 the system tab, 2 the
                        // user tab, any other the temporary tab if it exists; without one the
                        // visible tab stays.
                        switch (currentConfig.getScope()) {
                        case 1:
                            panel = systemPanel;
                            tabbedPane.setSelectedComponent(panel);
                            break;
                        case 2:
                            panel = userPanel;
                            tabbedPane.setSelectedComponent(panel);
                            break;
                        default:
                            if (temporaryPanel != null) {
                                panel = temporaryPanel;
                                tabbedPane.setSelectedComponent(panel);
                            }
                            break;
                        }
                    } else {
                        // pane index is given or exists
                        if (Main.getConfigselectstate().getTabIndex() >= 0) {
                            // A stored index of 0 or more restores that tab; with -1 and no
                            // current configuration nothing is switched.
                            tabbedPane.setSelectedIndex(Main.getConfigselectstate().getTabIndex());
                            panel = (ConfigSelectPanel) tabbedPane.getSelectedComponent();
                        }
                    }
                    // config name not given in parameters
                    if ((Main.getConfigselectstate().getConfigName().length() == 0) && (currentConfig != null)) {
                        // no exact name selected
                        Main.getConfigselectstate().setConfigName(currentConfig.getName());
                        // With no stored name, the current configuration's name is stored and it
                        // becomes the selected result until ok or cancel sets it again.
                        selectedConfiguration = currentConfig;
                    }
                }
                // Panel is null only when no tab is selected; otherwise its buttons are refreshed
                // and the stored name is selected.
                if (panel != null) {
                    panel.updateButtonStates();
                    // select the stored config name
                    panel.selectByName(Main.getConfigselectstate().getConfigName());
                }
                owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                tabbedPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                tabbedPane.setEnabled(true);
                // Validating again after the tabs are enabled lets the layout pick up the reloaded
                // tables.
                owner.validate();
            }
        };
        // Each call starts a new TaskProgressDialog for this reload.
        new TaskProgressDialog(owner, r, 0).start();
    }

    @Override
    public void commit() {
        // Delegates to the parent panel's commit with no added work.
        super.commit();
    }
}
