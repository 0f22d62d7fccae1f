/*
 * Lets a file chooser browse the active repository through paths prefixed with repo:. Each lookup
 * first checks the repository_browser permission and returns null if it fails or no repository is
 * active. It then strips the prefix, decodes the rest and resolves it to a folder or resource.
 * Results go through toFSFile, which re-encodes the relative path with the prefix, adds a Base64
 * token, swaps in translated names for the root, home and users folders, and picks an icon id that
 * getFileImage turns into image bytes.
 */
package com.inet.report.repository.filesystemservice;

import com.inet.classloader.I18nMessages;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * FileSystemService implementation that exposes the active repository as virtual
 * file system entries with the prefix "repo:".
 */
public class RepositoryFileSystemService implements FileSystemService
{
    /**
     * Language resources supplying the display names of the special folders.
     */
    private static final I18nMessages messages =
                                               new I18nMessages(
                                                                 "com.inet.report.repository.i18n.LanguageResources",
                                                                 RepositoryFileSystemService.class );

    @Override
    public String getExtensionName()
    {
        // Prefix, followed by a colon, of every path this service emits and accepts.
        return "repo";
    }


    @Override
    public List<FSFile> getRoots()
    {
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "repository_browser" ) ) )
        {
            // A denied permission or a missing active repository gives null, not an empty list.
            return null;
        }
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }
        List<FSFile> list = new ArrayList<FSFile>();
        // Once the checks pass, the list holds exactly one entry, the repository root.
        list.add( toFSFile( repo.getRoot() ) );
        return list;
    }


    @Override
    public byte[] getFileImage( String iconid )
    {
        InputStream in = null;
        // Ids are the ones getIconId produces; an unknown id, or an image missing from the class
        // path, leads to an empty array.
        switch( iconid )
        {
            case "folder":
                in = getClass().getResourceAsStream( "/com/inet/report/repository/images/folder_close_16.png" );
                break;
            case "root":
                in = getClass().getResourceAsStream( "/com/inet/report/repository/structure/repository_48.png" );
                break;
            case "file":
                in = getClass().getResourceAsStream( "/com/inet/report/repository/images/cc_doc_16.png" );
                break;
            case "home":
                in = getClass().getResourceAsStream( "/com/inet/report/repository/images/home_16.gif" );
                break;
            case "users":
                in = getClass().getResourceAsStream( "/com/inet/report/repository/images/allusers_16.png" );
                break;

            default:
                break;
        }
        if( in != null )
        {
            try
            {
                return IOFunctions.readBytes( in );
            }
            catch( IOException e )
            {
                // A read error is logged and also ends in the empty array below.
                RepositoryServerPlugin.LOGGER.error( e );
            }
            finally
            {
                try
                {
                    // Closed in finally so the stream is released whether reading succeeded or
                    // not.
                    in.close();
                }
                catch( IOException ioe )
                {
                    // ignored
                }
            }
        }
        return new byte[0];
    }


    @Override
    public List<FSFile> getFileSystemFiles( String folderpath, boolean onlyFolders )
    {
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "repository_browser" ) ) )
        {
            return null;
        }
        // Paths without the repo: prefix pass through unchanged and are looked up as given.
        folderpath = toInternalPath( folderpath );
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }

        List<FSFile> files = null;
        // Resolution falls back in three steps: the path as a folder, then the folder holding a
        // resource at that path, then the path with its last segment cut off. Example:
        // /reports/q1/missing.rpt, neither folder nor resource, is listed as /reports/q1.
        CCFolder folder = repo.getFolder( folderpath );
        if( folder == null )
        {
            CCResource resource = repo.getResource( folderpath );
            if( resource != null )
            {
                folderpath = resource.getParent().getRelativePath();
                folder = repo.getFolder( folderpath );
            }
        }
        if( folder == null )
        {
            // Backslashes become slashes only to find the cut; replace keeps the length, so the
            // index is valid in the original string. pos must be above 0, so a path like /name
            // never falls back to the root.
            int pos = folderpath.replace( '\\', '/' ).lastIndexOf( '/' );
            if( pos > 0 )
            {
                folder = repo.getFolder( folderpath.substring( 0, pos ) );
            }
        }
        if( folder != null )
        {
            // Subfolders come first, followed by resources when onlyFolders is false.
            files = new ArrayList<FSFile>();

            List<CCFolder> folders = folder.getFolders();
            if( folders != null )
            {
                for( CCFolder child : folders )
                {
                    files.add( toFSFile( child ) );
                }
            }
            if( onlyFolders == false )
            {
                List<CCResource> resources = folder.getResources();
                if( files != null )
                {
                    for( CCResource child : resources )
                    {
                        files.add( toFSFile( child ) );
                    }
                }
            }
        }
        // Null when no folder could be resolved, as distinct from an empty list for an empty
        // folder.
        return files;
    }


    @Override
    public FSFile getFile( String filepath )
    {
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "repository_browser" ) ) )
        {
            return null;
        }
        filepath = toInternalPath( filepath );
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }

        // No fallback here: a folder wins over a resource at the same path, and anything else
        // gives null.
        CCFolder folder = repo.getFolder( filepath );
        if( folder != null )
        {
            return toFSFile( folder );
        }

        CCResource resource = repo.getResource( filepath );
        if( resource != null )
        {
            return toFSFile( resource );
        }

        return null;
    }


    @Override
    public FSFile getParent( String folderpath )
    {
        folderpath = toInternalPath( folderpath );
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "repository_browser" ) ) )
        {
            return null;
        }
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }

        CCFolder folder = repo.getFolder( folderpath );
        if( folder == null )
        {
            // For a resource, its containing folder counts as the parent.
            CCResource resource = repo.getResource( folderpath );
            if( resource != null )
            {
                return toFSFile( resource.getParent() );
            }
        }

        // When the path resolves to nothing, the folder found by cutting the last segment is
        // returned itself, not its parent, since it is the folder that would hold the missing
        // entry.
        if( folder == null )
        {
            int pos = folderpath.replace( '\\', '/' ).lastIndexOf( '/' );
            if( pos > 0 )
            {
                folder = repo.getFolder( folderpath.substring( 0, pos ) );
                if( folder != null )
                {
                    return toFSFile( folder );
                }
            }
        }
        if( folder != null )
        {
            // Only a folder found at the path itself is stepped up one level; the root has no
            // parent, so the answer is null.
            CCFolder parent = folder.getParent();
            if( parent != null )
            {
                return toFSFile( parent );
            }
        }
        return null;
    }


    @Override
    public FSFile getFolder( String filepath )
    {
        filepath = toInternalPath( filepath );
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "repository_browser" ) ) )
        {
            return null;
        }
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }

        // Same fallback chain as getFileSystemFiles, so a folder path returns that folder and a
        // resource path its containing folder.
        CCFolder folder = repo.getFolder( filepath );
        if( folder == null )
        {
            CCResource resource = repo.getResource( filepath );
            if( resource != null )
            {
                return toFSFile( resource.getParent() );
            }
        }
        if( folder == null )
        {
            int pos = filepath.replace( '\\', '/' ).lastIndexOf( '/' );
            if( pos > 0 )
            {
                folder = repo.getFolder( filepath.substring( 0, pos ) );
            }
        }
        if( folder != null )
        {
            return toFSFile( folder );
        }
        return null;
    }


    @Override
    public String normalizePath( String repositoryId, String path )
    {
        // Returned unchanged; repositoryId is not used.
        return path;
    }


    @Override
    public boolean isResponsible( String path )
    {
        // This check ignores case, whereas toInternalPath strips only the lowercase repo: prefix.
        return ( path != null && ( path.toLowerCase().startsWith( getExtensionName().toLowerCase() + ":" ) ) );
    }


    /**
     * Get the icon id for the element
     *
     * @param element the element
     * @return the icon id
     */
    private String getIconId( CCElement element )
    {
        String icon;
        // Order matters: a resource is always a file, the home and users checks run before the
        // generic folder test, and only a folder without a parent gets the root icon.
        if( element instanceof CCResource )
        {
            icon = "file";
        }
        else if(isHomeFolder(element))
        {
            icon = "home";
        }
        else if(isUsersFolder(element))
        {
            icon = "users";
        }
        else if( element.getParent() != null )
        {
            icon = "folder";
        }
        else
        {
            icon = "root";
        }
        return icon;
    }


    /*
     * Translate the path to a internal path without prefix
     */
    private String toInternalPath( String path )
    {
        if( path != null && path.startsWith( getExtensionName() + ":" ) )
        {
            // Cuts after the colon, for example repo:/a/b leaves /a/b, then passes it through
            // decodeUrlPath, while toFSFile builds paths with encodeUrlPath.
            path = EncodingFunctions.decodeUrlPath( path.substring( getExtensionName().length() + 1 ) );
        }
        return path;
    }

    /**
     * Convert an element into the API
     *
     * @param element The element
     * @return the api
     */
    private FSFile toFSFile( CCElement element )
    {
        String relativePath = "repo:" + EncodingFunctions.encodeUrlPath( element.getRelativePath() );
        String token = null;
        try
        {
            // The token is the Base64 of the UTF-8 bytes of the plain relative path, for example
            // /a gives L2E=; UTF-8 must be supported by every Java platform, so the token is set
            // in practice.
            token =
                  new String(
                              Base64.getEncoder().encode( element.getRelativePath().getBytes( "UTF-8" ) ), "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore
        }
        String name = element.getName();
        // Later assignments override earlier ones, and only a root that exists gets the repository
        // label.
        if( element.exists() && element.getParent() == null )
        {
            name = messages.getMsg( "listing.repository" );
        }
        if(isHomeFolder(element))
        {
            name = messages.getMsg( "listing.myreports" );
        }
        if(isUsersFolder(element) )
        {
            name = messages.getMsg( "listing.allusers" );
        }
        // The boolean after the icon id is true exactly for folders.
        return new FSFile( getExtensionName(), relativePath, name, token, getIconId( element ),
                           ( element instanceof CCFolder ), false );
    }
    
    /**
     * Whether the element is the virtual home folder directly below the root.
     */
    private boolean isHomeFolder(CCElement element)
    {
        // Requires a VirtualFolder exactly one level below the root while user directories are
        // enabled.
        return element instanceof VirtualFolder && element.getParent() != null && element.getParent().getParent() == null && VirtualHomeInfo.isUserDirectoriesEnabled();
    }
    
    /**
     * Whether the element is the folder "/users/" while virtual homes are active.
     */
    private boolean isUsersFolder(CCElement element)
    {
        if(element instanceof CCFolder)
        {
            CCFolder folder = ((CCFolder) element);
            // Matches only while folder permissions exist and virtual homes are active.
            if(folder.getFolderPermissions() != null && new VirtualHomeInfo().isActive())
            {
                // The relative path is lowercased before comparing, so /Users/ matches but /users
                // without the trailing slash does not.
                if(folder.getRelativePath().toLowerCase().equals("/users/"))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
