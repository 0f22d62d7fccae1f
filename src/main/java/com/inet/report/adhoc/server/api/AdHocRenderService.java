package com.inet.report.adhoc.server.api;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.AdHocExecutor;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service with the rendering functions of ad hoc reports.
 */
public interface AdHocRenderService {
    /**
     * Instance of this service.
     */
    AdHocRenderService instance = new AdHocExecutor();

    /**
     * Renders a page of the given definition.
     *
     * @param definition Definition object capsule that encapsulates the report execution specific code as definition,
     *                   rights validation and rendering of report to page.
     * @param language   language to use during rendering
     * @param page       the page to render
     * @param listener   receives the render callbacks, can be <code>null</code>
     */
    void render( @Nonnull AdHocDefinition definition, String language, int page, @Nullable RenderListener listener );

    /**
     * Renders the pages of the report definition asynchronously.
     *
     * @param key resultKey to use for local caching
     * @param adHocReport the report definition
     * @param startPage one based index of the first page to render
     * @return a future with a {@link RenderResult} for each page
     */
    @Nonnull
    CompletableFuture<@Nonnull List<@Nonnull RenderResult>> renderAsync( @Nonnull String key,
                                                                         @Nonnull AdHocReport adHocReport,
                                                                         int startPage );

    /**
     * Render pages based on {@link AdHocReport} definition.
     *
     * @param adHocReport the report definition
     * @param startPage one based index of the first page to render
     * @return a List with {@link RenderResult} for each page
     * @throws Exception if rendering failed
     */
    @Nonnull
    public List<@Nonnull RenderResult> renderPages( @Nonnull AdHocReport adHocReport, int startPage ) throws Exception;

    /**
     * Write rendered pages based on {@link AdHocTheme} and {@link OutputStream}.
     *
     * @param renderResults resulting rendered pages
     * @param adHocTheme the theme for styling the pages
     * @param outputStream the stream the pages are written to
     * @throws IOException if writing to outputStream failed
     * @throws ReportException if rendering failed
     */
    void writeOutput( @Nonnull List<@Nonnull RenderResult> renderResults, @Nonnull AdHocTheme adHocTheme,
                      @Nonnull OutputStream outputStream ) throws IOException, ReportException;

    /**
     * This method prepares the report for rendering.
     *
     * @see AdHocExecutor
     * @param engine     the engine of the report
     * @param definition Definition object capsule that encapsulates the report execution specific code as definition,
     *                   rights validation and rendering of report to page.
     * @param language   language to use during rendering
     */
    void prepare( @Nonnull Engine engine, @Nonnull AdHocDefinition definition, String language );

    /**
     * This validate method validates the report.
     *
     * @see AdHocExecutor
     * @param definition Definition object capsule that encapsulates the report execution specific code as definition,
     *                   rights validation and rendering of report to page.
     * @throws ValidationException if the definition is not valid
     */
    void validate( @Nonnull AdHocDefinition definition ) throws ValidationException;
}
