/*
 * Editable combo box whose getText and setText read and replace the editor's current item as text.
 */
package com.inet.report.repository.filechooser.tagging;

import javax.swing.JComboBox;

public class TagComboBox extends JComboBox {

    public String getText() {
        return getEditor().getItem().toString();
    }

    public void setText(String selection) {
        getEditor().setItem(selection);
    }

}
