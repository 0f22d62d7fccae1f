/*
 * Registers a viewer renderer named pdfviewer that answers report requests with an HTML page
 * instead of a document. decodeContentTypeAndFormat sets the request so the report is exported as
 * PDF while the response is HTML. The factory returns itself as the ToClientCmd, so handle runs
 * for each request: it builds the cache key and engine, stores the parameters as the reportProps
 * request attribute and hands the request to the wrapped Angular servlet. A prompt warning is
 * turned into a small JSON error body.
 */
package com.inet.viewer.pdf.renderer;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.SupplierWithException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} for the pdf viewer renderer
 */
public class PDFViewerRendererFactory implements RendererFactory, ToClientCmd {

    private static final ConfigValue<Boolean> reloadOnNewRequest = new ConfigValue<>( ConfigKey.RELOAD_ON_NEW_REQUEST );
    
    private AngularApplicationServlet servlet;

    /**
     * Create an instance of the factory for a special servlet.
     * @param servlet the servlet to use
     */
    public PDFViewerRendererFactory(AngularApplicationServlet servlet)
    {
     this.servlet = servlet;
    }
    
    @Override
    public @Nonnull String getExtensionName() {
        return "pdfviewer";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "PDF Viewer";
    }

    @Override
    public boolean isViewer( String exportFormat )
    {
        return true;
    }

    @Override
    public @Nonnull String getMimeType() {
        return "text/html; charset=utf-8";
    }

    @Override
    public void decodeContentTypeAndFormat(@Nonnull String exportFormat, @Nonnull Properties props) throws ReportException {
        // content matches getMimeType, while export_fmt pdf names the format the report is
        // rendered to.
        props.put("init", "pdfviewer");
        props.put("export_fmt", "pdf" );
        props.put("content", "text/html; charset=utf-8");
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd(@Nonnull String exportFormat) {
        return this;
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Each call creates a new writer with a default PDFConfig, so writers are not shared
        // between requests.
        return new PDFDocumentWriter( new PDFConfig() );
    }

    @Override
    public void handle(@Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream outputStream, @Nonnull SupplierWithException<ReportCacheKey> cacheKey, @Nonnull Properties params, @Nullable String contentType, @Nullable PropertiesChecker reportSecurity) throws Exception {            
        {
            Objects.requireNonNull( request );
            Objects.requireNonNull( response );
            
            // The key and the engine are created before the servlet is called, so a failure here
            // ends handling before any page is written.
            cache.createKey( params, reportSecurity, request );
            // report generator is needed
            EngineUtils.createEngine( params, reportSecurity, Cache.getEngineFactory(), request );
            // PDFViewerRequestHandler reads this attribute; when it is absent, a /pdfviewer GET
            // without a PDF file is forwarded to /report instead of being rendered.
            request.setAttribute( "reportProps", params );
            servlet.service( request, response );
        }
    }
    
    @Override
    public byte @Nullable [] getErrorData(Throwable th, Properties params) {        
        // Every other error keeps the interface default; a prompt warning yields JSON such as
        // {"needsPrompts":true,"reloadOnNewRequest":false} when the reload option is off.
        if( ! ( th instanceof PromptRequestWarning) )             {
            return RendererFactory.super.getErrorData( th, params );
        }
        return new Json().toJson( Map.of(
                "needsPrompts",  Boolean.TRUE, 
                "reloadOnNewRequest", reloadOnNewRequest.get())
            ).getBytes();
    }
}
