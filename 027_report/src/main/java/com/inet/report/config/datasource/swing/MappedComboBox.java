/*
 * Editable combo box whose list shows the values of a map, while callers read and write the map's
 * keys. setItems installs the map and a model built from its values. setValue turns a key into its
 * shown value, and getValue turns the selection back into a key.
 */
package com.inet.report.config.datasource.swing;

import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Editable combo box that shows the values of a map and reports the matching keys.
 */
public final class MappedComboBox extends JComboBox {
    
    private Map valueMap;
    
    MappedComboBox() {
        setEditable( true );
    }
    
    final String getValue() {
        Object selectedItem = super.getSelectedItem();
        if( selectedItem == null ) {
            return "";
        }
        if( valueMap != null ) {
            for( Map.Entry entry : (Set<Map.Entry>) valueMap.entrySet() ) {
                // The first key in the map's iteration order whose value equals the selection
                // wins. Typed text that matches no value is returned as it is.
                if( selectedItem.equals(entry.getValue()) ) {
                    return entry.getKey().toString();
                }
            }
        }
        return selectedItem.toString();
    }
    
    final void setValue(String value) {
        if( valueMap != null ) {
            value = (String) valueMap.get(value);
        }
        super.setSelectedItem( value );
    }
    
    final void setItems(Map items) {
        valueMap = items;
        String[] values = new String[items.size()];
        items.values().toArray(values);
        DefaultComboBoxModel model = new DefaultComboBoxModel(values);
        setModel(model);
    }
}
