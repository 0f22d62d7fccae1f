package com.inet.report.repository;

import java.util.EventListener;

/**
 * an interface for listening to CRUD events on repository items and folders.
 */
public interface RepositoryListener extends EventListener {
    /**
     * standard notification
     * 
     * @param e item change event which triggered this notification.
     */
    public void itemChanged( ItemChangeEvent e );
    /**
     * standard notification
     * 
     * @param e folder change event which triggered this notification.
     */
    public void folderChanged( FolderChangeEvent e );
}
