package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverFinder;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.util.ClassFinder;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Class to select a driver. After a driver is selected it will list the properties
 * for this driver to configure these properties.
 */
public class DriverListDialog extends JDialog implements ActionListener {

    private static final String KEY_ESCAPE = "escape"; //$NON-NLS-1$

    private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());

    /**
     * Table model with 4 columns:
     * <li>Driver Name</li>
     * <li>Driver Class</li>
     * <li>Driver Company</li>
     * <li>Driver Version</li>
     */
    private DefaultTableModel tm = new DefaultTableModel(0, 4) {
        /**
         * @see javax.swing.table.DefaultTableModel#addRow(java.lang.Object[])
         */
        public void addRow(Object[] row) {

            // Column 0 holds the display name and column 1 the class name; a row whose two values
            // are equal is treated as an indirect driver.
            String name = row[0].toString();
            String latestClassName = row[1].toString();
            boolean operative = name.equals(latestClassName) ? false : true;

            // Row count is taken once before any insert, so both loops below only see rows that
            // were present on entry.
            int rows = getRowCount();
            if (!operative) {
                /* for indirect drivers, check if their class name is already registered */
                for (int i = 0; i < rows; i++) {
                    String rowid = getValueAt(i, 1).toString();
                    // An indirect driver is dropped when some existing row already lists the same
                    // class in column 1; later duplicates never replace earlier rows.
                    if (latestClassName.equals(rowid)) return;
                }
                /* rename indirect drivers that already registered their full-class name but the class name itself is not in the list */
                int index = name.indexOf('.');
                if (index != -1) {
                    // Only the part after the last dot is kept, e.g. "a.b.MyDriver" is shown as
                    // "MyDriver"; a name without a dot stays as it is.
                    name = name.substring(name.lastIndexOf('.') + 1, name.length());
                }
                row[0] = name;
            }
            /* go further into default row-adding process */
            for (int i = 0; i < rows; i++) {
                String val = getValueAt(i, 0).toString();
                // Rows are kept in case-insensitive order of column 0 by inserting before the
                // first greater name; equal names go after the existing ones.
                if (val.compareToIgnoreCase(name) > 0) {
                    super.insertRow(i, row);
                    return;
                }
            }
            // Appended at the end when no existing name sorts after it, which includes the empty
            // table.
            super.addRow(row);
        }

        public boolean isCellEditable(int row, int column) {
            // All cells are read-only so a double click selects the driver instead of starting an
            // edit.
            return false;
        }

    };

    private DataSourceConfiguration dsc;

    /**
     * Maps display names to drivers; it is filled only by DriverFinder and is refilled after every
     * search.
     */
    private HashMap displayNameDriverMap = new HashMap();

    /**
     * Table containing information about loaded drivers, that's all of the data that we need to display for a driver in this dialog.
     */
    private JTable table = new JSortedTable(tm);
    /**
     * ScrollPane to place the table of driver.
     */
    private JScrollPane scrollDriverProperties;

    private JButton btnOk = new JButton(dialogMsg.getMsg("ok"));

    private JButton btnCancel = new JButton(dialogMsg.getMsg("cancel"));

    private JButton btnHelp = new JButton(dialogMsg.getMsg("help"));

    private JButton btnSearch = new JButton(dialogMsg.getMsg("dl.searchInClasspath"));

    /**
     * Scope for preferences
     */
    private int preferenceScope;

    /**
     * Construct new DriverListDialog. Call this constructor for modal dialog.
     *
     * @param frame Parent frame of this dialog
     * @param preferenceScope Scope for preferences
     */
    public DriverListDialog(Frame frame, int preferenceScope) {
        super(frame, true);
        init(preferenceScope);
    }

    /**
     * Construct new DriverListDialog. Call this constructor for modal dialog.
     *
     * @param dialog Parent dialog of this dialog
     * @param preferenceScope Scope for preferences
     */
    public DriverListDialog(Dialog dialog, int preferenceScope) {
        super(dialog, true);
        init(preferenceScope);
    }

    private void init(int preferenceScope) {
        this.preferenceScope = preferenceScope;
        setName("dldialog");
        jbInit();
    }

    /**
     * Runs the class path scan modally first, so the reload below starts only after the monitor
     * dialog has closed.
     */
    void startSearch() {
        // The parent is cast to Window; runMonitor casts it further to Frame or Dialog, so a null
        // or other parent fails here.
        MonitorDialog.runMonitor((Window)getParent(), ClassFinder.getClassFinderForDriverAndDatabaseClasses());

        displayNameDriverMap.clear();
        // Rows are cleared before reloading because addRow skips classes it already holds, so
        // stale rows would hide fresh ones.
        tm.setRowCount(0);
        List holder = new ArrayList();
        // The local map shadows the field; the field is updated only after all rows have been
        // added.
        HashMap displayNameDriverMap = new HashMap();
        DriverFinder.getInstance(Locale.getDefault()).loadAllDrivers(holder, displayNameDriverMap);

        Iterator it = holder.iterator();
        while (it.hasNext()) {
            Object[] rowData = (Object[])it.next();
            tm.addRow(rowData);
        }

        this.displayNameDriverMap.putAll(displayNameDriverMap);
    }

    /**
     * Fills the GUI components into the dialog.
     */
    private void jbInit() {
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (source == btnOk) {
                    ok();
                } else if (source == btnCancel) {
                    dispose();
                } else if (source == btnHelp) {
                    HelpDialog.show(DriverListDialog.this, "DriverList"); //$NON-NLS-1$
                } else if (source == btnSearch) {
                    // startSearch clears the map again, so this clear is not needed for
                    // correctness.
                    displayNameDriverMap.clear();
                    startSearch();
                }
            }
        };
        btnCancel.addActionListener(listener);
        btnHelp.addActionListener(listener);
        btnOk.addActionListener(listener);
        btnSearch.addActionListener(listener);

        btnCancel.setName("inet.lib.cancel");
        btnHelp.setName("inet.lib.help");
        btnOk.setName("inet.lib.ok");
        btnSearch.setName("dldialog.search");

        /* search and load drivers */
        this.displayNameDriverMap.clear();
        // Drivers are loaded during construction, so building this dialog already calls
        // DriverFinder.
        List driverList = new ArrayList();
        HashMap displayNameDriverMap = new HashMap();
        DriverFinder.getInstance(Locale.getDefault()).loadAllDrivers(driverList, displayNameDriverMap);

        Iterator it = driverList.iterator();
        while (it.hasNext()) {
            Object[] rowData = (Object[])it.next();
            tm.addRow(rowData);
        }
        this.displayNameDriverMap.putAll(displayNameDriverMap);

        scrollDriverProperties = new JScrollPane(table);

        table.setDefaultRenderer(Object.class, new MyDefaultTableCellRenderer());
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Any left click with a count above one behaves like pressing OK, which acts
                    // on the current selection.
                    int clikedTwiceOnDriver = e.getClickCount();
                    if (clikedTwiceOnDriver > 1) {
                        ok();
                    }
                }
            }
        });
        table.setName("dldialog.table");
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // Single selection, because ok() reads only getSelectedRow().
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(400, 260));
        tm.setColumnIdentifiers(new Object[] {dialogMsg.getMsg("driver"), dialogMsg.getMsg("dl.className"),
                                              dialogMsg.getMsg("dl.driverCompany"), dialogMsg.getMsg("dl.driverVersion")});
        TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(150); // Driver
        cm.getColumn(1).setPreferredWidth(130); // class
        cm.getColumn(2).setPreferredWidth(130); // company
        cm.getColumn(3).setPreferredWidth(50); // driver version

        /* set title */
        this.setTitle(dialogMsg.getMsg("dl.title"));

        /* construct content pane */
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        contentPane.add(LaF.createNorthPanel(dialogMsg.getMsg("dl.subtitle"), dialogMsg.getMsg("dl.description"),
                                             dialogMsg.getIcon("defaultDriver.png")),
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, //$NON-NLS-1$
                                               new Insets(0, 0, 0, 0), 0, 0));

        // Matches the viewport colour to the table so the area below the last row does not show a
        // different background.
        scrollDriverProperties.getViewport().setBackground(table.getBackground());
        scrollDriverProperties.setMinimumSize(new Dimension(300, 200));
        contentPane.add(scrollDriverProperties,
                        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, //$NON-NLS-1$
                                               new Insets(10, 10, 10, 10), 0, 0));

        /* construct buttonPanel */
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.add(btnSearch, null);
        buttonPanel.add(btnOk, null);
        buttonPanel.add(btnCancel, null);
        buttonPanel.add(btnHelp, null);
        contentPane.add(buttonPanel,
                        new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, //$NON-NLS-1$
                                               new Insets(0, 0, 0, 0), 0, 0));
        // Escape reaches actionPerformed with the command KEY_ESCAPE while any part of the window
        // is focused, and is mapped to Cancel.
        buttonPanel.registerKeyboardAction(this, KEY_ESCAPE,
                                           KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                           JComponent.WHEN_IN_FOCUSED_WINDOW);

        /* display */
        LaF.center(this);
    }

    /**
     * Shows the dialog.
     * @param parent Sets the parent window
     * @param preferenceScope Scope for preferences
     * @return the configured DataSourceConfiguration or null
     */
    static DataSourceConfiguration execute(Window parent, int preferenceScope) {
        DriverListDialog dialog;
        // A parent that is neither a Dialog nor a Frame fails the Frame cast.
        if (parent instanceof Dialog) {
            dialog = new DriverListDialog((Dialog)parent, preferenceScope);
        } else {
            dialog = new DriverListDialog((Frame)parent, preferenceScope);
        }
        // The dialog is modal, so this call blocks until it is disposed; dsc is still null if it
        // was cancelled or closed.
        dialog.setVisible(true);
        return dialog.dsc;
    }

    /**
     * Called when pressing the ok button. Opens the data source dialog for the
     * driver in the selected row, if any.
     */
    void ok() {

        //Read the values from the current selected row
        if (table.getSelectedRow() != -1) {
            // The selected row index is used on tm directly; this stays right only while the view
            // order and model order match.
            String classId = tm.getValueAt(table.getSelectedRow(), 1).toString();
            showDataSourceDialog(classId);
        }
    }

    /**
     * This method is invoked when the user opted to create a new
     * {@link javax.sql.DataSource} or {@link javax.sql.ConnectionPoolDataSource}. Due to the selected class
     * name and the prior determining of an associated DriverStyleSheet
     * we are able to provide a customized data source dialog.
     * In case no such stylesheet is found a default dialog is shown.
     *
     * @param classId Name of the datasource class
     */
    void showDataSourceDialog(String classId) {
        // The dialog is disposed first so the next dialog takes its place; the table is still read
        // afterwards because dispose does not clear the model.
        dispose();
        String displayName = tm.getValueAt(table.getSelectedRow(), 0).toString();
        // A stylesheet is looked up by display name, so the renaming in addRow decides which
        // stylesheet matches.
        DriverStyleSheet dss = DriverStyleSheetFactory.getInstance(Locale.getDefault())
                .getDriverStylesheet(displayName);
        if (dss != null) {
            // With a stylesheet the driver class comes from the stylesheet, not from the selected
            // row.
            DataSourceConfiguration tempDsc = new DataSourceConfiguration("", dss.getDriverClassName()); //$NON-NLS-1$
            tempDsc.putStylesheetDefaultValues(dss);
            dsc = CustomizedDataSourceDialog.execute(getOwner(), tempDsc, preferenceScope, dss, true);
        } else {
            DataSourceConfiguration tempDsc = new DataSourceConfiguration("", classId); //$NON-NLS-1$
            dsc = DefaultDataSourceDialog.execute(getOwner(), tempDsc, preferenceScope, true);
        }
    }


    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Only the Escape keystroke registered in jbInit is acted on; other commands are ignored.
        if (e.getActionCommand().equals(KEY_ESCAPE)) {
            btnCancel.doClick();
        }
    }
}
