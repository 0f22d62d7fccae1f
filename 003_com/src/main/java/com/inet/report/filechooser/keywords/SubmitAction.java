/*
 * Submit handler shared by the add button, the Enter key and KeywordArea.submitInput. It splits
 * the input at commas and turns each trimmed part of at least minLength characters into a tag and
 * a combo keyword. Then it clears the input and scrolls the tag list to its end. It works directly
 * on the package-private fields of KeywordArea, so setFiles must already have set files and
 * keywordModel.
 */
package com.inet.report.filechooser.keywords;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * @see KeywordArea#submitInput()
 */
class SubmitAction implements ActionListener {
	
	final KeywordArea keywordArea;
	
	SubmitAction(KeywordArea keywordArea) {
		this.keywordArea = keywordArea;
	}
	
	public void actionPerformed(ActionEvent e) {
		
		// Blank input adds nothing, but the button is still disabled and the list still scrolled
		// below.
		if (keywordArea.keywordInput.getText().trim().length() >= KeywordArea.minLength) {

			try {
				// Any exception from the removal is ignored, so a missing placeholder doesn't stop
				// the submit.
				keywordArea.tagPanel.remove(keywordArea.emptyLabel);
			} catch (Exception ex) {
			}

			// Example: "a, b ,,c" gives "a", "b" and "c"; the tokenizer skips empty parts, and
			// parts made only of spaces fail the length check.
			StringTokenizer tokenizer = new StringTokenizer(keywordArea.keywordInput.getText(), ","); //$NON-NLS-1$
			while (tokenizer.hasMoreElements()) {
				String text = ((String) tokenizer.nextElement()).trim();

				if (text.length() >= KeywordArea.minLength) {

					addTag(text);
					keywordArea.comboModel.addKeyword(text);
				}
			}
			keywordArea.keywordInput.setText(""); // $NON-NLS-1$

			keywordArea.keywordInput.requestFocus();
		}
		keywordArea.addButton.setEnabled(false);

		// Deferred so that the scroll runs after the new tags are laid out; otherwise the maximum
		// would still be the old one.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				keywordArea.scroller.getVerticalScrollBar().setValue(keywordArea.scroller.getVerticalScrollBar().getMaximum());
			}
		});
	}
	
	/**
	 * Adds a tag or replaces the existing tag with the same name.
	 * 
	 * @param name
	 */
	private void addTag(String name) {

		// Each new tag covers all current files, with the file count given as files.size().
		KeywordTag tag = new KeywordTag(name, keywordArea.files, keywordArea.files.size(),
				keywordArea.isEditable);

		tag.addMouseListener(keywordArea.tagMouseListener);

		// false means a tag with that name already exists, and it is replaced in place.
		boolean isAdded = keywordArea.keywordModel.addTag(tag);
		if (isAdded) {
			keywordArea.tagPanel.add(tag);
			keywordArea.tagPanel.doLayout();
			keywordArea.tagPanel.revalidate();
			keywordArea.tagPanel.repaint();
		}
		else { // tag overwrite

			for (Component c : keywordArea.tagPanel.getComponents()) {
				if ((c instanceof JPanel)) {
					// Every JPanel child is treated as a KeywordTag. The z-order index keeps the
					// new tag at the old tag's position.
					if (((KeywordTag) c).toString().equals(name)) {

						int position = keywordArea.tagPanel.getComponentZOrder(c);
						keywordArea.tagPanel.remove(c);
						keywordArea.tagPanel.add(tag, position);
						keywordArea.tagPanel.doLayout();
						keywordArea.tagPanel.revalidate();
						keywordArea.tagPanel.repaint();
					}
				}
			}

		}
	}
}
