package com.inet.report.repository;

import com.inet.annotations.InternalApi;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.FilePermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Provides different helper functions.
 *
 */
@InternalApi
public class Utils {


    /**
     * A name containing any of these characters is invalid. Both path separators are included, so
     * a name that passes the check never contains a separator.
     */
    public static final char[] INVALID_CHARACTERS = new char[] { '"','\\','/', '\'', '=', '*', '<', '>', '|', ':','?', '&'};


    public static final char REPLACEMENT_FOR_INVALID_CHARACTERS = ' ';

    /**
     * Checks whether the given name is a valid file or folder name.
     * Some hidden or special names and names with invalid characters are rejected.
     *
     * @param fileName the filename which will check
     * @param expectedFolder true, if name of a folder is expected
     * @return true, if file name is valid
     */
    public static boolean isValidFileName( String fileName, boolean expectedFolder )
    {
        // A null, empty or whitespace-only name is rejected and logged as a warning. A name with
        // invalid characters is only logged at debug level.
        if( fileName == null || fileName.trim().isEmpty() )
        {
            RepositoryServerPlugin.LOGGER.warn( "file name is null or empty" );
            return false;
        }

        // check for some specific hidden files
        if (expectedFolder) {
            // For folders, only ".index" (any case) is rejected, so a folder name such as
            // ".hidden" is accepted.
            if (fileName.equalsIgnoreCase(".index")) {
                return false;
            }
        } else if (fileName.startsWith(".") && !fileName.equalsIgnoreCase(".directoryname") && !fileName.startsWith("._") && !fileName.startsWith(".~")) {
            // A file name with a leading dot is rejected unless it is ".directoryname" (any case)
            // or starts with "._" or ".~". For example, ".hidden" is rejected as a file name.
            return false;
        }
        // check for some specific automatic file backup
        if (fileName.equals("~")) {
            // Only the exact name "~" is rejected; "~abc" passes this check.
            return false;
        }

        // All offending characters are collected so that the debug message lists every one of
        // them.
        List<Character>  invalidChars = findInvalidCharacters(fileName);
        if (!invalidChars.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Character character : invalidChars) {
                sb.append(character);
            }
            RepositoryServerPlugin.LOGGER.debug("invalid characters " +sb.toString() + " in file name: " + fileName);
            return false;
        }
        return true;
    }

    /**
     * This method checks if the string contains invalid characters.
     *
     * @param name The string which will check.
     * @return <code>true</code> if the string contains invalid characters.
     */
    public static boolean doesFileNameContainInvalidCharacters( String name )
    {
        // Unlike isValidFileName, a null name here throws instead of returning false.
        if( name == null )
        {
            throw new IllegalArgumentException( "File name can not be null." );
        }

        List<Character> invalidChars = findInvalidCharacters( name );
        if( !invalidChars.isEmpty() )
        {
            return true;
        }
        return false;
    }

    /**
     * This method replaces the invalid characters by a space. The return is the string without invalid characters.
     *
     * @param name The string which will check.
     * @return The string without invalid characters.
     */
    public static String replaceInvalidCharactersInFileName( String name )
    {
        if( name == null )
        {
            throw new IllegalArgumentException( "File name can not be null." );
        }

        // Every invalid character is replaced by a single space, so the length stays the same:
        // "a/b:c" becomes "a b c". The result can still fail isValidFileName; for example, "?"
        // becomes " ", which counts as empty.
        List<Character> invalidChars = findInvalidCharacters( name );
        if( !invalidChars.isEmpty() )
        {
            for( Character character : invalidChars )
            {
                name = name.replace( character.charValue(), REPLACEMENT_FOR_INVALID_CHARACTERS );
            }
        }
        return name;
    }

    /**
     * Each invalid character is listed at most once, in INVALID_CHARACTERS order, however often it
     * occurs in the name.
     */
    private static List<Character> findInvalidCharacters(String fileName) {
        List<Character> invalidCharListe = new ArrayList<>();

        for (char invalidChar : INVALID_CHARACTERS) {
            if (fileName.indexOf(invalidChar) != -1) {
                invalidCharListe.add(Character.valueOf( invalidChar ) );
            }
        }

        return invalidCharListe;

    }

    /**
     * Checks a given path in the repository for directories (add / at the end).
     *
     * @param path the absolute, normalized path of a directory
     * @return the path with a '/' at the end of the name
     */
    public static String checkDirectoryPath( String path )
    {
        // A null path is returned unchanged. A trailing "\\" counts as a terminator too, so "a\\"
        // is kept as is, while "a" becomes "a/" and "" becomes "/".
        if( path == null )
        {
            return null;
        }

        if( !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
        {
            path += "/";
        }

        return path;
    }

    /**
     * returns the name of a file described by a URI
     *
     * @param uri the uri which resource name should be returned
     * @return the name of the resource
     */
    public static String getNameFromURI( URI uri )
    {
        return getNameFromPath( uri.getPath() );
    }

    /**
     * @param path an absolute path
     * @return the name of the directory
     * @see #getNameFromURI(URI)
     */
    public static String getNameFromPath( String path )
    {
        // The path must not be null. Only one trailing separator is removed: "a/b/" gives "b", but
        // "a/b//" gives "".
        String url = path;
        // remove trailing slash
        if( url.endsWith( "/" ) || url.endsWith( "\\" ) )
        {
            url = url.substring( 0, url.length() - 1 );
        }
        int idx1 = url.lastIndexOf( "/" );
        int idx2 = url.lastIndexOf( "\\" );

        // The last separator of either kind wins, so "C:\\x/y" gives "y". A path without
        // separators is returned whole.
        int idx = idx1 > idx2 ? idx1 : idx2;
        if( idx != -1 )
        {
            return url.substring( idx + 1 );
        }
        else
        {
            return url;
        }
    }

    /**
     * Checks if the folder has one of the given permission levels for the user.
     * If not it throws an AccessDeniedException.
     *
     * @param folder the folder to check
     * @param user any given user
     * @param requiredLevel the required level(s). The bit-AND is done for every level.
     */
    public static void checkPermissionLevel( CCFolder folder, String user, int... requiredLevel )
    {
        // The check passes if the level contains all bits of any one of the required values. For
        // example, level 6 with required values (1, 4) passes through 4. At least one value must
        // be given, otherwise requiredLevel[0] throws ArrayIndexOutOfBoundsException. The
        // exception message names only the first required value.
        int level = folder.getPermission( user );
        boolean ok = false;
        for( int i = 0; i < requiredLevel.length; i++ )
        {
            if( ( level & requiredLevel[i] ) == requiredLevel[i] )
            {
                ok = true;
            }
        }
        if( !ok )
        {
            throw createAccessDeniedException(requiredLevel[0], level);
        }
    }

    /**
     * Checks if the two given paths overlap. This means that their intersection is nonempty,
     * e.g. "/root/a" and "/root/a/b" are overlapping, whereas "/root/a" and "/root/b" are not overlapping.
     *
     * @param path1 The first path.
     * @param path2 The second path.
     * @return <code>true</code> if the two given paths overlap, <code>false</code> otherwise.
     */
    public static boolean isScopesOverlapping( String path1, String path2 )
    {
        // Both paths must be absolute. The path with more segments is tested for starting with the
        // other's segments, compared whole and case-sensitively. So "/root/a" and "/root/ab" do
        // not overlap, and "/" has no segments and overlaps every absolute path.
        PathSplitter splitter1 = new PathSplitter( path1, null );
        PathSplitter splitter2 = new PathSplitter( path2, null );
        if( !splitter1.absolute || !splitter2.absolute )
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.path.absolute") );
        }
        if( splitter1.getSegmentCount() > splitter2.getSegmentCount() )
        {
            return splitter1.startsWithSegments( splitter2 );
        }
        else
        {
            return splitter2.startsWithSegments( splitter1 );
        }
    }

    /**
     * Splits a relative path on segements separated by path separators.
     *
     * @param path a relative path
     * @param checkAbsolute true to check that path is relative
     * @return split path.
     */
    public static String[] getPathSegments( String path, boolean checkAbsolute )
    {
        // With checkAbsolute false, absolute paths are also split; VirtualHomeInfo relies on this
        // for login names.
        PathSplitter splitter = new PathSplitter( path, null );
        if( checkAbsolute && splitter.absolute )
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.path.relative", path) );
        }
        return splitter.getSegments();
    }

    /**
     * Returns true if the specific permission level is set.
     *
     * @param folder the folder to check
     * @param user the user
     * @param requiredLevel the permission level to check
     * @param failResolve set to true to log an exception instead of a message if the check fails
     * @return true if given permission level is set for the user
     */
    public static boolean isPermissionsGranted(CCFolder folder, String user, int requiredLevel, boolean failResolve) {
        // This method never throws. A null folder or a missing bit is logged and answered with
        // false. With failResolve set, an exception is thrown and caught only so that it is logged
        // with its stack trace.
        if(folder == null)
        {
            if(failResolve)
            {
                try
                {
                    throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.folder.null"));
                }
                catch(IllegalArgumentException e)
                {
                    RepositoryServerPlugin.LOGGER.error(e);
                }
            }
            else
            {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.folder.null"));
            }
            return false;
        }

        int level = folder.getPermission(user);
        // All required bits must be present: level 6 grants 2 but not 3.
        if((level & requiredLevel) != requiredLevel) {
            if(failResolve) {
                try {
                    throw createAccessDeniedException(requiredLevel, level);
                } catch(AccessDeniedException e) {
                    RepositoryServerPlugin.LOGGER.error(e);
                }
            }
            else {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.util.accessdenied", describeLevel(requiredLevel), describeLevel(level)));
            }
            return false;
        }
        return true;
    }

    @Nonnull
    private static AccessDeniedException createAccessDeniedException( int requiredLevel, int level )
    {
        return new AccessDeniedException( "Required level: " + FilePermissions.getStringRepresentation( requiredLevel ) + ", had level: " + FilePermissions.getStringRepresentation( level ) );
    }

    /**
     * Returns a user readable representation for the binary bit level.
     *
     * @param level the level
     * @return a user readable representation for the binary bit level
     */
    private static String describeLevel(int level) {
        // Bit 2 is shown as Write, 4 as Read and 1 as Execute; other bits are ignored. For
        // example, 6 gives " Write  Read ", and 0 or 8 gives " None ".
        StringBuilder sb = new StringBuilder();

        if((level & 2) == 2)
        {
            sb.append(" Write ");
        }
        if((level & 4) == 4)
        {
            sb.append(" Read ");
        }
        if((level & 1) == 1)
        {
            sb.append(" Execute ");
        }
        if( sb.length()==0)
        {
            sb.append(" None ");
        }

        return sb.toString();
    }

    /**
     * Internal class to provide the used functionality of {@code java.io.File} without relying on it.
     */
    private static class PathSplitter
    {
        /**
         * segments holds the raw split result. firstIndex and lastIndex bound the range of
         * non-blank segments and are -1 when there is none. Blank segments inside that range are
         * kept.
         */
        private String[] segments;
        private int firstIndex = -1;
        private int lastIndex = -1;
        private boolean absolute;

        PathSplitter( String path, Pattern pattern )
        {
            String trimmedPath = path.trim();
            if( pattern == null )
            {
                pattern = Pattern.compile( "[/\\\\]" );
            }
            segments = pattern.split( trimmedPath );
            for( int i = 0; i < segments.length; i++ )
            {
                if( segments[i].trim().length() != 0 )
                {
                    if( firstIndex == -1 )
                    {
                        firstIndex = i;
                    }
                    lastIndex = i;
                }
            }

            // A path is absolute when separators come before the first non-blank segment, or when
            // that segment holds a colon. For example, "/a" and "C:\\a" are absolute, while "a/b"
            // is relative.
            if( ( firstIndex > 0 ) || ( ( firstIndex == 0 ) && segments[0].contains( ":" ) ) )
            {
                absolute = true;
            }
            else
            {
                // Without any non-blank segment, only a single separator such as "/" counts as
                // absolute. "//" and "" are relative.
                absolute = ( trimmedPath.length() > 0 ) && pattern.matcher( trimmedPath ).matches();
            }
        }

        private int getSegmentCount()
        {
            int res = 0;
            if( lastIndex != -1 )
            {
                // The count includes blank segments between the first and the last one, so "/a//b"
                // gives 3.
                res = lastIndex - firstIndex + 1;
            }
            return res;
        }

        private boolean startsWithSegments( PathSplitter other )
        {
            // The other splitter must not have more segments than this one, otherwise the index
            // runs past this array.
            for( int i = 0; i < other.getSegmentCount(); i++ )
            {
                int firstIndex = this.firstIndex + i;
                int otherIdx = other.firstIndex + i;
                if( !segments[firstIndex].equals( other.segments[otherIdx] ) )
                {
                    return false;
                }
            }
            return true;
        }

        private String[] getSegments()
        {
            int segmentCount = getSegmentCount();
            String[] result = new String[segmentCount];
            for( int i = 0; i < segmentCount; i++ )
            {
                result[i] = segments[firstIndex + i];
            }
            return result;
        }
    }

    /**
     * checks if the target is contained by the folder
     *
     * @param folder A folder
     * @param target the parent to search for
     * @return true, if target is contained by folder somewhere up its hierarchy
     */
    public static boolean checkTargetInParentFolder( CCFolder folder, CCElement target )
    {
        // Answers true for containment and also whenever containment cannot be ruled out. This
        // covers null arguments, a missing element on the way up, and a folder that does not exist
        // or is a repository root.
        if( folder == null || target == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.util.copy.impl" ) );
            return true;
        }

        //Concrete check, that the destination directory is not a child of the source
        if( folder.getParent() == null && target.getParent() == null )
        {
            // Two elements without parents are both roots, so only their location paths are
            // compared.
            if( folder.getLocation().getPath().equals( target.getLocation().getPath() ) )
            {
                return true;
            }
            return false;
        }
        else
        {
            String path = folder.getLocation().getPath();
            for( CCElement el = target; el != null; el = el.getParent() )
            {
                // A non-existing element stops the walk with true, since its ancestors cannot be
                // checked.
                if( !el.exists() )
                {
                    return true;
                }
                if( path.equals( el.getLocation().getPath() ) )
                {
                    return true;
                }
            }
            if( folder.exists() && !folder.isRootOfSomeRepository() )
            {
                return false;
            }
        }
        return true;
    }

}
