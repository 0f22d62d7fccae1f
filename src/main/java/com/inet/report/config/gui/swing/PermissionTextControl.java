/*
 * Edits one permission definition as a free-text field, with its translated display name as a
 * label on the left. Both sit in one panel, which is the component returned, and values pass to
 * and from the field as plain text.
 */
package com.inet.report.config.gui.swing;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.inet.report.permissions.PermissionDefinition;

class PermissionTextControl extends PermissionControl
{

    private JTextField textField = new JTextField();
    private JPanel panel = new JPanel();

    public PermissionTextControl(PermissionDefinition def)
    {
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel(com.inet.report.config.i18n.Messages.getMsg(def.getDisplayName())),
                  BorderLayout.WEST);
        panel.add(textField, BorderLayout.CENTER);
    }

    @Override
    public String getValue()
    {
        return textField.getText();
    }

    @Override
    public void setValue(String value)
    {
        // value must not be null here.
        textField.setText(value.toString());
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

}
