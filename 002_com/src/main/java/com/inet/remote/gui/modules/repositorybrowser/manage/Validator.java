package com.inet.remote.gui.modules.repositorybrowser.manage;

/**
 * Validator for dialog inputs.
 *
 */
public interface Validator
{

    /**
     * Validate value.
     * 
     * @param value to validate
     * @return an error text to show in a message dialog, null for validation passed
     */
    String validate( Object value );
}
