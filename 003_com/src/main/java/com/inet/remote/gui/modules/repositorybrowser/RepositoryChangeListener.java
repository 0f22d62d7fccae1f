package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.Folder;

import java.io.Serializable;

/**
 * A listener used to listen on changes of the current repository that do not come from selection inside the tree. E.g. Search and other
 * components that needs to update the tree and current table if the current repository changes
 *
 */
public interface RepositoryChangeListener extends Serializable {

    /**
     * Store a new repository.
     *
     * @param r the repository to set as current one
     */
    public void onRepositoryChanged(Folder r);

    /**
     * Store a new repository, set the selection implicit.
     *
     * @param r the repository to set as current one
     * @param selection the files or folders in the repository to select
     */
    public void onRepositoryAction(Folder r, Object selection);

}
