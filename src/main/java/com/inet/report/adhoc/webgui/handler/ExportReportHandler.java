package com.inet.report.adhoc.webgui.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.AdHocEngines;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.handler.data.AdHocExportReportRequest;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.output.DocumentOutput;
import com.inet.shared.servlet.ServletUtils;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The handler of an export request for an AdHoc report.
 *
 * @see ExportReportHandlerBase
 */
@SuppressWarnings("restriction")
public class ExportReportHandler extends ExportReportHandlerBase<AdHocExportReportRequest> {

    public ExportReportResponse exportReport(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
            AdHocExportReportRequest exportData) throws IOException {
        Map<String, Object> values = null;

        String format;
        String path;
        String name;
        AdHocReportDescription description;

        if (exportData != null) {
            format = exportData.getFormat();
            path = exportData.getSaveTarget();
            name = exportData.getTargetFileName();
            description = exportData.getReportData();
            values = exportData.getValues();
        } else {
            format = req.getParameter("format");
            path = null;
            name = req.getParameter("filename");
            description = new Json().fromJson(req.getParameter("reportdata"), AdHocReportDescription.class);
            String valuesJson = req.getParameter("values");
            if (valuesJson != null) {
                values = new Json().fromJson(valuesJson, Map.class);
            }
        }
        if (StringFunctions.isEmpty(name)) {
            name = "adhoc"; // NON-NLS
        }
        try {
            AdHocReport report = description.convertToAdHocReport();
            if ("rpt".equals(format)) {
                Engine engine = AdHocEngines.buildEngineForExport(name, report, format);
                Boolean saveData = null;
                if (values != null) {
                    saveData = (Boolean) values.get("saveData");
                }
                if (saveData != null && saveData) {
                    // the report should contain data
                    File temp = File.createTempFile("saveData", ".rpt");
                    try {
                        Engine reportEngine = AdHocEngines.cloneEngine(engine, "java", name, report);
                        reportEngine.getUserProperties().put("saveData", temp.getAbsolutePath());
                        reportEngine.execute();
                        reportEngine.getPageCount(); // trigger page generation
                        try (InputStream in = new FileInputStream(temp)) {
                            writeExport(path, name, in, resp);
                        }
                    } finally {
                        //noinspection ResultOfMethodCallIgnored
                        temp.delete();
                    }
                    return null;
                } else {
                    // report without data: save the engine definition only
                    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                    RDC.saveEngine(baos, engine);
                    writeExport(path, name, new FastByteArrayInputStream(baos.toByteArray()), resp);
                    return null;
                }
            } else if ("adhoc.html".equals(format)) {
                name += ".adhoc.html"; // NON-NLS
                AdHocRenderService renderService = AdHocRenderService.instance;
                List htmlPages = renderService.renderPages(report, 1000);
                AdHocTheme theme = ThemeManager.getInstance().getThemeByName(report.getTheme());
                if (path == null) {
                    // setup servlet response
                    ServletUtils.setContentDisposition(resp, name, false);
                    renderService.writeOutput(htmlPages, theme, resp.getOutputStream());
                } else {
                    // write output to a save source like webdav/ftp
                    for (FileSystemService fsService : ServerPluginManager.getInstance().get(FileSystemService.class)) {
                        if (fsService.isResponsible(path)) {
                            try (OutputStream out = fsService.getOutputStream(IOFunctions.getURLFromString(path))) {
                                renderService.writeOutput(htmlPages, theme, out);
                            }
                        }
                    }
                }
                return null;
            }
            return new ReportExporter().startExport(report, name, format, values, req);
        } catch (Throwable t) {
            // improve error message in case of an exception raised by a worker thread
            Throwable cause = t;
            if (cause instanceof ExecutionException) {
                Throwable cause2 = cause.getCause();
                if (cause2 != null) {
                    cause = cause2;
                }
            }
            boolean expected = cause instanceof ValidationException || cause instanceof ClientMessageException;
            if (expected) {
                AdHocServerPlugin.LOGGER.debug(cause);
            } else {
                AdHocServerPlugin.LOGGER.error(cause);
            }
            if (exportData == null) {
                // in case of a classic servlet call we write the error text itself and set the status 500
                resp.setStatus(500);
                OutputStream out = resp.getOutputStream();
                resp.setContentType("text/plain; charset=utf-8"); // NON-NLS
                String message = StringFunctions.getUserFriendlyErrorMessage(cause);
                out.write(message.getBytes(StandardCharsets.UTF_8));
                resp.flushBuffer();
                return null;
            } else {
                // in case of JSON we transmit the message to the client
                String message = (expected) ? cause.getMessage() : StringFunctions.getUserFriendlyErrorMessage(cause);
                throw new ClientMessageException(message);
            }
        }
    }

