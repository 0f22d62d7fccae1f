package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.repository.Repository;

/**
 * A context for a requests for a individual repository
 */
class RepositoryContext {

    private Repository repository;
    private ResourceFactory resourceFactory;

    /**
     * @param repository the repository
     * @param resourceFactory the parent resource factory
     */
    RepositoryContext( Repository repository, ResourceFactory resourceFactory ) {
        this.repository = repository;
        this.resourceFactory = resourceFactory;
    }

    Resource getResource( String name ) {
        return null;
    }

    Repository getRepository() {
        return repository;
    }

    com.inet.report.repository.RepositoryFolder getFolder( String relativeDestPath ) {
        return null;
    }

    ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

}
