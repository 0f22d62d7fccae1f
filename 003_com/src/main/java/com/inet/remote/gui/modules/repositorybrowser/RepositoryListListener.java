package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.BaseResource;

import java.io.Serializable;
import java.util.List;

/**
 * Listener who is informed when the items in the components showing the repository contents have changed.
 *
 */
public interface RepositoryListListener extends Serializable {

    /**
     * Called when the model with the shown items was updated.
     *
     * @param r the items
     */
    public void onItemsChanged(List<BaseResource> r);


    /**
     * Inform the listeners whom items changed as a refresh on them is done. The table must be updated and the items must be retrieved again
     * from the repository.
     */
    public void onRefresh();
}
