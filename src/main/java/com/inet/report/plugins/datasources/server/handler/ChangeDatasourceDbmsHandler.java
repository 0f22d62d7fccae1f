/*
 * Turns the chosen driver style sheet into an editor view of a datasource without storing
 * anything. It loads the datasource, or starts a blank configuration when the request carries no
 * GUID. It then resolves the requested style sheet, copies the configuration under that style
 * sheet and builds the response through LoadDatasourceHandler. Last, it empties the
 * driver-specific connection values in the response and keeps the title the user has typed. Only
 * the returned response is edited, so a real change still needs a later save request.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.ChangeDBMSDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Handles the dbms change for datasources. It builds the datasource data for the
 * selected driver style sheet without saving it and clears the driver related values
 * (e.g. url, driver class and password).
 */
public class ChangeDatasourceDbmsHandler extends BaseServiceMethod<ChangeDBMSDatasourceRequestData, GetDatasourceResponseData> {

  private static String METHOD_NAME = "change-datasource-dbms";

  /**
   * Keys whose values must not carry over from the previous DBMS, because a URL, driver class,
   * stored password or catalog of one driver makes no sense for another. Matching is exact and
   * case-sensitive against DatasourceValueHolder.getKey().
   */
  private static final Set<String> clearedPropertyNames = new HashSet<String>() {
    {
      add("databaseClassName");
      add("driverClassName");
      add("password");
      add("savePassword");
      add("url");
      add("catalog");
    }

  };

  public GetDatasourceResponseData process(@Nonnull HttpServletRequest req,
                                           @Nonnull HttpServletResponse resp,
                                           ChangeDBMSDatasourceRequestData changeRequestData) throws IOException {
    DataSourceConfiguration configuration;
    // With a GUID the stored datasource is the base, so its other settings survive the switch.
    // Without one, a new empty configuration is used, which is the case for a datasource that is
    // still being created.
    if (changeRequestData.hasGUID()) {
      configuration = DataSourceConfigurationManager.getDataSource(changeRequestData.getDatasourceId());
    } else {
      configuration = DataSourceConfigurationManager.createDataSourceConfiguration("", 0);
    }
    // A GUID that no longer resolves, for example after the datasource was deleted in the
    // meantime, is reported to the client as a readable message instead of a null failure later.
    if (configuration == null) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.missing"));
    }

    final DriverStyleSheetFactory styleSheetFactory = DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale());
    final DriverStyleSheet styleSheet =
        DatasourceStyleSheetUtils.findStyleSheet(changeRequestData.getDriverStyle(), styleSheetFactory);
    if (styleSheet == null) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.driverStylesheet.missing"));
    }
    // The response is built from the copy, so the configuration held by the manager is never
    // modified by this preview.
    final DataSourceConfiguration changedConfiguration =
        DatasourceStyleSheetUtils.copyWithStyleSheet(configuration, styleSheetFactory, styleSheet);
    final GetDatasourceResponseData responseData =
        LoadDatasourceHandler.buildResponse(changedConfiguration, styleSheetFactory, styleSheet);

    // Applied to each value holder of a group. For example, a holder with key "url" and value
    // "jdbc:x" becomes "", while "datasourceInternalTitle" takes the request's current title so a
    // name not yet saved survives the switch. A null current title leaves the title computed from
    // the style sheet, and all other keys keep their values.
    Consumer<DatasourceValueHolder> clearOrKeepValueConsumer = valueHolder -> {
      if (clearedPropertyNames.contains(valueHolder.getKey())) {
        valueHolder.setValue("");
      } else if ("datasourceInternalTitle".equals(valueHolder.getKey()) && changeRequestData.getCurrentTitle() != null) {
        valueHolder.setValue(changeRequestData.getCurrentTitle());
      }
    };

    // Only the basic and i-net properties groups are scanned. Values in any other group of the
    // response pass through untouched, and a group missing from the map is skipped.
    List<DatasourceValueHolder> basicGroups = responseData.getData()
                                                          .get("driver.group.basic");
    if (basicGroups != null) {
      basicGroups.forEach(clearOrKeepValueConsumer);

    }
    List<DatasourceValueHolder> inetPropertiesGroups = responseData.getData()
                                                                   .get("driver.group.inetproperties");
    if (inetPropertiesGroups != null) {
      inetPropertiesGroups.forEach(clearOrKeepValueConsumer);
    }
    return responseData;
  }

  @Override
  public String getMethodName() {
    return METHOD_NAME;
  }

  @Override
  public GetDatasourceResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       ChangeDBMSDatasourceRequestData data) throws IOException {
    return process(req, resp, data);
  }

}
