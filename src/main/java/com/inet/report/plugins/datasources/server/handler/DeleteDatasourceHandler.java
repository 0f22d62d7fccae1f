/*
 * Removes a stored datasource by its GUID. The GUID is resolved through
 * DataSourceConfigurationManager first, and the resolved configuration object is what gets
 * removed. The method returns no payload.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Deletes datasources
 */
public class DeleteDatasourceHandler extends BaseServiceMethod<DatasourceRequestData, Void> {

  public Void process(@Nonnull HttpServletRequest req,
                      @Nonnull HttpServletResponse resp,
                      DatasourceRequestData requestData) throws IOException {
    DataSourceConfiguration datasource = DataSourceConfigurationManager.getDataSource(requestData.getDatasourceId());
    // An unknown or already removed GUID ends in a client message, so a second delete of the same
    // datasource fails.
    if (datasource == null) {
      throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.missing"));
    }
    DataSourceConfigurationManager.removeDatasourceConfiguration(datasource);
    // The response type is Void, so null is the only possible return value.
    return null;
  }

  @Override
  public String getMethodName() {
    return "delete-datasource";
  }

  @Override
  public Void invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       DatasourceRequestData data) throws IOException {
    return process(req, resp, data);
  }

}
