package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverListBuilder;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;
import com.inet.report.util.ClassFinder;

import java.awt.Color;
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
 * The driver list dialog displays a list of all available JDBC drivers.
 */
class DriverListDialog extends JDialog implements ActionListener {

  private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());
  private static final String KEY_ESCAPE = "escape";

  /**
   * Rows are name, class name, company and version, matching the column identifiers set in
   * buildGui. addRow keeps rows sorted by column 0 and drops repeated bare classes.
   */
  private DefaultTableModel tableModel = new DefaultTableModel(0, 4) {
    public void addRow(Object[] row) {
      String name = row[0].toString();
      String realName = row[1].toString();
      // A row is a named driver when its display name differs from its class name. Otherwise it is
      // a bare class name.
      boolean isDriver = !name.equals(realName);

      int rowCount = getRowCount();
      // if realName was not set, check if driver was already added
      if (!isDriver) {
        // Only bare classes are deduplicated: one whose class already appears in column 1 under
        // any name is skipped. Named drivers are always added.
        for (int i = 0; i < rowCount; i++) {
          if (realName.equals(getValueAt(i, 1).toString())) {
            return;
          }
        }

        // replace name with a shorter name
        if (name.indexOf('.') != -1) {
          // Reduces the name to the part after the last dot, e.g. "org.example.Driver" becomes
          // "Driver". The change is written back into the caller's row array.
          name = name.substring(name.lastIndexOf('.') + 1, name.length());
        }
        row[0] = name;
      }

      String compareName = name;
      // The row is inserted before the first name that sorts higher, ignoring case. Equal names
      // keep arrival order. Example: existing "Alpha", "Gamma", new "beta" lands at index 1.
      for (int i = 0; i < rowCount; i++) {
        if (getValueAt(i, 0).toString().compareToIgnoreCase(compareName) > 0) {
          super.insertRow(i, row);
          return;
        }
      }
      super.addRow(row);
    }

    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };

  // the chosen configuration
  private DataSourceConfiguration configuration;
  /**
   * Holds the aliases returned with the driver list. It is cleared and refilled on every load.
   */
  private HashMap driverNames = new HashMap();

  // GUI
  private JTable table = new JSortedTable(tableModel);
  private JScrollPane scrollPane;
  private JButton okButton = new JButton(messages.getMsg("ok"));
  private JButton cancelButton = new JButton(messages.getMsg("cancel"));
  private JButton helpButton = new JButton(messages.getMsg("help"));
  private JButton searchButton = new JButton(messages.getMsg("dl.searchInClasspath"));
  private int mode;
  
  
  /**
   * Creates a Dialog with optional parent.
   * 
   * @param parent the parent window.
   */
  public DriverListDialog(Frame parent, int mode) {
    super(parent, true);
    init(mode);
  }

  /**
   * Creates a Dialog with optional parent.
   * 
   * @param parent the parent window.
   */
  public DriverListDialog(Dialog parent, int mode) {
    super(parent, true);
    init(mode);
  }

  /**
   * init the dialog.
   * 
   * @param mode the mode.
   */
  private void init(int mode) {
    this.mode = mode;
    setName("dldialog");
    buildGui();
  }
  
  /**
   * Add connectable drivers to the driver list.
   */
  void reloadDrivers() {
    List ds = BaseUtils.parseUrls(ConfigurationManager.getInstance().getCurrent().get("libDirectory"));
    // A modal progress dialog blocks here while the libDirectory entries are scanned. Drivers are
    // collected only after the scan ends.
    ProgressDialog.show((Window)getParent(), ClassFinder.create(ds));
    driverNames.clear();
    // Rows are cleared before refilling. Otherwise addRow would skip every known bare class and
    // add every named driver a second time.
    tableModel.setRowCount(0);
    List<Object[]> list = new ArrayList<>();
    HashMap aliases = new HashMap<>();
    DriverListBuilder.getInstance(Locale.getDefault()).collectDrivers(list, aliases);

    // add the drivers to the list
    for (Object[] ji : list) {
      tableModel.addRow(ji);
    }
    driverNames.putAll(aliases);
  }

  /**
   * Build the GUI of the dialog.
   */
  private void buildGui() {
    java.awt.event.ActionListener alistener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        Object source = e.getSource();

        if (source == okButton) {
          confirm();
        } else if (source == cancelButton) {
          DriverListDialog.this.dispose();
        } else if (source == helpButton) {
          HelpLauncher.showTopic(DriverListDialog.this, "DriverList");
        } else if (source == searchButton) {
          driverNames.clear();
          reloadDrivers();
        }
      }
    };

    cancelButton.addActionListener(alistener);
    helpButton.addActionListener(alistener);
    okButton.addActionListener(alistener);
    searchButton.addActionListener(alistener);

    cancelButton.setName("inet.lib.cancel"); // must not be localized
    helpButton.setName("inet.lib.help");  // must not be localized
    okButton.setName("inet.lib.ok"); // must not be localized
    searchButton.setName("dldialog.search"); // must not be localized

    // get all drivers
    driverNames.clear();
    List<Object[]> list = new ArrayList<>();
    HashMap aliases = new HashMap<>();
    DriverListBuilder.getInstance(Locale.getDefault()).collectDrivers(list, aliases);
    // add the drivers to the list
    for (Object[] ji : list) {
      tableModel.addRow(ji);
    }
    driverNames.putAll(aliases);
    
    scrollPane = new JScrollPane(table);

    table.setDefaultRenderer(Object.class, new ValueCellRenderer());
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double left click acts like the OK button.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
          confirm();
        }
      }
    });

    table.setName("dldialog.table"); // must not be localized
    table.setShowVerticalLines(false);    
    table.setShowHorizontalLines(false);    
    table.setIntercellSpacing(new Dimension(0, 0));    
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setPreferredScrollableViewportSize(new Dimension(400, 260));
    // Column order must match the row arrays from collectDrivers, because column 1 is read as the
    // class name by addRow and confirm.
    tableModel.setColumnIdentifiers(new Object[] {
      messages.getMsg("driver"), messages.getMsg("dl.className"), messages.getMsg("dl.driverCompany"), messages.getMsg("dl.driverVersion")
    });
    TableColumnModel columns = table.getColumnModel();
    columns.getColumn(0).setPreferredWidth(150);
    columns.getColumn(1).setPreferredWidth(130);
    columns.getColumn(2).setPreferredWidth(130);
    columns.getColumn(3).setPreferredWidth(50);

    setTitle(messages.getMsg("dl.title"));

    Container contentpane = getContentPane();
    contentpane.setLayout(new GridBagLayout());

    // page header
    JPanel header = LaF.createNorthPanel(messages.getMsg("dl.subtitle"),
            messages.getMsg("dl.description"),
            messages.getIcon("defaultDriver.png"));
    contentpane.add(header, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    JPanel contPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

    // get color from table
    Color bgColor = table.getBackground();
    scrollPane.getViewport().setBackground(bgColor);
    scrollPane.setMinimumSize(new Dimension(300, 200));

    // table within contentpane
    contentpane.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

    contentpane.add(contPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // bottom button panel
    contPanel.setBorder(LaF.getBorder(1));
    contPanel.add(searchButton);
    contPanel.add(okButton);
    contPanel.add(cancelButton);
    contPanel.add(helpButton);
    
    //Use this for registerKeyboardAction
    contPanel.registerKeyboardAction(this, KEY_ESCAPE, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    LaF.center(this);
  }

  /**
   * Show the dialog and return the chosen Driver.
   * 
   * @param parent the parent window.
   * @param mode the mode of the dialog.
   *
   * @return Driver when OK was pressed, null otherwise.
   */
  static DataSourceConfiguration showDriverList(Window parent, int mode) {
    DriverListDialog dd;
    if (parent instanceof Dialog) { 
      dd = new DriverListDialog((Dialog) parent, mode);
    } else {
      dd = new DriverListDialog((Frame) parent, mode);
    }
    dd.setVisible(true);
    // The dialog is modal, so this call blocks until it closes. configuration stays null on
    // cancel, escape or when nothing was chosen.
    return dd.configuration;
  }

  /**
   * Return the current selection after mouse double-click or the OK-button was pressed.
   */
  void confirm() {
    // Without a selected row nothing happens and the dialog stays open.
    if (table.getSelectedRow() != -1) {
      selectDriver(tableModel.getValueAt(table.getSelectedRow(), 1).toString());
    }
  }

  /**
   * Adds a selected driver either to the JDBC only dialog or to the stylesheet dialog (if a stylesheet exists for this driver).
   * 
   * @param dn the value of column 1 for the selected row.
   */
  void selectDriver(String dn) {
    // Disposed first, so the follow-up dialog opens on this dialog's owner. The selection is still
    // read from the table afterwards.
    dispose();

    String key0 = tableModel.getValueAt(table.getSelectedRow(), 0).toString();
    // The display name in column 0 decides the path. A registered style opens the widget dialog
    // with stylesheet defaults; otherwise the plain dialog gets the class name dn.
    DriverStyle style = DriverStyleRegistry.getInstance(Locale.getDefault()).getDriverByName(key0);
    if (style != null) {
      DataSourceConfiguration conf = new DataSourceConfiguration("", style.getDriverClassName());
      conf.putStylesheetDefaultValues(style);
      configuration = WidgetConfigDialog.edit(getOwner(), conf, mode, style);
    } else {
      DataSourceConfiguration conf = new DataSourceConfiguration("", dn);
      configuration = DataSourceConfigDialog.showDialog(getOwner(), conf, mode);
    }
  }

  /**
   * This method handles action fired when the user pressed the escape key.
   * 
   * @param event An event fired by pressing the escape key.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getActionCommand().equals(KEY_ESCAPE)) {
      cancelButton.doClick();
    }
  }

}
