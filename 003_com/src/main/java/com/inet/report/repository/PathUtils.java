package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * Helper methods for working with paths
 */
public class PathUtils
{

    /**
     * The full list of forbidden characters, which is not allowed for a file name.
     */
    private static final char[] forbiddenChars =
    {
        '"', '[', ']', '\\', '/', '\'', ';', '=', '+', '*', '<', '>', '|', ':', '?'
    };

    /**
     * Test if a file name is valid.
     *
     * @param name the file name to test
     * @return if a file name is valid
     */
    public static boolean isValidFileName( String name )
    {
        // Null, empty and whitespace-only names are rejected with a warning; every other rejection
        // below returns false, and only the forbidden-character check logs an error.
        if( name == null || name.trim().length() == 0 )
        {
            BaseUtils.warning( "file name is null or empty" );
            return false;
        }
        // '%', '&' and '?' are rejected silently, before the forbidden-character loop can log
        // them.
        if( name.indexOf( '%' ) != -1 || name.indexOf( '&' ) != -1 || name.indexOf( '?' ) != -1 )
        {
            return false;
        }
        // really no '.' at first
        if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" ) )
        {
            return false;
        }
        // Each character is checked against every entry in forbiddenChars, and the first match
        // ends the check.
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            for( int k = 0; k < forbiddenChars.length; k++ )
            {
                if( c == forbiddenChars[k] )
                {
                    BaseUtils.error( "invalid character " + c + " in file name: " + name );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Add a slash to the path at the end if it is necessary.
     *
     * @param path the path
     * @return the original path with an trailing slash
     */
    public static String withTrailingSlash( String path )
    {
        // Null is passed through, so callers may chain this without a null check.
        if( path == null )
        {
            return null;
        }
        // A trailing backslash also counts as a separator, so "a\" is returned unchanged rather
        // than becoming "a\/".
        if( !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
        {
            path = path + "/";
        }
        return path;
    }

    /**
     * Get only the file name of an URI.
     *
     * @param uri the URI
     * @return the file name of an URI.
     */
    public static String getFileName( URI uri )
    {
        return getFileName( uri.getPath() );
    }

    /**
     * Get only the file name of an URI as path string.
     *
     * @param path the path of an file
     * @return the file name of an URI.
     */
    public static String getFileName( String path )
    {
        // The path is URL-decoded before it is split, so an escaped slash ("%2F") becomes a real
        // separator. Example: "/a/b%20c/" gives "b c".
        try
        {
            // If the escape sequences are malformed, the IllegalArgumentException is caught and
            // the undecoded path is split as it is.
            path = URLDecoder.decode( path, "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // can not be
        }
        catch( IllegalArgumentException e )
        {
            // can be for incorrect escape sequences
        }
        // remove trailing slash
        if( path.endsWith( "/" ) || path.endsWith( "\\" ) )
        {
            // Only one trailing separator is removed, so "a/b//" yields an empty name.
            path = path.substring( 0, path.length() - 1 );
        }
        // get last slash
        int i1 = path.lastIndexOf( "/" );
        int i2 = path.lastIndexOf( "\\" );
        // Whichever separator occurs last wins, so mixed paths such as "a/b\c" give "c".
        int i = i1 > i2 ? i1 : i2;
        // A path with no separator is itself the file name.
        return i != -1 ? path.substring( i + 1 ) : path;
    }

    /**
     * Test if access to a folder is denied for the user.
     *
     * @param folder the folder
     * @param user the user
     * @param permission the requested permissions
     */
    public static void checkAccess( Folder folder, String user, int permission )
    {
        int userPermissions = folder.getPermission( user );
        // Every requested bit must be granted. Example: a request of 6 against a user value of 4
        // gives 4 & 6 = 4, which is not 6, so access is denied.
        if( ( userPermissions & permission ) != permission )
        {
            throw new AccessDeniedException( permission, userPermissions );
        }
    }

    /**
     * Compare two resources for equal path
     *
     * @param path1 the first string with path parts
     * @param path2 the second string with path parts
     * @return if both paths are equals
     */
    public static boolean isSamePath( String path1, String path2 )
    {
        Pattern pattern = Pattern.compile( "[/\\\\]" );
        // Exactly one null means the paths differ, and two nulls count as the same path.
        if( ( path1 == null && path2 != null ) || ( path2 == null && path1 != null ) )
        {
            return false;
        }
        if( path1 == null && path2 == null )
        {
            return true;
        }
        // Leading and trailing separators and whitespace-only edge parts are ignored, but empty
        // inner parts count: "a//b" has three parts and is not the same path as "a/b".
        PathParts pp1 = new PathParts( path1, pattern );
        PathParts pp2 = new PathParts( path2, pattern );
        // A relative path never equals an absolute one, even if their parts match.
        if( pp1.absolute != pp2.absolute )
        {
            return false;
        }
        if( pp1.getSize() != pp2.getSize() )
        {
            return false;
        }
        if( pp1.getSize() == 0 )
        {
            // both are root
            return true;
        }
        // With equal sizes, a matching prefix means every part is equal. Parts are compared
        // case-sensitively.
        return pp1.startsWith( pp2 );
    }

    /**
     * Test if one of two absolute paths starts with the other one.
     *
     * @param treePath the first absolute path
     * @param refPath the second absolute path
     * @return if the longer path starts with the parts of the shorter path
     */
    public static boolean isParentPath( String treePath, String refPath )
    {
        Pattern pattern = Pattern.compile( "[/\\\\]" );
        PathParts tp = new PathParts( treePath, pattern );
        PathParts rp = new PathParts( refPath, pattern );
        // Both paths must be absolute; otherwise an IllegalArgumentException is thrown.
        if( tp.absolute && rp.absolute )
        {
            // The argument order does not matter: the longer path is tested against the shorter
            // one.
            if( tp.getSize() > rp.getSize() )
            {
                // swap pathes
                return tp.startsWith( rp );
            }
            return rp.startsWith( tp );
        }
        throw new IllegalArgumentException( Messages.getMsg( "error.IAE.path.absolute" ) );
    }

    /**
     * Splits the path and throws an IllegalArgumentException if the path is absolute and later is set.
     * 
     * @param path the path
     * @param later if true an absolute path is not allowed
     * @return the array with the parts of the path.
     */
    public static String[] splitPath( String path, boolean later )
    {
        Pattern pattern = Pattern.compile( "[/\\\\]" );
        PathParts rp = new PathParts( path, pattern );
        // When later is true, absolute paths are refused. Either way the result holds only the
        // parts between the first and last non-blank parts.
        if( later && rp.absolute )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.path.relative", path ) );
        }
        return rp.toArray();
    }

    /**
     * Get the path of an URI related to the path of a repository.
     *
     * @param rep the repository
     * @param uri the absolute reference URI
     * @return the resulting relative path from the repository to the URI
     */
    public static String relativePath( Repository rep, URI uri )
    {
        // A DbRepository or a null repository gets the whole decoded URI string instead of a path
        // relative to the repository.
        if( !( rep instanceof DbRepository ) && rep != null )
        {
            Pattern pattern = Pattern.compile( "[/\\\\]" );
            String treePaths = rep.getUri().getPath();
            String refPath = uri.getPath();
            PathParts tp = new PathParts( treePaths, pattern );
            PathParts rp = new PathParts( refPath, pattern );
            // Both the repository path and the URI path must be absolute; otherwise an
            // IllegalArgumentException is thrown.
            if( tp.absolute && rp.absolute )
            {
                // A repository path longer than the reference path cannot be its prefix, so this
                // is rejected up front.
                if( tp.getSize() > rp.getSize() )
                {
                    throw new IllegalArgumentException( Messages.getFormattedMsg( "error.IAE.path.absolute", treePaths, refPath ) );
                }
                // Example: a repository at "/repo" and a URI path "/repo/a/b" give "a/b"; equal
                // paths give "". If the prefix does not match, the result is null.
                return rp.remainderAfter( tp );
            }

            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.path.absolute" ) );
        }
        else
        {
            String path = uri.toString();
            try
            {
                // If decoding fails, the raw URI string is returned.
                path = URLDecoder.decode( path, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                // ignore
            }
            return path;
        }
    }

    /**
     * Test if access to a folder is denied for the user.
     *
     * @param folder the folder
     * @param user the user
     * @param permission the requested permissions
     * @param quite prints a stack trace instead of logging the error
     * @return if the access is possible.
     */
    public static boolean checkAccess( Folder folder, String user, int permission, boolean quite )
    {
        // A null folder is reported, either as a stack trace or as a logged error, and then
        // treated as denied instead of throwing.
        if( folder == null )
        {
            if( quite )
            {
                // The exception is thrown and caught here only to print a stack trace in quiet
                // mode; it never reaches the caller.
                try
                {
                    throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.null" ) );
                }
                catch( IllegalArgumentException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                BaseUtils.error( Messages.getMsg( "error.IAE.folder.null" ) );
            }
            return false;
        }
        int userPermissions = folder.getPermission( user );
        // All requested bits are required, the same rule as in the throwing checkAccess.
        if( ( userPermissions & permission ) != permission )
        {
            if( quite )
            {
                try
                {
                    throw new AccessDeniedException( permission, userPermissions );
                }
                catch( AccessDeniedException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                BaseUtils.error( Messages.getFormattedMsg( "error.cclog.util.accessdenied",
                            describeAccess( permission ), describeAccess( userPermissions ) ) );
            }
            return false;
        }
        return true;
    }

    /**
     * Turns permission bits into readable text for log messages: 2 is Write, 4 is Read and 1 is
     * Execute. Example: 6 gives " Write  Read ", and 0 gives " None ".
     */
    private static String describeAccess( int permission )
    {
        StringBuilder rc = new StringBuilder();
        if( ( permission & 2 ) == 2 )
        {
            rc.append( " Write " );
        }
        if( ( permission & 4 ) == 4 )
        {
            rc.append( " Read " );
        }
        if( ( permission & 1 ) == 1 )
        {
            rc.append( " Execute " );
        }
        if( rc.length() == 0 )
        {
            rc.append( " None " );
        }
        return rc.toString();
    }

    /**
     * Util class for splitting and adding the path parts separately.
     */
    private static class PathParts
    {
        private String[] parts;

        private int first = -1;

        private int last = -1;

        private boolean absolute;

        PathParts( String path, Pattern pattern )
        {
            // Pattern.split drops trailing empty strings but keeps a leading one. So "/a/b" splits
            // into ["", "a", "b"], first becomes 1, and the path counts as absolute.
            this.parts = pattern.split( path.trim() );
            // get the first and the last non-empty part and test if the path is
            // absolute
            for( int i = 0; i < parts.length; i++ )
            {
                String pathPart = parts[i];
                // Whitespace-only parts are skipped when choosing first and last, but parts
                // between them are kept as they are.
                if( pathPart.trim().length() != 0 )
                {
                    if( first == -1 )
                    {
                        first = i;
                    }
                    last = i;
                }
            }
            // A path counts as absolute if it starts with a separator (first > 0) or if its first
            // part holds a drive or scheme colon, as in "C:\x".
            if( first > 0 || ( first == 0 && parts[0].contains( ":" ) ) )
            {
                absolute = true;
            }
        }

        /**
         * Get the count of parts.
         *
         * @return the count of parts.
         */
        private int getSize()
        {
            int rc = 0;
            // If no part is non-blank, last stays -1 and the size is 0. This is how a root such as
            // "/" is represented.
            if( last != -1 )
            {
                rc = ( last - first ) + 1;
            }
            return rc;
        }

        /**
         * Test if the parts of this Path starts as an other path.
         *
         * @param pp the other path
         * @return if the parts of this path starts as an other path.
         */
        private boolean startsWith( PathParts pp )
        {
            // The caller must make sure pp is no longer than this path; otherwise indexing past
            // last can read unrelated parts or throw ArrayIndexOutOfBoundsException.
            for( int i = 0; i < pp.getSize(); i++ )
            {
                // get the next path parts from first path
                int testParts = first + i;
                // get the next path parts from second path
                int refParts = pp.first + i;
                if( !parts[testParts].equals( pp.parts[refParts] ) )
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Get the string with the parts after the length of pp.
         *
         * @param pp the starting point within this Path
         * @return the string with the parts after the length of pp, or null if this path does not start with pp.
         */
        private String remainderAfter( PathParts pp )
        {
            // First verifies the prefix, using the same comparison as startsWith.
            for( int i = 0; i < pp.getSize(); i++ )
            {
                // get the next path parts from first path
                int myParts = first + i;
                // get the next path parts from second path
                int refParts = pp.first + i;
                if( !parts[myParts].equals( pp.parts[refParts] ) )
                {
                    return null;
                }
            }
            // get the remainder parts
            StringBuilder rc = new StringBuilder();
            int size = getSize();
            // The remaining parts are joined with "/" regardless of the separator in the input,
            // with no leading or trailing slash.
            for( int i = pp.getSize(); i < size; i++ )
            {
                // get the next path parts from first path
                int myParts = first + i;
                rc.append( parts[myParts] );
                if( i < size - 1 )
                {
                    rc.append( "/" );
                }
            }
            return rc.toString();
        }

        /**
         * Get an array of the parts of this Path.
         *
         * @return an array of the parts of this Path.
         */
        private String[] toArray()
        {
            // Returns the parts from first to last inclusive. The array is empty when the path has
            // no non-blank part.
            int size = getSize();
            String[] rc = new String[size];
            for( int i = 0; i < size; i++ )
            {
                rc[i] = parts[first + i];
            }
            return rc;
        }
    }

    /**
     * Decode a string from UTF8 Format to a java string
     */
    public static String decode( String str )
    {
        try
        {
            // Unlike getFileName, malformed escape sequences are not caught here, so an
            // IllegalArgumentException reaches the caller.
            return URLDecoder.decode( str, "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return str;
        }
    }

    /**
     * Check the relation of a source folder to a target folder for copying.
     *
     * @param sourceFolder the source file or folder
     * @param targetFolder the target folder
     * @return true if both are roots with the same path, if the target or one of its parents does not exist or is
     *         the source, if the source does not exist or is a root, or if one of the folders is null; false otherwise
     */
    public static boolean canCopy( Folder sourceFolder, Folder targetFolder )
    {
        if( sourceFolder != null && targetFolder != null )
        {
            // Two roots may only be copied onto each other when their paths are equal.
            if( sourceFolder.getParent() == null && targetFolder.getParent() == null )
            {
                // both are root
                if( sourceFolder.getUri().getPath().equals( targetFolder.getUri().getPath() ) )
                {
                    return true;
                }
                return false;
            }

            String sourcePath = sourceFolder.getUri().getPath();
            Folder f = targetFolder;
            // Walks from the target up through its ancestors. A missing ancestor, or an ancestor
            // whose path equals the source, ends the walk with true.
            while( f != null )
            {
                // the target or one of its parents does not exist
                if( !f.exists() )
                {
                    return true;
                }
                // the target path has a parent that is equal to copy source
                if( sourcePath.equals( f.getUri().getPath() ) )
                {
                    return true;
                }
                f = f.getParent();
            }
            // If no ancestor matched, an existing non-root source gives false.
            if( sourceFolder.exists() && !sourceFolder.isRoot() )
            {
                return false;
            }
            return true;
        }
        else
        {
            // A null source or target is logged as an error but still returns true.
            BaseUtils.error( Messages.getMsg( "error.cclog.util.copy.impl" ) );
        }
        return true;
    }
    
    /**
     * Check if the web user has the needed rights for the requested folders.
     * 
     * @param folder A folder for that we want to know permissions, if folder is null we return false (access denied).
     * @param permissions the requested permissions
     * @return true if we can access the folder, else false.
     */
    public static boolean hasPermission( Folder folder, int permissions )
    {
        // without folder we assume false
        if( folder == null )
        {
            return false;
        }
        FolderPermissions folderPermissions = folder.getPermissionSet();
        if( folderPermissions == null )
        {
            return false;
        }
        // With security disabled, every request is granted, before any pattern is checked.
        if( !folderPermissions.getContext().isSecurityEnabled() )
        {
            // security disabled
            return true;
        }
        // The guest checks run first, against the context-wide patterns and then the folder's own
        // patterns, so a guest grant needs no session user.
        if( matchesPermission( folderPermissions.getContext().getPermissionUrlObject(), null, permissions ) )
        {
            // guest has permissions
            return true;
        }
        if( matchesPermission( folderPermissions.loadPermissions(), null, permissions ) )
        {
            // guest has permissions
            return true;
        }
        // Without a session user, only the guest grants above can allow access.
        WebUserInfo userInfo = WebUserInfoFactory.getSessionWebUserInfo();
        if( userInfo != null )
        {
            if( matchesPermission( folderPermissions.getContext().getPermissionUrlObject(), userInfo, permissions ) )
            {
                return true;
            }
            return matchesPermission( folderPermissions.loadPermissions(), userInfo, permissions );
        }
        // we have no user info so permission cannot match
        return false;
    }

    /**
     * Test the patterns configured in an <code>PermissionUrlObject</code> for the given web user.
     *
     * @param permObject the <code>PermissionUrlObject</code> that contains all permission patterns of a folder
     * @param userInfo the webuserInfo the check the permissions for, can be null if we want to check permissions for
     *            guest
     * @param permissions the requested permissions
     * @return true if we found privileges for the requested permission
     */
    private static boolean matchesPermission( PermissionUrlObject permObject, WebUserInfo userInfo, int permissions )
    {
        if( permObject == null )
        {
            return false;
        }
        String[] patterns = permObject.getPatterns();
        if( patterns != null )
        {
            // For a guest, one pattern must grant all requested bits on its own; grants are not
            // combined across patterns.
            if( userInfo == null )
            {
                // check for guest
                for( String pattern : patterns )
                {
                    // very important is that the requested permission must be
                    // fully given, not only partly, and if there is minimum one
                    // name with the same permission, that is enough
                    if( ( permObject.getUserPermission( pattern, "*" ) & permissions ) == permissions )
                    {
                        return true;
                    }
                }
            }
            else
            {
                // A system administrator is always granted, but only once the object has a
                // non-null pattern list.
                if( userInfo.isSystemAdministrator() )
                {
                    // it is not allowed to deny system administrator
                    return true;
                }
                // For a named user, bits are ORed across all patterns, user entries and role
                // entries, and then tested together. Example: Read from a user entry plus Write
                // from a role satisfies a request for Read and Write.
                int webUserOrRolePermissions = 0;
                for( String pattern : patterns )
                {
                    // here we are checking the explicitly set permissions for a
                    // web user and those for the web user role
                    String webUserName = userInfo.getWebUserName();
                    if( webUserName != null )
                    {

                        // first load the user permissions that are per user for
                        // the current userpattern
                        webUserOrRolePermissions |= permObject.getUserPermission( pattern, webUserName );
                        // second load the permissions that are per web user name
                        // ignoring the users case
                        String[] userNames = permObject.getUserNames( pattern );
                        // User names are also matched case-insensitively, so an entry "Bob" adds
                        // its bits for the user "bob".
                        for( int i = 0; i < userNames.length; i++ )
                        {
                            if( userNames[i].equalsIgnoreCase( webUserName ) )
                            {
                                webUserOrRolePermissions |= permObject.getUserPermission( pattern, userNames[i] );
                            }
                        }
                    }

                    // then load the permissions for all groups the webuser is
                    // member of
                    String[] groups = permObject.getRoleNames( pattern );
                    if( groups != null )
                    {
                        // check if the current webuser is in one of those
                        // roles that are related to the given patterns
                        for( int i = 0; i < groups.length; i++ )
                        {
                            String roleName = groups[i];

                            if( userInfo.isWebUserInRole( roleName ) )
                            {
                                // for each role that the given user has we
                                // collect also if there are permissions against
                                // the currently iterated folderPermissionPattern
                                webUserOrRolePermissions |= permObject.getRolePermission( pattern, roleName );
                            }
                        }
                    }
                }
                // Check if we have full permissions. As we collected the
                // permissions in the loop before here we can check if all
                // rights were set.
                if( ( webUserOrRolePermissions & permissions ) == permissions )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
