package com.inet.report.config.gui.swing;

import com.inet.report.permissions.Permission;

import javax.swing.JComponent;

/**
 * Generic control for fields of a {@link Permission}.
 */
public abstract class ConfigField {

	/**
	 * Create an field control depending on the default permissions value.
	 */
	public static ConfigField create( Permission configField ){
		// Boolean defaults get a BooleanPermissionControl. Every other default, including null,
		// gets a TextInputRow.
		if( configField.getDefaultValue() instanceof Boolean ){
			return new BooleanPermissionControl( configField );
		} else {
			return new TextInputRow( configField );
		}
	}
	
	/**
	 * Get the field component itself. The component can be added to a GUI for
	 * manipulation of the value.
	 */
	public abstract JComponent getComponent();
	
	/**
	 * Set the field value.
	 */
	public abstract void setValue( String value );
	
	/**
	 * Get the current field value.
	 */
	public abstract String getValue();
	
}
