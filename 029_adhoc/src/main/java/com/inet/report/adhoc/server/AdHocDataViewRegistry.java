/*
 * Turns ad hoc renderer definitions into renderers, using factories registered under their
 * extension names, and runs them in one of three ways: on the calling thread, as a background job
 * with a listener, or as a future from the job manager. createJob flattens a report's page header
 * and its pages' definitions into one ordered renderer list. RenderJob renders that list in order
 * with the report theme and checks for a stop request before each renderer. writeDocument joins
 * the results into one UTF-8 HTML document. The factory map must be filled by registerFactories
 * before any render, validate or applyData call, because every lookup fails on an empty map.
 */
package com.inet.report.adhoc.server;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocReportExporter;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.structure.AdHocConfigPageGeneral;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link AdHocReportExporter}
 */
public class AdHocDataViewRegistry implements AdHocReportExporter {

    /**
     * Factories keyed by extension name. If two factories in one registration share a name, the
     * later one replaces the earlier one.
     */
    private final Map<String, AdHocRendererFactory<? extends DataViewRenderer>> rendererFactories = new HashMap<>();

    /**
     * Registers the given renderer factories by their extension name. Can only be called once.
     *
     * @param factories the renderer factories to register
     * @throws IllegalStateException if factories were already registered
     */
    public void registerFactories(@Nonnull List<@Nonnull AdHocRendererFactory<? extends DataViewRenderer>> factories) {
        // The registry counts as initialized as soon as the map holds anything. A call with an
        // empty list leaves the map empty, so a later call still passes this check.
        if (!rendererFactories.isEmpty()) {
            throw new IllegalStateException("AdHocExecutor is already initialized");
        }
        factories.stream().forEach((factory) -> rendererFactories.put(factory.getExtensionName(), factory));
    }

    @Override
    public void renderInBackground(@Nonnull AdHocDefinition rendererDef,
                                   String themeName,
                                   int rendererIndex,
                                   @Nullable RenderListener listener) {
        // The renderer is created, and so validated, before the job is submitted. An unknown,
        // unavailable or invalid definition therefore fails on the caller's thread, not inside the
        // job.
        List<@Nonnull DataViewRenderer> definitions = List.of(createRenderer(rendererDef));
        // The job name is the plugin id message, a space and the extension name.
        StringBuilder name = new StringBuilder( AdHocConfigPageGeneral.MSG.getMsg("plugin.id") );
        name.append(' ').append( rendererDef.getExtensionName() );
        // The result list of this job is not handed back to the caller. Progress, the final
        // message or the error reach the caller only through the listener, if one is given.
        RenderJob renderJob = new RenderJob(definitions, themeName, rendererIndex, listener, name.toString());
        JobManager.instance().submitJob(renderJob);
    }

    @Override
    @Nonnull
    public CompletableFuture<@Nonnull List<@Nonnull RenderResult>> renderAsync(@Nonnull String jobName,
                                                                               @Nonnull AdHocReport report,
                                                                               int rendererIndex) {
        RenderJob renderJob = createJob(jobName, report, rendererIndex);
        // The future comes straight from the job manager, and the job runs without a listener.
        // Failures therefore show up through the future, not through onError.
        return JobManager.instance().submitJob(renderJob);
    }

    @Override
    @Nonnull
    public List<@Nonnull RenderResult> renderReport(@Nonnull AdHocReport report, int rendererIndex) throws Exception {
        // Runs on the calling thread with an empty job name and no listener. Any failure,
        // including a stop, is rethrown to the caller.
        return createJob("", report, rendererIndex).render();
    }

    @Nonnull
    private RenderJob createJob(@Nonnull String jobName, @Nonnull AdHocReport report, int rendererIndex) {
        // The order is: page header first, then each page's definitions in page order. Rendering
        // and writeDocument keep this order.
        @Nonnull List<@Nonnull AdHocDefinition> rendererDefs = new ArrayList<>();
        AdHocDefinition pageHeader = report.getPageHeader();
        if (pageHeader != null) {
            // The header's properties are copied so that adding the inline flag, stored as the
            // string "true", leaves the report's own definition unchanged.
            Map<String, Object> pageHeaderProperties = new HashMap<>( pageHeader.getProperties() );
            pageHeaderProperties.put( PageHeaderRendererFactory.inlineDataKey, String.valueOf(true) );
            rendererDefs.add( new AdHocDefinition(pageHeader.getComponentId(), pageHeader.getExtensionName(), pageHeaderProperties) );
        }
        for (AdHocReportPage page : report.getPages()) {
            rendererDefs.addAll(page.getDefinitions());
        }
        // Every definition is turned into a renderer here. A single unknown or invalid one makes
        // createJob throw, and no job is built.
        List<@Nonnull DataViewRenderer> definitions = rendererDefs.stream().map(rendererDef -> createRenderer(rendererDef)).collect(Collectors.toList());
        return new RenderJob(definitions, report.getTheme(), rendererIndex, null, jobName);
    }


