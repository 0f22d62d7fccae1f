/*
 * Exports the report of an open designer session in a requested format by registering a cache
 * entry under a fresh export id and rendering into it on a pool thread. The request is first
 * validated and its session is looked up. ReportExporter then builds the cache properties and adds
 * a placeholder engine to the cache. The placeholder only captures the document output the cache
 * hands it. A background task loads the real engine from the session's report bytes and executes
 * it into that captured output. The response, carrying the export id, is returned without waiting
 * for rendering to finish.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignExportReportData;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignExportReportRequest;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.output.DocumentOutput;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Route {@code adhoc.freedesign.exportreport}. Exports the report held in a {@link ReportDesignerSession}
 * in the requested format. The report is rendered in a background thread into a cache entry that is
 * registered under a new export report id.
 *
 * @see com.inet.report.adhoc.designer.ReportDesignerSession#exportReport()
 */
public class FreedesignExportHandler extends ExportReportHandlerBase<FreedesignExportReportRequest> {

    public ExportReportResponse exportReport( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
            @Nullable FreedesignExportReportRequest requestData )
            throws IOException {
        // A null request gives null report data, so one check rejects both cases. Because
        // requestData.getFormat() is only reached when reportData is non-null, requestData cannot
        // be null there.
        FreedesignExportReportData reportData = requestData == null ? null : requestData.getReportData();
        if( reportData == null || StringFunctions.isEmpty( reportData.getSessionId() )
                || StringFunctions.isEmpty( requestData.getFormat() ) ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        ReportDesignerSession session;
        try {
            // The manager signals an unknown or expired session id with IllegalArgumentException,
            // which is turned into a session-expired message for the client.
            session = DesignerSessionManager.getInstance().get( reportData.getSessionId() );
        } catch( IllegalArgumentException e ) {
            throw new ClientMessageException(
                    AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.sessionexpired" ) );
        }
        // Only the designer's own format key is rewritten: "adhoc.html" becomes "html", while any
        // other value such as "pdf" passes through unchanged.
        String format = "adhoc.html".equals( requestData.getFormat() ) ? "html" : requestData.getFormat();
        String targetFileName = requestData.getTargetFileName();
        if( StringFunctions.isEmpty( targetFileName ) ) {
            // An empty or null target name falls back to "report", which also becomes the report
            // title and the "report" property.
            targetFileName = "report";
        }
        try {
            ReportExporter converter = new ReportExporter();
            // session.exportReport() supplies the report bytes that the background engine later
            // loads.
            return converter.export( session.exportReport(), targetFileName, format, requestData.getValues(),
                    req );
        } catch( ReportException e ) {
            AdHocServerPlugin.LOGGER.error( e ); // log the real (developer) message, show a user-friendly one
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }

    @Override
    public ExportReportResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
            @Nullable FreedesignExportReportRequest requestData ) throws IOException {
        return exportReport( req, res, requestData );
    }

    /**
     * A new instance is created for each request, so the captured documentOutput field belongs to
     * one export only. It is written by the placeholder engine and read by the background task.
     */
    private class ReportExporter {
        private DocumentOutput documentOutput;

        @Nonnull
        ExportReportResponse export( @Nonnull byte[] customReport, @Nonnull String origReportName,
                @Nonnull String format, @Nullable Map<String, Object> values, @Nonnull HttpServletRequest request )
                throws ReportException {
            Properties properties = new Properties();
            properties.put( "report", origReportName );

            // The inherited conversion gets the format and the values and may fill the properties.
            // Its result is the report type used both to load the engine and to build the
            // response.
            String reportType = convertProperties( format, values, properties );

            // A fresh GUID per call makes the properties, and so the cache key built from them,
            // distinct for every export, even for the same report and format.
            String exportReportId = GUID.generateNew().toString();
            properties.put( "exportreportid", exportReportId );

            // The export cannot proceed without a cache. If none is available, this fails with a
            // NullPointerException instead of continuing.
            Cache cache = Objects.requireNonNull( Cache.getCache() );
            ReportCacheKey cacheKey = cache.createKey( properties, Cache.getPropertiesChecker(), request );

            // placeholder engine in the cache; it only captures the document output for the real engine
            cache.addEngine( new Engine( format ) {
                // Execution is a no-op, so the cache never renders with this placeholder. The real
                // rendering happens in the pool task.
                @Override
                public void execute() throws ReportException {
                }

                @Override
                public void setDocumentOutput( DocumentOutput pages ) {
                    super.setDocumentOutput( pages );
                    // The output the cache assigns is kept in the exporter so that the real engine
                    // writes its pages into the same cached document.
                    ReportExporter.this.documentOutput = pages;
                }
            }, cacheKey );

            // Rendering runs asynchronously. This method continues to the return below while the
            // engine may still be executing.
            ThreadPool.DEFAULT.startMainThread( () -> {
                try {
                    // The real engine is loaded from the in-memory report bytes with the same
                    // properties that formed the cache key, including the export id.
                    Engine engine = RDC.loadEngine( null, new FastByteArrayInputStream( customReport ), reportType,
                            properties );
                    engine.setReportTitle( origReportName );
                    if( values != null ) {
                        // Request values are added as user properties only when present. A null
                        // map leaves the engine's defaults untouched.
                        engine.getUserProperties().putAll( values );
                    }
                    // Wiring the captured output here is what makes the rendered pages appear
                    // under the cache key registered above.
                    engine.setDocumentOutput( documentOutput );
                    engine.execute();
                } catch( Throwable e ) {
                    AdHocServerPlugin.LOGGER.error( e ); // log the real error, client gets a safe message
                    // This exception is thrown on the pool thread after the response has already
                    // been produced, so it ends the task, not the HTTP request.
                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            }, new BaseRunnableSession() );

            // The returned properties contain the "exportreportid" entry, which identifies the
            // cache entry filled by the background task.
            return ExportReportResponse.create( origReportName, reportType, properties );
        }
    }

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.exportreport";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
