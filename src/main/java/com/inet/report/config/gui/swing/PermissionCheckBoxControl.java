/*
 * Edits one permission definition as a check box labelled with its translated display name,
 * exchanging the value as the strings "true" and "false".
 */
package com.inet.report.config.gui.swing;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import com.inet.report.permissions.PermissionDefinition;

class PermissionCheckBoxControl extends PermissionControl
{

    private JCheckBox checkBox;

    public PermissionCheckBoxControl(PermissionDefinition def)
    {
        checkBox = new JCheckBox(com.inet.report.config.i18n.Messages.getMsg(def.getDisplayName()));
    }

    @Override
    public String getValue()
    {
        return (new Boolean(checkBox.isSelected())).toString();
    }

    @Override
    public JComponent getComponent()
    {
        return checkBox;
    }

    @Override
    public void setValue(String value)
    {
        // new Boolean(String) is true only for "true" in any letter case; any other string,
        // including null, clears the check box.
        checkBox.setSelected((new Boolean(value)).booleanValue());
    }

}
