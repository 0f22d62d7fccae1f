/*
 * Maps a URL onto the file chooser's element model. The URL is first matched to the root folder
 * with the longest path prefix. That root comes from the first local or WebDAV location suited to
 * its protocol. The path is then walked down one segment per recursive call through getFolder,
 * ending in getFile or getFolder for the last segment. There are two walks: an exact one that
 * yields null when any segment is missing, and a best-effort one that stops at the deepest element
 * found. A static listener set also broadcasts element changes, as LocalFile does after loading an
 * icon asynchronously.
 */
package com.inet.report.filechooser.model;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.model.local.LocalFile;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.local.LocalLocation;
import com.inet.report.filechooser.model.webdav.WebDavLocation;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;

public class LocationUtils
{
    /**
     * Shared by all callers in the process. A HashSet ignores a listener added twice, so one
     * removal unregisters it. The order in which listeners are called when firing is not defined.
     */
    private static HashSet<ElementChangedListener> elementChangedListeners = new HashSet<ElementChangedListener>();

    public static void addElementChangedListener( ElementChangedListener listener )
    {
        elementChangedListeners.add( listener );
    }

    public static void removeElementChangedListener( ElementChangedListener listener )
    {
        elementChangedListeners.remove( listener );
    }

    /**
     * Calls each registered listener synchronously on whatever thread reports the change, so
     * listeners must cope with being called off the event dispatch thread.
     */
    public static void fireElementChanged( IElement element )
    {
        for( ElementChangedListener listener : elementChangedListeners )
        {
            listener.elementChanged( element );
        }
    }

    /**
     * Exact lookup that returns the element at the URL's path or null. A protocol starting with
     * http (so https too) is only matched against WebDAV locations, and anything else against
     * local ones. The first location of the matching kind decides the result even when it yields
     * null; later locations are not tried. With requiresFile the last path segment is looked up as
     * a file, otherwise as a folder.
     */
    public static IElement findFileOrFolderForURL( ILocation[] locations, URL url, boolean requiresFile )
    {
        String protocol = url.getProtocol().toLowerCase();
        for( ILocation location : locations )
        {
            if( protocol.startsWith( "http" ) )
            {
                if( location instanceof WebDavLocation )
                {
                    IFolder folder = findMostMatchingRoot( location, url );
                    return resolveFileOrFolder( folder, url, requiresFile );
                }
            }
            else
            {
                if( location instanceof LocalLocation )
                {
                    IFolder folder = findMostMatchingRoot( location, url );
                    return resolveFileOrFolder( folder, url, requiresFile );
                }
            }
        }
        return null;
    }

