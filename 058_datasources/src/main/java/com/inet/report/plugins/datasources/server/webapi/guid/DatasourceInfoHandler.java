package com.inet.report.plugins.datasources.server.webapi.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GUIDInfoHandler;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIEntry;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link GUIDInfoHandler} that returns the info of a datasource by its guid
 */
public class DatasourceInfoHandler extends GUIDInfoHandler {

	/**
	 * Creates a new instance
	 */
	public DatasourceInfoHandler() {
		// Registers the "validate" sub-handler under this guid handler, so a validate request for
		// the same guid is routed to DatasourceValidateHandler.
		registerRequestHandler(new DatasourceValidateHandler());
	}

	@Override
	public String getHelpPageKey() {
		return "datasources.api.guid";
	}

	/**
	 * Get the datasource info from the guid
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param guid the guid
	 * @param session optional string arguments
	 * @throws IOException if writing fails
	 */
	public void writeDatasourceInfo( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, GUID guid,
			@Nullable List<String> session, boolean clear) throws IOException {
		// A fresh DatasourceData carrying only the id; the info returned is built from
		// asTempDatasourceConfiguration of that data, not from a stored configuration object held
		// here.
		DatasourceData data = new DatasourceData();
		data.setDatasourceId(guid);
		ResponseWriter.json(response, DatasourceWebAPIEntry.fromDatasource(data.asTempDatasourceConfiguration()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object guid,
			@Nullable List session, boolean clear) throws IOException {
		// The cast assumes the dispatcher only ever passes a GUID; any other object fails here
		// with a ClassCastException before anything is written.
		writeDatasourceInfo(request, response, (GUID)guid, session, clear);
		
	}

}
