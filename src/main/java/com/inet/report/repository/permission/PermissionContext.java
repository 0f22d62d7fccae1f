package com.inet.report.repository.permission;

import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;

import java.util.Properties;

/**
 * Context of permission checks, for example a web session.
 *
 */
public interface PermissionContext {

  /**
   * get web user info context
   * @return web user info context
   */
  public WebUserInfo getWebUserInfo();

  /**
   * returns true if the permissions are enabled.
   * @return true if the permissions are enabled.
   */
  public boolean isPermissionEnabled();

  /**
   * Set url permissions
   * @param urlPermissions url permissions
   */
  public void setUrlPermissions(PermissionUrlObject urlPermissions);

  /**
   * get url permissions
   * @return url permissions
   */
  public PermissionUrlObject getUrlPermissions();
  
  /**
   * Sets the properties.
   * 
   * @param properties
   *          the properties.
   */
  public void setProperties(Properties properties);
  
  /**
   * Return the properties.
   *
   * @return properties the properties.
   */

  public Properties getProperties();
}
