package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Some static utility methods for use in the repository.
 *
 */
public class RepositoryUtils {

    /**
     * Characters that are not allowed in a file name
     */
    static final private char[] INVALID_CHARS = new char[]{'\"', '[', ']', '\\', '/', '\'', ';', '=', '+', '*', '<',
        '>', '|', ':', '?'};

    /**
     * Checks whether a given string is a valid file name or not.
     * The string cannot be null, empty or composed of solely whitespace,
     * cannot contain '%', '&amp;' or '?' and cannot be "~".
     * Furthermore the name cannot contain any of these symbols:
     * <br>
     * " [ ] \ / ' ; = + * &lt; &gt; | : ?
     *
     * @param filename the file name we want to check
     * @param isIndex if <code>true</code> all hidden files except the index file (.index) are allowed,
     *            otherwise only hidden files starting with "._" or ".~" are allowed
     * @return <code>true</code> if the filename is valid, <code>false</code> otherwise
     */
    public static boolean isValidFileName( String filename, boolean isIndex )
    {
        // A name of only whitespace is rejected like an empty one.
        if( filename == null || filename.trim().length() == 0 )
        {
            BaseUtils.warning( "file name is null or empty" );
            return false;
        }
        // These three characters are rejected without any log message.
        if( filename.indexOf( '%' ) != -1 || filename.indexOf( '&' ) != -1 || filename.indexOf( '?' ) != -1 )
        {
            // belongs to an URL parameter
            return false;
        }
        // With isIndex every dot name passes this step except ".index" in any case.
        if( isIndex )
        {
            /*
             * We allow hidden files, especially the hidden lock file. But we
             * disallow the index file.
             */
            if( filename.equalsIgnoreCase( ".index" ) )
            {
                return false;
            }
        }
        else
        {
            /*
             * Hidden files are only allowed if they start with "._" or ".~".
             */
            if( filename.startsWith( "." ) )
            {
                // ".foo" is rejected here, while "._foo" and ".~foo" pass on to the checks below.
                if( !filename.startsWith( "._" ) && !filename.startsWith( ".~" ) )
                {
                    return false;
                }
            }
        }
        if( filename.equals( "~" ) )
        {
            return false;
        }
        // The first character found in INVALID_CHARS is logged together with the whole name.
        for( int i = 0; i < filename.length(); i++ )
        {
            char c = filename.charAt( i );
            for( int j = 0; j < INVALID_CHARS.length; j++ )
            {
                if( c == INVALID_CHARS[j] )
                {
                    BaseUtils.error( "invalid character " + c + " in file name: " + filename );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends a slash to the end of a path, if it does not already
     * end with / or \.
     *
     * @param path - the path to be normalized.
     * @return the normalized path
     */
    public static String withTrailingSlash( String path ) {
        // Null passes through; "a" becomes "a/", while "a/" and "a\" are returned unchanged.
        if( path == null )
        {
            return null;
        }
        if( !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
        {
            path = path + "/";
        }
        return path;
    }

    /**
     * Determines the (base) name of an element.
     * @param uri ccelement name
     * @return the elements name
     */
    public static String getNameFromUri(URI uri)
    {
        return getNameFromPath(uri.getPath());
    }

    /**
     * Returns the (base) name of an element.
     * @param path of the element.
     * @return the elements name.
     */
    public static String getNameFromPath(String path)
    {
        // The path must not be null. Only one trailing separator is removed: "a/b/" gives "b",
        // "a/b//" gives "" and "/" gives "".
        if( path.endsWith( "/" ) || path.endsWith( "\\" ) )
        {
            path = path.substring(0, path.length() - 1 );
        }
        int pos1 = path.lastIndexOf( "/" );
        int pos2 = path.lastIndexOf( "\\" );
        // The later of the two separator kinds wins, so "a/b\c" gives "c".
        int last = pos1 > pos2 ? pos1 : pos2;
        if( last != -1 )
        {
            return path.substring( last + 1 );
        }
        return path;
    }

    /**
     * Checks if a permission check is successful and throws an exception if
     * not.
     *
     * @param folder the folder in which the check should be done.
     * @param user the user that needs the permission.
     * @param permission the permission to check.
     *
     * @throws PermissionDeniedException if the permission check fails.
     */
    public static void checkPermission( CCFolder folder, String user, int permission )
    {
        // Every requested bit must be granted: asking for 6 while holding 4 throws.
        int myPermission = folder.getPermission( user );
        if( ( myPermission & permission ) != permission )
        {
            throw new PermissionDeniedException( permission, myPermission );
        }
    }

    /**
     * Checks whether one path is the prefix of the other.
     * Both / and \ are accepted as separators. Separators at the
     * beginning or at the end of the paths are ignored.
     *
     * @param path1 a non-null path
     * @param path2 another non-null path
     * @return <code>true</code> if one path is the prefix of the other,
     * <code>false</code> otherwise
     * @throws IllegalArgumentException if one of the arguments isn't
     * absolute
     */
    public static boolean isPathPrefix( String path1, String path2 )
    {
        // Segments are compared whole and case-sensitively, so "/a/b" and "\a" match but "/a" and
        // "/ab" do not; "/" is a prefix of every absolute path.
        Pattern splitPathPattern = Pattern.compile( "[/\\\\]" );
        PathParser parser1 = new PathParser( path1, splitPathPattern );
        PathParser parser2 = new PathParser( path2, splitPathPattern );
        if( !parser1.absolute || !parser2.absolute )
        {
            throw new IllegalArgumentException( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.path.absolute" ) );
        }
        // the longer path has the chance of being prefixed by the shorter path
        // and not the other way around
        return parser1.getSize() > parser2.getSize() ? parser1.isPrefixOf( parser2 ) : parser2.isPrefixOf( parser1 );
    }

    /**
     * Splits a path into its non-blank segments, optionally with the additional
     * condition that the path should be a relative path.
     *
     * @param path the path to split.
     * @param relative if <code>true</code> the path must not be absolute
     * @return path parts of a valid path.
     * @throws IllegalArgumentException if relative is set and the path is absolute.
     */
    public static String[] splitPath( String path, boolean relative )
    {
        Pattern splitPathPattern = Pattern.compile( "[/\\\\]" );
        PathParser parser = new PathParser( path, splitPathPattern );
        // "a/b" passes here, while "/a/b" and "C:\a" throw.
        if( relative && parser.absolute )
        {
            throw new IllegalArgumentException( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.path.relative", path ) );
        }
        // Blank segments between the first and last non-blank ones are kept, so "/a//b" yields a,
        // "" and b.
        return parser.toSegments();
    }

    /**
     * Keeps the split segments plus the indices of the first and last non-blank segment; both stay
     * -1 when there is none.
     */
    private static class PathParser
    {

        private String[] segments;

        private int firstIndex = -1;

        private int lastIndex = -1;

        private boolean absolute;

        PathParser( String path, Pattern splitPathPattern )
        {
            // Trimming first keeps leading spaces from being taken as a segment.
            path = path.trim();
            segments = splitPathPattern.split( path );
            for( int i = 0; i < segments.length; i++ )
            {
                String segment = segments[i];
                if( segment.trim().length() != 0 )
                {
                    if( firstIndex == -1 )
                    {
                        firstIndex = i;
                    }
                    lastIndex = i;
                }
            }

            // A leading separator leaves an empty first segment, so "/a" splits to "", "a" and
            // firstIndex is 1; "C:\a" counts as absolute through the colon in segment 0.
            if( firstIndex > 0 || ( firstIndex == 0 && segments[0].contains( ":" ) ) )
            {
                this.absolute = true;
            }
            else
            {
                // a path consisting of a single separator is absolute
                this.absolute = path.length() > 0 && splitPathPattern.matcher( path ).matches();
            }
        }

        /**
         * the number of segments of a path which represents only the
         * meaningful segments, e.g. not blank segments
         * for example a path '/abc' will have the size 1
         */
        private int getSize()
        {
            int size = 0;
            if( lastIndex != -1 )
            {
                // Counts from the first to the last non-blank segment, including blank ones in
                // between.
                size = lastIndex - firstIndex + 1;
            }
            return size;
        }

        // assuming -> this.getSize() >= other.getSize()
        private boolean isPrefixOf( PathParser other )
        {
            for( int i = 0; i < other.getSize(); i++ )
            {
                // Both paths are aligned at their first non-blank segment, so leading separators
                // do not shift the comparison.
                int index = i + this.firstIndex;
                int otherIndex = i + other.firstIndex;

                if( !this.segments[index].equals( other.segments[otherIndex] ) )
                {
                    return false;
                }
            }
            return true;
        }

        private String[] toSegments()
        {
            int size = getSize();
            String[] result = new String[size];
            for( int i = 0; i < size; i++ )
            {
                result[i] = this.segments[this.firstIndex + i];
            }
            return result;
        }
    }

    /**
     * Checks whether a permission is fulfilled. If not, either the stack trace of an
     * exception is printed or an error message is logged.
     *
     * @param folder a given folder to check the rights
     * @param user a given user name to check the rights
     * @param permissions a given right to check
     * @param throwException if <code>true</code> the stack trace of an exception is printed,
     *            otherwise an error message is logged
     * @return true of the user has this rights in the folder
     */
    public static boolean checkAccess( CCFolder folder, String user, int permissions, boolean throwException )
    {
        // throwException never makes this method throw; it only chooses between a printed stack
        // trace and a logged error, and the result is false either way.
        if( folder == null )
        {
            if( throwException )
            {
                try
                {
                    throw new IllegalArgumentException( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.folder.null" ) );
                }
                catch( IllegalArgumentException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                BaseUtils.error( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.folder.null" ) );
            }
            return false;
        }
        // Same all-bits rule as checkPermission.
        int myPermissions = folder.getPermission( user );
        if( ( myPermissions & permissions ) != permissions )
        {
            if( throwException )
            {
                try
                {
                    throw new PermissionDeniedException( permissions, myPermissions );
                }
                catch( PermissionDeniedException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                BaseUtils.error( com.inet.report.repository.i18n.Messages.getMsg( "error.cclog.util.accessdenied", getStringRepresentation( permissions ), getStringRepresentation( myPermissions ) ) );
            }
            return false;
        }
        return true;
    }

    /**
     * Creates a string representation for a rights decimal
     * @param permissions the digit code of the rights
     * @return a string with the rights permission text
     */
    private static String getStringRepresentation( int permissions )
    {
        StringBuilder res = new StringBuilder();
        // Bit 2 is Write, 4 is Read and 1 is Execute; for example 6 gives " Write  Read " and 0
        // gives " None ".
        if( ( permissions & 2 ) == 2 )
        {
            res.append( " Write " );
        }
        if( ( permissions & 4 ) == 4 )
        {
            res.append( " Read " );
        }
        if( ( permissions & 1 ) == 1 )
        {
            res.append( " Execute " );
        }
        if( res.length() == 0 )
        {
            res.append( " None " );
        }
        return res.toString();
    }

    /**
     * Checks if it is allowed to copy the folder to the target.
     *
     * @param folder the folder to be copied
     * @param target the target of the operation
     * @return true if the operation is allowed, else false
     */
    public static boolean canCopy( CCFolder folder, CCElement target )
    {
       // Missing arguments are logged, but the copy is still reported as allowed.
       if( folder == null || target == null )
       {
           BaseUtils.error( com.inet.report.repository.i18n.Messages.getMsg( "error.cclog.util.copy.impl" ) );
           return true;
       }
       // Two top-level elements allow the copy only when their paths are equal.
       if( folder.getParent() == null && target.getParent() == null )
       {
          if(folder.getLocation().getPath().equals( target.getLocation().getPath() ))
          {
              return true; // Move==Rename
          }
          else
          {
              return false;
          }
       }
       String myPath = folder.getLocation().getPath();
       CCElement toTest = target;
       // Walking up from target, reaching an element that does not exist, or one at the folder's
       // own path, allows the copy.
       while( toTest != null)
       {
           if(!toTest.exists())
           { // target will be created => all is OK
               return true;
           }
           if( myPath.equals( toTest.getLocation().getPath() ) )
           {
               return true; // Move==Rename
           }
           toTest = toTest.getParent();
       }
       // Otherwise the copy is allowed only for a folder that does not exist or is the root of a
       // repository.
       if(!folder.exists() || folder.isRootOfSomeRepository())
       {
           return true;
       }
       else
       {
           return false;
       }
    }
}
