/*
 * Autocompletes a text field from a combo box's items. Each text insertion queues a task that
 * finds the first item whose text starts with the typed text (ignoring case), selects it, fills
 * the field with the full item text and selects the completed tail. The updating flag stops the
 * field's own setText from starting another search. Removals and attribute changes do nothing.
 */
package com.inet.viewer.exportdlg;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class AClosure implements DocumentListener
{
    /**
     * True from an insertion until its queued task ends; insertions in between, including the
     * task's own setText, are ignored.
     */
    private boolean updating;

    final JTextField textField;
    final JComboBox comboBox;
    final EncodingComboHelper owner;

    AClosure(EncodingComboHelper owner, JTextField textField, JComboBox comboBox)
    {
        this.owner = owner;
        this.textField = textField;
        this.comboBox = comboBox;
    }

    public void changedUpdate(DocumentEvent evt)
    {
    }

    public void insertUpdate(DocumentEvent evt)
    {
        if (updating)
        {
            return;
        }
        updating = true;
        // queue sync actions
        SwingUtilities.invokeLater(() ->
        {
            String typedText = textField.getText().toLowerCase();
            for (int i = 0; i < comboBox.getItemCount(); i++)
            {
                Object item = comboBox.getItemAt(i);
                String itemText = String.valueOf(item);
                if (itemText.toLowerCase().startsWith(typedText))
                {
                    comboBox.setSelectedItem(item);
                    textField.setText(itemText);
                    // Example: typing "utf" against item "UTF-8" sets the text to "UTF-8" and
                    // selects characters 3 to 5 ("-8"), so further typing replaces the suggestion.
                    textField.select(typedText.length(), itemText.length());
                    break; // select first found item
                }
            }
            // Reset even when no item matches, so later insertions are handled again.
            updating = false;
        });
    }

    public void removeUpdate(DocumentEvent evt)
    {
    }
}
