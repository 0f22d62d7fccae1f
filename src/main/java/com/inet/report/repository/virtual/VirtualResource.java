package com.inet.report.repository.virtual;

import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A resource of virtual folder structure that can have a different name than the duplicated resource
 *
 *
 */
public class VirtualResource extends AbstractResource
{

    private URI location;

    private final AbstractResource resource;

    private VirtualFolder parentFolder;

    /**
     * @param changeListener the listener to handle modifications
     * @param resource the resource to wrap
     * @param parentFolder the parent in the virtual folder system
     */
    public VirtualResource( CCResourceChangeListener changeListener, AbstractResource resource, VirtualFolder parentFolder )
    {
        // The super constructor already gets the virtual parent, but getParent is also overridden
        // to return the field, which is only set after super returns.
        super( parentFolder, changeListener, resource.getCcResouceImpl() );
        this.resource = resource;
        this.parentFolder = parentFolder;
        // Runs after parentFolder is assigned, because getParent returns that field and would be
        // null earlier.
        updateLocation();
    }

    /**
     * Builds the location from the parent location and the name
     */
    protected void updateLocation()
    {
        URI parentLocation = getParent().getLocation();
        try
        {
            // No separator is added, so the parent path must end with a slash as VirtualFolder
            // locations do, for example "/home/a/" plus "r.rpt" gives "/home/a/r.rpt".
            location = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(), parentLocation.getPort(), parentLocation.getPath() + getName(), parentLocation.getQuery(), parentLocation.getFragment() );
        }
        catch( URISyntaxException ex )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "Creating virtual folder location failed: " + ex.getMessage() );
            }
            // On failure the resource shares its parent folder's location.
            location = parentLocation;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return location;
    }

    @Override
    public boolean rename( String newName )
    {
        if( super.rename( newName ) )
        {
            // The name is part of the location, so it must be rebuilt after every successful
            // rename.
            updateLocation();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getParent()
    {
        return parentFolder;
    }

    /**
     * @return the wrapped resource
     */
    public AbstractResource getWrappedResource()
    {
        return resource;
    }

}
