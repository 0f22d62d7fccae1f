/*
 * Serves the "import-datasource" method: invoke hands the request to process, which builds a new
 * DatasourceImporter for each call and returns the list response that importer produces.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.report.plugins.datasources.server.base.DatasourceImporter;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Import of datasources
 */
public class ImportDatasourceHandler extends BaseServiceMethod<Void, DatasourcesAsListResponseData> {
  /**
   * the method name
   */
  private static final String METHOD_NAME = "import-datasource";

  @Override
  public String getMethodName() {
    return METHOD_NAME;
  }

  public DatasourcesAsListResponseData process(@Nonnull HttpServletRequest req,
                                               @Nonnull HttpServletResponse resp,
                                               Void data) throws IOException {
    // A fresh importer on each call keeps the handler free of state shared between requests.
    DatasourceImporter importer = new DatasourceImporter();
    // The datasources are read straight from the servlet request; the typed input is always Void
    // and is not used.
    return importer.importDatasources(req);
  }

  /**
   * Only forwards to process, so changes to the import belong there and apply to both entry
   * points.
   */
  @Override
  public DatasourcesAsListResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       Void data) throws IOException {
    return process(req, resp, data);
  }

}
