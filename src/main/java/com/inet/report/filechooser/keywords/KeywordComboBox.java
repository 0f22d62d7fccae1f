package com.inet.report.filechooser.keywords;

import javax.swing.JComboBox;

/**
 * Editable combo box for the keyword input, filled by the
 * KeywordComboModel.
 */
public class KeywordComboBox extends JComboBox {

	private static final long serialVersionUID = -8136845280965432405L;

	/**
	 * Get the current input of the combo box
	 * 
	 * @return input
	 */
	public String getText() {
		
		// Returns the editor text, not the selected item, so typed text counts before it is
		// committed.
		return getEditor().getItem().toString();
	}

	/**
	 * Sets the text to the combobox
	 * 
	 * @param s
	 */
	public void setText(String s) {

		getEditor().setItem(s);

	}

}
