package com.inet.report.repository.permission;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

/**
 * Permissions of a folder.
 *
 */
public class FolderPermissions {
  
  /**
   * Grants mask 7 to every identifier, with nothing coming from a folder file.
   */
  public static final FolderPermissions UNRESTRICTED = new FolderPermissions() {
    
    @Override
    public int getAccess(String id) {
      return 7;
    }
    
    @Override
    public AccessPair getAccessPair(String id) {
      return new AccessPair(getAccess(null), 0);
    }
  };

    /**
     * permissions from the configuration
     */
    private PermissionUrlObject urlPermissions;

    /**
     * permissions of the folder's permission file
     */
    private PermissionUrlObject cachedPermissions;

    /**
     * base path
     */
    private URI baseUri;
    /**
     * The PermissionContext to be used
     */
    private PermissionContext context;

    // last modification time of the loaded permission file, to reload it only after an external change
    private long lastLoaded = 0L;

    protected FolderPermissions() {}

    protected FolderPermissions(URI basePath, PermissionContext context) {
        this.context = context;
        this.baseUri = basePath;
        try {
          this.cachedPermissions = PermissionFiles.load(basePath.toURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the permissions of the given folder.
     *
     * @param basePath URI path, can be null
     * @param context agent
     * @return FolderPermissions
     */
    public static FolderPermissions create(URI basePath, PermissionContext context) {
        // The trailing slash makes the base act as a folder when files are resolved against it; an
        // invalid path keeps the original URI.
        String path = PathUtils.withTrailingSlash(basePath == null ? null : basePath.toString());
        try {
            basePath = new URI(path);
        } catch( Exception e ) { // if path is not correct we just ignore it
        }
        return new FolderPermissions(basePath, context);
    }

    /**
     * Add permission for an user or role to the Permission object
     *
     * @param access to add
     * @param path of the configuration
     * @param name name of the role or user
     * @param isRole true if role otherwise user
     */
    public void addPermission(int access, String path, String name, boolean isRole) {
        PermissionUrlObject urlObject = loadPermissions();
        if (urlObject != null && name != null) {
            if (isRole) {
                urlObject.addRolePermission(path, name, access);
            } else {
                urlObject.addUserPermission(path, name, access);
            }
              // Every change is written at once to the base folder.
              save(null);
        }
    }

    /**
     * Remove permission for an user or role to the Permission object
     *
     * @param access to remove
     * @param path of the configuration
     * @param name name of the role or user
     * @param isRole true if role otherwise user
     */
    public void removePermission(int access, String path, String name, boolean isRole) {
        PermissionUrlObject urlObject = loadPermissions();
        if (urlObject != null) {
            if (isRole) {
                urlObject.removeRolePermission(path, name, access);
            } else {
                urlObject.removeUserPermission(path, name, access);
            }
              save(null);
        }
    }

    /**
     * Write permission file.
     *
     * @param base URI of resource storage.
     * @return true if successful
     */
    public boolean save(URL base) {
        PermissionUrlObject urlObject = loadPermissions();
        if (urlObject != null) {
            URL url;
            try {
                // A given base gets a trailing slash so the file lands inside that folder.
                url = (base == null ? baseUri.toURL() : new URL(PathUtils.withTrailingSlash(base.toString())));
                PermissionFiles.save(url, urlObject);
            } catch( IOException e ) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        // Having nothing to write counts as success.
        return true;
    }

    /**
     * Returns the access mask for the given identifier.
     *
     * @param identifier the identifier
     * @return the access mask for the given identifier
     */
    public int getAccess(String identifier) {
        // Mask 7 is the full access returned when checks are off or the session user is the system
        // administrator.
        if (context != null && !context.isPermissionEnabled()) {
            return 7;
        }
        WebUserInfo sessionWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        if (sessionWebUserInfo != null && sessionWebUserInfo.isSystemAdministrator()) {
            return 7;
        }
        int access = 0;

        //first check the permission from system configuration
        if (context != null) {
            // The context's configuration permissions replace any earlier value on each call; the
            // global configuration is read only when they are null.
            this.urlPermissions = context.getUrlPermissions();
        }
        if (urlPermissions == null) {
             Configuration config = ConfigurationManager.getInstance().getCurrent();
            try {
                urlPermissions = ReportPermissionsXml.fromXmlString(config.get( "permission" ));
            } catch (Exception e) {
                BaseUtils.error( e );
            }

        }
        if (urlPermissions != null) {
            // Configuration and folder file grants are joined with OR, so either source can add
            // access but never take it away.
            access |= urlPermissions.getAccess(context == null ? null : context.getWebUserInfo(), identifier);
        }

        //and check the folder permission files
        PermissionUrlObject urlPermissionObject = loadPermissions();
        if (urlPermissionObject != null) {
            access |= urlPermissionObject.getAccess(context == null ? null : context.getWebUserInfo(), identifier);
        }

        return access;
    }

    /**
     * return the permissions for the given identifier identifier.
     *
     * @param identifier the identifier
     * @return the access mask for the given identifier
     */
    public AccessPair getAccessPair(String identifier) {
      if (context != null && !context.isPermissionEnabled()) {
        return new AccessPair(7, 0);
      }
      WebUserInfo sessionWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
      if (sessionWebUserInfo != null && sessionWebUserInfo.isSystemAdministrator()) {
        return new AccessPair(7, 0);
      }
      int access = 0;
      int access2 = 0;

      //first check the permission from system configuration
      if (context != null) {
        this.urlPermissions = context.getUrlPermissions();
      }
      if (urlPermissions == null) {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        try {
          urlPermissions = ReportPermissionsXml.fromXmlString(config.get("permission"));
        } catch (Exception e) {
          BaseUtils.error(e);
        }

      }
      if (urlPermissions != null) {
        // Unlike getAccess, the two sources stay apart: configuration in the first mask, folder
        // file in the second.
        access2 |= urlPermissions.getAccess(context == null ? null : context.getWebUserInfo(), identifier);
      }

      //and check the folder permission files
      PermissionUrlObject urlPermissionObject = loadPermissions();
      if (urlPermissionObject != null) {
        access |= urlPermissionObject.getAccess(context == null ? null : context.getWebUserInfo(), identifier);
      }

      return new AccessPair(access2, access);
    }

    /**
     * Get all role names configured in the permission file.
     *
     * @param basePath The base url path of the permission object
     * @return Return all Role names as String array
     */
    public String[] getRoleNames(String basePath) {
        PermissionUrlObject urlObject = loadPermissions();
        if (urlObject != null) {
            return urlObject.getRoleNames(basePath);
        }
        return new String[0];
    }

    /**
     * Load the permissions.
     *
     * @return the permissions; maybe only cached.
     */
    public PermissionUrlObject loadPermissions() {
        try {
            // A base that is not a local file URI makes the File constructor throw an unchecked
            // exception that is not caught here.
            File permissionFile = new File(new File(baseUri.toURL().toURI()), "reportPermissions.xml");
            if (permissionFile.isFile()) {
                long lastModified = permissionFile.lastModified();
                // The file is read again only when its modification time is newer than that of the
                // last load, so an unchanged file costs no parse.
                if (lastLoaded < lastModified) {
                    try {
                      this.cachedPermissions = PermissionFiles.load(baseUri.toURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Even a failed load sets the time, so a broken file is not read again until
                    // it changes.
                    lastLoaded = lastModified;
                }
            }
        } catch (MalformedURLException | URISyntaxException e) {
            // normally it should not happen
        }
        // If the file is gone, the last loaded permissions are still returned.
        return cachedPermissions;
    }

    /**
     * Sets the loaded permission object.
     *
     * @param urlObject the new PermissionUrlObject.
     */
    public void setCachedPermissions(PermissionUrlObject urlObject) {
        this.cachedPermissions = urlObject;
    }

    /**
     * the PermissionContext to be used
     * @return the PermissionContext to be used
     */
    public PermissionContext getContext() {
      return context;
    }

    /**
     * Set the PermissionContext to be used
     *
     * @param context the PermissionContext
     */
    public void setContext(PermissionContext context) {
      this.context = context;
    }
    
    /**
     * fails if no context is set
     * @return the properties
     */
    public Properties getContextProperties() {
      // Throws a NullPointerException when no context is set.
      return context.getProperties();
    }

}