    @Override
    public void writeDocument(@Nonnull List<@Nonnull RenderResult> renderResults, @Nonnull AdHocTheme theme, @Nonnull OutputStream outputStream)
            throws IOException, ReportException {
        @Nonnull Charset charset = StandardCharsets.UTF_8;
        outputStream.write(("<!doctype html><html><head><style>").getBytes(charset));
        // The CSS covers only the extension names of non-empty results. It is built as a set, so
        // each name appears once.
        outputStream.write(theme.toCSS(renderResults.stream().filter(r -> !r.isEmpty()).map(RenderResult::getExtensionName).collect(Collectors.toSet())));
        outputStream.write(("</style></head><body class='adhocthemedcontainer'>").getBytes(charset));
        Set<String> rendererExtensionNames = new HashSet<>();
        // Keeps a separator from being written before the first non-empty result. For results
        // [empty, A, B], the output is A, then <div><br></div>, then B.
        boolean first = true;
        for (RenderResult renderResult : renderResults) {
            if (renderResult.isEmpty()) {
                continue;
            }
            if (!first) {
                outputStream.write(("<div><br></div>").getBytes(charset));
            }
            first = false;

            // Only the first result of each extension name gets writeTo. Later results with the
            // same name write only their report part. For extensions X, X, Y: the first X writes
            // both parts, the second X writes only the report part, and Y writes both.
            if (rendererExtensionNames.contains(renderResult.getExtensionName())) {
                renderResult.writeReportTo(outputStream);
                continue;
            }
            rendererExtensionNames.add(renderResult.getExtensionName());
            renderResult.writeTo(outputStream);
            renderResult.writeReportTo(outputStream);
        }
        outputStream.write(("</body></html>").getBytes(charset));
        // Flushes but does not close. The caller keeps ownership of the stream.
        outputStream.flush();
    }

    @Nonnull
    private DataViewRenderer createRenderer(@Nonnull AdHocDefinition rendererDef) {
        // findFactory has already validated the definition when createInstanceFrom is called.
        return findFactory(rendererDef).createInstanceFrom(rendererDef);
    }

    /**
     * Validates if the factory for the given rendererDef exists and is available, and lets it validate the definition.
     *
     * @param rendererDef The renderer definition.
     *
     * @return The factory
     */
    @Nonnull
    private AdHocRendererFactory<? extends DataViewRenderer> findFactory(@Nonnull AdHocDefinition rendererDef) {
        String extensionName = rendererDef.getExtensionName();
        AdHocRendererFactory<? extends DataViewRenderer> factory = rendererFactories.get(extensionName);
        // A missing factory and an unavailable factory both throw IllegalArgumentException, which
        // names the extension.
        if (factory == null) {
            throw new IllegalArgumentException("There is no factory registered for renderer with extension name \"" + extensionName + "\".");
        }
        if (!factory.isAvailable()) {
            throw new IllegalArgumentException("Factory registered for renderer with extension name \"" + extensionName + "\" is not available.");
        }
        // Whatever validate throws propagates unchanged to the caller.
        factory.validate(rendererDef);
        return factory;
    }

    @Override
    @Nonnull
    public void validate(@Nonnull AdHocDefinition rendererDefinition) throws ValidationException {
        // Validation happens as a side effect of the lookup; the factory that is found is
        // discarded.
        findFactory(rendererDefinition);
    }

    @Override
    @Nonnull
    public void applyData(@Nonnull Engine engine, @Nonnull AdHocDefinition rendererDef, String themeId) {
        DataViewRenderer renderer = createRenderer(rendererDef);

        // A fresh renderer builds a data view over the given engine and then configures that
        // engine with the theme looked up by themeId.
        renderer.createEngine(DataViewManager.getInstance().createView(renderer, engine), AdHocThemeRegistry.getInstance().getTheme(themeId));
    }

    /**
     * Represents a job that allows the rendering of a UI based ad hoc report to one or multiple {@link RenderResult}
     * objects.
     */
    private static class RenderJob extends StoppableCallable<List<@Nonnull RenderResult>> implements Job<List<@Nonnull RenderResult>> {

        /**
         * The renderers to run
         */
        @Nonnull
        private List<@Nonnull DataViewRenderer> definitions;

