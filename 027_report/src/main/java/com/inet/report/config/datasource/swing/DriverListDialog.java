/*
 * Shows a modal list of JDBC drivers in a four-column table (name, class, company, version) and
 * opens a configuration editor for the row the user picks. Rows come from the driver registry and
 * from driver classes found by a class scan. The anonymous table model keeps rows sorted
 * case-insensitively by display name and drops repeated class names. showDialog builds the dialog
 * and blocks while it is visible, then returns the configuration that openDriver stored in result,
 * or null when the dialog was closed without opening a driver. driverNames maps display names to
 * class names and is rebuilt with the table on every reload.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.ReportViewerSupport;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverInfo;
import com.inet.report.config.datasource.widget.DriverParameter;
import com.inet.report.config.datasource.widget.DriverRegistry;
import com.inet.report.config.swing.LaF;
import com.inet.report.util.ClassFinder;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Driver;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

final class DriverListDialog extends JDialog implements ActionListener {
    /* ------------------------------------------------------------------ */
    // CONSTRUCTOR
    /* ------------------------------------------------------------------ */
    private DriverListDialog(Frame owner, int mode) {
        // The dialog is modal, so setVisible(true) in showDialog blocks until the dialog is
        // disposed.
        super(owner, true);
        // mode plays no part in the layout; openDriver passes it on to the editor dialog it opens.
        this.mode = mode;
        buildLayout();
    }

    /* ------------------------------------------------------------------ */
    // RELOAD
    /* ------------------------------------------------------------------ */
    final void reload() {
        // Shows a progress dialog for a newly created ClassFinder before the table is emptied and
        // filled again.
        ProgressDialog.show((Window) getParent(), ClassFinder.create());
        driverNames.clear();
        // Emptying the model is needed because addRow skips its duplicate check for rows whose
        // label differs from their class, such as the user-defined row; without this a second copy
        // of that row would appear on each reload.
        driverModel.setRowCount(0);
        loadDrivers();
        // A reload adds every driver class from getAllDrivers, while the first fill in buildLayout
        // adds only findServiceDrivers.
        addDriverClasses(ClassFinder.getAllDrivers());
    }

    /* ------------------------------------------------------------------ */
    // LOAD DRIVERS
    /* ------------------------------------------------------------------ */
    private void loadDrivers() {
        DriverInfo[] drivers = DriverRegistry.getDrivers();
        for (int i = 0; i < drivers.length; i++) {
            DriverInfo driverInfo = drivers[i];
            String driverName = driverInfo.getDriverClassName();
            String company = driverInfo.getCompany();
            // A non-null driver object means the class could be instantiated, so its row also gets
            // a version string.
            Driver driver = DataSourceConfiguration.getDriverObject(driverName);
            if (driver != null) {
                driverModel.addRow(new Object[] { driverInfo.getName(), driverName, company,
                        describeDriver(driver) });
            }
            else {
                // A registry entry whose driver class gives no object is listed only when its
                // "databaseClassName" parameter names a loadable class assignable to the Database
                // class. Such a row shows that class name, and an empty version because driver is
                // null here.
                try {
                    String className = null;
                    // When several parameters share that name, the last one wins.
                    for (int j = 0; j < driverInfo.getParameterCount(); j++) {
                        DriverParameter parameter = driverInfo.getParameter(j);
                        if (parameter.getName().equals("databaseClassName")) { //$NON-NLS-1$
                            className = parameter.getDefaultValue();
                        }
                    }
                    if (className == null) {
                        // Skipping here also skips the driverNames entry below.
                        continue;
                    }
                    Class clazz = ReportViewerSupport.loadClassByName(className);
                    // The Database class is looked up once and cached in the static field.
                    if (databaseClass == null) {
                        databaseClass = classForName("com.inet.report.Database");
                    }

                    if (databaseClass.isAssignableFrom(clazz)) {
                        driverModel.addRow(new Object[] { driverInfo.getName(), className, company,
                                describeDriver(driver) });
                    }
                }
                catch (ClassNotFoundException ex) {
                    // An entry whose database class cannot be loaded is left out entirely, with no
                    // row and no driverNames entry.
                    continue;
                }
            }
            // Reached for every entry not skipped by continue, including an entry whose class
            // failed the assignability check and so got no row.
            driverNames.put(driverInfo.getName(), driverInfo.getDriverClassName());
        }
        // A trailing row with a localized label and an empty class name. Its label differs from
        // "", so addRow skips the duplicate check and the name shortening and simply sorts the row
        // by label.
        driverModel.addRow(new Object[] { UiResources.getString("dl.userDefinedDriver"), "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                "" }); //$NON-NLS-1$
    }

    /* ------------------------------------------------------------------ */
    // MISC
    /* ------------------------------------------------------------------ */
    private static String describeDriver(Driver driver) {
        // A null driver gives an empty version cell. Otherwise the cell reads major.minor, so
        // version 3 with minor 1 gives "3.1".
        if (driver == null) {
            return ""; //$NON-NLS-1$
        }
        return new StringBuffer().append(driver.getMajorVersion()).append(".") //$NON-NLS-1$
                .append(driver.getMinorVersion()).toString();
    }

    /* ------------------------------------------------------------------ */
    // LAYOUT
    /* ------------------------------------------------------------------ */
    private void buildLayout() {
        // A single listener serves all four buttons and tells them apart by comparing the event
        // source with each button.
        ActionListener actionlistener = new ActionListener() {
            {
                // Instance initializer that captures the enclosing dialog for the handler.
                owner = DriverListDialog.this;
            }

            public final void actionPerformed(ActionEvent evt) {
                Object eventSrc = evt.getSource();
                if (eventSrc == getOkButton(owner)) {
                    owner.openSelected();
                }
                else if (eventSrc == getCancelButton(owner)) {
                    owner.dispose();
                }
                else if (eventSrc == getHelpButton(owner)) {
                    HelpDialog.showHelp(owner, "DriverList"); //$NON-NLS-1$
                }
                else if (eventSrc == getSearchButton(owner)) {
                    // Search rebuilds the whole list through reload, which runs a full class scan.
                    getDriverNames(owner).clear();
                    owner.reload();
                }
            }

            private final DriverListDialog owner;
        };
        cancelButton.addActionListener(actionlistener);
        helpButton.addActionListener(actionlistener);
        okButton.addActionListener(actionlistener);
        searchButton.addActionListener(actionlistener);

        // The first fill uses the registry plus the service-declared drivers only; the class scan
        // runs only on Search.
        driverNames.clear();
        loadDrivers();
        addDriverClasses(ClassFinder.findServiceDrivers());
        scrollPane = new JScrollPane(driverTable);
        // The renderer is registered for the Object column class, which covers the
        // DefaultTableModel columns; the Class is cached in a static field.
        driverTable.setDefaultRenderer(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, new NoFocusTableCellRenderer());
        driverTable.addMouseListener(new MouseAdapter() {
            private final DriverListDialog                       owner;

            {
                owner = DriverListDialog.this;
            }
            public final void mouseClicked(MouseEvent event) {
                // Button 1 is the left mouse button, so a left double-click does the same as OK.
                if (event.getButton() == 1 && event.getClickCount() > 1) {
                    owner.openSelected();
                }
            }
        });
        driverTable.setShowVerticalLines(false);
        driverTable.setShowHorizontalLines(false);
        driverTable.setIntercellSpacing(new Dimension(0, 0));
        driverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        driverTable.setPreferredScrollableViewportSize(new Dimension(400, 260));
        // Setting four identifiers keeps the model at four columns and names them in the order the
        // rows fill them.
        driverModel.setColumnIdentifiers(new Object[] { UiResources.getString("driver"), //$NON-NLS-1$
                UiResources.getString("dl.className"), UiResources.getString("dl.driverCompany"), //$NON-NLS-1$ //$NON-NLS-2$
                UiResources.getString("dl.driverVersion") }); //$NON-NLS-1$
        TableColumnModel columnmodel = driverTable.getColumnModel();
        // Preferred widths of 150, 130, 130 and 50 for the name, class, company and version
        // columns.
        columnmodel.getColumn(0).setPreferredWidth(150);
        columnmodel.getColumn(1).setPreferredWidth(130);
        columnmodel.getColumn(2).setPreferredWidth(130);
        columnmodel.getColumn(3).setPreferredWidth(50);
        setTitle(UiResources.getString("dl.title")); //$NON-NLS-1$
        Container container = getContentPane();
        container.setLayout(new GridBagLayout());
        JPanel headerPanel = LaF
                .createNorthPanel(UiResources.getString("dl.subtitle"), UiResources.getString("dl.description"), //$NON-NLS-1$ //$NON-NLS-2$
                        UiResources.getIcon("defaultDriver.gif")); //$NON-NLS-1$
        // Anchor 11 is GridBagConstraints.NORTH and fill 2 is HORIZONTAL; the header spans both
        // grid columns.
        container.add(headerPanel, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, 11, 2,
                new Insets(0, 0, 0, 0), 0, 0));
        scrollPane.getViewport().setBackground(driverTable.getBackground());
        // weighty 1.0 lets the table take all extra vertical space when the dialog grows.
        container.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 11, 2,
                new Insets(10, 10, 10, 10), 0, 0));
        // Alignment 2 is FlowLayout.RIGHT, so the buttons sit at the right edge with 10-pixel
        // gaps.
        JPanel panel = new JPanel(new FlowLayout(2, 10, 10));
        panel.setBorder(LaF.getBorder(0));
        panel.add(searchButton);
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(helpButton);
        container.add(panel, new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, 11, 2, new Insets(0,
                0, 0, 0), 0, 0));
        // Key code 27 is Escape and condition 2 is WHEN_IN_FOCUSED_WINDOW, so Escape anywhere in
        // the dialog reaches actionPerformed below with the command "escape".
        panel.registerKeyboardAction(this, "escape", KeyStroke.getKeyStroke(27, 0), 2); //$NON-NLS-1$
        LaF.center(this);
    }

    /* ------------------------------------------------------------------ */
    // ADD DRIVERS
    /* ------------------------------------------------------------------ */
    private void addDriverClasses(Class[] classes) {
        // A class that gives no driver object is skipped.
        for (int i = 0; i < classes.length; i++) {
            Driver driver = DataSourceConfiguration.getDriverObject(classes[i]);
            if (driver != null) {
                String driverName = driver.getClass().getName();
                // The display name equals the class name here, so addRow drops the row when that
                // class is already listed and cuts the label after its last dot, for example
                // "org.example.FooDriver" becomes "FooDriver".
                driverModel.addRow(new Object[] { driverName, driverName, "", //$NON-NLS-1$
                        describeDriver(driver) });
                // driverNames keeps the full class name as its key even though the table shows the
                // short label.
                driverNames.put(driverName, driverName);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    // DIALOG ACTIONS
    /* ------------------------------------------------------------------ */
    static DataSourceConfiguration showDialog(Frame frame, int mode) {
        // Returns result, which is set only when openDriver opens an editor; cancelling leaves it
        // null.
        DriverListDialog driverlistdialog = new DriverListDialog(frame, mode);
        driverlistdialog.setVisible(true);
        return driverlistdialog.result;
    }

    final void openSelected() {
        // getSelectedRow gives -1 when nothing is selected, and then nothing happens.
        int row = driverTable.getSelectedRow();
        if (row != -1) {
            // Column 1 holds the class name, which is empty for the user-defined row.
            openDriver(driverModel.getValueAt(driverTable.getSelectedRow(), 1).toString());
        }
    }

    private void openDriver(String driverClassName) {
        // The list is hidden first so the editor dialog opened below replaces it; the table model
        // stays readable after dispose.
        dispose();
        String driverName = driverModel.getValueAt(driverTable.getSelectedRow(), 0).toString();
        // The lookup uses the label in column 0, so registry entries open the stylesheet-based
        // editor with their defaults filled in. Other rows, such as scanned classes or the
        // user-defined row, fall through to DataSourceDialog2 with the class from column 1.
        DriverInfo driverInfo = DriverRegistry.getDriverByName(driverName);
        if (driverInfo != null) {
            DataSourceConfiguration dsConfig = new DataSourceConfiguration("", driverInfo //$NON-NLS-1$
                    .getDriverClassName());
            dsConfig.putStylesheetDefaultValues(driverInfo);
            result = DataSourceConfigDialog.editConfiguration((Frame) getOwner(), dsConfig, mode,
                    driverInfo);
        }
        else {
            DataSourceConfiguration mdscs = new DataSourceConfiguration("", driverClassName); //$NON-NLS-1$
            result = DataSourceDialog2.showDialog((Frame) getOwner(), mdscs, mode);
        }
    }

    /* ------------------------------------------------------------------ */
    // HELP
    /* ------------------------------------------------------------------ */
    public final void actionPerformed(ActionEvent actionevent) {
        // Only the "escape" command registered in buildLayout is handled. It clicks Cancel so that
        // Escape takes the same dispose path.
        if (actionevent.getActionCommand().equals("escape")) { //$NON-NLS-1$
            cancelButton.doClick();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lazy class
     * caches need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Static accessors used by the anonymous button listener to reach the dialog's private fields.
     */
    static JButton getOkButton(DriverListDialog dialog) {
        return dialog.okButton;
    }

    static JButton getCancelButton(DriverListDialog dialog) {
        return dialog.cancelButton;
    }

    static JButton getHelpButton(DriverListDialog dialog) {
        return dialog.helpButton;
    }

    static JButton getSearchButton(DriverListDialog dialog) {
        return dialog.searchButton;
    }

    static HashMap getDriverNames(DriverListDialog dialog) {
        return dialog.driverNames;
    }

    /* ------------------------------------------------------------------ */
    // MEMBERS
    /* ------------------------------------------------------------------ */
    private DataSourceConfiguration result;

    /**
     * Maps display name to driver class name; loadDrivers and addDriverClasses fill it.
     */
    private HashMap                 driverNames  = new HashMap();

    private int                     mode;

    /**
     * Model whose addRow keeps rows sorted by label and removes duplicates, instead of only
     * appending.
     */
    private DefaultTableModel       driverModel  = new DefaultTableModel(0, 4) {
                                                     public final void addRow(Object values[]) {
                                                         String displayName = values[0].toString();
                                                         String className = values[1].toString();
                                                         // A row whose label equals its class name (a scanned
                                                         // class) is checked for a duplicate class and then
                                                         // shortened. Rows with a distinct label skip both
                                                         // steps and are only sorted.
                                                         boolean userDefined = !displayName.equals(className);
                                                         int rows = getRowCount();
                                                         if (!userDefined) {
                                                             for (int row = 0; row < rows; row++) {
                                                                 String existsClass = getValueAt(
                                                                         row, 1).toString();
                                                                 if (className
                                                                         .equals(existsClass)) {
                                                                     return;
                                                                 }
                                                             }
                                                             if (displayName.indexOf('.') != -1) {
                                                                 displayName = displayName
                                                                         .substring(displayName
                                                                                 .lastIndexOf('.') + 1);
                                                             }
                                                             values[0] = displayName;
                                                         }
                                                         for (int row = 0; row < rows; row++) {
                                                             String existsName = getValueAt(row, 0)
                                                                     .toString();
                                                             // Inserts before the first row whose label is
                                                             // greater when case is ignored. For example, "mysql"
                                                             // added to ["Derby", "Oracle"] lands at index 1, and
                                                             // an equal label goes after the rows that already
                                                             // have it.
                                                             if (existsName.compareToIgnoreCase(displayName) > 0) {
                                                                 super.insertRow(row, values);
                                                                 return;
                                                             }
                                                         }
                                                         super.addRow(values);
                                                     }

                                                     // All cells are read-only, so a double-click opens
                                                     // the driver instead of starting an edit.
                                                     public boolean isCellEditable(int row, int column) {
                                                         return false;
                                                     }
                                                 };

    private JTable                  driverTable  = new SortedTable(driverModel);

    private JScrollPane             scrollPane;

    private JButton                 okButton     = new JButton(UiResources.getString("ok")); //$NON-NLS-1$

    private JButton                 cancelButton = new JButton(UiResources.getString("cancel")); //$NON-NLS-1$

    private JButton                 helpButton   = new JButton(UiResources.getString("help")); //$NON-NLS-1$

    private JButton                 searchButton = new JButton(UiResources.getString("dl.searchInClasspath")); //$NON-NLS-1$

    /**
     * Static Class caches filled on first use through classForName.
     */
    static Class objectClass;

    static Class databaseClass;

}
