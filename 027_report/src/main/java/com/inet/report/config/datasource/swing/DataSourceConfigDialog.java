/*
 * A modal Swing dialog that edits a DataSourceConfiguration through controls built from a
 * DriverInfo parameter list, with one tab for each driver name. editConfiguration builds the
 * dialog and blocks while it is shown. It then returns the configuration only if validateAndSave
 * set saved. During layout each control is stored in valuesByGroup, keyed by driver name and then
 * by parameter name, and applyValues later reads each one back according to its control type. The
 * test-connection button and the catalog combo both save a throwaway copy of the current values
 * under a random name in store type 4, use it, and then remove it. tempConfiguration holds at most
 * one such copy at a time.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverInfo;
import com.inet.report.config.datasource.widget.DriverParameter;
import com.inet.report.config.swing.LaF;
import com.inet.report.list.StringList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * Dialog for creating/editing datasource configurations.
 * 
 */
public final class DataSourceConfigDialog extends JDialog implements ActionListener {

  // property fields -----------------------------------------------------------
  /** Determines whether the dialog was saved. */
  private boolean saved;

  // GUI fields ----------------------------------------------------------------
  private JButton okButton, cancelButton, helpButton, checkConnectionButton;
  /**
   * Holds the configuration name. It is limited to 80 characters, and validateAndSave checks it
   * for blank and duplicate names.
   */
  private JTextField nameField;
  /**
   * The line length passed to wrapHtml for parameter help tooltips; the constructor sets it to
   * 100.
   */
  private int tooltipWidth;

  // non-GUI fields ------------------------------------------------------------
  /** HashMap: (String) Group Name --> HashMap: (String) property name --> (JTextField) value/controls with values. */
  private HashMap<String, HashMap<String, Object>> valuesByGroup;
  /** The store type the configuration is saved to. */
  private int storeType;
  /** The describer of the configurable properties. */
  private final DriverInfo formModel;
  /** The configuration that was created when test connection was selected. */
  private DataSourceConfiguration tempConfiguration;
  /** The configuration to be edited. */
  private DataSourceConfiguration configuration;
  /** The URL of the configuration. */
  private String url;
  /** The database class name of the configuration. */
  private String  databaseClassname;
  /** The driver class name of the configuration. */
  private String  driverClassname;
  /** The connection used to load the catalogs. */
  private Connection connection;

  /**
   * Creates and displays the configuration dialog.
   * @param parentWindow the parent window of the dialog.
   * @param configuration the configuration to be edited.
   * @param storeType the store type the configuration shall be saved to.
   * @param model the describer of the configurable properties.
   * @return the configuration, null if the dialog wasn't accepted (meaning it was cancelled).
   */
  public static DataSourceConfiguration editConfiguration(Frame parentWindow, DataSourceConfiguration configuration, int storeType, DriverInfo model) {
    // The dialog is modal, so setVisible returns only after the dialog is disposed, and only then
    // is saved read.
    DataSourceConfigDialog dialog = new DataSourceConfigDialog(parentWindow, configuration, storeType, model);
    dialog.setVisible(true);
    // Cancel, Escape and closing the window all dispose without setting saved, so each of them
    // yields null.
    return dialog.saved ? dialog.configuration : null;
  }

  /**
   * The single constructor.
   */
  private DataSourceConfigDialog(Frame parentWindow, DataSourceConfiguration configuration, int storeType, DriverInfo model) {
    // True makes the dialog modal, which editConfiguration depends on to read the result after
    // setVisible.
    super(parentWindow, true);
    this.tooltipWidth = 100;
    this.valuesByGroup = new HashMap<String, HashMap<String, Object>>();
    this.storeType = storeType;
    this.configuration = configuration;
    this.formModel = model;
    this.okButton = new JButton(UiResources.getString("ok"));
    this.cancelButton = new JButton(UiResources.getString("cancel"));
    this.helpButton = new JButton(UiResources.getString("help"));
    this.checkConnectionButton = new JButton(UiResources.getString("dsc.checkConnection"));

    // No control in this dialog edits these three values; applyValues writes them back as they
    // were read here, and the driver class also decides whether the test button starts enabled.
    this.url = this.configuration.getUrl();
    this.databaseClassname = this.configuration.getDatabaseClassname();
    this.driverClassname = this.configuration.getDriverClassname();

    // buildLayout reads formModel and configuration, so it must run after both are assigned.
    buildLayout();
  }

