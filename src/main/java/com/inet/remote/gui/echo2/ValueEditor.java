package com.inet.remote.gui.echo2;

/**
 * Interface that is used by {@link PermissionTree} to inform all listeners about changes.
 */
public interface ValueEditor {

    /**
     * Called when the value has been changed
     */
    public void onChanged();
}
