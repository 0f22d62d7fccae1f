/*
 * A table cell renderer that shows one shared button in every row but the last, replacing that
 * button with any JButton found as a cell value.
 */
package com.inet.setup.panels.util;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Cusotm button cell renderer for jtable
 */
public class ButtonCellRenderer extends JButton implements TableCellRenderer {
  
  private static final long serialVersionUID = 1L;
  
  private JButton           button;
  
  /**
   * Create new ButtonCellRenderer instance which shows button
   */
  public ButtonCellRenderer() {
    // Default button used while no cell value is a button; focus painting is off, so it draws no
    // focus outline.
    button = new JButton();
    button.setFocusPainted(false);
  }
  
  @Override
  public Component getTableCellRendererComponent(
    JTable table, Object value, boolean isSelected,
    boolean hasFocus, int row, int column) {
    if (value instanceof JButton) {
      // A JButton cell value replaces the stored button, which later cells and the editor method
      // keep returning.
      button = (JButton) value;
    }
    
    // the last row shows no button
    if (row + 1 == table.getRowCount()) {
      return null;
    } else {
      return button;
    }
  }
  
  public Component getTableCellEditorComponent(JTable table,
      Object value, boolean isSelected, int row, int column) {
    // Returns whichever button the renderer stored last, whatever the given row or value.
    return button;
  }
}
