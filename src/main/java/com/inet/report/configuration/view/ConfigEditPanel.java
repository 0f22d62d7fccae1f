/*
 * Builds the panel of a dialog for managing configurations: three lists filled by scope (1 system,
 * 2 user, 4 temporary), a toolbar whose buttons act on the selected configuration, and a bottom
 * row with a toast label, Close and Help. The constructor creates the buttons and lists, lays out
 * the three rows, then bind() attaches listeners and checkButtonsActive() sets the initial button
 * state. A shared selection listener clears the other two lists whenever one gets a selection, so
 * the toolbar works on one configuration. Every change goes through ConfigurationManager, and
 * reloadTable then fires "reloadConfigTable" so an outside listener can refill the lists through
 * fillConfigLists. New, Duplicate and Import open popup entries of CreateConfigurationAction, one
 * for each scope that is both readable and writeable.
 */
package com.inet.report.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.util.ConfigUtils;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.util.HelpUtils;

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
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * This Panel allows the user to create, copy, delete, activate, export and import configurations. It is segmented in
 * three categories: system, user and temporary. Every category shows a corresponding list where the user can select a
 * configuration and carry out the actions offered by the available buttons.
 */
public class ConfigEditPanel extends JPanel implements ActionListener
{

    private static final long serialVersionUID = 1L;

    /**
     * One list per scope; the int passed to each DragDropList is the same scope value that
     * fillConfigLists and CreateConfigurationAction switch on.
     */
    private DragDropList listSystem, listUser, listTemp;

    /**
     * Popup buttons whose entries are CreateConfigurationAction instances; each action remembers
     * which of these buttons it belongs to and compares against these fields to choose import,
     * create or duplicate.
     */
    private PopupButton btnNew, btnDuplicate;
    private PopupButton btnImport;

    /**
     * Delete, Activate, Export and Close are routed to this panel's actionPerformed; Help gets its
     * own listener in createExitButtonRow.
     */
    private JButton btnDelete;
    private JButton btnActivate;
    private JButton btnExport;
    private JButton btnFinish;
    private JButton btnHelp;

    /**
     * One instance is registered on all three selection models, which is what lets it keep the
     * selection in a single list.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener()
    {

        @Override
        public void valueChanged(ListSelectionEvent event)
        {
            // Intermediate events while the user drags a selection are skipped; only the final
            // event updates buttons and other lists.
            if(event.getValueIsAdjusting())
                return;
            // Buttons are refreshed before the early return below, so a selection that became
            // empty still disables the selection-dependent buttons.
            checkButtonsActive();
            Object source = event.getSource();
            if(source instanceof ListSelectionModel)
            {
                ListSelectionModel lsm = (ListSelectionModel)source;
                // An empty selection ends here; this matters because clearSelection on another
                // list fires this same listener, and returning here stops that event from clearing
                // the list the user just selected.
                if(lsm.getMinSelectionIndex() == -1)
                    return;
                // Each call clears one list unless it is the one that fired, so after these three
                // calls only the source list keeps a selection.
                checkSelectionAndClearIfNeccessary(listSystem.getTable().getSelectionModel(), lsm);
                checkSelectionAndClearIfNeccessary(listUser.getTable().getSelectionModel(), lsm);
                checkSelectionAndClearIfNeccessary(listTemp.getTable().getSelectionModel(), lsm);
            }
        }

        private void checkSelectionAndClearIfNeccessary(ListSelectionModel lsmToCheck, ListSelectionModel validlsm)
        {
            if(!lsmToCheck.equals(validlsm))
                lsmToCheck.clearSelection();
        }

    };

    /**
     * Reacts to "ConfigurationChanges" from any of the three lists (registered in bind) by
     * reloading all tables.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            reloadTable();
        }
    };
    /**
     * Disposed by Escape and Close; also the parent for help and the owner of the default button.
     */
    private final JDialog parentWindow;

    /**
     * Shows the success message of an export or import in the bottom row.
     */
    private ToastLabel lblToast;

