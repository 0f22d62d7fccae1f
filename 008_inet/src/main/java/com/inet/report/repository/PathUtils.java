package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.file.FileFolder;
import com.inet.report.repository.i18n.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * path utils: check valid path, chop last token etc
 */
public class PathUtils {

  // characters that are not allowed in file names
  private final static char[] INVALID_FILE_CHARS = new char[] { '"', '[', ']', '\\', '/', '\'', ';', '=',
      '*', '+', '<', '>', '|', ':', '?' };

  /**
   * Check if filename is valid without invalid chars: "[]\/';=+*<>|:?
   *
   * @param fileName fileName
   * @return true, if valid
   */
  public static boolean isValidFileName( String fileName ) {
    // A name of only whitespace counts as empty and is rejected.
    if( fileName == null || fileName.trim().length() == 0 ) {
      BaseUtils.warning( "file name is null or empty" );
      return false;
    }
    // '%', '&' and '?' are not allowed
    if( fileName.indexOf( '%' ) != -1 || fileName.indexOf( '&' ) != -1 || fileName.indexOf( '?' ) != -1 ) {
      return false;
    }
    // no names starting with '.' except those starting with "._" or ".~"
    if( fileName.startsWith( "." ) && !fileName.startsWith( "._" ) && !fileName.startsWith( ".~" ) ) {
      return false;
    }
    for( int i = 0; i < fileName.length(); i++ ) {
      char c = fileName.charAt( i );
      for( int k = 0; k < INVALID_FILE_CHARS.length; k++ ) {
        if( c == INVALID_FILE_CHARS[k] ) {
          BaseUtils.error( "invalid character " + c + " in file name: " + fileName );
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Check if the path has a trailing slash and if not, append one
   *
   * @param location location to complete
   * @return location with a trailing slash
   */
  public static String withTrailingSlash( String location ) {
    if( location == null ) {
      return null;
    }
    if( !location.endsWith( "/" ) && !location.endsWith( "\\" ) ) {
      return location + "/";
    }
    return location;
  }

  /**
   * Get the filename from a URI.
   *
   * @param uri the URI
   * @return the last segment of the decoded path or null
   */
  public static String getFileName( URI uri ) {
    return getLastPathSegment( uri.getPath() );
  }

  /**
   * Chop off the last slash and all before until the last slash.
   *
   * @param path the path
   * @return a token in the path
   */

  public static String getLastPathSegment( String path ) {
    try {
      // Decoding errors are ignored and the raw path is used. A null path throws a
      // NullPointerException.
      path = URLDecoder.decode( path, "UTF8" );
    } catch( UnsupportedEncodingException e1 ) {
      // ignore
    } catch( IllegalArgumentException e1 ) {
      // ignore
    }

    // Only one trailing separator is removed, so "/a/b/" gives "b".
    if( path.endsWith( "/" ) || path.endsWith( "\\" ) ) {
      path = path.substring( 0, path.length() - 1 );
    }
    int index = path.lastIndexOf( "/" );
    int index2 = path.lastIndexOf( "\\" );
    if( index > index2 ) {
      index2 = index;
    }
    // A path with no separator, such as "file.rpt", gives null with a logged error rather than the
    // name itself.
    if( index2 != -1 ) {
      return path.substring( index2 + 1 );
    }
    BaseUtils.error( Messages.getMsg("error.cclog.util.open", path ) );
    return null;
  }

  /**
   * Check if the the user has the required permissions.
   *
   * @param folder
   *          in which the permissions are checked.
   * @param item
   *          to check
   * @param requiredPermissions
   *          bit flags
   * @throws PermissionDeniedException
   *           if permission are insufficient
   */
  public static void checkPermission( RepositoryFolder folder, String item, int requiredPermissions ) {
    int permissions = folder.getItemIndex( item );
    // Every required bit must be present. For example, required 6 with granted 4 fails.
    if( ( permissions & requiredPermissions ) != requiredPermissions ) {
      throw new PermissionDeniedException(requiredPermissions, permissions );
    }
  }

  /**
   * Check if two paths are the same and treat a trailing slash as equal.
   *
   * @param path1
   *          first path
   * @param path2
   *          second path
   * @return true if both are equal
   */
  public static boolean isSamePath( String path1, String path2 ) {
    // Any mix of '/' and '\' counts as a separator.
    Pattern pattern = Pattern.compile( "[/\\\\]" );
    // Two nulls count as equal and one null never matches, so "no active location" can be
    // compared.
    if ((path1 == null && path2 != null) || (path2 == null && path1 != null)) {
      return false;
    }
    if ((path1 == null && path2 == null)) {
      return true;
    }
    Path newPath = new Path( path1, pattern );
    Path oldPath = new Path( path2, pattern );
    // "/a" and "a" differ because only the first is absolute.
    if( newPath.absolute != oldPath.absolute ) {
      return false;
    }
    if( newPath.length() != oldPath.length() ) {
      return false;
    }
    if( newPath.length() == 0 ) {
      return true;
    }
    // With equal lengths, a prefix match means every segment is equal. The comparison is
    // case-sensitive.
    return newPath.startsWith( oldPath );
  }

  /**
   * Check one path is a prefix of the other.
   *
   * @param path1
   *          first path
   * @param path2
   *          second path
   * @return true if the shorter path is a prefix of the longer one
   */
  public static boolean isPathPrefix( String path1, String path2 ) {
    Pattern pattern = Pattern.compile( "[/\\\\]" );
    Path newPath = new Path( path1, pattern );
    Path oldPath = new Path( path2, pattern );
    // Relative paths are rejected. An equal path counts as a prefix.
    if( newPath.absolute && oldPath.absolute ) {
      if( newPath.length() > oldPath.length() ) {
        return newPath.startsWith( oldPath );
      }
      return oldPath.startsWith( newPath );
    }
    throw new IllegalArgumentException( Messages.getMsg("error.IAE.path.absolute") );
  }

  /**
   * Split a path into directory parts.
   *
   * @param path1 path to split
   * @param absolute if true, an absolute path throws an IllegalArgumentException
   * @return split path as String array
   */
  public static String[] splitPath( String path1, boolean absolute ) {
    Pattern pattern = Pattern.compile( "[/\\\\]" );
    Path newPath = new Path( path1, pattern );
    // Throws only when the caller forbids absolute input. Otherwise the leading separator is
    // dropped and only the segments are returned.
    if( absolute && newPath.absolute ) {
      throw new IllegalArgumentException( Messages.getMsg("error.IAE.path.relative", path1 ) );
    }
    return newPath.segments();
  }

  /**
   * Get the path of newUri relative to oldUri, e.g. /root and /root/sub1/sub2
   * give sub1/sub2. Throws IllegalArgumentException if one of the paths is not
   * absolute or if oldUri is longer than newUri.
   *
   * @param oldUri
   *          the original path
   * @param newUri
   *          the longer path
   * @return the different tokens between newUri and oldUri or null if oldUri
   *         is not a prefix of newUri
   */
  public static String relativePath( URI oldUri, URI newUri ) {
    Pattern pattern = Pattern.compile( "[/\\\\]" );
    String oldPath1 = oldUri.getPath();
    String newPath1 = newUri.getPath();
    // The names are swapped: newPath holds oldUri and oldPath holds newUri. Example: old "/root",
    // new "/root/sub1/sub2" gives "sub1/sub2".
    Path newPath = new Path( oldPath1, pattern );
    Path oldPath = new Path( newPath1, pattern );
    if( newPath.absolute && oldPath.absolute ) {
      if( newPath.length() > oldPath.length() ) {
        throw new IllegalArgumentException( Messages.getMsg("error.IAE.path.absolute", oldPath1, newPath1 ) );
      }
      // Equal paths give "". A mismatch in the shared segments gives null.
      return oldPath.remainder( newPath );
    }
    throw new IllegalArgumentException( Messages.getMsg("error.IAE.path.absolute" ) );
  }

  /**
   * Check permissions and report missing ones.
   *
   * @param parent
   *          the parent folder
   * @param name
   *          of the item
   * @param permissions
   *          to check
   * @param throwException
   *          if true, a stack trace is printed, else an error is logged
   * @return true if all permissions are granted
   */
  public static boolean checkAccess( RepositoryFolder parent, String name, int permissions,
      boolean throwException ) {
    if( parent == null ) {
      if( throwException ) {
        // The exception is thrown and caught at once only to print a stack trace. The caller
        // always gets false and never an exception.
        try {
          throw new IllegalArgumentException( Messages.getMsg("error.IAE.folder.null" ) );
        } catch( IllegalArgumentException e ) {
          e.printStackTrace();
        }
      } else {
        BaseUtils.error( Messages.getMsg("error.IAE.folder.null" ) );
      }
      return false;
    }
    int allowed = parent.getItemIndex( name );
    // Access is true only when every requested bit is granted.
    int err = allowed & permissions;
    if( err == permissions ) {
      return true;
    }
    if( throwException ) {
      try {
        throw new PermissionDeniedException(permissions, allowed );
      } catch( PermissionDeniedException e ) {
        e.printStackTrace();
      }
    } else {
      BaseUtils.error( Messages.getMsg("error.cclog.util.accessdenied", describeAccess( permissions ), describeAccess( allowed ) ) );
    }
    return false;
  }

  /**
   * @param bits
   *          with permissions
   * @return bit names
   */
  private static String describeAccess( int bits ) {
    StringBuilder writeBits = new StringBuilder();
    // 2 = write, 4 = read, 1 = execute
    if( ( bits & 2 ) == 2 ) {
      writeBits.append( " Write " );
    }
    if( ( bits & 4 ) == 4 ) {
      writeBits.append( " Read " );
    }
    if( ( bits & 1 ) == 1 ) {
      writeBits.append( " Execute " );
    }
    if( writeBits.length() == 0 ) {
      writeBits.append( " None " );
    }
    return writeBits.toString();
  }

  /**
   * handles an absolute path only if it is stored absolute and
   *         relative, if it is stored relative.
   */
  private static class Path {

    /**
     * all path parts with empty or no entries at start and end
     */
    private String[] parts;

    /**
     * index of the real path start
     */
    private int start = -1;

    /**
     * index of the real path end
     */
    private int end = -1;

    /**
     * true if the path is absolute
     */
    private boolean absolute;


    /**
     * Split the path at the separators of the pattern
     */
    Path( String path, Pattern pattern ) {
      // Empty pieces come from leading, doubled or trailing separators. start and end mark the
      // first and last non-blank piece. For "/a//b/", parts are ["", "a", "", "b"] with start 1
      // and end 3.
      parts = pattern.split( path.trim() );
      for( int i = 0; i < parts.length; i++ ) {
        if( parts[i].trim().length() != 0 ) {
          if( start == -1 ) {
            start = i;
          }
          end = i;
        }
      }

      // absolute if it starts with a separator or the first part contains a ':'
      if( ( start > 0 ) || ( start == 0 && parts[0].contains( ":" ) ) ) {
        absolute = true;
      }
    }

    /**
     * @return length of the path
     */
    private int length() {
      int pathLen = 0;
      if( end != -1 ) {
        // This counts inner blank pieces too. For "/a//b/", the length is 3, not 2.
        pathLen = end - start + 1;
      }
      return pathLen;
    }

    /**
     * @param otherPath the possible prefix
     * @return true if this path starts with all parts of otherPath
     */
    private boolean startsWith( Path otherPath ) {
      for( int i = 0; i < otherPath.length(); i++ ) {
        int ni = start + i;
        int oi = otherPath.start + i;
        // Reads beyond this path's end are not checked, so callers must ensure otherPath is not
        // longer.
        if( !parts[ni].equals( otherPath.parts[oi] ) ) {
          return false;
        }
      }
      return true;
    }

    /**
     * @param newPath the path for subtraction
     * @return the remaining parts joined with "/" or null if newPath is not a prefix
     */
    private String remainder( Path newPath ) {
      int i = 0;
      for( i = 0; i < newPath.length(); i++ ) {
        int ni = start + i;
        int oi = newPath.start + i;
        if( !parts[ni].equals( newPath.parts[oi] ) ) {
          return null;
        }
      }
      StringBuilder difference = new StringBuilder();
      int len = length();
      // Continues from the first index after the shared prefix.
      for( ; i < len; i++ ) {
        int ni = start + i;
        difference.append( parts[ni] );
        if( i < len - 1 ) {
          difference.append( "/" );
        }
      }
      return difference.toString();
    }

    /**
     * @return path as string array
     */
    private String[] segments() {
      int len = length();
      String[] result = new String[len];
      for( int i = 0; i < len; i++ ) {
        result[i] = parts[start + i];
      }
      return result;
    }
  }

  /**
   * @param repositoryName the encoded name
   * @return the decoded name, or the given name if UTF8 is not supported
   */
  public static String decodeUrl( String repositoryName ) {
    try {
      return URLDecoder.decode( repositoryName, "UTF8" );
    } catch( UnsupportedEncodingException e1 ) {
      return repositoryName;
    }
  }

  /**
   * determines if candidateFolder is the same or the parent of searchFolder
   * @param candidateFolder the selected folder
   * @param searchFolder the search folder
   * @return true if candidateFolder is found in the path of searchFolder
   */
  public static boolean isSameOrAncestor(final RepositoryFolder candidateFolder, final RepositoryFolder searchFolder) {
    // For any folder type other than FileFolder, this logs an error and returns true, so callers
    // treat the folders as related.
    if (!(searchFolder instanceof FileFolder)) {
      BaseUtils.error(Messages.getMsg("error.cclog.util.copy.impl"));
      return true;
    }

    // Two root folders are related only when their paths are equal.
    if (      (candidateFolder.getParent() == null)
          &&  (searchFolder.getParent() == null)) {
      // no further check necessary
      if (candidateFolder.getUri().getPath().equals(searchFolder.getUri().getPath())) {
        return true;
      } else {
        return false;
      }
    }

    // walk up the tree and search for the selected folder
    String selectedUri = candidateFolder.getUri().getPath();
    // Starts at the search folder itself, so the same folder counts as found.
    RepositoryFolder tempFolder = searchFolder;
    while (tempFolder != null) {
      if (selectedUri.equals(tempFolder.getUri().getPath())) {
        return true;
      } else {
        tempFolder = tempFolder.getParent();
      }
    }
    // A read-only candidate that was not found is still reported as related.
    if (candidateFolder.isReadOnly()) {
      return true;
    } else {
      return false;
    }
  }
}
