/*
 * Serves the "datasources-init" method by passing the request data through unchanged. Invoke
 * forwards to process, which hands the data to a DatasourceListHandler and returns that handler's
 * list response as its own result.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.report.plugins.datasources.server.base.DatasourceListHandler;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Loads the datasources list
 */
public class DatasourcesInitHandler extends BaseServiceMethod<GetDatasourceListRequestData, GetDatasourceListResponseData> {

  /**
   * Neither the servlet request nor the response is read or written here. The result depends only
   * on inputData.
   */
  public GetDatasourceListResponseData process(@Nonnull HttpServletRequest req,
                                               @Nonnull HttpServletResponse resp,
                                               GetDatasourceListRequestData inputData) throws IOException {
    // get list of the datasources
    DatasourceListHandler dsListHandler = new DatasourceListHandler();
    // A new list handler is made for each request, so no state is shared between calls.
    return dsListHandler.getDatasourceList(inputData);
  }

  @Override
  public String getMethodName() {
    return "datasources-init";
  }

  @Override
  public GetDatasourceListResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       GetDatasourceListRequestData data) throws IOException {
    // All the work happens in process, so a change to the list behaviour belongs there, not in
    // invoke.
    return process(req, resp, data);
  }

}
