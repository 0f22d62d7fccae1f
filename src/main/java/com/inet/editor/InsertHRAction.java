/*
 * Inserts an <hr> at the caret through HTMLEditorKit.InsertHTMLTextAction, with HR as the tag to
 * add. Before the superclass inserts it, actionPerformed sets parentTag to the name of the parent
 * of the paragraph at the selection start.
 */
package com.inet.editor;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * {@link InsertHRAction} This class provides an action that insert a
 * horizontal rule into the editor pane.
 *
 */
class InsertHRAction extends HTMLEditorKit.InsertHTMLTextAction {

	private static final long serialVersionUID = 6134070357165228081L;

	InsertHRAction () {
		super("InsertHR", "<hr>", null, HTML.Tag.HR, null, null);
	}

	//---- ActionListener ----------------------------------------------------

	public void actionPerformed (ActionEvent e) {
		JEditorPane editor = getEditor(e);
		if (editor != null ) {
			HTMLDocument doc = getHTMLDocument(editor);
			Element paragraphElem = doc.getParagraphElement(editor.getSelectionStart());
			// Nothing is inserted when the paragraph at the selection start has no parent element.
			if (paragraphElem.getParentElement() != null) {
				parentTag = (HTML.Tag) paragraphElem.getParentElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
				super.actionPerformed(e);
			}

		}
	}
}
