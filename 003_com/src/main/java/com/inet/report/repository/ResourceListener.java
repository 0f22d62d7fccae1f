package com.inet.report.repository;

import java.util.EventListener;

/**
 * A listener interface that receives events about changes of resources and folders.
 */
public interface ResourceListener extends EventListener
{

    /**
     * Notifies about a change in a resource object.
     * 
     * @param e
     *            the event.
     */
    public void resourceChanged( ResourceEvent e );

    /**
     * Notifies about a change in a folder object.
     * 
     * @param e
     *            the event.
     */
    public void folderChanged( FolderEvent e );
}
