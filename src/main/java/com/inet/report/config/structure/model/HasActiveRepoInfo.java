package com.inet.report.config.structure.model;

/**
 * Information if a property contains a Category Manager repository information.<br>
 * The active repository is extracted from the saved paths string.
 *
 */
public interface HasActiveRepoInfo {
    
    /**
     * set active repoPath
     *
     * @param activeRepo The path to the active repository.
     */
    public void setActiveRepo(String activeRepo);
    
    /**
     * Gets the repoPath of the ccrepository.
     * @return activeRepo repository path.
     */
    public String getActiveRepo();
}