    /**
     * @param parentWindow the parent dialog
     * @param style the display style, not used by this panel
     */
    public ConfigEditPanel(JDialog parentWindow, int style)
    {
        // Buttons and the toast label must exist before the create...Row methods run, because
        // those methods lay them out and register their listeners; parentWindow must be set first
        // too, since createExitButtonRow sets the default button on its root pane.
        lblToast = new ToastLabel();
        this.parentWindow = parentWindow;
        btnNew = new PopupButton(ConfigIcons.getIcon("config_new_16.png"));
        btnDuplicate = new PopupButton(ConfigIcons.getIcon("config_duplicate_16.png"));
        btnImport = new PopupButton(ConfigIcons.getIcon("config_import_16.png"));

        btnDelete = new JButton(ConfigIcons.getIcon("config_delete_16.png"));
        btnActivate = new JButton(ConfigIcons.getIcon("config_activate_16.png"));
        btnExport = new JButton(ConfigIcons.getIcon("config_export_16.png"));
        btnFinish = new JButton(MsgAdmin.getInstance().getMsg("close"));
        btnHelp = new JButton(MsgAdmin.getInstance().getMsg("help"));
        setLayout(new BorderLayout());
        listSystem = new DragDropList(1, true);
        listUser = new DragDropList(2, true);
        listTemp = new DragDropList(4, true);
        listSystem.setName("DragDropList.System");
        listUser.setName("DragDropList.User");
        listTemp.setName("DragDropList.temp");
        btnNew.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.create.tooltip"));
        btnDuplicate.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.copy.tooltip"));
        btnExport.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.export.tooltip"));
        btnImport.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.import.tooltip"));
        btnDelete.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.delete.tooltip"));
        btnActivate.setToolTipText(MsgAdmin.getInstance().getMsg("config.edit.activate.tooltip"));
        // Toolbar is built first so the popup actions exist; bind() follows once all lists are
        // placed, and checkButtonsActive() runs last, which with empty lists disables Activate,
        // Delete, Duplicate and Export.
        add(createToolbarRow(), BorderLayout.NORTH);
        add(createContentRow(), BorderLayout.CENTER);
        add(createExitButtonRow(), BorderLayout.SOUTH);
        bind();
        checkButtonsActive();
    }

    /**
     * Registers the selection and change listeners of the lists and the key bindings for closing and help.
     */
    private void bind()
    {
        // The same listener on all three models, see listSelectionListener.
        listSystem.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        listUser.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        listTemp.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);

        // Only this property name triggers the reload; other property changes of the lists are
        // ignored.
        listSystem.addPropertyChangeListener("ConfigurationChanges", pcl);
        listUser.addPropertyChangeListener("ConfigurationChanges", pcl);
        listTemp.addPropertyChangeListener("ConfigurationChanges", pcl);

