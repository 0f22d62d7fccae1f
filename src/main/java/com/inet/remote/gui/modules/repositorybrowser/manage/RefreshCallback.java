package com.inet.remote.gui.modules.repositorybrowser.manage;

/**
 * Notified when the permissions in the tree have changed.
 */
public interface RefreshCallback
{

    /**
     * Called after a user or role was added or removed.
     */
    public void refresh();
}
