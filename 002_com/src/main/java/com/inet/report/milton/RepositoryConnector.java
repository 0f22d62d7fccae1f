package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryUtils;

public class RepositoryConnector {

    private Repository repository;

    private ResourceFactory factory;

    RepositoryConnector( Repository repository, ResourceFactory factory ) {
        this.repository = repository;
        this.factory = factory;
    }

    /**
     * Resolves a path relative to the repository root to a folder or report resource.
     *
     * @param path the relative path
     * @return the resource or null if it does not exist
     */
    Resource findResource( String path ) {
        if( path.startsWith( "/" ) ) {
            path = path.substring( 1 );
        }

        CCFolder parent = repository.getRoot();
        String[] parts = path.split( "/" );
        for( int i = 0; i < parts.length; i++ ) {
            String name = parts[i];
            if( name.length() == 0 ) {
                continue;
            }
            if( i == parts.length - 1 ) {
                // last element
                // first search for a folder, then for a file
                CCFolder folder = null;
                try {
                    folder = parent.getFolder( name );
                } catch( PermissionException e ) {
                    // ignored
                }
                if( folder != null && folder.exists() ) {
                    return new RepositoryFolderResource( folder, this );
                } else {
                    CCResource resource = null;
                    try {
                        resource = parent.getResource( name );
                    } catch( PermissionException e ) {
                        // ignored
                    }
                    if( resource != null && resource.exists() ) {
                        return new ReportResource( resource, this );
                    }
                }
                return null;
            }
            parent = parent.getFolder( name );
            if( parent == null ) {
                // no such folder
                return null;
            }
        }

        if( parent != null ) {
            return new RepositoryFolderResource( parent, this );
        }
        return null;
    }

    Repository getRepository() {
        return this.repository;
    }

    /**
     * Returns the folder for the given path relative to the repository root.
     *
     * @param relpath the relative folder path
     * @return the folder or null if the path contains an invalid folder name
     */
    CCFolder getFolder( String relpath ) {
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "RepositoryConnector.getFolder folderPath: " + relpath );
        }
        String[] subDirs = RepositoryUtils.splitPath( relpath, true );
        CCFolder currentFolder = getRepository().getRoot();

        String dname = null;
        try {
            for( int i = 0; i < subDirs.length; i++ ) {
                dname = subDirs[i].trim();

                if( dname.length() != 0 ) {
                    if( currentFolder != null ) {
                        currentFolder = currentFolder.getFolder( subDirs[i] );
                    }
                }
            }
            return currentFolder;
        } catch( IllegalArgumentException e ) {
            // invalid folder name
            if( dname == null ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "subfolder can not be created: name is null" );
                }
            } else {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "subfolder with the name " + dname + " can not be created" );
                }
            }
        }
        return null;
    }

    ResourceFactory getResourceFactory() {
        return factory;
    }
}
