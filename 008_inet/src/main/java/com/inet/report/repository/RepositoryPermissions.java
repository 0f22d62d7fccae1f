package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionConfigXml;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionSet;
import com.inet.report.repository.file.PermissionContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Access permissions of a repository, combined from the configuration and the
 * file reportPermissions.xml in the repository.
 */
public class RepositoryPermissions {

  /**
   * Special instance for ALL_ACCESS used by unmodifiable containers
   */
  public final static RepositoryPermissions ALL_ACCESS = new RepositoryPermissions() {

    /**
     * @see com.inet.report.repository.RepositoryPermissions#getAccessBits(java.lang.String)
     */
    @Override
    public int getAccessBits( String folder ) {
      // read, write and execute
      return 7;
    }

  };

  /**
   * permission set stored in report repository
   */
  private PermissionSet userPermissions;

  /**
   * permission set stored in reportPermissions.xml
   */
  private PermissionSet filePermissions;

  /**
   * uri of the permission file
   */
  private URI location;

  /**
   * The repository the permissions belong to
   */
  private PermissionContext repository;

  /**
   * time when the file was last loaded
   */
  private long lastLoadTime = 0;

  /**
   * Used only for ALL_ACCESS. It has no location or repository, so only getAccessBits is meant to
   * be called on it.
   */
  private RepositoryPermissions() {

  }

  /**
   * Create a new permission object and load the permission file of the location.
   *
   * @param uri
   *          for the permission file.
   * @param repository
   *          the repository the permissions belong to
   */
  private RepositoryPermissions( URI uri, PermissionContext repository ) {
    this.repository = repository;
    location = uri;
    try {
      // A failed load leaves filePermissions null, and getAccessBits then relies only on the
      // configured permissions.
      filePermissions = PermissionFiles.load( uri.toURL() );
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Create a new permission set.
   *
   * @param location
   *          the location of the permission file
   * @param repository
   *          the repository the permissions belong to
   * @return new Permission object
   */
  public static RepositoryPermissions create( URI location, PermissionContext repository ) {
    // The trailing slash makes the permission file resolve inside the folder rather than next to
    // it. If the URI is bad, the original is kept.
    String path = PathUtils.withTrailingSlash( location.toString() );
    try {
      location = new URI(path);
    } catch (Exception e) {
      // ignore
    }
    return new RepositoryPermissions( location, repository );
  }

  /**
   * Set a specific permission to the desired values and save it immediately.
   * Does nothing if permissions are not supported (no permission file)
   *
   * @param bit
   *          permission bits
   * @param folder
   *          to modify
   * @param groupOrUser
   *          name of the group or user
   * @param isGroup
   *          true if groupOrUser is a group
   */
  public void setPermission( int bit, String folder, String groupOrUser, boolean isGroup ) {
    PermissionSet set = getFilePermissions();
    if( set == null || groupOrUser == null ) {
      return;
    }
    if( isGroup ) {
      set.setGroupPermission( folder, groupOrUser, bit );
    } else {
      set.setUserPermission( folder, groupOrUser, bit );
    }
    // Despite the name, loadPermissions(null) writes the changed set back to the repository's
    // file.
    loadPermissions( null );
  }

  /**
   * Remove a specific permission set to the desired values and save it
   * immediately. Does nothing if permissions are not supported (no permission
   * file)
   *
   * @param bit
   *          permission bits
   * @param folder
   *          the folder where the permission is set
   * @param groupOrUser
   *          name of the group or user
   * @param isGroup
   *          true if groupOrUser is a group
   */
  public void removePermission( int bit, String folder, String groupOrUser, boolean isGroup ) {
    PermissionSet set = getFilePermissions();
    if( set == null ) {
      return;
    }
    if( isGroup ) {
      set.removeGroupPermission( folder, groupOrUser, bit );
    } else {
      set.removeUserPermission( folder, groupOrUser, bit );
    }
    loadPermissions( null );
  }

  /**
   * Save the permission set to the location of the repository or to another location.
   *
   * @param otherLocation
   *          or null to use permission file of repository.
   */
  public void loadPermissions( URL otherLocation ) {
    PermissionSet set = getFilePermissions();
    if( set != null ) {
      try {
        URL loc;
        if( otherLocation != null ) {
          String path = PathUtils.withTrailingSlash( otherLocation.toString() );
          // A trailing slash is added here as well, so the other location is treated as a folder.
          loc = new URL(path);
        } else {
          loc = location.toURL();
        }
        PermissionFiles.save( loc, set );
      } catch( IOException e ) {
        // ignore
      }
    }
  }

  /**
   * Get the all permissions for the desired group and user at the given folder
   *
   * @param folder
   *          to check permission
   * @return an integer with bits for READ / WRITE / EXECUTE set or unset
   */
  public int getAccessBits( String folder ) {
    // When permissions are disabled, read, write and execute are all granted (7 = 4 | 2 | 1).
    if( repository != null && !repository.isPermissionEnabled() ) {
      // read, write and execute
      return 7;
    }
    int permissions = 0;

    if( repository != null ) {
      // The repository's set, if present, replaces the cached one on every call. The configuration
      // is parsed only as a fallback when it is null.
      userPermissions = repository.getPermissions();
    }
    if( userPermissions == null ) {
      Configuration configuration = ConfigurationManager.getInstance().getCurrent();
      try {
        // get all permissions
        userPermissions = PermissionConfigXml.parse( configuration.get( "permission") );
      } catch( Exception e ) {
        BaseUtils.info( e );
      }
    }
    if( userPermissions != null ) {
      // The two sources are combined with OR, so a bit granted by either one is granted.
      permissions |= userPermissions.getAccessBits( repository == null ? null : repository.getWebUserInfo(), folder );
    }

    PermissionSet fileSet = getFilePermissions();
    if( fileSet != null ) {
      permissions |= fileSet.getAccessBits( repository == null ? null : repository.getWebUserInfo(), folder );
    }
    return permissions;
  }

  /**
   * @return permissions from file reportPermissions.xml in repository
   */
  public PermissionSet getFilePermissions() {
    File permissionFile;
    try {
      permissionFile = new File( new File( location.toURL().toURI() ), "reportPermissions.xml" );
      if( permissionFile.isFile() ) {
        long lastModified = permissionFile.lastModified();
        // The file is loaded again only when its timestamp is newer, so unchanged files are not
        // parsed on each check. A deleted file keeps the last loaded set.
        if( lastLoadTime < lastModified ) {
          try {
            filePermissions = PermissionFiles.load( location.toURL() );
          } catch( Exception e ) {
            e.printStackTrace();
          }
          lastLoadTime = lastModified;
        }
      }
    } catch( MalformedURLException e ) {
       // ignore
    } catch( URISyntaxException e ) {
      // ignore
    }
    return filePermissions;
  }

  /**
   * @return the repository interface of this repository permissions
   */
  public PermissionContext getRepository() {
    return repository;
  }
}
