/*
 * Turns an ad hoc report description sent by the frontend into an exported file or a cached export
 * engine. The input comes either from a bound request object or from the "format", "filename" and
 * "reportdata" servlet parameters. It is converted to an AdHocReport and then handled by format.
 * "rpt" and "adhoc.html" are written straight to the response, or to each file system service that
 * accepts the save target. Every other format builds an export engine, puts it in the report cache
 * under a fresh GUID and returns the URL parameters needed to fetch it. On failure the path the
 * input came from decides between a plain-text 500 response and a thrown client message.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.AdHocReportEngines;
import com.inet.report.adhoc.server.api.AdHocReportExporter;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.webgui.handler.data.AdHocExportReportRequest;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.cache.Cache;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.util.ReportKeyUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * This server method is called by the frontend and exports the report to the specified format.
 */
public class AdHocExportReportHandler extends ExportReportHandlerBase<AdHocExportReportRequest>
{

    @Override
    public ExportReportResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AdHocExportReportRequest exportReportRequest )
                    throws IOException
    {
        // either we get a request object or we read the parameters from the request
        String format;
        // Only the request-object path can set a save target, so parameter-based calls always
        // stream the result back as a download.
        String saveTarget = null;
        String filename;
        AdHocReportDescription reportdata;
        if( exportReportRequest != null )
        {
            format = exportReportRequest.getFormat();
            saveTarget = exportReportRequest.getSaveTarget();
            filename = exportReportRequest.getTargetFileName();
            reportdata = exportReportRequest.getReportData();
        }
        else
        {
            format = request.getParameter( "format" );
            filename = request.getParameter( "filename" );
            String reportObjectDescription = request.getParameter( "reportdata" );
            // The "reportdata" parameter holds the report description as JSON and is bound to the
            // same description type that the request object carries.
            reportdata = new Json().fromJson( reportObjectDescription, AdHocReportDescription.class );
        }

        // A null or empty name falls back to "adhoc", so the downloads become "adhoc.rpt" or
        // "adhoc.adhoc.html".
        if( StringFunctions.isEmpty( filename ) )
        {
            filename = "adhoc";
        }

        try
        {
            AdHocReport adHocReport = reportdata.convertToAdHocReport();
            if( "rpt".equals( format ) )
            {
                // The engine is serialized into memory first, so the same bytes can go to the
                // response or to several upload targets.
                Engine engine = AdHocReportEngines.buildEngine( filename, adHocReport, format );

                FastByteArrayOutputStream out = new FastByteArrayOutputStream();
                RDC.saveEngine( out, engine );

                // Without a save target the serialized report is sent as an attachment named
                // filename plus ".rpt", and no JSON response follows because the body is the file
                // itself.
                if( saveTarget == null )
                {
                    ServletUtils.setContentDisposition( response, filename + ".rpt", false );
                    response.getOutputStream().write( out.toByteArray() );
                    return null;
                }

                // upload the RPT file to the external destination of each responsible file system service
                for( FileSystemService service : ServerPluginManager.getInstance().get( FileSystemService.class ) )
                {
                    // Every plugin service that accepts the target gets its own copy of the bytes;
                    // if none accepts it, nothing is written and null is still returned.
                    if( service.isResponsible( saveTarget ) )
                    {
                        // The target string is turned into a URL for the service, and
                        // try-with-resources closes each stream after its single write.
                        try( OutputStream outputStream = service.getOutputStream( IOFunctions.getURLFromString( saveTarget ) ) )
                        {
                            outputStream.write( out.toByteArray() );
                        }
                    }
                }
                return null;
            }
            else if( "adhoc.html".equals( format ) )
            {
                filename = filename + ".adhoc.html"; // in servlet mode we want the extension in the file name for the
                                                     // download

                AdHocReportExporter exporter = ServerPluginManager.getInstance().getSingleInstance( AdHocReportExporter.class );
                // The pages are built once and reused, both for the direct download and for every
                // responsible upload service.
                List pages = exporter.createPages( adHocReport, 1000 );

                String theme = adHocReport.getTheme();
                // The report's theme name is resolved through the theme registry, and the result
                // styles the exported HTML pages.
                AdHocTheme adHocTheme = AdHocThemeRegistry.getInstance().findTheme( theme );
                if( saveTarget == null )
                {
                    ServletUtils.setContentDisposition( response, filename, false );
                    // produce HTML
                    exporter.exportPages( pages, adHocTheme, response.getOutputStream() );
                    return null;
                }

                // upload the HTML file to the external destination of each responsible file system service
                for( FileSystemService service : ServerPluginManager.getInstance().get( FileSystemService.class ) )
                {
                    if( service.isResponsible( saveTarget ) )
                    {
                        try( OutputStream outputStream = service.getOutputStream( IOFunctions.getURLFromString( saveTarget ) ) )
                        {
                            exporter.exportPages( pages, adHocTheme, outputStream );
                        }
                    }
                }
                return null;
            }

            // all other formats should work with engine based rendering
            Engine engine = AdHocReportEngines.buildEngine( filename, adHocReport, format );
            // The requested format is mapped to the engine export format of its document renderer,
            // and this mapped value is what the response reports and what the svg check below
            // uses.
            String engineExportFmt = RendererFactoryManager.getInstance().getDocumentRenderer( format ).getEngineExportFormat( format );
            // The export engine derived from the base engine is the one that is cached and later
            // rendered; the base engine is not cached.
            Engine alternateEngine = AdHocReportEngines.buildExportEngine( engine, engineExportFmt, filename, adHocReport );

            alternateEngine.setReportTitle( filename );

            // Place alternate engine in cache for later retrieval
            String id = GUID.generateNew().toString();
            Cache cache = Cache.getCache();
            // Fails at once with a NullPointerException when no report cache is available, before
            // any key is created.
            Objects.requireNonNull( cache );
            Properties properties = new Properties();
            properties.put( "report", filename );
            properties.put( "export_fmt", format );
            properties.put( "exportreportid", id );
            // remember locale and time zone id
            properties.put( "locale", ClientLocale.getThreadLocale().toString() );
            properties.put( "timezone", ClientTimezone.getTimeZone().getID() );
            Engine cachedEngine = alternateEngine;
            // The key is built from the properties together with the properties checker and the
            // servlet request.
            cache.addEngine( cachedEngine, cache.createKey( properties, Cache.getPropertiesChecker(), request ) );

            // The URL tail comes from the same properties that formed the cache key, so the
            // frontend can request the cached engine with matching parameters.
            String urlEnd = ReportKeyUtils.getRelevantParams( properties, false, false );
            if( "svg".equals( engineExportFmt ) )
            {
                // Example: for an svg export the tail ends with "&page=1", so only the first page
                // is requested.
                urlEnd += "&page=1"; // export page 1 for svg
            }

            return new ExportReportResponse( filename, engineExportFmt, urlEnd );
        }
        catch( Throwable ex )
        {
            // ExecutionException is unwrapped one level so the real failure is logged and
            // reported; when it has no cause, the wrapper itself is kept.
            Throwable cause = ex;
            if( cause instanceof ExecutionException )
            {
                cause = cause.getCause();
                if( cause == null )
                {
                    cause = ex;
                }
            }
            // Validation failures are logged at debug level only, while all other causes are
            // logged as errors.
            if( cause instanceof ValidationException )
            {
                // validation exceptions should not be logged as errors
                AdHocServerPlugin.LOGGER.debug( cause );
            }
            else
            {
                AdHocServerPlugin.LOGGER.error( cause );
            }
            // Parameter-based calls get status 500 with a user-friendly message as UTF-8 plain
            // text, and the method then returns null.
            if( exportReportRequest == null )
            {
                response.setStatus( 500 );
                OutputStream out = response.getOutputStream();
                String message = StringFunctions.getUserFriendlyErrorMessage( cause );

                response.setContentType( "text/plain; charset=utf-8" );
                out.write( message.getBytes( StandardCharsets.UTF_8 ) );
                response.flushBuffer();
            }
            else
            {
                String message;
                // For request-object calls a validation message is passed to the client unchanged,
                // while other errors are first turned into a user-friendly message.
                if( cause instanceof ValidationException )
                {
                    message = cause.getMessage();
                }
                else
                {
                    message = StringFunctions.getUserFriendlyErrorMessage( cause );
                }
                throw new ClientMessageException( message );
            }
            return null;
        }
    }

    @Override
    public String getMethodName()
    {
        return "adhoc.exportreport";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

}
