package com.inet.report.config.gui.swing;

import com.inet.report.permissions.PermissionDefinition;

import javax.swing.JComponent;

/**
 * A control for a permission in the permission listview.
 */
public abstract class PermissionControl
{

    /**
     * Create a control form a definition.
     *
     * @param definition The definition
     * @return the control
     */
    public static PermissionControl create( PermissionDefinition definition )
    {
        // A Boolean default gets a check box; any other default, including null, gets a text
        // field.
        if( definition.getDefaultValue() instanceof Boolean )
        {
            return new PermissionCheckBoxControl( definition );
        }
        // Every non-Boolean default, such as a number or a string, is edited as text.
        return new PermissionTextControl( definition );
    }

    /**
     * Return the UI representation.
     *
     * @return the UI
     */
    public abstract JComponent getComponent();

    /**
     * Set the value of the UI controls.
     *
     * @param value the value
     */
    public abstract void setValue( String value );

    /**
     * Get the value from the UI controls.
     *
     * @return the value
     */
    public abstract String getValue();

}
