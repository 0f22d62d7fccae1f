/*
 * Makes a combo box editable and completes typed text to the first item, in list order, whose text
 * starts with it ignoring case. The completed tail is left selected, so further typing replaces
 * it.
 */
package com.inet.viewer.exportdlg;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AutoCompleteComboBox {

	AutoCompleteComboBox(final JComboBox comboBox) {
		comboBox.setEditable(true);
	    final JTextField textField = (JTextField) comboBox.getEditor().getEditorComponent();
		textField.getDocument().addDocumentListener(new DocumentListener(){
	        // Stays true while a completion is queued or running, so the insert caused by setText
	        // does not queue another completion.
	        private boolean updating;
	        public void changedUpdate(DocumentEvent e) {}
	        public void removeUpdate(DocumentEvent e) {}
	        public void insertUpdate(DocumentEvent e) {
	            if(updating) {
	                return;
	            }

	            updating = true;
	            // Completion is deferred with invokeLater because a Swing document cannot be
	            // modified inside its own listener notification.
	            SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						String text = textField.getText().toLowerCase();
						for (int i = 0; i < comboBox.getItemCount(); i++) {
							Object item = comboBox.getItemAt(i);
							String itemText = String.valueOf(item);
							if (itemText.toLowerCase().startsWith(text)) {
								comboBox.setSelectedItem(item);
								textField.setText(itemText);
								// Typing "ab" with item "Abc" shows "Abc" with "c" selected,
								// taking the item's letter case.
								textField.select(text.length(), itemText.length());
								break;
							}
						}
						updating = false;
					}
	            });
	        }
	    });
	}
	
}
