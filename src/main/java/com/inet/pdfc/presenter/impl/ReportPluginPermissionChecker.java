package com.inet.pdfc.presenter.impl;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

/**
 * Helper Class to check readability of the report file, e.g. that the report file may be read
 * independent from Permission of the user.
 */
public class ReportPluginPermissionChecker implements PluginPermissionChecker {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean checkExecutePermission( URL pReportURL ) throws AccessDeniedException {
    // Allows any URL whose path ends in the report file name, whatever the user's permissions.
    return pReportURL != null && pReportURL.toString().endsWith( "/PDFCReport.rpt" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean checkReportLocation( URL pReportURL ) throws AccessDeniedException {
    // Uses the same name check as the execute permission, so both accept the same report
    // locations.
    return pReportURL != null && pReportURL.toString().endsWith( "/PDFCReport.rpt" );
  }

}
