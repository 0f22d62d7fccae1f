/*
 * Lets the user browse for a path: a file chooser opens at the text field's current path, and the
 * absolute path the user picks is written back into the field. The type decides whether the
 * chooser filters files or selects folders.
 */
package com.inet.report.config.datasource.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

class DriverChooserHandler implements ActionListener {

  final JTextField field;
  final int type;
  
  final WidgetConfigDialog dialog;
  /**
   * The owner supplies the localized folder-selection title; the dialog is the chooser's parent
   * window.
   */
  final WidgetConfigDialog owner;

  DriverChooserHandler(WidgetConfigDialog owner, JTextField field, int type, WidgetConfigDialog dialog) {
    this.owner = owner;
    this.field = field;
    this.type = type;
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent evt) {
    JFileChooser fc = new JFileChooser();

    fc.setSelectedFile(new File(field.getText()));
    fc.setMultiSelectionEnabled(false);

    // Type 5 applies a JarZipFileFilter; type 8 allows only directories. Any other type keeps the
    // chooser's default files-only mode without a filter.
    if (5 == type) {
      fc.setFileFilter(new JarZipFileFilter(this));
    } else if (8 == type) {
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle(owner.resources.getMsg("dsc.selectfolder"));
      fc.setCurrentDirectory(new File(field.getText()));
    }

    // If the user cancels or closes the chooser, the field keeps its old text.
    if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
      field.setText(fc.getSelectedFile().getAbsolutePath());
    }
  }
}
