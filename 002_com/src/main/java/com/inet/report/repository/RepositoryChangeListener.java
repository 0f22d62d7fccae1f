package com.inet.report.repository;

import java.util.EventListener;

/**
 * This interface defines listeners that respond to changes in the values of {@link Repository} objects. In particular,
 * it responds to the following two events:
 * <ul>
 * <li>Changes made to a {@link CCResource}
 * <li>Changes made to the {@link CCFolder} structure
 * </ul>
 * 
 */
public interface RepositoryChangeListener extends EventListener
{

    /**
     * Implementors must override this method to provide custom responses to changing the state of a
     * {@link CCResource}
     * 
     * @param event The {@link ResourceChangeEvent} instance that describes this type of action
     */
    void stateChanged( ResourceChangeEvent event );

    /**
     * Implementors must override this method to provide custom responses to changing the state of the logical
     * structure of a {@link CCFolder}
     * 
     * @param event The {@link FolderChangeEvent} instance that describes this type of change.
     */
    void stateChanged( FolderChangeEvent event );

}
