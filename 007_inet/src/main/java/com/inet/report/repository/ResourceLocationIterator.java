package com.inet.report.repository;

import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Retrieves all Resource locations from the Repository<br>
 *
 */
class ResourceLocationIterator implements Iterator {

    private RepositorySearchEngine searchEngine;

    private List<CCResource> resources;

    /**
     * Position of the next resource to hand out; advanced only by nextLocation, so it always stays
     * between 0 and resources.size().
     */
    private int index = 0;

    private UserAccountScope accountScope;

    ResourceLocationIterator( Repository activeRepository, RepositorySearchEngine searchEngine ) {
        this.searchEngine = searchEngine;
        // Opened before the resource list is read and closed by hasNext once the iteration ends or
        // is canceled; an iterator abandoned early keeps the scope open.
        accountScope = UserAccountScope.createPrivileged();
        try {
            resources = activeRepository.getAllResources();
        } catch( RuntimeException | Error e ) {
            accountScope.close();
            throw e;
        }
    }

    /**
     * Closes the privileged account scope as soon as there are no more locations.
     * @return true if the there are more Resource locations, false otherwise
     */
    @Override
    public boolean hasNext() {
        // A canceled search ends the iteration at once, even when resources remain.
        if (index < resources.size() && !searchEngine.isCanceled()) {
            return true;
        } else {
            if (accountScope != null) {
                accountScope.close();
            }
            return false;
        }
    }

    /**
     * @return the next Resource location if there is one, null if the resource has no modification date
     */
    public String nextLocation() {
        if (hasNext()) {
            CCResource resource = resources.get(index);
            index++;
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug("Found Repository Resource : " + resource.getName());
            }
            URI location = resource.getLocation();
            // A last-modified date of 0 yields null instead of a location, so callers of next()
            // must expect null elements.
            if (resource.getLastModifiedDate() != 0) {
                String loc = searchEngine.toLocationString(location);
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("Iterator Location : " + loc);
                }
                return loc;
            } else {
                return null;
            }
        } else {
            // Reached both after the last resource and after a cancel, since hasNext covers both
            // cases.
            throw new NoSuchElementException();
        }
    }

    @Override
    public Object next() {
        return nextLocation();
    }

}
