/*
 * Builds the data for the "new datasource" editor. It takes the locale-specific style sheet
 * factory and its default driver style sheet, makes a fresh configuration and renders both through
 * LoadDatasourceHandler.buildResponse. No input is read, and nothing is registered with the
 * configuration manager.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.GetDatasourceResponseData;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Creates an unsaved, in-memory datasource with the default driver and
 * returns the config as data for the frontend/the stylesheet
 */
public class CreateDatasourceHandler extends BaseServiceMethod<Void, GetDatasourceResponseData> {

  /**
   * the method name
   */
  private static final String METHOD_NAME = "create-datasource";

  @Override
  public String getMethodName() {
    return METHOD_NAME;
  }

  public GetDatasourceResponseData process(@Nonnull HttpServletRequest req,
                                           @Nonnull HttpServletResponse resp,
                                           Void data) throws IOException {
    final DriverStyleSheetFactory styleSheetFactory = DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale());
    final DriverStyleSheet styleSheet = styleSheetFactory.getDefaultDriverStyleSheet();

    // The new configuration is visible to the all-users group by default. The set is filled before
    // the response is built, so the permission fields of the response already show that group.
    final DataSourceConfiguration configuration = DataSourceConfigurationManager.createDataSourceConfiguration("", 0);
    Set<GUID> allowedUserGroups = new HashSet<>();
    allowedUserGroups.add(UsersAndGroups.GROUPID_ALLUSERS);
    configuration.setAllowedUserGroups(allowedUserGroups);

    // It shares the response builder with loading an existing datasource, so the client gets the
    // same field layout for new and existing entries.
    return LoadDatasourceHandler.buildResponse(configuration, styleSheetFactory, styleSheet);
  }

  @Override
  public GetDatasourceResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       Void data) throws IOException {
    return process(req, resp, data);
  }
}
