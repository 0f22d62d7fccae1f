/*
 * Gives an editable combo box inline prefix completion backed by a TagComboModel. On each key
 * release it filters the model to the tags that start with the typed text and refreshes the popup.
 * It then fills in the first match with the untyped suffix selected, so further typing overwrites
 * it.
 */
package com.inet.report.repository.filechooser.tagging;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class TagAutoCompleteListener implements KeyListener {

    private JComboBox comboBox;
    private TagComboModel model;
    private Action deleteAction;

    public TagAutoCompleteListener(JComboBox comboBox) {
        this.comboBox = comboBox;
        // The combo box must already use a TagComboModel when this listener is built.
        this.model = (TagComboModel) comboBox.getModel();
        JTextField tf = (JTextField) comboBox.getEditor().getEditorComponent();
        deleteAction = tf.getActionMap().get("delete-previous");
        // Backspace first deletes the selected completion suffix and then runs the original
        // delete-previous action, so one typed character goes as well.
        tf.getActionMap().put("delete-previous", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                JTextField jtf = (JTextField) comboBox.getEditor().getEditorComponent();
                jtf.replaceSelection("");
                deleteAction.actionPerformed(e);
            }

        });
    }

    public void keyPressed(KeyEvent e) {
        // Noop
    }

    public void keyReleased(KeyEvent e) {
        // Enter is left to the add action and Delete to the text field.
        if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_ENTER) {
            return;
        }

        String text = comboBox.getEditor().getItem().toString();

        // An exact match is only selected, and the text and caret stay as they are.
        if (model.getIndexOf(text) >= 0) {
            model.setSelectedItem(text);
            return;
        }

        JTextField textField = (JTextField) comboBox.getEditor().getEditorComponent();
        int caretPosition = textField.getCaretPosition();
        int selectionStart = textField.getSelectionStart();
        int selectionEnd = textField.getSelectionEnd();

        model.applyFilter(text);
        // Hiding the popup before showing it again makes it follow the new item count.
        if (comboBox.isPopupVisible()) {
            comboBox.hidePopup();
        }

        if (model.getSize() > 0) {
            comboBox.showPopup();
        }

        Object o = model.getElementAt(0);
        // For example, typing "rep" with first match "report" sets the text to "report" and places
        // the caret at 6, then moves it back to 3, which selects "ort". Empty text or no match
        // restores the typed text, caret and selection.
        if (o != null && text.length() > 0) {
            textField.setText(o.toString());
            textField.setCaretPosition(o.toString().length());
            textField.moveCaretPosition(caretPosition);
        } else {
            textField.setText(text);
            textField.setCaretPosition(caretPosition);
            if (selectionStart >= 0 && selectionEnd >= 0) {
                textField.select(selectionStart, selectionEnd);
            }
        }
    }

    public void keyTyped(KeyEvent e) {
        // Noop
    }

}
