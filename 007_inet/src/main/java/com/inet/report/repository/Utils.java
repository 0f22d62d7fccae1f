package com.inet.report.repository;

import com.inet.annotations.InternalApi;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.FilePermissions;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

@InternalApi
public class Utils
{

    /**
     * these characters are invalid and should not be allowed in a file name.
     */
    public final static char[] INVALID_CHARACTERS =
                                                  new char[]{'"', '\\', '/', '\'', '=', '*', '<', '>', '|', ':', '?',
                                                             '&'};

    /**
     * the character that replaces an invalid character.
     */
    public final static char REPLACEMENT_FOR_INVALID_CHARACTERS = ' ';

    /**
     * 
     * Checks if the given file name is valid. I.e. not null, not empty and does not start with "." (hidden files.)
     * 
     * @param name the name of a file.
     * @param isFolder true if that given name belongs to a directory
     * @return <code>true</code> if the file name is correct
     */
    public static boolean isValidFileName( String name, boolean isFolder )
    {
        // Blank names count as empty, so "   " is rejected as well as null.
        if ( name == null || name.trim().isEmpty() )
        {
            RepositoryServerPlugin.LOGGER.warn( "file name is null or empty" );
            return false;
        }
        //folder cannot be named .index
        if ( isFolder )
        {
            // Folders may start with "."; only ".index" is rejected, in any letter case.
            if ( ".index".equalsIgnoreCase( name ) )
            {
                return false;
            }
        }
        else if ( name.startsWith( "." ) && !".directoryname".equalsIgnoreCase( name )
            && !name.startsWith( "._" ) && !name.startsWith( ".~" ) )
        {
            return false;
        }

        if ( name.equals( "~" ) )
        {
            return false;
        }

        // Rejects a name containing any INVALID_CHARACTERS entry; the entries found are joined
        // only for the debug message.
        List<Character> list = findInvalidCharacters( name );
        if ( !list.isEmpty() )
        {
            StringBuilder chars = new StringBuilder();
            for ( Character ch : list )
            {
                chars.append( ch.charValue() );
            }

            RepositoryServerPlugin.LOGGER.debug( "invalid characters " + chars.toString() + " in file name: " + name );
            return false;
        }

        return true;
    }

    /**
     * Not fast!! is also maybe not up to date. Always check again for bad file name.
     * 
     * @param fileName
     * @return true if file name contains at least one "bad" character that is <code>INVALID_CHARACTERS</code>
     */
    public static boolean doesFileNameContainInvalidCharacters( final String fileName )
    {
        if ( fileName == null )
        {
            throw new IllegalArgumentException( "File name can not be null." );
        }
        return !findInvalidCharacters( fileName ).isEmpty();
    }

    /**
     * Not fast!! is also maybe not up to date. Always check again for bad file name.
     * 
     * @param fileName
     * @return a new file name without <code>INVALID_CHARACTERS</code>.
     */
    public static String replaceInvalidCharactersInFileName( String fileName )
    {
        if ( fileName == null )
        {
            throw new IllegalArgumentException( "File name can not be null." );
        }

        List<Character> list = findInvalidCharacters( fileName );
        if ( !list.isEmpty() )
        {
            for ( Character ch : list )
            {
                // Replaces every occurrence of each invalid character; e.g. "a/b:c" becomes "a b
                // c".
                fileName = fileName.replace( ch, REPLACEMENT_FOR_INVALID_CHARACTERS );
            }
        }

        return fileName;
    }

    /**
     * Look for invalid characters in the file name. Each invalid character is
     * returned. If no such character can be found inside the file name, an empty
     * List is returned.
     * 
     * @param fileName string that will be scanned for invalid characters.
     * @return list of found characters. List can be empty but is never null.
     */
    private static List<Character> findInvalidCharacters( final String fileName )
    {
        // The result lists each invalid character at most once, in INVALID_CHARACTERS order,
        // however often it occurs in the name.
        List<Character> characters = new ArrayList<>();

        for ( char possibleInvalidChar : INVALID_CHARACTERS )
        {
            if ( fileName.indexOf( possibleInvalidChar ) != -1 )
            {
                characters.add( Character.valueOf( possibleInvalidChar ) );
            }
        }

        return characters;
    }

