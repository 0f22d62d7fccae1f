package com.inet.remote.gui.modules.repositorybrowser.manage;

/**
 * Callback to validate an input.
 */
public interface PermissionValidator
{
    /**
     * Validate an input.
     *
     * @param value the input value
     * @return the error message, or null if valid
     */
    public String validate( Object value );

}
