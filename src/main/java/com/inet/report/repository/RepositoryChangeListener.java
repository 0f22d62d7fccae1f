package com.inet.report.repository;

/**
 * Interface for listening to changes in the repository configuration, respectively the active repository. Use
 * {@link RepositoryManager#addRepositoryChangeListener(RepositoryChangeListener)} to register.
 *
 */
public interface RepositoryChangeListener {

    /**
     * Possible events for callback from an RepositoryChangeListener.
     */
    public enum EventType {
        /**
         * Event type for repository activated. Old repository is null.
         */
        activated,

        /**
         * Event type for repository changed. New repository is not null.
         */
        changed,

        /**
         * Event type for repository removed. New repository is null.
         */
        removed
    }

    /**
     * Called after a repository change. The repository is either switched from one repository to another one (then event
     * type is changed) or the old repository is removed (then event type is removed) or the first repository is
     * activated (then event type is activated). Not called when a non active repository is changed.
     *
     * @param eventType Describes the change type.
     * @param activeRepository For EventType.activated and EventType.changed it is the active repository.
     *            {@link RepositoryManager#getActiveRepository()} was already set when this is called. For
     *            EventType.removed it is null.
     */
    void repositoryChanged( EventType eventType, Repository activeRepository );
}
