/*
 * A modal dialog that asks where a data source configuration should be kept: run once, system
 * store or user store. On OK the system choice saves with store type 1, the user choice saves with
 * store type 2, and run once saves nothing; the dialog then closes. showDialog blocks until the
 * dialog is disposed and returns the configuration it was given in every case, so the choice is
 * visible only through the save.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.swing.InetTitlePanel;
import com.inet.report.config.swing.LaF;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A Dialog that lets the user specify where a configuration should be stored to.
 * 
 */
public final class DataSourceStoreDialog extends JDialog implements ActionListener {

  // GUI fields ----------------------------------------------------------------
  private JButton okButton;
  /**
   * The three radio buttons share one ButtonGroup, so exactly one of them is selected at any time.
   */
  private JRadioButton runOnceButton;
  private JRadioButton systemStoreButton;
  private JRadioButton userStoreButton;
  // fields --------------------------------------------------------------------
  private DataSourceConfiguration configuration;

  /**
   * Create and show the dialog.
   * @param parentWindow the parent window (needed for modal dialogs).
   * @param configuration the configuration to be saved.
   * @return the accepted configuration
   */
  public static DataSourceConfiguration showDialog(Frame parentWindow, DataSourceConfiguration configuration) {
    // The dialog is modal, so setVisible returns only after OK or after the window is closed.
    DataSourceStoreDialog dialog = new DataSourceStoreDialog(parentWindow, configuration);
    dialog.setVisible(true);
    // Returns the argument whatever was chosen, including when the window is closed without
    // pressing OK.
    return configuration;
  }

  /**
   * Standard constructor
   * @param parentWindow the parent window of the dialog
   * @param configuration the configuration to be saved
   */
  private DataSourceStoreDialog(Frame parentWindow, DataSourceConfiguration configuration) {
    // True makes the dialog modal, which showDialog relies on to block.
    super(parentWindow, true);
    this.configuration = configuration;
    this.buildLayout();
  }

  /**
   * Builds the layout of the dialog.
   */
  private void buildLayout() {
    this.okButton = new JButton(UiResources.getString("ok"));

    this.runOnceButton = new JRadioButton(UiResources.getString("rds.runonce"));
    this.systemStoreButton = new JRadioButton(UiResources.getString("rds.systemstore"));
    this.userStoreButton = new JRadioButton(UiResources.getString("rds.userstore"));
    ButtonGroup bg = new ButtonGroup();
    bg.add(this.runOnceButton);
    bg.add(this.systemStoreButton);
    bg.add(this.userStoreButton);
    // Run once is preselected, so pressing OK without a change stores nothing.
    this.runOnceButton.setSelected(true);

    setTitle(UiResources.getString("dsm.title"));
    Icon icon = UiResources.getIcon("defaultDriver.gif");
    InetTitlePanel headPanel = LaF.createNorthPanel(UiResources.getString("rds.subtitle"),
                                                    UiResources.getFormattedString("rds.description", configuration.getConfigurationName()),
                                                    icon);
    // create the buttons
    Box radioPanel = Box.createVerticalBox();

    JPanel buttonsPanel = new JPanel();
    radioPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    radioPanel.add(this.runOnceButton);
    radioPanel.add(this.systemStoreButton);
    radioPanel.add(this.userStoreButton);
    buttonsPanel.setBorder(LaF.getBorder(0));
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    buttonsPanel.add(this.okButton);

    // add the controls to the dialog
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(headPanel, BorderLayout.NORTH);
    getContentPane().add(radioPanel, BorderLayout.CENTER);
    getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

    this.okButton.addActionListener(this);
    // Closing the window disposes the dialog without saving, which has the same outcome as run
    // once.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    LaF.center(this);
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == this.okButton) {

      // The else-if chain saves to at most one store.
      if (!this.runOnceButton.isSelected()) {
        if (this.systemStoreButton.isSelected()) {
          DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, 1);
        } else if (this.userStoreButton.isSelected()) {
          DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, 2);
        }
      }
      dispose();
    }
  }

}