        // escape for close
        String exitKey = "escape";
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the dialog has focus.
        getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), exitKey);
        getActionMap().put(exitKey, new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Escape disposes the dialog without firing "closeDialog", unlike the Close
                // button.
                parentWindow.dispose();
            }
        });

        String helpKey = "help";
        // F1 opens the same help page as the Help button.
        getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), helpKey);
        getActionMap().put(helpKey, new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                HelpUtils.showHelp("manage-configurations", false, parentWindow);
            }
        });

    }

    /**
     * Notifies listeners to reload the configurations and refreshes all three lists.
     */
    private void reloadTable()
    {
        // The boolean variant of firePropertyChange only fires when old and new differ, so false
        // to true guarantees every call is delivered to the listeners that refresh the data.
        firePropertyChange("reloadConfigTable", false, true);
        // Tells each table its whole content changed so it redraws from the model.
        listSystem.getModel().fireTableDataChanged();
        listUser.getModel().fireTableDataChanged();
        listTemp.getModel().fireTableDataChanged();
    }

    /**
     * @return the selected {@link Configuration}, may be null
     */
    public Configuration getSelectedConfiguration()
    {
        // Column 0 holds the Configuration object itself, as fillConfigLists adds one-column rows.
        // Lists are checked temp, user, system, so if more than one had a selection the temporary
        // one would win; the selection listener normally leaves only one.
        Object lastTemp = getItemFromTable(listTemp.getTable(), 0);
        Object lastUser = getItemFromTable(listUser.getTable(), 0);
        Object lastSystem = getItemFromTable(listSystem.getTable(), 0);
        // instanceof already fails for null, so the null test adds no case.
        if(lastTemp != null && lastTemp instanceof Configuration)
        {
            return (Configuration)lastTemp;
        }
        if(lastUser != null && lastUser instanceof Configuration)
        {
            return (Configuration)lastUser;
        }
        if(lastSystem != null && lastSystem instanceof Configuration)
        {
            return (Configuration)lastSystem;
        }
        return null;
    }

    /**
     * @param table
     * @param column
     * @return the selected item from specified table.
     */
    private Object getItemFromTable(JTable table, int column)
    {
        // getSelectedRow is -1 when nothing is selected, which yields null.
        int selectedRow = table.getSelectedRow();
        if(selectedRow >= 0)
        {
            return table.getModel().getValueAt(selectedRow, column);
        }
        return null;
    }

    /**
     * Enables or disables the toolbar buttons depending on the selected configuration.
     */
    private void checkButtonsActive()
    {
        // Buttons are decided only from the single selected configuration; New and Import are not
        // touched here, their state is fixed once in createToolbarRow.
        Configuration selectedConfig = getSelectedConfiguration();
        if(selectedConfig != null)
        {

            // The current configuration cannot be activated again, so Activate is off for it.
            boolean isCurrent = ConfigurationManager.getInstance().getCurrent().equals(selectedConfig);

            btnActivate.setEnabled(!isCurrent);
            // Delete depends on whether the selected configuration's scope is writeable, not on
            // whether it is current.
            btnDelete.setEnabled(ConfigurationManager.isWriteable(selectedConfig.getScope()));
            // Duplicate needs at least one target scope in its popup and a readable source scope;
            // this overrides the state set in createToolbarRow.
            btnDuplicate.setEnabled(btnDuplicate.hasPopupActions() && ConfigurationManager.isReadable(selectedConfig.getScope()));
            btnExport.setEnabled(true);

        }
        else
        {
            btnActivate.setEnabled(false);
            btnDelete.setEnabled(false);
            btnDuplicate.setEnabled(false);
            btnExport.setEnabled(false);
        }
    }

    /**
     * @param configuration the configurations to show, sorted into the lists by their scope
     */
    public void fillConfigLists(final List<Configuration> configuration)
    {
        // All three lists are emptied first, so the result reflects only the passed list; an empty
        // list leaves all three empty.
        listSystem.removeTableContent();
        listUser.removeTableContent();
        listTemp.removeTableContent();

        // Each configuration becomes a one-column row in the list of its scope; any scope other
        // than 1, 2 or 4 is dropped silently.
        for(Configuration entry : configuration)
        {
            switch(entry.getScope())
            {
                case 1:
                    listSystem.getModel().addRow(new Object[] {entry});
                    listSystem.getModel().fireTableDataChanged();
                    break;
                case 2:
                    listUser.getModel().addRow(new Object[] {entry});
                    listUser.getModel().fireTableDataChanged();
                    break;
                case 4:
                    listTemp.getModel().addRow(new Object[] {entry});
                    listTemp.getModel().fireTableDataChanged();
                    break;
                default:
                    break;
            }
        }

        // Refilling changes what is selected, so the buttons are recomputed afterwards.
        checkButtonsActive();
    }

    /**
     * Create the bottom panel with the buttons to close the dialog, get help and maybe other functions.
     * 
     * @return The bottom panel of the dialog
     */
    private JComponent createExitButtonRow()
    {
        // create the panel with a border
        JPanel panel = new JPanel();
        // Bordered strip with 10 pixels of padding inside the border.
        panel.setBorder(BorderFactory.createCompoundBorder(LaF.getBorder(1), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // [*] [button1] [button2]
        TableLayout layoutManager = new TableLayout(new double[][] {
                {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}});
        // Column 0 is FILL and holds the toast, pushing the buttons to the right edge in columns 1
        // and 2.
        layoutManager.setHGap(10);
        layoutManager.setVGap(10);
        panel.setLayout(layoutManager);

        btnHelp.setName("inet.lib.help");
        btnHelp.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                HelpUtils.showHelp("manage-configurations", false, parentWindow);
            }
        });
        btnFinish.setName("inet.lib.ok");
        btnFinish.addActionListener(this);
        // Enter in the dialog presses Close unless a component consumes it.
        parentWindow.getRootPane().setDefaultButton(btnFinish);

        panel.add(lblToast, "0,0");
        List<JButton> buttons = new ArrayList<>();
        buttons.add(btnFinish);
        buttons.add(btnHelp);
        // add all the buttons at once, after sort
        JButton[] buttonRow = buttons.toArray(new JButton[buttons.size()]);
        // The sorted order decides which button lands in which column.
        SwingFunctions.sortButtons(buttonRow);
        // i + 1 is added before the string is appended, so constraints are "1,0" then "2,0", next
        // to the toast in column 0.
        for(int i = 0; i < buttonRow.length; i++)
            panel.add(buttonRow[i], i + 1 + ",0");

        return panel;
    }

    /**
     * Creates a scrollable panel which contains {@link #listSystem}, {@link #listUser} and {@link #listTemp} for the
     * readable scopes.
     * 
     * @return A component containing the elements described above.
     */
    private JComponent createContentRow()
    {
        // |-------------|
        // |labelList |
        // |labelList |
        // |labelList |
        // |[] |
        // |-------------|

        JPanel panel = new JPanel();
        panel.setOpaque(true);
        // Background comes from GUIUtils with the panel's current background passed in.
        panel.setBackground(GUIUtils.getBackgroundColor(0, panel.getBackground()));

        List<JLabel> labels = new ArrayList<>();
        // The first three rows take the preferred height of the lists.
        // All the remaining space is filled with an invisible panel as last element
        panel.setLayout(new TableLayout(new double[][] {{TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}}));
        // Lists of unreadable scopes are never added and get no label.
        if(ConfigurationManager.isReadable(1))
        {
            panel.add(listSystem, "0,0");
            labels.add(listSystem.getScopeLabel());
        }
        if(ConfigurationManager.isReadable(2))
        {
            panel.add(listUser, "0,1");
            labels.add(listUser.getScopeLabel());
        }
        if(ConfigurationManager.isReadable(4))
        {
            panel.add(listTemp, "0,2");
            // as last element add an empty panel that fills all the space that is left
            panel.add(new JPanel(), "0,3");
            labels.add(listTemp.getScopeLabel());
        }
        else
            panel.add(new JPanel(), "0,2");
        // Only labels of the lists actually shown are formatted together.
        GUIUtils.formatLabels(labels);
        // The whole column is wrapped so the lists scroll when the dialog is smaller than their
        // content.
        return GUIUtils.createScollPanel(panel);
    }

    /**
     * @return the toolbar panel with the buttons for creating, copying, deleting, activating, importing and exporting
     *         configurations.
     */
    private JComponent createToolbarRow()
    {
        // create the panel with a border
        JPanel panel = new JPanel();
        // Bordered toolbar with 10 pixels of padding inside the border.
        panel.setBorder(BorderFactory.createCompoundBorder(LaF.getBorder(2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // TABLE LAYOUT
        // [button1] [button2] [button3] [button4] *** [button5] [button6]
        TableLayout layoutManager = new TableLayout(new double[][] {
                {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,
                        TableLayout.PREFERRED},
                {TableLayout.PREFERRED}});
        layoutManager.setHGap(10);
        layoutManager.setVGap(10);
        panel.setLayout(layoutManager);

        btnNew.setName("ConfigSelectionPanel_btnNew");
        // Each popup button gets its own action list, because every action stores the button it
        // belongs to. A button with no writable scope stays disabled for good, since nothing else
        // enables New or Import.
        java.util.List<AbstractAction> scopeCmds = createScopeActions(btnNew);
        btnNew.addPopupActions(scopeCmds);
        btnNew.setEnabled(scopeCmds.size() > 0);
        btnDuplicate.setName("ConfigSelectionPanel_btnDuplicate");
        scopeCmds = createScopeActions(btnDuplicate);
        btnDuplicate.addPopupActions(scopeCmds);
        btnDuplicate.setEnabled(scopeCmds.size() > 0);
        btnDelete.setName("ConfigSelectionPanel_btnDelete");
        // Delete, Activate and Export are handled by this panel's actionPerformed.
        btnDelete.addActionListener(this);
        btnActivate.setName("ConfigSelectionPanel_btnActivate");
        btnActivate.addActionListener(this);
        btnImport.setName("ConfigSelectionPanel_btnImport");
        scopeCmds = createScopeActions(btnImport);
        btnImport.addPopupActions(scopeCmds);
        btnImport.setEnabled(scopeCmds.size() > 0);
        btnExport.setName("ConfigEditPanel_btnExport");
        btnExport.addActionListener(this);

        panel.add(btnNew, "0,0");
        panel.add(btnDuplicate, "1,0");
        panel.add(btnDelete, "2,0");
        panel.add(btnActivate, "3,0");
        panel.add(btnImport, "5,0");
        panel.add(btnExport, "6,0");

        return panel;
    }

    /**
     * Create an list of actions. The actions can be added as popup menu entrie.
     * 
     * @param invoker the object that invokes the actions
     * 
     * @return List of the actions, defined for all supported scopes (system, user, temp)
     */
    private List<AbstractAction> createScopeActions(Object invoker)
    {
        // Holds up to three actions, in the order system, user, temp.
        List<AbstractAction> result = new ArrayList<>();

        // A scope is offered only when it is both readable and writeable, so New, Duplicate and
        // Import never target a read-only scope.
        if(ConfigurationManager.isReadable(1) && ConfigurationManager.isWriteable(1))
        {
            result.add(new CreateConfigurationAction(1, invoker, ConfigIcons.getIcon("config_system_16.png")));
        }
        if(ConfigurationManager.isReadable(2) && ConfigurationManager.isWriteable(2))
        {
            result.add(new CreateConfigurationAction(2, invoker, ConfigIcons.getIcon("config_user_16.png")));
        }
        if(ConfigurationManager.isReadable(4) && ConfigurationManager.isWriteable(4))
        {
            result.add(new CreateConfigurationAction(4, invoker, ConfigIcons.getIcon("config_temp_16.png")));
        }
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Dispatch is by the identity of the source button; Help is not handled here.
        Object actionObject = e.getSource();
        if(actionObject.equals(btnDelete))
        {
            Configuration configToDelete = getSelectedConfiguration();
            if(configToDelete != null)
            {
                String title = MsgAdmin.getInstance().getMsg("config.edit.delete.title");
                String text = MsgAdmin.getInstance().getMsg("config.edit.delete.message", configToDelete.getName());
                Configuration current = ConfigurationManager.getInstance().getCurrent();
                // Deleting the active configuration shows a different title and message before the
                // same confirmation.
                if(configToDelete.equals(current))
                {
                    title = MsgAdmin.getInstance().getMsg("config.edit.deleteActive.title");
                    text = MsgAdmin.getInstance().getMsg("config.edit.deleteActive.message", configToDelete.getName());
                }
                int result = JOptionPane.showConfirmDialog(this, text, title, JOptionPane.YES_NO_OPTION);
                if(result == JOptionPane.YES_OPTION)
                {
                    // Removes the selected row from whichever list has one; the selection listener
                    // normally leaves just one list selected, so one row goes.
                    int selRow = listTemp.getTable().getSelectedRow();
                    if(selRow != -1)
                        listTemp.getModel().removeRow(selRow);
                    selRow = listSystem.getTable().getSelectedRow();
                    if(selRow != -1)
                        listSystem.getModel().removeRow(selRow);
                    selRow = listUser.getTable().getSelectedRow();
                    if(selRow != -1)
                        listUser.getModel().removeRow(selRow);
                    // The configuration is deleted in the manager after the rows are removed, then
                    // reloadTable tells listeners to refresh.
                    ConfigurationManager.getInstance().delete(configToDelete);
                    reloadTable();
                }
            }
        }
        else if(actionObject.equals(btnActivate))
        {
            Configuration configToDelete = getSelectedConfiguration();
            if(configToDelete != null)
            {
                // Makes the selected configuration current and reloads so listeners see the
                // change.
                ConfigurationManager.getInstance().setCurrent(configToDelete);
                reloadTable();
            }
        }
        else if(actionObject.equals(btnFinish))
        {
            // close dialog
            firePropertyChange("closeDialog", false, true);
            parentWindow.dispose();
        }
        else if(actionObject.equals(btnExport))
        {
            Configuration configToExport = getSelectedConfiguration();
            if(configToExport != null)
            {
                JFileChooser configChooser = new JFileChooser();
                // The save dialog starts with a file named after the configuration.
                configChooser.setSelectedFile(new File(configToExport.getName()));
                configChooser.setFileFilter(new FileNameExtensionFilter("Configuration files (*.properties)", "properties"));
                int returnVal = configChooser.showSaveDialog(this);
                if(returnVal == JFileChooser.APPROVE_OPTION)
                {
                    FileOutputStream fos = null;
                    boolean exported = false;

                    try
                    {
                        File newFile = configChooser.getSelectedFile();
                        if(newFile != null)
                        {
                            // A name without a dot gets ".properties" added: "Report" becomes
                            // "Report.properties", while "my.cfg" is kept unchanged.
                            if(newFile.getName().indexOf(".") == -1)
                            {
                                newFile = new File(newFile.getAbsolutePath() + ".properties");
                            }
                            boolean confirmDialog = true;
                            // An existing file is only overwritten after a yes; a no skips the
                            // export without a message.
                            if(newFile.exists())
                            {
                                // file already exists, override ?
                                confirmDialog = JOptionPane.showConfirmDialog(this, MsgAdmin.getInstance().getMsg("filechooser.fileExistsOverwrite.question"), MsgAdmin.getInstance().getMsg("filechooser.fileExistsOverwrite.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                            }
                            if(confirmDialog)
                            {
                                // The wait cursor is set only when a write starts and is reset
                                // after the try, on both success and error paths.
                                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                fos = new FileOutputStream(newFile);
                                // The manager writes the configuration, identified by scope and
                                // name, into the stream.
                                ConfigurationManager.getInstance().exportToStream(configToExport.getScope(), configToExport.getName(), fos);
                                // Set only after exportToStream returns, so the toast appears only
                                // on success.
                                exported = true;
                            }
                        }

                    }
                    catch(SecurityException x)
                    {
                        JOptionPane.showMessageDialog(this, MsgAdmin.getInstance().getMsg("filechooser.errorExport.S.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    catch(FileNotFoundException x)
                    {
                        JOptionPane.showMessageDialog(this, MsgAdmin.getInstance().getMsg("filechooser.errorExport.FNF.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    catch(IOException x)
                    {
                        JOptionPane.showMessageDialog(this, MsgAdmin.getInstance().getMsg("filechooser.errorExport.IOE.msg"), MsgAdmin.getInstance().getMsg("filechooser.errorExport.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        // The stream is closed on every path; a failure while closing is ignored.
                        if(fos != null)
                        {
                            try
                            {
                                fos.close();
                            }
                            catch(IOException e1)
                            {
                                // ignore
                            }
                        }
                    }
                    if(exported)
                    {
                        lblToast.startToastMessage(MsgAdmin.getInstance().getMsg("config.edit.export.ok", configToExport.getName()));
                    }
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
    }

    /**
     * Popup entry bound to one scope and one invoking button; the scope picks the target of the
     * new configuration and the invoker picks import, create or duplicate.
     */
    private class CreateConfigurationAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final int scope;

        private final Object invoker;

        public CreateConfigurationAction(int scope, Object invoker, Icon icon)
        {

            this.scope = scope;
            this.invoker = invoker;
            // Stays empty for a scope other than 1, 2 or 4.
            String menuTooltip = "";

            switch(scope)
            {
                case 1:
                    setName(MsgAdmin.getInstance().getMsg("config.edit.create.system"));
                    menuTooltip = MsgAdmin.getInstance().getMsg("config.edit.scope.system.tooltip");
                break;

                case 4:
                    setName(MsgAdmin.getInstance().getMsg("config.edit.create.temp"));
                    menuTooltip = MsgAdmin.getInstance().getMsg("config.edit.scope.temp.tooltip");
                break;

                case 2:
                    setName(MsgAdmin.getInstance().getMsg("config.edit.create.user"));
                    menuTooltip = MsgAdmin.getInstance().getMsg("config.edit.scope.user.tooltip");
                break;
                default:
                break;
            }

            // NAME is the popup entry's label and SHORT_DESCRIPTION its tooltip; both icon keys
            // are set so small and large icon consumers show the same icon.
            putValue(Action.NAME, getName());
            putValue(Action.LARGE_ICON_KEY, icon);
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.SHORT_DESCRIPTION, menuTooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ConfigurationManager cm = ConfigurationManager.getInstance();
            // Invoker identity against the panel's buttons decides the operation.
            if(invoker.equals(btnImport))
            {
                // import
                if(scope == 4)
                {
                    // info that temporary configuration is temporary
                    JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("config.edit.create.temp.designer"));
                }
                FileInputStream fis = null;
                String configName = "";
                JFileChooser configChooser = new JFileChooser();
                configChooser.setFileFilter(new FileNameExtensionFilter("Configuration files (*.properties)", "properties"));
                int returnVal = configChooser.showOpenDialog(ConfigEditPanel.this);
                if(returnVal == JFileChooser.APPROVE_OPTION)

                {
                    boolean imported = false;
                    try
                    {
                        File configFile = configChooser.getSelectedFile();
                        if(configFile != null)
                        {
                            String fileName = configFile.getName();
                            // Only the last extension is stripped: "sales.v2.properties" becomes
                            // "sales.v2", and a name without a dot is used unchanged.
                            if(fileName.indexOf(".") > -1)
                            {
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                            }
                            ConfigEditPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                            // The name is requested for the target scope from the file's base
                            // name; whatever comes back is the name the import uses and the toast
                            // shows.
                            configName = ConfigUtils.getAvailableConfigName(scope, fileName);
                            fis = new FileInputStream(configFile);
                            cm.importFromStream(scope, configName, fis);
                            // Set only after importFromStream returns, so the toast appears only
                            // on success.
                            imported = true;

                        }
                    }
                    catch(SecurityException x)
                    {
                        JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("filechooser.errorImport.S.msg"), MsgAdmin.getInstance().getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    catch(FileNotFoundException x)
                    {
                        JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("filechooser.errorImport.FNF.msg"), MsgAdmin.getInstance().getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    catch(IOException x)
                    {
                        JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("filechooser.errorImport.IOE.msg"), MsgAdmin.getInstance().getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    catch(IllegalArgumentException x)
                    {
                        JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("filechooser.errorExport.IAE.msg"), MsgAdmin.getInstance().getMsg("config.edit.import.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        // The input stream is closed on every path; a failure while closing is
                        // ignored.
                        if(fis != null)
                        {
                            try
                            {
                                fis.close();
                            }
                            catch(IOException e1)
                            {
                                // ignore
                            }
                        }
                    }

                    if(imported)
                    {
                        lblToast.startToastMessage(MsgAdmin.getInstance().getMsg("config.edit.import.ok", configName));
                    }
                    ConfigEditPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
                // important to reload, to get new configuration to the gui
                reloadTable();
            }
            else if(invoker.equals(btnNew) || invoker.equals(btnDuplicate))
            {
                Configuration result = null;
                if(scope == 4)
                {
                    // info that temporary configuration is temporary
                    JOptionPane.showMessageDialog(ConfigEditPanel.this, MsgAdmin.getInstance().getMsg("config.edit.create.temp.designer"));
                }
               
                // Duplicate copies the selected configuration into the target scope; with nothing
                // selected result stays null and nothing further happens.
                if(invoker.equals(btnDuplicate))
                {
                    Configuration selectedConfig = getSelectedConfiguration();
                    if(selectedConfig != null)
                    {
                        result = ConfigUtils.duplicateConfig(scope, selectedConfig);
                    }
                }
                else
                {
                    // A new configuration gets a name requested from the base "Default" for the
                    // target scope.
                    String name = ConfigUtils.getAvailableConfigName(scope, "Default");
                    result = cm.create(scope, name);
                }
                if(result != null)
                {
                    try
                    {
                        // flush can fail with BackingStoreException; the failure is only printed
                        // and the lists are still reloaded.
                        result.flush();
                    }
                    catch(BackingStoreException e1)
                    {
                        e1.printStackTrace();
                    }
                    reloadTable();
                    DragDropList list = null;
                    // Maps the target scope to its list so the new entry can be selected there.
                    switch(scope)
                    {
                        case 1:
                            list = listSystem;
                        break;
                        case 2:
                            list = listUser;
                        break;
                        case 4:
                            list = listTemp;
                        break;
                        default:
                        break;
                    }
                    if(list != null)
                    {
                        // select the new configuration
                        DefaultTableModel tModel = list.getModel();
                        // Linear search using equals; it finds the entry only if the reload
                        // listeners have already refilled the model, otherwise nothing is
                        // selected.
                        for(int i = 0; i < tModel.getRowCount(); i++)
                        {
                            Object item = tModel.getValueAt(i, 0);
                            if(item.equals(result))
                            {
                                JTable table = list.getTable();
                                // Selecting the row fires the shared selection listener, which
                                // clears the other lists and updates the buttons.
                                table.getSelectionModel().setSelectionInterval(i, i);
                                // Scrolls the list so the new row is visible.
                                table.scrollRectToVisible(table.getCellRect(i, 0, true));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public void onPreOpenDialog()
    {
        // Deferred with invokeLater so the focus request runs after the events already queued,
        // such as those from showing the dialog.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                btnFinish.requestFocus();
            }
        });
    }
}