        /**
         * Resolved through AdHocThemeRegistry when render starts, not when the job is constructed.
         */
        private final String themeId;

        /**
         * The current renderer index
         */
        private int rendererIndex;

        /**
         * This session is used in the job context and can be controlled via {@link #stop} method
         */
        @Nonnull
        private final RunnableSession session;

        /** The listener that gets notified about progress and errors. */
        @Nullable
        private final RenderListener listener;

        /**
         * Name of the job
         */
        @Nonnull
        private String name;

        /**
         * Create a {@link RenderJob} with the given renderers, theme and listener.
         *
         * @param rendererDef The renderers to run
         * @param themeId The id of the theme to use
         * @param rendererIndex The renderer index which is set on each renderer
         * @param listener the listener that gets notified on progress
         * @param name Name of the job
         */
        public RenderJob(@Nonnull List<@Nonnull DataViewRenderer> rendererDef,
                         String themeId,
                         int rendererIndex,
                         @Nullable RenderListener listener,
                         @Nonnull String name) {
            this.definitions = rendererDef;
            this.themeId = themeId;
            this.rendererIndex = rendererIndex;
            this.listener = listener;
            this.name = name;
            // Each job gets its own session. The job manager reaches it through getSession.
            this.session = new BaseRunnableSession();
        }

        @Nonnull
        public List<@Nonnull RenderResult> render() throws Exception {
            // Copied into a final local so the progress lambda can capture it.
            final RenderListener listener = this.listener;
            List<RenderResult> renderResults = new ArrayList<>();
            try {
                AdHocTheme theme = AdHocThemeRegistry.getInstance().getTheme(themeId);

                // Without a listener, renderers still receive a non-null, do-nothing progress
                // callback.
                Consumer<Double> onProgress = listener != null ? value -> listener.onProgress(value) : value -> {
                };
                for (DataViewRenderer definition : definitions) {
                    // A stop is checked only between renderers, so a renderer that has already
                    // started finishes first. The ValidationException thrown here goes through the
                    // same catch as any other failure.
                    if (stopRequested()) {
                        throw new ValidationException(null, "Job was stopped");
                    }
                    // Every renderer in this job receives the same index.
                    definition.setRendererIndex(rendererIndex);
                    RenderResult result = definition.render(theme, onProgress);
                    renderResults.add(result);
                }
                if (listener != null) {
                    // After all renderers finish, progress is reported as 99 before the combined
                    // message is built.
                    onProgress.accept( 99d );
                    boolean containsData = false;
                    // Concatenates the report output of all results into one buffer, decoded as
                    // UTF-8. containsData becomes true as soon as at least one result is ready.
                    final FastByteArrayOutputStream report = new FastByteArrayOutputStream();
                    for (RenderResult renderResult : renderResults) {
                        renderResult.writeReportTo(report);
                        containsData |= renderResult.isReady();
                    }
                    listener.onMessage(report.toString(StandardCharsets.UTF_8), containsData);
                }
                return renderResults;
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onError(t);
                } else {
                    throw t;
                }
            }
            // Reached only after onError. The list may hold fewer results than there are
            // renderers.
            return renderResults;
        }


        // Start of job interface

        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#getSession()
         */
        @Override
        @Nonnull
        public RunnableSession getSession() {
            return this.session;
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#estimatedMemory()
         */
        @Override
        public int estimatedMemory() {
            // All memory and handle figures reported to the job manager are zero.
            return 0;
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#memorySize()
         */
        @Override
        public long memorySize() {
            return 0;
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#swapSize()
         */
        @Override
        public long swapSize() {
            return 0;
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.StoppableCallable#terminate(com.inet.thread.job.TerminatedBy)
         */
        @Override
        public void terminate(final TerminatedBy terminatedBy) {
            try {
                // Termination of any kind is turned into a stop request. An InterruptedException
                // from stop is logged at debug level and not rethrown.
                stop();
            } catch (@SuppressWarnings("unused") final InterruptedException e) {
                AdHocServerPlugin.LOGGER.debug(e);
            }
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#objectHandles()
         */
        @Override
        public long objectHandles() {
            return 0;
        }


        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#name()
         */
        @Override
        @Nonnull
        public String name() {
            return name;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.thread.job.Job#jobType()
         */
        @Override
        @Nonnull
        public String jobType() {
            // Every RenderJob reports the same job type, the plugin id message.
            return AdHocConfigPageGeneral.MSG.getMsg("plugin.id");
        }

        @Override
        @Nonnull
        public List<@Nonnull RenderResult> call0() throws Exception {
            // Entry point used by the job manager; it runs render on the job's thread.
            return render();
        }
        // End of job interface
    }

}
