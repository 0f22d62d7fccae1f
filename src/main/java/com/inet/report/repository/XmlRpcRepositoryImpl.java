/*
 * Serves XML-RPC calls under the context "repository", returning the names of the resources or of
 * the subfolders of one folder in the active repository. Both list methods fetch the active
 * repository, fail with IllegalStateException when there is none, and use resolveFolder to walk
 * from the repository root to the requested folder. Results are plain name arrays in the order the
 * folder returns its children.
 */
package com.inet.report.repository;

import com.inet.xmlrpc.InetXmlRpcRepository;

import java.util.List;

/**
 * XML-RPC service that lists the folders and resources of the active repository.
 */
@Deprecated
public class XmlRpcRepositoryImpl implements InetXmlRpcRepository {

    /**
     * Names come back in the order of folder.getResources(); an unknown folder path raises
     * IllegalArgumentException from resolveFolder.
     */
    @Override
    public String[] listResources( String folderLocation )
    {
        Repository activeRepositoryHTML = getActiveRepository();
        if( activeRepositoryHTML == null )
        {
            throw new IllegalStateException( "no repository active!!" );
        }
        CCFolder folder = resolveFolder( folderLocation, activeRepositoryHTML );
        List<CCResource> resources = folder.getResources();

        // The array is sized to the list, and count fills it from index 0 upward.
        String[] resourceNames = new String[resources.size()];
        int count = 0;
        for( CCResource resource : resources )
        {
            resourceNames[count++] = resource.getName();
        }
        return resourceNames;
    }

    /**
     * get the active repository of a {@link RepositoryManager} instance
     *
     * @return the active defined Repository
     */
    protected Repository getActiveRepository() {
        // Protected, so a subclass can override it to supply another repository.
        return RepositoryManager.getInstance().getActiveRepository();
    }

    /**
     * Converts backslashes to slashes, splits on '/' and follows getFolder one name at a time from
     * the root. For example "a\b" becomes the names a and b, giving
     * root.getFolder("a").getFolder("b"). An empty location returns the root; a null location
     * throws NullPointerException at replaceAll.
     */
    private CCFolder resolveFolder( String folderLocation, Repository activeRepositoryHTML )
    {
        folderLocation = folderLocation.replaceAll( "\\\\", "/" );
        String[] folders = folderLocation.split( "/" );
        CCFolder actFolder = activeRepositoryHTML.getRoot();
        if (folderLocation.length() == 0) {//root
            return actFolder;
        }
        for (String foldername : folders ) {
            // Checked before each step so a missing intermediate folder stops the walk; the check
            // after the loop catches a missing last folder.
            if( actFolder == null )
            {
                throw new IllegalArgumentException("folder location unknown!!!" );
            }
            actFolder = actFolder.getFolder( foldername );
        }
        if( actFolder == null )
        {
            throw new IllegalArgumentException( "folder location unknown!!!" );
        }
        return actFolder;
    }

    @Override
    public String getRpcContext()
    {
        return "repository";
    }

    /**
     * Works the same way as listResources, but lists subfolders and writes debug log lines at each
     * stage.
     */
    @Override
    public String[] listFolders( String folderLocation )
    {
        RepositoryServerPlugin.LOGGER.debug( "listFolders L1" );
        Repository activeRepositoryHTML = getActiveRepository();
        RepositoryServerPlugin.LOGGER.debug( "listFolders L2" );
        if( activeRepositoryHTML == null )
        {
            throw new IllegalStateException( "no repository active!!" );
        }
        CCFolder folder = resolveFolder( folderLocation, activeRepositoryHTML );
        RepositoryServerPlugin.LOGGER.debug( "listFolders L3" );
        List<? extends CCElement> subFolders = folder.getFolders();
        RepositoryServerPlugin.LOGGER.debug( "listFolders L4" );

        String[] resourceNames = new String[subFolders.size()];
        int count = 0;
        for( CCElement resource : subFolders )
        {
            // Logs progress at indices 0, 10, 20 and so on, not for every folder.
            if( (count % 10) == 0 )
            {
                RepositoryServerPlugin.LOGGER.debug( "listFolders " + count );
            }
            resourceNames[count++] = resource.getName();
        }
        return resourceNames;
    }
}
