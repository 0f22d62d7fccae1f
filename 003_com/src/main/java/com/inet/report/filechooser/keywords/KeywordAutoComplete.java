/*
 * Key listener for the keyword combo's editor that filters the list as the user types and
 * completes the text. It reads the combo's KeywordComboModel once in the constructor, so it must
 * be created after the model is set. Each key release, apart from Delete, Enter and Escape,
 * refilters by prefix and reshows the popup. It then writes the first match into the field with
 * the completed tail selected. It also wraps the editor's "delete-previous" (Backspace) action so
 * that Backspace first removes that selected tail.
 */
package com.inet.report.filechooser.keywords;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class KeywordAutoComplete implements KeyListener {

	private JComboBox comboBox;
	
	private KeywordComboModel comboModel;
	
	private Action deletePreviousAction;
	
	public KeywordAutoComplete(JComboBox comboBox) {
		
		this.comboBox = comboBox;
		comboModel = (KeywordComboModel) comboBox.getModel();
		
		JTextField field = (JTextField) comboBox.getEditor().getEditorComponent();
		
		// The original action is kept so that the wrapper can delegate to it.
		deletePreviousAction = field.getActionMap().get("delete-previous");
		
		field.getActionMap().put("delete-previous", new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				((JTextField) KeywordAutoComplete.this.comboBox.getEditor().getEditorComponent()).replaceSelection("");
				deletePreviousAction.actionPerformed(e);
			}
		});
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		
		// These keys don't refilter or complete, so Enter submits the text as shown.
		if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_ENTER
				|| e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			return;
		}
		
		String filter = comboBox.getEditor().getItem().toString();
		// Text that already equals an entry of the current list, for example after a completion,
		// is left alone; the match is case-sensitive.
		if (comboModel.getIndexOf(filter) >= 0) {
			return;
		}
		
		JTextField tf = (JTextField) comboBox.getEditor().getEditorComponent();
		// Caret and selection are saved before filtering rebuilds the model, and are restored
		// below.
		int caretPos = tf.getCaretPosition();
		int selStart = tf.getSelectionStart();
		int selEnd = tf.getSelectionEnd();
		
		comboModel.filterKeywords(filter);
		
		// Hiding before showing makes the popup resize to the new list; with no matches it stays
		// hidden.
		if (comboBox.isPopupVisible()) {
			comboBox.hidePopup();
		}
		if (comboModel.getSize() > 0) {
			comboBox.showPopup();
		}
		
		Object first = comboModel.getElementAt(0);
		if (first != null && filter.length() > 0) {

			// Completes with the first match and selects the added tail: typing "rep" with the
			// caret at 3 and first match "Report" gives "Report" with "ort" selected. The typed
			// letters take the keyword's case.
			tf.setText(first.toString());
			tf.setCaretPosition(first.toString().length());
			tf.moveCaretPosition(caretPos);
		} else {
			
			// Without a match, or with empty text, the typed text, caret and selection are put
			// back as they were.
			tf.setText(filter);
			tf.setCaretPosition(caretPos);
			if (selStart >= 0 && selEnd >= 0) {
				tf.select(selStart, selEnd);
			}
		}
	}

	public void keyTyped(KeyEvent e) {
	}
}
