/*
 * Wraps a repository resource so that it appears inside a VirtualFolder. The superclass receives
 * the wrapped resource's implementation, while the parent and the location are virtual. The
 * location is the parent's path plus the resource name, computed at construction and again after
 * each successful rename.
 */
package com.inet.report.repository.virtual;

import com.inet.report.BaseUtils;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.permission.PermissionsInfo;

import java.net.URI;
import java.net.URISyntaxException;

public class VirtualResource extends AbstractResource
{

    private final AbstractResource wrappedResource;

    /**
     * getParent returns this field, so updateLocation reads the virtual parent's location rather
     * than the wrapped resource's.
     */
    private VirtualFolder parentFolder;

    private URI virtualLocation;

    /**
     * @param changeListener the change listener
     * @param permissionsInfo the permissions info
     * @param res the inner wrapped resource
     * @param parentFolder the virtual parent folder
     */
    public VirtualResource( RepositoryChangeListener changeListener, PermissionsInfo permissionsInfo,
                            AbstractResource res, VirtualFolder parentFolder )
    {
        super( parentFolder, changeListener, permissionsInfo, res.getCcResouceImpl() );
        wrappedResource = res;
        // Must be set before updateLocation, which calls getParent; otherwise getParent returns
        // null and updateLocation throws NullPointerException.
        this.parentFolder = parentFolder;
        updateLocation();

    }

    /**
     * Computes the location of this resource below the location of the parent.
     */
    protected void updateLocation()
    {
        URI parentLocation = getParent().getLocation();
        URI location;
        try
        {
            // No slash is added, because a VirtualFolder's path ends with one. For example,
            // /home/reports/ plus a.rpt gives /home/reports/a.rpt.
            location = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(),
                                parentLocation.getPort(), parentLocation.getPath() + getName(),
                                parentLocation.getQuery(), parentLocation.getFragment() );
        }
        catch( URISyntaxException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Creating virtual folder location failed: " + e.getMessage() );
            }
            // On failure the resource takes the parent's location, so it then compares equal to
            // the parent by location.
            location = parentLocation;
        }
        this.virtualLocation = location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return virtualLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String newName )
    {
        if( super.rename( newName ) )
        {
            // Recomputed only on success, so the location picks up the name getName reports after
            // the rename.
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
     * @return the wrappedResource
     */
    public AbstractResource getWrappedResource()
    {
        return wrappedResource;
    }

}