    @Override
    public String getMethodName() {
        return "adhoc.exportreport";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Write the export to an output location.
     *
     * @param filesystemPath
     *            the target location or <code>null</code> to write to the servlet response
     * @param name
     *            the file name used for the servlet response
     * @param in
     *            the input stream with the exported data
     * @param resp
     *            the servlet response
     * @throws IOException
     *             error during the export write
     */
    private static void writeExport(@Nullable String filesystemPath, @Nonnull String name, @Nonnull InputStream in, @Nonnull HttpServletResponse resp) throws IOException {
        if (filesystemPath == null) {
            ServletUtils.setContentDisposition(resp, name + ".rpt", false);
            IOFunctions.copyData(in, resp.getOutputStream());
        } else {
            // write output to a save source like webdav/ftp
            for (FileSystemService fsService : ServerPluginManager.getInstance().get(FileSystemService.class)) {
                if (fsService.isResponsible(filesystemPath)) {
                    try (OutputStream out = fsService.getOutputStream(IOFunctions.getURLFromString(filesystemPath))) {
                        IOFunctions.copyData(in, out);
                    }
                }
            }
        }
    }

    @Override
    public ExportReportResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, AdHocExportReportRequest param)
            throws IOException {
        return exportReport(req, resp, param);
    }

    /**
     * Start and manage the export job.<br>
     * It does not store the export, just the engine for the factory call of the export servlet.<br>
     * The engine is executed by a background thread.
     */
    private class ReportExporter {

        /**
         * Store a prepared document for a further export
         */
        private DocumentOutput pages;

        /**
         * Start an export job for a prepared engine.<br>
         * This method registers the engine at the cache and returns a result with the needed
         * information for the download.
         *
         * @param report
         *            the report this is processed
         * @param name
         *            the output name
         * @param format
         *            the export format
         * @param values
         *            optional values for export options
         * @param req
         *            the current request
         * @return response with a state and an id for calling the download servlet
         * @throws ReportException
         *             if internal server exception occurs
         */
        @SuppressWarnings("synthetic-access")
        @Nonnull
        ExportReportResponse startExport(AdHocReport report, @Nonnull String name, @Nonnull String format, Map<String, Object> values, @Nonnull HttpServletRequest req) throws ReportException {
            final Properties props = new Properties();
            props.put("report", name);

            // get the real (engine) name for the export and add values to the properties cache instance uniqueness key
            final String engineName = convertProperties(format, values, props);

            props.put("exportreportid", GUID.generateNew().toString());

            Cache cache = Objects.requireNonNull(Cache.getCache());
            ReportCacheKey cacheKey = cache.createKey(props, Cache.getPropertiesChecker(), req);
            cache.addEngine(new Engine(format) {

                @Override
                public void execute() throws ReportException {
                    // nothing to do here, the engine is executed by the background thread
                }

                @Override
                public void setDocumentOutput(DocumentOutput output) {
                    super.setDocumentOutput(output);
                    ReportExporter.this.pages = output;
                }

            }, cacheKey);

            ThreadPool.DEFAULT.startMainThread(() -> {
                try {
                    Engine engine = AdHocEngines.buildEngineForExport(name, report, format);
                    engine = AdHocEngines.cloneEngine(engine, engineName, name, report);
                    engine.setReportTitle(name);
                    if (values != null) {
                        engine.getUserProperties().putAll(values);
                    }
                    engine.setDocumentOutput(pages);
                    engine.execute();
                } catch (Throwable t) {
                    boolean expected = t instanceof ValidationException || t instanceof ClientMessageException;
                    if (expected) {
                        AdHocServerPlugin.LOGGER.debug(t);
                    } else {
                        AdHocServerPlugin.LOGGER.error(t);
                    }
                    String message = (expected) ? t.getMessage() : StringFunctions.getUserFriendlyErrorMessage(t);
                    // the cache entry fails with the cause, so the download does not wait for pages
                    pages.setErrorData(IOFunctions.serialize(t));
                    throw new ClientMessageException(message);
                }
            }, new BaseRunnableSession());
            return ExportReportResponse.create(name, engineName, props);
        }

    }

}
