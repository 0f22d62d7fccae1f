package com.inet.remote.gui.modules.repositorybrowser.manage;

/**
 * A {@link Validator} should validate the changes in a dialog.
 */
public interface Validator
{

    /**
     * Validates on value.
     * @param value Value to check.
     * @return Returns <code>null</code> if the value seems to be right or a string with an error message otherwise.
     */
    String validate(Object value);

}
