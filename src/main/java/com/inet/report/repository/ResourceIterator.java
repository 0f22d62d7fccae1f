/*
 * Walks every resource of a repository and converts each into a resource path through the search
 * engine. The constructor opens a privileged user account scope before loading the resource list
 * and closes it again if loading throws. hasNext closes that scope once the list is exhausted or
 * the search engine reports it is stopped. nextLocation, which next delegates to, advances one
 * resource per call, unwraps virtual resources and returns null for resources with a last-modified
 * date of zero.
 */
package com.inet.report.repository;

import com.inet.report.repository.virtual.VirtualResource;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator for the List of Resources
 *
 */
class ResourceIterator implements Iterator
{

    private List<CCResource> resources;

    private UserAccountScope scope;

    private RepositorySearchEngine searchEngine;

    /**
     * Position of the next resource to return; it only grows, one step per nextLocation call.
     */
    private int index = 0;

    /**
     * @param repository the repository whose resources are iterated
     * @param searchEngine the search engine that converts the locations
     */
    ResourceIterator( Repository repository, RepositorySearchEngine searchEngine )
    {
        this.searchEngine = searchEngine;
        // The scope stays open for the whole iteration and is closed only in hasNext or when
        // loading the resources fails.
        this.scope = UserAccountScope.createPrivileged();
        try
        {
            this.resources = repository.getAllResources();
        }
        catch( RuntimeException | Error e )
        {
            scope.close();
            // The scope is closed before rethrowing, since a failed constructor leaves no iterator
            // whose hasNext could close it.
            throw e;
        }
    }

    @Override
    public boolean hasNext()
    {
        // Stopping the search engine ends iteration early even with resources left, for example
        // returning false at index 3 of 10.
        if( index >= resources.size() || searchEngine.isStopped() )
        {
            if( scope != null )
            {
                scope.close();
            }
            return false;
        }

        return true;
    }

    public String nextLocation()
    {
        if( hasNext() )
        {
            CCResource current = resources.get( index );
            index++;
            if(RepositoryServerPlugin.LOGGER.isDebug())
            {
                RepositoryServerPlugin.LOGGER.debug( "Found Repository Resource : " + current.getName() );
            }
            
            if( current instanceof VirtualResource )
            {
                // Location and modification date are taken from the wrapped resource, not from the
                // virtual wrapper.
                current = ((VirtualResource)current).getWrappedResource();
            }
            
            URI location = current.getLocation();
            if(current.getLastModifiedDate()!= 0)  // only resources with a modification date yield a location
            {
                String out = searchEngine.toResourcePath( location );
                if( RepositoryServerPlugin.LOGGER.isDebug() )
                {
                    RepositoryServerPlugin.LOGGER.debug( "Iterator Location : " + out );
                }
                return out;
            }
            // The index has already advanced, so a resource with no modification date is skipped
            // by returning null rather than by ending iteration; callers receive null entries.
            return null;
        }
        throw new NoSuchElementException();
    }

    @Override
    public Object next()
    {
        return nextLocation();
    }

}
