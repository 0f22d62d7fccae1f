package com.inet.remote.gui.modules.repositorybrowser;

import java.util.List;

/**
 * A ChangeListener Interface 
 * 
 */

public interface FileListListener
{

    /**
     * @param files which have to display us list
     */
    public void onListChanged( List files );
    
    /**
     * Called when the list has to be refreshed.
     */
    public void onRefresh();
}
