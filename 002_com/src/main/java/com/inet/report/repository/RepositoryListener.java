package com.inet.report.repository;

/**
 * Listener that can be registered at a {@link Repository} to get
 * notifications about changes of the repository.
 */
public interface RepositoryListener
{
    /** Different types of events that can occur at a {@link Repository}. */
    public static enum RepositoryEvent
    {
        /** The repository changed &quot;visually&quot; for the currently logged in user. */
        activated,

        /** Contents of the repository changed. */
        changed,

        /** The whole repository or the representation thereof has been removed. */
        removed
    }


    /**
     * Method that will be called when the repository changes.
     *
     * @param event The event type.
     * @param currentActiveRepository  the repository the event refers to.
     */
    void onChange( RepositoryEvent event, Repository currentActiveRepository );
}
