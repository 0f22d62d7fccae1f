/*
 * Supplies the settings for folder permission checks from a Properties set, and falls back to the
 * current configuration's properties when none were set. The web user comes from the session, or
 * else from a fixed user with no name, no roles and no administrator rights. Checks are off in the
 * indexer's report thread and otherwise follow the "permission.enabled" property. URL permissions
 * are parsed lazily from the "permission" property's XML and kept until they are replaced.
 */
package com.inet.report.repository.permission;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.Indexer;

import java.util.Properties;

/**
 * A simple PermissionContext that uses the global ConfigurationManager to get properties.
 *
 */
public class ConfigPermissionContext implements PermissionContext {

  /**
   * Stands in when the session has no user, so callers never get null and every role check fails.
   */
  public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo() {

    public boolean isWebUserInRole(String role) {
      return false;
    }

    public String getWebUserName() {
      return null;
    }

    public boolean isSystemAdministrator() {
      return false;
    }

  };

  private PermissionUrlObject urlPermissions;

  private Properties properties;

  @Override
  public WebUserInfo getWebUserInfo() {
    WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
    if (webUserInfo == null) {
      webUserInfo = DUMMY_WEBUSERINFO;
    }
    return webUserInfo;
  }

  @Override
  public boolean isPermissionEnabled() {
    // The thread's runtime class is compared exactly, so only a thread created as
    // Indexer.ReportThread itself skips the check, and a subclass of it does not.
    Class ownClass = Thread.currentThread().getClass();

    // no permission check inside the indexer thread
    if (Indexer.ReportThread.class.equals(ownClass)) {
      return false;
    }

    // Boolean.valueOf yields true only for "true" in any letter case; a missing property or any
    // other value leaves permissions disabled.
    return Boolean.valueOf(getProperties().getProperty("permission.enabled", "false"));
  }

  public void setUrlPermissions(PermissionUrlObject urlPermissions) {
    this.urlPermissions = urlPermissions;
  }

  public PermissionUrlObject getUrlPermissions() {
    // If parsing fails, the error is logged and the field stays null, so the next call parses
    // again.
    if (urlPermissions == null) {
      Properties props = getProperties();
      try {
        urlPermissions = ReportPermissionsXml.fromXmlString(props.getProperty("permission"));
      } catch (Exception e) {
        BaseUtils.error(e); // log it...
      }
    }
    return urlPermissions;
  }

  /**
   * Sets the properties.
   * 
   * @param properties
   *          the properties.
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
  
  /**
   * Returns the properties; if none are set, those of the current configuration.
   *
   * @return properties
   */

  public Properties getProperties() {
    // Cached on first use, so later configuration changes are not seen until setProperties
    // replaces the set.
    if (properties == null) {
      properties = ConfigurationManager.getInstance().getCurrent().getProperties();
    }
    return properties;
  }

}
