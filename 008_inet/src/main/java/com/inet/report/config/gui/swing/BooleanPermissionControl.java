package com.inet.report.config.gui.swing;

import com.inet.report.config.i18n.Localizer;
import com.inet.report.permissions.Permission;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Control allowing only setting/unsetting of a permission bit
 */
class BooleanPermissionControl extends ConfigField {

    // checkbox for bit
    private JCheckBox checkBox;

    /**
     * Creates the control belonging to the permission.
     * 
     * @param permission the affected permission
     */
    public BooleanPermissionControl(Permission permission) {
        // The permission's name is used as the localization key for the check box text.
        checkBox = new JCheckBox(Localizer.translate(permission.getName()));
    }

    /**
     * Method that gets the value of this control.
     * @return true or false
     */

    @Override
    public String getValue() {
        // Gives "true" or "false".
        return new Boolean(checkBox.isSelected()).toString();
    }

    /**
     * This method return the component of this control.
     * @return Component
     */

    @Override
    public JComponent getComponent() {
        return checkBox;
    }

    /**
     * This method sets the value of this control.
     * @param name the new value, "true" or "false"
     */

    @Override
    public void setValue(String name) {
        // Only "true", in any letter case, selects the box; any other text, including null, clears
        // it.
        checkBox.setSelected(new Boolean(name));
    }

}
