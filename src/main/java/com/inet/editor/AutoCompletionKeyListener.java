package com.inet.editor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listener to autocomplete tags for tag combobox while typing tag names in the textfield
 * of that combobox.
 */
public class AutoCompletionKeyListener implements KeyListener {

	private JComboBox cmbTagAdding;

	private Action deletePrevCharAction;

	public AutoCompletionKeyListener(final JComboBox cmbTagAdding) {
		this.cmbTagAdding = cmbTagAdding;
		JTextField tfTag = (JTextField) cmbTagAdding.getEditor().getEditorComponent();
		// The original backspace action is kept and wrapped so the selected completion is removed
		// first before the normal delete runs.
		deletePrevCharAction = tfTag.getActionMap().get("delete-previous");

		tfTag.getActionMap().put("delete-previous", new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				JTextField tfTag = (JTextField) cmbTagAdding.getEditor().getEditorComponent();
				// Clearing the selection first means backspace removes the auto-completed suffix
				// plus one typed character, not only the suffix.
				tfTag.replaceSelection("");
				// Delegate to the previously bound action
				deletePrevCharAction.actionPerformed(arg0);
			}
		});

		cmbTagAdding.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
				// Complete the entered text and select the matching entry
				AutoCompletionKeyListener.this.autoComplete(true);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {

			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent arg0) {

			}
		});
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Ignore key presses
		return;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Ignore key typings
		return;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Any modifier held, or a release of Ctrl, Alt or Shift itself, skips completion.
		if (!(e.getModifiers() == 0 && e.getKeyCode() != KeyEvent.VK_CONTROL
				&& e.getKeyCode() != KeyEvent.VK_ALT && e.getKeyCode() != KeyEvent.VK_SHIFT)) {
			// Ignore key change for modifier keys, they don't change the content
			return;
		}
		autoComplete(false);
	}

	private void autoComplete(boolean selectEntry) {
		JTextField tfTag = (JTextField) cmbTagAdding.getEditor().getEditorComponent();
		int pos = tfTag.getCaretPosition();
		String src = tfTag.getText();

		// An empty text matches the first item, so opening the popup on an empty field fills in
		// that item.
		for (int i = 0; i < cmbTagAdding.getItemCount(); i++) {
			String dest = cmbTagAdding.getItemAt(i).toString();
			// Complete to the first entry that starts with the entered text
			if (dest.toLowerCase().startsWith(src.toLowerCase())) {
				// Select the entry if the popup is shown or selection is requested
				if (cmbTagAdding.isPopupVisible() || selectEntry)
					cmbTagAdding.setSelectedItem(dest);
				tfTag.setText(dest);
				// The caret goes to the end and then extends back to the typed position, e.g.
				// typing "ta" for "table" leaves "ble" selected, so further typing replaces it.
				tfTag.setCaretPosition(dest.length());
				tfTag.moveCaretPosition(pos);
				break;
			}
		}
	}

}