    /**
     * Each call cuts this folder's absolute path out of the full URL path and descends into the
     * first remaining segment, passing the same URL on. For root /data and URL path
     * /data/reports/a.rpt the remainder is reports/a.rpt, so it recurses into
     * getFolder("reports"). That folder's path /data/reports leaves a.rpt, which getFile then
     * looks up. A null folder, at the start or for a missing segment, ends in null.
     */
    private static IElement resolveFileOrFolder( IFolder folder, URL url, boolean requiresFile )
    {
        if( folder == null )
        {
            return null;
        }
        String root = folder.getAbsolutePath();
        try
        {
            // The folder path is decoded so it compares against the decoded form of the URL
            // computed below.
            root = URLDecoder.decode( root, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // can not happen with UTF-8
        }
        String abs;
        try
        {
            // Local folders turn the file: URL into a platform path, while other locations compare
            // the decoded URL text. A URISyntaxException falls back to the raw URL text. Any other
            // failure, such as a URI the File constructor rejects, falls back to the URL's file
            // part taken as a path.
            if( folder instanceof LocalFolder )
            {
                abs = new File( url.toURI() ).getAbsolutePath();
            }
            else
            {
                abs = URLDecoder.decode( url.toString(), "UTF-8" );
            }
        }
        catch( URISyntaxException e )
        {
            abs = url.toString();
        }
        catch( Throwable th )
        {
            abs = new File( url.getFile() ).getAbsolutePath();
        }
        ILocation location = folder.getLocation();
        // A path starting with two backslashes is a Windows UNC share and is resolved from the
        // file system, not through the folder tree. A directory becomes a LocalFolder, and with
        // requiresFile a LocalFile is built even if nothing exists there. Otherwise the nearest
        // existing ancestor directory is returned, or the given folder if there is none.
        if( abs.startsWith( "\\\\" ) && location instanceof LocalLocation )
        { // UNC path on a local location
            File toResolve = new File( abs );
            if( toResolve.isDirectory() )
            {
                return new LocalFolder( toResolve, folder instanceof LocalFolder ? ( LocalFolder ) folder : null,
                        ( LocalLocation ) location );
            }
            if( requiresFile )
            {
                return new LocalFile( toResolve, folder instanceof LocalFolder ? ( LocalFolder ) folder : null,
                        ( LocalLocation ) location );
            }
            while( toResolve != null )
            {
                if( toResolve.isDirectory() )
                {
                    return new LocalFolder( toResolve, folder instanceof LocalFolder ? ( LocalFolder ) folder : null,
                            ( LocalLocation ) location );
                }
                toResolve = toResolve.getParentFile();
            }
            return folder;
        }
        if( root.endsWith( "/" ) && !abs.endsWith( "/" ) )
        {
            root = root.substring( 0, root.length() - 1 );
        }
        // Cuts out the first occurrence of the root path, keeping any text before and after it; if
        // the root is not found, the whole path is used as the remainder.
        int index = abs.indexOf( root );
        if( index >= 0 )
        {
            int endIndex = index + root.length();
            String pre = index > 0 ? abs.substring( 0, index ) : "";
            String post = endIndex < abs.length() ? abs.substring( endIndex ) : "";
            abs = pre + post;
        }

        // Windows separators become slashes so one character can be used for splitting, and a
        // leading slash left after cutting the root is dropped.
        String fileName = abs.replace( File.separatorChar, '/' );
        if( fileName.startsWith( "/" ) )
        {
            fileName = fileName.substring( 1 );
        }
        int sepIndex = fileName.indexOf( '/' );
        if( sepIndex == -1 )
        {// Folder or File
            if( requiresFile )
            {
                return folder.getFile( fileName );
            }
            else
            {
                // An empty remainder means the URL names this folder itself.
                if( fileName.length() == 0 )
                {
                    return folder;
                }
                return folder.getFolder( fileName );
            }
        }
        else
        {
            // Descends one level; the recursive call recomputes the remainder from the subfolder's
            // own absolute path.
            folder = folder.getFolder( fileName.substring( 0, sepIndex ) );
            if( folder != null )
            {
                return resolveFileOrFolder( folder, url, requiresFile );
            }
            return null;
        }

    }

    /**
     * Best-effort variant of findFileOrFolderForURL. Instead of null for a missing segment, it
     * returns the deepest element it could reach. Location selection and first-match behaviour are
     * the same.
     */
    public static IElement getMostMathingPathElement( ILocation[] locations, URL url )
    {
        String protocol = url.getProtocol().toLowerCase();
        for( ILocation location : locations )
        {
            if( protocol.startsWith( "http" ) )
            {
                if( location instanceof WebDavLocation )
                {
                    IFolder folder = findMostMatchingRoot( location, url );
                    return resolveElement( folder, url );
                }
            }
            else
            {
                if( location instanceof LocalLocation )
                {
                    IFolder folder = findMostMatchingRoot( location, url );
                    return resolveElement( folder, url );
                }
            }
        }
        return null;
    }

    /**
     * Differs from resolveFileOrFolder in four ways. Only a local root path is decoded, while
     * WebDAV URL text stays encoded and each segment is decoded after splitting. On Windows both
     * paths are lowercased for case-insensitive matching. Every occurrence of the root text is
     * removed, not just the first.
     */
    private static IElement resolveElement( IFolder folder, URL url )
    {
        if( folder == null )
        {
            return null;
        }
        String root = folder.getAbsolutePath();
        try
        {
            if( folder instanceof LocalFolder )
            {
                root = URLDecoder.decode( root, "UTF-8" );
            }
        }
        catch( UnsupportedEncodingException e )
        {
            // can not happen with UTF-8
        }
        String abs;
        try
        {
            if( folder instanceof LocalFolder )
            {
                abs = new File( url.toURI() ).getAbsolutePath();
            }
            else
            {
                abs = url.toString();
            }
        }
        catch( URISyntaxException e )
        {
            abs = url.toString();
        }
        catch( Throwable th )
        {
            abs = new File( url.getFile() ).getAbsolutePath();
        }
        ILocation location = folder.getLocation();
        if( abs.startsWith( "\\\\" ) && location instanceof LocalLocation )
        { // UNC path on a local location
            // A UNC path always yields a LocalFile with no parent, whether it names a file or a
            // directory.
            return new LocalFile( new File( abs ), null, ( LocalLocation ) location );
        }

        if( root.endsWith( "/" ) && !abs.endsWith( "/" ) )
        {
            root = root.substring( 0, root.length() - 1 );
        }
        if( OS.isWindows() )
        {
            abs = abs.toLowerCase();
            root = root.toLowerCase();
        }
        String fileName = abs.replace( root, "" ).replace( File.separatorChar, '/' );
        if( fileName.startsWith( "/" ) )
        {
            fileName = fileName.substring( 1 );
        }
        int sepIndex = fileName.indexOf( '/' );
        if( sepIndex == -1 )
        {
            try
            {
                fileName = URLDecoder.decode( fileName, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                // can not happen with UTF-8
            }
            // For the last segment a folder wins over a file of the same name, and if neither
            // exists the current folder is returned.
            IFolder folder1 = folder.getFolder( fileName );
            if( folder1 != null )
            {
                return folder1;
            }
            IFile fileElement = folder.getFile( fileName );
            if( fileElement != null )
            {
                return fileElement;
            }
            return folder;
        }
        else
        {
            fileName = fileName.substring( 0, sepIndex );
            try
            {
                fileName = URLDecoder.decode( fileName, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                // can not happen with UTF-8
            }
            // A missing intermediate folder stops the walk at the deepest folder reached; for
            // example, /data/old/x.rpt with no old subfolder gives the /data folder.
            IFolder subFolder = folder.getFolder( fileName );
            if( subFolder != null )
            {
                return resolveElement( subFolder, url );
            }
            return folder;
        }

    }

    /**
     * Picks the root of the location whose absolute path is the longest prefix of the URL path,
     * computed the same way as in the resolve methods. For roots C:\ and C:\Reports and URL path
     * C:\Reports\a.rpt, both match with lengths 3 and 10, so C:\Reports wins. Returns null when no
     * root matches or the location has no roots.
     */
    public static IFolder findMostMatchingRoot( ILocation location, URL url )
    {
        int maxMatching = 0;
        IFolder match = null;
        String abs;
        try
        {
            if( location instanceof LocalLocation )
            {
                abs = new File( url.toURI() ).getAbsolutePath();
            }
            else
            {
                abs = url.toString();
            }
        }
        catch( URISyntaxException e )
        {
            abs = url.toString();
        }
        catch( Throwable th )
        {
            abs = new File( url.getFile() ).getAbsolutePath();
        }

        List roots = location.getRoots();
        if( roots != null )
        {
            for( IFolder root : ( List<IFolder> ) roots )
            {
                String rootPath = root.getAbsolutePath();
                // On Windows a UNC URL goes straight to the root that stands for the network, if
                // the location has one, without comparing prefixes.
                if( OS.isWindows() && abs.startsWith( "\\\\" ) )
                {
                    File networkFile = LocalLocation.getNetworkFile();
                    if( networkFile != null && networkFile.getAbsolutePath().equalsIgnoreCase( root.getAbsolutePath() ) )
                    {
                        return root;
                    }
                }
                // The length check keeps a bare / root intact, so it still prefixes every absolute
                // path.
                if( rootPath.length() > 1 && rootPath.endsWith( "/" ) && !abs.endsWith( "/" ) )
                {
                    rootPath = rootPath.substring( 0, rootPath.length() - 1 );
                }
                // On Windows, paths also match without regard to case.
                if( abs.startsWith( rootPath ) || OS.isWindows() && abs.toLowerCase().startsWith( rootPath.toLowerCase() ) )
                {
                    if( rootPath.length() < maxMatching )
                    {
                        continue; // smaller match
                    }

                    // Among equally long matches the earlier one is kept, unless a later WebDAV
                    // root's connector holds a cookie, which then replaces it.
                    if( rootPath.length() == maxMatching )
                    { // same length: prefer a WebDAV root with a cookie
                        if( root instanceof WebDavRootFolder )
                        {
                            if( ( ( WebDavRootFolder ) root ).getConnector().getCookie() != null )
                            {
                                maxMatching = rootPath.length();
                                match = root;
                            }
                        }
                        continue;
                    }

                    maxMatching = rootPath.length();
                    match = root;
                }
            }
        }
        // Clearing the chosen WebDAV root's cache makes the folder lookups that follow reload
        // their contents instead of using earlier listings.
        if( match instanceof WebDavRootFolder )
        {
            ( ( WebDavRootFolder ) match ).clearCache();
        }
        return match;
    }
}
