/*
 * Editable combo box whose list can hold the values of a key-to-display-text map. setValueChoice
 * fills the list, setValue turns a key into its display text, and getValue turns a chosen display
 * text back into its key. Text with no mapping passes through unchanged in both directions.
 */
package com.inet.report.config.datasource.swing;

import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Editable combo box that can map displayed values back to their keys.
 */
public class InetTextField extends JComboBox {

    private Map valueChoice;

    InetTextField(){
    	setEditable(true);
    }
    
	/**
	 * Searches the map linearly, so if several keys share a display value, the first entry met
	 * wins. A null selection yields an empty string.
	 */
	String getValue(){
    	Object ret=super.getSelectedItem();
    	if (ret==null) return "";
    	if (valueChoice!=null) {
    		Iterator i=valueChoice.entrySet().iterator();
    		Map.Entry entry;
    		while (i.hasNext()) {
    			entry=(Map.Entry)i.next();
    			if (ret.equals(entry.getValue())) {
    				return entry.getKey().toString();
    			}
    		}
    	}
    	return ret.toString();
    }

	void setValue(String value){
    	if (valueChoice!=null && valueChoice.get(value)!=null) {
            // A value with no mapping is kept as typed.
            value = (String) valueChoice.get(value);
        }
    	super.setSelectedItem(value);
    }
    
	void setValueChoice(Map choice){
        valueChoice=choice;
        String[] sa=new String[choice.size()];
    	choice.values().toArray(sa);
        this.setModel(new DefaultComboBoxModel<>(sa));
    }
}
