/*
 * Receives replaced resource lists and refresh requests from RepositoryBrowserState's
 * updateResources and refreshListeners.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCResource;

import java.io.Serializable;
import java.util.List;

/**
 * Change listener for resource lists.
 *
 */
public interface ResourceListListener extends Serializable {

    /**
     * The state passes the caller's list through without copying it.
     */
    public void onResourcesChanged( List<CCResource> resources );

    public void onRefresh();

}