  /**
   * Builds the layout of the dialog.
   */
  private void buildLayout() {
    Container cont = getContentPane();
    cont.setLayout(new BorderLayout());

    setTitle(formModel.getName());

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(
      LaF.createNorthPanel(formModel.getName(), formModel.getDescription(), UiResources.getIcon("defaultDriver.gif")),
      BorderLayout.NORTH);
    JPanel basePanel = new JPanel(new BorderLayout());
    basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // the panel that contains the config label and config textfield
    JPanel configPanel = new JPanel(new BorderLayout());
    configPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    JLabel configLabel = new JLabel(UiResources.getString("dsc.config_name"));
    configLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    this.nameField = new JTextField();
    // The document is replaced before setText so that the initial name goes into the 80-character
    // limited document and is not lost with the default one.
    this.nameField.setDocument(new LimitedDocument(80));
    this.nameField.setText(this.configuration.getConfigurationName());
    configPanel.add(configLabel, BorderLayout.WEST);
    configPanel.add(this.nameField, BorderLayout.CENTER);

    // the property editors
    JTabbedPane tabbedPane = new JTabbedPane();
    // Fixes the preferred size of the tab area; groups with more rows than fit scroll inside their
    // own JScrollPane.
    tabbedPane.setPreferredSize(new Dimension(500, 260));

    // add the config panel and the tabbed pane
    basePanel.add(configPanel, BorderLayout.NORTH);
    basePanel.add(tabbedPane, BorderLayout.CENTER);

    mainPanel.add(basePanel, BorderLayout.CENTER);

    // add buttons
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    buttonsPanel.setBorder(LaF.getBorder(0));
    buttonsPanel.add(this.checkConnectionButton);
    buttonsPanel.add(this.okButton);
    buttonsPanel.add(this.cancelButton);
    buttonsPanel.add(this.helpButton);
    mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

    // Maps each driver name to the GridBag panel inside its tab. It is used only while laying out,
    // while valuesByGroup keeps the controls for saving.
    HashMap<String, JPanel> propPanelsByGroup = new HashMap<String, JPanel>();
    // add the editors
    for (int index = 0, row = 0, numParams = formModel.getParameterCount(); index < numParams; index++) {
      String group;
      DriverParameter curParam = formModel.getParameter(index);
      String curDrvName = group = curParam.getDriverName();
      // A tab is created only for the first parameter of each driver name; later parameters with
      // the same name are added to the existing panel.
      if (curDrvName != null && !propPanelsByGroup.containsKey(curDrvName)) {
        // create panel for current group
        row = 0;
        String curGroupName = curParam.getGroupName();
        // Without a group name, the tab title comes from the resource string keyed by the driver
        // name.
        if (curGroupName == null || curGroupName.length() == 0) {
          curGroupName = UiResources.getString(curDrvName);
        }
        JPanel curPanel = new JPanel(new GridBagLayout());
        // A filler placed at row getParameterCount() always lies below every parameter row,
        // because no group has more rows than there are parameters. Its weighty of 1.0 takes the
        // spare height, so the rows stay packed at the top.
        curPanel.add(new JPanel(), new GridBagConstraints(0, formModel.getParameterCount(),
                                                          2, 1,
                                                          0.0, 1.0,
                                                          GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                                                          new Insets(5, 10, 5, 0), 0, 0));

        JScrollPane scrollPane = new JScrollPane(curPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Scrolls 5 pixels per unit step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(5);
        tabbedPane.add(toHtml(curGroupName), scrollPane);
        propPanelsByGroup.put(curDrvName, curPanel);
        valuesByGroup.put(curDrvName, new HashMap<String, Object>());
      }
      String key = curParam.getName();
      // The parameter's value is used as the label text; if it is empty, the resource string keyed
      // by the parameter name is used instead.
      String label = curParam.getValue();
      if (label == null || label.length() == 0) {
        label = UiResources.getString(key);
      }
      JLabel labelComp = new JLabel(toHtml(label));
      // Help text longer than 100 characters is broken into several HTML lines so that the tooltip
      // stays narrow.
      labelComp.setToolTipText(wrapHtml(curParam.getHelp(), tooltipWidth));

      // createEditor returns null for type 9, so such a parameter gets no row, no stored control,
      // and no increase of row.
      Component com = createEditor(curParam, this);
      if (com != null) {
        // The "class" editor keeps the test button enabled exactly while the field holds non-blank
        // text. The cast requires this parameter's editor to be a plain JTextField.
        if (curParam.getName().equals("class")) {
          final JTextField classField = (JTextField)com;
          classField.getDocument().addDocumentListener(new DocumentListener() {
            public final void changedUpdate(DocumentEvent e) {
              updateButtonState();
            }
            public final void insertUpdate(DocumentEvent e) {
              updateButtonState();
            }
            public final void removeUpdate(DocumentEvent e) {
              updateButtonState();
            }

            private void updateButtonState() {
              DataSourceConfigDialog.this.checkConnectionButton.setEnabled(classField.getText().trim().length() > 0);
            }
          });
        }

        // The label goes in column 0 with no horizontal weight; the editor goes in column 1 with
        // weightx 1.0, so it takes the remaining width.
        propPanelsByGroup.get(group).add(
          labelComp, new GridBagConstraints(0, row,
                                            1, 1,
                                            0.0, 0.0,
                                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 10, 5, 0), 0, 0));

        propPanelsByGroup.get(group).add(
          com, new GridBagConstraints(1, row,
                                      1, 1,
                                      1.0, 0.0,
                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                      new Insets(5, 10, 5, 10), 0, 0));

        // Keyed by parameter name, so two parameters with the same name in one group leave only
        // the later control to be saved.
        valuesByGroup.get(group).put(key, com);
        row++;
      }
    }

    cont.add(mainPanel, BorderLayout.CENTER);

    this.okButton.addActionListener(this);
    this.cancelButton.addActionListener(this);
    this.helpButton.addActionListener(this);
    this.checkConnectionButton.addActionListener(this);

    // Escape anywhere inside the main panel disposes the dialog like Cancel, so saved stays false.
    KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    InputMap inputMap = mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(escapeKeyStroke, "escape");
    mainPanel.getActionMap().put("escape", new AbstractAction() {
      public final void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    // disable 'Test Connection' button if there isn't a class name defined.
    this.checkConnectionButton.setEnabled(this.driverClassname != null && this.driverClassname.trim().length() > 0);

    // Pressing Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(this.okButton);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Centering comes last so that it uses the finished layout.
    LaF.center(this);
  }

  /**
   * Wraps a text with HTML tags.
   * 
   * @param text a <code>String</code> containing the text to wrap
   * @return a <code>String</code> with the HTML-wrapped text
   */
  private String toHtml(String text) {
    // -1 turns off line breaking, so the text is only wrapped in html tags.
    return wrapHtml(text, -1);
  }

  /**
   * Wraps a text with HTML tags, breaks lines at the next space after the defined length.
   * 
   * @param text a <code>String</code> containing the text to wrap
   * @param wrapAt an <code>int</code> defining the maximum line length (-1 for infinity)
   * @return a <code>String</code> with the HTML-wrapped text
   */
  private static String wrapHtml(String text, int wrapAt) {
    String wrapedHtml;
    // Text no longer than wrapAt is left on one line.
    if (wrapAt == -1 || text.length() <= wrapAt) {
      wrapedHtml = text;
    } else {
      StringBuffer wrapText = new StringBuffer(text);
      StringBuffer output = new StringBuffer();
      // The search for a break starts at wrapAt + 1. For example, "aaa bbb ccc" with wrapAt 5
      // finds the space at 7, emits "aaa bbb<br>", and keeps " ccc", so the space begins the next
      // line.
      int nextIndex = wrapAt + 1;
      int remaining = wrapText.length();
      while (remaining > wrapAt) {
        nextIndex = wrapText.indexOf(" ", nextIndex);
        // With no further space, the whole rest becomes the last line and remaining drops to 0,
        // which ends the loop.
        if (nextIndex == -1) {
          nextIndex = remaining;
        }
        // Subtracting the emitted length keeps remaining equal to the buffer length after the
        // delete below.
        remaining -= nextIndex;
        output.append(wrapText.substring(0, nextIndex));
        output.append("<br>");
        wrapText.delete(0, nextIndex);
      }
      output.append(wrapText);
      wrapedHtml = output.toString();
    }
    // The html wrapper makes Swing labels and tooltips render the inserted <br> tags.
    return "<html>" + wrapedHtml + "</html>";
  }

  /**
   * Called when 'Ok' is pressed.
   */
  private void onOk() {
    // On a validation failure saved stays false and the dialog stays open, with focus already
    // moved to the name field.
    validateAndSave();
    if (this.saved) {
      dispose();
    }
  }

  /**
   * Transfers the values from the controls and the members to the specified configuration.
   * @param configuration the configuration that will receive the properties.
   */
  private void applyValues(DataSourceConfiguration configuration) {
    // The member strings are written first; after that each stored control is written as a
    // property named by its parameter key.
    configuration.setUrl(this.url);
    configuration.setDriverClassname(this.driverClassname);
    configuration.setDatabaseClassname(this.databaseClassname);

    // grab property names with values
    Object[] groups = this.valuesByGroup.keySet().toArray();
    for (int i = 0; i < groups.length; i++) {
      Object[] keys = valuesByGroup.get(groups[i]).keySet().toArray();
      HashMap<?,?> conf = valuesByGroup.get(groups[i]);
      for (int x = 0; x < keys.length; x++) {
        Object value = conf.get(keys[x]);
        String key = keys[x].toString();
        // MappedComboBox is tested before JComboBox because the catalog MappedComboBox is cast to
        // JComboBox in its popup listener, and the specific branch must win so that getValue is
        // used.
        if (value instanceof JTextField) {
          configuration.addProperty(key, ((JTextField)value).getText().trim());
        } else if (value instanceof MappedComboBox) {
          configuration.addProperty(key, ((MappedComboBox)value).getValue());
        } else if (value instanceof JComboBox) {
          // For the boolean editor this yields "true" or "false".
          configuration.addProperty(key, ((JComboBox)value).getSelectedItem().toString().trim());
        } else if (value instanceof JPanel) { // either password field or file field
          for (int index = 0, count = ((JPanel)value).getComponentCount(); index < count; index++) {
            if (((JPanel)value).getComponent(index) instanceof JTextField) {
              configuration.addProperty(key, ((JTextField)((JPanel)value).getComponent(index)).getText());
            }
            if (((JPanel)value).getComponent(index) instanceof JCheckBox && key.equals("password")) {
              configuration.setSavePassword(((JCheckBox)((JPanel)value).getComponent(index)).isSelected());
            }
          }
        }
      }
    }
  }

  /**
   * Validates and saves the configuration.
   */
  private void validateAndSave() {
    // A blank or whitespace-only name shows a message and returns without saving.
    String name = this.nameField.getText().trim();
    if (name.length() == 0) {
      UiResources.showMessage(this, "dsc.enterConfigName");
      this.nameField.requestFocus();
      return;
    }
    // A new or changed name is rejected if it already exists in this store type. Otherwise the old
    // stored entry is removed and a fresh configuration is created under the new name.
    if (!name.equals(configuration.getConfigurationName())) {
      if (DataSourceConfigurationManager.exists(name, this.storeType)) {
        UiResources.showMessage(this, "dsc.configNameAlreadyExists");
        this.nameField.requestFocus();
        return;
      }
      // remove old one
      String oldName = this.configuration.getConfigurationName();
      if (oldName != null && oldName.length() > 0) {
        // A configuration with no previous name has nothing to remove.
        DataSourceConfigurationManager.removeDatasourceConfiguration(oldName, this.storeType);
      }
      // The fresh object gets its content from the applyValues call below, taken from the controls
      // and the copied url and class fields.
      configuration = DataSourceConfigurationManager.createDataSourceConfiguration(name, this.storeType);
    }
    applyValues(this.configuration);
    DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, this.storeType);
    // saved is set only after the save call has returned.
    this.saved = true;
  }

  /**
   * factory method that creates either a text or a file chooser as per value
   * @param dp the parameter describing needed component
   * @param parent the dialog that owns the created control
   * @return the created control.
   */
  private Component createEditor(DriverParameter dp, final DataSourceConfigDialog parent) {
    // Builds the control for one parameter according to its type code and fills it from the
    // configuration's current property value.
    final String key = dp.getName();
    final int type = dp.getType();
    switch(type) {
      case 3: // boolean
        // Only the exact string "true" selects index 0; null or any other value selects "false".
        JComboBox box = new JComboBox(new Object[] { "true", "false" });
        String value = this.configuration.getProperty(key);
        if ("true".equals(value)) {
          box.setSelectedIndex(0);
        } else {
          box.setSelectedIndex(1);
        }
        return box;
      case 1: // text, or a selection if options are given
        // A parameter with options becomes a MappedComboBox, whose getValue is what applyValues
        // saves.
        if (dp.hasOptions()) {
          MappedComboBox cBox = new MappedComboBox();
          cBox.setItems(dp.getOptions());
          cBox.setValue(this.configuration.getProperty(key));
          return cBox;
        }
        return new JTextField(this.configuration.getProperty(key));
      case 7: // password
        // The password field goes north and the save-password checkbox south; applyValues finds
        // both by type inside this panel.
        JPanel pp = new JPanel(new BorderLayout());
        JPasswordField passField = new JPasswordField(this.configuration.getProperty(key));
        JCheckBox cBox = new JCheckBox(UiResources.getString("savingpassword"));
        cBox.setSelected(this.configuration.isSavePassword());
        pp.add(passField, BorderLayout.NORTH);
        pp.add(cBox, BorderLayout.SOUTH);
        return pp;
      case 4: // file
      case 5: // jar or zip file
      case 8: // folder
        JPanel panel = new JPanel(new GridBagLayout());
        // The field is final so that the browse button's listener can write the chosen path into
        // it.
        final JTextField field = new JTextField(this.configuration.getProperty(key));
        JButton button = new JButton(UiResources.getIcon("openFile.gif"));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(field.getText()));
            chooser.setMultiSelectionEnabled(false);
            // For type 5 the filter shows directories and names ending in "jar" or "zip".
            if (5 == type) {
              chooser.setFileFilter(new FileFilter() {
                @Override
                public final boolean accept(File f) {
                  if (f.isDirectory()) {
                    return true;
                  }
                  if (f.getName().endsWith("jar") || f.getName().endsWith("zip")) {
                    return true;
                  }
                  return false;
                }

                @Override
                public final String getDescription() {
                  return (UiResources.getString("dsc.jar_zip"));
                }
              });
            } else if (8 == type) {
              // For type 8 only directories can be chosen, and the chooser opens in the folder
              // already entered.
              chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
              chooser.setDialogTitle(UiResources.getString("dsc.selectfolder"));
              chooser.setCurrentDirectory(new File(field.getText()));
            }
            // Only an approved choice replaces the field text; cancelling leaves the field
            // unchanged.
            if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(parent)) {
              field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
          }

        });
        panel.add(field, new GridBagConstraints(0, 0,
                                                         1, 1,
                                                         1.0, 0.0,
                                                         GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                         new Insets(0, 0, 0, 0), 0, 0));
        panel.add(button, new GridBagConstraints(1, 0,
                                                         1, 1,
                                                         0.0, 0.0,
                                                         GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                         new Insets(0, 0, 0, 0), 0, 0));
        return panel;
      case 6: // catalog
        // The catalog combo starts with only the stored value; its item list is reloaded from the
        // database each time the popup opens.
        MappedComboBox catalogCombo = new MappedComboBox();
        catalogCombo.setValue(this.configuration.getProperty(key));
        catalogCombo.addPopupMenuListener(new PopupMenuListener() {
          // Set while the popup is being re-shown, so that a nested will-become-visible event does
          // not load the catalogs again.
          private boolean updating;

          public final void popupMenuCanceled(PopupMenuEvent e) {
          }

          public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          }

          public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // avoids endless recursion in case the following call to SetPopupVisible()
            // fires a PopupMenuWillBecomeVisible event.
            if (!this.updating) {
              JComboBox comboBox = (JComboBox)e.getSource();
              // Connects using the current, unsaved control values by way of a temporary
              // configuration.
              StringList list = parent.loadCatalogs();
              comboBox.setModel(new DefaultComboBoxModel<>(list.toArray()));
              try {
                this.updating = true;
                // Re-shows the popup after the model swap so that it opens with the freshly loaded
                // items.
                comboBox.getUI().setPopupVisible(comboBox, true);
              } finally {
                this.updating = false;
              }
            }
          }
        });
        return catalogCombo;
      case 9: // no editor
        return null;
    }
    // Any type code not handled above falls back to a plain text field.
    return new JTextField(this.configuration.getProperty(key));
  }

  /**
   * Creates a configuration that can be used to test the connection with.
   * @return the created configuration.
   */
  private DataSourceConfiguration createTempConfiguration() {
    // Any earlier temporary configuration is removed from the store first, so only one exists at a
    // time.
    if (this.tempConfiguration != null) {
      removeTempConfiguration();
    }

    // The name is the hex time followed by a hex random int. For example, time 255 and random 16
    // give "ff10". If the random int is negative, Integer.toHexString gives its 8-digit
    // two's-complement form.
    long timeValue = System.currentTimeMillis();
    this.tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(
      Long.toHexString(timeValue) + Integer.toHexString(new Random().nextInt()),
      4);

    // The temporary copy gets the current control values, which may not have been saved yet.
    applyValues(this.tempConfiguration);

    // make sure the configuration is stored.
    DataSourceConfigurationManager.saveDataSourceConfiguration(this.tempConfiguration, 4);
    return this.tempConfiguration;
  }

  /**
   * Removes the created temp configuration
   */
  private void removeTempConfiguration() {
    DataSourceConfigurationManager.removeDatasourceConfiguration(
      this.tempConfiguration.getConfigurationName(),
      4);
    this.tempConfiguration = null;
  }

  /**
   * Tests the connection by creating a temp configuration.
   */
  private void testConnection() {
    // createTempConfiguration has already stored the new object in tempConfiguration before this
    // assignment.
    this.tempConfiguration = createTempConfiguration();
    boolean removed = false;
    try {
      String password = this.tempConfiguration.getPassword();
      // this ensures that the password will be available
      if ((password == null || password.equals("")) && !this.tempConfiguration.isSavePassword()) {
        // The prompt shows the edited configuration's name, not the random temporary one.
        password = PasswordDialog.execute(UiResources.getParentFrame(this), this.configuration.getConfigurationName());
        // Cancelling removes the temporary configuration right away; removed keeps the finally
        // block from removing it a second time.
        if (password == null) { // user cancelled
          removeTempConfiguration();
          removed = true;
          return;
        }
        // The entered password is set only on the temporary copy that is being tested.
        this.tempConfiguration.setPassword(password);
      }
      // checkConnection returning null means success; otherwise its text is appended to the
      // failure message.
      String res = this.tempConfiguration.checkConnection();
      if (null == res) {
        res = UiResources.getString("dsc.connectionValid");
      } else {
        res = UiResources.getString("dsc.connectionInvalid") + " " + res;
      }
      UiResources.showMessage(this, res);
    } finally {
      // The temporary configuration is removed even if checkConnection throws.
      if (this.tempConfiguration != null && !removed) {
        removeTempConfiguration();
      }
    }
  }

  /**
   * Loads a list of the catalogs.
   * 
   * @return a StringList containing all catalog names.
   */
  private StringList loadCatalogs() {
    String configName = createTempConfiguration().getConfigurationName();

    // An empty engine supplies a DatabaseTables to which a datasource can be attached by
    // configuration name.
    Engine jrc = RDC.createEmptyEngine();
    StringList catalogList = new StringList();
    try {
      DatabaseTables dt = jrc.getDatabaseTables();
      dt.createDatasource(configName);
      // Only the first datasource is used; it is the one just created from the temporary
      // configuration.
      this.connection = dt.getDatasource(0).getConnection();
      if (this.connection != null) { // just ensure that there is a connection
        // JDBC getCatalogs returns one row per catalog, with the catalog name in column 1.
        ResultSet tables = this.connection.getMetaData().getCatalogs();
        while (tables.next()) {
          catalogList.add(tables.getString(1));
        }
        this.connection.close();
        this.connection = null;
      }
    } catch (ReportException exc) {
      if (ReportViewerSupport.isErrorEnabled()) {
        ReportViewerSupport.logWarning(exc.getMessage());
      }
    } catch (SQLException exc) {
      if (ReportViewerSupport.isDetailEnabled()) {
        ReportViewerSupport.logDebug(exc.getMessage());
      }
    } finally {
      // always remove temp configuration.
      removeTempConfiguration();
    }
    return catalogList;
  }

  /**
   * Builds html document describing all fields of the driver.
   * @return html document describing all fields of the driver
   */
  private String buildHelpHtml() {
    // A non-empty help text on the model is returned as is. The first call builds the table and
    // stores it with setHelpText, so later calls reuse it.
    if (formModel.getHelpText().length() > 0) {
      return formModel.getHelpText();
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<html>\n  <head>\n");
    buf.append("    <style type=\"text/css\">\n");
    buf.append("      <!--\n        body { font-family: Arial, Verdana; }\n      -->\n");
    buf.append("    </style>\n  </head>\n  <body>\n");
    buf.append("    <table cellspacing=\"0\" cellpadding=\"4\">\n");
    String curGroup = null;
    for (int i = 0, count = formModel.getParameterCount(); i < count; i++) {
      DriverParameter curParam = formModel.getParameter(i);
      String key = curParam.getName();
      String label = curParam.getValue();
      if (label == null || label.length() == 0) {
        label = UiResources.getString(key);
      }
      // A new section starts whenever a parameter's driver name differs from the one before it, so
      // parameters are expected to be grouped by driver name.
      if (curGroup != curParam.getDriverName()) {
        if (curGroup != null) {
          // A blank row separates each section from the one before it; the first section gets
          // none.
          buf.append("      <tr><td colspan=\"2\">&nbsp</td></tr>");
        }
        curGroup = curParam.getDriverName();
        String curGroupName = curParam.getGroupName();
        if (curGroupName == null || curGroupName.length() == 0) {
          // no group name specified for this parameter
          curGroupName = UiResources.getString(curGroup);
        }
        // Each section has a heading row followed by a row of column titles for name and
        // description.
        buf.append("      <tr><td colspan=\"2\">");
        buf.append("        <h3>").append(curGroupName).append("</h3>\n");
        buf.append("      </td></tr>");
        buf.append("      <tr><td><b>").append(UiResources.getString("property_name")).append("</b></td>");
        buf.append("        <td><b>").append(UiResources.getString("property_descr")).append("</b></td>");
        buf.append("      </tr>");
      }
      buf.append("      <tr>");
      buf.append("        <td valign=\"top\"><nobr>").append(label).append("</nobr></td>");
      buf.append("        <td valign=\"top\">");
      // The help text is inserted as raw html without escaping.
      buf.append(curParam.getHelp());
      buf.append("</td>");
      buf.append("      </tr>");
    }

    buf.append("    </table>");
    buf.append("  </body>\n");
    buf.append("</html>\n");
    formModel.setHelpText(buf.toString());
    return buf.toString();
  }

  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    // Each button's click is routed by comparing the event source with the button fields.
    if (source == this.cancelButton) {

      // Cancel disposes without calling validateAndSave, so saved stays false.
      dispose();
    } else if (source == this.okButton) {

      onOk();
    } else if (source == this.helpButton) {

      // The help window is owned by this dialog and is not modal, so the configuration dialog
      // stays usable.
      final JDialog dbgDiag = new JDialog(this, UiResources.getString("help") + " - " + formModel.getName());
      dbgDiag.getContentPane().setLayout(new BorderLayout());
      JScrollPane sPane = new JScrollPane();

      JEditorPane ePane = new JEditorPane();
      ePane.setContentType("text/html");
      ePane.setFont(ePane.getFont().deriveFont(Font.BOLD));
      ePane.setText(buildHelpHtml());
      ePane.setEditable(false);
      ePane.setPreferredSize(new Dimension(680, 600));
      ePane.setMinimumSize(new Dimension(680, 600));
      // Moving the caret to 0 scrolls the help text to its top after setText.
      ePane.setCaretPosition(0);
      sPane.setViewportView(ePane);
      dbgDiag.getContentPane().add(sPane, BorderLayout.CENTER);
      dbgDiag.pack();
      dbgDiag.setVisible(true);
    } else if (source == this.checkConnectionButton) {

      testConnection();
    }
  }
}
