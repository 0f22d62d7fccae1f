/*
 * Answers a web API request by exporting, as one XML download, every datasource that the list
 * query in the request returns. handle first reads optional list request data from the request
 * body. It keeps default request data when reading fails, then asks DatasourceListService for the
 * matching entries and collects their UUIDs into a DownloadDatasourceRequestHandler.
 * DatasourceExporter builds the XML in memory from that handler, and the bytes are streamed back
 * with the exporter's file name. The response body is written directly, so handle returns null
 * instead of an entity.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceExporter;
import com.inet.report.plugins.datasources.server.base.DatasourceListService;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.report.plugins.datasources.server.data.DownloadDatasourceRequestHandler;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.shared.servlet.ServletUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for the export of all datasources
 *
 */
@Tag(name = "Datasources", description = "Operations for managing datasources")
public class DatasourceExportHandler extends RequestHandler<Void, Void> {

    /**
     * The name passed to the base handler is the one this handler is known by once the datasources
     * extension registers it.
     */
    public DatasourceExportHandler() {
        super("export");
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api.export";
    }

    /**
     * Get a list with all available datasources and export them as XML.
     *
     * @param request the http request
     * @param response the http response
     * @param entity ignored
     * @param pathInfo ignored
     * @return null
     * @throws IOException when the input stream can not be read
     */
    @Override
    @Operation(summary = "Export all available datasources",
               description = "Exports all datasources that are available to the current user as an XML file")
    @ApiResponse(responseCode = "200", description = "Successfully exported datasources",
                 content = @Content(mediaType = "application/xml"))
    public Void handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                       @Nullable Void entity, boolean pathInfo) throws IOException {
        // Created up front because the same exporter supplies both the XML bytes and, afterwards,
        // the download file name.
        DatasourceExporter exporter = new DatasourceExporter();

        DatasourceListService dataSourceListHandler = new DatasourceListService();
        GetDatasourceListRequestData requestData = new GetDatasourceListRequestData();
        // readRequest throws EOFException when there is no body and JsonException when the body is
        // not valid JSON. Either way the default-constructed request data above stays in use, so a
        // request without a body still exports whatever the service lists for default data.
        try {
            requestData = dataSourceListHandler.readRequest(request);
        } catch (EOFException | JsonException e) {
            // Use an empty GetDatasourceListRequestData
        }
        // get all available datasources
        List<com.inet.id.GUID> datasourceIDs =
                dataSourceListHandler.getDatasourceList(requestData).getDataEntries().stream()
                                     .map(DatasourceListEntry::getUuid).collect(Collectors.toList());

        // export all datasources
        DownloadDatasourceRequestHandler downloadRequestHandler = new DownloadDatasourceRequestHandler();
        // The download handler gets only the UUIDs collected above. An empty list is passed on as
        // it is rather than being rejected here.
        downloadRequestHandler.setDatasourceIDs(datasourceIDs);
        // The whole export is built in a byte buffer before anything is sent, so the response
        // headers below can still be set.
        FastByteArrayOutputStream exportStream = exporter.export(downloadRequestHandler);

        // send the xml to the client
        final FastByteArrayInputStream pageData = new FastByteArrayInputStream(exportStream.toByteArray());

        // Download with file name
        ServletUtils.setContentDisposition(response, exporter.getFileName(), false);
        // Sends the buffered bytes as UTF-8 text/xml. The content disposition must be set before
        // this call, because sending writes the body to the response output stream.
        ServletUtils.sendStaticContent("text/xml; charset=utf-8", 0, 0, pageData, request, response, response.getOutputStream());

        // The XML has already been written to the response, so there is no entity left to return
        // for serialisation.
        return null;
    }

    /**
     * Answers TRUE for every request and path, because neither argument is looked at.
     */
    @Override
    public Boolean coreServletHasToHandleRequest(final HttpServletRequest request, final List<String> pathInfo) {
        return Boolean.TRUE;
    }
}
