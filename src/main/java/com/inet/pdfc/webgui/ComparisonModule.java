/*
 * Describes the comparison web GUI as an Angular module served under "/comparison". Its name and
 * description come from the plugin's server messages. Access requires authentication and the
 * comparison GUI permission. It is not internal, uses a fixed green color, and picks its large
 * icon by size.
 */
package com.inet.pdfc.webgui;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The Angular module of the comparison web GUI
 */
public class ComparisonModule extends AngularModule {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfcModuleName" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath() {
    return "/comparison";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfcModuleDescription" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIconUrl() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getBigIconUrl(int maxSize) {
    // The thresholds pick the smallest icon that covers the requested size: maxSize 100 returns
    // the 128 icon, 256 returns the 256 icon, and anything above 256 returns the 512 icon.
    if (maxSize <= 48) {
      return getClass().getResource("/com/inet/pdfc/webgui/structure/pdfc_html_client_48.png");
    }
    if (maxSize <= 128) {
      return getClass().getResource("/com/inet/pdfc/webgui/structure/comparison_128.png");
    }
    if (maxSize <= 256) {
      return getClass().getResource("/com/inet/pdfc/webgui/structure/comparison_256.png");
    }
    return getClass().getResource("/com/inet/pdfc/webgui/structure/comparison_512.png");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Permission getRequiredPermission() {
    return PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean authenticationRequired() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getColor() {
    return "#009B21";
  }
}
