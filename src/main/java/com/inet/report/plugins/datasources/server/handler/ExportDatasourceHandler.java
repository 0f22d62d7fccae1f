/*
 * Streams an exported datasource file to the browser as a download. A DatasourceExporter writes
 * the requested data into a memory buffer. The handler sets the download file name from the
 * exporter and returns the buffer's bytes, which are sent with an XML MIME type.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.remote.gui.angular.DownloadServiceMethod;
import com.inet.report.plugins.datasources.server.base.DatasourceExporter;
import com.inet.report.plugins.datasources.server.data.DownloadDatasourceRequestHandler;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles export of datasources
 */
public class ExportDatasourceHandler extends DownloadServiceMethod<DownloadDatasourceRequestHandler> {
  /**
   * the method name
   */
  private static final String METHOD_NAME = "export-datasource";

  @Override
  public String getMethodName() {
    return METHOD_NAME;
  }

  /**
   * This class extends DownloadServiceMethod rather than BaseServiceMethod, so it repeats the
   * method type of 1 that the other handlers inherit.
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  public byte[] process(HttpServletRequest req, HttpServletResponse resp, DownloadDatasourceRequestHandler data)
      throws IOException {
    DatasourceExporter exporter = new DatasourceExporter();
    FastByteArrayOutputStream out = exporter.export(data);
    // The file name is read only after export has run. The header is set on the response before
    // the bytes are returned.
    ServletUtils.setContentDisposition(resp, exporter.getFileName(), false);
    return out.toByteArray();
  }

  @Override
  public String getMimeType() {
    return "text/xml; charset=utf-8";
  }

  @Override
  public byte[] invokeDownload(HttpServletRequest req, HttpServletResponse resp, DownloadDatasourceRequestHandler data) throws IOException {
    return process(req, resp, data);
  }

}
