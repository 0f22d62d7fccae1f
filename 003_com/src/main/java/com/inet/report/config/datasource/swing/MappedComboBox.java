package com.inet.report.config.datasource.swing;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * This ComboBox allows storing values that are different from the visible name of the list entries.
 */
public class MappedComboBox extends JComboBox {

  /**
   * Maps internal values (keys) to the names shown in the list (values).
   */
  private Map valueMap;

  MappedComboBox() {
    setEditable(true);
  }

  /**
   * @return editor value
   */
  String getValue() {
    Object sel = super.getSelectedItem();
    if (sel == null) {
      return "";
    } else {
      if (valueMap != null) {
        // Reverse lookup returns the key of the first entry whose shown name equals the selection.
        // Typed text that matches no name is returned as it is.
        for (Iterator it = valueMap.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          if (sel.equals(e.getValue())) {
            return e.getKey().toString();
          }
        }
      }
      return sel.toString();
    }
  }

  /**
   * @param v The value to sets direct in the combo box
   */
  void setValue(String v) {
    if (valueMap != null) {
      // Converts the value to its shown name. A value missing from the map becomes null.
      v = (String) valueMap.get(v);
    }
    super.setSelectedItem(v);
  }

  /**
   * Register a Map to contain mapping of internal and visual values.
   * 
   * @param map the map.
   */
  void setValueMap(Map map) {
    valueMap = map;
    String[] options = new String[map.size()];
    // Options appear in the map's iteration order.
    map.values().toArray(options);
    this.setModel(new DefaultComboBoxModel(options));
  }
}
