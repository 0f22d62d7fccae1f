/*
 * Wraps one repository resource as an ad hoc file. The constructor copies the resource's name,
 * modification time and location once. getContent looks the resource up again through the parent
 * folder's path on each call, so the stream reflects what the repository holds at that moment.
 */
package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.report.BaseUtils;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resource based implementation of AdHocFile.
 */
public class RepoFile implements AdHocFile
{

    private final RepoFolder parent;

    private final String name;

    private long lastModifiedTime;

    private URI uri;

    private final Repository repository;

    /**
     * Called to create the instance.
     * 
     * @param parent
     * @param resource
     * @param repository
     */
    public RepoFile( RepoFolder parent, CCResource resource, Repository repository )
    {
        super();
        this.parent = parent;
        this.repository = repository;
        name = resource.getName();
        // A resource without a modification date reports 0.
        lastModifiedTime = resource.getLastModifiedDate() != null ? resource.getLastModifiedDate().getTime() : 0;
        uri = resource.getLocation();
    }

    @Override
    public InputStream getContent()
    {
        // The parent path ends with a slash for sub folders, so a parent path "data/" and the name
        // "sales.csv" give the lookup path "data/sales.csv". Null is returned when the resource no
        // longer exists.
        String relPath = this.parent.getPath() + getName();
        CCResource resource = repository.getResource( relPath );
        if( resource != null )
        {
            return resource.getDataStream();
        }
        else
        {
            return null;
        }
    }

    @Override
    public URI toURI()
    {
        // A relative location such as "reports/a.csv" becomes "repo:reports/a.csv". If that string
        // cannot be parsed, the relative location is returned unchanged.
        if( !uri.isAbsolute() )
        {
            try
            {
                return new URI( "repo:" + uri.toString() );
            }
            catch( URISyntaxException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
        }
        return uri;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public long lastModified()
    {
        return lastModifiedTime;
    }

    @Override
    public AdHocFolder getParent()
    {
        return parent;
    }

    @Override
    public boolean isHidden()
    {
        // Names with a leading dot, such as ".settings", count as hidden.
        return name.startsWith( "." );
    }
}
