package com.inet.report.repository;

import com.inet.xmlrpc.InetXmlRpcRepository;

import java.util.List;

/**
 * A xmlrpc implementation for Resource Browser..
 * 
 */
public class ResourceXmlRpcRepository implements InetXmlRpcRepository
{
    /**
     * {@inheritDoc}
     */
    public String[] listResources( String path )
    {
        Repository repo = getRepository();
        if ( repo == null )
        {
            throw new IllegalStateException( "no repository active!!" );
        }

        CCFolder folder = resolveFolder( path, repo );

        List<CCResource> resources = folder.getResources();
        String[] resource = new String[resources.size()];

        int j = 0;
        for ( CCResource resc : resources )
        {
            resource[j++] = resc.getName();
        }

        return resource;
    }

    /**
     * get current active
     * 
     * @return current repository or null
     */
    protected Repository getRepository()
    {
        return RepositoryManager.getInstance().getActiveRepository();
    }

    /**
     * Get the folder by location
     * 
     * @param urlRepo location of the folder in the repository
     * @param repo the repository
     * @return the folder
     * @throws IllegalArgumentException if the folder is not found
     */
    private CCFolder resolveFolder( String urlRepo, Repository repo )
    {
        // Backslashes become '/' before splitting, so either separator works in locations.
        String url = urlRepo.replaceAll( "\\\\", "/" );
        String[] foldernames = url.split( "/" );

        CCFolder actualFolder = repo.getRoot();
        // root folder, return it
        if ( url.length() == 0 )
        {
            return actualFolder;
        }
        for ( String tmp : foldernames )
        {
            if ( actualFolder == null )
            {
                // Fails as soon as a step resolves to null; the check after the loop covers the
                // last step.
                throw new IllegalArgumentException( "folder location unknown!!!" );
            }
            actualFolder = actualFolder.getFolder( tmp );
        }

        if ( actualFolder == null )
        {
            throw new IllegalArgumentException( "folder location unknown!!!" );
        }
        return actualFolder;
    }

    /**
     * Returns the Handler ID of this Handler
     * {@inheritDoc}
     */
    public String getRpcContext()
    {
        return "repository";
    }

    /**
     * Returns the folder inside the given folder location.
     * 
     * @param folderLocation path to the folder in the repository
     * @return all folder available at the given location
     */
    public String[] listFolders(String folderLocation)
    {
        RepositoryServerPlugin.LOGGER.debug("listFolders L1");
        Repository repo = getRepository();
        RepositoryServerPlugin.LOGGER.debug("listFolders L2");
        if ( repo == null )
        {
            throw new IllegalStateException( "no repository active!!" );
        }

        CCFolder folder = resolveFolder( folderLocation, repo );
        RepositoryServerPlugin.LOGGER.debug("listFolders L3");
        List<CCElement> folders = folder.getFolders();
        RepositoryServerPlugin.LOGGER.debug("listFolders L4");
        String[] result = new String[folders.size()];

        int j = 0;
        for ( CCElement resc : folders )
        {
            // Logs progress every 10 folders.
            if ( j % 10 == 0 )
            {
                RepositoryServerPlugin.LOGGER.debug("listFolders " + j);
            }
            result[j++] = resc.getName();
        }

        return result;
    }
}
