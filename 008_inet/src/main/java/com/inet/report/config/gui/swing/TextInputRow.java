/*
 * Edits one permission as a single text field with the permission's translated key as its caption
 * on the left; the field text is the ConfigField value and the surrounding panel is its component.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.config.i18n.Localizer;
import com.inet.report.permissions.Permission;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class TextInputRow extends ConfigField {

    private JTextField valueField;
    private JPanel panel;

    public TextInputRow( Permission permission ) {

        valueField = new JTextField();
        panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        panel.add( new JLabel( Localizer.translate( permission.getKey() ) ), BorderLayout.WEST );
        panel.add( valueField, BorderLayout.CENTER );
    }

    @Override
    public String getValue() {

        return valueField.getText();
    }

    @Override
    public void setValue( String value ) {

        // value must not be null, because toString is called on it.
        valueField.setText( value.toString() );

    }

    @Override
    public JComponent getComponent() {

        return panel;
    }
}
