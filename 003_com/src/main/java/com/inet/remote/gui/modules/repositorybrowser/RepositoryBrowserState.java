package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model shared between different views showing information from the repository.
 *
 */
public class RepositoryBrowserState implements Serializable {

    /**
     * Listeners are only ever added and never removed. Each views' rebuild keeps its old listeners
     * registered, and all of them are notified in the order they were added.
     */
    private List<RepositoryStateListener> stateListeners = new ArrayList<RepositoryStateListener>();

    private List<RepositoryListListener> listListeners = new ArrayList<RepositoryListListener>();

    private List<RepositoryChangeListener> changeListeners = new ArrayList<RepositoryChangeListener>();

    private Folder repository;

    private Resource2 handle;

    /**
     * Adds a listener who is informed when the selection in the tree changes.
     *
     * @param l
     *            the listener
     */
    public void addStateListener(RepositoryStateListener l) {
        stateListeners.add(l);
    }

    /**
     * Adds a listener who is informed when the items in the components showing the repository contents have changed.
     *
     * @param l
     *            the listener
     */
    public void addListListener(RepositoryListListener l) {
        listListeners.add(l);
    }

    /**
     * Adds a listener who is informed when a repository changed from external sources like changed by the search. Listeners are informed
     * like if the tree selection would changes and a refresh of the current folder should happen.
     *
     * @param l
     *            the listener
     */
    public void addChangeListener(RepositoryChangeListener l) {
        changeListeners.add(l);
    }

    /**
     * Sets the selected repository and informes the attached listeners.
     *
     * @param r
     *            the repository
     */
    public void setRepository(Folder r) {
        // The field is set before notifying, so listeners that call getRepository() see the new
        // value. A null value is stored and passed on as it is.
        repository = r;
        for (final RepositoryStateListener l : stateListeners) {
            l.onRepositorySet(r);
        }
    }


    /**
     * Sets the selected handle and informes the attached listeners. Files or folders.
     *
     * @param h
     *            the selected handle
     */
    public void setHandle(Resource2 h) {
        // As with setRepository, the handle is stored first, so a listener reading getHandle()
        // sees h.
        handle = h;
        for (final RepositoryStateListener l : stateListeners) {
            l.onHandleSet(h);
        }
    }


    /**
     * Informs the listeners whom items changed. This items are e.g. shown in a table. A refresh of the table is done.
     *
     * @param r the items of the list
     */
    public void updateItems(List<BaseResource> r) {
        for (final RepositoryListListener l : listListeners) {
            l.onItemsChanged(r);
        }
    }

    /**
     * Inform the listeners whom items changed as a refresh on them is done. The table must be updated and the items must be retrieved again
     * from the repository.
     */
    public void notifyListRefresh() {
        for (final RepositoryListListener l : listListeners) {
            l.onRefresh();
        }
    }

    /**
     * Notify the listeners that a repository changed from external sources like search. The tree and current table must update its
     * selection/values because they are out of date.
     *
     * @param r the current repository
     */
    public void notifyRepositoryChanged(Folder r) {
        for (final RepositoryChangeListener l : changeListeners) {
            l.onRepositoryChanged(r);
        }
    }

    /**
     * Notify the listeners that a repository must be changed from external sources like search. The tree must update its selection, the
     * current table must update its values because they are out of date.
     *
     * @param r the repository to select
     * @param selection the members to select (folder or files)
     */
    public void notifyRepositoryAction(Folder r, Object selection) {
        for (final RepositoryChangeListener l : changeListeners) {
            l.onRepositoryAction(r, selection);
        }
    }

    /**
     * Returns the selected repository.
     *
     * @return The selected repository or null.
     */
    public Folder getRepository() {
        return repository;
    }

    /**
     * Returns the selected handle.
     *
     * @return The selected handle or null.
     */
    public Resource2 getHandle() {
        return handle;
    }
}
