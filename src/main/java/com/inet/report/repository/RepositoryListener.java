package com.inet.report.repository;

/**
 * This interface allows to register to changes of the repository.
 */
public interface RepositoryListener
{

    /**
     * Report the change of the repository.
     * 
     * @param type
     *            how the repository was changed
     * @param repository
     *            the repository, if the new repository is currently not valid it can be null
     */
    public void repositoryChanged( RepositoryChangeType type, Repository repository );

    /**
     * The change of the repository to this listener
     */
    public static enum RepositoryChangeType
    {
        /**
         * This listener should use the new repository.
         */
        activated,
        /**
         * Nothing has changed with the repository, but it will be used.
         */
        changed,
        /**
         * The repository was removed from this listener.
         */
        removed;
    }
}
