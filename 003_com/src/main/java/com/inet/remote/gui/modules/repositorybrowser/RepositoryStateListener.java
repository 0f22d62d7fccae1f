package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import java.io.Serializable;

/**
 * Listener who is informed when the selected repository or handle has changed.
 *
 */
public interface RepositoryStateListener extends Serializable {

    /**
     * Called when the repository for the view was changed.
     *
     * @param r the repository
     */
    public void onRepositorySet(Folder r);

    /**
     * Called when the handle for the view was changed.
     *
     * @param h the handle
     */
    public void onHandleSet(Resource2 h);

}
