package com.inet.report.repository;

import java.util.EventListener;

/**
 * The interface for listening on changes in a {@link CCFolder}
 */
public interface CCResourceChangeListener extends EventListener {

    /**
     * Called when a {@link CCResource} changed.
     *
     * @param event the event with additional information of the {@link CCResource}.
     */
    void stateChanged( ResourceChangeEvent event );

    /**
     * Called when a {@link CCFolder} changed.
     *
     * @param event the event with additional information of the {@link CCFolder}.
     */
    void stateChanged( FolderChangeEvent event );
}
