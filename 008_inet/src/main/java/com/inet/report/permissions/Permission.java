package com.inet.report.permissions;

/**
 * A list of permissions that could be checked during request.
 *
 */
public enum Permission {

    /** Permission to access the remote configuration */
    REMOTECONFIG("configuration", "Permissions.configuration", Boolean.FALSE, false ), 

    /** Permission to access the repository browser */
    REP_BROWSER("repository_browser", "Permissions.repositorybrowser", Boolean.FALSE, true ); 

    /** the key */
    private String key;
    /** the default value if no Value exist. */
    private Object defaultValue;
    /** The resourceName of this Permission. */
    private String resourceName;
    /** true if this Permission is needed for Repository actions */
    private boolean repositoryScoped;

    private Permission( String key, String resourceName, Object defaultValue, boolean repositoryScoped ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.resourceName = resourceName;
        this.repositoryScoped = repositoryScoped;
    }

    /**
     * @return the resourceName
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * @return repositoryScoped
     */
    public boolean isRepositoryScoped() {
        return repositoryScoped;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the defaultValue
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return resourceName;
    }
}