    /**
     * Checks if the given directory path ends with a file separator and appends it if needed.
     * 
     * @param path The directory path to check. May be <code>null</code>, in this case
     *            <code>null</code> is returned.
     * @return The directory path ending with a file separator or <code>null</code>.
     */
    public static String checkDirectoryPath( String path )
    {
        // A path that already ends in either separator is returned unchanged; a separator is
        // appended only when missing, and it is always "/".
        if ( path != null && !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
        {
            return path + "/";
        }
        return path;
    }

    /**
     * Extract the name of a path from a URI.
     * The name is the last folder element without
     * any slashes.
     * 
     * @param uri the URI that contains the elements.
     * @return the name of a path from an URI.
     */
    public static String getNameFromURI( URI uri )
    {
        String path = uri.getPath();
        return getNameFromPath( path );
    }

    /**
     * Extract the name of a path. The name is the last folder element without
     * any slashes.
     * 
     * @param path the path that contains the elements.
     * @return the name of the path.
     */
    public static String getNameFromPath( String path )
    {
        String pathelement;
        // Only one trailing separator is removed; e.g. "a/b//" gives an empty name.
        if ( path.endsWith( "/" ) || path.endsWith( "\\" ) )
        {
            path = path.substring( 0, path.length() - 1 ); //path folder ends with '/', so we must remove this '/' first
        }
        int a = path.lastIndexOf( "/" ); // search last element in string
        int b = path.lastIndexOf( "\\" ); // search last element in string

        // Uses whichever separator comes last, so mixed paths work; e.g. "x\\y/z" gives "z".
        int pos = ( a > b ? a : b );
        if ( pos != -1 )
        {
            pathelement = path.substring( pos + 1, path.length() );
        }
        else
        {
            pathelement = path;
        }
        return pathelement;
    }

    /**
     * Check if all permissions are granted, otherwise throw an <code>AccessDeniedException</code>
     *
     * @param folder folder for which you want to check
     * @param userName user for which you want to check the folder for
     * @param needLevel levels which you want to check
     */
    public static void checkPermissionLevel( CCFolder folder, String userName, int... needLevel )
    {
        // Access is granted when the folder level contains all bits of at least one requested
        // level. The exception names only the first requested level, and calling with no levels
        // throws ArrayIndexOutOfBoundsException.
        int level = folder.getPermission( userName );
        boolean grantPermission = false;
        for ( int i = 0; i < needLevel.length; i++ )
        {
            if ( ( level & needLevel[i] ) == needLevel[i] )
            {
                grantPermission = true;
            }
        }
        if ( !grantPermission )
        {
            throw createAccessDeniedException( needLevel[0], level );
        }
    }

    /**
     * Checks if two repository scopes are overlapping. They are overlapping if some scope is a parent of another one.
     * <p>
     * Be sure that both scopes are absolute.
     * 
     * @param scope1 first scope that will be checked for overlapping against the other scope
     * @param scope2 the second scope
     * @return <code>true</code> if the scopes are in the parent-child or child-parent relation, <code>false</code> otherwise
     * @throws IllegalArgumentException when one or more scopes are not absolute
     * @see #getPathSegments(String, boolean)
     */
    public static boolean isScopesOverlapping( String scope1, String scope2 )
    {
        boolean scopesOverlapping = false;

        // Both '/' and '\\' act as separators, so "/a\\b" and "/a/b" overlap.
        Pattern regex = Pattern.compile( "[/\\\\]" ); //$NON-NLS-1$

        PathSegments path1 = new PathSegments( scope1, regex );
        PathSegments path2 = new PathSegments( scope2, regex );

        if ( !path1.absolute || !path2.absolute )
        {
            throw new IllegalArgumentException(RepositoryMessages.getMsg("error.IAE.path.absolute"));
        }

        int scope1Length = path1.getSegmentCount();
        int scope2Length = path2.getSegmentCount();
        PathSegments parentPath;
        PathSegments childPath;

        // The shorter path is the candidate parent; with equal lengths the paths overlap only when
        // all segments are equal.
        if ( scope1Length > scope2Length )
        {
            parentPath = path2;
            childPath = path1;
        }
        else
        {
            // scope1Length == scope2Length => both have the same level and can overlap only when they are the same
            parentPath = path1;
            childPath = path2;
        }

        // here we check if the parent path is subset of beginning segments of child path
        scopesOverlapping = parentPath.isPrefixOf( childPath );
        return scopesOverlapping;
    }

    /**
     * Returns a table containing the segments of a path. The segments are returned as an array of strings containing
     * only non-empty segments of the path. This method is able to accept both '\' and '/' as a path separator.
     * <p>
     * When the second parameter is <code>true</code> and the path is absolute - it starts with '/', '\' or <i>X:</i> - a
     * runtime exception is thrown.
     * <p>
     *
     * @param path
     *            input path to be decomposed
     * @param relative <code>true</code> - path must be relative; <code>false</code> -
     *            path segments are returned without any path checks
     * @return list of path segments without any empty segments
     * @see #isScopesOverlapping(String, String)
     */
    public static String[] getPathSegments( String path, boolean relative )
    {
        String[] segments;

        Pattern regex = Pattern.compile( "[/\\\\]" ); //$NON-NLS-1$
        PathSegments pathSegments = new PathSegments( path, regex );

        // Absolute paths are accepted only when relative is false.
        if ( relative && pathSegments.absolute )
        {
            throw new IllegalArgumentException(RepositoryMessages.getMsg("error.IAE.path.relative", path));
        }

        segments = pathSegments.getSignificantSegments();

        return segments;
    }

    /**
     * An inner class encapsulating all path operations
     * like counting the segments of the path and detecting whether the path is absolute.
     */
    private static class PathSegments
    {
        /**
         * The segments of a path - split on '/' or '\'. Pay attention that there could be some empty
         * segments.
         */
        private String[] segments;

        /**
         * Index of the first non-empty segment, or -1 if there is none.
         */
        private int firstSignificantIndex = -1;

        /**
         * Index of the last non-empty segment, or -1 if there is none.
         */
        private int lastSignificantIndex = -1;

        /**
         * <code>true</code> if the path starts with a separator character ('/' or '\') or with a volume such as
         * <i>X:</i>.
         */
        private boolean absolute;

        /**
         * Creates an instance
         *
         * @param path input string which will be checked and returned as String[] or as the path segments count
         * @param regex regular expression pattern.
         */
        PathSegments( String path, Pattern regex )
        {
            // Segments are not trimmed when stored; blank segments are only skipped when counting,
            // so " a" and "a" differ in comparisons.
            path = path.trim();
            segments = regex.split( path );

            for ( int i = 0; i < segments.length; i++ )
            {
                if ( segments[i].trim().length() == 0 )
                { // skip empty segments
                    continue;
                }

                if ( firstSignificantIndex == -1 )
                { // the path so far has no non-empty segment
                    firstSignificantIndex = i;
                }
                lastSignificantIndex = i;
            }

            // Leading empty segments mean the path starts with a separator; a first segment
            // holding ":" counts as a volume, e.g. "C:\\temp". "/" alone has no segments and is
            // handled by the else branch.
            if ( firstSignificantIndex > 0 || ( firstSignificantIndex == 0 && segments[0].contains( ":" ) ) )
            { // 1) the path has non-empty segments after at least one empty segment 2) the
              // first segment defines a volume e.g. C:\\temp\\test
                absolute = true;
            }
            else
            {
                // no non-empty segment but the path consists of a separator
                absolute = path.length() > 0 && regex.matcher( path ).matches();
            }
        }

        /**
         * Returns the non-empty segments count of a path.
         *
         * @return the number of the path segments
         */
        private int getSegmentCount()
        {
            int segmentsCount = 0;
            if ( lastSignificantIndex != -1 )
            {
                // Counts from the first to the last non-empty segment, so blank segments in
                // between count too; e.g. "/a//b" gives 3.
                segmentsCount = lastSignificantIndex - firstSignificantIndex + 1;
            }

            return segmentsCount;
        }

        /**
         * Checks if the given segments are prefixed by this path. The other path must not have fewer segments than
         * this one.
         *
         * @param other other path segments to be compared as children of this one
         * @return <code>true</code> if other segments (really children segments) are prefixed by this path e.g. left /home/mas with
         *         /home/mas/docs or /home/mas and /home/mas, <code>false</code> otherwise
         */
        private boolean isPrefixOf( PathSegments other )
        {
            int thisSegmentsCount = getSegmentCount();

            for ( int i = 0; i < thisSegmentsCount; i++ )
            {
                int index1 = firstSignificantIndex + i;
                int index2 = other.firstSignificantIndex + i;
                // Compares with equals, so segments are case sensitive and "/A" does not overlap
                // "/a".
                if ( !segments[index1].equals( other.segments[index2] ) )
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns the non-empty segments of a path from the first to the last non-empty segment.
         *
         * @return the segments as an array of strings
         */
        private String[] getSignificantSegments()
        {
            String[] resolved;

            int segmentsCount = getSegmentCount();

            resolved = new String[segmentsCount];

            for ( int i = 0; i < segmentsCount; i++ )
            {
                // Interior empty segments are kept; e.g. "a//b" gives ["a", "", "b"].
                resolved[i] = segments[firstSignificantIndex + i];
            }

            return resolved;
        }
    }

    /**
     * Checking target path before copy or move whether the target is the source folder or lies inside of it.
     *
     * @param sourceFolder source folder which you want to check for if target parent contains this folder.
     * @param destinationFolder target folder contains sourceFolder if exists in directory tree.
     * @return true if the target is the source or lies inside of it, or if the check can not be done.
     */
    public static boolean checkTargetInParentFolder( CCFolder sourceFolder, CCElement destinationFolder )
    {
        if ( sourceFolder != null && destinationFolder != null )
        {
            // Two root folders are the same target only when their repository locations match.
            if ( sourceFolder.getParent() == null && destinationFolder.getParent() == null )
            {
                // both are root folders, compare the repositories
                return sourceFolder.getLocation().getPath().equals( destinationFolder.getLocation().getPath() );
            }
            String sourcePath = sourceFolder.getLocation().getPath();
            CCElement tempFolder = destinationFolder;
            while ( tempFolder != null )
            {
                // A missing ancestor makes the check inconclusive, and inconclusive results return
                // true, which means "do not copy or move".
                if ( !tempFolder.exists() )
                    return true; //not need to check
                if ( sourcePath.equals( tempFolder.getLocation().getPath() ) )
                    return true;
                tempFolder = tempFolder.getParent();
            }
            // Moving a folder that no longer exists, or a repository root, is refused.
            if ( !sourceFolder.exists() || sourceFolder.isRootOfSomeRepository() )
                return true;
            return false;
        }
        else
        {
            //if a parameter is null return true
            RepositoryServerPlugin.LOGGER.error(RepositoryMessages.getMsg("error.cclog.util.copy.impl"));
            return true;
        }
    }

    /**
     * Helper to check if the permission is enough.
     *
     * @param folder The current folder.
     * @param user The user account or the login ID.
     * @param requiredLevel The required permission level.
     * @param throwExcepton Should there an excepton will be thrown
     * @return true if the permission is fine.
     */
    public static boolean isPermissionsGranted( CCFolder folder,
                                                String user,
                                                int requiredLevel,
                                                boolean throwExcepton )
    {
        if ( folder == null )
        {
            // The exception is thrown and caught straight away, so it is only logged with its
            // stack trace; either way the method returns false and never throws.
            if ( throwExcepton )
            {
                try
                {
                    throw new IllegalArgumentException(RepositoryMessages.getMsg("error.IAE.folder.null"));
                }
                catch ( IllegalArgumentException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }

            }
            else
            {
                RepositoryServerPlugin.LOGGER.error(RepositoryMessages.getMsg("error.IAE.folder.null"));
            }
            return false;
        }

        int folderPermission = folder.getPermission( user );
        // Check if the permission is enought. Add error message if the permission fails.
        if ( ( folderPermission & requiredLevel ) != requiredLevel )
        {
            if ( throwExcepton )
            {
                try
                {
                    throw createAccessDeniedException( requiredLevel, folderPermission );
                }
                catch ( AccessDeniedException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
            else
            {
                RepositoryServerPlugin.LOGGER.error(
                                                     RepositoryMessages.getMsg("error.cclog.util.accessdenied",
                                                                           describePermissionLevel( requiredLevel ),
                                                                           describePermissionLevel( folderPermission ))
                                                     );
            }
            return false;
        }
        return true;
    }

    @Nonnull
    private static AccessDeniedException createAccessDeniedException( int requiredLevel, int folderPermission )
    {
        return new AccessDeniedException( "Required level: " + FilePermissions.getStringRepresentation( requiredLevel ) + ", had level: "
            + FilePermissions.getStringRepresentation( folderPermission ) );
    }

    /**
     * Returns a string how the permission is realized from the permissionNumber.
     *
     * @param permissionNumber The permission with a bit field.
     * @return The human reable string of the permission.
     */
    private static String describePermissionLevel( int permissionNumber )
    {
        StringBuilder sb = new StringBuilder();
        // Bit 2 is Write, 4 is Read and 1 is Execute; 0 gives " None ".
        if ( ( permissionNumber & 2 ) == 2 )
        {
            sb.append( " Write " ); //$NON-NLS-1$
        }
        if ( ( permissionNumber & 4 ) == 4 )
        {
            sb.append( " Read " ); //$NON-NLS-1$
        }
        if ( ( permissionNumber & 1 ) == 1 )
        {
            sb.append( " Execute " ); //$NON-NLS-1$
        }
        if ( sb.length() == 0 )
        {
            sb.append( " None " ); //$NON-NLS-1$
        }
        return sb.toString();
    }

}
